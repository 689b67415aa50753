package dev.daltavik.android;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the pack runner's bindings. The activity reaches the runner only through this,
 * whether the real native code or a fake stands behind it.
 */
interface PackEngine {
    /** Exit code of an interrupted run. */
    int INTERRUPTED = 130;
    /** Mirror of every variable set through {@link #setenv}. */
    Map<String, String> ENV = new LinkedHashMap<>();

    static PackEngine create(Context ctx) {
        if ("fake".equals("native")) return new FakeEngine();
        // The native side gets the context before any binding is called.
        PackNative.context(ctx);
        return new PackEngine() {
            public int run(String code, String[] args, String debug) {
                return PackNative.packRun(code, args, debug);
            }
            public void interrupt() {
                PackNative.packInterrupt();
            }
            public boolean simulated() {
                return false;
            }
        };
    }

    /** Exports into the process environment and the mirror. */
    static void setenv(String name, String value) {
        // ENV is a shared static map locked on itself; readers should lock on ENV too. Insertion
        // order is kept.
        synchronized (ENV) { ENV.put(name, value); }
        try {
            // Overwrite is true, so an existing value is replaced. A failure surfaces as an
            // unchecked IllegalStateException.
            Os.setenv(name, value, true);
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the run in flight, if there is one. */
    void interrupt();

    /** Runs the runner; returns its exit code. */
    int run(String code, String[] args, String debug);

    /** True when this is the fake. */
    boolean simulated();
}
