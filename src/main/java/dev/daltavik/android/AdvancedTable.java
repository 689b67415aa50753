package dev.daltavik.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Advanced-settings catalogue: its rows from advanced/advanced_settings.tsv and the per-switch meaning lines from
 * advanced/env_switches.tsv. Unknown columns are ignored, so the format can grow without breaking older readers. This
 * class only carries and serves the rows.
 */
final class AdvancedTable {
    /** The areas rows are grouped under. */
    static final String[] AREAS = {"Graphics", "Performance", "Memory", "Input", "Audio", "Packing", "Game", "Diagnostics"};

    /** One catalogue row, in the file's vocabulary. */
    static final class Row {
        /**
         * Every field starts as "" and parse fills absent columns with "", so no field is ever
         * null and the checks below only use equals and isEmpty.
         */
        String name = "", tier = "", area = "", label = "", tryIf = "";
        String type = "", choices = "", deflt = "", scope = "", warn = "";
        String owner = "", profileKey = "", games = "", fixes = "", reason = "", live = "";

        boolean shown() {
            return !tier.equals("internal");
        }

        boolean developer() {
            return tier.equals("developer");
        }

        boolean experimental() {
            return !warn.isEmpty();
        }

        /** A row with an owner is shown but never editable here. */
        boolean owned() {
            return !owner.isEmpty();
        }

        /**
         * Only an editable choice row can be live; a toggle, number or owned row marked "live" is
         * still not live.
         */
        boolean live() {
            return live.equals("live") && type.equals("choice") && editable();
        }

        boolean editable() {
            return shown() && !owned();
        }

        String title() {
            return label.isEmpty() ? name : label;
        }

        /** toggle/choice options as "Label=value" -> [label,value] pairs, in catalogue order. */
        List<String[]> options() {
            List<String[]> parsed = new ArrayList<>();
            // An entry is split at its first '=', so the value may itself hold '='. Entries with
            // no '=' or no label before it are dropped, and other types give an empty list.
            if (type.equals("toggle") || type.equals("choice")) {
                for (String option : choices.split(";")) {
                    int equals = option.indexOf('=');
                    if (equals > 0) {
                        parsed.add(new String[]{option.substring(0, equals).trim(), option.substring(equals + 1).trim()});
                    }
                }
            }
            return parsed;
        }

        /** The legal number range inside the "LO..HI unit | presets" spelling, or null when malformed. */
        double[] range() {
            if (!type.equals("number")) {
                return null;
            }
            // "30..600 frames | 60,120" gives the span "30..600". Without "..", substring(0, -1)
            // throws, and the catch turns that into null.
            String span = choices.split("[ |]")[0];
            int dots = span.indexOf("..");
            try {
                return new double[]{Double.parseDouble(span.substring(0, dots)),
                        Double.parseDouble(span.substring(dots + 2))};
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** Unit spelled by the number range ("frames" of "30..600 frames | ..."); empty for unit-less numbers. */
        String unit() {
            if (!type.equals("number")) {
                return "";
            }
            // From "30..600 frames | 60,120" this takes "frames"; a bare "0..1" has no space and
            // gives "".
            String span = choices.split("\\|")[0].trim();
            int space = span.indexOf(' ');
            return space > 0 ? span.substring(space + 1).trim() : "";
        }

        /** The presets after the "|" in a number's choices. */
        List<String> presets() {
            List<String> found = new ArrayList<>();
            int bar = choices.indexOf('|');
            if (type.equals("number") && bar >= 0) {
                // Blank entries are dropped, so "| 60,,120" gives [60, 120].
                for (String preset : choices.substring(bar + 1).split(",")) {
                    if (!preset.trim().isEmpty()) {
                        found.add(preset.trim());
                    }
                }
            }
            return found;
        }

        /** Whether the catalogue admits the value: a declared choice, a number in range, or any value for developer rows
         *  of other types. */
        boolean accepts(String value) {
            // Null, empty and multi-line values are never accepted. A value holding '=' is
            // accepted only by a text row.
            if (value == null || value.isEmpty() || value.indexOf('\n') >= 0 || (value.indexOf('=') >= 0 && !type.equals("text"))) {
                return false;
            }
            switch (type) {
                case "toggle":
                case "choice":
                    for (String[] option : options()) {
                        if (option[1].equals(value)) {
                            return true;
                        }
                    }
                    return false;
                case "number":
                    double[] span = range();
                    try {
                        // A "NaN" input fails both comparisons and is refused, and a malformed
                        // range refuses every number.
                        double asked = Double.parseDouble(value);
                        return span != null && asked >= span[0] && asked <= span[1];
                    } catch (NumberFormatException e) {
                        return false;
                    }
                // Text rows and any undeclared type land here, so they accept values only on
                // developer rows.
                default:
                    return developer();
            }
        }

        /** The label of the currently active value, or the raw value when the catalogue declares no option for it. */
        String optionLabel(String value) {
            for (String[] option : options()) {
                if (option[1].equals(value)) {
                    return option[0];
                }
            }
            // Numbers have no options, so 45 with the unit "frames" reads "45 frames".
            return type.equals("number") && !unit().isEmpty() ? value + " " + unit() : value;
        }

        boolean forGame(String title) {
            // With no game open, rows scoped to a game or listing games are hidden.
            if (title == null) {
                return !scope.equals("game") && games.isEmpty();
            }
            if (scope.equals("global")) {
                return false;
            }
            // With a game open, a non-global row with no games list applies to every game;
            // otherwise the title must match a listed name, ignoring case.
            if (games.isEmpty()) {
                return true;
            }
            for (String game : games.split(",")) {
                if (game.trim().equalsIgnoreCase(title)) {
                    return true;
                }
            }
            return false;
        }
    }

    static final String ASSET = "advanced/advanced_settings.tsv";
    static final String MEANINGS_ASSET = "advanced/env_switches.tsv";

    private AdvancedTable() {
    }

    /** Parse DM_ and DMSH_VK_ rows from a whole file; a header without name and tier columns fails the whole table.
     *  Empty and '#' lines are skipped, unknown columns are ignored. */
    static List<Row> parse(String text) {
        List<Row> rows = new ArrayList<>();
        String[] header = null;
        for (String line : text.split("\n", -1)) {
            // Lines are not trimmed, so a line of spaces counts as a row, or as a header that then
            // fails.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            // The first remaining line is the header. Text with no such line returns an empty list
            // instead of throwing.
            if (header == null) {
                if (indexOf(cells, "name") < 0 || indexOf(cells, "tier") < 0) {
                    throw new IllegalArgumentException("the header has no name and tier columns");
                }
                header = cells;
                continue;
            }
            Row row = new Row();
            row.name = col(header, cells, "name");
            row.tier = col(header, cells, "tier");
            row.area = col(header, cells, "area");
            row.label = col(header, cells, "label");
            row.tryIf = col(header, cells, "try_if");
            row.type = col(header, cells, "type");
            row.choices = col(header, cells, "choices");
            row.deflt = col(header, cells, "default");
            row.scope = col(header, cells, "scope");
            row.warn = col(header, cells, "warn");
            row.owner = col(header, cells, "owner");
            row.profileKey = col(header, cells, "profile_key");
            row.games = col(header, cells, "games");
            row.fixes = col(header, cells, "fixes");
            row.reason = col(header, cells, "reason");
            row.live = col(header, cells, "live");
            // Rows with any other prefix, including an empty name, are read and then dropped.
            if (row.name.startsWith("DM_") || row.name.startsWith("DMSH_VK_")) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static int indexOf(String[] array, String wanted) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    private static String col(String[] header, String[] cells, String name) {
        int index = indexOf(header, name);
        // A short row reads its missing trailing cells as "".
        return index >= 0 && index < cells.length ? cells[index] : "";
    }

    /** name -> meaning from env_switches.tsv; rows that do not parse are skipped. */
    static Map<String, String> meanings(String text) {
        Map<String, String> out = new HashMap<>();
        for (String line : text.split("\n")) {
            // The limit of 3 keeps further tabs inside the meaning. The second column is skipped,
            // and a later duplicate name overwrites an earlier one.
            String[] cells = line.split("\t", 3);
            if (cells.length == 3 && cells[0].startsWith("DM")) {
                out.put(cells[0], cells[2]);
            }
        }
        return out;
    }

    /**
     * With duplicate names the first row in file order wins; null when none matches.
     */
    static Row find(List<Row> rows, String name) {
        for (Row row : rows) {
            if (row.name.equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** Most rows a search returns. */
    static final int SEARCH_MAX = 50;

    /** The rows the screen shows: AND-match of every search word over name, label, try_if, fixes and area. An exact
     *  name pins a developer row in even without showAll; owned rows need showAll. A non-empty search is capped at
     *  SEARCH_MAX rows. */
    static List<Row> visible(List<Row> rows, String game, boolean showAll, String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        String[] words = needle.isEmpty() ? new String[0] : needle.split("\\s+");
        List<Row> out = new ArrayList<>();
        for (Row row : rows) {
            if (!row.shown() || !row.forGame(game)) {
                continue;
            }
            // Pinning needs the whole trimmed query to equal the name, ignoring case. The name is
            // then in the haystack, so the word match below always passes.
            boolean pinned = needle.equals(row.name.toLowerCase(Locale.ROOT));
            if (row.developer() && !showAll && !pinned) {
                continue;
            }
            // Pinning does not lift this: an owned row needs showAll even when searched by its
            // exact name.
            if (row.owned() && !showAll) {
                continue;
            }
            String haystack = (row.name + " " + row.label + " " + row.tryIf + " " + row.fixes.replace(';', ' ') + " "
                    + row.area).toLowerCase(Locale.ROOT);
            boolean hit = true;
            for (String word : words) {
                if (!haystack.contains(word)) {
                    hit = false;
                    break;
                }
            }
            if (hit) {
                out.add(row);
                // The cap applies only to a search; an empty query returns every matching row.
                if (words.length > 0 && out.size() >= SEARCH_MAX) {
                    break;
                }
            }
        }
        return out;
    }

    /** Replaces path-shaped values with "<path>". */
    static String redact(String name, String value) {
        // String.matches anchors the pattern, so the name must end in the suffix. "DM_SHADER_DIR"
        // is redacted, while "DM_DIR_MODE" is redacted only when its value starts with '/'.
        return name.matches(".*_(DIR|PATH|FILE|ROOT)$") || name.equals("HOME") || value.startsWith("/") ? "<path>" : value;
    }
}
