/*
 * Checks the rule language behind the recommended-settings card and its helpers. A rule string
 * holds rules separated by ';', each key|value followed by an optional comma list of conditions
 * that must all hold. values takes, for each key, the first rule that holds against the phone's
 * facts. driver and resolveDriver turn the driver rule into an installed driver, the system driver
 * or nothing. The other tests cover how each setting's State is tagged and summed up, which stored
 * preference keys a setting clears, cap and on/off parsing, and which probe facts are stored.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The rules of the "Recommended for this phone" card. */
public class RecommendTest {

    /**
     * Conditions use ~, =, < and >=. The ~ test matches qualcomm against Qualcomm and Adreno (TM)
     * 6 against Adreno (TM) 650. broken is a lone word that yields no setting. The driver rule
     * carries its driver condition and then a condition on the phone.
     */
    private static final String RULES = "upscaler|sgsr1|gpu.vendor~qualcomm,driver.version<800;"
            + "upscaler|fsr1;fps_cap|30|driver.version>=800;drs|50;vegetation|off|gpu.name~Adreno (TM) 6;"
            + "option.DM_FOG|on;broken;driver|driver.name~turnip,driver.version>=25|gpu.vendor=Qualcomm";

    @Test
    public void rulesMatchedToFacts() {
        List<Recommend.Rule> rules = Recommend.parse(RULES);
        // GL vendor and version strings become facts; keep filters them and Readiness.facts parses
        // them, giving driver version 762.10.
        Map<String, String> qualcomm = Readiness.facts(
                Recommend.keep(Recommend.glFacts("Qualcomm", "OpenGL ES 3.2 V@0762.10 (GIT@abc, I1)")));
        assertEquals("762.10", qualcomm.get("driver.version"));
        // 762.10 is below 800, so sgsr1 wins. The fps cap needs 800 or newer, vegetation needs a
        // gpu.name these facts lack, and the driver rule does not appear among the values.
        assertEquals(Map.of("upscaler", "sgsr1", "drs", "50", "option.DM_FOG", "on"),
                Recommend.values(rules, qualcomm));
        // The first rule that holds decides; a fact not known holds no test.
        Map<String, String> newer = Map.of("gpu.vendor", "Qualcomm", "driver.version", "819.2");
        // At 819.2 the sgsr1 rule fails, so the next upscaler rule gives fsr1; keys come out in
        // rule order.
        assertEquals(List.of("upscaler", "fps_cap", "drs", "option.DM_FOG"),
                List.copyOf(Recommend.values(rules, newer).keySet()));
        assertEquals("fsr1", Recommend.values(rules, newer).get("upscaler"));
        assertEquals("off", Recommend.values(rules, Map.of("gpu.name", "Adreno (TM) 650")).get("vegetation"));
        // index gives a token's position in its list: 4 for sgsr1, and -1 for null.
        assertEquals(4, Recommend.index(Recommend.UPSCALERS, "sgsr1"));
        assertEquals(-1, Recommend.index(Recommend.DRS_VALUES, null));
    }

    @Test
    public void driverResolvedFromStoredFacts() {
        List<Recommend.Rule> rules = Recommend.parse(RULES);
        Map<String, String> sys = Map.of("gpu.vendor", "Qualcomm", "driver.version", "762.10");
        // driver answers the driver condition when the phone condition gpu.vendor=Qualcomm holds,
        // and null for another vendor.
        String cond = Recommend.driver(rules, sys);
        assertEquals("driver.name~turnip,driver.version>=25", cond);
        assertNull(Recommend.driver(rules, Map.of("gpu.vendor", "ARM")));

        // Insertion order is kept so the choice can be traced: qualcomm-891 fails the name,
        // turnip-24 fails version 25, and turnip-26 passes.
        Map<String, Map<String, String>> drivers = new LinkedHashMap<>();
        drivers.put("qualcomm-891", Map.of("driver.name", "Qualcomm", "driver.version", "891.14"));
        drivers.put("turnip-24", Map.of("driver.name", "turnip Mesa driver", "driver.version", "24.3.0"));
        drivers.put("turnip-25-new", Map.of());
        drivers.put("turnip-26", Map.of("driver.name", "turnip Mesa driver", "driver.version", "26.0.1"));
        assertEquals("turnip-26", Recommend.resolveDriver(cond, sys, drivers, ""));
        drivers.remove("turnip-26");
        // Not checked yet: offered to try by its name, unless it is the launcher-wide pick.
        assertEquals("turnip-25-new", Recommend.resolveDriver(cond, sys, drivers, ""));
        assertNull(Recommend.resolveDriver(cond, sys, drivers, "turnip-25-new"));
        // When the system driver's own facts meet the condition, the answer is :system; the
        // condition system also gives :system.
        assertEquals(":system", Recommend.resolveDriver(cond,
                Map.of("driver.name", "Turnip", "driver.version", "25.0"), drivers, ""));
        assertEquals(":system", Recommend.resolveDriver("system", sys, drivers, ""));
        assertNull(Recommend.resolveDriver(null, sys, drivers, ""));
    }

    @Test
    public void statesCardAndTheKeysBackToRecommendedClears() {
        // Only other has a current value that differs from its recommendation. none has no
        // recommendation, so it is tagged Custom and is not counted as changed.
        Recommend.State same = new Recommend.State("drs", "Dynamic resolution", "50", true, "50");
        Recommend.State other = new Recommend.State("upscaler", "Upscaler", "native", true, "sgsr1");
        Recommend.State none = new Recommend.State("hold60", "Hold 60 fps", "on", true, null);
        List<Recommend.State> states = List.of(same, other, none);
        assertEquals(1, Recommend.changedCount(states));
        assertFalse(none.changed());
        assertEquals("Recommended", Recommend.tag(same));
        assertEquals("Changed", Recommend.tag(other));
        assertEquals("Custom", Recommend.tag(none));
        // The line joins, with ' · ', the recommended value of each state that has one, changed or
        // not; it is null when no state has one.
        assertEquals("drs=50 · upscaler=sgsr1", Recommend.line(states, (s, v) -> s + "=" + v));
        assertNull(Recommend.line(List.of(none), (s, v) -> s));
        // Zero changes give no line.
        assertNull(Recommend.changedLine(0));
        assertEquals("2 settings differ from the recommendation.", Recommend.changedLine(2));

        // The boolean picks between two stored keys for the upscaler. option.X maps to opt_X and
        // skip_layers to vk_skip_layers, and res_preset clears several keys together.
        assertEquals(List.of("dlss_mode"), Recommend.prefKeys("upscaler", true));
        assertEquals(List.of("ndsr_choice2"), Recommend.prefKeys("upscaler", false));
        assertEquals(List.of("opt_DM_FOG"), Recommend.prefKeys("option.DM_FOG", false));
        assertEquals(List.of("vk_skip_layers"), Recommend.prefKeys("skip_layers", false));
        assertTrue(Recommend.prefKeys("res_preset", false).containsAll(List.of("res_preset", "window", "scene_res")));
    }

    @Test
    public void capsOnOffAndStoredFacts() {
        // A number is its own cap. own, or any value when the second argument is true, gives 0,
        // and null or another word gives null.
        assertEquals(Integer.valueOf(30), Recommend.cap("30", false));
        assertEquals(Integer.valueOf(0), Recommend.cap("own", false));
        assertEquals(Integer.valueOf(0), Recommend.cap("60", true));
        assertNull(Recommend.cap(null, false));
        assertNull(Recommend.cap("fast", false));
        // capName gives own for -1, and for 0 when the flag is true; other caps come out as their
        // number.
        assertEquals("own", Recommend.capName(-1, false));
        assertEquals("own", Recommend.capName(0, true));
        assertEquals("30", Recommend.capName(30, true));
        // bool reads on and off, and falls back to the default for null.
        assertTrue(Recommend.bool("on", false));
        assertFalse(Recommend.bool("off", true));
        assertTrue(Recommend.bool(null, true));
        assertEquals("off", Recommend.onOff(false));

        // Only what the rules and the chip read is stored, and nothing of a failed check.
        assertEquals("gpu.name=X\nvk.api=1.3.1",
                Recommend.keep("gpu.name=X\nram_gib=11.0\nvk.api=1.3.1\nsdk=35"));
        assertEquals("", Recommend.keep("gpu.name=X\nerror=lost device"));
        assertEquals("", Recommend.keep(null));
        assertEquals("", Recommend.glFacts(null, null));
        // driverWord names the driver by its family and release, and gpuName removes the (TM)
        // mark; empty or null input gives null.
        Map<String, String> mali = Readiness.facts(Recommend.glFacts("ARM", "OpenGL ES 3.2 v1.r44p1-01eac0.3fc9"));
        assertEquals("Mali r44p1", Readiness.driverWord(mali));
        assertEquals("Mesa 24.1.0", Readiness.driverWord(Readiness.facts(
                Recommend.glFacts("Mesa", "OpenGL ES 3.2 Mesa 24.1.0-devel"))));
        assertNull(Readiness.driverWord(Map.of()));
        assertEquals("Adreno 740", Readiness.gpuName("Adreno (TM) 740"));
        assertNull(Readiness.gpuName(null));
    }
}
