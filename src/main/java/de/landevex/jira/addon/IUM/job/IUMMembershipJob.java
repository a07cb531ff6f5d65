/*
 * Pairs the enabled groups, disabled groups and queue sizes by position in their comma-separated
 * DAO settings and handles each pair in turn. For each pair it adds to the pool group the active
 * members it lacks, counting successful adds on the pair's ProcessResult. It then compares the
 * enabled group's member count with the queue size at the same index. The alert repository comes
 * from injection when set, otherwise from the OSGi lookup.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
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
 * Completes each disabled (pool) group with the active members of its enabled group, and raises
 * an admin alert when an enabled group holds more members than its queue size (once while such an
 * alert is active). One result per pair, counting the users copied.
 */
public class IUMMembershipJob implements IJob {
	private static final Logger LOG = LoggerFactory.getLogger(IUMMembershipJob.class);

	private static IUMMembershipJob instance;
	private IUMAlertRepository iumAlertRepository;

	private IUMMembershipJob() {
	}

	public static IUMMembershipJob getInstance() {
		if (instance == null) {
			instance = new IUMMembershipJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// the pools need none of these
	}

	@Override
	public void injectService(IUMAlertRepository iumAlertRepository) {
		this.iumAlertRepository = iumAlertRepository;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
		// JobMembershipService.start injects nothing, so its scheduled runs look the repository up.
		IUMAlertRepository alertRepository = iumAlertRepository != null ? iumAlertRepository
				: ComponentAccessor.getOSGiComponentInstanceOfType(IUMAlertRepository.class);
		// Scheduled runs carry no "current_user", so their alerts are recorded as "IUMPlugin".
		String currentUser = parameters.get("current_user") != null ? parameters.get("current_user").toString() : "IUMPlugin";
		GroupManager groupManager = ComponentAccessor.getGroupManager();
		UserUtil userUtil = ComponentAccessor.getUserUtil();
		String[] eGroups = DAO.getIUMGroups().split(",");
		String[] dGroups = DAO.getIUMGroupsDisabled().split(",");
		String[] sizes = DAO.getQueueSize().split(",");

		List<ProcessResult> processResults = new ArrayList<>();
		// Stops at the shorter list: enabled "g1,g2" with disabled "p1" handles only g1 and p1.
		for (int i = 0; i < eGroups.length && i < dGroups.length; i++) {
			Group pool = groupManager.getGroup(dGroups[i]);
			// A skipped pair produces no ProcessResult.
			if (ParseUtil.isEmpty(eGroups[i]) || pool == null) {
				continue;
			}
			ProcessResult processResult = new ProcessResult("MembershipJob", eGroups[i], dGroups[i]);
			for (ApplicationUser user : groupManager.getUsersInGroup(eGroups[i])) {
				// Inactive users and users already in the pool are skipped, so a rerun copies only
				// new members.
				if (user.isActive() && !groupManager.isUserInGroup(user, dGroups[i])) {
					try {
						userUtil.addUserToGroup(pool, user);
						processResult.setUserCopied(processResult.getUserCopied() + 1);
					} catch (Exception e) {
						LOG.error("IUMMembershipJob could not add " + user.getUsername() + ": " + e.getMessage(), e);
					}
				}
			}

			// Counted after the copying, from the enabled group.
			int members = groupManager.getUsersInGroupCount(eGroups[i]);
			// A missing, zero or unparsable queue size at this index turns the alert off for this
			// pair.
			int queueSize = i < sizes.length ? ParseUtil.safeParseInt(sizes[i]) : 0;
			// The active-alert check is by type only, so an active membership alert for one group
			// also holds back alerts for every other group.
			if (queueSize > 0 && members > queueSize && !alertRepository.hasActiveAlert(AlertType.ALERT_MEMBERSHIP)) {
				String message = String.format("Group %s holds %d members, more than its queue size %d.", eGroups[i], members, queueSize);
				alertRepository.save(new IUMAlertDTO(AlertType.ALERT_MEMBERSHIP, message, currentUser, eGroups[i]));
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("IUMMembershipJob group={} copied={} members={}", dGroups[i], processResult.getUserCopied(), members);
			}
			// Each pair gets its own elapsed time, taken from its own ProcessResult's start
			// timestamp.
			processResult.setElapsedTime(System.currentTimeMillis() - processResult.getStartTimestamp());
			processResults.add(processResult);
		}
		return processResults;
	}
}
