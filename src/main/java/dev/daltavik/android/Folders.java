package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * The game's folders: the game itself, the pack it plays from and the
 * folder its saves live in, each either picked by the user or the default.
 */
final class Folders {
    /**
     * Request codes handed to pickFolder and matched again in activityResult; the two must stay
     * distinct.
     */
    static final int PICK_PACK = 20;
    static final int PICK_SAVE = 21;    // a save folder, picked

    /**
     * Set before a folder pick starts and read when its result comes back, so the result is
     * checked against and stored for the right game. Null means a pick made outside any game's
     * sheet.
     */
    private static Game current;        // which game that is about

    private Folders() {}

    /** The game's pack, where the user pointed at it. */
    static String pickedPack(Context c, String titleId)
    {
        // A pick stored under this title's own key wins over the shared one below.
        String picked = Prefs.folder(c, "pack_" + titleId);
        if (picked != null)
            return picked;
        // The single pack pick for all games counts only when it
        // belongs to THIS game.
        String old = Prefs.folder(c, "pack");
        if (old != null) {
            try {
                // An old pick that no longer reads as a pack throws here and counts as no pick.
                if (Pack.read(new java.io.File(old)).titleId.equals(titleId))
                    return old;
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    static void pickedPack(Context c, String titleId, String path)
    {
        Prefs.folder(c, "pack_" + titleId, path);
    }

    /**
     * The pack this game plays from, or null when there is none to use.
     * A pick counts only when it is a pack of this game; the search
     * comes first, then the pick, then the old default.
     */
    static File packFor(Context c, File gameDir, String titleId)
    {
        String picked = pickedPack(c, titleId);
        // A pick that does not read as a pack of this title is not handed to the search, so it can
        // never be chosen.
        File pickedDir = picked != null && isPackOf(new File(picked), titleId)
                ? new File(picked) : null;
        PackFind.Found f = find(c, pickedDir, gameDir, titleId);
        // Search result first, then the checked pick, then the old default; null only when all
        // three come up empty.
        return f != null ? f.dir
                : pickedDir != null ? pickedDir
                        : oldDefault(c, gameDir, titleId);
    }

    /**
     * Find a game's pack again when its pack folder is gone. Returns the
     * game with the new pack folder (and stores it), or the game as it
     * was when there is nothing to fix.
     */
    static Game repack(Context c, Game g)
    {
        java.io.File pack = new java.io.File(g.packDir);
        // A readable pack.tsv means the pack folder is still there, so there is nothing to repair.
        if (new java.io.File(pack, "pack.tsv").isFile())
            return g;
        // Without all-files access, only packs inside the app's own storage are repaired; any
        // other pack is left as it is.
        if (!Environment.isExternalStorageManager()
                && !CopyPlan.inApp(AppStorage.root(c), g.packDir))
            return g;
        // A pick whose folder no longer exists is forgotten.
        String picked = Prefs.folder(c, "pack_" + g.titleId);
        // Only a pick whose path is entirely gone is dropped; a folder that exists but is no
        // longer a pack stays stored.
        if (picked != null && !new java.io.File(picked).exists())
            pickedPack(c, g.titleId, null);
        java.io.File home = packFor(c, new java.io.File(g.gameDir),
                g.titleId);
        // The found pack is offered only when it really is a pack of this title; otherwise null
        // goes in its place.
        String fixed = GameFile.packFix(g.packDir, false,
                home != null && isPackOf(home, g.titleId) ? home.getPath() : null,
                AppStorage.pack(c, g.titleId).getPath());
        if (fixed == null)
            return g;
        Log.i("daltavik",
                g.titleId + ": the pack folder " + g.packDir
                        + " is gone; using " + fixed);
        Game renewed = new Game(g.titleId, g.name, g.gameDir, fixed, g.used);
        // Load, change and save the game list under one lock so two writers holding it cannot lose
        // each other's change.
        synchronized (Game.class)
        {
            List<Game> games = Game.load(c);
            int at = GameFile.index(games, g.gameDir);
            // Rewrite only when the stored entry still points at the pack folder that was found
            // missing; a change made in between is kept. The stored "used" value is kept, not the
            // one from g.
            if (at >= 0 && games.get(at).packDir.equals(g.packDir))
            {
                games.set(at, new Game(g.titleId, g.name, g.gameDir,
                        fixed, games.get(at).used));
                Game.save(c, games);
            }
        }
        // The repaired game is returned even when the stored list was not rewritten.
        return renewed;
    }

    /**
     * The picked save folder when it is gone, or null. Say so, rather
     * than fail the launch on an empty path.
     */
    static java.io.File goneSave(Context c, Game g)
    {
        String picked = Prefs.folder(c, "save_" + g.titleId);
        // Without all-files access, only a pick inside the app's storage is checked.
        boolean allowed = Environment.isExternalStorageManager()
                || picked != null && CopyPlan.inApp(AppStorage.root(c), picked);
        return GameFile.saveGone(picked, picked != null && new java.io.File(picked).isDirectory(),
                allowed) ? new java.io.File(picked) : null;
    }

    static void saveGoneDialog(MainActivity a, Game g, java.io.File gone)
    {
        Ui.explain(a, Tx.s(R.string.prepare_save_folder_gone),
                        GameFile.saveGoneText(
                                gone.getName()),
                gone.getPath())
                .setPositiveButton(Tx.s(R.string.prepare_use_the_app_s_save),
                        (dm, w) -> {
                            // Dropping the pick sends the next launch back to the default save
                            // folder.
                            Prefs.folder(a, "save_" + g.titleId, null);
                            a.refresh();
                        })
                .setNeutralButton(Tx.s(R.string.prepare_pick_the_folder),
                        (dm, w) -> {
                            // The pick result is stored for this game, whatever sheet was open
                            // before.
                            current = g;
                            a.pickFolder(PICK_SAVE, Tx.s(R.string.prepare_pick_folder_for_save, g.name));
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /**
     * The one search for every place that asks where the pack of a game
     * is: packFor and defaultPack both go through here.
     */
    static PackFind.Found find(Context c,
            java.io.File picked, java.io.File gameDir, String titleId)
    {
        // Picked is null when the caller wants the default and a pick must be ignored.
        return PackFind.best(PackFind.candidates(picked,
                AppStorage.pack(c, titleId), gameDir, titleId,
                PackFind.volumeRoot(gameDir)), titleId,
                Pack.isDump(gameDir), p -> PackCheck.blocking(
                        c, p, gameDir),
                ShaderLibs.layerCovers(titleId,
                        Prefs.layerEnv(c, titleId)));
    }

    static File defaultPack(Context c, File gameDir, String titleId)
    {
        // Any pick is ignored here; this is the pack a reset falls back to.
        PackFind.Found f = find(c, null, gameDir, titleId);
        return f != null ? f.dir : oldDefault(c, gameDir, titleId);
    }

    private static java.io.File oldDefault(Context c, java.io.File gameDir,
            String titleId)
    {
        // A pack already built into the app's space, else one found
        // beside the game.
        java.io.File mine = AppStorage.pack(c, titleId);
        // The app's own pack is used only once it reads as a pack of this title.
        if (isPackOf(mine, titleId))
            return mine;
        return Pack.find(gameDir, titleId);
    }

    private static boolean isPackOf(java.io.File dir, String titleId)
    {
        try {
            return Pack.read(dir).titleId.equals(titleId);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Where a game's saves live right now -- what the next launch is
     * pointed at. A folder picked wins; otherwise the old default while
     * it still needs migrating, else the copy inside the app.
     */
    static File save(Context c, Game g)
    {
        if (g == null)
            return null;
        String picked = Prefs.folder(c, "save_" + g.titleId);
        if (picked != null)
            return new java.io.File(picked);
        File mine = AppStorage.save(c, g.titleId);
        File older = Prefs.oldSaveDefault(new File(g.gameDir), g.titleId);
        boolean copied = Prefs.migratedFrom(c, g.titleId) != null;
        // The old default is used until a migration has been recorded for the title and only while
        // a migration is still needed. After that, always the app's own folder.
        return !copied && SaveMigrate.needed(older, mine) ? older : mine;
    }

    static File userSave(Context c, Game g)
    {
        return Users.activeSave(c, save(c, g));
    }

    /** Which wording describes the state of the default save folder. */
    static String saveState(Context c, Game g, java.io.File save)
    {
        java.io.File mine = AppStorage.save(c, g.titleId);
        // Any folder other than the app's own gets the wording that names the app folder as the
        // later default.
        if (!SaveStore.same(save, mine))
            return Tx.s(R.string.prepare_save_default_earlier, mine.toString());
        String older = Prefs.migratedFrom(c, g.titleId);
        return Tx.s(older != null ? R.string.prepare_save_default_in_app_copied : R.string.prepare_save_default_in_app,
                older) + (SaveUi.exports(c, g) ? " " + Tx.s(R.string.prepare_backup_makes_zip) : " " + Tx.s(R.string.prepare_backup_puts_copies,
                SaveUi.backups(g).toString()));
    }

    static void dialog(MainActivity a)
    {
        List<Game> games = Game.load(a);
        if (games.isEmpty())
        {
            a.error(Tx.s(R.string.prepare_no_games_yet_add_game));
            return;
        }
        // A single game opens its sheet directly, without asking which game.
        if (games.size() == 1)
        {
            dialog(a, games.get(0));
            return;
        }
        String[] names = new String[games.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = games.get(i).name + "  (" + games.get(i).titleId + ")";
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.prepare_folders_of_which_game))
                .setItems(names, (dm, w) -> dialog(a, games.get(w)))
                .setNegativeButton(Tx.s(R.string.common_cancel), null).show();
    }

    /** The game as it is stored now, or g when it is not listed. */
    private static Game stored(MainActivity a, Game g)
    {
        for (Game e : Game.load(a)) if (e.gameDir.equals(g.gameDir)) return e;
        return g;
    }

    /** The sheet: game, pack and save. */
    static void dialog(MainActivity a, Game g)
    {
        current = g;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        // The row callbacks are built before the dialog exists. The slot is filled at the end of
        // this method, before any button can be tapped.
        final AlertDialog[] sheet = new AlertDialog[1];

        // This is the stored pick, not g.packDir. It only decides the "picked" label and whether a
        // reset is offered.
        String pack = pickedPack(a, g.titleId);
        String state = Pack.libraryProblem(new File(g.packDir), g.titleId);
        // The leading newline puts the library state on its own line below the path.
        state = "\n" + (state == null ? "Shader library 19662e4c4a25: present."
                : state + (Pack.shadersOnDemand(new File(g.packDir), g.titleId,
                        Prefs.layerEnv(a, g.titleId))
                        ? " The game plays anyway and builds its shaders as you play."
                        : ""));

        java.io.File save = save(a, g);
        row(a, box, Nup.isNup(new java.io.File(g.gameDir))
                        ? "Game (.nup file)" : "Game folder",
                g.gameDir, Tx.s(R.string.prepare_pick), v -> {
                    sheet[0].dismiss();
                    a.addGame();
                }, null, null);
        boolean inApp = SaveStore.inside(new File(g.packDir),
                AppStorage.packs(a));
        row(a, box, Tx.s(R.string.prepare_pack_and_shader_folder_pack), g.packDir
                        + (pack != null ? Tx.s(R.string.prepare_picked_paren) : inApp ? Tx.s(R.string.prepare_default_in_app_paren) : Tx.s(R.string.prepare_default_beside_game_paren))
                        + state,
                Tx.s(R.string.prepare_pick), v -> {
                    sheet[0].dismiss();
                    a.pickFolder(PICK_PACK,
                            Tx.s(R.string.common_pick_the_pack_folder_the));
                },
                // Reset to the default only once there is a pick.
                pack == null ? null : Tx.s(R.string.home_default), v -> {
        sheet[0].dismiss();
        pickedPack(a, g.titleId, null);
        // The shared old pick is cleared too when it is the same folder. Otherwise pickedPack
        // would keep returning it for this title.
        if (pack.equals(Prefs.folder(a, "pack")))
            Prefs.folder(a, "pack", null);
        // When no default pack is found, the game keeps its current pack folder.
        java.io.File home = defaultPack(a, new java.io.File(g.gameDir), g.titleId);
        if (home != null)
            setPack(a, g.titleId, home);
        // Reopen the sheet with the game as stored now, so it shows the new pack folder.
        dialog(a, stored(a, g));
    });
        boolean mine = Prefs.folder(a, "save_" + g.titleId) != null;
        row(a, box, Tx.s(R.string.prepare_save_folder), save.getPath()
                        + (mine ? Tx.s(R.string.prepare_picked_paren) : saveState(a, g, save)),
                Tx.s(R.string.prepare_pick), v -> {
                    sheet[0].dismiss();
                    a.pickFolder(PICK_SAVE, Tx.s(R.string.prepare_pick_folder_for_save, g.name));
                },
                mine ? Tx.s(R.string.home_default) : null, v -> {
        sheet[0].dismiss();
        // Only the pick is dropped; the saves themselves stay where they are.
        Prefs.folder(a, "save_" + g.titleId, null);
        dialog(a, g);
    });
        Ui.add(box, Ui.small(a,
                Tx.s(R.string.prepare_these_are_kept_when_the)), 16);

        // Assigned before any click can reach the callbacks above, since clicks only come after
        // show.
        sheet[0] = Ui.sheet(a, Tx.s(R.string.game_title_for, Tx.s(R.string.common_folders), g.name), box)
                .setPositiveButton(Tx.s(R.string.common_done), null).show();
    }

    /** One line of the sheet: a path, the button acting on it, and
     *  a secondary action (reset to default) when there is one. */
    private static void row(MainActivity a, LinearLayout box, String head,
                            String path, String act, View.OnClickListener on,
                            String second, View.OnClickListener onSecond)
    {
        LinearLayout r = Ui.inner(a, R.color.bn_tint);
        r.addView(Ui.text(a, head, 16, R.color.bn_text, 700));
        TextView pathLine = Ui.small(a, path);
        // Selectable so the path can be copied out of the sheet.
        pathLine.setTextIsSelectable(true);
        Ui.add(r, pathLine, 4);
        LinearLayout acts = Ui.row(a);
        acts.addView(Ui.button(a, act, Ui.Kind.PRIMARY, on));
        if (second != null)
        {
            LinearLayout.LayoutParams s = Ui.wrap();
            s.setMarginStart(Ui.dp(a, 10));
            acts.addView(Ui.button(a, second, Ui.Kind.QUIET, onSecond), s);
        }
        Ui.add(r, acts, 10);
        Ui.add(box, r, 12);
    }

    /**
     * Every listed game with this title id gets the new pack, not only the one whose sheet is
     * open.
     */
    static void setPack(MainActivity a, String titleId, File pack)
    {
        List<Game> games = Game.load(a);
        for (int i = 0; i < games.size(); i++)
        {
            Game e = games.get(i);
            if (e.titleId.equals(titleId))
                games.set(i, new Game(e.titleId, e.name, e.gameDir, pack.getPath(), e.used));
        }
        Game.save(a, games);
        a.refresh();
    }

    /** A pack pick from outside a game's sheet: no game is current then. */
    static void pickPack(MainActivity a)
    {
        // With no game current, packPicked accepts a pack of any title and reopens no sheet
        // afterwards.
        current = null;
        a.pickFolder(PICK_PACK, Tx.s(R.string.common_pick_the_pack_folder_the));
    }

    /**
     * True when the request code was one of ours and has been handled.
     */
    static boolean activityResult(MainActivity a, int req, File dir)
    {
        if (req == PICK_PACK)
        {
            packPicked(a, dir);
            return true;
        }
        if (req == PICK_SAVE)
        {
            savePicked(a, dir);
            return true;
        }
        return false;
    }

    private static void packPicked(MainActivity a, File dir)
    {
        Pack pack;
        try {
            pack = Pack.read(dir);
        } catch (IOException e) {
            a.error(Tx.s(R.string.err_not_a_pack_folder, e.getMessage()));
            return;
        }
        String problem = Profile.missing(pack.titleId, pack.name);
        if (problem != null)
        {
            a.error(problem);
            return;
        }
        // A pack is built for one title; another game's pack is refused.
        Game current = Folders.current;
        if (current != null && !pack.titleId.equals(current.titleId))
        {
            a.error(Tx.s(R.string.err_pack_is_for_other, pack.titleId,
                    current.name, current.titleId));
            return;
        }

        // Stored under the pack's own title id. When a game is current, that id equals the game's
        // id after the check above.
        pickedPack(a, pack.titleId, dir.getPath());
        setPack(a, pack.titleId, dir);
        String state = Pack.libraryProblem(dir, pack.titleId);
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.prepare_pack_folder_set))
                .setMessage(dir + "\n\n" + (state != null ? Pack.shadersOnDemand(dir, pack.titleId, Prefs.layerEnv(a, pack.titleId))
                ? ShaderState.onDemandNote(current == null || Pack.isDump(new java.io.File(current.gameDir))) : state : Tx.s(R.string.prepare_has_this_apps_library, "19662e4c4a25")))
                .setPositiveButton(android.R.string.ok, (dm, w) -> {
                    if (current != null)
                        dialog(a, stored(a, current));
                })
                .show();
    }

    private static void savePicked(MainActivity a, File dir)
    {
        Game g = Folders.current;
        // A save pick with no game to attach it to is dropped.
        if (g == null)
            return;
        String key = "save_" + g.titleId;
        // The copy is only offered when the new folder is empty and the
        // current one holds something.
        File old = save(a, g);
        // The same folder as now changes nothing; just show the sheet again.
        if (old != null && old.getAbsolutePath().equals(dir.getAbsolutePath()))
        {
            dialog(a, g);
            return;
        }
        // A copy is offered only when the target is empty and the current folder holds something.
        // In every other case the pick is stored directly.
        if (!isEmpty(dir) || old == null || isEmpty(old))
        {
            Prefs.folder(a, key, dir.getPath());
            dialog(a, g);
            return;
        }
        new PadFocus.Builder(a)
                .setTitle(Tx.s(R.string.prepare_copy_the_save))
                .setMessage(Tx.s(R.string.prepare_copy_save_question, old.toString(),
                        dir.toString()))
                .setPositiveButton(Tx.s(R.string.prepare_copy_and_use), (dm, w) -> {
                    // Copy off the main thread.
                    new Thread(() -> {
                        String err;
                        try {
                            copyTree(old, dir);
                            err = null;
                        } catch (java.io.IOException | RuntimeException ioe) {
                            err = ioe.getMessage();
                        }
                        final String fail = err;
                        // The error, the stored pick and the sheet are all handled back on the UI
                        // thread.
                        a.runOnUiThread(() -> {
                            if (fail != null)
                                a.error(Tx.s(R.string.err_copy_failed_save_unchanged, fail));
                            else
                            {
                                Prefs.folder(a, key, dir.getPath());
                                dialog(a, g);
                            }
                        });
                    }, "nx-save-copy").start();
                })
                .setNeutralButton(Tx.s(R.string.prepare_use_it_empty), (dm, w) -> {
                    // Nothing is copied; the old saves stay in the old folder.
                    Prefs.folder(a, key, dir.getPath());
                    dialog(a, g);
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    private static boolean isEmpty(File d)
    {
        // A folder that cannot be listed counts as empty.
        String[] kids = d.list();
        return kids == null || kids.length == 0;
    }

    /** Copy what the source holds into the target; files that already
     * exist at the target are kept as they are. */
    private static void copyTree(File src, File dst)
            throws java.io.IOException
    {
        if (src.isDirectory())
        {
            // An existing directory is reused; a failed mkdirs stops the whole copy with an
            // exception.
            if (!dst.isDirectory() && !dst.mkdirs())
                throw new java.io.IOException("cannot create " + dst);
            File[] kids = src.listFiles();
            if (kids != null)
                for (File k : kids)
                    copyTree(k, new File(dst, k.getName()));
        }
        else if (!dst.exists())
            Files.copy(src.toPath(), dst.toPath());
    }
}
