/*
 * Base class for work run by the scheduler, with a name, an id and a recurrent interval that a
 * subclass may change from inside runJob. Jobs set ONE_TIME_SHOT after a run that needs no retry,
 * and a wait time when they do need one. run wraps runJob so an Exception is logged instead of
 * escaping to the dispatch thread.
 */
package com.quanovel.lib.core.newapi;

import com.quanovel.lib.core.Logger;

public abstract class Job implements Runnable {
    public static final int ONE_TIME_SHOT = 0; 

    private final String mJobName;
    private long mRecurrentInterval;

    Job(String jobName) {
        this(jobName, ONE_TIME_SHOT);
    }

    public Job(String jobName, int recurrentInterval) {
        mJobName = jobName;
        mRecurrentInterval = recurrentInterval;
    }

    protected abstract void runJob();

    protected abstract int getJobId();
    
    /**
     * Final, so subclasses can't bypass the catch. Only Exception is caught, so Errors still
     * propagate.
     */
    @Override
    public final void run() {
    	try{
    		runJob();
    	}catch(Exception e){
    		Logger.e("Error occured while executing a job",e);
    	}
    }

    String getJobName() {
        return mJobName;
    }

    long getRecurrentInterval() {
        return mRecurrentInterval;
    }

    void setRecurrentInterval(long interval) {
        mRecurrentInterval = interval;
    }

    /**
     * Called as the SDK lands: the job lets go of what it holds.
     */
    public void releaseResources() {
    }
}
