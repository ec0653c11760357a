/*
 * Computes the MD5 digest of text encoded as UTF-8 and returns it as lowercase hex; null text
 * throws NullPointerException from getBytes.
 */
package cn.jalsavel.comm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

	/** UTF-8 文本的 MD5，32 位小写十六进制 */
	public static String MD5Encode(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			// Each of the 16 digest bytes becomes two hex digits, giving 32 characters; a negative
			// byte such as -1 prints as ff, with no sign.
			for (byte b : d) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 is required on every Java platform, so this unchecked wrapper is reached only on
			// a broken runtime.
			throw new IllegalStateException(e);
		}
	}
}
