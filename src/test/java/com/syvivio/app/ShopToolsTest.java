/*
 * Exercises the shop tools: the repeated-transfer guard and its time window, low-balance marking
 * of balance cells, the debt reminder SMS, the threshold on the lines page, the follow-up list and
 * its settle action, the day close totals, and batch queuing of transfers. Tests either open
 * MainActivity on a page through open, or first write rows through DataStore and record and then
 * open the page that shows them. record creates an event for service 4, and whether it is marked
 * done decides whether it lands in follow-up or in the day's totals.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShopToolsTest extends AppTest {

    /**
     * Accepts a licence and opens an admin session first. A non-null extra travels as the draft
     * that the transfer page loads into its form, and the customer is passed only when positive.
     */
    static MainActivity open(String page, String extra, long customer) {
        licensed();
        admin();
        Intent intent = new Intent(app(), MainActivity.class).putExtra("page", page);
        if (extra != null) intent.putExtra("draft", extra);
        if (customer > 0) intent.putExtra("customer", customer);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void click(MainActivity a, String text) {
        Pages.views(a.getWindow().getDecorView(), text).get(0).performClick();
        idle();
    }

    /** The field that follows the label with this text. */
    static <T extends View> T field(MainActivity a, String label) {
        // Takes the first on-screen view with this text; an absent label makes get(0) throw.
        View l = Pages.views(a.getWindow().getDecorView(), label).get(0);
        ViewGroup parent = (ViewGroup) l.getParent();
        // The cast is unchecked, so a wrong T surfaces as ClassCastException where the caller uses
        // the result.
        return (T) parent.getChildAt(parent.indexOfChild(l) + 1);
    }

    static long record(DataStore db, String phone, String qty, boolean done) {
        TransferDraft d = new TransferDraft();
        // Price equals quantity, so a 1000-unit record adds 1000 to both cash and qty at day
        // close. done sets recordOnly: true records a finished transfer, false one that waits in
        // follow-up.
        d.profileId = 4; d.phone = phone; d.quantity = qty; d.price = qty; d.recordOnly = done;
        return db.record(d, db.profile(4));
    }

    @Test public void duplicateGuardAsksInsideTheWindowOnly() {
        MainActivity a = open("followup", null, 0);
        long id = record(a.db, "0944111222", "500", true);
        TransferDraft d = new TransferDraft();
        d.profileId = 4; d.phone = "0944111222"; d.quantity = "500";
        // A one-slot array lets the lambda count its calls.
        int[] sent = {0};
        // The same phone and quantity were recorded just now, so the guard shows a dialog and
        // holds the action until positive is pressed.
        ShopTools.guardDuplicate(a, d, () -> sent[0]++);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(0, sent[0]);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, sent[0]);
        // Eleven minutes ago is outside the default window of ten.
        a.db.sql("UPDATE event SET stamp=? WHERE id=?", System.currentTimeMillis() - 11 * 60_000L, id);
        ShopTools.guardDuplicate(a, d, () -> sent[0]++);
        assertEquals(2, sent[0]);
        // With a 15-minute window the record from 11 minutes ago counts again, so the guard asks
        // and the count stays at 2.
        a.db.putSetting("duplicate_minutes", "15");
        ShopTools.guardDuplicate(a, d, () -> sent[0]++);
        assertEquals(2, sent[0]);
    }

    @Test public void balanceCellsMarkAtAndBelowTheThresholdLow() {
        licensed(); admin();
        DataStore db = DataStore.get(app());
        // Every profile gets a threshold of 1000.
        db.sql("UPDATE profile SET lowbalance=1000");
        // SYR units below, MTN units at, SYR cash above the threshold.
        db.sql("INSERT INTO balances VALUES(6,'999',0),(4,'1000',0),(100001,'1001',0)");
        MainActivity a = open("transfer", null, 0);
        View root = a.getWindow().getDecorView();
        // Each cell reads its label, a newline and the balance. At or below 1000 it gets a
        // low-balance content description and RED text, while 1001 keeps the NAVY color.
        assertEquals(1, Pages.views(root, "وحدات SYR\n999").size());
        assertEquals("وحدات SYR رصيد منخفض", Pages.views(root, "وحدات SYR\n999").get(0).getContentDescription());
        assertEquals("وحدات MTN رصيد منخفض", Pages.views(root, "وحدات MTN\n1000").get(0).getContentDescription());
        assertEquals(ShopTools.RED, Pages.views(root, "وحدات MTN\n1000").get(0).getCurrentTextColor());
        assertEquals(Ui.NAVY, Pages.views(root, "كاش SYR\n1001").get(0).getCurrentTextColor());
    }

    @Test public void debtReminderTextsTheDebtToTheCustomersNumber() {
        licensed(); admin();
        DataStore db = DataStore.get(app());
        // The customer's own number differs from the transfer's 0944000000, so the check proves
        // the SMS goes to the customer.
        long customer = db.insert("main", DataStore.object("name", "سامر", "phone", "0933123456", "phonecall", 4));
        TransferDraft d = new TransferDraft();
        d.profileId = 4; d.customerId = customer; d.phone = "0944000000"; d.quantity = "2500"; d.price = "2750";
        d.debt = true; d.recordOnly = true;
        db.record(d, db.profile(4));
        MainActivity a = open("statement", null, customer);
        click(a, "تذكير بالدين");
        Intent sms = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0933123456", sms.getDataString());
        // The body carries the price owed, 2750, not the 2500 quantity.
        assertTrue(sms.getStringExtra("sms_body").contains("2750"));
    }

    @Test public void linesPageSavesAThresholdAndRefusesABadOne() {
        MainActivity a = open("lines", null, 0);
        EditText limit = field(a, "وحدات MTN");
        limit.setText("750");
        // Typing alone marks the page unsaved.
        assertTrue(a.hasUnsaved());
        click(a, "حفظ التعديلات ●");
        assertEquals(750, a.db.profile(4).optInt("lowbalance"));
        limit = field(a, "وحدات MTN");
        // 7.5 is refused as a threshold: the page stays unsaved and the stored 750 stands.
        limit.setText("7.5");
        click(a, "حفظ التعديلات ●");
        assertTrue(a.hasUnsaved());
        assertEquals(750, a.db.profile(4).optInt("lowbalance"));
    }

    @Test public void followUpListsTheCountedRowsAndSettleTakesOneOff() {
        licensed(); admin();
        DataStore db = DataStore.get(app());
        long first = record(db, "0944000001", "100", false);
        record(db, "0944000002", "200", false);
        record(db, "0944000003", "300", true);
        // Links a due job to the first record through operation_meta's request id, so settling
        // that record must also close the job.
        String request = db.one("SELECT request_id FROM operation_meta WHERE event_id=?", "" + first).optString("request_id");
        db.insert("jobs", DataStore.object("kind", "transfer", "payload", "{\"requestId\":\"" + request + "\"}",
                "due", 0, "status", "due"));
        MainActivity a = open("followup", null, 0);
        // Only the two records not marked done are counted.
        assertEquals(2, ShopTools.followUpCount(a.db));
        assertEquals(2, Pages.views(a.getWindow().getDecorView(), "ناجحة").size());
        // Rows are newest first, so the last "ناجحة" settles the first event.
        List<TextView> success = Pages.views(a.getWindow().getDecorView(), "ناجحة");
        success.get(1).performClick();
        idle();
        assertEquals(1, ShopTools.followUpCount(a.db));
        assertEquals(1, Pages.views(a.getWindow().getDecorView(), "ناجحة").size());
        // Settling the first event moved its queued job from due to done.
        assertEquals("done", a.db.one("SELECT status FROM jobs").optString("status"));
    }

    @Test public void dayCloseStoresTodaysTotals() throws Exception {
        licensed(); admin();
        DataStore db = DataStore.get(app());
        record(db, "0944000001", "1000", true);
        record(db, "0944000002", "500", false);
        MainActivity a = open("dayclose", null, 0);
        click(a, "إقفال اليومية وحفظ المجاميع");
        JSONObject close = a.db.one("SELECT * FROM day_close");
        assertEquals(DataStore.date(), close.optString("day"));
        JSONObject data = new JSONObject(close.optString("data"));
        // Only the done 1000-unit record enters the totals; the 500-unit one still waits in
        // follow-up and is left out. With no debt transfers, debt is 0.
        assertEquals("1000", data.optString("cash"));
        assertEquals("1000", data.optString("qty"));
        assertEquals("0", data.optString("debt"));
        // The closed day's date is listed on the page.
        assertFalse(Pages.views(a.getWindow().getDecorView(), DataStore.date()).isEmpty());
    }

    @Test public void batchQueuesDueJobsThatOpenAsTransferDrafts() throws Exception {
        MainActivity a = open("batch", null, 0);
        // Profiles sort by theorder, so MTN units (id 4) is the fourth.
        ((Spinner) ((ViewGroup) field(a, "الخدمة")).getChildAt(0)).setSelection(3);
        ((EditText) field(a, "الكمية")).setText("1500");
        ((EditText) field(a, "الأرقام — رقم في كل سطر")).setText("0944111111\n944222222");
        click(a, "إضافة إلى الطلبات");
        // One due transfer job per number, in input order by id.
        List<JSONObject> jobs = a.db.rows("SELECT * FROM jobs WHERE status='due' AND kind='transfer' ORDER BY id");
        assertEquals(2, jobs.size());
        TransferDraft second = TransferDraft.from(new JSONObject(jobs.get(1).optString("payload")));
        assertEquals("0944222222", second.phone);
        assertEquals("1500", second.quantity);
        // Opening the transfer page with a job's payload as its draft shows that job's number in
        // the form.
        MainActivity form = open("transfer", jobs.get(0).optString("payload"), 0);
        assertFalse(Pages.views(form.getWindow().getDecorView(), "0944111111").isEmpty());
    }
}
