package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Finds what the app has downloaded and built, and says which of it a player may clear.
 *
 *  Every file is checked against the app's folders and its save folders before it is listed and again
 *  right before it is removed: canonical paths, never an app folder itself, never a save, a folder holding
 *  a save, or a folder beside a save named after it. */
final class StorageScan {

    enum Kind {
        OLD_SHADERS(Words.s("game_old_shader_library_versions", "Old shader library versions"), true,
                Words.s("game_libraries_of_earlier_app_versions", "Libraries of earlier app versions in packs that already have this version's library.")),
        UNFINISHED(Words.s("game_unfinished_copies_and_imports", "Unfinished copies and imports"), true,
                Words.s("game_left_by_a_copy_pack", "Left by a copy, pack import, driver install or restamp that was stopped part way.")),
        DOWNLOADS(Words.s("game_downloads", "Downloads"), true,
                Words.s("game_update_and_driver_downloads_left", "Update and driver downloads left in the cache.")),
        FILEBACK(Words.s("game_ram_saver_files", "RAM saver files"), true,
                Words.s("game_memory_files_a_game_left", "Memory files a game left behind when it was stopped.")),
        OLD_LOGS(Words.s("game_old_logs", "Old logs"), true,
                Words.s("game_run_logs_except_the_newest", "Run logs, except the newest of each game.")),
        LAYER(Words.s("game_shader_cache_built_while_playing", "Shader cache built while playing"), false,
                Words.s("game_shaders_a_game_asked_for", "Shaders a game asked for that its library lacked, built while you played (each pack's shaders/layer). Rebuilt as you play: the first minutes after may stutter or look incomplete again.")),
        GAME_TEMP(Words.s("game_game_temporary_files", "Game temporary files"), false,
                Words.s("game_each_game_s_temporary_folder", "Each game's temporary folder and pipeline cache. They come back as you play; the first minutes may stutter again.")),
        UNUSED_PACKS(Words.s("game_packs_of_games_not_in", "Packs of games not in your list"), false,
                Words.s("game_adding_such_a_game_again", "Adding such a game again would need Prepare again.")),
        UNUSED_COPIES(Words.s("game_game_copies_not_in_your", "Game copies not in your list"), false,
                Words.s("game_copies_made_with_copy_into", "Copies made with Copy into the app that no game in the list uses.")),
        GAME_DATA(Words.s("game_game_data", "Game data"), false,
                Words.s("game_the_game_s_pack_with", "The game's pack with its shaders, temporary files, logs and DLC links. Play then needs Prepare again; saves stay."));

        final String title, about;
        /**
         * Kinds marked preselected start ticked; the rest are rebuilt or need Prepare again, so
         * they start unticked.
         */
        final boolean preselected;
        Kind(String title, boolean preselected, String about) {
            this.title = title; this.preselected = preselected; this.about = about;
        }
    }

    /** One thing to count, show and remove. */
    static final class Item {
        final Kind kind; final File file; final String label; final long bytes;
        Item(Kind kind, File file, String label, long bytes) {
            this.kind = kind; this.file = file; this.label = label; this.bytes = bytes;
        }
        @Override public String toString() { return kind + " " + label + " " + bytes; }
    }

    /** The app's folders, and the save folders nothing here may touch. */
    static final class Roots {
        final File ext, files, cache, noBackup;
        final List<File> saves = new ArrayList<>();
        Roots(File ext, File files, File cache, File noBackup) {
            this.ext = ext; this.files = files; this.cache = cache; this.noBackup = noBackup;
            // Each of ext and files gets the four save folder names whether or not they exist;
            // cache and noBackup get none.
            for (File r : new File[] {ext, files}) {
                if (r == null) continue;
                for (String d : new String[] {"saves", "save", "save-backups", "save-import"})
                    saves.add(new File(r, d));
            }
        }
        /** Adds one more save folder to keep out. */
        Roots save(File root) { if (root != null) saves.add(root); return this; }
        /** The app's folders that are set. */
        List<File> all() {
            List<File> all = new ArrayList<>();
            // Unset folders are skipped, so refuse only ever judges against the folders that are
            // set.
            for (File r : new File[] {ext, files, cache, noBackup}) if (r != null) all.add(r);
            return all;
        }
    }

    static final class Result {
        /**
         * The sum of scan-time sizes of items whose removal finished without error.
         */
        long freed;
        final List<String> problems = new ArrayList<>();
    }

    static final class Listed {
        final String titleId, gameDir, packDir;
        Listed(String titleId, String gameDir, String packDir) {
            this.titleId = titleId; this.gameDir = gameDir; this.packDir = packDir;
        }
    }

    /**
     * A title id: exactly 16 hex digits, either case.
     */
    static final String TITLE = "[0-9A-Fa-f]{16}";
    /** Names left behind by pack and driver installs that were stopped or are being replaced. */
    static final String PACK_PARTIAL = ".partial", PACK_REPLACED = ".replaced";
    static final String DRIVER_INSTALLING = ".installing", DRIVER_REPLACED = ".replaced-";
    static final String DIGEST = ".digest.txt";

    private StorageScan() {}

    private static String canon(File file) throws IOException {
        return file.getCanonicalPath();
    }

    private static boolean inside(String path, String folder) {
        // The separator keeps a sibling with a longer name from matching, e.g. /x/ext does not
        // count /x/extra as inside.
        return path.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator);
    }

    /** Why a file may not be removed, or null when it may. Judged on canonical paths against every app
     *  folder and every save folder. */
    static String refuse(Roots roots, File file) {
        if (file == null) return Words.s("game_no_path", "no path");
        String c;
        // Canonical paths resolve links, so a link pointing outside the app folders is judged by
        // where it leads and refused.
        try { c = canon(file); } catch (IOException e) { return "cannot resolve " + file; }

        boolean under = false;
        for (File r : roots.all()) {
            try {
                String root = canon(r);
                // Only strictly nested paths pass; an app folder itself is never removable.
                if (c.equals(root)) return "an app folder itself: " + file;
                if (inside(c, root)) under = true;
            } catch (IOException ignored) {}
        }
        if (!under) return Words.s("game_outside_the_app_s_folders", "outside the app's folders: ") + file;

        // A save, a folder holding one and a sibling named after one are all refused.
        String name = new File(c).getName(), parent = new File(c).getParent();
        for (File save : roots.saves) {
            String s;
            try { s = canon(save); }
            catch (IOException e) { return Words.s("game_a_save_folder_cannot_be", "a save folder cannot be resolved: ") + save; }
            if (c.equals(s) || inside(c, s)) return "a save: " + file;
            // A file whose own folder contains a save is refused too, so removing a parent can
            // never take a save with it.
            if (inside(s, c)) return "holds a save: " + file;
            File sib = new File(s);
            // Refuses siblings whose name starts with a save's name, e.g. beside save, the names
            // save.old or save-import.tmp are refused even when they are not listed saves.
            if (parent != null && parent.equals(sib.getParent()) && name.startsWith(sib.getName()))
                return "beside a save, named after it: " + file;
        }
        return null;
    }

    /** Apparent bytes under a file or folder, without following links. Errors are counted as zero rather
     *  than stopping the sweep. */
    static long size(File file) {
        java.nio.file.Path top = file.toPath();
        // A link counts as zero, so a link to a large folder adds nothing to the total.
        if (java.nio.file.Files.isSymbolicLink(top)) return 0;
        if (!java.nio.file.Files.isDirectory(top)) return file.length();
        long[] total = {0};
        try {
            java.nio.file.Files.walkFileTree(top, new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
                @Override public java.nio.file.FileVisitResult visitFile(java.nio.file.Path f,
                                                                         BasicFileAttributes a) {
                    // Links met inside the walk are not regular files and are not counted.
                    if (a.isRegularFile()) total[0] += a.size();
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
                @Override public java.nio.file.FileVisitResult visitFileFailed(java.nio.file.Path f, IOException e) {
                    // Unreadable entries are skipped so one bad file does not stop the sweep.
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {}
        return total[0];
    }

    private static void deleteTree(java.nio.file.Path top) throws IOException {
        // A link at the top is deleted as a link; walkFileTree does not follow links by default,
        // so links inside are removed as links too.
        if (java.nio.file.Files.isSymbolicLink(top) || !java.nio.file.Files.isDirectory(top)) {
            java.nio.file.Files.deleteIfExists(top);
            return;
        }
        java.nio.file.Files.walkFileTree(top, new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
            @Override public java.nio.file.FileVisitResult visitFile(java.nio.file.Path f,
                                                                     BasicFileAttributes a) throws IOException {
                java.nio.file.Files.deleteIfExists(f);
                return java.nio.file.FileVisitResult.CONTINUE;
            }
            @Override public java.nio.file.FileVisitResult postVisitDirectory(java.nio.file.Path d,
                                                                              IOException e) throws IOException {
                // A folder whose listing failed is not removed; the error ends the walk, leaving
                // whatever was already deleted gone.
                if (e != null) throw e;
                java.nio.file.Files.deleteIfExists(d);
                return java.nio.file.FileVisitResult.CONTINUE;
            }
        });
    }

    /** Removes the given items, each re-checked against the roots immediately before it goes. An item that no
     *  longer qualifies, or that cannot be removed, is left and said so, rather than aborting the rest. */
    static Result delete(Roots roots, List<Item> items) {
        Result out = new Result();
        for (Item it : items) {
            String why = refuse(roots, it.file);
            if (why != null) { out.problems.add("not removed (" + why + ")"); continue; }
            try {
                // A link is removed itself, never followed.
                deleteTree(it.file.toPath());
                // Adds the size measured at scan time, not what was actually on disk when removed.
                out.freed += it.bytes;
            } catch (IOException | SecurityException e) {
                out.problems.add(Words.s("game_not_all_of", "not all of ") + it.label + Words.s("game_could_be_removed", " could be removed: ") + e.getMessage());
            }
        }
        return out;
    }

    private static File[] list(File dir) {
        // A missing or unreadable folder lists as empty. Sorting keeps the order stable between
        // scans.
        File[] f = dir == null ? null : dir.listFiles();
        if (f == null) return new File[0];
        Arrays.sort(f);
        return f;
    }

    private static void add(Roots roots, List<Item> out, Kind kind, File f, File root) {
        // A dangling link does not exist by exists(), yet it is still listed so it can be cleared.
        if (!f.exists() && !java.nio.file.Files.isSymbolicLink(f.toPath())) return;
        // Items refused here are dropped silently; delete checks them again before removal.
        if (refuse(roots, f) != null) return;   // nothing that cannot be trusted is ever shown
        // The label is the path relative to its root when the raw path lies under it, else the
        // full path.
        String label = root != null && f.getPath().startsWith(root.getPath() + File.separator)
                ? f.getPath().substring(root.getPath().length() + 1) : f.getPath();
        out.add(new Item(kind, f, label, size(f)));
    }

    private static boolean same(File file, String path) {
        if (path == null) return false;
        try { return file.getCanonicalFile().equals(new File(path).getCanonicalFile()); }
        catch (IOException e) { return file.getAbsoluteFile().equals(new File(path).getAbsoluteFile()); }
    }

    /** Whether a path is a folder or lies inside it, compared on canonical paths. */
    private static boolean within(String path, File root) {
        if (path == null) return false;
        try {
            String c = canon(new File(path));
            // An unresolvable path counts as not within.
            String r = canon(root);
            return c.equals(r) || inside(c, r);
        } catch (IOException e) { return false; }
    }

    /** Finds what can be cleared across the app's folders, and says what each is. */
    static List<Item> scan(Roots roots, List<Listed> listed, String libraryVersion, File keep) {
        List<Item> out = new ArrayList<>();
        File packs = roots.ext == null ? null : new File(roots.ext, "packs");
        for (File pack : list(packs)) {
            String name = pack.getName();
            // Only a 16-hex-digit title id before .partial qualifies, e.g.
            // 0100ABCD12345678.partial.
            if (name.endsWith(PACK_PARTIAL) && name.substring(0, name.length() - PACK_PARTIAL.length())
                    .matches(TITLE)) {
                add(roots, out, Kind.UNFINISHED, pack, roots.ext);
                continue;
            }
            // A pack set aside while its replacement was installed, once the replacement is in place.
            if (name.endsWith(PACK_REPLACED)) {
                String titleId = name.substring(0, name.length() - PACK_REPLACED.length());
                // A set-aside pack is offered only once the replacement has its pack.tsv; until
                // then it is left, and it is never treated as a pack itself.
                if (titleId.matches(TITLE) && new File(new File(packs, titleId), "pack.tsv").isFile())
                    add(roots, out, Kind.UNFINISHED, pack, roots.ext);
                continue;
            }
            if (!name.matches(TITLE) || !pack.isDirectory()) continue;
            boolean inUse = false;
            for (Listed l : listed)
                inUse |= l.titleId.equalsIgnoreCase(name) || within(l.packDir, pack);
            if (!inUse) {
                add(roots, out, Kind.UNUSED_PACKS, pack, roots.ext);
                continue;
            }
            // Restamp leftovers go at once; old library versions only once this version's library is in place.
            File shaders = new File(pack, "shaders");
            // With no library version given, or its dmsh_vk.lib missing, no old shader versions
            // are offered.
            boolean current = libraryVersion != null && !libraryVersion.isEmpty()
                    && new File(new File(shaders, "v-" + libraryVersion), "dmsh_vk.lib").isFile();
            for (File child : list(shaders)) {
                String cn = child.getName();
                if (cn.startsWith(".restamp-")) {
                    add(roots, out, Kind.UNFINISHED, child, roots.ext);
                } else if (current && cn.startsWith("v-") && !cn.equals("v-" + libraryVersion)
                        && child.isDirectory()) {
                    add(roots, out, Kind.OLD_SHADERS, child, roots.ext);
                }
            }
        }

        // The cache a game built while playing, offered once per pack.
        Set<String> layers = new HashSet<>();
        for (Listed l : listed) {
            if (l.packDir == null) continue;
            File layer = new File(l.packDir, "shaders/layer");
            if (!layer.isDirectory()) continue;
            String canon;
            try { canon = canon(layer); } catch (IOException e) { continue; }
            // Several listed games may share one pack; the canonical path keeps its layer cache
            // from being offered twice.
            if (layers.add(canon)) add(roots, out, Kind.LAYER, layer, roots.ext);
        }

        for (File g : list(roots.ext == null ? null : CopyPlan.games(roots.ext))) {
            if (g.getName().endsWith(".part")) {
                add(roots, out, Kind.UNFINISHED, g, roots.ext);
                continue;
            }
            boolean used = false;
            for (Listed l : listed) used |= within(l.gameDir, g);
            if (!used) add(roots, out, Kind.UNUSED_COPIES, g, roots.ext);
        }

        // Old logs, except the newest of each game.
        Map<String, List<File>> logs = new HashMap<>();
        for (File f : list(roots.ext == null ? null : new File(roots.ext, "logs"))) {
            String n = f.getName();
            if (!n.endsWith(".log")) continue;
            int dash = n.indexOf('-');
            // Logs are grouped by the text before the first dash; names without a dash, or
            // starting with one, are never offered.
            if (dash > 0) logs.computeIfAbsent(n.substring(0, dash), k -> new ArrayList<>()).add(f);
        }
        for (List<File> old : logs.values()) {
            old.sort(null);
            // Each group has at least one file; the last in name order is the one kept.
            for (File f : old.subList(0, old.size() - 1)) {
                add(roots, out, Kind.OLD_LOGS, f, roots.ext);
                // The digest beside each log goes with it.
                add(roots, out, Kind.OLD_LOGS, new File(f.getParentFile(),
                        f.getName().replaceFirst("\\.log$", "") + DIGEST), roots.ext);
            }
        }

        // Each game's temporary folder.
        for (File t : list(roots.ext == null ? null : new File(roots.ext, "temp"))) {
            if (!t.getName().matches(TITLE) || !t.isDirectory()) continue;
            add(roots, out, Kind.GAME_TEMP, t, roots.ext);
        }

        // Driver installs and pack writes that were stopped part way.
        File drivers = roots.files == null ? null : new File(roots.files, "gpu_drivers");
        for (File t : list(drivers)) {
            String name = t.getName();
            if (name.equals(DRIVER_INSTALLING)) {
                add(roots, out, Kind.UNFINISHED, t, roots.files);
            } else if (name.startsWith(DRIVER_REPLACED)) {
                File live = new File(drivers, name.substring(DRIVER_REPLACED.length()));
                // A set-aside driver is offered only while the driver it was replaced by still
                // exists.
                if (live.exists()) add(roots, out, Kind.UNFINISHED, t, roots.files);
            }
        }
        for (File t : list(roots.files == null ? null : new File(roots.files, "pack"))) {
            if (t.getName().endsWith(".tmp")) add(roots, out, Kind.UNFINISHED, t, roots.files);
        }
        // Update downloads, except the one to keep.
        for (File t : list(roots.cache == null ? null : new File(roots.cache, "updates"))) {
            // Compared on canonical paths, so the kept download is skipped even when reached by
            // another path.
            if (keep != null && same(t, keep.getPath())) continue;
            add(roots, out, Kind.DOWNLOADS, t, roots.cache);
        }
        for (File t : list(roots.cache)) {
            String name = t.getName();
            if (name.startsWith("driver-") && name.endsWith(".zip")) {
                add(roots, out, Kind.DOWNLOADS, t, roots.cache);
            } else if (name.startsWith("dm_fileback_")) {
                add(roots, out, Kind.FILEBACK, t, roots.cache);
            }
        }
        return out;
    }

    /** What one game's data takes: its pack, temporary folder, logs and aoc folder, each sized now. */
    static List<Item> gameData(Roots roots, Listed game, List<Listed> listed) {
        List<Item> out = new ArrayList<>();
        File packs = roots.ext == null ? null : new File(roots.ext, "packs");
        if (packs != null && game.packDir != null && within(game.packDir, packs)) {
            // Never offer a pack another game also uses.
            boolean shared = false;
            for (Listed o : listed)
                if (o != game && !o.gameDir.equals(game.gameDir) && same(new File(game.packDir), o.packDir))
                    shared = true;
            if (!shared) add(roots, out, Kind.GAME_DATA, new File(game.packDir), roots.ext);
        }
        if (roots.ext != null) add(roots, out, Kind.GAME_DATA,
                new File(roots.ext, "temp/" + game.titleId), roots.ext);
        if (roots.ext != null) {
            for (File f : list(new File(roots.ext, "logs")))
                if (f.getName().startsWith(game.titleId + "-"))
                    add(roots, out, Kind.GAME_DATA, f, roots.ext);
        }
        if (roots.files != null) add(roots, out, Kind.GAME_DATA,
                new File(roots.files, "aoc/" + game.titleId), roots.files);
        return out;
    }


    /** Sum of the sizes. */
    static long total(List<Item> items) {
        long n = 0;
        // Sums the sizes measured at scan time.
        for (Item it : items) n += it.bytes;
        return n;
    }

    static String bytes(long n) {
        if (n < 1024) return n + " B";
        // Locale.ROOT keeps the decimal point a dot. 1536 gives 2 KB, 1023 gives 1023 B and
        // 1048575 gives 1024 KB.
        if (n < 1024 * 1024) return String.format(java.util.Locale.ROOT, "%.0f KB", n / 1024.0);
        if (n < 1024L * 1024 * 1024) return String.format(java.util.Locale.ROOT, "%.1f MB", n / (1024.0 * 1024));
        // 5368709120 gives 5.00 GB.
        return String.format(java.util.Locale.ROOT, "%.2f GB", n / (1024.0 * 1024 * 1024));
    }

    /** Groups for display, kinds in declaration order. */
    static Map<Kind, List<Item>> byKind(List<Item> items) {
        Map<Kind, List<Item>> out = new EnumMap<>(Kind.class);
        // EnumMap keeps kinds in declaration order; kinds with no items are absent.
        for (Item it : items) out.computeIfAbsent(it.kind, k -> new ArrayList<>()).add(it);
        return out;
    }

    /** Each file offered once; the first item for it is kept. */
    static List<Item> distinct(List<Item> items) {
        Set<String> seen = new HashSet<>();
        List<Item> out = new ArrayList<>();
        // Compared on absolute, not canonical, paths, so one file reached by two paths is offered
        // twice. The first item's kind is the one that stays.
        for (Item it : items) if (seen.add(it.file.getAbsolutePath())) out.add(it);
        return out;
    }
}
