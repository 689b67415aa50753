/*
 * Robolectric tests that start FrontendLaunch with the intents other apps and shortcuts send, and
 * check which activity it starts next and with which extras. The intents are a dump path in the
 * "game" extra, an ACTION_VIEW content URI of a picked nup document, a path whose dump has no
 * pack, and the intent of a pinned shortcut made from the Home card's sheet. Dump folders, polling
 * and view searches come from MainActivityTest's static helpers. The last test reads LogProvider
 * through the content resolver. It checks that a name escaping the log folder, or a non-log file,
 * is neither queried nor opened, and that a real log cannot be opened for writing.
 */
package dev.daltavik.android;

import static dev.daltavik.android.MainActivityTest.ID;
import static dev.daltavik.android.MainActivityTest.await;
import static dev.daltavik.android.MainActivityTest.dialogText;
import static dev.daltavik.android.MainActivityTest.dump;
import static dev.daltavik.android.MainActivityTest.find;
import static dev.daltavik.android.MainActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Another app, or a pinned shortcut, starts a game through FrontendLaunch; logs are served to other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class FrontendLaunchTest {
    /**
     * Application context shared by setup, the intents built here and the storage and list calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void phone() {
        // Gives the environment a shared external directory, as MainActivityTest.phone does for
        // the same screens.
        ShadowEnvironment.addExternalDir("storage");
        // Robolectric makes binding to PackService fail, so the screens see no running pack
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, PackService.class));
    }

    /**
     * Builds FrontendLaunch through its whole start (create, start, resume) and polls with await
     * until it has started another activity. Returns null if nothing is started within await's 200
     * rounds of about 20 ms. getNextStartedActivity removes the intent it returns, so each call
     * sees a new start.
     */
    private Intent frontend(Intent in) throws InterruptedException {
        Activity f = Robolectric.buildActivity(FrontendLaunch.class, in).setup().get();
        return await(() -> shadowOf(f).getNextStartedActivity());
    }

    @Test
    public void gamePathStartsAndListsTheGame() throws Exception {
        // With pack true the dump gets an android-pack folder, so FrontendLaunch has something it
        // can start.
        File d = dump("Path Game", true);
        Intent started = frontend(new Intent(app, FrontendLaunch.class).putExtra("game", d.getPath()));
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(d.getPath(), started.getStringExtra("game"));
        // The pack extra is derived from the dump: its android-pack subfolder.
        assertEquals(new File(d, "android-pack").getPath(), started.getStringExtra("pack"));
        // The launch also lists the game, since the first saved entry is this dump.
        assertEquals(d.getPath(), Game.load(app).get(0).gameDir);
    }

    @Test
    public void contentUriOfAPickedNupStartsIt() throws Exception {
        // The user picked game.nup in the app (a document it reads in place), and a frontend sends that document.
        PickedNupTest.Docs.dir = new File(AppStorage.root(app), "docs");
        // The picked document lives under the app root's docs folder, where PickedNupTest.Docs
        // reads its files.
        PickedNupTest.Docs.dir.mkdirs();
        // Long.parseUnsignedLong reads ID as hex, so sixteen digits with the top bit set still
        // parse.
        Files.write(new File(PickedNupTest.Docs.dir, "game.nup").toPath(),
                PickedNupTest.nup(Long.parseUnsignedLong(ID, 16), new byte[64]));
        // Registers the document provider under "test.docs", so the content URI below resolves to
        // that file.
        Robolectric.setupContentProvider(PickedNupTest.Docs.class, "test.docs");
        Uri uri = Uri.parse("content://test.docs/document/game.nup");
        // The game is listed under the File that remember returns, so the launch has to map the
        // URI back to that same path.
        File game = PickedNup.remember(app, uri);
        File pack = new File(dump("Nup Game", true), "android-pack");
        Game.put(app, new Game(ID, "Nup Game", game.getPath(), pack.getPath()));
        // No "game" extra here: the document URI in the intent's data is all FrontendLaunch gets.
        Intent started = frontend(new Intent(Intent.ACTION_VIEW, uri, app, FrontendLaunch.class));
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(game.getPath(), started.getStringExtra("game"));
        assertEquals(pack.getPath(), started.getStringExtra("pack"));
    }

    @Test
    public void aGameThatCannotStartGoesHomeWhichOffersToAddIt() throws Exception {
        // No pack, so this dump cannot start directly.
        File d = dump("No Pack Game", false);
        Intent started = frontend(new Intent(app, FrontendLaunch.class).putExtra("game", d.getPath()));
        // Instead of GameActivity, Home is started and carries the path in "frontend_game".
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(d.getPath(), started.getStringExtra("frontend_game"));
        // Home built from that intent shows the command and the path on consecutive lines of its
        // visible text.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        View root = home.getWindow().getDecorView();
        assertTrue(text(root).contains(Tx.s(R.string.home_a_command_from_another_app) + "\n" + d.getPath()));
        // Tapping add starts the normal add flow for that path.
        find(root, Tx.s(R.string.home_add_game)).performClick();
        // Adding it finds no pack (and a version of the dump the app does not know): preparing it is offered.
        assertTrue(await(() -> dialogText().contains(Tx.s(R.string.prepare_unsupported_version_of, Profile.of(ID).name))));
    }

    @Test
    public void pinnedShortcutStartsTheGame() throws Exception {
        File d = dump("Pinned Game", true);
        // The game is listed before Home is built, so its card is on screen.
        Game.put(app, new Game(ID, "Pinned Game", d.getPath(), new File(d, "android-pack").getPath()));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View card = find(home.getWindow().getDecorView(), "Pinned Game");
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the sheet item by its position in the item list. If the label were missing,
        // indexOf would give -1.
        shadowOf(sheet).clickOnItem(Arrays.asList(shadowOf(sheet).getItems()).indexOf(Tx.s(R.string.home_add_to_home_screen)));
        // Robolectric's ShortcutManager records pinned shortcuts, so exactly one pin means the
        // sheet item requested it.
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent started = frontend(pinned.get(0).getIntent());
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(d.getPath(), started.getStringExtra("game"));
        // The shortcut's intent marks the start as coming from a frontend.
        assertTrue(started.getBooleanExtra("frontend", false));
    }

    @Test
    public void logProviderServesOnlyLogsAndOnlyToRead() throws Exception {
        File logs = LogProvider.dir(app);
        // A .log file one level above the log folder, which must stay out of reach.
        Files.writeString(new File(logs.getParentFile(), "secret.log").toPath(), "outside");
        Files.writeString(new File(logs, "notes.txt").toPath(), "not a log");
        // The only file that is both a log and inside the folder.
        File log = new File(logs, "run-2.log");
        Files.writeString(log.toPath(), "inside");
        ContentResolver cr = app.getContentResolver();
        String base = "content://" + LogProvider.AUTHORITY + "/";
        // "..%2Fsecret.log" decodes to a path through the parent folder, and notes.txt sits in the
        // folder but is not a log.
        for (String name : new String[]{"..%2Fsecret.log", "notes.txt"}) {
            // A refused name gives no cursor at all.
            assertNull(cr.query(Uri.parse(base + name), null, null, null, null));
            try {
                // Opening a refused name must throw FileNotFoundException. If it returned null
                // instead, close() would throw and the test would error.
                cr.openInputStream(Uri.parse(base + name)).close();
                fail(name + " was served");
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            // Even the served log refuses write mode with a SecurityException.
            cr.openOutputStream(LogProvider.uri(log)).close();
            fail("a log was opened to write");
        } catch (SecurityException expected) {
        }
    }
}
