package de.landevex.jira.addon.IUM.servlet.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

/**
 * Base for blocking, in-memory input streams; subclasses implement read(). The end of the data is
 * known only by read() returning -1, and non-blocking reads are not supported.
 */
public abstract class BaseServletInputStream extends ServletInputStream {

	@Override
	public boolean isFinished() {
		return false;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		throw new UnsupportedOperationException("Non-blocking reads are not supported");
	}
}
