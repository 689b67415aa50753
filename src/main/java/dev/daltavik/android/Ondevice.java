package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Prepares a game's pack on the device from a dump: the progress panel on the game list,
 * the dialogs that start, resume or adopt a job, and the background shader sampling queue.
 */
final class Ondevice {
    static final int PICK_DUMP = 100;
    static final int ASK_NOTIFY = 101;

    /** Tile states for the game card. */
    static final int TILE_RUNNING = 0, TILE_QUEUED = 1, TILE_PAUSED = 2, TILE_FAILED = 3, TILE_DONE = 4;

    private static final long SAMPLE_BEAT_MS = 2000L;
    private static final long SAMPLE_PLAY_HOLD_MS = 20000L;
    private static final long SAMPLE_START_GRACE_MS = 15000L;

    private static Panel panel;

    // Dumps already tried this session, so an automatic update is not retried on every
    // refresh of the game list.
    private static final Set<String> autoTried = new HashSet<>();

    // The shared shader sampling queue: one run at a time, held back while a game runs or
    // the device is busy.
    private static final SampleQueue SAMPLES = new SampleQueue();
    private static final Map<String, SampleItem> sampleItems = new ConcurrentHashMap<>();
    private static final Handler sampleUi = new Handler(Looper.getMainLooper());
    private static long sampleStartedAt;      // elapsed time of the last start (grace window)
    private static long sampleStartedWall;
    private static boolean sampleSeen;        // the run was seen building at least once
    private static boolean sampleResuming;
    private static String sampleHold = "";    // why the queue waits, in words
    private static long sampleNotBefore;      // start backoff after a failed start
    private static Context sampleCtx;
    private static String sampleStopping;     // pack path whose stop is in flight

    // Known-transition moves in flight and already tried this run, keyed by pack path.
    private static final Set<String> knownRunning = java.util.Collections.newSetFromMap(
        new ConcurrentHashMap<>());
    private static final Set<String> knownTried = java.util.Collections.newSetFromMap(
        new ConcurrentHashMap<>());

    private Ondevice() {}

    /** Attach a new panel to the activity, detaching the previous one. */
    static void attach(MainActivity main) {
        // Detaching the old panel clears its keep-screen flag, stops its ticks and unbinds it
        // before the new one takes over.
        if (panel != null) panel.detach();
        panel = new Panel(main);
    }

    /** Check a dump and offer to prepare it. */
    static void prepare(MainActivity main, File dump, boolean rewriteCode) {
        if (panel == null || panel.activity != main) return;
        panel.picked(dump, false, null, rewriteCode);
    }

    /** How many shader translations a pack would still need. */
    static int deltaShaders(File packDir, String titleId) {
        return Pack.deltaShaders(packDir, titleId);
    }

    /** The shader sentence for a pack: up to date, a delta, or the whole set. */
    static String shadersText(File packDir, String titleId) {
        int missing = deltaShaders(packDir, titleId);
        Profile p = Profile.of(titleId);
        // Zero missing means up to date. A positive count with a profile gives the delta. A
        // negative count, or no profile, falls back to the whole set. Example: 12,000 total with
        // 300 missing reads "300 new, 11,700 reused".
        if (missing == 0) return Tx.s(R.string.prepare_shaders_up_to_date_nothing_2);
        if (missing > 0 && p != null)
            return String.format(Locale.getDefault(), "Translating %,d new shaders (the other %,d are reused; %s, in the background).",
                missing, p.shaderTotal - missing, ShaderLibs.minutesText(missing));
        return new StringBuilder().append(Tx.s(R.string.prepare_translating_shaders_from_your_dump))
            .append(p != null ? ShaderLibs.minutesText(p.shaderTotal)
                : Tx.s(R.string.prepare_about_20_35_minutes)).append(Tx.s(R.string.prepare_in_the_background)).toString();
    }

    /**
     * A dump with a pack beside it that still has shaders to prepare: start that in the
     * background, once per dump and session, unless a sampled keep takes care of it or the
     * update is optional.
     */
    static void autoUpdate(MainActivity main, File dump, File packDir, String titleId) {
        if (panel == null || panel.activity != main || panel.alive()) return;
        if (sampledKeep(main, dump, packDir, titleId)) return;
        // The one-per-session mark is taken only after the delta is known. A pack whose shader
        // count cannot be told (negative) is not marked and is checked again on the next refresh.
        if (deltaShaders(packDir, titleId) < 0 || !autoTried.add(dump.getPath())) return;
        if (Pack.shaderUpdateOptional(packDir, titleId, Prefs.layerEnv(main, titleId))) return;
        panel.picked(dump, true, packDir, false, true);
    }

    static File sampleWork(File pack) { return new File(pack, "shaders/.sample-work"); }

    static boolean sampling(File pack) {
        return SAMPLES.active(pack.getPath()) || knownRunning.contains(pack.getPath())
            || LayerPending.building(sampleWork(pack), System.currentTimeMillis());
    }

    static boolean sampleAny() { return SAMPLES.any(); }

    /** A signature that changes with the queue's progress: the list refreshes on it. */
    static String sampleSignature() { return SAMPLES.signature(); }

    static final class SampleView {
        final String text;     // the state line on the library card
        final String detail;   // a quiet second line, may be empty
        final int bar;         // progress 0..1000, 0 when nothing runs
        final boolean running;
        SampleView(String text, String detail, int bar, boolean running) {
            this.text = text; this.detail = detail; this.bar = bar; this.running = running;
        }
    }

    /** The library card's sampling line for one pack, or null when it neither runs nor waits. */
    static SampleView sampleView(File pack) {
        String p = pack.getPath();
        if (SAMPLES.isRunning(p)) {
            SampleQueue.Progress pr = sampleProgress(pack);
            // Before progress.json exists, the last "seed " line of sample.log stands in for
            // progress.
            if (pr == null) pr = SampleQueue.parseSeedLine(
                LayerPending.lastLineWith(new File(sampleWork(pack), "sample.log"), "seed "));
            return new SampleView(SampleQueue.runningText(pr, sampleResuming),
                "", SampleQueue.bar(pr), true);
        }
        int ahead = SAMPLES.ahead(p);
        // Negative means the pack is neither running nor queued.
        if (ahead < 0) return null;
        long now = System.currentTimeMillis();
        File work = sampleWork(pack);
        long backoff = SampleQueue.backoffLeft(SampleQueue.interruptedAt(work), now);
        String text = SampleQueue.waitingText(ahead, new File(work, "resume.json").isFile());
        // A backoff note wins. Otherwise the hold reason is shown only for the pack next in line,
        // or when nothing runs, so other waiting cards stay quiet.
        String detail = !SampleQueue.backoffText(backoff).isEmpty() ? SampleQueue.backoffText(backoff)
            : (ahead == 0 || SAMPLES.running() == null) ? sampleHold : "";
        return new SampleView(text, detail, 0, false);
    }

    private static SampleQueue.Progress sampleProgress(File pack) {
        try {
            return SampleQueue.parse(new String(Files.readAllBytes(
                new File(sampleWork(pack), "progress.json").toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) { return null; }
    }

    private static String sampleApk() { return "0.1.0-beta.2-fbda687187bd"; }

    private static void recordSkip(File pack, String cause) {
        SampleQueue.Progress pr = sampleProgress(pack);
        SampleQueue.writeSkip(pack, "19662e4c4a25", cause, System.currentTimeMillis(), sampleApk(),
            pr == null ? 0 : pr.done, pr == null ? 0 : pr.total);
    }

    /**
     * Keep a finished pack whose shaders can be sampled in the background: queue the
     * sampling run and return whether the pack is taken care of.
     */
    static boolean sampledKeep(Context ctx, File dump, File packDir, String titleId) {
        if (Profile.of(titleId) == null || !isDump(dump)) return false;
        // A known-transition move left unfinished by a stop is finished first.
        if (new File(packDir, "shaders/.known-19662e4c4a25").isDirectory()) {
            boolean recovered = ShaderLibs.knownRecover(packDir, "19662e4c4a25", System.currentTimeMillis());
            // The move is attempted on every keep, before the candidate is chosen, so a stopped
            // move is never left half done. The log gives the reason when it cannot be finished.
            Log.i("daltavik", "sampled keep: known transition: "
                + (recovered ? "a move left by a stop is finished" : ShaderLibs.knownWhy));
        }
        File cand = Pack.sampledKeepCandidate(packDir, titleId, Prefs.layerEnv(ctx, titleId));
        if (cand == null) return false;
        String path = packDir.getPath();
        if (knownKeep(ctx, packDir, cand)) return true;
        if (LayerPending.selfPackage == null) LayerPending.selfPackage = ctx.getPackageName();
        // A build already running outside the queue needs no queue entry of its own.
        if (LayerPending.building(sampleWork(packDir), System.currentTimeMillis()) && !SAMPLES.active(path))
            return true;
        SampleQueue q = SAMPLES;
        // A pack already tried or cancelled this run, or one with a skip that still holds, is left
        // alone, and the caller may fall back to other handling.
        if (q.tried(path) || q.cancelled(path)) return false;
        if (SampleQueue.skipped(packDir, "19662e4c4a25", sampleApk(), System.currentTimeMillis())) return false;
        sampleItems.put(path, new SampleItem(dump, packDir, titleId));
        q.enqueue(path);
        samplePump(ctx);
        // True only when the enqueued pack is active after the pump. A pack merely waiting in the
        // queue returns false.
        return q.active(path);
    }

    /** Move a library in from a known transition on a background thread, once per pack and run. */
    private static boolean knownKeep(Context ctx, File packDir, File cand) {
        String path = packDir.getPath();
        // While a move runs for this pack, it counts as handled and no second move starts.
        if (knownRunning.contains(path)) return true; // one move at a time
        ShaderLibs.Header h = ShaderLibs.header(cand);
        // knownTried.add is reached only after the header and transition checks pass. An
        // unreadable or unknown library does not use up the one try per pack and run.
        if (h == null || !ShaderLibs.knownTransition("65883461079b", h.vkChain) || !knownTried.add(path))
            return false;
        knownRunning.add(path);
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            String seed;
            try {
                seed = ShaderLibs.knownKeep(packDir, cand, "19662e4c4a25", "4fbeb79f5ab7", "c87c663335cf",
                    "65883461079b", System.currentTimeMillis());
            } finally {
                // Cleared in finally, so a throwing move does not leave the pack marked as moving
                // for the rest of the run.
                knownRunning.remove(path);
            }
            Log.i("daltavik", "sampled keep: known transition " + h.vkChain
                + " to 19662e4c4a25" + (seed != null ? ": library v-" + seed + " moved in, no check"
                    : ": not moved (" + ShaderLibs.knownWhy + "; the sampled check decides)"));
            // The toast is posted to the main thread with the application context, because this
            // thread may outlive the activity.
            if (seed != null) sampleUi.post(() -> Toast.makeText(app,
                "Shaders up to date", Toast.LENGTH_SHORT).show());
        }, "nxknown").start();
        return true;
    }

    /** One pump moves the shared queue and schedules the next beat while there is work. */
    private static void samplePump(Context ctx) {
        sampleCtx = ctx.getApplicationContext();
        // Removing any pending beat first keeps a single chain of SAMPLE_RUN posts, however often
        // the pump is called from outside.
        sampleUi.removeCallbacks(SAMPLE_RUN);
        // The beat stops when the queue is empty and no stop is in flight. The next enqueue, skip
        // or game start calls the pump again.
        if (!SAMPLES.any() && sampleStopping == null) return;
        try {
            sampleStep(sampleCtx);
        } catch (RuntimeException e) {
            // keep pumping: one bad tick must not wedge the queue
            Log.w("daltavik", "sampled keep queue: " + e);
        }
        sampleUi.postDelayed(SAMPLE_RUN, SAMPLE_BEAT_MS);
    }

    private static final Runnable SAMPLE_RUN = () -> samplePump(sampleCtx);

    private static boolean sampleAlive(SampleItem it) {
        return LayerPending.building(sampleWork(it.pack), System.currentTimeMillis())
            || SystemClock.elapsedRealtime() - sampleStartedAt < SAMPLE_START_GRACE_MS;
    }

    private static void sampleStep(Context ctx) {
        boolean game = gameRunning(ctx);
        // While a stop is in flight nothing else moves. The queue waits until the stopped build is
        // no longer seen building, so two runs never overlap.
        if (sampleStopping != null) {
            SampleItem it = sampleItems.get(sampleStopping);
            if (it != null && LayerPending.building(sampleWork(it.pack), System.currentTimeMillis())) return;
            sampleStopping = null; // the stop landed or the build is gone
        }
        SampleQueue q = SAMPLES;
        String live = q.running();
        if (live != null) {
            SampleItem it = sampleItems.get(live);
            // A running game always wins: the live sample is told to stop, and the queue reports
            // which pack yields.
            if (game) { stopSample(ctx, q.playTakesLead()); return; }
            if (it == null) { q.ended(live); return; }
            if (LayerPending.building(sampleWork(it.pack), System.currentTimeMillis())) sampleSeen = true;
            // A run counts as ended only when no build is seen and the 15 s start grace has
            // passed. This covers a service that has not yet written its building marker.
            if (!sampleAlive(it)) sampleEnded(ctx, live, it);
            return;
        }
        // nothing runs: start the next run when the device is calm
        boolean building = false;
        for (SampleItem it2 : sampleItems.values())
            building |= LayerPending.building(sampleWork(it2.pack), System.currentTimeMillis());
        // The first argument is how long this process has run, in uptime milliseconds since it
        // started. A calm device, a busy packer, a build still running elsewhere or a pending stop
        // all hold the queue, as does any backoff in sampleNotBefore.
        String hold = SampleQueue.holdReason(SystemClock.uptimeMillis() - android.os.Process.getStartUptimeMillis(),
            game, building || sampleStopping != null || busyNow(),
            LayerWatch.backgroundCalm(ctx), SystemClock.elapsedRealtime(), sampleNotBefore);
        sampleHold = hold == null ? "" : holdText(hold);
        if (hold != null) return;
        long now = System.currentTimeMillis();
        // Only items whose interruption backoff has run out may start. An item without a
        // SampleItem is accepted, so that it reaches the null check below and is ended instead of
        // staying queued.
        String next = q.startNext(key -> {
            SampleItem j = sampleItems.get(key);
            return j == null || SampleQueue.backoffLeft(SampleQueue.interruptedAt(sampleWork(j.pack)), now) == 0;
        });
        if (next == null) return;
        SampleItem it = sampleItems.get(next);
        File cand = it == null ? null
            : Pack.sampledKeepCandidate(it.pack, it.titleId, Prefs.layerEnv(ctx, it.titleId));
        if (cand == null) { q.ended(next); return; }
        startSample(ctx, next, it, cand);
    }

    private static boolean busyNow() { return panel != null && panel.alive(); }

    private static String holdText(String hold) {
        // A hold reason without a text here shows no detail line.
        return hold.equals("a game runs") ? "Waits for the game to end"
            : hold.equals("the battery is low") ? "Waits for the battery"
            : hold.equals("the packer is busy") ? "Waits for the other job" : "";
    }

    private static void startSample(Context ctx, String packPath, SampleItem it, File cand) {
        File work = sampleWork(it.pack);
        work.mkdirs();
        // Stale progress and refusal files are removed before the start, so sampleView and
        // sampleEnded only judge this attempt.
        new File(work, "progress.json").delete();
        new File(work, "refused.txt").delete(); // a fresh attempt is not judged by an old refusal
        try {
            Intent i = new Intent(ctx, LayerService.class)
                .putExtra("game", it.titleId).putExtra("root", work.getPath())
                .putExtra("sample_old", cand.getParentFile().getName().substring(2))
                .putExtra("sample_pack", it.pack.getPath())
                .putExtra("sample_dump", it.dump.getPath())
                .putExtra("sample_version", Pack.read(it.pack).version)
                .putExtra("sample_n", ShaderLibs.sampleSize(Prefs.layerEnv(ctx, it.titleId)))
                .putExtra("sample_first", ShaderLibs.sampleFirst(Prefs.layerEnv(ctx, it.titleId)))
                .putExtra("procs", 1).putExtra("warm_ok", true);
            sampleStartedAt = SystemClock.elapsedRealtime();
            sampleStartedWall = System.currentTimeMillis();
            sampleSeen = false;
            sampleResuming = new File(work, "resume.json").isFile();
            ctx.startForegroundService(i);
        } catch (IllegalStateException e) {
            // the service may not be started right now: not counted as a failed start
            SAMPLES.startFailed(packPath, false);
            sampleNotBefore = SystemClock.elapsedRealtime() + 30000L;
        } catch (IOException | RuntimeException e) {
            // Other start errors count. When the queue says the pack has failed too often, a skip
            // file is written so it is not queued again.
            if (SAMPLES.startFailed(packPath, true)) recordSkip(it.pack, "failed");
            sampleNotBefore = SystemClock.elapsedRealtime() + 30000L;
        }
    }

    /**
     * A run counts as finished when a library exists or when any ".sample-*.json" under shaders
     * was written since the start. 2000 ms of slack allows for coarse file times. Example: a start
     * at wall time 100000 accepts files stamped 98000 or later.
     */
    private static void sampleEnded(Context ctx, String packPath, SampleItem it) {
        // a library or fresh sample files count as a finished run
        boolean finished = Pack.libraryOf(it.pack) != null;
        File[] sampleFiles = new File(it.pack, "shaders").listFiles(
            (d, n) -> n.startsWith(".sample-") && n.endsWith(".json"));
        if (sampleFiles != null) for (File p : sampleFiles)
            finished |= p.lastModified() >= sampleStartedWall - 2000;
        if (sampleSeen || finished) {
            SAMPLES.ended(packPath);
            if (Pack.libraryOf(it.pack) != null)
                Toast.makeText(ctx, "Shaders up to date", Toast.LENGTH_SHORT).show();
            return;
        }
        // ended without a trace: a refusal by a device gate is not counted as a failure
        String word = null;
        try {
            word = new String(Files.readAllBytes(
                new File(sampleWork(it.pack), "refused.txt").toPath()), StandardCharsets.US_ASCII)
                .trim();
        } catch (IOException | RuntimeException e) { }
        // A refusal whose word is "busy" or "calm" is a device gate, not a failure of the pack. It
        // is passed as not counted, so it does not move the pack toward a recorded skip.
        boolean deviceGate = word != null && (word.equals("busy") || word.equals("calm"));
        if (SAMPLES.startFailed(packPath, !deviceGate)) recordSkip(it.pack, "failed");
        sampleNotBefore = SystemClock.elapsedRealtime() + 30000L;
    }

    private static void stopSample(Context ctx, String yielding) {
        if (yielding == null) return;
        sampleStopping = yielding;
        try {
            ctx.startService(new Intent(ctx, LayerService.class).putExtra("sample_stop", true));
        } catch (RuntimeException e) { } // the next tick checks again
    }

    /** A game starts: the running sample stops and the queue holds off for a while. */
    static void playTakesLead(Context ctx) {
        sampleCtx = ctx.getApplicationContext();
        SampleQueue q = SAMPLES;
        String yielding = q.playTakesLead();
        // A game start holds the whole queue for 20 s, even when nothing was running.
        sampleNotBefore = SystemClock.elapsedRealtime() + SAMPLE_PLAY_HOLD_MS;
        if (yielding != null) stopSample(sampleCtx, yielding);
        if (q.any()) samplePump(sampleCtx);
    }

    static boolean sampleSkipHolds(File pack) {
        return SampleQueue.skipped(pack, "19662e4c4a25", sampleApk(), System.currentTimeMillis());
    }

    /** Retry a skipped pack: clears the skip file and the queue's marks, then the normal enqueue path. */
    static void sampleAgain(Context ctx, File dump, File pack, String titleId) {
        // The skip file and the queue's tried or cancelled mark go first; otherwise sampledKeep
        // would find the skip still holding and not enqueue.
        SampleQueue.skipFile(pack, "19662e4c4a25").delete();
        SAMPLES.again(pack.getPath());
        sampledKeep(ctx, dump, pack, titleId);
    }

    /** Skip sampling for this pack, stopping it if it runs. */
    static void sampleSkip(Context ctx, File pack) {
        String path = pack.getPath();
        recordSkip(pack, "skip");
        // A stop is sent only when cancel reports that this pack was the one running.
        if (SAMPLES.cancel(path)) stopSample(ctx.getApplicationContext(), path);
        samplePump(sampleCtx = ctx.getApplicationContext());
    }

    /**
     * Rewrite the pack's game code in the background, once per dump and session, and never
     * while a game is running.
     */
    static boolean autoCodeUpdate(MainActivity main, File dump, File packDir) {
        if (panel == null || panel.activity != main || panel.alive()) return false;
        if (gameRunning(main)) return false;
        // The "code:" prefix keeps code updates apart from shader updates of the same dump in the
        // shared set.
        if (!autoTried.add("code:" + dump.getPath())) return false;
        panel.picked(dump, true, packDir, true, true);
        return true;
    }

    static boolean codeUpdateTried(File dump) { return autoTried.contains("code:" + dump.getPath()); }

    /** Whether this pack was made by the app: its mark, or a job of ours on the dump that owns it. */
    static boolean ownPack(File dump, File packDir, String titleId) {
        try {
            if (Pack.read(packDir).madeByApp()) return true;
            File jobFile = Job.fileOf(DumpCheck.workOf(dump, titleId));
            if (jobFile.isFile()) {
                Job j = Job.read(jobFile);
                if (j.ownsPack() && GameList.samePath(j.pack().getPath(), packDir.getPath()))
                    return true;
            }
        } catch (IOException | RuntimeException ignored) { }
        return false;
    }

    private static boolean gameRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> ps =
            am == null ? null : am.getRunningAppProcesses();
        // A game runs when any process named with the ":game" suffix is listed.
        if (ps != null) for (ActivityManager.RunningAppProcessInfo p : ps)
            if (p.processName.endsWith(":game")) return true;
        return false;
    }

    static boolean busy(MainActivity main) {
        return panel != null && panel.activity == main && panel.alive();
    }

    /** The job for this game's card: the panel's, else the remembered one, when it matches the game. */
    static Job cardJob(MainActivity main, Game g) {
        Job j = panel != null && panel.activity == main ? panel.job : null;
        if (j == null) {
            File f = Job.remembered(main);
            if (f != null) {
                try { j = f.isFile() ? Job.read(f) : null; }
                catch (IOException e) { j = null; }
            }
        }
        return j != null && GameList.samePath(g.gameDir, j.dump().getPath())
            && GameList.samePath(g.packDir, j.pack().getPath()) ? j : null;
    }

    static boolean isDump(File folder) { return Pack.isDump(folder); }

    static void resume(MainActivity main) {
        if (panel != null && panel.activity == main) panel.resume();
    }

    static void pause(MainActivity main) {
        if (panel != null && panel.activity == main) panel.pause();
    }

    /** Whether the panel is on screen right now. */
    static boolean showing() { return panel != null && panel.view.getVisibility() == View.VISIBLE; }

    /** Open the manage sheet for the current job. */
    static void manageJob(MainActivity main) {
        if (panel != null && panel.activity == main) panel.manage();
    }

    /** The shown job's progress, -1 when no job is shown. */
    static float progress() {
        Job j = panel != null && panel.view.getVisibility() == View.VISIBLE ? panel.job : null;
        return j == null ? -1f : (float) j.overall();
    }

    /** The shown job's state for the library card (TILE_* codes above). */
    static int tileState() {
        Job j = panel != null && panel.view.getVisibility() == View.VISIBLE ? panel.job : null;
        // Without a shown job the tile reads as running.
        if (j == null) return TILE_RUNNING;
        String st = j.state();
        boolean alive = panel.alive();
        if ("failed".equals(st)) return TILE_FAILED;
        if ("done".equals(st)) return TILE_DONE;
        if ("paused".equals(st) && !alive) return TILE_PAUSED;
        // A job saved as running whose service is gone waits as queued.
        if ("pending".equals(st) || (!alive && "running".equals(st))) return TILE_QUEUED;
        return TILE_RUNNING;
    }

    /** The panel's status line. */
    static String progressLine() {
        return panel == null ? "" : panel.status.getText().toString();
    }

    static String jobName() { return panel != null && panel.job != null ? panel.job.name() : ""; }

    static File jobDump() { return panel != null && panel.job != null ? panel.job.dump() : null; }

    static boolean sheetShowing() { return sheetDialog != null && sheetDialog.isShowing(); }

    static void closeSheet() { if (sheetDialog != null && sheetDialog.isShowing()) sheetDialog.dismiss(); }

    /** The sheet that hosts the panel's view while it is open. */
    private static AlertDialog sheetDialog;

    /** Show the panel in a bottom sheet; dismissing the sheet releases the panel's view. */
    static void sheet(MainActivity main) {
        if (panel == null || panel.activity != main || panel.view.getVisibility() != View.VISIBLE) return;
        closeSheet();
        View body = panel.view;
        // A view can have only one parent, so the panel's view is taken off the card before it
        // moves into the sheet.
        if (body.getParent() instanceof ViewGroup) ((ViewGroup) body.getParent()).removeView(body);
        LinearLayout sheetRoot = new LinearLayout(main);
        sheetRoot.setOrientation(LinearLayout.VERTICAL);
        ScrollView bodyScroll = new ScrollView(main);
        bodyScroll.addView(body);
        sheetRoot.addView(bodyScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The array holds the dialog for the close button's lambda, which is created before the
        // dialog exists.
        final AlertDialog[] holder = new AlertDialog[1];
        Button close = Ui.button(main, Tx.s(R.string.common_close), Ui.Kind.QUIET, v -> holder[0].dismiss());
        Ui.add(sheetRoot, close, 8);
        AlertDialog dialog = new PadFocus.Builder(main).setView(sheetRoot).create();
        sheetDialog = dialog;
        holder[0] = dialog;
        dialog.setCanceledOnTouchOutside(true);
        // Dismissing empties the sheet, so the panel's view can be put back on the card.
        sheetDialog.setOnDismissListener(d -> { bodyScroll.removeAllViews(); sheetRoot.removeAllViews(); });
        Window w = sheetDialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(0));
            w.setGravity(Gravity.BOTTOM);
        }
        sheetDialog.show();
    }

    /** Whether the shown panel works on this game's job, matched by dump and pack paths. */
    static boolean shows(Game g) {
        Job j = panel != null && panel.view.getVisibility() == View.VISIBLE ? panel.job : null;
        return j != null && GameList.samePath(g.gameDir, j.dump().getPath()) && GameList.samePath(g.packDir, j.pack().getPath());
    }

    /** Handle the picked dump folder. Returns true when the request was the dump pick. */
    static boolean activityResult(MainActivity main, int request, int result, Intent data) {
        if (request != PICK_DUMP) return false;
        if (result == Activity.RESULT_OK && data != null && data.getData() != null && panel != null
            && panel.activity == main) {
            String dir = PathUtil.treeToPath(data.getData());
            if (dir == null) main.error(Tx.s(R.string.err_folder_not_on_storage, data.getData()));
            else panel.picked(new File(dir), false, null);
        }
        return true;
    }

    /** Triggers from the launching intent: pick a dump, pause the job, or go on anyway. */
    static void fromIntent(MainActivity main, Intent i) {
        // Extras meant for another activity's panel are ignored. With no panel, only the
        // lock-screen flags apply.
        if (panel != null && panel.activity != main) return;
        if (i.getBooleanExtra("show_when_locked", false)) {
            main.setShowWhenLocked(true);
            main.setTurnScreenOn(true);
            main.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        String dump = i.getStringExtra("ondevice_dump"), pack = i.getStringExtra("ondevice_pack");
        if (dump != null && panel != null) {
            panel.picked(new File(dump), i.getBooleanExtra("ondevice_start", false),
                pack == null ? null : new File(pack));
        }
        if (i.getBooleanExtra("ondevice_pause", false) && panel != null) {
            panel.pauseJob("adb");
        }
        if (i.getBooleanExtra("ondevice_go_on", false) && panel != null) {
            panel.goOnAnyway("adb");
        }
    }

    /**
     * The progress panel: a card on the game list that follows the pack service while the
     * activity is resumed, and starts, pauses and manages jobs.
     */
    private static final class Panel implements ServiceConnection {
        final MainActivity activity;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Messenger client = new Messenger(new Handler(
            Looper.getMainLooper(), this::onMessage));
        final LinearLayout view, card;
        final TextView tile, head, title, status, detail;
        final ProgressBar bar;
        final View more;           // the "manage" item at the card's top right
        // Error and pause details, tucked away under a details toggle.
        final Ui.Details why;
        final Button go, goOn, anyway, skip;
        final Ui.Action play;
        final Button update;       // the update check offered when the installed app broke the pack

        Messenger service;
        boolean bound, resumed, jobAlive;
        long resumedAt;
        private long oldAt;
        private boolean oldOk;
        Job job;
        private String placedFor;            // dump+pack the card was last placed for
        private boolean userAsked;
        private String metaLine;
        private String needSeen;             // the "needs your tap" state already shown
        private boolean needBase;            // a first show took the baseline
        private boolean screenKept;

        static String addedKey(Job job) {
            return job.file.getPath() + "@" + job.created();
        }

        Panel(MainActivity main) {
            activity = main;
            view = Ui.card(main);
            card = view;
            LinearLayout row = Ui.row(main);
            row.setGravity(Gravity.TOP);
            tile = Ui.tile(main, "", 52);
            row.addView(tile);
            head = Ui.text(main, "", 17, R.color.bn_text, 700);
            head.setMaxLines(2);
            head.setEllipsize(TextUtils.TruncateAt.END);
            title = Ui.small(main, "");
            LinearLayout col = new LinearLayout(main);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(14), 0, dp(4), 0);
            col.addView(head);
            col.addView(title);
            row.addView(col, Ui.weight());
            more = Ui.more(main, Tx.s(R.string.prepare_manage), v -> {
                // A job whose game is on the list gets that game's manage sheet.
                Job j = job;
                Game g = j != null ? listedGame(j) : null;
                if (g != null) main.manageGame(g);
                else manage();
            });
            LinearLayout.LayoutParams morep = (LinearLayout.LayoutParams) more.getLayoutParams();
            morep.leftMargin = dp(8);
            row.addView(more, morep);
            card.addView(row);
            status = Ui.body(main, ""); // live region: accessibility services read progress changes
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            Ui.add(card, status, 10);
            bar = Ui.progress(main);
            bar.setMax(1000);
            Ui.add(card, bar, 10);
            detail = Ui.small(main, "");
            Ui.add(card, detail, 8);
            why = Ui.details(main, "");
            Ui.add(card, why, 4);
            go = Ui.button(main, "", Ui.Kind.TONAL, v -> goOrPause());
            go.setPadding(dp(12), 0, dp(12), 0);
            go.setMinHeight(dp(56));
            go.setMinimumHeight(dp(56));
            play = Ui.action(main, R.drawable.ic_play, Tx.s(R.string.common_play), Ui.Kind.PRIMARY, v -> play());
            Ui.add(card, Ui.pair(main, go, play), 16);
            goOn = Ui.button(main, Tx.s(R.string.prepare_go_on_anyway), Ui.Kind.SOFT, v -> goOnAnyway("launcher"));
            goOn.setVisibility(View.GONE);
            Ui.add(card, goOn, 8);
            anyway = Ui.button(main, Tx.s(R.string.prepare_try_anyway), Ui.Kind.SOFT, v -> tryAnyway());
            anyway.setVisibility(View.GONE);
            Ui.add(card, anyway, 8);
            // canSkip is checked again at the tap, since the state may have changed since the
            // button was shown.
            skip = Ui.button(main, PrepareText.SKIP_SHADERS(), Ui.Kind.SOFT, v -> { if (canSkip(job)) skipShaders(job); });
            skip.setVisibility(View.GONE);
            Ui.add(card, skip, 8);
            update = Ui.button(main, Tx.s(R.string.common_check_for_updates), Ui.Kind.SOFT,
                v -> Updater.checkNow(main));
            update.setVisibility(View.GONE);
            Ui.add(card, update, 8);
            load();
            show();
        }

        int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }

        void detach() { keepScreen(false); pause(); }

        /** Keep the screen on while a job runs and the card is shown. */
        void keepScreen(boolean on) {
            if (on == screenKept) return;
            screenKept = on;
            if (on) activity.getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Log.i("nxpack", "keep screen on while preparing: " + (on ? "on" : "off"));
        }

        void resume() {
            resumed = true;
            resumedAt = SystemClock.elapsedRealtime();
            // Flag 0 binds without creating the service, so the panel connects only while a job's
            // service is already running.
            if (!bound) bound = activity.bindService(
                new Intent(activity, PackService.class), this, 0);
            tick();
        }

        void pause() {
            resumed = false;
            handler.removeCallbacksAndMessages(null);
            if (bound) {
                if (service != null) {
                    // Codes 1 and 2 go to the service with the client messenger, on connect and
                    // before unbinding. Only code 3 comes back.
                    Message m = Message.obtain(null, PackService.MSG_UNREGISTER);
                    m.replyTo = client;
                    try { service.send(m); } catch (RemoteException ignored) { }
                }
                activity.unbindService(this);
                bound = false;
                service = null;
                jobAlive = false;
            }
        }

        void tick() {
            if (!resumed) return;
            // Without a live service, the remembered job is read again from disk each tick.
            if (service == null || !jobAlive) load();
            show();
            // One tick per second while resumed. pause() removes every pending tick.
            handler.postDelayed(this::tick, 1000);
        }

        void load() {
            File f = Job.remembered(activity);
            try { job = f != null && f.isFile() ? Job.read(f) : null; }
            catch (IOException ignored) { }
        }

        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            service = new Messenger(b);
            Message m = Message.obtain(null, PackService.MSG_REGISTER);
            m.replyTo = client;
            try { service.send(m); } catch (RemoteException e) { service = null; }
        }

        @Override public void onServiceDisconnected(ComponentName n) {
            service = null;
            jobAlive = false;
            show();
        }

        /**
         * A dead binding is released and, while resumed, bound again. Otherwise no further
         * connection callbacks arrive.
         */
        @Override public void onBindingDied(ComponentName n) {
            service = null;
            jobAlive = false;
            if (bound) {
                activity.unbindService(this);
                bound = false;
            }
            if (resumed) bound = activity.bindService(new Intent(activity, PackService.class), this, 0);
        }

        boolean onMessage(Message m) {
            if (m.what != PackService.MSG_STATE) return false;
            Bundle d = m.getData();
            // Missing extras become an empty path and "{}". An unparsable job keeps the previous
            // one shown.
            Job p = Job.of(new File(d.getString("file", "")), d.getString("job", "{}"));
            if (p != null) job = p;
            jobAlive = d.getBoolean("alive");
            show();
            return true;
        }

        /** Trust the live run, with a grace window so a just-sent start shows at once. */
        boolean alive() {
            // A grace of 2.5 seconds, not a live report: right after a resume or a start, while no
            // service is connected yet, a job saved as running counts as alive for 2500 ms.
            // Without it the card would flash "paused" or "queued" until the first service message
            // arrives.
            return jobAlive || (service == null
                && SystemClock.elapsedRealtime() - resumedAt < 2500
                && job != null && "running".equals(job.state()));
        }

        /** The state that needs the user's tap: a failed job, or a live job that can go on anyway. */
        static String needsTap(Job j, boolean alive) {
            if ("failed".equals(j.state())) return "failed";
            if (alive && j.canGoOn()) return "goon";
            return null;
        }

        /** Open the sheet when a new state needs a tap; the first show only takes the baseline. */
        private void autoSheet(String seen) {
            // The first show after the card appears only records the state. The sheet opens only
            // when a later show brings a tap-needing state that differs from the one last seen.
            boolean fresh = needBase && seen != null && !seen.equals(needSeen);
            needSeen = seen;
            needBase = true;
            if (!fresh || !resumed || Ondevice.sheetShowing()) return;
            Ondevice.sheet(activity);
        }

        void show() {
            boolean alive = job != null && alive();
            boolean ready = job != null && ready(job);
            // A ready pack goes on the game list, once per job.
            if (ready && !alive && !addedKey(job).equals(Prefs.open(activity, "ondevice")
                    .getString("added", ""))) addGame(job);
            boolean was = view.getVisibility() == View.VISIBLE;
            if (job == null || (ready && listed(job))) {
                keepScreen(false);
                view.setVisibility(View.GONE);
                placedFor = null;
                needSeen = null;
                needBase = false;
                closeSheet();
                if (was) activity.refresh();
                return;
            }
            view.setVisibility(View.VISIBLE);

            // Refresh the list and load the game's icon and meta line when the card appears
            // or moves to another job.
            String key = job.dump().getPath() + "\n" + job.pack().getPath();
            // The key joins dump and pack paths. The icon and meta line are loaded again only when
            // the card appears or switches job.
            if (!was || !key.equals(placedFor)) {
                placedFor = key;
                activity.refresh();
                Ui.tileIcon(tile, null);
                metaLine = null;
                GameMeta.load(job.dump(), m -> {
                    // A late answer for a job the card has since left is dropped.
                    if (!key.equals(placedFor)) return;
                    if (m.icon != null) Ui.tileIcon(tile, m.icon);
                    metaLine = m.line();
                    if (metaLine != null) show();
                });
            }

            String st = job.state();
            String sim = "fake".equals("native") ? "  (simulated engine)" : "";
            head.setText(job.name());
            String initial = job.name().trim();
            // The initial is the first code point, so a character outside the BMP is not cut in
            // half. An empty or blank name shows "?".
            tile.setText(initial.isEmpty() ? "?"
                : initial.substring(0, initial.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
            // A game this app version does not support says so instead of showing progress.
            String miss = Profile.missing(job.titleId(), job.name());
            boolean failed = "failed".equals(st);
            String subPrefix = metaLine != null ? metaLine + " · " : "";
            title.setText(subPrefix + (miss != null ? Tx.s(R.string.common_not_in_this_app_version)
                : "done".equals(st) ? Tx.s(R.string.prepare_prepared)
                : "pending".equals(st) ? Tx.s(R.string.prepare_ready_to_prepare)
                : failed ? Tx.s(R.string.prepare_could_not_prepare)
                : "paused".equals(st) ? Tx.s(R.string.prepare_paused) : Tx.s(R.string.common_preparing)) + (job.tryAnyway() ? Tx.s(R.string.prepare_tried_anyway) : "") + sim);
            status.setText(miss != null ? miss : job.statusText(alive));
            // The bar runs in thousandths: overall 0.4375 gives 438.
            int barPct = (int) Math.round(job.overall() * 1000);
            bar.setProgress(barPct);
            // Integer division reports whole percent: 438 thousandths read "43 percent".
            bar.setStateDescription((barPct / 10) + " percent"); // percent, not the bar's thousandths
            detail.setText(job.detailText());
            bar.setVisibility(miss != null ? View.GONE : View.VISIBLE);
            detail.setVisibility(miss != null ? View.GONE : View.VISIBLE);
            why.set(failed || miss != null ? job.errorDetail() : "");

            // The job runs, or waits paused for a reason other than the user or a timeout.
            boolean running = alive && ("running".equals(st) || "paused".equals(st)
                && !"user".equals(job.reason()) && !"timeout".equals(job.reason()));
            // Nothing to start: an unsupported version, or a failure without a fix.
            boolean unsup = miss != null || (failed && "none".equals(job.fix()));
            // A failure caused by the installed app: only an app update can help.
            boolean apkBroke = failed && !alive && job.brokenApk(Job.installed(activity));
            go.setText(running ? Tx.s(R.string.prepare_pause) : "done".equals(st) && !job.apkChanged() ? Tx.s(R.string.common_prepare_again)
                : failed ? Tx.s(R.string.prepare_retry) : "pending".equals(st) ? Tx.s(R.string.prepare_start) : Tx.s(R.string.prepare_resume));
            // A finished job can be started again only after the installed app changed.
            go.setEnabled(!"done".equals(st) || job.apkChanged());
            // The main button is hidden when nothing can be started, or when only an app update
            // can help.
            go.setVisibility(!unsup && !apkBroke ? View.VISIBLE : View.GONE);
            update.setVisibility(apkBroke && Updater.available(activity) ? View.VISIBLE : View.GONE);
            goOn.setVisibility(alive && job.canGoOn() ? View.VISIBLE : View.GONE);
            anyway.setVisibility(!alive && failed && !unsup && "anyway".equals(job.fix())
                && !job.tryAnyway() ? View.VISIBLE : View.GONE);
            skip.setVisibility(miss == null && !apkBroke && canSkip(job) ? View.VISIBLE : View.GONE);
            keepScreen(running && Prefs.keepScreenPreparing(activity));
            // Play works for a ready pack that is not running, or, before it is ready, when the
            // list already holds a playable copy.
            play.setEnabled(ready && !running || (!ready && playsOld(job)));
            play.setVisibility(unsup ? View.GONE : View.VISIBLE);

            autoSheet(needsTap(job, alive));
        }

        /** Mark the failed job to be tried anyway after a warning, then start it. */
        void tryAnyway() {
            Job j = job;
            if (j == null || alive()) return;
            new PadFocus.Builder(activity).setTitle(Tx.s(R.string.prepare_try_anyway_2))
                .setMessage(PrepareText.ANYWAY_WARNING())
                .setPositiveButton(Tx.s(R.string.prepare_try_anyway_3), (d, w) -> {
                    if (activity.needAccess(j.dump())) return;
                    try {
                        j.tryAnyway(true);
                        j.save();
                    } catch (IOException e) {
                        activity.error(Tx.s(R.string.err_could_not_save_job, e.getMessage()));
                        return;
                    }
                    show();
                    startService(j);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
        }

        /** Whether a playable copy of this game is already on the list. Cached for five seconds. */
        boolean playsOld(Job j) {
            long now = SystemClock.uptimeMillis();
            // Cached for 5000 ms of uptime because show() runs every second and listedGame loads
            // the whole game list.
            if (now - oldAt > 5000) {
                oldAt = now;
                Game oldGame = listedGame(j);
                oldOk = oldGame != null && (Pack.playableLibrary(j.pack(), j.titleId()) != null
                    || Pack.legacyLibrary(j.pack(), j.titleId()) != null || playsOnLayer(j));
            }
            return oldOk;
        }

        /** A finished pack of this game whose shaders the layer builds on demand. */
        boolean playsOnLayer(Job j) {
            try {
                Pack pk = Pack.read(j.pack());
                if (pk.unfinishedModule() == null && pk.titleId.equals(j.titleId())
                    && Pack.shadersOnDemand(j.pack(), j.titleId(),
                        Prefs.layerEnv(activity, j.titleId())))
                    return true;
            } catch (IOException ignored) { }
            return false;
        }

        /**
         * Whether the job may skip its shaders and finish with the code only: the layer
         * covers the game, the job is not running and no playable copy is on the list.
         */
        boolean canSkip(Job j) {
            return j != null && j.canSkipShaders() && !alive()
                && ShaderLibs.layerCovers(j.titleId(), Prefs.layerEnv(activity, j.titleId()))
                && !playsOld(j);
        }

        void skipShaders(Job j) {
            if (activity.needAccess(j.dump())) return;
            try {
                j.codeOnly(true);
                j.save();
            } catch (IOException | RuntimeException e) {
                activity.error(Tx.s(R.string.err_could_not_save_job, e.getMessage()));
                return;
            }
            show();
            startService(j);
        }

        /** The game list's entry of this job, if it has one. */
        Game listedGame(Job j) {
            for (Game g : Game.load(activity))
                if (GameList.samePath(g.gameDir, j.dump().getPath())
                    && GameList.samePath(g.packDir, j.pack().getPath())) return g;
            return null;
        }

        boolean listed(Job j) {
            for (Game g : Game.load(activity))
                if (GameList.samePath(g.gameDir, j.dump().getPath())
                    && GameList.samePath(g.packDir, j.pack().getPath())) return true;
            return false;
        }

        /** Put a ready pack on the game list and say so. */
        void addGame(Job j) {
            // The key is stored before the checks below, so a pack that is already listed,
            // unreadable or simulated is not tried again on every show.
            Prefs.open(activity, "ondevice").edit().putString("added", addedKey(j)).apply();
            if (listed(j)) return;
            Pack p;
            try { p = Pack.read(j.pack()); }
            catch (IOException e) { return; }
            if (p.simulated) return;
            Game g = new Game(j.titleId(), p.name.isEmpty() ? j.name() : p.name,
                j.dump().getPath(), j.pack().getPath());
            Game.put(activity, g);
            // The new pack replaces a differently picked pack for this title.
            String old = Folders.pickedPack(activity, g.titleId);
            // An existing choice of another pack for this title is replaced by the new pack.
            if (old != null && !old.equals(g.packDir)) Folders.pickedPack(activity, g.titleId, g.packDir);
            activity.refresh();
            long[] miss = j.shadersMissing();
            Profile pr = Profile.of(j.titleId());
            Toast.makeText(activity,
                Tx.s(R.string.prepare_name_is_ready, g.name) + (j.codeOnly() ? Tx.s(R.string.prepare_it_builds_shaders_while_you) : "")
                    + (miss[0] > 0 && pr != null ? " " + PrepareText.missingShadersText(miss[0], miss[1], pr.supportedShort()) : ""),
                Toast.LENGTH_LONG).show();
        }

        boolean ready(Job j) {
            // A code-only job is ready without the shader library. The pack must still be finished
            // and match the job's title.
            if (!"done".equals(j.state()) || j.apkChanged()) return false;
            try {
                Pack p = Pack.read(j.pack());
                // A code-only job is ready without the shader library.
                return (j.codeOnly() || Pack.libraryProblem(j.pack(), j.titleId()) == null)
                    && p.unfinishedModule() == null && p.titleId.equals(j.titleId());
            } catch (IOException e) { return false; }
        }

        /**
         * A dump was picked: check it and an existing pack off the main thread, then ask or
         * start. {@code packSrc} is a pack to use, {@code rewriteCode} asks for the game code
         * to be rewritten, {@code auto} marks a background run that asks nothing, and
         * {@code anyway} checks an untested version anyway.
         */
        void picked(File dump, boolean startNow, File packSrc) {
            picked(dump, startNow, packSrc, false);
        }

        void picked(File dump, boolean startNow, File packSrc, boolean rewriteCode) {
            picked(dump, startNow, packSrc, rewriteCode, false);
        }

        void picked(File dump, boolean startNow, File packSrc, boolean rewriteCode, boolean auto) {
            picked(dump, startNow, packSrc, rewriteCode, auto, false);
        }

        void picked(File dump, boolean startNow, File packSrc, boolean rewriteCode, boolean auto,
                    boolean anyway) {
            if (activity.needAccess(dump)) return;
            // Remembered until startService consumes it, so only a start the user asked for opens
            // the sheet.
            userAsked = !auto;
            Toast.makeText(activity, Tx.s(R.string.home_checking_name, dump.getName()),
                Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                boolean tryAnyway = anyway;
                Found f = new Found();
                // An existing job for this dump brings its own "try anyway" mark.
                try {
                    File jobFile = Job.fileOf(DumpCheck.workOf(dump, Pack.titleIdOf(dump)));
                    if (jobFile.isFile()) {
                        f.existing = jobFile;
                        tryAnyway |= Job.read(jobFile).tryAnyway();
                    }
                } catch (IOException ignored) { }
                f.result = DumpCheck.check(dump, f.existing == null, tryAnyway);
                // The existing pack is checked only when no pack source was given, or in an
                // automatic run, which uses packSrc as that pack.
                if (f.result.ok() && (packSrc == null || auto)) {
                    f.packDir = auto ? packSrc
                        : Folders.packFor(activity, f.result.dump, f.result.titleId);
                    try {
                        Pack old = f.packDir == null ? null : Pack.read(f.packDir);
                        // A simulated pack, or one for another title, is treated as if no pack
                        // were there.
                        if (old != null && !old.simulated && old.titleId.equals(f.result.titleId)) {
                            f.pack = old;
                            f.build = PackCheck.blocking(activity, old, f.result.dump);
                            // The code verdict is taken only when nothing blocks the build.
                            // Otherwise it stays null.
                            if (f.build == null) f.code = PackCheck.code(activity, old, f.result.dump);
                        }
                    } catch (IOException ignored) { }
                }
                // The results go back to the main thread, which shows dialogs and owns the panel's
                // fields.
                handler.post(() -> checked(f, startNow, packSrc, rewriteCode, auto));
            }, "nxpack-check").start();
        }

        /** Act on what the checks found (see picked for the parameters). */
        void checked(Found f, boolean startNow, File packSrc, boolean rewriteCode, boolean auto) {
            DumpCheck.Result r = f.result;
            if (!r.ok()) {
                // Automatic runs are quiet about anything they cannot act on.
                if (auto) return;
                if (r.otherBuild) untested(r, startNow, packSrc, rewriteCode);
                else Ui.explain(activity, Tx.s(R.string.prepare_cannot_prepare_this_dump), r.error, r.detail).setPositiveButton(android.R.string.ok, null).show();
                show();
                return;
            }
            if (f.existing != null) {
                try {
                    Job ex = Job.read(f.existing);
                    // A job is only resumed for the same dump, version and pack.
                    boolean same = ex.dump().getPath().equals(r.dump.getPath())
                        && ex.version() == r.version
                        && (packSrc == null || packSrc.equals(ex.pack()));
                    String st = ex.state();
                    if (same && (st.equals("running") || st.equals("paused")
                        || st.equals("failed") || st.equals("pending"))) {
                        Job.remember(activity, f.existing);
                        job = ex;
                        show();
                        if (startNow) startService(ex);
                        else if (canSkip(ex)) {
                            new PadFocus.Builder(activity)
                                .setTitle(Tx.s(R.string.prepare_resume_preparing))
                                .setMessage(ex.statusText(false) + "\n\n"
                                    + Tx.s(R.string.prepare_it_goes_on) + " " + PrepareText.SKIP_SHADERS_TEXT())
                                .setPositiveButton(Tx.s(R.string.prepare_resume), (d, w) -> startService(ex))
                                .setNeutralButton(PrepareText.SKIP_SHADERS(), (d, w) -> skipShaders(ex))
                                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                                .show();
                        } else {
                            confirm(Tx.s(R.string.prepare_resume_preparing), ex.statusText(false)
                                + Tx.s(R.string.prepare_n_nit_goes_on_from),
                                Tx.s(R.string.prepare_resume), () -> startService(ex));
                        }
                        return;
                    }
                    // An unfinished job for another dump or pack is shown, not started over.
                    if (!st.equals("done") && !st.isEmpty()) {
                        if (auto) return;
                        Ui.explain(activity, Tx.s(R.string.prepare_preparing_is_not_finished), Tx.s(R.string.prepare_already_being_prepared),
                            ex.statusText(false) + "\n\n" + ex.errorDetail())
                            .setPositiveButton(android.R.string.ok, null).show();
                        Job.remember(activity, f.existing);
                        job = ex;
                        show();
                        return;
                    }
                } catch (IOException ignored) { }
            }
            // Another job is being prepared right now.
            if (alive() && job != null && !"done".equals(job.state())) {
                activity.error(Tx.s(R.string.err_being_prepared_now, job.name(), job.statusText(true)));
                return;
            }

            // An automatic run only goes on with an existing pack that passed its check.
            if (auto && (f.pack == null || f.build != null)) return;

            // An existing pack: update its code and/or shaders, or adopt it as it is.
            if (f.pack != null) {
                File packDir = f.packDir;
                String mismatch = PackCheck.shaders(packDir, r.titleId);
                boolean layer = ShaderLibs.layerCovers(r.titleId,
                    Prefs.layerEnv(activity, r.titleId));
                // Code is needed when something blocks the build, or when a rewrite was asked and
                // the verdict is not a plain true. A null verdict counts as needing it.
                boolean code = f.build != null || rewriteCode && !Boolean.TRUE.equals(f.code);
                boolean shaders = mismatch != null;
                if (!code && !shaders) {
                    if (!auto) adopt(r, packDir, false, false);
                    return;
                }
                String reason = (f.build != null ? f.build + "\n\n"
                    : rewriteCode && code ? Tx.s(R.string.prepare_the_pack_s_game_code_2) : "")
                    + (mismatch != null ? mismatch + "\n\n" : "");
                // Without a library the layer covers the shaders: only the code is asked about.
                if (layer && code && shaders && Pack.libraryOf(packDir) == null) {
                    if (startNow) { adopt(r, packDir, true, false); return; }
                    askCode(r, packDir, reason, Profile.of(r.titleId));
                    return;
                }
                Runnable take = () -> adopt(r, packDir, code, shaders);
                if (startNow) { take.run(); return; }
                // A negative delta, or -1 when no shaders are needed, falls back to the profile's
                // whole shader count in the texts below.
                int want = shaders ? Ondevice.deltaShaders(packDir, r.titleId) : -1;
                String what;
                boolean defer = layer && shaders && !code;
                if (defer) what = PrepareText.optionalShadersText(
                    ShaderLibs.minutesText(want >= 0 ? want : Profile.of(r.titleId).shaderTotal));
                else if (!(code && shaders)) what = code
                    ? Tx.s(R.string.prepare_rewriting_the_game_s_code)
                    : Ondevice.shadersText(packDir, r.titleId);
                else if (want >= 0) what = Tx.s(R.string.prepare_rewriting_the_game_s_code_3) + Ondevice.shadersText(packDir, r.titleId);
                else what = Tx.s(R.string.prepare_rewriting_the_game_s_code_2)
                    + ShaderLibs.jobMinutesText(Profile.of(r.titleId).shaderTotal) + Tx.s(R.string.prepare_in_the_background);
                Ui.explain(activity, code ? Tx.s(R.string.prepare_update_the_pack) : defer ? Tx.s(R.string.prepare_build_all_shaders_now)
                        : Tx.s(R.string.prepare_prepare_shaders),
                    what, reason + "Pack: " + packDir)
                    .setPositiveButton(code ? Tx.s(R.string.common_prepare_again) : defer ? Tx.s(R.string.prepare_build_shaders)
                            : Tx.s(R.string.common_prepare), (d, w) -> take.run())
                    .setNeutralButton(Tx.s(R.string.prepare_pick_another_pack_folder), (d, w) -> Folders.pickPack(activity))
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
                return;
            }

            // A new job. When the layer covers the game, the code alone is prepared unless
            // the user also asks for the shaders.
            Profile p = Profile.of(r.titleId);
            boolean layer = ShaderLibs.layerCovers(r.titleId, Prefs.layerEnv(activity, r.titleId));
            String what;
            if (layer) {
                what = (r.version == 0 ? Tx.s(R.string.prepare_base_game) : "Update " + r.version)
                    + (r.untested ? Tx.s(R.string.prepare_untested_version_try_anyway) : "") + ", "
                    + r.dlc + " DLC.\n\n" + PrepareText.codeOnlyText(ShaderLibs.minutesText(p.shaderTotal))
                    + Tx.s(R.string.prepare_n_nneeds_about_1_5) + String.format(Locale.getDefault(),
                    "%.1f", r.free / 1.073741824E09) + Tx.s(R.string.prepare_gb_free_now);
            } else {
                what = String.format(Locale.getDefault(),
                    "%s%s, %d DLC.\n\nThe app makes the game's pack from your dump: rewrites the game's code (a few minutes) and translates %,d shaders (%s in the background, best on the charger). You can pause any time.\n\nNeeds about 1.5 GB of free space (%.1f GB free now).",
                    r.version == 0 ? Tx.s(R.string.prepare_base_game) : "Update " + r.version, r.untested ? Tx.s(R.string.prepare_untested_version_try_anyway) : "", r.dlc, p.shaderTotal,
                    ShaderLibs.jobMinutesText(p.shaderTotal), r.free / 1.073741824E09);
            }
            // Where the dump, the working files and the result are.
            String where = "Dump: " + r.dump + "\nWorking files: " + r.work + "\nPack: "
                + AppStorage.pack(activity, r.titleId)
                + (r.build >= 0 && r.build != r.version
                    ? Tx.s(R.string.prepare_nits_code_is) + p.buildName(r.build) : "")
                + (r.buildIds.isEmpty() ? "" : "\nBuild IDs: " + r.buildIds);
            Consumer<Boolean> start = withShaders -> {
                try {
                    // With the layer covering the game, a new job is code-only unless shaders were
                    // asked for. A direct start never asks for them.
                    Job made = Job.create(r, AppStorage.pack(activity, r.titleId), layer && !withShaders);
                    if (packSrc != null) made.pack(packSrc);
                    made.save();
                    Job.remember(activity, made.file);
                    job = made;
                    show();
                    startService(made);
                } catch (Exception e) {
                    activity.error(Tx.s(R.string.err_cannot_start_reason, e.getMessage()));
                }
            };
            if (startNow) start.accept(false);
            else askPrepare(r, p, what, where, layer, start);
        }

        /**
         * The prepare question, with the ways to use an existing pack or import one instead
         * of preparing.
         */
        void askPrepare(DumpCheck.Result r, Profile p, String what, String where, boolean layer,
                        Consumer<Boolean> start) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            Ui.add(box, Ui.body(activity, what), 0);
            Ui.Setting also = alsoShaders(layer);
            if (also != null) Ui.add(box, also.view, 8);
            Ui.add(box, Ui.details(activity, where), 8);
            Ui.add(box, Ui.small(activity, Tx.s(R.string.prepare_have_a_pack_made_elsewhere)), 16);
            final AlertDialog[] holder = new AlertDialog[1];
            Ui.add(box, Ui.button(activity, Tx.s(R.string.prepare_use_an_existing_pack), Ui.Kind.SOFT, v -> {
                holder[0].dismiss();
                activity.pickPackFor(r.dump, r.titleId);
            }), 8);
            Ui.add(box, Ui.button(activity, Tx.s(R.string.common_import_pack), Ui.Kind.SOFT, v -> {
                holder[0].dismiss();
                PackUi.importPick(activity, activity.cardFor(r.dump, r.titleId));
            }), 8);
            holder[0] = Ui.sheet(activity, Tx.s(R.string.prepare_prepare_name, p.name), box)
                .setPositiveButton(Tx.s(R.string.common_prepare),
                    (d, w) -> start.accept(also != null && also.toggle.isChecked()))
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
        }

        static final class Found {
            DumpCheck.Result result;
            File existing, packDir;
            Pack pack;
            /**
             * The blocking reason from PackCheck, or null when nothing blocks the pack.
             */
            String build;
            Boolean code; // PackCheck.code verdict, only when the pack is not blocked
        }

        /** The "also build shaders now" toggle, or null when it is not offered. */
        Ui.Setting alsoShaders(boolean offered) {
            // Off by default, so the shaders are built only when the user asks.
            return !offered ? null : new Ui.Setting(activity, "🔨", PrepareText.ALSO_SHADERS(), null)
                .toggle(activity, false, null);
        }

        /** Ask to rewrite the pack's code, with building the shaders now as an option. */
        void askCode(DumpCheck.Result r, File packDir, String reason, Profile p) {
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            Ui.add(box, Ui.body(activity, Tx.s(R.string.prepare_rewriting_code_few_minutes) + " "
                + PrepareText.optionalShadersText(ShaderLibs.minutesText(p.shaderTotal))), 0);
            Ui.Setting also = alsoShaders(true);
            Ui.add(box, also.view, 8);
            Ui.add(box, Ui.details(activity, reason + "Pack: " + packDir), 8);
            Ui.sheet(activity, Tx.s(R.string.prepare_update_the_pack), box)
                .setPositiveButton(Tx.s(R.string.common_prepare_again), (d, w) -> adopt(r, packDir, true,
                    also.toggle.isChecked()))
                .setNeutralButton(Tx.s(R.string.prepare_pick_another_pack_folder), (d, w) -> Folders.pickPack(activity))
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
        }

        /** Use an existing pack: start the job for what it still needs, or list it when it is ready. */
        void adopt(DumpCheck.Result r, File packDir, boolean code, boolean shaders) {
            try {
                Job made = Job.adopt(r, packDir, code, shaders);
                made.save();
                Job.remember(activity, made.file);
                job = made;
                if (code || shaders) {
                    show();
                    startService(made);
                } else {
                    // Ready straight away: put it on the game list and say so.
                    Prefs.open(activity, "ondevice").edit().putString("added", addedKey(made)).apply();
                    Pack pk = Pack.read(packDir);
                    Game g = new Game(r.titleId, pk.name.isEmpty() ? made.name() : pk.name,
                        r.dump.getPath(), packDir.getPath());
                    Game.put(activity, g);
                    activity.refresh();
                    show();
                    new PadFocus.Builder(activity)
                        .setTitle(Tx.s(R.string.prepare_ready_to_play))
                        .setMessage(Tx.s(R.string.prepare_pack_fits, packDir.toString()))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                }
            } catch (Exception e) {
                activity.error(Tx.s(R.string.err_cannot_use_pack, packDir.toString(), e.getMessage()));
            }
        }

        /** A version this app does not support: try anyway, or use an existing pack. */
        void untested(DumpCheck.Result r, boolean startNow, File packSrc, boolean rewriteCode) {
            Profile p = Profile.of(r.titleId);
            Ui.explain(activity, p != null ? Tx.s(R.string.prepare_unsupported_version_of, p.name) : Tx.s(R.string.prepare_unsupported_version),
                r.error + "\n\n" + PrepareText.UNSUPPORTED_WARNING(), r.detail)
                .setPositiveButton(Tx.s(R.string.prepare_try_anyway_3), (d, w) ->
                    picked(r.dump, startNow, packSrc, rewriteCode, false, true))
                .setNeutralButton(Tx.s(R.string.prepare_use_a_pack), (d, w) ->
                    activity.pickPackFor(r.dump, r.titleId))
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
        }

        void confirm(String title, String msg, String ok, Runnable then) {
            new PadFocus.Builder(activity).setTitle(title).setMessage(msg)
                .setPositiveButton(ok, (d, w) -> then.run())
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
        }

        /**
         * Start the job in the pack service. A job the user asked for opens the sheet; the
         * notification permission is asked when missing.
         */
        void startService(Job job) {
            boolean byHand = userAsked;
            userAsked = false;
            if (byHand && !Ondevice.sheetShowing())
                handler.post(() -> Ondevice.sheet(activity));
            // Notification permission is asked for each start while it is missing; the start
            // itself does not wait for the answer.
            if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED)
                activity.requestPermissions(new String[]{
                    android.Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFY);
            // A foreground start lets the service run past this activity. The bind below only
            // follows it, and flag 0 means the bind never creates the service.
            activity.startForegroundService(new Intent(activity, PackService.class)
                .setAction(PackService.ACTION_START).putExtra(PackService.EXTRA_JOB, job.file.getPath()));
            if (!bound) bound = activity.bindService(
                new Intent(activity, PackService.class), this, 0);
            // Resetting this restarts the grace window in alive(), so a job that was just sent to
            // the service shows as running at once.
            resumedAt = SystemClock.elapsedRealtime();
        }

        void pauseJob(String by) {
            activity.startService(new Intent(activity, PackService.class)
                .setAction(PackService.ACTION_PAUSE).putExtra(PackService.EXTRA_FROM, by));
        }

        void goOnAnyway(String by) {
            activity.startService(new Intent(activity, PackService.class)
                .setAction(PackService.ACTION_GO_ON).putExtra(PackService.EXTRA_FROM, by));
        }

        /** The main button: pause a running job, otherwise start or resume it. */
        void goOrPause() {
            if (job == null) return;
            // The button's current label decides the action: a "pause" label means the shown job
            // was judged running.
            if (go.getText().toString().equals(Tx.s(R.string.prepare_pause))) {
                pauseJob("launcher");
                return;
            }
            String miss = Profile.missing(job.titleId(), job.name());
            if (miss != null) {
                activity.error(miss);
                return;
            }
            if (!activity.needAccess(job.dump())) startService(job);
        }

        /** Play the ready pack, or the copy already on the list. */
        void play() {
            if (job == null) return;
            if (ready(job)) {
                Pack p;
                try { p = Pack.read(job.pack()); }
                catch (IOException e) { activity.error(e.getMessage()); return; }
                if (p.simulated) {
                    activity.error(Tx.s(R.string.prepare_this_pack_was_made_by));
                    return;
                }
                Game g = new Game(job.titleId(), p.name.isEmpty() ? job.name() : p.name,
                    job.dump().getPath(), job.pack().getPath());
                Game.put(activity, g);
                activity.refresh();
                activity.launch(g);
            } else if (playsOld(job)) {
                Game old = listedGame(job);
                if (old != null) activity.launch(old);
            }
        }

        /** The manage sheet: paths, skipping shaders, forgetting the job and deleting its files. */
        void manage() {
            Job j = job;
            if (j == null) return;
            boolean live = alive() && ("running".equals(j.state())
                || "paused".equals(j.state()) && !"user".equals(j.reason()) && !"timeout".equals(j.reason()));
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            TextView info = Ui.small(activity, j.statusText(alive())
                + "\n\nDump: " + j.dump() + "\nWorking files: " + j.dir()
                + "\nPack: " + j.pack() + "\nLogs: " + new File(j.dir(), "logs"));
            info.setTextIsSelectable(true);
            box.addView(info);
            // A line separates the information from the actions.
            final AlertDialog[] holder = new AlertDialog[1];
            View sep = new View(activity);
            sep.setBackgroundColor(Ui.col(activity, R.color.bn_card_stroke));
            Ui.add(box, sep, 20, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
            if (live) Ui.add(box, Ui.small(activity, Tx.s(R.string.prepare_pause_first_to_forget_or)), 14);
            if (canSkip(j)) {
                Ui.add(box, Ui.small(activity, PrepareText.SKIP_SHADERS_TEXT()), 14);
                Ui.add(box, Ui.button(activity, PrepareText.SKIP_SHADERS(), Ui.Kind.TONAL, v -> {
                    holder[0].dismiss();
                    skipShaders(j);
                }), 8, Ui.wrap());
            }
            Button forgetBtn = Ui.button(activity, Tx.s(R.string.prepare_forget_this_job), Ui.Kind.QUIET, v -> {
                holder[0].dismiss();
                forget();
            });
            // Forgetting and deleting stay disabled while the job runs.
            forgetBtn.setEnabled(!live);
            Ui.add(box, forgetBtn, 10, Ui.wrap());
            Button delBtn = Ui.button(activity, Tx.s(R.string.prepare_delete_working_files), Ui.Kind.DANGER, v -> {
                holder[0].dismiss();
                deleteWork(j, false);
            });
            delBtn.setEnabled(!live);
            Ui.add(box, delBtn, 8, Ui.wrap());
            // Only a pack the job made itself can be deleted with it.
            if (ownPack(j) != null) {
                Button delPackBtn = Ui.button(activity, Tx.s(R.string.prepare_delete_the_prepared_pack_too), Ui.Kind.DANGER, v -> {
                    holder[0].dismiss();
                    deleteWork(j, true);
                });
                delPackBtn.setEnabled(!live);
                Ui.add(box, delPackBtn, 8, Ui.wrap());
            }
            holder[0] = Ui.sheet(activity, Tx.s(R.string.prepare_preparing_name, j.name()), box)
                .setPositiveButton(Tx.s(R.string.common_done), null)
                .show();
        }

        /** Forget the job after a confirmation; no files are touched. */
        void forget() {
            if (job == null) return;
            Ui.confirmDanger(activity, Tx.s(R.string.prepare_forget_this_job_2),
                Tx.s(R.string.prepare_forget_message, job.dir().toString()),
                Tx.s(R.string.prepare_forget),
                () -> {
                    Job.remember(activity, null);
                    job = null;
                    show();
                });
        }

        /**
         * The pack the job made, or null: the job owns it, it sits in the app's pack folder or
         * in the job's own folders, and it holds a pack.tsv.
         */
        File ownPack(Job j) {
            if (!j.ownsPack()) return null;
            File pk = j.pack(), work = j.work();
            // A pack counts as the job's own only when the job says it owns it, it sits in the
            // app's pack folder for the title or directly in the job's work or job folder, and it
            // holds a pack.tsv.
            boolean ours = pk.equals(AppStorage.pack(activity, j.titleId()))
                || pk.getParentFile() != null
                    && (pk.getParentFile().equals(work) || pk.getParentFile().equals(j.dir()));
            return ours && new File(pk, "pack.tsv").isFile() ? pk : null;
        }

        /** Whether two paths overlap in either direction. */
        static boolean inside(File a, File root) {
            // A trailing "/" makes the test work on whole path segments: "/a/bc" is not inside
            // "/a/b", but "/a/b/c" is. Overlap in either direction counts, so a target that
            // contains the dump also matches.
            String ap = a.getAbsolutePath() + "/", rp = root.getAbsolutePath() + "/";
            return ap.startsWith(rp) || rp.startsWith(ap);
        }

        /**
         * Delete the job's working files, and with {@code alsoPack} the pack it made, after a
         * confirmation; then forget the job. Nothing that overlaps the dump or the save folder
         * is deleted.
         */
        void deleteWork(Job j, boolean alsoPack) {
            File work = j.dir();
            File ownPack = alsoPack ? ownPack(j) : null;
            File saves = Folders.save(activity, new Game(
                j.titleId(), j.name(), j.dump().getPath(), j.pack().getPath()));
            List<File> targets = new ArrayList<>();
            targets.add(work);
            // A pack inside the working folder goes with it and is not listed twice.
            if (ownPack != null && !inside(ownPack, work)) targets.add(ownPack);
            for (File t : targets) {
                // If any target overlaps the dump or the save folder, the whole delete is refused
                // before anything is removed.
                if (inside(t, j.dump()) || saves != null && inside(t, saves)) {
                    activity.error(Tx.s(R.string.err_not_deleted_holds, t.toString(),
                        inside(t, j.dump()) ? Tx.s(R.string.prepare_your_dump) : Tx.s(R.string.prepare_your_save_folder)));
                    return;
                }
            }
            StringBuilder what = new StringBuilder(Tx.s(R.string.prepare_deleted_n_the_working_files)
                + work + Tx.s(R.string.prepare_rewritten_code_split_and_translate)
                + Tx.s(R.string.prepare_n_the_split_s_kept));
            if (ownPack != null)
                what.append(inside(ownPack, work) ? Tx.s(R.string.prepare_with_the_pack_inside_it) : Tx.s(R.string.prepare_n_the_prepared_pack_and)
                    + ownPack);
            what.append(Tx.s(R.string.prepare_n_nkept_your_dump) + j.dump() + Tx.s(R.string.prepare_and_your_saves))
                .append(saves != null ? " (" + saves + ")" : "")
                .append(ownPack == null ? Tx.s(R.string.prepare_and_the_pack) + j.pack() + ")" : "")
                .append(Tx.s(R.string.prepare_saves_are_never_deleted_here));
            what.append(ownPack != null ? Tx.s(R.string.prepare_n_nthe_game_will_not) : Tx.s(R.string.prepare_n_na_new_prepare_starts));
            Ui.confirmDanger(activity,
                ownPack != null ? Tx.s(R.string.prepare_delete_the_prepared_pack) : Tx.s(R.string.prepare_delete_working_files_2),
                what,
                Tx.s(R.string.prepare_delete),
                () -> {
                    AlertDialog wait = new AlertDialog.Builder(activity)
                        .setMessage(Tx.s(R.string.prepare_deleting)).setCancelable(false).show();
                    new Thread(() -> {
                        // Deleting runs off the main thread behind a non-cancelable dialog. The
                        // job is forgotten only after every tree is gone.
                        for (File t : targets) Job.deleteTree(t);
                        Job.deleteTree(j.splitScan(activity));
                        j.deleteResults(activity);
                        handler.post(() -> {
                            wait.dismiss();
                            Job.remember(activity, null);
                            job = null;
                            show();
                            activity.refresh();
                            Toast.makeText(activity,
                                Tx.s(R.string.prepare_deleted_your_dump_and_saves), Toast.LENGTH_LONG).show();
                        });
                    }, "nxpack-delete").start();
                });
        }
    }

    private static final class SampleItem {
        final File dump;
        final File pack;
        final String titleId;

        SampleItem(File dump, File pack, String titleId) {
            this.dump = dump;
            this.pack = pack;
            this.titleId = titleId;
        }
    }
}
