package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a run's error into a concrete settings change, rather than only a
 * sentence. Reads the bundled fix table ({@code advanced/advanced_fix.tsv}) and
 * resolves which row a verdict's fix would change.
 *
 * <p>Uses no Android APIs.</p>
 */
final class FixFinder {

    static final String ASSET = "advanced/advanced_fix.tsv";

    private FixFinder() { }

    /** One record of the fix table. Fields are never {@code null}. */
    static final class Fix {
        String rule = "", name = "", value = "", scope = "", sentence = "";

        boolean global() { return scope.equals("global"); }
    }

    /** Parses the fix table; the first non-comment row is the header. */
    static List<Fix> parse(String tsv) {
        List<Fix> out = new ArrayList<>();
        // The -1 limit keeps trailing empty fields, so column positions still line up with the
        // header.
        String[] lines = tsv.split("\n", -1);
        String[] header = null;
        for (String line : lines) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] cols = line.split("\t", -1);
            // Columns are looked up by header name, so their order in the file does not matter. A
            // column missing from a row reads as "".
            if (header == null) { header = cols; continue; }
            Fix f = new Fix();
            f.rule = col(header, cols, "rule_id");
            f.name = col(header, cols, "advanced_id");
            f.value = col(header, cols, "value");
            f.scope = col(header, cols, "scope");
            f.sentence = col(header, cols, "sentence");
            // A row without rule_id, advanced_id or value cannot be applied and is dropped.
            if (f.rule.isEmpty() || f.name.isEmpty() || f.value.isEmpty()) continue;
            out.add(f);
        }
        return out;
    }

    private static String col(String[] header, String[] cols, String name) {
        for (int i = 0; i < header.length; i++)
            if (header[i].equals(name)) return i < cols.length ? cols[i].trim() : "";
        return "";
    }

    /** Prefix of the key for a verdict that has no rule, only an exit kind. */
    static final String EXIT = "exit:";
    /**
     * A rule takes precedence over the exit kind. When both are empty the result is null, which
     * pick turns into no fix.
     */
    static String key(String rule, String kind) {
        if (rule != null && !rule.isEmpty()) return rule;
        if (kind != null && !kind.isEmpty()) return EXIT + kind;
        return null;
    }

    /**
     * The fix for this verdict, or {@code null} when there is none, the title is
     * unknown, no row can be offered, the setting was already tuned, or it was
     * offered before.
     */
    static Fix pick(List<Fix> fixes, List<AdvancedTable.Row> table, String rule, String titleId,
                    State state) {
        if (rule == null || titleId == null || titleId.isEmpty()) return null;
        // Rows are tried in file order. A later row for the same rule is still a candidate when an
        // earlier one cannot be offered.
        for (Fix f : fixes) {
            if (!f.rule.equals(rule)) continue;
            AdvancedTable.Row row = row(table, f, titleId);
            if (row == null) continue;
            if (!auto(state, f.name, titleId)) continue;  // already tuned by the user
            if (state.offered(f.name, titleId)) continue; // offered before — do not keep asking
            return f;
        }
        return null;
    }

    /**
     * The row a fix would change, or {@code null} when it cannot be offered at all:
     * not editable, a developer row, the value is not one of its options, or the
     * row does not apply to this game.
     */
    static AdvancedTable.Row row(List<AdvancedTable.Row> table, Fix f, String titleId) {
        AdvancedTable.Row row = AdvancedTable.find(table, f.name);
        if (row == null || !row.editable() || row.developer()) return null;
        if (!row.accepts(f.value)) return null;
        // A global fix is checked with no game, so its row must apply without one.
        if (!row.forGame(f.global() ? null : titleId)) return null;
        return row;
    }

    /**
     * True when this row has no own value, neither for this game nor globally — the
     * only case the one-tap offer applies to. Anything the user already tuned is
     * left alone.
     */
    static boolean auto(State state, String advancedId, String titleId) {
        // Both the per-game value and the global value must be unset.
        if (state.own(advancedId, titleId) != null) return false;
        return state.own(advancedId, null) == null;
    }

    /** The game a fix is written to, or {@code null} for {@code scope=global}. */
    static String target(Fix f, String titleId) {
        return f.global() ? null : titleId;
    }

    /** Preference key remembering that this fix has been offered. */
    static String offeredKey(String advancedId, String titleId) {
        // The key always includes the title, so a global fix is still remembered per game.
        return "advfix:" + advancedId + "@" + titleId;
    }

    /** The user's own settings and which fixes were already offered. */
    interface State {
        String own(String advancedId, String titleId);
        boolean offered(String advancedId, String titleId);
    }

    // --- Presentation ---------------------------------------------------------

    /** Label of the offer's button. */
    static String button(AdvancedTable.Row row) {
        return "Try: " + row.title();
    }

    static String offerText(AdvancedTable.Row row, Fix f) {
        return "A setting may help: " + row.title() + " " + row.optionLabel(f.value)
                + ". " + f.sentence;
    }

    static String doneText(AdvancedTable.Row row, Fix f, String game) {
        return row.title() + " is " + row.optionLabel(f.value) + " for " + scopeName(f, game)
                + ". Applies at the next start.";
    }

    private static String scopeName(Fix f, String game) {
        if (f.global()) return "every game";
        return game == null || game.isEmpty() ? "this game" : game;
    }
}
