package dev.daltavik.android;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A package container ({@code .nup}, or a plain {@code .nsp}) read in place.
 *
 * <p>It holds a base package, updates and addons. A member is referred to as
 * {@code file.nup:base}, {@code file.nup:update/<version>} or {@code file.nup:addon/<titleid>},
 * optionally followed by a path inside the package; a bare {@code file.nup} means the newest
 * update (or the base program when there is no update). Compressed file contents are zstd.
 */
final class Nup {
    static final String EXT = ".nup";
    /** A standard NSP container, read through a synthesised TOC. */
    static final String EXT_NSP = ".nsp";

    /** The first extent window a bounded zstd prefix decode reads; it grows 4× when too small. */
    static final long HEAD_EXTENT = 256 * 1024;
    /** The decode window asked of the zstd decoder when streaming. */
    static final long STREAM_WINDOW = 32 * 1024 * 1024;

    static final int BASE = 0, UPDATE = 1, ADDON = 2;
    /** The NUP format version this reader implements. */
    private static final int FORMAT = 1;
    /**
     * Stored as an unsigned 32-bit value, so it compares equal to u32() results.
     */
    static final long NONE = 0xFFFFFFFFL;
    /** Bound on one meta block read whole. */
    static final int META_MAX = 8 * 1024 * 1024;

    /** The three selector shapes a reference may carry. */
    private static final java.util.regex.Pattern SEL =
            java.util.regex.Pattern.compile("(base|update/[0-9]+|addon/[0-9a-fA-F]{16})(/.*)?");

    /** The container suffix a name ends in, or {@code null}. ".nup" is tested first; the test is
     *  case-sensitive, and a bare suffix with nothing before it is no name. */
    static String extOf(String name) {
        if (name == null) return null;
        // Since ".nup" and ".nsp" have the same length, the order of testing never changes the
        // result.
        for (String ext : new String[]{EXT, EXT_NSP})
            if (name.endsWith(ext) && name.length() > ext.length()) return ext;
        return null;
    }

    /** Supplies sources for files the app holds through another route than a plain path;
     *  {@code null} when there is none. */
    static volatile Opener opener;
    static interface Opener {
        boolean owns(File f);
        Source open(File f) throws IOException;
    }

    /** True when the opener owns {@code f}. */
    static boolean picked(File f) {
        Opener o = opener;
        return f != null && o != null && o.owns(f);
    }

    /** The bytes of {@code file}: through the opener when it owns the file, else a read-only
     *  channel keyed by path, length and modification time. */
    static Source source(File file) throws IOException {
        Opener o = opener;
        if (o != null && o.owns(file)) return o.open(file);
        if (!file.isFile()) throw new IOException(file + " is not a file");
        // The file is closed here only on failure. On success the Source owns it and closes it.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            return new Source(raf.getChannel(), raf.length(),
                    file.getAbsolutePath() + "|" + raf.length() + "|" + file.lastModified(), raf);
        } catch (IOException | RuntimeException e) {
            raf.close();
            throw e;
        }
    }

    /** The one random-access byte source a NUP read needs: positioned reads over a channel.
     *  Closing it closes the channel, then its owner. */
    static final class Source implements java.io.Closeable {
        final java.nio.channels.FileChannel ch;
        final long size;
        /** Identifies the bytes beside the path; part of the cache key. */
        final String key;
        private final java.io.Closeable owner;

        Source(java.nio.channels.FileChannel ch, long size,
               String key, java.io.Closeable owner) {
            this.ch = ch; this.size = size; this.key = key; this.owner = owner;
        }
        /** Exactly len bytes at pos, else throw. */
        void read(long pos, byte[] dst, int off, int len) throws IOException {
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(dst, off, len);
            while (b.hasRemaining()) {
                // The file position is pos plus the bytes done, and b.position() starts at off. So
                // reading at off 4 after 10 bytes lands at pos + 10.
                int n = ch.read(b, pos + b.position() - off);
                if (n < 0) throw new EOFException("the file ends at byte "
                        + (pos + b.position() - off) + ", before byte " + (pos + len));
            }
        }
        @Override public void close() throws IOException {
            // The owner is closed even when closing the channel throws.
            try { ch.close(); } finally { if (owner != null) owner.close(); }
        }
    }

    final File file;
    /** The source's key. */
    final String identity;
    final long fileSize;
    /** The TOC extent: where it starts and how many bytes it is (from the header). */
    final long tocOffset, tocSize, blobOffset;
    final long dirCount, fileCount, poolOff, poolSize;
    final List<Pkg> packages;
    private final long offDir, offFile, offKids;

    /** An NSP has no TOC of its own; it is synthesised and held here. {@code null} for a .nup. */
    private byte[] synth;

    /** One package in the container. */
    static final class Pkg {
        final int index;
        final long titleId;
        /** Top-level directory nodes; {@link #NONE} when the package has none. */
        final long rootDir, exefsDir, romfsDir;
        final long version;
        final int kind;
        final int flags;
        /** The package's meta block in the file, read by {@link #metaBlock(Pkg)}. metaSize 0 = absent. */
        long metaOffset, metaSize;

        Pkg(int index, long titleId, long rootDir, long exefsDir, long romfsDir,
            long version, int kind, int flags) {
            this.index = index; this.titleId = titleId;
            this.rootDir = rootDir; this.exefsDir = exefsDir; this.romfsDir = romfsDir;
            this.version = version; this.kind = kind; this.flags = flags;
        }

        /** The selector this package answers: {@code base} · {@code update/<version>} ·
         *  {@code addon/<16 hex titleid>}; {@code null} for other kinds. */
        String selector() {
            switch (kind) {
                case BASE:   return "base";
                case UPDATE: return "update/" + version;
                case ADDON:  return "addon/"
                        + String.format(java.util.Locale.ROOT, "%016x", titleId); // lowercase hex
                default:     return null;
            }
        }
    }

    /** A directory or file node of a package. */
    static final class Node {
        final boolean dir;
        final long index;        // its slot in the directories table when dir, else in the files table
        final String name;
        final long size;         // files only: the plain content length
        final long extentOffset; // files only: absolute file offset of the stored bytes
        final long extentSize;   // files only: stored length; 0 when empty
        final int codec;         // files only: 0 raw, 1 zstd
        final byte[] sha256;     // files only
        final long firstChild, childCount; // dirs only, in the children table

        Node(boolean dir, long index, String name, long size, long extentOffset,
             long extentSize, int codec, byte[] sha256, long firstChild, long childCount) {
            this.dir = dir; this.index = index; this.name = name; this.size = size;
            this.extentOffset = extentOffset; this.extentSize = extentSize; this.codec = codec;
            this.sha256 = sha256; this.firstChild = firstChild; this.childCount = childCount;
        }
    }

    private Nup(File file, String identity, long fileSize, long tocOffset, long tocSize,
                long blobOffset, long dirCount, long fileCount, long poolOff,
                long poolSize, List<Pkg> packages) {
        this.file = file;
        this.identity = identity;
        this.fileSize = fileSize; this.tocOffset = tocOffset;
        this.tocSize = tocSize; this.blobOffset = blobOffset;
        this.dirCount = dirCount; this.fileCount = fileCount;
        this.poolOff = poolOff; this.poolSize = poolSize;
        this.packages = Collections.unmodifiableList(packages);
        // TOC layout: a 48-byte head, then 64 bytes per package, 24 per directory, 80 per file,
        // then 4-byte child ids. With 2 packages, 10 dirs and 100 files: offDir 176, offFile 416,
        // offKids 8416.
        this.offDir = 48 + 64L * packages.size();
        this.offFile = offDir + 24 * dirCount;
        this.offKids = offFile + 80 * fileCount;
    }

    /** True when the name carries a container suffix and it is not a directory. */
    static boolean isNup(File f) {
        return f != null && extOf(f.getName()) != null && !f.isDirectory();
    }

    /** True when the name is a container suffix spelled in other letters — "A.NUP", "B.Nsp" —
     *  and it is a regular file. */
    static boolean wrongCase(File f) {
        // "G.NUP" is false for isNup() but true here, so callers can report a suffix that only
        // differs in case.
        return f != null && extOf(f.getName()) == null
                && extOf(f.getName().toLowerCase(Locale.ROOT)) != null
                && f.isFile();
    }

    /** A parsed package reference: the file, an optional selector (null = whole file / bare
     *  name), and the in-package path below the selector ("" = the package root). */
    static final class Ref {
        final String path, selector, sub;

        Ref(String path, String selector, String sub) {
            this.path = path; this.selector = selector; this.sub = sub;
        }

        /** The canonical spelling: {@code file.ext:selector[/sub]}, or just {@code file.ext} whole. */
        @Override public String toString() {
            if (selector == null) return path;
            return path + ":" + selector + (sub.isEmpty() ? "" : "/" + sub);
        }
    }

    /** Split {@code admin.nup:update/3345/romfs} into file + selector + in-package path, without
     *  filesystem access. {@code null} when the reference names no container; a suffix that is
     *  not {@code base · update/<version> · addon/<16 hex digits>} throws. */
    static Ref parse(String ref) {
        if (ref == null) return null;
        // The last container-plus-colon wins, so a colon-bearing directory name earlier in the
        // path stays part of the path.
        int i = Math.max(ref.lastIndexOf(EXT + ":"), ref.lastIndexOf(EXT_NSP + ":"));
        if (i < 0) {
            String ext = extOf(ref);
            return ext == null ? null : new Ref(ref, null, "");
        }
        // ".nup" and ".nsp" are both four characters long, so EXT.length() finds the end of either
        // match. For "g.nup:update/0003/romfs" the path is "g.nup" and the spec is
        // "update/0003/romfs".
        String path = ref.substring(0, i + EXT.length());
        String spec = ref.substring(i + EXT.length() + 1);
        if (spec.isEmpty()) return new Ref(path, null, "");
        java.util.regex.Matcher m = SEL.matcher(spec);
        if (!m.matches())
            throw new IllegalArgumentException(
                    "not a package of a .nup: \"" + spec + "\" (base, update/<version> or addon/<16 hex digits>)");
        String selector = m.group(1);
        // Pkg.selector() prints addon ids in lowercase with %016x, so the parsed form must be
        // lowercase too for find() to match it.
        if (selector.startsWith("addon/")) selector = selector.toLowerCase(java.util.Locale.ROOT); // canonical lowercase
        // Leading zeros are dropped so the selector matches Pkg.selector(): "update/0003" becomes
        // "update/3". A number past the long range throws NumberFormatException, which is an
        // IllegalArgumentException.
        if (selector.startsWith("update/")) selector = "update/" + Long.parseLong(selector.substring(7)); // bare version
        String sub = m.group(2) == null ? "" : m.group(2).substring(1);
        while (sub.endsWith("/")) sub = sub.substring(0, sub.length() - 1);
        return new Ref(path, selector, sub);
    }

    /** The selector for a known version: 0 means the base package. */
    static String versionSelector(long version) {
        // Version 0 maps to base, so an update never carries version 0 in a selector.
        return version == 0 ? "base" : ("update/" + version);
    }

    /** The canonical spec {@code path:selector[/sub]} ("" or null sub = the whole package). */
    static String spec(File container, String selector, String sub) {
        return container.getAbsolutePath() + ":" + selector
                + (sub == null || sub.isEmpty() ? "" : "/" + sub);
    }

    /** Opened containers, keyed by path and the source's key; a small LRU. */
    private static final java.util.Map<String, Nup> cache =
            new java.util.LinkedHashMap<>(16, 0.75f, true);

    /** Open a container with its TOC digest checked, through the cache. */
    static Nup open(File file) throws IOException {
        String key;
        Nup parsed;
        try (Source src = source(file)) {
            key = file.getAbsolutePath() + "|" + src.key;
            // The key holds length and modification time, so a changed file misses the cache and
            // is parsed anew. Its old entry stays until evicted.
            synchronized (cache) { Nup hit = cache.get(key); if (hit != null) return hit; }
            // The parse runs outside the lock. Two threads may parse the same file, and the later
            // put wins.
            parsed = read(file, src, true);
        }
        synchronized (cache) {
            cache.put(key, parsed);
            // With access order on, the iterator's first key is the least recently used. At most 8
            // containers are kept.
            while (cache.size() > 8)
                cache.remove(cache.keySet().iterator().next());
        }
        return parsed;
    }

    /** Open a container to see what it holds, without checking the TOC digest and without the
     *  cache; an .nsp goes through {@link #open}. */
    static Nup peek(File file) throws IOException {
        // An .nsp has no digest to skip, so it goes through the cache and its synthesised TOC is
        // kept.
        if (file.getName().endsWith(EXT_NSP)) return open(file);
        try (Source src = source(file)) {
            return read(file, src, false);
        }
    }

    /** Parse a container from a source; throws with a one-line reason on anything off. */
    private static Nup read(File file, Source src, boolean verify) throws IOException {
        long fileSize = src.size;
        boolean fromNsp = file.getName().endsWith(EXT_NSP);
        // Both formats need at least the 128-byte header read below.
        if (fileSize < 128)
            throw fromNsp
                    ? new Nsp.Refused("This file is not an NSP (it has no NSP header), "
                        + "although its name ends in .nsp. It may be another kind of file, "
                        + "or a download that did not finish.",
                        file.getName() + " is too short for an NSP")
                    : new IOException(file.getName() + " is too short for a .nup");
        byte[] h = new byte[128];
        src.read(0, h, 0, 128);
        // The format is told by content, not name: any file starting with PFS0 is read as an NSP.
        // Its TOC is synthesised in memory and tocOffset is 0.
        if (h[0] == 'P' && h[1] == 'F' && h[2] == 'S' && h[3] == '0') {
            Nsp.Built b = Nsp.build(src, file.getName());
            Nup synthesised = new Nup(file, src.key, fileSize, 0,
                    b.toc.length, 0, b.dirs, b.files, b.poolOff, b.poolSize, b.packages);
            synthesised.synth = b.toc;
            return synthesised;
        }
        if (h[0] != 'N' || h[1] != 'U' || h[2] != 'P')
            throw fromNsp
                    ? new Nsp.Refused("This file is not an NSP (it has no NSP header), "
                        + "although its name ends in .nsp. It may be another kind of file, "
                        + "or a download that did not finish.",
                        file.getName() + " is not an NSP (no PFS0 header)")
                    : new IOException(file.getName() + " is not a .nup (no NUP magic)");
        if ((h[3] & 0xFF) != FORMAT)
            throw new IOException(file.getName() + " is .nup format " + (h[3] & 0xFF)
                    + "; this app reads format " + FORMAT);

        // Header fields are little-endian: header size at 4, TOC offset and size at 8 and 16, the
        // digest at 24, the blob offset at 56, the file size at 64, then package count and flags.
        int headerSize = u16(h, 4);
        long tocOffset = u64(h, 8), tocSize = u64(h, 16), blobOffset = u64(h, 56);
        long declared = u64(h, 64), package_count = u32(h, 72), flags = u32(h, 76);
        if (headerSize < 128) throw new IOException(file.getName() + ": header size " + headerSize);
        if (tocOffset != headerSize)
            throw new IOException(file.getName() + ": the TOC is not right after the header");
        // The blob region must start on a 16-byte boundary, after the TOC.
        if ((blobOffset & 15) != 0 || tocSize < 48 || blobOffset < tocOffset + tocSize)
            throw new IOException(file.getName() + ": the TOC and blob offsets do not fit");
        // The declared size must equal the real one, so a file still being copied is refused
        // rather than read short.
        if (declared != fileSize)
            throw new IOException(file.getName() + " is " + fileSize
                    + " bytes, its header says " + declared
                    + ": it is incomplete (still being copied?) or damaged");
        if (flags != 0)
            throw new IOException(file.getName() + " has flags " + flags + " this app does not know");
        if (package_count < 1 || package_count > 65536)
            throw new IOException(file.getName() + " has " + package_count + " packages");
        // The package records bound the first read.
        long recordsEnd = 48 + 64 * package_count;
        if (recordsEnd > tocSize)
            throw new IOException(file.getName() + ": the package records do not fit in the TOC");

        byte[] toc = new byte[(int) recordsEnd];
        src.read(tocOffset, toc, 0, (int) recordsEnd);
        if (verify) {
            // The rest of the TOC is read one chunk at a time, straight into the digest.
            MessageDigest md = sha256();
            md.update(toc);
            byte[] chunk = new byte[64 * 1024];
            // The digest covers all tocSize bytes: the records already read, then the rest in 64
            // KiB chunks. The whole TOC is never held at once.
            for (long p = tocOffset + recordsEnd, left = tocSize - recordsEnd; left > 0; ) {
                int n = (int) Math.min(chunk.length, left);
                try { src.read(p, chunk, 0, n); }
                catch (java.io.EOFException eof) { throw new IOException(file.getName() + ": the TOC ends early"); }
                md.update(chunk, 0, n);
                p += n; left -= n;
            }
            // Header bytes 24 to 55 hold the expected SHA-256 of the TOC.
            if (!Arrays.equals(md.digest(), Arrays.copyOfRange(h, 24, 56)))
                throw new IOException(file.getName() + ": its table of contents does not match its SHA-256: the file is damaged");
        }
        // The magic is checked after the digest, so with verify on, a damaged TOC is reported as a
        // digest mismatch.
        if (toc[0] != 'T' || toc[1] != 'O' || toc[2] != 'C' || toc[3] != FORMAT)
            throw new IOException(file.getName() + ": no TOC magic");
        if (u32(toc, 4) != package_count)
            throw new IOException(file.getName() + ": the TOC and the header count different packages");
        long dirCount = u64(toc, 8), fileCount = u64(toc, 16);
        long poolOff = u64(toc, 24), poolSize = u64(toc, 32);
        // This uses the same layout as the constructor. All the tables must end before the string
        // pool, and the pool must end inside the TOC.
        long tables = 48 + 64 * package_count + 24 * dirCount + 80 * fileCount;
        if (dirCount > tocSize / 24 || fileCount > tocSize / 80 || tables > tocSize
                || poolOff < tables || poolOff + poolSize > tocSize)
            throw new IOException(file.getName() + ": the TOC's tables do not fit in it");

        List<Pkg> pkgs = new ArrayList<>();
        int bases = 0;
        for (int i = 0; i < package_count; i++) {
            int r = 64 * i;
            // Package record i starts at 48 + 64·i in the TOC. From there: title id at +0,
            // root/exefs/romfs dirs at +8/+12/+16, version at +20, kind at +24, flags at +25, meta
            // offset at +32, meta size at +40. Kinds 3 and 4 are accepted but have no selector.
            int kind = toc[r + 72] & 0xFF;
            if (kind >= 5)
                throw new IOException(file.getName() + ": package " + i + " is of kind " + kind
                        + ", which this app does not know");
            Pkg p = new Pkg(i, u64(toc, r + 48), u32(toc, r + 56), u32(toc, r + 60),
                    u32(toc, r + 64), u32(toc, r + 68), kind, toc[r + 73] & 0xFF);
            // NONE (0xFFFFFFFF) marks an absent directory. Any other id must be a directory slot.
            for (long d : new long[]{p.rootDir, p.exefsDir, p.romfsDir})
                if (d != NONE && d >= dirCount)
                    throw new IOException(file.getName() + ": package " + i + " names a directory past the table");
            if (p.rootDir == NONE)
                throw new IOException(file.getName() + ": package " + i + " has no root");
            // A bad meta reference degrades to "no meta", never a refused open.
            long metaOff = u64(toc, r + 80), metaSize = u32(toc, r + 88);
            // Meta is kept only when it is non-empty, within META_MAX and inside the file.
            // Otherwise it stays 0/0 and metaBlock() returns null.
            if (metaOff != 0 && metaSize != 0 && metaSize <= META_MAX && metaOff + metaSize <= fileSize) {
                p.metaOffset = metaOff;
                p.metaSize = metaSize;
            }
            if (kind == BASE) bases++;
            pkgs.add(p);
        }
        // Zero bases is allowed (an update-only container). Two or more is refused.
        if (bases > 1)
            throw new IOException(file.getName() + " has " + bases + " base packages");

        return new Nup(file, src.key, fileSize, tocOffset, tocSize, blobOffset,
                dirCount, fileCount, poolOff, poolSize, pkgs);
    }

    /** The container that holds {@code path} (a selector): {@code file} itself or one of its
     *  companions. {@code file} when neither does, when it is no container, or when it does not
     *  read. */
    static File holder(File file, String path) {
        if (path == null || (extOf(file.getName()) == null)) return file;
        // The file itself is checked first, so a selector present in both resolves to it.
        try { if (open(file).find(path) != null) return file; }
        catch (IOException unreadable) { return file; } // the caller surfaces the read error
        for (Nup sib : companions(file))
            if (sib.find(path) != null) return sib.file;
        return file;
    }

    /** The containers beside {@code file} that belong to the same title: those carrying a base
     *  or an update of its program id, and those carrying an addon whose title id derives from
     *  it. A .nup sibling that carries its own base is none of them; an unreadable sibling is
     *  skipped. Empty when {@code file} itself does not read. */
    static List<Nup> companions(File file) {
        List<Nup> out = new ArrayList<>();
        if (file == null || extOf(file.getName()) == null) return out;
        File dir = file.getAbsoluteFile().getParentFile();
        File[] sibs = dir == null ? null : dir.listFiles(sf -> sf.isFile()
                && extOf(sf.getName()) != null && !sf.getName().startsWith("."));
        if (sibs == null) return out;
        long title;
        boolean hasBase; // whether this file carries a base package
        try {
            Nup own = open(file);
            // A container with neither a base nor an update (addons only) has no program id to
            // match on.
            if (own.base() == null && own.newest() == null) return out;
            hasBase = own.base() != null;
            title = Long.parseUnsignedLong(own.programId(), 16);
        } catch (IOException | RuntimeException bad) { return out; }
        // Sorting gives a stable, path-ordered result.
        Arrays.sort(sibs);
        for (File sf : sibs) {
            if (sf.getAbsoluteFile().equals(file.getAbsoluteFile())) continue;
            try {
                Nup s = peek(sf);
                boolean nupFile = sf.getName().endsWith(".nup");
                // A .nup sibling carrying its own base is a separate game, even with the same
                // title id.
                if (nupFile && s.base() != null) continue;
                boolean member = false;
                for (Pkg p : s.packages) {
                    // An addon belongs to the title when its id is title + 0x1000 + 1 to 2000. For
                    // title 0x0100000000010000 that is 0x0100000000011001 to 0x01000000000117D0.
                    long delta = p.titleId - title - 0x1000;
                    if (p.kind == ADDON && delta > 0 && delta <= 2000) member = true;
                    else if (p.kind == UPDATE || p.kind == BASE)
                        if (p.titleId == title && (hasBase || !nupFile)) member = true;
                }
                if (member) out.add(open(sf));
            } catch (IOException | RuntimeException skip) { /* an unreadable sibling is skipped */ }
        }
        return out;
    }

    /** The base package or {@code null} (an update-only container). */
    Pkg base() {
        for (Pkg p : packages) if (p.kind == BASE) return p;
        return null;
    }

    /** The packages of one kind, in container order. */
    List<Pkg> of(int kind) {
        List<Pkg> out = new ArrayList<>();
        for (Pkg p : packages) if (p.kind == kind) out.add(p);
        return out;
    }

    /** The package answering a selector, or {@code null}. */
    Pkg find(String selector) {
        for (Pkg p : packages) if (selector.equals(p.selector())) return p;
        return null;
    }

    /** The default pick: the newest update, else the base program, else {@code null}. */
    Pkg newest() {
        Pkg best = null;
        for (Pkg p : packages) if (p.kind == UPDATE && (best == null || p.version > best.version)) best = p;
        return best != null ? best : base();
    }

    /** The package a selector names; {@code null} selects {@link #newest()}. {@code null} when
     *  nothing matches. */
    Pkg resolve(String selector) {
        return selector == null ? newest() : find(selector);
    }

    /** The 16-hex-digit program id: from the base package (else the newest update), read from
     *  its {@code exefs/main.npdm}, or its title id when it has none. */
    String programId() throws IOException {
        Pkg p = base();
        if (p == null) p = newest();
        if (p == null) throw new IOException(file.getName() + " has neither a base package nor an update");
        Node npdm = lookup(p, "exefs/main.npdm");
        if (npdm == null || npdm.dir)
            return String.format(Locale.ROOT, "%016X", p.titleId);
        return Pack.programId(read(npdm, -1),
                file.getName() + ":" + p.selector() + "/exefs/main.npdm");
    }

    // — tables —

    private Node node(Source src, long id) throws IOException {
        // Node ids 0 to dirCount−1 are directories. File ids follow, offset by dirCount. A
        // directory entry holds name offset, name length, first child and child count.
        if (id < dirCount) {
            byte[] e = toc(src, offDir + 24 * id, 24);
            return new Node(true, id, name(src, u32(e, 0), u32(e, 4)), 0, 0, 0, 0, null,
                    u32(e, 8), u32(e, 12));
        }
        long fi = id - dirCount;
        if (fi >= fileCount) throw new IOException(file.getName() + ": node " + id + " past the tables");
        byte[] e = toc(src, offFile + 80 * fi, 80);
        // A file entry holds the name at 0/4, plain size at 8, extent offset at 16, stored size at
        // 24, SHA-256 at 32 to 63, and codec at 64.
        long size = u64(e, 8), off = u64(e, 16), esz = u64(e, 24);
        int codec = e[64] & 0xFF;
        if (codec > 1)
            throw new IOException(file.getName() + ": a file of codec " + codec + ", which this app does not read");
        // The last test catches an offset plus size that wraps past the long range.
        if (esz > 0 && (off < blobOffset || off + esz > fileSize || off + esz < off))
            throw new IOException(file.getName() + ": a file's extent is outside the blob region");
        return new Node(false, fi, name(src, u32(e, 0), u32(e, 4)), size, off, esz, codec,
                Arrays.copyOfRange(e, 32, 64), 0, 0);
    }

    private String name(Source src, long off, long len) throws IOException {
        // Names are capped at 4096 bytes and must lie inside the pool.
        if (off + len > poolSize || len > 4096)
            throw new IOException(file.getName() + ": a name outside the string pool");
        return new String(toc(src, poolOff + off, (int) len), StandardCharsets.UTF_8);
    }

    private byte[] toc(Source src, long off, int len) throws IOException {
        if (off + len > tocSize)
            throw new IOException(file.getName() + ": a TOC read past its end");
        // Offsets are TOC-relative either way. A synthesised TOC is served from memory, not the
        // file.
        if (synth != null) return Arrays.copyOfRange(synth, (int) off, (int) off + len);
        byte[] b = new byte[len];
        src.read(tocOffset + off, b, 0, len);
        return b;
    }

    /** A directory's children, in their stored order; empty for a file. */
    List<Node> children(Node dir) throws IOException {
        List<Node> out = new ArrayList<>();
        if (!dir.dir) return out;
        try (Source src = source(file)) {
            // Child ids are 4 bytes each and must end before the string pool. This also bounds the
            // int cast below.
            if (offKids + 4 * (dir.firstChild + dir.childCount) > poolOff)
                throw new IOException(file.getName() + ": a directory's children past the table");
            byte[] kids = toc(src, offKids + 4 * dir.firstChild, (int) (4 * dir.childCount));
            for (int i = 0; i < dir.childCount; i++) out.add(node(src, u32(kids, i * 4)));
        }
        return out;
    }

    /** A directory by its table id; {@link #NONE} → {@code null}. */
    Node dir(long id) throws IOException {
        if (id == NONE) return null;
        try (Source src = source(file)) { return node(src, id); }
    }

    /** A package-relative path like {@code romfs/data/x} or {@code exefs/main.npdm}; the empty
     *  path is the package root. Empty path parts are skipped. */
    Node lookup(Pkg package_, String path) throws IOException {
        // split drops trailing empty parts. A leading "/" leaves an empty first part, so the walk
        // then starts from the package root, not exefs or romfs.
        String[] parts = path.isEmpty() ? new String[0] : path.split("/");
        Node cur;
        int i = 0;
        // Only a first part of exactly "exefs" or "romfs" switches to that top-level directory.
        // Everything else starts at the root.
        if (parts.length > 0 && parts[0].equals("exefs")) { cur = dir(package_.exefsDir); i = 1; }
        else if (parts.length > 0 && parts[0].equals("romfs")) { cur = dir(package_.romfsDir); i = 1; }
        else cur = dir(package_.rootDir);
        while (cur != null && i < parts.length) {
            if (parts[i].isEmpty()) { i++; continue; }
            Node next = null;
            for (Node c : children(cur)) if (c.name.equals(parts[i])) { next = c; break; }
            cur = next;
            i++;
        }
        return cur;
    }

    /** Decompressed content of a file node. {@code max < 0} means all of it, checked against its
     *  SHA-256; any other value returns only the first {@code max} bytes, unhashed. */
    byte[] read(Node f, long max) throws IOException {
        if (f.dir) throw new IOException(f.name + " is a directory");
        if (f.size == 0) return new byte[0];
        // Arrays are bounded just below 2^31.
        if (f.extentSize > 0x7FFFFFEFL || (max < 0 && f.size > 0x7FFFFFEFL))
            throw new IOException(f.name + " is too large to read into memory");
        byte[] out;
        try (Source src = source(file)) {
            if (f.codec == 0) {
                if (f.extentSize != f.size)
                    throw new IOException(f.name + ": a raw extent of another size than the file");
                // A raw bounded read takes just the prefix. For max 100 on a 5000-byte file, 100
                // bytes are read.
                out = new byte[(int) (max < 0 ? f.size : Math.min(f.size, max))];
                src.read(f.extentOffset, out, 0, out.length);
                if (max >= 0) return out;
            } else {
                if (max >= 0) {
                    // Bounded decode: decode from a prefix of the extent, growing it 4× only
                    // while the decoder runs past its end.
                    long window = Math.min(f.extentSize, HEAD_EXTENT);
                    for (;;) {
                        byte[] ext = new byte[(int) window];
                        src.read(f.extentOffset, ext, 0, ext.length);
                        try {
                            return Zstd.decode(ext, 0, ext.length, max);
                        } catch (IOException tooShort) {
                            // Any other zstd refusal surfaces as is.
                            if (window < f.extentSize && tooShort.getMessage() != null
                                    && tooShort.getMessage().contains("past the end"))
                                window = Math.min(f.extentSize, window * 4);
                            else throw tooShort;
                        }
                    }
                } else {
                    byte[] ext = new byte[(int) f.extentSize];
                    src.read(f.extentOffset, ext, 0, ext.length);
                    out = Zstd.decode(ext, 0, ext.length, max);
                    // The TOC's plain size is checked before the digest, so a wrong length reports
                    // as a length mismatch.
                    if (out.length != f.size)
                        throw new IOException(f.name + ": decompressed to " + out.length
                                + " bytes, the TOC says " + f.size);
                }
            }
        } catch (IOException e) {
            // Every inner failure is rethrown with the container and node names in front.
            throw new IOException(file.getName() + ": " + f.name + ": " + e.getMessage(), e);
        }
        // Only a .nup's own TOC digests are checked; a synthesised one is not.
        if (synth == null && !Arrays.equals(sha256().digest(out), f.sha256))
            throw new IOException(file.getName() + ": " + f.name
                    + " does not match its SHA-256: the file is damaged");
        return out;
    }

    /** Stream the first {@code max} bytes (all of them when {@code max < 0}) of a file node into
     *  {@code sink} without materialising them. No hash check: a prefix is not the file. */
    void readPrefixTo(Node f, long max, Zstd.Sink sink) throws IOException {
        if (f.dir) throw new IOException(f.name + " is a directory");
        // max 0 or an empty file sends nothing to the sink.
        long limit = max < 0 ? f.size : Math.min(f.size, max);
        if (limit <= 0) return;
        try (Source src = source(file)) {
            if (f.codec == 0) {
                if (f.extentSize != f.size)
                    throw new IOException(f.name + ": a raw extent of another size than the file");
                byte[] chunk = new byte[256 * 1024];
                for (long done = 0; done < limit; ) {
                    int n = (int) Math.min(chunk.length, limit - done);
                    src.read(f.extentOffset + done, chunk, 0, n);
                    sink.accept(chunk, 0, n);
                    done += n;
                }
            } else {
                // The zstd frame streams from the source in place, never a whole extent buffer.
                long[] rem = {0};                       // extent bytes consumed from the source
                Zstd.decodePrefixTo((b, bo, bl) -> {
                    long left = f.extentSize - rem[0];
                    // Returning −1 tells the decoder the compressed input has ended.
                    if (left <= 0) return -1;           // end of the extent
                    int n = (int) Math.min(bl, left);
                    src.read(f.extentOffset + rem[0], b, bo, n);
                    rem[0] += n;
                    return n;
                }, STREAM_WINDOW, limit, sink);
            }
        } catch (IOException e) {
            throw new IOException(file.getName() + ": " + f.name + ": " + e.getMessage(), e);
        }
    }

    /** Stream a file node's full content into {@code md}, checked against its SHA-256. A raw file
     *  streams in fixed chunks; a zstd extent is read once and decoded into the digest. A frame
     *  whose window is too large to stream, refused before any output, is read whole through
     *  {@link #read} instead. */
    void hashTo(Node f, MessageDigest md) throws IOException {
        if (f.dir) throw new IOException(f.name + " is a directory");
        if (f.size == 0) return;
        // The container's own digest runs beside the caller's, so the caller's can hold other
        // prior data.
        MessageDigest own = sha256();   // the container's own check, beside the caller's digest
        long[] seen = {0};              // bytes that reached the digests
        Zstd.Sink sink = (b, o, l) -> { own.update(b, o, l); md.update(b, o, l); seen[0] += l; };
        try (Source src = source(file)) {
            if (f.codec == 0) {
                if (f.extentSize != f.size)
                    throw new IOException(f.name + ": a raw extent of another size than the file");
                byte[] chunk = new byte[1024 * 1024];
                for (long done = 0; done < f.size; ) {
                    int n = (int) Math.min(chunk.length, f.size - done);
                    src.read(f.extentOffset + done, chunk, 0, n);
                    sink.accept(chunk, 0, n);
                    done += n;
                }
            } else {
                if (f.extentSize > 0x7FFFFFEFL)
                    throw new IOException(f.name + " is too large to read into memory");
                byte[] ext = new byte[(int) f.extentSize];
                src.read(f.extentOffset, ext, 0, ext.length);
                try {
                    Zstd.decodeTo(ext, 0, ext.length, STREAM_WINDOW, sink);
                } catch (IOException e) {
                    // The fallback is taken only when no byte has reached md. Otherwise md would
                    // hold a partial prefix followed by the whole file. read() checks the hash
                    // itself.
                    if (seen[0] == 0 && e.getMessage() != null && e.getMessage().contains("window too large to stream")) {
                        // Nothing reached the digest yet: read() materialises it and checks its hash.
                        md.update(read(f, -1));
                        return;
                    }
                    throw e;
                }
                // The length is checked before the digest, as in read().
                if (seen[0] != f.size)
                    throw new IOException(f.name + ": decompressed to " + seen[0]
                            + " bytes, the TOC says " + f.size);
            }
        } catch (IOException e) {
            throw new IOException(file.getName() + ": " + f.name + ": " + e.getMessage(), e);
        }
        // As in read(), only a .nup's own digests are checked.
        if (synth == null && !Arrays.equals(own.digest(), f.sha256))
            throw new IOException(file.getName() + ": " + f.name
                    + " does not match its SHA-256: the file is damaged");
    }

    /** @return the package's meta block as stored, not digest-checked, or {@code null} when it
     *  carries none. */
    byte[] metaBlock(Pkg p) throws IOException {
        // metaSize stays 0 whenever open() rejected the meta reference.
        if (p.metaSize == 0) return null;
        byte[] frame = new byte[(int) p.metaSize];
        try (Source src = source(file)) { src.read(p.metaOffset, frame, 0, frame.length); }
        return frame;
    }

    /** The game-level view: icon, title and publisher from the base package (else the first
     *  package), filled in from the newest update; the version from the newest update, else the
     *  base's. Both blocks are parsed shifted when either one is. */
    Meta gameMeta() throws IOException {
        Pkg base = base(), newest = null;
        for (Pkg p : packages)
            if (p.kind == UPDATE && (newest == null || p.version > newest.version)) newest = p;
        // With no base, the first package supplies the base fields, and it may itself be an
        // update.
        if (base == null && !packages.isEmpty()) base = packages.get(0);
        byte[] baseBlock = base == null ? null : metaBlock(base);
        // When that first package is also the newest update, its block is not read twice.
        byte[] updBlock = newest == null || newest == base ? null : metaBlock(newest);
        // Both blocks share one numbering, so a shifted block in either shifts both.
        boolean shifted = Meta.shifted(baseBlock) || Meta.shifted(updBlock);
        Meta m = new Meta();
        Meta mb = baseBlock == null ? null : Meta.parse(baseBlock, shifted);
        Meta mn = updBlock == null ? null : Meta.parse(updBlock, shifted);
        for (Meta s : new Meta[]{mb, mn}) {
            if (s == null) continue;
            if (m.icon == null) m.icon = s.icon;
            if (m.title == null) m.title = s.title;
            if (m.publisher == null) m.publisher = s.publisher;
        }
        m.version = mn != null && mn.version != null ? mn.version : (mb != null ? mb.version : null);
        return m;
    }

    static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * All integers here are little-endian and unsigned.
     */
    static int u16(byte[] a, int o) { return (a[o] & 0xFF) | ((a[o + 1] & 0xFF) << 8); }
    static long u32(byte[] a, int o) { return Zstd.le32(a, o) & 0xFFFFFFFFL; }
    static long u64(byte[] a, int o) { return u32(a, o) | (u32(a, o + 4) << 32); }

    /** A package's meta: records of a 16-bit type and a 32-bit length, then the body. */
    static final class Meta {
        byte[] icon;
        String publisher;
        String title;
        String version;

        static Meta parse(byte[] block) {
            return parse(block, shifted(block));
        }

        /** True when some record has type 0: the block numbers its types one lower. */
        static boolean shifted(byte[] block) {
            if (block == null) return false;
            for (int pos = 0; pos + 8 <= block.length; ) {
                long len = Nup.u32(block, pos + 4);
                if (len > block.length - pos - 8) break;
                if (Nup.u16(block, pos) == 0) return true;
                pos += (int) len + 8;
            }
            return false;
        }

        /** Type 3 is the icon (JPEG or PNG), 4 the version, 5 the title, 6 the publisher. */
        static Meta parse(byte[] block, boolean shifted) {
            Meta meta = new Meta();
            int pos = 0;
            while (pos + 8 <= block.length) {
                int body = pos + 8;
                // In a shifted block every type reads one higher, so a stored type 2 is taken as
                // the icon.
                int type = Nup.u16(block, pos) + (shifted ? 1 : 0);
                long len = Nup.u32(block, pos + 4);
                // A record whose length overruns the block ends the parse. Fields found before it
                // are kept.
                if (len > block.length - pos - 8) break;
                int n = (int) len;
                switch (type) {
                    case 3:
                        // An icon is kept only with a JPEG start (FF D8) or a PNG start (0x89
                        // 'P'). Other type-3 bodies are skipped.
                        if (n > 4 && (block[body] & 0xFF) == 0xFF && (block[body + 1] & 0xFF) == 0xD8)
                            meta.icon = Arrays.copyOfRange(block, body, body + n); // JPEG
                        else if (n > 8 && (block[body] & 0xFF) == 0x89 && block[body + 1] == 'P')
                            meta.icon = Arrays.copyOfRange(block, body, body + n); // PNG
                        break;
                    case 4: meta.version = text(block, body, n); break;
                    case 5: meta.title = text(block, body, n); break;
                    case 6: meta.publisher = text(block, body, n); break;
                    default: break;
                }
                pos = body + n;
            }
            return meta;
        }

        /** Trimmed UTF-8 text; {@code null} when empty. */
        private static String text(byte[] block, int off, int len) {
            String s = new String(block, off, len, StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? null : s;
        }
    }
}
