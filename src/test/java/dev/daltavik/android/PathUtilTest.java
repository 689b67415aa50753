/*
 * Checks that PathUtil turns Storage Access Framework document and tree URIs into filesystem
 * paths. The phone's "primary" volume maps under /storage/emulated/0, other volumes map to
 * /storage/<volume id>, and URIs it cannot place give null.
 */
package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;

public class PathUtilTest {
    /**
     * The authority of Android's external storage documents provider, whose ids take the form
     * "volume:relative path".
     */
    private static final String STORAGE = "com.android.externalstorage.documents";

    @Test
    public void documentIdsOfPhoneAndCardAreFiles() {
        // "primary:Download/x.zip" becomes /storage/emulated/0/Download/x.zip, while a named
        // volume such as ABCD-1234 is placed directly under /storage with spaces kept as they are.
        assertEquals("/storage/emulated/0/Download/x.zip", PathUtil.documentToPath(
                DocumentsContract.buildDocumentUri(STORAGE, "primary:Download/x.zip")));
        assertEquals("/storage/ABCD-1234/Games/a b.nsp", PathUtil.documentToPath(
                DocumentsContract.buildDocumentUri(STORAGE, "ABCD-1234:Games/a b.nsp")));
        // The downloads provider's raw ids hold the path.
        assertEquals("/storage/emulated/0/Download/y.zip", PathUtil.documentToPath(
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents",
                        "raw:/sdcard/Download/y.zip")));
        // A media id of the downloads provider names no path.
        assertNull(PathUtil.documentToPath(DocumentsContract.buildDocumentUri(
                "com.android.providers.downloads.documents", "msf:42")));
    }

    @Test
    public void treeIdsAreFolders() {
        assertEquals("/storage/emulated/0/Games/dump", PathUtil.treeToPath(
                DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:Games/dump")));
        // An empty path after the colon gives the volume root, with no trailing slash.
        assertEquals("/storage/emulated/0", PathUtil.treeToPath(
                DocumentsContract.buildTreeDocumentUri(STORAGE, "primary:")));
        assertEquals("/storage/1F2E-3D4C", PathUtil.treeToPath(
                DocumentsContract.buildTreeDocumentUri(STORAGE, "1F2E-3D4C:")));
    }

    @Test
    public void aUriThatIsNoDocumentGivesNull() {
        // A content URI from another provider is neither a document nor a tree URI, so both
        // conversions give null.
        Uri other = Uri.parse("content://com.some.frontend.files/root/storage/emulated/0/g.nsp");
        assertNull(PathUtil.documentToPath(other));
        assertNull(PathUtil.treeToPath(other));
    }
}
