/*
 * Draws one frame of a companion screen onto an Android Canvas, in a fixed 1240×1080 logical space
 * that is scaled uniformly to fit the screen, centered, and shifted by the model's orbit offset.
 * drawAll is the per-frame entry point. It refreshes the backdrop shader and steps the scene,
 * which feeds the HUD bitmap to the cluster detector and keeps the last live overlay bitmaps. It
 * then paints the chrome, the cross-faded map and status pages, an optional dim veil and the top
 * nav. The paints, scratch rects and paths, and the alpha field are shared by every draw helper,
 * so the helpers only give correct results when they run one after another on a single frame.
 */
package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;

import static dev.daltavik.android.WarriorsCompanionLayout.MAX_CLUSTERS;
import static dev.daltavik.android.WarriorsCompanionLayout.NAV_CY;
import static dev.daltavik.android.WarriorsCompanionLayout.NAV_RULE_Y;
import static dev.daltavik.android.WarriorsCompanionLayout.ROW_BASELINE;
import static dev.daltavik.android.WarriorsCompanionLayout.ROW_DIAMOND_X;
import static dev.daltavik.android.WarriorsCompanionLayout.ROW_LABEL_X;
import static dev.daltavik.android.WarriorsCompanionLayout.ROW_MID;
import static dev.daltavik.android.WarriorsCompanionLayout.ROW_RULE;
import static dev.daltavik.android.WarriorsCompanionLayout.ROW_X0;
import static dev.daltavik.android.WarriorsCompanionLayout.ROW_X1;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_DEV_LINES;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_DEV_Y;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_FOOTER_Y;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_FPS_Y;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_GRAPH_H;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_GRAPH_W;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_GRAPH_Y;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_LINE;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_SUB_Y;
import static dev.daltavik.android.WarriorsCompanionLayout.ST_X;
import static dev.daltavik.android.WarriorsCompanionLayout.TAB_SHIFT;
import static dev.daltavik.android.WarriorsCompanionModel.FPS_CAP;
import static dev.daltavik.android.WarriorsCompanionModel.STREAM_HUD;
import static dev.daltavik.android.WarriorsCompanionModel.STREAM_MINIMAP;
import static dev.daltavik.android.WarriorsCompanionModel.STREAM_OBJECTIVE;
import static dev.daltavik.android.WarriorsCompanionModel.TAB_TACTICAL;

final class WarriorsCompanionDraw {
    /**
     * Logical canvas size; every coordinate below is in these units before drawAll applies the fit
     * scale.
     */
    static final float LOGIC_W = 1240f;
    static final float LOGIC_H = 1080f;
    /**
     * Distance that full-canvas fills extend past each logical edge, so that fills still cover the
     * area near the edges after translation.
     */
    private static final float BLEED = 400f;
    // Alpha at or below which a layer is skipped.
    private static final float VIS_EPS = 0.004f;

    /**
     * Tint colors for the glyph bitmap, applied through SRC_IN filters: lit nav button, unlit nav
     * button, and the glyph on the dim veil.
     */
    private static final int COL_GLYPH_NAV = 0xFF5CE6C4;
    private static final int COL_GLYPH_OFF = 0xAA7FA39E;
    private static final int COL_GLYPH_DIM = 0xCC5CE6C4;

    /**
     * Shared shape and text paint; each helper sets its own style, width and color before drawing,
     * so no helper relies on what an earlier one left behind.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap paint whose alpha is set per draw and put back to 255 straight after, so a faded draw
     * never leaks into the next one.
     */
    private final Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint texPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glyphNavPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glyphOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint glyphDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect dstRect = new Rect();
    private final RectF dstF = new RectF();
    private final Path clipPath = new Path();
    private final Path diamondPath = new Path();

    // Scene state persists across frames; the last live bitmap of each
    // overlay is held so it can keep drawing while its slot fades out.
    private final WarriorsCompanionLayout.Scene scene = new WarriorsCompanionLayout.Scene();
    private Bitmap lastMinimap;
    private Bitmap lastLeftHud;
    private Bitmap lastObjective;
    private final Rect srcRect = new Rect();
    /**
     * Buffer for a single HUD pixel row; scanLeftHud skips bitmaps wider than this buffer.
     */
    private final int[] hudRow = new int[2048];

    // Opacity factor applied to every page draw (text, diamonds, lines and
    // images); 1 outside of a tab cross-fade.
    private float alpha = 1f;

    // Shader over the current backdrop bitmap, rebuilt only when the bitmap
    // instance itself changes. Tiled in both directions.
    private Bitmap lastBackdrop;
    private BitmapShader backdropShader;

    /**
     * SRC_IN keeps each glyph pixel's coverage and replaces its color with the tint, so one glyph
     * bitmap can serve all three states.
     */
    WarriorsCompanionDraw() {
        glyphNavPaint.setColorFilter(new PorterDuffColorFilter(COL_GLYPH_NAV, PorterDuff.Mode.SRC_IN));
        glyphOffPaint.setColorFilter(new PorterDuffColorFilter(COL_GLYPH_OFF, PorterDuff.Mode.SRC_IN));
        glyphDimPaint.setColorFilter(new PorterDuffColorFilter(COL_GLYPH_DIM, PorterDuff.Mode.SRC_IN));
    }

    /** Returns true while a scene fade is still running (so the view keeps
     *  frames coming until the blend settles). */
    boolean drawAll(
        Canvas canvas,
        WarriorsCompanionModel model,
        Bitmap backdrop,
        Bitmap filter,
        Bitmap glyph,
        Bitmap borderFrieze,
        Bitmap borderEdge,
        Bitmap borderSide,
        Bitmap minimap,
        Bitmap objective,
        Bitmap leftHud,
        int screenWidth,
        int screenHeight,
        long nowMs) {
        // Clear every previous frame.
        canvas.drawColor(0xFF000000);
        // Returning here also skips stepScene, so the held bitmaps and scene timers are not
        // advanced while the surface has no size.
        if (screenWidth <= 0 || screenHeight <= 0) return false;
        // 1240×1080 logical canvas, uniform scale to fit, centered.
        syncBackdropShader(backdrop);
        // The scene is stepped before any drawing so that the slots and held bitmaps used below
        // reflect this frame's inputs.
        boolean again = stepScene(model, minimap, objective, leftHud, nowMs);
        // Example: on a 1920×1080 screen, s = min(1.548, 1.0) = 1.0 and dx = (1920 − 1240) / 2 =
        // 340 plus the orbit, which gives side bars of 340 on each side.
        float s = Math.min(screenWidth / LOGIC_W, screenHeight / LOGIC_H);
        float dx = (screenWidth - LOGIC_W * s) * 0.5f + model.orbitDx(); // anti-burn-in orbit
        float dy = (screenHeight - LOGIC_H * s) * 0.5f + model.orbitDy();

        canvas.save();
        canvas.translate(dx, dy);
        // Scaling about the origin after the translate maps logical (0,0) to screen (dx,dy).
        canvas.scale(s, s, 0, 0);
        drawChrome(canvas);
        drawPages(canvas, model, nowMs);
        alpha = 1f; // dim veil and header run at full strength
        // The veil strength also dims the nav: at dim = 1 the nav alpha is 1 − 0.35 = 0.65.
        float dim = scene.dimT(nowMs);
        if (dim > VIS_EPS) drawDimVeil(canvas, glyph, dim);
        drawTopNav(canvas, model, glyph, nowMs, 1f - 0.35f * dim); // ~65% while covered
        // drawTopNav takes its own alpha parameter, which shadows this field; its diamonds still
        // multiply by the field, which stays at 1 here.
        alpha = 1f;
        canvas.restore();
        return again;
    }

    // ---- scene engine: targets, tweens, holds ----------------------------

    private static boolean live(Bitmap b, boolean frameHas) {
        // A bitmap counts as live only when the model flags a live frame for it and the bitmap is
        // present and not recycled.
        return frameHas && b != null && !b.isRecycled();
    }

    /**
     * Scales only the alpha byte and keeps RGB, after clamping f to 0..1. Example: 0xDC000000 at f
     * = 0.5 gives 220 × 0.5 = 110, which is 0x6E000000.
     */
    private static int fade(int argb, float f) {
        f = Math.max(0f, Math.min(1f, f));
        int a = (argb >>> 24) & 0xff;
        return (Math.round(a * f) << 24) | (argb & 0xffffff);
    }

    private boolean stepScene(
        WarriorsCompanionModel m,
        Bitmap minimap,
        Bitmap objective,
        Bitmap leftHud,
        long now
    ) {
        boolean mapLive = live(minimap, m.hasLiveMinimap);
        boolean hudLive = live(leftHud, m.hasLiveLeftHud);
        boolean objLive = live(objective, m.hasLiveObjective);
        // Held bitmaps are only ever replaced by live ones, so a slot that is fading out keeps
        // drawing the last frame it received.
        if (mapLive) this.lastMinimap = minimap;
        if (hudLive) this.lastLeftHud = leftHud;
        if (objLive) this.lastObjective = objective;
        // detector first: its ingest lands in the scene before this step
        if (hudLive) scanLeftHud(leftHud, now);
        // The objective size is passed only while it is live; otherwise 0×0 is sent. The returned
        // flag tells drawAll whether an animation is still running.
        boolean anim = scene.step(now, m.activeTab(), m.dimmed(),
            mapLive, hudLive, objLive,
            objLive ? objective.getWidth() : 0, objLive ? objective.getHeight() : 0);
        // a fade that fully closed leaves the draw pass a dead slot; release
        // the held bitmap alongside it (the next live update re-stamps it)
        if (scene.map.hidden(now)) lastMinimap = null;
        // The HUD has no hidden() check, so it is released once it is no longer live and its alpha
        // has reached zero; clearing hudScanned makes the next live bitmap get scanned at once.
        if (!hudLive && scene.hudAlpha(now) <= 0f) { lastLeftHud = null; hudScanned = false; }
        if (scene.obj.hidden(now)) lastObjective = null;
        return anim;
    }

    // Feed the HUD bitmap's rows to the cluster detector; while the bitmap
    // size is unchanged it is rescanned at most every 250 ms.
    private boolean hudScanned;
    /**
     * Throttle state: the time, width and height of the last scan.
     */
    private long hudScanMs;
    private int hudScanW, hudScanH;
    private void scanLeftHud(Bitmap hud, long now) {
        int w = hud.getWidth(), h = hud.getHeight();
        long dt = now - hudScanMs;
        // A scan is skipped only when one has already run, the size is the same and 0 ≤ dt < 250.
        // Example: after a scan at 1000 ms, frames at 1100 and 1200 skip and the frame at 1250
        // rescans. A size change, or a clock that moves backwards, rescans at once.
        if (hudScanned && w == hudScanW && h == hudScanH && dt < 250L && dt >= 0) return;
        // A zero-size or over-wide bitmap leaves hudScanned unchanged, so the size check runs
        // again on every frame.
        if (w <= 0 || h <= 0 || w > hudRow.length) return;
        hudScanned = true;
        hudScanMs = now; hudScanW = w; hudScanH = h;
        WarriorsCompanionLayout.ClusterScan s = scene.hudScan();
        // The detector follows begin, row, finish: it decides which rows it samples (rowCount,
        // rowY), and each of those rows is copied into hudRow before it is handed over.
        s.begin(w, h);
        for (int ri = 0; ri < s.rowCount(); ri++) {
            hud.getPixels(hudRow, 0, w, 0, s.rowY(ri), w, 1);
            s.row(ri, hudRow, 0);
        }
        s.finish();
        // Publishes the finished scan into the scene with this frame's timestamp.
        scene.ingestHud(now);
    }

    private void syncBackdropShader(Bitmap backdrop) {
        if (backdrop == lastBackdrop) return; // also covers the steady null→null
        lastBackdrop = backdrop;
        // The shader is rebuilt only when the bitmap instance changes; a recycled bitmap yields no
        // texture, so only the flat fill is drawn.
        backdropShader = backdrop == null || backdrop.isRecycled() ? null
            : new BitmapShader(backdrop, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    private void drawChrome(Canvas canvas) {
        // fill past the logical canvas so orbit translation never exposes
        // unbacked edges; the backdrop texture covers the same area.
        paint.setStyle(Paint.Style.FILL);
        // The flat fill goes down first so that any transparent parts of the backdrop texture show
        // this color.
        paint.setColor(0xFF181818);
        canvas.drawRect(-BLEED, -BLEED, LOGIC_W + BLEED, LOGIC_H + BLEED, paint);
        if (backdropShader != null) {
            // The REPEAT tiling is anchored at the logical origin and scales with the canvas, so
            // the texture moves together with the orbit offset.
            texPaint.setShader(backdropShader);
            canvas.drawRect(-BLEED, -BLEED, LOGIC_W + BLEED, LOGIC_H + BLEED, texPaint);
        }
    }

    private void drawTopNav(
        Canvas canvas,
        WarriorsCompanionModel m,
        Bitmap glyph,
        long now, float alpha
    ) {
        // Nav button (glyph, or a diamond without one) is lit while on the
        // map tab; the status icon is lit while on the status tab.
        boolean onGame = m.activeTab() == TAB_TACTICAL;
        // Converts the clamped 0..1 alpha into a 0..255 paint alpha for the glyph bitmap.
        int ia = Math.round(255f * Math.max(0f, Math.min(1f, alpha)));
        if (glyph != null && !glyph.isRecycled()) {
            Paint np = onGame ? glyphNavPaint : glyphOffPaint;
            np.setAlpha(ia);
            // A 36-unit square centered at x = 1090, the same center as the fallback diamond at
            // LOGIC_W − 150.
            dstF.set(LOGIC_W - 168f, 44f, LOGIC_W - 132f, 80f);
            canvas.drawBitmap(glyph, null, dstF, np);
            // The paint is reused on every frame, so its alpha is put back after the draw.
            np.setAlpha(255);
        } else {
            drawDiamond(canvas, LOGIC_W - 150f, NAV_CY, 11f, fade(onGame ? m.primaryColor() : COL_GLYPH_OFF, alpha), true);
        }
        // The status icon takes the opposite lighting to the nav button: it uses the primary color
        // only when the tactical tab is not active.
        drawStatusIcon(canvas, LOGIC_W - 74f, NAV_CY,
            fade(onGame ? COL_GLYPH_OFF : m.primaryColor(), alpha));
        drawNavRules(canvas, fade(m.primaryColor(), alpha), now);
    }

    // Underlines below the two nav buttons, cross-faded with the tab switch.
    private void drawNavRules(Canvas canvas, int tint, long now) {
        // tabT runs from 0 (map page) to 1 (status page). Example: at t = 0.25 the left rule is
        // drawn at 0.75 opacity and the right rule at 0.25; each rule is skipped when it is within
        // VIS_EPS of invisible.
        float t = scene.tabT(now);
        paint.setStyle(Paint.Style.FILL);
        if (t < 1f - VIS_EPS) {
            paint.setColor(fade(tint, 1f - t));
            canvas.drawRect(LOGIC_W - 178f, NAV_RULE_Y, LOGIC_W - 122f, 89f, paint);
        }
        if (t > VIS_EPS) {
            paint.setColor(fade(tint, t));
            canvas.drawRect(LOGIC_W - 102f, NAV_RULE_Y, LOGIC_W - 46f, 89f, paint);
        }
    }

    /**
     * Three 32-unit horizontal rules spaced 9 units apart, each with a small filled diamond placed
     * at a different x.
     */
    private void drawStatusIcon(Canvas canvas, float cx, float cy, int color) {
        // Status glyph drawn as vector strokes: three rules with diamond knobs.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(color);
        canvas.drawLine(cx - 16f, cy - 9f, cx + 16f, cy - 9f, paint);
        canvas.drawLine(cx - 16f, cy, cx + 16f, cy, paint);
        canvas.drawLine(cx - 16f, cy + 9f, cx + 16f, cy + 9f, paint);
        drawDiamond(canvas, cx - 6f, cy - 9f, 3.6f, color, true);
        drawDiamond(canvas, cx + 7f, cy, 3.6f, color, true);
        drawDiamond(canvas, cx - 2f, cy + 9f, 3.6f, color, true);
    }

    // The two pages are cross-faded: the map page drifts 32 logical px to
    // the left as it fades out, the status page settles in from the right.
    private void drawPages(Canvas canvas, WarriorsCompanionModel m, long now) {
        // Example at t = 0.5: the map page is shifted left by half of TAB_SHIFT at alpha 0.5, and
        // the status page is shifted right by half of TAB_SHIFT at alpha 0.5. Every helper called
        // inside picks up the page opacity from the alpha field.
        float t = scene.tabT(now);
        if (t < 1f - VIS_EPS) {
            canvas.save();
            canvas.translate(-TAB_SHIFT * t, 0f);
            alpha = 1f - t;
            drawMapTab(canvas, now);
            canvas.restore();
        }
        if (t > VIS_EPS) {
            canvas.save();
            canvas.translate(TAB_SHIFT * (1f - t), 0f);
            alpha = t;
            drawStatusTab(canvas, m);
            canvas.restore();
        }
        // Reset so that nothing drawn after the pages is faded by the last page's opacity.
        alpha = 1f;
    }

    private void drawMapTab(Canvas canvas, long now) {
        // back to front: HUD column, minimap, objective
        drawLiveLeftHud(canvas, now);
        drawLiveMinimap(canvas, now);
        drawLiveObjective(canvas, now);
    }

    // Draws img into dstF at the given alpha.
    private void drawImage(Canvas canvas, Bitmap img, float paneAlpha) {
        // paneAlpha is expected in 0..1; the result becomes the paint's 0..255 alpha.
        imgPaint.setAlpha(Math.round(paneAlpha * 255));
        canvas.drawBitmap(img, null, dstF, imgPaint);
        imgPaint.setAlpha(255);
    }

    // Draws the bitmap scaled by f, right-aligned to the slot and vertically
    // centered on it.
    private void drawAnchored(Canvas canvas, WarriorsCompanionLayout.Slot slot, Bitmap bitmap,
        float f, long now) {
        // The page opacity and the slot's own animated opacity multiply together. Example: 0.5 ×
        // 0.8 = 0.4.
        float a = alpha * slot.alpha(now);
        if (a <= VIS_EPS || f <= 0f || bitmap == null || bitmap.isRecycled()) return;
        float right = slot.right(now);
        float cy = (slot.top(now) + slot.bottom(now)) * 0.5f;
        float w = bitmap.getWidth() * f;
        float h = bitmap.getHeight() * f;
        // Example: a 200×100 bitmap at f = 0.5, in a slot with right 1200, top 100 and bottom 300,
        // gives cy = 200 and a destination of x 1100..1200, y 175..225.
        dstF.set(right - w, cy - h * 0.5f, right, cy + h * 0.5f);
        drawImage(canvas, bitmap, a);
    }

    // Live HUD: one blit per detected cluster of the held bitmap, each into
    // its own slot. A dead cluster overlapping a live one is skipped.
    private void drawLiveLeftHud(Canvas canvas, long now) {
        // Draws from the held bitmap rather than the frame input, so the clusters stay visible
        // while they fade out.
        Bitmap hud = lastLeftHud;
        if (hud == null || hud.isRecycled()) return;
        WarriorsCompanionLayout.ClusterHold cl = scene.clusters;
        for (int i = 0; i < MAX_CLUSTERS; i++) {
            WarriorsCompanionLayout.Slot hs = scene.hudParts[i];
            if (!cl.live(i) && cl.overlapsLive(i)) continue;
            // Each cluster's opacity is its slot alpha times the page alpha, so clusters can fade
            // in and out separately.
            float ca = alpha * hs.alpha(now);
            if (ca <= VIS_EPS) continue;
            // source rect clamped to the bitmap's size
            srcRect.set(Math.round(cl.left(i)), Math.round(cl.top(i)),
                Math.min(hud.getWidth(), Math.round(cl.right(i))), Math.min(hud.getHeight(), Math.round(cl.bottom(i))));
            // Each cluster is stretched to its own animated slot rectangle, which can differ in
            // size from the source rectangle.
            dstF.set(hs.left(now), hs.top(now), hs.right(now), hs.bottom(now));
            imgPaint.setAlpha(Math.round(255 * ca));
            canvas.drawBitmap(hud, srcRect, dstF, imgPaint);
            imgPaint.setAlpha(255);
        }
    }

    private void drawLiveObjective(Canvas canvas, long now) {
        // The scene supplies the scale factor, and drawAnchored skips the draw when that factor is
        // zero or below.
        drawAnchored(canvas, scene.obj, lastObjective, scene.objectiveDrawScale(now), now);
    }

    private void drawLiveMinimap(Canvas canvas, long now) {
        WarriorsCompanionLayout.Slot ms = scene.map;
        float ma = alpha * ms.alpha(now);
        Bitmap frame = lastMinimap;
        if (ma <= VIS_EPS || frame == null || frame.isRecycled()) return;
        // round minimap with a thin rim: black disc, bitmap clipped to a
        // circle just inside it, then the ring on top.
        float l = ms.left(now);
        float t = ms.top(now);
        float r = ms.right(now);
        float btm = ms.bottom(now);
        float cx = (l + r) * 0.5f;
        float cy = (t + btm) * 0.5f;
        // The radius comes from the shorter side, so a slot that is not square still gives a
        // circle. The bitmap is stretched into the square around it.
        float rad = Math.min(r - l, btm - t) * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        // The backing disc fades together with the slot, so the whole minimap disappears as one
        // piece.
        paint.setColor(fade(0xFF000000, ma));
        canvas.drawCircle(cx, cy, rad, paint);
        canvas.save();
        clipPath.reset();
        // The clip sits 2 units inside the disc edge, so the bitmap stays inside the ring that is
        // stroked on top.
        clipPath.addCircle(cx, cy, rad - 2f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        dstF.set(cx - rad, cy - rad, cx + rad, cy + rad);
        drawImage(canvas, frame, ma);
        // The clip is removed before the ring is drawn, otherwise the ring would be cut off.
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(fade(0x705CE6C4, ma));
        canvas.drawCircle(cx, cy, rad, paint);
    }

    private void drawStatusTab(Canvas canvas, WarriorsCompanionModel m) {
        drawStatusTelemetry(canvas, m);
        drawStatusSettings(canvas, m);
    }

    private void drawStatusTelemetry(Canvas canvas, WarriorsCompanionModel m) {
        // Locale.ROOT always formats the decimal separator as a period. An fps of 0.5 or below, a
        // 1% low of 0.5 or below, or a frame time of 0.1 ms or below each show a dash instead.
        String fpsT = m.fps > 0.5f ? String.format(Locale.ROOT, "%.1f", m.fps) : "—";
        float low = m.fpsOnePercentLow();
        String lowT = low > 0.5f ? String.format(Locale.ROOT, "%.1f", low) : "—";
        String msT = m.frameMs > 0.1f ? String.format(Locale.ROOT, "%.1f ms", m.frameMs) : "—";
        float x = ST_X;

        drawText(canvas, fpsT + " FPS", x, ST_FPS_Y, 44f, 0xFFE9E5D5, true, Paint.Align.LEFT);
        drawText(canvas, lowT + "  ·  " + msT, x, ST_SUB_Y, 18f, m.secondaryColor(), true, Paint.Align.LEFT);
        drawFpsGraph(canvas, m, x, ST_GRAPH_Y, ST_GRAPH_W, ST_GRAPH_H);
        float configy = ST_DEV_Y;
        // The optional build tag pushes the developer overlay lines down by 30 units.
        if (m.devBuildTag != null && !m.devBuildTag.isEmpty()) {
            drawText(canvas, m.devBuildTag, x, configy, 18f, m.secondaryColor(), true, Paint.Align.LEFT);
            configy += 30f;
        }
        if (m.devOverlayText != null && !m.devOverlayText.isEmpty()) {
            String[] lines = m.devOverlayText.split("\n");
            // At most ST_DEV_LINES lines are shown, each trimmed and spaced ST_LINE apart; any
            // extra lines are dropped.
            for (int i = 0; i < Math.min(lines.length, ST_DEV_LINES); i++) {
                drawText(canvas, lines[i].trim(), x, configy, 18f, 0xFFE9E5D5, false, Paint.Align.LEFT);
                configy += ST_LINE;
            }
        }

        // Save status: file name, commit count and, when known, the age of
        // the last save in seconds.
        String age = m.lastSaveAgeS >= 0 ? "  ·  " + m.lastSaveAgeS + "s" : "";
        // A negative lastSaveAgeS leaves the age out of the footer.
        float ry = ST_FOOTER_Y;
        drawText(canvas, m.saveFileName() + "  ·  " + m.saveCommits + age, x, ry, 17f,
            m.secondaryColor(), false, Paint.Align.LEFT);
    }

    private void drawFpsGraph(Canvas canvas, WarriorsCompanionModel m, float x, float y, float w, float h) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // Two reference lines mark 60 fps at the top of the graph and 30 fps at its middle.
        paint.setColor(fade(0x335CE6C4, alpha));
        canvas.drawLine(x, y, x + w, y, paint);
        canvas.drawLine(x, y + h * 0.5f, x + w, y + h * 0.5f, paint);
        drawText(canvas, "60", x + 4f, y + 18f, 14f, 0xFF6B7F7D, false, Paint.Align.LEFT);
        drawText(canvas, "30", x + 4f, y + h * 0.5f - 6f, 14f, 0xFF6B7F7D, false, Paint.Align.LEFT);
        // At least two samples are needed to draw a segment.
        if (m.fpsHistCount < 2) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(fade(m.primaryColor(), alpha));
        paint.setStrokeWidth(3f);
        // oldest sample of the 64-entry ring buffer first
        int start = (m.fpsHistHead + FPS_CAP - m.fpsHistCount) % FPS_CAP;
        float pxp = 0f, pyp = 0f;
        for (int i = 0; i < m.fpsHistCount; i++) {
            float fps = Math.max(0f, Math.min(60f, m.fpsHist[(start + i) % FPS_CAP]));
            // The x spacing is based on FPS_CAP rather than on the count, so a partly filled
            // buffer covers only the left part of the graph. The max(1, …) prevents a divide by
            // zero when the cap is 1.
            float px = x + w * i / Math.max(1, FPS_CAP - 1);
            // Samples are clamped to 0..60 and mapped from the bottom (0 fps) to the top (60 fps)
            // of the graph.
            float py = y + h - h * (fps / 60f);
            if (i > 0) canvas.drawLine(pxp, pyp, px, py, paint);
            pxp = px;
            pyp = py;
        }
    }

    /**
     * The rows are placed by index through rowTop, from 0 at the top to 9.
     */
    private void drawStatusSettings(Canvas canvas, WarriorsCompanionModel m) {
        drawSettingRow(canvas, m, 0, "Corner HUD",
            m.devOnStatus ? "ON" : "TOP", m.devOnStatus);
        // Stick brightness reads OFF while stick lights are off.
        drawSettingRow(canvas, m, 1, "Stick Lights",
            m.stickLights ? "ON" : "OFF", m.stickLights);
        // The brightness row is lit only while both stick lights and stick sync are on.
        drawSettingRow(canvas, m, 2, "Stick Brightness",
            m.stickLights ? m.stickSyncLabel() : "OFF", m.stickLights && m.stickSync);
        drawSettingRow(canvas, m, 3, "Cutscene Dim",
            m.autoDim ? "ON" : "OFF", m.autoDim);
        // The layer row is shown as active once at least one minimap candidate exists.
        boolean hasLayer = m.minimapCandCount > 0;
        drawSettingRow(canvas, m, 4, "Minimap Layer",
            m.rtCandLabel(), hasLayer);
        // The action rows have no value text and are never lit.
        drawSettingRow(canvas, m, 5, "Rescan Assets", "", false);
        drawSettingRow(canvas, m, 6, "Clear Assets", "", false);
        drawSettingRow(canvas, m, 7, "Minimap", m.streamModeLabel(STREAM_MINIMAP), m.onSecond(STREAM_MINIMAP));
        drawSettingRow(canvas, m, 8, "Objective", m.streamModeLabel(STREAM_OBJECTIVE), m.onSecond(STREAM_OBJECTIVE));
        drawSettingRow(canvas, m, 9, "HUD Column", m.streamModeLabel(STREAM_HUD), m.onSecond(STREAM_HUD));
    }

    /**
     * Active rows use a filled diamond in the primary color; inactive rows use a dim outline. The
     * value is right-aligned at ROW_X1 and the row ends with a faint rule.
     */
    private void drawSettingRow(Canvas canvas, WarriorsCompanionModel m, int row, String label, String value, boolean active) {
        float y = WarriorsCompanionLayout.rowTop(row);
        drawDiamond(canvas, ROW_DIAMOND_X, y + ROW_MID, 7f, active ? m.primaryColor() : 0x665CE6C4, active);
        drawText(canvas, label, ROW_LABEL_X, y + ROW_BASELINE, 20f, 0xFFE9E5D5, true, Paint.Align.LEFT);
        if (value != null && !value.isEmpty()) {
            drawText(canvas, value, ROW_X1, y + ROW_BASELINE, 18f,
                active ? m.primaryColor() : m.secondaryColor(), true, Paint.Align.RIGHT);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(fade(0x285CE6C4, alpha));
        canvas.drawLine(ROW_X0, y + ROW_RULE, ROW_X1, y + ROW_RULE, paint);
    }

    /** Dim veil over the whole canvas plus the tinted glyph centered on it. */
    private void drawDimVeil(Canvas canvas, Bitmap glyph, float dim) {
        paint.setStyle(Paint.Style.FILL);
        // The veil's opacity scales with the dim strength; at full strength it uses the unscaled
        // alpha of 0xDC000000.
        paint.setColor(fade(0xDC000000, dim));
        canvas.drawRect(-BLEED, -BLEED, LOGIC_W + BLEED, LOGIC_H + BLEED, paint);
        if (glyph != null && !glyph.isRecycled()) {
            // 168px square centered on the logical canvas
            dstRect.set((int) ((LOGIC_W - 168) * 0.5f), (int) ((LOGIC_H - 168) * 0.5f),
                (int) ((LOGIC_W + 168) * 0.5f), (int) ((LOGIC_H + 168) * 0.5f));
            glyphDimPaint.setAlpha(Math.round(dim * 255));
            canvas.drawBitmap(glyph, null, dstRect, glyphDimPaint);
            glyphDimPaint.setAlpha(255);
        }
    }

    /**
     * The four vertices lie r units up, right, down and left of the center. The stroke width only
     * matters in outline mode, and the color is scaled by the current page alpha.
     */
    private void drawDiamond(Canvas canvas, float cx, float cy, float r, int color, boolean fill) {
        diamondPath.reset();
        diamondPath.moveTo(cx, cy - r);
        diamondPath.lineTo(cx + r, cy);
        diamondPath.lineTo(cx, cy + r);
        diamondPath.lineTo(cx - r, cy);
        diamondPath.close();
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(fade(color, alpha));
        canvas.drawPath(diamondPath, paint);
    }

    private void drawText(Canvas canvas, String text, float x, float y, float size, int color, boolean bold, Paint.Align align) {
        // Null or empty text draws nothing and leaves the paint as it was.
        if (text == null || text.isEmpty()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fade(color, alpha));
        paint.setTextSize(size);
        paint.setTextAlign(align);
        // A bold typeface is created on every bold call; the plain one reuses SANS_SERIF.
        paint.setTypeface(bold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF);
        canvas.drawText(text, x, y, paint);
    }
}
