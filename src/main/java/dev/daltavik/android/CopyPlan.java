package dev.daltavik.android;

import java.io.File;
import java.util.Locale;

/** The library copy's boundaries, decided without any Android type. */
final class CopyPlan {

    /** Free space that must remain once the copy lands. */
    static final long RESERVE = 2L * 1024 * 1024 * 1024;

    private CopyPlan() {}

    /** The directory copies are made into. */
    static File games(File external) {
        return new File(external, "games");
    }

    /** Is this data dir a copy made here? Compared by absolute path strings. */
    static boolean isCopy(File external, String dataDir) {
        if (dataDir == null) return false;
        // The trailing separator keeps a sibling such as games-evil/ out. The games directory
        // itself never matches, because getAbsolutePath keeps no trailing separator.
        String copies = games(external).getAbsolutePath() + File.separator;
        String path = new File(dataDir).getAbsolutePath();
        // The trailing separator keeps a sibling such as games-evil/ out.
        return path.startsWith(copies) && path.length() > copies.length();
    }

    /** Is this path inside the given app directory? */
    static boolean inApp(File external, String dataDir) {
        if (dataDir == null) return false;
        // The app directory itself is not inside; only paths below it are.
        return new File(dataDir).getAbsolutePath()
                .startsWith(external.getAbsolutePath() + File.separator);
    }

    /** A name vetted before it is joined onto a directory.
     *
     *  Null means refused, not sanitised: a name that could leave its
     *  directory is not rewritten into another one. */
    static String safeName(String raw) {
        if (raw == null) return null;
        // Surrounding whitespace is dropped, and the trimmed form is what is checked and returned.
        String name = raw.trim();
        // Every way a path element can leave its directory, on either
        // separator, and NUL.
        if (name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0) return null;
        return name;
    }

    /** The copy's staging file: the target's name with ".part" appended. */
    static File partOf(File target) {
        // A target with no parent gives a bare relative name.
        return new File(target.getParentFile(), target.getName() + ".part");
    }

    /** Why this copy will not fit, or null when it will. */
    static String fits(long needed, long free) {
        // The bound is inclusive: needing 10 GiB with 12 GiB free fits exactly.
        if (needed + RESERVE <= free) return null;
        return "Not enough free space: the copy needs " + gib(needed) + " GiB "
                + "and " + gib(RESERVE) + " GiB stay free for Prepare and the "
                + "saves; " + gib(free) + " GiB are free.";
    }

    /** Why a copy did not come out at exactly the expected size, or null when
     *  it did or the expected size is unknown. */
    static String shortBy(long expected, long got, String what) {
        // An expected size of 0 or less means unknown and is never reported.
        if (expected <= 0 || got == expected) return null;
        return what + " came out "
                + (got < expected ? (expected - got) + " bytes short"
                                  : (got - expected) + " bytes long")
                + " (" + got + " of " + expected + "): the provider ended the "
                + "file early or changed it while it was copied";
    }

    static String gib(long bytes) {
        // Locale.ROOT keeps the decimal point a '.'; 1610612736 bytes gives "1.5".
        return String.format(java.util.Locale.ROOT, "%.1f", bytes / (1024.0 * 1024 * 1024));
    }
}
