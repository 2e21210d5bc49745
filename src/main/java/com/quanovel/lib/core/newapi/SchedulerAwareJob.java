/*
 * Job that stores the scheduler it was attached to in a volatile field, so a change made on one
 * thread, such as releaseResources clearing it, is seen by the thread running the job.
 */
package com.quanovel.lib.core.newapi;

/**
 * A job that keeps the scheduler it was attached to, so it can queue itself again.
 */
public abstract class SchedulerAwareJob extends Job {
    private volatile IJobScheduler mScheduler;

    SchedulerAwareJob(String jobName) {
        super(jobName);
    }

    void setScheduler(IJobScheduler scheduler) {
        mScheduler = scheduler;
    }

    IJobScheduler getScheduler() {
        return mScheduler;
    }

    /**
     * Without a scheduler the job no longer queues itself; a run already queued still happens.
     */
    @Override
    public void releaseResources() {
        mScheduler = null;
    }
}
