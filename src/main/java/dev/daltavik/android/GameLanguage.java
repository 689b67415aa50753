package dev.daltavik.android;

import java.util.Locale;

// Maps locale tags to the console's language codes and builds the DM_LANG value
// and the label shown for the Language setting.
final class GameLanguage {
    private GameLanguage() {}

    // The console's 18 language codes, with NAMES giving the display name at the same index.
    // Regional variants collapse onto the closest of these.
    static final String[] CODES = {
        "en-US", "en-GB", "ja", "fr", "fr-CA", "de", "it", "es",
        "es-419", "nl", "pt", "pt-BR", "ru", "ko",
        "zh-Hans", "zh-Hant", "pl", "th",
    };
    /**
     * NAMES must stay index-aligned with CODES, since name() looks up a display name by the
     * matching code's index.
     */
    static final String[] NAMES = {
        "English (US)", "English (UK)", "Japanese", "French", "French (Canada)",
        "German", "Italian", "Spanish (Spain)", "Spanish (Latin America)",
        "Dutch", "Portuguese", "Portuguese (Brazil)", "Russian", "Korean",
        "Chinese (Simplified)", "Chinese (Traditional)", "Polish", "Thai",
    };

    // Our BCP-47-style code for a system locale tag ("pt-BR", "fr-FR", "zh-TW",
    // ...), or null when it isn't one of the console's languages.
    static String code(String tag) {
        if (tag == null) return null;
        // Accepts both "pt_BR" and "pt-BR". An empty tag leaves lang as "", which falls to the
        // default case and returns null.
        String[] p = tag.replace('_', '-').split("-");
        String lang = p[0].toLowerCase(Locale.ROOT);
        String script = "";
        String region = "";
        for (int i = 1; i < p.length; i++) {
            // Only a 4-letter subtag seen before any region counts as the script. "zh-Hant-TW"
            // gives script hant, but in "zh-TW-Hant" the Hant is ignored.
            if (p[i].length() == 4 && script.isEmpty() && region.isEmpty()) {
                script = p[i].toLowerCase(Locale.ROOT);
            } else if ((p[i].length() == 2 || p[i].length() == 3) && region.isEmpty()) {
                region = p[i].toLowerCase(Locale.ROOT);
            }
        }
        switch (lang) {
            case "en":
                // A bare "en" maps to en-US; "en-AU" or "en-IN" maps to en-GB.
                return region.isEmpty() || region.equals("us") || region.equals("ca") || region.equals("ph")
                    ? "en-US" : "en-GB"; // any other region maps to en-GB
            case "ja": return "ja";
            case "fr": return region.equals("ca") ? "fr-CA" : "fr"; // other regions get plain French
            case "de": return "de";
            case "it": return "it";
            case "es": return region.isEmpty() || region.equals("es")
                ? "es" : "es-419"; // any other region maps to Latin America
            case "nl": return "nl";
            case "pt": return region.equals("br") ? "pt-BR" : "pt"; // other regions get plain Portuguese
            case "ru": return "ru";
            case "ko": return "ko";
            case "zh":
                // An explicit script decides first: "zh-Hans-TW" gives zh-Hans. A region is only
                // consulted when there is no script.
                return script.equals("hant") || (script.isEmpty()
                    && (region.equals("tw") || region.equals("hk") || region.equals("mo")))
                    ? "zh-Hant" : "zh-Hans";
            case "pl": return "pl";
            case "th": return "th";
            default: return null;
        }
    }

    /**
     * Returns the code itself when it isn't in CODES, so an unknown override still gets a label.
     */
    static String name(String code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(code)) return NAMES[i];
        }
        return code;
    }

    // The DM_LANG to hand the emulator: an explicit code wins, else the phone
    // locale when it maps to one of the console's. Null means don't set.
    static String env(String override, String phoneTag) {
        // The override is passed through as-is and is not checked against CODES.
        String code = override != null ? override : code(phoneTag);
        return code == null ? null : "DM_LANG=" + code;
    }

    // Text for the Language setting: auto-detect names what it resolved to (or
    // that the locale has no console counterpart); an override names itself.
    static String label(String override, String phoneTag) {
        if (override != null) return name(override);
        String code = code(phoneTag);
        return "Phone's language \u00B7 "
            + (code != null ? name(code) : "not a console language, so English (US)");
    }
}
