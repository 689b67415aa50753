package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** The font files the engine reads its in-game text from ($DM_FONT_DIR). */
final class GameFonts {

  private GameFonts() {
  }

  /** The file name of the base font in the font folder. */
  static final String STANDARD = "standard.ttf";

  /** The asset the base font is written from. */
  static final String ASSET = "fonts/NotoSans-Regular-subset.ttf";

  /** The file name of the extension font, and the asset it comes from. */
  static final String EXT = "nintendo_ext.ttf";
  static final String EXT_ASSET = "fonts/nintendo_ext.ttf";

  /** Writes an asset into the folder unless the file there already has
   *  those bytes. The write goes through a temporary file and a rename,
   *  so a half-written file is never left under the final name.
   *
   *  @return true when the file was written */
  static boolean place(File dir, String name, byte[] asset) throws IOException {
    // mkdirs can fail because another writer created the folder first,
    // so the folder is checked once more.
    if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
      throw new IOException("cannot create " + dir);
    }
    File target = new File(dir, name);
    // The length check comes first, so the file is read in full only when the lengths already
    // match.
    if (!target.isFile()
        || target.length() != asset.length
        || !Arrays.equals(Files.readAllBytes(target.toPath()), asset)) {
      // The staging file sits in the same folder, so the move replaces the target in one step.
      File staging = new File(dir, name + ".part");
      Files.write(staging.toPath(), asset);
      Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    return false;
  }

  /** The environment entry that points the engine at the font folder. */
  static String envLine(File dir) {
    return "DM_FONT_DIR=" + dir.getPath();
  }
}
