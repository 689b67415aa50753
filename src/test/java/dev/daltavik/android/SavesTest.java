/*
 * Drives the Saves tab of a game's page through the shared page helpers. It backs a save up to a
 * picked zip, restores it from the listed backup, and imports the zip again. It then checks that a
 * file holding no save, or a zip cut short, leaves the save as it was. It also checks that a save
 * in the old place is copied into the app on play. After each tap, the test waits until the save
 * file holds the expected text and SaveUi is no longer busy.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Saves tab of a game's page: back up as a zip, restore from the backup, import the zip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class SavesTest {

    /**
     * Creates missing parent folders first, so slot paths in new folders can be written.
     */
    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void backUpRestoreAndImportASave() throws Exception {
        MainActivity a = gamePage();
        // The save sits under the app's save folder for AOI; each step writes slot0/progress.bin
        // and reads it back.
        File slot = new File(AppStorage.save(a, AOI), "slot0/progress.bin");
        write(slot, "chapter 3");
        tap(a, Tx.s(R.string.game_saves));

        // Back up: the zip goes where the user picks.
        tap(a, Tx.s(R.string.home_back_up_saves));
        // The zip is kept in the cache folder so the restore and import below can reuse it.
        File zip = new File(a.getCacheDir(), "aoi-save.zip");
        picked(a, Uri.fromFile(zip));
        until(() -> find(top(a), Tx.s(R.string.game_saves_backed_up)));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(zip.length() > 0);

        // Restore: the backup is listed; the current save is kept aside first.
        write(slot, "chapter 4");
        tap(a, Tx.s(R.string.home_restore_saves));
        // Picks the first listed backup, then confirms it.
        Shadows.shadowOf(dialog()).clickOnItem(0);
        idle();
        button(AlertDialog.BUTTON_POSITIVE);
        // A read that throws midway counts as not done yet, and the wait goes on.
        until(() -> { try { return read(slot).equals("chapter 3") && !SaveUi.busy(AOI); } catch (Exception e) { return false; } });

        // Import the exported zip over a later save.
        write(slot, "chapter 5");
        tap(a, Tx.s(R.string.home_import_save));
        item(Tx.s(R.string.game_a_zip_from_back_up));
        picked(a, Uri.fromFile(zip));
        // Waits for the confirm dialog that offers to restore before pressing its button.
        until(() -> dialog() != null && dialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
                && find(top(a), Tx.s(R.string.game_restore)) != null);
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> { try { return read(slot).equals("chapter 3") && !SaveUi.busy(AOI); } catch (Exception e) { return false; } });
    }

    @Test
    public void aFileThatHoldsNoSaveIsNotImported() throws Exception {
        MainActivity a = gamePage();
        File slot = new File(AppStorage.save(a, AOI), "slot0/progress.bin");
        write(slot, "chapter 3");
        File notes = new File(a.getCacheDir(), "notes.zip");
        // A text file given a .zip name.
        write(notes, "not a zip");
        tap(a, Tx.s(R.string.game_saves));
        tap(a, Tx.s(R.string.home_import_save));
        item(Tx.s(R.string.game_a_zip_from_back_up));
        picked(a, Uri.fromFile(notes));
        assertNotNull(until(() -> find(top(a), Tx.s(R.string.game_zip_not_a_save))));
        // The refused import leaves chapter 3 untouched.
        assertEquals("chapter 3", read(slot));

        // A zip cut short, whose reader fails without a message, is refused the same way.
        button(AlertDialog.BUTTON_POSITIVE);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(whole)) {
            z.putNextEntry(new ZipEntry("slot0/progress.bin"));
            z.write("chapter 9".getBytes(StandardCharsets.UTF_8));
        }
        // Only the first 40 bytes of the one-entry zip are kept, so the archive is cut short
        // inside it.
        Files.write(notes.toPath(), Arrays.copyOf(whole.toByteArray(), 40));
        tap(a, Tx.s(R.string.home_import_save));
        item(Tx.s(R.string.game_a_zip_from_back_up));
        picked(a, Uri.fromFile(notes));
        assertNotNull(until(() -> find(top(a), Tx.s(R.string.game_zip_not_a_save))));
        assertEquals("chapter 3", read(slot));
    }

    @Test
    public void aSaveInTheOldPlaceIsCopiedIntoTheAppOnPlay() throws Exception {
        MainActivity a = gamePage();
        // The old default save folder is worked out from the first game's folder.
        File older = Prefs.oldSaveDefault(new File(Game.load(a).get(0).gameDir), AOI);
        write(new File(older, "slot0/progress.bin"), "chapter 2");
        tap(a, Tx.s(R.string.game_saves));
        // Until it is copied, the game keeps its saves where they were.
        assertNotNull(find(top(a), older.getPath()));
        play(a);
        // Playing copies the old save in, shows a toast, and records the folder it came from.
        assertEquals(Tx.s(R.string.game_save_copied_to_app), ShadowToast.getTextOfLatestToast());
        assertEquals("chapter 2", read(new File(AppStorage.save(a, AOI), "slot0/progress.bin")));
        assertEquals(older.getPath(), Prefs.migratedFrom(a, AOI));
    }

    @After
    public void after() throws InterruptedException {
        // Ends any run a test left going, so the next test does not inherit it.
        endRun();
    }
}
