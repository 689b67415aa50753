package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Copy a game into the app, or delete such a copy afterwards.
 *
 *  A picked .nup/.nsp file, or every file of a picked folder, is copied
 *  into a temporary ".part" location first and renamed to its final name
 *  only when every byte is in place, so an interrupted copy is never
 *  listed as a game, and a copy over an existing name gives up.
 *
 *  The copying runs on a background thread and every change goes to the
 *  screen through runOnUiThread. */
final class GameCopy {

  /** The request code for picking a folder to add games from. */
  static final int PICK_TREE = 50;

  /** True while a copy runs, so a second one cannot start. */
  private static volatile boolean running;

  private GameCopy() {}

  /** True while a copy is running. */
  static boolean running() {
    return running;
  }

  /** Open the system folder picker. */
  static void pickTree(MainActivity activity) {
    activity.startActivityForResult(
        new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
        PICK_TREE);
  }

  /** Copy one file the user picked, straight into the app. */
  static void copyNup(MainActivity activity, Uri uri) {
    start(activity, uri, /*tree*/ false);
  }

  /** Route the picker results; returns true when one was ours. */
  static boolean activityResult(MainActivity activity, int requestCode, Intent data) {
    if (requestCode != PICK_TREE) {
      return false;
    }
    Uri tree = data.getData();
    try {
      // If a lasting grant is refused, the copy goes ahead without one.
      activity.getContentResolver().takePersistableUriPermission(
          tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException ignored) {
    }
    start(activity, tree, /*tree*/ true);
    return true;
  }

  /** Check that a copy may start, show the progress, run it.
   *
   *  @param uri the picked file, or the chosen folder (a tree) */
  private static void start(MainActivity activity, Uri uri, boolean tree) {
    if (running) {
      activity.error(Tx.s(R.string.prepare_a_copy_is_already_running));
      return;
    }
    ContentResolver cr = activity.getContentResolver();
    File games = CopyPlan.games(AppStorage.root(activity));

    TextView busy = Ui.small(activity,
        Tx.s(R.string.prepare_reading_the_list_of_files));
    busy.setTextSize(15);
    // The flag sits in a one-element array because the Stop button's lambda may only capture an
    // effectively final local, yet it has to change the value the copy thread reads.
    boolean[] cancel = {false};
    AlertDialog dialog = Ui.sheet(activity,
            Tx.s(R.string.prepare_copy_into_the_app), busy)
        .setNegativeButton(Tx.s(R.string.common_stop), (d, which) -> cancel[0] = true)
        .setCancelable(false)
        .show();
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Set on the UI thread before the worker starts, so a second call to start is turned away at
    // once; the worker's finally clears it.
    running = true;

    new Thread(() -> {
      String error = null;
      File target = null;
      File temp = null;
      boolean renamed = false;
      try {
        List<Item> items = new ArrayList<>();
        String name;
        if (tree) {
          String docId = DocumentsContract.getTreeDocumentId(uri);
          Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
          name = CopyPlan.safeName(displayName(cr, rootUri));
          if (name == null) {
            throw new IOException("the folder has no name the app can use");
          }
          list(cr, uri, docId, "", items, cancel);
        } else {
          name = CopyPlan.safeName(displayName(cr, uri));
          if (name == null) {
            throw new IOException("the file has no name the app can use");
          }
          // A single file must carry a .nup or .nsp extension.
          if (Nup.extOf(name) == null) {
            throw new IOException(name
                + " is not a .nup or .nsp file (its name must end in \".nup\" or \".nsp\","
                + " lower case)");
          }
          // A single file has an empty rel; the shortBy check then names the file by its own name
          // instead.
          items.add(new Item(uri, "", size(cr, uri)));
        }
        target = new File(games, name);
        temp = CopyPlan.partOf(target);
        if (target.exists()) {
          throw new IOException("a copy named " + name + " is already in the app ("
              + target + Tx.s(R.string.prepare_remove_that_game_with_its));
        }
        long need = 0;
        for (Item item : items) {
          // Sizes the provider did not report count as nothing, so the space check covers only the
          // known bytes.
          need += Math.max(0, item.size);
        }
        if (!games.isDirectory() && !games.mkdirs()) {
          throw new IOException("cannot make " + games);
        }
        String noSpace = CopyPlan.fits(need, games.getUsableSpace());
        if (noSpace != null) {
          throw new IOException(noSpace);
        }
        deleteTree(temp);   // a leftover from an earlier cancelled copy
        // 1 << 20 = 1,048,576 bytes, a 1 MiB read buffer.
        byte[] buf = new byte[1 << 20];
        long done = 0;
        long lastShown = 0;
        for (Item item : items) {
          // For a folder, temp becomes a directory holding each file at its relative path; for a
          // single file, temp is the file itself.
          File out = tree ? new File(temp, item.rel) : temp;
          File parent = out.getParentFile();
          // Nested paths such as "a/b/c.bin" need their folders made before the file can be
          // opened.
          if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot make " + parent);
          }
          long copied = 0;
          try (InputStream in = cr.openInputStream(item.uri);
              OutputStream o = new FileOutputStream(out)) {
            if (in == null) {
              throw new IOException("cannot open " + item.rel);
            }
            int read;
            while ((read = in.read(buf)) > 0) {
              // Stop is noticed after the next read returns, before that buffer is written.
              if (cancel[0]) {
                throw new IOException("stopped");
              }
              o.write(buf, 0, read);
              copied += read;
              done += read;
              // 64 << 20 = 67,108,864 bytes, so the text changes about once per 64 MiB copied.
              // lastShown is shared by all items, so small files do not each trigger an update.
              if (done - lastShown > (64 << 20)) {
                lastShown = done;
                String show = progress(name, done, need, item.rel);
                activity.runOnUiThread(() -> busy.setText(show));
              }
            }
          }
          // A file that came out shorter than its listed size fails the copy.
          String sizeError = CopyPlan.shortBy(item.size, copied, item.rel.isEmpty() ? name : item.rel);
          if (sizeError != null) {
            throw new IOException(sizeError);
          }
        }
        // The rename happens only after every item has passed its size check, so target never
        // holds a partial copy.
        if (!temp.renameTo(target)) {
          throw new IOException("cannot rename " + temp + " to " + target);
        }
        // Set right after the rename: if storing the preference throws, the copy still counts as
        // made and is reported to activity.copied.
        renamed = true;
        // Remember where the copy came from.
        Prefs.of(activity).edit()
            .putString("copied_from_" + target.getName(), uri.toString()).commit();
      } catch (IOException | RuntimeException e) {
        error = e.getMessage();
        if (temp != null) {
          deleteTree(temp);   // an unfinished copy never lingers
        }
        if (!renamed) {
          target = null;
        }
      } finally {
        // Cleared before the result reaches the screen, so a new copy may start from that
        // callback.
        running = false;
      }

      File copy = target;
      String failure = error;
      activity.runOnUiThread(() -> {
        // The keep-screen-on flag is cleared even when the activity is gone; the dialog and the
        // result are handled only for a live activity.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (activity.isDestroyed()) {
          return;
        }
        dialog.dismiss();
        if (copy != null) {
          activity.copied(copy);
        } else {
          activity.error(Tx.s(R.string.err_not_copied,  failure));
        }
      });
    }, "game-copy").start();
  }

  /** The line the progress dialog shows. */
  private static String progress(String name, long done, long need, String rel) {
    // need 0 (no sizes known) gives 0 instead of a division by zero. For example, 3 GiB done of 12
    // GiB gives 25. done can pass need when listed sizes are low, so this can exceed 100.
    int percent = need > 0 ? (int) (100 * done / need) : 0;
    return Tx.s(R.string.prepare_copying_progress, name, CopyPlan.gib(done), CopyPlan.gib(need), percent, rel);
  }

  /**
   * One file to copy: its document, its path under the picked folder ("" for a single file) and
   * its listed size (0 when unknown).
   */
  private static final class Item {
    final Uri uri;
    final String rel;
    final long size;
    Item(Uri uri, String rel, long size) {
      this.uri = uri;
      this.rel = rel;
      this.size = size;
    }
  }

  /** Walk the picked folder down to every file it holds, at any depth;
   *  it stops when the user stops the copy. */
  private static void list(ContentResolver cr, Uri tree, String docId, String rel,
      List<Item> out, boolean[] cancel) throws IOException {
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
    try (Cursor c = cr.query(children,
        new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE},
        null, null, null)) {
      if (c == null) {
        throw new IOException(
            "cannot list " + (rel.isEmpty() ? "the folder" : rel));
      }
      while (c.moveToNext()) {
        if (cancel[0]) {
          throw new IOException("stopped");
        }
        String childId = c.getString(0);
        // A name safeName rejects fails the whole listing instead of skipping the file.
        String child = CopyPlan.safeName(c.getString(1));
        String mime = c.getString(2);
        if (child == null) {
          throw new IOException("a file in " + (rel.isEmpty() ? "the folder" : rel)
              + Tx.s(R.string.prepare_has_a_name_the_app) + c.getString(1));
        }
        // Relative paths join with "/", for example "data/sub/x.bin".
        String childRel = rel.isEmpty() ? child : rel + "/" + child;
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
          list(cr, tree, childId, childRel, out, cancel);
        } else {
          out.add(new Item(
              DocumentsContract.buildDocumentUriUsingTree(tree, childId),
              childRel,
              c.isNull(3) ? 0 : c.getLong(3)));
        }
      }
    }
  }

  private static String displayName(ContentResolver cr, Uri uri) {
    try (Cursor c = cr.query(uri,
        new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        return c.getString(0);
      }
    }
    return null;
  }

  private static long size(ContentResolver cr, Uri uri) {
    try (Cursor c = cr.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
      if (c != null && c.moveToFirst() && !c.isNull(0)) {
        return c.getLong(0);
      }
    }
    return 0;
  }

  /** Delete a copy the app made, and nothing else. Nothing is deleted when
   *  the file is not a copy the app made. */
  static boolean deleteCopy(Context context, File copy) {
    File root = AppStorage.root(context);
    if (!CopyPlan.isCopy(root, copy.getPath())) {
      return false;
    }
    deleteTree(copy);
    // Reports whether the copy is really gone, since deleteTree does not say.
    return !copy.exists();
  }

  /**
   * Children go first because File.delete cannot remove a non-empty folder. Failures are ignored,
   * and a plain file or a missing path is fine; callers check exists() afterwards.
   */
  private static void deleteTree(File f) {
    File[] kids = f.isDirectory() ? f.listFiles() : null;
    if (kids != null) {
      for (File k : kids) {
        deleteTree(k);
      }
    }
    f.delete();
  }
}
