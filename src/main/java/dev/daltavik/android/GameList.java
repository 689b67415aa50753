package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

// Pure logic for the dump list: grouping entries of the same directory or content into one row.
final class GameList {

    private GameList() {}

    interface View {
        String gameDir();
        String titleId();
        long used();
    }

    /**
     * Null or empty input is returned unchanged. A path that doesn't exist, or can't be resolved,
     * keeps only its Frontend.normal form.
     */
    static String canon(String path) {
        if (path == null || path.isEmpty()) return path;
        path = Frontend.normal(path);
        try {
            File file = new File(path);
            if (file.exists()) path = Frontend.normal(file.getCanonicalPath());
        } catch (IOException | SecurityException ignored) {}
        return path;
    }

    static boolean samePath(String left, String right) {
        // A null directory never matches anything, even another null.
        if (left == null || right == null) return false;
        return canon(left).equals(canon(right));
    }

    // Two entries share a row when they have the same directory, or the same title id and the
    // same non-null content key.
    static boolean same(View left, String leftKey, View right, String rightKey) {
        if (samePath(left.gameDir(), right.gameDir())) return true;
        // A title id match alone isn't enough; a null content key never links two entries.
        return left.titleId().equalsIgnoreCase(right.titleId())
            && leftKey != null && leftKey.equals(rightKey);
    }

    // Indexes of the entries related to an incoming (titleId, gameDir, contentKey), matched on the
    // directory or (when the key is non-null) the title id and content key.
    static <T extends View> List<Integer> matches(List<T> all, String titleId, String gameDir, String contentKey, Function<T, String> keyOf) {
        List<Integer> out = new ArrayList<>();
        String gameCanon = canon(gameDir);
        for (int i = 0; i < all.size(); i++) {
            T entry = all.get(i);
            // A directory match counts even when the title ids differ.
            if (canon(entry.gameDir()).equals(gameCanon)) out.add(i);
            else if (contentKey != null && entry.titleId().equalsIgnoreCase(titleId)
                && contentKey.equals(keyOf.apply(entry))) out.add(i);
        }
        return out;
    }

    // Indexes of every same-title entry the matches left over.
    static <T extends View> List<Integer> others(List<T> all, String titleId, String gameDir, String contentKey, Function<T, String> keyOf) {
        List<Integer> linked = matches(all, titleId, gameDir, contentKey, keyOf);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            // This picks up same-title entries that have a different content key or a null one.
            if (!linked.contains(i) && all.get(i).titleId().equalsIgnoreCase(titleId)) out.add(i);
        }
        return out;
    }

    // Keep one row per group, retaining the preferred row of each group. Generic over the
    // scanned-entry type so the kept instances pass through unchanged, in input order.
    static <T extends View> List<T> collapse(List<T> all, Function<T, String> contentKey, Predicate<T> promoted) {
        int count = all.size();
        String[] key = new String[count];
        // Keys are computed once per entry rather than once per pair.
        for (int i = 0; i < count; i++) key[i] = contentKey.apply(all.get(i));

        int[] parent = new int[count];
        for (int i = 0; i < count; i++) parent[i] = i;
        // Pairwise unions make grouping transitive. If A matches B and B matches C, all three
        // share a row even when A and C don't match each other.
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (same(all.get(i), key[i], all.get(j), key[j])) union(parent, i, j);
            }
        }

        // The promoted predicate runs lazily, at most once per entry. It runs only for entries in
        // groups that have more than one member.
        Boolean[] ready = new Boolean[count];
        int[] best = new int[count];
        Arrays.fill(best, -1);
        for (int i = 0; i < count; i++) {
            int root = find(parent, i);
            // Indexes are scanned in ascending order. Combined with better()'s final a > b, the
            // last of several fully tied entries wins.
            if (best[root] < 0 || better(all, promoted, ready, i, best[root])) best[root] = i;
        }

        List<T> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A kept row is emitted at its own index, so the output keeps input order.
            if (best[find(parent, i)] == i) out.add(all.get(i));
        }
        return out;
    }

    // Whether entry a is preferred over b: the promoted entry first, then the higher `used`,
    // then the later index as a stable tie-break.
    private static <T extends View> boolean better(List<T> all, Predicate<T> promoted, Boolean[] ready, int a, int b) {
        boolean aReady = readyAt(all, promoted, ready, a);
        if (aReady != readyAt(all, promoted, ready, b)) return aReady;
        long aUsed = all.get(a).used(), bUsed = all.get(b).used();
        if (aUsed != bUsed) return aUsed > bUsed;
        return a > b;
    }

    private static <T extends View> boolean readyAt(List<T> all, Predicate<T> promoted, Boolean[] ready, int i) {
        if (ready[i] == null) ready[i] = promoted.test(all.get(i));
        return ready[i];
    }

    // Union-find root lookup with path halving.
    private static int find(int[] parent, int i) {
        while (parent[i] != i) i = parent[i] = parent[parent[i]];
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a), rb = find(parent, b);
        // The smaller root always becomes the parent, so a group's root is its lowest index. For
        // example, union(3, 5) sets parent[5] = 3.
        if (ra != rb) parent[Math.max(ra, rb)] = Math.min(ra, rb);
    }

}
