/*
 * getMessage builds the message a job travels in, handleMessage runs the job on the handler's
 * looper and queues recurrent ones again, and posting the handler itself quits that looper.
 */
package com.quanovel.lib.core.newapi;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.locks.Lock;

/**
 * Runs jobs on the dispatcher thread. A message's what is its job's id. Run as a Runnable, it ends
 * the dispatcher thread's loop.
 */
class JobHandler extends Handler implements Runnable {
    private final Lock mLock;

    JobHandler(Lock lock) {
        mLock = lock;
    }

    static Message getMessage(Handler handler, Job job) {
        return Message.obtain(handler, job.getJobId(), job);
    }

    /**
     * A job left with a recurrent interval is sent again after that many ms, unless it was queued
     * again while it ran.
     */
    @Override
    public void handleMessage(Message msg) {
        Job job = (Job) msg.obj;
        job.run();
        long interval = job.getRecurrentInterval();
        if (interval > Job.ONE_TIME_SHOT) {
            // The check and the send happen under the lock passed in, so code holding the same
            // lock never sees the job between them.
            mLock.lock();
            try {
                if (!hasMessages(job.getJobId())) {
                    sendMessageDelayed(getMessage(this, job), interval);
                }
            } finally {
                mLock.unlock();
            }
        }
    }

    @Override
    public void run() {
        // Looper.quit drops any messages still queued, so pending jobs do not run.
        getLooper().quit();
    }
}
