package dev.daltavik.android;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The rewrite cache's identity keys, computed from the tools bundled in the APK.
 *
 * <p>Each tool may have equivalent variants under {@code dm/tools/rewriter_equiv/<tool>.*}; one
 * key is made for every combination of them, so any of those variants finds the same cache.
 */
final class RewriteKey {
    /** The bundled directory of equivalent tool variants. */
    static final String EQUIV = "dm/tools/rewriter_equiv/";
    /** The label game.tsv's build rows are keyed under. */
    static final String ROWS = "game.tsv build rows";

    private RewriteKey() {}

    /**
     * The {@code build} and {@code fps_decouple} rows of game.tsv, each field stripped, as
     * Latin-1 bytes.
     */
    static byte[] buildRows(byte[] tsv) {
        StringBuilder out = new StringBuilder();
        // Latin-1 decode/encode is total and byte-preserving, so the key never depends on whether
        // the data is valid UTF-8.
        for (String line : new String(tsv, StandardCharsets.ISO_8859_1).split("\n", -1)) {
            String[] p = line.split("\t", -1);
            for (int i = 0; i < p.length; i++) p[i] = strip(p[i]);
            if (p[0].equals("build") || p[0].equals("fps_decouple")) {
                out.append(String.join("\t", p)).append('\n');
            }
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Strips spaces, carriage returns, vertical tabs and form feeds from both ends. */
    private static String strip(String s) {
        final String ws = " \r\u000B\u000C";
        int a = 0, b = s.length();
        while (a < b && ws.indexOf(s.charAt(a)) >= 0) a++;
        while (b > a && ws.indexOf(s.charAt(b - 1)) >= 0) b--;
        return s.substring(a, b);
    }

    /** Feeds a module's own bytes into the key. */
    interface Module {
        void hash(MessageDigest md) throws IOException;
    }

    /**
     * The cache keys for one product: one per combination of tool variants and per game.tsv feed
     * (its build rows, the bundled file, and the given file when only other rows differ).
     */
    static List<String> keys(Map<String, byte[]> bundle, String[] tools, String prefix,
                             String salt, Module module, byte[] gameTsv) throws IOException {
        // Every combination of the tools' variants, as (tool name, bytes) pairs.
        List<List<Object[]>> combos = new ArrayList<>();
        combos.add(new ArrayList<>());
        for (String tool : tools) {
            byte[] anchor = bundle.get("dm/tools/" + tool);
            if (anchor == null) throw new IOException("the APK's tools have no dm/tools/" + tool);
            List<byte[]> variants = new ArrayList<>();
            variants.add(anchor);
            String pre = EQUIV + tool + ".";
            // Variants are taken in name order whatever order the archive listed them.
            for (Map.Entry<String, byte[]> e : new TreeMap<>(bundle).entrySet()) {
                String name = e.getKey();
                if (name.startsWith(pre) && name.length() > pre.length()
                        && name.indexOf('.', pre.length()) < 0) variants.add(e.getValue());
            }
            List<List<Object[]>> next = new ArrayList<>();
            for (List<Object[]> combo : combos) {
                for (byte[] v : variants) {
                    List<Object[]> grown = new ArrayList<>(combo);
                    grown.add(new Object[] { tool, v });
                    next.add(grown);
                }
            }
            combos = next;
        }
        List<MessageDigest> digs = new ArrayList<>();
        for (List<Object[]> combo : combos) {
            MessageDigest md = sha256();
            for (Object[] pair : combo) part(md, (String) pair[0], (byte[]) pair[1]);
            digs.add(md);
        }
        MessageDigest all = new Tee(digs);
        all.update((salt + "\0").getBytes(StandardCharsets.UTF_8));
        module.hash(all);
        byte[] patches = bundle.get(prefix + "patches.py");
        if (patches != null) part(all, "patches.py", patches);
        byte[] ours = bundle.get(prefix + "game.tsv");
        if (ours == null) throw new IOException("the APK's tools have no " + prefix + "game.tsv");
        List<Object[]> tsvs = new ArrayList<>();
        tsvs.add(new Object[] { ROWS, buildRows(ours) });
        tsvs.add(new Object[] { "game.tsv", ours });
        if (gameTsv != null && !Arrays.equals(gameTsv, ours)
                && Arrays.equals(buildRows(gameTsv), buildRows(ours))) {
            tsvs.add(new Object[] { "game.tsv", gameTsv });
        }
        List<String> out = new ArrayList<>();
        for (Object[] t : tsvs) {
            for (MessageDigest src : digs) {
                MessageDigest m;
                try {
                    m = (MessageDigest) src.clone();
                } catch (CloneNotSupportedException e) {
                    throw new IOException(e);
                }
                part(m, (String) t[0], (byte[]) t[1]);
                StringBuilder hex = new StringBuilder();
                for (byte b : m.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
                out.add(hex + " target=android");
            }
        }
        return out;
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void part(MessageDigest m, String name, byte[] data) {
        m.update((name + "\0").getBytes(StandardCharsets.UTF_8));
        m.update(data);
    }

    /** Feeds each update to every digest, so the module is hashed once for all of them. */
    private static final class Tee extends MessageDigest {
        private final List<MessageDigest> ds;
        Tee(List<MessageDigest> ds) { super("tee"); this.ds = ds; }
        @Override protected void engineUpdate(byte b) {
            for (MessageDigest d : ds) d.update(b);
        }
        @Override protected void engineUpdate(byte[] in, int off, int len) {
            for (MessageDigest d : ds) d.update(in, off, len);
        }
        @Override protected byte[] engineDigest() { throw new UnsupportedOperationException(); }
        @Override protected void engineReset() { for (MessageDigest d : ds) d.reset(); }
    }

}
