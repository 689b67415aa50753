package dev.daltavik.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Entry point for external frontends. A game is named by a title id, a file path or a content URI;
 * a game that is ready is started right away, anything else goes to the Home screen or ends in an
 * error dialog. The activity shows nothing itself and finishes once it has handed over.
 */
public final class FrontendLaunch extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated activity has already handed the game over once, so it only finishes here
        // instead of starting the game a second time.
        if (saved != null) {
            finish();
            return;
        }
        Intent in = getIntent();
        String frontendTitle = Frontend.titleId(in.getStringExtra("title_id"));
        // A remembered picked game is looked up only when no title id came with the intent.
        Game picked = frontendTitle == null ? pickedGame(in) : null;

        if (picked != null) {
            byGame(picked);
            return;
        }

        // Without all-files access only a game copied into the app's own storage can be started.
        if (!Environment.isExternalStorageManager()
                && !copiedId(frontendTitle)) {
            Toast.makeText(this, Tx.s(R.string.err_turn_on_all_files_access, getString(R.string.app_name)),
                    Toast.LENGTH_LONG).show();
            home(null);
            return;
        }
        if (frontendTitle != null) {
            byTitleId(frontendTitle);
            return;
        }
        String path = pathOf(in);
        if (path == null) {
            fail(in.getData() != null
                    ? Tx.s(R.string.err_the_frontend_sent) + in.getData() + Tx.s(R.string.err_which_is_not_a_file)
                    : Tx.s(R.string.err_the_frontend_sent_no_game));
            return;
        }
        File game = new File(Frontend.normal(path));
        if (Nup.wrongCase(game)) {
            fail(game.getName() + Tx.s(R.string.err_rename_it_so_that_its));
            return;
        }
        if (!game.exists()) {
            fail(game + Tx.s(R.string.err_is_not_there_the_frontend) + path + ").");
            return;
        }
        if (!game.canRead()) {
            fail(game + Tx.s(R.string.err_cannot_be_read_check_that));
            return;
        }

        // Reading the game and its pack touches storage, so it runs off the main thread.
        new Thread(() -> {
            String id;
            String err = null;
            try { id = Pack.playableIdOf(game); }
            catch (IOException e) { id = null; err = GpuDriver.why(e); }
            Game hit = err == null ? ready(game, id) : null;
            // err is assigned in the catch, so it is not effectively final; this copy lets the UI
            // lambda capture it.
            String failure = err;
            runOnUiThread(() -> {
                // The activity may have finished while the worker ran, so nothing is started or
                // shown then.
                if (isFinishing()) return;
                // A read error wins over a match, and no match falls back to Home with the file.
                if (failure != null) fail(failure);
                else if (hit != null) play(hit);
                else home(game);
            });
        }, "nx-frontend").start();
    }

    /**
     * The remembered picked game the intent refers to, by its content URI or by file name, or null.
     * A readable file with all-files access is left to the normal path.
     */
    private Game pickedGame(Intent in) {
        Uri givenUri = in.getData();
        if (givenUri != null && "content".equalsIgnoreCase(givenUri.getScheme())) {
            for (Game g : Game.load(this)) {
                // The given URI must equal the remembered picked URI as a string; any difference
                // in form means no match.
                if (givenUri.toString().equals(PickedNup.uriOf(this, new File(g.gameDir))))
                    return g;
            }
        }
        String path = pathOf(in);
        // A content URI with no usable path is matched by its last segment, taken as a file name.
        if (path == null && givenUri != null) path = givenUri.getLastPathSegment();
        if (path == null) return null;
        File given = new File(Frontend.normal(path));
        // A file that can be read with all-files access goes through the normal path, so null is
        // returned.
        if (!Environment.isExternalStorageManager() || !given.canRead()) {
            return PickedNup.byName(this, given.getName());
        }
        return null;
    }

    /** Whether a remembered game with this title id lies in the app's own storage. */
    private boolean copiedId(String id) {
        if (id == null) return false;
        for (Game g : Game.load(this)) {
            if (g.titleId.equalsIgnoreCase(id) && CopyPlan.inApp(AppStorage.root(this), g.gameDir)) return true;
        }
        return false;
    }

    /** The game path the frontend sent, from a file or content URI or the "game" extra. */
    private String pathOf(Intent in) {
        Uri data = in.getData();
        if (data != null) {
            if ("file".equalsIgnoreCase(data.getScheme())) return Frontend.fileUri(data.toString());
            if ("content".equalsIgnoreCase(data.getScheme())) {
                // Document path first, then a path embedded in the URI if that file exists.
                String p = PathUtil.documentToPath(data);
                if (p != null) return p;
                p = Frontend.embeddedPath(data.getPath());
                // A path embedded in the URI counts only if that file exists; otherwise the caller
                // shows an error.
                return p != null && new File(Frontend.normal(p)).exists() ? p : null;
            }
            return null;
        }
        String extra = in.getStringExtra("game");
        // Only an absolute path is accepted from the extra; anything else counts as no path.
        return extra != null && extra.startsWith("/") ? extra : null;
    }

    /**
     * The game entry to play, remembered or newly recorded, when the pack matches the game and
     * every check passes; null sends the game to the Home screen instead.
     */
    private Game ready(File game, String id) {
        // A non-null result means something the game needs is missing, which leads to Home.
        if (Profile.missing(id, "This game") != null) return null;
        List<Game> all = Game.load(this);
        List<Integer> hit = GameList.matches(all, id, game.getPath(), Game.key(game.getPath(), id), Game::key);
        // Only the first matching remembered entry is used, and its pack is preferred over looking
        // one up.
        Game remembered = hit.isEmpty() ? null : all.get(hit.get(0));
        File pack = remembered != null ? new File(remembered.packDir) : Folders.packFor(this, game, id);
        // While saves for this title are busy, the game goes to Home instead of starting.
        if (pack == null || SaveUi.busy(id)) return null;
        Pack p;
        try {
            p = Pack.read(pack);
            // A pack made for another title never launches this game.
            if (!p.titleId.equalsIgnoreCase(id)) return null;
            // These game files are checked with romfsPath, all others with romfs.
            if (Nup.isNup(game)) {
                if (p.romfsPath(game) == null) return null;
            } else if (p.romfs(game) == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        if (PackCheck.blocking(this, p, game) != null) return null;
        if (Pack.libraryBlock(pack, id, Prefs.layerEnv(this, id)) != null) return null;
        // A new entry is recorded and takes the title id as its name when the pack has no name.
        return remembered != null ? remembered
                : Game.put(this, new Game(id, p.name.isEmpty() ? id : p.name, game.getPath(), pack.getPath()));
    }

    /** Starts the first remembered game with this title id, or reports that there is none. */
    private void byTitleId(String id) {
        // The title id is compared without case, and the first entry in stored order wins.
        for (Game g : Game.load(this)) {
            if (!g.titleId.equalsIgnoreCase(id)) continue;
            byGame(g);
            return;
        }
        fail(Tx.s(R.string.err_no_game_with_title_id) + id + Tx.s(R.string.err_is_on_home_add_it)
                + getString(R.string.app_name) + " first, or send the game's file instead.");
    }

    /** Plays a remembered game if it is still ready, else opens Home with its file. */
    private void byGame(Game game) {
        File file = new File(game.gameDir);
        new Thread(() -> {
            // A picked game whose file has a problem goes to Home without the other checks.
            boolean dead = PickedNup.is(this, game.gameDir)
                    && PickedNup.problem(this, file) != null;
            Game ok = dead ? null : ready(file, game.titleId);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (ok != null) play(ok);
                else home(file);
            });
        }, "nx-frontend").start();
    }

    private void play(Game g) {
        // The game starts in a new task on the main display, and this activity finishes right
        // after.
        DisplayLaunch.startOnMainDisplay(this, new Intent(this, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title_id", g.titleId)
                .putExtra("name", g.name)
                .putExtra("game", g.gameDir)
                .putExtra("pack", g.packDir)
                .putExtra("frontend", true));
        finish();
    }

    /** Opens the Home screen, passing the game file along when there is one. */
    private void home(File game) {
        Intent in = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (game != null) in.putExtra("frontend_game", game.getPath());
        DisplayLaunch.startOnMainDisplay(this, in);
        finish();
    }

    private void fail(String message) {
        // The activity stays until the dialog is dismissed, so the error remains visible.
        new PadFocus.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(Tx.s(R.string.err_cannot_start_the_game))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(d -> finish())
                .show();
    }
}
