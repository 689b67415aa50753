package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The shared half of the GPU driver installs: unpacking a driver zip into its
 * own folder, the staging the unpacking happens in (so a failed install leaves
 * nothing behind beside the drivers), and the recovery of a swap that a crash
 * left half done. Knows nothing about what a firmware and a device driver are:
 * meta.json is handed to the caller's MetaReader.
 */
final class DriverZip {

    /**
     * One install at a time per process: a swap is two renames with nothing
     * between them, and a concurrent one could land its renames inside
     * another's gap.
     */
    private static final Object LOCK = new Object();

    /** The most bytes unpacked from one zip; more is not a driver package. */
    static final long MAX_BYTES = 512 * 1024 * 1024;

    /** The most files in an unpacked driver; beyond it is no driver package either. */
    static final int MAX_FILES = 256;

    /** The biggest meta.json that is read into memory. */
    static final int MAX_META = 64 * 1024;

    /** The staging folder an install unpacks into, under the install root. */
    static final String INSTALLING = ".installing";

    /** Prefix of the folder an installed driver is moved to while a new one takes its place. */
    static final String REPLACED = ".replaced-";

    /** Turns a meta.json into its [name, library] pair; null when it is not a valid package. */
    interface MetaReader {
        String[] read(byte[] metadata);
    }

    private DriverZip() {
    }

    /** Deletes a file or directory tree. */
    static void deleteTree(File f) {
        // listFiles() is null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    /** Reduces a package name to a directory name that cannot walk out of the install root. */
    static String safe(String name) {
        // Runs of other characters become "_", and leading dots and underscores are stripped, then
        // the result is cut to 64 chars. For example, "../Turnip v1" becomes "Turnip_v1". The
        // result can be empty, for instance for "...".
        String cleaned = name.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+", "");
        return cleaned.length() > 64 ? cleaned.substring(0, 64) : cleaned;
    }

    /**
     * Cleans up after a swap a crash left half done, in dir: a staging
     * directory is dropped, a set-aside driver is moved back when its
     * installed folder is missing and deleted otherwise.
     */
    static void recover(File dir) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            String name = entry.getName();
            // This is called under LOCK, so any staging folder found here belongs to an install
            // that did not finish.
            if (name.equals(INSTALLING)) {
                deleteTree(entry);
            } else if (name.startsWith(REPLACED)) {
                File target = new File(dir, name.substring(REPLACED.length()));
                // When the installed folder exists, the new driver got in and the set-aside copy
                // is dropped. The copy is also deleted when moving it back fails.
                if (target.exists() || !entry.renameTo(target)) {
                    deleteTree(entry);
                }
            }
        }
    }

    /** The contents of a meta.json; null when absent, too big, or unreadable. */
    static byte[] readMeta(File meta) {
        // The size limit is checked before reading, so an oversized meta.json is never loaded into
        // memory.
        if (!meta.isFile() || meta.length() > MAX_META) {
            return null;
        }
        try (InputStream in = new FileInputStream(meta)) {
            return Streams.readAll(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Installs the driver zip from in into a fresh folder under dir. An
     * installed driver of the same name is set aside during the swap and
     * deleted once the new one is in place; a failure before that leaves
     * the old driver where it was.
     *
     * @param fallbackName used as the folder name when the meta.json gives none
     * @return the installed directory
     * @throws IOException with the reason when the zip is not a driver package
     */
    static File install(File dir, InputStream in, String fallbackName, MetaReader reader) throws IOException {
        synchronized (LOCK) {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // This runs under LOCK, so no other install in this process is between its two
            // renames.
            recover(dir); // finish a swap a crash left half done
            // Unpack into a staging directory under dir; a failure leaves
            // only the staging, which is removed below.
            File staging = new File(dir, INSTALLING);
            // mkdirs() fails when the folder already exists. That happens only if recover() could
            // not delete a leftover staging folder.
            if (!staging.mkdirs()) {
                throw new IOException("cannot create " + staging);
            }
            try {
                return unpack(dir, staging, in, fallbackName, reader);
            } catch (IOException e) {
                // A ZipInputStream that ends early can throw without a message. It is wrapped so
                // the user always sees a reason.
                if (e.getMessage() == null || e.getMessage().isEmpty()) { // never silent
                    throw new IOException("the zip cannot be read (damaged or cut short: "
                            + e.getClass().getSimpleName() + ")", e);
                }
                throw e;
            } catch (RuntimeException e) { // a malformed entry name surfaces as an unchecked exception
                throw new IOException("the zip cannot be read (damaged, or a file name in it is not UTF-8): "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
            } finally {
                deleteTree(staging); // on success a no-op: it moved away
            }
        }
    }

    /** The inner of {@link #install}: unpack, check, swap - without the error wrapping and cleanup. */
    private static File unpack(File dir, File staging, InputStream in, String fallbackName, MetaReader reader)
            throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buf = new byte[64 * 1024];
            long written = 0;
            int files = 0;
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue; // entries are flattened into one folder
                }
                // Backslashes are treated as separators and only the last name is kept. "a/lib.so"
                // and "b/lib.so" therefore both land as "lib.so", and the later one wins. No entry
                // can be written outside staging.
                String entryName = new File(entry.getName().replace('\\', '/')).getName();
                // Names starting with a dot are skipped. This drops "." and ".." as well as hidden
                // files.
                if (entryName.isEmpty() || entryName.startsWith(".")) {
                    continue;
                }
                // Only written entries are counted. Skipped ones are not, while duplicate names
                // count each time.
                if (++files > MAX_FILES) {
                    throw new IOException("more than " + MAX_FILES + " files: not a driver zip");
                }
                try (OutputStream out = new FileOutputStream(new File(staging, entryName))) {
                    for (int n; (n = zip.read(buf)) > 0; ) {
                        written += n;
                        // The byte total runs across all entries and is checked before each write.
                        if (written > MAX_BYTES) {
                            throw new IOException("more than " + (MAX_BYTES >> 20) + " MB unpacked: not a driver zip");
                        }
                        out.write(buf, 0, n);
                    }
                }
            }
        }
        byte[] meta = readMeta(new File(staging, "meta.json"));
        String[] package_ = meta == null ? null : reader.read(meta);
        if (package_ == null) {
            throw new IOException("no meta.json in the zip: not a driver package (or not a zip)");
        }
        // Entries were flattened, so the library must be a bare file name directly in staging.
        String library = package_[1] != null ? package_[1] : "";
        if (library.isEmpty() || library.contains("/") || library.contains("\\")
                || !new File(staging, library).isFile()) {
            throw new IOException("meta.json names " + (library.isEmpty() ? "no library" : library + ", which is not in the zip"));
        }
        // The folder name is tried in order: the meta name, then fallbackName, then "driver".
        String dirName = safe(package_[0] != null ? package_[0] : "");
        if (dirName.isEmpty()) {
            dirName = safe(fallbackName);
        }
        if (dirName.isEmpty()) {
            dirName = "driver";
        }
        // Swap: the installed folder is set aside, the staging folder takes its name.
        File target = new File(dir, dirName);
        File aside = new File(dir, REPLACED + dirName);
        deleteTree(aside); // a leftover from a crashed earlier swap
        // The installed folder is set aside before staging takes its name. LOCK covers the gap
        // between the two renames.
        if (target.exists() && !target.renameTo(aside)) {
            throw new IOException("cannot replace the installed " + dirName);
        }
        if (!staging.renameTo(target)) {
            if (aside.exists()) {
                // Moves the old driver back so that a failed move leaves it installed.
                if (!aside.renameTo(target)) {
                    // rollback failed as well: the driver is parked at the aside name,
                    // and recover() moves it back on the next install
                    throw new IOException("cannot move the driver to " + target + " (the earlier one is kept as " + aside + ")");
                }
                throw new IOException("cannot move the driver to " + target);
            }
            throw new IOException("cannot move the driver to " + target);
        }
        deleteTree(aside); // the replaced driver is no longer needed
        return target;
    }
}
