package dev.daltavik.android;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;

/**
 * The game's software keyboard: a text box over the game's screen.
 *
 * ask() blocks the calling thread until the user answers; the box itself
 * is built on the main thread whenever a screen is there to hold it.
 */
final class TextInput {
    private TextInput() {}

    /**
     * pending is only read or written under the class lock, since ask() runs on the core's thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static Request pending;
    private static GameActivity screen;

    private static String utf8(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** The core's call: a blocking, cancelable text prompt. All texts come
     *  as UTF-8; the answer goes back as UTF-8, null when cancelled. */
    static byte[] ask(byte[] bTitle, byte[] bSub, byte[] bGuide, byte[] bInitial,
                      int maxLength, int minLength) {
        var r = new Request(
            utf8(bTitle),
            utf8(bSub),
            utf8(bGuide),
            utf8(bInitial),
            Math.max(0, maxLength),
            Math.max(0, minLength));
        if (r.max > 0 && r.min > r.max)
            // They contradict: the user must be able to submit something,
            // so the maximum wins.
            Native.note("[RED] keyboard: minimum length " + r.min
                + " above the maximum " + r.max
                + ": the maximum is used as the minimum");
        // Published before the post so that show() finds it.
        synchronized (TextInput.class) { pending = r; }
        UI.post(TextInput::show);

        synchronized (r) {
            // The loop guards against spurious wakeups. done is set under r's lock in finish().
            while (!r.done) {
                try { r.wait(); } catch (InterruptedException e) {
                    // An interrupt ends the wait with result still null, so the core gets a
                    // cancel. The interrupt flag is restored for the caller.
                    // The box, if up, is closed on the main thread.
                    UI.post(() -> finish(r, null));
                    Thread.currentThread().interrupt(); break;
                }
            }
        }
        synchronized (TextInput.class) {
            // Clears only its own request, which is still set here after an interrupt.
            if (pending == r) pending = null;
        }
        return r.result == null ? null : r.result.getBytes(StandardCharsets.UTF_8);
    }

    /** Release the waiting caller with the given answer. */
    private static void finish(Request r, String result) {
        // The dismiss listener is detached before dismissing, so closing the box cannot call back
        // into this flow.
        if (r.dialog != null) {
            r.dialog.setOnDismissListener(null);
            r.dialog.dismiss();
            r.dialog = null;
        }
        synchronized (TextInput.class) { if (pending == r) pending = null; }
        // result and done are set under r's lock before notifyAll, matching the wait loop in
        // ask().
        synchronized (r) { r.result = result; r.done = true; r.notifyAll(); }
    }

    /** The game's screen came up: shows a box that is waiting for one. */
    static void screen(GameActivity g) {
        screen = g;
        show();
    }

    /**
     * The game's screen is going away. If it is not finishing, as when recreated, the request
     * stays pending with its typed text for the next screen.
     */
    static void gone(GameActivity g) {
        if (screen == g) {
            screen = null;
            Request r;
            synchronized (TextInput.class) { r = pending; }
            if (r != null) {
                if (r.dialog != null) {
                    // Keep what was typed so far for the box shown on the
                    // next screen.
                    EditText f = r.dialog.findViewById(android.R.id.edit);
                    r.typed = f.getText().toString();
                    r.dialog.setOnDismissListener(null);
                    r.dialog.dismiss();
                    r.dialog = null;
                }
                // The screen is going for good: the game gets a cancel.
                if (g.isFinishing()) {
                    Native.note("[RED] keyboard: the game's screen closed"
                        + " while its input box was up: the game gets a cancel");
                    finish(r, null);
                }
            }
        }
    }

    /**
     * Counts UTF-16 code units, as LengthFilter does, so a character outside the BMP counts as
     * two.
     */
    private static int chars(CharSequence s) {
        return s.length();
    }

    private static void show() {
        final Request r;
        synchronized (TextInput.class) { r = pending; }
        final GameActivity act = screen;

        // Without a usable screen the request stays pending; the screen's
        // return calls here again. A box already up is not shown twice.
        if (r == null || r.done || r.dialog != null || act == null
                || act.isFinishing() || act.isDestroyed()) return;

        // A minimum above the maximum could never be met: clamp it rather
        // than box the user out.
        final int minLen = r.max > 0 ? Math.min(r.min, r.max) : r.min;

        final EditText input = new EditText(act);
        input.setId(android.R.id.edit); input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE
            | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // A maximum becomes a cap, and a text over it is cut to fit.
        if (r.max > 0) input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(r.max) });
        // A return shows what the user typed, not the original text.
        String t = r.typed != null ? r.typed : r.initial;
        // Cut here as well: a 10-character text with max 4 shows its first 4.
        input.setText(r.max > 0 && t.length() > r.max ? t.substring(0, r.max) : t);
        input.setSelection(input.getText().length());
        if (!r.guide.isEmpty()) input.setHint(r.guide);

        float d = act.getResources().getDisplayMetrics().density;
        FrameLayout box = new FrameLayout(act);
        int pad = Math.round(20 * d);
        box.setPadding(pad, Math.round(8 * d), pad, 0);
        box.addView(input);

        StringBuilder msg = new StringBuilder(r.sub);
        if (!r.guide.isEmpty()) msg.append(msg.length() > 0 ? "\n" : "").append(r.guide);
        if (minLen > 0) msg.append(msg.length() > 0 ? "\n" : "").append("At least ")
            .append(minLen).append(minLen == 1 ? " character." : " characters.");

        AlertDialog.Builder b = new PadFocus.Builder(act)
            .setTitle(r.title.isEmpty() ? Tx.s(R.string.game_enter_text) : r.title)
            .setView(box)
            .setPositiveButton(android.R.string.ok, null) // wired below: no submit below `minLen`
            .setNegativeButton(Tx.s(R.string.common_cancel), (x, which) -> finish(r, null))
            .setCancelable(true);
        if (msg.length() > 0) b.setMessage(msg);
        // An outside tap does not cancel; Back and the button still do.
        final AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(x -> finish(r, null));

        final Runnable submit = () -> {
            // The same gate as the button's enabled state.
            if (chars(input.getText()) < minLen) return;
            finish(r, input.getText().toString());
        };
        // Replacing the button's click listener after show keeps AlertDialog from closing on every
        // click, so a short text leaves the box open.
        dlg.setOnShowListener(x -> {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> submit.run());
            // Disabled until the minimum length is reached.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chars(input.getText()) >= minLen);
            input.requestFocus();
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int c, int af) {}
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The button is null until the dialog is shown. The onShow check covers the state
                // at that point.
                if (dlg.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(chars(s) >= minLen);
            }
        });
        // The IME's Done and Enter (hardware keyboard) submit.
        input.setOnEditorActionListener((v, id, e) -> {
            if (!(id == EditorInfo.IME_ACTION_DONE
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER))) return false;
            // IME Done usually comes with no event. A hardware Enter comes as down then up, and
            // only the down submits.
            if (e == null || e.getAction() == KeyEvent.ACTION_DOWN) submit.run();
            return true; // consumed: up-events must not run the action twice
        });
        // The keyboard comes up with the box.
        if (dlg.getWindow() != null)
            dlg.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Set before show so a later show() call sees the box and returns.
        r.dialog = dlg;
        dlg.show();
    }

    private static final class Request {
        final String title, sub, guide, initial; final int max, min;
        /** What the user had in the box when the screen went away, shown
         *  again in the next box. */
        String typed;
        /**
         * done and result are only accessed under this Request's own lock.
         */
        boolean done; String result;

        /** The box on screen, or null while none is shown. */
        AlertDialog dialog;

        Request(String t, String s, String g, String i, int mx, int mn) {
            title = t; sub = s; guide = g; initial = i; max = mx; min = mn;
        }
    }
}
