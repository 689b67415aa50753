/*
 * Checks the behaviour of the shared view pieces in Ui, and of two dialogs, on which other screens
 * depend. Each test builds the pieces on a bare Activity, drives them with clicks or setters, and
 * reads back selection, visibility, text, colours and focus. The button test judges readability
 * with the WCAG contrast formula in contrast and luminance. The dialog focus test shows that
 * gamepad users land on an answer while touch users keep touch mode. No state carries between
 * tests beyond the Activity that setUp makes.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;

/** The rules the view pieces hold that their callers lean on. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private Activity a;

    @Before
    public void setUp() {
        // A plain Activity is enough as a Context and window host; no app screen is needed for
        // these pieces.
        a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void segmentedCallsBackOnATapButNotOnSelect() {
        List<Integer> picks = new ArrayList<>();
        // picks records every callback index, so an empty list proves that a call made no
        // callback.
        Ui.Segmented seg = new Ui.Segmented(a, new String[] {"Recommended", "Custom"}, 0, picks::add);
        LinearLayout strip = seg;
        // GameSettings puts Custom back with select(1) from a cancelled confirm; that must not ask again.
        seg.select(1);
        assertEquals(List.of(), picks);
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // A user tap does call back, with the tapped index, and moves the selection.
        strip.getChildAt(0).performClick();
        assertEquals(List.of(0), picks);
        assertTrue(strip.getChildAt(0).isSelected());
    }

    @Test
    public void settingRowFollowsItsSwitch() {
        List<Boolean> heard = new ArrayList<>();
        Ui.Setting s = new Ui.Setting(a, "🎯", "Hold 60 FPS", null)
                .toggle(a, false, (v, on) -> heard.add(on)).says("Never drops", "Drops to 30");
        assertEquals("Drops to 30", s.value.getText().toString());
        // A tap on the row flips the switch; a switch set in code tells the listener too.
        s.view.performClick();
        assertTrue(s.toggle.isChecked());
        assertEquals("Never drops", s.value.getText().toString());
        // Setting the switch in code reaches the listener too, giving the second entry, false.
        s.toggle.setChecked(false);
        assertEquals(List.of(true, false), heard);
        // A locked switch (an option forced on by another) is not flipped by a tap on its row.
        s.toggle.setEnabled(false);
        s.view.performClick();
        assertFalse(s.toggle.isChecked());
        // Repainted tags replace each other and null takes them away; note(null) hides the note.
        LinearLayout head = (LinearLayout) s.title.getParent();
        s.tag(a, "Changed", true).tag(a, "Recommended", false);
        // The head holds the title plus at most one tag, so two tags in a row leave 2 children and
        // a null tag leaves only the title.
        assertEquals(2, head.getChildCount());
        s.tag(a, null, false).note(null);
        assertEquals(1, head.getChildCount());
        assertEquals(View.GONE, s.note.getVisibility());
    }

    @Test
    public void containersStartEmptyAndHoldOnlyTheirRows() {
        LinearLayout list = Ui.listCard(a);
        assertEquals(0, Ui.card(a).getChildCount());
        assertEquals(0, list.getChildCount());
        // One row with a value and a chevron and one plain row; neither must add separator views.
        list.addView(new Ui.Setting(a, "⏱️", "Frame rate cap", v -> {}).value("30").chevron(a).view);
        list.addView(new Ui.Setting(a, "🏃", "Full speed", null).view);
        // GameSettings counts and indexes the rows: the lines between them are drawn, not added.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void detailsHideWhenEmptyAndOpenOnTap() {
        // Built with empty text, the whole block is hidden.
        Ui.Details d = Ui.details(a, "");
        assertEquals(View.GONE, d.getVisibility());
        d.set("error: code 7");
        assertEquals(View.VISIBLE, d.getVisibility());
        // Child 0 is the tappable header and child 1 the text box, which stays closed after set
        // until the header is tapped.
        View box = d.getChildAt(1);
        assertEquals(View.GONE, box.getVisibility());
        d.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        // Setting empty text hides the block again.
        d.set("");
        assertEquals(View.GONE, d.getVisibility());
    }

    @Test
    public void tileShowsTheInitialAndKeepsItHiddenUnderAnIcon() {
        // The first non-blank character is uppercased, so " zelda" gives "Z"; blank input falls
        // back to "?".
        assertEquals("Z", Ui.tile(a, " zelda", 40).getText().toString());
        assertEquals("?", Ui.tile(a, "  ", 40).getText().toString());
        // The surrogate pair of a leading emoji is kept whole rather than cut to one char.
        assertEquals("\uD83C\uDF4C", Ui.tile(a, "\uD83C\uDF4C banana", 40).getText().toString());
        TextView tile = Ui.tile(a, "", 52);
        // The tile carries LinearLayout params, so callers can add it straight into a LinearLayout
        // row.
        assertTrue(tile.getLayoutParams() instanceof LinearLayout.LayoutParams);
        Ui.tileIcon(tile, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Ondevice sets the initial on every show, also after the icon came.
        tile.setText("B");
        // With an icon set, even text set later stays transparent, so the initial never shows over
        // the picture.
        assertEquals(Color.TRANSPARENT, tile.getCurrentTextColor());
        assertTrue(tile.getBackground() instanceof BitmapDrawable);
        // A null icon brings the initial's colour back.
        Ui.tileIcon(tile, null);
        assertEquals(Ui.col(a, R.color.bn_on_banana), tile.getCurrentTextColor());
    }

    @Test
    public void everyButtonKindReadsOnItsFillAndTheKindsDiffer() {
        int card = Ui.col(a, R.color.bn_card);
        List<String> looks = new ArrayList<>();
        for (Ui.Kind kind : Ui.Kind.values()) {
            Button b = Ui.button(a, "Go", kind, v -> {});
            // Layer 0 of the ripple is a state list, and its current state is the plain shape
            // whose fill is read.
            StateListDrawable states = (StateListDrawable) ((RippleDrawable) b.getBackground()).getDrawable(0);
            GradientDrawable shape = (GradientDrawable) states.getCurrent();
            int fill = shape.getColor().getDefaultColor();
            // A transparent fill shows the card behind it, so the ink is measured against the card
            // colour instead.
            int under = Color.alpha(fill) == 0 ? card : fill;
            int ink = b.getCurrentTextColor();
            // 4.5 is the WCAG AA ratio for normal text.
            assertTrue(kind + " contrast", contrast(ink, under) >= 4.5);
            // The key adds whether the kind is SOFT, so SOFT may share colours with another kind
            // and still count as distinct.
            looks.add(fill + "/" + ink + "/" + (kind == Ui.Kind.SOFT));
            b.setEnabled(false);
            // Disabling has to change the ink, so a disabled button looks different.
            assertNotEquals(kind + " disabled", ink, b.getCurrentTextColor());
        }
        // Any two kinds with the same key would lower the count below the number of kinds.
        assertEquals(Ui.Kind.values().length, looks.stream().distinct().count());
    }

    @Test
    public void aPadStartsOnTheDialogsAnswer() {
        // Without a pad the dialog stays as touch left it.
        ((android.app.Instrumentation) org.robolectric.util.ReflectionHelpers.getField(
                org.robolectric.RuntimeEnvironment.getActivityThread(), "mInstrumentation")).setInTouchMode(true);
        // With touch mode forced on through the instrumentation, the driver list dialog must keep
        // it.
        GpuDriver.dialog(a, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.getWindow().getDecorView().isInTouchMode());
        list.dismiss();

        // Registering a device with the gamepad source switches the dialog to start focused for a
        // pad.
        shadowOf(a.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
                .setId(7).setName("pad").setSources(InputDevice.SOURCE_GAMEPAD).build());
        GpuDriver.dialog(a, 1);
        shadowOf(Looper.getMainLooper()).idle();
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = list.getListView();
        assertSame(rows, list.getCurrentFocus());
        // The focused row is the checked one, so a pad user starts on the current answer.
        assertEquals(rows.getCheckedItemPosition(), rows.getSelectedItemPosition());
        list.dismiss();

        // A dialog of the caller's own view starts on the first thing in it to press.
        StepSlider.dialog(a, "Sharpness", "", new String[] {"0", "1", "2"}, 1, null, null, null,
                true, v -> {}, () -> {});
        shadowOf(Looper.getMainLooper()).idle();
        // A dialog built from the caller's own view puts focus on its first focusable control,
        // here the slider.
        assertTrue(ShadowDialog.getLatestDialog().getCurrentFocus() instanceof SeekBar);
    }

    /** WCAG contrast of two opaque colours. */
    private static double contrast(int x, int y) {
        // The lighter colour goes on top, so the ratio is at least 1; black against white gives (1
        // + 0.05) / (0 + 0.05) = 21.
        double lx = luminance(x), ly = luminance(y);
        return (Math.max(lx, ly) + 0.05) / (Math.min(lx, ly) + 0.05);
    }

    private static double luminance(int c) {
        // Each sRGB channel is scaled to 0..1 and linearised below; alpha is ignored, so both
        // colours have to be opaque.
        double[] v = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++)
            v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        // Weights the linear channels by how strongly each one adds to perceived brightness; they
        // sum to 1, so white is 1 and black is 0.
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }
}
