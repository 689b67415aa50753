package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a title's control.nacp: its localized title and publisher, its
 * display version and its icon.
 */
final class Nacp {

    private Nacp() {
    }

    static final class Control {
        final String title;
        final String publisher;
        final String version;
        final byte[] icon;

        Control(String t, String p, String v, byte[] i) {
            title = t;
            publisher = p;
            version = v;
            icon = i;
        }
    }

    /**
     * The title table: when the file starts with a two-byte length and a raw
     * DEFLATE stream that inflates to exactly 0x6000 bytes, those bytes;
     * otherwise the first 0x3000 bytes of the file as they are.
     */
    static byte[] titles(byte[] nacp) {
        if (nacp.length >= 2) {
            // Little-endian 16-bit length: bytes 0x34 0x12 give 0x1234 = 4660.
            int size = (nacp[0] & 0xFF) | (nacp[1] & 0xFF) << 8;
            // Keeps setInput inside the array: the stream starts at offset 2, so 2 + size bytes
            // must exist.
            if (size > 0 && 2 + size <= nacp.length) {
                // nowrap: the stream is raw DEFLATE with no zlib header or checksum.
                Inflater in = new Inflater(true);
                try {
                    in.setInput(nacp, 2, size);
                    // One byte more than the expected 0x6000, so a stream that inflates to more
                    // fills the extra byte and fails the exact-size check.
                    byte[] out = new byte[0x6001];
                    int n = 0;
                    while (n < out.length) {
                        int r = in.inflate(out, n, out.length - n);
                        // inflate returns 0 once the stream is done or needs more input; either
                        // way nothing more will come.
                        if (r <= 0)
                            break;
                        n += r;
                    }
                    // 0x6000 bytes hold 32 language blocks of 0x300; anything else falls back to
                    // the plain bytes.
                    if (in.finished() && n == 0x6000)
                        return Arrays.copyOf(out, n);
                } catch (DataFormatException e) {
                    // Not compressed: the plain bytes are used below.
                } finally {
                    // Frees the inflater's native memory on every path, including the early
                    // return.
                    in.end();
                }
            }
        }
        // 0x3000 bytes hold 16 language blocks of 0x300.
        return Arrays.copyOf(nacp, Math.min(nacp.length, 0x3000));
    }

    // Each language block: a 0x200-byte title, then a 0x100-byte publisher.
    private static final int LANG_BLOCK = 0x300;
    private static final int TITLE_LEN = 0x200;

    /** The NUL-terminated UTF-8 string at off, at most max bytes; null when empty or not clean text. */
    private static String text(byte[] bytes, int off, int max) {
        int z = off;
        // Stops at a NUL, at max bytes or at the end of the array, whichever comes first.
        while (z < off + max && z < bytes.length && bytes[z] != 0)
            z++;
        if (z == off)
            return null;
        String s = new String(bytes, off, z - off, StandardCharsets.UTF_8).trim();
        // A string with control characters or undecodable bytes counts as missing.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // U+FFFD is what UTF-8 decoding puts in place of bytes it cannot decode.
            if (Character.isISOControl(c) || c == '\uFFFD')
                return null;
        }
        return s.isEmpty() ? null : s;
    }

    /** The asked language's block when it has a title, else the first block that has one, else -1. */
    private static int entry(byte[] titles, int asked) {
        // The asked block must lie wholly inside the table: language 15 needs (15 + 1) * 0x300 =
        // 0x3000 bytes.
        if ((asked + 1) * LANG_BLOCK <= titles.length && text(titles, asked * LANG_BLOCK, TITLE_LEN) != null)
            return asked;
        for (int i = 0; (i + 1) * LANG_BLOCK <= titles.length; i++)
            if (text(titles, i * LANG_BLOCK, TITLE_LEN) != null)
                return i;
        return -1;
    }

    /** Title, publisher, version and icon from controlDir, null when control.nacp is missing or unreadable. */
    static Control read(File controlDir, String phoneLang) {
        File nacpFile = new File(controlDir, "control.nacp");
        if (!nacpFile.isFile())
            return null;
        try {
            byte[] nacp = Files.readAllBytes(nacpFile.toPath());
            int asked = language(phoneLang);
            byte[] titles = titles(nacp);
            int block = entry(titles, asked);

            // With no block that has a title, both title and publisher are null.
            String display = block < 0 ? null : text(titles, block * LANG_BLOCK, TITLE_LEN);
            String publisher = block < 0 ? null : text(titles, block * LANG_BLOCK + TITLE_LEN, 0x100);
            // DisplayVersion: 16 bytes at 0x3060 of the raw file.
            String version = nacp.length >= 0x3070 ? text(nacp, 0x3060, 16) : null;
            // The icon follows the asked language, not the block the title was taken from; an
            // unreadable icon makes the whole read return null.
            return new Control(display, publisher, version, icon(controlDir, asked));
        } catch (IOException e) {
            return null;
        }
    }

    /** icon_<Lang>.dat of the asked language, else the American English one, else any icon. */
    static byte[] icon(File controlDir, int asked) throws IOException {
        // asked must be a LANGUAGES index; language() returns only indexes 0 to 15.
        String[] keys = {LANGUAGES[asked][1], LANGUAGES[0][1]};
        for (String key : keys) {
            File ico = new File(controlDir, "icon_" + key + ".dat");
            if (ico.isFile())
                return Files.readAllBytes(ico.toPath());
        }
        // listFiles gives null when the directory cannot be listed.
        File[] any = controlDir.listFiles((d, n) -> n.startsWith("icon_") && n.endsWith(".dat"));
        if (any == null || any.length == 0)
            return null;
        // Sorting makes the fallback icon the same on every run.
        Arrays.sort(any);
        return Files.readAllBytes(any[0].toPath());
    }

    /** Language tags and NACP language names, in NACP block order. */
    static final String[][] LANGUAGES = {
            { "en-US", "AmericanEnglish" },
            { "en-GB", "BritishEnglish" },
            { "ja", "Japanese" },
            { "fr", "French" },
            { "de", "German" },
            { "es-419", "LatinAmericanSpanish" },
            { "es", "Spanish" },
            { "it", "Italian" },
            { "nl", "Dutch" },
            { "fr-CA", "CanadianFrench" },
            { "pt", "Portuguese" },
            { "ru", "Russian" },
            { "ko", "Korean" },
            { "zh-Hant", "TraditionalChinese" },
            { "zh-Hans", "SimplifiedChinese" },
            { "pt-BR", "BrazilianPortuguese" },
    };

    /** The asked language's index; unknown languages fall to English. */
    static int language(String phoneLanguage) {
        // Exact tags win first, so "pt-BR" gives 15 rather than falling to "pt".
        for (int i = 0; i < LANGUAGES.length; i++)
            if (LANGUAGES[i][0].equalsIgnoreCase(phoneLanguage))
                return i;
        // No exact match: try the primary subtag. Chinese is decided by
        // script or by the TW/HK region.
        String primary = phoneLanguage.split("-", 2)[0];
        // "zh-TW" and "zh-Hant-HK" give 13; "zh-CN" and plain "zh" give 14.
        if (primary.equals("zh"))
            return phoneLanguage.contains("Hant") || phoneLanguage.endsWith("TW") || phoneLanguage.endsWith("HK") ? 13
                    : 14;
        // "fr-BE" reduces to "fr" and gives 3.
        for (int i = 0; i < LANGUAGES.length; i++)
            if (LANGUAGES[i][0].equalsIgnoreCase(primary))
                return i;
        return 0;
    }

    /** The phone's locale as a language tag. */
    static String phoneLanguage() {
        // toLanguageTag joins subtags with "-", the separator language() splits on.
        return java.util.Locale.getDefault().toLanguageTag();
    }
}
