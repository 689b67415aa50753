/*
 * Opens a built shader library once, checks its header through LayerGuard.entries, and answers
 * whether hex request ids appear in its sorted entry table, caching each answer. verifyOnly builds
 * on covers to pick counted ids that the library holds and that are not attested, holding back any
 * id whose pair partner is not held. Every lookup shares one open file, and covers is synchronized
 * so concurrent callers cannot interleave seeks on it. close releases that handle.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lookup of 16-digit hex ids in a built library's entry table, memoized.
 * A library that cannot be read covers nothing.
 */
final class LayerKept implements Closeable {

    private final RandomAccessFile file;
    /**
     * Entry count and table offset, both 0 when the header was rejected.
     */
    private final long n, off;
    private final Map<String, Boolean> memo = new HashMap<>();

    LayerKept(File lib, String version) {
        RandomAccessFile raf = null;
        long[] t = null;
        try {
            raf = new RandomAccessFile(lib, "r");
            t = LayerGuard.entries(raf, version);
        } catch (IOException ignored) {
            t = null;
        }
        // A handle whose header failed validation is closed at once, so the object never keeps an
        // unused file open.
        if (t == null && raf != null) {
            try { raf.close(); } catch (IOException ignored2) {}
            raf = null;
        }
        file = raf;
        n = t != null ? t[0] : 0;
        off = t != null ? t[1] : 0;
    }

    boolean ok() {
        return file != null;
    }

    /** Whether the library holds this id; memoized. */
    synchronized boolean covers(String id) {
        if (file == null) return false;
        Boolean hit = memo.get(id);
        if (hit != null) return hit;
        boolean found;
        try {
            // An id that is not valid hex, or a read error, is treated as not covered.
            found = LayerGuard.has(file, n, off, Long.parseUnsignedLong(id, 16));
        } catch (IOException | NumberFormatException broken) {
            found = false;
        }
        // Misses are cached as well, so an id is searched at most once per instance.
        memo.put(id, found);
        return found;
    }

    /**
     * Ids of counted that the library covers, that are not attested, and
     * that have no uncovered pair partner in pairs.tsv.
     */
    Set<String> verifyOnly(File req, Set<String> counted, Set<String> attested) {
        Set<String> out = new HashSet<>();
        if (file == null) return out;
        Set<String> gone = new HashSet<>();
        for (String id : counted) {
            if (!covers(id)) gone.add(id);
        }
        Set<String> skip = new HashSet<>();
        if (!gone.isEmpty()) {
            File pairs = new File(req, "pairs.tsv");
            if (pairs.isFile()) {
                try (BufferedReader br = new BufferedReader(
                        new FileReader(pairs))) {
                    String row;
                    while ((row = br.readLine()) != null) {
                        String[] f = row.split("\t");
                        // Only pairs whose two halves are both counted matter; with row "a\tb",
                        // where a is not held, b lands in skip.
                        if (f.length != 2 || !counted.contains(f[0])
                                || !counted.contains(f[1])) continue;
                        if (gone.contains(f[0])) skip.add(f[1]);
                        if (gone.contains(f[1])) skip.add(f[0]);
                    }
                } catch (IOException e) {
                    // An unreadable pairs file yields an empty result rather than an unchecked
                    // one.
                    return out;
                }
            }
        }
        for (String id : counted) {
            // Because covers is memoized, this second pass does no extra file reads.
            if (covers(id) && !attested.contains(id) && !skip.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    @Override
    public void close() {
        try {
            if (file != null) file.close();
        } catch (IOException ignored) {
        }
    }
}
