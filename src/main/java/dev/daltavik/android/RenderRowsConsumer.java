/*
 * Holds a profile, a render, the activity, a text and a completion callback from construction, and
 * on each accept passes all five plus the accepted value to GameSettings.
 */
package dev.daltavik.android;

import java.util.function.Consumer;

/** Forwards a picked Profile.Render to GameSettings' renderRows handler. */
public final class RenderRowsConsumer implements Consumer {
    public final Profile profile;

    public final Profile.Render render;

    public final MainActivity activity;

    public final String text;

    public final Runnable done;

    public RenderRowsConsumer(Profile profile, Profile.Render render, MainActivity mainActivity, String str, Runnable runnable) {
        this.profile = profile;
        this.render = render;
        activity = mainActivity;
        text = str;
        done = runnable;
    }

    @Override
    public final void accept(Object obj) {
        // Consumer is raw here, so any Object is accepted, and a value that isn't a Profile.Render
        // throws ClassCastException at this cast.
        GameSettings._lambda$renderRows$82(profile, render, activity, text, done, (Profile.Render) obj);
    }
}
