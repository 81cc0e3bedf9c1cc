package eu.valnevan.alfresco;

import org.alfresco.schedule.AbstractScheduledLockedJob;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;

/**
 * A locked scheduled job that hands its execution over to the "jobExecutor" via {@link SchedulerService}.
 */
public class AntiIdleScheduledJob extends AbstractScheduledLockedJob implements StatefulJob {

    /**
     * Runs only while this node holds the cluster lock from AbstractScheduledLockedJob;
     * StatefulJob keeps Quartz from running it concurrently.
     */
    public void executeJob(final JobExecutionContext context) throws JobExecutionException {
        // The key "jobExecutor" must match the entry in the job data map, or no executor is found.
        SchedulerService.executeJob(context, "jobExecutor");
    }
}
