/*
 * Batches session events in a SQLite-backed store and sends them to the sessions endpoint with the
 * bundle info. addEvent stores an event and queues this job when shouldSendEvents holds. That is
 * when a flush was requested, at least 10 events are stored, or over 30000 have passed since the
 * last successful send. Each run sends up to 50 events. On success they are removed from the
 * store; on failure the interval becomes WAIT_TIME_ON_FAILURE. If the store fails to open,
 * mStoreSessionEvents stays false and the event methods store nothing and report no events.
 */
package com.quanovel.lib.core.newapi;

import android.content.Context;
import android.util.Log;

import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.SqliteObjectPersistor;
import com.quanovel.lib.core.networking.IEndpoint;
import com.quanovel.lib.endpoints.SessionsEndpoint;
import com.quanovel.lib.events.SessionEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class SessionJob extends SchedulerAwareJob  implements ConnectionStateWatcher.IConnectivityListener {
    
	private static final String TAG = SessionJob.class.getSimpleName();

    private static final int HTTP_TIMEOUT_MS = 10000;

    static final int MIN_EVENTS_FOR_SEND = 10;
    private static final int MAX_EVENTS_FOR_SEND = 50;
    private static final int WAIT_TIME_ON_FAILURE = 10000;
    private static final int MAX_TIME_MILLIS_FOR_SEND = 30000;

    /**
     * Static, so it is shared by all instances. It starts at 0, so the first check sees a huge
     * elapsed time and even one stored event is due.
     */
    private static long sTimeAtLastEventSend;

    private INetworkJobListener mListener;
    private IEndpoint mSessionsEndpoint;
    private final Map<String, Object> mBundleInfo;

    private boolean mStoreSessionEvents;
    
    private SqliteObjectPersistor<SessionEvent> mEvents;

    /**
     * Cleared only after a run that leaves the store empty. A failed send keeps it set.
     */
    private volatile boolean mFlush;
    

    /**
     * The bundle info goes with every sessions request, so that the server knows the app.
     */
    public SessionJob(Context ctx,INetworkJobListener listener,String host,Map<String, Object> bundleInfo) {
        super("Session Job");
        mListener = listener;
        mSessionsEndpoint = new SessionsEndpoint(host);
        mBundleInfo = bundleInfo;
        
        try{
        	mEvents = new SqliteObjectPersistor<SessionEvent>(ctx,"session_events");
            mStoreSessionEvents = true;
        }catch(IOException e){
        	Logger.e("Unable to open SessionEvent DB",e);
        }
    }

    @Override
    protected void runJob() {
        Logger.d("Executing Network job");
        processSessionData();
    }

    @Override
    void setScheduler(IJobScheduler scheduler) {
        super.setScheduler(scheduler);
        scheduler.addJob(this);
    }

    private void processSessionData() {
        if(mStoreSessionEvents){
        	int count = mEvents.getObjectCount();
            if (shouldSendEvents()) {
                // Takes the head of the in-memory list; for example, 73 stored events send 50.
                count = count > MAX_EVENTS_FOR_SEND ? MAX_EVENTS_FOR_SEND : count;
                final SessionEvent[] eventsToSend = new SessionEvent[count];
                for (int i = 0; i < count; i++) {
                    eventsToSend[i] = mEvents.getObject(i);
                }
                Log.d(TAG,"Sending "+count+" events...");
                if (sendEvents(eventsToSend)) {
                    Log.d(TAG,"Successfully sent "+count+" events.");
                	// Deletes by persistent id and reloads the list, which brings in rows beyond
                	// those held in memory.
                	mEvents.removeObjects(eventsToSend);
                    sTimeAtLastEventSend = System.currentTimeMillis();
                }
            }
            if (mEvents.getObjectCount() == 0) {
                mFlush = false;
            }
            final IJobScheduler scheduler = getScheduler();
            if (scheduler != null) {
                // Requeues only when the last send left the interval at ONE_TIME_SHOT and more
                // events are due. For example, 120 stored with a flush: 50 are sent, 70 remain,
                // and the job is queued again.
                if (getRecurrentInterval() == Job.ONE_TIME_SHOT && shouldSendEvents()) {
                    Logger.d(TAG,"There are cached events to send, rescheduling sending events...");
                    scheduler.addJob(this);
                }
            }
        }       
    }

    /**
     * For example, 3 events, 10000 since the last send and no flush give false; the same 3 events
     * at 31000 give true.
     */
    protected boolean shouldSendEvents() {
        if (mStoreSessionEvents) {
        	int count = mEvents.getObjectCount();
            if (count < 1) {
                return false;
            }
            long timeSinceLastEventSend = System.currentTimeMillis() - sTimeAtLastEventSend;
            return mFlush || count >= MIN_EVENTS_FOR_SEND || timeSinceLastEventSend > MAX_TIME_MILLIS_FOR_SEND;
        }
        return false;
    }

    /**
     * Success needs both HTTP 200 and an "ok" value equal to "yup", ignoring case. A value that is
     * not a String fails the cast and lands in the catch. The listener hears only of successes,
     * with a null response.
     */
    private boolean sendEvents(SessionEvent[] objects) {
    	Logger.d(TAG,"Sending events: "+Arrays.toString(objects));
    	try {
    		final Map<String,Object> args = new HashMap<String,Object>();
        	SessionEvent.packEvents(objects, args);
        	args.put("bundle", mBundleInfo);
			HttpResponse response = mSessionsEndpoint.generateRequest(args).executeRequest(HTTP_TIMEOUT_MS);
			if((response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK)
					&&(("yup".equalsIgnoreCase((String)mSessionsEndpoint.parseResponse(response.getEntity()).get("ok"))))){
				
				mListener.onSessionsRequestFinished(this, objects, null);
				setRecurrentInterval(ONE_TIME_SHOT);
                return true;
			}
		} catch (Exception e) {
			Logger.e(TAG,"Error sending events. Attempt rescheduled in "+WAIT_TIME_ON_FAILURE+" ms");
		}
		setRecurrentInterval(WAIT_TIME_ON_FAILURE);
        return false;
    }


    /**
     * Empties both the list and the table; the flush flag is left as it is.
     */
    public void clearAllEvents(){
    	if(mStoreSessionEvents){
    		mEvents.clear();
    	}
    }
    
    

    public boolean addEvent(SessionEvent event) {
        return addEvent(event, true);
    }

    /**
     * The event is stored whether or not a send is scheduled. scheduleSend false lets callers
     * store without triggering a send. Returns true only when the insert succeeded.
     */
    protected boolean addEvent(SessionEvent event, boolean scheduleSend) {
    	boolean success=false;
        if(mStoreSessionEvents){
        	success = (mEvents.writeObject(event) == 1);
        	final IJobScheduler scheduler = getScheduler();
        	if (scheduleSend && scheduler != null && shouldSendEvents()) {
        		scheduler.addJob(this);
        	}
        	Log.d(TAG,"Total events collected - "+getEventCount());
        }
        
        return success;
    }
    
    
    public int getEventCount() {
        if(mStoreSessionEvents){
        	return mEvents.getObjectCount();
        }else{
        	return 0;
        }
    }

    /**
     * Only sets the flag; the send happens on the job's next run.
     */
    public void flushEvents() {
        mFlush = true;
    }

    public boolean isFlushing(){
    	return mFlush;
    }

    @Override
	protected int getJobId() {
		return 1;
	}
	
    @Override
    public void onConnected() {
        final IJobScheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.addJob(this);
        }
    }

    @Override
    public void onDisconnected() {
        final IJobScheduler scheduler = getScheduler();
        if (scheduler != null) {
            scheduler.removeJob(this);
        }
    }

    public interface INetworkJobListener {
        void onSessionsRequestFinished(SessionJob job, SessionEvent[] eventData, Map<String, Object> response);
    }
}
