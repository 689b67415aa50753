package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** GPU driver zips (a driver library packed together with meta.json): installing,
 *  picking globally or per game, and the engine env (DM_VK_DRIVER). */
final class GpuDriver {
    static final String RECOMMENDED_REPO = "example-dev/Adreno-Tools-Drivers";
    static final String RECOMMENDED_TAG = "v891.14";
    static final String RECOMMENDED_VERSION = "891.14";

    private static final Handler UI = new Handler(Looper.getMainLooper());

    private GpuDriver() {}

    /** Matched by the driver name or, as a fallback, by the folder name. */
    static boolean recommended(Info i) {
        // Plain substring test, so any name or folder containing "891.14" counts, including longer
        // versions that embed it.
        return i.name.contains(RECOMMENDED_VERSION)
            || i.dir.getName().contains(RECOMMENDED_VERSION);
    }

    /** Mesa build (turnip/freedreno): name, vendor or library name decide. */
    static boolean isMesa(Info i) {
        String hay =
            (i.name + " " + i.vendor + " " + i.library).toLowerCase(Locale.ROOT);
        return hay.contains("turnip") || hay.contains("mesa") || hay.contains("freedreno");
    }

    /** Pick value for the system driver: no DM_VK_DRIVER is set. */
    static final String SYSTEM = ":system";

    // -- installed drivers --------------------

    static File root(Context c) { return new File(c.getFilesDir(), "gpu_drivers"); }

    static List<Info> installed(Context c) {
        List<Info> out = new ArrayList<>();
        // Folders whose names start with a dot are never listed as drivers.
        File[] dirs = root(c).listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        if (dirs == null) return out;
        // Sorted so the list order is stable; the manage dialog maps its row indices straight onto
        // this order.
        Arrays.sort(dirs);
        for (File d : dirs) {
            JSONObject m = meta(new File(d, "meta.json"));
            // A folder counts only if meta.json parses and names a library file that exists; with
            // no libraryName the lookup is for a file named "-".
            if (m != null && new File(d, m.optString("libraryName", "-")).isFile())
                out.add(new Info(d, m));
        }
        return out;
    }

    /** The global pick when no per-game one was made. */
    static Info selected(Context c) {
        // An empty string means no global pick; select(c, null) writes exactly that.
        String id = Prefs.of(c).getString("gpu_driver", "");
        if (id.isEmpty()) return null;
        for (Info i : installed(c))
            if (i.dir.getName().equals(id)) return i;
        return null; // picked driver was removed: fall back to the system driver
    }

    static void select(Context c, Info i) {
        // commit() rather than apply() so a read right after, such as env() at launch, already
        // sees the new value.
        Prefs.of(c).edit().putString("gpu_driver", i == null ? "" : i.dir.getName())
            .commit();
    }

    /** The game's own pick; null while undecided. */
    static String choice(Context c, String id) {
        return Prefs.of(c).getString(Prefs.gameKey("gpu_driver", id), null);
    }

    /** Per-game pick; null deletes it. */
    static void choice(Context c, String id, String driverId) {
        String key = Prefs.gameKey("gpu_driver", id);
        if (driverId == null)
            Prefs.of(c).edit().remove(key).commit();
        else
            Prefs.of(c).edit().putString(key, driverId).commit();
    }

    /** The per-game pick with fallbacks: the game's own pick, else the recommended
     *  driver, else the global pick. SYSTEM = the system driver. */
    static Info selected(Context c, String id) {
        // A missing or removed driver yields the system driver here, not the global pick; the
        // global pick applies only when neither a game pick nor a recommendation exists.
        String want = choice(c, id);
        if (want == null) want = Prefs.recommendedDriver(c, id);
        if (want == null) return selected(c);
        if (want.equals(SYSTEM)) return null;
        for (Info i : installed(c))
            if (i.dir.getName().equals(want)) return i;
        return null;                               // picked driver removed: system driver
    }

    /** Adds DM_VK_DRIVER (the driver dir) to the launch env; returns one line for the log. */
    static String env(Context c, String id, List<String> env) {
        Info i = selected(c, id);
        // No DM_VK_DRIVER is added, so the engine uses the system driver.
        if (i == null) return Tx.s(R.string.game_gpu_driver_system);
        env.add("DM_VK_DRIVER=" + i.dir.getPath());
        return "GPU driver: " + i.label() + " (" + i.dir + ")";
    }

    static final class Info {
        final File dir;
        final String name, version, vendor, library;

        Info(File dir, JSONObject m) {
            this.dir = dir;
            // Missing fields fall back to the folder name for name and to "" for the rest; an
            // empty version drops the parentheses in label().
            name = m.optString("name", dir.getName());
            version = m.optString("driverVersion", "");
            vendor = m.optString("vendor", "");
            library = m.optString("libraryName", "");
        }

        /**
         * For example, name "Turnip" with version "1.0" gives "Turnip (1.0)".
         */
        String label() { return name + (version.isEmpty() ? "" : " (" + version + ")"); }
    }

    private static JSONObject meta(File f) {
        byte[] b = DriverZip.readMeta(f);
        if (b == null) return null;
        try { return new JSONObject(new String(b, StandardCharsets.UTF_8)); }
        catch (JSONException e) { return null; }
    }

    /** Extracts name and libraryName from meta.json bytes; null if it is no JSON. */
    private static String[] metaFields(byte[] raw) {
        try {
            JSONObject m = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            return new String[]{m.optString("name", ""), m.optString("libraryName", "")};
        } catch (JSONException e) { return null; }
    }

    /** Archive bytes → installed dir via DriverZip.install, then reads meta.json for the Info. */
    static Info install(Context c, InputStream zip, String source) throws IOException {
        // metaFields is handed over so the archive's meta.json can be read before the final folder
        // is chosen.
        File dir = DriverZip.install(root(c), zip, source, GpuDriver::metaFields);
        JSONObject meta = meta(new File(dir, "meta.json"));
        // Installation itself succeeded, but a driver without readable meta.json would never show
        // up in installed(), so this is reported as a failure.
        if (meta == null) throw new IOException("cannot read the installed " + dir + "/meta.json");
        return new Info(dir, meta);
    }

    /** Opens the picked content URI via ContentResolver; the name comes from its last segment. */
    static Info install(Context c, Uri uri) throws IOException {
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            String name = uri.getLastPathSegment();
            // Keeps only the text after the last '/' or ':' and drops ".zip"; for example
            // "primary:Download/turnip.zip" becomes "turnip". A URI with no last segment installs
            // as "driver".
            return install(c, in, name == null ? "driver"
                : name.replaceAll(".*[/:]", "").replaceAll("\\.zip$", ""));
        }
    }

    static Info install(Context c, File zip) throws IOException {
        try (InputStream in = new FileInputStream(zip)) {
            return install(c, in, zip.getName().replaceAll("\\.zip$", ""));
        }
    }

    // -- Discovery: zips on the device ---------------------------------

    /** App-owned external folder (no storage permission needed). */
    static File zipFolder(Context c) {
        File d = c.getExternalFilesDir(null);
        // getExternalFilesDir returns null while external storage is unavailable; callers then see
        // no folder.
        return d == null ? null : new File(d, "gpu_drivers");
    }

    /** The zips in the folder, sorted by name. */
    static List<File> found(Context c) {
        List<File> out = new ArrayList<>();
        File d = zipFolder(c);
        File[] files = d == null ? null
            : d.listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).endsWith(".zip"));
        if (files == null) return out;
        Arrays.sort(files);
        // Drops directories that happen to end in ".zip".
        for (File f : files) if (f.isFile()) out.add(f);
        return out;
    }

    /** Human error message: the exception message, else its class name. */
    static String why(Throwable e) {
        String m = e.getMessage();
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    /** An install step run off the UI thread. */
    interface Job { Info run() throws Exception; }

    /** Run the job off the UI thread behind a busy dialog; on success the new driver
     *  is selected before done runs (done may be null). */
    static void installInBackground(Activity a, String title, Job job, Runnable done) {
        // The application context may outlive the activity.
        Context app = a.getApplicationContext();
        AlertDialog busy = new PadFocus.Builder(a)
            .setMessage(Tx.s(R.string.game_installing_what, title))
            .setCancelable(false).create();
        busy.show();
        new Thread(() -> {
            String err = null;
            Info info = null;
            // The new driver becomes the global pick only if the job returned without throwing;
            // any Throwable becomes the error text for the toast.
            try { info = job.run(); select(app, info); }
            catch (Throwable e) { err = why(e); }
            final String ferr = err;
            final Info finfo = info;
            // Dialog and toast calls must run on the main thread.
            UI.post(() -> {
                // Dismissing after the activity is gone would fail.
                if (!a.isFinishing() && !a.isDestroyed()) {
                    try { busy.dismiss(); } catch (RuntimeException ignored) {}
                }
                // Uses the application context so the toast still works after the activity is
                // finished.
                Toast.makeText(app,
                    ferr != null ? Tx.s(R.string.game_gpu_driver_not_installed, ferr) : Tx.s(R.string.game_gpu_driver_installed_picked, finfo.label()),
                    Toast.LENGTH_LONG).show();
                if (done != null) done.run();
            });
        }, "driver-install").start();
    }

    /** Intent extras: install a zip (gpu_driver_zip) first, then pick by folder name (gpu_driver). */
    static void fromIntent(Activity a, Intent i) {
        String zip = i.getStringExtra("gpu_driver_zip");
        final String picked = i.getStringExtra("gpu_driver");
        // Runs as the done callback after an install, so a folder created by that install is
        // already listed when it is looked up by name.
        Runnable select = picked == null ? null : () -> {
            Info sel = null;
            // The last matching folder wins. An unknown name leaves sel null, which selects the
            // system driver.
            for (Info x : installed(a)) if (x.dir.getName().equals(picked)) sel = x;
            select(a, sel);
            Toast.makeText(a, Tx.s(R.string.game_gpu_driver_colon,
                sel == null ? Tx.s(R.string.game_system_driver) : sel.label()),
                Toast.LENGTH_SHORT).show();
        };
        // installInBackground selects the new driver first; the select callback then replaces that
        // choice with the named one.
        if (zip != null) installInBackground(a, new File(zip).getName(),
            () -> install(a, new File(zip)), select);
        else if (select != null) select.run();
    }

    /** Manage dialog: pick a driver, install one, or remove the picked one. */
    static void dialog(Activity a, int reqZip) {
        List<Info> drivers = installed(a);
        Info cur = selected(a);
        // Entry 0 is the phone's own driver.
        List<String> labels = new ArrayList<>();
        labels.add(Tx.s(R.string.game_system_the_phone_s_own));
        int check = 0;
        for (int i = 0; i < drivers.size(); i++) {
            labels.add(drivers.get(i).label() + (recommended(drivers.get(i)) ? " (recommended)" : ""));
            // Offset by one because row 0 is the system driver.
            if (cur != null && drivers.get(i).dir.equals(cur.dir)) check = i + 1;
        }
        new PadFocus.Builder(a)
            .setTitle(Tx.s(R.string.game_gpu_driver_takes_effect_at))
            .setSingleChoiceItems(labels.toArray(new String[0]), check, (d, w) -> {
                // Row 0 clears the global pick; other rows map back with w - 1.
                select(a, w == 0 ? null : drivers.get(w - 1));
                d.dismiss();
            })
            .setPositiveButton(Tx.s(R.string.game_install), (d, w) -> installDialog(a, reqZip))
            .setNeutralButton(cur != null
                ? Tx.s(R.string.game_remove_picked) : Tx.s(R.string.common_close),
                (d, w) -> {
                // Without a current pick this button only closes the dialog.
                if (cur == null) return;
                Ui.confirmDanger(a, Tx.s(R.string.game_remove_driver_question,
                        cur.label()),
                    Tx.s(R.string.game_remove_driver_message, cur.dir.toString()),
                    Tx.s(R.string.game_remove_driver), () -> {
                    // Only the global pick is cleared. Per-game picks naming this folder then
                    // resolve to the system driver.
                    DriverZip.deleteTree(cur.dir);
                    select(a, null);
                    Toast.makeText(a, Tx.s(R.string.game_driver_removed,
                        cur.label()), Toast.LENGTH_LONG).show();
                });
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Install source: a zip found in the app folder, a picked zip, or a download. */
    private static void installDialog(Activity a, int reqZip) {
        List<File> found = found(a);
        List<String> opts = new ArrayList<>();
        for (File f : found) opts.add(f.getName() + Tx.s(R.string.game_the_app_s_gpu_drivers));
        opts.add(Tx.s(R.string.game_pick_a_zip));
        opts.add(Tx.s(R.string.game_download));
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_install_a_driver_zip_with))
            .setItems(opts.toArray(new String[0]), (d, w) -> {
                // Indexed from the end because the number of found zips varies: the last row is
                // download, the one before is the file picker, and the rest are found zips.
                if (w == opts.size() - 1) {
                    DriverFetch.dialog(a, reqZip);
                } else if (w == opts.size() - 2) {
                    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES,
                            new String[]{"application/zip", "application/x-zip-compressed",
                                "application/octet-stream"});
                    a.startActivityForResult(pick, reqZip);
                } else {
                    File f = found.get(w);
                    installInBackground(a, f.getName(), () -> install(a, f), null);
                }
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Installs a zip returned by the document picker. */
    static void picked(Activity a, Uri uri) {
        String name = uri.getLastPathSegment();
        // The title shows only the text after the last '/' or ':' of the URI segment.
        installInBackground(a, name == null
            ? Tx.s(R.string.game_the_driver)
            : name.replaceAll(".*[/:]", ""),
            () -> install(a, uri), null);
    }
}
