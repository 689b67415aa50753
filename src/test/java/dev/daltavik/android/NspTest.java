/*
 * Builds PFS0 (.nsp) archives byte by byte in a temporary folder and checks how the app reads
 * them. Nup, Pack and DumpLayout must take a plain .nsp as they take a .nup. The bracketed title
 * id and version in a file name decide whether it counts as a base, an update or an add-on.
 * Damaged archives, NCA-only archives and archives with no game content must fail as Nsp.Refused
 * with a readable sentence. Every archive comes from nsp(), which writes the header, entry table,
 * name table and data in that order.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A plain .nsp read through Nup as the app reads a .nup, and the NSPs it refuses. */
public class NspTest {
    /**
     * A fresh folder for each test, so files made in one test never sit beside files from another;
     * nameGivesUpdatesAndAddons relies on its base and update landing in the same folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A PFS0 of these (name, bytes) pairs. */
    private File nsp(String name, Object... files) throws IOException {
        // Three buffers fill in step: each entry's data offset, size and name offset come from the
        // sizes of the data and name buffers before its own bytes are added. For ("a", 3 bytes)
        // then ("bc", 5 bytes), the entries are (0, 3, 0) and (3, 5, 2), and the names take 5
        // bytes.
        ByteArrayOutputStream names = new ByteArrayOutputStream(), table = new ByteArrayOutputStream(),
                data = new ByteArrayOutputStream();
        for (int i = 0; i < files.length; i += 2) {
            byte[] b = (byte[]) files[i + 1];
            // Each table entry is 24 bytes: data offset (8), size (8), name offset (4) and a zero
            // word (4), all little-endian.
            le(table, data.size(), 8);
            le(table, b.length, 8);
            le(table, names.size(), 4);
            le(table, 0, 4);
            names.write(((String) files[i]).getBytes(StandardCharsets.UTF_8));
            names.write(0);
            data.write(b);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("PFS0".getBytes(StandardCharsets.US_ASCII));
        // The header gives the entry count, half the varargs since they come in (name, bytes)
        // pairs, and the name table's size.
        le(out, files.length / 2, 4);
        le(out, names.size(), 4);
        le(out, 0, 4);
        table.writeTo(out);
        names.writeTo(out);
        data.writeTo(out);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    /**
     * Writes the n low bytes of v, least significant first, because ByteArrayOutputStream.write
     * keeps only the low 8 bits of its int. For v = 0x0102 and n = 4 it writes 02 01 00 00.
     */
    private static void le(ByteArrayOutputStream o, long v, int n) {
        for (int i = 0; i < n; i++) o.write((int) (v >>> (8 * i)));
    }

    /**
     * Content that depends on the seed, so bytes read from the wrong entry would fail the array
     * comparisons.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
        return b;
    }

    @Test
    public void plainNspReadsLikeANup() throws IOException {
        byte[] main = bytes(300, 1), data = bytes(5000, 7);
        // This name carries no bracketed id, so the program id must come from the main.npdm entry.
        // The zero-length entry checks that an empty file reads back as an empty array.
        File f = nsp("game.nsp", "exefs/main.npdm", Pages.npdm(0x0100ABCD12340000L), "exefs/main", main,
                "romfs/data/a.bin", data, "romfs/empty", new byte[0]);
        Nup nup = Nup.open(f);
        assertEquals(1, nup.packages.size());
        Nup.Pkg base = nup.base();
        assertNotNull(base);
        assertEquals("0100ABCD12340000", nup.programId());
        assertEquals("0100ABCD12340000", Pack.titleIdOf(f));
        assertArrayEquals(data, nup.read(nup.lookup(base, "romfs/data/a.bin"), -1));
        assertArrayEquals(main, nup.read(nup.lookup(base, "exefs/main"), -1));
        assertArrayEquals(new byte[0], nup.read(nup.lookup(base, "romfs/empty"), -1));
        assertNull(nup.lookup(base, "romfs/data/none"));
        // The app's own dump readers see its version and its RomFS.
        assertEquals(List.of(0L), DumpLayout.versions(f));
        // The RomFS check passes version 0, the only version listed just above.
        assertTrue(DumpLayout.hasRomfs(f, 0));
    }

    @Test
    public void nameGivesUpdatesAndAddons() throws IOException {
        Nup update = Nup.open(nsp("Game [0100ABCD12340800][v65536].nsp",
                "exefs/main.npdm", Pages.npdm(0x0100ABCD12340000L), "romfs/a", bytes(200, 2)));
        // An update's name alone makes no base package, yet the program id still comes from its
        // npdm.
        assertNull(update.base());
        assertEquals(Nup.UPDATE, update.newest().kind);
        assertEquals("0100ABCD12340000", update.programId());
        assertNotNull(update.find("update/65536"));

        // An NSP of DLC alone is an add-on, which Pack refuses as a game with a plain sentence.
        File dlc = nsp("Extra [0100ABCD12341001][v0].nsp", "romfs/extra.bin", bytes(200, 3));
        // The add-on's title id is taken from the bracketed part of its file name, since this
        // archive has no npdm.
        assertEquals(0x0100ABCD12341001L, Nup.open(dlc).of(Nup.ADDON).get(0).titleId);
        refused(dlc, "only DLC");

        // A base beside an update with game code: the update's code is read from its own file.
        File base = nsp("Game [0100ABCD12340000][v0].nsp", "exefs/main.npdm", Pages.npdm(0x0100ABCD12340000L),
                "exefs/main", bytes(300, 1), "romfs/a", bytes(200, 4));
        // This file is never opened directly; DumpLayout finds it because it sits in the same
        // folder as the base, and picks up its version 131072 from the name.
        nsp("Game [0100ABCD12340800][v131072].nsp", "exefs/main.npdm", Pages.npdm(0x0100ABCD12340000L),
                "exefs/main", bytes(300, 5), "romfs/a", bytes(200, 6));
        assertEquals(List.of(0L, 131072L), DumpLayout.versions(base));
        assertEquals("0100ABCD12340000", DumpLayout.npdmTitle(base, 131072));
    }

    @Test
    public void damagedAndNcaNspsAreRefused() throws IOException {
        File cut = nsp("cut.nsp", "exefs/main.npdm", Pages.npdm(1), "romfs/a", bytes(400, 4));
        byte[] all = Files.readAllBytes(cut.toPath());
        // Dropping the last 100 bytes cuts into the data region, so the table points past the end
        // of the file.
        Files.write(cut.toPath(), java.util.Arrays.copyOf(all, all.length - 100));
        refused(cut, "damaged");
        // Two entries with the same path are also reported as damaged.
        refused(nsp("twice.nsp", "romfs/a", bytes(200, 5), "romfs/a", bytes(10, 6)), "damaged");
        // An archive holding only .nca entries is refused with a sentence that names NCA files.
        refused(nsp("console.nsp", "0123456789abcdef0123456789abcdef.nca", bytes(300, 8)), "NCA files");
        refused(nsp("other.nsp", "readme.txt", bytes(300, 9)), "neither game code");
    }

    /**
     * Any result from titleIdOf other than Nsp.Refused fails the test. The refusal's plain text
     * must contain the given phrase, and its message must begin with the file name and " cannot be
     * used: ".
     */
    private static void refused(File f, String plain) {
        try {
            Pack.titleIdOf(f);
            fail(f.getName());
        } catch (Nsp.Refused r) {
            assertTrue(r.plain, r.plain.contains(plain));
            assertTrue(r.getMessage(), r.getMessage().startsWith(f.getName() + " cannot be used: "));
        } catch (IOException e) {
            // Any other IOException means the reader failed without recognising the archive as a
            // refusable NSP.
            throw new AssertionError(f.getName() + ": not refused as an NSP: " + e, e);
        }
    }
}
