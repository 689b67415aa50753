/*
 * Places the companion view's round map, HUD clusters and objective panel in a fixed 1240 by 1080
 * logical space and animates them with critically damped springs. Scene.step is the per-frame
 * entry: it retargets the tab and dim springs, smooths availability through Presence, places the
 * map (shifted right while HUD parts show), fits HUD clusters into the left column around the map,
 * and sizes the objective from a held maximum. HUD clusters come from ClusterScan, which finds
 * vertically separated bands of opaque pixels in an ARGB frame, and from ClusterHold, which keeps
 * them in stable slots across scans. ingestHud must run after a scan for new bands to reach step.
 * Hold and ClusterHold let a size grow at once but shrink only at the end of a SIZE_HOLD_MS
 * window. Static helpers answer header-tab and status-row hit tests.
 */
package dev.daltavik.android;

/**
 * Layout and animation math for the companion view: springs, presence
 * tracking, HUD cluster scanning and slot planning.
 */
final class WarriorsCompanionLayout {
    /**
     * Every coordinate and rect computed here is in this 1240 by 1080 logical space, including
     * hit-test inputs, slot rects and HUD placement.
     */
    static final float LOGIC_W = 1240f;
    static final float LOGIC_H = 1080f;
    static final float TAB_SPLIT = 1128f;
    static final float TAB_SHIFT = 32f;
    static final float NAV_CY = 62f;
    static final float HEADER_B = 104f;
    static final float NAV_RULE_Y = 86f;
    static final float NAV_RULE_HALF = 28f;
    static final float TAB0_CX = 1090f;
    static final float TAB1_CX = 1166f;
    static final float TAB0_HIT_L = 1040f;
    static final float ROW_X0 = 744f;
    static final float ROW_X1 = 1176f;
    static final float ROW_LABEL_X = 780f;
    static final float ROW_DIAMOND_X = 756f;
    static final float ROW_Y0 = 140f;
    static final float ROW_STEP = 81f;
    static final float ROW_MID = 34f;
    static final float ROW_BASELINE = 41f;
    static final float ROW_RULE = 70f;
    static final int ROW_COUNT = 10;
    static final float FRAME_L = 56f;
    /**
     * Derived frame: x runs from 56 to 1184 and y from 108 to 980, so FRAME_W is 1128 and CENTER_X
     * is 620.
     */
    static final float FRAME_R = LOGIC_W - FRAME_L;
    static final float FRAME_T = 108f;
    static final float FRAME_B = LOGIC_H - 100f;
    static final float FRAME_W = FRAME_R - FRAME_L;
    static final float CENTER_X = (FRAME_L + FRAME_R) * .5f;
    static final float BOTTOM_ANCHOR = 0.12f;
    static final float GAP = 24f;
    static final float HUD_LEFT = 16f;
    static final float HUD_COL_W = 400f;
    /** Companion column right edge. */
    static float hudColumnRight() {
        // HUD placement caps a cluster's width at this edge minus HUD_LEFT (440 units), and the
        // map helpers take it as the map's left edge while the HUD is visible.
        return 456f;
    }
    static final float HUD_TOP = 24f;
    static final float HUD_BOTTOM = 1056f;
    /**
     * This floor holds only in fitClusters' per-cluster shrink pass; its final uniform pass may go
     * below it.
     */
    static final float HUD_MIN_SCALE = 1f;
    /** Ceiling on HUD upscale. */
    static final float HUD_MAX_UPSCALE = 1.60f;
    static final float OBJ_FIT_W = 980f;
    static final float OBJ_FIT_H = 280f;
    static final float OBJ_CY = 144f;
    static final float OBJ_BAND_H = 192f;
    static final int ST_DEV_LINES = 7;
    static final float ST_DEV_Y = 516f;
    static final float ST_FOOTER_Y = 950f;
    static final float ST_FPS_Y = 192f;
    static final float ST_GRAPH_H = 204f;
    static final float ST_GRAPH_W = 600f;
    static final float ST_GRAPH_Y = 258f;
    static final float ST_LINE = 28f;
    static final float ST_SUB_Y = 228f;
    static final float ST_X = 72f;
    /** Logical centre of the companion's round map. */
    static float mapCenterX(float leftEdge) {
        // A positive leftEdge centres the map between that edge and FRAME_R; zero or a negative
        // value falls back to FRAME_L. With the HUD edge 456 the centre is 820; without it the
        // centre is 620.
        float right = FRAME_R;
        float center = (leftEdge > 0f ? leftEdge : FRAME_L) + right;
        return center * 0.5f;
    }
    /**
     * MAP_TOP plus the 328 half-size puts the centre at y 652.
     */
    static float mapCenterY() { return MAP_TOP + 328f; }
    /**
     * Half the horizontal space, minus GAP when a HUD edge is given, is capped at 328, then
     * MAP_RING is taken off so the ring stays inside the rect. With leftEdge 456 (364 − 24 = 340)
     * and with none (564) the cap wins, giving 326.
     */
    static float mapRadius(float leftEdge) {
        final float hudReserve = leftEdge > 0f ? GAP : 0f;
        final float rightCenterSpace = FRAME_R - (leftEdge > 0f ? leftEdge : FRAME_L);
        final float half = Math.min(rightCenterSpace * 0.5f - hudReserve, 328f);
        return half - MAP_RING;
    }
    /**
     * Writes left, top, right, bottom into out[0..3]; with the HUD edge this is 494, 326, 1146,
     * 978.
     */
    static void mapRect(float leftEdge, float[] out) {
        final float cx = mapCenterX(leftEdge);
        final float cy = mapCenterY(), half = mapRadius(leftEdge);
        out[0] = cx - half; out[1] = cy - half; out[2] = cx + half; out[3] = cy + half;
    }

    /** Right edge of the free space beside the map for a HUD band between top and bottom. */
    static float hudFreeRight(float top, float bottom) {
        // The map is taken at its HUD-column position, and its extent includes the ring, 328
        // units.
        final float cx = mapCenterX(hudColumnRight()), cy = mapCenterY();
        final float mapExtent = mapRadius(hudColumnRight()) + MAP_RING;
        final float freeTop = top - GAP, freeBottom = bottom + GAP;
        // When the widened band spans the map's centre row, dy 0 gives the tightest limit, cx −
        // 328 = 492. Otherwise dy is the distance to the nearer band edge and the circle's left
        // edge there is cx − sqrt(r² − dy²). Example: top 400 and bottom 500 widen to 376..524, dy
        // is 128, sqrt(328² − 128²) ≈ 302, so the boundary is 518, then 494 after GAP.
        float dy; if (freeTop <= cy && freeBottom >= cy) dy = 0f;
        else dy = Math.min(Math.abs(freeTop - cy), Math.abs(freeBottom - cy));
        // A band whose nearest edge lies at least the map extent from the centre row misses the
        // circle and may reach FRAME_R.
        float boundary = dy >= mapExtent ? FRAME_R
                : cx - (float) Math.sqrt(mapExtent * mapExtent - dy * dy);
        boundary -= GAP;
        // Bands that start above the map top stay inside the HUD column. Example: top 24 and
        // bottom 200 give dy 428, so 1160 after GAP, then 456.
        if (top < MAP_TOP)
            boundary = Math.min(boundary, hudColumnRight());
        return Math.min(FRAME_R, boundary);
    }
    /**
     * Length of the hold window in Hold and ClusterHold, and how long an unmatched HUD cluster
     * slot survives.
     */
    static final long SIZE_HOLD_MS = 1200L;
    /**
     * A spring counts as settled after this long, whatever motion remains.
     */
    static final long SPRING_MAX_MS = 1000L;
    /**
     * Presence keeps reporting true for this long after the last available sample.
     */
    static final long ABSENT_GRACE_MS = 150L;
    /**
     * Rate per second of the critically damped springs; a larger value settles faster.
     */
    static final float OMEGA = 28f;
    static final float VISIBLE_ALPHA = 0.02f;
    static final float MAP_APPEAR_SHRINK = 0.04f;
    static final float OBJ_APPEAR_DY = -16f;
    static final float MAP_RING = 2f;
    static final int MAP_RING_COLOR = 0x705CE6C4;
    static final float MAP_TOP = 324f;
    static final float POS_EPS = 0.1f;
    static final float ALPHA_EPS = 0.002f;
    static final long RESCAN_MS = 250L;
    /**
     * Pixels whose alpha byte exceeds this count as HUD content.
     */
    static final int SCAN_ALPHA = 24;
    /**
     * A padded cluster box with a smaller area in source pixels is dropped.
     */
    static final int SCAN_MIN_AREA = 256;
    /**
     * A band ends after this many source rows of empty samples, which is four sampled rows at
     * SCAN_STEP 4.
     */
    static final int SCAN_MIN_GAP = 16;
    static final int SCAN_STEP = 4;
    static final int MAX_SCAN_WIDTH = 2048;
    /**
     * 512 sampled rows at step 4 cover 2048 source rows; rows below that are not scanned.
     */
    static final int MAX_SCAN_ROWS = 512;
    static final int SCAN_PAD = 4;
    static final int MAX_CLUSTERS = 8;
    static final int FIT_ITERS = 8;

    /**
     * An animated rect plus opacity, with one spring per edge and one for alpha. A new Slot reads
     * as hidden because its uninitialised alpha spring reports target 0.
     */
    static final class Slot {
        private final Spring left = new Spring(POS_EPS);
        private final Spring top = new Spring(POS_EPS);
        private final Spring right = new Spring(POS_EPS);
        private final Spring bottom = new Spring(POS_EPS);
        private final Spring alpha = new Spring(ALPHA_EPS);

        /**
         * Move to a new layout target. A hidden slot first snaps to the target
         * shrunk by appearShrink and shifted by appearDy, then springs to it.
         */
        void show(float[] r, long t, float appearDy, float appearShrink) {
            // Only an invisible slot snaps, so a visible one glides on from wherever it is.
            // Example: the map with shrink 0.04 and a rect 652 wide starts 13.04 inside each side.
            if (hidden(t)) {
                final float halfW = (r[2] - r[0]) * appearShrink * 0.5f;
                final float halfH = (r[3] - r[1]) * appearShrink * 0.5f;
                left.snap(r[0] + halfW, t);
                top.snap(r[1] + halfH + appearDy, t);
                right.snap(r[2] - halfW, t);
                bottom.snap(r[3] - halfH + appearDy, t);
            }
            // Spring ignores an unchanged target, so calling show every frame with the same rect
            // does not restart the motion.
            left.retarget(r[0], t);
            top.retarget(r[1], t);
            right.retarget(r[2], t);
            bottom.retarget(r[3], t);
            alpha.retarget(1f, t);
        }

        void hide(long t) { alpha.retarget(0f, t); }
        /**
         * Hidden needs a requested fade-out that has nearly finished; a slot fading in, or midway
         * through fading out, is not hidden.
         */
        boolean hidden(long t) { return alpha.target() == 0f && alpha.value(t) <= ALPHA_EPS; }
        /**
         * Clamped because a spring retargeted mid-motion can pass its target.
         */
        float alpha(long t) { return clamp01(alpha.value(t)); }
        float left(long t) { return left.value(t); }
        float top(long t) { return top.value(t); }
        float right(long t) { return right.value(t); }
        float bottom(long t) { return bottom.value(t); }
        boolean settled(long t) {
            return alpha.settled(t) && left.settled(t) && top.settled(t)
                    && right.settled(t) && bottom.settled(t);
        }
    }

    /**
     * Critically damped spring evaluated in closed form from the last retarget rather than stepped
     * each frame: displacement is (s + u·t)·e^(−OMEGA·t), where s is the start displacement and u
     * = v0 + OMEGA·s.
     */
    static final class Spring {
        private float startValue, target, startVelocity;
        private long startTime;
        private boolean initialized;
        private final float epsilon;

        Spring(float epsilon) { this.epsilon = epsilon; }

        /**
         * Jumps to value with zero velocity and restarts the clock.
         */
        void snap(float value, long now) {
            startValue = target = value;
            startVelocity = 0f;
            startTime = now;
            initialized = true;
        }

        void retarget(float nextTarget, long now) {
            // The first retarget of an uninitialised spring snaps rather than animating from 0.
            if (!initialized) { snap(nextTarget, now); return; }
            if (Float.compare(nextTarget, target) == 0) return;
            // Current position and velocity become the new start, so the curve continues smoothly
            // from the old one.
            final float q = value(now), v = velocity(now);
            startValue = q;
            startVelocity = v;
            startTime = now;
            target = nextTarget;
        }

        float target() { return target; }

        /**
         * Example: from 0 to 1 at rest, s = −1 and u = −28; at 100 ms the value is 1 −
         * 3.8·e^(−2.8) ≈ 0.77, and at 300 ms it is about 0.998.
         */
        float value(long now) {
            final float t = elapsed(now);
            if (settledAt(t)) return target;
            final float s = startValue - target;
            final float u = startVelocity + OMEGA * s;
            return target + (s + u * t) * (float) Math.exp(-OMEGA * t);
        }

        /**
         * Derivative of the displacement formula; at t = 0 it returns startVelocity.
         */
        float velocity(long now) {
            final float t = elapsed(now);
            if (settledAt(t)) return 0f;
            final float s = startValue - target;
            final float u = startVelocity + OMEGA * s;
            final float position = s + u * t;
            return (u - OMEGA * position) * (float) Math.exp(-OMEGA * t);
        }

        boolean settled(long now) { return settledAt(elapsed(now)); }

        /**
         * Settled when uninitialised, once SPRING_MAX_MS have passed, or when displacement is
         * under epsilon and speed is under epsilon·OMEGA. value and velocity then report exactly
         * the target and 0.
         */
        private boolean settledAt(float t) {
            if (!initialized || t * 1000f >= SPRING_MAX_MS) return true;
            final float s = startValue - target;
            final float u = startVelocity + OMEGA * s;
            final float damp = (float) Math.exp(-OMEGA * t);
            final float position = s + u * t;
            return Math.abs(position * damp) < epsilon
                    && Math.abs((u - OMEGA * position) * damp) < epsilon * OMEGA;
        }

        /**
         * Times before startTime count as 0, so a clock that steps back does not extrapolate.
         */
        private float elapsed(long now) {
            final long dt = now - startTime;
            return dt <= 0L ? 0f : dt / 1000f;
        }
    }

    /**
     * Holds a size that grows at once but shrinks only at window ends: maxWidth and maxHeight are
     * the held values, and winWidth and winHeight are the maximum inside the current SIZE_HOLD_MS
     * window.
     */
    static final class Hold {
        private float maxWidth, maxHeight, winWidth, winHeight;
        private long until;
        private boolean has;

        void sample(float width, float height, long now) {
            if (!has) {
                maxWidth = width; maxHeight = height;
                winWidth = width; winHeight = height;
                until = now + SIZE_HOLD_MS; has = true;
                return;
            }
            winWidth = Math.max(winWidth, width);
            winHeight = Math.max(winHeight, height);
            maxWidth = Math.max(maxWidth, width);
            maxHeight = Math.max(maxHeight, height);
            // When the window ends, or the clock moves back before its start, the held size
            // becomes the window maximum and a new window starts from this sample. Example: 300 at
            // 0 ms then 200 afterwards: the held size stays 300 through the roll at 1200, because
            // that window held 300, and drops to 200 at 2400.
            if (now >= until || now < until - SIZE_HOLD_MS) {
                maxWidth = winWidth;
                maxHeight = winHeight;
                winWidth = width;
                winHeight = height;
                until = now + SIZE_HOLD_MS;
            }
        }

        void reset() { has = false; maxWidth = maxHeight = winWidth = winHeight = 0f; }
        float w() { return maxWidth; }
        float h() { return maxHeight; }
    }

    /**
     * Bridges brief gaps in availability so items do not flicker between frames.
     */
    static final class Presence {
        private long lastSeen;
        private boolean seen;

        boolean update(boolean available, long now) {
            if (available) { lastSeen = now; seen = true; return true; }
            if (!seen) return false;
            final long dt = now - lastSeen;
            // A clock that moved backwards is treated as a fresh sighting.
            if (dt < 0L) { lastSeen = now; return true; }
            if (dt < ABSENT_GRACE_MS) return true;
            // Once the grace period ends, clearing seen makes later unavailable samples return
            // false at once until the item is available again.
            seen = false;
            return false;
        }
    }

    /**
     * Finds vertically separated bands of opaque pixels, sampling every SCAN_STEP-th column and
     * row, and stores one padded box per band in x0/y0/x1/y1, up to MAX_CLUSTERS. Callers either
     * use scan, or call begin, then row for every row below rowCount, then finish, which reads the
     * bounds of every row.
     */
    static final class ClusterScan {
        final int[] x0 = new int[MAX_CLUSTERS], y0 = new int[MAX_CLUSTERS];
        final int[] x1 = new int[MAX_CLUSTERS], y1 = new int[MAX_CLUSTERS];
        private final int[] rowMin = new int[MAX_SCAN_ROWS], rowMax = new int[MAX_SCAN_ROWS];
        private int count, sourceWidth, sourceHeight, rows;

        void begin(int width, int height) {
            // Only the first 2048 columns are read; height is not capped, but the row count is.
            sourceWidth = Math.max(0, Math.min(width, MAX_SCAN_WIDTH));
            sourceHeight = Math.max(0, height);
            count = 0;
            // Rounds up; for example, a height of 1001 gives 251 sampled rows.
            rows = Math.min(MAX_SCAN_ROWS, (sourceHeight + SCAN_STEP - 1) / SCAN_STEP);
        }

        int rowCount() { return rows; }
        int rowY(int row) { return row * SCAN_STEP; }
        int srcHeight() { return sourceHeight; }
        int count() { return count; }

        /**
         * base is the index of the row's first pixel. Alpha is the top byte of each ARGB int. A
         * row with no content stores MAX_VALUE and −1, which finish treats as empty.
         */
        void row(int row, int[] pixels, int base) {
            if (row < 0 || row >= rows) return;
            int lo = Integer.MAX_VALUE, hi = -1;
            for (int x = 0; x < sourceWidth; x += SCAN_STEP)
                if ((pixels[base + x] >>> 24) > SCAN_ALPHA) {
                    if (x < lo) lo = x;
                    hi = x;
                }
            rowMin[row] = lo;
            rowMax[row] = hi;
        }

        /**
         * Consecutive rows with content form a run whose horizontal extents merge. Empty rows are
         * tolerated until gap × SCAN_STEP reaches SCAN_MIN_GAP; the run then ends at last, its
         * last content row, so trailing empty rows are excluded.
         */
        void finish() {
            int run = -1, last = -1, gap = 0;
            int minX = Integer.MAX_VALUE, maxX = -1;
            for (int row = 0; row < rows; row++) {
                final boolean hasPixels = rowMax[row] >= 0;
                if (hasPixels) {
                    if (run < 0) { run = row; minX = Integer.MAX_VALUE; maxX = -1; }
                    if (rowMin[row] < minX) minX = rowMin[row];
                    if (rowMax[row] > maxX) maxX = rowMax[row];
                    last = row;
                    gap = 0;
                } else if (run >= 0 && ++gap * SCAN_STEP >= SCAN_MIN_GAP) {
                    emit(run, last, minX, maxX);
                    run = -1;
                }
            }
            // A run still open at the bottom edge is emitted too.
            if (run >= 0) emit(run, last, minX, maxX);
        }

        void scan(int[] pixels, int width, int height) {
            begin(width, height);
            // The stride is the caller's full width, even when the read columns are capped at
            // MAX_SCAN_WIDTH.
            for (int row = 0; row < rows; row++) row(row, pixels, rowY(row) * width);
            finish();
        }

        /**
         * Turns sampled rows into source pixels and pads by SCAN_PAD; x1 adds SCAN_STEP because
         * the last sample stands for a 4-pixel span. Example: rows 10..20 with x 100..200 give 96,
         * 36, 208, 88.
         */
        private void emit(int top, int bottom, int minX, int maxX) {
            final int x0 = Math.max(0, minX - SCAN_PAD);
            final int y0 = Math.max(0, top * SCAN_STEP - SCAN_PAD);
            final int x1 = Math.min(sourceWidth, maxX + SCAN_STEP + SCAN_PAD);
            final int y1 = Math.min(sourceHeight, (bottom + 1) * SCAN_STEP + SCAN_PAD);
            // Bands after the eighth, and boxes under the minimum area, are dropped.
            if (count >= MAX_CLUSTERS || (x1 - x0) * (y1 - y0) < SCAN_MIN_AREA) return;
            this.x0[count] = x0;
            this.y0[count] = y0;
            this.x1[count] = x1;
            this.y1[count] = y1;
            count++;
        }
    }

    /**
     * Keeps scanned bands in stable slot indices across frames and holds each slot's bounds the
     * way Hold holds sizes; Scene reuses the slot index for the HUD Slot and its rect. live marks
     * occupied slots, hit marks slots matched in this ingest, and seen holds the last match time.
     */
    static final class ClusterHold {
        private final float[] minX = new float[MAX_CLUSTERS], minY = new float[MAX_CLUSTERS];
        private final float[] maxX = new float[MAX_CLUSTERS], maxY = new float[MAX_CLUSTERS];
        private final float[] winMinX = new float[MAX_CLUSTERS], winMinY = new float[MAX_CLUSTERS];
        private final float[] winMaxX = new float[MAX_CLUSTERS], winMaxY = new float[MAX_CLUSTERS];
        private final long[] until = new long[MAX_CLUSTERS], seen = new long[MAX_CLUSTERS];
        private final boolean[] live = new boolean[MAX_CLUSTERS], hit = new boolean[MAX_CLUSTERS];
        private float sourceHeight;

        void ingest(ClusterScan scan, long now) {
            sourceHeight = scan.srcHeight();
            for (int i = 0; i < MAX_CLUSTERS; i++) hit[i] = false;
            // Each band goes to the first live, unmatched slot whose vertical span overlaps it,
            // else to the first free slot; a band with neither is dropped.
            for (int index = 0; index < scan.count(); index++) {
                int slot = match(scan.y0[index], scan.y1[index]);
                if (slot < 0) slot = free();
                if (slot >= 0) {
                    update(slot, scan.x0[index], scan.y0[index],
                            scan.x1[index], scan.y1[index], now);
                    hit[slot] = true;
                }
            }
            // An unmatched slot is retired after SIZE_HOLD_MS without a match, when the clock went
            // backwards, or at once when it overlaps a slot matched this frame, so a stale box
            // never sits over a fresh one.
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                final long age = now - seen[i];
                if (live[i] && !hit[i] && (age >= SIZE_HOLD_MS || age < 0L || overlapsHit(i)))
                    live[i] = false;
            }
        }

        private boolean overlapsHit(int index) {
            for (int j = 0; j < MAX_CLUSTERS; j++)
                if (live[j] && hit[j] && minY[index] < maxY[j] && maxY[index] > minY[j]) return true;
            return false;
        }

        /**
         * Matching uses vertical overlap only; x is ignored.
         */
        private int match(float top, float bottom) {
            for (int i = 0; i < MAX_CLUSTERS; i++) if (live[i] && !hit[i]
                    && top < maxY[i] && bottom > minY[i]) return i;
            return -1;
        }

        private int free() { for (int i = 0; i < MAX_CLUSTERS; i++) if (!live[i]) return i; return -1; }

        private void update(int i, float x0, float y0, float x1, float y1, long now) {
            // A newly live slot starts its held bounds and its window at the band and opens a new
            // window.
            if (!live[i]) {
                minX[i] = winMinX[i] = x0; minY[i] = winMinY[i] = y0;
                maxX[i] = winMaxX[i] = x1; maxY[i] = winMaxY[i] = y1;
                until[i] = now + SIZE_HOLD_MS;
                live[i] = true; seen[i] = now;
                return;
            }

            // Grow both the held bounds and the current window; once the hold
            // window expires, the held bounds shrink to that window's extent.
            seen[i] = now;
            winMinX[i] = Math.min(winMinX[i], x0); winMinY[i] = Math.min(winMinY[i], y0);
            winMaxX[i] = Math.max(winMaxX[i], x1); winMaxY[i] = Math.max(winMaxY[i], y1);
            minX[i] = Math.min(minX[i], x0); minY[i] = Math.min(minY[i], y0);
            maxX[i] = Math.max(maxX[i], x1); maxY[i] = Math.max(maxY[i], y1);
            // Inside the current window only growth applies; when the window ends, the held bounds
            // shrink to what that window saw.
            if (now < until[i] && now >= until[i] - SIZE_HOLD_MS) return;
            minX[i] = winMinX[i]; minY[i] = winMinY[i];
            maxX[i] = winMaxX[i]; maxY[i] = winMaxY[i];
            winMinX[i] = x0; winMinY[i] = y0; winMaxX[i] = x1; winMaxY[i] = y1;
            until[i] = now + SIZE_HOLD_MS;
        }

        /**
         * Clearing live suffices, because update reinitialises every field when a slot goes live
         * again.
         */
        void reset() { for (int i = 0; i < MAX_CLUSTERS; i++) live[i] = false; }

        /**
         * Insertion-sorts the live slot indices by held top into reusable and returns how many
         * there are; equal tops keep slot order. reusable needs MAX_CLUSTERS entries.
         */
        int order(int[] reusable) {
            int count = 0;
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                if (!live[i]) continue;
                int j = count++;
                while (j > 0 && minY[reusable[j - 1]] > minY[i]) {
                    reusable[j] = reusable[j - 1];
                    j--;
                }
                reusable[j] = i;
            }
            return count;
        }

        boolean live(int index) { return live[index]; }
        /**
         * True when another live slot's vertical span intersects this one's.
         */
        boolean overlapsLive(int index) {
            for (int j = 0; j < MAX_CLUSTERS; j++) if (j != index && live[j]
                    && minY[index] < maxY[j] && maxY[index] > minY[j]) return true;
            return false;
        }
        /**
         * The top lies in the lower half and the bottom within the last 12% of the source height;
         * at height 1000 that means top ≥ 500 and bottom ≥ 880. False before the first ingest,
         * since sourceHeight is then 0.
         */
        boolean anchoredBottom(int index) {
            return live[index] && sourceHeight > 0f
                    && minY[index] >= sourceHeight * .5f
                    && maxY[index] >= sourceHeight * .88f;
        }
        float left(int index) { return minX[index]; }
        float top(int index) { return minY[index]; }
        float right(int index) { return maxX[index]; }
        float bottom(int index) { return maxY[index]; }
        float width(int index) { return maxX[index] - minX[index]; }
        float height(int index) { return maxY[index] - minY[index]; }
    }

    /**
     * Scales and places the ordered HUD clusters in the left column. A
     * bottom-anchored last cluster is pinned to HUD_BOTTOM; the others stack
     * down from HUD_TOP and shrink until they fit above it.
     */
    static float fitClusters(ClusterHold clusters, int[] order, int count,
                             float[] scale, float[] rects) {
        // Every cluster starts at the upscale ceiling; fitPass and the shrink steps only lower
        // scales.
        for (int index = 0; index < count; index++) scale[index] = HUD_MAX_UPSCALE;
        int anchored = count;
        // Only the last cluster in top-to-bottom order can be anchored; anchored then counts the
        // clusters stacked from the top.
        if (count > 0 && clusters.anchoredBottom(order[count - 1])) anchored = count - 1;

        float y = fitPass(clusters, order, anchored, scale, rects);
        float limit = FRAME_B;
        if (anchored < count) {
            final int slot = count - 1, index = order[slot];
            final float w = clusters.width(index);
            final float h = clusters.height(index);
            // The anchored cluster is never larger than the first stacked one and must fit the
            // 440-unit column.
            float bestScale = anchored > 0 ? Math.min(HUD_MAX_UPSCALE, scale[0]) : HUD_MAX_UPSCALE;
            if (w > 0f) bestScale = Math.min(bestScale, (hudColumnRight() - HUD_LEFT) / w);
            scale[slot] = bestScale;
            final float ay = HUD_BOTTOM - h * bestScale;
            rects[index * 4] = HUD_LEFT;
            rects[index * 4 + 1] = ay;
            rects[index * 4 + 2] = HUD_LEFT + w * bestScale;
            rects[index * 4 + 3] = HUD_BOTTOM;
            // Stacked clusters must end GAP above the anchored one; with no anchor they must end
            // by FRAME_B.
            limit = ay - GAP;
        }
        // Shrinks stacked clusters from the lowest upward, never the first, each by the remaining
        // overflow but not below its height at min(scale, HUD_MIN_SCALE). Example: height 100 at
        // 1.6 overflowing by 30 goes to 1.3; overflowing by 80 stops at 1.0. fitPass then
        // recomputes y and may lower scales further.
        for (int pass = anchored - 1; pass >= 1 && y > limit + .001f; pass--) {
            final int index = order[pass];
            final float maximumHeight = clusters.height(index) * scale[pass];
            // The negated test also skips a NaN height; a zero-height cluster cannot shrink.
            if (!(maximumHeight > 0f)) continue;
            final float minimum = Math.min(scale[pass], HUD_MIN_SCALE);
            scale[pass] *= Math.max(clusters.height(index) * minimum,
                    maximumHeight - (y - limit)) / maximumHeight;
            y = fitPass(clusters, order, anchored, scale, rects);
        }
        // Last resort: one factor scales every stacked cluster so their heights fit limit − GAP
        // less the gaps between them, even below HUD_MIN_SCALE. Example: three clusters totalling
        // 1000 with limit 980 get 908 / 1000 = 0.908.
        if (y > limit + .001f) {
            float height = 0f;
            for (int pass = 0; pass < anchored; pass++)
                height += clusters.height(order[pass]) * scale[pass];
            final float gaps = GAP * Math.max(0, anchored - 1);
            final float availableHeight = limit - GAP - gaps;
            if (height > 0f && availableHeight > 0f) {
                for (int pass = 0; pass < anchored; pass++) scale[pass] *= availableHeight / height;
                y = fitPass(clusters, order, anchored, scale, rects);
            }
        }
        return anchored < count ? HUD_BOTTOM : y;
    }

    /**
     * Stacks the first count ordered clusters from HUD_TOP with GAP between them, writing each
     * scale and rect at the cluster's slot index, and returns the bottom of the last one, or
     * HUD_TOP when there are none. Clusters after the first never exceed the first one's scale.
     */
    private static float fitPass(ClusterHold clusters, int[] order, int count,
                                 float[] scale, float[] rects) {
        float y = HUD_TOP;
        for (int pass = 0; pass < count; pass++) {
            final int index = order[pass];
            float s = pass == 0 ? scale[0] : Math.min(scale[pass], scale[0]);
            final float width = clusters.width(index);
            final float height = clusters.height(index);
            // The allowed width depends on the cluster's vertical band, which depends on the
            // scale, so the two are alternated FIT_ITERS times; each step can only lower s.
            for (int i = 0; i < FIT_ITERS && width > 0f; i++) {
                s = Math.min(s, (hudFreeRight(y, y + height * s) - HUD_LEFT) / width);
            }
            // A free edge left of HUD_LEFT would give a negative scale; it is floored to 0.
            s = Math.max(0f, s);
            scale[pass] = s;
            rects[index * 4] = HUD_LEFT;
            rects[index * 4 + 1] = y;
            rects[index * 4 + 2] = HUD_LEFT + width * s;
            rects[index * 4 + 3] = y + height * s;
            y += height * s + GAP;
        }
        return count > 0 ? y - GAP : HUD_TOP;
    }

    /**
     * Uniform scale that fits the size into OBJ_FIT_W by OBJ_FIT_H keeping its aspect; 0 when
     * either side is not positive.
     */
    static float objectiveScale(float width, float height) {
        return width > 0f && height > 0f
                ? Math.min(OBJ_FIT_W / width, OBJ_FIT_H / height) : 0f;
    }

    /**
     * Right-aligned to LOGIC_W and centred on OBJ_CY, but never above y 4. Example: 490 by 70 gets
     * scale 2, so 980 by 140 at x 260..1240 and y 74..214. Returns false with a zero rect for a
     * non-positive size.
     */
    static boolean objectiveSlot(float width, float height, float[] out) {
        final float scale = objectiveScale(width, height);
        if (scale <= 0f) return clear(out);
        final float drawWidth = width * scale;
        final float drawHeight = height * scale;
        final float right = LOGIC_W;
        final float left = right - drawWidth;
        float top = OBJ_CY - drawHeight * .5f;
        top = Math.max(4f, top);
        out[0] = left; out[1] = top; out[2] = left + drawWidth; out[3] = top + drawHeight;
        return true;
    }

    private static boolean clear(float[] out) {
        out[0] = out[1] = out[2] = out[3] = 0f; return false;
    }

    /**
     * Within the header height, tab 0 runs from TAB0_HIT_L up to TAB_SPLIT and tab 1 from the
     * split to the right edge inclusive; −1 everywhere else.
     */
    static int headerTabAt(float x, float y) {
        if (y < 0f || y > HEADER_B) return -1;
        if (x >= TAB0_HIT_L && x < TAB_SPLIT) return 0;
        if (x >= TAB_SPLIT && x <= LOGIC_W) return 1;
        return -1;
    }

    /**
     * Rows are ROW_STEP tall from ROW_Y0, with the hit area widened 16 units left and 12 right.
     * Example: y 300 gives 160 / 81, which truncates to row 1; any y from 950 on gives row 10 and
     * so −1.
     */
    static int statusRowAt(float x, float y) {
        if (x < ROW_X0 - 16f || x > ROW_X1 + 12f || y < ROW_Y0) return -1;
        int row = (int) ((y - ROW_Y0) / ROW_STEP);
        return row >= 0 && row < ROW_COUNT ? row : -1;
    }

    static float rowTop(int row) {
        return ROW_Y0 + row * ROW_STEP;
    }

    /**
     * Owns the animated state for the map, the objective panel, up to eight HUD parts and the tab
     * and dim transitions; step drives it each frame with one clock.
     */
    static final class Scene {
        final Slot map = new Slot();
        final Slot obj = new Slot();
        final Slot[] hudParts = new Slot[MAX_CLUSTERS];
        final ClusterHold clusters = new ClusterHold();
        private final ClusterScan scan = new ClusterScan();
        private final Spring tab = new Spring(ALPHA_EPS), dim = new Spring(ALPHA_EPS);
        private final Presence mapPresence = new Presence(), hudPresence = new Presence(),
                objPresence = new Presence();
        private final Hold objHold = new Hold();
        private final float[] objTarget = new float[4], mapTarget = new float[4],
                partRects = new float[MAX_CLUSTERS * 4], partScale = new float[MAX_CLUSTERS],
                partRect = new float[4];
        private final int[] order = new int[MAX_CLUSTERS];

        Scene() { for (int i = 0; i < MAX_CLUSTERS; i++) hudParts[i] = new Slot(); }

        /**
         * Callers fill this scan, then call ingestHud before the next step.
         */
        ClusterScan hudScan() { return scan; }

        void ingestHud(long now) { clusters.ingest(scan, now); }

        /** @return true while an animation is still in flight. */
        boolean step(long t, int tab, boolean dim, boolean mapAvail, boolean hudAvail,
                     boolean objAvail, int objW, int objH) {
            // Tab 0 maps to 0; any other value maps to 1.
            this.tab.retarget(tab == 0 ? 0f : 1f, t);
            this.dim.retarget(dim ? 1f : 0f, t);
            final int hudCount = clusters.order(order);
            // The HUD is wanted only when available and at least one cluster is live.
            final boolean hudWant = hudPresence.update(hudAvail && hudCount > 0, t);
            // The map stays shifted right while any HUD part is still fading, so it does not slide
            // back under visible parts.
            final boolean hudVisible = hudWant || hudAlpha(t) > VISIBLE_ALPHA;
            // stepMap must run before stepHud, which compares the map's position with the
            // mapTarget written here.
            stepMap(t, mapPresence.update(mapAvail, t), hudVisible ? hudColumnRight() : 0f);
            stepHud(t, hudWant, hudCount);
            stepObjective(t, objPresence.update(objAvail && objW > 0 && objH > 0, t), objW, objH);
            return !settled(t);
        }

        float hudAlpha(long t) {
            float peak = 0f;
            for (int i = 0; i < MAX_CLUSTERS; i++) peak = Math.max(peak, hudParts[i].alpha(t));
            return peak;
        }

        private void stepMap(long t, boolean mapWant, float rightLimit) {
            mapRect(rightLimit, mapTarget);
            if (!mapWant) { map.hide(t); return; }
            map.show(mapTarget, t, 0f, MAP_APPEAR_SHRINK);
        }

        private void stepHud(long t, boolean hudWant, int hudCount) {
            if (!hudWant) {
                boolean gone = true;
                for (int i = 0; i < MAX_CLUSTERS; i++) {
                    hudParts[i].hide(t);
                    gone &= hudParts[i].hidden(t);
                }
                // Cluster bounds are forgotten only after every part has faded, so fading parts
                // keep their rects and a later return starts from fresh scans.
                if (gone) clusters.reset();
                return;
            }

            // fitClusters writes rects at slot indices, so partRects[i * 4..] belongs to
            // hudParts[i].
            fitClusters(clusters, order, hudCount, partScale, partRects);
            // A map within 1 unit of its target left edge counts as placed.
            final boolean mapPlaced = map.alpha(t) <= VISIBLE_ALPHA
                    || Math.abs(map.left(t) - mapTarget[0]) < 1f;
            for (int i = 0; i < MAX_CLUSTERS; i++) {
                final Slot slot = hudParts[i];
                if (!clusters.live(i)) { slot.hide(t); continue; }

                // A hidden part only appears once the map is hidden or has
                // reached its target rect.
                if (mapPlaced || (!slot.hidden(t))) {
                    partRect[0] = partRects[i * 4]; partRect[1] = partRects[i * 4 + 1];
                    partRect[2] = partRects[i * 4 + 2]; partRect[3] = partRects[i * 4 + 3];
                    slot.show(partRect, t, 0f, 0f);
                }
            }
        }

        private void stepObjective(long t, boolean objWant, int objW, int objH) {
            if (!objWant) {
                obj.hide(t);
                // The held size is reset only after the fade-out, so the panel keeps its size
                // while fading.
                if (obj.hidden(t)) objHold.reset();
                return;
            }
            objHold.sample(objW, objH, t);
            // The held maximum is used rather than the current size, so brief drops in the
            // reported size do not resize the panel.
            objectiveSlot(objHold.w(), objHold.h(), objTarget);
            // The panel appears 16 units above its target and slides down into place.
            obj.show(objTarget, t, OBJ_APPEAR_DY, 0f);
        }

        float tabT(long t) { return clamp01(tab.value(t)); }
        float dimT(long t) { return clamp01(dim.value(t)); }

        /**
         * Animated panel height over the held source height, which is the scale the objective is
         * currently drawn at; 0 before any sample.
         */
        float objectiveDrawScale(long t) {
            return objHold.h() > 0f
                    ? (obj.bottom(t) - obj.top(t)) / objHold.h() : 0f;
        }

        boolean settled(long t) {
            if (!tab.settled(t) || !dim.settled(t) || !map.settled(t) || !obj.settled(t)) return false;
            for (Slot slot : hudParts) if (!slot.settled(t)) return false;
            return true;
        }
    }

    private WarriorsCompanionLayout() {}

    private static float clamp01(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }
}
