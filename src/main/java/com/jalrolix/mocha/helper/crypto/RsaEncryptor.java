/*
 * Encrypts strings with an RSA public key and returns Base64 text. A lazily created singleton
 * reads the key, in Base64 X.509 form, from private shared preferences and falls back to a
 * built-in default when none is stored. encrypt turns the text into UTF-8 bytes, runs RSA with
 * PKCS#1 padding and Base64-encodes the result. Any failure is logged and yields null.
 */
package com.jalrolix.mocha.helper.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jalrolix.mocha.app.ApplicationController;
import com.jalrolix.mocha.log.AppLogger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaEncryptor {
	private static final String logTag = AesKeyHolder.class.getSimpleName();
	private static RsaEncryptor instance;
	private PublicKey publicKey;
	private SharedPreferences prefs;

	/**
	 * Not synchronized, and only the first caller's app is used to read preferences for the life
	 * of the instance.
	 */
	public static RsaEncryptor getInstance(ApplicationController app) {
		if (instance == null)
			instance = new RsaEncryptor(app);
		return instance;
	}

	private RsaEncryptor(ApplicationController app) {
		try {
			prefs = app.getSharedPreferences("com.jalrolix.reeng.app", Context.MODE_PRIVATE);
			publicKey = parsePublicKey(prefs.getString("PREF_PUBLIC_RSA_KEY",
					"MIGeMA0GCSqGSIb3DQEBAQUAA4GMADCBiAKBgF3g82nB1ImzAwSN7JXeOC7wChDA4Nbzun/2B60sB04LCxBt88yRQTK734ugqAJ9cnYYNjwYfzcoTmubiMygsdtoNf1HTmezAL+ppsJxZ/TlfomXz6zUS2HxNUdNcgX0NdHpq5OR9713p6tiq5Z4TdYjja9P7FEG8p4xf8snDEjhAgMBAAE="));
		} catch (Exception e) {
			// A malformed stored key is logged here and leaves publicKey null.
			AppLogger.error(logTag, "Exception", e);
		}
	}

	private String toBase64(byte[] b) {
		// Flag 2 is Base64.NO_WRAP, so the output has no line breaks.
		return Base64.encodeToString(b, 2);
	}

	private PublicKey parsePublicKey(String publicKey)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
				decodeBase64(publicKey));
		return KeyFactory.getInstance("RSA").generatePublic(keySpec);
	}

	private byte[] encryptRsa(ApplicationController app, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		if (publicKey == null) {
			instance = new RsaEncryptor(app);
		}

		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// Mode 1 is Cipher.ENCRYPT_MODE.
		cipher.init(1, publicKey);
		// PKCS#1 v1.5 padding limits input to the key size in bytes minus 11. Longer data throws
		// IllegalBlockSizeException, which encrypt turns into null.
		return cipher.doFinal(data);
	}

	private byte[] decodeBase64(String base64Key) {
		return Base64.decode(base64Key.getBytes(), 2);
	}

	public String encrypt(ApplicationController app, String data) {
		try {
			return toBase64(encryptRsa(app, data.getBytes("UTF8")));
		} catch (Exception e) {
			AppLogger.error(logTag, "Exception", e);
			return null;
		}
	}
}
