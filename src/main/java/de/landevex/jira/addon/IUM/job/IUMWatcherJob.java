/*
 * Removes inactive users from enabled groups whose membership has outgrown a configured size,
 * running as a singleton job. A run proceeds only if the shared Mutex can be taken within 100 ms.
 * The work then runs on a one-off thread wrapped in Jira thread-local setup, while the calling
 * thread waits for it. Settings come from DAO as parallel comma-separated lists: enabled groups,
 * disabled groups and queue sizes. There is also an inactivity window, a percentage threshold and
 * per-run removal caps. Index 0 uses the Jira cap and every other index uses the JSM cap. A
 * four-minute budget can end a run early.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;

import de.landevex.jira.addon.IUM.analytical.CounterActionEventType;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.impl.IUMHelperCacheService;
import de.landevex.jira.addon.IUM.impl.IntelligentUserManagerHelper;
import de.landevex.jira.addon.IUM.impl.PublisherHelper;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMWatcherJob implements IJob {
	private Logger LOG = LoggerFactory.getLogger(IUMWatcherJob.class);
	private static FastDateFormat SDF = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static IUMWatcherJob instance;
	private HelperTrialProcessing helperTrialProcessing;
	private PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;
	public static final double THRESHOLD = 0.9;

	private IUMWatcherJob() {

	}

	public static IUMWatcherJob getInstance() {
		if (instance == null) {
			instance = new IUMWatcherJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		IUMWatcherJob.instance.helperTrialProcessing = helperTrialProcessing;
		IUMWatcherJob.instance.pocketRepository = pocketRepository;
		IUMWatcherJob.instance.jobResultRepository = jobResultRepository;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
		// If another run holds the lock, this run logs a warning and returns an empty list without
		// doing any work.
		boolean locked = false;
		try {
			locked = Mutex.MUTEX.tryLock(100, TimeUnit.MILLISECONDS);
			if (locked) {
				// Each run creates a fresh executor. The calling thread blocks on get below, so
				// the lock stays held until the work finishes.
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				Future<List<ProcessResult>> retVal = executorService.submit(new Callable<List<ProcessResult>>() {
					@Override
					public List<ProcessResult> call() throws Exception {
						// preCall and postCall bracket the work so that Jira's thread-local state
						// is set up and torn down on the executor thread.
						JiraThreadLocalUtils.preCall();
						try {
							return doLocalProcessingJob(parameters);
						} finally {
							JiraThreadLocalUtils.postCall();
						}
					}
				});

				// Shut down once the work is handed over, so its thread ends even when the work throws.
				executorService.shutdown();
				// A failure inside the work arrives here wrapped in an ExecutionException. The
				// catch below logs it and the method returns an empty list.
				List<ProcessResult> processResults = retVal.get();
				LOG.info("IUMWatcherJob run #[" + SDF.format(new Date()) + "] ");
				return processResults;
			} else {
				LOG.warn("IUMWatcherJob couldnt run #[" + SDF.format(new Date()) + "] ");
			}
		} catch (Exception e) {
			LOG.error("IUMWatcherJob Process #[" + SDF.format(new Date()) + "] " + e.getMessage(), e);
			e.printStackTrace();
		} finally {
			// Only a thread that actually acquired the lock releases it. That is the calling
			// thread, not the executor thread.
			if(locked) {
				Mutex.MUTEX.unlock();
			}
		}
		return Collections.emptyList();
	}

	public List<ProcessResult> doLocalProcessingJob(Map<String, Serializable> parameters) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMWatcherJob Process #[" + SDF.format(new Date()) + "] ");
		}

		List<ProcessResult> processResultList = new ArrayList<>();
		GroupManager groupManager = ComponentAccessor.getGroupManager();
		UserManager userManager = ComponentAccessor.getUserManager();

		UserUtil userUtil = ComponentAccessor.getUserUtil();
		// The setting is in minutes. A parsed value of 0 falls back to
		// JobData.DEFAULT_USER_INACTIVITY_SHORT_INTERVAL.
		long watcherInactivityDuration = TimeUnit.MINUTES.toMillis(ParseUtil.safeParseInt(DAO.getWatcherInactivityDuration(), 0));
		if (watcherInactivityDuration == 0) {
			watcherInactivityDuration = JobData.DEFAULT_USER_INACTIVITY_SHORT_INTERVAL;
		}

		// Threshold is a percentage of the configured queue size, with 95 passed as the default.
		// Both removal caps have 1 passed as their default.
		int threshold = ParseUtil.safeParseInt(DAO.getWatcherGroupLevel(), 95);
		int removalJiraUserExpected = ParseUtil.safeParseInt(DAO.getWatcherJiraRemovalCount(), 1);
		int removalJSMUserExpected = ParseUtil.safeParseInt(DAO.getWatcherJSMRemovalCount(), 1);
		String enableGroups = DAO.getIUMGroups();
		String disableGroups = DAO.getIUMGroupsDisabled();

		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMWatcherJob Process with groups={} interval={} removalUserExpected={} threshold Jira={} JSM={} at date={} ",
					enableGroups, watcherInactivityDuration, removalJiraUserExpected, removalJSMUserExpected, threshold, SDF.format(new Date()));
		}

		if (StringUtils.isEmpty(enableGroups)) {
			if (LOG.isInfoEnabled()) {
				LOG.info("IUMWatcherJob skip empty group #[" + SDF.format(new Date()) + "] ");
			}
			return processResultList;
		}

		// Reference time handed to the inactive-user lookup, set one inactivity window before now.
		long refTS = System.currentTimeMillis() - watcherInactivityDuration;
		String[] eGroups = enableGroups.split(",");
		String[] dGroups = disableGroups.split(",");
		String[] sizes = DAO.getQueueSize().split(",");

		// filter groups over the threshold
		List<ThresholdGroupDesc> thresholdList = new ArrayList<>();
		// The lists are matched by index, and pairing stops at the shorter of the enabled and
		// disabled lists. An entry blank on either side is skipped, but it still occupies its
		// index in the queue-size list.
		for (int i = 0; i<eGroups.length && i < dGroups.length; i++) {
			if (StringUtils.isEmpty(eGroups[i]) ||  StringUtils.isEmpty(dGroups[i])) {
				continue;
			}

			int cnt = 0;
			// Uses integer arithmetic. With size 100 and threshold 95, 100*95/100 = 95, so a group
			// with 96 members qualifies and one with 95 does not. A missing, non-positive or
			// unparseable size excludes the group.
			if (i<sizes.length && (cnt = ParseUtil.safeParseInt(sizes[i])) > 0
					&& cnt * threshold/100 < groupManager.getUsersInGroupCount(eGroups[i])) {
				thresholdList.add(new ThresholdGroupDesc(eGroups[i], dGroups[i], i==0 ? removalJiraUserExpected : removalJSMUserExpected));
			}
		}

		if (thresholdList.isEmpty()) {
			if (LOG.isInfoEnabled()) {
				LOG.info("IUMWatcherJob skip not meet threshold - #[" + SDF.format(new Date()) + "] ");
			}
			return processResultList;
		}

		// A single budget of four minutes from here covers all qualifying groups together.
		long timeExpectedToEnd = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
		boolean timeLimitReached = false;
		for (ThresholdGroupDesc thresholdGroupDesc : thresholdList) {
			int cnt = 0;
			ProcessResult processResult = new ProcessResult("LevelJob", thresholdGroupDesc.enableGroup, thresholdGroupDesc.disableGroup);
			processResult.setUserRemoved(0L);

			// Asks for at most removalLimit inactive names from offset 0. The removal loop below
			// also stops once removalLimit names have been processed.
			List<String> inactiveUsers = IntelligentUserManagerHelper.getInactiveUsers4EnabledGroups(thresholdGroupDesc.enableGroup, thresholdGroupDesc.disableGroup, refTS, 0, thresholdGroupDesc.removalLimit);
			if (LOG.isInfoEnabled()) {
				LOG.info("IUMWatcherJob group={} inactiveUsers={} refTS={}/{} ", thresholdGroupDesc.enableGroup, inactiveUsers.size(), refTS, SDF.format(new Date(refTS)));
			}

			try {
				Group group = groupManager.getGroup(thresholdGroupDesc.enableGroup);

				for (String userName : inactiveUsers) {

					try {
						// Pauses 10 ms between users. An interruption is only logged, and catching
						// it clears the thread's interrupt flag.
						TimeUnit.MILLISECONDS.sleep(10);
					} catch (InterruptedException e) {
						LOG.error("InterruptedException: " + e.getMessage(), e);
					}
					try {
						if (LOG.isDebugEnabled()) {
							LOG.debug("IUMWatcherJob process user={}", userName);
						}
						ApplicationUser user = userManager.getUserByName(userName);
						// After a successful removal, the name is recorded in the removal cache
						// and an analytics event is emitted. A failure at any step is logged, the
						// remaining steps for that user are skipped, and the user is not counted
						// as removed.
						userUtil.removeUserFromGroup(group, user);
						IUMHelperCacheService.getInstance().addUserToRemovalCache(userName);
						PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_GROUP_REMOVAL, userName, group.getName());
						processResult.setUserRemoved(processResult.getUserRemoved() + 1);
					} catch (Exception e) {
						LOG.error("Exception: " + e.getMessage(), e);
					}

					// Failed users also count toward the cap, so one run processes at most
					// removalLimit users whether or not their removals succeed.
					cnt++;
					// The budget is checked after each user. Once it runs out, this group's result
					// is still recorded and the method then returns without touching the remaining
					// groups.
					if (System.currentTimeMillis() > timeExpectedToEnd) {
						LOG.debug("IUMWatcherJob Processed exceed time ={} ", timeExpectedToEnd);
						timeLimitReached = true;
						break;
					} else if (thresholdGroupDesc.removalLimit <= cnt) {
						LOG.debug("IUMWatcherJob Processed cnt ={} from {}  ", cnt,thresholdGroupDesc.removalLimit );
						break;
					}
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug("IUMWatcherJob Processed groups={} removed={} interval={} at [ {} ] ", enableGroups, processResult.getUserRemoved(), watcherInactivityDuration, SDF.format(new Date()));
				}
				// Elapsed time is measured from the result's own start timestamp.
				processResult.setElapsedTime(System.currentTimeMillis() - processResult.getStartTimestamp());
				processResultList.add(processResult);
				if (timeLimitReached) {
					return processResultList;
				}

			} catch (Exception e) {
				LOG.error("EntityException " + e.getMessage(), e);
			}
		}
		return processResultList;
	}

	/**
	 * An enabled group over the threshold, its paired disabled group and how many users one run
	 * may remove from it.
	 */
	class ThresholdGroupDesc {
		String enableGroup;
		String disableGroup;
		int removalLimit;
		public ThresholdGroupDesc(String enableGroup, String disableGroup, int removalLimit) {
			this.enableGroup = enableGroup;
			this.disableGroup = disableGroup;
			this.removalLimit = removalLimit;
		}
	}
}
