/*
 * Turns a game's settings into the reason its shaders cannot be built while playing, and composes
 * the explanatory texts for the shader-preparation screens. layerOff yields an Off value, and
 * neededText uses it to add one sentence. SWITCH_PATH and ENV_PATH supply the menu paths embedded
 * in those sentences. Each string is fetched by key through Words.s, with the English wording
 * passed alongside. The class holds no state, so calls can come in any order.
 */
package dev.daltavik.android;

import java.util.Locale;
import java.util.regex.Pattern;

/** Pure decisions and wording for the shader-preparation screens, kept apart
 *  from the views. */
final class ShaderState {
    /**
     * NONE means nothing blocks building while playing. Each other value names the first blocking
     * reason that layerOff finds.
     */
    static enum Off { NONE, NOT_SWITCH2, SWITCH, ENV, UNWRITABLE }

    /**
     * Matches DM_VK_LAYER=0 only as a whole entry: it needs the string start or a space, semicolon
     * or comma on each side, and allows spaces around '='. "A=1; DM_VK_LAYER = 0" matches, while
     * "XDM_VK_LAYER=0" and "DM_VK_LAYER=01" do not.
     */
    private static final Pattern ENV_OFF =
            Pattern.compile("(^|[\\s;,])DM_VK_LAYER\\s*=\\s*0\\s*($|[\\s;,])");

    private ShaderState() {}

    /** Why shaders cannot be built while playing: NOT_SWITCH2 unless the
     *  title id starts with "0400", then the off switch, a DM_VK_LAYER=0
     *  environment line and an unwritable folder, checked in that order. */
    static Off layerOff(String titleId, boolean switchShaders, String extraEnvironment,
            boolean folderWritable) {
        // This check comes first, so an id such as "0100…" reports NOT_SWITCH2 even when the
        // switch is also off.
        if (titleId == null || !titleId.startsWith("0400")) return Off.NOT_SWITCH2;
        if (!switchShaders) return Off.SWITCH;
        // A null environment counts as having no such line.
        if (extraEnvironment != null && ENV_OFF.matcher(extraEnvironment).find()) return Off.ENV;
        if (!folderWritable) return Off.UNWRITABLE;
        return Off.NONE;
    }

    /** "the game page › Performance › Advanced › Shaders while playing",
     *  localized. */
    static String SWITCH_PATH() {
        return Words.s("prepare_the_game_page_performance_advanced_2",
                "the game page \u203a Performance \u203a Advanced \u203a Shaders while playing");
    }

    /** "the game page › Performance › Advanced › Extra environment", localized. */
    static String ENV_PATH() {
        return Words.s("prepare_the_game_page_performance_advanced",
                "the game page \u203a Performance \u203a Advanced \u203a Extra environment");
    }

    /** The text explaining why shaders are needed: what is wrong with the
     *  pack, why the game cannot build them while playing (only when the pack
     *  has none), and how to prepare them. A negative count means the number
     *  of new shaders is not known. */
    static String neededText(Off off, boolean hasTable, boolean canTranslate,
            int dumpBuild, int built, String sourceName) {
        // The opening sentence depends only on hasTable: with a table the shaders are stale,
        // without one they are absent.
        StringBuilder text = new StringBuilder(hasTable
                ? Words.s("prepare_the_pack_s_shaders_were",
                "The pack's shaders were made from other shader tables than this app version's, so they need making again.")
                : Words.s("prepare_the_pack_has_no_shaders",
                "The pack has no shaders for this app version."));
        // The reason the game cannot build shaders while playing is given only when the pack has
        // no table. With a table, off is ignored. NONE and NOT_SWITCH2 have no case here, so they
        // add nothing.
        if (!hasTable) {
            switch (off) {
            case SWITCH:
                text.append(" Shaders while playing is off for this game, so it waits"
                        + " for them. Turn it on (" + SWITCH_PATH()
                        + Words.s("prepare_to_play_now_and_build", ") to play now and build them as you play."));
                break;
            case ENV:
                text.append(" The line DM_VK_LAYER=0 in " + ENV_PATH()
                        + Words.s("prepare_turns_off_building_them_while",
                        " turns off building them while you play. Remove it to play now and build"
                        + " them as you play."));
                break;
            case UNWRITABLE:
                text.append(" The game cannot build them while you play: neither the pack"
                        + " folder nor the app's temporary folder can be written. "
                        + Words.s("prepare_free_some_space_or_pick",
                        "Free some space, or pick a pack folder the app can write"
                        + " (the game page \u203a Storage \u203a Folders)."));
                break;
            }
        }
        // canTranslate picks between preparing on the phone and the computer-or-import route
        // below.
        if (canTranslate) {
            // dumpBuild is 0 when nothing needs translating again, positive for a known count of
            // new shaders, and negative when that count is unknown.
            if (dumpBuild == 0) {
                text.append(Words.s("prepare_prepare_shaders_updates_them_none",
                        " Prepare shaders updates them; none needs translating again (the game's"
                        + " code is kept)."));
            } else if (dumpBuild > 0) {
                // Locale.US keeps the digit grouping fixed. With dumpBuild 1200 and built 5000
                // this gives "the 1,200 new ones (the other 3,800 are reused". Math.max gives 0
                // when built is below dumpBuild.
                text.append(String.format(java.util.Locale.US,
                        " Prepare shaders translates the %,d new ones (the other %,d are reused;"
                        + " the game's code is kept).", dumpBuild, Math.max(0, built - dumpBuild)));
            } else {
                // sourceName is placed between two separately fetched fragments, so only the text
                // around it is looked up.
                text.append(Words.s("prepare_prepare_shaders_makes_them_from",
                        " Prepare shaders makes them from your dump (")
                        + sourceName + Words.s("prepare_the_game_s_code_is", "; the game's code is kept)."));
            }
        } else {
            // The phone cannot prepare this file, so the text points to a library built on a
            // computer or to importing a whole pack.
            text.append(Words.s("prepare_this_game_s_file_is_2",
                    " This game's file is not one the phone can prepare: build the library on a"
                    + " computer (scripts/pack_android.py) and add it with Import a library on the"
                    + " game's page, ")
                    + Words.s("prepare_or_import_a_whole_pack",
                    "or import a whole pack (the game page \u203a Storage \u203a Import pack\u2026)."));
        }
        return text.toString();
    }

    /** The text shown when the game plays and builds its shaders on demand. */
    static String onDemandText(boolean canTranslate) {
        // The first fragment ends with a space so the chosen second sentence follows it directly.
        return new StringBuilder()
                .append(Words.s("prepare_the_game_plays_now_it",
                        "The game plays now. It builds the shaders it needs while you play"
                        + " (Settings \u203a Storage lists them as the shader cache); the first start can be black"
                        + " or half-empty for several minutes and objects pop in for a while. "))
                .append(canTranslate
                        ? Words.s("prepare_build_all_makes_the_whole",
                        "Build all makes the whole set now, which takes a while: keep the phone charging.")
                        : Words.s("prepare_this_game_s_file_is",
                        "This game's file is not one the phone can prepare, so the whole set comes"
                        + " from a computer: build it there (scripts/pack_android.py) and add it with"
                        + " Import a library."))
                .toString();
    }

    /**
     * A shorter note for the same on-demand case, ending with the same canTranslate choice as
     * onDemandText.
     */
    static String onDemandNote(boolean canTranslate) {
        return new StringBuilder()
                .append(Words.s("prepare_it_has_no_shaders_for",
                        "It has no shaders for this app version: the game plays and builds"
                        + " them as you play. "))
                .append(canTranslate
                        ? Words.s("prepare_build_all_on_the_game", "Build all on the game's page makes the whole set now.")
                        : Words.s("prepare_import_a_library_on_the",
                        "Import a library on the game's page takes a library built on a computer."))
                .toString();
    }
}
