package dev.daltavik.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.IntConsumer;

// Lossless Scaling frame generation: the setting, and the Lossless.dll that provides it.
// The player supplies their own Lossless.dll; we find it, keep a private copy and
// hand its path and the switches to the engine through the environment.
final class Lsfg {

    private Lsfg() {}

    // the places searched for Lossless.dll, besides the app's own external files
    static final String[] KNOWN = {
            "/storage/emulated/0/Documents/Emulation/bios/Lossless.dll",
            "/storage/emulated/0/Switch2/Lossless.dll",
            "/storage/emulated/0/Download/Lossless.dll",
    };

    // what happened on the last search, for showing to the user
    static String note = "";

    static final int[] MULTS = {2, 3, 4};
    static final int[] TARGETS = {0, 60, 90, 120};   // 0 = fixed multiplier
    static final int[] FLOWS = {25, 50, 75, 100};

    // where the DLL is kept: a private copy inside this app's files
    static File privateCopy(Context c) {
        return new File(c.getFilesDir(), "lsfg/Lossless.dll");
    }

    private static SharedPreferences prefs(Context c) { return Prefs.of(c); }

    static boolean on(Context c) { return prefs(c).getBoolean("lsfg", false); }

    static int multiplier(Context c) { return prefs(c).getInt("lsfg_mult", 2); }

     static int target(Context c) { return prefs(c).getInt("lsfg_target", 0); }

    static int flow(Context c) {
        int v = prefs(c).getInt("lsfg_flow", 50);
        // A stored value of zero or below reads as 100%, not as a zero-sized flow field. The
        // default when nothing is stored is 50.
        return v > 0 ? v : 100;
    }

    // a real DLL, not a stray file with the name: an MZ header, and not a sliver
    // (a truncated download must not pass as a working generator)
    private static boolean looksLikeDll(File f) {
        // A file under 100 000 bytes is rejected before it is opened. Only the first two bytes are
        // checked after that.
        if (!f.isFile() || f.length() < 100_000) return false;
        try (InputStream in = new FileInputStream(f)) {
            return in.read() == 'M' && in.read() == 'Z';
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    // stream into a ".part" file, then rename it into place
    private static void copy(InputStream in, File dest) throws IOException {
        File d = dest.getParentFile();
        if (d != null && !d.isDirectory() && !d.mkdirs())
            throw new IOException("cannot create " + d);
        // The copy goes to "<dest>.part" first. A failed or cut-off copy then never stands at the
        // real path.
        File tmp = new File(dest.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
        }
        // If the rename fails, the ".part" file is left behind and the call throws.
        if (!tmp.renameTo(dest)) throw new IOException("cannot replace " + dest);
    }

    // Finds a Lossless.dll in the known places and refreshes the private copy from
    // it when its size or date changed; falls back to the private copy alone.
    static File find(Context c) {
        File priv = privateCopy(c);
        File ours = c.getExternalFilesDir(null);
        String[] paths = KNOWN;
        if (ours != null) {
            paths = new String[KNOWN.length + 1];
            System.arraycopy(KNOWN, 0, paths, 0, KNOWN.length);
            paths[KNOWN.length] = new File(ours, "Lossless.dll").getPath();
        }
        // The first good candidate wins, in the order of KNOWN. The app's own external files
        // folder is checked last.
        boolean copyFailed = false;
        for (String p : paths) {
            File f = new File(p);
            if (!looksLikeDll(f)) continue;
            try {
                // Size and modification time together decide whether the private copy is current.
                // The contents are never compared.
                boolean same = priv.isFile()
                        && priv.length() == f.length()
                        && priv.lastModified() == f.lastModified();
                if (!same) {
                    try (InputStream in = new FileInputStream(f)) {
                        copy(in, priv);
                    }
                    // The private copy takes the source's time so the next search sees it as the
                    // same file. The result is not checked, so if the time does not stick, every
                    // search copies again.
                    priv.setLastModified(f.lastModified());
                }
                note = Tx.s(R.string.game_dll_from, p);
                return priv;
            } catch (IOException | SecurityException e) {
                // say so, and go on to the next place
                copyFailed = true;
                note = Tx.s(R.string.game_dll_could_not_be_copied, p, e.getMessage());
            }
        }
        // No known place had a good DLL, so a private copy from an earlier search or a hand pick
        // is used as it stands.
        if (looksLikeDll(priv)) {     // the copy picked by hand, as is
            note = Tx.s(R.string.game_lossless_dll_the_copy_picked);
            return priv;
        }
        // A note about a failed copy in this search is kept, rather than being replaced by the
        // generic "not found".
        if (!copyFailed) {
            note = "Lossless.dll not found (looked in Documents/Emulation/bios, " +
                    "Switch2, Download and the app's files)";
        }
        return null;
    }

    // import a Lossless.dll the user picked by hand; null = it worked
    static String install(Context c, Uri uri) {
        File pick = new File(privateCopy(c).getPath() + ".pick");
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) return "cannot open " + uri;
            copy(in, pick);
        } catch (IOException | SecurityException e) {
            // an answer for the user, not a crash
            return e.getMessage();
        }
        // The file is checked before it takes the private copy's place. A bad pick is deleted so
        // find's fallback cannot hand it out later, and an existing copy is kept.
        if (!looksLikeDll(pick)) {
            pick.delete();
            return Tx.s(R.string.game_that_file_is_not_a);
        }
        if (!pick.renameTo(privateCopy(c))) {
            pick.delete();
            return "cannot replace " + privateCopy(c);
        }
        note = Tx.s(R.string.game_lossless_dll_picked_by_hand);
        return null;
    }

    // the engine's side: the DLL path only when we have one, and always the switches
    static void env(Context c, List<String> env) {
        // This search may copy the DLL, so building the environment can do file work.
        File dll = find(c);
        if (dll != null) env.add("DM_LSFG_DLL=" + dll.getPath());
        env.add("DM_LSFG=" + (on(c) ? 1 : 0));
        env.add("DM_LSFG_MULT=" + multiplier(c));
        env.add("DM_LSFG_TARGET=" + target(c));
        env.add("DM_LSFG_FLOW=" + flow(c));
    }

    // a row of choices; each button's id is 1000 + its index, so a checked id
    // leads straight back to its value
    private static RadioGroup choice(Context c, int[] values, int cur,
                                     String[] labels, IntConsumer put) {
        RadioGroup g = new RadioGroup(c);
        g.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < values.length; i++) {
            RadioButton b = new RadioButton(c);
            b.setText(labels[i]);
            // Ids run from 1000 within each group, so the listener gets the index back as id -
            // 1000. For example, 1002 selects values[2].
            b.setId(1000 + i);
            g.addView(b);
            // If the stored value matches none of the choices, no button starts out checked.
            if (values[i] == cur) b.setChecked(true);
        }
        g.setOnCheckedChangeListener((rg, id) -> put.accept(values[id - 1000]));
        return g;
    }

    // Adds the frame generation settings to `into`; returns the status line,
    // which shows `note`.
    static TextView rows(Context c, LinearLayout into, String note, Runnable onChange) {
        TextView header = new TextView(c);
        header.setText(Tx.s(R.string.game_frame_generation_lossless_scaling_yo));
        header.setPadding(0, 24, 0, 0);
        into.addView(header);

        // the detailed settings show only while frame generation is on; the
        // multiplier only while no target frame rate is set
        LinearLayout enabledPart = new LinearLayout(c);
        enabledPart.setOrientation(LinearLayout.VERTICAL);
        LinearLayout multiplierPart = new LinearLayout(c);
        multiplierPart.setOrientation(LinearLayout.VERTICAL);
        // Visibility is read back from the prefs, so it must run after each new value is written.
        Runnable refresh = () -> {
            enabledPart.setVisibility(on(c) ? View.VISIBLE : View.GONE);
            boolean fixed = target(c) == 0;
            multiplierPart.setVisibility(fixed ? View.VISIBLE : View.GONE);
        };
        CheckBox lsfgToggleBox = new CheckBox(c);
        lsfgToggleBox.setText(Tx.s(R.string.game_frame_generation_lsfg));
        lsfgToggleBox.setChecked(on(c));
        lsfgToggleBox.setOnCheckedChangeListener((b, v) -> {
                // commit() writes before it returns, so refresh and onChange then read the new
                // value.
                prefs(c).edit().putBoolean("lsfg", v).commit();
                refresh.run();
                onChange.run();
            });

        into.addView(lsfgToggleBox);

        TextView status = new TextView(c);
        status.setText(note);
        status.setTextSize(12);
        into.addView(status);

        TextView tgtLabel = new TextView(c);
        tgtLabel.setText(Tx.s(R.string.game_target_frame_rate));
        enabledPart.addView(tgtLabel);
        enabledPart.addView(choice(c, TARGETS, target(c),
                new String[]{Tx.s(R.string.game_fixed), "60", "90", "120"}, v -> {
                    prefs(c).edit().putInt("lsfg_target", v).commit();
                    refresh.run();
                    onChange.run();
                }));

        TextView multLabel = new TextView(c);
        multLabel.setText(Tx.s(R.string.game_frames_per_game_frame));
        multiplierPart.addView(multLabel);
        multiplierPart.addView(choice(c, MULTS, multiplier(c),
                new String[]{"2x", "3x", "4x"}, v -> {
                    prefs(c).edit().putInt("lsfg_mult", v).commit();
                    onChange.run();
                }));
        // The multiplier rows sit inside the enabled part, so switching frame generation off hides
        // them too.
        enabledPart.addView(multiplierPart);

        TextView flowLabel = new TextView(c);
        flowLabel.setText(Tx.s(R.string.game_motion_estimation_resolution_lower_i));
        enabledPart.addView(flowLabel);
        enabledPart.addView(choice(c, FLOWS, flow(c),
                new String[]{"25%", "50%", "75%", "100%"}, v -> {
                    prefs(c).edit().putInt("lsfg_flow", v).commit();
                    onChange.run();
                }));
        TextView note2 = new TextView(c);
        note2.setText(Tx.s(R.string.game_mode_performance_the_only_shader));
        note2.setTextSize(12);
        enabledPart.addView(note2);

        into.addView(enabledPart);
        // This sets the starting visibility from the stored settings, before any change happens.
        refresh.run();
        return status;
    }

    // hand the current settings to the engine
    static void push(Context c) {
        Native.frameGenSet(on(c), multiplier(c), target(c), flow(c));
    }
}
