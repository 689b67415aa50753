/*
 * Plays short interface sounds through one lazily built static SoundPool that holds a tick sound
 * and a select sound. init loads either a user-chosen file for both, or two tones it synthesizes
 * as WAV files in the cache directory. tick and select check a preference first; play runs init on
 * demand and skips until a load has completed. pick copies a user file under a size cap, and
 * reload rebuilds the pool so the change takes effect.
 */
package dev.daltavik.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class UiSound {
  private static SoundPool pool;
  private static int tick;
  private static int select;
  private static boolean loaded;
  private static long lastTick;

  private UiSound() {}

  static File custom(Context context) {
    return new File(context.getFilesDir(), "ui_sound");
  }

  static synchronized void init(Context context) {
    if (pool != null) return;
    pool =
        new SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            .build();
    // Any finished load sets loaded, whatever its status, so playback starts once the first sound
    // is ready.
    pool.setOnLoadCompleteListener((p, id, status) -> loaded = true);
    try {
      File user = custom(context);
      if (user.isFile()) {
        tick = select = pool.load(user.getPath(), 1);
      } else {
        tick = pool.load(wav(context, "ui_tick.wav", new int[] {1500}, new int[] {28}, 0.35f), 1);
        select =
            pool.load(wav(context, "ui_select.wav", new int[] {660, 990}, new int[] {55, 85}, 0.5f), 1);
      }
    } catch (IOException e) {
      // On failure the sound ids are not assigned; play skips an id of 0, which is their initial
      // value.
      Log.w("daltavik", "ui sound: " + e.getMessage());
    }
  }

  static synchronized void reload(Context context) {
    if (pool != null) {
      pool.release();
      pool = null;
      loaded = false;
    }
    init(context);
  }

  static void tick(Context context) {
    if (!Prefs.uiSounds(context)) return;
    long now = SystemClock.uptimeMillis();
    // A tick within 60 ms of the last played one is dropped, so rapid calls do not stack sounds.
    if (now - lastTick < 60) return;
    lastTick = now;
    play(context, tick, 0.6f);
  }

  static void select(Context context) {
    if (!Prefs.uiSounds(context)) return;
    play(context, select, 1.0f);
  }

  private static void play(Context context, int id, float volume) {
    init(context);
    if (loaded && id != 0) pool.play(id, volume, volume, 1, 0, 1f);
  }

  static boolean pick(Context context, Uri source) {
    File temp = new File(context.getFilesDir(), "ui_sound.tmp");
    try (InputStream in = context.getContentResolver().openInputStream(source);
        FileOutputStream out = new FileOutputStream(temp)) {
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      int read;
      while ((read = in.read(buffer)) > 0) {
        total += read;
        // Input over 2,000,000 bytes is refused, and the partial temp file is removed.
        if (total > 2_000_000) {
          temp.delete();
          return false;
        }
        out.write(buffer, 0, read);
      }
    } catch (IOException | RuntimeException ignored) {
      temp.delete();
      return false;
    }
    File target = custom(context);
    if (target.exists()) target.delete();
    // Copying to a temp file first keeps the old custom sound until the whole new file has been
    // read.
    boolean ok = temp.renameTo(target);
    if (ok) reload(context);
    return ok;
  }

  static void clearCustom(Context context) {
    custom(context).delete();
    reload(context);
  }

  private static String wav(
      Context context, String name, int[] freqs, int[] millis, float volume) throws IOException {
    File file = new File(context.getCacheDir(), name);
    if (file.isFile()) return file.getPath();
    final int rate = 22050;
    ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    for (int i = 0; i < freqs.length; i++) {
      // Each tone lasts millis[i] ms at 22050 samples per second, so 28 ms gives 22050 * 28 / 1000
      // = 617 samples.
      int n = rate * millis[i] / 1000;
      for (int s = 0; s < n; s++) {
        // A quadratic fade from 1 to 0 across the tone, multiplied by a linear ramp-up over the
        // first 40 samples.
        double env = Math.pow(1.0 - (double) s / n, 2) * Math.min(1.0, s / 40.0);
        short value = (short) (Math.sin(freqs[i] * (2 * Math.PI) * s / rate) * env * volume * 32767);
        // Samples are 16-bit little-endian, low byte first, as the header declares.
        pcm.write(value & 0xff);
        pcm.write((value >> 8) & 0xff);
      }
    }
    byte[] data = pcm.toByteArray();
    try (FileOutputStream out = new FileOutputStream(file)) {
      ByteBuffer header =
          ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
      // Standard 44-byte WAV header: RIFF size 36 plus the data length, a 16-byte fmt chunk for
      // PCM format 1, mono, the sample rate, byte rate rate * 2, block align 2 and 16 bits, then
      // the data length.
      header.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes())
          .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
          .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data.length);
      out.write(header.array());
      out.write(data);
    }
    return file.getPath();
  }
}
