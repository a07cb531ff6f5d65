/*
 * Logs a request's method, URI and the names of its parameters, headers and cookies at debug
 * level, never their values. It does nothing when debug is off or the request is not an HTTP one.
 */
package de.landevex.jira.addon.IUM.utils;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the shape of a request at debug level: method, URI, and the names (never the values) of its
 * parameters, headers and cookies.
 */
public class HTTPDebugUtil {
	private static final Logger LOG = LoggerFactory.getLogger(HTTPDebugUtil.class);

	private HTTPDebugUtil() {
	}

	public static void doDebugRequestData(ServletRequest request, ServletResponse response) {
		// Returning first means the parameter map, which may read a form body, is only touched
		// when debug output is wanted.
		if (!LOG.isDebugEnabled() || !(request instanceof HttpServletRequest)) {
			return;
		}
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		LOG.debug("Request {} {}", httpRequest.getMethod(), httpRequest.getRequestURI());
		// Only the key set is logged, so parameter values never reach the log.
		LOG.debug("Parameters {}", httpRequest.getParameterMap().keySet());
		// Some containers return null for header names, which is logged as an empty list.
		LOG.debug("Headers {}", httpRequest.getHeaderNames() == null ? "[]" : Collections.list(httpRequest.getHeaderNames()));
		Cookie[] cookies = httpRequest.getCookies();
		// Cookie names are joined as "[a,b]". A request without cookies logs "[]".
		LOG.debug("Cookies {}", cookies == null ? "[]" : Arrays.stream(cookies).map(Cookie::getName).collect(Collectors.joining(",", "[", "]")));
	}
}
