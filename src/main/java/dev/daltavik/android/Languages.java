package dev.daltavik.android;

import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

/**
 * The app's own language picker.
 *
 * <p>The language follows the phone by default.
 */
final class Languages {
    /** One supported language: the locale tag and its own label. */
    static final class Lang {
        final String tag;
        final int nameRes;

        Lang(String tag, int nameRes) {
            this.tag = tag;
            this.nameRes = nameRes;
        }

        String label() {
            return Tx.s(nameRes);
        }
    }

    /** The languages the app ships strings for. */
    static final Lang[] LIST = {
            new Lang("en", R.string.lang_en),
            new Lang("es", R.string.lang_es),
            new Lang("tr", R.string.lang_tr),
            new Lang("zh-CN", R.string.lang_zh_cn),
            new Lang("fr", R.string.lang_fr),
            new Lang("ar", R.string.lang_ar),
            new Lang("pl", R.string.lang_pl),
            new Lang("ko", R.string.lang_ko),
            new Lang("uk", R.string.lang_uk),
            new Lang("de", R.string.lang_de),
            new Lang("it", R.string.lang_it),
    };

    private Languages() {}

    /** The app's own pick, or null when the app follows the system. */
    static Lang picked(Context ctx) {
        LocaleManager lm = ctx.getSystemService(LocaleManager.class);
        if (lm == null) return null;
        LocaleList list = lm.getApplicationLocales();
        // An empty list means no app-level pick is stored. Only the first stored locale is
        // matched.
        if (list.isEmpty()) return null;
        // A stored locale that matches no entry in LIST also returns null, so it reads the same as
        // following the system.
        return find(list.get(0));
    }

    /** Apply a pick, or follow the phone when the pick is null. */
    static void apply(Context ctx, Lang lang) {
        LocaleManager lm = ctx.getSystemService(LocaleManager.class);
        if (lm == null) return;
        // The empty list clears the app's own locale, so the platform goes back to the device
        // languages.
        lm.setApplicationLocales(
                lang == null ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(lang.tag));
    }

    /**
     * The system language, matched against the supported ones.
     * An unsupported phone language shows as the first entry, and that is
     * English.
     */
    static Lang system() {
        // Resources.getSystem() reads the device configuration, not this app's per-app locale.
        LocaleList sys = Resources.getSystem().getConfiguration().getLocales();
        // Device locales are walked in their preference order, and the first supported one wins.
        for (int i = 0; i < sys.size(); i++) {
            Lang lang = find(sys.get(i));
            if (lang != null) return lang;
        }
        return LIST[0];
    }

    /** Setting label, names the language the app actually shows now. */
    static String systemLabel() {
        return Tx.s(R.string.settings_language_system,
                Tx.s(system().nameRes));
    }

    /** Preference summary, the active language by its own label. */
    static String current(Context ctx) {
        Lang lang = picked(ctx);
        return lang != null ? lang.label() : systemLabel();
    }

    /** The supported language matching a locale, or null. */
    static Lang find(Locale locale) {
        for (Lang lang : LIST) {
            // LIST order decides the result, and the first matching entry is returned.
            if (matches(locale, Locale.forLanguageTag(lang.tag))) return lang;
        }
        return null;
    }

    /**
     * Whether a device locale is this supported language.
     *
     * <p>A supported tag with a region matches the same region, a device
     * locale with neither region nor script, or one in Simplified (Hans)
     * script.
     */
    static boolean matches(Locale device, Locale mine) {
        // A supported tag without a region, such as "en", matches every region and script of its
        // language.
        if (!device.getLanguage().equals(mine.getLanguage())) return false;
        if (mine.getCountry().isEmpty()) return true;
        // Examples for "zh-CN": zh-CN, plain zh and zh-Hans-HK match, while zh-TW and zh-Hant-TW
        // do not.
        return mine.getCountry().equals(device.getCountry())
                // A device locale with neither region nor script counts too.
                || (device.getCountry().isEmpty() && device.getScript().isEmpty())
                || "Hans".equals(device.getScript());
    }
}
