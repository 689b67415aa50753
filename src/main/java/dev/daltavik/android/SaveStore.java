package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps a game's save aside as a backup and puts a backup back in its place.
 *
 * <p>A save is two sibling folders: the main save and, beside it, the device save
 * ({@link #DEVICE_SUFFIX}). Backups and restores move the two together, under one lock.</p>
 *
 * <p>A backup is copied into a {@link #PARTIAL} folder, proven against the save, then its
 * manifest is written and the folder is renamed to its final name. A restore copies each
 * part of the backup into a {@link #RESTORE_SUFFIX} folder beside the part and proves it,
 * records all parts in a {@link #SET_SUFFIX} list and in per-part {@code .pendN} markers,
 * and only then swaps each part in. After a crash, {@link #recover} completes every swap
 * whose marker names a folder a swap of that part may use.</p>
 */
final class SaveStore {

    /** The folder beside a main save holding the console's device save. */
    static final String DEVICE_SUFFIX = "_device";
    /** Stable part names for backups, manifests and the English messages. */
    static final String MAIN = "main";
    static final String DEVICE = "device";

    /** Name suffix of the automatic backup taken before a restore. */
    static final String BEFORE_RESTORE = "-before-restore";
    /** The built copy of a backup, beside its part, until it is put in place. */
    static final String RESTORE_SUFFIX = ".restore";
    /**
     * Suffix of a backup's manifest: the sha256 of every file, so a backup is proven before it
     * is kept and proven again before it is restored.
     */
    static final String MANIFEST = ".manifest.tsv";
    /**
     * Prefix of a folder that becomes a backup only once it is complete: the working folder
     * of a backup in progress, or one whose run was interrupted. Never part of a listing.
     */
    static final String PARTIAL = ".partial-";
    /** Suffix of the save's lock file, held while the save is in use. */
    static final String LOCK_SUFFIX = ".lock";
    /** Plural marker listing all parts of one restore. */
    static final String SET_SUFFIX = ".restore-set";
    /** The suffixes a folder swapped into a part may carry after the part's name. */
    static final String[] SWAP_SOURCES = {".new", ".re", RESTORE_SUFFIX};
    /** Working folders beside a part, never restored from. */
    private static final String[] SIBLINGS = {".new", ".re", ".work", ".old", RESTORE_SUFFIX};

    /**
     * Every manifest must start with this line; readManifest refuses a file that starts otherwise.
     */
    private static final String HEAD = "# daltavik save backup 1";

    /** Age after which leftovers of an interrupted backup are cleared. */
    static final long STALE_MS = 86_400_000L; // 24 h

    /**
     * Lock channels opened by this process (canonical lock-file path mapped to channel), and
     * the keys whose locks this process holds: a second lock on the same file from the same
     * process would not exclude.
     */
    private static final Map<String, FileChannel> CHANNELS = new HashMap<>();
    private static final Set<String> HELD = new HashSet<>();

    private SaveStore() {
    }

    /** The device-save folder beside a game's user save. */
    static File device(File save) {
        // For example, "/data/g/save" gives "/data/g/save_device".
        return new File(save.getPath() + DEVICE_SUFFIX);
    }

    /** The present parts of a game's save: main always, device only when it exists. */
    static Map<String, File> parts(File save) {
        LinkedHashMap<String, File> parts = new LinkedHashMap<>();
        parts.put(MAIN, save);
        // Main comes first and device second, and backups and restores handle the parts in that
        // order.
        if (device(save).isDirectory()) parts.put(DEVICE, device(save));
        return parts;
    }

    /** The save folder's lock file: beside it, never inside what a backup or restore copies. */
    static File lockFile(File folder) {
        // The path is made absolute so the lock file and its key do not depend on the working
        // folder: "/data/g/save" gives "/data/g/save.lock".
        return new File(folder.getAbsoluteFile().getPath() + LOCK_SUFFIX);
    }

    /**
     * Takes the save folder's exclusive lock, or returns null when it is held, by this
     * process or by another. The channel is kept open so later locks reuse it.
     */
    static Lock tryLock(File folder) throws IOException {
        File f = lockFile(folder);
        String key = canon(f);
        synchronized (CHANNELS) {
            // A FileLock excludes other processes only. Inside one process a second lock on the
            // same file would overlap, so the keys of locks this process holds are tracked and
            // refused here.
            if (HELD.contains(key)) return null;
            FileChannel channel = CHANNELS.get(key);
            if (channel == null || !channel.isOpen()) {
                File parent = f.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                // One channel per lock file stays open for the life of the process, because
                // closing a channel to a file can release every lock the process holds on that
                // file.
                channel = new RandomAccessFile(f, "rw").getChannel();
                CHANNELS.put(key, channel);
            }
            FileLock fl;
            try {
                fl = channel.tryLock();
            } catch (java.nio.channels.OverlappingFileLockException e) {
                return null;
            }
            if (fl == null) return null;
            HELD.add(key);
            return new Lock(key, fl);
        }
    }

    /** {@link #tryLock} that throws when the save is in use. */
    static Lock lock(File folder) throws IOException {
        Lock l = tryLock(folder);
        if (l == null) throw new IOException("the save " + folder + " is in use: its game is "
            + "running (stop it first) or a backup or restore of it is working");
        return l;
    }

    /** True when the save folder's lock is held right now. Only a hint: the lock can come
     * free between this check and any use. */
    static boolean inUse(File folder) {
        try {
            Lock l = tryLock(folder);
            boolean busy = (l == null);
            if (l != null) l.close();
            return busy;
        } catch (IOException e) {
            // A lock file that cannot be opened or created reads as "not in use"; a later lock()
            // then throws that error.
            return false;
        }
    }

    /** A held lock; closing it releases it. */
    static final class Lock implements AutoCloseable {
        private final String key;
        private final FileLock lock;

        private Lock(String key, FileLock lock) {
            this.key = key;
            this.lock = lock;
        }

        @Override
        public void close() {
            synchronized (CHANNELS) {
                try {
                    // Only the lock is released. The channel stays open in CHANNELS for the next
                    // tryLock.
                    lock.release();
                } catch (IOException ignored) {
                }
                HELD.remove(key);
            }
        }
    }

    /**
     * A save folder's content: each relative path mapped to {@code d} for a folder or
     * {@code f <sha256> <size>} for a file, so an empty folder in a save is part of it,
     * with the file and byte totals.
     */
    static final class Manifest {
        final TreeMap<String, String> entries = new TreeMap<>();
        long bytes;
        int files;
        /**
         * Empty until a backup records the save's absolute path.
         */
        String source = "";
        /** Format: 2 keeps entries under their part names; 1 (no layout line) holds the
         * main save alone. */
        int layout = 2;

        /** The first difference between the two (paths, kinds and hashes), otherwise null. */
        String diff(Manifest other) {
            return diff(other, false);
        }

        /** {@link #diff}, optionally comparing paths caselessly. */
        String diff(Manifest other, boolean caseless) {
            Map<String, String> mine = keyed(caseless);
            Map<String, String> theirs = other.keyed(caseless);
            for (Map.Entry<String, String> e : mine.entrySet()) {
                String o = theirs.get(e.getKey());
                if (o == null) return e.getKey() + " is missing";
                if (!o.equals(e.getValue())) return e.getKey() + " differs";
            }
            for (String path : theirs.keySet()) {
                if (!mine.containsKey(path)) return path + " is extra";
            }
            return null;
        }

        private Map<String, String> keyed(boolean caseless) {
            if (!caseless) return entries;
            TreeMap<String, String> m = new TreeMap<>();
            for (Map.Entry<String, String> e : entries.entrySet()) {
                // Paths that differ only in case collapse into one key, and the later one in
                // sorted order wins. "A.sav" and "a.sav" thus compare as a single entry.
                m.put(e.getKey().toLowerCase(java.util.Locale.ROOT), e.getValue());
            }
            return m;
        }

        /** The entries under one part, with the part's prefix stripped off. */
        Manifest sub(String part) {
            Manifest m = new Manifest();
            String prefix = part.isEmpty() ? "" : part + "/";
            for (Map.Entry<String, String> e : entries.entrySet()) {
                // The part's own "d" entry is left out: "main" does not start with "main/", and a
                // key equal to the prefix is skipped. For example, with part "main",
                // "main/slot1/data" becomes "slot1/data". An empty part keeps every entry.
                if (e.getKey().startsWith(prefix) && e.getKey().length() != prefix.length()) {
                    m.entries.put(e.getKey().substring(prefix.length()), e.getValue());
                    if (e.getValue().startsWith("f ")) {
                        m.files++;
                        // The size is the last space-separated field of "f <sha256> <size>".
                        m.bytes += Long.parseLong(e.getValue().substring(e.getValue().lastIndexOf(' ') + 1));
                    }
                }
            }
            return m;
        }

        void add(String part, Manifest sub) {
            // The part itself is recorded as a folder, so a present but empty part still shows in
            // a diff against a manifest that lacks it.
            entries.put(part, "d");
            for (Map.Entry<String, String> e : sub.entries.entrySet()) {
                entries.put(part + "/" + e.getKey(), e.getValue());
            }
            files += sub.files;
            bytes += sub.bytes;
        }
    }

    static Manifest scan(File dir) throws IOException {
        Manifest m = new Manifest();
        if (!dir.isDirectory()) throw new IOException(dir + " is not a folder");
        scan(dir, "", m);
        return m;
    }

    /** All parts scanned as one manifest, each under its stable part name. */
    static Manifest scanParts(Map<String, File> parts) throws IOException {
        Manifest m = new Manifest();
        for (Map.Entry<String, File> e : parts.entrySet()) {
            m.add(e.getKey(), e.getValue().isDirectory() ? scan(e.getValue()) : new Manifest());
        }
        return m;
    }

    private static void scan(File dir, String rel, Manifest m) throws IOException {
        String[] names = dir.list();
        if (names == null) throw new IOException("cannot list " + dir);
        // Sorted so folders are visited in a fixed order; the TreeMap orders the entries in any
        // case.
        java.util.Arrays.sort(names);
        for (String name : names) {
            File f = new File(dir, name);
            String p = rel.isEmpty() ? name : rel + "/" + name;
            // Links are refused rather than followed, so a scan never reaches outside the save
            // folder.
            if (java.nio.file.Files.isSymbolicLink(f.toPath())) {
                throw new IOException(p + " is a link: a save folder holds files and folders only");
            }
            if (java.nio.file.Files.isDirectory(f.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                m.entries.put(p, "d");
                scan(f, p, m);
            } else if (java.nio.file.Files.isRegularFile(f.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                long size = f.length();
                m.entries.put(p, "f " + sha256(f) + " " + size);
                m.bytes += size;
                m.files++;
            } else {
                throw new IOException(p + " is neither a file nor a folder");
            }
        }
    }

    static String sha256(File f) throws IOException {
        java.security.MessageDigest digest;
        try {
            digest = java.security.MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            // read returns -1 at the end of the file, which stops the loop.
            for (int n; (n = in.read(buf)) > 0; ) digest.update(buf, 0, n);
        }
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte, so the 32 digest bytes give 64 characters.
        for (byte b : digest.digest()) out.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    // ---- manifests: checked before any backup is kept or restored ----

    // Written to a .tmp file, synced, then renamed over the manifest.

    static void writeManifest(Manifest m, File out) throws IOException {
        // Layout: the HEAD line, then layout, source, files and bytes as name-tab-value lines,
        // then one line per entry. A file entry is "f", sha256, size and path; a folder entry is
        // "d" and path. Columns are tab-separated with the path last.
        StringBuilder s = new StringBuilder()
            .append(HEAD).append("\nlayout\t").append(m.layout).append("\nsource\t").append(m.source)
            .append("\nfiles\t").append(m.files).append("\nbytes\t").append(m.bytes).append('\n');
        for (Map.Entry<String, String> e : m.entries.entrySet()) {
            s.append(e.getValue().replace(' ', '\t')).append('\t').append(e.getKey()).append('\n');
        }
        File tmp = new File(out.getPath() + ".tmp");
        writeSynced(tmp, s.toString().getBytes(StandardCharsets.UTF_8));
        // The manifest appears only whole. A crash before the rename leaves a .tmp file, which
        // cleanStale removes once it is stale.
        if (!tmp.renameTo(out)) throw new IOException("cannot write " + out);
    }

    static Manifest readManifest(File f) throws IOException {
        List<String> lines = java.nio.file.Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        if (lines.isEmpty() || !lines.get(0).equals(HEAD)) {
            throw new IOException(f + " is not a save backup manifest");
        }
        Manifest m = new Manifest();
        // A manifest without a layout line is read as layout 1, while new manifests carry 2.
        m.layout = 1;
        for (String line : lines.subList(1, lines.size())) {
            // The -1 limit keeps a trailing empty column, so a source line with an empty value
            // still has two columns.
            String[] col = line.split("\t", -1);
            // The files and bytes lines are not read back; the totals are recounted from the "f"
            // lines. Unknown and malformed lines are skipped.
            if (col[0].equals("source") && col.length == 2) m.source = col[1];
            else if (col[0].equals("layout") && col.length == 2) m.layout = Integer.parseInt(col[1]);
            else if (col[0].equals("f") && col.length == 4) {
                m.entries.put(col[3], "f " + col[1] + " " + col[2]);
                m.files++;
                m.bytes += Long.parseLong(col[2]);
            } else if (col[0].equals("d") && col.length == 2) m.entries.put(col[1], "d");
        }
        return m;
    }

    /** A kept backup in listing. */
    static final class Backup {
        final File dir;
        final String name, source;
        final long bytes;
        final int files;
        /** True when the backup holds the console's device save as well. */
        final boolean device;

        Backup(File dir, Manifest m) {
            this.dir = dir;
            this.name = dir.getName();
            this.source = m.source;
            this.bytes = m.bytes;
            this.files = m.files;
            // A layout-1 backup never holds a device save.
            this.device = m.layout >= 2 && m.entries.containsKey(DEVICE);
        }

        /** True for the automatic copy saved aside before a restore. */
        boolean beforeRestore() {
            return name.contains(BEFORE_RESTORE);
        }
    }

    /** Every backup in {@code backups} with a readable manifest, newest name first. */
    static List<Backup> list(File backups) {
        ArrayList<Backup> out = new ArrayList<>();
        File[] folders = backups.listFiles(f ->
            f.isDirectory() && !f.getName().startsWith(".")); // skips .partial-* working folders
        if (folders != null) {
            // Sorted descending by name, so names that begin with a timestamp come newest first.
            java.util.Arrays.sort(folders, (a, b) -> b.getName().compareTo(a.getName()));
            for (File d : folders) {
                try {
                    out.add(new Backup(d, readManifest(new File(backups, d.getName() + MANIFEST))));
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        return out;
    }

    /**
     * The first {@code name} or {@code name-N} in {@code backups} with no backup folder,
     * manifest or partial folder of that name.
     */
    static String freeName(File backups, String name) {
        String candidate = name;
        for (int n = 2;
            new File(backups, candidate).exists()
                || new File(backups, candidate + MANIFEST).exists()
                || new File(backups, PARTIAL + candidate).exists(); n++) {
            candidate = name + "-" + n;
        }
        return candidate;
    }

    // ---- backup and restore ----

    /** The parts a restore copies from, with the manifest they are proven against. */
    static final class Source {
        Manifest manifest;
        final Map<String, File> parts = new LinkedHashMap<>();
    }

    /**
     * The parts to restore from {@code backup}. A folder with a manifest beside it is proven
     * against it first; a layout-1 manifest holds the main save alone. A folder without a
     * manifest is taken as a save, with its device save beside it when there is one.
     */
    static Source source(File backup) throws IOException {
        Source src = new Source();
        File manifestFile = new File(backup.getParentFile(), backup.getName() + MANIFEST);
        if (manifestFile.isFile()) {
            Manifest m = readManifest(manifestFile);
            // The folder is scanned and compared with its manifest before anything is copied, so a
            // damaged backup is refused while the save is still untouched.
            String diff = m.diff(scan(backup));
            if (diff != null) {
                throw new IOException("the backup " + backup + " does not match its manifest (" + diff
                    + "): it is damaged, so it is not restored");
            }
            if (m.layout >= 2) {
                for (String part : new String[]{MAIN, DEVICE}) {
                    // A layout-2 backup holds only the parts it lists, so it may restore the main
                    // save alone or the device save alone.
                    if (m.entries.containsKey(part)) src.parts.put(part, new File(backup, part));
                }
                src.manifest = m;
                return src;
            }
            src.parts.put(MAIN, backup);
            src.manifest = new Manifest();
            // A layout-1 manifest is rewrapped under the main part, so later steps read every
            // source through sub() the same way.
            src.manifest.add(MAIN, m);
            return src;
        }
        src.parts.put(MAIN, backup);
        if (device(backup).isDirectory()) src.parts.put(DEVICE, device(backup));
        src.manifest = scanParts(src.parts);
        return src;
    }

    /** The first objection against restoring from {@code src} into the save {@code save},
     * or null when there is none. */
    static String refuseSource(File src, File save) {
        for (File part : new File[]{save, device(save)}) {
            // Checked in both directions: a source inside the save, or a save inside the source.
            if (inside(src, part) || inside(part, src)) {
                return "the folder to restore from (" + src + ") and the save folder (" + part + ") overlap";
            }
            // A folder beside a part of a save is that part's working folder: a copy from
            // one of them could restore a half-finished save.
            for (String suffix : SIBLINGS) {
                if (same(src, new File(part.getPath() + suffix))) {
                    return src + " is a working folder of the save (" + suffix + "), not a save to restore";
                }
            }
        }
        return null;
    }

    /**
     * Keeps the parts of the game's save {@code save} as a copy in {@code backups}, proven
     * twice: the copy is checked against the save, and the save is checked again for changes
     * made during the copy. The save's lock is held throughout.
     */
    static Backup backup(File save, File backups, String name) throws IOException {
        try (Lock l = lock(save)) {
            return backupLocked(save, backups, name);
        }
    }

    private static Backup backupLocked(File save, File backups, String name) throws IOException {
        recoverLocked(save); // an interrupted restore or swap is finished first
        Map<String, File> parts = parts(save);
        if (!save.isDirectory() && !parts.containsKey(DEVICE)) {
            throw new IOException("there is no save folder at " + save);
        }
        // A save that has only its device folder is kept as a device-only backup.
        if (!save.isDirectory()) parts.remove(MAIN); // only the device save exists
        if (!backups.isDirectory() && !backups.mkdirs()) throw new IOException("cannot create " + backups);
        for (File part : parts.values()) {
            if (inside(backups, part) || inside(part, backups)) {
                throw new IOException("the backups folder " + backups + " and the save folder "
                    + part + " overlap");
            }
        }
        // Leftovers of interrupted backups are promoted or cleared first.
        cleanStale(backups, System.currentTimeMillis());
        name = freeName(backups, name);
        File work = new File(backups, PARTIAL + name);
        File dest = new File(backups, name);
        Manifest src = scanParts(parts);
        src.source = save.getAbsolutePath();
        try {
            if (!work.mkdirs()) throw new IOException("cannot create " + work);
            for (Map.Entry<String, File> p : parts.entrySet()) {
                copyTree(p.getValue(), new File(work, p.getKey()));
            }
            Manifest copied = scan(work);
            String diff = src.diff(copied);
            if (diff != null) throw new IOException("the copy does not match the save (" + diff + ")");
            // The save must still match what was copied: a writer during the copy is caught here.
            String changed = src.diff(scanParts(parts));
            if (changed != null) {
                throw new IOException("the save changed while it was copied (" + changed + "): "
                    + "is the game running?");
                }
            // The manifest is written before the rename. A crash between the two leaves a partial
            // folder with a matching manifest, which cleanStale later promotes to the backup.
            writeManifest(src, new File(backups, name + MANIFEST));
            if (!work.renameTo(dest)) {
                // A failed rename drops the manifest too, so no manifest is left without its
                // backup.
                new File(backups, name + MANIFEST).delete();
                throw new IOException("cannot name the backup " + dest);
            }
        } finally {
            // After a successful rename the working folder no longer exists; on any failure the
            // partial copy is removed.
            if (work.exists()) deleteTree(work);
        }
        return new Backup(dest, src);
    }

    /**
     * Handles what interrupted backups left in {@code backups} at least {@link #STALE_MS}
     * before {@code now}: a partial folder that matches its manifest becomes the backup;
     * other partial folders, manifests without their folder and leftover .tmp manifests are
     * deleted. Returns the partial folders promoted and the entries deleted.
     */
    static List<File> cleanStale(File backups, long now) {
        List<File> removed = new ArrayList<>();
        File[] items = backups.listFiles();
        if (items == null) return removed;
        // A finished working copy with a matching manifest is promoted rather than cleared.
        for (File d : items) {
            String name = d.getName();
            if (!name.startsWith(PARTIAL) || !d.isDirectory()) continue;
            // Recent partial folders are left alone because they may belong to a backup still
            // running; the save's lock does not cover the backups folder.
            if (now - d.lastModified() < STALE_MS) continue;
            String n = name.substring(PARTIAL.length());
            File manifest = new File(backups, n + MANIFEST);
            File dest = new File(backups, n);
            try {
                if (manifest.isFile() && !dest.exists()
                        && readManifest(manifest).diff(scan(d)) == null && d.renameTo(dest)) {
                    removed.add(d);
                }
            } catch (IOException | RuntimeException ignored) { // broken or missing: cleared below
            }
        }
        items = backups.listFiles();
        if (items == null) return removed;
        for (File d : items) {
            String name = d.getName();
            if (now - d.lastModified() < STALE_MS) continue;
            boolean work = name.startsWith(PARTIAL) && d.isDirectory();
            // A manifest is an orphan when no folder of its name sits beside it. This pass runs
            // after promotion, so a promoted backup's manifest is kept.
            boolean orphan = d.isFile()
                && ((name.endsWith(MANIFEST)
                    && !new File(backups, name.substring(0,
                        name.length() - MANIFEST.length())).isDirectory())
                    || name.endsWith(MANIFEST + ".tmp"));
            if (work || orphan) {
                deleteTree(d);
                removed.add(d);
            }
        }
        return removed;
    }

    /** What a restore did: the backup taken before it, the save after it, and the parts put in place. */
    static final class Restored {
        Backup before;
        Manifest now;
        /** The stable names of the parts prepared and proven, in put-in-place order. */
        List<String> parts = new ArrayList<>();
    }

    /**
     * Puts a backup's parts in place of the save, after the current save, when its folders
     * hold anything, was kept as a {@code -before-restore} backup. Every part is copied beside
     * its place and proven before any swap begins, so a refused copy never touches the save.
     * A backup without a device save is refused while the save has a device save with files.
     */
    static Restored restore(File backup, File save, File backups, String name) throws IOException {
        String refuse = refuseSource(backup, save);
        if (refuse != null) throw new IOException(refuse);
        try (Lock l = lock(save)) {
            recoverLocked(save); // an interrupted restore or swap is finished first
            Source src = source(backup);
            // Refused only when the device save holds at least one file; with an empty device
            // folder or none, a main-only backup may be restored.
            if (!src.parts.containsKey(DEVICE) && hasFiles(device(save))) {
                // The main save would change alone beside a device save with files:
                // the mismatched pair is refused, never created.
                throw new IOException(backup + " has no device save, but " + device(save)
                    + " has one: restoring only the main save would pair it with another"
                    + " device save, so it is not restored. A backup made by this app holds both");
            }
                Restored res = new Restored();
                boolean hadSave = false;
                // Any entry, even an empty folder, makes the current save worth keeping before it
                // is replaced.
                for (File f : parts(save).values()) {
                    String[] e = f.list();
                    if (e != null && e.length > 0) hadSave = true;
                }
                // The automatic backup runs through backupLocked because this method already holds
                // the save's lock. Calling backup() would ask for the same lock again and fail,
                // since a lock this process already holds is refused.
                if (hadSave) res.before = backupLocked(save, backups, name
                    + BEFORE_RESTORE);
            Map<File, File> built = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, File> p : src.parts.entrySet()) {
                    File part = p.getKey().equals(MAIN) ? save : device(save);
                    // The copy is built in the part's own parent folder, so stage2 moves files
                    // within one folder tree and one file system.
                    File work = new File(part.getAbsoluteFile().getParentFile(), part.getName() + RESTORE_SUFFIX);
                    if (work.exists()) deleteTree(work); // a copy left by an earlier run
                    // deleteTree reports nothing, so the folder is checked again.
                    if (work.exists()) throw new IOException("cannot clear " + work);
                    copyTree(p.getValue(), work);
                    built.put(part, work); // removed on failure, or after it is put in place
                    // The copy beside the part must match the backup exactly.
                    String diff = src.manifest.sub(p.getKey()).diff(scan(work));
                    if (diff != null) {
                    throw new IOException("the copy beside the save does not match the"
                        + " backup (" + diff + "): the save was not changed");
                    }
                    if (!part.isDirectory() && !part.mkdirs()) {
                        throw new IOException("cannot create " + part);
                    }
                    res.parts.add(p.getKey());
                }
            } catch (IOException | RuntimeException e) {
                // On any failure every copy built so far is removed. The save itself was not
                // touched, and the before-restore backup stays.
                for (File work : built.values()) deleteTree(work);
                throw e;
            }
            // The list of all parts is synced before any part's marker, and removed once
            // every marker is written.
            StringBuilder set = new StringBuilder();
            for (Map.Entry<File, File> e : built.entrySet()) {
                set.append(e.getKey().getAbsolutePath()).append('\t')
                    .append(e.getValue().getAbsolutePath()).append('\n');
            }
            writeSynced(setFile(save), set.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<File, File> e : built.entrySet()) {
                writeSynced(marker(e.getKey(), 1),
                    e.getValue().getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            }
            // From here on, recovery goes by the per-part markers alone.
            if (!setFile(save).delete()) throw new IOException("cannot remove " + setFile(save));
            for (Map.Entry<File, File> e : built.entrySet()) {
                apply(e.getValue(), e.getKey(), true);
                // stage2 has moved its files out, so only emptied folders remain here.
                deleteTree(e.getValue());
            }
                Map<String, File> nowParts = new LinkedHashMap<>();
                for (String part : res.parts) nowParts.put(part, part.equals(MAIN) ? save
                    : device(save));
                res.now = scanParts(nowParts);
                Manifest back = new Manifest();
                for (String part : res.parts) back.add(part, src.manifest.sub(part));
                // A name that differs from the backup only in case counts as matching.
                String diff = back.diff(res.now, true); // case-insensitive
                if (diff != null) {
                throw new IOException("the save does not match the backup after the restore (" + diff + ")");
                }
            return res;
        }
    }

    // ---- recovery: completing an interrupted swap ----

    /** A save part's swap marker of each phase. */
    static File marker(File f, int phase) {
        // For example, "/data/g/save" gives "/data/g/save.pend1" and "/data/g/save.pend2".
        return new File(f.getPath() + ".pend" + phase);
    }

    /** The list of all parts of an unfinished restore. */
    static File setFile(File save) {
        return new File(save.getPath() + SET_SUFFIX);
    }

    /** True when a restore or swap of {@code save} was interrupted and awaits recovery. */
    static boolean pending(File save) {
        for (File part : new File[]{save, device(save)}) {
            if (marker(part, 1).exists() || marker(part, 2).exists()) return true;
        }
        return setFile(save).exists();
    }

    /** One swap: the folder {@code src} takes the place of {@code save}, recorded by a marker first. */
    static void swap(File src, File save) throws IOException {
        // The marker is synced before the save changes, so a crash anywhere in apply leaves a
        // record that recovery can finish.
        writeSynced(marker(save, 1), src.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        apply(src, save, true);
        deleteTree(src);
    }

    /**
     * Puts {@code src} in place of {@code save}. With {@code phase1}, stage1 first removes from
     * the save what src lacks or holds with another kind, and the phase-2 marker records that
     * it finished. The phase-1 marker is then removed and stage2 moves src's files into the
     * save; the phase-2 marker goes last.
     */
    private static void apply(File src, File save, boolean phase1) throws IOException {
        if (phase1) {
            stage1(src, save);
            // The phase-2 marker is written only after stage1 has finished, so recovery that finds
            // it skips stage1 and only moves files. Both markers name the same source folder.
            writeSynced(marker(save, 2), src.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        }
        // The phase-1 marker goes only after the phase-2 one is synced, so until stage2 is done at
        // least one marker always names the source. A failed delete of a marker that is already
        // gone is not an error.
        if (!marker(save, 1).delete() && marker(save, 1).exists()) {
            throw new IOException("cannot remove " + marker(save, 1));
        }
        // Makes the removals of stage1 and the marker change durable before files start to move
        // in.
        dirSync(save);
        stage2(src, save);
        if (!marker(save, 2).delete() && marker(save, 2).exists()) {
            throw new IOException("cannot remove " + marker(save, 2));
        }
    }

    /**
     * True when {@code marker} names a folder a swap of {@code target} may use: a sibling in
     * the same folder, named after the target with one of {@link #SWAP_SOURCES}.
     */
    static boolean markerOk(File marker, File target) {
        boolean known = false;
        for (String s : SWAP_SOURCES) {
            // The name must be exactly the target's name plus one suffix. For target "save",
            // "save.new", "save.re" and "save.restore" pass, while "save.old" and "save2.new" do
            // not.
            if (marker.getName().equals(target.getName() + s)) known = true;
        }
        File markerParent = marker.getAbsoluteFile().getParentFile();
        File targetParent = target.getAbsoluteFile().getParentFile();
        // The parents are compared by canonical path, so a relative path and an absolute path to
        // the same folder agree.
        return known && markerParent != null && targetParent != null
            && same(markerParent, targetParent);
    }

    /**
     * Completes an interrupted restore or swap of the save under its lock; true when there
     * was anything to complete. Throws rather than guess when a marker names a folder no
     * swap of the save may use.
     */
    static boolean recover(File save) throws IOException {
        try (Lock l = lock(save)) {
            return recoverLocked(save);
        }
    }

    /**
     * {@link #recover} under a lock the caller holds: an interrupted restore's list gives
     * each listed part its phase-1 marker where it has none, then every part is recovered.
     */
    static boolean recoverLocked(File save) throws IOException {
        boolean recovered = false;
        File set = setFile(save);
        if (set.isFile()) {
            for (String line : java.nio.file.Files.readAllLines(set.toPath(), StandardCharsets.UTF_8)) {
                String[] c = line.split("\t");
                if (c.length != 2) continue;
                File part = new File(c[0]);
                File work = new File(c[1]);
                // Each listed pair must be this save's main or device part together with its
                // .restore sibling. Any other path stops recovery before it touches anything.
                if ((!same(part, save) && !same(part, device(save)))
                    || !work.getName().equals(part.getName() + RESTORE_SUFFIX)
                    || !markerOk(work, part)) {
                    throw new IOException(set + " names " + line.replace('\t', ' ')
                        + ", not this save's parts: the save is left as it is; move that file away to use the save");
                }
                // A part whose swap already has its marker keeps it.
                if (work.isDirectory() && !marker(part, 2).exists()
                        && !names(marker(part, 1), work, part)) {
                    writeSynced(marker(part, 1),
                        work.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
                }
            }
            // The list is removed only after every listed part has its marker.
            if (!set.delete()) throw new IOException("cannot remove " + set);
            recovered = true;
        }
        // Both parts are checked even when there was no list, to finish swaps started by swap().
        for (File part : new File[]{save, device(save)}) {
            recovered |= recoverPart(part);
        }
        return recovered;
    }

    /** True when {@code marker} names {@code work} as the folder to swap into {@code part}. */
    private static boolean names(File marker, File work, File part) {
        try {
            if (!marker.isFile()) return false;
            File named = new File(new String(java.nio.file.Files.readAllBytes(marker.toPath()),
                StandardCharsets.UTF_8).trim());
            return markerOk(named, part) && same(named, work);
        } catch (IOException ignored) {
            return false;
        }
    }

    /** True when a tree holds at least one file (a folder alone is empty). */
    static boolean hasFiles(File dir) {
        String[] names = dir.list();
        if (names == null) return false;
        for (String name : names) {
            File f = new File(dir, name);
            // Anything that is not a folder, including a link or a special file, counts as a file.
            if (!java.nio.file.Files.isDirectory(f.toPath(),
                    java.nio.file.LinkOption.NOFOLLOW_LINKS) || hasFiles(f)) return true;
        }
        return false;
    }

    /** Syncs the folder holding {@code save}, so its entries are durable where the platform allows. */
    static void dirSync(File save) {
        File parent = save.getAbsoluteFile().getParentFile();
        if (parent != null) {
            try (FileChannel ch = FileChannel.open(parent.toPath(), StandardOpenOption.READ)) {
                ch.force(true);
            } catch (IOException | RuntimeException ignored) {
                // Not every file system opens folders this way.
            }
        }
    }

    /** Recovers one part, returning whether it found a rename or a marker to complete. */
    private static boolean recoverPart(File save) throws IOException {
        // A part set aside as .old is moved back when the part is gone, otherwise dropped.
        File recovery = new File(save.getPath() + ".old");
        boolean recovered = false;
        if (java.nio.file.Files.exists(recovery.toPath(),
                java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            // With the part missing, the .old folder is its only content, so it is moved back;
            // when the part exists, the .old folder is dropped.
            if (!java.nio.file.Files.exists(save.toPath(),
                    java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                if (!recovery.renameTo(save)) {
                    throw new IOException("cannot move " + recovery + " back to " + save);
                }
            } else deleteTree(recovery);
            recovered = true;
        }
        // The phase-2 marker (stage1 done) is completed before the phase-1 one.
        for (int phase = 2; phase >= 1; phase--) {
            File m = marker(save, phase);
            if (!m.isFile()) continue;
            String path = new String(java.nio.file.Files.readAllBytes(m.toPath()),
                StandardCharsets.UTF_8).trim();
            if (path.isEmpty()) { // an empty marker names nothing
                m.delete();
                recovered = true;
                continue;
            }
            File src = new File(path);
            // The marker's path is checked before use, so a marker cannot make recovery delete or
            // fill any folder other than a named sibling of the part.
            if (!markerOk(src, save)) {
                throw new IOException(m + " names " + path + ", not " + save.getName()
                    + ".new / .re / .restore"
                    + ": the save is left as it is; move that marker away to use the save");
            }
            // A phase-2 marker may name a source that stage2 already emptied and removed; stage2
            // then finds nothing to move and only the markers are removed. A phase-1 marker needs
            // its folder, because stage1 against a missing source would delete the whole save.
            if (phase == 1
                && !src.isDirectory()) {
                throw new IOException(m + " names " + path
                    + ", which is gone: the save is left as it is; move that marker away to use the save");
            }
            // A phase-1 folder without files would erase a save that has some: the marker
            // and the folder are dropped and the save is kept.
            if (phase == 1 && !hasFiles(src) && hasFiles(save)) {
                if (!m.delete()) throw new IOException("cannot remove " + m);
                dirSync(save);
                deleteTree(src);
                return true;
            }
            if (!save.isDirectory() && !save.mkdirs()) {
                throw new IOException("cannot create " + save);
            }
            apply(src, save, phase == 1);
            if (src.exists()) deleteTree(src);
            // One marker is completed per call. apply removes both markers, so a later phase-1
            // pass would find nothing left to do.
            return true;
        }
        return recovered;
    }

    /**
     * Removes from the save every entry that the source lacks or holds with another kind,
     * recursing into folders both hold. Files both hold are left for {@link #stage2} to
     * replace, so running it again is harmless.
     */
    private static void stage1(File src, File save) throws IOException {
        String[] names = save.list();
        if (names != null) {
            for (String name : names) {
                File s = new File(src, name);
                File d = new File(save, name);
                boolean sDir = java.nio.file.Files.isDirectory(s.toPath(),
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
                boolean dDir = java.nio.file.Files.isDirectory(d.toPath(),
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
                if (!java.nio.file.Files.exists(s.toPath(),
                        java.nio.file.LinkOption.NOFOLLOW_LINKS) || sDir != dDir) {
                    // Deletes what the source lacks and anything whose kind differs (file versus
                    // folder), so stage2 can create the right kind in its place.
                    deleteTree(d);
                } else if (dDir) {
                    stage1(s, d);
                }
            }
        }
    }

    /** Moves the source's files into the save, creating folders as needed and removing the
     * source's emptied subfolders. */
    private static void stage2(File src, File save) throws IOException {
        String[] names = src.list();
        if (names == null) return;
        for (String name : names) {
            File s = new File(src, name);
            File d = new File(save, name);
            if (java.nio.file.Files.isDirectory(s.toPath(),
                    java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                if (!d.isDirectory() && !d.mkdir()) {
                    throw new IOException("cannot create " + d);
                }
                stage2(s, d);
                // The folder is removed only once it is empty; if that fails the folder stays and
                // stage2 carries on.
                s.delete(); // empty by now
            } else if (!s.renameTo(d)) {
                throw new IOException("cannot move " + s + " to " + d);
            }
        }
    }

    /** Copies a file or a folder tree, syncing each copied file; a link is refused. */
    static void copyTree(File src, File dst) throws IOException {
        if (java.nio.file.Files.isSymbolicLink(src.toPath())) throw new IOException(src + " is a link");
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("cannot create " + dst);
            String[] children = src.list();
            if (children == null) throw new IOException("cannot list " + src);
            for (String child : children) copyTree(new File(src, child), new File(dst, child));
            return;
        }
        try (java.io.InputStream in = new FileInputStream(src);
                FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            // Each copied file is synced before the copy is scanned and proven.
            out.getFD().sync();
        }
    }

    /** Writes a small file and commits its contents before any caller moves on. */
    private static void writeSynced(File f, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
            out.getFD().sync();
        }
    }

    /** Removes a tree without following links. */
    static void deleteTree(File f) {
        if (java.nio.file.Files.isDirectory(f.toPath(),
                java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            File[] children = f.listFiles();
            if (children != null) for (File c : children) deleteTree(c);
        }
        // A failed delete is not reported; callers that need the tree gone check again.
        f.delete();
    }

    /** The canonical path, or the absolute one when that cannot be resolved. */
    static String canon(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    /** True when the two names reach the same place (symlinked roots resolve together). */
    static boolean same(File a, File b) {
        return canon(a).equals(canon(b));
    }

    /** True when {@code inner} is {@code outer} or lies beneath it. */
    static boolean inside(File inner, File outer) {
        // The trailing "/" keeps a sibling with a longer name from matching: "/a/save2" does not
        // start with "/a/save/", so it is not inside "/a/save".
        return (canon(inner) + "/").startsWith(canon(outer) + "/");
    }

    /** A byte size as a short human number for the listing. */
    static String size(long bytes) {
        // Binary units with a root-locale decimal point: 1536 gives "1.5 KB" and 1048576 gives
        // "1.0 MB".
        if (bytes < 1024) return bytes + " bytes";
        if (bytes < 1024 * 1024) return String.format(java.util.Locale.ROOT, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        return String.format(java.util.Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /** The saving time a backup's folder name carries, as it reads for a person. */
    static String when(String backupName) {
        // A name that starts with eight digits, a dash and six digits is shown as year-month-day
        // hour:minute:second; any other name is returned unchanged.
        if (!backupName.matches("\\d{8}-\\d{6}.*")) return backupName;
        String base = backupName.substring(0, 4) + "-" + backupName.substring(4, 6) + "-"
            + backupName.substring(6, 8) + " " + backupName.substring(9, 11) + ":"
            + backupName.substring(11, 13) + ":" + backupName.substring(13, 15);
        return base + (backupName.contains(BEFORE_RESTORE) ? " (automatic, before a restore)" : "");
    }
}
