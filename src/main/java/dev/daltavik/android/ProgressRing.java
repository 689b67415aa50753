package dev.daltavik.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The ring above the step title. {@link #set} with a fraction draws that
 * part of the ring, with the percent inside when asked for; {@link #set}
 * with a negative value spins an indeterminate arc. {@link #look} puts a
 * glyph in the middle instead of the percent.
 */
final class ProgressRing extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private ValueAnimator spinner;
    private float spin;
    /**
     * A negative value means indeterminate. set() starts or stops the spinner to match.
     */
    private float progress = -1f; // -1 = indeterminate
    private String glyph; // non-null = glyph drawn in the middle
    private int glyphColor = 0xFFFFFFFF;
    private int color;
    private boolean percent; // false = no percent text

    ProgressRing(Context context, int color, boolean percent) {
        super(context);
        this.percent = percent;
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x55FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(color);
        this.color = color;
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        // The ring's percent text is not announced by itself.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void set(float value) {
        progress = value;
        if (value < 0) startSpin(); else stopSpin();
        invalidate();
    }

    /** Switches to the glyph style: the arc takes the given color and the
     *  glyph is drawn in the middle. */
    void look(int color, String glyph) {
        arc.setColor(color);
        this.glyph = glyph;
        invalidate();
    }

    /** The color the ring was made with. */
    int baseColor() { return color; }

    private void startSpin() {
        // Keeps at most one animator, and none while detached. onAttachedToWindow starts it later
        // if progress is still negative.
        if (spinner != null || !isAttachedToWindow()) return;
        spinner = ValueAnimator.ofFloat(0f, 360f);
        // One full turn every 1.1 s, linear, repeating until stopSpin.
        spinner.setDuration(1100);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.addUpdateListener(a -> { spin = (float) a.getAnimatedValue(); invalidate(); });
        spinner.start();
    }

    private void stopSpin() {
        if (spinner != null) { spinner.cancel(); spinner = null; }
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (progress < 0) startSpin(); }
    /**
     * Cancelled on detach so the animator stops invalidating a view that is no longer shown.
     */
    @Override protected void onDetachedFromWindow() { stopSpin(); super.onDetachedFromWindow(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float shortSide = Math.min(getWidth(), getHeight());
        // The stroke is 11% of the short side: 200 px gives 22 px.
        float stroke = shortSide * 0.11f;
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        // Inset by half the stroke, so the stroke stays inside the square centred in the view.
        box.set((getWidth() - shortSide) / 2f + stroke / 2f,
                (getHeight() - shortSide) / 2f + stroke / 2f,
                (getWidth() + shortSide) / 2f - stroke / 2f,
                (getHeight() + shortSide) / 2f - stroke / 2f);
        canvas.drawOval(box, track);
        if (progress >= 0) {
            // A sliver at the very front keeps the start visible even
            // at zero; beyond that the arc is exactly the delivered part.
            float sweep = 360f * Math.max(0.02f, Math.min(1f, progress));
            // -90° starts at twelve o'clock and sweeps clockwise.
            canvas.drawArc(box, -90f, sweep, false, arc);
            if (glyph != null) {
                // Center glyph instead of a percent: same box, same stroke.
                text.setTextSize(shortSide * 0.34f);
                canvas.drawText(glyph, getWidth() / 2f, getHeight() / 2f + shortSide * 0.12f, text);
            } else if (percent) {
                text.setTextSize(shortSide * 0.28f);
                // Rounded to the nearest percent: 0.456 shows "46%".
                canvas.drawText(Math.round(progress * 100) + "%",
                        getWidth() / 2f, getHeight() / 2f + shortSide * 0.1f, text);
            }
        } else {
            // A fixed 100° arc, turned by spin from the top.
            canvas.drawArc(box, spin - 90f, 100f, false, arc);
        }
    }
}
