package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Where a game dump keeps its versions. A dump is either a folder or a
 * {@code .nup} file with its companion files, which {@link Nup} reads. In a
 * folder, {@code base/} holds the base version, {@code updates/<version>/}
 * each update and {@code dlc/} the add-ons; {@code switch2/base} and
 * {@code switch2/updates} hold the Nintendo Switch 2 edition. A version's
 * game folder may also sit in {@code program/0} or {@code program/0/program}.
 */
final class DumpLayout {
    /**
     * Static helpers only; never instantiated.
     */
    private DumpLayout() {}

    /**
     * All versions in the dump that hold game code (exefs/main), 0 for the
     * base, sorted ascending.
     */
    static List<Long> versions(File dumpDir) {
        // Ascending order matters: newest() and the loops in find() and versionWith() take the
        // last element as the newest.
        List<Long> result = new ArrayList<>();
        try {
            if (Nup.isNup(dumpDir)) {
                List<Nup> files = new ArrayList<>();
                files.add(Nup.open(dumpDir));
                files.addAll(Nup.companions(dumpDir));
                for (Nup nup : files) {
                    for (Nup.Pkg pkg : nup.packages) {
                        // A base package counts as version 0, whatever its own version field
                        // holds.
                        long version = pkg.kind == Nup.BASE ? 0 : pkg.version;
                        // Only base (kind 0) and update (kind 1) packages count. The contains
                        // check keeps a version listed once when both the main file and a
                        // companion carry it.
                        if ((pkg.kind == Nup.BASE || pkg.kind == Nup.UPDATE)
                                && isFile(nup, pkg, "exefs/main")
                                && !result.contains(version)) {
                            result.add(version);
                        }
                    }
                }
            } else {
                /* The base version's game code. */
                if (new File(root(new File(dumpDir, "base")), "exefs/main").isFile()) {
                    result.add(0L);
                }
                File[] updates = new File(dumpDir, "updates").listFiles(File::isDirectory);
                if (updates != null) {
                    for (File u : updates) {
                        // Names that are not all digits, such as a stray "backup" folder, are
                        // skipped rather than parsed.
                        if (u.getName().matches("\\d+")
                                && new File(root(u), "exefs/main").isFile()) {
                            result.add(Long.parseLong(u.getName()));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            /* unreadable companion - the caller reports missing data instead */
        }
        // listFiles gives no order, and companions may come in any order, so the list is sorted
        // here. On a failure, the versions found so far are still returned sorted.
        result.sort(null);
        return result;
    }

    private static boolean isFile(Nup nup, Nup.Pkg pkg, String path) throws IOException {
        Nup.Node node = nup.lookup(pkg, path);
        // A directory node at that path does not count as the file.
        return node != null && !node.dir;
    }

    /** The profile's name for the version when it knows one, else the raw version number. */
    static String versionLabel(Profile profile, long version) {
        String name = profile == null ? null : profile.display(version);
        return name != null ? name : String.valueOf(version);
    }

    /**
     * One row of the add sheet. A null detail is left out of toString.
     */
    static final class Item {
        /** "base", "update", "dlc" or "problem". */
        final String kind, title, detail;

        Item(String kind, String title, String detail) {
            this.kind = kind;
            this.title = title;
            this.detail = detail;
        }

        @Override public String toString() {
            return kind + ": " + title + (detail == null ? "" : " — " + detail);
        }
    }

    /**
     * What the dump holds, for the add sheet: the base, the updates and the
     * DLC. For a {@code .nup}, the companion files that travel with it are
     * part of the dump.
     */
    static List<Item> contents(File dumpDir, Profile profile) {
        List<Item> items = new ArrayList<>();
        // Without a profile, no version is marked as a supported build.
        Set<Long> builds = profile == null ? Set.of() : profile.buildMap().keySet();
        try {
            if (Nup.isNup(dumpDir)) {
                List<Nup> files = new ArrayList<>();
                files.add(Nup.open(dumpDir));
                files.addAll(Nup.companions(dumpDir));
                for (Nup nup : files) {
                    for (Nup.Pkg pkg : nup.packages) {
                        if (pkg.kind == Nup.BASE) {
                            // An exefs index of 4294967295 (0xFFFFFFFF) is read as "no exefs of
                            // its own", as the detail text says. selector() applies the same test.
                            String detail = pkg.exefsDir == Nup.NONE
                                    ? "no game code of its own" : null;
                            items.add(new Item("base", "Base game", detail));
                        } else if (pkg.kind == Nup.UPDATE) {
                            // A non-zero flags field marks an update packed as a whole game.
                            items.add(new Item("update", "Update " + versionLabel(profile, pkg.version),
                                    "version " + pkg.version
                                            + (builds.contains(pkg.version) ? ", a build this app supports" : "")
                                            + (pkg.flags != 0 ? ", a whole game (packed from an update dump)" : "")));
                        } else if (pkg.kind == Nup.ADDON) {
                            /* The name is in that add-on's meta block; failing that, the title id. */
                            String name = null;
                            // A missing or unreadable meta block only costs the name; the add-on
                            // is still listed.
                            try {
                                byte[] meta = nup.metaBlock(pkg);
                                if (meta != null) {
                                    name = Nup.Meta.parse(meta).title;
                                }
                            } catch (IOException ignored) {
                                /* no name for it */
                            }
                            // Always 16 upper-case hex digits, zero-padded, so title id 0x10
                            // becomes "0000000000000010". Locale.ROOT keeps the digits ASCII.
                            String id = String.format(Locale.ROOT, "%016X", pkg.titleId);
                            items.add(new Item("dlc", name != null ? name : "DLC " + id,
                                    name == null ? "add-on " + (pkg.titleId & 0xFFFL) : id));
                        }
                    }
                }
            } else {
                // This reuses versions(), so a folder version lacking exefs/main is not listed.
                for (long version : versions(dumpDir)) {
                    Item item = version == 0
                            ? new Item("base", "Base game", builds.contains(0L) ? "a build this app supports" : null)
                            : new Item("update", "Update " + versionLabel(profile, version),
                            "version " + version + (builds.contains(version) ? ", a build this app supports" : ""));
                    items.add(item);
                }
                File[] dlc = new File(dumpDir, "dlc").listFiles(File::isDirectory);
                if (dlc != null) {
                    // Sorted so the DLC rows keep the same order from one listing to the next.
                    Arrays.sort(dlc);
                    for (File d : dlc) {
                        String[] versions = d.list();
                        // Each entry inside an add-on folder counts as one of its versions. A
                        // single entry gets no detail.
                        String detail = versions == null || versions.length == 0
                                ? "empty"
                                : versions.length == 1 ? null : versions.length + " versions";
                        items.add(new Item("dlc", "DLC " + d.getName().toUpperCase(Locale.ROOT), detail));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            /* A dump this app cannot read is listed as such, not as an empty list. */
            items.add(new Item("problem", "Cannot be read", e.getMessage()));
        }
        // Added even after a "problem" item, so the sheet always shows a DLC row.
        if (items.stream().noneMatch(item -> item.kind.equals("dlc"))) {
            items.add(new Item("dlc", "No DLC", null));
        }
        return items;
    }

    /** The newest version, or -1 when the dump holds none. */
    static long newest(File dumpDir) {
        List<Long> v = versions(dumpDir);
        // -1 is the "no version" value; 0 is a real version, the base.
        return v.isEmpty() ? -1 : v.get(v.size() - 1);
    }

    /** The version's game folder (where exefs/ and romfs/ are); 0 is the base. */
    static File dir(File dumpDir, long version) {
        if (version != 0) {
            // The path is returned even when the update folder does not exist.
            return root(new File(dumpDir, "updates/" + version));
        }
        /* Without base/, a folder that has exefs/ itself is the base. */
        File base = new File(dumpDir, "base");
        // Only when base/ is missing; an existing base/ wins even without exefs/.
        if (!base.isDirectory() && new File(dumpDir, "exefs").isDirectory()) {
            return dumpDir;
        }
        return root(base);
    }

    /** A version's game folder with exefs/ or romfs/ (some dumps layer one level deeper). */
    static File root(File dir) {
        // Tried shallowest first; the first level holding exefs/ or romfs/ wins.
        for (String sub : new String[]{"", "program/0", "program/0/program"}) {
            File p = sub.isEmpty() ? dir : new File(dir, sub);
            if (new File(p, "exefs").isDirectory() || new File(p, "romfs").isDirectory()) {
                return p;
            }
        }
        // When no level matches, the folder itself is returned unchanged, so callers always get a
        // path.
        return dir;
    }

    /**
     * The game folder of the numbered program in the newest version that
     * carries its exefs/main.npdm; program {@code 1} also looks in the
     * switch2 tree. A .nup answers {@code null} here.
     */
    static File programDir(File dumpDir, int program) {
        // A .nup has no folder to return.
        if (Nup.isNup(dumpDir)) return null;
        class Version {
            final long version;
            final File dir;
            final boolean switch2;

            Version(long version, File dir, boolean switch2) {
                this.version = version;
                this.dir = dir;
                this.switch2 = switch2;
            }
        }
        // Order matters on ties: only a strictly newer version replaces the pick. At version 0,
        // base/ beats the dump folder itself, and both beat switch2/base.
        List<Version> versions = new ArrayList<>();
        for (File update : numbered(new File(dumpDir, "updates"))) {
            versions.add(new Version(Long.parseLong(update.getName()), update, false));
        }
        versions.add(new Version(0, new File(dumpDir, "base"), false));
        versions.add(new Version(0, dumpDir, false));
        /* The switch2 tree holds program 1 directly in each version folder. */
        if (program == 1) {
            // The switch2 tree is searched only for program 1.
            for (File update : numbered(new File(dumpDir, "switch2/updates"))) {
                versions.add(new Version(Long.parseLong(update.getName()), update, true));
            }
            versions.add(new Version(0, new File(dumpDir, "switch2/base"), true));
        }
        long best = -1;
        File found = null;
        for (Version version : versions) {
            List<File> candidates = new ArrayList<>();
            if (version.switch2) {
                candidates.add(version.dir);
            } else {
                // Per version, candidates are tried in this order, and the first with
                // exefs/main.npdm wins.
                candidates.add(new File(version.dir, "program/" + program));
                /* Some dumps nest the program folder one level deeper. */
                candidates.add(new File(version.dir, "program/" + program + "/program"));
                /* The same numbering as program01 and the like. */
                File[] withZeros = version.dir.listFiles(f -> f.isDirectory()
                        && f.getName().matches("program0*[1-9]\\d{0,2}")
                        && Integer.parseInt(f.getName().substring(7)) == program);
                if (withZeros != null) {
                    // Sorted so that, among several matching names, the same folder wins every
                    // time.
                    Arrays.sort(withZeros);
                    candidates.addAll(Arrays.asList(withZeros));
                }
            }
            for (File candidate : candidates) {
                // A strict comparison keeps the first candidate found at a given version. best
                // starting at -1 lets version 0 be taken.
                if (version.version > best
                        && new File(candidate, "exefs/main.npdm").isFile()) {
                    best = version.version;
                    found = candidate;
                    // The remaining candidates of this version cannot beat this one.
                    break;
                }
            }
        }
        return found;
    }

    /**
     * The folder with control.nacp of the newest version that carries one,
     * or null. A .nup dump answers null.
     */
    static File controlDir(File dumpDir) {
        if (Nup.isNup(dumpDir)) return null;
        List<File> versions = numbered(new File(dumpDir, "updates"));
        // Numeric, newest first: "10" comes before "9", unlike name order.
        versions.sort((a, b) -> Long.compare(Long.parseLong(b.getName()),
                Long.parseLong(a.getName())));
        versions.add(new File(dumpDir, "base"));
        versions.add(dumpDir);
        /* Newest update first, then the base and the dump folder itself. */
        for (File version : versions) {
            // Per version, the control folder under root() comes first, then program/0/control,
            // then control/.
            for (File at : new File[]{new File(root(version), "control"),
                    new File(version, "program/0/control"), new File(version, "control")}) {
                if (new File(at, "control.nacp").isFile()) return at;
            }
        }
        return null;
    }

    /** Numbered subfolders of a folder (updates/<version>/, switch2/...). */
    private static List<File> numbered(File parent) {
        List<File> result = new ArrayList<>();
        // At most 18 digits, so Long.parseLong on these names cannot overflow a long.
        File[] folders = parent.listFiles(f -> f.isDirectory() && f.getName().matches("\\d{1,18}"));
        if (folders != null) result.addAll(Arrays.asList(folders));
        return result;
    }

    private static boolean nonEmpty(File dir) {
        String[] list = dir.list();
        return list != null && list.length > 0;
    }

    /**
     * The path of a version's file. A .nup answers a spec of its selector's
     * tree; in a folder, an update that lacks the file (or a romfs with files)
     * while the base has it answers the base's.
     */
    static String path(File dumpDir, long version, String relative) {
        // Only "romfs" itself or a path under "romfs/" counts as RomFS.
        boolean romfs = relative.equals("romfs") || relative.startsWith("romfs/");
        if (Nup.isNup(dumpDir)) {
            String selector = selector(dumpDir, version, romfs);
            return Nup.spec(Nup.holder(dumpDir, selector), selector, relative);
        }
        File file = dir(dumpDir, version);
        File base = dir(dumpDir, 0);
        // The fallback applies only to an update folder that exists. A missing update folder still
        // answers its own, nonexistent path.
        if (version != 0 && file.isDirectory() && !has(file, romfs, relative)
                && has(base, romfs, relative)) {
            return new File(base, relative).getPath();
        }
        return new File(file, relative).getPath();
    }

    /** Whether a version folder provides the file (for romfs: a romfs with files). */
    private static boolean has(File dir, boolean romfs, String relative) {
        // For RomFS, the relative path is ignored: a non-empty romfs/ counts as providing every
        // RomFS file.
        return romfs ? nonEmpty(new File(dir, "romfs")) : new File(dir, relative).exists();
    }

    /**
     * The .nup selector whose tree provides the data: the update's own, unless
     * the update has no RomFS files (or no exefs) of its own and the base has
     * them - then "base".
     */
    static String selector(File dumpDir, long version, boolean romfs) {
        // Version 0 answers its own selector without opening anything.
        String ownSelector = Nup.versionSelector(version);
        if (version != 0) {
            try {
                Nup nup = Nup.open(Nup.holder(dumpDir, ownSelector));
                Nup.Pkg own = nup.find(ownSelector);
                Nup.Pkg base = nup.base();
                // Falls back to "base" only when the update's package exists, lacks the data and
                // the base package has it. An update package that is not found keeps its own
                // selector.
                if ((own == null || (romfs ? !hasRomfs(nup, own)
                        : own.exefsDir == Nup.NONE))
                        && own != null && base != null
                        && (romfs ? hasRomfs(nup, base)
                        : base.exefsDir != Nup.NONE)) {
                    return "base";
                }
            } catch (IOException ignored) {
                /* unreadable companion - keep the version's own selector */
            }
        }
        return ownSelector;
    }

    /** Whether the package's RomFS lists files. */
    private static boolean hasRomfs(Nup nup, Nup.Pkg pkg) throws IOException {
        Nup.Node romfs = nup.dir(pkg.romfsDir);
        // An empty RomFS directory counts as no RomFS.
        return romfs != null && romfs.childCount > 0;
    }

    /** Whether the version provides RomFS files, its own or the base version's. */
    static boolean hasRomfs(File dumpDir, long version) {
        try {
            if (Nup.isNup(dumpDir)) {
                String selector = selector(dumpDir, version, true);
                Nup nup = Nup.open(Nup.holder(dumpDir, selector));
                Nup.Pkg pkg = nup.find(selector);
                return pkg != null && hasRomfs(nup, pkg);
            }
            // path() has already switched to the base's romfs/ when the update's own is empty.
            return nonEmpty(new File(path(dumpDir, version, "romfs")));
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether any version supplies the game code-and-data pair {@link #find} needs. */
    static boolean preparable(File dumpDir) {
        for (long version : versions(dumpDir)) {
            // The same pair that find() rejects a version without.
            if (exists(dumpDir, version, "exefs/main.npdm") && hasRomfs(dumpDir, version)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the file exists (a .nup: in its tree, an update's own or the base's). */
    static boolean exists(File dumpDir, long version, String relative) {
        if (!Nup.isNup(dumpDir)) {
            // isFile, so a directory at that path answers false.
            return new File(path(dumpDir, version, relative)).isFile();
        }
        try {
            String selector = selector(dumpDir, version, relative.startsWith("romfs"));
            Nup nup = Nup.open(Nup.holder(dumpDir, selector));
            Nup.Pkg pkg = nup.find(selector);
            return pkg != null && isFile(nup, pkg, relative);
        } catch (IOException e) {
            return false;
        }
    }

    /** Readable version name: "the base" for 0, else "update" and the number. */
    static String name(long version) {
        return version == 0 ? "the base" : "update " + version;
    }

    /** All present version names as a comma-separated list, for the error message. */
    static String describe(File dumpDir) {
        List<Long> versions = versions(dumpDir);
        // An empty dump gets an explanation instead of an empty string.
        if (versions.isEmpty()) return "no game code (no exefs/main in the base or an update)";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < versions.size(); i++) {
            long version = versions.get(i);
            // Joins with ", " and a final " and ": [0, 65536, 131072] gives "the base, update
            // 65536 and update 131072".
            out.append(i == 0 ? "" : i == versions.size() - 1 ? " and " : ", ").append(name(version));
            String main = mainBuild(dumpDir, version);
            // Shows the first 16 of the 32 hex digits that mainBuild returns.
            if (main != null) out.append(" (main ").append(main, 0, 16).append("…)");
        }
        return out.toString();
    }

    /**
     * The outcome of find(). version and build stay -1 until a version is chosen.
     */
    static final class Found {
        long version = -1;
        long build = -1; // the supported build whose ids the game code matched
        String titleId;
        String error;
        int dlc;
        boolean otherBuild;
        /**
         * The game code matched no supported build and was accepted anyway,
         * on the player's own responsibility.
         */
        boolean untested;
        /** The build ids found, by module. */
        final Map<String, String> buildIds = new LinkedHashMap<>();
        /** What the dump holds, when it holds no supported build. */
        String detail = "";
    }

    /**
     * Finds the version of the dump to use: the newest whose game code
     * carries the build ids of a supported build, with a matching title id in
     * its exefs/main.npdm and RomFS files of its own or the base's.
     */
    static Found find(File root) {
        return find(root, false);
    }

    /**
     * @param untestedOk whether game code of no supported build is accepted
     *                   as it is, on the player's own responsibility.
     */
    static Found find(File root, boolean untestedOk) {
        Found result = new Found();
        result.error = find(result, root, untestedOk);
        return result;
    }

    /**
     * Returns the error message, or null when the dump can be used; result is filled along the
     * way.
     */
    private static String find(Found result, File root, boolean untestedOk) {
        String name = root.getName();
        boolean isNup = Nup.isNup(root);
        /* A wrongly cased extension is reported first. */
        if (Nup.wrongCase(root)) {
            return name + ": rename it so that its name ends in \".nup\" or \".nsp\" (lower case);"
                    + " the tools and the game read only that name.";
        }
        if (isNup) {
            /* A picked file is not checked for access here; any other must be
             * a readable file, which it is not without all files access. */
            if (!Nup.picked(root) && (!root.isFile() || !root.canRead())) {
                return root + " is not a file this app can read. Check that All files access is on.";
            }
            try {
                // Opened only to surface a parse error with its message here, before any other
                // check.
                Nup.open(root);
            } catch (IOException e) {
                return name + " cannot be used: " + e.getMessage();
            }
        } else if (!root.isDirectory()) {
            return root + " is not a folder this app can read. Check that All files access is on.";
        }
        List<Long> versions = versions(root);
        if (versions.isEmpty()) {
            // The picked folder is itself a version folder, one level too deep.
            if (!isNup && new File(root, "exefs/main.npdm").isFile()) {
                return name + " is one version's folder. Pick the dump folder above it,"
                        + " the one with base/ (and updates/).";
            }
            if (isNup) {
                return name + " holds no game code: no exefs/main in its base or an update package.";
            }
            return root + " is not a dump folder: it has no base/exefs/main and no updates/<version>/exefs/main."
                    + " Pick the folder with base/ or updates/ (and dlc/).";
        }
        try {
            result.titleId = Pack.titleIdOf(root);
        } catch (IOException e) {
            return e.getMessage();
        }
        Profile profile = Profile.of(result.titleId);
        if (profile == null) {
            /* A game that is not supported at all, or one whose playable id
             * differs from the title id. */
            String playableId;
            try {
                playableId = Pack.playableIdOf(root);
            } catch (IOException e) {
                // An unreadable playable id is treated as equal to the title id, so the "missing"
                // message is given.
                playableId = result.titleId;
            }
            return playableId.equals(result.titleId)
                    ? Profile.missing(result.titleId, null)
                    : Profile.notIncluded(result.titleId, null);
        }
        Map<Long, Map<String, String>> builds = profile.buildMap();
        // Newest version first; the loop stops at the first version any build matches. Within a
        // version, buildMap's iteration order decides which build is recorded.
        for (int i = versions.size() - 1; i >= 0 && result.version < 0; i--) {
            long version = versions.get(i);
            for (Map.Entry<Long, Map<String, String>> build : builds.entrySet()) {
                Map<String, String> found = ids(root, version, build.getValue());
                if (found != null) {
                    result.version = version;
                    result.build = build.getKey();
                    result.buildIds.putAll(found);
                    break;
                }
            }
        }
        /* No supported build: when allowed, take the newest version with game
         * code and RomFS and record the build ids of the modules a supported
         * build names. */
        if (result.version < 0 && untestedOk) {
            // The module names of the first build serve as the list to read. With no builds,
            // nothing is read and no version is taken.
            Map<String, String> firstBuild = builds.isEmpty() ? Map.of() : builds.values().iterator().next();
            for (int i = versions.size() - 1; i >= 0 && result.version < 0; i--) {
                long version = versions.get(i);
                // Versions without exefs/main.npdm or RomFS files are passed over.
                if (!exists(root, version, "exefs/main.npdm") || !hasRomfs(root, version)) continue;
                Map<String, String> ids = new LinkedHashMap<>();
                for (String module : firstBuild.keySet()) {
                    try {
                        BuildCheck.Mod mod = BuildCheck.mod(root, String.valueOf(version), module);
                        if (mod.exists()) {
                            ids.put(module, BuildCheck.nsoBuildId(mod.head(0x60), mod.label));
                        }
                    } catch (IOException ignored) {
                        /* module missing in this version */
                    }
                }
                // The main module is required; other modules may be missing.
                if (ids.containsKey("main")) {
                    result.version = version;
                    result.untested = true;
                    result.buildIds.putAll(ids);
                }
            }
        }
        if (result.version < 0) {
            /* Name what this dump holds, so the player knows which version to dump. */
            result.otherBuild = true;
            result.detail = "The dump holds " + describe(root) + ".\n" + profile.supported();
            // versions is not empty here; the empty case returned above.
            return "This dump holds " + profile.name + " ("
                    + Profile.versionName(versions.get(versions.size() - 1))
                    + "), not a build this app supports (it supports " + profile.supportedShort()
                    + "). Dump that version, or Try anyway: parts of the picture are likely to be"
                    + " missing, or it may not start or crash.";
        }
        long version = result.version;
        // A .nup is labelled with the selector actually used, which may be "base".
        String label = isNup ? name + ":" + selector(root, version, false) : name(version);
        if (!exists(root, version, "exefs/main.npdm")) {
            return label + " has no exefs/main.npdm: the dump is incomplete.";
        }
        /* The version's own RomFS or the base's will do. */
        if (!hasRomfs(root, version)) {
            return name(version) + " of " + name
                    + " has no RomFS with files (neither its own nor the base's):"
                    + " the dump is incomplete.";
        }
        try {
            String pid = npdmTitle(root, version);
            if (!pid.equals(result.titleId)) {
                return label + " is of " + pid + ", the game is " + result.titleId + ".";
            }
            /* Count the DLC: add-on packages of a .nup, dlc/ subfolders of a folder. */
            if (isNup) {
                result.dlc = Nup.open(root).of(Nup.ADDON).size();
            } else {
                File[] dlc = new File(root, "dlc").listFiles(File::isDirectory);
                result.dlc = dlc != null ? dlc.length : 0;
            }
        } catch (IOException e) {
            return label + ": " + e.getMessage();
        }
        /* Without a supported build there is nothing to check the RomFS against. */
        if (result.untested) return null;
        // Only a supported build is checked; untested has already returned.
        return RomfsCheck.check(profile, path(root, version, "romfs"),
                result.buildIds.get("main"),
                result.build >= 0 ? result.build : version);
    }

    /**
     * The newest version whose game code carries the build ids in
     * {@code buildIds}; -1 if none does.
     */
    static long versionWith(File root, Map<String, String> buildIds) {
        // No ids means no match, rather than every version matching.
        if (buildIds == null || buildIds.isEmpty()) return -1;
        List<Long> versions = versions(root);
        for (int i = versions.size() - 1; i >= 0; i--) {
            if (ids(root, versions.get(i), buildIds) != null) return versions.get(i);
        }
        return -1;
    }

    /**
     * The build ids of a version's modules when each module in
     * {@code modulePrefixes} exists and its build id starts with the given
     * prefix; null as soon as one does not.
     */
    private static Map<String, String> ids(File root, long version, Map<String, String> modulePrefixes) {
        Map<String, String> found = new LinkedHashMap<>();
        // An empty prefix map never matches, so a build naming no modules cannot select a version.
        if (modulePrefixes.isEmpty()) return null;
        for (Map.Entry<String, String> wanted : modulePrefixes.entrySet()) {
            try {
                BuildCheck.Mod mod = BuildCheck.mod(root, String.valueOf(version), wanted.getKey());
                if (!mod.exists()) return null;
                String id = BuildCheck.nsoBuildId(mod.head(0x60), mod.label);
                // Only the prefix must match; the full id is recorded.
                if (!id.startsWith(wanted.getValue())) return null;
                found.put(wanted.getKey(), id);
            } catch (IOException e) {
                return null;
            }
        }
        return found;
    }

    /** The title ID from the game code's npdm file of a version. */
    static String npdmTitle(File root, long version) throws IOException {
        if (!Nup.isNup(root)) {
            return Pack.programId(new File(path(root, version, "exefs/main.npdm")));
        }
        String sel = selector(root, version, false);
        Nup nup = Nup.open(Nup.holder(root, sel));
        Nup.Pkg pkg = nup.find(sel);
        Nup.Node node = pkg == null ? null : nup.lookup(pkg, "exefs/main.npdm");
        if (node == null || node.dir) throw new IOException("no exefs/main.npdm");
        return Pack.programId(nup.read(node, -1), root.getName() + ":" + sel + "/exefs/main.npdm");
    }

    /**
     * The build ID of a version's main module, lower-case hex, or null when
     * it cannot be read.
     */
    static String mainBuild(File root, long version) {
        try {
            BuildCheck.Mod mod = BuildCheck.mod(root, String.valueOf(version), "main");
            if (!mod.exists()) return null;
            String hex = BuildCheck.nsoBuildId(mod.head(0x60), mod.label);
            // An id shorter than 32 characters throws here and is caught below, answering null.
            return hex.substring(0, 32).toLowerCase(Locale.ROOT);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }
}
