/*
 * Crash event that carries a time chosen by the caller rather than the time it is made, and packs
 * the trace as "log" and the exception class as "class".
 */
package com.quanovel.lib.events;

import java.util.Map;

public class CrashEvent extends SessionEvent {
    private static final long serialVersionUID = 1L;

    private final String mLog;
    private final String mCrashClass;

    public CrashEvent(long time, String log, String crashClass) {
        super("crash", time);
        mLog = log;
        mCrashClass = crashClass;
    }

    @Override
    void pack(Map<String, Object> fields) {
        fields.put("log", mLog);
        fields.put("class", mCrashClass);
    }
}
