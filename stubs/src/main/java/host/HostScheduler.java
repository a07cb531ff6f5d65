// The host's scheduler: runs scheduled jobs on a ScheduledExecutorService and keeps each job's last (successful) run.
package host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.caesium.impl.RunTimeCalculator;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

public class HostScheduler implements SchedulerService, SchedulerHistoryService {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "host-scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Cron times follow the JVM default time zone, not the time zone of a
     * SchedulerServiceConfiguration as in the Atlassian scheduler.
     */
    private final RunTimeCalculator calculator = new RunTimeCalculator(TimeZone::getDefault);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final Map<JobId, RunDetails> lastRuns = new ConcurrentHashMap<>();
    private final Map<JobId, RunDetails> lastSuccessfulRuns = new ConcurrentHashMap<>();

    private static final class Job {
        final JobConfig config;
        volatile Date nextRunTime;
        volatile Future<?> future;

        Job(JobConfig config) {
            this.config = config;
        }
    }

    @Override
    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        Date first = calculator.nextRunTime(config.getSchedule(), null);
        unscheduleJob(jobId);
        Job job = new Job(config);
        jobs.put(jobId, job);
        plan(jobId, job, first);
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.future != null) job.future.cancel(false);
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : details(jobId, job);
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        return jobs.entrySet().stream().filter(e -> e.getValue().config.getJobRunnerKey().equals(key))
                .map(e -> details(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    @Override
    public RunDetails getLastRunForJob(JobId jobId) {
        return lastRuns.get(jobId);
    }

    @Override
    public RunDetails getLastSuccessfulRunForJob(JobId jobId) {
        return lastSuccessfulRuns.get(jobId);
    }

    /** Unschedules every job, interrupting runs in progress, and forgets the run history; registered runners stay. */
    public synchronized void clear() {
        jobs.values().forEach(job -> { if (job.future != null) job.future.cancel(true); });
        jobs.clear();
        lastRuns.clear();
        lastSuccessfulRuns.clear();
    }

    private static JobDetails details(JobId id, Job job) {
        JobConfig c = job.config;
        return new JobDetails(id, c.getJobRunnerKey(), c.getRunMode(), c.getSchedule(), job.nextRunTime, c.getParameters());
    }

    private synchronized void plan(JobId id, Job job, Date when) {
        if (jobs.get(id) != job) return;
        if (when == null) {
            jobs.remove(id);
            return;
        }
        job.nextRunTime = when;
        job.future = executor.schedule(() -> run(id, job), Math.max(0, when.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    private void run(JobId id, Job job) {
        Date scheduled = job.nextRunTime, start = new Date();
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        RunOutcome outcome;
        String message;
        if (runner == null) {
            outcome = RunOutcome.UNAVAILABLE;
            message = "No job runner registered for " + job.config.getJobRunnerKey();
        } else {
            try {
                // The request handed to the runner is a lambda that supplies only the job config,
                // and it carries no start time, job id or cancellation flag.
                JobRunnerResponse response = runner.runJob(() -> job.config);
                outcome = response == null ? RunOutcome.SUCCESS : response.getRunOutcome();
                message = response == null ? "" : response.getMessage();
            } catch (Throwable e) {
                outcome = RunOutcome.FAILED;
                message = String.valueOf(e);
            }
        }
        try {
            Date next = calculator.nextRunTime(job.config.getSchedule(), scheduled);
            if (next != null && next.before(new Date())) next = calculator.nextRunTime(job.config.getSchedule(), new Date());
            plan(id, job, next);
        } catch (SchedulerServiceException e) {
            plan(id, job, null);
        }
        // kept after the next run is planned, so whoever sees this run also sees the next run time
        RunDetails details = new RunDetails(start, outcome, System.currentTimeMillis() - start.getTime(), message);
        lastRuns.put(id, details);
        if (outcome == RunOutcome.SUCCESS) lastSuccessfulRuns.put(id, details);
    }
}
