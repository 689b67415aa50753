package dev.daltavik.android;

// Pure decision logic: whether a screen of the given size should be held in fixed landscape.
final class GameOrientation {
    private GameOrientation() {}

    // Smallest width in dp below which a screen does not count as large.
    static final int LARGE_SW_DP = 600;
    // Longer:shorter edge ratio at or above which a screen is held in landscape regardless of size.
    static final float NEAR_SQUARE = 1.25f;

    // An override of true disables the fixed landscape.
    static boolean fixedLandscape(int width, int height, float density, boolean override) {
        // An override of true always returns false.
        return !override && fixedLandscape(width, height, density);
    }

    // Sizes are in pixels. Invalid input counts as fixed; otherwise only a large screen
    // (smallest width at least LARGE_SW_DP dp) that is near-square stays free.
    static boolean fixedLandscape(int width, int height, float density) {
        if (width <= 0 || height <= 0 || density <= 0) return true;
        int shorter = Math.min(width, height);
        int longer = Math.max(width, height);
        // For example, 1080×2400 at density 2.625 is about 411 dp, so it stays fixed. 1600×2560 at
        // density 2 is 800 dp but has a 1.6 ratio, so it stays fixed. 2000×2400 at density 2 has a
        // 1.2 ratio, so it is free.
        return shorter / density < LARGE_SW_DP
            || longer / (float) shorter >= NEAR_SQUARE;
    }
}
