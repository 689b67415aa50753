package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/** The Cheats section of the Game settings panel: it builds the rows for
 *  cheats, and drives the .txt/.zip document-picker round trips, whose
 *  results come back to the Activity. */
final class CheatsUi {

    /**
     * documentResult claims any result carrying one of these three codes, so they must stay
     * distinct from the Activity's other request codes.
     */
    static final int PICK_FILE = 60;   // ACTION_OPEN_DOCUMENT; see documentResult()
    static final int PICK_ZIP = 61;
    static final int CREATE_ZIP = 62;

    private CheatsUi() {}

    /** Where one game's imported .txt cheat files live. */
    static File folder(Context context, String titleId) {
        return new File(new File(context.getFilesDir(), "cheats"), titleId);
    }

    /** The Cheats section of the Game settings panel — the enable setting
     *  plus one row summarising the files that game carries, which opens
     *  the file manager. */
    static void rows(MainActivity context, Game game, Consumer<Ui.Setting> add, Runnable reopen) {
        String id = game.titleId;
        Ui.Setting cheats = new Ui.Setting(context, "\uD83E\uDDEA", context.getString(R.string.cheats_title), null)
                .toggle(context, Prefs.cheats(context, id), (view, on) -> Prefs.cheats(context, id, on));
        cheats.badge(Tx.s(R.string.game_experimental))
                .says(context.getString(R.string.cheats_on), context.getString(R.string.cheats_off));
        add.accept(cheats);
        int count = Cheats.importedFiles(folder(context, id)).size();
        add.accept(new Ui.Setting(context, "\uD83D\uDCC4", context.getString(R.string.cheats_files_title), view -> sheet(context, game, reopen))
                .value(count == 0 ? Tx.s(R.string.game_the_game_s_own)
                        : Tx.n(R.plurals.game_own_and_imported, count, count))
                .note(context.getString(R.string.cheats_files_note))
                        .chevron(context).sub());
    }

    /** File manager for one game's cheats: the read-only shipped pack, then
     *  each imported file with a remove row per file, then import/export. */
    static void sheet(MainActivity context, Game game, Runnable reopen) {
        File folder = folder(context, game.titleId);
        Set<String> builds = builds(game);
        // The first in the set's iteration order, or null for an empty set; the export below uses
        // "" instead.
        String firstBuild = builds.isEmpty() ? null : builds.iterator().next();
        File shipped = game.packDir == null ? null : Cheats.packFile(new File(game.packDir), firstBuild);
        List<File> imported = Cheats.importedFiles(folder);

        List<String> items = new ArrayList<>();
        // Read-only: the shipped pack gets no remove row.
        items.add(shipped != null
                ? context.getString(R.string.cheats_shipped, shipped.getName())
                : context.getString(R.string.cheats_shipped_missing));
        for (File file : imported) {
            items.add(file.getName() + "  ·  " + context.getString(R.string.cheats_remove));
        }
        items.add(context.getString(R.string.cheats_import_file));
        items.add(context.getString(R.string.cheats_export));
        items.add(context.getString(R.string.cheats_import_zip));

        new PadFocus.Builder(context)
                .setTitle(context.getString(R.string.cheats_files_title) + " · " + game.name)
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    // Rows run: 0 the pack, 1..imported.size() the imported files, then import
                    // file, export, import zip. With two imported files, 3 imports a file, 4
                    // exports and 5 imports a zip.
                    if (which == 0) return;   // the pack itself: nothing to do
                    if (which <= imported.size()) {
                        // Removing an imported file asks for a confirm first.
                        File file = imported.get(which - 1);
                        new PadFocus.Builder(context)
                                .setTitle(context.getString(R.string.cheats_remove) + " " + file.getName() + "?")
                                .setMessage(Tx.s(R.string.game_its_cheats_leave_the_in))
                                .setPositiveButton(context.getString(R.string.cheats_remove), (ok, extra) -> {
                                    // The confirm captured the file's name when the sheet opened;
                                    // reopen then rebuilds the sheet so the list and its row
                                    // indices reflect the removal.
                                    Cheats.remove(folder, file.getName());
                                    reopen.run();
                                })
                                .setNegativeButton(Tx.s(R.string.common_cancel), null)
                                .show();
                        return;
                    }
                    // 1, 2 and 3 follow the order the action items were added; anything else falls
                    // to the zip import.
                    int action = which - imported.size();
                    // Parked before the picker starts because the result comes back through the
                    // Activity. Only one request is held, so a later pick replaces an earlier one.
                    pendingFor = game;
                    if (action == 1) {
                        context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*"), PICK_FILE);
                    } else if (action == 2) {
                        // Locale.ROOT keeps the stamp's digits ASCII whatever the device language;
                        // the time is local.
                        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                        context.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/zip")
                                .putExtra(Intent.EXTRA_TITLE, Cheats.zipName(game.titleId, stamp)), CREATE_ZIP);
                    } else {
                        context.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*"), PICK_ZIP);
                    }
                })
                .setNegativeButton(Tx.s(R.string.common_close), null)
                .show();
    }

    // ---- the zip round trip ---------------------------------------------

    // The game these requests run for, parked across the picker's activity
    // pause.
    private static Game pendingFor;

    /** A cheat dialog just gave back a document URI. Returns whether the
     *  request was one of these. */
    static boolean documentResult(MainActivity context, int request, Uri uri) {
        // Other codes return false untouched, so the caller can route them elsewhere.
        if (request != PICK_FILE && request != PICK_ZIP && request != CREATE_ZIP) return false;
        Game game = pendingFor;
        // Cleared before any work so a repeated result cannot act on the same game twice. With
        // nothing parked, the result is still claimed but ignored.
        pendingFor = null;
        if (game == null) return true;
        File folder = folder(context, game.titleId);
        Set<String> builds = builds(game);
        ContentResolver resolver = context.getContentResolver();
        try {
            if (request == PICK_FILE) {
                File kept = Cheats.importFile(folder, read(resolver, uri), name(resolver, uri), builds);
                Toast.makeText(context, context.getString(R.string.cheats_imported, kept.getName()), Toast.LENGTH_LONG).show();
            } else if (request == PICK_ZIP) {
                Cheats.ZipContent content;
                try (InputStream in = resolver.openInputStream(uri)) {
                    if (in == null) throw new IOException("the zip cannot be opened");
                    content = Cheats.readZip(in, game.titleId, builds);
                }
                // Preferences from the zip are applied only after its files are taken; a failure
                // in reading or taking skips them.
                int took = Cheats.takeZip(folder, content, builds);
                // The zip can carry the cheats switch and the per-cheat states.
                if (content.master != null) Prefs.cheats(context, game.titleId, content.master);
                if (content.on != null) Prefs.cheatsOn(context, game.titleId, content.on);
                Toast.makeText(context, context.getString(R.string.cheats_zip_done, took), Toast.LENGTH_LONG).show();
            } else {
                // Stamp with the first build this game resolves to.
                String build = builds.isEmpty() ? "" : builds.iterator().next();
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) throw new IOException("the place picked cannot be written");
                    Cheats.exportZip(out, game.titleId, build, folder,
                            Prefs.cheats(context, game.titleId), Prefs.cheatsOn(context, game.titleId));
                }
                Toast.makeText(context, context.getString(R.string.cheats_exported), Toast.LENGTH_LONG).show();
            }
        } catch (IOException | RuntimeException e) {
            // The refusal names what broke, so the user can fix the file.
            context.error(context.getString(R.string.cheats_refused, e.getMessage()));
        }
        // Runs after success and after a refusal alike.
        context.gameSettingsTop();
        return true;
    }

    /** A picked document, read whole: cheat files are text and small. */
    private static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) throw new IOException("the file cannot be opened");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A read of 0 or -1 ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                // Past 256 KiB (262144 bytes) the rest is dropped without error. The last chunk
                // can overshoot by up to one buffer, to at most 270336 bytes.
                if (out.size() > (256 << 10)) break; // bounds the read
            }
            return out.toByteArray();
        }
    }

    /** The picked file's display name, or the URI's last path segment when
     *  the provider does not give one. */
    private static String name(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (RuntimeException ignored) {}
        String last = uri.getLastPathSegment();
        // Empty, never null, when the URI has no path segment.
        return last == null ? "" : last;
    }

    /** The game's build set: the pack's own build list when it has a readable
     *  non-empty one, the profile's builds otherwise. */
    static Set<String> builds(Game game) {
        if (game.packDir != null) {
            try {
                // The pack's build list is joined with spaces so builds16 parses it the same way
                // as the profile's string.
                Set<String> shipped = Cheats.builds16(String.join(" ", Pack.read(new File(game.packDir)).builds));
                if (!shipped.isEmpty()) return shipped;
            } catch (IOException ignored) {
                // Fall through to the profile value.
            }
        }
        // No profile counts as no builds; the result may be empty.
        Profile profile = Profile.of(game.titleId);
        return Cheats.builds16(profile == null ? "" : profile.builds);
    }
}
