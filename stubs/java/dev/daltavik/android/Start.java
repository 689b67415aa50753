package dev.daltavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the phone's launcher and for `adb shell am start -n ... --es key value`: it starts the
 * manifest's launcher activity, or the activity named by -Dactivity=Name with the extras of
 * -Dextras=key=value,key=value (true/false become booleans), inside Robolectric; lets the main looper
 * run for -Dwait=ms (default 1500); prints the text on the screen and, with
 * -Drobolectric.graphicsMode=NATIVE (Robolectric's native graphics: Linux x86_64, macOS, Windows), writes
 * a PNG of the window (and of a dialog over it) to -Dshots=folder (default target/shots).
 * -Dtap=Label;Label taps, one after the
 * other, the shown view (or dialog button) with that text or description, as a finger would; an activity
 * of the app's that a tap starts comes to the front. Services the app starts run
 * as the system would run them, and the phone has 8 GiB free. -Drelease.root=folder serves the releases in
 * that folder through the release server stand-in (ReleaseServer) to the app's update and driver checks.
 * Run: mvn -q test -Dtest=Start [-Drobolectric.graphicsMode=NATIVE]
 *          [-Dactivity=GameActivity -Dextras=title_id=...,game=...] [-Dtap=Add game]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // As on a phone: a shared storage (all-files access is asked about it), free space, and
        // the pack service the home screen's panel binds to.
        ShadowEnvironment.addExternalDir("storage");
        // As a phone does with the app's night mode (NxApp sets it from the theme choice).
        if (shadowOf(app.getSystemService(android.app.UiModeManager.class)).getApplicationNightMode()
                == android.app.UiModeManager.MODE_NIGHT_YES) RuntimeEnvironment.setQualifiers("+night");
        String releases = System.getProperty("release.root", "");
        if (!releases.isEmpty()) ReleaseServer.start(new File(releases), 0).useHere();
        ShadowStatFs.registerStats(AppStorage.root(app), 1 << 21, 1 << 21, 1 << 21);
        ServiceController<PackService> pack = Robolectric.buildService(PackService.class).create();
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PackService.class), pack.get().onBind(null));
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                System.out.println("No launcher activity in the manifest.");
                return;
            }
        } else {
            intent = new Intent().setClassName(app, name.contains(".") ? name : "dev.daltavik.android." + name);
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        String cls = intent.getComponent().getClassName();
        Class<? extends Activity> type;
        try {
            type = Class.forName(cls).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The activity " + cls + " is missing from the build.");
            return;
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        run(app, pack);
        for (String label : System.getProperty("tap", "").split(";")) {
            if (label.isEmpty()) continue;
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            View hit = find(root, label);
            System.out.println(hit == null ? "(nothing shows " + label + ")" : "(tap " + label + ")");
            if (hit != null) hit.performClick();
            run(app, pack);
            // An activity of the app's that the tap started comes to the front, as on a phone.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                run(app, pack);
            }
        }
        File shots = new File(System.getProperty("shots", "target/shots"));
        shots.mkdirs();
        System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        show(activity.getWindow().getDecorView(), new File(shots, type.getSimpleName() + ".png"), false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            show(dialog.getWindow().getDecorView(), new File(shots, type.getSimpleName() + "-dialog.png"), true);
        }
    }

    /** Lets the main looper run for -Dwait ms, starting each service the app asks for. */
    private static void run(Context app, ServiceController<PackService> pack) throws Exception {
        long until = System.currentTimeMillis() + Long.getLong("wait", 1500);
        int id = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf((android.app.Application) app).getNextStartedService();
            if (next != null && PackService.class.getName().equals(next.getComponent().getClassName())) {
                pack.withIntent(next).startCommand(0, ++id);
            } else if (next != null) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, next).create().startCommand(0, ++id);
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < until);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown view whose text (or description) is the label, or its nearest clickable parent. */
    private static View find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView t && label.contentEquals(t.getText()) || label.contentEquals(v.getContentDescription() + "")) {
            for (View c = v; c != null; c = c.getParent() instanceof View p ? p : null) if (c.isClickable()) return c;
            return v;
        }
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View hit = find(g.getChildAt(i), label);
            if (hit != null) return hit;
        }
        return null;
    }

    private static void show(View root, File png, boolean dialog) throws Exception {
        print(root);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("(no picture: -Drobolectric.graphicsMode=NATIVE draws one)");
            return;
        }
        int w = dialog ? 740 : 822;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1782, dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        int h = root.getMeasuredHeight();
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + png.getAbsolutePath() + ")");
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t && t.getText().length() > 0) System.out.println(t.getText());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
    }
}
