package dev.daltavik.android;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Picked documents and folders as file paths: the document id names the
 * volume and the path on it; Frontend knows the mount forms.
 */
final class PathUtil {
    /** The provider whose ids are "volume:path on the volume". */
    private static final String STORAGE = "com.android.externalstorage.documents";

    private PathUtil() {}

    /** The file a document URI names, or null when it names none. */
    static String documentToPath(Uri uri) {
        try {
            return idToPath(uri.getAuthority(), DocumentsContract.getDocumentId(uri));
        } catch (IllegalArgumentException e) {
            // Not a document URI, for example another app's own content URI.
            return null;
        }
    }

    /** The folder a tree URI names, or null when it names none. */
    static String treeToPath(Uri uri) {
        try {
            return idToPath(uri.getAuthority(), DocumentsContract.getTreeDocumentId(uri));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String idToPath(String authority, String id) {
        if (id == null) return null;
        // "raw:/storage/emulated/0/Download/x.zip" from the downloads provider holds the path itself.
        String embedded = Frontend.embeddedPath(id);
        if (embedded != null) return Frontend.normal(embedded);
        int colon = id.indexOf(':');
        if (!STORAGE.equals(authority) || colon < 0) return null;
        String volume = id.substring(0, colon);
        String mount;
        // "primary:Download/x.zip" is on the phone's own storage, "home:x" in its Documents folder,
        // "ABCD-1234:dir/x" on the card mounted as /storage/ABCD-1234.
        if (volume.equalsIgnoreCase("primary")) mount = Frontend.normal("/sdcard");
        else if (volume.equalsIgnoreCase("home")) mount = Frontend.normal("/sdcard/Documents");
        else if (volume.matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}")) mount = "/storage/" + volume;
        else return null;
        return Frontend.volumePath(mount, id.substring(colon + 1));
    }
}
