/*
 * Wraps a request so that each parameter accessor returns its values HTML-escaped through Spring's
 * HtmlUtils. getParameterMap builds its map through getParameterValues, so the three views give
 * the same escaped text. Missing parameters stay null.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import com.atlassian.sal.api.ApplicationProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.util.HtmlUtils;

/**
 * Hands out request parameter values with markup characters escaped, so a value read here can be
 * logged or rendered without carrying markup.
 */
public class XSSHttpServletRequestWrapper extends HttpServletRequestWrapper {

	public XSSHttpServletRequestWrapper(HttpServletRequest request, ApplicationProperties applicationProperties) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		return escape(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		// Each call escapes afresh. For example "<b>" comes back as "&lt;b&gt;".
		return values == null ? null : Arrays.stream(values).map(XSSHttpServletRequestWrapper::escape).toArray(String[]::new);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> escaped = new LinkedHashMap<>();
		// A new LinkedHashMap keeps the wrapped map's order. Changes to it do not reach the
		// underlying request.
		super.getParameterMap().forEach((name, values) -> escaped.put(name, getParameterValues(name)));
		return escaped;
	}

	private static String escape(String value) {
		return value == null ? null : HtmlUtils.htmlEscape(value);
	}
}
