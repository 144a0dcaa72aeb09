/*
 * Builds the customer, debt, statement, payment, profit-report and supplier screens, each as a
 * static entry point that takes the MainActivity, fills activity.body with Ui widgets and reads or
 * writes rows through activity.db. Most entry points first check a Session permission or admin
 * rights and throw before drawing anything. Data flows from SQL queries into lists of JSONObject
 * rows, which become cards, spinners and Reports.export tables. Edit dialogs gather form values
 * into a JSONObject, update the row when it has an id or insert it otherwise, then run a done
 * callback or activity.render() to redraw. The small helpers at the top supply ids, spinner
 * labels, spinner positions and checked dates to all of these screens.
 */
package com.syvivio.app;

import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static methods; the private constructor keeps the class from being instantiated.
 */
public final class AccountsScreen {
    private AccountsScreen() {}

    /**
     * Reads "id" and falls back to "ID", because the pay and purch queries use an upper-case ID
     * column. With neither key the result is 0, which payment() and purchase() treat as a new row.
     */
    static long id(JSONObject row) { return row.optLong("id", row.optLong("ID")); }

    /**
     * Labels keep the order of rows, so a spinner position maps straight back to
     * rows.get(position); a row without a name gives an empty label.
     */
    static String[] names(List<JSONObject> rows) {
        String[] values = new String[rows.size()];
        for (int i = 0; i < values.length; i++) values[i] = rows.get(i).optString("name");
        return values;
    }

    /**
     * Returns the first position whose id equals selected, or 0 when none matches, so a new or
     * stale value preselects the first entry. Example: ids 4, 7, 9 with selected 7 give 1.
     */
    static int index(List<JSONObject> rows, long selected) {
        for (int i = 0; i < rows.size(); i++) if (id(rows.get(i)) == selected) return i;
        return 0;
    }

    static String validDate(EditText input) {
        // Digits are converted with Numbers.latin and slashes become dashes, so YYYY/MM/DD input
        // is checked as YYYY-MM-DD.
        String date = Numbers.latin(Ui.value(input)).replace('/', '-');
        try {
            // The non-lenient parser rejects impossible days, and formatting the parsed value back
            // must reproduce the input exactly, which together with the regex demands four-digit
            // years and two-digit months and days.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US); f.setLenient(false);
            if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || !f.format(f.parse(date)).equals(date))
                throw new Exception();
            return date;
        } catch (Exception ex) {
            // Any exception from the steps above, parse errors included, becomes one
            // IllegalArgumentException with the message shown to the user.
            throw new IllegalArgumentException("اكتب تاريخاً صحيحاً بصيغة YYYY-MM-DD");
        }
    }

    /**
     * Returns a SQL condition limiting customers by their default service in the phonecall column
     * to wholesale or retail profiles; a null mode means no limit and yields 1=1.
     */
    static String customerScope(DataStore db, String mode) {
        if (mode == null) return "1=1";
        List<String> wholesaleIds = new ArrayList<>();
        for (JSONObject profile : db.profiles()) if (MainActivity.wholesale(profile)) wholesaleIds.add(Long.toString(id(profile)));
        boolean wholesale = "wholesale".equals(mode);
        // With no wholesale profiles, wholesale mode matches nothing and retail mode matches
        // everything, so an empty IN () list is never produced.
        if (wholesaleIds.isEmpty()) return wholesale ? "0=1" : "1=1";
        // COALESCE turns a null phonecall into 0, so customers without a service fall on the
        // retail side unless a profile with id 0 is wholesale. Example: wholesale ids 3 and 5 in
        // retail mode give COALESCE(phonecall,0) NOT IN (3,5).
        return "COALESCE(phonecall,0) " + (wholesale ? "IN" : "NOT IN") + " (" + TextUtils.join(",", wholesaleIds) + ")";
    }

    public static void customers(MainActivity activity) {
        String customerMode = activity.customerMode();
        String customerScope = customerScope(activity.db, customerMode);
        activity.page("wholesale".equals(customerMode) ? "أسماء زبائن الجملة" : "retail".equals(customerMode) ? "أسماء زبائن المفرق" : "أسماء الزبائن", "الأرقام والأكواد والمجموعات");
        LinearLayout controls = Ui.card(activity.body, "");
        EditText query = Ui.words(controls, "بحث بالاسم أو الرقم أو الكود", "");
        List<JSONObject> groups = activity.db.rows("SELECT * FROM parents ORDER BY name");
        // A pseudo-group with id 0 is prepended so spinner position 0 means all groups; the query
        // treats group 0 as no group filter.
        List<JSONObject> all = new ArrayList<>(); all.add(DataStore.object("id", 0, "name", "كل المجموعات")); all.addAll(groups);
        Spinner groupChoice = Ui.spinner(controls, "المجموعة", names(all), 0);
        CheckBox showArchived = Ui.check(controls, "عرض العملاء المؤرشفين", false);
        Ui.button(controls, "إضافة زبون", true, () -> customer(activity, new JSONObject()));
        Ui.button(controls, "إدارة المجموعات", () -> groups(activity));
        LinearLayout results = Ui.column(activity); activity.body.addView(results);
        // Rebuilds the results from scratch on each run, reading the current values of the search
        // box, group spinner and archive checkbox.
        Runnable refresh = () -> {
            results.removeAllViews(); String text = "%" + DataStore.fold(Ui.value(query)) + "%";
            long group = id(all.get(groupChoice.getSelectedItemPosition()));
            // customerScope is spliced into the SQL text while user values go through
            // placeholders. is_show is 1 for listed and 0 for archived customers, so the checkbox
            // shows exactly one of the two sets. CAST(? AS INTEGER)=0 lets group id 0 switch the
            // parent_id filter off. The name is folded on both sides of LIKE, and the general
            // customer row is always hidden.
            List<JSONObject> rows = activity.db.rows("SELECT m.*,p.name service_name FROM main m LEFT JOIN profile p ON p.id=m.phonecall WHERE m.name<>'زبون عام' AND m.is_show=? AND " + customerScope + " AND (" + DataStore.foldSql("m.name") + " LIKE ? OR m.phone LIKE ? OR m.code LIKE ?) AND (CAST(? AS INTEGER)=0 OR m.parent_id=?) ORDER BY m.name,m.id", showArchived.isChecked() ? "0" : "1", text, text, text, "" + group, "" + group);
            Ui.label(results, "عدد العملاء: " + rows.size());
            // Debts are loaded once per refresh as a map keyed by customer id and then looked up
            // for each card.
            Map<Long, BigDecimal> debts = activity.db.debts(); LinearLayout list = Ui.column(activity); results.addView(list);
            Ui.paged(list, rows, row -> {
            // Customers missing from the debt map show a debt of zero.
            BigDecimal debt = debts.containsKey(id(row)) ? debts.get(id(row)) : BigDecimal.ZERO;
            LinearLayout card = Ui.card(list, row.optString("name"));
            // service_name is null when the LEFT JOIN finds no profile, so that label is skipped.
            if (!row.isNull("service_name")) Ui.label(card, row.optString("service_name"));
            Ui.label(card, row.optString("phone") + " · " + row.optString("code") + "\nالذمة: " + Numbers.text(debt));
            Ui.button(card, "تحويل", () -> {
            // Prefills a transfer with this customer's id, default service, phone and code before
            // opening the transfer page.
            TransferDraft transfer = new TransferDraft(); transfer.customerId = id(row); transfer.profileId = row.optLong("phonecall");
            transfer.phone = row.optString("phone"); transfer.code = row.optString("code"); activity.transferPage(transfer);
            });
            Ui.button(card, "كشف الحساب", () -> activity.customerPage("statement", id(row)));
            // The reminder appears only for a positive debt, meaning the customer owes the shop,
            // and for users allowed to see accounts.
            if (debt.signum() > 0 && Session.permitted(activity.db, "showaccount"))
                Ui.button(card, "تذكير بالدين", () -> ShopTools.debtReminder(activity, id(row)));
            // Both the edit button and a tap on the card open the editor, and only for users with
            // editname; customer() checks the same permission again.
            if (Session.permitted(activity.db, "editname")) {
                Ui.button(card, "تعديل", () -> customer(activity, row));
                card.setOnClickListener(view -> customer(activity, row));
            }
            });
            // Exports the rows fetched by this run, so the export follows the current filters.
            Ui.button(results, "تصدير العملاء / طباعة", () -> Reports.export(activity, "العملاء", rows));
        };
        // The archive checkbox refreshes at once, while search text and group changes take effect
        // on the search button; the final call draws the first list.
        Ui.button(controls, "بحث", refresh); showArchived.setOnCheckedChangeListener((button, checked) -> refresh.run()); refresh.run();
    }

    /**
     * Opens the editor and re-renders the whole activity after a save, archive or restore.
     */
    private static void customer(MainActivity activity, JSONObject row) { customer(activity, row, activity::render); }

    /**
     * Edits an existing customer row or, given an empty object, creates one; done runs after each
     * database change.
     */
    static void customer(MainActivity activity, JSONObject row, Runnable done) {
        if (!Session.permitted(activity.db, "editname")) throw new IllegalStateException("تعديل العملاء غير متاح لهذا المستخدم");
        LinearLayout form = Ui.column(activity);
        EditText name = Ui.words(form, "اسم الزبون", row.optString("name"));
        EditText phone = Ui.words(form, "رقم الهاتف", row.optString("phone"));
        EditText code = Ui.words(form, "كود الزبون", row.optString("code"));
        List<JSONObject> profiles = activity.db.profiles(); List<JSONObject> groups = activity.db.rows("SELECT * FROM parents ORDER BY name");
        String customerMode = activity.customerMode(); long currentProfile = row.optLong("phonecall");
        // In wholesale or retail mode, profiles of the other kind are removed through the
        // iterator, except the customer's current profile so an existing choice stays selectable.
        if (customerMode != null) {
            boolean wholesale = "wholesale".equals(customerMode);
            java.util.Iterator<JSONObject> iterator = profiles.iterator();
            while (iterator.hasNext()) {
                JSONObject profile = iterator.next();
                if (id(profile) != currentProfile && MainActivity.wholesale(profile) != wholesale) iterator.remove();
            }
        }
        // For an existing customer whose service is 0 or no longer exists, a placeholder with that
        // id goes first so the spinner can show and keep the stored value.
        if (row.has("id") && (currentProfile == 0 || !activity.db.profile(currentProfile).has("id")))
            profiles.add(0, DataStore.object("id", currentProfile, "name", "بدون خدمة معرّفة"));
        // When the mode filter leaves no profile, a new customer cannot be given a service, so the
        // dialog is refused.
        if (profiles.isEmpty()) throw new IllegalArgumentException("لا توجد خدمة متاحة لهذا الزبون");
        Spinner service = Ui.spinner(form, "الخدمة الافتراضية", names(profiles), index(profiles, row.optLong("phonecall")));
        // A missing parent_id defaults to group 1, the same group groups() moves customers into
        // when another group is deleted.
        Spinner group = Ui.spinner(form, "المجموعة", names(groups), index(groups, row.optLong("parent_id", 1)));
        // New customers start with a special-price quantity of 1000 and a price of 0, where 0
        // means the service price applies.
        EditText saleQty = Ui.number(form, "كمية التسعيرة الخاصة", row.optString("sale_qty", "1000"));
        EditText salePrice = Ui.number(form, "السعر الخاص — صفر لاعتماد سعر الخدمة", row.optString("sale_price", "0"));
        CheckBox archived = Ui.check(form, "أرشفة الزبون (يختفي من القوائم والبحث)", row.has("id") && row.optInt("is_show", 1) == 0);
        // One-element array so lambdas built before the dialog exists can dismiss it; it is filled
        // by the Ui.dialog call below.
        final android.app.AlertDialog[] opened = new android.app.AlertDialog[1];
        // Archived customers get a restore button that writes is_show 1 at once, separate from the
        // Save button; new rows default to 1 and never get it.
        if (row.optInt("is_show", 1) == 0) Ui.button(form, "إعادة إظهار الزبون", () -> {
            activity.db.update("main", id(row), DataStore.object("is_show", 1));
            opened[0].dismiss();
            done.run();
        });
        // Archiving is a soft delete: only is_show changes, so transfers and debt stay linked to
        // the same id.
        if (row.has("id") && row.optInt("is_show", 1) == 1)
            Ui.button(form, "حذف الاسم من القائمة", () -> Ui.confirm(activity, "حذف الاسم من القائمة",
                "سيُؤرشف الاسم وتبقى تحويلاته وذمّته محفوظة. يمكنك إرجاعه من قائمة المؤرشفين.", () -> {
                activity.db.update("main", id(row), DataStore.object("is_show", 0));
                opened[0].dismiss(); done.run();
            }));
        String dialogTitle = row.has("id") ? "تعديل زبون" : "زبون جديد";
        opened[0] = Ui.dialog(activity, dialogTitle, form, "حفظ", () -> {
            // Validation throws inside the save callback: a name is required and a negative
            // special price is rejected.
            if (Ui.value(name).isEmpty()) throw new IllegalArgumentException("اكتب اسم الزبون");
            BigDecimal customPrice = Numbers.decimal(Ui.value(salePrice));
            if (customPrice.signum() < 0) throw new IllegalArgumentException("السعر لا يمكن أن يكون سالباً");
            // Phone and code are saved with Latin digits, service and group are mapped back from
            // spinner positions through the same lists that built the labels, and the archive box
            // sets is_show.
            JSONObject value = DataStore.object("name", Ui.value(name), "phone", Numbers.latin(Ui.value(phone)),
                    "code", Numbers.latin(Ui.value(code)), "phonecall", id(profiles.get(service.getSelectedItemPosition())),
                    "parent_id", id(groups.get(group.getSelectedItemPosition())), "sale_qty", Numbers.text(Numbers.positive(Ui.value(saleQty))),
                    "sale_price", Numbers.text(customPrice),
                    "is_show", archived.isChecked() ? 0 : 1);
            // When an existing customer had a null phonecall and the placeholder id 0 is still
            // selected, the key is left out of the update values rather than written as 0.
            if (row.has("id") && row.isNull("phonecall") && value.optLong("phonecall") == 0) value.remove("phonecall");
            if (row.has("id")) activity.db.update("main", id(row), value); else activity.db.insert("main", value);
            done.run();
        });
    }

    /**
     * Lists each group with a rename button and, where can_delete is 1, a delete button; the
     * dialog's own button adds a group, and every change requires admin rights then re-renders.
     */
    private static void groups(MainActivity activity) {
        LinearLayout form = Ui.column(activity);
        for (JSONObject group : activity.db.rows("SELECT * FROM parents ORDER BY name")) {
            LinearLayout card = Ui.card(form, group.optString("name"));
            Ui.button(card, "إعادة تسمية", () -> {
                LinearLayout dialog = Ui.column(activity); EditText input = Ui.words(dialog, "الاسم", group.optString("name"));
                Ui.dialog(activity, "المجموعة", dialog, "حفظ", () -> { Session.requireAdmin(); if (Ui.value(input).isEmpty()) throw new IllegalArgumentException("اكتب الاسم"); activity.db.update("parents", id(group), DataStore.object("name", Ui.value(input))); activity.render(); });
            });
            // Customers are moved to group 1 before the group row is deleted, so none is left
            // pointing at a removed group.
            if (group.optInt("can_delete") == 1) Ui.button(card, "حذف ونقل العملاء للمجموعة الرئيسية", () -> Ui.confirm(activity, "حذف المجموعة", group.optString("name"), () -> { Session.requireAdmin(); activity.db.sql("UPDATE main SET parent_id=1 WHERE parent_id=?", id(group)); activity.db.delete("parents", id(group)); activity.render(); }));
        }
        EditText add = Ui.words(form, "مجموعة جديدة", ""); Ui.dialog(activity, "المجموعات", form, "إضافة", () -> { Session.requireAdmin(); if (Ui.value(add).isEmpty()) throw new IllegalArgumentException("اكتب الاسم"); activity.db.insert("parents", DataStore.object("name", Ui.value(add))); activity.render(); });
    }

    /**
     * Positive debts are owed to the shop and negative ones are customer credit, so the total nets
     * them against each other.
     */
    public static void accounting(MainActivity activity) {
        if (!Session.permitted(activity.db, "showaccount"))
            throw new IllegalStateException("المحاسبة غير متاحة لهذا المستخدم");
        activity.page("الديون والمحاسبة", "الموجب دين للمتجر، والسالب رصيد للزبون");
        BigDecimal total = BigDecimal.ZERO; List<JSONObject> export = new ArrayList<>();
        Map<Long, BigDecimal> debts = activity.db.debts(); List<JSONObject> debtCustomers = new ArrayList<>();
        for (JSONObject row : activity.db.rows("SELECT id,name,phone,is_show FROM main ORDER BY name")) {
            // Zero balances are skipped; there is no is_show filter, so archived customers with a
            // balance still appear.
            BigDecimal debt = debts.containsKey(id(row)) ? debts.get(id(row)) : BigDecimal.ZERO; if (debt.signum() == 0) continue;
            // The debt is stored on the row as plain text so the paged callback can rebuild it as
            // a BigDecimal; a JSONException is rethrown unchecked.
            try { row.put("_debt", debt.toPlainString()); } catch (org.json.JSONException ex) { throw new IllegalStateException(ex); }
            // The export builds separate rows with Arabic headings for name, phone and debt.
            debtCustomers.add(row); total = total.add(debt); export.add(DataStore.object("الاسم", row.optString("name"), "الهاتف", row.optString("phone"), "الذمة", Numbers.text(debt)));
        }
        Ui.label(activity.body, "إجمالي الذمم: " + Numbers.text(total));
        LinearLayout customers = Ui.column(activity); activity.body.addView(customers);
        Ui.paged(customers, debtCustomers, row -> { LinearLayout card = Ui.card(customers, row.optString("name")); Ui.label(card, "الذمة: " + Numbers.text(new BigDecimal(row.optString("_debt", "0")))); Ui.button(card, "كشف الحساب والدفعات", () -> activity.customerPage("statement", id(row))); });
        Ui.button(activity.body, "مشاركة / PDF / طباعة", () -> Reports.export(activity, "الذمم", export));
    }

    /**
     * Draws one statement entry with its running balance; only rows whose source is "pay" get edit
     * and delete buttons.
     */
    private static void statementCard(MainActivity activity, LinearLayout rows, long customerId, JSONObject row, BigDecimal running) {
        LinearLayout card = Ui.card(rows, row.optString("kind") + " · " + row.optString("amount"));
        Ui.label(card, row.optString("date") + " " + row.optString("time") + "\n" + row.optString("note") + "\nالرصيد المتراكم: " + Numbers.text(running));
        if ("pay".equals(row.optString("source"))) {
            Ui.button(card, "تعديل الدفعة", () -> {
                // The full pay row is reloaded by id because the statement query does not select
                // qty or direction, which the payment dialog needs.
                JSONObject pay = activity.db.one("SELECT * FROM pay WHERE ID=?", "" + id(row));
                payment(activity, customerId, pay, pay.optInt("direction", 1));
            });
            // deleteevent is checked at tap time, then the page re-renders so the debt is
            // recomputed from the remaining rows.
            Ui.button(card, "حذف الدفعة", () -> Ui.confirm(activity, "حذف الدفعة", "سيُعاد احتساب الذمة.", () -> { if (!Session.permitted(activity.db, "deleteevent")) throw new IllegalStateException("غير مسموح لهذا المستخدم"); activity.db.delete("pay", id(row)); activity.render(); }));
        }
    }

    /**
     * Shows a customer's statement as a union of the checked movement kinds within an optional
     * date range, with an opening balance and a running balance per entry.
     */
    public static void statement(MainActivity activity, long customerId) {
        if (!Session.permitted(activity.db, "showaccount"))
            throw new IllegalStateException("المحاسبة غير متاحة لهذا المستخدم");
        JSONObject customer = activity.db.one("SELECT * FROM main WHERE id=?", "" + customerId);
        activity.page("كشف حساب · " + customer.optString("name"), "ذمة الزبون: " + Numbers.text(activity.db.debt(customerId)));
        LinearLayout actions = Ui.card(activity.body, "");
        Ui.button(actions, "قبض دفعة من الزبون", true, () -> payment(activity, customerId, new JSONObject(), 1));
        Ui.button(actions, "صرف / إرجاع مبلغ للزبون", () -> payment(activity, customerId, new JSONObject(), -1));
        Ui.button(actions, "سجل تحويلات الزبون وإعادة التحويل", () -> activity.customerPage("history", customerId));
        LinearLayout filters = Ui.card(activity.body, "عرض");
        LinearLayout row1 = Ui.row(filters); CheckBox cash = Ui.box(row1, "النقدية", false); CheckBox debt = Ui.box(row1, "الديون", true);
        CheckBox pays = Ui.box(Ui.row(filters), "عرض الدفعات", true); LinearLayout row2 = Ui.row(filters);
        EditText from = Ui.field(row2, "من تاريخ YYYY-MM-DD", "", InputType.TYPE_CLASS_TEXT, 14); EditText to = Ui.field(row2, "إلى تاريخ YYYY-MM-DD", "", InputType.TYPE_CLASS_TEXT, 14);
        LinearLayout rows = Ui.column(activity); activity.body.addView(rows); List<JSONObject> all = new ArrayList<>();
        // Held in an array so the button can reuse it; the all list is cleared and refilled in
        // place, so the share and export buttons see the latest results.
        Runnable[] refresh = new Runnable[1]; refresh[0] = () -> {
            // Each checked kind adds one SELECT with the same seven columns plus one customer-id
            // argument, keeping parts and args aligned for the UNION ALL.
            all.clear(); rows.removeAllViews(); List<String> parts = new ArrayList<>(); List<String> args = new ArrayList<>();
            // Cash transfers are successful events whose iscash is not 'n'; a null iscash counts
            // as cash.
            if (cash.isChecked()) { parts.add("SELECT id,date,time,price amount,'تحويل نقدي' kind,notes note,'cash' source FROM event WHERE callid=? AND result=1 AND COALESCE(iscash,'y')<>'n'"); args.add("" + customerId); }
            if (debt.isChecked()) { parts.add("SELECT id,date,time,price amount,'تحويل بالدين' kind,notes note,'event' source FROM event WHERE callid=? AND result=1 AND iscash='n'"); args.add("" + customerId); }
            // Opening debts live in pay with direction -1 and kind opening_debt, and show under
            // debts with a positive amount; the payments query below excludes them so they are not
            // counted twice.
            if (debt.isChecked()) { parts.add("SELECT ID,date,time,qty amount,'دين سابق' kind,note,'pay' source FROM pay WHERE callid=? AND kind='opening_debt' AND direction=-1"); args.add("" + customerId); }
            // amount is -qty*direction: a receipt of 50 with direction 1 gives -50 and lowers the
            // balance, a refund of 50 with direction -1 gives +50 and raises it.
            if (pays.isChecked()) { parts.add("SELECT ID,date,time,-qty*direction amount,CASE direction WHEN 1 THEN 'قبض' ELSE 'صرف' END kind,note,'pay' source FROM pay WHERE callid=? AND NOT (COALESCE(kind,'')='opening_debt' AND direction=-1)"); args.add("" + customerId); }
            // With no kind checked there is nothing to union, so a hint replaces the list.
            if (parts.isEmpty()) { Ui.label(rows, "اختر نوعاً واحداً على الأقل"); return; }
            // Wrapping the union in an outer SELECT applies date filters and ordering to every
            // part at once; WHERE 1=1 lets each filter be appended with AND.
            String base = "SELECT * FROM (" + String.join(" UNION ALL ", parts) + ")"; String filtered = base + " WHERE 1=1";
            BigDecimal openingBalance = BigDecimal.ZERO;
            // With a start date, earlier rows of the same checked kinds are summed into the
            // opening balance, leaving out cash transfers as every balance here does.
            if (!Ui.value(from).isEmpty()) {
                List<String> openingArgs = new ArrayList<>(args); openingArgs.add(validDate(from));
                // Stored dates get the same slash-to-dash change as the validated input, so the
                // text comparison lines up with YYYY-MM-DD.
                for (JSONObject previous : activity.db.rows(base + " WHERE replace(date,'/','-')<?", openingArgs.toArray(new String[0])))
                    if (!"cash".equals(previous.optString("source"))) openingBalance = openingBalance.add(DataStore.sum(previous, "amount"));
                if (openingBalance.signum() != 0)
                    Ui.label(rows, "رصيد سابق قبل " + validDate(from) + ": " + Numbers.text(openingBalance));
            }
            // Date arguments are appended after the per-kind customer ids, matching the order of
            // placeholders in filtered.
            if (!Ui.value(from).isEmpty()) { filtered += " AND replace(date,'/','-')>=?"; args.add(validDate(from)); }
            if (!Ui.value(to).isEmpty()) { filtered += " AND replace(date,'/','-')<=?"; args.add(validDate(to)); }
            // Ordering by normalized date, then time, then id keeps the running balance in time
            // order with a stable tie-break.
            all.addAll(activity.db.rows(filtered + " ORDER BY replace(date,'/','-'),time,id", args.toArray(new String[0])));
            // The running balance continues from the balance before the start date.
            BigDecimal running = openingBalance; List<BigDecimal> values = new ArrayList<>();
            // values holds the balance after each entry, computed over all rows before paging so
            // every card shows the right total. Example: opening 100, a debt transfer of 40 and a
            // receipt of 30 give 140 and then 110; a cash row repeats the previous balance.
            for (JSONObject item : all) { if (!"cash".equals(item.optString("source"))) running = running.add(DataStore.sum(item, "amount")); values.add(running); }
            LinearLayout cards = Ui.column(activity); rows.addView(cards);
            // Only the latest 30 entries are shown; older ones load on request.
            int[] firstVisible = {Math.max(0, all.size() - Ui.PAGE)}; Runnable[] drawPage = new Runnable[1];
            // Each draw clears the cards and shows entries from firstVisible to the end; the older
            // button moves the start back one page, down to 0. Example: 70 entries start at 40,
            // then 10, then 0.
            drawPage[0] = () -> {
                cards.removeAllViews(); if (firstVisible[0] > 0) Ui.button(cards, "عرض الأقدم (" + firstVisible[0] + " حركة)", () -> { firstVisible[0] = Math.max(0, firstVisible[0] - Ui.PAGE); drawPage[0].run(); });
                for (int i = firstVisible[0]; i < all.size(); i++) statementCard(activity, cards, customerId, all.get(i), values.get(i));
            }; drawPage[0].run();
        };
        Ui.action(Ui.row(filters), "عرض النتائج", Ui.TEAL, Color.WHITE, 46, refresh[0]); refresh[0].run();
        LinearLayout sharing = Ui.row(activity.body);
        // Sharing and export pass the list from the last refresh, so they reflect the current
        // filters.
        Ui.action(sharing, "إرسال الكشف للزبون", Ui.TEAL, Color.WHITE, 48, () -> ShopTools.sendStatement(activity, customerId, all));
        Ui.action(sharing, "تذكير بالدين", Color.rgb(231, 244, 245), Ui.NAVY, 48, () -> ShopTools.debtReminder(activity, customerId));
        Ui.button(activity.body, "تصدير كشف الحساب / طباعة", () -> Reports.export(activity, "كشف حساب " + customer.optString("name"), all));
    }

    /**
     * Opens a dialog for a receipt (direction 1), a refund (direction -1) or an opening debt; an
     * empty row creates a new entry.
     */
    static void payment(MainActivity activity, long customerId, JSONObject row, int direction) {
        if (!Session.permitted(activity.db, "payment"))
            throw new IllegalStateException("الدفعات غير متاحة لهذا المستخدم");
        // An opening debt is recognized only from a row that already has kind opening_debt and
        // direction -1; otherwise direction alone picks the title.
        boolean openingDebt = "opening_debt".equals(row.optString("kind")) && direction == -1;
        String title = openingDebt ? "إضافة دين سابق" : direction == 1 ? "قبض دفعة" : "صرف مبلغ";
        LinearLayout form = Ui.column(activity);
        if (openingDebt)
            Ui.label(form, "دين سابق على " + activity.db.one("SELECT name FROM main WHERE id=?", Long.toString(customerId)).optString("name")
                + " · يزيد ذمة الزبون بتاريخ القيد");
        EditText amount = Ui.number(form, "المبلغ", row.optString("qty", ""));
        // New entries default to DataStore.date() and, at save, DataStore.time(); an edit keeps
        // the stored time.
        EditText date = Ui.words(form, "التاريخ", row.optString("date", DataStore.date()));
        EditText note = Ui.words(form, "ملاحظة", row.optString("note"));
        // The amount must pass Numbers.positive and the date validDate, or the save throws; kind
        // keeps the row's existing value unless this is an opening debt.
        Ui.dialog(activity, title, form, "حفظ", () -> { JSONObject value = DataStore.object("callid", customerId, "date", validDate(date),
            "time", row.optString("time", DataStore.time()), "qty", Numbers.text(Numbers.positive(Ui.value(amount))),
            "direction", direction, "note", Ui.value(note), "kind", openingDebt ? "opening_debt" : row.opt("kind"));
            // id() above 0 means an existing pay row to update; otherwise a new one is inserted.
            if (id(row) > 0) activity.db.update("pay", id(row), value); else activity.db.insert("pay", value); activity.render(); });
    }

    /**
     * Builds a profit report for a date range: per-service totals of successful transfers, then
     * summed profit minus expenses.
     */
    public static void reports(MainActivity activity) {
        if (!Session.permitted(activity.db, "showgain"))
            throw new IllegalStateException("الأرباح غير متاحة لهذا المستخدم");
        activity.page("الأرباح والتقارير", "تُحسب التحويلات الناجحة فقط");
        LinearLayout controls = Ui.card(activity.body, "الفترة"); EditText from = Ui.words(controls, "من", DataStore.date());
        EditText to = Ui.words(controls, "إلى", DataStore.date()); LinearLayout results = Ui.column(activity); activity.body.addView(results);
        // Dates are validated and ordered before the results are cleared, so a bad range leaves
        // the previous report on screen.
        Runnable refresh = () -> { String start = validDate(from), end = validDate(to); if (start.compareTo(end) > 0) throw new IllegalArgumentException("تاريخ البداية بعد النهاية"); results.removeAllViews();
            // Groups by service id with Arabic column aliases that serve as card fields and export
            // headings; the last column sums the prices of debt transfers only.
            List<JSONObject> rows = activity.db.rows("SELECT p.name الخدمة,COUNT(*) العمليات,SUM(e.qty) الكمية,SUM(e.price) المبيعات,SUM(e.gain) الربح,SUM(CASE WHEN e.iscash='n' THEN e.price ELSE 0 END) الدين FROM event e LEFT JOIN profile p ON p.id=e.profilename WHERE e.result=1 AND replace(e.date,'/','-') BETWEEN ? AND ? GROUP BY p.id ORDER BY p.name", start, end);
            BigDecimal gain = BigDecimal.ZERO;
            for (JSONObject row : rows) { LinearLayout card = Ui.card(results, row.optString("الخدمة")); Ui.label(card, "عدد العمليات: " + row.optString("العمليات") + "\nالمبيعات: " + row.optString("المبيعات") + "\nالربح: " + row.optString("الربح") + "\nبالدين: " + row.optString("الدين")); gain = gain.add(Numbers.decimal(row.optString("الربح"))); }
            // Expenses are purch rows of type 'e' in the same range; COALESCE gives 0 when there
            // are none, so the net equals the profit.
            BigDecimal expenses = Numbers.decimal(activity.db.one("SELECT COALESCE(SUM(price),0) total FROM purch WHERE type='e' AND replace(date,'/','-') BETWEEN ? AND ?", start, end).optString("total", "0"));
            Ui.label(results, "ربح التحويلات: " + Numbers.text(gain) + "\nالمصاريف: " + Numbers.text(expenses) + "\nالصافي: " + Numbers.text(gain.subtract(expenses)));
            Ui.button(results, "تصدير / PDF / طباعة", () -> Reports.export(activity, "الأرباح " + start + " إلى " + end, rows)); };
        Ui.button(controls, "حساب التقرير", true, refresh); refresh.run();
    }

    /**
     * Lists supplier accounts other than type 'o' with their debts, the movement form and the 300
     * newest purch rows; the movement statement buttons appear only when the launching intent sets
     * wholesaleAccounting.
     */
    public static void suppliers(MainActivity activity) {
        if (!Session.permitted(activity.db, "showaccount"))
            throw new IllegalStateException("المحاسبة غير متاحة لهذا المستخدم");
        activity.page("الموردون والمشتريات", "سجل الشراء والتسديد والمصاريف");
        boolean wholesaleAccounting = activity.getIntent().getBooleanExtra("wholesaleAccounting", false);
        if (wholesaleAccounting)
            Ui.button(activity.body, "كشف حركات الموردين", true,
                () -> WholesaleSupplierStatement.open(activity, 0));
        // New accounts are created with type 'p' after an admin check at save.
        Ui.button(activity.body, "إضافة مورد أو حساب", () -> { LinearLayout form = Ui.column(activity); EditText name = Ui.words(form, "الاسم", ""); Ui.dialog(activity, "حساب جديد", form, "حفظ", () -> { Session.requireAdmin(); if (Ui.value(name).isEmpty()) throw new IllegalArgumentException("اكتب الاسم"); activity.db.insert("account", DataStore.object("name", Ui.value(name), "type", "p")); activity.render(); }); });
        Ui.button(activity.body, "تسجيل شراء أو تسديد أو مصروف", true, () -> purchase(activity, new JSONObject()));
        for (JSONObject account : activity.db.rows("SELECT * FROM account WHERE type<>'o' ORDER BY name")) {
            LinearLayout card = Ui.card(activity.body, account.optString("name"));
            Ui.label(card, "ذمة المورد: " + Numbers.text(activity.db.supplierDebt(id(account))));
            if (wholesaleAccounting)
                Ui.button(card, "كشف حركات المورد",
                    () -> WholesaleSupplierStatement.open(activity, id(account)));
            // The supplier statement exports that account's purch rows in date and time order,
            // joined with the service name.
            Ui.button(card, "كشف حساب المورد", () -> Reports.export(activity, "حساب " + account.optString("name"), activity.db.rows("SELECT p.*,pr.name الخدمة FROM purch p LEFT JOIN profile pr ON pr.id=p.profile WHERE p.account=? ORDER BY replace(date,'/','-'),time", "" + id(account))));
            // Admin rights are checked before the rename dialog opens.
            Ui.button(card, "تعديل الاسم", () -> { Session.requireAdmin(); LinearLayout form = Ui.column(activity); EditText name = Ui.words(form, "الاسم", account.optString("name")); Ui.dialog(activity, "المورد", form, "حفظ", () -> { if (Ui.value(name).isEmpty()) throw new IllegalArgumentException("اكتب الاسم"); activity.db.update("account", id(account), DataStore.object("name", Ui.value(name))); activity.render(); }); });
        }
        // Shows the 300 newest movements by ID, newest first, with supplier and service names
        // joined in.
        for (JSONObject row : activity.db.rows("SELECT p.*,a.name supplier,pr.name service FROM purch p LEFT JOIN account a ON a.ID=p.account LEFT JOIN profile pr ON pr.id=p.profile ORDER BY p.ID DESC LIMIT 300")) {
            LinearLayout card = Ui.card(activity.body, row.optString("supplier") + " · " + row.optString("price"));
            Ui.label(card, row.optString("date") + " · " + purchaseName(row) + "\n" + row.optString("service") + " · " + row.optString("value") + "\n" + row.optString("note"));
            // Deleting a movement needs admin rights, then re-renders the page.
            Ui.button(card, "تعديل", () -> purchase(activity, row)); Ui.button(card, "حذف", () -> Ui.confirm(activity, "حذف السجل", "سيُعاد احتساب الحساب.", () -> { Session.requireAdmin(); activity.db.delete("purch", id(row)); activity.render(); }));
        }
    }

    /**
     * Maps stored type and iscash back to the spinner position, and must stay in step with the
     * labels in purchaseName() and purchase() and the type array in purchase(). Type 'c' serves
     * both position 1 (iscash 'p') and position 4, so the 'c' plus 'p' test must come before the
     * plain 'c' test. Because && binds tighter than ||, this line reads "d", or "c" paid with 'p'.
     * Type 'p' and unknown types fall to 0.
     */
    private static int purchaseKind(JSONObject row) {
        String type = row.optString("type");
        if ("d".equals(type) || "c".equals(type) && "p".equals(row.optString("iscash"))) return 1;
        if ("e".equals(type)) return 2;
        if ("o".equals(type)) return 3;
        if ("c".equals(type)) return 4;
        return 0;
    }

    /**
     * Returns the label for a stored movement, chosen through purchaseKind.
     */
    private static String purchaseName(JSONObject row) {
        String[] labels = {"شراء رصيد", "تسديد للمورد", "مصروف", "رصيد افتتاحي", "دين للمورد"};
        return labels[purchaseKind(row)];
    }

    /**
     * Edits an existing purch row or, given an empty object, creates one; admin rights and at
     * least one account are required before the form opens.
     */
    static void purchase(MainActivity activity, JSONObject row) {
        Session.requireAdmin(); List<JSONObject> accounts = activity.db.rows("SELECT * FROM account ORDER BY name");
        if (accounts.isEmpty()) throw new IllegalArgumentException("أضف حساباً أو مورداً أولاً");
        List<JSONObject> services = activity.db.profiles(); LinearLayout form = Ui.column(activity);
        Spinner kind = Ui.spinner(form, "نوع الحركة", new String[]{"شراء رصيد", "تسديد للمورد", "مصروف", "رصيد افتتاحي", "دين للمورد"}, purchaseKind(row));
        Spinner account = Ui.spinner(form, "الحساب", names(accounts), index(accounts, row.optLong("account")));
        Spinner service = Ui.spinner(form, "الخدمة", names(services), index(services, row.optLong("profile")));
        // The paid-in-cash box starts checked when iscash is missing or 'y'.
        EditText value = Ui.number(form, "كمية الرصيد المشتراة — صفر لباقي الحركات", row.optString("value", "0")); EditText price = Ui.number(form, "المبلغ", row.optString("price", "")); EditText date = Ui.words(form, "التاريخ", row.optString("date", DataStore.date())); EditText note = Ui.words(form, "ملاحظة", row.optString("note")); CheckBox paidNow = Ui.check(form, "الشراء مدفوع نقداً", "y".equals(row.optString("iscash", "y")));
        // At save, spinner positions become stored columns: only purchases (0) and opening
        // balances (3) keep a positive quantity, and every kind needs a positive amount except an
        // opening balance, which accepts zero or empty.
        Ui.dialog(activity, "حركة حساب", form, "حفظ", () -> {
            // Positions map to types p, c, e, o, c; positions 1 and 4 share 'c' and differ by
            // iscash 'p' or 'n', which purchaseKind reads back. Expense and opening balance store
            // 'y', and only purchases take iscash from the checkbox. stamp keeps its stored value
            // on edit and takes the current time otherwise.
            JSONObject entry = DataStore.object("account", id(accounts.get(account.getSelectedItemPosition())), "profile",
                id(services.get(service.getSelectedItemPosition())), "type", new String[]{"p", "c", "e", "o", "c"}[kind.getSelectedItemPosition()], "date", validDate(date), "time", row.optString("time", DataStore.time()),
                "value", kind.getSelectedItemPosition() == 0 || kind.getSelectedItemPosition() == 3 ? Numbers.text(Numbers.positive(Ui.value(value))) : "0",
                "price", Numbers.text(kind.getSelectedItemPosition() == 3
                    ? Numbers.nonnegative(Ui.value(price).isEmpty() ? "0" : Ui.value(price))
                    : Numbers.positive(Ui.value(price))), "note", Ui.value(note),
                "iscash", kind.getSelectedItemPosition() == 1 ? "p"
                    : kind.getSelectedItemPosition() == 4 ? "n"
                    : kind.getSelectedItemPosition() == 2 || kind.getSelectedItemPosition() == 3 ? "y"
                    : paidNow.isChecked() ? "y" : "n",
                "stamp", row.has("stamp") ? row.optLong("stamp") : System.currentTimeMillis());
            // Rows with a positive id are updated, others inserted, then the page re-renders.
            if (id(row) > 0) activity.db.update("purch", id(row), entry); else activity.db.insert("purch", entry); activity.render();
        });
    }
}
