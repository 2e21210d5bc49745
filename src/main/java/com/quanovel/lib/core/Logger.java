/*
 * Static logging front of the SDK: each d, i, w, e or wtf call picks a Log priority and goes
 * through print to the single logger a subclass installed with setLogger, so callers never hold a
 * logger themselves.
 */
package com.quanovel.lib.core;

import android.util.Log;

/**
 * The SDK's log front. Every line goes to the logger set by a subclass, and is dropped while none
 * is set. A tag given with a line is put before its message.
 */
public abstract class Logger {
    /**
     * Shared by all threads without a lock; it is null until setLogger is called.
     */
    private static Logger sLogger;

    protected static void setLogger(Logger logger) {
        sLogger = logger;
    }

    protected abstract void log(int priority, String message, Throwable throwable);

    private static void print(int priority, String message, Throwable throwable) {
        // Read once into a local, so the null check and the call use the same logger even if
        // setLogger runs meanwhile.
        Logger logger = sLogger;
        if (logger != null) {
            logger.log(priority, message, throwable);
        }
    }

    public static void d(String message) {
        print(Log.DEBUG, message, null);
    }

    public static void d(String tag, String message) {
        print(Log.DEBUG, tag + ": " + message, null);
    }

    public static void i(String message) {
        print(Log.INFO, message, null);
    }

    public static void w(String message) {
        print(Log.WARN, message, null);
    }

    public static void e(String message) {
        print(Log.ERROR, message, null);
    }

    public static void e(String tag, String message) {
        print(Log.ERROR, tag + ": " + message, null);
    }

    public static void e(String message, Throwable throwable) {
        print(Log.ERROR, message, throwable);
    }

    public static void wtf(String tag, String message) {
        print(Log.ASSERT, tag + ": " + message, null);
    }

    /**
     * Uses the ASSERT priority, which AndroidLogger routes to Log.wtf.
     */
    public static void wtf(String message, Throwable throwable) {
        print(Log.ASSERT, message, throwable);
    }
}
