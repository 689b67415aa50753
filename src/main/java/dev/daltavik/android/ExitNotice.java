package dev.daltavik.android;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Wording and classification for how a run of the :game process ended, read
 * from the run record, the exit info Android kept and the tail of the run's log.
 */
final class ExitNotice {
    private ExitNotice() {}

    static String TITLE() { return Words.s("err_the_game_stopped_unexpectedly", "The game stopped unexpectedly"); }
    static String MEANING_TITLE() { return Words.s("err_what_it_means", "What it means"); }

    // ApplicationExitInfo reason codes.
    static final int UNKNOWN = 0, EXIT_SELF = 1, SIGNALED = 2, LOW_MEMORY = 3,
            CRASH = 4, CRASH_NATIVE = 5, ANR = 6, INITIALIZATION_FAILURE = 7,
            PERMISSION_CHANGE = 8, EXCESSIVE_RESOURCE_USAGE = 9, USER_REQUESTED = 10,
            USER_STOPPED = 11, DEPENDENCY_DIED = 12, OTHER = 13, FREEZER = 14,
            PACKAGE_STATE_CHANGE = 15, PACKAGE_UPDATED = 16, NONE = -1;

    static String JAVA() { return Words.s("err_the_app_ran_into_an", "The app ran into an error and had to close the game."); }      // java
    static String NATIVE() { return Words.s("err_the_game_ran_into_an", "The game ran into an error and crashed."); }               // native
    static String FATAL() { return Words.s("err_the_game_reached_something_the", "The game reached something the app cannot handle yet, so it was stopped."); }
    static String GPU() { return Words.s("err_the_gpu_driver_stopped_responding", "The GPU driver stopped responding, so the game had to close."); }
    static String MEMORY() { return Words.s("err_android_closed_it_the_phone", "Android closed it: the phone ran out of memory. Closing other apps before playing can help."); }
    static String MEMORY_BG() { return Words.s("err_android_closed_it_while_it", "Android closed it while it was in the background: the phone ran out of memory. Unsaved progress is lost."); }
    static String KILLED() { return Words.s("err_android_closed_it_without_saying", "Android closed it without saying why. This is often for memory: closing other apps before playing can help."); }
    static String ANR_TEXT() { return Words.s("err_android_closed_it_because_it", "Android closed it because it stopped responding."); }
    static String RESOURCES() { return Words.s("err_android_closed_it_for_using", "Android closed it for using too much of the phone's resources."); }
    static String PERMISSION() { return Words.s("err_android_closed_it_because_one", "Android closed it because one of the app's permissions changed."); }
    static String HOST_ERROR() { return Words.s("err_the_game_ended_with_an", "The game ended with an error."); }
    static String UNKNOWN_TEXT() { return Words.s("err_it_closed_without_saying_why", "It closed without saying why."); }

    /**
     * Records are one key=value per line, with keys and values trimmed, and CRLF text splits
     * cleanly this way. Lines with no '=' or a leading '=' are dropped. A later duplicate key
     * overwrites an earlier one, so appended lines such as "state=java" or "shown=1" replace
     * earlier values. Null text gives an empty map.
     */
    static Map<String, String> parse(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null) return m;
        for (String line : text.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }

    /** A pending record: a run that did not stop normally and was not yet shown to the player. */
    static boolean pending(Map<String, String> r) {
        // A missing state means no run was recorded. Because later lines win, appending
        // "state=stopped" or "shown=1" retires a record for good.
        String state = r.get("state");
        return state != null && !state.equals("stopped") && !"1".equals(r.get("shown"));
    }

    /** A state the :game process wrote for itself. */
    static boolean selfExplained(Map<String, String> r) {
        String s = r.get("state");
        return "java".equals(s) || "native".equals(s) || "host_exit".equals(s);
    }

    /**
     * Whether the exit was a memory kill: reason = the ApplicationExitInfo code,
     * desc = its description.
     */
    static boolean memoryKill(int reason, String desc) {
        if (reason == LOW_MEMORY) return true;
        // A null description counts as a memory kill only when the reason code is LOW_MEMORY
        // itself.
        String lower = desc == null ? "" : desc.toLowerCase(Locale.ROOT);
        return lower.contains("lmk") || lower.contains("low memory")
                || lower.contains("lowmemory") || lower.contains("oom");
    }

    /**
     * The cause to show, or null to stay silent. reason and status are the
     * ApplicationExitInfo reason and status, background tells whether the
     * process was no longer visible, logTail is the end of the run's log.
     */
    static String cause(Map<String, String> record, int reason, int status,
                        String reasonDesc, boolean background, String logTail) {
        if (!pending(record)) return null;
        String state = record.get("state");
        if (logTail == null) logTail = "";
        // Log markers are matched case-sensitively. Only "out of memory" is matched in any case.
        boolean gpuHang = logTail.contains("GPU hang")
                || logTail.contains("VK_ERROR_DEVICE_LOST")
                || logTail.contains("device lost");
        boolean nativeCrash = logTail.contains("CRASH sig=");
        boolean fatalExit = logTail.contains("FATAL ");
        boolean gpuMemoryOom = logTail.toLowerCase(java.util.Locale.ROOT).contains("out of memory");
        // Exits the player or a package change caused are not reported.
        if (PACKAGE_UPDATED == reason || PACKAGE_STATE_CHANGE == reason
                || USER_STOPPED == reason || USER_REQUESTED == reason) return null;
        // Order matters here. A GPU hang in the log wins over every recorded state, including a
        // java crash.
        if (gpuHang) return GPU();
        if ("java".equals(state) || CRASH == reason) return JAVA();
        if ("native".equals(state) || CRASH_NATIVE == reason || nativeCrash) {
            // Within a native crash, an out-of-memory line reads as a memory shortage and a FATAL
            // line reads as a deliberate stop. Only when neither appears does the generic native
            // message apply.
            if (gpuMemoryOom) return MEMORY();
            if (fatalExit) return FATAL();
            return NATIVE();
        }
        // This and the earlier self-written states come before the memory check, so a run that
        // recorded its own end is never relabelled as a memory kill.
        if ("host_exit".equals(state)) {
            // A clean stop (rc 0) has nothing to report.
            String hostRc = record.get("rc");
            return hostRc != null && !hostRc.equals("0") ? HOST_ERROR() : null;
        }
        // With no exit info the reason is NONE and the description is null, so this never fires.
        if (memoryKill(reason, reasonDesc))
            return background ? MEMORY_BG() : MEMORY();
        if (EXIT_SELF == reason) {
            // An exit status of 129..159 is 128 plus a signal number.
            if (status >= 129 && status < 160) return NATIVE();
            if (fatalExit) return FATAL();
            if (status != 0) return HOST_ERROR();
            // A zero status stays silent only when the log says the exit was graceful. Otherwise
            // it is reported as unknown.
            if (logTail.contains("graceful exit")) return null;
            return UNKNOWN_TEXT();
        }
        if (SIGNALED == reason) {
            // Status 9 is SIGKILL.
            if (status == 9) return background ? MEMORY_BG() : KILLED();
            return NATIVE();
        }
        if (ANR == reason) return ANR_TEXT();
        if (PERMISSION_CHANGE == reason) return PERMISSION();
        if (EXCESSIVE_RESOURCE_USAGE == reason) return RESOURCES();
        if (fatalExit) return FATAL();
        // This is also reached when there is no exit info (NONE) and the record gives no state of
        // its own.
        return UNKNOWN_TEXT();
    }

    static String message(String name, String cause) { return message(name, cause, null); }

    static String message(String name, String cause, String likely) {
        // The literal "null" is treated as missing, because a null name written through
        // String.valueOf reads back as "null".
        String who = name == null || name.isEmpty() || name.equals("null") ? "The game" : name;
        return who + ": " + cause
                + (likely == null || likely.isEmpty() ? "" : "\n\nLikely cause: " + likely)
                + Words.s("err_n_nshare_log_sends_the", "\n\nShare log sends the log of that run, which says more.");
    }

    /** The plain meaning, followed by the cause when it adds something. */
    static String meaningMessage(String meaning, String cause) {
        // When there is no meaning, the cause is returned alone. A cause equal to the meaning is
        // not repeated. The "\n\n" separator is what lets the caller shrink the cause, which
        // starts at meaning.length() + 2.
        if (meaning == null || meaning.isEmpty()) return cause == null ? "" : cause;
        return cause == null || cause.isEmpty() || cause.equals(meaning) ? meaning
                : meaning + "\n\n" + cause;
    }

    static String meaningMessage(String meaning) { return meaningMessage(meaning, null); }

    /** Same as meaningMessage. */
    static String meaning(String meaning, String cause) { return meaningMessage(meaning, cause); }

    /**
     * A java crash rendered for the run's log: a headline and up to maxLines
     * non-blank stack lines, each tagged [RED] so they read as a crash.
     */
    static String crashBlock(String thread, String stack, int maxLines) {
        StringBuilder detail = new StringBuilder()
                .append("[RED] crash: uncaught exception on thread ").append(thread)
                .append(Words.s("err_the_game_process_ends_n", ", the game process ends\n"));
        int kept = 0, skipped = 0;
        String[] frames = stack == null ? new String[0] : stack.replace("\r", "").split("\n");
        for (String frame : frames) {
            if (frame.trim().isEmpty()) { skipped++; continue; }
            // kept counts non-blank frames only. The frame after maxLines of them is replaced by
            // the summary line, so a maxLines of 0 gives the headline plus the summary.
            if (kept++ == maxLines) {
                detail.append("[RED] crash: ... ")
                        .append(frames.length - skipped - maxLines)
                        .append(" more lines\n");
                break;
            }
            detail.append("[RED] crash: ").append(frame).append('\n');
        }
        return detail.toString();
    }

    /** The "X: message" line of an exception, kept on one line for the record. */
    static String exceptionLine(String exceptionClass, String message) {
        String line = message != null ? exceptionClass + ": " + message : exceptionClass;
        // Newlines are flattened so the value stays a single record line. A null message gives
        // just the class name.
        return line.replace('\n', ' ').replace('\r', ' ');
    }
}
