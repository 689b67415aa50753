package dev.daltavik.android;

/** How a controller opens the in-game panel and moves through its tabs. */
final class PadPanel {
    /** The choices of R.array.arr_pad_open (press Home, or hold minus and plus, or either). */
    private static final int CHOICES = 3;

    private PadPanel() {}

    /** A stored choice as a valid one; an unknown value is the default, press Home. */
    static int open(int choice) {
        return choice >= 0 && choice < CHOICES ? choice : 0;
    }

    /** The tab one step in that direction, or at itself at either end (no wrap). */
    static int tab(int at, int direction, int count) {
        int next = at + Integer.signum(direction);
        return next >= 0 && next < count ? next : at;
    }
}
