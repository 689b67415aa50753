/*
 * Opens the settings page from Home, as the launcher would, and drives each part through its
 * views. It covers the theme pick and the night mode it sets, an Advanced switch for every game,
 * the readiness check with its driver fix, and the graphics self-test. It also covers the button
 * mapping from a game's page and the adb control warning. The helpers at the end find views by
 * walking the visible tree, press the nearest clickable ancestor of a label, and idle the main
 * looper after each step so posted work runs before the next assertion.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** The app's settings page and what it opens, from the Home screen as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SettingsTest {
    /**
     * Title id that the Advanced and mapping values are read back under.
     */
    private static final String ID = "04003F40232DE000";
    /**
     * The Robolectric application, used by every test for prefs, storage and system services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // Adds an external storage folder and makes binding PackService fail, so Home starts
        // without that service.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, PackService.class));
    }

    /** Home, then its settings button. */
    private MainActivity settings() {
        // setup() takes the activity through create, start and resume; the settings button is then
        // found by its content description, not its text.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        click(find(root(a), v -> Tx.s(R.string.home_settings).contentEquals(v.getContentDescription() + "")));
        return a;
    }

    @Test
    public void themePickedAppliesTheNightMode() {
        MainActivity a = settings();
        row(root(a), Tx.s(R.string.settings_theme));
        // Picks item 1 of the theme list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Theme 1 is stored, turns night mode off for the app, and its name then shows on the row.
        assertEquals(1, Prefs.theme(app));
        assertEquals(UiModeManager.MODE_NIGHT_NO,
                shadowOf(app.getSystemService(UiModeManager.class)).getApplicationNightMode());
        assertNotNull(text(root(a), Tx.arr(R.array.arr_theme)[1]));
    }

    @Test
    public void advancedSwitchForEveryGameReachesTheGame() {
        MainActivity a = settings();
        row(root(a), Tx.s(R.string.settings_advanced));
        ((TextView) find(root(a), v -> v instanceof android.widget.EditText)).setText("stall");
        click(text(root(a), "60 s"));
        // The lines read for ID carry the value set on the all-games page.
        assertTrue(AdvancedSettings.lines(app, ID, Collections.emptySet()).contains("DM_WATCH_STALL=60"));
    }

    @Test
    public void advancedPageListsThePlayerRowsWithoutASearch() {
        MainActivity a = settings();
        row(root(a), Tx.s(R.string.settings_advanced));
        // Both rows show with no search text typed.
        assertNotNull(text(root(a), "Build shaders while playing"));
        assertNotNull(text(root(a), "Stall watchdog"));
    }

    @Test
    public void readinessRowsAndTheirDriverFix() throws Exception {
        MainActivity a = settings();
        row(root(a), Tx.s(R.string.common_readiness_check));
        // The row starts ReadinessActivity for a result, and the test builds that activity from
        // the same intent.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        ReadinessActivity r = Robolectric.buildActivity(ReadinessActivity.class, asked).setup().get();
        // The stand-in host has no Vulkan driver: the GPU row fails and offers a driver.
        View fix = await(() -> text(root(r), "Pick a GPU driver"));
        assertNotNull(text(root(r), Tx.s(R.string.ready_gpu_and_driver)));
        assertNotNull(text(root(r), Tx.s(R.string.ready_phone)));
        assertEquals(Tx.s(R.string.ready_not_ready), ((TextView) text(root(r), Tx.s(R.string.ready_not_ready))).getText());
        click(fix);
        // Tapping the fix finishes with FIX_DRIVER; feeding that result back to Home brings up the
        // driver picker.
        assertEquals(ReadinessActivity.FIX_DRIVER, shadowOf(r).getResultCode());
        shadowOf(a).receiveResult(asked, ReadinessActivity.FIX_DRIVER, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The driver picker, over the settings page.
        assertEquals(Tx.s(R.string.game_gpu_driver_takes_effect_at),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void selftestPostsItsFramesAndPasses() throws Exception {
        MainActivity a = settings();
        row(root(a), Tx.s(R.string.settings_graphics_self_test));
        // The self-test row starts SelftestActivity, which is built from the started intent.
        SelftestActivity s = Robolectric.buildActivity(SelftestActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        // The window's surface comes, as the system hands it over.
        SurfaceView view = (SurfaceView) find(root(s), v -> v instanceof SurfaceView);
        // A Surface over a SurfaceTexture, handed out by a proxy holder whose getSurface returns
        // it and whose other methods return null.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, args) -> m.getName().equals("getSurface") ? surface : null);
        // Calls surfaceCreated on every callback the view registered, as the system does when the
        // window gets its surface.
        for (SurfaceHolder.Callback c : ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view))
                .getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        // The pass text with argument 0 must show, and then the newest selftest log must report
        // 600 frames posted.
        assertNotNull(await(() -> text(root(s), Tx.s(R.string.ready_selftest_pass, 0))));
        File log = LogProvider.newest(s, "selftest");
        assertTrue(new String(java.nio.file.Files.readAllBytes(log.toPath())).contains("600 frames posted"));
    }

    @Test
    public void buttonMappingSavedFromTheGamePage() throws Exception {
        // Puts a game on the list before Home starts, so its row can be tapped.
        Game.put(app, new Game(ID, "Mapped Game", new File(app.getFilesDir(), "dump").getPath(),
                new File(app.getFilesDir(), "pack").getPath()));
        MainActivity a = settings();
        // Back leaves settings for Home, where the game's row shows.
        a.onBackPressed();
        row(root(a), "Mapped Game");
        click(text(root(a), Tx.s(R.string.game_game)));
        row(root(a), Tx.s(R.string.common_button_mapping));
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View rows = editor.getWindow().getDecorView();
        // Gives Switch A the controller's B, which leaves B unmapped until the next press.
        press(rows, "A", KeyEvent.KEYCODE_BUTTON_B);
        // B no longer presses B until another button is given to it.
        assertNotNull(text(rows, Tx.s(R.string.game_controller_colon) + Tx.s(R.string.game_none)));
        press(rows, "B", KeyEvent.KEYCODE_BUTTON_A);
        click(editor.getButton(AlertDialog.BUTTON_POSITIVE));
        // Read as the game screen reads it: the controller's B gives the game A, its A gives B.
        assertEquals("97:96,96:97", Prefs.padMap(app, ID));
        assertNotNull(text(root(a), "A ← B, B ← A"));
    }

    @Test
    public void adbControlIsOnOnlyOnceItsWarningIsAccepted() {
        MainActivity a = settings();
        row(root(a), Tx.s(R.string.settings_adb_control_debug));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Tx.s(R.string.settings_adb_control_warning), shadowOf(ask).getMessage().toString());
        // The switch stays off until the warning's positive button is pressed.
        assertFalse(Prefs.adbControl(app));
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Prefs.adbControl(app));
    }

    /** In the mapping editor: a Switch button's row, then a controller button pressed for it. */
    private static void press(View editor, String button, int code) {
        // Pressing the row opens a waiting dialog that takes the next key.
        row(editor, button);
        Dialog wait = ShadowDialog.getLatestDialog();
        // Both down and up are sent, as in a real press, and then the looper runs what they
        // posted.
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- finding and pressing what is on the screen

    private static View root(Activity a) {
        // Idles first, so views posted by the last step are in the tree before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getWindow().getDecorView();
    }

    private static View find(View v, java.util.function.Predicate<View> p) {
        // Searches depth first, skipping any view that is not VISIBLE together with its children,
        // and returns the first match in child order, or null.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View hit = find(g.getChildAt(i), p);
            if (hit != null) return hit;
        }
        return null;
    }

    private static View text(View root, String s) {
        // Matches the whole text exactly.
        return find(root, v -> v instanceof TextView t && t.getText().toString().equals(s));
    }

    /** Presses the settings row that carries this title. */
    private static void row(View root, String title) {
        View v = text(root, title);
        while (!v.isClickable()) v = (View) v.getParent();
        click(v);
    }

    private static void click(View v) {
        // A missing view fails here with an assertion rather than later.
        assertNotNull(v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T await(Supplier<T> what) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, idling the looper between tries. It then
        // returns the last read, which may be null.
        for (int i = 0; i < 250 && what.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return what.get();
    }
}
