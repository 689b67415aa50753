/*
 * Builds the in-game status text and pushes it to a native overlay slot. Each tick reads the
 * per-line prefs and refreshes only the sources those lines need: memory on a background thread,
 * cpufreq caps, thermal status and headroom, and the sticky battery broadcast. The slower sources
 * are resampled on every fourth tick before a spanned string is assembled. A Block measures and
 * draws a TextView into a reused ARGB bitmap, and pushes it again only when the text or its
 * colours change or the native side has lost it. rows builds the settings boxes that write the
 * same prefs tick reads.
 */
package dev.daltavik.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * The status overlay. Each line is toggled independently (prefs {@link Prefs#overlayItem}):
 *   - fps (actual rate, or actual to source rate when LSFG is active) and frame time in ms
 *   - throttle (a green/yellow/red dot from thermal status, headroom and CPU caps)
 *   - gpu (GPU time per frame in ms)
 *   - cpu (each cpufreq policy's scaling_max_freq cap over its ceiling, in GHz)
 *   - battery (temperature, charge level and charging state)
 *   - memory (the app's and the system's figures)
 *
 * {@link #tick} builds the text; a {@link Block} draws it to an RGBA bitmap and hands it to
 * the native overlay.
 */
final class Overlay {

    /** The overlay lines, each toggled by its pref key; {@link #rows} lists them. */
    static final String[][] ITEMS = {
            {"fps", Tx.s(R.string.game_frame_rate_and_frame_time)},
            {"throttle", Tx.s(R.string.game_throttle_dot_green_yellow_red)},
            {"gpu", Tx.s(R.string.game_gpu_time_a_frame)},
            {"cpu", Tx.s(R.string.game_cpu_clock_caps)},
            {"battery", Tx.s(R.string.game_battery_temperature_and_level)},
            {"tag", Tx.s(R.string.game_build_tag)},
            {"memory", Tx.s(R.string.game_memory_the_game_s_and)}};

    /** The throttle status colours (green / yellow / red), the dot's colour. */
    private static final int[] DOT = {0xFF4CAF50, 0xFFFFC107, 0xFFF44336};

    static String[] labelChoices() {
        return Tx.arr(R.array.arr_layer_label);
    }

    /** The overlay switch (its label followed by suffix) and one indented box per line, the
     * boxes enabled only while the switch is on. */
    static void rows(Context c, LinearLayout into, String suffix) {
        // The switch is stored apart from the lines.
        CheckBox show = new CheckBox(c);
        // A null suffix adds nothing after the label.
        show.setText(Tx.s(R.string.game_show_overlay) + (suffix == null ? "" : suffix));
        show.setChecked(Prefs.overlay(c));
        into.addView(show);
        List<CheckBox> boxes = new ArrayList<>();
        float dp = c.getResources().getDisplayMetrics().density;
        for (String[] it : Overlay.ITEMS) {
            CheckBox cb = new CheckBox(c);
            cb.setText(it[1]);
            cb.setChecked(Prefs.overlayItem(c, it[0]));
            cb.setEnabled(show.isChecked());
            // Each box saves its own item key as soon as it is toggled, whatever the switch shows.
            cb.setOnCheckedChangeListener((v, on) -> Prefs.overlayItem(c, it[0], on));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // The indent is 24 dp in pixels; at density 2.75 it is 66 px.
            lp.leftMargin = Math.round(24 * dp);
            into.addView(cb, lp);
            boxes.add(cb);
        }
        // Turning the switch off only disables the boxes; their saved values stay as they were.
        show.setOnCheckedChangeListener((v, on) -> {
            Prefs.overlay(c, on);
            for (CheckBox b : boxes) b.setEnabled(on);
        });
    }

    private final Context ctx;
    private final PowerManager power;
    private final ActivityManager am;

    // The last thermal status, -1 if unavailable.
    private int thermal = -1;
    // The throttle level (0..2, -1 unknown) the dot shows; set each tick the throttle line is on.
    private int level = -1;
    // The cpufreq policies, enumerated once.
    private List<Cluster> clusters;
    // The thermal headroom, NaN until read.
    private float headroom = Float.NaN;

    // One throttle report per level change, at most every 10 s.
    private int noted = -2;
    /**
     * No level ever equals the starting noted value of -2, so the first level seen counts as a
     * change; notedAt starts at 0, so the 10 s gap is measured from boot time.
     */
    private long notedAt;

    /**
     * Hosts overlay text in one native overlay slot: the text is drawn through a TextView into
     * a bitmap and sent again only when it changes. host is true while the slot is showing it.
     */
    static final class Block {
        /**
         * The native overlay slot index passed to every overlaySet call.
         */
        private final int slot;
        private final TextView view;
        private Bitmap bm;
        private Canvas canvas;
        private ByteBuffer px;
        private String key; // the rendered string, to redraw only on change
        private boolean sent; // the native side holds content for this slot
        Block(int slot, TextView view) {
            this.slot = slot;
            this.view = view;
            // A view with no layout params is given wrap-content ones, so it can be measured and
            // drawn without a parent.
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // The transparent margin (px) left, top and right of the text in the bitmap.
        private int inL, inT, inR;

        /** Set this block's margins (px); a change forces a re-send on the next tick. */
        void inset(int left, int top, int right) {
            // Unchanged margins return early and keep the last push valid.
            if (left == inL && top == inT && right == inR) return;
            inL = left;
            inT = top;
            inR = right;
            sent = false; // re-push at the new size on the next tick
        }

        boolean host(CharSequence text) {
            // A negative state means there is no native overlay to draw into; clearing sent forces
            // a full push once it comes back.
            int st = Native.overlayState();
            if (st < 0) {
                sent = false;
                return false;
            }
            String key = text == null ? null : Overlay.key(text);
            // A push happens when the native side holds nothing or the key changed; null text
            // clears the slot with an empty overlaySet.
            if (!sent || !Objects.equals(key, this.key)) {
                this.key = key;
                sent = text == null ? Native.overlaySet(slot, null, 0, 0, 0) : draw(text);
                // The state is read again after a push, and the result is true only when the push
                // succeeded and the state reads 1.
                st = Native.overlayState();
            }
            return sent && st == 1;
        }

        private boolean draw(CharSequence text) {
            view.setText(text);
            // An UNSPECIFIED spec lets the view take its natural size, so lines break only at
            // explicit newlines.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // An empty measure clears the slot instead of asking for a zero-sized bitmap.
            if (width <= 0 || height <= 0) return Native.overlaySet(slot, null, 0, 0, 0);
            view.layout(0, 0, width, height);
            int usedWidth = inL + width + inR;
            // Only the top margin is added to the height; there is no bottom margin.
            int usedHeight = inT + height;
            // Grow the bitmap with some slack so small text changes do not reallocate it.
            if (bm == null || bm.getWidth() < usedWidth || bm.getHeight() < usedHeight) {
                // Example: 200x60 text with margins 8, 4 and 8 needs 216x64, which gives a fresh
                // 248x80 bitmap that later text up to that size reuses. The bitmap never shrinks,
                // and the pixel buffer is reallocated with it.
                int bitmapW = Math.max(usedWidth + 32, bm != null ? bm.getWidth() : 0);
                int bitmapH = Math.max(usedHeight + 16, bm != null ? bm.getHeight() : 0);
                bm = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bm);
                px = ByteBuffer.allocateDirect(bm.getByteCount());
            }
            // The bitmap may be larger than this text and still hold the last frame, so it is
            // cleared to transparent first.
            bm.eraseColor(0);
            canvas.save();
            canvas.translate(inL, inT);
            // View.draw does not apply the view's own alpha, so the layer applies it; an alpha of
            // 0.8 gives 204.
            int layer = canvas.saveLayerAlpha(0f, 0f, width, height,
                    Math.round(view.getAlpha() * 255f));
            view.draw(canvas);
            canvas.restoreToCount(layer);
            canvas.restore();
            ((Buffer) px).rewind();
            bm.copyPixelsToBuffer(px);
            // The used width and height go with the bitmap's full row stride, so the native side
            // reads only the top-left region of a larger bitmap.
            return Native.overlaySet(slot, px, usedWidth, usedHeight, bm.getRowBytes());
        }
    }

    /** Build the overlay; call {@link #tick} for each refresh. */
    Overlay(Context ctx) {
        this.ctx = ctx;
        power = ctx.getSystemService(PowerManager.class);
        am = ctx.getSystemService(ActivityManager.class);
    }

    // The memory figures are read on one background thread and cached between refreshes, so
    // a slow read cannot stall the caller.
    private static ExecutorService memThread;
    /**
     * One Runnable is kept and reused for every request.
     */
    private final Runnable readMem = this::readMemory;
    /**
     * These fields are written on the memory thread and read by tick on the caller's thread, hence
     * volatile; memTotal stays 0 until the first read succeeds.
     */
    private volatile long rss = -1L; // this process's VmRSS, -1 if unreadable
    private volatile long memTotal, memAvail;
    private volatile boolean memLow;
    private final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();

    private void readMemory() {
        try {
            rss = MemText.vmRss(new String(Files.readAllBytes(new File("/proc/self/status")
                    .toPath()), StandardCharsets.US_ASCII));
        } catch (IOException | RuntimeException ignored) {
            rss = -1L;
        }
        // Without an ActivityManager, only rss updates; memTotal stays 0 and tick shows no memory
        // lines.
        if (am == null) return;
        am.getMemoryInfo(memInfo);
        memAvail = memInfo.availMem;
        memLow = memInfo.lowMemory;
        memTotal = memInfo.totalMem;
    }

    // Every fourth tick, or until the first figures are in; the read runs on memThread.
    private void askMemory() {
        // ticks is 1, 5, 9 and so on on the read ticks; until the first figures arrive, a read is
        // requested every tick.
        if (ticks % 4 != 1 && memTotal > 0) return;
        // The executor is static and shared by every Overlay, so its creation is locked on the
        // class; the daemon thread does not keep the process alive.
        synchronized (Overlay.class) {
            if (memThread == null) memThread = java.util.concurrent.Executors.
                    newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "overlay-mem");
                        t.setDaemon(true);
                        return t;
                    });
        }
        memThread.execute(readMem);
    }

    /** One number from a sysfs file, or -1 if it cannot be read. */
    private static long readLong(File f) {
        try {
            // trim drops the newline that sysfs values end with; non-numeric text throws
            // NumberFormatException, which is caught as a RuntimeException.
            return Long.parseLong(new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.US_ASCII).trim());
        } catch (IOException | RuntimeException e) {
            return -1L;
        }
    }

    /** Enumerate the clusters once. */
    private void findClusters() {
        clusters = new ArrayList<>();
        File cpuFreq = new File("/sys/devices/system/cpu/cpufreq");
        // A missing folder leaves clusters empty but non-null, so the enumeration is not retried.
        File[] policies = cpuFreq.listFiles((d, n) -> n.startsWith("policy"));
        if (policies == null) return;
        for (File p : policies) {
            Cluster c = new Cluster();
            c.dir = p.getPath();
            c.maxKHz = readLong(new File(p, "cpuinfo_max_freq"));
            try {
                // The core count is the number of whitespace-separated CPU numbers, so "4 5 6 7"
                // gives 4.
                c.cores = new String(Files.readAllBytes(new File(p, "related_cpus")
                        .toPath()), StandardCharsets.US_ASCII).trim().split("\\s+").length;
            } catch (IOException | RuntimeException e) {
                c.cores = 1;
            }
            // Policies with an unreadable or zero ceiling are dropped, so mainCap never divides by
            // zero.
            if (c.maxKHz > 0) clusters.add(c);
        }
        // Clusters with more cores first, then by ascending ceiling.
        clusters.sort((a, b) -> a.cores != b.cores
                ? b.cores - a.cores : Long.compare(a.maxKHz, b.maxKHz));
    }

    private void readCpu() {
        if (clusters == null) findClusters();
        // The policy's current frequency cap.
        for (Cluster c : clusters) c.capKHz = readLong(new File(c.dir, "scaling_max_freq"));
    }

    private void readThermal() {
        thermal = power != null ? power.getCurrentThermalStatus() : -1;
        // The headroom forecast 10 s ahead, sampled every fourth tick.
        if (power != null && ticks % 4 == 1) headroom = power.getThermalHeadroom(10);
    }

    /**
     * Charge level, temperature and charging state from the sticky ACTION_BATTERY_CHANGED
     * broadcast.
     */
    private void readBattery() {
        // batLevel is -1 until a read succeeds, so the broadcast is read every tick until then.
        if (ticks % 4 != 1 && batLevel >= 0) return; // refreshed every fourth tick
        // Registering a null receiver only returns the current sticky intent; nothing stays
        // registered.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int raw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Example: level 45 on scale 50 gives 90%.
        batLevel = level >= 0 && scale > 0 ? level * 100 / scale : -1;
        // The temperature comes in tenths of a degree: 312 gives 31.2 °C.
        batTemp = raw != Integer.MIN_VALUE ? raw / 10f : Float.NaN;
        charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL
                || intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    private int batLevel = -1;
    private float batTemp = Float.NaN;
    private boolean charging;

    /** The main cluster's cap as a fraction of its ceiling (NaN if the read failed). */
    private float mainCap() {
        // Example: a cap of 1344000 kHz over a ceiling of 2016000 gives 0.667.
        return clusters == null || clusters.isEmpty() || clusters.get(0).capKHz <= 0
                ? Float.NaN : clusters.get(0).capKHz / (float) clusters.get(0).maxKHz;
    }

    /**
     * The throttle level from every available signal: the raw status, the headroom, and the
     * main cluster's cap. A signal that could not be read counts as nominal; only when none is
     * readable is the level unknown (-1).
     */
    private int level() {
        float cap = mainCap();
        // Comparisons with NaN are false, so an unreadable headroom or cap votes nominal below,
        // and so does a thermal of -1.
        if (thermal < 0 && Float.isNaN(headroom) && Float.isNaN(cap)) return -1;
        int level = 0;
        // Each signal votes; the highest level wins.
        if (thermal >= 2 || headroom >= 1f || cap < 0.65f) level = 2;
        else if (thermal >= 1 || headroom >= 0.85f || cap < 0.85f) level = 1;
        return level;
    }

    private static void line(SpannableStringBuilder sb, String text) {
        sb.append(sb.length() > 0 ? "\n" : "").append(text);
    }

    /** One line per cpufreq policy: its cap / ceiling. */
    private void caps(SpannableStringBuilder sb) {
        // Only the first printed policy gets the "CPU " prefix and only the last gets " GHz"; caps
        // of 1804800 over 2016000 kHz print as "1.8/2.0". clusters is never null here because
        // readCpu runs first whenever cpu is on.
        int rows = 0;
        for (Cluster c : clusters) {
            if (c.capKHz <= 0) continue;
            line(sb, (rows++ == 0 ? "CPU " : "") + String.format(java.util.Locale.ROOT,
                    "%.1f/%.1f", c.capKHz / 1e6, c.maxKHz / 1e6));
        }
        if (rows == 0) line(sb, "CPU cap ?");
        else sb.append(" GHz");
    }

    // Ticks so far; the slower reads run on every fourth.
    private int ticks;
    // Filled by Native.fps each tick.
    private final float[] rate = new float[6];

    /**
     * The current overlay text (one line per enabled item), or null when no line is enabled.
     * The throttle dot leads, coloured by its level.
     */
    CharSequence tick() {
        ticks++;
        boolean fps = Prefs.overlayItem(ctx, "fps");
        boolean gpu = Prefs.overlayItem(ctx, "gpu");
        boolean cpu = Prefs.overlayItem(ctx, "cpu");
        boolean battery = Prefs.overlayItem(ctx, "battery");
        boolean mem = Prefs.overlayItem(ctx, "memory");
        boolean throt = Prefs.overlayItem(ctx, "throttle");
        // With none of these lines on, nothing is read and null is returned, which Block.host
        // turns into a cleared slot.
        if (!fps && !gpu && !cpu && !battery && !mem && !throt) return null;
        if (mem) askMemory();
        if (cpu || throt) readCpu(); // the caps line and the throttle level both read them
        if (throt) {
            readThermal();
            level = level();
            // Log level changes.
            note();
        }
        if (battery) readBattery();
        // The native rates are fetched only when the fps or gpu line needs them; a false result
        // means no new figures were written.
        boolean hasFps =
                (fps || gpu) && Native.fps(rate);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The throttle dot leads, coloured by the sampled level.
        if (throt) {
            sb.append("\u25CF"); // BLACK CIRCLE
            // Gray is used when no throttle signal could be read.
            int c = level >= 0 ? DOT[level] : Color.GRAY;
            sb.setSpan(new ForegroundColorSpan(c), sb.length() - 1, sb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(
                    new RelativeSizeSpan(1.3f), sb.length() - 1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The space keeps the fps figure on the dot's line; every later item starts on a new
            // line.
            if (fps) sb.append(" ");
        }
        if (fps) {
            if (!hasFps) sb.append("-- fps");
            else if (rate[3] == 1 || rate[3] == 2)
                sb.append(
                        String.format(java.util.Locale.ROOT, "%.0f\u2192%.0f fps", rate[0], rate[1]));
            else
                sb.append(String.format(java.util.Locale.ROOT, "%.0f fps", rate[0]));
        }
        if (fps && hasFps) line(sb, String.format(java.util.Locale.ROOT, "%.1f ms", rate[2]));
        if (fps && (rate[3] == 1 || rate[3] == 2)) line(sb, "LSFG");
        if (fps && rate[3] < 0) line(sb, "no LSFG");
        if (gpu && hasFps && rate[5] >= 0)
            line(sb, String.format(java.util.Locale.ROOT, "GPU %.1f ms", rate[5]));
        if (cpu) caps(sb);
        if (battery && batLevel >= 0)
            line(sb, (Float.isNaN(batTemp) ? "" : String.format(java.util.Locale.ROOT, "%.0f\u00B0C ", batTemp))
                    + batLevel + (charging ? "% \u26A1\uFE0E" : "%"));
        if (mem && memTotal > 0) {
            line(sb, MemText.app(rss));
            line(sb, MemText.system(memTotal, memAvail));
            if (memLow) {
                // " low" is four characters, and the red span covers only the last three, leaving
                // the space uncoloured.
                sb.append(" low");
                sb.setSpan(new ForegroundColorSpan(DOT[2]),
                        sb.length() - 3, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /**
     * A change key for overlay text: the text plus the start and colour of each foreground
     * colour span, so a colour change alone also counts as a change.
     */
    static String key(CharSequence t) {
        // Plain text is keyed by its string alone. Spanned text adds each colour span's start and
        // colour after NUL separators, so the dot turning from green to yellow changes the key;
        // size spans are not part of it.
        if (!(t instanceof Spanned)) return t.toString();
        StringBuilder key = new StringBuilder(t);
        Spanned sp = (Spanned) t;
        for (Object o : sp.getSpans(0, t.length(), ForegroundColorSpan.class))
            key.append('\0').append(sp.getSpanStart(o)).append(':')
                    .append(((ForegroundColorSpan) o).getForegroundColor());
        return key.toString();
    }

    private void note() {
        long now = SystemClock.elapsedRealtime();
        // Example: a change 3 s after the last note is not logged; it is logged on a later tick
        // once 10 s have passed, if the level still differs.
        if (level == noted || now - notedAt < 10_000) return;
        noted = level;
        notedAt = now;
        StringBuilder caps = new StringBuilder();
        if (clusters != null) for (Cluster c : clusters)
            caps.append(' ').append(c.capKHz / 1000).append('/').append(c.maxKHz / 1000);
        Native.note(String.format(java.util.Locale.ROOT,
                "[overlay] throttle %s: thermal status %d, headroom %.2f, CPU caps (MHz)%s",
                level < 0 ? "unknown" : new String[]{"green", "yellow", "red"}[level],
                thermal, headroom, caps.length() > 0 ? caps : " unreadable"));
    }

    /** One cpu cluster: its cpufreq dir, its ceiling (cpuinfo_max_freq), its core count, and
     * the cap (scaling_max_freq) read this tick, -1 if unreadable. */
    private static final class Cluster {
        String dir;
        long maxKHz;
        long capKHz;
        int cores;
    }
}
