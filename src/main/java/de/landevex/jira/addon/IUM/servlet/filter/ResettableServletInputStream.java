/*
 * A servlet input stream that reads its bytes one at a time from the public stream field.
 */
package de.landevex.jira.addon.IUM.servlet.filter;

import java.io.IOException;
import java.io.InputStream;

public class ResettableServletInputStream extends BaseServletInputStream {

	public InputStream stream;

	@Override
	public int read() throws IOException {
		return stream.read();
	}
}
