package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks a pack's declared build ids against the game dump, and fingerprints the
 * game so a cached result can be reused. Build ids are read from the first 96 bytes
 * of each module.
 */
final class BuildCheck {
    static final Result OK = new Result(Kind.OK, null, "");

    private BuildCheck() {}

    /** The pack module a key names, as a file in the dump. Program keys resolve through
     *  their program folder, versions through the dump layout (falling back to the base
     *  exefs when only that exists), and any other key is an update folder name. */
    static File module(File dump, String key, String name) {
        if (key.startsWith("program/")) {
            // "program/" is eight characters, so "program/1" parses slot 1; a non-numeric slot
            // throws NumberFormatException, which is not caught here. When the layout knows no
            // folder for the slot, the key itself is used as a folder under the dump.
            File programDir = DumpLayout.programDir(dump, Integer.parseInt(key.substring(8)));
            return new File(programDir == null ? new File(dump, key) : programDir, "exefs/" + name);
        }
        long version;
        try {
            version = Long.parseLong(key);
        } catch (NumberFormatException root) {
            // Not a version: a named folder under updates/.
            return new File(dump, "updates/" + key + "/exefs/" + name);
        }
        // The versioned path is returned even when it is missing, so the caller's message names
        // the path it expected. The base exefs only replaces it when the base file exists.
        File f = new File(DumpLayout.path(dump, version, "exefs/" + name));
        if (!f.isFile()) {
            File base = new File(dump, "exefs/" + name);
            if (base.isFile()) return base;
        }
        return f;
    }

    /**
     * A module source abstracted over where it lives: a plain file in a dump folder,
     * or a member inside a .nup. When {@code file} and {@code node} are both null the
     * module is not present.
     */
    static final class Mod {
        final File file;
        final Nup nup;
        final Nup.Node node;
        /** The module path, for messages. */
        final String label;
        /** Why it is unreadable, when it is present-but-unopenable — a hard stop. */
        final String error;

        private Mod(File file, Nup nup, Nup.Node node, String label, String error) {
            this.file = file;
            this.nup = nup;
            this.node = node;
            this.label = label;
            this.error = error;
        }

        boolean exists() {
            if (file != null) return file.isFile();
            return node != null && !node.dir;
        }

        byte[] head(int max) throws IOException {
            if (error != null) throw new IOException(error);
            if (nup != null) return nup.read(node, max);
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                // The read is capped at the file length, so a short file returns fewer than max
                // bytes. nsoBuildId rejects anything under 0x60.
                byte[] head = new byte[(int) Math.min((long) max, raf.length())];
                raf.readFully(head);
                return head;
            }
        }

        void hash(MessageDigest digest) throws IOException {
            if (error != null) throw new IOException(error);
            if (nup != null) {
                nup.hashTo(node, digest);
                return;
            }
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[1 << 16];
                // read returns -1 at end of stream and never 0 for a non-empty buffer, so > 0 ends
                // only at end of file.
                for (int n; (n = in.read(buf)) > 0; ) {
                    digest.update(buf, 0, n);
                }
            }
        }

        /** Content stamp for the fingerprint cache: size+mtime for a file, the
         *  archive's identity plus the member path for a .nup member. */
        String stamp() {
            // The stamp changes only when the size or the modification time changes.
            if (file != null) return file.length() + ":" + file.lastModified();
            if (nup == null) return "none";
            return nup.identity + ":" + label;
        }
    }

    /** One pack module as a source: a plain file in the dump folder, or — when this
     *  dump is a .nup — a member inside it, found under the selected update folder. */
    static Mod mod(File dump, String version, String name) {
        if (!Nup.isNup(dump)) {
            File f = module(dump, version, name);
            return new Mod(f, null, null, rel(dump, f), null);
        }
        // A .nup holds only program 0; other program slots need a dump folder.
        if (version.startsWith("program/")) {
            // A Mod with only an error set, so build reports UNREADABLE before it checks exists().
            return new Mod(null, null, null, version + "/exefs/" + name, Words.s("err_a_nup_holds_program_0", "a .nup holds program 0 only; this pack's ") + version + Words.s("err_is_read_from_a_dump", " is read from a dump folder"));
        }
        // -1 marks "not a version". A numeric key that is negative also takes the folder-name
        // branch.
        long versionNumber = -1;
        try {
            versionNumber = Long.parseLong(version);
        } catch (NumberFormatException e) {
            // not a version: an update folder name
        }
        String folder = versionNumber < 0 ? "update/" + version : DumpLayout.selector(dump, versionNumber, false);
        String label = folder + "/exefs/" + name;
        try {
            Nup arc = Nup.open(Nup.holder(dump, folder));
            Nup.Pkg pkg = arc.find(folder);
            // An absent package gives a null node, which makes exists() false and build report
            // MISSING.
            return new Mod(null, arc, pkg == null ? null : arc.lookup(pkg, "exefs/" + name), label, null);
        } catch (IOException e) {
            // Failing to open the archive becomes the Mod's error rather than an exception, so
            // callers see it as UNREADABLE.
            return new Mod(null, null, null, label, e.getMessage());
        }
    }

    private static String rel(File dump, File file) {
        String base = dump.getPath() + "/";
        String p = file.getPath();
        return p.startsWith(base) ? p.substring(base.length()) : p;
    }

    /** Lower-case hex of the module build id, bytes 0x40..0x5F of an NSO header.
     *  Throws when the bytes are not an NSO head. */
    static String nsoBuildId(byte[] head, String what) throws IOException {
        // The build id ends at 0x60, so 96 bytes and the "NSO0" magic are both required.
        if (head.length < 0x60 || head[0] != 'N' || head[1] != 'S' || head[2] != 'O' || head[3] != '0') {
            throw new IOException(what + " is not an NSO");
        }
        StringBuilder sb = new StringBuilder();
        // 32 bytes give a 64-character lower-case id, comparable with the lower-cased pack values.
        for (int i = 0x40; i < 0x60; ++i) sb.append(String.format(Locale.ROOT, "%02x", head[i] & 0xFF));
        return sb.toString();
    }

    /** The pack's [builds] table, ids lower-cased so comparison is plain string
     *  comparison. Empty for packs that declare none. */
    static Map<String, String> builds(Pack p) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : p.builds) {
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty key are skipped. A repeated key keeps its first
            // position, but its later value wins.
            if (eq > 0) out.put(line.substring(0, eq), line.substring(eq + 1).toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** The kind of verdict a build check gives. */
    enum Kind { OK, OTHER_BUILD, MISSING, UNREADABLE, UNSUPPORTED, ROMFS }

    /** A build check verdict. */
    static final class Result {
        final Kind kind;
        /** Full sentence (what/why/what to do). */
        final String message;
        /** Terse form. */
        final String detail;

        Result(Kind kind, String message, String detail) {
            this.kind = kind; this.message = message; this.detail = detail;
        }

        boolean ok() { return kind == Kind.OK; }

        String label() {
            switch (kind) {
                case OTHER_BUILD: return "Pack is for another build";
                case MISSING: return "Pack is for another update";
                case UNREADABLE: return "Game file cannot be read";
                case UNSUPPORTED: return "Unsupported game version";
                case ROMFS: return "Game data of another version";
                // OK has no label.
                default: return null;
            }
        }
    }

    /**
     * Check the pack's [builds] table (declaration order) against the dump's modules,
     * via {@link #mod}. A missing or unreadable module stops at once; build id
     * mismatches are all collected into one report.
     */
    static Result build(Pack p, File dump) {
        Map<String, String> builds = builds(p);
        // A pack without a [builds] table passes outright, skipping the supported-build and romfs
        // checks too.
        if (builds.isEmpty()) return OK;
        String title = p.name.isEmpty() ? p.titleId : p.name;
        StringBuilder log = new StringBuilder();
        String gameVersion = p.gameVersion(dump);
        String firstModule = null, firstPack = null, firstGame = null;
        for (Map.Entry<String, String> b : builds.entrySet()) {
            Mod mod = mod(dump, gameVersion, b.getKey());
            // Checked before exists(), because an error Mod has neither file nor node and would
            // otherwise read as missing.
            if (mod.error != null) {
                return new Result(Kind.UNREADABLE, mod.error, mod.label + ": " + mod.error);
            }
            if (!mod.exists()) {
                return new Result(Kind.MISSING,
                        Words.s("err_the_pack_is_for", "The pack is for ") + title + " " + Profile.versionName(parse(p.version)) + Words.s("err_but_the_game", ", but the game ") + (mod.nup == null ? "folder" : ".nup") + " has no " + mod.label + Words.s("err_pick_the_dump_that_has", ". Pick the dump that has that update, or Prepare again from this one."),
                        "no " + mod.label + " (pack version " + p.version + ")");
            }
            String game;
            try {
                game = nsoBuildId(mod.head(0x60), mod.label);
            } catch (IOException e) {
                return new Result(Kind.UNREADABLE, mod.label + Words.s("err_cannot_be_read_2", " cannot be read: ") + e.getMessage(), mod.label + ": " + e.getMessage());
            }
            // The pack may declare a shortened id: it matches as a prefix.
            if (!game.startsWith(b.getValue())) {
                if (log.length() != 0) log.append("; ");
                log.append(b.getKey()).append(": pack ").append(shortId(b.getValue()))
                        .append(", game ").append(shortId(game)).append(" (").append(mod.label).append(')');
                // Only the first mismatch is spelled out in the full message. Every mismatch goes
                // into the log.
                if (firstModule == null) { firstModule = b.getKey(); firstPack = b.getValue(); firstGame = game; }
            }
        }
        if (firstModule != null) {
            return new Result(Kind.OTHER_BUILD,
                    Words.s("err_the_pack_was_made_from", "The pack was made from another build of ") + title + " (" + firstModule + " " + shortId(firstPack) + Words.s("err_than_the_one_in_the", "…) than the one in the game ") + (Nup.isNup(dump) ? ".nup" : "folder") + " (" + shortId(firstGame) + "…, " + Profile.versionName(parse(p.version)) + Words.s("err_its_code_would_crash_with", "). Its code would crash with this game: Prepare again rewrites the game's code from this dump (a few minutes; shaders are kept).\n\nBuild IDs that differ: ") + log,
                    log.toString());
        }
        // The pack must also match one of the builds the app knows for this title;
        // an unknown title or an empty table skips this check.
        Profile prof = Profile.of(p.titleId);
        // prof is non-null whenever this table is non-empty, which the supportedShort() call below
        // relies on.
        Map<Long, Map<String, String>> table = prof == null ? Map.of() : prof.buildMap();
        if (!table.isEmpty()) {
            boolean supported = false;
            for (Map<String, String> g : table.values()) supported |= sameBuild(g, builds);
            if (!supported) {
                // parse gives -1 for a non-numeric version, which finds no entry and falls back to
                // listing the known versions.
                Map<String, String> same = table.get(parse(p.version));
                log.setLength(0);
                if (same != null) {
                    for (Map.Entry<String, String> e : same.entrySet()) {
                        String pk = builds.get(e.getKey());
                        // Unlike the dump check, prefixes match in either direction here, as in
                        // sameBuild.
                        if (pk != null && !pk.startsWith(e.getValue()) && !e.getValue().startsWith(pk)) {
                            log.append(log.length() == 0 ? "" : "; ")
                                    .append(e.getKey()).append(": pack ").append(shortId(pk))
                                    .append(", app ").append(shortId(e.getValue()));
                        }
                    }
                }
                StringBuilder known = new StringBuilder();
                for (long v : table.keySet()) known.append(known.length() == 0 ? "" : ", ").append(v);
                return new Result(Kind.UNSUPPORTED,
                        Words.s("err_the_pack_is_for", "The pack is for ") + title + " (" + Profile.versionName(parse(p.version)) + Words.s("err_a_version_this_app_does", "), a version this app does not support (it supports ") + prof.supportedShort() + ").",
                        (same == null ? "pack version " + p.version + ", app supports " + known
                                              : log.toString()) + "\n" + prof.supported());
            }
        }
        // Last gate: the romfs must belong to the same game version.
        String romfsWhy = null;
        try {
            // A failure leaves romfsWhy null and still goes to RomfsCheck.
            romfsWhy = p.romfsPath(dump);
        } catch (IOException ignored) {}
        // The game's version, unless the pack's builds match a known version exactly.
        long declared = parse(gameVersion);
        for (Map.Entry<Long, Map<String, String>> e : table.entrySet())
            if (sameBuild(e.getValue(), builds)) { declared = e.getKey(); break; }
        String romfsError = RomfsCheck.check(prof, romfsWhy, builds.get("main"), declared);
        if (romfsError != null) {
            // The detail is the text between the first '(' and the last ")."; "X (a, b)." gives
            // "a, b". Without both, the whole message is used.
            int open = romfsError.indexOf('('), close = romfsError.lastIndexOf(").");
            return new Result(Kind.ROMFS, romfsError,
                    open >= 0 && close > open ? romfsError.substring(open + 1, close) : romfsError);
        }
        return OK;
    }

    /** True when every id in {@code game} that the pack also declares matches it as a
     *  prefix in either direction; false for an empty {@code game}. */
    private static boolean sameBuild(Map<String, String> game, Map<String, String> builds) {
        if (game.isEmpty()) return false;
        for (Map.Entry<String, String> e : game.entrySet()) {
            String pk = builds.get(e.getKey());
            if (pk != null && !pk.startsWith(e.getValue()) && !e.getValue().startsWith(pk)) return false;
        }
        return true;
    }

    private static long parse(String v) {
        try { return Long.parseLong(v); } catch (NumberFormatException e) { return -1; }
    }

    /**
     * A fingerprint of the dump as it stands: the title, the newest installed version
     * and the main module's build id. null when there is no main module to key on or
     * anything fails.
     */
    static String gameKey(File dump, String titleId) {
        try {
            long v = DumpLayout.newest(dump);
            // A negative value means no installed version, so there is nothing to key on.
            if (v < 0) return null;
            String version = String.valueOf(v);
            Mod mod = mod(dump, version, "main");
            if (!mod.exists()) return null;
            String id = nsoBuildId(mod.head(0x60), mod.label);
            // The first 32 hex characters are the first 16 bytes of the build id. A title "abc" at
            // version 5 gives "ABC:5:" plus those characters.
            return titleId.toUpperCase(Locale.ROOT) + ":" + version + ":" + id.substring(0, 32);
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /** At most the first 16 characters of an id, for messages. */
    private static String shortId(String id) {
        // 16 hex characters are the first 8 bytes of an id.
        return id.length() > 16 ? id.substring(0, 16) : id;
    }
}
