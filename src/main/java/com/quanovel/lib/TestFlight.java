/*
 * Static facade that runs one TestFlight session lifecycle per process. takeOff validates the
 * token and builds the shared state and jobs in baseInit, then start() queues the register job.
 * When its token response arrives, TFEndpointCallbacks sets the send flags, queues the session job
 * and, unless sessions are manual, opens the first session. Session start, end, checkpoint and
 * crash calls turn into events on sSessionJob, which forceEventFlush pushes as urgent work. land
 * ends the session, clears all state and stops the scheduler, and setManualSessions only takes
 * effect before takeOff.
 */
package com.quanovel.lib;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import com.quanovel.lib.core.AndroidLogger;
import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.crashes.TFCrashSender;
import com.quanovel.lib.core.networking.NetworkEnvironment;
import com.quanovel.lib.core.networking.TestFlightHost;
import com.quanovel.lib.core.newapi.AppStateWatcher;
import com.quanovel.lib.core.newapi.ConnectionStateWatcher;
import com.quanovel.lib.core.newapi.Job;
import com.quanovel.lib.core.newapi.JobScheduler;
import com.quanovel.lib.core.newapi.RegisterApplicationJob;
import com.quanovel.lib.core.newapi.SessionJob;
import com.quanovel.lib.core.newapi.TerminateJob;
import com.quanovel.lib.events.CheckpointEvent;
import com.quanovel.lib.events.CrashEvent;
import com.quanovel.lib.events.SessionEndEvent;
import com.quanovel.lib.events.SessionEvent;
import com.quanovel.lib.events.SessionStartEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The TestFlight SDK
 */
public class TestFlight {

    /**
     * Passed with the token to TestFlightHost.getHost in takeOff to choose the server host.
     */
    public static final NetworkEnvironment ENV = NetworkEnvironment.PRODUCTION;
    public static final boolean DEBUG_MODE = false;
    /**
     * Used for its 36-character length and as the format text in token errors.
     */
    private static final String APP_TOKEN_MASK = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX";
    /**
     * Shared buffer filled by log() and handed to every SessionEndEvent that is built.
     */
    private static final List<SessionEndEvent.EventLogLine> LOGS = new ArrayList<SessionEndEvent.EventLogLine>();
    private static Application sApp;
    private static String sAppToken;
    /**
     * Volatile because these flags are read from job and callback threads as well as the caller's
     * thread.
     */
    private static volatile boolean sIsActive;
    private static volatile boolean sSessionStarted = false;
    private static String sSessionID;
    private static Map<String, Object> sBundleInfo;
    private static Map<String, Object> sDeviceInfo;
    static JobScheduler sJobDispatcher;
    static AppStateWatcher sAppStateWatcher;
    static SessionJob sSessionJob;
    static RegisterApplicationJob sRegisterJob;
    /**
     * Start as true, are overwritten by the token response, and are set false by baseDeinit.
     */
    private static boolean sSendLogs = true;
    static boolean sSendCheckpoints = true;
    private static boolean sSendCrashes = true;
    /**
     * Decides in baseInit whether an AppStateWatcher exists, and decides whether sessions reopen
     * on their own.
     */
    private static boolean sManualSessions = false;
    /**
     * True only while land() runs endSession, so that call flushes instead of opening a new
     * session.
     */
    private static boolean sLanding;
    /**
     * Milliseconds of background time after which returning to the foreground ends the session;
     * the default is 30000.
     */
    private static int sSessionTimeout = 30 * 1000;
    /**
     * Stays 0 until the first backgrounding, so a foreground event before any backgrounding is
     * ignored.
     */
    private static long sBackgroundingTime;
    /**
     * Gates every flush, because the session job is only queued once this response is handled.
     */
    static volatile boolean sTokenResponseReceived;
    private static boolean sInitCrashReporting = true;
    /**
     * Example: the app goes to the background at 100000 ms and returns at 140000 ms, so the gap is
     * 40000 > 30000 and endSession(100000) runs. The old session is closed at the time it was
     * backgrounded, and automatic mode then opens a new one.
     */
    private static AppStateWatcher.IStateChangeListener sAppStateChangedCallback = new AppStateWatcher.IStateChangeListener() {

        @Override
        public void appStateChanged(boolean atBackground) {
            Logger.i("App " + (atBackground ? "moved to background" : "came to foreground"));
            if (atBackground) {
                sBackgroundingTime = System.currentTimeMillis();
            } else if (sBackgroundingTime != 0 && (System.currentTimeMillis() - sBackgroundingTime) > sSessionTimeout) {
                // Background stay exceeded the timeout: close the old session
                endSession(sBackgroundingTime);
            }
        }
    };

    static {
        // Runs at class load so every later Logger call goes to Android logging under this tag.
        AndroidLogger.setAsLogger("TestFlight SDK");
    }

    public static void disableCrashReporting() {
        sInitCrashReporting = false;
        sSendCrashes = false;
    }

    public static boolean isActive() {
        return sIsActive;
    }

    public static boolean isSessionStarted() {
        return sSessionStarted;
    }

    public static Application getApp() {
        return sApp;
    }

    public static String getAppToken() {
        return sAppToken;
    }

    public static Map<String, Object> getBundleInfo() {
        return sBundleInfo;
    }

    public static Map<String, Object> getDeviceInfo() {
        return sDeviceInfo;
    }

    private static void generateSessionID() {
        sSessionID = UUID.randomUUID().toString();
    }

    public static String getSessionID() {
        return sSessionID;
    }

    public static boolean sendsLogs() {
        return sSendLogs;
    }

    public static boolean sendsCrashes() {
        return sSendCrashes;
    }

    public static boolean sendsCheckpoints() {
        return sSendCheckpoints;
    }

    /**
     * Read on each foreground transition, so a change applies from the next return to the
     * foreground.
     */
    public static void setSessionTimeout(int timeout) {
        sSessionTimeout = timeout;
    }

    public static void setManualSessions(boolean enable) {
        // After takeOff the watcher has already been created or skipped, so the mode can no longer
        // change.
        if (!sIsActive) {
            sManualSessions = enable;
        } else {
            Logger.w("Manual sessions must be set prior to takeOff.");
        }
    }

    public static void enableManualSessions() {
        setManualSessions(true);
    }

    /**
     * Synchronized on the class, like land() and the token callback, so these never interleave.
     */
    public static synchronized void takeOff(Application app, String appToken) {
        if (sIsActive) {
            Logger.d("TestFlight has already taken off.");
        } else {
            baseInit(app, appToken, TestFlightHost.getHost(ENV, appToken), new TFEndpointCallbacks());
            start();
            Logger.d("TestFlight takeOff complete. Version: " + Constants.VERSION);
        }
    }

    /**
     * The token is validated first, so a bad token throws before any static state is touched. The
     * session job receives the same sBundleInfo map that BundleInfo.pack filled.
     */
    static void baseInit(Application app, String appToken, String host, TFEndpointCallbacks callbacks) {
        validateAppToken(appToken);
        if (sInitCrashReporting) {
            Logger.d("Initializing Crash Reporting.");
            ACRA.init(app);
            ACRA.getErrorReporter().setReportSender(new TFCrashSender());
            // Limits crash reports to the stack trace and thread details.
            ACRA.getConfig().setCustomReportContent(new ReportField[]{ReportField.STACK_TRACE, ReportField.THREAD_DETAILS});
        } else {
            Logger.d("Crash Reporting has not been initialized.");
        }
        // Reset so that a response from an earlier takeOff cannot enable flushing.
        sTokenResponseReceived = false;
        sAppToken = appToken;
        sApp = app;
        sBundleInfo = new TreeMap<String, Object>();
        sDeviceInfo = new TreeMap<String, Object>();
        BundleInfo.pack(sApp, sAppToken, sBundleInfo);
        DeviceInfo.pack(sApp, sDeviceInfo);
        sJobDispatcher = new JobScheduler();
        if (!sManualSessions) {
            // Only automatic mode watches foreground and background changes.
            sAppStateWatcher = new AppStateWatcher(app, sAppStateChangedCallback);
        }
        sSessionJob = new SessionJob(app, callbacks, host, sBundleInfo);
        sRegisterJob = new RegisterApplicationJob(callbacks, host);
        // Both jobs are connection listeners, so registration and uploads can react to
        // connectivity changes.
        ConnectionStateWatcher.startWatching(app);
        ConnectionStateWatcher.addConnectionListener(sSessionJob);
        ConnectionStateWatcher.addConnectionListener(sRegisterJob);
    }

    static void start() {
        // Sets the session start time at takeOff, before any session has been opened.
        SessionEvent.setSessionStartEventTimeToNow();
        sJobDispatcher.start();
        if (sAppStateWatcher != null) {
            sJobDispatcher.addJob(sAppStateWatcher);
        }
        sJobDispatcher.addJob(sRegisterJob);
        // When already connected, onConnected is called directly so registration can begin without
        // a connectivity change.
        if (ConnectionStateWatcher.isConnected()) {
            sRegisterJob.onConnected();
        }
        // Set last, so public calls are refused until the jobs have been queued.
        sIsActive = true;
    }

    static void stop() {
        if (sJobDispatcher != null) {
            sJobDispatcher.stop();
        }
        sJobDispatcher = null;
        sIsActive = false;
        Logger.d("TestFlight has successfully landed.");
    }

    /**
     * The send flags end false, so checkpoints and crashes are dropped until a new token response
     * sets them again.
     */
    static void baseDeinit() {
        sApp = null;
        sAppToken = null;
        sSessionID = null;
        sSessionStarted = false;
        releaseJob(sSessionJob);
        sSessionJob = null;
        if (sAppStateWatcher != null) {
            releaseJob(sAppStateWatcher);
            sAppStateWatcher = null;
        }
        sDeviceInfo = null;
        sBundleInfo = null;
        releaseJob(sRegisterJob);
        sRegisterJob = null;
        sSendLogs = false;
        sSendCrashes = false;
        sSendCheckpoints = false;
    }

    private static void releaseJob(Job job) {
        if (job != null) {
            job.releaseResources();
        }
    }

    public static synchronized void land() {
        if (sIsActive) {
            // The flag is cleared right after endSession so only this one call sees it.
            sLanding = true;
            endSession();
            sLanding = false;
            // State is cleared before stop() nulls the scheduler and marks the SDK inactive.
            baseDeinit();
            stop();
        }
    }

    public static void manuallyStartSession() {
        if (sManualSessions) {
            startSession();
        } else {
            Logger.w("To manually start session you must enable manual sessions.");
        }
    }

    public static void manuallyEndSession() {
        if (sManualSessions) {
            endSession();
        } else {
            Logger.w("To manually end session you must enable manual sessions.");
        }
    }

    /**
     * Each session gets a fresh UUID and start time, then the start event is queued and flushed.
     * The flush only happens once the token response has arrived.
     */
    public static void startSession() {
        if (sIsActive) {
            if (!isSessionStarted()) {
                generateSessionID();
                SessionEvent.setSessionStartEventTimeToNow();
                sSessionJob.addEvent(new SessionStartEvent(sApp.getApplicationContext()));
                forceEventFlush();
                sSessionStarted = true;
            } else {
                Logger.w("TestFlight is already in session. You must end session before calling start session.");
            }
        } else {
            Logger.w("TestFlight has not been initialized. You must call takeOff before calling this method. ");
        }
    }

    public static void endSession() {
        endSession(System.currentTimeMillis());
    }

    /**
     * With automatic sessions a new session starts at once, so one stays open while active. None
     * starts while landing, but the events are still flushed as that start would have done.
     */
    public static void endSession(long lastSessionTime) {
        if (sIsActive) {
            if (isSessionStarted()) {
                // lastSessionTime can be earlier than now, such as the backgrounding time passed
                // by the state listener.
                sSessionJob.addEvent(new SessionEndEvent(lastSessionTime, LOGS));
                sSessionStarted = false;
                if (!sManualSessions) {
                    if (sLanding) {
                        forceEventFlush();
                    } else {
                        startSession();
                    }
                }
            } else {
                Logger.w("TestFlight session has not been started. Cannot start session before calling end session.");
            }
        } else {
            Logger.w("TestFlight has not been initialized. You must call takeOff before calling this method. ");
        }
    }

    /**
     * An open session is first ended at crashTime, then the crash event is queued. Once
     * registered, the events are flushed, a TerminateJob is queued behind the urgent flush, and
     * the call blocks in waitForExit before returning.
     */
    public static void sendCrash(long crashTime, String crashLog, String crashClass) {
        if (sSendCrashes) {
            if (sIsActive) {
                Logger.d("Adding crash event.");
                if (sSessionStarted) {
                    sSessionJob.addEvent(new SessionEndEvent(crashTime, LOGS));
                }
                sSessionJob.addEvent(new CrashEvent(crashTime, crashLog, crashClass));
                if (sTokenResponseReceived) {
                    forceEventFlush();
                    terminateJobDispatcher();
                    sJobDispatcher.waitForExit();
                }
            } else {
                Logger.w("TestFlight has not been initialized. You must call takeOff before calling this method. ");
            }
            return;
        }
        Logger.w("Crash reporting is disabled or the application has not been registered yet.");
    }

    public static void passCheckpoint(String checkpoint) {
        // Disabled checkpoints are dropped without a warning, while a missing session or a missing
        // takeOff logs one.
        if (!sSendCheckpoints) {
            return;
        }
        if (sIsActive) {
            if (sSessionStarted) {
                sSessionJob.addEvent(new CheckpointEvent(checkpoint));
                return;
            }
            Logger.w("Session must be started in order to pass checkpoint.");
            return;
        }
        Logger.w("TestFlight has not been initialized. You must call takeOff before calling this method. ");
    }

    /**
     * Needs an active SDK, enabled checkpoints and a received token response. In that case it
     * flushes the events and queues the session job as urgent work.
     */
    static void forceEventFlush() {
        if (sIsActive && sSendCheckpoints && sTokenResponseReceived) {
            sSessionJob.flushEvents();
            sJobDispatcher.addUrgentJob(sSessionJob);
            return;
        }
        Logger.w("TestFlight has not been initialized. You must call takeOff before calling this method. ");
    }

    private static void terminateJobDispatcher() {
        sJobDispatcher.addJob(new TerminateJob(sJobDispatcher));
    }

    /**
     * Lines are kept whatever sSendLogs holds, and travel with the next SessionEndEvent.
     */
    public static void log(String log) {
        LOGS.add(new SessionEndEvent.EventLogLine(log));
    }

    /**
     * The length is checked first (36), then the lower-cased token is matched against the hex UUID
     * pattern, so upper-case hex passes. On a mismatch, the first character outside hex and dash
     * is reported with its index. Example: 'g' at index 3 gives "Char 'g' at index 3". If there is
     * no such character, the dashes are misplaced and the format message is thrown.
     */
    private static void validateAppToken(String token) {
        if (token == null) {
            throw new NullPointerException("Null App Token");
        } else if (token.length() != APP_TOKEN_MASK.length()) {
            throw new RuntimeException("Invalid App Token \"" + token + "\". App tokens must be " + APP_TOKEN_MASK.length() + " characters long including dashes.");
        } else {
            String maskedToken = token.toLowerCase(Locale.US);
            String regEx = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
            if (!maskedToken.matches(regEx)) {
                Matcher matcher = Pattern.compile("[^0-9a-f\\-]").matcher(maskedToken);
                if (matcher.find()) {
                    throw new RuntimeException("Invalid App Token \"" + token + "\". Char '" + maskedToken.charAt(matcher.start()) + "' at index " + matcher.start() + " is not a valid token.");
                }
                throw new RuntimeException("Invalid App Token \"" + token + "\". App tokens must be of the format " + APP_TOKEN_MASK);
            }
        }
    }

    /**
     * One instance serves as the listener for both the session job and the register job.
     */
    static class TFEndpointCallbacks implements SessionJob.INetworkJobListener, RegisterApplicationJob.IRegisterAppJobListener {

        @Override
        public void onSessionsRequestFinished(SessionJob requester, SessionEvent[] sessions, Map<String, Object> response) {
        }

        @Override
        public void onTokensRequestFinished(Job requester, Map<String, Object> response) {
            // Takes the same class lock as takeOff and land. The lock is reentrant, so the land()
            // call below works.
            synchronized (TestFlight.class) {
                if (TestFlight.sIsActive) {
                    TestFlight.sTokenResponseReceived = true;
                    // A missing key counts as false. Example: valid true and send_checkpoints
                    // false leaves the session job unqueued and starts no automatic session.
                    if (response.containsKey("valid") && ((Boolean) response.get("valid")).booleanValue()) {
                        TestFlight.sSendLogs = response.containsKey("send_logs") && ((Boolean) response.get("send_logs")).booleanValue();
                        TestFlight.sSendCheckpoints = response.containsKey("send_checkpoints") && ((Boolean) response.get("send_checkpoints")).booleanValue();
                        // Crashes are sent only if crash reporting was also initialized locally.
                        TestFlight.sSendCrashes = TestFlight.sInitCrashReporting && response.containsKey("send_crashes") && ((Boolean) response.get("send_crashes")).booleanValue();
                        if (TestFlight.sSendCheckpoints) {
                            TestFlight.sJobDispatcher.addJob(TestFlight.sSessionJob);
                            if (!TestFlight.sManualSessions) {
                                TestFlight.startSession();
                            }
                        }
                    } else {
                        Logger.e("Application rejected. Landing...");
                        // Queued events are dropped before landing, so the rejected app uploads
                        // nothing.
                        TestFlight.sSessionJob.clearAllEvents();
                        TestFlight.land();
                    }
                    // land() clears the dispatcher when the app was rejected. The requester,
                    // since sRegisterJob is already null when a reconnect registers again.
                    if (TestFlight.sJobDispatcher != null) {
                        TestFlight.sJobDispatcher.removeJob(requester);
                    }
                    // Cleared so a later reconnect has no register job to reach.
                    TestFlight.sRegisterJob = null;
                } else {
                    Logger.w("TestFlight has not been initialized. You must call takeOff before calling this method. ");
                }
            }
        }
    }
}
