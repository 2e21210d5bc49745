/*
 * Drives a crash through ACRA's error reporter and checks what the server gets: the class and
 * trace that TFCrashSender cut out, the session the crash happened in, and that it arrives after
 * that session's end with the same time.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import reportingserver.ReportingServer.Event;

public class CrashTest extends ReportingServerTestCase {

    @Test
    public void aReportedCrashReachesTheServerAfterTheEndOfItsSession() {
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        waitForSession();
        String session = TestFlight.getSessionID();
        ACRA.getErrorReporter().handleException(new IllegalStateException("boom"));
        waitForEvents("crash", 1);
        Event crash = events("crash").get(0);
        Event end = events("session_end").get(0);
        assertEquals("java.lang.IllegalStateException", crash.content.get("class").getAsString());
        assertTrue(crash.content.get("log").getAsString().startsWith("java.lang.IllegalStateException: boom\n"));
        assertEquals(session, crash.sessionId);
        assertEquals(session, end.sessionId);
        assertEquals(end.time, crash.time);
        // Positions in the server's list compare the order in which the events were recorded.
        assertTrue(mServer.getEvents().indexOf(end) < mServer.getEvents().indexOf(crash));
    }
}
