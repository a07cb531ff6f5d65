package de.landevex.jira.addon.IUM.servlet.filter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Captures what the rest of the chain answers: the body and a sendRedirect are held back, so the
 * filter decides what reaches the client. Headers and the status pass through to the real response
 * (which is not committed), and the status is kept for getStatus().
 */
public class LandevexResponseWrapper extends HttpServletResponseWrapper {
	private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
	private ServletOutputStream outputStream;
	private PrintWriter writer;
	private int status = SC_OK;
	private String redirectLocation;

	public LandevexResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (writer != null) {
			throw new IllegalStateException("getWriter() has already been called");
		}
		if (outputStream == null) {
			outputStream = new BaseServletOutputStream() {
				@Override
				public void write(int b) {
					capture.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					capture.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener writeListener) {
					throw new UnsupportedOperationException("Non-blocking writes are not supported");
				}
			};
		}
		return outputStream;
	}

	@Override
	public PrintWriter getWriter() {
		if (outputStream != null) {
			throw new IllegalStateException("getOutputStream() has already been called");
		}
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(capture, charset()));
		}
		return writer;
	}

	@Override
	public void flushBuffer() {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void resetBuffer() {
		flushBuffer();
		capture.reset();
	}

	@Override
	public void reset() {
		super.reset();
		resetBuffer();
		status = SC_OK;
		redirectLocation = null;
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	/** The captured body is rewritten by the filter, so the chain's length would not fit it. */
	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	/** The status also goes to the real response, which stays open for the filter to answer. */
	@Override
	public void setStatus(int sc) {
		status = sc;
		super.setStatus(sc);
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void sendError(int sc) {
		setStatus(sc);
	}

	@Override
	public void sendError(int sc, String msg) {
		setStatus(sc);
	}

	/** Only recorded; the status stays as the chain set it. */
	@Override
	public void sendRedirect(String location) {
		redirectLocation = location;
	}

	/** The location given to sendRedirect, else a Location header the chain set, else null. */
	public String getRedirectLocation() {
		return redirectLocation != null ? redirectLocation : getHeader("Location");
	}

	public boolean isGzipEncoded() {
		return StringUtils.containsIgnoreCase(getHeader("Content-Encoding"), "gzip");
	}

	/** The captured body as text, unzipped when the chain sent it gzip encoded. */
	public String getCaptureAsString() throws IOException {
		flushBuffer();
		byte[] body = capture.toByteArray();
		if (isGzipEncoded() && body.length > 0) {
			try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
				body = in.readAllBytes();
			}
		}
		return new String(body, charset());
	}

	private Charset charset() {
		String encoding = getCharacterEncoding();
		return encoding != null ? Charset.forName(encoding) : Charset.forName("ISO-8859-1");
	}
}
