/*
 * A readiness screen that checks whether this phone and each game profile can run, shown as one
 * card per section under a summary card. Each pass runs on a named worker thread: it may probe the
 * engine through Native.readiness, gathers phone, GPU and per-profile checks into a Result along
 * with a plain-text report, and posts that Result to the main thread. There, show() rebuilds every
 * card. The static vulkan and probedDriver fields keep the last probe for the life of the process,
 * and the running flag keeps passes from overlapping. Leaving finishes the screen and then kills
 * the process.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static dev.daltavik.android.Readiness.Status.FAIL;
import static dev.daltavik.android.Readiness.Status.INFO;
import static dev.daltavik.android.Readiness.Status.PASS;
import static dev.daltavik.android.Readiness.Status.WARNING;

/** The readiness screen: checks this phone and every game profile. */
public final class ReadinessActivity extends Activity {

    /** Result code: the user asked to pick a GPU driver. */
    static final int FIX_DRIVER = 1;

    /** Request code for starting this screen for a result. */
    static final int REQUEST = 7;

    /**
     * The worker thread hands each Result back to the UI through this main-looper handler, and
     * leave() uses it to schedule the process kill.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds every section card. show() clears and refills it on each pass, and onResume() reads
     * its child count to tell whether a first pass has been shown.
     */
    private LinearLayout list;
    private TextView verdict;
    private TextView summary;
    private TextView mark;

    /** The report behind the tiles, copied and shared whole. */
    private String report = "";

    // The last probed engine facts, and the driver path they were probed with.
    private static String vulkan;
    /**
     * Path of the driver folder the cached facts were probed with, or "" for the system driver. It
     * is null until the first probe. It is static, so it outlives this activity and lasts until
     * the process dies.
     */
    private static String probedDriver;
    /**
     * One week in milliseconds, 604,800,000, the look-back window for counting memory kills in
     * phoneChecks().
     */
    private static final long KILL_WINDOW_MS = 7L * 24 * 3600 * 1000;

    /** One card: a heading over its checks. */
    private static final class Section {
        /**
         * show() finds the GPU section by comparing against the second list entry, so collect()
         * must add the phone section first and the GPU section second.
         */
        final String heading;
        final List<Readiness.Check> checks;

        Section(String heading, List<Readiness.Check> checks) {
            this.heading = heading;
            this.checks = checks;
        }
    }

    /** Everything one check pass produced, built off the main thread. */
    private static final class Result {
        String verdict;
        String summary;
        /**
         * 0 means ready, 1 means ready with limits and 2 means not ready, the same codes setMark()
         * draws. The value -1 is never stored here; it is only passed to setMark() for the pending
         * state.
         */
        int level;
        String report;
        final List<Section> sections = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A plain frame holds the page column and carries the background colour.
        android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
        frame.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(frame);
        LinearLayout column = Ui.page(this, frame, 640);

        // The header's back arrow goes through leave(), like the system back key, so the screen
        // closes the same way from both.
        column.addView(Ui.header(this,
                Ui.back(this, v -> leave()), Tx.s(R.string.ready_readiness_check), null));

        LinearLayout summaryCard = Ui.add(column, Ui.card(this), 16);
        LinearLayout top = Ui.row(this);
        // "…" until the first pass answers; show() recolours it after.
        mark = Ui.text(this, "…", 26, R.color.bn_on_banana, 900);
        mark.setGravity(Gravity.CENTER);
        // Accessibility services skip the glyph; the verdict heading next to it gives the result
        // in words.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        top.addView(mark, new LinearLayout.LayoutParams(
                Ui.dp(this, 52), Ui.dp(this, 52)));

        LinearLayout words = new LinearLayout(this);
        words.setOrientation(LinearLayout.VERTICAL);
        words.setPadding(Ui.dp(this, 14), 0, 0, 0);
        verdict = Ui.heading(this, Tx.s(R.string.ready_checking));
        words.addView(verdict);
        summary = Ui.small(this, "");
        words.addView(summary);
        top.addView(words, Ui.weight());
        summaryCard.addView(top);
        // Starts in the pending look: a "…" glyph on the banana fill until a pass reports a level.
        setMark(-1);

        // run() ignores the press while a pass is still going.
        Button rerun = Ui.button(this, Tx.s(R.string.ready_run_again),
                Ui.Kind.TONAL, v -> run());
        Button share = Ui.button(this, Tx.s(R.string.ready_share),
                Ui.Kind.TONAL, v -> share());
        // Long-press copies the report instead of sharing it.
        share.setOnLongClickListener(v -> {
            // Copies whatever report the last shown pass left, which is an empty string before the
            // first pass finishes.
            copy(this, report);
            return true;
        });
        Ui.add(summaryCard, Ui.pair(this, rerun, share), 16);

        // A visible copy button that does the same as the long-press on share.
        Ui.add(summaryCard, Ui.button(this, Tx.s(R.string.common_copy_report),
                        Ui.Kind.QUIET, v -> copy(this, report)),
                6, Ui.wrap());

        list = Ui.add(column, new LinearLayout(this), 0);
        list.setOrientation(LinearLayout.VERTICAL);
        // A failed engine load is kept as the facts, so the pass reports it.
        try {
            // Loads the engine for the first profile's title. If this throws, the message is saved
            // as "unchecked=…". That marker stops run() from ever probing in this process and
            // reaches collect() as the facts string.
            Native.load(Profile.first().titleId);
        } catch (RuntimeException e) {
            vulkan = "unchecked=" + e.getMessage();
        }
        // First pass. onResume() follows right after onCreate, but the list is still empty at that
        // point, so it does not start a second pass.
        run();
    }

    @Override
    protected void onResume() {
        // On a return from settings or another screen, the list already holds rows and a fresh
        // pass runs. The running flag still drops it if one is in progress.
        super.onResume();
        // Re-check on return, once the first pass has shown its rows.
        if (list != null && list.getChildCount() > 0) run();
    }

    private void run() {
        // Back-to-back presses must not stack passes (and engine calls).
        if (running) return;
        running = true;
        // Puts the summary card back into its checking state before the worker starts.
        verdict.setText(Tx.s(R.string.ready_checking));
        summary.setText("");
        setMark(-1);
        Context app = getApplicationContext();
        new Thread(() -> {
            GpuDriver.Info info = GpuDriver.selected(app);
            // The system driver is written as the empty string, so it can be compared against
            // probedDriver.
            String selected = info == null ? "" : info.dir.getPath();
            // The probe runs only when the engine loaded and the selected driver matches the one
            // last probed, or nothing has been probed yet. With the same driver it re-probes on
            // every pass. If the probe used "/a" and "/b" is now selected, no probe runs, the old
            // facts are kept, and swapped below becomes true.
            if ((vulkan == null || !vulkan.startsWith("unchecked="))
                    && (probedDriver == null || probedDriver.equals(selected))) {
                ArrayList<String> env = new ArrayList<>();
                // GpuDriver.env fills this list; it is passed through Readiness.driverEnv into the
                // native probe.
                GpuDriver.env(app, null, env);
                String v = Native.readiness(Readiness.driverEnv(env));
                // The new facts are stored under the driver folder's name, or ":system" when no
                // driver is selected.
                Prefs.rememberFacts(app, info == null ? ":system" : info.dir.getName(), v);
                vulkan = v;
                probedDriver = selected;
            }
            // A driver changed since the probe makes the cached facts stale.
            boolean swapped = probedDriver != null && !probedDriver.equals(selected);
            // All the checks, the file reads and the engine facts parsing happen here, still off
            // the main thread.
            Result r = collect(app, vulkan, swapped);
            // running is cleared before show(), so a Result that arrives after the screen is
            // finishing still lets a later pass start.
            ui.post(() -> {
                running = false;
                show(r);
            });
        }, "nxreadiness").start();
    }

    /** One pass of every check, run on the worker thread. */
    private static Result collect(Context app, String vulkanV, boolean swapped) {
        // Built entirely on the worker thread; none of its fields touch a view.
        Result res = new Result();
        // One facts map drives every later check: the engine string merged with total RAM in GiB
        // and the SDK level.
        Map<String, String> facts = Readiness.merge(vulkanV, ramGib(app), Build.VERSION.SDK_INT);

        List<Readiness.Check> phone = phoneChecks(app);

        GpuDriver.Info selectedDriver = GpuDriver.selected(app);
        List<Readiness.Check> gpu = new ArrayList<>();
        // The status is chosen in order. A swapped driver gives WARNING. Otherwise a known
        // gpu.name gives INFO, an error key gives FAIL, and anything else gives WARNING. For
        // example, facts holding only "error" with no swap give FAIL.
        gpu.add(new Readiness.Check(Tx.s(R.string.ready_gpu_and_driver),
                swapped ? WARNING : facts.containsKey("gpu.name") ? INFO
                        : facts.containsKey("error") ? FAIL : WARNING,
                Readiness.gpu(facts) + (swapped ? Tx.s(R.string.ready_the_gpu_driver_was_changed) : ""),
                "driver"));
        // Always INFO: it names the selected driver, or the system one, and carries the driver fix
        // key.
        gpu.add(new Readiness.Check(Tx.s(R.string.ready_gpu_driver_picked), INFO,
                (selectedDriver == null
                        ? Tx.s(R.string.common_system) : selectedDriver.label())
                        + Tx.s(R.string.ready_settings_gpu_driver),
                "driver"));

        res.sections.add(new Section(Tx.s(R.string.ready_this_phone), phone));
        res.sections.add(new Section("GPU", gpu));

        // The report starts with the device header, with no game line, then one line per phone
        // check and per GPU check, using each check's string form, then the settings changed for
        // every game.
        StringBuilder report = new StringBuilder(header(app, null)).append('\n');
        for (Readiness.Check check : phone) {
            report.append(check).append('\n');
        }
        for (Readiness.Check check : gpu) {
            report.append(check).append('\n');
        }
        report.append(advanced(app, null, false));

        List<Game> added = Game.load(app);
        // behind counts profiles that have at least one FAIL. capped counts profiles with a
        // WARNING but no FAIL, so each profile adds to at most one of them.
        int behind = 0, capped = 0;
        for (Profile p : Profile.all()) {
            List<Readiness.Check> checks = new ArrayList<>();
            // A profile whose status yields no check just goes without that row.
            Readiness.Check status = Readiness.status(p.status);
            if (status != null) {
                checks.add(status);
            }
            // The profile's requirement string is parsed and checked against the same facts the
            // GPU rows used.
            checks.addAll(Readiness.evaluate(facts, Readiness.parseReqs(p.reqs)));
            // The own-driver row appears only for games that have a driver choice of their own.
            if (GpuDriver.choice(app, p.titleId) != null) {
                GpuDriver.Info own = GpuDriver.selected(app, p.titleId);
                String ownLabel = own == null
                        ? Tx.s(R.string.common_system) : own.label();
                String defaultLabel = selectedDriver == null
                        ? Tx.s(R.string.common_system) : selectedDriver.label();
                // Same means both use the system driver or both point at the same folder. A game
                // on the system driver while a custom one is selected gives a WARNING, since its
                // checks were made against a different driver.
                boolean same = own == null
                        ? selectedDriver == null
                        : selectedDriver != null && own.dir.equals(selectedDriver.dir);
                checks.add(new Readiness.Check(Tx.s(R.string.ready_its_own_gpu_driver),
                        same ? INFO : WARNING,
                        same ? ownLabel + Tx.s(R.string.ready_the_one_this_screen_checked)
                                : Tx.s(R.string.ready_this_game_uses_its_own)
                                        + ownLabel + Tx.s(R.string.ready_this_screen_checked)
                                        + defaultLabel + Tx.s(R.string.ready_the_check_before_the_game),
                        "driver"));
            }
            // The section heading falls back to the title id when no added game matches; otherwise
            // it takes the first match's name.
            String title = p.titleId;
            for (Game g : added) {
                if (g.titleId.equals(p.titleId)) {
                    title = g.name;
                    break;
                }
            }
            // Unlike the name lookup above, this loop does not stop at the first match, so every
            // added game with this title id adds its own files row.
            for (Game g : added) {
                if (g.titleId.equals(p.titleId)) {
                    checks.add(gameFiles(app, g));
                }
            }
            res.sections.add(new Section(title, checks));
            boolean hasFail = Readiness.any(checks, FAIL);
            boolean hasWarn = Readiness.any(checks, WARNING);
            if (hasFail) behind++;
            else if (hasWarn) capped++;
            // Each game's block ends with only the advanced settings set for that game. advanced()
            // returns "" when there are none, so the block adds nothing then.
            report.append("-- game ").append(p.titleId).append(" --\n");
            for (Readiness.Check check : checks) {
                report.append(check).append('\n');
            }
            report.append(advanced(app, p.titleId, true));
        }

        // Each game's last start report, when one was written.
        String reports = lastReports(app);
        if (!reports.isEmpty()) {
            report.append(reports);
        }
        // The facts block comes last. lastReports() cuts the same marker out of saved start
        // reports, so only this one remains.
        report.append("-- facts --\n");
        for (Map.Entry<String, String> e : facts.entrySet()) {
            report.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        res.report = report.toString();

        // Phone failures raise the level just as game failures do. Phone warnings never change the
        // level; they only pick between the two level-0 summaries.
        int phoneFails = Readiness.of(phone, FAIL).size();
        int phoneWarns = Readiness.of(phone, WARNING).size();
        // For example, behind 0, capped 3 and phoneFails 0 give level 1. Any failing game or any
        // failing phone check gives level 2, whatever capped is.
        res.level = behind > 0 || phoneFails > 0 ? 2 : capped > 0 ? 1 : 0;
        res.verdict = res.level == 2
                ? Tx.s(R.string.ready_not_ready)
                : res.level == 1 ? Tx.s(R.string.ready_ready_with_limits)
                        : Words.s("home_ready", "Ready");
        // At level 2, for example behind 2 and phoneFails 1, this builds "2 games lack" plus the
        // needs text, then "; ", then "1 phone problem", then ".". With behind 0, only the phone
        // part and the period remain.
        res.summary = res.level == 2
                ? (behind > 0 ? behind + (behind == 1 ? " game lacks" : " games lack")
                        + Tx.s(R.string.ready_what_it_needs) : "")
                        + (behind > 0 && phoneFails > 0 ? "; " : "")
                        + (phoneFails > 0
                                ? phoneFails + " phone problem" + (phoneFails == 1 ? "" : "s") : "") + "."
                : res.level == 1 ? capped + (capped == 1 ? " game runs" : " games run")
                        + Tx.s(R.string.ready_with_less_here)
                : phoneWarns > 0 ? Tx.s(R.string.ready_every_game_s_needs_are_2)
                        : Tx.s(R.string.ready_every_game_s_needs_are);
        return res;
    }

    private void show(Result res) {
        // The worker may answer after the user has left, so a finishing or destroyed activity is
        // left alone.
        if (isFinishing() || isDestroyed()) return;
        // The shared and copied report is swapped for the new pass's report as a whole.
        report = res.report;
        verdict.setText(res.verdict);
        summary.setText(res.summary);
        setMark(res.level);
        // Each pass rebuilds every card from scratch; no rows are kept or merged.
        list.removeAllViews();
        for (Section section : res.sections) {
            Ui.add(list, Ui.section(this, section.heading), 24);
            LinearLayout card = Ui.add(list, Ui.listCard(this), 8);
            // The GPU section shows its info rows open.
            boolean gpuSection = section == res.sections.get(1);
            for (Readiness.Check check : section.checks) {
                Ui.add(card, row(check, gpuSection), 2);
            }
        }
    }

    /** Set while a check pass runs. */
    private boolean running;

    /**
     * 0 draws a check mark on leaf, 1 draws "!" on banana, 2 draws "✕" on danger, and any other
     * value, such as -1, draws "…" on banana. The 999dp corner radius rounds the box fully.
     */
    private void setMark(int level) {
        mark.setText(level == 0 ? "✓" : level == 1 ? "!" : level == 2 ? "✕" : "…");
        int fill = level == 0 ? R.color.bn_leaf
                : level == 2 ? R.color.bn_danger : R.color.bn_banana;
        mark.setTextColor(Ui.col(this,
                level == 0 ? R.color.bn_on_leaf
                        : level == 2 ? R.color.bn_card : R.color.bn_on_banana));
        mark.setBackground(Ui.round(Ui.col(this, fill), Ui.dp(this, 999), 0, 0));
    }

    private View row(Readiness.Check check, boolean expanded) {
        // Loud rows are failures and warnings. They get a tint, open details and, when a fix
        // exists, a fix button.
        boolean loud = check.status == FAIL || check.status == WARNING;
        // && binds before ||. Loud rows always open, INFO rows open only inside an expanded
        // section, and PASS rows always start closed, even in the GPU section.
        expanded = loud || expanded && check.status == INFO;
        // Warning/failure rows carry tint so they earn the eye; the rest
        // stay quiet cell rows.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        // Quiet rows pass colour 0 to the rounded shape, so only the ripple shows on them.
        row.setBackground(Ui.ripple(this,
                Ui.round(loud ? Ui.col(this,
                        check.status == FAIL ? R.color.bn_danger_tint
                                : R.color.bn_warn_tint) : 0, Ui.dp(this, 16), 0, 0)));

        LinearLayout head = Ui.row(this);
        String glyph = check.status == PASS ? "✓"
                : check.status == WARNING ? "!" : check.status == FAIL ? "✕" : "i";
        // Only FAIL and PASS get their own glyph colour. WARNING and INFO share the secondary text
        // colour; the warn tint behind the row tells a warning apart.
        TextView mark = Ui.text(this, glyph, 15,
                check.status == FAIL ? R.color.bn_danger
                        : check.status == PASS ? R.color.bn_leaf : R.color.bn_text_2, 900);
        mark.setGravity(Gravity.CENTER);
        head.addView(mark, new LinearLayout.LayoutParams(Ui.dp(this, 24), ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.text(this, check.title, 15, R.color.bn_text, 600);
        title.setPadding(Ui.dp(this, 8), 0, 0, 0);
        head.addView(title, Ui.weight());
        // The disclosure arrow says the fact folds open (chevron rotates).
        android.widget.ImageView chevron = new android.widget.ImageView(this);
        chevron.setImageDrawable(Ui.icon(this, R.drawable.ic_chevron, R.color.bn_text_2));
        // -90 degrees marks an open row and 90 a closed one. The click handler below keeps this in
        // step with the details view.
        chevron.setRotation(expanded ? -90 : 90);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        head.addView(chevron, new LinearLayout.LayoutParams(Ui.dp(this, 20), Ui.dp(this, 20)));
        row.addView(head);

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(Ui.dp(this, 32), 0, 0, 0);
        TextView message = Ui.small(this, check.message);
        message.setTextIsSelectable(false);
        details.addView(message);
        View.OnClickListener fix = fix(check);
        // A fix button needs both a known fix key and a loud row. A PASS or INFO row with the
        // "driver" key, such as the GPU rows, gets no button.
        if (fix != null && loud) {
            Ui.add(details, Ui.button(this, fixLabel(check.fix),
                    Ui.Kind.SOFT, fix), 8, Ui.wrap());
        }
        Ui.add(row, details, 4);
        details.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // The toggle reads the current visibility rather than a flag, so it flips correctly from
        // whichever state the row started in.
        row.setOnClickListener(v -> {
            boolean open = details.getVisibility() != View.VISIBLE;
            details.setVisibility(open ? View.VISIBLE : View.GONE);
            chevron.setRotation(open ? -90 : 90);
        });
        return row;
    }

    /** Button label for a fix key. */
    private static String fixLabel(String fix) {
        // This is only called when fix() returned a listener, so the default branch serves the
        // "app" key.
        switch (fix) {
            case "access":
                return "Allow file access";
            case "driver":
                return "Pick a GPU driver";
            default:
                return Tx.s(R.string.ready_open_the_app_s_settings);
        }
    }

    /**
     * Returns null for a missing key and for any key other than the three handled here. row() then
     * shows no button.
     */
    private View.OnClickListener fix(Readiness.Check check) {
        if (check.fix == null) {
            return null;
        }
        switch (check.fix) {
            case "access":
                return v -> settings(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            case "app":
                return v -> settings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            case "driver":
                // Hands the driver choice back to the caller.
                return v -> {
                    // The caller gets result code FIX_DRIVER (1) and can open its driver picker.
                    // leave() then finishes this screen.
                    setResult(FIX_DRIVER);
                    leave();
                };
            default:
                return null;
        }
    }

    private void settings(String action) {
        try {
            // Opens the package-scoped settings page for this app. If no activity handles that
            // action, the general settings screen opens instead.
            startActivity(new Intent(action,
                    Uri.parse("package:" + getPackageName())));
        } catch (android.content.ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    private void share() {
        // The whole current report is sent as plain text under a fixed subject, through a chooser.
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "daltavik readiness report")
                .putExtra(Intent.EXTRA_TEXT, report);
        startActivity(Intent.createChooser(send, Tx.s(R.string.ready_share_the_readiness_report)));
    }

    /**
     * Static so other screens can reuse it. The toast is shown whether or not a clipboard service
     * was returned.
     */
    static void copy(Context app, String report) {
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        if (clip != null) {
            clip.setPrimaryClip(ClipData.newPlainText(Tx.s(R.string.ready_readiness_report), report));
        }
        Toast.makeText(app, Tx.s(R.string.ready_readiness_report_copied), Toast.LENGTH_SHORT).show();
    }

    static double ramGib(Context app) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        app.getSystemService(ActivityManager.class).getMemoryInfo(mi);
        // totalMem is in bytes and 2^30 bytes make one GiB, so 8,589,934,592 bytes gives 8.0.
        return mi.totalMem / 1073741824d;
    }

    /** Whether this game's files can be opened now. */
    static Readiness.Check gameFiles(Context app, Game game) {
        // The checks below run in order and the first match decides the result: picked archive,
        // gone file, archive on disk, readable folder, then the fallback failure.
        java.io.File f = new java.io.File(game.gameDir);
        // A picked .nup is checked before any path probe.
        if (PickedNup.is(app, game.gameDir)) {
            try {
                Nup archive = Nup.open(f);
                return new Readiness.Check(Tx.s(R.string.home_game_files), PASS,
                        f.getName() + Tx.s(R.string.ready_a_nup_used_where_it)
                                + archive.packages.size() + Tx.s(R.string.ready_packages_its_table_of_contents), null);
            } catch (java.io.IOException e) {
                return new Readiness.Check(Tx.s(R.string.home_game_files), FAIL, e instanceof PickedNup.Lost
                        ? GameFile.goneText(f.getName()) + Tx.s(R.string.ready_its_card_s_button_picks_2)
                        : f.getName() + Tx.s(R.string.ready_cannot_be_used) + e.getMessage(), null);
            }
        }
        // Files the app could see but that are gone.
        if (GameFile.gone(f.exists(), Environment.isExternalStorageManager()
                || CopyPlan.inApp(AppStorage.root(app), game.gameDir))) {
            return new Readiness.Check(Tx.s(R.string.home_game_files), FAIL,
                    GameFile.goneText(f.getName()) + " (" + f
                            + Tx.s(R.string.ready_its_card_s_button_picks), null);
        }
        // Each package is listed by its selector or, when it has none, by "kind N". For example, a
        // base package plus one with no selector and kind 3 reads "base, kind 3".
        if (Nup.isNup(f)) {
            try {
                Nup archive = Nup.open(f);
                StringBuilder kinds = new StringBuilder();
                for (Nup.Pkg pkg : archive.packages) {
                    kinds.append(kinds.length() == 0 ? "" : ", ").append(pkg.selector() != null ? pkg.selector() : "kind " + pkg.kind);
                }
                return new Readiness.Check(Tx.s(R.string.home_game_files), PASS,
                        f + Tx.s(R.string.ready_a_nup_that_reads_and) + kinds + ").", null);
            } catch (java.io.IOException e) {
                return new Readiness.Check(Tx.s(R.string.home_game_files), FAIL,
                        f + Tx.s(R.string.ready_cannot_be_used) + e.getMessage(),
                        !f.canRead() ? "access" : null);
            }
        }
        // A readable folder passes only if Pack.npdmOf finds a main NPDM in it.
        if (f.isDirectory() && f.canRead()) {
            // A readable folder needs a main NPDM to count as a game.
            if (Pack.npdmOf(f) == null) {
                return new Readiness.Check(Tx.s(R.string.home_game_files), FAIL,
                        f + Tx.s(R.string.ready_has_no_main_npdm_base), null);
            }
            return new Readiness.Check(Tx.s(R.string.home_game_files), PASS,
                    f + Tx.s(R.string.ready_a_folder_that_reads), null);
        }
        // Anything left reaches this failure with the file-access fix: an unreadable folder, a
        // plain file that is not an archive, or a missing path that the gone check above did not
        // catch.
        return new Readiness.Check(Tx.s(R.string.home_game_files), FAIL,
                f + Tx.s(R.string.ready_is_not_a_folder_this),
                "access");
    }

    /** The report's opening block: build, signer and device. */
    static String header(Context app, String titleId) {
        // SUPPORTED_ABIS[0] is the device's preferred ABI. A null titleId, as collect() passes,
        // leaves out the Game line.
        return Tx.s(R.string.ready_daltavik_readiness_report)
                + Prefs.buildTag(app) + "\n"
                + "Signer: " + Prefs.signerId(app)
                + Tx.s(R.string.ready_sha_256_of_the_signing)
                + Build.MANUFACTURER + " " + Build.MODEL
                + " (" + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL
                + "), Android " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + "), "
                + Build.SUPPORTED_ABIS[0]
                + (titleId == null ? "" : "\nGame: " + titleId);
    }

    /**
     * Advanced-settings values that differ from their defaults, redacted
     * per key. When attributed, only the ones set for the game itself.
     */
    static String advanced(Context app, String gameId, boolean attributed) {
        // Each entry maps a key to an array holding the value at [0] and where it was set at [1].
        // Values go through AdvancedTable.redact one key at a time before they reach the report.
        StringBuilder out = new StringBuilder();
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (java.util.Map.Entry<String, String[]> e
                : AdvancedSettings.active(app, gameId, null).entrySet()) {
            // In attributed mode only entries whose source is "game" are kept.
            if (attributed && !"game".equals(e.getValue()[1])) {
                continue;
            }
            lines.add(e.getKey() + "=" + AdvancedTable.redact(
                    e.getKey(), e.getValue()[0]) + " (Advanced, "
                    + e.getValue()[1] + ")");
        }
        // A game with nothing of its own adds no block at all, while the every-game block always
        // appears, ending in ": none --" when empty.
        if (attributed && lines.isEmpty()) {
            return "";
        }
        out.append(Tx.s(R.string.ready_settings_changed_from_the_defaults))
                .append(gameId == null ? " (every game)" : " (this game)");
        if (lines.isEmpty()) {
            return out.append(": none --\n").toString();
        }
        // With two changed settings, for example, the heading ends " (2) --", followed by two
        // "key=value (Advanced, source)" lines.
        out.append(" (").append(lines.size()).append(") --\n");
        for (String line : lines) out.append(line).append('\n');
        return out.toString();
    }

    /** Each game's last start report, without its facts block. */
    private static String lastReports(Context app) {
        // Reads each profile's readiness-<titleId>.txt from the external files folder, skipping
        // profiles without one.
        StringBuilder out = new StringBuilder();
        java.io.File dir = app.getExternalFilesDir(null);
        for (Profile p : Profile.all()) {
            java.io.File report = new java.io.File(dir, "readiness-" + p.titleId + ".txt");
            if (!report.isFile()) continue;
            try {
                String body = new String(java.nio.file.Files.readAllBytes(report.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8);
                // Skip what comes before the first bracketed line.
                if (body.contains("\n[")) body = body.substring(body.indexOf("\n[") + 1);
                // Each saved report is cut at its facts block, because the combined report already
                // ends with the current facts.
                int facts = body.indexOf("-- facts --");
                out.append(Tx.s(R.string.ready_last_start_of)).append(p.titleId)
                        .append(" (").append(android.text.format.DateUtils.getRelativeTimeSpanString(
                                report.lastModified())).append(") --\n")
                        .append(facts < 0 ? body : body.substring(0, facts));
            } catch (java.io.IOException ignored) {
                // An unreadable report is skipped.
            }
        }
        return out.toString();
    }

    /**
     * The phone's own facts: what this device is, and how the game
     * process last ended. Kept out of the game rows because none of it
     * belongs to any one game.
     */
    private static List<Readiness.Check> phoneChecks(Context app) {
        List<Readiness.Check> out = new ArrayList<>();
        // A phone without arm64-v8a among its 64-bit ABIs fails this row.
        boolean bit64 = Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
        out.add(new Readiness.Check(Tx.s(R.string.ready_phone), bit64 ? PASS : FAIL,
                Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                        + (bit64 ? ", 64-bit ARM" : Tx.s(R.string.ready_not_a_64_bit_arm)), null));

        ActivityManager am = app.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Locale.ROOT keeps the decimal point the same on every device. For example, 8,053,063,680
        // total bytes prints as 7.5 GiB.
        out.add(new Readiness.Check(Tx.s(R.string.ready_memory), INFO,
                String.format(Locale.ROOT, "%.1f GiB as Android reports it (less than the label), "
                        + "%.1f GiB free now%s.",
                        mi.totalMem / 1073741824d, mi.availMem / 1073741824d,
                        mi.lowMemory ? Tx.s(R.string.ready_which_android_counts_as_low) : ""), null));

        boolean files = Environment.isExternalStorageManager();
        // Missing all-files access is only a warning, with the access fix attached.
        out.add(new Readiness.Check(Tx.s(R.string.ready_all_files_access), files ? PASS : WARNING,
                files ? "Granted."
                        : Tx.s(R.string.ready_not_granted_the_app_reads)
                                + Tx.s(R.string.ready_on_the_phone),
                "access"));
        try {
            java.io.File imports = app.getExternalFilesDir(null);
            // The internal files folder is used when external storage is not available.
            if (imports == null) imports = app.getFilesDir();
            // Free space here is counted in decimal GB, unlike the GiB memory row. 9.96e9 free
            // bytes is below 10, so the row warns even though it prints "10.0 GB free".
            double freeGb = new StatFs(imports.getPath()).getAvailableBytes() / 1e9;
            out.add(new Readiness.Check(Tx.s(R.string.ready_free_storage),
                    freeGb >= 10 ? PASS : WARNING,
                    String.format(Locale.ROOT, "%.1f GB free%s", freeGb,
                            freeGb >= 10 ? "." : Tx.s(R.string.ready_a_game_s_pack_takes)), null));
        } catch (IllegalArgumentException ignored) {
            // Storage that cannot be measured is not worth a row.
        }

        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        // A background restriction takes priority. The restricted standby bucket is checked only
        // when there is none and the usage service exists.
        if (am.isBackgroundRestricted()) {
            out.add(new Readiness.Check(Tx.s(R.string.ready_battery), WARNING,
                    Tx.s(R.string.ready_battery_use_is_restricted_android),
                    "app"));
        } else if (usage != null
                && usage.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
            out.add(new Readiness.Check(Tx.s(R.string.ready_battery), WARNING,
                    Tx.s(R.string.ready_the_app_is_in_android),
                    "app"));
        } else {
            out.add(new Readiness.Check(Tx.s(R.string.ready_battery), PASS, Tx.s(R.string.ready_no_restriction), null));
        }

        // Android's record of how the game process last ended.
        try {
            // A pid of 0 and a maximum of 0 ask Android for every recorded exit of this package.
            List<android.app.ApplicationExitInfo> exits = am.getHistoricalProcessExitReasons(
                    app.getPackageName(), 0, 0);
            android.app.ApplicationExitInfo last = null;
            int recentKills = 0;
            long lastKillAt = 0;
            // Kills at or after this cutoff count as recent.
            long cutoff = System.currentTimeMillis() - KILL_WINDOW_MS;
            for (android.app.ApplicationExitInfo e : exits) {
                // Only exits of the :game process count.
                if (e.getProcessName() == null || !e.getProcessName().endsWith(":game")) continue;
                // After the loop, last holds the newest :game exit. A memory kill outside the
                // window can still be the one shown as last.
                if (last == null || e.getTimestamp() > last.getTimestamp()) last = e;
                // Only memory kills within the last week are counted.
                if (e.getTimestamp() >= cutoff && memoryKill(e)) {
                    recentKills++;
                    lastKillAt = Math.max(lastKillAt, e.getTimestamp());
                }
            }
            if (last == null) {
                out.add(new Readiness.Check(Tx.s(R.string.ready_last_game_exit), INFO, Tx.s(R.string.ready_no_game_has_run_yet), null));
            } else {
                // The relative time is rounded to minutes, for example "5 minutes ago".
                CharSequence when = android.text.format.DateUtils.getRelativeTimeSpanString(
                        last.getTimestamp(), System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS);
                // Exiting by itself or being stopped by the user is a clean end.
                int r = last.getReason();
                boolean clean = r == android.app.ApplicationExitInfo.REASON_EXIT_SELF
                        || r == android.app.ApplicationExitInfo.REASON_USER_REQUESTED
                        || r == android.app.ApplicationExitInfo.REASON_USER_STOPPED;
                boolean lmk = memoryKill(last);
                // A memory kill is named first, even when its reason code is something else. Then
                // come ANR, crash and clean endings. Any other reason is shown through exitName().
                String how = lmk ? Tx.s(R.string.ready_stopped_by_android_for_memory)
                        : r == android.app.ApplicationExitInfo.REASON_ANR ? Tx.s(R.string.ready_stopped_responding)
                        : r == android.app.ApplicationExitInfo.REASON_CRASH
                                || r == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ? "crashed"
                        : clean ? Tx.s(R.string.ready_ended_normally)
                        : "ended (" + exitName(r) + ")";
                String detail = last.getDescription();
                // Only clean endings pass. Android's description is added only to unclean endings,
                // and only when it is not empty.
                out.add(new Readiness.Check(Tx.s(R.string.ready_last_game_exit),
                        clean ? PASS : WARNING,
                        Tx.s(R.string.ready_the_last_game) + how
                        + ", " + when
                        + ((detail != null && !detail.isEmpty() && !clean)
                                ? " (" + detail + ")" : "")
                        + (clean ? "." : Tx.s(R.string.ready_settings_share_log_sends_its)), null));
            }
            // For example, two memory kills within the week give "2 games were", the
            // stopped-for-memory text, then how long ago the latest one was.
            if (recentKills > 0) {
                out.add(new Readiness.Check(Tx.s(R.string.ready_memory_kills), WARNING,
                        recentKills + (recentKills == 1 ? " game was" : " games were")
                                + Tx.s(R.string.ready_stopped_for_memory_in_the)
                                + android.text.format.DateUtils.getRelativeTimeSpanString(lastKillAt,
                                System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS)
                                + ". Close other apps before playing.", null));
            } else {
                out.add(new Readiness.Check(Tx.s(R.string.ready_memory_kills), PASS, Tx.s(R.string.ready_none_in_the_last_7), null));
            }
        } catch (RuntimeException e) {
            // Without a readable exit record the remaining rows are left out.
        }
        // Test builds list the switches set in env.txt by name.
        if (GameActivity.testApp()) {
            // env.txt sits in the external files folder; only test builds read it here.
            java.io.File envFile = new java.io.File(app.getExternalFilesDir(null), "env.txt");
            List<String> names = new ArrayList<>();
            try {
                if (envFile.isFile()) {
                    for (String line : GameActivity.envLines(new String(java.nio.file.Files.readAllBytes(
                            envFile.toPath()), java.nio.charset.StandardCharsets.UTF_8))) {
                        // Only the name before the first '=' of each line is listed, never its
                        // value.
                        names.add(line.substring(0, line.indexOf('=')).trim());
                    }
                }
            } catch (java.io.IOException | SecurityException e) {
                // Best-effort, like the rest of this screen.
                names.add("(env.txt unreadable)");
            }
            out.add(new Readiness.Check(Tx.s(R.string.ready_diagnostic_switches), INFO,
                    names.isEmpty()
                            ? Tx.s(R.string.ready_none_in_env_txt)
                            : Tx.s(R.string.ready_on_in_env_txt) + String.join(", ", names) + ".", null));
        }
        return out;
    }

    /** Whether an exit was a memory kill, by its reason or by lmkd's wording. */
    private static boolean memoryKill(android.app.ApplicationExitInfo e) {
        // A memory kill is found from either the low-memory reason code or the description.
        if (e.getReason() == android.app.ApplicationExitInfo.REASON_LOW_MEMORY) {
            return true;
        }
        // Some memory kills only say so in the description.
        String d = e.getDescription();
        // "lmk" must match in lower case exactly. "low memory" is matched without regard to case.
        return d != null && (d.contains("lmk") || d.toLowerCase(Locale.ROOT).contains("low memory"));
    }

    /**
     * Any code not listed falls back to "reason " and the number, so 42 would read "reason 42".
     */
    private static String exitName(int reason) {
        switch (reason) {
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                return Tx.s(R.string.ready_too_many_resources);
            case android.app.ApplicationExitInfo.REASON_SIGNALED:
                return Tx.s(R.string.ready_a_signal);
            case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                return Tx.s(R.string.ready_a_dependency_ended);
            case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                return Tx.s(R.string.ready_a_permission_change);
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                return Tx.s(R.string.ready_start_failed);
            case android.app.ApplicationExitInfo.REASON_FREEZER:
                return Tx.s(R.string.ready_frozen_in_the_background);
            default:
                return "reason " + reason;
        }
    }

    /** Closing finishes the screen and kills the process shortly after. */
    private void leave() {
        // finish() runs first. The kill is posted 300 ms later on the main handler, and it also
        // ends a check pass that is still running.
        finish();
        ui.postDelayed(() -> android.os.Process.killProcess(
                android.os.Process.myPid()), 300);
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the header's back arrow, so it also ends the
        // process.
        leave();
    }
}
