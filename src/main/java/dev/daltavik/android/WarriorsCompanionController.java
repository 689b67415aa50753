/*
 * Runs a companion overlay for two specific titles. It shows the overlay as a presentation on a
 * usable secondary display when one exists, and as a left-side drawer in the root layout when the
 * drawer preference is on. One model and one asset store feed both views. A 50 ms loop on the UI
 * handler pulls game details and up to three pixel streams from native code, copies them into
 * reused bitmaps, hands them to the asset store and redraws the views. Display listener callbacks
 * and the onStart, onResume, onPause and onStop hooks decide whether the presentation exists and
 * whether the loop runs, and close tears everything down once.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Companion overlay for the two supported titles. Shown through an Android
 * presentation on a secondary display, or in an in-app drawer.
 */
final class WarriorsCompanionController implements DisplayManager.DisplayListener {
    /**
     * Only these two title IDs get a controller; create returns null for any other.
     */
    static final String AOI_TITLE_ID = "04003F40232DE000";
    static final String AOC_TITLE_ID = "01002B00111A2000";

    private static final String TAG = "WarriorsCompanion";
    /**
     * Delay between ticks of the poll loop, giving about 20 refreshes per second.
     */
    private static final long POLL_MS = 50L;

    private final GameActivity activity;
    private final FrameLayout rootView;
    private final Handler ui;
    private final DisplayManager dm;
    private final String titleId;
    /**
     * Shared by the presentation view and the drawer view, so both render the same state;
     * refreshNow is its main writer.
     */
    private final WarriorsCompanionModel model = new WarriorsCompanionModel();
    private final WarriorsAssetHarvester art = new WarriorsAssetHarvester();

    /**
     * Filled in place by Native.companionDetail on every refresh and then passed to model.update.
     */
    private final int[] detailInts = new int[WarriorsCompanionModel.DETAIL_INTS];
    private final float[] detailFloats = new float[WarriorsCompanionModel.DETAIL_FLOATS];
    /**
     * Largest minimap frame accepted is 768 x 768 RGBA, 2,359,296 bytes; pollMinimapStream rejects
     * larger sizes, so the copy never reads past the end.
     */
    private final byte[] minimapBytes = new byte[768 * 768 * 4];
    /**
     * Written by native: [0] width, [1] height, [3] candidate count, [4] candidate index; [2] is
     * zeroed here whenever the stream is reset.
     */
    private final int[] minimapMeta = new int[5];
    /**
     * Raw objective strip of up to 1152 x 288 RGBA; objCropBytes is a scratch buffer of the same
     * size that receives the softened copy, so the raw frame stays untouched.
     */
    private final byte[] objBytes = new byte[1152 * 288 * 4];
    private final byte[] objCropBytes = new byte[1152 * 288 * 4];
    /**
     * Same layout as minimapMeta for [0], [1] and [3]; here too only [2] is reset.
     */
    private final int[] objMeta = new int[4];
    /**
     * Left HUD frames up to 640 x 1440 RGBA, matching the bounds checked in pollLeftHudStream.
     */
    private final byte[] lhudBytes = new byte[640 * 1440 * 4];
    private final int[] lhudMeta = new int[4];

    /**
     * Once close sets this, ensurePresentation, schedulePoll and the poll task all return without
     * work.
     */
    private boolean closed;
    private boolean started;
    private boolean resumed;
    /**
     * Cleared by cycleStream, so the next refresh with streams active sends every mode to native
     * again.
     */
    private boolean streamModesPushed;
    private WarriorsCompanionPresentation presentation;
    private WarriorsCompanionView presView;
    private int presDisplayId = -1;
    private WarriorsCompanionView drawerView;
    private boolean drawerOpen;
    private Bitmap minimapBmp;
    private Bitmap objBmp;
    private Bitmap lhudBmp;
    /**
     * Last tab sent to native; starting at -1 makes the first call send any non-negative tab.
     */
    private int lastPublishedTab = -1;

    /**
     * Callers must null-check the result, because any unsupported title gives null.
     */
    static WarriorsCompanionController create(GameActivity a, FrameLayout root, Handler ui,
            String titleId) {
        if (!AOI_TITLE_ID.equals(titleId) && !AOC_TITLE_ID.equals(titleId)) {
            return null;
        }
        return new WarriorsCompanionController(a, root, ui, titleId);
    }

    private WarriorsCompanionController(GameActivity a, FrameLayout root, Handler h, String tid) {
        activity = a;
        rootView = root;
        ui = h;
        titleId = tid;
        // create only lets the two titles through, so any other title is AOI.
        model.gameKind = AOC_TITLE_ID.equals(tid)
                ? WarriorsCompanionModel.GAME_AOC : WarriorsCompanionModel.GAME_AOI;
        // Preferences are read once here, and BifrostBridge is switched to match the stored
        // per-title light setting before any view exists.
        model.devOnStatus = Prefs.overlayOnSecondScreen(a);
        model.stickLights = Prefs.bifrost(a, tid);
        model.stickSync = Prefs.bifrostScreenSync(a);
        BifrostBridge.setEnabled(model.stickLights);
        drawerOpen = Prefs.companionDrawer(a, tid);
        // Restore per-stream minimap overlay modes.
        for (int i = 0; i < WarriorsCompanionModel.STREAM_COUNT; i++) {
            int m = Prefs.companionStreamMode(a, tid, i);
            // Stored modes outside 0..2 fall back to 0; for example, a stored 5 is restored as
            // mode 0.
            model.streamMode[i] = (m < 0 || m > 2) ? 0 : m;
        }

        // Cached art loads synchronously first, so the views built below can draw at once. A
        // background harvest runs only while some pad art is missing and calls onArtUpdated when
        // it finishes.
        art.loadCached(a);
        syncArtFlags();
        if (!art.hasAllPadArt()) {
            art.harvestFromGameDirsAsync(a, harvestDirs(),
                    model.gameKind, this::onArtUpdated);
        }

        // getSystemService may return null, so every later use of dm is guarded.
        dm = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) {
            // Passing the ui handler delivers display callbacks on that handler's thread, the same
            // one the poll loop runs on.
            dm.registerDisplayListener(this, ui);
        }
        // The presentation is tried before the drawer; applyDrawerVisibility then schedules the
        // loop, which stays idle until onResume sets resumed.
        ensurePresentation();
        applyDrawerVisibility();
    }

    /**
     * True only while a presentation exists, onStart has run without a later onStop, and close has
     * not been called.
     */
    boolean isSecondaryActive() {
        return presentation != null && started && !closed;
    }

    /**
     * Null strings become empty ones; nothing is invalidated here, so the text shows up on the
     * next redraw.
     */
    void setDevOverlay(String buildTag, String text, boolean showOnStatus) {
        model.devBuildTag = buildTag != null ? buildTag : "";
        model.devOverlayText = text != null ? text : "";
        model.devOnStatus = showOnStatus;
    }

    /**
     * Callback for async harvests and for cache clearing: it recomputes the model flags from the
     * asset store, then redraws both views.
     */
    private void onArtUpdated() {
        syncArtFlags();
        invalidateViews();
    }

    /**
     * Turns the assets the store currently holds into booleans on the model; borders count only
     * when all three pieces are present.
     */
    private void syncArtFlags() {
        model.hasBackdrop = art.backdrop() != null;
        model.hasFilter = art.filter() != null;
        model.hasGlyph = art.glyph() != null;
        model.hasBorders = art.borderFrieze() != null && art.borderEdge() != null
                && art.borderSide() != null;
        model.hasLiveMinimap = art.minimap() != null;
        model.hasLiveObjective = art.objective() != null;
        model.hasLiveLeftHud = art.leftHud() != null;
        model.assetSource = art.source();
    }

    /**
     * Each call builds a new Actions object, so the presentation and the drawer get separate
     * instances that all route into this controller.
     */
    private WarriorsCompanionView.Actions makeActions() {
        return new WarriorsCompanionView.Actions() {
            @Override
            public void onTabSelected(int index) {
                // The index argument is not used; syncPublishedTab reads the tab back through
                // model.activeTab.
                handleTabSelected();
            }

            @Override
            public void onToggleDevOnStatus() {
                toggleDevOnStatus();
            }

            @Override
            public void onToggleStickLights() {
                toggleStickLights();
            }

            @Override
            public void onToggleStickSync() {
                toggleStickSync();
            }

            @Override
            public void onCycleRt() {
                WarriorsCompanionController.this.cycleRt();
            }

            @Override
            public void onRescanArt() {
                WarriorsCompanionController.this.rescanArt();
            }

            @Override
            public void onClearArt() {
                // Clearing is followed by onArtUpdated, so the flags drop and the views redraw
                // without the cleared art.
                art.clearCache(activity);
                onArtUpdated();
            }

            @Override
            public void onCycleStream(int index) {
                cycleStream(index);
            }

            @Override
            public void onTouchPulse() {
                BifrostBridge.touched();
            }
        };
    }

    /**
     * A tab change can start or stop the native streams, so it publishes the tab and refreshes at
     * once instead of waiting for the next tick.
     */
    private void handleTabSelected() {
        Native.companionMinimapEnable(minimapWantActive());
        syncPublishedTab();
        refreshNow();
    }

    private void toggleDevOnStatus() {
        // The stored preference is the source of truth: the new value is the inverse of what is
        // persisted, not of the model field.
        boolean next = !Prefs.overlayOnSecondScreen(activity);
        Prefs.overlayOnSecondScreen(activity, next);
        model.devOnStatus = next;
        invalidateViews();
    }

    private void toggleStickLights() {
        // Same pattern per title, and the bridge is switched at once so the lights change before
        // the next refresh.
        boolean next = !Prefs.bifrost(activity, titleId);
        Prefs.bifrost(activity, titleId, next);
        BifrostBridge.setEnabled(next);
        model.stickLights = next;
        invalidateViews();
    }

    private void toggleStickSync() {
        // Unlike stick lights, this preference is global, not per title.
        boolean next = !Prefs.bifrostScreenSync(activity);
        Prefs.bifrostScreenSync(activity, next);
        BifrostBridge.syncScreenBrightness = next; // mirror now; poll loop tracks after
        model.stickSync = next;
        invalidateViews();
    }

    /** Cycle one minimap overlay stream mode (0..2); retint now. */
    private void cycleStream(int idx) {
        // Out-of-range indexes are ignored.
        if (idx < 0 || idx >= WarriorsCompanionModel.STREAM_COUNT) return;
        int mode = WarriorsCompanionModel.nextStreamMode(model.streamMode[idx]);
        // Persisted before the model is updated, so the constructor restores the same mode on the
        // next launch.
        Prefs.companionStreamMode(activity, titleId, idx, mode);
        model.streamMode[idx] = mode;
        // Forces pushStreamModes to resend; the push itself happens in refreshNow, and only while
        // streams are wanted.
        streamModesPushed = false;
        invalidateViews();
    }

    /** Push persisted stream modes to native once until they change. */
    private void pushStreamModes() {
        if (streamModesPushed) return;
        // Sends the mode of every stream, not just the one that changed.
        for (int i = 0; i < WarriorsCompanionModel.STREAM_COUNT; i++) {
            Native.companionStreamMode(i, model.streamMode[i]);
        }
        streamModesPushed = true;
    }

    private void cycleRt() {
        // Advance to the next minimap candidate and reset its stream state.
        model.minimapCandIdx = Native.companionMinimapCycle();
        minimapMeta[2] = 0;
        refreshNow();
    }

    private void rescanArt() {
        // Unlike the constructor, this harvests even when all pad art is already present.
        art.harvestFromGameDirsAsync(activity, harvestDirs(), model.gameKind,
                this::onArtUpdated);
    }

    private void syncPublishedTab() {
        int tab = model.activeTab();
        // Native hears only about real changes, so the 50 ms loop does not resend the same page on
        // every tick.
        if (tab != lastPublishedTab) {
            lastPublishedTab = tab;
            Native.companionSetPage(tab);
        }
    }

    // === presentation manager ==============================================

    private static String mainPnp(DisplayManager dm) {
        // Returns the manufacturer PnP ID of the default display, or null when the display or its
        // product info is missing; it is passed to CompanionDisplay.select as the main display's
        // ID.
        Display main = dm.getDisplay(Display.DEFAULT_DISPLAY);
        android.hardware.display.DeviceProductInfo info =
                main != null ? main.getDeviceProductInfo() : null;
        return info != null ? info.getManufacturerPnpId() : null;
    }

    /** Pick a usable non-main display for the presentation, or null. */
    private Display selectSecondaryDisplay() {
        if (dm == null) return null;
        Display self = activity.getDisplay();
        Display[] presentationDisplays = dm.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (presentationDisplays == null || presentationDisplays.length == 0) return null;

        CompanionDisplay.Screen[] screens =
                new CompanionDisplay.Screen[presentationDisplays.length];
        for (int i = 0; i < presentationDisplays.length; i++) {
            Display d = presentationDisplays[i];
            android.hardware.display.DeviceProductInfo info = d.getDeviceProductInfo();
            // A display is usable only when it is valid, not private and not the display the
            // activity runs on; unusable ones are still passed on with usable set to false.
            boolean usable = d.isValid()
                    && (d.getFlags() & Display.FLAG_PRIVATE) == 0
                    && (self == null || d.getDisplayId() != self.getDisplayId());
            // Without product info, the connection type is -1 and the PnP ID is null.
            screens[i] = new CompanionDisplay.Screen(d.getDisplayId(), usable,
                    info != null ? info.getConnectionToSinkType() : -1,
                    info != null ? info.getManufacturerPnpId() : null);
        }
        // External displays are allowed only when this environment variable is exactly "1".
        boolean allowExternal = "1".equals(System.getenv("DM_COMPANION_EXTERNAL"));
        int pick = CompanionDisplay.select(screens, mainPnp(dm), allowExternal);
        // The pick is matched back by ID; if no listed display has that ID, the method returns
        // null and no presentation is shown.
        for (Display d : presentationDisplays) {
            if (d.getDisplayId() == pick) return d;
        }
        return null;
    }

    private void ensurePresentation() {
        // Skipped once closed or while the activity is finishing or destroyed, so display events
        // during teardown do not create a window.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        Display d = selectSecondaryDisplay();
        if (d == null) {
            dismissPresentation();
            return;
        }
        // Already showing on the chosen display, so nothing is done; any other display makes the
        // old presentation get dismissed and a new one built.
        if (presentation != null && d.getDisplayId() == presDisplayId) {
            return;
        }
        dismissPresentation();
        try {
            WarriorsCompanionPresentation p = new WarriorsCompanionPresentation(
                    activity, d, model, art, makeActions());
            // The identity check stops a late dismissal of an older presentation from clearing
            // fields that now belong to a newer one.
            p.setOnDismissListener(di -> {
                if (presentation == p) {
                    presentation = null;
                    presView = null;
                    presDisplayId = -1;
                }
            });
            // The fields are set only after show returns, so a show that throws leaves the
            // controller with no presentation recorded.
            p.show();
            presentation = p;
            presView = p.companionView();
            presDisplayId = d.getDisplayId();
            Point bounds = new Point();
            d.getRealSize(bounds);
            Log.i(TAG, "presentation attached displayId=" + presDisplayId
                    + " (" + bounds.x + "x" + bounds.y + ")");
        } catch (RuntimeException ex) {
            Log.w(TAG, "presentation attach failed: " + ex.getMessage());
            dismissPresentation();
        }
    }

    private void dismissPresentation() {
        // The fields are cleared and the listener removed before dismiss, so the dismiss listener
        // does not run for this call, and a dismiss that throws still leaves no presentation
        // recorded.
        WarriorsCompanionPresentation p = presentation;
        presentation = null;
        presView = null;
        presDisplayId = -1;
        if (p != null) {
            try {
                p.setOnDismissListener(null);
                p.dismiss();
            } catch (RuntimeException ignored) {
            }
        }
    }

    // === drawer fallback ===================================================

    private void applyDrawerVisibility() {
        // The drawer view is created on first open, and after that only hidden with GONE, not
        // removed, until close.
        if (drawerOpen) {
            if (drawerView == null && rootView != null) {
                drawerView = new WarriorsCompanionView(
                        activity, model, art, makeActions());
                // Width is 48% of the root width, or of the screen width before layout, but never
                // under 460 px: 1920 gives round(921.6) = 922, while 800 gives 384, so 460 is
                // used.
                int w = Math.max(460, Math.round(
                        (rootView.getWidth() > 0
                                ? rootView.getWidth()
                                : activity.getResources().getDisplayMetrics().widthPixels)
                        * 0.48f));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        w, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START);
                View legacy = activity.panelView();
                // The drawer is inserted at the panel view's index so it draws beneath it; if the
                // panel is not a child, indexOfChild gives -1, which max clamps to 0, and with no
                // panel it goes last, on top.
                int index = legacy != null
                        ? Math.max(0, rootView.indexOfChild(legacy))
                        : rootView.getChildCount();
                rootView.addView(drawerView, index, lp);
            }
            if (drawerView != null) drawerView.setVisibility(View.VISIBLE);
        } else if (drawerView != null) {
            drawerView.setVisibility(View.GONE);
        }
        // Opening or closing the drawer changes anyVisible, so the loop is started or stopped
        // here.
        schedulePoll();
    }

    void setDrawerOpen(boolean open) {
        drawerOpen = open;
        // Persisted per title so the constructor restores the drawer state.
        Prefs.companionDrawer(activity, titleId, open);
        applyDrawerVisibility();
        if (open) refreshNow();
    }

    boolean isDrawerOpen() {
        return drawerOpen;
    }

    // === refresh loop ======================================================

    private boolean anyVisible() {
        // The presentation counts only between onStart and onStop; the drawer counts whenever it
        // is open.
        return (presentation != null && started) || drawerOpen;
    }

    private void schedulePoll() {
        // Removing first keeps at most one pending pollTask, so repeated calls cannot start
        // parallel loops.
        ui.removeCallbacks(pollTask);
        if (!closed && resumed && anyVisible()) {
            ui.post(pollTask);
        }
    }

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick; when any condition fails, the task does not repost, and the
            // loop ends until schedulePoll runs again.
            if (closed || !resumed || !anyVisible()) return;
            refreshNow();
            ui.postDelayed(this, POLL_MS);
        }
    };

    private void invalidateViews() {
        if (presView != null) presView.invalidate();
        // A closed drawer is not redrawn.
        if (drawerView != null && drawerOpen) drawerView.invalidate();
    }

    private void refreshNow() {
        // The model is refreshed before the stream decision, because minimapWantActive reads
        // inGame, moviePlaying and hostPaused from it in the same pass.
        long sinceBoot = android.os.SystemClock.elapsedRealtime();
        String title = Native.companionDetail(detailInts, detailFloats);
        // A null title means no detail was returned, so only the time-driven orbit state advances.
        if (title != null) {
            model.update(detailInts, detailFloats, title, sinceBoot);
        } else {
            model.updateOrbit(sinceBoot);
        }
        // Bridge and preference values are copied back on each tick, so changes made elsewhere
        // reach the views.
        model.stickLights = BifrostBridge.enabled;
        model.stickSync = BifrostBridge.syncScreenBrightness;
        model.screenBrightnessPct = BifrostBridge.lastScreenPct;
        model.devOnStatus = Prefs.overlayOnSecondScreen(activity);

        // Only pull a stream when its consumer popup is actually showing.
        if (minimapWantActive()) {
            Native.companionMinimapEnable(true);
            pushStreamModes();
            // Each stream is pulled only when the model places it on the second screen; otherwise
            // its state is reset and its image is dropped from the asset store.
            if (model.onSecond(WarriorsCompanionModel.STREAM_MINIMAP)) {
                pollMinimapStream();
            } else {
                minimapMeta[2] = 0;
                art.setMinimap(null);
            }
            if (model.onSecond(WarriorsCompanionModel.STREAM_OBJECTIVE)) {
                pollObjectiveStream();
            } else {
                objMeta[2] = 0;
                art.setObjective(null);
            }
            if (model.onSecond(WarriorsCompanionModel.STREAM_HUD)) {
                pollLeftHudStream();
            } else {
                lhudMeta[2] = 0;
                art.setLeftHud(null);
            }
        } else {
            // Turns off the native producer and drops all three stream images.
            Native.companionMinimapEnable(false);
            minimapMeta[2] = 0;
            objMeta[2] = 0;
            lhudMeta[2] = 0;
            art.setMinimap(null);
            art.setObjective(null);
            art.setLeftHud(null);
        }
        // Stream images may have changed above, so the live flags are recomputed before the
        // redraw.
        syncArtFlags();
        syncPublishedTab();
        invalidateViews();
    }

    void onStart() {
        started = true;
        // The presentation is checked again and shown after onStop hid it; a failed show drops it
        // instead of letting the exception escape.
        ensurePresentation();
        if (presentation != null) {
            try {
                presentation.show();
            } catch (RuntimeException ex) {
                dismissPresentation();
            }
        }
        schedulePoll();
    }

    private void pollMinimapStream() {
        int status = Native.companionMinimap(minimapBytes, minimapMeta);
        // The model's size and candidate fields are written from the metadata before validation,
        // so they mirror native output even for rejected frames.
        int w = minimapMeta[0];
        int h = minimapMeta[1];
        model.minimapW = w;
        model.minimapH = h;
        model.minimapCandCount = minimapMeta[3];
        model.minimapCandIdx = minimapMeta[4];
        // A frame is used only with status 1, a size within 768 x 768 and bytes that fit the
        // buffer; the bitmap is reallocated only when the size changes.
        boolean ok = status == 1 && w > 0 && w <= 768 && h > 0 && h <= 768;
        if (ok && w * h * 4 <= minimapBytes.length) {
            if (minimapBmp == null || minimapBmp.getWidth() != w
                    || minimapBmp.getHeight() != h) {
                minimapBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            minimapBmp.copyPixelsFromBuffer(ByteBuffer.wrap(minimapBytes, 0, w * h * 4));
            art.setMinimap(minimapBmp);
        } else if (w <= 0 || h <= 0) {
            // No usable size: reset the stream state and drop the frame.
            minimapMeta[2] = 0;
            art.setMinimap(null);
        }
        // Otherwise keep the previous frame.
    }

    /** HP/objective strip stream. */
    private void pollObjectiveStream() {
        int status = Native.companionObjective(objBytes, objMeta);
        int w = objMeta[0];
        int h = objMeta[1];
        int n = objMeta[3];
        model.objectiveW = w;
        model.objectiveH = h;
        // A zero count in meta[3] clears the objective image before any status check.
        if (n == 0) {
            art.setObjective(null);
            return;
        }
        // Failing any other check keeps the previous image, as the minimap stream does.
        boolean ok = status == 1 && w > 0 && w <= 1152 && h > 0 && h <= 288;
        if (ok && w * h * 4 <= objBytes.length) {
            art.setObjective(cropObjective(objBytes, w, h));
        }
    }

    /** Copies the strip into a reusable bitmap, dimming dark pixels and
     *  fading its top, bottom and left edges. */
    private Bitmap cropObjective(byte[] src, int w, int h) {
        // One bitmap is reused and returned every time, so the asset store holds the same instance
        // across frames.
        if (objBmp == null || objBmp.getWidth() != w || objBmp.getHeight() != h) {
            objBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // Source and destination share offsets because both buffers use the same row layout.
        int rowBytes = w * 4;
        for (int y = 0; y < h; y++) {
            int off = y * rowBytes;
            softenObjectiveRow(src, off, objCropBytes, off, w, y, h);
        }
        objBmp.copyPixelsFromBuffer(ByteBuffer.wrap(objCropBytes, 0, w * h * 4));
        return objBmp;
    }

    private static void softenObjectiveRow(byte[] src, int off, byte[] dst, int dstOff,
                                           int w, int y, int h) {
        // The vertical fade climbs 25 per row over the first and last 10 rows: row 4 gives 100,
        // the last row gives 0 and middle rows 255. When h is under 20, the top test wins for any
        // y below 10.
        int vertical = y < 10 ? y * 25 : y >= h - 10 ? (h - 1 - y) * 25 : 255;
        for (int x = 0; x < w; x++) {
            int p = off + x * 4, out = dstOff + x * 4;
            int alpha = src[p + 3] & 0xff;
            // Fully transparent pixels are written as all zeros and skip the maths, which also
            // avoids a division by zero below.
            if (alpha == 0) {
                dst[out] = dst[out + 1] = dst[out + 2] = dst[out + 3] = 0;
                continue;
            }
            int r = src[p] & 0xff, g = src[p + 1] & 0xff, b = src[p + 2] & 0xff;
            // Dim near-black pixels.
            if (Math.max(r, Math.max(g, b)) < 24) alpha = alpha * 112 >> 8;

            // The horizontal ramp climbs 16 per column over the first 16 columns, so column 8
            // gives 128; the right edge is not faded.
            int horizontal = x < 16 ? x * 16 : 255;
            // Fade by the fixed edge ramp and keep colour premultiplied.
            int effective = horizontal < vertical ? horizontal : vertical;
            // Example: alpha 200 at row 4, column 8 has effective min(128, 100) = 100, so alpha
            // becomes 200*100>>8 = 78; a near-black pixel of alpha 255 was first cut to 255*112>>8
            // = 111.
            if (effective < 255) alpha = alpha * effective >> 8;
            // Colour is scaled by the same ratio only when alpha dropped, which keeps
            // premultiplied values consistent: in the example r becomes r*78/200.
            if (alpha < (src[p + 3] & 0xff)) {
                r = r * alpha / (src[p + 3] & 0xff);
                g = g * alpha / (src[p + 3] & 0xff);
                b = b * alpha / (src[p + 3] & 0xff);
            }
            dst[out] = (byte) r; dst[out + 1] = (byte) g;
            dst[out + 2] = (byte) b; dst[out + 3] = (byte) alpha;
        }
    }

    /** Left HUD overlay strip stream. */
    private void pollLeftHudStream() {
        // Follows the objective stream without any pixel rework: a zero count clears the image, a
        // valid frame within 640 x 1440 is copied into a reused bitmap, and anything else keeps
        // the last image.
        int status = Native.companionLeftHud(lhudBytes, lhudMeta);
        int w = lhudMeta[0];
        int h = lhudMeta[1];
        int n = lhudMeta[3];
        model.leftHudW = w;
        model.leftHudH = h;
        if (n == 0) {
            art.setLeftHud(null);
            return;
        }
        boolean ok = status == 1 && w > 0 && w <= 640 && h > 0 && h <= 1440;
        if (ok && w * h * 4 <= lhudBytes.length) {
            if (lhudBmp == null || lhudBmp.getWidth() != w || lhudBmp.getHeight() != h) {
                lhudBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            lhudBmp.copyPixelsFromBuffer(ByteBuffer.wrap(lhudBytes, 0, w * h * 4));
            art.setLeftHud(lhudBmp);
        }
    }

    /** Streams are only needed while visible and in a running game. */
    private boolean minimapWantActive() {
        // All conditions are read live, so a pause, a hidden view, a movie or a host pause turns
        // streaming off on the next tick.
        return !closed && resumed && anyVisible()
                && model.inGame && !model.moviePlaying && !model.hostPaused;
    }

    private File[] harvestDirs() {
        // Intent extras may be missing; each missing value turns the matching entries below into
        // nulls.
        String gamePath = activity.getIntent() != null
                ? activity.getIntent().getStringExtra("game") : null;
        String packExtra = activity.getIntent() != null
                ? activity.getIntent().getStringExtra("pack") : null;
        Nup.Ref nup = parseNupSafe(gamePath);
        File nupFile = nup != null ? new File(nup.path) : null;
        File gameDir = gamePath != null && !gamePath.isEmpty()
                ? new File(gamePath) : null;
        // Fixed order, and entries may be null: the NUP file, its parent folder or else the game
        // path's parent, romfs under a game directory, the game path, the pack extra, per-title
        // pack storage, app external files, then a fixed shared folder.
        return new File[] {
                nupFile,
                nupFile != null ? nupFile.getParentFile() : gameDir != null ? gameDir.getParentFile() : null,
                gameDir != null && gameDir.isDirectory() ? new File(gameDir, "romfs") : null,
                gameDir,
                packExtra != null && !packExtra.isEmpty() ? new File(packExtra) : null,
                AppStorage.pack(activity, titleId),
                activity.getExternalFilesDir(null),
                new File("/sdcard/Games/Switch 2"),
        };
    }

    private static Nup.Ref parseNupSafe(String path) {
        // Returns null for a null or empty path, or when Nup.parse throws
        // IllegalArgumentException; other exceptions are not caught.
        if (path == null || path.isEmpty()) return null;
        try {
            return Nup.parse(path);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // === lifecycle hooks ===================================================

    void onResume() {
        resumed = true;
        // Streams are enabled only if the other conditions in minimapWantActive already hold.
        Native.companionMinimapEnable(minimapWantActive());
        schedulePoll();
    }

    void onPause() {
        // resumed is cleared first, so a poll task that still runs exits at once;
        // companionAbortSeq is sent after the producer is disabled.
        resumed = false;
        ui.removeCallbacks(pollTask);
        // Stop the producer entirely while hidden.
        Native.companionMinimapEnable(false);
        Native.companionAbortSeq();
    }

    void onStop() {
        started = false;
        Native.companionMinimapEnable(false);
        WarriorsCompanionPresentation p = presentation;
        if (p != null) {
            try {
                p.hide();
            } catch (RuntimeException ignored) {
            }
        }
        // schedulePoll decides, from resumed and the drawer state, whether the loop keeps running
        // after the presentation is hidden.
        schedulePoll();
    }

    void close() {
        // A second call returns at once. The flags are cleared before the callbacks are removed,
        // so a task already queued exits immediately.
        if (closed) return;
        closed = true;
        resumed = false;
        started = false;
        ui.removeCallbacks(pollTask);
        Native.companionMinimapEnable(false);
        Native.companionAbortSeq();
        art.setMinimap(null);
        art.setObjective(null);
        art.setLeftHud(null);
        // Bitmap references are dropped only after the asset store no longer points at them.
        minimapBmp = null;
        objBmp = null;
        lhudBmp = null;
        dismissPresentation();
        if (drawerView != null && rootView != null) {
            rootView.removeView(drawerView);
            drawerView = null;
        }
        // Unregistering stops further display callbacks; any that arrive earlier do nothing, since
        // ensurePresentation returns once closed.
        if (dm != null) {
            dm.unregisterDisplayListener(this);
        }
    }

    // === DisplayListener ===================================================

    @Override
    public void onDisplayAdded(int displayId) {
        // Any added or removed display reruns selection, and the loop is rescheduled because the
        // presentation's existence changes anyVisible.
        ensurePresentation();
        schedulePoll();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        ensurePresentation();
        schedulePoll();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        // A changed display only reruns selection; the loop is not rescheduled here.
        ensurePresentation();
    }
}
