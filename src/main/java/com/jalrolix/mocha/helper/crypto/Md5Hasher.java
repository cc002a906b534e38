/*
 * Turns a URL-encoded string into the lowercase hex MD5 of a fixed salt followed by the decoded
 * text. md5Hex can also be called on its own. Errors are logged and never thrown: a failed decode
 * hashes the raw input, and a failed digest returns an empty string.
 */
package com.jalrolix.mocha.helper.crypto;

import com.jalrolix.mocha.log.AppLogger;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
	private static final String logTag;

	public static String decodeAndHash(String url) {
		try {
			url = URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {
			AppLogger.error(logTag, "URLDecoder.decode", e);
		}

		return md5Hex("SALT_PLACEHOLDER" + url);
	}

	public static String md5Hex(String message) {
		Exception error;
		String tag;
		String text;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder();

			for (byte b : digest) {
				// Adding 256 to the unsigned byte forces three hex digits, and dropping the first
				// leaves a zero-padded pair; for example, 0x0a gives "10a" and then "0a".
				sb.append(Integer.toString((b & 255) + 256, 16).substring(1));
			}
			return sb.toString();
		} catch (EnumConstantNotPresentException e) {
			error = e;
			tag = logTag;
			text = "EnumConstantNotPresentException";
		} catch (NoSuchAlgorithmException e) {
			error = e;
			tag = logTag;
			text = "NoSuchAlgorithmException";
		}
		AppLogger.error(tag, text, error);
		// Reached only after a caught exception, so callers get an empty string rather than null.
		return "";
	}

	static {
		logTag = "b";
	}
}
