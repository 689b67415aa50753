package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** What the tests share: a dump's main.npdm, a listed game, the Home screen as the launcher starts it, taps and picks. */
final class Pages {
    static final String AOI = "04003F40232DE000";

    private Pages() {}

    /** A game on the list: its folder with a RomFS, and a finished pack beside it in the app. */
    static Game game() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File gameDir = new File(app.getExternalFilesDir(null), "games/aoi");
        new File(gameDir, "romfs").mkdirs();
        File pack = AppStorage.pack(app, AOI);
        pack.mkdirs();
        Files.write(new File(pack, "pack.tsv").toPath(), ("format\t1\ntarget\tandroid\ntitle_id\t" + AOI
                + "\nname\tAoI\nversion\t0\nromfs\tromfs\nmodules\tmain\n").getBytes(StandardCharsets.UTF_8));
        new FileOutputStream(new File(pack, "main.patched.bin")).close();
        new FileOutputStream(new File(pack, "main.android.key")).close();
        Game g = new Game(AOI, "Age of Imprisonment", gameDir.getPath(), pack.getPath());
        Game.save(app, List.of(g));
        return g;
    }

    /** A dump's main.npdm: META, its ACI0 at 0x80 naming this program id at 0x90. */
    static byte[] npdm(long id) {
        byte[] npdm = new byte[0xA0];
        System.arraycopy("META".getBytes(StandardCharsets.US_ASCII), 0, npdm, 0, 4);
        npdm[0x70] = (byte) 0x80;
        System.arraycopy("ACI0".getBytes(StandardCharsets.US_ASCII), 0, npdm, 0x80, 4);
        for (int i = 0; i < 8; i++) npdm[0x90 + i] = (byte) (id >>> (8 * i));
        return npdm;
    }

    /** Home, started as the launcher starts it; the preparing panel binds to the pack service. */
    static MainActivity home() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's shared storage, which Environment.isExternalStorageManager looks at.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PackService.class),
                Robolectric.buildService(PackService.class).create().get().onBind(null));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Home, then the game's page as a tap on its card opens it. */
    static MainActivity gamePage() throws IOException {
        game();
        MainActivity a = home();
        tap(a, "Age of Imprisonment");
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 20 s) for what a background thread makes, the main looper running meanwhile. */
    static <T> T until(Supplier<T> what) {
        long end = System.currentTimeMillis() + 20_000;
        T t;
        while ((t = what.get()) == null || Boolean.FALSE.equals(t)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain; shown: "
                    + (dialog() != null ? texts(dialog().getWindow().getDecorView()) : ""));
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
        return t;
    }

    /** Taps the row, card or button that shows this text, on the screen or in the dialog on top. */
    static void tap(Activity a, String text) {
        View v = find(top(a), text);
        assertNotNull(text + " not in " + texts(top(a)), v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View p) v = p;
        v.performClick();
        idle();
    }

    /** The dialog on top if one shows, else the activity's window. */
    static View top(Activity a) {
        AlertDialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog d && d.isShowing() ? d : null;
    }

    /** Picks an item of the list dialog on top, by its text. */
    static void item(String text) {
        AlertDialog d = dialog();
        assertNotNull(text, d);
        android.widget.ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError("no item " + text + " in " + texts(d.getWindow().getDecorView()));
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView t && text.contentEquals(t.getText())) return v;
        // An icon button is found by what it says to a screen reader.
        if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The first view of this kind under v. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                T f = first(g.getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    static List<View> all(View v, String text) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView t && text.contentEquals(t.getText())
                || text.equals(String.valueOf(v.getContentDescription()))) out.add(v);
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i), text));
        return out;
    }

    /** Every text shown under v, for messages and checks. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView t && t.getText().length() > 0) out.add(t.getText().toString());
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        return out;
    }

    /** A picker the activity started comes back with this URI. */
    static void picked(Activity a, Uri uri) {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * A folder picker the activity started comes back with this folder. The activity reads a picked
     * folder by its path on a storage volume (PathUtil: /storage/..., /sdcard/...), where no folder
     * a test makes lies; so the folder goes on as the activity hands it on, by the request code.
     */
    static void pickedFolder(MainActivity a, File dir) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        if (!Folders.activityResult(a, asked.requestCode, dir))
            assertTrue(PackUi.activityResult(a, asked.requestCode, dir));
        idle();
    }

    /**
     * The pack zip picker comes back with this zip. PackUi takes a picked zip by its path on a
     * storage volume, as above, and imports it as it imports a picked pack folder.
     */
    static void pickedZip(MainActivity a, File zip) {
        assertEquals(PackUi.PICK_IMPORT_ZIP, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertTrue(PackUi.activityResult(a, PackUi.PICK_IMPORT_DIR, zip));
        idle();
    }

    /** Play on the page: the game screen it starts, run on the stand-in host; the launch's environment. */
    static List<String> play(MainActivity a) {
        tap(a, Tx.s(R.string.common_play));
        Intent game = until(() -> {
            // The first start of a game whose shaders build as it plays says what to expect, once.
            if (find(top(a), PrepareText.LAYER_FIRST_RUN()) != null) button(AlertDialog.BUTTON_POSITIVE);
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(GameActivity.class.getName()))
                    return i;
            return null;
        });
        Robolectric.buildActivity(GameActivity.class, game).setup();
        return List.of(until(() -> ShadowNative.env));
    }

    /** After a test: the stand-in host lets the run go, as when the game's process ends. */
    static void endRun() throws InterruptedException {
        ShadowNative.reset();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("nxgame")) t.join(5000);
        ReflectionHelpers.setStaticField(Native.class, "loadedTitle", null);
        ReflectionHelpers.setStaticField(Profile.class, "all", null);
        idle();
    }

    /**
     * The game's profile row with these columns set (index, value, ...): the app's own table has
     * one title, and it turns on neither recommendations nor cheats, mods or Link Play.
     */
    static void profile(Object... set) {
        String[] f = new String[32];
        Arrays.fill(f, "");
        f[0] = AOI;
        f[1] = Profile.of(AOI).name;
        f[2] = String.valueOf(Profile.of(AOI).shaderTotal);
        f[3] = Profile.of(AOI).shaderInputs;
        f[4] = Profile.of(AOI).builds;
        f[5] = Profile.of(AOI).reqs;
        f[6] = "playable";
        f[11] = "submission";
        for (int i = 0; i < set.length; i += 2) f[(Integer) set[i]] = (String) set[i + 1];
        ReflectionHelpers.setStaticField(Profile.class, "all", Profile.parse(String.join("\t", f)));
    }
}
