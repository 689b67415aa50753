/*
 * Drives the Storage tab of a game's page through Robolectric and checks the effects on disk and
 * in the game record. Each test opens the page through the shared page helpers, then taps labels,
 * picks folders or zips, and answers dialogs. Where the work finishes later, the test waits on a
 * message before it asserts. Files are built in the app's cache or storage folders so the app
 * finds them where it looks. The @Before step grants all-files access first, because the pack work
 * and any folder picked outside the app need it.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The Storage tab of a game's page: folders, the pack out and in, a shader library, the storage manager, removal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class StorageTest {

    /** Pack work and picked folders outside the app need all-files access, which the user gave. */
    @Before
    public void allFilesAccess() {
        Context app = RuntimeEnvironment.getApplication();
        // The AppOps shadow records MODE_ALLOWED for this app's uid and package, so the app sees
        // all-files access as granted in each test.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Opens the game's page, then taps the Storage tab label; all storage actions below start from
     * here.
     */
    private static MainActivity storageTab() throws Exception {
        MainActivity a = gamePage();
        tap(a, Tx.s(R.string.game_storage));
        return a;
    }

    @Test
    public void aSaveFolderPickedGetsACopyOfTheSave() throws Exception {
        MainActivity a = storageTab();
        // Seeds the game's default save folder with a one-byte file, so the later copy can be
        // checked by that file's presence.
        File save = AppStorage.save(a, AOI);
        Files.write(new File(mkdirs(save), "progress.bin").toPath(), new byte[] {3});
        File mine = mkdirs(new File(a.getCacheDir(), "my-saves"));
        tap(a, Tx.s(R.string.common_folders));
        // The sheet's rows: game, pack, save; the save row's Pick.
        List<View> picks = all(top(a), Tx.s(R.string.prepare_pick));
        picks.get(picks.size() - 1).performClick();
        pickedFolder(a, mine);
        tap(a, Tx.s(R.string.prepare_copy_and_use));
        // The copy runs asynchronously; the sheet shows the picked path with the picked suffix
        // only once it is done, so the file check waits on that text.
        until(() -> find(top(a), mine.getPath() + Tx.s(R.string.prepare_picked_paren)));
        assertTrue(new File(mine, "progress.bin").isFile());
        // Besides the copy, the game's save folder must now resolve to the picked folder.
        assertEquals(mine, Folders.save(a, Game.load(a).get(0)));
    }

    @Test
    public void aPackFolderPickedGoesBackToTheDefault() throws Exception {
        MainActivity a = storageTab();
        File pack = AppStorage.pack(a, AOI);
        File mine = mkdirs(new File(a.getCacheDir(), "my-pack"));
        // Fills the picked folder with a full copy of the installed pack, so the app accepts it as
        // a pack folder.
        for (File f : pack.listFiles()) Files.copy(f.toPath(), new File(mine, f.getName()).toPath());
        // Records a last-started time, so the final assertion can show that picking a folder and
        // returning to the default leave it unchanged.
        Game.touch(a, Game.load(a).get(0));
        long used = Game.load(a).get(0).used;
        tap(a, Tx.s(R.string.common_folders));
        // The pack row's Pick, then OK: the sheet shows the picked pack; Done, and the sheet opened anew offers Default.
        all(top(a), Tx.s(R.string.prepare_pick)).get(1).performClick();
        pickedFolder(a, mine);
        // The first OK accepts the picked folder and the second, after the path is shown, closes
        // the sheet.
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts(top(a)).toString().contains(mine.getPath()));
        button(AlertDialog.BUTTON_POSITIVE);
        tap(a, Tx.s(R.string.common_folders));
        tap(a, Tx.s(R.string.home_default));
        // After Default is chosen, the sheet lists the in-app pack path with the default suffix
        // again.
        assertTrue(texts(top(a)).toString().contains(pack.getPath() + Tx.s(R.string.prepare_default_in_app_paren)));
        // The game keeps when it was last started.
        assertEquals(used, Game.load(a).get(0).used);
    }

    @Test
    public void aPackExportedIsImportedAgain() throws Exception {
        MainActivity a = storageTab();
        File pack = AppStorage.pack(a, AOI);
        File out = mkdirs(new File(a.getCacheDir(), "exports"));
        tap(a, Tx.s(R.string.home_export_pack));
        pickedFolder(a, out);
        until(() -> find(top(a), Tx.s(R.string.prepare_pack_exported)));
        button(AlertDialog.BUTTON_POSITIVE);
        // The export file is named from the title id with a trailing 0; the test depends on that
        // exact name.
        File zip = new File(out, "banana-pack-" + AOI + "-0.zip");
        assertTrue(zip.isFile());

        // The pack is lost, then comes back from its zip.
        SaveStore.deleteTree(pack);
        // The pack folder is gone at this point, so the import has to rebuild it from the zip.
        tap(a, Tx.s(R.string.common_import_pack));
        item(Tx.s(R.string.prepare_a_zip_file_made_by));
        pickedZip(a, zip);
        until(() -> find(top(a), Tx.s(R.string.prepare_pack_imported)));
        // A key file from the export is back, and the game record points again at the in-app pack
        // path.
        assertTrue(new File(pack, "main.android.key").isFile());
        assertEquals(pack.getPath(), Game.load(a).get(0).packDir);
    }

    @Test
    public void aPackOfAnotherTitleIsRefused() throws Exception {
        MainActivity a = storageTab();
        File zip = new File(a.getCacheDir(), "other.zip");
        // A zip that holds only a pack.tsv naming a different title id, enough for the import to
        // read the id and refuse.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("pack.tsv"));
            z.write("format\t1\ntitle_id\t0100000000010000\nmodules\tmain\n".getBytes(StandardCharsets.UTF_8));
        }
        tap(a, Tx.s(R.string.common_import_pack));
        item(Tx.s(R.string.prepare_a_zip_file_made_by));
        pickedZip(a, zip);
        until(() -> find(top(a), Tx.s(R.string.prepare_pack_not_imported)));
        // The refusal message shows the foreign id, and the existing pack's file is still present,
        // so a refused import leaves the installed pack as it was.
        assertTrue(texts(top(a)).toString().contains("0100000000010000"));
        assertTrue(new File(AppStorage.pack(a, AOI), "main.patched.bin").isFile());
    }

    @Test
    public void aShaderLibraryIsImportedIntoThePack() throws Exception {
        MainActivity a = gamePage();
        File lib = new File(a.getCacheDir(), "dmsh_vk.lib");
        // setLength zero-fills a 192-byte file, and the header fields are then written at fixed
        // offsets; the ids at 40 and 56 are the game's id and its profile's shader inputs, so the
        // library fits this game.
        try (RandomAccessFile f = new RandomAccessFile(lib, "rw")) {
            f.setLength(192);
            f.write(new byte[] {'M', 'S', 'V', 'K', 1, 0, 0, 0});
            text(f, 24, "19662e4c4a25");
            text(f, 40, AOI);
            text(f, 56, Profile.of(AOI).shaderInputs);
            f.seek(72);
            f.write(new byte[] {1, 0, 0, 0, (byte) 128, 0, 0, 0});   // one entry at 128
            f.seek(96);
            f.write(new byte[] {(byte) 192});                         // the blob after it, empty
            text(f, 116, "4fbeb79f5ab7");
        }
        tap(a, Tx.s(R.string.game_shaders));
        item(Tx.s(R.string.game_import_a_library));
        picked(a, Uri.fromFile(lib));
        until(() -> find(top(a), Tx.s(R.string.prepare_shader_library_imported)));
        // The id written at offset 24 reappears as the version folder the library is filed under
        // inside the pack.
        assertTrue(new File(AppStorage.pack(a, AOI), "shaders/v-19662e4c4a25/dmsh_vk.lib").isFile());
    }

    /**
     * Writes s as raw ASCII at offset at, with no length or terminator; the bytes after it stay as
     * setLength left them.
     */
    private static void text(RandomAccessFile f, int at, String s) throws Exception {
        f.seek(at);
        f.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void theStorageManagerRemovesALeftover() throws Exception {
        MainActivity a = storageTab();
        // A folder named after the title with a .partial suffix, beside the real pack, stands for
        // an interrupted pack job; 4096 bytes make the freed size exact.
        File partial = mkdirs(new File(AppStorage.packs(a), AOI + ".partial"));
        Files.write(new File(partial, "main.patched.bin").toPath(), new byte[4096]);
        tap(a, Tx.s(R.string.settings_remove_leftovers_and_old_files));
        until(() -> find(top(a), Tx.s(R.string.game_remove_ticked)));
        // The first OK removes the ticked items and the second answers the confirmation that
        // follows.
        button(AlertDialog.BUTTON_POSITIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        // 4096 bytes are reported as 4 KB, which proves the partial folder was counted.
        until(() -> find(top(a), Tx.s(R.string.game_n_freed, "4 KB")));
        assertFalse(partial.exists());
        // The real pack survives the cleanup; only the leftover is removed.
        assertTrue(new File(AppStorage.pack(a, AOI), "pack.tsv").isFile());
    }

    @Test
    public void aGameIsRemovedWithItsPack() throws Exception {
        MainActivity a = storageTab();
        tap(a, Tx.s(R.string.home_delete_game));
        // The confirm dialog's title names the game, which shows the right game was targeted.
        until(() -> find(top(a), Tx.s(R.string.game_delete_title, "Age of Imprisonment")));
        button(AlertDialog.BUTTON_POSITIVE);
        until(() -> texts(top(a)).toString().contains(Tx.s(R.string.game_delete_done, "Age of Imprisonment")));
        assertTrue(Game.load(a).isEmpty());
        assertFalse(AppStorage.pack(a, AOI).exists());
        // Dismissing the done message returns to Home, which now has no game.
        button(AlertDialog.BUTTON_POSITIVE);
        assertNotNull("Home again, with no game", find(top(a), Tx.s(R.string.home_no_game_added)));
    }

    /**
     * Creates d and any missing parents, ignores the result, and returns d for chaining.
     */
    private static File mkdirs(File d) {
        d.mkdirs();
        return d;
    }
}
