/*
 * Keeps six pad-art bitmaps in memory, backed by PNG files under the app's files directory that
 * are used only when a marker file holds SRC_VER. loadCached restores them from disk or wipes the
 * cache. harvestFromGameDirsAsync runs a background scan of game directories through
 * WarriorsKtglArt, writes the PNGs and then the marker, fills the bitmaps, and posts a callback to
 * the main thread. clearCache deletes everything and sets a flag that makes a running scan skip
 * its save. Minimap, objective and left-HUD bitmaps are plain holders set from outside and are not
 * persisted.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Loads, scans, and persists pad art ({@link #SRC_VER}).
 */
final class WarriorsAssetHarvester {
    /**
     * Written into the marker file after a successful save and compared on load, so a different
     * value makes loadCached discard any existing cache.
     */
    static final String SRC_VER = "KTGL_PAD_V2";
    private static final String TAG = "WarriorsArt";
    private static final String DIR_NAME = "companion_art";
    private static final String SRC_FILE = "source.txt";
    /**
     * Every name deleteArtFiles removes, including the marker; this class does not read emblem.png
     * or purah_tex.png but still deletes them.
     */
    private static final List<String> ALL_FILES = List.of(
            "backdrop.png", "filter.png", "glyph.png",
            "border_frieze.png", "border_edge.png", "border_side.png",
            "emblem.png", "purah_tex.png",
            SRC_FILE);

    /**
     * Fields are volatile because the scan thread writes values that other threads read.
     */
    private volatile Bitmap backdrop;
    private volatile Bitmap filter;
    private volatile Bitmap glyph;
    private volatile Bitmap borderFrieze;
    private volatile Bitmap borderEdge;
    private volatile Bitmap borderSide;
    private volatile Bitmap minimap;
    /**
     * Prevents a second scan thread from starting while one runs.
     */
    private volatile boolean scanning;
    /**
     * Set by clearCache and reset when a harvest is requested; scanRoots checks it after
     * extraction, so a clear issued mid-scan stops the save.
     */
    private volatile boolean suppressed;
    /**
     * Holds "NONE" when nothing is loaded and SRC_VER once the six pad bitmaps are set.
     */
    private volatile String source = "NONE";
    private volatile Bitmap objective;
    private volatile Bitmap leftHud;

    Bitmap minimap() {
        return minimap;
    }

    void setMinimap(Bitmap bitmap) {
        minimap = bitmap;
    }

    Bitmap objective() {
        return objective;
    }

    void setObjective(Bitmap bitmap) {
        objective = bitmap;
    }

    Bitmap leftHud() {
        return leftHud;
    }

    void setLeftHud(Bitmap bitmap) {
        leftHud = bitmap;
    }

    Bitmap backdrop() {
        return backdrop;
    }

    Bitmap filter() {
        return filter;
    }

    Bitmap glyph() {
        return glyph;
    }

    Bitmap borderFrieze() {
        return borderFrieze;
    }

    Bitmap borderEdge() {
        return borderEdge;
    }

    Bitmap borderSide() {
        return borderSide;
    }

    String source() {
        return source;
    }

    boolean isSuppressed() {
        return suppressed;
    }

    void setSuppressed(boolean value) {
        suppressed = value;
    }

    /**
     * Only the six persisted pad images count here; minimap, objective and leftHud do not.
     */
    boolean hasAllPadArt() {
        return backdrop != null && filter != null && glyph != null
                && borderFrieze != null && borderEdge != null && borderSide != null;
    }

    /**
     * A missing, short or mismatched marker, or any of the six PNGs failing to decode, deletes all
     * art files and nulls the bitmaps, so a partial cache is never kept.
     */
    void loadCached(Context context) {
        File dir = artDir(context);
        File srcFile = new File(dir, SRC_FILE);
        String cachedSrc = srcFile.isFile() ? readSmallText(srcFile) : "";
        if (!SRC_VER.equals(cachedSrc)) {
            deleteArtFiles(dir);
            clearBitmaps();
            source = "NONE";
            return;
        }
        backdrop = decodeFileSimple(new File(dir, "backdrop.png"));
        filter = decodeFileSimple(new File(dir, "filter.png"));
        glyph = decodeFileSimple(new File(dir, "glyph.png"));
        borderFrieze = decodeFileSimple(new File(dir, "border_frieze.png"));
        borderEdge = decodeFileSimple(new File(dir, "border_edge.png"));
        borderSide = decodeFileSimple(new File(dir, "border_side.png"));
        if (hasAllPadArt()) {
            source = SRC_VER;
            return;
        }
        deleteArtFiles(dir);
        clearBitmaps();
        source = "NONE";
    }

    void harvestFromGameDirsAsync(Context context, File[] roots, int gameKind, Runnable onDone) {
        // Cleared before the early returns, so a request made during a running scan still lifts an
        // earlier clearCache suppression for that scan.
        suppressed = false;
        // Returns without ever running onDone when a scan is already running or no roots are
        // given.
        if (scanning) {
            return;
        }
        if (roots == null || roots.length == 0) {
            return;
        }
        scanning = true;
        // The background thread holds only the application context, not the caller's.
        Context app = context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(
                () -> runHarvestThread(app, roots, onDone, mainHandler),
                "warriors-art-harvest");
        thread.setDaemon(true);
        thread.start();
    }

    private void runHarvestThread(
            Context app,
            File[] roots,
            Runnable onDone,
            Handler mainHandler) {
        try {
            // onDone runs on the main looper only when scanRoots reports success; failures and
            // runtime exceptions leave it unrun.
            if (scanRoots(app, roots) && onDone != null) {
                mainHandler.post(onDone);
            }
        } catch (RuntimeException error) {
            Log.w(TAG, "harvest scan failed", error);
        } finally {
            // Reset in finally so an exception cannot leave scanning stuck true and block later
            // harvests.
            scanning = false;
        }
    }

    void clearCache(Context context) {
        suppressed = true;
        deleteArtFiles(artDir(context));
        clearBitmaps();
        source = "NONE";
    }

    private boolean scanRoots(Context context, File[] roots) {
        WarriorsKtglArt.ArtBundle bundle = WarriorsKtglArt.extract(roots);
        if (bundle == null || !bundle.complete() || suppressed) {
            return false;
        }
        File dir = artDir(context);
        if (!WarriorsKtglArt.saveBundlePngs(dir, bundle)) {
            return false;
        }
        File srcFile = new File(dir, SRC_FILE);
        // The marker is written after the PNGs and read back; if the write failed silently the
        // read differs, the bitmaps stay untouched, and a later loadCached wipes the files.
        writeSmallText(srcFile, SRC_VER);
        if (!SRC_VER.equals(readSmallText(srcFile))) {
            return false;
        }
        // Bitmaps are built from the in-memory pixel arrays instead of decoding the saved PNGs
        // again.
        backdrop = toBitmap(bundle.backdrop);
        filter = toBitmap(bundle.filter);
        glyph = toBitmap(bundle.glyph);
        borderFrieze = toBitmap(bundle.borderFrieze);
        borderEdge = toBitmap(bundle.borderEdge);
        borderSide = toBitmap(bundle.borderSide);
        source = SRC_VER;
        return true;
    }

    private void clearBitmaps() {
        backdrop = null;
        filter = null;
        glyph = null;
        borderFrieze = null;
        borderEdge = null;
        borderSide = null;
    }

    private static Bitmap toBitmap(WarriorsKtglArt.ArtImage art) {
        // The int-array overload of createBitmap needs art.argb to hold at least w times h pixels.
        return Bitmap.createBitmap(art.argb, art.w, art.h, Bitmap.Config.ARGB_8888);
    }

    private static void deleteArtFiles(File dir) {
        for (int i = 0; i < ALL_FILES.size(); i++) {
            deleteQuiet(new File(dir, ALL_FILES.get(i)));
        }
    }

    private static Bitmap decodeFileSimple(File file) {
        // Missing or empty files give null, which makes hasAllPadArt fail in loadCached.
        if (!file.isFile() || file.length() <= 0L) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private static File artDir(Context context) {
        File dir = new File(context.getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            // The mkdirs result is not checked; a failed creation only shows up later as failed
            // reads or writes.
            dir.mkdirs();
        }
        return dir;
    }

    private static void writeSmallText(File file, String value) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    private static String readSmallText(File file) {
        // One read into a 32-byte buffer is enough for the marker; longer content is cut off and
        // then no longer matches SRC_VER.
        byte[] buffer = new byte[32];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = in.read(buffer);
            if (read <= 0) {
                return "";
            }
            return new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException ignored) {
            return "";
        }
    }

    private static void deleteQuiet(File file) {
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }
}
