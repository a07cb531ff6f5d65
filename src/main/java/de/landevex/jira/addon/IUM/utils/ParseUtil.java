/*
 * Parses text settings without throwing, falling back to a default.
 */
package de.landevex.jira.addon.IUM.utils;

/**
 * Lenient parsing of the settings that DAO keeps as text.
 */
public class ParseUtil {

	private ParseUtil() {
	}

	public static int safeParseInt(String value) {
		return safeParseInt(value, 0);
	}

	public static int safeParseInt(String value, int defaultValue) {
		// Null, empty and whitespace-only text all give the default.
		if (isEmpty(value))
			return defaultValue;
		try {
			// Trimmed first, so " 42 " gives 42. "4.2" or a value beyond int range gives the
			// default.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Boolean safeParseBoolean(String value, Boolean defaultValue) {
		if (isEmpty(value))
			return defaultValue;
		// Only "true" in any case yields TRUE. Any other non-blank text, e.g. "yes", yields FALSE,
		// not the default.
		return Boolean.valueOf(value.trim());
	}

	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}
}
