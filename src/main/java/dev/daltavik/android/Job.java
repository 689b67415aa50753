package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One dump's state at ondevice/job.json, the process's copy of the same file. */
final class Job {
    /**
     * read() rejects any file whose "format" differs from this, and a missing one reads as 0.
     * Changing it makes existing job files unreadable.
     */
    static final int FORMAT = 2;

    // The five steps of a full run, in order.
    static final String[] STEPS = {"identify", "rewrite", "split", "shaders", "pack"};
    /**
     * Indices into STEPS; they must follow its order.
     */
    static final int REWRITE = 1;
    // The first step that a change of the APK's shader tools makes run again.
    static final int FIRST_CHAIN_STEP = 3;
    static final int SHADERS = 3;
    static final int PACK = 4;
    // Rough weight of each step for the overall bar.
    private static final int[] WEIGHT = {1, 5, 12, 78, 4};
    // Dependency table between the steps, handed to Outputs.redo.
    private static final int[][] USES = {null, {4}, null, {4}, null};

    /** The tool chain baked into this APK, stored with the job to tell which tools made its work. */
    static JSONObject apk() {
        try {
            return new JSONObject()
                    .put("engine", "native")
                    .put("dmsh_chain", "c87c663335cf")
                    .put("dmsh_vk_chain", "19662e4c4a25")
                    .put("xlate_source", "7316b83422981976")
                    .put("version_code", 2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the running APK's tool chain is not the one that made the work here. */
    synchronized boolean apkChanged() {
        if (codeOnly()) return false;   // no shader tools ran for a code-only job.
        JSONObject were = document.optJSONObject("apk");
        JSONObject now = apk();
        // A job stored without the record counts as changed. Missing keys read as "", so a key
        // absent on both sides compares equal.
        if (were == null) return true;
        // version_code is left out, so a new APK with the same tools does not count as a change.
        for (String key : new String[]{"engine", "dmsh_chain", "dmsh_vk_chain",
                "xlate_source"})
            if (!now.optString(key).equals(were.optString(key))) return true;
        return false;
    }

    /** Sets the steps that depend on the shader tools back to pending, from split on,
     *  or from shaders on when the split output is complete. A finished job goes back
     *  to paused with the reason "apk". */
    synchronized void resetChainSteps() throws JSONException {
        if (codeOnly()) { document.put("apk", apk()); return; }
        // When the split output on disk is complete, only shaders and pack run again. Otherwise
        // split (index 2) runs again too.
        int from = Outputs.complete(new File(dir(), "split")) ? SHADERS : 2;
        for (int i = from; i < STEPS.length; i++)
            document.getJSONObject("steps").put(STEPS[i],
                    new JSONObject().put("state", "pending").put("done", 0)
                            .put("total", 0).put("stage", ""));
        // Without a seeded cache, shaderCache() falls back to the job's own lib folder, so shaders
        // from an adopted pack are not reused with the new tools.
        document.remove("shader_cache");
        document.put("apk", apk());
        // Only a done job changes state; a running, paused or failed job keeps its state.
        if ("done".equals(state()))
            document.put("state", "paused").put("reason", "apk");
    }

    final File file;
    private JSONObject document;

    private Job(File file, JSONObject document) {
        this.file = file;
        this.document = document;
    }

    static File fileOf(File work) { return new File(new File(work, "ondevice"), "job.json"); }

    /** A fresh job with every step pending. */
    static Job create(DumpCheck.Result result, File pack) throws JSONException {
        return create(result, pack, false);
    }

    static Job create(DumpCheck.Result result, File pack, boolean codeOnly) throws JSONException {
        JSONObject document = new JSONObject()
                .put("format", FORMAT)
                .put("title_id", result.titleId)
                .put("name", Profile.of(result.titleId) != null
                        ? Profile.of(result.titleId).name : result.titleId)
                .put("version", result.version)
                .put("dump", result.dump.getPath())
                .put("work", result.work.getPath())
                .put("apk", apk())
                .put("state", "pending")
                .put("reason", "")
                .put("error", "")
                .put("step", STEPS[0])
                .put("created", System.currentTimeMillis())
                .put("try_anyway", result.untested);
        // When this holds, the job's pack goes to a folder under the work directory instead of the
        // given one.
        if ("fake".equals("native")) pack = new File(result.work, "ondevice/fake-pack");
        document.put("pack", pack.getPath());
        // Ownership is decided from the folder as it was before the job wrote anything into it.
        document.put("own_pack", isNew(pack));
        JSONObject steps = new JSONObject();
        for (String step : STEPS)
            steps.put(step, new JSONObject().put("state", "pending").put("done", 0)
                    .put("total", 0).put("stage", ""));
        document.put("steps", steps);
        Job job = new Job(fileOf(result.work), document);
        // Called after the steps exist, so that split and shaders can be marked done.
        if (codeOnly) job.codeOnly(true);
        return job;
    }

    /** A job for work already found on disk, so that it is continued instead of redone.
     *  {@code redoCode} runs the rewrite again, {@code redoShaders} split and shaders; every
     *  other step counts as done, and with neither the whole job is done. */
    static Job adopt(DumpCheck.Result result, File pack, boolean redoCode,
            boolean redoShaders) throws JSONException {
        Job job = create(result, pack);
        boolean fake = "fake".equals("native");
        boolean same = !redoCode && !redoShaders;
        if (same || !fake) job.document.put("pack", pack.getPath());
        for (String step : STEPS) {
            boolean reranChain = step.equals("split") || step.equals("shaders");
            // identify always counts as done. Rewrite counts as done unless redoCode is set, split and
            // shaders unless redoShaders is set, and all five with neither flag. Pack stays
            // pending whenever a flag is set.
            if (same || step.equals("identify")
                    || !redoCode && step.equals("rewrite")
                    || !redoShaders && reranChain)
                job.stepState(step, "done");
        }
        boolean keepsOwnCache = fake || same || redoShaders;
        // This is true only when the rewrite is redone and the shaders are not. The pack's shaders
        // folder then serves as the shader cache.
        if (!keepsOwnCache) {
            job.document.put("shader_cache",
                    new File(pack, "shaders").getPath());
        }
        // The pack's shaders are kept: without a library in it the job is code only.
        boolean shadersAdopted = !redoShaders && !same;
        // Same case as above. A pack with no library gives a code-only job, which marks split and
        // shaders done.
        if (shadersAdopted && Pack.libraryOf(pack) == null) {
            job.codeOnly(true);
        }
        // With neither flag, the adopted job is finished at once.
        if (same) job.document.put("state", "done");
        // Setting "adopted" makes ownsPack() false for every adopted job, whatever own_pack says.
        job.document.put("adopted", pack.getPath());
        return job;
    }

    static Job read(File file) throws IOException {
        try {
            JSONObject document = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (document.optInt("format") != FORMAT)
                throw new IOException(file + ": job format " + document.optInt("format")
                        + ", this app writes " + FORMAT);
            return new Job(file, document);
        } catch (JSONException e) {
            throw new IOException(file + ": " + e.getMessage());
        }
    }

    /** Parses a job from text; null when the text is not valid JSON. */
    static Job of(File file, String text) {
        // Unlike read(), this does no format check.
        try { return new Job(file, new JSONObject(text)); }
        catch (JSONException e) { return null; }
    }

    /** The user-facing name of each step. */
    static String stepText(int step) {
        // Same order as STEPS. An index outside 0..4 throws ArrayIndexOutOfBoundsException.
        return new String[]{Tx.s(R.string.prepare_step_checking_the_dump),
                Tx.s(R.string.prepare_step_rewriting_the_game_s_code),
                Tx.s(R.string.prepare_step_finding_the_shaders),
                Tx.s(R.string.prepare_step_translating_shaders),
                Tx.s(R.string.prepare_step_finishing_the_pack)}[step];
    }

    /** Writes the record through a temporary file that replaces the old one in one move. */
    synchronized void save() throws IOException {
        // Every save moves the "updated" time, even when nothing else changed.
        try { document.put("updated", System.currentTimeMillis()); }
        catch (JSONException e) { throw new IOException(e); }
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs())
            throw new IOException("cannot make " + parent);
        File temporary = new File(parent, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(document.toString(1).getBytes(StandardCharsets.UTF_8));
            // Sync before the move, so the renamed file already holds its bytes on disk. A .tmp
            // left behind by a failed write is simply overwritten by the next save.
            out.getFD().sync();
        } catch (JSONException e) { throw new IOException(e); }
        // ATOMIC_MOVE needs the temporary file in the same folder, so this is a rename: a reader
        // sees the old record or the new one, never a half-written file.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    synchronized String json() { return document.toString(); }

    // Accessors are synchronized: several threads read and write the same record.
    synchronized String state() { return document.optString("state"); }
    synchronized String reason() { return document.optString("reason"); }
    synchronized String error() { return document.optString("error"); }
    synchronized String name() { return document.optString("name"); }
    synchronized String titleId() { return document.optString("title_id"); }
    synchronized long version() { return document.optLong("version"); }
    synchronized long updated() { return document.optLong("updated"); }
    synchronized long created() { return document.optLong("created"); }
    synchronized File dump() { return new File(document.optString("dump")); }
    synchronized File work() { return new File(document.optString("work")); }
    synchronized File pack() { return new File(document.optString("pack")); }
    synchronized boolean codeOnly() { return document.optBoolean("code_only"); }
    /** Marks a job that builds code only: split and shaders then count as done. */
    synchronized void codeOnly(boolean value) {
        try {
            document.put("code_only", value);
            // Passing false only clears the flag; split and shaders keep whatever state they have.
            if (value) for (String step : STEPS)
                if (step.equals("split") || step.equals("shaders"))
                    stepState(step, "done");
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    synchronized File shaderCache() {
        String seeded = document.optString("shader_cache", "");
        // A missing or empty value means the job's own lib folder next to job.json.
        return seeded.isEmpty() ? new File(dir(), "lib") : new File(seeded);
    }

    /** A folder that does not exist yet or is empty. */
    static boolean isNew(File pack) {
        // list() is null for a path that is not a folder or cannot be read, so an existing plain
        // file counts as not new.
        String[] names = pack.list();
        return !pack.exists() || names != null && names.length == 0;
    }

    /** Whether the pack folder was new when this job took it and was not adopted. */
    synchronized boolean ownsPack() { return document.optBoolean("own_pack", false) && adopted().isEmpty(); }
    /** Sets the pack folder and whether it was new when given. */
    synchronized void pack(File pack) {
        try {
            // Ownership is judged again against the new folder.
            document.put("own_pack", isNew(pack));
            document.put("pack", pack.getPath());
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }
    File dir() { return file.getParentFile(); }
    // The pack folder this job was adopted from, "" for a job made fresh.
    synchronized String adopted() { return document.optString("adopted", ""); }
    synchronized void state(String state, String reason, String error) {
        // A null reason or error is stored as "".
        try { document.put("state", state).put("reason", reason == null ? "" : reason)
                .put("error", error == null ? "" : error);
            // Details belong to the previous state and go with it.
            document.remove("reason_detail");
            document.remove("go_on");
            document.remove("error_detail");
            document.remove("fix");
            document.remove("fail_apk"); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Sets the failed state with the failure's text, detail and offered fix. */
    synchronized void fail(PrepareText.Failure failure) {
        // state() clears error_detail, fix and fail_apk, so it has to run before the details are
        // stored here, and failApk has to be called after fail or its stamp is lost.
        state("failed", null, failure.text);
        try {
            document.put("error_detail", failure.detail).put("fix", failure.fix);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Stamps a failure with the install time of the APK that failed. */
    synchronized void failApk(long installedAt) {
        try { document.put("fail_apk", installedAt); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** True while the job failed asking for an update and the stamp is {@code installedAt}'s. */
    synchronized boolean brokenApk(long installedAt) {
        // A job without a stamp reads -1 here.
        return "failed".equals(state()) && "update".equals(fix())
                && document.optLong("fail_apk", -1) == installedAt;
    }

    static long installed(Context context) {
        // lastUpdateTime is in milliseconds. Any failure of the lookup gives -1.
        try { return context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).lastUpdateTime; }
        catch (Exception e) { return -1; }
    }

    /** The fix a failure offers, "retry" when none is stored. */
    synchronized String fix() { return document.optString("fix", "retry"); }

    /** Text the user may paste into a report: the failure's detail, then the game and
     *  the paths involved. */
    synchronized String errorDetail() {
        // The failure text appears only in the failed state; otherwise only the game and paths are
        // listed.
        String detail = "failed".equals(state())
                ? PrepareText.failedDetail(error(), document.optString("error_detail"),
                        document.has("fix"))
                : "";
        return (detail.isEmpty() ? "" : detail + "\n\n")
                + "Game: " + name() + " (" + titleId() + "), "
                + Profile.versionName(version())
                + (tryAnyway() ? ", Try anyway" : "")
                + "\nDump: " + dump()
                + "\nPack: " + pack()
                + "\nWorking files: " + dir()
                + "\nLogs: " + new File(dir(), "logs");
    }

    /** The user's decision to build a version that was not tested. */
    synchronized boolean tryAnyway() { return document.optBoolean("try_anyway", false); }
    synchronized void tryAnyway(boolean enabled) {
        try { document.put("try_anyway", enabled); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
    synchronized long[] shadersMissing() {
        JSONArray array = document.optJSONArray("shaders_missing");
        // Stored as [missing, total]; {0, 0} when never set.
        return array == null ? new long[]{0, 0} : new long[]{array.optLong(0), array.optLong(1)};
    }
    synchronized void shadersMissing(long missing, long total) {
        try { document.put("shaders_missing", new JSONArray().put(missing).put(total)); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** More about the pause reason, and whether the job may go on by itself. */
    synchronized void reasonDetail(String detail, boolean canGoOn) {
        try { document.put("reason_detail", detail).put("go_on", canGoOn); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
    synchronized String reasonDetail() { return document.optString("reason_detail"); }
    /** Whether a paused job may go on by itself. */
    synchronized boolean canGoOn() {
        return "paused".equals(state()) && document.optBoolean("go_on", false);
    }

    /**
     * This only reads and never adds a record; stepForWrite adds the missing ones.
     */
    private JSONObject step(String step) {
        JSONObject steps = document.optJSONObject("steps");
        JSONObject found = steps != null ? steps.optJSONObject(step) : null;
        // Never null: an unknown step reads as an empty record.
        return found != null ? found : new JSONObject();
    }

    synchronized String stepState(String step) { return step(step).optString("state", "pending"); }
    synchronized void stepState(String step, String state) {
        try {
            JSONObject record = stepForWrite(step).put("state", state);
            if (state.equals("running")) {
                // A note from an earlier start must not outlive it.
                document.put("step", step);
                record.remove("note");
                record.remove("note_at");
                // The time a silent stretch is measured from.
                record.put("seen", System.currentTimeMillis());
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Counts a start of the step and returns how many starts have not ended. */
    synchronized int start(String step) {
        try {
            JSONObject record = stepForWrite(step);
            // The count is kept in the record, so it survives a restart. A result above 1 means an
            // earlier start never reached ended().
            int count = record.optInt("starts", 0) + 1;
            record.put("starts", count);
            return count;
        }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
    synchronized void ended(String step) {
        try { stepForWrite(step).put("starts", 0); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
    /** Clears the start count of every step. */
    synchronized void endedAll() { for (String step : STEPS) ended(step); }
    void stepProgress(String step, long done, long total, String stage) {
        synchronized (this) {
            try {
                long now = System.currentTimeMillis();
                JSONObject record = stepForWrite(step).put("done", done).put("total", total)
                        .put("stage", stage == null ? "" : stage)
                        .put("progress_at", now)
                        .put("seen", now);
                // Only the shaders step gets an ETA. shadersEta changes the rate fields, so it has
                // to run under this lock. Those fields are not in the record and start over with
                // each process.
                if (step.equals(STEPS[SHADERS]))
                    record.put("eta", shadersEta(done, total, stage));
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }
    /** A message about the step, kept beside it with its time. */
    synchronized void stepNote(String step, String note) {
        try {
            long now = System.currentTimeMillis();
            stepForWrite(step).put("note", note).put("note_at", now)
                    .put("seen", now);
        }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }
    /** The note of one step, "" once progress was reported after it. */
    private String note(int i) {
        JSONObject record = step(STEPS[i]);
        String note = record.optString("note");
        // A note is hidden once progress is stamped later than it. Progress with the same
        // millisecond keeps it.
        return (note.isEmpty() || record.optLong("progress_at") > record.optLong("note_at"))
                ? "" : note;
    }
    /** How long the current step has been silent, as text, while the job runs. */
    synchronized String quietText() {
        if (!"running".equals(state())) return "";
        long at = step(STEPS[current()]).optLong("seen");
        // A step never seen gives no text.
        if (at <= 0) return "";
        return PrepareText.quietText((System.currentTimeMillis() - at) / 1000);
    }

    /** Seconds the shaders left will take while they are translated, from the rate
     *  measured since the translation started; -1 while there is no measure yet. */
    private long shadersEta(long done, long total, String stage) {
        // Any stage other than "translate", or an unknown total, drops the baseline, so a later
        // translate stage measures afresh.
        if (!"translate".equals(stage) || total <= 0) { rateStartDone = -1; return -1; }
        long now = System.nanoTime();
        // The baseline restarts when there is none yet or when done goes backwards, as on a new
        // run of the translation.
        if (rateStartDone < 0 || done < rateStartDone) {   // a fresh start of the measure.
            rateStartNanos = now; rateStartDone = done; return -1;
        }
        long translated = done - rateStartDone;
        long elapsedNanos = now - rateStartNanos;
        // Wait for at least 32 shaders and 15 s before giving a number.
        if (translated < 32 || elapsedNanos < 15_000_000_000L) return -1;
        // Remaining time is the shaders left times seconds per shader. For example, 200 translated
        // in 40 s with 1,000 left gives 1000 * 40 / 200 = 200 s.
        return Math.max(0L, Math.round((total - done) * (elapsedNanos / 1e9) / translated));
    }
    private long rateStartNanos;
    private long rateStartDone = -1;

    private JSONObject stepForWrite(String step) throws JSONException {
        JSONObject steps = document.optJSONObject("steps");
        // Missing containers are created, so writers never fail on an old or partial record.
        if (steps == null) { steps = new JSONObject(); document.put("steps", steps); }
        JSONObject record = steps.optJSONObject(step);
        if (record == null) {
            record = new JSONObject().put("state", "pending").put("done", 0)
                    .put("total", 0).put("stage", "");
            steps.put(step, record);
        }
        return record;
    }

    // --- the built modules --------------------------------------------
    // A record without the key or with no names reads as "main".

    synchronized List<String> codeModules() {
        JSONArray array = document.optJSONArray("code_modules");
        List<String> out = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++)
                if (!array.optString(i).isEmpty()) out.add(array.optString(i));
        // With no names, or only empty ones, the list is ["main"].
        if (out.isEmpty()) out.add("main");
        return out;
    }

    synchronized void codeModules(List<String> names) {
        try { document.put("code_modules", new JSONArray(names)); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Sets finished steps whose outputs are gone back to pending, together with the
     *  steps Outputs.redo names from them, and returns the names of those steps. */
    synchronized List<String> dropMissing() {
        int total = STEPS.length;
        boolean[] done = new boolean[total];
        boolean[] intact = new boolean[total];
        for (int i = 0; i < total; i++) {
            done[i] = "done".equals(stepState(STEPS[i]));
            // Only rewrite and shaders are checked against the disk; the other steps count as
            // intact.
            intact[i] = true;   // no artifact to lose.
        }
        intact[REWRITE] = Outputs.codeComplete(pack(), codeModules());
        // A code-only job has no shader library to lose.
        intact[SHADERS] = codeOnly()
                || Outputs.libraryComplete(shaderCache(), "19662e4c4a25");
        boolean[] redo = Outputs.redo(done, intact, USES);
        List<String> dropped = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            if (!redo[i]) continue;
            try {
                // The record is replaced whole, dropping starts, notes and the ETA. The job's own
                // state is left untouched.
                document.getJSONObject("steps")
                        .put(STEPS[i], new JSONObject().put("state", "pending")
                                .put("done", 0).put("total", 0).put("stage", ""));
                // Dropping shaders also drops a seeded cache, so the job translates into its own
                // lib again.
                if (i == SHADERS) document.remove("shader_cache");   // back to the job's own cache.
                dropped.add(STEPS[i]);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        return dropped;
    }

    /** Whether a paused or failed job stands at split or shaders and may go on as code only. */
    synchronized boolean canSkipShaders() {
        // A job already code only, or one that is running, pending or done, cannot switch.
        if (codeOnly() || (!"paused".equals(state()) && !"failed".equals(state())))
            return false;
        int next = next();
        return next >= 0 && (STEPS[next].equals("split") || STEPS[next].equals("shaders"));
    }

    /** The first step that is not done yet; -1 when everything is done. */
    synchronized int next() {
        for (int i = 0; i < STEPS.length; i++)
            if (!"done".equals(stepState(STEPS[i]))) return i;
        return -1;
    }

    // --- the overall progress for the progress line -------------------------------
    // In code-only mode split and shaders do not count.

    /** The step the progress line names: the stored step while it runs, else the next
     *  one that is not done. */
    synchronized int current() {
        int index = Arrays.asList(STEPS).indexOf(document.optString("step"));
        int next = next();
        // With every step done, the last step (pack) is named.
        if (next < 0) return STEPS.length - 1;
        // The stored step wins only while it is still running.
        return index >= 0 && "running".equals(stepState(STEPS[index])) ? index : next;
    }

    /** Overall progress 0..1. Each step counts by its own progress weighted by {@link #WEIGHT}. */
    synchronized double overall() {
        double done = 0, total = 0;
        for (int i = 0; i < STEPS.length; i++) {
            // Code only, the weight is 1 + 5 + 4 = 10 instead of 100. Identify, rewrite and pack
            // always count, so total is never zero.
            if (codeOnly() && (i == SHADERS || STEPS[i].equals("split"))) continue;
            total += WEIGHT[i];
            JSONObject step = step(STEPS[i]);
            if ("done".equals(step.optString("state"))) {
                done += WEIGHT[i];
            // While shaders are being kept the step's counts do not count as progress.
            } else if (step.optLong("total") > 0 && !(i == SHADERS && keeping())) {
                // A fraction above 1 is capped, so a step never counts for more than its weight.
                double fraction = Math.min(1.0, (double) step.optLong("done")
                        / (double) step.optLong("total"));
                done += WEIGHT[i] * fraction;
            }
        }
        return done / total;
    }

    synchronized long stepDone(int i) { return step(STEPS[i]).optLong("done"); }
    synchronized long stepTotal(int i) { return step(STEPS[i]).optLong("total"); }

    /** The shader count, e.g. {@code 1,519 of 10,048 \u00b7 8,529 left \u00b7 about 6 min left}. */
    synchronized String shadersCountText() {
        String eta = etaText(shadersEta());
        return String.format(Locale.getDefault(), "%,d of %,d \u00b7 %,d left",
                shadersDone(), shadersTotal(), shadersLeft()) + (eta.isEmpty() ? ""
                        : " \u00b7 " + eta);
    }

    synchronized long shadersDone() {
        // A finished step reports its total as done, whatever count it last stored.
        return "done".equals(stepState(STEPS[SHADERS])) ? shadersTotal()
                : stepDone(SHADERS);
    }
    synchronized long shadersTotal() {
        long seen = stepTotal(SHADERS);
        Profile profile = Profile.of(titleId());
        // Before the step reports, the title's known shader count stands in.
        if (seen <= 1 && step(STEPS[SHADERS]).optString("stage").isEmpty())
            return profile != null ? profile.shaderTotal : 0;
        return seen;
    }
    synchronized boolean keeping() {
        return "keep".equals(step(STEPS[SHADERS]).optString("stage"))
                && !"done".equals(stepState(STEPS[SHADERS]));
    }
    synchronized long shadersLeft() { return Math.max(0, shadersTotal() - shadersDone()); }
    /** How many of the title's shaders this run does not translate: its known count
     *  less the step's total. */
    synchronized long shadersKept() {
        if (keeping()) return 0;
        Profile profile = Profile.of(titleId());
        long misses = stepTotal(SHADERS);
        // 0 until the step reports a stage. For example, a title known with 10,048 shaders and a
        // step total of 1,519 gives 8,529 kept.
        return profile == null || step(STEPS[SHADERS]).optString("stage").isEmpty()
                ? 0 : Math.max(0, profile.shaderTotal - misses);
    }
    /** The stored shader estimate in seconds while the job runs, else -1. */
    synchronized long shadersEta() {
        return "running".equals(state()) ? step(STEPS[SHADERS]).optLong("eta", -1) : -1;
    }

    /** "about 6 min left" from seconds; "" for a negative value. */
    static String etaText(long seconds) {
        if (seconds < 0) return "";
        // Under a minute gives fixed text, with no count.
        if (seconds < 60) return Tx.s(R.string.prepare_under_a_minute_left);
        // Minutes round up: 61 s gives 2 min, and 3,599 s gives 60 min, shown as "about 1 h 00 min
        // left".
        long minutes = (seconds + 59) / 60;
        return minutes < 60 ? "about " + minutes + " min left"
                : String.format(java.util.Locale.getDefault(),
                        "about %d h %02d min left", minutes / 60, minutes % 60);
    }

    synchronized String shadersStepText() {
        long done = shadersDone(), total = shadersTotal(),
                kept = shadersKept(), left = shadersLeft();
        String eta = etaText(shadersEta());
        // Nothing to translate: every shader is kept or the step is done.
        if (total == 0 && (kept > 0 || "done".equals(stepState(STEPS[SHADERS]))))
            return Tx.s(R.string.prepare_shaders_up_to_date_nothing_3);
        if (kept > 0) {
            String line = String.format(java.util.Locale.getDefault(),
                    "Translating %,d new shaders (the other %,d are reused)", total, kept);
            if (done > 0) line += String.format(java.util.Locale.getDefault(),
                    ": %,d of %,d \u00b7 %,d left", done, total, left);
            return eta.isEmpty() ? line : line + " \u00b7 " + eta;
        }
        return stepText(SHADERS) + ": " + shadersCountText();
    }

    /** The second line under the bar: overall percent and the shader counts. */
    synchronized String detailText() {
        if (keeping()) return PrepareText.progressLine(
                Math.round(overall() * 100), false, 0, 0, "", 0);
        boolean working = !"done".equals(stepState(STEPS[SHADERS]))
                && !step(STEPS[SHADERS]).optString("stage").isEmpty();
        return PrepareText.progressLine(Math.round(overall() * 100),
                working, shadersDone(), shadersTotal(),
                etaText(shadersEta()), shadersKept());
    }

    /** The line for the current step. */
    synchronized String stepText() {
        int step = current();
        String note = note(step);
        if (step == SHADERS) {
            JSONObject shader = step(STEPS[step]);
            String stage = shader.optString("stage");
            if (!note.isEmpty()) {
                // In these stages the note stands alone as the whole line.
                if (stage.equals("library") || stage.equals("check")
                        || stage.equals("done"))
                    return PrepareText.capital(note);
                return PrepareText.withNote(stepText(step), note, "");
            }
            if (stage.equals("library") || stage.equals("done"))
                return "Writing the shader library";
            if (stage.equals("check"))
                return "Checking the shader library";
            if (keeping()) return PrepareText.keepText(
                    stepDone(step), stepTotal(step));
            return shadersStepText();
        }
        if (step == REWRITE) {
            long done = stepDone(step), total = stepTotal(step);
            String stage = step(STEPS[step]).optString("stage");
            // The rewrite note is read directly rather than through note(), so it stays shown
            // after later progress.
            String storedNote = step(STEPS[step]).optString("note");
            String text = storedNote.isEmpty() ? stepText(step) + " (a few minutes)"
                    : PrepareText.withNote(stepText(step), storedNote, "");
            // A percentage only during the "code" stage.
            return stage.equals("code") && total > 0
                    ? text + " (" + Math.min(100, done * 100 / total) + " %)" : text;
        }
        if (!note.isEmpty()) return PrepareText.withNote(stepText(step), note, "");
        long done = stepDone(step), total = stepTotal(step);
        String stage = step(STEPS[step]).optString("stage");
        String storedNote = step(STEPS[step]).optString("note");
        // This is reached only with a note that note() hid because progress came after it. The
        // note is then shown together with the counts.
        if (!storedNote.isEmpty()) return PrepareText.withNote(stepText(step), storedNote,
                PrepareText.countText(STEPS[step].equals("split"), done, total, stage));
        return PrepareText.stepCountText(
                stepText(step), STEPS[step].equals("split"), done, total, stage);
    }

    /** The job's status as a sentence.
     *  @param live whether a worker is running the job right now; a running job
     *         without one was interrupted. */
    synchronized String statusText(boolean live) {
        switch (state()) {
            case "running":
                // current() is zero-based; the text counts from 1.
                return live ? stepText() + " (" + ("step " + (current() + 1) + " of "
                        + STEPS.length) + ")" + quietText() + "."
                        : "Interrupted at " + stepText() + Tx.s(R.string.prepare_tap_resume_to_go_on);
            case "paused":
                return "Paused: " + reasonText(reason()) + ". " + stepText() + "."
                        + (reasonDetail().isEmpty() ? "" : "\n" + capital(reasonDetail()) + ".")
                        + (canGoOn() && live
                                ? Tx.s(R.string.prepare_nif_the_phone_is_not) : "");
            case "done": return codeOnly() ? PrepareText.READY_CODE_ONLY() : Tx.s(R.string.prepare_ready_to_play_2);
            case "failed": return PrepareText.failedText(
                    stepText(current()), error(), document.has("fix"));
            case "pending": return "Not started yet.";
            // A state not listed is shown as it is stored.
            default: return state();
        }
    }

    private static String capital(String text) {
        // Locale.ROOT keeps the case mapping independent of the device language.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(
                java.util.Locale.ROOT) + text.substring(1);
    }

    static String reasonText(String reason) {
        switch (reason) {
            case "battery": return "battery below 20 %: plug in the charger to go on";
            case "thermal": return "the phone reports it is too hot: it goes on when it has cooled";
            case "timeout": return "Android's daily limit for background work: open the app and tap Resume";
            case "apk": return "the app was updated with other shader tools: the shaders are translated again";
            case "user": return "by you";
            case "refused": return "Android did not let it start in the background: open the app and tap Resume";
            // An unknown reason is shown as stored, and an empty one as "stopped".
            default: return reason.isEmpty() ? "stopped" : reason;
        }
    }

    /** Where the split scan for this title lives. */
    synchronized File splitScan(Context context) {
        // One scan folder per title, shared by every job of that title.
        return new File(context.getNoBackupFilesDir(), "split.scan/" + titleId());
    }

    /** The folder with the game's results. */
    synchronized File results(Context context) {
        return Outputs.results(dir(), context.getNoBackupFilesDir(), titleId());
    }

    /** Deletes every result folder of this job. */
    synchronized void deleteResults(Context context) {
        for (File folder : Outputs.resultFolders(dir(), context.getNoBackupFilesDir(), titleId()))
            deleteTree(folder);
    }

    static void deleteTree(File path) {
        Outputs.deleteTree(path);
    }

    // The job file last remembered in the preferences, null when none.

    static File remembered(Context context) {
        String path = Prefs.open(context, "ondevice").getString("job", null);
        return path == null ? null : new File(path);
    }

    static void remember(Context context, File job) {
        Prefs.open(context, "ondevice").edit()
                .putString("job", job == null ? null : job.getPath()).commit();
    }
}
