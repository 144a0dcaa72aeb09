/*
 * Drives the customer, group, accounts, statement, report and supplier pages through MainActivity
 * under Robolectric. Each test taps labelled views and fills dialogs with the helpers imported
 * from Screen, then checks both the rendered text and the rows DataStore holds. Data is seeded
 * either with direct DataStore inserts or through event(), which records a finished transfer, so
 * balances derive from recorded transfers rather than hand-built totals. Each test seeds first and
 * then opens its page with open(page, id), because the page reads the store when it renders. Rows
 * added after that need render() or idle() before the page is checked again.
 */
package com.syvivio.app;

import static com.syvivio.app.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import org.json.JSONObject;
import org.junit.Test;

public class AccountsScreenTest extends AppTest {

    /** A recorded (successful) transfer on a date. */
    static long event(DataStore db, long customer, long profile, String date, String qty, String price, boolean debt) {
        // Builds a record-only draft with a fixed phone, so record() counts it as done, unlike the
        // pending draft in the reports test, which stays out of every total. The debt flag decides
        // whether the price adds to the customer's balance: a debt transfer of 2750 leaves a
        // balance of 2750, while a cash transfer adds nothing.
        TransferDraft d = new TransferDraft();
        d.profileId = profile; d.customerId = customer; d.phone = "0944111111"; d.quantity = qty; d.price = price;
        d.date = date; d.debt = debt; d.recordOnly = true;
        return db.record(d, db.profile(profile));
    }

    static long customer(DataStore db, String name) {
        // Every customer seeded here gets profile 4 in phonecall, the column the mode test reads
        // back as the customer's profile.
        return db.insert("main", DataStore.object("name", name, "phone", "0933000000", "phonecall", 4));
    }

    @Test public void customersAddSearchEditArchiveAndShowAgain() {
        // Adding through the dialog without choosing a group puts the customer in group 1, which
        // the parent_id assertion below checks.
        MainActivity a = open("customers", 0);
        click(root(a), "إضافة زبون");
        fill(dialog(), "اسم الزبون", "سامر");
        fill(dialog(), "رقم الهاتف", "0933123456");
        fill(dialog(), "كود الزبون", "77");
        save();
        JSONObject samer = a.db.one("SELECT * FROM main WHERE name='سامر'");
        assertEquals("0933123456", samer.optString("phone"));
        assertEquals(1, samer.optInt("parent_id"));
        // This row is inserted behind the page's back, so render() is needed before the name can
        // appear in the list.
        a.db.insert("main", DataStore.object("name", "ليث", "phone", "0944000000"));
        a.render();
        assertEquals(1, views(root(a), "ليث").size());
        // The search text matches the first customer's phone prefix only, so the other customer,
        // whose number starts differently, drops out of the list.
        fill(root(a), "بحث بالاسم أو الرقم أو الكود", "0933");
        click(root(a), "بحث");
        assertEquals(0, views(root(a), "ليث").size());
        click(root(a), "سامر", "تعديل");
        fill(dialog(), "اسم الزبون", "سامر علي");
        save();
        assertEquals("سامر علي", a.db.one("SELECT name FROM main WHERE id=?", "" + samer.optLong("id")).optString("name"));
        click(root(a), "سامر علي", "تعديل");
        // Archiving clears is_show rather than deleting the row, so the same id still resolves in
        // the queries that follow.
        click(dialog(), "حذف الاسم من القائمة");
        save();
        assertEquals(0, a.db.one("SELECT is_show FROM main WHERE id=?", "" + samer.optLong("id")).optInt("is_show"));
        assertEquals(0, views(root(a), "سامر علي").size());
        ((CheckBox) view(root(a), "عرض العملاء المؤرشفين")).setChecked(true);
        // Lets the archive checkbox's listener re-render the list with archived customers before
        // their edit action is looked up.
        idle();
        click(root(a), "سامر علي", "تعديل");
        // Restoring takes effect without a save(): is_show goes back to 1 and the name is listed
        // again at once.
        click(dialog(), "إعادة إظهار الزبون");
        assertEquals(1, a.db.one("SELECT is_show FROM main WHERE id=?", "" + samer.optLong("id")).optInt("is_show"));
        assertEquals(1, views(root(a), "سامر علي").size());
    }

    @Test public void groupsRenameDeleteMovingCustomersToGroupOneAndAdd() {
        DataStore db = DataStore.get(app());
        // Creates a second group with one member, to check that deleting a group reassigns its
        // customers rather than dropping them.
        long group = db.insert("parents", DataStore.object("name", "الوكلاء"));
        long member = db.insert("main", DataStore.object("name", "سامر", "parent_id", group));
        MainActivity a = open("customers", 0);
        click(root(a), "إدارة المجموعات");
        // The main group can't be deleted.
        assertEquals(0, views((android.view.View) view(dialog(), "المجموعة الرئيسية").getParent(),
                "حذف ونقل العملاء للمجموعة الرئيسية").size());
        // Actions are found by the row label plus the action text, so the rename targets only this
        // group's row.
        click(dialog(), "الوكلاء", "إعادة تسمية");
        fill(dialog(), "الاسم", "الموزعون");
        save();
        assertEquals("الموزعون", db.one("SELECT name FROM parents WHERE id=?", "" + group).optString("name"));
        click(root(a), "إدارة المجموعات");
        click(dialog(), "الموزعون", "حذف ونقل العملاء للمجموعة الرئيسية");
        save();
        // After the delete, the member points at group 1, the same group that new customers get by
        // default.
        assertEquals(1, db.one("SELECT parent_id FROM main WHERE id=?", "" + member).optInt("parent_id"));
        assertTrue(db.rows("SELECT * FROM parents WHERE id=?", "" + group).isEmpty());
        click(root(a), "إدارة المجموعات");
        fill(dialog(), "مجموعة جديدة", "الجيران");
        save();
        assertEquals(1, db.rows("SELECT * FROM parents WHERE name='الجيران'").size());
    }

    @Test public void accountsListsNonZeroBalancesWithTheirTotal() {
        DataStore db = DataStore.get(app());
        // Seeds three customers: one owing through a debt transfer, one left in credit by a cash
        // transfer and a receipt, and one with no activity at all.
        long owes = customer(db, "سامر"), credit = customer(db, "ليث");
        customer(db, "صفر");
        event(db, owes, 4, DataStore.date(), "2500", "2750", true);
        event(db, credit, 4, DataStore.date(), "1000", "1100", false);
        // A direction 1 payment is a receipt, so with no debt against it the 500 leaves a balance
        // of -500. The total line sums the non-zero balances: 2750 + (-500) = 2250.
        db.insert("pay", DataStore.object("callid", credit, "date", DataStore.date(), "qty", 500, "direction", 1));
        MainActivity a = open("accounts", 0);
        String shown = text(root(a));
        assertTrue(shown.contains("إجمالي الذمم: 2250"));
        assertTrue(shown.contains("سامر\nالذمة: 2750"));
        assertTrue(shown.contains("ليث\nالذمة: -500"));
        // A customer with a zero balance is left out of the list entirely.
        assertEquals(0, views(root(a), "صفر").size());
        click(root(a), "سامر", "كشف الحساب والدفعات");
        // The statement action starts a new activity rather than re-rendering; its extras carry
        // the page name and the customer id.
        android.content.Intent next = started(a);
        assertEquals("statement", next.getStringExtra("page"));
        assertEquals(owes, next.getLongExtra("customer", 0));
    }

    @Test public void statementReceivesPaysOutEditsAndDeletesPayments() {
        DataStore db = DataStore.get(app());
        long c = customer(db, "سامر");
        event(db, c, 4, DataStore.date(), "2500", "2750", true);
        MainActivity a = open("statement", c);
        assertEquals(1, views(root(a), "ذمة الزبون: 2750").size());
        // Trace: a debt of 2750, then a receipt of 1000 gives 1750, and paying 250 back out gives
        // 2000.
        click(root(a), "قبض دفعة من الزبون");
        fill(dialog(), "المبلغ", "1000");
        save();
        click(root(a), "صرف / إرجاع مبلغ للزبون");
        fill(dialog(), "المبلغ", "250");
        save();
        assertEquals(1, db.rows("SELECT * FROM pay WHERE callid=? AND direction=1 AND qty=1000", "" + c).size());
        assertEquals("2000", Numbers.text(db.debt(c)));
        assertEquals(1, views(root(a), "ذمة الزبون: 2000").size());
        // Receipts are labelled with a negative amount. Editing this one to 1500 gives 2750 - 1500
        // + 250 = 1500.
        click(root(a), "قبض · -1000", "تعديل الدفعة");
        fill(dialog(), "المبلغ", "1500");
        save();
        assertEquals("1500", Numbers.text(db.debt(c)));
        // Deleting the payout leaves 2750 - 1500 = 1250 and a single pay row.
        click(root(a), "صرف · 250", "حذف الدفعة");
        save();
        assertEquals("1250", Numbers.text(db.debt(c)));
        assertEquals(1, db.rows("SELECT * FROM pay").size());
    }

    @Test public void statementFiltersCarryTheOpeningBalanceIntoTheRunningOne() {
        DataStore db = DataStore.get(app());
        long c = customer(db, "سامر");
        // Seeds a 1000 debt in the first month, a 5000 cash transfer and a 400 receipt in the
        // second, and a 300 debt in the third.
        event(db, c, 4, "2024-01-10", "1000", "1000", true);
        event(db, c, 4, "2024-02-15", "5000", "5000", false);
        event(db, c, 4, "2024-03-01", "300", "300", true);
        db.insert("pay", DataStore.object("callid", c, "date", "2024-02-01", "time", "10:00:00", "qty", 400, "direction", 1));
        MainActivity a = open("statement", c);
        // The range starts on the receipt's day, so only the first debt falls before it and
        // becomes the opening balance of 1000.
        fill(root(a), "من تاريخ YYYY-MM-DD", "2024-02-01");
        android.widget.EditText to = input(root(a), "إلى تاريخ YYYY-MM-DD");
        // The end date leaves out the 300 debt, which the assertion below confirms by its missing
        // row.
        to.setText("2024-02-20");
        ((CheckBox) view(root(a), "النقدية")).setChecked(true);
        // With cash rows shown, the running balance goes 1000 - 400 = 600 and stays 600 on the
        // 5000 cash row, because a cash transfer adds nothing to what the customer owes. That is
        // why the 600 figure appears twice.
        click(root(a), "عرض النتائج");
        String shown = text(root(a));
        assertTrue(shown.contains("رصيد سابق قبل 2024-02-01: 1000"));
        assertTrue(shown.contains("قبض · -400"));
        assertTrue(shown.contains("تحويل نقدي · 5000"));
        assertEquals(0, views(root(a), "تحويل بالدين · 300").size());
        // The cash row keeps the running balance the payment left.
        assertEquals(2, shown.split("الرصيد المتراكم: 600").length - 1);
        // Clearing the end date brings the 300 debt back. With payments hidden, the receipt is
        // neither listed nor subtracted, so the running balance reads 1000 + 300 = 1300.
        to.setText("");
        ((CheckBox) view(root(a), "عرض الدفعات")).setChecked(false);
        click(root(a), "عرض النتائج");
        shown = text(root(a));
        assertTrue(shown.contains("رصيد سابق قبل 2024-02-01: 1000"));
        assertTrue(shown.contains("الرصيد المتراكم: 1300"));
        assertEquals(0, views(root(a), "قبض · -400").size());
    }

    @Test public void reportsShowProfitPerServiceInTheRangeLessExpenses() {
        DataStore db = DataStore.get(app());
        // Profit is the price minus the quantity. In range, profile 4 earns 100 and 300 and
        // profile 5 earns 100, while the row recorded after the range is left out.
        event(db, 0, 4, "2024-05-10", "1000", "1100", false);
        event(db, 0, 4, "2024-05-12", "2000", "2300", true);
        event(db, 0, 5, "2024-05-11", "500", "600", false);
        event(db, 0, 4, "2024-06-01", "1000", "1100", false);
        // This draft is recorded without recordOnly, so it is left out of every figure, which is
        // why profile 4 still counts two operations.
        TransferDraft pending = new TransferDraft();
        pending.profileId = 4; pending.phone = "0944000000"; pending.quantity = "1000"; pending.price = "2000"; pending.date = "2024-05-10";
        db.record(pending, db.profile(4));
        // Only type e purchases inside the range count as expenses. The 150 is taken, but the 999
        // before the range and the 5000 of type p are not, so the net is 500 - 150 = 350.
        db.insert("purch", DataStore.object("type", "e", "date", "2024-05-15", "price", 150));
        db.insert("purch", DataStore.object("type", "e", "date", "2024-04-30", "price", 999));
        db.insert("purch", DataStore.object("type", "p", "date", "2024-05-15", "price", 5000));
        MainActivity a = open("reports", 0);
        fill(root(a), "من", "2024-05-01");
        fill(root(a), "إلى", "2024-05-31");
        click(root(a), "حساب التقرير");
        String shown = text(root(a));
        assertTrue(shown.contains("وحدات MTN\nعدد العمليات: 2\nالمبيعات: 3400\nالربح: 400\nبالدين: 2300"));
        assertTrue(shown.contains("فواتير MTN\nعدد العمليات: 1\nالمبيعات: 600\nالربح: 100\nبالدين: 0"));
        assertTrue(shown.contains("ربح التحويلات: 500\nالمصاريف: 150\nالصافي: 350"));
        // Replacing Ui's error log with a list captures messages instead of showing them. A start
        // date after the end date is then refused with exactly one error.
        java.util.List<String> errors = new java.util.ArrayList<>();
        set(Ui.class, "errorLog", errors);
        fill(root(a), "من", "2024-06-01");
        click(root(a), "حساب التقرير");
        assertEquals("[تاريخ البداية بعد النهاية]", errors.toString());
    }

    @Test public void suppliersAddAnAccountAndRecordEachKind() {
        MainActivity a = open("suppliers", 0);
        // An account added through this dialog is stored with type p.
        click(root(a), "إضافة مورد أو حساب");
        fill(dialog(), "الاسم", "مورد");
        save();
        JSONObject account = a.db.one("SELECT * FROM account");
        assertEquals("مورد", account.optString("name"));
        assertEquals("p", account.optString("type"));
        // Purchase on credit, payment, expense, opening balance (no price), supplier debt.
        String[][] kinds = {{"10000", "9500", "p", "n", "9500"}, {"0", "4000", "c", "p", "5500"}, {"0", "150", "e", "y", "5500"},
                {"20000", "", "o", "y", "5500"}, {"0", "500", "c", "n", "6000"}};
        // Each row gives the quantity, the amount, the expected type, the expected cash flag and
        // the supplier debt after the step. Spinner position k selects the kind, so the rows
        // follow the spinner's order. The debt goes to 9500, falls by the 4000 payment to 5500, is
        // unchanged by the expense and the opening balance, then rises 500 to 6000.
        for (int k = 0; k < kinds.length; k++) {
            click(root(a), "تسجيل شراء أو تسديد أو مصروف");
            spinner(dialog(), "نوع الحركة").setSelection(k);
            fill(dialog(), "كمية الرصيد المشتراة — صفر لباقي الحركات", kinds[k][0]);
            fill(dialog(), "المبلغ", kinds[k][1]);
            ((CheckBox) view(dialog(), "الشراء مدفوع نقداً")).setChecked(false);
            // The cash checkbox is cleared every time, yet payment, expense and opening balance
            // store p or y, so for those kinds the flag does not follow the checkbox.
            save();
            JSONObject row = a.db.one("SELECT * FROM purch ORDER BY ID DESC LIMIT 1");
            assertEquals(kinds[k][2] + kinds[k][3], row.optString("type") + row.optString("iscash"));
            // Only the purchase and the opening balance keep a quantity in value; the other kinds
            // were given 0 and store 0.
            assertEquals(k == 0 || k == 3 ? kinds[k][0] : "0", row.optString("value"));
            assertEquals(1, views(root(a), "ذمة المورد: " + kinds[k][4]).size());
        }
        assertEquals(5, a.db.rows("SELECT * FROM purch").size());
    }

    @Test public void suppliersRenameEditAndDeleteARecord() {
        DataStore db = DataStore.get(app());
        long account = db.insert("account", DataStore.object("name", "مورد", "type", "p"));
        // Seeds a credit purchase with a fixed stamp, so the edit below can be checked to keep the
        // stamp while it changes the price.
        long row = db.insert("purch", DataStore.object("account", account, "profile", 4, "type", "p", "date", "2024-05-01",
                "time", "09:00:00", "value", 10000, "price", 9500, "iscash", "n", "stamp", 1234));
        MainActivity a = open("suppliers", 0);
        click(root(a), "مورد", "تعديل الاسم");
        fill(dialog(), "الاسم", "مورد جديد");
        save();
        assertEquals("مورد جديد", db.one("SELECT name FROM account").optString("name"));
        // Record rows are labelled with the account name and the amount, so after the rename this
        // row must be found under the new name.
        click(root(a), "مورد جديد · 9500", "تعديل");
        fill(dialog(), "المبلغ", "9000");
        save();
        JSONObject edited = db.one("SELECT * FROM purch WHERE ID=?", "" + row);
        assertEquals("9000", edited.optString("price"));
        assertEquals(1234, edited.optLong("stamp"));
        // Supplier debt follows the edited price: 9000, not 9500.
        assertEquals("9000", Numbers.text(db.supplierDebt(account)));
        click(root(a), "مورد جديد · 9000", "حذف");
        save();
        assertTrue(db.rows("SELECT * FROM purch").isEmpty());
    }

    @Test public void customersOpenedInAModeShowAndAddOnlyThatModesCustomers() {
        DataStore db = DataStore.get(app());
        // phonecall holds a profile id. The assertions below show that profile 1 counts as
        // wholesale and profile 4 does not.
        db.insert("main", DataStore.object("name", "جملة", "phonecall", 1));
        db.insert("main", DataStore.object("name", "مفرق", "phonecall", 4));
        MainActivity a = open("customers", 0);
        // The mode is read from the intent on render, so putting the extra and calling render()
        // switches the page without reopening it.
        a.getIntent().putExtra("customerMode", "wholesale");
        a.render();
        assertEquals(1, views(root(a), "أسماء زبائن الجملة").size());
        assertEquals(1, views(root(a), "جملة").size());
        assertEquals(0, views(root(a), "مفرق").size());
        click(root(a), "إضافة زبون");
        fill(dialog(), "اسم الزبون", "جديد");
        save();
        // A customer added in wholesale mode, with only the name filled in, is given a wholesale
        // profile.
        assertTrue(MainActivity.wholesale(db.profile(db.one("SELECT phonecall FROM main WHERE name='جديد'").optLong("phonecall"))));
    }

    @Test public void staffSeeAndDoOnlyWhatTheirRightsAllow() {
        DataStore db = DataStore.get(app());
        customer(db, "سامر");
        db.insert("account", DataStore.object("name", "مورد", "type", "p"));
        // With permissions enabled and the session unlocked but not admin, the customer list shows
        // no edit action and the report page is refused. The supplier record action is refused
        // with an admins-only message. Exactly two errors are logged, so the customers page logs
        // none.
        db.putSetting("enableperm", "1");
        db.putSetting("editname", "1");
        db.putSetting("showgain", "1");
        java.util.List<String> errors = new java.util.ArrayList<>();
        set(Ui.class, "errorLog", errors);
        set(Session.class, "unlocked", true);
        MainActivity a = open("customers", 0);
        assertEquals(1, views(root(a), "سامر").size());
        assertEquals(0, views(root(a), "تعديل").size());
        open("reports", 0);
        assertEquals("الأرباح غير متاحة لهذا المستخدم", errors.get(0));
        a = open("suppliers", 0);
        click(root(a), "تسجيل شراء أو تسديد أو مصروف");
        assertTrue(errors.get(1).startsWith("هذه الصفحة للمدير فقط."));
        assertEquals(2, errors.size());
    }

    @Test public void formsRefuseBadInputAndStayOpen() {
        DataStore db = DataStore.get(app());
        long c = customer(db, "سامر");
        java.util.List<String> errors = new java.util.ArrayList<>();
        set(Ui.class, "errorLog", errors);
        MainActivity a = open("statement", c);
        click(root(a), "قبض دفعة من الزبون");
        // The dialog is held directly so that later inputs and clicks reach this form after the
        // refused save. Both refusals must leave it showing and write no pay row.
        AlertDialog form = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        fill(dialog(), "المبلغ", "0");
        save();
        input(form.getWindow().getDecorView(), "المبلغ").setText("100");
        input(form.getWindow().getDecorView(), "التاريخ").setText("2024-13-01");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertTrue(db.rows("SELECT * FROM pay").isEmpty());
        a = open("customers", 0);
        click(root(a), "إضافة زبون");
        form = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Saving an empty form is refused for the missing name before the negative price is tried.
        // The error list must hold all four messages in exactly this order.
        save();
        fill(form.getWindow().getDecorView(), "اسم الزبون", "ليث");
        fill(form.getWindow().getDecorView(), "السعر الخاص — صفر لاعتماد سعر الخدمة", "-5");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(form.isShowing());
        assertTrue(db.rows("SELECT * FROM main WHERE name='ليث'").isEmpty());
        assertEquals(java.util.Arrays.asList("أدخل مبلغاً موجباً ضمن الحدود المسموحة", "اكتب تاريخاً صحيحاً بصيغة YYYY-MM-DD",
                "اكتب اسم الزبون", "السعر لا يمكن أن يكون سالباً"), errors);
    }
}
