package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Cheat lists of a game: parsing, imported files, merging them into one
 * list, the toggles file and the cheat ZIP export and import.
 */
final class Cheats {
    private Cheats() {}

    static final String SUFFIX = " (imported)";
    static final String SECTION_IMPORTED = "Imported: ";

    /** Largest cheat file accepted: 256 KB. */
    static final int MAX_FILE = 262_144;

    /** Cheat files a ZIP may hold. */
    static final int MAX_ZIP_FILES = 64;

    /** Splits an entry line ([Name] or {Name}) into its opening bracket,
     *  its name (at most 127 characters) and the rest of the line.
     *  Null: not an entry. */
    static String[] header(String line) {
        String l = line.replaceFirst("^[ \t]+", "");
        if (l.isEmpty() || (l.charAt(0) != '[' && l.charAt(0) != '{')) {
            return null;
        }
        char close = l.charAt(0) == '[' ? ']' : '}';
        int end = l.indexOf(close);
        if (end <= 1) {
            return null;
        }
        String name = l.substring(1, end);
        if (name.length() > 127) {
            name = name.substring(0, 127);
        }
        return new String[] {l.substring(0, 1), name, l.substring(end + 1)};
    }

    /** A line of hex words, each a multiple of 8 digits long. */
    static boolean codeLine(String raw) {
        String[] toks = raw.trim().split("[ \t\r]+");
        if (toks.length == 0 || toks[0].isEmpty()) {
            return false;
        }
        for (String tk : toks) {
            if (tk.length() % 8 != 0 || !tk.matches("[0-9A-Fa-f]+")) {
                return false;
            }
        }
        return true;
    }

    /** 0 (not a marker), 1 SectionStart, 2 SectionEnd; holder gets the
     *  section name. */
    static int sectionMarker(String name, String[] holder) {
        if (!name.endsWith("--")) {
            return 0;
        }
        int kind = name.startsWith("--SectionStart:") ? 1
                : name.startsWith("--SectionEnd:") ? 2 : 0;
        if (kind == 0) {
            return 0;
        }
        int pre = kind == 1 ? "--SectionStart:".length()
                : "--SectionEnd:".length();
        if (name.length() - 2 < pre) {
            return 0;
        }
        holder[0] = name.substring(pre, name.length() - 2);
        return kind;
    }

    static final class Entry {
        final String name;
        final String key;       // name, or "name #n" when repeated
        final String section;
        final boolean master;
        final boolean label;    // no code lines: a heading only

        Entry(String name, String key, String section,
              boolean master, boolean label) {
            this.name = name;
            this.key = key;
            this.section = section;
            this.master = master;
            this.label = label;
        }

        boolean toggles() {
            return !master && !label;
        }

        boolean imported() {
            return section.startsWith(SECTION_IMPORTED);
        }

        /** A master within braces, a toggle by its key, a label within
         *  parentheses; the section after '@'. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(master ? "{" + name + "}"
                    : !label ? key : "(" + name + ")");
            sb.append(section.isEmpty() ? "" : "@" + section);
            return sb.toString();
        }
    }

    /** The entries of a cheat list, in order. A repeated name gets the
     *  key "name #n"; an entry without code lines is a label. */
    static List<Entry> parse(String text) {
        List<String> names = new ArrayList<>();
        List<Boolean> masters = new ArrayList<>();
        List<Boolean> hasCode = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        int last = -1;
        String section = "";
        for (String line : text.split("\n", -1)) {
            String[] h = header(line);
            if (h != null) {
                String[] holder = new String[1];
                int marker = sectionMarker(h[1], holder);
                if (marker == 1) {
                    section = holder[0];
                }
                names.add(h[1]);
                masters.add(h[0].equals("{"));
                hasCode.add(false);
                sections.add(marker == 1 ? holder[0] : section);
                if (marker == 2) {
                    section = "";
                }
                last = names.size() - 1;
                line = h[2];
            }
            if (last >= 0 && codeLine(line)) {
                hasCode.set(last, true);
            }
        }
        List<Entry> out = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            int repeats = 0;
            for (int j = 0; j < i; j++) {
                if (names.get(j).equals(names.get(i))) {
                    repeats++;
                }
            }
            String key = repeats == 0 ? names.get(i)
                    : names.get(i) + " #" + (repeats + 1);
            out.add(new Entry(names.get(i), key, sections.get(i),
                    masters.get(i), !hasCode.get(i)));
        }
        return Collections.unmodifiableList(out);
    }

    /** The 16-digit build IDs named as main=<id> in the given texts. */
    static Set<String> builds16(String... texts) {
        Set<String> out = new LinkedHashSet<>();
        for (String text : texts) {
            if (text == null) {
                continue;
            }
            for (String t : text.split("[\\s,;]+")) {
                if (t.startsWith("main=") && t.length() >= 21
                        && t.substring(5, 21).matches("[0-9A-Fa-f]{16}")) {
                    out.add(t.substring(5, 21).toUpperCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    /** Build ID of a cheat file: the file name when it is one
     *  (<build ID>.txt), else the first non-empty line when it reads
     *  "build <id>". Null: neither. */
    static String buildOf(String text, String fileName) {
        String name = fileName == null ? ""
                : new File(fileName).getName().replaceFirst("(?i)\\.txt$", "");
        if (name.matches("[0-9A-Fa-f]{16}([0-9A-Fa-f]{16})?")) {
            return name.substring(0, 16).toUpperCase(Locale.ROOT);
        }
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            Matcher m = Pattern
                    .compile("(?i)^build\\s+([0-9a-f]{16})[0-9a-f]*$")
                    .matcher(line);
            return m.matches() ? m.group(1).toUpperCase(Locale.ROOT) : null;
        }
        return null;
    }

    /** Judges an import: null when accepted, else why refused. buildIds:
     *  those of the game; the file's build must be among them. */
    static String checkImport(byte[] bytes, String fileName, Set<String> buildIds) {
        if (bytes.length > MAX_FILE) {
            return "It is larger than "
                    + MAX_FILE / 1024 + " KB: not a cheat file.";
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.indexOf(0) >= 0) {
            return "It is not a text file.";
        }
        String build = buildOf(text, fileName);
        if (build == null) {
            return "It does not say which build of the game it is for: "
                    + "name it <build ID>.txt (as Atmosphère cheat files are "
                    + "named) or start it with a line \"build <build ID>\".";
        }
        if (buildIds.isEmpty()) {
            return "This game's build ID is not known yet: Prepare the game first.";
        }
        if (!buildIds.contains(build)) {
            return "It is for build " + build + "; this game is build "
                    + String.join(", ", buildIds)
                    + ". Cheats of another build write the wrong places, so it was not imported.";
        }
        int n = 0;
        for (Entry e : parse(text)) {
            if (e.toggles()) {
                n++;
            }
        }
        return n == 0 ? "It holds no cheat ([Name] followed by code lines)." : null;
    }

    /** A file as it is kept in imported/: a build line first, then the
     *  text without its leading blank lines and without a build line
     *  opening it; trailing newlines reduced to one. */
    static String normalize(String text, String build) {
        StringBuilder out = new StringBuilder("build ").append(build).append('\n');
        boolean leading = true;
        for (String l : text.replace("\r\n", "\n").split("\n", -1)) {
            if (leading && l.trim().isEmpty()) {
                continue;
            }
            if (!leading || !l.trim().matches("(?i)build\\s+[0-9a-f]{16,}")) {
                out.append(l).append('\n');
            }
            leading = false;
        }
        return out.toString().replaceAll("\n+$", "\n");
    }

    /** A free name inside imported/ for the given file name, compared
     *  without case against those taken. */
    static String keptName(String fileName, Set<String> taken) {
        String name = fileName == null ? ""
                : new File(fileName).getName().replaceFirst("(?i)\\.txt$", "")
                        .replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
        if (name.isEmpty() || name.startsWith(".")) {
            name = "cheats" + name;
        }
        if (name.length() > 60) {
            name = name.substring(0, 60);
        }
        Set<String> low = new HashSet<>();
        for (String t : taken) {
            low.add(t.toLowerCase(Locale.ROOT));
        }
        String out = name + ".txt";
        for (int i = 2; low.contains(out.toLowerCase(Locale.ROOT)); i++) {
            out = name + "-" + i + ".txt";
        }
        return out;
    }

    /** A file kept in imported/: its label and text. */
    static final class Named {
        final String label;
        final String text;

        Named(String label, String text) {
            this.label = label;
            this.text = text;
        }
    }

    /** The current list followed by each imported file in a section of
     *  its own; entry names stay unique. */
    static String merge(String current, List<Named> imported) {
        StringBuilder out = new StringBuilder();
        Set<String> taken = new HashSet<>();
        if (current != null && !current.isEmpty()) {
            out.append(current.replace("\r\n", "\n"));
            if (out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
            for (Entry e : parse(current)) {
                taken.add(e.name);
            }
        }
        for (Named file : imported) {
            String sec = file.label.replaceAll("[\\[\\]{}\n\r]", "_");
            out.append("[--SectionStart:").append(SECTION_IMPORTED)
                    .append(sec).append("--]\n");
            boolean inSec = false;
            for (String line : file.text.replace("\r\n", "\n").split("\n")) {
                String[] h = header(line);
                if (h == null) {
                    if (!inSec || !codeLine(line)) {
                        continue;
                    }
                    out.append(line.trim()).append('\n');
                    continue;
                }
                String[] marker = new String[1];
                if (sectionMarker(h[1], marker) != 0) {
                    inSec = false;
                    continue;
                }
                inSec = true;
                String name = h[1];
                if (taken.contains(name)) {
                    String alt = name + SUFFIX;
                    // a taken name gets a numbered suffix until it is free
                    for (int i = 2; taken.contains(alt); i++) {
                        alt = name + " (imported " + i + ")";
                    }
                    name = alt;
                }
                taken.add(name);
                out.append(h[0]).append(name)
                        .append(h[0].equals("[") ? ']' : '}');
                if (codeLine(h[2])) {
                    out.append(' ').append(h[2].trim());
                }
                out.append('\n');
            }
            out.append("[--SectionEnd:").append(SECTION_IMPORTED)
                    .append(sec).append("--]\n");
        }
        return out.toString();
    }

    /** Toggles that are on: their key, one per line. */
    static String enabledFile(List<Entry> entries, Set<String> on) {
        StringBuilder out = new StringBuilder();
        for (Entry e : entries) {
            if (e.toggles() && on.contains(e.key)) {
                out.append(e.key).append('\n');
            }
        }
        return out.toString();
    }

    /** Toggles on, one per line. */
    static String encodeOn(Set<String> on) {
        return String.join("\n", on);
    }

    static Set<String> decodeOn(String joined) {
        Set<String> out = new LinkedHashSet<>();
        if (joined != null) {
            for (String l : joined.split("\n")) {
                if (!l.isEmpty()) {
                    out.add(l);
                }
            }
        }
        return out;
    }

    /** Writes <build>.txt (the pack, if any, merged with the imported
     *  files of the build) and <build>.enabled into ours, after clearing
     *  the .txt and .enabled files there. Null when there are no
     *  cheats. */
    static List<Entry> install(File pack, File ours, String build,
                               Set<String> on) throws IOException {
        String merged = merge(pack == null ? ""
                        : new String(Files.readAllBytes(pack.toPath()),
                                StandardCharsets.UTF_8),
                importedOf(ours, build));
        List<Entry> entries = parse(merged);
        boolean has = false;
        for (Entry e : entries) {
            if (e.toggles()) {
                has = true;
            }
        }
        if (!ours.isDirectory() && !ours.mkdirs()) {
            throw new IOException("cannot create " + ours);
        }
        File[] trash = ours.listFiles((d, n) ->
                n.endsWith(".txt") || n.endsWith(".enabled"));
        if (trash != null) {
            for (File f : trash) {
                if (!f.delete()) {
                    throw new IOException("cannot remove " + f);
                }
            }
        }
        if (!has) {
            return null;
        }
        write(new File(ours, build + ".txt"), merged);
        write(new File(ours, build + ".enabled"), enabledFile(entries, on));
        return entries;
    }

    /** The imported/ files of a folder, in name order. */
    static List<File> importedFiles(File content) {
        File[] list = new File(content, "imported").listFiles(
                (d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".txt"));
        if (list == null) {
            return List.of();
        }
        List<File> out = new ArrayList<>(Arrays.asList(list));
        out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return out;
    }

    /** The imported cheat files of a build, as the merge needs them:
     *  label (file name) and text. */
    static List<Named> importedOf(File content, String build)
            throws IOException {
        List<Named> out = new ArrayList<>();
        for (File f : importedFiles(content)) {
            String text = new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8);
            if (build.equals(buildOf(text, null))) {
                out.add(new Named(f.getName()
                        .replaceFirst("(?i)\\.txt$", ""), text));
            }
        }
        return out;
    }

    /** Checks a cheat file and writes it normalized into imported/;
     *  returns the file written. */
    static File importFile(File content, byte[] bytes, String displayName,
                           Set<String> builds) throws IOException {
        return importFile(content, bytes, displayName, displayName, builds);
    }

    /** As above; origin is the name the build is read from, displayName
     *  the one the kept file is named after. */
    private static File importFile(File content, byte[] bytes, String origin,
                            String displayName, Set<String> builds)
            throws IOException {
        String refuse = checkImport(bytes, origin, builds);
        if (refuse != null) {
            throw new IOException(refuse);
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        File dir = new File(content, "imported");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        Set<String> taken = new HashSet<>();
        for (File f : importedFiles(content)) {
            taken.add(f.getName());
        }
        File out = new File(dir, keptName(displayName, taken));
        write(out, normalize(text, buildOf(text, origin)));
        return out;
    }

    /** Deletes an imported/ file by its plain name; false when it is not
     *  one or cannot be deleted. */
    static boolean remove(File content, String name) {
        File f = new File(new File(content, "imported"), name);
        return f.getParentFile().equals(new File(content, "imported"))
                && !name.contains("/") && f.isFile() && f.delete();
    }

    /** The ZIP name of a build's cheats. */
    static String zipName(String titleId, String build) {
        return titleId + "-cheats-" + build + ".zip";
    }

    /** What readZip found: the master switch and the toggles of
     *  toggles.json, and the cheat files by name. */
    static final class ZipContent {
        Boolean master;                 // null: the archive says nothing
        Set<String> on;
        final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private static String jsonStr(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** Writes the imported files as cheats/<name> and the toggles as
     *  toggles.json, the state that cheat files alone cannot carry. */
    static void exportZip(OutputStream out, String titleId, String build,
                          File content, boolean cheats, Set<String> on)
            throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File f : importedFiles(content)) {
                zip.putNextEntry(new ZipEntry("cheats/" + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
            StringBuilder json = new StringBuilder()
                    .append("{\"title_id\": ").append(jsonStr(titleId))
                    .append(", \"build\": ")
                    .append(jsonStr(build == null ? "" : build))
                    .append(", \"cheats\": ").append(cheats)
                    .append(", \"on\": [");
            int n = 0;
            for (String k : on) {
                json.append(n++ == 0 ? "" : ", ").append(jsonStr(k));
            }
            zip.putNextEntry(new ZipEntry("toggles.json"));
            zip.write(json.append("]}\n").toString()
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** Reads and judges a cheat ZIP: it may hold only cheats/*.txt and
     *  toggles.json, each at most MAX_FILE, and at most MAX_ZIP_FILES
     *  cheat files. */
    static ZipContent readZip(InputStream in, String titleId,
                              Set<String> builds) throws IOException {
        ZipContent out = new ZipContent();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                String name = e.getName();
                if (e.isDirectory()) {
                    if (!name.equals("cheats/")) {
                        throw new IOException(
                                "Not a cheats export: it holds " + name);
                    }
                    continue;
                }
                byte[] bytes = readMax(zip, MAX_FILE);
                if (name.equals("toggles.json")) {
                    Object doc;
                    try {
                        doc = Json.parse(new String(bytes,
                                StandardCharsets.UTF_8));
                    } catch (IllegalArgumentException bad) {
                        throw new IOException(
                                "toggles.json cannot be read: " + bad.getMessage());
                    }
                    if (!(doc instanceof Map)) {
                        throw new IOException("toggles.json cannot be read");
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) doc;
                    if (!titleId.equals(Json.str(m, "title_id"))) {
                        throw new IOException("It is an export of another game ("
                                + Json.str(m, "title_id") + "), not " + titleId + ".");
                    }
                    out.master = Json.bool(m, "cheats");
                    out.on = new LinkedHashSet<>();
                    Object on = m.get("on");
                    if (on instanceof List<?> l) {
                        for (Object k : l) {
                            if (k instanceof String s && !s.isEmpty()) {
                                out.on.add(s);
                            }
                        }
                    }
                    continue;
                }
                if (!name.startsWith("cheats/") || name.indexOf('/', 7) >= 0
                        || name.length() <= 7) {
                    throw new IOException(
                            "Not a cheats export: it holds " + name);
                }
                if (out.files.size() >= MAX_ZIP_FILES) {
                    throw new IOException("It holds more than "
                            + MAX_ZIP_FILES + " cheat files.");
                }
                String refuse = checkImport(bytes, null, builds);
                if (refuse != null) {
                    throw new IOException(name.substring(7) + ": " + refuse);
                }
                out.files.put(name.substring(7), bytes);
            }
        }
        if (out.files.isEmpty() && out.on == null) {
            throw new IOException("Not a cheats export: no cheat file and no toggles.json.");
        }
        return out;
    }

    private static byte[] readMax(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
            if (out.size() > cap) {
                throw new IOException("A file in it is larger than "
                        + cap / 1024 + " KB.");
            }
        }
        return out.toByteArray();
    }

    /** Imports the files of a read ZIP. Files whose normalized text
     *  imported/ already holds (under any name) are skipped. Returns the
     *  number imported. */
    static int takeZip(File content, ZipContent zip, Set<String> builds)
            throws IOException {
        Set<String> held = new HashSet<>();
        for (File f : importedFiles(content)) {
            held.add(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8));
        }
        int kept = 0;
        for (Map.Entry<String, byte[]> e : zip.files.entrySet()) {
            String text = new String(e.getValue(), StandardCharsets.UTF_8);
            if (held.contains(normalize(text, buildOf(text, null)))) {
                continue;
            }
            importFile(content, e.getValue(), null, e.getKey(), builds);
            held.add(normalize(text, buildOf(text, null)));
            kept++;
        }
        return kept;
    }

    /** The environment that points the emulator at the list, when both
     *  switches are on and there is a list. */
    static List<String> env(boolean gameAllowsCheats, boolean startCheats,
                            File list) {
        if (!gameAllowsCheats || !startCheats || list == null) {
            return List.of();
        }
        return List.of("DM_CHEATS=" + list.getPath());
    }

    /** The entries that can be toggled, when both switches are on. */
    static List<Entry> panel(boolean gameAllowsCheats, boolean startCheats,
                             List<Entry> entries) {
        if (!gameAllowsCheats || !startCheats || entries == null) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.toggles()) {
                out.add(e);
            }
        }
        return out;
    }

    /** The cheat pack of a build, if the folder holds one:
     *  cheats/<BUILD>.txt. */
    static File packFile(File content, String build) {
        if (content == null || build == null) {
            return null;
        }
        File f = new File(new File(content, "cheats"), build + ".txt");
        return f.isFile() ? f : null;
    }

    private static void write(File target, String text) throws IOException {
        File tmp = new File(target.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot write " + target);
        }
    }
}
