/*
 * Exercises BackupActivity, the admin-only data page, by tapping its buttons, answering the
 * document pickers it starts and confirming its dialogs. Each test then checks the files on disk,
 * the rows in DataStore, and the title and message of the result dialog. File work runs on a
 * thread named backup-file, so every tap, answer and confirmation goes through settle(), which
 * waits for that thread between two looper drains. FolderProvider serves a document tree that
 * pickers can return. The backups folder under DataStore.root holds the safety copies the page
 * makes before restore, cleanup and reset.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The data maintenance page, opened by the admin as the home tile and settings open it. */
public class BackupTest extends AppTest {
    /**
     * This read grant goes with picked documents; the tree pick adds write and persistable grants
     * on top.
     */
    private static final int READ = Intent.FLAG_GRANT_READ_URI_PERMISSION;

    static BackupActivity page() {
        // Registers a shared external directory before the page starts, and grants admin rights,
        // since staff are turned away.
        ShadowEnvironment.addExternalDir("shared");
        admin();
        return Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    /** Taps the first clickable view showing this text and waits for the file task it starts. */
    static void tap(Activity a, String text) throws InterruptedException {
        // Matches on text or content description and takes the first match with a click listener,
        // so a label inside a row resolves to its clickable view. No match throws
        // NoSuchElementException.
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
        settle();
    }

    private static void settle() throws InterruptedException {
        // Drains once so the tap can start its thread, joins any backup-file thread for up to 10
        // seconds, then drains again to run what that thread left on the main looper.
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("backup-file".equals(t.getName())) t.join(10_000);
        idle();
    }

    /** Answers the picker the page started and returns what it asked for. */
    private static Intent pick(Activity a, Uri picked, int flags) throws InterruptedException {
        // Takes the next activity started for a result and feeds it RESULT_OK with the picked URI
        // and grant flags.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked).addFlags(flags));
        settle();
        return asked.intent;
    }

    private static AlertDialog shown() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /**
     * Joins the latest dialog's title and message with a colon, the form that every assertion
     * compares against.
     */
    private static String said() { return shadowOf(shown()).getTitle() + ": " + shadowOf(shown()).getMessage(); }

    private static void confirm() throws InterruptedException {
        shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static long customer(DataStore db) {
        return db.insert("main", DataStore.object("name", "سامر", "phone", "0944123456", "phonecall", 4));
    }

    private static boolean has(long customer) {
        // has() is false on an empty result, so this tells whether the id still exists.
        return DataStore.get(app()).one("SELECT id FROM main WHERE id=?", "" + customer).has("id");
    }

    private static File[] backups(String prefix) {
        // Keeps only .db files with the given prefix. listFiles returns null if the folder is
        // missing, so callers indexing the result would then throw.
        return new File(DataStore.root(app()), "backups").listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".db"));
    }

    @Test public void staffAreTurnedAway() {
        set(Session.class, "unlocked", true);
        // Unlocked without admin, the page finishes at once and shows the failure dialog.
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertEquals("تعذّر إكمال العملية", String.valueOf(shadowOf(shown()).getTitle()));
    }

    @Test public void backUpNowWritesATimedCopyToThePhoneFolder() throws Exception {
        tap(page(), "تصدير نسخة الآن");
        String[] saved = StorageAccess.folder().list();
        // The name is the app prefix, today's date and three two-digit time parts.
        assertTrue(saved[0].matches("Syvivio-" + DataStore.date() + "-\\d\\d-\\d\\d-\\d\\d\\.db"));
        assertTrue(DataStore.isShopDatabase(new File(StorageAccess.folder(), saved[0])));
        assertEquals("النسخ الاحتياطي: تم حفظ النسخة في\nذاكرة الهاتف / Syvivio / " + saved[0], said());
    }

    @Test public void aChosenFolderIsKeptAndBackedUpInto() throws Exception {
        // install returns the tree URI that the picker answer carries. The chosen folder is kept,
        // so the next backup lands there and folderIssue reports an empty string.
        Uri tree = FolderProvider.install();
        BackupActivity a = page();
        tap(a, "اختيار مجلد");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick(a, tree, READ
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION).getAction());
        assertEquals("مجلد النسخ الاحتياطية: تم اختيار المجلد\ntest.folders / Backups", said());
        tap(a, "تصدير نسخة الآن");
        String[] saved = FolderProvider.folder().list();
        assertEquals("النسخ الاحتياطي: تم حفظ النسخة في\ntest.folders / Backups / " + saved[0], said());
        assertTrue(DataStore.isShopDatabase(new File(FolderProvider.folder(), saved[0])));
        assertEquals("", MaintenanceService.folderIssue(a));
    }

    @Test public void exportElsewhereWritesThePickedDocument() throws Exception {
        FolderProvider.install();
        BackupActivity a = page();
        tap(a, "تصدير إلى مكان آخر");
        String name = "Syvivio-" + DataStore.date() + ".db";
        // The create-document request suggests a dated name without a time in EXTRA_TITLE;
        // answering with that document makes the page write the store into it.
        assertEquals(name, pick(a, FolderProvider.document(name), 0).getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(DataStore.isShopDatabase(new File(FolderProvider.folder(), name)));
    }

    @Test public void aRestoredFileIsUndoneFromItsInAppSafetyCopy() throws Exception {
        FolderProvider.install();
        DataStore db = DataStore.get(app());
        // The snapshot is taken before the customer is added, so restoring old.db removes that
        // customer.
        DataStore.copy(db.snapshot(), new File(FolderProvider.folder(), "old.db"));
        long added = customer(db);
        BackupActivity a = page();
        tap(a, "استيراد نسخة من ملف");
        pick(a, FolderProvider.document("old.db"), READ);
        confirm();
        assertTrue(said().startsWith("تم الاسترجاع"));
        assertFalse(has(added));
        // The restore left a before-restore- copy listed on the page; tapping it and confirming
        // brings the customer back.
        tap(a, backups("before-restore-")[0].getName());
        confirm();
        assertTrue(has(added));
    }

    @Test public void importNamesAddsOnlyNewCustomersFromAShopFile() throws Exception {
        FolderProvider.install();
        DataStore db = DataStore.get(app());
        // Takes two snapshots. none.db holds no customers, while names.db holds the one customer,
        // which is then deleted locally. Importing names.db therefore has exactly one new name to
        // add.
        DataStore.copy(db.snapshot(), new File(FolderProvider.folder(), "none.db"));
        long added = customer(db);
        DataStore.copy(db.snapshot(), new File(FolderProvider.folder(), "names.db"));
        db.sql("DELETE FROM main WHERE id=?", added);
        Files.write(new File(FolderProvider.folder(), "photo.jpg").toPath(), new byte[] {1, 2, 3});
        BackupActivity a = page();
        tap(a, "استيراد الأسماء فقط");
        // A file that is not a shop database is refused before any confirmation is asked.
        pick(a, FolderProvider.document("photo.jpg"), READ);
        assertEquals("تعذّر إكمال العملية: الملف ليس نسخة بيانات صالحة لرصيدك", said());
        tap(a, "استيراد الأسماء فقط");
        pick(a, FolderProvider.document("none.db"), READ);
        // Importing none.db finds nothing new and reports that without a confirm step.
        assertTrue(said().contains("لم يُضف شيء"));
        tap(a, "استيراد الأسماء فقط");
        pick(a, FolderProvider.document("names.db"), READ);
        confirm();
        assertEquals("استيراد الأسماء: تمت إضافة 1 زبوناً.", said());
        assertEquals("0944123456", db.one("SELECT phone FROM main WHERE name='سامر'").optString("phone"));
    }

    @Test public void theIntegrityCheckFindsTheStoreSound() throws Exception {
        tap(page(), "تدقيق سلامة قاعدة البيانات");
        assertEquals("تدقيق البيانات: قاعدة البيانات سليمة.", said());
    }

    @Test public void oldCashRecordsAreDeletedAfterASafetyCopy() throws Exception {
        DataStore db = DataStore.get(app());
        // The suffix marks the old debt record and substring keeps only the date part. Cleanup
        // deletes only the old cash record, leaving two, after making one before-cleanup- copy.
        for (String day : new String[] {"2000-01-01", "2000-01-01 debt", DataStore.date()}) {
            TransferDraft d = new TransferDraft();
            d.profileId = 4; d.phone = "0944123456"; d.quantity = d.price = "1000"; d.recordOnly = true;
            d.date = day.substring(0, 10);
            d.debt = day.endsWith("debt");
            db.record(d, db.profile(4));
        }
        BackupActivity a = page();
        tap(a, "حذف السجلات الأقدم");
        confirm();
        assertEquals("حذف السجلات: حُذفت 1 عملية.", said());
        assertEquals(2, db.rows("SELECT id FROM event").size());
        assertEquals(1, backups("before-cleanup-").length);
    }

    @Test public void aFactoryResetAsksTwiceThenRestartsAtTheLicenceScreen() throws Exception {
        long added = customer(DataStore.get(app()));
        BackupActivity a = page();
        tap(a, "تصفير قاعدة البيانات");
        confirm();
        AlertDialog last = shown();
        // The second confirmation's form is the dialog's first child, and its last child is the
        // word field.
        ViewGroup form = (ViewGroup) ((ViewGroup) shadowOf(last).getView()).getChildAt(0);
        EditText word = (EditText) form.getChildAt(form.getChildCount() - 1);
        // A wrong word makes the positive button do nothing destructive: the customer survives.
        word.setText("نعم");
        confirm();
        assertTrue(has(added));
        // The right word leads to a message naming the before-reset- copy. Confirming it clears
        // the data and locks the session, and the licence screen starts with CLEAR_TASK while this
        // page finishes.
        word.setText("تصفير");
        last.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(said().contains(backups("before-reset-")[0].getName()));
        confirm();
        assertFalse(has(added) || Session.unlocked());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && a.isFinishing());
    }
}
