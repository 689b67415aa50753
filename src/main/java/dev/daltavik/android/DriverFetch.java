/*
 * Lists the zip assets of a GitHub repository's releases and downloads a chosen one into a
 * temporary file, which GpuDriver.install reads. The picker runs in this order: dialog shows the
 * fixed repository list, releases lists the assets on a worker thread, and download fetches,
 * installs and selects the driver on another worker thread. Each worker posts its outcome through
 * the main-thread Handler, which dismisses the busy dialog and shows a toast or the next picker.
 * Errors from either worker become one user-facing line through why.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installing a GPU driver straight from a GitHub release page: the list of a
 * repository's releases and their zip assets is read from the public GitHub API,
 * the chosen zip is downloaded over https, and {@link GpuDriver#install} takes
 * it from there.
 *
 * <p>The download is capped at {@value #MAX_ZIP} bytes (512 MB) and the repository
 * list is fixed in the source.
 */
final class DriverFetch {

    /** Largest zip that is downloaded from a release before install() looks at it. */
    private static final long MAX_ZIP = 512L * 1024 * 1024;

    private DriverFetch() {
    }

    /** One downloadable zip of a release. */
    static final class Asset {
        final String repo;
        final String tag;
        final String name;
        final String url;
        final long size;

        Asset(String repo, String tag, String name, String url, long size) {
            this.repo = repo;
            this.tag = tag;
            this.name = name;
            this.url = url;
            this.size = size;
        }

        /** The release that is listed first and marked as recommended. */
        boolean recommended() {
            // The recommended build is one hard-coded repository and tag pair, so exactly this
            // release gets the prefix and is moved to the top of the picker.
            return repo.equals("zeta-dev/Adreno-Tools-Drivers") && tag.equals("v891.14");
        }

        String label() {
            // Example: tag v891.14 with a 3670016-byte asset gives "(recommended) v891.14", a new
            // line, the name and "(3.5 MB)". Locale.US keeps the decimal point a dot.
            return (recommended() ? "(recommended) " : "") + tag + "\n  " + name
                    + String.format(Locale.US, "  (%.1f MB)", size / (1024.0 * 1024));
        }
    }

    /** A failure whose message is shown to the user as it is. */
    private static final class Failure extends IOException {
        Failure(String why) {
            super(why);
        }
    }

    /** The zip assets of a repository's releases, drafts left out. */
    static List<Asset> list(String repo) throws IOException, JSONException {
        String body;
        // Only the first page of up to 30 releases is read, so older releases never appear. A
        // non-200 answer already throws inside open.
        HttpsURLConnection conn = open("https://api.github.com/repos/" + repo + "/releases?per_page=30",
                "application/vnd.github+json");
        try (InputStream in = conn.getInputStream()) {
            body = new String(Streams.readAll(in), StandardCharsets.UTF_8);
        } finally {
            // The connection is released whether reading the body succeeds or fails.
            conn.disconnect();
        }
        List<Asset> out = new ArrayList<>();
        JSONArray releases = new JSONArray(body);
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            // A missing "draft" flag reads as false, so such a release is kept.
            if (release.optBoolean("draft")) {
                continue;
            }
            // The tag falls back to the release name, then to "?", so every asset gets a label.
            String tag = release.optString("tag_name", release.optString("name", "?"));
            JSONArray assets = release.optJSONArray("assets");
            if (assets == null) {
                continue;
            }
            for (int j = 0; j < assets.length(); j++) {
                JSONObject asset = assets.getJSONObject(j);
                String name = asset.optString("name", "");
                String url = asset.optString("browser_download_url", "");
                // The suffix test ignores case, so "Driver.ZIP" counts. Assets without an https
                // download link are skipped here rather than later refused by open.
                if (name.toLowerCase(Locale.ROOT).endsWith(".zip") && url.startsWith("https://")) {
                    // A missing size becomes 0. That passes the size check in fetch and shows as
                    // 0.0 MB, but the byte count during download still applies.
                    out.add(new Asset(repo, tag, name, url, asset.optLong("size", 0)));
                }
            }
        }
        return out;
    }

    /**
     * Downloads the asset and installs it. Blocking - call it off the UI thread.
     *
     * @throws IOException with a user-facing reason on any failure
     */
    static GpuDriver.Info fetch(Activity act, Asset asset) throws IOException {
        // This rejects an oversized zip from the API's reported size before anything is
        // downloaded. The reported size can be wrong, so the download loop counts again.
        if (asset.size > MAX_ZIP) {
            throw new Failure("the zip is larger than 512 MB: not a driver package");
        }
        // The zip is staged in the app's cache directory. The outer finally deletes it whether the
        // install succeeds or fails.
        File tmp = File.createTempFile("driver-", ".zip", act.getCacheDir());
        try {
            HttpsURLConnection conn = open(asset.url, "application/octet-stream");
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[64 * 1024];
                long total = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    total += n;
                    // Bytes are counted before they are written, so at most MAX_ZIP bytes reach
                    // the temporary file before the Failure aborts the download.
                    if (total > MAX_ZIP) {
                        throw new Failure("the download is larger than 512 MB: not a driver package");
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                conn.disconnect();
            }
            try (InputStream in = new FileInputStream(tmp)) {
                // The folder-name fallback drops a trailing ".zip" or ".adpkg.zip" in any case.
                // For example, "Turnip.ADPKG.zip" becomes "Turnip", while "a.adpkg" stays
                // unchanged.
                return GpuDriver.install(act, in, asset.name.replaceAll("(?i)(\\.adpkg)?\\.zip$", ""));
            }
        } finally {
            tmp.delete();
        }
    }

    private static HttpsURLConnection open(String url, String accept) throws IOException {
        URL u = new URL(url);
        // The scheme is checked before the cast below, so a non-https link fails with a readable
        // Failure instead of a ClassCastException.
        if (!"https".equals(u.getProtocol())) {
            throw new Failure("not an https link: " + url);
        }
        HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
        conn.setRequestProperty("User-Agent", "BananaNative-driver-fetch");
        conn.setRequestProperty("Accept", accept);
        // A connect over 15 s or a read stalled over 30 s raises SocketTimeoutException, which why
        // reports as a network problem.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        // getResponseCode sends the request. Both 403 and 429 are reported as GitHub rate
        // limiting, and any other non-200 code is shown by number.
        int code = conn.getResponseCode();
        if (code == 403 || code == 429) {
            conn.disconnect();
            throw new Failure("GitHub rate limit, try again later");
        }
        if (code != 200) {
            conn.disconnect();
            throw new Failure("GitHub answered HTTP " + code);
        }
        return conn;
    }

    /** The repositories offered in the picker (owner/name, label). */
    static final String[][] REPOS = {
            {"alpha-dev/turnip-releases", "Alpha Turnip"},
            {"beta-dev/AdrenoToolsDrivers", "Beta Turnip"},
            {"gamma-dev/freedreno_turnip-CI", "gamma-dev Turnip CI"},
            {"delta-dev/freedreno_turnip-CI", "delta-dev Freedreno CI"},
            {"epsilon-dev/GameHub-8Elite-Drivers", "GameHub Adreno 8xx"},
            {"zeta-dev/Adreno-Tools-Drivers", "zeta-dev Qualcomm 891.14 (recommended) and Turnip"},
    };

    /**
     * Both worker threads post their results here, because dialogs and toasts must be touched on
     * the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private static boolean gone(Activity act) {
        // Posted callbacks check this first, so no dialog or toast is shown on an activity that is
        // closing.
        return act.isFinishing() || act.isDestroyed();
    }

    /** A non-cancelable message dialog shown while the work runs off the UI thread. */
    private static AlertDialog busy(Activity act, String message) {
        // The dialog cannot be cancelled, so it stays up until the posted callback dismisses it.
        AlertDialog dialog = new PadFocus.Builder(act)
                .setMessage(message)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * The driver picker: choose a repository, then an asset; fetch, install,
     * select the new driver and reopen the driver picker.
     */
    static void dialog(Activity act, int kind) {
        String[] labels = new String[REPOS.length];
        for (int i = 0; i < REPOS.length; i++) {
            // Example: the first entry reads "Alpha Turnip", a new line, then "
            // github.com/alpha-dev/turnip-releases".
            labels[i] = REPOS[i][1] + "\n  github.com/" + REPOS[i][0];
        }
        // The picked index maps straight back into REPOS, since labels follows the same order.
        new PadFocus.Builder(act)
                .setTitle(Tx.s(R.string.game_download_a_driver_github_releases))
                .setItems(labels, (d, which) -> releases(act, REPOS[which][0], kind))
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static void releases(Activity act, String repo, int kind) {
        // The busy dialog is shown on the calling thread before the worker starts, so it is up
        // before any result can arrive.
        AlertDialog dialog = busy(act, "Reading the releases of " + repo + "…");
        new Thread(() -> {
            List<Asset> all = null;
            String why = null;
            try {
                all = list(repo);
            } catch (Throwable t) {
                why = why(t);
            }
            String finalWhy = why;
            List<Asset> finalAll = all;
            UI.post(() -> {
                // When the activity is gone, the callback returns before touching the busy dialog.
                if (gone(act)) return;
                dialog.dismiss();
                if (finalWhy != null) {
                    Toast.makeText(act, repo + ": " + finalWhy, Toast.LENGTH_LONG).show();
                    return;
                }
                if (finalAll.isEmpty()) {
                    Toast.makeText(act, Tx.s(R.string.game_no_zip_assets, repo), Toast.LENGTH_LONG).show();
                    return;
                }
                // The recommended build first.
                for (int i = 0; i < finalAll.size(); i++) {
                    if (finalAll.get(i).recommended()) {
                        // Removing at i and inserting at 0 moves only the first recommended asset
                        // to the top and keeps the others in order. This works because list
                        // returns an ArrayList.
                        finalAll.add(0, finalAll.remove(i));
                        break;
                    }
                }
                String[] labels = new String[finalAll.size()];
                for (int i = 0; i < finalAll.size(); i++) {
                    labels[i] = finalAll.get(i).label();
                }
                new PadFocus.Builder(act)
                        .setTitle(repo)
                        .setItems(labels, (d, which) -> download(act, finalAll.get(which), kind))
                        // Back reopens the repository list.
                        .setNegativeButton(Tx.s(R.string.common_back),
                                (dd, id) -> dialog(act, kind))
                        .show();
            });
        }, "driver-list").start();
    }

    private static void download(Activity act, Asset asset, int kind) {
        AlertDialog dialog = busy(act, "Downloading " + asset.name + "…");
        new Thread(() -> {
            GpuDriver.Info installed = null;
            String why = null;
            try {
                installed = fetch(act, asset);
            } catch (Throwable t) {
                why = why(t);
            }
            if (installed != null) {
                // The driver is selected on the worker thread before the result is posted, so
                // GpuDriver.dialog below already shows it as the current choice.
                GpuDriver.select(act, installed); // the driver the user just asked for is the one in use
            }
            String finalWhy = why;
            GpuDriver.Info finalInstalled = installed;
            UI.post(() -> {
                if (gone(act)) return;
                dialog.dismiss();
                if (finalWhy != null) {
                    Toast.makeText(act, Tx.s(R.string.game_not_installed_reason, finalWhy), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(act, Tx.s(R.string.game_installed_and_picked, finalInstalled.label()), Toast.LENGTH_LONG).show();
                GpuDriver.dialog(act, kind); // back to the picker, now carrying the selection
            });
        }, "driver-download").start();
    }

    private static String why(Throwable t) {
        // Connection failures are checked first, so they read as a network problem rather than a
        // raw exception message.
        if (t instanceof UnknownHostException || t instanceof ConnectException) {
            return "No network (cannot reach GitHub)";
        }
        if (t instanceof SocketTimeoutException) {
            return "No network (GitHub did not answer in time)";
        }
        if (t instanceof Failure) {
            return t.getMessage();
        }
        if (t instanceof JSONException) {
            return "GitHub's answer could not be read: " + t.getMessage();
        }
        // When there is no message, the class name is shown, e.g. "NullPointerException", so the
        // toast never shows "null".
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }
}
