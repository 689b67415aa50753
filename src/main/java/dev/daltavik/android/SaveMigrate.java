/*
 * Copies a save from an old anchor location into the app's anchor when the app has no save of its
 * own. A cheap unlocked check comes first. Then both anchors are locked, app first, and the checks
 * are repeated. The parts are copied into a staging directory next to the app anchor and checked
 * against a manifest taken from the source. The device part and then the main part are renamed
 * into place and verified again. Every outcome is returned as a Result rather than thrown.
 */
package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class SaveMigrate {

    /**
     * Suffix of the staging name: for an app anchor named saves, staging is the sibling directory
     * .saves.migrate.
     */
    static final String STAGING = ".migrate";

    private SaveMigrate() {
    }

    /**
     * A save counts as present when either the anchor or its device location holds files.
     */
    static boolean hasSave(File anchor) {
        return SaveStore.hasFiles(anchor) || SaveStore.hasFiles(SaveStore.device(anchor));
    }

    /**
     * Same conditions as the unlocked checks at the start of migrate, without taking locks or
     * copying.
     */
    static boolean needed(File oldAnchor, File appAnchor) {
        return !SaveStore.same(oldAnchor, appAnchor)
                && !SaveStore.hasFiles(appAnchor)
                && !SaveStore.pending(appAnchor)
                && hasSave(oldAnchor);
    }

    /**
     * Staging sits in the same parent as the app anchor, so the later renames move directories
     * within that one parent.
     */
    static File staging(File appAnchor) {
        File parent = appAnchor.getAbsoluteFile().getParentFile();
        return new File(parent, "." + appAnchor.getName() + STAGING);
    }

    /**
     * True if a commit is pending, or if either the anchor or its device location has a ".old"
     * sibling or a marker for slot 1 or 2.
     */
    static boolean oldPending(File oldAnchor) {
        if (SaveStore.pending(oldAnchor)) return true;
        for (File anchor : new File[]{oldAnchor, SaveStore.device(oldAnchor)}) {
            if (new File(anchor.getPath() + ".old").exists()) return true;
            for (int slot = 1; slot <= 2; slot++)
                if (SaveStore.marker(anchor, slot).exists()) return true;
        }
        return false;
    }

    /**
     * copied holds the source manifest, and only a COPIED result sets it.
     */
    static final class Result {
        final State state;
        final String message;
        final SaveStore.Manifest copied;

        Result(State state, String message, SaveStore.Manifest copied) {
            this.state = state;
            this.message = message;
            this.copied = copied;
        }

        @Override
        public String toString() {
            return state + (message != null ? ": " + message : "");
        }
    }

    enum State {
        COPIED, APP_HAS_SAVE, NO_OLD_SAVE, FAILED
    }

    static Result migrate(File oldAnchor, File appAnchor) {
        if (SaveStore.same(oldAnchor, appAnchor))
            return new Result(State.APP_HAS_SAVE, null, null);
        if (SaveStore.hasFiles(appAnchor) || SaveStore.pending(appAnchor))
            return new Result(State.APP_HAS_SAVE, null, null);
        if (!hasSave(oldAnchor))
            return new Result(State.NO_OLD_SAVE, null, null);

        File staging = staging(appAnchor);
        try {
            // Locks close in reverse order after the inner finally has removed staging.
            try (SaveStore.Lock appLock = SaveStore.lock(appAnchor);
                 SaveStore.Lock oldLock = SaveStore.lock(oldAnchor)) {
                try {

                // Re-check under the locks: another process may have acted meanwhile.
                if (SaveStore.hasFiles(appAnchor) || SaveStore.pending(appAnchor))
                    return new Result(State.APP_HAS_SAVE, null, null);
                if (!hasSave(oldAnchor))
                    return new Result(State.NO_OLD_SAVE, null, null);
                // Any trace of an unfinished commit or restore on the old side yields FAILED, and
                // nothing is copied.
                if (oldPending(oldAnchor))
                    return new Result(State.FAILED, "the save in " + oldAnchor
                            + " has an unfinished commit or restore:"
                            + " it is finished at this start, and copied at the next", null);

                Map<String, File> parts = SaveStore.parts(oldAnchor);
                // A non-directory old anchor contributes only its device part, so no staged main
                // exists and an empty app anchor is created later.
                if (!oldAnchor.isDirectory())
                    parts.remove(SaveStore.MAIN);
                SaveStore.Manifest manifest = SaveStore.scanParts(parts);
                manifest.source = oldAnchor.getAbsolutePath();

                File appDevice = SaveStore.device(appAnchor);
                // Existing device files under the app are accepted only if diff returns null,
                // meaning they match the old device part exactly.
                if (SaveStore.hasFiles(appDevice)) {
                    String d = parts.containsKey(SaveStore.DEVICE)
                            ? manifest.sub(SaveStore.DEVICE).diff(SaveStore.scan(appDevice))
                            : "the old save has none";
                    if (d != null)
                        return new Result(State.FAILED, appDevice + " holds a device save but "
                                + appAnchor + " has no save, and it is not a copy of "
                                + SaveStore.device(oldAnchor) + " (" + d + ")", null);
                }

                // Copy into a staging directory first, verify, then move into place.
                if (staging.exists()) SaveStore.deleteTree(staging);
                // mkdirs returns false if the directory already exists, so a leftover that
                // deleteTree could not remove also fails here.
                if (staging.exists() || !staging.mkdirs())
                    throw new IOException("cannot create " + staging);

                for (Map.Entry<String, File> e : parts.entrySet())
                    SaveStore.copyTree(e.getValue(), new File(staging, e.getKey()));

                // The first diff checks the copy against the manifest, and the second rescans the
                // source to catch changes made during the copy.
                String d = manifest.diff(SaveStore.scan(staging));
                if (d != null) throw new IOException("the copy does not match the save (" + d + ")");
                d = manifest.diff(SaveStore.scanParts(parts));
                if (d != null) throw new IOException("the save changed while it was copied (" + d + ")");

                File stagedDevice = new File(staging, SaveStore.DEVICE);
                File stagedMain = new File(staging, SaveStore.MAIN);

                // The app device directory is cleared so that the staged device part can be
                // renamed onto its path.
                if (appDevice.exists()) SaveStore.deleteTree(appDevice);
                if (stagedDevice.isDirectory() && !stagedDevice.renameTo(appDevice))
                    throw new IOException("cannot move " + stagedDevice + " to " + appDevice);

                // The app anchor has no files at this point, so clearing it removes no save.
                if (appAnchor.exists()) SaveStore.deleteTree(appAnchor);
                if (appAnchor.exists())
                    throw new IOException("cannot clear the empty " + appAnchor);
                if (stagedMain.isDirectory()) {
                    if (!stagedMain.renameTo(appAnchor))
                        throw new IOException("cannot move " + stagedMain + " to " + appAnchor);
                } else if (!appAnchor.mkdirs()) {
                    throw new IOException("cannot create " + appAnchor);
                }
                SaveStore.dirSync(appAnchor);

                // Verify the moved copy; on mismatch remove it so the migration can be retried.
                Map<String, File> dst = new LinkedHashMap<>();
                // Each part name maps to its final location: MAIN to the app anchor, and any other
                // name to the app device.
                for (String name : parts.keySet())
                    dst.put(name, name.equals(SaveStore.MAIN) ? appAnchor : appDevice);
                d = manifest.diff(SaveStore.scanParts(dst));
                if (d != null) {
                    SaveStore.deleteTree(appAnchor);
                    SaveStore.deleteTree(appDevice);
                    throw new IOException("the app's copy does not match the save after the move ("
                            + d + ")");
                }
                return new Result(State.COPIED, null, manifest);
                } finally {
                    // Runs on every path under the locks, including the early returns and failures.
                    if (staging.exists()) SaveStore.deleteTree(staging);
                }
            }
        } catch (IOException | RuntimeException e) {
            // IO and runtime failures become FAILED with the exception's message, which may be
            // null.
            return new Result(State.FAILED, e.getMessage(), null);
        }
    }
}
