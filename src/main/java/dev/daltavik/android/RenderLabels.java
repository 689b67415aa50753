package dev.daltavik.android;

import android.content.Context;

/**
 * The words that describe a render choice, read once from the app's resources so every place
 * that shows a choice says it the same way.
 */
final class RenderLabels {

    final String resTitle;
    final String upscaleTitle;
    final String gfxTitle;
    final String height;
    final String original;
    final String heavy;
    final String restartNote;
    final String[] upscale;
    final String[] gfx;

    /**
     * Every string is read here once, so this object keeps the wording of the configuration it was
     * built with; build a new one to pick up another language.
     */
    RenderLabels(Context ctx) {
        resTitle = ctx.getString(R.string.render_res_title);
        upscaleTitle = ctx.getString(R.string.render_upscale_title);
        gfxTitle = ctx.getString(R.string.render_gfx_title);
        height = ctx.getString(R.string.render_res_height);
        original = ctx.getString(R.string.render_res_original);
        heavy = ctx.getString(R.string.render_heavy);
        restartNote = ctx.getString(R.string.render_restart_note);
        upscale = ctx.getResources().getStringArray(R.array.render_upscale);
        gfx = ctx.getResources().getStringArray(R.array.render_gfx);
    }

    /** A window label as it is said in a sentence. */
    String out(Profile p, String out) {
        return p.renderOutLabel(out, height, original, heavy);
    }

    /** A 3D-picture label as it is said in a sentence. */
    String pct(int pct) {
        // Window and 3D-picture labels share the same heavy mark, so both say it the same way.
        return Profile.renderPctLabel(pct, upscale, heavy);
    }
}
