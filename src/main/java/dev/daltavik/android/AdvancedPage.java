/*
 * Builds the Advanced settings screen, either global (game null) or for one game, inside a layout
 * the activity supplies. build adds a header with a Reset all pill, an intro note, a search box
 * and two switches, then a body that one paint Runnable clears and refills on every change. A
 * non-empty query shows search hits; otherwise Developer picks between collapsible area sections
 * and a short list of common rows. Each row becomes either a chip row or a tap row whose sheet
 * edits the value, and both write through AdvancedSettings.set and re-read AdvancedSettings.own.
 * The Developer, Experimental and open-section state is static, so it outlives a rebuild and is
 * shared between the global page and every game page.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Advanced settings page, either global or for one game.
 *
 * Search stays one box. With Developer off it filters the rows a player may see;
 * with Developer on it filters every switch.
 */
final class AdvancedPage {
    /** Page state kept in memory, not in preferences. */
    private static boolean developer;

    /**
     * When on, experimental rows also appear in the common list; it starts off and is not saved to
     * preferences.
     */
    private static boolean experimental;

    /**
     * Names of the area sections expanded in Developer view; a tap on a section header adds or
     * removes its name.
     */
    private static final Set<String> openAreas = new HashSet<>();

    private AdvancedPage() {}

    static void show(MainActivity activity, String game, String gameTitle, Runnable onBack) {
        activity.openAdvanced(game, gameTitle);
    }

    static void build(MainActivity activity, LinearLayout content,
                      String game, String gameTitle, Runnable onBack) {
        // The table is cached by AdvancedSettings, so this list is built once per page and each
        // repaint reuses it.
        List<AdvancedTable.Row> rows = AdvancedSettings.table(activity);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // A one-element array lets the reset action and the listeners refer to the paint Runnable
        // before it is assigned below; it is assigned before the first run, so no tap can find it
        // null.
        Runnable[] paint = new Runnable[1];

        TextView reset = pill(activity, "Reset all", v -> Ui.confirmDanger(
            activity, "Reset all", game == null
                ? "Every row you set under Advanced goes back to Auto, for every game."
                : "Every row you set for " + gameTitle + " goes back to Auto.",
            "Reset all", () -> {
                // Repaint after the reset so every row shows Auto again.
                AdvancedSettings.resetAll(activity, game);
                paint[0].run();
            }));
        content.addView(Ui.header(activity, Ui.back(activity, v -> onBack.run()),
            "Advanced", gameTitle, reset));

        Ui.add(content,
            Ui.small(activity, game == null
                ? "Every switch starts at Auto: nothing is written and the app decides. "
                  + "A change applies at the next start; a line in env.txt or Extra environment wins."
                : "For " + gameTitle + " only; these win over Settings > Advanced. "
                  + "Auto writes nothing. A change applies at the next start."), 6);

        EditText search = new EditText(activity);
        search.setHint("Search a name, a symptom or DM_...");
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        Ui.add(content, search, 8);

        LinearLayout toggles = new LinearLayout(activity);
        toggles.setOrientation(LinearLayout.HORIZONTAL);
        Switch experimentalBox = new Switch(activity);
        Switch developerBox = new Switch(activity);
        experimentalBox.setText("Experimental  ");
        developerBox.setText("Developer  ");
        experimentalBox.setChecked(experimental);
        developerBox.setChecked(developer);
        toggles.addView(experimentalBox, Ui.wrap());
        toggles.addView(developerBox, Ui.wrap());
        Ui.add(content, toggles, 4);
        Ui.add(content, body, 4);

        // Each run rebuilds the whole body from scratch; a non-empty query is checked first, so
        // searching wins over both the Developer and the common view.
        paint[0] = () -> {
            body.removeAllViews();
            String query = search.getText().toString().trim();
            if (!query.isEmpty()) {
                // The Developer flag is passed along with the query, so the search scope follows
                // that switch.
                List<AdvancedTable.Row> hits = AdvancedTable.visible(rows, game, developer, query);
                if (hits.isEmpty()) {
                    // The hint to turn on Developer is added only while Developer is off, since
                    // with it on there is nothing wider to search.
                    body.addView(note(activity, "Nothing matches"
                        + (developer ? "." : ". Turn on Developer to search every switch.")));
                }
                for (AdvancedTable.Row row : hits) {
                    body.addView(row(activity, row, game));
                }
            } else if (developer) {
                areas(activity, body, rows, game, paint[0]);
            } else {
                common(activity, body, rows, game);
            }
        };

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // Every change to the text reruns paint, so the results follow each keystroke.
                paint[0].run();
            }
        });
        // Both switches update the static flag first and then repaint, because paint reads the
        // flags and not the switches.
        experimentalBox.setOnCheckedChangeListener((button, on) -> {
            experimental = on;
            paint[0].run();
        });
        developerBox.setOnCheckedChangeListener((button, on) -> {
            developer = on;
            paint[0].run();
        });
        // First fill of the body once every listener is in place.
        paint[0].run();
    }

    private static TextView pill(Context context, String text, View.OnClickListener action) {
        TextView view = Ui.text(context, text, 14, R.color.bn_text, 700);
        view.setPadding(Ui.dp(context, 12), Ui.dp(context, 8),
            Ui.dp(context, 12), Ui.dp(context, 8));
        view.setBackground(Ui.ripple(context,
            Ui.round(Ui.col(context, R.color.bn_tint), Ui.dp(context, 999), 0, 0)));
        view.setOnClickListener(action);
        view.setFocusable(true);
        return view;
    }

    private static TextView note(Context context, String text) {
        TextView view = Ui.small(context, text);
        view.setPadding(0, Ui.dp(context, 10), 0, Ui.dp(context, 4));
        return view;
    }

    /** Without Developer, only the editable friendly and advanced rows. */
    private static void common(MainActivity activity, LinearLayout body,
                               List<AdvancedTable.Row> rows, String game) {
        int shown = 0;
        // Two passes so that every friendly row comes before any advanced row; within a tier the
        // table order is kept.
        for (String want : new String[] {"friendly", "advanced"}) {
            for (AdvancedTable.Row row : AdvancedTable.visible(rows, game, false, "")) {
                if (!row.editable() || !row.tier.equals(want)) continue;
                // Experimental rows stay hidden here until the Experimental switch is on.
                if (!experimental && row.experimental()) continue;
                body.addView(row(activity, row, game));
                shown++;
            }
        }
        // The hint about Experimental is added only when it is off, since with it on nothing more
        // could appear.
        if (shown == 0) {
            body.addView(note(activity, "Nothing to set here"
                + (experimental ? "." : ". Experimental shows the rest.")));
        }
        body.addView(note(activity, "Search finds more switches."));
    }

    /** With Developer, every visible switch, grouped by area in sections that open on a tap. */
    private static void areas(MainActivity activity, LinearLayout body,
                              List<AdvancedTable.Row> rows, String game, Runnable paint) {
        // Sections follow the order of AdvancedTable.AREAS, and an area with no visible rows gets
        // no header at all.
        for (String area : AdvancedTable.AREAS) {
            List<AdvancedTable.Row> here = new ArrayList<>();
            for (AdvancedTable.Row row : AdvancedTable.visible(rows, game, true, "")) {
                if (row.area.equals(area)) here.add(row);
            }
            if (here.isEmpty()) continue;

            boolean open = openAreas.contains(area);
            TextView head = Ui.section(activity,
                (open ? "▾ " : "▸ ") + area + " (" + here.size() + ")");
            head.setOnClickListener(v -> {
                // remove returns false when the area was closed, so this one line toggles it; the
                // repaint then redraws the arrow and the rows.
                if (!openAreas.remove(area)) openAreas.add(area);
                paint.run();
            });
            body.addView(head);
            if (!open) continue;
            // Rows of an open section are listed friendly, then advanced, then developer; a row
            // whose tier is none of these three is not listed.
            for (String tier : new String[] {"friendly", "advanced", "developer"}) {
                for (AdvancedTable.Row row : here) {
                    if (row.tier.equals(tier)) body.addView(row(activity, row, game));
                }
            }
        }
    }

    /**
     * The row's answers shown as chips: Auto plus the switch's own options, or
     * Auto plus its preset numbers. Null for owned and developer rows and when
     * there are no choices or more than six chips; those keep a tap and a sheet.
     */
    private static List<String[]> chipsOf(AdvancedTable.Row row) {
        // Each chip is a {label, stored value} pair; Auto stores the empty string, which the click
        // handler turns into clearing the key.
        if (row.owned() || row.developer()) return null;
        List<String[]> chips = new ArrayList<>();
        chips.add(new String[] {"Auto", ""});
        if (row.type.equals("number")) {
            for (String preset : row.presets()) {
                // A preset "2" with unit "x" gives the label "2 x" and stores "2"; with no unit
                // the label is just "2".
                chips.add(new String[] {row.unit().isEmpty() ? preset : preset + " " + row.unit(), preset});
            }
        } else {
            chips.addAll(row.options());
        }
        // More than one chip means at least one real choice besides Auto; six options would make
        // seven chips, so that row falls back to a tap row.
        return chips.size() > 1 && chips.size() <= 6 ? chips : null;
    }

    private static View row(MainActivity activity, AdvancedTable.Row row, String game) {
        List<String[]> chips = chipsOf(row);
        if (chips == null) return tapRow(activity, row, game);

        // On a game's page, the global value shown as "Settings".
        String inherited = game != null ? AdvancedSettings.own(activity, row.name, null) : null;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, Ui.dp(activity, 12), 0, Ui.dp(activity, 6));

        LinearLayout title = new LinearLayout(activity);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(Ui.text(activity, row.title(), 16, R.color.bn_text, 700), Ui.wrap());
        if (row.experimental()) {
            LinearLayout.LayoutParams gap = Ui.wrap();
            gap.setMarginStart(Ui.dp(activity, 8));
            title.addView(Ui.tag(activity, "Experimental", true), gap);
        }
        box.addView(title, Ui.fill());

        if (!row.tryIf.isEmpty()) box.addView(Ui.small(activity, "Try this if " + row.tryIf + "."), Ui.fill());
        box.addView(Ui.small(activity, "Auto: " + row.deflt
            + (inherited != null ? ". Settings: " + row.optionLabel(inherited) + "." : ".")), Ui.fill());
        if (row.experimental() && !row.warn.isEmpty()) {
            TextView warn = Ui.small(activity, row.warn);
            warn.setTextColor(Ui.col(activity, R.color.bn_danger));
            box.addView(warn, Ui.fill());
        }

        Flow flow = new Flow(activity, Ui.dp(activity, 8));
        LinearLayout.LayoutParams flowParams = Ui.fill();
        flowParams.topMargin = Ui.dp(activity, 8);
        box.addView(flow, flowParams);

        // Every click handler captures this array, so a tap repaints all chips of the row and not
        // just the one tapped.
        TextView[] marks = new TextView[chips.size()];
        for (int i = 0; i < chips.size(); i++) {
            String stored = chips.get(i)[1];
            TextView chip = Ui.text(activity, chips.get(i)[0], 14, R.color.bn_text, 600);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 10),
                Ui.dp(activity, 16), Ui.dp(activity, 10));
            chip.setFocusable(true);
            chip.setOnClickListener(v -> {
                AdvancedSettings.set(activity, row.name, game, stored.isEmpty() ? null : stored);
                // The highlight comes from what is stored after the write, not from the chip that
                // was tapped.
                paintChips(activity, marks, chips, AdvancedSettings.own(activity, row.name, game));
            });
            flow.addView(chip);
            marks[i] = chip;
        }
        paintChips(activity, marks, chips, AdvancedSettings.own(activity, row.name, game));
        return box;
    }

    private static void paintChips(Context context, TextView[] marks,
                                   List<String[]> chips, String own) {
        // Auto is the default pick and the loop starts at 1, so a null value, or a stored value
        // that no chip offers, lights Auto; if two chips share a value, the later one wins.
        int picked = 0;
        for (int i = 1; i < chips.size(); i++) {
            if (chips.get(i)[1].equals(own)) picked = i;
        }
        for (int i = 0; i < marks.length; i++) {
            boolean on = i == picked;
            marks[i].setBackground(Ui.ripple(context,
                Ui.round(Ui.col(context, on ? R.color.bn_banana : R.color.bn_tint),
                    Ui.dp(context, 12), 0, 0)));
            marks[i].setTextColor(Ui.col(context, on ? R.color.bn_on_banana : R.color.bn_text));
        }
    }

    private static String shownValue(AdvancedTable.Row row, String own, String inherited) {
        // The value for this scope comes first, then the global one marked "(from Settings)", then
        // Auto with the default when there is one, for example "Auto: 1".
        return own != null
            ? row.optionLabel(own)
            : (inherited != null
                ? row.optionLabel(inherited) + " (from Settings)"
                : "Auto" + (row.deflt.isEmpty() ? "" : ": " + row.deflt));
    }

    private static View tapRow(MainActivity activity, AdvancedTable.Row row, String game) {
        String own = AdvancedSettings.own(activity, row.name, game);
        // Only a game page has a global value to inherit.
        String inherited = game == null ? null : AdvancedSettings.own(activity, row.name, null);
        Ui.Setting s = new Ui.Setting(activity,
            row.developer() ? "🛠" : "⚙",
            row.developer() ? row.name : row.title(), null);

        String value = shownValue(row, own, inherited);

        // An owned row cannot be edited here; a tap only shows a dialog naming the control that
        // sets it.
        if (row.owned()) {
            s.value("Set in " + row.owner + ".");
            s.view.setOnClickListener(v -> new PadFocus.Builder(activity)
                .setTitle(row.title())
                .setMessage("This one has its own control: " + row.owner + ".")
                .setPositiveButton(android.R.string.ok, null).show());
        } else {
            s.value(value).chevron(activity);
            s.view.setOnClickListener(v -> edit(activity, row, game, s));
        }

        // Developer rows show their meaning from the switches table, which may be null; owned rows
        // get no "Try this" line.
        String sub = row.developer() ? AdvancedSettings.meaning(activity, row.name)
            : row.tryIf.isEmpty() || row.owned() ? null : "Try this if " + row.tryIf + ".";
        s.note(sub);
        s.note.setMaxLines(8);
        s.value.setMaxLines(6);
        if (row.experimental()) s.badge("Experimental");
        // Changed marks a value stored in this scope only, so a value inherited from the global
        // page does not count.
        if (own != null) s.tag(activity, "Changed", false);
        return s.view;
    }

    private static void edit(MainActivity activity, AdvancedTable.Row row,
                             String game, Ui.Setting s) {
        // Prefills the field with this scope's own value, so under Auto the field starts empty.
        String current = AdvancedSettings.own(activity, row.name, game);

        EditText field = new EditText(activity);
        field.setSingleLine(true);
        // range may be null; it is only shown for number rows.
        double[] range = row.range();
        field.setInputType(row.type.equals("number")
            ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
            : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (current != null) field.setText(current);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        Ui.add(layout, Ui.small(activity,
            (row.type.equals("number") && range != null
                ? "A number from " + trim(range[0]) + " to " + trim(range[1])
                      + (row.unit().isEmpty() ? "" : " " + row.unit()) + ". "
                : "The value after " + row.name + "=. ")
            + "Empty or Auto writes nothing."
            + (row.experimental() ? "\n" + row.warn : "")), 4);
        Ui.add(layout, field, 8);

        // Updates this one row in place instead of rebuilding the page, reading the stored values
        // again after the write.
        Runnable repaint = () -> {
            String now = AdvancedSettings.own(activity, row.name, game);
            String inherited = game == null ? null : AdvancedSettings.own(activity, row.name, null);
            s.value(shownValue(row, now, inherited));
            s.tag(activity, now != null ? "Changed" : null, false);
        };
        Ui.sheet(activity, row.developer() ? row.name : row.title(), layout)
            .setPositiveButton("Save", (d, w) -> {
                // An empty field clears the key and a value the row accepts is stored; anything
                // else shows a toast and leaves the stored value unchanged, and the row is
                // repainted either way.
                String value = field.getText().toString().trim();
                if (value.isEmpty()) {
                    AdvancedSettings.set(activity, row.name, game, null);
                } else if (row.accepts(value)) {
                    AdvancedSettings.set(activity, row.name, game, value);
                } else {
                    Toast.makeText(activity, "Not a value this row takes", Toast.LENGTH_SHORT).show();
                }
                repaint.run();
            })
            .setNeutralButton("Auto", (d, w) -> {
                AdvancedSettings.set(activity, row.name, game, null);
                repaint.run();
            })
            .setNegativeButton("Cancel", null).show();
    }

    /** "2" not "2.0" for whole numbers. */
    private static String trim(double value) {
        // For example 2.0 gives "2" and 0.5 gives "0.5".
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** Chips that wrap to the next line when a line is full. */
    private static final class Flow extends ViewGroup {
        private final int gap;

        Flow(Context context, int gap) {
            super(context);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Each child may be at most as wide as the row, and a height spec of 0 is UNSPECIFIED,
            // so each child takes its natural height.
            int width = MeasureSpec.getSize(widthSpec);
            int x = 0, y = 0, line = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0);
                // The x > 0 test keeps the first chip on a line even when it is wider than the
                // row. With a width of 300 and a gap of 8, two 120-wide chips end at x = 256, so a
                // third one wraps because 256 + 120 > 300.
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    x = 0;
                    y += line + gap;
                    line = 0;
                }
                // x already counts the gap after this chip, so the next wrap test includes it.
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
            // The height is the top of the last line plus its tallest chip, which is 0 with no
            // children.
            setMeasuredDimension(width, y + line);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Uses the laid-out width instead of the spec, which matches the measured width as
            // long as the parent keeps it.
            int width = r - l, x = 0, y = 0, line = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (x > 0 && x + child.getMeasuredWidth() > width) {
                    x = 0;
                    y += line + gap;
                    line = 0;
                }
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth() + gap;
                line = Math.max(line, child.getMeasuredHeight());
            }
        }
    }
}
