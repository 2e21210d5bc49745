/*
 * Asks the tokens endpoint for registration data and hands the listener either the decoded map or,
 * for a non-200 status, a map with "valid" set to false. After either outcome the interval becomes
 * ONE_TIME_SHOT. An exception, including one thrown by the listener, sets WAIT_TIME_ON_FAILURE
 * instead. Connectivity callbacks add the job to its scheduler on connect and remove it on
 * disconnect.
 */
package com.quanovel.lib.core.newapi;

import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.networking.IEndpoint;
import com.quanovel.lib.endpoints.TokensEndpoint;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class RegisterApplicationJob extends SchedulerAwareJob implements ConnectionStateWatcher.IConnectivityListener {
    private static final String TAG = RegisterApplicationJob.class.getSimpleName();

    private static final int HTTP_TIMEOUT_MS = 10000;
    private static final int WAIT_TIME_ON_FAILURE = 10000;


    private final IRegisterAppJobListener mListener;
    
    private final IEndpoint mTokensEndpoint;
    
    public RegisterApplicationJob(IRegisterAppJobListener listener,String host) {
        super("Register application Job");
        mListener = listener;
        mTokensEndpoint = new TokensEndpoint(host);
    }

    @Override
    protected void runJob() {
        tokensRequest();
    }

	private void tokensRequest(){
		try{
			// The request carries no arguments, so null is passed.
			HttpResponse response = mTokensEndpoint.generateRequest(null).executeRequest(HTTP_TIMEOUT_MS);
			
			if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
				
				Map<String,Object> result = mTokensEndpoint.parseResponse(response.getEntity());
				
				mListener.onTokensRequestFinished(this, result);
			}else{
				tokensRequestFailed();
			}
			
			// Reached after both the 200 and the non-200 path, since a reply was received either
			// way.
			setRecurrentInterval(ONE_TIME_SHOT);
			
		}catch(Exception e){
			Logger.e(TAG,"Error registering application. Attempt rescheduled in "+WAIT_TIME_ON_FAILURE+" ms");
			setRecurrentInterval(WAIT_TIME_ON_FAILURE);
		}
	}
	
	private void tokensRequestFailed(){
		Map<String, Object> tokenResponse = new HashMap<String,Object>(1);
		tokenResponse.put("valid", false);
		mListener.onTokensRequestFinished(this, tokenResponse);
	}
	
    @Override
	protected int getJobId() {
		// Distinct from the other jobs' ids 0 and 1, so removing by id doesn't touch them.
		return 2;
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

    public interface IRegisterAppJobListener {
        void onTokensRequestFinished(Job job, Map<String, Object> tokenResponse);
    }
}
