/*
 * Robolectric tests of the Home screen as the launcher starts it, plus static helpers that
 * FrontendLaunchTest imports: ID, dump, await, text, find and dialogText. dump writes a dump
 * folder with an optional finished pack, await polls while draining the main looper, and the view
 * helpers read visible text. Tests add a dump through an adb extra that only works while adb
 * control is on, refuse a folder that is no dump and an NSP whose content is NCA files, start
 * GameActivity from Play, and show the exit dialog from a run record. They also check the
 * shader-update status line, the warning for an old shader library, and the first-run note shown
 * once.
 */
package dev.daltavik.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The Home screen as the launcher starts it: adding, playing, the exit report. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class MainActivityTest {
    /**
     * Same title id as Pages.AOI, which the dumps, packs and profile lookups all use.
     */
    static final String ID = Pages.AOI;

    private final Context app = RuntimeEnvironment.getApplication();

    /** What a phone has: a shared storage (all-files access is asked about it), and the pack
     *  service bound only while it runs (it runs no job here). */
    @Before
    public void phone() {
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, PackService.class));
    }

    /** A dump folder in the app's storage: base/exefs with the title's main.npdm, a RomFS file, and
     *  (when asked) a finished pack with this version's shader library in android-pack/. */
    static File dump(String name, boolean pack) throws Exception {
        // Dumps live under the app root's games folder, named after the game, which the card then
        // shows.
        File root = new File(AppStorage.root(RuntimeEnvironment.getApplication()), "games/" + name);
        File exefs = new File(root, "base/exefs");
        exefs.mkdirs();
        // The npdm comes from Pages for AOI read as hex, and this is where adding finds the title
        // id.
        Files.write(new File(exefs, "main.npdm").toPath(), Pages.npdm(Long.parseUnsignedLong(Pages.AOI, 16)));
        Files.write(new File(exefs, "main").toPath(), new byte[0x100]);
        new File(root, "base/romfs").mkdirs();
        Files.write(new File(root, "base/romfs/data.bin").toPath(), new byte[16]);
        if (pack) {
            File p = new File(root, "android-pack");
            // The same versioned folder is deleted in
            // shadersMadeBeforeVersionedUpdatesAskForOneMore to leave a pack without it.
            new File(p, "shaders/v-19662e4c4a25").mkdirs();
            Files.writeString(new File(p, "pack.tsv").toPath(), "format\t1\ntarget\tandroid\ntitle_id\t" + ID
                    + "\nname\t" + name + "\nversion\t0\nromfs\tbase/romfs\nmodules\tmain\n");
            Files.write(new File(p, "main.patched.bin").toPath(), new byte[8]);
            Files.write(new File(p, "main.android.key").toPath(), new byte[8]);
            Files.write(new File(p, "shaders/v-19662e4c4a25/dmsh_vk.lib").toPath(), new byte[128]);
            // The inputs line copies the profile's shaderInputs, so the library matches what the
            // profile expects.
            Files.writeString(new File(p, "shaders/v-19662e4c4a25/inputs.tsv").toPath(),
                    "inputs\t" + Profile.of(ID).shaderInputs + "\n");
        }
        return root;
    }

    /**
     * Up to 200 rounds: drain the main looper, ask the supplier, sleep 20 ms. The first value that
     * is neither null nor Boolean.FALSE is returned, so the helper serves both "find a view" and
     * "condition holds". After the last round it asks once more and returns that value even if
     * null or false, so the caller's assertion fails.
     */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T got = what.get();
            if (got != null && !Boolean.FALSE.equals(got)) return got;
            Thread.sleep(20);
        }
        return what.get();
    }

    static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    /**
     * Skips invisible views and their children. Every visible TextView, Buttons included, adds its
     * text and a newline, in depth-first order.
     */
    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t) b.append(t.getText()).append('\n');
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), b);
    }

    static View find(View v, String text) {
        // Exact match on the whole text, and isShown requires every ancestor to be visible too.
        if (v instanceof TextView t && t.getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View hit = find(g.getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or the latest one was dismissed, so contains checks
        // on it simply fail.
        return d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
    }

    private MainActivity home(Intent in) {
        return Robolectric.buildActivity(MainActivity.class, in).setup().get();
    }

    private Intent adb(String key, String value) {
        // An intent to Home with one string extra, as an adb start command would send it.
        return new Intent(app, MainActivity.class).putExtra(key, value);
    }

    @Test
    public void addsDumpFolderAndShowsItsCard() throws Exception {
        File d = dump("Folder Game", true);
        // adb control must be on, or the add_game extra is refused, as the next test shows.
        Prefs.adbControl(app, true);
        MainActivity a = home(adb("add_game", d.getPath()));
        View root = a.getWindow().getDecorView();
        assertNotNull(await(() -> find(root, "Folder Game")));
        Game g = Game.load(app).get(0);
        // The title id is read from the dump's npdm, and the pack is found beside it.
        assertEquals(ID, g.titleId);
        assertEquals(new File(d, "android-pack").getPath(), g.packDir);
    }

    @Test
    public void adbExtraRefusedWhileAdbControlIsOff() throws Exception {
        File d = dump("Refused Game", true);
        home(adb("add_game", d.getPath()));
        assertTrue(await(() -> dialogText().contains(Tx.s(R.string.settings_adb_control_warning))));
        // Gives any add that might still run time to finish before checking that nothing was
        // listed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Game.load(app).isEmpty());
    }

    @Test
    public void playStartsTheGameScreenWithItsExtras() throws Exception {
        File d = dump("Play Game", true);
        Game.put(app, new Game(ID, "Play Game", d.getPath(), new File(d, "android-pack").getPath()));
        MainActivity a = home(new Intent(app, MainActivity.class));
        View play = find(a.getWindow().getDecorView(), Tx.s(R.string.common_play));
        assertNotNull(play);
        play.performClick();
        Intent started = await(() -> shadowOf(a).getNextStartedActivity());
        assertNotNull(started);
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(ID, started.getStringExtra("title_id"));
        assertEquals("Play Game", started.getStringExtra("name"));
        assertEquals(d.getPath(), started.getStringExtra("game"));
        assertEquals(new File(d, "android-pack").getPath(), started.getStringExtra("pack"));
        // Playing records a last-used value above zero on the game.
        assertTrue(Game.load(app).get(0).used > 0);
    }

    @Test
    public void exitDialogAfterARunThatEnded() throws Exception {
        File log = new File(LogProvider.dir(app), "run-1.log");
        Files.writeString(log.toPath(), "start\nFATAL EXCEPTION: main\n");
        // A run record of key=value lines, started a minute ago, with state java and the name of a
        // log containing a fatal exception.
        Files.writeString(ExitWatch.record(app).toPath(), "v=1\ntitle=" + ID + "\nname=Crash Game\npid=999999\nstart="
                + (System.currentTimeMillis() - 60_000) + "\nstate=java\nlog=" + log.getName() + "\n");
        MainActivity a = home(new Intent(app, MainActivity.class));
        assertTrue(await(() -> dialogText().contains(ExitNotice.TITLE())));
        View share = await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                Tx.s(R.string.common_share_log)));
        share.performClick();
        Intent chooser = await(() -> shadowOf(a).getNextStartedActivity());
        // Share goes through a chooser, whose wrapped SEND intent carries the streams.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The log and the digest card the report wrote beside it.
        assertEquals(java.util.List.of(LogProvider.uri(log), LogProvider.uri(ExitWatch.digestOf(log))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        // Showing the dialog adds a "shown" key to the record.
        assertTrue(ExitWatch.read(app).containsKey("shown"));
        // The app that receives it reads the log through LogProvider.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(LogProvider.uri(log))) {
            assertEquals(Files.readString(log.toPath()), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void refusesAFolderThatIsNoDumpAndARefusedNsp() throws Exception {
        Prefs.adbControl(app, true);
        File empty = new File(AppStorage.root(app), "games/Nothing");
        empty.mkdirs();
        home(adb("add_game", empty.getPath()));
        assertTrue(await(() -> dialogText().contains("is not a dump folder")));
        // A console NSP (its content still in NCA files) is refused with the plain sentence.
        File nsp = new File(AppStorage.root(app), "games/console.nsp");
        // The name ends in .nca, which the refusal sentence calls NCA files.
        byte[] name = "0123456789abcdef0123456789abcdef.nca\0".getBytes(StandardCharsets.US_ASCII);
        // Little-endian buffer: a 16-byte header, a 24-byte entry, the NUL-ended name, then 300
        // zero bytes, matching the 300 written in the entry.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16 + 24 + name.length + 300)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("PFS0".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(name.length).putInt(0);
        b.putLong(0).putLong(300).putInt(0).putInt(0).put(name);
        Files.write(nsp.toPath(), b.array());
        home(adb("add_game", nsp.getPath()));
        assertTrue(await(() -> dialogText().contains(Tx.s(R.string.home_cannot_use_this_nsp))
                && dialogText().contains("NCA files")));
        assertTrue(Game.load(app).isEmpty());
    }

    /** A listed game with its pack beside the dump, on the list. */
    private Game listed(String name) throws Exception {
        File d = dump(name, true);
        return Game.put(app, new Game(ID, name, d.getPath(), new File(d, "android-pack").getPath()));
    }

    @Test
    public void aGameThatPlaysWhileItsShadersUpdateSaysReadyAndHowFar() throws Exception {
        // A listed game whose pack is playable, with its shader library in place.
        Game g = listed("Update Game");
        // A shader update of the playable pack, paused by the user partway through, as its job file says.
        File job = new File(AppStorage.root(app), "job.json");
        // Job file: format 2, paused by the user, the first three steps done, and the shaders step
        // paused at 1234 of 5000.
        Files.writeString(job.toPath(), "{\"format\":2,\"title_id\":\"" + ID + "\",\"dump\":\"" + g.gameDir
                + "\",\"pack\":\"" + g.packDir + "\",\"state\":\"paused\",\"reason\":\"user\",\"steps\":{"
                + "\"identify\":{\"state\":\"done\"},\"rewrite\":{\"state\":\"done\"},\"split\":{\"state\":\"done\"},"
                + "\"shaders\":{\"state\":\"paused\",\"done\":1234,\"total\":5000,\"stage\":\"translate\"}}}");
        Job.remember(app, job);
        MainActivity a = home(new Intent(app, MainActivity.class));
        // The card shows the counts with thousands separators, 1234 as 1,234 and 5000 as 5,000.
        assertNotNull(await(() -> find(a.getWindow().getDecorView(), "Ready · shader update paused 1,234 / 5,000")));
    }

    @Test
    public void shadersMadeBeforeVersionedUpdatesAskForOneMore() throws Exception {
        Game g = listed("Old Game");
        File shaders = new File(g.packDir, "shaders");
        // Removes the versioned library, so only the old one written below is left.
        Job.deleteTree(new File(shaders, "v-19662e4c4a25"));
        // The only library is an old one: its header names the game and no ABI.
        java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(128).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .putInt(ShaderLibs.MAGIC).putInt(ShaderLibs.VERSION).put(40, ID.getBytes(StandardCharsets.US_ASCII));
        new File(shaders, "v-0").mkdirs();
        Files.write(new File(shaders, "v-0/dmsh_vk.lib").toPath(), h.array());
        MainActivity a = home(new Intent(app, MainActivity.class));
        View line = find(a.getWindow().getDecorView(), Tx.s(R.string.home_ready_shaders_need_one_update));
        assertNotNull(line);
        ((View) line.getParent()).performLongClick();
        android.app.AlertDialog sheet = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(sheet).clickOnItem(java.util.Arrays.asList(shadowOf(sheet).getItems())
                .indexOf(Tx.s(R.string.home_shaders_need_one_update)));
        assertTrue(dialogText().contains(ShaderLibs.LEGACY_WARNING));
    }

    @Test
    public void firstStartOfAGameThatBuildsShadersAsItPlaysSaysWhatToExpectOnce() throws Exception {
        Game g = listed("Layer Game");
        // With no shaders folder at all, Play first shows the note for games that build shaders as
        // they play.
        Job.deleteTree(new File(g.packDir, "shaders"));
        MainActivity a = home(new Intent(app, MainActivity.class));
        find(a.getWindow().getDecorView(), Tx.s(R.string.common_play)).performClick();
        assertTrue(await(() -> dialogText().contains(PrepareText.LAYER_FIRST_RUN())));
        // The note's own Play button is what starts the game.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Tx.s(R.string.common_play)).performClick();
        assertNotNull(await(() -> shadowOf(a).getNextStartedActivity()));
        // The next start goes straight to the game.
        ShadowDialog.reset();
        find(a.getWindow().getDecorView(), Tx.s(R.string.common_play)).performClick();
        assertNotNull(await(() -> shadowOf(a).getNextStartedActivity()));
        assertEquals("", dialogText());
    }
}
