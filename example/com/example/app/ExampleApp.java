/*
 * Starts the SDK when the example app starts: onCreate lets the platform finish its own setup,
 * then hands the app and its token to TestFlight.takeOff, which the host class waits on.
 */
package com.example.app;

import android.app.Application;

import com.quanovel.lib.TestFlight;

import org.acra.annotation.ReportsCrashes;

/**
 * An app that reports to the reporting server: ACRA 4.5 needs the annotation to set up crash
 * reporting.
 */
@ReportsCrashes(formKey = "")
public class ExampleApp extends Application {
    /**
     * A token that the reporting server is started with in the README.
     */
    static final String APP_TOKEN = "0123abcd-0123-4567-89ab-0123456789ab";

    @Override
    public void onCreate() {
        super.onCreate();
        TestFlight.takeOff(this, APP_TOKEN);
    }
}
