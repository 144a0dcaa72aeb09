/*
 * An administrator-only maintenance screen for exporting, restoring, importing and cleaning shop
 * data, with the whole page built by show(). System document pickers are launched with request
 * codes, and their results are stored in pendingUri, pendingRequest and pendingFlags, which
 * survive activity recreation. handlePickerResult processes a stored result only after the admin
 * check in onCreate has set adminReady. File work runs on a background thread through runFileTask,
 * which the working flag keeps to one task at a time, and each task returns a Runnable that runs
 * on the UI thread after the page is rebuilt. Restores and name imports copy the picked document
 * into a cache file and validate it before asking the user to confirm any change.
 */
package com.syvivio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** Data maintenance screen: backup, restore and cleanup for the administrator. */
public final class BackupActivity extends Activity {
    /**
     * Request codes tell handlePickerResult what a result is for: the folder and EXPORT_FILE codes
     * are checked explicitly, IMPORT_NAMES adds customers only, and any other code that reaches
     * the import path, which here is IMPORT_FILE, leads to a full restore.
     */
    private static final int EXPORT_FILE = 701;
    private static final int GRANTS = 3;
    private static final int IMPORT_FILE = 702;
    private static final int SELECT_FOLDER = 703;
    private static final int SELECT_FOLDER_AND_SAVE = 704;
    private static final int IMPORT_NAMES = 705;
    /**
     * True while a background file task is running; it blocks new picker launches and new tasks,
     * and it stops onResume from rebuilding the page in the middle of a task.
     */
    private boolean working;
    /**
     * Set only after Session.requireAdmin succeeds, so handlePickerResult and onResume do nothing
     * before the admin check has passed.
     */
    private boolean adminReady;
    /**
     * A non-null value means a picker result is queued and not yet handled; it is cleared before
     * its task starts so the same result is not processed twice.
     */
    private Uri pendingUri;
    private int pendingRequest;
    private int pendingFlags;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores a picker result that arrived before the activity was recreated; it is handled
        // at the end of the callback below, once the admin check passes.
        if (saved != null) {
            pendingUri = saved.getParcelable("backupUri");
            pendingRequest = saved.getInt("backupRequest");
            pendingFlags = saved.getInt("backupFlags");
        }
        // The admin check and the page build both run inside this callback, and any exception
        // shows an error and closes the screen instead of showing partial controls.
        Session.enter(this, () -> {
            try {
                Session.requireAdmin();
                adminReady = true;
                show();
                // Runs after show() so that a result restored from saved state is processed on a
                // page that already exists.
                handlePickerResult();
            } catch (Exception unavailable) {
                Ui.error(this, unavailable);
                finish();
            }
        });
    }

    /**
     * Called again after folder changes, cleanup and every file task, so the folder labels and the
     * list of in-app backups reflect the current state.
     */
    private void show() {
        LinearLayout root = Ui.page(this, "صيانة البيانات",
                "نسخ بيانات المحل واستعادتها");
        Ui.label(root, "النسخة تشمل العملاء والسجل والحسابات وإعدادات الخطوط. لا تشمل تفعيل الاشتراك. احفظها بمكان خاص لأنها تحتوي بيانات محلك.");

        Uri folder = BackupDestination.selected(this);
        LinearLayout save = Ui.card(root, "تصدير نسخة احتياطية");
        // The label is chosen in this order: with no folder chosen and storage access granted,
        // phone memory/Syvivio; with no folder and a default available, Download/Syvivio; with no
        // folder and no default, a prompt to choose one; otherwise the description of the chosen
        // folder.
        Ui.label(save, folder == null
                && StorageAccess.granted(this) ? "تُحفظ النسخ اليدوية واليومية في:\n"
                + "ذاكرة الهاتف / Syvivio"
                : folder == null ? BackupDestination.hasDefault()
                ? "تُحفظ النسخ اليدوية واليومية في:\n"
                + "التنزيلات (Download) / Syvivio"
                : "اختر مجلداً من تطبيق الملفات لحفظ النسخ اليدوية واليومية فيه."
                : "تُحفظ النسخ اليدوية واليومية في:\n"
                + BackupDestination.describe(this, folder));
        String folderIssue = MaintenanceService.folderIssue(this);
        if (!folderIssue.isEmpty()) Ui.label(save, folderIssue).setTextColor(ShopTools.RED);
        // Saves at once when any destination is available; otherwise it opens the folder picker
        // with SELECT_FOLDER_AND_SAVE, so the backup is written right after a folder is chosen.
        Ui.button(save, "تصدير نسخة الآن", true, () -> {
            if (folder != null || BackupDestination.hasDefault()
                    || StorageAccess.granted(this)) {
                saveToFolder(folder);
            } else {
                pickFolder(SELECT_FOLDER_AND_SAVE);
            }
        });
        // The user picks a single target document, which writeBackup then overwrites with a
        // snapshot of the database.
        Ui.button(save, "تصدير إلى مكان آخر…", () -> launchPicker(new Intent(
                Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, "Syvivio-" + DataStore.date() + ".db"), EXPORT_FILE));

        LinearLayout restore = Ui.card(root, "استيراد نسخة احتياطية");
        Ui.label(restore, "تستبدل النسخة المختارة بيانات المحل الحالية، وتُحفظ نسخة أمان منها أولاً. "
                + "تقبل نسخ «رصيدك» ونسخ التطبيقات القديمة.");
        Ui.button(restore, "استيراد نسخة من ملف", true, () -> launchPicker(new Intent(
                Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), IMPORT_FILE));
        Ui.label(restore, "أو أضف الزبائن فقط من نسخة (رصيدك أو التطبيقات القديمة) "
                + "دون سجل التحويلات والحسابات:");
        Ui.button(restore, "استيراد الأسماء فقط (بدون السجل)", () -> launchPicker(new Intent(
                Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), IMPORT_NAMES));

        LinearLayout folderCard = Ui.card(root, "مجلد الحفظ");
        // This button appears only when neither a chosen folder nor storage access exists.
        if (folder == null && !StorageAccess.granted(this)) {
            Ui.button(folderCard, "حفظ النسخ في مجلد Syvivio بذاكرة الهاتف",
                    () -> StorageAccess.explain(this));
        }
        // Clearing the chosen folder falls back to the phone folder or the Download folder, so
        // this option is offered only when one of them is usable.
        if (folder != null && (StorageAccess.granted(this) || BackupDestination.hasDefault())) {
            Ui.button(folderCard, StorageAccess.granted(this)
                            ? "الرجوع لمجلد Syvivio بذاكرة الهاتف"
                            : "الرجوع لمجلد التنزيلات / Syvivio", () -> {
                BackupDestination.clear(this);
                show();
            });
        }
        Ui.button(folderCard, folder == null ? StorageAccess.granted(this)
                        ? "اختيار مجلد آخر للحفظ (اختياري)" : "اختيار مجلد الحفظ"
                : "تغيير مجلد الحفظ", () -> pickFolder(SELECT_FOLDER));

        // Checks the live database file directly on the UI thread, with no snapshot.
        Ui.button(root, "تدقيق سلامة قاعدة البيانات", () -> {
            boolean valid = DataStore.isShopDatabase(DataStore.file(this));
            if (valid) Ui.message(this, "تدقيق البيانات", "قاعدة البيانات سليمة.");
            else Ui.failure(this, "تدقيق البيانات", "تعذر تأكيد سلامة البيانات. احتفظ بنسخة قبل أي تعديل.");
        });

        LinearLayout cleanup = Ui.card(root, "حذف سجلات التحويل القديمة");
        DataStore store = DataStore.get(this);
        EditText days = Ui.number(cleanup, "الاحتفاظ بسجلات آخر (يوم)", store.setting("keep_event_days", "30"));
        Ui.label(cleanup, "تُحذف العمليات النقدية الأقدم فقط. عمليات الدين تبقى حتى لا تتغير ذمم الزبائن، وتُحفظ نسخة أمان قبل الحذف.");
        Ui.button(cleanup, "حذف السجلات الأقدم", () -> {
            // The permission is checked before the input is parsed; intValueExact rejects
            // fractional or oversized values, so an input of "7.5" fails rather than being
            // rounded.
            Session.requirePermission(store, "deleteevent");
            int keep = Numbers.decimal(Ui.value(days)).intValueExact();
            // Zero or negative day counts are rejected because they would remove every cash
            // record.
            if (keep < 1) throw new IllegalArgumentException("يرجى ادخال عدد الأيام");
            Ui.confirm(this, "حذف السجلات", "هل أنت متأكد من حذف السجلات الأقدم من "
                            + keep + " يوماً؟", () -> {
                        // Order matters: the safety copy is taken first, and if the snapshot or
                        // the copy fails, the thrown exception ends the action before any setting
                        // changes or records are deleted.
                        File safety = new File(DataStore.root(this), "backups");
                        safety.mkdirs();
                        try {
                            File snapshot = store.snapshot();
                            try {
                                DataStore.copy(snapshot,
                                        new File(safety, "before-cleanup-" + System.currentTimeMillis()
                                                + ".db"));
                            } finally { snapshot.delete(); }
                        } catch (IOException cause) {
                            throw new IllegalStateException("تعذر حفظ نسخة الأمان؛ لم يُحذف شيء", cause);
                        }
                        // The chosen retention is stored so the field shows the same value the
                        // next time the page is built.
                        store.putSetting("keep_event_days", String.valueOf(keep));
                        int removed = store.deleteOlderEvents(keep);
                        Ui.message(this, "حذف السجلات", "حُذفت " + removed + " عملية.");
                        show();
                    });
        });

        LinearLayout backups = Ui.card(root, "نسخ الأمان داخل التطبيق");
        File directory = new File(DataStore.root(this), "backups");
        // listFiles returns null when the directory does not exist yet, and that case is handled
        // like an empty list.
        File[] items = directory.listFiles((dir, name) -> name.endsWith(".db"));
        if (items == null || items.length == 0) Ui.label(backups, "لا توجد نسخة يومية بعد.");
        else {
            // The comparator compares right to left, so the newest file comes first; each button
            // restores that file directly, without copying it to the cache.
            Arrays.sort(items, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
            for (File item : items) Ui.button(backups, item.getName(), () -> confirmRestore(item));
        }

        // Factory reset is offered only on the administrator account and asks
        // for two deliberate confirmations before it deletes anything.
        if (Session.admin()) {
            LinearLayout danger = Ui.card(root, "تصفير قاعدة البيانات");
            Ui.label(danger, "يحذف كل بيانات المحل: العملاء والسجل والحسابات والموردين وإعدادات الخطوط والأسعار، ويعيد التطبيق كأول تثبيت. الاشتراك لا يتأثر. تُحفظ نسخة أمان في القائمة أعلاه قبل الحذف.");
            Button wipe = Ui.button(danger, "تصفير قاعدة البيانات", this::confirmReset);
            wipe.setTextColor(Color.WHITE);
            wipe.setBackground(Ui.ripple(this, Ui.bg(this, ShopTools.RED, 12)));
        }
        Ui.button(root, "العودة", this::finish);
        // Asks MaintenanceService to schedule its work each time the page is rebuilt.
        schedule(this);
    }

    /** Full reset, guarded by two confirmations and a typed confirmation word. */
    private void confirmReset() {
        // The admin check is repeated in the final action, because the dialogs can stay open after
        // the session changes.
        Session.requireAdmin();
        Ui.confirm(this, "تصفير قاعدة البيانات", "هل انت متأكد من الحذف؟ ستُحذف كل بيانات المحل من هذا الجهاز.", () -> {
            LinearLayout content = Ui.column(this);
            Ui.label(content, "للتأكيد النهائي اكتب كلمة: تصفير");
            EditText typed = Ui.words(content, "كلمة التأكيد", "");
            Ui.dialog(this, "تأكيد نهائي", content, "حذف كل البيانات", () -> {
                // The typed word must match exactly, with no trimming done here; the exception
                // aborts the action with nothing deleted.
                if (!"تصفير".equals(Ui.value(typed))) {
                    throw new IllegalArgumentException("الكلمة غير مطابقة؛ لم يُحذف شيء");
                }
                Session.requireAdmin();
                File safety;
                try {
                    // reset() returns the safety backup file, and its name is shown so the user
                    // can restore it from this screen later.
                    safety = DataStore.get(this).reset();
                } catch (IOException cause) {
                    throw new IllegalStateException(cause.getMessage(), cause);
                }
                // After locking, the app restarts at LicenseActivity with the task cleared, so no
                // screen still holding the old data remains open.
                Session.lock();
                new Ui.Dialog(this).setTitle("تم التصفير")
                        .setMessage("بدأت بيانات المحل من جديد. نسخة الأمان: "
                                + safety.getName() + "\nيمكن استرجاعها من صيانة البيانات.")
                        .setCancelable(false).setPositiveButton("متابعة", (dialog, which) -> {
                    startActivity(new Intent(this, LicenseActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }).show();
            });
        });
    }

    static void schedule(Context context) {
        MaintenanceService.schedule(context);
    }

    /**
     * The refresh is skipped while a task runs or a result is waiting, because runFileTask calls
     * show() itself when it finishes.
     */
    @Override protected void onResume() { super.onResume(); if (adminReady && !working && pendingUri == null) show(); }

    /**
     * Persistable and prefix grants are requested so the chosen tree can be written to later; the
     * flags returned with the result are passed to BackupDestination.select.
     */
    private void pickFolder(int requestCode) {
        launchPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION), requestCode);
    }

    private void launchPicker(Intent intent, int requestCode) {
        Session.requireAdmin();
        // Launches are ignored while a task runs, so a second result cannot replace the one in
        // progress.
        if (working) return;
        Uri current = BackupDestination.selected(this);
        // EXTRA_INITIAL_URI exists from API 26; it opens the picker inside the folder already
        // chosen, converted from a tree URI to a document URI.
        if (current != null && Build.VERSION.SDK_INT >= 26) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUriUsingTree(current,
                            DocumentsContract.getTreeDocumentId(current)));
        }
        startActivityForResult(intent, requestCode);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("backupUri", pendingUri);
        outState.putInt("backupRequest", pendingRequest);
        outState.putInt("backupFlags", pendingFlags);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled or empty results leave any earlier pending state untouched.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        pendingUri = data.getData();
        // The result intent's flags carry the URI permissions the picker granted, and these are
        // needed when the folder is persisted.
        pendingFlags = data.getFlags();
        pendingRequest = request;
        handlePickerResult();
    }

    /**
     * The work runs off the UI thread and returns what to show afterwards, so UI calls stay on the
     * main thread.
     */
    private interface FileTask { Runnable run() throws Exception; }

    /**
     * The working flag is set and cleared only on the UI thread, and any exception from the task
     * becomes an error Runnable, so the flag is always reset.
     */
    private void runFileTask(FileTask task) {
        Session.requireAdmin();
        if (working) return;
        working = true;
        new Thread(() -> {
            Runnable after;
            try {
                // The admin status is checked again on the worker thread, in case the session
                // ended while the task was starting.
                Session.requireAdmin();
                after = task.run();
            } catch (Exception cause) {
                after = () -> Ui.error(this, cause);
            }
            final Runnable done = after;
            runOnUiThread(() -> {
                working = false;
                // If the screen was closed or admin rights were lost during the work, the result
                // is dropped silently; otherwise the page is rebuilt first, so the message appears
                // over fresh content.
                if (isDestroyed() || isFinishing() || !Session.admin()) return;
                show();
                done.run();
            });
        }, "backup-file").start();
    }

    private void handlePickerResult() {
        if (!adminReady || pendingUri == null) return;
        Uri uri = pendingUri;
        int request = pendingRequest;
        int flags = pendingFlags;
        // Cleared before the task starts so that onResume and onSaveInstanceState no longer see
        // this result.
        pendingUri = null;
        runFileTask(() -> {
            if (request == SELECT_FOLDER || request == SELECT_FOLDER_AND_SAVE) {
                BackupDestination.select(this, uri, flags);
                // For SELECT_FOLDER_AND_SAVE, the folder is stored first and then written to,
                // which completes the deferred export-now action.
                if (request == SELECT_FOLDER_AND_SAVE) return writeBackup(uri, true);
                String where = BackupDestination.describe(this, uri);
                return () -> Ui.message(this, "مجلد النسخ الاحتياطية",
                        "تم اختيار المجلد\n" + where);
            }
            if (request == EXPORT_FILE) return writeBackup(uri, false);

            // Both import kinds copy into the same fixed cache file, replacing any earlier
            // candidate, so the data is validated from a local copy rather than from the provider
            // stream.
            File candidate = new File(getCacheDir(), "restore-candidate.db");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(candidate)) { stream(in, out); }
            if (!DataStore.isShopDatabase(candidate)) {
                throw new IOException("الملف ليس نسخة بيانات صالحة لرصيدك");
            }
            if (request == IMPORT_NAMES) {
                // This first call with false only counts customers; the rows are added later, in
                // confirmImportNames, by a second call with true after the user confirms.
                int[] summary = DataStore.get(this).importCustomers(candidate, false);
                return () -> confirmImportNames(candidate, summary);
            }
            return () -> confirmRestore(candidate);
        });
    }

    private void saveToFolder(Uri folder) {
        runFileTask(() -> writeBackup(folder, true));
    }

    /**
     * Both modes write a fresh snapshot, not the live file; folder mode creates a new timestamped
     * document, while file mode overwrites the URI the user chose.
     */
    private Runnable writeBackup(Uri target, boolean usesFolder) throws IOException {
        File snapshot = DataStore.get(this).snapshot();
        try {
            String location;
            if (usesFolder) {
                // Colons in the time are replaced, so a time of 14:05 becomes 14-05 in the file
                // name.
                String file = "Syvivio-" + DataStore.date() + "-"
                        + DataStore.time().replace(':', '-') + ".db";
                location = BackupDestination.save(this, target, snapshot, file);
                location = BackupDestination.describe(this, target) + " / " + location;
            } else {
                try (InputStream in = new FileInputStream(snapshot);
                     OutputStream out = getContentResolver()
                             .openOutputStream(target, "wt")) { stream(in, out); }
                location = BackupDestination.describe(this, target);
            }
            String finalLocation = location;
            return () -> Ui.message(this, "النسخ الاحتياطي",
                    "تم حفظ النسخة في\n" + finalLocation);
        } finally {
            // The snapshot is deleted even when saving fails, so no temporary copy is left behind.
            snapshot.delete();
        }
    }

    private void confirmImportNames(File candidate, int[] summary) {
        // summary = {customers in the backup, new ones not already present}
        if (summary[1] == 0) {
            Ui.message(this, "استيراد الأسماء", "في النسخة " + summary[0]
                    + " زبوناً، ولا يوجد بينهم زبون جديد يمكن إضافته (موجودون عندك، أو خدمتهم غير موجودة في هذا المحل). لم يُضف شيء.");
            return;
        }
        Ui.confirm(this, "استيراد الأسماء فقط", "في النسخة " + summary[0] + " زبوناً، منهم "
                        + summary[1] + " غير موجودين عندك.\n\nسيُضاف الجدد فقط بأسمائهم وأرقامهم وأكوادهم. "
                        + "لا يتغيّر سجل التحويلات ولا الحسابات ولا الدفعات.",
                () -> runFileTask(() -> {
                    // The second pass performs the insert, and the count in result[1] is what is
                    // reported back.
                    int[] result = DataStore.get(this).importCustomers(candidate, true);
                    return () -> Ui.message(this, "استيراد الأسماء",
                            "تمت إضافة " + result[1] + " زبوناً.");
                }));
    }

    private void confirmRestore(File candidate) {
        Ui.confirm(this, "استرجاع بيانات المحل", "سيتم استبدال البيانات المحلية بالنسخة المختارة، "
                + "مع حفظ نسخة من البيانات الحالية للرجوع إليها. لن يتغير اشتراكك أو تفعيل الجهاز.",
                () -> runFileTask(() -> {
                    // Runs on the worker thread; the confirmation text promises that the current
                    // data is kept as a backup before it is replaced.
                    DataStore.get(this).restore(candidate);
                    JobsScreen.arm(getApplicationContext());
                    return () -> Ui.message(this, "تم الاسترجاع",
                            "تمت استعادة بيانات المحل. أغلق الصفحات المفتوحة وافتحها مجدداً.");
                }));
    }

    /**
     * Null streams, which openInputStream and openOutputStream can return, are treated as an open
     * failure; closing the streams is left to the caller's try-with-resources.
     */
    static void stream(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) throw new IOException("تعذر فتح الملف");
        byte[] buffer = new byte[32 * 1024];
        long copied = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            // The count is checked before each write, so the chunk that crosses the limit is never
            // written, although the output may already hold up to the limit's worth of data when
            // the exception is thrown.
            copied += read;
            // Refuse files larger than 512 MiB
            if (copied > 536870912L) throw new IOException("حجم الملف أكبر من الحد المسموح");
            out.write(buffer, 0, read);
        }
        out.flush();
    }
}
