/*
 * One-off job that logs and then calls stop on the JobScheduler given at construction, from
 * whatever thread runs it.
 */
package com.quanovel.lib.core.newapi;

import com.quanovel.lib.core.Logger;

/**
 * When run as a job, it stops the given scheduler.
 */
public class TerminateJob extends Job {
    private final JobScheduler mJobDispatcher;

    public TerminateJob(JobScheduler jobDispatcher) {
        super("Terminate job");
        mJobDispatcher = jobDispatcher;
    }

    @Override
    protected void runJob() {
        Logger.d("Terminating worker thread");
        mJobDispatcher.stop();
    }

	/**
	 * The id becomes the message's what when JobHandler queues this job.
	 */
	@Override
	protected int getJobId() {
		return 3;
	}
}
