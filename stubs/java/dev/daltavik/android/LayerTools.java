package dev.daltavik.android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Stand-in for the pack runner's shader layer tools, which the app's FakeEngine does not simulate
 * (LayerService runs them only on the runner): ShadowPackNative hands it the runs of
 * shader_layer.py, shader_seed.py and shader_sample.py. In FakeEngine's manner: the run line and
 * progress lines go to the tool's log, NX_FAKE_FAIL=&lt;tool name&gt; fails the tool (exit 1) and an
 * interrupt stops it (exit 130). No shader is translated; the files the app reads are written from
 * what is there:
 * <ul>
 * <li>shader_layer.py --root R --build --max-bytes B [--kept K [--verify]]: each pending request
 * R/req/&lt;id&gt;.ctl gets a result lib/v-&lt;version&gt;/results/&lt;id&gt;.r and a built.tsv row,
 * "ok" when the host left its code (req/&lt;id&gt;.code), else "failed". A request the kept library
 * K/dmsh_vk.lib covers is only verified, a few per --verify run. The build stops at B bytes; a
 * timing line ends the log.
 * <li>shader_seed.py --root R --first F --romfs --main: reads the game's files ("seed" lines), then
 * puts the ids F lists into R's ledger.
 * <li>shader_sample.py --pack P --old O --abi A --same-abis S --inputs I --work W --romfs --main --n N:
 * reads the game's files ("seed" lines), then compares N entries of P/shaders/v-O/dmsh_vk.lib
 * (W/progress.json). They are this version's when the library is whole and its ABI (A or one of
 * S) and inputs (I) are this version's: accepted (exit 0), the library is stamped with this
 * version and A and moves to v-&lt;version&gt; with its sampled-keep.json; otherwise (exit 10) it
 * stays. The verdict goes to P/shaders/.sample-&lt;version&gt;.json. A stopped check leaves
 * W/resume.json and W/stopped.json, and the next run goes on from there.
 * </ul>
 */
final class LayerTools implements PackEngine {

    /** This app's shader library version, which the runner's tools carry (as in FakeEngine). */
    private static final String VERSION = "19662e4c4a25";
    /** Shaders of the kept library verified per --verify run. */
    private static final int VERIFY_BATCH = 8;

    private volatile boolean stop;

    /** Whether the tool is one of these. */
    static boolean runs(String tool) {
        String name = new File(tool).getName();
        return name.equals("shader_layer.py") || name.equals("shader_seed.py")
                || name.equals("shader_sample.py");
    }

    @Override
    public boolean simulated() { return true; }

    @Override
    public void interrupt() { stop = true; }

    @Override
    public int run(String tool, String[] args, String log) {
        stop = false;
        List<String> a = Arrays.asList(args);
        try (PrintStream out = new PrintStream(new FileOutputStream(log, true), true, "UTF-8")) {
            out.println("[fake] " + tool + " " + String.join(" ", args));
            String name = new File(tool).getName();
            try {
                if (name.equals(System.getenv("NX_FAKE_FAIL"))) {
                    work(500);
                    out.println("[RED] simulated failure (NX_FAKE_FAIL)");
                    return 1;
                }
                if (name.equals("shader_layer.py")) return layer(out, a);
                if (name.equals("shader_seed.py")) return seed(out, a);
                return sample(out, a);
            } catch (InterruptedException e) {
                return INTERRUPTED;
            } catch (IOException | RuntimeException e) {
                out.println("[RED] " + e);
                return 1;
            }
        } catch (IOException e) {
            return 1;
        }
    }

    private int layer(PrintStream out, List<String> a) throws InterruptedException, IOException {
        File root = new File(after(a, "--root"));
        long budget = Long.parseLong(after(a, "--max-bytes"));
        long t0 = System.nanoTime();
        List<String> ids = new ArrayList<>(LayerPending.pending(root, VERSION));
        int ok = 0, failed = 0, verified = 0;
        try (LayerKept kept = a.contains("--kept")
                ? new LayerKept(new File(after(a, "--kept"), "dmsh_vk.lib"), VERSION) : null) {
            for (int i = 0; i < ids.size(); i++) {
                out.println("progress " + i + " " + ids.size() + " layer");
                boolean covered = kept != null && kept.covers(ids.get(i));
                if (covered && (!a.contains("--verify") || verified == VERIFY_BATCH)) continue;
                if (LayerGuard.usage(root, VERSION) >= budget) {
                    out.println("[RED] the layer holds its budget of " + budget + " bytes: the rest waits");
                    break;
                }
                work(50);
                if (covered) verified++;
                if (settle(root, ids.get(i))) ok++; else failed++;
            }
        }
        out.println("progress " + ids.size() + " " + ids.size() + " layer");
        out.println("shader_layer timing: " + (ok + failed) + " shaders in " + (System.nanoTime() - t0) / 1_000_000
                + " ms (" + ok + " ok, " + failed + " failed, " + verified + " of them verified)");
        return 0;
    }

    /** Builds one request into its result file and the ledger; true when it built. */
    private static boolean settle(File root, String id) throws IOException {
        File code = new File(root, "req/" + id + ".code");
        byte[] body = code.isFile() ? Files.readAllBytes(code.toPath()) : new byte[0];
        boolean ok = body.length > 0;
        String status = ok ? "ok" : "failed";
        byte[] head = ("{\"st\":\"" + status + "\",\"key\":\"" + id + "\",\"err\":\""
                + (ok ? "" : "the host left no shader code") + "\"}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(ShaderResults.MAGIC);
        for (int i = 0; i < 4; i++) r.write(head.length >>> (8 * i));
        r.write(head);
        r.write(body);
        File results = new File(LayerPending.builtFile(root, VERSION).getParentFile(), "results");
        results.mkdirs();
        write(new File(results, id + ".r"), r.toByteArray());
        Files.write(LayerPending.builtFile(root, VERSION).toPath(),
                (id + "\t" + status + "\t" + VERSION + "\n").getBytes(StandardCharsets.US_ASCII),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return ok;
    }

    private int seed(PrintStream out, List<String> a) throws InterruptedException, IOException {
        File root = new File(after(a, "--root"));
        if (read(out, a) == null) return 1;
        List<String> ids = new ArrayList<>();
        for (String row : Files.readAllLines(new File(after(a, "--first")).toPath(), StandardCharsets.UTF_8)) {
            String id = row.split("\t", 2)[0];
            if (id.matches("[0-9a-f]{16}")) ids.add(id);
        }
        Set<String> have = LayerPending.builtKeys(root, VERSION);
        LayerPending.builtFile(root, VERSION).getParentFile().mkdirs();
        for (int i = 0; i < ids.size(); i++) {
            out.println("progress " + i + " " + ids.size() + " seed");
            if (have.contains(ids.get(i))) continue;
            work(50);
            Files.write(LayerPending.builtFile(root, VERSION).toPath(),
                    (ids.get(i) + "\tok\t" + VERSION + "\n").getBytes(StandardCharsets.US_ASCII),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        out.println("progress " + ids.size() + " " + ids.size() + " seed");
        return 0;
    }

    private int sample(PrintStream out, List<String> a) throws InterruptedException, IOException {
        File pack = new File(after(a, "--pack")), work = new File(after(a, "--work"));
        String old = after(a, "--old"), abi = after(a, "--abi");
        File folder = new File(pack, "shaders/v-" + old), lib = new File(folder, "dmsh_vk.lib");
        ShaderLibs.Header h = ShaderLibs.header(lib);
        String problem = h == null ? "not a shader library this app reads" : ShaderLibs.structureProblem(lib);
        if (problem != null) {
            out.println("sampled keep: not kept, " + lib + ": " + problem);
            return 1;
        }
        work.mkdirs();
        int total = (int) Math.min(Integer.parseInt(after(a, "--n")), h.entryCount);
        int reused = 0;
        File resume = new File(work, SampleQueue.RESUME);
        SampleQueue.Progress before = resume.isFile()
                ? SampleQueue.parse(new String(Files.readAllBytes(resume.toPath()), StandardCharsets.UTF_8)) : null;
        if (before != null && before.total == total) reused = before.done;
        int done = reused;
        try {
            if (read(out, a) == null) return 1;
            for (; done < total; done++) {
                progress(work, done, total, reused);
                work(50);
            }
        } catch (InterruptedException e) {
            write(resume, progressText(done, total, reused).getBytes(StandardCharsets.UTF_8));
            write(new File(work, SampleQueue.STOPPED),
                    ("{\"at_ms\": " + System.currentTimeMillis() + "}\n").getBytes(StandardCharsets.UTF_8));
            out.println("sampled keep: stopped after " + done + " of " + total + ", no verdict");
            throw e;
        }
        progress(work, total, total, reused);
        // This version's tools make the library's shaders again when its tools and tables are these.
        boolean same = (h.abi.equals(abi) || Arrays.asList(after(a, "--same-abis").trim().split("\\s+")).contains(h.abi))
                && h.inputs.equals(after(a, "--inputs"));
        int mismatches = same ? 0 : total;
        boolean accepted = same && total > 0;
        if (accepted) keep(pack, folder, old, abi, total);
        write(ShaderLibs.sampleResultFile(pack, VERSION), ("{\"kind\": \"sampled-keep\", \"accepted\": " + accepted
                + ", \"old\": \"" + old + "\", \"version\": \"" + VERSION + "\", \"sample\": " + total
                + ", \"mismatches\": " + mismatches + "}\n").getBytes(StandardCharsets.UTF_8));
        out.println("sampled keep: " + (accepted ? "accepted" : "not accepted") + ", " + mismatches + " of "
                + total + " sampled shaders differ");
        return accepted ? 0 : 10;
    }

    /** Keeps an old library for this version: stamped, with its keep record, moved to v-&lt;version&gt;. */
    private static void keep(File pack, File folder, String old, String abi, int sampled) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(new File(folder, "dmsh_vk.lib"), "rw")) {
            raf.seek(ShaderLibs.STAMP_VERSION_AT);
            raf.write(Arrays.copyOf(VERSION.getBytes(StandardCharsets.US_ASCII), ShaderLibs.STAMP_VERSION_LEN));
            raf.seek(ShaderLibs.STAMP_ABI_AT);
            raf.write(Arrays.copyOf(abi.getBytes(StandardCharsets.US_ASCII), ShaderLibs.STAMP_ABI_LEN));
        }
        write(new File(folder, ShaderLibs.KEEP_FILE), ("{\"kind\": \"sampled-keep\", \"old\": \"" + old
                + "\", \"version\": \"" + VERSION + "\", \"sample\": " + sampled + ", \"mismatches\": 0}\n")
                .getBytes(StandardCharsets.UTF_8));
        File current = new File(pack, "shaders/v-" + VERSION);
        current.delete(); // an empty folder only
        if (!folder.renameTo(current)) throw new IOException("cannot move " + folder + " to " + current);
    }

    private static String progressText(int done, int total, int reused) {
        return "{\"phase\": \"" + SampleQueue.TRANSLATE + "\", \"done\": " + done + ", \"total\": " + total
                + ", \"reused\": " + reused + "}\n";
    }

    private static void progress(File work, int done, int total, int reused) throws IOException {
        write(new File(work, SampleQueue.PROGRESS), progressText(done, total, reused).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the game's files (--romfs, --main), with "seed" lines; null, and why in the log, when
     * they are not there. In a picked archive (DM_NUP_FD) they are read through its descriptor.
     */
    private List<File> read(PrintStream out, List<String> a) throws InterruptedException, IOException {
        File romfs = new File(after(a, "--romfs")), main = new File(after(a, "--main"));
        List<File> files = new ArrayList<>();
        String nup = System.getenv("DM_NUP_FD");
        if (nup != null && !nup.isEmpty()) {
            files.add(romfs);
            files.add(main);
        } else if (!romfs.isDirectory() || !main.isFile()) {
            out.println("[RED] the game's files are not there: " + (main.isFile() ? romfs : main));
            return null;
        } else {
            try (Stream<Path> walk = Files.walk(romfs.toPath())) {
                walk.filter(Files::isRegularFile).forEach(p -> files.add(p.toFile()));
            }
            files.add(main);
        }
        for (int i = 0; i < files.size(); i++) {
            out.println("seed " + i + " " + files.size());
            work(20);
        }
        out.println("seed " + files.size() + " " + files.size());
        return files;
    }

    private static String after(List<String> a, String flag) {
        int i = a.indexOf(flag);
        return i >= 0 && i + 1 < a.size() ? a.get(i + 1) : "";
    }

    /** Sleeps in small slices so an interrupt is seen within about 50 ms (as FakeEngine.work). */
    private void work(long ms) throws InterruptedException {
        long deadline = System.nanoTime() + ms * 1_000_000L;
        while (System.nanoTime() < deadline) {
            if (stop) throw new InterruptedException();
            Thread.sleep(Math.min(50, Math.max(1, (deadline - System.nanoTime()) / 1_000_000L)));
        }
        if (stop) throw new InterruptedException();
    }

    /** Written beside its target and moved into place, so a reader never sees it half written. */
    private static void write(File f, byte[] data) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), data);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
