package eu.valnevan.alfresco;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Runs the Runnable that the scheduler's configuration puts in a job's data map.
 */
public class SchedulerService {

    /**
     * Runs the Runnable stored under the key, or fails the run when there is none.
     */
    public static void executeJob(final JobExecutionContext context, final String key) throws JobExecutionException {
        Object executor = context.getJobDetail().getJobDataMap().get(key);
        // A missing key and a value of another type both fail here. instanceof is false for null,
        // so the cast below cannot throw.
        if (!(executor instanceof Runnable)) {
            throw new JobExecutionException("No Runnable under \"" + key + "\" in the job data map");
        }
        ((Runnable) executor).run();
    }
}
