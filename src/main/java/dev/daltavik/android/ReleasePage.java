package dev.daltavik.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The release-notes page: a summary of the update and its notes, built from
 *  ReleaseNotes.parse, with each picture placed where the writer put it. Shown
 *  as a full page over the activity's content: the body scrolls while the bar
 *  with Later/Update stays at the bottom edge. The inline styling is done by
 *  Updater.styled and only laid out here. */
final class ReleasePage {

    private ReleasePage() {}

    /**
     * Held weakly so a closed page is not kept alive. show and back also check that it is still
     * attached.
     */
    private static WeakReference<View> open = new WeakReference<>(null);

    /** Opens the page over activity's content, carrying the update and what is
     *  installed now; onUpdate runs after it has closed. */
    static void show(Activity activity, UpdateCheck.Update update, String installed, Runnable onUpdate) {
        View currentOpen = open.get();
        // While a page is attached, a second show is ignored and its onUpdate never runs.
        if (currentOpen != null && currentOpen.isAttachedToWindow()) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setClickable(true); // swallows touches: the page under it does not get them
        overlay.setBackgroundColor(Ui.col(activity, R.color.bn_bg));

        // A column, so the action bar can be set into the bottom edge: the body is
        // the only thing that scrolls, which keeps Update reachable for however
        // many notes there are.
        LinearLayout pageColumn = new LinearLayout(activity);
        pageColumn.setOrientation(android.widget.LinearLayout.VERTICAL);
        overlay.addView(pageColumn, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout scroller = new FrameLayout(activity);
        // Height 0 with weight 1: the scroller takes whatever the divider and bar leave over.
        pageColumn.addView(scroller, new android.widget.LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout page = Ui.page(activity, scroller, 640, true);

        // Only the overlay is removed. Once it is detached, open no longer blocks show.
        Runnable close = () -> content.removeView(overlay);

        page.addView(Ui.header(activity,
                Ui.back(activity, v -> close.run()),
                Tx.s(R.string.settings_update_available),
                Tx.s(R.string.settings_banana_native_version, UpdateCheck.text(update.version)),
                null));

        LinearLayout summary = Ui.add(page, Ui.card(activity), 8);
        summary.addView(Ui.heading(activity,
                Tx.s(R.string.settings_version_is_available, UpdateCheck.text(update.version))));
        Ui.add(summary, Ui.body(activity,
                Tx.s(R.string.settings_you_have_install_over, installed)), 4);
        Ui.add(summary, Ui.small(activity,
                Tx.s(R.string.settings_apk_size_from, update.apk.name, UpdateCheck.mb(update.apk.size), update.release.source.name)), 8);

        List<ReleaseNotes.Block> blocks = ReleaseNotes.parse(update.release.body);
        Ui.add(page, Ui.section(activity, Tx.s(R.string.settings_what_s_new)), 24);
        LinearLayout notes = Ui.add(page, Ui.card(activity), 8);
        fill(activity, notes, blocks, update.release.source);
        if (notes.getChildCount() == 0) {
            notes.addView(Ui.small(activity, Tx.s(R.string.settings_this_release_has_no_notes)));
        }

        View divider = new View(activity);
        divider.setBackgroundColor(Ui.col(activity, R.color.bn_card_stroke));
        pageColumn.addView(divider, new android.widget.LinearLayout.LayoutParams(-1, Ui.dp(activity, 1f)));

        LinearLayout bar = Ui.row(activity);
        bar.setBackgroundColor(Ui.col(activity, R.color.bn_bg));
        bar.addView(Ui.button(activity, Tx.s(R.string.settings_later),
                Ui.Kind.TONAL, v -> close.run()), Ui.weight());
        View gap = new View(activity);
        bar.addView(gap, new android.widget.LinearLayout.LayoutParams(Ui.dp(activity, 12f), 1));
        bar.addView(Ui.button(activity, Tx.s(R.string.settings_update),
                Ui.Kind.PRIMARY, v -> {
            // The page is closed before onUpdate runs, as show promises.
            close.run();
            onUpdate.run();
        }), Ui.weight());
        bar.setOnApplyWindowInsetsListener((v, insets) -> {
            android.graphics.Insets cut = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                    | android.view.WindowInsets.Type.displayCutout());
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            // The sides center a 640dp-wide row. On a 2560px screen at density 2 with no cutouts,
            // side is (2560 - 1280) / 2 = 640px. On narrow screens the 16dp or 20dp floor wins.
            int side = Math.max(Ui.dp(activity, activity.getResources()
                    .getConfiguration().screenWidthDp < 360 ? 16f : 20f),
                    (width - cut.left - cut.right - Ui.dp(activity, 640f)) / 2);
            v.setPadding(cut.left + side, Ui.dp(activity, 12f),
                    side + cut.right, cut.bottom + Ui.dp(activity, 12f));
            // The insets are returned unconsumed.
            return insets;
        });
        pageColumn.addView(bar, new android.widget.LinearLayout.LayoutParams(-1, -2));

        content.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        open = new WeakReference<>(overlay);
        // Asked again after attaching, so the bar's listener gets insets.
        overlay.requestApplyInsets();
    }

    /** Closes the page when back reaches a screen that has it open. */
    static boolean back(Activity activity) {
        View view = open.get();
        // false lets the caller go on with its own back handling when no page is open.
        if (view == null || !view.isAttachedToWindow() || !(view.getParent() instanceof ViewGroup)) return false;
        ((ViewGroup) view.getParent()).removeView(view);
        return true;
    }

    /** Writes the blocks in order, a text view per run and each picture where the
     *  writer put it. */
    private static void fill(Activity activity, LinearLayout card, List<ReleaseNotes.Block> blocks,
                             UpdateCheck.Source source) {
        // Consecutive text blocks share one view. Each picture ends the run before it.
        List<ReleaseNotes.Block> run = new ArrayList<>();
        for (ReleaseNotes.Block block : blocks) {
            if (block.kind != ReleaseNotes.Kind.IMAGE) {
                run.add(block);
                continue;
            }
            text(activity, card, run);
            run = new ArrayList<>();
            picture(activity, card, block, source);
        }
        text(activity, card, run);
    }

    /** One run of text blocks as a single styled view. */
    private static void text(Activity activity, LinearLayout card, List<ReleaseNotes.Block> run) {
        if (run.isEmpty()) return;
        CharSequence styled = Updater.styled(activity, new ArrayList<>(run));
        // An empty run adds no view, so an all-empty body reaches the "no notes" line in show.
        if (styled.length() == 0) return;
        TextView view = Ui.text(activity, styled, 14, R.color.bn_text, 400);
        view.setLineSpacing(Ui.dp(activity, 2f), 1f);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // setMovementMethod turns focusability on. Only clicks on links are wanted.
        view.setFocusable(false);
        Ui.add(card, view, 12);
    }

    /**
     * A picture from the release notes: a holding line where it will stand (the
     * caption, or a loading note, while the bytes come), swapped for the image
     * once it has loaded, right where it sits. When no picture comes, the caption
     * stays in italics, or the holding line is removed if there is no caption.
     */
    private static void picture(Activity activity, LinearLayout card, ReleaseNotes.Block block,
                                UpdateCheck.Source source) {
        // An empty caption counts as none, so the holding line shows the loading note.
        String caption = block.text.isEmpty() ? null : block.text;
        TextView holding = Ui.small(activity,
                caption != null ? caption : Tx.s(R.string.settings_loading_picture));
        holding.setGravity(android.view.Gravity.CENTER);
        holding.setMinHeight(Ui.dp(activity, 96f));
        holding.setPadding(Ui.dp(activity, 12f), Ui.dp(activity, 12f),
                Ui.dp(activity, 12f), Ui.dp(activity, 12f));
        holding.setBackground(Ui.round(Ui.col(activity, R.color.bn_tint),
                Ui.dp(activity, 12f), 0, 0));
        Ui.add(card, holding, 12);

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        ReleaseImages.load(activity, block.url, source, width, pic -> {
            ViewGroup parent = (ViewGroup) holding.getParent();
            if (parent == null) return; // the holding line is no longer shown
            // The index is taken before removal, so the replacement lands in the same slot.
            int index = parent.indexOfChild(holding);
            View image = null;
            if (pic != null) {
                image = image(activity, pic, caption);
            } else if (caption != null) {
                // no picture came: show its caption in its place
                TextView fallback = Ui.small(activity, caption);
                fallback.setTypeface(fallback.getTypeface(), Typeface.ITALIC);
                image = fallback;
            }
            // A fallback caption reuses the holding line's params and spacing.
            LinearLayout.LayoutParams old = (LinearLayout.LayoutParams) holding.getLayoutParams();
            parent.removeViewAt(index);
            if (image != null) {
                if (pic != null) {
                    // a picture keeps its own size, taking only the holding
                    // line's top margin
                    LinearLayout.LayoutParams kept = (LinearLayout.LayoutParams) image.getLayoutParams();
                    kept.topMargin = old.topMargin;
                    old = kept;
                }
                // With no picture and no caption, nothing is added and the slot closes.
                parent.addView(image, index, old);
            }
        });
    }

    /**
     * A loaded picture as an ImageView of its decoded size, scaled down (never
     * up) to fit within MAX_W_DP or the screen width less the page's margins,
     * and within MAX_H_DP, with rounded corners.
     */
    private static ImageView image(Activity activity, ReleaseImages.Pic pic, String caption) {
        float density = activity.getResources().getDisplayMetrics().density;
        // For example, 1200×800px at density 2 is 600×400dp. On a 411dp screen, wrap is min(360,
        // 335) = 335. scale is min(1, 0.558, 0.7) = 0.558. The result is 335×223dp, or 670×447px.
        float nativeW = pic.width / density;
        float nativeH = pic.height / density;
        float screen = activity.getResources().getConfiguration().screenWidthDp - 76f;
        float wrap = Math.min(MAX_W_DP, screen);
        float scale = Math.min(1f, Math.min(wrap / nativeW, MAX_H_DP / nativeH));
        ImageView view = new ImageView(activity);
        view.setImageBitmap(pic.bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setContentDescription(caption != null ? caption : Tx.s(R.string.settings_picture_from_the_release_notes));
        // rounded like a card
        float radius = Ui.dp(activity, 12f);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, android.graphics.Outline outline) {
                // The outline follows the view's current size, so the corners track layout.
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
        // the size is worked out in dp, so the LayoutParams turn it back into pixels
        view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                Math.max(1, Math.round(nativeW * scale * density)),
                Math.max(1, Math.round(nativeH * scale * density)), 1f));
        return view;
    }

    /** A made-up update whose notes show every kind of block, for previewing
     *  the page. */
    static UpdateCheck.Update sample(Activity activity) {
        UpdateCheck.Source source = UpdateCheck.github("sample-owner/BananaNative");
        UpdateCheck.Asset apk = new UpdateCheck.Asset("banana-native-v9.9.9.apk",
                "https://github.com/sample-owner/BananaNative/releases/download/v9.9.9/banana-native-v9.9.9.apk",
                118_000_000L, null);
        // The body covers a wrapped "2)" item, a nested bullet, an <img> tag and two pictures
        // expected not to load.
        UpdateCheck.Release release = new UpdateCheck.Release("v9.9.9", false, true,
                "## What's new in the sample\n\n"
                + "A page for the notes, with **bold**, *italic*, `code` and a [link](https://example.org/).\n\n"
                + "### Highlights\n\n"
                + "- A full page in place of the small dialog\n"
                + "- Pictures from the notes, below their text\n"
                + "  - loaded on their own, never blocking Update\n"
                + "- A bar with Later and Update that stays in reach\n\n"
                + "![The first picture](https://raw.githubusercontent.com/github/explore/main/topics/android/android.png)\n\n"
                + "1. A numbered item\n"
                + "2) Another one that is long enough to wrap onto a second line so that the page shows how a wrapped item looks under its number\n\n"
                + "<img src=\"https://raw.githubusercontent.com/github/explore/main/topics/java/java.png\" alt=\"The second picture (HTML)\">\n\n"
                + "![A picture that is not there](https://raw.githubusercontent.com/github/explore/main/does-not-exist.png)\n\n"
                + "![Refused host](https://example.org/x.png)\n\n"
                + "The end of the sample.",
                java.util.Arrays.asList(apk), source);
        return new UpdateCheck.Update(release, new int[] { 9, 9, 9 }, apk, null);
    }

    private static final int MAX_W_DP = 360;
    private static final int MAX_H_DP = 280;
}
