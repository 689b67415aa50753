/*
 * Shows the companion screen on an external display as an Android Presentation window. The
 * constructor only stores the shared model, harvested art and action callbacks. The drawing view
 * is built in onCreate, so companionView() returns null until the presentation has been created.
 * onCreate makes the window opaque black, keeps it from taking focus, keeps the screen on and
 * hides the system bars before attaching the view.
 */
package dev.daltavik.android;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** The companion face on an external {@link Display}. */
final class WarriorsCompanionPresentation extends Presentation {

    private final WarriorsCompanionModel model;
    private final WarriorsAssetHarvester art;
    private final WarriorsCompanionView.Actions actions;
    /**
     * Null until onCreate runs, and then replaced each time onCreate runs.
     */
    private WarriorsCompanionView contentView;

    WarriorsCompanionPresentation(Context outerContext, Display display,
                      WarriorsCompanionModel model,
                      WarriorsAssetHarvester art,
                      WarriorsCompanionView.Actions actions) {
        super(outerContext, display);
        this.model = model;
        this.art = art;
        this.actions = actions;
    }

    WarriorsCompanionView companionView()
    { return contentView; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // An opaque format with a solid black background means nothing behind the window shows
            // through; FLAG_DIM_BEHIND is cleared so the display is not darkened under it.
            window.setFormat(PixelFormat.OPAQUE);
            window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Not focusable so key input stays with the main window; not touch-modal so touches
            // outside this window are passed on.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Zero disables the show and hide animations.
            window.setWindowAnimations(0);
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // getContext() is the Presentation's context for the external display, so the view is
        // sized and inflated for that screen rather than the phone's.
        contentView = new WarriorsCompanionView(getContext(), model, art, actions);
        setContentView(contentView);
    }
}
