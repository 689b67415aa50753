package dev.daltavik.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Set;

/** Watches the shader layer while a game runs. Every two seconds it reads
 *  the pending requests and decides whether the packer service is asked
 *  for a build, with how many workers, and what the label shows. The
 *  thermal headroom is read at most every ten seconds, and the layer
 *  folder's size is measured at most once a minute, on its own thread. */
final class LayerWatch {
    private final Context ctx;
    private final String titleId;
    private final File root;
    private final String version;
    private final Shown shown;
    /** The kept library while it is in use, else null. */
    private LayerKept kept;
    /** The folder of the kept library's key file, handed to the packer. */
    private File keptFolder;
    /** Last time a verify batch was asked for. */
    private long lastVerify;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private long startedAt;
    private long lastStart;     // when the packer was last asked, 0 = never
    private long quotaAt = -QUOTA_EVERY_MS; // force a first measurement
    /** The quota note is written once per run. */
    private boolean quotaNoted;
    private volatile boolean measuring;
    /** How many shaders the run still has to build, the view reads it. */
    private int nPending;
    private int nVerify;
    private int nBuilt;
    private boolean nGaveUp;
    /** Why no builds are started, null when nothing holds them back. */
    private String nPaused;
    private String nNote;
    /** Packer runs in a row that settled nothing new. */
    private int emptyRuns;
    private boolean running;
    /** The starter set is asked for at most once per run. */
    private boolean seedAsked;

    /** The label sink; null clears it. */
    interface Shown { void show(String text); }

    LayerWatch(Context context, String titleId, File root, Shown shown) {
        // The application context is kept so the watch does not hold on to an activity.
        this.ctx = context.getApplicationContext();
        this.titleId = titleId;
        this.root = root;
        this.shown = shown;
        this.version = "19662e4c4a25";
    }

    /** Uses the kept library whose key file is given; null removes it.
     *  A key that does not open is not used. Call before start(). */
    void keep(File key, String keptVersion) {
        // The previous library is closed before it is replaced.
        if (kept != null) {
            kept.close();
        }
        kept = key == null ? null : new LayerKept(key, keptVersion);
        if (kept != null && !kept.ok()) {
            kept.close();
            kept = null;
        }
        // keptFolder is null exactly when kept is, so the packer is never handed a folder without
        // an open library.
        keptFolder = kept != null ? key.getParentFile() : null;
    }

    /** True when the pace has neither a pause nor a note, with the game's
     *  own session taken as long ago. */
    static boolean verifyCalm(Context ctx) {
        LayerGuard.Pace pace = pace(ctx, 0, Long.MAX_VALUE);
        return pace.pause == null && pace.note == null;
    }

    /** True when nothing pauses builds in the background. */
    static boolean backgroundCalm(Context ctx) {
        return backgroundPause(ctx) == null;
    }

    /** Why background builds do not belong now, or null when they do; the
     *  game's own session does not count. */
    static String backgroundPause(Context ctx) {
        return pace(ctx, 0, Long.MAX_VALUE).pause;
    }

    int verifying() { return nVerify; }
    void seed(String dir, String version) {
        // seedAsked is set before the request, so a failed request is not retried this run.
        if (seedAsked || dir == null) {
            return;
        }
        seedAsked = true;
        try {
            // The pending count of MANY_PENDING only sizes the worker count for the starter set.
            ctx.startService(new Intent()
                    .setComponent(new ComponentName(ctx, SERVICE))
                    .putExtra("game", titleId)
                    .putExtra("root", root.getPath())
                    .putExtra(EXTRA_MAX_BYTES, quota)
                    .putExtra(EXTRA_PROCS, LayerGuard.procs(
                            Runtime.getRuntime().availableProcessors(), thermal(ctx),
                            LayerGuard.MANY_PENDING, headroom(ctx)))
                    .putExtra(EXTRA_WARM_OK, true)
                    .putExtra(EXTRA_SEED_DUMP, dir)
                    .putExtra(EXTRA_SEED_VERSION, version));
            // Counts as a packer start, so the first regular build waits RETRY_MS after it and the
            // label counts it as asked for.
            lastStart = SystemClock.elapsedRealtime();
        } catch (RuntimeException e) {
            Native.note("shader layer: the starter set cannot be asked for: " + e);
        }
    }

    int pending() { return nPending; }

    int built() { return nBuilt; }

    /** What is holding the builds back, null when nothing. */
    String pausedReason() { return nPaused; }

    boolean gaveUp() { return nGaveUp; }

    void start() {
        // A second start would post a second tick loop.
        if (running) {
            return;
        }
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        LayerPending.selfPackage = ctx.getPackageName();
        // The marker of a build that was stopped is removed before the first tick.
        if (LayerPending.clearStale(root, System.currentTimeMillis())) {
            Native.note("shader layer: the build marker of a stopped build is removed, builds start at once");
        }
        // The first tick runs one period later, not at once.
        ui.postDelayed(this::tick, TICK_MS);
    }

    void stop() {
        running = false;
        // Drops an already posted tick. The running flag also stops a tick that is already
        // underway from posting again.
        ui.removeCallbacksAndMessages(null);
        shown.show(null);
        if (kept != null) {
            kept.close();
            kept = null;
        }
        keptFolder = null;
    }

    static int thermal(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        // Without a PowerManager the status reads as 0.
        return pm == null ? 0 : pm.getCurrentThermalStatus();
    }

    private static long headroomAt = -1;
    private static float lastHeadroom = Float.NaN;

    /** Asked at most once every ten seconds; the value is cached in between. */
    static synchronized float headroom(Context ctx) {
        long now = SystemClock.elapsedRealtime();
        if (headroomAt < 0 || now - headroomAt >= 10000L) {
            headroomAt = now;
            PowerManager pm = ctx.getSystemService(PowerManager.class);
            if (pm == null) {
                lastHeadroom = Float.NaN;
            } else {
                try {
                    lastHeadroom = pm.getThermalHeadroom(10);
                } catch (RuntimeException e) {
                    lastHeadroom = Float.NaN;
                }
            }
        }
        return lastHeadroom;
    }

    /** Everything the shared gate asks about. lingerMs is the game's own
     *  time since launch, or Long.MAX_VALUE for background questions. */
    static LayerGuard.Pace pace(Context ctx, int pending, long lingerMs) {
        BatteryManager battery = ctx.getSystemService(BatteryManager.class);
        // -1 stands for an unknown battery level.
        int percent = battery == null ? -1
                : battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        boolean charging = battery != null && battery.isCharging();
        return LayerGuard.pace(thermal(ctx), headroom(ctx), percent, charging,
                pending, lingerMs);
    }

    /** Why building is not allowed right now, null when it is. */
    static String pauseReason(Context ctx, boolean paceBoosted) {
        // A boosted question acts as a game just launched with MANY_PENDING waiting; an unboosted
        // one as a background question with nothing waiting.
        return pace(ctx, paceBoosted ? LayerGuard.MANY_PENDING : 0,
                paceBoosted ? 0 : Long.MAX_VALUE).pause;
    }

    private void measure(long nowMs) {
        // Only one measurement runs at a time, and at most once per QUOTA_EVERY_MS.
        if (measuring || nowMs - quotaAt < QUOTA_EVERY_MS) {
            return;
        }
        quotaAt = nowMs;
        measuring = true;
        // Measuring the folder's size can take long, so it stays off the main thread.
        new Thread(() -> {
            try {
                long bytes = LayerGuard.usage(root, version);
                long quota = LayerGuard.quota(root, version, bytes);
                used = bytes;
                this.quota = quota;
                LayerGuard.noteFull(root, bytes, quota);
            } finally {
                // Cleared even when the measurement throws, so later measurements are not blocked
                // for good.
                measuring = false;
            }
        }, "nxlayer-quota").start();
    }

    /**
     * Written by the measuring thread, read by the tick on the main thread.
     */
    private volatile long used = 0;
    /**
     * Until the first measurement the quota is 2 GiB (2,147,483,648 bytes) and used is 0, so the
     * layer never counts as full before then.
     */
    private volatile long quota = 2147483648L;

    private void tick() {
        if (!running) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        Set<String> pending = LayerPending.pending(root, version);
        int waiting = pending.size();
        // Requests the kept library answers are only verified, not built.
        nVerify = 0;
        if (kept != null && waiting > 0) {
            Set<String> verifyIds = kept.verifyOnly(new File(root, "req"),
                    LayerPending.requested(root), LayerPending.builtKeys(root, version));
            // Keeping only requests that are still pending makes nVerify no greater than the
            // pending count, so waiting never goes negative.
            verifyIds.retainAll(pending);
            nVerify = verifyIds.size();
            waiting -= nVerify;
        }
        if (waiting > 0) {
            measure(now);
        }
        LayerPending.clearStale(root, System.currentTimeMillis());
        // The pace is read only while something waits.
        LayerGuard.Pace pace = waiting > 0
                ? pace(ctx, waiting, now - startedAt) : null;
        String paused = pace == null ? null : pace.pause;
        nNote = pace == null ? null : pace.note;
        boolean full = waiting > 0 && used > quota;
        if (full && !quotaNoted) {
            quotaNoted = true;
            Native.note("[RED] shader layer: it holds " + (used >> 20)
                    + " MB, past its quota of " + (quota >> 20)
                    + " MB (at least 2 GB, room for its whole library; never less than"
                    + " 1 GB free on the phone): no more shaders are built this run."
                    + " Free space, or Storage > Shader cache built while playing,"
                    + " or Import a library");
        }
        boolean gaveUp = emptyRuns >= MAX_EMPTY_RUNS;
        // Within tick, this local running means a build marker is present, not that the watch is
        // started.
        boolean running = LayerPending.building(root, System.currentTimeMillis());
        nPending = waiting;
        nBuilt = LayerPending.built(root, version);
        nGaveUp = gaveUp;
        // A full layer is reported as storage, ahead of any pause from the pace.
        nPaused = waiting == 0 ? null : full ? LayerStatus.STORAGE : paused;
        // After an empty run the next try waits longer.
        long retryMs = emptyRuns > 0 ? RETRY_SLOW_MS : RETRY_MS;
        // The seconds to the next try, counted down in the label.
        int retryInSec = running || lastStart == 0 || emptyRuns == 0 ? 0
                : (int) Math.max(1,
                (retryMs - (now - lastStart) + 999) / 1000);
        try {
            shown.show(gaveUp ? null
                    : LayerStatus.shown(Prefs.layerLabel(ctx),
                    waiting, nPaused, lastStart != 0 || running,
                    running, retryInSec, nNote));
        } catch (RuntimeException e) {
            Log.w("daltavik", "shader label: " + e);
        }

        if (LayerStatus.buildDue(waiting, gaveUp, full, paused, running, now, lastStart,
                retryMs)) {
            // A run after which no more requests are settled counts as empty.
            int settled = LayerPending.settled(root, version);
            // A run is judged when the next one is due. It counts as empty when the settled count
            // has not grown since the last start; the first start never counts.
            emptyRuns = lastStart == 0 || settled > lastSettled ? 0 : emptyRuns + 1;
            lastStart = now;
            lastSettled = settled;
            // The fifth empty run starts nothing, and gaveUp then holds from the next tick.
            if (emptyRuns < MAX_EMPTY_RUNS) {
                int procs = LayerGuard.procs(Runtime.getRuntime().availableProcessors(),
                        thermal(ctx), waiting, headroom(ctx));
                try {
                    ctx.startService(new Intent()
                            .setComponent(new ComponentName(ctx, SERVICE))
                            .putExtra("game", titleId)
                            .putExtra("root", root.getPath())
                            .putExtra(EXTRA_MAX_BYTES, quota)
                            .putExtra(EXTRA_PROCS, procs)
                            .putExtra(EXTRA_WARM_OK, nNote != null)
                            .putExtra(EXTRA_KEPT, keptFolder == null ? null : keptFolder.getPath()));
                    Native.note("shader layer: " + waiting
                            + " requests, the packer is asked to build them ("
                            + procs + (procs ==  1 ? " worker)" : " workers)"));
                } catch (RuntimeException e) {
                    Native.note("shader layer: the packer cannot be started: " + e);
                    // A start that fails gives up at once instead of retrying.
                    emptyRuns = MAX_EMPTY_RUNS;
                }
            }
        } else if (waiting == 0) {
            // With nothing waiting the give-up is undone, and any settled count counts as progress
            // again.
            emptyRuns = 0;
            lastSettled = -1;
        }
        // After a settle period, the packer is asked to verify a few played
        // shaders of the kept library while nothing else waits.
        if (nVerify > 0 && waiting == 0 && keptFolder != null
                && !running && now - startedAt >= VERIFY_AFTER_MS
                && now - lastVerify >= VERIFY_EVERY_MS
                && verifyCalm(ctx)) {
            // Set before the request, so a failed request also waits VERIFY_EVERY_MS.
            lastVerify = now;
            try {
                ctx.startService(new Intent()
                        .setComponent(new ComponentName(ctx, SERVICE))
                        .putExtra("game", titleId)
                        .putExtra("root", root.getPath())
                        .putExtra(EXTRA_MAX_BYTES, quota)
                        .putExtra(EXTRA_PROCS, 1)
                        .putExtra(EXTRA_WARM_OK, false)
                        .putExtra(EXTRA_KEPT, keptFolder.getPath())
                        .putExtra(EXTRA_VERIFY, true));
                Native.note("shader layer: " + nVerify
                        + " played shaders of the kept library to verify, the packer is asked for a few");
            } catch (RuntimeException ignored) {
            }
        }
        // Posted again only at the end; the running check at the top ends the loop after stop().
        ui.postDelayed(this::tick, TICK_MS);
    }

    /** The period of the supervision tick. */
    static final long TICK_MS = 2000;
    /** How often the layer folder's size is measured. */
    static final long QUOTA_EVERY_MS = 60 * 1000L;
    /** Wait before the next packer run. */
    static final long RETRY_MS = 5 * 1000L;
    /** Give-up after five empty runs in a row. */
    static final int MAX_EMPTY_RUNS = 5;
    /** Wait before the next packer run after an empty one. */
    static final long RETRY_SLOW_MS = 30 * 1000L;
    /** Time since start before the first verify batch. */
    static final long VERIFY_AFTER_MS = 120 * 1000L;
    /** Time between verify batches. */
    static final long VERIFY_EVERY_MS = 60 * 1000L;
    static final String EXTRA_MAX_BYTES = "max_bytes";
    static final String EXTRA_VERIFY = "verify";
    static final String EXTRA_PROCS = "procs";
    static final String EXTRA_WARM_OK = "warm_ok";
    static final String EXTRA_KEPT = "kept";
    static final String EXTRA_SEED_DUMP = "seed_dump";
    static final String EXTRA_SEED_VERSION = "seed_version";
    static final String SERVICE = "dev.daltavik.android.LayerService";

    /**
     * -1 makes any settled count, even 0, count as progress on the first comparison.
     */
    private int lastSettled = -1;
}
