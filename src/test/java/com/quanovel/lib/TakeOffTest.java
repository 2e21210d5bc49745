/*
 * Tests TestFlight.takeOff and land against the reporting server that the base class runs: token
 * checks, reuse and teardown of the job dispatcher, and when token registration is sent, held back
 * or retried. Each test drives network state, server up/down and timing through the base class's
 * helpers, then counts the token requests that reached the server.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import android.os.SystemClock;

import com.quanovel.lib.TestFlightProperties.PropertyKey;
import com.quanovel.lib.core.newapi.JobScheduler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

public class TakeOffTest extends ReportingServerTestCase {

    @Test
    public void badTokensAreRejectedBeforeAnythingIsSetUp() {
        // Each row pairs a token with the exact exception message it must produce: null, too
        // short, a non-hex character at index 32, and 36 characters with a dash in the wrong
        // place.
        String[][] cases = {
                {null, "Null App Token"},
                {"0123abcd", "Invalid App Token \"0123abcd\". App tokens must be 36 characters long including dashes."},
                {"0123abcd-0123-4567-89ab-01234567z9ab", "Invalid App Token \"0123abcd-0123-4567-89ab-01234567z9ab\". Char 'z' at index 32 is not a valid token."},
                {"0123abcd0-123-4567-89ab-0123456789ab", "Invalid App Token \"0123abcd0-123-4567-89ab-0123456789ab\". App tokens must be of the format XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX"},
        };
        for (String[] token : cases) {
            try {
                TestFlight.takeOff(RuntimeEnvironment.getApplication(), token[0]);
                fail("Accepted " + token[0]);
            } catch (RuntimeException e) {
                assertEquals(token[1], e.getMessage());
            }
            // These checks run after every row, so a rejected token must leave nothing active and
            // no app, even after earlier rejections.
            assertFalse(TestFlight.isActive());
            assertNull(TestFlight.getApp());
        }
    }

    @Test
    public void landStopsTheDispatcherAndTheSdkCanTakeOffAgain() {
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        JobScheduler dispatcher = TestFlight.sJobDispatcher;
        // A second takeOff while active must keep the same dispatcher rather than start another
        // one.
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        assertSame(dispatcher, TestFlight.sJobDispatcher);
        assertEquals("1.0", TestFlightProperties.getString(PropertyKey.SDK_VERSION));
        assertEquals(Constants.VERSION, TestFlight.getBundleInfo().get("sdk_version"));
        waitForSession();

        TestFlight.land();
        assertFalse(TestFlight.isActive());
        assertNull(TestFlight.sJobDispatcher);
        // Waiting for the old dispatcher to exit keeps its work from being counted with the next
        // takeOff's.
        waitForDispatcherExit();

        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        waitForSession();
        // One request per takeOff since the start; the repeated takeOff above adds none.
        assertEquals(2, mServer.getTokenRequests());
    }

    @Test
    public void registrationWaitsForTheNetwork() {
        setNetwork(false);
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        // With the network down, no token request may be sent within 300 ms.
        waitMillis(300);
        assertEquals(0, mServer.getTokenRequests());

        setNetwork(true);
        waitForSession();
        assertEquals(1, mServer.getTokenRequests());

        // Registered, a reconnect asks for the tokens once more, with no retries after it.
        setNetwork(true);
        waitMillis(2500);
        // Two means the reconnect added exactly one request in the 2500 ms window.
        assertEquals(2, mServer.getTokenRequests());
    }

    @Test
    public void registrationIsRetriedAfter10sWhileNoServerAnswers() throws IOException {
        // The port is kept so that the server comes back at the same address the SDK already uses.
        int port = stopServer();
        long start = SystemClock.uptimeMillis();
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        waitMillis(200);
        startServer(port);
        waitForSession();
        // The server is back after about 200 ms, yet the session starts only on the retry, so at
        // least 10000 ms must pass.
        assertTrue(SystemClock.uptimeMillis() - start >= 10000);
    }

    @Test
    public void aDisconnectTakesTheRetryOffTheQueue() throws IOException {
        int port = stopServer();
        TestFlight.takeOff(RuntimeEnvironment.getApplication(), ALL_ALLOWED);
        waitMillis(200);
        setNetwork(false);
        startServer(port);
        waitMillis(2500);
        // The server is back, but a retry that was still queued would have reached it within 2500
        // ms; none did, so the disconnect removed it.
        assertEquals(0, mServer.getTokenRequests());
        setNetwork(true);
        // The reconnect alone must then bring registration and a session.
        waitForSession();
    }
}
