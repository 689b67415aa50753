/*
 * Draws game controls over the picture and passes touches to the host. layout() builds the
 * controls from the view size, the per-screen group offsets and scales, and the picture frame. It
 * sends them to Native as a flat float array, and the controls count as available only when the
 * host takes every one. Each touch goes to the host in view fractions, then poll() reads back
 * pressed bits and stick positions into arrays indexed like the controls, and onDraw paints them.
 * A layout editor takes over touches to drag or pinch groups and move the picture, and saves the
 * result under a screen-size key beside the mode, opacity, size and vibration settings.
 */
package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The on-screen controls, drawn over the game. The layout is handed to the
 * host, touches are sent to it, and the host reports back which controls are
 * pressed and where the sticks stand.
 */
final class TouchControls extends View {
    /**
     * Modes are stored as plain ints; the mode() getters read any stored value outside 0 to 2
     * through a fallback instead of using it.
     */
    static final int MODE_AUTO = 0, MODE_ON = 1, MODE_OFF = 2;
    static final String[] MODE_NAMES = {"Auto", "On", "Off"};

    // Button bits, as the host expects them.
    private static final long BTN_A = 1L << 0, BTN_B = 1L << 1, BTN_X = 1L << 2, BTN_Y = 1L << 3;
    /**
     * groupOf finds A B X Y with the mask 0xF, so those four must keep bits 0 to 3.
     */
    private static final long BTN_LS = 1L << 4, BTN_RS = 1L << 5, BTN_L = 1L << 6, BTN_R = 1L << 7;
    private static final long ZL = 1L << 8, ZR = 1L << 9, PLUS = 1L << 10, MINUS = 1L << 11;
    /**
     * The D-pad control carries all four direction bits at once, and drawDpad lights each arrow
     * from its own bit in that control's pressed word.
     */
    private static final long LEFT = 1L << 12, UP = 1L << 13, RIGHT = 1L << 14, DOWN = 1L << 15;

    /**
     * The kind code is the first of the six floats sent per control, so these values are part of
     * the exchange with the host.
     */
    private static final int BUTTON = 0, STICK = 1, DPAD = 2;
    private static final int SHAPE_ROUND = 0, SHAPE_SHOULDER = 1;
    /**
     * Caps the parallel arrays; add() drops anything past it without error, and the current layout
     * adds fifteen controls.
     */
    private static final int MAX = 24;

    // Whether touches and the layout are passed on to the host.
    private final boolean input;

    // Shown or hidden by the user with the toggle button.
    private boolean shown = true;
    // Whether the show / hide button is drawn.
    private boolean button = true;

    // The controls: kind, stick index, shape, button bits, centre, radius, label.
    private final int[] kind = new int[MAX], stick = new int[MAX], shape = new int[MAX];
    private final long[] buttons = new long[MAX];
    private final float[] centerX = new float[MAX], centerY = new float[MAX], radius = new float[MAX];
    private final String[] label = new String[MAX];
    /**
     * Number of filled slots; layout() resets it to zero and add() refills from slot 0.
     */
    private int count;

    // Pixels per unit: from the physical dpi when it is plausible, else the density.
    private float unit() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Averages the two axis dpi and divides by 135, then keeps that only within 0.6 to 1.6
        // times the density. With density 2.75 the bounds are 1.65 to 4.4, so a reported 420 dpi
        // (about 3.11) is used, while 160 dpi (about 1.19) falls back to 2.75.
        float inches = (metrics.xdpi + metrics.ydpi) / 2f / 135f;
        return (inches > metrics.density * 0.6f && inches < metrics.density * 1.6f)
                ? inches : metrics.density;
    }

    /**
     * available is set by layout() only when the host took every control; gamepad follows
     * setGamepad and is forced false when the editor opens.
     */
    private boolean available, gamepad;
    // The gamepad state kept aside while the layout editor is open.
    private boolean gamepadHeld;
    // The layout editor is open.
    private boolean editing;
    // Nothing drawn; every touch goes straight to the host.
    private boolean clean;

    Consumer<Boolean> onSwitch;
    Runnable openSettings, onEditStart, onEditEnd;
    /**
     * Starts true, matching the default MODE_AUTO with no gamepad, so onSwitch first fires only
     * when normal visibility turns false.
     */
    private boolean told = true;

    /**
     * Reads the look settings and the shown flag here; the per-screen layout is loaded later, once
     * layout() knows the screen key.
     */
    TouchControls(Context context, boolean input) {
        super(context);
        this.input = input;
        opacity = prefs().getFloat("opacity", 0.6f);
        scale = prefs().getFloat("scale", 1f);
        haptics = prefs().getBoolean("haptics", true);
        shown = prefs().getBoolean("shown", true);
        // Outlines are stroked, and text is centred on x so drawText can be given a control's
        // centre.
        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        setHapticFeedbackEnabled(true);
    }

    void setAspect(float aspect) {
        // Ignores non-positive or unchanged values; the relayout returns early while the view has
        // no size yet.
        if (aspect > 0 && aspect != this.aspect) {
            this.aspect = aspect;
            layout(getWidth(), getHeight());
            invalidate();
        }
    }

    void setPicture(boolean stretch, int setting) {
        int size = PictureFit.size(setting);
        // Compares the size from PictureFit.size rather than the raw setting, so two settings
        // giving the same size skip the relayout.
        if (this.stretch == stretch && pictureSize == size) return;
        this.stretch = stretch;
        pictureSize = size;
        layout(getWidth(), getHeight());
        invalidate();
    }

    void setGamepad(boolean gamepad) {
        if (editing) { gamepadHeld = gamepad; return; }
        if (this.gamepad == gamepad) return;
        this.gamepad = gamepad;
        // active() is read after the field changes, so the note reports the new visibility; tell()
        // then informs onSwitch, and apply() passes enablement to the host and clears held state.
        Native.note("on-screen controls " + (active() ? "shown" : "hidden")
                + (gamepad ? ": a gamepad is connected" : ": no gamepad"));
        tell();
        apply();
    }

    void setClean(boolean clean) {
        if (this.clean == clean) return;
        // With clean set, active() is false, so apply() turns off the host's control handling
        // while onTouchEvent forwards raw touches.
        this.clean = clean;
        apply();
        invalidate();
    }

    private boolean active() {
        // The user's hidden choice counts only while the toggle button exists, so without the
        // button the controls cannot stay hidden. MODE_ON keeps them even with a gamepad.
        return (visible() && (shown || !button) && !clean) &&
                (mode == MODE_ON || !gamepad);
    }

    // The mode for one game, falling back to the general one.
    static int mode(Context context, String game) {
        // The general mode is both the default when the game has no key and the replacement for an
        // out-of-range stored value.
        int mode = Prefs.open(context, P).getInt(Prefs.gameKey("mode", game), mode(context));
        return (mode < 0 || mode >= MODE_NAMES.length) ? mode(context) : mode;
    }

    // Whether a game has a mode of its own.
    static boolean ownMode(Context context, String game) {
        return Prefs.open(context, P).contains(Prefs.gameKey("mode", game));
    }

    // Sets a game's own mode; null removes it.
    static void mode(Context context, String game, Integer mode) {
        SharedPreferences.Editor editor = Prefs.open(context, P).edit();
        String key = Prefs.gameKey("mode", game);
        // Removing the key makes mode(context, game) follow the general mode again; commit()
        // writes before returning.
        if (mode == null) editor.remove(key); else editor.putInt(key, mode);
        editor.commit();
    }

    static int mode(Context context) {
        int mode = Prefs.open(context, P).getInt("mode", MODE_AUTO);
        // An out-of-range stored value reads as MODE_AUTO.
        return (mode < 0 || mode >= MODE_NAMES.length) ? MODE_AUTO : mode;
    }
    static void mode(Context context, int mode) {
        Prefs.open(context, P).edit().putInt("mode", mode).commit();
    }

    // Whether the show / hide button is drawn.
    static boolean toggleButton(Context context) {
        return Prefs.open(context, P).getBoolean("button", true);
    }
    static void toggleButton(Context context, boolean on) {
        Prefs.open(context, P).edit().putBoolean("button", on).commit();
    }
    /**
     * Persists first, then updates the field. apply() is needed because active() depends on button
     * while the user has hidden the controls.
     */
    void setToggleButton(boolean on) {
        toggleButton(getContext(), on);
        button = on;
        Native.note("on-screen controls: show / hide button " + (on ? "on" : "off"));
        apply();
    }
    boolean normalVisible() {
        // Visibility from mode and gamepad alone, ignoring the user toggle, availability and
        // clean; this is the value onSwitch reports.
        return mode == MODE_ON || (mode == MODE_AUTO && !gamepad);
    }

    private boolean visible() {
        // Adds the host's acceptance of the layout, so the toggle button also disappears when the
        // host took no layout.
        return available && normalVisible();
    }

    private void tell() {
        boolean now = normalVisible();
        // Only changes are reported; repeated calls with the same visibility do nothing.
        if (now != told) {
            told = now;
            if (onSwitch != null) onSwitch.accept(now);
        }
    }

    private int mode = MODE_AUTO;

    void setMode(int mode) {
        // The value indexes MODE_NAMES, so callers must pass 0 to 2; controlRows passes radio ids
        // minus 4000.
        this.mode = mode;
        Native.note("on-screen controls: " + MODE_NAMES[mode] + " ("
                + (active() ? "shown" : "hidden") + ")");
        tell();
        apply();
    }

    private void apply() {
        // Called after every change that active() depends on. While editing, the host is told to
        // stop handling the controls, so editor drags press nothing.
        if (input) Native.touchControlsEnable(active() && !editing);
        // Forget anything held, so no button stays pressed.
        Arrays.fill(pressed, 0);
        // prev is cleared as well, so on the next poll a control that is still held counts as a
        // new press and vibrates.
        Arrays.fill(prev, 0);
        Arrays.fill(sticks, 0);
        invalidate();
    }

    private void toggle() {
        shown ^= true;
        // Saved at once, so the choice survives a restart like the other flags.
        prefs().edit().putBoolean("shown", shown).commit();
        Native.note("on-screen controls " + (active() ? "shown" : "hidden") + " by the user");
        apply();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Every size change relayouts, which may switch to a different saved screen profile.
        layout(width, height);
    }

    /**
     * One word of button bits per control slot, filled by Native.touchControlsState in the order
     * the layout was sent; prev holds the previous poll's words so changes can be spotted.
     */
    private final long[] pressed = new long[MAX];
    private final long[] prev = new long[MAX];
    /**
     * Two axes per stick: slots 0 and 1 for stick 0, 2 and 3 for stick 1, read by drawStick as
     * sticks[2*stick] and sticks[2*stick+1].
     */
    private final float[] sticks = new float[4];

    // The show / hide button at the top centre; a long press opens the settings.
    private float toggleX, toggleY, toggleRadius;
    /**
     * Set by the long-press callback so the release that follows does not also flip visibility.
     */
    private boolean toggleLong;
    /**
     * Id of the pointer holding the toggle, or -1; only one pointer holds it at a time, and its
     * moves are kept from the host.
     */
    private int toggleId = -1;

    /**
     * Posted 600 ms after a toggle press and removed on release or cancel, so it runs only for a
     * held press.
     */
    private final Runnable longPress = () -> {
        toggleLong = true;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        settings();
    };

    // The picture's frame, as fractions of the view, and where it is placed
    // in the free space.
    private float picX, picY, picW = 1, picH = 1;
    /**
     * The picture's position in its free space, 0 to 1 on each axis, kept per screen profile.
     */
    private float placeX = 0.5f, placeY = 0.5f;
    private boolean stretch;
    private int pictureSize = 100;
    private float aspect = 16f / 9f;
    /**
     * The screen profile key, columns x rows of 40-unit cells. It stays null until the first
     * layout, and while null, editing and picture placement do nothing.
     */
    private String prof;

    // The groups the layout editor moves and scales as a whole.
    private static final int GROUPS = 6;
    /**
     * Indexed by the values groupOf returns.
     */
    private static final String[] GROUP_NAME =
            {"left stick", "D-pad", "A B X Y", "right stick", "ZL L −", "ZR R +"};
    /**
     * Offsets in unit() pixels and a scale for each group, loaded from and saved to the profile.
     */
    private final float[] groupDx = new float[GROUPS], groupDy = new float[GROUPS];
    private final float[] groupScale = new float[GROUPS];
    /**
     * Each group's box after the last groups() pass, or null when the group is empty; the editor
     * hit-tests and outlines these.
     */
    private final RectF[] gbox = new RectF[GROUPS];
    private void add(int kind, long buttons, int stick, int shape,
                      float x, float y, float r, String label) {
        // Beyond MAX the control is dropped without error, so every array stays consistent with
        // count.
        if (count >= MAX) return;
        this.kind[count] = kind;
        this.buttons[count] = buttons;
        this.stick[count] = stick;
        this.shape[count] = shape;
        centerX[count] = x;
        centerY[count] = y;
        radius[count] = r;
        this.label[count] = label;
        count++;
    }

    // The height of the band the controls are laid out in, in control units.
    private static final float BAND_HEIGHT = 380;

    /**
     * Maps a slot to its editor group. Sticks go by stick index, L3 and R3 join their sticks, face
     * buttons go to group 2, and ZL, L and minus to group 4. Everything else, ZR, R and plus,
     * falls to group 5.
     */
    private int groupOf(int i) {
        long b = buttons[i];
        if (kind[i] == STICK) return stick[i] == 0 ? 0 : 3;
        if (kind[i] == DPAD) return 1;
        if (b == BTN_LS) return 0;
        if (b == BTN_RS) return 3;
        if ((b & 0xF) != 0) return 2;    // A B X Y
        if ((b & (ZL | BTN_L | MINUS)) != 0) return 4;
        return 5;                        // ZR R +
    }

    // Places the picture and the controls for a view of this size and hands
    // the layout to the host.
    private void layout(int width, int height) {
        // Returns before the first measure, so setters that call layout early do nothing until a
        // size arrives.
        if (width <= 0 || height <= 0) return;
        // Pixels per dp, used only for the height in dp that the note logs.
        float dens = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics());
        float u = unit();
        // For example, 2400x1080 px at 3 px a unit gives 20x9. Only a new key reloads the saved
        // layout, so small size changes keep the same profile.
        int cols = Math.round(width / u / 40), rows = Math.round(height / u / 40);
        String key = cols + "x" + rows;
        if (!key.equals(prof)) { prof = key; load(); }

        float[] rect = PictureFit.rect(width, height, placeX, placeY, stretch, pictureSize,
            aspect);
        // The four values are read as the frame's x, y, width and height, as fractions of the
        // view.
        picX = rect[0]; picY = rect[1]; picW = rect[2]; picH = rect[3];
        if (input) {
            Native.picturePlace(placeX, placeY);
            Native.touchLayout(width, height, picX, picY, picW, picH);
        }

        // Shrinks the controls on short views. Below 340 units high the size scales linearly, so
        // 255 units gives 0.75, and it never exceeds 1.
        float fit = Math.min(1f, height / u / 340f);
        // With scale 1, unit 3 and fit 1, k is 3, so the left stick radius below is 180 px.
        float k = scale * u * fit;             // control size
        float gap = u * 14;                    // the gap to the edge
        // The band's top is BAND_HEIGHT*k above the bottom, clamped at 0. With 1080 px and k 2 it
        // starts at 320 and is 760 high; with k 3 it covers the whole height.
        float bandUp = Math.max(0, height - BAND_HEIGHT * k);
        float bandH = height - bandUp;

        float leftStickR = 60 * k, rightStickR = 54 * k, dpadR = 50 * k, buttonR = 25 * k, stickBtnR = 17 * k;
        // Places L3 below and right of the left stick at a centre distance of leftStickR +
        // stickBtnR + 6k. The 0.7071 factor splits that distance equally across x and y so the
        // diagonal comes out at that sum.
        float diag = (leftStickR + stickBtnR + 6 * k) * 0.7071f;
        // Resets the slots. add() refills them in a fixed order, and the host's pressed array
        // follows the same order.
        count = 0;
        // The shoulder row: ZL L − at the left, ZR R + at the right.
        {
            // ZL sits against the left edge, and L sits pitch + pair further in; ZR and R mirror
            // them from the right.
            float y0 = bandUp + gap + 0.7f * buttonR, pitch = 3 * buttonR, pair = 10 * k;
            add(BUTTON, ZL, 0, SHAPE_SHOULDER, gap + buttonR, y0, buttonR, "ZL");
            add(BUTTON, BTN_L, 0, SHAPE_SHOULDER, gap + pitch + pair, y0, buttonR, "L");
            add(BUTTON, ZR, 0, SHAPE_SHOULDER, width - gap - buttonR, y0, buttonR, "ZR");
            add(BUTTON, BTN_R, 0, SHAPE_SHOULDER, width - gap - pitch - pair, y0, buttonR, "R");
            // Minus and plus share the shoulder row, further in than L and R.
            float gap2 = 4 * buttonR + 22 * k, r1 = 17 * k;
            add(BUTTON, MINUS, 0, SHAPE_ROUND, gap + gap2 + r1, y0, r1, "−");
            add(BUTTON, PLUS, 0, SHAPE_ROUND, width - gap - gap2 - r1, y0, r1, "+");
        }
        // Left stick, d-pad and L3 on the left; A B X Y, right stick and R3
        // on the right, kept beside the picture where there is room.
        float rows_spread = buttonR * 1.65f;
        // Half of the left black margin in pixels. With picX 0.125 in a 2400 px view it is 150,
        // and the left controls sit at least that far in, but never closer to the edge than gap
        // plus their radius.
        float half = picX * width / 2f;
        float stickX = Math.max(gap + leftStickR, half);
        // The stick sits 45 % down the band, but never high enough to meet the shoulder row. The
        // second term is the row's y plus a shoulder radius, 10k and the stick radius.
        float stickY = Math.max(bandUp + bandH * 0.45f,
            (bandUp + gap + 0.7f * buttonR) + buttonR + 10 * k + leftStickR);
        add(STICK, 0, 0, 0, stickX, stickY, leftStickR, "");
        // The D-pad sits in the bottom-left corner, under the stick, and uses the same margin
        // rule.
        add(DPAD, LEFT | UP | RIGHT | DOWN, 0, 0, Math.max(gap + dpadR, half), height - gap - dpadR, dpadR, "");
        add(BUTTON, BTN_LS, 0, 0, stickX + diag, stickY + diag, stickBtnR, "L3");
        // The column of B and X. Y sits one spread to its left and A one to its right, and the min
        // mirrors the margin rule from the right side.
        float faces_left = Math.min(width - gap - buttonR - rows_spread, width - half);
        add(BUTTON, BTN_A, 0, 0, faces_left + rows_spread, stickY, buttonR, "A");
        add(BUTTON, BTN_B, 0, 0, faces_left, stickY + rows_spread, buttonR, "B");
        add(BUTTON, BTN_X, 0, 0, faces_left, stickY - rows_spread, buttonR, "X");
        add(BUTTON, BTN_Y, 0, 0, faces_left - rows_spread, stickY, buttonR, "Y");
        float rightStickX = Math.min(width - gap - rightStickR, width - half);
        float rightY = height - gap - rightStickR;
        float rightDiag = (rightStickR + stickBtnR + 6 * k) * 0.7071f;
        // The right stick sits in the bottom-right corner, and R3 sits diagonally above and to its
        // left.
        add(STICK, 0, 1, 0, rightStickX, rightY, rightStickR, "");
        add(BUTTON, BTN_RS, 0, 0, rightStickX - rightDiag, rightY - rightDiag, stickBtnR, "R3");

        // Overlapping controls are pushed apart sideways, towards the nearer edge.
        for (int pass = 0; pass < 4; pass++)
            for (int i = 0; i < count; i++)
                for (int j = 0; j < i; j++) {
                    float dx = centerX[i] - centerX[j], dy = centerY[i] - centerY[j];
                    float need = radius[i] + radius[j] + 2 * k;
                    if (dx * dx + dy * dy >= need * need) continue;
                    // need is the touching distance plus 2k; push is the horizontal shift that
                    // gives exactly need at the current vertical offset. For need 100, dy 60 and
                    // dx 50 it is 80 - 50 = 30.
                    float push = (float) Math.sqrt(Math.max(0, need * need - dy * dy)) - Math.abs(dx);
                    // Only the later control i moves: right when its centre is in the left half,
                    // left otherwise. Four passes let chains of overlaps settle.
                    centerX[i] += centerX[i] < width / 2f ? push : -push;
                }

        // Runs after the push-apart, so the user's offsets and scales apply to the automatic
        // positions and are not pushed apart again.
        groups(width, height, u);
        // The toggle has a radius of 10 units and is not affected by the size setting.
        toggleRadius = 10 * u;
        toggleX = width / 2f;
        toggleY = gap + toggleRadius;

        // Six floats per control: kind, buttons, stick, x, y, radius.
        float[] set = new float[6 * count];
        // x and y are fractions of width and height, and the radius is a fraction of height. The
        // button bits fit in 16 bits, so the float holds them exactly.
        for (int i = 0; i < count; i++) {
            set[6 * i] = kind[i];
            set[6 * i + 1] = (float) buttons[i];
            set[6 * i + 2] = stick[i];
            set[6 * i + 3] = centerX[i] / width;
            set[6 * i + 4] = centerY[i] / height;
            set[6 * i + 5] = radius[i] / height;
        }
        // The host returns how many controls it took.
        int sent = input ? Native.touchControlsSet(set) : -1;
        boolean was = available;
        boolean avail = sent == count;
        available = avail;
        // Noted only when availability is lost, not on every layout.
        if (!avail && was != avail)
            Native.note("on-screen controls: this host takes no layout (" + sent + "): not drawn");
        // Not logged in the editor, because every drag move relayouts.
        if (!editing)
            Native.note(String.format(Locale.ROOT,
                    "on-screen controls: %d in a %dx%d view (%.1f dp high, %.2f px a unit, band from y %.0f, screen %s%s), picture x %.3f y %.3f, size %.2f, opacity %.2f, %s",
                    count, width, height, height / dens, u, bandUp, prof,
                    custom() ? ", the user's layout" : "",
                    picX, picY, scale, opacity, active() ? "shown" : "hidden")
                    + ((stretch || pictureSize < 100)
                    ? ", picture " + (stretch ? "stretched" : "fitted") + " at " + pictureSize + " %" : ""));
        // Ends by clearing held state and re-sending enablement, which ends editing's host input
        // block once editing is false.
        apply();
    }

    // Applies each group's offset and scale, keeps it inside the view and
    // records its bounding box.
    private void groups(float width, float height, float unit) {
        // Works from the freshly computed automatic positions, so offsets never pile up across
        // layouts.
        for (int g = 0; g < GROUPS; g++) {
            float x = 0, y = 0;
            int n = 0;
            for (int i = 0; i < count; i++)
                if (groupOf(i) == g) { x += centerX[i]; y += centerY[i]; n++; }
            if (n == 0) { gbox[g] = null; continue; }
            // Scaling is about the group's mean centre. A control 40 px right of it at scale 1.5
            // ends 60 px right, and then the offset, in units times unit, is added.
            float cx = x / n, cy = y / n;
            float s = groupScale[g];
            float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                if (groupOf(i) != g) continue;
                centerX[i] = cx + (centerX[i] - cx) * s + groupDx[g] * unit;
                centerY[i] = cy + (centerY[i] - cy) * s + groupDy[g] * unit;
                radius[i] *= s;
                left = Math.min(left, centerX[i] - radius[i]);
                top = Math.min(top, centerY[i] - radius[i]);
                right = Math.max(right, centerX[i] + radius[i]);
                bottom = Math.max(bottom, centerY[i] + radius[i]);
            }
            // Shift the group back inside the view.
            float pull_x = left < 0 ? -left : right > width ? width - right : 0;
            float pull_y = top < 0 ? -top : bottom > height ? height - bottom : 0;
            if (pull_x != 0 || pull_y != 0)
                for (int i = 0; i < count; i++)
                    if (groupOf(i) == g) {
                        centerX[i] += pull_x;
                        centerY[i] += pull_y;
                    }
            // The box already includes the pull, so it matches the drawn controls.
            gbox[g] = new RectF(left + pull_x, top + pull_y, right + pull_x, bottom + pull_y);
        }
    }

    /**
     * True when any group was moved or scaled, or the picture is away from its default: centred,
     * or at the top when the view is taller than wide. It only changes log wording.
     */
    private boolean custom() {
        for (int g = 0; g < GROUPS; g++)
            if (groupDx[g] != 0 || groupDy[g] != 0 || groupScale[g] != 1) return true;
        return placeX != 0.5f || placeY != (getHeight() > getWidth() ? 0f : 0.5f);
    }

    // The user's layout for this screen size: one entry per group and one
    // for the picture.
    private void load() {
        // Also refreshes the toggle button flag, so a setting changed elsewhere shows up after a
        // profile change.
        button = toggleButton(getContext());
        for (int g = 0; g < GROUPS; g++) {
            // Each group is stored as dx, dy and scale separated by spaces, under a key that
            // includes the profile; a missing key gives 0 0 1.
            String[] parts = prefs().getString("group" + g + "@" + prof, "0 0 1").split(" ");
            // A bad number or a missing part resets only that group.
            try {
                groupDx[g] = Float.parseFloat(parts[0]);
                groupDy[g] = Float.parseFloat(parts[1]);
                groupScale[g] = Float.parseFloat(parts[2]);
            } catch (RuntimeException exception) {
                groupDx[g] = 0;
                groupDy[g] = 0;
                groupScale[g] = 1;
            }
        }
        // The default picture place depends on orientation: the top when the view is taller than
        // wide, the middle otherwise.
        String[] place = prefs().getString("picture@" + prof,
                "0.5 " + (getHeight() > getWidth() ? 0f : 0.5f)).split(" ");
        try {
            placeX = Float.parseFloat(place[0]);
            placeY = Float.parseFloat(place[1]);
        } catch (RuntimeException exception) {
            placeX = 0.5f;
            placeY = getHeight() > getWidth() ? 0f : 0.5f;
        }
    }

    private void saveLayout() {
        SharedPreferences.Editor editor = prefs().edit();
        for (int g = 0; g < GROUPS; g++)
            editor.putString("group" + g + "@" + prof,
                    groupDx[g] + " " + groupDy[g] + " " + groupScale[g]);
        // All groups and the picture are written under the current profile in one commit.
        editor.putString("picture@" + prof, placeX + " " + placeY).commit();
    }

    private void relayout() { layout(getWidth(), getHeight()); }

    private static final String P = "touch_controls";

    private SharedPreferences prefs() { return Prefs.open(getContext(), P); }

    // The picture's place in the free space: 0 at the top, 1 at the bottom.
    float picturePosition() {
        return placeY;
    }

    void setPicturePosition(float position) {
        // Nothing to save to before the first layout.
        if (prof == null) return;
        // Clamped to 0..1 before the relayout and save.
        placeY = Math.max(0, Math.min(1, position));
        relayout();
        saveLayout();
        Native.note(String.format(Locale.ROOT,
                "picture placed at y %.2f of the free space on screen %s", placeY, prof));
    }

    boolean editing() {
        return editing;
    }

    void startEditLayout() {
        // Opening forces shown on and gamepad off, so every control is laid out and drawn while
        // editing; onEditStart runs before the fields change.
        if (editing || prof == null) return;
        if (onEditStart != null) onEditStart.run();
        editing = true;
        shown = true;
        gamepadHeld = gamepad;
        gamepad = false;
        Native.note("on-screen controls: the layout editor is open (screen " + prof + ")");
        apply();
    }

    private void endEditLayout() {
        editing = false;
        gamepad = gamepadHeld;
        // Clears the drag state and saves. The relayout then ends with apply(), which gives
        // control input back to the host now that editing is false.
        dragG = -1;
        dragId = pinchId = -1;
        saveLayout();
        relayout();
        tell();
        if (onEditEnd != null) onEditEnd.run();
    }

    private void resetLayout() {
        Arrays.fill(groupDx, 0);
        Arrays.fill(groupDy, 0);
        Arrays.fill(groupScale, 1);
        placeX = 0.5f;
        // Same defaults as load() uses for a missing entry.
        placeY = getHeight() > getWidth() ? 0f : 0.5f;
        relayout();
        saveLayout();
    }

    /**
     * dragG is the grabbed group, GROUPS for the picture or -1 for none; the ids are pointer ids,
     * and pinchD0 and pinchS0 are the finger distance and group scale when the pinch began.
     */
    private int dragG = -1, dragId = -1, pinchId = -1;
    private float lastX, lastY, pinchD0, pinchS0;
    /**
     * Hit rectangles for the tool row, created and placed by drawEditor.
     */
    private final RectF[] tool = new RectF[TOOL.length];

    // Settings rows to place the picture at the top, centre or bottom.
    void positionRows(Context context, LinearLayout panel) {
        TextView label = new TextView(context);
        label.setText(Tx.s(R.string.game_position_this_screen));
        RadioGroup positions = new RadioGroup(context);
        positions.setOrientation(RadioGroup.HORIZONTAL);
        String[] names = {
                Tx.s(R.string.game_top), Tx.s(R.string.game_centre), Tx.s(R.string.game_bottom)};
        float[] spots = {0, 0.5f, 1};
        for (int i = 0; i < 3; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(names[i]);
            button.setId(4100 + i);
            positions.addView(button);
            if (Math.abs(placeY - spots[i]) < 0.01f) button.setChecked(true);
            final float spot = spots[i];
            button.setOnCheckedChangeListener((view, checked) -> {
                if (checked) setPicturePosition(spot);
            });
        }
        panel.addView(label);
        panel.addView(positions);
    }
    /**
     * Only the length is used; the drawn labels come from a resource array in the same order as
     * toolTap's indexes.
     */
    private static final String[] TOOL = {"Top", "Centre", "Bottom", "Reset", "Done"};

    // Touch in the layout editor: drag a group or the picture; a second
    // finger on a dragged group pinches its size.
    private boolean editTouch(MotionEvent e) {
        int action = e.getActionMasked();
        int i = e.getActionIndex(), id = e.getPointerId(i);
        float x = e.getX(i), y = e.getY(i);
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Tools are tested first, so a tap on a tool never starts a drag.
                for (int t = 0; t < tool.length; t++)
                    if (tool[t] != null && tool[t].contains(x, y)) {
                        toolTap(t);
                        return true;
                    }
                dragG = -1;
                // Boxes are grown by 10 units, and the first matching group in index order wins.
                float slop = 10 * unit();
                for (int g = 0; g < GROUPS; g++)
                    if (gbox[g] != null && x >= gbox[g].left - slop && x <= gbox[g].right + slop
                            && y >= gbox[g].top - slop && y <= gbox[g].bottom + slop) {
                        dragG = g;
                        break;
                    }
                // The picture is grabbed only when no group box matched.
                if (dragG < 0 && x >= picX * getWidth() && x <= (picX + picW) * getWidth()
                        && y >= picY * getHeight() && y <= (picY + picH) * getHeight())
                    dragG = GROUPS;   // the picture
                // Recorded even when nothing is grabbed; MOVE then stops at the dragG check.
                dragId = id;
                lastX = x;
                lastY = y;
                invalidate();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger pinches only a control group, not the picture, and only while
                // the first finger is still down.
                if (dragG >= 0 && dragG < GROUPS && pinchId < 0) {
                    int find = e.findPointerIndex(dragId);
                    if (find >= 0) {
                        pinchId = id;
                        pinchD0 = (float) Math.hypot(x - e.getX(find), y - e.getY(find));
                        pinchS0 = groupScale[dragG];
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int find = e.findPointerIndex(dragId);
                if (dragG < 0 || find < 0) break;
                float mx = e.getX(find), my = e.getY(find);
                float u = unit();
                if (pinchId >= 0) {
                    int find2 = e.findPointerIndex(pinchId);
                    // The scale is the start scale times the ratio of finger distances, clamped to
                    // 0.5 to 2. A start of 1.2 with the fingers twice as far apart gives 2.4, held
                    // at 2. A zero start distance is skipped.
                    if (find2 >= 0 && pinchD0 > 0)
                        groupScale[dragG] = Math.max(0.5f, Math.min(2f,
                                pinchS0 * (float) Math.hypot(mx - e.getX(find2), my - e.getY(find2)) / pinchD0));
                } else if (dragG < GROUPS) {
                    // Offsets are kept in units, so a profile looks the same at a different pixel
                    // density.
                    groupDx[dragG] += (mx - lastX) / u;
                    groupDy[dragG] += (my - lastY) / u;
                } else {
                    // The picture moves through its free space: dragging across the whole free
                    // width changes placeX by 1. An axis with 1 px or less of free space stays
                    // put.
                    float rangeX = getWidth() * (1 - picW), rangeY = getHeight() * (1 - picH);
                    if (rangeX > 1) placeX = clamp01(placeX + (mx - lastX) / rangeX);
                    if (rangeY > 1) placeY = clamp01(placeY + (my - lastY) / rangeY);
                }
                lastX = mx;
                lastY = my;
                // Relayouts on every move, so boxes, the frame and the host layout follow the
                // finger.
                relayout();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting the pinching finger returns to dragging; lifting the dragging finger
                // ends both.
                if (id == pinchId) pinchId = -1;
                else if (id == dragId) { dragG = -1; dragId = pinchId = -1; }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A dropped picture snaps to an edge or the middle when close.
                if (dragG == GROUPS) {
                    placeX = snapEnd(placeX);
                    placeY = snapEnd(placeY);
                    relayout();
                }
                dragG = -1;
                dragId = pinchId = -1;
                // Saved on every drop, so leaving without Done still keeps the change.
                saveLayout();
                invalidate();
                break;
        }
        return true;
    }

    private static float clamp01(float value) {
        // Only clamps to 0..1; snapEnd does the snapping when the picture is dropped.
        return Math.max(0f, Math.min(1f, value));
    }

    // Snaps to 0, 0.5 or 1 when within 0.06 of one.
    private static float snapEnd(float v) {
        float[] marks = {0, 0.5f, 1};
        for (float mark : marks)
            if (Math.abs(v - mark) < 0.06f) return mark;
        // For example, 0.45 becomes 0.5 and 0.96 becomes 1, while 0.9 stays as it is.
        return v;
    }

    // The editor's tool buttons: top, centre, bottom, reset, done.
    private void toolTap(int index) {
        if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        // Index 0 places the picture at 0, index 1 at 0.5 and index 2 at 1; index 3 resets and
        // index 4 ends editing.
        if (index <= 2) { placeY = index * 0.5f; relayout(); saveLayout(); }
        else if (index == 3) resetLayout();
        else {
            endEditLayout();
            // Written after endEditLayout, so custom() reflects the saved layout.
            Native.note("on-screen controls: layout kept for screen " + prof
                    + (custom() ? "" : " (the automatic one)"));
        }
        invalidate();
    }

    // Sends a touch to the host in view fractions.
    private void send(int action, int id, float x, float y) {
        // Divides by the view size, so this is only meaningful once the view has been measured.
        if (input) Native.touch(action, id, x / getWidth(), y / getHeight());
    }

    private boolean onToggle(float x, float y) {
        // The hit circle is 2.4 times the drawn radius: at 3 px a unit, that is 72 px for a 30 px
        // toggle.
        float dx = x - toggleX, dy = y - toggleY, r = toggleRadius * 2.4f;
        return button && visible() && dx * dx + dy * dy <= r * r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The editor takes every touch, so nothing reaches the host while it is open.
        if (editing) return editTouch(e);
        int action = e.getActionMasked();
        // Clean: everything goes to the host, the toggle included.
        if (clean) {
            // The toggle is not intercepted here and poll() is skipped, since nothing is drawn.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    int i = e.getActionIndex();
                    send(action, e.getPointerId(i), e.getX(i), e.getY(i));
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    for (int i = 0; i < e.getPointerCount(); i++)
                        send(action, e.getPointerId(i), e.getX(i), e.getY(i));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancel carries no single pointer, so id 0 at 0,0 is sent.
                    send(action, 0, 0, 0);
                    break;
            }
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                int id = e.getPointerId(i);
                // Any finger, first or later, can take the toggle while no other pointer holds it.
                if (toggleId < 0 && onToggle(e.getX(i), e.getY(i))) {
                    // The toggle keeps this pointer; it is not sent to the host.
                    toggleId = id;
                    toggleLong = false;
                    postDelayed(longPress, 600);
                    if (haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    return true;
                }
                // poll() runs right after each send, so the drawn state follows the touch just
                // given.
                send(action, id, e.getX(i), e.getY(i));
                poll();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Every moving pointer is sent except the one holding the toggle.
                for (int i = 0; i < e.getPointerCount(); i++)
                    if (e.getPointerId(i) != toggleId)
                        send(action, e.getPointerId(i), e.getX(i), e.getY(i));
                poll();
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                int i = e.getActionIndex();
                int id = e.getPointerId(i);
                if (id == toggleId) {
                    toggleId = -1;
                    removeCallbacks(longPress);
                    // A short press flips visibility only if it is released inside the hit circle;
                    // after a long press the settings are already open.
                    if (!toggleLong && onToggle(e.getX(i), e.getY(i))) toggle();
                    return true;
                }
                send(action, id, e.getX(i), e.getY(i));
                poll();
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops any toggle hold and its pending long press as well.
                toggleId = -1;
                removeCallbacks(longPress);
                send(action, 0, 0, 0);
                poll();
                break;
        }
        return true;
    }

    // Reads the pressed controls and sticks from the host; vibrates on a new
    // press and redraws on any change.
    private void poll() {
        // Skipped while inactive, so pressed stays as apply() cleared it.
        if (!active()) return;
        float s0 = sticks[0], s1 = sticks[1], s2 = sticks[2], s3 = sticks[3];
        Native.touchControlsState(pressed, sticks);
        boolean move = s0 != sticks[0] || s1 != sticks[1] || s2 != sticks[2] || s3 != sticks[3], change = false, press = false;
        for (int i = 0; i < count; i++) {
            if (pressed[i] != prev[i]) change = true;
            // A bit set now but not before is a new press. With prev 0b0001 and pressed 0b0011 the
            // result is 0b0010; the whole poll vibrates once, however many presses it finds.
            if ((pressed[i] & ~prev[i]) != 0) press = true;
            prev[i] = pressed[i];
        }
        if (press && haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (move || change) invalidate();
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    // An alpha value scaled by the user's opacity.
    private int alpha(float a) {
        // For example, a 0.35 fill at opacity 0.6 gives round(53.55) = 54.
        return Math.max(0, Math.min(255, Math.round(255 * a * opacity)));
    }

    private final RectF rect = new RectF();

    @Override
    protected void onDraw(Canvas canvas) {
        // The editor draws even when the mode hides the controls; without an accepted layout
        // nothing is drawn at all.
        if (!available || clean || (!visible() && !editing))
            return;
        // Stroke width uses the density, not unit(), and never drops below 1.5 px.
        float u = getResources().getDisplayMetrics().density;
        line.setStrokeWidth(Math.max(1.5f, 1.6f * u));
        if (editing) {
            drawControls(canvas);
            drawEditor(canvas, u);
            return;
        }
        boolean drawn = active();
        if (button) {
            // Fainter, and crossed out, while the controls are hidden.
            float show = drawn ? 1 : 0.7f;
            // The toggle ignores the opacity setting and is drawn at 0.7 strength while the
            // controls are hidden, for example alpha round(26.775) = 27.
            fill.setColor(Color.argb(Math.round(38.25f * show), 0, 0, 0));
            canvas.drawCircle(toggleX, toggleY, toggleRadius, fill);
            line.setColor(Color.argb(Math.round(102f * show), 255, 255, 255));
            canvas.drawCircle(toggleX, toggleY, toggleRadius, line);
            rect.set(toggleX - toggleRadius * 0.6f, toggleY - toggleRadius * 0.3f,
                    toggleX + toggleRadius * 0.6f, toggleY + toggleRadius * 0.35f);
            canvas.drawRoundRect(rect, toggleRadius * 0.3f, toggleRadius * 0.3f, line);
            if (!drawn) canvas.drawLine(toggleX - toggleRadius * 0.65f, toggleY + toggleRadius * 0.65f,
                    toggleX + toggleRadius * 0.65f, toggleY - toggleRadius * 0.65f, line);
        }
        // The toggle stays drawn while the controls are hidden, so the user can bring them back.
        if (!drawn) return;
        drawControls(canvas);
    }

    private void drawControls(Canvas canvas) {

        for (int i = 0; i < count; i++) {
            // A control shows as pressed if any of its bits is set; the D-pad also lights single
            // arrows.
            boolean down = pressed[i] != 0;
            fill.setColor(down ? Color.argb(alpha(0.55f), 255, 255, 255)
                    : Color.argb(alpha(0.35f), 0, 0, 0));
            line.setColor(Color.argb(alpha(0.9f), 255, 255, 255));
            if (kind[i] == STICK) {
                drawStick(canvas, i);
            } else if (kind[i] == DPAD) {
                drawDpad(canvas, i);
            } else {
                if (shape[i] == SHAPE_SHOULDER) {
                    rect.set(centerX[i] - radius[i], centerY[i] - radius[i] * 0.62f,
                            centerX[i] + radius[i], centerY[i] + radius[i] * 0.62f);
                    canvas.drawRoundRect(rect, radius[i] * 0.5f, radius[i] * 0.5f, fill);
                    canvas.drawRoundRect(rect, radius[i] * 0.5f, radius[i] * 0.5f, line);
                } else {
                    canvas.drawCircle(centerX[i], centerY[i], radius[i], fill);
                    canvas.drawCircle(centerX[i], centerY[i], radius[i], line);
                }
                text.setColor(down ? Color.argb(alpha(1), 0, 0, 0) : Color.argb(alpha(1), 255, 255, 255));
                // Labels longer than one character are drawn smaller, so that ZL fits inside the
                // shoulder shape.
                text.setTextSize(radius[i] * (label[i].length() > 1 ? 0.72f : 0.95f));
                // Shifting by half the sum of ascent and descent centres the glyphs vertically on
                // the control.
                canvas.drawText(label[i], centerX[i], centerY[i] - (text.descent() + text.ascent()) / 2, text);
            }
        }
    }

    // The layout editor: the picture frame, the group boxes, the tool row
    // and a hint line.
    private void drawEditor(Canvas canvas, float u) {
        int w = getWidth(), h = getHeight();
        // Editor sizes use unit(), not the density passed in.
        float unit = unit();
        line.setColor(Color.argb(200, 255, 210, 60));
        rect.set(picX * w, picY * h, (picX + picW) * w, (picY + picH) * h);
        if (dragG == GROUPS) {
            fill.setColor(Color.argb(50, 255, 210, 60));
            canvas.drawRect(rect, fill);
        }
        canvas.drawRect(rect, line);
        // The group boxes; the grabbed one highlighted.
        for (int g = 0; g < GROUPS; g++) {
            if (gbox[g] == null) continue;
            line.setColor(g == dragG ? Color.argb(255, 255, 210, 60) : Color.argb(160, 255, 255, 255));
            rect.set(gbox[g]);
            rect.inset(-4 * unit, -4 * unit);
            if (g == dragG) {
                fill.setColor(Color.argb(60, 255, 210, 60));
                canvas.drawRoundRect(rect, 8 * unit, 8 * unit, fill);
            }
            canvas.drawRoundRect(rect, 8 * unit, 8 * unit, line);
        }
        // The tool buttons, centred along the top.
        float bw = 74 * unit, bh = 34 * unit, gap = 8 * unit, totalW = TOOL.length * bw + (TOOL.length - 1) * gap;
        // The tool row is centred horizontally, 14 units below the top.
        float bx = (w - totalW) / 2, by = 14 * unit;
        text.setTextSize(15 * unit);
        for (int t = 0; t < TOOL.length; t++) {
            // The rectangles are created and placed here, so a tap made before the editor has been
            // drawn hits no tool.
            if (tool[t] == null) tool[t] = new RectF();
            tool[t].set(bx, by, bx + bw, by + bh);
            // The place tool matching the current placeY is shown as selected.
            boolean on = t <= 2 && Math.abs(placeY - t * 0.5f) < 0.01f;
            fill.setColor(t == 4 ? Color.argb(230, 255, 210, 60)
                    : on ? Color.argb(230, 255, 255, 255) : Color.argb(200, 40, 40, 40));
            canvas.drawRoundRect(tool[t], gap, gap, fill);
            line.setColor(Color.argb(220, 255, 255, 255));
            canvas.drawRoundRect(tool[t], gap, gap, line);
            text.setColor(t == 4 || on ? Color.BLACK : Color.WHITE);
            canvas.drawText(Tx.arr(R.array.arr_touch_tool)[t], tool[t].centerX(), tool[t].centerY() - (text.descent() + text.ascent()) / 2, text);
            bx += bw + gap;
        }
        // The hint below the tools.
        text.setTextSize(13 * unit);
        text.setColor(Color.argb(230, 255, 255, 255));
        String hint;
        // The hint names the grabbed group with its scale as a percentage, or the picture, or says
        // how to start.
        if (dragG >= 0 && dragG < GROUPS)
            hint = Tx.s(R.string.game_group_drag_to_move, GROUP_NAME[dragG], Math.round(groupScale[dragG] * 100));
        else if (dragG == GROUPS) hint = Tx.s(R.string.game_picture_drag_into_the_black);
        else hint = Tx.s(R.string.game_drag_a_control_or_the);
        canvas.drawText(hint, w / 2f, by + bh + 22 * unit, text);
    }

    private void drawStick(Canvas canvas, int i) {
        // Reads this stick's two axes from sticks.
        float x = sticks[2 * stick[i]], y = sticks[2 * stick[i] + 1];
        boolean off = x != 0 || y != 0;
        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        canvas.drawCircle(centerX[i], centerY[i], radius[i], fill);
        canvas.drawCircle(centerX[i], centerY[i], radius[i], line);
        float k = radius[i] * 0.55f;
        // The knob moves up to 0.55 of the radius, so an x of 1 shifts it 0.55r to the right.
        float cx = centerX[i] + x * k, cy = centerY[i] - y * k;   // screen y is down
        fill.setColor(off ? Color.argb(alpha(0.6f), 255, 255, 255) : Color.argb(alpha(0.4f), 90, 90, 90));
        canvas.drawCircle(cx, cy, radius[i] * 0.45f, fill);
        canvas.drawCircle(cx, cy, radius[i] * 0.45f, line);
    }

    private void drawDpad(Canvas canvas, int i) {
        float cx = centerX[i], cy = centerY[i], r = radius[i], bar = r * 0.36f;
        fill.setColor(Color.argb(alpha(0.25f), 0, 0, 0));
        canvas.drawCircle(cx, cy, r, fill);
        canvas.drawCircle(cx, cy, r, line);
        // Listed in the order the rotation below produces: up, then each further 90 degrees.
        long[] bits = {UP, RIGHT, DOWN, LEFT};
        for (int d = 0; d < 4; d++) {
            boolean down = (pressed[i] & bits[d]) != 0;
            path.reset();
            // An upward triangle: the tip at 0.82r above the centre, the base at 0.38r, and
            // half-width bar.
            float[] p = {0, 0.82f * -r, bar, -r * 0.38f, -bar, -r * 0.38f};
            for (int q = 0; q < 6; q += 2) {
                float px = p[q], py = p[q + 1];
                // (px, py) becomes (-py, px) on each step, which is a clockwise turn with y
                // pointing down: up (0, -1) becomes right (1, 0).
                for (int s = 0; s < d; s++) { float t = px; px = -py; py = t; }   // 90 degrees each
                if (q == 0) path.moveTo(cx + px, cy + py); else path.lineTo(cx + px, cy + py);
            }
            path.close();
            fill.setColor(Color.argb(alpha(down ? 0.9f : 0.35f), 255, 255, 255));
            canvas.drawPath(path, fill);
        }
    }

    // Look settings: opacity, size and vibration.
    private float opacity, scale;
    /**
     * Vibration on toggle taps, tool taps and new presses.
     */
    private boolean haptics;

    private void settings() {
        if (openSettings != null) openSettings.run();
    }

    // The controls rows of the settings panel: the mode choice, the look
    // and the layout editor button.
    void controlRows(Context context, LinearLayout box) {
        // Radio ids are 4000 plus the mode.
        RadioGroup modes = new RadioGroup(context);
        modes.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < MODE_NAMES.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(4000 + i);
            button.setText(Tx.arr(R.array.arr_touch_mode)[i]);
            modes.addView(button);
        }
        // Checked before the listener is set, so showing the panel does not re-save the mode.
        modes.check(4000 + mode);
        modes.setOnCheckedChangeListener((group, id) -> {
            int picked = id - 4000;
            // Saves the general mode, then applies it to this view.
            mode(context, picked);
            setMode(picked);
        });
        box.addView(modes);

        TextView opacityLabel = new TextView(context);
        TextView scaleLabel = new TextView(context);
        SeekBar opacityBar = new SeekBar(context);
        SeekBar scaleBar = new SeekBar(context);
        CheckBox vibrate = new CheckBox(context);
        CheckBox logView = new CheckBox(context);
        CheckBox toggleOn = new CheckBox(context);
        // Opacity progress 0 to 90 maps to 10 to 100 %, and size to 60 to 150 %. For example,
        // opacity 0.6 becomes progress 50.
        opacityBar.setMax(90);
        opacityBar.setProgress(Math.round(opacity * 100) - 10);
        scaleBar.setMax(90);
        scaleBar.setProgress(Math.round((scale) * 100) - 60);
        opacityBar.setKeyProgressIncrement(5);  // focus stops every 5 %, not 1
        scaleBar.setKeyProgressIncrement(5);
        vibrate.setText(Tx.s(R.string.game_vibrate_on_press));
        vibrate.setChecked(haptics);
        logView.setText(Tx.s(R.string.game_show_the_log_over_the));
        logView.setChecked(showLog(context));
        toggleOn.setText(Tx.s(R.string.game_show_hide_button_top_centre));
        // Set before its listener, so opening the panel writes nothing.
        toggleOn.setChecked(button);
        toggleOn.setOnCheckedChangeListener((view, on) -> setToggleButton(on));

        // Both labels read the bars rather than the fields, so they match what is on screen while
        // dragging.
        Runnable refresh = () -> {
            opacityLabel.setText(Tx.s(R.string.game_opacity_pct, opacityBar.getProgress() + 10));
            scaleLabel.setText(Tx.s(R.string.game_size_percent, scaleBar.getProgress() + 60));
        };
        refresh.run();
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                refresh.run();
                // Both bars share one listener, so both values are read on every change.
                opacity = (opacityBar.getProgress() + 10) / 100f;
                float next = (scaleBar.getProgress() + 60) / 100f;
                // Only a size change needs a relayout; opacity only needs a redraw.
                if (next != scale) {
                    scale = next;
                    layout(getWidth(), getHeight());
                }
                invalidate();
                // Saved on every step, including programmatic ones from the reset button.
                save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        opacityBar.setOnSeekBarChangeListener(listener);
        scaleBar.setOnSeekBarChangeListener(listener);
        vibrate.setOnCheckedChangeListener((view, on) -> {
            haptics = on;
            save();
        });
        // Only the preference is written; showing the log is up to whoever reads showLog.
        logView.setOnCheckedChangeListener((view, on) -> prefs().edit().putBoolean("log", on).commit());

        Button reset = new Button(context);
        reset.setText(Tx.s(R.string.game_reset_the_controls));
        reset.setOnClickListener(view -> {
            // Progress 50 means 60 % opacity and progress 40 means 100 % size. Each setProgress
            // goes through the listener, which relayouts and saves.
            opacityBar.setProgress(50);
            scaleBar.setProgress(40);
            vibrate.setChecked(true);
        });
        box.addView(opacityLabel);
        box.addView(opacityBar);
        box.addView(scaleLabel);
        box.addView(scaleBar);
        box.addView(vibrate);
        box.addView(logView);
        box.addView(toggleOn);
        box.addView(reset);
        Button editLayout = new Button(context);
        editLayout.setText(Tx.s(R.string.game_edit_the_controls_layout));
        editLayout.setOnClickListener(view -> startEditLayout());
        box.addView(editLayout);
    }

    // Whether the log is shown over the game.
    static boolean showLog(Context context) {
        return Prefs.open(context, P).getBoolean("log", false);
    }

    static void showLog(Context context, boolean on) {
        Prefs.open(context, P).edit().putBoolean("log", on).commit();
    }

    /**
     * Writes the three look settings together; the layout and mode have their own keys.
     */
    private void save() {
        prefs().edit()
                .putFloat("opacity", opacity)
                .putFloat("scale", scale)
                .putBoolean("haptics", haptics)
                .commit();
    }
}
