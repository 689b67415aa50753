package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure rules behind the readiness screen: the facts about this phone, its GPU and driver, and
 * their check against what each game needs.
 *
 * <p>Facts are "key=value" lines. The engine's probe ({@code Native.readiness}) reports gpu.name,
 * gpu.vendor, driver.name, driver.version, vk.loader and vk.api (versions such as 1.3.250), the
 * feature flags of {@link #FEATURES} (vk.* and guest.address) as 1 or 0, and error=message when
 * the driver could not be started. {@link #merge} adds ram_gib and sdk; a game's requirements
 * name any of these.
 */
final class Readiness {

    /** A row's status. */
    enum Status { PASS, WARNING, FAIL, INFO }

    /** One row of the screen and one line of its report. */
    static final class Check {
        final String title;
        final Status status;
        final String message;
        /** What the row's button fixes: null, "access", "app" or "driver". */
        final String fix;

        Check(String title, Status status, String message, String fix) {
            this.title = title;
            this.status = status;
            this.message = message;
            this.fix = fix;
        }

        /** For example "[FAIL] Memory: ... (7.4 GiB here)". */
        @Override
        public String toString() {
            return "[" + status + "] " + title + ": " + message;
        }
    }

    /** One requirement of a game: level|fact|threshold|message. */
    static final class Req {
        final boolean required;
        final String fact;
        final String threshold;
        final String message;

        Req(boolean required, String fact, String threshold, String message) {
            this.required = required;
            this.fact = fact;
            this.threshold = threshold;
            this.message = message;
        }
    }

    /** The lowest Android SDK the app runs on; NxApp sets it. */
    static int minSdk = 31;

    /**
     * What the engine needs of every GPU: fact, lowest value, whether it is required (else the
     * game runs degraded without it), the key of its text and that text in English.
     */
    static final String[][] FEATURES = {
        {"vk.loader", "1.3", "required", "ready_vulkan_1_3_loader_the",
            "Vulkan 1.3 loader: the phone's Vulkan loader must offer 1.3."},
        {"vk.api", "1.3", "required", "ready_vulkan_1_3_gpu_driver",
            "Vulkan 1.3 GPU driver"},
        {"vk.queue", "1", "required", "ready_a_graphics_and_compute_queue",
            "A graphics and compute queue: the game draws and computes on one queue."},
        {"vk.dynamic_rendering", "1", "required", "ready_dynamic_rendering_every_render_pas",
            "Dynamic rendering: every render pass of the game is drawn this way."},
        {"vk.timeline_semaphore", "1", "required", "ready_timeline_semaphores_the_game_s",
            "Timeline semaphores: the game's frames wait on them."},
        {"vk.partially_bound", "1", "required", "ready_texture_tables_partially_bound_the",
            "Texture tables (partially bound): the game leaves parts of its texture tables empty."},
        {"vk.runtime_array", "1", "required", "ready_texture_tables_runtime_arrays_the",
            "Texture tables (runtime arrays): the game's shaders index textures at run time."},
        {"vk.update_after_bind", "1", "required", "ready_texture_tables_update_after_bind",
            "Texture tables (update after bind): the game changes textures while they are bound."},
        {"vk.swapchain", "1", "required", "ready_swapchain_without_it_no_picture",
            "Swapchain: without it, no picture reaches the screen."},
        {"vk.placed_memory", "1", "degraded", "ready_placed_memory_maps_the_game",
            "Placed memory maps: the game maps its memory at fixed places."},
        {"vk.map_memory2", "1", "degraded", "ready_memory_map_2_placed_memory",
            "Memory map 2 (placed memory): the driver places the game's memory where the game asks."},
        {"guest.address", "1", "degraded", "ready_guest_address_memory_is_available",
            "Guest address memory is available: the game's memory can be mapped where it expects it."},
    };

    private Readiness() {}

    /** Facts text ("key=value" lines) as a map in its order; null or "" gives an empty map. */
    static Map<String, String> facts(String stored) {
        Map<String, String> out = new LinkedHashMap<>();
        if (stored == null) return out;
        for (String line : stored.split("\n")) {
            int eq = line.indexOf('=');
            // Lines without a name before '=' are no facts.
            if (eq > 0) out.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return out;
    }

    /**
     * The probe's facts plus the memory (ram_gib, one decimal) and the Android SDK (sdk). The
     * probe's text may be null (no answer) or "unchecked=message" when the engine did not load.
     */
    static Map<String, String> merge(String vulkanFacts, double ramGib, int sdkInt) {
        Map<String, String> out = facts(vulkanFacts);
        // An answer that holds no facts at all is the probe's own error message.
        if (out.isEmpty() && vulkanFacts != null && !vulkanFacts.trim().isEmpty()) {
            out.put("error", vulkanFacts.trim());
        }
        out.put("ram_gib", String.format(Locale.ROOT, "%.1f", ramGib));
        out.put("sdk", String.valueOf(sdkInt));
        return out;
    }

    /** The driver lines of a launch environment, as the probe takes them. */
    static String[] driverEnv(List<String> env) {
        List<String> out = new ArrayList<>();
        for (String line : env) if (line.startsWith("DM_VK_DRIVER=")) out.add(line);
        return out.toArray(new String[0]);
    }

    /** The message of the "GPU and driver" row. */
    static String gpu(Map<String, String> facts) {
        String name = facts.get("gpu.name");
        String sdk = facts.get("sdk");
        String device = facts.containsKey("ram_gib") && sdk != null
                ? " " + Words.s("ready_gib_android_sdk", "%1$s GiB, Android %2$s (SDK %3$s)",
                        facts.get("ram_gib"), android(sdk), sdk) + "." : "";
        if (name == null) {
            if (facts.containsKey("error")) {
                return sentence(Words.s("ready_the_gpu_driver_could_not",
                        "The GPU driver could not be loaded.")) + " " + facts.get("error");
            }
            String why = facts.get("unchecked");
            return Words.s("ready_gpu_not_reported", "GPU not reported")
                    + (why == null || why.isEmpty() ? "" : ": " + why) + "." + device;
        }
        String word = driverWord(facts);
        String api = facts.get("vk.api");
        return name + " · " + (word != null ? word
                : Words.s("ready_the_system_s_driver", "The system's driver"))
                + (api != null ? " · Vulkan " + api : "") + "." + device;
    }

    /** The Android version of an SDK level (33 is 13, 31 and 32 are 12). */
    private static String android(String sdk) {
        try {
            int level = Integer.parseInt(sdk);
            return String.valueOf(level >= 33 ? level - 20 : level >= 31 ? 12 : level - 19);
        } catch (NumberFormatException e) {
            return "?";
        }
    }

    /** A row for a game whose status is not "playable"; null when none is due. */
    static Check status(String profileStatus) {
        if (profileStatus == null || profileStatus.isEmpty() || profileStatus.equals("playable")) {
            return null;
        }
        return new Check(Words.s("ready_status_on_android", "Status on Android"), Status.WARNING,
                sentence(Words.s("ready_this_game_is_still_being",
                        "This game is still being ported: it may not run well."))
                        + " (" + profileStatus + ")", null);
    }

    /** Requirements, ';'-separated "level|fact|threshold|message"; incomplete entries are skipped. */
    static List<Req> parseReqs(String reqs) {
        List<Req> out = new ArrayList<>();
        if (reqs == null) return out;
        for (String entry : reqs.split(";")) {
            String[] f = entry.split("\\|", 4);
            if (f.length < 3 || f[1].trim().isEmpty()) continue;
            out.add(new Req(f[0].trim().equals("required"), f[1].trim(), f[2].trim(),
                    f.length > 3 ? f[3].trim() : ""));
        }
        return out;
    }

    /**
     * The rows of one game: the Android version the app needs, the GPU features every game
     * needs, then one row per requirement of the game.
     */
    static List<Check> evaluate(Map<String, String> facts, List<Req> reqs) {
        List<Check> out = new ArrayList<>();
        out.add(check(facts, new Req(true, "sdk", String.valueOf(minSdk), minSdk >= 33
                ? Words.s("ready_android_13_or_newer_the",
                        "Android 13 or newer: the app needs it to run the game.")
                : Words.s("ready_android_12_or_newer_the",
                        "Android 12 or newer: the app needs it to run the game."))));
        out.add(features(facts));
        for (Req r : reqs) out.add(check(facts, r));
        return out;
    }

    /** Whether any row has this status. */
    static boolean any(List<Check> checks, Status status) {
        return !of(checks, status).isEmpty();
    }

    /** The rows with this status. */
    static List<Check> of(List<Check> checks, Status status) {
        List<Check> out = new ArrayList<>();
        for (Check c : checks) if (c.status == status) out.add(c);
        return out;
    }

    /**
     * The system driver's short name for the status chip ("Qualcomm 762.10", "Turnip 25.1"),
     * or null when the facts do not tell.
     */
    static String driverWord(Map<String, String> facts) {
        String hay = (facts.getOrDefault("driver.name", "") + " "
                + facts.getOrDefault("gl.version", "")).toLowerCase(Locale.ROOT);
        String vendor = facts.getOrDefault("gpu.vendor", "");
        String low = vendor.toLowerCase(Locale.ROOT);
        String word = hay.contains("turnip") ? "Turnip"
                : hay.contains("mesa") || hay.contains("freedreno") ? "Mesa"
                : low.contains("qualcomm") ? "Qualcomm"
                : low.equals("arm") || low.contains("mali") ? "Mali"
                : low.contains("imagination") ? "PowerVR"
                : !vendor.isEmpty() ? vendor
                : facts.get("driver.name");
        if (word == null || word.isEmpty()) return null;
        String version = facts.get("driver.version");
        return version == null || version.isEmpty() ? word : word + " " + version;
    }

    /** A plain GPU name from GL_RENDERER ("Adreno (TM) 740" gives "Adreno 740"); null stays null. */
    static String gpuName(String glRenderer) {
        if (glRenderer == null) return null;
        String name = glRenderer.replaceAll("\\((TM|R|tm|r)\\)", "").replaceAll("\\s+", " ").trim();
        return name.isEmpty() ? null : name;
    }

    /** One requirement checked against the facts. */
    private static Check check(Map<String, String> facts, Req r) {
        String text = r.message.isEmpty() ? featureText(r.fact) : r.message;
        // "Memory: the game keeps ..." is titled "Memory"; text without a colon is a title alone.
        int colon = text.indexOf(": ");
        String title = colon > 0 ? text.substring(0, colon) : text;
        String body = colon > 0 ? sentence(text.substring(colon + 2)) : "";
        if (!body.isEmpty()) body = body.substring(0, 1).toUpperCase(Locale.ROOT) + body.substring(1);
        String value = facts.get(r.fact);
        if (value == null) {
            return new Check(title, r.required ? Status.WARNING : Status.INFO,
                    join(body, sentence(Words.s("ready_not_reported", "Not reported"))), null);
        }
        String here = shown(r.fact, value);
        here = here.isEmpty() ? "" : "(" + here + " here)";
        if (meets(value, r.threshold)) {
            String message = join(body, here);
            return new Check(title, Status.PASS, message.isEmpty() ? sentence(title) : message, null);
        }
        return new Check(title, r.required ? Status.FAIL : Status.WARNING, join(body,
                sentence(r.required
                        ? Words.s("ready_this_device_lacks_it_this",
                                "This device lacks it: this game cannot run here.")
                        : Words.s("ready_missing_this_game_runs_without",
                                "Missing: this game runs without it, with less.")),
                here), r.fact.startsWith("vk.") ? "driver" : null);
    }

    /** The parts that are not empty, with a space between. */
    private static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String p : parts) if (!p.isEmpty()) out.append(out.length() == 0 ? "" : " ").append(p);
        return out.toString();
    }

    /** The one row for the GPU features of {@link #FEATURES}. */
    private static Check features(Map<String, String> facts) {
        String title = Words.s("ready_gpu_features", "GPU features");
        String what = Words.s("ready_whether_this_gpu_has_what",
                "Whether this GPU has what each game needs") + ": ";
        List<String> lacks = new ArrayList<>(), missing = new ArrayList<>();
        int reported = 0;
        for (String[] f : FEATURES) {
            String value = facts.get(f[0]);
            if (value == null) continue;
            reported++;
            if (meets(value, f[1])) continue;
            String text = Words.s(f[3], f[4]);
            int colon = text.indexOf(": ");
            (f[2].equals("required") ? lacks : missing).add(colon > 0 ? text.substring(0, colon) : text);
        }
        if (reported == 0) {
            return new Check(title, Status.WARNING,
                    what + sentence(Words.s("ready_not_reported", "Not reported")), "driver");
        }
        if (!lacks.isEmpty()) {
            String api = facts.get("vk.api");
            return new Check(title, Status.FAIL, what + String.join(", ", lacks) + ". "
                    + (api != null && !meets(api, "1.3")
                            ? sentence(Words.s("ready_the_game_needs_vulkan_1",
                                    "The game needs Vulkan 1.3.")) + " This driver has " + api + ". "
                            : "")
                    + sentence(Words.s("ready_this_device_lacks_it_this",
                            "This device lacks it: this game cannot run here.")), "driver");
        }
        if (!missing.isEmpty()) {
            return new Check(title, Status.WARNING, what
                    + Words.s("ready_missing_degraded", "Missing (degraded)") + ": "
                    + String.join(", ", missing) + ".", "driver");
        }
        return new Check(title, Status.PASS, what + "all " + reported + " reported are there.", null);
    }

    /** Text ending in a full stop, adding one when it has none. */
    private static String sentence(String text) {
        return text.endsWith(".") || text.endsWith("?") || text.endsWith("!") ? text : text + ".";
    }

    /** The text of a feature fact, or the fact's own name. */
    private static String featureText(String fact) {
        for (String[] f : FEATURES) if (f[0].equals(fact)) return Words.s(f[3], f[4]);
        return fact;
    }

    /** A fact's value as the row shows it; flags show nothing. */
    private static String shown(String fact, String value) {
        if (fact.equals("ram_gib")) return value + " GiB";
        if (fact.equals("sdk")) return "SDK " + value;
        return value.equals("1") || value.equals("0") ? "" : value;
    }

    /**
     * Whether a value reaches its threshold: numbers and versions compare part by part ("1.3.250"
     * reaches "1.3", "10.9" reaches "10"), anything else must equal it.
     */
    static boolean meets(String value, String threshold) {
        double[] v = parts(value), t = parts(threshold);
        if (v == null || t == null) return value.equalsIgnoreCase(threshold);
        for (int i = 0; i < Math.max(v.length, t.length); i++) {
            double a = i < v.length ? v[i] : 0, b = i < t.length ? t[i] : 0;
            if (a != b) return a > b;
        }
        return true;
    }

    /** The dot-separated numbers of a value, or null when it is not one. */
    private static double[] parts(String s) {
        if (s == null || !s.matches("\\d+(\\.\\d+)*")) return null;
        String[] p = s.split("\\.");
        double[] out = new double[p.length];
        for (int i = 0; i < p.length; i++) out[i] = Double.parseDouble(p[i]);
        return out;
    }
}
