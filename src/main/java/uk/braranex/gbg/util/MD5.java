/*
 * A single static hashing helper, used to build sign-in tokens.
 */
package uk.braranex.gbg.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * Lower case hex MD5 of the string's UTF-8 bytes.
	 */
	public static String fromString(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives 0 to 255, and %02x pads each byte to two digits: 10 gives 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5, so this path is not expected.
			throw new IllegalStateException(e);
		}
	}
}
