package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The time-of-day override, stored as "yyyy-MM-ddTHH:mm" (a value with
 * seconds is read too); empty means the phone's clock.
 */
final class TimeOfDay {
    private TimeOfDay() {}

    /** The prefs value as shown to the user: the phone's clock if unset. */
    static String label(Context ctx) {
        String t = Prefs.timeOverride(ctx);
        // Shown with a space in place of the T.
        return t.isEmpty() ? Tx.s(R.string.game_the_phone_s_clock) : t.replace('T', ' ');
    }

    /** Offers picking a date and time, or going back to the phone's clock;
     *  onChanged runs once the setting changed. */
    static void dialog(final Activity act, final Runnable onChanged) {
        String[] opts = { Tx.s(R.string.game_pick_a_date_and_time),
                          Tx.s(R.string.game_the_phone_s_clock) };
        new AlertDialog.Builder(act).setTitle(Tx.s(R.string.common_time_of_day))
            .setItems(opts, (d, which) -> {
                // Clearing passes null, and onChanged runs straight away.
                if (which == 0) pickDate(act, onChanged);
                else { Prefs.timeOverride(act, null); onChanged.run(); }
            })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void pickDate(final Activity act, final Runnable onChanged) {
        final Calendar c = Calendar.getInstance();
        String cur = Prefs.timeOverride(act);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        if (!cur.isEmpty()) try { // seed from the current override
            // A 16-character value has no seconds, so ":00" is added and one pattern parses both.
            // This parser is lenient, unlike valid()'s.
            c.setTime(f.parse(cur.length() == 16 ? cur + ":00" : cur));
        } catch (ParseException ig) { /* malformed: start from now */ }

        // DatePicker months are 0-based, as Calendar's are, so they pass through unchanged.
        new DatePickerDialog(act, (v, y, m, d) -> {
            c.set(y, m, d);
            new TimePickerDialog(act, (tv, h, min) -> {
                c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, min);
                c.set(Calendar.SECOND, 0);
                // Seconds are left out of the stored value. The 24-hour picker gives hours 0 to
                // 23.
                String s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ROOT).format(c.getTime());
                // Never store a value valid() rejects.
                if (!valid(s)) {
                    Toast.makeText(act, Tx.s(R.string.game_not_a_valid_date_time, s), Toast.LENGTH_LONG).show();
                    return;
                }
                Prefs.timeOverride(act, s); onChanged.run();
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** Shape and range both, by parsing with a strict parser. */
    static boolean valid(String s) {
        // The regex fixes the shape with ASCII digits. The strict parse then rejects out-of-range
        // fields such as month 13 or hour 25.
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2})?")) return false;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        f.setLenient(false);
        try {
            // Normalise to second precision so both shapes parse alike.
            f.parse(s.length() == 16 ? s + ":00" : s); return true;
        } catch (ParseException e) { return false; }
    }
}
