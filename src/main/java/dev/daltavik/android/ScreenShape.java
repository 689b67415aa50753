package dev.daltavik.android;

/**
 * The shape of the display, judged relative to 16:9.
 */
final class ScreenShape {

    /** A ratio within this fraction of 16:9 counts as 16:9. */
    static final double NEAR_169 = 0.04;

    /** The widest ratio returned. */
    static final double MAX = 3.99;

    /** The narrowest ratio returned. */
    static final double MIN = 0.8;

    /** The choice name for stretching to the screen's shape. */
    static final String CHOICE = "screen";

    private ScreenShape() {}

    /**
     * The screen's ratio as {@code "w:h"} in lowest terms, or null for an
     * invalid size or a screen near enough 16:9. A ratio below {@link #MIN}
     * is returned as {@code "4:5"}, one above {@link #MAX} as
     * {@code "399:100"}.
     *
     * @param portrait when set, a taller-than-wide size is measured turned on
     *                 its side.
     */
    static String ratio(int width, int height, boolean portrait) {
        if (width <= 0 || height <= 0) return null;
        // With portrait set the ratio is never below 1, so MIN only applies when portrait is
        // false.
        if (portrait && width < height) { int t = width; width = height; height = t; }
        double r = width / (double) height;
        // 1920x1080 gives exactly 1, so null. 16:10 (1.6 / 1.778 = 0.9) is 0.1 off and is kept.
        if (Math.abs(r / (16.0 / 9) - 1) < NEAR_169) return null;
        if (r < MIN) return "4:5";
        if (r > MAX) return "399:100";
        // For example, 2400x1080 has gcd 120 and gives "20:9".
        int d = gcd(width, height);
        return (width / d) + ":" + (height / d);
    }

    /**
     * The ratio for a shape narrower than 16:9: null for null or a ratio of
     * 16:9 and wider, {@code "1:1"} for one taller than wide, else the ratio
     * itself.
     */
    static String tall(String aspect) {
        if (aspect == null) return null;
        int colon = aspect.indexOf(':');
        // aspect must hold a ':'. "4:3" (1.33) is returned as it is, while "9:16" (0.56) becomes
        // "1:1".
        double ratio = Double.parseDouble(aspect.substring(0, colon))
                / Double.parseDouble(aspect.substring(colon + 1));
        if (ratio >= 16.0 / 9) return null;
        return ratio < 1 ? "1:1" : aspect;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
