package de.landevex.jira.addon.IUM.job;

import com.atlassian.scheduler.config.Schedule;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What MonitorJobRunner schedules: when the job runs and the parameters each run gets. The
 * parameters stay mutable until the job is scheduled.
 */
public class JobData {
	/** Inactivity the watcher falls back to when its setting is unset or zero. */
	public static final long DEFAULT_USER_INACTIVITY_SHORT_INTERVAL = TimeUnit.MINUTES.toMillis(10);

	private final Schedule schedule;
	private final Map<String, Serializable> parameters;

	public JobData(Schedule schedule, Map<String, Serializable> parameters) {
		this.schedule = schedule;
		this.parameters = parameters;
	}

	public Schedule getSchedule() {
		return schedule;
	}

	public Map<String, Serializable> getParameters() {
		return parameters;
	}
}
