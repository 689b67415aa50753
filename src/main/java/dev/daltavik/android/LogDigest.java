package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Folds a console log into a short digest: settings changed from the defaults,
 * error groups, rule hits, the first crash and a verdict on why the run ended.
 * The whole digest comes from scripts/log_digest.py.
 *
 * The structural knowledge lives in two data tables (digest/log_noise.tsv,
 * digest/log_rules.tsv) plus the cue lists below; this class is only the state
 * machine that folds lines into groups, hits and before-rings, and the verdict
 * cascade.
 */
final class LogDigest {

    /** Title of the section listing changed settings. */
    static final String ADV_TITLE = "Settings changed from the defaults";

    /** Default length, in code points, that shown lines are cut to. */
    static final int CUT = 200;

    /** The tail of the log the launcher reads (the log's last 2 MB). */
    static final long TAIL_BYTES = 2L * 1024 * 1024;

    /** Bytes scanned from the file's start for [adv] lines a tail cut off. */
    static final int HEAD_BYTES = 64 * 1024;

    /** Groups shown per error section; the line count stays the true total. */
    static final int MAX_GROUPS = 15;

    /** [adv] settings lines kept. */
    static final int MAX_ADV = 300;

    /** Past this many, new groups are not tracked, only counted: memory stays
     * bounded on a pathological log. */
    static final int TRACK_GROUPS = 4000;

    /** Base the docs column is resolved against. */
    static final String DOCS_BASE =
        "https://git.example/dev/app/src/branch/android/";

    /** Asset paths of the rule and noise tables. */
    static final String RULES_ASSET = "digest/log_rules.tsv";
    static final String NOISE_ASSET = "digest/log_noise.tsv";

    /** One hex digit. */
    private static final String HEX = "[0-9a-fA-F]";

    /** Exit reason codes the verdict cascade tells apart. */
    private static final int R_EXIT_SELF = 1;
    private static final int R_SIGNALED = 2;
    private static final int R_LOW_MEMORY = 3;
    private static final int R_CRASH = 4;
    private static final int R_CRASH_NATIVE = 5;
    private static final int R_ANR = 6;
    private static final int R_RESOURCES = 9;

    /** Unicode-aware character classes, except on Android's own runtime. */
    private static final int FLAGS = "The Android Project".equals(System.getProperty("java.vendor"))
            ? 0 : Pattern.UNICODE_CHARACTER_CLASS;

    static final Pattern KEY_LINE = Pattern.compile(
            "(?i)key\\w*[\\s=:\"'\\[\\],]*" + HEX + "{32,}", FLAGS);
    static final Pattern KEY_LINE2 = Pattern.compile(
            "(?i)(?:title|master|prod|common|aes|kek|rights)[\\w ]*[=:]\\s*\"?" + HEX + "{32,}\\b", FLAGS);
    private static final Pattern HEX_RUN = Pattern.compile(HEX + "{32,}");
    private static final Pattern HEX_LONG = Pattern.compile(HEX + "{32}");

    /** Absolute paths that would identify the device or the user, replaced in
     * shown lines by the matching PATH_REP entry. */
    private static final Pattern[] PATHS = {
            Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/Android/data/[\\w.]+/files", FLAGS),
            Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/files", FLAGS),
            Pattern.compile("/data/(?:user/\\d+|data)/[\\w.]+/cache", FLAGS),
            Pattern.compile("/data/app/[^\\s/]*/[\\w.]+-[^\\s/]+/", FLAGS),
            Pattern.compile("/(?:storage/emulated/\\d+|sdcard)/", FLAGS),
            Pattern.compile("/storage/[0-9A-F]{4}-[0-9A-F]{4}/", FLAGS),
            Pattern.compile("/(?:Users|home)/[^\\s/]+", FLAGS),
    };
    /**
     * Paired by index with PATHS, which are tried in order. The app directories must come before
     * the bare sdcard prefix, or an app files path would only lose its first part.
     */
    private static final String[] PATH_REP = {
            "<app files>", "<app internal>", "<app cache>", "<apk>/", "<sdcard>/", "<sd card>/", "~",
    };

    /** The user's home directory, shown as ~. */
    private static final String HOME = System.getProperty("user.home", "");

    /** Signature normalisation for counting: paths, hex, numbers, whitespace. */
    private static final Pattern[] NORM = {
            Pattern.compile("(?:/[\\w.~@+%=,-]+)+/?", FLAGS),
            Pattern.compile("\\b0x[0-9a-fA-F]+\\b", FLAGS),
            Pattern.compile("\\b(?=[0-9a-fA-F]*\\d)[0-9a-fA-F]{6,}\\b", FLAGS),
            Pattern.compile("\\d+(?:\\.\\d+)?", FLAGS),
            Pattern.compile("\\s+", FLAGS),
    };
    private static final String[] NORM_REP = {"<path>", "#", "#", "#", " "};

    /** Launch stages in order; the last one seen tells how far a run got. */
    private static final Pattern[] STAGES = {
            Pattern.compile("^\\[nxlaunch\\] (env |arg |hooks: )", FLAGS),
            Pattern.compile("^\\[dm\\] build: commit ", FLAGS),
            Pattern.compile("^\\[dm\\] thread slots: ", FLAGS),
            Pattern.compile("^\\[dm\\] (stubs=|sdk: NintendoSDK )", FLAGS),
            Pattern.compile("^\\[dm\\] (>>> nnosInitialize|guest AS )", FLAGS),
            Pattern.compile("^\\[dm\\] >>> nnMain", FLAGS),
            Pattern.compile("^\\[dm\\] \\[nvn\\] device API ", FLAGS),
            Pattern.compile("^\\[dm\\] (\\[nvn\\] (frame \\d+:|frame interval up to|timing up to)|"
                    + "\\[vk\\] fps: |\\[longframe\\] frame )", FLAGS),
            Pattern.compile("^\\[dm\\] \\[mark\\] frame ", FLAGS),
    };

    private static final Pattern ERROR_RX = Pattern.compile(
            "\\[RED\\]|\\bFATAL |CRASH sig=|terminating due to|Abort message|Fatal signal", FLAGS);

    /** "not yet on Android" / "not yet on Vulkan" mark a known stub; such lines
     * are counted apart from the real errors. */
    private static final Pattern EXPECTED_RX = Pattern.compile("not yet on (?:Android|Vulkan)", FLAGS);

    /** A native CRASH line: the signal number, then its fields. */
    private static final Pattern CRASH_RX = Pattern.compile(
            "^\\[dm\\] CRASH sig=(\\d+)(.*)$", FLAGS);
    private static final Pattern CRASH_FIELD = Pattern.compile("\\b(addr|pc|lr|sp)=(\\S+)", FLAGS);

    /** The frames a stack scan line names after their offsets. */
    private static final Pattern STACK_SCAN = Pattern.compile("\\[[+-]\\d+\\](\\S+)", FLAGS);

    /** A frame inside the game's own code modules. */
    private static final Pattern GAME_MOD = Pattern.compile(
            "^(main|sdk|subsdk\\d*|rtld)\\+0x[0-9a-f]+$", FLAGS);

    private static final Pattern JAVA_CRASH_RX = Pattern.compile(
            "\\[RED\\] crash: uncaught exception on thread (.+?), the game process ends", FLAGS);
    private static final String JAVA_TRACE = "[RED] crash: ";

    /** An [adv] settings line, after any number of [nxlaunch] prefixes. */
    static final Pattern ADV_RX = Pattern.compile("^(?:\\[nxlaunch\\] )*\\[adv\\] (.*)$");

    /** One row of a rule or noise table. */
    static final class Row {
        final String id, kind, regex, cause, meaning, doc;
        final Pattern rx;
        Row(String id, String kind, String regex, String cause, String meaning, String doc) {
            this.id = id; this.kind = kind; this.regex = regex; this.cause = cause;
            this.meaning = meaning; this.doc = doc;
            // Each regex is compiled once here, so a bad pattern throws a PatternSyntaxException
            // out of table().
            this.rx = Pattern.compile(regex, FLAGS);
        }
    }

    /** Tab-separated data rows: blank and # lines skip, short rows read as
     * empty cells, and the first kept line must name the columns in order,
     * else an IllegalArgumentException is thrown. */
    static List<Row> table(String text, String... want) {
        List<Row> rows = new ArrayList<>();
        String[] lines = text.split("\n", -1);
        boolean expect = true;
        for (int ln = 0; ln < lines.length; ln++) {
            String line = lines[ln];
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty cells, so columns stay in place. Extra columns are
            // ignored.
            String[] cols = line.split("\t", -1);
            // The first kept line must be the header. A text made only of blank and # lines gives
            // an empty list without an error.
            if (expect) {
                for (int i = 0; i < want.length; i++)
                    if (i >= cols.length || !cols[i].equals(want[i]))
                        throw new IllegalArgumentException("line " + (ln + 1)
                                + ": header is not " + String.join(" ", want));
                expect = false;
                continue;
            }
            String[] c = new String[want.length];
            for (int p = 0; p < c.length; p++) c[p] = p < cols.length ? cols[p] : "";
            // A three-column noise row keeps its note in cause.
            rows.add(want.length == 6
                    ? new Row(c[0], c[1], c[2], c[3], c[4], c[5])
                    : new Row(c[0], "", c[1], c[2], "", ""));
        }
        return rows;
    }

    static List<Row> rules(String text) {
        return table(text, "id", "kind", "regex", "cause", "meaning", "doc");
    }

    static List<Row> noise(String text) {
        return table(text, "id", "regex", "note");
    }

    static int search(List<Row> rows, String line) {
        for (int i = 0; i < rows.size(); i++) {
            // The first matching row wins, so row order in the table is its priority, and a line
            // feeds at most one hit.
            if (rows.get(i).rx.matcher(line).find()) return i;
        }
        return -1;
    }

    /** A line carrying a key-shaped hex run is dropped outright: no context
     * makes a key worth showing. */
    static boolean keyLike(String line) {
        // Both key patterns need a run of 32 hex digits, so a line without one cannot match either
        // of them. This check only saves the costlier regexes.
        return HEX_LONG.matcher(line).find()
                && (KEY_LINE.matcher(line).find() || KEY_LINE2.matcher(line).find());
    }

    private static String cut(String s, int n) {
        // A string no longer than n chars cannot hold more than n code points, so the count is
        // skipped then. Cutting by code point never splits a surrogate pair.
        return s.length() > n && s.codePointCount(0, s.length()) > n
                ? s.substring(0, s.offsetByCodePoints(0, n)) : s;
    }

    private static String rstripNl(String line) {
        int end = line.length();
        while (end > 0 && (line.charAt(end - 1) == '\r' || line.charAt(end - 1) == '\n')) end--;
        return line.substring(0, end);
    }

    /** Hides the home directory, device paths and long hex runs, and cuts the
     * line to n code points with an ellipsis. */
    static String redact(String line, int n) {
        // An empty or root home would match nearly every line, so neither is replaced.
        if (!HOME.isEmpty() && !HOME.equals("/") && line.contains(HOME))
            line = line.replace(HOME, "~");
        if (line.indexOf('/') >= 0) {
            for (int k = 0; k < PATHS.length; k++)
                line = PATHS[k].matcher(line).replaceAll(Matcher.quoteReplacement(PATH_REP[k]));
        }
        line = HEX_RUN.matcher(rstripNl(line)).replaceAll("<hex>");
        if (line.codePointCount(0, line.length()) <= n) return line;
        // The ellipsis takes the last slot. With n = 200, a 250-code-point line becomes 199 code
        // points plus the ellipsis.
        return cut(line, n - 1) + "\u2026";
    }

    static String redact(String line) {
        return redact(line, CUT);
    }

    /** Signature normalisation for counting. */
    static String normalise(String s) {
        // The order matters. Paths go first so their digits are not turned into #, then 0x values,
        // then hex runs with at least one digit, then plain numbers. For example, "open
        // /data/x/1.bin failed 0x1f after 12.5 ms" becomes "open <path> failed # after # ms". Runs
        // made only of the letters a-f stay as words.
        for (int k = 0; k < NORM.length; k++) s = NORM[k].matcher(s).replaceAll(NORM_REP[k]);
        int a = 0, b = s.length();
        while (a < b && Character.isWhitespace(s.charAt(a))) a++;
        while (b > a && Character.isWhitespace(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    /** Cheap literal checks before ERROR_RX runs. */
    static boolean errorLine(String line) {
        // Each literal is part of an ERROR_RX alternative, so this prefilter never rejects a line
        // the regex would match.
        return (line.contains("[RED]") || line.contains("FATAL") || line.contains("CRASH")
                    || line.contains("terminating") || line.contains("Abort") || line.contains("Fatal"))
                && ERROR_RX.matcher(line).find();
    }

    /** The first native crash: its line, fields, the lines before it and the
     * bt and stack scan lines after it. */
    static final class Crash {
        int line;
        String text;
        Integer sig;
        String pc, lr, addr;
        final List<Object[]> before = new ArrayList<>();
        List<String> bt = new ArrayList<>(), stackScan = new ArrayList<>();
    }

    static final class Hit {
        int first, last, count;
        String example;
    }

    static final class Group {
        int count, first, last;
        String example;
    }

    /** An uncaught exception on a Java thread and the trace lines after it. */
    static final class Java {
        int line;
        String thread;
        final List<String> trace = new ArrayList<>();
    }

    /** Why the run ended: kind, label, the short plain reading, and the rule
     * row that explains it. */
    static final class Verdict {
        String kind, label, sentence, rule, cause, meaning, doc;
        int line;

        /** The doc column as a URL, null when the row has none. */
        String docUrl() {
            return doc != null && !doc.isEmpty() ? DOCS_BASE + doc : null;
        }
    }

    // -------------------------------------------------------------- state
    String name = "";
    /**
     * The whole file's length, not just the tail's.
     */
    long bytes;
    /**
     * The number of the last line fed. readTail presets it to the lines before the tail.
     */
    int n;
    /** Key-shaped lines left out of the digest. */
    int droppedKeys;
    /**
     * Each entry is {Integer line number, String line}. At most 12 are kept.
     */
    final ArrayDeque<Object[]> before = new ArrayDeque<>();   // the last lines, context for a crash
    final boolean[] stage = new boolean[STAGES.length];
    int graceful;
    final LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
    int untracked;
    int expectedN;
    final HashMap<String, Integer> expected = new HashMap<>();
    /**
     * Keyed by the row's index in rules.
     */
    final Map<Integer, Hit> hits = new HashMap<>();
    int crashN;
    Crash crash;
    Java java;
    int crashWait; // lines left hunting for bt/stack
    boolean advSeen;
    final List<String> adv = new ArrayList<>();
    final List<Row> rules, noise;

    private static void set(Verdict v, String kind, String label, String sentence) {
        v.kind = kind; v.label = label; v.sentence = sentence;
    }

    LogDigest(List<Row> rules, List<Row> noise) {
        this.rules = rules;
        this.noise = noise;
    }

    /** Feeds one console line. Key-shaped lines are dropped before any
     * feature sees them. */
    void feed(String raw) {
        // The counter moves before a key-shaped line is dropped, so later line numbers still match
        // the file.
        int ln = ++n;
        String line = rstripNl(raw);
        if (LogDigest.keyLike(line)) { droppedKeys++; return; }

        // The crash extra lines: bt and stack scan follow their CRASH line.
        if (crashWait > 0) crashMore(line);
        advLine(line);
        for (int k = 0; k < STAGES.length; k++) {
            if (!stage[k] && STAGES[k].matcher(line).lookingAt()) stage[k] = true;
        }
        if (line.contains("graceful exit")) graceful++;
        int ri = LogDigest.search(rules, line);
        if (ri >= 0) {
            Hit h = hits.get(ri);
            if (h == null) { h = new Hit(); h.first = ln; h.example = line; hits.put(ri, h); }
            h.count++;
            h.last = ln;
        }
        if (errorLine(line)) error(ln, line);
        if (line.startsWith("[dm] CRASH sig=")) crash(ln, line);
        else if (line.contains("uncaught exception on thread") && java == null) {
            Matcher jc = JAVA_CRASH_RX.matcher(line);
            if (jc.find()) { java = new Java(); java.line = ln; java.thread = jc.group(1); }
        } else if (java != null && java.trace.size() < 8 && line.contains(JAVA_TRACE) && ln > java.line) {
            // Trace lines keep only the text after the prefix, at most 8 of them, all after the
            // exception line.
            java.trace.add(LogDigest.redact(line.substring(line.indexOf(JAVA_TRACE) + JAVA_TRACE.length())));
        }
        // The line joins the ring only after crash() has run, so a crash's context never includes
        // its own line.
        before.addLast(new Object[]{ln, line});
        if (before.size() > 12) before.removeFirst();
    }

    private void advLine(String line) {
        if (!line.contains("[adv] ")) return;
        Matcher am = ADV_RX.matcher(line);
        if (!am.find()) return;
        advSeen = true;
        // A "none" payload marks the section as seen without adding a line, so render prints
        // "none". At most MAX_ADV lines are kept.
        if (!am.group(1).startsWith("none") && adv.size() < MAX_ADV)
            adv.add(LogDigest.redact(am.group(1)));
    }

    private void error(int ln, String line) {
        if (EXPECTED_RX.matcher(line).find()) {
            expectedN++;
            // Expected-stub keys are cut to 160 code points and real ones to 400. Past
            // TRACK_GROUPS keys, a new expected key adds only to expectedN.
            String key = cut(normalise(line), 160);
            if (expected.size() < TRACK_GROUPS || expected.containsKey(key))
                expected.merge(key, 1, Integer::sum);
            return;
        }
        String key = cut(normalise(line), 400);
        Group g = groups.get(key);
        if (g == null) {
            // Keys already tracked keep counting after the cap. Only new keys fall into untracked.
            if (groups.size() < TRACK_GROUPS) {
                g = new Group();
                g.first = ln;
                g.example = line;
                groups.put(key, g);
            } else { untracked++; return; }
        }
        g.count++;
        g.last = ln;
    }

    private void crash(int ln, String line) {
        crashN++;
        // crashN counts every CRASH line, but only the first is kept in detail.
        if (crash != null) return;
        Crash c = new Crash();
        Matcher cm = CRASH_RX.matcher(line);
        String fields = "";
        // A CRASH line without digits after sig= keeps sig null and yields no fields.
        if (cm.lookingAt()) { c.sig = Integer.valueOf(cm.group(1)); fields = cm.group(2); }
        Matcher fm = CRASH_FIELD.matcher(fields);
        while (fm.find()) {
            switch (fm.group(1)) {
                case "pc": c.pc = fm.group(2); break;
                case "lr": c.lr = fm.group(2); break;
                case "addr": c.addr = fm.group(2); break;
                default:
            }
        }
        c.line = ln;
        c.text = line;
        // Context is taken from the ring at the moment of the first crash. Lines that match a
        // noise row are left out.
        for (Object[] p : before) if (search(noise, (String) p[1]) < 0) c.before.add(p);
        crash = c;
        // The next 80 lines are searched for the bt and stack scan lines. crashMore stops the
        // search early once both are found.
        crashWait = 80;
    }

    private void crashMore(String line) {
        crashWait--;
        Crash cr = crash;
        if (cr == null) { crashWait = 0; return; }
        // Only the first bt line (up to 8 frames) and the first stack scan line (up to 6 frames)
        // are kept.
        if (line.startsWith("[dm] bt:") && cr.bt.isEmpty()) {
            for (String a : line.substring("[dm] bt:".length()).trim().split("\\s+")) {
                if (!a.isEmpty() && cr.bt.size() < 8) cr.bt.add(a); // the first 8 frames
            }
        } else if (line.startsWith("[dm] stack scan") && cr.stackScan.isEmpty()) {
            Matcher sm = STACK_SCAN.matcher(line);
            while (sm.find() && cr.stackScan.size() < 6) cr.stackScan.add(sm.group(1));
        }
        if (!cr.bt.isEmpty() && !cr.stackScan.isEmpty()) crashWait = 0;
    }

    /** Feeds a whole text, split at \n, \r and \r\n. */
    void feedText(String text) {
        int len = text.length();
        int pos = 0;
        while (pos < len) {
            int e = pos;
            while (e < len && text.charAt(e) != '\n' && text.charAt(e) != '\r') e++;
            feed(text.substring(pos, e));
            // "\r\n" counts as one break, while a lone "\r" or "\n" each end a line. For example,
            // "a\r\nb\n" feeds "a" and "b". An empty text feeds nothing.
            if (e < len && text.charAt(e) == '\r' && e + 1 < len && text.charAt(e + 1) == '\n') e++;
            pos = e + 1;
        }
    }

    /** The first rule of a kind that fired, or -1. */
    private int firstRule(String kind) {
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).kind.equals(kind) && hits.containsKey(i)) return i;
        }
        return -1;
    }

    private static String lower(String s) {
        return s != null ? s.toLowerCase(Locale.ROOT) : "";
    }

    /** The digest's verdict cascade, worked out with English text. */
    Verdict verdict(Map<String, String> d, int code, int signal, String cause, boolean background) {
        return Words.english(() -> verdict0(d, code, signal, cause, background));
    }

    private Verdict verdict0(Map<String, String> d, int code, int signal, String cause, boolean background) {
        Verdict v = new Verdict();
        String state = d.get("state");
        cause = lower(cause);
        int ruleIdx = firstRule("driver");
        int oomRule = firstRule("oom");
        int fatalRule = firstRule("fatal");
        int hangRule = firstRule("hang");
        // Low memory is read from the code or from any of these words in the lower-cased cause.
        boolean lowMemory = code == R_LOW_MEMORY || cause.contains("lmk") || cause.contains("low memory")
                || cause.contains("lowmemory") || cause.contains("oom");
        boolean nativeCrash = crash != null || "native".equals(state)
                || code == R_CRASH_NATIVE;
        // The cascade's order is its rule: the first branch that matches decides, so a stop by the
        // player outranks even a driver rule hit, and a driver hit outranks any crash.
        if ("stopped".equals(state) || code == 10 || code == 11 || code == 15 || code == 16) {
            set(v, "stopped", "stopped by the player", null);
            ruleIdx = -1;
        } else if (ruleIdx >= 0) {
            set(v, "driver_lost", "driver lost", ExitNotice.GPU());
        } else if ("java".equals(state) || code == R_CRASH || java != null) {
            set(v, "java_crash", "crashed (the app)", ExitNotice.JAVA());
            ruleIdx = firstRule("crash");
        } else if (nativeCrash && hangRule >= 0
                && crash != null && crash.sig != null && crash.sig == 14) {
            set(v, "hang", "hang (watchdog)", rules.get(hangRule).cause);
            ruleIdx = hangRule;
        } else if (nativeCrash) {
            // Within a native crash, an oom row outranks a fatal row, and a fatal row outranks the
            // plain crash reading.
            if (oomRule < 0) {
                if (fatalRule >= 0) {
                    set(v, "host_fatal", "host FATAL", ExitNotice.FATAL());
                    ruleIdx = fatalRule;
                } else {
                    set(v, "crashed", "crashed", ExitNotice.NATIVE());
                    ruleIdx = firstRule("crash");
                }
            } else {
                set(v, "out_of_memory", "out of memory", ExitNotice.MEMORY());
                ruleIdx = oomRule;
            }
        } else if (hangRule >= 0 && rules.get(hangRule).id.equals("watchdog")) {
            set(v, "hang", "hang (watchdog)", rules.get(hangRule).cause);
            ruleIdx = hangRule;
        } else if ("host_exit".equals(state)) {
            // A missing rc counts as 0.
            if ("0".equals(d.getOrDefault("rc", "0"))) {
                set(v, "normal_exit", "ran and exited normally", null);
                ruleIdx = -1;
            } else {
                set(v, "host_error", "host error", ExitNotice.HOST_ERROR());
                ruleIdx = fatalRule;
            }
        } else if (lowMemory) {
            set(v, "out_of_memory", "out of memory",
                    background ? ExitNotice.MEMORY_BG() : ExitNotice.MEMORY());
            ruleIdx = oomRule;
        } else if (code == R_ANR) {
            set(v, "anr", "not responding", ExitNotice.ANR_TEXT());
            ruleIdx = -1;
        } else if (code == R_RESOURCES) {
            set(v, "killed", "killed by Android", ExitNotice.RESOURCES());
            ruleIdx = -1;
        } else if (code == R_SIGNALED) {
            // signal 9 is SIGKILL
            set(v, "killed", "killed by Android",
                    background && signal == 9 ? ExitNotice.MEMORY_BG()
                            : signal == 9 ? ExitNotice.KILLED() : ExitNotice.NATIVE());
            ruleIdx = -1;
        } else if (fatalRule >= 0) {
            set(v, "host_fatal", "host FATAL", ExitNotice.FATAL());
            ruleIdx = fatalRule;
        } else {
            if (graceful > 0) set(v, "normal_exit", "ran and exited normally", null);
            else if (code == R_EXIT_SELF && signal != 0)
                set(v, "host_error", "host error", ExitNotice.HOST_ERROR());
            else set(v, "cut_short", "log cut short",
                    ExitNotice.UNKNOWN_TEXT()
                            + " The log ends without an exit line (stopped from outside, or the log was cut).");
            ruleIdx = -1;
        }
        if (ruleIdx >= 0) {
            Row r = rules.get(ruleIdx);
            v.rule = r.id;
            v.cause = r.cause;
            v.meaning = r.meaning;
            v.doc = r.doc;
            // Every ruleIdx comes from firstRule, which only returns rows that fired, so the hit
            // exists.
            v.line = hits.get(ruleIdx).first;
        }
        int last = -1;
        // last is the 1-based number of the highest stage seen, even if earlier stages were not
        // seen.
        for (int k = 0; k < stage.length; k++) if (stage[k]) last = k + 1;
        // For example, last = 6 adds "It stopped before stage 7." A run that reached stage 8 or 9,
        // or no stage at all, gets no such sentence.
        if (v.kind.equals("cut_short") && last > 0 && last < 8)
            v.sentence += " It stopped before stage " + (last + 1) + ".";
        return v;
    }

    /** The digest names a cause only when a row speaks about this exit and says
     * something different from the plain verdict -- a likely-cause line that
     * repeats the reading beside it tells the player nothing. */
    static String likely(Verdict v, String plain) {
        // Null when there is no verdict, no cause, or a cause equal to the plain reading.
        if (v != null && v.cause != null && !v.cause.isEmpty() && !v.cause.equals(plain))
            return v.cause;
        return null;
    }

    /**
     * Gives "L12" for one line, or "L12–L40" for a span.
     */
    private static String L(int a, int z) { return "L" + a + (z != a ? "\u2013L" + z : ""); }

    /** Renders the digest as text. */
    String render(Verdict v) {
        StringBuilder o = new StringBuilder();
        o.append("== log digest: ").append(name).append(" (").append(n).append(" lines, ")
                .append(String.format(Locale.ROOT, "%.1f", bytes / 1e6)).append(" MB)\n");
        if (advSeen) {
            if (adv.isEmpty()) {
                o.append("-- Settings changed from the defaults: none\n");
            } else {
                o.append("-- Settings changed from the defaults (").append(adv.size()).append(")\n");
                for (String a : adv) o.append("  ").append(a).append('\n');
            }
        }
        o.append("-- verdict\n  ").append(v.label)
                .append(v.sentence != null ? ": " + v.sentence : "").append('\n');
        if (v.rule != null) {
            o.append("  likely cause [").append(v.rule).append(v.line > 0 ? ", L" + v.line : "")
                    .append("]: ").append(v.cause)
                    .append(v.doc != null && !v.doc.isEmpty() ? " (" + v.doc + ")" : "").append('\n');
        }
        if (crash != null || java != null) {
            o.append("-- crash\n");
            if (crash != null) {
                // At most the last 3 context lines kept before the crash are shown.
                int from = Math.max(0, crash.before.size() - 3);
                for (int i = from; i < crash.before.size(); i++) {
                    o.append("  L").append(crash.before.get(i)[0]).append(": ")
                            .append(redact((String) crash.before.get(i)[1])).append('\n');
                }
                o.append("  L").append(crash.line).append(": ").append(redact(crash.text))
                        .append(crashN > 1 ? "  (+" + (crashN - 1) + " more CRASH lines)" : "").append('\n');
                String frame = null;
                List<String> cands = new ArrayList<>(); // null and empty entries are skipped
                cands.add(crash.pc);
                cands.add(crash.lr);
                cands.addAll(crash.bt);
                // The pc is tried first, then lr, then the bt frames. The first frame in a game
                // module is shown.
                for (String f : cands) {
                    if (f != null && !f.isEmpty() && GAME_MOD.matcher(f).matches()) { frame = f; break; }
                }
                if (frame != null) o.append("  first game frame: ").append(frame).append('\n');
                if (!crash.bt.isEmpty()) o.append("  bt: ").append(String.join(" ", crash.bt)).append('\n');
                if (!crash.stackScan.isEmpty())
                    o.append("  stack scan: ").append(String.join(" ", crash.stackScan)).append('\n');
            }
            if (java != null) {
                o.append("  L").append(java.line).append(": uncaught exception on thread ").append(java.thread).append('\n');
                for (String t : java.trace) o.append("    ").append(t).append('\n');
            }
        }
        if (!groups.isEmpty() || expectedN > 0) {
            int lineTotal = untracked;
            for (Group g : groups.values()) lineTotal += g.count;
            // All untracked lines count as one extra group. For example, 4000 tracked groups plus
            // some untracked lines read as 15 shown + 3985 + 1 = 4001 groups. The line total
            // lineTotal still includes every untracked line.
            int hiddenGroups = Math.max(0, groups.size() - MAX_GROUPS) + (untracked > 0 ? 1 : 0);
            o.append("-- [RED] / error lines (").append(lineTotal).append(" in ")
                    .append(Math.min(groups.size(), MAX_GROUPS) + hiddenGroups).append(" groups)\n");
            int shown = 0;
            for (Group g : groups.values()) {
                // Exactly MAX_GROUPS groups are shown, in the order of their first line.
                if (shown++ == MAX_GROUPS) break;
                o.append("  \u00d7").append(g.count).append(' ').append(L(g.first, g.last))
                        .append(": ").append(redact(g.example)).append('\n');
            }
            if (hiddenGroups > 0) o.append("  +").append(hiddenGroups).append(" more groups\n");
            if (expectedN > 0)
                o.append("  expected stubs (\"not yet on Android/Vulkan\"): ").append(expectedN)
                        .append(" lines in ").append(expected.size()).append(" groups\n");
        }
        List<Integer> fired = new ArrayList<>(hits.keySet());
        // The graceful-exit info row is left out of this list.
        fired.removeIf(i -> rules.get(i).id.equals("graceful-exit")
                && rules.get(i).kind.equals("info"));
        // Sorted by first hit line, with the rule id breaking ties. At most 12 rules are listed.
        fired.sort((a, b) -> {
            int c = Integer.compare(hits.get(a).first, hits.get(b).first);
            return c != 0 ? c : rules.get(a).id.compareTo(rules.get(b).id);
        });
        if (!fired.isEmpty()) {
            o.append("-- rules\n");
            for (int k = 0; k < Math.min(12, fired.size()); k++) {
                Row r = rules.get(fired.get(k));
                Hit h = hits.get(fired.get(k));
                o.append("  [").append(r.id).append("] ").append(r.kind).append(" \u00d7").append(h.count)
                        .append(" L").append(h.first).append(": ").append(r.cause)
                        .append(r.doc.isEmpty() ? "" : " (" + r.doc + ")").append('\n');
            }
            if (fired.size() > 12) o.append("  +").append(fired.size() - 12).append(" more rules\n");
        }
        if (droppedKeys > 0) o.append("(").append(droppedKeys).append(" key-like line(s) left out)\n");
        o.append("(the launcher's short digest of the log's last 2 MB; python3 scripts/log_digest.py on the log gives the whole digest)\n");
        return o.toString();
    }

    // ------------------------------------------------------------- reading
    /** Folds a log file's last tailBytes; [adv] lines the tail cut off the top
     * are picked up by scanning the file's first HEAD_BYTES, and line numbers
     * count the lines before the tail. */
    void readTail(File tail, long tailBytes) throws IOException {
        name = tail.getName();
        bytes = tail.length();
        long start = Math.max(0, bytes - tailBytes);
        byte[] data;
        try (RandomAccessFile raf = new RandomAccessFile(tail, "r")) {
            if (start > 0) {
                // A tail starting exactly at a line's first byte must not skip
                // that line: peek the byte before and extend the start to the
                // first line it does not belong to.
                raf.seek(start - 1);
                int c;
                while ((c = raf.read()) >= 0 && c != '\n') start++;
                if (c < 0) start = bytes; // the whole tail is continuation: no lines
            }
            data = new byte[(int) (bytes - start)];
            raf.seek(start);
            raf.readFully(data);
        }
        // With n preset to the newlines before the tail, the tail's first line gets its true
        // number. For example, 5000 earlier newlines make it L5001.
        n = start > 0 ? countNewlines(tail, start) : 0;
        if (start > 0) {
            // The head is capped at start, so it never overlaps the tail and no [adv] line is read
            // twice.
            byte[] head = new byte[(int) Math.min(HEAD_BYTES, start)];
            try (RandomAccessFile raf = new RandomAccessFile(tail, "r")) {
                raf.readFully(head);
            }
            String headText = new String(head, StandardCharsets.UTF_8);
            // Only complete lines are scanned: text after the last newline is dropped. This also
            // drops a UTF-8 character cut by the HEAD_BYTES limit, because a newline byte never
            // falls inside a multi-byte sequence. A head with no newline at all scans nothing.
            String complete = headText.substring(0, headText.lastIndexOf('\n') + 1);
            for (String ln : complete.split("\n")) advLine(rstripNl(ln));
        }
        // The tail begins just after a newline byte, or at the file's start, so decoding starts on
        // a character boundary.
        feedText(new String(data, StandardCharsets.UTF_8));
    }

    private static int countNewlines(File f, long length) throws IOException {
        int n = 0;
        byte[] buf = new byte[1 << 16];
        try (InputStream in = new FileInputStream(f)) {
            int got;
            // At most length bytes are read, and the read stops early at end of file.
            while (length > 0 && (got = in.read(buf, 0, (int) Math.min(buf.length, length))) >= 0) {
                for (int i = 0; i < got; i++) if (buf[i] == '\n') n++;
                length -= got;
            }
        }
        return n;
    }
}
