package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Installing a game mod: the zip a player downloads becomes a folder of files
// overlaid on the game's romfs at launch, under mods/<game>/.
// Everything here is pure file work — no window, no engine.
final class Mods {
    private Mods() {}

    // A mod may be large, but not unbounded: a corrupt download must not fill the phone.
    static final long MAX_BYTES = 6L * 1024 * 1024 * 1024;   // 6 GiB
    static final int MAX_FILES = 200_000;

    // the folder holding one game's mods
    static File root(File gameFilesRoot, String gameKey) {
        return new File(new File(gameFilesRoot, "mods"), gameKey);
    }

    // A mod's folder name: free text from the user and from a file name, so it
    // is reduced to something that can never escape, hide, or blow up a path.
    static String safeName(String raw) {
        String s = raw == null ? "" : raw;
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        if (s.toLowerCase(Locale.ROOT).endsWith(".zip")) s = s.substring(0, s.length() - 4);
        // For example, "Download/TOTK 1.2.zip" becomes "TOTK 1.2".
        s = s.replaceAll("[^A-Za-z0-9 ._()+\\-]", "_").trim();
        while (s.startsWith(".")) s = s.substring(1);       // no hidden/".." names
        if (s.length() > 60) s = s.substring(0, 60).trim();
        return s.isEmpty() ? "mod" : s;
    }

    // The installed mods, sorted by name so the overlay order stays the same
    // between launches.
    static List<File> list(File modsDir) {
        File[] dirs = modsDir.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) return Collections.emptyList();
        // Sorting ignores case, so "a" and "B" keep the same order on every launch.
        Arrays.sort(dirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return Arrays.asList(dirs);
    }

    // The DM_ROMFS_OVERLAY value for a launch: the enabled mods' folders,
    // colon-separated. "" when nothing is on.
    static String overlay(File modsDir, Set<String> disabled) {
        StringBuilder sb = new StringBuilder();
        for (File d : list(modsDir)) {
            if (disabled.contains(d.getName())) continue;
            if (sb.length() > 0) sb.append(':');
            sb.append(d.getPath());
        }
        return sb.toString();
    }

    // Append overlay dirs to an env list: appended to an existing
    // DM_ROMFS_OVERLAY entry, otherwise a new entry.
    // `dirs` is colon-separated; "" is a no-op.
    static void addTo(java.util.List<String> envList, String dirs) {
        if (dirs.isEmpty()) return;
        // The search runs from the end, so if there are several entries, the last one is extended.
        for (int i = envList.size() - 1; i >= 0; i--) {
            if (envList.get(i).startsWith("DM_ROMFS_OVERLAY=")) {
                envList.set(i, envList.get(i) + ":" + dirs);
                return;
            }
        }
        envList.add("DM_ROMFS_OVERLAY=" + dirs);
    }

    static int on(File modsDir, Set<String> disabled) {
        int n = 0;
        for (File d : list(modsDir)) if (!disabled.contains(d.getName())) n++;
        return n;
    }

    // A folder name some archives nest everything under instead of carrying the
    // files at their own root.
    private static boolean wrapper(String name, String modName) {
        return name.equalsIgnoreCase("romfs")
                || name.matches("[0-9][0-9.]*")          // a version folder
                || name.equalsIgnoreCase(modName);
    }

    static final class Imported {
        final File dir;      // the installed folder
        final int files;
        Imported(File dir, int files) { this.dir = dir; this.files = files; }
    }

    // Install a downloaded zip: unzip into a staging folder, peel single-folder
    // wrappers, then land under a name that does not collide (two downloads of
    // "TOTK 1.2.zip" → "TOTK 1.2" and "TOTK 1.2 2"). Throws with a message the
    // user can act on.
    static Imported importZip(InputStream zip, File modsDir, String displayName)
            throws IOException {
        String name = safeName(displayName);
        if (!modsDir.isDirectory() && !modsDir.mkdirs())
            throw new IOException("the mods folder cannot be made");
        // The staging folder starts with ".", so list() never shows it as a mod if it is left
        // behind.
        File staging = new File(modsDir, ".import-" + System.nanoTime());
        if (!staging.mkdir())
            throw new IOException("the mods folder cannot be written");
        try {
            int n = extract(zip, staging);
            if (n == 0) throw new IOException("the zip has no files");
            // peel wrappers: while everything sits inside exactly one folder
            // that looks like a wrapper, that folder is the mod
            File root = staging;
            // At most four wrapper levels are peeled. For example, "romfs/1.2/<files>" lands as
            // <files>.
            for (int depth = 0; depth < 4; depth++) {
                // Finder leftovers do not count as a second child, so they cannot block peeling.
                File[] kids = root.listFiles(k -> !k.getName().equals("__MACOSX")
                        && !k.getName().equals(".DS_Store"));
                if (kids == null || kids.length != 1 || !kids[0].isDirectory()) break;
                if (!wrapper(kids[0].getName(), name)) break;
                root = kids[0];
            }
            String dest = name;
            // The first free name is used: "name", then "name 2", "name 3" and so on.
            for (int i = 2; new File(modsDir, dest).exists(); i++) dest = name + " " + i;
            File out = new File(modsDir, dest);
            if (!root.renameTo(out)) throw new IOException("the mod cannot be placed");
            return new Imported(out, n);
        } finally {
            // This runs whether or not the import worked. If the whole staging folder was moved
            // into place, there is nothing left here to delete.
            deleteTree(staging);
        }
    }

    // Extract with the limits a hostile or corrupt zip deserves: count, size,
    // and no entry may escape via ".." or an absolute path.
    private static int extract(InputStream zip, File staging) throws IOException {
        byte[] buf = new byte[64 * 1024];
        int files = 0;
        long bytes = 0;
        // The separator is added so that a sibling folder such as "<staging>x" does not pass the
        // prefix check.
        String canon = staging.getCanonicalPath() + File.separator;
        try (ZipInputStream zin = new ZipInputStream(zip)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
                String name = e.getName().replace('\\', '/');
                if (name.startsWith("__MACOSX/") || name.endsWith(".DS_Store")) continue;
                // Absolute and drive-letter paths are refused outright, before the canonical
                // check.
                if (name.startsWith("/") || name.matches("^[A-Za-z]:.*"))
                    throw new IOException("a path outside the mod: " + e.getName());
                File out = new File(staging, name);
                if (!out.getCanonicalPath().startsWith(canon))
                    throw new IOException("a path outside the mod: " + e.getName());
                // Directory entries only create folders and do not count toward MAX_FILES.
                if (e.isDirectory()) { out.mkdirs(); continue; }
                if (++files > MAX_FILES) throw new IOException("more than 200000 files");
                File p = out.getParentFile();
                if (p != null && !p.isDirectory() && !p.mkdirs())
                    throw new IOException("a folder cannot be made");
                try (OutputStream os = Files.newOutputStream(out.toPath())) {
                    for (int n; (n = zin.read(buf)) > 0;) {
                        // The byte count is uncompressed and adds up across all entries, so many
                        // small files are still held to 6 GiB in total.
                        bytes += n;
                        if (bytes > MAX_BYTES) throw new IOException("more than 6 GB");
                        os.write(buf, 0, n);
                    }
                }
            }
        }
        return files;
    }

    static void remove(File modsDir, String name) {
        // Only a plain, non-hidden child name of modsDir can be removed. Anything else is ignored.
        if (name == null || name.isEmpty() || name.contains("/") || name.startsWith("."))
            return;
        deleteTree(new File(modsDir, name));
    }

    static void deleteTree(File d) {
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        d.delete();
    }

    // Disabled mods, as one newline-joined, sorted string of folder names.
    static String encodeOff(Set<String> disabled) {
        // The names are sorted, so the same set always encodes to the same string.
        return String.join("\n", new TreeSet<>(disabled));
    }

    static Set<String> decodeOff(String s) {
        Set<String> out = new TreeSet<>();
        if (s == null) return out;
        // Empty lines are skipped, so "" decodes to an empty set.
        for (String line : s.split("\n")) if (!line.isEmpty()) out.add(line);
        return out;
    }

    static int countFiles(File dir) {
        File[] kids = dir.listFiles();
        if (kids == null) return 0;
        int n = 0;
        for (File k : kids) n += k.isDirectory() ? countFiles(k) : 1;
        return n;
    }

    static List<String> names(File modsDir) {
        List<String> out = new ArrayList<>();
        for (File d : list(modsDir)) out.add(d.getName());
        return out;
    }
}
