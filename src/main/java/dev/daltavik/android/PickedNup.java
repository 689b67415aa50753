package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Games used in place from a picked document: a {@code .nup} or {@code .nsp} the user chose with
 * the system's picker, read through its content URI without all-files access.
 *
 * <p>Each pick is remembered as a game file path (under the app's files folder, named as the
 * document; no file lies there) together with its URI, in the multi-process store {@code picked}.
 * {@link #install} makes {@link Nup} read such a path through the content resolver.
 */
final class PickedNup {
    private PickedNup() {}

    /** The picked document is gone, or the app may no longer read it: pick it again. */
    static class Lost extends IOException {
        Lost(String message, Throwable cause) { super(message, cause); }
    }

    private static SharedPreferences store(Context c) { return Prefs.open(c, "picked"); }

    /** Where picked files are named; nothing is written there. */
    private static File dir(Context c) { return new File(c.getFilesDir(), "picked"); }

    /** Sets {@link Nup#opener}, once per process, so that a remembered pick reads through its URI. */
    static void install(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Nup.opener = new Nup.Opener() {
            @Override public boolean owns(File f) {
                return uriOf(app, f) != null;
            }

            @Override public Nup.Source open(File f) throws IOException {
                String uri = uriOf(app, f);
                ParcelFileDescriptor fd = descriptor(app, f);
                // The stream owns the descriptor: closing the Source closes the channel, then both.
                FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
                try {
                    FileChannel ch = in.getChannel();
                    long size = ch.size();
                    // Like a path's key: the document, its length and modification time.
                    return new Nup.Source(ch, size,
                            uri + "|" + size + "|" + modified(app.getContentResolver(), Uri.parse(uri)), in);
                } catch (IOException | RuntimeException e) {
                    in.close();
                    throw e;
                }
            }
        };
    }

    /**
     * Remembers a picked document as a game file and keeps the right to read it; the returned
     * path is the game's file from now on. A second pick of a document of the same name takes
     * the place of the first, so picking a lost file again mends its game.
     */
    static File remember(Context c, Uri uri) throws IOException {
        ContentResolver cr = c.getContentResolver();
        String name = null;
        try (Cursor q = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (q != null && q.moveToFirst()) name = q.getString(0);
        } catch (RuntimeException e) {
            throw new IOException("cannot read the picked file's name: " + e.getMessage(), e);
        }
        if (name == null) name = uri.getLastPathSegment();
        name = CopyPlan.safeName(name);
        if (name == null || Nup.extOf(name) == null)
            throw new IOException((name == null ? "the picked file" : name)
                    + " is not a .nup or .nsp file (its name must end in \".nup\" or \".nsp\", lower case)");
        try {
            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // Without a lasting grant the pick works until the phone restarts.
        }
        File f = new File(dir(c), name);
        store(c).edit().putString(f.getAbsolutePath(), uri.toString()).commit();
        return f;
    }

    /** Whether this game entry is a picked document. */
    static boolean is(Context c, String gameDir) {
        return gameDir != null && uriOf(c, new File(gameDir)) != null;
    }

    /** The remembered content URI of a picked game file, or {@code null}. */
    static String uriOf(Context c, File f) {
        return f == null ? null : store(c).getString(f.getAbsolutePath(), null);
    }

    /** The remembered picked game whose file has this name, or {@code null}. */
    static Game byName(Context c, String fileName) {
        for (Game g : Game.load(c))
            if (new File(g.gameDir).getName().equals(fileName) && is(c, g.gameDir)) return g;
        return null;
    }

    /** Why the picked file cannot be used now (gone, or no longer readable), {@code null} when it
     *  can. */
    static String problem(Context c, File f) {
        try {
            descriptor(c, f).close();
            return null;
        } catch (Lost e) {
            return GameFile.goneText(f.getName());
        } catch (IOException e) {
            return f.getName() + " cannot be read: " + e.getMessage();
        }
    }

    /** Forgets the pick and gives up the right to read it, when its game is removed. */
    static void forget(Context c, File f) {
        String uri = uriOf(c, f);
        if (uri == null) return;
        store(c).edit().remove(f.getAbsolutePath()).commit();
        try {
            c.getContentResolver().releasePersistableUriPermission(Uri.parse(uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            // There was no lasting grant to give up.
        }
    }

    /** A read-only descriptor of the picked file; {@link Lost} when the document is gone or the
     *  app may no longer read it. */
    static ParcelFileDescriptor descriptor(Context c, File f) throws IOException {
        String uri = uriOf(c, f);
        if (uri == null) throw new IOException(f + " is not a picked file");
        ParcelFileDescriptor fd;
        try {
            fd = c.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
        } catch (FileNotFoundException e) {
            throw new Lost(f.getName() + " is gone (" + uri + "): " + e.getMessage(), e);
        } catch (SecurityException e) {
            throw new Lost(f.getName() + " may no longer be read (" + uri + "): " + e.getMessage(), e);
        }
        if (fd == null) throw new IOException(f.getName() + ": the app that holds it gave no file (" + uri + ")");
        return fd;
    }

    /** The document's modification time, or -1 when its provider does not say. */
    private static long modified(ContentResolver cr, Uri uri) {
        try (Cursor q = cr.query(uri, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED},
                null, null, null)) {
            if (q != null && q.moveToFirst() && !q.isNull(0)) return q.getLong(0);
        } catch (RuntimeException e) {
            // Not every provider answers this column.
        }
        return -1;
    }
}
