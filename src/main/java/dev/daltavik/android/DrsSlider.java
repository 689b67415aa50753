package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The DRS factor slider's index mapping, title, view and dialog.
 */
final class DrsSlider {

    private DrsSlider() {
    }

    /**
     * Slider position to Prefs.DRS index (and back): the far-right end is
     * index 0.
     */
    private static int pos(int progress) {
        // This mapping is its own inverse. With 5 entries, progress 4 gives index 0 and index 0
        // gives progress 4, so it serves both directions.
        return Prefs.DRS.length - 1 - progress;
    }

    /** The title for a Prefs.DRS index: index 0 has a string of its own. */
    static String title(int index) {
        return index == 0
                ? Tx.s(R.string.game_drs_title_native, Prefs.DRS_NAMES[index])
                : Tx.s(R.string.game_drs_title_to_100, Prefs.DRS_NAMES[index]);
    }

    /**
     * The slider's view: hands the title to setTitle on every change and
     * the Prefs.DRS index to onChange when the user drags.
     */
    static LinearLayout view(Context context, int index, Consumer<String> setTitle,
                             IntConsumer onChange) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The title is set explicitly, because the listener is attached after setProgress and the
        // initial position triggers no callback.
        setTitle.accept(title(index));
        SeekBar bar = new SeekBar(context);
        bar.setMax(Prefs.DRS.length - 1);
        bar.setProgress(pos(index));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = pos(progress);
                setTitle.accept(title(value));
                // Only drags report a new index. Programmatic changes just update the title.
                if (fromUser) {
                    onChange.accept(value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        column.addView(bar);
        return column;
    }

    /**
     * The slider wrapped in a dialog with OK / Cancel: the title follows
     * the slider, OK hands the Prefs.DRS index to onResult and then runs
     * onDone. With autoDrsNote a checkbox labelled with it is added above
     * the slider, checked when ownDrs is false; while it is checked the
     * slider is dimmed and OK hands null to onResult.
     */
    static void dialog(Context context, String suffix, int index,
                       String autoDrsNote, boolean ownDrs,
                       Consumer<Integer> onResult, Runnable onDone) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(context, 20f);
        body.setPadding(pad, pad / 2, pad, 0);
        // This is a one-element array so the lambda can keep the latest index. OK reads it, and
        // Cancel ignores it.
        int[] current = {index};
        // The first title callback comes while owner[0] is still null, which is why the builder
        // sets the initial title itself.
        AlertDialog[] owner = new AlertDialog[1]; // set once shown, so the title can follow the slider
        LinearLayout column = view(context, index,
                value -> {
                    AlertDialog dialog = owner[0];
                    if (dialog != null) {
                        dialog.setTitle(value + suffix);
                    }
                },
                position -> current[0] = position);
        CheckBox checkbox = null;
        if (autoDrsNote != null) {
            checkbox = new CheckBox(context);
            checkbox.setText(autoDrsNote);
            // The checkbox is ticked when ownDrs is false, and the initial alpha matches that
            // state.
            checkbox.setChecked(!ownDrs);
            column.setAlpha(ownDrs ? 1f : 0.4f); // dimmed while the checkbox is ticked
            checkbox.setOnCheckedChangeListener((box, ticked) ->
                    column.setAlpha(ticked ? 0.4f : 1f));
            body.addView(checkbox);
        }
        body.addView(column);
        CheckBox finalCheckbox = checkbox;
        owner[0] = new PadFocus.Builder(context)
                .setTitle(title(index) + suffix)
                .setView(body)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // null while the automatic checkbox is ticked
                    onResult.accept(finalCheckbox != null && finalCheckbox.isChecked() ? null : current[0]);
                    // onDone runs only after onResult. Cancel calls neither of them.
                    onDone.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }
}
