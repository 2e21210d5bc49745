/*
 * Runs jobs on one dispatch thread that owns a Looper and a JobHandler. start creates that thread
 * once and blocks until it has published the handler. Adding, urgent adding and removing read the
 * volatile handler and then act under mLock. Each add first drops queued messages carrying the
 * job's id. stop posts the handler to its own thread and clears the fields. Any call made before
 * start, or after stop, finds no handler and does nothing.
 */
package com.quanovel.lib.core.newapi;

import android.os.Looper;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JobScheduler implements IJobScheduler{
	volatile JobHandler mHandler;
	private Thread mDispatchThread;
	private boolean mStopped;
	
	final Lock mLock = new ReentrantLock();
	
    public void start() {
        // The starter holds mLock until it waits, and the new thread must take mLock to signal, so
        // the signal can't be lost. The while loop also covers spurious wakeups.
        final Condition condition = mLock.newCondition();
        mLock.lock();
        try {
            //Start Application scheduler thread
            if (mDispatchThread == null) {
                mDispatchThread = new Thread("Job dispatcher thread"){
                    @Override
                    public void run() {
                        // The thread gets its message loop before the handler is created on it.
                        Looper.prepare();
                        mHandler = new JobHandler(mLock);
                        mLock.lock();
                        try {
                            condition.signalAll();
                        } finally {
                            mLock.unlock();
                            // Called after unlocking, because loop does not return while the
                            // thread processes messages.
                            Looper.loop();
                        }
                    }
                };
                mDispatchThread.start();

                while (mHandler == null) {
                    condition.awaitUninterruptibly();
                }
            }
        } finally {
            mStopped = false;
            mLock.unlock();
        }
    }

    @Override
    public void addJob(Job job) {
    	JobHandler handler = mHandler;
        if (handler != null) {
            mLock.lock();
            try {
                removeJob(job);
                handler.sendMessage(JobHandler.getMessage(handler, job));
            } finally {
                mLock.unlock();
            }
        }
    }

    /**
     * This overload only hands the scheduler to the job, which decides for itself whether to
     * queue; SessionJob queues itself. Overloads are chosen by static type, so a SchedulerAwareJob
     * passed as a Job reaches the other addJob.
     */
    public void addJob(SchedulerAwareJob job) {
        job.setScheduler(this);
    }

    @Override
    public void addUrgentJob(Job job) {
    	JobHandler handler = mHandler;
        if (handler != null) {
            mLock.lock();
            try {
                removeJob(job);
                // Goes ahead of any messages already pending.
                handler.sendMessageAtFrontOfQueue(JobHandler.getMessage(handler, job));
            } finally {
                mLock.unlock();
            }
        }
    }

    public void stop() {
        mLock.lock();
        try {
            if (!mStopped) {
                // The handler is posted as a Runnable to its own thread. The fields are cleared in
                // finally, so they are reset even if the post throws.
                mHandler.post(mHandler);
            }
        } finally {
            mStopped = true;
            mDispatchThread= null;
            mHandler = null;
            mLock.unlock();
        }
    }

    @Override
    public void removeJob(Job job) {
    	JobHandler handler = mHandler;
        if (handler != null) {
            mLock.lock();
            try {
                // Messages are matched by job id, so jobs that share an id remove each other's.
                handler.removeMessages(job.getJobId());
            } finally {
                mLock.unlock();
            }
        }
    }

	public void waitForExit() {
		Thread dispatchThread = mDispatchThread;
		if(dispatchThread!=null){
			try {
				dispatchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
