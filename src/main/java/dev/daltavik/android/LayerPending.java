package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntPredicate;

/** Pure lifecycle helpers for the shader layer daemon state in a build dir. */
final class LayerPending {
    static final String EXTRA_ROOT = "root", EXTRA_GAME = "game";
    static final String BUILDING = ".building";
    static final long BEAT_MS = 30_000;
    /** Age after which a build marker no longer counts as fresh. */
    static final long BUILDING_MS = 180_000;
    /** Package that owns this process. While null, any fresh marker counts as building. */
    static volatile String selfPackage;
    /** Pid liveness check. */
    static volatile IntPredicate alive =
            pid -> new File("/proc/" + pid).isDirectory();

    private LayerPending() {}

    static String text(int shaders) {
        return "Building shaders (" + shaders + ")";
    }

    /** Version-scoped built ledger. */
    static File builtFile(File buildDir, String version) {
        return new File(new File(new File(buildDir, "lib"), "v-" + version), "built.tsv");
    }

    /** Pending keys are requests without an accepted terminal result in the ledger.
     */
    static Set<String> pending(File buildDir, String version) {
        Set<String> out = new TreeSet<>();
        File[] reqs = new File(buildDir, "req").listFiles(
                (d, n) -> n.endsWith(".ctl") && n.length() == 20);
        if (reqs == null) return out;
        for (File r : reqs) out.add(r.getName().substring(0, 16));
        forRows(buildDir, version, (key, status, layer) -> {
            // With a version, an "ok" row settles its key whatever its layer, but any other status
            // settles it only when its layer equals the version. Without a version every delivered
            // row settles.
            if (version != null && !"ok".equals(status) && !version.equals(layer)) return;
            out.remove(key);
        });
        return out;
    }

    static Set<String> pending(File buildDir) {
        return pending(buildDir, null);
    }

    /** Every request key regardless of ledger state. */
    static Set<String> requested(File buildDir) {
        Set<String> out = new TreeSet<>();
        File[] reqs = new File(buildDir, "req").listFiles(
                (d, n) -> n.endsWith(".ctl") && n.length() == 20);
        if (reqs == null) return out;
        for (File r : reqs) out.add(r.getName().substring(0, 16));
        return out;
    }

    static Set<String> builtKeys(File buildDir, String version) {
        Set<String> out = new TreeSet<>();
        forRows(buildDir, version, (key, status, layer) -> { if ("ok".equals(status)) out.add(key); });
        return out;
    }

    static int built(File buildDir, String version) {
        int[] n = {0};
        forRows(buildDir, version, (key, status, layer) -> { if ("ok".equals(status)) n[0]++; });
        return n[0];
    }

    static int settled(File buildDir, String version) {
        int[] n = {0};
        forRows(buildDir, version, (key, status, layer) -> {
            // Same rule as pending, but counting rows rather than keys, so a key with several
            // qualifying rows is counted more than once.
            if (version != null && !"ok".equals(status) && !version.equals(layer)) return;
            n[0]++;
        });
        return n[0];
    }

    /** Marker body: pid + owning package. */
    static String markerText(int pid, String pkg) { return pid + "\t" + pkg + "\n"; }

    /** pid + package, or null for empty, pid-only or garbled text. */
    private static Object[] owner(File marker) {
        try {
            String[] p = new String(Files.readAllBytes(marker.toPath()),
                            StandardCharsets.US_ASCII).trim().split("\t");
            if (p.length == 2) return new Object[] {Integer.parseInt(p[0]), p[1]};
        } catch (IOException | RuntimeException ignored) {}
        return null;
    }

    /** Whether a fresh marker shows a build in this directory. A marker owned by
     * this package counts only while its pid is alive. */
    static boolean building(File dir, long now) {
        File marker = new File(dir, BUILDING);
        long modified = marker.lastModified();
        // lastModified is 0 when the marker is missing; a marker exactly BUILDING_MS old is
        // already stale.
        if (modified <= 0 || now - modified >= BUILDING_MS) return false;
        String self = selfPackage;
        Object[] owner = self == null ? null : owner(marker);
        // An unreadable or pid-only marker, or one owned by another package, counts as building;
        // only this package's marker with a dead pid does not.
        return owner == null || !self.equals(owner[1]) || alive.test((int) owner[0]);
    }

    /** Remove the marker only if it exists and is no longer fresh. */
    static boolean clearStale(File dir, long now) {
        File marker = new File(dir, BUILDING);
        // Short-circuit order means delete runs only for an existing file that is no longer fresh.
        return marker.isFile() && !building(dir, now) && marker.delete();
    }

    /** Last shader_layer timing line from the log. */
    static String lastTiming(File log) {
        return lastLineWith(log, "shader_layer timing: ");
    }

    /** Last line with the prefix, bounded to the log's tail. */
    static String lastLineWith(File log, String prefix) {
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            // Reads at most the last 64 KiB, so the cast below cannot overflow; the first line
            // read may be cut mid-line and then fail the prefix match.
            long len = Math.min(f.length(), 65536);
            byte[] b = new byte[(int) len];
            f.seek(f.length() - len);
            f.readFully(b);
            String last = null;
            for (String l : new String(b, StandardCharsets.UTF_8).split("\n"))
                if (l.startsWith(prefix)) last = l.trim();
            return last;
        } catch (IOException ignored) {
            return null;
        }
    }

    @FunctionalInterface
    private interface Row { void row(String key, String status, String layer); }

    private static void forRows(File buildDir, String version, Row ledger) {
        File versionFile = version == null ? null : builtFile(buildDir, version);
        // Falls back to the build dir's unversioned ledger when the versioned one is absent.
        File file = versionFile != null && versionFile.isFile()
                ? versionFile : new File(buildDir, "built.tsv");
        // Rows from the legacy ledger only count when their layer matches the version.
        boolean current = version == null || file == versionFile;
        if (!file.isFile()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so "key\tok\t" yields an empty layer.
                String[] k = line.split("\t", -1);
                String layer = k.length > 2 ? k[2] : "";
                if (k.length >= 2 && k[0].length() == 16 && (current || layer.equals(version))) {
                    ledger.row(k[0], k[1], layer);
                }
            }
        } catch (IOException e) {}
    }
}
