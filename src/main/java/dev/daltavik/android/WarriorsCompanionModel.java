package dev.daltavik.android;

import java.util.Locale;

/**
 * View-model for the companion screen.
 *
 * <p>Unpacks a polled snapshot into the fields the UI reads and holds the companion's
 * own presentation state (tab, zoom, stream routing, preferences).
 */
public final class WarriorsCompanionModel {

    // --- Snapshot layout ------------------------------------------------------------
    public static final int DETAIL_INTS = 32;
    public static final int DETAIL_FLOATS = 416;

    // --- Game / status --------------------------------------------------------------
    public static final int GAME_AOC = 1, GAME_AOI = 2;
    public int gameKind = GAME_AOI;           // 1 = AoC, 2 = AoI
    public int status;                        // shared snapshot status
    public boolean inGame, writeSafe, moviePlaying;
    public boolean hostPaused;
    public boolean saveBusy;                  // a save write is in progress
    public int lastSaveAgeS = -1;             // seconds since the last observed save; -1 = none
    public int activeParty;
    public boolean inputActive;

    // --- Input sequence -------------------------------------------------------------
    public boolean seqActive;
    public int seqTag = -1, seqStep, seqCount;

    // --- Telemetry ------------------------------------------------------------------
    public float posX, posY, posZ, yawDeg;
    public int presents;
    public int saveCommits;              // save commits reported by the snapshot

    // --- UI -------------------------------------------------------------------------
    public static final int TAB_COUNT = 2;
    public static final int TAB_TACTICAL = 0, TAB_LEDGER = 1;

    private int tab = TAB_TACTICAL;

    public int activeTab() { return tab; }

    public void selectTab(int t) { if (t >= 0 && t < TAB_COUNT) tab = t; }

    // Cockpit preferences (defaults; the presentation may flip one live).
    public boolean headingUp = true;         // map is forward-up instead of fixed north-up
    public boolean macroMode = true;
    public boolean autoDim = true;           // dim the screen while nothing live is shown
    public boolean devOnStatus = true;

    private boolean seedApplied;

    /** Absorb one polled snapshot. Returns false (and clears) if it isn't usable. */
    public boolean update(int[] mi, float[] sf, String csv, long monotonicMs) {
        // The drift clock advances before the validity check, so the idle drift keeps stepping
        // even while snapshots are unusable.
        updateOrbit(monotonicMs);
        // The highest indexes read are mi[21] and sf[413] (pin 7 z), so these minimum lengths
        // cover every read below.
        if (mi == null || sf == null
            || mi.length < DETAIL_INTS
            || sf.length < DETAIL_FLOATS) {
            // Position, yaw, gameKind, activeParty, counters, pin coordinates and the FPS history
            // keep their last values; only live flags and per-poll data are reset.
            clearTelemetry();
            return false;
        }

        unpackScalarInts(mi);
        unpackScalarFloats(sf);
        unpackTrail(sf);
        // mi[16] is a bitmask of live pins: bit i marks pin i.
        unpackPins(mi[16], sf, csv);
        // Runs after unpackScalarFloats so that the sample is this poll's fps.
        recordFps(fps);

        // Applied once only: later taps change the live model directly and must not
        // be pulled back by a polled snapshot.
        if (!seedApplied) {
            seedApplied = true;
            // The seed can only force heading-up on; a value other than 1 leaves the current
            // preference alone.
            if (mi[18] == 1) headingUp = true;
            int startTab = mi[19];
            // An out-of-range start tab is ignored.
            if (startTab >= 0 && startTab < TAB_COUNT) tab = startTab;
        }
        return true;
    }

    private void clearTelemetry() {
        status = 0;
        inGame = writeSafe = moviePlaying = hostPaused = saveBusy = seqActive = inputActive = false;
        trailCount = 0;
        seqTag = -1; seqStep = seqCount = 0;
        lastSaveAgeS = -1;
        fps = frameMs = 0f;
        for (int i = 0; i < PIN_CAP; i++) {
            pinActive[i] = false;
            pinLabels[i] = "";
        }
    }

    private void unpackScalarInts(int[] mi) {
        status = mi[0];
        inGame = mi[1] != 0;
        writeSafe = mi[2] != 0;
        moviePlaying = mi[3] != 0;
        hostPaused = mi[4] != 0;
        saveBusy = mi[5] != 0;
        // Any value other than GAME_AOC counts as AoI.
        gameKind = mi[6] == GAME_AOC ? GAME_AOC : GAME_AOI;
        activeParty = clamp(mi[7], 0, 3);
        seqActive = mi[8] != 0;
        seqTag = mi[9];
        seqStep = mi[10];
        seqCount = mi[11];
        presents = mi[12];
        saveCommits = mi[13];
        lastSaveAgeS = mi[14];
        // The clamp keeps the trail inside sf[6..389]: point 127 ends at 6 + 127*3 + 2 = 389, just
        // before the pin block at 390.
        trailCount = clamp(mi[15], 0, TRAIL_CAP);
        inputActive = mi[21] != 0;
    }

    private void unpackScalarFloats(float[] sf) {
        posX = sf[0]; posY = sf[1]; posZ = sf[2]; yawDeg = sf[3];
        fps = sf[4]; frameMs = sf[5];
    }

    private void unpackTrail(float[] sf) {
        for (int t = 0; t < trailCount; t++) {
            // Points are packed xyz triples starting at index 6, e.g. point 2 is sf[12..14].
            int ti = 6 + t * 3;
            trailX[t] = sf[ti]; trailY[t] = sf[ti + 1]; trailZ[t] = sf[ti + 2];
        }
    }

    private void unpackPins(int livePinMask, float[] sf, String csv) {
        // The -1 limit keeps trailing empty lines, so label i stays aligned with pin i; a null or
        // empty csv yields no labels.
        String[] labels = (csv == null || csv.isEmpty()) ? new String[0] : csv.split("\n", -1);
        for (int i = 0; i < PIN_CAP; i++) {
            pinActive[i] = (livePinMask & (1 << i)) != 0;
            // Pin i is at 390 + 3i, so pin 7 occupies sf[411..413].
            int pi = 390 + i * 3;
            pinX[i] = sf[pi]; pinY[i] = sf[pi + 1]; pinZ[i] = sf[pi + 2];
            String label = i < labels.length && labels[i] != null ? labels[i].trim() : "";
            // A blank or missing label becomes a 1-based default, e.g. "Pin 3" for index 2.
            pinLabels[i] = label.isEmpty() ? "Pin " + (i + 1) : label;
        }
    }

    private void recordFps(float sample) {
        // The NaN check is needed because NaN fails the <= 0 test. Zero and negative samples are
        // also never stored.
        if (sample <= 0 || Float.isNaN(sample)) return;
        fpsHist[fpsHistHead] = sample;
        // Ring buffer: once FPS_CAP samples exist, each new sample overwrites the oldest.
        fpsHistHead = (fpsHistHead + 1) % FPS_CAP;
        if (fpsHistCount < FPS_CAP) fpsHistCount++;
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    // Position trail, refreshed on every poll.
    public static final int TRAIL_CAP = 128;
    public int trailCount;
    public final float[] trailX = new float[TRAIL_CAP];
    public final float[] trailY = new float[TRAIL_CAP];
    public final float[] trailZ = new float[TRAIL_CAP];

    // --- Map pins -------------------------------------------------------------------
    public static final int PIN_CAP = 8;
    public final boolean[] pinActive = new boolean[PIN_CAP];
    public final float[] pinX = new float[PIN_CAP], pinY = new float[PIN_CAP], pinZ = new float[PIN_CAP];
    public final String[] pinLabels = new String[PIN_CAP];
    public int pinPresetIdx;

    public float fps, frameMs;

    public static final int FPS_CAP = 64;
    public final float[] fpsHist = new float[FPS_CAP];
    public int fpsHistHead, fpsHistCount;

    // --- Adaptive idle drift (~1 px/min) --------------------------------------------
    // Burn-in defense for a screen that is mostly static for hours.  The content
    // shifts by up to one device pixel per axis, one step per minute, walking an
    // 8-step path that repeats every 8 minutes.
    private static final long ORBIT_STEP_MS = 60_000L;
    private long lastOrbitMs = -1L;
    private int orbitStep;

    /** 8-step path: N, NE, E, SE, S, SW, W, NW. */
    public int orbitDx() {
        switch (orbitStep) {
            case 1: case 2: case 3: return 1;
            case 5: case 6: case 7: return -1;
            default: return 0;
        }
    }

    /** Vertical part of the drift path; negative is up on screen. */
    public int orbitDy() {
        switch (orbitStep) {
            case 0: case 1: case 7: return -1;
            case 3: case 4: case 5: return 1;
            default: return 0;
        }
    }

    public void updateOrbit(long nowMs) {
        if (lastOrbitMs < 0) lastOrbitMs = nowMs; // first tick: anchor, no step yet
        // At most one step per call, so a gap of several minutes still advances the path by only
        // one step.
        if (nowMs - lastOrbitMs >= ORBIT_STEP_MS) {
            lastOrbitMs = nowMs;
            // & 7 wraps the step to 0..7.
            orbitStep = (orbitStep + 1) & 7;
        }
    }

    // --- Stream routing -------------------------------------------------------------
    public static final int STREAM_COUNT = 3;
    public static final int STREAM_MINIMAP = 0;
    public static final int STREAM_OBJECTIVE = 1;
    public static final int STREAM_HUD = 2;

    /**
     * ON_SECOND is 0, so a fresh streamMode array routes every stream to the second screen.
     */
    public static final int ON_FIRST = 1;
    public static final int ON_SECOND = 0;
    public static final int ON_NEITHER = 2;

    public final int[] streamMode = new int[STREAM_COUNT]; // ON_FIRST / ON_SECOND / ON_NEITHER

    // Live stream availability and sizes.
    public boolean hasLiveMinimap, hasLiveObjective, hasLiveLeftHud;
    public int minimapW, minimapH;
    public int objectiveW, objectiveH;
    public int leftHudW, leftHudH;

    // Harvested artwork availability.
    public boolean hasBackdrop, hasFilter, hasGlyph, hasBorders;

    // --- Zoom -----------------------------------------------------------------------
    private static final float[] ZOOM_METERS = {40f, 80f, 160f};
    private int zoomIdx = 1; // 80 m

    // --- RT map cycling over the candidate set --------------------------------------
    public int minimapCandCount;   // 0 = still waiting / none resolved yet
    public int minimapCandIdx;     // 0-based; wrapped by count for display
    public String rtCandLabel() {
        int n = minimapCandCount;
        if (n <= 0) return "WAIT";
        // The double modulo keeps a negative index in range, e.g. idx -1 with n = 3 gives i = 2
        // and shows "3 / 3".
        int i = ((minimapCandIdx % n) + n) % n;
        return (i + 1) + " / " + n;
    }

    /**
     * 1 % low from the FPS history: the second-lowest sample once at least 4 samples
     * exist, the lowest before that, 0 when there is nothing yet.
     */
    public float fpsOnePercentLow() {
        if (fpsHistCount <= 0) return 0f;
        float lo1 = Float.MAX_VALUE, lo2 = Float.MAX_VALUE;
        // This is the index of the oldest sample; adding FPS_CAP keeps it non-negative, e.g. head
        // 2 with count 5 gives 61.
        int start = (fpsHistHead - fpsHistCount + FPS_CAP) % FPS_CAP;
        for (int i = 0; i < fpsHistCount; i++) {
            float s = fpsHist[(start + i) % FPS_CAP];
            if (s < lo1) { lo2 = lo1; lo1 = s; }
            else if (s < lo2) lo2 = s;
        }
        if (fpsHistCount >= 4) return lo2;
        return lo1 == Float.MAX_VALUE ? 0f : lo1;
    }

    // --- Stick lights / brightness sync ---------------------------------------------
    public boolean stickLights = true;
    public boolean stickSync = true;
    public int screenBrightnessPct = -1;  // -1 = unknown

    // --- Diagnostic asset/build metadata --------------------------------------------
    public String devBuildTag = "";
    public String devOverlayText = "";
    public String assetSource = "NONE";

    /** "OFF", "ON", or "ON (N%)" once a brightness percent is known. */
    public String stickSyncLabel() {
        if (!stickSync) return "OFF";
        return screenBrightnessPct >= 0 ? "ON (" + screenBrightnessPct + "%)" : "ON";
    }

    /**
     * On the tactical tab with auto-dim on, the screen dims during movies, host pauses,
     * outside gameplay, or while no routed stream is live.
     */
    public boolean dimmed() {
        if (!autoDim || tab != TAB_TACTICAL) return false;
        return moviePlaying || hostPaused || !inGame || !hasLiveContent();
    }

    /**
     * Touch is blocked exactly when the screen is dimmed.
     */
    public boolean touchBlocked() {
        return dimmed();
    }

    public int pinCount() {
        int c = 0;
        for (int i = 0; i < PIN_CAP; i++) if (pinActive[i]) c++;
        return c;
    }

    /**
     * Projects a world XZ point into the unit map circle around the player. Writes
     * x, y and a clamped flag (1 when the point lay outside the radius) into out.
     */
    public boolean projectXZ(float worldX, float worldZ, float[] out) {
        if (out == null || out.length < 3 || !Float.isFinite(posX) || !Float.isFinite(posZ)) return false;
        float dx = worldX - posX;
        float dz = worldZ - posZ;
        if (headingUp) {
            double yaw = Math.toRadians(yawDeg);
            float cos = (float) Math.cos(yaw);
            float sin = (float) Math.sin(yaw);
            // Rotates the offset by yawDeg so the map follows the player's heading.
            float rx = dx * cos + dz * sin;
            dz = dz * cos - dx * sin;
            dx = rx;
        }
        float radius = radiusMeters();
        float nx = dx / radius;
        float ny = dz / radius;
        float len = (float) Math.hypot(nx, ny);
        // Points beyond the radius are scaled onto the rim, e.g. radius 80 with dx 160, dz 0 gives
        // len 2, then (1, 0) with flag 1.
        out[2] = len > 1f ? 1f : 0f;
        out[0] = len > 1f ? nx / len : nx;
        out[1] = len > 1f ? ny / len : ny;
        return true;
    }

    /** Horizontal distance to a pin, with an arrow when it is clearly above or below. */
    public String formatPinDelta(int pin) {
        if (pin < 0 || pin >= PIN_CAP || !pinActive[pin]) return "";
        float dx = pinX[pin] - posX;
        float dy = pinY[pin] - posY;
        float dist = (float) Math.hypot(dx, pinZ[pin] - posZ);
        // The 999.5 cutoff keeps rounding from ever printing "1000m", e.g. 999.6 prints "1.0km".
        String text = dist >= 999.5f
            ? String.format(Locale.ROOT, "%.1fkm", dist / 1000f)
            : Math.round(dist) + "m";
        // Height uses Y and only shows an arrow outside a ±3 m band.
        if (dy > 3f) return text + " \u25b2";
        if (dy < -3f) return text + " \u25bc";
        return text;
    }

    public float radiusMeters() { return ZOOM_METERS[zoomIdx]; }

    /**
     * Cycles 40 → 80 → 160 → 40 m.
     */
    public int cycleZoom() { zoomIdx = (zoomIdx + 1) % ZOOM_METERS.length; return zoomIdx; }

    public int cyclePreset() { pinPresetIdx = (pinPresetIdx + 1) % 5; return pinPresetIdx; }

    /** Any stream routed to the second screen has live content. */
    public boolean hasLiveContent() {
        return (hasLiveMinimap && onSecond(STREAM_MINIMAP))
            || (hasLiveObjective && onSecond(STREAM_OBJECTIVE))
            || (hasLiveLeftHud && onSecond(STREAM_HUD));
    }

    public int bgColor() { return 0xFF000000; }

    public int borderColor() { return 0x00000000; }

    public int secondaryColor() { return 0xFFDCC08A; }

    public int cardColor() { return 0xCC0A0F14; }

    public int primaryColor() { return 0xFF5CE6C4; }

    // ==================================================================================
    // Navigation / presentation state
    // ==================================================================================
    public void toggleHeadingUp() { headingUp = !headingUp; }
    public void toggleMacroMode() { macroMode = !macroMode; }
    public void toggleAutoDim() { autoDim = !autoDim; }

    /**
     * A stream index outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    public boolean onSecond(int stream) { return streamMode[stream] == ON_SECOND; }

    public String streamModeLabel(int stream) {
        int m = streamMode[stream];
        return m == ON_SECOND ? "2ND SCREEN" : m == ON_FIRST ? "TOP SCREEN" : "HIDDEN";
    }

    /** 2ND → TOP → HIDDEN → 2ND. */
    public static int nextStreamMode(int current) {
        return current == ON_SECOND ? ON_FIRST : current == ON_FIRST ? ON_NEITHER : ON_SECOND;
    }

    /** The tab's label: PAD for the tactical tab, STATUS for the ledger tab. */
    public static String tabName(int tab) {
        switch (tab) {
            case TAB_TACTICAL: return "PAD";
            case TAB_LEDGER: return "STATUS";
            default: return "";
        }
    }

    public String saveFileName() { return gameKind == GAME_AOC ? "svdt" : "DATA.BIN"; }
}
