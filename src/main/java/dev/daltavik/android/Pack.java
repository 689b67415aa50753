package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * An Android pack: the folder scripts/pack_android.py writes, read from its pack.tsv: the patched
 * modules, where the romfs is, the add-ons and the shader library.
 */
final class Pack {
    static final int FORMAT = 1;

    /** The game's title id, upper case. */
    final String titleId;
    final String name;
    final String version;
    /** The romfs row: a folder under the picked game, or an archive reference. */
    final String romfsRel;
    /** The shaders row, or null. */
    final String shadersRel;
    /** pack.tsv has a simulated row. */
    final boolean simulated;
    /** The aoc rows: add-on index -> its folder or archive reference. */
    final Map<Integer, String> aoc = new LinkedHashMap<>();
    /** The scene_res rows: name<TAB>path. */
    final Map<String, String> scenes = new LinkedHashMap<>();
    /** The program index the pack is for (program row), 0 = the main program. */
    final int program;
    /** The application row, upper case, or empty. */
    final String application;
    /** The patched modules: each has <name>.patched.bin in the pack. */
    final String[] modules;
    /** The build rows. */
    final List<String> builds;
    /** The packer row, or empty. */
    final String packer;
    /** What made the pack (made_by row), or empty. */
    final String madeBy;
    /** The romfs_program rows: program index -> its romfs folder in a dumped game. */
    final Map<Integer, String> romfsProgram = new LinkedHashMap<>();
    /** The pack folder. */
    final File dir;

    private Pack(File dir, Map<String, List<String>> t) throws IOException {
        this.dir = dir;
        String fmt = one(t, "format");
        // Compared as text, so only the exact row "1" passes; a missing row already failed in
        // one().
        if (!String.valueOf(FORMAT).equals(fmt))
            throw new IOException("pack format " + fmt + ", this launcher reads " + FORMAT
                    + ": pack again with this commit's scripts/pack_android.py");
        String target = one(t, "target");
        if (!"android".equals(target))
            throw new IOException("not an Android pack (target " + target + ")");
        titleId = one(t, "title_id").toUpperCase(Locale.ROOT);
        name = one(t, "name");
        version = one(t, "version");
        romfsRel = one(t, "romfs");
        List<String> shaders = t.get("shaders");
        // A present but empty shaders row counts as no shaders, the same as no row.
        this.shadersRel = shaders == null || shaders.isEmpty() || shaders.get(0).isEmpty()
                ? null : shaders.get(0);
        simulated = t.containsKey("simulated");
        // Rows without a tab are skipped; a non-numeric index throws NumberFormatException, which
        // is not an IOException.
        for (String row : t.getOrDefault("aoc", List.of())) {
            String[] c = row.split("\t", 2);
            if (c.length == 2) aoc.put(Integer.parseInt(c[0]), c[1]);
        }
        // Names are split on single spaces, and every name must have its .patched.bin beside
        // pack.tsv or reading fails.
        modules = one(t, "modules").split(" ");
        for (String m : modules) {
            if (!new File(dir, m + ".patched.bin").isFile())
                throw new IOException("the pack has no " + m + ".patched.bin");
        }
        builds = t.getOrDefault("build", List.of());
        List<String> pk = t.get("packer");
        this.packer = pk != null && !pk.isEmpty() ? pk.get(0) : "";
        List<String> mb = t.get("made_by");
        this.madeBy = mb != null && !mb.isEmpty() ? mb.get(0) : "";
        for (String row : t.getOrDefault("scene_res", List.of())) {
            String[] c = row.split("\t", 2);
            if (c.length == 2) scenes.put(c[0], c[1]);
        }
        List<String> prog = t.get("program");
        List<String> app = t.get("application");
        // The program row is trimmed before parsing; a non-numeric value throws
        // NumberFormatException.
        this.program = prog == null || prog.isEmpty() ? 0 : Integer.parseInt(prog.get(0).trim());
        this.application = app == null || app.isEmpty() ? "" : app.get(0).trim().toUpperCase(Locale.ROOT);
        for (String row : t.getOrDefault("romfs_program", List.of())) {
            String[] c = row.split("\t", 2);
            if (c.length == 2) romfsProgram.put(Integer.parseInt(c[0]), c[1]);
        }
    }

    /** The NUP program selector (program/N) the pack's program opens on, or null for the main program. */
    String programSelector() {
        // For example, program 2 gives "program/2".
        return program > 0 ? "program/" + program : null;
    }

    /** The romfs folders of the pack's programs in a dumped game that exist there; empty for the
     *  main program or an archive. */
    Map<Integer, String> romfsProgramPaths(File source) {
        Map<Integer, String> out = new LinkedHashMap<>();
        // Only a dumped folder has romfs_program folders to check; archives and the main program
        // get an empty map.
        if (program == 0 || Nup.isNup(source)) return out;
        for (var e : romfsProgram.entrySet()) {
            File dir = new File(source, e.getValue());
            if (dir.isDirectory()) out.put(e.getKey(), dir.getPath());
        }
        return out;
    }

    /** Whether the app made the pack: made_by starts with "app ". */
    boolean madeByApp() {
        // The trailing space matters: "app" alone or "apps" does not match.
        return madeBy.startsWith("app ");
    }

    /** This pack's shader library, or null. */
    File library() {
        return libraryOf(dir);
    }

    /** The pack's shader library restamped through ShaderLibs, or null when the title has no profile. */
    static String restamp(File pack, String titleId) {
        Profile p = Profile.of(titleId);
        if (p == null) return null;
        return ShaderLibs.restamp(pack, titleId, "19662e4c4a25", "4fbeb79f5ab7", p.stamp);
    }

    /** How many shaders still translate from the profile's delta, or -1 when the title has no profile. */
    static int deltaShaders(File pack, String titleId) {
        Profile p = Profile.of(titleId);
        if (p == null) return -1;
        return ShaderLibs.toTranslate(p.delta,
                ShaderLibs.older(pack, titleId, "19662e4c4a25"));
    }

    static File playableLibrary(File pack, String titleId) {
        return ShaderLibs.playable(pack, titleId, "19662e4c4a25", "4fbeb79f5ab7",
                "228b73bd10f6 674db0a4ff79");
    }

    static boolean shaderUpdateAvailable(File pack, String titleId) {
        // True only when the current library is unsuitable, a playable one exists, and
        // deltaShaders is negative, which it is when the title has no profile.
        return libraryProblem(pack, titleId) != null && playableLibrary(pack, titleId) != null
                && deltaShaders(pack, titleId) < 0;
    }

    static boolean shaderUpdateOptional(File pack, String titleId, String shaderTemp) {
        Profile p = Profile.of(titleId);
        // Offered only when the pack lacks the current library and the title's temp layer can be
        // written.
        return p != null && libraryOf(pack) == null
                && ShaderLibs.optionalUpdate(pack, titleId, "19662e4c4a25", "4fbeb79f5ab7",
                        p.shaderInputs, shaderTemp) != null
                && ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(titleId));
    }

    static File sampledKeepCandidate(File pack, String titleId, String shaderTemp) {
        Profile p = Profile.of(titleId);
        return p == null || libraryOf(pack) != null ? null : ShaderLibs.sampleCandidate(pack,
                titleId, "19662e4c4a25", "4fbeb79f5ab7", "228b73bd10f6 674db0a4ff79",
                "228b73bd10f6", p.shaderInputs, shaderTemp);
    }

    static boolean shaderLayerFills(File pack, String titleId, String shaderTemp) {
        return Profile.of(titleId) != null && libraryOf(pack) == null
                && playableLibrary(pack, titleId) != null
                && ShaderLibs.layerCovers(titleId, shaderTemp)
                && ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(titleId));
    }

    static boolean shadersOnDemand(File pack, String titleId, String shaderTemp) {
        return Profile.of(titleId) != null && ShaderLibs.onDemand(pack, titleId, "19662e4c4a25",
                "4fbeb79f5ab7", "228b73bd10f6 674db0a4ff79", shaderTemp)
                && ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(titleId));
    }

    /** libraryProblem, unless the shaders can be made on demand. */
    static String libraryBlock(File pack, String titleId, String shaderTemp) {
        String p = libraryProblem(pack, titleId);
        // An unsuitable library does not block when shaders can be made on demand.
        return p != null && shadersOnDemand(pack, titleId, shaderTemp) ? null : p;
    }

    static File legacyLibrary(File pack, String titleId) {
        return ShaderLibs.legacy(pack, titleId, "19662e4c4a25");
    }

    /** The first module that has no .android.key in the pack yet, or null once every module has one. */
    String unfinishedModule() {
        for (String m : modules) {
            // Modules are checked in pack.tsv order, so the first without a key is returned.
            if (!new File(dir, m + ".android.key").isFile()) return m;
        }
        return null;
    }

    /** The shader-library versions inside a pack, in filesystem order: the shaders/v-<ver>/
     *  folders that hold a dmsh_vk.lib. */
    static List<String> libraryVersions(File pack) {
        List<String> out = new ArrayList<>();
        File[] vs = new File(pack, "shaders").listFiles(
                f -> f.getName().startsWith("v-") && new File(f, "dmsh_vk.lib").isFile());
        // substring(2) drops the "v-" prefix. listFiles gives null when there is no shaders
        // folder, which leaves the list empty.
        if (vs != null) for (File f : vs) out.add(f.getName().substring(2));
        return out;
    }

    /** Why the pack's shader library does not suit this app, or null when it does. */
    static String libraryProblem(File pack, String titleId) {
        File lib = libraryOf(pack);
        Profile app = Profile.of(titleId);
        String want = app == null ? "unknown"
                : app.shaderInputs;
        if (lib != null) {
            // A title with no profile accepts any library that is present.
            if ("unknown".equals(want)) return null;
            Map<String, String> got = new LinkedHashMap<>();
            try {
                // inputs.tsv sits beside the library; lines starting with # and lines whose tab is
                // missing or first are ignored.
                for (String l : java.nio.file.Files.readAllLines(new File(lib.getParentFile(),
                            "inputs.tsv").toPath(), StandardCharsets.UTF_8)) {
                    int tabAt = l.indexOf('\t');
                    if (tabAt > 0 && !l.startsWith("#")) got.put(l.substring(0, tabAt),
                            l.substring(tabAt + 1).trim());
                }
            } catch (IOException sidecarProblem) {
                // Without a readable inputs.tsv, take the inputs from the library's header.
                try (RandomAccessFile header = new RandomAccessFile(lib, "r")) {
                    // A file shorter than 72 bytes makes readFully throw, which returns the
                    // cannot-be-read message.
                    byte[] h = new byte[72];
                    header.readFully(h);
                    // The inputs are 16 ASCII bytes at offset 56, with NULs removed and the result
                    // trimmed.
                    got.put("inputs", new String(h, 56, 16, StandardCharsets.US_ASCII)
                            .replace("\0", "").trim());
                } catch (IOException p) {
                    return "The pack's shader library (" + lib + ") cannot be read: " + p.getMessage();
                }
            }
            // An inputs.tsv with no inputs row leaves null here, which never equals want, so the
            // library is reported as mismatched.
            if (!want.equals(got.get("inputs")))
                return "The pack's shader library was built from other shader tables (inputs "
                        + got.get("inputs") + ") than this app's (" + want + "): its shaders need making again.";
            return null;
        }
        List<String> has = libraryVersions(pack);
        if (has.isEmpty())
            return "The pack folder " + pack + " has no shader library: this app needs shaders/v-"
                    + "19662e4c4a25/dmsh_vk.lib in it.";
        return "The pack folder " + pack + " has the shader library version " + String.join(", ", has)
                + ", but this app needs version 19662e4c4a25 (shaders/v-19662e4c4a25"
                + "/dmsh_vk.lib).";
    }

    static File libraryOf(File pack) {
        File lib = new File(pack, "shaders/v-19662e4c4a25/dmsh_vk.lib");
        // Only the exact version folder counts; other v- folders are reported by libraryProblem.
        return lib.isFile() ? lib : null;
    }

    private static String one(Map<String, List<String>> t, String k) throws IOException {
        List<String> v = t.get(k);
        // A key whose row is missing is fatal; a repeated key yields its first row.
        if (v == null || v.isEmpty()) throw new IOException("pack.tsv has no " + k);
        return v.get(0);
    }

    // === pack finding and reading ===

    /** Read pack.tsv in a pack folder: each row is key<TAB>value, a key may repeat. */
    static Pack read(File dir) throws IOException {
        File pack = new File(dir, "pack.tsv");
        if (!pack.isFile()) throw new IOException(dir + " has no pack.tsv");
        Map<String, List<String>> t = new LinkedHashMap<>();
        for (String line : java.nio.file.Files.readAllLines(pack.toPath(), StandardCharsets.UTF_8)) {
            int at = line.indexOf('\t');
            // Lines with no tab, or a tab first, are dropped. The value keeps everything after the
            // first tab, later tabs included, which the aoc and scene_res rows split again.
            if (at > 0) t.computeIfAbsent(line.substring(0, at), k -> new ArrayList<>())
                    .add(line.substring(at + 1));
        }
        return new Pack(dir, t);
    }

    /** A dumped game a pack can be prepared from. */
    static boolean isDump(File dir) {
        return DumpLayout.preparable(dir);
    }

    // === content addressing: the program's title id ===

    /** The program id in a main.npdm's ACI0 section. */
    static String programId(File npdm) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(npdm, "r")) {
            byte[] h = new byte[0x80];
            f.readFully(h);
            // The file must start with the ASCII magic META.
            if (h[0] != 'M' || h[1] != 'E' || h[2] != 'T' || h[3] != 'A')
                throw new IOException(npdm + ": not an NPDM");
            // The offset of the ACI0 section is a little-endian u32 at 0x80 - 0x10; it is used as
            // a file position.
            long aci0Offset = le32(h, 0x70);
            byte[] aci0 = new byte[24];
            f.seek(aci0Offset);
            f.readFully(aci0);
            return aciProgramId(aci0, npdm.toString());
        }
    }

    /** The same from an NPDM's bytes. */
    static String programId(byte[] npdmBytes, String source) throws IOException {
        if (npdmBytes.length < 0x80 || npdmBytes[0] != 'M' || npdmBytes[1] != 'E' || npdmBytes[2] != 'T' || npdmBytes[3] != 'A')
            throw new IOException(source + ": not an NPDM");
        long aci0Offset = le32(npdmBytes, 0x70);
        // aci0Offset is a long, so this bound check cannot overflow, and after it the int casts fit.
        if (aci0Offset + 24 > npdmBytes.length) throw new IOException(source + ": no ACI0 section");
        return aciProgramId(java.util.Arrays.copyOfRange(npdmBytes, (int) aci0Offset, (int) aci0Offset + 24), source);
    }

    private static String aciProgramId(byte[] aci0, String source) throws IOException {
        if (aci0[0] != 'A' || aci0[1] != 'C' || aci0[2] != 'I' || aci0[3] != '0')
            throw new IOException(source + ": no ACI0 section");
        // The id is a little-endian u64 at 0x10 of ACI0, printed as 16 upper-case hex digits. A
        // low word of 0x12345678 and a high word of 0x0100ABCD give "0100ABCD12345678".
        return String.format(Locale.ROOT, "%016X", le32(aci0, 0x10) | (le32(aci0, 0x14) << 32));
    }

    /**
     * The title id of a picked game: an archive's program id, or the id in the main.npdm of a
     * dumped folder. An NSP that holds only DLC is refused.
     */
    static String titleIdOf(File dir) throws IOException {
        if (Nup.isNup(dir)) {
            try {
                Nup arch = Nup.open(dir);
                // Only a file named .nsp is refused here; a .nup without a base or update falls
                // through to programId().
                if (arch.base() == null && arch.newest() == null && dir.getName().endsWith(".nsp"))
                    throw new Nsp.Refused("This NSP holds only DLC, no game. Add the game's own NSP (or .nup); "
                            + "the DLC is found beside it when they are in the same folder.",
                        dir.getName() + " has neither a base package nor an update");
                return arch.programId();
            } catch (Nsp.Refused r) {
                // Keep the plain sentence and the refusal class.
                throw new Nsp.Refused(r.plain, dir.getName() + " cannot be used: " + r.getMessage(), r);
            } catch (IOException e) {
                throw new IOException(dir.getName() + " cannot be used: " + e.getMessage(), e);
            }
        }
        File npdm = npdmOf(dir);
        if (npdm == null) throw new IOException(dir + " has no main.npdm (base/exefs/, updates/<version>/exefs/ or exefs/).");
        return programId(npdm);
    }

    /**
     * The title id a picked game plays: its own when it has a profile, else that of another program
     * of the dump whose main.npdm names it.
     */
    static String playableIdOf(File dir) throws IOException {
        String declared = titleIdOf(dir);
        // A title with its own profile is used as it is, without looking at other programs.
        if (Profile.of(declared) != null) return declared;
        for (Profile candidate : Profile.otherPrograms(declared)) {
            File programDir = DumpLayout.programDir(dir, Profile.program(candidate.titleId));
            File npdm = programDir == null ? null : new File(programDir, "exefs/main.npdm");
            // A candidate counts only if its program folder's main.npdm really carries that id.
            if (npdm != null && npdm.isFile() && programId(npdm).equals(candidate.titleId))
                return candidate.titleId;
        }
        // With no match, the declared id is returned even though it has no profile.
        return declared;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }

    /** A dump's main.npdm: the base's, then exefs/, then the newest update's; null if none. */
    static File npdmOf(File root) {
        // Order: base, then a flat exefs/, then the newest update. A newest value of 0 or less
        // means no update is tried.
        File base = new File(DumpLayout.root(new File(root, "base")), "exefs/main.npdm");
        if (base.isFile()) return base;
        File flat = new File(root, "exefs/main.npdm");
        if (flat.isFile()) return flat;
        long v = DumpLayout.newest(root);
        File latest = v > 0 ? new File(DumpLayout.dir(root, v), "exefs/main.npdm") : null;
        return latest != null && latest.isFile() ? latest : null;
    }

    /**
     * The pack folder for a picked game: <id>-work/android-pack beside it, android-pack or
     * <id>-work/android-pack in it, or any folder in it; the first that holds a pack.tsv, or null.
     */
    static File find(File root, String programId) {
        List<File> candidates = new ArrayList<>();
        File parent = root.getParentFile();
        if (parent != null) candidates.add(new File(parent, programId + "-work/android-pack"));
        candidates.add(new File(root, "android-pack"));
        candidates.add(new File(root, programId + "-work/android-pack"));
        // Subfolders come last, in listFiles order, so when several hold a pack.tsv the chosen one
        // depends on the filesystem.
        File[] kids = root.listFiles(File::isDirectory);
        if (kids != null) for (File kid : kids) candidates.add(kid);
        for (File candidate : candidates) {
            if (new File(candidate, "pack.tsv").isFile()) return candidate;
        }
        return null;
    }

    /** The RomFS folder under the picked tree: the pack's own path first, then romfs/, the newest
     *  numbered update's, then the base's. */
    File romfs(File dir) {
        File packRomfs = new File(dir, romfsRel);
        if (packRomfs.isDirectory()) return packRomfs;
        File top = new File(dir, "romfs");
        if (top.isDirectory()) return top;
        File[] updates = new File(dir, "updates").listFiles(File::isDirectory);
        File upd = null;
        if (updates != null) for (File u : updates) {
            // Only all-digit names count, compared as numbers, so update 10 wins over 9. An update
            // without a romfs is passed over.
            if (u.getName().matches("\\d+") && new File(DumpLayout.root(u), "romfs").isDirectory()
                    && (upd == null || Long.parseLong(u.getName()) > Long.parseLong(upd.getName())))
                upd = u;
        }
        if (upd != null) return new File(DumpLayout.root(upd), "romfs");
        File base = new File(DumpLayout.root(new File(dir, "base")), "romfs");
        if (base.isDirectory()) return base;
        return null;
    }

    /** The RomFS spec for the version served: a dump folder's path, or an archive's spec; null if
     *  there is none. */
    String romfsPath(File dir) throws IOException {
        String want = gameVersion(dir);
        // A program pack, or the pack's own version, is served from the picked tree or archive
        // directly.
        if (program != 0 || want.equals(version)) {
            if (Nup.isNup(dir)) {
                String sel = romfsSelector();
                File root = Nup.holder(dir, sel);
                Nup arch = Nup.open(root);
                Nup.Pkg p = arch.find(sel);
                // An update without a romfs of its own: take the selector the dump gives its version.
                if (p != null && p.romfsDir == Nup.NONE && sel.startsWith("update/")) {
                    sel = DumpLayout.selector(dir, p.version, true);
                    root = Nup.holder(dir, sel);
                    p = Nup.open(root).find(sel);
                }
                return p != null && p.romfsDir != Nup.NONE ? Nup.spec(root, sel, "romfs") : null;
            }
            File r = romfs(dir);
            return r == null ? null : r.getPath();
        }
        // Here program is 0 and want differs from version, so want came from versionWith and is
        // numeric.
        long ver = Long.parseLong(want);
        if (!DumpLayout.hasRomfs(dir, ver)) return null;
        return DumpLayout.path(dir, ver, "romfs");
    }

    /** The version to serve: the program's selector, else the dump version that has one of the
     *  pack's builds, else the pack's version. */
    String gameVersion(File dir) {
        if (program > 0) return programSelector();
        long found = DumpLayout.versionWith(dir, BuildCheck.builds(this));
        if (found >= 0L) return String.valueOf(found);
        return version;
    }

    /** The RomFS selector a picked archive serves: the romfs row's, else the pack version's. */
    String romfsSelector() {
        Nup.Ref p = null;
        // An unparsable romfs row, or one without a selector, falls back to the pack version; a
        // non-numeric version becomes 0.
        try { p = Nup.parse(romfsRel); } catch (IllegalArgumentException ignored) {}
        if (p != null && p.selector != null) return p.selector;
        long v = 0L;
        try { v = Long.parseLong(version); } catch (NumberFormatException ignored) {}
        return Nup.versionSelector(v);
    }

    /** Whether the archive holds the add-on in this slot, with a romfs. */
    static boolean hasAddon(File nup, int slot) {
        try {
            for (Nup.Pkg p : Nup.open(nup).of(Nup.ADDON)) {
                // The slot is the low 12 bits of the add-on's title id, and the package must carry
                // a romfs.
                if ((p.titleId & 0xFFFL) == slot && p.romfsDir != Nup.NONE)
                    return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /** Makes a link at name that points to target. */
    interface Linker {
        void link(String target, String name) throws IOException;
    }

    /** Empties the folder, then links each name in it to the path apkPath makes of its value;
     *  returns what went wrong. */
    static List<String> makeAocLinks(File root, Map<String, String> links,
            UnaryOperator<String> apkPath, Linker linker) {
        List<String> problems = new ArrayList<>();
        File[] old = root.listFiles();
        // A file that cannot be deleted is reported and linking still goes ahead, so the old file
        // may stay in place.
        if (old != null) for (File stale : old) {
            if (!stale.delete()) problems.add("cannot remove " + stale
                    + " (left from an earlier run)");
        }
        for (Map.Entry<String, String> link : links.entrySet()) {
            String target = apkPath.apply(link.getValue());
            // Each link is named after its map key, inside root.
            String name = new File(root, link.getKey()).getPath();
            try {
                linker.link(target, name);
            } catch (IOException e) {
                problems.add("cannot link " + name + " -> " + target + ": " + e.getMessage());
            }
        }
        return problems;
    }


    static void removeDir(File dir) {
        File[] kids = dir.listFiles();
        // Only direct children are deleted and results are ignored; the folder itself stays when a
        // child is left.
        if (kids != null) for (File kid : kids) kid.delete();
        dir.delete();
    }

    /** Add-on link name -> usable path. Missing content reports why it is inactive. */
    Map<String, String> aocLinks(File source) {
        return aocLinks(source, null);
    }
    Map<String, String> aocLinks(File source, List<String> inactive) {
        Map<String, String> out = new LinkedHashMap<>();
        boolean holder = Nup.isNup(source);
        for (var e : aoc.entrySet()) {
            // In a dumped folder the aoc row is a relative folder; a missing one is reported and
            // skipped.
            if (!holder) {
                File dir = new File(source, e.getValue());
                if (dir.isDirectory()) out.put(String.valueOf(e.getKey()), dir.getPath());
                else if (inactive != null) inactive.add("add-on " + e.getKey() + ": no folder "
                        + e.getValue() + " in " + source.getName() + ": the game runs without it");
                continue;
            }
            // Search order: the picked archive, then its companions, then the archive the row
            // names.
            File nup = hasAddon(source, e.getKey()) ? source.getAbsoluteFile() : null;
            if (nup == null) for (Nup companion : Nup.companions(source))
                if (hasAddon(companion.file, e.getKey())) {
                    nup = companion.file.getAbsoluteFile();
                    break;
                }
            // Last, the archive the aoc row names, beside the picked one.
            if (nup == null) try {
                Nup.Ref ref = Nup.parse(e.getValue());
                File parent = source.getAbsoluteFile().getParentFile();
                File planned = ref != null && parent != null ? new File(parent, ref.path) : null;
                if (planned != null && Nup.isNup(planned)
                        && planned.isFile() && hasAddon(planned, e.getKey()))
                    nup = planned;
            } catch (IllegalArgumentException ignored) {}
            // The link name is the slot plus .nsp or .nup, taken from the holding archive's name.
            if (nup != null) out.put(e.getKey() + (nup.getName().endsWith(".nsp") ? ".nsp" : ".nup"),
                    nup.getPath());
            else if (inactive != null) inactive.add("add-on " + e.getKey() + " (pack.tsv aoc row "
                    + e.getValue() + ") is in neither " + source.getName() + " nor the .nup "
                    + "the row names: the game runs without it");
        }
        // Only archives are scanned for add-ons that pack.tsv does not list.
        if (holder) addedAfter(source, out);
        return out;
    }

    /**
     * Adds the add-ons that the picked archive and its companions hold but pack.tsv does not list:
     * slots 1..2000 counted from the program id + 0x1000, each with a romfs, unless already linked.
     */
    private void addedAfter(File holder, Map<String, String> have) {
        long base;
        try {
            // If the program id cannot be read or parsed as hex, no extra add-ons are added.
            base = Long.parseUnsignedLong(Nup.open(holder).programId(), 16);
        } catch (IOException|RuntimeException ignored) {
            return;
        }
        List<File> units = new ArrayList<>();
        units.add(holder.getAbsoluteFile());
        for (Nup companion : Nup.companions(holder))
            units.add(companion.file.getAbsoluteFile());
        for (File unit : units) try {
            for (Nup.Pkg p : Nup.open(unit).of(Nup.ADDON)) {
                // For example, base 0x0100000000010000 and add-on 0x0100000000011005 give slot 5.
                long s = p.titleId - base - 0x1000L;
                // Slots are 1..2000, so the int cast is exact. Slots listed in pack.tsv are left
                // to aocLinks even if they were not found there.
                if (s > 0 && s <= 2000 && p.romfsDir != Nup.NONE && !aoc.containsKey((int) s)) {
                    String name = s + (unit.getName().endsWith(".nsp") ? ".nsp" : ".nup");
                    // A slot already linked under either extension keeps its first link, so the
                    // picked archive wins over its companions.
                    if (!have.containsKey(s + ".nup") && !have.containsKey(s + ".nsp"))
                        have.put(name, unit.getPath());
                }
            }
        } catch (IOException|RuntimeException ignored) {}
    }
}
