/*
 * Builds the texts shown to the user about shaders waiting to be built, and decides when a build
 * is due. label picks the banner text from the pending count, a pause reason, and the build and
 * retry state. shown trims that text to the form the user chose. panelLine gives the longer status
 * line, storageText the low-storage message, and buildDue is the gate that says whether a new
 * build may start now.
 */
package dev.daltavik.android;

import java.util.Locale;

final class LayerStatus {
    private LayerStatus() {}

    /** The banner text for the waiting shaders, or null when none wait. */
    static String label(int pending, String paused, boolean wanted, boolean building,
                        int retryInSec, String note) {
        // No banner at all when nothing waits, even if a pause reason is set.
        if (pending <= 0) {
            return null;
        }
        // A pause reason outranks the building and retry state: only the pause text and the count
        // show.
        if (paused != null) {
            return LayerGuard.pausedText(paused) + " · " + pending + " waiting";
        }
        String noteSuffix = note == null ? "" : " · " + note;
        // A running build, or no countdown left, shows the start text; otherwise it counts down,
        // e.g. pending 7 and retryInSec 12 give "Shader build waiting (7) · next try in 12 s".
        if (building || retryInSec <= 0) {
            return (wanted
                    ? LayerPending.text(pending)
                    : Words.s("game_starting_shader_build", "Starting shader build (") + pending + ")") + noteSuffix;
        }
        return Words.s("game_shader_build_waiting", "Shader build waiting (") + pending
                + Words.s("game_u00b7_next_try_in", ") · next try in ")
                + retryInSec + " s" + noteSuffix;
    }

    /** The label in the form the user chose: full text, the count alone, or nothing. */
    static String shown(int form, int pending, String paused, boolean wanted, boolean building,
                        int retryInSec, String note) {
        String label = label(pending, paused, wanted, building, retryInSec, note);
        // A paused label always shows in full; otherwise LABEL_NUMBER gives the count alone
        // (pending 7 gives "7"), and any form other than LABEL_FULL or LABEL_NUMBER gives null.
        if (label != null && paused == null && form != LABEL_FULL) {
            return form == LABEL_NUMBER ? Integer.toString(pending) : null;
        }
        return label;
    }

    static String label(int pending, String paused, boolean wanted) {
        // Passing wanted as building means a wanted build always takes the start branch, and retry
        // 0 means no countdown ever shows.
        return label(pending, paused, wanted, wanted, 0, null);
    }

    /**
     * The values of the form argument of shown.
     */
    static final int LABEL_OFF = 0;
    static final int LABEL_NUMBER = 1;
    static final int LABEL_FULL = 2;
    /**
     * Pause reason for a full layer folder, matched in panelLine to show storage advice instead of
     * the raw word.
     */
    static final String STORAGE = "storage";

    static String SWITCH_NOTE() {
        return Words.s("game_applies_at_the_next_start_3", "Applies at the next start.");
    }

    static String panelLine(boolean keptAll, boolean hasLibrary, int settled, int pending,
                            String paused, boolean cantRun) {
        // With building while playing off, the counts are not shown.
        if (!keptAll) {
            return hasLibrary
                    ? Words.s("game_shaders_from_the_prepared_library", "Shaders: from the prepared library only (building while playing is off)")
                    : Words.s("game_shaders_not_built_while_playing", "Shaders: not built while playing (off for this run)");
        }
        if (pending <= 0) {
            return hasLibrary
                    ? Words.s("game_all_shaders_ready", "All shaders ready")
                    : "Shaders: built while playing · " + String.format(Locale.US,
                        "%,d built", settled) + " · none waiting";
        }
        StringBuilder sb = new StringBuilder(Words.s("game_shaders_built_while_playing", "Shaders: built while playing"));
        // Without hasLibrary the built count always shows; with it, only once something
        // was built.
        if (!hasLibrary || settled > 0) {
            sb.append(String.format(Locale.US, " · %,d built", settled));
        }
        sb.append(String.format(Locale.US, " · %,d waiting", pending));
        // A builder that cannot run outranks any pause reason, and the storage reason is checked
        // before the generic one.
        if (cantRun) {
            sb.append(Words.s("game_stopped_the_shader_builder_could", " · stopped (the shader builder could not run)"));
        } else if (STORAGE.equals(paused)) {
            sb.append(" · paused (storage: free space on the phone, or Import a library on the game's page)");
        } else if (paused != null) {
            sb.append(" · paused (").append(paused).append(")");
        }
        return sb.toString();
    }

    static String storageText(long builtBytes, long rootFree, boolean hasLibrary,
                              boolean buildAllOffered) {
        return String.format(Locale.US,
                "Shader build paused: the phone is low on storage. The shaders built while playing "
                        + "take %,d MB, and %,d MB is all the phone can spare now. ",
                builtBytes >> 20, rootFree >> 20)
                + (hasLibrary
                    ? Words.s("game_the_game_plays_with_its", "The game plays with its shader library meanwhile. ")
                    : Words.s("game_until_there_is_room_what", "Until there is room, what the game asks for next is not built and may not show. "))
                + Words.s("game_free_space_on_the_phone", "Free space on the phone, or add the whole set with Import a library (one built on a computer)")
                + (buildAllOffered ? Words.s("game_or_build_all", " or Build all") : "")
                + Words.s("game_storage_u203a_shader_cache_built", ". Storage › Shader cache built while playing frees this cache; it is then built again as you play.");
    }

    static boolean buildDue(int pending, boolean gaveUp, boolean noRoom, String paused,
                            boolean building, long nowMs, long lastBuildMs, long retryMs) {
        // Every condition must hold; e.g. 4000 ms since the last build with retryMs 5000 still
        // returns false.
        return pending > 0 && !gaveUp && !noRoom && paused == null
                && !building && nowMs - lastBuildMs >= retryMs;
    }
}
