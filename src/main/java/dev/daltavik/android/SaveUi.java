/*
 * Runs the save backup, zip export, restore and import flows for one game at a time from the main
 * activity. Each entry point first calls ready, which checks file access, the busy set and whether
 * the game holds its save. Slow copying then goes through run: it claims the title in the shared
 * busy set, does the work on its own thread and hands the result back on the UI thread. The export
 * and import flows park the game in pendingFor, open a system picker and resume when the activity
 * passes the answer to documentResult. Restores and imports both end in confirm, which restores
 * only after a confirm tap and a fresh readiness check.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The save-keeping screens: backup, export as a zip, restore and import. Each long copy runs on
 * a background thread behind a waiting note, and a restore or import always passes one confirm
 * screen before anything is replaced.
 */
final class SaveUi {
    // Request codes for the document pickers.
    static final int PICK_IMPORT_ZIP = 30;
    /**
     * documentResult claims all three codes, so the activity's other requests must use different
     * values.
     */
    static final int PICK_IMPORT_DIR = 31;
    static final int CREATE_EXPORT = 32;

    /**
     * Holds the game a picker was opened for. backup and importPick set it just before starting a
     * picker, and documentResult reads and clears it once. A second picker started before the
     * first answers overwrites it.
     */
    private static Game pendingFor;
    // Titles busy with save work. Synchronized: the background thread removes the id while the
    // UI thread checks and adds it.
    private static final Set<String> busy = new HashSet<>();

    /**
     * Holds only static helpers and state, so it is never instantiated.
     */
    private SaveUi() {
    }

    /**
     * The slow part of a job. It runs off the UI thread, and its Object result is cast back by the
     * matching Done: a Backup, a Restored or the import root File.
     */
    interface Work {
        Object run() throws IOException;
    }

    /**
     * On success error is null. When the work threw, result is null and error holds the
     * exception's message, or the exception's name when it has no message.
     */
    interface Done {
        /**
         * Called on the UI thread after the title is released and the waiting note is dismissed.
         */
        void done(Object result, String error);
    }

    /**
     * Shares the class lock with take and give, so a check never sees the set halfway through a
     * change.
     */
    static synchronized boolean busy(String titleId) {
        return busy.contains(titleId);
    }

    /**
     * Set.add returns false when the id is already there, and that is how run refuses a second
     * start for the same title.
     */
    private static synchronized boolean take(String titleId) {
        return busy.add(titleId);
    }

    private static synchronized void give(String titleId) {
        busy.remove(titleId);
    }

    /**
     * True when SaveStore reports the game's save folder as in use. ready uses it to keep restores
     * and backups away from a save the running game holds.
     */
    static boolean gameRunning(Context context, Game game) {
        return SaveStore.inUse(Folders.save(context, game));
    }

    /**
     * Fixed-width digit fields with Locale.ROOT give ASCII digits on any device, so comparing two
     * stamps as strings orders them by time. Two calls in the same second return the same stamp.
     */
    static String stamp() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
    }

    /** The backups folder of a game, found from its game folder. */
    static File backups(Game game) {
        // Derived from the game's own folder, not from app storage; Prefs decides the exact path.
        return Prefs.backupsDir(new File(game.gameDir), game.titleId);
    }

    /** The backups kept in the app's own storage, one folder per game. */
    static File appBackups(Context context, Game game) {
        return SaveZip.appBackups(AppStorage.root(context), game.titleId);
    }

    /** Whether backups of this game are exported as a zip to a place the user picks. */
    static boolean exports(Context context, Game game) {
        File dir = backups(game);
        // The last argument is true only when the app holds all-files access and the backups
        // folder can be written.
        return SaveZip.export(dir, AppStorage.root(context),
                Environment.isExternalStorageManager() && SaveZip.writable(dir));
    }

    /**
     * Where confirm keeps the current save before replacing it: the app's copy when backups are
     * exported, otherwise the game's backups folder.
     */
    static File target(Context context, Game game) {
        return exports(context, game) ? appBackups(context, game) : backups(game);
    }

    /** The saves card's backup line, named exactly where the next backup goes. */
    static String backupLine(Context context, Game game) {
        // Uses the same exports test as backup, so the card names the place the next backup
        // actually goes.
        return exports(context, game)
                ? Tx.s(R.string.game_as_a_zip_to_a)
                : Tx.s(R.string.game_backup_to, backups(game).toString());
    }

    /**
     * Checked in order: access, busy, running. It runs again at each later step (export, staging,
     * the confirm tap), because any of these can change while a picker or dialog is open. 'what'
     * fills the running-game message.
     */
    private static boolean ready(MainActivity activity, Game game, String what) {
        // Only a save folder outside the app needs the all-files grant.
        File save = Folders.save(activity, game);
        // A null save folder skips the access test. When needAccess reports true, ready stops
        // without a message of its own.
        if (save != null && !CopyPlan.inApp(AppStorage.root(activity), save.getPath())
                && activity.needAccess()) {
            return false;
        }
        // Gives the user a message. run's take still guards the gap between this check and the
        // start.
        if (busy(game.titleId)) {
            activity.error(Tx.s(R.string.err_save_still_working, game.name));
            return false;
        }
        if (gameRunning(activity, game)) {
            activity.error(Tx.s(R.string.err_game_running_holds_save, game.name, what));
            return false;
        }
        return true;
    }

    // A waiting screen says what is happening, and a second tap must not start the same work
    // twice from two threads. The work runs on a thread and the result comes back to the UI
    // thread.
    private static void run(MainActivity activity, Game game, String text,
            Work work, Done done) {
        // Fails quietly if the title was claimed after ready passed, so two taps cannot start two
        // threads.
        if (!take(game.titleId)) return;
        // Not cancelable, so the note stays up until the callback dismisses it.
        AlertDialog wait = new PadFocus.Builder(activity)
                .setMessage(text)
                .setCancelable(false)
                .show();
        new Thread(() -> {
            Object result;
            String error;
            try {
                result = work.run();
                error = null;
            } catch (IOException | RuntimeException e) {
                result = null;
                // GpuDriver.why turns the exception into the text Done receives.
                error = GpuDriver.why(e);
            }
            // result and error are each assigned in two branches, so they are not effectively
            // final. These copies let the UI lambda capture them.
            Object resultValue = result;
            String errorText = error;
            activity.runOnUiThread(() -> {
                // Released before done runs, so a callback that leads to new work (confirm's
                // restore) can claim the title again.
                give(game.titleId);
                wait.dismiss();
                done.done(resultValue, errorText);
            });
        }, "nx-save").start();
    }

    /**
     * True when any part folder lists at least one entry. A part that is not a readable directory
     * lists null and counts as empty.
     */
    private static boolean hasSave(File userSave) {
        for (File part : SaveStore.parts(userSave).values()) {
            String[] files = part.list();
            if (files != null && files.length > 0) return true;
        }
        return false;
    }

    // -- Backup --------------------------------------------------------------------------------

    static void backup(MainActivity activity, Game game) {
        if (!ready(activity, game, Tx.s(R.string.game_back_up))) return;
        File user = Folders.userSave(activity, game);
        // With nothing saved, a backup would be empty, so none is made.
        if (!hasSave(user)) {
            activity.error(Tx.s(R.string.err_no_save_yet, game.name));
            return;
        }
        if (exports(activity, game)) {
            // The zip goes to a place the user picks; the answer comes back in documentResult.
            pendingFor = game;
            // EXTRA_TITLE only suggests the file name; the user may change it in the picker.
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_TITLE, SaveZip.zipName(game.titleId, stamp()));
            Toast.makeText(activity, Tx.s(R.string.game_pick_where_the_backup_goes),
                    Toast.LENGTH_LONG).show();
            activity.startActivityForResult(create, CREATE_EXPORT);
            return;
        }
        // Without export, the backup is written straight into the game's backups folder.
        File backups = backups(game);
        run(activity, game, Tx.s(R.string.game_backing_up_save, game.name),
                () -> SaveStore.backup(user, backups, stamp()),
                (result, error) -> {
                    if (error != null) {
                        Ui.explain(activity,
                                        Tx.s(R.string.game_no_backup_made),
                                        Tx.s(R.string.game_the_save_could_not_be),
                                        error + "\nSave: " + user)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                    // The Backup returned by SaveStore.backup in the work above.
                    SaveStore.Backup backup = (SaveStore.Backup) result;
                    Ui.explain(activity,
                                    Tx.s(R.string.game_saves_backed_up),
                                    Tx.s(R.string.game_backup_summary,
                                            backup.files, SaveStore.size(backup.bytes),
                                            backup.device
                                                    ? Tx.s(
                                                            R.string.game_with_the_device_save)
                                                    : ""),
                                    backup.dir.getPath())
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                });
    }

    /**
     * Reached from documentResult after the create picker answers. ready is checked again because
     * the game may have started while the picker was open.
     */
    private static void exportTo(MainActivity activity, Game game, Uri where) {
        if (!ready(activity, game, Tx.s(R.string.game_back_up))) return;
        File user = Folders.userSave(activity, game);
        // The backup is made in the app's storage first, then written to the picked place as a zip.
        ContentResolver resolver = activity.getContentResolver();
        run(activity, game, Tx.s(R.string.game_backing_up_save, game.name),
                () -> {
                    // This copy stays in app storage after the zip is written, and the success
                    // message names it.
                    SaveStore.Backup backup = SaveStore.backup(user,
                            appBackups(activity, game), stamp());
                    // 'wt' truncates, so a picked file that already held data keeps no old bytes
                    // after the new zip. The resolver may return null instead of a stream.
                    try (OutputStream zip = resolver.openOutputStream(where, "wt")) {
                        if (zip == null) {
                            throw new IOException("the picked place gave nothing to write to");
                        }
                        SaveZip.write(backup.dir, zip);
                    }
                    // Re-read what just landed: a zip is checked by opening it, not by its size.
                    String broken;
                    try (InputStream check = resolver.openInputStream(where)) {
                        if (check == null) {
                            throw new IOException("the zip cannot be read back");
                        }
                        // check returns null when the zip matches backup.dir, otherwise a short
                        // reason that goes into the error.
                        broken = SaveZip.check(check, backup.dir);
                    }
                    // A mismatch fails the export, but the copy in app storage is kept.
                    if (broken != null) {
                        throw new IOException("the zip does not match the backup ("
                                + broken + ")");
                    }
                    return backup;
                },
                (result, error) -> {
                    if (error != null) {
                        Ui.explain(activity,
                                        Tx.s(R.string.game_backup_not_exported),
                                        Tx.s(R.string.game_the_zip_could_not_be),
                                        error + "\nZip: " + where)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                    SaveStore.Backup backup = (SaveStore.Backup) result;
                    Ui.explain(activity,
                                    Tx.s(R.string.game_saves_backed_up),
                                    Tx.s(R.string.game_backup_zip_summary,
                                            backup.files, SaveStore.size(backup.bytes),
                                            backup.device
                                                    ? Tx.s(
                                                            R.string.game_with_the_device_save)
                                                    : ""),
                                    "Zip: " + where + Tx.s(R.string.game_nin_the_app) + backup.dir)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                });
    }

    // -- Restore -------------------------------------------------------------------------------

    static void restoreList(MainActivity activity, Game game) {
        // Merges backups from both places into one list, newest name first, and adds a last row
        // that switches to import.
        if (!ready(activity, game, "restore")) return;
        List<SaveStore.Backup> backups = new ArrayList<>();
        // The backups folder is read only with the all-files grant; the app's own copies are
        // added unless they are the same folder.
        if (Environment.isExternalStorageManager()) {
            // Without the grant, only the app's own backups are listed.
            backups.addAll(SaveStore.list(backups(game)));
        }
        // When both paths are the same folder, listing it twice would show each backup twice.
        if (!SaveStore.same(appBackups(activity, game), backups(game))) {
            backups.addAll(SaveStore.list(appBackups(activity, game)));
        }
        // Reverse string order of names across both sources; stamp-style names put the newest
        // first.
        backups.sort((a, b) -> b.name.compareTo(a.name));
        // One slot more than the backups, for the import row. With 2 backups, rows 0 and 1 are
        // backups and row 2 is import.
        String[] labels = new String[backups.size() + 1];
        for (int i = 0; i < backups.size(); i++) {
            SaveStore.Backup backup = backups.get(i);
            // A row names the save folder its files came from, when that is known.
            String from = backup.source.isEmpty() ? "" : "\n" + Tx.s(
                    R.string.game_backup_from,
                    new File(backup.source).getParentFile().getName() + "/"
                    + new File(backup.source).getName());
            labels[i] = SaveStore.when(backup.name) + "\n"
                    + Tx.s(R.string.game_files_size_device, backup.files,
                            SaveStore.size(backup.bytes),
                            backup.device
                                    ? Tx.s(R.string.game_with_the_device_save)
                                    : "") + from;
        }
        labels[backups.size()] = Tx.s(R.string.game_import_save_a_zip_or);
        new PadFocus.Builder(activity)
                .setTitle(backups.isEmpty()
                        ? Tx.s(R.string.game_no_backups_of_name, game.name)
                        : Tx.s(R.string.game_restore_save_from, game.name))
                .setItems(labels, (dialog, which) -> {
                    // The index equal to the backup count is the extra import row.
                    if (which == backups.size()) {
                        importPick(activity, game);
                    } else {
                        // No cleanup here: a backup folder must stay after it is restored from.
                        confirm(activity, game, backups.get(which).dir,
                                SaveStore.when(backups.get(which).name), null);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /**
     * Offers a zip or a save folder. Either choice parks the game and opens a picker whose answer
     * goes to documentResult.
     */
    static void importPick(MainActivity activity, Game game) {
        if (!ready(activity, game, "import")) return;
        new PadFocus.Builder(activity)
                .setTitle(Tx.s(R.string.game_import_save_from, game.name))
                .setItems(new String[]{
                        Tx.s(R.string.game_a_zip_from_back_up),
                        Tx.s(R.string.game_a_save_folder),
                }, (dialog, which) -> {
                    // Set on the tap, just before the picker, so only a real pick leaves a pending
                    // game.
                    pendingFor = game;
                    if (which == 0) {
                        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*");
                        activity.startActivityForResult(open, PICK_IMPORT_ZIP);
                    } else {
                        Toast.makeText(activity,
                                        Tx.s(R.string.game_pick_the_save_folder_the),
                                        Toast.LENGTH_LONG)
                                .show();
                        // A tree picker grants the whole folder, and copyTree walks it through
                        // DocumentsContract.
                        activity.startActivityForResult(
                                new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_IMPORT_DIR);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /** Handles a document picker result; true when the request was one of the save requests. */
    static boolean documentResult(MainActivity activity, int request, Uri where) {
        // Any other request is left to the activity's own handling.
        if (request != PICK_IMPORT_ZIP && request != PICK_IMPORT_DIR
                && request != CREATE_EXPORT) {
            return false;
        }
        // Taken and cleared together, so a result is used at most once. With no pending game the
        // result is still claimed and then dropped.
        Game game = pendingFor;
        pendingFor = null;
        if (game == null) return true;
        if (request == CREATE_EXPORT) {
            exportTo(activity, game, where);
            return true;
        }
        // Both import kinds share stage; the flag picks between copying a tree and unpacking a
        // zip.
        stage(activity, game, where, request == PICK_IMPORT_DIR);
        return true;
    }

    /** Copy the picked zip or tree into a staging folder, then hand it to the same confirm screen
     *  a restore uses; an archive that does not hold a save dies here, before anything is replaced. */
    private static void stage(MainActivity activity, Game game, Uri where, boolean tree) {
        // Each import gets a fresh time-named folder under save-import in app storage. Only the
        // folder the save root is found in reaches confirm.
        if (!ready(activity, game, "import")) return;
        ContentResolver resolver = activity.getContentResolver();
        // A fixed folder in app storage, so the deleteTree at the start of each import finds what
        // earlier imports left there.
        File staging = new File(AppStorage.root(activity), "save-import");
        // Each import goes into a folder named by its time under the staging folder.
        File dest = new File(staging, stamp());
        run(activity, game, Tx.s(R.string.game_reading_the_save),
                () -> {
                    // Clear what earlier imports left behind.
                    SaveStore.deleteTree(staging);
                    if (tree) {
                        // A folder import lands in dest under the picked folder's display name, or
                        // 'save' when that name cannot be read or used.
                        copyTree(resolver, where, new File(dest,
                                name(resolver, DocumentsContract.buildDocumentUriUsingTree(where,
                                        DocumentsContract.getTreeDocumentId(where)), "save")));
                    } else {
                        // The resolver may return null instead of a stream.
                        try (InputStream zip = resolver.openInputStream(where)) {
                            if (zip == null) throw new IOException("the zip cannot be opened");
                            SaveZip.unpack(zip, dest);
                        }
                    }
                    // importRoot finds the save inside dest and returns it as a File. An archive
                    // without a save throws here, and the error path deletes the copy.
                    return SaveZip.importRoot(dest);
                },
                (result, error) -> {
                    if (error != null) {
                        // Only this import's folder is deleted; the staging parent stays.
                        SaveStore.deleteTree(dest);
                        Ui.explain(activity,
                                        Tx.s(R.string.game_not_imported),
                                        tree ? Tx.s(R.string.game_folder_not_a_save)
                                                : Tx.s(R.string.game_zip_not_a_save),
                                        error + "\n" + where)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                    // The cleanup deletes dest once confirm has refused, stopped at its ready
                    // check, or finished a restore.
                    confirm(activity, game, (File) result,
                            tree ? Tx.s(R.string.game_the_picked_folder)
                                    : Tx.s(R.string.game_the_picked_zip),
                            () -> SaveStore.deleteTree(dest));
                });
    }

    /**
     * Reads one document's display name and passes it through CopyPlan.safeName. A null cursor, an
     * empty result, a name safeName rejects or a RuntimeException all give the fallback.
     */
    private static String name(ContentResolver resolver, Uri document,
            String fallback) {
        try (Cursor cursor = resolver.query(document,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            // A missing or unusable name falls back to the default.
            String safe = cursor != null && cursor.moveToFirst()
                    ? CopyPlan.safeName(cursor.getString(0)) : null;
            return safe != null ? safe : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    // Limits on a picked folder: more files or bytes than this is not a game save.
    private static final int IMPORT_MAX_FILES = 100_000;
    /**
     * 4 shifted left 30 bits is 4 GiB, 4294967296 bytes.
     */
    private static final long IMPORT_MAX_BYTES = 4L << 30;

    /**
     * One budget array is shared by the whole recursion, so the limits count every file and byte
     * in the tree, not per folder.
     */
    private static void copyTree(ContentResolver resolver, Uri tree,
            File into) throws IOException {
        // Budget left: files, then bytes.
        long[] budget = {IMPORT_MAX_FILES, IMPORT_MAX_BYTES};
        // Starts at the tree's root document, so the picked folder's own contents land directly in
        // 'into'.
        copyTree(resolver, tree, DocumentsContract.getTreeDocumentId(tree), into, budget);
    }

    /**
     * Makes 'into', lists the children of documentId, then copies each file or recurses into each
     * folder. Any failure throws and leaves the partial copy for stage's error path to delete.
     */
    private static void copyTree(ContentResolver resolver, Uri tree,
            String documentId, File into, long[] budget) throws IOException {
        if (!into.isDirectory() && !into.mkdirs()) throw new IOException("cannot make " + into);
        // The child listing of one document, built inside the granted tree.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId);
        try (Cursor cursor = resolver.query(children,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) throw new IOException("cannot list " + into.getName());
            // One 64 KiB buffer per folder level, reused for each file in that folder.
            byte[] buffer = new byte[65536];
            while (cursor.moveToNext()) {
                // A name the app cannot use fails the import.
                String name = CopyPlan.safeName(cursor.getString(1));
                if (name == null) {
                    throw new IOException("a file in " + into.getName()
                            + " has a name the app cannot use: " + cursor.getString(1));
                }
                File to = new File(into, name);
                // Folders recurse and do not count against the file budget.
                if (DocumentsContract.Document.MIME_TYPE_DIR
                        .equals(cursor.getString(2))) {
                    copyTree(resolver, tree, cursor.getString(0), to, budget);
                    continue;
                }
                // Pre-decrement allows exactly 100000 files: the next one takes the count to -1
                // and fails.
                if (--budget[0] < 0) {
                    throw new IOException("the folder has more than "
                            + IMPORT_MAX_FILES + " files: it is not a save");
                }
                try (InputStream in = resolver.openInputStream(
                             DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)));
                     OutputStream out = new FileOutputStream(to)) {
                    if (in == null) throw new IOException("cannot open " + name);
                    // Bytes are counted before they are written, so the chunk that crosses the
                    // limit is never written. With 10 bytes left, a 65536-byte read goes negative
                    // and throws.
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        budget[1] -= read;
                        if (budget[1] < 0) {
                            throw new IOException("the folder holds more than "
                                    + (IMPORT_MAX_BYTES >> 30) + Tx.s(R.string.game_gib_it_is_not_a));
                        }
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    // -- Shared confirm screen -----------------------------------------------------------------

    private static void confirm(MainActivity activity, Game game, File source, String origin,
            Runnable cleanup) {
        // Shared by restore and import. 'origin' names the source in the message, and 'cleanup',
        // when given, removes staged import files on every path that ends the flow here.
        File user = Folders.userSave(activity, game);
        // A source that cannot be restored is refused before anything is asked.
        String why = SaveStore.refuseSource(source, user);
        // A refused source still runs the cleanup, so staged files are not left behind.
        if (why != null) {
            if (cleanup != null) cleanup.run();
            activity.error(Tx.s(R.string.err_not_restored, why));
            return;
        }
        // Taken once, so the kept-save path shown in the message is the one restore writes to.
        String stamp = stamp();
        // Where the current save is kept before it is replaced.
        File keptIn = target(activity, game);
        // The message names the source, the save that will be replaced and the folder the current
        // save is moved to.
        Ui.confirmDanger(activity, Tx.s(R.string.game_restore_save_question,
                        game.name),
                Tx.s(R.string.game_restore_save_message, origin,
                        user.toString(), new File(keptIn, stamp + SaveStore.BEFORE_RESTORE).toString()),
                Tx.s(R.string.game_restore), () -> {
                    // Checked again at the tap, because the game may have started or other save
                    // work may have begun while the dialog was open.
                    if (!ready(activity, game, "restore")) {
                        if (cleanup != null) cleanup.run();
                        return;
                    }
                    run(activity, game, Tx.s(R.string.game_restoring_save, game.name),
                            () -> SaveStore.restore(source, user, keptIn, stamp),
                            (result, error) -> {
                                // Runs whether the restore worked or not.
                                if (cleanup != null) cleanup.run();
                                if (error != null) {
                                    Ui.explain(activity,
                                                    Tx.s(R.string.game_not_restored),
                                                    SaveStore.pending(user)
                                                            ? Tx.s(R.string.game_save_as_it_was_but_swap)
                                                            : Tx.s(R.string.game_save_as_it_was),
                                                    error + "\nSave: " + user)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                    return;
                                }
                                // before is null when no old save was kept, and then the toast
                                // leaves out the old-save line.
                                SaveStore.Restored done = (SaveStore.Restored) result;
                                Toast.makeText(activity,
                                                Tx.s(R.string.game_restored_files,
                                                        done.now.files, SaveStore.size(done.now.bytes),
                                                        done.parts.contains(SaveStore.DEVICE)
                                                                ? Tx.s(R.string.game_with_the_device_save)
                                                                : "")
                                                        + (done.before != null
                                                                ? Tx.s(
                                                                        R.string.game_the_old_save_is_in,
                                                                        done.before.dir.toString())
                                                                : ""),
                                                Toast.LENGTH_LONG)
                                        .show();
                            });
                });
    }
}
