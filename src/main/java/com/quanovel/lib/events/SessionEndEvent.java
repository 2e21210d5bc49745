/*
 * Session end event that moves the log lines gathered so far out of a shared list into its own
 * serializable list, and packs them as plain strings under "logs".
 */
package com.quanovel.lib.events;

import com.quanovel.lib.TestFlight;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SessionEndEvent extends SessionEvent {
    private static final long serialVersionUID = 1L;

    private final ArrayList<EventLogLine> mLines = new ArrayList<EventLogLine>();

    /**
     * Takes the lines out of the given list, so that each goes with one end event only. They are
     * kept only when the server allows logs.
     */
    public SessionEndEvent(long time, List<EventLogLine> lines) {
        super("session_end", time);
        // Locking the list makes the copy and the clear one step for any thread that locks the
        // same list.
        synchronized (lines) {
            if (TestFlight.sendsLogs()) {
                mLines.addAll(lines);
            }
            // The list is cleared even when logs are not allowed, so such lines never reach a
            // later session.
            lines.clear();
        }
    }

    @Override
    void pack(Map<String, Object> fields) {
        List<String> lines = new ArrayList<String>(mLines.size());
        for (EventLogLine line : mLines) {
            lines.add(line.mLine);
        }
        fields.put("logs", lines);
    }

    public static class EventLogLine implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String mLine;

        public EventLogLine(String line) {
            mLine = line;
        }
    }
}
