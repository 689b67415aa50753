/*
 * Builds the mods entry of a game's settings and the dialogs behind it, and imports a picked zip
 * as a new mod for that game. The settings row opens the sheet, which lists the title's mod
 * folders with their on/off state from Prefs and ends with an import entry. Choosing import stores
 * the game in the static pendingFor and starts the document picker. The activity must then hand
 * the result to documentResult, which reads and clears pendingFor, unpacks the zip into that
 * title's mods folder and returns to the game settings. Toggles and removals call the caller's
 * refresh so the row is rebuilt.
 */
package dev.daltavik.android;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/** Game mods: the settings row, the management sheet and the import of picked zips. */
final class ModsUi {

    /**
     * Request code shared by the picker launch in sheet and the check in documentResult;
     * documentResult claims every result carrying this code.
     */
    static final int PICK_MOD = 63;

    private ModsUi() {
    }

    /** The mods folder of one title inside the app's files dir. */
    static File root(Context c, String titleId) {
        return Mods.root(c.getFilesDir(), titleId);
    }

    /** Game settings → the mods sheet. */
    static void row(final MainActivity a, final Game g,
                    Consumer<Ui.Setting> add, final Runnable refresh) {
        final File root = root(a, g.titleId);
        // Counts against the title's off set from Prefs, so the row reflects which mods the user
        // turned off.
        final int on = Mods.on(root, Prefs.modsOff(a, g.titleId));
        final List<File> mods = Mods.list(root);
        // The value shows the "none" text for an empty folder, otherwise an on-of-total pair such
        // as 2 of 3.
        add.accept(new Ui.Setting(a, "\uD83E\uDDE9", Tx.s(R.string.game_mods),
                v -> sheet(a, g, refresh))
                .value(mods.isEmpty() ? Tx.s(R.string.game_mods_none)
                        : Tx.s(R.string.game_mods_on_of, on, mods.size()))
                .badge(Tx.s(R.string.game_experimental))
                .note(Tx.s(R.string.game_mods_note))
                .chevron(a));
    }

    /** Lists the title's mods to turn on, off or remove, and offers importing a new one. */
    static void sheet(final MainActivity a, final Game g, final Runnable refresh) {
        final File root = root(a, g.titleId);
        final Set<String> off = Prefs.modsOff(a, g.titleId);
        final List<File> mods = Mods.list(root);

        // One slot more than there are mods: with 3 mods, indexes 0 to 2 are mods and index 3 is
        // the import entry.
        final String[] labels = new String[mods.size() + 1];
        for (int i = 0; i < mods.size(); i++)
            labels[i] = mods.get(i).getName() + "  \u00b7  "
                    + Tx.s(off.contains(mods.get(i).getName()) ? R.string.game_off : R.string.game_mods_on);
        labels[mods.size()] = Tx.s(R.string.game_mods_import);

        new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_mods_title, g.name))
                .setItems(labels, (d, which) -> {
                    // The extra last slot is the import entry, not a mod.
                    if (which == mods.size()) {
                        // The picker result arrives later with only a uri, so the game is kept in
                        // a static field that outlives this dialog.
                        pendingFor = g;
                        a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("*/*"), PICK_MOD);
                        return;
                    }
                    // The list was read when the sheet was built, so the index refers to that
                    // snapshot, not to the folder's current content.
                    final File mod = mods.get(which);
                    // True when the mod is currently off; it picks the first action's label and
                    // the new state.
                    final boolean was = off.contains(mod.getName());
                    new PadFocus.Builder(a)
                            .setTitle(mod.getName() + " \u00b7 " + Tx.s(R.string.game_mods_files, Mods.countFiles(mod)))
                            .setItems(new String[] {Tx.s(was ? R.string.game_mods_turn_on : R.string.game_mods_turn_off),
                                    Tx.s(R.string.game_mods_remove)}, (d2, which2) -> {
                                if (which2 == 0) {
                                    // Stores the opposite of the current state: an off mod gets
                                    // false (on), an on mod gets true (off).
                                    Prefs.modOff(a, g.titleId, mod.getName(), !was);
                                    refresh.run();
                                } else
                                    new PadFocus.Builder(a).setTitle(Tx.s(R.string.game_mods_remove_q, mod.getName())).setMessage(Tx.s(R.string.game_mods_remove_note))
                                            .setPositiveButton(Tx.s(R.string.game_mods_remove), (d3, w) -> {
                                                // The folder and its off entry are both dropped, so
                                                // a later import under the same name does not start
                                                // turned off.
                                                Mods.remove(root, mod.getName());
                                                Prefs.modOff(a, g.titleId, mod.getName(), false);
                                                refresh.run();
                                            }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                            }).setNegativeButton(Tx.s(R.string.common_cancel), null).show();
                }).setNegativeButton(Tx.s(R.string.common_close), null).show();
    }

    /** The game whose mod import is waiting for the document picker. */
    private static Game pendingFor;

    /** The result of {@link #PICK_MOD}: imports the picked zip into the pending game's mods. */
    static boolean documentResult(MainActivity a, int request, Uri uri) {
        // False lets the caller route other request codes; true means the result was consumed even
        // when nothing is imported.
        if (request != PICK_MOD)
            return false;
        final Game g = pendingFor;
        // Cleared before any work so a later result cannot reuse a game whose import already ran
        // or failed.
        pendingFor = null;
        // A null uri means the picker was cancelled; the result still counts as handled.
        if (g == null || uri == null)
            return true;
        ContentResolver resolver = a.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            // openInputStream can return null; turning it into an IOException sends it through the
            // same refusal message.
            if (in == null)
                throw new IOException("the file cannot be opened");
            Mods.Imported m = Mods.importZip(in, root(a, g.titleId), name(resolver, uri));
            Toast.makeText(a, Tx.s(R.string.game_mods_imported, m.dir.getName(), m.files), Toast.LENGTH_LONG).show();
        } catch (IOException | RuntimeException bad) {
            // String.valueOf turns a null message into "null" instead of failing while building
            // the error text.
            a.error(Tx.s(R.string.game_mods_refused, String.valueOf(bad.getMessage())));
        }
        // Reached after both success and failure.
        a.gameSettingsTop();
        return true;
    }

    /** The picked document's display name, else the uri's last path segment, else "mod". */
    private static String name(ContentResolver resolver, Uri uri) {
        // The provider may return no cursor, an empty cursor, a null column, or throw; each case
        // falls through to the uri.
        try (Cursor c = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0))
                return c.getString(0);
        } catch (RuntimeException e) {
            // A provider that cannot answer falls back to the uri's own name.
        }
        String seg = uri.getLastPathSegment();
        return seg != null ? seg : "mod";
    }

    /** The mod overlay for one title, "" when its profile does not take mods. */
    static String overlay(Context c, String titleId) {
        // A title without a profile, or whose profile has mods false, gets no overlay whatever is
        // in its mods folder.
        Profile p = Profile.of(titleId);
        if (p == null || !p.mods)
            return "";
        return Mods.overlay(root(c, titleId), Prefs.modsOff(c, titleId));
    }
}
