package dev.daltavik.android;

import android.graphics.Canvas;
import android.view.Surface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the per-title host libraries (libnxhost_TITLE.so, libnxlaunch_TITLE.so) behind
 * {@link Native}, which cannot be had here: a Robolectric shadow of Native's native methods. It
 * runs no game and draws no frame. start takes the launch (arguments, environment, working
 * folder, title), writes it into the run log that openLog opened, as a host logs its start, and
 * keeps the run until the app ends it with lifecycle(GameActivity.LIFE_EXIT); note appends to
 * that log. It takes the surface, the input, the layout of the on-screen controls and the live
 * settings and keeps the last of each; the state queries answer plain values: no frame rate, no
 * overlay of its own (the app draws the overlay itself), no companion state, no skipped draws, no
 * controller applet. The readiness probe reports that there is no Vulkan driver here; the
 * self-test posts its frames to the surface with a plain canvas. It takes the rumble listener the
 * app registers. Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = "dev.daltavik.android.Native")
public class ShadowNative {

    private static OutputStream log;
    private static final Object RUN = new Object();
    /** The run in play: its launch, and whether the app has ended it. */
    private static boolean running;
    static volatile String[] args, env;
    static volatile String cwd, title;
    static volatile int state = -1;
    static volatile Surface surface;
    static final List<String> input = new ArrayList<>();
    static final List<String> settings = new ArrayList<>();
    static volatile Object rumble;
    static volatile float[] controls;

    /** Between tests, as between processes: the run let go, no title's host loaded. */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(Native.class, "loadedTitle", null);
        synchronized (RUN) {
            running = false;
            RUN.notifyAll();
        }
        close();
        args = env = null;
        cwd = title = null;
        state = -1;
        surface = null;
        rumble = null;
        controls = null;
        synchronized (input) { input.clear(); }
        synchronized (settings) { settings.clear(); }
    }

    private static synchronized void close() {
        if (log != null) {
            try { log.close(); } catch (IOException ignored) { }
            log = null;
        }
    }

    private static synchronized void write(String line) {
        if (log == null) return;
        try {
            log.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            log.flush();
        } catch (IOException ignored) {
            // The log is best effort, as a host's is.
        }
    }

    private static void setting(String what) {
        synchronized (settings) { settings.add(what); }
    }

    private static void input(String what) {
        synchronized (input) { input.add(what); }
    }

    /** Opens the run's log at this path, appending; 0 on success. */
    @Implementation
    protected static int openLog(String path) {
        close();
        try {
            synchronized (ShadowNative.class) { log = new FileOutputStream(path, true); }
        } catch (IOException e) {
            return 1;
        }
        write("[host] stand-in host: log " + path);
        return 0;
    }

    @Implementation
    protected static void note(String text) {
        write(text);
    }

    /** Logs the launch and holds the run until the app ends it; 0 as the run's exit. */
    @Implementation
    protected static int start(String[] a, String[] e, String dir, String titleId) {
        args = a;
        env = e;
        cwd = dir;
        title = titleId;
        write("[host] start " + titleId + " in " + dir);
        write("[host] args " + String.join(" ", a));
        for (String line : e) write("[host] env " + line);
        synchronized (RUN) {
            running = true;
            while (running) {
                try {
                    RUN.wait();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        write("[host] the run ended");
        return 0;
    }

    @Implementation
    protected static void lifecycle(int s) {
        state = s;
        write("[host] lifecycle " + s);
        if (s == GameActivity.LIFE_EXIT) {
            synchronized (RUN) {
                running = false;
                RUN.notifyAll();
            }
        }
    }

    /**
     * Nonzero while the app holds the game paused or in the background (GameActivity.LIFE_PAUSED
     * 1, LIFE_BACKGROUND 2; LIFE_EXIT 3 ends the run).
     */
    @Implementation
    protected static int paused() {
        return state == GameActivity.LIFE_PAUSED || state == GameActivity.LIFE_BACKGROUND ? 1 : 0;
    }

    @Implementation
    protected static void setSurface(Surface s) {
        surface = s;
    }

    @Implementation
    protected static void touch(int action, int pointer, float x, float y) {
        input("touch " + action + " " + pointer + " " + x + " " + y);
    }

    @Implementation
    protected static boolean key(int keycode, int action, boolean repeat) {
        input("key " + keycode + " " + action + (repeat ? " repeat" : ""));
        return true;
    }

    @Implementation
    protected static boolean axes(int mask, int[] deadzones, float[] values) {
        input("axes " + mask + " " + Arrays.toString(values));
        return true;
    }

    @Implementation
    protected static void ctrlButton(int bit) {
        input("ctrl " + bit);
    }

    /** No controller applet is ever open here. */
    @Implementation
    protected static byte[] ctrlState() {
        return null;
    }

    @Implementation
    protected static boolean hasInput() {
        return true;
    }

    @Implementation
    protected static boolean hasSelftest() {
        return true;
    }

    @Implementation
    protected static void selftestEnv(String[] assigns) {
        write("[host] selftest env " + String.join(" ", assigns));
    }

    /** Posts the frames to the surface with a plain canvas; 0 when every frame was posted. */
    @Implementation
    protected static int selftest(Surface s, int frames) {
        for (int i = 0; i < frames; i++) {
            try {
                Canvas c = s.lockCanvas(null);
                c.drawRGB(0, (i * 255) / Math.max(1, frames), 0);
                s.unlockCanvasAndPost(c);
            } catch (RuntimeException e) {
                write("graphics selftest: frame " + i + " could not be posted: " + e);
                return 2;
            }
        }
        write("graphics selftest: " + frames + " frames posted (stand-in host, no GPU)");
        return 0;
    }

    /** No Vulkan driver answers here. */
    @Implementation
    protected static String readiness(String[] driverEnv) {
        return "error=the stand-in host has no Vulkan driver";
    }

    /** No overlay of the host's own: the app draws the overlay. */
    @Implementation
    protected static int overlayState() {
        return -1;
    }

    @Implementation
    protected static boolean overlaySet(int id, ByteBuffer pixels, int w, int h, int mode) {
        return false;
    }

    @Implementation
    protected static void motionRotation(int rot) {
        setting("motion rotation " + rot);
    }

    @Implementation
    protected static void motionSens(float sensitivity) {
        setting("motion sensitivity " + sensitivity);
    }

    @Implementation
    protected static boolean motionStart() {
        return false;
    }

    @Implementation
    protected static boolean setRumbleListener(Object listener) {
        rumble = listener;
        return true;
    }

    @Implementation
    protected static int deviceFirst(int id, String name) {
        input("device first " + id + " " + name);
        return 0;
    }

    @Implementation
    protected static int deviceAdded(int id, String name, boolean preferredUnset) {
        input("device added " + id + " " + name);
        return 0;
    }

    @Implementation
    protected static void deviceRemoved(int id) {
        input("device removed " + id);
    }

    @Implementation
    protected static int devicePlayer(int id) {
        return 0;
    }

    /** Takes every control of the layout. */
    @Implementation
    protected static int touchControlsSet(float[] layout) {
        controls = layout;
        return layout.length / 6;
    }

    @Implementation
    protected static void touchControlsEnable(boolean on) {
        setting("touch controls " + (on ? "on" : "off"));
    }

    @Implementation
    protected static void touchLayout(float v0, float v1, float v2, float v3, float v4, float v5) {
        setting("touch layout " + v0 + "x" + v1 + " picture " + v2 + " " + v3 + " " + v4 + " " + v5);
    }

    @Implementation
    protected static boolean renderSet(int out, int pct, int quality) {
        setting("render " + out + " " + pct + " " + quality);
        return true;
    }

    @Implementation
    protected static boolean graphicsStateSet(int v0, int v1, int v2, int v3) {
        setting("graphics " + v0 + " " + v1 + " " + v2 + " " + v3);
        return true;
    }

    @Implementation
    protected static void fpsLimitSet(int fps) {
        setting("fps limit " + fps);
    }

    @Implementation
    protected static void fpsCapSet(int fps) {
        setting("fps cap " + fps);
    }

    @Implementation
    protected static void hold60Set(boolean on) {
        setting("hold60 " + on);
    }

    @Implementation
    protected static void drsSet(int min, int max) {
        setting("drs " + min + " " + max);
    }

    @Implementation
    protected static void decoupleSet(boolean on) {
        setting("decouple " + on);
    }

    @Implementation
    protected static void frameGenSet(boolean on, int mult, int target, int flow) {
        setting("frame generation " + on + " " + mult + " " + target + " " + flow);
    }

    @Implementation
    protected static int cheatSet(String key, boolean enabled) {
        setting("cheat " + key + " " + enabled);
        return 0;
    }

    @Implementation
    protected static void audioInterrupt(boolean focusLost) {
        setting("audio " + (focusLost ? "interrupted" : "on"));
    }

    @Implementation
    protected static String skipStatus() {
        return "";
    }

    @Implementation
    protected static String fpsCapStatus() {
        return "";
    }

    @Implementation
    protected static String frameGenStatus() {
        return "";
    }
}
