/*
 * Checks pure rules with no Android runtime: the JSON reader's values and refusals, and the copy
 * plan's path, name and space checks. It also decodes a real zstd frame, checks how Outputs.redo
 * settles a pick against a second set of flags, proves save backups against their manifest, and
 * redacts and normalises log lines. Each test feeds fixed inputs and asserts exact outputs, so a
 * changed rule shows up as a failing value.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The pure rules that adding, copying, saving and reading logs rest on. */
public class RulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jsonParsesAndRefuses() {
        // The input has surrounding spaces, an int, a fraction, null, false and escapes, so one
        // parse covers each kind of value.
        Map<?, ?> o = (Map<?, ?>) Json.parse(" {\"tag\":\"v1\",\"n\":[1,2.5,null],\"d\":false,\"u\":\"\\u00e9\\n\"} ");
        assertEquals("v1", Json.str(o, "tag"));
        // Whole numbers come back as Long and fractions as Double, so 1 and 2.5 read as 1L and
        // 2.5.
        assertEquals(List.of(1L, 2.5), ((List<?>) o.get("n")).subList(0, 2));
        assertFalse(Json.bool(o, "d"));
        assertEquals("\u00e9\n", Json.str(o, "u"));
        // A missing key reads as 0 rather than failing.
        assertEquals(0, Json.num(o, "missing"));
        // Each string breaks a different rule: trailing data, a trailing comma, single quotes,
        // nesting 100 deep, and junk after a literal. Each must throw with a message starting with
        // JSON.
        for (String bad : new String[]{"1 2", "[1,]", "{'a':1}", "[" .repeat(100) + "]".repeat(100), "truex"}) {
            try {
                Json.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("JSON"));
            }
        }
    }

    @Test
    public void copyPlanKeepsNamesAndSpace() {
        File ext = new File("/x/ext");
        // Only a path below ext/games/<name> counts as a copy; the games folder itself and a
        // sibling whose name merely starts with games do not.
        assertTrue(CopyPlan.isCopy(ext, "/x/ext/games/A"));
        assertFalse(CopyPlan.isCopy(ext, "/x/ext/games"));
        assertFalse(CopyPlan.isCopy(ext, "/x/ext/games-evil/A"));
        assertFalse(CopyPlan.inApp(ext, "/x/ext"));
        // safeName refuses .. and either slash, and trims the spaces around a name it keeps.
        assertNull(CopyPlan.safeName(".."));
        assertNull(CopyPlan.safeName("a/b"));
        assertNull(CopyPlan.safeName("a\\b"));
        assertEquals("Game", CopyPlan.safeName(" Game "));
        long gib = 1L << 30;
        // fits gives null when the size fits and a message otherwise. 10 GiB passes with 12 GiB
        // free, yet one byte more is refused, so fits wants more room than the size alone.
        assertNull(CopyPlan.fits(10 * gib, 12 * gib));
        assertTrue(CopyPlan.fits(10 * gib + 1, 12 * gib).contains("Not enough free space"));
        // shortBy gives null when nothing is short; for 10 wanted and 7 present it reports 3 bytes
        // short.
        assertNull(CopyPlan.shortBy(0, 5, "x"));
        assertTrue(CopyPlan.shortBy(10, 7, "game.nup").contains("3 bytes short"));
    }

    @Test
    public void zstdDecodesARealFrame() throws Exception {
        byte[] frame = Base64.getDecoder().decode(
                "KLUv/WTAEZ0BAPBsaW5lIDAgb2YgdGhlIHNhdmUgZGF0YQoxMjM0NTYIIJBj6xWy6oF3NatlfTVLFaxgx8BuE3Q=");
        StringBuilder want = new StringBuilder();
        for (int i = 0; i < 200; i++) want.append("line ").append(i % 7).append(" of the save data\n");
        assertEquals(4800, Zstd.contentSize(frame));
        assertEquals(want.toString(), new String(Zstd.decode(frame, 0, frame.length, -1), StandardCharsets.US_ASCII));
    }

    @Test
    public void outputsRedoClosesOverDeletes() {
        // With only item 1 set in the second array, the pick comes back as given; with items 0 and
        // 1 both set, nothing is picked.
        boolean[] pick = Outputs.redo(new boolean[]{true, true, false}, new boolean[]{false, true, false},
                new int[][]{{1, 2}, null, null});
        assertArrayEquals(new boolean[]{true, true, false}, pick);
        assertArrayEquals(new boolean[]{false, false, false}, Outputs.redo(new boolean[]{true, true, false},
                new boolean[]{true, true, false}, new int[][]{{1, 2}, null, null}));
    }

    @Test
    public void saveStoreProvesBackupsAgainstTheirManifest() throws Exception {
        File backups = tmp.newFolder("backups");
        File backup = new File(backups, "b1");
        File main = new File(backup, SaveStore.MAIN);
        assertTrue(new File(main, "empty").mkdirs());
        Files.writeString(new File(main, "slot1.bin").toPath(), "progress");
        // scan counts the one file and still lists the empty folder, as main/empty, among its
        // entries.
        SaveStore.Manifest m = SaveStore.scan(backup);
        assertEquals(1, m.files);
        assertTrue(m.entries.containsKey("main/empty"));
        SaveStore.writeManifest(m, new File(backups, "b1" + SaveStore.MANIFEST));
        // With b1 taken, freeName offers b1-2.
        assertEquals("b1-2", SaveStore.freeName(backups, "b1"));
        assertEquals(main, SaveStore.source(backup).parts.get(SaveStore.MAIN));
        // Changing a file after its manifest is written makes source refuse the backup with an
        // IOException.
        Files.writeString(new File(main, "slot1.bin").toPath(), "tampered");
        try {
            SaveStore.source(backup);
            fail("a damaged backup was accepted");
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("does not match its manifest"));
        }
        File live = tmp.newFolder("live");
        // refuseSource gives a reason for a folder inside the live save, and null for a backup
        // outside it.
        assertNotNull(SaveStore.refuseSource(new File(live, "sub"), live));
        assertNull(SaveStore.refuseSource(backup, live));
    }

    @Test
    public void logDigestHidesKeysAndCuts() {
        String key = "0123456789abcdef0123456789abcdef";
        // A 32-digit hex run is replaced by <hex>.
        assertTrue(LogDigest.redact("title key " + key).contains("<hex>"));
        String longLine = "x".repeat(250);
        String cut = LogDigest.redact(longLine, 200);
        // The cut to 200 counts code points, and the last of them is an ellipsis.
        assertEquals(200, cut.codePointCount(0, cut.length()));
        assertTrue(cut.endsWith("\u2026"));
        // Paths become <path>, hex and decimal numbers become #, and the outer spaces are trimmed.
        assertEquals("open <path> failed # after # ms", LogDigest.normalise(" open /data/x/1.bin failed 0x1f after 12.5 ms "));
        assertTrue(LogDigest.errorLine("[RED] FATAL: out of memory"));
    }
}
