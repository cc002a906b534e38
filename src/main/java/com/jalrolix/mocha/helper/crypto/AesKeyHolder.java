/*
 * Holds an AES key that the private constructor builds once from the SHA-256 digest of a fixed
 * passphrase. Any failure is logged and leaves the key null.
 */
package com.jalrolix.mocha.helper.crypto;

import com.jalrolix.mocha.log.AppLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

public final class AesKeyHolder {
	private static final String logTag;
	private final static byte[] zeroIv;
	private SecretKeySpec aesKey;

	private AesKeyHolder() {
		try {
			aesKey = deriveKey("AES_PASSPHRASE_PLACEHOLDER");
		} catch (Exception e) {
			// Errors are logged rather than thrown, so the object is still created with aesKey
			// null.
			AppLogger.error(logTag, "Exception", e);
		}
	}

	// The key is the SHA-256 digest of a fixed passphrase; the argument is not used.
	private SecretKeySpec deriveKey(String pwd)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] bytes = "AES_PASSPHRASE_PLACEHOLDER".getBytes("UTF-8");
		digest.update(bytes, 0, bytes.length);
		// SHA-256 yields 32 bytes, so the spec is a 256-bit AES key.
		byte[] key = digest.digest();
		return new SecretKeySpec(key, "AES");
	}

	static {
		logTag = "a";
		zeroIv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

}
