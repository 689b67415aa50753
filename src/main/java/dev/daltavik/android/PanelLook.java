package dev.daltavik.android;

/** The in-game panel's look (its size and its text size): small, medium or large. */
final class PanelLook {
    /** The steps of R.array.arr_panel_look. */
    private static final int STEPS = 3;

    private PanelLook() {}

    /** A stored look as a valid step; out of range goes to the nearest end. */
    static int of(int look) {
        return Math.max(0, Math.min(STEPS - 1, look));
    }
}
