package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A game's Nintendo Switch 2 edition, carried in the dump as program 1 with
 * its own title id. Each game offers a switch and, when it is on, plays as
 * that edition with its own pack.
 */
final class Edition {
    private Edition() {}

    /**
     * The title id of the dump's program 1, read from its exefs/main.npdm
     * and cached by path, size and date. Null when the dump holds no
     * program 1 or its id cannot be read.
     */
    static String program1(File sourceRoot) {
        // Program 1 is looked up in folders only; a .nup answers null here.
        File dir = DumpLayout.programDir(sourceRoot, 1);
        if (dir == null) return null;

        File npdm = new File(dir, "exefs/main.npdm");
        // The key holds the file's size and date, so a rewritten file gets a new entry. Old
        // entries are never removed.
        String keyString = npdm.getAbsolutePath() + ':' + npdm.length() + ':' + npdm.lastModified();
        synchronized (cache) {
            // An empty string caches a failed read, so the read is not retried until the file
            // changes.
            if (cache.containsKey(keyString)) {
                String cached = cache.get(keyString);
                return cached.isEmpty() ? null : cached;
            }
        }
        // The read runs outside the lock, so two threads may read the same file; both store the
        // same value.
        String id;
        try {
            id = Pack.programId(npdm);
        } catch (IOException e) {
            id = "";
        }
        synchronized (cache) {
            cache.put(keyString, id);
        }
        return id.isEmpty() ? null : id;
    }

    private static final Map<String, String> cache = new HashMap<>();

    /** Whether this game can be switched to its other edition. */
    static boolean offered(Game game) {
        String edition = program1(new File(game.gameDir));
        // The edition needs its own profile and must not be this entry itself.
        return edition != null && Profile.of(edition) != null && !edition.equals(game.titleId);
    }

    /** Whether the library entry already IS the other edition. */
    static boolean isProgram1(Game game) {
        // With no program 1, the comparison is with null and answers false.
        return game.titleId.equals(program1(new File(game.gameDir)));
    }

    /**
     * The folder with control.nacp of the other edition, or null when the
     * entry is not that edition and is not switched to it.
     */
    static File control(Context context, Game game) {
        /* Only for the edition itself, or a game switched to an offered edition. */
        if (!isProgram1(game)
                && !(Prefs.of(context).getBoolean(Prefs.gameKey("edition_program1", game.titleId), false)
                && offered(game))) return null;
        File dir = DumpLayout.programDir(new File(game.gameDir), 1);
        File control = dir == null ? null : new File(dir, "control");
        // Null also when program 1 has no control/control.nacp.
        return control != null && new File(control, "control.nacp").isFile() ? control : null;
    }

    /** Whether this game is switched to its other edition. */
    static boolean on(Context context, String titleId) {
        return Prefs.of(context).getBoolean(Prefs.gameKey("edition_program1", titleId), false);
    }

    static void set(Context context, String titleId, boolean on) {
        Prefs.of(context).edit().putBoolean(Prefs.gameKey("edition_program1", titleId), on).apply();
    }

    /**
     * The {@link Game} to play: when the switch is on and the edition is
     * offered, the edition with its pack, or null when no pack of it is
     * found; otherwise the library entry itself.
     */
    static Game forPlay(Context context, Game game) {
        // Both the switch and an offered edition are needed; otherwise the entry plays as itself.
        if (!on(context, game.titleId) || !offered(game)) {
            return game;
        }
        String titleId = program1(new File(game.gameDir));
        // Made absolute so that a relative game folder still has a parent.
        File gameFolder = new File(game.gameDir).getAbsoluteFile();
        // The app's own pack folder is tried first, then "<titleId>-work/android-pack" beside the
        // game folder. The first holding pack.tsv wins.
        for (File packDir : new File[]{AppStorage.pack(context, titleId),
                new File(gameFolder.getParentFile(), titleId + "-work/android-pack")}) {
            if (new File(packDir, "pack.tsv").isFile()) {
                return new Game(titleId, name(game), game.gameDir, packDir.getPath());
            }
        }
        // The switch is on but no pack exists, so callers must handle null.
        return null;
    }

    /** The name the other edition enters the library with. */
    static String name(Game game) {
        return game.name + " - Nintendo Switch 2 Edition";
    }
}
