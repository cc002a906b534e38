/*
 * Implements XXTEA over 32-bit little-endian words with a 128-bit key, plus string and Base64
 * wrappers. Encryption packs the bytes into ints with the byte length appended as an extra word,
 * runs the mixing rounds and unpacks every word. Decryption runs the rounds backwards and uses
 * that trailing word to trim the output, returning null if it is out of range. Keys are cut or
 * zero-padded to 16 bytes, and the wrappers return null on failure.
 */
package com.jalrolix.mocha.helper.crypto;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class XxteaCipher {
	// XXTEA round mixing function
	private static int mix(int sum, int y, int z, int p, int e, int[] k) {
		return (sum ^ y) + (k[p & 3 ^ e] ^ z) ^ (z >>> 5 ^ y << 2)
				+ (y >>> 3 ^ z << 4);
	}

	public static final byte[] encryptText(String data, String key) {
		try {
			return encrypt(data.getBytes("UTF-8"), key.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException error) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A 5-byte key becomes those 5 bytes plus 11 zeros, and a 20-byte key keeps only its first 16.
	 */
	private static byte[] padKey(byte[] key) {
		if (key.length == 16) {
			return key;
		} else {
			byte[] data = new byte[16];
			System.arraycopy(key, 0, data, 0, key.length < data.length ? key.length : data.length);
			return data;
		}
	}

	public static final byte[] encryptWithKeyString(byte[] encryptedData, String key) {
		try {
			return decrypt(encryptedData, key.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException error) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public static final byte[] encrypt(byte[] data, byte[] key) {
		if (data.length == 0) {
			return data;
		} else {
			return intsToBytes(encodeInts(bytesToInts(data, true), bytesToInts(padKey(key), false)), false);
		}
	}

	private static byte[] intsToBytes(int[] data, boolean includeLength) {
		int n = data.length << 2;
		if (includeLength) {
			int m = data[data.length - 1];
			n -= 4;
			// The stored length must fall inside the last payload word. With 3 ints, n is 8, so m
			// must be 5 to 8; otherwise the result is null.
			if (m < n - 3 || m > n) {
				return null;
			}
			n = m;
		}

		byte[] result = new byte[n];

		for (int i = 0; i < n; ++i) {
			// Byte i comes from word i/4, shifted right by 8*(i%4), which is little-endian order.
			result[i] = ((byte) (data[i >>> 2] >>> ((i & 3) << 3)));
		}

		return result;
	}

	private static int[] bytesToInts(byte[] data, boolean includeLength) {
		int n;
		if ((data.length & 3) == 0) {
			n = data.length >>> 2;
		} else {
			// A partial last word rounds up, so 5 bytes need 2 ints, plus 1 more when
			// includeLength adds the length word.
			n = 1 + (data.length >>> 2);
		}

		int[] result;
		if (includeLength) {
			result = new int[n + 1];
			result[n] = data.length;
		} else {
			result = new int[n];
		}

		n = data.length;

		for (int i = 0; i < n; ++i) {
			result[i >>> 2] |= ((data[i] & 255) << ((i & 3) << 3));
		}

		return result;
	}

	private static int[] encodeInts(int[] v, int[] k) {
		int n = v.length - 1;
		// A single word has no neighbour to mix with, so it is returned unchanged.
		if (n < 1) {
			return v;
		} else {
			int z = v[n];
			int sum = 0;

			// The round count is 6 + 52/words; for 3 words that is 6 + 17 = 23 rounds.
			int q = 6 + 52 / (n + 1);
			while (q-- > 0) {
				// -1640531527 is the XXTEA delta 0x9E3779B9 stored as a signed int.
				sum += -1640531527;
				int e = sum >>> 2 & 3;

				int p;
				for (p = 0; p < n; ++p) {
					int y = v[p + 1];
					z = v[p] += mix(sum, y, z, p, e, k);
				}

				int y = v[0];
				z = v[n] += mix(sum, y, z, p, e, k);
			}

			return v;
		}
	}

	public static final String encryptToBase64(String data, String key) {
		byte[] encData = encryptText(data, key);
		// Base64.DEFAULT inserts line breaks, which Base64.decode in decryptFromBase64 accepts.
		return encData == null ? null : Base64.encodeToString(encData, Base64.DEFAULT);
	}

	public static final byte[] decrypt(byte[] data, byte[] key) {
		return data.length == 0 ? data : intsToBytes(decodeInts(
				bytesToInts(data, false), bytesToInts(padKey(key), false)), true);
	}

	private static int[] decodeInts(int[] v, int[] k) {
		int n = v.length - 1;
		if (n < 1) {
			return v;
		} else {
			int q = 6 + 52 / (n + 1);
			int y = v[0];

			// sum starts at rounds times delta and steps back to zero. Int overflow wraps the same
			// way as in encodeInts, so each round's sum matches.
			for (int sum = q * -1640531527; sum != 0; sum -= -1640531527) {
				int e = sum >>> 2 & 3;

				int p;
				// Words are undone from last to first, reversing the forward pass.
				for (p = n; p > 0; p--) {
					int z = v[p - 1];
					y = v[p] -= mix(sum, y, z, p, e, k);
				}

				int z = v[n];
				y = v[0] -= mix(sum, y, z, p, e, k);
			}

			return v;
		}
	}

	public static final String decryptFromBase64(String encrypted, String key) {
		// Null or empty input returns null before decoding.
		if (TextUtils.isEmpty(encrypted)) {
			return null;
		}
		try {
			byte[] decrByteSAS = Base64.decode(encrypted, Base64.DEFAULT);
			// encryptWithKeyString calls decrypt, so this yields the plaintext bytes, or null if
			// the length check fails.
			byte[] encData = encryptWithKeyString(decrByteSAS, key);
			return encData == null ? null : new String(encData, "UTF-8");
		} catch (UnsupportedEncodingException error) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
