/*
 * Runs one background shader job per start request: a foreground sample of an old build's shaders
 * through shader_sample.py, or a layer build through shader_layer.py that may first seed a starter
 * set through shader_seed.py. onStartCommand screens each request in turn (Stop, foreground,
 * arguments, pause reasons, the layer lock) and then hands the work to a worker thread. That
 * thread writes a building marker under the root, refreshes it from a heartbeat thread, runs the
 * job, and in its finally block releases the lock and stops the service. The static flags
 * sampleStop, sampleEngine and working let a later Stop request or a system timeout reach the
 * worker. Each job sets the PackEngine environment variables it needs before calling engine.run.
 */
package dev.daltavik.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The service that builds a game's shader layer, or samples an old build's
 * shaders in the foreground before it is kept.
 */
public final class LayerService extends Service {

    private static final String TAG = "nxlayer";
    private static final String CHANNEL = "sample";
    /**
     * Notification id passed to startForeground for the sample notification.
     */
    private static final int NOTE = 1443;
    /** Set by Stop or a timeout; a sample that has not started yet does not start. */
    private static volatile boolean sampleStop;
    /** The engine the sample currently runs, so a timeout or Stop can kill it. */
    private static volatile PackEngine sampleEngine;
    /** A layer build is running in the worker thread. */
    private static volatile boolean working;
    /** Picked dump descriptors kept open by path, handed to the engine as DM_NUP_FD. */
    private static final Map<String, ParcelFileDescriptor> nupFds = new HashMap<>();
    /**
     * Intent extra keys; the game must be exactly sixteen upper-case hex digits and the root is a
     * directory path.
     */
    static final String EXTRA_GAME = "game", EXTRA_ROOT = "root";
    static final String EXTRA_SAMPLE_OLD = "sample_old";
    static final String EXTRA_SAMPLE_PACK = "sample_pack";
    static final String EXTRA_SAMPLE_DUMP = "sample_dump";
    static final String EXTRA_SAMPLE_N = "sample_n";
    static final String EXTRA_SAMPLE_FIRST = "sample_first";
    static final String EXTRA_SAMPLE_VERSION = "sample_version";
    /** Stops a sample already running. */
    static final String EXTRA_STOP = "sample_stop";
    /** The note written under the root when a sample request is refused. */
    static final String REFUSED = "refused.txt";

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service after
     * killing it. Each refusal path goes through end, so a build that is already running keeps the
     * service alive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop interrupts a running sample; a layer build keeps running.
        if (intent != null && intent.getBooleanExtra(EXTRA_STOP, false)) {
            // The flag is set before the interrupt, so a sample that has not yet reached
            // engine.run sees it and returns without starting.
            sampleStop = true;
            // Reads the volatile field once, so the null check and the call use the same engine.
            PackEngine engine = sampleEngine;
            if (engine != null) { engine.interrupt(); }
            // While a worker runs, its own finally block stops the service instead.
            if (!working) { stopSelf(startId); }
            return START_NOT_STICKY;
        }
        // Only the sample_old extra marks a request as a sample; the pack and dump extras are
        // checked later, inside the worker.
        boolean sampleRequest = intent != null && intent.getStringExtra(EXTRA_SAMPLE_OLD) != null;
        // A sample runs in the foreground; when that fails the refusal is noted.
        if (sampleRequest && !foreground()) {
            refused(intent, intent.getStringExtra(EXTRA_ROOT), "other");
            end(startId);
            return START_NOT_STICKY;
        }
        String game = intent == null ? null : intent.getStringExtra(EXTRA_GAME);
        String root = intent == null ? null : intent.getStringExtra(EXTRA_ROOT);
        // The whole string must match: "0100ABCD12345678" passes, while a lower-case id or a
        // fifteen-digit one ends the request.
        if (game == null || root == null || !game.matches("[0-9A-F]{16}")) {
            end(startId);
            return START_NOT_STICKY;
        }
        // Both kinds of work wait while LayerWatch gives a reason to pause.
        String deferred = sampleRequest
                ? LayerWatch.backgroundPause(this)
                : LayerWatch.pauseReason(this, intent.getBooleanExtra("warm_ok", false));
        if (deferred != null) {
            refused(intent, root, "calm");
            Log.i(TAG, "layer build waits: " + deferred);
            end(startId);
            return START_NOT_STICKY;
        }
        // Only one layer build or Prepare job at a time.
        if (!PackLock.tryLayer()) {
            refused(intent, root, "busy");
            Log.i(TAG, "layer build waits: " + (PackLock.jobRunning()
                    ? "a Prepare job runs" : "a build runs"));
            end(startId);
            return START_NOT_STICKY;
        }
        // Set before the thread starts, so end() from a later request will not stop the service
        // under it. sampleStop is cleared so that an earlier Stop cannot cancel this job.
        working = true;
        sampleStop = false;
        String seedDump = intent.getStringExtra("seed_dump");
        String seedVersion = intent.getStringExtra("seed_version");
        String kept = intent.getStringExtra("kept");
        String sampleOld = intent.getStringExtra(EXTRA_SAMPLE_OLD);
        boolean verify = intent.getBooleanExtra("verify", false);
        String samplePack = intent.getStringExtra(EXTRA_SAMPLE_PACK);
        String sampleDump = intent.getStringExtra(EXTRA_SAMPLE_DUMP);
        String sampleVersion = intent.getStringExtra(EXTRA_SAMPLE_VERSION);
        // Defaults of 300 and 200 apply when the extras are absent.
        int sampleN = intent.getIntExtra(EXTRA_SAMPLE_N, 300);
        int sampleFirst = intent.getIntExtra(EXTRA_SAMPLE_FIRST, 200);
        // The default budget is 2147483648 bytes (2^31), which is beyond int range and so needs a
        // long literal.
        long budget = intent.getLongExtra("max_bytes", 2147483648L);
        // Between one and three worker processes.
        int procs = Math.max(1, Math.min(3, intent.getIntExtra("procs", 1)));
        File rootDir = new File(root);
        // Marks the root as being built by this process while the work runs.
        File buildMarker = new File(rootDir, LayerPending.BUILDING);
        // The worker thread; onStartCommand returns at once while the job runs here.
        new Thread(() -> {
            Thread beat = null;
            try {
                try {
                    rootDir.mkdirs();
                    // The marker holds this process id and package name; failing to write it is
                    // only logged, and the job still runs.
                    try { Files.write(buildMarker.toPath(),
                            LayerPending.markerText(android.os.Process.myPid(), getPackageName())
                                    .getBytes(StandardCharsets.US_ASCII)); }
                    catch (IOException e) { Log.w(TAG, "no build marker: " + e); }
                    // Touch the marker every 30 s while the work runs.
                    beat = new Thread(() -> {
                        try {
                            for (;;) {
                                Thread.sleep(LayerPending.BEAT_MS);
                                buildMarker.setLastModified(System.currentTimeMillis());
                            }
                        } catch (InterruptedException stopping) { /* the work is done */ }
                    }, "nxlayer-beat");
                    beat.setDaemon(true); beat.start();
                    // All three sample extras must be present; a sample request that lacks the
                    // pack or the dump falls through to seeding and the build.
                    if (sampleOld != null && samplePack != null && sampleDump != null) {
                        // A sample replaces the build; the device stays awake for it.
                        PowerManager pm = null; PowerManager.WakeLock wake = null;
                        try {
                            pm = (PowerManager) getSystemService(POWER_SERVICE);
                            if (pm != null) {
                                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daltavik:sample");
                                // The lock times out after 30 minutes (1,800,000 ms), so it lapses
                                // even if release is never reached.
                                wake.acquire(30 * 60 * 1000L);
                            }
                        } catch (RuntimeException e) { Log.w(TAG, "sampled keep: no wake lock: " + e); }
                        try { sample(game, rootDir, new File(samplePack), new File(sampleDump),
                                sampleVersion, sampleOld, sampleN, sampleFirst, procs); }
                        finally {
                            // isHeld guards the release, because the timeout may already have
                            // dropped the lock.
                            if (wake != null && wake.isHeld()) { wake.release(); }
                        }
                        // The return still runs the outer finally block, so a sample also removes
                        // the marker, releases the lock and stops the service.
                        return;
                    }
                    if (seedDump != null) {
                        // A seeding failure is logged, and the build still runs.
                        try { seed(game, rootDir, new File(seedDump), seedVersion, procs); }
                        catch (IOException | RuntimeException e) { Log.w(TAG, "starter set not seeded", e); }
                    }
                    build(game, rootDir, budget, procs, kept, verify);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "layer build failed", e);
                }
            } finally {
                // The heartbeat is stopped before the marker is deleted, so no touch follows the
                // deletion. stopSelf() without an id stops the service whatever requests came
                // later.
                if (beat != null) { beat.interrupt(); }
                buildMarker.delete();
                working = false;
                PackLock.endLayer();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }, "nxlayer").start();
        return START_NOT_STICKY;
    }

    /**
     * Does nothing while a worker runs. stopSelf(startId) stops the service only if startId is the
     * latest start request.
     */
    private void end(int startId) {
        if (working) { return; }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf(startId);
    }

    /**
     * Runs as a foreground service with a visible notification; false when
     * that is not possible.
     */
    private boolean foreground() {
        // Any RuntimeException, such as the system refusing a foreground start from the
        // background, turns into false rather than crashing the service.
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Checking shaders", NotificationManager.IMPORTANCE_LOW));
            Notification note = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_aoi_monochrome).setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_PROGRESS)
                    .setContentTitle("Checking shaders")
                    .setContentText("A quick check of the shaders after an update")
                    .build();
            startForeground(NOTE, note,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "sampled keep: no foreground: " + e);
            return false;
        }
    }

    /**
     * The system calls this when the foreground service's time limit for its type runs out. It
     * does what Stop does, and also leaves the foreground and stops the service.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        sampleStop = true;
        PackEngine engine = sampleEngine;
        if (engine != null) { engine.interrupt(); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Leaves the reason for a refusal, when a sample was asked for. */
    private static void refused(Intent intent, String root, String reason) {
        // Build requests leave no note.
        if (intent.getStringExtra(EXTRA_SAMPLE_OLD) == null) { return; }
        try {
            File dir = new File(root);
            dir.mkdirs();
            // The file holds one word (other, calm or busy), and each refusal overwrites it.
            Files.write(new File(dir, REFUSED).toPath(), reason.getBytes(StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "no refusal note: " + e);
        }
    }

    /**
     * Compiles the starter set from the game's first list
     * (dm/games/&lt;id&gt;/shader_first.tsv), once per root, recorded by the
     * .seeded marker.
     */
    private void seed(String game, File rootDir, File dump, String version,
            int procs) throws IOException {
        // A simulated engine skips seeding entirely.
        PackEngine engine = PackEngine.create(this);
        if (engine.simulated()) { return; }
        File first = new File(PackNative.repo(), "dm/games/" + game + "/shader_first.tsv");
        File seeded = new File(rootDir, ".seeded-19662e4c4a25");
        // Seeding is skipped when the game has no first list, when this root is already seeded, or
        // when a Prepare job has asked for the layer lock.
        if (!first.isFile() || seeded.exists() || PackLock.layerStopAsked()) { return; }
        long ver;
        // A missing version counts as 0; a non-numeric one skips seeding without any log.
        try { ver = Long.parseLong(version == null ? "0" : version.trim()); }
        catch (NumberFormatException e) { return; }
        String nup = "";
        if (Nup.picked(dump)) {
            try {
                // One descriptor is opened per absolute dump path and cached under the map's lock,
                // so later seeds and samples reuse it. The value passed on is "fd:path", for
                // example "57:/data/dump".
                synchronized (nupFds) {
                    ParcelFileDescriptor fd = nupFds.get(dump.getAbsolutePath());
                    if (fd == null) { nupFds.put(dump.getAbsolutePath(),
                            fd = PickedNup.descriptor(this, dump)); }
                    nup = fd.getFd() + ":" + dump.getAbsolutePath();
                }
            } catch (IOException e) { Log.w(TAG, "starter set: " + e.getMessage()); return; }
        }
        // Each job sets its own variables before run. Seeding sets J to 1 and sets neither XLATE
        // nor the proc counts.
        PackEngine.setenv("DM_GAME", game);
        PackEngine.setenv("J", "1");
        PackEngine.setenv("DM_NUP_FD", nup);
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        PackEngine.setenv("DM_PACKER_COMMIT", "fbda687187bd");
        rootDir.mkdirs();
        long started = System.currentTimeMillis();
        // Runs the script with its arguments, writes its output to seed.log and returns the exit
        // code.
        int code = engine.run("dm/gfx/tools/shader_seed.py", new String[]{
                "--game", game, "--root", rootDir.getPath(), "--first", first.getPath(),
                "--romfs", DumpCheck.versionPath(dump, ver, "romfs"),
                "--main", DumpCheck.versionPath(dump, ver, "exefs/main")},
                new File(rootDir, "seed.log").getPath());
        Log.i(TAG, "shader_seed.py: exit " + code + " in "
                + (System.currentTimeMillis() - started) / 1000 + " s (log "
                + new File(rootDir, "seed.log") + ")");
        // The marker is written only on exit 0, so a failed seed is tried again on the next build.
        if (code == 0) {
            try {
                seeded.createNewFile();
            } catch (IOException e) { /* without the marker the seeding runs again */ }
        }
    }

    /**
     * Samples an old build's shaders with shader_sample.py; a fresh result
     * file lets the work directory go.
     */
    private void sample(String game, File rootDir, File samplePack, File sampleDump,
            String version, String oldBuild, int n, int first,
            int procs) throws IOException {
        // Returns quietly on a simulated engine, an unreadable version, an unknown game profile or
        // a pending Prepare job; no result file is written, so the work directory stays.
        PackEngine engine = PackEngine.create(this);
        if (engine.simulated()) { return; }
        long ver;
        try { ver = Long.parseLong(version == null ? "0" : version.trim()); }
        catch (NumberFormatException e) { return; }
        Profile profile = Profile.of(game);
        if (profile == null) { return; }
        if (PackLock.layerStopAsked()) { return; }
        String nup = "";
        // Same descriptor cache as in seed. An IOException here is not caught locally, so it
        // reaches the worker's catch block and is logged as a failed build.
        if (Nup.picked(sampleDump)) {
            synchronized (nupFds) {
                ParcelFileDescriptor fd = nupFds.get(sampleDump.getAbsolutePath());
                if (fd == null) { nupFds.put(sampleDump.getAbsolutePath(),
                        fd = PickedNup.descriptor(this, sampleDump)); }
                nup = fd.getFd() + ":" + sampleDump.getAbsolutePath();
            }
        }
        PackEngine.setenv("DM_GAME", game);
        PackEngine.setenv("J", "1");
        PackEngine.setenv("DM_NUP_FD", nup);
        PackEngine.setenv("XLATE", "libdmsh_xlate.so");
        PackEngine.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
        PackEngine.setenv("DMSH_VK_XLATE_J", Integer.toString(procs));
        PackEngine.setenv("DMSH_VK_PROCS", Integer.toString(procs));
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        PackEngine.setenv("DM_PACKER_COMMIT", "fbda687187bd");
        rootDir.mkdirs();
        // This is the last point where a Stop stops the sample before it starts; after it, Stop
        // has to interrupt the engine.
        if (sampleStop) { Log.i(TAG, "sampled keep: stopped before it started"); return; }
        long started = System.currentTimeMillis();
        // Published so that Stop or onTimeout can interrupt the run; the finally block clears it
        // even when run throws.
        sampleEngine = engine;
        int code;
        try {
            code = engine.run("dm/gfx/tools/shader_sample.py", new String[]{
                    "--game", game, "--pack", samplePack.getPath(), "--old", oldBuild,
                    "--abi", "4fbeb79f5ab7", "--same-abis",
                    "228b73bd10f6",
                    "--inputs", profile.shaderInputs, "--work", rootDir.getPath(),
                    "--romfs", DumpCheck.versionPath(sampleDump, ver, "romfs"),
                    "--main", DumpCheck.versionPath(sampleDump, ver, "exefs/main"),
                    "--n", Integer.toString(n), "--first", Integer.toString(first)},
                    new File(rootDir, "sample.log").getPath());
        } finally {
            sampleEngine = null;
        }
        // Exit 0 means accepted, 10 means differences, 12 or 130 mean stopped with no verdict, and
        // any other code means not kept.
        Log.i(TAG, "shader_sample.py: exit " + code + " in "
                + (System.currentTimeMillis() - started) / 1000 + " s ("
                + (code == 0 ? "accepted" : code == 10 ? "differences, not accepted"
                : code == 12 || code == 130 ? "stopped, no verdict" : "not kept") + ")");
        // Copies the script's last "sampled keep: " line into the app log.
        String keep = LayerPending.lastLineWith(new File(rootDir, "sample.log"), "sampled keep: ");
        if (keep != null) { Log.i(TAG, keep); }
        // A result file written by this run means the work directory is no longer needed.
        File result = ShaderLibs.sampleResultFile(samplePack, "19662e4c4a25");
        // The 2000 ms slack allows for coarse file times. With started at 100000, a result
        // modified at 98500 counts as fresh; one modified at 97000 does not, and the directory
        // stays.
        if (result.isFile() && result.lastModified() >= started - 2000) {
            deleteTree(rootDir);
        }
    }

    /** Deletes a directory and everything under it. */
    private static void deleteTree(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) {
            for (File kid : kids) { deleteTree(kid); }
        }
        dir.delete();
    }

    /**
     * Runs shader_layer.py over the root with the byte budget and writes its output to layer.log;
     * a simulated engine returns at once.
     */
    private void build(String game, File rootDir, long budget, int procs,
                       String kept, boolean verify) throws IOException {
        PackEngine engine = PackEngine.create(this);
        if (engine.simulated()) { return; }
        PackEngine.setenv("DM_GAME", game);
        PackEngine.setenv("XLATE", "libdmsh_xlate.so");
        PackEngine.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
        PackEngine.setenv("DMSH_VK_XLATE_J", Integer.toString(procs));
        PackEngine.setenv("DMSH_VK_PROCS", Integer.toString(procs));
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        PackEngine.setenv("DM_PACKER_COMMIT", "fbda687187bd");

        File log = new File(rootDir, "layer.log");
        rootDir.mkdirs();
        // A Prepare job that asked for the layer lock goes first.
        if (PackLock.layerStopAsked()) {
            Log.i(TAG, "layer build not started: a Prepare job starts");
            return;
        }
        long started = System.currentTimeMillis();
        // For example: --game G --root R --build --max-bytes 2147483648 --kept K --verify.
        // --verify is added only together with --kept.
        List<String> args = new ArrayList<>(Arrays.asList(
                "--game", game, "--root", rootDir.getPath(), "--build",
                "--max-bytes", Long.toString(budget)));
        if (kept != null) {
            args.add("--kept"); args.add(kept);
            if (verify) { args.add("--verify"); }
        }
        int code = engine.run("dm/gfx/tools/shader_layer.py", args.toArray(new String[0]),
                log.getPath());
        Log.i(TAG, "shader_layer.py: exit " + code + " in "
                + (System.currentTimeMillis() - started) / 1000 + " s (log " + log + ")");
        // Logs the timing summary taken from the end of layer.log, when it has one.
        String timing = LayerPending.lastTiming(log);
        if (timing != null) { Log.i(TAG, timing); }
    }

    /**
     * Binding is not offered; the service only runs through start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
