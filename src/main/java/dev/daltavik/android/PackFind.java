package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds launchable packs around a game: the given directories, the game's own folder and
 * work folder, and a few ancestor levels. Every candidate must carry a {@code pack.tsv}.
 */
final class PackFind {
    private PackFind() {}

    static final int MAX_PACKS = 48;
    static final int LEVELS = 3;
    /** Lower numbers win. */
    static final int READY = 0, UPDATE = 1, ON_DEMAND = 2;

    /** A usable pack: the directory, what was read from it, and how finished it is. */
    static final class Found {
        final File dir;
        final Pack pack;
        final int tier;          // READY / UPDATE / ON_DEMAND
        Found(File dir, Pack pack, int tier) {
            this.dir = dir; this.pack = pack; this.tier = tier;
        }
    }

    /**
     * Possible pack directories in preference order, capped at {@link #MAX_PACKS} of those
     * that hold a pack.tsv. The walk up the ancestors stops at {@code exclude}.
     */
    static List<File> candidates(File picked, File appPack, File sourceDir,
            String titleId, File exclude) {
        Set<File> seen = new LinkedHashSet<>();
        if (picked != null) seen.add(picked.getAbsoluteFile());
        if (appPack != null) seen.add(appPack.getAbsoluteFile());
        // sourceDir must not be null. Every entry is absolute, so the set drops duplicates reached
        // by different routes and keeps the first position.
        File source = sourceDir.getAbsoluteFile();
        File known = Pack.find(source, titleId);
        if (known != null) seen.add(known.getAbsoluteFile());
        if (source.isDirectory()) {
            seen.add(new File(source, "android-pack"));
            addWork(seen, new File(source, titleId + "-work"));
        }
        // When the source is a package file, the walk starts at its folder.
        File dir = source.isDirectory() ? source : source.getParentFile();
        File ceil = exclude == null ? null : exclude.getAbsoluteFile();
        // Covers LEVELS + 1 directories: the start and three ancestors.
        for (int up = 0; dir != null && up <= LEVELS; up++) {
            addWork(seen, new File(dir, titleId + "-work"));
            seen.add(new File(dir, "android-pack"));
            // The ceiling's own entries are still added before the walk stops.
            if (dir.equals(ceil)) break;
            dir = dir.getParentFile();
        }
        // The cap counts pack hits, not directories looked at.
        List<File> out = new ArrayList<>();
        for (File d : seen) {
            if (out.size() >= MAX_PACKS) break;
            if (new File(d, "pack.tsv").isFile()) out.add(d);
        }
        return out;
    }

    /** Adds the visible subdirectories of a work folder, in name order. */
    private static void addWork(Set<File> seen, File work) {
        File[] subs = work.listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (subs == null) return;
        Arrays.sort(subs);              // deterministic order
        for (File s : subs) seen.add(s);
    }

    /** Says why a pack's code can't be used; null = accept. */
    interface Judge { String code(Pack pack); }

    static Found best(List<File> order, String titleId, boolean deltaOk, Judge judge) {
        return best(order, titleId, deltaOk, judge, false);
    }

    /**
     * The best acceptable pack: READY beats UPDATE beats ON_DEMAND, and within a tier the
     * first in {@code order} wins. {@code onDemandOk} lets ON_DEMAND in (see {@link #shaderTier}).
     */
    static Found best(List<File> order, String titleId, boolean deltaOk, Judge judge,
            boolean onDemandOk) {
        Found upd = null, od = null;
        for (File dir : order) {
            Pack pack; try { pack = Pack.read(dir); } catch (IOException e) { continue; }
            if (pack.simulated || !pack.titleId.equals(titleId)) continue;
            int tier = shaderTier(dir, titleId, deltaOk, onDemandOk);
            if (tier < 0) continue;
            // The judge is only asked about a pack that could still be taken.
            if (tier == UPDATE && upd != null) continue;
            if (tier == ON_DEMAND && od != null) continue;
            if (judge.code(pack) != null) continue;
            // A READY pack ends the search at once; the judge has already accepted it.
            if (tier == READY) return new Found(dir, pack, READY);
            if (tier == UPDATE) upd = new Found(dir, pack, UPDATE);
            else od = new Found(dir, pack, ON_DEMAND);
        }
        return upd != null ? upd : od;
    }

    static int shaderTier(File dir, String titleId, boolean deltaOk) {
        return shaderTier(dir, titleId, deltaOk, false);
    }

    static int shaderTier(File dir, String titleId, boolean deltaOk, boolean onDemandOk) {
        int t = shaderTierBlocking(dir, titleId, deltaOk);
        // Opt-in ON_DEMAND: a pack without a shader library, for a game that has a profile.
        if (t < 0 && onDemandOk && new File(dir, "pack.tsv").isFile() && Pack.libraryOf(dir) == null
                && Profile.of(titleId) != null)
            return ON_DEMAND;
        return t;
    }

    private static int shaderTierBlocking(File dir, String titleId, boolean deltaOk) {
        // Tiers: READY, UPDATE, or -1 unusable.
        if (Pack.libraryProblem(dir, titleId) == null) return READY;
        Profile prof = Profile.of(titleId);
        if (prof == null) return -1;
        // An older library that the profile's stamp names is usable, ranked as an update.
        List<String> older = ShaderLibs.older(dir, titleId, "19662e4c4a25");
        // Only entries with exactly three ':' fields count, and only their first field is matched.
        // Example: "a:b:c;d:e" checks "a" only.
        for (String stp : prof.stamp.split(";")) {
            String[] f = stp.trim().split(":");
            if (f.length == 3 && older.contains(f[0])) return UPDATE;
        }
        if (deltaOk && Pack.deltaShaders(dir, titleId) >= 0) return UPDATE;
        return -1;
    }

    /**
     * The volume directory a path lies on: the child of /storage/emulated, or a child of
     * /storage other than "emulated" and "self"; null when there is none.
     */
    static File volumeRoot(File path) {
        for (File d = path.getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File parent = d.getParentFile();
            if (parent == null) return null;
            String p = parent.getPath();
            // Examples: /storage/emulated/0/Games/x gives /storage/emulated/0; /storage/card/x
            // gives /storage/card. A path under /storage/self only, or outside /storage, gives
            // null.
            if (p.equals("/storage/emulated")
                    || (p.equals("/storage") && !d.getName().equals("emulated")
                        && !d.getName().equals("self")))
                return d;
        }
        return null;
    }

    /**
     * The games directly in a folder: package files (also wrongly cased ones) that are not a
     * companion of another file there, and unpacked directories with an NPDM that are
     * neither a work folder nor a pack.
     */
    static List<File> gamesIn(File root) {
        List<File> games = new ArrayList<>();
        File[] files = root.listFiles();
        if (files == null) return games;
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().startsWith(".")) continue;
            if (f.isFile() && (Nup.isNup(f) || Nup.wrongCase(f))) {
                if (!companion(f, files)) games.add(f);
            } else if (f.isDirectory() && !f.getName().matches("(?i)[0-9a-f]{16}-work")) {
                if (!new File(f, "pack.tsv").isFile() && Pack.npdmOf(f) != null)
                    games.add(f);                      // an unpacked extraction
            }
        }
        return games;
    }

    /**
     * Whether {@code f}, a .nup or .nsp, is covered by another package file in {@code all}
     * and so is not listed on its own. An unreadable {@code f} is not a companion.
     */
    private static boolean companion(File f, File[] all) {
        boolean isNup = f.getName().endsWith(".nup");
        if (!isNup && !f.getName().endsWith(".nsp")) return false;
        Nup.Pkg mine; Nup arc;
        try {
            arc = Nup.peek(f);
            // A .nup with a base is never a companion.
            if (isNup && arc.base() != null) return false;
            mine = arc.newest();
            // An .nsp with no newest package is always a companion, without looking at other
            // files.
            if (mine == null && !isNup) return true;
        } catch (IOException | RuntimeException e) { return false; }
        try {
            for (File p : all) {
                if (p.equals(f) || p.getName().startsWith(".") || !p.isFile()) continue;
                boolean pNup = p.getName().endsWith(".nup");
                if (!pNup && !p.getName().endsWith(".nsp")) continue;
                Nup ar;
                try { ar = Nup.peek(p); }
                catch (IOException | RuntimeException e) { continue; }
                Nup.Pkg pp = ar.newest();
                if (pp == null) continue;
                if (mine != null) {
                    if (pp.titleId != mine.titleId) continue;
                    // A .nup is covered only by a .nup with a base; an .nsp of the same title is
                    // also covered by such a .nup.
                    if (!pNup && !isNup) {
                        // Two .nsp of one title: the newer one (name breaks a tie) covers the other.
                        if (pp.version > mine.version
                                || (pp.version == mine.version && p.getName().compareTo(f.getName()) < 0))
                            return true;
                        continue;
                    }
                    if (pNup && ar.base() != null) return true;
                    continue;
                }
                // f has no newest package: covered when one of its kind-2 packages lies just
                // above the other file's title id.
                for (Nup.Pkg own : arc.packages) {
                    // Covered when own.titleId lies from pp.titleId + 0x1001 to pp.titleId +
                    // 0x17d0. Example: pp + 0x1000 gives off 0, which is not covered.
                    long off = own.titleId - pp.titleId - 0x1000;
                    if (own.kind == 2 && off > 0 && off <= 0x7d0) return true;
                }
            }
        } catch (RuntimeException e) { return false; }
        return false;
    }
}
