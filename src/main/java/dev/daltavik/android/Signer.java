package dev.daltavik.android;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Signing-certificate checks and the build labels derived from them. */
final class Signer {
    /** SHA-256 of the official build's signing certificate. */
    static final String OFFICIAL =
            "ad232b1c519e8f14d1f6dbeaa2569847002714306bc93f18924dd3a7e8abe23e";

    private Signer() {}

    /** Lowercase hex SHA-256 of raw bytes. */
    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                // Masking with 0xF keeps the high nibble of a negative byte in 0..15. forDigit
                // gives lowercase, so the result is 64 lowercase characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                   .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** Whether the signer list is exactly one id equal to the official
     *  certificate; extra signers or any other id are unofficial. */
    static boolean official(String[] ids) {
        // The case is ignored, so an upper-case hex id matches too. A null list or a null first
        // entry is unofficial.
        return ids != null && ids.length == 1 && OFFICIAL.equalsIgnoreCase(ids[0]);
    }

    /** The label for a signer list: null when not asked for, "official" for
     *  the single official certificate, "unofficial build" otherwise. */
    static String mark(boolean knownArmLibrary, String[] ids) {
        // null means no label is added at all. tag() relies on this.
        if (!knownArmLibrary) return null;
        return official(ids) ? "official" : "unofficial build";
    }

    /** Short signer id: the first certificate's first 16 hex digits, plus
     *  "+n" for further signers. */
    static String shortId(String[] ids) {
        // Ids shorter than 16 characters give "unknown". For example, three ids starting
        // "0123456789abcdefXX" give "0123456789abcdef+2".
        if (ids == null || ids.length == 0 || ids[0] == null || ids[0].length() < 16) return "unknown";
        return ids[0].substring(0, 16).toLowerCase(Locale.ROOT)
                + (ids.length > 1 ? "+" + (ids.length - 1) : "");
    }

    /** The build stamp: "1.4.2 · f7413d5" for releases, branch@sha for test
     *  builds. */
    static String buildId(boolean release, String versionName, String commit,
            String dirty, String branch) {
        // Only commits longer than 7 characters are cut, and "unknown" is always kept whole. The
        // dirty suffix is appended after the cut.
        String sha = commit.length() > 7 && !commit.equals("unknown")
                ? commit.substring(0, 7) : commit;
        sha += dirty;
        if (release) {
            // The part from the first '-' on is dropped, so "1.4.2-test" gives "1.4.2". A version
            // starting with '-' is kept whole.
            int cut = versionName.indexOf('-');
            return (cut > 0 ? versionName.substring(0, cut) : versionName) + " \u00b7 " + sha;
        }
        // "android-" is 8 characters, so "android-gpu" gives "gpu@f7413d5".
        return (branch.startsWith("android-") ? branch.substring(8) : branch) + "@" + sha;
    }

    /** The product line: 'Banana Native 1.4.2' on a release, 'Banana Native
     *  test · 1.4.2-test' otherwise. */
    static String buildTag(boolean release, String versionName) {
        return "Banana Native " + (release ? "" : "test \u00b7 ") + versionName;
    }

    /** The build tag plus the signer label when there is one. */
    static String tag(String buildTag, boolean knownArmLibrary, String[] ids) {
        String mark = mark(knownArmLibrary, ids);
        return mark == null ? buildTag : buildTag + " \u00b7 " + mark;
    }
}
