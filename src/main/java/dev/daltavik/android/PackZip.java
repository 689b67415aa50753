package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * A pack folder as a zip, and back: exports a pack as a zip of STORED
 * entries, checked against the pack before it takes its name, and stages
 * a pack that arrives as a zip or a folder, proved a pack before it is
 * swapped in for the installed one.
 */
final class PackZip {
    private PackZip() {
    }

    /** The shader layer of a pack: never exported. */
    static final String LAYER = "shaders/layer";

    /** The tail of an unfinished zip or staging folder: never an entry. */
    static final String PARTIAL = ".partial";

    /** The name of a folder still being built: never an entry. */
    static final String BUILDING = ".building";

    /** The tail of the current pack while a new one takes its name. */
    static final String REPLACED = ".replaced";

    /**
     * A name for a zip of this pack, built from the pack's title and
     * version, with every character a file name should not hold replaced.
     */
    static String exportName(Pack pack) {
        // For example a version of "1.0 beta/2" becomes 1.0_beta_2; the title ID is used
        // unchanged.
        String version = pack.version.replaceAll("[^0-9A-Za-z._-]", "_");

        return "banana-pack-" + pack.titleId + "-" + version + ".zip";
    }

    /**
     * A free path for a name in a folder: the plain name when neither it nor
     * its {@code .partial} exists, otherwise the name before its {@code .zip}
     * with a number.
     */
    static File freeFile(File dir, String name) {
        File file = new File(dir, name);
        String base = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;

        // Counting starts at 2: with pack.zip taken the next tries are pack-2.zip, pack-3.zip. A
        // name whose .partial exists counts as taken, so a running export keeps its name.
        for (int n = 2; file.exists() || new File(file.getPath() + PARTIAL).exists(); ++n)
            file = new File(dir, base + "-" + n + ".zip");

        return file;
    }

    /**
     * Whether a path in a pack goes into an export: not the shader layer,
     * and not the leftovers of an unfinished write ({@code .tmp},
     * {@code .partial}) or a folder still being built.
     */
    static boolean exported(String name) {
        // The slash keeps a sibling such as shaders/layerX exported.
        if (name.equals(LAYER) || name.startsWith(LAYER + "/"))
            return false;

        // With no slash lastIndexOf gives -1, so base is the whole name.
        String base = name.substring(name.lastIndexOf('/') + 1);
        if (base.endsWith(".tmp") || base.endsWith(PARTIAL))
            return false;

        return !base.equals(BUILDING);
    }

    /**
     * Every file under a pack folder, by its path in the zip (with a slash
     * on every OS), sorted. A link, or anything that is neither a file nor
     * a folder, fails the walk.
     */
    static TreeMap<String, File> files(File dir) throws IOException {
        return files(dir, false);
    }

    /**
     * Every file under a pack folder, or with {@code exportable} only the
     * ones an export carries ({@link #exported}).
     */
    static TreeMap<String, File> files(File dir, boolean exportable)
        throws IOException {
        TreeMap<String, File> files = new TreeMap<>();

        files(dir, "", files, exportable);
        return files;
    }

    /** Walks {@code dir}, naming each file by {@code prefix} and its path
     * below; with {@code exportable} whatever {@link #exported} refuses is
     * skipped, folders included. */
    private static void files(File dir, String prefix, TreeMap<String, File> files,
        boolean exportable) throws IOException {
        String[] names = dir.list();

        if (names == null)
            throw new IOException("cannot list " + dir);

        for (String name : names) {
            File child = new File(dir, name);
            String path = prefix.isEmpty() ? name : prefix + "/" + name;

            // Tested before recursing, so a refused folder such as the shader layer or .building
            // is dropped with everything under it.
            if (exportable && !exported(path))
                continue;

            // Tested first: with NOFOLLOW_LINKS a link is neither a folder nor a file, and would
            // otherwise get the vaguer error.
            if (Files.isSymbolicLink(child.toPath()))
                throw new IOException(path + " is a link: a pack holds files and "
                                      + "folders only");
            else if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS))
                files(child, path, files, exportable);
            else if (Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS))
                files.put(path, child);
            else
                throw new IOException(path + " is neither a file nor a folder");
        }
    }

    /** The CRC-32 of a whole file, read in 64 KiB pieces. */
    private static long crc(File file) throws IOException {
        CRC32 crc = new CRC32();

        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 16];

            // read returns -1 at the end; with a non-empty buffer it never returns 0.
            for (int read; (read = in.read(buffer)) > 0;)
                crc.update(buffer, 0, read);
        }

        return crc.getValue();
    }

    /**
     * Exports a pack as a zip into a directory: every exported file
     * ({@link #files}), STORED. The zip is written as {@code .partial},
     * read back and checked against the pack (the same names, sizes and
     * checksums), and only then renamed to its free name; on failure the
     * partial is deleted.
     *
     * @return the zip's file
     */
    static File export(File pack, File into) throws IOException {
        // The manifest is read first, so a folder that is not a pack fails before anything is
        // written.
        Pack manifest = Pack.read(pack);

        // A zip inside the pack folder would end up inside the pack it exports.
        if (SaveStore.inside(into, pack))
            throw new IOException("the zip cannot go inside the pack folder " + pack);

        if (!into.isDirectory() && !into.mkdirs())
            throw new IOException("cannot create " + into);

        TreeMap<String, File> files = files(pack, true);
        File zip = freeFile(into, exportName(manifest));
        File partial = new File(zip.getPath() + PARTIAL);
        TreeMap<String, long[]> truth = new TreeMap<>();

        try {
            try (FileOutputStream out = new FileOutputStream(partial);
                 ZipOutputStream writer = new ZipOutputStream(out)) {
                writer.setMethod(ZipOutputStream.STORED);
                byte[] buffer = new byte[1 << 16];

                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    long size = file.length();
                    long crc = crc(file);
                    ZipEntry origin = new ZipEntry(entry.getKey());

                    // A STORED entry needs its size, compressed size and CRC set before
                    // putNextEntry, so every file is read once here for its checksum and again for
                    // its bytes.
                    origin.setMethod(ZipEntry.STORED);
                    origin.setSize(size);
                    origin.setCompressedSize(size);
                    origin.setCrc(crc);
                    origin.setTime(file.lastModified());
                    writer.putNextEntry(origin);

                    // A file whose length changed since it was measured
                    // fails the export.
                    long wrote = 0;

                    try (InputStream in = new FileInputStream(file)) {
                        for (int read; (read = in.read(buffer)) > 0; ) {
                            writer.write(buffer, 0, read);
                            wrote += read;
                        }
                    }

                    // Checked before closeEntry, which would also refuse a size or CRC mismatch
                    // for a STORED entry, so the failure names the file that changed.
                    if (wrote != size)
                        throw new IOException(entry.getKey() + " changed while it was "
                                              + "written");

                    writer.closeEntry();
                    truth.put(entry.getKey(), new long[]{ size, crc });
                }

                // finish writes the central directory; it goes straight to the unbuffered file
                // stream, so the sync that follows covers the whole zip.
                writer.finish();
                // The zip reaches the disk before it is read back.
                out.getFD().sync();
            }

            long entries = 0;

            try (ZipFile built = new ZipFile(partial)) {
                // Every entry must be one of the pack's, with its size and
                // checksum, and the count must match.
                for (Enumeration<? extends ZipEntry> listing = built.entries();
                     listing.hasMoreElements(); ++entries) {
                    ZipEntry origin = listing.nextElement();
                    long[] want = truth.get(origin.getName());

                    // Entries are checked by name, so together with the count below the zip holds
                    // exactly the pack's files, each with the size and checksum measured before
                    // writing.
                    if (want == null || want[0] != origin.getSize()
                        || want[1] != origin.getCrc())
                        throw new IOException("the zip does not match the pack at "
                                              + origin.getName());
                }

                if (entries != truth.size())
                    throw new IOException("the zip has " + entries + " files, the "
                                          + "pack " + truth.size());
            }

            if (!partial.renameTo(zip))
                throw new IOException("cannot name the zip " + zip);
        } catch (Throwable error) {
            if (partial.exists())
                partial.delete();

            throw error;
        }

        // After a successful rename no partial is left, so this finds nothing.
        if (partial.exists())
            partial.delete();

        return zip;
    }

    /**
     * The top folder a zip's entries stand under, when the zip has no
     * {@code pack.tsv} at its root: every entry must share the same
     * {@code NAME/}, and {@code NAME/pack.tsv} must exist.
     *
     * @return the prefix (with its slash), or "" for a zip whose
     *     {@code pack.tsv} is at the root
     */
    static String prefix(ZipFile zip) throws IOException {
        if (zip.getEntry("pack.tsv") != null)
            return "";

        String prefix = null;

        for (Enumeration<? extends ZipEntry> listing = zip.entries();
             listing.hasMoreElements();) {
            String name = listing.nextElement().getName();
            int slash = name.indexOf('/');
            // An entry with no slash stands at the root, where a zip without a root pack.tsv may
            // hold nothing.
            String top = slash < 0 ? null : name.substring(0, slash + 1);

            if (top == null || prefix != null && !prefix.equals(top))
                throw new IOException("the zip has no pack.tsv at its root");

            prefix = top;
        }

        // An empty zip leaves prefix null and fails here.
        if (prefix == null || zip.getEntry(prefix + "pack.tsv") == null)
            throw new IOException("the zip has no pack.tsv (it is not a pack "
                                  + "made by Export pack…)");

        return prefix;
    }

    // A zip entry's path inside the pack, with the prefix and trailing slashes
    // removed, or null when nothing is left. Absolute paths, backslashes, NULs,
    // drive letters and "." or ".." parts are refused, as is an entry outside
    // the prefix.
    static String safeName(String name, String prefix) throws IOException {
        // matches covers the whole name, so this refuses any name opening with a letter and a
        // colon, e.g. C:foo.
        if (name.indexOf('\\') >= 0 || name.startsWith("/")
            || name.indexOf('\0') >= 0 || name.matches("^[A-Za-z]:.*"))
            throw new IOException("the zip has an entry outside the pack (" + name
                                  + "): it is not imported");

        for (String node : name.split("/", -1))
            if (node.equals("..") || node.equals("."))
                throw new IOException("the zip has an entry outside the pack ("
                                      + name + "): it is not imported");

        // The checks above run on the full name, so the prefix itself is checked as well.
        if (!prefix.isEmpty()) {
            if (!name.startsWith(prefix))
                throw new IOException("the zip has files beside its top folder"
                                      + " (" + name + ")");

            name = name.substring(prefix.length());
        }

        // The top folder's own entry, e.g. X/ with prefix X/, leaves an empty name and yields
        // null; X/data/ yields data.
        while (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);

        return name.isEmpty() ? null : name;
    }

    /**
     * The title a zip or a pack folder carries, read from the
     * {@code title_id} line of its {@code pack.tsv}, in upper case.
     *
     * @throws IOException when the title cannot be read for any reason
     */
    static String titleOf(File zip) throws IOException {
        String tsv = null;

        if (!zip.isDirectory()) {
            try (ZipFile check = new ZipFile(zip)) {
                // prefix throws when there is no pack.tsv, so the entry is never null here.
                ZipEntry entry = check.getEntry(prefix(check) + "pack.tsv");

                try (InputStream in = check.getInputStream(entry)) {
                    tsv = new String(Streams.readAll(in), StandardCharsets.UTF_8);
                }
            } catch (ZipException error) {
                throw new IOException(zip.getName() + " is not a zip file ("
                                      + error.getMessage() + ")");
            }
        } else {
            File tsvFile = new File(zip, "pack.tsv");

            if (!tsvFile.isFile())
                throw new IOException(zip + " has no pack.tsv: not a pack folder");

            tsv = new String(Files.readAllBytes(tsvFile.toPath()),
                             StandardCharsets.UTF_8);
        }

        // Only the first title_id line counts; trim drops a trailing carriage return, e.g.
        // "title_id\t0100abc\r" gives 0100ABC.
        for (String line : tsv.split("\n"))
            if (line.startsWith("title_id\t"))
                return line.substring("title_id\t".length()).trim()
                    .toUpperCase(Locale.ROOT);

        throw new IOException("pack.tsv has no title_id");
    }

    /**
     * Extracts a zip into a directory it creates, without the zip's top
     * folder ({@link #prefix}). Every entry name is checked before anything
     * is written; an entry that would land outside the directory, or a
     * file that appears twice, fails the extraction, and a damaged zip is
     * reported as such. Each file is synced to disk.
     */
    static void extract(File zip, File into) throws IOException {
        try {
            try (ZipFile source = new ZipFile(zip)) {
                String prefix = prefix(source);
                List<ZipEntry> entries = new ArrayList<>();

                // Kept in a list because the entries are walked twice: once to check every name,
                // once to write.
                for (Enumeration<? extends ZipEntry> listing = source.entries();
                     listing.hasMoreElements();)
                    entries.add(listing.nextElement());

                // The whole zip is checked before any of it is written.
                for (ZipEntry entry : entries)
                    safeName(entry.getName(), prefix);

                // mkdirs is false when the directory already exists, so extraction only ever
                // writes into a fresh folder; stage clears a leftover staging folder first.
                if (!into.mkdirs())
                    throw new IOException("cannot create " + into);

                // The separator is appended so a sibling such as TITLE.partialX cannot pass the
                // prefix test.
                String under = into.getCanonicalPath() + File.separator;
                byte[] buffer = new byte[1 << 16];

                for (ZipEntry entry : entries) {
                    String name = safeName(entry.getName(), prefix);

                    if (name == null)
                        continue;

                    File out = new File(into, name);

                    // A name that resolves outside the directory is refused too.
                    if (!out.getCanonicalPath().startsWith(under))
                        throw new IOException("the zip has an entry outside the pack"
                                              + " (" + entry.getName()
                                              + "): it is not imported");

                    if (entry.isDirectory()) {
                        if (!out.isDirectory() && !out.mkdirs())
                            throw new IOException("cannot create " + out);

                        continue;
                    }

                    File parent = out.getParentFile();

                    // A zip need not hold entries for folders, so each file's parent is created as
                    // needed.
                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("cannot create " + parent);

                    // A second entry with the same name, or one naming a folder already made,
                    // fails here instead of overwriting.
                    if (out.exists())
                        throw new IOException("the zip has " + name + " twice");

                    try (InputStream in = source.getInputStream(entry);
                         FileOutputStream write = new FileOutputStream(out)) {
                        for (int read; (read = in.read(buffer)) > 0;)
                            write.write(buffer, 0, read);

                        write.getFD().sync();
                    }
                }
            }
        } catch (ZipException error) {
            throw new IOException(zip.getName() + " is not a whole zip file ("
                                  + error.getMessage() + ")");
        }
    }

    /**
     * Stages a pack that arrived as a zip or a folder into
     * {@code TITLE.partial} beside the installed packs, and proves it a
     * pack of the expected title that can be played. On failure the
     * staging folder is deleted.
     *
     * @param expectedTitle     the title the pack must carry, or null for
     *                          any title
     * @return the staged pack
     */
    static Pack stage(File zip, File packsDir, String expectedTitle)
        throws IOException {
        String title = titleOf(zip);

        // titleOf has already upper-cased the title, so lowercase hex in pack.tsv is accepted.
        if (!title.matches("[0-9A-F]{16}"))
            throw new IOException("pack.tsv names the title " + title + ", not a title ID");

        String problem = Profile.missing(title, null);

        if (problem != null)
            throw new IOException(problem);

        if (expectedTitle != null && !expectedTitle.equals(title))
            throw new IOException("that pack is for " + title + ", not " + expectedTitle);

        File staging = new File(packsDir, title + PARTIAL);

        // The source must neither be inside the packs folder nor hold it.
        if (SaveStore.inside(zip, packsDir) || SaveStore.inside(packsDir, zip))
            throw new IOException(zip + " is the app's own pack folder (or "
                                  + "holds it): nothing to import");

        if (staging.exists())
            SaveStore.deleteTree(staging);

        if (staging.exists())
            throw new IOException("cannot clear " + staging);

        try {
            if (zip.isDirectory()) {
                if (!staging.mkdirs())
                    throw new IOException("cannot create " + staging);

                // The folder is copied whole, without the export filter; a link in it fails the
                // walk.
                for (Map.Entry<String, File> entry : files(zip).entrySet()) {
                    File out = new File(staging, entry.getKey());
                    File parent = out.getParentFile();

                    if (!parent.isDirectory() && !parent.mkdirs())
                        throw new IOException("cannot create " + parent);

                    SaveStore.copyTree(entry.getValue(), out);
                }
            } else
                extract(zip, staging);

            // The title is read again from the staged copy, so it matches what was actually
            // written.
            Pack staged = Pack.read(staging);

            if (!staged.titleId.equals(title))
                throw new IOException("pack.tsv names " + staged.titleId);

            if (staged.simulated)
                throw new IOException("that pack is a placeholder of the "
                                      + "simulated engine, not a pack to play");

            String unfinished = staged.unfinishedModule();

            if (unfinished != null)
                throw new IOException("the pack's code is unfinished (" + unfinished
                                      + " has no .android.key): prepare it "
                                      + "again where it was made");

            return staged;
        } catch (IOException | RuntimeException error) {
            SaveStore.deleteTree(staging);
            throw error instanceof IOException ? (IOException) error
                                               : new IOException(error.getMessage(), error);
        }
    }

    /**
     * Moves a staged pack in place of the current one: the current pack is
     * renamed aside ({@code .replaced}), the staged one takes its name, and
     * the old one is deleted. When the staged pack cannot take the name,
     * the old one is put back.
     */
    static void swapIn(File staged, File current) throws IOException {
        File trail = new File(current.getPath() + REPLACED);

        // An earlier swap cut off after its first rename leaves only the trail, so it is put back
        // before the trail is deleted below; otherwise that delete would remove the only copy of
        // the pack.
        recover(current);

        if (trail.exists())
            SaveStore.deleteTree(trail);

        // When there is no current pack, as on a first install, nothing is moved aside.
        if (current.exists() && !current.renameTo(trail))
            throw new IOException("cannot move the current pack " + current
                                  + " aside");

        if (!staged.renameTo(current)) {
            if (trail.exists() && !trail.renameTo(current))
                throw new IOException("cannot name the new pack " + current
                                      + ", and the old one stays as " + trail);

            throw new IOException("cannot name the new pack " + current
                                  + "; the old one is kept");
        }

        // If this is cut off, current exists, so the next swapIn leaves the trail alone in recover
        // and deletes it before its own rename.
        SaveStore.deleteTree(trail);
    }

    /**
     * Puts a pack left aside by an interrupted {@link #swapIn} back under
     * its name when nothing stands there.
     */
    static void recover(File current) {
        File trail = new File(current.getPath() + REPLACED);

        // Only when nothing holds the name: if both exist, the new pack already stands and the
        // trail is a leftover for the next swap to delete.
        if (!current.exists() && trail.isDirectory())
            trail.renameTo(current);
    }
}
