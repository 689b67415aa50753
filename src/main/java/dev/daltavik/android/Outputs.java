/*
 * Manages a generated output tree on disk. begin empties and recreates the tree, and the caller
 * then fills it. finish then forces every file to storage before atomically publishing the
 * completion marker, so complete() holds only for a flushed tree. Readers use codeModules and
 * codeComplete to check the paired module files, and libraryComplete to check a version's library.
 * redo works out which entries must run again from done flags and a deletes relation, and deletion
 * always removes the marker first.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Output trees: the completion marker ({@link #MARKER}), each code module's pair of a
 * {@link #CODE} file and a {@link #CODE_KEY} file, the vendor library
 * ({@code v-<version>/dmsh_vk.lib}), and which entries need a redo. The marker is written
 * atomically once the tree is on durable storage.
 */
final class Outputs {

    static final String MARKER = "complete";
    // A module's whole output is a ".patched.bin" plus a ".android.key" of the same name.
    static final String CODE = ".patched.bin";
    static final String CODE_KEY = ".android.key";

    private Outputs() {}

    /** True if the tree carries its completion marker. */
    static boolean complete(File root) { return new File(root, MARKER).isFile(); }

    /** Clear a tree and recreate it empty for a new run. */
    static void begin(File root) throws IOException {
        // The marker is removed before anything else, so a begin that fails partway leaves a tree
        // that no longer reads as complete.
        Outputs.delete(root);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("cannot make " + root);
    }

    /**
     * Publish a finished tree. The complete marker is written only after every file in the tree
     * has been forced to durable storage.
     */
    static void finish(File root) throws IOException {
        // Flushing the contents before the marker exists means a crash can never leave a marker
        // over unflushed files.
        syncTree(root);
        File marker = new File(root, MARKER);
        File temp = new File(root, MARKER + ".tmp");
        // The marker is written under a temporary name and synced before the rename, so it appears
        // whole or not at all.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(temp)) {
            out.write((MARKER + "\n").getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        // ATOMIC_MOVE throws where the filesystem cannot rename atomically; REPLACE_EXISTING lets
        // a repeated finish overwrite an earlier marker.
        Files.move(temp.toPath(), marker.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Remove a tree and its completion marker without following symbolic links. */
    static void delete(File root) throws IOException {
        File marker = new File(root, MARKER);
        // If the marker cannot be removed, nothing else is deleted and the caller gets an
        // exception, so a marked tree is never half emptied.
        if (marker.exists() && !marker.delete()) throw new IOException("cannot delete " + marker);
        deleteTree(root);
    }

    /** Force each regular file in the tree to durable storage, without following symbolic links. */
    static void syncTree(File root) throws IOException {
        // A symbolic-link root is skipped, so nothing outside the tree is opened; listFiles also
        // gives null for a missing folder or a read error, which ends the walk.
        File[] entries = Files.isSymbolicLink(root.toPath()) ? null : root.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.isDirectory()) {
                syncTree(entry);
            } else if (Files.isRegularFile(entry.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                try (java.nio.channels.FileChannel file =
                             java.nio.channels.FileChannel.open(entry.toPath(),
                                     StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                    file.force(true);
                }
            }
        }
    }

    /**
     * The code modules present in a folder, sorted: each {@code .android.key} whose own
     * {@code .patched.bin} is there too (a key alone is not a module).
     */
    static List<String> codeModules(File dir) {
        List<String> found = new ArrayList<>();
        // list() is null for a missing or unreadable folder, which yields an empty list.
        String[] names = dir.list();
        if (names != null)
            for (String n : names)
                if (n.endsWith(CODE_KEY)
                        && new File(dir, n.substring(0, n.length() - CODE_KEY.length())
                        + CODE).isFile())
                    found.add(n.substring(0, n.length() - CODE_KEY.length()));
        Collections.sort(found);
        return found;
    }

    /** True if every named module landed whole in a folder (both of its files). */
    static boolean codeComplete(File dir, List<String> modules) {
        // A null or empty list returns false, so a run with no modules never counts as whole.
        if (modules == null || modules.isEmpty()) return false;
        for (String m : modules)
            if (!new File(dir, m + CODE).isFile()
                    || !new File(dir, m + CODE_KEY).isFile()) return false;
        return true;
    }

    /** True if the tree holds the vendor library for the given version. */
    static boolean libraryComplete(File root, String version) {
        // Example: version "19662e4c4a25" checks root/v-19662e4c4a25/dmsh_vk.lib.
        return new File(new File(root, "v-" + version), "dmsh_vk.lib").isFile();
    }

    /**
     * The entries to redo: each entry done but not done before that deletes an entry which is
     * not done, then, until nothing changes, every done entry that a picked entry deletes.
     */
    static boolean[] redo(boolean[] done, boolean[] before, int[][] deletes) {
        // All three arrays are indexed by entry, and deletes[i] holds entry indexes into done.
        // Example: done {T,T,F}, before {F,T,F}, deletes[0] {1,2}. Entry 0 is newly done and
        // deletes undone entry 2, so it is picked. The closure then picks entry 1, a done entry
        // that 0 deletes, giving {T,T,F}.
        int n = done.length;
        boolean[] pick = new boolean[n];
        for (int i = 0; i < n; i++)
            if (done[i] && !before[i] && deletes[i] != null)
                for (int m : deletes[i])
                    if (!done[m]) { pick[i] = true; break; }
        // Close over the done entries that picked entries delete.
        for (boolean grew = true; grew; ) {
            grew = false;
            for (int i = 0; i < n; i++) if (pick[i] && deletes[i] != null)
                for (int m : deletes[i])
                    if (done[m] && !pick[m]) { pick[m] = true; grew = true; }
        }
        return pick;
    }

    /** The results folder: the tree's own xlate folder if present, else the cache's per-title one. */
    static File results(File root, File cache, String titleId) {
        File path = new File(root, "xlate");
        // The tree's folder wins only when it exists as a directory; otherwise the cache path is
        // returned even if it does not exist.
        if (path.isDirectory()) return path;
        return new File(cache, "xlate/" + titleId);
    }

    /** Both folders that may hold results: the tree's xlate folder and the cache's per-title one. */
    static List<File> resultFolders(File root, File cache, String titleId) {
        // Both paths are returned whether or not they exist, in a fixed-size list.
        return Arrays.asList(new File(root, "xlate"), new File(cache, "xlate/" + titleId));
    }

    /** Delete a tree without following symbolic links; the marker goes first. */
    static void deleteTree(File root) {
        // For a symbolic-link root, only the final root.delete() runs, which removes the link
        // itself.
        if (!Files.isSymbolicLink(root.toPath())) new File(root, MARKER).delete();
        File[] entries = Files.isSymbolicLink(root.toPath()) ? null : root.listFiles();
        if (entries != null)
            for (File entry : entries) {
                // isDirectory follows links, but the recursive call's own link check keeps it from
                // descending into the target.
                if (entry.isDirectory()) deleteTree(entry);
                else entry.delete();
            }
        // Failed deletes are ignored here; only delete(File) reports a marker that stays.
        root.delete();
    }
}
