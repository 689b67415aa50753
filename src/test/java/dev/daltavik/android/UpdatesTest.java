/*
 * Runs app update checks, digest checking, release-note pictures and driver downloads against a
 * local ReleaseServer. The server serves a folder tree under the temporary folder, which @Before
 * fills with one release's APK, picture and notes, and which @After shuts down. Tests either drive
 * the settings screen by visible text through tap and find, or call Updater, UpdateCheck,
 * ReleaseImages and GpuDriver directly. Downloads finish off the main thread, so await keeps
 * idling the main looper until a condition holds. clickButton and clickItem act on the latest
 * AlertDialog and then idle the looper so its handlers run.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** App updates and driver downloads against the release server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ReleaseServer server;
    private File app;

    @Before
    public void serve() throws IOException {
        // The pack service runs no job here.
        Application c = RuntimeEnvironment.getApplication();
        // Binding to the pack service fails in these tests, so no pack job runs while update
        // screens are open.
        shadowOf(c).declareComponentUnbindable(new ComponentName(c, PackService.class));
        server = ReleaseServer.start(tmp.getRoot(), 0).useHere();
        // The path follows owner, repository and tag, the layout the server reads releases from.
        app = new File(tmp.getRoot(), "example-owner/example-app/v0.2.0");
        app.mkdirs();
        // The APK is 700,000 zero bytes; its contents matter only to the digest check.
        Files.write(new File(app, "banana-native-v0.2.0.apk").toPath(), new byte[700_000]);
        // The picture is 1200 by 600 pixels, a 2:1 ratio, which is what the scaling test's 500 by
        // 250 comes from.
        ImageIO.write(new BufferedImage(1200, 600, BufferedImage.TYPE_INT_RGB), "png", new File(app, "menu.png"));
        Files.writeString(new File(app, "notes.md").toPath(), "## Faster\n\n- fewer stalls\n\n"
                + "![The new menu](https://github.com/example-owner/example-app/releases/download/v0.2.0/menu.png)\n");
    }

    @After
    public void close() throws IOException {
        server.close();
    }

    @Test
    public void newerReleaseIsFoundShownAndInstalled() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the install permission the Update button could not reach the package installer.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.settings();
        View page = a.findViewById(android.R.id.content);
        tap(page, "Check for updates");
        // The picture took the place of its caption.
        await(() -> find(page, v -> v instanceof ImageView && "The new menu".equals(v.getContentDescription())) != null);
        assertNotNull(find(page, v -> v instanceof TextView && ((TextView) v).getText().toString().contains("fewer stalls")));
        tap(page, "Update");
        PackageInstaller pi = a.getApplicationContext().getPackageManager().getPackageInstaller();
        // A session appears once the update has been handed to the installer.
        await(() -> !pi.getAllSessions().isEmpty());
        // Committed: the APK went into the session and left the cache.
        assertEquals(0, new File(a.getCacheDir(), "updates").list().length);
    }

    @Test
    public void downloadWhoseDigestDoesNotMatchIsRefused() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Picks the newest release against the installed version; the one release served is
        // v0.2.0.
        UpdateCheck.Update u = UpdateCheck.pickAll(Updater.releases(c), UpdateCheck.appVersion(Updater.version(c)));
        assertEquals("v0.2.0", u.tag());
        // The asset changes on the server after the list gave its digest.
        byte[] other = new byte[700_000];
        // One changed byte is enough to change the SHA-256 from the one the release list gave.
        other[0] = 1;
        Files.write(new File(app, "banana-native-v0.2.0.apk").toPath(), other);
        try {
            Updater.fetch(c, u, new boolean[1], (done, total) -> {});
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("SHA-256 does not match"));
        }
        // The refused download is removed, leaving the update cache empty.
        assertEquals(0, new File(c.getCacheDir(), "updates").list().length);
    }

    @Test
    public void pictureIsScaledToWidthAndRefusedFromHostNotAllowed() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        UpdateCheck.Source github = UpdateCheck.github("example-owner/example-app");
        ReleaseImages.Pic[] got = new ReleaseImages.Pic[2];
        boolean[] done = new boolean[2];
        // The host is allowed for the GitHub source; the 1200 by 600 picture is scaled to the 500
        // width, giving a height of 600 * 500 / 1200 = 250.
        ReleaseImages.load(a, "https://github.com/example-owner/example-app/releases/download/v0.2.0/menu.png",
                github, 500, p -> { got[0] = p; done[0] = true; });
        // The stand-in serves the same file from the Forgejo host, which GitHub's releases may not use.
        ReleaseImages.load(a, "https://git.eden-emu.dev/example-owner/example-app/releases/download/v0.2.0/menu.png",
                github, 500, p -> { got[1] = p; done[1] = true; });
        // Each load finishes with a callback, so the test waits on both flags; a refused picture
        // arrives as null.
        await(() -> done[0] && done[1]);
        assertEquals(500, got[0].width);
        assertEquals(250, got[0].height);
        assertNull(got[1]);
    }

    @Test
    public void driverZipDownloadsInstallsAndIsPicked() throws Exception {
        File rel = new File(tmp.getRoot(), "zeta-dev/Adreno-Tools-Drivers/v891.14");
        rel.mkdirs();
        // The driver zip holds a meta.json naming the library file, and that library, 4096 zero
        // bytes.
        try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(new File(rel, "qcom-891.14.zip").toPath()))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("meta.json"));
            zip.write("{\"name\":\"Qualcomm 891.14\",\"driverVersion\":\"891.14\",\"libraryName\":\"vulkan.adreno.so\"}".getBytes());
            zip.putNextEntry(new java.util.zip.ZipEntry("vulkan.adreno.so"));
            zip.write(new byte[4096]);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.settings();
        tap(a.findViewById(android.R.id.content), "GPU driver");
        clickButton(AlertDialog.BUTTON_POSITIVE);                   // Install
        clickItem(-1);                                               // Download (the last row)
        // The last repository in DriverFetch.REPOS is the one served by the folder created above.
        clickItem(DriverFetch.REPOS.length - 1);                     // the repository
        // The repository's zip list loads asynchronously; the wait ends once the latest dialog is
        // a list titled with the repository.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && "zeta-dev/Adreno-Tools-Drivers".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        clickItem(0);                                                // its zip
        await(() -> GpuDriver.selected(a) != null);
        // The selected driver's label combines the meta name with its version in parentheses.
        assertEquals("Qualcomm 891.14 (891.14)", GpuDriver.selected(a).label());
        assertTrue(new File(GpuDriver.selected(a).dir, "vulkan.adreno.so").isFile());
    }

    private static void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickItem(int index) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A negative index counts from the end, so -1 on a list of 5 rows clicks row 4.
        shadowOf(d).clickOnItem(index < 0 ? d.getListView().getCount() + index : index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until ok holds, for up to 30 s. */
    private static void await(BooleanSupplier ok) {
        // Background work runs on its own threads, so each pass idles the main looper to deliver
        // results, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + 30_000; !ok.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean text(View v, String text) {
        return v instanceof TextView t && t.getText().toString().equals(text);
    }

    /** Taps the clickable row or button that shows text. */
    private static void tap(View root, String text) {
        View v = find(root, t -> text(t, text));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, Predicate<View> match) {
        // Searches depth first, parent before children, and returns the first match, or null when
        // none matches.
        if (match.test(v)) return v;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), match);
                if (f != null) return f;
            }
        return null;
    }
}
