/*
 * Walks the players page from Home through one player's whole life: added, left unnamed, renamed,
 * given a picture, made the default and removed. It taps labels through the shared page helpers,
 * fills the name field found by name, and checks the result through Users and UsersUi. Leaving a
 * player's editor with Back is what saves or refuses the name.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The players page, from the player button on Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class UsersTest {

    private static EditText name(MainActivity a) {
        // Returns the first EditText on the top screen, the name field of the open editor.
        return first(top(a), EditText.class);
    }

    @Test
    public void aPlayerAddedRenamedPicturedMadeDefaultAndRemoved() throws Exception {
        MainActivity a = home();
        tap(a, Tx.s(R.string.common_users));
        tap(a, Tx.s(R.string.settings_add_user));
        // The new player is at index 1, after the first player, and starts with the default name.
        Users.User added = Users.list(a).get(1);
        assertEquals(Tx.s(R.string.settings_new_player), added.name);

        // An empty name is refused and the one before kept; a name typed is kept on leaving.
        name(a).setText("  ");
        // Back tries to save the blank name; it is refused with a toast and the default name
        // stays.
        a.onBackPressed();
        idle();
        assertEquals(Tx.s(R.string.settings_a_user_needs_a_name), ShadowToast.getTextOfLatestToast());
        assertEquals(Tx.s(R.string.settings_new_player), Users.list(a).get(1).name);
        // Edit row 1 belongs to the added player; row 0 is the first player.
        all(top(a), Tx.s(R.string.settings_edit_player)).get(1).performClick();
        idle();
        name(a).setText("Mia");
        tap(a, Tx.s(R.string.settings_choose_a_picture));
        File png = new File(a.getCacheDir(), "mia.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 600 by 400 PNG goes through the picker, and the player then has a photo, with an
            // option to go back to an icon.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picked(a, Uri.fromFile(png));
        assertNotNull(UsersUi.photo(a, added.uid));
        assertNotNull(find(top(a), Tx.s(R.string.settings_use_an_icon_instead)));
        a.onBackPressed();
        idle();
        assertEquals("Mia", Users.list(a).get(1).name);

        // A tap on a face makes that player the one games start with.
        tap(a, "Mia");
        assertEquals(added.uid, Users.defaultUid(a));
        // The summary counts 2 players and names Mia as the one games start with.
        assertEquals(Tx.s(R.string.settings_n_users_games_start_with, 2, "Mia"), UsersUi.summary(a));

        all(top(a), Tx.s(R.string.settings_edit_player)).get(1).performClick();
        idle();
        tap(a, Tx.s(R.string.common_remove));
        button(AlertDialog.BUTTON_POSITIVE);
        List<Users.User> left = Users.list(a);
        assertEquals(1, left.size());
        // Removing the default player makes the first player the default again, and one edit row
        // remains.
        assertEquals(Users.FIRST, Users.defaultUid(a));
        assertTrue(all(top(a), Tx.s(R.string.settings_edit_player)).size() == 1);
    }
}
