/*
 * The Home activity and every page reached from it share one FrameLayout, `root`, and each page is
 * a Runnable that clears `root` and builds itself again from stored state. `show` and `back` move
 * between pages using the `shown` field and the `pages` stack. `refresh` re-runs only Home, the
 * game page or the settings page, so pages with text being typed are left alone. Every picker
 * result comes back through onActivityResult, which sends it by request code to this class or to
 * the class that owns the request. Work that reads files runs on named threads and reports back
 * with runOnUiThread. While the activity is resumed, a one-second tick updates the progress views
 * that the last page build stored.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Home screen: the game list, adding games, starting them, and the pages reached from it
 * (a game's settings, players, Advanced, the app's settings). Pickers started from any of them
 * come back here and go to the class that asked.
 */
public class MainActivity extends Activity {

    /** Request codes of this activity's own pickers (the other classes own theirs). */
    static final int PICK_ADD_FOLDER = 10;   // a dump folder, or a folder holding games
    /**
     * The picker constants share onActivityResult with request codes owned by other classes, which
     * are told apart only by comparing numbers, so each value here must differ from those.
     */
    static final int PICK_ADD_FILE = 11;     // a .nup/.nsp used where it lies
    static final int PICK_COPY_FILE = 12;    // a .nup/.nsp copied into the app
    static final int PICK_PACK_FOR = 13;     // a pack folder for a dump (Ondevice)
    static final int PICK_DRIVER_ZIP = 14;   // a GPU driver zip (GpuDriver.dialog)
    static final int PICK_SOUND = 15;        // settings: the UI sound
    static final int PICK_BACKGROUND = 16;   // settings: the Home background
    static final int PICK_LSFG = 17;         // settings: Lossless.dll
    static final int PICK_RELINK_FILE = 18;  // a gone game's .nup/.nsp, picked again
    static final int PICK_RELINK_FOLDER = 19; // a gone game's dump folder, picked again

    /**
     * The handler is on the main looper, so the tick it posts runs on the UI thread and can change
     * views directly.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each page removes all views from this frame and fills it again; onConfigurationChanged gives
     * it the theme's colour again.
     */
    private FrameLayout root;
    /** Rebuilds the page on screen; the stack holds the pages Back returns to. */
    private Runnable shown;
    /**
     * Used as a stack: show pushes onto its head, back pops from it and goHome clears it. Its
     * entries are the same Runnable instances held in fields such as home and gamePage, so
     * identity checks like shown == gamePage still match after a pop.
     */
    private final ArrayDeque<Runnable> pages = new ArrayDeque<>();
    /**
     * The ScrollView of the last page built, found by page() or created by newPane; refresh reads
     * its offset, and it is null when the page has none.
     */
    private ScrollView scroll;
    /**
     * The scroll offset to restore on the next build: -1 (or 0) means start at the top. refresh
     * stores the current offset, and show, back and gameSettingsTop reset it to -1 so that a newly
     * opened page starts at the top.
     */
    private int keepScroll = -1;
    /**
     * Assigned once in onCreate and compared by identity in many places (shown == home), so every
     * comparison and every stack entry must use this one stored instance.
     */
    private Runnable home;
    /**
     * The entry the game page shows; back clears it on the way to Home, and onKeyDown and
     * gameSettingsTop do nothing while it is null.
     */
    private Game pageGame;
    /**
     * The player whose own page is open, or null for the list of all players; back() treats a
     * non-null value as one more level before popping the stack.
     */
    private String usersUid;
    private boolean advancedOpen;
    /** A game another app sent that could not start (FrontendLaunch.home). */
    private File frontendGame;
    /** The game whose gone file is being picked again. */
    private Game relinking;
    /** The dump pickPackFor asked a pack for. */
    private File packForDump;
    /**
     * Set together with packForDump; when the folder comes back, the picked pack's title ID must
     * equal this one, ignoring case.
     */
    private String packForTitle;
    /** Live views of the preparing card, updated once a second. */
    private TextView jobLine;
    /**
     * Like jobLine, this is set by jobCard or by a game's card and cleared by page(), so the tick
     * writes only into views that are still on screen.
     */
    private ProgressBar jobBar;
    private ProgressRing jobRing;
    /** The game whose card shows the job (null for the card of a job not on the list), and whether it plays. */
    private Game jobGame;
    /**
     * Whether the job card's game can be played, which makes jobText choose between the Preparing
     * line and the Ready lines.
     */
    private boolean jobPlays;
    /**
     * Kept in a field so removeCallbacks gets the same object that postDelayed queued; a new
     * method reference would not match the pending callback.
     */
    private final Runnable tick = this::tick;
    /**
     * The tick stops rescheduling itself while this is false; onResume sets it and starts the tick
     * again.
     */
    private boolean resumed;
    /** The sampled checks' signature the last tick saw. */
    private String sampled;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When DisplayLaunch.ensureMainDisplay returns true, the rest of the setup is skipped and
        // root stays null; refresh checks for a null root before it runs a page.
        if (DisplayLaunch.ensureMainDisplay(this)) return;
        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        setContentView(root);
        // Moves between views tick, as in the app's dialogs.
        root.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> {
            if (was != null && now != null) UiSound.tick(this);
        });
        home = this::buildHome;
        Ondevice.attach(this);
        // GpuGl.probe is given refresh as its callback, so the page on screen is rebuilt when the
        // probe calls back.
        GpuGl.probe(this, this::refresh);
        // Game.collapse runs off the UI thread; only when it returns true is the page rebuilt, and
        // that rebuild is posted back to the UI thread.
        new Thread(() -> {
            if (Game.collapse(this)) runOnUiThread(this::refresh);
        }, "nx-collapse").start();
        // Home is shown without a push, so it is the bottom of the navigation and Back from Home
        // goes to the system.
        show(home, false);
        // A recreated activity has already acted on its intent.
        if (saved == null) handle(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent; handle then acts on it at
        // once, because onCreate does not run again.
        setIntent(intent);
        handle(intent);
    }

    @Override protected void onStart() {
        super.onStart();
        Updater.onStart(this);
    }

    @Override protected void onResume() {
        super.onResume();
        // resumed is set before refresh and before the tick is posted, because the tick returns
        // early while it is false.
        resumed = true;
        Updater.resume(this);
        Ondevice.resume(this);
        ExitWatch.resume(this);
        refresh();
        // Removing any pending tick before posting keeps a single chain running; the first update
        // comes one second after resume.
        ui.removeCallbacks(tick);
        ui.postDelayed(tick, 1000);
    }

    @Override protected void onPause() {
        // The tick is stopped before the other pause work, so no update runs against a paused
        // screen; commitName stores a player name that is still being typed.
        resumed = false;
        ui.removeCallbacks(tick);
        UsersUi.commitName(this);
        Ondevice.pause(this);
        ExitWatch.pause();
        super.onPause();
    }

    @Override public void onBackPressed() {
        // ReleasePage gets the first chance to take Back, then the page stack; only when both
        // decline does the system handle it.
        if (ReleasePage.back(this)) return;
        if (back()) return;
        super.onBackPressed();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Y on a game's card opens its manage sheet, as a long press does.
        View focus = getCurrentFocus();
        // A or D-pad centre on a clickable view only plays the select sound; the event still
        // reaches super, so the click itself happens as usual.
        if ((keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                && focus != null && focus.isClickable()) UiSound.select(this);
        // Game cards carry their Game as the view tag (set in card()), and that tag is how a Y
        // press knows which game's sheet to open.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_Y && focus != null && focus.getTag() instanceof Game) {
            manageGame((Game) focus.getTag());
            return true;
        }
        // The shoulder buttons step through a game page's tabs.
        if (pageGame != null && shown == gamePage
                && (keyCode == KeyEvent.KEYCODE_BUTTON_L1 || keyCode == KeyEvent.KEYCODE_BUTTON_R1)) {
            // R1 steps forward one tab and L1 steps back. The page is rebuilt from the top only
            // when stepTab reports a change, and the key is consumed either way.
            if (GameSettings.stepTab(pageGame, keyCode == KeyEvent.KEYCODE_BUTTON_R1 ? 1 : -1))
                gameSettingsTop();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ---- pages ------------------------------------------------------------------------------

    /** Shows a page; with push, Back comes back to the one shown now. */
    private void show(Runnable page, boolean push) {
        // Nothing is pushed when the page is already shown, so reopening the game page does not
        // leave a duplicate that Back would simply rebuild. Example: from Home, settings() leaves
        // the stack holding Home and shows settings.
        if (push && shown != null && shown != page) pages.push(shown);
        shown = page;
        keepScroll = -1;
        page.run();
    }

    /** Back to the page before; false when Home is already shown. */
    private boolean back() {
        // With an empty stack, Back is handled here only on a player's own page, which first
        // returns to the player list.
        if (pages.isEmpty() && !(shown == usersPage && usersUid != null)) return false;
        // A name typed on a players page is committed before any page change, so leaving the page
        // does not lose it.
        UsersUi.commitName(this);
        // A player's own page goes back to all players first.
        if (shown == usersPage && usersUid != null) {
            usersBack();
            return true;
        }
        // The page before is rebuilt by running it, so it shows current data rather than a kept
        // view tree.
        shown = pages.pop();
        // Returning to Home clears pageGame, so the shoulder buttons and gameSettingsTop stop
        // acting on a page that is closed.
        if (shown == home) pageGame = null;
        keepScroll = -1;
        shown.run();
        return true;
    }

    /** Home, dropping every page on the stack. */
    private void goHome() {
        // The stack is cleared before the push-free show, leaving Home as the only level and Back
        // going to the system.
        pages.clear();
        pageGame = null;
        show(home, false);
    }

    /** An empty scrolling page, its column to fill. */
    private LinearLayout page() {
        // The job views are dropped before the old views are removed, so the tick cannot write
        // into views that are gone; jobCard or card sets them again during the build.
        jobLine = null;
        jobBar = null;
        jobRing = null;
        jobGame = null;
        root.removeAllViews();
        // The background picture is added to the frame before the page, so it is drawn underneath
        // the page.
        background();
        LinearLayout col = Ui.page(this, root, 720);
        scroll = null;
        // The loop climbs from the column through its View parents and stops at the first
        // ScrollView; without one, scroll stays null and no offset is restored.
        for (View v = col; v != null && v.getParent() instanceof View; v = (View) v.getParent())
            if (v instanceof ScrollView) { scroll = (ScrollView) v; break; }
        // The scroll is posted so that it runs after layout, once the content is tall enough; an
        // offset of 0 or -1 needs no scroll.
        if (scroll != null && keepScroll > 0) {
            int y = keepScroll;
            scroll.post(() -> scroll.scrollTo(0, y));
        }
        return col;
    }

    /** Rebuild the game list or the page on screen after games, packs or jobs changed. */
    void refresh() {
        // refresh can be called from callbacks and threads after the activity has gone, or before
        // onCreate has built the root, so those cases do nothing.
        if (shown == null || root == null || isDestroyed()) return;
        // A page being edited by hand is not rebuilt under the user.
        if (shown != home && shown != gamePage && shown != settingsPage) return;
        // The current offset is stored first, so the page run next reopens at the same place.
        // Example: a list scrolled 840 px down is scrolled back to 840 after the rebuild.
        keepScroll = scroll != null ? scroll.getScrollY() : -1;
        shown.run();
    }

    void error(String message) {
        // A dialog cannot be shown on a window that is finishing or destroyed, and background
        // callbacks can arrive after that happens.
        if (isFinishing() || isDestroyed()) return;
        new PadFocus.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---- home -------------------------------------------------------------------------------

    private void buildHome() {
        LinearLayout col = page();
        // The list is loaded once and used for the job check, the cards, each card's status and
        // the code-update check.
        List<Game> games = Game.load(this);

        LinearLayout bar = Ui.row(this);
        TextView title = Ui.text(this, Tx.s(R.string.app_name), 24, R.color.bn_text, 800);
        title.setAccessibilityHeading(true);
        bar.addView(title, Ui.weight());
        TextView user = new TextView(this);
        user.setGravity(Gravity.CENTER);
        user.setTextSize(20);
        user.setContentDescription(Tx.s(R.string.common_users));
        user.setTooltipText(UsersUi.summary(this));
        user.setFocusable(true);
        // The player button pushes the players page, so Back returns to Home.
        user.setOnClickListener(v -> showUsers(true));
        UsersUi.styleButton(this, user);
        bar.addView(user, square(40));
        bar.addView(iconButton(R.drawable.ic_settings, Tx.s(R.string.home_settings), v -> settings()), square(44));
        bar.addView(iconButton(R.drawable.ic_add, Tx.s(R.string.home_add_game), v -> addGame()), square(44));
        Ui.add(col, bar, 4);

        // The card for a game another app sent comes first, above the job card and the game list.
        if (frontendGame != null) frontendCard(col);

        // The game being prepared, until it is on the list.
        if (Ondevice.showing()) {
            // The separate job card appears only when the job's dump is not already a listed game;
            // a listed game shows its progress on its own card (see card()). A null jobDump counts
            // as not listed.
            File dump = Ondevice.jobDump();
            boolean listed = false;
            for (Game g : games) if (dump != null && GameList.samePath(g.gameDir, dump.getPath())) listed = true;
            if (!listed) jobCard(col);
        }

        if (games.isEmpty()) {
            // The empty-list card is left out while a job card is shown, so a first game being
            // prepared is not shown next to an empty-list message.
            if (!Ondevice.showing()) emptyCard(col);
        } else {
            TileGrid grid = new TileGrid(this, 150, 12);
            for (Game g : games) grid.addView(card(g, games));
            Ui.add(col, grid, 16);
            // Run after the cards are built; it may start a background thread that reads packs.
            codeUpdates(games);
        }
        if (HintBar.hasPad(this)) {
            HintBar hints = new HintBar(this);
            hints.set(new String[]{"A", Tx.s(R.string.hint_open)}, new String[]{"Y", Tx.s(R.string.hint_hold_for_options)});
            Ui.add(col, hints, 16, Ui.wrap());
        }
    }

    private LinearLayout.LayoutParams square(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, dp), Ui.dp(this, dp));
        lp.setMarginStart(Ui.dp(this, 8));
        return lp;
    }

    private ImageView iconButton(int icon, String label, View.OnClickListener on) {
        ImageView b = new ImageView(this);
        b.setImageDrawable(Ui.icon(this, icon, R.color.bn_text));
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setBackground(Ui.ripple(this, Ui.round(Ui.col(this, R.color.bn_tint), Ui.dp(this, 999), 0, 0)));
        b.setContentDescription(label);
        b.setTooltipText(label);
        b.setFocusable(true);
        b.setClickable(true);
        b.setOnClickListener(on);
        return b;
    }

    private void emptyCard(LinearLayout col) {
        LinearLayout c = Ui.add(col, Ui.card(this), 24);
        c.addView(Ui.heading(this, Tx.s(R.string.home_no_game_added)));
        Ui.add(c, Ui.body(this, Tx.s(R.string.home_add_a_game_to_start)), 8);
        Ui.add(c, Ui.button(this, Tx.s(R.string.home_add_game), Ui.Kind.PRIMARY, v -> addGame()), 16);
    }

    /** A game another app asked for that could not start: add it, or mend what is missing. */
    private void frontendCard(LinearLayout col) {
        // Kept in a local because the button callbacks clear frontendGame before they use the
        // file.
        File f = frontendGame;
        LinearLayout c = Ui.add(col, Ui.card(this), 16);
        c.addView(Ui.heading(this, Tx.s(R.string.home_a_command_from_another_app)));
        TextView path = Ui.add(c, Ui.small(this, f.getPath()), 6);
        path.setTextIsSelectable(true);
        Game listed = null;
        // The list is read again and the last entry with the same path wins; no match means the
        // game is offered for adding.
        for (Game g : Game.load(this)) if (GameList.samePath(g.gameDir, f.getPath())) listed = g;
        // The loop variable is reassigned, so this final copy is what the lambda captures.
        Game known = listed;
        LinearLayout row = Ui.add(c, Ui.row(this), 12);
        row.addView(Ui.button(this, known != null ? Tx.s(R.string.home_game_details) : Tx.s(R.string.home_add_game),
                Ui.Kind.PRIMARY, v -> {
                    // The field is cleared before acting, so the card does not come back on the
                    // next rebuild.
                    frontendGame = null;
                    if (known != null) GameSettings.open(this, known);
                    else addPath(f, true);
                }), Ui.weight());
        LinearLayout.LayoutParams lp = Ui.weight();
        lp.setMarginStart(Ui.dp(this, 8));
        row.addView(Ui.button(this, Tx.s(R.string.common_close), Ui.Kind.QUIET, v -> {
            frontendGame = null;
            refresh();
        }), lp);
    }

    /** The job being prepared that is not on the list yet: its progress, tap for the panel. */
    private void jobCard(LinearLayout col) {
        LinearLayout c = Ui.add(col, Ui.card(this), 16);
        LinearLayout row = Ui.row(this);
        FrameLayout tile = new FrameLayout(this);
        tile.addView(Ui.tile(this, Ondevice.jobName(), 48));
        // The ring is added to the tile's frame at the tile's own 48 dp size, so it sits over the
        // tile.
        jobRing = new ProgressRing(this, Ui.col(this, R.color.bn_banana), false);
        tile.addView(jobRing, new FrameLayout.LayoutParams(Ui.dp(this, 48), Ui.dp(this, 48)));
        row.addView(tile);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(Ui.dp(this, 12), 0, 0, 0);
        TextView name = Ui.text(this, Ondevice.jobName(), 16, R.color.bn_text, 700);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        text.addView(Ui.small(this, Tx.s(R.string.home_preparing)));
        row.addView(text, Ui.weight());
        // Tapping the card opens the job sheet, while the "more" item opens Ondevice's manage
        // action for the job.
        View more = Ui.more(this, Tx.s(R.string.home_more), v -> Ondevice.manageJob(this));
        row.addView(more, more.getLayoutParams());
        c.addView(row);
        jobLine = Ui.add(c, Ui.small(this, ""), 8);
        jobBar = Ui.add(c, Ui.progress(this), 8);
        // The bar counts to 1000, so the tick can show progress in tenths of a percent: 0.4567
        // becomes 457.
        jobBar.setMax(1000);
        c.setClickable(true);
        c.setFocusable(true);
        c.setOnClickListener(v -> Ondevice.sheet(this));
        // Calling tick at once fills in the empty line and the bar without waiting a second; tick
        // also removes any pending tick and posts a new one, so the one-second rhythm starts again
        // from here.
        tick();
    }

    /** Once a second while resumed: the preparing card follows the job, the home cards the sampled checks. */
    private void tick() {
        // Removing first means a direct call (as from jobCard) does not leave two tick chains
        // running.
        ui.removeCallbacks(tick);
        // While paused, the tick neither updates nor reposts; onResume starts the chain again.
        if (!resumed) return;
        String sig = Ondevice.sampleSignature();
        // Home is rebuilt only when the sampled checks' signature changes after a first sample and
        // only while Home is shown, so the cards' check lines follow without a rebuild every
        // second.
        if (shown == home && sampled != null && !sampled.equals(sig)) refresh();
        sampled = sig;
        if (jobLine != null) {
            float p = Ondevice.progress();
            // A game's card asks for that game's job and words it with jobText; the separate job
            // card (jobGame null) shows Ondevice's progress line.
            Job j = jobGame == null ? null : Ondevice.cardJob(this, jobGame);
            jobLine.setText(j == null ? Ondevice.progressLine() : jobText(j, jobPlays));
            // A negative progress means the amount is unknown and the bar spins; otherwise p is
            // scaled to the bar's 1000, so 0.25 gives 250.
            jobBar.setIndeterminate(p < 0);
            if (p >= 0) jobBar.setProgress(Math.round(p * 1000));
            int state = Ondevice.tileState();
            // Only a running job shows partial progress on the ring; every other state draws a
            // full ring with its symbol.
            jobRing.set(state == Ondevice.TILE_RUNNING ? p : 1f);
            // A failed job uses the danger colour; a running job, and any other state not listed,
            // gets no symbol.
            jobRing.look(Ui.col(this, state == Ondevice.TILE_FAILED ? R.color.bn_danger : R.color.bn_banana),
                    state == Ondevice.TILE_PAUSED ? "⏸" : state == Ondevice.TILE_QUEUED ? "…"
                            : state == Ondevice.TILE_FAILED ? "!" : state == Ondevice.TILE_DONE ? "✓" : null);
        }
        ui.postDelayed(tick, 1000);
    }

    /** One game's card: its tile, name, state, Play and the manage item. */
    private View card(Game g, List<Game> games) {
        LinearLayout c = Ui.card(this);
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        LinearLayout top = Ui.row(this);
        top.setGravity(Gravity.TOP);
        TextView tile = Ui.tile(this, g.name, 48);
        top.addView(tile);
        // The weighted empty view pushes the "more" item to the far end of the top row.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1f));
        View more = Ui.more(this, Tx.s(R.string.home_more), v -> manageGame(g));
        top.addView(more, more.getLayoutParams());
        c.addView(top);
        TextView name = Ui.add(c, Ui.text(this, g.name, 15, R.color.bn_text, 700), 8);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        Status s = status(g, games);
        TextView line = Ui.add(c, Ui.small(this, s.line), 4);
        line.setMaxLines(3);
        line.setEllipsize(TextUtils.TruncateAt.END);
        // Only status() for a game that Ondevice shows sets a progress, and that card then becomes
        // the tick's target; if two cards did this, the later one would keep the views.
        if (s.progress >= 0) {
            ProgressBar bar = Ui.add(c, Ui.progress(this), 6);
            bar.setMax(1000);
            bar.setProgress(Math.round(s.progress * 1000));
            jobLine = line;
            jobGame = g;
            jobPlays = s.playable;
            jobBar = bar;
            jobRing = new ProgressRing(this, Ui.col(this, R.color.bn_banana), false);
            // The ring is inserted at index 1, after the tile and before the spacer, so it stays
            // next to the tile.
            top.addView(jobRing, 1, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
        }
        View filler = new View(this);
        // A zero-height view with weight 1 takes the card's spare height, which pushes the action
        // button to the bottom of the card.
        c.addView(filler, new LinearLayout.LayoutParams(-1, 0, 1f));
        // A dump without a usable pack offers Prepare where a ready game offers Play.
        View act = s.relink ? Ui.button(this, Tx.s(R.string.home_pick_it_again), Ui.Kind.TONAL, v -> relink(g))
                : s.prepare ? Ui.button(this, Tx.s(R.string.common_prepare), Ui.Kind.TONAL, v -> prepareShaders(g))
                : Ui.action(this, R.drawable.ic_play, Tx.s(R.string.common_play), Ui.Kind.PRIMARY, v -> launch(g));
        // The action is disabled unless the status offers Play, Prepare or Pick again, so an
        // unsupported version or missing shaders show a Play button that cannot be pressed.
        act.setEnabled(s.playable || s.prepare || s.relink);
        Ui.add(c, act, 10);
        c.setClickable(true);
        c.setFocusable(true);
        c.setOnClickListener(v -> {
            // While Ondevice's panel shows this game, a tap opens the panel rather than the game
            // page.
            if (Ondevice.shows(g)) Ondevice.sheet(this);
            else GameSettings.open(this, g);
        });
        c.setOnLongClickListener(v -> { manageGame(g); return true; });
        c.setTag(g);
        c.setContentDescription(g.name + ". " + s.line);
        // The icon is loaded through a callback and replaces the tile's letters only when a game
        // icon was found.
        GameMeta.loadControl(new File(g.gameDir), Edition.control(this, g), m -> {
            if (m.icon != null) Ui.tileIcon(tile, m.icon);
        });
        return c;
    }

    /** What a card says about its game, and whether Play is offered. */
    private static final class Status {
        String line;
        boolean playable, prepare, relink;
        float progress = -1;
    }

    /**
     * Checks are made in order and the first match wins: unsupported version, job in progress,
     * file gone, no readable pack, unfinished pack, then the state of the shader library.
     */
    private Status status(Game g, List<Game> games) {
        Status s = new Status();
        File game = new File(g.gameDir), pack = new File(g.packDir);
        // An unsupported game version returns with every flag false, so the card's button is
        // disabled.
        String miss = Profile.missing(g.titleId, g.name);
        if (miss != null) {
            s.line = Tx.s(R.string.home_unsupported_game_version);
            return s;
        }
        if (Ondevice.shows(g)) {
            // While a job runs, whether the game plays comes from Game.ready; jobText gets the
            // plays flag only when there is a job to describe.
            s.playable = Game.ready(g);
            Job j = Ondevice.cardJob(this, g);
            s.line = jobText(j, s.playable && j != null);
            s.progress = Ondevice.progress();
            return s;
        }
        boolean picked = PickedNup.is(this, g.gameDir);
        // A picked document is checked through PickedNup's problem report; a file addressed by
        // path only has to exist.
        if (picked ? PickedNup.problem(this, game) != null : !game.exists()) {
            s.line = Tx.s(R.string.home_game_file_gone);
            s.relink = true;
            return s;
        }
        Pack p;
        try { p = Pack.read(pack); }
        catch (IOException e) {
            Job j = Ondevice.cardJob(this, g);
            // With no readable pack, Prepare is offered only for a dump; the line says whether a
            // pack folder exists and whether a job that is not yet "done" belongs to the game.
            s.prepare = Pack.isDump(game);
            s.line = s.prepare ? PrepareText.needsPreparing(pack.exists(), false,
                    j != null && !"done".equals(j.state())) : Tx.s(R.string.home_no_pack);
            return s;
        }
        if (p.unfinishedModule() != null) {
            s.line = Tx.s(R.string.home_pack_unfinished);
            s.prepare = Pack.isDump(game);
            return s;
        }
        // Every branch below leaves the game playable except the last, where the shaders are
        // missing. Sampling has priority, then a clean library, then on-demand building, then an
        // older playable library, then a legacy one.
        String layerEnv = Prefs.layerEnv(this, g.titleId);
        s.playable = true;
        if (Ondevice.sampling(pack)) s.line = PrepareText.CHECKING_SHADERS();
        else if (Pack.libraryProblem(pack, g.titleId) == null) s.line = Tx.s(R.string.home_ready);
        else if (Pack.shadersOnDemand(pack, g.titleId, layerEnv))
            s.line = Tx.s(R.string.home_shaders_build_as_you_play);
        else if (Pack.playableLibrary(pack, g.titleId) != null) s.line = PrepareText.READY_OLDER();
        else if (Pack.legacyLibrary(pack, g.titleId) != null) s.line = Tx.s(R.string.home_ready_shaders_need_one_update);
        else {
            s.line = Tx.s(R.string.home_shaders_missing);
            s.playable = false;
            s.prepare = Pack.isDump(game);
        }
        // A dump with its pack beside it brings the pack up to date in the background.
        if (Pack.isDump(game) && readable(game) && !Ondevice.busy(this)) {
            if (Pack.shaderUpdateAvailable(pack, g.titleId)) Ondevice.autoUpdate(this, game, pack, g.titleId);
        }
        return s;
    }

    /**
     * The card line of a game whose job the panel shows: preparing; or, for a game that plays on
     * while its pack is updated, Ready and what the update does (the game code first, then the shaders).
     */
    private static String jobText(Job j, boolean plays) {
        // While the game cannot be played, the line reads "Preparing · " followed by Ondevice's
        // progress line.
        if (!plays) return Tx.s(R.string.home_preparing) + " · " + Ondevice.progressLine();
        int t = Ondevice.tileState();
        // The game code comes first: for a code-only job, or one still at or before the REWRITE
        // step, the line describes the code update according to the tile state.
        if (j.codeOnly() || j.current() <= Job.REWRITE)
            return Tx.s(t == Ondevice.TILE_FAILED ? R.string.home_ready_game_code_update_stopped
                    : t == Ondevice.TILE_PAUSED ? R.string.home_ready_game_code_update_paused
                    : t == Ondevice.TILE_QUEUED ? R.string.home_ready_game_code_update_waits
                    : R.string.home_ready_updating_game_code);
        // A failed or finished shader update leaves the older library in use, so the line says
        // Ready with older shaders.
        if (t == Ondevice.TILE_FAILED || t == Ondevice.TILE_DONE) return PrepareText.READY_OLDER();
        if (t == Ondevice.TILE_QUEUED) return Tx.s(R.string.home_ready_shader_update_waits);
        if (t == Ondevice.TILE_RUNNING && j.current() < Job.SHADERS) return Tx.s(R.string.home_ready_shader_update_starting);
        // The running or paused shader update shows done and total counts and the remaining time,
        // formatted for the device locale.
        return ShaderLibs.updatingText(Locale.getDefault(), j.shadersDone(), j.shadersTotal(),
                Job.etaText(j.shadersEta()), t == Ondevice.TILE_PAUSED);
    }

    /**
     * Set while a check thread runs, so that refreshes during the check do not start a second one;
     * it is cleared on the UI thread when the check ends.
     */
    private boolean codeChecking;

    /**
     * A pack the app made from a dump whose game code this version's tools would make otherwise
     * is rewritten in the background (once per dump and run, as Ondevice keeps it).
     */
    private void codeUpdates(List<Game> games) {
        // Candidates are filtered on the UI thread from cheap checks (not tried this run,
        // readable, a dump); the packs are read only on the thread.
        List<Game> todo = new ArrayList<>();
        for (Game g : games) {
            File dump = new File(g.gameDir);
            if (!Ondevice.codeUpdateTried(dump) && readable(dump) && Pack.isDump(dump)) todo.add(g);
        }
        // It returns before the flag is set, so a skipped check leaves the next Home build free to
        // try again.
        if (todo.isEmpty() || codeChecking || Ondevice.busy(this)) return;
        codeChecking = true;
        new Thread(() -> {
            Game stale = null;
            for (Game g : todo) {
                File dump = new File(g.gameDir), pack = new File(g.packDir);
                try {
                    // The first stale pack found ends the loop, so at most one code update starts
                    // per check.
                    if (Ondevice.ownPack(dump, pack, g.titleId)
                            && Boolean.FALSE.equals(PackCheck.code(this, Pack.read(pack), dump))) {
                        stale = g;
                        break;
                    }
                } catch (IOException | RuntimeException ignored) {
                    // An unreadable pack is the card's to show, not a code update.
                }
            }
            Game g = stale;
            runOnUiThread(() -> {
                codeChecking = false;
                // The update starts only if the activity still exists when the result arrives.
                if (g != null && !isDestroyed()) Ondevice.autoCodeUpdate(this, new File(g.gameDir), new File(g.packDir));
            });
        }, "nx-code-check").start();
    }

    // ---- the manage sheet -------------------------------------------------------------------

    void manageGame(Game g) {
        // names and acts are parallel lists matched by the dialog's item position, so every add to
        // one must be paired with an add to the other.
        List<String> names = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        names.add(Tx.s(R.string.home_game_details)); acts.add(() -> GameSettings.open(this, g));
        // Play is listed only for a supported game version, the same rule that disables the card's
        // button.
        if (Profile.missing(g.titleId, g.name) == null) {
            names.add(Tx.s(R.string.common_play)); acts.add(() -> launch(g));
        }
        if (Ondevice.shows(g)) { names.add(Tx.s(R.string.home_preparing)); acts.add(() -> Ondevice.sheet(this)); }
        // Shaders made before versioned shader updates: why one more update is suggested.
        File pack = new File(g.packDir);
        // The same condition as the legacy branch in status(): the library has a problem, there is
        // no newer playable library, and a legacy one exists.
        if (Pack.libraryProblem(pack, g.titleId) != null && Pack.playableLibrary(pack, g.titleId) == null
                && Pack.legacyLibrary(pack, g.titleId) != null) {
            names.add(Tx.s(R.string.home_shaders_need_one_update));
            acts.add(() -> new PadFocus.Builder(this).setTitle(Tx.s(R.string.home_shaders_need_one_update))
                    .setMessage(ShaderLibs.legacyWarning(Pack.isDump(new File(g.gameDir))))
                    .setPositiveButton(android.R.string.ok, null).show());
        }
        names.add(Tx.s(R.string.common_folders)); acts.add(() -> Folders.dialog(this, g));
        names.add(Tx.s(R.string.home_back_up_saves)); acts.add(() -> SaveUi.backup(this, g));
        names.add(Tx.s(R.string.home_restore_saves)); acts.add(() -> SaveUi.restoreList(this, g));
        names.add(Tx.s(R.string.home_export_pack)); acts.add(() -> PackUi.exportPick(this, g));
        if (Shortcuts.supported(this)) {
            names.add(Tx.s(R.string.home_add_to_home_screen)); acts.add(() -> Shortcuts.pin(this, g));
        }
        List<Game> games = Game.load(this);
        // Move left needs an index above 0 and move right an index below the last; a game not
        // found (-1) gets neither.
        int at = GameFile.index(games, g.gameDir);
        if (at > 0) { names.add(Tx.s(R.string.home_move_left)); acts.add(() -> move(g, -1)); }
        if (at >= 0 && at < games.size() - 1) { names.add(Tx.s(R.string.home_move_right)); acts.add(() -> move(g, 1)); }
        names.add(Tx.s(R.string.home_delete_game_menu)); acts.add(() -> GameDelete.ask(this, g));
        new PadFocus.Builder(this)
                .setTitle(g.name)
                .setItems(names.toArray(new String[0]), (d, i) -> acts.get(i).run())
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** Moves a game one place left or right on the list. */
    private void move(Game g, int by) {
        // Load, reorder and save happen under the Game.class lock, so any other block holding that
        // lock cannot change the list between the read and the write.
        synchronized (Game.class) {
            List<Game> games = Game.load(this);
            int at = GameFile.index(games, g.gameDir);
            int to = at + by;
            if (at < 0 || to < 0 || to >= games.size()) return;
            // Example: in [A, B, C], moving B by +1 gives at = 1 and to = 2; removing index 1
            // leaves [A, C] and adding B at 2 gives [A, C, B].
            games.add(to, games.remove(at));
            Game.save(this, games);
        }
        refresh();
    }

    // ---- adding games -----------------------------------------------------------------------

    /** The ways to add a game: a dump folder, a .nup/.nsp used in place, or a copy into the app. */
    void addGame() {
        String[] ways = {
                Tx.s(R.string.home_a_folder_with_base_and),
                Tx.s(R.string.home_a_nup_or_nsp_file),
                Tx.s(R.string.home_copy_into_the_app)};
        new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.home_add_game))
                .setItems(ways, (d, i) -> {
                    // The items are matched by index: 0 is the folder, 1 is a file used in place,
                    // and anything else opens the copy choices.
                    if (i == 0) {
                        // A folder is read by its path, which needs all-files access.
                        if (needAccess()) return;
                        Toast.makeText(this, Tx.s(R.string.home_pick_your_dump_folder_with), Toast.LENGTH_LONG).show();
                        pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_ADD_FOLDER);
                    } else if (i == 1) {
                        Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();
                        // A file is used through the document it was picked as, so unlike a folder
                        // it needs no all-files check first.
                        pick(openFile(), PICK_ADD_FILE);
                    } else {
                        copyWays();
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private void copyWays() {
        new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.home_copy_into_the_app))
                .setItems(new String[]{Tx.s(R.string.home_a_dump_folder_copied_into), Tx.s(R.string.home_a_nup_file_or_an)},
                        (d, i) -> {
                            if (i == 0) GameCopy.pickTree(this);
                            else pick(openFile(), PICK_COPY_FILE);
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /**
     * Any MIME type is offered, and the file's kind is judged after the pick. The grant flags ask
     * for read access that can be made persistable.
     */
    private static Intent openFile() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /**
     * Without an app that can handle the picker intent, the user gets an error dialog instead of a
     * crash.
     */
    private void pick(Intent intent, int request) {
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            error(Tx.s(R.string.err_no_app_can_open));
        }
    }

    /** A copy into the app finished: it is added like any other game. */
    void copied(File copy) {
        Toast.makeText(this, Tx.s(R.string.home_copied_into_the_app), Toast.LENGTH_LONG).show();
        // The copy is added with its summary shown, like a pick made by the user.
        addPath(copy, true);
    }

    /** Add what a path holds: one game (a dump, an unpacked game or a .nup/.nsp) or a folder of them. */
    void addPath(File path, boolean say) {
        // needAccess(path) asks for all-files access and stops here when the path cannot be read
        // without it; the user then has to add again.
        if (needAccess(path)) return;
        // The wait dialog cannot be dismissed by the user; it is dismissed on the UI thread after
        // the reading thread ends, even if the activity is gone.
        AlertDialog wait = new PadFocus.Builder(this)
                .setMessage(Tx.s(R.string.home_reading_the_game_files))
                .setCancelable(false)
                .show();
        new Thread(() -> {
            // say also acts as add's ask flag, so a silent add (from adb) adds a second dump of a
            // listed game without asking.
            Added result = add(path, say);
            runOnUiThread(() -> {
                wait.dismiss();
                if (isDestroyed()) return;
                added(result, say);
            });
        }, "nx-add").start();
    }

    /** What adding found, per game. */
    static final class Added {
        /**
         * These lists hold names of added games and "name: reason" lines for games that were not
         * added.
         */
        final List<String> added = new ArrayList<>();
        final List<String> notAdded = new ArrayList<>();
        /**
         * Dumps that have no pack yet; added() offers to prepare the first one.
         */
        final List<File> prepare = new ArrayList<>();
        final List<String> noPack = new ArrayList<>();
        String refusal;      // the whole pick was refused: the reason
        String refusalDetail;
        Game another;        // a game already added from another dump: not put, asked about
        /**
         * The gameDir paths of listed entries for the same game, as GameList.others finds them;
         * Replace passes them to Game.put.
         */
        final List<String> others = new ArrayList<>();
    }

    /**
     * Off the UI thread: read the games under path and put those with a pack on the list. A single
     * game already listed from another dump is left for the user to decide when ask is set.
     */
    private Added add(File path, boolean ask) {
        Added out = new Added();
        List<File> found = new ArrayList<>();
        // A single game is a .nup/.nsp (or one with the wrong letter case), a dump, or a folder
        // with an npdm; any other directory is searched for games.
        boolean single = Nup.isNup(path) || Nup.wrongCase(path) || Pack.isDump(path) || Pack.npdmOf(path) != null;
        if (single) found.add(path);
        else if (path.isDirectory()) found.addAll(PackFind.gamesIn(path));
        // When nothing is found, the refusal uses DumpCheck's own error, or a general no-game
        // message with the path.
        if (found.isEmpty()) {
            // Say why the folder is no dump, as the dump check words it.
            DumpCheck.Result r = DumpCheck.check(path, false);
            out.refusal = r.error != null ? r.error : Tx.s(R.string.err_no_game_in_folder, path.getPath());
            out.refusalDetail = r.detail;
            return out;
        }
        for (File f : found) {
            String id;
            try {
                // For a single pick, any error refuses the whole pick with its reason; in a folder
                // of games, the file is listed as "name: reason" and the loop goes on.
                id = Pack.playableIdOf(f);
            } catch (Nsp.Refused e) {
                if (single) { out.refusal = Tx.s(R.string.home_cannot_use_this_nsp) + "\n\n" + e.plain; out.refusalDetail = e.getMessage(); return out; }
                out.notAdded.add(f.getName() + ": " + e.plain);
                continue;
            } catch (IOException e) {
                if (single) { out.refusal = Tx.s(R.string.home_cannot_use_this_file) + "\n\n" + e.getMessage(); return out; }
                out.notAdded.add(f.getName() + ": " + e.getMessage());
                continue;
            }
            String miss = Profile.missing(id, null);
            if (miss != null) {
                if (single) { out.refusal = miss; return out; }
                out.notAdded.add(f.getName() + ": " + miss);
                continue;
            }
            // A missing pack folder and a pack that cannot be read end the same way: a dump is
            // listed for preparing, and anything else is listed as having no pack.
            File pack = Folders.packFor(this, f, id);
            Pack p = null;
            try { if (pack != null) p = Pack.read(pack); } catch (IOException ignored) { pack = null; }
            if (p == null) {
                if (Pack.isDump(f)) out.prepare.add(f);
                else out.noPack.add(f.getName());
                continue;
            }
            // An empty pack name falls back to the profile's name for the title ID.
            String name = p.name.isEmpty() ? Profile.of(id).name : p.name;
            Game next = new Game(id, name, f.getPath(), pack.getPath());
            // The list is loaded again for each game, so games put earlier in this loop are
            // included when looking for others.
            List<Game> games = Game.load(this);
            for (int i : GameList.others(games, id, f.getPath(), Game.key(next), Game::key))
                out.others.add(games.get(i).gameDir);
            // For a single pick with ask set, a game already listed from another dump is returned
            // unsaved, so added() can ask whether to replace it.
            if (single && ask && !out.others.isEmpty()) {
                out.another = next;
                return out;
            }
            // The name reported is the one returned by Game.put.
            out.added.add(Game.put(this, next).name);
        }
        return out;
    }

    /** On the UI thread: show what adding did, and offer to prepare the dumps without a pack. */
    private void added(Added r, boolean say) {
        // The list is rebuilt first, so Home is up to date whichever dialog follows.
        refresh();
        if (r.refusal != null) {
            Ui.explain(this, Tx.s(R.string.home_no_game_added), r.refusal,
                    r.refusalDetail == null || r.refusalDetail.isEmpty() ? null : r.refusalDetail)
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        if (r.another != null) {
            Game next = r.another;
            new PadFocus.Builder(this)
                    .setTitle(next.name)
                    .setMessage(Tx.s(R.string.home_another_dump_message))
                    .setPositiveButton(Tx.s(R.string.home_replace), (d, w) -> {
                        // Replace passes the other entries' paths to Game.put along with the new
                        // entry; Keep both puts only the new entry.
                        Game.put(this, next, r.others);
                        Toast.makeText(this, Tx.s(R.string.home_game_now_uses, next.gameDir), Toast.LENGTH_LONG).show();
                        refresh();
                    })
                    .setNeutralButton(Tx.s(R.string.home_keep_both), (d, w) -> {
                        Game.put(this, next);
                        Toast.makeText(this, Tx.s(R.string.home_both_cards_kept), Toast.LENGTH_LONG).show();
                        refresh();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
            return;
        }
        // A single dump without a pack goes straight on to preparing.
        if (r.added.isEmpty() && r.notAdded.isEmpty() && r.noPack.isEmpty() && r.prepare.size() == 1) {
            Ondevice.prepare(this, r.prepare.get(0), false);
            return;
        }
        // A silent add with nothing to report shows no dialog; a silent add with problems still
        // shows one.
        if (!say && r.notAdded.isEmpty() && r.noPack.isEmpty() && r.prepare.isEmpty()) return;
        StringBuilder b = new StringBuilder();
        list(b, Tx.s(R.string.home_added_list), r.added);
        list(b, Tx.s(R.string.home_not_added_list), r.notAdded);
        List<String> names = new ArrayList<>();
        for (File f : r.prepare) names.add(f.getName());
        list(b, Tx.s(R.string.home_needs_prepare_list), names);
        list(b, Tx.s(R.string.home_no_pack_found_list), r.noPack);
        AlertDialog.Builder d = new PadFocus.Builder(this)
                .setTitle(r.added.isEmpty() ? Tx.s(R.string.home_no_game_added) : Tx.s(R.string.home_games_added))
                .setMessage(b.toString().trim())
                .setPositiveButton(android.R.string.ok, null);
        // The Prepare button prepares only the first dump in the list; the others remain for
        // later.
        if (!r.prepare.isEmpty())
            d.setNeutralButton(Tx.s(R.string.common_prepare), (x, w) -> Ondevice.prepare(this, r.prepare.get(0), false));
        d.show();
    }

    /**
     * Each non-empty group is written as its heading, one "• item" line per entry and a blank
     * line; an empty group adds nothing, and the caller trims the last blank line.
     */
    private static void list(StringBuilder b, String head, List<String> items) {
        if (items.isEmpty()) return;
        b.append(head).append('\n');
        for (String s : items) b.append("• ").append(s).append('\n');
        b.append('\n');
    }

    /** A .nup/.nsp picked to use where it lies: by its path when the app can read it, else by the pick. */
    private void addFile(Uri uri) {
        File f = pickedFile(uri);
        if (f != null) addPath(f, true);
    }

    /** A picked document as the file the app reads it by, or null (the user was told why). */
    private File pickedFile(Uri uri) {
        String path = PathUtil.documentToPath(uri);
        // The plain path is used only when all-files access is granted and the file can be read
        // there; otherwise the picked document is remembered and used through PickedNup.
        if (path != null && Environment.isExternalStorageManager() && new File(path).canRead())
            return new File(path);
        try {
            return PickedNup.remember(this, uri);
        } catch (IOException e) {
            error(Tx.s(R.string.home_cannot_use_this_file) + "\n\n" + e.getMessage());
            return null;
        }
    }

    /** A game whose file is gone: pick it again where it now is. */
    private void relink(Game g) {
        // The game is stored for onActivityResult, which passes the picked file to relinked.
        relinking = g;
        File gone = new File(g.gameDir);
        // A game that was a .nup/.nsp or a picked document asks for a file; a dump asks for a
        // folder, but only once all-files access is granted.
        if (Nup.isNup(gone) || PickedNup.is(this, g.gameDir)) {
            Toast.makeText(this, Tx.s(R.string.home_pick_your_game_s_nup), Toast.LENGTH_LONG).show();
            pick(openFile(), PICK_RELINK_FILE);
        } else if (!needAccess()) {
            Toast.makeText(this, Tx.s(R.string.home_pick_dump_folder_again), Toast.LENGTH_LONG).show();
            pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_RELINK_FOLDER);
        }
    }

    /** The gone game's entry takes the picked file, when it is that game. */
    private void relinked(File f) {
        Game g = relinking;
        // It is cleared before use, so a later pick cannot link a stale game; a failed pick (null
        // file) ends here.
        relinking = null;
        if (g == null || f == null) return;
        new Thread(() -> {
            String id;
            // An unreadable file gives a null ID; relinkProblem judges it, together with the name,
            // against the gone game.
            try { id = Pack.playableIdOf(f); } catch (IOException e) { id = null; }
            String problem = GameFile.relinkProblem(g.titleId, g.name, id, f.getName());
            runOnUiThread(() -> {
                if (problem != null) { error(problem); return; }
                // The new entry keeps the title, name, pack folder and used value of the old one,
                // and only the game path changes; the old path is passed so that entry is
                // replaced.
                Game.put(this, new Game(g.titleId, g.name, f.getPath(), g.packDir, g.used), List.of(g.gameDir));
                Toast.makeText(this, Tx.s(R.string.home_game_now_uses, f.getPath()), Toast.LENGTH_LONG).show();
                refresh();
            });
        }, "nx-relink").start();
    }

    /** Let the user pick a pack folder for a dump, for Ondevice's "use an existing pack". */
    void pickPackFor(File dump, String titleId) {
        packForDump = dump;
        packForTitle = titleId;
        pickFolder(PICK_PACK_FOR, Tx.s(R.string.home_pick_a_pack_folder));
    }

    private void packPickedFor(File dir) {
        File dump = packForDump;
        String id = packForTitle;
        // The stored dump is cleared first, so a second result for the same request does nothing.
        packForDump = null;
        if (dump == null) return;
        Pack p;
        try { p = Pack.read(dir); }
        catch (IOException e) { error(Tx.s(R.string.err_not_a_pack_folder, e.getMessage())); return; }
        // The pack must be for the same title, ignoring case; the message shows both IDs.
        if (!p.titleId.equalsIgnoreCase(id)) {
            error(Tx.s(R.string.home_the_pack_is_for_another) + " (" + p.titleId + ", " + id + ")");
            return;
        }
        Folders.pickedPack(this, p.titleId, dir.getPath());
        // A dump goes through the checks again, which now find this pack; anything else is added.
        if (Pack.isDump(dump)) Ondevice.prepare(this, dump, false);
        else addPath(dump, true);
    }

    /** The listed game of a dump, else a new entry for it (with the app's pack folder). */
    Game cardFor(File dump, String titleId) {
        for (Game g : Game.load(this))
            if (GameList.samePath(g.gameDir, dump.getPath()) && g.titleId.equalsIgnoreCase(titleId)) return g;
        Profile p = Profile.of(titleId);
        // A new entry takes its name from the profile, or the title ID when there is no profile,
        // and its pack folder from app storage.
        Game g = Game.put(this, new Game(titleId, p != null ? p.name : titleId, dump.getPath(),
                AppStorage.pack(this, titleId).getPath()));
        refresh();
        return g;
    }

    // ---- access ------------------------------------------------------------------------------

    /** True when all-files access is missing; the user has then been asked for it. */
    boolean needAccess() {
        // With access already granted, it returns false at once; otherwise it asks and returns
        // true, and the caller stops.
        if (Environment.isExternalStorageManager()) return false;
        new PadFocus.Builder(this)
                .setTitle(Tx.s(R.string.home_allow_all_files_access))
                .setMessage(Tx.s(R.string.home_the_app_needs_all_files))
                .setPositiveButton(Tx.s(R.string.home_allow), (d, w) -> {
                    try {
                        // The app's own all-files settings screen is tried first; the general list
                        // is the fallback when no activity handles it.
                        startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
        return true;
    }

    /** The same, only when f cannot be read without it (not in the app's storage, not a picked file). */
    boolean needAccess(File f) {
        return !readable(f) && needAccess();
    }

    private boolean readable(File f) {
        // A null file counts as readable, and so does any file in app storage or picked through
        // the document picker, or any file once all-files access is granted.
        return f == null || CopyPlan.inApp(AppStorage.root(this), f.getPath())
                || PickedNup.is(this, f.getPath()) || Nup.picked(f)
                || Environment.isExternalStorageManager();
    }

    // ---- folder pickers ---------------------------------------------------------------------

    /** A folder picker; its folder goes to the class that owns the request. */
    void pickFolder(int request, String title) {
        // A null title skips the toast.
        if (title != null) Toast.makeText(this, title, Toast.LENGTH_LONG).show();
        pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ondevice sees every result first, including cancelled ones; then the readiness check's
        // result is handled whatever its result code.
        if (Ondevice.activityResult(this, request, result, data)) return;
        if (request == ReadinessActivity.REQUEST) {
            // The readiness check asks for the driver picker itself.
            if (result == ReadinessActivity.FIX_DRIVER) GpuDriver.dialog(this, PICK_DRIVER_ZIP);
            return;
        }
        Uri uri = data == null ? null : data.getData();
        // A cancelled pick, or one without a URI, ends here; ModsUi gets a null URI so its pending
        // pick is cleared.
        if (result != RESULT_OK || uri == null) {
            // A cancelled mod pick clears the game it was for.
            ModsUi.documentResult(this, request, null);
            return;
        }
        if (GameCopy.activityResult(this, request, data)) return;
        // Folder results are turned into a storage path first; a tree that is not on local storage
        // is refused before any owner sees it.
        if (request == Folders.PICK_PACK || request == Folders.PICK_SAVE || request == PackUi.PICK_EXPORT
                || request == PackUi.PICK_IMPORT_DIR || request == PICK_PACK_FOR || request == PICK_ADD_FOLDER
                || request == PICK_RELINK_FOLDER) {
            String path = PathUtil.treeToPath(uri);
            if (path == null) {
                error(Tx.s(R.string.err_folder_not_on_storage, uri));
                return;
            }
            File dir = new File(path);
            if (request == PICK_PACK_FOR) packPickedFor(dir);
            else if (request == PICK_ADD_FOLDER) addPath(dir, true);
            else if (request == PICK_RELINK_FOLDER) relinked(dir);
            else if (!Folders.activityResult(this, request, dir)) PackUi.activityResult(this, request, dir);
            return;
        }
        // The rest are document results. This class's own codes are checked first, then the other
        // classes in order, with ModsUi taking whatever is left.
        if (request == PICK_ADD_FILE) { addFile(uri); return; }
        if (request == PICK_RELINK_FILE) { relinked(pickedFile(uri)); return; }
        if (request == PICK_COPY_FILE) { GameCopy.copyNup(this, uri); return; }
        if (request == UsersUi.PICK_PHOTO) {
            // A photo is applied only while a player's page is open; success updates the Home
            // button and the players page.
            if (usersUid != null && UsersUi.setPhoto(this, usersUid, uri)) { userChanged(); rebuildUsers(); }
            return;
        }
        if (request == PICK_DRIVER_ZIP) { GpuDriver.picked(this, uri); return; }
        if (request == PICK_SOUND) {
            if (!UiSound.pick(this, uri)) error(Tx.s(R.string.home_that_sound_could_not_be));
            refresh();
            return;
        }
        if (request == PICK_BACKGROUND) {
            if (!UiLook.pickBackground(this, uri)) error(Tx.s(R.string.settings_that_picture_could_not_be_read));
            refresh();
            return;
        }
        if (request == PICK_LSFG) {
            String problem = Lsfg.install(this, uri);
            if (problem != null) error(problem);
            return;
        }
        if (PackUi.documentResult(this, request, uri)) return;
        if (SaveUi.documentResult(this, request, uri)) return;
        if (CheatsUi.documentResult(this, request, uri)) return;
        ModsUi.documentResult(this, request, uri);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Ondevice asks for notifications as a job starts; the job runs either way, and the
        // panel shows it again now that the system dialog is gone.
        if (request == Ondevice.ASK_NOTIFY) refresh();
    }

    // ---- playing ----------------------------------------------------------------------------

    /** Start a game: the checks that can stop it, then the game screen. */
    void launch(Game g) {
        String miss = Profile.missing(g.titleId, g.name);
        // Every check before the thread runs on the UI thread and stops with a dialog; the first
        // failure wins.
        if (miss != null) { error(miss); return; }
        // Folders.repack may return a different entry, and the rest of the launch uses that entry.
        Game game = Folders.repack(this, g);
        File gone = Folders.goneSave(this, game);
        if (gone != null) {
            Folders.saveGoneDialog(this, game, gone);
            return;
        }
        // The edition to play can differ from the listed entry; no result means that edition lacks
        // a pack.
        Game play = Edition.forPlay(this, game);
        if (play == null) {
            error(Tx.s(R.string.home_edition_needs_pack));
            return;
        }
        // A picked document is checked by PickedNup; a path needs access to both the game and the
        // pack, and the game must exist.
        if (PickedNup.is(this, play.gameDir)) {
            String problem = PickedNup.problem(this, new File(play.gameDir));
            if (problem != null) { error(problem); return; }
        } else {
            if (needAccess(new File(play.gameDir)) || needAccess(new File(play.packDir))) return;
            if (!new File(play.gameDir).exists()) { error(GameFile.goneText(play.gameDir)); return; }
        }
        // A save or pack operation in progress for this title blocks the start.
        if (SaveUi.busy(play.titleId)) { error(Tx.s(R.string.err_save_busy)); return; }
        if (PackUi.busy(play.titleId)) { error(Tx.s(R.string.err_pack_busy)); return; }
        // The pack is read and checked off the UI thread.
        new Thread(() -> {
            String refusal = packRefusal(play);
            // The requirement gate runs only when the pack passes, so fails is null only when
            // there is a refusal, and that case returns before fails is read.
            List<String> fails = refusal == null ? gate(play) : null;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (refusal != null) { error(refusal); return; }
                if (fails.isEmpty()) { start(play); return; }
                // The dialog title says whether a custom driver is selected for this title; Start
                // anyway skips the listed problems.
                boolean custom = GpuDriver.selected(this, play.titleId) != null;
                new PadFocus.Builder(this)
                        .setTitle(Tx.s(custom ? R.string.err_may_stop_custom_driver : R.string.err_may_stop))
                        .setMessage(TextUtils.join("\n\n", fails))
                        .setPositiveButton(Tx.s(R.string.home_start_anyway), (d, w) -> start(play))
                        .setNegativeButton(Tx.s(R.string.common_cancel), null)
                        .show();
            });
        }, "nx-launch").start();
    }

    /** Why the pack cannot start this game, or null. */
    private String packRefusal(Game g) {
        File game = new File(g.gameDir), packDir = new File(g.packDir);
        Pack p;
        try { p = Pack.read(packDir); }
        catch (IOException e) { return Tx.s(R.string.home_this_game_has_no_pack) + "\n\n" + e.getMessage(); }
        // The checks run in order: the pack can be read, its title matches, it is finished,
        // PackCheck finds nothing blocking, then the library check gives the last answer or null.
        if (!p.titleId.equalsIgnoreCase(g.titleId))
            return Tx.s(R.string.home_the_pack_is_for_another) + " (" + p.titleId + ")";
        if (p.unfinishedModule() != null) return Tx.s(R.string.home_pack_unfinished);
        String block = PackCheck.blocking(this, p, game);
        if (block != null) return block;
        return Pack.libraryBlock(packDir, g.titleId, Prefs.layerEnv(this, g.titleId));
    }

    /** The requirement gate: the messages of what this phone and driver lack for the game. */
    private List<String> gate(Game g) {
        List<String> out = new ArrayList<>();
        Profile prof = Profile.of(g.titleId);
        GpuDriver.Info driver = GpuDriver.selected(this, g.titleId);
        // Facts are stored per driver: under the driver folder's name, or ":system" when no custom
        // driver is selected.
        Map<String, String> facts = Prefs.facts(this, driver == null ? ":system" : driver.dir.getName());
        // Facts come from the readiness check; none stored means nothing is known to stop it.
        if (prof == null || facts.isEmpty()) return out;
        // Only checks with the FAIL status become messages, each as "title: message".
        for (Readiness.Check c : Readiness.of(new ArrayList<>(Readiness.evaluate(facts,
                Readiness.parseReqs(prof.reqs))), Readiness.Status.FAIL))
            out.add(c.title + ": " + c.message);
        return out;
    }

    /** The game screen, once the save is where the game expects it (off the UI thread). */
    private void start(Game g) {
        // The first start of a game whose shaders build as you play says what to expect, once.
        if (!Prefs.layerExplained(this, g.titleId)
                && Pack.shadersOnDemand(new File(g.packDir), g.titleId, Prefs.layerEnv(this, g.titleId))) {
            // It is marked before the dialog, so Play calls start again and this time skips the
            // note; Cancel also leaves it marked, so the note is shown only once.
            Prefs.markLayerExplained(this, g.titleId);
            new PadFocus.Builder(this)
                    .setTitle(g.name)
                    .setMessage(PrepareText.LAYER_FIRST_RUN())
                    .setPositiveButton(Tx.s(R.string.common_play), (d, w) -> start(g))
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
            return;
        }
        new Thread(() -> {
            // Save recovery and migration run off the UI thread; their message (if any) is shown
            // as a toast and does not stop the start.
            String saveMessage = save(g);
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (saveMessage != null) Toast.makeText(this, saveMessage, Toast.LENGTH_LONG).show();
                Game.touch(this, g);
                Ondevice.playTakesLead(this);
                // GameActivity gets the title ID, name, game path and pack path as extras; Home
                // refreshes after, since touch updates the game's entry.
                DisplayLaunch.startOnMainDisplay(this, new Intent(this, GameActivity.class)
                        .putExtra("title_id", g.titleId)
                        .putExtra("name", g.name)
                        .putExtra("game", g.gameDir)
                        .putExtra("pack", g.packDir));
                refresh();
            });
        }, "nx-save-check").start();
    }

    /** Completes an interrupted restore and moves an old default save into the app; a message or null. */
    private String save(Game g) {
        try {
            // A save folder is recovered first; an IOException stops with its message, and the
            // migration is not tried.
            File save = Folders.save(this, g);
            if (save != null) SaveStore.recover(save);
        } catch (IOException e) {
            return e.getMessage();
        }
        // A chosen save folder (the "save_" + title ID preference that adbGame also sets), or a
        // migration already recorded, means there is nothing to move.
        if (Prefs.folder(this, "save_" + g.titleId) != null || Prefs.migratedFrom(this, g.titleId) != null)
            return null;
        File older = Prefs.oldSaveDefault(new File(g.gameDir), g.titleId);
        File mine = AppStorage.save(this, g.titleId);
        if (!SaveMigrate.needed(older, mine)) return null;
        SaveMigrate.Result r = SaveMigrate.migrate(older, mine);
        if (r.state == SaveMigrate.State.COPIED) {
            // The source path is recorded on success, so the next start returns at the check
            // above; a failure gives its message, and any other state gives null.
            Prefs.migratedFrom(this, g.titleId, older.getPath());
            return Tx.s(R.string.game_save_copied_to_app);
        }
        return r.state == SaveMigrate.State.FAILED ? Tx.s(R.string.game_save_copy_failed) + " " + r.message : null;
    }

    /** Start preparing the game's shaders from its dump. */
    void prepareShaders(Game g) {
        File dump = new File(g.gameDir);
        if (needAccess(dump)) return;
        Ondevice.prepare(this, dump, false);
    }

    /** Make the game's shaders again with this version (the library is of an older one). */
    void updateShaders(Game g) {
        // The game's dismissal of the shader update is cleared before preparing.
        Prefs.undismissShaderUpdate(this, g.titleId);
        prepareShaders(g);
    }

    // ---- why the last run ended -------------------------------------------------------------

    /** Share a run's log, and its digest card when there is one, through LogProvider. */
    void shareLog(File log, File card) {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(LogProvider.uri(log));
        if (card != null) uris.add(LogProvider.uri(card));
        // One file is sent with SEND and a single stream extra; two use SEND_MULTIPLE with a list.
        Intent send = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, log.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // The ClipData lists every URI, so the read grant covers each stream and not only the
        // first.
        ClipData clip = ClipData.newRawUri(log.getName(), uris.get(0));
        for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
        send.setClipData(clip);
        try {
            startActivity(Intent.createChooser(send, Tx.s(R.string.common_share_log)));
        } catch (ActivityNotFoundException e) {
            error(Tx.s(R.string.err_no_app_can_open));
        }
    }

    void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app opens the link, the URL is shown so the user can copy it.
            error(Tx.s(R.string.err_no_app_can_open) + "\n" + url);
        }
    }

    // ---- intents ----------------------------------------------------------------------------

    /** The launch intent: a game another app sent, and the adb extras when adb control allows them. */
    private void handle(Intent in) {
        if (in == null) return;
        String fg = in.getStringExtra("frontend_game");
        if (fg != null) {
            // A game from another app clears the page stack, so its card is shown at the top of
            // Home.
            frontendGame = new File(fg);
            goHome();
        }
        List<String> asked = AdbControl.asked(in::hasExtra);
        if (asked.isEmpty()) return;
        // When adb control is off, none of the extras run; the dialog lists the names of the
        // extras that were asked for.
        if (!AdbControl.allowed(true, Prefs.adbControl(this))) {
            new PadFocus.Builder(this)
                    .setTitle(Tx.s(R.string.settings_adb_control_debug))
                    .setMessage(Tx.s(R.string.settings_adb_control_warning) + "\n\n" + TextUtils.join(", ", asked))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        Ondevice.fromIntent(this, in);
        PackUi.fromIntent(this, in);
        GpuDriver.fromIntent(this, in);
        if (in.getBooleanExtra("release_page_sample", false))
            ReleasePage.show(this, ReleasePage.sample(this), Updater.version(this), () -> { });
        String add = in.getStringExtra("add_game");
        // add_game adds silently (say false), and the summary appears only when something could
        // not be added.
        if (add != null) addPath(new File(add), false);
        String game = in.getStringExtra("game");
        if (game != null) adbGame(new File(game), in);
    }

    /** adb's game extra: list the game (with the pack and save named), then start it when asked. */
    private void adbGame(File game, Intent in) {
        String packPath = in.getStringExtra("pack"), savePath = in.getStringExtra("save");
        boolean run = in.getBooleanExtra("run", false), noPause = in.getBooleanExtra("no_pause", false);
        new Thread(() -> {
            String err = null;
            Game g = null;
            try {
                String id = Pack.playableIdOf(game);
                // An explicit pack path wins; otherwise the pack folder comes from Folders. Having
                // no pack, like any read error, becomes the error text.
                File pack = packPath != null ? new File(packPath) : Folders.packFor(this, game, id);
                if (pack == null) throw new IOException(Tx.s(R.string.home_no_pack_found_for_this) + " " + game);
                Pack p = Pack.read(pack);
                // The explicit pack and save folders are stored as the game's choices; the save
                // uses the same "save_" key that save() checks.
                if (packPath != null) Folders.pickedPack(this, id, pack.getPath());
                if (savePath != null) Prefs.folder(this, "save_" + id, savePath);
                if (noPause) Prefs.pauseOnReturn(this, id, false);
                // An empty pack name falls back to the title ID.
                g = Game.put(this, new Game(id, p.name.isEmpty() ? id : p.name, game.getPath(), pack.getPath()));
            } catch (IOException | RuntimeException e) {
                // Runtime errors are caught with I/O errors, so a failure is shown as a dialog
                // rather than ending the thread.
                err = GpuDriver.why(e);
            }
            String failure = err;
            Game listed = g;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                refresh();
                // The game starts only when the listing succeeded and run was asked for, going
                // through the same checks as a tap on Play.
                if (failure != null) error(failure);
                else if (run) launch(listed);
            });
        }, "nx-adb-game").start();
    }

    // ---- the game page ----------------------------------------------------------------------

    private final Runnable gamePage = this::buildGamePage;

    /** The per-game page (its tab already recorded by GameSettings.open). */
    void gameSettings(Game g) {
        pageGame = g;
        // A push happens only when coming from another page, so reopening for a new tab does not
        // add a level.
        show(gamePage, shown != gamePage);
    }

    /** The game page again from the top, after a tab change. */
    void gameSettingsTop() {
        if (pageGame == null) return;
        keepScroll = -1;
        // On the game page it is rebuilt in place; from another page, gameSettings opens it with a
        // push.
        if (shown == gamePage) buildGamePage(); else gameSettings(pageGame);
    }

    private void buildGamePage() {
        Game g = pageGame;
        if (g == null) { goHome(); return; }
        // The entry may have changed since the page opened (pack picked, name, removal).
        Game now = null;
        // The entry is found again by its exact path; if it is gone, Back leaves the page, and the
        // copy found replaces pageGame.
        for (Game e : Game.load(this)) if (e.gameDir.equals(g.gameDir)) now = e;
        if (now == null) { back(); return; }
        pageGame = g = now;
        // The callback rebuilds only while the game page is shown, so a late callback does not
        // rebuild a different page.
        Runnable rebuild = () -> { if (shown == gamePage) refresh(); };
        Runnable exit = () -> { if (!back()) goHome(); };
        // At 600 dp and wider, the page builds its own column without page(); the background is
        // not drawn and scroll is left for newPane to set.
        if (getResources().getConfiguration().screenWidthDp >= 600) {
            // The wide page: a top bar and, under it, the rail beside a pane that scrolls.
            jobLine = null;
            root.removeAllViews();
            scroll = null;
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            int side = Ui.dp(this, 16);
            col.setPadding(side, Ui.dp(this, 12), side, 0);
            root.addView(col, new FrameLayout.LayoutParams(-1, -1));
            GameSettings.build(this, col, g, rebuild, exit);
        } else {
            GameSettings.build(this, page(), g, rebuild, exit);
        }
    }

    /** The content pane beside the rail in the wide page. */
    LinearLayout newPane(LinearLayout panes) {
        ScrollView s = new ScrollView(this);
        // The pane takes the width left over by the rail (weight 1) and fills the height; scroll
        // becomes this pane so refresh keeps its offset.
        s.setFillViewport(true);
        LinearLayout pane = new LinearLayout(this);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 12), Ui.dp(this, 24));
        s.addView(pane, new FrameLayout.LayoutParams(-1, -2));
        panes.addView(s, new LinearLayout.LayoutParams(0, -1, 1f));
        scroll = s;
        if (keepScroll > 0) {
            int y = keepScroll;
            s.post(() -> s.scrollTo(0, y));
        }
        return pane;
    }

    /** The Saves tab (saves true) or the Storage tab of a game's page. */
    void gameTab(LinearLayout content, Game g, boolean saves) {
        LinearLayout c = Ui.add(content, Ui.listCard(this), 12);
        if (saves) {
            c.addView(new Ui.Setting(this, "💾", Tx.s(R.string.home_back_up_saves), v -> SaveUi.backup(this, g))
                    .value(SaveUi.backupLine(this, g)).chevron(this).view);
            c.addView(new Ui.Setting(this, "⏪", Tx.s(R.string.home_restore_saves), v -> SaveUi.restoreList(this, g))
                    .value(Tx.s(R.string.home_from_a_backup_the_current)).chevron(this).view);
            c.addView(new Ui.Setting(this, "📥", Tx.s(R.string.home_import_save), v -> SaveUi.importPick(this, g))
                    .value(Tx.s(R.string.home_a_zip_or_a_save)).chevron(this).view);
            c.addView(new Ui.Setting(this, "📁", Tx.s(R.string.common_folders), v -> Folders.dialog(this, g))
                    .value(Folders.save(this, g).getPath()).chevron(this).view);
            return;
        }
        c.addView(new Ui.Setting(this, "📁", Tx.s(R.string.common_folders), v -> Folders.dialog(this, g))
                .value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);
        c.addView(new Ui.Setting(this, "📤", Tx.s(R.string.home_export_pack), v -> PackUi.exportPick(this, g))
                .value(Tx.s(R.string.home_one_zip_into_a_folder)).chevron(this).view);
        c.addView(new Ui.Setting(this, "📦", Tx.s(R.string.common_import_pack), v -> PackUi.importPick(this, g))
                .value(Tx.s(R.string.home_a_zip_or_a_pack)).chevron(this).view);
        // Prepare again appears only for dumps, asks for access first, and passes true to
        // Ondevice.prepare (the same call the card's Prepare makes with false).
        if (Pack.isDump(new File(g.gameDir)))
            c.addView(new Ui.Setting(this, "🔨", Tx.s(R.string.common_prepare_again), v -> {
                if (!needAccess(new File(g.gameDir))) Ondevice.prepare(this, new File(g.gameDir), true);
            }).value(Tx.s(R.string.home_n_nprepare_again_rewrites_the).trim()).chevron(this).view);
        c.addView(new Ui.Setting(this, "🧹", Tx.s(R.string.settings_storage), v -> StorageUi.dialog(this))
                .value(Tx.s(R.string.settings_remove_leftovers_and_old_files)).chevron(this).view);
        if (Shortcuts.supported(this))
            c.addView(new Ui.Setting(this, "📌", Tx.s(R.string.home_add_to_home_screen), v -> Shortcuts.pin(this, g))
                    .value(Tx.s(R.string.home_a_shortcut_that_starts_this)).chevron(this).view);
        LinearLayout d = Ui.add(content, Ui.listCard(this), 12);
        d.addView(new Ui.Setting(this, "🗑️", Tx.s(R.string.home_delete_game), v -> GameDelete.ask(this, g))
                .value(Tx.s(R.string.home_delete_game_hint)).chevron(this).view);
    }

    /** A frame-rate cap's label: the game's own for -1, off for 0, else N fps. */
    static String capLabel(int fps) {
        // Any negative cap means the game's own rate: -1 gives that label, 0 gives off, and 30
        // gives the string for 30 fps.
        if (fps < 0) return Tx.s(R.string.game_the_game_s_own);
        if (fps == 0) return Tx.s(R.string.game_off);
        return Tx.s(R.string.game_n_fps, fps);
    }

    // ---- Advanced ---------------------------------------------------------------------------

    private String advancedGame, advancedTitle;
    private final Runnable advancedPage = this::buildAdvanced;

    /** The Advanced page, for every game (game null) or for one. */
    void openAdvanced(String game, String gameTitle) {
        // The fields are set before show, because buildAdvanced reads them every time it runs,
        // including when back() returns to it.
        advancedGame = game;
        advancedTitle = gameTitle;
        show(advancedPage, true);
    }

    private void buildAdvanced() {
        AdvancedPage.build(this, page(), advancedGame, advancedTitle, () -> { if (!back()) goHome(); });
    }

    // ---- players ----------------------------------------------------------------------------

    private final Runnable usersPage = this::buildUsers;

    /** Show the players page, or (false) leave it. */
    void showUsers(boolean show) {
        if (show) {
            // The uid is cleared, so the players page opens on the list of all players.
            usersUid = null;
            show(usersPage, true);
        } else if (!back()) {
            goHome();
        }
    }

    /** One player's own page. */
    void usersEdit(String uid) {
        // A player's page is built in place without a push; back() sees the uid and returns to the
        // list first.
        usersUid = uid;
        buildUsers();
    }

    /** From a player's page back to all players. */
    void usersBack() {
        usersUid = null;
        buildUsers();
    }

    void rebuildUsers() {
        if (shown == usersPage) buildUsers();
    }

    /** The players or the default player changed: the top bar's player button follows. */
    void userChanged() {
        // Only Home shows the player button, so other pages are left as they are.
        if (shown == home) refresh();
    }

    private void buildUsers() {
        UsersUi.build(this, page(), usersUid);
    }

    // ---- app settings -----------------------------------------------------------------------

    private final Runnable settingsPage = this::buildSettings;
    /** Whether the settings page shows the defaults for all games. */
    private boolean defaultsOpen;

    /** The app's settings page. */
    void settings() {
        show(settingsPage, true);
    }

    private void buildSettings() {
        LinearLayout col = page();
        col.addView(Ui.header(this, Ui.back(this, v -> { if (!back()) goHome(); }),
                Tx.s(R.string.settings_settings), null));
        LinearLayout c = Ui.add(col, Ui.listCard(this), 12);
        c.addView(new Ui.Setting(this, "👤", Tx.s(R.string.common_users), v -> showUsers(true))
                .value(UsersUi.summary(this)).chevron(this).view);
        c.addView(new Ui.Setting(this, "🧪", Tx.s(R.string.common_readiness_check),
                v -> startActivityForResult(new Intent(this, ReadinessActivity.class), ReadinessActivity.REQUEST))
                .value(Tx.s(R.string.settings_can_this_phone_run_your)).chevron(this).view);
        c.addView(new Ui.Setting(this, "🖥️", Tx.s(R.string.settings_graphics_self_test),
                v -> startActivity(new Intent(this, SelftestActivity.class)))
                .value(Tx.s(R.string.settings_needs_no_game)).chevron(this).view);
        GpuDriver.Info driver = GpuDriver.selected(this);
        c.addView(new Ui.Setting(this, "🧰", Tx.s(R.string.common_gpu_driver), v -> GpuDriver.dialog(this, PICK_DRIVER_ZIP))
                .value(driver == null ? Tx.s(R.string.common_system) : driver.label()).chevron(this).view);
        c.addView(new Ui.Setting(this, "📁", Tx.s(R.string.common_folders), v -> Folders.dialog(this))
                .value(Tx.s(R.string.common_game_pack_and_save_folders)).chevron(this).view);
        c.addView(new Ui.Setting(this, "🧹", Tx.s(R.string.settings_storage), v -> StorageUi.dialog(this))
                .value(Tx.s(R.string.settings_remove_leftovers_and_old_files)).chevron(this).view);
        // Advanced is opened with null arguments, which gives the version for every game.
        c.addView(new Ui.Setting(this, "⚙️", Tx.s(R.string.settings_advanced), v -> openAdvanced(null, null)).chevron(this).view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_appearance)), 20);
        LinearLayout look = Ui.add(col, Ui.listCard(this), 8);
        String[] themes = Tx.arr(R.array.arr_theme);
        int theme = Prefs.theme(this);
        look.addView(new Ui.Setting(this, "🎨", Tx.s(R.string.settings_theme), v -> choose(Tx.s(R.string.settings_theme),
                themes, theme, i -> { Prefs.theme(this, i); NxApp.applyTheme(this); }))
                .value(themes[theme >= 0 && theme < themes.length ? theme : 0]).chevron(this).view);
        look.addView(new Ui.Setting(this, "🌐", Tx.s(R.string.settings_language_title), v -> language())
                .value(Languages.current(this)).chevron(this).view);
        boolean picture = UiLook.backgroundFile(this).isFile();
        look.addView(new Ui.Setting(this, "🖼️", Tx.s(R.string.settings_background), v -> choose(
                Tx.s(R.string.settings_background), Tx.arr(R.array.arr_background), picture ? 1 : 0, i -> {
                    if (i == 1) pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("image/*"), PICK_BACKGROUND);
                    else UiLook.backgroundFile(this).delete();
                }))
                .value(Tx.arr(R.array.arr_background)[picture ? 1 : 0]).chevron(this).view);
        look.addView(new Ui.Setting(this, "🔊", Tx.s(R.string.settings_ui_sounds), null)
                .toggle(this, Prefs.uiSounds(this), (v, on) -> Prefs.uiSounds(this, on))
                .value(Tx.s(R.string.settings_a_tick_when_the_focus)).view);
        boolean own = UiSound.custom(this).isFile();
        look.addView(new Ui.Setting(this, "🎵", Tx.s(R.string.settings_your_sound), v -> choose(
                Tx.s(R.string.settings_your_sound), new String[]{Tx.s(R.string.settings_use_the_built_in_sounds),
                        Tx.s(R.string.settings_pick_another_sound)}, own ? -1 : 0, i -> {
                    if (i == 1) pick(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("audio/*"), PICK_SOUND);
                    else UiSound.clearCustom(this);
                }))
                .value(Tx.s(own ? R.string.settings_my_sound : R.string.settings_use_the_built_in_sounds))
                .chevron(this).sub().view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_defaults_for_all_games)), 20);
        Ui.add(col, Ui.small(this, Tx.s(R.string.settings_each_game_s_page_can)), 4);
        LinearLayout all = Ui.add(col, Ui.listCard(this), 8);
        all.addView(new Ui.Setting(this, defaultsOpen ? "▾" : "▸", Tx.s(defaultsOpen
                ? R.string.home_hide_defaults_for_all_games : R.string.home_show_defaults_for_all_games), v -> {
                    // The toggle flips and refreshes; the settings page is one refresh rebuilds,
                    // so the section opens or closes at the current scroll.
                    defaultsOpen = !defaultsOpen;
                    refresh();
                }).view);
        if (defaultsOpen) defaults(all);

        Ui.add(col, Ui.section(this, Tx.s(R.string.settings_updates)), 20);
        LinearLayout up = Ui.add(col, Ui.listCard(this), 8);
        up.addView(new Ui.Setting(this, "⬆️", Tx.s(R.string.common_check_for_updates), v -> Updater.checkNow(this))
                .value(Updater.version(this)).chevron(this).view);
        up.addView(new Ui.Setting(this, "🩹", Tx.s(R.string.settings_small_fix_updates), null)
                .toggle(this, Prefs.hotfixUpdates(this), (v, on) -> Prefs.hotfixUpdates(this, on))
                .value(Tx.s(R.string.settings_small_fix_updates_help)).view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.common_preparing)), 20);
        LinearLayout prep = Ui.add(col, Ui.listCard(this), 8);
        prep.addView(new Ui.Setting(this, "🔆", Tx.s(R.string.settings_keep_the_screen_on_while), null)
                .toggle(this, Prefs.keepScreenPreparing(this), (v, on) -> Prefs.keepScreenPreparing(this, on)).view);
        prep.addView(new Ui.Setting(this, "📄", Tx.s(R.string.settings_the_newest_log), v -> {
            File log = LogProvider.newest(this);
            if (log == null) error(Tx.s(R.string.home_no_log_yet));
            else shareLog(log, null);
        }).chevron(this).view);

        Ui.add(col, Ui.section(this, Tx.s(R.string.settings_tester_settings)), 20);
        LinearLayout test = Ui.add(col, Ui.listCard(this), 8);
        test.addView(new Ui.Setting(this, "🧫", Tx.s(R.string.settings_tester_settings), null)
                .toggle(this, Prefs.testerRows(this), (v, on) -> Prefs.testerRows(this, on))
                .says(Tx.s(R.string.settings_showing_the_rows_made_for), null).view);
        Ui.Setting adb = new Ui.Setting(this, "🔌", Tx.s(R.string.settings_adb_control_debug), null)
                .value(Tx.s(R.string.settings_lets_adb_commands_add_games));
        adb.toggle(this, Prefs.adbControl(this), (v, on) -> {
            if (!on) { Prefs.adbControl(this, false); return; }
            // Turning it on is asked first; the switch stays off unless the user agrees.
            v.setChecked(false);
            new PadFocus.Builder(this)
                    .setTitle(Tx.s(R.string.settings_turn_adb_control_on))
                    .setMessage(Tx.s(R.string.settings_adb_control_warning))
                    .setPositiveButton(Tx.s(R.string.settings_turn_on), (d, w) -> {
                        Prefs.adbControl(this, true);
                        refresh();
                    })
                    .setNegativeButton(Tx.s(R.string.common_cancel), null)
                    .show();
        });
        test.addView(adb.view);
    }

    /** The defaults every game starts from; a game's own page can change each for that game. */
    private void defaults(LinearLayout all) {
        int cap = Prefs.fpsCap(this);
        // Index 0 is the game's own rate and index i + 1 is FPS_CAPS[i]. Example: with caps 30 and
        // 60 and a stored 60, capAt is 2; a stored value not in the list marks index 0.
        String[] caps = new String[Prefs.FPS_CAPS.length + 1];
        caps[0] = capLabel(-1);
        int capAt = 0;
        for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
            caps[i + 1] = capLabel(Prefs.FPS_CAPS[i]);
            if (Prefs.FPS_CAPS[i] == cap) capAt = i + 1;
        }
        int capChecked = capAt;
        all.addView(new Ui.Setting(this, "⏱️", Tx.s(R.string.common_frame_rate_cap), v -> choose(
                Tx.s(R.string.common_frame_rate_cap), caps, capChecked,
                i -> Prefs.fpsCap(this, i == 0 ? -1 : Prefs.FPS_CAPS[i - 1])))
                .value(capLabel(cap)).chevron(this).view);
        String[] modes = Tx.arr(R.array.arr_upscaler_modes);
        all.addView(new Ui.Setting(this, "🔍", Tx.s(R.string.common_upscaler), v -> choose(
                Tx.s(R.string.common_upscaler), modes, GameUpscaler.mode(this), i -> GameUpscaler.modeDefault(this, i)))
                .value(modes[GameUpscaler.mode(this)]).chevron(this).view);
        String[] sharps = Tx.arr(R.array.arr_fsr_sharp);
        all.addView(new Ui.Setting(this, "✨", Tx.s(R.string.common_fsr_sharpness), v -> choose(
                Tx.s(R.string.common_fsr_sharpness), sharps, GameUpscaler.sharpIndex(GameUpscaler.sharp(this)),
                i -> GameUpscaler.sharpDefault(this, GameUpscaler.SHARPS[i])))
                .value(GameUpscaler.sharpName(GameUpscaler.sharp(this))).chevron(this).sub().view);
        all.addView(new Ui.Setting(this, "📏", Tx.s(R.string.common_dynamic_resolution), v -> choose(
                Tx.s(R.string.common_dynamic_resolution), Prefs.DRS_NAMES, Prefs.drs(this), i -> Prefs.drsDefault(this, i)))
                .value(Prefs.DRS_NAMES[Prefs.drs(this)]).chevron(this).view);
        // indexOf gives -1 when the stored window is not in WINDOWS, and then no item is marked.
        int window = java.util.Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.window(this));
        all.addView(new Ui.Setting(this, "📱", Tx.s(R.string.home_game_resolution), v -> choose(
                Tx.s(R.string.home_game_resolution), Prefs.WINDOW_NAMES, window, i -> Prefs.window(this, Prefs.WINDOWS[i])))
                .value(Prefs.windowName(Prefs.window(this), false))
                .note(Tx.s(R.string.settings_hidden_a_game_with_resolution)).chevron(this).view);
        boolean auto = Prefs.rotationAuto(this);
        all.addView(new Ui.Setting(this, "🔄", Tx.s(R.string.common_screen_rotation), v -> choose(
                Tx.s(R.string.common_screen_rotation), Tx.arr(R.array.arr_rotation), auto ? 1 : 0,
                i -> Prefs.rotationAuto(this, i == 1)))
                .value(Tx.s(auto ? R.string.home_automatic_the_game_follows_the
                        : R.string.home_landscape_the_game_window_stays)).chevron(this).view);
        String[] touch = Tx.arr(R.array.arr_touch_mode);
        all.addView(new Ui.Setting(this, "🎮", Tx.s(R.string.common_on_screen_controls), v -> choose(
                Tx.s(R.string.common_on_screen_controls), touch, TouchControls.mode(this), i -> TouchControls.mode(this, i)))
                .value(TouchControls.mode(this) == TouchControls.MODE_AUTO
                        ? Tx.s(R.string.home_auto_hidden_while_a_controller) : touch[TouchControls.mode(this)])
                .chevron(this).view);
        all.addView(new Ui.Setting(this, "👁️", Tx.s(R.string.settings_show_hide_button), null)
                .toggle(this, TouchControls.toggleButton(this), (v, on) -> TouchControls.toggleButton(this, on))
                .value(Tx.s(R.string.settings_the_small_button_at_the)).sub().view);
        all.addView(new Ui.Setting(this, "📳", Tx.s(R.string.common_rumble), null)
                .toggle(this, Prefs.rumble(this), (v, on) -> Prefs.rumbleDefault(this, on))
                .value(Tx.s(R.string.game_rumble_the_game_s_vibration)).view);
        all.addView(new Ui.Setting(this, "🅰️", Tx.s(R.string.settings_xbox_button_label_swap), v -> choose(
                Tx.s(R.string.settings_xbox_button_label_swap), Tx.arr(R.array.arr_xbox), Prefs.xboxButtons(this),
                i -> Prefs.xboxButtonsDefault(this, i)))
                .value(Prefs.xboxLabel(Prefs.xboxButtons(this))).chevron(this).view);
        all.addView(new Ui.Setting(this, "🕹️", Tx.s(R.string.common_button_mapping), v -> PadMapUi.forAll(this, this::refresh))
                .value(PadMapUi.label(this)).chevron(this).view);
        String[] open = Tx.arr(R.array.arr_pad_open);
        all.addView(new Ui.Setting(this, "🎛️", Tx.s(R.string.settings_controller_in_game_panel), v -> choose(
                Tx.s(R.string.common_open_the_in_game_panel), open, Prefs.panelPad(this), i -> Prefs.panelPad(this, i)))
                .value(open[Prefs.panelPad(this)]).chevron(this).view);
        String[] looks = Tx.arr(R.array.arr_panel_look);
        all.addView(new Ui.Setting(this, "📐", Tx.s(R.string.game_panel) + " · " + Tx.s(R.string.game_size), v -> choose(
                Tx.s(R.string.game_size), looks, Prefs.panelSize(this), i -> Prefs.panelSize(this, i)))
                .value(looks[Prefs.panelSize(this)]).chevron(this).sub().view);
        all.addView(new Ui.Setting(this, "🔠", Tx.s(R.string.game_panel) + " · " + Tx.s(R.string.game_text_size), v -> choose(
                Tx.s(R.string.game_text_size), looks, Prefs.panelText(this), i -> Prefs.panelText(this, i)))
                .value(looks[Prefs.panelText(this)]).chevron(this).sub().view);
        all.addView(new Ui.Setting(this, "⚡", Tx.s(R.string.common_use_fast_cores), null)
                .toggle(this, Prefs.pinThreads(this), (v, on) -> Prefs.pinThreadsDefault(this, on))
                .value(Tx.s(R.string.settings_keeps_the_busiest_threads_off)).view);
        all.addView(new Ui.Setting(this, "📊", Tx.s(R.string.settings_overlay), v -> {
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            Overlay.rows(this, box, null);
            // The overlay rows are put in a sheet, and Done refreshes so this row shows on or off.
            Ui.sheet(this, Tx.s(R.string.settings_overlay), box)
                    .setPositiveButton(Tx.s(R.string.common_done), (d, w) -> refresh()).show();
        }).value(Tx.s(Prefs.overlay(this) ? R.string.game_on : R.string.game_off)).chevron(this).view);
        String[] labels = Overlay.labelChoices();
        all.addView(new Ui.Setting(this, "🏷️", Tx.s(R.string.settings_building_shaders_label), v -> choose(
                Tx.s(R.string.settings_building_shaders_label), labels, Prefs.layerLabel(this), i -> Prefs.layerLabel(this, i)))
                .value(labels[Prefs.layerLabel(this)]).note(Tx.s(R.string.settings_building_shaders_label_note))
                .chevron(this).view);
        all.addView(new Ui.Setting(this, "🎞️", Tx.s(R.string.settings_frame_generation), v -> {
            Toast.makeText(this, Tx.s(R.string.home_pick_lossless_dll), Toast.LENGTH_LONG).show();
            pick(openFile(), PICK_LSFG);
        }).value(Tx.s(Lsfg.privateCopy(this).isFile() ? R.string.home_lossless_dll_installed
                : R.string.home_lossless_dll_not_installed)).chevron(this).view);
    }

    /** Home's picture (UiLook), read again only when a new one was picked. */
    private android.graphics.Bitmap picture;
    /**
     * The time the picture was last read, by the file's last-modified time; a new pick changes it,
     * and the next Home build decodes the file again.
     */
    private long pictureStamp;

    /** Behind Home: the picture the user picked, dimmed under the page's colour; else the plain colour. */
    private void background() {
        File f = UiLook.backgroundFile(this);
        // Only Home gets the picture, and only when the file exists.
        if (shown != home || !f.isFile()) return;
        if (picture == null || pictureStamp != f.lastModified()) {
            picture = android.graphics.BitmapFactory.decodeFile(f.getPath());
            pictureStamp = f.lastModified();
        }
        // A file that cannot be decoded leaves the plain background colour.
        if (picture == null) return;
        ImageView v = new ImageView(this);
        v.setImageBitmap(picture);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The filter keeps the page colour's RGB and sets its alpha to 0xA0 (160 of 255). Example:
        // 0xFF121212 becomes 0xA0121212, which covers the picture at about 63% opacity.
        v.setColorFilter(Ui.col(this, R.color.bn_bg) & 0xFFFFFF | 0xA0_000000, android.graphics.PorterDuff.Mode.SRC_OVER);
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(v, new FrameLayout.LayoutParams(-1, -1));
    }

    /** The app's language: the phone's, or one the app ships. */
    private void language() {
        // Index 0 is the phone's language and index i + 1 is LIST[i]; the one picked now is
        // marked, or index 0 when none matches.
        String[] names = new String[Languages.LIST.length + 1];
        names[0] = Languages.systemLabel();
        Languages.Lang picked = Languages.picked(this);
        int at = 0;
        for (int i = 0; i < Languages.LIST.length; i++) {
            names[i + 1] = Languages.LIST[i].label();
            if (Languages.LIST[i] == picked) at = i + 1;
        }
        choose(Tx.s(R.string.settings_language_title), names, at,
                i -> Languages.apply(this, i == 0 ? null : Languages.LIST[i - 1]));
    }

    /** A single-choice list; a tap applies and the page shows the new value. */
    private void choose(String title, String[] labels, int checked, java.util.function.IntConsumer pick) {
        new PadFocus.Builder(this).setTitle(title)
                .setSingleChoiceItems(labels, checked, (d, i) -> {
                    // The dialog closes before the choice is applied, and refresh then shows the
                    // new value on pages that refresh rebuilds.
                    d.dismiss();
                    pick.accept(i);
                    refresh();
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** The theme (uiMode) changes without a new activity: the page on screen takes its colours. */
    @Override public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        // The root's colour is set again before refresh, because page builds do not recolour the
        // root.
        root.setBackgroundColor(Ui.col(this, R.color.bn_bg));
        refresh();
    }
}
