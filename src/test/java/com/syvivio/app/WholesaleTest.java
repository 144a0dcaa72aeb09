/*
 * Robolectric tests that seed the app's local store with customers, wholesale transfers, payments
 * and supplier purchases, then open pages and check the text they render, the intents they start
 * and the rows they write. shop() runs before each test to set up a licensed admin session, hold
 * the store and register the export provider. The customer() and transfer() helpers build the rows
 * each test needs. running() reads the accumulated balances back from the rendered statement in
 * display order, so tests can trace each balance step by step.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Wholesale accounts, the statement and the supplier statement. */
public class WholesaleTest extends AppTest {
    DataStore db;

    @Before public void shop() {
        licensed();
        admin();
        db = DataStore.get(app());
        // The provider must be registered under this authority, or Pages.read could not open the
        // CSV stream URI shared in fullCsvStreamsEveryRowPast500.
        Robolectric.setupContentProvider(ExportProvider.class, "com.syvivio.app.exports");
    }

    /**
     * Passing shown as 0 makes an archived account: the accounts list hides it until the archived
     * toggle is on, and then labels it "· مؤرشف".
     */
    long customer(String name, int shown) {
        return db.insert("main", DataStore.object("name", name, "phone", "", "code", "", "phonecall", 2, "is_show", shown));
    }

    /** A successful wholesale MTN transfer, on debt when cash is "n". */
    void transfer(long customer, String date, String price, String cash) {
        // The amount goes into both qty and price, and profilename 2 makes the row appear in the
        // CSV as the MTN wholesale service.
        db.insert("event", DataStore.object("callid", customer, "date", date, "time", "10:00:00", "qty", price,
                "profilename", 2, "price", price, "iscash", cash, "result", 1));
    }

    static String shown(MainActivity a) { return Pages.texts(a.getWindow().getDecorView()); }

    static List<String> running(MainActivity a) {
        List<String> out = new ArrayList<>();
        // Each match is the token after one row's running-balance label, so the list follows the
        // order the rows are shown in.
        Matcher m = Pattern.compile("الرصيد المتراكم: (\\S+)").matcher(shown(a));
        while (m.find()) out.add(m.group(1));
        return out;
    }

    @Test public void accountsListTheDebtsFilterAndOpenTheStatement() {
        long ali = customer("علي", 1), sami = customer("سامي", 1);
        transfer(ali, "2024-01-05", "1000", "n");
        db.insert("pay", DataStore.object("callid", ali, "date", "2024-01-10", "time", "10:00:00", "qty", 300, "direction", 1));
        transfer(sami, "2024-01-06", "400", "y");
        transfer(customer("عمر", 0), "2024-01-07", "90", "n");
        MainActivity a = Pages.open("wholesaleAccounts");
        // Ali owes 1000 − 300 = 700, and Sami paid cash, so he owes 0. Omar's archived account is
        // left out, so the count is 2.
        assertTrue(shown(a).contains("عدد الحسابات: 2\nسامي\nالذمة: 0\n"));
        assertTrue(shown(a).contains("علي\nالذمة: 700\n"));
        Pages.click(a, "أصحاب الذمم فقط");
        assertTrue(shown(a).contains("عدد الحسابات: 1\nعلي\n"));
        Pages.click(a, "إظهار المؤرشفين");
        assertTrue(shown(a).contains("عدد الحسابات: 2\nعلي\nالذمة: 700\nكشف الحساب\nعمر · مؤرشف\nالذمة: 90\n"));
        Pages.click(a, "أصحاب الذمم فقط");
        Pages.type(a, "اسم الزبون أو الهاتف أو الكود", "سام");
        assertTrue(shown(a).contains("عدد الحسابات: 1\nسامي\n"));
        Pages.click(a, "كشف الحساب");
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("wholesaleStatement", next.getStringExtra("page"));
        assertEquals(sami, next.getLongExtra("customer", 0));
    }

    @Test public void statementRunsTheBalanceFromThePeriodsOpening() {
        long ali = customer("علي", 1);
        transfer(ali, "2024-01-05", "1000", "n");
        db.insert("pay", DataStore.object("callid", ali, "date", "2024-01-10", "time", "10:00:00", "qty", 300, "direction", 1));
        transfer(ali, "2024-02-01", "500", "n");
        transfer(ali, "2024-02-02", "200", "y");
        MainActivity a = Pages.open("wholesaleStatement", "customer", ali);
        // Tracing the rows oldest first gives 1000, then 700 after the 300 payment, 1200 after the
        // 500 debt, and 1200 again because the cash transfer adds no debt. The list reverses this,
        // so the newest row is shown first.
        assertEquals(List.of("1200", "1200", "700", "1000"), running(a));
        Pages.find(a.getWindow().getDecorView(), EditText.class, "من تاريخ").setText("2024-02-01");
        Pages.find(a.getWindow().getDecorView(), EditText.class, "إلى تاريخ").setText("2024-02-28");
        Pages.click(a, "عرض النتائج");
        // For February, the opening balance is January's 700 and only the 500 debt is added, so
        // the balance left is 700 + 500 = 1200.
        assertTrue(shown(a).contains("رصيد أول المدة: 700\nالكاش: 200\nالديون: 500\nصافي الدفعات: 0\nالمتبقي: 1200"));
        assertEquals(List.of("1200", "1200"), running(a));
        // A recreated page opens with the same filters.
        assertEquals("2024-02-01", a.getIntent().getStringExtra("from"));
        Pages.click(a, "الديون");
        Pages.click(a, "عرض النتائج");
        // With the debts filter on, a single row still shows a running balance.
        assertEquals(List.of("1200"), running(a));
        assertTrue(shown(a).contains("تحويل نقدي · 200"));
    }

    @Test public void previousDebtIsAddedToTheChosenAccount() {
        long ali = customer("علي", 1);
        customer("سامي", 1);
        MainActivity a = Pages.open("wholesaleAccounts");
        Pages.click(a, "إضافة دين سابق");
        Pages.type(a, "اسم الزبون أو الهاتف أو الكود", "علي");
        // The account picker is a ListView inside the topmost dialog. Its adapter reflects the
        // search typed above.
        ListView accounts = Pages.find(Pages.top(a), ListView.class, null);
        assertEquals(1, accounts.getAdapter().getCount());
        accounts.performItemClick(null, 0, 0);
        idle();
        assertTrue(Pages.texts(Pages.top(a)).startsWith("إضافة دين سابق\nدين سابق على علي"));
        Pages.type(a, "المبلغ", "250");
        Pages.type(a, "التاريخ", "2024-03-01");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        JSONObject debt = db.one("SELECT * FROM pay");
        assertEquals(ali, debt.optLong("callid"));
        assertEquals("opening_debt", debt.optString("kind"));
        // A previous debt is stored as a pay row with direction −1, the opposite sign of the
        // payment seeded with direction 1 in the other tests.
        assertEquals(-1, debt.optInt("direction"));
        assertEquals("250", debt.optString("qty"));
        assertTrue(shown(a).contains("علي\nالذمة: 250\n"));
        MainActivity statement = Pages.open("wholesaleStatement", "customer", ali);
        assertTrue(shown(statement).contains("الديون: 250\nصافي الدفعات: 0\nالمتبقي: 250"));
        assertTrue(shown(statement).contains("دين سابق · 250"));
    }

    @Test public void fullCsvStreamsEveryRowPast500() throws Exception {
        long ali = customer("علي", 1);
        // The recursive CTE yields i = 1..501. Each time is i zero-padded to five digits, so the
        // rows keep their order, and each adds a 10 debt.
        db.sql("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<501)"
                + " INSERT INTO event(callid,date,time,qty,profilename,price,iscash,result)"
                + " SELECT ?,'2024-01-01',printf('%05d',i),10,2,10,'n',1 FROM n", ali);
        MainActivity a = Pages.open("wholesaleStatement", "customer", ali);
        Pages.click(a, "تصدير CSV كامل");
        Pages.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent share = Pages.started(a);
        assertEquals("text/csv", share.getType());
        String[] lines = new String(Pages.read(share.getParcelableExtra(Intent.EXTRA_STREAM)), StandardCharsets.UTF_8).split("\r\n");
        // The expected count is a title line, a column header, 501 movements and one totals line.
        assertEquals(1 + 1 + 501 + 1, lines.length);
        assertTrue(lines[0].startsWith("\uFEFF\"الكشف\",\"كشف علي · كل الخدمات\""));
        assertTrue(lines[1].startsWith("\"نوع الحركة\",\"الزبون\",\"الخدمة\""));
        assertTrue(lines[2].startsWith("\"تحويل بالدين\",\"علي\",\"وحدات MTN جملة\""));
        // The first movement carries the full 501 × 10 = 5010, and the last carries 10, so the
        // export lists rows newest first like the screen.
        assertTrue(lines[2].endsWith(",\"5010\""));
        assertTrue(lines[502].endsWith(",\"10\""));
        assertEquals("\"رصيد أول المدة\",\"0\",\"الكاش\",\"0\",\"الديون\",\"5010\",\"صافي الدفعات\",\"0\",\"المتبقي\",\"5010\"", lines[503]);
        // At 500 rows the plain export is enough.
        db.sql("DELETE FROM event WHERE id=(SELECT MAX(id) FROM event)");
        a.render();
        assertTrue(Pages.views(a.getWindow().getDecorView(), "تصدير CSV كامل").isEmpty());
    }

    @Test public void supplierStatementTotalsEachKindFiltersAndExports() {
        long north = db.insert("account", DataStore.object("name", "مورد الشمال", "type", "s"));
        // Each record gives the purchase type, the cash flag, the price and the value.
        Object[][] records = {{"b", "y", 1000, 1000}, {"b", "n", 2000, 2000}, {"c", "n", 300, 0},
                {"d", "y", 500, 0}, {"e", "y", 50, 0}, {"o", "y", 0, 10000}};
        for (Object[] r : records)
            db.insert("purch", DataStore.object("account", north, "type", r[0], "iscash", r[1], "price", r[2],
                    "value", r[3], "date", "2024-01-05", "time", "10:00:00"));
        MainActivity suppliers = Pages.open("suppliers", "wholesaleAccounting", true);
        Pages.click(suppliers, "كشف حركات المورد");
        MainActivity a = Pages.follow(suppliers);
        // Cash purchases are 1000, and supplier debts are 2000 + 300 = 2300. The net change in
        // debt is 2300 − 500 settlements = 1800, which leaves out the cash purchase, the 50
        // expense and the 10000 opening quantity.
        assertTrue(shown(a).contains("مشتريات نقدية: 1000\nديون المورد: 2300\nالتسديدات: 500\nالمصاريف: 50\n"
                + "كمية الرصيد الافتتاحي: 10000\nصافي تغيّر الذمة في النتائج: 1800"));
        assertTrue(shown(a).contains("عدد الحركات: 6"));
        assertTrue(shown(a).contains("دين سابق للمورد · 300"));
        assertTrue(shown(a).contains("رصيد افتتاحي · 10000 وحدة"));
        Pages.click(a, "تصدير الكشف أو طباعته");
        // The first export option shares plain text, which EXTRA_TEXT then carries.
        Pages.pick(0);
        String text = Pages.started(a).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("كشف حركات الموردين · مورد الشمال\n\nالحساب: مورد الشمال"));
        assertTrue(text.contains("المورد: مورد الشمال\nالحركة: دين سابق للمورد"));
        Pages.click(a, "كل أنواع الحركات");
        // Picking the third movement kind leaves one row, and its net change of −500 matches the
        // settlement record alone.
        Pages.pick(2);
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        Pages.click(a, "عرض النتائج");
        assertTrue(shown(a).contains("عدد الحركات: 1"));
        assertTrue(shown(a).contains("صافي تغيّر الذمة في النتائج: -500"));
    }
}
