/*
 * Base of every event sent to the server: the constructor stamps the type, the session id current
 * at that moment and a time, and packEvents builds the request's event list, each map holding
 * those common fields plus what the subclass's pack adds.
 */
package com.quanovel.lib.events;

import com.quanovel.lib.TestFlight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An event of a session: its kind, the session id current when it was made, and its time in ms.
 * It is stored serialized until the server has taken it.
 */
public abstract class SessionEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so it is never serialized with an event; a start event made before any
     * setSessionStartEventTimeToNow call gets 0.
     */
    static long sSessionStartEventTime;

    private final String mType;
    private final String mSessionId;
    private final long mTime;
    /**
     * Serialized with the event, as it is not transient.
     */
    private long mPersistentId = -1;

    SessionEvent(String type, long time) {
        mType = type;
        // Taken at construction, so an event sent later still names the session it was made in.
        mSessionId = TestFlight.getSessionID();
        mTime = time;
    }

    /**
     * The time that the next session start event carries.
     */
    public static void setSessionStartEventTimeToNow() {
        sSessionStartEventTime = System.currentTimeMillis();
    }

    /**
     * Puts the events, oldest first, under "events" of a sessions request's arguments.
     */
    public static void packEvents(SessionEvent[] events, Map<String, Object> args) {
        List<Map<String, Object>> packed = new ArrayList<Map<String, Object>>(events.length);
        for (SessionEvent event : events) {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("type", event.mType);
            fields.put("session_id", event.mSessionId);
            fields.put("time", event.mTime);
            event.pack(fields);
            packed.add(fields);
        }
        args.put("events", packed);
    }

    /**
     * Adds what this kind of event carries.
     */
    abstract void pack(Map<String, Object> fields);

    public long getPersistentId() {
        return mPersistentId;
    }

    public void setPersistentId(long persistentId) {
        mPersistentId = persistentId;
    }

    @Override
    public String toString() {
        // For example "checkpoint@42" for a checkpoint made at time 42.
        return mType + "@" + mTime;
    }
}
