package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One game on the Home screen: title id, name, game path and pack path.
 * <p>
 * The list lives as one shared-preference string holding a JSON array.
 * <p>
 * {@code used} is the time the game was last started, 0 when never.
 */
final class Game implements GameList.View {
    private static final Map<String, String> keys = new HashMap<>();
    final String titleId, name, gameDir, packDir;
    final long used;

    Game(String id, String name, String gameDir, String packDir) { this(id, name, gameDir, packDir, 0); }

    Game(String id, String name, String gameDir, String packDir, long used) {
        this.titleId = id; this.name = name; this.gameDir = gameDir; this.packDir = packDir;
        this.used = used;
    }

    @Override public String titleId() { return titleId; }
    @Override public String gameDir() { return gameDir; }
    @Override public long used() { return used; }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject().put("title_id", titleId).put("name", name)
                .put("game", gameDir).put("pack", packDir);
        // A start time of 0 is left out of the JSON, and fromJson reads a missing value back as 0.
        if (used > 0) o.put("used", used);
        return o;
    }

    static Game fromJson(JSONObject o) throws JSONException {
        return new Game(o.getString("title_id"), o.getString("name"),
                o.getString("game"), o.getString("pack"), o.optLong("used", 0));
    }

    private static SharedPreferences prefs(Context c) { return Prefs.open(c, "games"); }

    static List<Game> load(Context c) {
        List<Game> out = new ArrayList<>();
        // This uses the same lock as save, put, touch and collapse, so no load sees a half-written
        // list.
        synchronized (Game.class) {
            try {
                JSONArray a = new JSONArray(prefs(c).getString("list", "[]"));
                for (int i = 0; i < a.length(); i++) out.add(fromJson(a.getJSONObject(i)));
            } catch (JSONException ignored) {}
        }
        return out;
    }

    static void save(Context c, List<Game> games) {
        JSONArray a = new JSONArray();
        try { for (Game g : games) a.put(g.toJson()); }
        catch (JSONException e) { throw new IllegalStateException(e); }
        synchronized (Game.class) {
            // commit writes before returning, so a load under the same lock right after sees the
            // new list.
            prefs(c).edit().putString("list", a.toString()).commit();
        }
    }

    /** The key that identifies this copy of the game, used to find duplicate entries. */
    static String key(String gameDir, String titleId) {
        File l = new File(gameDir);
        // Cached on path, title id, length and modification time.
        String k = GameList.canon(gameDir) + "|" + titleId + "|" + l.length() + "|" + l.lastModified();
        synchronized (keys) { if (keys.containsKey(k)) return keys.get(k); }
        // Two threads may both miss and compute the same key, and the later put wins.
        String v = BuildCheck.gameKey(l, titleId);
        synchronized (keys) { keys.put(k, v); }
        return v;
    }
    static String key(Game g) { return key(g.gameDir, g.titleId); }

    /**
     * Inserts the entry in place of any entries for the same copy and of those whose game path is
     * in {@code replaced}; the newest start time among them is kept.
     */
    static Game put(Context c, Game next, List<String> replaced) {
        // Keys are computed before the lock, as computing one may be slow.
        for (Game g : load(c)) if (g.titleId.equalsIgnoreCase(next.titleId)) key(g);
        String nextKey = key(next);
        synchronized (Game.class) {
            // The list is loaded again under the lock because it may have changed since the cache
            // was filled.
            List<Game> games = load(c);
            List<Integer> dup = GameList.matches(games, next.titleId, next.gameDir, nextKey, Game::key);
            long last = next.used;
            // For example, if next.used is 0 and the duplicates have 100 and 250, the kept time is
            // 250.
            for (int i : dup) last = Math.max(last, games.get(i).used);
            List<Game> merged = new ArrayList<>();
            int at = -1;
            for (int i = 0; i < games.size(); i++) {
                Game g = games.get(i);
                boolean old = dup.contains(i) || (replaced != null && replaced.contains(g.gameDir));
                // The new entry takes the slot of the first removed entry, or goes at the end when
                // none is removed.
                if (old && at < 0) at = merged.size();
                if (!old) merged.add(g);
            }
            Game kept = new Game(next.titleId, next.name, next.gameDir, next.packDir, last);
            if (at < 0) merged.add(kept); else merged.add(at, kept);
            save(c, merged);
            return kept;
        }
    }

    static Game put(Context c, Game next) {
        return put(c, next, null);
    }

    /** Sets the start time of the entries with this game and pack path to now. */
    static void touch(Context c, Game g) {
        synchronized (Game.class) {
            List<Game> games = load(c);
            for (int i = 0; i < games.size(); i++) {
                Game old = games.get(i);
                // Entries are matched by game and pack path, not title id, and every match is
                // updated.
                if (old.gameDir.equals(g.gameDir) && old.packDir.equals(g.packDir))
                    games.set(i, new Game(old.titleId, old.name, old.gameDir, old.packDir,
                            System.currentTimeMillis()));
            }
            save(c, games);
        }
    }

    /**
     * Merges duplicate entries. The merged list is saved only if the stored list has not changed
     * meanwhile; no files are deleted. Returns whether anything was merged.
     */
    static boolean collapse(Context c) {
        List<Game> in = load(c);
        List<Game> out;
        try {
            // Merging runs outside the lock because computing keys and checking readiness can be
            // slow.
            out = GameList.collapse(in, Game::key, Game::ready);
        } catch (OutOfMemoryError e) {
            Log.w("daltavik", "Home: duplicate merge skipped, out of memory: " + e.getMessage());
            return false;
        }
        if (out.size() == in.size()) return false;
        synchronized (Game.class) {
            List<Game> now = load(c);
            // sameList compares only paths and title ids, so changes to names or start times do
            // not stop the save.
            if (!sameList(now, in)) return false;
            save(c, out);
        }
        // Game does not override equals, so an entry is logged unless the same object is in out.
        for (Game g : in) if (!out.contains(g)) {
            Log.i("daltavik", "Home: duplicate entry merged: " + g.titleId + " "
                    + g.gameDir + " (pack " + g.packDir + "); nothing deleted");
        }
        return true;
    }

    private static boolean sameList(List<Game> a, List<Game> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            Game x = a.get(i), y = b.get(i);
            if (!x.gameDir.equals(y.gameDir) || !x.packDir.equals(y.packDir)
                    || !x.titleId.equals(y.titleId)) return false;
        }
        return true;
    }

    /**
     * Whether the entry's pack still matches its game, is finished and builds, and a library for
     * it is usable. Any error counts as not ready.
     */
    static boolean ready(Game g) {
        try {
            Pack p = Pack.read(new File(g.packDir));
            if (!p.titleId.equalsIgnoreCase(g.titleId) || p.unfinishedModule() != null) return false;
            if (!BuildCheck.build(p, new File(g.gameDir)).ok()) return false;
            File pd = new File(g.packDir);
            // Any one of these means a usable library, so the entry counts as ready.
            return Pack.libraryProblem(pd, g.titleId) == null
                    || Pack.playableLibrary(pd, g.titleId) != null
                    || Pack.legacyLibrary(pd, g.titleId) != null
                    || Pack.shadersOnDemand(pd, g.titleId, null);
        } catch (IOException | RuntimeException | OutOfMemoryError e) { return false; }
    }
}
