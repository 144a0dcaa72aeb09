package com.syvivio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import java.io.File;
import java.io.FileNotFoundException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Files app's document provider, which the device here lacks: one folder
 * "Backups" (document "root", kept in the cache as "picked") whose files are documents by name.
 * A plain provider answering the document calls, because Robolectric's resolver queries in the
 * form DocumentsProvider refuses.
 */
public class FolderProvider extends ContentProvider {
    static final String AUTHORITY = "test.folders";

    /** Registers the provider and returns its folder's tree, as the folder picker returns it. */
    static Uri install() {
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root");
    }

    static Uri document(String name) { return DocumentsContract.buildDocumentUri(AUTHORITY, name); }

    static File folder() {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
        folder.mkdirs();
        return folder;
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String id = DocumentsContract.getDocumentId(uri);
        boolean root = "root".equals(id);
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.newRow().add(Document.COLUMN_DISPLAY_NAME, root ? "Backups" : id)
                .add(Document.COLUMN_MIME_TYPE, root ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, root ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        return cursor;
    }

    /** DocumentsContract.createDocument: the new document takes the name asked for. */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle created = new Bundle();
        created.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(
                extras.getParcelable("uri"), extras.getString(Document.COLUMN_DISPLAY_NAME)));
        return created;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(folder(), DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
