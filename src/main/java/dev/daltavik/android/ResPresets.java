package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A ready-made pairing of the two resolution settings: a window and a 3D picture.
 *
 * <p>Parsed from the profile's presets field. An empty field means "no presets".
 */
final class ResPresets {

    /** How far apart two scene scales may be and still count as the same preset. */
    static final double MATCH = 0.10;

    /** The id that stands for a choice no preset describes. */
    static final String ADVANCED = "advanced";

    static final String NOTE = "Window and 3D picture together; lower is faster and softer. "
            + "In a running game the window changes at once, the 3D picture the next time "
            + "the game starts.";

    private ResPresets() {}

    /** The presets a profile field describes, empty when it describes none. */
    static List<Preset> parse(String spec) {
        if (spec == null || spec.trim().isEmpty()) return Collections.emptyList();
        List<Preset> out = new ArrayList<>();
        for (String entry : spec.split(";")) {
            // The -1 limit keeps trailing empty fields, so an entry ending in an empty field still
            // counts all 8.
            String[] f = entry.trim().split("\\|", -1);
            // Entries need at least 8 fields, an id of letters, digits, '_' or '-', and a window;
            // any other entry is dropped without notice.
            if (f.length < 8 || !f[0].trim().matches("[A-Za-z0-9_-]+") || f[2].trim().isEmpty()) continue;
            String mode = f[3].trim();
            if (!mode.equals("default") && !mode.equals("floor") && !mode.equals("fixed")) continue;
            int height, outW, outH;
            try {
                height = Integer.parseInt(f[4].trim());
                outW = Integer.parseInt(f[5].trim());
                outH = Integer.parseInt(f[6].trim());
            } catch (NumberFormatException e) { continue; }
            // Only presets with a 3D picture need usable sizes.
            if (!mode.equals("default")
                    && (height <= 0 || outW <= 0 || outH <= 0 || height > outH)) continue;
            // An empty label falls back to the id.
            out.add(new Preset(f[0].trim(), f[1].trim().isEmpty() ? f[0].trim() : f[1].trim(),
                    f[2].trim(), mode, height, outW, outH, f[7].trim().equals("measured")));
        }
        return Collections.unmodifiableList(out);
    }

    /** The presets for the loaded game, empty when there is none. */
    static List<Preset> presets(Profile profile) {
        return profile == null ? Collections.emptyList() : parse(profile.presets);
    }

    /** A list row: the preset's name with its mark, and its detail on a second line. */
    static String itemText(Preset p, boolean gameOwn, boolean recommended) {
        // The recommended mark wins over the game's-own mark when both apply.
        String name = p.label + (recommended ? " (recommended)" : gameOwn ? " (the game's own)" : "");
        return name + "\n" + p.detail();
    }

    /**
     * A stored choice that is no longer a preset is mapped through the {@code id=preset} pairs in
     * {@code renames} to the preset it now stands for; otherwise it is returned as it is.
     */
    static String mapStored(List<Preset> presets, String renames, String choice) {
        // Null, empty and ADVANCED are passed back unchanged and never looked up in the pairs.
        if (choice == null || choice.isEmpty() || ADVANCED.equals(choice)) return choice;
        if (of(presets, choice) != null || renames == null) return choice;
        for (String pair : renames.split(";")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty id before it are skipped.
            if (eq <= 0 || !pair.substring(0, eq).trim().equals(choice)) continue;
            // A pair is taken only when its target is still a preset, so a mapping to a removed
            // preset is passed over and the next pair is tried.
            if (of(presets, pair.substring(eq + 1).trim()) != null) {
                return pair.substring(eq + 1).trim();
            }
        }
        return choice;
    }

    /** The preset with {@code id}, or null when there is none. */
    static Preset of(List<Preset> presets, String id) {
        if (presets == null || id == null) return null;
        for (Preset p : presets) if (p.id.equals(id)) return p;
        return null;
    }

    /** The preset matching the current window and 3D picture, or {@link #ADVANCED}. */
    static String current(List<Preset> presets, Profile profile, List<SceneRes.Preset> scenePresets,
            String choice, boolean rowValid, String row, String size) {
        // No presets yields "" rather than ADVANCED, so callers can tell "nothing to pick" from
        // "no preset fits".
        if (presets == null || presets.isEmpty()) return "";
        if (ADVANCED.equals(choice)) return ADVANCED;
        if (of(presets, choice) != null) return choice;
        // Without a valid window row the first preset stands.
        if (!rowValid) return presets.get(0).id;
        String curRow = profile == null ? row : profile.windowRow(row);
        SceneRes.Preset scene = size != null && !size.isEmpty() ? SceneRes.of(scenePresets, size) : null;
        // A size that names no scene preset cannot be matched to any preset.
        if (scene == null && size != null && !size.isEmpty()) return ADVANCED;
        Preset best = null;
        double bestDist = Double.MAX_VALUE;
        for (Preset p : presets) {
            String presetRow = profile == null ? p.window : profile.windowRow(p.window);
            if (curRow == null || !curRow.equals(presetRow)) continue;
            if (scene == null) {
                // With no 3D size, the first preset on this window that keeps the game's own
                // picture wins.
                if (!p.overlay()) return p.id;
                continue;
            }
            // Among presets on the same window, take the one whose scale is closest.
            if (!p.overlay() || !p.mode.equals(scene.mode) || Double.isNaN(scene.scale)) continue;
            double d = Math.abs(p.scale() - scene.scale);
            // The limit is a hair above MATCH, so a gap of exactly 0.10 still counts despite
            // floating-point error. Ties keep the earlier preset. Example: 720/1080 = 0.667
            // against a scene at 0.75 gives 0.083, a match.
            if (d > 0.100000001 || d >= bestDist) continue;
            best = p;
            bestDist = d;
        }
        return best == null ? ADVANCED : best.id;
    }

    /** The preset's window row, or {@code fallback} for an unknown preset. */
    static String window(List<Preset> presets, String id, String fallback) {
        Preset p = of(presets, id);
        return p != null ? p.window : fallback;
    }

    /** The preset's 3D picture, or the caller's own value for an advanced choice. */
    static String scene(List<Preset> presets, String id, String advancedScene) {
        Preset p = of(presets, id);
        // A preset that keeps the game's own picture gives "" here.
        if (p != null) return p.overlay() ? p.id : "";
        return ADVANCED.equals(id) && advancedScene != null ? advancedScene : "";
    }

    /** The preset's name and detail on one line, or "Advanced". */
    static String label(List<Preset> presets, String id) {
        Preset p = of(presets, id);
        return p != null ? p.label + " \u00B7 " + p.detail() : "Advanced";
    }

    static final class Preset {
        final String id;
        final String label;
        final String window;
        final String mode;
        final int height;
        final int outW;
        final int outH;
        final boolean measured;

        Preset(String id, String label, String window, String mode, int height, int outW, int outH,
                boolean measured) {
            this.id = id;
            this.label = label;
            this.window = window;
            this.mode = mode;
            this.height = height;
            this.outW = outW;
            this.outH = outH;
            this.measured = measured;
        }

        /** Whether this preset sets a 3D picture of its own. */
        boolean overlay() {
            return !mode.equals("default");
        }

        /** The scene scale: rows / output rows, 0 when there is none. */
        double scale() {
            // Example: height 720 and outH 1080 give a scale of 0.667.
            return overlay() && outH > 0 ? (double) height / outH : 0.0;
        }

        /** The 3D picture's size, marked "about" when it was not measured. */
        String sceneSize() {
            // Example: outW 1920 times 720/1080 rounds to 1280, shown as "1280x720", or "about
            // 1280x720" when not measured.
            long sceneW = Math.round(outW * scale());
            return (measured ? "" : "about ") + sceneW + "x" + height;
        }

        /** The human summary of window and 3D picture. */
        String detail() {
            String win = window.equals("original") ? "the game's own" : window;
            String sub = !overlay() ? "the game's own dynamic resolution"
                    : mode.equals("floor")
                    ? "dynamic, at least " + sceneSize()
                    : sceneSize();
            return "window " + win + " \u00B7 3D " + sub;
        }

        @Override
        public String toString() {
            // Writes the same 8-field layout parse reads; parse treats anything but "measured" as
            // not measured, so "open" comes back as false.
            return id + "|" + label + "|" + window + "|" + mode + "|" + height + "|" + outW + "|"
                    + outH + "|" + (measured ? "measured" : "open");
        }
    }
}
