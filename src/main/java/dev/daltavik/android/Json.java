/*
 * A recursive-descent JSON parser working on one string with a single cursor. Each reading method
 * starts at its token's first character and leaves the cursor just past it, and whitespace is
 * skipped between tokens. parse is the only entry point. Every error is an
 * IllegalArgumentException that names the cursor position. The static accessors read typed fields
 * from the parsed maps and fall back to defaults.
 */
package dev.daltavik.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small JSON parser: no trailing text, comments, trailing commas or single quotes.
 *  Numbers become Long or Double, objects LinkedHashMap<String,Object>, arrays
 *  List<Object>. Nesting depth is capped. */
final class Json {

    /**
     * The top-level value has depth 0, and each enclosing object or array adds one; the first
     * value at depth 65 throws, which bounds the recursion.
     */
    private static final int MAX_DEPTH = 64;

    private final String s;
    /**
     * Cursor into s, shared by every reader; err() reports it.
     */
    private int p;

    private Json(String s) { this.s = s; }

    /** Whole text must be one value (surrounding whitespace only). */
    static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("no JSON");
        Json j = new Json(text);
        j.ws();
        Object v = j.value(0);
        j.ws();
        // Rejects anything after the value, for example "1 2" fails here at 2.
        if (j.p != j.s.length()) throw j.err("text after the value");
        return v;
    }

    private IllegalArgumentException err(String m) {
        return new IllegalArgumentException("JSON: " + m + " at " + p);
    }

    private void ws() {
        while (p < s.length() && " \t\r\n".indexOf(s.charAt(p)) >= 0) p++;
    }

    private Object value(int depth) {
        // Checked before anything is read, so a very deep input fails before the stack grows
        // further.
        if (depth > MAX_DEPTH) throw err("too deep");
        if (p >= s.length()) throw err("unexpected end");
        char c = s.charAt(p);
        if (c == '{') return object(depth);
        if (c == '[') return array(depth);
        if (c == '"') return string();
        // Literals match by prefix, so "trueish" consumes "true" and then fails at the next
        // separator or in the trailing-text check.
        if (s.startsWith("true", p)) { p += 4; return Boolean.TRUE; }
        if (s.startsWith("false", p)) { p += 5; return Boolean.FALSE; }
        if (s.startsWith("null", p)) { p += 4; return null; }
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        throw err("unexpected '" + c + "'");
    }

    private Map<String, Object> object(int depth) {
        Map<String, Object> out = new LinkedHashMap<>();
        p++;
        ws();
        // An empty object is handled apart so the loop can insist on a key; "{,}" fails with
        // "expected a key".
        if (p < s.length() && s.charAt(p) == '}') { p++; return out; }
        for (;;) {
            ws();
            if (p >= s.length() || s.charAt(p) != '"') throw err("expected a key");
            String key = string();
            ws();
            if (p >= s.length() || s.charAt(p) != ':') throw err("expected ':'");
            p++;
            ws();
            // A duplicate key replaces the earlier value but keeps the first key's position in the
            // map's order.
            out.put(key, value(depth + 1));
            ws();
            if (p >= s.length()) throw err("unexpected end");
            // The separator is consumed before it is checked, so the error position points just
            // past it.
            char c = s.charAt(p++);
            if (c == '}') break;
            if (c != ',') throw err("expected ',' or '}'");
        }
        return out;
    }

    private List<Object> array(int depth) {
        List<Object> out = new ArrayList<>();
        p++;
        ws();
        // Same pattern for arrays; "[1,]" fails because value() meets ']'.
        if (p < s.length() && s.charAt(p) == ']') { p++; return out; }
        for (;;) {
            ws();
            out.add(value(depth + 1));
            ws();
            if (p >= s.length()) throw err("unexpected end");
            char c = s.charAt(p++);
            if (c == ']') break;
            if (c != ',') throw err("expected ',' or ']'");
        }
        return out;
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        // Skips the opening quote; raw control characters inside the string are accepted as they
        // are.
        p++;
        while (p < s.length()) {
            char c = s.charAt(p++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (p >= s.length()) throw err("unclosed string");
            char e = s.charAt(p++);
            switch (e) {
                case '"': b.append('"'); break;
                case '\\': b.append('\\'); break;
                case '/': b.append('/'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (p + 4 > s.length()) throw err("short \\u escape");
                    try {
                        // Four hex digits become one UTF-16 unit; two escapes in a row, such as a
                        // high and a low surrogate, make one supplementary character.
                        b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                    } catch (NumberFormatException nfe) { throw err("bad \\u escape"); }
                    p += 4;
                    break;
                default: throw err("bad escape");
            }
        }
        // Reached when the input ends before a closing quote.
        throw err("unclosed string");
    }

    private Object number() {
        int start = p;
        boolean frac = false;
        while (p < s.length()) {
            char c = s.charAt(p);
            // The scan is loose and collects any run of digits, signs, dots and exponents; the
            // parse call below validates it, so "1-2" fails as a bad number.
            if ((c >= '0' && c <= '9') || c == '-' || c == '+') p++;
            else if (c == '.' || c == 'e' || c == 'E') { frac = true; p++; }
            else break;
        }
        String t = s.substring(start, p);
        try {
            // The Object casts keep the conditional from unboxing and turning a Long into a
            // double. "12" gives Long 12, "1.5e3" gives Double 1500.0, and a long overflow such as
            // twenty 9s throws "bad number".
            return frac ? (Object) Double.parseDouble(t) : (Object) Long.parseLong(t);
        } catch (NumberFormatException e) {
            throw err("bad number " + t);
        }
    }

    // -- Typed accessors ------

    static String str(Map<?, ?> o, String k) {
        Object v = o.get(k);
        // Missing keys and values that are not strings both give null.
        return v instanceof String ? (String) v : null;
    }

    static boolean bool(Map<?, ?> o, String k) {
        Object v = o.get(k);
        // Only a literal true gives true; a missing key, a string "true" or a number all give
        // false.
        return v instanceof Boolean && (Boolean) v;
    }

    static long num(Map<?, ?> o, String k) {
        Object v = o.get(k);
        // A missing key or a value that is not a number gives 0; a Double is truncated, so 2.9
        // gives 2.
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }
}
