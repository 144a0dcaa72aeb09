/*
 * Builds a filtered statement of supplier purchase movements, shows it a page at a time with
 * totals, and exports the full result. The entry point `show` builds the filters: an account
 * spinner, two multi-choice sets for services and movement kinds, and two date fields. It then
 * builds a `render` closure that calls `read` with the current page limit and rebuilds the results
 * column. `read` turns the filters into one parameterised SQL query whose first row carries the
 * aggregates and whose later rows are the records. The remaining helpers format those rows for
 * cards, dialogs and export.
 */
package com.syvivio.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class WholesaleSupplierStatement {

    /**
     * `rows` holds at most the page limit of records, while `count` is the total number of
     * matches; `remaining` is set in `read` as debt minus payments.
     */
    static final class Result {
        final List<JSONObject> rows = new ArrayList<>();
        int count;
        BigDecimal cash, debt, payments, remaining, openingStock, expenses;
    }

    /**
     * `KINDS` and `LABELS` are parallel arrays, so `LABELS[i]` names `KINDS[i]`, and both must
     * keep the same order; each `KINDS` value must also match a kind produced by the CASE
     * expression in `read`.
     */
    private static final String[] KINDS = {
            "cash", "debt", "payment", "opening", "expense"
    };
    private static final String[] LABELS = {
            "شراء نقدي",
            "شراء بالدين أو دين سابق",
            "تسديد للمورد",
            "رصيد افتتاحي",
            "مصروف"
    };

    /**
     * Passes the page key and supplier id as intent extras on a new `MainActivity`.
     */
    static void open(MainActivity m, long supplierId) {
        m.startActivity(new Intent(m, MainActivity.class)
                .putExtra("page", "wholesaleSupplierStatement").putExtra("supplier", supplierId));
    }

    static void show(final MainActivity m, long initial) {
        Session.requirePermission(m.db, "showaccount");
        m.page("كشف حركات الموردين", "");
        LinearLayout c = Ui.card(m.body, "");
        List<JSONObject> suppliers = new ArrayList<>();
        // This entry has id 0, and `read` adds an account condition only when the supplier is
        // greater than 0.
        suppliers.add(DataStore.object("id", 0, "name", "كل الحسابات"));
        suppliers.addAll(m.db.rows("SELECT ID id,name FROM account ORDER BY name"));
        Spinner who = Ui.spinner(c, "المورد أو الحساب", AccountsScreen.names(suppliers),
                AccountsScreen.index(suppliers, initial));
        final List<JSONObject> profiles = m.db.profiles();
        List<Long> profileValues = new ArrayList<>();
        for (JSONObject p : profiles) profileValues.add(p.optLong("id"));
        // Filled by the `multi` dialog; an empty set means every service.
        final Set<Long> profileIds = new LinkedHashSet<>();
        multi(m, c, "كل الخدمات", AccountsScreen.names(profiles), profileValues, profileIds);
        final Set<String> kinds = new LinkedHashSet<>();
        multi(m, c, "كل أنواع الحركات", LABELS, Arrays.asList(KINDS), kinds);
        LinearLayout row = Ui.row(c);
        EditText from = Ui.field(row, "من تاريخ YYYY-MM-DD", "", InputType.TYPE_CLASS_DATETIME, 14);
        EditText to = Ui.field(row, "إلى تاريخ YYYY-MM-DD", "", InputType.TYPE_CLASS_DATETIME, 14);
        final LinearLayout results = Ui.column(m);
        m.body.addView(results);
        // One-element arrays let the lambdas change the limit and let `render` refer to itself for
        // the "show more" button.
        final int[] limit = {40};
        final Runnable[] render = new Runnable[1];
        render[0] = () -> {
            JSONObject account = suppliers.get(who.getSelectedItemPosition());
            final long supplier = AccountsScreen.id(account);
            final String name = account.optString("name");
            // An empty field means no bound on that side.
            final String fromDate = Ui.value(from).isEmpty() ? "" : AccountsScreen.validDate(from);
            final String toDate = Ui.value(to).isEmpty() ? "" : AccountsScreen.validDate(to);
            // These snapshots fix the filters behind the shown results, so the export below reuses
            // them even if the user changes the selection before pressing it.
            final Set<Long> selectedProfiles = new LinkedHashSet<>(profileIds);
            final Set<String> selectedKinds = new LinkedHashSet<>(kinds);
            Result r = read(m.db, supplier, selectedProfiles, selectedKinds, fromDate, toDate,
                    limit[0]);
            results.removeAllViews();
            LinearLayout summary = Ui.card(results, "ملخص الحركات");
            Ui.label(summary, Reports.readable(totals(r)));
            // The service filter in `read` also admits rows whose profile is null or 0, and this
            // label says so.
            if (!selectedProfiles.isEmpty())
                Ui.label(summary, "يشمل الكشف حركات الحساب المسجّلة بلا خدمة.");
            Ui.button(summary, "تصدير الكشف أو طباعته", () -> {
                // Reads again with no effective page limit, so the export holds every match rather
                // than just the displayed page.
                Result full = read(m.db, supplier, selectedProfiles, selectedKinds, fromDate,
                        toDate, Integer.MAX_VALUE);
                List<JSONObject> data = new ArrayList<>();
                List<String> profileLabels = new ArrayList<>();
                List<String> kindLabels = new ArrayList<>();
                for (JSONObject s : profiles)
                    if (selectedProfiles.contains(s.optLong("id")))
                        profileLabels.add(s.optString("name"));
                for (int i = 0; i < KINDS.length; i++)
                    if (selectedKinds.contains(KINDS[i]))
                        kindLabels.add(LABELS[i]);
                data.add(DataStore.object(
                        "الحساب", name,
                        "من تاريخ", fromDate,
                        "إلى تاريخ", toDate,
                        "الخدمات", selectedProfiles.isEmpty() ? "كل الخدمات"
                                : TextUtils.join("، ", profileLabels),
                        "أنواع الحركات", selectedKinds.isEmpty() ? "كل الحركات"
                                : TextUtils.join("، ", kindLabels)));
                data.add(totals(full));
                for (JSONObject x : full.rows)
                    data.add(exportRow(x));
                Reports.export(m, "كشف حركات الموردين · " + name, data);
            });
            Ui.label(results,
                    r.count == 0 ? "لا توجد حركات تطابق خيارات البحث"
                            : "عدد الحركات: " + r.count);
            for (final JSONObject x : r.rows) {
                // Opening rows show their quantity in units, matching the opening total that sums
                // `qty` rather than `amount`.
                String amount = "opening".equals(x.optString("kind")) ? Numbers.text(money(x, "qty"))
                        + " وحدة"
                        : Numbers.text(money(x, "amount"));
                LinearLayout item = Ui.card(results, kind(x) + " · " + amount);
                Ui.label(item, text(x, "supplier") + " · " + text(x, "day") + "  "
                        + text(x, "time"));
                Ui.button(item, "تفاصيل الحركة", () -> {
                    AlertDialog.Builder b = new Ui.Dialog(m)
                            .setTitle(kind(x))
                            .setMessage(Reports.readable(exportRow(x)))
                            .setNegativeButton("إغلاق", null);
                    if (Session.admin())
                        b.setPositiveButton("تعديل", (dialog, button) -> {
                            // Reloads the record by id so the editor receives current data, and
                            // opens the editor only when the reloaded record has a positive id.
                            JSONObject current = m.db.one("SELECT * FROM purch WHERE ID=?", x.optString("id"));
                            if (AccountsScreen.id(current) > 0)
                                AccountsScreen.purchase(m, current);
                        });
                    b.show();
                });
            }
            // Each step re-reads from the start with a larger limit. For example, with 95 matches
            // the pages hold 40, then 80, then all 95, and at that point this button is no longer
            // added.
            if (r.count > r.rows.size())
                Ui.button(results, "عرض المزيد", () -> {
                    limit[0] += 40;
                    render[0].run();
                });
        };
        Ui.button(c, "عرض النتائج", true, () -> {
            // A new search starts again from the first 40 rows.
            limit[0] = 40;
            render[0].run();
        });
        render[0].run();
    }

    // Multi-choice filter button; an empty set means "all", so choosing every item clears it.
    private static <T> void multi(MainActivity m, LinearLayout parent, String label, String[] names,
            List<T> values, Set<T> selected) {
        // The button gets an empty action first, because the real listener below needs the
        // `button` reference to update its text.
        Button button = Ui.button(parent, label, () -> {
        });
        button.setOnClickListener(view -> {
            boolean[] checked = new boolean[names.length];
            // Each time the dialog opens, the checkboxes are rebuilt from the current selection.
            for (int i = 0; i < checked.length; i++) checked[i] = selected.contains(values.get(i));
            new Ui.Dialog(m).setTitle(label)
                    .setMultiChoiceItems(names, checked, (dialog, index, on) -> checked[index] = on)
                    .setNegativeButton("إلغاء", null)
                    .setNeutralButton(label, (dialog, which) -> {
                        selected.clear();
                        button.setText(label);
                    })
                    .setPositiveButton("اختيار", (dialog, which) -> {
                        selected.clear();
                        List<String> labels = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++)
                            if (checked[i]) {
                                selected.add(values.get(i));
                                labels.add(names[i]);
                            }
                        // If every item is checked, the selection is cleared so it means "all".
                        // For example, all 5 kinds ticked leaves an empty set, and the button
                        // shows its label.
                        if (selected.size() == values.size()) selected.clear();
                        button.setText(selected.isEmpty() ? label : TextUtils.join("، ", labels));
                    }).show();
        });
    }

    static Result read(DataStore db, long supplier, Set<Long> profiles,
            Set<String> kinds, String from, String to, int pageLimit) {
        Session.requirePermission(db, "showaccount");
        // Dates are compared as strings, which orders correctly for zero-padded YYYY-MM-DD values.
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0)
            throw new IllegalArgumentException("تاريخ البداية بعد النهاية");
        // `1=1` lets each optional filter simply append " AND ...".
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        List<String> args = new ArrayList<>();
        if (supplier > 0) {
            where.append(" AND p.account=?");
            args.add(Long.toString(supplier));
        }
        if (!profiles.isEmpty()) {
            where.append(" AND (COALESCE(p.profile,0)=0 OR p.profile IN (")
                    .append(placeholders(profiles.size())).append("))");
            for (Long p : profiles)
                args.add(Long.toString(p));
        }
        if (!from.isEmpty()) {
            where.append(" AND replace(p.date,'/','-')>=?");
            args.add(from);
        }
        if (!to.isEmpty()) {
            where.append(" AND replace(p.date,'/','-')<=?");
            args.add(to);
        }
        String kindWhere = kinds.isEmpty() ? "" :
                " WHERE kind IN (" + placeholders(kinds.size()) + ")";
        // Kind arguments are appended last because the `matches` clause comes after the `records`
        // WHERE clause in the SQL text. The order of these arguments must follow the order of the
        // placeholders.
        args.addAll(kinds);
        String source = " FROM purch p LEFT JOIN account a ON a.ID=p.account"
                + " LEFT JOIN profile pr ON pr.id=p.profile" + where;
        // The first row (totals=1) carries the aggregates, followed by the matching records.
        String sql = "WITH records AS (SELECT p.ID id,replace(p.date,'/','-') day,p.time,"
                + "p.value qty,p.price amount,p.note,a.name supplier,pr.name service,p.type,"
                + "p.iscash,CASE WHEN p.type='d' OR (p.type='c' AND p.iscash='p') THEN 'payment' "
                + "WHEN p.type='e' THEN 'expense' WHEN p.type='o' THEN 'opening' "
                + "WHEN p.iscash='n' THEN 'debt' ELSE 'cash' END kind" + source + "),"
                + " matches AS (SELECT * FROM records" + kindWhere + ")"
                + " SELECT 1 totals,0 id,'' day,'' time,0 qty,0 amount,'' note,'' supplier,"
                + "'' service,'' type,'' iscash,'' kind, COUNT(*) n,"
                + "SUM(CASE WHEN kind='cash' THEN amount END) cash,"
                + "SUM(CASE WHEN kind='debt' THEN amount END) debt,"
                + "SUM(CASE WHEN kind='payment' THEN amount END) payments,"
                + "SUM(CASE WHEN kind='opening' THEN qty END) opening,"
                + "SUM(CASE WHEN kind='expense' THEN amount END) expenses FROM matches"
                + " UNION ALL SELECT 0,id,day,time,qty,amount,note,supplier,service,type,iscash,kind,"
                + "NULL,NULL,NULL,NULL,NULL,NULL FROM matches"
                + " ORDER BY totals DESC,day DESC,time DESC,id DESC";
        Result r = new Result();
        // The aggregate row arrives first, so `count` is known before any record. The callback
        // returns true only while fewer than `min(count, pageLimit)` records are held. With 95
        // matches and a limit of 40, it returns false once the 40th record is added; with 0
        // matches it returns false right after the aggregate row.
        db.visitRows(sql, args.toArray(new String[0]), x -> {
            if (x.optInt("totals") == 1) {
                r.count = x.optInt("n");
                r.cash = money(x, "cash");
                r.debt = money(x, "debt");
                r.payments = money(x, "payments");
                // The opening total is a quantity, not money, but it goes through the same decimal
                // normalisation.
                r.openingStock = money(x, "opening");
                r.expenses = money(x, "expenses");
                // Cash purchases and expenses are left out, so `remaining` is the net change in
                // what is owed to the supplier within the filtered rows. A SUM over no rows is
                // NULL, which `money` turns into zero.
                r.remaining = r.debt.subtract(r.payments);
            } else {
                r.rows.add(x);
            }
            return r.rows.size() < Math.min(r.count, pageLimit);
        });
        return r;
    }

    private static String placeholders(int n) {
        // For example, 3 gives "?,?,?".
        return TextUtils.join(",", Collections.nCopies(n, "?"));
    }

    private static BigDecimal money(JSONObject x, String key) {
        // A null or missing value counts as zero. Otherwise the value is rounded to 6 decimals,
        // half up, and trailing zeros are dropped, so "12.50" becomes 12.5 and "0.1234567" becomes
        // 0.123457.
        return x.isNull(key) ? BigDecimal.ZERO
                : new BigDecimal(x.optString(key))
                        .setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    private static String text(JSONObject x, String key) {
        return x.isNull(key) ? "" : x.optString(key);
    }

    private static String kind(JSONObject x) {
        // A debt row of type `c` gets its own label. A type `c` row with iscash `p` has already
        // been classed as a payment in `read`.
        if ("debt".equals(x.optString("kind")) && "c".equals(x.optString("type")))
            return "دين سابق للمورد";
        int i = Arrays.asList(KINDS).indexOf(x.optString("kind"));
        // An unrecognised kind yields an empty label.
        return i < 0 ? "" : LABELS[i];
    }

    /**
     * Used both for the on-screen summary and as the second row of the export.
     */
    private static JSONObject totals(Result r) {
        return DataStore.object(
                "مشتريات نقدية", Numbers.text(r.cash),
                "ديون المورد", Numbers.text(r.debt),
                "التسديدات", Numbers.text(r.payments),
                "المصاريف", Numbers.text(r.expenses),
                "كمية الرصيد الافتتاحي", Numbers.text(r.openingStock),
                "صافي تغيّر الذمة في النتائج", Numbers.text(r.remaining));
    }

    /**
     * The same labelled record is shown in the details dialog and written to each export row.
     */
    private static JSONObject exportRow(JSONObject x) {
        return DataStore.object(
                "المورد", text(x, "supplier"),
                "الحركة", kind(x),
                "الخدمة", text(x, "service"),
                "الكمية", Numbers.text(money(x, "qty")),
                "المبلغ", Numbers.text(money(x, "amount")),
                "التاريخ", text(x, "day"),
                "الوقت", text(x, "time"),
                "ملاحظات", text(x, "note"));
    }
}
