package dev.daltavik.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Checks whether a pack can be launched and whether its rewritten game code is current. */
final class PackCheck {
    /**
     * Static helpers only; never instantiated.
     */
    private PackCheck() {}

    /** The rewrite's tools, in the order they go into a module's key. */
    static final String[] REWRITE_TOOLS =
            ("patch_nso.py nso.py nso_code.py nso_asm.py nso_match.py sdk_patches.py "
                    + "engine_patches.py jump_solver.py ue_cvar.py ue_malloc.py fps_target.py "
                    + "ue_region.py loader_census.py monolith_fps.py ue_fixed_rate.py "
                    + "unity_fps.py unity_bucket.py ue_ring.py snowdrop_pools.py").split(" ");

    /** The build check's view of one module of the game. */
    static BuildCheck.Mod mod(File game, String version, String name) {
        return BuildCheck.mod(game, version, name);
    }

    /**
     * Why the pack can't be launched right now: a module key that is missing, a rewrite that
     * is still running, or what the build check reports. null = launchable.
     */
    static String blocking(Context ctx, Pack pack, File game) {
        // Checked before any job lookup, so a stopped update is reported whether or not a job file
        // still exists.
        String mid = pack.unfinishedModule();
        if (mid != null) {
            return "The pack's game code is unfinished (" + mid + ".android.key is missing: an "
                    + "update of the pack was stopped part way). Prepare again finishes it (a few "
                    + "minutes; shaders are kept).";
        }
        Job job = rewriting(ctx, pack.dir, game, pack.titleId);
        if (job != null) {
            return "The pack's game code is being rewritten (" + job.name() + ": "
                    + job.statusText(false) + "). Let preparing finish first.";
        }
        return build(pack, game);
    }

    /**
     * The unfinished job whose rewrite step is running on this pack, looked up in the
     * remembered job and in the title's work directory; null when there is none.
     */
    static Job rewriting(Context ctx, File packDir, File game, String titleId) {
        // Two places are searched: the remembered job and the job file in the title's work
        // directory. Either may be null or absent, and is then skipped.
        File[] jobFiles = new File[2];
        jobFiles[0] = Job.remembered(ctx);
        jobFiles[1] = Job.fileOf(DumpCheck.workOf(game, titleId));
        for (File jobFile : jobFiles) {
            if (jobFile == null || !jobFile.isFile()) continue;
            try {
                Job job = Job.read(jobFile);
                // Paths are compared in absolute form, so relative and absolute spellings of one
                // pack match. A job in state "done" never counts, even if its rewrite step still
                // reads "running".
                if (job.pack().getAbsolutePath().equals(packDir.getAbsolutePath())
                        && !"done".equals(job.state())
                        && "running".equals(job.stepState("rewrite")))
                    return job;
            } catch (IOException e) { /* an unreadable job file is not a running rewrite */ }
        }
        return null;
    }

    /** The build check's message for this pack. */
    static String build(Pack pack, File game) {
        return BuildCheck.build(pack, game).message;
    }

    /** Shader library check; see {@link Pack#libraryProblem}. */
    static String shaders(File game, String titleId) {
        return Pack.libraryProblem(game, titleId);
    }

    // Verdicts by a stamp of the inputs they were computed from (paths, sizes, mtimes).
    private static final Map<String, Boolean> codeCache = new HashMap<>();
    // Lets only one uncached check compute at a time.
    private static final Object CODE_LOCK = new Object();

    /**
     * Whether the pack's module keys are among the ones the APK's tools would produce today.
     * false = must be rebuilt; null = can't be decided (no tools, no key, unreadable files,
     * out of memory). Kept in memory and, for the installed APK, in preferences.
     */
    static Boolean code(Context ctx, Pack pack, File game) {
        String[] mods = pack.modules;
        String version = pack.gameVersion(game);
        // A file that does not exist adds length 0 and mtime 0, so creating or removing a key also
        // changes the stamp. A stamp looks like "dir|game|120:1700000000000:<module
        // stamp>|...|<tsv length>:<tsv mtime>".
        StringBuilder sk = new StringBuilder(pack.dir.getPath()).append('|').append(game.getPath());
        for (String mod : mods) {
            File key = new File(pack.dir, mod + ".android.key");
            sk.append('|').append(key.length()).append(':').append(key.lastModified())
              .append(':').append(mod(game, version, mod).stamp());
            // Each variant's own key is part of the inputs as well.
            Profile prof = Profile.of(pack.titleId);
            // Variant entries look like "name=..."; entries with no '=' or an empty name (eq <= 0)
            // are skipped, the same as in codeNow.
            if (prof != null) for (String vp : prof.variants.split(",")) {
                int eq = vp.indexOf('=');
                if (eq <= 0) continue;
                File vk = new File(new File(pack.dir, vp.substring(0, eq)), mod + ".android.key");
                sk.append('|').append(vk.length()).append(':').append(vk.lastModified());
            }
        }
        File tsv = new File(pack.dir, "game.tsv");
        sk.append('|').append(tsv.length()).append(':').append(tsv.lastModified());
        synchronized (codeCache) {
            // Fast path taken without CODE_LOCK.
            if (codeCache.containsKey(sk.toString())) return codeCache.get(sk.toString());
        }
        // A persisted verdict is only trusted while the installed APK is the one that computed it.
        String apk = apkStamp(ctx);
        // shaStamp covers every input plus the APK. The slot depends only on the pack and game
        // paths, so one pack and game pair always maps to one preference key.
        String shaStamp = Verdict.stamp(sk.toString(), apk);
        String slot = Verdict.stamp(pack.dir.getPath() + "|" + game.getPath(), "slot").substring(0, 24);
        // With no APK identity, preferences are neither read nor written; only the memory cache is
        // used.
        Boolean disk = apk == null ? null : Verdict.read(
                key -> Prefs.open(ctx, "packcheck").getString(key, null), slot, shaStamp);
        if (disk != null) {
            synchronized (codeCache) { codeCache.put(sk.toString(), disk); return disk; }
        }
        Boolean r;
        synchronized (CODE_LOCK) {
            synchronized (codeCache) {
                // Checked again under CODE_LOCK: a thread that waited while another computed the
                // same stamp takes that result instead of recomputing.
                if (codeCache.containsKey(sk.toString())) return codeCache.get(sk.toString());
            }
            // Running out of memory leaves the verdict unknown.
            try { r = codeNow(ctx, pack, game); }
            catch (OutOfMemoryError oom) {
                Log.w("daltavik", pack.titleId
                        + ": the code check ran out of memory; its result is left unknown");
                // Nothing is cached or persisted here, so the next call tries again.
                return null;
            }
        }
        if (apk != null) Verdict.keep(
                (key, value) -> Prefs.open(ctx, "packcheck").edit().putString(key, value).commit(),
                slot, shaStamp, r);
        // An unknown (null) result from codeNow is cached as well. containsKey then hits and
        // returns null until a stamped input changes. Only out-of-memory is retried.
        synchronized (codeCache) { codeCache.put(sk.toString(), r); }
        return r;
    }

    /** The installed APK's identity; null if unreadable. */
    private static String apkStamp(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            // lastUpdateTime changes on every reinstall, so even the same versionName invalidates
            // persisted verdicts.
            return p.versionName + ":" + p.lastUpdateTime;
        } catch (Exception e) { return null; }
    }

    private static Boolean codeNow(Context ctx, Pack pack, File game) {
        // null means unknown, never stale.
        Map<String, byte[]> tools = tools(ctx);
        // Null when the APK's tools.zip could not be read.
        if (tools == null) return null;
        String gp = "dm/games/" + pack.titleId + "/";
        if (!tools.containsKey(gp + "game.tsv")) return null;     // no game.tsv shipped for this title
        File tsv = new File(pack.dir, "game.tsv");
        byte[] tsvBytes = null;
        // tsvBytes stays null when the pack has no game.tsv or it can't be read; it is passed on
        // as null.
        try { tsvBytes = tsv.isFile() ? Files.readAllBytes(tsv.toPath()) : null; }
        catch (IOException e) { /* left unread */ }
        for (String m : pack.modules) {
            File key = new File(pack.dir, m + ".android.key");
            BuildCheck.Mod mod = mod(game, pack.gameVersion(game), m);
            // A module without a key was never fully built: unknown, not stale.
            if (!key.isFile()) {
                Log.w("daltavik", pack.titleId + ": the pack has no " + key.getName()
                        + ": its rewrite did not finish (or the pack is from before keys); \u22ef \u203a Prepare again remakes it");
                return null;
            }
            if (!mod.exists()) return null;
            try {
                // trim() drops a trailing newline or spaces, so only the key text itself is
                // compared.
                String line = new String(
                        Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8).trim();
                List<String> current = RewriteKey.keys(tools, REWRITE_TOOLS, gp, m, mod::hash, tsvBytes);
                // An exact match against any one of the current keys is enough.
                if (!current.contains(line)) return false;        // not a key the current tools make
                // Each variant that builds this module needs its own key: a current base key
                // followed by " variant=<name>".
                Profile prof = Profile.of(pack.titleId);
                if (prof != null) for (String vp : prof.variants.split(",")) {
                    int eq = vp.indexOf('=');
                    if (eq <= 0) continue;
                    String variant = vp.substring(0, eq);
                    // The variant's modules come from the game.tsv shipped in the APK, not the
                    // pack's own copy. A variant that does not build this module needs no key for
                    // it.
                    if (!variantModules(tools.get(gp + "game.tsv"), variant).contains(m)) continue;
                    File vk = new File(new File(pack.dir, variant), m + ".android.key");
                    if (!vk.isFile()) return false;
                    String vline = new String(Files.readAllBytes(vk.toPath()),
                            StandardCharsets.UTF_8).trim();
                    String tail = " variant=" + variant;
                    // Example: "k1 variant=hd" for variant "hd" is stripped to "k1", which must be
                    // in current.
                    if (!vline.endsWith(tail)
                            || !current.contains(vline.substring(0, vline.length() - tail.length())))
                        return false;
                }
            }
            catch (IOException e) { return null; }                // can't read now != stale
        }
        // Reached only when every module passed; a pack with no modules is current.
        return true;
    }

    /**
     * The modules a variant builds, from the "variant" rows of a game.tsv (third column,
     * comma or space separated); "main" when the row names none.
     */
    static List<String> variantModules(byte[] tsv, String variant) {
        List<String> mods = new ArrayList<>();
        if (tsv == null) return mods;
        for (String line : new String(tsv, StandardCharsets.UTF_8).split("\n")) {
            // The -1 limit keeps empty trailing columns; a trailing '\r' is removed by trim().
            String[] f = line.split("\t", -1);
            if (f.length <= 1 || !f[0].trim().equals("variant") || !f[1].trim().equals(variant))
                continue;
            // Example: "variant\thd\tmain, ui" gives [main, ui]; "variant\thd" gives [main].
            // Several rows for one variant add up, and duplicates are kept.
            String names = f.length > 2 && !f[2].trim().isEmpty() ? f[2].trim() : "main";
            for (String m : names.replace(',', ' ').split(" +"))
                if (!m.isEmpty()) mods.add(m);
        }
        return mods;
    }

    // The tool files and each game's patches.py / game.tsv from the APK's pack/tools.zip, read once.
    private static Map<String, byte[]> tools;

    /**
     * Synchronized, so the zip is read by one thread at a time. Only a successful read is cached;
     * after an IOException the next call tries again.
     */
    private static synchronized Map<String, byte[]> tools(Context ctx) {
        if (tools != null) return tools;
        Map<String, byte[]> m = new HashMap<>();
        try (InputStream in = ctx.getAssets().open("pack/tools.zip");
                ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String name = e.getName();
                // Taken: entries directly in dm/tools/ (index 9 is the length of "dm/tools/"),
                // entries directly in dm/tools/rewriter_equiv/, and any patches.py or game.tsv at
                // any depth under dm/games/.
                boolean mine = (name.startsWith("dm/tools/") && name.indexOf('/', 9) < 0)
                        || (name.startsWith("dm/tools/rewriter_equiv/")
                        && name.indexOf('/', "dm/tools/rewriter_equiv/".length()) < 0)
                        || (name.startsWith("dm/games/") && (name.endsWith("/patches.py")
                                || name.endsWith("/game.tsv")));
                if (mine && !e.isDirectory()) m.put(name, Streams.readAll(zin));
            }
        } catch (IOException e) { return null; }
        tools = m;
        return m;
    }

}
