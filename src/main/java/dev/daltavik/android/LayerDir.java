package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Where a shader layer lives, and its cleanup.
 */
final class LayerDir {

    static final String NAME = "layer";
    /** Other versions' layers unused this long (30 days) are removed. */
    static final long OTHER_KEEP_MS = 2592000000L;
    static final String TEMP_NAME = "shader_layer";

    private LayerDir() {}

    /**
     * Layer folder inside the pack root, under shaders/layer. The app's
     * private folder is only the fallback when the pack folder cannot be
     * made or written. An older private layer is carried over once.
     */
    static File resolve(File root, File private_) {
        File old = new File(private_, TEMP_NAME);
        File dir = new File(new File(root, "shaders"), NAME);
        // The second isDirectory check covers mkdirs returning false because the folder appeared
        // in the meantime.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            // Fall back to the private folder.
            return old;
        }
        // A pack folder that exists but cannot be written also falls back, and no migration is
        // tried then.
        if (!dir.canWrite()) return old;
        if (old.isDirectory()) migrate(old, dir);
        return dir;
    }

    /** Whether the layer folder is not the private fallback. */
    static boolean inPack(File dir, File private_) {
        // This compares paths with File.equals, so both arguments must be built the same way as in
        // resolve.
        return !dir.equals(new File(private_, TEMP_NAME));
    }

    /**
     * Move the old layer folder once, only when the new one is empty.
     * The empty target is removed first so the rename can take its place.
     */
    static boolean migrate(File old, File dir) {
        // list() returns null when the target does not exist or cannot be listed; both cases count
        // as empty.
        String[] has = dir.list();
        if (has != null && has.length > 0) return false;
        if (!old.isDirectory()) return false;
        // With a null listing there is nothing to delete, so the rename is tried straight away.
        if (has != null && !dir.delete()) return false;
        if (old.renameTo(dir)) return true;
        // The target goes back after a failed move.
        dir.mkdirs();
        return false;
    }

    /**
     * Clear leftovers of stopped builds, then drop other versions' layers
     * unused for 30 days, then the oldest other ones while the folder is past
     * its quota. Returns a note of what went, empty when nothing did.
     */
    static String tidy(File dir, String version) {
        return tidy(dir, version, System.currentTimeMillis(), -1);
    }

    static String tidy(File dir, String version, long now, long space) {
        if (LayerPending.building(dir, now)) {
            // Nothing is touched while a build runs.
            return "";
        }
        File lib = new File(dir, "lib");
        // Only directories named "v-..." count as version layers; other entries under lib are
        // never touched here.
        File[] libs = lib.listFiles((d, n) ->
                n.startsWith("v-") && new File(d, n).isDirectory());
        // With a missing or unreadable lib folder, nothing is cleaned, not even leftovers.
        if (libs == null) return "";
        StringBuilder out = new StringBuilder();
        int debris = 0;
        int stale = 0;
        int squeezed = 0;
        for (File v : libs) {
            if (new File(v, "dmsh_vk.lib.tmp").delete()) debris++;
            File res = new File(v, "results");
            File[] tmp = res.listFiles((d, n) -> n.endsWith(".tmp"));
            if (tmp != null) {
                for (File t : tmp) if (t.delete()) debris++;
            }
        }
        List<File> others = new ArrayList<>();
        for (File v : libs) {
            // The current version is matched by its exact folder name "v-" + version.
            if (!v.getName().equals("v-" + version)) others.add(v);
        }
        // The current version's layer is never swept.
        others.sort(Comparator.comparingLong(LayerDir::touched));
        // Other versions' layers idle for 30 days go.
        Iterator<File> it = others.iterator();
        while (it.hasNext()) {
            File v = it.next();
            // The comparison is strict: 2592000000 ms = 30 × 24 × 3600 × 1000, so a layer idle for
            // exactly 30 days stays.
            if (now - touched(v) > OTHER_KEEP_MS) {
                deleteTree(v);
                it.remove();
                stale++;
            }
        }
        if (!others.isEmpty()) {
            // "used" counts lib only for this version's folder, while "all" counts every byte in
            // the folder.
            long used = LayerGuard.usage(dir, version);
            long all = LayerGuard.usage(dir, null);
            // A non-negative space is used as given; a negative one means the volume is measured
            // now.
            long free = space >= 0 ? space : dir.getUsableSpace();
            long quota = LayerGuard.quota(used, free,
                    new File(new File(lib, "v-" + version),
                            "dmsh_vk.lib").length());
            // Oldest first, until the folder fits its quota again.
            for (File v : others) {
                if (all <= quota) break;
                // The size is taken before deletion, because the folder is gone afterwards.
                all -= LayerGuard.usage(v);
                deleteTree(v);
                squeezed++;
            }
        }
        if (debris > 0) {
            out.append("removed ").append(debris).append(" unfinished ")
                    .append("file").append(debris == 1 ? "" : "s")
                    .append(" of a stopped build");
        }
        if (stale > 0) {
            out.append(out.length() > 0 ? "; " : "")
                    .append("removed ").append(stale).append(" other ")
                    .append("version").append(stale == 1 ? "'s" : "s'")
                    .append(" layer, unused for 30 days");
        }
        if (squeezed > 0) {
            out.append(out.length() > 0 ? "; " : "")
                    .append("removed ").append(squeezed).append(" other ")
                    .append("version").append(squeezed == 1 ? "'s" : "s'")
                    .append(" layer: the folder was past its quota");
        }
        return out.toString();
    }

    /** Last build touch of a layer: newest modification of the folder and its key files. */
    static long touched(File dir) {
        // The folder's own time counts too, so a layer without key files still has an age.
        long last = dir.lastModified();
        String[] files = {"dmsh_vk.lib", "built.tsv", "layer_state.json",
                "results"};
        for (String f : files) {
            last = Math.max(last, new File(dir, f).lastModified());
        }
        return last;
    }

    /**
     * This is best effort: failed deletes are ignored and the sweep goes on.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteTree(k);
        }
        f.delete();
    }
}
