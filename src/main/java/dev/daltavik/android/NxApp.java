/*
 * Sets up process-wide state once, when the application starts. It keeps the instance and installs
 * a word lookup backed by the app's string and plurals resources. It installs the pad picker,
 * points shader work files at the app's external files folder, and sets the minimum SDK and
 * update-check flags. Last, it applies the saved night mode; applyTheme can be called again with
 * any Context to reapply the preference.
 */
package dev.daltavik.android;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Build;

/**
 * Process-wide setup: the resource words source, the picked pad, where shader work files live,
 * the requirements gate and the night mode.
 */
public final class NxApp extends Application {

    /** The live instance, set in onCreate. */
    static Application app;

    @Override public void onCreate() {
        super.onCreate();
        app = this;
        Words.source = new Words.Source() {
            @Override
            public String string(String key) {
                // getIdentifier returns 0 when no resource of that name and type exists, so an
                // unknown key gives null rather than an exception.
                int id = getResources().getIdentifier(key, "string", getPackageName());
                return id == 0 ? null : getResources().getString(id);
            }
            @Override
            public String plural(String key, int n) {
                int id = getResources().getIdentifier(key, "plurals", getPackageName());
                return id == 0 ? null : getResources().getQuantityText(id, n).toString();
            }
        };
        PickedNup.install(this);
        ShaderLibs.appFiles = getExternalFilesDir(null);
        Readiness.minSdk = Build.VERSION_CODES.TIRAMISU;
        UpdateCheck.android12 = false;
        applyTheme(this);
    }

    /**
     * Apply the saved light/dark/auto choice as the application's night mode; auto follows
     * the system.
     */
    static void applyTheme(Context c) {
        UiModeManager um = c.getSystemService(UiModeManager.class);
        if (um == null) return;
        int sel = Prefs.theme(c);
        // A saved 1 selects light and 2 selects dark; any other value, including 0 or an unknown
        // one, falls back to auto.
        int mode = sel == 1 ? UiModeManager.MODE_NIGHT_NO
                : sel == 2 ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_AUTO;
        um.setApplicationNightMode(mode);
    }
}
