/*
 * Sends Logger's lines to android.util.Log: setAsLogger installs a new instance with the given tag
 * as the shared logger.
 */
package com.quanovel.lib.core;

import android.util.Log;

/**
 * Writes the SDK's lines to android.util.Log under one tag.
 */
public class AndroidLogger extends Logger {
    private final String mTag;

    private AndroidLogger(String tag) {
        mTag = tag;
    }

    public static void setAsLogger(String tag) {
        setLogger(new AndroidLogger(tag));
    }

    @Override
    protected void log(int priority, String message, Throwable throwable) {
        if (priority == Log.ASSERT) {
            Log.wtf(mTag, message, throwable);
        } else if (throwable != null) {
            Log.println(priority, mTag, message + '\n' + Log.getStackTraceString(throwable));
        } else {
            Log.println(priority, mTag, message);
        }
    }
}
