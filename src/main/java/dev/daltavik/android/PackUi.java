package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The pack's UI plumbing: export, import, the single-library import and the per-game busy gate.
 * Each job asks with a picker, runs its work off the UI thread and shows its result on the UI
 * thread. Only one picker is ever pending, so one pending game field suffices; the activity routes
 * the picker results back here.
 */
final class PackUi {

    private PackUi() {}

    /** The picker requests this runs; codes the activity dispatches by. */
    static final int PICK_EXPORT = 40;
    static final int PICK_IMPORT_ZIP = 41;
    static final int PICK_IMPORT_DIR = 42;
    static final int PICK_IMPORT_LIB = 43;

    /** The game the showing picker belongs to (only one can be pending). */
    private static Game pending;

    /** Run once the pending library import succeeds. */
    private static Runnable pendingAgain;

    /** Games with a pack job in flight, by title id. */
    private static final Set<String> busy = new HashSet<>();

    static synchronized boolean busy(String titleId) {
        return busy.contains(titleId);
    }

    private static synchronized boolean take(String titleId) {
        // add returns false when the title id is already in, so run drops a second job for the
        // same game.
        return busy.add(titleId);
    }

    private static synchronized void give(String titleId) {
        busy.remove(titleId);
    }

    /**
     * True when the game may be written to right now; false when access is missing or the game is
     * busy or running, with an error for the latter two.
     */
    private static boolean ready(MainActivity main, Game g) {
        // Missing access returns false without an error from here.
        if (main.needAccess()) return false;
        if (busy(g.titleId)) {
            main.error(Tx.s(R.string.err_pack_still_working, g.name));
            return false;
        }
        if (SaveUi.gameRunning(main, g)) {
            main.error(Tx.s(R.string.err_game_running_stop_first, g.name));
            return false;
        }
        return true;
    }

    /** Asks where to put the pack, then zips it there on a background thread. */
    static void exportPick(MainActivity main, Game g) {
        if (!ready(main, g)) return;
        try {
            // Only the IOException matters; the pack that was read is discarded.
            Pack.read(new File(g.packDir));   // refuse before asking where to put a pack that does not exist
        } catch (IOException e) {
            main.error(Tx.s(R.string.err_no_pack_to_export, e.getMessage()));
            return;
        }
        pending = g;
        main.pickFolder(PICK_EXPORT, Tx.s(R.string.prepare_pick_the_folder_for_the));
    }

    /** Asks where the pack comes from (a zip file, or a pack folder); Cancel leaves. */
    static void importPick(MainActivity main, Game g) {
        if (!ready(main, g)) return;
        new PadFocus.Builder(main)
                .setTitle(Tx.s(R.string.prepare_import_pack_from, g.name))
                .setItems(new String[]{Tx.s(R.string.prepare_a_zip_file_made_by),
                                       Tx.s(R.string.prepare_a_pack_folder_with_pack)},
                        (dlg, which) -> {
                            pending = g;
                            // Item 1 is the pack folder, item 0 the zip file.
                            if (which == 1) {
                                main.pickFolder(PICK_IMPORT_DIR, Tx.s(R.string.common_pick_the_pack_folder_the));
                            } else {
                                // A zip is picked through the document picker, starting at primary storage
                                Toast.makeText(main, Tx.s(R.string.prepare_pick_the_pack_s_zip),
                                        Toast.LENGTH_LONG).show();
                                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                        .addCategory(Intent.CATEGORY_OPENABLE)
                                        .setType("*/*");
                                pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                                        Uri.parse("content://com.android.externalstorage.documents/"
                                                + "document/primary%3A"));
                                main.startActivityForResult(pick, PICK_IMPORT_ZIP);
                            }
                        })
                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                .show();
    }

    /**
     * The activity's intent: the listed game named by its title id (pack_title) or its game folder
     * (pack_game) has its pack exported into the folder pack_export, or imported from the zip
     * pack_import.
     */
    static void fromIntent(MainActivity m, Intent i) {
        String title = i.getStringExtra("pack_title");
        String gameDir = i.getStringExtra("pack_game");
        String exportDir = i.getStringExtra("pack_export");
        String importZip = i.getStringExtra("pack_import");
        if (exportDir == null && importZip == null) return;
        Game g = null;
        for (Game e : Game.load(m)) if (e.titleId.equalsIgnoreCase(title) || e.gameDir.equals(gameDir)) g = e;
        if (g == null) m.error(Tx.s(R.string.err_no_game_of_id, title != null ? title : gameDir));
        else if (exportDir != null) exportRun(m, g, new File(exportDir));
        else importRun(m, g, new File(importZip));
    }

    /**
     * Asks for a game's shader library file (a document picker), then copies, validates and installs
     * it into the game's pack.
     *
     * @param reapply rerun after a successful import
     */
    static void importLibraryPick(MainActivity main, Game g, Runnable reapply) {
        if (!ready(main, g)) return;
        pending = g;
        pendingAgain = reapply;
        Toast.makeText(main, Tx.s(R.string.prepare_pick_the_game_s_dmsh),
                Toast.LENGTH_LONG).show();
        main.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), PICK_IMPORT_LIB);
    }

    /** Validates and installs one picked library; explains the verdict either way. */
    private static void importLibraryRun(MainActivity main, Game g, Uri uri, Runnable again) {
        // Checked again because the game may have become busy or been started while the picker was
        // open.
        if (!ready(main, g)) return;
        final java.io.File packDir = new java.io.File(g.packDir);
        final java.io.File shaders = new java.io.File(packDir, "shaders");
        // Staging sits inside shaders, and a failed import leaves nothing under any version
        // folder.
        final java.io.File staging = new java.io.File(shaders, ".import-dmsh_vk.lib.tmp");
        final Profile profile = Profile.of(g.titleId);
        run(main, g, Tx.s(R.string.prepare_importing_the_shader_library),
                // work - off the UI thread; every refusal is an IOException with the reason
                () -> {
                    if (!packDir.isDirectory())
                        throw new java.io.IOException("the game has no pack folder yet (" + packDir
                                + "): prepare it, or import a whole pack, first");
                    if (!shaders.isDirectory() && !shaders.mkdirs())
                        throw new java.io.IOException("the pack's shaders folder cannot be made ("
                                + shaders + ")");
                    // Room for the copy, as far as the content provider tells the size:
                    // refused before the first byte
                    long need = -1;
                    try (android.database.Cursor c = main.getContentResolver().query(uri,
                            new String[]{ android.provider.OpenableColumns.SIZE }, null, null, null)) {
                        // need stays -1 when the provider gives no size, and the space check is
                        // then skipped.
                        if (c != null && c.moveToFirst() && !c.isNull(0)) need = c.getLong(0);
                    } catch (RuntimeException ignored) {
                        // a provider that cannot answer the size is not checked up front
                    }
                    // For example, a 300 MiB library needs at least 364 MiB free.
                    if (need >= 0 && shaders.getUsableSpace() < SAVE_SLACK + need)
                        throw new java.io.IOException("the library needs " + SaveStore.size(need)
                                + ", and the pack's storage has "
                                + SaveStore.size(shaders.getUsableSpace()) + " free");
                    // Removes a copy an earlier aborted import may have left.
                    staging.delete();
                    try (java.io.InputStream in = main.getContentResolver().openInputStream(uri);
                         java.io.FileOutputStream out = new java.io.FileOutputStream(staging)) {
                        if (in == null) throw new java.io.IOException("the file cannot be opened");
                        byte[] buf = new byte[1 << 20];
                        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
                        // Synced before the rename, so the library's bytes are on disk before it
                        // takes its final name.
                        out.getFD().sync();
                    }
                    try {
                        // The header is checked against the game, the build's anchors and the
                        // profile's shader inputs
                        ShaderLibs.Header h = ShaderLibs.header(staging);
                        // refused is null when the header is accepted, otherwise it is the reason
                        // shown to the user.
                        String refused = ShaderLibs.importProblem(h, staging.length(),
                                g.titleId,
                                "19662e4c4a25",
                                "4fbeb79f5ab7",
                                "228b73bd10f6 674db0a4ff79",
                                profile == null ? null : profile.shaderInputs);
                        if (refused != null)
                            throw new java.io.IOException(refused);
                        // One folder per chain: libraries of different chains sit side by side.
                        java.io.File version = new java.io.File(shaders, "v-" + h.vkChain);
                        java.io.File lib = new java.io.File(version, "dmsh_vk.lib");
                        if (!version.isDirectory() && !version.mkdirs())
                            throw new java.io.IOException("the folder " + version + " cannot be made");
                        // Not under a running game
                        if (SaveUi.gameRunning(main, g))
                            throw new java.io.IOException(g.name + " was started meanwhile");
                        // The stamp is written before the move, so no library stands without one
                        java.io.File inputs = new java.io.File(version, "inputs.tsv");
                        java.io.File inputsTmp = new java.io.File(version, "inputs.tsv.tmp");
                        java.nio.file.Files.write(inputsTmp.toPath(),
                                ("# the game and the profile inputs this library was built from "
                                        + "(dm/gfx/tools/dmsh_chain.py inputs)\n"
                                        + "game\t" + h.game + "\n"
                                        + "inputs\t" + h.inputs + "\n")
                                        .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                        if (!inputsTmp.renameTo(inputs))
                            throw new java.io.IOException("the library's stamp cannot be written in "
                                    + version);
                        if (!staging.renameTo(lib))
                            throw new java.io.IOException("the library cannot be moved into " + version);
                        // The chain string goes to done, which names the install folder from it.
                        return h.vkChain;
                    } finally {
                        // After success staging has already been renamed and this does nothing.
                        // After a refusal it removes the copy.
                        staging.delete();
                    }
                },
                // done - on the UI thread
                (result, error) -> {
                    if (error != null) {
                        Ui.explain(main,
                                Tx.s(R.string.prepare_shader_library_not_imported),
                                Tx.s(R.string.prepare_sentence_nothing_in_pack_changed,
                                        PrepareText.capital(error)
                                                + (error.endsWith(".") ? "" : ".")),
                                "Pack folder: " + packDir)
                                .setPositiveButton(android.R.string.ok, null).show();
                        return;
                    }
                    String chain = (String) result;
                    String state = Pack.libraryProblem(packDir, g.titleId) == null
                            ? Tx.s(R.string.prepare_it_is_this_app_version)
                            : Tx.s(R.string.prepare_library_of_version, chain);
                    Ui.explain(main,
                            Tx.s(R.string.prepare_shader_library_imported),
                            Tx.s(R.string.prepare_library_imported_note, state),
                            "Into: " + new java.io.File(shaders, "v-" + chain + "/dmsh_vk.lib"))
                            .setPositiveButton(android.R.string.ok, null).show();
                    // again runs only after a successful import, before the screen refresh.
                    if (again != null) again.run();
                    main.refresh();
                });
    }

    /** The activity's document-picker result; true when the request was one of this class's. */
    static boolean documentResult(MainActivity main, int request, Uri uri) {
        if (request == PICK_IMPORT_LIB) {
            // Both fields are taken and cleared before the work starts, so a later picker can set
            // them anew.
            Game g = pending;
            Runnable again = pendingAgain;
            pending = null;
            pendingAgain = null;
            if (g != null) importLibraryRun(main, g, uri, again);
            // True even with no pending game, because the request code was this class's.
            return true;
        }
        if (request != PICK_IMPORT_ZIP) return false;

        Game g = pending;
        pending = null;
        if (g == null) return true;
        // The zip import works on a file path; a document with no path on storage is refused here.
        String path = PathUtil.documentToPath(uri);
        if (path == null) {
            main.error(Tx.s(R.string.err_file_not_on_storage_path, uri));
            return true;
        }
        importRun(main, g, new java.io.File(path));
        return true;
    }

    /** The activity's tree-picker result; true when the request was a pack job's. */
    static boolean activityResult(MainActivity main, int request, File dir) {
        if (request != PICK_EXPORT && request != PICK_IMPORT_DIR) return false;

        Game g = pending;
        pending = null;
        if (g == null) return true;
        if (request == PICK_EXPORT) exportRun(main, g, dir);
        else importRun(main, g, dir);
        return true;
    }

    /** Space held back beyond what an export or a library import writes: 64 MiB. */
    private static final long SAVE_SLACK = 64L * 1024 * 1024;

    /** The recursive disk footprint (runs off the UI thread). */
    private static long size(java.io.File f) {
        // A plain file counts its length. A folder that cannot be listed counts as 0.
        if (!f.isDirectory()) return f.length();
        java.io.File[] kids = f.listFiles();
        long total = 0;
        if (kids != null)
            for (java.io.File k : kids) total += size(k);
        return total;
    }

    private static void exportRun(MainActivity main, Game g, File dest) {
        if (!ready(main, g)) return;
        File packDir = new File(g.packDir);
        run(main, g, "Exporting " + g.name + "'s pack…",
                // work (off the UI thread)
                () -> {
                    long need = size(packDir);
                    // Checked only when dest is a folder; otherwise PackZip.export meets the
                    // problem itself.
                    if (dest.isDirectory() && dest.getUsableSpace() < SAVE_SLACK + need)
                        throw new java.io.IOException("the zip needs " + SaveStore.size(need)
                                + ", and " + dest + " has "
                                + SaveStore.size(dest.getUsableSpace()) + " free");
                    return PackZip.export(packDir, dest);
                },
                // done (UI thread)
                (result, error) -> {
                    if (error != null) {
                        main.error(Tx.s(R.string.err_no_pack_exported, error, packDir));
                        return;
                    }
                    File out = (File) result;
                    new PadFocus.Builder(main)
                            .setTitle(Tx.s(R.string.prepare_pack_exported))
                            .setMessage(Tx.s(R.string.prepare_pack_exported_message,
                                    out.toString(), SaveStore.size(out.length())))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                });
    }

    private static void importRun(MainActivity main, Game g, File zip) {
        if (!ready(main, g)) return;
        File packsDir = AppStorage.packs(main);
        File packDir = AppStorage.pack(main, g.titleId);
        run(main, g, "Importing " + g.name + "'s pack…",
                // work (off the UI thread)
                () -> {
                    // This is the zip's own size, held against the app storage's free space plus
                    // 256 MiB.
                    long need = size(zip);
                    // 256 MiB held back beyond the pack itself
                    if (packsDir.getParentFile() != null
                            && packsDir.getParentFile().getUsableSpace()
                            < 256L * 1024 * 1024 + need)
                        throw new java.io.IOException("the pack needs " + SaveStore.size(need)
                                + ", and the app's storage has "
                                + SaveStore.size(packsDir.getParentFile().getUsableSpace()) + " free");
                    // A Prepare job still writing into the very folder being swapped blocks the import
                    java.io.File remembered = Job.remembered(main);
                    if (remembered != null && remembered.isFile()) {
                        Job job = Job.read(remembered);
                        // Any state other than "done" counts as still writing.
                        if (SaveStore.same(job.pack(), packDir) && !"done".equals(job.state()))
                            throw new java.io.IOException("a Prepare job of this game writes to "
                                    + packDir + " (" + job.statusText(false)
                                    + Tx.s(R.string.prepare_let_it_finish_or_forget));
                    }
                    Pack stage = PackZip.stage(zip, packsDir, g.titleId);
                    try {
                        String refusal = PackCheck.blocking(main, stage, new java.io.File(g.gameDir));
                        if (refusal != null) throw new java.io.IOException(refusal);   // nothing was swapped in
                        // The last gate before the swap: not under a running game
                        if (SaveUi.gameRunning(main, g))
                            throw new java.io.IOException(g.name + " was started meanwhile");
                        PackZip.swapIn(stage.dir, packDir);
                    } finally {
                        // Removes the stage whether it was refused or failed. After swapIn the
                        // stage may no longer exist, hence the exists check.
                        if (stage.dir.exists()) SaveStore.deleteTree(stage.dir);
                    }
                    return packDir;
                },
                // done (UI thread)
                (result, error) -> {
                    if (error != null) {
                        // Anything after the first blank line is the detail; the message leads
                        // with the summary
                        int cut = error.indexOf("\n\n");
                        Ui.explain(main,
                                Tx.s(R.string.prepare_pack_not_imported),
                                Tx.s(R.string.prepare_sentence_nothing_changed,
                                        PrepareText.capital(
                                                (cut > 0 ? error.substring(0, cut) : error))
                                                + (error.endsWith(".") ? "" : ".")),
                                (cut > 0 ? error.substring(cut + 2) + "\n" : "")
                                        + "Pack folder: " + packDir)
                                .setPositiveButton(android.R.string.ok, null).show();
                        return;
                    }
                    // A previously picked pack folder is forgotten (but kept on disk)
                    String old = Folders.pickedPack(main, g.titleId);
                    Folders.pickedPack(main, g.titleId, null);
                    // The global pack folder is cleared only when it named this game's old folder.
                    if (old != null && old.equals(Prefs.folder(main, "pack")))
                        Prefs.folder(main, "pack", null);
                    Folders.setPack(main, g.titleId, packDir);
                    // What the imported pack's shader library means for this app
                    String problem = Pack.libraryProblem(packDir, g.titleId);
                    String libNote;
                    if (problem == null)
                        libNote = Tx.s(R.string.prepare_has_this_apps_library, "19662e4c4a25");
                    else if (Pack.playableLibrary(packDir, g.titleId) != null
                            || Pack.legacyLibrary(packDir, g.titleId) != null)
                        libNote = Tx.s(R.string.prepare_its_shaders_are_of_an);
                    else if (Pack.shadersOnDemand(packDir, g.titleId, Prefs.layerEnv(main, g.titleId)))
                        libNote = ShaderState.onDemandNote(Pack.isDump(new java.io.File(g.gameDir)));
                    else libNote = problem + " " + Tx.s(R.string.prepare_card_offers_fix);
                    Ui.explain(main, Tx.s(R.string.prepare_pack_imported), libNote,
                            "Pack folder: " + packDir
                                    + (old != null
                                            ? "\n" + Tx.s(R.string.prepare_old_pack_folder_kept, old)
                                            : ""))
                            .setPositiveButton(android.R.string.ok, null).show();
                });
    }

    /** The work of a job, off the UI thread. */
    interface Work {
        Object run() throws java.io.IOException;
    }

    /** The result of a job, on the UI thread; the error is null when the work succeeded. */
    interface Done {
        void done(Object result, String error);
    }

    /**
     * The shared shell: lock the game, show the waiting dialog, run the work off the UI thread,
     * then on the UI thread release the lock, dismiss the dialog and report.
     */
    private static void run(MainActivity main, Game g, String what, Work work, Done done) {
        // A job for a busy game returns with no dialog and no call to done.
        if (!take(g.titleId)) return;
        AlertDialog wait = new PadFocus.Builder(main)
                .setMessage(what)
                .setCancelable(false)
                .show();
        new Thread(() -> {
            Object result = null;
            String error = null;
            try {
                result = work.run();
            } catch (java.io.IOException | RuntimeException e) {
                error = GpuDriver.why(e);
            }
            Object res = result;
            String err = error;
            main.runOnUiThread(() -> {
                // The game is released before done runs, so again and refresh already see it free.
                give(g.titleId);
                wait.dismiss();
                done.done(res, err);
            });
        }, "nx-pack-zip").start();
    }
}
