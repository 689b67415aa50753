/*
 * Keeps per-game upscaler settings in the preferences store, turns them into DM_VK_* environment
 * lines, and builds the radio groups and sliders that edit them. Reads resolve in layers: the
 * game's own key from Prefs.gameKey, then a recommendation where one applies, then the global
 * value, with out-of-range numbers replaced. Every per-game setter writes the preference first and
 * then calls push, which re-reads all settings and appends them as env lines to ctl.txt so a
 * running game sees the change. Games for which Prefs.dlssGame is true take a separate path
 * through DlssTune for both the lines and the UI rows.
 */
package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Per-game upscaler settings and the env lines that apply them. */
final class GameUpscaler {
    /**
     * ndsr_choice2 stores indices into this array, and NDSR, MODE_DEFAULT and MODE_FSR index it
     * too. Their order must stay in step, because reordering would change what saved choices mean.
     */
    static final String[] MODES = {
            "Nearest neighbor (fastest, blocky)",
            "Bilinear (fastest, softest)",
            "FSR 1 (sharp, fast; too bright on Qualcomm's driver in some games)",
            "Native (sharpest, slowest)",
            "SGSR 1 (sharp, fast, one pass)",
    };
    /** MODES → the overlay's DM_VK_NDSR value. */
    static final int[] NDSR = {3, 1, 2, 0, 4};
    /** The default entry of MODES and the one that is FSR. */
    static final int MODE_DEFAULT = 4, MODE_FSR = 2;

    /** DM_VK_NDSR_SHARP values, named by SHARP_NAMES. */
    static final float[] SHARPS = {-1f, 1f, 0.5f, 0.25f, 0f};
    static final String[] SHARP_NAMES = {"Off", "Softer", "Soft", "Default", "Max"};

    private GameUpscaler() {
    }

    /**
     * Global choice. A stored index outside 0..4, for example 7, falls back to MODE_DEFAULT, the
     * SGSR entry.
     */
    static int mode(Context context) {
        int m = Prefs.of(context).getInt("ndsr_choice2", MODE_DEFAULT);
        return m < 0 || m >= MODES.length ? MODE_DEFAULT : m;
    }

    /**
     * No range check here; mode(context) corrects bad values when reading. It does not push, since
     * it is not tied to one game.
     */
    static void modeDefault(Context context, int value) {
        Prefs.of(context).edit().putInt("ndsr_choice2", value).commit();
    }

    /**
     * True only for the game's own stored key, not when the value comes from a recommendation or
     * the global default.
     */
    static boolean ownMode(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("ndsr_choice2", title));
    }

    /** This game's choice when it has one, the recommended upscaler otherwise, then the
     * global default. */
    static int mode(Context context, String title) {
        // DLSS games skip the recommendation lookup, so they fall straight to the global choice.
        int recommended = Prefs.dlssGame(title) ? -1
                : Recommend.index(Recommend.UPSCALERS, Prefs.rec(context, title, "upscaler"));
        if (recommended < 0) recommended = mode(context);
        int own = Prefs.of(context).getInt(Prefs.gameKey("ndsr_choice2", title), recommended);
        // An own value out of range, say 9, yields the recommended or global index instead.
        return own < 0 || own >= MODES.length ? recommended : own;
    }

    /** Null removes only the game's value; the global default remains. */
    static void mode(Context context, String title, Integer value) {
        // The value is not range-checked; readers correct it. The write must come before push,
        // because push re-reads every setting from the store.
        if (value == null) Prefs.of(context).edit()
                .remove(Prefs.gameKey("ndsr_choice2", title)).commit();
        else Prefs.of(context).edit().putInt(Prefs.gameKey("ndsr_choice2", title), value).commit();
        push(context, title);
    }

    static float sharp(Context context) {
        // The 0.25f default equals SHARPS[3], so an unset value still matches a known entry.
        return Prefs.of(context).getFloat("ndsr_sharp", 0.25f);
    }

    static void sharpDefault(Context context, float value) {
        Prefs.of(context).edit().putFloat("ndsr_sharp", value).commit();
    }

    static boolean ownSharp(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("ndsr_sharp", title));
    }

    static float sharp(Context context, String title) {
        return Prefs.of(context).getFloat(Prefs.gameKey("ndsr_sharp", title), sharp(context));
    }

    /** Null removes only the game's value; the global default remains. */
    static void sharp(Context context, String title, Float value) {
        if (value == null) Prefs.of(context).edit()
                .remove(Prefs.gameKey("ndsr_sharp", title)).commit();
        else Prefs.of(context).edit().putFloat(Prefs.gameKey("ndsr_sharp", title), value).commit();
        push(context, title);
    }

    /**
     * Matches by exact float equality against SHARPS. Any other value, such as 0.3f, gets the
     * label at index 0, the same as -1f.
     */
    static String sharpName(float value) {
        for (int i = 0; i < SHARPS.length; i++)
            if (SHARPS[i] == value) return Tx.arr(R.array.arr_fsr_sharp)[i];
        return Tx.arr(R.array.arr_fsr_sharp)[0];
    }

    /** The name of the sharpness this game will use. */
    static String sharpName(Context context, String title) {
        return sharpName(sharp(context, title));
    }

    /**
     * Uses the same exact match as sharpName, so unknown values map to index 0.
     */
    static int sharpIndex(float value) {
        for (int i = 0; i < SHARPS.length; i++)
            if (SHARPS[i] == value) return i;
        return 0;
    }

    static boolean ownClarity(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("gsr2_clarity", title));
    }

    /** Motion clarity step for this game, 2 when none is set. */
    static int clarity(Context context, String title) {
        // The clarity count and CLARITY_DEFAULT are passed as the bound and the fallback for the
        // stored step.
        return DlssTune.clamp(Prefs.of(context).getInt(Prefs.gameKey("gsr2_clarity", title), 2),
                DlssTune.CLARITY_NAMES.length, DlssTune.CLARITY_DEFAULT);
    }

    /** Null removes the game's value. */
    static void clarity(Context context, String title, Integer value) {
        if (value == null) Prefs.of(context).edit()
                .remove(Prefs.gameKey("gsr2_clarity", title)).commit();
        else Prefs.of(context).edit().putInt(Prefs.gameKey("gsr2_clarity", title), value).commit();
        push(context, title);
    }

    static boolean ownDlssSharp(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("dlss_sharp", title));
    }

    static int dlssSharp(Context context, String title) {
        // The stored step defaults to 3 and is passed with the DlssTune sharpness count as the
        // bound and SHARP_DEFAULT as the fallback.
        return DlssTune.clamp(Prefs.of(context).getInt(Prefs.gameKey("dlss_sharp", title), 3),
                DlssTune.SHARPS.length, DlssTune.SHARP_DEFAULT);
    }

    static void dlssSharp(Context context, String title, Integer value) {
        if (value == null) Prefs.of(context).edit()
                .remove(Prefs.gameKey("dlss_sharp", title)).commit();
        else Prefs.of(context).edit().putInt(Prefs.gameKey("dlss_sharp", title), value).commit();
        push(context, title);
    }

    static boolean ownDlssMode(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("dlss_mode", title));
    }

    /** The DLSS quality preset for this game. Defaults to the recommended preset, else the first. */
    static int dlssMode(Context context, String title) {
        // The recommendation is looked up in DLSS_MODES; when it is not found, preset index 0 is
        // used.
        int recommended = Recommend.index(Recommend.DLSS_MODES,
                Prefs.rec(context, title, "upscaler"));
        if (recommended < 0) recommended = 0;
        // The bound is the localized preset list that the radio rows are built from, and the
        // recommendation is the fallback for an invalid stored value.
        return DlssTune.clamp(Prefs.of(context).getInt(Prefs.gameKey("dlss_mode", title), recommended),
                Tx.arr(R.array.arr_dlss_modes).length, recommended);
    }

    /** Null removes the game's value. */
    static void dlssMode(Context context, String title, Integer value) {
        if (value == null) Prefs.of(context).edit()
                .remove(Prefs.gameKey("dlss_mode", title)).commit();
        else Prefs.of(context).edit().putInt(Prefs.gameKey("dlss_mode", title), value).commit();
        push(context, title);
    }

    static boolean ownScreen(Context context, String title) {
        return Prefs.of(context).contains(Prefs.gameKey("screen_scale", title));
    }

    /** Logical-resolution scale stored for this game, or null when nothing is set. */
    static Integer storedScreen(Context context, String title) {
        // contains is checked first, so the -1 fallback is never reached and null always means
        // unset.
        return ownScreen(context, title)
                ? Prefs.of(context).getInt(Prefs.gameKey("screen_scale", title), -1) : null;
    }

    /** Resolved scale for display, steppers and recommendations: the stored value, or
     * the upscaler default when none is set. */
    static int screen(Context context, String title) {
        // Null passes through when nothing is stored, so DlssTune picks the value from the
        // resolved upscaler mode.
        return DlssTune.screen(storedScreen(context, title), mode(context, title));
    }

    /** What applies when the game has nothing set: the default for this upscaler. */
    static int screenDefault(Context context, String title) {
        return DlssTune.screenOf(mode(context, title));
    }

    /** Null clears the game's value instead of storing the upscaler default. */
    static void screen(Context context, String title, Integer value) {
        // Removing the key, rather than storing the default, leaves screen() to derive the value
        // from whichever upscaler is current.
        if (value == null) Prefs.of(context).edit()
                .remove(Prefs.gameKey("screen_scale", title)).commit();
        else Prefs.of(context).edit().putInt(Prefs.gameKey("screen_scale", title), value).commit();
        push(context, title);
    }

    /** Env lines that configure the upscaler for this game. */
    static List<String> lines(Context context, String title) {
        // Mode and sharpness are resolved before the DLSS branch because DlssTune.lines takes them
        // too.
        int mode = mode(context, title);
        float sharp = sharp(context, title);
        if (Prefs.dlssGame(title)) return DlssTune.lines(dlssMode(context, title),
                clarity(context, title), dlssSharp(context, title), mode, sharp,
                storedScreen(context, title));
        // Example: FSR (index 2) with sharpness 0.5 gives DM_VK_NDSR=2, DM_VK_NDSR_SHARP=0.5,
        // DM_VK_FSR=1, DM_VK_FSR_SHARP=0.5 and DM_VK_PRESENT_NEAREST=0. Nearest neighbor (index 0)
        // maps to 3 and so sets PRESENT_NEAREST=1.
        return Arrays.asList(
                "DM_VK_NDSR=" + NDSR[mode],
                "DM_VK_NDSR_SHARP=" + sharp,
                "DM_VK_FSR=" + (mode == MODE_FSR ? 1 : 0),
                "DM_VK_FSR_SHARP=" + sharp,
                "DM_VK_PRESENT_NEAREST=" + (NDSR[mode] == 3 ? 1 : 0));
    }

    static void env(Context context, String title, List<String> env) {
        // Adds to the caller's list in place rather than returning a new one.
        env.addAll(lines(context, title));
    }

    /** Appends this game's tuning as env lines to ctl.txt so a running game can pick it up.
     * A failed write is noted; the setting still applies at the next start. */
    private static void push(Context context, String title) {
        File bridge = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when that storage is unavailable; the change then lives
        // only in preferences.
        if (bridge == null) return;
        // Opened in append mode, so each change adds a block after earlier ones instead of
        // replacing the file.
        try (FileWriter out = new FileWriter(
                new File(bridge, "ctl.txt"), true)) {
            // DLSS games send DlssTune.ctlLines rather than their launch lines; other games resend
            // the same lines used at start.
            List<String> lines = Prefs.dlssGame(title)
                    ? DlssTune.ctlLines(dlssMode(context, title), clarity(context, title),
                    dlssSharp(context, title), mode(context, title),
                    sharp(context, title), storedScreen(context, title))
                    : lines(context, title);
            StringBuilder text = new StringBuilder();
            // Each line gets an "env " prefix and its own newline, so DM_VK_FSR=1 becomes env
            // DM_VK_FSR=1.
            for (String line : lines) text.append("env ").append(line).append('\n');
            out.write(text.toString());
        } catch (IOException e) {
            // The preference was already committed, so only the live update is lost.
            Native.note("[RED] game upscaler: the setting could not be sent to the game (" + e.getMessage()
                    + "); it applies at the next start");
        }
    }

    /** The upscaler section is shown while the native status is non-zero, or once this
     * game has reported a positive status before. */
    static boolean shown(Context context, String title) {
        // Only a positive status is remembered. A negative one shows the section now without
        // setting the flag.
        int status = Native.ndsrStatus();
        String key = Prefs.gameKey("ndsr_seen", title);
        // The flag is written only while it is still false.
        if (status > 0 && !Prefs.of(context).getBoolean(key, false))
            Prefs.of(context).edit().putBoolean(key, true).apply();
        return status != 0 || Prefs.of(context).getBoolean(key, false);
    }

    static void rows(Context context, String title, LinearLayout box) {
        if (Prefs.dlssGame(title)) {
            dlssRows(context, title, box);
            return;
        }
        TextView label = new TextView(context);
        label.setText(Tx.s(R.string.common_upscaler));
        label.setPadding(0, 24, 0, 0);
        box.addView(label);

        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < MODES.length; i++) {
            RadioButton radio = new RadioButton(context);
            radio.setText(MODES[i]);
            // The id is 3100 plus the MODES index, so the listener recovers the index by
            // subtracting 3100. The other groups start at 3200, 3300, 3400 and 3500.
            radio.setId(3100 + i);
            group.addView(radio);
            // Initial checks happen before any listener is attached, so building the rows stores
            // nothing and does not push.
            if (i == mode(context, title)) radio.setChecked(true);
        }
        box.addView(group);

        // Sharpness is shown only under FSR.
        TextView sharpLabel = new TextView(context);
        sharpLabel.setText(Tx.s(R.string.common_fsr_sharpness));
        box.addView(sharpLabel);
        RadioGroup sharpGroup = new RadioGroup(context);
        sharpGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < SHARPS.length; i++) {
            RadioButton radio = new RadioButton(context);
            radio.setText(Tx.arr(R.array.arr_fsr_sharp)[i]);
            radio.setId(3200 + i);
            sharpGroup.addView(radio);
            if (SHARPS[i] == sharp(context, title)) radio.setChecked(true);
        }
        // Subtracting 3200 from the id gives the SHARPS index, and that value is stored for this
        // game and pushed.
        sharpGroup.setOnCheckedChangeListener((g, id) -> sharp(context, title, SHARPS[id - 3200]));
        box.addView(sharpGroup);

        Runnable showSharp = () -> {
            // mode() re-reads the stored choice, so after a change this reflects the new
            // selection.
            int vis = mode(context, title) == MODE_FSR ? LinearLayout.VISIBLE : LinearLayout.GONE;
            sharpLabel.setVisibility(vis);
            sharpGroup.setVisibility(vis);
        };
        showSharp.run();

        group.setOnCheckedChangeListener((g, id) -> {
            // Stores and pushes first so that showSharp then sees the new mode.
            mode(context, title, id - 3100);
            showSharp.run();
        });
    }

    /** Screen scaling choice plus the sharpness used with it. */
    static void screenRows(Context context, String title, LinearLayout box) {
        TextView label = new TextView(context);
        label.setText(Tx.s(R.string.common_screen_scaling));
        label.setPadding(0, 24, 0, 0);
        box.addView(label);
        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < DlssTune.SCREEN_NAMES.length; i++) {
            RadioButton radio = new RadioButton(context);
            radio.setText(Tx.arr(R.array.arr_screen_scale)[i]);
            radio.setId(3400 + i);
            group.addView(radio);
            // screen() returns the resolved scale, so a game with nothing stored shows its
            // upscaler default as checked.
            if (i == screen(context, title)) radio.setChecked(true);
        }
        box.addView(group);
        // Sharpness is shown only for scales that use it.
        TextView sharpLabel = new TextView(context);
        sharpLabel.setText(Tx.s(R.string.common_screen_sharpness));
        box.addView(sharpLabel);
        RadioGroup sharpGroup = new RadioGroup(context);
        sharpGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < SHARPS.length; i++) {
            RadioButton radio = new RadioButton(context);
            radio.setText(Tx.arr(R.array.arr_fsr_sharp)[i]);
            radio.setId(3500 + i);
            sharpGroup.addView(radio);
            if (SHARPS[i] == sharp(context, title)) radio.setChecked(true);
        }
        // Writes the same per-game sharpness key as the FSR rows, so both groups edit one value.
        sharpGroup.setOnCheckedChangeListener((g, id) -> sharp(context, title, SHARPS[id - 3500]));
        box.addView(sharpGroup);
        Runnable show = () -> {
            int vis = DlssTune.showsScreenSharp(screen(context, title))
                    ? LinearLayout.VISIBLE : LinearLayout.GONE;
            sharpLabel.setVisibility(vis);
            sharpGroup.setVisibility(vis);
        };
        show.run();
        group.setOnCheckedChangeListener((g, id) -> {
            // The index is stored as the game's own value even when it equals the default.
            screen(context, title, id - 3400);
            show.run();
        });
    }

    /** Preset choice plus the clarity and sharpness sliders, each shown when the preset uses it. */
    private static void dlssRows(Context context, String title, LinearLayout box) {
        TextView label = new TextView(context);
        label.setText(Tx.s(R.string.common_upscaler));
        label.setPadding(0, 24, 0, 0);
        box.addView(label);
        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < Tx.arr(R.array.arr_dlss_modes).length; i++) {
            RadioButton radio = new RadioButton(context);
            radio.setText(Tx.arr(R.array.arr_dlss_modes)[i]);
            radio.setId(3300 + i);
            group.addView(radio);
            if (i == dlssMode(context, title)) radio.setChecked(true);
        }
        box.addView(group);

        TextView clarityLabel = new TextView(context);
        box.addView(clarityLabel);
        // The slider is added directly after clarityLabel, and show depends on that order to find
        // it.
        box.addView(StepSlider.view(context, Tx.s(R.string.game_motion_clarity),
                DlssTune.clarityNames(), clarity(context, title), "Steady", "Clear",
                clarityLabel::setText, value -> clarity(context, title, value)));

        // One sharpness slider for all presets; its title follows the preset.
        TextView sharpLabel = new TextView(context);
        box.addView(sharpLabel);
        // The label callback swaps in the current preset's title and keeps the value text from its
        // colon on.
        View sharpSlider = StepSlider.view(context, DlssTune.sharpTitle(dlssMode(context, title)),
                DlssTune.sharpNames(), dlssSharp(context, title),
                Tx.s(R.string.game_softer), Tx.s(R.string.game_sharper),
                value -> sharpLabel.setText(DlssTune.sharpTitle(dlssMode(context, title))
                        + value.substring(value.indexOf(':'))),
                value -> dlssSharp(context, title, value));
        box.addView(sharpSlider);

        Runnable show = () -> {
            int mode = dlssMode(context, title);
            int clar = DlssTune.showsClarity(mode) ? LinearLayout.VISIBLE : LinearLayout.GONE;
            int sharp = DlssTune.showsSharp(mode) ? LinearLayout.VISIBLE : LinearLayout.GONE;
            clarityLabel.setVisibility(clar);
            // Finds the clarity slider as the child right after clarityLabel, because no reference
            // to it was kept.
            box.getChildAt(box.indexOfChild(clarityLabel) + 1).setVisibility(clar);
            sharpLabel.setVisibility(sharp);
            sharpSlider.setVisibility(sharp);
            // Rewrites the label so its title follows a preset change, not only slider moves.
            sharpLabel.setText(StepSlider.title(DlssTune.sharpTitle(mode), DlssTune.sharpNames(),
                    dlssSharp(context, title)));
        };
        show.run();
        group.setOnCheckedChangeListener((g, id) -> {
            // Subtracting 3300 gives the preset index, which is stored and pushed before show
            // re-reads it.
            dlssMode(context, title, id - 3300);
            show.run();
        });
    }

}
