package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Keeps a record of each :game run and, on the next open, works out from the
 * record, the run's log and what ActivityManager remembers how the run ended,
 * showing one plain cause in one dialog.
 */
final class ExitWatch {
    /**
     * These are set on the :game process by game(). They are volatile because the crash handler
     * may run on any thread.
     */
    private static volatile File recordFile, logDir;
    /**
     * This is true only once this process has begun the current record. Only then does it append
     * log and stopped lines to it.
     */
    private static volatile boolean owned;
    private static volatile String runId, runName;
    private static volatile File runLog;
    private static List<LogDigest.Row> rules, noise;

    private ExitWatch() {}

    static File record(Context context) { return new File(context.getFilesDir(), "last-exit.txt"); }

    private static void append(File file, String text) {
        try (FileOutputStream fos = new FileOutputStream(file, true)) {
            fos.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * A missing or unreadable record gives an empty map, which pending() treats as nothing to
     * report.
     */
    static Map<String, String> read(Context context) {
        File f = record(context);
        try {
            return ExitNotice.parse(f.isFile()
                    ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null);
        } catch (IOException e) {
            return ExitNotice.parse(null);
        }
    }

    /** Runs on the :game process at boot: installs the crash handler and, when asked, starts the record. */
    static void game(Context context, String titleId, String name, boolean beginRecord) {
        recordFile = record(context);
        logDir = LogProvider.dir(context);
        runId = titleId;
        runName = name;
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is installed once. A repeated call keeps the existing OnCrash instead of
        // chaining it to itself.
        if (!(prev instanceof OnCrash)) Thread.setDefaultUncaughtExceptionHandler(new OnCrash(prev));
        // When beginRecord is false, a record starts only if an uncaught exception arrives and
        // OnCrash calls begin().
        if (beginRecord && !owned) begin();
    }

    private static synchronized void begin() {
        owned = true;
        try {
            // Files.write truncates, so each begin replaces the previous run's record, shown flag
            // included.
            Files.write(recordFile.toPath(), (
                "v=1\ntitle=" + runId + "\nname=" + oneLine(runName)
                        + "\npid=" + android.os.Process.myPid()
                        // Wall ms: it is compared to getTimestamp(), never to elapsedRealtime.
                        + "\nstart=" + System.currentTimeMillis() + "\nstate=running\n")
                .getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /** A record value must stay one line to stay one record line. */
    private static String oneLine(String word) { return String.valueOf(word).replace('\n', ' '); }

    /** The run's log file; noted in the record when this process owns it. */
    static void log(File log) {
        runLog = log;
        if (owned) append(recordFile, "log=" + log.getName() + "\n");
    }

    /** The run was stopped on purpose: nothing to report. */
    static void stopped() {
        // This can be called before game(), when recordFile is still null.
        if (owned && recordFile != null) append(recordFile, "state=stopped\n");
    }

    static void shown(Context context) { append(record(context), "shown=1\n"); }

    /** Throws a deliberate crash on the handler's thread after ten seconds. */
    static void testCrash(android.os.Handler ui) {
        // The exception escapes the posted runnable, so it is uncaught on the handler's looper
        // thread and reaches OnCrash.
        ui.postDelayed(() -> { throw new IllegalStateException(
                "DM_TEST_CRASH=java: a test crash on purpose"); }, 10_000);
    }

    /** Whether the record's run is this process or a :game process still running. */
    private static boolean running(Context context, Map<String, String> r) {
        // A missing or unparsable pid becomes -1, which skips the alive check.
        int pid = (int) num(r.get("pid"));
        return pid == android.os.Process.myPid() || (pid > 0 && alive(context, pid));
    }

    /** Whether a running :game process has this pid. */
    static boolean alive(Context context, int pid) {
        android.app.ActivityManager am = context.getSystemService(android.app.ActivityManager.class);
        List<android.app.ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            // The pid alone is not enough, since it may now belong to an unrelated process. The
            // name must also end in ":game".
            for (android.app.ActivityManager.RunningAppProcessInfo p : procs)
                if (p.pid == pid && p.processName != null && p.processName.endsWith(":game")) return true;
        }
        return false;
    }

    /** The :game exit entry for this pid dated at or after start, or null. */
    static ApplicationExitInfo exitInfo(Context context, int pid, long start) {
        android.app.ActivityManager am = context.getSystemService(android.app.ActivityManager.class);
        if (am != null && pid > 0) {
            try {
                // At most four entries are read for this pid. The timestamp check skips an entry
                // from an earlier process that had the same pid.
                for (ApplicationExitInfo e : am.getHistoricalProcessExitReasons(
                        context.getPackageName(), pid, 4)) {
                    if (e.getProcessName() != null && e.getProcessName().endsWith(":game")
                            && e.getTimestamp() >= start) return e;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    /** The run's log file, wherever the record names it. */
    static File logOf(Context context, Map<String, String> r) {
        String name = r.get("log");
        // A name containing '/' is refused, so the record can only point inside the log directory.
        if (name == null || name.contains("/")) return null;
        File log = new File(LogProvider.dir(context), name);
        return log.isFile() ? log : null;
    }

    /** The final bytes of the log. */
    static String tail(File log, int maxBytes) {
        if (log == null) return "";
        try (RandomAccessFile raf = new RandomAccessFile(log, "r")) {
            long len = raf.length();
            // This reads min(len, maxBytes) bytes from the end. For example, len 100000 and
            // maxBytes 32768 read 32768 bytes from offset 67232. The cut may split a UTF-8
            // character, which then decodes as a replacement character.
            byte[] buf = new byte[(int) (len - Math.max(0, len - maxBytes))];
            raf.seek(len - buf.length);
            raf.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A finished, unshown run and the cause it earns, or null. While
     * exitInfoMayArrive is set, a run without exit info that did not explain
     * itself is left for a later check.
     */
    static End end(Context context, Map<String, String> r, boolean exitInfoMayArrive) {
        if (!ExitNotice.pending(r)) return null;
        // The run is still this process or still alive: nothing has ended yet.
        if (running(context, r)) return null;
        int pid = (int) num(r.get("pid"));
        // One second of slack separates the wall-clock start from the exit timestamp. A missing
        // start gives -1001, which accepts any entry.
        ApplicationExitInfo exit = exitInfo(context, pid, num(r.get("start")) - 1000);
        // A self-written state can be judged from the record alone. Anything else waits for exit
        // info while waiting is still allowed.
        if (exit == null && exitInfoMayArrive && !ExitNotice.selfExplained(r)) return null;
        // A larger importance value means less important, so anything past VISIBLE counts as
        // background.
        boolean background = exit != null && exit.getImportance() > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        int reason = exit == null ? ExitNotice.NONE : exit.getReason();
        int status = exit == null ? 0 : exit.getStatus();
        String reasonDesc = exit == null ? null : exit.getDescription();
        String why = ExitNotice.cause(r, reason, status, reasonDesc, background, tail(logOf(context, r), 32 * 1024));
        if (why == null) return null;
        return new End(why, reason, status, reasonDesc, background);
    }

    /** A finished run's cause, or null (see end). */
    static String cause(Context context, Map<String, String> r, boolean exitInfoMayArrive) {
        End e = end(context, r, exitInfoMayArrive);
        return e == null ? null : e.why;
    }

    static final class End {
        final String why, desc;
        final int reason, status;
        final boolean background;
        End(String why, int reason, int status, String desc, boolean background) {
            this.why = why; this.reason = reason; this.status = status; this.desc = desc; this.background = background;
        }
    }

    private static long num(String s) {
        try { return Long.parseLong(s); } catch (RuntimeException e) { return -1; }
    }

    private static String asset(Context context, String name) throws IOException {
        try (java.io.InputStream in = context.getAssets().open(name);
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** Digests the log's tail into a verdict and writes its card next to the log. */
    static LogDigest.Verdict digest(Context context, File log, Map<String, String> r, End end) {
        if (log == null) return null;
        try {
            // The rules are loaded once per process under the class lock, since digest runs on
            // worker threads.
            synchronized (ExitWatch.class) {
                if (rules == null) {
                    rules = LogDigest.rules(asset(context, "digest/log_rules.tsv"));
                    noise = LogDigest.noise(asset(context, "digest/log_noise.tsv"));
                }
            }
            LogDigest d = new LogDigest(rules, noise);
            // The digest reads up to 2 MiB, far more than the 32 KiB used to pick the cause.
            d.readTail(log, 2L * 1024 * 1024);
            LogDigest.Verdict v = d.verdict(r, end.reason, end.status, end.desc, end.background);
            Files.write(digestOf(log).toPath(), d.render(v).getBytes(StandardCharsets.UTF_8));
            return v;
        } catch (IOException | RuntimeException e) {
            // On any failure the result is null. The dialog then shows without a likely cause or a
            // meaning button.
            return null;
        }
    }

    static File digestOf(File log) {
        // For example, "run.log" becomes "run.digest.txt". A name not ending in ".log" is kept
        // whole.
        return new File(log.getParentFile(), log.getName().replaceFirst("\\.log$", "") + ".digest.txt");
    }

    /**
     * This state is touched only on the main looper, from resume, pause, check and the runnable
     * that show posts.
     */
    private static Runnable poll;
    private static int waits;
    private static AlertDialog showing;
    private static boolean digesting;
    private static final android.os.Handler UI = new android.os.Handler(android.os.Looper.getMainLooper());

    /** Owned by the activity: everything polled dies when its window goes. */
    static void resume(MainActivity activity) {
        // The earlier poll is cancelled so only one loop runs. waits is reset so each resume gets
        // fresh waits for exit info.
        pause();
        waits = 0;
        poll = new Runnable() {
            @Override public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (check(activity)) UI.postDelayed(this, 2_000);
            }
        };
        UI.post(poll);
    }

    static void pause() {
        if (poll != null) UI.removeCallbacks(poll);
        poll = null;
    }

    /** Looks at the record once; returns true while it is worth looking again. */
    private static boolean check(MainActivity activity) {
        // Nothing is looked at while a dialog is up or a digest is running, so a record is never
        // shown twice. Returning false ends the loop until the next resume.
        if ((showing != null && showing.isShowing()) || digesting) return false;
        Map<String, String> r = read(activity);
        if (!ExitNotice.pending(r)) return false;
        int pid = (int) num(r.get("pid"));
        // A live run keeps polling without using up any waits.
        if (pid > 0 && alive(activity, pid)) return true;
        // The exit info may arrive late: give it the first three checks.
        boolean exitInfoMayArrive = waits++ < 3;
        End e = end(activity, r, exitInfoMayArrive);
        if (e != null) {
            show(activity, r, e);
            return false;
        }
        if (exitInfoMayArrive) return true;
        // Once the waits run out, a record that earned no cause is marked shown so it is not
        // weighed again.
        shown(activity);
        return false;
    }

    private static void show(MainActivity activity, Map<String, String> r, End end) {
        File log = logOf(activity, r);
        // This is set before the thread starts, so check stays out until the UI runnable clears
        // it.
        digesting = true;
        new Thread(() -> {
            LogDigest.Verdict v = digest(activity, log, r, end);
            UI.post(() -> {
                digesting = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // The record is marked shown only when the dialog is about to appear. If the
                // activity went away, the record stays pending for the next open.
                shown(activity);
                File card = log == null ? null : digestOf(log);
                String doc = v == null ? null : v.docUrl();
                String likely = LogDigest.likely(v, end.why);
                FixFinder.Fix fix = FixOffer.find(activity, v, r);
                AlertDialog.Builder b = new PadFocus.Builder(activity)
                        .setTitle(ExitNotice.TITLE())
                        .setMessage(ExitNotice.message(r.get("name"), end.why, likely))
                        .setPositiveButton(android.R.string.ok, null);
                FixOffer.add(activity, b, fix, r);
                if (log != null)
                    b.setNeutralButton(Tx.s(R.string.common_share_log),
                            (d, w) -> activity.shareLog(log, card != null && card.isFile() ? card : null));
                if (v != null && v.rule != null) {
                    b.setNegativeButton(Tx.s(R.string.err_what_it_means), (d, w) -> {
                        // The plain meaning, with the cause shown smaller beneath it.
                        CharSequence msg = ExitNotice.meaningMessage(v.meaning, v.cause);
                        if (v.cause != null && !v.cause.isEmpty() && v.meaning != null && !v.meaning.isEmpty()) {
                            android.text.SpannableString subdued = new android.text.SpannableString(msg);
                            // The +2 skips the "\n\n" that meaningMessage places before the cause.
                            // When the cause equals the meaning, start is past the end and no span
                            // is set.
                            int start = v.meaning.length() + 2;
                            if (start < subdued.length()) {
                                subdued.setSpan(new android.text.style.RelativeSizeSpan(0.85f), start, subdued.length(),
                                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                msg = subdued;
                            }
                        }
                        AlertDialog.Builder meaning = new PadFocus.Builder(activity)
                                .setTitle(ExitNotice.MEANING_TITLE())
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, null);
                        FixOffer.add(activity, meaning, fix, r);
                        if (doc != null)
                            meaning.setNegativeButton(Tx.s(R.string.err_more_details), (d2, w2) -> activity.openLink(doc));
                        // The meaning dialog replaces the first in showing, so check stays quiet
                        // while it is open.
                        showing = meaning.show();
                    });
                }
                showing = b.show();
            });
        }, "exit-digest").start();
    }

    /** The previous run's cause, marking the record as shown. */
    static String restoredCause(Activity activity) {
        Map<String, String> r = read(activity);
        // There is no waiting for exit info here. A pending record of a finished run is marked
        // shown even when no cause came out, so it is weighed only once.
        String why = cause(activity, r, false);
        if (ExitNotice.pending(r) && !running(activity, r)) shown(activity);
        return why;
    }

    private static final class OnCrash implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler prev;
        /**
         * Only the first uncaught exception writes to the record. Later ones, such as those on
         * other threads, just chain.
         */
        private final java.util.concurrent.atomic.AtomicBoolean once = new java.util.concurrent.atomic.AtomicBoolean();
        OnCrash(Thread.UncaughtExceptionHandler prev) { this.prev = prev; }

        @Override public void uncaughtException(Thread thread, Throwable e) {
            try {
                if (once.compareAndSet(false, true) && recordFile != null) {
                    // A record is started here if none was owned, so the crash is kept even for
                    // runs that never began one.
                    if (!owned) begin();
                    // Write the trace to the run's log and mark the record as a java death.
                    java.io.StringWriter sw = new java.io.StringWriter();
                    e.printStackTrace(new java.io.PrintWriter(sw));
                    File log = runLog;
                    if (log == null) {
                        // No log was named yet: start one and record where it is.
                        log = new File(logDir, runId + "-" + new java.text.SimpleDateFormat(
                                "yyyyMMdd-HHmmss", java.util.Locale.ROOT).format(new java.util.Date()) + ".log");
                        append(log, "[nxlaunch] build 0.1.0-beta.2 (fbda687187bd): the game process crashed before its log started\n");
                        append(recordFile, "log=" + log.getName() + "\n");
                    }
                    append(log, ExitNotice.crashBlock(thread.getName(), sw.toString(), 60));
                    // Appended after "state=running", this line wins because the parse keeps the
                    // last value.
                    append(recordFile, "state=java\nexception=" + ExitNotice.exceptionLine(
                            e.getClass().getName(), e.getMessage())
                            + "\nthread=" + oneLine(thread.getName()) + "\n");
                }
            } catch (Throwable ignored) {
                // A crash handler that itself throws must still chain.
            }
            // The previous handler always runs, so the platform's own crash handling still
            // happens. With none, the process kills itself and System.exit serves as a fallback.
            if (prev != null) prev.uncaughtException(thread, e);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        }
    }
}
