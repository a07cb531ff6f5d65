/*
 * Records today's licence limits in the per-day tier record. Seats come from the application
 * roles, and the first two comma-separated values come from the queue size setting.
 * doProcessingJob uses the injected role manager when set, otherwise the component lookup. It
 * builds one record for today's midnight, stores it through saveOrUpdate and reports the stored
 * record as the single result message. IUMDailyEventJob later reads these licence values back from
 * the same daily record.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.application.ApplicationRole;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.component.ComponentAccessor;

import de.landevex.jira.addon.IUM.analytical.LicenseTierDTO;
import de.landevex.jira.addon.IUM.analytical.LicenseTierRepository;
import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores today's licence tiers: the seats of the Jira Software and Service Desk roles and the
 * queue sizes 0 and 1. The user tiers are left to IUMDailyEventJob; the repository keeps the
 * larger value of each tier per day.
 */
public class IUMDailyJob implements IJob {
	private static final Logger LOG = LoggerFactory.getLogger(IUMDailyJob.class);

	private static IUMDailyJob instance;
	/**
	 * Set by injectService and kept by the singleton for later runs.
	 */
	private ApplicationRoleManager applicationRoleManager;

	private IUMDailyJob() {
	}

	public static IUMDailyJob getInstance() {
		if (instance == null) {
			instance = new IUMDailyJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// the tiers need none of these
	}

	@Override
	public void injectService(ApplicationRoleManager applicationRoleManager) {
		this.applicationRoleManager = applicationRoleManager;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
		// JobDailyService.start injects nothing, so its scheduled runs look the manager up.
		ApplicationRoleManager roleManager = applicationRoleManager != null ? applicationRoleManager : ComponentAccessor.getComponent(ApplicationRoleManager.class);
		LicenseTierRepository licenseTierRepository = ComponentAccessor.getOSGiComponentInstanceOfType(LicenseTierRepository.class);

		// A setting of "25,10" gives 25 to IUM_JIRA and 10 to IUM_JSM. With "25" alone, IUM_JSM
		// gets 0. An empty string still splits into one element, so sizes[0] exists.
		String[] sizes = DAO.getQueueSize().split(",");
		// Midnight, matching the day values IUMDailyEventJob uses for the same record.
		LicenseTierDTO licenseTier = new LicenseTierDTO(DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH));
		licenseTier.setJiraLicenseTier(getSeats(roleManager, ApplicationKeys.SOFTWARE));
		licenseTier.setJsmLicenseTier(getSeats(roleManager, ApplicationKeys.SERVICE_DESK));
		licenseTier.setIumJiraLicenseTier(ParseUtil.safeParseInt(sizes[0]));
		licenseTier.setIumJsmLicenseTier(sizes.length > 1 ? ParseUtil.safeParseInt(sizes[1]) : 0);

		// The logged and reported value is the stored record, which can differ from licenseTier.
		LicenseTierDTO saved = licenseTierRepository.saveOrUpdate(licenseTier);
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMDailyJob stored {}", saved);
		}
		List<ProcessResult> processResults = new ArrayList<>();
		processResults.add(new ProcessResult("DailyJob", String.valueOf(saved), 0));
		return processResults;
	}

	private static int getSeats(ApplicationRoleManager roleManager, ApplicationKey key) {
		// A role that getRole doesn't return counts as 0 seats.
		return roleManager.getRole(key).map(ApplicationRole::getNumberOfSeats).getOrElse(0);
	}
}
