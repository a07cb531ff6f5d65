package de.landevex.jira.addon.IUM.job;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;

import de.landevex.jira.addon.IUM.config.DAO;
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
 * Compares the queue size of each application (index 0 Jira Software, 1 Service Desk) with the
 * user limit of its licence: one "LicenseJob" result per licensed application whose queue size is
 * set and differs, adjusting by limit - queue size.
 */
public class IUMLicenseJob implements IJob {
	private static final Logger LOG = LoggerFactory.getLogger(IUMLicenseJob.class);
	private static final ApplicationKey[] APPLICATIONS = {ApplicationKeys.SOFTWARE, ApplicationKeys.SERVICE_DESK};

	private static IUMLicenseJob instance;
	private JiraLicenseManager jiraLicenseManager;
	private ApplicationRoleManager applicationRoleManager;

	private IUMLicenseJob() {
	}

	public static IUMLicenseJob getInstance() {
		if (instance == null) {
			instance = new IUMLicenseJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// the licence figures need none of these
	}

	@Override
	public void injectService(JiraLicenseManager jiraLicenseManager) {
		this.jiraLicenseManager = jiraLicenseManager;
	}

	@Override
	public void injectService(ApplicationRoleManager applicationRoleManager) {
		this.applicationRoleManager = applicationRoleManager;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
		// Only /runnow injects the two managers; a scheduled run after /start looks them up.
		JiraLicenseManager licenseManager = jiraLicenseManager != null ? jiraLicenseManager : ComponentAccessor.getComponent(JiraLicenseManager.class);
		ApplicationRoleManager roleManager = applicationRoleManager != null ? applicationRoleManager : ComponentAccessor.getComponent(ApplicationRoleManager.class);

		List<ProcessResult> processResults = new ArrayList<>();
		String[] sizes = DAO.getQueueSize().split(",");
		for (int i = 0; i < APPLICATIONS.length && i < sizes.length; i++) {
			int queueSize = ParseUtil.safeParseInt(sizes[i]);
			Integer limit = getUserLimit(licenseManager, APPLICATIONS[i]);
			if (queueSize <= 0 || limit == null || limit == queueSize) {
				continue;
			}
			String message = APPLICATIONS[i] + ": licence user limit " + limit + ", users " + roleManager.getUserCount(APPLICATIONS[i])
					+ ", queue size " + queueSize;
			if (LOG.isDebugEnabled()) {
				LOG.debug("IUMLicenseJob {}", message);
			}
			processResults.add(new ProcessResult("LicenseJob", message, limit - queueSize));
		}
		return processResults;
	}

	/** The user limit of the first licence holding the application, null when none does. */
	private static Integer getUserLimit(JiraLicenseManager licenseManager, ApplicationKey key) {
		for (LicenseDetails licenseDetails : licenseManager.getLicenses()) {
			if (licenseDetails.getLicensedApplications().getKeys().contains(key)) {
				return licenseDetails.getLicensedApplications().getUserLimit(key);
			}
		}
		return null;
	}
}
