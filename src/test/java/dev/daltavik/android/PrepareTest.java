/*
 * Runs the on-device preparation of a game end to end under Robolectric. The panel's dialog saves
 * a Job, PackService works through its steps, and the tests read the job file to follow each
 * state. An env.txt in the job folder sets how fast the translation runs and which tool fails, so
 * one test fails a step, retries and goes on from it, and another pauses mid-step and resumes.
 * until keeps the main looper and worker threads moving while it polls, and await also waits for
 * the service's worker to end before a result is used. dump writes a game dump with NSO headers
 * carrying build ids, a main.npdm and one RomFS file.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Preparing a game on the phone: the panel, PackService and the pack runner stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrepareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void prepareFromThePanelRunsAllStepsToDone() throws Exception {
        // The service and storage are set up before the activity, so the activity's bind to
        // PackService reaches this instance.
        ServiceController<PackService> service = phone(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dump = dump();
        Ondevice.prepare(main, dump, false);
        // The prepare dialog opens asynchronously; it is recognised by the text of its positive
        // button.
        AlertDialog ask = until(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && Tx.s(R.string.common_prepare).contentEquals(
                    d.getButton(AlertDialog.BUTTON_POSITIVE).getText()) ? d : null;
        });
        // "Also build the shaders now": all five steps.
        toggle(ask.getWindow().getDecorView()).setChecked(true);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The job file exists only once the click has saved it; a read that fails meanwhile counts
        // as not yet.
        Job job = until(() -> { try { return Job.read(Job.remembered(app)); } catch (Exception e) { return null; } });
        // No tool fails, and the translation runs at the fast rate.
        knobs(job, "");
        // Robolectric records started services without running them, so the start intent is taken
        // from that queue and delivered by hand to the service built in phone.
        Intent start = until(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i != null && PackService.ACTION_START.equals(i.getAction()) ? i : null;
        });
        service.withIntent(start).startCommand(0, 1);

        // next() is -1 once no step is left to run.
        Job done = await(job, "done");
        assertEquals(-1, done.next());
        // The ready notification is expected under id 1, with the game's name in its title.
        Notification note = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(Tx.s(R.string.prepare_name_is_ready_title, done.name()),
                note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Tx.s(R.string.prepare_ready_to_play_2), Ondevice.progressLine());
        // The game is listed with code this app's tools made, and Play on its card runs it on the
        // host from the prepared pack.
        assertEquals(done.pack().getPath(), Game.load(app).get(0).packDir);
        assertEquals(Boolean.TRUE, PackCheck.code(app, Pack.read(done.pack()), dump));
        Pages.play(main);
        assertEquals(done.pack().getPath(), ShadowNative.cwd);
        assertTrue(String.join(" ", ShadowNative.args).contains("--shaders " + Pack.libraryOf(done.pack())));
        // Ends the run that Play started.
        Pages.endRun();
    }

    @Test
    public void aFailedStepFailsTheJobAndRetryGoesOnFromIt() throws Exception {
        // A job built straight from the checked dump, without the panel; with pack_android.py set
        // to fail, the job stops at the rewrite step.
        Job job = Job.create(DumpCheck.check(dump(), false), new File(AppStorage.root(app), "pack"));
        job.save();
        knobs(job, "pack_android.py");
        Intent start = new Intent(app, PackService.class).setAction(PackService.ACTION_START)
                .putExtra(PackService.EXTRA_JOB, job.file.getPath());
        start(start);
        Job failed = await(job, "failed");
        assertEquals("rewrite", Job.STEPS[failed.next()]);
        // The stored error equals the text PrepareText builds from the rewrite step's name, the
        // number 1 and the tool's failure line.
        assertEquals(PrepareText.toolStopped(Job.stepText(Job.REWRITE), 1,
                "[RED] simulated failure (NX_FAKE_FAIL)", null).text, failed.error());

        // With the failure cleared, starting again with the same intent must go on from rewrite:
        // that step is seen done while the job is still running.
        knobs(job, "");
        ServiceController<PackService> retry = start(start);
        Job on = until(() -> {
            try { Job j = Job.read(job.file); return "done".equals(j.stepState("rewrite")) ? j : null; }
            catch (IOException e) { return null; }
        });
        assertEquals("running", on.state());
        // A pause sent from the notification to the running service must leave the job paused,
        // with its worker stopped.
        retry.withIntent(new Intent(app, PackService.class).setAction(PackService.ACTION_PAUSE)
                .putExtra(PackService.EXTRA_FROM, "notification")).startCommand(0, 2);
        await(job, "paused");
    }

    @Test
    public void aPauseKeepsTheJobAndResumeFinishesIt() throws Exception {
        // Code only, as a new job is while the layer builds the shaders: identify, rewrite, pack.
        Job job = Job.create(DumpCheck.check(dump(), false), new File(AppStorage.root(app), "pack"), true);
        job.save();
        knobs(job, "");
        Intent start = new Intent(app, PackService.class).setAction(PackService.ACTION_START)
                .putExtra(PackService.EXTRA_JOB, job.file.getPath());
        ServiceController<PackService> service = start(start);
        // Waits until rewrite reports a total, so the pause lands while that step is under way.
        until(() -> { try { return Job.read(job.file).stepTotal(Job.REWRITE) > 0 ? true : null; }
                      catch (IOException e) { return null; } });
        service.withIntent(new Intent(app, PackService.class).setAction(PackService.ACTION_PAUSE)
                .putExtra(PackService.EXTRA_FROM, "launcher")).startCommand(0, 2);
        Job paused = await(job, "paused");
        // A pause by the player records reason user and puts the interrupted step back to pending,
        // so the next start runs it again.
        assertEquals("user", paused.reason());
        assertEquals("pending", paused.stepState("rewrite"));

        // A new service given the same intent resumes and finishes the remaining steps.
        start(start);
        assertEquals(-1, await(job, "done").next());
    }

    /** The job's env.txt: a fast translation, and the tool that fails (none when empty). */
    static void knobs(Job job, String fail) throws IOException {
        // The whole file is rewritten on each call, so a later call with an empty name clears an
        // earlier failure.
        Files.write(new File(job.dir(), "env.txt").toPath(),
                ("NX_FAKE_RATE=1000000\nNX_FAKE_FAIL=" + fail + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Android starting the service with the intent. */
    /** The phone the pack jobs run on: the pack service the panel binds to (Robolectric hands
     *  it this one's messenger), the shared storage Environment.isExternalStorageManager looks
     *  at, and 8 GB free beside the dump. */
    static ServiceController<PackService> phone(Application app) {
        // Created once and reused: the binder handed to Robolectric comes from this instance's
        // onBind.
        ServiceController<PackService> service = Robolectric.buildService(PackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackService.class),
                service.get().onBind(null));
        ShadowEnvironment.addExternalDir("storage");
        // Registers 1 << 21 (2,097,152) blocks as total, free and available space at the app's
        // storage root.
        ShadowStatFs.registerStats(AppStorage.root(app), 1 << 21, 1 << 21, 1 << 21);
        return service;
    }

    private static ServiceController<PackService> start(Intent intent) {
        // Each call builds and creates a new service instance and delivers the intent with start
        // id 1.
        return Robolectric.buildService(PackService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the job file reads the state and the service's worker has ended. */
    static Job await(Job job, String state) throws Exception {
        return until(() -> {
            try {
                Job j = Job.read(job.file);
                // Requiring busy() to be false as well keeps a test from moving on while the
                // worker thread is still writing the job.
                return state.equals(j.state()) && !PackService.busy() ? j : null;
            } catch (IOException e) {
                return null;
            }
        });
    }

    /**
     * Lets the probes read files and throw checked exceptions inside a lambda.
     */
    interface Probe<T> { T get() throws Exception; }

    /** Lets the main looper and the workers run until the probe answers, at most 90 s. */
    static <T> T until(Probe<T> probe) throws Exception {
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; ) {
            // The main looper is advanced 50 ms and then the thread really sleeps 50 ms, so
            // background workers progress too; the first non-null answer ends the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T t = probe.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        // The 90 s wall-clock limit has passed without an answer.
        throw new AssertionError("timed out");
    }

    /**
     * Depth-first search of the view tree for the first CompoundButton, which is the dialog's
     * shader option here; gives null when there is none.
     */
    private static CompoundButton toggle(View v) {
        if (v instanceof CompoundButton) return (CompoundButton) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CompoundButton c = toggle(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    /** A dump of the profile's build 196608: its modules with their build ids, main.npdm, a RomFS file. */
    static File dump() throws IOException {
        // Lays the dump out under the app's storage root in the updates/<build>/exefs and romfs
        // shape. main.npdm comes from Pages.npdm, with Pages.AOI read as unsigned hex.
        File dump = new File(AppStorage.root(RuntimeEnvironment.getApplication()), "dump");
        File exefs = new File(dump, "updates/196608/exefs");
        nso(new File(exefs, "main"), "659cb288b5c5b2b49853add616c0d5bf");
        nso(new File(exefs, "subsdk0"), "2f1ad4154aecbb0c128030906af67685");
        nso(new File(exefs, "sdk"), "820cd7d096aac448693f504400cc2375");
        write(new File(exefs, "main.npdm"), Pages.npdm(Long.parseUnsignedLong(Pages.AOI, 16)));
        write(new File(dump, "updates/196608/romfs/data.bin"), new byte[16]);
        return dump;
    }

    private static void nso(File f, String buildId) throws IOException {
        // A 0x60-byte NSO header: the NSO0 magic at offset 0 and the build id bytes from offset
        // 0x40, with every other byte left zero.
        byte[] head = new byte[0x60];
        System.arraycopy("NSO0".getBytes(StandardCharsets.US_ASCII), 0, head, 0, 4);
        // Each hex pair becomes one byte, so a 32-character id fills the 16 bytes 0x40 to 0x4F. A
        // pair such as ff parses to 255 and casts to (byte) -1, which has the same bits.
        for (int i = 0; i < buildId.length() / 2; i++)
            head[0x40 + i] = (byte) Integer.parseInt(buildId.substring(2 * i, 2 * i + 2), 16);
        write(f, head);
    }

    private static void write(File f, byte[] data) throws IOException {
        // Creates any missing parent folders first, because Files.write does not.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }
}
