package dev.daltavik.android;

import java.io.IOException;
import java.util.Arrays;

/**
 * A zstd decompressor in pure Java, for single frames: raw blocks, RLE
 * blocks, and compressed blocks with FSE-coded sequences and Huffman-coded
 * literals. Frames that need a dictionary are refused.
 */
final class Zstd {
    static final int MAGIC = 0xFD2FB528;
    private static final int BLOCK_MAX = 128 * 1024;
    static final String WINDOW_TOO_LARGE = "window too large to stream";

    /** Pulls compressed bytes one chunk at a time, so the frame never has to
     * sit in memory whole. */
    interface ByteSource { int read(byte[] b, int off, int len) throws IOException; }

    /** Receives finished output one chunk at a time. */
    interface Sink { void accept(byte[] b, int off, int len) throws IOException; }

    /** @return the content size the frame header declares, or -1 if it omits one. */
    static long contentSize(byte[] data) throws IOException {
        // Only the header is parsed; a bad header throws.
        return new Frame(data, 0, data.length).fcs;
    }

    /**
     * A negative maxSize means no limit; otherwise decoding stops after the block that reaches it.
     */
    static byte[] decode(byte[] data, int off, int len, long maxSize) throws IOException {
        return new Frame(data, off, len).run(maxSize);
    }

    /** Same as {@link #decodeTo}, for a source that is read as it decodes.
     * Only the first maxSize bytes of output are handed on (all of them when
     * maxSize is negative), and the window kept is never larger than that.
     * Returns how many bytes went to the sink. */
    static long decodePrefixTo(ByteSource in, long windowMax, long maxSize,
                               Sink sink) throws IOException {
        Frame f = new Frame(in);
        long win = (maxSize >= 0 && f.window > maxSize) ? maxSize : f.window;
        if (win > windowMax) {
            throw bad("window too large to stream (" + f.window + " bytes)");
        }
        return f.runPrefixTo(maxSize, sink);
    }

    static long decodeTo(byte[] data, int off, int len, long windowMax, Sink sink) throws IOException {
        Frame f = new Frame(data, off, len);
        // The header says, before a byte of output, how much memory the frame
        // will want. Decide here, with the window rather than the file size
        // in hand, instead of buffering and finding out there is no room.
        if (f.window > windowMax) {
            throw bad("window too large to stream (" + f.window + " bytes)");
        }
        return f.runTo(sink);
    }

    private static IOException bad(String m) { return new IOException("zstd: " + m); }

    /**
     * Little-endian; o + 3 must be inside b.
     */
    static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8
                | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    /** One FSE decoding table, indexed by state. */
    private static final class Fse {
        final int log;
        final int[] sym, bits, base;

        Fse(int log, int[] sym, int[] bits, int[] base) {
            this.log = log;
            this.sym = sym;
            this.bits = bits;
            this.base = base;
        }

        /** Build from normalized frequencies, which sum to 1 << log. */
        static Fse build(short[] norm, int maxSym, int log) throws IOException {
            int n = 1 << log;
            int[] sym = new int[n], bits = new int[n], base = new int[n];
            int[] next = new int[maxSym];
            int high = n - 1;
            for (int s = 0; s < maxSym; s++) {
                // A below-one symbol takes one slot from the top of the table, and its state
                // always reads a full log bits.
                if (norm[s] == -1) {        // below one
                    sym[high--] = s;
                    next[s] = 1;
                } else {
                    next[s] = norm[s];
                }
            }
            // For the table sizes used here (log 5 and up) the step is odd, so n steps visit every
            // slot once; for n = 64 it is 32 + 8 + 3 = 43.
            int step = (n >> 1) + (n >> 3) + 3;
            int pos = 0;
            for (int s = 0; s < maxSym; s++) {
                for (int i = 0; i < norm[s]; i++) {
                    sym[pos] = s;
                    do {
                        pos = (pos + step) & (n - 1);
                    } while (pos > high);   // the below-one slots are taken
                }
            }
            // The walk lands back on slot 0 only when the cells placed exactly fill the slots
            // below high.
            if (pos != 0) {
                throw bad("FSE table does not fill");
            }
            // Each occurrence of a symbol gets the next value of its counter, which starts at its
            // count; the state's width and base follow from that value.
            for (int i = 0; i < n; i++) {
                int s = sym[i];
                int nx = next[s]++;
                // With log 6 and a count of 4, values 4, 5, 6 and 7 each read 4 bits, with bases
                // 0, 16, 32 and 48, so together they cover all 64 next states.
                int nb = log - (31 - Integer.numberOfLeadingZeros(nx));
                bits[i] = nb;
                base[i] = (nx << nb) - n;
            }
            return new Fse(log, sym, bits, base);
        }

        /**
         * A table of log 0: every state is that one symbol and an update reads no bits.
         */
        static Fse rle(int s) {
            return new Fse(0, new int[]{s}, new int[]{0}, new int[]{0});
        }

        /** Read an FSE description from the bit stream, and report how many
         * bytes it took. */
        static Fse read(byte[] b, int off, int lim, int maxSym, int maxLog, int[] used) throws IOException {
            long p = 0;                     // bits from off
            int rd = fwd(b, off, lim, p, 4);
            p += 4;
            // The first four bits give the accuracy log less 5.
            int log = 5 + rd;
            if (log > maxLog) {
                throw bad("FSE accuracy " + log + " over " + maxLog);
            }
            int thr = 1 << log;             // halves as the remainder falls below it
            // The counts must use up exactly 1 << log; starting one above lets the loop stop at 1.
            int rem = thr + 1;              // what has not been assigned
            int nb = log + 1;               // widest a count can be
            short[] norm = new short[maxSym + 1];
            int sym = 0;
            boolean prevZero = false;       // following a zero count
            while (rem > 1 && sym <= maxSym) {
                if (prevZero) {
                    int rep;                // run of zero counts
                    do {
                        rep = fwd(b, off, lim, p, 2);
                        p += 2;
                        // A repeat field of 3 means three more zero counts and another 2-bit field
                        // after it.
                        sym += rep;
                    } while (rep == 3);
                    if (sym > maxSym) {
                        throw bad("FSE zeros past the last symbol");
                    }
                }
                int allb = thr * 2 - 1;              // all bits available
                int thresh = allb - rem;
                int raw = fwd(b, off, lim, p, nb);
                int small = raw & (thr - 1);         // the small field
                int value;
                // Small values are written in one bit less than nb; values at or above thresh take
                // the full width, and the top half is folded back by thresh.
                if (small < thresh) {
                    p += nb - 1;
                    value = small;
                } else {
                    value = raw & allb;
                    p += nb;
                    if (value >= thr) {
                        value -= thresh;
                    }
                }
                value--;                // minus one, so zero means below one
                // A below-one count (-1) still uses one slot, hence the absolute value.
                rem -= Math.abs(value);
                norm[sym++] = (short) value;
                // Only a zero count is followed by a repeat field.
                prevZero = (value == 0);
                // Once the remainder drops under thr, the next counts can be one bit narrower.
                while (rem > 0 && rem < thr) {
                    thr >>= 1;
                    nb--;
                }
            }
            if (rem != 1) {
                throw bad("FSE counts do not add up");
            }
            // The bit count rounds up to whole bytes; what follows the description starts on a
            // byte boundary.
            used[0] = (int) ((p + 7) >> 3);
            if (off + used[0] > lim) {
                throw bad("FSE description past its end");
            }
            // sym is one past the last symbol read, so symbols after it are left out of the table.
            return build(norm, sym, log);
        }

        /** Read bits from a byte position, filling past the end with zeros,
         * lowest bits first. */
        private static int fwd(byte[] b, int off, int lim, long p, int n) {
            // Four bytes cover the widest field here: nb is at most 10 bits, plus a shift of up to
            // 7.
            int at = (int) (p >> 3);
            long v = 0;
            for (int i = 0; i < 4; i++) {
                int j = off + at + i;
                v |= (j < lim ? b[j] & 0xffL : 0) << (8 * i);
            }
            return (int) ((v >>> (p & 7)) & ((1L << n) - 1));
        }
    }

    /** One table of canonical Huffman codes. */
    private static final class Huf {
        final int log;                      // deepest code
        final int[] sym, bits;              // table by the next <log> bits

        Huf(int log, int[] sym, int[] bits) {
            this.log = log;
            this.sym = sym;
            this.bits = bits;
        }

        /** A tree, read out of the block. The higher a symbol's weight, the
         * shorter its code; the last symbol's weight is not written but is
         * what completes the tree. Reports in moved[0] how many bytes the
         * description took. */
        static Huf read(byte[] b, int off, int lim, int[] moved) throws IOException {
            if (off >= lim) {
                throw bad("no Huffman tree");
            }
            int head = b[off] & 0xff;
            int[] w = new int[256];
            int n;
            // A header below 128 is the byte size of an FSE-coded weight list; 128 and above is
            // the number of weights plus 127, written directly.
            if (head < 128) {
                // The weights are FSE coded.
                int slen = head;
                if (off + 1 + slen > lim) {
                    throw bad("Huffman weights past the block");
                }
                int[] d = new int[1];
                // The weight table's accuracy log may not pass 6.
                Fse fse = Fse.read(b, off + 1, off + 1 + slen, 255, 6, d);
                BackBits bs = new BackBits(b, off + 1 + d[0], off + 1 + slen);
                // Two states take turns over one bit stream, each starting with log bits.
                int s1 = bs.read(fse.log), s2 = bs.read(fse.log);
                n = 0;
                for (;;) {
                    w[n++] = fse.sym[s1];
                    s1 = fse.base[s1] + bs.read(fse.bits[s1]);
                    // When an update runs past the start of the stream, the other state still
                    // holds one last weight.
                    if (bs.overflowed()) {
                        w[n++] = fse.sym[s2];
                        break;
                    }
                    if (n >= 255) {
                        throw bad("too many Huffman weights");
                    }
                    w[n++] = fse.sym[s2];
                    s2 = fse.base[s2] + bs.read(fse.bits[s2]);
                    if (bs.overflowed()) {
                        w[n++] = fse.sym[s1];
                        break;
                    }
                }
                if (n > 255) {
                    throw bad("too many Huffman weights");
                }
                moved[0] = slen + 1;
            } else {
                // Right there, four bits a weight.
                n = head - 127;
                // Two weights to a byte, rounded up: head 130 gives three weights in two bytes.
                int nb = (head - 126) / 2;
                if (off + 1 + nb > lim) {
                    throw bad("Huffman weights past the block");
                }
                for (int i = 0; i < n; i++) {
                    int byt = b[off + 1 + i / 2] & 0xff;
                    w[i] = (i & 1) == 0 ? byt >> 4 : byt & 15;
                }
                moved[0] = 1 + nb;
            }

            // The last symbol's weight is whatever completes the tree.
            long sum = 0;
            for (int i = 0; i < n; i++) {
                if (w[i] > 11) {
                    throw bad("Huffman weight " + w[i]);
                }
                if (w[i] > 0) {
                    sum += 1L << (w[i] - 1);
                }
            }
            if (sum == 0) {
                throw bad("empty Huffman tree");
            }
            // Weights 2, 1, 1 sum to 2 + 1 + 1 = 4, so maxBits is 3, left is 8 - 4 = 4, and the
            // last weight is 3.
            int maxBits = 64 - Long.numberOfLeadingZeros(sum);
            long left = (1L << maxBits) - sum;          // slots still to name
            // Only a power of two can be filled by one more symbol.
            if (Long.bitCount(left) != 1) {
                throw bad("Huffman weights do not complete a tree");
            }
            w[n++] = 64 - Long.numberOfLeadingZeros(left);
            if (maxBits > 11) {
                throw bad("Huffman tree deeper than 11");
            }

            // Codes grow rightward: the deepest are numbered from zero and
            // each shallower weight continues the next, one bit longer, from
            // where its rarer neighbors stopped.
            int[] count = new int[maxBits + 2];
            for (int i = 0; i < n; i++) {
                count[w[i]]++;
            }
            int[] first = new int[maxBits + 1];
            int c = 0;
            for (int len = 1; len <= maxBits; len++) {
                first[len] = c;
                c += count[len] << (len - 1);
            }
            int size = 1 << maxBits;
            int[] sym = new int[size], width = new int[size];
            // Symbols of equal weight take consecutive slots in symbol order.
            for (int s = 0; s < n; s++) {
                if (w[s] == 0) {
                    continue;
                }
                int span = 1 << (w[s] - 1);
                int p = first[w[s]];
                for (int i = p; i < p + span; i++) {
                    sym[i] = s;
                    // A weight w code is maxBits + 1 - w bits long and fills 2^(w-1) slots;
                    // weights 2, 1, 1, 3 give codes of 2, 3, 3 and 1 bits.
                    width[i] = maxBits + 1 - w[s];
                }
                first[w[s]] += span;
            }
            return new Huf(maxBits, sym, width);
        }

        /** Decode count symbols from a bit stream laid out backward. */
        void stream(byte[] b, int off, int lim, byte[] out, int at, int count) throws IOException {
            BackBits bs = new BackBits(b, off, lim);
            for (int i = 0; i < count; i++) {
                // Every lookup peeks a full log bits; near the start the missing low bits read as
                // zero.
                int code = bs.peek(log);
                out[at + i] = (byte) sym[code];
                bs.p -= bits[code];
            }
            // The stream must end exactly at its first bit; anything else means the count or the
            // tree is off.
            if (bs.p != 0) {
                throw bad("Huffman stream not used up");
            }
        }
    }

    /** A bit stream read from the back: the last bits the encoder wrote are
     * the first the decoder takes. */
    private static final class BackBits {
        final byte[] b;
        final int start, end;
        long p;                             // bits left, counted from b[start]

        BackBits(byte[] b, int start, int end) throws IOException {
            this.b = b;
            this.start = start;
            this.end = end;
            if (end <= start) {
                throw bad("empty bit stream");
            }
            // The highest set bit of the last byte marks the end and is not data; a last byte 0x05
            // in a 3-byte stream leaves 16 + 2 = 18 bits.
            int last = b[end - 1] & 0xff;
            if (last == 0) {
                throw bad("bit stream without its end mark");
            }
            p = (end - start - 1) * 8L + (31 - Integer.numberOfLeadingZeros(last));
        }

        /** n bits from bit p on, counted from b[start]; bytes past the end
         * read as zeros. */
        private int bits(long p, int n) {
            long v = 0;
            for (int i = 7; i >= 0; i--) {
                long at = start + (p >> 3) + i;  // i bytes after p's byte, the highest first
                v = (v << 8) | (at < end ? b[(int) at] & 0xffL : 0);
            }
            // Eight bytes are gathered so that up to 57 bits are left after the shift.
            return (int) ((v >>> (p & 7)) & ((1L << n) - 1));
        }

        int peek(int n) {
            if (n == 0) {
                return 0;
            }
            if (p - n >= 0) {
                return bits(p - n, n);
            }
            if (p <= 0) {
                return 0;               // over-reading the tail is fine
            }
            // Fewer than n bits remain: they become the high bits of the result, with zeros below.
            return bits(0, (int) p) << (n - p);
        }

        int read(int n) {
            int v = peek(n);
            p -= n;
            return v;
        }

        /**
         * Reading past the start is allowed and only shows here; the Huffman weight decoder uses
         * it to find the end of its list.
         */
        boolean overflowed() {
            return p < 0;
        }
    }

    private static final class Frame {
        final byte[] src;                   // refilled as it is read, when fed
        final ByteSource input;             // non-null: read as it decodes
        int pos, end;                       // valid window within src
        final long fcs;                     // -1 if the header omits one
        final long window;                  // window size the header declares
        final boolean checksum;

        Frame(ByteSource in) throws IOException {
            // Twice BLOCK_MAX, so a whole block fits after whatever is still unread.
            src = new byte[262144];
            input = in;
            pos = 0;
            end = 0;
            // 4 magic, 1 descriptor, 1 window byte, up to 4 dictionary ID bytes and up to 8 size
            // bytes make 18.
            ensure(18);                     // magic, descriptor, and the size fields
            // The buffer starts at 0, so end is also the number of bytes read.
            long[] h = parseHeader(end);
            fcs = h[0];
            checksum = h[1] != 0;
            window = h[2];
        }

        Frame(byte[] b, int off, int len) throws IOException {
            src = b;
            input = null;
            pos = off;
            end = off + len;
            long[] h = parseHeader(len);
            fcs = h[0];
            checksum = h[1] != 0;
            window = h[2];
        }

        private long[] parseHeader(int len) throws IOException {
            if (len < 6 || le32(src, pos) != MAGIC) {
                throw bad("not a zstd frame");
            }
            pos += 4;
            int desc = src[pos++] & 0xff;
            int fcsFlag = desc >> 6;
            boolean single = (desc & 0x20) != 0;
            boolean checksum = (desc & 0x04) != 0;
            if ((desc & 0x08) != 0) {
                throw bad("reserved bit set");
            }
            // Flag 0 has a one-byte size only in single-segment frames; flags 1 to 3 give 2, 4 and
            // 8 bytes.
            int fcsLen = fcsFlag == 0 ? (single ? 1 : 0) : 1 << fcsFlag;
            if (pos + (single ? 0 : 1) + new int[]{0, 1, 2, 4}[desc & 3] + fcsLen > end) {
                throw bad("frame header past the end");
            }
            long winByte = 0;
            if (!single) {
                winByte = src[pos++] & 0xff;
            }
            int didLen = new int[]{0, 1, 2, 4}[desc & 3];
            long did = 0;
            for (int i = 0; i < didLen; i++) {
                did |= (src[pos + i] & 0xffL) << (8 * i);
            }
            pos += didLen;
            // Any nonzero dictionary ID is refused.
            if (did != 0) {
                throw bad("needs a dictionary");
            }
            long fcs = 0;
            for (int i = 0; i < fcsLen; i++) {
                fcs |= (src[pos + i] & 0xffL) << (8 * i);
            }
            pos += fcsLen;
            if (pos > end) {
                throw bad("frame header past the end");
            }
            if (fcsLen == 0) {
                fcs = -1;
            } else if (fcsLen == 2) {
                // The two-byte form stores the size less 256.
                fcs += 256;
            }
            // An explicit window is the mantissa and exponent one byte says;
            // without one the whole content shares a single segment.
            long window = single ? fcs
                    : (1L << (10 + (winByte >> 3)))
                            + (1L << (10 + (winByte >> 3))) / 8 * (winByte & 7);
            // A window byte of 0x5B has exponent 11 and mantissa 3: 2 MiB + 3 × 256 KiB =
            // 2,883,584 bytes.
            return new long[]{fcs, checksum ? 1 : 0, window};
        }

        /** Make sure the next {@code n} compressed bytes are in the buffer,
         * reading more from the source when it is streaming. What is still
         * unread moves to the front of the buffer first. */
        private void ensure(int n) throws IOException {
            if (input == null || end - pos >= n) {
                return;
            }
            // Compacting first frees the whole tail of src for the read.
            if (end - pos > 0 && pos > 0) {
                System.arraycopy(src, pos, src, 0, end - pos);
            }
            end -= pos;
            pos = 0;
            // A read that comes back short is retried, not treated as the end:
            // a stream that blocks partway must not be taken for a finished one.
            for (int g = 0; g < 1024; g++) {
                // Fewer than n bytes come back only when the source ends or 1024 reads fall short;
                // callers check pos and end themselves.
                if (end >= n) {
                    return;                  // we have enough bytes
                }
                int r = input.read(src, end, src.length - end);
                if (r <= 0) {
                    return;                  // source exhausted: report as-is
                }
                end += r;
            }
        }

        /** Stream decode: output goes to {@code sink} as it is produced, so the
         * frame is never held whole. The buffer holds one window (to reach
         * back through) plus room for the blocks being assembled. */
        long runTo(Sink outSink) throws IOException {
            sink = outSink;
            streamWin = window;
            // One window plus two blocks: a 2 MiB window gives 2,097,152 + 262,144 bytes.
            long cap = Math.min(window, fcs >= 0 ? fcs : window) + 262144;
            if (cap > Integer.MAX_VALUE - 16) {
                throw bad(WINDOW_TOO_LARGE);
            }
            out = new byte[(int) cap];
            body(-1);
            // In stream mode body only flushes what room pushes out; the rest goes here.
            sink.accept(out, 0, op);
            done += op;
            if (fcs >= 0 && done != fcs) {
                throw bad("content is " + done + " bytes, the header says " + fcs);
            }
            return done;
        }

        /**
         * First {@code maxOut} bytes only, then stop: the rest of the frame is
         * not read. {@code maxOut < 0} means everything, after which
         * {@code runTo}'s size check applies.
         */
        long runPrefixTo(long maxOut, Sink outSink) throws IOException {
            sink = outSink;
            // No match within the first maxOut bytes can reach back further than maxOut, so that
            // much window is enough.
            long win = (maxOut >= 0 && window > maxOut) ? maxOut : window;
            streamWin = win;
            long cap = Math.min(win, fcs >= 0 ? fcs : win) + 262144;
            if (cap > Integer.MAX_VALUE - 16) {
                throw bad(WINDOW_TOO_LARGE);
            }
            out = new byte[(int) cap];
            // Bounds the number of blocks; an empty block adds no output, so the prefix test alone
            // might never end the loop.
            long limit = maxOut >= 0 ? maxOut + 65536 : 1_000_000_000L;
            for (long n = 0; n < limit; n++) {
                ensure(3);
                if (pos + 3 > end) {
                    throw bad("block header past the end");
                }
                int bh = (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8
                        | (src[pos + 2] & 0xff) << 16;
                pos += 3;
                boolean last = (bh & 1) != 0;
                int type = (bh >> 1) & 3;
                int size = bh >>> 3;
                // execBlock checks only against end, so the bytes a block needs are fetched first:
                // its size for raw and compressed, one byte for RLE.
                if (type == 0 || type == 2) {
                    if (size > BLOCK_MAX) {
                        throw bad("block too large");
                    }
                    ensure(size);
                } else if (type == 1) {
                    ensure(1);
                }
                execBlock(type, size);
                // Stop at the frame's last block, or as soon as the prefix
                // has been produced.
                if (last || (maxOut >= 0 && done + op >= maxOut)) {
                    break;
                }
            }
            // The last block may run past maxOut; only up to it is handed on, so done 0, maxOut
            // 100 and op 130 flush 100.
            int flush = maxOut >= 0 ? (int) Math.min(op, Math.max(0, maxOut - done)) : op;
            if (flush > 0) {
                sink.accept(out, 0, flush);
            }
            done += flush;
            if (maxOut < 0 && fcs >= 0 && done != fcs) {
                throw bad("content is " + done + " bytes, the header says " + fcs);
            }
            return done;
        }

        byte[] run(long maxSize) throws IOException {
            // Size the buffer by the header, but no more than a block past
            // maxSize; with neither, start at a megabyte and grow.
            long want = fcs >= 0 ? fcs : -1;
            // body stops after the first block that reaches maxSize, so about one block more is
            // usually enough; room still grows the buffer if not.
            if (maxSize >= 0 && (want < 0 || maxSize + BLOCK_MAX < want)) {
                want = maxSize + BLOCK_MAX;
            }
            if (want < 0) {
                want = 1 << 20;
            }
            if (want > Integer.MAX_VALUE - 16) {
                throw bad("content too large to read into memory");
            }
            out = new byte[(int) want];
            return body(maxSize);
        }

        private void execBlock(int type, int size) throws IOException {
            if (type == 0) {                // raw
                if (pos + size > end) {
                    throw bad("raw block past the end");
                }
                room(size);
                System.arraycopy(src, pos, out, op, size);
                op += size;
                pos += size;
            } else if (type == 1) {         // RLE
                if (pos + 1 > end) {
                    throw bad("RLE block past the end");
                }
                room(size);
                java.util.Arrays.fill(out, op, op + size, src[pos]);
                op += size;
                pos++;
            } else if (type == 2) {
                if (size > BLOCK_MAX || pos + size > end) {
                    throw bad("compressed block too large or past the end");
                }
                block(pos, pos + size);
                pos += size;
            } else {
                throw bad("reserved block type");
            }
        }

        private byte[] body(long maxSize) throws IOException {
            for (long n = 0; n < 1_000_000_000L; n++) {
                if (pos + 3 > end) {
                    throw bad("block header past the end");
                }
                int bh = (src[pos] & 0xff) | (src[pos + 1] & 0xff) << 8
                        | (src[pos + 2] & 0xff) << 16;
                pos += 3;
                boolean last = (bh & 1) != 0;
                int type = (bh >> 1) & 3;
                int size = bh >>> 3;
                execBlock(type, size);
                if (last) {
                    break;
                }
                // The early return keeps all of the block that crossed maxSize, so it can be
                // longer than maxSize, and it skips the size check.
                if (maxSize >= 0 && op >= maxSize) {
                    return java.util.Arrays.copyOf(out, op);
                }
            }
            // In stream mode the caller reads what was produced from the sink;
            // there is no buffer to return.
            if (sink != null) {
                return null;
            }
            if (fcs >= 0 && op != fcs) {
                throw bad("content is " + op + " bytes, the header says " + fcs);
            }
            return op == out.length ? out : java.util.Arrays.copyOf(out, op);
        }

        /** Guarantee room for n more output bytes. A block's size is its own,
         * and must not be trusted to stay inside what the header promised. */
        private void room(int n) throws IOException {
            if ((long) op + n <= out.length) {
                return;
            }
            if (sink == null) {
                // In memory, growth doubles but stops at the declared size, and going past that
                // size is an error.
                if (fcs >= 0 && (long) op + n > fcs) {
                    throw bad("content larger than the header says");
                }
                long next = Math.max(out.length * 2L, (long) op + n);
                if (fcs >= 0) {
                    next = Math.min(next, fcs);  // never past the declared size
                }
                if (next > Integer.MAX_VALUE - 16) {
                    throw bad("content too large to read into memory");
                }
                out = java.util.Arrays.copyOf(out, (int) next);
                return;
            }
            // Stream: flush what is old, keep the back-reference window.
            int keep = (int) Math.min(op, streamWin > 0 ? streamWin : window);
            sink.accept(out, 0, op - keep);
            done += op - keep;
            System.arraycopy(out, op - keep, out, 0, keep);
            op = keep;
            if (fcs >= 0 && done + keep + (long) n > fcs) {
                throw bad("content larger than the header says");
            }
            // A block that still does not fit after the flush is an error,
            // not something for the buffer to grow around.
            if (keep + n > out.length) {
                throw bad("a block larger than the buffer");
            }
        }

        /**
         * Kept so a treeless literals section can reuse the last tree.
         */
        private Huf huf;
        private Fse ll, of, ml;             // carried across compressed blocks
        /**
         * The repeat offsets start at 1, 4 and 8 and carry across blocks like the tables.
         */
        private int[] rep = {1, 4, 8};
        /**
         * Sized to BLOCK_MAX, which every literal count is checked against.
         */
        byte[] lit = new byte[BLOCK_MAX];
        int litLen;                         // literals the current block produced
        byte[] out;
        int op;
        // Stream mode: the sink takes finished output so we never hold it all,
        // and the window is recomputed as it slides.
        Sink sink;
        long done;                          // bytes already handed to the sink
        long streamWin;

        private void block(int start, int end) throws IOException {
            int pos = literals(start, end);
            sequences(pos, end);
        }

        /** Decode a literals section into {@link #lit}, return where it ended,
         * and leave the byte count in {@link #litLen}. */
        private int literals(int start, int end) throws IOException {
            if (start >= end) {
                throw bad("empty block");
            }
            int lh0 = src[start] & 0xff;
            int type = lh0 & 3;
            int fmt = (lh0 >> 2) & 3;
            int regen;
            int pos = start + 1;
            // Raw and RLE: format bit 0 clear means a 1-byte header with a 5-bit size, 1 means 2
            // bytes and 12 bits, 3 means 3 bytes and 20 bits.
            if (type == 0 || type == 1) {   // raw, or one byte repeated
                int hsize = (fmt & 1) == 0 ? 1 : fmt == 1 ? 2 : 3;
                if (start + hsize > end) {
                    throw bad("literals header past the block");
                }
                if ((fmt & 1) == 0) {
                    // A first byte of 0x50 is raw with 10 literals.
                    regen = lh0 >> 3;
                } else if (fmt == 1) {
                    regen = (lh0 >> 4) + ((src[pos++] & 0xff) << 4);
                } else {
                    regen = (lh0 >> 4) + ((src[pos] & 0xff) << 4)
                            + ((src[pos + 1] & 0xff) << 12);
                    pos += 2;
                }
                if (regen > BLOCK_MAX) {
                    throw bad("literals too large");
                }
                if (type == 0) {
                    if (pos + regen > end) {
                        throw bad("raw literals past the block");
                    }
                    System.arraycopy(src, pos, lit, 0, regen);
                    litLen = regen;
                    return pos + regen;
                }
                if (pos + 1 > end) {
                    throw bad("RLE literals past the block");
                }
                java.util.Arrays.fill(lit, 0, regen, src[pos]);
                litLen = regen;
                return pos + 1;
            }
            // Format 0 is one stream and format 1 is four, both with 10-bit sizes in 3 bytes;
            // formats 2 and 3 are four streams with 14-bit sizes in 4 bytes and 18-bit sizes in 5.
            int comp, streams = (fmt == 0) ? 1 : 4;
            int hsize = fmt <= 1 ? 3 : fmt == 2 ? 4 : 5;
            if (start + hsize > end) {
                throw bad("literals header past the block");
            }
            if (fmt <= 1) {
                int h = lh0 | (src[pos] & 0xff) << 8 | (src[pos + 1] & 0xff) << 16;
                regen = (h >> 4) & 0x3ff;
                comp = (h >> 14) & 0x3ff;
                pos += 2;
            } else if (fmt == 2) {
                long h = le32(src, start) & 0xffffffffL;
                regen = (int) ((h >> 4) & 0x3fff);
                comp = (int) ((h >> 18) & 0x3fff);
                pos += 3;
            } else {
                long h = (le32(src, start) & 0xffffffffL) | ((long) (src[start + 4] & 0xff)) << 32;
                regen = (int) ((h >> 4) & 0x3ffff);
                comp = (int) ((h >> 22) & 0x3ffff);
                pos += 4;
            }
            if (regen > BLOCK_MAX) {
                throw bad("literals too large");
            }
            int after = pos + comp;
            if (after > end) {
                throw bad("compressed literals past the block");
            }
            // Type 2 carries a new tree; type 3 reuses the last one.
            if (type == 2) {
                int[] used = new int[1];
                huf = Huf.read(src, pos, after, used);
                pos += used[0];
            } else if (huf == null) {
                throw bad("treeless literals without an earlier tree");
            }
            if (streams == 4) {
                if (pos + 6 > after) {
                    throw bad("no jump table");
                }
                int s1 = u16(pos), s2 = u16(pos + 2), s3 = u16(pos + 4);
                // Only three sizes are written; the fourth stream takes what is left.
                int s4 = after - (pos + 6 + s1 + s2 + s3);
                // The first three streams decode ceil(regen / 4) symbols each and the fourth the
                // rest: 10 literals split 3, 3, 3 and 1.
                int per = (regen + 3) / 4;
                int tail = regen - 3 * per;
                if (tail < 0 || s4 < 0) {
                    throw bad("bad jump table");
                }
                // The four streams are independent, which is the point.
                huf.stream(src, pos + 6, pos + 6 + s1, lit, 0, per);
                huf.stream(src, pos + 6 + s1, pos + 6 + s1 + s2, lit, per, per);
                huf.stream(src, pos + 6 + s1 + s2, pos + 6 + s1 + s2 + s3,
                        lit, 2 * per, per);
                huf.stream(src, pos + 6 + s1 + s2 + s3, after, lit, 3 * per, tail);
            } else {
                huf.stream(src, pos, after, lit, 0, regen);
            }
            litLen = regen;
            return after;
        }

        private int u16(int o) {
            return (src[o] & 0xff) | (src[o + 1] & 0xff) << 8;
        }

        /**
         * Mode 0 uses the predefined counts, 1 one symbol from the next byte, 2 a description read
         * from the block, 3 the previous block's table; p[0] moves past what was read.
         */
        private Fse table(int mode, int[] p, int end, short[] pre, int plog,
                          int maxSym, int maxLog, Fse prev, String what) throws IOException {
            if (mode == 0) {
                return Fse.build(pre, pre.length, plog);
            } else if (mode == 1) {
                if (p[0] >= end) {
                    throw bad(what + " RLE past the block");
                }
                int s = src[p[0]++] & 0xff;
                if (s > maxSym) {
                    throw bad(what + " RLE symbol " + s);
                }
                return Fse.rle(s);
            } else if (mode == 2) {
                int[] used = new int[1];
                Fse t = Fse.read(src, p[0], end, maxSym, maxLog, used);
                p[0] += used[0];
                return t;
            }
            if (prev == null) {
                throw bad(what + " repeats a table there is not");
            }
            return prev;
        }

        private void sequences(int start, int end) throws IOException {
            if (start >= end) {
                throw bad("no sequences section");
            }
            int nseq;
            int pos = start;
            // Counts below 128 take one byte; 128 to 254 start two bytes, so 0x81 0x10 gives 256 +
            // 16 = 272; 255 is followed by two bytes plus 0x7F00.
            nseq = src[pos++] & 0xff;
            if (nseq >= 128) {
                if (pos + (nseq < 255 ? 1 : 2) > end) {
                    throw bad("sequence count past the block");
                }
                if (nseq < 255) {
                    nseq = ((nseq - 128) << 8) + (src[pos++] & 0xff);
                } else {
                    nseq = (src[pos] & 0xff) + ((src[pos + 1] & 0xff) << 8) + 0x7f00;
                    pos += 2;
                }
            }
            if (nseq == 0) {
                // A block of literals and nothing after them.
                room(litLen);
                System.arraycopy(lit, 0, out, op, litLen);
                op += litLen;
                return;
            }
            if (pos >= end) {
                throw bad("no compression modes");
            }
            int modes = src[pos++] & 0xff;
            // The two low bits of the modes byte are reserved and must be zero.
            if ((modes & 3) != 0) {
                throw bad("reserved sequence mode bits");
            }
            int[] p = new int[]{pos};
            // The table descriptions follow in this order: literal lengths, offsets, match
            // lengths.
            ll = table((modes >> 6) & 3, p, end, LL_DEF, 6, 35, 9, ll, "literal lengths");
            of = table((modes >> 4) & 3, p, end, OF_DEF, 5, 31, 8, of, "offsets");
            ml = table((modes >> 2) & 3, p, end, ML_DEF, 6, 52, 9, ml, "match lengths");

            BackBits bs = new BackBits(src, p[0], end);
            // The first states are read in the same order as the descriptions, each log bits wide.
            int llState = bs.read(ll.log);
            int ofState = bs.read(of.log);
            int mlState = bs.read(ml.log);

            int lpos = 0;
            for (int i = 0; i < nseq; i++) {
                int llCode = ll.sym[llState];
                int ofCode = of.sym[ofState];
                int mlCode = ml.sym[mlState];
                if (ofCode > 31) {
                    throw bad("offset code " + ofCode);
                }
                // The offset code is the width of the extra bits: code 5 with extra bits 7 gives
                // 32 + 7 = 39, which becomes a distance of 36 below.
                long offset = (1L << ofCode) + bs.read(ofCode);
                // The extra bits come off in this order, offset, then match length, then literal
                // length, because the encoder wrote them backward.
                int mlen = ML_BASE[mlCode] + bs.read(ML_BITS[mlCode]);
                int llen = LL_BASE[llCode] + bs.read(LL_BITS[llCode]);

                // Offset values 1 to 3 name repeat offsets; a larger value is the real distance
                // plus 3, and it becomes the newest repeat.
                if (offset > 3) {
                    offset -= 3;
                    rep[2] = rep[1];
                    rep[1] = rep[0];
                    rep[0] = (int) offset;
                } else {
                    // When the literal length is zero the repeat codes shift by one: value 1 takes
                    // rep[1], value 2 takes rep[2], and value 3 means rep[0] minus one.
                    int idx = (int) offset - 1 + (llen == 0 ? 1 : 0);
                    if (idx == 0) {
                        offset = rep[0];
                    } else {
                        offset = (idx == 3) ? rep[0] - 1L : rep[idx];
                        // Only rep[1] trades places with rep[0]; any other repeat, including
                        // rep[0] minus one, pushes the older entries down one.
                        if (idx != 1) {
                            rep[2] = rep[1];
                        }
                        rep[1] = rep[0];
                        rep[0] = (int) offset;
                    }
                }

                // The state update comes after the extra bits, in the order
                // the encoder wrote them.
                if (i + 1 < nseq) {
                    llState = ll.base[llState] + bs.read(ll.bits[llState]);
                    mlState = ml.base[mlState] + bs.read(ml.bits[mlState]);
                    ofState = of.base[ofState] + bs.read(of.bits[ofState]);
                }

                // Literals are checked before any are copied, so a bad sequence cannot read past
                // litLen.
                if (lpos + llen > litLen) {
                    throw bad("sequence takes more literals than the block has");
                }
                // In stream mode room may slide the buffer and lower op, so the match source is
                // worked out only after it.
                room(llen + mlen);
                System.arraycopy(lit, lpos, out, op, llen);
                op += llen;
                lpos += llen;
                // The offset is measured against what out still holds, which in stream mode is the
                // kept window plus this block's output.
                if (offset <= 0 || offset > op) {
                    throw bad("match offset " + offset + " before the start");
                }
                int from = (int) (op - offset);
                // A match can reach into the run it is writing, forwards; so
                // an offset smaller than its length must copy by overlap.
                if (offset >= mlen) {
                    System.arraycopy(out, from, out, op, mlen);
                    op += mlen;
                } else {
                    for (int k = 0; k < mlen; k++) {
                        out[op++] = out[from + k];
                    }
                }
            }
            // The initial states, the extra bits and the updates must use exactly the bits
            // written; anything left over means the counts or tables were wrong.
            if (bs.p != 0) {
                throw bad("sequence stream not used up");
            }
            // What the sequences did not use comes after the last match.
            int tail = litLen - lpos;
            room(tail);
            System.arraycopy(lit, lpos, out, op, tail);
            op += tail;
        }

        // ---- the tables zstd predefines ----

        private static final int[] LL_BASE = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 18, 20, 22, 24, 28,
            32, 40, 48, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536}, LL_BITS = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 3, 3,
            4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        private static final int[] ML_BASE = new int[53], ML_BITS = new int[53];
        /**
         * Predefined counts, with -1 for a below-one probability; literal and match lengths use
         * log 6, offsets log 5.
         */
        private static final short[] LL_DEF = {
            4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1,
            2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 1, 1, 1, 1, 1,
            -1, -1, -1, -1};
        private static final short[] ML_DEF = {
            1, 4, 3, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1,
            -1, -1, -1, -1, -1};
        private static final short[] OF_DEF = {
            1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1};

        static {
            // Match length codes 0 to 31 stand for 3 to 34 with no extra bits.
            for (int i = 0; i < 32; i++) {
                ML_BASE[i] = 3 + i;
            }
            int[][] extra = {
                {35, 1}, {37, 1}, {39, 1}, {41, 1}, {43, 2}, {47, 2}, {51, 3},
                {59, 3}, {67, 4}, {83, 4}, {99, 5}, {131, 7}, {259, 8}, {515, 9},
                {1027, 10}, {2051, 11}, {4099, 12}, {8195, 13}, {16387, 14},
                {32771, 15}, {65539, 16}};
            for (int i = 0; i < extra.length; i++) {
                ML_BASE[32 + i] = extra[i][0];
                ML_BITS[32 + i] = extra[i][1];
            }
        }
    }
}
