/*
 * Holds the app instance that QueryFactory reads its settings from, and hashes passwords to
 * lowercase hex.
 */
package dratebex.app.api;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import dratebex.app.iTalk24App;

public class Utils {
	/**
	 * Set by iTalk24App.onCreate before any request is made.
	 */
	public static iTalk24App app;

	/**
	 * The password as it is kept in the settings under "cryptedpass": its SHA-256 hash in hex.
	 */
	public static String cryptPassword(String password) {
		try {
			// SHA-256 gives 32 bytes and %02x writes each as two digits, so the result is always
			// 64 characters; byte 0x0a becomes "0a" and a negative byte prints unsigned, -1 as
			// "ff".
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
