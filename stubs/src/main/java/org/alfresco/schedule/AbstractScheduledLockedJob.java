package org.alfresco.schedule;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Stand-in for the Alfresco repository's base class of cluster-locked scheduled jobs, which only
 * the repository itself holds. There is one node here, so the lock is always held and each run
 * goes straight to {@link #executeJob(JobExecutionContext)}.
 */
public abstract class AbstractScheduledLockedJob implements Job {

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        // Unlike the Alfresco class, this acquires and releases no job lock.
        executeJob(context);
    }

    public abstract void executeJob(JobExecutionContext context) throws JobExecutionException;
}
