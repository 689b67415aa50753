/*
 * Loads the app's resources and assets under Robolectric and checks them against the code that
 * reads them. Every generated id must resolve to a resource of its own type and name. Arrays must
 * have one item per index the code's tables use, and word keys must give the same text as their
 * English fallback. The bundled tables, rules and fix list must parse and agree with one another.
 * The last test also writes a short run log, digests it through ExitWatch, and checks the verdict,
 * the digest file and the fix offered for it.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources and assets, read the way the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Gives the log test a fresh folder for each test, which is removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Title id that the fix lookups in the asset test match rows against.
     */
    private static final String TITLE = "04003F40232DE000";

    /** Every id of R.java is a resource of that type and name, and loads. */
    @Test
    public void everyIdOfRLoads() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Resources res = c.getResources();
        // Walks each class nested in R by reflection. A resource kind with no case below falls to
        // default and fails, naming kind/field.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            String kind = type.getSimpleName();
            for (Field f : type.getDeclaredFields()) {
                // The fields are static ints, so getInt(null) reads them without an instance.
                int id = f.getInt(null);
                String what = kind + "/" + f.getName();
                assertEquals(what, kind, res.getResourceTypeName(id));
                // Entry names may hold dots where field names have underscores, so the entry is
                // mapped before comparing; an entry a.b matches field a_b.
                assertEquals(what, f.getName(), res.getResourceEntryName(id).replace('.', '_'));
                switch (kind) {
                    case "string": assertFalse(what, res.getString(id).isEmpty()); break;
                    // Quantity 2 with the two format arguments 2 and "" fills the plural's
                    // placeholders; an empty result fails.
                    case "plurals": assertFalse(what, res.getQuantityString(id, 2, 2, "").isEmpty()); break;
                    case "array": assertTrue(what, res.getStringArray(id).length > 0); break;
                    // Colors, styles and xml only need to load without throwing; the xml parser is
                    // closed so it is not left open.
                    case "color": res.getColor(id, null); break;
                    case "drawable": case "mipmap": assertNotNull(what, res.getDrawable(id, null)); break;
                    case "style": res.newTheme().applyStyle(id, true); break;
                    case "xml": res.getXml(id).close(); break;
                    default: fail(what);
                }
            }
        }
    }

    /** Arrays the code indexes by its own tables hold an item for every index. */
    @Test
    public void arraysFitTheirReaders() {
        // Each line compares a code-side table's length with the item count of its array resource,
        // so any index into the table is also a valid index into the array.
        assertEquals(GameUpscaler.MODES.length, Tx.arr(R.array.arr_upscaler_modes).length);
        assertEquals(GameUpscaler.SHARPS.length, Tx.arr(R.array.arr_fsr_sharp).length);
        assertEquals(DlssTune.MODE_NAMES.length, Tx.arr(R.array.arr_dlss_modes).length);
        // The screen scale array may hold more items than the names table, but not fewer.
        assertTrue(Tx.arr(R.array.arr_screen_scale).length >= DlssTune.SCREEN_NAMES.length);
        assertEquals(Profile.RENDER_PCTS.length, Tx.arr(R.array.render_upscale).length);
        assertEquals(TouchControls.MODE_NAMES.length, Tx.arr(R.array.arr_touch_mode).length);
        assertEquals(Prefs.XBOX_NAMES.length, Tx.arr(R.array.arr_xbox).length);
        assertEquals(Prefs.ROTATION_NAMES.length, Tx.arr(R.array.arr_rotation).length);
        // Label choices run from 0 through LABEL_FULL inclusive, hence the plus one.
        assertEquals(LayerStatus.LABEL_FULL + 1, Overlay.labelChoices().length);
        // The touch tool array has no table to compare with, so its count is fixed at five here.
        assertEquals(5, Tx.arr(R.array.arr_touch_tool).length);
    }

    /** NxApp's word source reads a Words key as the string of that name, word for word its English
     *  fallback, placeholders and all. */
    @Test
    public void wordsKeysResolveToTheirStrings() {
        // Words.source must be set before words are read; a key is looked up by its name, and an
        // unknown key gives null.
        assertNotNull(Words.source);
        assertEquals(Tx.s(R.string.err_this_game), Words.source.string("err_this_game"));
        assertNull(Words.source.string("no_such_word"));
        for (Supplier<String> text : List.<Supplier<String>>of(
                () -> Profile.missing("0100000000001000", "Another Game"),
                () -> Profile.missing("0100000000001000", null),
                () -> Profile.first().supported(),
                () -> DlssTune.clarityName(4),
                ExitNotice::GPU, ExitNotice::MEMORY_BG, ExitNotice::UNKNOWN_TEXT)) {
            // Each text must come out the same through Words.english as from a plain call, with
            // its placeholders filled alike.
            assertEquals(Words.english(text), text.get());
        }
    }

    /** The Advanced table, the fix table and the digest rules parse through the app's readers, and
     *  a log the game would leave leads to a verdict and a fix that can be offered. */
    @Test
    public void assetsParseThroughTheAppsReaders() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        List<AdvancedTable.Row> table = AdvancedSettings.table(c);
        assertFalse(table.isEmpty());
        // Every row of the Advanced table must have a meaning, or the test fails and names the
        // row.
        for (AdvancedTable.Row row : table) assertNotNull(row.name, AdvancedSettings.meaning(c, row.name));

        Set<String> rules = new HashSet<>();
        // Collects the ids of all digest rules, so each fix below can be checked to point at a
        // real rule.
        for (LogDigest.Row r : LogDigest.rules(asset(c, LogDigest.RULES_ASSET))) rules.add(r.id);
        assertFalse(LogDigest.noise(asset(c, LogDigest.NOISE_ASSET)).isEmpty());
        List<FixFinder.Fix> fixes = FixOffer.fixes(c);
        assertFalse(fixes.isEmpty());
        for (FixFinder.Fix f : fixes) {
            // A fix must name a known rule or an exit rule starting with FixFinder.EXIT, and it
            // must find its Advanced row for TITLE.
            assertTrue(f.rule, rules.contains(f.rule) || f.rule.startsWith(FixFinder.EXIT));
            assertNotNull(f.rule, FixFinder.row(table, f, TITLE));
        }

        // The log reads like a game run: an env line, a build line, a frame rate, a watchdog stall
        // and then a crash line.
        File log = tmp.newFile("run.log");
        Files.write(log.toPath(), String.join("\n",
                "[nxlaunch] env DM_RENDER_PCT=50",
                "[dm] build: commit fbda687187bd",
                "[dm] [vk] fps: 30",
                "[dm] watchdog: frame 812 stalled for 10 s",
                "[dm] CRASH sig=14 pc=main+0x1234", "").getBytes(StandardCharsets.UTF_8));
        // The end record says crash, yet the asserted verdict is a hang from the watchdog rule,
        // and the digest file carries the tagged watchdog line.
        LogDigest.Verdict v = ExitWatch.digest(c, log, Map.of("state", "native"),
                new ExitWatch.End("crash", 5, 14, null, false));
        assertEquals("hang", v.kind);
        assertEquals("watchdog", v.rule);
        assertTrue(Files.readString(ExitWatch.digestOf(log).toPath()).contains("[watchdog] hang"));
        FixFinder.Fix fix = FixOffer.find(c, v, Map.of("title", TITLE));
        assertEquals("DM_WATCH_STALL", fix.name);
        // A second ask for the same verdict and title gets no fix, so a fix once offered is not
        // offered again.
        assertNull(FixOffer.find(c, v, Map.of("title", TITLE)));
    }

    /**
     * Reads a whole asset as UTF-8 text; try-with-resources closes the stream even when the read
     * throws.
     */
    private static String asset(Context c, String name) throws Exception {
        try (java.io.InputStream in = c.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
