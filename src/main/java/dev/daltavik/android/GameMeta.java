package dev.daltavik.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

// Display metadata for a game card -- icon, publisher, version -- read off a control
// folder's control.nacp or out of a Nup archive. Best-effort: a game without it simply
// keeps the plain card.
final class GameMeta {

    final Bitmap icon;       // null when no usable icon was found
    final String version;    // null when absent
    final String publisher;  // null when absent

    private GameMeta(Bitmap icon, String version, String publisher) {
        this.icon = icon;
        this.version = version;
        this.publisher = publisher;
    }

    // "version · publisher", whichever parts exist; null when neither does.
    String line() {
        // For example, "1.2.0 · Acme"; with only one part present there is no separator.
        String text = (version == null ? "" : version)
            + (version != null && publisher != null ? " \u00B7 " : "")
            + (publisher == null ? "" : publisher);
        return text.isEmpty() ? null : text;
    }

    // Results are memoized (LRU, 16 entries) per control.nacp path+size+mtime+phone language,
    // or per archive source key; results -- including "nothing found" -- are cached, only
    // archive read failures aren't, so those get retried on the next bind.
    private static final Map<String, GameMeta> cache = new LinkedHashMap<String, GameMeta>(16, 0.75f, true) {
        // The access-order map (true) makes reads refresh recency. Beyond 16 entries the least
        // recently used one is evicted.
        @Override protected boolean removeEldestEntry(Map.Entry<String, GameMeta> eldest) {
            return size() > 16;
        }
    };

    private static final Handler main = new Handler(Looper.getMainLooper());

    // Reads in the background and delivers a non-null result on the main thread.
    static void load(File gameDir, Consumer<GameMeta> onLoaded) {
        loadControl(gameDir, null, onLoaded);
    }

    // Like load, but reads the metadata from the given control folder when it is non-null.
    static void loadControl(File gameDir, File control, Consumer<GameMeta> onLoaded) {
        // Nup is checked first, so a directory that is a Nup or Nup-picked goes down the archive
        // path.
        boolean nup = Nup.isNup(gameDir) || Nup.picked(gameDir);
        if (!nup && (control != null || gameDir.isDirectory())) {
            new Thread(() -> {
                GameMeta meta = readFolder(control != null ? control : DumpLayout.controlDir(gameDir));
                // A null result means the callback is never invoked.
                if (meta != null) main.post(() -> onLoaded.accept(meta));
            }, "nx-game-meta").start();
            return;
        }
        // Neither a Nup nor a directory, with no control folder: no thread is started and no
        // callback is made.
        if (!nup) return;
        new Thread(() -> {
            GameMeta meta;
            if (control != null) {
                meta = readFolder(control);
            } else {
                meta = read(gameDir);
            }
            if (meta != null) main.post(() -> onLoaded.accept(meta));
        }, "nx-game-meta").start();
    }

    private static GameMeta readFolder(File ctrl) {
        if (ctrl == null) return null;
        File nacpFile = new File(ctrl, "control.nacp");
        // Size and mtime in the key make a rewritten control.nacp miss the cache. The language is
        // included because the read depends on it.
        String key = nacpFile.getAbsolutePath() + ":" + nacpFile.length() + ":" + nacpFile.lastModified() + ":" + Nacp.phoneLanguage();
        synchronized (cache) {
            // containsKey is needed because null ("nothing found") is cached and get alone can't
            // tell it from a miss.
            if (cache.containsKey(key)) return cache.get(key);
        }
        // The read runs outside the lock, so two threads may parse the same key; the last put
        // wins.
        GameMeta meta = null;
        Nacp.Control control = Nacp.read(ctrl, Nacp.phoneLanguage());
        if (control != null) {
            Bitmap icon = control.icon == null ? null
                : BitmapFactory.decodeByteArray(control.icon, 0, control.icon.length);
            if (icon != null || control.version != null || control.publisher != null) {
                meta = new GameMeta(icon, control.version, control.publisher);
            }
        }
        synchronized (cache) {
            cache.put(key, meta);
        }
        return meta;
    }

    private static GameMeta read(File nup) {
        try {
            String key;
            // The source is opened only to get its key and is closed before peek reads the
            // archive.
            try (Nup.Source source = Nup.source(nup)) {
                key = source.key;
            }
            synchronized (cache) {
                if (cache.containsKey(key)) return cache.get(key);
            }
            GameMeta meta = null;
            Nup.Meta fields = Nup.peek(nup).gameMeta();
            Bitmap icon = fields.icon == null ? null
                : BitmapFactory.decodeByteArray(fields.icon, 0, fields.icon.length);
            if (icon != null || fields.version != null || fields.publisher != null) {
                meta = new GameMeta(icon, fields.version, fields.publisher);
            }
            synchronized (cache) {
                cache.put(key, meta);
            }
            return meta;
        } catch (IOException | RuntimeException ignored) {
            return null;      // skip the card, retried next bind
        }
    }

}
