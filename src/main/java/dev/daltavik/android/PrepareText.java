package dev.daltavik.android;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The wording of a preparation job, as data in, text out.
 */
final class PrepareText {
    /**
     * No instances: everything here is static.
     */
    private PrepareText() {}

    /** A failed step's judgement: what happened, the details behind it, and
     *  the one button that can end it. {@code fix} is one of the FIX_*
     *  constants. */
    static final class Failure {
        final String text, detail, fix;
        Failure(String text, String detail, String fix) {
            this.text = text;
            // A null detail becomes "", so detail is never null and callers can test isEmpty()
            // directly.
            this.detail = detail == null ? "" : detail;
            this.fix = fix;
        }
    }

    /** What a preparation job last said before it stopped: a "[RED]" line,
     *  or the exception line that ends a Python traceback. */
    static final class StopReason {
        /**
         * Matches a whole line that is a dotted name ending in Error, Exception, Exit or
         * Interrupt, with an optional ": message", e.g. "os.OSError: disk" or "KeyboardInterrupt".
         * At least one character must come before the suffix, so a bare "Error: x" does not match.
         * Indented frame lines never match.
         */
        private static final Pattern EXCEPTION = Pattern.compile(
            "^(?:[A-Za-z_][A-Za-z0-9_]*\\.)*[A-Za-z_][A-Za-z0-9_]*"
            + "(?:Error|Exception|Exit|Interrupt)(?::\\s.*)?$");
        /**
         * Volatile so another thread reading it sees the latest value. inTrace is not volatile, so
         * line() itself must be fed from one thread, in output order.
         */
        volatile String reason;
        private boolean inTrace;

        /** Reads one output line, in order. Returns whether the line is a
         *  "[RED]" line. */
        boolean line(String line) {
            // A "[RED]" line wins and closes any open traceback. After it, an exception line
            // counts only after a new "Traceback" header.
            if (line.startsWith("[RED] ")) {
                reason = line;
                inTrace = false;
                return true;
            }
            if (line.startsWith("Traceback (most recent call last):")) {
                // Only the first exception line after a header is taken. A chained traceback opens
                // a new header, so the last exception printed ends up as the reason.
                inTrace = true;
            } else if (inTrace && EXCEPTION.matcher(line).matches()) {
                reason = line;
                inTrace = false;
            }
            return false;
        }
    }

    // The button a failure offers.
    static final String FIX_NONE = "none";
    static final String FIX_ANYWAY = "anyway";
    static final String FIX_UPDATE = "update";
    static final String FIX_RETRY = "retry";

    /**
     * toolStopped tests this with startsWith after stripping "[RED]", so it must stay at the very
     * start of the tool's message.
     */
    static final String XLATE_MISMATCH = "translator does not match the lock file: ";
    /**
     * Groups 1 and 2 are the missing and total counts. "[RED] 12 of the 3400 shaders to build are
     * not in the package … library is written without them" gives 12 and 3400.
     */
    private static final Pattern MISSING = Pattern.compile(
        "^\\[RED\\] (\\d+) of the (\\d+) shaders to build are not in the package .*library is written without them");

    static String XLATE_MISMATCH_TEXT() {
        return Words.s("prepare_this_app_build_s_shader_transl",
                "This app build's shader translator does not match its own tools, "
                + "so retrying will not help. Install the latest release ")
            + Words.s("prepare_of_the_app_or_report", "of the app, or report this "
                + "with the log from Details.");
    }

    static String ANYWAY_WARNING() {
        return Words.s("prepare_this_goes_on_without_the_check",
                "This goes on without the check that stopped it. The game may not start, "
                + "may crash, or may draw parts wrongly or not at all. ")
            + Words.s("prepare_it_has_not_been_tested",
                "It has not been tested this way. Your dump and saves are not changed.");
    }

    static String UNSUPPORTED_WARNING() {
        return Words.s("prepare_this_version_is_not_supported",
                "This version is not supported: the app has the shaders and fixes "
                + "of the supported version only, so parts of the picture are "
                + "likely to be missing, ")
            + Words.s("prepare_and_the_game_may_not",
                "and the game may not start or may crash. Bug reports for it can't be "
                + "fixed. Your dump and saves are not changed.");
    }

    /** The string with its first letter in lower case. */
    static String lower(String s) {
        // Locale.ROOT keeps the case change independent of the device language, such as Turkish
        // dotted and dotless i.
        return s.isEmpty() ? s : s.substring(0, 1).toLowerCase(java.util.Locale.ROOT)
            + s.substring(1);
    }

    /** The string with its first letter in upper case. */
    static String capital(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(java.util.Locale.ROOT)
            + s.substring(1);
    }

    /** Turns a tool's exit into a failure: a plain sentence, the exit code,
     *  last line and log as details, and the button that fits. */
    static Failure toolStopped(String tool, int exit, String tail, String logPath) {
        // Drops a leading "[RED]" and its spaces, so "[RED] translator does not match…" starts
        // with XLATE_MISMATCH.
        String what = tail == null ? "" : tail.replaceFirst("^\\[RED\\]\\s*", "").trim();
        String title = tool + " stopped.";
        String details = tool + ": exit code " + exit
            + (what.isEmpty() ? "" : "\n" + what)
            + (logPath == null ? "" : "\nLog: " + logPath);
        // The first matching check decides. The lock-file mismatch comes first because it offers
        // Update, not Retry.
        if (what.startsWith(XLATE_MISMATCH))
            return new Failure(title + " " + XLATE_MISMATCH_TEXT(), details, FIX_UPDATE);
        // A MemoryError, an out-of-memory message or a kill (exit code 137).
        if (what.contains("MemoryError") || what.contains("out of memory") || exit == 137)
            return new Failure(title + Words.s("prepare_the_phone_ran_out_of",
                " The phone ran out of memory. Close other apps, then tap Retry."),
                details, FIX_RETRY);
        if (what.contains("No space left") || what.contains("ENOSPC"))
            return new Failure(title + Words.s("prepare_the_storage_is_full_free",
                " The storage is full. Free some space, then tap Retry."),
                details, FIX_RETRY);
        // Offers Try anyway, which writes the library without the shaders that failed.
        if (what.contains("did not build: no library written"))
            return new Failure(title + Words.s("prepare_some_shaders_could_not_be",
                " Some shaders could not be translated, so no shader library was made. "
                + "Try anyway makes it without them (those parts may not show)."),
                details, FIX_ANYWAY);
        // Also matches the text of the MISSING line.
        if (what.contains("are not in the package"))
            return new Failure(title + Words.s("prepare_your_dump_s_shaders_are_2",
                " Your dump's shaders are not the ones this app expects for this game "
                + "version. If you dumped the game again, tap Retry."),
                details, FIX_RETRY);
        // Anything not recognised above falls back to Retry.
        return new Failure(title + Words.s("prepare_tap_retry_if_it_stops",
            " Tap Retry. If it stops again, Details has the log."), details, FIX_RETRY);
    }

    /** A job's own code threw. */
    static Failure crashed(String what, String log) {
        return new Failure(what
            + Words.s("prepare_stopped_because_of_an_error",
                " stopped because of an error in the app. Tap Retry. "
                + "If it stops again, Details has the error."), log, FIX_RETRY);
    }

    /** Android stopped the job the given number of times, most likely for
     *  lack of memory. */
    static Failure killed(String what, int n, String gb) {
        // n and gb are put in as given; gb is text such as "3.5". There are no details.
        return new Failure(what + Words.s("prepare_was_stopped_by_android",
            " was stopped by Android ") + n + Words.s("prepare_times_most_likely_for_lack",
            " times, most likely for lack of memory (it needs up to ") + gb
            + Words.s("prepare_gb_close_other_apps_then",
            " GB). Close other apps, then tap Retry."), "", FIX_RETRY);
    }

    /** The dump's shaders are not the ones the app knows for this game. */
    static Failure shadersDiffer(String game, String ver, String logPath) {
        return new Failure(Words.s("prepare_your_dump_s_shaders_are",
            "Your dump's shaders are not the ones this app knows for ")
            + game + " (" + ver + Words.s("prepare_the_dump_may_be_incomplete",
            "). The dump may be incomplete or modified: dump the game again ")
            + Words.s("prepare_and_tap_retry_or_try", "and tap Retry, or Try anyway."),
            logPath, FIX_ANYWAY);
    }

    /** A failure whose own words are all there is to say; no button helps. */
    static Failure notIncluded(String text) {
        return new Failure(text, "", FIX_NONE);
    }

    /** The text of a failed step: the detail when it is to be shown, else a
     *  sentence naming the step. */
    static String failedText(String label, String detail, boolean judged) {
        // The detail is shown only when judged is true and it is non-empty. Otherwise the label
        // is lowered to sit mid-sentence: "Copying files" gives "Preparing stopped while copying
        // files. Tap Retry…". detail is read only when judged is true, so it may be null only
        // when judged is false.
        return judged && !detail.isEmpty() ? detail : Words.s("prepare_preparing_stopped_while",
            "Preparing stopped while ") + lower(label)
            + Words.s("prepare_tap_retry_details_says_why", ". Tap Retry. Details says why.");
    }

    /** The percent plus the shader counts and, while translating, the
     *  estimate. */
    static String progressLine(long pct, boolean binding, long translated,
                               long total, String eta, long cached) {
        // Uses the device locale for digits and grouping; 42 gives "42 %".
        StringBuilder sb = new StringBuilder(String.format(java.util.Locale.getDefault(),
            "%d %%", pct));
        // The dangling elses bind to the nearest if, and the "cached > 0" branch belongs to "total
        // > 0". While binding, the remaining count is clamped at 0: total 3400 and translated 1200
        // give "2,200 shaders left".
        if (total > 0)
            if (binding) sb.append(String.format(java.util.Locale.getDefault(),
                "  ·  %,d shaders left", Math.max(0, total - translated)));
            else if (translated > 0) sb.append(String.format(java.util.Locale.getDefault(),
                "  ·  %,d of %,d shaders", translated, total));
            else sb.append(String.format(java.util.Locale.getDefault(),
                "  ·  %,d shaders to make", total));
        else if (cached > 0)
            sb.append(Words.s("prepare_shaders_up_to_date_nothing",
                "  ·  shaders up to date: nothing to translate"));
        // The estimate is shown only while binding.
        if (binding && eta != null && !eta.isEmpty()) sb.append("  ·  ").append(eta);
        // The reused count appears only next to a total. With total 0, the "up to date" text
        // already covers it.
        if (cached > 0 && total > 0)
            sb.append(String.format(java.util.Locale.getDefault(),
                "  ·  the other %,d are reused", cached));
        return sb.toString();
    }

    /** A label with up to two optional notes. */
    static String withNote(String label, String a, String b) {
        // A null or empty note is left out with its separator: withNote("Copy", null, "2 GB")
        // gives "Copy · 2 GB".
        return label
            + (a == null || a.isEmpty() ? "" : ": " + a)
            + (b == null || b.isEmpty() ? "" : " · " + b);
    }

    /** How long the job has been quiet, in seconds, as a suffix for the
     *  progress line; empty under a minute. */
    static String quietText(long seconds) {
        // 150 gives " · still working, last update 2 min ago", and 3900 (65 min)
        // gives "1 h 05 min".
        if (seconds < 60) return "";
        long m = seconds / 60;
        return m < 60 ? Words.s("prepare_still_working_last_update",
                " · still working, last update ") + m + " min ago"
            : String.format(java.util.Locale.getDefault(),
                " · still working, last update %d h %02d min ago", m / 60, m % 60);
    }

    /** The line shown while already translated shaders are kept, with the
     *  count when the total is known. */
    static String keepText(long kept, long gap) {
        // kept is capped at gap, so 5000 kept of 4200 reads "4,200 of 4,200". A gap of 0 or less
        // leaves the bare sentence.
        return Words.s("prepare_keeping_the_shaders_already_transl",
                "Keeping the shaders already translated") + (gap > 0
            ? String.format(java.util.Locale.getDefault(), ": %,d of %,d",
                Math.min(kept, gap), gap) : "");
    }

    /** A file count, and a large file's percent when one is given. */
    static String countText(boolean big, long done, long items, String pct) {
        // big gives "3 of 10 files", with "file" when items is 1; otherwise "3 / 10". items of 0
        // or less gives no count.
        String plain = items > 0
            ? String.format(java.util.Locale.getDefault(),
                big ? "%,d of %,d " + (items == 1 ? "file" : "files")
                    : "%,d / %,d", done, items)
            : "";
        // pct must be digits followed by "%", like "45%", which becomes "45 %". Any other form is
        // dropped.
        String claim = pct != null && pct.matches("\\d+%")
            ? pct.replace("%", " %") + " of a large file" : "";
        // "3 of 10 files (45 % of a large file)", or either part alone when the other is empty.
        return plain.isEmpty() ? claim
            : claim.isEmpty() ? plain : plain + " (" + claim + ")";
    }

    /** A step's label with its count, in words or as numbers, and a large
     *  file's percent when one is given. */
    static String stepCountText(String label, boolean big, long done, long total,
                                String pct) {
        String counts;
        if (big) {
            counts = total > 0 ? String.format(java.util.Locale.getDefault(),
                ": %,d of %,d %s", done, total, total == 1 ? "file" : "files") : "";
        } else {
            // A total above 1 gives " 3 / 10". A total of 1, or done of 0, gives nothing. A total
            // of 0 with done above 0 gives a bare " 3".
            counts = total > 1 ? String.format(java.util.Locale.getDefault(), " %,d / %,d",
                    done, total)
                : total == 1 || done == 0 ? "" : String.format(java.util.Locale.getDefault(),
                    " %,d", done);
        }
        String claim = pct != null && pct.matches("\\d+%")
            ? " (" + pct.replace("%", " %") + " of a large file)" : "";
        return label + counts + claim;
    }

    /** Says what the game's pack lacks. {@code unreadable} is a pack that
     *  cannot be read. */
    static String needsPreparing(boolean unreadable, boolean codeUnfinished, boolean jobUnfinished) {
        // An unfinished job is reported before unfinished game code, and both before an
        // unreadable or absent pack.
        if (jobUnfinished) return Words.s("prepare_preparing_was_not_finished_tap",
            "Preparing was not finished. Tap Continue "
            + "to go on where it stopped.");
        if (codeUnfinished) return Words.s("prepare_the_pack_s_game_code",
            "The pack's game code was left unfinished. "
            + "Prepare finishes it (a few minutes; shaders are kept).");
        return unreadable ? Words.s("prepare_the_pack_cannot_be_read",
                "The pack cannot be read. Prepare makes it again.")
            : Words.s("prepare_no_pack_yet_prepare_makes",
                "No pack yet. Prepare makes one from your dump.");
    }

    /** The missing and total shader counts from the build's "[RED]" line,
     *  or null when the line is not that one. */
    static long[] missingShaders(String line) {
        Matcher matcher = MISSING.matcher(line);
        // The ^ anchor means the phrase must begin the line. A count too long for a long makes
        // parseLong throw NumberFormatException.
        if (matcher.find()) {
            return new long[]{Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2))};
        }
        return null;
    }

    static String missingShadersText(long missing, long total, String version) {
        // Locale.US fixes the comma grouping whatever the device language; this text does not go
        // through Words.s.
        return String.format(Locale.US,
            "%,d of its %,d shaders are not in this game version, so some things may not draw. All of them are in %s.",
            missing, total, version);
    }

    static String READY_OLDER() {
        return Words.s("prepare_ready_u00b7_older_shaders", "Ready · older shaders");
    }

    static String CHECKING_SHADERS() {
        return Words.s("prepare_ready_u00b7_checking_shaders_u2026",
            "Ready · checking shaders…");
    }

    static String SHADERS_UP_TO_DATE() {
        return Words.s("prepare_shaders_up_to_date", "Shaders up to date");
    }

    static String optionalShadersText(String eta) {
        return Words.s("prepare_the_game_plays_now_and",
            "The game plays now and builds shaders while you play; this "
            + "builds the whole set now (") + eta
            + Words.s("prepare_in_the_background_best_on",
            ", in the background, best on the charger). You can pause any "
            + "time.");
    }

    static String LAYER_FIRST_RUN() {
        return Words.s("prepare_shaders_build_as_you_play_the",
            "Shaders build as you play. The first start can show a black or half-empty picture "
            + "for several minutes, ")
            + Words.s("prepare_longest_in_a_big_game",
                "longest in a big game (it starts with the title and intro, then each new place): "
                + "the phone is making the first shaders and gets warm, so keep it "
                + "charging. ")
            + Words.s("prepare_a_label_at_the_top",
                "A label at the top shows the progress, and later starts are much "
                + "faster because the shaders are kept. ")
            + Words.s("prepare_build_all_on_the_game_2", "Build all on the game's page makes "
                + "the whole set now, and Import a library there takes one built on a computer.");
    }

    static String layerRowTitle(int n) {
        return String.format(java.util.Locale.US,
            "Shaders: built while playing (%,d built)", n);
    }

    static String OLDER_LAYER_TITLE() {
        return Words.s("prepare_shaders_older_built_while_playing",
            "Shaders: older, built while playing");
    }

    static String olderLayerText(boolean covered, boolean queued) {
        return Words.s("prepare_the_game_plays_now_on",
                "The game plays now on its older shaders; those it needs and the library "
                + "lacks are built while you play. ")
            + (covered ? "" : Words.s("prepare_the_ones_it_has_stay",
                "The ones it has stay as they were made; Update shaders makes them all "
                + "again with this version. "))
            + (queued ? Words.s("prepare_update_shaders_builds_the_whole",
                    "Update shaders builds the whole set now, which takes a while: keep the "
                    + "phone charging. Later: the game page › Storage › Prepare again.")
                : Words.s("prepare_the_whole_set_can_come",
                    "The whole set can come from a computer with Import a library."));
    }

    static String OLDER_NO_DUMP() {
        return Words.s("prepare_the_game_plays_with_the_shader",
            "The game plays with the shaders it has, of an older version. This game's file "
            + "is not one the phone can prepare, so the new ones come from a computer: ")
            + Words.s("prepare_build_them_there_scripts_pack", "build them there "
                + "(scripts/pack_android.py) and add the library with Import a library.");
    }

    static String buildAllLabel(int[] estimate) {
        // estimate needs at least two entries, low and high minutes: {20, 40} gives "Build all
        // (about 20-40 min)".
        return String.format(java.util.Locale.US,
            "Build all (about %d-%d min)", estimate[0], estimate[1]);
    }

    static String codeOnlyText(String estimate) {
        return Words.s("prepare_the_app_rewrites_the_game",
                "The app rewrites the game's code (a few minutes), then the game plays. It "
                + "builds shaders while you play, so the first minutes in a new place may "
                + "stutter.\n\n")
            + Words.s("prepare_the_whole_set_of_shaders", "The whole set of shaders is "
                + "optional: tick \"") + ALSO_SHADERS()
            + Words.s("prepare_to_translate_it_in_the", "\" to translate it in the same "
                + "job (") + estimate
            + Words.s("prepare_best_on_the_charger_or",
                ", best on the charger), or do it later with Build all on the game's page.");
    }

    static String ALSO_SHADERS() {
        return Words.s("prepare_also_build_all_shaders_now",
            "Also build all shaders now");
    }

    static String SKIP_SHADERS() {
        return Words.s("prepare_finish_without_shaders",
            "Finish without shaders");
    }

    static String SKIP_SHADERS_TEXT() {
        return Words.s("prepare_or_finish_with_the_game",
            "Or finish with the game's code only: the game then plays and builds its "
            + "shaders while you play; Build all on its page makes the whole set later.");
    }

    static String READY_CODE_ONLY() {
        return Words.s("prepare_ready_to_play_it_builds",
            "Ready to play. It builds shaders while you play.");
    }

    static String failedDetail(String error, String detail, boolean judged) {
        // When judged, the detail replaces error entirely; error is used only when judged is false.
        return judged ? detail : error;
    }
}
