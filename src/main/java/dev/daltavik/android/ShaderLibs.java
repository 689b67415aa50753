package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Shader-library files, the <code>shaders/</code> tree, and the helpers that decide about them
 * without an Activity.
 *
 * The layout (the files this touches):
 *
 * <pre>
 * shaders/v-&lt;version&gt;/dmsh_vk.lib     a library, judged by its header and tables
 * shaders/v-&lt;version&gt;/inputs.tsv      the shader tables it was built from
 * </pre>
 *
 * The header layout (128 bytes, little-endian):
 *
 * <pre>
 *  0   u32 magic ("MSVK")   4   u32 version
 *  8   char[16] chain       24  char[16] library version
 * 40   char[16] game        56  char[16] inputs digest
 * 72   u32 entry_count  76  u32 entry_off  80  u32 bind_count  84  u32 bind_off
 * 88   u32 module_count 92  u32 module_off
 * 96   u64 blob_off    104  u64 blob_size
 * 116  char[12] abi
 * </pre>
 */
final class ShaderLibs {

    /**
     * Compared with the little-endian u32 at byte 0, VERSION with the one at 4; any other pair
     * makes header() return null.
     */
    static final int MAGIC = 0x4B56534D;
    static final int VERSION = 1;

    /** Module codecs. */
    static final int CODEC_RAW = 0;
    static final int CODEC_ZSTD = 1;

    /** The highest shader stage a library entry may name. */
    static final int STAGE_MS = 7;

    static final String KEEP_FILE = "sampled-keep.json";
    static final String KNOWN_DIR = ".known-";
    static final String KNOWN_JOURNAL = "known-move.txt";
    static final String OPTIONAL = "shader_optional.tsv";
    static final String SELECTED = "shader_seen.tsv";

    /** Whether sampled shader collection is on by default. */
    static final boolean SAMPLE_ON_BY_DEFAULT = true;

    /** Default missing-shader claims per sampled game run. */
    static final int SAMPLE_DEFAULT = 300;
    /** Default size of the first claim. */
    static final int SAMPLE_FIRST_DEFAULT = 200;

    /**
     * Header field offsets and widths that stamping rewrites.
     */
    static final int STAMP_CHAIN_AT = 8, STAMP_CHAIN_LEN = 16;
    static final int STAMP_VERSION_AT = 24, STAMP_VERSION_LEN = 16;
    static final int STAMP_ABI_AT = 116, STAMP_ABI_LEN = 12;

    /** The app's files folder, once known; temporary files go under it. */
    static volatile File appFiles;

    private ShaderLibs() {}

    /**
     * A long, so values with the top bit set stay positive.
     */
    private static long u32(byte[] b, int off) {
        return (b[off] & 0xFFL) | ((b[off + 1] & 0xFFL) << 8) | ((b[off + 2] & 0xFFL) << 16)
                | ((b[off + 3] & 0xFFL) << 24);
    }

    private static long u64(byte[] b, int off) {
        // A u64 with its top bit set comes out negative.
        return u32(b, off) | (u32(b, off + 4) << 32);
    }

    /** Read a NUL-padded ASCII field. */
    private static String text(byte[] b, int off, int len) {
        int end = off;
        // Stops at the first NUL or at len, so a field filling every byte needs no terminator.
        while (end < off + len && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.US_ASCII);
    }

    /** A library's header fields. */
    static final class Header {
        String vkChain, chain, abi, game, inputs;
        long entryCount, entryOff, bindCount, bindOff, modCount, modOff;
        long blobOff, blobSize;
    }

    /** Parse a library's header, or null if it is not a library this reader knows. */
    static Header header(File lib) {
        byte[] h = new byte[128];
        try (RandomAccessFile raf = new RandomAccessFile(lib, "r")) {
            raf.readFully(h);
        } catch (IOException e) {
            // readFully throws EOFException, an IOException, for files under 128 bytes, so those
            // come out null as well.
            return null;
        }
        int magic = (h[0] & 0xff) | ((h[1] & 0xff) << 8) | ((h[2] & 0xff) << 16) | ((h[3] & 0xff) << 24);
        int ver = (h[4] & 0xff) | ((h[5] & 0xff) << 8) | ((h[6] & 0xff) << 16) | ((h[7] & 0xff) << 24);
        if (magic != MAGIC || ver != VERSION) {
            return null;
        }
        Header m = new Header();
        // The field at 8 goes to chain and the one at 24 to vkChain; writeHeaderFields stamps the
        // version at 24 and a separate chain value at 8.
        m.chain = text(h, STAMP_CHAIN_AT, STAMP_CHAIN_LEN);
        m.vkChain = text(h, STAMP_VERSION_AT, STAMP_VERSION_LEN);
        m.game = text(h, 40, 16);
        m.inputs = text(h, 56, 16);
        m.entryCount = u32(h, 72);
        m.entryOff = u32(h, 76);
        m.bindCount = u32(h, 80);
        m.bindOff = u32(h, 84);
        m.modCount = u32(h, 88);
        m.modOff = u32(h, 92);
        m.blobOff = u64(h, 96);
        m.blobSize = u64(h, 104);
        m.abi = text(h, STAMP_ABI_AT, STAMP_ABI_LEN);
        // Anything but 12 lowercase hex characters counts as no ABI, so legacy() treats a
        // malformed ABI like an absent one.
        if (!m.abi.matches("[0-9a-f]{12}")) {
            m.abi = "";
        }
        return m;
    }

    /** The library folders a pack holds. */
    private static File[] libraries(File packDir) {
        File[] folders = new File(packDir, "shaders")
                .listFiles(d -> d.getName().startsWith("v-") && new File(d, "dmsh_vk.lib").isFile());
        // listFiles gives null when shaders/ is missing or unreadable.
        return folders == null ? new File[0] : folders;
    }

    /**
     * A library of this game at another version that can play here: one whose header ABI is
     * this phone's ABI, else one whose ABI is among the other listed ones - newest file wins.
     */
    static File playable(File packDir, String game, String libVersion, String abi, String abis) {
        return playable(packDir, game, libVersion, abi, abis, false);
    }

    private static File playable(File packDir, String game, String libVersion, String abi, String abis,
            boolean wholeOnly) {
        // With an ABI of the wrong form nothing qualifies. A header ABI blanked by header() never
        // matches here either.
        if (abi == null || !abi.matches("[0-9a-f]{12}")) {
            return null;
        }
        java.util.Set<String> abiSet = new java.util.HashSet<>();
        if (abis != null) {
            for (String t : abis.trim().split("\\s+")) {
                // The phone's own ABI is kept out of the alternates so a match on it always lands
                // in best, which wins over any alternate however new.
                if (t.matches("[0-9a-f]{12}") && !t.equals(abi)) {
                    abiSet.add(t);
                }
            }
        }
        File best = null, alt = null;
        for (File dir : libraries(packDir)) {
            if (dir.getName().equals("v-" + libVersion)) {
                continue;
            }
            File lib = new File(dir, "dmsh_vk.lib");
            Header h = header(lib);
            // wholeOnly runs the full structure walk on every candidate; only hostLibrary asks for
            // it.
            if (h != null && game.equals(h.game) && (!wholeOnly || structureProblem(lib) == null)) {
                if (abi.equals(h.abi)) {
                    // Only a strictly newer file replaces, so on equal times the first listed
                    // stays; listFiles order is not defined.
                    if (best == null || lib.lastModified() > best.lastModified()) {
                        best = lib;
                    }
                } else if (abiSet.contains(h.abi)) {
                    if (alt == null || lib.lastModified() > alt.lastModified()) {
                        alt = lib;
                    }
                }
            }
        }
        return best != null ? best : alt;
    }

    /**
     * Whether the layer serves this game (its id starts with 0400) and the launch settings do
     * not turn it off with <code>DM_VK_LAYER=0</code>.
     */
    static boolean layerCovers(String game, String env) {
        if (game == null || !game.startsWith("0400")) {
            return false;
        }
        // The 0 must stand alone between delimiters: DM_VK_LAYER=00 or =1 leaves the layer on, and
        // a longer name ending in DM_VK_LAYER does not match.
        return env == null
                || !java.util.regex.Pattern.compile("(^|[\\s;,])DM_VK_LAYER\\s*=\\s*0\\s*($|[\\s;,])")
                        .matcher(env).find();
    }

    /**
     * The playable library that an optional update may use: one whose ABI is exactly this
     * phone's and whose inputs are the given ones, or null.
     */
    static File optionalUpdate(File packDir, String game, String libVersion, String abi,
            String inputs, String env) {
        if (inputs == null || !layerCovers(game, env)) {
            return null;
        }
        // With no alternate ABIs only an exact-ABI library comes back; its header is then read for
        // the inputs digest.
        File lib = playable(packDir, game, libVersion, abi);
        Header h = lib == null ? null : header(lib);
        if (h == null || !abi.equals(h.abi) || !inputs.equals(h.inputs)) {
            return null;
        }
        return lib;
    }

    /**
     * Whether the game's shaders are prepared on demand: the layer covers it and there is no
     * library at this version, no playable one and no legacy one.
     */
    static boolean onDemand(
            File packDir, String game, String libVersion, String abi, String abis, String env) {
        if (!layerCovers(game, env)) {
            return false;
        }
        // Only existence is tested, not wholeness, so even a damaged library at this version stops
        // on-demand preparation.
        if (new File(packDir, "shaders/v-" + libVersion + "/dmsh_vk.lib").isFile()) {
            return false;
        }
        return playable(packDir, game, libVersion, abi, abis) == null
                && legacy(packDir, game, libVersion) == null;
    }

    /**
     * The library the host uses: the one at this pack's version if it is whole and of this
     * game, else a whole playable one, else a whole legacy one, else null.
     */
    static File hostLibrary(
            File packDir, String game, String libVersion, String abi, String abis) {
        File at = new File(packDir, "shaders/v-" + libVersion + "/dmsh_vk.lib");
        if (at.isFile() && whole(at, game)) {
            return at;
        }
        // Each fallback must pass the structure walk too, so a damaged newer library gives way to
        // an older whole one.
        File playable = playable(packDir, game, libVersion, abi, abis, true);
        if (playable != null) {
            return playable;
        }
        return legacy(packDir, game, libVersion, true);
    }

    /** Whether the library reads, is of this game (when one is given) and passes the structure walk. */
    static boolean whole(File lib, String game) {
        Header h = header(lib);
        // A null game skips the game check.
        return h != null && (game == null || game.equals(h.game)) && structureProblem(lib) == null;
    }

    /**
     * The structure walk: every entry's key ascends, its bindings and modules are inside their
     * tables, its bytes are inside the blob and its stage is known; every module lies inside the
     * blob, has a known codec and a SPIR-V size in whole words, and a raw module stores exactly
     * that size. Returns null for a well-formed library, or the reason not.
     */
    static String structureProblem(File lib) {
        Header h = header(lib);
        if (h == null) {
            return "not a shader library this app reads";
        }
        // Tables are checked against the file length first, so reading entryCount rows from
        // entryOff stays inside the file.
        String shape = tableProblem(h, lib.length());
        if (shape != null) {
            return shape;
        }
        try (RandomAccessFile raf = new RandomAccessFile(lib, "r")) {
            byte[] row = new byte[64];
            long prev = -1;
            // This stream shares raf's file descriptor and reads nothing until first used, so the
            // seek below sets where it starts. Its 64 KiB read-ahead also moves that shared
            // position, so the module walk seeks again and wraps a fresh stream.
            java.io.DataInput in = new java.io.DataInputStream(new java.io.BufferedInputStream(
                    new java.io.FileInputStream(raf.getFD()), 64 << 10));
            raf.seek(h.entryOff);
            for (long i = 0; i < h.entryCount; i++) {
                in.readFully(row);
                long key = u64(row, 0);
                // Keys must strictly ascend as unsigned 64-bit values, so a repeated key fails
                // too; the first entry has nothing to compare with.
                if (i > 0 && Long.compareUnsigned(key, prev) <= 0) {
                    return "entry " + i + " out of order";
                }
                prev = key;
                int stage = row[16] & 0xFF, modCount = row[17] & 0xFF;
                // Row layout: key at 0, stage at 16, module count at 17, first module at 20, first
                // binding at 24, a 16-bit binding count at 28, blob size at 48, and a blob offset
                // split into a low word at 44 and a high word at 56.
                long modFirst = u32(row, 20), bindFirst = u32(row, 24),
                        bindCount = (row[28] & 0xFF) | ((row[29] & 0xFF) << 8),
                        blobOff = u32(row, 44) | (u32(row, 56) << 32), blobSize = u32(row, 48);
                if (bindFirst + bindCount > h.bindCount) {
                    return "entry " + i + ": bindings past the table";
                }
                if (modFirst + modCount > h.modCount || modCount == 0) {
                    return "entry " + i + ": modules past the table";
                }
                // Entry bytes are bounded by the blob's size, not the file's. A high word with its
                // top bit set makes blobOff negative, which the second test catches.
                if (blobOff + blobSize > h.blobSize || blobOff < 0) {
                    return "entry " + i + ": c1 bytes past the blob";
                }
                if (stage > STAGE_MS) {
                    return "entry " + i + ": stage " + stage;
                }
            }
            byte[] mod = new byte[16];
            // The entry stream's buffer may already have read past the entry table, hence a new
            // seek before the new stream.
            raf.seek(h.modOff);
            in = new java.io.DataInputStream(new java.io.BufferedInputStream(
                    new java.io.FileInputStream(raf.getFD()), 64 << 10));
            for (long i = 0; i < h.modCount; i++) {
                in.readFully(mod);
                // A module's blob offset is 48 bits: the low 32 at byte 0 and a 16-bit high part
                // at bytes 14-15. The SPIR-V size is at 4, the bytes kept in the blob at 8, the
                // codec at 13.
                long offset = u32(mod, 0) | ((mod[14] & 0xFFL) | ((mod[15] & 0xFFL) << 8)) << 32;
                long storedSize = u32(mod, 4), c1Size = u32(mod, 8);
                int codec = mod[13] & 0xFF;
                if (offset + c1Size > h.blobSize) {
                    return "module " + i + " past the blob";
                }
                if (codec != CODEC_RAW && codec != CODEC_ZSTD) {
                    return "module " + i + ": codec " + codec;
                }
                // SPIR-V is made of 32-bit words and its header alone is five words, so a size off
                // a multiple of 4 or under 20 bytes cannot be a module. A raw module keeps its
                // bytes unchanged, so both sizes must agree; compressed sizes are not compared.
                if ((storedSize & 0x3) != 0 || storedSize < 20
                        || (codec == CODEC_RAW && c1Size != storedSize)) {
                    return "module " + i + ": " + storedSize + " bytes of SPIR-V, "
                            + c1Size + " stored";
                }
            }
            return null;
        } catch (IOException e) {
            return "cannot be read whole (" + e.getMessage() + ")";
        }
    }

    /**
     * Do the tables and blob ranges fit inside the file? Returns null if they do, or which does not.
     */
    static String tableProblem(Header h, long fileLen) {
        if (fileLen < 128) {
            return "shorter than the header";
        }
        // Counts are u32 and rows small, so count * row size fits in a long without wrapping; e.g.
        // 10 entries at offset 128 need a file of at least 768 bytes. Each table must also start
        // on an 8-byte boundary.
        if (h.entryOff + h.entryCount * 64 > fileLen || (h.entryOff & 7) != 0) {
            return "entry table out of the file";
        }
        if (h.bindOff + h.bindCount * 24 > fileLen || (h.bindOff & 7) != 0) {
            return "binding table out of the file";
        }
        if (h.modOff + h.modCount * 16 > fileLen || (h.modOff & 7) != 0) {
            return "module table out of the file";
        }
        if (h.blobOff > fileLen || h.blobSize > fileLen - h.blobOff) {
            return "blob out of the file";
        }
        return null;
    }

    /** The playable library with no other ABIs accepted. */
    static File playable(File packDir, String game, String libVersion, String abi) {
        return playable(packDir, game, libVersion, abi, null);
    }

    /**
     * The legacy library: one of this game at another version, with an empty ABI in its
     * header. Among several, the newest file wins, matching {@link #playable}.
     */
    static File legacy(File packDir, String game, String libVersion) {
        return legacy(packDir, game, libVersion, false);
    }

    private static File legacy(File packDir, String game, String libVersion, boolean wholeOnly) {
        File best = null;
        for (File dir : libraries(packDir)) {
            if (dir.getName().equals("v-" + libVersion)) {
                continue;
            }
            File lib = new File(dir, "dmsh_vk.lib");
            Header h = header(lib);
            if (h != null && game.equals(h.game) && h.abi.isEmpty()
                    && (!wholeOnly || structureProblem(lib) == null)) {
                if (best == null || lib.lastModified() > best.lastModified()) {
                    best = lib;
                }
            }
        }
        return best;
    }

    static final String LEGACY_WARNING =
            "This game's shaders were made before versioned shader updates, so this app version cannot update them in part. You can keep playing on them, but updating the shaders once more is suggested (the game page › Storage › Prepare again): after that, shader fixes arrive as small incremental updates.";

    static String legacyWarning(boolean rebuildWouldHelp) {
        return rebuildWouldHelp
            ? LEGACY_WARNING
            : "This game's shaders were made before versioned shader updates. You can keep playing on them; new ones come from a computer (scripts/pack_android.py), added with Import a library on the game's page.";
    }

    /** Why an imported library cannot be used for this game, or null if it can. */
    static String importProblem(Header h, long fileLen, String game, String libVersion, String abi,
            String abis, String inputs) {
        // Checks run in a fixed order and the first failing one is the message: not a library,
        // other game, no version, no ABI, foreign ABI, other inputs, empty, damaged.
        if (h == null || fileLen < 128) {
            return "That file is not a shader library this app reads (a dmsh_vk.lib).";
        }
        if (!game.equals(h.game)) {
            return "That shader library is for another game (" + (h.game.isEmpty() ? "none named" : h.game)
                    + "), not this one (" + game + ").";
        }
        if (!h.vkChain.matches("[0-9a-f]{12}")) {
            return "That shader library has no version in its header.";
        }
        boolean sameAbi = h.abi.equals(abi);
        boolean otherAbi = false;
        if (abis != null) {
            for (String t : abis.trim().split("\\s+")) {
                // The non-empty tests keep a blank token from matching an empty header ABI.
                otherAbi |= !t.isEmpty() && t.equals(h.abi) && !h.abi.isEmpty();
            }
        }
        if (h.abi.isEmpty()) {
            return "That shader library was made before versioned shader libraries, so this app version cannot tell whether it draws right. Build it again with this app version's tools (library version "
                    + libVersion + ").";
        }
        if (!sameAbi && !otherAbi) {
            return "That shader library was made by tools whose shaders this app version cannot play (ABI "
                    + h.abi + "). Build it again with this app version's tools (library version " + libVersion + ").";
        }
        // Inputs are compared only when the library claims this app's own version and the app's
        // digest is known.
        if (h.vkChain.equals(libVersion) && inputs != null && !inputs.equals(h.inputs)) {
            return "That shader library was built from other shader tables (inputs " + h.inputs
                    + ") than this app's (" + inputs + "). Build it again with this app version's tools.";
        }
        if (h.entryCount == 0) {
            return "That shader library has no shaders in it.";
        }
        // Only table bounds are checked here, not the full walk; blobOff >= 128 keeps the blob
        // clear of the header.
        if (tableProblem(h, fileLen) == null && h.blobOff >= 128) {
            return null;
        }
        return "That shader library is cut short or damaged (" + fileLen + " bytes, its header says more).";
    }

    /** A file under the app's temp folder, or null while the app's files folder is unknown. */
    static File tempOf(String name) {
        File files = appFiles;
        // appFiles is read once so the null test and the path use the same value.
        if (files == null) {
            return null;
        }
        return new File(files, "temp/" + name);
    }

    /** Whether the layer's folder can be made in the pack, or else in the fallback folder. */
    static boolean layerWritable(File packDir, File fallbackDir) {
        if (canMake(new File(new File(packDir, "shaders"), "layer"))) {
            return true;
        }
        // With no fallback folder, this answers true even when the pack's folder cannot be made.
        return fallbackDir == null || canMake(new File(fallbackDir, "shader_layer"));
    }

    /** Whether the nearest existing folder above this path is a writable folder. */
    static boolean canMake(File path) {
        File at = path.getAbsoluteFile();
        // True means the nearest existing ancestor is a writable folder, not that every missing
        // level below it will be created.
        while (at != null && !at.exists()) {
            at = at.getParentFile();
        }
        return at != null && at.isDirectory() && at.canWrite();
    }

    /** The versions of this game's other libraries in the pack. */
    static List<String> older(File packDir, String game, String libVersion) {
        List<String> versions = new ArrayList<>();
        for (File dir : libraries(packDir)) {
            String version = dir.getName().substring(2);
            Header h = header(new File(dir, "dmsh_vk.lib"));
            if (!version.equals(libVersion) && h != null && game.equals(h.game)) {
                versions.add(version);
            }
        }
        return versions;
    }

    /**
     * The smallest non-negative count among comma-separated name=count pairs whose name is
     * listed, or -1 if there is none.
     */
    static int toTranslate(String counts, List<String> names) {
        int least = -1;
        if (counts == null) {
            return -1;
        }
        // For "a=5, b=3,c=x,d=-1" with names a, c and d the answer is 5: c is not a number and d
        // is negative, both skipped, and b is not listed.
        for (String pair : counts.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && names.contains(pair.substring(0, eq).trim())) {
                try {
                    int n = Integer.parseInt(pair.substring(eq + 1).trim());
                    if (n >= 0 && (least < 0 || n < least)) {
                        least = n;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return least;
    }

    /** Whether the library's folder holds a keep record. */
    static boolean kept(File lib) {
        return lib != null && lib.getParentFile() != null
                && new File(lib.getParentFile(), KEEP_FILE).isFile();
    }

    /** Missing-shader claims per sampled run, from DM_SHADER_SAMPLE. */
    static int sampleSize(String env) {
        return envInt(env, "DM_SHADER_SAMPLE", SAMPLE_DEFAULT);
    }

    /** The first claim's size, from DM_SHADER_SAMPLE_FIRST. */
    static int sampleFirst(String env) {
        return envInt(env, "DM_SHADER_SAMPLE_FIRST", SAMPLE_FIRST_DEFAULT);
    }

    private static int envInt(String env, String name, int fallback) {
        if (env == null) {
            return fallback;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(^|[\\s;,])" + name + "\\s*=\\s*(\\d{1,9})\\s*($|[\\s;,])")
                .matcher(env);
        while (m.find()) {                          // the last setting wins
            fallback = Integer.parseInt(m.group(2));
        }
        return fallback;
    }

    /** The sampling result file for a version, beside the library folders. */
    static File sampleResultFile(File packDir, String chain) {
        return new File(packDir, "shaders/.sample-" + chain + ".json");
    }

    /** Result as {status, old version}, or null if there is none. */
    static String[] sampleResult(File packDir, String chain) {
        File f = sampleResultFile(packDir, chain);
        // A file over 4 KiB is not read and counts as no result.
        if (!f.isFile() || f.length() > 4096) {
            return null;
        }
        try {
            String text = new String(
                java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            java.util.regex.Matcher c = java.util.regex.Pattern
                .compile("\"old\"\\s*:\\s*\"([0-9a-f]{12})\"").matcher(text);
            if (!c.find()) {
                return null;
            }
            // Only "accepted": true gives accepted; anything else, including no such field, reads
            // as declined. The text is matched by patterns, not parsed as JSON.
            return new String[] {
                text.matches("(?s).*\"accepted\"\\s*:\\s*true.*") ? "accepted" : "declined",
                c.group(1)
            };
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The library a launch may sample: the optional update, else a playable library with the
     * same inputs whose ABI is among sampleAbis; null once a result for this version names it.
     */
    static File sampleCandidate(
            File packDir, String game, String libVersion, String abi, String inputs, String env) {
        return sampleCandidate(packDir, game, libVersion, abi, null, null, inputs, env);
    }

    static File sampleCandidate(
            File packDir, String game, String libVersion, String abi, String abis, String sampleAbis,
            String inputs, String env) {
        // A sample size of 0 or a library already at this version means no sampling.
        if (sampleSize(env) <= 0 || new File(packDir, "shaders/v-" + libVersion + "/dmsh_vk.lib").isFile()) {
            return null;
        }
        File lib = optionalUpdate(packDir, game, libVersion, abi, inputs, env);
        // Both ABI lists are needed; the short overload passes null for them, so it only ever
        // returns the optional update.
        if (lib == null && inputs != null && layerCovers(game, env)
                && abis != null && sampleAbis != null && !sampleAbis.trim().isEmpty()) {
            File playable = playable(packDir, game, libVersion, abi, abis);
            Header ph = playable == null ? null : header(playable);
            if (ph != null && inputs.equals(ph.inputs)
                    && java.util.Arrays.asList(sampleAbis.trim().split("\\s+")).contains(ph.abi)) {
                lib = playable;
            }
        }
        if (lib == null) {
            return null;
        }
        String[] result = sampleResult(packDir, libVersion);
        // Once a result names this candidate's folder, accepted or declined, it is not sampled
        // again.
        if (result != null && lib.getParentFile().getName().equals("v-" + result[1])) {
            return null;
        }
        return lib;
    }

    /** Whether fromChain is one of the space-separated known old chains. */
    static boolean knownTransition(String oldChains, String fromChain) {
        return oldChains != null && fromChain != null && fromChain.matches("[0-9a-f]{12}")
                && java.util.Arrays.asList(oldChains.trim().split("\\s+")).contains(fromChain);
    }

    static String knownRecord(String old, String fromChain, String chain, long now) {
        return "{\"kind\": \"known-transition\", \"old\": \"" + old + "\", \"from_chain\": \""
            + fromChain + "\", \"version\": \"" + chain + "\", \"sample\": 0, \"mismatches\": 0"
            + ", \"date\": \"" + java.time.Instant.ofEpochMilli(now).toString().substring(0, 10)
            + "\"}\n";
    }

    /** Why the last known move was turned down, or null. */
    static volatile String knownWhy;
    /**
     * One lock for knownKeep, knownRecover and restamp, so stamping and folder renames in this
     * process never interleave.
     */
    private static final Object RESTAMP = new Object();

    /**
     * Moves a library of a known old chain to this version: journal the move, rename its folder
     * to .known-&lt;chain&gt; and finish it there. Returns the old version, or null with the
     * reason in {@link #knownWhy}.
     */
    static String knownKeep(
            File packDir, File lib, String chain, String abi, String deployed, String oldChains, long now) {
        knownWhy = null;
        if (lib == null || chain == null || !chain.matches("[0-9a-f]{12}")
            || abi == null || !abi.matches("[0-9a-f]{12}") || deployed == null || !deployed.matches("[0-9a-f]{12}")) {
            knownWhy = "bad arguments";
            return null;
        }
        File root = new File(packDir, "shaders"), current = new File(root, "v-" + chain),
            staging = new File(root, KNOWN_DIR + chain), parent = lib.getParentFile();
        synchronized (RESTAMP) {
            // Finishing or undoing a staged move first means the v-<chain> checks below see its
            // outcome.
            knownRecover(packDir, chain, now);          // finish a move left half done first
            Header original = header(lib);
            if (original == null || !knownTransition(oldChains, original.vkChain)) {
                knownWhy = "not a known chain";
                return null;
            }
            // The whole folder is renamed, so lib must sit in a v- folder directly under this
            // pack's shaders/.
            if (parent == null || !parent.getName().startsWith("v-") || !root.equals(parent.getParentFile())) {
                knownWhy = "not a library folder of this pack";
                return null;
            }
            if (new File(current, "dmsh_vk.lib").isFile()) {
                knownWhy = "the pack has a library of this version";
                return null;
            }
            // File.delete removes only an empty folder, so this frees the rename target without
            // losing files.
            if (current.isDirectory() && !current.delete()) {
                knownWhy = "v-" + chain + " is a folder that is not empty";
                return null;
            }
            String old = parent.getName().substring(2);
            // Written inside the folder before the rename, the journal travels with it into
            // staging, where knownRecover can finish the move after a crash.
            File journal = new File(parent, KNOWN_JOURNAL);
            try {
                java.nio.file.Files.write(journal.toPath(),
                    (old + "\t" + original.vkChain + "\t" + nn(original.abi) + "\t" + nn(original.chain) + "\t"
                    + chain + "\t" + abi + "\t" + deployed + "\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                knownWhy = "no journal: " + e.getMessage();
                return null;
            }
            if (!parent.renameTo(staging)) {
                // With the journal gone, a failed rename leaves the folder as it was.
                journal.delete();
                knownWhy = "the rename failed (left where it was, nothing copied)";
                return null;
            }
            return finishMove(packDir, staging, now) ? old : null;
        }
    }

    private static String nn(String s) {
        return s == null || s.isEmpty() ? "-" : s;
    }

    /** Finishes a move left in .known-&lt;chain&gt;, if there is one; true if it finished. */
    static boolean knownRecover(File packDir, String chain, long now) {
        File staging = new File(packDir, "shaders/" + KNOWN_DIR + chain);
        synchronized (RESTAMP) {
            return staging.isDirectory() && finishMove(packDir, staging, now);
        }
    }

    /**
     * Finishes a staged move from its journal: stamp the header, write the keep record and
     * rename into v-&lt;chain&gt;; on failure, restore the header and rename back to
     * v-&lt;old&gt;.
     */
    private static boolean finishMove(File packDir, File staging, long now) {
        File root = staging.getParentFile();
        File journal = new File(staging, KNOWN_JOURNAL), lib = new File(staging, "dmsh_vk.lib");
        String[] f = null;
        try {
            f = new String(java.nio.file.Files.readAllBytes(journal.toPath()), StandardCharsets.US_ASCII).trim().split("\t");
        } catch (IOException ignored) {
        }
        // Anything but exactly seven fields counts as no journal and the folder is left alone.
        if (f != null && f.length == 7) {
            String old = f[0], fromChain = f[1];
            String originalAbi = f[2].equals("-") ? "" : f[2];
            String originalChain = f[3].equals("-") ? "" : f[3];
            String chain = f[4], abi = f[5], deployed = f[6];
            File current = new File(root, "v-" + chain), archive = new File(root, "v-" + old);
            try {
                if (new File(current, "dmsh_vk.lib").isFile()) {
                    throw new IOException("the pack has a library of this version");
                }
                // Stamps the version at 24, the ABI at 116 and the deployed value at 8, synced,
                // before any rename.
                writeHeaderFields(lib, chain, abi, deployed);
                // The keep record is written before the folder becomes v-<chain>, so kept() is
                // true as soon as it appears there.
                java.nio.file.Files.write(new File(staging, KEEP_FILE).toPath(),
                    knownRecord(old, fromChain, chain, now).getBytes(StandardCharsets.UTF_8));
                if (current.isDirectory()) {
                    current.delete();
                }
                journal.delete();
                if (!staging.renameTo(current)) {
                    throw new IOException("the last rename failed");
                }
            } catch (IOException | RuntimeException e) {
                knownWhy = "moved back: " + e.getMessage();
                try {
                    writeHeaderFields(lib, fromChain, originalAbi, originalChain);
                    new File(staging, KEEP_FILE).delete();
                    journal.delete();
                    // Never renames over an existing v-<old>; the staging folder then stays put.
                    if (!archive.exists()) {
                        staging.renameTo(archive);
                    }
                } catch (IOException | RuntimeException e1) {
                    knownWhy +=  "; and not back: " + e1.getMessage();
                }
                return false;
            }
            // Written to a .tmp and moved over, so a reader sees the previous result or the whole
            // new one.
            File result = sampleResultFile(packDir, chain), tmp = new File(result.getPath() + ".tmp");
            try {
                String resultText = "{\"kind\": \"known-transition\", \"accepted\": true, \"old\": \"" + old
                    + "\", \"version\": \"" + chain + "\", \"sample\": 0, \"mismatches\": 0, "
                    + "\"why\": \"known transition " + fromChain + " to " + chain + "\"}\n";
                java.nio.file.Files.write(tmp.toPath(), resultText.getBytes(StandardCharsets.UTF_8));
                java.nio.file.Files.move(tmp.toPath(), result.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
                tmp.delete();                  // the library move already succeeded
            }
            return true;
        }
        knownWhy = "a move folder without its journal: " + staging.getName() + " left as it is";
        return false;
    }

    private static void writeHeaderFields(File lib, String chain, String abi, String chainField) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(lib, "rw")) {
            if (raf.length() < 128) {
                throw new IOException("short library");
            }
            raf.seek(STAMP_CHAIN_AT);
            raf.write(field(chainField, STAMP_CHAIN_LEN));
            raf.seek(STAMP_VERSION_AT);
            raf.write(field(chain, STAMP_VERSION_LEN));
            raf.seek(STAMP_ABI_AT);
            raf.write(field(abi, STAMP_ABI_LEN));
            // Synced so the stamped fields reach storage before the caller renames folders.
            raf.getFD().sync();
        }
    }

    private static byte[] field(String s, int len) {
        byte[] raw = new byte[len];
        // Zero-padded and cut to len; characters outside ASCII become '?'. Twelve characters in a
        // 16-byte field leave four NULs, where text() stops.
        byte[] src = (s == null ? "" : s).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(src, 0, raw, 0, Math.min(src.length, len));
        return raw;
    }

    /**
     * Brings in a library of another version for this one: for the first entry whose library
     * is of this game and has the listed digest, copy it with this version and ABI stamped into
     * the header, check the copy's digest, copy its inputs.tsv and rename the copy into
     * v-&lt;version&gt;. Returns the version it came from, or null.
     */
    static String restamp(
            File packDir, String game, String version, String abi, String entries) {
        if (entries == null || entries.isEmpty() || version == null || !version.matches("[0-9a-f]{12}")
            || abi == null || !abi.matches("[0-9a-f]{12}")) {
            return null;
        }
        File root = new File(packDir, "shaders"), current = new File(root, "v-" + version),
            staging = new File(root, ".restamp-" + version);
        synchronized (RESTAMP) {
            if (new File(current, "dmsh_vk.lib").isFile()) {
                return null;                              // a library is already here: nothing to bring in
            }
            for (String entry : entries.split(";")) {
                String[] parts = entry.trim().split(":");     // <version>:<library sha256>:<stamped copy sha256>
                // Malformed entries and ones naming this version are skipped; entries are tried in
                // order and the first that completes wins.
                if (parts.length != 3 || !parts[0].matches("[0-9a-f]{12}") || parts[0].equals(version)
                    || !parts[1].matches("[0-9a-f]{64}") || !parts[2].matches("[0-9a-f]{64}")) {
                    continue;
                }
                File older = new File(root, "v-" + parts[0]), lib = new File(older, "dmsh_vk.lib");
                Header original = header(lib);
                if (original == null || !game.equals(original.game)) {
                    continue;
                }
                try {
                    // The source must hash to the listed digest before anything is written.
                    if (!parts[1].equals(sha256(lib))) {
                        continue;
                    }
                    // Needs the library's size plus 64 MiB free; short of that the whole call
                    // gives up, not just this entry.
                    if (root.getUsableSpace() < lib.length() + (64L << 20)) {
                        return null;
                    }
                    // Clears whatever an earlier attempt left.
                    deleteTree(staging);
                    if (!staging.mkdirs()) {
                        continue;
                    }
                    // The expected digest is of the stamped copy, so it pins both the source bytes
                    // and the exact stamped header.
                    if (!parts[2].equals(copyStamped(lib, new File(staging, "dmsh_vk.lib"), version, abi))) {
                        deleteTree(staging);
                        continue;
                    }
                    File inputs = new File(older, "inputs.tsv");
                    if (inputs.isFile()) {
                        java.nio.file.Files.copy(inputs.toPath(),
                            new File(staging, "inputs.tsv").toPath(), new java.nio.file.CopyOption[0]);
                    }
                    if (current.isDirectory()) {
                        current.delete();
                    }
                    if (!staging.renameTo(current)) {
                        deleteTree(staging);
                        continue;
                    }
                    return parts[0];
                } catch (IOException | NoSuchAlgorithmException e) {
                    deleteTree(staging);
                }
            }
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return s.toString();
    }

    static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(file)) {
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        return hex(md.digest());
    }

    private static String copyStamped(File from, File to, String chain, String abi)
        throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[1 << 20];
        try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            byte[] header = new byte[128];
            // read may return fewer bytes than asked, so the header is read in a loop; a file
            // ending inside it is rejected.
            for (int got = 0; got < header.length; ) {
                int n = in.read(header, got, header.length - got);
                if (n < 0) {
                    throw new IOException("short library");
                }
                got += n;
            }
            // Only the version field and the ABI are rewritten; the value at 8 is copied
            // unchanged.
            Arrays.fill(header, STAMP_VERSION_AT, STAMP_VERSION_AT + STAMP_VERSION_LEN, (byte) 0);
            byte[] chainBytes = chain.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(chainBytes, 0, header, STAMP_VERSION_AT, Math.min(chainBytes.length, STAMP_VERSION_LEN));
            Arrays.fill(header, STAMP_ABI_AT, STAMP_ABI_AT + STAMP_ABI_LEN, (byte) 0);
            byte[] abiBytes = abi.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(abiBytes, 0, header, STAMP_ABI_AT, Math.min(abiBytes.length, STAMP_ABI_LEN));
            out.write(header);
            // The digest covers the stamped bytes written, not the source.
            md.update(header);
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                md.update(buf, 0, n);
            }
            out.getFD().sync();
        }
        return hex(md.digest());
    }

    private static void deleteTree(File dir) {
        // listFiles is null for a plain file or missing path, so those are just deleted; a failed
        // delete is silent.
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                deleteTree(kid);
            }
        }
        dir.delete();
    }

    /**
     * The card's line while shaders update: the progress count, and the remaining-time text
     * while not paused.
     */
    static String updatingText(
            java.util.Locale locale, long done, long total, String eta, boolean paused) {
        String amount = "";
        if (total > 0) {
            // done is clamped to total; with Locale.US, 1234 of 5000 reads " 1,234 / 5,000". The
            // count is left out when total is 0 or less.
            amount = String.format(locale, " %,d / %,d", Math.min(done, total), total);
        }
        return (paused ? Words.s("home_ready_shader_update_paused", "Ready \u00b7 shader update paused")
                : Words.s("home_ready_updating_shaders", "Ready \u00b7 updating shaders"))
                + amount
                + (!paused && eta != null && !eta.isEmpty() ? " · " + eta : "");
    }

    /** The estimate for preparing the missing shaders. */
    static String minutesText(int missing) {
        int[] r = minutes(missing);
        return String.format(java.util.Locale.ROOT, "about %d-%d minutes", r[0], r[1]);
    }

    /** The same estimate with room for the rest of the job. */
    static String jobMinutesText(int missing) {
        int[] r = minutes(missing);
        // For 10,000 missing this gives "about 15-28 minutes".
        return String.format(java.util.Locale.ROOT, "about %d-%d minutes", r[0] + 2, r[1] + 5);
    }

    /** The low and high estimate, in minutes, for the missing shaders. */
    static int[] minutes(int missing) {
        double d = missing;
        // For 10,000 missing: low = round(7.5) = 8, giving 13; high = ceil(13.33) + 9 = 23; so
        // "about 13-23 minutes". With 0 missing it is 5-9.
        int low = (int) Math.round(0.045 * d / 60.0);
        // The high end is always at least one minute above the low end.
        return new int[] {low + 5, Math.max((int) Math.ceil(d * 0.08 / 60.0) + 9, low + 6)};
    }

    /**
     * The sorted selection hashes from shader_seen.tsv that shader_map.tsv also holds, or null
     * when the pack has no shader_seen.tsv.
     */
    static java.util.List<String> selection(File gameDir) throws IOException {
        File seen = new File(gameDir, SELECTED);
        if (!seen.isFile()) {
            return null;
        }
        java.util.Set<String> packaged = new java.util.HashSet<>();
        // If shader_seen.tsv exists but shader_map.tsv does not, readAllLines throws
        // NoSuchFileException.
        for (String line : java.nio.file.Files.readAllLines(
                new File(gameDir, "shader_map.tsv").toPath(), StandardCharsets.UTF_8)) {
            // Blank, comment and "package" heading rows are skipped; the fourth column holds the
            // hash.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("package\t")) {
                continue;
            }
            String[] p = line.split("\t", 5);
            if (p.length > 3) {
                packaged.add(p[3]);
            }
        }
        // The selection hash is the first 16 characters of each shader_seen.tsv line.
        java.util.TreeSet<String> hashes = new java.util.TreeSet<>();
        for (String line : java.nio.file.Files.readAllLines(seen.toPath(), StandardCharsets.UTF_8)) {
            if (line.length() >= 16) {
                String hash = line.substring(0, 16);
                // Only lowercase-hex hashes the map also lists are kept; the TreeSet sorts and
                // drops repeats.
                if (hash.matches("[0-9a-f]{16}") && packaged.contains(hash)) {
                    hashes.add(hash);
                }
            }
        }
        return new java.util.ArrayList<>(hashes);
    }

    /** The keys of a map's .bin rows. */
    static java.util.Set<String> mapKeys(File map) throws IOException {
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (String line : java.nio.file.Files.readAllLines(map.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t", 6);
            // Only rows of at least five fields whose first column ends in .bin count; the key is
            // the fourth column.
            if (parts.length > 4 && parts[0].endsWith(".bin")) {
                keys.add(parts[3]);
            }
        }
        return keys;
    }

    static java.util.List<String> tableRows(File table) throws IOException {
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (String row : java.nio.file.Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            // Blank lines are kept and order counts, so sameMap needs the same rows in the same
            // order.
            if (!row.startsWith("#")) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Whether two tables have the same rows, comment lines aside. */
    static boolean sameMap(File packageA, File packageB) throws IOException {
        return tableRows(packageA).equals(tableRows(packageB));
    }

    /**
     * The pack map's keys that the scan map lacks, when the pack map holds every scan key and
     * shader_optional.tsv lists all of them; else null.
     */
    static java.util.List<String> absentOptional(File gameDir, File scanMap) throws IOException {
        // gameDir is the folder holding both tables; scanMap is a map file itself.
        File opt = new File(gameDir, OPTIONAL);
        if (!opt.isFile()) {
            return null;
        }
        java.util.Set<String> pack = mapKeys(new File(gameDir, "shader_map.tsv")),
                scan = mapKeys(scanMap);
        if (!pack.containsAll(scan)) {
            return null;
        }
        java.util.Set<String> optional = new java.util.HashSet<>();
        for (String line : java.nio.file.Files.readAllLines(opt.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                optional.add(line.split("\t", 2)[0]);
            }
        }
        java.util.TreeSet<String> added = new java.util.TreeSet<>(pack);
        added.removeAll(scan);
        // Null too when nothing is missing; the list comes back sorted.
        return !added.isEmpty() && optional.containsAll(added) ? new java.util.ArrayList<>(added) : null;
    }

}
