package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/** The pictures in the release notes: fetched off the main thread, only from a host
 *  {@link UpdateCheck#allowedImage} lets through for the release's source, and decoded
 *  no wider than the page can show. */
final class ReleaseImages {

    private static final String TAG = "nxupdate";

    /** The largest picture this client downloads. */
    private static final int MAX_BYTES = 16 << 20;

    private ReleaseImages() {
    }

    /** A decoded picture and its size in pixels. */
    static final class Pic {
        final int width, height;
        final Bitmap bitmap;

        Pic(Bitmap bitmap) {
            this.bitmap = bitmap;
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    /** Fetches and decodes the picture at url, at most maxWidthPx wide, and hands it to done on
     *  the main thread: null when the host is not allowed or no picture comes. */
    static void load(Activity activity, String url, UpdateCheck.Source source, int maxWidthPx, Consumer<Pic> done) {
        if (!UpdateCheck.allowedImage(url, source)) {
            Log.w(TAG, "picture refused, its host is not allowed for " + (source == null ? "no source" : source.name)
                    + ": " + url);
            activity.runOnUiThread(() -> done.accept(null));
            return;
        }
        new Thread(() -> {
            Pic pic;
            try {
                pic = fetch(url, source, maxWidthPx);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "picture " + url + " not loaded: " + e);
                pic = null;
            }
            Pic got = pic;
            activity.runOnUiThread(() -> done.accept(got));
        }, "nx-release-image").start();
    }

    private static Pic fetch(String url, UpdateCheck.Source source, int maxWidthPx) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        byte[] raw;
        try {
            c.setRequestProperty("User-Agent", "BananaNative-updater");
            c.setRequestProperty("Accept", "image/*");
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            // A redirect may lead elsewhere: the host the bytes come from must be allowed too.
            if (!UpdateCheck.allowedImage(c.getURL().toString(), source))
                throw new IOException("redirected to a host that is not allowed: " + c.getURL());
            try (InputStream in = c.getInputStream()) {
                raw = Streams.readUpTo(in, MAX_BYTES + 1);
            }
        } finally {
            c.disconnect();
        }
        if (raw.length > MAX_BYTES) throw new IOException("larger than " + (MAX_BYTES >> 20) + " MB");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not a picture");
        // Halved while a further halving still leaves it at least as wide as asked, then scaled
        // down to the width exactly; a narrower picture keeps its size.
        int sample = 1;
        while (maxWidthPx > 0 && bounds.outWidth / (sample * 2) >= maxWidthPx) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
        if (bitmap == null) throw new IOException("not a picture");
        if (maxWidthPx > 0 && bitmap.getWidth() > maxWidthPx) {
            int h = Math.max(1, Math.round(bitmap.getHeight() * (float) maxWidthPx / bitmap.getWidth()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxWidthPx, h, true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        return new Pic(bitmap);
    }
}
