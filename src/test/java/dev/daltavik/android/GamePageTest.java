/*
 * Robolectric tests of a game's page, opened by tapping its card, in landscape. They check that
 * rows chosen there reach the next launch's environment. The tests cover the upscaler choice and
 * its dependent FSR row, R1 and L1 switching tabs, returning to the profile's recommendation, and
 * a per-game advanced switch. Pages supplies the page, row and dialog helpers and play; endRun
 * after each test ends any run play started.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A game's page as a tap on its card opens it, and what its rows change for the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class GamePageTest {

    @After
    public void after() throws InterruptedException {
        endRun();
    }

    @Test
    public void aSettingChangedOnThePageIsCarriedByTheLaunch() throws Exception {
        MainActivity a = gamePage();
        // The page opens on Performance.
        assertNotNull(find(top(a), Tx.s(R.string.game_picture)));
        // Opens the upscaler list and picks its third mode. The launch is later checked for
        // DM_VK_FSR=1 and DM_VK_NDSR=2.
        tap(a, Tx.s(R.string.common_upscaler));
        item(Tx.arr(R.array.arr_upscaler_modes)[2]);
        // The sharpness row only appears once that mode is chosen.
        assertNotNull("FSR's sharpness row follows the upscaler", find(top(a), Tx.s(R.string.common_fsr_sharpness)));
        // R1 steps to the Game tab, L1 back.
        a.onKeyDown(KeyEvent.KEYCODE_BUTTON_R1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        assertNotNull(find(top(a), Tx.s(R.string.game_game_language)));
        a.onKeyDown(KeyEvent.KEYCODE_BUTTON_L1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
        // Tabs are switched back before play, so the launch is checked after switching away and
        // back.
        List<String> env = play(a);
        assertTrue(env.toString(), env.contains("DM_VK_FSR=1"));
        assertTrue(env.contains("DM_VK_NDSR=2"));
    }

    @Test
    public void aChangeFromTheRecommendationIsCustomUntilRecommendedPutsItBack() throws Exception {
        // A profile entry recommending FSR 1 for this title, so the page opens on the
        // recommendation.
        profile(24, "upscaler|fsr1");
        MainActivity a = gamePage();
        assertNotNull(find(top(a), Tx.s(R.string.game_recommended_for_this_phone)));
        assertNotNull(find(top(a), "FSR 1"));
        tap(a, Tx.s(R.string.common_upscaler));
        item(Tx.arr(R.array.arr_upscaler_modes)[1]);
        // Sentence for one changed setting, followed by the hint that Recommended puts it back.
        String differs = Recommend.changedLine(1) + " " + Tx.s(R.string.game_recommended_puts_them_back);
        assertNotNull(find(top(a), differs));
        tap(a, Tx.s(R.string.game_recommended));
        button(AlertDialog.BUTTON_POSITIVE);
        // Confirming Recommended clears the game's own upscaler mode and removes the "changed"
        // line.
        assertFalse(GameUpscaler.ownMode(a, AOI));
        assertNotNull(find(top(a), "FSR 1"));
        assertNull(find(top(a), differs));
    }

    @Test
    public void anAdvancedSwitchSetForTheGameIsCarriedByTheLaunch() throws Exception {
        MainActivity a = gamePage();
        // The switches row may sit under the Advanced tab on this layout, so that tab is tapped
        // only if the row is not on screen.
        if (find(top(a), Tx.s(R.string.game_advanced_switches)) == null) tap(a, Tx.s(R.string.settings_advanced));
        tap(a, Tx.s(R.string.game_advanced_switches));
        assertNotNull(find(top(a), "For Age of Imprisonment only; these win over Settings > Advanced. "
                + "Auto writes nothing. A change applies at the next start."));
        // Typing the name into the first text field narrows the list, and the idle lets the
        // filtered rows appear.
        first(top(a), EditText.class).setText("DM_VK_LAYER");
        idle();
        tap(a, "Off");
        // "Off" is stored as "0" for this game only.
        assertEquals("0", AdvancedSettings.own(a, "DM_VK_LAYER", AOI));
        a.onBackPressed();
        idle();
        // Back closes the editor, and the count line shows one switch set.
        assertNotNull(find(top(a), Tx.n(R.plurals.common_n_set, 1, 1)));
        assertTrue(play(a).contains("DM_VK_LAYER=0"));
    }
}
