/*
 * Returns the MD5 of a string's UTF-8 bytes as 32 lower-case hex digits, rethrowing failures as
 * IllegalStateException.
 */
package com.selneria.util;

import java.security.MessageDigest;

public class HashUtil {

	// lower-case hex MD5 of the UTF-8 bytes
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking turns a signed byte into 0 to 255, so negative bytes print as two
				// digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
