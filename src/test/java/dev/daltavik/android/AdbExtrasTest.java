/*
 * Drives MainActivity under Robolectric with launch intents that carry adb-style extras, and
 * checks what each group of extras does: start GameActivity for a listed game, send start, pause
 * and go-on actions to PackService, export a pack zip and import it again, and install and pick a
 * GPU driver. The @Before step turns adb control on in Prefs before each test builds its activity.
 * Later extras reach the same activity through ActivityController.newIntent, so these tests cover
 * extras that arrive on a new intent as well as at creation. Helpers from MainActivityTest and
 * Pages supply the dumps, the waits and the dialog lookups.
 */
package dev.daltavik.android;

import static dev.daltavik.android.MainActivityTest.ID;
import static dev.daltavik.android.MainActivityTest.await;
import static dev.daltavik.android.MainActivityTest.dump;
import static dev.daltavik.android.MainActivityTest.text;
import static dev.daltavik.android.Pages.AOI;
import static dev.daltavik.android.Pages.button;
import static dev.daltavik.android.Pages.find;
import static dev.daltavik.android.Pages.top;
import static dev.daltavik.android.Pages.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The launch extras adb sends (am start --es ...), honoured while adb control is on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AdbExtrasTest {
    /**
     * Gives each test a fresh folder for the export target, the driver zip and the server root,
     * and deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void adbControlOn() {
        // Adds an external storage directory in the shadow environment before any activity is
        // built.
        ShadowEnvironment.addExternalDir("storage");
        // After this, bindService calls for PackService return false, so the tests see the service
        // only through the start intents queued on the shadow application.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, PackService.class));
        // Turned on before the activity exists, because the launch extras are honoured only while
        // adb control is on.
        Prefs.adbControl(app, true);
    }

    /**
     * Each test starts from this explicit intent to MainActivity, with no action set, and adds its
     * own extras.
     */
    private Intent adb() {
        return new Intent(app, MainActivity.class);
    }

    @Test
    public void gameWithItsPackAndSaveIsListedAndRun() throws Exception {
        File d = dump("Adb Game", false);
        File pack = new File(AppStorage.root(app), "packs/adb");
        pack.getParentFile().mkdirs();
        // renameTo reports failure by returning false rather than by throwing, so the assertion
        // makes sure the pack folder really moved into packs/adb.
        assertTrue(new File(dump("Pack Source", true), "android-pack").renameTo(pack));
        File save = new File(AppStorage.root(app), "saves/adb");
        save.mkdirs();
        MainActivity a = Robolectric.buildActivity(MainActivity.class, adb().putExtra("game", d.getPath())
                .putExtra("pack", pack.getPath()).putExtra("save", save.getPath())
                .putExtra("no_pause", true).putExtra("run", true)).setup().get();
        // The started intent must name GameActivity and carry the game and pack paths unchanged.
        Intent started = await(() -> shadowOf(a).getNextStartedActivity());
        assertNotNull(started);
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(d.getPath(), started.getStringExtra("game"));
        assertEquals(pack.getPath(), started.getStringExtra("pack"));
        // The game is the first entry that Game.load returns, with the given pack as its packDir
        // and the given folder as its save folder.
        Game g = Game.load(app).get(0);
        assertEquals(pack.getPath(), g.packDir);
        assertEquals(save, Folders.save(app, g));
        // The no_pause extra shows up as pauseOnReturn being false for ID.
        assertFalse(Prefs.pauseOnReturn(app, ID));
    }

    @Test
    public void prepareExtrasStartPauseAndGoOn() throws Exception {
        // 8 GB free beside the dump.
        ShadowStatFs.registerStats(AppStorage.root(app), 1 << 21, 1 << 21, 1 << 21);
        File pack = new File(AppStorage.root(app), "packs/prepared");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, adb()
                .putExtra("ondevice_dump", PrepareTest.dump().getPath()).putExtra("ondevice_start", true)
                .putExtra("ondevice_pack", pack.getPath()).putExtra("show_when_locked", true)).setup();
        // ondevice_start with a dump and a pack path queues ACTION_START, and the job file named
        // by EXTRA_JOB records the requested pack.
        Intent start = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(PackService.ACTION_START, start.getAction());
        assertEquals(pack, Job.read(new File(start.getStringExtra(PackService.EXTRA_JOB))).pack());
        // The show_when_locked extra sets the activity's show-when-locked flag.
        assertTrue(shadowOf(c.get()).getShowWhenLocked());
        // Pause and go-on come in through newIntent on the running activity, and each one queues
        // one more service start; the pause is tagged "adb" in EXTRA_FROM.
        c.newIntent(adb().putExtra("ondevice_pause", true));
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(PackService.ACTION_PAUSE, pause.getAction());
        assertEquals("adb", pause.getStringExtra(PackService.EXTRA_FROM));
        c.newIntent(adb().putExtra("ondevice_go_on", true));
        assertEquals(PackService.ACTION_GO_ON, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void packExtrasExportAListedGamesPackAndImportItAgain() throws Exception {
        // Grants the manage-external-storage app op to this app's uid before the export runs.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Game g = Pages.game();
        File out = tmp.newFolder("exports");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, adb()
                .putExtra("pack_title", AOI).putExtra("pack_export", out.getPath())).setup();
        // pack_title picks the listed game titled AOI and pack_export names the target folder; the
        // test waits for the exported dialog, then dismisses it with its positive button.
        until(() -> find(top(c.get()), Tx.s(R.string.prepare_pack_exported)));
        button(AlertDialog.BUTTON_POSITIVE);
        // The expected name is the prefix, then the title, then a trailing 0, so
        // exports/banana-pack-<AOI>-0.zip.
        File zip = new File(out, "banana-pack-" + AOI + "-0.zip");
        assertTrue(zip.isFile());
        // The pack is lost, then comes back from its zip, the game named by its folder.
        SaveStore.deleteTree(new File(g.packDir));
        // pack_game names the game by its gameDir, and pack_import points at the zip made above.
        c.newIntent(adb().putExtra("pack_game", g.gameDir).putExtra("pack_import", zip.getPath()));
        until(() -> find(top(c.get()), Tx.s(R.string.prepare_pack_imported)));
        // The import counts as done once main.android.key is back in packDir.
        assertTrue(new File(g.packDir, "main.android.key").isFile());
    }

    @Test
    public void driverExtrasInstallAndPickAndReleasePageSampleShows() throws Exception {
        // The sample's pictures are asked of the release server stand-in, never of the network.
        ReleaseServer server = ReleaseServer.start(tmp.getRoot(), 0).useHere();
        // This driver sits directly under GpuDriver.root with its meta.json and a 64-byte library,
        // so it is already installed before launch.
        File turnip = new File(GpuDriver.root(app), "turnip-a");
        turnip.mkdirs();
        Files.writeString(new File(turnip, "meta.json").toPath(), "{\"name\":\"Turnip\",\"libraryName\":\"turnip.so\"}");
        Files.write(new File(turnip, "turnip.so").toPath(), new byte[64]);
        File zip = tmp.newFile("qcom.zip");
        // The second driver is written as a zip with its own meta.json and library entries;
        // try-with-resources closes the stream, which finishes the zip before the activity reads
        // it.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            z.putNextEntry(new ZipEntry("meta.json"));
            z.write("{\"name\":\"Qualcomm\",\"libraryName\":\"vulkan.adreno.so\"}".getBytes());
            z.putNextEntry(new ZipEntry("vulkan.adreno.so"));
            z.write(new byte[64]);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, adb().putExtra("gpu_driver_zip", zip.getPath())
                .putExtra("gpu_driver", "turnip-a").putExtra("release_page_sample", true)).setup().get();
        // The zip is installed, then the named driver is picked over it.
        assertTrue(await(() -> GpuDriver.installed(app).size() == 2));
        // There are two drivers in all, turnip-a and the one from the zip, and the selected driver
        // is matched to turnip-a by its dir.
        assertTrue(await(() -> GpuDriver.selected(app) != null && GpuDriver.selected(app).dir.equals(turnip)));
        // The release_page_sample extra opens a page whose text is searched for in the decor view.
        assertTrue(text(a.getWindow().getDecorView()).contains("What's new in the sample"));
        // Back closes the page (which would otherwise stay open for the tests after this one).
        a.onBackPressed();
        assertFalse(text(a.getWindow().getDecorView()).contains("What's new in the sample"));
        // Shuts down the server started at the top of the test.
        server.close();
    }
}
