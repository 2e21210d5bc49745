/*
 * Lazily loads a bundled properties resource on the first getString call and then answers lookups
 * from it. Missing keys and a failed load each return a fixed message string instead of throwing.
 */
package com.quanovel.lib;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TestFlightProperties {
    public static final String TAG = TestFlightProperties.class.getName();
    private static Properties sProperties = new Properties();
    /**
     * Volatile because getString reads it outside the lock.
     */
    private static volatile boolean sIsLoaded;

    public static class PropertyKey {
        public static final String SDK_VERSION = "tfsdk.version";
    }

    private TestFlightProperties() {
    }

    /**
     * The flag is set before loading, under the class lock, so a second caller waits for the load.
     * A failed load resets it, so the next getString tries again.
     */
    private static synchronized void initProperties() {
        if (!sIsLoaded) {
            sIsLoaded = true;
            loadPropertiesFromFile("/res/raw/tf.properties");
        }
    }

    private static void loadPropertiesFromFile(String path) {
        // If the resource is absent this is null, and Properties.load throws, which the catch
        // handles.
        InputStream stream = TestFlightProperties.class.getResourceAsStream(path);
        try {
            sProperties.load(stream);
        } catch (Exception e) {
            Log.e(TAG, "FATAL ERROR! Application could not find properties file: " + path);
            sIsLoaded = false;
        } finally {
            close(stream);
        }
    }

    private static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    public static String getString(String key) {
        initProperties();
        if (sIsLoaded) {
            // A missing key returns a message naming the key instead of null.
            return sProperties.getProperty(key, "Can not find property with key :" + key);
        }
        return "Property file is not initialized!";
    }
}
