package dev.daltavik.android;

import java.util.List;

/** Checks and messages about the file and folders a game is reached through. */
final class GameFile {

  private GameFile() {}

  /** The message for a game file that is gone. */
  static String goneText(String path) {
    return "The game file is gone: " + path + ". Pick it again, or remove the game.";
  }

  /** Whether a relinked file belongs to this game.
   *
   *  @return the reason to tell the user, or null when this is the game's
   *          own file */
  static String relinkProblem(String titleId, String gameName, String otherId,
      String fileName) {
    if (otherId == null) {
      return fileName + " is not a game this app can read.";
    }
    // Ids are compared ignoring case.
    if (!otherId.equalsIgnoreCase(titleId)) {
      return fileName + " holds another game (" + otherId + "), not " + gameName + " ("
          + titleId + "). Pick " + gameName + "'s file, or add it with Add game.";
    }
    return null;
  }

  /** Whether the game's file is expected on disk but is no longer there. */
  static boolean gone(boolean exists, boolean visible) {
    // A missing file counts as gone only when the app could see it there; otherwise absence is
    // not reported.
    return visible && !exists;
  }

  /** The pack folder to use instead of packDir, or null when packDir
   *  stays as it is. */
  static String packFix(String packDir, boolean onList,
      String home, String appPack) {
    if (onList) {
      return null;
    }
    // Order: a listed game keeps packDir, then a differing home wins, then appPack unless it
    // already equals packDir. For packDir "a", home null, appPack "b", the result is "b".
    if (home != null && !home.equals(packDir)) {
      return home;
    }
    return appPack.equals(packDir) ? null : appPack;
  }

  /** The message for a save folder that is gone. */
  static String saveGoneText(String saveFolder) {
    return "The save folder " + saveFolder + " is gone. Use the app's save, or pick the folder again.";
  }

  /** First position of dir in list, or -1. */
  static <T extends GameList.View> int index(List<T> list, String dir) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).gameDir().equals(dir)) {
        return i;
      }
    }
    return -1;
  }

  /** Like gone, but only when there is a save folder at all. */
  static boolean saveGone(String saveDir,
      boolean found, boolean expected) {
    // A null saveDir is never reported gone.
    return saveDir != null && gone(found, expected);
  }
}
