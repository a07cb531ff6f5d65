/*
 * Wraps MonitorJobRunner for the IUM watcher job as an exported service, turning scheduler
 * exceptions into a false return and a log entry instead of passing them on. start, stop and
 * restart each unschedule the job first; start and restart then schedule it again, and restart
 * differs only by a restart flag in the job parameters. The read methods pass straight through to
 * the runner, and findLatest converts stored job results to DTOs. runPreparation hands work to a
 * background thread, guarded by the shared Mutex.MUTEX lock.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.jira.addon.IUM.model.JobResult;
import de.landevex.jira.addon.IUM.model.JobResultDTO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService({JobWatchService.class})
@Component
public class JobWatchService {
    private static final Logger LOG = LoggerFactory.getLogger(JobWatchService.class);
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;
    private final ApplicationRoleManager applicationRoleManager;


    private static UserUtil userUtil = ComponentAccessor.getUserUtil();

    public JobWatchService(
            MonitorJobRunner monitorJobRunner,
            JobResultRepository jobResultRepository,
            ApplicationRoleManager applicationRoleManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.applicationRoleManager = applicationRoleManager;
    }

    // Returns false instead of throwing when either step fails. Because unscheduling runs first, a
    // scheduling failure can leave the job with no schedule.
    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobWatchService call start");
            }
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMWatcherJobData(), IUMWatcherJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobWatchService doStop");
            }
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean restart() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobWatchService call restart");
            }
            monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
            JobData jobData = JobDataUtils.createIUMWatcherJobData();
            // Here is the only difference from start: a restart flag is added to freshly built
            // parameters before scheduling.
            jobData.getParameters().put("restart", Boolean.TRUE);
            monitorJobRunner.doSchedule(jobData, IUMWatcherJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception" + e.getMessage(), e);
        }
        return false;
    }

    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMWatcherJob.class);
    }

    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMWatcherJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMWatcherJob.class);
    }

    public void updateLastRunTime(long timestamp) {
        monitorJobRunner.updateLastRunTime(IUMWatcherJob.class, timestamp);
    }

    public Date calculateNextRunTime() {
        // Passes the current clock as the base time for the runner's calculation, so the result
        // depends on when this is called.
        return monitorJobRunner.calculateNextRunTime(IUMWatcherJob.class, System.currentTimeMillis());
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return monitorJobRunner.getLastSuccessfulRunForJob(IUMWatcherJob.class);
    }

    public List<JobResultDTO> findLatest(int idx, int count) {
        // Filters on "LevelJob"; idx and count are passed to findAll unchanged.
        final JobResult[] jobResults = jobResultRepository.findAll(new String[]{"LevelJob"}, idx, count);
        final List<JobResultDTO> jobResultDTOList
                = Arrays.stream(jobResults).map((jobResult) -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());

        return jobResultDTOList;
    }

    public void runPreparation() {
        boolean locked = false;
        try {
            // Waits at most 100 ms for the shared lock; if another holder keeps it longer, nothing
            // is submitted and nothing is logged.
            locked = Mutex.MUTEX.tryLock(100, TimeUnit.MILLISECONDS);
            if (locked) {
                // Creates a new single-thread executor for each call. shutdown right after submit
                // lets the queued task finish and then ends the thread. The returned Future is
                // dropped, so the task's Boolean result and any exception it throws are never seen
                // here.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                executorService.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        // The pool thread is not a Jira request thread, so Jira's per-thread
                        // context is set up and cleared around the task.
                        JiraThreadLocalUtils.preCall();
                        try {
                            return doLocalRunPreparation();
                        } finally {
                            JiraThreadLocalUtils.postCall();
                        }
                    }
                });
                executorService.shutdown();
                LOG.info("WatchService run #[" + SDF.format(new Date()) + "] ");
            }
        } catch (Exception e) {
            LOG.error("WatchService Process #[" + SDF.format(new Date()) + "] " + e.getMessage(), e);
            e.printStackTrace();
        } finally {
            // The lock is released once the task is submitted, not when the task ends, so the
            // task's own tryLock competes with this release.
            if (locked) {
                Mutex.MUTEX.unlock();
            }
        }
    }

    // Returns TRUE whether or not the lock was obtained within 100 ms, and FALSE only when an
    // exception is caught. When it holds the lock it only writes a debug line, then releases the
    // lock in finally.
    public Boolean doLocalRunPreparation() {
        boolean locked = false;
        try {
            locked = Mutex.MUTEX.tryLock(100, TimeUnit.MILLISECONDS);
            if (locked) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("WatchService Process #[" + SDF.format(new Date()) + "] ");
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            LOG.error("IUMWatcherJob Process #[" + SDF.format(new Date()) + "] " + e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (locked) {
                Mutex.MUTEX.unlock();
            }
        }
        return Boolean.FALSE;
    }
}
