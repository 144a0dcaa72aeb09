/*
 * Robolectric tests drive MainActivity's transfer page end to end. Each test builds the page
 * through page or open, which set up a licensed admin session and a simulated carrier device, then
 * run a setup callback on the DataStore before the activity is created. Tests type into fields
 * found by hint, press buttons and confirm the review dialog. They check three things: the USSD
 * code given to the dialer or to a Carrier line, the replies fed back through Carrier.dialog or a
 * line's answer and fail, and the rows left in the event, operation_meta and balances tables.
 * ReplyParser's balance and status rules are also tested directly.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Transfers and queries from the transfer page. */
public class TransferTest extends AppTest {

    /**
     * The setup callback runs after the license, admin and device state are in place but before
     * buildActivity, so anything it writes to the store, or to the intent's extras, is already
     * there when the page is created; setup() then takes the activity through create, start and
     * resume.
     */
    static ActivityController<MainActivity> page(Intent intent, Consumer<DataStore> setup) {
        licensed();
        admin();
        Carrier.device();
        setup.accept(DataStore.get(app()));
        // A fresh list per page makes send's empty-log assertion see only errors raised by this
        // page.
        Ui.errorLog = new ArrayList<>();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * The mode extra selects the retail or wholesale form; the setup callback is passed through to
     * page unchanged.
     */
    static MainActivity open(String mode, Consumer<DataStore> setup) {
        return page(new Intent(app(), MainActivity.class).putExtra("page", "transfer")
                .putExtra("mode", mode), setup).get();
    }

    /**
     * Depth-first, pre-order search: the root itself is tested first, then each child subtree in
     * index order, so the first match in layout order wins and null comes back when nothing
     * matches.
     */
    static View find(View v, Predicate<View> test) {
        if (test.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * String.valueOf turns a missing hint into the text "null", so fields without a hint never
     * match; a hint with no field gives null, and callers that use the result then fail with a
     * NullPointerException.
     */
    static EditText field(MainActivity a, String hint) {
        return (EditText) find(a.getWindow().getDecorView(),
                v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    /**
     * The field is focused before its text changes, as when a user types into it; the retail test
     * relies on this when typing the balance fills in the price and typing the price fills in the
     * balance.
     */
    static void type(MainActivity a, String hint, String text) {
        EditText field = field(a, hint);
        field.requestFocus();
        field.setText(text);
        // Draining the main looper lets listeners and posted work triggered by the edit finish
        // before the test reads other fields.
        idle();
    }

    /** Presses a transfer button and confirms the review. */
    static void send(MainActivity a, String button) {
        // The click must open a review dialog, because the latest dialog's positive button is
        // pressed next; if no dialog is shown, this call fails.
        ShopToolsTest.click(a, button);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Any message added to Ui.errorLog during the click, the confirmation or the idle fails
        // the test here.
        assertEquals("[]", Ui.errorLog.toString());
    }

    static void later(Duration time) {
        // Advancing the main looper's clock runs tasks posted with delays up to the given time,
        // such as the engine's settle timer.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static String dialed() {
        // This consumes the next started activity intent and returns its data URI without the
        // scheme, so consecutive calls return successive dials, and a call with nothing started
        // throws.
        return shadowOf(app()).getNextStartedActivity().getData().getSchemeSpecificPart();
    }

    static String stored(MainActivity a, long profile) {
        // The amount comes back as text; optString gives an empty string when the row or column is
        // absent.
        return a.db.one("SELECT amount FROM balances WHERE profile_id=?", "" + profile).optString("amount");
    }

    @Test public void retailTransferDialsTheServiceCommandAndRecordsTheReply() {
        // Profile 6 sells at 1200, so 500 typed units show a price of 600, and typing a price of
        // 1200 back yields 1000 units.
        MainActivity a = open("retail", db -> db.update("profile", 6, DataStore.object("sale_price", 1200)));
        type(a, "رقم الموبايل", "0933123456");
        type(a, "الرصيد", "500");
        assertEquals("600", field(a, "السعر").getText().toString());
        type(a, "السعر", "1200");
        assertEquals("1000", field(a, "الرصيد").getText().toString());
        send(a, "وحدات");
        // The Syriatel number chose Syriatel units, whose template scales the amount by 100.
        assertEquals("*150*1*1234*1*1000*0933123456*0933123456#", dialed());
        assertTrue(Carrier.dialog("تم تحويل 1000 وحدة إلى الرقم 0933123456 بنجاح. رصيدك 25,000 ل.س"));
        // The event keeps the unscaled quantity 10 and the typed price 1200, with result 1 for a
        // success reply.
        assertEquals("{\"result\":1,\"qty\":10,\"price\":1200}",
                a.db.one("SELECT result,qty,price FROM event").toString());
        // The balance read from the reply, 25,000 with its separator, is stored as 25000 against
        // profile 6.
        assertEquals("25000", stored(a, 6));
    }

    @Test public void directRequestRecordsACarrierRefusalAsFailed() {
        MainActivity a = open("retail", db -> db.putSetting("use_phone_dialog", "0"));
        type(a, "رقم الموبايل", "0944123456");
        type(a, "الرصيد", "500");
        send(a, "وحدات");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("*150*4321*0944123456*500#", Carrier.lines[2].request);
        // A refusal reply marks the event 0, failed, and leaves a dialog on screen.
        Carrier.lines[2].answer("عذرا رصيدك غير كاف لإتمام العملية");
        assertEquals(0, a.db.one("SELECT result FROM event").optInt("result"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A request the network did not answer stays for review.
        type(a, "رقم الموبايل", "0944123456");
        type(a, "الرصيد", "700");
        send(a, "وحدات");
        // A network failure with no reply leaves result -1, so the two events read back in id
        // order as 0 then -1.
        Carrier.lines[2].fail(TelephonyManager.USSD_RETURN_FAILURE);
        assertEquals("[0, -1]", a.db.rows("SELECT result FROM event ORDER BY id").stream()
                .map(r -> r.optInt("result")).collect(Collectors.toList()).toString());
    }

    /**
     * Profile 6 is moved to SIM slot 1 and prefilled through a draft. The first press is refused
     * with an error about the number's carrier. After the number changes, the review appears, but
     * confirming is refused with an error about the SIM in the slot. No dial and no event row
     * result from either press.
     */
    @Test public void wrongCarrierOrSlotIsRefusedBeforeDialling() {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("page", "transfer");
        TransferDraft draft = new TransferDraft();
        draft.profileId = 6;
        draft.phone = "0944123456";
        draft.quantity = "500";
        MainActivity a = page(intent.putExtra("draft", draft.json().toString()),
                db -> db.sql("UPDATE profile SET sim=1 WHERE id=6")).get();
        ShopToolsTest.click(a, "وحدات");
        assertTrue(Ui.errorLog.get(0).contains("تابع لـMTN"));
        type(a, "رقم الموبايل", "0933123456");
        ShopToolsTest.click(a, "وحدات");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Ui.errorLog.get(1).contains("وفيها شريحة MTN"));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, a.db.rows("SELECT id FROM event").size());
    }

    /**
     * The dial gets no reply within SETTLE_MS, so the event is recorded with result 1 and meta
     * state sent; a reply captured afterwards moves the state to success and stores 9000 for
     * profile 4.
     */
    @Test public void unansweredDialIsRecordedAsSentAndALateReplyCompletesIt() {
        MainActivity a = open("retail", db -> { });
        type(a, "رقم الموبايل", "0944123456");
        type(a, "الرصيد", "500");
        send(a, "وحدات");
        later(Duration.ofMillis(TransferEngine.SETTLE_MS));
        String state = "SELECT e.result,o.state FROM event e JOIN operation_meta o ON o.event_id=e.id";
        assertEquals("{\"result\":1,\"state\":\"sent\"}", a.db.one(state).toString());
        assertTrue(Carrier.dialog("تم تحويل 500 وحدة إلى الرقم 0944123456 بنجاح. رصيدك 9,000"));
        assertEquals("{\"result\":1,\"state\":\"success\"}", a.db.one(state).toString());
        assertEquals("9000", stored(a, 4));
    }

    /**
     * The balance query dialled from the SYR cell is still waiting when the transfer is confirmed,
     * so nothing is dialled. Only after the query's reply is captured and 150 ms pass does the
     * transfer's code reach the dialer.
     */
    @Test public void transferWaitsWhileABalanceQueryIsInFlight() {
        MainActivity a = open("retail", db -> { });
        ShopToolsTest.click(a, "وحدات SYR\n0");
        assertEquals("*150*2*5678*1234*1#", dialed());
        type(a, "رقم الموبايل", "0933123456");
        type(a, "الرصيد", "500");
        send(a, "وحدات");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(Carrier.dialog("رصيدك 7,500 ل.س"));
        later(Duration.ofMillis(150));
        assertEquals("*150*1*1234*1*500*0933123456*0933123456#", dialed());
    }

    @Test public void recordOnlyDebtIsStoredWithoutDiallingAndOwedByTheCustomer() {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("page", "transfer");
        TransferDraft draft = new TransferDraft();
        // The draft is filled inside setup because the customer's id exists only after the insert;
        // the extra is added to the intent there, before page builds the activity from it.
        MainActivity a = page(intent, db -> {
            draft.customerId = db.insert("main", DataStore.object("name", "سامي", "phone", "0933000111"));
            draft.phone = "0933000111";
            draft.quantity = "500";
            intent.putExtra("draft", draft.json().toString());
        }).get();
        ShopToolsTest.click(a, "تسجيل فقط");
        ShopToolsTest.click(a, "بالدين");
        send(a, "وحدات");
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(Carrier.lines[1].request);
        assertEquals("{\"result\":1,\"iscash\":\"n\",\"callid\":" + draft.customerId + "}",
                a.db.one("SELECT result,iscash,callid FROM event").toString());
        assertEquals(0, new BigDecimal(500).compareTo(a.db.debt(draft.customerId)));
    }

    @Test public void wholesaleTransferSendsTheCustomerCodeAtItsOwnRate() {
        // A one-element array lets the setup lambda hand the inserted id back, since a captured
        // local must stay effectively final.
        long[] customer = {0};
        MainActivity a = open("wholesale", db -> {
            // The customer is tied to profile 3, which is given type "f", with a rate of 950 per
            // 1000; 10000 units therefore give a price of 9500 in the event.
            db.update("profile", 3, DataStore.object("type", "f"));
            customer[0] = db.insert("main", DataStore.object("name", "مكتب النور", "code", "123456789",
                    "phonecall", 3, "sale_qty", 1000, "sale_price", 950));
        });
        // The MTN tab is found by its content description, not by text.
        find(a.getWindow().getDecorView(), v -> "MTN".equals(v.getContentDescription())).performClick();
        type(a, "كود التحويل", "123456789");
        type(a, "الرصيد", "10000");
        send(a, "فواتير");
        assertEquals("*150*4321*2*123456789*10000#", dialed());
        assertEquals("{\"price\":9500,\"callid\":" + customer[0] + "}",
                a.db.one("SELECT price,callid FROM event").toString());
    }

    @Test public void editingTheAttachedCustomersCodeKeepsHimAttached() {
        long[] customer = {0};
        ActivityController<MainActivity> form = page(new Intent(app(), MainActivity.class).putExtra("page", "transfer")
                .putExtra("mode", "wholesale"), db -> customer[0] = db.insert("main",
                DataStore.object("name", "مكتب النور", "code", "123456789", "phonecall", 2)));
        MainActivity a = form.get();
        find(a.getWindow().getDecorView(), v -> "MTN".equals(v.getContentDescription())).performClick();
        type(a, "كود التحويل", "123456789");
        type(a, "الرصيد", "10000");
        // Opening the customers page and then pausing and resuming the form makes the page reload
        // the attached customer, so the code changed in the database while it was away appears in
        // the field together with the customer's name.
        a.open("customers");
        a.db.update("main", customer[0], DataStore.object("code", "987654321"));
        form.pause().resume();
        assertEquals("987654321", Ui.value(field(a, "كود التحويل")));
        assertTrue(Pages.texts(a.getWindow().getDecorView()).contains("التحويل باسم: مكتب النور"));
    }

    /**
     * The cell label carries the profile's stored balance after the newline, so it reads 0 before
     * the query and 7500 once the line's answer is parsed and stored.
     */
    @Test public void retailBalanceCellQueriesTheLineAndShowsTheReply() {
        MainActivity a = open("retail", db -> db.putSetting("use_phone_dialog", "0"));
        ShopToolsTest.click(a, "وحدات SYR\n0");
        assertEquals("*150*2*5678*1234*1#", Carrier.lines[1].request);
        Carrier.lines[1].answer("رصيدك الحالي 7,500 ل.س");
        assertEquals("7500", stored(a, 6));
        assertEquals(1, Pages.views(a.getWindow().getDecorView(), "وحدات SYR\n7500").size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * A single balance query on the MTN bar fills two profiles from one two-line reply: 15,000
     * goes to profile 2 and 2,500 to profile 3.
     */
    @Test public void wholesaleBalanceBarFillsBothMtnWallets() {
        MainActivity a = open("wholesale", db -> { });
        find(a.getWindow().getDecorView(), v -> "MTN".equals(v.getContentDescription())).performClick();
        ShopToolsTest.click(a, "الرصيد");
        assertEquals("*150*4321#", dialed());
        assertTrue(Carrier.dialog("رصيدك مسبق الدفع 15,000 ل.س\nرصيدك لاحق الدفع 2,500 ل.س"));
        assertEquals("15000", stored(a, 2));
        assertEquals("2500", stored(a, 3));
    }

    @Test public void captureTakesOnlyAWaitingRequestsReplyAndPressesBack() {
        MainActivity a = open("retail", db -> { });
        // Capture returns false while no request is waiting, and the progress text is not taken as
        // a reply; only the balance reply is taken.
        assertFalse(Carrier.dialog("رصيدك 100 ل.س"));
        ShopToolsTest.click(a, "وحدات SYR\n0");
        assertFalse(Carrier.dialog("USSD code running..."));
        assertTrue(Carrier.dialog("رصيدك 7,500 ل.س"));
        assertEquals("7500", stored(a, 6));
        ShopToolsTest.click(a, "وحدات SYR\n7500");
        // Three minutes on, the request has stopped waiting.
        later(Duration.ofMinutes(3));
        assertFalse(Carrier.dialog("رصيدك 9,000 ل.س"));
        assertEquals("7500", stored(a, 6));
    }

    @Test public void trailingCommaAfterThousandsReadsAsThousands() {
        // Only the comma between digit groups is read as a thousands separator, giving 1250; the
        // comma before the text is ignored.
        assertEquals(new BigDecimal("1250"), ReplyParser.balance("Your balance is 1,250, valid"));
    }

    @Test public void replyStatusRules() {
        // Failure words win over success words and "not completed" keeps waiting; the shop adds
        // its own failure words; an MTN receipt counts only for the amount and number sent.
        assertEquals(0, ReplyParser.status("Transfer unsuccessful", ""));
        assertEquals(-1, ReplyParser.status("Transfer not completed", ""));
        assertEquals(0, ReplyParser.status("الطلب معلق", "\nمعلق"));
        // The receipt gives the number without its leading 0, yet it matches 0944123456; a
        // different amount or last digit keeps the status at -1, waiting.
        String receipt = "MTN\n500 NSYP was transferred to the number 944123456.";
        assertEquals(1, ReplyParser.status(receipt, "", "500", "0944123456"));
        assertEquals(-1, ReplyParser.status(receipt, "", "600", "0944123456"));
        assertEquals(-1, ReplyParser.status(receipt, "", "500", "0944123457"));
    }

    /**
     * The reply arrives after the sending page is destroyed and while the history page is open for
     * a customer. The history filter must still hold that customer's id and phone.
     */
    @Test public void customerHistoryStaysTheCustomersAfterATransferResult() {
        ActivityController<MainActivity> sender = page(new Intent(app(), MainActivity.class)
                .putExtra("page", "transfer"), db -> db.putSetting("use_phone_dialog", "0"));
        MainActivity a = sender.get();
        type(a, "رقم الموبايل", "0944123456");
        type(a, "الرصيد", "500");
        send(a, "وحدات");
        long customer = a.db.insert("main", DataStore.object("name", "سامي", "phone", "0933000111"));
        Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("page", "history").putExtra("customer", customer).putExtra("phone", "0933000111")).setup();
        sender.pause().stop().destroy();
        // Clearing the filter first makes the assertions see only the value set while handling the
        // late reply.
        HistoryScreen.lastFilter = null;
        Carrier.lines[2].answer("تم تحويل 500 وحدة بنجاح");
        assertEquals(customer, HistoryScreen.lastFilter.customer);
        assertEquals("0933000111", HistoryScreen.lastFilter.phone);
    }
}
