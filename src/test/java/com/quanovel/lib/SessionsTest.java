package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.quanovel.lib.core.networking.TestFlightHost;
import com.quanovel.lib.core.newapi.AppStateWatcher;
import com.quanovel.lib.core.newapi.SessionJob;
import com.quanovel.lib.events.CheckpointEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reportingserver.ReportingServer.Event;

public class SessionsTest extends ReportingServerTestCase {

    @Test
    public void registrationAppliesTheServersFlagsAndStartsASession() {
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), CHECKPOINTS_ONLY);
        waitForSession();
        assertFalse(TestFlight.sendsLogs());
        assertTrue(TestFlight.sendsCheckpoints());
        assertFalse(TestFlight.sendsCrashes());
        waitForEvents("session_start", 1);
        Event start = events("session_start").get(0);
        assertEquals(TestFlight.getSessionID(), start.sessionId);
        // The start event's device map holds Robolectric's Build.MODEL.
        assertEquals("robolectric", start.content.getAsJsonObject("device").get("model").getAsString());
    }

    @Test
    public void aRejectedAppLandsWithItsQueuedEventsDropped() {
        // With the network off, the checkpoint stays queued until the network comes back.
        setNetwork(false);
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), UNKNOWN);
        TestFlight.sSessionJob.addEvent(new CheckpointEvent("queued"));
        assertEquals(1, TestFlight.sSessionJob.getEventCount());

        setNetwork(true);
        // Turning the network on lets the refused token check run; the SDK then lands.
        waitForLanding();
        // A new job for the token loads no stored events, so the refused app's events were
        // deleted, not kept.
        assertEquals(0, sessionJob(UNKNOWN).getEventCount());
        assertTrue(mServer.getEvents().isEmpty());

        // A tokens answer other than 200 rejects the app too.
        waitForDispatcherExit();
        // The tokens URL becomes the server's address plus "/elsewhere/api/apps/" + token +
        // "/tokens"; @Before sets the property back for the next test.
        System.setProperty(TestFlightHost.SERVER_PROPERTY, mServer.getAddress() + "/elsewhere");
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        waitForLanding();
    }

    private static void waitForLanding() {
        waitFor("the SDK to land", new Condition() {
            @Override
            public boolean holds() {
                return !TestFlight.isActive();
            }
        });
    }

    @Test
    public void checkpointsReachTheServerInTheirSession() {
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        waitForSession();
        // The id is read before landing, while the session is still current.
        String session = TestFlight.getSessionID();
        TestFlight.passCheckpoint("first");
        TestFlight.passCheckpoint("second");
        TestFlight.land();
        waitForEvents("checkpoint", 2);
        List<Event> checkpoints = events("checkpoint");
        assertEquals("first", checkpoints.get(0).content.get("name").getAsString());
        assertEquals("second", checkpoints.get(1).content.get("name").getAsString());
        assertEquals(session, checkpoints.get(0).sessionId);
        assertEquals(session, checkpoints.get(1).sessionId);
    }

    @Test
    public void logLinesGoWithTheSessionEndOnlyWhenTheServerAllowsLogs() {
        Application app = RuntimeEnvironment.getApplication();
        // A line logged before takeOff is still kept for the first session's end.
        TestFlight.log("before takeOff");
        TestFlight.takeOff(app, ALL_ALLOWED);
        waitForSession();
        // Once the start is sent, only landing sends the end before 10 events or 30 s.
        waitFor("the session's start to be sent", new Condition() {
            @Override
            public boolean holds() {
                return !TestFlight.sSessionJob.isFlushing();
            }
        });
        TestFlight.log("in session");
        TestFlight.land();
        waitForEvents("session_end", 1);
        assertEquals("[\"before takeOff\",\"in session\"]", events("session_end").get(0).content.get("logs").toString());
        waitForDispatcherExit();

        // Logged while no session runs, and dropped when the CHECKPOINTS_ONLY session ends, as
        // SessionEndEvent clears lines it may not keep.
        TestFlight.log("not allowed");
        TestFlight.takeOff(app, CHECKPOINTS_ONLY);
        waitForSession();
        TestFlight.land();
        waitForEvents("session_end", 2);
        // An empty list shows the earlier lines were cleared by the first end, not carried over.
        assertEquals("[]", events("session_end").get(1).content.get("logs").toString());
    }

    @Test
    public void manualSessionsStartAndEndOnlyWhenAsked() {
        TestFlight.manuallyStartSession();
        assertWarned("To manually start session you must enable manual sessions.");
        TestFlight.enableManualSessions();
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        // With manual sessions, registration starts no session, so the wait is on the token
        // response instead.
        waitFor("registration", new Condition() {
            @Override
            public boolean holds() {
                return TestFlight.sTokenResponseReceived;
            }
        });
        assertFalse(TestFlight.isSessionStarted());
        TestFlight.manuallyStartSession();
        String first = TestFlight.getSessionID();
        TestFlight.manuallyStartSession();
        assertWarned("TestFlight is already in session. You must end session before calling start session.");
        TestFlight.manuallyEndSession();
        assertFalse(TestFlight.isSessionStarted());
        TestFlight.manuallyEndSession();
        assertWarned("TestFlight session has not been started. Cannot start session before calling end session.");

        TestFlight.manuallyStartSession();
        // The two starts are the first session's and the restarted one's.
        waitForEvents("session_start", 2);
        assertEquals(first, events("session_end").get(0).sessionId);
        assertEquals(TestFlight.getSessionID(), events("session_start").get(1).sessionId);
        assertNotEquals(first, TestFlight.getSessionID());
    }

    @Test
    public void aLongStayInBackgroundEndsTheSessionWhenTheAppLeft() {
        Application app = RuntimeEnvironment.getApplication();
        // A 200 ms timeout and 20 ms checks let a 400 ms stay in the background end the session.
        TestFlight.setSessionTimeout(200);
        AppStateWatcher.setCheckIntervals(20, 20);
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // An SDK that landed still watches the app when it takes off again.
        TestFlight.takeOff(app, ALL_ALLOWED);
        waitForSession();
        TestFlight.land();
        waitForDispatcherExit();
        // Drops the first round's events, so indexes 0 and 1 below refer to the second takeOff.
        mServer.getEvents().clear();
        TestFlight.takeOff(app, ALL_ALLOWED);
        waitForSession();
        String first = TestFlight.getSessionID();

        long left = System.currentTimeMillis();
        // Cached importance marks the app as no longer in the foreground.
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        waitMillis(400);
        long back = System.currentTimeMillis();
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        waitForEvents("session_start", 2);
        Event end = events("session_end").get(0);
        assertEquals(first, end.sessionId);
        // The end is timed at the moment the app left, not when it came back.
        assertTrue(end.time >= left && end.time < back);
        assertEquals(TestFlight.getSessionID(), events("session_start").get(1).sessionId);
        assertNotEquals(first, TestFlight.getSessionID());
        TestFlight.setSessionTimeout(30 * 1000);
    }

    @Test
    public void eventsStayStoredUntilTheServerTakesThem() {
        SessionJob rejected = sessionJob(UNKNOWN);
        rejected.addEvent(new CheckpointEvent("kept"));
        rejected.flushEvents();
        rejected.run();
        // A second job loads the stored event, and another refused run still keeps it.
        SessionJob loaded = sessionJob(UNKNOWN);
        assertEquals(1, loaded.getEventCount());
        loaded.flushEvents();
        loaded.run();
        assertEquals(1, loaded.getEventCount());

        // A job of an allowed token sends the event that the refused one stored, after which none
        // is left.
        SessionJob accepted = sessionJob(ALL_ALLOWED);
        accepted.flushEvents();
        accepted.run();
        assertEquals("kept", events("checkpoint").get(0).content.get("name").getAsString());
        assertEquals(0, sessionJob(ALL_ALLOWED).getEventCount());
    }

    @Test
    public void storedEventsAreSentByTheNextJobAtMost50ARequest() {
        SessionJob stopped = sessionJob(ALL_ALLOWED);
        // Added to a job that never runs, so all 60 stay stored for the next job.
        for (int i = 0; i < 60; i++) {
            stopped.addEvent(new CheckpointEvent("checkpoint " + i));
        }
        SessionJob next = sessionJob(ALL_ALLOWED);
        next.flushEvents();
        // The 60 stored events take two runs: 50 go in the first request and the other 10 in the
        // second.
        next.run();
        next.run();
        List<Event> checkpoints = events("checkpoint");
        assertEquals(60, checkpoints.size());
        assertEquals(1, checkpoints.get(49).batch);
        assertEquals(2, checkpoints.get(50).batch);
        assertEquals("checkpoint 59", checkpoints.get(59).content.get("name").getAsString());
    }

    private SessionJob sessionJob(String appToken) {
        Map<String, Object> bundle = new HashMap<String, Object>();
        // The bundle holds only the app token, unlike the one BundleInfo fills.
        bundle.put("app_token", appToken);
        return new SessionJob(RuntimeEnvironment.getApplication(), new TestFlight.TFEndpointCallbacks(),
                TestFlightHost.getHost(TestFlight.ENV, appToken), bundle);
    }

    private static void setImportance(int importance) {
        // Fakes the process list with one entry carrying this process's pid and uid, in the given
        // importance.
        RunningAppProcessInfo process = new RunningAppProcessInfo("com.quanovel.lib", Process.myPid(), null);
        process.uid = Process.myUid();
        process.importance = importance;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
    }

    /**
     * The last warning, as the dispatcher thread may log other lines meanwhile.
     */
    private static void assertWarned(String warning) {
        String last = null;
        // Only WARN lines of that tag count, and the last one wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TestFlight SDK")) {
            if (item.type == Log.WARN) {
                last = item.msg;
            }
        }
        assertEquals(warning, last);
    }
}
