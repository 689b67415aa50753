package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the Advanced table from the assets and stores what a user chose in it,
 * globally or per game.
 *
 * Auto is not a stored value: it is what you get by storing nothing.
 */
final class AdvancedSettings {
    private static final String PREFIX = "adv:";
    /**
     * Loaded once per process and then shared; synchronized keeps two first callers from parsing
     * twice.
     */
    private static List<AdvancedTable.Row> cache;
    private static Map<String, String> meanings;

    private AdvancedSettings() {}

    static synchronized List<AdvancedTable.Row> table(Context context) {
        if (cache == null) {
            try (InputStream in = context.getAssets().open("advanced/advanced_settings.tsv")) {
                // A table that fails to parse also ends here. The empty result is cached, so there
                // is no retry before the next process.
                cache = AdvancedTable.parse(new String(Streams.readAll(in), StandardCharsets.UTF_8));
            } catch (IOException | IllegalArgumentException ignored) {
                // A missing or unreadable table leaves an empty Advanced page.
                cache = new ArrayList<>();
            }
        }
        return cache;
    }

    static synchronized String meaning(Context context, String name) {
        if (meanings == null) {
            try (InputStream in = context.getAssets().open("advanced/env_switches.tsv")) {
                meanings = AdvancedTable.meanings(new String(Streams.readAll(in), StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // Only read errors fall back to an empty map, which is cached; a name without an
                // entry gives null.
                meanings = new HashMap<>();
            }
        }
        return meanings.get(name);
    }

    private static String key(String name, String game) {
        // resetAll picks a game's keys by their "@" + game ending, so it depends on the key built
        // here ending that way.
        return game == null ? PREFIX + name : Prefs.gameKey(PREFIX + name, game);
    }

    /** The stored value for this scope alone, or null for Auto. */
    static String own(Context context, String name, String game) {
        return Prefs.of(context).getString(key(name, game), null);
    }

    /** The game's value first, then the global one, else null for Auto. */
    static String effective(Context context, String name, String game) {
        String mine = game == null ? null : own(context, name, game);
        return mine != null ? mine : own(context, name, null);
    }

    static void set(Context context, String name, String game, String value) {
        SharedPreferences.Editor edit = Prefs.of(context).edit();
        String key = key(name, game);
        // Removing the key is how Auto is stored; no value is ever written for it.
        if (value == null) edit.remove(key);
        else edit.putString(key, value);
        // commit writes synchronously, so an own() right after this call sees the new value.
        edit.commit();
    }

    /** Back to Auto: every stored row when game is null, else only that game's rows. */
    static void resetAll(Context context, String game) {
        SharedPreferences prefs = Prefs.of(context);
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : new ArrayList<>(prefs.getAll().keySet())) {
            if (!key.startsWith(PREFIX)) continue;
            // With game null, every "adv:" key goes, including the per-game ones.
            if (game == null || key.endsWith("@" + game)) edit.remove(key);
        }
        edit.commit();
    }

    static int count(Context context, String game) {
        // Counts effective, accepted rows, not stored keys.
        return active(context, game, null).size();
    }

    /**
     * The effective Advanced values for one game, by name: game over global.
     * Rows that are not editable, not for this game, excluded by name, or whose
     * value the row does not accept are skipped. Map value is {value, scope}.
     */
    static Map<String, String[]> active(Context context, String game, Set<String> excluding) {
        Map<String, String[]> result = new LinkedHashMap<>();
        for (AdvancedTable.Row row : table(context)) {
            if (!row.editable() || !row.forGame(game)) continue;
            if (excluding != null && excluding.contains(row.name)) continue;
            String mine = game == null ? null : own(context, row.name, game);
            String value = mine != null ? mine : own(context, row.name, null);
            // A game value the row rejects skips the row entirely; it does not fall back to the
            // global value.
            if (value == null || !row.accepts(value)) continue;
            result.put(row.name, new String[] {value, mine != null ? "game" : "global"});
        }
        return result;
    }

    /** NAME=value lines for one game, from {@link #active}. */
    static List<String> lines(Context context, String game, Set<String> excluding) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : active(context, game, excluding).entrySet()) {
            result.add(entry.getKey() + "=" + entry.getValue()[0]);
        }
        return result;
    }

    /**
     * Every line for this game as "[adv] NAME=value (origin)", with values
     * redacted: the Advanced rows from {@link #active}, then the DM lines of
     * {@code fileLines}, each told apart by its origin.
     */
    static List<String> notes(Context context, String game, Set<String> excluding,
                              List<String[]> fileLines) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : active(context, game, excluding).entrySet()) {
            result.add("[adv] " + entry.getKey() + "="
                + AdvancedTable.redact(entry.getKey(), entry.getValue()[0])
                + " (Advanced, " + entry.getValue()[1] + ")");
        }
        for (String[] line : fileLines) {
            int equals = line[0].indexOf('=');
            // Skips lines with no "=" or an empty name, and any line not starting with "DM".
            // line[1] is the origin label.
            if (equals <= 0 || !line[0].startsWith("DM")) continue;
            result.add("[adv] " + line[0].substring(0, equals).trim() + "="
                + AdvancedTable.redact(line[0].substring(0, equals).trim(),
                line[0].substring(equals + 1).trim())
                + " (" + line[1] + ")");
        }
        if (result.isEmpty()) {
            // Ensures the output is never empty.
            result.add("[adv] none: no Advanced row is set and no DM_ line of env.txt or Extra environment");
        }
        return result;
    }
}
