package dev.daltavik.android;

import android.content.res.Resources;

/**
 * Looks up the app's string resources.
 */
final class Tx {
    private Tx() {}

    private static Resources res() {
        // NxApp.app must be set before any lookup.
        return NxApp.app.getResources();
    }

    /** A string, formatted with args when there are any. */
    static String s(int id, Object... args) {
        // Without args the string skips the formatter, so a literal % is kept.
        return args.length == 0 ? res().getString(id) : res().getString(id, args);
    }

    /** A string array. */
    static String[] arr(int id) {
        return res().getStringArray(id);
    }

    /** A plural string chosen by count, formatted with args. */
    static String n(int id, int count, Object... args) {
        // count only picks the plural form. It is formatted only when also passed in args.
        return res().getQuantityString(id, count, args);
    }
}
