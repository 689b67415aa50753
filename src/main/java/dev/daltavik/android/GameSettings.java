/*
 * Builds one game's settings page and the pickers behind its rows. Depending on the screen it
 * shows either a tab strip or a navigation rail, then an optional shader card, then per-game rows
 * whose dialogs write into Prefs, GameUpscaler, GpuDriver and related stores. A few static fields
 * live outside any one build and survive rebuilds: the current tab, the Custom mode and the title
 * it belongs to, the advanced disclosure state, and the pending render restart note. Most changes
 * end by running the caller's rebuild runnable, which runs build again from scratch. build
 * registers rows that have a recommendation in a map, and its last step runs the recommendation
 * refresh that marks those rows. Most pickers put a default entry first, which clears the game's
 * own value, so a picked index maps back to the stored one by subtracting one, or two where a
 * fixed extra entry comes next.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** One game's settings page; every change here is for this game only. */
final class GameSettings {

    /**
     * End labels of the motion clarity slider. clarity passes them to StepSlider.dialog as the
     * left and right captions.
     */
    static final String CLARITY_LEFT = "Steady";
    static final String CLARITY_RIGHT = "Clear";

    /**
     * Profile.missing returns a hint only for a game that cannot be played. Such a game has only
     * Saves and Storage, so it opens on Saves; a playable game opens on Performance. The field is
     * set before MainActivity builds the page, because build reads it.
     */
    static void open(MainActivity a, Game game) {
        tab = Profile.missing(game.titleId, game.name) == null ? PERFORMANCE : SAVES;
        a.gameSettings(game);
    }

    private GameSettings() {}

    /**
     * Tab ids. build, stepTab and split compare the stored tab against these with equals, and they
     * also act as the keys of the rail items.
     */
    static final String PERFORMANCE = "performance", GAME = "game", SAVES = "saves", STORAGE = "storage";
    /**
     * Static, so the chosen tab survives each rebuild and carries over to the next game. build and
     * stepTab clamp it to the tab list of the game being shown.
     */
    private static String tab = PERFORMANCE;
    /**
     * True after the user picks Custom in the recommendation segment while no values differ from
     * the recommendation. It keeps that segment on Custom across refreshes.
     */
    private static boolean custom;
    /**
     * The title id that custom belongs to. When build sees a different id it resets custom, so one
     * game's choice never leaks into another.
     */
    private static String customFor;
    private static String shown = "picture";
    /**
     * Title ids for which slowOnTurnip warns when a Mesa driver is picked. There is one entry, and
     * it is compared by exact string.
     */
    private static final Set<String> TURNIP_SLOW = Collections.singleton("0400486024DEC000");

    /** Picks the one shader card that fits the pack's current state, if any. */
    private static void shaderUpdateCard(MainActivity a, LinearLayout v, Game g, Runnable rebuild) {
        // No card is shown without a profile. None is shown either unless the game is a picked
        // location or its directory exists on disk.
        if (Profile.of(g.titleId) == null || (!PickedNup.is(a, g.gameDir) && !new File(g.gameDir).exists())) {
            return;
        }
        // The checks run in order and each match returns, so only one card kind appears. While an
        // on-device check is sampling, its live card hides every other card.
        if (Ondevice.sampling(new File(g.packDir))) {
            shaderCheckCard(a, v, g, rebuild);
            return;
        }
        // On-demand shaders take priority over the needed card. A pack that fills through the
        // layer gets the same row further down, after shadersNeeded.
        if (Pack.shadersOnDemand(new File(g.packDir), g.titleId, Prefs.layerEnv(a, g.titleId))) {
            shadersOnDemandRow(a, v, g, rebuild);
            return;
        }
        if (shadersNeeded(new File(g.packDir), g.titleId)) {
            shadersNeededRow(a, v, g, rebuild);
            return;
        }
        if (Pack.shaderLayerFills(new File(g.packDir), g.titleId, Prefs.layerEnv(a, g.titleId))) {
            shadersOnDemandRow(a, v, g, rebuild);
            return;
        }
        // Games that are not dumps stop here with olderShadersRow. That row may still add nothing,
        // through its own early returns.
        if (!Pack.isDump(new File(g.gameDir))) {
            olderShadersRow(a, v, g, rebuild);
            return;
        }
        if (Pack.shaderUpdateAvailable(new File(g.packDir), g.titleId)) {
            boolean dump = Pack.isDump(new File(g.gameDir));
            // The skipped notice appears above the update card only when a skip is holding and a
            // sampled keep candidate exists. It is added even when the update card itself was
            // dismissed.
            if (dump && Ondevice.sampleSkipHolds(new File(g.packDir))
                    && Pack.sampledKeepCandidate(new File(g.packDir), g.titleId,
                            Prefs.layerEnv(a, g.titleId)) != null) {
                shaderCheckSkippedRow(a, v, g, rebuild);
            }
            boolean unfilteredBase = Pack.shaderUpdateOptional(new File(g.packDir), g.titleId,
                    Prefs.layerEnv(a, g.titleId));
            // Dismissal is stored per title under the same key olderShadersRow uses. Not now on
            // either card hides both until the stored state changes.
            if (!Prefs.shaderUpdateDismissed(a, g.titleId, "19662e4c4a25")) {
                LinearLayout card = Ui.add(v, Ui.card(a), 12);
            card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
            // Where the layer fills, the card uses the layer's title and text; otherwise it uses
            // the plain update strings.
            boolean layerFills = Pack.shaderLayerFills(new File(g.packDir), g.titleId,
                    Prefs.layerEnv(a, g.titleId));
            card.addView(Ui.text(a, layerFills ? PrepareText.OLDER_LAYER_TITLE()
                    : Tx.s(R.string.game_shaders_can_be_updated), 14f, R.color.bn_text, 700));
            Ui.add(card, Ui.small(a, layerFills
                    ? PrepareText.olderLayerText(unfilteredBase, true) : Tx.s(R.string.game_older_shaders_update_text)), 4).setTextSize(12f);
            LinearLayout adopt = Ui.add(card, new LinearLayout(a), 8);
            adopt.setOrientation(LinearLayout.VERTICAL);
            // Update shaders does not act on the tap. It first opens an explain dialog, and only
            // its positive button calls updateShaders.
            adopt.addView(Ui.action(a, 0, Tx.s(R.string.game_update_shaders), Ui.Kind.TONAL,
                    v0 -> Ui.explain(a, Tx.s(R.string.game_update_shaders_2),
                            Tx.s(R.string.game_this_makes_the_whole_shader), null)
                            .setPositiveButton(Tx.s(R.string.game_update_shaders), (d, i) -> a.updateShaders(g))
                            .setNegativeButton(Tx.s(R.string.common_cancel), null).show()),
                    new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams later = new LinearLayout.LayoutParams(-1, -2);
            later.topMargin = Ui.dp(a, 6);
            // Not now records the dismissal and rebuilds, so the next build skips this card.
            adopt.addView(Ui.action(a, 0, Tx.s(R.string.game_not_now), Ui.Kind.QUIET,
                    v0 -> { Prefs.dismissShaderUpdate(a, g.titleId, "19662e4c4a25"); rebuild.run(); }), later);
            }
        }
    }

    /**
     * The live state of an on-device shader check, refreshed every two seconds while the card
     * is attached; once the run ends or changes, the page is rebuilt.
     */
    private static void shaderCheckCard(MainActivity a, LinearLayout v, Game g, Runnable rebuild) {
        File pack = new File(g.packDir);
        LinearLayout card = Ui.add(v, Ui.card(a), 12);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        card.addView(Ui.text(a, Tx.s(R.string.game_check_title), 14f, R.color.bn_text, 700));
        // A first snapshot fills the text straight away, so the card is not blank for the two
        // seconds before the first tick. A null snapshot leaves both lines empty.
        Ondevice.SampleView first = Ondevice.sampleView(pack);
        TextView main = Ui.add(card, Ui.small(a,
                first == null ? "" : first.text), 4);
        main.setTextSize(12f);
        TextView sub = Ui.add(card, Ui.small(a,
                first != null ? first.detail : ""), 2);
        sub.setTextSize(12f);
        // The detail line takes no space when empty. The tick applies the same rule each time it
        // updates the text.
        sub.setVisibility(sub.getText().length() == 0 ? View.GONE : View.VISIBLE);
        ProgressBar bar = Ui.progress(a);
        // The sampled bar value is shown on a scale of 0 to 1000. For example, a bar of 250 fills
        // a quarter.
        bar.setMax(1000);
        Ui.add(card, bar, 8, new LinearLayout.LayoutParams(-1, Ui.dp(a, 8)));
        Ui.add(card, Ui.small(a, Tx.s(R.string.game_check_text)), 8).setTextSize(12f);
        LinearLayout.LayoutParams skipLp = new LinearLayout.LayoutParams(-1, -2);
        skipLp.topMargin = Ui.dp(a, 8);
        // Skip tells Ondevice to stop sampling, then rebuilds. sampling is then false, so
        // shaderUpdateCard moves on to the next state's card.
        card.addView(Ui.action(a, 0, Tx.s(R.string.game_check_skip), Ui.Kind.QUIET,
                v0 -> { Ondevice.sampleSkip(a, pack); rebuild.run(); }), skipLp);
        // The signature taken at build time. If the run is replaced later, its signature differs
        // and the tick rebuilds instead of showing data from another run.
        final String sig = Ondevice.sampleSignature();
        // Whether this card is still attached and should keep polling.
        final boolean[] alive = {true};
        // Each run reposts itself, so there is one pending tick per card. Returning without a
        // repost ends the chain.
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // A card taken off the window, for instance by a rebuild that replaced it, stops
                // polling here without rescheduling.
                if (!alive[0] || !card.isAttachedToWindow()) return;
                // When the run ends or is replaced, the page is rebuilt rather than patched. The
                // new card comes from whatever state shaderUpdateCard finds.
                if (!Ondevice.sampleSignature().equals(sig) || !Ondevice.sampling(pack)) {
                    rebuild.run();
                    return;
                }
                Ondevice.SampleView view = Ondevice.sampleView(pack);
                if (view != null) {
                    main.setText(view.text);
                    sub.setText(view.detail);
                    sub.setVisibility(view.detail.isEmpty() ? View.GONE : View.VISIBLE);
                    // While running with a bar of 0 there is no progress to show, so the bar
                    // spins. Any positive value shows as a determinate fill.
                    bar.setIndeterminate(view.running && view.bar == 0);
                    bar.setProgress(view.bar);
                }
                card.postDelayed(this, 2000);
            }
        };
        // Polling is tied to window attachment. Attach schedules the first tick two seconds out,
        // and detach clears the flag and removes any pending tick, so a card taken off screen
        // leaves no callbacks behind.
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                alive[0] = true;
                card.postDelayed(tick, 2000);
            }
            @Override public void onViewDetachedFromWindow(View view) {
                alive[0] = false;
                card.removeCallbacks(tick);
            }
        });
        // The bar gets the same indeterminate rule as the tick, applied to the first snapshot.
        // Without a snapshot it keeps its default state.
        if (first != null) {
            bar.setIndeterminate(first.running && first.bar == 0);
            bar.setProgress(first.bar);
        }
    }

    /** The notice that the shader check was skipped, with a way to run it again. */
    private static void shaderCheckSkippedRow(MainActivity a, LinearLayout v, Game g, Runnable rebuild) {
        LinearLayout c = Ui.add(v, Ui.listCard(a), 8);
        c.addView(new Ui.Setting(a, "🔎", Tx.s(R.string.game_check_skipped_title),
                v0 -> {
                    // Starts a new sampling run for the game and pack, then rebuilds. While
                    // sampling, shaderUpdateCard then shows the live check card in place of this
                    // notice.
                    Ondevice.sampleAgain(a, new File(g.gameDir), new File(g.packDir), g.titleId);
                    rebuild.run();
                }).value(Tx.s(R.string.game_check_skipped_text)).chevron(a).view);
    }

    /** On-demand shaders: one row showing the layer's size or build count, opening the shader dialog. */
    private static void shadersOnDemandRow(MainActivity a, LinearLayout v, Game g, Runnable rebuild) {
        File layerDir = new File(new File(g.packDir, "shaders"), "layer");
        // The number of shaders built so far in the layer directory. It is shown only when
        // LayerGuard gives no stats.
        int built = LayerPending.built(layerDir, "19662e4c4a25");
        boolean full = Pack.isDump(new File(g.gameDir));
        // LayerGuard.full gives either an array whose first two entries feed the storage text, or
        // null. On null the row falls back to the built count.
        long[] stats = LayerGuard.full(layerDir, "19662e4c4a25", -1L);
        LinearLayout c = Ui.add(v, Ui.listCard(a), 8);
        Ui.Setting s = new Ui.Setting(a, "🔨", Tx.s(R.string.game_shaders),
                v0 -> shadersDialog(a, g, full, rebuild)).chevron(a);
        if (stats != null) {
            s.value(LayerStatus.storageText(stats[0], stats[1], false, full));
        } else {
            s.value(Tx.n(R.plurals.game_n_built_while_you_play, Math.min(built, Integer.MAX_VALUE), built));
        }
        c.addView(s.view);
    }

    private static void shadersDialog(MainActivity a, Game g, boolean full, Runnable rebuild) {
        // The current switch state, read once. The first item's label and the write on tap both
        // use this snapshot, so the tap stores its opposite.
        boolean on = Prefs.layerBuild(a, g.titleId);
        Profile pf = Profile.of(g.titleId);
        List<String> items = new ArrayList<>();
        // The item order depends on whether the game is a dump. With a dump the items are toggle,
        // build all, import; without one they are toggle, import, so an index of 1 reaches the
        // import branch.
        items.add(on ? Tx.s(R.string.game_shaders_while_playing_on_turn) : Tx.s(R.string.game_shaders_while_playing_off_turn));
        // The build-all estimate uses the profile's shaderTotal, or 0 minutes when there is no
        // profile.
        if (full) items.add(PrepareText.buildAllLabel(ShaderLibs.minutes(pf != null ? pf.shaderTotal : 0)));
        items.add(Tx.s(R.string.game_import_a_library));
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_shaders))
                .setMessage(on ? Tx.s(R.string.game_shaders_the_game_lacks_are)
                        : Tx.s(R.string.game_off_a_game_without_a))
                .setItems(items.toArray(new String[0]), (d, i) -> {
                    // Index 0 flips the switch and rebuilds. Index 1 prepares shaders only when
                    // full. Anything else imports a library, which covers index 2 with a dump and
                    // index 1 without.
                    if (i == 0) { Prefs.layerBuild(a, g.titleId, !on); rebuild.run(); }
                    else if (full && i == 1) a.prepareShaders(g);
                    else PackUi.importLibraryPick(a, g, rebuild);
                })
                .setNegativeButton(Tx.s(R.string.common_close), null).show();
    }

    /** Pack with an older but recoverable library: offers an import or dismissal. */
    private static void olderShadersRow(MainActivity a, LinearLayout v, Game g, Runnable rebuild) {
        File pack = new File(g.packDir);
        // There is no card without a library problem, and none unless a playable or legacy library
        // exists to fall back on.
        if (Pack.libraryProblem(pack, g.titleId) == null) return;
        if (Pack.playableLibrary(pack, g.titleId) == null
                && Pack.legacyLibrary(pack, g.titleId) == null) return;
        // Hidden once Not now is recorded. The key is the same one the update card checks.
        if (Prefs.shaderUpdateDismissed(a, g.titleId, "19662e4c4a25")) return;
        LinearLayout card = Ui.add(v, Ui.card(a), 12);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        // Layer-filling packs get the layer wording. Its body says whether the update is optional
        // for the current environment; the other packs get the no-dump text.
        boolean layerFills = Pack.shaderLayerFills(pack, g.titleId, Prefs.layerEnv(a, g.titleId));
        card.addView(Ui.text(a, layerFills ? PrepareText.OLDER_LAYER_TITLE()
                : Tx.s(R.string.game_shaders_of_an_older_version), 14f, R.color.bn_text, 700));
        Ui.add(card, Ui.small(a, layerFills
                ? PrepareText.olderLayerText(Pack.shaderUpdateOptional(pack, g.titleId,
                        Prefs.layerEnv(a, g.titleId)), false)
                : PrepareText.OLDER_NO_DUMP()), 4).setTextSize(12f);
        LinearLayout row = Ui.add(card, Ui.row(a), 8);
        row.addView(Ui.action(a, 0, Tx.s(R.string.game_import_a_library), Ui.Kind.TONAL,
                v0 -> PackUi.importLibraryPick(a, g, rebuild)), Ui.weight());
        LinearLayout.LayoutParams later = Ui.weight();
        later.setMarginStart(Ui.dp(a, 8));
        row.addView(Ui.action(a, 0, Tx.s(R.string.game_not_now), Ui.Kind.QUIET,
                v0 -> { Prefs.dismissShaderUpdate(a, g.titleId, "19662e4c4a25"); rebuild.run(); }), later);
    }

    /**
     * True when the pack has a library problem and no usable library, and no module is
     * still unfinished; an unreadable pack counts as not needing the card.
     */
    private static boolean shadersNeeded(File pack, String titleId) {
        try {
            // A pack with a module still unfinished never shows the needed card, presumably
            // because the work is still in progress.
            if (Pack.read(pack).unfinishedModule() != null) {
                return false;
            }
        } catch (IOException e) {
            // An unreadable pack returns false, so nothing here asks for shaders.
            return false;
        }
        // A library problem is required, together with either a library file of the pack's own or
        // no playable and no legacy library. For example, a problem with only a legacy library
        // present returns false, and olderShadersRow handles that case.
        return Pack.libraryProblem(pack, titleId) != null && (Pack.libraryOf(pack) != null
                || Pack.playableLibrary(pack, titleId) == null && Pack.legacyLibrary(pack, titleId) == null);
    }

    /** Card for a pack without a usable shader library: prepare (with a dump) or import. */
    private static void shadersNeededRow(MainActivity a, LinearLayout v, Game g, Runnable rebuild) {
        File pack = new File(g.packDir);
        boolean full = Pack.isDump(new File(g.gameDir));
        // The reason the layer cannot cover the game. It decides both the card text and whether
        // the switch is offered.
        ShaderState.Off off = layerOff(a, pack, g.titleId);
        LinearLayout card = Ui.add(v, Ui.card(a), 12);
        card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
        card.addView(Ui.text(a, Tx.s(R.string.game_shaders_needed), 14f, R.color.bn_text, 700));
        Ui.add(card, Ui.small(a, neededText(pack, g.titleId, off, full)), 4).setTextSize(12f);
        // The switch appears inside the card only when the layer is off because of the setting
        // itself and the pack has no library file.
        if (off == ShaderState.Off.SWITCH && Pack.libraryOf(pack) == null) {
            LinearLayout c = Ui.add(card, Ui.listCard(a), 8);
            c.addView(layerSwitch(a, g, rebuild).view);
        }
        LinearLayout row = Ui.add(card, Ui.row(a), 8);
        // With a dump, Prepare is the main action and Import the quiet one; without, Import leads.
        if (full) {
            row.addView(Ui.action(a, 0, Tx.s(R.string.common_prepare_shaders), Ui.Kind.TONAL,
                    v0 -> a.prepareShaders(g)), Ui.weight());
        }
        LinearLayout.LayoutParams later = Ui.weight();
        // The gap before Import goes in only when Prepare sits to its left, which is the dump
        // case.
        if (row.getChildCount() > 0) later.setMarginStart(Ui.dp(a, 8));
        row.addView(Ui.action(a, 0, Tx.s(R.string.game_import_a_library),
                full ? Ui.Kind.QUIET : Ui.Kind.TONAL,
                v0 -> PackUi.importLibraryPick(a, g, rebuild)), later);
    }

    /** The per-game "shaders while playing" switch, shared by the card and the advanced list. */
    private static Ui.Setting layerSwitch(MainActivity a, Game g, Runnable rebuild) {
        // Toggling saves the per-game flag and rebuilds, so shader cards that depend on the layer
        // state update.
        return new Ui.Setting(a, "🔨", Tx.s(R.string.game_shaders_while_playing), null)
                .toggle(a, Prefs.layerBuild(a, g.titleId), (v0, on) -> {
                    Prefs.layerBuild(a, g.titleId, on);
                    rebuild.run();
                })
                .says(Tx.s(R.string.game_shaders_the_game_lacks_are_2),
                        Tx.s(R.string.game_off_a_game_without_a_2));
    }

    static ShaderState.Off layerOff(Context ctx, File pack, String titleId) {
        // Combines the per-game layer switch, the game's extra environment, and whether the layer
        // can be written for this title's temp library into one ShaderState.Off value.
        return ShaderState.layerOff(titleId, Prefs.layerBuild(ctx, titleId),
                Prefs.gameEnv(ctx, titleId), ShaderLibs.layerWritable(pack, ShaderLibs.tempOf(titleId)));
    }

    /**
     * Used by shadersNeededRow. est is 0 without a profile, and the same number feeds both the
     * count and the minutes text.
     */
    static String neededText(File pack, String titleId, ShaderState.Off off, boolean full) {
        Profile pf = Profile.of(titleId);
        int est = pf == null ? 0 : pf.shaderTotal;
        return ShaderState.neededText(off, Pack.libraryOf(pack) != null, full,
                Pack.deltaShaders(pack, titleId), est,
                ShaderLibs.minutesText(est));
    }

    /** Moves to the neighbouring tab; false when there is none in that direction. */
    static boolean stepTab(Game g, int direction) {
        // Uses the same tab lists as build, so pad stepping and tapping see the same order.
        boolean playable = Profile.missing(g.titleId, g.name) == null;
        String[] tabs = playable ? new String[] { PERFORMANCE, GAME, SAVES, STORAGE }
                : new String[] { SAVES, STORAGE };
        // A tab not in the list, for example Performance on an unplayable game, counts as position
        // 0.
        int at = Math.max(0, Arrays.asList(tabs).indexOf(tab));
        int next = PadPanel.tab(at, direction, tabs.length);
        // PadPanel.tab returns the same index when it cannot move. The stored tab then stays put,
        // and the caller learns nothing changed.
        if (next == at) return false;
        tab = tabs[next];
        return true;
    }

    /** Builds the page; it is rebuilt after every change. */
    static void build(MainActivity a, LinearLayout col, Game g, Runnable rebuild, Runnable exit) {
        String id = g.titleId;
        // Custom mode belongs to one game. Opening another title resets it before the
        // recommendation segment reads it.
        if (!id.equals(customFor)) { customFor = id; custom = false; }
        // At 600 dp or wider the page uses the rail layout; narrower screens use the top bar and
        // tabs.
        boolean wide = a.getResources().getConfiguration().screenWidthDp >= 600;
        String hint = Profile.missing(id, g.name);
        boolean playable = hint == null;

        String[] ids = playable ? new String[] { PERFORMANCE, GAME, SAVES, STORAGE } : new String[] { SAVES, STORAGE };
        String[] names = playable
                ? new String[] { Tx.s(R.string.game_performance), Tx.s(R.string.game_game), Tx.s(R.string.game_saves), Tx.s(R.string.game_storage) }
                : new String[] { Tx.s(R.string.game_saves), Tx.s(R.string.game_storage) };
        // Clamps a stale tab. For example, tab Performance on an unplayable game gives indexOf -1,
        // then 0, so tab becomes Saves.
        int at = Math.max(0, Arrays.asList(ids).indexOf(tab));
        tab = ids[at];

        LinearLayout content;
        if (wide) {
            // split lays out the bar and rail on col and returns the pane that all later rows go
            // into.
            content = split(a, col, g, playable, ids, names, at, exit);
        } else {
            content = col;
            topBar(a, col, g, playable, exit);
            // A tab tap stores the new tab and calls gameSettingsTop, which is left to
            // MainActivity to redraw.
            Ui.add(col, Ui.tabs(a, names, at, i -> { tab = ids[i]; a.gameSettingsTop(); }), 4);
        }

        if (hint != null) Ui.add(content, Ui.small(a, hint), 12);

        // The edition switch sits above all tabs when the game offers it. A change rebuilds so its
        // value line updates.
        boolean swOffered = Edition.offered(g);
        if (swOffered) {
            LinearLayout eCard = Ui.add(content, Ui.listCard(a), 12);
            boolean sw2 = Edition.on(a, id);
            eCard.addView(new Ui.Setting(a, "🎮", Tx.s(R.string.game_switch_2_edition), null)
                    .value(sw2 ? Tx.s(R.string.game_play_starts_the_switch_2) : Tx.s(R.string.game_play_starts_the_switch_game))
                    .toggle(a, sw2, (v, on) -> { Edition.set(a, id, on); rebuild.run(); }).view);
        }

        // The shader card is placed on every tab, before the Saves and Storage hand-off.
        shaderUpdateCard(a, content, g, rebuild);

        // Saves and Storage content comes from MainActivity.gameTab, and the return skips all the
        // Performance and Game rows below.
        if (!tab.equals(PERFORMANCE) && !tab.equals(GAME)) {
            a.gameTab(content, g, tab.equals(SAVES));
            return;
        }
        boolean perfTab = tab.equals(PERFORMANCE);
        // The GPU and driver chip appears only on Performance.
        if (perfTab) Ui.add(content, Ui.statusChip(a, chipText(a, id)), 12, Ui.wrap());
        Ui.add(content, Ui.small(a, Tx.s(R.string.game_for_this_game_only_default)), 6)
                .setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);

        // Setting id to row, filled by track. The recommendation refresh looks rows up here to
        // mark them.
        Map<String, Ui.Setting> cards = new HashMap<>();
        // Re-marks the tracked rows against the recommendation; a no-op without a recommendation card.
        Runnable[] recRefresh = { () -> {} };
        List<Recommend.State> all = Prefs.recStates(a, id);
        // A null line means no recommendation, so there is no card, the reset button is shown, and
        // tracked rows are never marked.
        String line = Recommend.line(all, (settingId, value) -> Prefs.recCardName(a, id, settingId, value));
        if (line != null) {
            // On the Game tab the card is built inside a fresh layout that is never attached, so
            // it is not shown. The refresh can still update its segment and text.
            LinearLayout card = Ui.add(perfTab ? content : new LinearLayout(a), Ui.card(a), 12);
            card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
            card.addView(Ui.text(a, Tx.s(R.string.game_recommended_for_this_phone), 15f, R.color.bn_text, 700));
            Ui.Segmented[] seg = new Ui.Segmented[1];
            // Segment 0 is Recommended and 1 is Custom. seg is an array so the callback can move
            // the selection back.
            seg[0] = Ui.add(card, new Ui.Segmented(a, new String[] { Tx.s(R.string.game_recommended), Tx.s(R.string.game_custom) }, 0, i -> {
                if (i == 1) { custom = true; recRefresh[0].run(); return; }
                // Going back to Recommended with own values set asks first, as it resets them.
                if (Recommend.changedCount(Prefs.recStates(a, id)) == 0) { custom = false; recRefresh[0].run(); return; }
                // A confirm dialog. Cancel or back returns the segment to Custom, because the tap
                // already moved it.
                new PadFocus.Builder(a)
                        .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_use_recommended), g.name))
                        .setMessage(Tx.s(R.string.game_the_settings_you_changed_for))
                        .setPositiveButton(Tx.s(R.string.game_use_recommended), (d, w) -> {
                            Prefs.backToRecommended(a, id);
                            custom = false; rebuild.run();
                        })
                        .setNegativeButton(Tx.s(R.string.common_cancel), (d, w) -> seg[0].select(1))
                        .setOnCancelListener(d -> seg[0].select(1)).show();
            }), 10);
            // The first line of recommendation text. The refresh replaces it only with a non-null
            // line.
            TextView body = Ui.add(card, Ui.body(a, line), 8);
            body.setTextSize(14f);
            // The changed-count line under the text. The refresh sets it and hides it when empty.
            TextView n = Ui.add(card, Ui.small(a, ""), 2);
            // Re-marks every tracked row against fresh states, then sets the segment. Any changed
            // value forces Custom and clears the custom flag; with nothing changed, Custom stays
            // only if the flag is set. For example, 2 changed shows the changed line plus the
            // put-back hint, while 0 changed with custom shows the own-values text.
            recRefresh[0] = () -> {
                List<Recommend.State> fresh = Prefs.recStates(a, id);
                for (Recommend.State s : fresh) {
                    Ui.Setting card2 = cards.get(s.setting);
                    if (card2 != null) decorate(a, id, card2, s);
                }
                int changed = Recommend.changedCount(fresh);
                String next = Recommend.line(fresh, (settingId, value) -> Prefs.recCardName(a, id, settingId, value));
                String changedLine = Recommend.changedLine(changed);
                if (changed > 0) custom = false;
                seg[0].select(changed > 0 || custom ? 1 : 0);
                if (next != null) body.setText(next);
                n.setText(changedLine != null ? changedLine + " " + Tx.s(R.string.game_recommended_puts_them_back)
                        : custom ? Tx.s(R.string.game_your_own_values_stay_change) : "");
                n.setVisibility(n.length() == 0 ? View.GONE : View.VISIBLE);
            };
        }
        // Copied after the card may have replaced the holder, so toggles below call the real
        // refresh.
        Runnable refreshRec = recRefresh[0];

        Section display = new Section(a, "picture", "🖼️", Tx.s(R.string.game_picture));
        Section speed = new Section(a, "speed", "⏱️", Tx.s(R.string.game_speed));
        Section game = new Section(a, "options", "🌿", Tx.s(R.string.game_game_options));
        Section device = new Section(a, "controls", "🕹️", Tx.s(R.string.common_controls));
        Section deep = new Section(a, "advanced", "🧪", Tx.s(R.string.settings_advanced));
        display.info = Tx.s(R.string.game_the_in_game_panel_changes_2);
        speed.info = Tx.s(R.string.game_the_in_game_panel_changes);
        Profile prof = Profile.of(id);
        // Without any live option, the game options apply only at the next start.
        if (prof == null || prof.options.stream().noneMatch(o -> o.live)) {
            // Game options get the next-start note only when none of them is live or there is no
            // profile.
            game.info = Tx.s(R.string.game_these_apply_at_the_next);
        }
        deep.info = Tx.s(R.string.game_for_testing_and_troubleshooting);
        List<ResPresets.Preset> presetList = ResPresets.presets(prof);
        // Simple mode hides the advanced preset entry and every upscaler row below.
        boolean simple = Prefs.simpleRes(a, id);
        if (!presetList.isEmpty()) {
            // One resolution row; the window and 3D-scene rows appear only for "advanced".
            String sel = Prefs.resolutionChoice(a, id);
            // The preset row is tracked under res_preset for recommendations. prepared moves a
            // needs-prepare tail into its status.
            display.add(track(cards, "res_preset", prepared(new Ui.Setting(a, "🖼️", Tx.s(R.string.common_resolution),
                    v -> presets(a, g, rebuild)), presetValue(a, g, presetList, sel, simple))
                    .note("Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts.")
                    .chevron(a)));
            // The window and 3D-scene sub-rows appear only while the preset is advanced and simple
            // mode is off.
            if ("advanced".equals(sel) && !simple) {
                if (prof.hasResolution()) display.add(new Ui.Setting(a, "🪟", Tx.s(R.string.game_window),
                        v -> resolution(a, g, rebuild)).value(windowLabel(a, id)).chevron(a).sub());
                if (!SceneRes.presets(prof).isEmpty()) display.add(prepared(new Ui.Setting(a, "🎬", Tx.s(R.string.game_3d_scene),
                        v -> scene(a, g, rebuild)), sceneValue(a, g, SceneRes.presets(prof))).chevron(a).sub());
            }
        } else {
            // Without presets, the window and 3D-scene rows stand alone as top-level rows instead
            // of sub-rows.
            if (prof != null && prof.hasResolution()) {
                display.add(new Ui.Setting(a, "🖼️", Tx.s(R.string.common_resolution),
                        v -> resolution(a, g, rebuild)).value(windowLabel(a, id)).chevron(a));
            }
            if (!SceneRes.presets(prof).isEmpty()) {
                display.add(prepared(new Ui.Setting(a, "🎬", Tx.s(R.string.game_3d_scene),
                        v -> scene(a, g, rebuild)), sceneValue(a, g, SceneRes.presets(prof))).chevron(a));
            }
        }
        // Profiles with a render config add their three render rows to the picture section.
        if (prof != null && prof.renderCfg()) renderRows(a, g, prof, display, rebuild);
        // DLSS-capable games show the mode, then clarity and sharpness only where DlssTune says
        // the mode uses them, and then screen scaling. Other games show the upscaler list.
        if (!simple) { if (Prefs.dlssGame(id)) {
            // The upscaler mode first, then only the settings that belong to that mode.
            int dm = GameUpscaler.dlssMode(a, id);
            // The row value shortens the mode label by cutting its bracketed part. dm indexes the
            // DLSS mode array directly.
            display.add(track(cards, "upscaler", new Ui.Setting(a, "🔍", Tx.s(R.string.common_upscaler),
                    v -> dlssMode(a, g, rebuild)).value(shortName(Tx.arr(R.array.arr_dlss_modes)[dm])).chevron(a)));
            if (DlssTune.showsClarity(dm)) display.add(new Ui.Setting(a, "🌀", Tx.s(R.string.game_motion_clarity),
                    v -> clarity(a, g, rebuild)).value(dflt(GameUpscaler.ownClarity(a, id), DlssTune.clarityName(GameUpscaler.clarity(a, id)))).chevron(a).sub());
            if (DlssTune.showsSharp(dm)) display.add(new Ui.Setting(a, "✨", DlssTune.sharpTitle(dm),
                    v -> dlssSharp(a, g, rebuild)).value(dflt(GameUpscaler.ownDlssSharp(a, id), DlssTune.sharpName(GameUpscaler.dlssSharp(a, id)))).chevron(a).sub());
            // The screen scaling index picks the row label and decides whether screen sharpness is
            // shown.
            int sm = GameUpscaler.screen(a, id);
            display.add(new Ui.Setting(a, "📐", Tx.s(R.string.common_screen_scaling),
                    v -> screenScale(a, g, rebuild)).value(shortName(Tx.arr(R.array.arr_screen_scale)[sm])).chevron(a));
            if (DlssTune.showsScreenSharp(sm)) display.add(new Ui.Setting(a, "✨", Tx.s(R.string.common_screen_sharpness),
                    v -> screenSharp(a, g, rebuild)).value(dflt(GameUpscaler.ownSharp(a, id), GameUpscaler.sharpName(a, id))).chevron(a).sub());
        } else {
            display.add(track(cards, "upscaler", new Ui.Setting(a, "🔍", Tx.s(R.string.common_upscaler),
                    v -> upscaler(a, g, rebuild)).value(shortName(Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(a, id)])).chevron(a)));
            // FSR sharpness only while FSR is the upscaler.
            if (GameUpscaler.mode(a, id) == GameUpscaler.MODE_FSR) {
                // FSR sharpness appears only when GameUpscaler.mode is MODE_FSR.
                display.add(new Ui.Setting(a, "✨", Tx.s(R.string.common_fsr_sharpness),
                        v -> sharpness(a, g, rebuild)).value(dflt(GameUpscaler.ownSharp(a, id), GameUpscaler.sharpName(a, id))).chevron(a).sub());
            }
            } }
        // Display index 1 is stretch and 0 is the other entry. The same mapping is used by the
        // display dialog.
        display.add(new Ui.Setting(a, "📺", Tx.s(R.string.common_display),
                v -> display(a, g, rebuild)).value(Tx.arr(R.array.arr_display)[Prefs.stretch(a, id) ? 1 : 0]).chevron(a));
        // Aspect ratio only where the profile offers any.
        if (!aspects(prof).isEmpty()) {
            // An aspect row is added only when aspects returns at least one ratio.
            display.add(new Ui.Setting(a, "🔳", Tx.s(R.string.game_aspect_ratio),
                    v -> aspect(a, g, rebuild)).value(aspectLabel(a, id)).chevron(a));
        }
        // The cap is pickable when the game is paced or has no own rate. Otherwise a greyed,
        // unclickable row explains that the game picks it.
        if (Prefs.limited(id) || !Prefs.ownRate(a, id)) {
            Ui.Setting fps = speed.add(track(cards, "fps_cap", new Ui.Setting(a, "⏱️", Tx.s(R.string.common_frame_rate_cap),
                    v -> cap(a, g, rebuild)).value(capLabel(a, id)).chevron(a)));
            // Present-only pacing marks the row experimental and appends its note to the speed
            // section's info.
            if (Prefs.limited(id) && Prefs.presentOnly(id)) {
                fps.badge(Tx.s(R.string.game_experimental));
                speed.info = speed.info + " " + Prefs.PRESENT_ONLY_NOTE();
            }
        } else {
            // The game sets its own rate: the row is shown, but not clickable.
            speed.add(new Ui.Setting(a, "⏱️", Tx.s(R.string.common_frame_rate_cap), null)
                    .value(Tx.s(R.string.game_this_game_picks_its_own))).view.setClickable(false);
            // Greys the row just added, which is the last child of the section's rows.
            speed.rows.getChildAt(speed.rows.getChildCount() - 1).setAlpha(0.6f);
        }
        // Rows tracked here and below that call refreshRec update the recommendation marks without
        // a rebuild; untracked toggles only store.
        if (Prefs.steps(id)) {
            speed.add(track(cards, "hold60", new Ui.Setting(a, "🎯", Tx.s(R.string.game_hold_60_fps), null)
                    .toggle(a, Prefs.hold60(a, id), (v, on) -> { Prefs.hold60(a, id, on); refreshRec.run(); })
                    .says(Tx.s(R.string.game_never_drops_to_30_less), Tx.s(R.string.game_drops_to_30_when_60))));
        }
        if (Prefs.fullSpeed(id)) {
            speed.add(new Ui.Setting(a, "🏃", Tx.s(R.string.game_full_game_speed), null)
                    .toggle(a, Prefs.decouple(a, id), (v, on) -> Prefs.decouple(a, id, on))
                    .says(Tx.s(R.string.game_normal_speed_when_the_frame), Tx.s(R.string.game_slows_down_with_the_frame)));
        }
        // Dynamic resolution is offered only for games that support it and only outside simple
        // mode.
        if (Prefs.drsGame(id) && !simple) {
            speed.add(track(cards, "drs", new Ui.Setting(a, "📏", Tx.s(R.string.common_dynamic_resolution),
                    v -> drs(a, g, rebuild)).value(drsValue(Prefs.drs(a, id))).chevron(a)));
        }
        // Always shown. Its value is the picked driver's label or System.
        speed.add(track(cards, "driver", new Ui.Setting(a, "🎮", Tx.s(R.string.common_gpu_driver),
                v -> driver(a, g, rebuild)).value(driverShort(a, id)).chevron(a)));
        if (prof != null && prof.vegetationDetail) {
            game.add(track(cards, "vegetation", new Ui.Setting(a, "🌿", Tx.s(R.string.game_full_vegetation), null)
                    .toggle(a, Prefs.fullVegetation(a, id), (v, on) -> { Prefs.fullVegetation(a, id, on); refreshRec.run(); })
                    .says(Tx.s(R.string.game_all_grass_and_foliage), Tx.s(R.string.game_less_grass_and_foliage_less))));
        }
        if (Prefs.skipLayersGame(id)) {
            game.add(track(cards, "skip_layers", new Ui.Setting(a, "🚀", Tx.s(R.string.game_hidden_layers_off), null)
                    .toggle(a, Prefs.skipLayers(a, id), (v, on) -> { Prefs.skipLayers(a, id, on); refreshRec.run(); })
                    .badge(Tx.s(R.string.game_experimental))
                    .says(Tx.s(R.string.game_skips_layers_drawn_over_later), Tx.s(R.string.game_draws_every_layer))));
        }
        // The profile's own game options, one switch each.
        if (prof != null && !prof.options.isEmpty()) {
            // Options check support against the pack directory. With no pack, null is passed to
            // isSupported.
            File pack = g.packDir != null ? new File(g.packDir) : null;
            // An option turned on by another one shows checked and locked.
            Map<String, Ui.Setting> cells = new LinkedHashMap<>();
            // Setting a switch inside syncMasters fires its listener. The flag makes that listener
            // return, so syncing never writes preferences.
            boolean[] syncing = { false };
            // Brings every option cell in line with stored values. An option forced on by another
            // shows checked, disabled and greyed; the rest show their stored state.
            Runnable syncMasters = () -> {
                syncing[0] = true;
                try {
                    for (Profile.Option o : prof.options) {
                        Ui.Setting c = cells.get(o.env);
                        if (c == null) continue;
                        // The enabled option that implies this one, or null. Its label goes into
                        // the status line.
                        Profile.Option forcer = Profile.findImpliedBy(prof.options, o, e -> Prefs.gameOption(a, id, e));
                        boolean avail = o.isSupported(pack);
                        c.value(o.description);
                        // An unsupported option shows the needs-prepare status ahead of any
                        // forced-on status.
                        c.status(!avail ? Tx.s(R.string.game_needs_prepare_again_patches_the)
                                : forcer != null ? Tx.s(R.string.game_turned_on_by, forcer.label) : null);
                        if (forcer != null) {
                            c.toggle.setChecked(true);
                            c.toggle.setEnabled(false);
                            c.view.setAlpha(0.6f);
                        } else {
                            c.toggle.setChecked(Prefs.gameOption(a, id, o.env));
                            c.toggle.setEnabled(true);
                            c.view.setAlpha(1f);
                        }
                    }
                } finally { syncing[0] = false; }
            };
            for (Profile.Option o : prof.options) {
                // Each option is tracked as option plus its env name. Its switch stores the value,
                // re-syncs implied options, then refreshes marks.
                Ui.Setting c = game.add(track(cards, "option." + o.env, new Ui.Setting(a, optionIcon(o.env), o.label, null)
                        .toggle(a, Prefs.gameOption(a, id, o.env), (v, on) -> {
                            if (syncing[0]) return;
                            Prefs.gameOption(a, id, o.env, on);
                            syncMasters.run();
                            refreshRec.run();
                        })));
                cells.put(o.env, c);
            }
            // Runs once after all cells exist, so the first paint already shows forced options
            // locked.
            syncMasters.run();
        }
        // Cheats and mods add their own rows through game::add, so those rows count toward the
        // section's titles.
        if (Prefs.cheatsGame(id)) CheatsUi.rows(a, g, game::add, rebuild);
        if (prof != null && prof.mods) ModsUi.row(a, g, game::add, rebuild);
        if (LinkPlay.has(id)) {
            game.add(new Ui.Setting(a, "🔗", Tx.s(R.string.game_link_play),
                    v -> LinkPlay.dialog(a, g, rebuild)).value(LinkPlay.label(a, id)).chevron(a));
        }
        if (BifrostBridge.supports(id)) {
            game.add(new Ui.Setting(a, "💡", Tx.s(R.string.game_stick_leds_bifrost), null)
                    .toggle(a, Prefs.bifrost(a, id), (v, on) -> Prefs.bifrost(a, id, on))
                    .says(Tx.s(R.string.game_stick_leds_bifrost_on),
                            Tx.s(R.string.game_stick_leds_bifrost_off)));
        }
        // The default entry names the phone's own language.
        game.add(new Ui.Setting(a, "🌐", Tx.s(R.string.game_game_language),
                v -> language(a, g, rebuild)).value(GameLanguage.label(Prefs.gameLang(a, id), phoneTag())).chevron(a));
        // The time-of-day row appears only for profiles that support it.
        if (prof != null && prof.timeOfDay) {
            game.add(new Ui.Setting(a, "🕒", Tx.s(R.string.common_time_of_day),
                    v -> TimeOfDay.dialog(a, rebuild)).value(TimeOfDay.label(a)).chevron(a));
        }
        // Index 0 is On and 1 is Off, and -1 marks no own value. ownChoice adds one, so -1 checks
        // the default entry, and apply gets index minus one: picking the default gives -1, stored
        // as null.
        device.add(new Ui.Setting(a, "📳", Tx.s(R.string.common_rumble),
                v -> ownChoice(a, g, Tx.s(R.string.common_rumble), new String[] { Tx.s(R.string.game_on), Tx.s(R.string.game_off) },
                        Prefs.ownRumble(a, id) ? (Prefs.rumble(a, id) ? 0 : 1) : -1,
                        Prefs.rumble(a) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off),
                i -> Prefs.rumbleOwn(a, id, i < 0 ? null : i == 0), rebuild))
                .value(ownLabel(Prefs.ownRumble(a, id), Prefs.rumble(a, id) ? Tx.s(R.string.game_on) : Tx.s(R.string.game_off))).chevron(a));
        // The touch mode's own index maps straight to arr_touch_mode. The default entry shows the
        // global mode's label.
        device.add(new Ui.Setting(a, "🎮", Tx.s(R.string.common_on_screen_controls),
                v -> ownChoice(a, g, Tx.s(R.string.common_on_screen_controls), Tx.arr(R.array.arr_touch_mode),
                        TouchControls.ownMode(a, id) ? TouchControls.mode(a, id) : -1,
                        Tx.arr(R.array.arr_touch_mode)[TouchControls.mode(a)],
                i -> TouchControls.mode(a, id, i < 0 ? null : i), rebuild))
                .value(ownLabel(TouchControls.ownMode(a, id), Tx.arr(R.array.arr_touch_mode)[TouchControls.mode(a, id)])).chevron(a));
        // Rotation index 1 is auto and 0 is fixed. apply stores true only for 1, and null for the
        // default.
        device.add(new Ui.Setting(a, "🔄", Tx.s(R.string.common_screen_rotation),
                v -> ownChoice(a, g, Tx.s(R.string.common_screen_rotation), Tx.arr(R.array.arr_rotation),
                        Prefs.ownRotationAuto(a, id) ? (Prefs.rotationAuto(a, id) ? 1 : 0) : -1,
                        Tx.arr(R.array.arr_rotation)[Prefs.rotationAuto(a) ? 1 : 0],
                i -> Prefs.rotationAuto(a, id, i < 0 ? null : i == 1), rebuild))
                .value(ownLabel(Prefs.ownRotationAuto(a, id), Tx.arr(R.array.arr_rotation)[Prefs.rotationAuto(a, id) ? 1 : 0])).chevron(a));
        // The controller panel picker shares the same own, -1 and default mapping.
        device.add(new Ui.Setting(a, "🎛️", Tx.s(R.string.game_controller_panel),
                v -> ownChoice(a, g, Tx.s(R.string.common_open_the_in_game_panel), Tx.arr(R.array.arr_pad_open),
                        Prefs.ownPanelPad(a, id) ? Prefs.panelPad(a, id) : -1,
                        Tx.arr(R.array.arr_pad_open)[Prefs.panelPad(a)],
                i -> Prefs.panelPad(a, id, i < 0 ? null : i), rebuild))
                .value(ownLabel(Prefs.ownPanelPad(a, id), Tx.arr(R.array.arr_pad_open)[Prefs.panelPad(a, id)])).chevron(a));
        device.add(new Ui.Setting(a, "🕹️", Tx.s(R.string.common_button_mapping),
                v -> PadMapUi.forGame(a, g, rebuild)).value(PadMapUi.label(a, id)).chevron(a));
        // The row value comes from MOTION_NAMES at the stored index, and the slider dialog sets
        // it.
        device.add(new Ui.Setting(a, "🎯", Tx.s(R.string.game_motion_sensitivity),
                v -> motionSens(a, g, rebuild)).value(Prefs.MOTION_NAMES[Prefs.motionSens(a, id)])
                .note(Tx.s(R.string.game_how_far_the_phone_s)).chevron(a));
        device.add(new Ui.Setting(a, "🅰️", Tx.s(R.string.game_xbox_button_labels),
                v -> xbox(a, g, rebuild)).value(Prefs.xboxLabel(Prefs.xboxButtons(a, id))).chevron(a));

        // Rows in this section appear behind the collapsible advanced disclosure that column
        // builds.
        deep.add(new Ui.Setting(a, "⏲️", Tx.s(R.string.game_gpu_timing),
                v -> gpuTiming(a, g, rebuild)).value(gpuTsLabel(a, id))
                .note(Tx.s(R.string.game_what_the_game_s_gpu)).chevron(a));
        deep.add(new Ui.Setting(a, "🧩", Tx.s(R.string.game_instanced_draws), null)
                .toggle(a, Prefs.instancedDraws(a, id), (v, on) -> Prefs.instancedDraws(a, id, on))
                .says(Tx.s(R.string.game_repeated_meshes_drawn_as_one), Tx.s(R.string.game_one_draw_per_mesh)));
        deep.add(new Ui.Setting(a, "🧱", Tx.s(R.string.game_classic_render_passes), null)
                .toggle(a, Prefs.classicPasses(a, id), (v, on) -> Prefs.classicPasses(a, id, on))
                .says(Tx.s(R.string.game_less_cpu_a_pass_on), Tx.s(R.string.game_dynamic_rendering)));
        deep.add(new Ui.Setting(a, "⚡", Tx.s(R.string.game_fast_fp16_shader_math), null)
                .toggle(a, Prefs.fp16(a, id), (v, on) -> Prefs.fp16(a, id, on))
                .says(Tx.s(R.string.game_fp16_on_turnip_faster), Tx.s(R.string.game_fp16_default_precision)));
        deep.add(new Ui.Setting(a, "🧵", Tx.s(R.string.game_background_pipelines), null)
                .toggle(a, Prefs.psoAsync(a, id), (v, on) -> Prefs.psoAsync(a, id, on))
                .says(Tx.s(R.string.game_a_short_pop_in_not), Tx.s(R.string.game_made_when_first_drawn_may)));
        if (ShaderLibs.layerCovers(id, null)) deep.add(layerSwitch(a, g, rebuild));
        // Turning the RAM saver off also turns its strong form off.
        deep.add(new Ui.Setting(a, "💾", Tx.s(R.string.game_ram_saver), null)
                .toggle(a, Prefs.ramSaver(a, id), (v, on) -> {
                    // Turning the saver off also clears its strong form.
                    Prefs.ramSaver(a, id, on);
                    if (!on) Prefs.ramSaverStrong(a, id, false);
                }).says(Tx.s(R.string.game_texture_data_in_a_file), Tx.s(R.string.game_texture_data_in_compressed_ram)));
        deep.add(new Ui.Setting(a, "🗜️", Tx.s(R.string.game_ram_saver_strong), null)
                .toggle(a, Prefs.ramSaverStrong(a, id), (v, on) -> {
                    // The strong form turns the base RAM saver on with it.
                    Prefs.ramSaverStrong(a, id, on);
                    // Turning the strong form on also sets the base saver.
                    if (on) Prefs.ramSaver(a, id, true);
                }).says(Tx.s(R.string.game_ram_saver_strong_on), Tx.s(R.string.game_ram_saver_strong_off)));
        deep.add(new Ui.Setting(a, "⚡", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(a, Prefs.pinThreads(a, id), (v, on) -> Prefs.pinThreads(a, id, on))
                .says(Tx.s(R.string.game_busy_threads_off_the_small), Tx.s(R.string.game_android_places_the_threads)));
        deep.add(new Ui.Setting(a, "⏸️", Tx.s(R.string.game_pause_on_return), null)
                .toggle(a, Prefs.pauseOnReturn(a, id), (v, on) -> Prefs.pauseOnReturn(a, id, on))
                .says(Tx.s(R.string.game_back_from_the_background_paused), Tx.s(R.string.game_back_from_the_background_runs)));
        Ui.Setting adv = new Ui.Setting(a, "🛠️", Tx.s(R.string.game_advanced_switches), null)
                .chevron(a);
        // The listener is set on the view directly because the row is created without an action.
        adv.view.setOnClickListener(v -> AdvancedPage.show(a, id, g.name, rebuild));
        // No advanced switches set shows a search prompt; otherwise it shows a plural count of the
        // set switches.
        adv.value(AdvancedSettings.count(a, id) == 0 ? Tx.s(R.string.common_search_every_switch_each_starts)
                : Tx.n(R.plurals.common_n_set, AdvancedSettings.count(a, id), AdvancedSettings.count(a, id)));
        deep.add(adv);
        // Stored extra environment lines. An empty string counts as 0 lines; for example, two
        // lines joined by a newline count 2. The value shows them joined with spaces.
        String envStored = Prefs.gameEnv(a, id);
        int envN = envStored.isEmpty() ? 0 : envStored.split("\n").length;
        deep.add(new Ui.Setting(a, "📝", Tx.s(R.string.game_extra_environment), v -> env(a, g, rebuild))
                .value(envN == 0 ? Tx.s(R.string.game_none)
                        : Tx.n(R.plurals.game_n_lines, envN, envN, envStored.replace('\n', ' '))).chevron(a));

        // Performance shows picture, speed and advanced; Game shows options and controls.
        Section[] left = perfTab ? new Section[] { display, speed, deep } : new Section[] { game, device };
        // No reset button while the recommendation card is shown.
        column(a, content, left, line != null ? null
                : Ui.button(a, Tx.s(R.string.game_reset_to_defaults), Ui.Kind.SOFT, v -> new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_reset_to_defaults), g.name))
                .setMessage(Tx.s(R.string.game_the_game_will_follow_global))
                .setPositiveButton(Tx.s(R.string.game_reset), (d, w) -> { Prefs.resetGame(a, id); rebuild.run(); })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show()));
        // Runs after every row is tracked, so decorate marks them and the segment and changed line
        // start correct.
        refreshRec.run();
    }

    /** One settings column; the "advanced" section is a collapsible disclosure. */
    private static void column(MainActivity a, LinearLayout col, Section[] sections, View reset) {
        // Sections without rows are left out entirely, header and info included.
        for (Section s : sections) {
            if (s.empty()) continue;
            // Plain sections get a header, their rows and an optional info line. Only the section
            // keyed advanced gets the disclosure.
            if (!s.key.equals("advanced")) {
                Ui.add(col, Ui.section(a, s.label), 20);
                Ui.add(col, s.rows, 6);
                if (s.info != null) info(a, col, s.info);
                continue;
            }
            // A full-width clickable header with a label, a Show or Hide text and a chevron.
            LinearLayout disclosure = Ui.row(a);
            disclosure.setMinimumHeight(Ui.dp(a, 44));
            disclosure.setBackground(Ui.ripple(a, Ui.round(0, Ui.dp(a, 12), 0, 0)));
            disclosure.addView(Ui.section(a, s.label), Ui.weight());
            TextView toggle = Ui.text(a, "", 13f, R.color.bn_accent, 700);
            toggle.setPadding(Ui.dp(a, 8), 0, Ui.dp(a, 4), 0);
            disclosure.addView(toggle);
            ImageView chevron = new ImageView(a);
            chevron.setImageDrawable(Ui.icon(a, R.drawable.ic_chevron, R.color.bn_accent));
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            disclosure.addView(chevron, new LinearLayout.LayoutParams(Ui.dp(a, 20), Ui.dp(a, 20)));
            disclosure.setClickable(true);
            disclosure.setFocusable(true);
            // The info line, built with the titles appended, sits between the disclosure and the
            // rows. render rewrites it on each toggle.
            Ui.add(col, disclosure, 12);
            // While collapsed, the info line also names the settings inside.
            TextView stateInfo = info(a, col, s.info + " " + String.join(", ", s.titles) + ".");
            Ui.add(col, s.rows, 6);
            // Reads the static advancedOpen, so open or closed carries across rebuilds, tabs and
            // games.
            Runnable render = () -> {
                s.rows.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
                stateInfo.setText(advancedOpen ? s.info
                        : s.info + " " + String.join(", ", s.titles) + ".");
                toggle.setText(advancedOpen ? Tx.s(R.string.common_hide)
                        : Tx.s(R.string.game_show_n, s.titles.size()));
                // The chevron turns up when open and down when closed.
                chevron.setRotation(advancedOpen ? -90f : 90f);
                disclosure.setContentDescription(advancedOpen ? Tx.s(R.string.game_hide_advanced)
                        : Tx.n(R.plurals.game_show_advanced_n_settings,
                                s.titles.size(), s.titles.size()));
            };
            // Flips the shared state and re-renders in place, without a page rebuild.
            disclosure.setOnClickListener(v -> { advancedOpen = !advancedOpen; render.run(); });
            // The first render applies the stored state before the first frame.
            render.run();
        }
        // The reset button goes last and wrap-width. It is null while a recommendation is shown.
        if (reset != null) Ui.add(col, reset, 20, Ui.wrap());
    }

    /**
     * False at start, so the advanced section begins collapsed.
     */
    private static boolean advancedOpen;

    private static void topBar(MainActivity a, LinearLayout col, Game g, boolean playable, Runnable exit) {
        LinearLayout bar = Ui.row(a);
        // Back runs the caller's exit runnable.
        bar.addView(Ui.back(a, v -> exit.run()),
                new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44)));
        TextView ico = Ui.tile(a, g.name, 40);
        ico.setTextSize(18f);
        ((LinearLayout.LayoutParams) ico.getLayoutParams()).setMarginStart(Ui.dp(a, 12));
        bar.addView(ico);
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(Ui.dp(a, 10), 0, 0, 0);
        // A playable title is smaller and may wrap to two lines to leave room for the Play button.
        TextView title = Ui.text(a, g.name, playable ? 16f : 17f, R.color.bn_text, 800);
        title.setMaxLines(playable ? 2 : 1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setAccessibilityHeading(true);
        head.addView(title);
        // The sub-line stays hidden until metadata brings a non-null line.
        TextView status = Ui.small(a, "");
        status.setTextSize(11f);
        status.setSingleLine(true);
        status.setVisibility(View.GONE);
        head.addView(status);
        bar.addView(head, Ui.weight());
        // Play goes in the bar only when topBar is asked for it. split passes false and puts Play
        // in the rail.
        if (playable) {
            ImageView play = new ImageView(a);
            play.setImageDrawable(Ui.icon(a, R.drawable.ic_play, R.color.bn_on_banana));
            play.setPadding(Ui.dp(a, 10), Ui.dp(a, 10), Ui.dp(a, 6), Ui.dp(a, 10));
            play.setBackground(Ui.round(Ui.col(a, R.color.bn_banana), Ui.dp(a, 999), 0, 0));
            play.setContentDescription(Tx.s(R.string.common_play));
            play.setTooltipText(Tx.s(R.string.common_play));
            play.setClickable(true);
            play.setFocusable(true);
            play.setOnClickListener(v -> a.launch(g));
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(Ui.dp(a, 44), Ui.dp(a, 44));
            pl.setMarginStart(Ui.dp(a, 8));
            bar.addView(play, pl);
        }
        col.addView(bar, new LinearLayout.LayoutParams(-1, Ui.dp(a, 48)));
        // Icon and sub-line fill in once the game's metadata has loaded.
        GameMeta.loadControl(new File(g.gameDir), Edition.control(a, g), meta -> {
            // The game's icon replaces the name tile only when the metadata has one.
            if (meta.icon != null) Ui.tileIcon(ico, meta.icon);
            String sub = meta.line();
            if (sub != null) { status.setText(sub); status.setVisibility(View.VISIBLE); }
        });
    }

    /** Wide layout: a navigation rail beside the content pane. */
    private static LinearLayout split(MainActivity a, LinearLayout page, Game g, boolean playable,
                                      String[] ids, String[] names, int at, Runnable exit) {
        // false here keeps Play out of the bar, because the rail shows it.
        topBar(a, page, g, false, exit);  // Play sits in the rail instead
        LinearLayout panes = new LinearLayout(a);
        panes.setOrientation(LinearLayout.HORIZONTAL);
        // Zero height with weight 1 lets the panes fill the space below the bar.
        Ui.add(page, panes, 8, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout rail = new LinearLayout(a);
        rail.setOrientation(LinearLayout.VERTICAL);
        ScrollView railScroll = new ScrollView(a);
        railScroll.setVerticalScrollBarEnabled(false);
        railScroll.addView(rail);
        // A fixed 180 dp rail that scrolls on its own, left of the content.
        panes.addView(railScroll, new LinearLayout.LayoutParams(Ui.dp(a, 180), -1));
        if (playable) {
            Button play = Ui.button(a, Tx.s(R.string.common_play), Ui.Kind.PRIMARY, v -> a.launch(g));
            play.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    Ui.icon(a, R.drawable.ic_play, R.color.bn_on_banana), null, null, null);
            play.setCompoundDrawablePadding(Ui.dp(a, 4));
            rail.addView(play, new LinearLayout.LayoutParams(-1, Ui.dp(a, 44)));
        }
        for (int i = 0; i < ids.length; i++) {
            String icon = ids[i].equals(PERFORMANCE) ? "⚡" : ids[i].equals(GAME) ? "🎮"
                    : ids[i].equals(SAVES) ? "💾" : "📦";
            String label = names[i];
            int idx = i;
            // A rail tap stores the tab and calls gameSettingsTop, the same as a tab-strip tap.
            TextView item = Ui.navItem(a, icon, label, i == at, v -> {
                tab = ids[idx];
                a.gameSettingsTop();
            });
            item.setMinHeight(Ui.dp(a, 38));
            // Only the first rail item gets a top gap, which separates it from Play or the top.
            Ui.add(rail, item, i == 0 ? 10 : 0);
        }
        // MainActivity.newPane supplies the content pane inside panes that build then fills.
        return a.newPane(panes);
    }

    /**
     * A small 12 sp note with side padding, added under a section. It returns the view so the
     * disclosure can change its text.
     */
    private static TextView info(MainActivity a, LinearLayout col, String text) {
        TextView t = Ui.add(col, Ui.small(a, text), 6);
        t.setTextSize(12f);
        t.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
        return t;
    }

    /** An icon for a game option, picked from words in its environment name. */
    static String optionIcon(String env) {
        // Checks run in order and the first match wins. For example, FPS_RES contains RES and gets
        // the resolution icon, and PRESET does too because it contains RES.
        String u = env.toUpperCase(Locale.ROOT);
        if (u.contains("RES")) return "🔭";
        if (u.contains("POOL") || u.contains("MEM")) return "🧠";
        if (u.contains("FPS") || u.contains("RATE")) return "⏩";
        return "🎚️";
    }

    /** Moves a "needs prepare again" tail from the value into the row's status. */
    private static Ui.Setting prepared(Ui.Setting s, String value) {
        String tail = Tx.s(R.string.game_needs_prepare_again_tail);
        // The tail string is compared exactly at the end of the value, so a value without it is
        // left unchanged.
        boolean needsPrepare = value.endsWith(tail);
        // For example, a label followed by the tail becomes the bare label, with the needs-prepare
        // text as its status.
        s.value(needsPrepare ? value.substring(0, value.length() - tail.length()) : value);
        return s.status(needsPrepare ? Tx.s(R.string.game_needs_prepare_again_makes_this) : null);
    }

    /** The dynamic-resolution row's value: off, or the range in use. */
    static String drsValue(int drs) {
        // Zero or less reads as Off; otherwise the text names DRS_NAMES at that index.
        return drs <= 0 ? Tx.s(R.string.game_off)
                : Tx.s(R.string.game_drs_between, Prefs.DRS_NAMES[drs]);
    }

    /** A label without its parenthesised explanation, e.g. "Nearest (fastest)" → "Nearest". */
    static String shortName(String modeLabel) {
        int cut = modeLabel.indexOf(" (");
        // Only a space-bracket after the first character cuts. A label starting with it, at index
        // 0, is kept whole.
        return cut > 0 ? modeLabel.substring(0, cut) : modeLabel;
    }

    static String TURNIP_SLOW_NOTE() {
        return Tx.s(R.string.game_turnip_slow_note);
    }

    /** True when a Mesa driver is picked for a game known to run slowly on it. */
    static boolean slowOnTurnip(MainActivity a, String titleId) {
        GpuDriver.Info sel = GpuDriver.selected(a, titleId);
        // Requires a picked driver, a listed title and a Mesa driver. With no pick, the system
        // driver never warns.
        return sel != null && TURNIP_SLOW.contains(titleId) && GpuDriver.isMesa(sel);
    }

    /** The driver row's value: the picked driver's name, or "System". */
    static String driverShort(MainActivity a, String titleId) {
        GpuDriver.Info sel = GpuDriver.selected(a, titleId);
        // A null selection means the game follows the system driver.
        if (sel == null) return Tx.s(R.string.common_system);
        return sel.label();
    }

    /** The status chip: GPU name and driver, with a warning where the driver is slow for this game. */
    static String chipText(MainActivity a, String titleId) {
        GpuDriver.Info sel = GpuDriver.selected(a, titleId);
        // A picked driver shows its label with the slow-here warning where it applies. Otherwise
        // the system facts supply a driver word.
        String drv = sel != null
                ? sel.label() + (slowOnTurnip(a, titleId) ? Tx.s(R.string.game_low_performance_here) : "")
                : Readiness.driverWord(Prefs.facts(a, ":system"));
        // Falls back to generic wording when neither a label nor a system driver word is known.
        if (drv == null) drv = Tx.s(R.string.game_system_driver_2);
        String gpu = GpuGl.name();
        // With a known GPU name the chip reads GPU name, a middle dot, then the driver; otherwise
        // it shows the driver alone.
        return gpu != null ? gpu + " · " + drv : drv;
    }

    /** The rows for 3D resolution, upscaling and effect quality. */
    private static void renderRows(MainActivity a, Game g, Profile prof,
                                   Section sec, Runnable rebuild) {
        final String id = g.titleId;
        // The game's current render values. Each picker builds a new Render that changes one field
        // and keeps the other two from this.
        Profile.Render r = Prefs.render(a, prof, id);
        RenderLabels L = new RenderLabels(a);
        String[] outs = prof.renderOutputs();
        String[] outLabels = new String[outs.length];
        String[] pctLabels = new String[Profile.RENDER_PCTS.length];
        for (int i = 0; i < outs.length; i++) outLabels[i] = L.out(prof, outs[i]);
        for (int i = 0; i < pctLabels.length; i++) pctLabels[i] = L.pct(Profile.RENDER_PCTS[i]);
        // Every change goes through here; it marks the restart note for this game when needed.
        Consumer<Profile.Render> set = next -> {
            // Compares next with the current values before storing. When a restart is needed, it
            // marks this title so the next build shows the note.
            renderNoteFor = prof.renderRestartNote(next, null, r,
                    Prefs.lowRam(a)) ? id : null;
            // Stores the new values, then rebuilds. The rebuild reads renderNoteFor in this same
            // method.
            Prefs.render(a, id, next);
            rebuild.run();
        };
        sec.add(new Ui.Setting(a, "🖼️", L.resTitle,
                v -> radio(a, L.resTitle + " · " + g.name, outLabels, Arrays.asList(outs).indexOf(r.out),
                        i -> set.accept(new Profile.Render(outs[i], r.pct, r.quality)))).value(L.out(prof, r.out)).chevron(a));
        // An unknown percentage points at index 0, so the dialog and the value still show a valid
        // entry.
        int pctIdx = Math.max(0, indexOfPct(r.pct));
        sec.add(new Ui.Setting(a, "🔍", L.upscaleTitle,
                v -> radio(a, L.upscaleTitle + " · " + g.name, pctLabels, pctIdx,
                        i -> set.accept(new Profile.Render(r.out, Profile.RENDER_PCTS[i], r.quality)))).value(pctLabels[pctIdx]).chevron(a));
        // Quality true is entry 0 and false is entry 1. The picker stores i == 0.
        sec.add(new Ui.Setting(a, "✨", L.gfxTitle,
                v -> radio(a, L.gfxTitle + " · " + g.name, L.gfx, r.quality ? 0 : 1,
                        i -> set.accept(new Profile.Render(r.out, r.pct, i == 0)))).value(L.gfx[r.quality ? 0 : 1]).chevron(a));
        // The restart note shows once, on the next build of this game's page.
        if (id.equals(renderNoteFor)) {
            // The note goes in front of any info the section already has.
            sec.info = sec.info == null ? L.restartNote : L.restartNote + " " + sec.info;
            // Cleared right after showing, so the note appears on one build only.
            renderNoteFor = null;
        }
    }

    static int indexOfPct(int pct) {
        // A linear search over RENDER_PCTS. It returns -1 when the percentage is not listed, and
        // callers clamp that to 0.
        for (int i = 0; i < Profile.RENDER_PCTS.length; i++) if (Profile.RENDER_PCTS[i] == pct) return i;
        return -1;
    }

    /** The game whose page should show the render restart note (null = none). */
    private static String renderNoteFor;

    /** The label itself when the game has its own value, else "as in settings". */
    static String ownLabel(boolean own, String label) {
        // Own values show their plain label; inherited ones wrap it in the as-in-settings text.
        return own ? label : Tx.s(R.string.game_as_in_settings, label);
    }

    /** A single-choice list with the global default on top; a tap applies and closes. */
    private static void ownChoice(MainActivity a, Game g, String title, String[] labels, int own,
                                  String current, IntConsumer apply, Runnable rebuild) {
        String[] items = new String[labels.length + 1];
        // Entry 0 names the global value; the given labels follow, shifted by one.
        items[0] = Tx.s(R.string.game_default_settings_value, current);
        System.arraycopy(labels, 0, items, 1, labels.length);
        // own + 1 turns -1 into 0, the default. A tap passes i - 1, stores it, closes and
        // rebuilds.
        new PadFocus.Builder(a).setTitle(title + " · " + g.name)
                .setSingleChoiceItems(items, own + 1, (d, i) -> { apply.accept(i - 1); d.dismiss(); rebuild.run(); })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void radio(MainActivity a, String title, String[] labels, int checked, IntConsumer pick) {
        // Dismisses before calling pick. pick may rebuild the page, so the dialog is already gone
        // when it does.
        new AlertDialog.Builder(a).setTitle(title)
                .setSingleChoiceItems(labels, checked, (d, i) -> { d.dismiss(); pick.accept(i); })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** The window row's value: the profile's own mode name where it has one. */
    static String windowLabel(MainActivity a, String id) {
        String key = Prefs.gameWindow(a, id);
        Profile prof = Profile.of(id);
        // Where the profile knows the stored window key, its own mode label is used; otherwise the
        // generic window name.
        return prof != null && prof.modeOf(key) >= 0 ? prof.modeLabel(prof.modeOf(key))
                : Prefs.windowName(key, false);
    }

    static String capLabel(MainActivity a, String id) {
        // Paced games show their pace label; others show the frame-rate cap label.
        return Prefs.limited(id) ? Prefs.paceLabel(Prefs.paceCap(a, id)) : MainActivity.capLabel(Prefs.fpsCap(a, id));
    }

    /** Registers a row under its setting, so {@link #decorate} can mark it in place. */
    private static Ui.Setting track(Map<String, Ui.Setting> cards,
                                    String id, Ui.Setting setting) {
        // A later call with the same id replaces the earlier row.
        cards.put(id, setting);
        return setting;
    }

    static void decorate(MainActivity a, String id, Ui.Setting setting, Recommend.State state) {
        // Tags the row by recommendation state. For a changed value it also notes the recommended
        // value; otherwise it clears the note.
        setting.tag(a, Recommend.tag(state), state.changed());
        setting.note(state.changed()
                ? Tx.s(R.string.game_recommended_colon, Prefs.recName(a, id, state.setting, state.recommended))
                : null);
    }

    /**
     * Stored values in dialog order. Radio ids 2 and 3 map to indexes 0 and 1.
     */
    static final String[] GPU_TS = { "segment", "submission" };

    private static String gpuTsName(String enumName) {
        // Only segment reads Per segment; any other name, including submission, reads Per
        // submission.
        switch (enumName) {
            case "segment":
                return "Per segment";
            default:
                return "Per submission";
        }
    }

    /** The GPU timing row's value: the game's pick, or the named game default. */
    static String gpuTsLabel(MainActivity a, String id) {
        String own = Prefs.gpuTs(a, id);
        Profile prof = Profile.of(id);
        // Without an own value the row names the game default, which is the profile's gpuTs, or
        // submission when there is no profile.
        return own != null
                ? gpuTsName(own)
                : Tx.s(R.string.game_game_default_dot, gpuTsName(prof == null ? "submission" : prof.gpuTs));
    }

    private static void gpuTiming(MainActivity a, Game g, Runnable rebuild) {
        Profile prof = Profile.of(g.titleId);
        String[] labels = {
                Tx.s(R.string.game_game_default_name, gpuTsName(prof == null ? "submission" : prof.gpuTs)),
                Tx.s(R.string.game_per_segment),
                Tx.s(R.string.game_per_submission),
        };
        String own = Prefs.gpuTs(a, g.titleId);
        // checked is 0 for the game default. An own segment gives 1 and submission gives 2,
        // matching the label order.
        int checked = own == null ? 0 : Math.max(0, Arrays.asList(GPU_TS).indexOf(own)) + 1;
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        // The sheet is created after the listener, so the listener reads it through this holder.
        AlertDialog[] dlg = new AlertDialog[1];
        col.addView(Ui.small(a, Tx.s(R.string.game_gpu_timing_explain)));
        RadioGroup group = new RadioGroup(a);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(a);
            b.setText(labels[i]);
            // Radio ids start at 1, because 0 is not a usable RadioGroup id. Each id is the label
            // index plus one.
            b.setId(i + 1);
            group.addView(b);
        }
        group.check(checked + 1);
        group.setOnCheckedChangeListener((gr, id) -> {
            // Id 1 clears to the game default; ids 2 and 3 store GPU_TS at id minus two.
            Prefs.gpuTs(a, g.titleId, id <= 1 ? null : GPU_TS[id - 2]);
            dlg[0].dismiss();
            rebuild.run();
        });
        Ui.add(col, group, 8);
        dlg[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.game_gpu_timing), g.name), col)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** The pack's scene map; empty when there is no pack or it cannot be read. */
    private static Map<String, String> packScenes(Game g) {
        try {
            // No pack directory, or any read failure, gives an empty map. Callers treat that as no
            // scene overlays.
            return g.packDir != null ? Pack.read(new File(g.packDir)).scenes : Map.of();
        } catch (IOException | RuntimeException e) { return Map.of(); }
    }

    /** The resolution row's value, with a "needs prepare again" tail when its overlay is missing. */
    private static String presetValue(MainActivity a, Game g, List<ResPresets.Preset> prs, String sel, boolean simple) {
        // Advanced has its own label, with different wording in simple mode. It never gets the
        // needs-prepare tail.
        if ("advanced".equals(sel))
            return simple ? "Custom setup (window and 3D scene set apart)" : Tx.s(R.string.game_advanced_window_and_3d_scene);
        ResPresets.Preset pr = ResPresets.of(prs, sel);
        // A choice that matches no preset shows an empty value.
        if (pr == null) return "";
        String label = ResPresets.label(prs, sel);
        File pack = g.packDir != null ? new File(g.packDir) : null;
        // Overlay presets need a prepared scene overlay. Without one, the tail is added and
        // prepared later moves it into the status.
        if (pr.overlay() && SceneRes.overlay(packScenes(g), pack, pr.id) == null)
            return label + Tx.s(R.string.game_needs_prepare_again_tail);
        return label;
    }

    /** The resolution preset sheet, with an extra "advanced" entry unless simple mode is on. */
    private static void presets(MainActivity a, Game g, Runnable rebuild) {
        List<ResPresets.Preset> prs = ResPresets.presets(Profile.of(g.titleId));
        if (prs.isEmpty()) return;
        Map<String, String> scenes = packScenes(g);
        File pack = g.packDir != null ? new File(g.packDir) : null;
        // The recommended preset id, passed to itemText so the matching entry is marked.
        String recPreset = Prefs.rec(a, g.titleId, "res_preset");
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] dlg = new AlertDialog[1];
        boolean simple = Prefs.simpleRes(a, g.titleId);
        col.addView(Ui.small(a, "Window and 3D picture together; lower is faster and softer. In a running game the window changes at once, the 3D picture the next time the game starts. " + Tx.s(R.string.game_window_note_tail)));
        RadioGroup group = new RadioGroup(a);
        // Loops to prs.size() inclusive, so the last pass adds advanced, unless simple mode drops
        // it. For example, three presets give ids 1 to 4, with 4 advanced.
        for (int i = 0; i <= prs.size() - (simple ? 1 : 0); i++) {
            RadioButton b = new RadioButton(a);
            if (i < prs.size()) {
                ResPresets.Preset pr = prs.get(i);
                // Per entry, the same check as presetValue, so the sheet flags overlays still
                // unprepared.
                boolean needsPrepare = pr.overlay() && SceneRes.overlay(scenes, pack, pr.id) == null;
                b.setText(ResPresets.itemText(pr, i == 0, pr.id.equals(recPreset))
                        + (needsPrepare ? Tx.s(R.string.game_needs_prepare_again) : ""));
            } else {
                b.setText(Tx.s(R.string.game_advanced_for_testers_nwindow_and));
            }
            b.setId(i + 1);
            group.addView(b);
        }
        ResPresets.Preset cur = ResPresets.of(prs, Prefs.resolutionChoice(a, g.titleId));
        // The current preset is checked by id. Otherwise advanced is checked, except in simple
        // mode, where nothing is checked.
        if (cur != null) group.check(prs.indexOf(cur) + 1);
        else if (!simple) group.check(prs.size() + 1);
        group.setOnCheckedChangeListener((gr, id) -> {
            // Ids up to prs.size() store that preset's id; the extra id stores advanced.
            Prefs.resPreset(a, g.titleId,
                    id <= prs.size() ? prs.get(id - 1).id : "advanced");
            dlg[0].dismiss();
            rebuild.run();
        });
        Ui.add(col, group, 8);
        dlg[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_resolution), g.name), col)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static String sceneValue(MainActivity a, Game g, List<SceneRes.Preset> sr) {
        String sel = Prefs.sceneRes(a, g.titleId);
        String label = SceneRes.label(sr, sel);
        SceneRes.Preset p = SceneRes.of(sr, sel);
        // Argument-based presets need no overlay; the others are checked against the pack's
        // scenes.
        if (p != null && !p.arg()) {
            File pack = g.packDir != null ? new File(g.packDir) : null;
            if (SceneRes.overlay(sr, packScenes(g), pack, sel) == null)
                return label + Tx.s(R.string.game_needs_prepare_again_tail);
        }
        return label;
    }

    private static void scene(MainActivity a, Game g, Runnable rebuild) {
        List<SceneRes.Preset> sr = SceneRes.presets(Profile.of(g.titleId));
        // No scene presets means nothing to pick, so no dialog opens.
        if (sr.isEmpty()) return;
        String[] labels = new String[sr.size() + 1];
        labels[0] = Tx.s(R.string.game_game_default_its_own_dynamic);
        for (int i = 0; i < sr.size(); i++) labels[i + 1] = sr.get(i).label;
        SceneRes.Preset cur = SceneRes.of(sr, Prefs.sceneRes(a, g.titleId));
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] dlg = new AlertDialog[1];
        // The explain text is chosen by whether every preset is argument-based.
        boolean arg = sr.stream().allMatch(SceneRes.Preset::arg);
        col.addView(Ui.small(a, arg ? Tx.s(R.string.game_scene_args_explain) : Tx.s(R.string.game_scene_overlay_explain)));
        RadioGroup group = new RadioGroup(a);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(a);
            b.setText(labels[i]);
            b.setId(i + 1);
            group.addView(b);
        }
        // No current preset checks the default at id 1; otherwise the preset at index plus two.
        group.check(cur == null ? 1 : sr.indexOf(cur) + 2);
        group.setOnCheckedChangeListener((gr, id) -> {
            // Id 1 clears to the game default, and later ids store the preset name. keepAdvanced
            // then moves the resolution choice to advanced.
            Prefs.sceneRes(a, g.titleId, id <= 1 ? null : sr.get(id - 2).name);
            keepAdvanced(a, g);
            dlg[0].dismiss();
            rebuild.run();
        });
        Ui.add(col, group, 8);
        dlg[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.game_3d_scene), g.name), col)
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** The phone's own language tag. */
    static String phoneTag() { return Locale.getDefault().toLanguageTag(); }

    static void language(Activity a, Game g, Runnable rebuild) {
        String[] labels = new String[GameLanguage.CODES.length + 1];
        // The default entry names the phone's language.
        labels[0] = GameLanguage.label(null, phoneTag());
        System.arraycopy(GameLanguage.NAMES, 0, labels, 1, GameLanguage.NAMES.length);
        String cur = Prefs.gameLang(a, g.titleId);
        // No own language checks the phone entry at 0; a stored code maps to its index plus one.
        int checked = cur == null ? 0 : Math.max(0, Arrays.asList(GameLanguage.CODES).indexOf(cur)) + 1;
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_game_language), g.name))
                .setSingleChoiceItems(labels, checked, (d, i) -> {
                    // Entry 0 clears the game's language so the phone tag applies; others store
                    // CODES at i minus one.
                    Prefs.gameLang(a, g.titleId, i == 0 ? null : GameLanguage.CODES[i - 1]);
                    d.dismiss(); rebuild.run();
                })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** Picking a window or scene by hand switches the resolution preset to "advanced". */
    private static void keepAdvanced(MainActivity a, Game g) {
        // Only games with presets have an advanced preset to switch to. Without presets this does
        // nothing.
        if (!ResPresets.presets(Profile.of(g.titleId)).isEmpty())
            Prefs.resPreset(a, g.titleId, "advanced");
    }

    /** The window dialog's title: "Window" beside presets, else the render resolution title. */
    private static String windowTitle(Game g) {
        // Without presets the window is the whole resolution setting, so it takes the render
        // resolution title.
        if (ResPresets.presets(Profile.of(g.titleId)).isEmpty())
            return Tx.s(R.string.render_res_title);
        return Tx.s(R.string.game_window);
    }

    /** The window pick: the profile's two modes where it has them, else the default plus all windows. */
    private static void resolution(MainActivity a, Game g, Runnable rebuild) {
        Profile prof = Profile.of(g.titleId);
        String[] modes = prof == null ? null : prof.modes();
        // Profiles with named modes get a two-entry list checked by modeOf. Picking one stores
        // that mode's window key.
        if (modes != null) {
            new PadFocus.Builder(a).setTitle(windowTitle(g) + " · " + g.name)
                    .setSingleChoiceItems(new String[] { prof.modeLabel(0), prof.modeLabel(1) },
                            prof.modeOf(Prefs.gameWindow(a, g.titleId)), (d, i) -> {
                                Prefs.gameWindow(a, g.titleId, modes[i]);
                                keepAdvanced(a, g);
                                d.dismiss(); rebuild.run();
                            })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        String[] labels = new String[Prefs.WINDOWS.length + 1];
        // The default entry names the game's default window, resolved per title.
        labels[0] = Tx.s(R.string.game_default_value,
                Prefs.windowName(Prefs.defaultWindow(a, g.titleId), false));
        // Each window may carry a profile-specific label, falling back to the generic name.
        for (int i = 0; i < Prefs.WINDOWS.length; i++)
            labels[i + 1] = prof != null ? prof.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i])
                    : Prefs.WINDOW_NAMES[i];
        // Only an own window is checked, at its index plus one; otherwise the default.
        int checked = Prefs.ownWindow(a, g.titleId)
                ? Math.max(0, Arrays.asList(Prefs.WINDOWS)
                        .indexOf(Prefs.gameWindow(a, g.titleId))) + 1 : 0;
        new PadFocus.Builder(a).setTitle(windowTitle(g) + " · " + g.name)
                .setSingleChoiceItems(labels, checked, (d, i) -> {
                    // Entry 0 clears the own window. Either way keepAdvanced moves the preset to
                    // advanced, because this is a by-hand pick.
                    Prefs.gameWindow(a, g.titleId, i == 0 ? null : Prefs.WINDOWS[i - 1]);
                    keepAdvanced(a, g);
                    d.dismiss(); rebuild.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void display(MainActivity a, Game g, Runnable rebuild) {
        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_display), g.name))
                .setSingleChoiceItems(Tx.arr(R.array.arr_display),
                        Prefs.stretch(a, g.titleId) ? 1 : 0, (d, i) -> {
                            Prefs.stretch(a, g.titleId, i == 1);
                            d.dismiss();
                            rebuild.run();
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void xbox(MainActivity a, Game g, Runnable rebuild) {
        String[] labels = new String[Tx.arr(R.array.arr_xbox).length + 1];
        labels[0] = Tx.s(R.string.game_default_settings_value, Prefs.xboxLabel(Prefs.xboxButtons(a)));
        System.arraycopy(Tx.arr(R.array.arr_xbox), 0, labels, 1, Tx.arr(R.array.arr_xbox).length);
        // An own label value maps to its index plus one; otherwise the default at 0.
        int own = Prefs.ownXboxButtons(a, g.titleId) ? Prefs.xboxButtons(a, g.titleId) + 1 : 0;
        new PadFocus.Builder(a)
            .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.settings_xbox_button_label_swap), g.name))
                .setSingleChoiceItems(labels, own, (d, i) -> {
                    // Entry 0 clears the own value; others store i minus one.
                    Prefs.xboxButtons(a, g.titleId, i == 0 ? null : i - 1);
                    d.dismiss();
                    rebuild.run();
                })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void cap(MainActivity a, Game g, Runnable rebuild) {
        if (Prefs.limited(g.titleId)) {
            // Paced games pick a pace; the checked entry matches the stored pace value.
            String[] labels = new String[Prefs.PACE_CAPS.length + 1];
            // The profile's own frame limit. A positive value names the game's default in entry 0.
            int profileLimit = Prefs.profileLimit(g.titleId);
            Integer rcap = Prefs.recCap(a, g.titleId);
            // Entry 0 prefers a recommended cap, then the profile's limit as a pace, then the
            // global cap converted to a pace.
            labels[0] = rcap != null
                    ? Tx.s(R.string.game_recommended_value, Prefs.paceLabel(rcap))
                    : profileLimit > 0 ? Tx.s(R.string.game_default_this_games, Prefs.paceLabel(Prefs.paceOf(profileLimit)))
                    : Tx.s(R.string.game_default_settings_value, Prefs.paceLabel(Prefs.paceOf(Prefs.fpsCap(a))));
            // own is read even when not set, so checked changes only when ownFpsCap is true.
            int own = Prefs.paceCap(a, g.titleId), checked = 0;
            for (int i = 0; i < Prefs.PACE_CAPS.length; i++) {
                labels[i + 1] = Prefs.paceLabel(Prefs.PACE_CAPS[i]);
                if (Prefs.ownFpsCap(a, g.titleId) && Prefs.PACE_CAPS[i] == own) checked = i + 1;
            }
            new PadFocus.Builder(a)
                    .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_frame_rate_cap), g.name))
                    .setSingleChoiceItems(labels, checked, (d, i) -> {
                        Prefs.fpsCap(a, g.titleId, i == 0 ? null : Prefs.PACE_CAPS[i - 1]);
                        d.dismiss();
                        rebuild.run();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
            return;
        }
        // Default, "no cap" (-1), then the fixed caps.
        String[] labels = new String[Prefs.FPS_CAPS.length + 2];
        // With a recommendation, entry 0 shows it; otherwise entry 0 shows the global cap as the
        // default.
        Integer rec = Prefs.recCap(a, g.titleId);
        labels[0] = firstLabel(rec != null ? MainActivity.capLabel(rec) : null, MainActivity.capLabel(Prefs.fpsCap(a)));
        // Entry 1 is no cap, which is stored as -1.
        labels[1] = MainActivity.capLabel(-1);
        boolean ownCap = Prefs.ownFpsCap(a, g.titleId);
        // An own negative cap checks entry 1. A listed own cap checks its index plus two in the
        // loop, and anything else checks the default.
        int own = Prefs.fpsCap(a, g.titleId), checked = ownCap && own < 0 ? 1 : 0;
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            labels[i + 2] = MainActivity.capLabel(Prefs.FPS_CAPS[i]);
            if (ownCap && Prefs.FPS_CAPS[i] == own) checked = i + 2;
        }
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_frame_rate_cap), g.name))
                .setSingleChoiceItems(labels, checked, (d, i) -> {
                    // 0 clears to default, 1 stores -1, and later entries store FPS_CAPS at i
                    // minus two.
                    Prefs.fpsCap(a, g.titleId,
                            i == 0 ? null : i == 1 ? -1 : Prefs.FPS_CAPS[i - 2]);
                    d.dismiss();
                    rebuild.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void driver(MainActivity a, Game g, Runnable rebuild) {
        List<GpuDriver.Info> drivers = GpuDriver.installed(a);
        // The global driver pick. Entry 0 names it when there is no recommendation for this game.
        GpuDriver.Info sys = GpuDriver.selected(a);  // the main screen's pick, used by the default
        List<String> labels = new ArrayList<>();
        String recPick = Prefs.recommendedDriver(a, g.titleId);
        // A recommendation of the system driver is looked up under the name system, not under its
        // stored form.
        labels.add(recPick != null
                ? Tx.s(R.string.game_recommended_value, Prefs.recName(a, g.titleId, "driver", ":system".equals(recPick) ? "system" : recPick))
                : Tx.s(R.string.game_default_main_screens, sys == null ? Tx.s(R.string.common_system) : sys.label()));
        labels.add(Tx.s(R.string.game_system_the_phone_s_own));
        String cur = GpuDriver.choice(a, g.titleId);
        // Entry 1 is the phone's own driver, stored as :system. Installed drivers follow from
        // entry 2.
        int checked = cur != null && cur.equals(":system") ? 1 : 0;
        for (int i = 0; i < drivers.size(); i++) {
            labels.add(drivers.get(i).label());
            // Installed drivers match by directory name; an unmatched choice stays on the default.
            if (cur != null && drivers.get(i).dir.getName().equals(cur)) checked = i + 2;
        }
        new PadFocus.Builder(a)
            .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.common_gpu_driver), g.name))
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (d, i) -> {
                    // 0 clears the game's choice, 1 stores :system, and later entries store the
                    // driver's directory name.
                    GpuDriver.choice(a, g.titleId,
                            i == 0 ? null : i == 1 ? ":system" : drivers.get(i - 2).dir.getName());
                    d.dismiss();
                    // Checked after storing, so the warning reflects the driver just picked.
                    if (slowOnTurnip(a, g.titleId)) Toast.makeText(a, TURNIP_SLOW_NOTE(), Toast.LENGTH_LONG).show();
                    rebuild.run();
                })
            .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void env(MainActivity a, Game g, Runnable rebuild) {
        EditText in = new EditText(a);
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        in.setMinLines(4);
        in.setTypeface(Typeface.MONOSPACE);
        in.setTextSize(13f);
        // A hint showing the KEY=VALUE form, one per line; build counts lines by newline.
        in.setHint("DM_WATCH_STALL=25");
        in.setText(Prefs.gameEnv(a, g.titleId));
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.small(a, Tx.s(R.string.game_extra_env_explain, g.name)));
        Ui.add(col, in, 8);
        Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.game_extra_environment), g.name), col)
                .setPositiveButton(Tx.s(R.string.game_save), (d, w) -> {
                    // Saves the text as typed. Clear stores null instead, and both rebuild so the
                    // line count updates.
                    Prefs.gameEnv(a, g.titleId, in.getText().toString());
                    rebuild.run();
                })
                .setNeutralButton(Tx.s(R.string.game_clear), (d, w) -> {
                    Prefs.gameEnv(a, g.titleId, null);
                    rebuild.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * A recommendation wins the first entry's label; otherwise it names the global value.
     */
    private static String firstLabel(String rec, String system) {
        return rec != null ? Tx.s(R.string.game_recommended_value, rec)
                : Tx.s(R.string.game_default_settings_value, system);
    }

    /** The recommended value's label, or null when it is not among the names. */
    private static String recLabel(String[] names, String[] values, String recorded) {
        // Maps the recorded value to its index in values, then to a display name. A negative or
        // out-of-range index gives null.
        int i = Recommend.index(values, recorded);
        return i >= 0 && i < names.length ? names[i] : null;
    }

    /** A single-choice list with a default entry on top; the default clears the game's own value. */
    private static void choose(MainActivity a, String title, String[] names, String defaultLabel,
                               boolean own, int ownIndex, Consumer<Integer> set, Runnable rebuild) {
        String[] labels = new String[names.length + 1];
        labels[0] = defaultLabel;
        System.arraycopy(names, 0, labels, 1, names.length);
        // An own value checks its index plus one; otherwise the default at 0.
        new PadFocus.Builder(a).setTitle(title)
                .setSingleChoiceItems(labels, own ? ownIndex + 1 : 0, (d, i) -> {
                    // The default passes null to set, which clears the game's value; others pass i
                    // minus one.
                    set.accept(i == 0 ? null : i - 1);
                    d.dismiss();
                    rebuild.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    private static void upscaler(MainActivity a, Game g, Runnable rebuild) {
        // The recommended upscaler under the upscaler key, if any. It labels entry 0 ahead of the
        // global mode.
        String rec = recLabel(Tx.arr(R.array.arr_upscaler_modes), Recommend.UPSCALERS, Prefs.rec(a, g.titleId, "upscaler"));
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_upscaler), g.name),
                Tx.arr(R.array.arr_upscaler_modes),
                firstLabel(rec, Tx.arr(R.array.arr_upscaler_modes)[GameUpscaler.mode(a)]),
                GameUpscaler.ownMode(a, g.titleId), GameUpscaler.mode(a, g.titleId),
                i -> GameUpscaler.mode(a, g.titleId, i), rebuild);
    }

    /**
     * Indexes are passed through SHARPS, so the stored value is the sharpness itself, not the
     * index.
     */
    private static void sharpness(MainActivity a, Game g, Runnable rebuild) {
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_fsr_sharpness), g.name),
                Tx.arr(R.array.arr_fsr_sharp),
                firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(a))), GameUpscaler.ownSharp(a, g.titleId),
                GameUpscaler.sharpIndex(GameUpscaler.sharp(a, g.titleId)),
                i -> GameUpscaler.sharp(a, g.titleId, i == null ? null : GameUpscaler.SHARPS[i]), rebuild);
    }

    /**
     * The default label comes from the game's screenDefault, not from a global value.
     */
    private static void screenScale(MainActivity a, Game g, Runnable rebuild) {
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_screen_scaling), g.name),
                Tx.arr(R.array.arr_screen_scale),
                Tx.s(R.string.game_default_value, Tx.arr(R.array.arr_screen_scale)[GameUpscaler.screenDefault(a, g.titleId)]),
                GameUpscaler.ownScreen(a, g.titleId), GameUpscaler.screen(a, g.titleId),
                i -> GameUpscaler.screen(a, g.titleId, i), rebuild);
    }

    /**
     * Shares the FSR sharpness values and store with sharpness, so both rows show and edit one
     * value.
     */
    private static void screenSharp(MainActivity a, Game g, Runnable rebuild) {
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_screen_sharpness), g.name),
                Tx.arr(R.array.arr_fsr_sharp),
                firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(a))), GameUpscaler.ownSharp(a, g.titleId),
                GameUpscaler.sharpIndex(GameUpscaler.sharp(a, g.titleId)),
                i -> GameUpscaler.sharp(a, g.titleId, i == null ? null : GameUpscaler.SHARPS[i]), rebuild);
    }

    /**
     * The DLSS recommendation shares the upscaler key with the plain list. Without one, entry 0
     * names the first DLSS mode.
     */
    private static void dlssMode(MainActivity a, Game g, Runnable rebuild) {
        String rec = recLabel(Tx.arr(R.array.arr_dlss_modes), Recommend.DLSS_MODES, Prefs.rec(a, g.titleId, "upscaler"));
        choose(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_upscaler), g.name),
                Tx.arr(R.array.arr_dlss_modes),
                firstLabel(rec, Tx.arr(R.array.arr_dlss_modes)[0]),
                GameUpscaler.ownDlssMode(a, g.titleId), GameUpscaler.dlssMode(a, g.titleId),
                i -> GameUpscaler.dlssMode(a, g.titleId, i), rebuild);
    }

    /**
     * The default caption is CLARITY_DEFAULT's name, and ownClarity tells the slider whether an
     * own value is set.
     */
    private static void clarity(MainActivity a, Game g, Runnable rebuild) {
        StepSlider.dialog(a, Tx.s(R.string.game_motion_clarity),
                " · " + g.name, DlssTune.clarityNames(), GameUpscaler.clarity(a, g.titleId),
                CLARITY_LEFT, CLARITY_RIGHT, DlssTune.clarityName(DlssTune.CLARITY_DEFAULT),
                GameUpscaler.ownClarity(a, g.titleId),
                i -> GameUpscaler.clarity(a, g.titleId, i), rebuild);
    }

    /**
     * The title follows the current DLSS mode, the same as the row's title.
     */
    private static void dlssSharp(MainActivity a, Game g, Runnable rebuild) {
        StepSlider.dialog(a,
                DlssTune.sharpTitle(GameUpscaler.dlssMode(a, g.titleId)), " · " + g.name,
                DlssTune.sharpNames(), GameUpscaler.dlssSharp(a, g.titleId),
                Tx.s(R.string.game_softer), Tx.s(R.string.game_sharper),
                DlssTune.sharpName(DlssTune.SHARP_DEFAULT),
                GameUpscaler.ownDlssSharp(a, g.titleId),
                i -> GameUpscaler.dlssSharp(a, g.titleId, i), rebuild);
    }

    /**
     * The default is MOTION_DEFAULT's name, and the value indexes MOTION_NAMES.
     */
    private static void motionSens(MainActivity a, Game g, Runnable rebuild) {
        StepSlider.dialog(a, Tx.s(R.string.game_motion_sensitivity),
                " · " + g.name, Prefs.MOTION_NAMES, Prefs.motionSens(a, g.titleId),
                "Slower", "Faster", Prefs.MOTION_NAMES[Prefs.MOTION_DEFAULT],
                Prefs.ownMotionSens(a, g.titleId),
                i -> Prefs.motionSens(a, g.titleId, i), rebuild);
    }

    private static void drs(MainActivity a, Game g, Runnable rebuild) {
        // The first label prefers a recommended range, then the global range name.
        DrsSlider.dialog(a, " · " + g.name, Prefs.drs(a, g.titleId),
                firstLabel(recLabel(Prefs.DRS_NAMES, Recommend.DRS_VALUES, Prefs.rec(a, g.titleId, "drs")), Prefs.DRS_NAMES[Prefs.drs(a)]),
                Prefs.ownDrs(a, g.titleId), i -> Prefs.drs(a, g.titleId, i), rebuild);
    }

    /**
     * The aspect ratios a profile offers: ratios from its variants, then its camera aspects,
     * and "screen" where camera aspects or a screen variant exist.
     */
    static List<String> aspects(Profile prof) {
        List<String> out = new ArrayList<>();
        // Without a profile there are no ratios, so build shows no aspect row.
        if (prof == null) return out;
        // Variants are comma-separated name=value pairs, and only values shaped like digits colon
        // digits are kept. For example, wide=21:9 gives 21:9.
        for (String v : prof.variants.split(",")) {
            int eq = v.indexOf('=');
            if (eq > 0 && v.substring(eq + 1).matches("[0-9]+:[0-9]+")) out.add(v.substring(eq + 1));
        }
        // Camera aspects come next, skipping any ratio already listed from variants.
        for (String ca : prof.cameraAspects.split(","))
            if (ca.matches("[0-9]+:[0-9]+") && !out.contains(ca)) out.add(ca);
        // Screen is listed last when any camera aspect or a screen variant exists.
        if (!prof.cameraAspects.isEmpty() || prof.aspectVariant("screen") != null) out.add("screen");
        return out;
    }

    /** The aspect row's value: the picked ratio and how it applies, or the shipped 16:9. */
    static String aspectLabel(Context ctx, String titleId) {
        String sel = Prefs.aspect(ctx, titleId);
        Profile prof = Profile.of(titleId);
        // Screen reads as screen shape only when the profile still offers it.
        if ("screen".equals(sel) && aspects(prof).contains(sel)) return "Screen shape";
        // A ratio with its own variant reads as native; other listed ratios use the 3D view
        // wording. Unlisted or null choices fall back to 16:9.
        return sel != null && aspects(prof).contains(sel)
                ? sel + (prof.aspectVariant(sel) != null ? Tx.s(R.string.game_aspect_native) : Tx.s(R.string.game_aspect_3d_view))
                : "16:9 (as shipped)";
    }

    private static void aspect(MainActivity a, Game g, Runnable rebuild) {
        List<String> aspects = aspects(Profile.of(g.titleId));
        String[] labels = new String[aspects.size() + 1];
        labels[0] = Tx.s(R.string.game_16_9_as_shipped);
        // Each ratio's label tells whether the ratio has its own variant laid out or only the 3D
        // view follows.
        for (int i = 0; i < aspects.size(); i++) labels[i + 1] = "screen".equals(aspects.get(i))
                ? "Screen shape (the picture fills the window; applies at the next start)"
                : aspects.get(i) + (Profile.of(g.titleId).aspectVariant(aspects.get(i)) != null
                ? Tx.s(R.string.game_aspect_native_laid_out, aspects.get(i)) : Tx.s(R.string.game_aspect_3d_follows));
        String sel = Prefs.aspect(a, g.titleId);
        // No choice checks 0. A stored ratio no longer offered gives indexOf -1 plus 1, which is
        // also 0.
        int checked = sel == null ? 0 : Math.max(0, aspects.indexOf(sel) + 1);
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.game_title_for, Tx.s(R.string.game_aspect_ratio), g.name))
                .setSingleChoiceItems(labels, checked, (d, i) -> {
                    // Entry 0 clears the choice to as-shipped; others store the ratio at i minus
                    // one.
                    Prefs.aspect(a, g.titleId, i == 0 ? null : aspects.get(i - 1));
                    d.dismiss();
                    rebuild.run();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    static String dflt(boolean own, String value) {
        return value;
    }

    /** A titled group of setting rows in a settings column. */
    private static final class Section {
        /**
         * key marks the advanced section for column. label is the section header.
         */
        final String key, emoji, label;
        final LinearLayout rows;
        /**
         * Optional note under the section; build and renderRows may append to it.
         */
        String info;
        /** A section is empty when it holds no rows. */
        boolean empty() { return rows.getChildCount() == 0; }
        /** Each row's title, named by the collapsed advanced section. */
        final List<String> titles = new ArrayList<>();
        Section(MainActivity a, String key, String emoji, String label) {
            this.key = key; this.emoji = emoji; this.label = label;
            // Rows sit in a list card. column adds that card under the header.
            this.rows = Ui.listCard(a);
        }
        Ui.Setting add(Ui.Setting row) {
            rows.addView(row.view);
            // Keeps each row's title in order. The collapsed advanced section lists them, and its
            // Show count uses their size.
            titles.add(row.title.getText().toString());
            return row;
        }
    }
}
