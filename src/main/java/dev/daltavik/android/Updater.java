package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Finds, downloads and installs the newest APK a release source offers. Every piece announces itself on
 * the log, so a quiet update check can still be read afterwards.
 */
final class Updater {

    private static final String TAG = "nxupdate";

    /** Timeouts for the release-list requests. */
    private static final int API_CONNECT_MS = 6_000;
    private static final int API_READ_MS = 8_000;
    /** Timeouts for the APK download. */
    private static final int DL_CONNECT_MS = 15_000;
    private static final int DL_READ_MS = 30_000;

    /** The largest release-list answer this client believes. */
    private static final int MAX_LIST = 4 << 20;
    /** The largest APK this client downloads. */
    private static final long MAX_APK = 1L << 30;
    /** Suffix of the broadcast action the install session reports its status on. */
    private static final String ACTION = ".UPDATE_INSTALL_STATUS";

    private static File pending;
    private static boolean checkedThisStart;
    private static boolean receiverOn;

    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** The activity to ask consent from when the installer calls back. */
    private static WeakReference<Activity> front = new WeakReference<>(null);

    private Updater() {
    }

    /** The downloaded APK waiting for the install permission, if any. */
    static File pending() {
        return pending;
    }

    /**
     * A new empty map on every call, so version() always falls back to the built-in value.
     */
    private static Map<String, String> override(Context c) {
        return new HashMap<>();
    }

    static boolean available(Context c) {
        return !sources(c).isEmpty();
    }

    /**
     * Where this build may ask for releases: the configured GitHub repository when there is one, else
     * the {@link UpdateCheck#SOURCES} table. Empty is a build with nowhere to look.
     */
    static List<UpdateCheck.Source> sources(Context c) {
        // A constant string; whenever it is non-empty, the GitHub repository is the only source
        // and SOURCES is not consulted.
        if (!"example-owner/example-app".isEmpty())
            return Collections.singletonList(UpdateCheck.github("example-owner/example-app"));
        return UpdateCheck.SOURCES;
    }

    /**
     * The version this run reports when asking and comparing: the {@code version} override when there is
     * one, else the built-in version.
     */
    static String version(Context c) {
        return override(c).getOrDefault("version", "0.1.0-beta.2");
    }

    /**
     * Opens an https connection with the right headers and timeouts and fails unless the answer is HTTP
     * 200. {@code url} is used exactly as given, so callers choose their own cached or fresh URLs.
     */
    private static HttpsURLConnection open(String url, String accept, String source, int conn, int read,
                                           boolean fresh) throws IOException {
        URL u = new URL(url);
        if (!"https".equals(u.getProtocol()))
            throw new Failure("not an https link: " + url);
        HttpsURLConnection c = (HttpsURLConnection) u.openConnection();
        c.setRequestProperty("User-Agent", "BananaNative-updater");
        c.setRequestProperty("Accept", accept);
        if (fresh) {
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("Pragma", "no-cache");
            c.setUseCaches(false);
        }
        c.setConnectTimeout(conn);
        c.setReadTimeout(read);
        c.setInstanceFollowRedirects(true);
        // getResponseCode performs the request and follows any redirects. 403 and 429 are reported
        // as rate limiting rather than as a plain HTTP error.
        int status = c.getResponseCode();
        if (status == 403 || status == 429) {
            c.disconnect();
            throw new Failure(source + Tx.s(R.string.settings_rate_limit_try_again_later));
        }
        if (status != 200) {
            c.disconnect();
            throw new Failure(source + " answered HTTP " + status);
        }
        return c;
    }

    /** A short, readable reason why a request to {@code source} failed. */
    private static String why(Throwable t, String source) {
        if (t instanceof UnknownHostException || t instanceof java.net.ConnectException)
            return Tx.s(R.string.settings_no_network_cannot_reach) + source + ")";
        if (t instanceof SocketTimeoutException)
            return "No network (" + source + Tx.s(R.string.settings_did_not_answer_in_time);
        // Failure is an IOException, so it is tested before the generic fallback and shown as it
        // is.
        if (t instanceof Failure) return t.getMessage();
        if (t instanceof IllegalArgumentException)
            return source + Tx.s(R.string.settings_s_answer_could_not_be) + t.getMessage();
        return t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
    }

    /**
     * @throws Failure if the source answers with an error or an oversized list.
     */
    private static List<UpdateCheck.Release> releases(UpdateCheck.Source s) throws IOException {
        // A timestamp in the URL, together with the no-cache headers, forces a fresh list each
        // time.
        HttpsURLConnection c = open(UpdateCheck.busted(s.api, Long.toString(System.currentTimeMillis())),
                s.accept, s.name, API_CONNECT_MS, API_READ_MS, true);
        String text;
        try (InputStream in = c.getInputStream()) {
            // Reading one byte past the cap tells an answer of exactly MAX_LIST bytes apart from a
            // larger one.
            byte[] raw = Streams.readUpTo(in, MAX_LIST + 1);
            if (raw.length > MAX_LIST)
                throw new Failure(s.name + Tx.s(R.string.settings_s_answer_is_too_large));
            text = new String(raw, StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
        return UpdateCheck.parse(text, s);
    }

    /**
     * Every configured source's release list, gathered in parallel within one shared time budget. The
     * resulting list holds one entry per source, in configuration order; {@code null} marks a failed source.
     *
     * @throws Failure only when every configured source failed - one answering host is enough for an update check.
     */
    static List<List<UpdateCheck.Release>> releases(Context c) throws IOException {
        List<UpdateCheck.Source> sources = sources(c);
        int n = sources.size();
        List<List<UpdateCheck.Release>> out = new ArrayList<>();
        String[] why = new String[n];
        Thread[] pool = new Thread[n];
        for (int s = 0; s < n; s++) {
            out.add(null);
            final int idx = s;
            final UpdateCheck.Source src = sources.get(s);
            pool[s] = new Thread(() -> {
                List<UpdateCheck.Release> mine = null;
                String msg = null;
                try {
                    mine = releases(src);
                } catch (Throwable t) {
                    msg = why(t, src.name);
                }
                // Each worker writes only its own slot. The same lock guards the one read after
                // the joins, so a worker finishing late cannot change the result halfway through
                // that read.
                synchronized (out) {
                    out.set(idx, mine);
                    why[idx] = msg;
                }
            }, "nx-update-" + s);
            pool[s].start();
        }
        long end = System.currentTimeMillis() + 16000L;
        for (int s = 0; s < n; s++) {
            try {
                // The deadline is computed once, so every join waits only for what is left of the
                // shared 16 s budget, not 16 s each. Math.max keeps the timeout at 1 ms or more,
                // because join(0) would wait forever.
                pool[s].join(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        List<List<UpdateCheck.Release>> ok = new ArrayList<>();
        StringBuilder err = new StringBuilder();
        synchronized (out) {
            for (int s = 0; s < n; s++) {
                List<UpdateCheck.Release> released = out.get(s);
                if (released == null) {
                    // A null result with no message means the worker had not finished within the
                    // budget, so it is reported as a timeout.
                    String msg = why[s] != null ? why[s] : ("No network (" + sources.get(s).name + Tx.s(R.string.settings_did_not_answer_in_time));
                    Log.w(TAG, "release source " + sources.get(s).name + " failed: " + msg);
                    err.append(err.length() > 0 ? "; " : "").append(msg);
                }
                ok.add(released);
            }
        }
        boolean any = false;
        for (List<UpdateCheck.Release> released : ok) any |= released != null;
        if (!any)
            throw new Failure(n == 0 ? Tx.s(R.string.settings_no_release_source) : err.toString());
        return ok;
    }

    private static boolean gone(Activity a) {
        return a.isFinishing() || a.isDestroyed();
    }

    /** Checks the sources for an update once per app run, and only when there are any. */
    static void onStart(Activity a) {
        if (checkedThisStart) return;
        // The flag is static and set before the thread starts, so each process checks once, even
        // when onStart runs again during the check.
        checkedThisStart = true;
        Context c = a.getApplicationContext();
        new Thread(() -> {
            // Cleanup runs before the check so an earlier run's download cannot pile up beside a
            // new one.
            cleanup(c); // anything from an earlier run that wasn't installed goes before the check
            if (!available(c)) return;
            int[] version = UpdateCheck.appVersion(version(c));
            if (version == null) {
                Log.i(TAG, "check skipped: version " + version(c) + " is not X.Y.Z");
                return;
            }
            UpdateCheck.Update u;
            try {
                u = UpdateCheck.pickAll(releases(c), version, !Prefs.hotfixUpdates(c));
            } catch (Throwable t) {
                Log.w(TAG, "update check failed: " + why(t, "the release sources"));
                return;
            }
            if (u == null) {
                Log.i(TAG, "up to date (" + version(c) + ")");
                return;
            }
            Log.i(TAG, u.tag() + " is newer than " + version(c) + ": " + u.apk.name);
            UI.post(() -> {
                if (!gone(a)) popup(a, u);
            });
        }, "nx-update-check").start();
    }

    /**
     * The manual "Check for updates" button: shows up anyway, so the failure or the "up to date" is
     * actually visible.
     */
    static void checkNow(Activity a) {
        if (!available(a)) {
            msg(a, "Updates", Tx.s(R.string.settings_only_the_release_app_dev));
            return;
        }
        int[] version = UpdateCheck.appVersion(version(a));
        if (version == null) {
            msg(a, "Updates", Tx.s(R.string.settings_this_build_s_version) +
                    version(a) + Tx.s(R.string.settings_is_not_a_release_version));
            return;
        }
        AlertDialog probing = new PadFocus.Builder(a).setMessage(Tx.s(R.string.settings_checking_for_updates))
                .setCancelable(false).create();
        probing.show();
        Context c = a.getApplicationContext();
        new Thread(() -> {
            UpdateCheck.Update u;
            String why = null;
            try {
                u = UpdateCheck.pickAll(releases(c), version);
            } catch (Throwable t) {
                why = why(t, Tx.s(R.string.settings_the_release_sources));
                Log.w(TAG, "update check failed: " + why);
                u = null;
            }
            String w = why;
            UpdateCheck.Update found = u;
            UI.post(() -> {
                if (gone(a)) return;
                probing.dismiss();
                if (w != null)
                    Toast.makeText(a, Tx.s(R.string.settings_update_check_failed, w), Toast.LENGTH_LONG).show();
                else if (found == null)
                    Toast.makeText(a, Tx.s(R.string.settings_up_to_date, UpdateCheck.text(version)), Toast.LENGTH_LONG).show();
                else popup(a, found);
            });
        }, "nx-update-check").start();
    }

    private static void msg(Activity a, String title, String text) {
        new PadFocus.Builder(a).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Shows the offered release on its page; accepting it starts the download. */
    static void popup(Activity a, UpdateCheck.Update u) {
        ReleasePage.show(a, u, version(a), () -> download(a, u));
    }

    /** The release notes as styled text: headings, lists, inline styles and https links; images are left out. */
    static CharSequence styled(Context c, List<ReleaseNotes.Block> blocks) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        List<Object[]> marks = new ArrayList<>();
        int ind = Ui.dp(c, 18), gap = Ui.dp(c, 8), dot = Ui.dp(c, 3);
        int textCol = Ui.col(c, R.color.bn_text_2), codeBg = Ui.col(c, R.color.bn_card_stroke);
        ReleaseNotes.Kind prevKind = null;
        for (ReleaseNotes.Block b : blocks) {
            if (b.kind == ReleaseNotes.Kind.IMAGE) continue;
            boolean item = b.kind == ReleaseNotes.Kind.BULLET || b.kind == ReleaseNotes.Kind.NUMBER;
            boolean prevItem = prevKind == ReleaseNotes.Kind.BULLET || prevKind == ReleaseNotes.Kind.NUMBER;
            // Every block already ends in "\n", so this extra one leaves a blank line between
            // blocks. Consecutive list items skip it.
            if (out.length() > 0 && !(item && prevItem)) out.append("\n"); // a blank between items is noise
            int b0 = out.length();
            String num = b.kind == ReleaseNotes.Kind.NUMBER ? b.label + " " : "";
            out.append(num).append(b.text);
            // Span offsets are relative to the block text, so they are shifted past any number
            // label. With label "2.", num is "2. " (3 chars), and a span 0..4 lands at b0+3..b0+7.
            int t0 = b0 + num.length();
            int b1 = out.length();
            out.append("\n");
            for (ReleaseNotes.Span s : b.spans) {
                int s0 = t0 + s.start, s1 = t0 + s.end;
                if (s1 <= s0) continue;
                switch (s.style) {
                    case BOLD -> marks.add(new Object[]{new StyleSpan(Typeface.BOLD), s0, s1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE});
                    case ITALIC -> marks.add(new Object[]{new StyleSpan(Typeface.ITALIC), s0, s1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE});
                    case CODE -> {
                        marks.add(new Object[]{new TypefaceSpan("monospace"), s0, s1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE});
                        marks.add(new Object[]{new BackgroundColorSpan(codeBg), s0, s1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE});
                    }
                    case LINK -> {
                        // Only https links become clickable; other links keep their text without a
                        // span.
                        if (s.url != null && s.url.startsWith("https://"))
                            marks.add(new Object[]{new URLSpan(s.url), s0, s1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE});
                    }
                }
            }
            // An empty block gets no heading or paragraph spans, but it still counts as the
            // previous kind for spacing.
            if (b1 == b0) {
                prevKind = b.kind;
                continue;
            }
            if (b.kind == ReleaseNotes.Kind.HEADING) {
                marks.add(new Object[]{new StyleSpan(Typeface.BOLD), b0, b1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE});
                // Level 1 or less gives 1.3x, level 2 gives 1.2x, and deeper levels 1.1x.
                float size = b.level <= 1 ? 1.3f : (b.level == 2 ? 1.2f : 1.1f);
                marks.add(new Object[]{new RelativeSizeSpan(size), b0, b1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE});
            } else if (b.kind == ReleaseNotes.Kind.BULLET) {
                // Paragraph spans end at b1 + 1 so they cover the line's newline and sit on a
                // paragraph boundary, as SPAN_PARAGRAPH requires.
                if (b.level > 0)
                    marks.add(new Object[]{new LeadingMarginSpan.Standard(b.level * ind), b0, b1 + 1,
                            Spannable.SPAN_PARAGRAPH});
                marks.add(new Object[]{new BulletSpan(gap, textCol, dot), b0, b1 + 1, Spannable.SPAN_PARAGRAPH});
            } else if (b.kind == ReleaseNotes.Kind.NUMBER) {
                // The first line is indented level*ind and wrapped lines level*ind+ind+gap. At
                // level 1 with 18 dp and 8 dp, that is 18 dp, then 44 dp.
                marks.add(new Object[]{new LeadingMarginSpan.Standard(b.level * ind,
                        b.level * ind + ind + gap), b0, b1 + 1, Spannable.SPAN_PARAGRAPH});
            }
            prevKind = b.kind;
        }
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == '\n') end--; // trailing line breaks go
        out.delete(end, out.length());
        // Spans are set only after the trailing newlines are removed. Each end is clamped to the
        // new length, because paragraph spans reach b1 + 1 and could point past the text.
        for (Object[] m : marks) out.setSpan(m[0], (int) m[1], Math.min(end, (int) m[2]), (int) m[3]);
        return out;
    }

    /** ----------------------------- cache and fetch ----------------------------- **/
    private static File dir(Context c) {
        return new File(c.getCacheDir(), "updates");
    }

    /**
     * Deletes every file in the updater's directory except the APK waiting on its install-permission
     * grant.
     */
    static void cleanup(Context c) {
        File[] files = dir(c).listFiles();
        // listFiles gives null when the directory does not exist yet.
        if (files == null) return;
        for (File f : files) {
            // The APK waiting for the grant survives, so resume can still install it.
            if (f.equals(pending)) continue;
            if (!f.delete()) Log.w(TAG, "could not delete " + f);
        }
    }

    /** Downloads the chosen APK behind a progress sheet, then hands it to the installer. */
    private static void download(Activity a, UpdateCheck.Update u) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView status = Ui.body(a, Tx.s(R.string.settings_starting));
        box.addView(status);
        ProgressBar bar = Ui.progress(a);
        bar.setMax(1000);
        Ui.add(box, bar, 12);
        // The array is the mutable flag the Cancel button and the download thread share.
        boolean[] aborted = {false};
        AlertDialog sheet = Ui.sheet(a, Tx.s(R.string.settings_downloading_tag, u.tag()), box)
                .setCancelable(false)
                .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> aborted[0] = true)
                .show();
        Context c = a.getApplicationContext();
        new Thread(() -> {
            File got;
            String why = null;
            try {
                got = fetch(c, u, aborted, (done, total) -> UI.post(() -> {
                    // The bar counts in thousandths: 5 MB of 20 MB gives 250. When the size is
                    // unknown (total 0), the bar stays at 0.
                    bar.setProgress(total > 0 ? (int) (1000 * done / total) : 0);
                    status.setText(Tx.s(R.string.settings_mb_of_mb, UpdateCheck.mb(done), UpdateCheck.mb(total)));
                }));
            } catch (Throwable t) {
                why = why(t, u.release.source.name);
                Log.w(TAG, "download of " + u.apk.url + " failed: " + why);
                got = null;
            }
            File file = got;
            String failure = why;
            UI.post(() -> {
                if (sheet.isShowing()) sheet.dismiss();
                // After Cancel, or once the activity is gone, nothing more is shown.
                if (aborted[0] || gone(a)) return;
                if (failure != null) msg(a, Tx.s(R.string.settings_update_not_installed), failure);
                else install(a, file);
            });
        }, "nx-update-download").start();
    }

    static interface Progress {
        void at(long done, long total);
    }

    /**
     * Downloads the chosen release's APK into the updater's cache directory: streaming, to a {@code .part}
     * file renamed over the final name, size-checked against both the release and the hard cap, and checked
     * against the release's SHA-256 when it gives one. A complete file is returned; a failed download
     * removes the partial file.
     *
     * @throws Failure if the file is too large, short, does not match, or cannot be stored.
     */
    static File fetch(Context c, UpdateCheck.Update u, boolean[] aborted, Progress progress) throws IOException {
        long expect = u.apk.size;
        if (expect > MAX_APK)
            throw new Failure(Tx.s(R.string.settings_the_apk_is_larger_than));
        File d = dir(c);
        if (!d.isDirectory() && !d.mkdirs()) throw new Failure("cannot make " + d);
        // Characters outside [A-Za-z0-9._-] become underscores, for example "v1.2/x" turns into
        // "banana-native-v1.2_x".
        String base = "banana-native-" + u.tag().replaceAll("[^A-Za-z0-9._-]", "_");
        File part = new File(d, base + ".part"), file = new File(d, base + ".apk");
        // Leftovers from an earlier attempt at the same tag are removed, so the rename below
        // starts from an empty target.
        part.delete();
        file.delete();

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new Failure("no SHA-256");
        }
        // Only an asset link the release's source allows is followed.
        if (!UpdateCheck.allowedAsset(u.apk.url, u.release.source))
            throw new Failure(Tx.s(R.string.settings_the_download_link_is_not) + u.release.source.name + ": " + u.apk.url);
        HttpsURLConnection conn = open(u.apk.url, "application/octet-stream", u.release.source.name, DL_CONNECT_MS, DL_READ_MS, false);
        long done = 0;
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            long seen = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                // Cancellation is seen between chunks, so up to one 64 KiB read may finish after
                // Cancel.
                if (aborted[0]) throw new Failure("cancelled");
                // The count is checked before writing, so bytes beyond the cap or the announced
                // size never reach the disk. An expected size of 0 or less means unknown and only
                // the hard cap applies.
                if ((done += n) > MAX_APK || (expect > 0 && done > expect))
                    throw new Failure(Tx.s(R.string.settings_the_download_is_larger_than));
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                // 1 << 18 = 262,144 bytes between progress reports.
                if (done - seen >= 1 << 18) { // quarter-megabyte steps: enough for a bar, not enough to flood the UI
                    progress.at(done, expect);
                    seen = done;
                }
            }
        } catch (IOException e) {
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        // A final report moves the bar to the real total even when the last step was under a
        // quarter megabyte.
        progress.at(done, expect);
        if (expect > 0 && done != expect) {
            part.delete();
            throw new Failure(Tx.s(R.string.settings_the_download_is_incomplete) + done + " of " + expect + " bytes)");
        }

        if (u.sha256 != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            // The comparison is case-sensitive against lowercase hex, so the release's digest must
            // also be lowercase to match.
            if (!hex.toString().equals(u.sha256)) {
                part.delete();
                throw new Failure("the download's SHA-256 does not match the release (" + hex + ")");
            }
            Log.i(TAG, u.apk.name + ": " + done + " bytes, SHA-256 matches");
        } else Log.i(TAG, u.apk.name + ": " + done + " bytes (the release gives no SHA-256)");
        // The .apk name appears only after the size and hash checks pass, so a file under that
        // name is always complete.
        if (!part.renameTo(file)) {
            part.delete();
            throw new Failure(Tx.s(R.string.settings_cannot_rename_the_download));
        }
        return file;
    }

    /**
     * Hands the downloaded APK to the installer, or first asks for the permission to install unknown apps
     * and keeps the APK pending until {@link #resume} sees the answer.
     */
    private static void install(Activity a, File apk) {
        if (a.getPackageManager().canRequestPackageInstalls()) {
            // Cleared first, so a failing commit does not leave a file marked as waiting.
            pending = null;
            try {
                commit(a, apk);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "install failed: " + e);
                msg(a, "Update not installed", why(e, "the installer"));
            }
            return;
        }
        // Only one update waits for the grant.
        pending = apk;
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.settings_allow_installs))
                .setMessage(Tx.s(R.string.settings_to_install_the_update_allow))
                .setPositiveButton(Tx.s(R.string.common_open_settings), (d, w) -> a.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + a.getPackageName()))))
                .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> {
                    pending = null;
                    apk.delete();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Called on every (re)entry of the activity: picks up the permission grant the user may have just made,
     * and makes the activity the one a pending install consents from.
     */
    static void resume(Activity a) {
        // The activity is recorded even when nothing is pending, so installer callbacks always
        // reach the newest activity.
        front = new WeakReference<>(a);
        File waiting = pending;
        if (waiting == null) return;
        if (!waiting.isFile()) {
            pending = null;
            return;
        }
        // When the grant was given, install runs again and clears pending itself.
        if (a.getPackageManager().canRequestPackageInstalls()) install(a, waiting);
        else {
            // the file goes with the decision
            pending = null;
            waiting.delete();
            Toast.makeText(a, Tx.s(R.string.settings_installs_from_this_app_are), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stages the APK in a session and commits it; the outcome arrives on {@link #receiver}.
     *
     * @throws IOException if the session cannot be opened or filled.
     */
    private static void commit(Activity a, File apk) throws IOException {
        Context c = a.getApplicationContext();
        receiver(c);
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName());
        params.setSize(apk.length());
        int id = pi.createSession(params);
        try (PackageInstaller.Session s = pi.openSession(id)) {
            try (InputStream in = new FileInputStream(apk)) {
                try (OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    // fsync flushes the staged bytes to storage before the session is committed.
                    s.fsync(out);
                }
            }
            // The session id serves as the request code, so each session gets its own
            // PendingIntent. It is mutable because the installer adds the status extras to it, and
            // setPackage keeps the broadcast inside this app.
            s.commit(PendingIntent.getBroadcast(c, id,
                    new Intent(c.getPackageName() + ACTION).setPackage(c.getPackageName()),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (IOException | RuntimeException e) {
            pi.abandonSession(id);
            throw e;
        }
        // The APK is deleted only after a successful commit. On failure the session is abandoned
        // and the file stays in the cache directory.
        apk.delete();
        Log.i(TAG, "install session " + id + " committed");
    }

    /**
     * Registered once, and never unregistered, for the status broadcasts of the install sessions: asks for
     * the user's consent when the installer needs it and reports failures.
     */
    private static synchronized void receiver(Context c) {
        // The synchronized flag keeps it to one receiver per process. It is registered on the
        // application context so it outlives any single activity.
        if (receiverOn) return;
        receiverOn = true;
        c.registerReceiver(new BroadcastReceiver() {
                               @Override
                               public void onReceive(Context ctx, Intent in) {
                                   int status = in.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                                   String why = in.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                                   Activity fg = front.get();
                                   if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                                       Intent consent = in.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                                       if (consent == null) return;
                                       // A live activity starts the consent screen in its own
                                       // task; otherwise the application context needs
                                       // FLAG_ACTIVITY_NEW_TASK.
                                       if (fg != null && !gone(fg)) fg.startActivity(consent);
                                       else ctx.startActivity(consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                   } else if (status == PackageInstaller.STATUS_SUCCESS) {
                                       Log.i(TAG, "update installed");
                                   } else {
                                       Log.w(TAG, "install failed: status " + status + (why != null ? ": " + why : ""));
                                       // An aborted status, such as the user declining, is only
                                       // logged and not shown.
                                       if (status != PackageInstaller.STATUS_FAILURE_ABORTED && fg != null
                                               && !gone(fg))
                                           msg(fg, Tx.s(R.string.settings_update_not_installed), why == null
                                                   ? Tx.s(R.string.settings_the_installer_answered_status) + status + "." : why);
                                   }
                               }
                           }, new IntentFilter(c.getPackageName() + ACTION),
                Context.RECEIVER_NOT_EXPORTED);
    }

    /** An update failure whose message is shown to the user as it is. */
    private static final class Failure extends IOException {
        Failure(String m) {
            super(m);
        }
    }
}
