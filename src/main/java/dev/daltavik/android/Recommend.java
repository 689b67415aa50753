package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure rules of the "Recommended for this phone" card: a profile's recommendations, matched
 * against the facts of the GPU driver in use, and the words for them.
 *
 * <p>A profile's recommend column holds ';'-separated rules "setting|value|conditions". The
 * conditions are ','-separated "fact op value" tests on the driver's facts (op is one of
 * {@code >= <= > < != = ~}, ~ meaning "contains", any case), all of which must hold; no
 * conditions always hold. The first rule that holds decides a setting. Settings are res_preset,
 * upscaler (a token of UPSCALERS or DLSS_MODES), hold60, vegetation, skip_layers and
 * option.&lt;env&gt; (on/off), fps_cap (a number or "own"), drs (a token of DRS_VALUES) and
 * driver, whose value is a condition on a driver's facts, or "system".
 */
final class Recommend {

    /** Index-aligned with GameUpscaler.MODES. */
    static final String[] UPSCALERS = {"nearest", "bilinear", "fsr1", "native", "sgsr1"};

    /** Index-aligned with DlssTune.MODE_NAMES and the DLSS mode list. */
    static final String[] DLSS_MODES = {"gsr2", "fsr1", "bilinear", "fsr3"};

    /** Index-aligned with Prefs.DRS and Prefs.DRS_NAMES. */
    static final String[] DRS_VALUES = {"off", "80", "70", "60", "50", "40", "30"};

    /** Fact keys worth storing for a driver: what the rules and the status chip look at. */
    private static final String[] KEPT = {"gpu.", "driver.", "vk.", "gl.", "guest."};

    /** One parsed rule. */
    static final class Rule {
        final String setting;
        final String value;
        final String when;

        Rule(String setting, String value, String when) {
            this.setting = setting;
            this.value = value;
            this.when = when;
        }
    }

    /** One tracked setting: its current value against the recommended one (null: none). */
    static final class State {
        final String setting;
        final String label;
        final String current;
        final boolean custom;
        final String recommended;

        State(String setting, String label, String current, boolean custom, String recommended) {
            this.setting = setting;
            this.label = label;
            this.current = current;
            this.custom = custom;
            this.recommended = recommended;
        }

        /** Whether the setting differs from a recommendation. */
        boolean changed() {
            return recommended != null && !recommended.equals(current);
        }
    }

    private Recommend() {}

    /** The rules of a profile's recommend column; incomplete entries are skipped. */
    static List<Rule> parse(String profileRecommend) {
        List<Rule> out = new ArrayList<>();
        if (profileRecommend == null) return out;
        for (String entry : profileRecommend.split(";")) {
            String[] f = entry.split("\\|", 3);
            if (f.length < 2 || f[0].trim().isEmpty() || f[1].trim().isEmpty()) continue;
            out.add(new Rule(f[0].trim(), f[1].trim(), f.length > 2 ? f[2].trim() : ""));
        }
        return out;
    }

    /** The recommended value of each setting but the driver, for these facts, in rule order. */
    static Map<String, String> values(List<Rule> rules, Map<String, String> facts) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Rule r : rules) {
            if (r.setting.equals("driver") || out.containsKey(r.setting)) continue;
            if (holds(r.when, facts)) out.put(r.setting, r.value);
        }
        return out;
    }

    /** The driver wanted on a phone with these system facts: a condition, "system", or null. */
    static String driver(List<Rule> rules, Map<String, String> sysFacts) {
        for (Rule r : rules) if (r.setting.equals("driver") && holds(r.when, sysFacts)) return r.value;
        return null;
    }

    /**
     * The driver to recommend for a wanted one: ":system" when the system driver is wanted or
     * its facts meet the condition, else the first installed driver (folder name to its stored
     * facts) whose facts meet it. A driver not checked yet, so without facts, is offered to try
     * when its folder name holds a value the condition asks for, unless it is dontTry (the
     * launcher-wide pick, which the game falls back to anyway). Null when none fits.
     */
    static String resolveDriver(String cond, Map<String, String> sysFacts,
                                Map<String, Map<String, String>> drivers, String dontTry) {
        if (cond == null) return null;
        if (cond.equals("system") || holds(cond, sysFacts)) return ":system";
        for (Map.Entry<String, Map<String, String>> d : drivers.entrySet()) {
            if (!d.getValue().isEmpty() && holds(cond, d.getValue())) return d.getKey();
        }
        for (Map.Entry<String, Map<String, String>> d : drivers.entrySet()) {
            if (!d.getValue().isEmpty() || d.getKey().equals(dontTry)) continue;
            for (String test : cond.split(",")) {
                String[] t = test(test);
                if (t != null && !t[2].isEmpty() && (t[1].equals("~") || t[1].equals("="))
                        && lower(d.getKey()).contains(lower(t[2]))) return d.getKey();
            }
        }
        return null;
    }

    /** Whether every ','-separated test holds on the facts; an empty condition always holds. */
    static boolean holds(String when, Map<String, String> facts) {
        if (when == null || when.trim().isEmpty()) return true;
        for (String test : when.split(",")) {
            String[] t = test(test);
            // A test that does not parse, or asks about a fact not known, does not hold.
            String fact = t == null ? null : facts.get(t[0]);
            if (fact == null) return false;
            String want = t[2];
            boolean ok;
            switch (t[1]) {
                case "~": ok = lower(fact).contains(lower(want)); break;
                case "=": ok = fact.equalsIgnoreCase(want); break;
                case "!=": ok = !fact.equalsIgnoreCase(want); break;
                case ">=": ok = Readiness.meets(fact, want); break;
                case "<": ok = !Readiness.meets(fact, want); break;
                case ">": ok = !Readiness.meets(want, fact); break;
                default: ok = Readiness.meets(want, fact); break; // "<="
            }
            if (!ok) return false;
        }
        return true;
    }

    /** A test "fact op value" as {fact, op, value}, or null without a fact or an operator. */
    private static String[] test(String test) {
        Matcher m = TEST.matcher(test);
        return m.matches() ? new String[] {m.group(1), m.group(2), m.group(3).trim()} : null;
    }

    private static final Pattern TEST =
            Pattern.compile("\\s*([^<>=!~\\s]+)\\s*(>=|<=|!=|[<>=~])(.*)");

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** The pref keys of a game that "Back to recommended" removes for a setting. */
    static List<String> prefKeys(String setting, boolean dlssGame) {
        switch (setting) {
            case "res_preset":
                // The preset stands in only while the game has no window or scene of its own.
                return List.of("res_preset", "window", "render_pct", "gfx_quality", "scene_res");
            case "driver":
                return List.of("gpu_driver");
            case "upscaler":
                return List.of(dlssGame ? "dlss_mode" : "ndsr_choice2");
            case "hold60":
                return List.of("hold60");
            case "fps_cap":
                return List.of("fps_cap");
            case "drs":
                return List.of("drs2");
            case "vegetation":
                return List.of("full_vegetation");
            case "skip_layers":
                return List.of("vk_skip_layers");
            default:
                return setting.startsWith("option.")
                        ? List.of("opt_" + setting.substring("option.".length()))
                        : Collections.emptyList();
        }
    }

    /** "on" is true, "off" false, anything else dflt. */
    static boolean bool(String value, boolean dflt) {
        return "on".equals(value) ? true : "off".equals(value) ? false : dflt;
    }

    static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /**
     * The recommended frame-rate cap, or null when none: "own" is 0 (the game's own rate), and
     * 60 or more is 0 too for a paced game, where that means no pacing.
     */
    static Integer cap(String value, boolean limited) {
        if (value == null) return null;
        if (value.equals("own")) return 0;
        try {
            int cap = Integer.parseInt(value);
            return limited && cap >= 60 ? 0 : cap;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The current cap as a recommendation token: "own" when it leaves the game's rate alone. */
    static String capName(int cap, boolean limited) {
        return cap <= 0 || limited && cap >= 60 ? "own" : String.valueOf(cap);
    }

    /** The position of a value in an array, or -1 (null never is one). */
    static int index(String[] values, String value) {
        if (value == null) return -1;
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    /** The human name of a setting. */
    static String label(String setting) {
        switch (setting) {
            case "res_preset": return Words.s("common_resolution", "Resolution");
            case "driver": return Words.s("common_gpu_driver", "GPU driver");
            case "upscaler": return Words.s("common_upscaler", "Upscaler");
            case "hold60": return Words.s("game_hold_60_fps", "Hold 60 fps");
            case "fps_cap": return Words.s("common_frame_rate_cap", "Frame rate cap");
            case "drs": return Words.s("common_dynamic_resolution", "Dynamic resolution");
            case "vegetation": return Words.s("game_full_vegetation", "Full vegetation");
            case "skip_layers": return "Skip covered layers";
            default: return setting;
        }
    }

    /** A row's tag: Recommended, Changed, or Custom for an own value without a recommendation. */
    static String tag(State s) {
        if (s.recommended == null) return s.custom ? Words.s("game_custom", "Custom") : null;
        return s.changed() ? Words.s("game_changed", "Changed") : Words.s("game_recommended", "Recommended");
    }

    static int changedCount(List<State> states) {
        int n = 0;
        for (State s : states) if (s.changed()) n++;
        return n;
    }

    /** Null when nothing changed, else a sentence that counts the changes. */
    static String changedLine(int n) {
        if (n <= 0) return null;
        return n == 1 ? "1 setting differs from the recommendation."
                : n + " settings differ from the recommendation.";
    }

    /** The card's body: every recommendation by name, or null when there is none. */
    static String line(List<State> states, BiFunction<String, String, String> name) {
        List<String> parts = new ArrayList<>();
        for (State s : states) if (s.recommended != null) parts.add(name.apply(s.setting, s.recommended));
        return parts.isEmpty() ? null : String.join(" · ", parts);
    }

    /**
     * The facts worth storing for a driver, as facts text; "" when the driver could not be
     * checked (an error, or the engine not loaded) or nothing is left.
     */
    static String keep(String facts) {
        Map<String, String> all = Readiness.facts(facts);
        if (all.containsKey("error") || all.containsKey("unchecked")) return "";
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            for (String prefix : KEPT) {
                if (e.getKey().startsWith(prefix)) {
                    out.append(out.length() == 0 ? "" : "\n").append(e.getKey()).append('=').append(e.getValue());
                    break;
                }
            }
        }
        return out.toString();
    }

    /**
     * Facts from the GLES strings: gpu.vendor, gl.version and the driver.version inside it
     * ("OpenGL ES 3.2 V@0762.10 (GIT@...)" gives 762.10, "... Mesa 24.1.0" gives 24.1.0). Null
     * strings give no facts.
     */
    static String glFacts(String vendor, String version) {
        StringBuilder out = new StringBuilder();
        if (vendor != null && !vendor.trim().isEmpty()) out.append("gpu.vendor=").append(vendor.trim());
        if (version != null && !version.trim().isEmpty()) {
            String v = version.trim();
            out.append(out.length() == 0 ? "" : "\n").append("gl.version=").append(v);
            Matcher m = Pattern
                    .compile("(?:V@0*|Mesa |v\\d+\\.)([0-9A-Za-z.]+)").matcher(v);
            if (m.find()) out.append("\ndriver.version=").append(m.group(1));
        }
        return out.toString();
    }
}
