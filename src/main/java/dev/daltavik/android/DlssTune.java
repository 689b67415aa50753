/*
 * Turns menu indexes for upscaling mode, clarity, sharpness, upscaler and screen scaling into
 * display names and KEY=value lines with DM_VK_ keys. Most entry points pass indexes through
 * clamp, so out-of-range values fall back to a default instead of failing. clarityName and
 * sharpName index their arrays directly and need in-range values. The six-argument lines adds a
 * screen-scaling key and takes its values from the screen choice, while the five-argument form
 * derives them from the upscaler alone.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Pure game-tuning values. */
final class DlssTune {
    private DlssTune() {
    }

    static final int MODE_GSR2 = 0;
    /**
     * Out-of-range modes clamp to GSR 2.
     */
    static final int MODE_DEFAULT = MODE_GSR2;

    /**
     * SCREEN_ values index both SCREEN_NAMES and SCREEN_KEYS, so all three must stay in the same
     * order.
     */
    static final int SCREEN_NEAREST = 0;
    static final int SCREEN_BILINEAR = 1;
    static final int SCREEN_BICUBIC = 2;
    static final int SCREEN_FSR1 = 3;
    static final int SCREEN_SGSR1 = 4;
    static final int SCREEN_DEVICE = 5;

    static final String[] CLARITY_NAMES =
            {"Steadiest", "Steady", "Balanced", "Clear", "Clearest"};
    static final String[] CLARITY_NOTES =
            {"", "", "", "", " (may flicker in combat)"};
    static final int CLARITY_DEFAULT = 2;

    static String clarityName(int clarity) {
        // Callers must pass 0 to 4, since the index is not clamped; each name goes to Words.s with
        // its English text, and index 4 adds the flicker note the same way.
        return Words.s(
                new String[]{
                        "game_clarity_steadiest", "game_clarity_steady", "game_clarity_balanced",
                        "game_clarity_clear", "game_clarity_clearest"
                }[clarity], CLARITY_NAMES[clarity])
                + (clarity == 4
                        ? Words.s("game_clarity_may_flicker", " (may flicker in combat)")
                        : CLARITY_NOTES[clarity]);
    }

    static String[] clarityNames() {
        String[] names = new String[CLARITY_NAMES.length];
        for (int i = 0; i < names.length; i++)
            names[i] = clarityName(i);
        return names;
    }

    /**
     * Sharpness steps selected by menu index; the default index 3 selects 15.
     */
    static final int[] SHARPS = {0, 5, 10, 15, 20, 25, 30};
    static final int SHARP_DEFAULT = 3;

    static String sharpName(int v) {
        // Step 0 shows the off text, any other step its number.
        return SHARPS[v] == 0
                ? Words.s("game_off", "Off")
                : String.valueOf(SHARPS[v]);
    }

    static String[] sharpNames() {
        String[] names = new String[SHARPS.length];
        for (int i = 0; i < names.length; i++)
            names[i] = sharpName(i);
        return names;
    }

    static boolean showsClarity(int mode) {
        // Only GSR 2 shows clarity; an out-of-range mode clamps to GSR 2 and so shows it too.
        return clamp(mode, MODE_NAMES.length, MODE_DEFAULT) == MODE_GSR2;
    }

    static boolean showsSharp(int mode) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        // Bilinear mode, index 2, has no sharpness control.
        return m == MODE_GSR2 || m == MODE_FSR1 || m == MODE_FSR3;
    }

    static String sharpTitle(int mode) {
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        if (m == MODE_FSR1)
            return Words.s("common_fsr_sharpness", "FSR sharpness");
        if (m == MODE_FSR3)
            return Words.s("game_sharpness", "Sharpness");
        return Words.s("game_temporal_sharpness", "Temporal sharpness");
    }

    static final int UPSCALER_COUNT = 5;
    static final int UPSCALER_DEFAULT = 4;

    static final int PRESENT_FSR = 0;
    static final int PRESENT_BILINEAR = 1;
    static final int PRESENT_NEAREST = 2;

    static int presentOf(int upscaler) {
        // Upscaler 0 gives nearest, 1 and 3 bilinear, and 2, 4 or any out-of-range value FSR.
        switch (clamp(upscaler, UPSCALER_COUNT, UPSCALER_DEFAULT)) {
            case 0: return PRESENT_NEAREST;
            case 1: return PRESENT_BILINEAR;
            case 3: return PRESENT_BILINEAR;
            default: return PRESENT_FSR;
        }
    }

    static boolean screenValid(Integer screen) {
        return screen != null && screen >= 0 && screen < SCREEN_NAMES.length;
    }

    static int screenOf(int upscaler) {
        // Same indexes as presentOf, except that 2 maps to FSR 1 and 4 or out of range to SGSR 1.
        switch (clamp(upscaler, UPSCALER_COUNT, UPSCALER_DEFAULT)) {
            case 0: return SCREEN_NEAREST;
            case 1: return SCREEN_BILINEAR;
            case 2: return SCREEN_FSR1;
            case 3: return SCREEN_BILINEAR;
            default: return SCREEN_SGSR1;
        }
    }

    /**
     * A valid explicit screen choice wins over the one derived from the upscaler.
     */
    static int screen(Integer screen, int upscaler) {
        return screenValid(screen) ? screen : screenOf(upscaler);
    }

    static boolean showsScreenSharp(int screen) {
        return screen == SCREEN_FSR1;
    }

    /**
     * Indexes into MODE_NAMES; bilinear at index 2 has no constant here.
     */
    static final int MODE_FSR1 = 1;
    static final int MODE_FSR3 = 3;

    static final String[] MODE_NAMES = {
        "GSR 2 (smooth images)",
        "FSR 1 (sharp, fast)",
        "Bilinear (fastest, softest)",
        "FSR 3.1 (sharp, steady)"
    };

    /**
     * Value written as DM_VK_DLSS for each MODE_NAMES index: mode 0 gives 3, mode 3 gives 4.
     */
    static final int[] MODE_DLSS = {3, 2, 1, 4};

    static final String[] SCREEN_NAMES = {
        "Nearest neighbor", "Bilinear", "Bicubic", "FSR 1", "SGSR 1", "Device (power saving)"
    };

    static final String[] SCREEN_KEYS =
            {"nearest", "bilinear", "bicubic", "fsr1", "sgsr1", "device"};

    static List<String> lines(int mode, int clarity, int sharp, int upscaler, float fsr) {
        int p = presentOf(upscaler);
        List<String> out = new ArrayList<>();
        out.add("DM_VK_DLSS=" + MODE_DLSS[clamp(mode, MODE_NAMES.length, MODE_DEFAULT)]);
        out.addAll(lines(clarity, sharp));
        // Presentation comes from the upscaler alone: FSR sets DM_VK_FSR, nearest sets
        // DM_VK_PRESENT_NEAREST, bilinear leaves both 0.
        out.add("DM_VK_FSR=" + (p == PRESENT_FSR ? 1 : 0));
        out.add("DM_VK_FSR_SHARP=" + fsr);
        out.add("DM_VK_PRESENT_NEAREST=" + (p == PRESENT_NEAREST ? 1 : 0));
        return out;
    }

    static List<String> lines(int mode, int clarity, int sharp, int upscaler, float fsr, Integer screen) {
        // Falls back to the five-argument form, without DM_VK_PRESENT_SCALE, only when no valid
        // screen is given and the upscaler would not pick SGSR 1. Example: a null screen with
        // upscaler 4 stays here and writes DM_VK_FSR=0 and DM_VK_PRESENT_SCALE=sgsr1, where the
        // five-argument form would write DM_VK_FSR=1.
        if (!screenValid(screen) && screenOf(upscaler) != SCREEN_SGSR1)
            return lines(mode, clarity, sharp, upscaler, fsr);
        int m = clamp(mode, MODE_NAMES.length, MODE_DEFAULT);
        int s = screen(screen, upscaler);
        List<String> out = new ArrayList<>();
        out.add("DM_VK_DLSS=" + MODE_DLSS[m]);
        out.addAll(lines(clarity, sharp));
        out.add("DM_VK_FSR=" + (s == SCREEN_FSR1 ? 1 : 0));
        out.add("DM_VK_FSR_SHARP=" + fsr);
        out.add("DM_VK_PRESENT_NEAREST=" + (s == SCREEN_NEAREST ? 1 : 0));
        out.add("DM_VK_PRESENT_SCALE=" + SCREEN_KEYS[s]);
        return out;
    }

    static List<String> ctlLines(int mode, int clarity, int sharp, int upscaler, float fsr, Integer screen) {
        List<String> out = new ArrayList<>(lines(mode, clarity, sharp, upscaler, fsr, screen));
        // Makes the scale key always present, with an empty value when no screen scaling applies.
        if (out.stream().noneMatch(line -> line.startsWith("DM_VK_PRESENT_SCALE=")))
            out.add("DM_VK_PRESENT_SCALE=");
        return out;
    }

    static List<String> lines(int clarity, int sharp) {
        int c = clamp(clarity, CLARITY_NAMES.length, CLARITY_DEFAULT);
        // Out-of-range clarity falls back to 2 and sharpness to index 3.
        int sv = SHARPS[clamp(sharp, SHARPS.length, SHARP_DEFAULT)];
        return Arrays.asList(
                "DM_VK_GSR2_CLARITY=" + c,
                "DM_VK_DLSS_SHARP=" + sv,
                "DM_VK_FSR3_SHARP"
                        + "=" + String.format(Locale.ROOT, "%.2f", sv / 30f));
    }

    static int clamp(int v, int length, int fallback) {
        // Example: clamp(7, 5, 4) gives 4, clamp(2, 5, 4) gives 2.
        return v >= 0 && v < length ? v : fallback;
    }
}
