package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Loads the bundled {@link FixFinder} table and turns a run's verdict into one
 * offered setting.
 */
final class FixOffer {

    private FixOffer() { }

    private static List<FixFinder.Fix> cache;

    /**
     * Loaded once per process; synchronized so that concurrent first calls read the asset only
     * once.
     */
    static synchronized List<FixFinder.Fix> fixes(Context context) {
        if (cache == null) {
            try (InputStream in = context.getAssets().open(FixFinder.ASSET)) {
                cache = FixFinder.parse(new String(Streams.readAll(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A missing or unreadable asset caches an empty list, so no fix is offered for the
                // rest of the process.
                cache = new ArrayList<>();
            }
        }
        return cache;
    }

    private static FixFinder.State state(Context ctx) {
        return new FixFinder.State() {
            @Override public String own(String advancedId, String titleId) {
                return AdvancedSettings.own(ctx, advancedId, titleId);
            }
            @Override public boolean offered(String advancedId, String titleId) {
                return Prefs.of(ctx).getBoolean(FixFinder.offeredKey(advancedId, titleId), false);
            }
        };
    }

    /**
     * The settings change to offer for this verdict, recording that it was offered so
     * it is not offered again; {@code null} when there is none.
     */
    static FixFinder.Fix find(Context ctx, LogDigest.Verdict verdict, Map<String, String> opts) {
        if (verdict == null) return null;
        String title = opts.get("title");
        FixFinder.Fix fix = FixFinder.pick(fixes(ctx), AdvancedSettings.table(ctx),
                FixFinder.key(verdict.rule, verdict.kind), title, state(ctx));
        if (fix == null) return null;
        // Recorded as soon as it is found, before the user sees or taps it, so dismissing the
        // dialog still counts as offered.
        Prefs.of(ctx).edit().putBoolean(FixFinder.offeredKey(fix.name, title), true).apply();
        return fix;
    }

    /**
     * Adds "Try: X" to an error dialog when the fix's row can still be offered.
     * Tapping the button again undoes the change.
     */
    static void add(Context ctx, AlertDialog.Builder dlg, FixFinder.Fix fix, Map<String, String> opts) {
        String title = opts.get("title");
        AdvancedTable.Row row = fix == null ? null
                : FixFinder.row(AdvancedSettings.table(ctx), fix, title);
        // Checked again here because settings may have changed since find. When the check fails,
        // the dialog is left untouched.
        if (row == null || !FixFinder.auto(state(ctx), fix.name, title)) return;
        String applyTo = FixFinder.target(fix, title);

        // The offer box carries both states itself: the question first, then what
        // was done plus how to undo.
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int side = Ui.dp(ctx, 20f);
        box.setPadding(side, Ui.dp(ctx, 4f), side, 0);
        final TextView hint = Ui.add(box, Ui.small(ctx, FixFinder.offerText(row, fix)), 0);
        // Single-element arrays let the click lambda update these values, since captured locals
        // must be effectively final.
        final Button[] button = new Button[1];
        final boolean[] done = new boolean[1];
        button[0] = Ui.add(box, Ui.button(ctx, FixFinder.button(row),
                Ui.Kind.TONAL,
                v -> {
                    done[0] = !done[0];
                    // A second tap passes null instead of the fix's value, which is the undo.
                    AdvancedSettings.set(ctx, fix.name, applyTo, done[0] ? fix.value : null);
                    // The confirmation names the game by its "name" option; the setting itself is
                    // keyed by "title".
                    hint.setText(done[0] ? FixFinder.doneText(row, fix, opts.get("name"))
                            : FixFinder.offerText(row, fix));
                    button[0].setText(done[0] ? Tx.s(R.string.err_undo) : FixFinder.button(row));
                }), 8);
        dlg.setView(box);
    }
}
