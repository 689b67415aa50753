package dev.daltavik.android;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Local checks on a dump before it is prepared: its layout (through
 * DumpLayout), the free space beside it and a writable work folder.
 *
 * check never throws; the reason for a refusal is in Result.error.
 */
final class DumpCheck {

    /** Minimum free bytes to begin preparing. */
    static final long NEED_BYTES = 2L * 1024 * 1024 * 1024;

    private DumpCheck() {
    }

    /** What check found: the dump is usable when error is null. */
    static final class Result {
        /** The version the layout scan found. */
        long version;

        /** The dump folder that was checked. */
        File dump;

        /** The work area, beside the dump. */
        File work;

        /** Free bytes where the work area lives. */
        long free;

        /** The build the layout scan found; -1 until it is known. */
        long build = -1L;

        /** The DLC value the layout scan found. */
        int dlc;

        /** The title id of the dump. */
        String titleId;

        /** The build IDs the layout scan found, in its order. */
        Map<String, String> buildIds = new LinkedHashMap<>();

        /** Extra detail from the layout scan; empty when there is none. */
        String detail = "";

        /** Not null when the dump is refused, with the human reason. */
        String error;

        /** Copied from the layout scan. */
        boolean otherBuild;

        /** Copied from the layout scan. */
        boolean untested;

        boolean ok() {
            return error == null;
        }
    }

    /** The path of a version in the dump, as DumpLayout lays it out. */
    static String versionPath(File dump, long version, String relative) {
        return DumpLayout.path(dump, version, relative);
    }

    /** Where this title's dump is prepared: a "-work" folder beside the dump. */
    static File workOf(File dump, String titleId) {
        // The absolute file gives a relative dump a parent. A dump at the filesystem root gets its
        // work folder inside itself. For example, /a/d with title T gives /a/T-work.
        File parent = dump.getAbsoluteFile().getParentFile();
        return new File(parent != null ? parent : dump, titleId + "-work");
    }

    static Result check(File dump, boolean requireSpace) {
        // The non-strict scan is the default.
        return check(dump, requireSpace, false);
    }

    static Result check(File dump, boolean requireSpace, boolean strict) {
        Result result = new Result();
        result.dump = dump;
        result.error = checkInto(result, requireSpace, strict);
        return result;
    }

    /** Runs the layout scan and the space check; returns the refusal, or null. */
    private static String checkInto(Result result, boolean requireSpace, boolean strict) {
        // These fields are copied before the error check, so a refused result still carries the
        // title id and detail.
        DumpLayout.Found scan = DumpLayout.find(result.dump, strict);
        result.titleId = scan.titleId;
        result.otherBuild = scan.otherBuild;
        result.untested = scan.untested;
        result.detail = scan.detail;
        // On refusal, version, build and work keep their defaults, with work null. Callers read
        // them only after ok().
        if (scan.error != null) {
            return scan.error;
        }
        result.version = scan.version;
        result.build = scan.build;
        for (Map.Entry<String, String> entry : scan.buildIds.entrySet()) {
            result.buildIds.put(entry.getKey(), entry.getValue());
        }
        result.dlc = scan.dlc;
        // The work folder needs the title id, so it is set only after a successful scan.
        result.work = workOf(result.dump, result.titleId);
        return finishSpace(result, requireSpace);
    }

    /** The free space measured (and, when required, enforced), the ondevice folder created. */
    private static String finishSpace(Result result, boolean requireSpace) {
        // StatFs needs an existing path, so the work folder's parent is measured until the work
        // folder exists. A path it cannot stat throws IllegalArgumentException.
        File probe = result.work.isDirectory() ? result.work : result.work.getParentFile();
        try {
            result.free = new StatFs(probe.getPath()).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            return "Cannot read the free space of " + probe + ".";
        }
        // The free space is always measured but enforced only on request. With NEED_BYTES the
        // message reads "needs 2.0 GB".
        if (requireSpace && result.free < NEED_BYTES) {
            return String.format(Locale.ROOT, "Preparing needs %.1f GB free beside the dump; %s has %.2f GB free.",
                    NEED_BYTES / (1024. * 1024 * 1024), probe, result.free / (1024. * 1024 * 1024));
        }
        // ondevice is created on every check that gets this far, including checks where space is
        // not required.
        File ondevice = new File(result.work, "ondevice");
        if (!ondevice.isDirectory() && !ondevice.mkdirs()) {
            return "Cannot make " + ondevice + ": the folder beside the dump is not writable.";
        }
        return null;
    }

    /**
     * The build ID of an NSO file, read from its first 0x60 bytes. Throws
     * IOException with the reason when the file is not such a file.
     */
    static String nsoBuildId(File nso) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(nso, "r")) {
            byte[] hdr = new byte[0x60];
            // readFully throws EOFException for files shorter than the 0x60-byte header.
            in.readFully(hdr);
            return nsoBuildId(hdr, nso.getName());
        }
    }

    /** The build ID from an NSO's header bytes. */
    static String nsoBuildId(byte[] hdr, String name) throws IOException {
        return BuildCheck.nsoBuildId(hdr, name);
    }
}
