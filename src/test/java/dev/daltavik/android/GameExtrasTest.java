/*
 * Robolectric tests of the Game tab on a game's page, for cheats, mods and Link Play. Page helpers
 * come from Pages: opening the page, tapping rows, choosing items and buttons, delivering picked
 * files, and play, which returns the launch environment. Each test drives the rows, then checks
 * the files under CheatsUi.folder or ModsUi.root and the environment lines the next launch
 * carries. Before each test, profile entries are set for the title; after it, endRun ends any run
 * play started.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Game tab's cheats, mods and Link Play, for a title whose profile offers them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class GameExtrasTest {
    /** The build of the game's main module, as its profile names it. */
    private static final String BUILD = "659CB288B5C5B2B4";

    @Before
    public void offered() {
        profile(27, "1", 30, "1", 31, "1");
    }

    @After
    public void after() throws InterruptedException {
        endRun();
    }

    /**
     * Opens the game's page and switches to its Game tab, where every test here starts.
     */
    private static MainActivity gameTab() throws Exception {
        MainActivity a = gamePage();
        tap(a, Tx.s(R.string.game_game));
        return a;
    }

    private static File file(MainActivity a, String name, String text) throws Exception {
        // Source files live in the activity's cache folder, outside the game's own folders, so
        // importing has to copy them.
        File f = new File(a.getCacheDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void cheatsImportedTurnedOnExportedAndImportedAgain() throws Exception {
        MainActivity a = gameTab();
        tap(a, Tx.s(R.string.cheats_title));
        // The file is named after BUILD, which is how this import ties it to the game's build.
        File cheat = file(a, BUILD + ".txt", "[Hearts never drop]\n04000000 00112233 00000063\n");
        tap(a, Tx.s(R.string.cheats_files_title));
        item(Tx.s(R.string.cheats_import_file));
        // Hands the file's URI to the activity as if the user had chosen it in a picker.
        picked(a, Uri.fromFile(cheat));
        // The import keeps the file under the folder's imported/ subfolder with its own name.
        File kept = new File(CheatsUi.folder(a, AOI), "imported/" + BUILD + ".txt");
        assertTrue(kept.isFile());
        assertNotNull(find(top(a), Tx.n(R.plurals.game_own_and_imported, 1, 1)));

        tap(a, Tx.s(R.string.cheats_files_title));
        item(Tx.s(R.string.cheats_export));
        File zip = new File(a.getCacheDir(), "cheats.zip");
        // The export target is a zip in the cache folder. The same zip is imported again below,
        // after the file is removed.
        picked(a, Uri.fromFile(zip));
        tap(a, Tx.s(R.string.cheats_files_title));
        // The remove row is the file name, the separator and the remove label.
        item(kept.getName() + "  ·  " + Tx.s(R.string.cheats_remove));
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(kept.exists());
        tap(a, Tx.s(R.string.cheats_files_title));
        item(Tx.s(R.string.cheats_import_zip));
        picked(a, Uri.fromFile(zip));
        // Importing the exported zip restores the file under the same name, so the export carries
        // imported files.
        assertTrue(kept.isFile());

        List<String> env = play(a);
        // The launch names BUILD.txt at the cheat folder's top level, not the copy under
        // imported/.
        assertTrue(env.toString(), env.contains("DM_CHEATS=" + new File(CheatsUi.folder(a, AOI), BUILD + ".txt")));
    }

    @Test
    public void aCheatFileTwiceInAZipIsImportedOnce() throws Exception {
        MainActivity a = gameTab();
        File zip = new File(a.getCacheDir(), "twice.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // Both entries have the same content, with its build given by a "build" line rather
            // than by the file name.
            for (String name : List.of("cheats/a.txt", "cheats/b.txt")) {
                z.putNextEntry(new ZipEntry(name));
                z.write(("build " + BUILD + "\n[Hearts never drop]\n04000000 00112233 00000063\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        tap(a, Tx.s(R.string.cheats_files_title));
        item(Tx.s(R.string.cheats_import_zip));
        picked(a, Uri.fromFile(zip));
        // Identical content imported twice leaves one imported file.
        assertEquals(1, Cheats.importedFiles(CheatsUi.folder(a, AOI)).size());
    }

    @Test
    public void aCheatFileOfAnotherBuildIsRefused() throws Exception {
        MainActivity a = gameTab();
        // A file whose name gives another build.
        File cheat = file(a, "0123456789ABCDEF.txt", "[Hearts never drop]\n04000000 00112233 00000063\n");
        tap(a, Tx.s(R.string.cheats_files_title));
        item(Tx.s(R.string.cheats_import_file));
        picked(a, Uri.fromFile(cheat));
        // The refusal names both builds, and nothing is imported.
        assertTrue(texts(top(a)).toString().contains("It is for build 0123456789ABCDEF; this game is build " + BUILD));
        assertTrue(Cheats.importedFiles(CheatsUi.folder(a, AOI)).isEmpty());
    }

    @Test
    public void aModImportedTurnedOffAndOnAndRemoved() throws Exception {
        MainActivity a = gameTab();
        File zip = new File(a.getCacheDir(), "Brighter.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds a file under romfs/.
            z.putNextEntry(new ZipEntry("romfs/ui/light.bin"));
            z.write(new byte[] {1, 2, 3});
        }
        tap(a, Tx.s(R.string.game_mods));
        item(Tx.s(R.string.game_mods_import));
        picked(a, Uri.fromFile(zip));
        // The mod folder is named after the zip without ".zip", and the romfs/ prefix is dropped
        // inside it.
        File mod = new File(ModsUi.root(a, AOI), "Brighter");
        assertTrue(new File(mod, "ui/light.bin").isFile());
        // The count line shows the mod as on right after the import.
        assertNotNull(find(top(a), Tx.s(R.string.game_mods_on_of, 1, 1)));

        String row = "Brighter  ·  ";
        tap(a, Tx.s(R.string.game_mods));
        // Each mod row shows its name and current state, so the row to tap changes after each
        // toggle.
        item(row + Tx.s(R.string.game_mods_on));
        item(Tx.s(R.string.game_mods_turn_off));
        assertNotNull(find(top(a), Tx.s(R.string.game_mods_on_of, 0, 1)));
        tap(a, Tx.s(R.string.game_mods));
        item(row + Tx.s(R.string.game_off));
        item(Tx.s(R.string.game_mods_turn_on));
        // While the mod is on, the launch passes its folder as the romfs overlay.
        assertTrue(play(a).contains("DM_ROMFS_OVERLAY=" + mod));

        tap(a, Tx.s(R.string.game_mods));
        item(row + Tx.s(R.string.game_mods_on));
        item(Tx.s(R.string.game_mods_remove));
        button(AlertDialog.BUTTON_POSITIVE);
        // Removal deletes the folder, and the tab says there are no mods.
        assertFalse(mod.exists());
        assertNotNull(find(top(a), Tx.s(R.string.game_mods_none)));
    }

    @Test
    public void hostingAWorldIsCarriedByTheLaunch() throws Exception {
        MainActivity a = gameTab();
        tap(a, Tx.s(R.string.game_link_play));
        item(Tx.s(R.string.game_host_a_world));
        // Confirming the host choice shows the same-Wi-Fi line.
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(top(a), Tx.s(R.string.game_host_world_same_wi)));
        List<String> env = play(a);
        // The launch hosts on LinkPlayConfig.PORT with internet play off.
        assertTrue(env.toString(), env.contains("DM_COOP=host:" + LinkPlayConfig.PORT));
        assertTrue(env.contains("DM_COOP_INTERNET=0"));
    }
}
