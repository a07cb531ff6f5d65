package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.license.JiraLicenseManager;

import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A job run by MonitorJobRunner or by a controller's /runnow. Jobs are singletons: the callers
 * hand them their services before a run; a job ignores the services it does not need.
 */
public interface IJob {
	void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository);

	default void injectService(ApplicationRoleManager applicationRoleManager) {
	}

	default void injectService(JiraLicenseManager jiraLicenseManager) {
	}

	default void injectService(IUMAlertRepository iumAlertRepository) {
	}

	List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) throws RemoveException;
}
