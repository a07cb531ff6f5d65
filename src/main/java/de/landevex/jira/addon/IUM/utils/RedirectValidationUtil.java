package de.landevex.jira.addon.IUM.utils;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tells whether a redirect target stays on this site.
 */
public class RedirectValidationUtil {

	private RedirectValidationUtil() {
	}

	/**
	 * True for a path on this site ("/secure/Dashboard.jspa", not "//other.host" or "/\other.host")
	 * or for an absolute URL with the scheme, host and port of the base URL.
	 */
	public static boolean isSafeRedirect(String url, ApplicationProperties applicationProperties) {
		// browsers drop tabs and line breaks from a Location, which could turn "/\t/host" into "//host"
		if (ParseUtil.isEmpty(url) || url.chars().anyMatch(c -> c <= ' ' || c == '\\')) {
			return false;
		}
		if (url.startsWith("/")) {
			return url.length() == 1 || url.charAt(1) != '/';
		}
		String baseUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		if (baseUrl == null) {
			return false;
		}
		try {
			URI target = new URI(url);
			URI base = new URI(baseUrl);
			return target.getScheme() != null && target.getHost() != null
					&& target.getScheme().equalsIgnoreCase(base.getScheme())
					&& target.getHost().equalsIgnoreCase(base.getHost())
					&& port(target) == port(base);
		} catch (URISyntaxException e) {
			return false;
		}
	}

	private static int port(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}
}
