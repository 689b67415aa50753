package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Small cross-cutting settings and game preference helpers. */
final class Prefs {
    private Prefs() {}

    static SharedPreferences open(Context ctx, String name) {
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
        // it. Every accessor therefore reopens it here rather than holding one instance.
        return ctx.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    static SharedPreferences of(Context ctx) {
        return open(ctx, "launcher");
    }

    // Hotfix updates, on by default.
    static boolean hotfixUpdates(Context ctx) {
        return of(ctx).getBoolean("hotfix_updates", true);
    }

    static void hotfixUpdates(Context ctx, boolean on) {
        // All writers use commit(), which writes synchronously, so the value is on disk before the
        // call returns.
        of(ctx).edit().putBoolean("hotfix_updates", on).commit();
    }

    // The in-game overlay, on by default.
    static boolean overlay(Context ctx) {
        return of(ctx).getBoolean("overlay", true);
    }

    static void overlay(Context ctx, boolean on) {
        of(ctx).edit().putBoolean("overlay", on).commit();
    }

    // Whether the overlay is shown on a second screen; on by default.
    static boolean overlayOnSecondScreen(Context ctx) {
        return of(ctx).getBoolean("overlay_second_screen", true);
    }

    static void overlayOnSecondScreen(Context ctx, boolean on) {
        of(ctx).edit().putBoolean("overlay_second_screen", on).commit();
    }

    // Bifrost screen sync, on by default.
    static boolean bifrostScreenSync(Context ctx) {
        return of(ctx).getBoolean("bifrost_screen_sync", true);
    }

    static void bifrostScreenSync(Context ctx, boolean enabled) {
        of(ctx).edit().putBoolean("bifrost_screen_sync", enabled).commit();
    }

    // Clean mode, off by default.
    static boolean clean(Context ctx) {
        return of(ctx).getBoolean("clean", false);
    }

    static void clean(Context ctx, boolean clean) {
        of(ctx).edit().putBoolean("clean", clean).commit();
    }

    // Which overlay items the player wants shown, each on by default.
    static boolean overlayItem(Context ctx, String key) {
        return of(ctx).getBoolean("overlay_" + key, true);
    }

    static void overlayItem(Context ctx, String key, boolean on) {
        of(ctx).edit().putBoolean("overlay_" + key, on).commit();
    }

    // The overlay's layer label level, 0..2 (default 1). Without a stored
    // level, the older "overlay_shaders" flag decides between 0 and 1.
    static int layerLabel(Context ctx) {
        SharedPreferences prefs = of(ctx);
        // Only the presence of "layer_label" decides. A stored level wins over the older flag,
        // even when that level is 0.
        if (!prefs.contains("layer_label")) {
            return prefs.getBoolean("overlay_shaders", true) ? 1 : 0;
        }
        // The stored level is clamped: 5 reads as 2, and -1 reads as 0.
        return Math.max(0, Math.min(2, prefs.getInt("layer_label", 1)));
    }

    static void layerLabel(Context ctx, int level) {
        of(ctx).edit().putInt("layer_label", level).commit();
    }

    // Window sizes: a launcher-wide default plus a per-game override. The
    // default applies only to a game with no saved window of its own.
    static final String[] WINDOWS = {"original", "2560x1440", "1920x1080", "1280x720", "960x540", "848x480"};
    /**
     * WINDOW_NAMES and WINDOW_SHORT are index-aligned with WINDOWS, and windowName reads them by
     * the same index. All three must keep the same order and length.
     */
    static final String[] WINDOW_NAMES = {Tx.s(R.string.game_original_the_game_s_own),
        Tx.s(R.string.game_phone_1440p_2560x1440), Tx.s(R.string.game_phone_1080p_1920x1080),
        Tx.s(R.string.game_phone_720p_1280x720), Tx.s(R.string.game_phone_540p_960x540),
        Tx.s(R.string.game_phone_480p_848x480)};
    // Short labels for the same windows.
    static final String[] WINDOW_SHORT = {Tx.s(R.string.game_original), "1440p", "1080p", "720p", "540p", "480p"};
    // The built-in default window.
    static final String WINDOW_DEFAULT = "1920x1080";
    // Xbox controller button schemes: 0 off, 1 swap the X/Y and A/B labels,
    // 2 also swap the A/B buttons.
    static final String[] XBOX_NAMES = {"Off", "Swap labels for X/Y and A/B",
                                        "Swap labels for X/Y, swap buttons A/B"};
    // Rotation: 0 Landscape, 1 Automatic.
    static final String[] ROTATION_NAMES = {"Landscape", "Automatic"};
    // Display scaling: 0 Fit (keep aspect), 1 Stretch to screen.
    static final String[] DISPLAY_NAMES = {"Fit (keep aspect)", "Stretch to screen"};
    // Frame-rate caps offered for paced games; 0 = off.
    static final int[] PACE_CAPS = {0, 45, 40, 30, 20};
    // Per-game keys that resetGame clears.
    static final String[] GAME_SETTINGS = {
        "window", "render_pct", "gfx_quality", "fps_cap",
        "gpu_driver", "gpu_ts", "pause_return",
        "ndsr_choice2", "ndsr_sharp", "drs2",
        "ram_saver", "ram_saver_strong",
        "decouple", "hold60", "full_vegetation", "gsr2_clarity",
        "dlss_sharp", "dlss_mode", "scene_res", "res_preset",
        "aspect", "cheats", "screen_scale", "bifrost", "companion_drawer"
    };
    // Dynamic-resolution steps and their names; DRS_DEFAULT indexes 40%.
    static final int DRS_DEFAULT = 5;
    /**
     * Rows are index-aligned with DRS_NAMES and with the stored "drs2" index; row 5 is {40, 100}.
     */
    static final int[][] DRS = {{100, 100}, {80, 100}, {70, 100}, {60, 100}, {50, 100}, {40, 100}, {30, 100}};
    static final String[] DRS_NAMES = {"Off", "80%", "70%", "60%", "50%", "40%", "30%"};

    // A window's display name; an unlisted id reads as itself.
    static String windowName(String id, boolean brief) {
        // For example, "1280x720" gives "720p" when brief. An unlisted id such as "1600x900" comes
        // back unchanged.
        int index = Arrays.asList(WINDOWS).indexOf(id);
        if (index < 0) return id;
        return (brief ? WINDOW_SHORT : WINDOW_NAMES)[index];
    }

    static String window(Context ctx) {
        return of(ctx).getString("window", WINDOW_DEFAULT);
    }

    static void window(Context ctx, String id) {
        of(ctx).edit().putString("window", id).commit();
    }

    // The per-game form of a preference key.
    static String gameKey(String key, String titleId) {
        // For example, gameKey("fps_cap", "0100ABCD12345678") is "fps_cap@0100ABCD12345678". The
        // "vk_facts@" keys below are built by hand in the same shape.
        return key + "@" + titleId;
    }

    static boolean rumble(Context ctx) {
        return of(ctx).getBoolean("rumble", true);
    }

    static void rumbleDefault(Context ctx, boolean on) {
        of(ctx).edit().putBoolean("rumble", on).commit();
    }

    static boolean rumble(Context ctx, String gameKey) {
        // The fallback is the launcher-wide value, so changing it moves every game that has no key
        // of its own.
        return of(ctx).getBoolean(gameKey("rumble", gameKey), rumble(ctx));
    }

    static void rumble(Context ctx, String gameKey, boolean on) {
        of(ctx).edit().putBoolean(gameKey("rumble", gameKey), on).commit();
    }

    static boolean ownRumble(Context ctx, String gameKey) {
        return of(ctx).contains(gameKey("rumble", gameKey));
    }

    /**
     * A null value removes the game's key, so the game follows the launcher-wide value and
     * ownRumble reports false.
     */
    static void rumbleOwn(Context ctx, String gameKey, Boolean v) {
        if (v == null) of(ctx).edit().remove(gameKey("rumble", gameKey)).commit();
        else rumble(ctx, gameKey, v);
    }

    static boolean pinThreads(Context ctx) {
        return of(ctx).getBoolean("pin_threads", false);
    }

    static void pinThreadsDefault(Context ctx, boolean on) {
        of(ctx).edit().putBoolean("pin_threads", on).commit();
    }

    static boolean pinThreads(Context ctx, String gameKey) {
        return of(ctx).getBoolean(gameKey("pin_threads", gameKey), pinThreads(ctx));
    }

    static void pinThreads(Context ctx, String gameKey, boolean on) {
        of(ctx).edit().putBoolean(gameKey("pin_threads", gameKey), on).commit();
    }

    static int xboxButtons(Context ctx) {
        int mode = of(ctx).getInt("xbox_buttons", 0);
        // Any stored mode outside XBOX_NAMES reads as 0, which is off.
        return mode < 0 || mode >= XBOX_NAMES.length ? 0 : mode;
    }

    static void xboxButtonsDefault(Context ctx, int mode) {
        of(ctx).edit().putInt("xbox_buttons", mode).commit();
    }

    static int xboxButtons(Context ctx, String gameKey) {
        // The fallback is the already clamped global mode. An out-of-range per-game value reads as
        // 0, not as the global mode.
        int mode = of(ctx).getInt(gameKey("xbox_buttons", gameKey), xboxButtons(ctx));
        return mode < 0 || mode >= XBOX_NAMES.length ? 0 : mode;
    }

    static boolean ownXboxButtons(Context ctx, String gameKey) {
        return of(ctx).contains(gameKey("xbox_buttons", gameKey));
    }

    /**
     * A null override removes the key. A value is stored as given and is clamped only when read.
     */
    static void xboxButtons(Context ctx, String gameKey, Integer override) {
        SharedPreferences.Editor edit = of(ctx).edit();
        String key = gameKey("xbox_buttons", gameKey);
        (override == null ? edit.remove(key) : edit.putInt(key, override.intValue())).commit();
    }

    static String xboxLabel(int mode) {
        // The mode is used as an array index unchecked, so pass a value taken from xboxButtons.
        return Tx.arr(R.array.arr_xbox)[mode];
    }

    // The physical pad the guest saw first.
    static String padFirst(Context ctx) {
        return of(ctx).getString("pad_first", "");
    }

    static void padFirst(Context ctx, String fp) {
        // A null value is stored as "", which is also the read default, so both mean no pad.
        of(ctx).edit().putString("pad_first", fp == null ? "" : fp).commit();
    }

    static String padMap(Context ctx) {
        return of(ctx).getString("pad_map", "");
    }

    static void padMapDefault(Context ctx, String map) {
        of(ctx).edit().putString("pad_map", map == null ? "" : map).commit();
    }

    static String padMap(Context ctx, String gameKey) {
        return of(ctx).getString(gameKey("pad_map", gameKey), padMap(ctx));
    }

    static boolean ownPadMap(Context ctx, String gameKey) {
        return of(ctx).contains(gameKey("pad_map", gameKey));
    }

    static void padMap(Context ctx, String gameKey, String map) {
        // A null map removes the key through put, and the game falls back to padMap(ctx).
        put(ctx, gameKey("pad_map", gameKey), map);
    }

    // Automatic rotation: a global default plus a per-game override.
    static boolean rotationAuto(Context ctx) {
        return of(ctx).getBoolean("rotation_auto", false);
    }

    static void rotationAuto(Context ctx, boolean auto) {
        of(ctx).edit().putBoolean("rotation_auto", auto).commit();
    }

    static boolean rotationAuto(Context ctx, String gameKey) {
        return of(ctx).getBoolean(gameKey("rotation_auto", gameKey), rotationAuto(ctx));
    }

    static boolean ownRotationAuto(Context ctx, String gameKey) {
        return of(ctx).contains(gameKey("rotation_auto", gameKey));
    }

    /**
     * A null override removes the key, so the game follows rotationAuto(ctx).
     */
    static void rotationAuto(Context ctx, String gameKey, Boolean override) {
        SharedPreferences.Editor edit = of(ctx).edit();
        String key = gameKey("rotation_auto", gameKey);
        (override == null ? edit.remove(key) : edit.putBoolean(key, override)).commit();
    }

    // Per-game stretch to screen, off by default.
    static boolean stretch(Context ctx, String gameKey) {
        return of(ctx).getBoolean(gameKey("stretch", gameKey), false);
    }

    static void stretch(Context ctx, String gameKey, boolean on) {
        of(ctx).edit().putBoolean(gameKey("stretch", gameKey), on).commit();
    }

    // Per-game picture scale in percent, 100 by default, normalized by PictureFit.
    static int pictureSize(Context ctx, String gameKey) {
        int v = of(ctx).getInt(gameKey("picture_size", gameKey), 100);
        // PictureFit.size normalizes both on read and on write.
        return PictureFit.size(v);
    }

    static void pictureSize(Context ctx, String gameKey, int percent) {
        of(ctx).edit().putInt(gameKey("picture_size", gameKey),
                PictureFit.size(percent)).commit();
    }

    static int panelSize(Context ctx) {
        return PanelLook.of(of(ctx).getInt("panel_size", 1));
    }

    static void panelSize(Context ctx, int look) {
        of(ctx).edit().putInt("panel_size", PanelLook.of(look)).commit();
    }

    static int panelPad(Context ctx) {
        return PadPanel.open(of(ctx).getInt("panel_pad", 0));
    }

    static void panelPad(Context ctx, int v) {
        of(ctx).edit().putInt("panel_pad", PadPanel.open(v)).commit();
    }

    // The pad panel's own fallback chain: per-game override, else the
    // launcher-wide default above.
    static int panelPad(Context ctx, String gameKey) {
        // Both the fallback and the stored value pass through PadPanel.open.
        return PadPanel.open(of(ctx).getInt(gameKey("panel_pad", gameKey), panelPad(ctx)));
    }

    static boolean ownPanelPad(Context ctx, String gameKey) {
        return of(ctx).contains(gameKey("panel_pad", gameKey));
    }

    static void panelPad(Context ctx, String gameKey, Integer override) {
        SharedPreferences.Editor edit = of(ctx).edit();
        String key = gameKey("panel_pad", gameKey);
        (override == null ? edit.remove(key) : edit.putInt(key, PadPanel.open(override))).commit();
    }

    // Whether the panel hint has been shown.
    static boolean panelHinted(Context ctx) {
        return of(ctx).getBoolean("panel_hint", false);
    }

    static void panelHinted(Context ctx, boolean v) {
        of(ctx).edit().putBoolean("panel_hint", v).commit();
    }

    // The panel text setting, 1 by default.
    static int panelText(Context ctx) {
        return PanelLook.of(of(ctx).getInt("panel_text", 1));
    }

    static void panelText(Context ctx, int look) {
        of(ctx).edit().putInt("panel_text", PanelLook.of(look)).commit();
    }

    // A game whose profile marks it decoupled is paced.
    static boolean paced(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && p.decoupled;
    }

    static boolean frameSkip(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && p.frameSkip;
    }

    static boolean fullSpeed(String titleId) {
        return paced(titleId) || frameSkip(titleId);
    }

    // Per-game Vulkan submit decoupling, on by default.
    static boolean decouple(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("decouple", titleId), true);
    }

    static void decouple(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("decouple", titleId), on).commit();
    }

    // Profiles with steps offer the hold-60 option.
    static boolean steps(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && p.steps;
    }

    static boolean fullVegetation(Context ctx, String titleId) {
        // The player's choice, else the recommendation, else on.
        return of(ctx).getBoolean(gameKey("full_vegetation", titleId),
                Recommend.bool(rec(ctx, titleId, "vegetation"), true));
    }

    static void fullVegetation(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("full_vegetation", titleId), on).commit();
    }

    // Per-game scene resolution; empty means none is set.
    static String sceneRes(Context ctx, String gameKey) {
        return of(ctx).getString(gameKey("scene_res", gameKey), "");
    }

    static void sceneRes(Context ctx, String gameKey, String preset) {
        // Null or empty removes the key, so "" is the only form of unset.
        if (preset == null || preset.isEmpty()) {
            of(ctx).edit().remove(gameKey("scene_res", gameKey)).commit();
        } else {
            of(ctx).edit().putString(gameKey("scene_res", gameKey), preset).commit();
        }
    }

    // Profile options: the player's choice first, then the recommendation,
    // then off.
    static boolean gameOption(Context ctx, String gameKey, String env) {
        // The player key is "opt_<env>" and the card is "option.<env>". resetGame, recStates and
        // optionLabel use these same shapes, so keep them in step.
        return of(ctx).getBoolean(gameKey("opt_" + env, gameKey),
                Recommend.bool(rec(ctx, gameKey, "option." + env), false));
    }

    static void gameOption(Context ctx, String gameKey, String env, boolean on) {
        of(ctx).edit().putBoolean(gameKey("opt_" + env, gameKey), on).commit();
    }

    // Hold 60: the player's choice, else the recommendation, else off.
    static boolean hold60(Context ctx, String gameKey) {
        return of(ctx).getBoolean(gameKey("hold60", gameKey),
                Recommend.bool(rec(ctx, gameKey, "hold60"), false));
    }

    static void hold60(Context ctx, String gameKey, boolean on) {
        of(ctx).edit().putBoolean(gameKey("hold60", gameKey), on).commit();
    }

    static String HOLD60_TEXT() {
        return Tx.s(R.string.game_hold60_text);
    }

    // A game is limited when its profile is decoupled or sets an fps limit.
    static boolean limited(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && (p.decoupled || p.fpsLimit > 0);
    }

    static int profileLimit(String titleId) {
        Profile p = Profile.of(titleId);
        return p == null ? 0 : p.fpsLimit;
    }

    static String paceLabel(int fps) {
        return Tx.s(R.string.game_n_fps, fps <= 0 ? 60 : fps); // 0 reads as 60
    }

    // The paced cap: the player's per-game choice, else the recommendation,
    // else the profile limit, else the global cap.
    static int paceCap(Context ctx, String titleId) {
        int fallback = profileLimit(titleId);
        Integer recommended = recCap(ctx, titleId);
        // The base is the recommendation, else the profile limit, else the global "fps_cap" (-1
        // when unset). A per-game "fps_cap" still overrides the base. paceOf maps the result, so
        // an unset -1 ends as 0 (off).
        int base = recommended != null
                ? recommended : fallback <= 0 ? of(ctx).getInt("fps_cap", -1) : fallback;
        return paceOf(of(ctx).getInt(gameKey("fps_cap", titleId), base));
    }

    static Integer recCap(Context ctx, String titleId) {
        return Recommend.cap(rec(ctx, titleId, "fps_cap"), limited(titleId));
    }

    // Forgets this game's own settings and profile options, so each falls
    // back to its default again.
    static void resetGame(Context ctx, String titleId) {
        SharedPreferences.Editor ed = of(ctx).edit();
        // All removals go in one editor and one commit. Keys outside GAME_SETTINGS, "lp_mode" and
        // the "opt_" keys survive a reset, for example rumble, motion_pct, stretch and the vk_*
        // flags.
        for (String k : GAME_SETTINGS) ed.remove(gameKey(k, titleId));
        ed.remove(gameKey("lp_mode", titleId));
        Profile p = Profile.of(titleId);
        // Options come from the current profile. An "opt_" key for an option the profile no longer
        // lists is kept.
        if (p != null) for (Profile.Option o : p.options) ed.remove(gameKey("opt_" + o.env, titleId));
        ed.commit();
    }

    // The driver recommendation pinned for one game by pinDriver.
    private static String pinnedDriver;
    private static String pinnedFor;

    // Signer digests, cached for the process.
    private static String[] signers;

    // Stores a driver's facts when they changed.
    static void rememberFacts(Context ctx, String driver, String facts) {
        String kept = Recommend.keep(facts);
        // The write is skipped when nothing survives keep() or the kept text equals the stored
        // one, so relaunching with the same driver writes nothing.
        if (kept.isEmpty() || kept.equals(of(ctx).getString("vk_facts@" + driver, ""))) return;
        of(ctx).edit().putString("vk_facts@" + driver, kept).commit();
    }

    // Stores the system driver's facts once.
    static void rememberGlFacts(Context ctx, String facts) {
        String kept = Recommend.keep(facts);
        if (kept.isEmpty()) return;
        // The first write wins: once system facts are stored, later ones are ignored.
        if (!of(ctx).getString("vk_facts@:system", "").isEmpty()) return;
        of(ctx).edit().putString("vk_facts@:system", kept).commit();
    }

    // The stored facts for a driver folder, or ":system".
    static Map<String, String> facts(Context ctx, String driver) {
        return Readiness.facts(of(ctx).getString("vk_facts@" + driver, ""));
    }

    // Pins the driver recommendation for this game.
    static void pinDriver(Context ctx, String titleId) {
        // If this title id is already pinned, recommendedDriver returns the old pin here, because
        // pinnedFor is still set from before, so re-pinning the same game keeps its first answer.
        pinnedDriver = recommendedDriver(ctx, titleId);
        pinnedFor = titleId;
    }

    // The recommended driver for a profiled game, or null.
    static String recommendedDriver(Context ctx, String titleId) {
        if (titleId == null) return null;
        // A pinned answer wins.
        if (titleId.equals(pinnedFor)) return pinnedDriver;
        Profile p = Profile.of(titleId);
        if (p == null || p.recommend.isEmpty()) return null;
        Map<String, String> sysFacts = facts(ctx, ":system");
        String cond = Recommend.driver(Recommend.parse(p.recommend), sysFacts);
        if (cond == null) return null;
        // Facts for every installed driver, keyed by its folder name.
        Map<String, Map<String, String>> drivers = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order GpuDriver.installed returns.
        for (GpuDriver.Info d : GpuDriver.installed(ctx))
            drivers.put(d.dir.getName(), facts(ctx, d.dir.getName()));
        // The launcher-wide "gpu_driver" value is passed as dontTry, not a per-game one.
        String dontTry = of(ctx).getString("gpu_driver", "");
        return Recommend.resolveDriver(cond, sysFacts, drivers, dontTry);
    }

    // The selected driver's folder name, or ":system" when none is selected.
    static String driverChoice(Context ctx, String titleId) {
        GpuDriver.Info chosen = GpuDriver.selected(ctx, titleId);
        return chosen == null ? ":system" : chosen.dir.getName();
    }

    // The recommended values for a profiled game, plus the recommended driver.
    static Map<String, String> recommended(Context ctx, String titleId) {
        Profile p = titleId == null ? null : Profile.of(titleId);
        if (p == null || p.recommend.isEmpty()) return Collections.emptyMap();
        Map<String, String> m = new LinkedHashMap<>();
        // Values are evaluated against the facts of the driver selected for this game, or the
        // system facts when none is selected.
        m.putAll(Recommend.values(Recommend.parse(p.recommend),
                facts(ctx, driverChoice(ctx, titleId))));
        String d = recommendedDriver(ctx, titleId);
        // This is put after putAll, so the resolved driver replaces any "driver" value the
        // profile's values produced.
        if (d != null) m.put("driver", d);
        return m;
    }

    static String rec(Context ctx, String titleId, String card) {
        // Each call rebuilds the whole map: it parses the profile again and lists installed
        // drivers again. A caller needing several cards should call recommended once.
        return recommended(ctx, titleId).get(card);
    }

    // Current and recommended values per setting, plus the profile options.
    static List<Recommend.State> recStates(Context ctx, String titleId) {
        List<Recommend.State> out = new ArrayList<>();
        Profile p = Profile.of(titleId);
        if (p == null) return out;
        Map<String, String> rec = recommended(ctx, titleId);
        if (!ResPresets.presets(p).isEmpty())
            out.add(state("res_preset", resolutionChoice(ctx, titleId), ownResolution(ctx, titleId), rec));
        out.add(state("driver", driverChoice(ctx, titleId), GpuDriver.choice(ctx, titleId) != null, rec));
        boolean dlss = dlssGame(titleId);
        out.add(state("upscaler",
                dlss
                    ? Recommend.DLSS_MODES[GameUpscaler.dlssMode(ctx, titleId)]
                    : Recommend.UPSCALERS[GameUpscaler.mode(ctx, titleId)],
                dlss ? GameUpscaler.ownDlssMode(ctx, titleId) : GameUpscaler.ownMode(ctx, titleId), rec));
        if (steps(titleId))
            out.add(state("hold60", Recommend.onOff(hold60(ctx, titleId)),
                    own(ctx, "hold60", titleId), rec));
        // A limited game compares its paced cap.
        boolean limited = limited(titleId);
        // Limited games show the paced cap and others show the plain cap; capName is told which
        // kind it gets.
        out.add(state("fps_cap", Recommend.capName(limited ? paceCap(ctx, titleId) : fpsCap(ctx, titleId), limited),
                ownFpsCap(ctx, titleId), rec));
        if (drsGame(titleId))
            out.add(state("drs", Recommend.DRS_VALUES[drs(ctx, titleId)], ownDrs(ctx, titleId), rec));
        if (p.vegetationDetail)
            out.add(state("vegetation",
                    Recommend.onOff(fullVegetation(ctx, titleId)),
                    own(ctx, "full_vegetation", titleId), rec));
        if (skipLayersGame(titleId))
            out.add(state("skip_layers", Recommend.onOff(skipLayers(ctx, titleId)),
                    own(ctx, "vk_skip_layers", titleId), rec));
        for (Profile.Option o : p.options)
            out.add(new Recommend.State("option." + o.env, o.label,
                    Recommend.onOff(gameOption(ctx, titleId, o.env)),
                    own(ctx, "opt_" + o.env, titleId), rec.get("option." + o.env)));
        return out;
    }

    // The system driver reads as "system" on both sides.
    private static Recommend.State state(String setting, String current,
                                         boolean custom, Map<String, String> rec) {
        // ":system" is mapped on both the current and the recommended side, so the same driver
        // compares equal.
        if (setting.equals("driver") && ":system".equals(current)) current = "system";
        String r = rec.get(setting);
        if (setting.equals("driver") && ":system".equals(r)) r = "system";
        return new Recommend.State(setting, Recommend.label(setting), current, custom, r);
    }

    // Whether this game has its own value for the key.
    private static boolean own(Context c, String key, String titleId) {
        return of(c).contains(gameKey(key, titleId));
    }

    // Back to Recommended: removes the game's overrides only for the settings
    // that have a recommendation. One edit for the lot.
    static void backToRecommended(Context ctx, String titleId) {
        SharedPreferences.Editor ed = of(ctx).edit();
        // Only rows with a non-null recommendation are cleared; other overrides stay. prefKeys may
        // name several keys for one setting, and which keys depends on whether the game uses the
        // DLSS modes.
        for (Recommend.State s : recStates(ctx, titleId))
            if (s.recommended != null)
                for (String k : Recommend.prefKeys(s.setting, dlssGame(titleId)))
                    ed.remove(gameKey(k, titleId));
        ed.commit();
    }

    // Human names for a recommendation's values; unknown values pass through raw.
    static String recName(Context ctx, String titleId, String setting, String value) {
        if (setting.equals("res_preset")) {
            ResPresets.Preset preset = ResPresets.of(ResPresets.presets(Profile.of(titleId)), value);
            return preset != null ? preset.label : value;
        }
        if (setting.equals("driver")) {
            // A folder name that no installed driver has falls through the checks below and is
            // returned raw.
            if (value.equals("system")) return "System";
            for (GpuDriver.Info i : GpuDriver.installed(ctx))
                if (i.dir.getName().equals(value)) return i.name;
        }
        if (value.equals("on") || value.equals("off"))
            return value.equals("on") ? "On" : "Off";
        if (setting.equals("upscaler")) {
            // The mode's entry label, without any parenthesized suffix.
            boolean dlssMode = dlssGame(titleId);
            int ui = Recommend.index(dlssMode ? Recommend.DLSS_MODES : Recommend.UPSCALERS, value);
            if (ui >= 0) value = Tx.arr(dlssMode ? R.array.arr_dlss_modes : R.array.arr_upscaler_modes)[ui];
            // A label of the form "X (y)" becomes "X".
            return value.contains(" (") ? value.substring(0, value.indexOf(" (")) : value;
        }
        if (setting.equals("drs")) {
            int i = Recommend.index(Recommend.DRS_VALUES, value);
            if (i >= 0) return DRS_NAMES[i];
        } else if (setting.equals("fps_cap")) return value.equals("own") ? "the game's own" : value + " fps";
        return value;
    }

    // Recommendation card titles; on/off values carry the setting's name.
    static String recCardName(Context ctx, String titleId, String setting, String value) {
        String name = recName(ctx, titleId, setting, value);
        // For on/off values the name from recName goes unused; for example, hold60 "on" gives
        // "Hold 60 on".
        if (value.equals("on") || value.equals("off"))
            return (setting.equals("hold60") ? "Hold 60" : setting.startsWith("option.") ? optionLabel(titleId, setting)
                    : Recommend.label(setting)) + " " + value;
        // For example, fps_cap "30" gives "30 fps cap".
        if (setting.equals("fps_cap")) return name + " cap";
        return setting.equals("drs") ? "Dynamic resolution " + name : name;
    }

    // The profile option's player-facing label for a recommendation card.
    private static String optionLabel(String titleId, String setting) {
        Profile p = Profile.of(titleId);
        if (p != null) for (Profile.Option o : p.options)
            if (setting.equals("option." + o.env)) return o.label;
        return setting;
    }

    // Whether the game supports dynamic resolution.
    static boolean drsGame(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && p.drs;
    }

    // Whether the profile marks the game present-only.
    static boolean presentOnly(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && p.presentOnly;
    }

    static String PRESENT_ONLY_NOTE() {
        return Tx.s(R.string.game_present_only_note);
    }

    // Whether the game's upscaler choice uses the DLSS modes.
    static boolean dlssGame(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && p.dlss;
    }

    static int drs(Context ctx) {
        int i = of(ctx).getInt("drs2", DRS_DEFAULT); // 40%
        // A stored index outside DRS falls back to DRS_DEFAULT, the 40% row.
        return i < 0 || i >= DRS.length ? DRS_DEFAULT : i;
    }

    static void drsDefault(Context ctx, int i) {
        of(ctx).edit().putInt("drs2", i).commit();
    }

    static boolean ownDrs(Context ctx, String titleId) {
        return of(ctx).contains(gameKey("drs2", titleId));
    }

    // Per-game, falling back to the recommendation, then the global default;
    // an out-of-range stored value falls back too.
    static int drs(Context ctx, String titleId) {
        int recIdx = Recommend.index(Recommend.DRS_VALUES, rec(ctx, titleId, "drs"));
        // The recommendation beats the global default only when it names a DRS_VALUES entry.
        int fb = recIdx >= 0 ? recIdx : drs(ctx);
        int i = of(ctx).getInt(gameKey("drs2", titleId), fb);
        return i < 0 || i >= DRS.length ? fb : i;
    }

    static void drs(Context ctx, String titleId, Integer idx) {
        SharedPreferences.Editor edit = of(ctx).edit();
        // The index is stored unchecked; out-of-range values are handled on read.
        String k = gameKey("drs2", titleId);
        (idx == null ? edit.remove(k) : edit.putInt(k, idx)).commit();
    }

    // A game's own window, else the default window.
    static String gameWindow(Context ctx, String titleId) {
        return of(ctx).getString(gameKey("window", titleId), defaultWindow(ctx, titleId));
    }

    static String defaultWindow(Context ctx, String titleId) {
        // Once a launcher-wide window is stored, it overrides every profile's own window.
        if (of(ctx).contains("window")) {
            return window(ctx);
        }
        // Else the profile's window when it is a listed one, else the built-in default.
        Profile p = Profile.of(titleId);
        // A profile window is used only when it is one of WINDOWS.
        return p == null || !Arrays.asList(WINDOWS).contains(p.window)
                ? WINDOW_DEFAULT : p.window;
    }

    static void gameWindow(Context ctx, String titleId, String id) {
        put(ctx, gameKey("window", titleId), id);
    }

    static boolean ownWindow(Context ctx, String titleId) {
        return of(ctx).contains(gameKey("window", titleId));
    }

    // The stored resolution preset; empty when none.
    static String resPreset(Context ctx, String titleId) {
        return of(ctx).getString(gameKey("res_preset", titleId), "");
    }

    static void resPreset(Context ctx, String titleId, String id) {
        put(ctx, gameKey("res_preset", titleId), id);
    }

    // The current resolution preset row; "" for a game without presets. The
    // recommended preset stands in when the player has chosen nothing.
    static String resolutionChoice(Context ctx, String titleId) {
        Profile p = Profile.of(titleId);
        List<ResPresets.Preset> presets = ResPresets.presets(p);
        if (presets.isEmpty()) return "";
        // This also counts the launcher-wide window, not only the game's own.
        boolean own = ownWindow(ctx, titleId) || of(ctx).contains("window")
                || !sceneRes(ctx, titleId).isEmpty();
        String stored = ResPresets.mapStored(presets, p.presetFrom, resPreset(ctx, titleId));
        String rec = rec(ctx, titleId, "res_preset");
        // The recommendation stands in only when nothing is stored, the game has no preset, window
        // or scene resolution of its own, and the recommended id names one of its presets.
        if (stored.isEmpty() && !ownResolution(ctx, titleId) && ResPresets.of(presets, rec) != null)
            stored = rec;
        return ResPresets.current(presets, p, SceneRes.presets(p), stored, own, gameWindow(ctx, titleId),
                sceneRes(ctx, titleId));
    }

    // Tester mode, off by default.
    static boolean testerRows(Context ctx) {
        return of(ctx).getBoolean("tester_rows", false);
    }

    static void testerRows(Context ctx, boolean on) {
        of(ctx).edit().putBoolean("tester_rows", on).commit();
    }

    // Whether this game shows the simple resolution card: presets known, and
    // not tester mode.
    static boolean simpleRes(Context ctx, String titleId) {
        return !testerRows(ctx) && !ResPresets.presets(Profile.of(titleId)).isEmpty();
    }

    // Whether the game has its own preset, window or scene resolution.
    static boolean ownResolution(Context ctx, String titleId) {
        return !resPreset(ctx, titleId).isEmpty() || ownWindow(ctx, titleId) || !sceneRes(ctx, titleId).isEmpty();
    }

    // The window and scene resolution a launch starts with.
    static String startWindow(Context ctx, String titleId) {
        return ResPresets.window(ResPresets.presets(Profile.of(titleId)),
                resolutionChoice(ctx, titleId), gameWindow(ctx, titleId));
    }

    static String startScene(Context ctx, String titleId) {
        List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(titleId));
        if (presets.isEmpty()) return sceneRes(ctx, titleId); // no presets: the stored scene resolution
        return ResPresets.scene(presets, resolutionChoice(ctx, titleId), sceneRes(ctx, titleId));
    }

    // The game's render setting from its window, render percent and quality.
    static Profile.Render render(Context ctx, Profile p, String titleId) {
        // -1 marks an unset percent or quality for renderSetting.
        return p.renderSetting(gameWindow(ctx, titleId), of(ctx).getInt(
                gameKey("render_pct", titleId), -1), of(ctx).getInt(gameKey("gfx_quality", titleId), -1));
    }

    static void render(Context ctx, String titleId, Profile.Render render) {
        // The window, percent and quality are written together in one commit.
        of(ctx).edit().putString(gameKey("window", titleId), render.out)
                .putInt(gameKey("render_pct", titleId), render.pct)
                .putInt(gameKey("gfx_quality", titleId), render.quality ? 1 : 0).commit();
    }

    // Devices with at most 12 GB of memory, or unknown memory, count as low on RAM.
    static boolean lowRam(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, memory is unknown, and unknown counts as low.
        if (am == null) return true;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // 12L keeps the arithmetic in long: 12 × 1024³ = 12,884,901,888 bytes, which is past the
        // int range.
        return mi.totalMem <= 12L * 1024 * 1024 * 1024;
    }

    // Frame-rate caps; 0 = off.
    static final int[] FPS_CAPS = {0, 60, 30, 20, 15};

    // Snaps a cap down to the nearest offered one; 0 or less passes through.
    static int capOf(int fps) {
        // Zero and negatives come back unchanged, so an unset -1 stays -1 and callers can tell it
        // apart from 0 (off).
        if (fps <= 0) return fps;
        int best = 0;
        // For example, 45 gives 30 and 100 gives 60. A value of 10 gives 0 (off), because no
        // offered cap fits under it.
        for (int c : FPS_CAPS) if (c > 0 && c <= fps && c > best) best = c;
        return best;
    }

    static int fpsCap(Context ctx) {
        return capOf(of(ctx).getInt("fps_cap", -1));
    }

    static void fpsCap(Context ctx, int fps) {
        of(ctx).edit().putInt("fps_cap", fps).commit();
    }

    // Per-game cap, else the recommendation (not for limited games), else the
    // global cap. A stored cap snaps down via capOf.
    static int fpsCap(Context ctx, String titleId) {
        // Limited games skip the recommendation here, because paceCap handles their cap.
        Integer recommended = limited(titleId) ? null : recCap(ctx, titleId);
        return capOf(of(ctx).getInt(gameKey("fps_cap", titleId),
                recommended != null ? recommended : fpsCap(ctx)));
    }

    static boolean chosenFpsCap(Context ctx, String titleId) {
        // This is also true when only a recommendation exists and the game has no stored cap.
        return ownFpsCap(ctx, titleId) || recCap(ctx, titleId) != null;
    }

    // Per-game own-rate flag, off by default; written only when it changes.
    static boolean ownRate(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("own_rate", titleId), false);
    }

    static void ownRate(Context ctx, String titleId, boolean v) {
        // An unchanged value skips the write.
        if (ownRate(ctx, titleId) != v) of(ctx).edit().putBoolean(gameKey("own_rate", titleId), v).commit();
    }

    static void fpsCap(Context ctx, String titleId, Integer fps) {
        if (fps == null) of(ctx).edit().remove(gameKey("fps_cap", titleId)).commit();
        else of(ctx).edit().putInt(gameKey("fps_cap", titleId), fps).commit();
    }

    static boolean ownFpsCap(Context ctx, String titleId) {
        return of(ctx).contains(gameKey("fps_cap", titleId));
    }

    // Motion sensitivity as a percent, per game; MOTION_DEFAULT indexes 50%.
    static final int[] MOTION_PCT = {10, 20, 30, 40, 50, 60, 75, 100, 125, 150};
    static final String[] MOTION_NAMES = {
        "10%", "20%", "30%", "40%", "50%", "60%", "75%", "100%", "125%", "150%"};
    static final int MOTION_DEFAULT = 4;
    // The theme picker: 0 Follow the system, 1 Light, 2 Dark.
    static final String[] THEME_NAMES = {"Follow the system", "Light", "Dark"};

    static boolean ownMotionSens(Context ctx, String titleId) {
        return of(ctx).contains(gameKey("motion_pct", titleId));
    }

    static int motionSens(Context ctx, String titleId) {
        // The slot nearest to the stored percent.
        int pct = of(ctx).getInt(gameKey("motion_pct", titleId), MOTION_PCT[MOTION_DEFAULT]);
        int best = MOTION_DEFAULT;
        for (int i = 0; i < MOTION_PCT.length; i++)
            if (Math.abs(MOTION_PCT[i] - pct) < Math.abs(MOTION_PCT[best] - pct)) best = i;
        return best;
    }

    static float motionFactor(Context ctx, String titleId) {
        return MOTION_PCT[motionSens(ctx, titleId)] / 100f;
    }

    static void motionSens(Context ctx, String titleId, Integer idx) {
        SharedPreferences.Editor edit = of(ctx).edit();
        String k = gameKey("motion_pct", titleId);
        (idx == null ? edit.remove(k) : edit.putInt(k, MOTION_PCT[idx])).commit();
    }

    // Pause on return, on by default.
    static boolean pauseOnReturn(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("pause_return", titleId), true);
    }

    static void pauseOnReturn(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("pause_return", titleId), on).commit();
    }

    // Whether the profile lists layers that can be skipped.
    static boolean skipLayersGame(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && !p.skipLayers.isEmpty();
    }

    static String skipLayersKeys(String titleId) {
        Profile p = Profile.of(titleId);
        return p == null ? "" : p.skipLayers;
    }

    // The player's choice first, the recommendation second, plain false last.
    static boolean skipLayers(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("vk_skip_layers", titleId),
                Recommend.bool(rec(ctx, titleId, "skip_layers"), false));
    }

    static void skipLayers(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("vk_skip_layers", titleId), on).commit();
    }

    static Set<String> modsOff(Context ctx, String titleId) {
        return Mods.decodeOff(of(ctx).getString(gameKey("mods_off", titleId), ""));
    }

    static void modOff(Context ctx, String titleId, String relPath, boolean on) {
        Set<String> off = modsOff(ctx, titleId);
        // A true value adds relPath to the off set and false removes it. The whole set is then
        // encoded again and written.
        if (on) off.add(relPath);
        else off.remove(relPath);
        of(ctx).edit().putString(gameKey("mods_off", titleId), Mods.encodeOff(off)).commit();
    }

    // Cheats are opt-in (off by default).
    static boolean cheatsGame(String titleId) {
        Profile p = Profile.of(titleId);
        return p != null && p.cheats;
    }

    static boolean cheats(Context ctx, String titleId) {
        // The stored flag is ignored unless the profile allows cheats.
        return cheatsGame(titleId) && of(ctx).getBoolean(gameKey("cheats", titleId), false);
    }

    static void cheats(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("cheats", titleId), on).commit();
    }

    static Set<String> cheatsOn(Context ctx, String titleId) {
        return Cheats.decodeOn(of(ctx).getString(gameKey("cheats_on", titleId), ""));
    }

    static void cheatsOn(Context ctx, String titleId, Set<String> codes) {
        of(ctx).edit().putString(gameKey("cheats_on", titleId), Cheats.encodeOn(codes)).commit();
    }

    static void cheatOn(Context ctx, String titleId, String code, boolean on) {
        Set<String> codes = cheatsOn(ctx, titleId);
        if (on) codes.add(code);
        else codes.remove(code);
        cheatsOn(ctx, titleId, codes);
    }

    // Instanced draws, per game, off by default.
    static boolean instancedDraws(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("vk_instance", titleId), false);
    }

    static void instancedDraws(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("vk_instance", titleId), on).commit();
    }

    // Asynchronous pipeline creation, on by default.
    static boolean psoAsync(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("vk_pso_async", titleId), true);
    }

    static void psoAsync(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("vk_pso_async", titleId), on).commit();
    }

    // RAM saver, per game, off by default, with a separate strong flag.
    static boolean ramSaver(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("ram_saver", titleId), false);
    }

    static void ramSaver(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("ram_saver", titleId), on).commit();
    }

    static boolean ramSaverStrong(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("ram_saver_strong", titleId), false);
    }

    static void ramSaverStrong(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("ram_saver_strong", titleId), on).commit();
    }

    // The effective level: 0 off, 1 RAM saver, 2 strong.
    static int ramSaverLevel(Context ctx, String titleId) {
        // Strong wins even when the plain RAM saver flag is off.
        if (ramSaverStrong(ctx, titleId)) return 2;
        if (ramSaver(ctx, titleId)) return 1;
        return 0;
    }

    // Classic render passes, per game, off by default.
    static boolean classicPasses(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("vk_classic_rp", titleId), false);
    }

    static void classicPasses(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("vk_classic_rp", titleId), on).commit();
    }

    // FP16 precision, per game, off by default.
    static boolean fp16(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("vk_fp16", titleId), false);
    }

    static void fp16(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("vk_fp16", titleId), on).commit();
    }

    // Bifrost, per game, on by default.
    static boolean bifrost(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("bifrost", titleId), true);
    }

    static void bifrost(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("bifrost", titleId), on).commit();
    }

    // The companion drawer, per game, off by default.
    static boolean companionDrawer(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("companion_drawer", titleId), false);
    }

    static void companionDrawer(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("companion_drawer", titleId), on).commit();
    }

    // The companion stream mode per game and pad, 0 by default.
    static int companionStreamMode(Context ctx, String titleId, int pad) {
        // There is one key per pad index, for example "companion_stream_0@<titleId>".
        return of(ctx).getInt(gameKey("companion_stream_" + pad, titleId), 0);
    }

    static void companionStreamMode(Context ctx, String titleId, int pad, int mode) {
        of(ctx).edit().putInt(gameKey("companion_stream_" + pad, titleId), mode).commit();
    }

    // The stored per-game gpu_ts line; null when unset.
    static String gpuTs(Context ctx, String titleId) {
        return of(ctx).getString(gameKey("gpu_ts", titleId), null);
    }

    static void gpuTs(Context ctx, String titleId, String line) {
        put(ctx, gameKey("gpu_ts", titleId), line);
    }

    // ADB control, off by default; AdbControl decides whether it is allowed.
    static boolean adbControl(Context ctx) {
        return AdbControl.allowed(true, of(ctx).getBoolean("adb_control", false));
    }

    static void adbControl(Context ctx, boolean on) {
        of(ctx).edit().putBoolean("adb_control", on).commit();
    }

    // Keep the screen on while preparing a game, on by default.
    static boolean keepScreenPreparing(Context ctx) {
        return of(ctx).getBoolean("keep_screen_preparing", true);
    }

    static void keepScreenPreparing(Context ctx, boolean on) {
        of(ctx).edit().putBoolean("keep_screen_preparing", on).commit();
    }

    // Per-game language; null when none was picked.
    static String gameLang(Context ctx, String titleId) {
        return of(ctx).getString(gameKey("lang", titleId), null);
    }

    static void gameLang(Context ctx, String titleId, String code) {
        put(ctx, gameKey("lang", titleId), code);
    }

    // Whether the shader-update alert was dismissed for this version. Stored
    // per version, so a newer one alerts again.
    static boolean shaderUpdateDismissed(Context ctx, String titleId, String version) {
        // This is an exact string match, so any other version alerts again, including an older
        // one.
        return version.equals(of(ctx).getString(gameKey("shader_update_dismissed", titleId), ""));
    }

    static void dismissShaderUpdate(Context ctx, String titleId, String version) {
        put(ctx, gameKey("shader_update_dismissed", titleId), version);
    }

    // Clears the dismissal.
    static void undismissShaderUpdate(Context ctx, String titleId) {
        put(ctx, gameKey("shader_update_dismissed", titleId), null);
    }

    // The player's per-game env text.
    static String gameEnv(Context ctx, String titleId) {
        return of(ctx).getString(gameKey("env", titleId), "");
    }

    // The guest's layer build, on by default.
    static boolean layerBuild(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("layer_build", titleId), true);
    }

    static void layerBuild(Context ctx, String titleId, boolean on) {
        of(ctx).edit().putBoolean(gameKey("layer_build", titleId), on).commit();
    }

    // The per-game env, plus DM_VK_LAYER=0 when the layer build is off. The
    // stored env text is left as the player typed it.
    static String layerEnv(Context ctx, String titleId) {
        String user = gameEnv(ctx, titleId);
        if (layerBuild(ctx, titleId)) return user;
        // For example, "A=1" becomes "A=1\nDM_VK_LAYER=0", and an empty env becomes just
        // "DM_VK_LAYER=0".
        return (user.isEmpty() ? "" : user + "\n") + "DM_VK_LAYER=0";
    }

    // Whether the layer explanation has been shown.
    static boolean layerExplained(Context ctx, String titleId) {
        return of(ctx).getBoolean(gameKey("layer_explained", titleId), false);
    }

    static void markLayerExplained(Context ctx, String titleId) {
        of(ctx).edit().putBoolean(gameKey("layer_explained", titleId), true).commit();
    }

    static void gameEnv(Context ctx, String titleId, String env) {
        // The text is stored trimmed; blank or null text removes the key.
        put(ctx, gameKey("env", titleId), env == null || env.trim().isEmpty() ? null : env.trim());
    }

    private static void put(Context ctx, String key, String val) {
        // A null value removes the key, so each getter's default applies again.
        if (val == null) of(ctx).edit().remove(key).commit();
        else of(ctx).edit().putString(key, val).commit();
    }

    // The system-time override; empty = off.
    static String timeOverride(Context ctx) {
        return of(ctx).getString("time_override", "");
    }

    static void timeOverride(Context ctx, String raw) {
        // An empty string removes the key, which turns the override off.
        put(ctx, "time_override", raw == null || raw.isEmpty() ? null : raw);
    }

    // A picked folder per kind; null = the default location.
    static String folder(Context ctx, String kind) {
        return of(ctx).getString("folder_" + kind, null);
    }

    static void folder(Context ctx, String kind, String uri) {
        of(ctx).edit().putString("folder_" + kind, uri).commit();
    }

    // The old default save folder beside the data directory.
    static File oldSaveDefault(File dataDir, String gameKey) {
        // For example, a dataDir of /d/files gives /d/saves/<gameKey>. A relative dataDir is made
        // absolute first.
        return new File(dataDir.getAbsoluteFile().getParentFile(), "saves/" + gameKey);
    }

    // Where this game's saves were migrated from; null when nothing was migrated.
    static String migratedFrom(Context ctx, String titleId) {
        return of(ctx).getString(gameKey("save_migrated", titleId), null);
    }

    static void migratedFrom(Context ctx, String titleId, String archivedPath) {
        put(ctx, gameKey("save_migrated", titleId), archivedPath);
    }

    // The save-backups folder beside the data directory.
    static File backupsDir(File dataDir, String gameKey) {
        // For example, a dataDir of /d/files gives /d/save-backups/<gameKey>.
        return new File(dataDir.getAbsoluteFile().getParentFile(), "save-backups/" + gameKey);
    }

    // SHA-256 of the signing certificate an official build carries.
    static final String BUILD_SIGNER_SHA256 =
        "8f2ac4844150b68446bf3f69235c43ef456cdf22d35ab6d7743cd4ea2dc7a72c";

    // The build tag with the signer verdict: official only for a single
    // signer matching BUILD_SIGNER_SHA256.
    static String buildTag(Context ctx) {
        if (!BUILD_SIGNER_SHA256.isEmpty()) {
            String[] digests = signers(ctx);
            // Only exactly one signer can be official; no signers or several signers read as
            // unofficial. Hex case is ignored.
            boolean official = digests != null && digests.length == 1
                    && BUILD_SIGNER_SHA256.equalsIgnoreCase(digests[0]);
            return buildTag() + (official ? " \u00b7 official" : " \u00b7 unofficial build");
        }
        return Signer.tag(buildTag(), true, signers(ctx));
    }

    // The app's own signing certificate digests. A successful lookup is
    // memoized for the process.
    static synchronized String[] signers(Context ctx) {
        // The cached array is handed to every caller as the same instance, so callers must not
        // change it.
        if (signers != null) return signers;
        String[] digests;
        try {
            SigningInfo signingInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            // A null signingInfo gives an empty digest array rather than an error.
            Signature[] signatures = signingInfo == null ? new Signature[0]
                    : signingInfo.getApkContentsSigners();
            digests = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) digests[i] = Signer.sha256(signatures[i].toByteArray());
        } catch (PackageManager.NameNotFoundException error) {
            // A missing package gives an empty array, and that is cached like a real result.
            digests = new String[0];
        }
        return signers = digests;
    }

    static String signerId(Context ctx) {
        return Signer.shortId(signers(ctx));
    }

    static String buildId() {
        return Signer.buildId(true, "0.1.0-beta.2", "fbda687187bd", "", "main");
    }

    private static String buildTag() {
        return !"AoI Native".isEmpty()
                ? "AoI Native " + buildId()
                : Signer.buildTag(true, buildId());
    }

    // The game's window aspect override; null = none.
    static String aspect(Context ctx, String titleId) {
        return of(ctx).getString(gameKey("aspect", titleId), null);
    }

    static void aspect(Context ctx, String titleId, String aspect) {
        put(ctx, gameKey("aspect", titleId), aspect);
    }

    // The UI theme, an index into THEME_NAMES; 2 by default.
    static int theme(Context ctx) {
        return of(ctx).getInt("ui_theme", 2);
    }

    static void theme(Context ctx, int mode) {
        of(ctx).edit().putInt("ui_theme", mode).commit();
    }

    // UI sounds, on by default.
    static boolean uiSounds(Context ctx) {
        return of(ctx).getBoolean("ui_sounds", true);
    }

    static void uiSounds(Context ctx, boolean enabled) {
        of(ctx).edit().putBoolean("ui_sounds", enabled).commit();
    }

    // Snaps a cap down to a paced cap; 0 outside 1..59.
    static int paceOf(int cap) {
        // For example, 59 gives 45, 44 gives 40, 35 gives 30, and anything from 1 to 29 gives 20.
        // Zero, negatives and 60 or more give 0, which means off.
        if (cap <= 0 || cap >= 60) return 0;
        return cap >= 45 ? 45 : cap >= 40 ? 40 : cap >= 30 ? 30 : 20;
    }
}
