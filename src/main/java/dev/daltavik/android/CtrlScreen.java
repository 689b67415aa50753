/*
 * Shows a full-screen controller-setup overlay over the game's activity while the native side
 * reports the applet as open, and sends the player's choices back as button ids. The activity
 * attaches with screen and detaches with gone. When native state flips, changed posts sync to the
 * main thread, and sync builds the overlay with show or removes it with hide. While the overlay
 * exists, TICK polls the native state text every 100 ms and rewrites the hint, the ok and join
 * buttons and one card per slot row. All fields are static, so there is one overlay and one
 * attached activity at a time.
 */
package dev.daltavik.android;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * Native controller applet: what is drawn when a game asks for player input.
 * Drawn over the game's screen and bound to its lifecycle.
 *
 * The native side holds the state: this screen draws what it reports and
 * forwards what the player does as button ids: 0 = cancel, 1 = ok, 2 = join
 * with on-screen controls (only shown when the game allows it and no gamepad
 * is connected).
 */
final class CtrlScreen {
    private CtrlScreen() {}

    /**
     * Attached activity, null between gone and the next screen call; while it is null the cards
     * are not rebuilt and the join button stays hidden.
     */
    private static GameActivity screen;
    /**
     * Volatile because changed writes it and then hands the view work to the main thread through a
     * post, while sync and back read it there.
     */
    private static volatile boolean open;
    /**
     * Overlay root while shown; null means hidden, and TICK stops rescheduling once it is null.
     */
    private static View view;
    private static TextView hint;
    private static LinearLayout cards;
    private static Button ok;
    private static Button touchJoin;
    /**
     * Density from the last show; card, button and params scale their dp sizes with it, so show
     * sets it before building anything.
     */
    private static float density;

    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Polling loop: the state text is a tab-separated header row followed by one row per slot;
     * when the header does not start with open, the previous views are kept and the loop just
     * polls again.
     */
    private static final Runnable TICK = new Runnable() {
        @Override
        public void run() {
            if (view == null)
                return;
            String[] rows = state().split("\n");
            if (rows.length == 0 || !rows[0].startsWith("open")) {
                UI.postDelayed(this, 100);
                return;
            }
            // Limit -1 keeps trailing empty fields so column indexes stay fixed; header fields 1,
            // 2, 4 and 5 are read as count, lowest, ok enabled and join enabled, and as 0 when
            // missing or not numeric.
            String[] head = rows[0].split("\t", -1);
            int count = num(head, 1);
            int lowest = num(head, 2);
            boolean okOn = num(head, 4) != 0;
            boolean joinOn = num(head, 5) != 0;
            // Example: count 4 and lowest 2 give the range text 4–2, count 2 and lowest 2 give
            // just 2, and lowest 1 always uses the one-player string.
            hint.setText(Tx.s(R.string.game_press_lr_hint, lowest == 1 ? Tx.s(R.string.game_1_player)
                    : Tx.s(R.string.game_n_players,
                    count > 1 && count != lowest ? (count + "–" + lowest) : String.valueOf(lowest))));
            // A disabled ok button is also dimmed to 40% opacity.
            ok.setEnabled(okOn);
            ok.setAlpha(okOn ? 1f : 0.4f);
            // The join button shows only if the header allows it, an activity is attached and that
            // activity reports no gamepad.
            touchJoin.setVisibility(
                    joinOn && screen != null && !screen.gamepadConnected() ? View.VISIBLE : View.GONE);
            // Draw the slot cards once per slot set, then just update them.
            if (screen != null && cards.getChildCount() != rows.length - 1) {
                cards.removeAllViews();
                for (int i = 1; i < rows.length; i++)
                    cards.addView(card(screen));
            }
            // Bounded by the child count too, since without an attached activity the cards are not
            // rebuilt and may be fewer than the rows.
            for (int i = 1; i < rows.length && i - 1 < cards.getChildCount(); i++)
                fill((LinearLayout) cards.getChildAt(i - 1), rows[i].split("\t", -1));
            UI.postDelayed(this, 100);
        }
    };

    /** The core opened or closed the applet; the view update runs on the main thread. */
    static void changed(boolean isOpen) {
        // Stored at once so back sees the new value before the posted sync runs.
        open = isOpen;
        UI.post(CtrlScreen::sync);
    }

    /**
     * Reads the native state directly, so an applet that was already open when the activity
     * attached is shown at once.
     */
    static void screen(GameActivity s) {
        screen = s;
        open = state().startsWith("open");
        sync();
    }

    static void gone(GameActivity s) {
        // Only the currently attached activity may detach; a late call from another activity is
        // ignored.
        if (screen == s) {
            hide();
            screen = null;
            // A cancel is sent only when the activity is finishing; a detach without finishing
            // leaves the applet open for the next screen call to redraw.
            if (open && s.isFinishing()) {
                // activity finishing while the applet is up: the game gets a cancel
                Native.note("[RED] controller applet: the game's screen closed while it was up: "
                        + "the game gets a cancel");
                Native.ctrlButton(0);
            }
        }
    }

    /** Back key: while open it cancels the applet instead of leaving the app. */
    static boolean back() {
        // Returns true when the key was consumed.
        if (!open)
            return false;
        Native.ctrlButton(0); // cancel
        return true;
    }

    private static String state() {
        byte[] s = Native.ctrlState();
        // A null state from native reads as closed, so callers only need to test the open prefix.
        return s == null ? "closed" : new String(s, StandardCharsets.UTF_8);
    }

    private static void sync() {
        // Only a live, attached activity gets the overlay, and an overlay that already exists is
        // kept rather than rebuilt.
        if (open && screen != null && !screen.isFinishing() && !screen.isDestroyed()) {
            if (view == null)
                show(screen);
        } else {
            hide();
        }
    }

    private static void hide() {
        if (view == null)
            return;
        // Cancels the pending poll; TICK would also return early once view is null.
        UI.removeCallbacks(TICK);
        if (view.getParent() instanceof FrameLayout)
            ((FrameLayout) view.getParent()).removeView(view);
        view = null;
    }

    private static void show(GameActivity s) {
        density = s.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(s);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xE0101418);
        // Clickable so touches on the backdrop are consumed by the overlay instead of reaching the
        // game beneath it.
        root.setClickable(true);
        root.setFocusable(false);
        int pad = Math.round(24 * density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = text(s, Tx.s(R.string.game_controllers), 24, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(title);
        hint = text(s, "", 15, 0xFFB8C4CC);
        // In params, -2 is wrap-content width and -1 match-parent; the second argument is a top
        // margin in dp.
        root.addView(hint, params(-2, 8));
        cards = new LinearLayout(s);
        cards.setOrientation(LinearLayout.HORIZONTAL);
        cards.setGravity(Gravity.CENTER);
        root.addView(cards, params(-1, 20));
        LinearLayout buttons = new LinearLayout(s);
        buttons.setGravity(Gravity.CENTER);
        // Each button only forwards its id to native; the views change when a later poll sees the
        // new state.
        Button cancel = button(s, Tx.s(R.string.game_cancel_b), v -> Native.ctrlButton(0));
        touchJoin = button(s, Tx.s(R.string.game_join_with_on_screen_controls),
                v -> Native.ctrlButton(2));
        ok = button(s, Tx.s(R.string.game_ok_a), v -> Native.ctrlButton(1));
        buttons.addView(cancel);
        buttons.addView(touchJoin);
        buttons.addView(ok);
        root.addView(buttons, params(-2, 20));
        // Inserted at the panel view's position, or on top when there is none.
        FrameLayout container = s.rootView();
        // indexOfChild gives -1 when there is no panel; adding at the panel's index puts the
        // overlay just below the panel view, which stays drawn above it.
        int at = container.indexOfChild(s.panelView());
        container.addView(
                root, at < 0 ? container.getChildCount() : at, new FrameLayout.LayoutParams(-1, -1));
        view = root;
        // The first poll runs synchronously so the overlay is filled before it is drawn; it also
        // starts the 100 ms loop.
        TICK.run();
    }

    /** One slot's card: player number, status line and detail line. */
    private static LinearLayout card(GameActivity s) {
        LinearLayout card = new LinearLayout(s);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(12 * density);
        card.setPadding(pad, pad, pad, pad);
        // fill finds these three views by position: 0 player number, 1 status, 2 detail.
        card.addView(text(s, "", 18, 0xFFFFFFFF));
        card.addView(text(s, "", 14, 0xFFFFFFFF));
        card.addView(text(s, "", 12, 0xFFB8C4CC));
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(Math.round(150 * density), Math.round(130 * density));
        lp.setMargins(Math.round(6 * density), 0, Math.round(6 * density), 0);
        card.setLayoutParams(lp);
        return card;
    }

    private static void fill(LinearLayout card, String[] f) {
        // Slot row fields are 0 player number, 1 -1 for an empty slot, 2 status, 3 hex color or -,
        // 4 detail; shorter rows leave the card unchanged.
        if (f.length < 5)
            return;
        boolean empty = "-1".equals(f[1]);
        int tone = 0xFF2E3A44; // default when the slot has no color
        if (!"-".equals(f[3]) && f[3].length() == 8) {
            try {
                // Parsing as long accepts values above the int range, and the shift drops the
                // alpha byte; example: FF8800CC becomes 0xFFFF8800. Bad hex keeps the default
                // tone.
                tone = (int) (0xFF000000L | (Long.parseLong(f[3], 16) >>> 8)); // RRGGBBAA -> opaque RRGGBB
            } catch (NumberFormatException ignored) {
            }
        }
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * density);
        // Empty slots get a transparent fill with a grey outline; taken slots are filled and
        // outlined in their tone.
        bg.setColor(empty ? 0x00000000 : tone);
        bg.setStroke(Math.round(2 * density), empty ? 0xFF55626C : tone);
        card.setBackground(bg);
        ((TextView) card.getChildAt(0)).setText(Tx.s(R.string.game_player_n, f[0]));
        ((TextView) card.getChildAt(1))
                .setText(empty ? Tx.s(R.string.game_press_l_r) : f[2]);
        ((TextView) card.getChildAt(1)).setAlpha(empty ? 0.6f : 1f);
        ((TextView) card.getChildAt(2)).setText(f[4]);
    }

    private static int num(String[] f, int i) {
        try {
            // A missing index or non-numeric text reads as 0; surrounding whitespace is trimmed
            // first.
            return i < f.length ? Integer.parseInt(f[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static TextView text(GameActivity s, String t, float sp, int color) {
        TextView v = new TextView(s);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        return v;
    }

    private static Button button(GameActivity s, String t, android.view.View.OnClickListener l) {
        Button b = new Button(s);
        b.setText(t);
        b.setAllCaps(false);
        b.setFocusable(false);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(Math.round(8 * density), 0, Math.round(8 * density), 0);
        b.setLayoutParams(lp);
        return b;
    }

    private static LinearLayout.LayoutParams params(int w, int topDp) {
        // Height is always wrap-content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, -2);
        lp.topMargin = Math.round(topDp * density);
        return lp;
    }
}
