/*
 * Imports a picked image as the background. It reads the image size, chooses a power-of-two
 * downsampling factor, decodes the scaled bitmap and stores it as a JPEG in the file that
 * backgroundFile names.
 */
package dev.daltavik.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class UiLook {
  private UiLook() {}

  static File backgroundFile(Context context) {
    return new File(context.getFilesDir(), "ui_background.jpg");
  }

  static boolean pickBackground(Context context, Uri source) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream in = context.getContentResolver().openInputStream(source)) {
        BitmapFactory.decodeStream(in, null, bounds);
      }
      // A failed bounds decode leaves outWidth non-positive, so unreadable input returns false
      // before the full decode.
      if (bounds.outWidth <= 0) return false;
      // The factor doubles while the long side divided by twice the factor stays at or above 1920.
      // An 8000 px side goes 1, 2, 4 and stops, so it decodes at about 2000 px.
      int sample = 1;
      while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 1920) sample *= 2;

      BitmapFactory.Options opts = new BitmapFactory.Options();
      opts.inSampleSize = sample;
      Bitmap bitmap;
      try (InputStream in = context.getContentResolver().openInputStream(source)) {
        bitmap = BitmapFactory.decodeStream(in, null, opts);
      }
      if (bitmap == null) return false;

      try (FileOutputStream out = new FileOutputStream(backgroundFile(context))) {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
      }
      bitmap.recycle();
      return true;
    } catch (IOException | RuntimeException ignored) {
      return false;
    }
  }
}
