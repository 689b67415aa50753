package dev.daltavik.android;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The in-game scene resolution presets of a profile, parsed out of the
 * profile's own descriptor, and the launch lines and log notes they yield.
 *
 * <p>Descriptor grammar ({@link Profile#scenes}): presets separated by
 * {@code ;}, each {@code name|label|scale|mode|args}, all but the name
 * optional. A {@code mode} of {@code arg} marks a preset that selects no
 * overlay but adds {@code args} to the launch through
 * {@code DM_GAME_ARGS_ADD}.
 */
final class SceneRes {

    /** The environment variable naming the overlay directory. */
    static final String ENV = "DM_ROMFS_OVERLAY";

    /** The environment variable carrying the added game arguments. */
    static final String ARGS_ENV = "DM_GAME_ARGS_ADD";

    private SceneRes() {
    }

    /** One parsed preset; {@code mode} {@code arg} marks an arg entry, whose
     *  {@code args} are the added arguments (empty for any other mode). */
    static final class Preset {
        final String name;
        final String label;
        final double scale;
        final String mode;
        final String args;

        Preset(String name, String label) {
            // A NaN scale means none was given.
            this(name, label, Double.NaN, "", "");
        }

        Preset(String name, String label, double scale, String mode) {
            this(name, label, scale, mode, "");
        }

        Preset(String name, String label, double scale, String mode, String args) {
            this.name = name;
            this.label = label;
            this.scale = scale;
            this.mode = mode;
            this.args = args;
        }

        /** An arg entry: added arguments, no overlay. */
        boolean arg() {
            return mode.equals("arg");
        }

        @Override
        public String toString() {
            return name + "|" + label;
        }
    }

    /** The presets a descriptor declares, in declared order; empty when it
     *  is null or blank. */
    static List<Preset> parse(String descriptor) {
        if (descriptor == null || descriptor.trim().isEmpty()) return Collections.emptyList();
        List<Preset> out = new ArrayList<>();
        // Empty segments, such as the one in "a;;b", yield an empty name and are skipped below.
        for (String raw : descriptor.split(";")) {
            // The limit -1 keeps empty fields, so "a||2" has three fields with a blank label.
            String[] f = raw.trim().split("\\|", -1);
            // A name other than letters, digits, '_' and '-' drops the preset without notice.
            if (f.length < 1 || f[0].trim().isEmpty() || !f[0].trim().matches("[A-Za-z0-9_-]+"))
                continue;
            String name = f[0].trim();
            double scale = Double.NaN;
            // A missing or unparseable scale stays NaN; a bad number drops only the scale, not the
            // preset.
            if (f.length > 2) try {
                scale = Double.parseDouble(f[2].trim());
            } catch (NumberFormatException ignored) {
            }
            String mode = f.length > 3 ? f[3].trim() : "";
            String args = f.length > 4 ? f[4].trim() : "";
            // An arg preset whose args do not start with a dash flag is dropped.
            if (mode.equals("arg") && !args.startsWith("-")) continue;
            // A blank label falls back to the name. For example, "big||2|arg|--res 1440" gives the
            // label "big", scale 2.0 and the args "--res 1440".
            out.add(new Preset(name, f.length > 1 && !f[1].trim().isEmpty() ? f[1].trim() : name,
                    scale, mode, mode.equals("arg") ? args : ""));
        }
        return Collections.unmodifiableList(out);
    }

    /** The presets a profile declares; empty for null / no descriptor. */
    static List<Preset> presets(Profile profile) {
        if (profile == null) return Collections.emptyList();
        return parse(profile.scenes);
    }

    /** The preset with {@code name}, or null when absent / blank. */
    static Preset of(List<Preset> presets, String name) {
        if (presets == null || name == null || name.isEmpty()) return null;
        // Under duplicate names, the first declared preset wins.
        for (Preset p : presets) if (p.name.equals(name)) return p;
        return null;
    }

    /** The overlay directory a preset names, or null for the game default,
     *  an absent preset, an arg entry or a missing directory. */
    static File overlay(List<Preset> presets, Map<String, String> entries,
            File gameRoot, String scene) {
        Preset p = of(presets, scene);
        if (p == null || p.arg()) return null;
        // The overlay entry is looked up by the preset's name, not by its label.
        return overlay(entries, gameRoot, p.name);
    }

    /** The added-argument line ({@code DM_GAME_ARGS_ADD=...}) of
     *  {@code scene}'s preset, or null when it is absent or no arg entry. */
    static String argLine(List<Preset> presets, String scene) {
        Preset p = of(presets, scene);
        if (p == null || !p.arg()) return null;
        return ARGS_ENV + "=" + p.args;
    }

    /** The overlay directory of the relative entry for {@code scene}, or null
     *  for an unsafe or missing one: the entry must be a non-empty relative
     *  path that neither starts with {@code /} nor contains {@code ..}, and
     *  must name an existing directory. */
    static File overlay(Map<String, String> entries, File gameRoot, String scene) {
        if (scene == null || scene.isEmpty() || entries == null || gameRoot == null) return null;
        String rel = entries.get(scene);
        if (rel == null || rel.isEmpty()) return null;
        // The test is a substring test, so "a..b" is refused as well as "../a".
        if (rel.startsWith("/") || rel.contains("..")) return null;
        File dir = new File(gameRoot, rel);
        return dir.isDirectory() ? dir : null;
    }

    /** The {@code DM_ROMFS_OVERLAY=<dir>} line, or null without a directory. */
    static String envLine(File dir) {
        return dir == null ? null : ENV + "=" + dir.getPath();
    }

    /** The log line of a scene selection: which preset ran and what it
     *  applied; an unknown preset or a missing overlay is a red line. */
    static String note(List<Preset> presets, String scene, File dir) {
        Preset p = of(presets, scene);
        if (p == null) {
            // With no scene chosen there is no log line at all; only an unknown name is logged in
            // red.
            return scene == null || scene.isEmpty() ? null
                    : "[RED] [nxlaunch] scene resolution " + scene
                            + ": not a preset of this game's profile, the game's own palette";
        }
        if (p.arg()) return "[nxlaunch] scene resolution " + p.name
                + " (" + p.label + "): " + ARGS_ENV + " " + p.args;
        return note(p.name, p.label, dir);
    }

    /** The log line for an explicit preset name and label, red when there is
     *  no overlay directory. */
    static String note(String name, String label, File dir) {
        if (dir == null) {
            return "[RED] [nxlaunch] scene resolution " + name + " (" + label
                    + "): the pack has no overlay for it (Prepare again), the game's own palette";
        }
        return "[nxlaunch] scene resolution " + name + " (" + label + "): " + ENV
                + " " + dir.getPath();
    }

    /** The label of a preset, "Game default" for an unknown name. */
    static String label(List<Preset> presets, String scene) {
        Preset p = of(presets, scene);
        return p == null ? "Game default" : p.label;
    }
}
