/*
 * Builds shaders three ways and checks what each leaves on disk and on screen. LayerWatch notices
 * request files under a layer folder, starts LayerService to run the build tool, and reports its
 * counts. LayerService, asked to sample an older library, writes why it refused when the battery
 * is low or a pack job is running. The home screen queues that check for an older library and
 * keeps the library once it is accepted, and the game page's update runs a PackService job. The
 * game helper writes a pack whose library holds one shader, for the checks to act on.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shaders: built while a game plays (LayerWatch asks, LayerService runs the tool or says why not),
 * the sampled check of an older library that the home screen queues, and the update from the game page.
 */
@RunWith(RobolectricTestRunner.class)
public class ShaderLayerTest {
    /**
     * GAME is the title id, OLD the version the written library carries, and KEY the one shader
     * key in it.
     */
    private static final String GAME = "04003F40232DE000", OLD = "0123456789ab", KEY = "00000000cafe0001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shader folder inside the app's pack storage; each test puts its work under it.
     */
    private final File shaders = new File(AppStorage.root(app), "pack/shaders");

    @Test
    public void aRequestWhileAGamePlaysIsBuiltAndTheCountsShow() throws Exception {
        File root = new File(shaders, "layer");
        // One request has its .ctl and 64 bytes of code, while the next has only its .ctl.
        write(new File(root, "req/0123456789abcdef.ctl"), new byte[0]);
        write(new File(root, "req/0123456789abcdef.code"), new byte[64]);
        // The host never left this one's code: it settles as failed.
        write(new File(root, "req/fedcba9876543210.ctl"), new byte[0]);
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(true);
        List<String> shown = new ArrayList<>();
        // Every label the watch shows is added to shown, so the last entry is the current one.
        LayerWatch watch = new LayerWatch(app, GAME, root, shown::add);
        watch.start();
        // One retry delay plus one tick lets the watch see both requests and start the service, so
        // two are pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LayerWatch.RETRY_MS + LayerWatch.TICK_MS));
        assertEquals(2, watch.pending());
        Intent asked = shadowOf(app).getNextStartedService();

        // Runs the start the watch asked for, then waits up to 30 s for the layer run to end,
        // failing if it has not.
        Robolectric.buildService(LayerService.class, asked).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 30_000; PackLock.layerRunning(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end);
        String log = new String(Files.readAllBytes(new File(root, "layer.log").toPath()), StandardCharsets.UTF_8);
        // The tool is called with this game, this root, build mode and a cap of 2147483648 bytes,
        // which is 2^31 or 2 GiB.
        assertTrue(log, log.contains("dm/gfx/tools/shader_layer.py --game " + GAME + " --root " + root
                + " --build --max-bytes 2147483648"));
        // The .building marker is gone once the run ends.
        assertFalse(new File(root, ".building").exists());

        // The next tick: nothing waits, so the label goes, and the in-game panel counts the build.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LayerWatch.TICK_MS));
        // A null label means the label was cleared.
        assertNull(shown.get(shown.size() - 1));
        // Of the two requests, one is built and none is waiting; the one with no code settled
        // without being counted as built.
        assertEquals("Shaders: built while playing · 1 built · none waiting", LayerStatus.panelLine(true, false,
                watch.built(), watch.pending(), watch.pausedReason(), watch.gaveUp()));
        // Stops the watch so its ticks do not run on into later tests.
        watch.stop();
    }

    @Test
    public void aRefusedSampleWritesWhy() throws Exception {
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        // A battery at 10 that is not charging gets the sample refused as calm.
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10);
        File work = new File(shaders, ".sample-work");
        // The sample names the game, a work folder and the older version to check; REFUSED inside
        // that folder holds the reason.
        Intent sample = new Intent(app, LayerService.class).putExtra(LayerService.EXTRA_GAME, GAME)
                .putExtra(LayerService.EXTRA_ROOT, work.getPath())
                .putExtra(LayerService.EXTRA_SAMPLE_OLD, "65883461079b");
        Robolectric.buildService(LayerService.class, sample).create().startCommand(0, 1);
        assertEquals("calm", new String(Files.readAllBytes(new File(work, LayerService.REFUSED).toPath()),
                StandardCharsets.US_ASCII));

        shadowOf(battery).setIsCharging(true);
        // While a pack job holds the lock the refusal is busy; the finally ends the job even if
        // the start throws, so later tests are not blocked.
        PackLock.beginJob();
        try {
            Robolectric.buildService(LayerService.class, sample).create().startCommand(0, 1);
        } finally {
            PackLock.endJob();
        }
        assertEquals("busy", new String(Files.readAllBytes(new File(work, LayerService.REFUSED).toPath()),
                StandardCharsets.US_ASCII));
    }

    @Test
    public void theHomeScreenQueuesTheCheckOfAnOlderLibraryAndKeepsIt() throws Exception {
        File pack = game();
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(true);
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PackService.class));
        // A new app process: no hold left by a game another test started.
        ReflectionHelpers.setStaticField(Ondevice.class, "sampleNotBefore", 0L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The queue holds while the app has just started, then asks the layer service.
        Intent check = null;
        // Idles one simulated second at a time, up to 60, and drains every started service,
        // keeping the first that carries EXTRA_SAMPLE_OLD.
        for (int i = 0; i < 60 && check == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Intent s; check == null && (s = shadowOf(app).getNextStartedService()) != null; )
                if (s.hasExtra(LayerService.EXTRA_SAMPLE_OLD)) check = s;
        }
        assertNotNull(check);
        Robolectric.buildService(LayerService.class, check).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 30_000; PackLock.layerRunning(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end);
        // Twenty more seconds let Home take up the result and show its toast and ready label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));

        // The recorded sample result reads accepted with OLD; the library is then kept, has no
        // problem for GAME, and covers KEY.
        assertArrayEquals(new String[] {"accepted", OLD}, ShaderLibs.sampleResult(pack, "19662e4c4a25"));
        File lib = Pack.libraryOf(pack);
        assertTrue(ShaderLibs.kept(lib));
        assertNull(Pack.libraryProblem(pack, GAME));
        assertTrue(new LayerKept(lib, "19662e4c4a25").covers(KEY));
        assertEquals("Shaders up to date", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(main.getWindow().getDecorView(), Tx.s(R.string.home_ready)));
    }

    @Test
    public void aCheckSkippedOnTheGamePageRunsAgainWhenAsked() throws Exception {
        File pack = game();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, PackService.class));
        ReflectionHelpers.setStaticField(Ondevice.class, "sampleNotBefore", 0L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 60 simulated seconds for sampling of this pack to begin.
        for (int i = 0; i < 60 && !Ondevice.sampling(pack); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Opens the game page and taps skip, which ends the sampling.
        click(main.getWindow().getDecorView(), "AoI");
        click(main.getWindow().getDecorView(), Tx.s(R.string.game_check_skip));
        assertFalse(Ondevice.sampling(pack));
        // What the "check skipped" row does when tapped.
        Ondevice.sampleAgain(main, new File(Game.load(app).get(0).gameDir), pack, GAME);
        // sampleAgain starts sampling of the pack once more.
        assertTrue(Ondevice.sampling(pack));
    }

    @Test
    public void updateShadersOnTheGamePageMakesThisVersionsLibrary() throws Exception {
        File pack = game();
        // Shaders while playing off: the page offers the update instead of the layer.
        Prefs.layerBuild(app, GAME, false);
        // The PackService controller that the start intent is run through below.
        ServiceController<PackService> service = PrepareTest.phone(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "AoI");
        click(main.getWindow().getDecorView(), Tx.s(R.string.game_update_shaders));
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        // The explanation comes first; until then waits for a showing dialog other than it, which
        // asks to go ahead.
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog ask = PrepareTest.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != explain && d.isShowing() ? d : null;
        });
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the job the page remembered can be read.
        Job job = PrepareTest.until(() -> { try { return Job.read(Job.remembered(app)); } catch (Exception e) { return null; } });
        PrepareTest.knobs(job, "");
        // Drains started services until one with ACTION_START, runs it through the controller, and
        // waits for the job to reach done.
        Intent start = PrepareTest.until(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i != null && PackService.ACTION_START.equals(i.getAction()) ? i : null;
        });
        service.withIntent(start).startCommand(0, 1);
        PrepareTest.await(job, "done");
        // A library this app takes: the page offers no update.
        assertNull(Pack.libraryProblem(pack, GAME));
    }

    /** A dump on the game list with its pack, whose library is of an older version (OLD). */
    private File game() throws IOException {
        // The pack gets a tab-separated pack.tsv, empty module and key files, and a library under
        // shaders/v-OLD.
        File dump = PrepareTest.dump(), pack = AppStorage.pack(app, GAME);
        write(new File(pack, "pack.tsv"), ("format\t1\ntarget\tandroid\ntitle_id\t" + GAME
                + "\nname\tAoI\nversion\t196608\nromfs\tromfs\nmodules\tmain\n").getBytes(StandardCharsets.UTF_8));
        write(new File(pack, "main.patched.bin"), new byte[0]);
        write(new File(pack, "main.android.key"), new byte[0]);
        // One shader KEY of 20 bytes: the header, its entry, its module, the blob.
        ByteBuffer b = ByteBuffer.allocate(228).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, ShaderLibs.MAGIC).putInt(4, ShaderLibs.VERSION);
        // ASCII strings sit at fixed header offsets: OLD at 24, GAME at 40, and two more at 56 and
        // 116.
        b.put(24, OLD.getBytes(StandardCharsets.US_ASCII)).put(40, GAME.getBytes(StandardCharsets.US_ASCII))
                .put(56, "51f06fe9ce88".getBytes(StandardCharsets.US_ASCII))
                .put(116, "228b73bd10f6".getBytes(StandardCharsets.US_ASCII));
        b.putInt(72, 1).putInt(76, 128).putInt(80, 0).putInt(84, 192).putInt(88, 1).putInt(92, 192)
                .putLong(96, 208).putLong(104, 20);
        // The entry holds KEY parsed from hex as unsigned 64 bits, a byte of 1 at 17 and the size
        // 20 at 48.
        b.putLong(128, Long.parseUnsignedLong(KEY, 16)).put(128 + 17, (byte) 1).putInt(128 + 48, 20);
        b.putInt(192 + 4, 20).putInt(192 + 8, 20);
        write(new File(pack, "shaders/v-" + OLD + "/dmsh_vk.lib"), b.array());
        // Adds the game to the list so Home shows AoI.
        Game.put(app, new Game(GAME, "AoI", dump.getPath(), pack.getPath()));
        return pack;
    }

    private static void click(View root, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against the view's CharSequence text as it is.
        if (v instanceof TextView t && text.contentEquals(t.getText())) return v;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = find(g.getChildAt(i), text);
                if (hit != null) return hit;
            }
        return null;
    }

    private static void write(File f, byte[] data) throws IOException {
        // Makes any missing folders, so nested paths such as req/ or shaders/v-OLD/ can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }
}
