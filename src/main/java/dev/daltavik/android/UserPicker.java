/*
 * Lets a caller off the main thread block until the user picks a name from a dialog shown on the
 * main thread. ask publishes one pending Request, posts show and waits on the request. show builds
 * the dialog only while a live GameActivity is registered through screen. finish, run from dialog
 * callbacks or an interrupt, stores the index and wakes the waiter. gone removes the dialog when
 * the activity leaves and keeps the request for the next screen unless the activity is finishing.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class UserPicker {
  private UserPicker() {}

  private static final class Request {
    final String[] names;
    final int[] offered;
    final int defaultIndex;
    int result = -1;
    boolean done;
    AlertDialog dialog;

    Request(String[] names, int[] offered, int defaultIndex) {
      this.names = names;
      this.offered = offered;
      this.defaultIndex = defaultIndex;
    }
  }

  private static final Handler UI = new Handler(Looper.getMainLooper());
  private static Request pending;
  private static GameActivity screen;

  /**
   * Must not run on the main thread, since it waits for a result that only main-thread callbacks
   * deliver. Names arrive as UTF-8 text separated by newlines and are matched to offered by index.
   */
  static int ask(byte[] nameBytes, int[] offered, int defaultIndex) {
    String[] names = new String(nameBytes == null ? new byte[0] : nameBytes, StandardCharsets.UTF_8).split("\n");
    Request request = new Request(names, offered == null ? new int[0] : offered, defaultIndex);
    synchronized (UserPicker.class) {
      pending = request;
    }
    UI.post(UserPicker::show);
    synchronized (request) {
      while (!request.done)
        try {
          request.wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // An interrupt ends the wait and closes the dialog, and -1 is returned unless a result was
          // already set.
          if (!request.done) UI.post(() -> finish(request, -1));
          break;
        }
    }
    synchronized (UserPicker.class) {
      // Clears pending only if no newer request has taken its place.
      if (pending == request) pending = null;
    }
    return request.result;
  }

  private static void finish(Request request, int result) {
    if (request.dialog != null) {
      request.dialog.setOnDismissListener(null);
      request.dialog.setOnCancelListener(null);
      request.dialog.dismiss();
      request.dialog = null;
    }
    synchronized (UserPicker.class) {
      if (pending == request) pending = null;
    }
    synchronized (request) {
      request.result = result;
      request.done = true;
      request.notifyAll();
    }
  }

  static void screen(GameActivity activity) {
    screen = activity;
    show();
  }

  static void gone(GameActivity activity) {
    if (screen != activity) return;
    screen = null;
    Request request;
    synchronized (UserPicker.class) {
      request = pending;
    }
    if (request == null) return;
    if (request.dialog != null) {
      request.dialog.setOnCancelListener(null);
      request.dialog.dismiss();
      request.dialog = null;
    }
    // A screen that is not finishing, such as one being recreated, leaves the request pending, and
    // the next screen call shows it again.
    if (activity.isFinishing()) {
      Native.note("[RED] user selector: the game's screen closed while it was up: the game gets a cancel");
      finish(request, -1);
    }
  }

  private static void show() {
    Request request;
    synchronized (UserPicker.class) {
      request = pending;
    }
    GameActivity activity = screen;
    // Returns early when nothing waits, the result is already set or a dialog is up, so repeated
    // screen calls do not stack dialogs.
    if (request == null || request.done || request.dialog != null) return;
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
    List<Integer> positions = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < request.names.length && i < request.offered.length; i++) {
      // Hides entries whose offered flag is zero; positions maps each row back to its index in
      // names. With names {A, B, C} and offered {1, 0, 1}, picking the second row returns 2.
      if (request.offered[i] == 0) continue;
      positions.add(i);
      labels.add(request.names[i] + (i == request.defaultIndex ? "  ·  current" : ""));
    }
    AlertDialog dialog =
        new PadFocus.Builder(activity)
            .setTitle(Tx.s(R.string.settings_select_a_user))
            .setItems(labels.toArray(new String[0]), (d, which) -> finish(request, positions.get(which)))
            .setNegativeButton(Tx.s(R.string.common_cancel), (d, which) -> finish(request, -1))
            .setCancelable(true)
            .create();
    // Outside touches are ignored, but back cancels the dialog, and finish then reports -1.
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(d -> finish(request, -1));
    request.dialog = dialog;
    dialog.show();
  }
}
