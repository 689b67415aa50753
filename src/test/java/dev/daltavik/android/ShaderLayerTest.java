package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shaders built while a game plays: LayerWatch asks, LayerService runs the tool or says why not. */
@RunWith(RobolectricTestRunner.class)
public class ShaderLayerTest {
    private static final String GAME = "04003F40232DE000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File shaders = new File(AppStorage.root(app), "pack/shaders");

    @Test
    public void aRequestWhileAGamePlaysRunsTheLayerBuild() throws Exception {
        File root = new File(shaders, "layer");
        new File(root, "req").mkdirs();
        Files.write(new File(root, "req/0123456789abcdef.ctl").toPath(), new byte[0]);
        shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(true);
        LayerWatch watch = new LayerWatch(app, GAME, root, text -> { });
        watch.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LayerWatch.RETRY_MS + LayerWatch.TICK_MS));
        watch.stop();
        Intent asked = shadowOf(app).getNextStartedService();

        Robolectric.buildService(LayerService.class, asked).create().startCommand(0, 1);
        for (long end = System.currentTimeMillis() + 30_000; PackLock.layerRunning(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end);
        String log = new String(Files.readAllBytes(new File(root, "layer.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("dm/gfx/tools/shader_layer.py --game " + GAME + " --root " + root
                + " --build --max-bytes 2147483648"));
        assertFalse(new File(root, ".building").exists());
    }

    @Test
    public void aRefusedSampleWritesWhy() throws Exception {
        BatteryManager battery = app.getSystemService(BatteryManager.class);
        shadowOf(battery).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10);
        File work = new File(shaders, ".sample-work");
        Intent sample = new Intent(app, LayerService.class).putExtra(LayerService.EXTRA_GAME, GAME)
                .putExtra(LayerService.EXTRA_ROOT, work.getPath())
                .putExtra(LayerService.EXTRA_SAMPLE_OLD, "65883461079b");
        Robolectric.buildService(LayerService.class, sample).create().startCommand(0, 1);
        assertEquals("calm", new String(Files.readAllBytes(new File(work, LayerService.REFUSED).toPath()),
                StandardCharsets.US_ASCII));

        shadowOf(battery).setIsCharging(true);
        PackLock.beginJob();
        try {
            Robolectric.buildService(LayerService.class, sample).create().startCommand(0, 1);
        } finally {
            PackLock.endJob();
        }
        assertEquals("busy", new String(Files.readAllBytes(new File(work, LayerService.REFUSED).toPath()),
                StandardCharsets.US_ASCII));
    }
}
