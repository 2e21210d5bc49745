package com.quanovel.lib;

import android.app.Application;

import org.acra.annotation.ReportsCrashes;

/**
 * The app the tests run in: ACRA 4.5 sets up only an Application annotated so.
 */
@ReportsCrashes(formKey = "")
public class TestApp extends Application {
}
