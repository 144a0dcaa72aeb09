/*
 * Robolectric tests of the operation log page. Rows are written straight into DataStore, then
 * MainActivity opens on the history page. The tests press tabs, dialogs and buttons by their shown
 * Arabic text, then check three things: how many cards are listed, the rendered text, and the
 * database rows that a repeat, an edit or a delete leaves. The event helper comes from
 * AccountsScreenTest; the view and dialog helpers come from the shared test statics.
 */
package com.syvivio.app;

import static com.syvivio.app.AccountsScreenTest.event;
import static com.syvivio.app.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import org.json.JSONObject;
import org.junit.Test;

public class HistoryScreenTest extends AppTest {

    /**
     * Records a profile-4 transfer of quantity 1000 at price 1100 for the given phone and returns
     * its row id. Until settle is called on that id, the row is listed under the review tab, as
     * the first test shows.
     */
    static long pending(DataStore db, String phone) {
        TransferDraft d = new TransferDraft();
        d.profileId = 4; d.phone = phone; d.quantity = "1000"; d.price = "1100";
        return db.record(d, db.profile(4));
    }

    /**
     * One card per listed operation, counted by its details button text.
     */
    static int cards(MainActivity a) { return views(root(a), "تفاصيل العملية").size(); }

    @Test public void statusTabsAndSearchNarrowTheLog() {
        DataStore db = DataStore.get(app());
        // The success tab later expects 0944111111, the number this helper's row carries.
        event(db, 0, 4, DataStore.date(), "1000", "1100", false);
        pending(db, "0944222222");
        // settle with 0 moves this row to the failed tab.
        db.settle(pending(db, "0944333333"), 0);
        // Dated in the past, so the default view skips it: four rows exist but only three cards
        // show until all dates are chosen.
        event(db, 0, 4, "2024-01-01", "1000", "1100", false);
        MainActivity a = open("history", 0);
        assertEquals(3, cards(a));
        click(root(a), "الناجحة");
        assertEquals(1, cards(a));
        assertEquals(1, views(root(a), "0944111111").size());
        click(root(a), "الفاشلة");
        assertEquals(1, views(root(a), "0944333333").size());
        click(root(a), "للمراجعة");
        assertEquals(1, views(root(a), "0944222222").size());
        assertEquals(1, cards(a));
        click(root(a), "الكل");
        click(root(a), "البحث والسجلات السابقة");
        // Searching 1111 over all dates matches today's event and the 2024 one, giving 2 cards;
        // neither pending number contains 1111.
        fill(dialog(), "البحث في الرقم", "1111");
        click(dialog(), "كل التواريخ");
        save();
        assertEquals(2, cards(a));
        assertTrue(text(root(a)).contains("كل التواريخ"));
    }

    @Test public void latestOperationSkipsAHiddenRow() {
        DataStore db = DataStore.get(app());
        event(db, 0, 4, DataStore.date(), "1000", "1100", false);
        // is_show 0 hides the later-recorded pending row, so the latest-operation dialog must show
        // the earlier event's number instead.
        db.update("event", pending(db, "0944222222"), DataStore.object("is_show", 0));
        HistoryScreen.last(open("history", 0));
        assertTrue(text(dialog()).contains("0944111111"));
    }

    @Test public void detailsRepeatEditWithAuditAndDelete() throws Exception {
        DataStore db = DataStore.get(app());
        // Customer with sale_price 1200, which the repeat draft must use instead of the event's
        // 1100.
        long c = db.insert("main", DataStore.object("name", "سامر", "phonecall", 4, "sale_qty", 1000, "sale_price", 1200));
        // The final true is the debt flag that the repeated draft must keep.
        long id = event(db, c, 4, DataStore.date(), "1000", "1100", true);
        MainActivity a = open("history", c);
        click(root(a), "إعادة التحويل");
        // The repeat starts a transfer page carrying the draft as a JSON string extra.
        Intent next = started(a);
        assertEquals("transfer", next.getStringExtra("page"));
        TransferDraft draft = TransferDraft.from(new JSONObject(next.getStringExtra("draft")));
        assertEquals("0944111111", draft.phone);
        assertEquals("1000", draft.quantity);
        // The price comes from the customer's own price, not the stored one.
        assertEquals("1200", draft.price);
        assertTrue(draft.debt);
        click(root(a), "تفاصيل العملية");
        assertTrue(text(dialog()).contains("الزبون · سامر"));
        click(dialog(), "تعديل السجل");
        fill(dialog(), "السعر", "1300");
        // Status item 2 is the one that stores result 0, per the assertion below.
        spinner(dialog(), "حالة العملية").setSelection(2);
        save();
        JSONObject edited = db.one("SELECT * FROM event WHERE id=?", "" + id);
        assertEquals("1300", edited.optString("price"));
        // The stored gain of 300 equals the new price 1300 minus the quantity 1000.
        assertEquals("300", edited.optString("gain"));
        assertEquals(0, edited.optInt("result"));
        assertEquals(id, db.one("SELECT record_id FROM audit_log WHERE action='edit_event'").optLong("record_id"));
        // The card shows the new price with a thousands separator.
        assertEquals(1, views(root(a), "1,300").size());
        click(root(a), "تفاصيل العملية");
        click(dialog(), "حذف من السجل");
        save();
        // Deleting also clears the operation_meta rows, not just the event row.
        assertTrue(db.rows("SELECT * FROM event").isEmpty());
        assertTrue(db.rows("SELECT * FROM operation_meta").isEmpty());
        assertEquals(0, cards(a));
    }
}
