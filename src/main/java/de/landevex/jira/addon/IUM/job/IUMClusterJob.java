/*
 * Reclaims seats from idle users. doProcessingJob holds Mutex.MUTEX for the whole run. It walks
 * the job's enabled groups in step with the stored disabled groups. For each pair it asks
 * IntelligentUserManagerHelper for the idle members, then removes them, queues their session end
 * and publishes the counter event. The job keeps no state between runs.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;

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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For each enabled group of "enable_groups" and its paired disabled group, takes the seat of the
 * members inactive longer than "inactivity_interval" (ms): they leave the enabled group, their
 * session is ended on its next request and the removal is counted. One result per pair.
 */
public class IUMClusterJob implements IJob {
	private static final Logger LOG = LoggerFactory.getLogger(IUMClusterJob.class);

	/**
	 * Created lazily on first request and then reused by every caller.
	 */
	private static IUMClusterJob instance;

	private IUMClusterJob() {
	}

	public static IUMClusterJob getInstance() {
		if (instance == null) {
			instance = new IUMClusterJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// the inactive users come from IntelligentUserManagerHelper
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
		// Runs are serialized on Mutex.MUTEX. Unlocking in finally releases the lock even when the
		// run throws.
		Mutex.MUTEX.lock();
		try {
			return doLocalProcessingJob(parameters);
		} finally {
			Mutex.MUTEX.unlock();
		}
	}

	private List<ProcessResult> doLocalProcessingJob(Map<String, Serializable> parameters) {
		List<ProcessResult> processResults = new ArrayList<>();
		String enableGroups = (String) parameters.get("enable_groups");
		if (ParseUtil.isEmpty(enableGroups)) {
			// A missing or empty "enable_groups" ends the run with no results.
			return processResults;
		}
		// The parameter must be present and a Number; Integer and Long both work. For example,
		// 1800000 gives a refTS half an hour ago, and members last seen before then count as
		// inactive.
		long refTS = System.currentTimeMillis() - ((Number) parameters.get("inactivity_interval")).longValue();
		String[] eGroups = enableGroups.split(",");
		// Enabled groups come from the job parameters, but disabled groups come from the stored
		// settings, so both orders must agree. With three enabled and two disabled entries, only
		// the first two pairs run.
		String[] dGroups = DAO.getIUMGroupsDisabled().split(",");
		GroupManager groupManager = ComponentAccessor.getGroupManager();
		UserManager userManager = ComponentAccessor.getUserManager();
		UserUtil userUtil = ComponentAccessor.getUserUtil();

		for (int i = 0; i < eGroups.length && i < dGroups.length; i++) {
			Group group = groupManager.getGroup(eGroups[i]);
			// An unknown enabled group or an empty disabled entry skips the pair and adds no
			// result, so there can be fewer results than pairs.
			if (group == null || ParseUtil.isEmpty(dGroups[i])) {
				continue;
			}
			ProcessResult processResult = new ProcessResult("ClusterJob", eGroups[i], dGroups[i]);
			// Offset 0 with count Integer.MAX_VALUE asks for every inactive member of the pair in
			// one list.
			for (String userName : IntelligentUserManagerHelper.getInactiveUsers4EnabledGroups(eGroups[i], dGroups[i], refTS, 0, Integer.MAX_VALUE)) {
				// A failure for one user is logged and the loop goes on, so the other users are
				// still processed. Only completed removals are counted.
				try {
					userUtil.removeUserFromGroup(group, userManager.getUserByName(userName));
					// The session end is queued only after the group removal returned.
					IUMHelperCacheService.getInstance().addUserToRemovalCache(userName);
					PublisherHelper.emitCounterActionEvent(CounterActionEventType.ANALYTICAL_EVENT_GROUP_REMOVAL, userName, group.getName());
					processResult.setUserRemoved(processResult.getUserRemoved() + 1);
				} catch (Exception e) {
					LOG.error("IUMClusterJob could not remove " + userName + ": " + e.getMessage(), e);
				}
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("IUMClusterJob group={} removed={}", eGroups[i], processResult.getUserRemoved());
			}
			// Measured from the ProcessResult's creation, so each pair records its own elapsed
			// time.
			processResult.setElapsedTime(System.currentTimeMillis() - processResult.getStartTimestamp());
			processResults.add(processResult);
		}
		return processResults;
	}
}
