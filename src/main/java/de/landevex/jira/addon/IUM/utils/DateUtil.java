/*
 * Turns dates into yyyyMMdd day numbers and compares two dates by their day.
 */
package de.landevex.jira.addon.IUM.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic for the daily licence tiers.
 */
public class DateUtil {

	private DateUtil() {
	}

	/**
	 * The day as yyyyMMdd, e.g. 20261216.
	 */
	public static int getDayFromDate(Date date) {
		// Uses the JVM default time zone, so one instant can fall on different days on differently
		// configured servers.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar months start at 0, hence +1. Example: 16 December 2026 gives 2026*10000 +
		// 12*100 + 16 = 20261216.
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static boolean isSameDay(Date date1, Date date2) {
		// A null on either side is never the same day, even when both are null.
		if (date1 == null || date2 == null)
			return false;
		return getDayFromDate(date1) == getDayFromDate(date2);
	}
}
