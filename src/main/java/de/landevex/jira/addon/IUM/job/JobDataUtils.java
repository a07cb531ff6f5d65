/*
 * Turns the DAO settings into JobData by pairing a Schedule with a parameter map. Every setting is
 * read when the method is called, so a changed setting only takes effect the next time the job is
 * scheduled. Sync, watcher and cluster intervals are in minutes, daily, daily event and licence
 * intervals are in hours, and the membership interval is fixed. The start times go through
 * nextTimeOfDay, which falls back to now.
 */
package de.landevex.jira.addon.IUM.job;

import com.atlassian.scheduler.config.Schedule;

import de.landevex.jira.addon.IUM.config.DAO;
import de.landevex.jira.addon.IUM.utils.ParseUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Builds the JobData of each job from the settings in DAO. createIUM…JobData: first run at the
 * next starting-from time of day, then every repeat interval (the daily event job by its cron
 * expression when one is set). createFake…JobData: the same job with its first run now. The
 * parameters are those the controller's /runnow passes.
 */
public final class JobDataUtils {
	/**
	 * Accepts times such as "7:30" or "17:30".
	 */
	private static final DateTimeFormatter TIME_OF_DAY = DateTimeFormatter.ofPattern("H:mm");
	/**
	 * Fixed, not read from any setting.
	 */
	private static final long MEMBERSHIP_INTERVAL = TimeUnit.MINUTES.toMillis(5);

	private JobDataUtils() {
	}

	public static JobData createIUMSyncJobData() {
		return new JobData(Schedule.forInterval(repeatInterval(), nextTimeOfDay(DAO.getStartingFrom())), syncParameters());
	}

	public static JobData createFakeIUMSyncJobData() {
		return new JobData(Schedule.forInterval(repeatInterval(), new Date()), syncParameters());
	}

	public static JobData createIUMWatcherJobData() {
		// The watcher gets an empty parameter map.
		return new JobData(Schedule.forInterval(repeatInterval(), nextTimeOfDay(DAO.getStartingFrom())), new HashMap<>());
	}

	public static JobData createFakeIUMWatcherJobData() {
		return new JobData(Schedule.forInterval(repeatInterval(), new Date()), new HashMap<>());
	}

	/** The cluster job. */
	public static JobData createFakeIUMJobData() {
		Map<String, Serializable> parameters = new HashMap<>();
		parameters.put("enable_groups", DAO.getIUMGroups());
		// Removal inactivity in minutes with 30 as the fallback, stored as milliseconds: "45"
		// gives 2,700,000.
		parameters.put("inactivity_interval", minutes(DAO.getRemovalInactivityDuration(), 30));
		return new JobData(Schedule.forInterval(repeatInterval(), new Date()), parameters);
	}

	public static JobData createIUMDailyJobData() {
		return new JobData(Schedule.forInterval(dailyInterval(), nextTimeOfDay(DAO.getDailyStartingFrom())), dailyParameters());
	}

	public static JobData createFakeIUMDailyJobData() {
		return new JobData(Schedule.forInterval(dailyInterval(), new Date()), dailyParameters());
	}

	public static JobData createIUMDailyEventJobData() {
		String cron = DAO.getDailyCronExpression();
		// A blank cron setting keeps the interval schedule; otherwise the trimmed expression
		// replaces it.
		Schedule schedule = ParseUtil.isEmpty(cron) ? Schedule.forInterval(dailyInterval(), nextTimeOfDay(DAO.getDailyStartingFrom()))
				: Schedule.forCronExpression(cron.trim());
		return new JobData(schedule, dailyEventParameters());
	}

	public static JobData createFakeIUMDailyEventJobData() {
		// The run-now variant ignores the cron setting and always uses the interval.
		return new JobData(Schedule.forInterval(dailyInterval(), new Date()), dailyEventParameters());
	}

	/** Every 5 minutes, from 5 minutes on. */
	public static JobData createIUMMembershipJobData() {
		// The first run comes one interval after now, not immediately.
		return new JobData(Schedule.forInterval(MEMBERSHIP_INTERVAL, new Date(System.currentTimeMillis() + MEMBERSHIP_INTERVAL)), membershipParameters());
	}

	public static JobData createFakeIUMMembershipJobData() {
		return new JobData(Schedule.forInterval(MEMBERSHIP_INTERVAL, new Date()), membershipParameters());
	}

	public static JobData createIUMLicenseJobData() {
		// Same schedule and parameters as the daily job.
		return new JobData(Schedule.forInterval(dailyInterval(), nextTimeOfDay(DAO.getDailyStartingFrom())), dailyParameters());
	}

	public static JobData createFakeIUMLicenseJobData() {
		return new JobData(Schedule.forInterval(dailyInterval(), new Date()), dailyParameters());
	}

	private static Map<String, Serializable> syncParameters() {
		Map<String, Serializable> parameters = new HashMap<>();
		parameters.put("source_software_groups", DAO.getSyncSoftwareSrcGoups());
		parameters.put("target_software_group", DAO.getSyncSoftwareTargetGoups());
		parameters.put("source_sdesk_groups", DAO.getSyncSDeskSrcGoups());
		parameters.put("target_sdesk_group", DAO.getSyncSDeskTargetGoups());
		parameters.put("inactivity_interval", minutes(DAO.getInactivityDuration(), 30));
		return parameters;
	}

	private static Map<String, Serializable> dailyParameters() {
		Map<String, Serializable> parameters = new HashMap<>();
		parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
		parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
		return parameters;
	}

	private static Map<String, Serializable> dailyEventParameters() {
		Map<String, Serializable> parameters = dailyParameters();
		// Fixed window that IUMDailyEventJob reads as its number of days.
		parameters.put("daily_event_from", "10");
		return parameters;
	}

	private static Map<String, Serializable> membershipParameters() {
		Map<String, Serializable> parameters = new HashMap<>();
		// Informational value matching MEMBERSHIP_INTERVAL; the schedule doesn't read it.
		parameters.put("membership_repeat_interval", String.valueOf(5));
		return parameters;
	}

	private static long minutes(String value, int defaultMinutes) {
		return TimeUnit.MINUTES.toMillis(ParseUtil.safeParseInt(value, defaultMinutes));
	}

	private static long repeatInterval() {
		return minutes(DAO.getRepeatInterval(), 60);
	}

	private static long dailyInterval() {
		// Hours, not minutes: "12" gives 43,200,000 ms, and the fallback is 24.
		return TimeUnit.HOURS.toMillis(ParseUtil.safeParseInt(DAO.getDailyRepeatInterval(), 24));
	}

	/**
	 * The next moment at the time of day "H:mm" (today if still ahead, else tomorrow); now when the
	 * text is not such a time.
	 */
	private static Date nextTimeOfDay(String startingFrom) {
		try {
			// Places the parsed time on today's date; the result is converted in the system
			// default zone.
			LocalDateTime next = LocalTime.parse(startingFrom.trim(), TIME_OF_DAY).atDate(LocalDateTime.now().toLocalDate());
			// A time equal to now also moves to tomorrow. With "6:00" at 8:15 the next run is
			// tomorrow at 6:00; at 5:00 it is today at 6:00.
			if (!next.isAfter(LocalDateTime.now())) {
				next = next.plusDays(1);
			}
			return Date.from(next.atZone(ZoneId.systemDefault()).toInstant());
		} catch (RuntimeException e) {
			return new Date();
		}
	}
}
