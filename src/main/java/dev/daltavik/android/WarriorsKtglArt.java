/*
 * Extracts seven named interface images from a packed game data stream and saves six PNGs built
 * from them. The stream is found as a node inside a Nup container, as a bare data file, or under a
 * directory, and only its first MAX_PREFIX_BYTES are fed to an IdrkCollector. The collector walks
 * consecutive IDRK records, holds the latest record whose type hash is THASH_G1T, and pairs it
 * with the next THASH_KSS record. Names in that record select texture windows, which are inflated,
 * deswizzled when needed, decoded from BC1/BC3 blocks and cropped by UV into a shared slot array.
 * buildBundle then tints, blends and scales three of the slots, and saveBundlePngs writes the six
 * results.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

final class WarriorsKtglArt {
    /**
     * Relative location of the data stream; both directory probing and container lookup use it.
     */
    static final String FDATA_REL = "romfs/b6e28c40/0x6df2ba2a.fdata";

    /**
     * Output names written by saveBundlePngs, one for each ArtBundle field, in the same order.
     */
    static final String FILE_BACKDROP = "backdrop.png";
    static final String FILE_FILTER = "filter.png";
    static final String FILE_GLYPH = "glyph.png";
    static final String FILE_FRIEZE = "border_frieze.png";
    static final String FILE_EDGE = "border_edge.png";
    static final String FILE_SIDE = "border_side.png";

    /**
     * Only this many leading bytes of the stream are ever read, for plain files and for container
     * nodes alike, so records beyond it are never seen.
     */
    static final long MAX_PREFIX_BYTES = 29_300_000L;

    /**
     * Compared with the 32-bit type hash at header offset 40 to decide which records are buffered
     * and how they are paired.
     */
    private static final int THASH_G1T = -1346451956;
    private static final int THASH_KSS = -233970633;
    /**
     * Decompressed size assumed for every compressed chunk when it is skipped without inflating,
     * and the size of the scratch output buffer; chunks this long or longer are always copied raw.
     */
    private static final int CHUNK_OUT = 16384;
    /**
     * Caps the records parsed, the 64 KiB reads in extractFdataFile and, times 16, the chunks
     * walked in one record.
     */
    private static final int MAX_IDRK_RECS = 4096;
    /**
     * Records whose compressed size exceeds these caps are skipped without buffering.
     */
    private static final int MAX_G1T_BUF = 28_000_000;
    private static final int MAX_KSS_BUF = 2_000_000;

    /**
     * ARGB colours applied by tintSrcIn in buildBundle: the first to the glow layer, the second to
     * the edge layer.
     */
    private static final int TINT_GLOW = -1201871164;
    private static final int TINT_EDGE = -427232036;

    /**
     * A name's index here is its slot in the collector's image array, and buildBundle reads slots
     * 0 to 6 by position, so reordering this list reassigns the outputs. For example, index 5
     * supplies the size that the index 4 glow is scaled to.
     */
    private static final List<String> TARGET_NAMES = List.of(
            "cmn_parts_zonau_repeat",
            "cmn_parts_fade_first_option",
            "cmn_parts_loading_glyph",
            "main_parts_wmap_zonau_font_line",
            "main_parts_wmapframe_edgeglow",
            "main_parts_wmapframe_edge",
            "main_parts_wmapframe_side_edge_00_l");

    private WarriorsKtglArt() {
    }

    /**
     * Tries at most the first 64 sources in order and returns the first bundle whose six images
     * are all present; null sources or no success give null.
     */
    static ArtBundle extract(File[] sources) {
        if (sources == null) return null;
        int limit = Math.min(sources.length, 64);
        for (int i = 0; i < limit; i++) {
            ArtBundle bundle = tryCandidate(sources[i]);
            if (bundle != null && bundle.complete()) return bundle;
        }
        return null;
    }

    /**
     * The && chain stops at the first failed write, so earlier PNGs can remain on disk while later
     * ones are missing; a bundle that is null or incomplete writes nothing.
     */
    static boolean saveBundlePngs(File dir, ArtBundle bundle) {
        if (dir == null || bundle == null || !bundle.complete()) return false;
        if (!dir.exists() && !dir.mkdirs()) return false;
        return writePng(new File(dir, FILE_BACKDROP), bundle.backdrop)
                && writePng(new File(dir, FILE_FILTER), bundle.filter)
                && writePng(new File(dir, FILE_GLYPH), bundle.glyph)
                && writePng(new File(dir, FILE_FRIEZE), bundle.borderFrieze)
                && writePng(new File(dir, FILE_EDGE), bundle.borderEdge)
                && writePng(new File(dir, FILE_SIDE), bundle.borderSide);
    }

    /**
     * Attempts run in a fixed order: a container reference parsed from the path with its selector,
     * the file itself as a container, a bare file with the data name, then a directory search. A
     * failed or unparsable reference falls through to the later attempts.
     */
    private static ArtBundle tryCandidate(File src) {
        if (src == null) return null;
        String path = src.getPath();
        try {
            Nup.Ref ref = Nup.parse(path);
            if (ref != null) {
                ArtBundle fromNup = extractNup(new File(ref.path), ref.selector);
                if (fromNup != null) return fromNup;
            }
        } catch (IllegalArgumentException ignored) {
        }

        // A recognised container extension is enough when the file exists or Nup.picked accepts
        // it.
        if (Nup.extOf(src.getName()) != null && (src.isFile() || Nup.picked(src))) {
            return extractNup(src, null);
        }

        if (src.isFile() && "0x6df2ba2a.fdata".equalsIgnoreCase(src.getName())) {
            return extractFdataFile(src);
        }

        if (src.isDirectory()) {
            return tryDir(src);
        }
        return null;
    }

    /**
     * Probes four fixed locations first, then at most 64 direct children that have a container
     * extension, in listFiles order; subdirectories are not searched.
     */
    private static ArtBundle tryDir(File root) {
        File[] roots = new File[]{
                new File(root, FDATA_REL),
                new File(root, "b6e28c40/0x6df2ba2a.fdata"),
                new File(root, "0x6df2ba2a.fdata"),
                new File(root, "base/" + FDATA_REL)
        };
        for (File f : roots) {
            if (!f.isFile()) continue;
            ArtBundle bundle = extractFdataFile(f);
            if (bundle != null && bundle.complete()) return bundle;
        }
        File[] children = root.listFiles();
        // listFiles returns null for I/O errors or non-directories.
        if (children == null) return null;
        int limit = Math.min(children.length, 64);
        for (int i = 0; i < limit; i++) {
            File child = children[i];
            if (child == null || !child.isFile() || Nup.extOf(child.getName()) == null) continue;
            ArtBundle bundle = extractNup(child, null);
            if (bundle != null && bundle.complete()) return bundle;
        }
        return null;
    }

    /**
     * Any IOException or RuntimeException while opening, looking up or streaming yields null, so
     * one bad container never aborts the caller's search.
     */
    private static ArtBundle extractNup(File file, String selector) {
        if (file == null || (!file.isFile() && !Nup.picked(file))) return null;
        try {
            Nup nup = Nup.open(file);
            Nup.Node node = findFdataNode(nup, selector);
            // Directory nodes are rejected here because the selector branch of findFdataNode can
            // return one.
            if (node == null || node.dir) return null;
            IdrkCollector collector = new IdrkCollector();
            nup.readPrefixTo(node, MAX_PREFIX_BYTES, collector);
            // finish drops the buffered record bytes; only the decoded slot images are kept for
            // buildBundle.
            collector.finish();
            return collector.buildBundle();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Looks in the base package first, then the newest package if it differs, then the selector's
     * package if it differs from both. Only that last lookup is returned without a directory
     * check.
     */
    private static Nup.Node findFdataNode(Nup nup, String selector) throws IOException {
        Nup.Pkg base = nup.base();
        if (base != null) {
            Nup.Node node = nup.lookup(base, FDATA_REL);
            if (node != null && !node.dir) return node;
        }
        Nup.Pkg newest = nup.newest();
        if (newest != null && newest != base) {
            Nup.Node node = nup.lookup(newest, FDATA_REL);
            if (node != null && !node.dir) return node;
        }
        if (selector != null) {
            Nup.Pkg selected = nup.find(selector);
            if (selected != null && selected != base && selected != newest) {
                return nup.lookup(selected, FDATA_REL);
            }
        }
        return null;
    }

    /**
     * Reads the file in 64 KiB pieces until the prefix cap, end of file, a finished collector or
     * the round cap; with the 29,300,000-byte cap that is at most 448 reads, so the byte cap is
     * the one that binds.
     */
    private static ArtBundle extractFdataFile(File file) {
        IdrkCollector collector = new IdrkCollector();
        byte[] buf = new byte[65536];
        long remain = Math.min(file.length(), MAX_PREFIX_BYTES);
        try (FileInputStream in = new FileInputStream(file)) {
            int rounds = 0;
            // Stopping once the collector is done avoids reading the remaining prefix after all
            // seven images are found.
            while (rounds < MAX_IDRK_RECS && remain > 0 && !collector.isDone()) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, remain));
                if (n <= 0) break;
                collector.accept(buf, 0, n);
                remain -= n;
                rounds++;
            }
            collector.finish();
            return collector.buildBundle();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * kssLen is the record's decompressed size clamped to MAX_KSS_BUF and is used as the inflate
     * output size. Matches are cut from the G1T buffer that preceded this record.
     */
    static void processPairedKss(byte[] kssBuf, int kssLen, byte[] g1tBuf, long g1tDsz,
                                 ArtImage[] rawImgs) {
        if (kssLen < 4 || kssLen > MAX_KSS_BUF) return;
        byte[] kss = inflateIdrkRecord(kssBuf, kssLen);
        if (kss == null || kss.length < 4) return;
        List<KssHit> hits = matchKssEntries(kss, rawImgs);
        if (hits.isEmpty()) return;
        extractG1tHits(g1tBuf, g1tDsz, hits, rawImgs);
    }

    // Each 104-byte entry: 4-byte lead, 64-byte name, then texture index and UV corners.
    private static List<KssHit> matchKssEntries(byte[] kss, ArtImage[] rawImgs) {
        List<KssHit> hits = new ArrayList<>();
        // The row count is the smaller of the 32-bit value at offset 0 and the number of whole
        // 104-byte rows after it. For example, a 1,044-byte buffer fits 10 rows, so a stored 50
        // still reads only 10, and a negative value reads none.
        int maxRows = Math.min(le32(kss, 0), (kss.length - 4) / 104);
        for (int i = 0; i < maxRows; i++) {
            int row = i * 104;
            int rec = row + 4;
            int nameLen = 0;
            // Names end at the first NUL; 64 bytes without a NUL give a 64-character name.
            for (int j = 0; j < 64; j++) {
                if (kss[rec + j] == 0) break;
                nameLen++;
            }
            String name = new String(kss, rec, nameLen, StandardCharsets.US_ASCII);
            int target = TARGET_NAMES.indexOf(name);
            // Unknown names and slots already filled are skipped, so the first matching entry
            // wins, across earlier KSS records as well.
            if (target < 0 || rawImgs[target] != null) continue;
            int texIdx = le32(kss, row + 68);
            float u0 = leF32(kss, row + 72);
            float v0 = leF32(kss, row + 76);
            float u1 = leF32(kss, row + 80);
            float v1 = leF32(kss, row + 100);
            // min and max order the corners so cropByUv always gets uMin <= uMax and vMin <= vMax,
            // whatever order the corners were stored in.
            hits.add(new KssHit(target, texIdx, Math.min(u0, u1), Math.min(v0, v1),
                    Math.max(u0, u1), Math.max(v0, v1)));
        }
        return hits;
    }

    /**
     * Inflates only 64 KiB first, to read the header: four magic bytes, a table offset at 12 and
     * an entry count at 16, then a table of 32-bit offsets relative to the table start. If the
     * table runs past that prefix, it inflates again up to the table end plus one chunk, at most 1
     * MiB.
     */
    private static void extractG1tHits(byte[] g1tBuf, long g1tDsz, List<KssHit> hits, ArtImage[] rawImgs) {
        byte[] g1t = inflateIdrkRecord(g1tBuf, 65536);
        if (g1t == null || g1t.length < 20) return;
        if (g1t[0] != 'G' || g1t[1] != 'T' || g1t[2] != '1' || g1t[3] != 'G') return;
        int tableOff = le32(g1t, 12);
        int count = le32(g1t, 16);
        if (tableOff < 20 || count <= 0 || count > 65536) return;
        int needed = tableOff + count * 4;
        if (needed > g1t.length) {
            g1t = inflateIdrkRecord(g1tBuf, Math.min(needed + CHUNK_OUT, 1_048_576));
        }
        if (g1t == null || g1t.length < needed) return;

        for (int hi = 0; hi < hits.size(); hi++) {
            KssHit hit = hits.get(hi);
            if (hit.texIdx < 0 || hit.texIdx >= count) continue;
            // Offsets are read as unsigned. Texture i spans table[i] to table[i+1] and the last
            // one ends at the stored decompressed size. For example, with tableOff 0x20 and
            // entries 0x0C, 0x1000, 0x3000, texture 1 covers 0x1020 to 0x3020, which is 8,192
            // bytes.
            long start = (long) tableOff + (le32(g1t, tableOff + hit.texIdx * 4) & 0xFFFFFFFFL);
            long end = hit.texIdx + 1 < count
                    ? (long) tableOff + (le32(g1t, tableOff + (hit.texIdx + 1) * 4) & 0xFFFFFFFFL)
                    : g1tDsz;
            // Empty or reversed spans and spans over 16 MiB are skipped.
            if (end <= start || end - start > 16_777_216L) continue;
            // Only the texture's own span is decoded, from the compressed buffer, rather than
            // inflating the whole archive.
            byte[] win = readChunkWindow(g1tBuf, start, (int) (end - start));
            if (win == null) continue;
            rawImgs[hit.targetIdx] = decodeSubTexture(win, hit);
        }
    }

    /**
     * The record is a run of chunks, each with a 16-bit length at its start, a 10-byte header and
     * then that many payload bytes. zlib chunks are inflated and the rest are copied. Work stops
     * at a zero length, a truncated chunk, an inflate failure or a full output, and a short result
     * is trimmed. A hint of 65,536 therefore decodes just the first 64 KiB.
     */
    static byte[] inflateIdrkRecord(byte[] data, int dszHint) {
        byte[] out = new byte[dszHint];
        int pos = 0;
        int o = 0;
        for (int chunks = 0; chunks < MAX_IDRK_RECS * 16 && pos + 10 <= data.length && o < out.length; chunks++) {
            int clen = le16(data, pos);
            if (clen <= 0) break;
            int cdst = pos + 10;
            pos = cdst + clen;
            if (pos > data.length) break;
            int n = inflateChunk(data, cdst, clen, out, o, out.length - o);
            if (n <= 0) break;
            o += n;
        }
        return o == out.length ? out : Arrays.copyOf(out, o);
    }

    /**
     * Walks the same chunk layout while tracking scan, the decompressed offset of the chunk start.
     * Chunks that end before the window are skipped without inflating, counted as CHUNK_OUT bytes
     * if zlib or clen bytes if stored. Later offsets are correct only if every skipped zlib chunk
     * really expands to 16,384 bytes. If an inflate fails, the partly filled window is returned
     * with zeros in the rest.
     */
    static byte[] readChunkWindow(byte[] container, long off64, int len) {
        if (off64 < 0 || len <= 0) return null;
        byte[] out = new byte[len];
        byte[] dec = new byte[CHUNK_OUT];
        long scan = 0;
        int pos = 0;
        for (int chunks = 0; chunks < MAX_IDRK_RECS * 16 && pos + 10 <= container.length && scan < off64 + len; chunks++) {
            int clen = le16(container, pos);
            if (clen <= 0) break;
            int cdst = pos + 10;
            pos = cdst + clen;
            if (pos > container.length) break;
            boolean last = pos == container.length;
            boolean zlib = isZlibChunk(container, cdst, clen);
            long coutLen = (zlib && !last) || zlib ? CHUNK_OUT : clen;
            // For example, with a window at 40,000, two skipped zlib chunks leave scan at 32,768,
            // and 32,768 + 16,384 passes 40,000, so this chunk is inflated and its bytes from
            // 7,232 on are copied.
            if (scan + coutLen > off64) {
                int n = inflateChunk(container, cdst, clen, dec, 0, dec.length);
                if (n <= 0) return out;
                copyWindowOverlap(dec, scan, n, out, off64, len);
                scan += n;
            } else {
                scan += coutLen;
            }
        }
        return out;
    }

    /**
     * Intersects the source range with the destination range in stream coordinates and copies only
     * the overlap, so a chunk that straddles either window edge contributes just its inside part.
     */
    private static void copyWindowOverlap(byte[] src, long srcStart, int srcLen,
                                          byte[] dst, long dstStart, int dstLen) {
        long copyStart = Math.max(srcStart, dstStart);
        long copyEnd = Math.min(srcStart + srcLen, dstStart + dstLen);
        if (copyEnd > copyStart) {
            System.arraycopy(src, (int) (copyStart - srcStart),
                    dst, (int) (copyStart - dstStart), (int) (copyEnd - copyStart));
        }
    }

    /**
     * Accepts a chunk as zlib when the CMF low nibble is 8 (deflate) and the big-endian CMF/FLG
     * pair is a multiple of 31, as the zlib header check requires. For example, 0x78 0x9C gives
     * 30,876, which is 31 × 996.
     */
    private static boolean isZlibChunk(byte[] data, int off, int len) {
        if (len < 2 || len >= CHUNK_OUT || off + 2 > data.length) return false;
        int cmf = data[off] & 0xFF;
        int flg = data[off + 1] & 0xFF;
        return (cmf & 0x0F) == 8 && ((cmf << 8) | flg) % 31 == 0;
    }

    /**
     * Makes at most eight inflate calls and stops when the stream finishes, the output fills or a
     * call yields nothing. It returns the bytes produced, or -1 on corrupt data, and always
     * releases the native inflater.
     */
    private static int inflateChunk(byte[] data, int off, int len, byte[] out, int outOff, int outMax) {
        if (isZlibChunk(data, off, len)) {
            Inflater inf = new Inflater(false);
            try {
                inf.setInput(data, off, len);
                int n = 0;
                for (int z = 0; z < 8 && !inf.finished() && n < outMax; z++) {
                    int got = inf.inflate(out, outOff + n, outMax - n);
                    if (got <= 0) break;
                    n += got;
                }
                return n;
            } catch (DataFormatException ignored) {
                return -1;
            } finally {
                inf.end();
            }
        }
        // Stored chunks are copied raw and truncated to the room left.
        int n = Math.min(len, outMax);
        System.arraycopy(data, off, out, outOff, n);
        return n;
    }

    /**
     * Byte 1 is the format code and byte 2 packs log2 width in its low nibble and log2 height in
     * its high nibble, so 0xA9 gives 512 × 1024. Block data starts at 8, or at 8 plus the 32-bit
     * value at offset 8 when byte 7 is non-zero. Only the listed codes decode; anything else
     * returns null and leaves the slot empty.
     */
    static ArtImage decodeSubTexture(byte[] tex, KssHit hit) {
        if (tex.length < 20) return null;
        int gtxFmt = tex[1] & 0xFF;
        int logSizes = tex[2] & 0xFF;
        int width = 1 << (logSizes & 0x0F);
        int height = 1 << ((logSizes >> 4) & 0x0F);
        int mipOff = 8;
        if ((tex[7] & 0xFF) != 0) mipOff = le32(tex, 8) + 8;
        if (mipOff < 8 || mipOff >= tex.length) return null;

        boolean bc1 = gtxFmt == 0x59 || gtxFmt == 0x5A || gtxFmt == 0x60;
        boolean bc3 = gtxFmt == 0x5B || gtxFmt == 0x5C || gtxFmt == 0x62;
        if (!bc1 && !bc3) return null;

        // Two of the codes store their blocks in GOB tiling and are linearised first, starting at
        // offset 0 of the new buffer.
        boolean swizzled = gtxFmt == 0x60 || gtxFmt == 0x62;
        int blockBytes = bc1 ? 8 : 16;
        int bw = Math.max(1, (width + 3) / 4);
        int bh = Math.max(1, (height + 3) / 4);
        byte[] linear = swizzled ? deswizzleGob(tex, mipOff, bw, bh, blockBytes) : tex;
        int dataOff = swizzled ? 0 : mipOff;
        int blocksLen = bw * bh * blockBytes;
        // This check guarantees the decoders read only complete blocks; a deswizzled buffer is
        // exactly blocksLen long, so it always passes.
        if (dataOff + blocksLen > linear.length) return null;

        int[] pixels = bc3 ? decodeBc3(linear, dataOff, width, height)
                : decodeBc1(linear, dataOff, width, height);
        return cropByUv(new ArtImage(width, height, pixels), hit);
    }

    /**
     * UVs are scaled by the image size, rounded and clamped so the right edge is never left of the
     * left edge. For example, u 0.25 to 0.75 on a 512-wide image keeps x 128 to 384. A crop
     * covering the whole image returns the same instance, and an empty one returns null.
     */
    private static ArtImage cropByUv(ArtImage img, KssHit hit) {
        int x0 = clamp(Math.round(hit.uMin * img.w), 0, img.w);
        int y0 = clamp(Math.round(hit.vMin * img.h), 0, img.h);
        int x1 = clamp(Math.round(hit.uMax * img.w), x0, img.w);
        int y1 = clamp(Math.round(hit.vMax * img.h), y0, img.h);
        int cw = x1 - x0;
        int ch = y1 - y0;
        if (cw <= 0 || ch <= 0) return null;
        if (x0 == 0 && y0 == 0 && cw == img.w && ch == img.h) return img;
        int[] out = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            System.arraycopy(img.argb, (y0 + y) * img.w + x0, out, y * cw, cw);
        }
        return new ArtImage(cw, ch, out);
    }

    // Undoes block-linear (GOB) tiling: 512-byte GOBs of 64 bytes x 8 rows, stacked gobHeight high.
    static byte[] deswizzleGob(byte[] data, int off, int blocksWidth, int blocksHeight, int blockBytes) {
        // Blocks per 64-byte GOB row: 8 for BC1 and 4 for BC3.
        int gobBlocksX = 64 / blockBytes;
        int gobsX = (blocksWidth + gobBlocksX - 1) / gobBlocksX;
        // The GOB column height is the smallest power of two, up to 16 GOBs, whose 8 block rows
        // each cover blocksHeight. For example, 32 block rows give 4 GOBs and 256 give 16.
        int log2Gh = gobHeightLog2(blocksHeight);
        int gobHeight = 1 << log2Gh;
        int gobBlocksY = gobHeight * 8;
        int gobsY = (blocksHeight + gobBlocksY - 1) / gobBlocksY;
        byte[] out = new byte[blocksWidth * blocksHeight * blockBytes];
        for (int by = 0; by < blocksHeight; by++) {
            int gobRow = by >> 3;
            int gy = gobRow >> log2Gh;
            int inGobV = gobRow & (gobHeight - 1);
            for (int bx = 0; bx < blocksWidth; bx++) {
                int gx = bx / gobBlocksX;
                int xInBytes = bx % gobBlocksX * blockBytes;
                // Byte position inside one 512-byte GOB, interleaving the bits of the x byte
                // offset and the block row: x bit 5 goes to 256, row bits 1–2 to 64 and 128, x bit
                // 4 to 32, row bit 0 to 16, and x bits 0–3 stay in place.
                int inner = ((xInBytes & 32) << 3)
                        | ((by & 6) << 5)
                        | ((xInBytes & 16) << 1)
                        | ((by & 1) << 4)
                        | (xInBytes & 15);
                // GOB columns are laid out left to right, then downward, with gobHeight GOBs
                // stacked in each.
                int swizzledByteOff = off + ((gy * gobsX + gx) * gobHeight + inGobV) * 512 + inner;
                // Source blocks past the end of the data are skipped, leaving zero bytes in the
                // output.
                if (swizzledByteOff + blockBytes > data.length) continue;
                System.arraycopy(data, swizzledByteOff, out, (by * blocksWidth + bx) * blockBytes, blockBytes);
            }
        }
        return out;
    }

    /**
     * Each 16-byte block holds two alpha endpoints, 48 bits of 3-bit alpha indices, two RGB565
     * endpoints and 32 bits of 2-bit colour indices. Partial edge blocks are clipped in
     * writeBlock.
     */
    static int[] decodeBc3(byte[] data, int off, int width, int height) {
        int[] out = new int[width * height];
        int bw = Math.max(1, (width + 3) / 4);
        int bh = Math.max(1, (height + 3) / 4);
        int[] ac = new int[8];
        int[] cc = new int[4];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                int p = off + (by * bw + bx) * 16;
                int a0 = data[p] & 0xFF;
                int a1 = data[p + 1] & 0xFF;
                buildAlphaLut(a0, a1, ac);
                int c0 = le16(data, p + 8);
                int c1 = le16(data, p + 10);
                buildRgb565Lut(c0, c1, false, cc);
                // Bytes 2–5 form the low 32 bits and bytes 6–7 the high 16 bits of the
                // little-endian index field.
                long alphaBits = (le32(data, p + 2) & 0xFFFFFFFFL)
                        | (((long) le16(data, p + 6) & 0xFFFFL) << 32);
                int colorBits = le32(data, p + 12);
                writeBlock(out, width, height, bx * 4, by * 4, ac, alphaBits, cc, colorBits, true);
            }
        }
        return out;
    }

    /**
     * Each 8-byte block holds two RGB565 endpoints and 32 bits of 2-bit indices. Passing true
     * enables the three-colour mode with a transparent index.
     */
    static int[] decodeBc1(byte[] data, int off, int width, int height) {
        int[] out = new int[width * height];
        int bw = Math.max(1, (width + 3) / 4);
        int bh = Math.max(1, (height + 3) / 4);
        int[] cc = new int[4];
        for (int by = 0; by < bh; by++) {
            for (int bx = 0; bx < bw; bx++) {
                int p = off + (by * bw + bx) * 8;
                int c0 = le16(data, p);
                int c1 = le16(data, p + 2);
                buildRgb565Lut(c0, c1, true, cc);
                int colorBits = le32(data, p + 4);
                writeBlock(out, width, height, bx * 4, by * 4, null, 0L, cc, colorBits, false);
            }
        }
        return out;
    }

    /**
     * When a0 > a1, the six middle entries step in sevenths with rounding; for example, 255 and 0
     * give lut[2] = (1530 + 3) / 7 = 219. Otherwise four entries step in fifths and the last two
     * are 0 and 255.
     */
    private static void buildAlphaLut(int a0, int a1, int[] lut) {
        lut[0] = a0;
        lut[1] = a1;
        if (a0 > a1) {
            for (int i = 0; i < 6; i++) {
                lut[2 + i] = ((6 - i) * a0 + (i + 1) * a1 + 3) / 7;
            }
        } else {
            for (int i = 0; i < 4; i++) {
                lut[2 + i] = ((4 - i) * a0 + (i + 1) * a1 + 2) / 5;
            }
            lut[6] = 0;
            lut[7] = 255;
        }
    }

    /**
     * 5- and 6-bit channels are widened by scaling to 255 with truncation, so red 31 becomes 255
     * and red 16 becomes 131. In alpha mode, c0 <= c1 makes index 2 the midpoint and index 3 fully
     * transparent zero; otherwise indices 2 and 3 sit at one third and two thirds between the
     * endpoints.
     */
    private static void buildRgb565Lut(int c0, int c1, boolean alphaMode, int[] lut) {
        int r0 = ((c0 >> 11) & 31) * 255 / 31;
        int g0 = ((c0 >> 5) & 63) * 255 / 63;
        int b0 = (c0 & 31) * 255 / 31;
        int r1 = ((c1 >> 11) & 31) * 255 / 31;
        int g1 = ((c1 >> 5) & 63) * 255 / 63;
        int b1 = (c1 & 31) * 255 / 31;
        lut[0] = 0xFF000000 | (r0 << 16) | (g0 << 8) | b0;
        lut[1] = 0xFF000000 | (r1 << 16) | (g1 << 8) | b1;
        if (alphaMode && c0 <= c1) {
            lut[2] = 0xFF000000 | (((r0 + r1) >> 1) << 16) | (((g0 + g1) >> 1) << 8) | ((b0 + b1) >> 1);
            lut[3] = 0;
        } else {
            lut[2] = 0xFF000000 | (((2 * r0 + r1) / 3) << 16) | (((2 * g0 + g1) / 3) << 8) | ((2 * b0 + b1) / 3);
            lut[3] = 0xFF000000 | (((r0 + 2 * r1) / 3) << 16) | (((g0 + 2 * g1) / 3) << 8) | ((b0 + 2 * b1) / 3);
        }
    }

    /**
     * Pixel idx = py * 4 + px takes 2 colour bits and, for BC3, 3 alpha bits, lowest bits first.
     * Rows past the height end the block, and columns past the width are skipped, so sizes that
     * are not multiples of 4 stay in bounds.
     */
    private static void writeBlock(int[] out, int width, int height, int x0, int y0,
                                   int[] alphaLut, long alphaBits, int[] colorLut, int colorBits, boolean bc3) {
        for (int py = 0; py < 4; py++) {
            int y = y0 + py;
            if (y >= height) break;
            int row = y * width + x0;
            for (int px = 0; px < 4; px++) {
                int x = x0 + px;
                if (x >= width) continue;
                int idx = py * 4 + px;
                int rgba = colorLut[(colorBits >>> (idx * 2)) & 3];
                if (bc3) {
                    int a = alphaLut[(int) ((alphaBits >>> (idx * 3)) & 7L)];
                    // For BC3, the alpha table value replaces the opaque alpha from the colour
                    // table.
                    rgba = (rgba & 0x00FFFFFF) | (a << 24);
                }
                out[row + px] = rgba;
            }
        }
    }

    /**
     * Keeps only the source alpha, scales it by the tint alpha with rounding, and replaces every
     * colour with the tint RGB. For example, source alpha 200 with tint alpha 128 gives (25,600 +
     * 127) / 255 = 100.
     */
    static ArtImage tintSrcIn(ArtImage src, int rgba) {
        int alpha = (rgba >>> 24) & 255;
        int rgb = rgba & 0x00FFFFFF;
        int[] out = new int[src.w * src.h];
        for (int i = 0; i < out.length; i++) {
            int e = src.argb[i];
            out[i] = (((((e >>> 24) & 255) * alpha + 127) / 255) << 24) | rgb;
        }
        return new ArtImage(src.w, src.h, out);
    }

    /**
     * Straight-alpha source-over. top must have at least as many pixels as bottom, because both
     * are indexed alike. An opaque top pixel yields the top unchanged, a transparent one yields
     * the bottom, and two transparent pixels give 0.
     */
    static ArtImage alphaOver(ArtImage bottom, ArtImage top) {
        int[] out = new int[bottom.w * bottom.h];
        for (int i = 0; i < out.length; i++) {
            int b = bottom.argb[i];
            int t = top.argb[i];
            int ta = (t >>> 24) & 255;
            int ba = ((b >>> 24) & 255) * (255 - ta);
            int ra = (ba + 127) / 255 + ta;
            if (ra <= 0) {
                out[i] = 0;
                continue;
            }
            // Colours are weighted by ta × 255 and by the bottom's scaled alpha, then divided by
            // the result alpha × 255, which un-premultiplies them.
            int r = ((((t >>> 16) & 255) * ta * 255 + ((b >>> 16) & 255) * ba) / (ra * 255));
            int g = ((((t >>> 8) & 255) * ta * 255 + ((b >>> 8) & 255) * ba) / (ra * 255));
            int c = (((t & 255) * ta * 255 + (b & 255) * ba) / (ra * 255));
            out[i] = (ra << 24) | (clamp(r, 0, 255) << 16) | (clamp(g, 0, 255) << 8) | clamp(c, 0, 255);
        }
        return new ArtImage(bottom.w, bottom.h, out);
    }

    /**
     * Samples at pixel centres: source x = (x + 0.5) × sw / dw − 0.5, with neighbours clamped to
     * the edges. For example, 200 down to 100 maps x = 0 to 1.5, blending columns 1 and 2 equally.
     * A matching size returns the same instance.
     */
    static ArtImage scaleBilinear(ArtImage src, int dw, int dh) {
        if (src.w == dw && src.h == dh) return src;
        int[] out = new int[dw * dh];
        for (int y = 0; y < dh; y++) {
            float fy = ((y + 0.5f) * src.h / dh) - 0.5f;
            int y0 = clamp((int) Math.floor(fy), 0, src.h - 1);
            int y1 = Math.min(y0 + 1, src.h - 1);
            float wy = Math.max(0f, fy - y0);
            for (int x = 0; x < dw; x++) {
                float fx = ((x + 0.5f) * src.w / dw) - 0.5f;
                int x0 = clamp((int) Math.floor(fx), 0, src.w - 1);
                int x1 = Math.min(x0 + 1, src.w - 1);
                out[y * dw + x] = bilerpPremul(
                        src.argb[y0 * src.w + x0], src.argb[y0 * src.w + x1],
                        src.argb[y1 * src.w + x0], src.argb[y1 * src.w + x1],
                        Math.max(0f, fx - x0), wy);
            }
        }
        return new ArtImage(dw, dh, out);
    }

    /**
     * Interpolates premultiplied channels so the colour of transparent neighbours does not bleed
     * into edges. Alpha below 0.5 gives fully transparent 0; otherwise the colours are divided by
     * the blended alpha.
     */
    private static int bilerpPremul(int c00, int c10, int c01, int c11, float fx, float fy) {
        float w00 = (1f - fx) * (1f - fy);
        float w10 = fx * (1f - fy);
        float w01 = (1f - fx) * fy;
        float w11 = fx * fy;
        float a = ((c00 >>> 24) & 255) * w00 + ((c10 >>> 24) & 255) * w10
                + ((c01 >>> 24) & 255) * w01 + ((c11 >>> 24) & 255) * w11;
        if (a < 0.5f) return 0;
        float r = premulCh(c00, 16) * w00 + premulCh(c10, 16) * w10 + premulCh(c01, 16) * w01 + premulCh(c11, 16) * w11;
        float g = premulCh(c00, 8) * w00 + premulCh(c10, 8) * w10 + premulCh(c01, 8) * w01 + premulCh(c11, 8) * w11;
        float b = premulCh(c00, 0) * w00 + premulCh(c10, 0) * w10 + premulCh(c01, 0) * w01 + premulCh(c11, 0) * w11;
        return (clamp(Math.round(a), 0, 255) << 24)
                | (clamp(Math.round(r / a), 0, 255) << 16)
                | (clamp(Math.round(g / a), 0, 255) << 8)
                | clamp(Math.round(b / a), 0, 255);
    }

    private static float premulCh(int argb, int shift) {
        return ((argb >>> shift) & 255) * ((argb >>> 24) & 255);
    }

    /**
     * Writes the signature, IHDR (8-bit depth, colour type 6, RGBA), one IDAT and IEND to a .tmp
     * file in the same folder, then returns the result of renaming it over the target. On an
     * IOException the temp file is deleted.
     */
    static boolean writePng(File out, ArtImage img) {
        byte[] idat = encodePngRgba(img);
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        try (FileOutputStream fo = new FileOutputStream(tmp)) {
            fo.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] ihdr = new byte[13];
            be32(ihdr, 0, img.w);
            be32(ihdr, 4, img.h);
            ihdr[8] = 8;
            ihdr[9] = 6;
            writePngChunk(fo, "IHDR", ihdr);
            writePngChunk(fo, "IDAT", idat);
            writePngChunk(fo, "IEND", new byte[0]);
            fo.flush();
            return tmp.renameTo(out);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
    }

    // Returns the zlib-compressed RGBA scanlines (filter byte 0 per row) for the IDAT chunk.
    private static byte[] encodePngRgba(ArtImage img) {
        // Each row is one filter byte followed by 4 bytes per pixel, with the ARGB ints reordered
        // to the R, G, B, A order that PNG uses.
        int stride = img.w * 4 + 1;
        byte[] scan = new byte[stride * img.h];
        for (int y = 0; y < img.h; y++) {
            int row = y * stride;
            scan[row] = 0;
            int srcRow = y * img.w;
            for (int x = 0; x < img.w; x++) {
                int argb = img.argb[srcRow + x];
                int px = row + 1 + x * 4;
                scan[px] = (byte) (argb >>> 16);
                scan[px + 1] = (byte) (argb >>> 8);
                scan[px + 2] = (byte) argb;
                scan[px + 3] = (byte) (argb >>> 24);
            }
        }

        Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION);
        // Headroom of 64 bytes plus 1/256 of the input leaves room for incompressible data. At
        // most 16 deflate rounds run, and whatever they write is returned.
        int cap = scan.length + 64 + (scan.length >> 8);
        byte[] zlib = new byte[cap];
        try {
            def.setInput(scan);
            def.finish();
            int n = 0;
            for (int rounds = 0; rounds < 16 && !def.finished(); rounds++) {
                int written = def.deflate(zlib, n, cap - n);
                if (written <= 0) break;
                n += written;
            }
            return Arrays.copyOf(zlib, n);
        } finally {
            def.end();
        }
    }

    /**
     * Writes a big-endian length, the 4-byte type, the data and a CRC-32 over the type and data,
     * as PNG chunks require.
     */
    private static void writePngChunk(FileOutputStream fo, String type, byte[] data) throws IOException {
        byte[] head = new byte[8];
        be32(head, 0, data.length);
        byte[] ty = type.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ty, 0, head, 4, 4);
        CRC32 crc = new CRC32();
        crc.update(ty);
        crc.update(data);
        byte[] tail = new byte[4];
        be32(tail, 0, (int) crc.getValue());
        fo.write(head);
        if (data.length > 0) fo.write(data);
        fo.write(tail);
    }

    /**
     * Unsigned little-endian 16-bit read, 0 to 65,535.
     */
    private static int le16(byte[] b, int o) {
        return (b[o] & 255) | ((b[o + 1] & 255) << 8);
    }

    /**
     * Little-endian 32-bit read; values with the top bit set come back negative, so callers mask
     * with 0xFFFFFFFFL where they need an unsigned value.
     */
    private static int le32(byte[] b, int o) {
        return (b[o] & 255) | ((b[o + 1] & 255) << 8) | ((b[o + 2] & 255) << 16) | ((b[o + 3] & 255) << 24);
    }

    private static long le64(byte[] b, int o) {
        return (le32(b, o) & 0xFFFFFFFFL) | ((le32(b, o + 4) & 0xFFFFFFFFL) << 32);
    }

    private static float leF32(byte[] b, int o) {
        return Float.intBitsToFloat(le32(b, o));
    }

    private static void be32(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    private static int clamp(int v, int lo, int hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    /**
     * Doubles from 8 until it reaches blocksHeight, at most four times, so the result is 0 to 4.
     */
    private static int gobHeightLog2(int blocksHeight) {
        int h = 8;
        int log2 = 0;
        while (log2 < 4 && h < blocksHeight) {
            h <<= 1;
            log2++;
        }
        return log2;
    }

    /**
     * Row-major, straight-alpha ARGB pixels; argb holds w × h entries.
     */
    static final class ArtImage {
        final int w;
        final int h;
        final int[] argb;

        ArtImage(int w, int h, int[] argb) {
            this.w = w;
            this.h = h;
            this.argb = argb;
        }
    }

    static final class ArtBundle {
        final ArtImage backdrop;
        final ArtImage filter;
        final ArtImage glyph;
        final ArtImage borderFrieze;
        final ArtImage borderEdge;
        final ArtImage borderSide;

        ArtBundle(ArtImage backdrop, ArtImage filter, ArtImage glyph,
                  ArtImage borderFrieze, ArtImage borderEdge, ArtImage borderSide) {
            this.backdrop = backdrop;
            this.filter = filter;
            this.glyph = glyph;
            this.borderFrieze = borderFrieze;
            this.borderEdge = borderEdge;
            this.borderSide = borderSide;
        }

        /**
         * True only when all six images are non-null; extract and saveBundlePngs rely on this.
         */
        boolean complete() {
            return backdrop != null && filter != null && glyph != null
                    && borderFrieze != null && borderEdge != null && borderSide != null;
        }
    }

    /**
     * targetIdx is the slot in TARGET_NAMES and the image array, texIdx indexes the G1T offset
     * table, and the UV rectangle is normalised with min <= max.
     */
    private static final class KssHit {
        final int targetIdx;
        final int texIdx;
        final float uMin;
        final float vMin;
        final float uMax;
        final float vMax;

        KssHit(int targetIdx, int texIdx, float uMin, float vMin, float uMax, float vMax) {
            this.targetIdx = targetIdx;
            this.texIdx = texIdx;
            this.uMin = uMin;
            this.vMin = vMin;
            this.uMax = uMax;
            this.vMax = vMax;
        }
    }

    /**
     * An incremental parser that accepts slices of any size, so headers and payloads may straddle
     * calls. It seeks to the next 4-byte-aligned record, reads the magic and the 48-byte header,
     * skips to the payload, then copies the payload if it is buffered. Finishing a record pairs
     * G1T and KSS payloads and fills the shared image slots.
     */
    static final class IdrkCollector implements Zstd.Sink {
        private static final int ST_SEEK = 0;
        private static final int ST_HDR = 1;
        private static final int ST_PRE = 2;
        private static final int ST_BODY = 3;
        private static final int ST_DONE = 4;

        /**
         * hdr collects the header bytes across calls, and hdrFill counts them; the count is reset
         * after each record or padding word.
         */
        private final byte[] hdr = new byte[48];
        private int hdrFill;
        private byte[] recBuf;
        private int recFill;
        private int padSkipped;
        private final ArtImage[] rawImgs = new ArtImage[TARGET_NAMES.size()];
        /**
         * The last buffered G1T payload waits here until a buffered KSS record consumes it or a
         * newer G1T record replaces it.
         */
        private byte[] lastG1t;
        private long lastG1tDsz;
        private int state = ST_SEEK;
        /**
         * streamPos is the absolute stream offset of the next unread byte; nextOff starts at 16,
         * so the first 16 bytes are skipped before the first record.
         */
        private long streamPos;
        private long nextOff = 16;
        private int recCount;

        /**
         * Absolute end of the current record and start of its payload, set by beginRecord.
         */
        private long recEndOff;
        private long cstartOff;
        private long dsz;
        private int thash;

        boolean isDone() {
            return state == ST_DONE;
        }

        @Override
        public void accept(byte[] data, int off, int len) {
            int p = off;
            int end = off + len;

            int safety = 0;
            // safety bounds the state steps taken in one call.
            while (p < end && state != ST_DONE && safety++ < 8192) {
                switch (state) {
                    case ST_SEEK:
                        if (streamPos < nextOff) {
                            int skip = (int) Math.min(end - p, nextOff - streamPos);
                            streamPos += skip;
                            p += skip;
                            continue;
                        }
                        int h0 = Math.min(end - p, 4 - hdrFill);
                        System.arraycopy(data, p, hdr, hdrFill, h0);
                        hdrFill += h0;
                        p += h0;
                        streamPos += h0;
                        if (hdrFill < 4) continue;
                        // Up to four all-zero words between records count as padding; a fifth zero
                        // word, or any other word that is not IDRK, ends parsing.
                        if (hdr[0] == 0 && hdr[1] == 0 && hdr[2] == 0 && hdr[3] == 0 && padSkipped < 16) {
                            hdrFill = 0;
                            padSkipped += 4;
                        } else if (hdr[0] == 'I' && hdr[1] == 'D' && hdr[2] == 'R' && hdr[3] == 'K') {
                            // The magic stays in hdr[0..3]; the 48-byte header continues from there.
                            state = ST_HDR;
                        } else {
                            state = ST_DONE;
                        }
                        continue;
                    case ST_HDR:
                        int fill = Math.min(end - p, 48 - hdrFill);
                        System.arraycopy(data, p, hdr, hdrFill, fill);
                        hdrFill += fill;
                        p += fill;
                        streamPos += fill;
                        if (hdrFill < 48) continue;
                        beginRecord();
                        continue;
                    case ST_PRE:
                        // Skips the bytes between the header end and the payload start. An empty
                        // payload goes straight to finishing.
                        int pre = (int) Math.min(end - p, cstartOff - streamPos);
                        p += pre;
                        streamPos += pre;
                        if (streamPos >= cstartOff) state = streamPos < recEndOff ? ST_BODY : finishNext();
                        continue;
                    case ST_BODY:
                        int bod = (int) Math.min(end - p, recEndOff - streamPos);
                        // Bytes are stored only for buffered records, but recFill and streamPos
                        // always advance so the offsets stay aligned. A buffered record is exactly
                        // csize long, and so is its body, so the copy always fits.
                        if (recBuf != null && recFill + bod <= recBuf.length) {
                            System.arraycopy(data, p, recBuf, recFill, bod);
                        }
                        recFill += bod;
                        p += bod;
                        streamPos += bod;
                        if (streamPos >= recEndOff) state = finishNext();
                        continue;
                    default:
                        return;
                }
            }
        }

        /**
         * Releases the buffered payloads so the collector keeps only decoded images.
         */
        void finish() {
            if (state == ST_BODY && recFill > 0 && streamPos >= recEndOff) finishRecord();
            lastG1t = null;
            recBuf = null;
        }

        // Header: magic, "0000", total size at 8, payload size at 16, decompressed size at 24, type hash at 40.
        private void beginRecord() {
            // Bytes 4–7 must be the ASCII digits 0000, or parsing stops.
            if (hdr[4] != '0' || hdr[5] != '0' || hdr[6] != '0' || hdr[7] != '0') {
                state = ST_DONE;
                return;
            }
            // The header has just been completed, so the record started 48 bytes before the
            // current position.
            long recStart = streamPos - 48;
            long totalSize = le64(hdr, 8);
            long csize = le64(hdr, 16);
            dsz = le64(hdr, 24);
            thash = le32(hdr, 40);
            if (totalSize < 48 || csize > totalSize - 48 || recCount >= MAX_IDRK_RECS) {
                state = ST_DONE;
                return;
            }

            // The payload sits at the end of the record. For example, a record at 1,024 with total
            // 4,096 and csize 4,000 has its payload at 1,120 and ends at 5,120.
            cstartOff = recStart + totalSize - csize;
            recEndOff = recStart + totalSize;
            recFill = 0;
            boolean capG1t = thash == THASH_G1T && csize > 0 && csize <= MAX_G1T_BUF;
            // A KSS record is buffered only while a G1T payload is waiting, since it cannot be
            // used alone.
            boolean capKss = thash == THASH_KSS && lastG1t != null && csize > 0 && csize <= MAX_KSS_BUF;
            recBuf = (capG1t || capKss) ? new byte[(int) csize] : null;
            // The state is chosen from the current position, so an empty payload finishes
            // immediately.
            if (streamPos < cstartOff) state = ST_PRE;
            else if (streamPos < recEndOff) state = ST_BODY;
            else state = finishNext();
        }

        /**
         * finishRecord sets the next state itself; this wrapper returns that state so it can be
         * used in the state assignments above.
         */
        private int finishNext() {
            finishRecord();
            return state;
        }

        private void finishRecord() {
            if (thash == THASH_G1T && recBuf != null) {
                lastG1t = recBuf;
                lastG1tDsz = dsz;
            } else if (thash == THASH_KSS && recBuf != null && lastG1t != null) {
                // The decompressed size, capped at MAX_KSS_BUF, sets the inflate length. Clearing
                // the pending G1T means it is paired with only one KSS record.
                processPairedKss(recBuf, (int) Math.min(dsz, MAX_KSS_BUF), lastG1t, lastG1tDsz, rawImgs);
                lastG1t = null;
            }
            recBuf = null;
            recCount++;
            padSkipped = 0;
            hdrFill = 0;
            // Parsing ends once all seven slots are filled or the record cap is reached.
            if (allRawPresent() || recCount >= MAX_IDRK_RECS) {
                state = ST_DONE;
                return;
            }
            // The next record begins on a 4-byte boundary: an end at 5,121 resumes the search at
            // 5,124.
            nextOff = (recEndOff + 3) & ~3L;
            state = ST_SEEK;
        }

        private boolean allRawPresent() {
            for (ArtImage img : rawImgs) if (img == null) return false;
            return true;
        }

        /**
         * Slots 0–3 are used as decoded. The border edge layers slot 5 tinted with TINT_EDGE over
         * slot 4 tinted with TINT_GLOW and scaled to slot 5's size, because alphaOver needs equal
         * sizes. The result is scaled to 1240 × 98, and slot 6 is scaled to 128 × 1080.
         */
        ArtBundle buildBundle() {
            if (!allRawPresent()) return null;
            ArtImage backdrop = rawImgs[0];
            ArtImage filter = rawImgs[1];
            ArtImage glyph = rawImgs[2];
            ArtImage frieze = rawImgs[3];
            ArtImage edgeBase = tintSrcIn(rawImgs[4], TINT_GLOW);
            edgeBase = scaleBilinear(edgeBase, rawImgs[5].w, rawImgs[5].h);
            ArtImage edge = tintSrcIn(rawImgs[5], TINT_EDGE);
            edge = alphaOver(edgeBase, edge);
            edge = scaleBilinear(edge, 1240, 98);
            ArtImage side = scaleBilinear(rawImgs[6], 128, 1080);
            return new ArtBundle(backdrop, filter, glyph, frieze, edge, side);
        }
    }
}
