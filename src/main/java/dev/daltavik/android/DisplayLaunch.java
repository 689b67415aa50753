/*
 * Detects a built-in second screen and, when one is present, steers activity launches to the
 * default display. hasBuiltInSecondScreen gathers each non-default display's validity, privacy,
 * connection type and manufacturer id, and CompanionDisplay.classify decides. The other methods
 * act only when it returns true. ensureMainDisplay relaunches an activity that came up on another
 * display, tagging the intent with EXTRA_MOVED_MAIN so it is moved once.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;

/** Keeps runtime windows on the main display when the device has a built-in second screen. */
final class DisplayLaunch {
    /**
     * Intent extra marking a relaunch already made by ensureMainDisplay.
     */
    static final String EXTRA_MOVED_MAIN = "_moved_main_display";

    private DisplayLaunch() {
    }

    static boolean hasBuiltInSecondScreen(Context context) {
        if (context == null)
            return false;
        DisplayManager displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displays == null)
            return false;
        Display main = displays.getDisplay(Display.DEFAULT_DISPLAY);
        DeviceProductInfo mainInfo = main == null ? null : main.getDeviceProductInfo();
        String mainPnp = mainInfo == null ? null : mainInfo.getManufacturerPnpId();
        // Presentation displays are tried first; the full list is used only when there are none.
        Display[] candidates = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (candidates == null || candidates.length == 0)
            candidates = displays.getDisplays();
        if (candidates == null || candidates.length == 0)
            return false;
        // Same length as candidates; entries for the default display or a null display are left
        // null.
        CompanionDisplay.Screen[] screens = new CompanionDisplay.Screen[candidates.length];
        for (int i = 0; i < candidates.length; i++) {
            Display display = candidates[i];
            if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY)
                continue;
            DeviceProductInfo info = display.getDeviceProductInfo();
            screens[i] = new CompanionDisplay.Screen(
                    display.getDisplayId(),
                    display.isValid() && (display.getFlags() & Display.FLAG_PRIVATE) == 0,
                    info == null ? -1 : info.getConnectionToSinkType(),
                    info == null ? null : info.getManufacturerPnpId());
        }
        // The main display's manufacturer id is passed along, null when unknown; only a classify
        // result of 1 counts as a built-in second screen.
        return CompanionDisplay.classify(screens, mainPnp) == 1;
    }

    static Bundle mainDisplayOptions(Context context) {
        // Null means no options are needed, and startOnMainDisplay then launches plainly.
        if (!hasBuiltInSecondScreen(context))
            return null;
        return ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle();
    }

    static void startOnMainDisplay(Context context, Intent intent) {
        Bundle options = mainDisplayOptions(context);
        if (options == null) {
            context.startActivity(intent);
            return;
        }
        // Copied so the caller's intent keeps its own flags.
        Intent launch = new Intent(intent);
        // A new task is requested when launching from a non-activity context or from an activity
        // that sits on another display.
        if (!(context instanceof Activity) || currentDisplayId((Activity) context) != Display.DEFAULT_DISPLAY)
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch, options);
    }

    static boolean ensureMainDisplay(Activity activity) {
        if (activity == null)
            return false;
        Intent current = activity.getIntent();
        // Stops a relaunch loop: an intent that was already moved once is not moved again.
        if (current != null && current.getBooleanExtra(EXTRA_MOVED_MAIN, false))
            return false;
        if (currentDisplayId(activity) == Display.DEFAULT_DISPLAY)
            return false;
        // The cheap display-id check runs before this display scan.
        if (!hasBuiltInSecondScreen(activity))
            return false;

        // When the activity has no intent, a new one for the same class is built.
        Intent intent = new Intent(current == null ? new Intent(activity, activity.getClass()) : current);
        intent.setClass(activity, activity.getClass());
        intent.putExtra(EXTRA_MOVED_MAIN, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(
                intent, ActivityOptions.makeBasic().setLaunchDisplayId(Display.DEFAULT_DISPLAY).toBundle());
        // Finishing with a zero transition drops the instance on the wrong display without
        // animation; true tells the caller this instance is going away.
        activity.finish();
        activity.overridePendingTransition(0, 0);
        return true;
    }

    private static int currentDisplayId(Activity activity) {
        Display current = activity.getDisplay();
        // No display reads as the default, so nothing is moved.
        return current == null ? Display.DEFAULT_DISPLAY : current.getDisplayId();
    }
}
