package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

/**
 * Dialogs a gamepad can use: with a pad connected a shown dialog puts the focus
 * on its likely answer (the checked or first item of a list, else the main
 * button), and each focus move ticks.
 */
final class PadFocus {
    private PadFocus() {}

    /** The app's dialog builder: its dialog theme, and pad focus on every dialog it makes. */
    static class Builder extends AlertDialog.Builder {
        Builder(Context context) {
            this(context, R.style.Theme_Banana_Dialog);
        }

        Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            watch(dialog);
            return dialog;
        }
    }

    /**
     * Hooks the dialog's window: a post on the not yet attached decor runs once it is
     * attached, that is when the dialog shows. Callers set their own show, cancel and
     * dismiss listeners, so none of those is used here.
     */
    private static void watch(AlertDialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        View decor = window.getDecorView();
        decor.post(() -> {
            Context c = dialog.getContext();
            decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> {
                // Only moves between views tick, not the first focus.
                if (was != null && now != null) UiSound.tick(c);
            });
            if (!HintBar.hasPad(c)) return;
            View target = target(dialog);
            // From touch mode, so the focus shows at once and not only after a first pad press.
            if (target != null) target.requestFocusFromTouch();
        });
    }

    /**
     * Where a pad user starts: the checked or first list item, else the first thing
     * to press in the caller's own view, else the main button.
     */
    private static View target(AlertDialog dialog) {
        ListView list = dialog.getListView();
        if (list != null && list.getCount() > 0) {
            // The list's own selector hardly shows on the dark card: the rows get the app's ring.
            list.setSelector(Ui.ripple(list.getContext(),
                    Ui.round(0, Ui.dp(list.getContext(), 12), 0, 0)));
            list.setSelection(Math.max(0, list.getCheckedItemPosition()));
            return list;
        }
        View own = firstFocusable(dialog.findViewById(android.R.id.custom));
        if (own != null) return own;
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                AlertDialog.BUTTON_NEGATIVE }) {
            View b = dialog.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && b.isEnabled()) return b;
        }
        return null;
    }

    /** The first visible, enabled view that takes focus, in layout order. */
    private static View firstFocusable(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE || !v.isEnabled()) return null;
        // A group counts only when it is pressed itself, like a settings row; a scroll view
        // takes focus too but holds what is to be pressed.
        if (v.isFocusable() && (v.isClickable() || !(v instanceof ViewGroup))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = firstFocusable(g.getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
