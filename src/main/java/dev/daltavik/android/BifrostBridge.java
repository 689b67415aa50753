/*
 * Sends stick LED commands to an external app as explicit broadcasts, built by a BifrostLooks.Feed
 * from core snapshots, screen brightness and touches. start posts a self-rescheduling poll to a
 * background HandlerThread every STATE_MILLIS; stop, pause, close and any failure end it. A
 * generation counter lets queued tasks from an earlier start or stop drop themselves. The static
 * current points at the last started bridge, which setEnabled and touched act on. Feed calls are
 * synchronized because close asks the feed for stop commands on the caller's thread.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.List;
import java.util.Map;

/** Android-only sender of stick LED commands to the Bifrost app, by broadcast. */
final class BifrostBridge {
    private static final String TAG = "OotBifrost";
    private static final String PACKAGE = "com.moonbench.bifrost";
    private static final String RECEIVER = PACKAGE + ".external.ExternalApiReceiver";
    /**
     * Poll period in milliseconds between snapshots sent to the feed.
     */
    private static final long STATE_MILLIS = 125L;
    private static final String OOT_TITLE_ID = "0400486024DEC000";
    private static final String AOI_TITLE_ID = "04003F40232DE000";
    private static final String AOC_TITLE_ID = "01002B00111A2000";
    /** Master switch: turning it off stops the current bridge, turning it on restarts it while in the foreground. */
    static volatile boolean enabled = true;

    /**
     * Last brightness read, as a 0 to 100 percentage; stays -1 until a read succeeds.
     */
    static volatile int lastScreenPct = -1;

    /**
     * When false, each poll passes -1 to the feed instead of the system brightness.
     */
    static volatile boolean syncScreenBrightness = true;

    static float readScreenBrightness(Context context) {
        try {
            int raw = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            if (raw < 0) return -1f;
            // The divisor follows the raw value: up to 255 uses 255, up to 1023 uses 1023, else
            // 4095. For example, raw 128 gives 128/255 ≈ 0.502 and a percentage of 50.
            float top = raw <= 255 ? 255f : (raw <= 1023 ? 1023f : 4095f);
            float level = Math.max(0f, Math.min(1f, raw / top));
            lastScreenPct = Math.round(level * 100f);
            return level;
        } catch (RuntimeException ignored) {
            return -1f; // unreadable setting
        }
    }

    /**
     * Cleared only by the same bridge's close.
     */
    private static volatile BifrostBridge current;

    private final Context context;
    private final BifrostLooks.Feed feed;
    /**
     * Buffer filled by Native.companionState and handed to CompanionState.set on each poll.
     */
    private final long[] words = new long[8];
    private final CompanionState companion = new CompanionState();
    private final BifrostLooks.State state = new BifrostLooks.State();

    private HandlerThread thread;
    private volatile Handler worker;
    private volatile boolean running;
    private volatile boolean dead;
    private volatile boolean foreground;
    /**
     * Bumped by every start, stop and close; posted tasks compare their captured token against it.
     */
    private volatile int generation;
    /**
     * Last mute reason logged, so the same reason is logged only once.
     */
    private String said = "";

    private BifrostBridge(Context context, boolean classic, int game) {
        this.context = context;
        feed = new BifrostLooks.Feed(classic, game);
    }

    /** Title ids the bridge lights the stick for. */
    static boolean supports(String titleId) {
        return OOT_TITLE_ID.equals(titleId) || AOI_TITLE_ID.equals(titleId) || AOC_TITLE_ID.equals(titleId);
    }

    static BifrostBridge create(Activity activity, String titleId) {
        if (!supports(titleId)) return null;
        // Mode 0 means no bridge; mode 2 selects the feed's classic behaviour. The game index is 1
        // or 2 for the other two supported titles, 0 otherwise.
        int mode = Native.bifrostMode();
        if (mode == 0) return null;
        int game = AOI_TITLE_ID.equals(titleId) ? 1
                : AOC_TITLE_ID.equals(titleId) ? 2 : 0;
        return new BifrostBridge(activity.getApplicationContext(), mode == 2, game);
    }

    static void setEnabled(boolean on) {
        enabled = on;
        BifrostBridge c = current;
        // Enabling restarts only a bridge that is still in the foreground.
        if (c != null) { if (!on) c.stop(); else if (c.foreground) c.start(); }
    }

    void pause() {
        foreground = false;
        stop();
    }

    void start() {
        // These are set even when start returns early, so a later setEnabled(true) can still start
        // this bridge.
        foreground = true;
        current = this;
        // A dead bridge never starts again, even after setEnabled.
        if (!enabled || running || dead || !ensureWorker()) return;
        running = true;
        final int token = ++generation;
        final Handler queue = worker;
        queue.post(new Runnable() {
            @Override public void run() {
                // The loop reposts itself only while its token is current and the poll succeeds.
                // Any later start, stop or close makes the token stale and ends it.
                if (token == generation && !dead && pollOnce()) {
                    queue.postDelayed(this, STATE_MILLIS);
                }
            }
        });
    }

    /**
     * Creates the worker at most once, and only when the package is installed. A missing package
     * returns false without marking the bridge dead, so a later start tries again.
     */
    private boolean ensureWorker() {
        if (worker != null) return true;
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            thread = new HandlerThread("oot-bifrost", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            worker = new Handler(thread.getLooper());
            Log.i(TAG, "Bifrost installed: stick LEDs active"
                    + (feed.classic() ? " (classic)" : ""));
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        } catch (Throwable oops) {
            fail(oops);
            return false;
        }
    }

    /** Reads one core snapshot and sends the commands the feed produces for it. */
    private boolean pollOnce() {
        try {
            // Without a usable snapshot the feed is still polled, with no state.
            BifrostLooks.State snapshot = Native.companionState(words) && companion.set(words)
                    && BifrostLooks.fromState(companion, state) ? state : null;
            long now = SystemClock.elapsedRealtime();
            float screen = syncScreenBrightness ? readScreenBrightness(context) : -1f;
            List<BifrostLooks.Command> batch;
            String why;
            synchronized (feed) {
                feed.setScreenBrightness(screen);
                batch = feed.poll(now, snapshot);
                why = feed.muteReason(now);
            }
            send(batch);
            if (!why.equals(said)) {
                said = why;
                if (!why.isEmpty()) Log.i(TAG, why + "; retrying later");
            }
            return true;
        } catch (Throwable oops) {
            fail(oops);
        }
        // Returning false stops the polling loop.
        return false;
    }

    void stop() {
        // The posted task sends the feed's stop commands unless a newer start or stop has since
        // bumped the generation.
        if (!running) return;
        running = false;
        final int token = ++generation;
        final Handler queue = worker;
        if (queue != null) queue.post(() -> {
            if (token != generation) return;
            try {
                send(stopped());
            } catch (Throwable oops) {
                fail(oops);
            }
        });
    }

    void close() {
        running = false;
        generation += 1;
        if (current == this) current = null;
        // Pending callbacks are dropped and the thread gets up to 200 ms to finish. The final stop
        // is then sent from the caller's thread with worker already null, so commands that want a
        // result go out as plain broadcasts.
        final HandlerThread joiner = thread;
        thread = null;
        final Handler queue = worker;
        worker = null;
        if (joiner != null) {
            if (queue != null) queue.removeCallbacksAndMessages(null);
            joiner.quitSafely();
            try {
                joiner.join(200L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // Send an explicit stop after the worker is gone.
            try {
                send(stopped());
            } catch (Throwable oops) {
                fail(oops);
            }
        }
    }

    private List<BifrostLooks.Command> stopped() {
        synchronized (feed) {
            return feed.stop(SystemClock.elapsedRealtime());
        }
    }

    /** Forwards a screen touch to the running bridge's feed. */
    static void touched() {
        BifrostBridge c = current;
        // Touches are ignored unless this bridge is running and alive.
        if (c == null || !c.running || c.dead) return;
        Handler queue = c.worker;
        int token = c.generation;
        if (queue == null) return;
        queue.post(() -> {
            if (token != c.generation || c.dead) return;
            try {
                List<BifrostLooks.Command> batch;
                synchronized (c.feed) {
                    batch = c.feed.touch(SystemClock.elapsedRealtime());
                }
                c.send(batch);
            } catch (Throwable oops) {
                c.fail(oops);
            }
        });
    }

    private void fail(Throwable cause) {
        // Logs only on the first failure; afterwards the bridge stays dead.
        if (!dead) Log.w(TAG, "Bifrost bridge disabled for this session", cause);
        dead = true;
        running = false;
    }

    private void send(List<BifrostLooks.Command> batch) {
        for (BifrostLooks.Command command : batch) {
            // Each extra keeps its int, long, float or boolean type; any other value is sent as
            // its string form.
            Intent intent = new Intent(command.action).setClassName(PACKAGE, RECEIVER);
            for (Map.Entry<String, Object> entry : command.extras.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Integer) intent.putExtra(entry.getKey(), ((Integer) value).intValue());
                else if (value instanceof Long) intent.putExtra(entry.getKey(), ((Long) value).longValue());
                else if (value instanceof Float) intent.putExtra(entry.getKey(), ((Float) value).floatValue());
                else if (value instanceof Boolean) intent.putExtra(entry.getKey(), ((Boolean) value).booleanValue());
                else intent.putExtra(entry.getKey(), String.valueOf(value));
            }
            Handler queue = worker;
            // The receiver runs on the worker's handler, so results reach the feed on the polling
            // thread. If the receiving app sets no result code, the feed sees the initial value
            // 7001.
            if (command.wantsResult && queue != null) {
                // An ordered broadcast, so the receiver's result code comes back to the feed.
                context.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
                    @Override public void onReceive(Context ignored, Intent result) {
                        try {
                            synchronized (feed) {
                                feed.result(SystemClock.elapsedRealtime(), getResultCode());
                            }
                        } catch (Throwable ignoredError) {
                        }
                    }
                }, queue, 7001, null, null);
            } else {
                context.sendBroadcast(intent);
            }
        }
    }
}
