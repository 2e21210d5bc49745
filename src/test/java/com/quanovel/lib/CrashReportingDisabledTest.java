/*
 * Checks that after disableCrashReporting, takeOff installs no ACRA ErrorReporter and turns
 * sendsCrashes off, and that a crash sent directly never reaches the server.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Alone in its class: disableCrashReporting lasts for the life of the process.
 */
public class CrashReportingDisabledTest extends ReportingServerTestCase {

    @Test
    public void noCrashReporterIsSetUpAndNoCrashIsSent() {
        TestFlight.disableCrashReporting();
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        waitForSession();
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        assertFalse(TestFlight.sendsCrashes());
        TestFlight.sendCrash(System.currentTimeMillis(), "java.lang.IllegalStateException: boom", "java.lang.IllegalStateException");
        TestFlight.land();
        // Waiting for the session end lets the SDK send what it had, so an empty crash list means
        // the crash was dropped, not late.
        waitForEvents("session_end", 1);
        assertTrue(events("crash").isEmpty());
    }
}
