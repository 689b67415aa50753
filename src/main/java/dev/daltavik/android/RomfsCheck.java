package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Checks that a game folder or .nup holds the expected RomFS, using the profile's
 * {@code file|line-or-key:name|expected} rows.
 */
final class RomfsCheck {

    private RomfsCheck() {}

    /**
     * What is wrong with this game's data, or null when every check passes. A profile without
     * check rows is not checked.
     */
    static String check(Profile p, String path, String build, long version) {
        if (p == null || p.romfsChecks.isEmpty() || path == null) return null;
        for (String spec : p.romfsChecks.split(";")) {
            String[] f = spec.split("\\|", -1);
            // A row without exactly three fields is skipped, not reported.
            if (f.length != 3) continue;
            // An expected value of "main" means the file must hold this game's build ID. Such rows
            // are skipped when the build is not known.
            boolean needsBuild = f[2].equals("main");
            if (needsBuild && build == null) continue;
            String key = f[1].startsWith("key:") ? f[1].substring(4) : null;
            int line = 0;
            if (key == null) {
                try {
                    line = Integer.parseInt(f[1]);
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            String got;
            try {
                // A missing or unreadable file counts the same as a missing value and is reported
                // as "missing".
                got = key != null ? RomfsCheck.key(path, f[0], key) : line(path, f[0], line);
            } catch (IOException e) {
                got = null;
            }
            // Build IDs match by prefix. Other values must match exactly; line values are trimmed,
            // key values are not.
            boolean ok = got != null && (needsBuild ? sameBuild(got, build) : got.equals(f[2]));
            if (!ok) {
                boolean nup = Nup.parse(path) != null;
                String scope = version == 0 ? "the base game's RomFS"
                        : "version " + version + "'s full update RomFS";
                String what = key != null ? key : "line " + line;
                String shown = got == null ? "missing"
                        : what + " is \"" + (got.length() > 48 ? got.substring(0, 48) + "\u2026" : got) + "\"";
                String expect = needsBuild
                        ? "main's build ID " + build.substring(0, Math.min(16, build.length())) + "\u2026"
                        : "\"" + f[2] + "\"";
                return "This game " + (nup ? ".nup" : "folder") + "'s " + (version == 0 ? "" : "update ")
                        + "data is not " + scope + " (" + f[0] + ": " + shown + ", expected " + expect
                        + (got == null ? (key != null ? " under " : " on ") + what : "")
                        + "). Dump or extract the "
                        + (version == 0 ? "game" : "update") + " again as the patched RomFS"
                        + (nup ? "." : ", or use the .nup.");
            }
        }
        return null;
    }

    /** Whether a hex build ID of at least 16 digits and the given build share a prefix. */
    static boolean sameBuild(String buildId, String build) {
        String want = buildId.trim().toLowerCase(Locale.ROOT);
        String have = build.toLowerCase(Locale.ROOT);
        // Build IDs under 16 hex digits never match. The prefix test runs both ways, so either side
        // may be the shorter one.
        if (want.length() < 16 || !want.matches("[0-9a-f]+")) return false;
        return have.startsWith(want) || want.startsWith(have);
    }

    /** The n-th line (1-based) of a file, trimmed, or null when the file is shorter. */
    static String line(String path, String name, int n) throws IOException {
        // The -1 limit keeps a trailing empty string, so a file ending in a newline has one more,
        // empty, last line.
        String[] ls = new String(bytes(path, name), StandardCharsets.UTF_8).split("\r?\n", -1);
        return n <= ls.length ? ls[n - 1].trim() : null;
    }

    /** The top-level string value for {@code key} in a (possibly zstd-compressed) MessagePack map. */
    static String key(String path, String name, String key) throws IOException {
        byte[] b = bytes(path, name);
        // Only data of at least four bytes whose first four bytes equal this value is
        // decompressed; anything else is read as plain MessagePack.
        if (b.length >= 4 && Zstd.le32(b, 0) == Zstd.MAGIC) b = Zstd.decode(b, 0, b.length, -1);
        MsgPack m = new MsgPack(b);
        long n = m.mapHeader();
        if (n < 0) throw new IOException(path + "/" + name + " is not a MessagePack map");
        for (long i = 0; i < n; i++) {
            // A non-string key is skipped by string(). When the key matches but its value is not a
            // string, the result is null.
            if (key.equals(m.string())) return m.string();
            m.skip();
        }
        return null;
    }

    /** A file's bytes from a .nup package or from a folder. */
    private static byte[] bytes(String path, String name) throws IOException {
        Nup.Ref r = Nup.parse(path);
        if (r != null) {
            Nup a = Nup.open(new File(r.path));
            Nup.Pkg pk = r.selector == null ? a.newest() : a.find(r.selector);
            if (pk == null) throw new IOException(path + ": no such package");
            // An empty sub-path means the package's "romfs" folder.
            Nup.Node n = a.lookup(pk, (r.sub.isEmpty() ? "romfs" : r.sub) + "/" + name);
            if (n == null || n.dir) throw new IOException(path + "/" + name + " is not there");
            // Reads pass a limit of 1 << 20 = 1,048,576 bytes.
            return a.read(n, 1 << 20);
        }
        File f = new File(path, name);
        if (!f.isFile()) throw new IOException(f + " is not there");
        return Files.readAllBytes(f.toPath());
    }

    /** A minimal MessagePack reader for walking a map's keys. */
    private static final class MsgPack {
        private final byte[] d;
        private int p;

        MsgPack(byte[] d) { this.d = d; }

        private int u8() throws IOException {
            if (p >= d.length) throw new IOException("MessagePack: cut short");
            return d[p++] & 0xff;
        }

        private long un(int n) throws IOException {
            long v = 0;
            // The length bytes are big-endian.
            for (int i = 0; i < n; i++) v = v << 8 | u8();
            return v;
        }

        private void over(long n) throws IOException {
            // Checking against what is left, and rejecting a negative length, stops a bad length
            // from moving the position past the end.
            if (n < 0 || n > d.length - p) throw new IOException("MessagePack: cut short");
            p += n;
        }

        /** Map element count, or -1 when the next value is not a map. */
        long mapHeader() throws IOException {
            if (p >= d.length) return -1;
            int x = d[p] & 0xff;
            // A non-map leaves the position unmoved, so the caller can still read that value.
            if (x >= 0x80 && x <= 0x8f) { p++; return x & 0xf; }
            if (x == 0xde) { p++; return un(2); }
            if (x == 0xdf) { p++; return un(4); }
            return -1;
        }

        /** The next value as a string, or null (skipping it) when it is any other kind of value. */
        String string() throws IOException {
            if (p >= d.length) throw new IOException("MessagePack: cut short");
            int x = d[p] & 0xff;
            // Negative n is the width of the length field plus one. For example, 0xda gives -3,
            // which means a 2-byte length.
            long n = x >= 0xa0 && x <= 0xbf ? x & 0x1f : x == 0xd9 ? -2 : x == 0xda ? -3 : x == 0xdb ? -5 : -1;
            if (n == -1) { skip(); return null; }
            p++;
            if (n < -1) n = un((int) -n - 1);
            int at = p;
            over(n);
            return new String(d, at, (int) n, StandardCharsets.UTF_8);
        }

        /** Steps over one value of any kind. */
        void skip() throws IOException {
            int x = u8();
            // Positive and negative fixints, nil, false and true take only their one byte.
            if (x <= 0x7f || x >= 0xe0 || x == 0xc0 || x == 0xc2 || x == 0xc3) return;
            if (x <= 0x8f) {
                // A fixmap holds the low 4 bits' count of pairs, so twice that many values.
                for (long n = (x & 0xf) * 2L; n-- > 0; ) skip();
                return;
            }
            if (x <= 0x9f) {
                for (long n = x & 0xf; n-- > 0; ) skip();
                return;
            }
            if (x <= 0xbf) { over(x & 0x1f); return; }
            switch (x) {
                case 0xc4: case 0xd9: over(un(1)); return;
                case 0xc5: case 0xda: over(un(2)); return;
                case 0xc6: case 0xdb: over(un(4)); return;
                // Extension types carry a one-byte type after the length, hence the +1.
                case 0xc7: over(un(1) + 1); return;
                case 0xc8: over(un(2) + 1); return;
                case 0xc9: over(un(4) + 1); return;
                case 0xca: case 0xce: case 0xd2: over(4); return;
                case 0xcb: case 0xcf: case 0xd3: over(8); return;
                case 0xcc: case 0xd0: over(1); return;
                case 0xcd: case 0xd1: over(2); return;
                // Fixext sizes count the type byte too: 1 + 1 data byte = 2.
                case 0xd4: over(2); return;
                case 0xd5: over(3); return;
                case 0xd6: over(5); return;
                case 0xd7: over(9); return;
                case 0xd8: over(17); return;
                case 0xdc: for (long n = un(2); n-- > 0; ) skip(); return;
                case 0xdd: for (long n = un(4); n-- > 0; ) skip(); return;
                case 0xde: for (long n = un(2) * 2L; n-- > 0; ) skip(); return;
                case 0xdf: for (long n = un(4) * 2L; n-- > 0; ) skip(); return;
                default: throw new IOException("MessagePack: reserved byte " + Integer.toHexString(x));
            }
        }
    }
}
