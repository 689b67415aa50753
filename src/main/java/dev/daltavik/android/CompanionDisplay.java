package dev.daltavik.android;

/** Picks the built-in display from a list of screens, and classifies what
 *  kind of usable screens the list holds. */
final class CompanionDisplay {

    /**
     * select answers NO_INFO; classify answers NONE, BUILT_IN or EXTERNAL.
     */
    static final int NO_INFO = -1;
    static final int NONE = 0;
    static final int BUILT_IN = 1;
    static final int EXTERNAL = 2;

    // The sink type reported for a screen.
    static final int SINK_UNKNOWN = 0;
    static final int SINK_BUILT_IN = 1;

    private CompanionDisplay() {}

    static final class Screen {
        final int id;
        final boolean usable;
        final int sink;
        final String pnp;

        Screen(int id, boolean usable, int sink, String pnp) {
            this.id = id;
            this.usable = usable;
            this.sink = sink;
            this.pnp = pnp;
        }
    }

    /** Whether a usable screen is the built-in one: by its sink type where
     *  one is reported, by its PnP id otherwise. */
    static boolean isBuiltIn(Screen screen, String builtinPnp) {
        // A null or unusable screen is never built-in, whatever its sink or PnP id. An empty or
        // null builtinPnp never matches.
        if (screen == null || !screen.usable) return false;
        // The sink type says so directly.
        if (screen.sink == SINK_BUILT_IN) return true;
        // A known sink type that is not built-in is authoritative.
        if (screen.sink != SINK_UNKNOWN) return false;
        // Unknown sink type: fall back to the PnP id.
        return builtinPnp != null && !builtinPnp.isEmpty() && builtinPnp.equals(screen.pnp);
    }

    /** The id of the built-in screen; with {@code allowExternal}, else the first
     *  usable screen; NO_INFO when there is no list or no match. */
    static int select(Screen[] screens, String builtinPnp, boolean allowExternal) {
        if (screens == null) return NO_INFO;
        // The whole list is searched for the built-in screen first, so it wins even when listed
        // after an external one.
        for (Screen screen : screens) if (isBuiltIn(screen, builtinPnp)) return screen.id;
        // The fallback takes the first usable screen in list order and skips null entries.
        if (allowExternal) for (Screen screen : screens) if (screen != null && screen.usable) return screen.id;
        return NO_INFO;
    }

    /** BUILT_IN when a usable built-in screen is listed, EXTERNAL when only
     *  other usable screens are, NONE otherwise. */
    static int classify(Screen[] screens, String builtinPnp) {
        if (screens == null) return NONE;
        boolean external = false;
        for (Screen screen : screens) {
            if (screen == null || !screen.usable) continue;
            // A usable built-in screen anywhere in the list gives BUILT_IN, even after externals
            // were seen.
            if (isBuiltIn(screen, builtinPnp)) return BUILT_IN;
            external = true;
        }
        return external ? EXTERNAL : NONE;
    }
}
