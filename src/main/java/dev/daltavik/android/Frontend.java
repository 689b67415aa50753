package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The frontend's own understanding of paths: file URIs, document ids,
 * mount forms of the primary card and title ids.
 */
final class Frontend {
    /**
     * The one form every alias of the primary card is rewritten to.
     */
    private static final String PRIMARY = "/storage/emulated/0";

    /** Mount forms naming the same card as PRIMARY. */
    private static final String[] ALIASES =
            { "/sdcard", "/mnt/sdcard", "/storage/self/primary",
              "/mnt/user/0/primary", "/storage/emulated/legacy" };

    private Frontend() {}

    /** Percent-decodes to bytes first and then decodes those as UTF-8,
     * so a multi-byte sequence split over several escapes stays whole. */
    static String decode (String s)
    {
        // Null and strings without '%' are returned untouched.
        if (s == null || s.indexOf('%') < 0)
            return s;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int hi, lo;
            // An escape needs two hex digits after it. A malformed one such as "%G1" or a trailing
            // "%4" is kept as literal text.
            if (c == '%' && i + 2 < s.length()
                    && (hi = hex(s.charAt(i + 1))) >= 0
                    && (lo = hex(s.charAt(i + 2))) >= 0)
            {
                // For example, "%C3%A9" gives the bytes C3 A9, which decode to "é".
                bytes.write(hi * 16 + lo);
                i += 2;
            }
            else
            {
                // Plain characters are re-encoded as UTF-8 so they share one byte buffer with the
                // escaped bytes.
                byte[] b = String.valueOf(c).getBytes(
                        StandardCharsets.UTF_8);
                // A lone surrogate cannot be encoded; a surrogate pair can.
                // Encode the full pair, then let the outer i++ move past it.
                if (Character.isHighSurrogate(c) && i + 1 < s.length())
                {
                    b = s.substring(i, i + 2).getBytes(
                            StandardCharsets.UTF_8);
                    i++;
                }
                bytes.write(b, 0, b.length);
            }
        }
        // Byte runs that are not valid UTF-8 become replacement characters here.
        return new String(bytes.toByteArray(),
                StandardCharsets.UTF_8);
    }

    /**
     * The absolute path of a file: URI without a host (or with localhost),
     * query and fragment cut off and percent-decoded; otherwise null.
     */
    static String fileUri (String s)
    {
        // The scheme is matched without regard to case.
        if (s == null || !s.regionMatches(true, 0, "file:", 0, 5))
            return null;
        String p = s.substring(5);
        if (p.startsWith("//"))
        {
            int slash = p.indexOf('/', 2);
            if (slash < 0)
                return null;
            String host = p.substring(2, slash);
            if (!host.isEmpty() && !host.equalsIgnoreCase("localhost"))
                return null;
            p = p.substring(slash);
        }
        // Cut the query and fragment before decoding, so an escaped "%3F" stays part of the name.
        int q = indexOfAny(p, "?#");
        p = decode(q >= 0 ? p.substring(0, q) : p);
        return p.startsWith("/") ? p : null;
    }

    private static int indexOfAny (String text, String marks)
    {
        for (int i = 0; i < text.length(); i++)
            if (marks.indexOf(text.charAt(i)) >= 0)
                return i;
        return -1;
    }

    /** A real volume path inside a document id, or null. */
    static String embeddedPath (String id)
    {
        if (id == null)
            return null;
        // The first mark in this list wins, not the earliest position. "x:/sdcard/storage/a" gives
        // "/storage/a".
        for (String mark : new String[] { "/storage/", "/sdcard/",
                "/mnt/media_rw/" })
        {
            int at = id.indexOf(mark);
            if (at >= 0)
                return id.substring(at);
        }
        return null;
    }

    /** A mount joined with a path on its volume without creating a double
        slash. Paths that already name the mount, or an absolute path on the
        primary card when the mount is the primary card, stay unchanged. */
    static String volumePath (String mount, String volume)
    {
        if (volume == null || volume.isEmpty())
            return mount;
        // Leading slashes are collapsed to one: "//Music" becomes "/Music".
        String path = "/" + volume.replaceFirst("^/+", "");
        if (path.equals(mount) || path.startsWith(mount + "/"))
            return path;
        String absolute = normal(path);
        // Mount "/sdcard" with volume "/storage/emulated/0/DCIM" stays "/storage/emulated/0/DCIM"
        // instead of being doubled.
        if (volume.startsWith("/") && normal(mount).equals(PRIMARY)
                && absolute.startsWith(PRIMARY + "/"))
            return path;
        // Mount "/storage/1234-5678" with volume "Music" gives "/storage/1234-5678/Music".
        return mount + path;
    }

    /** Squeeze double slashes, drop "/./" and a trailing "/.", strip one
     * trailing slash, and write the aliases of the primary card as PRIMARY. */
    static String normal (String p)
    {
        if (p == null || p.isEmpty())
            return p;
        // "/sdcard//Download/./x/" becomes "/storage/emulated/0/Download/x". ".." is left as it
        // is.
        p = p.replaceAll("/+", "/");
        p = p.replace("/./", "/");
        if (p.endsWith("/.")) p = p.substring(0, p.length() - 2);
        if (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        for (String a : ALIASES)
            if (p.equals(a) || p.startsWith(a + "/"))
                return PRIMARY + p.substring(a.length());
        return p;
    }

    static boolean same (String a, String b)
    {
        // Null on either side is never the same, not even when both are null.
        return a != null && b != null && normal(a).equals(normal(b));
    }

    /** The card this path points at in the storage list, or -1. The
        comparison runs on normalized paths. */
    static int card (List<String> mounts, String path)
    {
        for (int i = 0; i < mounts.size(); i++)
            if (same(mounts.get(i), path))
                return i;
        return -1;
    }

    /** A title id as 16 upper-case hex digits (whitespace and an "0x"
        prefix allowed), otherwise null. */
    static String titleId (String s)
    {
        if (s == null)
            return null;
        String x = s.trim();
        // " 0x0123456789abcdef " gives "0123456789ABCDEF".
        if (x.startsWith("0x") || x.startsWith("0X"))
            x = x.substring(2);
        return x.matches("[0-9A-Fa-f]{16}")
                ? x.toUpperCase(Locale.ROOT) : null;
    }

    private static int hex (char c)
    {
        if (c >= '0' && c <= '9')
            return c - '0';
        if (c >= 'a' && c <= 'f')
            return c - 'a' + 10;
        if (c >= 'A' && c <= 'F')
            return c - 'A' + 10;
        return -1;
    }
}
