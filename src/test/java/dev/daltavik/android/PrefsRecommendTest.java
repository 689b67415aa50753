/*
 * Checks under Robolectric how Prefs keeps per-driver GPU facts and how a profile's recommendation
 * string becomes a game's settings. The facts tests store probe text and read it back through
 * Prefs.facts and Readiness.driverWord. The recommendation test installs a one-row profile table
 * and a driver folder with its facts, then reads, changes and restores the settings. Profile keeps
 * its table in a static field that the tests swap by reflection. The @After step puts it back, so
 * the row built here never reaches another test.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored driver facts and the recommended settings, as Prefs, GpuDriver and GameUpscaler read them. */
@RunWith(RobolectricTestRunner.class)
public class PrefsRecommendTest {

    /**
     * Used both as the profile row's first column and as the per-game key of every Prefs and
     * GameUpscaler call, so the two must stay equal.
     */
    private static final String ID = "04003F40232DE000";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, pass or fail; without it the one-row table would stay in Profile for
     * later tests in the same process.
     */
    @After
    public void realProfiles() throws Exception {
        profiles(null);
    }

    /** Stands in a profile table (null: the app's own again), parsed by Profile itself. */
    private static void profiles(String tsv) throws Exception {
        // The table is written straight into the static field; setAccessible lets the write
        // through whatever the field's modifier is.
        Field all = Profile.class.getDeclaredField("all");
        all.setAccessible(true);
        all.set(null, tsv == null ? null : Profile.parse(tsv));
    }

    @Test
    public void factsStoredAndReadBack() {
        // A probe answer holding only an error line stores nothing for the driver, so the read
        // below is empty.
        Prefs.rememberFacts(app, ":system", "error=vkCreateDevice failed");
        assertTrue(Prefs.facts(app, ":system").isEmpty());
        // Only the GPU name, vendor and driver version are kept; ram_gib and sdk are dropped, as
        // the exact map below shows.
        Prefs.rememberFacts(app, ":system", "gpu.name=Adreno (TM) 740\ngpu.vendor=Qualcomm\n"
                + "driver.version=762.10\nram_gib=11.0\nsdk=35");
        assertEquals(Map.of("gpu.name", "Adreno (TM) 740", "gpu.vendor", "Qualcomm",
                "driver.version", "762.10"), Prefs.facts(app, ":system"));
        assertEquals("Qualcomm 762.10", Readiness.driverWord(Prefs.facts(app, ":system")));
        // The GL probe's facts come second: the system facts already stored stay.
        Prefs.rememberGlFacts(app, Recommend.glFacts("ARM", "OpenGL ES 3.2 v1.r44p1"));
        assertEquals("Qualcomm", Prefs.facts(app, ":system").get("gpu.vendor"));
    }

    @Test
    public void glProbeWithoutAGpu() throws Exception {
        // The probe finishes on another thread; the loop polls every 10 ms, giving it about 2 s
        // (200 × 10 ms) before the assertion.
        GpuGl.probe(app, null);
        for (int i = 0; i < 200 && !GpuGl.done(); i++) Thread.sleep(10);
        assertTrue(GpuGl.done());
        // No GLES here: no GPU name and nothing stored, so the chip says "System driver".
        assertNull(GpuGl.name());
        assertNull(Readiness.driverWord(Prefs.facts(app, ":system")));
    }

    @Test
    public void recommendationFollowedChangedAndPutBack() throws Exception {
        // A 25-column tab-separated profile row: column 0 is the game key, 1 its name, 6 its
        // status and 24 its rules, which are separated by ';' with fields split by '|'; the other
        // columns stay empty.
        String[] f = new String[25];
        java.util.Arrays.fill(f, "");
        f[0] = ID; f[1] = "Game"; f[2] = "1"; f[6] = "playable";
        f[14] = "1"; // dynamic resolution
        f[19] = "1"; // vegetation detail
        f[24] = "upscaler|fsr1;drs|50|driver.name~turnip;vegetation|off;driver|driver.name~turnip";
        profiles(String.join("\t", f));
        Prefs.rememberGlFacts(app, Recommend.glFacts("Qualcomm", "OpenGL ES 3.2 V@0762.10 (GIT@1)"));
        // An installed driver here is a folder under GpuDriver.root holding a meta.json that names
        // the library file and that file itself, a single byte.
        File turnip = new File(GpuDriver.root(app), "turnip-25");
        turnip.mkdirs();
        Files.write(new File(turnip, "meta.json").toPath(),
                "{\"name\":\"Turnip\",\"libraryName\":\"vulkan.so\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(turnip, "vulkan.so").toPath(), new byte[1]);
        // Facts stored under the folder name let the rule condition driver.name~turnip match this
        // driver, so the recommendation names turnip-25.
        Prefs.rememberFacts(app, "turnip-25", "gpu.name=Adreno (TM) 740\ndriver.name=turnip Mesa driver");

        assertEquals(Map.of("upscaler", "fsr1", "drs", "50", "vegetation", "off", "driver", "turnip-25"),
                Prefs.recommended(app, ID));
        // With nothing chosen yet, each setting's getter answers the recommended value, and no
        // state counts as changed.
        assertEquals(GameUpscaler.MODE_FSR, GameUpscaler.mode(app, ID));
        assertEquals("50%", Prefs.DRS_NAMES[Prefs.drs(app, ID)]);
        assertFalse(Prefs.fullVegetation(app, ID));
        assertEquals(turnip, GpuDriver.selected(app, ID).dir);
        assertEquals(0, Recommend.changedCount(Prefs.recStates(app, ID)));
        // Prefs reads the tokens by the index of the mode, DLSS mode and dynamic-resolution lists.
        assertEquals(GameUpscaler.MODES.length, Recommend.UPSCALERS.length);
        assertEquals(Tx.arr(R.array.arr_dlss_modes).length, Recommend.DLSS_MODES.length);
        assertEquals(Prefs.DRS_NAMES.length, Recommend.DRS_VALUES.length);

        // Upscaler index 3 and dynamic-resolution index 1 both differ from the recommendation,
        // hence the two changes counted below.
        GameUpscaler.mode(app, ID, 3);
        Prefs.drs(app, ID, 1);
        Prefs.fpsCap(app, ID, 30); // no recommendation for the cap: it stays the player's
        List<Recommend.State> states = Prefs.recStates(app, ID);
        assertEquals(2, Recommend.changedCount(states));
        // The line names the recommended values through recCardName, here the 50% dynamic
        // resolution the player moved away from.
        assertTrue(Recommend.line(states, (s, v) -> Prefs.recCardName(app, ID, s, v))
                .contains("Dynamic resolution 50%"));
        // Restoring puts the upscaler back to FSR, while the fps cap set above stays the player's
        // own.
        Prefs.backToRecommended(app, ID);
        assertEquals(0, Recommend.changedCount(Prefs.recStates(app, ID)));
        assertEquals(GameUpscaler.MODE_FSR, GameUpscaler.mode(app, ID));
        assertTrue(Prefs.ownFpsCap(app, ID));
    }
}
