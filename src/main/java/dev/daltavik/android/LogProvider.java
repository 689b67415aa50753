/*
 * Serves files from the logs directory under the app's external files directory, one file per
 * content URI. uri() builds a URI from a file name and file() maps it back, accepting only bare
 * .log or digest names that exist as files. openFile and query both go through file(). newest()
 * finds the latest log by modification time.
 */
package dev.daltavik.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

// Read-only access to the .log and .digest.txt files in the app's logs directory. Denies writes.
public final class LogProvider extends ContentProvider {
    static final String AUTHORITY = "io.github.appdev.hwaoi.logs";
    static final String DIGEST = ".digest.txt";

    /**
     * The directory is created on each call, so it exists before files are listed or opened.
     */
    static File dir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), "logs");
        d.mkdirs();
        return d;
    }

    // Most recently modified .log file, optionally limited to names starting with prefix + "-".
    static File newest(Context ctx) { return newest(ctx, null); }

    static File newest(Context ctx, String prefix) {
        // Only when prefix is given, a name must start with it plus a dash, as in prefix-x.log.
        // Digest files never match.
        File[] logs = dir(ctx).listFiles((d, n) -> n.endsWith(".log")
                && (prefix == null || n.startsWith(prefix + "-")));
        // listFiles returns null on an I/O error, which is treated like an empty directory.
        if (logs == null || logs.length == 0) return null;
        return Arrays.stream(logs).max(Comparator.comparingLong(File::lastModified)).get();
    }

    static Uri uri(File f) {
        // Uri.encode keeps the name as one path segment, which file() reads back with
        // getLastPathSegment.
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(f.getName()));
    }

    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only a bare name ending in .log or the digest suffix is looked up, and only inside
        // dir(). Anything else is reported as not found.
        if (name == null || name.contains("/")
                || (!name.endsWith(".log") && !name.endsWith(DIGEST)))
            throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(dir(getContext()), name);
        if (!f.isFile()) throw new FileNotFoundException(f.getPath());
        return f;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw", is refused.
        if (!"r".equals(mode)) throw new SecurityException("logs are read-only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selArgs, String sort) {
        File f;
        try { f = file(uri); } catch (FileNotFoundException e) { return null; }
        // Answers with the display name and byte size in one row. An unknown or rejected URI
        // yields null rather than an exception.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }

    /**
     * Every URI reports text/plain, digest files included.
     */
    @Override public String getType(Uri uri) { return "text/plain"; }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    /**
     * There is nothing to prepare here, because dir() creates the directory when it is needed.
     */
    @Override public boolean onCreate() { return true; }
}
