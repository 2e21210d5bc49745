/*
 * Plays the host app against the SDK: it waits for the session that takeOff starts, passes two
 * checkpoints, logs a line and lands, then keeps the process alive while the last events go out.
 */
package com.example.app;

import com.quanovel.lib.TestFlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Does the host's part for ExampleApp under Robolectric: Robolectric creates and starts the app,
 * then this uses the SDK as the app would. Run it as the README says, with the server running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleHost {

    @Test
    public void useTheSdk() throws InterruptedException {
        // Polls every 100 ms and gives up once the count passes 10000, which is about 10 s of
        // waiting before the exception.
        for (int waited = 0; !TestFlight.isSessionStarted(); waited += 100) {
            if (waited > 10000) {
                throw new IllegalStateException("No session: is the reporting server running?");
            }
            Thread.sleep(100);
        }
        TestFlight.passCheckpoint("opened the example");
        TestFlight.passCheckpoint("pressed the button");
        TestFlight.log("the example is done");
        TestFlight.land();
        // The dispatcher sends the last events as it lands.
        Thread.sleep(2000);
    }
}
