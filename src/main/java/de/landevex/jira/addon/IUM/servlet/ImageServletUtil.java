/*
 * Sends an image from the classpath folder images/. The name is what follows the URI_IMAGE prefix,
 * minus one leading slash, with DEFAULT_IMAGE when nothing follows. A name failing the pattern, or
 * without a matching resource, gets a 404. The content type is guessed from the file extension.
 */
package de.landevex.jira.addon.IUM.servlet;

import de.landevex.jira.addon.IUM.servlet.filter.IUMImageServletFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Serves images/&lt;name&gt; from the add-on's classpath, the name being the path segment after
 * IUMImageServletFilter.URI_IMAGE, e.g. /plugins/servlet/ium-image/blank.png.
 */
@Component
public class ImageServletUtil {
	private static final Logger LOG = LoggerFactory.getLogger(ImageServletUtil.class);
	public static final String DEFAULT_IMAGE = "blank.png";

	public void processGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String uri = request.getRequestURI();
		// Everything after the first occurrence of the prefix is taken, further slashes included.
		// Such names then fail the pattern below.
		String name = uri.substring(uri.indexOf(IUMImageServletFilter.URI_IMAGE) + IUMImageServletFilter.URI_IMAGE.length());
		name = name.startsWith("/") ? name.substring(1) : name;
		if (name.isEmpty()) {
			name = DEFAULT_IMAGE;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("ImageServletUtil image={}", name);
		}
		// Plain file names only, so nothing outside images/ can be reached.
		InputStream in = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")
				? ImageServletUtil.class.getClassLoader().getResourceAsStream("images/" + name) : null;
		if (in == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try (InputStream image = in) {
			String contentType = URLConnection.guessContentTypeFromName(name);
			// An extension the JDK cannot map, e.g. ".xyz", is sent as application/octet-stream.
			response.setContentType(contentType != null ? contentType : "application/octet-stream");
			// try-with-resources closes the resource stream even when writing to the client fails.
			image.transferTo(response.getOutputStream());
		}
	}
}
