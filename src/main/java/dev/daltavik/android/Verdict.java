package dev.daltavik.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Verdict {
	private Verdict() {
	}

	/** Lower-case hex SHA-256 of the two inputs joined by a NUL character. */
	static String stamp(String first, String second) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256")
					.digest((first + "\u0000" + second).getBytes(java.nio.charset.StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex); // SHA-256 is mandatory on every JVM
		}
	}

	/**
	 * One stored field: the key, then {@code ":1"} or {@code ":0"}.
	 */
	static String format(String key, boolean value) {
		return key + (value ? ":1" : ":0");
	}

	/**
	 * The strict parser: requires the exact key followed by exactly
	 * {@code ":1"} or {@code ":0"}. Returns {@code null} for anything else.
	 */
	static Boolean parse(String stored, String key) {
		if (stored == null || key == null || stored.length() != key.length() + 2 || !stored.startsWith(key)) {
			return null;
		}
		String value = stored.substring(key.length());
		if (value.equals(":1")) {
			return true;
		}
		if (value.equals(":0")) {
			return false;
		}
		return null;
	}

	/**
	 * Reads one verdict field from the store; a failing store reads as
	 * {@code null}.
	 */
	static Boolean read(java.util.function.Function<String, String> store, String storeKey, String key) {
		try {
			return parse(store.apply(storeKey), key);
		} catch (RuntimeException ex) {
			return null; // unavailable, in effect.
		}
	}

	/**
	 * Writes a verdict and reports whether the write succeeded.
	 */
	static boolean keep(java.util.function.BiConsumer<String, String> store, String storeKey, String key,
			Boolean value) {
		if (value == null) {
			return false; // nothing to write, which is not a saved verdict
		}
		try {
			store.accept(storeKey, format(key, value));
			return true;
		} catch (RuntimeException ex) {
			return false;
		}
	}
}
