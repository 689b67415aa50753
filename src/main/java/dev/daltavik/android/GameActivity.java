/*
 * Runs one title's host for the whole life of its process and draws the game screen around it.
 * onCreate loads the host for the title id, builds a FrameLayout whose first child is the
 * SurfaceView and whose later children (touch controls, overlay texts, notice, pause cover, panel,
 * hint bar) draw over it, then registers device and audio listeners and calls launch. launch
 * gathers arguments and environment on the "nxgame" thread and blocks in Native.start; when that
 * returns, ended runs on the main thread and finishes the activity. The volatile running flag is
 * shared by that thread, the lifecycle callbacks, stopRun and ended. A null root marks a screen
 * that returned early from onCreate, and the callbacks that touch views check it first. Key and
 * joystick events go through a remap to Native, and the tick runnable refreshes the overlay and
 * log once a second while resumed.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * The game screen, in the :game process. It loads the title's host, starts it with the
 * environment the settings make, hands it the picture's surface and the player's input, and
 * draws the on-screen controls, the overlay and the in-game panel over the picture. One title
 * runs per process; the process ends with the run.
 */
public class GameActivity extends Activity implements SurfaceHolder.Callback, LayerWatch.Shown {

    /** States handed to Native.lifecycle. */
    static final int LIFE_RUN = 0, LIFE_PAUSED = 1, LIFE_BACKGROUND = 2, LIFE_EXIT = 3;

    /** The shader layer's version, as Pack and LayerWatch name it. */
    private static final String LAYER = "19662e4c4a25";

    /** The panel's tabs, in the order of R.array.arr_panel_tabs. */
    private static final int TAB_GAME = 0, TAB_PICTURE = 1, TAB_CONTROLS = 2, TAB_OVERLAY = 3;

    /** The panel's width and text size for each step of R.array.arr_panel_look. */
    private static final int[] PANEL_DP = {320, 400, 480};
    /**
     * Text sizes in sp, indexed by Prefs.panelText as PANEL_DP is indexed by Prefs.panelSize, so
     * both stored steps must stay within 0 to 2; at step 1 the panel is 400 dp wide with 15 sp
     * rows.
     */
    private static final float[] PANEL_SP = {13, 15, 18};

    /**
     * Main-thread handler used for everything posted here: ended from the launch thread, the layer
     * watcher's start, tick, delayed hides and the hold timer, plus the device, audio and sensor
     * callbacks; onDestroy clears all its callbacks at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Intent extras; onCreate turns each null into "" so the File and string building in
     * environment never sees null, and an empty name falls back to the title id.
     */
    private String titleId, name, gamePath, packPath;
    /**
     * Null when the title has no profile; every use checks it first.
     */
    private Profile profile;

    private FrameLayout root;
    private TouchControls touch;
    /**
     * overlayText draws the overlay only where the host cannot, layerText carries the shader
     * layer's label, notice holds timed messages, pausedCover takes the tap that resumes, and
     * logText shows the run log's tail.
     */
    private TextView overlayText, layerText, notice, pausedCover, logText;
    /**
     * Set only when Native.openLog succeeded; while it is null the tick never shows the log view.
     */
    private File runLog;
    private HintBar hints;
    /**
     * The panel is a ScrollView whose single child panelBody is emptied and refilled by each
     * openPanel.
     */
    private ScrollView panel;
    private LinearLayout panelBody;
    /**
     * The last tab opened; back, the home button and the minus-plus hold reopen the panel on it.
     */
    private int tab = TAB_GAME;

    private Overlay overlay;
    /**
     * Built with id 0 over its own TextView; tick asks it to host the overlay text before falling
     * back to overlayText.
     */
    private Overlay.Block block;
    /**
     * Created on the main thread by the post in shaders, and only while the run is still on; null
     * when the layer is not used.
     */
    private LayerWatch layerWatch;
    private Rumble rumble;
    /**
     * focusRequest stays null when there is no AudioManager, so onResume asks again only when
     * listen built one.
     */
    private final AudioFocus audioFocus = new AudioFocus();
    private AudioFocusRequest focusRequest;
    /**
     * Both come from factory methods that may return null; every call site checks them.
     */
    private BifrostBridge bifrost;
    private WarriorsCompanionController companion;

    /** The run: started once, ended by the player, by leaving, or by the host itself. */
    private volatile boolean running;
    /** Set while the activity is in the background, so the return can pause the game. */
    private boolean backgrounded;
    /** The DM_VK_DRIVER line of the launch, for the skip notice's driver name. */
    private volatile String driverLine;
    /** The skip notice is shown once a run. */
    private boolean skipShown;

    /** The gamepads in play, in the order they came. */
    private final List<Integer> pads = new ArrayList<>();
    /** The sensor listeners of gamepads that report motion. */
    private final Map<Integer, SensorEventListener> padSensors = new HashMap<>();
    /** Android key codes this game's button mapping turns into others. */
    private final Map<Integer, Integer> padMap = new HashMap<>();
    /** Minus and plus held, for the hold that opens the panel. */
    private boolean minusHeld, plusHeld;

    /** Whether this is a test build, whose env.txt diagnostic switches a launch honours. */
    static boolean testApp() {
        // A release stamps "version · commit"; a test build stamps "branch@commit".
        return !Prefs.buildId().contains("\u00b7");
    }

    /** The NAME=value lines of an env.txt text: lines with a name before '=', comments (#) left out. */
    static List<String> envLines(String text) {
        // Each line is trimmed, and lines starting with '#' or with no name before the first '='
        // are left out; name and value are trimmed again around that first '='. Example: "  FOO =
        // a=b " becomes "FOO=a=b", while "=x", "# A=1" and "plain" are dropped.
        List<String> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            String t = line.trim();
            int eq = t.indexOf('=');
            if (t.startsWith("#") || eq <= 0) continue;
            out.add(t.substring(0, eq).trim() + "=" + t.substring(eq + 1).trim());
        }
        return out;
    }

    /** The FrameLayout over the picture that overlays go into. */
    FrameLayout rootView() {
        // Handed to other screens' code so they can add views over the picture.
        return root;
    }

    /** The in-game panel, or null before it exists. */
    View panelView() {
        return panel;
    }

    /**
     * Whether any gamepad is connected, as HintBar judges it; openPanel uses it to decide whether
     * to show the pad hints.
     */
    boolean gamepadConnected() {
        return HintBar.hasPad(this);
    }

    @Override
    protected void onCreate(Bundle saved) {
        // When onCreate returns early (moved to the main display or title refused), root stays
        // null; onResume, onPause, onDestroy, onBackPressed and both dispatch methods test that
        // before touching views.
        super.onCreate(saved);
        // A game started on a built-in second screen moves to the main one first.
        if (DisplayLaunch.ensureMainDisplay(this)) return;
        Intent in = getIntent();
        titleId = in.getStringExtra("title_id");
        name = in.getStringExtra("name");
        gamePath = in.getStringExtra("game");
        packPath = in.getStringExtra("pack");
        // Missing extras become empty strings; a missing or empty name shows the title id instead.
        if (titleId == null) titleId = "";
        if (gamePath == null) gamePath = "";
        if (packPath == null) packPath = "";
        if (name == null || name.isEmpty()) name = titleId;
        // The screen stays on for the whole activity, since play may go long without touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A title this build has no host for is refused with the reason Native gives.
        try {
            // Must run before any other Native call; its IllegalStateException message is the
            // reason shown to the player, and refuse finishes the activity once the dialog is
            // dismissed.
            Native.load(titleId);
        } catch (IllegalStateException e) {
            refuse(e.getMessage());
            return;
        }
        // May be null; environment, shaders and pictureRows all branch on that.
        profile = Profile.of(titleId);
        ExitWatch.game(this, titleId, name, true);
        // The file name is the title id, a dash, the local time as yyyyMMdd-HHmmss and ".log";
        // Locale.ROOT keeps the digits ASCII whatever the phone's language.
        File log = new File(LogProvider.dir(this), titleId + "-" + new java.text.SimpleDateFormat(
                "yyyyMMdd-HHmmss", Locale.ROOT).format(new java.util.Date()) + ".log");
        // A return of 0 counts as the log being open; only then is the file handed to ExitWatch
        // and kept for the in-game log view.
        if (Native.openLog(log.getPath()) == 0) {
            ExitWatch.log(log);
            runLog = log;
        }
        // First line of the run log: title, build tag, device and Android release; "started by
        // another app" is added when the intent carries frontend=true.
        Native.note("[nxlaunch] " + name + " (" + titleId + "), " + Prefs.buildTag(this) + "; device "
                + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android "
                + android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + ")"
                + (in.getBooleanExtra("frontend", false) ? "; started by another app" : ""));

        // Window bounds in pixels; with the density, GameOrientation decides whether the screen is
        // locked to the two landscape sides or follows the user's rotation setting.
        Rect screen = getWindowManager().getCurrentWindowMetrics().getBounds();
        float density = getResources().getDisplayMetrics().density;
        setRequestedOrientation(GameOrientation.fixedLandscape(screen.width(), screen.height(), density,
                Prefs.rotationAuto(this, titleId))
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        // buildScreen comes first because touch, root and the overlay views it creates are used by
        // the screens, the companion and the device listeners registered below.
        buildScreen(screen);
        readPadMap();
        CtrlScreen.screen(this);
        TextInput.screen(this);
        UserPicker.screen(this);
        companion = WarriorsCompanionController.create(this, root, ui, titleId);
        bifrost = BifrostBridge.create(this, titleId);
        if (bifrost != null) {
            BifrostBridge.setEnabled(Prefs.bifrost(this, titleId));
            BifrostBridge.syncScreenBrightness = Prefs.bifrostScreenSync(this);
        }
        // Rumble must exist before devicesAtStart, which calls rumble.reroute; a false start only
        // writes a note and play goes on.
        rumble = new Rumble(this);
        if (Prefs.rumble(this, titleId) && !rumble.start())
            Native.note("rumble: this host takes no rumble listener");
        // Pads present now are taken before listen registers the device listener, so later
        // arrivals go through onInputDeviceAdded; launch comes last, after input and audio are
        // ready.
        devicesAtStart();
        listen();
        launch();
        // The hint on opening the panel appears for 8 seconds once per install, as the stored flag
        // is set before it is shown.
        if (!Prefs.panelHinted(this)) {
            Prefs.panelHinted(this, true);
            show(notice, Tx.s(R.string.game_open_the_in_game_panel) + ": "
                    + Tx.s(R.string.game_by_touch_swipe_or_back), 8000);
        }
    }

    /** The title cannot run here: the reason, then back to where the player came from. */
    private void refuse(String why) {
        // The dismiss listener finishes the activity whether the player taps OK or cancels the
        // dialog.
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Tx.s(R.string.err_cannot_start_name, name))
                .setMessage(why)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> finish())
                .show();
    }

    // ---- the screen ------------------------------------------------------------------------

    private int dp(float v) {
        // Rounds dp to whole pixels; at density 2.75, 8 dp gives 22 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void buildScreen(Rect screen) {
        // Children are stacked in the order added, so the SurfaceView is at the bottom and the
        // hint bar, added last, is on top; -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        SurfaceView picture = new SurfaceView(this);
        picture.getHolder().addCallback(this);
        root.addView(picture, new FrameLayout.LayoutParams(-1, -1));

        // The touch controls know whether the host takes input, which pad state applies and the
        // picture's fit, size and aspect, so their layout can follow the picture.
        touch = new TouchControls(this, Native.hasInput());
        touch.setMode(TouchControls.mode(this, titleId));
        touch.setGamepad(HintBar.hasPad(this));
        touch.setClean(Prefs.clean(this));
        touch.setPicture(Prefs.stretch(this, titleId), Prefs.pictureSize(this, titleId));
        touch.setAspect(aspect(screen));
        // When the controls are switched, the notice tells how to open the panel in the mode now
        // in use: by touch or by pad.
        touch.onSwitch = shown -> show(notice, shown ? Tx.s(R.string.game_by_touch_swipe_or_back)
                : padOpenText(), 5000);
        touch.openSettings = () -> openPanel(TAB_CONTROLS);
        // Editing the control layout needs the whole screen: the panel closes and the overlay is
        // hidden, and tick keeps it hidden while editing lasts.
        touch.onEditStart = () -> {
            closePanel();
            overlayText.setVisibility(View.GONE);
        };
        touch.onEditEnd = () -> openPanel(TAB_CONTROLS);
        root.addView(touch, new FrameLayout.LayoutParams(-1, -1));

        // Top-left text drawn by this activity only when the host cannot draw the overlay itself;
        // the shadow keeps it readable on any picture.
        overlayText = text(12, 0xFFFFFFFF);
        overlayText.setShadowLayer(3, 0, 0, 0xFF000000);
        overlayText.setVisibility(View.GONE);
        root.addView(overlayText, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        overlay = new Overlay(this);
        block = new Overlay.Block(0, text(12, 0xFFFFFFFF));

        // Top-right label for the shader layer, filled through show(String).
        layerText = text(12, 0xFFFFFFFF);
        layerText.setBackgroundColor(0x99000000);
        layerText.setPadding(dp(8), dp(4), dp(8), dp(4));
        layerText.setVisibility(View.GONE);
        root.addView(layerText, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));

        // The run's log over the game, when the player asks for it.
        logText = text(10, 0xFFE0E0E0);
        logText.setShadowLayer(2, 0, 0, 0xFF000000);
        logText.setVisibility(View.GONE);
        root.addView(logText, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Timed messages, centered 24 dp above the bottom edge.
        notice = text(14, 0xFFFFFFFF);
        notice.setBackgroundColor(0xCC000000);
        notice.setPadding(dp(14), dp(10), dp(14), dp(10));
        notice.setGravity(Gravity.CENTER);
        notice.setVisibility(View.GONE);
        FrameLayout.LayoutParams np = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        np.bottomMargin = dp(24);
        root.addView(notice, np);

        // Full-screen cover that swallows taps over the game while paused; a tap resumes through
        // playOn.
        pausedCover = text(22, 0xFFFFFFFF);
        pausedCover.setText(Tx.s(R.string.game_paused_n_ntap_to_continue));
        pausedCover.setGravity(Gravity.CENTER);
        pausedCover.setBackgroundColor(0xB0000000);
        pausedCover.setVisibility(View.GONE);
        pausedCover.setOnClickListener(v -> playOn());
        root.addView(pausedCover, new FrameLayout.LayoutParams(-1, -1));

        // The panel sits at the end edge at full height; its width comes from PANEL_DP and
        // openPanel sets it again each time.
        panel = new ScrollView(this);
        panel.setBackgroundColor(0xF0101418);
        panel.setVisibility(View.GONE);
        panelBody = new LinearLayout(this);
        panelBody.setOrientation(LinearLayout.VERTICAL);
        panelBody.setPadding(dp(16), dp(12), dp(16), dp(16));
        panel.addView(panelBody);
        root.addView(panel, new FrameLayout.LayoutParams(dp(PANEL_DP[Prefs.panelSize(this)]), -1,
                Gravity.END));

        // Button hints for the pad, 8 dp above the bottom, drawn over everything else.
        hints = new HintBar(this);
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        hp.bottomMargin = dp(8);
        root.addView(hints, hp);
        // The FrameLayout becomes the window's content only once all children are in place.
        setContentView(root);

        // Full screen: the bars come back with a swipe and leave again.
        WindowInsetsController bars = getWindow().getInsetsController();
        // With the bars hidden, a swipe shows them for a while and they hide again.
        if (bars != null) {
            bars.hide(WindowInsets.Type.systemBars());
            bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // Margins start as if there were no rounded corner; the listener below moves them once the
        // real insets arrive.
        inset(0);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            RoundedCorner corner = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
            // getRoundedCorner returns null when the screen has no rounded corner there; only the
            // top-left radius is read and it is used for both top corners. Returning insets
            // unconsumed leaves them for the children.
            inset(corner == null ? 0 : corner.getRadius());
            return insets;
        });
    }

    /** Keeps the overlay and the layer label clear of the screen's rounded corners. */
    private void inset(int corner) {
        // Each array is {side margin, top margin}: left[0] and left[1] go to the start side and
        // top, right[0] and right[1] to the end side and top.
        int[] left = OverlayInset.topLeft(corner, dp(8), dp(6));
        int[] right = OverlayInset.topRight(corner, dp(8), dp(6));
        block.inset(left[0], left[1], 0);
        ((FrameLayout.LayoutParams) overlayText.getLayoutParams()).setMargins(left[0], left[1], 0, 0);
        ((FrameLayout.LayoutParams) layerText.getLayoutParams()).setMargins(0, right[1], right[0], 0);
        // The layout params were changed in place, so the views must be laid out again to move.
        overlayText.requestLayout();
        layerText.requestLayout();
    }

    /**
     * setTextSize(float) takes sp, so these sizes follow the phone's font scale.
     */
    private TextView text(float sp, int color) {
        TextView t = new TextView(this);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    /** The picture's shape: the game's 16:9, the ratio picked for the game, or the screen's. */
    private float aspect(Rect screen) {
        // When the pick is ScreenShape.CHOICE, the screen's own ratio is used, and null from
        // ScreenShape.ratio means 16:9. Any pick not of the form digits:digits also gives 16:9;
        // "21:9" gives 21 / 9 ≈ 2.33.
        String pick = Prefs.aspect(this, titleId);
        if (ScreenShape.CHOICE.equals(pick)) {
            pick = ScreenShape.ratio(screen.width(), screen.height(), true);
            // Records in the log which shape was chosen, and the 3D view's ratio when
            // ScreenShape.tall gives one.
            Native.note("[nxlaunch] screen shape " + (pick == null ? "16:9" : pick)
                    + (ScreenShape.tall(pick) != null ? ", the 3D view " + ScreenShape.tall(pick) : ""));
        }
        if (pick == null || !pick.matches("[0-9]+:[0-9]+")) return 16f / 9f;
        String[] wh = pick.split(":");
        return Float.parseFloat(wh[0]) / Float.parseFloat(wh[1]);
    }

    /** Shows a line in a view for a while; null text hides it. */
    private void show(TextView view, String text, long forMs) {
        // Clean mode hides the line even when there is text; with forMs 0 no hide is posted and
        // the line stays until the next call.
        view.setText(text);
        view.setVisibility(text == null || Prefs.clean(this) ? View.GONE : View.VISIBLE);
        if (forMs > 0) ui.postDelayed(() -> view.setVisibility(View.GONE), forMs);
    }

    /**
     * Called through LayerWatch.Shown; unlike the notice, the label has no timer and stays until
     * the next call.
     */
    @Override
    public void show(String text) {
        // The shader layer's label.
        layerText.setText(text);
        layerText.setVisibility(text == null || Prefs.clean(this) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The host gets the surface as soon as it exists, and again on each format or size change.
        Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Native.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Null tells the host there is no surface any more, before the SurfaceView releases it.
        Native.setSurface(null);
    }

    // ---- the launch ------------------------------------------------------------------------

    /** Builds the launch off the main thread and runs the host there until the run ends. */
    private void launch() {
        // Set before the thread starts so the lifecycle callbacks, tick and the post in shaders
        // see the run as on from the start.
        running = true;
        // Both building the environment and Native.start run off the main thread; a
        // RuntimeException from either becomes return code -1, and ended runs on the main thread
        // with whatever code came back.
        new Thread(() -> {
            int rc;
            try {
                List<String> args = new ArrayList<>();
                List<String> env = new ArrayList<>();
                File cwd = environment(args, env);
                rc = Native.start(args.toArray(new String[0]), env.toArray(new String[0]),
                        cwd.getPath(), titleId);
            } catch (RuntimeException e) {
                Native.note("[RED] [nxlaunch] the game could not start: " + e);
                rc = -1;
            }
            // A final copy of rc for the lambda.
            int code = rc;
            ui.post(() -> ended(code));
        }, "nxgame").start();
        // The live settings are pushed from the main thread right after the thread starts, then
        // again whenever the panel changes one.
        live();
    }

    /** The arguments and environment of the launch; returns the working folder. */
    private File environment(List<String> args, List<String> env) {
        // Arguments go in flag-value pairs: --game and --pack always, --save when Folders gives a
        // folder, then the pack's RomFS, program RomFS, add-ons, shaders and layer.
        File pack = new File(packPath);
        File game = new File(gamePath);
        Game entry = new Game(titleId, name, gamePath, packPath);
        args.add("--game");
        args.add(game.getPath());
        args.add("--pack");
        args.add(pack.getPath());
        // The save folder is created if missing; with no folder the host gets no --save.
        File save = Folders.userSave(this, entry);
        if (save != null) {
            save.mkdirs();
            args.add("--save");
            args.add(save.getPath());
        }
        // A pack that cannot be read leaves p null: then there is no RomFS, no add-ons, no scene
        // overlay and no game version for the layer.
        Pack p = null;
        try {
            p = Pack.read(pack);
        } catch (IOException | RuntimeException e) {
            Native.note("[RED] [nxlaunch] the pack cannot be read: " + e.getMessage());
        }
        if (p != null) {
            try {
                // A null RomFS path only writes a note; the launch goes on without --romfs.
                String romfs = p.romfsPath(game);
                if (romfs != null) {
                    args.add("--romfs");
                    args.add(romfs);
                } else Native.note("[RED] [nxlaunch] no RomFS in " + game);
            } catch (IOException | RuntimeException e) {
                Native.note("[RED] [nxlaunch] the RomFS cannot be read: " + e.getMessage());
            }
            // Each extra program's RomFS goes as "--romfs-program key=path", one pair per map
            // entry.
            for (Map.Entry<Integer, String> r : p.romfsProgramPaths(game).entrySet()) {
                args.add("--romfs-program");
                args.add(r.getKey() + "=" + r.getValue());
            }
            // The add-ons are links in one folder, made again each launch.
            List<String> inactive = new ArrayList<>();
            // aocLinks fills inactive with the reasons for add-ons left out; the links map is
            // empty when none are active, and then no aoc folder or --aoc is given.
            Map<String, String> links = p.aocLinks(game, inactive);
            for (String why : inactive) Native.note("[nxlaunch] " + why);
            if (!links.isEmpty()) {
                // The folder is files/aoc/<title id>; makeAocLinks fills it through symbolic
                // links, and each string it returns is a problem to note.
                File aoc = new File(getFilesDir(), "aoc/" + titleId);
                aoc.mkdirs();
                for (String why : Pack.makeAocLinks(aoc, links, UnaryOperator.identity(),
                        (target, link) -> Files.createSymbolicLink(new File(link).toPath(),
                                new File(target).toPath())))
                    Native.note("[RED] [nxlaunch] add-ons: " + why);
                args.add("--aoc");
                args.add(aoc.getPath());
            }
        }
        shaders(pack, game, p, args);
        // A game picked as a document is read through a descriptor the run keeps open.
        if (Nup.picked(game)) {
            // The descriptor is held in a field so it stays open for the run; the host gets
            // "DM_NUP_FD=<fd number>:<absolute path>".
            try {
                picked = PickedNup.descriptor(this, game);
                env.add("DM_NUP_FD=" + picked.getFd() + ":" + game.getAbsolutePath());
            } catch (IOException e) {
                Native.note("[RED] [nxlaunch] the picked game cannot be opened: " + e.getMessage());
            }
        }

        // Cleared for each launch; the loop below keeps the last DM_VK_DRIVER= line that GpuDriver
        // added, which skipNotice uses to name the driver.
        driverLine = null;
        // GpuDriver.env adds its lines to env and returns the text for the log.
        Native.note("[nxlaunch] " + GpuDriver.env(this, titleId, env));
        for (String line : env) if (line.startsWith("DM_VK_DRIVER=")) driverLine = line;
        GameUpscaler.env(this, titleId, env);
        Lsfg.env(this, env);
        Native.note("[nxlaunch] frame generation: " + Lsfg.note);
        env.addAll(Users.env(this));
        cheats(entry, pack, env);
        fonts(env);
        // GameLanguage.env may return null, which adds no language line.
        String lang = GameLanguage.env(Prefs.gameLang(this, titleId), Locale.getDefault().toLanguageTag());
        if (lang != null) env.add(lang);
        env.addAll(LinkPlay.env(this, titleId));

        // The start scene chosen for the title picks a preset; its argument line, overlay folder
        // and note are each added only when not null.
        List<SceneRes.Preset> presets = SceneRes.presets(profile);
        String scene = Prefs.startScene(this, titleId);
        String argLine = SceneRes.argLine(presets, scene);
        if (argLine != null) env.add(argLine);
        File overlayDir = p == null ? null : SceneRes.overlay(presets, p.scenes, pack, scene);
        if (SceneRes.envLine(overlayDir) != null) env.add(SceneRes.envLine(overlayDir));
        String sceneNote = SceneRes.note(presets, scene, overlayDir);
        if (sceneNote != null) Native.note(sceneNote);
        // An empty mods string means no mods are in use, so no names are logged.
        String mods = ModsUi.overlay(this, titleId);
        Mods.addTo(env, mods);
        if (!mods.isEmpty())
            Native.note("[nxlaunch] mods: " + String.join(", ", Mods.names(ModsUi.root(this, titleId))));

        // Render settings and start resolution are exclusive: a profile with renderCfg gives the
        // render lines, otherwise one with a resolution gives the window lines.
        if (profile != null) {
            env.addAll(profile.optionsEnv(e -> Prefs.gameOption(this, titleId, e)));
            if (profile.renderCfg()) env.addAll(Profile.renderEnv(Prefs.render(this, profile, titleId)));
            else if (profile.hasResolution()) env.addAll(profile.resolutionEnv(Prefs.startWindow(this, titleId)));
        }
        // The skip-layers line is added only when the title's switch is on and its key list is not
        // empty.
        if (Prefs.skipLayers(this, titleId) && !Prefs.skipLayersKeys(titleId).isEmpty())
            env.add("DM_VK_SKIP_LAYERS=" + Prefs.skipLayersKeys(titleId));
        // These per-title switches are always passed, written as 1 or 0, or as the stored level
        // for the RAM saver.
        env.add("DM_RAM_SAVER=" + Prefs.ramSaverLevel(this, titleId));
        env.add("DM_VK_INSTANCE=" + (Prefs.instancedDraws(this, titleId) ? 1 : 0));
        env.add("DM_VK_CLASSIC_RP=" + (Prefs.classicPasses(this, titleId) ? 1 : 0));
        env.add("DM_VK_FP16=" + (Prefs.fp16(this, titleId) ? 1 : 0));
        env.add("DM_VK_PSO_ASYNC=" + (Prefs.psoAsync(this, titleId) ? 1 : 0));

        // Extra environment, then env.txt of a test build, win over the Advanced rows.
        List<String[]> fileLines = new ArrayList<>();
        for (String line : envLines(Prefs.layerEnv(this, titleId)))
            fileLines.add(new String[] {line, "Extra environment"});
        File envTxt = new File(getExternalFilesDir(null), "env.txt");
        // A file that cannot be read is only noted; the launch goes on without it.
        if (testApp() && envTxt.isFile()) {
            try {
                for (String line : envLines(new String(Files.readAllBytes(envTxt.toPath()),
                        StandardCharsets.UTF_8)))
                    fileLines.add(new String[] {line, "env.txt"});
            } catch (IOException e) {
                Native.note("[RED] [nxlaunch] env.txt cannot be read: " + e.getMessage());
            }
        }
        // The names the two sources set; AdvancedSettings gets them before its lines are added,
        // and the source lines go after its lines. The substring always finds '=' because envLines
        // only returns lines with a name before it.
        Set<String> own = new HashSet<>();
        for (String[] line : fileLines) own.add(line[0].substring(0, line[0].indexOf('=')));
        env.addAll(AdvancedSettings.lines(this, titleId, own));
        for (String[] line : fileLines) env.add(line[0]);
        for (String note : AdvancedSettings.notes(this, titleId, own, fileLines)) Native.note("[nxlaunch] " + note);
        // The exact line DM_TEST_CRASH=java from any source makes ExitWatch test a crash on the
        // main thread.
        if (env.contains("DM_TEST_CRASH=java")) ExitWatch.testCrash(ui);
        // The host's working folder is the pack when it is a folder, otherwise the app's files
        // folder.
        return pack.isDirectory() ? pack : getFilesDir();
    }

    /** The shader library the host uses and the layer that builds the missing shaders while playing. */
    private void shaders(File pack, File game, Pack p, List<String> args) {
        // A sample library is tried only when the title has a profile and no host library was
        // found, so "(sampled)" is logged exactly when lib came from the sample.
        String layerEnv = Prefs.layerEnv(this, titleId);
        File lib = ShaderLibs.hostLibrary(pack, titleId, LAYER, "4fbeb79f5ab7", "228b73bd10f6 674db0a4ff79");
        File sample = profile == null || lib != null ? null : ShaderLibs.sampleCandidate(pack, titleId,
                LAYER, "4fbeb79f5ab7", profile.shaderInputs, layerEnv);
        if (lib == null) lib = sample;
        if (lib != null) {
            args.add("--shaders");
            args.add(lib.getPath());
            Native.note("[nxlaunch] shader library " + lib + (sample != null ? " (sampled)" : ""));
        }
        // Without the layer covering this title and its Extra environment, the host gets only the
        // library and no layer watcher is set up.
        if (!ShaderLibs.layerCovers(titleId, layerEnv)) return;
        File priv = ShaderLibs.tempOf(titleId);
        // The layer goes into the pack folder when LayerDir chooses it, otherwise into the title's
        // private temp folder; the note says which.
        File layer = LayerDir.resolve(pack, priv);
        args.add("--layer");
        args.add(layer.getPath());
        Native.note("[nxlaunch] shader layer " + (LayerDir.inPack(layer, priv)
                ? "in the pack folder" : "in the app's folder (the pack folder cannot be written)"));
        // tidy, dropCovered and pending prepare the layer before launch; an empty tidy text or
        // zero dropped writes no note.
        String tidied = LayerDir.tidy(layer, LAYER);
        if (!tidied.isEmpty()) Native.note("[nxlaunch] shader layer: " + tidied);
        int dropped = p == null ? 0 : LayerGuard.dropCovered(layer, p.library(), LAYER);
        if (dropped > 0) Native.note("[nxlaunch] shader layer: " + dropped + " requests the library holds are dropped");
        int waiting = LayerPending.pending(layer, LAYER).size();
        // dump is the game's path only when no library was found but the pack was read; it and the
        // version seed the watcher.
        File kept = ShaderLibs.kept(lib) ? lib : null;
        String dump = lib == null && p != null ? game.getPath() : null;
        String version = p == null ? null : p.gameVersion(game);
        // Runs on the main thread because environment runs on the launch thread; if the run ended
        // meanwhile, no watcher is started.
        ui.post(() -> {
            if (!running) return;
            layerWatch = new LayerWatch(this, titleId, layer, this);
            // The kept library is handed over with its parent folder's name minus its first two
            // characters.
            if (kept != null) layerWatch.keep(kept, kept.getParentFile().getName().substring(2));
            layerWatch.seed(dump, version);
            layerWatch.start();
            Native.note("[nxlaunch] " + LayerStatus.panelLine(true, false, 0, waiting, null, false));
        });
    }

    /**
     * Reset for each launch, so the panel shows no cheats unless this install succeeds; both the
     * title's support and the player's switch must be on.
     */
    private void cheats(Game entry, File pack, List<String> env) {
        cheatEntries = null;
        if (!Prefs.cheatsGame(titleId) || !Prefs.cheats(this, titleId)) return;
        Set<String> builds = CheatsUi.builds(entry);
        // Only the first build the set yields is used; with none the launch goes without cheats.
        String build = builds.isEmpty() ? null : builds.iterator().next();
        if (build == null) return;
        File ours = CheatsUi.folder(this, titleId);
        try {
            // A failed install is noted and adds no cheat lines; otherwise the env lines point at
            // <build>.txt in the app's cheats folder when entries were installed.
            cheatEntries = Cheats.install(Cheats.packFile(pack, build), ours, build,
                    Prefs.cheatsOn(this, titleId));
        } catch (IOException e) {
            Native.note("[RED] [nxlaunch] cheats: " + e.getMessage());
            return;
        }
        env.addAll(Cheats.env(true, true, cheatEntries == null ? null : new File(ours, build + ".txt")));
    }

    /** The descriptor of a game picked as a document, open for the run. */
    private android.os.ParcelFileDescriptor picked;

    /** The cheats of this run, null when none are installed. */
    private volatile List<Cheats.Entry> cheatEntries;

    /** The in-game fonts, written from the assets into the app's files. */
    private void fonts(List<String> env) {
        // Both font files are written from the assets before the env line is added; if either
        // fails no line is added and the game keeps its own fonts.
        File dir = new File(getFilesDir(), "fonts");
        try {
            GameFonts.place(dir, GameFonts.STANDARD, asset(GameFonts.ASSET));
            GameFonts.place(dir, GameFonts.EXT, asset(GameFonts.EXT_ASSET));
            env.add(GameFonts.envLine(dir));
        } catch (IOException e) {
            Native.note("[RED] [nxlaunch] fonts: " + e.getMessage() + ": the game's own fonts");
        }
    }

    /**
     * Reads the whole asset into memory; the stream is closed even on failure.
     */
    private byte[] asset(String name) throws IOException {
        try (InputStream in = getAssets().open(name)) {
            return Streams.readAll(in);
        }
    }

    /** The live settings, handed over once the run is on and again when the panel changes one. */
    private void live() {
        // A title with a pace limit gets its pace cap; otherwise the fps cap is sent only while
        // the title does not use its own rate.
        if (Prefs.limited(titleId)) Native.fpsLimitSet(Prefs.paceCap(this, titleId));
        else if (!Prefs.ownRate(this, titleId)) Native.fpsCapSet(Prefs.fpsCap(this, titleId));
        if (Prefs.steps(titleId)) Native.hold60Set(Prefs.hold60(this, titleId));
        if (Prefs.fullSpeed(titleId)) Native.decoupleSet(Prefs.decouple(this, titleId));
        if (Prefs.drsGame(titleId)) {
            // Prefs.DRS holds a pair of values per step; the stored step picks the pair sent to
            // the host.
            int[] drs = Prefs.DRS[Prefs.drs(this, titleId)];
            Native.drsSet(drs[0], drs[1]);
        }
        // Native.pinThreads returns how many threads it pinned, which goes into the log.
        if (Prefs.pinThreads(this, titleId))
            Native.note("[nxlaunch] fast cores: " + Native.pinThreads() + " threads pinned");
        // Frame generation settings are pushed with the rest.
        Lsfg.push(this);
    }

    /** The host returned: the run is over; only a clean end is recorded as stopped. */
    private void ended(int rc) {
        // wasRunning is false when stopRun already ran, which has recorded the stop, so a player's
        // stop followed by a 0 return is recorded once. A host ending by itself with 0 is recorded
        // as stopped; any other code, such as -1 from a failed start, is not.
        boolean wasRunning = running;
        running = false;
        Native.note((rc == 0 ? "" : "[RED] ") + "[nxlaunch] the game ended (" + rc + ")");
        if (wasRunning && rc == 0) ExitWatch.stopped();
        // When the player's stop already called finish, finish is not called again.
        if (!isFinishing()) finish();
    }

    /** Ends the run on purpose: recorded as stopped, and the host told to end. */
    private void stopRun() {
        // The guard makes a second call do nothing, so the stop is recorded and LIFE_EXIT sent
        // once per run.
        if (!running) return;
        running = false;
        ExitWatch.stopped();
        Native.lifecycle(LIFE_EXIT);
    }

    // ---- lifecycle -------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        // The companion follows the activity's start and stop, apart from its resume and pause.
        if (companion != null) companion.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A screen that never built its views has nothing to resume.
        if (root == null) return;
        // Only a return from the background pauses or resumes the host; the first resume after
        // onCreate sends nothing.
        if (running && backgrounded) {
            // Back from the background: paused until a tap, or on at once.
            if (Prefs.pauseOnReturn(this, titleId)) {
                Native.lifecycle(LIFE_PAUSED);
                pausedCover.setVisibility(View.VISIBLE);
            } else Native.lifecycle(LIFE_RUN);
        }
        backgrounded = false;
        // Sound lost for good to another app is asked for again on the way back.
        if (audioFocus.askAgain() && focusRequest != null) {
            // The result of asking again is stored; once audioFocus no longer wants to ask, the
            // host's sound interruption is lifted.
            audioFocus.requested(getSystemService(AudioManager.class).requestAudioFocus(focusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            if (!audioFocus.askAgain()) Native.audioInterrupt(false);
        }
        // Key focus goes back to root unless the panel is open, so pad keys reach
        // dispatchKeyEvent.
        requestFocus();
        if (rumble != null) rumble.mute(!Prefs.rumble(this, titleId));
        if (companion != null) companion.onResume();
        if (bifrost != null) bifrost.start();
        // Sensitivity and rotation are sent only when the phone's motion starts, with rotation 0
        // when there is no display.
        if (Native.motionStart()) {
            Native.motionSens(Prefs.motionFactor(this, titleId));
            Native.motionRotation(getDisplay() == null ? 0 : getDisplay().getRotation());
        }
        // Starts the once-a-second refresh; onPause removes it, so only one tick loop runs while
        // resumed.
        ui.post(tick);
    }

    @Override
    protected void onPause() {
        // Leaving the screen marks the run as backgrounded for onResume and tells the host; rumble
        // is muted and phone motion stops until the return.
        super.onPause();
        if (root == null) return;
        ui.removeCallbacks(tick);
        if (running) {
            backgrounded = true;
            Native.lifecycle(LIFE_BACKGROUND);
        }
        if (rumble != null) rumble.mute(true);
        if (companion != null) companion.onPause();
        if (bifrost != null) bifrost.pause();
        Native.motionStop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (companion != null) companion.onStop();
    }

    @Override
    protected void onDestroy() {
        // A recreated screen keeps the run going, but its listeners, watchers and posted callbacks
        // are still torn down here.
        super.onDestroy();
        if (root == null) return;
        // A screen recreated keeps the run; a screen finishing ends it.
        if (isFinishing()) stopRun();
        // Each helper screen is told to drop this activity.
        CtrlScreen.gone(this);
        TextInput.gone(this);
        UserPicker.gone(this);
        if (layerWatch != null) layerWatch.stop();
        if (companion != null) companion.close();
        if (bifrost != null) bifrost.close();
        if (rumble != null) rumble.stopAll();
        unlisten();
        // Clears tick, pending hides, the hold timer and anything else posted on ui.
        ui.removeCallbacksAndMessages(null);
        // One title's host per process: the process goes with its run.
        if (isFinishing())
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }

    @Override
    public void onBackPressed() {
        // Without views the default back handling applies, which finishes the activity.
        if (root == null) {
            super.onBackPressed();
            return;
        }
        // Back goes first to an open helper screen, is ignored while the controls are being
        // edited, and otherwise opens or closes the panel.
        if (CtrlScreen.back()) return;
        if (touch.editing()) return;
        if (panel.getVisibility() == View.VISIBLE) closePanel();
        else openPanel(tab);
    }

    /** The overlay, the skip notice and the companion's copy of the overlay, once a second. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // In clean mode, or with the overlay off, the overlay text is null; the build tag line
            // is added only when the overlay is on and its "tag" item is picked.
            boolean clean = Prefs.clean(GameActivity.this);
            CharSequence text = clean || !Prefs.overlay(GameActivity.this) ? null : overlay.tick();
            if (!clean && Prefs.overlay(GameActivity.this) && Prefs.overlayItem(GameActivity.this, "tag"))
                text = text == null || text.length() == 0 ? Prefs.buildTag(GameActivity.this)
                        : android.text.TextUtils.concat(text, "\n", Prefs.buildTag(GameActivity.this));
            // On a second screen the companion shows it; else the host draws it where it can, and
            // where it cannot it is drawn here over the picture.
            boolean second = companion != null && companion.isSecondaryActive()
                    && Prefs.overlayOnSecondScreen(GameActivity.this);
            // The companion always gets the current tag and text, and decides from the flag
            // whether to show them.
            if (companion != null)
                companion.setDevOverlay(Prefs.buildTag(GameActivity.this),
                        text == null ? null : text.toString(), Prefs.overlayOnSecondScreen(GameActivity.this));
            // block.host gets null when the second screen shows the overlay and returns whether it
            // took the text; only when it did not, and neither the second screen nor control
            // editing is in the way, does overlayText show it.
            boolean hosted = block.host(second ? null : text);
            overlayText.setText(text);
            overlayText.setVisibility(!hosted && !second && text != null && !touch.editing()
                    ? View.VISIBLE : View.GONE);
            // The log view needs its switch on, an open run log and no clean mode.
            boolean log = TouchControls.showLog(GameActivity.this) && runLog != null && !clean;
            // The last 1024 characters of the log, less everything up to the first newline, so the
            // view starts at a line boundary.
            if (log) logText.setText(ExitWatch.tail(runLog, 1024).replaceFirst("^[^\\n]*\\n", ""));
            logText.setVisibility(log ? View.VISIBLE : View.GONE);
            skipNotice();
            // Rescheduled only from inside run; removing the callback stops the loop.
            ui.postDelayed(this, 1000);
        }
    };

    /** Tells once when the host skips part of the picture, and why. */
    private void skipNotice() {
        // A percent of 0 means nothing is skipped; the notice is shown once per activity, as
        // skipShown is never cleared.
        String skip = Native.skipStatus();
        int percent = SkipNotice.percent(skip);
        if (skipShown || percent == 0) return;
        skipShown = true;
        // A missing mesh is checked before missing shaders; any other skip gets the plain text.
        String text = SkipNotice.noMesh(skip) ? SkipNotice.textNoMesh(percent)
                : SkipNotice.missingShaders(skip) ? SkipNotice.textMissingShaders(percent)
                : SkipNotice.text(percent);
        // The lookup names the driver only when its path matches the title's selected driver
        // folder.
        String driver = SkipNotice.driverName(driverLine, path -> {
            GpuDriver.Info info = GpuDriver.selected(this, titleId);
            return info != null && path.equals(info.dir.getPath()) ? info.label() : null;
        });
        Native.note("[RED] [nxlaunch] " + text + " GPU driver: " + driver);
        // The notice stays 12 seconds, and the same text goes into the log in red.
        show(notice, text + " (" + driver + ")", 12000);
    }

    /** From the pause cover: the game goes on. */
    private void playOn() {
        // The cover hides even when the run has ended, but LIFE_RUN is sent only while running.
        pausedCover.setVisibility(View.GONE);
        if (running) Native.lifecycle(LIFE_RUN);
    }

    private void requestFocus() {
        // While the panel is open, focus stays with the panel's views.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        if (panel.getVisibility() != View.VISIBLE) root.requestFocus();
    }

    // ---- input ---------------------------------------------------------------------------

    private static boolean isPad(InputDevice d) {
        // Both masks are checked with ==, so every bit of SOURCE_GAMEPAD or SOURCE_JOYSTICK must
        // be set; virtual devices are never pads.
        return d != null && !d.isVirtual()
                && ((d.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (d.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
    }

    /** The gamepads already there: the one the game saw first keeps player 1. */
    private void devicesAtStart() {
        // The first pass finds the pad whose descriptor was stored as first and gives it to the
        // host before any other. With pads A and B and B's descriptor stored, B goes through
        // deviceFirst and A through added. The second pass hands every other device to added,
        // which skips non-pads.
        String first = Prefs.padFirst(this);
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (isPad(d) && d.getDescriptor().equals(first)) {
                Native.deviceFirst(id, d.getName());
                pads.add(id);
                padMotion(d);
            }
        }
        for (int id : InputDevice.getDeviceIds()) if (!pads.contains(id)) added(id);
        rumble.reroute(pads);
    }

    /**
     * With no first pad stored, the host is told so, and the pad it makes player 0 is stored as
     * first; a negative player means the pad is not in play.
     */
    private void added(int id) {
        InputDevice d = InputDevice.getDevice(id);
        if (!isPad(d) || pads.contains(id)) return;
        boolean unset = Prefs.padFirst(this).isEmpty();
        int player = Native.deviceAdded(id, d.getName(), unset);
        if (unset && player == 0) Prefs.padFirst(this, d.getDescriptor());
        pads.add(id);
        padMotion(d);
        Native.note("controller " + d.getName() + (player >= 0 ? ": player " + (player + 1) : ": not in play")
                + (OdinPad.labelled(d.getVendorId(), d.getProductId(), d.getName(), OdinPad.style())
                ? " (its buttons are labelled as the game's)" : ""));
    }

    /**
     * Runs on the main thread, as listen registers it with ui; each change updates rumble's
     * routing and tells the touch controls whether a pad is there.
     */
    private final InputManager.InputDeviceListener devices = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int id) {
            added(id);
            rumble.reroute(pads);
            touch.setGamepad(HintBar.hasPad(GameActivity.this));
        }

        @Override
        public void onInputDeviceRemoved(int id) {
            // The cast makes this List.remove(Object); with a bare int it would remove by index.
            // Devices that are not tracked pads stop here.
            if (!pads.remove((Integer) id)) return;
            Native.deviceRemoved(id);
            padSensors.remove(id);
            rumble.reroute(pads);
            touch.setGamepad(HintBar.hasPad(GameActivity.this));
        }

        @Override
        public void onInputDeviceChanged(int id) {
        }
    };

    /**
     * Route changes reach the host only while running.
     */
    private final AudioDeviceCallback routes = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            if (running) Native.audioRouteChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            if (running) Native.audioRouteChanged();
        }
    };

    private void listen() {
        // Both listeners are registered with ui, so their callbacks run on the main thread.
        InputManager im = getSystemService(InputManager.class);
        if (im != null) im.registerInputDeviceListener(devices, ui);
        AudioManager am = getSystemService(AudioManager.class);
        // Without an AudioManager neither the route callback nor a focus request is made.
        if (am == null) return;
        am.registerAudioDeviceCallback(routes, ui);
        // The focus change listener passes audioFocus's judgement of each change to the host as an
        // interruption on or off.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(change -> Native.audioInterrupt(audioFocus.changed(change)), ui)
                .build();
        audioFocus.requested(am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    private void unlisten() {
        InputManager im = getSystemService(InputManager.class);
        if (im != null) im.unregisterInputDeviceListener(devices);
        // Listeners of pads already gone are skipped, as getDevice returns null for them; the map
        // is cleared either way.
        for (Map.Entry<Integer, SensorEventListener> e : padSensors.entrySet()) {
            InputDevice d = InputDevice.getDevice(e.getKey());
            if (d != null) d.getSensorManager().unregisterListener(e.getValue());
        }
        padSensors.clear();
        AudioManager am = getSystemService(AudioManager.class);
        if (am == null) return;
        am.unregisterAudioDeviceCallback(routes);
        if (focusRequest != null) am.abandonAudioFocusRequest(focusRequest);
    }

    /** A controller's own motion sensors go to the host as that controller's motion. */
    private void padMotion(InputDevice d) {
        // A pad needs both an accelerometer and a gyroscope; otherwise no listener is made.
        SensorManager sm = d.getSensorManager();
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (accel == null || gyro == null) return;
        int id = d.getId();
        float[] a = new float[3];
        SensorEventListener l = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent e) {
                // Accelerometer events only update a; each gyroscope event sends the latest
                // acceleration with its rotation, so values reach the host at the gyroscope's rate
                // and carry zeros until the first acceleration.
                if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) System.arraycopy(e.values, 0, a, 0, 3);
                else Native.padMotion(id, a[0], a[1], a[2], e.values[0], e.values[1], e.values[2]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // Both sensors deliver on ui, so a is written and read on the main thread only.
        sm.registerListener(l, accel, SensorManager.SENSOR_DELAY_GAME, ui);
        sm.registerListener(l, gyro, SensorManager.SENSOR_DELAY_GAME, ui);
        padSensors.put(id, l);
    }

    /**
     * This game's button mapping: pairs "from:to" of Android key codes, comma separated; a key
     * pressed sends the key it maps to.
     */
    private void readPadMap() {
        // Example: "96:97, 99:100" maps 96 to 97 and 99 to 100. An empty setting, a pair like "96"
        // and a pair like "x:1" all map nothing.
        padMap.clear();
        for (String pair : Prefs.padMap(this, titleId).split(",")) {
            String[] ft = pair.trim().split(":");
            try {
                if (ft.length == 2) padMap.put(Integer.parseInt(ft[0].trim()), Integer.parseInt(ft[1].trim()));
            } catch (NumberFormatException ignored) {
                // A broken pair maps nothing.
            }
        }
    }

    /** The key the game gets: the mapping first, then the Xbox label swap for a pad that is not labelled as the game's. */
    private int gameKey(KeyEvent e) {
        // A mapped key wins outright, with no label swap after it.
        Integer mapped = padMap.get(e.getKeyCode());
        if (mapped != null) return mapped;
        int code = e.getKeyCode();
        InputDevice d = e.getDevice();
        int xbox = Prefs.xboxButtons(this, titleId);
        // Prefs.xboxButtons 0, no device, or a pad OdinPad counts as labelled as the game's leaves
        // the key unchanged.
        if (xbox == 0 || d == null
                || OdinPad.labelled(d.getVendorId(), d.getProductId(), d.getName(), OdinPad.style()))
            return code;
        // X and Y are always swapped when the setting is on; A and B are swapped only when it is
        // not 2. With 1, A becomes B; with 2, A stays A but X becomes Y.
        switch (code) {
            case KeyEvent.KEYCODE_BUTTON_X: return KeyEvent.KEYCODE_BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_Y: return KeyEvent.KEYCODE_BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_A: return xbox == 2 ? code : KeyEvent.KEYCODE_BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_B: return xbox == 2 ? code : KeyEvent.KEYCODE_BUTTON_A;
            default: return code;
        }
    }

    /** How the player's controller opens the panel. */
    private String padOpenText() {
        // 0 is the home button only, 1 the minus-plus hold only, any other value either.
        int how = Prefs.panelPad(this, titleId);
        return Tx.s(how == 0 ? R.string.game_controller_press_home
                : how == 1 ? R.string.game_controller_hold_minus_plus
                : R.string.game_controller_press_home_or_hold);
    }

    /**
     * Runs 600 ms after both keys are down, and opens the panel only if both are still held then.
     */
    private final Runnable heldOpen = () -> {
        if (minusHeld && plusHeld) openPanel(tab);
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Back goes to the default path so onBackPressed decides; without views nothing is handled
        // here.
        if (root == null || code == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(e);
        int how = Prefs.panelPad(this, titleId);
        // With the panel open no key reaches the game: L1 and R1 change tab (on key down, consumed
        // even when the tab stays), B and home close it, and the rest moves focus through the
        // panel.
        if (panel.getVisibility() == View.VISIBLE) {
            // The panel is moved through like any list; the shoulders change tabs.
            if (down && (code == KeyEvent.KEYCODE_BUTTON_L1 || code == KeyEvent.KEYCODE_BUTTON_R1)) {
                int next = PadPanel.tab(tab, code == KeyEvent.KEYCODE_BUTTON_L1 ? -1 : 1, tabCount());
                if (next != tab) openPanel(next);
                return true;
            }
            if (down && (code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_BUTTON_MODE)) {
                closePanel();
                return true;
            }
            return super.dispatchKeyEvent(e);
        }
        // Home opens the panel unless the setting is 1 (the hold only); both down and up are
        // consumed, and key repeats are ignored.
        if (code == KeyEvent.KEYCODE_BUTTON_MODE && how != 1) {
            if (down && e.getRepeatCount() == 0) openPanel(tab);
            return true;
        }
        // Select and start are tracked as minus and plus; each event while both are down posts a
        // fresh heldOpen check. Both keys still go on to the game below.
        if (code == KeyEvent.KEYCODE_BUTTON_SELECT) minusHeld = down;
        if (code == KeyEvent.KEYCODE_BUTTON_START) plusHeld = down;
        if (how != 0 && minusHeld && plusHeld) ui.postDelayed(heldOpen, 600);
        // System keys (volume, media, ...) stay the phone's.
        if (!e.isSystem()
                && (e.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_DPAD | InputDevice.SOURCE_KEYBOARD)) != 0
                && (e.getAction() == KeyEvent.ACTION_DOWN || e.getAction() == KeyEvent.ACTION_UP)
                && Native.key(gameKey(e), e.getAction(), e.getRepeatCount() > 0))
            return true;
        return super.dispatchKeyEvent(e);
    }

    /** The axes a stick or trigger reports, in the order the host reads them. */
    private static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS};

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        // Only joystick moves reach the host, and none while the panel is open, so the sticks can
        // move through the panel's views.
        if (root == null || panel.getVisibility() == View.VISIBLE
                || (e.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || e.getAction() != MotionEvent.ACTION_MOVE)
            return super.dispatchGenericMotionEvent(e);
        InputDevice d = e.getDevice();
        int mask = 0;
        int[] dead = new int[AXES.length];
        float[] values = new float[AXES.length];
        for (int i = 0; i < AXES.length; i++) {
            InputDevice.MotionRange r = d == null ? null : d.getMotionRange(AXES[i], e.getSource());
            if (r == null) continue;
            // Bit i is set for each axis the device reports, with value and dead zone; absent axes
            // send 0. A pad with only X, Y, Z and RZ gives mask 0b1111 = 15.
            mask |= 1 << i;
            // The flat zone in thousandths of the axis.
            dead[i] = Math.round(r.getFlat() * 1000);
            values[i] = e.getAxisValue(AXES[i]);
        }
        // Events the host does not take go on to the default handling.
        return Native.axes(mask, dead, values) || super.dispatchGenericMotionEvent(e);
    }

    // ---- the in-game panel -------------------------------------------------------------------

    private int tabCount() {
        // Between 1 and 4 tabs: a four-name array gives 4, a longer one still 4, an empty one 1.
        return Math.max(1, Math.min(4, Tx.arr(R.array.arr_panel_tabs).length));
    }

    /** Opens the panel on a tab, rebuilding it so every row shows the current value. */
    private void openPanel(int at) {
        // The panel is not opened while the controls are being edited.
        if (touch.editing()) return;
        // The tab is clamped to the tabs that exist; for a tab past the last named one, openPanel
        // shows its number instead of a name.
        tab = Math.max(0, Math.min(tabCount() - 1, at));
        panelBody.removeAllViews();
        float sp = PANEL_SP[Prefs.panelText(this)];
        ((FrameLayout.LayoutParams) panel.getLayoutParams()).width = dp(PANEL_DP[Prefs.panelSize(this)]);

        LinearLayout tabs = new LinearLayout(this);
        String[] names = Tx.arr(R.array.arr_panel_tabs);
        for (int i = 0; i < tabCount(); i++) {
            Button b = new Button(this);
            b.setText(i < names.length ? names[i] : String.valueOf(i + 1));
            b.setTextSize(sp);
            b.setAllCaps(false);
            // The open tab's button is fully opaque; the rest are dimmed to 60 %.
            b.setAlpha(i == tab ? 1f : 0.6f);
            int to = i;
            b.setOnClickListener(v -> openPanel(to));
            tabs.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        panelBody.addView(tabs);
        // Made at sp minus 2, though style below sets every non-button text to sp.
        TextView where = text(sp - 2, 0xFFB8C4CC);
        where.setText(Tx.s(R.string.game_tab_n_of_m, tab + 1, tabCount()));
        panelBody.addView(where);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Any tab past the picture and controls tabs builds the overlay rows.
        switch (tab) {
            case TAB_GAME: gameRows(box); break;
            case TAB_PICTURE: pictureRows(box); break;
            case TAB_CONTROLS: controlRows(box); break;
            default: overlayRows(box); break;
        }
        panelBody.addView(box);
        Button close = new Button(this);
        close.setText(Tx.s(R.string.game_close_the_panel_back_to));
        close.setOnClickListener(v -> closePanel());
        panelBody.addView(close);
        // Applied after all rows exist, so every plain TextView gets white text at sp; buttons,
        // check boxes and radio buttons keep their own look.
        style(panelBody, sp);

        panel.setVisibility(View.VISIBLE);
        panel.requestLayout();
        // Pad hints appear only with a pad connected; closePanel clears them.
        if (gamepadConnected())
            hints.set(new String[] {"L R", Tx.s(R.string.common_tab)},
                    new String[] {"A", Tx.s(R.string.hint_select)},
                    new String[] {"B", Tx.s(R.string.hint_back)});
        // Focus starts on the open tab's button, so a pad can move from there.
        tabs.getChildAt(tab).requestFocus();
    }

    /** The panel's rows in the panel's look: light text at the chosen size. */
    private void style(View v, float sp) {
        // CheckBox and RadioButton are Buttons too, so only plain TextViews are changed; the walk
        // goes down every ViewGroup.
        if (v instanceof TextView t && !(v instanceof Button)) {
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(sp);
        }
        if (v instanceof android.view.ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) style(g.getChildAt(i), sp);
    }

    private void closePanel() {
        // Closing hides the panel, clears the hints and gives key focus back to root for the game.
        panel.setVisibility(View.GONE);
        hints.set();
        requestFocus();
    }

    /**
     * Returns the view so a caller can change its text later, as the size slider does.
     */
    private TextView heading(LinearLayout box, String title) {
        TextView t = new TextView(this);
        t.setText(title);
        t.setPadding(0, dp(14), 0, dp(2));
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        box.addView(t);
        return t;
    }

    private CheckBox check(LinearLayout box, String title, boolean on,
                           android.widget.CompoundButton.OnCheckedChangeListener change) {
        // The value is set before the listener, so building the row saves nothing.
        CheckBox c = new CheckBox(this);
        c.setText(title);
        c.setChecked(on);
        c.setOnCheckedChangeListener(change);
        box.addView(c);
        return c;
    }

    private RadioGroup choice(LinearLayout box, String[] labels, int checked, java.util.function.IntConsumer pick) {
        // Buttons get ids 5000 + i so the listener can turn the id back into the index; with 3
        // labels, picking the second gives id 5001 and index 1.
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setId(5000 + i);
            r.setText(labels[i]);
            g.addView(r);
        }
        // A negative index checks nothing; checking before the listener is set keeps the opening
        // of the panel from saving the value again.
        if (checked >= 0) g.check(5000 + checked);
        g.setOnCheckedChangeListener((gr, id) -> pick.accept(id - 5000));
        box.addView(g);
        return g;
    }

    /** The game tab: pause and stop, speed, cheats and the shader layer's line. */
    private void gameRows(LinearLayout box) {
        heading(box, name);
        // The button flips between pausing and going back. Pausing sends LIFE_PAUSED and rebuilds
        // the game tab so the label changes; going back resumes through playOn and closes the
        // panel.
        boolean held = Native.paused() != 0;
        if (!held) box.addView(small(Tx.s(R.string.game_the_game_runs_on_behind)));
        Button pause = new Button(this);
        pause.setText(Tx.s(held ? R.string.game_back_to_the_game : R.string.game_pause_the_game));
        pause.setOnClickListener(v -> {
            if (Native.paused() != 0) {
                playOn();
                closePanel();
            } else {
                Native.lifecycle(LIFE_PAUSED);
                openPanel(TAB_GAME);
            }
        });
        box.addView(pause);
        Button stop = new Button(this);
        stop.setText(Tx.s(R.string.game_stop_the_game));
        // Stopping asks first; stopRun ends the run and finish leaves, and ended will not record
        // the stop again.
        stop.setOnClickListener(v -> new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.game_stop_the_game_2))
                .setMessage(Tx.s(R.string.game_the_game_ends_unsaved_progress))
                .setPositiveButton(Tx.s(R.string.game_stop_the_game), (d, w) -> {
                    stopRun();
                    finish();
                })
                .setNegativeButton(Tx.s(R.string.game_keep_running), null)
                .show());
        box.addView(stop);
        check(box, Tx.s(R.string.game_pause_when_the_game_comes), Prefs.pauseOnReturn(this, titleId),
                (v, on) -> Prefs.pauseOnReturn(this, titleId, on));

        // Shown under the same condition live uses for sending a cap; a pace-limited title lists
        // PACE_CAPS, any other FPS_CAPS. Both store through Prefs.fpsCap and then live sends the
        // stored value.
        if (Prefs.limited(titleId) || !Prefs.ownRate(this, titleId)) {
            heading(box, Tx.s(R.string.common_frame_rate_cap));
            if (Prefs.limited(titleId)) {
                String[] labels = new String[Prefs.PACE_CAPS.length];
                for (int i = 0; i < labels.length; i++) labels[i] = Prefs.paceLabel(Prefs.PACE_CAPS[i]);
                choice(box, labels, indexOf(Prefs.PACE_CAPS, Prefs.paceCap(this, titleId)), i -> {
                            Prefs.fpsCap(this, titleId, Prefs.PACE_CAPS[i]);
                            live();
                        });
            } else {
                String[] labels = new String[Prefs.FPS_CAPS.length];
                for (int i = 0; i < labels.length; i++) labels[i] = MainActivity.capLabel(Prefs.FPS_CAPS[i]);
                choice(box, labels, indexOf(Prefs.FPS_CAPS, Prefs.fpsCap(this, titleId)), i -> {
                    Prefs.fpsCap(this, titleId, Prefs.FPS_CAPS[i]);
                    live();
                });
            }
            // The host's own word on the cap, shown only when it gives one.
            String status = Native.fpsCapStatus();
            if (status != null && !status.isEmpty()) box.addView(small(status));
        }
        // Each switch here stores the setting and sends it to the host at once.
        if (Prefs.steps(titleId)) {
            check(box, Tx.s(R.string.game_hold_60_fps_never_drop), Prefs.hold60(this, titleId), (v, on) -> {
                Prefs.hold60(this, titleId, on);
                Native.hold60Set(on);
            });
            box.addView(small(Prefs.HOLD60_TEXT()));
        }
        if (Prefs.fullSpeed(titleId))
            check(box, Tx.s(R.string.game_full_game_speed_at_low), Prefs.decouple(this, titleId), (v, on) -> {
                Prefs.decouple(this, titleId, on);
                Native.decoupleSet(on);
            });
        if (Prefs.drsGame(titleId)) {
            heading(box, Tx.s(R.string.common_dynamic_resolution));
            // The stored DRS step is the row's index, and its pair goes to the host right away.
            choice(box, Prefs.DRS_NAMES, Prefs.drs(this, titleId), i -> {
                Prefs.drs(this, titleId, i);
                Native.drsSet(Prefs.DRS[i][0], Prefs.DRS[i][1]);
            });
        }
        // Cheats.panel decides from the title's support, the player's switch and this run's
        // installed entries which rows to show; imported cheats get Cheats.SUFFIX.
        List<Cheats.Entry> cheats = Cheats.panel(Prefs.cheatsGame(titleId), Prefs.cheats(this, titleId), cheatEntries);
        if (!cheats.isEmpty()) {
            heading(box, Tx.s(R.string.cheats_title));
            Set<String> on = Prefs.cheatsOn(this, titleId);
            for (Cheats.Entry c : cheats)
                check(box, c.name + (c.imported() ? Cheats.SUFFIX : ""), on.contains(c.key), (v, now) -> {
                    Prefs.cheatOn(this, titleId, c.key, now);
                    Native.cheatSet(c.key, now);
                });
        }
        // The watcher's current counts, with the number still to verify when above 0.
        if (layerWatch != null)
            box.addView(small(LayerStatus.panelLine(true, false, layerWatch.built(), layerWatch.pending(),
                    layerWatch.pausedReason(), layerWatch.gaveUp())
                    + (layerWatch.verifying() > 0 ? " · " + layerWatch.verifying() + " to verify" : "")));
    }

    /**
     * Returns -1 when absent, which leaves the choice with nothing checked.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) if (values[i] == value) return i;
        return -1;
    }

    private TextView small(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setAlpha(0.75f);
        return t;
    }

    /** The picture tab: fit or stretch, size, place, resolution, upscaler and frame generation. */
    private void pictureRows(LinearLayout box) {
        heading(box, Tx.s(R.string.common_display));
        // Index 1 is stretch; the change goes to the touch controls, which lay out around the
        // picture.
        choice(box, new String[] {Tx.s(R.string.game_fit), Tx.s(R.string.game_stretch)},
                Prefs.stretch(this, titleId) ? 1 : 0, i -> {
                    Prefs.stretch(this, titleId, i == 1);
                    touch.setPicture(i == 1, Prefs.pictureSize(this, titleId));
                });
        TextView size = heading(box, Tx.s(R.string.game_size) + ": " + Prefs.pictureSize(this, titleId) + " %");
        SeekBar bar = new SeekBar(this);
        // The slider's 0 to 10 steps stand for 50 to 100 % in fives: step 6 is 80 %, and 80 %
        // opens at (80 - 50) / 5 = 6. A stored 82 also opens at step 6 through integer division.
        bar.setMax(10);
        bar.setProgress((Prefs.pictureSize(this, titleId) - 50) / 5);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int value, boolean user) {
                // The progress was set before this listener was added, so only a slider moved
                // afterwards rewrites the size.
                Prefs.pictureSize(GameActivity.this, titleId, 50 + value * 5);
                size.setText(Tx.s(R.string.game_size) + ": " + Prefs.pictureSize(GameActivity.this, titleId) + " %");
                touch.setPicture(Prefs.stretch(GameActivity.this, titleId), Prefs.pictureSize(GameActivity.this, titleId));
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        box.addView(bar);
        touch.positionRows(this, box);
        // Picking an output keeps the current percent and quality; renderLive gives the three
        // values for the host, or null when nothing can change while running.
        if (profile != null && profile.renderCfg()) {
            heading(box, Tx.s(R.string.common_resolution));
            String[] outs = profile.renderOutputs();
            Profile.Render now = Prefs.render(this, profile, titleId);
            choice(box, outs, java.util.Arrays.asList(outs).indexOf(now.out), i -> {
                Profile.Render before = Prefs.render(this, profile, titleId);
                Profile.Render after = profile.renderSetting(outs[i], before.pct, before.quality ? 1 : 0);
                Prefs.render(this, titleId, after);
                int[] change = profile.renderLive(before, after);
                if (change != null) Native.renderSet(change[0], change[1], change[2]);
            });
        } else if (profile != null && profile.resolutionLive()) {
            heading(box, Tx.s(R.string.common_resolution));
            choice(box, Prefs.WINDOW_SHORT, indexOf(Prefs.WINDOWS, Prefs.gameWindow(this, titleId)), i -> {
                Prefs.gameWindow(this, titleId, Prefs.WINDOWS[i]);
                int[] change = profile.resolutionLive(Prefs.startWindow(this, titleId));
                if (change != null) Native.graphicsSet(change);
            });
        }
        if (GameUpscaler.shown(this, titleId)) {
            GameUpscaler.rows(this, titleId, box);
            GameUpscaler.screenRows(this, titleId, box);
        }
        // Lsfg.rows returns its status line, which shows the host's frame generation status
        // instead whenever the host gives one.
        TextView status = Lsfg.rows(this, box, Lsfg.note, () -> Lsfg.push(this));
        String now = Native.frameGenStatus();
        if (now != null && !now.isEmpty()) status.setText(now);
    }

    /**
     * -1 when the value is not in the array.
     */
    private int indexOf(String[] values, String value) {
        return java.util.Arrays.asList(values).indexOf(value);
    }

    /** The controls tab: the on-screen controls, rumble and the companion screen. */
    private void controlRows(LinearLayout box) {
        heading(box, Tx.s(R.string.common_on_screen_controls));
        touch.controlRows(this, box);
        // The setting is saved as the title's own; turning it on starts rumble (its result
        // unchecked) and unmutes it, turning it off mutes it.
        check(box, Tx.s(R.string.game_rumble_the_game_s_vibration), Prefs.rumble(this, titleId), (v, on) -> {
            Prefs.rumbleOwn(this, titleId, on);
            if (on) rumble.start();
            rumble.mute(!on);
        });
        heading(box, Tx.s(R.string.game_panel));
        box.addView(small(padOpenText()));
        // The same labels serve the panel's width and its text size; each pick saves the step and
        // rebuilds this tab so the change shows at once.
        String[] looks = Tx.arr(R.array.arr_panel_look);
        box.addView(small(Tx.s(R.string.game_size)));
        choice(box, looks, Prefs.panelSize(this), i -> {
            Prefs.panelSize(this, i);
            openPanel(TAB_CONTROLS);
        });
        box.addView(small(Tx.s(R.string.game_text_size)));
        choice(box, looks, Prefs.panelText(this), i -> {
            Prefs.panelText(this, i);
            openPanel(TAB_CONTROLS);
        });
        // Toggling the companion's drawer closes the panel.
        if (companion != null)
            check(box, Tx.s(R.string.game_companion_drawer), companion.isDrawerOpen(), (v, on) -> {
                companion.setDrawerOpen(on);
                closePanel();
            });
    }

    /** The overlay tab: the overlay's lines, and the clean picture. */
    private void overlayRows(LinearLayout box) {
        // Clean mode hides the touch controls' extras, the layer label and the notice at once;
        // tick hides the overlay and log on its next run, and the label and notice stay hidden
        // until they are next shown.
        check(box, Tx.s(R.string.game_hide_everything_clean_picture), Prefs.clean(this), (v, on) -> {
            Prefs.clean(this, on);
            touch.setClean(on);
            if (on) {
                layerText.setVisibility(View.GONE);
                notice.setVisibility(View.GONE);
            }
        });
        Overlay.rows(this, box, null);
        // tick reads this setting every second, so the overlay moves between screens within a
        // second.
        if (companion != null)
            check(box, Tx.s(R.string.game_overlay_second_screen), Prefs.overlayOnSecondScreen(this),
                    (v, on) -> Prefs.overlayOnSecondScreen(this, on));
    }
}
