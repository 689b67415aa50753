/*
 * Checks that a .nup picked through a content URI can be read with no real file on disk. A small
 * test provider serves documents from a temporary folder, and nup() writes a minimal .nup whose
 * romfs holds one file. PickedNup.remember gives the app a path for the URI. Game records,
 * Nup.open and PickedNup.descriptor all reach the document through that path. Once the document is
 * deleted, reads throw PickedNup.Lost, the game's problem text asks for it again, and forget
 * removes the link.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A .nup picked as a document is read in place through its content URI, with no file path. */
@RunWith(RobolectricTestRunner.class)
public class PickedNupTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves the files of one folder as documents named by the URI's last segment. */
    public static class Docs extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test must set it before
         * setupContentProvider or any read.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }

        /**
         * Answers every query with one row whose display name is the URI's last segment, whatever
         * the projection.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File f = new File(dir, uri.getLastPathSegment());
            // This exception is how a deleted document shows up to the app; the test depends on it
            // to get PickedNup.Lost.
            if (!f.isFile()) throw new FileNotFoundException(uri + ": no such document");
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A .nup of one base package whose romfs holds a.bin: header, TOC, then the file at 400. */
    static byte[] nup(long titleId, byte[] data) throws Exception {
        // Unset bytes stay zero. The TOC ends at 240 + 4 + 4 + 10 = 258, with the 10-byte pool
        // "romfsa.bin" last, and the header records that same length.
        ByteBuffer toc = ByteBuffer.allocate(258).order(ByteOrder.LITTLE_ENDIAN);
        toc.put(new byte[]{'T', 'O', 'C', 1}).putInt(1).putLong(2).putLong(1).putLong(248).putLong(10);
        toc.position(48).putLong(titleId).putInt(0).putInt(-1).putInt(1).putInt(0);     // package
        toc.position(112).putInt(0).putInt(0).putInt(0).putInt(1);                       // root → romfs
        toc.position(136).putInt(0).putInt(5).putInt(1).putInt(1);                       // romfs → a.bin
        // The entry records the data length twice, its offset 400 in the whole file and its
        // SHA-256, which Nup checks when the file is read.
        toc.position(160).putInt(5).putInt(5).putLong(data.length).putLong(400).putLong(data.length)
                .put(Nup.sha256().digest(data));                                         // a.bin, raw
        toc.position(240).putInt(1).putInt(2).put("romfsa.bin".getBytes("UTF-8"));      // kids, pool
        // The TOC occupies 128 to 386, so the bytes from there up to the data at 400 stay zero.
        ByteBuffer f = ByteBuffer.allocate(400 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        f.put(new byte[]{'N', 'U', 'P', 1}).putShort((short) 128).position(8);
        // The header records the TOC's offset, length and SHA-256, then 400 and the total file
        // size. The digest is taken of the finished TOC buffer, so it follows any change to the
        // TOC, but a change to its length must also change the 258.
        f.putLong(128).putLong(258).put(Nup.sha256().digest(toc.array())).putLong(400)
                .putLong(400 + data.length).putInt(1).putInt(0);
        f.position(128);
        f.put(toc.array()).position(400);
        return f.put(data).array();
    }

    @Test
    public void pickedNupReadsThroughItsUri() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The folder is set before the provider is registered, so the provider reads from it from
        // its first request.
        Docs.dir = tmp.newFolder("docs");
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        byte[] whole = nup(0x0100ABCD12340000L, data);
        Files.write(new File(Docs.dir, "game.nup").toPath(), whole);
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        // The last segment, game.nup, is both the display name the provider reports and the file
        // it opens.
        Uri uri = Uri.parse("content://test.docs/document/game.nup");

        // The returned path has no file behind it; later calls take that path to reach the URI.
        File game = PickedNup.remember(app, uri);
        assertFalse(game.exists());
        // Registering a Game at that path lets byName and problem find the picked document through
        // the saved game list.
        Game.put(app, new Game("0100ABCD12340000", "Game", game.getPath(), tmp.newFolder("pack").getPath()));
        assertTrue(PickedNup.is(app, game.getPath()));
        assertEquals(uri.toString(), PickedNup.uriOf(app, game));
        assertEquals(game.getPath(), PickedNup.byName(app, "game.nup").gameDir);
        // Null means the document still opens, so the game has no problem to report.
        assertNull(PickedNup.problem(app, game));

        // Nup reads it through the opener NxApp installed, its digests checked.
        Nup nup = Nup.open(game);
        assertEquals("0100ABCD12340000", nup.programId());
        // The content comes back intact only after its SHA-256 matches the digest stored in the
        // TOC.
        assertArrayEquals(data, nup.read(nup.lookup(nup.base(), "romfs/a.bin"), -1));
        // The tools are handed a descriptor of the whole document.
        try (ParcelFileDescriptor fd = PickedNup.descriptor(app, game);
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            // The descriptor covers the entire document from its first byte, header included.
            assertArrayEquals(whole, in.readAllBytes());
        }

        // The document is gone: Lost, and the game's problem says to pick it again.
        assertTrue(new File(Docs.dir, "game.nup").delete());
        try {
            Nup.open(game);
            fail("read a gone document");
        } catch (PickedNup.Lost expected) {
        }
        assertEquals(GameFile.goneText("game.nup"), PickedNup.problem(app, game));

        // After forget, the path is no longer treated as picked, and the name no longer finds the
        // game.
        PickedNup.forget(app, game);
        assertFalse(Nup.picked(game));
        assertNull(PickedNup.byName(app, "game.nup"));
    }
}
