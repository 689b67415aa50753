/*
 * Simulates the external packaging tools: run() picks a behaviour from the tool's file name,
 * appends progress lines to the log file, writes placeholder outputs and returns an exit code (0
 * success, 1 failure, 2 unknown tool, 130 cancelled). Every delay goes through work(), which polls
 * the flag set by interrupt(), so a cancel surfaces as an InterruptedException that run() turns
 * into 130. Stages hand data on through the file system: translate keeps a resume record, library
 * writes the library into the shader cache, and pack copies it from there into the output.
 * Environment variables choose the game, the failing stage, the speed and the reported job count.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * Simulates the packaging tools: progress lines, a failing exit code, and
 * interruptible work.
 *
 * Knobs: NX_FAKE_FAIL=<tool basename> fails that stage; NX_FAKE_RATE=<shaders/s>
 * sets translation speed.
 */
final class FakeEngine implements PackEngine {

    /** Total shaders the simulated translation steps through when the game's profile has no count. */
    static final int DKB_SHADERS = 22852;

    /**
     * Set by interrupt() on another thread and read by work() on the worker, so it is volatile;
     * run() clears it first so an earlier cancel does not abort the next run.
     */
    private volatile boolean stop;

    @Override
    public boolean simulated() { return true; }

    @Override
    public void interrupt() { stop = true; }

    @Override
    public int run(String tool, String[] args, String log) {
        stop = false;
        List<String> a = Arrays.asList(args);
        // The log is opened for appending with autoflush, so each line reaches the file as it is
        // printed; if it cannot be opened, run returns 1 without logging.
        try (PrintStream out = new PrintStream(new FileOutputStream(log, true), true, "UTF-8")) {
            out.println("[fake] " + tool + " " + String.join(" ", args));
            String name = new File(tool).getName();
            // Only an exact basename match fails a stage; with NX_FAKE_FAIL unset, getenv gives
            // null and equals is false.
            boolean fail = name.equals(System.getenv("NX_FAKE_FAIL"));
            try {
                // This check must come before the general pack_android.py branch, or a code-only
                // job would be handled as a full pack.
                if (name.equals("pack_android.py") && a.contains("--code-only")) {
                    return rewrite(out, new File(after(a, "--out")), fail);
                }
                if (name.equals("pack_android.py")) {
                    return pack(out, new File(after(a, "--out")), new File(after(a, "--shader-cache")),
                            a.contains("--optional-shaders"));
                }
                if (name.equals("shader_split.py")) {
                    // The working directory is the parent of the third argument.
                    return split(out, new File(args[2]).getParentFile(), fail);
                }
                if (name.equals("vk_android_build.py")) {
                    int r = translate(out, new File(args[3]), fail);
                    // The library stage runs only after translation returns 0; a nonzero code is
                    // passed through unchanged.
                    return r != 0 ? r : library(out, new File(args[3]));
                }
                out.println("[RED] fake engine: no simulation for " + tool);
                return 2;
            } catch (InterruptedException e) {
                // 130 follows the shell convention for a run ended by interrupt (128 plus SIGINT).
                return 130;
            } catch (IOException e) {
                out.println("[RED] " + e);
                return 1;
            }
        } catch (IOException e) {
            return 1;
        }
    }

    private static String after(List<String> a, String flag) {
        int i = a.indexOf(flag);
        // Falls back to "." when the flag is missing or is the last argument, e.g. [--out, x]
        // gives x but [--out] gives ".".
        return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : ".";
    }

    /** Sleeps in small slices so Cancel is responsive. */
    private void work(long ms) throws InterruptedException {
        // Sleeping in slices of at most 50 ms means a stop is noticed within about 50 ms; the 1 ms
        // floor avoids a zero-length sleep when under a millisecond remains.
        long deadline = System.nanoTime() + ms * 1_000_000L;
        while (System.nanoTime() < deadline) {
            if (stop) throw new InterruptedException();
            Thread.sleep(Math.min(50, Math.max(1, (deadline - System.nanoTime()) / 1_000_000L)));
        }
        // Catches a stop that arrived during the last slice, so a cancelled stage never reports
        // success.
        if (stop) throw new InterruptedException();
    }

    private static void write(File f, String text) throws IOException {
        // Writing a sibling .tmp file and then moving it atomically means a reader sees either the
        // old file or the whole new one; if the move is unsupported, the IOException reaches run
        // and yields 1.
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    private int rewrite(PrintStream out, File wd, boolean fail) throws InterruptedException, IOException {
        wd.mkdirs();
        String[] modules = {"main", "sdk"};
        for (int i = 0; i < modules.length; i++) {
            out.println("progress " + i + " " + modules.length + " rewrite " + modules[i]);
            work(4_000);
            // The failure comes after the first module's delay but before any of its files are
            // written.
            if (fail) { out.println("[RED] simulated failure (NX_FAKE_FAIL)"); return 1; }
            write(new File(wd, modules[i] + ".patched.bin"), "");
            write(new File(wd, modules[i] + ".android.key"), "simulated\n");
            out.println("rewrote " + modules[i] + " (simulated)");
        }
        out.println("progress " + modules.length + " " + modules.length + " rewrite");
        return 0;
    }

    private int split(PrintStream out, File wd, boolean fail) throws InterruptedException, IOException {
        wd.mkdirs();
        int total = 158000;
        // Steps of 2000 up to 158000 inclusive give 80 progress lines at 150 ms each; with fail
        // set, the first count above 79000 is 80000, so it stops at the 41st line.
        for (int done = 0; done <= total; done += 2000) {
            out.println("progress: " + done + "/" + total);
            if (fail && done > total / 2) { out.println("[RED] simulated failure (NX_FAKE_FAIL)"); return 1; }
            work(150);
        }
        new File(wd, "pkg").mkdirs();
        for (String f : new String[]{"shader_map.tsv", "shader_facts.tsv", "shader_pairs.tsv", "pso_pairs.tsv"})
            write(new File(wd, f), "# simulated\n");
        return 0;
    }

    private int translate(PrintStream out, File wd, boolean fail) throws InterruptedException, IOException {
        wd.mkdirs();
        // A profile count is used only when the profile exists and its count is positive.
        int total = Profile.of(game()) != null && Profile.of(game()).shaderTotal > 0
                ? Profile.of(game()).shaderTotal : DKB_SHADERS;
        File record = new File(wd, "fake.done");
        int done = 0;
        try {
            // A missing or unparsable record leaves done at 0, so translation starts over.
            done = Integer.parseInt(new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException ignored) {}
        catch (NumberFormatException ignored) {}
        if (done > 0) {
            out.println("resuming: " + done + " of " + total + " shaders have results");
        }
        int rate = 250; // shaders per second
        try {
            // With NX_FAKE_RATE unset, parseInt(null) throws NumberFormatException and 250 stays;
            // values below 1 are raised to 1.
            rate = Math.max(1, Integer.parseInt(System.getenv("NX_FAKE_RATE")));
        } catch (NumberFormatException ignored) {}
        int jobs = 1;
        try {
            // The job count is only printed and does not change the speed.
            jobs = Integer.parseInt(System.getenv("NX_PACK_JOBS"));
        } catch (NumberFormatException ignored) {}
        out.println("translating " + (total - done) + " shaders with " + jobs
                + " workers (simulated, " + rate + " a second)");
        long lastReport = 0;
        while (done < total) {
            try {
                // At 250 shaders a second a 25-shader slice takes 100 ms; at the default total of
                // 22852, the last slice is 2.
                int step = Math.min(25, total - done);
                work(Math.max(1, step * 1000L / rate));
                done += step;
                // The failing step leaves the record at its previous value.
                if (fail && done > total / 2) { out.println("[RED] simulated failure (NX_FAKE_FAIL)"); return 1; }
                // The record backs resume; it is written every 100 shaders and at the end.
                if (done % 100 == 0 || done == total) write(record, String.valueOf(done));
                long now = System.nanoTime();
                // At most four reports a second, plus the final one.
                if (now - lastReport > 250_000_000L || done == total) {
                    out.println("progress " + done + " " + total + " translate");
                    lastReport = now;
                }
            } catch (InterruptedException e) {
                // Report where it stopped.
                out.println("stopped after " + done + " shaders");
                // Rethrown so run() reports 130.
                throw e;
            }
        }
        return 0;
    }

    private int library(PrintStream out, File wd) throws InterruptedException, IOException {
        // Clearing the versioned directory first removes a stale library from an earlier run; pack
        // reads the same path under the cache.
        File shaders = new File(wd, "v-19662e4c4a25");
        Job.deleteTree(shaders);
        shaders.mkdirs();
        // Eleven progress lines (0 to 10) of 600 ms each; the files are written only afterwards,
        // so a cancel leaves the directory empty.
        for (int i = 0; i <= 10; i++) {
            out.println("progress " + i + " 10 library");
            work(600);
        }
        write(new File(shaders, "dmsh_vk.lib"), "");
        write(new File(shaders, "inputs.tsv"), "game\t" + game() + "\n");
        return 0;
    }

    private static String game() {
        String g = System.getenv("DM_GAME");
        // An unset or empty DM_GAME falls back to the first profile's title id.
        return g == null || g.isEmpty() ? Profile.first().titleId : g;
    }

    private int pack(PrintStream out, File outDir, File cache, boolean optional)
            throws InterruptedException, IOException {
        out.println("progress 0 1 pack");
        work(1_500);
        File lib = new File(outDir, "shaders/v-19662e4c4a25/dmsh_vk.lib");
        lib.getParentFile().mkdirs();
        File source = new File(cache, "v-19662e4c4a25/dmsh_vk.lib");
        // A pack needs the library that library() wrote into the shader cache; without it the pack
        // fails with 1, unless its shaders are optional (a code-only job).
        if (!source.isFile() && !optional) { out.println("[RED] no library in " + cache); return 1; }
        if (source.isFile()) Files.copy(source.toPath(), lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
        for (String name : new String[]{"main", "sdk"}) {
            File patched = new File(outDir, name + ".patched.bin");
            if (!patched.isFile()) write(patched, ""); // leave an existing rewrite's result alone
            File key = new File(outDir, name + ".android.key");
            if (!key.isFile()) write(key, "simulated\n");
        }
        // A version of "0" points romfs at base; any other value points at updates/ plus that
        // version.
        write(new File(outDir, "pack.tsv"),
                "format\t1\ntarget\tandroid\ntitle_id\t" + game() + "\nname\t"
                        + (Profile.of(game()) != null ? Profile.of(game()).name : game())
                        + " (simulated)\nversion\t" + System.getenv("NX_PACK_VERSION")
                        + "\nmodules\tmain sdk\nromfs\t"
                        + ("0".equals(System.getenv("NX_PACK_VERSION")) ? "base"
                        : "updates/" + System.getenv("NX_PACK_VERSION")) + "/romfs"
                        + "\nshaders\tshaders/v-19662e4c4a25/dmsh_vk.lib\nsimulated\t1\n");
        out.println("progress 1 1 pack");
        return 0;
    }
}
