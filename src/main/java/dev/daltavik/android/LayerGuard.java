package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Quota, pacing and covered-request checks for the shader layer build.
 */
final class LayerGuard {

    /** Marker file of a layer past its quota. */
    static final String FULL = ".quota";

    /** Floor headroom that has to stay for the rest of the system. */
    static final long RESERVE_MIN = 1L << 30;

    /** Or this fraction of the volume, whichever is greater. */
    static final long RESERVE_DIV = 20;

    /** Smallest quota cap. */
    static final long QUOTA_MIN = 1L << 31;

    static final long QUOTA_MAX = 1L << 31;

    /** The cap scales the current library size by FULL_NUM / FULL_DEN. */
    static final long FULL_NUM = 9, FULL_DEN = 2;

    private LayerGuard() {}

    /**
     * Bytes the layer may use: the smaller of the cap and the volume less its reserve. Example:
     * used 1 GiB, space 63 GiB, lib 1 GiB gives volume 64 GiB, reserve 3.2 GiB and cap 4.5 GiB, so
     * the quota is 4.5 GiB.
     */
    static long quota(long used, long space, long lib) {
        // Negative inputs clamp to 0, so bad sizes cannot shrink the volume.
        long volume = Math.max(0, used) + Math.max(0, space);
        // The division comes first, so an odd lib size is rounded down before scaling; the cap is
        // never below QUOTA_MIN (2 GiB).
        long cap = Math.max(QUOTA_MIN, Math.max(0, lib) / FULL_DEN * FULL_NUM);
        // The reserve stays free for the system; once the volume is below
        // it the quota is 0.
        return Math.max(0, Math.min(cap,
                volume - Math.max(RESERVE_MIN, volume / RESERVE_DIV)));
    }

    /** Quota for this volume and the current version's library. */
    static long quota(File dir, String version, long used) {
        File lib = new File(new File(new File(dir, "lib"),
                "v-" + version), "dmsh_vk.lib");
        return quota(used, dir.getUsableSpace(), lib.length());
    }

    /** Bytes the layer takes; with a version, of lib/ only that version's folder counts. */
    static long usage(File dir, String version) {
        long sum = 0;
        File[] kids = dir.listFiles();
        // A missing or unreadable folder counts as 0 bytes.
        if (kids == null) return 0;
        for (File k : kids) {
            // Under lib, entries not starting with "v-" still count, as does the given version's
            // folder.
            if (version != null && k.getName().equals("lib")
                    && k.isDirectory()) {
                // Other versions' folders are left out.
                File[] vs = k.listFiles();
                if (vs == null) continue;
                for (File v : vs) {
                    if (!v.getName().startsWith("v-")
                            || v.getName().equals("v-" + version)) {
                        sum += v.isDirectory() ? usage(v) : v.length();
                    }
                }
            } else {
                // A symlinked directory is not followed; only the link's own length counts.
                sum += k.isDirectory() && !Files.isSymbolicLink(k.toPath())
                        ? usage(k) : k.length();
            }
        }
        return sum;
    }

    /**
     * Record that the layer is past its quota, or clear the record when it
     * fits.
     */
    static void noteFull(File dir, long used, long quota) {
        File mark = new File(dir, FULL);
        // At or under the quota, the record is removed and any delete failure is ignored.
        if (used <= quota) {
            mark.delete();
            return;
        }
        try {
            // The record holds "used<TAB>quota", and full() reads only the used field back. A
            // failed write leaves no record or a stale one.
            Files.write(mark.toPath(),
                    (used + "\t" + quota + "\n").getBytes(
                            StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
        }
    }

    /**
     * The recorded usage if it is still past the current quota, as
     * {used, quota}; null otherwise or when the record is missing or
     * unreadable.
     */
    static long[] full(File dir, String version, long space) {
        File mark = new File(dir, FULL);
        if (!mark.isFile()) return null;
        try {
            String[] f = new String(Files.readAllBytes(mark.toPath()),
                    StandardCharsets.US_ASCII).trim().split("\t");
            // The quota is recomputed from the current space and library, so freeing space can
            // make the record stop counting.
            long used = Long.parseLong(f[0]);
            long quota = quota(used, space >= 0 ? space : dir.getUsableSpace(),
                    new File(new File(new File(dir, "lib"),
                            "v-" + version), "dmsh_vk.lib").length());
            if (used > quota) return new long[]{used, quota};
        } catch (IOException | RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Every byte in the folder is counted; symlinked directories are not followed.
     */
    static long usage(File dir) {
        long sum = 0;
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        for (File k : kids) {
            sum += k.isDirectory() && !Files.isSymbolicLink(k.toPath())
                    ? usage(k) : k.length();
        }
        return sum;
    }

    // Pace keeper

    static final int THERMAL_LIGHT = 1;

    static final int THERMAL_MODERATE = 2;

    /** Thermal headroom at which no more workers are added. */
    static final float HEADROOM_WARM = 0.85f;

    /** Thermal headroom at which a moderate thermal state reads as hot. */
    static final float HEADROOM_HOT = 1.0f;

    static final int THERMAL_SEVERE = 3;

    static final int THERMAL_CRITICAL = 4;

    /** Battery percent below which the build pauses. */
    static final int BATTERY_MIN = 15;

    /** Pending count that allows more than two workers. */
    static final int MANY_PENDING = 150;

    /** Most worker processes at once. */
    static final int MAX_PROCS = 3;

    /** Localized slowdown notes. */
    static String WARM_NOTE() {
        return Words.s("game_layer_phone_is_warm", "phone is warm");
    }

    static String HOT_NOTE() {
        return Words.s("game_layer_phone_is_hot_1_worker",
                "phone is hot: 1 worker");
    }

    static final class Pace {
        /** Non null: the reason to pause. */
        final String pause;
        /** Non null: UI slowdown note (warm/hot). */
        final String note;

        Pace(String pause, String note) {
            this.pause = pause;
            this.note = note;
        }
    }

    /**
     * Pause reason and slowdown note for the current state. Low battery
     * pauses unless charging; severe heat, and moderate heat at high
     * headroom, give the hot note, other moderate heat the warm one.
     */
    static Pace pace(int thermal, float headroom, int battery,
            boolean charging, int pending, long idle) {
        // A negative battery means unknown and never pauses. Examples: 14 pauses, 15 does not.
        if (battery >= 0 && battery < BATTERY_MIN && !charging) {
            // A stable token, not localized.
            return new Pace("battery low", null);
        }
        if (thermal >= THERMAL_SEVERE) return new Pace(null, HOT_NOTE());
        if (thermal >= THERMAL_MODERATE) {
            // A NaN headroom compares false, so moderate heat then gives the warm note.
            return new Pace(null, headroom >= HEADROOM_HOT
                    ? HOT_NOTE() : WARM_NOTE());
        }
        return new Pace(null, null);
    }

    /** Reason for a pause, null when the build may run. */
    static String pauseReason(int thermal, int battery, boolean charging) {
        // Only battery can set a pause, so thermal, headroom, pending and idle do not change the
        // result here.
        return pace(thermal, Float.NaN, battery, charging, 0, Long.MAX_VALUE)
                .pause;
    }

    static String pausedText(String reason) {
        return "Shader build paused (" + reason + ")";
    }

    /**
     * Next worker process count: up to MAX_PROCS with many pending on six or
     * more cores while headroom is below the warm mark, two to start on six
     * or more cores, else one.
     */
    static int procs(int cores, int running, int pending, float headroom) {
        // A NaN headroom passes the warm check. With six or more cores, cores / 2 is at least 3,
        // so this branch always gives MAX_PROCS.
        if (cores >= 6 && pending >= MANY_PENDING && running < MAX_PROCS
                && !(headroom >= HEADROOM_WARM)) {
            return Math.min(MAX_PROCS, Math.max(2, cores / 2));
        }
        // Two workers are used only when none is running yet.
        if (cores >= 6 && running < 1) return 2;
        return 1;
    }

    /**
     * Drops queued requests in req/ whose ids the library already holds.
     * An id stays when it is paired in pairs.tsv with an id that is queued
     * and not held. Returns how many requests were dropped; 0 on any read
     * failure.
     */
    static int dropCovered(File dir, File lib, String version) {
        if (lib == null || ShaderLibs.kept(lib)) return 0;
        File req = new File(dir, "req");
        File[] ctls = req.listFiles((d, n) -> n.endsWith(".ctl")
                && n.length() == 16 + 4);
        if (ctls == null || ctls.length == 0) return 0;
        Set<String> ids = new TreeSet<>();
        for (File c : ctls) ids.add(c.getName().substring(0, 16));
        Set<String> gone = new HashSet<>();
        try (RandomAccessFile raf = new RandomAccessFile(lib, "r")) {
            long[] t = entries(raf, version);
            if (t == null) return 0;
            for (String id : ids) {
                long gid;
                try {
                    // Ids span the full unsigned 64-bit range.
                    gid = Long.parseUnsignedLong(id, 16);
                } catch (NumberFormatException e) {
                    // Unparsable ids are never dropped.
                    continue;
                }
                if (has(raf, t[0], t[1], gid)) gone.add(id);
            }
        } catch (IOException e) {
            return 0;
        }
        if (gone.isEmpty()) return 0;
        // A pair with a queued, uncovered half keeps both halves.
        Set<String> uncertain = new HashSet<>();
        File pairs = new File(req, "pairs.tsv");
        if (pairs.isFile()) {
            try (BufferedReader br = new BufferedReader(new FileReader(pairs))) {
                String row;
                while ((row = br.readLine()) != null) {
                    String[] f = row.split("\t");
                    if (f.length != 2) continue;
                    // Example: for the pair a,b where a is covered and b is queued but not
                    // covered, both stay. If b is not queued at all, a is dropped.
                    boolean aHit = ids.contains(f[0]) && !gone.contains(f[0]);
                    boolean bHit = ids.contains(f[1]) && !gone.contains(f[1]);
                    if (aHit || bHit) {
                        uncertain.add(f[0]);
                        uncertain.add(f[1]);
                    }
                }
            } catch (IOException e) {
                return 0;
            }
        }
        int done = 0;
        for (String id : gone) {
            if (uncertain.contains(id)) continue;
            // The .code file goes only once its .ctl is gone, so a request is never left without
            // its .ctl while keeping .code.
            if (new File(req, id + ".ctl").delete()) {
                done++;
                new File(req, id + ".code").delete();
            }
        }
        return done;
    }

    /**
     * Entry table of a library as {count, offset}, null when the header is
     * bad or names another version.
     */
    static long[] entries(RandomAccessFile raf, String version)
            throws IOException {
        if (raf.length() < 128) return null;
        byte[] h = new byte[128];
        raf.seek(0);
        raf.readFully(h);
        // The header must carry this magic and format 1.
        if (u32(h, 0) != ShaderLibs.MAGIC || u32(h, 4) != ShaderLibs.VERSION) return null;
        int nul = ShaderLibs.STAMP_VERSION_AT;
        // The version string, NUL-terminated within 16 bytes at offset 24.
        while (nul < ShaderLibs.STAMP_VERSION_AT + ShaderLibs.STAMP_VERSION_LEN
                && h[nul] != 0) nul++;
        // A null version skips the version check.
        if (version != null && !version.equals(
                new String(h, ShaderLibs.STAMP_VERSION_AT, nul - ShaderLibs.STAMP_VERSION_AT,
                        StandardCharsets.US_ASCII))) {
            return null;
        }
        long n = u32(h, 72);
        long off = u32(h, 76);
        // Entries are 64 bytes each, and n is at most 2^32 − 1, so n * 64 cannot overflow.
        // Example: n = 10 at offset 128 needs at least 768 bytes.
        if (off < 128 || n * 64 + off > raf.length()) return null;
        // The rest of the header is checked as well; a lib with bad ranges
        // counts as unreadable.
        ShaderLibs.Header header = new ShaderLibs.Header();
        header.entryCount = n;
        header.entryOff = off;
        header.bindCount = u32(h, 80);
        header.bindOff = u32(h, 84);
        header.modCount = u32(h, 88);
        header.modOff = u32(h, 92);
        // The 64-bit fields are read as two little-endian halves, low half first.
        header.blobOff = u32(h, 96) | (u32(h, 100) << 32);
        header.blobSize = u32(h, 104) | (u32(h, 108) << 32);
        if (ShaderLibs.tableProblem(header, raf.length()) != null) return null;
        return new long[]{n, off};
    }

    /** Binary search of the sorted 64-byte entries for an id. */
    static boolean has(RandomAccessFile raf, long n, long off, long gid)
            throws IOException {
        // For n = 0, hi is -1 and the loop never runs. Entries must be sorted by unsigned id.
        long lo = 0, hi = n - 1;
        byte[] rec = new byte[8];
        while (lo <= hi) {
            long mid = (lo + hi) >>> 1;
            raf.seek(off + mid * 64);
            raf.readFully(rec);
            long v = 0;
            // The id is the first 8 bytes of the entry, little-endian.
            for (int i = 7; i >= 0; i--) v = (v << 8) | (rec[i] & 0xFF);
            int c = Long.compareUnsigned(v, gid);
            if (c == 0) return true;
            if (c < 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return false;
    }

    /**
     * Little-endian; a long keeps values from 2^31 upward positive.
     */
    private static long u32(byte[] h, int at) {
        return (h[at] & 0xFFL) | ((h[at + 1] & 0xFFL) << 8)
                | ((h[at + 2] & 0xFFL) << 16) | ((h[at + 3] & 0xFFL) << 24);
    }
}
