/*
 * Builds packet ids from a five-character random prefix, chosen once per instance, and an atomic
 * counter. The signed forms add the first 12 hex digits of an MD5 over the id and two fields.
 * Every overload and alias ends in generatePacketId() or createSignature, so each call uses up
 * exactly one counter value.
 */
package com.jalrolix.mocha.helper.view;

import com.jalrolix.mocha.helper.crypto.Md5Hasher;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Packet ids. Every id is new: a random prefix fixed for the process, a running counter, and,
 * where the caller gives the packet's fields, the first 12 hex digits of an MD5 over the id and
 * those fields ("signed" ids). The scheme is this file's own; the server treats ids as opaque.
 */
public class CryptoHelper {
	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static CryptoHelper instance;
	private final AtomicLong counter = new AtomicLong();
	private final String prefix;

	private CryptoHelper() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// Five characters from a 36-letter alphabet give 36^5 = 60,466,176 possible prefixes.
		for (int i = 0; i < 5; i++) {
			sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
		}
		prefix = sb.toString();
	}

	public static synchronized CryptoHelper getInstance() {
		if (instance == null) {
			instance = new CryptoHelper();
		}
		return instance;
	}

	/** A fresh id: prefix, "-", counter in base 36. */
	public String generatePacketId() {
		// incrementAndGet makes the first id use counter 1 and keeps ids distinct across threads
		// within the instance; for example, counter 36 gives "k3f9a-10".
		return prefix + "-" + Long.toString(counter.incrementAndGet(), 36);
	}

	public String createPacketId() {
		return generatePacketId();
	}

	/** A fresh id followed by the MD5 signature of that id and the two fields. */
	public String createSignature(String first, String second) {
		String id = generatePacketId();
		// The fields are joined with "|"; a null field becomes "null" through string
		// concatenation.
		String digest = Md5Hasher.md5Hex(id + "|" + first + "|" + second);
		// Math.min keeps substring in range if the digest has fewer than 12 characters.
		return id + "-" + digest.substring(0, Math.min(12, digest.length()));
	}

	public String buildKey(String first, String second) {
		return createSignature(first, second);
	}

	public String generatePacketId(String first, String second) {
		return createSignature(first, second);
	}

	/** A signed id for a message of a thread type (0 solo, 1 group ...) and sub-type (may be null). */
	public String generatePacketId(int threadType, Object subType) {
		// String.valueOf turns a null subType into "null" and threadType 1 into "1".
		return createSignature(String.valueOf(threadType), String.valueOf(subType));
	}

	public String generatePacketIdForType(int threadType, Object subType) {
		return generatePacketId(threadType, subType);
	}

	public String createMessageId(int threadType, Object subType) {
		return generatePacketId(threadType, subType);
	}
}
