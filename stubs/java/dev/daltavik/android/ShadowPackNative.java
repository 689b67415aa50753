package dev.daltavik.android;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the pack runner libnxpack.so (an embedded Python that runs the packaging tools),
 * which cannot be had here: a Robolectric shadow of {@link PackNative}'s native methods. init0
 * takes the Python home unpacked from assets/pack/python.zip, run0 hands each tool run to the
 * app's own {@link FakeEngine} with the run's environment exported the way the runner exports it
 * to the tool (FakeEngine reads its knobs, NX_FAKE_FAIL, NX_FAKE_RATE, DM_GAME, NX_PACK_VERSION,
 * from the process environment), and interrupt0 stops that run (exit 130). The shader layer tools,
 * which FakeEngine leaves to the runner, go to {@link LayerTools}. Any other tool FakeEngine does
 * not simulate ends with its exit code 2 and its "no simulation" line in the tool's log. Like the
 * runner in a process, it starts once per test JVM (PackNative keeps its unpacked home).
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = "dev.daltavik.android.PackNative")
public class ShadowPackNative {

    /** The run in flight, or null. */
    private static volatile PackEngine running;

    /** 0 when the Python home is there, as dm_pack_init returns; 1 when it is not. */
    @Implementation
    protected static int init0(String pythonHome) {
        return new File(pythonHome).isDirectory() ? 0 : 1;
    }

    /** Runs one tool: tool is its path in the unpacked repo, env its "KEY=value" strings. */
    @Implementation
    protected static int run0(String tool, String[] argv, String[] env, String logFile) {
        export(env);
        PackEngine engine = LayerTools.runs(tool) ? new LayerTools() : new FakeEngine();
        running = engine;
        try {
            return engine.run(tool, argv, logFile);
        } finally {
            // A run that ends leaves a later run's engine in place.
            if (running == engine) running = null;
        }
    }

    /** Asks the running tool to stop; the count of runs asked, as the runner returns it. */
    @Implementation
    protected static int interrupt0() {
        PackEngine engine = running;
        if (engine == null) return 0;
        engine.interrupt();
        return 1;
    }

    /**
     * Puts the run's variables into the environment System.getenv reads, as the runner puts them
     * into the tool's (android.system.Os.setenv does nothing under Robolectric). Needs
     * --add-opens java.base/java.util=ALL-UNNAMED (surefire's argLine).
     */
    @SuppressWarnings("unchecked")
    private static void export(String[] env) {
        try {
            Map<String, String> view = System.getenv();
            Field m = view.getClass().getDeclaredField("m");
            m.setAccessible(true);
            Map<String, String> live = (Map<String, String>) m.get(view);
            for (String kv : env) {
                int eq = kv.indexOf('=');
                if (eq > 0) live.put(kv.substring(0, eq), kv.substring(eq + 1));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot export the tool's environment", e);
        }
    }
}
