package dev.daltavik.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * The names a launch intent extra may carry, and the rule that decides whether
 * an extra that was asked for may take effect.
 */
final class AdbControl {
    /** Every extra name a launch intent may carry. */
    static final List<String> EXTRAS = Collections.unmodifiableList(Arrays.asList(
        "game", "add_game", "pack", "save", "run", "no_pause",
        "ondevice_dump", "ondevice_start", "ondevice_pause", "ondevice_go_on",
        "ondevice_pack", "show_when_locked", "gpu_driver_zip", "gpu_driver",
        "pack_title", "pack_game", "pack_export", "pack_import",
        "release_page_sample"));

    /**
     * Only the static helpers below are meant to be used; this class has no instances.
     */
    private AdbControl() {}

    /** The extras the predicate accepts, in list order. */
    static List<String> asked(Predicate<String> extras) {
        List<String> names = new ArrayList<>();
        // The loop walks EXTRAS, not the intent, so a name missing from that list is never
        // reported, and results follow list order.
        for (String extra : EXTRAS) {
            if (extras.test(extra)) names.add(extra);
        }
        return names;
    }

    /** An extra that was not requested always passes; a requested one only when allowed. */
    static boolean allowed(boolean requested, boolean allowed) {
        // False only when an extra was requested and is not allowed.
        return !requested || allowed;
    }
}
