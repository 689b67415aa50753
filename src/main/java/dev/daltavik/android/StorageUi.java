/*
 * Runs the storage manager. dialog() gates on busy(), builds the owned roots and the scan on a
 * worker thread, and then show() lists the found items by kind with tick boxes and adds one
 * removal button per game. Both removal paths end in confirm(), which runs busy() again, deletes
 * on a second worker thread and reports the bytes freed and any problems. The Roots built for the
 * scan are the same ones later passed to StorageScan.delete, so removal works against the folders
 * owned at scan time.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The UI of the storage manager; StorageScan does the scanning and the
 * removing itself.
 */
final class StorageUi {
    private StorageUi() {}

    /**
     * Null when touching storage is safe right now, else the message to
     * show, naming what to stop.
     */
    static String busy(Context ctx, List<Game> games) {
        // Either a missing ActivityManager or a null process list skips the process check; the
        // copy check and the per-game checks still run.
        var am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        var procs = am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            for (var p : procs) {
                if (p.processName == null) continue;
                // The first matching process decides the message, so a running game is reported
                // even when pack work is also going on.
                if (p.processName.endsWith(":game"))
                    return "A game is running: stop it first (its in-game panel › Stop the game).";
                if (p.processName.endsWith(":pack")
                        && p.importance < ActivityManager.RunningAppProcessInfo
                            .IMPORTANCE_CACHED)
                    // A pack process that is not merely cached is at work.
                    return Tx.s(R.string.game_prepare_or_a_shader_build);
            }
        }
        if (GameCopy.running()) {
            return Tx.s(R.string.game_a_copy_into_the_app);
        }
        // Each game is checked for save and pack work by title, and the first busy one names the
        // message.
        for (var g : games)
            if (SaveUi.busy(g.titleId) || PackUi.busy(g.titleId))
                return Tx.s(R.string.game_backup_or_export_running, g.name);
        // Null is the only result that lets the caller go on.
        return null;
    }

    static StorageScan.Roots roots(Context ctx, List<Game> games) {
        var appRoot = AppStorage.root(ctx);
        var r = new StorageScan.Roots(appRoot,
                ctx.getFilesDir(), ctx.getCacheDir(), ctx.getNoBackupFilesDir());
        // A LinkedHashSet merges titles from profiles and games, so a title found in both gets its
        // save folders added once, in first-seen order.
        var titles = new LinkedHashSet<String>();
        // A profile's title counts even without a loaded game, so its save folders stay owned.
        for (var p : Profile.all()) titles.add(p.titleId);
        for (var g : games) {
            titles.add(g.titleId);
            // Every save folder a game could use counts as owned, not just
            // the one it uses today.
            r.save(Folders.save(ctx, g));
            r.save(Prefs.oldSaveDefault(new File(g.gameDir), g.titleId));
        }
        for (var t : titles) {
            // A title's chosen save folder and its default one.
            var sp = Prefs.folder(ctx, "save_" + t);
            if (sp != null) r.save(new File(sp));
            r.save(AppStorage.save(ctx, t));
        }
        return r;
    }

    static List<StorageScan.Listed> listed(List<Game> games) {
        var out = new ArrayList<StorageScan.Listed>();
        for (var g : games)
            out.add(new StorageScan.Listed(g.titleId, g.gameDir, g.packDir));
        return out;
    }

    /** Entry point: gate → scanning spinner → results. */
    static void dialog(final MainActivity act) {
        // The same game list feeds the gate, the scan and the dialog.
        var games = Game.load(act);
        var blocked = busy(act, games);
        if (blocked != null) { act.error(blocked); return; }

        // The spinner cannot be cancelled, so it stays up until the scan thread posts back.
        final var spinner = new PadFocus.Builder(act)
            .setMessage(Tx.s(R.string.game_looking_at_the_app_s))
            .setCancelable(false).show();
        // The scan walks folders: off the main thread, holding only the
        // application context.
        var appCtx = act.getApplicationContext();
        new Thread(() -> {
            var r = roots(appCtx, games);
            var items = StorageScan.scan(r, listed(games), "19662e4c4a25",
                Updater.pending());
            act.runOnUiThread(() -> {
                spinner.dismiss();
                // The spinner is dismissed first either way; if the activity finished during the
                // scan, the results are dropped.
                if (gone(act)) return;
                show(act, r, games, items);
            });
        }, "nxstorage-scan").start();
    }

    private static boolean gone(Activity a) {
        return a.isFinishing() || a.isDestroyed();
    }

    private static void show(MainActivity act, StorageScan.Roots r, List<Game> games,
                             List<StorageScan.Item> all) {
        var body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);

        TextView total = Ui.body(act, ""); // filled in by refresh
        body.addView(total);

        // Each box is paired with its item by index: rows may share a label.
        var boxes = new ArrayList<CheckBox>();
        var rowItems = new ArrayList<StorageScan.Item>();
        // Sums the bytes of ticked rows by index. For example, with items of 300 and 200 bytes and
        // only the first ticked, the found total is 500 and the selected total is 300.
        Runnable refresh = () -> {
            long sel = 0;
            for (int i = 0; i < boxes.size(); i++) {
                if (boxes.get(i).isChecked()) sel += rowItems.get(i).bytes;
            }
            total.setText(Tx.s(R.string.game_storage_found, StorageScan.bytes(StorageScan.total(all)), StorageScan.bytes(sel)));
        };

        // With nothing found, only this note shows, and no Remove button is added below.
        if (all.isEmpty())
            Ui.add(body, Ui.small(act, Tx.s(R.string.game_nothing_to_clean_up)), 8);
        for (var e : StorageScan.byKind(all).entrySet()) {
            var k = e.getKey();
            Ui.add(body,
                Ui.section(act, k.title + " · " + StorageScan.bytes(StorageScan.total(e.getValue()))), 16);
            Ui.add(body, Ui.small(act, k.about), 2);
            for (var it : e.getValue()) {
                var cb = new CheckBox(act);
                cb.setText(it.label + " · " + StorageScan.bytes(it.bytes));
                // Each kind decides whether its rows start ticked.
                cb.setChecked(k.preselected);
                cb.setOnCheckedChangeListener((x, on) -> refresh.run());
                Ui.add(body, cb, 2);
                boxes.add(cb);
                rowItems.add(it);
            }
        }
        // This first run makes the total count the preselected rows before any box changes.
        refresh.run();

        // Per-game buttons: one game's data alone. The dialog is stored once
        // created; the buttons are only clicked after that.
        var shown = new AlertDialog[1];
        if (!games.isEmpty()) {
            Ui.add(body, Ui.section(act, Tx.s(R.string.game_a_game_s_data)), 16);
            Ui.add(body, Ui.small(act, Tx.s(R.string.game_a_game_s_pack_and)), 2);
        }
        for (var g : games) {
            Ui.add(body, Ui.button(act, Tx.s(R.string.game_remove_name_data, g.name),
                Ui.Kind.TONAL, v -> {
                // The storage dialog closes before gameData opens its own confirmation or error.
                shown[0].dismiss();
                gameData(act, r, games, g);
            }), 6);
        }

        var dialog = Ui.sheet(act, Tx.s(R.string.game_storage), body)
            .setNegativeButton(Tx.s(R.string.common_close), null);
        if (!all.isEmpty()) dialog.setPositiveButton(Tx.s(R.string.game_remove_ticked), (d, w) -> {
            // Only the items behind the ticked boxes.
            var sel = new ArrayList<StorageScan.Item>();
            for (int i = 0; i < boxes.size(); i++)
                if (boxes.get(i).isChecked()) sel.add(rowItems.get(i));
            // With no box ticked, the click asks nothing and removes nothing.
            if (sel.isEmpty()) return;
            // The count picks the plural form and also fills its number.
            confirm(act, r, Tx.n(R.plurals.game_remove_n_items, sel.size(), sel.size()),
                sel, /*note=*/ null);
        });
        shown[0] = dialog.show();
    }

    private static void gameData(MainActivity act, StorageScan.Roots r,
                                 List<Game> games, Game g) {
        // The game's own listing is passed alongside every game's listing.
        var gl = listed(List.of(g)).get(0);
        List<StorageScan.Item> items = StorageScan.gameData(r, gl, listed(games));
        // When there is nothing to remove, an error is shown and no confirmation opens.
        if (items.isEmpty()) {
            act.error(Tx.s(R.string.err_no_data_that_can_go, g.name));
            return;
        }
        confirm(act, r, Tx.s(R.string.game_remove_name_data_question, g.name), items,
            Tx.s(R.string.game_the_game_stays_in_your));
    }

    /**
     * Asks before removing exactly the given items, listing each with its
     * size and the total, then removes them on a worker thread.
     */
    private static void confirm(MainActivity act, final StorageScan.Roots r,
                                String title, List<StorageScan.Item> items,
                                String note) {
        // Duplicates are merged, so each item is listed, summed and deleted once, and the deleted
        // list is exactly the one shown.
        var all = StorageScan.distinct(items);
        var sb = new StringBuilder();
        for (var it : all) sb.append("· ").append(it.label)
            .append(" (").append(StorageScan.bytes(it.bytes)).append(")\n");
        sb.append("\n").append(Tx.s(R.string.game_in_all_cannot_be_undone, StorageScan.bytes(StorageScan.total(all))));
        // A note replaces the default line about saves; only the whole-list path uses that
        // default.
        if (note != null) sb.append(" ").append(note);
        else sb.append(" ").append(Tx.s(R.string.game_saves_never_removed));
        Ui.confirmDanger(act, title, sb, Tx.s(R.string.common_remove),
            () -> {
            // Checked again: something may have started while the dialog
            // was up.
            var stillBusy = busy(act, Game.load(act));
            if (stillBusy != null) { act.error(stillBusy); return; }
            final var working = new PadFocus.Builder(act)
                .setMessage(Tx.s(R.string.game_removing))
                .setCancelable(false).show();
            new Thread(() -> {
                // StorageScan.delete gets the Roots from the scan together with the merged list.
                StorageScan.Result res = StorageScan.delete(r, all);
                act.runOnUiThread(() -> {
                    working.dismiss(); if (gone(act)) return;
                    // The main screen is refreshed before the result message appears, even when
                    // some removals failed.
                    act.refresh();
                    String msg = Tx.s(R.string.game_n_freed, StorageScan.bytes(res.freed));
                    if (res.problems.isEmpty()) {
                        new PadFocus.Builder(act).setMessage(msg)
                            .setPositiveButton(android.R.string.ok, null).show();
                    } else {
                        // The problems, one per line, under the summary.
                        Ui.explain(act, Tx.s(R.string.game_not_everything_was_removed), msg,
                            String.join("\n", res.problems))
                            .setPositiveButton(android.R.string.ok, null).show();
                    }
                });
            }, "nxstorage-remove").start();
        });
    }
}
