/*
 * Session start event timed by the last setSessionStartEventTimeToNow call, not by when it is
 * made, and carrying a sorted copy of TestFlight's device info under "device".
 */
package com.quanovel.lib.events;

import android.content.Context;

import com.quanovel.lib.TestFlight;

import java.util.Map;
import java.util.TreeMap;

public class SessionStartEvent extends SessionEvent {
    private static final long serialVersionUID = 1L;

    private final TreeMap<String, Object> mDeviceInfo;

    public SessionStartEvent(Context context) {
        super("session_start", sSessionStartEventTime);
        mDeviceInfo = new TreeMap<String, Object>(TestFlight.getDeviceInfo());
    }

    @Override
    void pack(Map<String, Object> fields) {
        fields.put("device", mDeviceInfo);
    }
}
