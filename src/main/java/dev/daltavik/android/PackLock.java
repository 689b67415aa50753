package dev.daltavik.android;

/**
 * Keeps a layer and pack jobs apart: a layer starts only while no job is registered, and
 * jobs can wait for a running layer to end.
 */
final class PackLock {
    private PackLock() {}

    private static final Object LOCK = new Object();
    /** Whether a layer is running. */
    private static boolean layer;
    /** How many jobs are registered. */
    private static int jobs;

    /** The text the UI shows while waiting here. */
    static final String WAITING = "Waiting for the shader build to end";

    /** Whether a layer is running. */
    static boolean layerRunning() {
        synchronized (LOCK) { return layer; }
    }

    /** Starts a layer if no job and no other layer is running. */
    static boolean tryLayer() {
        synchronized (LOCK) {
            // A layer is refused while any job is registered, even one that started during an
            // earlier layer.
            if (jobs > 0 || layer) return false;
            layer = true;
            return true;
        }
    }

    /** Ends the layer. */
    static void endLayer() {
        synchronized (LOCK) {
            layer = false;
            LOCK.notifyAll();
        }
    }


    /** True while a job is registered, which asks the running layer to stop. */
    static boolean layerStopAsked() {
        synchronized (LOCK) { return jobs > 0; }
    }

    /** True while any job is registered. */
    static boolean jobRunning() {
        synchronized (LOCK) { return jobs > 0; }
    }

    /** Registers a job; returns whether a layer was running at that moment. */
    static boolean beginJob() {
        synchronized (LOCK) {
            // A job registers even while a layer runs; the raised count is what layerStopAsked
            // reports to that layer.
            jobs++;
            return layer;
        }
    }

    /** Ends a {@link #beginJob()} registration. */
    static void endJob() {
        synchronized (LOCK) {
            // Clamped at zero, so an unmatched endJob can't drive the count negative.
            if (jobs > 0) jobs--;
            LOCK.notifyAll();
        }
    }

    /** Waits up to {@code budgetMs} for the layer to end; true when it has. */
    static boolean awaitLayerEnd(long budgetMs) throws InterruptedException {
        // The deadline is set before taking the lock, so time spent waiting for the lock counts
        // against the budget. A budget of 0 or less returns at once.
        long end = System.currentTimeMillis() + budgetMs;
        synchronized (LOCK) {
            // The loop rechecks after every wakeup; endJob's notifyAll also wakes waiters here.
            while (layer) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                LOCK.wait(left);
            }
            return true;
        }
    }
}
