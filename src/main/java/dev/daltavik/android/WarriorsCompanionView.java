/*
 * Draws the companion face and turns presses into model changes or owner callbacks. Each onDraw
 * passes the model, the art images, the view size and the elapsed time to the draw helper, and
 * schedules another frame when the helper returns true. A press is mapped from device pixels into
 * the layout's logical canvas by undoing the letterbox scale, the centring offset and the idle
 * drift. The header tabs are tested first, even while touch is blocked. The status rows are tested
 * only on the ledger tab and only when touch is not blocked.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** The companion surface view. */
final class WarriorsCompanionView extends View {

    /**
     * Callbacks to the owner for actions this view cannot carry out on the model alone.
     */
    interface Actions {
        void onTabSelected(int tab);
        void onTouchPulse();
        void onToggleDevOnStatus();
        void onToggleStickLights();
        void onToggleStickSync();
        void onCycleRt();
        void onRescanArt();
        void onClearArt();
        void onCycleStream(int stream);
    }

    private final WarriorsCompanionModel model;
    private final WarriorsAssetHarvester art;
    private final Actions actions;
    private final WarriorsCompanionDraw draw = new WarriorsCompanionDraw();

    WarriorsCompanionView(Context context, WarriorsCompanionModel model,
              WarriorsAssetHarvester art, Actions actions) {
        super(context);
        this.model = model;
        this.art = art;
        this.actions = actions;
        setBackgroundColor(Color.BLACK);
        setFocusable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A true result means something is still animating, so the next frame is requested.
        if (draw.drawAll(canvas, model, art.backdrop(), art.filter(), art.glyph(),
            art.borderFrieze(), art.borderEdge(), art.borderSide(), art.minimap(),
            art.objective(), art.leftHud(), getWidth(), getHeight(), SystemClock.elapsedRealtime())) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, but only the initial press acts, so a drag or release never
        // fires a second tap.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return true;
        int width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return true;
        // Logical canvas is 1240 x 1080, letterboxed and shifted by the idle drift.
        float scale = Math.min(width / WarriorsCompanionLayout.LOGIC_W,
                height / WarriorsCompanionLayout.LOGIC_H);
        // orbitDx and orbitDy are each -1, 0 or 1, so the hit test moves by the same pixel as the
        // drifted drawing.
        float ox = (width - scale * WarriorsCompanionLayout.LOGIC_W) * 0.5f + model.orbitDx();
        float oy = (height - scale * WarriorsCompanionLayout.LOGIC_H) * 0.5f + model.orbitDy();
        float x = (event.getX() - ox) / scale;
        float y = (event.getY() - oy) / scale;
        if (x < 0 || x > WarriorsCompanionLayout.LOGIC_W
                || y < 0 || y > WarriorsCompanionLayout.LOGIC_H) return true;
        // Reported for every press inside the canvas, before any blocking check.
        actions.onTouchPulse();

        // Header tabs stay reachable even while touch is otherwise blocked.
        if (handleHeaderTap(x, y)) {
            performClick();
            invalidate();
            return true;
        }
        // While the model is dimmed, every press outside the header is dropped.
        if (model.touchBlocked()) return true;
        if (model.activeTab() == WarriorsCompanionModel.TAB_LEDGER && handleStatusTap(x, y)) {
            performClick();
            invalidate();
        }
        return true;
    }

    // --- Hit routing (logical coordinates) ------------------------------------------

    private boolean handleHeaderTap(float x, float y) {
        int hit = WarriorsCompanionLayout.headerTabAt(x, y);
        if (hit < 0) return false;
        // selectTab ignores out-of-range indexes, but the owner is still told the hit index.
        model.selectTab(hit);
        actions.onTabSelected(hit);
        return true;
    }

    private boolean handleStatusTap(float x, float y) {
        int hit = WarriorsCompanionLayout.statusRowAt(x, y);
        if (hit < 0) return false;
        // Rows 0 to 6 are fixed actions, and row 3 flips auto-dim directly in the model. Every row
        // from 7 up selects a stream as hit minus 7, so row 7 is the minimap (0) and row 9 is the
        // HUD (2).
        if (hit == 0) actions.onToggleDevOnStatus();
        else if (hit == 1) actions.onToggleStickLights();
        else if (hit == 2) actions.onToggleStickSync();
        else if (hit == 3) model.toggleAutoDim();
        else if (hit == 4) actions.onCycleRt();
        else if (hit == 5) actions.onRescanArt();
        else if (hit == 6) actions.onClearArt();
        else actions.onCycleStream(hit - 7);
        return true;
    }

}
