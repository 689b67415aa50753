package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The save archive: writing a backup folder with its manifest to a zip,
 * checking a zip against that manifest, and unpacking a zip under a folder
 * with a guard against entries outside it, duplicate entries and archives
 * that are too large. Stateless.
 */
final class SaveZip {

    /** Largest number of files an archive may hold. */
    static final int MAX_FILES = 100_000;
    /** Largest total size, in bytes, an archive may unpack to. */
    static final long MAX_BYTES = 4L << 30;

    private SaveZip() {}

    /** The app-private folder of a profile's backups. */
    static File appBackups(File appFiles, String profile) {
        return new File(appFiles, "save-backups/" + profile);
    }

    /**
     * Whether a backup is offered for export: always when {@code mirrored} is
     * false, otherwise only when it lies in the app's own files.
     */
    static boolean export(File backup, File appFiles, boolean mirrored) {
        return !mirrored || CopyPlan.inApp(appFiles, backup.getPath());
    }

    /**
     * Whether anything can be written under a folder: the nearest existing
     * ancestor is tested, so this works for a folder not created yet.
     */
    static boolean writable(File root) {
        // The path is made absolute first, so a relative path still has parents to climb; the loop
        // ends after the filesystem root, whose parent is null.
        for (File dir = root.getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            // The first existing ancestor decides alone; a plain file in the way gives false.
            if (dir.exists()) return dir.isDirectory() && dir.canWrite();
        }
        return false;
    }

    /** The archive name: the build label in a flat, portable filename. */
    static String zipName(String profile, String label) {
        // Only the label is mapped: with profile "main", the label "1.2 (b5)" gives
        // "save-main-1.2__b5_.zip".
        return "save-" + profile + "-" + label.replaceAll("[^0-9A-Za-z._-]", "_") + ".zip";
    }

    /**
     * Writes the whole backup folder to {@code out} beneath its own name, plus
     * the backup's manifest as a sibling entry. Fails when the manifest is gone.
     */
    static void write(File backup, OutputStream out) throws IOException {
        File manifest = new File(backup.getParentFile(),
                backup.getName() + ".manifest.tsv");
        // This is checked before the ZipOutputStream exists, so a missing manifest writes nothing
        // to out.
        if (!manifest.isFile()) {
            throw new IOException("the backup " + backup + " has no manifest");
        }
        ZipOutputStream zip = new ZipOutputStream(out);
        byte[] buf = new byte[64 * 1024];
        // The manifest goes first, at the top level beside the folder, under the same name check()
        // and importRoot() look for.
        put(zip, manifest.getName(), manifest, buf);
        // The folder has its own entry, so an empty backup still unpacks to its folder.
        zip.putNextEntry(new ZipEntry(backup.getName() + "/"));
        zip.closeEntry();
        for (Map.Entry<String, File> f : PackZip.files(backup).entrySet()) {
            put(zip, backup.getName() + "/" + f.getKey(), f.getValue(), buf);
        }
        // The folders too, so an empty folder survives the round trip.
        List<String> dirs = new ArrayList<>();
        dirs(backup, "", dirs);
        for (String folder : dirs) {
            zip.putNextEntry(new ZipEntry(backup.getName() + "/" + folder + "/"));
            zip.closeEntry();
        }
        // finish() writes the central directory without closing out, which stays the caller's to
        // close.
        zip.finish();
        zip.flush();
    }

    /**
     * Depth first, each folder before its children, joined with '/' whatever the platform
     * separator. A null listing (not a folder, or an I/O error) adds nothing.
     */
    private static void dirs(File parent, String prefix, List<String> out) {
        File[] children = parent.listFiles(File::isDirectory);
        if (children == null) return;
        for (File child : children) {
            String path = prefix.isEmpty() ? child.getName() : prefix + "/" + child.getName();
            out.add(path);
            dirs(child, path, out);
        }
    }

    private static void put(ZipOutputStream zip, String entry, File file, byte[] buf)
            throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) zip.write(buf, 0, n);
        }
        zip.closeEntry();
    }

    /**
     * Verifies the archive in {@code stream} against the backup's manifest:
     * {@code null} when the archive holds exactly the backup, otherwise the
     * reason it does not. Streamed, so a large save is never held whole in
     * memory.
     */
    static String check(InputStream stream, File backup) throws IOException {
        SaveStore.Manifest manifest = SaveStore.readManifest(new File(backup.getParentFile(),
                backup.getName() + ".manifest.tsv"));
        // Each value takes the manifest's form: "d" for a folder, or "f <64 hex digits of SHA-256>
        // <size>" for a file, so a 3-byte file ends in " 3".
        TreeMap<String, String> seen = new TreeMap<>();
        String prefix = backup.getName() + "/";
        ZipInputStream zip = new ZipInputStream(stream);
        byte[] buf = new byte[64 * 1024];
        boolean manifestSeen = false;
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String name = e.getName();
            // Only the manifest's name at the top level is recognised; its contents are not
            // compared here.
            if (name.equals(backup.getName() + ".manifest.tsv")) {
                manifestSeen = true;
                continue;
            }
            // Entries outside the backup folder, and the folder's own entry, are skipped and never
            // reported as extra.
            if (!name.startsWith(prefix) || name.length() == prefix.length()) continue;
            String rel = name.substring(prefix.length());
            if (e.isDirectory()) {
                // The trailing '/' is dropped so that folder keys look like file keys.
                seen.put(rel.substring(0, rel.length() - 1), "d");
                continue;
            }
            MessageDigest sha = Nup.sha256();
            long size = 0;
            for (int n; (n = zip.read(buf)) > 0; ) {
                sha.update(buf, 0, n);
                size += n;
            }
            // When a name repeats in the archive, the later entry replaces the earlier one here.
            seen.put(rel, "f " + hex(sha.digest()) + " " + size);
        }
        if (!manifestSeen) return "the manifest is missing";
        // Every manifest entry must be present with an equal value; only the first mismatch found
        // is reported.
        for (Map.Entry<String, String> want : manifest.entries.entrySet()) {
            String got = seen.get(want.getKey());
            if (got == null) return want.getKey() + " is missing";
            if (!got.equals(want.getValue())) return want.getKey() + " differs";
        }
        // The TreeMap reports the alphabetically first extra entry.
        for (String extra : seen.keySet()) {
            if (!manifest.entries.containsKey(extra)) return extra + " is extra";
        }
        return null;
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Two lowercase digits per byte, so a SHA-256 digest gives 64 characters; Locale.ROOT
        // keeps them ASCII.
        for (byte b : bytes) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return s.toString();
    }

    /**
     * The name an entry writes as, or an error that imports nothing: nothing of
     * a hostile archive may land outside its folder, and a name that means
     * outside should be said, not quietly mapped somewhere harmless.
     */
    static String safeName(String name) throws IOException {
        String reason = "the zip has an entry outside its folder (" + name
                + "), so nothing of it is imported";
        // Backslashes, a leading '/', NUL and a drive prefix such as "C:" are refused outright.
        if (name.isEmpty() || name.indexOf('\\') >= 0 || name.startsWith("/")
                || name.indexOf('\0') >= 0 || name.matches("^[A-Za-z]:.*")) {
            throw new IOException(reason);
        }
        // Only one trailing slash is removed: "a//" becomes "a/", whose empty last part is refused
        // below.
        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        // The limit -1 keeps trailing empty parts, so "a/b/" can never slip through as ["a", "b"].
        for (String part : name.split("/", -1)) {
            if (part.isEmpty() || part.equals("..") || part.equals(".")) {
                throw new IOException(reason);
            }
        }
        return name;
    }

    /**
     * Unpacks {@code stream} under {@code root}, creating it, and returns the
     * number of files written. An entry the guard refuses leaves the files of
     * earlier entries on disk; no existing file is ever replaced.
     */
    static int unpack(InputStream stream, File root) throws IOException {
        // root is created before its canonical path is taken, so that path names the real folder.
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("cannot make " + root);
        }
        // The appended separator keeps a sibling such as "/x/rootB" from passing as inside
        // "/x/root".
        String under = root.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(stream);
        byte[] buf = new byte[64 * 1024];
        int files = 0;
        long bytes = 0;
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String name = safeName(e.getName());
            File target = new File(root, name);
            // This second check runs on canonical paths, so a link already under root that leads
            // elsewhere is refused even after safeName() accepts the name.
            if (!target.getCanonicalPath().startsWith(under)) {
                throw new IOException("the zip has an entry outside its folder ("
                        + e.getName() + "), so nothing of it is imported");
            }
            // Folders count toward neither limit, and one that already exists is accepted.
            if (e.isDirectory()) {
                if (!target.isDirectory() && !target.mkdirs()) {
                    throw new IOException("cannot make " + target);
                }
                continue;
            }
            // The count rises before anything is created, so the file beyond the 100,000th is
            // never written.
            if (++files > MAX_FILES) {
                throw new IOException("the zip has more than " + MAX_FILES
                        + " files: it is not a save");
            }
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot make " + parent);
            }
            // An existing file means the name came twice in this archive or was already under
            // root; both are refused.
            if (target.exists()) {
                throw new IOException("the zip has " + name + " twice");
            }
            try (OutputStream out = new FileOutputStream(target)) {
                for (int n; (n = zip.read(buf)) > 0; ) {
                    // The total counts bytes as they are actually read, not the sizes the entries
                    // declare. The file in progress stays on disk with what was written before the
                    // limit.
                    bytes += n;
                    if (bytes > MAX_BYTES) {
                        throw new IOException("the zip unpacks to more than "
                                + (MAX_BYTES >> 30) + " GiB: it is not a save");
                    }
                    out.write(buf, 0, n);
                }
            }
        }
        // An archive of folders alone passes as long as something now stands under root.
        if (files == 0 && list(root).isEmpty()) {
            throw new IOException("the zip is empty");
        }
        return files;
    }

    private static List<File> list(File dir) {
        List<File> out = new ArrayList<>();
        File[] listed = dir.listFiles();
        if (listed != null) for (File f : listed) out.add(f);
        // Sorting by name makes importRoot() independent of listing order; "x" sorts before
        // "x_device", which the sibling test relies on.
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    /**
     * The folder that holds the backup inside an unpacked archive: a folder
     * named after a single manifest beside it, else the folder reached through
     * a single wrapper folder (or a folder and its {@code _device} sibling),
     * laid out by {@link #backupLayout}.
     */
    static File importRoot(File unpacked) throws IOException {
        List<File> entries = list(unpacked);
        List<File> manifests = new ArrayList<>();
        List<File> folders = new ArrayList<>();
        for (File e : entries) {
            if (e.isFile() && e.getName().endsWith(".manifest.tsv")) {
                manifests.add(e);
            }
            if (e.isDirectory()) folders.add(e);
        }
        // The flat layout, manifest first: a build folder named after its
        // manifest, beside it.
        if (manifests.size() == 1) {
            String name = manifests.get(0).getName();
            // For example, "b1.manifest.tsv" marks the folder "b1".
            File mark = new File(unpacked, name.substring(0,
                    name.length() - ".manifest.tsv".length()));
            if (mark.isDirectory()) return mark;
        }
        // Descend through a single wrapper folder, or into the first of a
        // folder and its "_device" sibling.
        if (entries.size() == 1 && folders.size() == 1) {
            unpacked = folders.get(0);
        } else if (entries.size() == 2 && folders.size() == 2
                && folders.get(1).getName().equals(folders.get(0).getName() + "_device")) {
            unpacked = folders.get(0);
        }
        return backupLayout(unpacked);
    }

    /**
     * A folder holding only {@code main} (and possibly {@code device}) is
     * renamed to the layout the copy expects: {@code main} becomes
     * {@code <folder>.save} beside it, {@code device} its device folder.
     * Any other folder is returned as it is.
     */
    private static File backupLayout(File folder) throws IOException {
        boolean hasMain = false;
        // Set by anything other than a folder named main or device, files included.
        boolean hasOther = false;
        for (File c : list(folder)) {
            if (c.isDirectory() && c.getName().equals("main")) hasMain = true;
            else if (c.isDirectory() && c.getName().equals("device")) continue;
            else hasOther = true;
        }
        if (!hasMain || hasOther) return folder;
        // For a folder ".../x", main becomes ".../x.save".
        File save = new File(folder.getParentFile(), folder.getName() + ".save");
        File saveDevice = SaveStore.device(save);
        // Both targets are checked before anything moves, so nothing existing is overwritten. If
        // the device move below fails, main has already been moved.
        if (save.exists() || saveDevice.exists()) {
            throw new IOException("cannot lay out " + folder);
        }
        if (!new File(folder, "main").renameTo(save)) {
            throw new IOException("cannot move " + new File(folder, "main"));
        }
        File device = new File(folder, "device");
        if (device.isDirectory() && !device.renameTo(saveDevice)) {
            throw new IOException("cannot move " + device);
        }
        return save;
    }
}
