/*
 * Robolectric tests of GameActivity started with the extras Play uses, against ShadowNative, which
 * records what the host receives: environment lines, title, arguments, input, settings lines and
 * lifecycle state. Before each test, addGame writes a game folder with romfs, a pack with pack.tsv
 * and an empty patched module, and saves a one-game list. endRun resets ShadowNative, waits for
 * the "nxgame" thread and drains the main looper, so the next launch starts from nothing. play
 * builds the intent from the saved game, and launched polls until the host has an environment.
 * Tests check settings reaching the environment, key and touch forwarding, the touch layout editor
 * with a pad, lifecycle and stop, refusing an unknown title, the overlay and audio focus.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The game screen, started as Play starts it, on the stand-in host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class GameActivityTest {
    /**
     * Title id used throughout: in pack.tsv, the pack folder, the saved game, per-game prefs and
     * the host's title check.
     */
    private static final String AOI = "04003F40232DE000";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Recreated by addGame before each test, and again when a test calls addGame itself.
     */
    private File gameDir, packDir;

    @Before
    public void addGame() throws Exception {
        // Each test is a :game process of its own (ShadowNative's reset lets go of the host).
        ReflectionHelpers.setStaticField(ExitWatch.class, "owned", false);
        // The romfs folder under this game folder is expected later among the host's arguments.
        gameDir = new File(ctx.getExternalFilesDir(null), "games/aoi");
        new File(gameDir, "romfs").mkdirs();
        // The pack folder for AOI comes from AppStorage, so the screen finds the same path the
        // test writes to.
        packDir = AppStorage.pack(ctx, AOI);
        packDir.mkdirs();
        // Tab-separated key/value lines. title_id matches AOI, and modules names main, whose
        // main.patched.bin is created empty on the next line.
        Files.write(new File(packDir, "pack.tsv").toPath(), ("format\t1\ntarget\tandroid\ntitle_id\t" + AOI
                + "\nname\tAoI\nversion\t0\nromfs\tromfs\nmodules\tmain\n").getBytes(StandardCharsets.UTF_8));
        new FileOutputStream(new File(packDir, "main.patched.bin")).close();
        // save replaces the whole list with this one game, so play's get(0) always finds it.
        Game.save(ctx, List.of(new Game(AOI, "Age of Imprisonment", gameDir.getPath(), packDir.getPath())));
    }

    /** The host lets the run go, as when the process ends, and the run's end is seen through. */
    @After
    public void endRun() throws InterruptedException {
        ShadowNative.reset();
        // Waits up to 5 s for each thread named "nxgame", so one test's run cannot reach into the
        // next.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("nxgame")) t.join(5000);
        // Runs main-thread work the run's end posted, such as recording the exit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The name and paths come from the saved game, but titleId is passed separately, so a test can
     * launch an id that has no profile.
     */
    private ActivityController<GameActivity> play(String titleId) {
        Game g = Game.load(ctx).get(0);
        Intent in = new Intent(ctx, GameActivity.class).putExtra("title_id", titleId)
                .putExtra("name", g.name).putExtra("game", g.gameDir).putExtra("pack", g.packDir);
        return Robolectric.buildActivity(GameActivity.class, in).setup();
    }

    /** Waits for the launch to reach the host. */
    private static String[] launched() throws InterruptedException {
        // 20-second deadline, polled every 20 ms, because the launch reaches the host from another
        // thread.
        long until = SystemClock.uptimeMillis() + 20_000;
        while (ShadowNative.env == null && SystemClock.uptimeMillis() < until) Thread.sleep(20);
        // Drains the main looper once the host has its environment, so UI work posted at launch is
        // done before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the launch reaches the host", ShadowNative.env);
        return ShadowNative.env;
    }

    private String runLog() throws Exception {
        // Reads the newest run log LogProvider keeps for AOI, as UTF-8.
        return new String(Files.readAllBytes(LogProvider.newest(ctx, AOI).toPath()), StandardCharsets.UTF_8);
    }

    private static void click(View root, String text) {
        Button b = find(root, text);
        assertNotNull(text, b);
        b.performClick();
        // Idles after the click, so dialogs or state changes the handler posts are already
        // applied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button find(View v, String text) {
        // Depth-first, returning the first Button whose text equals the label. contentEquals also
        // accepts styled text.
        if (v instanceof Button b && text.contentEquals(b.getText())) return b;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                Button b = find(g.getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void launchCarriesTheSettingsIntoTheHost() throws Exception {
        // The per-game language is set before the launch, so the launch must read it.
        Prefs.gameLang(ctx, AOI, "fr");
        ActivityController<GameActivity> run = play(AOI);
        List<String> env = List.of(launched());
        assertTrue(env.contains("DM_LANG=fr"));
        // The lsfg pref is not set in this first run, so the environment carries 0.
        assertTrue(env.contains("DM_LSFG=0"));
        assertEquals(AOI, ShadowNative.title);
        // The host's arguments include the game folder's romfs path written by addGame.
        assertTrue(List.of(ShadowNative.args).contains(new File(gameDir, "romfs").getPath()));
        String log = runLog();
        // The run log mirrors each environment line with a "[host] env" prefix, and the start with
        // the title id.
        assertTrue(log, log.contains("[host] env DM_LANG=fr"));
        assertTrue(log, log.contains("[host] start " + AOI));
        // Ends the first run completely before the next start.
        run.pause().stop().destroy();

        // The next start carries what the settings say then.
        endRun();
        addGame();
        Prefs.gameLang(ctx, AOI, "ja");
        // commit writes the preference synchronously, so the launch below already sees lsfg on.
        Prefs.of(ctx).edit().putBoolean("lsfg", true).commit();
        play(AOI);
        env = List.of(launched());
        assertTrue(env.contains("DM_LANG=ja"));
        // The second environment holds only what the prefs said at that start.
        assertFalse(env.contains("DM_LANG=fr"));
        assertTrue(env.contains("DM_LSFG=1"));
    }

    @Test
    public void keyAndTouchReachTheHost() throws Exception {
        GameActivity game = play(AOI).get();
        launched();
        long now = SystemClock.uptimeMillis();
        // A gamepad-sourced A press, which the screen must report as handled.
        KeyEvent a = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0,
                InputDevice.SOURCE_GAMEPAD);
        assertTrue(game.dispatchKeyEvent(a));
        View root = game.rootView();
        // A touch at the centre of the root view.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                root.getWidth() / 2f, root.getHeight() / 2f, 0);
        game.dispatchTouchEvent(down);
        assertTrue(ShadowNative.input.toString(), ShadowNative.input.contains(
                "key " + KeyEvent.KEYCODE_BUTTON_A + " " + KeyEvent.ACTION_DOWN));
        assertTrue(ShadowNative.input.toString(), ShadowNative.input.stream().anyMatch(
                s -> s.startsWith("touch " + MotionEvent.ACTION_DOWN + " 0 0.5")));
    }

    @Test
    public void aGamepadKeepsTheTouchControlsOffAfterTheLayoutEditor() throws Exception {
        GameActivity game = play(AOI).get();
        launched();
        // The private touch field is read by reflection, so the test drives the same TouchControls
        // the screen uses.
        TouchControls touch = ReflectionHelpers.getField(game, "touch");
        // A pad connects, as the screen's device listener tells it.
        touch.setGamepad(true);
        touch.startEditLayout();
        // The editor's Done.
        ReflectionHelpers.callInstanceMethod(touch, "toolTap", ReflectionHelpers.ClassParameter.from(int.class, 4));
        // The last settings line must still say touch controls are off, so closing the editor does
        // not turn them back on while a pad is there.
        assertEquals("touch controls off", ShadowNative.settings.get(ShadowNative.settings.size() - 1));
    }

    @Test
    public void pausingAndLeavingEndTheRunAsRecorded() throws Exception {
        ActivityController<GameActivity> run = play(AOI);
        GameActivity game = run.get();
        launched();
        // Once the launch reaches the host, the exit record says the run is running.
        assertEquals("running", ExitWatch.read(ctx).get("state"));
        run.pause().stop();
        // Pausing and stopping the activity moves the host to the background state.
        assertEquals(GameActivity.LIFE_BACKGROUND, ShadowNative.state);
        // Back from the background, the game waits paused for a tap (pause on return is on).
        run.restart().resume();
        // A restart then resume lands in the paused state, not running.
        assertEquals(GameActivity.LIFE_PAUSED, ShadowNative.state);

        // Back opens the panel instead of leaving the screen.
        game.onBackPressed();
        assertEquals(View.VISIBLE, game.panelView().getVisibility());
        click(game.panelView(), Tx.s(R.string.game_stop_the_game));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the stop, and the idle lets the finish and exit handling
        // run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        assertEquals(GameActivity.LIFE_EXIT, ShadowNative.state);
        // The exit record and the run log both show that the stop ended the run.
        assertEquals("stopped", ExitWatch.read(ctx).get("state"));
        assertTrue(runLog().contains("[host] lifecycle " + GameActivity.LIFE_EXIT));
    }

    @Test
    public void aTitleWithoutProfileIsRefused() {
        // A title id the profiles do not cover.
        String other = "0100000000010000";
        GameActivity game = play(other).get();
        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = refusal.findViewById(android.R.id.message);
        // The refusal's message is exactly the text Profile.missing gives for that id with null.
        assertEquals(Profile.missing(other, null), message.getText().toString());
        // Null arguments show the host was never started for this id.
        assertNull(ShadowNative.args);
        // Dismissing the refusal, after an idle, finishes the screen.
        refusal.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    /** The stand-in host draws no overlay of its own, so the screen draws it over the picture. */
    @Test
    public void theOverlayShowsOverThePicture() throws Exception {
        GameActivity game = play(AOI).get();
        launched();
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is found as the visible text that contains "fps".
        TextView overlay = shown(game.getWindow().getDecorView(), "fps");
        assertNotNull(overlay);
        // The build tag goes under the lines and the throttle dot keeps its colour.
        assertTrue(overlay.getText().toString().endsWith(Prefs.buildTag(game)));
        // The text must be Spanned and carry at least one ForegroundColorSpan, the colour the
        // file's comment gives to the throttle dot.
        assertTrue(overlay.getText() instanceof android.text.Spanned s
                && s.getSpans(0, s.length(), android.text.style.ForegroundColorSpan.class).length > 0);
    }

    private static TextView shown(View v, String text) {
        // An invisible view hides its whole subtree, so the search does not descend into it.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Matches by substring, unlike the exact Button match in find.
        if (v instanceof TextView t && t.getText().toString().contains(text)) return t;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = shown(g.getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    @Test
    public void soundLostToAnotherAppIsAskedForAgainOnReturn() throws Exception {
        ActivityController<GameActivity> run = play(AOI);
        launched();
        android.media.AudioManager am = run.get().getSystemService(android.media.AudioManager.class);
        // Robolectric's AudioManager shadow keeps the last focus request, so the test gets the
        // listener the screen registered.
        android.media.AudioFocusRequest asked = shadowOf(am).getLastAudioFocusRequest().audioFocusRequest;
        // Calls the listener directly with AUDIOFOCUS_LOSS, as if another app took the sound.
        asked.getOnAudioFocusChangeListener().onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("audio interrupted", ShadowNative.settings.get(ShadowNative.settings.size() - 1));
        // On resume the screen asks for focus again, and the last settings line turns back to
        // audio on.
        run.pause().resume();
        assertEquals("audio on", ShadowNative.settings.get(ShadowNative.settings.size() - 1));
    }
}
