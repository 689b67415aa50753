package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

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
 * not simulate ends with its exit code 2 and its "no simulation" line in the tool's log. What a run
 * leaves is what the runner leaves, not FakeEngine's marks of its own simulation: the rewrite's
 * module keys are the ones the runner's tools make (RewriteKey), the pack's pack.tsv has no
 * simulated row nor "(simulated)" after the name, and the library build leaves a whole library of
 * this version (its header, with no shaders in it) in place of the empty file. Like the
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
            int code = engine.run(tool, argv, logFile);
            if (code == 0 && engine instanceof FakeEngine)
                asTheRunner(new File(tool).getName(), Arrays.asList(argv));
            return code;
        } catch (IOException e) {
            return 1;
        } finally {
            // A run that ends leaves a later run's engine in place.
            if (running == engine) running = null;
        }
    }

    /** Replaces FakeEngine's marks of its own simulation by what the runner leaves. */
    private static void asTheRunner(String name, List<String> args) throws IOException {
        if (name.equals("pack_android.py") && args.contains("--code-only")) {
            // Each rewritten module's key is one the runner's tools make, as PackCheck.code looks for.
            Map<String, byte[]> tools = new HashMap<>();
            Path repo = PackNative.repo().toPath();
            try (Stream<Path> walk = Files.walk(repo)) {
                for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator)
                    tools.put(repo.relativize(f).toString(), Files.readAllBytes(f));
            }
            File out = new File(args.get(args.indexOf("--out") + 1));
            for (File key : out.listFiles((d, n) -> n.endsWith(".android.key"))) {
                String m = key.getName().substring(0, key.getName().indexOf('.'));
                BuildCheck.Mod mod = PackCheck.mod(new File(args.get(0)),
                        args.get(args.indexOf("--version") + 1), m);
                if (mod.exists()) Files.write(key.toPath(), RewriteKey.keys(tools, PackCheck.REWRITE_TOOLS,
                        "dm/games/" + System.getenv("DM_GAME") + "/", m, mod::hash, null).get(0)
                        .getBytes(StandardCharsets.UTF_8));
            }
        } else if (name.equals("pack_android.py")) {
            Path tsv = new File(args.get(args.indexOf("--out") + 1), "pack.tsv").toPath();
            Files.write(tsv, new String(Files.readAllBytes(tsv), StandardCharsets.UTF_8)
                    .replace(" (simulated)\n", "\n").replace("simulated\t1\n", "").getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("vk_android_build.py")) {
            // The header of a library with no shaders: its tables and blob start at 128 and are empty.
            String game = System.getenv("DM_GAME");
            Profile p = Profile.of(game);
            ByteBuffer h = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(0, ShaderLibs.MAGIC).putInt(4, ShaderLibs.VERSION)
                    .put(ShaderLibs.STAMP_VERSION_AT, "19662e4c4a25".getBytes(StandardCharsets.US_ASCII))
                    .put(40, game.getBytes(StandardCharsets.US_ASCII))
                    .put(56, (p == null ? "" : p.shaderInputs).getBytes(StandardCharsets.US_ASCII))
                    .put(ShaderLibs.STAMP_ABI_AT, "4fbeb79f5ab7".getBytes(StandardCharsets.US_ASCII))
                    .putInt(76, 128).putInt(84, 128).putInt(92, 128).putLong(96, 128);
            Files.write(new File(args.get(3), "v-19662e4c4a25/dmsh_vk.lib").toPath(), h.array());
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
