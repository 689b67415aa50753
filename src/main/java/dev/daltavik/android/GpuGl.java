/*
 * Reads the GPU's GLES vendor, renderer and version once per process, on a background thread. It
 * creates a throwaway 1x1 pbuffer EGL context, makes it current, and reads the three strings into
 * static fields. It then stores facts derived from vendor and version in the prefs, sets the done
 * flag and posts the optional callback to the main thread. Other code can poll done() and call
 * name(), which is based on the renderer string.
 */
package dev.daltavik.android;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Reads the GLES vendor, renderer and version strings through a 1x1 EGL pbuffer context. */
final class GpuGl {

    /**
     * Written by the probe thread and read by others, so they are volatile; each stays null if its
     * EGL step fails.
     */
    private static volatile String vendor, renderer, version;
    /**
     * Set only after the query and the prefs write, so true means the strings are final, even if
     * some of them are still null.
     */
    private static volatile boolean done;
    /**
     * Guarded by the class lock that probe holds; it is never reset, so a second call returns at
     * once and its onDone never runs.
     */
    private static boolean started;

    private GpuGl() {}

    static String name() { return Readiness.gpuName(renderer); }

    static boolean done() { return done; }

    /** Once per process; onDone is posted to the main thread. */
    static synchronized void probe(Context c, Runnable onDone) {
        if (started) return;
        started = true;
        // The thread keeps only the application context, not the caller's.
        final Context app = c.getApplicationContext();
        new Thread(() -> {
            query();
            Prefs.rememberGlFacts(app, Recommend.glFacts(vendor, version));
            done = true;
            Log.i("daltavik", "GLES: " + vendor + " / " + renderer + " / " + version);
            if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
        }, "nx-gpu-gl").start();
    }

    private static void query() {
        try {
            EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] ver = new int[2];
            // eglInitialize writes the EGL major and minor versions into ver[0] and ver[1]; they
            // are not used afterwards.
            if (dpy == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(dpy, ver, 0, ver, 1)) return;
            int[] cfgAttrs = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE };
            EGLConfig[] cfgs = new EGLConfig[1];
            int[] numCfg = new int[1];
            // Asks for at most one matching config; numCfg[0] below 1 means none matched.
            if (!EGL14.eglChooseConfig(dpy, cfgAttrs, 0, cfgs, 0, 1, numCfg, 0) || numCfg[0] < 1) return;
            int[] ctxAttrs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
            EGLContext ctx =
                EGL14.eglCreateContext(dpy, cfgs[0], EGL14.EGL_NO_CONTEXT, ctxAttrs, 0);
            if (ctx == EGL14.EGL_NO_CONTEXT) return;
            int[] surfAttrs = { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE };
            EGLSurface surf =
                EGL14.eglCreatePbufferSurface(dpy, cfgs[0], surfAttrs, 0);
            // The strings are read only when the context is current on this thread, because GLES
            // calls need a current context.
            if (surf != EGL14.EGL_NO_SURFACE
                && EGL14.eglMakeCurrent(dpy, surf, surf, ctx)) {
                vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                version = GLES20.glGetString(GLES20.GL_VERSION);
            }
            // Unbinds the context from this thread before it is destroyed; the context is
            // destroyed even when creating the pbuffer failed.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surf != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, surf);
            EGL14.eglDestroyContext(dpy, ctx);
        } catch (RuntimeException e) {
            // Any runtime failure is logged, and fields set before it stay set.
            Log.w("daltavik", "GLES query: " + e);
        }
    }
}
