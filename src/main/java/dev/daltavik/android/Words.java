package dev.daltavik.android;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * Vocabulary lookup for UI text.
 *
 * <p>Each call names a key and its English fallback; an installed {@link Source}
 * may supply a translation. While no source is installed, or inside
 * {@link #english(Supplier)}, the English fallback is used.
 */
final class Words {

    interface Source {
        String string(String key);
        String plural(String key, int quantity);
    }

    /** Translation source; null until one is installed. */
    static volatile Source source;

    /** Per-thread flag that forces English fallbacks. */
    private static final ThreadLocal<Boolean> ENGLISH = new ThreadLocal<>();

    private Words() {}

    /** Evaluates a builder with translations disabled on this thread. */
    static <T> T english(Supplier<T> build) {
        // The previous value is saved so nested calls restore the outer state; null restores the
        // unset state.
        Boolean previous = ENGLISH.get();
        ENGLISH.set(Boolean.TRUE);
        try {
            return build.get();
        } finally {
            ENGLISH.set(previous);
        }
    }

    static String s(String key, String englishFallback, Object... arguments) {
        // Any non-null flag forces English. The volatile source is read once, so a concurrent
        // install cannot split one lookup.
        Source current = ENGLISH.get() != null ? null : source;
        String resolved = current != null ? current.string(key) : null;
        return format(resolved != null ? resolved : englishFallback, arguments);
    }

    static String n(String key, int count, String singular, String plural,
                    Object... arguments) {
        Source current = ENGLISH.get() != null ? null : source;
        String resolved = current != null ? current.plural(key, count) : null;
        // The singular form is used only when count is exactly 1; 0 takes the plural.
        if (resolved == null) resolved = count == 1 ? singular : plural;
        return format(resolved, arguments);
    }

    /** Avoids a {@link java.util.Formatter} allocation for the common fixed-text case. */
    private static String format(String pattern, Object[] arguments) {
        // With no arguments the pattern is returned unformatted, so a literal '%' survives.
        // Locale.ROOT keeps number formatting independent of the device locale.
        return arguments.length == 0 ? pattern : String.format(Locale.ROOT, pattern, arguments);
    }
}
