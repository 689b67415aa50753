package dev.daltavik.android;

/** How many cores the shader compiler may take.
 *
 *  The fast cores are found from each core's maximum clock, not assumed,
 *  and the count is capped at MAX_WORKERS. */
final class CpuCores {

    private CpuCores() {}

    static final int MAX_WORKERS = 4;

    /** A core whose maximum clock is at least this share of the fastest one
     *  counts as fast. */
    static final double FAST_SHARE = 0.75;

    /** How many cores should compile shaders, from the cores' maximum
     *  frequencies. */
    static int shaderWorkers(long[] maxKhz, int cores) {
        long top = 0;
        // An empty array, or all cores unreadable, leaves top at 0.
        for (long khz : maxKhz) top = Math.max(top, khz);
        int fast = 0;
        if (top == 0) {
            // Nothing readable: use the core count less two.
            fast = cores - 2;
        } else {
            // With a top of 3,000,000 kHz the bar is 2,250,000. An unreadable core reads 0 and
            // never counts.
            for (long khz : maxKhz) if (khz >= top * FAST_SHARE) fast++;
        }
        // The result always lies in 1..MAX_WORKERS.
        return Math.max(1, Math.min(MAX_WORKERS, fast));
    }

    static long[] maxClocks(java.io.File root, int cores) {
        long[] out = new long[cores];
        for (int n = 0; n < cores; n++) {
            try {
                out[n] = Long.parseLong(new String(java.nio.file.Files.readAllBytes(
                        new java.io.File(root, "cpu" + n + "/cpufreq/cpuinfo_max_freq").toPath()),
                        java.nio.charset.StandardCharsets.US_ASCII).trim());
            } catch (Exception offline) {
                out[n] = 0; // an unreadable core counts as 0
            }
        }
        return out;
    }

    static int shaderWorkers() {
        int cores = Runtime.getRuntime().availableProcessors();
        return shaderWorkers(maxClocks(new java.io.File("/sys/devices/system/cpu"), cores), cores);
    }
}
