/*
 * Checks how Readiness turns a GPU probe answer, the memory size and the Android SDK into facts,
 * and those facts into rows of the readiness screen. merge builds the fact map. evaluate gives the
 * Android row, the GPU features row and then one row per requirement parsed from a profile, each
 * PASS, WARNING, FAIL or INFO. The tests also cover the GPU summary line, the rows a profile
 * status yields, and the dotted version comparison. It runs as plain JUnit, with no Android
 * runtime.
 */
package dev.daltavik.android;

import static dev.daltavik.android.Readiness.Status.FAIL;
import static dev.daltavik.android.Readiness.Status.INFO;
import static dev.daltavik.android.Readiness.Status.PASS;
import static dev.daltavik.android.Readiness.Status.WARNING;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The requirement checks of the readiness screen, against the one profile's own requirements. */
public class ReadinessTest {

    /**
     * A probe answer with every feature the checks read set to 1 and Vulkan API 1.3.128, so a row
     * fails or warns only through what a test changes.
     */
    private static final String GPU = "gpu.name=Adreno (TM) 740\ngpu.vendor=Qualcomm\n"
            + "driver.name=Qualcomm Technologies Inc. Adreno Vulkan Driver\ndriver.version=762.10\n"
            + "vk.loader=1.3.275\nvk.api=1.3.128\nvk.queue=1\nvk.dynamic_rendering=1\n"
            + "vk.timeline_semaphore=1\nvk.partially_bound=1\nvk.runtime_array=1\n"
            + "vk.update_after_bind=1\nvk.swapchain=1\nvk.placed_memory=1\nvk.map_memory2=1\n"
            + "guest.address=1";

    /** The rows of the profile's game for this probe answer and memory, titled by their own row. */
    private static List<Readiness.Check> game(String probe, double ramGib) {
        // SDK 35 is passed for every game row, so only memory varies among them.
        Map<String, String> facts = Readiness.merge(probe, ramGib, 35);
        return Readiness.evaluate(facts, Readiness.parseReqs(Profile.first().reqs));
    }

    @Test
    public void memoryMetUnmetRequiredAndDegraded() {
        // Android, GPU features, then required ram_gib >= 10 and degraded ram_gib >= 14.
        List<Readiness.Check> rich = game(GPU, 15.2);
        // Four rows: Android, GPU features and the two memory requirements.
        assertEquals(4, rich.size());
        assertFalse(Readiness.any(rich, FAIL) || Readiness.any(rich, WARNING));
        assertEquals("Memory", rich.get(2).title);
        assertTrue(rich.get(2).message.endsWith("(15.2 GiB here)"));

        // 11.1 GiB meets the required 10 but not the degraded 14, so only the last row warns.
        List<Readiness.Check> mid = game(GPU, 11.1);
        assertEquals(PASS, mid.get(2).status);
        assertEquals(WARNING, mid.get(3).status);
        assertEquals(List.of(mid.get(3)), Readiness.of(mid, WARNING));

        List<Readiness.Check> low = game(GPU, 7.4);
        // Below 10 GiB the required row fails, and the degraded one still warns.
        assertEquals(FAIL, low.get(2).status);
        assertEquals(WARNING, low.get(3).status);
        assertTrue(low.get(2).toString().startsWith("[FAIL] Memory: The game keeps about 7 GB"));
        assertTrue(low.get(2).message.endsWith("(7.4 GiB here)"));
    }

    @Test
    public void gpuFeaturesAndFactsNotReported() {
        // The engine did not load: nothing about the GPU is known, which warns but does not fail.
        Map<String, String> none = Readiness.merge("unchecked=no host library", 12, 35);
        // The probe line unchecked=... is kept as a fact, and the GPU line ends with its reason.
        assertEquals("no host library", none.get("unchecked"));
        assertFalse(none.containsKey("gpu.name"));
        assertTrue(Readiness.gpu(none).contains(": no host library."));
        // With no GPU facts, the GPU features row warns and points to the driver fix. An unknown
        // required feature warns too, while an unknown degraded one is only INFO.
        List<Readiness.Check> rows = Readiness.evaluate(none,
                Readiness.parseReqs("required|vk.dynamic_rendering|1|;degraded|vk.placed_memory|1|"));
        assertEquals(WARNING, rows.get(1).status);
        assertEquals("driver", rows.get(1).fix);
        assertEquals("Dynamic rendering", rows.get(2).title);
        assertEquals(WARNING, rows.get(2).status);
        assertEquals(INFO, rows.get(3).status);
        assertTrue(rows.get(3).message.endsWith("Not reported."));

        // An old driver lacks what every game needs; a missing placed-maps feature only degrades.
        String old = GPU.replace("vk.api=1.3.128", "vk.api=1.2.198")
                .replace("vk.dynamic_rendering=1", "vk.dynamic_rendering=0");
        // With no profile requirements, row 1 is the GPU features row. It fails for Vulkan below
        // 1.3 without dynamic rendering, listing both and the driver's version.
        Readiness.Check fail = Readiness.evaluate(Readiness.merge(old, 12, 35), List.of()).get(1);
        assertEquals(FAIL, fail.status);
        assertTrue(fail.message, fail.message.contains("Vulkan 1.3 GPU driver, Dynamic rendering."));
        assertTrue(fail.message.contains("This driver has 1.2.198."));
        // Placed memory off is a degraded feature, so the row only warns.
        Readiness.Check degraded = Readiness.evaluate(
                Readiness.merge(GPU.replace("vk.placed_memory=1", "vk.placed_memory=0"), 12, 35),
                List.of()).get(1);
        assertEquals(WARNING, degraded.status);
        assertTrue(degraded.message.endsWith("Placed memory maps."));
    }

    @Test
    public void factsMergedAndTheGpuRow() {
        // The sdk argument 34 wins over the probe's sdk=1, 11.06 GiB is stored as 11.1, and the
        // probe's first key stays first.
        Map<String, String> facts = Readiness.merge(GPU + "\nsdk=1\n\nnot a fact", 11.06, 34);
        assertEquals("11.1", facts.get("ram_gib"));
        assertEquals("34", facts.get("sdk"));
        assertEquals("gpu.name", facts.keySet().iterator().next());
        assertEquals("Adreno (TM) 740 · Qualcomm 762.10 · Vulkan 1.3.128. 11.1 GiB, Android 14 (SDK 34).",
                Readiness.gpu(facts));
        // A probe that answers no facts at all failed: its text is the error.
        Map<String, String> failed = Readiness.merge("vkCreateInstance: -9", 11, 34);
        assertEquals("vkCreateInstance: -9", failed.get("error"));
        assertTrue(Readiness.gpu(failed).endsWith("vkCreateInstance: -9"));
        // driverEnv returns the given environment entries as an array.
        assertArrayEquals(new String[] {"DM_VK_DRIVER=/d/turnip"},
                Readiness.driverEnv(new java.util.ArrayList<>(List.of("DM_VK_DRIVER=/d/turnip"))));
    }

    @Test
    public void androidVersionStatusAndVersions() {
        // minSdk is a static shared by all tests, so it is set for this case and restored in
        // finally even when an assertion fails.
        int was = Readiness.minSdk;
        try {
            Readiness.minSdk = 33;
            // SDK 32 under a minimum of 33 fails, and the row's title names Android 13.
            Readiness.Check android = Readiness.evaluate(Readiness.merge(GPU, 12, 32), List.of()).get(0);
            assertEquals("Android 13 or newer", android.title);
            assertEquals(FAIL, android.status);
        } finally {
            Readiness.minSdk = was;
        }
        // A playable or empty status gives no row; in progress gives a warning.
        assertNull(Readiness.status("playable"));
        assertNull(Readiness.status(""));
        assertEquals(WARNING, Readiness.status("in progress").status);
        // Versions compare part by part as numbers: 10.9 meets 10 but 9.9 does not, which a string
        // comparison would get wrong. The text no does not meet 1.
        assertTrue(Readiness.meets("1.3.250", "1.3"));
        assertTrue(Readiness.meets("10.9", "10"));
        assertFalse(Readiness.meets("1.2.198", "1.3"));
        assertFalse(Readiness.meets("9.9", "10"));
        assertFalse(Readiness.meets("no", "1"));
    }
}
