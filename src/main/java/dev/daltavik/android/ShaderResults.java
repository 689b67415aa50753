package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shader result files ({@code .r}): an 8-byte magic, a little-endian 32-bit
 * head length, then a head carrying {@code st} (status), {@code key} and
 * {@code err}. Reading looks at the first 4 KiB of the head and only reads
 * the whole head when the status is not found there.
 */
final class ShaderResults {
    /** A result whose status is not "ok". */
    static final class Failed {
        final String key, status, reason;

        Failed(String key, String status, String reason) {
            this.key = key; this.status = status; this.reason = reason;
        }

        @Override public String toString() {
            return key + ": " + status + (reason.isEmpty() ? "" : ": " + reason);
        }
    }

    /**
     * The first 8 bytes of a result file must equal these ASCII bytes, or head() rejects the file.
     */
    static final byte[] MAGIC = "DMVKRES1".getBytes(StandardCharsets.US_ASCII);
    /* 4 KiB of head is read first so a large head is not buffered whole
     * unless the status lies beyond it. */
    private static final Pattern STATUS_PATTERN = Pattern.compile("\"st\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    /**
     * Like the status pattern, this takes the first match and returns the value with its backslash
     * escapes left in place. For example, "key":"a\"b" yields a\"b.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\"key\":\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern REASON_PATTERN = Pattern.compile("\"err\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private ShaderResults() {}

    /** {status, key, reason} of a result file, or null when unreadable. */
    static String[] head(File file) {
        // Any IOException, including a file cut short during readFully, makes the file count as
        // unreadable, so dropFailed skips it rather than failing.
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] prefix = new byte[12];
            // A short read counts as unreadable: a file under 12 bytes cannot hold the magic plus
            // the length.
            if (raf.read(prefix) != 12 || !Arrays.equals(Arrays.copyOf(prefix, 8), MAGIC)) return null;
            // The length is an unsigned little-endian 32-bit value assembled in a long, so lengths
            // of 2 GiB and above do not turn negative.
            long headLength = (prefix[8] & 0xFFL) | ((prefix[9] & 0xFFL) << 8)
                    | ((prefix[10] & 0xFFL) << 16) | ((prefix[11] & 0xFFL) << 24);
            // The length is checked against the bytes after the prefix before any buffer is
            // allocated from it.
            if (headLength <= 0 || headLength > raf.length() - 12) return null;
            // For example, a 10,000-byte head reads 4,096 bytes first, and a 300-byte head is read
            // whole.
            byte[] headBytes = new byte[(int) Math.min(headLength, 4096)];
            raf.readFully(headBytes);
            String head = new String(headBytes, StandardCharsets.UTF_8);
            Matcher status = STATUS_PATTERN.matcher(head);
            if (!status.find()) {
                /* the head is longer than the 4 KiB read: retry with the
                 * whole head, read again from just after the prefix */
                if (headLength == headBytes.length) return null;
                byte[] full = new byte[(int) headLength];
                raf.seek(12);
                raf.readFully(full);
                head = new String(full, StandardCharsets.UTF_8);
                status = STATUS_PATTERN.matcher(head);
                if (!status.find()) return null;
            }
            Matcher key = KEY_PATTERN.matcher(head);
            Matcher reason = REASON_PATTERN.matcher(head);
            // When the head has no key, the file name minus its ".r" is used, so "abc.r" gives
            // "abc".
            String keyValue = key.find() ? key.group(1)
                    : file.getName().replaceFirst("\\.r$", "");
            return new String[] {status.group(1), keyValue, reason.find() ? reason.group(1) : ""};
        } catch (IOException e) {
            return null;
        }
    }

    /** Deletes every non-"ok" result file in the directory and returns them;
     *  a delete that fails throws. */
    static List<Failed> dropFailed(File dir) throws IOException {
        List<Failed> dropped = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be listed, which yields
        // an empty list.
        File[] entries = dir.listFiles((d, n) -> n.endsWith(".r"));
        if (entries == null) return dropped;
        // Sorting makes both the deletion order and the returned order follow file names.
        Arrays.sort(entries);
        for (File entry : entries) {
            String[] head = head(entry);
            // Unreadable files and "ok" results are left on disk.
            if (head == null || head[0].equals("ok")) continue;
            // A failed delete is tolerated when the file no longer exists.
            if (!entry.delete() && entry.exists()) throw new IOException("cannot delete " + entry);
            dropped.add(new Failed(head[1], head[0], head[2]));
        }
        return dropped;
    }
}
