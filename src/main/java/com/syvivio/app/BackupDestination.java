/*
 * Keeps the backup destination and writes backup files to it. The chosen document tree and its
 * label are stored in a private preference file: select checks a picked tree and takes a
 * persistable grant before storing it, and clear releases the grant and forgets the choice. save
 * sends a file to one of three places, in this order: the in-app Syvivio folder when
 * StorageAccess.granted holds, then Downloads/Syvivio through MediaStore on Android 10 and later
 * when no tree is given, and otherwise the chosen tree, but only while its persisted grant is
 * still read and write. Each route reports the name the file actually got and then deletes daily
 * backups beyond the 14 newest. select, clear and save are static synchronized, so calls to them
 * run one at a time on the class lock.
 */
package com.syvivio.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where backups are written: a folder chosen by the user through the document picker, the
 * in-app "Syvivio" folder, or Downloads/Syvivio.
 */
final class BackupDestination {
    /**
     * Label for the MediaStore default; describe returns it when there is no tree and no in-app
     * folder grant.
     */
    static final String DEFAULT_LABEL = "التنزيلات (Download) / Syvivio";
    /**
     * Read plus write mask: select requires both flags in the picker result, and save requires the
     * persisted grant to match this mask exactly.
     */
    private static final int READ_WRITE = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Message for any tree that is invalid, unreachable or no longer granted; select, save and
     * their error paths all reuse it.
     */
    private static final String PICK_AGAIN = "تعذّر الوصول إلى مجلد النسخ الاحتياطي. "
            + "تأكّد أنه متاح أو اختر المجلد من جديد.";

    private BackupDestination() {
    }

    /**
     * All state is kept here under two keys: "tree" holds the URI string and "label" holds the
     * display label computed when the folder was selected.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("backup_destination", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored. It does not check that the grant still exists; save
     * does that through persistedModes.
     */
    static Uri selected(Context context) {
        String value = preferences(context).getString("tree", null);
        return value == null ? null : Uri.parse(value);
    }

    /** Document URI of the root of a document tree. */
    private static Uri root(Uri tree) {
        // Turns the tree's own document ID into a document URI. That URI is the parent for
        // createDocument, the target of the metadata queries, and the base for listing children.
        return DocumentsContract.buildDocumentUriUsingTree(tree,
                DocumentsContract.getTreeDocumentId(tree));
    }

    /** Downloads through MediaStore is available as a default destination from Android 10. */
    static boolean hasDefault() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Human-readable label of a destination; the selected tree uses its stored label. */
    static String describe(Context context, Uri tree) {
        // Uses the same order as save: the in-app folder first, then Downloads on Android 10 and
        // later, and otherwise an empty string.
        if (tree == null) {
            return StorageAccess.granted(context)
                    ? "ذاكرة الهاتف / Syvivio"
                    : hasDefault() ? DEFAULT_LABEL : "";
        }
        // The stored label is reused only for the tree that is currently selected, so describing
        // it needs no provider query; any other tree is described from scratch.
        if (tree.equals(selected(context))) {
            String saved = preferences(context).getString("label", null);
            if (saved != null && !saved.isEmpty()) return saved;
        }
        return describe(context, tree, null);
    }

    /**
     * Builds "brand / name". For example, the external storage ID "primary:Backups" becomes the
     * internal storage label plus " / Backups", and an ID with an empty path after the colon gives
     * just the volume name.
     */
    private static String describe(Context c, Uri tree, String name) {
        String provider = tree.getAuthority();
        // A tree URI has the shape "/tree/<id>".
        boolean treeUri = tree.getPathSegments().size() == 2
                && "tree".equals(tree.getPathSegments().get(0));
        // For both tree and document URIs, the last path segment is the document ID, which is used
        // as the fallback label.
        String documentId = tree.getLastPathSegment();

        // External storage IDs are "<volume>:<path>"; the primary volume is shown as internal storage.
        if ("com.android.externalstorage.documents".equals(provider)
                && documentId != null) {
            int colon = documentId.indexOf(':');
            if (colon >= 0) {
                String volume = documentId.substring(0, colon);
                if ("primary".equalsIgnoreCase(volume)) volume = "التخزين الداخلي";
                String path = documentId.substring(colon + 1);
                return path.isEmpty() ? volume : volume + " / " + path;
            }
        }

        // select passes in the display name from its own cursor, which avoids a second query. A
        // failed or empty query leaves name null, and the document ID is used instead.
        if (name == null) {
            if (treeUri) {
                // A tree's display name is read from its root document.
                Uri docUri = root(tree);
                try (Cursor cursor = c.getContentResolver().query(docUri,
                        new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                } catch (RuntimeException ignored) {
                }
            } else {
                try (Cursor cursor = c.getContentResolver().query(tree,
                        new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                } catch (RuntimeException ignored) {
                }
            }
        }

        // A URI without an authority has no provider to label it, so the name or the whole URI
        // string is shown.
        if (provider == null) return name != null ? name : tree.toString();

        PackageManager pm = c.getPackageManager();
        // The provider's app label becomes the brand. If the authority cannot be resolved, the raw
        // authority string is shown instead.
        ProviderInfo info = pm.resolveContentProvider(provider, 0);
        String brand = info != null ? info.loadLabel(pm).toString() : provider;
        String label = name != null ? name : documentId;
        return label != null ? brand + " / " + label : brand;
    }

    /**
     * Finds the persisted grant whose URI equals this tree exactly and turns it into a FLAG mask.
     * A read-only grant gives only the read flag, which save rejects. No match gives 0.
     */
    private static int persistedModes(ContentResolver resolver, Uri tree) {
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            if (!tree.equals(permission.getUri())) continue;
            int modes = 0;
            if (permission.isReadPermission()) modes |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
            if (permission.isWritePermission()) modes |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            return modes;
        }
        return 0;
    }

    private static void release(ContentResolver resolver, Uri tree, int modes) {
        // A mask of 0 means nothing is held, so there is nothing to release. A SecurityException
        // is ignored, so releasing is best effort.
        if (modes == 0) return;
        try {
            resolver.releasePersistableUriPermission(tree, modes);
        } catch (SecurityException ignored) {
        }
    }

    /** Removes both the stored grant and the local choice. It does not affect backups already on disk. */
    static synchronized void clear(Context context) {
        Uri tree = selected(context);
        if (tree != null) {
            ContentResolver resolver = context.getContentResolver();
            // Releases exactly the modes still held, which may be fewer than read plus write if
            // some were already revoked.
            release(resolver, tree, persistedModes(resolver, tree));
        }
        // commit is synchronous, so a later call to selected sees the removal right away.
        preferences(context).edit().remove("tree").remove("label").commit();
    }

    /**
     * Validates the picked tree, takes the grant, checks that the root is a directory that allows
     * creating documents, and stores the choice. Any failure rolls back the grant and throws
     * IOException.
     */
    static synchronized void select(Context context, Uri tree, int flags) throws IOException {
        if (tree == null || !"content".equals(tree.getScheme())
                || tree.getAuthority() == null
                || (flags & READ_WRITE) != READ_WRITE) {
            throw new IOException(PICK_AGAIN);
        }
        ContentResolver resolver = context.getContentResolver();
        SharedPreferences prefs = preferences(context);
        Uri previous = selected(context);
        String previousLabel = prefs.getString("label", null);
        // Records the modes held before this call, so the rollback releases only what this call
        // added. Reselecting the current folder gives before equal to READ_WRITE, so READ_WRITE &
        // ~before is 0 and nothing is released.
        int before = persistedModes(resolver, tree);
        try {
            resolver.takePersistableUriPermission(
                    tree, Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The provider must resolve the tree's root, report it as a directory, and allow
            // creating documents in it before this new choice becomes active.
            Uri root = root(tree);
            String label;
            try (Cursor cursor = resolver.query(root, new String[]{
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()
                        || !DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1))
                        || (cursor.getInt(2) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE)
                        == 0) {
                    throw new IOException("اختر مجلداً يسمح بإنشاء ملفات النسخ الاحتياطي.");
                }
                label = describe(context, tree, cursor.getString(0));
            }
            // If saving the preferences fails, the previous tree and label are written back before
            // the error is thrown.
            if (!prefs.edit().putString("tree", tree.toString()).putString("label", label).commit()) {
                preferences(context).edit()
                        .putString("tree", previous != null ? previous.toString() : null)
                        .putString("label", previousLabel)
                        .commit();
                throw new IOException("تعذّر حفظ اختيار المجلد على الجهاز.");
            }
        } catch (IOException | RuntimeException cause) {
            release(resolver, tree, READ_WRITE & ~before);
            throw cause instanceof IOException ? (IOException) cause
                    : new IOException(PICK_AGAIN, cause);
        }
        // The old folder's grant is released only after the new choice is stored, and never when
        // the same tree is selected again.
        if (previous != null && !previous.equals(tree)) {
            release(resolver, previous, persistedModes(resolver, previous));
        }
    }

    /**
     * Saves the backup into the "Syvivio" folder of the phone's memory. An existing name gets a
     * " (n)" suffix, and only the 14 most recent daily backups are kept.
     */
    private static String saveToSyvivioFolder(File file, String name) throws IOException {
        java.io.File folder = StorageAccess.folder();
        // The second isDirectory check accepts a folder that exists even though mkdirs returned
        // false.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("تعذّر إنشاء مجلد Syvivio في ذاكرة الهاتف.");
        }
        java.io.File target = new java.io.File(folder, name);
        // Picks the first free copy number, for example "Syvivio-YYYY-MM-DD.db" becomes
        // "Syvivio-YYYY-MM-DD (1).db", then "(2)". The " (n).db" suffix is added whether or not
        // the name ended in ".db".
        for (int copy = 1; target.exists(); copy++) {
            // name is recomputed from the requested name on every pass, so suffixes never pile up.
            // "x.db" tries "x (1).db", then "x (2).db".
            String base = name.replaceFirst("\\.db$", "");
            target = new java.io.File(folder, base + " (" + copy + ").db");
        }
        // The file is written under a hidden temporary name and then renamed, so an interrupted
        // copy never carries a backup name.
        java.io.File pending = new java.io.File(folder, "." + target.getName() + ".tmp");
        try {
            DataStore.copy(file, pending);
            if (!pending.renameTo(target)) throw new IOException("تعذّر إتمام حفظ النسخة.");
        } catch (IOException | RuntimeException cause) {
            // Removes the partial file. The delete result is ignored because the original failure
            // is the one reported.
            pending.delete();
            throw new IOException("تعذّر حفظ النسخة في مجلد Syvivio. تأكّد من توفر مساحة.", cause);
        }
        // Only exact daily names count, including " (n)" copies. They are sorted newest first by
        // modification time, so with 16 matches, indices 14 and 15 (the two oldest) are deleted.
        java.io.File[] daily = folder.listFiles((dir, candidate) ->
                candidate.matches("Syvivio-[0-9]{4}-[0-9]{2}-[0-9]{2}( \\([0-9]+\\))?\\.db"));
        if (daily != null && daily.length > 14) {
            java.util.Arrays.sort(daily,
                    (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = 14; i < daily.length; i++) daily[i].delete();
        }
        // Returns the name that may carry a suffix, so the caller reports the file that actually
        // exists.
        return target.getName();
    }

    private static String saveToDownloads(Context context, File file, String name) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentValues item = new ContentValues();
        item.put(MediaStore.Downloads.DISPLAY_NAME, name);
        item.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
        item.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Syvivio");
        item.put(MediaStore.Downloads.IS_PENDING, 1);

        Uri document = null;
        // The source file is opened before insert, so a missing file fails before any MediaStore
        // row is created.
        try (InputStream input = new FileInputStream(file)) {
            document = resolver.insert(downloads, item);
            if (document == null) throw new IOException("تعذّر إنشاء ملف النسخة في التنزيلات.");
            try (OutputStream output = resolver.openOutputStream(document, "w")) {
                if (output == null) throw new IOException("تعذّر الكتابة في التنزيلات.");
                BackupActivity.stream(input, output);
            }
            ContentValues complete = new ContentValues();
            complete.put(MediaStore.Downloads.IS_PENDING, 0);
            resolver.update(document, complete, null, null);
            try (Cursor saved = resolver.query(document, new String[]{MediaStore.Downloads.DISPLAY_NAME},
                    null, null, null)) {
                if (saved != null && saved.moveToFirst() && !saved.isNull(0)) {
                    // Android renames de-duplicated files: report the saved name rather than the
                    // one requested.
                    name = saved.getString(0);
                }
            }
            // Pruning runs only after the new file is published and its name is read back.
            pruneDaily(resolver, downloads);
            return name;
        } catch (IOException | RuntimeException cause) {
            // A row that was inserted but not finished is deleted, so a failed backup leaves no
            // partial entry. A failure during that delete is ignored.
            if (document != null) {
                try {
                    resolver.delete(document, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            throw new IOException("تعذّر حفظ النسخة في التنزيلات. تأكّد من توفر مساحة.", cause);
        }
    }

    /** Keeps only the 14 most recent daily backups in Downloads/Syvivio. */
    private static void pruneDaily(ContentResolver resolver, Uri downloads) {
        // Collects IDs ordered by DATE_ADDED descending, so every index from 14 up is older than
        // the 14 kept.
        String[] columns = {MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME};
        java.util.List<Long> daily = new java.util.ArrayList<>();
        try (Cursor found = resolver.query(downloads, columns,
                MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
                new String[]{Environment.DIRECTORY_DOWNLOADS + "/Syvivio%"},
                MediaStore.Downloads.DATE_ADDED + " DESC")) {
            while (found != null && found.moveToNext()) {
                // Only daily names ("Syvivio-YYYY-MM-DD…") are touched.
                if (found.getString(1).matches(
                        "Syvivio-[0-9]{4}-[0-9]{2}-[0-9]{2}( \\([0-9]+\\))?\\.db")) {
                    daily.add(found.getLong(0));
                }
            }
        } catch (RuntimeException ignored) {
            // If the query fails, pruning is skipped. The backup is already saved, so this never
            // fails the save.
            return;
        }
        for (int i = 14; i < daily.size(); i++) {
            // Each delete is independent, so one failure does not stop the others.
            try {
                resolver.delete(ContentUris.withAppendedId(downloads, daily.get(i)), null, null);
            } catch (RuntimeException ignored) {
            }
        }
    }


    /** Keeps only the 14 most recent daily backups in the chosen tree, never deleting protectedDocument. */
    private static void pruneDaily(ContentResolver resolver, Uri tree, Uri protectedDocument) {
        // Lists only the direct children of the root. A missing last-modified value counts as 0,
        // so such files sort last and are deleted first. The new document is skipped even when it
        // falls past index 14, for example if the provider reports an old timestamp. Every
        // exception is swallowed, so a pruning error never fails the save.
        try {
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                    DocumentsContract.getDocumentId(root(tree)));
            java.util.List<Object[]> daily = new java.util.ArrayList<>();
            try (Cursor found = resolver.query(children, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
                while (found != null && found.moveToNext()) {
                    if (!found.isNull(1) && found.getString(1).matches(
                            "Syvivio-[0-9]{4}-[0-9]{2}-[0-9]{2}( \\([0-9]+\\))?\\.db")) {
                        daily.add(new Object[]{found.getString(0),
                                found.isNull(2) ? 0L : found.getLong(2)});
                    }
                }
            }
            java.util.Collections.sort(daily,
                    (a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            for (int i = 14; i < daily.size(); i++) {
                Uri item = DocumentsContract.buildDocumentUriUsingTree(tree,
                        (String) daily.get(i)[0]);
                if (item.equals(protectedDocument)) continue;
                DocumentsContract.deleteDocument(resolver, item);
            }
        } catch (Exception ignored) {
        }
    }

    static synchronized String save(Context context, Uri tree, File file, String name)
            throws IOException {
        // The tree argument is used as given, not read from the preferences, so the caller decides
        // which destination applies.
        ContentResolver resolver = context.getContentResolver();
        // When the in-app "Syvivio" folder is available it takes precedence.
        if (tree == null && StorageAccess.granted(context)) {
            return saveToSyvivioFolder(file, name);
        }
        // Without a chosen folder, Android 10+ falls back to Downloads/Syvivio through MediaStore.
        if (tree == null && hasDefault()) {
            return saveToDownloads(context, file, name);
        }
        // The permission may have been revoked even though the tree is still stored as selected.
        if (tree == null || persistedModes(resolver, tree) != READ_WRITE) {
            throw new IOException(PICK_AGAIN);
        }
        Uri document = null;
        try (InputStream input = new FileInputStream(file)) {
            // The document is created under the tree root. A provider returning null is treated as
            // a lost folder.
            document = DocumentsContract.createDocument(resolver, root(tree),
                    "application/octet-stream", name);
            if (document == null) throw new IOException(PICK_AGAIN);
            // The provider may give the document a different name than the one requested; report
            // the name actually saved.
            try (Cursor cursor = resolver.query(document,
                    new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                // Failing to read the name back counts as a failure, so the new document is
                // deleted and nothing is reported under a wrong name.
                if (cursor == null || !cursor.moveToFirst() || cursor.isNull(0)) {
                    throw new IOException("تعذّر التحقق من اسم ملف النسخة في المجلد المختار.");
                }
                name = cursor.getString(0);
            }
            // Opened in "w" mode so the document is written from the start.
            try (OutputStream output = resolver.openOutputStream(document, "w")) {
                BackupActivity.stream(input, output);
            }
            // Keeps only the 14 most recent backups in the folder chosen by the user.
            pruneDaily(resolver, tree, document);
            return name;
        } catch (IOException | RuntimeException cause) {
            // Deletes the partially written document, ignoring any error while doing so.
            if (document != null) {
                try {
                    DocumentsContract.deleteDocument(resolver, document);
                } catch (IOException | RuntimeException ignored) {
                }
            }
            // A SecurityException means the grant was lost, so it is reported as PICK_AGAIN. Any
            // other failure, including the IOExceptions thrown above, is wrapped in the space or
            // writability message, with the original failure kept as the cause.
            throw cause instanceof SecurityException ? new IOException(PICK_AGAIN, cause)
                    : new IOException("تعذّر إكمال النسخ إلى المجلد المختار. "
                            + "تأكّد من توفر مساحة ومن إمكانية الكتابة.", cause);
        }
    }
}
