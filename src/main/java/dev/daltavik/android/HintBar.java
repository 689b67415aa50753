/*
 * A horizontal strip of hints that is neither focusable nor clickable, and that is hidden from
 * accessibility together with its children. It starts as GONE. set() rebuilds its children from
 * the entries it is given and shows the bar. The static hasPad check tells callers whether a
 * gamepad is connected.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A rounded bar with one line of hints: a button pill plus a label each. */
final class HintBar extends LinearLayout {

    HintBar(Context c) {
        super(c);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setFocusable(false);
        setClickable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // d is one dp in pixels, so the paddings and sizes below are multiples of it, for example
        // 12 * d for 12dp.
        int d = Ui.dp(c, 1);
        setPadding(12 * d, 6 * d, 12 * d, 6 * d);
        // Card color, mostly opaque, fully rounded.
        setBackground(Ui.round(Ui.col(c, R.color.bn_card) & 0xFFFFFF | 0xD8_000000,
            Ui.dp(c, 999), 0, 0));
        // Stays hidden until set() gets at least one entry.
        setVisibility(GONE);
    }

    /** Each entry: {pill text or null, label}; no entries hide the bar. */
    void set(String[]... entries) {
        // Clearing first keeps repeated calls from stacking old hints.
        removeAllViews();
        if (entries.length == 0) { setVisibility(GONE); return; }
        Context c = getContext();
        int d = Ui.dp(c, 1);
        for (int i = 0; i < entries.length; i++) {
            String[] e = entries[i];
            // The pill is optional; an entry such as {null, "Back"} shows only its label.
            if (e[0] != null) {
                TextView pill = Ui.text(c, e[0], 11, R.color.bn_on_banana, 800);
                pill.setGravity(Gravity.CENTER);
                pill.setIncludeFontPadding(false);
                pill.setBackground(Ui.round(Ui.col(c, R.color.bn_banana),
                    Ui.dp(c, 999), 0, 0));
                // The fixed 20dp height with a 999dp corner radius gives fully round ends, and the
                // 20dp minimum width turns a one-letter pill into a circle.
                LayoutParams pp = new LayoutParams(LayoutParams.WRAP_CONTENT, 20 * d);
                pill.setMinWidth(20 * d);
                pill.setPadding(5 * d, 0, 5 * d, 0);
                addView(pill, pp);
            }
            // One line, cut with an ellipsis.
            TextView lab = Ui.text(c, e[1], 12, R.color.bn_text_2, 600);
            lab.setMaxLines(1);
            lab.setEllipsize(TextUtils.TruncateAt.END);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
            // A 5dp gap separates the label from its pill; when there is no pill the label starts
            // flush.
            lp.setMarginStart(e[0] != null ? 5 * d : 0);
            // 14dp between entries and none after the last one, so the bar's own 12dp padding
            // frames the row evenly.
            if (i < entries.length - 1) lp.setMarginEnd(14 * d);
            addView(lab, lp);
        }
        setVisibility(VISIBLE);
    }

    /** A gamepad (SOURCE_GAMEPAD) is connected. */
    static boolean hasPad(Context c) {
        // Every device counts, and the mask test needs all bits of SOURCE_GAMEPAD, not just any
        // overlap.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d != null
                && (d.getSources() & InputDevice.SOURCE_GAMEPAD)
                    == InputDevice.SOURCE_GAMEPAD)
                return true;
        }
        return false;
    }
}
