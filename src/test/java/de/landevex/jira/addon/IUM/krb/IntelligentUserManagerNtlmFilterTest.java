/*
 * Sends a hand-built NTLM type 3 message naming a domain, a user and a workstation to the NTLM
 * filter. The test checks that the named pooled user gets a seat, that the downstream response
 * reaches the client, and that a downstream ServletException propagates after one chain call. The
 * message's response fields are empty.
 */
package de.landevex.jira.addon.IUM.krb;

import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.HOST;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.licensedHostWithPool;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.seated;
import static de.landevex.jira.addon.IUM.servlet.filter.FilterTestSupport.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.landevex.jira.addon.IUM.listener.IUMListener;

import jakarta.servlet.ServletException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class IntelligentUserManagerNtlmFilterTest {

	@Test
	void pooledUserNamedByType3MessageGetsSeatAndTheDownstreamAnswer() throws Exception {
		licensedHostWithPool();
		set("kbr_computer_account", "HTTP/jira.example.org");
		set("kbr_computer_password", "secret");
		set("kbr_realm", "EXAMPLE.ORG");
		set("kbr_kdc", "127.0.0.1");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/secure/Dashboard.jspa");
		// The names are passed as domain, user and workstation, the order in which type3 lays out
		// their fields.
		request.addHeader("Authorization", "NTLM " + Base64.getEncoder().encodeToString(type3("CORP", "alice", "WS1")));
		MockHttpServletResponse response = new MockHttpServletResponse();
		IntelligentUserManagerNtlmFilter filter = new IntelligentUserManagerNtlmFilter(HOST.renderer, HOST.properties);
		int[] downstreamFailures = {0};

		IUMListener.PLUGIN_ENABLED = true;
		try {
			// The first request's chain writes the page, which the test reads back from this
			// response later.
			filter.doFilter(request, response, (req, res) -> res.getWriter().write("<html>dashboard</html>"));
			// A downstream failure reaches the container, and the chain runs once.
			assertThrows(ServletException.class, () -> filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
				downstreamFailures[0]++;
				throw new ServletException("downstream failed");
			}));
		} finally {
			IUMListener.PLUGIN_ENABLED = false;
		}

		assertTrue(seated("alice"));
		assertEquals("<html>dashboard</html>", response.getContentAsString());
		// The failing chain ran exactly once.
		assertEquals(1, downstreamFailures[0]);
	}

	/** An NTLM type 3 message with Unicode names and empty responses. */
	private static byte[] type3(String... names) {
		byte[][] fields = new byte[names.length][];
		// With three names the header is 8 signature + 4 type + six 8-byte buffers + 4 flags = 64
		// bytes, and the names are copied after it.
		int length = 64;
		for (int i = 0; i < names.length; i++) {
			// Each name is encoded as UTF-16LE, and the buffer lengths count these bytes.
			fields[i] = names[i].getBytes(StandardCharsets.UTF_16LE);
			length += fields[i].length;
		}
		ByteBuffer message = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		// The signature, followed by message type 3.
		message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(3);
		// Two empty buffers, each with length 0, max length 0 and offset 64: they point at the
		// start of the data and hold nothing.
		message.putShort((short) 0).putShort((short) 0).putInt(64).putShort((short) 0).putShort((short) 0).putInt(64);
		int offset = 64;
		for (byte[] field : fields) {
			// One buffer per name, with equal length and max length and the offset moved past the
			// previous name. For example, an 8-byte domain sits at 64, so the user name starts at
			// 72.
			message.putShort((short) field.length).putShort((short) field.length).putInt(offset);
			offset += field.length;
		}
		// An empty buffer at the end offset, followed by a flags word.
		message.putShort((short) 0).putShort((short) 0).putInt(offset).putInt(0x00000201);
		for (byte[] field : fields) {
			message.put(field);
		}
		// The buffer is filled exactly, so array() returns the whole message.
		return message.array();
	}
}
