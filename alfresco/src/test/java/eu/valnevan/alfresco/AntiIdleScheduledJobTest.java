/*
 * Checks, through a real Quartz scheduler, that AntiIdleScheduledJob runs the Runnable found under
 * "jobExecutor" in its job data, and that a run without one ends in a JobExecutionException. Both
 * jobs fire at once. A job listener writes each job's outcome into a shared concurrent map under
 * the job's name and counts down a latch. The test waits on that latch, shuts the scheduler down
 * and then reads the map.
 */
package eu.valnevan.alfresco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

class AntiIdleScheduledJobTest {

    @Test
    void handsTheRunToTheJobExecutorAndFailsWithoutOne() throws Exception {
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        Map<String, Object> outcomes = new ConcurrentHashMap<>();
        // The count is two, one per scheduled job, and the listener counts down once per finished
        // run whether it failed or not.
        CountDownLatch done = new CountDownLatch(2);
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "outcomes";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
                // Stores "done" on success and the exception itself on failure, under the job name
                // "with" or "without".
                outcomes.put(context.getJobDetail().getKey().getName(), e == null ? "done" : e);
                done.countDown();
            }
        });
        // The Runnable writes its own entry, so the test can tell that the job really ran it,
        // apart from the listener's "done".
        Runnable executor = () -> outcomes.put("executor", "ran");
        scheduler.scheduleJob(JobBuilder.newJob(AntiIdleScheduledJob.class).withIdentity("with")
                .usingJobData(new JobDataMap(Map.of("jobExecutor", executor))).build(),
                TriggerBuilder.newTrigger().startNow().build());
        scheduler.scheduleJob(JobBuilder.newJob(AntiIdleScheduledJob.class).withIdentity("without").build(),
                TriggerBuilder.newTrigger().startNow().build());
        scheduler.start();
        try {
            // Fails if both runs have not finished within ten seconds; shutdown(true) in the
            // finally block waits for running jobs, so the scheduler's threads do not outlive the
            // test.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            scheduler.shutdown(true);
        }
        assertEquals("ran", outcomes.get("executor"));
        assertEquals("done", outcomes.get("with"));
        assertInstanceOf(JobExecutionException.class, outcomes.get("without"));
    }
}
