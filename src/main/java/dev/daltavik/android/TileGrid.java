package dev.daltavik.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equal-width tiles. A row is as tall as its tallest member, and
 * at least as tall as a tile is wide.
 *
 * A child tagged SPAN ("span") takes a whole row of its own at full width.
 */
final class TileGrid extends ViewGroup {
    static final String SPAN = "span";

    private final int gap, minTile;
    private int[] left = new int[0], top = new int[0]; // scratch, reused across layouts

    TileGrid(Context ctx, int minTileDp, int gapDp) {
        super(ctx);
        minTile = Ui.dp(ctx, minTileDp);
        gap = Ui.dp(ctx, gapDp);
    }

    /** How many columns of at least minTile, gap apart, fit in width;
     *  never fewer than one. */
    static int columns(int width, int minTile, int gap) {
        // Example: width 1000, minTile 200 and gap 20 give 1020 / 220 = 4 columns. n columns need
        // n*minTile + (n-1)*gap.
        return Math.max(1, (width + gap) / (minTile + gap));
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        final int w = MeasureSpec.getSize(wSpec);
        final int cols = columns(w, minTile, gap);
        // With the above, (1000 - 60) / 4 = 235 per tile. Any remainder of the division stays
        // unused on the right.
        final int tile = (w - (cols - 1) * gap) / cols; // equal-width cells

        final int n = getChildCount();
        // Reallocated only when the child count changes. Indices match child indices, GONE ones
        // included, and onLayout skips those.
        if (left.length != n) { left = new int[n]; top = new int[n]; }
        int rowStart = 0, rowCount = 0, rowH = 0, y = 0;
        for (int i = 0; i < n; i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            boolean span = SPAN.equals(c.getTag());
            // A span row breaks the column run; a full run starts a new row.
            if (span || rowCount == cols) {
                // Tiles are measured again at the final row height before y moves past the row.
                if (rowCount > 0) { fixRow(rowStart, i, tile, rowH); y += rowH + gap; }
                rowStart = i; rowCount = 0; rowH = 0;
            }
            if (span) {
                c.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                left[i] = 0; top[i] = y;
                y += c.getMeasuredHeight() + gap;
                rowStart = i + 1; // the span closes its own row
            } else {
                c.measure(MeasureSpec.makeMeasureSpec(tile, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                rowH = Math.max(rowH, Math.max(tile, c.getMeasuredHeight())); // a row is at least `tile` tall
                left[i] = rowCount * (tile + gap); top[i] = y;
                rowCount++;
            }
        }
        // The last row, which may be short of a full run.
        if (rowCount > 0) { fixRow(rowStart, n, tile, rowH); y += rowH + gap; }

        // Each row and span adds a trailing gap. The last one is taken off, and no visible
        // children gives 0.
        setMeasuredDimension(w, Math.max(0, y - gap));
    }

    /** Measure a row's tiles again at the row's height. */
    private void fixRow(int start, int end, int tile, int rowH) {
        for (int j = start; j < end; j++) {
            View c = getChildAt(j);
            // GONE children inside the range are skipped. A span is never inside it, since each
            // span moves rowStart past itself.
            if (c.getVisibility() != GONE && !SPAN.equals(c.getTag()))
                c.measure(MeasureSpec.makeMeasureSpec(tile, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowH, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            c.layout(left[i], top[i], left[i] + c.getMeasuredWidth(),
                     top[i] + c.getMeasuredHeight());
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
