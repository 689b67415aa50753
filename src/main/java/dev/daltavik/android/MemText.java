package dev.daltavik.android;

import java.util.Locale;

// Pure helpers for the memory readout: parsing VmRSS out of
// /proc/<pid>/status and formatting byte counts. No Android types.
final class MemText {
    private MemText() {}

    private static final String KEY = "VmRSS:";

    // The "VmRSS: … kB" value from /proc text, in bytes, or -1 when absent.
    static long vmRss(CharSequence status) {
        // find the key at the start of a line
        int n = status.length();
        for (int i = 0; i + KEY.length() <= n; i++) {
            // The key counts only at the start of a line, so text like "XVmRSS:" is not taken as a
            // match.
            if (i > 0 && status.charAt(i - 1) != '\n') continue;
            boolean hit = true;
            for (int k = 0; k < KEY.length(); k++) {
                if (status.charAt(i + k) != KEY.charAt(k)) { hit = false; break; }
            }
            if (!hit) continue;
            int pos = i + KEY.length();
            while (pos < n && (status.charAt(pos) == ' ' || status.charAt(pos) == '\t')) pos++;
            long v = 0;
            int digits = 0;
            while (pos < n && status.charAt(pos) >= '0' && status.charAt(pos) <= '9') {
                v = v * 10 + (status.charAt(pos) - '0');
                pos++;
                digits++;
            }
            // The kernel gives the value in kB. For example, "VmRSS:   2048 kB" gives 2 097 152
            // bytes. A key with no digits after it gives -1.
            return digits > 0 ? v * 1024 : -1;
        }
        return -1;
    }

    private static String gib(long bytes) {
        // Locale.ROOT keeps the decimal point as "." in every locale.
        return String.format(java.util.Locale.ROOT, "%.1f", bytes / (1024.0 * 1024 * 1024));
    }

    // "App 3.2 GiB", or "App ? GiB" when the size is unknown (negative).
    static String app(long rssBytes) {
        return rssBytes < 0 ? "App ? GiB" : "App " + gib(rssBytes) + " GiB";
    }

    // "RAM 5.8/11.4 GiB" (used/total), or "RAM ?" when the total is unknown.
    static String system(long totalBytes, long availableBytes) {
        if (totalBytes <= 0) return "RAM ?";
        // A negative available count is treated as 0. For example, total 12 GiB with available -1
        // gives used 12 GiB.
        long used = Math.max(0, totalBytes - Math.max(0, availableBytes));
        return "RAM " + gib(used) + "/" + gib(totalBytes) + " GiB";
    }
}
