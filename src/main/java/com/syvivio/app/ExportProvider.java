/*
 * Maps content URIs with authority packageName + ".exports" and a single file-name segment to
 * files directly inside the cache "exports" folder. uri() builds such URIs, and file() resolves
 * them back, failing for anything unresolvable. openFile, query and getType all start from the
 * URI's last segment. Insert, update and delete always throw.
 */
package com.syvivio.app;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * يقدّم ملفات مجلد exports في الذاكرة المؤقتة للقراءة فقط، ويرفض أي مسار
 * يخرج عن ذلك المجلد.
 */
public final class ExportProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only the file name is kept, so a file outside the exports folder yields a URI that resolves
     * to the same-named file there, if any.
     */
    static Uri uri(Context context, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".exports")
                .appendPath(file.getName())
                .build();
    }

    /**
     * Every rejection becomes FileNotFoundException. The URI must have exactly one segment with no
     * slash or backslash, and the canonical result must sit directly in the canonical root and be
     * a regular file.
     */
    private File file(Uri uri) throws FileNotFoundException {
        try {
            File root = new File(getContext().getCacheDir(), "exports")
                    .getCanonicalFile();
            String name = uri.getLastPathSegment();
            if (uri.getPathSegments().size() != 1 || name == null
                    || name.contains("/") || name.contains("\\")) {
                throw new IOException();
            }

            // Canonicalising both paths makes ".." or a symlink leaving the folder fail the parent
            // check; a name of ".." resolves to the cache folder itself, whose parent is not root.
            File file = new File(root, name).getCanonicalFile();
            if (!root.equals(file.getParentFile()) || !file.isFile()) {
                throw new IOException();
            }
            return file;
        } catch (IOException error) {
            throw new FileNotFoundException("ملف غير متاح");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" passes; any write or other mode string is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("للقراءة فقط");
        return ParcelFileDescriptor.open(file(uri),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // Suffix checks are case-sensitive, so a ".PNG" name falls through to the generic type.
        if (name != null && name.endsWith(".png")) return "image/png";
        if (name != null && name.endsWith(".pdf")) return "application/pdf";
        if (name != null && name.endsWith(".csv")) return "text/csv";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] arguments,
            String sort) {
        try {
            File file = file(uri);
            // A null projection defaults to the two openable columns, name and size.
            if (projection == null) {
                projection = new String[] {
                        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                };
            }

            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                // Columns other than name and size get null values in the single row.
                row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index])
                        ? file.getName()
                        : OpenableColumns.SIZE.equals(projection[index])
                        ? Long.valueOf(file.length()) : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) {
            // An unresolvable URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri, ContentValues values, String where, String[] arguments) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String where, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
