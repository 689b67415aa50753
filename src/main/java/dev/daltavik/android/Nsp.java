package dev.daltavik.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a plain {@code .nsp}: a PFS0 partition whose files are the package's own (exefs/...,
 * romfs/...; a name's slashes make its folders). A table of contents in the layout {@link Nup}
 * reads is synthesised over it, so its files read like a .nup's, in place.
 *
 * <p>PFS0, all little-endian: "PFS0", the file count (u32), the string table size (u32), 4
 * reserved bytes; then 24 bytes per file: data offset (u64, from the start of the data), size
 * (u64), name offset in the string table (u32), 4 reserved bytes; then the string table of
 * NUL-terminated names; then the data.
 *
 * <p>An NSP carries no package record, so the title id and version come from its name when it
 * is named the usual way ({@code Name [0100ABCD12340000][v65536].nsp}), and the title id
 * otherwise from its exefs/main.npdm. An id of an add-on (its low 12 bits neither 0 nor 0x800)
 * makes it an add-on; a version above 0 makes it an update; else it is the base.
 */
final class Nsp {
    private Nsp() {}

    /** Bound on the file table and names read whole (the TOC is built in memory). */
    static final long HEAD_MAX = 64L * 1024 * 1024;

    /** "[0100ABCD12340000]" and "[v65536]" in a file name. */
    private static final Pattern ID = Pattern.compile("\\[([0-9a-fA-F]{16})\\]");
    private static final Pattern VERSION = Pattern.compile("\\[v([0-9]{1,10})\\]");

    /** The synthesised TOC and what {@link Nup} needs beside it. */
    static final class Built {
        final byte[] toc;
        final long dirs, files, poolOff, poolSize;
        final List<Nup.Pkg> packages;

        Built(byte[] toc, long dirs, long files, long poolOff, long poolSize, List<Nup.Pkg> packages) {
            this.toc = toc; this.dirs = dirs; this.files = files;
            this.poolOff = poolOff; this.poolSize = poolSize; this.packages = packages;
        }
    }

    /** An NSP this app will not read: {@link #plain} says why in a sentence for the player, the
     *  message in technical terms. */
    static class Refused extends IOException {
        final String plain;

        Refused(String plain, String message) {
            super(message);
            this.plain = plain;
        }

        Refused(String plain, String message, Throwable cause) {
            super(message, cause);
            this.plain = plain;
        }
    }

    private static Refused damaged(String fileName, String why) {
        return new Refused("This NSP is damaged or incomplete: its list of files does not match "
                + "its contents. Copy it again; a download that did not finish often looks like this.",
                fileName + ": " + why);
    }

    /** A folder of the tree being built: its name and its children in PFS0 order, each a
     *  {@code Folder} or the Integer index of a file. */
    private static final class Folder {
        final String name;
        final Map<String, Object> kids = new LinkedHashMap<>();
        long id;
        Folder(String name) { this.name = name; }
    }

    /** Parses the PFS0 of {@code src} (its header starts "PFS0") and synthesises its TOC. */
    static Built build(Nup.Source src, String fileName) throws IOException {
        if (src.size < 16) throw damaged(fileName, "too short for a PFS0 header");
        byte[] h = new byte[16];
        src.read(0, h, 0, 16);
        if (h[0] != 'P' || h[1] != 'F' || h[2] != 'S' || h[3] != '0')
            throw damaged(fileName, "no PFS0 magic");
        long count = Nup.u32(h, 4), strSize = Nup.u32(h, 8);
        // Both are at most 2^32, so this cannot overflow; the data starts right after the names.
        long dataStart = 16 + 24 * count + strSize;
        if (dataStart > src.size)
            throw damaged(fileName, "its file table (" + count + " files, " + strSize
                    + " bytes of names) ends past the end of the file (" + src.size + " bytes)");
        if (dataStart > HEAD_MAX)
            throw new Refused("This NSP holds too many files for this app to list.",
                    fileName + ": a " + dataStart + "-byte PFS0 file table, more than " + HEAD_MAX);
        if (count == 0)
            throw new Refused("This NSP is empty: it holds no files.", fileName + " has no PFS0 entries");
        byte[] t = new byte[(int) (dataStart - 16)];
        src.read(16, t, 0, t.length);
        int names = (int) (24 * count);

        // The tree: a name's slashes make its folders, in the order the PFS0 lists them.
        Folder root = new Folder("");
        String[] leaf = new String[(int) count];
        long[] size = new long[(int) count], offset = new long[(int) count];
        boolean nca = false;
        for (int i = 0; i < count; i++) {
            int e = 24 * i;
            long off = Nup.u64(t, e), len = Nup.u64(t, e + 8), nameOff = Nup.u32(t, e + 16);
            // Unsigned: an offset or size past 2^63 reads negative and is refused like one past the end.
            if (off < 0 || len < 0 || off > src.size - dataStart || len > src.size - dataStart - off)
                throw damaged(fileName, "file " + i + " (" + off + " + " + len
                        + " bytes) lies past the end of the file");
            if (nameOff >= strSize)
                throw damaged(fileName, "file " + i + " has its name past the string table");
            int start = names + (int) nameOff, end = start;
            while (end < t.length && t[end] != 0) end++;
            String name = new String(t, start, end - start, StandardCharsets.UTF_8);
            if (name.toLowerCase(Locale.ROOT).endsWith(".nca")) nca = true;
            String[] parts = name.split("/", -1);
            Folder at = root;
            for (int p = 0; p < parts.length; p++) {
                String part = parts[p];
                if (part.isEmpty() || part.equals(".") || part.equals(".."))
                    throw damaged(fileName, "file " + i + " has the name \"" + name + "\"");
                Object there = at.kids.get(part);
                if (p < parts.length - 1) {
                    if (there == null) at.kids.put(part, there = new Folder(part));
                    else if (!(there instanceof Folder))
                        throw damaged(fileName, "\"" + name + "\" lies below a file");
                    at = (Folder) there;
                } else {
                    if (there != null) throw damaged(fileName, "\"" + name + "\" is listed twice");
                    at.kids.put(part, i);
                }
            }
            leaf[i] = parts[parts.length - 1];
            size[i] = len;
            offset[i] = dataStart + off;
        }
        Object exefs = root.kids.get("exefs"), romfs = root.kids.get("romfs");
        if (!(exefs instanceof Folder) && !(romfs instanceof Folder))
            throw nca
                    ? new Refused("This NSP holds the game in NCA files, as the console stores it; "
                        + "this app reads only an NSP of the game's own files (exefs and romfs). "
                        + "Add the game's dump folder or its .nup instead.",
                        fileName + ": NCA files, no exefs or romfs folder")
                    : new Refused("This NSP holds neither game code (exefs) nor game data (romfs).",
                        fileName + ": no exefs or romfs folder in its PFS0");

        // Folder ids breadth first from the root (0), so a folder's children are numbered
        // together; files follow the folders, in PFS0 order.
        List<Folder> folders = new ArrayList<>();
        folders.add(root);
        for (int i = 0; i < folders.size(); i++)
            for (Object k : folders.get(i).kids.values())
                if (k instanceof Folder) { ((Folder) k).id = folders.size(); folders.add((Folder) k); }
        long dirs = folders.size(), kidCount = dirs - 1 + count;

        // The layout Nup reads: a 48-byte head, 64 bytes per package, 24 per folder, 80 per
        // file, 4-byte child ids, then the string pool.
        byte[][] pool = new byte[(int) (dirs + count)][];
        long poolSize = 0;
        for (int i = 0; i < dirs; i++) poolSize += (pool[i] = folders.get(i).name.getBytes(StandardCharsets.UTF_8)).length;
        for (int i = 0; i < count; i++) poolSize += (pool[(int) dirs + i] = leaf[i].getBytes(StandardCharsets.UTF_8)).length;
        long offDir = 48 + 64, offFile = offDir + 24 * dirs, offKids = offFile + 80 * count;
        long poolOff = offKids + 4 * kidCount;
        if (poolOff + poolSize > Integer.MAX_VALUE - 8)
            throw new Refused("This NSP holds too many files for this app to list.",
                    fileName + ": a synthesised TOC of " + (poolOff + poolSize) + " bytes");
        byte[] toc = new byte[(int) (poolOff + poolSize)];
        toc[0] = 'T'; toc[1] = 'O'; toc[2] = 'C'; toc[3] = 1;
        put32(toc, 4, 1);
        put64(toc, 8, dirs);
        put64(toc, 16, count);
        put64(toc, 24, poolOff);
        put64(toc, 32, poolSize);

        long[] nameAt = new long[pool.length];
        for (int i = 0, at = (int) poolOff; i < pool.length; at += pool[i].length, i++) {
            nameAt[i] = at - poolOff;
            System.arraycopy(pool[i], 0, toc, at, pool[i].length);
        }
        long kid = 0;
        for (int d = 0; d < dirs; d++) {
            Folder f = folders.get(d);
            int r = (int) (offDir + 24 * d);
            put32(toc, r, nameAt[d]);
            put32(toc, r + 4, pool[d].length);
            put32(toc, r + 8, kid);
            put32(toc, r + 12, f.kids.size());
            for (Object k : f.kids.values())
                put32(toc, (int) (offKids + 4 * kid++),
                        k instanceof Folder ? ((Folder) k).id : dirs + (Integer) k);
        }
        for (int i = 0; i < count; i++) {
            int r = (int) (offFile + 80 * i);
            put32(toc, r, nameAt[(int) dirs + i]);
            put32(toc, r + 4, pool[(int) dirs + i].length);
            put64(toc, r + 8, size[i]);
            put64(toc, r + 16, offset[i]);
            put64(toc, r + 24, size[i]);
            // The SHA-256 (32..63) stays zero: Nup checks no digest of a synthesised TOC. Codec 0: raw.
        }

        // The package: title id and version from the name, else the id from exefs/main.npdm.
        Matcher idm = ID.matcher(fileName), vm = VERSION.matcher(fileName);
        long id = idm.find() ? Long.parseUnsignedLong(idm.group(1), 16) : -1;
        long version = vm.find() ? Long.parseLong(vm.group(1)) : 0;
        int kind;
        if (id != -1 && (id & 0xFFF) != 0 && (id & 0xFFF) != 0x800) {
            kind = Nup.ADDON;
        } else {
            kind = version > 0 ? Nup.UPDATE : Nup.BASE;
            // An update's own id is the program's + 0x800; the package carries the program's.
            if (id != -1) id &= ~0xFFFL;
            Object npdm = exefs instanceof Folder ? ((Folder) exefs).kids.get("main.npdm") : null;
            if (id == -1 && npdm instanceof Integer && size[(Integer) npdm] <= Nup.META_MAX) {
                byte[] b = new byte[(int) size[(Integer) npdm]];
                src.read(offset[(Integer) npdm], b, 0, b.length);
                try {
                    id = Long.parseUnsignedLong(Pack.programId(b, fileName + ":exefs/main.npdm"), 16);
                } catch (IOException unreadable) {
                    // No id then; reading the program id later reports the npdm's fault.
                }
            }
        }
        long rootDir = 0, exefsDir = exefs instanceof Folder ? ((Folder) exefs).id : Nup.NONE,
                romfsDir = romfs instanceof Folder ? ((Folder) romfs).id : Nup.NONE;
        int r = 48;
        put64(toc, r, id == -1 ? 0 : id);
        put32(toc, r + 8, rootDir);
        put32(toc, r + 12, exefsDir);
        put32(toc, r + 16, romfsDir);
        put32(toc, r + 20, version);
        toc[r + 24] = (byte) kind;
        List<Nup.Pkg> packages = new ArrayList<>();
        packages.add(new Nup.Pkg(0, id == -1 ? 0 : id, rootDir, exefsDir, romfsDir, version, kind, 0));
        return new Built(toc, dirs, count, poolOff, poolSize, packages);
    }

    private static void put32(byte[] a, int o, long v) {
        for (int i = 0; i < 4; i++) a[o + i] = (byte) (v >>> (8 * i));
    }

    private static void put64(byte[] a, int o, long v) {
        for (int i = 0; i < 8; i++) a[o + i] = (byte) (v >>> (8 * i));
    }
}
