package dev.daltavik.android;

/**
 * Insets for overlay buttons, worked out from the overlay's size alone: the top inset is DOWN of
 * the size, and the side inset is how far in from the edge a circle with the overlay's size as
 * radius lies at that height, plus one.
 */
final class OverlayInset {
    /**
     * Top inset as a fraction of the size, e.g. 100 gives 30.
     */
    static final float DOWN = 0.30f;

    private OverlayInset() {}

    static int top(int size) {
        return size <= 0 ? 0 : Math.round(size * DOWN);
    }

    static int side(int size) {
        if (size <= 0) return 0;
        float f = size - top(size);
        // Worked example: size 100 gives f = 70 and sqrt(10000 - 4900) ≈ 71.41, so ceil(28.59) + 1
        // = 30.
        return (int) Math.ceil(size - Math.sqrt(Math.max(0.0, size * (double) size - f * f))) + 1;
    }

    /** Where a top-left button starts: the insets, or the given minimums where those are larger. */
    static int[] topLeft(int size, int minX, int minY) {
        return new int[] {Math.max(side(size), minX), Math.max(top(size), minY)};
    }

    /** The same for a top-right button. */
    static int[] topRight(int size, int minX, int minY) {
        return new int[] {Math.max(side(size), minX), Math.max(top(size), minY)};
    }
}
