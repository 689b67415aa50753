/*
 * Declares the JNI entry points of the per-title host and launch libraries and loads those
 * libraries. The static loadedTitle, guarded by the synchronized load, allows one title per
 * process: loading it again does nothing, and loading another title throws. load must succeed
 * before any native method is called. graphicsSet unpacks an int array into graphicsStateSet's
 * four arguments.
 */
package dev.daltavik.android;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * JNI methods of the per-title host and launch libraries, which
 * {@link #load} loads.
 */
final class Native {

    // The title whose host libraries this process has loaded.
    private static String loadedTitle;

    /**
     * Static methods only; no instances.
     */
    private Native() {
    }

    /**
     * Loads the host and launch libraries for one title once; a process can
     * hold only one title's host, and a title with missing parts is refused.
     */
    static synchronized void load(String titleId) {
        // A repeat call for the loaded title returns at once, so callers may call load before
        // every native use.
        if (!titleId.equals(loadedTitle)) {
            // A second, different title is refused with an exception rather than loaded beside the
            // first.
            if (loadedTitle != null)
                throw new IllegalStateException(
                        "this process runs the host of " + loadedTitle
                                + ", not " + titleId);
            // A non-null result from Profile.missing is the refusal text; it is checked before any
            // library is touched.
            String refusal = Profile.missing(titleId, null);
            if (refusal != null)
                throw new IllegalStateException(refusal);
            try {
                // Library names are built from the title id, so each title ships its own pair, for
                // example nxhost_<id> and nxlaunch_<id>.
                System.loadLibrary("nxhost_" + titleId);
                System.loadLibrary("nxlaunch_" + titleId);
            } catch (UnsatisfiedLinkError e) {
                // Link errors become IllegalStateException, the same type as the refusals above.
                throw new IllegalStateException(
                        "The host of " + titleId + " cannot be loaded: " + e.getMessage());
            }
            // Set only after both libraries loaded; when either fails it stays null and a later
            // call tries again.
            loadedTitle = titleId;
        }
    }

    /** Passes four packed graphics state values to {@link #graphicsStateSet}. */
    static boolean graphicsSet(int[] vals) {
        // vals needs at least four entries; a shorter array throws ArrayIndexOutOfBoundsException
        // and extra entries are ignored.
        return graphicsStateSet(vals[0], vals[1], vals[2], vals[3]);
    }

    /**
     * Calling these before load has succeeded throws UnsatisfiedLinkError, because no loaded
     * library binds them yet.
     */
    static native int openLog(String dir);

    static native int start(String[] args, String[] env, String cwd, String titleId);

    static native void lifecycle(int state);

    static native int paused();

    static native void setSurface(Surface surface);

    static native void touch(int action, int pointer, float x, float y);

    static native boolean key(int keycode, int action, boolean repeat);

    static native void note(String text);

    static native void ctrlButton(int bit);

    static native int selftest(Surface surface, int expectExit);

    static native void selftestEnv(String[] assigns);

    static native int overlayState();

    static native boolean hasInput();

    static native void motionRotation(int rot);

    static native void motionSens(float sensitivity);

    static native boolean setRumbleListener(Object rr);

    static native boolean hasSelftest();

    static native byte[] ctrlState();

    static native String companionDetail(int[] ints, float[] floats);

    static native boolean companionState(long[] out);

    static native int companionMinimap(byte[] out, int[] texels);

    static native int companionMinimapCycle();

    static native int companionPin(int x, int y, String note);

    static native void companionSetPage(int page);

    static native boolean companionFire(int button);

    static native void companionAbortSeq();

    static native int companionObjective(byte[] out, int[] meta);

    static native int companionLeftHud(byte[] out, int[] meta);

    static native int companionUiTex(byte[] out, int[] meta, boolean maskBit13);

    static native void companionStreamMode(int mode, int slot);

    static native void companionMinimapEnable(boolean on);

    static native boolean axes(int mask, int[] deadzones, float[] out);

    static native void rumbleRoute(int style, boolean fullSymmetrical);

    static native int bifrostMode();

    static native int deviceFirst(int id, String name);

    static native int deviceAdded(int id, String name, boolean preferredUnset);

    static native void deviceRemoved(int id);

    static native int devicePlayer(int id);

    static native boolean padMotion(int id, float ax, float ay, float az, float gx, float gy, float gz);

    static native boolean motionStart();

    static native void motionStop();

    static native void touchControlsEnable(boolean on);

    static native int touchControlsSet(float[] layout);

    static native void touchControlsState(long[] out, float[] values);

    static native void touchLayout(float v0, float v1, float v2, float v3, float v4, float v5);

    static native boolean overlaySet(int id, ByteBuffer pixels, int w, int h, int mode);

    static native void picturePlace(float scrollShiftPx, float invertWindowBaselinePx);

    static native boolean renderSet(int mode, int lutWidth, int space);

    static native boolean graphicsModeSet(int v0, int v1);

    static native boolean graphicsStateSet(int v0, int v1, int v2, int v3);

    static native String skipStatus();

    static native int ndsrStatus();

    static native boolean fps(float[] out);

    static native void fpsLimitSet(int actions);

    static native void drsSet(int v0, int v1);

    static native void hold60Set(boolean on);

    static native void fpsCapSet(int mode);

    static native String fpsCapStatus();

    static native void frameGenSet(boolean on, int passes, int status, int warp);

    static native String frameGenStatus();

    static native void audioInterrupt(boolean focusLost);

    static native void audioRouteChanged();

    static native int cheatSet(String server, boolean enabled);

    static native void decoupleSet(boolean enabled);

    static native int pinThreads();

    static native String readiness(String[] outDetail);
}
