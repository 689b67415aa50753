package dev.daltavik.android;

import java.util.function.Function;

/** Pure helpers for the skipped-draws notice, kept apart from the launch
 *  view. */
final class SkipNotice {
    private SkipNotice() {}

    /** The leading percentage of a "P causes" value, or 0 when absent or
     *  outside 1..100. */
    static int percent(String skipTag) {
        // Only the first space-separated token is parsed: "37 shaders missing from the pack" gives
        // 37. "0", "150" or "x" give 0.
        if (skipTag == null) return 0;
        String value = skipTag.trim();
        int space = value.indexOf(' ');
        if (space >= 0) value = value.substring(0, space);
        try {
            int percent = Integer.parseInt(value);
            return percent >= 1 && percent <= 100 ? percent : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Everything after the first space of the value, trimmed, or "". */
    static String causes(String skipTag) {
        // Everything after the first space counts as causes: " 37  mesh draws" gives "mesh draws".
        if (skipTag == null) return "";
        String value = skipTag.trim();
        int space = value.indexOf(' ');
        if (space < 0) return "";
        return value.substring(space + 1).trim();
    }

    /** The no-mesh cause; matched as a prefix. */
    private static final String NO_MESH_CAUSE = "mesh draws without VK_EXT_mesh_shader";

    /** The shaders-missing cause; matched as a prefix. */
    private static final String MISSING_CAUSE = "shaders missing from the pack";

    /** True when the draws were skipped because this GPU cannot run mesh
     *  shaders. */
    static boolean noMesh(String skipTag) {
        // Matching on the prefix still works when further text follows the cause.
        return causes(skipTag).startsWith(NO_MESH_CAUSE);
    }

    /** The notice text for a GPU without mesh shading. */
    static String textNoMesh(int percent) {
        return "This GPU has no mesh shading, so some models are missing from"
                + " the picture (" + percent + " % of draws skipped).";
    }

    /** True when the draws were skipped because the pack lacks shaders. */
    static boolean missingShaders(String skipTag) {
        return causes(skipTag).startsWith(MISSING_CAUSE);
    }

    /** The notice text for shaders missing from the pack. */
    static String textMissingShaders(int percent) {
        return "Part of the picture is not drawn: this game's pack lacks"
                + " shaders the game uses (" + percent + " % of draws skipped)."
                + " Another GPU driver will not change this. Prepare the game"
                + " again from a complete dump: its page \u203a Prepare again.";
    }

    /** The plain notice text for no recognized cause. */
    static String text(int percent) {
        return "Part of the picture is not drawn (" + percent + " % of draws skipped).";
    }

    /** Display name for a DM_VK_DRIVER line: "System" when empty or
     *  "system", else the name the lookup gives, else the last path part. */
    static String driverName(String vkDriverEnv, java.util.function.Function<String, String> driverLabel) {
        // A value without the DM_VK_DRIVER= prefix is treated like an empty one, so it shows
        // "System".
        String value = vkDriverEnv != null && vkDriverEnv.startsWith("DM_VK_DRIVER=")
                ? vkDriverEnv.substring("DM_VK_DRIVER=".length()).trim() : "";
        if (value.isEmpty() || value.equalsIgnoreCase("system")) return "System";
        // The lookup may be null or may return null; both fall back to the path.
        String label = driverLabel == null ? null : driverLabel.apply(value);
        if (label != null) return label;
        int slash = value.lastIndexOf('/');
        // "/a/b/libx.so" gives "libx.so". A trailing slash keeps the whole value.
        return slash >= 0 && slash < value.length() - 1 ? value.substring(slash + 1) : value;
    }
}
