package com.quanovel.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quanovel.lib.core.networking.TestFlightHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import reportingserver.ReportingServer;

/**
 * Runs the SDK in TestApp against the reporting server's stand-in, which knows ALL_ALLOWED
 * (logs, checkpoints and crashes) and CHECKPOINTS_ONLY.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class ReportingServerTestCase {
    static final String ALL_ALLOWED = "0123abcd-0123-4567-89ab-0123456789ab";
    static final String CHECKPOINTS_ONLY = "fedc0987-fedc-ba98-7654-fedcba987654";
    /**
     * Not given to the server, so the tests use it for an app the server does not know.
     */
    static final String UNKNOWN = "aaaabbbb-cccc-dddd-eeee-ffff00001111";

    ReportingServer mServer;

    interface Condition {
        boolean holds();
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 is passed and the actual address read back, so the SDK is pointed at wherever the
        // server listens.
        startServer(0);
        System.setProperty(TestFlightHost.SERVER_PROPERTY, mServer.getAddress());
    }

    void startServer(int port) throws IOException {
        // Each argument is a token, a colon and what that app may send.
        mServer = new ReportingServer(port, ALL_ALLOWED + ":logs,checkpoints,crashes", CHECKPOINTS_ONLY + ":checkpoints");
        mServer.start();
    }

    /**
     * Stops the server; call the returned port's startServer to have it answer again.
     */
    int stopServer() {
        String address = mServer.getAddress();
        mServer.stop();
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    /**
     * Robolectric clears the loopers after a test, so the dispatcher must have ended by then.
     */
    @After
    public void landAndStopServer() {
        // Landing and waiting come before stopping the server, so the dispatcher's last requests
        // still find it.
        TestFlight.land();
        waitForDispatcherExit();
        // Resets manual sessions so the next test starts with automatic ones.
        TestFlight.setManualSessions(false);
        mServer.stop();
    }

    /**
     * Robolectric's clock, which times the dispatcher's delayed jobs, moves only when told: it is
     * moved 100 ms each 20 ms that the wait takes.
     */
    static void waitFor(String what, Condition condition) {
        // 20 s of real time, in ns.
        long end = System.nanoTime() + 20000000000L;
        while (!condition.holds()) {
            if (System.nanoTime() > end) {
                fail("Timed out waiting for " + what);
            }
            // For example, a 30 s delay comes due after 300 rounds, about 6 s of real waiting.
            ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits by the real clock, so it also moves Robolectric's: 400 ms is about 20 rounds, about
     * 2000 ms on Robolectric's clock.
     */
    static void waitMillis(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", new Condition() {
            @Override
            public boolean holds() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    void waitForSession() {
        waitFor("a session", new Condition() {
            @Override
            public boolean holds() {
                return TestFlight.isSessionStarted();
            }
        });
    }

    /**
     * Sets the network's state and tells the app, as Android does.
     */
    static void setNetwork(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow manager then reports a Wi-Fi network in the given state as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Running the main looper delivers the broadcast, so receivers have run before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A landed SDK's dispatcher may still be sending its last events.
     */
    static void waitForDispatcherExit() {
        waitFor("the dispatcher thread to end", new Condition() {
            @Override
            public boolean holds() {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    // The SDK's dispatcher is found by its thread name.
                    if (thread.getName().equals("Job dispatcher thread")) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * The events of that type that the server has recorded, oldest first.
     */
    List<ReportingServer.Event> events(String type) {
        List<ReportingServer.Event> events = new ArrayList<ReportingServer.Event>();
        for (ReportingServer.Event event : mServer.getEvents()) {
            if (event.type.equals(type)) {
                events.add(event);
            }
        }
        return events;
    }

    void waitForEvents(final String type, final int count) {
        waitFor(count + " " + type + " events", new Condition() {
            @Override
            public boolean holds() {
                // At least count, so later events of the same type do not break the wait.
                return events(type).size() >= count;
            }
        });
    }
}
