/*
 * Removes one game in two steps, each with a background thread. ask refuses while storage work is
 * busy or the game is being prepared, scans the storage roots for the game's data, decides whether
 * the app's own copy may go, and shows a confirmation that lists each item with its size. Only on
 * confirmation does run check busy again, drop the list entry, delete the scanned items and the
 * copy, and report what was freed. Every thread returns through runOnUiThread and stops early if
 * the activity is finishing or destroyed.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Remove a game: its list entry, the data the storage scan finds for it,
 *  and the app's own copy of it when no save folder lies inside that copy. */
final class GameDelete {
  private GameDelete() {}

  /** Collect what would go, show it, let the user decide. */
  static void ask(MainActivity activity, Game game) {
    List<Game> games = Game.load(activity);
    String busy = StorageUi.busy(activity, games);
    // The Ondevice check only runs when no storage job already blocks.
    if (busy == null && Ondevice.shows(game)) {
      busy = Tx.s(R.string.game_delete_prepare_running,
          game.name);
    }
    if (busy != null) {
      activity.error(busy);
      return;
    }

    AlertDialog progress = new PadFocus.Builder(activity)
        .setMessage(Tx.s(R.string.game_looking_at_the_app_s))
        .setCancelable(false)
        .show();
    Context appContext = activity.getApplicationContext();
    new Thread(() -> {
      StorageScan.Roots roots = StorageUi.roots(appContext, games);
      StorageScan.Listed list = new StorageScan.Listed(
          game.titleId, game.gameDir, game.packDir);
      List<StorageScan.Item> items = StorageScan.distinct(
          StorageScan.gameData(roots, list, StorageUi.listed(games)));
      // A copy the app made is removed only when no save folder lies
      // inside it.
      boolean appCopy = false;
      boolean sharesSaves = false;
      if (CopyPlan.isCopy(AppStorage.root(appContext), game.gameDir)) {
        File copy = new File(game.gameDir);
        for (File save : roots.saves) {
          // The "/" keeps a sibling from matching: for a copy /g/A, the save /g/A2 does not count,
          // but /g/A/s does.
          if (save.getPath().equals(copy.getPath())
              || save.getPath().startsWith(copy.getPath() + "/")) {
            sharesSaves = true;
          }
        }
        appCopy = true;
      }
      // A game the app did not copy leaves both flags false. An app copy with a save inside it is
      // kept, and the message says so.
      boolean deleteCopy = appCopy && !sharesSaves;
      boolean savesKept = appCopy && sharesSaves;

      activity.runOnUiThread(() -> {
        progress.dismiss();
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        StringBuilder message = new StringBuilder();
        // With nothing found and no copy to delete, the message only says the list entry goes, and
        // the total line is skipped.
        if (items.isEmpty() && !deleteCopy) {
          message.append(Tx.s(R.string.game_delete_list_only));
        } else {
          message.append(Tx.s(R.string.game_delete_what))
              .append("\n");
          for (StorageScan.Item item : items) {
            message.append("\u00b7 ")
                .append(item.label)
                .append(" (")
                .append(StorageScan.bytes(item.bytes))
                .append(")\n");
          }
          if (deleteCopy) {
            message.append("\u00b7 ").append(Tx.s(
                R.string.game_delete_copy_line, game.gameDir)).append("\n");
          }
          message.append("\n").append(Tx.s(
              R.string.game_in_all_cannot_be_undone,
              StorageScan.bytes(StorageScan.total(items))));
        }
        // The kept-copy note is added in either branch.
        if (savesKept) {
          message.append(" ").append(Tx.s(
              R.string.game_delete_copy_kept));
        }
        message.append(" ").append(Tx.s(
            R.string.game_delete_not_touched));
        Ui.confirmDanger(activity, Tx.s(
            R.string.game_delete_title, game.name), message,
            Tx.s(R.string.common_remove),
            () -> run(activity, game, items, deleteCopy));
      });
    }, "nx-delete-scan").start();
  }

  private static void run(MainActivity activity, Game game,
      List<StorageScan.Item> items, boolean deleteCopy) {
    // The busy check runs again because storage work may have started while the dialog was open.
    String busy = StorageUi.busy(activity, Game.load(activity));
    if (busy != null) {
      activity.error(busy);
      return;
    }

    // The list entries go first.
    List<Game> games = Game.load(activity);
    // The list is reloaded and saved under the Game class lock. Every entry with the same gameDir
    // is removed.
    synchronized (Game.class) {
      List<Game> fresh = Game.load(activity);
      fresh.removeIf(x -> x.gameDir.equals(game.gameDir));
      Game.save(activity, fresh);
    }
    PickedNup.forget(activity, new File(game.gameDir));
    activity.refresh();

    AlertDialog progress = new PadFocus.Builder(activity)
        .setMessage(Tx.s(R.string.game_removing))
        .setCancelable(false)
        .show();
    Context appContext = activity.getApplicationContext();
    new Thread(() -> {
      StorageScan.Result result = StorageScan.delete(
          StorageUi.roots(appContext, games), items);
      List<String> problems = new ArrayList<>(result.problems);
      long freed = result.freed;
      // deleteCopy returns false when the path is not an app copy or something is left behind.
      // Either case adds a problem line, and freed counts only the scan's deletions.
      if (deleteCopy && !GameCopy.deleteCopy(appContext, new File(game.gameDir))) {
        problems.add(Tx.s(
            R.string.err_not_all_deleted, game.gameDir));
      }
      activity.runOnUiThread(() -> {
        progress.dismiss();
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        activity.refresh();
        String summary = Tx.s(R.string.game_n_freed,
            StorageScan.bytes(freed));
        // The freed summary is shown whether or not problems occurred.
        if (problems.isEmpty()) {
          new PadFocus.Builder(activity)
              .setMessage(Tx.s(
                  R.string.game_delete_done, game.name) + " " + summary)
              .setPositiveButton(android.R.string.ok, null)
              .show();
        } else {
          Ui.explain(activity, Tx.s(R.string.game_not_everything_was_removed),
              summary, String.join("\n", problems))
              .setPositiveButton(android.R.string.ok, null)
              .show();
        }
      });
    }, "nx-delete-game").start();
  }
}
