/*
 * Adds the device's model, maker and OS release, taken from Build, to the caller's map; the app
 * argument is not read.
 */
package com.quanovel.lib;

import android.app.Application;
import android.os.Build;

import java.util.Map;

class DeviceInfo {

    private DeviceInfo() {
    }

    static void pack(Application app, Map<String, Object> info) {
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("os_version", Build.VERSION.RELEASE);
    }
}
