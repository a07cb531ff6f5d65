/*
 * Rebuilds the per-day user counts from the analytical rows and checks today's counts against the
 * licence values held in the same daily record. doProcessingJob walks the window from the oldest
 * day to today and writes one record per day that has rows. It keeps the record saveOrUpdate
 * returns for the last such day. Only if that record is today's does it compare each count through
 * passed, and the joined text serves as both the alert text and part of the result message. The
 * alert repository comes from injection if set, otherwise from the OSGi lookup.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.jira.component.ComponentAccessor;

import de.landevex.jira.addon.IUM.analytical.LicenseTierDTO;
import de.landevex.jira.addon.IUM.analytical.LicenseTierRepository;
import de.landevex.jira.addon.IUM.analytical.UserAnalytical;
import de.landevex.jira.addon.IUM.analytical.UserAnalyticalRepository;
import de.landevex.jira.addon.IUM.model.AlertType;
import de.landevex.jira.addon.IUM.model.IUMAlertDTO;
import de.landevex.jira.addon.IUM.repository.IUMAlertRepository;
import de.landevex.jira.addon.IUM.repository.JobResultRepository;
import de.landevex.jira.addon.IUM.repository.PocketRepository;
import de.landevex.jira.addon.IUM.servlet.HelperTrialProcessing;
import de.landevex.jira.addon.IUM.utils.DateUtil;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * For each of the last "daily_event_from" days that has UserAnalytical rows, stores the user
 * tiers (distinct users with JIRA, JSM, IUM_JIRA, IUM_JSM) into the day's licence tier row, whose
 * max merge keeps the licence tiers. Raises an admin alert when today's users pass a licence tier
 * that is set, once while such an alert is active.
 */
public class IUMDailyEventJob implements IJob {
	private static final Logger LOG = LoggerFactory.getLogger(IUMDailyEventJob.class);

	/**
	 * Created lazily by getInstance; a repository injected once stays on this instance for every
	 * later run.
	 */
	private static IUMDailyEventJob instance;
	private IUMAlertRepository iumAlertRepository;

	private IUMDailyEventJob() {
	}

	public static IUMDailyEventJob getInstance() {
		if (instance == null) {
			instance = new IUMDailyEventJob();
		}
		return instance;
	}

	@Override
	public void injectService(HelperTrialProcessing helperTrialProcessing, PocketRepository pocketRepository, JobResultRepository jobResultRepository) {
		// the tiers need none of these
	}

	@Override
	public void injectService(IUMAlertRepository iumAlertRepository) {
		this.iumAlertRepository = iumAlertRepository;
	}

	@Override
	public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
		// JobDailyEventService.start injects nothing, so its scheduled runs look the repository up.
		IUMAlertRepository alertRepository = iumAlertRepository != null ? iumAlertRepository
				: ComponentAccessor.getOSGiComponentInstanceOfType(IUMAlertRepository.class);
		UserAnalyticalRepository userAnalyticalRepository = ComponentAccessor.getOSGiComponentInstanceOfType(UserAnalyticalRepository.class);
		LicenseTierRepository licenseTierRepository = ComponentAccessor.getOSGiComponentInstanceOfType(LicenseTierRepository.class);
		// 10 is the fallback handed to safeParseInt; JobDataUtils always sends "10" here.
		int days = ParseUtil.safeParseInt((String) parameters.get("daily_event_from"), 10);
		// Midnight today, so the day values built below line up with it for getByPeriod(day, day)
		// and the isSameDay check.
		Date today = DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);

		ProcessResult processResult = new ProcessResult("DailyEventJob", "", 0);
		LicenseTierDTO todayTier = null;
		// d counts down so days run oldest first: with days 3 the loop visits today-2, today-1 and
		// today. A days value of 0 or less skips the loop and leaves todayTier null.
		for (int d = days - 1; d >= 0; d--) {
			Date day = DateUtils.addDays(today, -d);
			UserAnalytical[] rows = userAnalyticalRepository.getByPeriod(day, day);
			// No record is written for a day without rows, and todayTier keeps the previous day's
			// record.
			if (rows.length == 0) {
				continue;
			}
			LicenseTierDTO tier = new LicenseTierDTO(day);
			tier.setJiraUserTier(countUsers(rows, UserAnalytical::getJira));
			tier.setJsmUserTier(countUsers(rows, UserAnalytical::getJsm));
			tier.setIumJiraUserTier(countUsers(rows, UserAnalytical::getIumJira));
			tier.setIumJsmUserTier(countUsers(rows, UserAnalytical::getIumJsm));
			// The returned record, not tier, is kept, because the licence values compared below
			// only exist in the stored row.
			todayTier = licenseTierRepository.saveOrUpdate(tier);
		}

		// If no day had rows, or the last day with rows is before today, passed stays empty and no
		// alert follows. Example: 12 JIRA users against a licence value of 10 add " JIRA 12 > 10".
		String passed = todayTier == null || !DateUtil.isSameDay(todayTier.getDay(), today) ? ""
				: passed("JIRA", todayTier.getJiraUserTier(), todayTier.getJiraLicenseTier())
				+ passed("JSM", todayTier.getJsmUserTier(), todayTier.getJsmLicenseTier())
				+ passed("IUM_JIRA", todayTier.getIumJiraUserTier(), todayTier.getIumJiraLicenseTier())
				+ passed("IUM_JSM", todayTier.getIumJsmUserTier(), todayTier.getIumJsmLicenseTier());
		// The empty check comes first, so the repository is only asked when some count passed.
		if (!passed.isEmpty() && !alertRepository.hasActiveAlert(AlertType.ALERT_LICENSE_TIER)) {
			// Scheduled runs carry no "current_user" and are recorded as "IUMPlugin".
			String user = parameters.get("current_user") != null ? parameters.get("current_user").toString() : "IUMPlugin";
			alertRepository.save(new IUMAlertDTO(AlertType.ALERT_LICENSE_TIER, "Today's users pass the licence tier:" + passed, user, null));
		}
		processResult.setMessage(todayTier != null ? todayTier + passed : "no user activity in " + days + " days");
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMDailyEventJob {}", processResult.getMessage());
		}
		List<ProcessResult> processResults = new ArrayList<>();
		processResults.add(processResult);
		return processResults;
	}

	private static int countUsers(UserAnalytical[] rows, ToIntFunction<UserAnalytical> flag) {
		// Counts each username once per day, and only from rows whose flag is above 0. Rows (u1,
		// 1), (u1, 1), (u2, 0) give 1.
		return (int) Arrays.stream(rows).filter(row -> flag.applyAsInt(row) > 0).map(UserAnalytical::getUsername).distinct().count();
	}

	private static String passed(String name, Integer users, Integer tier) {
		// A null or zero licence value means unset and never passes. Only a strictly greater count
		// passes: 10 users against 10 gives "".
		return tier != null && tier > 0 && users != null && users > tier ? " " + name + " " + users + " > " + tier : "";
	}
}
