/*
 * Polls whether this app's own process is in the background and tells the listener only when the
 * answer changes. Each run compares the fresh result with the last one. It then sets the next
 * interval: sBackgroundInterval (default 2000) while in the background, otherwise
 * sForegroundInterval (default 1000). setCheckIntervals changes both static values for every
 * watcher; the constructor takes the foreground value as the first interval.
 */
package com.quanovel.lib.core.newapi;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class AppStateWatcher extends Job {
    private static int sBackgroundInterval = 2000;
    private static int sForegroundInterval = 1000;

    private final Context mContext;

    private final IStateChangeListener mListener;
    /**
     * Starts false, so a first run that finds the app in the background fires a change.
     */
    private boolean mIsInBackground;

    public static void setCheckIntervals(int background,int foreground){
    	sBackgroundInterval = background;
    	sForegroundInterval = foreground;
    }
    
    public AppStateWatcher(Context context, IStateChangeListener listener) {
        super("Application Background Watcher",sForegroundInterval);
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void runJob() {
        final boolean isInBackground = isAppInBackground(mContext);
        if (isInBackground != mIsInBackground) {
            if (mListener != null) {
                mListener.appStateChanged(isInBackground);
            }
        }
        mIsInBackground = isInBackground;
        setRecurrentInterval(isInBackground ? sBackgroundInterval : sForegroundInterval);
    }

    /**
     * The process is matched by both pid and uid. Only IMPORTANCE_BACKGROUND counts as background,
     * and a process missing from the list is treated as background.
     */
    public static boolean isAppInBackground(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.pid == Process.myPid() && processInfo.uid == Process.myUid()) {
                return processInfo.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            }
        }
        return true;
    }

    public interface IStateChangeListener {
        void appStateChanged(boolean isInBackground);
    }

	@Override
	protected int getJobId() {
		// Queued runs are removed by this id; the other jobs use 1 and 2.
		return 0;
	}
}
