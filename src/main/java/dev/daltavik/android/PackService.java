package dev.daltavik.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The foreground service that prepares games: it runs the steps of a {@link Job} on a worker
 * thread, pauses them for battery, heat, Android's timeout or the user, and reports the job to
 * bound clients through a {@link Messenger}.
 *
 * <p>The job is written to disk on every state change, so a killed process loses only the step
 * that was running. Pauses are enforced through {@link PackEngine#interrupt()}.
 */
public final class PackService extends Service {

    /** {@code job} (extra): the path of a job file; without it the remembered job is used. */
    static final String EXTRA_JOB = "job";
    static final String ACTION_START = "dev.daltavik.android.pack.START";
    static final String ACTION_PAUSE = "dev.daltavik.android.pack.PAUSE";
    /** Lifts the heat pause of the running job. */
    static final String ACTION_GO_ON = "dev.daltavik.android.pack.GO_ON";
    static final String EXTRA_FROM = "from";

    /** Messages to and from the bound activity. */
    static final int MSG_REGISTER = 1;
    static final int MSG_UNREGISTER = 2;
    static final int MSG_STATE = 3;

    /** The running service in this process, or null. */
    private static volatile PackService live;

    /** Is a job's worker thread alive right now (running or waiting)? */
    static boolean busy() {
        PackService s = live;
        return s != null && s.worker != null && s.worker.isAlive();
    }

    private static final String TAG = "nxpack";
    private static final String CHANNEL = "pack";
    private static final int NOTE = 1;
    /** A step that was started more often than this without finishing fails the job. */
    private static final int MAX_STARTS = 2;

    /** Descriptors of picked nup files by absolute path, opened once per process and kept open. */
    private static final Map<String, ParcelFileDescriptor> nupFds = new HashMap<>();

    private volatile Thread worker; // null while no job runs
    private volatile Job job;
    private volatile boolean inTool; // a tool runs: the engine is interrupted on a pause

    private PackEngine engine;
    private PowerManager.WakeLock wake;
    private PowerManager pm;
    private NotificationManager nm;

    /** The messengers of the bound clients; stale ones are dropped on send failure. */
    private final List<Messenger> clients = new CopyOnWriteArrayList<>();
    /**
     * The handler runs on the main thread, like publish.
     */
    private final Messenger messenger =
            new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Battery state, updated by the sticky broadcast. */
    private int batteryPct = 100;
    private boolean charging = true;
    /** Thermal status, updated by the thermal listener. */
    private int thermal = android.os.PowerManager.THERMAL_STATUS_NONE;

    /**
     * Why the preparation waits right now (a {@link PackPolicy} reason), or null. Written by the
     * listeners and read by the worker thread, so volatile.
     */
    private volatile String autoReason;
    /** The user went on although the phone reports heat. Cleared whenever a job starts. */
    private volatile boolean heatOverride;
    /** Why the worker is asked to stop ({@code user}, {@code timeout}), or null. */
    private volatile String stopReason;

    private final Object lock = new Object();
    /** Throttles of the job file writes, the client broadcasts and the notification. */
    private long lastSave;
    private long lastSend;
    private long lastNote;

    /** The steps that finished in this run of the worker. */
    private final Set<String> ranNow = new HashSet<>();

    /**
     * Why the current step failed, with the tool's own line where there is one; null leaves the
     * generic message.
     */
    private PrepareText.Failure failure;

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
        nm = getSystemService(NotificationManager.class);
        pm = getSystemService(PowerManager.class);
        {
            NotificationChannel c = new NotificationChannel(CHANNEL,
                    Tx.s(R.string.prepare_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            c.setDescription(Tx.s(R.string.prepare_notification_channel_description));
            nm.createNotificationChannel(c);
        }
        // PARTIAL_WAKE_LOCK keeps only the CPU awake.
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "daltavik:pack");
        // Not reference counted: acquiring twice needs only one release.
        wake.setReferenceCounted(false);
        engine = PackEngine.create(this);
        // For the sticky battery broadcast, registerReceiver returns the last intent, which gives
        // the first reading at once.
        battery(registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED));
        thermal = pm.getCurrentThermalStatus();
        pm.addThermalStatusListener(getMainExecutor(), thermalListener);
        // Sets autoReason from the first readings before any job starts.
        policy();
    }

    @Override
    public void onDestroy() {
        // Clears live only if another instance has not taken its place.
        if (live == this) live = null;
        unregisterReceiver(batteryReceiver);
        pm.removeThermalStatusListener(thermalListener);
        if (wake.isHeld()) wake.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();

        // The user goes on although the phone reports heat; logged with who asked.
        if (ACTION_GO_ON.equals(action)) {
            String from = intent.getStringExtra(EXTRA_FROM);
            if (worker != null && worker.isAlive() && !heatOverride) {
                heatOverride = true;
                stepLog(job, "going on anyway: the heat pause is lifted (from "
                        + (from != null ? from : "an intent without \"from\"")
                        + "; " + readings() + ")");
                policy(); // may clear autoReason and wake the waiting worker
            } else if (worker == null) {
                stopSelf(startId);
            }
            return START_STICKY;
        }

        // A user pause; the job's log names who asked for it.
        if (ACTION_PAUSE.equals(action)) {
            String from = intent.getStringExtra(EXTRA_FROM);
            boolean running = worker != null && worker.isAlive();
            logPause(job, (from != null ? from : "an intent without \"from\"")
                    + (running ? "" : ", nothing running"));
            if (running) {
                requestStop("user");
            } else if (worker == null) {
                stopSelf(startId);
            }
            return START_STICKY;
        }

        // A null intent is Android restarting the sticky service after it ended the process:
        // the remembered job is then the one to go on with.
        String path = intent == null ? null : intent.getStringExtra(EXTRA_JOB);
        File resume = path != null ? new File(path) : Job.remembered(this);
        Job next = null;
        if (resume != null) {
            try {
                next = Job.read(resume);
            } catch (IOException e) {
                Log.w(TAG, "job: " + e.getMessage());
            }
        }
        // A restart goes on only with a running job; an explicit start with any job that is not
        // done, or a done one whose APK changed.
        boolean go = next != null && (intent == null
                ? "running".equals(next.state())
                : !"done".equals(next.state()) || next.apkChanged());
        if (go && intent == null) {
            stepLog(next, "going on after Android ended the job's process (a sticky restart; "
                    + readings() + ")");
        }
        if (!go && (worker == null || !worker.isAlive())) {
            // A start through startForegroundService must reach the foreground even when it stops
            // at once.
            if (intent != null) startForeground(next); // an explicit start must go foreground
            // Removes the notification that the start above just showed.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A start while a job runs leaves that job in place.
        if (worker != null && worker.isAlive()) {
            startForeground(job); // a repeated start must go foreground too
            return START_STICKY;
        }
        job = next;

        if (!startForeground(job)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Reset before the new worker starts, so an earlier stop or heat override does not carry
        // over.
        stopReason = null;
        heatOverride = false;
        // An explicit start resets the count of runs Android ended; a restart keeps it.
        if (intent != null) job.endedAll();
        Job.remember(this, job.file);
        worker = new Thread(this::work, "nxpack-job");
        worker.start();
        return START_STICKY;
    }

    /** Android's time for dataSync work is spent: the job is paused and the process stops. */
    @Override
    public void onTimeout(int startId, int fgsType) {
        Job j = job;
        stepLog(j, "pausing: timeout: Android's daily limit for background work (6 h of "
                + "dataSync) is reached; " + readings());
        if (j != null) {
            j.state("paused", "timeout", null);
            save(j, true);
        }
        requestStop("timeout");
        // DETACH keeps the notification after the service leaves the foreground, so the paused
        // state stays visible.
        stopForeground(STOP_FOREGROUND_DETACH);
        if (j != null) nm.notify(NOTE, note(j));
        stopSelf();
    }

    /** Promotes this start to a foreground service; pauses the job when Android refuses. */
    private boolean startForeground(Job j) {
        try {
            startForeground(NOTE, note(j), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "startForeground refused: " + e);
            // A done job is left done.
            if (j != null && !"done".equals(j.state())) {
                stepLog(j, "pausing: refused: Android did not let the job start in the background "
                        + "(" + e.getClass().getSimpleName() + ")");
                j.state("paused", "refused", null);
                save(j, true);
            }
            return false;
        }
    }

    /** Who asked the job to pause, in the job's step log. */
    private void logPause(Job j, String by) {
        stepLog(j, "pause asked (from " + by + ")");
    }

    /** One timestamped line to logcat and to the log of the job's current step. */
    private void stepLog(Job j, String line) {
        String entry = "[pack] " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .format(new Date()) + " " + line;
        Log.i(TAG, entry);
        if (j == null) return;
        // Without a current step the line goes to logcat only.
        int c = j.current();
        if (c < 0) return;
        File logs = new File(j.dir(), "logs");
        try {
            logs.mkdirs();
            Files.write(
                    new File(logs, Job.STEPS[c] + ".log").toPath(),
                    (entry + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            Log.w(TAG, "step log: " + e);
        }
    }

    /**
     * Asks the worker to stop: the engine is interrupted and a waiting worker woken. A worker
     * that is still alive 20 s later ends the process, with the job saved as paused.
     */
    private void requestStop(String reason) {
        // Set before the interrupt, so the worker sees the reason as soon as the tool returns.
        stopReason = reason;
        engine.interrupt();
        synchronized (lock) {
            lock.notifyAll();
        }
        Thread w = worker;
        main.postDelayed(() -> {
            // The worker is captured when the stop is asked. A later job's worker that has
            // replaced it is never killed by this timer.
            if (w != null && w.isAlive() && worker == w) {
                Job j = job;
                stepLog(j, "the tool did not stop within 20 s of the " + reason + " pause: "
                        + "ending the process (the step runs again on Resume)");
                if (j != null) {
                    j.state("paused", reason, null);
                    save(j, true);
                    stopForeground(STOP_FOREGROUND_DETACH);
                    nm.notify(NOTE, note(j));
                }
                // The job is already saved as paused. A sticky restart goes on only with a
                // "running" job, so it does not resume this one on its own.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 20_000);
    }

    // ===== the policy ==================================================

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            battery(intent);
            policy();
        }
    };

    private void battery(Intent b) {
        if (b == null) return;
        int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent, for example level 37 of scale 50 gives 74. A missing level keeps the
        // previous value.
        if (level >= 0 && scale > 0) batteryPct = level * 100 / scale;
        // EXTRA_PLUGGED is 0 only on battery.
        charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private final PowerManager.OnThermalStatusChangedListener thermalListener = status -> {
        thermal = status;
        policy();
    };

    /** The phone's thermal headroom, NaN when the read fails. */
    private float headroom() {
        try {
            // A forecast of 0 seconds reads the headroom now.
            return pm.getThermalHeadroom(0);
        } catch (RuntimeException e) {
            return Float.NaN;
        }
    }

    /** The battery and thermal readings as one log line. */
    private String readings() {
        return PackPolicy.readings(batteryPct, charging, thermal, headroom());
    }

    /** Re-evaluates the automatic pause, logs its changes and wakes the worker when it ends. */
    private void policy() {
        String reason = PackPolicy.reason(batteryPct, charging, thermal, autoReason, heatOverride);
        String previous = autoReason;
        autoReason = reason;
        Job j = job;
        boolean running = worker != null && worker.isAlive();
        // Logs and interrupts only when the reason changes, not on every battery broadcast.
        if (reason != null && !reason.equals(previous)) {
            String detail = reason.equals("battery")
                    ? "battery below 20 % and not charging"
                    : "thermal status " + PackPolicy.thermalName(thermal);
            // Without a running job the line goes to logcat only, not to a step log.
            if (running) stepLog(j, "pausing: " + reason + ": " + detail + "; " + readings());
            else Log.i(TAG, "pausing: " + reason + " (no job running): " + readings());
            // The tool returns, the step comes back pending, and the loop waits for the pause.
            if (inTool) engine.interrupt();
        }
        if (reason == null && previous != null) {
            if (running) stepLog(j, "going on after the " + previous + " pause: " + readings());
            else Log.i(TAG, "going on: " + readings());
            // Wakes a worker blocked in waitWhileAuto.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /** Deletes the kept split results of every game but the job's own. */
    private void dropOtherSplitScans(Job j) {
        String titleId = j.titleId();
        // With an empty title id no name would match, and every kept scan would be deleted.
        if (titleId.isEmpty()) return;
        // Each game's split results are kept in one folder, named by its title id.
        File[] scans = j.splitScan(this).getParentFile().listFiles();
        if (scans == null) return;
        for (File scan : scans) {
            if (!scan.getName().equals(titleId)) {
                Log.i(TAG, "deleting the kept split results of another game: " + scan);
                Job.deleteTree(scan);
            }
        }
    }

    private void work() {
        Job j = job;
        wake.acquire(7 * 60 * 60 * 1000L); // 7 h at most
        PackLock.beginJob();
        try {
            // A game the app has no profile for is not started.
            String unknown = Profile.missing(j.titleId(), j.name());
            if (unknown != null) {
                stepLog(j, "not started: " + unknown);
                j.fail(PrepareText.notIncluded(unknown));
                save(j, true);
                return;
            }

            dropOtherSplitScans(j);

            // Shaders translated by another app version are translated again.
            if (j.apkChanged()) {
                stepLog(j, "the job's shaders are from another app version: "
                        + "translating them again");
                // The steps are reset and their results deleted before the loop starts, so nothing
                // from the other version is reused.
                j.resetChainSteps();
                j.deleteResults(this);
                Job.deleteTree(new File(j.dir(), "lib"));
            }

            // Cleared per run, so only steps done by this worker count as "just finished" in the
            // pack step.
            ranNow.clear();
            dropMissing(j, "before it goes on");

            j.state("running", null, null);
            save(j, true);
            while (true) {
                int idx = j.next();
                if (idx < 0) break;
                if (!waitWhileAuto(j)) break;   // a stop came while the job waited
                if (!waitForLayer(j, Job.STEPS[idx])) break;
                String step = Job.STEPS[idx];
                j.stepState(step, "running");
                int n = j.start(step);
                save(j, true);
                // The count from j.start includes this start, so n - 1 earlier runs were ended
                // before they finished. With MAX_STARTS 2, the third start fails the job and
                // reports 2 ended runs.
                if (n > MAX_STARTS) {
                    stepLog(j, "stopping: the step was ended by Android " + (n - 1)
                            + " times before it finished (most likely for memory); " + readings());
                    j.ended(step);
                    j.stepState(step, "pending");
                    j.fail(PrepareText.killed(Job.stepText(idx), n - 1,
                            step.equals("rewrite") ? "2.7" : "1.5"));
                    save(j, true);
                    break;
                }
                failure = null;
                String failed = step(j, idx);
                // Marked here, after the tool returns, so a process that Android kills during the
                // step leaves the start counted and the count grows on every restart.
                j.ended(step); // this run is over, whatever ended it
                // A user or timeout stop is checked before the result, so a step the stop cut
                // short is never recorded as failed.
                if (stopReason != null) {
                    j.stepState(step, "pending"); // the step runs again on resume
                    break;
                }
                // "interrupted" or a failure during an automatic pause leaves the step pending.
                // The loop goes round again, and waitWhileAuto holds it until the pause ends.
                if (failed != null && (autoReason != null || failed.equals("interrupted"))) {
                    j.stepState(step, "pending"); // an automatic pause: the loop waits for it
                    continue;
                }
                if (failed == null) {
                    j.stepState(step, "done");
                    ranNow.add(step);
                    // The code modules are recorded from the pack after rewrite, so dropMissing
                    // can later check that they are there.
                    if (step.equals("rewrite")) j.codeModules(Outputs.codeModules(j.pack()));
                    save(j, true);
                    // The split's resume data is not needed once the split is done.
                    if (step.equals("split")) Job.deleteTree(j.splitScan(this));
                } else {
                    j.stepState(step, "pending");
                    stepLog(j, "failed: " + failed);
                    // the tool's own reason, when there is one, replaces the generic message
                    j.fail(failure != null ? failure
                            : new PrepareText.Failure(
                            PrepareText.capital(failed) + ".", "", "retry"));
                    if ("update".equals(j.fix())) {
                        j.failApk(Job.installed(this));
                    }
                    save(j, true);
                    break;
                }
            }
            // No step is left when next() is below 0. Otherwise the loop left on a stop or a
            // failure, and a failure keeps the state j.fail set.
            if (j.next() < 0) {
                j.state("done", null, null);
                // The intermediate outputs are no longer needed once the job is done.
                try {
                    Outputs.delete(new File(j.dir(), "split"));
                } catch (IOException e) {
                    Log.w(TAG, "split: " + e.getMessage());
                }
                Job.deleteTree(j.splitScan(this));
                j.deleteResults(this);
                Job.deleteTree(new File(j.dir(), "lib"));
            } else if (stopReason != null) {
                j.state("paused", stopReason, null);
                stepLog(j, "paused: " + stopReason + " ("
                        + Job.reasonText(stopReason) + ")");
            }
            save(j, true);
        } catch (Exception e) {
            Log.e(TAG, "job", e);
            j.fail(PrepareText.crashed(Job.stepText(j.current()), String.valueOf(e)));
            save(j, true);
        } finally {
            PackLock.endJob();
            if (wake.isHeld()) wake.release();
            // Posted to the main thread, where publish and handle run too, so worker is cleared on
            // the same thread that reads it for the clients. A later job's worker that has
            // replaced this one is left in place.
            Thread self = Thread.currentThread();
            main.post(() -> {
                if (worker == self) finished();
            });
        }
    }

    /**
     * Waits while a shader build for a game being played runs in this process; the build is
     * asked to stop after the shader in hand. Returns false when a stop came instead.
     */
    private boolean waitForLayer(Job j, String step) throws InterruptedException {
        if (!PackLock.layerRunning()) return stopReason == null;
        stepLog(j, "a shader build of a game being played runs in this process: "
                + "it is asked to stop after the shader in hand, and the job waits for it");
        j.stepNote(step, "Waiting for the shader build to end");
        save(j, true);
        // The shader build is asked again every 2 s until it ends or a stop comes.
        while (stopReason == null) {
            engine.interrupt();
            if (!PackLock.awaitLayerEnd(2_000)) continue;
            stepLog(j, "the shader build ended: the job goes on");
            return stopReason == null;
        }
        return false;
    }

    private void finished() {
        Job j = job;
        worker = null;
        publish(j, true);
        stopForeground(STOP_FOREGROUND_DETACH);
        if (j != null) nm.notify(NOTE, note(j));
        stopSelf();
    }

    /** Blocks the worker during an automatic pause. Returns false when it got a stop instead. */
    private boolean waitWhileAuto(Job j) throws InterruptedException {
        if (autoReason == null) return stopReason == null;
        if (wake.isHeld()) wake.release(); // the phone may sleep while the job waits
        synchronized (lock) {
            // Saves only when the reason changes, not on every 30 s wake-up.
            String shown = null;
            while (true) {
                String reason = autoReason;
                if (reason == null || stopReason != null) break;
                if (!reason.equals(shown)) {
                    j.state("paused", reason, null);
                    j.reasonDetail(readings(), PackPolicy.canOverride(reason, thermal));
                    save(j, true);
                    shown = reason;
                }
                // Woken by policy() or requestStop, and otherwise every 30 s to check again.
                lock.wait(30_000);
            }
        }
        if (stopReason != null) return false;
        wake.acquire(7 * 60 * 60 * 1000L);
        j.state("running", null, null);
        save(j, true);
        return true;
    }

    /** One descriptor per picked nup file for the whole process. */
    private int nupFd(File nup) throws IOException {
        // The map is static and shared across service instances. Each path opens one descriptor,
        // which is never closed here.
        synchronized (nupFds) {
            ParcelFileDescriptor fd = nupFds.get(nup.getAbsolutePath());
            if (fd == null) {
                fd = PickedNup.descriptor(this, nup);
                nupFds.put(nup.getAbsolutePath(), fd);
            }
            return fd.getFd();
        }
    }

    private String step(Job j, int idx) throws IOException {
        String step = Job.STEPS[idx];
        if (step.equals("identify")) {
            DumpCheck.Result r = DumpCheck.check(j.dump(), false, j.tryAnyway());
            if (!r.ok()) {
                failure = new PrepareText.Failure(r.error, r.detail,
                        r.otherBuild ? "anyway" : "retry");
                return r.error;
            }
            // The dump must still be the title and version the job was made for.
            if (!r.titleId.equals(j.titleId()) || r.version != j.version()) {
                return "the dump changed: it is now " + r.titleId + " " + r.version;
            }
            j.stepProgress(step, 1, 1, "identify");
            return null;
        }
        File work = j.dir();
        File dump = j.dump();
        File pack = j.pack();
        String ver = String.valueOf(j.version());
        String rom = DumpCheck.versionPath(dump, j.version(), "romfs");
        String exe = DumpCheck.versionPath(dump, j.version(), "exefs/main");
        File splitOut = new File(work, "split");
        File staged = new File(work, "split.tmp");
        File splitResume = j.splitScan(this);
        File resultsDb = j.results(this);
        File libOut = new File(work, "lib");
        String[] args;
        String script = "scripts/pack_android.py";
        String keysFrom = "shader_seen.tsv";
        List<String> selected = null;
        switch (step) {
            case "split":
                Outputs.begin(splitOut);
                Job.deleteTree(staged);
                args = new String[]{rom, exe, new File(splitOut, "pkg").getPath(),
                        new File(splitOut, "shader_map.tsv").getPath(),
                        new File(splitOut, "shader_facts.tsv").getPath(),
                        new File(splitOut, "shader_pairs.tsv").getPath(),
                        new File(splitOut, "pso_pairs.tsv").getPath()};
                script = "dm/gfx/tools/shader_split.py";
                break;
            case "pack":
                // Steps recorded done whose outputs are gone run again first.
                List<String> gone = dropMissing(j, "before the pack step");
                if (!gone.isEmpty()) {
                    for (String name : gone) {
                        // Only a step that finished in this very run counts as a failure. One done
                        // in an earlier run simply runs again.
                        if (ranNow.contains(name)) {
                            // a step of this very run lost its outputs: running it again
                            // would not help
                            String why = "the " + name + " step's outputs are gone right after"
                                    + " it finished (pack folder " + pack + ")";
                            failure = new PrepareText.Failure(
                                    "The app's files for " + j.name()
                                    + " went missing while it prepared the game."
                                    + " Tap Retry.",
                                    why, "retry");
                            return why;
                        }
                    }
                    return "interrupted";
                }
                args = new String[]{dump.getPath(), "--version", ver, "--out", pack.getPath(),
                        "--shader-cache", j.shaderCache().getPath(), "--keep-code", "-j", "1",
                        "--in-process", "--made-by", "app 0.1.0-beta.2"};
                if (j.codeOnly()) {
                    args = Arrays.copyOf(args, args.length + 1);
                    args[args.length - 1] = "--optional-shaders";
                }
                break;
            case "rewrite":
                args = new String[]{dump.getPath(), "--version", ver, "--out", pack.getPath(),
                        "--code-only", "-j", "1", "--in-process"};
                break;
            case "shaders":
                // The translation needs the complete split output.
                if (!Outputs.complete(splitOut)) {
                    j.stepState("split", "pending");
                    return "interrupted";
                }
                String skipped = j.tryAnyway() ? null : splitMatchesProfile(j, splitOut);
                if (skipped != null) return skipped;
                args = new String[]{"--target", "vulkan",
                        new File(splitOut, "pkg").getPath(), libOut.getPath()};
                selected = selection(j);
                // Shaders that shader_optional.tsv marks absent from the dump are left out.
                List<String> optional = null;
                if (!j.tryAnyway() && !engine.simulated()) {
                    optional = ShaderLibs.absentOptional(
                            new File(PackNative.repo(), "dm/games/" + j.titleId()),
                            new File(splitOut, "shader_map.tsv"));
                }
                if (optional != null) {
                    // With no profile selection, the whole map's keys are listed explicitly so the
                    // optional ones can be removed. The TreeSet drops duplicates and sorts them.
                    if (selected == null) {
                        selected = new ArrayList<>(new TreeSet<>(ShaderLibs.mapKeys(new File(
                                PackNative.repo(),
                                "dm/games/" + j.titleId() + "/shader_map.tsv"))));
                    }
                    selected.removeAll(optional);
                    keysFrom = "shader_map.tsv without " + optional.size()
                            + " of shader_optional.tsv";
                }
                // An empty selection would build nothing, so the step fails instead.
                if (selected != null && selected.isEmpty()) {
                    return "the profile's shader_seen.tsv names none of the shaders of its"
                            + " shader_map.tsv";
                }
                // A split made for another selection runs again.
                if (!splitHolds(splitOut, selected)) {
                    Outputs.delete(splitOut);
                    j.stepState("split", "pending");
                    return "interrupted";
                }
                script = "dm/gfx/tools/vk_android_build.py";
                if (selected != null) {
                    // The four fixed arguments are followed by the keys. For example, 3 keys give
                    // 7 entries, with the keys at 4 to 6.
                    args = Arrays.copyOf(args, 4 + selected.size());
                    for (int k = 0; k < selected.size(); k++) {
                        args[4 + k] = selected.get(k);
                    }
                }
                break;
            default:
                return "unknown step " + step;
        }
        // The step's header line in its log; a selection is logged as its size only.
        File logs = new File(work, "logs");
        logs.mkdirs();
        File stepLog = new File(logs, step + ".log");
        // Only the fixed arguments (args.length - selected.size(), so 4) are written in full; the
        // keys are logged as a count.
        String shown = selected == null ? String.join(" ", args)
                : String.join(" ", Arrays.copyOf(args,
                        args.length - selected.size()))
                + " <" + selected.size() + " keys of " + keysFrom + ">";
        Files.write(stepLog.toPath(), ("== " + new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()) + " "
                + Prefs.buildTag(this) + ", engine native: " + script + " "
                + shown + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (step.equals("shaders")) {
            // Shaders that failed before are translated again; the log says which.
            List<ShaderResults.Failed> failed = ShaderResults.dropFailed(resultsDb);
            StringBuilder retry = new StringBuilder();
            for (ShaderResults.Failed f : failed) {
                retry.append("[retry] translating again, it failed before: ")
                        .append(f).append('\n');
            }
            if (retry.length() > 0) {
                Files.write(stepLog.toPath(),
                        retry.toString().getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.APPEND);
            }
        }
        // Two cores are kept free. For example, 8 cores give 6 before the thermal limit.
        int workers = PackPolicy.workers(
                Runtime.getRuntime().availableProcessors() - 2, thermal);
        PackEngine.setenv("DM_GAME", j.titleId());
        PackEngine.setenv("DM_REWRITE_J", "1");
        PackEngine.setenv("NX_PACK_JOBS", String.valueOf(workers));
        // The split always runs with J=1.
        PackEngine.setenv("J", step.equals("split") ? "1" : String.valueOf(workers));
        PackEngine.setenv("DM_SPLIT_RESUME", splitResume.getPath());
        // Every step sets this variable, with an empty value outside split.
        PackEngine.setenv("DM_SPLIT_DUMP", step.equals("split") ? dump.getPath() : "");
        PackEngine.setenv("DM_SPLIT_SELECTED",
                step.equals("split") && selection(j) != null
                        ? "1" : "0");
        PackEngine.setenv("DM_SPLIT_TARGETED", "1");
        PackEngine.setenv("DM_PACKER_COMMIT", "fbda687187bd");
        PackEngine.setenv("NX_PACK_WORK", work.getPath());
        PackEngine.setenv("NX_PACK_VERSION", ver);
        PackEngine.setenv("TMPDIR", getCacheDir().getPath());
        // A picked nup file is passed to the tools as "descriptor:path".
        String nupFdArg;
        if (Nup.picked(dump)) {
            try {
                nupFdArg = nupFd(dump) + ":" + dump.getAbsolutePath();
            } catch (IOException e) {
                failure = new PrepareText.Failure(
                        e.getMessage(), "", "retry");
                return e.getMessage();
            }
        } else {
            nupFdArg = "";
        }
        // Empty when the dump is not a picked nup file.
        PackEngine.setenv("DM_NUP_FD", nupFdArg);
        PackEngine.setenv("DMSH_VK_RESULTS", resultsDb.getPath());
        PackEngine.setenv("DMSH_VK_DELTA_FROM",
                new File(pack, "shaders").getPath() + File.pathSeparator
                        + new File(pack, "shaders/layer/lib").getPath());
        PackEngine.setenv("XLATE", "libdmsh_xlate.so");
        PackEngine.setenv("SPIRV_VAL", "libSPIRV-Tools-shared.so");
        PackEngine.setenv("DMSH_VK_REQUIRE_ALL", j.tryAnyway() ? "0" : "1");
        PackEngine.setenv("DMSH_VK_XLATE_J", "2");
        PackEngine.setenv("DMSH_VK_PROCS", String.valueOf(
                PackPolicy.workers(CpuCores.shaderWorkers(), thermal)));

        // The job's env.txt (KEY=value lines, # for comments) overrides the environment above;
        // each line taken is logged.
        File envFile = new File(work, "env.txt");
        if (envFile.isFile()) {
            for (String line : Files.readAllLines(envFile.toPath(), StandardCharsets.UTF_8)) {
                // The key must be at least one character long, and a line starting with "#" is
                // skipped. For example, "J = 4" sets J to "4". These lines come after the settings
                // above, so they win.
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    PackEngine.setenv(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    Files.write(stepLog.toPath(),
                            ("[env.txt] " + line.trim() + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.APPEND);
                }
            }
        }

        // The missing-shader counts are reset before a new translation reports them.
        if (step.equals("shaders")) j.shadersMissing(0, 0);

        Tail tail = new Tail(j, step, stepLog);
        tail.start();
        // Set before the check below. A pause that comes in between is either seen by the check or
        // interrupts the engine through policy().
        inTool = true;
        int code;
        try {
            // a pause that came before inTool was set
            if (autoReason != null || stopReason != null) return "interrupted";
            code = engine.run(script, args, stepLog.getPath());
        } finally {
            inTool = false;
            tail.finish();
        }
        Log.i(TAG, step + ": exit " + code);
        // Exit code 130 is taken as a pause, not a failure.
        if (code == PackEngine.INTERRUPTED) return "interrupted";
        if (code != 0) {
            String why = tail.reason();
            failure = PrepareText.toolStopped(Job.stepText(idx), code, why, stepLog.getPath());
            return step + " stopped with code " + code
                    + (why != null ? ": " + why.replaceFirst("^\\[RED\\] ", "") : "")
                    + " (log: " + stepLog + ")";
        }
        if (step.equals("split")) {
            // Reached only after exit 0, so a split that stopped halfway is never finished here.
            Outputs.finish(splitOut);
        }
        // A finished step shows as complete, also without progress lines.
        long total = j.stepTotal(idx);
        long limit = total > 0 ? total : 1;
        // A total of 0 shows as 1 of 1.
        j.stepProgress(step, total > 0 ? total : 1, limit, "");
        return null;
    }

    /** Drops the "done" marks of steps whose outputs are gone and logs what went missing. */
    private List<String> dropMissing(Job j, String when) {
        File cache = j.shaderCache();
        List<String> missing = j.dropMissing();
        if (!missing.isEmpty()) {
            stepLog(j, "outputs missing " + when + ": " + String.join(", ", missing)
                    + " recorded done, but "
                    + (missing.contains("rewrite")
                    ? "the pack folder " + j.pack()
                            + " has no complete " + String.join(", ", j.codeModules())
                            + " (patched.bin and its key)" : "")
                    + (missing.contains("rewrite") && missing.contains("shaders") ? " and " : "")
                    + (missing.contains("shaders")
                    ? "no shader library v-19662e4c4a25 in " + cache : "")
                    + ": running " + (missing.size() == 1 ? "it" : "them")
                    + " again (finished shader results are kept)");
            save(j, true);
        }
        return missing;
    }

    /** The profile's shader selection; null means the whole map (and always when simulated). */
    private List<String> selection(Job j) throws IOException {
        if (engine.simulated()) return null;
        return ShaderLibs.selection(new File(PackNative.repo(), "dm/games/" + j.titleId()));
    }

    /**
     * Compares the split's shader map with the profile's. Returns null when they match, else the
     * failure; a mismatch also clears the split so it runs again.
     */
    private String splitMatchesProfile(Job j, File splitOut) {
        if (engine.simulated()) return null;
        File found = new File(splitOut, "shader_map.tsv");
        try {
            File profile = new File(
                    PackNative.repo(), "dm/games/" + j.titleId() + "/shader_map.tsv");
            if (ShaderLibs.sameMap(profile, found)) return null;
            // shaders marked absent in shader_optional.tsv may be missing from the dump
            if (ShaderLibs.absentOptional(profile.getParentFile(), found) != null) return null;
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            String why = "cannot compare the dump's shaders with the app's list: " + e.getMessage();
            failure = new PrepareText.Failure(
                    "The app could not compare your dump's shaders with its list for "
                            + j.name() + ". Tap Retry. If it stops again,"
                            + " Details has the error.",
                    why, "retry");
            return why;
        }
        try {
            Outputs.delete(splitOut);
        } catch (IOException e) {
            Log.w(TAG, "split: " + e.getMessage());
        }
        Job.deleteTree(j.splitScan(this));
        j.stepState("split", "pending"); // the next run splits again from a clean state
        List<String> skipped = splitSkipped(new File(new File(j.dir(), "logs"), "split.log"));
        // a file left out for memory gets its own message
        String memory = null;
        for (String s : skipped) {
            if (s.contains("MemoryError")) {
                memory = s;
                break;
            }
        }
        String log = "Log: " + new File(new File(j.dir(), "logs"), "split.log");
        if (memory != null) {
            failure = new PrepareText.Failure(
                    "The phone ran out of memory while finding the shaders."
                            + " Close other apps, then tap Retry.",
                    "Left out: " + memory + "\n" + log, "retry");
            // Keeps the text before the first colon. For example, "a/b.bin: MemoryError" gives
            // "a/b.bin".
            return "the phone ran out of memory while finding the shaders in "
                    + memory.replaceFirst(":.*", "") + " (its shaders were left out)."
                    + " Close other apps, then Retry";
        }
        // unreadable files explain the mismatch better than "different shaders"
        if (!skipped.isEmpty()) {
            failure = new PrepareText.Failure(
                    "The app could not read " + skipped.size()
                            + (skipped.size() == 1 ? " file" : " files")
                            + " of your dump. The file may be damaged: dump the game again,"
                            + " then tap Retry.",
                    "Not read: " + String.join("\n", skipped) + "\n" + log,
                    "retry");
            return "the split could not read " + skipped.size() + " file"
                    + (skipped.size() == 1 ? "" : "s") + " of the dump (" + skipped.get(0)
                    + "), so its shaders are not the ones this app knows for " + j.name()
                    + ". The file may be damaged: dump the game again, then Retry";
        }
        failure = PrepareText.shadersDiffer(j.name(), Profile.versionName(j.version()),
                "The split's " + found.getName() + " differs from the app's dm/games/"
                        + j.titleId() + "/shader_map.tsv.\n" + log);
        return "the dump's shaders are not the ones this app knows for " + j.name()
                + " (" + Profile.versionName(j.version()) + ", " + found.getName()
                + " differs). The dump may be incomplete or modified:"
                + " dump the game again, then Retry";
    }

    /**
     * The files the last split run left out — the log's "unreadable: <path>" lines after its
     * last "== " header.
     */
    static List<String> splitSkipped(File log) {
        List<String> out = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(
                    log.toPath(), StandardCharsets.UTF_8)) {
                // A header starts a new run, so only the last run's lines are kept.
                if (line.startsWith("== ")) out.clear(); // a new run starts
                else if (line.startsWith("unreadable: ")) {
                    out.add(line.substring("unreadable: ".length()).trim());
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "split log: " + e);
        }
        return out;
    }

    /**
     * True when the split has no selected.txt (a whole split), or when its selected.txt names at
     * least all of the selected shaders.
     */
    static boolean splitHolds(File splitOut, List<String> selected) {
        File file = new File(new File(splitOut, "pkg"), "selected.txt");
        // No selected.txt means a whole split, which holds any selection.
        if (!file.isFile()) return true;
        // A partial split cannot serve a build of the whole map.
        if (selected == null) return false;
        try {
            return new HashSet<>(Files.readAllLines(
                    file.toPath(), StandardCharsets.UTF_8))
                    .containsAll(selected);
        } catch (IOException e) {
            // An unreadable selected.txt counts as a mismatch, so the split runs again.
            return false;
        }
    }

    // ===== progress out of the engine's log ============================

    /** Writes the job file (forced, or at most every 2 s) and publishes the job. */
    private void save(Job j, boolean notify) {
        long now = SystemClock.elapsedRealtime();
        // Called from the worker and the Tail thread, so lastSave is guarded.
        synchronized (this) {
            if (notify || now - lastSave >= 2_000) {
                lastSave = now;
                try {
                    j.save();
                } catch (IOException e) {
                    Log.e(TAG, "job.json: " + e);
                }
            }
        }
        // A forced publish skips the client and notification throttles.
        main.post(() -> publish(j, notify));
    }

    /**
     * Sends the job to the bound clients (forced, or at most every 250 ms) and, while a worker
     * exists, updates the notification (forced, or at most every second).
     */
    private void publish(Job j, boolean notify) {
        if (j == null) return;
        long now = SystemClock.elapsedRealtime();
        if (notify || now - lastSend >= 250) {
            lastSend = now;
            Message m = Message.obtain(null, MSG_STATE);
            Bundle b = new Bundle();
            b.putString("job", j.json());
            b.putString("file", j.file.getPath());
            b.putBoolean("alive", worker != null);
            m.setData(b);
            for (Messenger client : clients) {
                try {
                    // Each client gets its own copy, since a Message can be queued only once.
                    client.send(Message.obtain(m));
                } catch (RemoteException e) {
                    // The copy-on-write list allows removal while it is being iterated.
                    clients.remove(client);
                }
            }
        }
        // After finished() the notification is set once there, so it is not updated here.
        if (worker == null) return;
        if (notify || now - lastNote >= 1_000) {
            lastNote = now;
            nm.notify(NOTE, note(j));
        }
    }

    private boolean handle(Message m) {
        switch (m.what) {
            case MSG_REGISTER:
                if (m.replyTo != null) {
                    clients.add(m.replyTo);
                    if (job != null) publish(job, true); // a new client gets the state at once
                }
                return true;
            case MSG_UNREGISTER:
                clients.remove(m.replyTo);
                return true;
            default:
                return false;
        }
    }

    private Notification note(Job j) {
        Intent open = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_aoi_monochrome)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        String name = j == null ? Tx.s(R.string.prepare_a_game) : j.name();
        String simulated = engine.simulated() ? Tx.s(R.string.prepare_simulated) : "";
        if (j == null) {
            return b.setContentTitle(Tx.s(R.string.prepare_preparing_name, name) + simulated)
                    .setContentText(Tx.s(R.string.prepare_starting)).build();
        }
        String state = j.state();
        // For example, overall 0.456 gives 46 %.
        int pct = (int) Math.round(j.overall() * 100);
        int cur = j.current();
        if (state.equals("done")) {
            return b.setContentTitle(Tx.s(R.string.prepare_name_is_ready_title, name) + simulated)
                    .setContentText(Tx.s(R.string.prepare_open_and_tap_play))
                    .setAutoCancel(true).build();
        }
        // A state without a worker shows the paused or failed title, and a "paused" state with a
        // worker is an automatic wait.
        boolean running = state.equals("running") && worker != null;
        boolean paused = state.equals("paused") && worker != null;
        b.setContentTitle(Tx.s(running ? R.string.prepare_preparing_name
                        : paused ? R.string.prepare_waiting_name
                        : state.equals("failed")
                                ? R.string.prepare_could_not_prepare_name
                                : R.string.prepare_paused_name, name)
                + simulated);
        Intent pause = new Intent(this, PackService.class).setAction(ACTION_PAUSE)
                .putExtra(EXTRA_FROM, "notification");
        Notification.Action pauseA = new Notification.Action.Builder(null,
                Tx.s(R.string.prepare_pause), PendingIntent.getService(this, 1, pause,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
        if (paused) {
            String body = Job.reasonText(j.reason())
                    + (j.reasonDetail().isEmpty() ? "" : "\n" + j.reasonDetail());
            b.setContentText(Job.reasonText(j.reason()))
                    .setStyle(new Notification.BigTextStyle().bigText(
                            j.stepText() + " · " + pct + " %\n" + body))
                    .setSubText(Tx.s(R.string.prepare_step_n_of_m_pct, cur + 1, Job.STEPS.length, pct))
                    .setOngoing(true)
                    .addAction(pauseA);
            // "Go on anyway" only where the pause can be overridden
            if (j.canGoOn()) {
                Intent go = new Intent(this, PackService.class).setAction(ACTION_GO_ON)
                        .putExtra(EXTRA_FROM, "notification");
                b.addAction(new Notification.Action.Builder(null,
                        Tx.s(R.string.prepare_go_on_anyway),
                        PendingIntent.getService(this, 3, go,
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
            }
            return b.build();
        }
        if (running) {
            long done = j.stepDone(cur), total = j.stepTotal(cur);
            // The step's own counts are used when there are more than one, capped to int.
            // Otherwise the overall percent is shown.
            if (total > 1) {
                // the bar takes int values
                b.setProgress((int) Math.min(total, Integer.MAX_VALUE),
                        (int) Math.min(done, total), false);
            } else b.setProgress(100, pct, false);
            b.setContentText(j.stepText() + j.quietText())
                    .setSubText(Tx.s(R.string.prepare_step_n_of_m_pct, cur + 1, Job.STEPS.length, pct))
                    .setOngoing(true)
                    .addAction(pauseA);
        } else {
            String reason = state.equals("failed") ? j.error() : Job.reasonText(j.reason());
            b.setContentText(j.stepText() + " · " + pct + " %")
                    .setStyle(new Notification.BigTextStyle().bigText(
                            j.stepText() + " · " + pct + " %" + "\n" + reason))
                    .setOngoing(false);
            Intent resume = new Intent(this, PackService.class).setAction(ACTION_START)
                    .putExtra(EXTRA_JOB, j.file.getPath());
            b.addAction(new Notification.Action.Builder(null,
                    Tx.s(state.equals("failed") ? R.string.prepare_retry : R.string.prepare_resume),
                    PendingIntent.getForegroundService(this, 2, resume,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return b.build();
    }

    /**
     * Follows the running step's growing log and turns its progress, stage and stop lines into
     * updates of the job.
     */
    private final class Tail extends Thread {
        private final Job job;
        private final String step;
        private final File log;
        private long pos;
        private final StringBuilder partial = new StringBuilder();
        private volatile boolean done;
        /** Collects the tool's stop reason from the log lines. */
        private final PrepareText.StopReason stop = new PrepareText.StopReason();

        Tail(Job job, String step, File log) {
            super("nxpack-tail");
            this.job = job;
            this.step = step;
            this.log = log;
            // Starts at the end of the log, so the header and lines from earlier runs are not
            // parsed.
            pos = log.length();
        }

        @Override
        public void run() {
            while (!done) {
                read();
                SystemClock.sleep(300);
            }
            // One last read after the tool ends picks up its final lines.
            read();
        }

        void finish() {
            done = true;
            try {
                join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** The tool's stop reason from its log, or null. */
        String reason() {
            return stop.reason;
        }

        private void read() {
            try (RandomAccessFile raf = new RandomAccessFile(log, "r")) {
                long len = raf.length();
                if (len <= pos) return;
                raf.seek(pos);
                // At most 1 MiB per read; the rest comes on the next round.
                int n = (int) Math.min(len - pos, 1 << 20);
                byte[] buf = new byte[n];
                raf.readFully(buf);
                // A character cut off at the end of the chunk is read whole on the next round.
                n = wholeUtf8(buf, n);
                pos += n;
                partial.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            } catch (IOException e) {
                return;
            }
            int eol;
            boolean changed = false; // one save per chunk read, not per line
            while ((eol = partial.indexOf("\n")) >= 0) {
                String line = partial.substring(0, eol).trim();
                // A line without its newline stays in partial until the rest arrives.
                partial.delete(0, eol + 1);
                Matcher p = PROGRESS.matcher(line);
                Matcher s = STAGE.matcher(line);
                if (p.find()) {
                    job.stepProgress(step,
                            Long.parseLong(p.group(1)), Long.parseLong(p.group(2)), p.group(3));
                    changed = true;
                } else if (s.find()) {
                    job.stepNote(step, s.group(1).trim());
                    changed = true;
                } else if (stop.line(line)) {
                    long[] n = PrepareText.missingShaders(line);
                    if (n != null) {
                        job.shadersMissing(n[0], n[1]);
                        changed = true;
                    }
                }
            }
            // Not forced, so the job file is written at most every 2 s.
            if (changed) save(job, false);
        }
    }

    /** The tool's progress lines ("progress: D/T [file]"). */
    private static final Pattern PROGRESS =
            Pattern.compile("^progress:? (\\d+)(?: |/)(\\d+)(?: (\\S+))?");
    /** The tool's stage lines. */
    private static final Pattern STAGE = Pattern.compile("^stage: (.+)$");

    /** The length of the first n bytes of buf without a UTF-8 sequence cut off at their end. */
    private static int wholeUtf8(byte[] buf, int n) {
        int i = n - 1;
        while (i >= 0 && n - i < 4 && (buf[i] & 0xC0) == 0x80) i--;
        if (i < 0) return n;
        int b = buf[i] & 0xFF;
        int need = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : b >= 0xC0 ? 2 : 1;
        return n - i < need ? i : n;
    }
}
