package dev.daltavik.android;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The graphics self-test activity: it owns the surface and runs the native
 * self-test loop on its own thread, logging to a new file per run and
 * showing the result.
 */
public final class SelftestActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * 600 frames; FRAMES / 60 = 10 is passed beside it to the running message.
     */
    private static final int FRAMES = 600;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status;
    private boolean running;
    private boolean logFailed;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The native library is loaded before anything below calls into Native.
        Native.load(Profile.first().titleId);

        FrameLayout root = new FrameLayout(this);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        root.addView(view);

        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setShadowLayer(4, 0, 0, 0xFF000000);
        status.setTextSize(20);
        status.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        status.setPadding(24, 48, 24, 24);
        root.addView(status);

        root.addView(new TouchControls(this, Native.hasInput()),
                new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // Every selftest run opens a new log.
        File log = new File(LogProvider.dir(this), "selftest-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss",
                Locale.ROOT).format(new Date()) + ".log");
        if (Native.openLog(log.getPath()) != 0) {
            status.setText("FAIL: cannot open the log " + log);
            logFailed = true;
            return;
        }
        // The build identifier and the device line head the log.
        Native.note("graphics selftest: daltavik 0.1.0-beta.2 (fbda687187bd); device "
                + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0]);
        status.setText(Native.hasSelftest()
                ? Tx.s(R.string.ready_graphics_self_test_waiting_for)
                : Tx.s(R.string.ready_fail_this_host_has_no));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The first creation starts the loop; later ones only hand over the surface.
        if (!running && !logFailed && Native.hasSelftest()) {
            running = true;
            status.setText(Tx.s(R.string.ready_selftest_running, FRAMES, FRAMES / 60));
            // Its own thread with a 1 MiB stack (1024 * 1024 bytes), so the blocking native loop
            // never holds up the UI thread.
            Thread loop = new Thread(null, () -> {
                GpuDriver.Info gpu = GpuDriver.selected(this);
                Native.note("graphics selftest: GPU driver: "
                        + (gpu == null ? "system" : gpu.label() + " (" + gpu.dir + ")"));
                // An empty environment leaves the system driver in place.
                Native.selftestEnv(gpu == null ? new String[0]
                        : new String[]{"DM_VK_DRIVER=" + gpu.dir.getPath()});
                // This blocks until the loop ends; 0 means pass.
                int rc = Native.selftest(holder.getSurface(), FRAMES);
                // Views are touched only on the main thread, through the ui handler.
                ui.post(() -> {
                    status.setTextColor(rc == 0 ? 0xFF00FF00 : 0xFFFF0000);
                    status.setText(Tx.s(rc == 0 ? R.string.ready_selftest_pass : R.string.ready_selftest_fail, rc));
                });
            }, "nxselftest", 1024 * 1024);
            loop.start();
        } else {
            // This is also reached when the host has no self-test; then it only hands over the
            // surface.
            Native.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Before the loop has started, no surface is handed over here.
        if (running) Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The native side is told the surface is gone before it is destroyed.
        Native.setSurface(null);
    }

    @Override
    public void onBackPressed() {
        // A run cut off by the user writes no verdict of its own, so the cause
        // is stated instead.
        Native.note("graphics selftest: left by the user");
        // The loop thread is not joined; the process is ended shortly after.
        finish();
        // The process is killed 300 ms after finish(), which also ends the loop thread.
        ui.postDelayed(() -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }
}
