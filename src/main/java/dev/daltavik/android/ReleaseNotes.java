package dev.daltavik.android;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A deliberately small, tolerant reader for the markdown people actually write
 *  in release notes. It keeps a block being built until it can tell that it has
 *  ended, so a paragraph that wraps onto several source lines is read as one.
 *
 *  Headings, paragraphs and list items become blocks carrying their plain text
 *  and inline spans. Horizontal rules and HTML comments are dropped, {@code <img>}
 *  tags are read as markdown images, and every image becomes a block of its own,
 *  placed right after the block it was written in. */
final class ReleaseNotes {

    private ReleaseNotes() { }

    /** What a block is. PARAGRAPH covers plain prose and anything we could not place. */
    enum Kind { HEADING, PARAGRAPH, BULLET, NUMBER, IMAGE }

    /** The inline styles {@link #inline} writes. LINK carries its address on the Span. */
    enum Style { BOLD, ITALIC, CODE, LINK }

    /** One formatted run: a {@link Style} over the half-open range [start, end). */
    static final class Span {
        final Style style;
        final int start;
        final int end;
        /** The target, only for a LINK. */
        final String url;

        Span(Style style, int start, int end, String url) {
            this.style = style;
            this.start = start;
            this.end = end;
            this.url = url;
        }

        @Override
        public String toString() {
            return style + "[" + start + "," + end + ")" + (url == null ? "" : url);
        }
    }

    /**
     * A block of the notes: its plain text and the inline spans over that text.
     */
    static final class Block {
        final Kind kind;
        final int level;
        /** A NUMBER's own marker ("1.", "2."), kept verbatim; null otherwise. */
        final String label;
        final String text;
        final List<Span> spans;
        /** The address of an IMAGE, whose {@code text} is the writer's caption.
         *  Null for every other kind. */
        final String url;

        Block(Kind kind, int level, String label, String text, List<Span> spans) {
            this(kind, level, label, text, spans, null);
        }

        Block(Kind kind, int level, String label, String text, List<Span> spans, String url) {
            this.kind = kind;
            this.level = level;
            this.label = label;
            this.text = text;
            this.spans = spans;
            this.url = url;
        }
    }

    private static final int MAX = 20_000;
    /**
     * Matched against the trimmed line. "## Title ##" is level 2 with text "Title". "#Title" (no
     * space) and seven hashes are not headings.
     */
    private static final Pattern HEADING = Pattern.compile("(#{1,6})\\s+(.*?)(?:(?<=\\s)#+)?\\s*");
    private static final Pattern BULLET = Pattern.compile("(\\s*)[-*+]\\s+(.*)");
    /**
     * Up to nine digits, then "." or ")". The marker is kept as written, so "2)" stays "2)".
     */
    private static final Pattern NUMBER = Pattern.compile("(\\s*)(\\d{1,9})([.)])\\s+(.*)");
    private static final Pattern IMG_TAG = Pattern.compile("(?is)<img\\b[^>]*>");
    /**
     * Three or more of one of -, * or _, spaces allowed between: "---", "* * *", "___".
     */
    private static final Pattern RULE = Pattern.compile("\\s*([-*_])(\\s*\\1){2,}\\s*");

    static List<Block> parse(String markdown) {
        List<Block> blocks = new ArrayList<>();
        if (markdown == null) return blocks;

        // Only the first MAX characters are read. A longer body is cut, possibly mid-line or
        // mid-tag, before anything else is parsed.
        int cap = Math.min(MAX, markdown.length());
        String body = markdown.substring(0, cap);
        // "\r\n" goes first so a Windows line end becomes one "\n". Two would read as a blank line
        // and end the block.
        body = body.replace("\r\n", "\n").replace('\r', '\n');

        // HTML comments are removed. An <img> tag is turned into the markdown
        // image it stood for, so pictures are found in either form.
        body = body.replaceAll("(?s)<!--.*?(-->|$)", "");
        body = htmlImages(body);

        Kind kind = null;
        int level = 0;
        String label = null;
        StringBuilder buffer = null;

        // a line that continues the block being read is appended to it, because a
        // wrapped paragraph is still one paragraph
        for (String line : body.split("\n", -1)) {
            // Rules are tested before bullets, so "* * *" is a rule, not an item holding "* *".
            if (line.trim().isEmpty() || RULE.matcher(line).matches()) {
                flush(blocks, kind, level, label, buffer);
                kind = null;
                buffer = null;
                continue;
            }
            // an indented "#" is code, not a heading
            Matcher h = HEADING.matcher(line.trim());
            // indent counts spaces only.
            if (h.matches() && indent(line) < 4) {
                flush(blocks, kind, level, label, buffer);
                // A heading is written at once and never continued, so the next line starts a
                // fresh block.
                flush(blocks, Kind.HEADING, h.group(1).length(), null, new StringBuilder(h.group(2)));
                kind = null;
                buffer = null;
                continue;
            }
            Matcher b = BULLET.matcher(line);
            if (b.matches()) {
                // A list marker always starts a new block, even with no blank line before it.
                flush(blocks, kind, level, label, buffer);
                kind = Kind.BULLET;
                level = depth(b.group(1));
                buffer = new StringBuilder(b.group(2));
                label = null;
                continue;
            }
            Matcher n = NUMBER.matcher(line);
            if (n.matches()) {
                flush(blocks, kind, level, label, buffer);
                kind = Kind.NUMBER;
                level = depth(n.group(1));
                label = n.group(2) + n.group(3);
                buffer = new StringBuilder(n.group(4));
                continue;
            }
            // Any other line, indented or not, joins the open paragraph or list item with one
            // space.
            if (buffer != null) {
                buffer.append(' ').append(line.trim());
            } else {
                kind = Kind.PARAGRAPH;
                label = null;
                level = 0;
                buffer = new StringBuilder(line.trim());
            }
        }
        flush(blocks, kind, level, label, buffer);
        return blocks;
    }

    // -- HTML images ----------------------------------------------------------

    /**
     * Turns every {@code <img>} tag into the markdown image it stood for, so the
     * parser below finds pictures whether the notes wrote them as
     * {@code ![alt](src)} or {@code <img src="..." alt="...">}. A tag without a
     * src is removed.
     */
    private static String htmlImages(String body) {
        Matcher m = IMG_TAG.matcher(body);
        // The StringBuffer overload of appendReplacement needs a StringBuffer here.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String tag = m.group();
            String src = attr(tag, "src");
            String alt = attr(tag, "alt");
            // Markdown stops "](" at the first ")" and an alt is one line,
            // so flatten the characters that could end it early.
            String md = src == null ? ""
                    : "![" + (alt == null ? "" : alt.replaceAll("[\\[\\]\n]", " "))
                            + "](" + src.replace(")", "%29").replace(" ", "%20") + ")";
            // A src may hold "$" or "\", which appendReplacement would otherwise read as group
            // references.
            m.appendReplacement(out, Matcher.quoteReplacement(md));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** One attribute's value from a tag (any quote style, name matched case-insensitively). */
    private static String attr(String tag, String name) {
        // name goes into the pattern as it is, so only plain attribute names are passed. The first
        // match in the tag wins. The value may be double-quoted, single-quoted or bare.
        Matcher a = Pattern.compile(
                "(?is)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        if (!a.find()) return null;
        // take the first alternative that actually matched
        int which = a.group(1) != null ? 1 : a.group(2) != null ? 2 : 3;
        return a.group(which).trim().replace("&amp;", "&").replace("&quot;", "\"");
    }

    /** The number of leading spaces. */
    private static int indent(String line) {
        int n = 0;
        while (n < line.length() && line.charAt(n) == ' ') n++;
        return n;
    }

    /** Two spaces per step, a tab counting as four spaces, at most four steps. */
    private static int depth(String indent) {
        // For example, "    " and "\t" are both 2, three spaces are 1, and ten spaces are capped
        // at 4.
        String clean = indent.replace("\t", "    ");
        return Math.min(4, clean.length() / 2);
    }

    private static void flush(List<Block> blocks, Kind kind, int level, String label,
                              StringBuilder buffer) {
        // Nothing is open, for example after a heading or at a blank line.
        if (kind == null || buffer == null) return;
        StringBuilder plain = new StringBuilder();
        List<Span> spans = new ArrayList<>();
        List<String[]> pictures = new ArrayList<>();
        inline(buffer.toString().trim(), plain, spans, pictures);
        String text = plain.toString().trim();
        // An empty list item is kept, unless all it held was pictures.
        boolean item = kind == Kind.BULLET || kind == Kind.NUMBER;
        if (!text.isEmpty() || (item && pictures.isEmpty())) {
            blocks.add(new Block(kind, level, label, text, spans));
        }
        // the pictures follow the block they were written in; each carries its
        // caption as text and its address as url
        for (String[] p : pictures) {
            blocks.add(new Block(Kind.IMAGE, 0, null, p[1], new ArrayList<>(), p[0]));
        }
    }

    /**
     * The inline subset: backslash escapes, emphasis, inline code, links and
     * images. Each span addresses the exact range it styles in the flattened text.
     * A link keeps only its label; the brackets and the address never remain as
     * text. An image is not written into the text at all: if its address is https,
     * it is appended to {@code pictures} as {address, caption} for {@link #flush}
     * to turn into a block of its own.
     */
    static void inline(String source, StringBuilder out, List<Span> spans) {
        inline(source, out, spans, new ArrayList<>());
    }

    private static void inline(String source, StringBuilder out, List<Span> spans,
                               List<String[]> pictures) {
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);

            // Backslash escape
            if (c == '\\' && i + 1 < n && "\\`*_[]()#+-.!<>".indexOf(source.charAt(i + 1)) >= 0) {
                out.append(source.charAt(i + 1));
                i += 2;
                continue;
            }

            // Inline code
            if (c == '`') {
                int run = run(source, i, '`');
                int start = i + run;
                String ticks = source.substring(i, start);
                int close = source.indexOf(ticks, start);
                // Code content is copied raw. Markers and escapes inside it are not read. Without
                // a closing run, the ticks are written as text and scanning goes on after them.
                if (close > 0) {
                    int at = out.length();
                    out.append(source, start, close);
                    spans.add(new Span(Style.CODE, at, out.length(), null));
                    i = close + run;
                    continue;
                }
                out.append(source, i, start);
                i = start;
                continue;
            }

            // Image: collected as a picture, never written into the text
            if (c == '!' && i + 1 < n && source.charAt(i + 1) == '[') {
                int[] parts = link(source, i + 1);
                if (parts != null) {
                    String url = source.substring(parts[1], parts[2]).trim();
                    if (url.startsWith("<") && url.endsWith(">") && url.length() > 2) {
                        url = url.substring(1, url.length() - 1);
                    }
                    // Only an https address with something after the scheme becomes a picture. Any
                    // other image leaves no trace in the text.
                    if (url.startsWith("https://") && url.length() > 8) {
                        StringBuilder caption = new StringBuilder();
                        // The caption is flattened with throwaway span and picture lists, so its
                        // styling and any images inside it are lost.
                        inline(source.substring(i + 2, parts[0]), caption,
                                new ArrayList<>(), new ArrayList<>());
                        pictures.add(new String[] { url, caption.toString().trim() });
                    }
                    // If link fails, this falls through: "!" is written as text and "[" is tried
                    // as a link on the next pass.
                    i = parts[3];
                    continue;
                }
            }

            // Link: keep the label, drop the brackets and the address
            if (c == '[') {
                int[] parts = link(source, i);
                if (parts != null) {
                    int at = out.length();
                    // Spans inside the label are added before the LINK span that covers them. The
                    // target's scheme is not checked here.
                    inline(source.substring(i + 1, parts[0]), out, spans, pictures);
                    String target = source.substring(parts[1], parts[2]).trim();
                    spans.add(new Span(Style.LINK, at, out.length(), target));
                    i = parts[3];
                    continue;
                }
            }

            // Bold
            if ((c == '*' || c == '_') && i + 1 < n && source.charAt(i + 1) == c
                    && opens(source, i, 2)) {
                String delim = "" + c + c;
                int close = closing(source, i + 2, delim);
                // The close must leave content between the markers, so "****" stays literal.
                if (close > i + 2) {
                    int at = out.length();
                    inline(source.substring(i + 2, close), out, spans, pictures);
                    spans.add(new Span(Style.BOLD, at, out.length(), null));
                    i = close + 2;
                    continue;
                }
            }

            // Italic
            if ((c == '*' || c == '_') && opens(source, i, 1)) {
                String delim = "" + c;
                int close = closing(source, i + 1, delim);
                if (close > i + 1) {
                    int at = out.length();
                    inline(source.substring(i + 1, close), out, spans, pictures);
                    spans.add(new Span(Style.ITALIC, at, out.length(), null));
                    i = close + 1;
                    continue;
                }
            }

            out.append(c);
            i++;
        }
    }

    private static int run(String s, int from, char ch) {
        int j = from;
        while (j < s.length() && s.charAt(j) == ch) j++;
        return j - from;
    }

    private static boolean opens(String s, int i, int width) {
        int after = i + width;
        // A marker at the end, or one followed by whitespace, does not open. A "_" after a letter
        // or digit does not open either, so snake_case stays literal.
        if (after >= s.length() || Character.isWhitespace(s.charAt(after))) return false;
        if (s.charAt(i) == '_' && i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) return false;
        return true;
    }

    /**
     * Returns the index of the closing delim, or -1. Escaped characters and code spans are stepped
     * over so markers inside them never close. callers pass from ≥ 1, so charAt(i - 1) is in
     * range.
     */
    private static int closing(String s, int from, String delim) {
        char ch = delim.charAt(0);
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') { i++; continue; }
            if (c == '`') { int ticks = run(s, i, '`'); int end = i + ticks;
                int at = s.indexOf(s.substring(i, end), end);
                if (at > 0) { i = at + ticks - 1; continue; } }
            if (!s.startsWith(delim, i)) continue;
            // a doubled marker belongs to bold, not to this single one
            int after = i + delim.length();
            if (delim.length() == 1 && after < s.length() && s.charAt(after) == ch) {
                // The pair is passed over as a whole.
                i = after; continue;
            }
            if (Character.isWhitespace(s.charAt(i - 1))) continue;
            if (ch == '_' && after < s.length() && Character.isLetterOrDigit(s.charAt(after))) continue;
            return i;
        }
        return -1;
    }

    /**
     * from points at "[". Returns {index of the closing "]", address start, address end, index
     * after ")"}. For [a](u "t") that is {2, 4, 5, 10}.
     */
    private static int[] link(String s, int from) {
        // [ and ] balance (nested ones live in the label)
        int depth = 0;
        int i = from;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\') { i += 2; continue; }
            if (c == '[') depth++;
            else if (c == ']') {
                depth--;
                if (depth == 0) {
                    if (i + 1 < s.length() && s.charAt(i + 1) == '(') {
                        int label = i;
                        int open = i + 2;
                        // The first ")" ends the address, which is why htmlImages writes ")" as
                        // %29.
                        int close = s.indexOf(')', open);
                        if (close < 0) return null;
                        // a quoted title after the address is not part of it
                        int space = s.indexOf(" \"", open);
                        int urlEnd = (space > 0 && space < close) ? space : close;
                        return new int[] { label, open, urlEnd, close + 1 };
                    }
                    // A "]" without "(" is not a link. The caller writes "[" as text.
                    return null;
                }
            }
            i++;
        }
        return null;
    }

    /** The notes as they would read without any styling, one block per line.
     *  List items are indented by level and prefixed with a bullet or their
     *  number; an image is written as "[image: caption]". */
    static String plain(List<Block> blocks) {
        StringBuilder out = new StringBuilder();
        for (Block b : blocks) {
            if (out.length() > 0) out.append('\n');
            if (b.kind == Kind.IMAGE) {
                out.append("[image: ").append(b.text).append(']');
                continue;
            }
            String prefix = "";
            if (b.kind == Kind.BULLET || b.kind == Kind.NUMBER) {
                prefix = "  ".repeat(b.level)
                        + (b.kind == Kind.BULLET ? "• " : b.label + " ");
            }
            out.append(prefix).append(b.text);
        }
        return out.toString();
    }
}
