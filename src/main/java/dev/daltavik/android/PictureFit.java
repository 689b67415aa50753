package dev.daltavik.android;

/** The game picture's size and its frame in the view. */
final class PictureFit {
    /** The smallest picture, in percent of the fitted one. */
    private static final int MIN = 50;
    /** Sizes go in steps of this many percent. */
    private static final int STEP = 5;

    private PictureFit() {}

    /** A picture size setting as a valid one: 50 to 100 percent, in steps of 5. */
    static int size(int setting) {
        int clamped = Math.max(MIN, Math.min(100, setting));
        return Math.round(clamped / (float) STEP) * STEP;
    }

    /**
     * The picture's frame as fractions of the view, {x, y, width, height}: fitted
     * into the view keeping its aspect (width over height), or filling it when
     * stretched, then scaled to size percent, and placed in the free space
     * (place 0 is the left or top edge, 1 the right or bottom one).
     */
    static float[] rect(int viewW, int viewH, float placeX, float placeY, boolean stretch,
                        int size, float aspect) {
        float w = 1, h = 1;
        if (!stretch && aspect > 0 && viewW > 0 && viewH > 0) {
            float view = viewW / (float) viewH;
            // A view wider than the picture gets bars at the sides, a taller one above and below.
            if (view > aspect) w = aspect / view;
            else h = view / aspect;
        }
        float scale = size(size) / 100f;
        w *= scale;
        h *= scale;
        float x = (1 - w) * Math.max(0, Math.min(1, placeX));
        float y = (1 - h) * Math.max(0, Math.min(1, placeY));
        return new float[] { x, y, w, h };
    }
}
