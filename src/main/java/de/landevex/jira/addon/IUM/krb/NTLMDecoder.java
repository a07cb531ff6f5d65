package de.landevex.jira.addon.IUM.krb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Reads domain, user and workstation out of an "NTLM &lt;base64&gt;" header holding a type 3
 * (authenticate) message. The message is only read, not verified.
 */
public final class NTLMDecoder {
	private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
	private static final int NEGOTIATE_UNICODE = 0x00000001;

	private NTLMDecoder() {
	}

	public static NTLMSecurityData decodeAuthorizationHeader(String authorizationHeader) {
		byte[] message = Base64.getDecoder().decode(authorizationHeader.substring("NTLM ".length()).trim());
		ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		if (message.length < 52 || !Arrays.equals(Arrays.copyOf(message, 8), SIGNATURE) || buffer.getInt(8) != 3) {
			throw new IllegalArgumentException("Not an NTLM type 3 message");
		}
		// The flags follow the field headers only when the payload starts after them.
		boolean flagsPresent = message.length >= 64 && buffer.getInt(32) >= 64;
		Charset charset = !flagsPresent || (buffer.getInt(60) & NEGOTIATE_UNICODE) != 0
				? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
		return new NTLMSecurityData(field(buffer, 28, charset), field(buffer, 36, charset), field(buffer, 44, charset));
	}

	/** A field header: length (2 bytes), allocated length (2), offset (4) of its payload. */
	private static String field(ByteBuffer buffer, int header, Charset charset) {
		int length = Short.toUnsignedInt(buffer.getShort(header));
		int offset = buffer.getInt(header + 4);
		if (offset < 0 || offset + length > buffer.capacity()) {
			throw new IllegalArgumentException("NTLM field outside the message");
		}
		return new String(buffer.array(), offset, length, charset);
	}
}
