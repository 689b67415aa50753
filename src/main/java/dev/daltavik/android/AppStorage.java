package dev.daltavik.android;

import android.content.Context;

import java.io.File;

/** App-managed storage paths. Saves and packs live under the app-specific external files directory when Android provides one, else under the internal files directory. */
final class AppStorage {
    private AppStorage() {
    }

    static File root(Context context) {
        File external = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; saves and packs
        // then fall back to internal storage.
        return external != null ? external : context.getFilesDir();
    }

    static File save(Context context, String game) {
        return new File(root(context), "saves/" + game);
    }

    static File packs(Context context) {
        return new File(root(context), "packs");
    }

    static File pack(Context context, String key) {
        // Every lookup runs PackZip.recover on the file before returning it.
        File file = new File(packs(context), key);
        PackZip.recover(file);
        return file;
    }
}
