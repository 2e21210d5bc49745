/*
 * What a job may ask of its scheduler: queue it, queue it as urgent, or take it out.
 */
package com.quanovel.lib.core.newapi;

public interface IJobScheduler {
    void addJob(Job job);

    void addUrgentJob(Job job);

    void removeJob(Job job);
}
