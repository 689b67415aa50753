package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class Streams {
    private Streams() {}

    /** Reads a stream to EOF. The stream is left open. */
    static byte[] readAll(InputStream in) throws IOException {
        return readUpTo(in, Integer.MAX_VALUE);
    }

    /** As readAll but never more than limit bytes: stops at EOF or once
     *  limit bytes have been read, whichever comes first. */
    static byte[] readUpTo(InputStream in, int limit) throws IOException {
        // A limit of 0 or less reads nothing. Reads never ask past what is left: a limit of 10000
        // reads 8192, then 1808.
        var out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n, want = limit; want > 0
                && (n = in.read(buf, 0, Math.min(buf.length, want))) >= 0; want -= n)
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
