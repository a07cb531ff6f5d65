/*
 * Synchronises group membership as a singleton job, for up to two source/target pairs: software
 * and service desk. For each pair it merges the active members of the semicolon-separated source
 * groups. It then removes target members who are missing from that merged set and adds source
 * members who are missing from the target. Users returned by the pair's application-access lookup
 * are left out of both steps. A trial check can block all additions while removals still happen.
 * getInstance must run before either injectService, because those methods write through the static
 * instance.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.google.common.collect.Sets;

import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.model.TrialProcessing;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMSyncJob implements IJob {
	private Logger LOG = LoggerFactory.getLogger(IUMSyncJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static IUMSyncJob instance;
	private HelperTrialProcessing helperTrialProcessing;
	private PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;
	private ApplicationRoleManager applicationRoleManager;
	private static UserUtil userUtil = ComponentAccessor.getUserUtil();

	private IUMSyncJob() {

	}

	/**
	 * Creates the single instance on first use. Every later caller and both injectService methods
	 * share it.
	 */
	public static IUMSyncJob getInstance() {
		if (instance == null) {
			instance = new IUMSyncJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// Assigns through the static instance rather than through this. If getInstance has not run
		// yet, instance is null and this line throws NullPointerException.
		IUMSyncJob.instance.helperTrialProcessing = helperTrialProcessing;
		IUMSyncJob.instance.pocketRepository = pocketRepository;
		IUMSyncJob.instance.jobResultRepository = jobResultRepository;
	}

	@Override
	public void injectService(ApplicationRoleManager applicationRoleManager) {
		IUMSyncJob.instance.applicationRoleManager = applicationRoleManager;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) throws RemoveException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMSyncJob Process #[" + SDF.format(new Date()) + "] ");
		}

		List<ProcessResult> processResultList = new ArrayList<>();

		// Values are cast straight to String, so a non-String value under one of these keys throws
		// ClassCastException. Each pair runs only when both its source and its target are
		// non-empty.
		String sourceGroups = (String) parameters.get("source_software_groups");
		String targetGroup = (String) parameters.get("target_software_group");

		String sourceGroups2 = (String) parameters.get("source_sdesk_groups");
		String targetGroup2 = (String) parameters.get("target_sdesk_group");

		String currentUser = (String) parameters.get("current_user");

		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMSyncJob Sync groups = {} -> {}  at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));
		}

		// Until injectService has supplied pocketRepository, neither pair is processed and an
		// empty list is returned.
		if (pocketRepository != null) {
			GroupManager groupManager = ComponentAccessor.getGroupManager();
			ComponentAccessor.getUserManager();
			UserUtil userUtil = ComponentAccessor.getUserUtil();

			ProcessResult processResult;
			if (!ParseUtil.isEmpty(sourceGroups) && !ParseUtil.isEmpty(targetGroup)) {
				// The access set is fetched separately for each pair. processPair subtracts it
				// from both the add candidates and the removal candidates.
				Set<ApplicationUser> userJiraAccess = this.getUsersWithJiraAccess();
				processResult = processPair( groupManager, userUtil, currentUser, sourceGroups, targetGroup, userJiraAccess);
				processResultList.add(processResult);

				if (LOG.isDebugEnabled()) {
					LOG.debug("IUMSyncJob copied #" + processResult.getUserCopied() + " to group " + targetGroup);
					LOG.debug("IUMSyncJob removed #" + processResult.getUserRemoved() + " to group " + sourceGroups);
				}
			}

			// check and make copy over service desk users
			if (!ParseUtil.isEmpty(sourceGroups2) && !ParseUtil.isEmpty(targetGroup2) ) {
				Set<ApplicationUser> userSDeskAccess = this.getUsersWithSDeskAccess();
				processResult = processPair( groupManager, userUtil, currentUser, sourceGroups2, targetGroup2, userSDeskAccess);
				processResultList.add(processResult);

				if (LOG.isDebugEnabled()) {
					LOG.debug("IUMSyncJob copied #" + processResult.getUserCopied() + " to group " + targetGroup2);
					LOG.debug("IUMSyncJob removed #" + processResult.getUserRemoved() + " to group " + sourceGroups2);
				}
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMSyncJob Processed #[" + SDF.format(new Date()) + "] ");
		}
		return processResultList;
	}

	private ProcessResult processPair(GroupManager groupManager, UserUtil userUtil, String currentUser, String sourceGroups, String targetGroup, Set<ApplicationUser> applicationUserAccess) {
		// Splits on ";", so "devs;qa" gives two source groups whose members are merged into one
		// set.
		String[] arrayEnableGroups = ParseUtil.isEmpty(sourceGroups) ? null  : sourceGroups.split(";");

		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMSyncJob Sync groups = {} -> {}  at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));
		}

		ProcessResult processResult = new ProcessResult("SyncJob", sourceGroups, targetGroup);
		if (targetGroup != null) {
			Group jiraTargetGroup = groupManager.getGroup(targetGroup);
			// A target group that Jira does not know ends processing before any change, and no
			// removal or copy count is set.
			if (arrayEnableGroups == null || jiraTargetGroup == null) { // skip not existed groups
				return processResult;
			}

			Collection<ApplicationUser> targetUsers = groupManager.getUsersInGroup(targetGroup);
			Set<ApplicationUser> targetUserSet = targetUsers.stream().collect(Collectors.toSet());
			Set<ApplicationUser> sourceUserSet = new HashSet<>();
			for (String group : arrayEnableGroups) {
				// Only active users count as source members. An inactive user who sits in both a
				// source group and the target therefore counts as absent from the source and
				// becomes a removal candidate.
				Set<ApplicationUser> groupUsers = groupManager.getUsersInGroup(group).stream().filter(ApplicationUser::isActive).collect(Collectors.toSet());
				sourceUserSet.addAll(groupUsers);
			}

			// Example: source {a,b,c}, target {b,d} and access {c} give add = {a} and remove =
			// {d}. These are lazy Guava views over local sets that this method never modifies, so
			// they stay stable while Jira membership changes.
			Sets.SetView<ApplicationUser> set2AddView = Sets.difference(
					Sets.difference(sourceUserSet, targetUserSet), // active users in group difference target group users
					applicationUserAccess);  // result difference JIRA/JSM access

			Sets.SetView<ApplicationUser> set2RemoveView = Sets.difference(
					Sets.difference(targetUserSet, sourceUserSet),
					applicationUserAccess);

			// Removals run first and are not subject to the trial check. A failing user is logged
			// and skipped, and the counter rises only for successful calls.
			processResult.setUserRemoved(0L);
			set2RemoveView.stream().forEach(user -> {
				try {
					userUtil.removeUserFromGroup(jiraTargetGroup, user);
					processResult.setUserRemoved(processResult.getUserRemoved() + 1L);
					if (LOG.isInfoEnabled()) {
						LOG.info("IUMSyncJob removed user {} from group   {} ", user.getUsername(), targetGroup);
					}
				} catch (Exception e) {
					LOG.error("Exception " + e.getMessage(), e);
				}
			});

			processResult.setUserCopied(0L);
			// The trial check receives the number of pending additions for the target group.
			TrialProcessing trialProcessing = helperTrialProcessing
					.exceedLimitByCopyUsers2Group(targetGroup, set2AddView.size());

			// When the trial check reports both trial and warning, no user is added. The copy
			// count stays 0 and the alert message is stored as the result's error.
			if (trialProcessing.isTrial() && trialProcessing.isWarning()) {
				IUMAlertDTO alertDTO = helperTrialProcessing.markSyncProcessingError(AlertType.ALERT_JOBSYNC,currentUser, targetGroup, set2AddView.size());
				processResult.setError(alertDTO.getMessage());
			} else {
				set2AddView.stream().forEach(user -> {
					try {
						userUtil.addUserToGroup(jiraTargetGroup, user);
						processResult.setUserCopied(processResult.getUserCopied() + 1L);
						if (LOG.isInfoEnabled()) {
							LOG.info("IUMSyncJob added user {} to group   {} ", user.getUsername(), targetGroup);
						}
					} catch (Exception e) {
						LOG.error("Exception " + e.getMessage(), e);
					}
				});
			}
		}
		else {
			LOG.warn("IUMSyncJob skipped Empty Source/Target config");
		}
		return processResult;
	}

	/**
	 * users with enabled Jira Software access
	 *
	 * @return set of users
	 */
	public Set<ApplicationUser> getUsersWithJiraAccess() {
		// Delegates to helperTrialProcessing with the software application key and an empty group
		// string. It therefore needs injectService to have run first.
		return helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SOFTWARE, "");
	}

	/**
	 * users with enabled service desk access
	 *
	 * @return set of users
	 */
	public Set<ApplicationUser> getUsersWithSDeskAccess() {
		// Same lookup as getUsersWithJiraAccess, but with the service desk application key.
		return helperTrialProcessing.getUsersWithGenericAccessExceptGroup(ApplicationKeys.SERVICE_DESK, "");
	}

	/**
	 * Returns the first role whose key equals applicationKey. It returns null when either argument
	 * is null or no role matches.
	 */
	private static ApplicationRole getApplicationRole(ApplicationRoleManager applicationRoleManager, ApplicationKey applicationKey) {
		if (applicationRoleManager == null || applicationKey == null) {
			return null;
		}
		List<ApplicationRole> applicationRoleList = applicationRoleManager.getRoles().stream()
				.filter(applicationRole -> applicationRole.getKey().equals(applicationKey))
				.collect(Collectors.toList());
		return applicationRoleList.size() > 0 ? applicationRoleList.get(0) : null;
	}


}
