package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * A seekbar over fixed steps whose caption shows the current step's name,
 * usable inline or in a dialog.
 */
final class StepSlider {
    private StepSlider() {}

    /** The caption for a given step. */
    static String title(String label, String[] names, int value) {
        // value must lie in 0..names.length-1 or the lookup throws.
        return label + ": " + names[value];
    }

    /** A labeled step slider. {@code onChange} fires only on user changes.
     *  The two optional captions under the bar mark its ends. */
    static LinearLayout view(Context context, String label, String[] names, int initial,
            String leftCaption, String rightCaption, Consumer<String> withTitle, IntConsumer onChange) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // The caption is given once for the initial step, because the listener only sees later
        // changes.
        withTitle.accept(title(label, names, initial));

        SeekBar seek = new SeekBar(context);
        // The range 0..names.length-1 lets every progress value index names directly.
        seek.setMax(names.length - 1);
        seek.setProgress(initial);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // The caption follows programmatic changes too, but onChange does not.
                withTitle.accept(title(label, names, value));
                if (fromUser) onChange.accept(value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        column.addView(seek);

        /* captions under the seekbar, each taking half the width */
        if (leftCaption != null || rightCaption != null) {
            // A missing caption becomes empty text so that both halves keep equal width.
            LinearLayout captions = new LinearLayout(context);
            captions.setOrientation(LinearLayout.HORIZONTAL);
            TextView left = new TextView(context);
            TextView right = new TextView(context);
            left.setText(leftCaption != null ? leftCaption : "");
            right.setText(rightCaption != null ? rightCaption : "");
            left.setTextSize(12f);
            right.setTextSize(12f);
            right.setGravity(Gravity.END);
            captions.addView(left, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            captions.addView(right, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            column.addView(captions);
        }
        return column;
    }

    /** The same slider in a dialog, with an optional "use default" box;
     *  {@code onApply} gets null for the default, and {@code onDone} runs
     *  after it. */
    static void dialog(Context context, String label, String titleSuffix, String[] names,
            int initial, String left, String right, String defaultName,
            boolean hasOwnValue, Consumer<Integer> onApply, Runnable onDone) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int margin = Ui.dp(context, 20);
        body.setPadding(margin, margin / 2, margin, 0);

        // Single-element arrays let the lambdas below update values that are created afterwards.
        int[] selected = { initial };
        /* the dialog title follows the live caption plus the fixed suffix */
        AlertDialog[] alert = new AlertDialog[1];
        // During view() the dialog does not exist yet, so the first caption is skipped. The
        // builder sets the starting title instead.
        LinearLayout sliderView = view(context, label, names, initial, left, right,
                caption -> {
                    if (alert[0] != null) alert[0].setTitle(caption + titleSuffix);
                },
                step -> selected[0] = step);
        CheckBox defaults = null;
        if (defaultName != null) {
            defaults = new CheckBox(context);
            defaults.setText(Tx.s(R.string.game_default_value, defaultName));
            // The box starts checked when hasOwnValue is false. While it is checked, the
            // slider is dimmed to 0.4 alpha but still movable.
            defaults.setChecked(!hasOwnValue);
            sliderView.setAlpha(hasOwnValue ? 1f : 0.4f);
            defaults.setOnCheckedChangeListener(
                    (b, checked) -> sliderView.setAlpha(checked ? 0.4f : 1f));
            body.addView(defaults);
        }
        body.addView(sliderView);
        CheckBox useDefault = defaults;

        alert[0] = new PadFocus.Builder(context)
                .setTitle(title(label, names, initial) + titleSuffix)
                .setView(body)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // A checked box passes null, whatever the slider shows.
                    onApply.accept(useDefault != null && useDefault.isChecked() ? null
                            : selected[0]);
                    onDone.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }
}
