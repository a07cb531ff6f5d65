package de.landevex.jira.addon.IUM.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.jira.addon.IUM.repository.UtilRepository;

import jakarta.inject.Inject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * One UserAnalytical row per user, hour and day; the flags of the hour's events are OR-ed into it.
 */
@ExportAsService(UserAnalyticalRepository.class)
@Component
public class UserAnalyticalRepository {
	private static final Logger LOG = LoggerFactory.getLogger(UserAnalyticalRepository.class);

	private static final List<String> FLAGS = List.of(UserAnalytical.JIRA, UserAnalytical.JSM, UserAnalytical.IUM_JIRA,
			UserAnalytical.IUM_JSM, UserAnalytical.ADMIN, UserAnalytical.BANNED, UserAnalytical.JOB_BANNED);

	@ComponentImport
	private final ActiveObjects ao;

	@Inject
	public UserAnalyticalRepository(ActiveObjects ao) {
		this.ao = ao;
	}

	/**
	 * Sets to 1 the given flags (UserAnalytical column names, e.g. UserAnalytical.JIRA) of the row
	 * for the user at the hour and day of actionTime, creating the row with the other flags 0.
	 * Flags already set stay set. Returns null when Active Objects is not ready.
	 */
	public UserAnalytical upsert(final String username, final Date actionTime, final Set<String> flags) {
		if (!UtilRepository.checkAO(ao))
			return null;
		final int actionHour = DateUtils.toCalendar(actionTime).get(Calendar.HOUR_OF_DAY);
		final Date actionDate = DateUtils.truncate(actionTime, Calendar.DATE);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Called upsert for {} at {} hour {} flags {}", username, actionDate, actionHour, flags);
		}
		return ao.executeInTransaction(new TransactionCallback<UserAnalytical>() {
			@Override
			public UserAnalytical doInTransaction() {
				UserAnalytical[] rows = ao.find(UserAnalytical.class, Query.select()
						.where("USERNAME = ? AND ACTION_HOUR = ? AND ACTION_DATE = ?", username, actionHour, actionDate));
				if (rows.length == 0) {
					Map<String, Object> values = new HashMap<>();
					values.put(UserAnalytical.USERNAME, username);
					values.put(UserAnalytical.ACTION_HOUR, actionHour);
					values.put(UserAnalytical.ACTION_DATE, actionDate);
					for (String flag : FLAGS) {
						values.put(flag, flags.contains(flag) ? 1 : 0);
					}
					return ao.create(UserAnalytical.class, values);
				}
				UserAnalytical row = rows[0];
				for (String flag : flags) {
					setFlag(row, flag);
				}
				row.save();
				return row;
			}
		});
	}

	/**
	 * The rows whose day lies between from and to, both included.
	 */
	public UserAnalytical[] getByPeriod(Date from, Date to) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Called getByPeriod from {} to {}", from, to);
		}
		if (!UtilRepository.checkAO(ao))
			return new UserAnalytical[0];
		return ao.find(UserAnalytical.class, Query.select().where("ACTION_DATE BETWEEN ? AND ?", from, to));
	}

	private static void setFlag(UserAnalytical row, String flag) {
		switch (flag) {
			case UserAnalytical.JIRA -> row.setJira(1);
			case UserAnalytical.JSM -> row.setJsm(1);
			case UserAnalytical.IUM_JIRA -> row.setIumJira(1);
			case UserAnalytical.IUM_JSM -> row.setIumJsm(1);
			case UserAnalytical.ADMIN -> row.setAdmin(1);
			case UserAnalytical.BANNED -> row.setBanned(1);
			case UserAnalytical.JOB_BANNED -> row.setJobBanned(1);
			default -> LOG.warn("Unknown UserAnalytical flag {}", flag);
		}
	}
}
