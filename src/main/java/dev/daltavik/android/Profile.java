/*
 * Holds per-title settings rows parsed from a built-in tab-separated table and turns them into
 * launch environment lines, labels and messages. all() parses the table once into a shared
 * unmodifiable list, which of, first, missing and otherPrograms search. Each Profile reads its
 * resolution column in one of three forms: "window", "scale:" rows picked by window size, or
 * "render:" fields that drive output sizes, render percentages and memory pool tiers. Option
 * entries come from column 20 and become KEY=1 lines through a caller-supplied predicate that
 * reports which keys are enabled. Render is a value object that renderLive compares to find what
 * changed.
 */
package dev.daltavik.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

final class Profile {
    static final long TITLE_NUMBER = 72057594037927935L;
    /**
     * Cached result of all(); null until the first call, and only touched through that
     * synchronized accessor.
     */
    private static List<Profile> all;

    final String titleId;
    final String name;
    final int shaderTotal;
    final String shaderInputs;
    final String builds;
    final String reqs;
    final String status;
    String delta = "";
    String stamp = "";
    /**
     * Either empty, "window", "scale:" followed by comma-separated "WxH=scale/mode" rows, or
     * "render:" followed by colon-separated fields read through renderField.
     */
    String resolution = "";
    /**
     * Column 11 replaces this only when it is non-empty, so an empty cell keeps "submission".
     */
    String gpuTs = "submission";
    String window = "";
    boolean decoupled;
    boolean frameSkip;
    boolean drs;
    int fpsLimit;
    boolean dlss;
    boolean presentOnly;
    boolean steps;
    boolean vegetationDetail;
    List<Option> options = Collections.emptyList();
    String scenes = "";
    String presets = "";

    /**
     * Ordered by descending height; renderOutputs relies on this order to slot "original" before
     * the first size at or below the original height.
     */
    final static String[] SIZES = {"2560x1440","1920x1080","1280x720","960x540","848x480"};

    /**
     * renderPctLabel expects its detail labels in this same index order, and renderSetting
     * replaces any value outside this table with RENDER_PCT_DEFAULT.
     */
    final static int[] RENDER_PCTS = {100,67,59,50,33};

    final static int RENDER_PCT_DEFAULT = 50;

    /**
     * One toggle parsed from the options column: env is the key written as env=1, implies names
     * another option's key that this one switches on, and needs names a fixup marker the pack must
     * set for the option to be supported. Equality covers all seven fields, so entries differing
     * only in description are distinct.
     */
    public static final class Option {    public final String env;

        public final String label;
        public final String description;
        public final boolean live;
        public final boolean settingsOnly;
        public final String implies;
        public final String needs;

        public Option(String env, String label, String description, boolean live) {
            this(env, label, description, live, "", "");
        }

        public Option(String env, String label, String description,
                      boolean live, String implies, String needs) {
            this(env, label, description, live, implies, needs, false);
        }

        // a settingsOnly entry is never live
        public Option(String env, String label, String description, boolean live,
                      String implies, String needs, boolean settingsOnly) {
            // Null arguments become empty strings, so hasImplies, hasNeeds, equals and toString
            // never meet null.
            this.env = env == null ? "" : env;
            this.label = label == null ? "" : label;
            this.description = description == null ? "" : description;
            this.live = live;
            this.settingsOnly = settingsOnly && !live;
            this.implies = implies == null ? "" : implies;
            this.needs = needs == null ? "" : needs;
        }

        public boolean hasImplies() { return !implies.isEmpty(); }

        public boolean hasNeeds() { return !needs.isEmpty(); }

        public String envLine() { return env + "=1"; }

        /**
         * With no needs the option is supported for any pack; otherwise the marker must be set to
         * 1 in packDir's main.fixups.tsv.
         */
        public boolean isSupported(File packDir) {
            return needs.isEmpty() || hasFixupMarker(packDir, needs);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Option)) return false;
            Option other = (Option) o;
            return live == other.live
                && settingsOnly == other.settingsOnly
                && env.equals(other.env)
                && label.equals(other.label)
                && description.equals(other.description)
                && implies.equals(other.implies)
                && needs.equals(other.needs);
        }

        @Override
        public int hashCode() {
            return Objects.hash(env, label, description, live, settingsOnly, implies, needs);
        }

        @Override
        public String toString() {
            // Writes env, label, description and the mode (live, settings, or restart for
            // neither), then appends implies and needs as key=value parts only when they are set.
            StringBuilder sb = new StringBuilder()
                .append(env).append("|").append(label).append("|")
                .append(description).append("|")
                .append(live ? "live" : (settingsOnly ? "settings" : "restart"));
            if (hasImplies()) sb.append("|implies=").append(implies);
            if (hasNeeds()) sb.append("|needs=").append(needs);
            return sb.toString();
        }
    }

    String romfsChecks = "";
    String recommend = "";
    String skipLayers = "";
    String presetFrom = "";
    boolean linkPlay;
    String cameraAspects = "";
    boolean timeOfDay;
    String variants = "";
    boolean cheats;
    boolean mods;

    Profile(String titleId, String name, int shaderTotal, String shaderInputs, String builds, String reqs, String status) {
        this.reqs = reqs; this.status = status;
        this.titleId = titleId; this.name = name; this.shaderTotal = shaderTotal;
        this.shaderInputs = shaderInputs; this.builds = builds;
    }

    /**
     * Returns the key of the first "key=aspect" pair whose value equals aspect, e.g.
     * "a=16:9,b=21:9" with "21:9" gives "b"; pairs with nothing before '=' are ignored and no
     * match gives null.
     */
    String aspectVariant(String aspect) {
        for (String pair : variants.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(eq+1).equals(aspect)) return pair.substring(0, eq);
        }
        return null;
    }

    /**
     * A render: resolution returns false here and is recognized by renderCfg instead.
     */
    boolean hasResolution() { return resolution.equals("window") || resolution.startsWith("scale:"); }

    /**
     * For "window" the single line sets the window to the console size. For scale rows it emits
     * the picked row's scale and opmode, plus DM_GRAPHICS_SIZE when gateSize finds a larger row
     * with the same scale and mode. Any other resolution yields an empty list.
     */
    List<String> resolutionEnv(String console) {
        List<String> env = new ArrayList<>();
        if (resolution.equals("window")) {
            env.add("DM_WINDOW_SIZE=" + console);
            return env;
        }
        int[] row = scaleRow(console);
        if (row != null) {
            env.add("DM_GRAPHICS_SCALE=" + row[0]);
            env.add("DM_OPMODE=" + row[1]);
        }
        int[] gate = gateSize(scalePick(console));
        if (gate != null) env.add("DM_GRAPHICS_SIZE=" + gate[0] + "x" + gate[1]);
        return env;
    }

    /**
     * Parses ';'-separated entries of the form env|label|description|mode|implies|needs. The -1
     * limit keeps trailing empty parts, entries with fewer than three parts or a blank env are
     * dropped, and mode "live" or "settings" in any case sets the matching flag; e.g.
     * "FOO|Foo|Does foo|live" gives a live option with no implies or needs.
     */
    static List<Option> parseOptions(String field) {
        if (field == null || field.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<Option> out = new ArrayList<>();
        for (String entry : field.split(";")) {
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) continue;
            String[] parts = trimmed.split("\\|", -1);
            if (parts.length < 3 || parts[0].trim().isEmpty()) continue;
            boolean live = parts.length > 3 && "live".equalsIgnoreCase(parts[3].trim());
            boolean settingsOnly = parts.length > 3 && "settings".equalsIgnoreCase(parts[3].trim());
            String implies = parts.length > 4 ? parts[4].trim() : "";
            String needs = parts.length > 5 ? parts[5].trim() : "";
            out.add(new Option(parts[0].trim(), parts[1].trim(), parts[2].trim(), live, implies, needs, settingsOnly));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Finds a different option, compared by identity, whose implies names target's env and which
     * read reports as enabled; the first in list order wins.
     */
    static Option findImpliedBy(List<Option> options, Option target,
                                Predicate<String> read) {
        if (options == null || target == null) return null;
        for (Option o : options) {
            if (o == target) continue;
            if (!o.implies.isEmpty()
                    && o.implies.equals(target.env)
                    && read.test(o.env)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Emits env=1 for each option that read reports as enabled or that an enabled option implies.
     * Implication is followed one step only: if C implies B and B implies A, enabling only C adds
     * C and B but not A, since A's implier B is not itself reported by read. Output keeps the
     * options order and is an empty list, not null, for null or empty input.
     */
    static List<String> buildOptionsEnv(List<Option> options,
                                        Predicate<String> read) {
        List<String> out = new ArrayList<>();
        if (options == null || options.isEmpty()) return out;
        for (Option o : options) {
            if (read.test(o.env) || findImpliedBy(options, o, read) != null) {
                out.add(o.envLine());
            }
        }
        return out;
    }

    List<String> optionsEnv(Predicate<String> read) {
        return buildOptionsEnv(options, read);
    }

    /**
     * Accepts a line such as "# name 1": it must start with "# " plus the trimmed name, its second
     * whitespace-separated field must equal the name exactly, so "# namex 1" does not count for
     * "name", and its third field must be 1. A missing directory, blank name, missing file or read
     * error all give false.
     */
    static boolean hasFixupMarker(File packDir, String markerName) {
        if (packDir == null || !packDir.isDirectory()
                || markerName == null || markerName.trim().isEmpty()) {
            return false;
        }
        File tsv = new File(packDir, "main.fixups.tsv");
        if (!tsv.isFile()) return false;
        String prefix = "# " + markerName.trim();
        try (BufferedReader reader = Files.newBufferedReader(
                tsv.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith(prefix)) continue;
                String[] fields = line.split("\\s+");
                if (fields.length >= 3 && fields[1].equals(markerName.trim())
                        && "1".equals(fields[2])) return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    boolean resolutionLive() { return resolution.startsWith("scale:"); }

    /**
     * Returns {scale, opmode, gate width, gate height} for scale resolutions, with zero gate
     * values when gateSize finds no larger sibling row, {-1, -1, 0, 0} when no row parses, and
     * null for other resolution forms.
     */
    int[] resolutionLive(String console) {
        if (!resolutionLive()) return null;
        int[] row = scaleRow(console);
        int[] gate = gateSize(scalePick(console));
        if (row == null) return new int[] {-1, -1, 0, 0};
        return new int[] {row[0], row[1], gate != null ? gate[0] : 0, gate != null ? gate[1] : 0};
    }

    /**
     * Returns the picked row's own size only when another row with the same "=scale/mode" suffix
     * is strictly larger in both dimensions. E.g. with rows 1920x1080=2/console and
     * 2560x1440=2/console, picking the first gives {1920, 1080} and picking the second gives null.
     */
    private int[] gateSize(String pick) {
        if (pick == null || !resolution.startsWith("scale:")) return null;
        int eq = pick.indexOf('=');
        int[] render = size(pick.substring(0, eq));
        if (render == null) return null;
        for (String pair : resolution.substring(6).split(",")) {
            int e = pair.indexOf('=');
            if (e <= 0 || pair.equals(pick)) continue;
            if (!pair.substring(e).equals(pick.substring(eq))) continue;
            int[] other = size(pair.substring(0, e));
            if (other != null && other[0] > render[0] && other[1] > render[1]) return render;
        }
        return null;
    }
    /**
     * Reads the digits between '=' and '/' of the picked row as the scale, and maps mode
     * "handheld" to 0 and any other mode to 1; a non-numeric scale gives null.
     */
    private int[] scaleRow(String console) {
        String pick = scalePick(console);
        if (pick == null) return null;
        int eq = pick.indexOf('=');
        int slash = pick.indexOf('/');
        try {
            return new int[] {Integer.parseInt(pick.substring(eq + 1, slash)),
                pick.substring(slash + 1).equals("handheld") ? 0 : 1};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Adds the note only when the picked row is not the window size itself, e.g. "base · draws
     * 960x540 here".
     */
    String windowLabel(String windowSize, String base) {
        // The draw note appears when scalePick settles on a row whose size differs from
        // windowSize, and is dropped if that row's size does not parse.
        String draw = null;
        String pick = scalePick(windowSize);
        if (pick != null && !pick.startsWith(windowSize + "=")) {
            draw = pick.substring(0, pick.indexOf('='));
            if (size(draw) == null) draw = null;
        }
        return draw == null ? base : base + " \u00B7 draws " + draw + " here";
    }

    /**
     * 0 gives the docked words and any other value the handheld words.
     */
    static String modeName(int o) {
        return o == 0 ? Words.s("game_docked", "Docked")
                      : Words.s("game_handheld", "Handheld");
    }

    /**
     * Returns {console size, handheld size} only when the scale list has exactly two well-formed
     * rows, one per mode; an unknown mode name, a repeated mode or an unparsable size gives null.
     * Index 0 therefore lines up with modeName(0).
     */
    String[] modes() {
        if (!resolution.startsWith("scale:")) return null;
        String[] pairs = resolution.substring(6).split(",");
        if (pairs.length != 2) return null;
        String[] sizes = new String[2];
        for (String pair : pairs) {
            int eq = pair.indexOf('=');
            int slash = pair.indexOf('/');
            if (eq <= 0 || slash < eq || size(pair.substring(0, eq)) == null) return null;
            String mode = pair.substring(slash + 1);
            int o = mode.equals("console") ? 0 : mode.equals("handheld") ? 1 : -1;
            if (o < 0 || sizes[o] != null) return null;
            sizes[o] = pair.substring(0, eq);
        }
        return sizes;
    }

    /**
     * E.g. modes {1920x1080, 1280x720} with opmode 1 give the handheld words followed by "
     * (720p)".
     */
    String modeLabel(int opmode) {
        String[] modes = modes();
        if (modes == null) return null;
        int[] row = size(modes[opmode]);
        return modeName(opmode) + " (" + row[1] + "p)";
    }

    /**
     * Maps a window size to 0 or 1 by which mode's size its picked scale row targets; "original"
     * maps to 0 when no row matches it exactly, and anything else unmatched gives -1.
     */
    int modeOf(String pick) {
        String[] modes = modes();
        if (modes == null) return -1;
        String row = scalePick(pick);
        if (row == null) return pick.equals("original") ? 0 : -1;
        String target = row.substring(0, row.indexOf('='));
        return target.equals(modes[0]) ? 0 : target.equals(modes[1]) ? 1 : -1;
    }

    /**
     * For scale resolutions, replaces a window size with the target size of the row scalePick
     * chooses, or null when none is chosen; other resolutions return pick unchanged.
     */
    String windowRow(String pick) {
        if (pick == null || !resolution.startsWith("scale:")) return pick;
        pick = scalePick(pick);
        return pick == null ? null : pick.substring(0, pick.indexOf('='));
    }

    // exact match first, else the largest row that fits, else the smallest row
    private String scalePick(String console) {
        // E.g. rows 1920x1080=2/console and 1280x720=1/handheld with console 2560x1440 pick
        // 1920x1080, the largest that fits; with 960x540 neither fits and the smaller, 1280x720,
        // is the fallback. An unparsable console can only match a row exactly, else null, because
        // rows are skipped before the fallback is recorded.
        if (!resolution.startsWith("scale:")) return null;
        int[] s = size(console);
        long best = -1, smallest = Long.MAX_VALUE;
        String pick = null, fallback = null;
        for (String pair : resolution.substring(6).split(",")) {
            int eq = pair.indexOf('=');
            int slash = pair.indexOf('/');
            if (eq <= 0 || slash < eq) continue;
            String target = pair.substring(0, eq);
            if (target.equals(console)) return pair;
            int[] r = size(target);
            if (r == null || s == null) continue;
            // Area is computed in long so width times height cannot overflow int.
            long area = (long) r[0] * r[1];
            if (r[0] <= s[0] && r[1] <= s[1] && area > best) { best = area; pick = pair; }
            if (area < smallest) { smallest = area; fallback = pair; }
        }
        return pick != null ? pick : fallback;
    }
    /**
     * Parses "WxH"; a missing x, an x at index 0, or non-numeric parts give null.
     */
    private static int[] size(String s) {
        int x = s.indexOf('x');
        if (x <= 0) return null;
        try {
            return new int[] {Integer.parseInt(s.substring(0, x)),
                Integer.parseInt(s.substring(x + 1))};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    boolean renderCfg() { return resolution.startsWith("render:"); }

    /**
     * Splits "render:min:original:cap:pool:tiers:threshold" on ':' keeping trailing empties; a
     * missing field reads as empty, so each caller's parse drops to its default.
     */
    private String renderField(int index) {
        String[] parts = resolution.split(":", -1);
        return parts.length > index ? parts[index] : "";
    }

    private int renderMin() {
        try { return Integer.parseInt(renderField(1)); } catch (NumberFormatException e) { return 720; }
    }

    private int[] renderOriginal() {
        int[] s = size(renderField(2));
        return s != null ? s : new int[] {1920, 1080};
    }

    private int[] renderCap() {
        int[] s = size(renderField(3));
        return s != null ? s : new int[] {1280, 720};
    }

    /**
     * Normalized render choice: output size or "original", render percentage, and quality versus
     * performance mode; equality on all three is what renderLive and renderRestartNote compare.
     */
    final static class Render {
        final String out; final int pct; final boolean quality;
        Render(String out, int pct, boolean quality) { this.out = out; this.pct = pct; this.quality = quality; }
        @Override public boolean equals(Object o) {
            return o instanceof Render r && r.out.equals(out) && r.pct == pct && r.quality == quality;
        }
        @Override public int hashCode() { return out.hashCode() * 31 + pct * 2 + (quality ? 1 : 0); }
        @Override public String toString() {
            return out + "@" + pct + (quality ? "/quality" : "/performance");
        }
    }

    /**
     * Tiers are '/'-separated "pool=WxH" entries that renderPool and renderPoolCap walk in listed
     * order; an empty field gives none.
     */
    private String[] renderTiers() {
        return renderField(5).isEmpty() ? new String[0] : renderField(5).split("/");
    }

    /**
     * Keeps SIZES at or above the minimum height and inserts "original" once, before the first
     * size at or below the original height, dropping the size with exactly that height. With
     * minimum 720 and original 1920x1080 this gives 2560x1440, original, 1280x720; if every kept
     * size is taller than the original, "original" is appended last.
     */
    String[] renderOutputs() {
        int originalHeight = renderOriginal()[1];
        List<String> outputs = new ArrayList<>();
        boolean hasOriginal = false;
        for (String out : SIZES) {
            int[] s = size(out);
            if (s[1] < renderMin()) continue;
            if (!hasOriginal && s[1] <= originalHeight) { outputs.add("original"); hasOriginal = true; }
            if (s[1] != originalHeight) outputs.add(out);
        }
        if (!hasOriginal) outputs.add("original");
        return outputs.toArray(new String[0]);
    }

    int[] renderOut(String out) {
        if (out.equals("original")) return renderOriginal();
        return size(out);
    }

    /**
     * Each format takes one argument: originalFormat the original height, tierFormat an output
     * height, and aboveOriginalFormat the already formatted tier text for outputs taller than the
     * original.
     */
    String renderOutLabel(String out, String tierFormat, String originalFormat,
                          String aboveOriginalFormat) {
        if (out.equals("original")) {
            return String.format(Locale.ROOT, originalFormat, renderOriginal()[1]);
        }
        int[] s = size(out);
        String tier = String.format(Locale.ROOT, tierFormat, s[1]);
        return s[1] > renderOriginal()[1]
            ? String.format(Locale.ROOT, aboveOriginalFormat, tier)
            : tier;
    }

    /**
     * detailLabels needs one label per RENDER_PCTS entry at the same index; 100 is wrapped in
     * originalInfoFormat, and a value outside the table prints as e.g. "45 %".
     */
    static String renderPctLabel(int pct, String[] detailLabels, String originalInfoFormat) {
        for (int i = 0; i < RENDER_PCTS.length; i++) {
            if (RENDER_PCTS[i] == pct) {
                return pct == 100
                    ? String.format(Locale.ROOT, originalInfoFormat, detailLabels[i])
                    : detailLabels[i];
            }
        }
        return pct + " %";
    }

    /**
     * Output: "original", or a size equal to the original, becomes "original"; a size below the
     * minimum height becomes the last entry of renderOutputs; anything else not listed becomes
     * window if listed, else 1920x1080. A percentage outside RENDER_PCTS becomes 50. A negative
     * quality means unset and resolves to quality mode only when the output is original and pct is
     * also negative, e.g. ("original", -1, -1) gives original@50/quality.
     */
    Render renderSetting(String out, int pct, int quality) {
        List<String> outputs = Arrays.asList(renderOutputs());
        if (out == null) out = "";
        int[] original = renderOriginal();
        int[] picked = size(out);
        boolean isOriginal = out.equals("original")
            || (picked != null && picked[0] == original[0] && picked[1] == original[1]);
        if (isOriginal) {
            out = "original";
        } else if (picked != null && picked[1] < renderMin()) {
            out = outputs.get(outputs.size() - 1);
        } else if (!outputs.contains(out)) {
            out = outputs.contains(window) ? window : "1920x1080";
        }
        int resolvedPct = RENDER_PCT_DEFAULT;
        for (int pctOption : RENDER_PCTS) {
            if (pctOption == pct) resolvedPct = pct;
        }
        boolean resolvedQuality = quality < 0 ? isOriginal && pct < 0 : quality == 1;
        return new Render(out, resolvedPct, resolvedQuality);
    }

    /**
     * DM_WINDOW_SIZE carries the literal text "original" when that output is chosen.
     */
    static List<String> renderEnv(Render render) {
        return List.of("DM_WINDOW_SIZE=" + render.out,
            "DM_RENDER_PCT=" + render.pct,
            "DM_GFX_QUALITY=" + (render.quality ? "quality" : "performance"));
    }

    /**
     * Reports 0 for the original output, which is what renderLive puts in its output slot.
     */
    int renderOutH(Render render) {
        return render.out.equals("original") ? 0 : renderOut(render.out)[1];
    }

    /**
     * Returns null when nothing changed, else {output height, pct, quality} with -1 in each slot
     * that did not change; a changed quality is 1 or 0.
     */
    int[] renderLive(Render before, Render after) {
        if (after.equals(before)) return null;
        return new int[] {
            after.out.equals(before.out) ? -1 : renderOutH(after),
            after.pct == before.pct ? -1 : after.pct,
            after.quality != before.quality ? (after.quality ? 1 : 0) : -1 };
    }

    /**
     * 100 keeps the output size and 33 divides by three with truncation; 67 and 50 use exact 2/3
     * and 1/2, other values pct/100, all through rounded. E.g. 1920x1080 at 67 gives 1280x720 and
     * at 59 gives 1132x638.
     */
    int[] renderSize(Render render) {
        int[] out = renderOut(render.out);
        if (render.pct == 100) return out;
        if (render.pct == 33) return new int[] {out[0] / 3, out[1] / 3};
        long numerator = render.pct == 67 ? 2 : render.pct == 50 ? 1 : render.pct;
        int denominator = render.pct == 67 ? 3 : render.pct == 50 ? 2 : 100;
        return new int[] {rounded(out[0], numerator, denominator), rounded(out[1], numerator, denominator)};
    }

    // scales and rounds to an even value, at least 2
    private static int rounded(int value, long numerator, int denominator) {
        // Adding the denominator before dividing by twice it rounds value*numerator/denominator to
        // the nearest even number: 1080 at 2/3 gives (2160 + 3) / 6 = 360, doubled to 720.
        long n = ((long) value * numerator + denominator) / (2L * denominator);
        n *= 2L;
        return n < 2 ? 2 : (int) n;
    }

    /**
     * Picks the memory pool number from fields 4 to 6; an unparsable base pool returns 0. Tiers
     * come into play when the scaled size exceeds the cap: the first tier whose size holds it
     * wins, or the last tier if none does. Otherwise tier 0 is used when the output height reaches
     * the threshold, or when usesSaves is false and tiers exist; failing both, the base pool
     * stays.
     */
    int renderPool(Render render, boolean usesSaves) {
        String[] tiers = renderTiers();
        int pool;
        try { pool = Integer.parseInt(renderField(4)); } catch (NumberFormatException e) { return 0; }

        int threshold;
        try { threshold = Integer.parseInt(renderField(6)); } catch (NumberFormatException ignored) { threshold = 0; }
        int[] size = renderSize(render);
        int[] cap = renderCap();
        // E.g. render:720:1920x1080:1280x720:512:768=1920x1080/1024=2560x1440:1080 with 2560x1440
        // at 67 scales to 1706x960, over the 1280x720 cap, and fits the 768 tier. 1280x720 at 50
        // gives 640x360 within the cap and under the threshold, so it keeps 512 with saves and
        // takes 768 without.
        int tier = size[0] > cap[0] || size[1] > cap[1] ? tiers.length - 1 : -1;
        if (tier >= 0) {
            for (int i = 0; i < tiers.length; i++) {
                int[] poolSize = size(tiers[i].substring(tiers[i].indexOf('=') + 1));
                if (poolSize != null && size[0] <= poolSize[0] && size[1] <= poolSize[1]) {
                    tier = i;
                    break;
                }
            }
        }
        if (threshold > 0 && renderOut(render.out)[1] >= threshold && tier < 0) tier = 0;
        if (!usesSaves && tier < 0 && tiers.length > 0) tier = 0;
        if (tier >= 0) pool = Integer.parseInt(tiers[tier].substring(0, tiers[tier].indexOf('=')));
        return pool;
    }

    /**
     * Returns the size of the last listed tier whose pool number is at most pool, or the base cap
     * if none qualifies; with the tiers above, 768 gives 1920x1080 and 512 the 1280x720 cap.
     */
    int[] renderPoolCap(int pool) {
        int[] cap = renderCap();
        for (String tier : renderTiers()) {
            int eq = tier.indexOf('=');
            if (eq > 0 && pool >= Integer.parseInt(tier.substring(0, eq))) {
                cap = size(tier.substring(eq + 1));
            }
        }
        return cap;
    }

    /**
     * Without tiers no note is shown. With a running setting, the note shows when render's scaled
     * size would not fit the cap of the pool the running setting uses; otherwise it shows when the
     * saved setting would get a different pool than render. With neither setting, false.
     */
    boolean renderRestartNote(Render render, Render running, Render saved, boolean usesSaves) {
        if (renderTiers().length == 0) return false;
        if (running != null) {
            int[] cap = renderPoolCap(renderPool(running, usesSaves));
            int[] size = renderSize(render);
            return size[0] > cap[0] || size[1] > cap[1];
        }
        return saved != null && renderPool(saved, usesSaves) != renderPool(render, usesSaves);
    }

    /**
     * Only window and scale forms count, as decided by hasResolution.
     */
    static boolean anyResolution() {
        for (Profile p : all()) if (p.hasResolution()) return true;
        return false;
    }

    /**
     * Each line needs at least five tab-separated fields and a first field of exactly 16 uppercase
     * hex digits; others are skipped. The -1 split limit keeps trailing empty cells so column
     * positions stay fixed. Missing columns default to empty or false, an empty name falls back to
     * the id, and a bad shader total becomes 0.
     */
    static List<Profile> parse(String tsv) {
        List<Profile> out = new ArrayList<>();
        for (String line : tsv.split("\n")) {
            String[] f = line.split("\t", -1);
            if (f.length < 5 || !f[0].matches("[0-9A-F]{16}")) continue;
            int total = 0;
            try { total = Integer.parseInt(f[2]); } catch (NumberFormatException ignored) {}
            Profile p = new Profile(f[0], f[1].isEmpty() ? f[0] : f[1], total, f[3], f[4],
                f.length > 5 ? f[5] : "", f.length > 6 ? f[6] : "");
            p.delta = f.length > 7 ? f[7] : "";
            p.stamp = f.length > 8 ? f[8] : "";
            p.resolution = f.length > 9 ? f[9] : "";
            p.romfsChecks = f.length > 10 ? f[10] : "";
            if (f.length > 11 && !f[11].isEmpty()) p.gpuTs = f[11];
            p.window = f.length > 12 ? f[12] : "";
            // Column 13 holds one value, so "1" sets decoupled and "skip" sets frameSkip, never
            // both.
            p.decoupled = f.length > 13 && f[13].equals("1");
            p.frameSkip = f.length > 13 && f[13].equals("skip");
            p.drs = f.length > 14 && f[14].equals("1");
            // A negative limit is clamped to 0, and a non-numeric one also gives 0.
            try { p.fpsLimit = f.length > 15 && !f[15].isEmpty()
                ? Math.max(0, Integer.parseInt(f[15])) : 0; }
            catch (NumberFormatException ignored) { p.fpsLimit = 0; }
            p.dlss = f.length > 16 && f[16].equals("1");
            p.presentOnly = f.length > 17 && f[17].equals("1");
            p.steps = f.length > 18 && f[18].equals("1");
            p.vegetationDetail = f.length > 19 && f[19].equals("1");
            p.options = parseOptions(f.length > 20 ? f[20] : "");
            p.scenes = f.length > 21 ? f[21] : "";
            p.presets = f.length > 22 ? f[22] : "";
            p.skipLayers = f.length > 23 ? f[23] : "";
            p.recommend = f.length > 24 ? f[24] : "";
            p.variants = f.length > 25 ? f[25] : "";
            p.presetFrom = f.length > 26 ? f[26] : "";
            p.linkPlay = f.length > 27 && f[27].equals("1");
            p.cameraAspects = f.length > 28 ? f[28] : "";
            p.timeOfDay = f.length > 29 && f[29].equals("1");
            p.cheats = f.length > 30 && f[30].equals("1");
            p.mods = f.length > 31 && f[31].equals("1");
            out.add(p);
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Parses the built-in table on the first call and keeps it; being synchronized, concurrent
     * first calls parse once and every caller shares the same unmodifiable list.
     */
    static synchronized List<Profile> all() {
        if (all == null) all = parse(
            "04003F40232DE000\tHyrule Warriors: Age of Imprisonment\t15449\t51f06fe9ce88"
            + "\t196608 main=659cb288b5c5b2b49853add616c0d5bf subsdk0=2f1ad4154aecbb0c128030906af67685 sdk=820cd7d096aac448693f504400cc2375"
            + "\trequired|ram_gib|10|Memory: the game keeps about 7 GB resident while playing, which a phone with less than about 12 GB cannot give it;degraded|ram_gib|14|Memory: verified on a 16 GB handheld only, with less, Android may stop the game when memory runs short"
            + "\tplayable\t\t\t\t\tsubmission\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
        return all;
    }

    /**
     * Exact string match on the id, so letter case matters; null when absent.
     */
    static Profile of(String titleId) {
        for (Profile p : all()) if (p.titleId.equals(titleId)) return p;
        return null;
    }

    /**
     * Relies on the table holding at least one row, since get(0) on an empty list throws.
     */
    static Profile first() { return all().get(0); }

    /**
     * Returns null when the title is in the table. Otherwise, if the table holds a nonzero program
     * of the same base title, the message names the lowest such program and asks for a dump
     * holding it; failing that, it uses notIncluded.
     */
    static String missing(String titleId, String fallbackName) {
        if (of(titleId) != null) return null;
        Profile program = otherPrograms(titleId).isEmpty() ? null : otherPrograms(titleId).get(0);
        return program != null ? Words.s("err_dump_has_only_switch_game",
                "This dump has only the Switch game (%1$s). This app version runs its %2$s"
                    + " (%3$s), program %4$s of the game, which this dump does not hold. Dump the"
                    + " game again with its Nintendo Switch 2 Edition upgrade, so that the dump"
                    + " holds program %4$s too, then add that dump.",
                titleId, program.name, program.titleId, program(program.titleId))
                : notIncluded(titleId, fallbackName);
    }

    /**
     * A null, empty or id-equal fallback name is replaced by the generic words for this game.
     */
    static String notIncluded(String titleId, String fallbackName) {
        String name = fallbackName == null || fallbackName.isEmpty()
            || fallbackName.equals(titleId)
            ? Words.s("err_this_game", "this game") : fallbackName;
        return Words.s("err_app_does_not_include",
            "This app version does not include %1$s (%2$s). Install a build that includes it.",
            name, titleId);
    }

    // the low byte of a title id is its program index
    static int program(String titleId) {
        // E.g. an id ending in 01 gives 1; an unparsable id gives 0.
        try { return (int) (Long.parseUnsignedLong(titleId, 16) & 0xFF); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Only a base id, whose low byte is 0, has other programs. A profile counts when its own low
     * byte is nonzero and its bits above the low byte match the target's; both masks clear the top
     * byte, so that byte is not compared. Results are sorted by program index, lowest first.
     */
    static List<Profile> otherPrograms(String titleId) {
        List<Profile> out = new ArrayList<>();
        long target;
        try {
            target = Long.parseUnsignedLong(titleId, 16);
            if ((target & 0xFF) != 0) return out;
        } catch (NumberFormatException e) {
            return out;
        }
        for (Profile profile : all()) {
            try {
                long other = Long.parseUnsignedLong(profile.titleId, 16);
                if ((other & 0xFF) != 0
                        && (other & 0xFFFFFFFFFFFF00L) == (target & 0xFFFFFFFFFFFFFFL)) out.add(profile);
            } catch (NumberFormatException ignored) {}
        }
        out.sort((a, b) -> Integer.compare(program(a.titleId), program(b.titleId)));
        return out;
    }

    static String versionName(long version) {
        return version == 0 ? Words.s("game_the_base_game", "the base game")
            : "update " + version;
    }

    /**
     * Lists every version in builds order through buildName and joins them with the err_or_word
     * text.
     */
    String supported() {
        List<String> versions = new ArrayList<>();
        for (long version : buildMap().keySet()) versions.add(buildName(version));
        return Words.s("err_app_supports_only",
            "This app supports %1$s (%2$s) %3$s only.",
            name, titleId,
            String.join(Words.s("err_or_word", " or "), versions));
    }

    /**
     * Uses the display name where one is set, else versionName, joined by a fixed " or ".
     */
    String supportedShort() {
        List<String> names = new ArrayList<>();
        for (long version : buildMap().keySet()) names.add(display(version) != null
            ? display(version) : versionName(version));
        return String.join(" or ", names);
    }

    /**
     * E.g. version 3 with display name X gives "X (update 3, main " plus the main hash's first 16
     * characters and an ellipsis, then ")"; without a display name it gives "update 3 (main …)".
     * The main part is left out when the build has no main hash.
     */
    String buildName(long version) {
        String name = display(version);
        String main = buildMap().getOrDefault(version, Map.of()).get("main");
        String mainText = main == null ? "" : "main " + main.substring(0, Math.min(16, main.length())) + "\u2026";
        if (name != null) return name + " ("
                + (version == 0 ? Words.s("game_the_base_game_version_0",
                        "the base game, version 0") : "update " + version)
                + (!mainText.isEmpty() ? ", " + mainText : "") + ")";
        return versionName(version) + (!mainText.isEmpty() ? " (" + mainText + ")" : "");
    }

    /**
     * Builds entries are ';'-separated, each a version followed by single-space-separated tokens;
     * the first token starting with '@' in the matching entry is the display name. An entry with
     * only the version token is ignored.
     */
    String display(long version) {
        for (String entry : builds.split(";")) {
            String[] f = entry.trim().split(" ");
            if (f.length > 1 && f[0].equals(String.valueOf(version))) {
                for (String token : f) if (token.startsWith("@")) return token.substring(1);
            }
        }
        return null;
    }

    /**
     * Maps each numeric version to its module=hash tokens with hashes lowercased, keeping entry
     * order; tokens with nothing before '=' are skipped, and a repeated version replaces the
     * earlier modules but keeps its first position.
     */
    Map<Long, Map<String, String>> buildMap() {
        Map<Long, Map<String, String>> out = new LinkedHashMap<>();
        for (String entry : builds.split(";")) {
            String[] f = entry.trim().split(" ");
            if (f.length < 2 || !f[0].matches("\\d+")) continue;
            Map<String, String> moduleHashes = new LinkedHashMap<>();
            for (int i = 1; i < f.length; i++) {
                int eq = f[i].indexOf('=');
                if (eq > 0) moduleHashes.put(f[i].substring(0, eq), f[i].substring(eq + 1).toLowerCase(Locale.ROOT));
            }
            out.put(Long.parseLong(f[0]), moduleHashes);
        }
        return out;
    }
}
