/*
 * Holds the SDK version, read from TestFlightProperties once, when the class is first loaded.
 */
package com.quanovel.lib;

import com.quanovel.lib.TestFlightProperties.PropertyKey;

public class Constants {
    public static final String VERSION = TestFlightProperties.getString(PropertyKey.SDK_VERSION);

    private Constants() {
    }
}
