package dev.daltavik.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.util.Log;
import android.widget.Toast;

import java.util.Collections;
import java.util.Locale;

/**
 * Launcher shortcuts pin a single library game to the home screen, tap
 * launching it through {@link FrontendLaunch}.
 */
final class Shortcuts {
    private Shortcuts() {}

    /** Launcher id for a game, constant per title id so re-pinning replaces
     *  the existing pin instead of stacking duplicates. */
    static String id(Game game) {
        // The title id is upper-cased so that a title id in either case maps to the same shortcut.
        return "game-" + game.titleId.toUpperCase(Locale.ROOT);
    }

    /** Intent that opens FrontendLaunch with the game's title id. */
    static Intent intent(Context context, Game game) {
        return new Intent(Intent.ACTION_MAIN)
                .setClassName(context, FrontendLaunch.class.getName())
                .putExtra("title_id", game.titleId.toUpperCase(Locale.ROOT));
    }

    /** Whether the launcher offers pinning at all. */
    static boolean supported(Context context) {
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        return shortcuts != null && shortcuts.isRequestPinShortcutSupported();
    }

    /** Asks the launcher to pin the game; the confirmation dialog is the
     *  launcher's own UI. */
    static void pin(Context context, Game game) {
        ShortcutManager shortcuts = context.getSystemService(ShortcutManager.class);
        // This check repeats supported(), so callers need not check first.
        if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) {
            Toast.makeText(context, Tx.s(R.string.settings_this_launcher_cannot_pin_shortcuts),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Names over 25 characters become 24 characters plus an ellipsis, 25 in all. A
        // 30-character name keeps its first 24.
        String label = game.name.length() > 25 ? game.name.substring(0, 24) + "\u2026" : game.name;
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, id(game))
                .setShortLabel(label)
                .setLongLabel(game.name)
                .setIcon(icon(context, game.name))
                .setIntent(intent(context, game))
                .build();
        try {
            // A false return means the launcher refused the request, not that the user declined.
            if (!shortcuts.requestPinShortcut(shortcut, null)) {
                Toast.makeText(context, Tx.s(R.string.settings_the_launcher_did_not_accept),
                        Toast.LENGTH_LONG).show();
            } else {
                /* an existing pin with the same id also gets the current
                 * label, icon and intent */
                shortcuts.updateShortcuts(Collections.singletonList(shortcut));
            }
        } catch (RuntimeException e) {
            Log.w("daltavik",
                    "Shortcuts: pin " + game.titleId + " failed: " + e);
            Toast.makeText(context,
                    Tx.s(R.string.settings_could_not_add_shortcut, e.getMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Adaptive-icon bitmap: the name's first letter centred on the banana
     *  background. */
    static Icon icon(Context context, String name) {
        // The bitmap is 432 px square; the letter is drawn at 0.36 of that size, about 155 px.
        final int px = 432;
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getColor(R.color.bn_banana));

        String initial = (name == null ? "" : name.trim());
        // offsetByCodePoints keeps a surrogate pair whole, so an initial outside the BMP is not
        // split. A null or blank name shows "?".
        initial = initial.isEmpty() ? "?"
                : initial.substring(0, initial.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(context.getColor(R.color.bn_on_banana));
        text.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        text.setTextSize(px * 0.36f);
        text.setTextAlign(Paint.Align.CENTER);
        Rect bounds = new Rect();
        text.getTextBounds(initial, 0, initial.length(), bounds);
        // drawText places the baseline at y. Subtracting the glyph bounds' centre puts the
        // letter's visual centre in the middle of the bitmap.
        canvas.drawText(initial, px / 2f, px / 2f - bounds.exactCenterY(), text);

        return Icon.createWithAdaptiveBitmap(bitmap);
    }
}
