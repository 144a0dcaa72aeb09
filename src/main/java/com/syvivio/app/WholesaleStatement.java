/*
 * Builds the wholesale accounting screens: a searchable list of accounts with their balances, a
 * picker for adding a previous debt, and a statement that merges successful event rows and pay
 * rows into one ledger with period totals and running balances. Each screen re-runs its query
 * whenever its search box or check boxes change. In the statement, show collects the filters,
 * ReportPage calls query to build the SQL, and LedgerQuery.read walks the result: one summary row
 * first, then entries newest first. The same query object also serves paging, the printable export
 * and the streamed CSV. The statement writes its filters back into the activity intent so that a
 * relaunched page starts with them.
 */
package com.syvivio.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor prevents instances.
 */
final class WholesaleStatement {
    private WholesaleStatement() {
    }

    /**
     * Account list page. Each account's balance is the sum of prices of successful non-cash events
     * minus the sum of qty*direction over its pay rows. The filter runnable rebuilds the whole
     * list on every search edit or check box change.
     */
    static void accounts(final MainActivity activity) {
        Session.requirePermission(activity.db, "showaccount");
        activity.page("محاسبة الجملة", "");
        final LinearLayout box = Ui.card(activity.body, "");
        final EditText search = Ui.words(box, "اسم الزبون أو الهاتف أو الكود", "");
        final LinearLayout checks = Ui.row(box);
        final CheckBox debtors = Ui.box(checks, "أصحاب الذمم فقط", false);
        final CheckBox archived = Ui.box(checks, "إظهار المؤرشفين", false);
        // Passes the search text and the archived flag to a new statement page, which reads them
        // back from its intent; the debtors-only flag is not carried over.
        Ui.button(box, "كشف كل الحسابات", true, () -> activity.startActivity(
                new Intent(activity, MainActivity.class)
                        .putExtra("page", "wholesaleStatement")
                        .putExtra("search", Ui.value(search))
                        .putExtra("archived", archived.isChecked())));
        // The picker checks the payment permission again itself, so this test only hides the
        // button.
        if (Session.permitted(activity.db, "payment")) {
            Ui.button(box, "إضافة دين سابق", () -> chooseDebtAccount(activity, archived.isChecked()));
        }
        Ui.button(box, "الموردون والمشتريات", () -> activity.startActivity(
                new Intent(activity, MainActivity.class)
                        .putExtra("page", "suppliers")
                        .putExtra("wholesaleAccounting", true)));
        final LinearLayout out = Ui.column(activity);
        activity.body.addView(out);
        // The bound arguments follow the placeholders in order: the archived toggle, the debtors
        // toggle, then the same pattern for each of the three LIKE tests.
        final Runnable filter = () -> {
            final String q = like(Ui.value(search));
            // Example: debts of 100 and 50 with a receipt of 30 (direction 1) and a refund of 10
            // (direction -1) give 150 - (30 - 10) = 130. ROUND to 6 places removes floating
            // residue, so the debtors-only test "<>0" does not keep accounts whose balance is
            // almost zero. The 'زبون عام' account appears only when it has at least one event or
            // payment.
            final List<JSONObject> rows = activity.db.rows(
                    "SELECT m.*,p.name service,"
                            + " ROUND(COALESCE(e.s,0)-COALESCE(y.s,0),6) balance"
                            + " FROM main m LEFT JOIN"
                            + " (SELECT callid,SUM(CASE WHEN iscash='n' THEN price ELSE 0 END) s"
                            + " FROM event WHERE result=1 GROUP BY callid) e ON e.callid=m.id"
                            + " LEFT JOIN (SELECT callid,SUM(qty*direction) s FROM pay GROUP BY callid) y"
                            + " ON y.callid=m.id LEFT JOIN profile p ON p.id=m.phonecall"
                            + " WHERE (?='1' OR COALESCE(m.is_show,1)=1)"
                            + " AND (m.name<>'زبون عام' OR e.callid IS NOT NULL OR y.callid IS NOT NULL)"
                            + " AND (?='0' OR ROUND(COALESCE(e.s,0)-COALESCE(y.s,0),6)<>0)"
                            + " AND (" + DataStore.foldSql("m.name") + " LIKE ? ESCAPE '!' OR m.phone LIKE ? ESCAPE '!'"
                            + " OR m.code LIKE ? ESCAPE '!')"
                            + " ORDER BY m.name,m.id",
                    archived.isChecked() ? "1" : "0",
                    debtors.isChecked() ? "1" : "0", q, q, q);
            // Clears the rows left by the previous run, because the filter runs again for every
            // keystroke and toggle.
            out.removeAllViews();
            Ui.label(out, "عدد الحسابات: " + rows.size());
            // Renders the first 40 matches; showPage adds a button that appends the next pages.
            showPage(out, rows, 0, row -> {
                String accountName = row.optString("name");
                // Rows of the 'زبون عام' account are told apart by the profile joined through
                // m.phonecall.
                if ("زبون عام".equals(accountName)) {
                    accountName = accountName + " · " + row.optString("service");
                }
                final LinearLayout item = Ui.card(out,
                        row.optInt("is_show", 1) == 0 ? accountName + " · مؤرشف" : accountName);
                Ui.label(item, line("رقم", value(row, "phone"))
                        + line("كود", value(row, "code"))
                        + "الذمة: " + Numbers.text(number(row, "balance")));
                Ui.button(item, "كشف الحساب", () -> activity.customerPage("wholesaleStatement", row.optLong("id")));
            });
        };
        // Listeners are attached before the first run, so every later change re-queries.
        Ui.changes(search, filter);
        debtors.setOnCheckedChangeListener((b, c) -> filter.run());
        archived.setOnCheckedChangeListener((b, c) -> filter.run());
        filter.run();
    }

    /**
     * Dialog for choosing the account that receives a previous debt. The accounts list is shared
     * by the filter and the click listener, and the labels are built in the same order, so a list
     * position maps straight to its account row.
     */
    private static void chooseDebtAccount(final MainActivity activity, final boolean withArchived) {
        Session.requirePermission(activity.db, "payment");
        final LinearLayout box = Ui.column(activity);
        final EditText search = Ui.words(box, "اسم الزبون أو الهاتف أو الكود", "");
        final ListView list = new ListView(activity);
        // Width -1 fills the parent; the fixed 270dp height keeps the list scrollable inside the
        // dialog.
        box.addView(list, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 270)));
        list.setEmptyView(Ui.label(box, "لا توجد حسابات تطابق البحث"));
        final List<JSONObject> accounts = new ArrayList<>();
        final Runnable filter = () -> {
            final String q = like(Ui.value(search));
            // Clearing before refilling keeps positions in step with the adapter's labels after
            // each new search.
            accounts.clear();
            accounts.addAll(activity.db.rows(
                    "SELECT id,name,phone,code,is_show FROM main"
                            + " WHERE name<>'زبون عام' AND (?='1' OR COALESCE(is_show,1)=1)"
                            + " AND (" + DataStore.foldSql("name") + " LIKE ? ESCAPE '!' OR phone LIKE ? ESCAPE '!'"
                            + " OR code LIKE ? ESCAPE '!') ORDER BY name,id",
                    withArchived ? "1" : "0", q, q, q));
            final List<String> labels = new ArrayList<>();
            for (final JSONObject a : accounts) {
                final String archive = a.optInt("is_show", 1) == 0 ? " · مؤرشف" : "";
                labels.add(a.optString("name") + "  " + value(a, "phone") + "  " + value(a, "code") + archive);
            }
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
        };
        Ui.changes(search, filter);
        filter.run();
        final AlertDialog dialog = new Ui.Dialog(activity).setTitle("اختر حساب الزبون")
                .setView(box).setNegativeButton("إلغاء", null).show();
        // The dialog is dismissed before the payment form opens, so only one dialog shows at a
        // time.
        list.setOnItemClickListener((p, v, position, id) -> {
            final long customerId = accounts.get(position).optLong("id");
            dialog.dismiss();
            addPreviousDebt(activity, customerId);
        });
    }

    /**
     * Opens the payment form with kind opening_debt and direction -1. The ledger SQL classifies
     * such pay rows as 'opening_debt', with delta -qty*-1 = qty, which raises the balance.
     */
    private static void addPreviousDebt(final MainActivity activity, final long customerId) {
        AccountsScreen.payment(activity, customerId, DataStore.object("kind", "opening_debt"), -1);
    }

    /**
     * Callback that renders or collects one row, used for list paging and for streaming ledger
     * rows.
     */
    private interface RowView {
        void show(JSONObject row);
    }

    /**
     * Shows rows[offset, offset+40) and, if rows remain, a button that removes itself and calls
     * showPage again for the next slice. With 95 rows it shows 0–39, then 40–79, then 80–94, after
     * which no button is added.
     */
    private static void showPage(final LinearLayout out, final List<JSONObject> rows, final int offset,
                                 final RowView view) {
        final int end = Math.min(offset + 40, rows.size());
        for (int index = offset; index < end; index++) {
            view.show(rows.get(index));
        }
        if (end < rows.size()) {
            // Created with an empty action, because the real listener needs a reference to the
            // button itself in order to remove it.
            final Button more = Ui.button(out, "عرض المزيد", () -> {
            });
            more.setOnClickListener(ignored -> {
                out.removeView(more);
                showPage(out, rows, end, view);
            });
        }
    }

    /**
     * Builds a LIKE pattern for ESCAPE '!'. '!' is doubled first, so the escape marks added next
     * for '%' and '_' are not doubled again. Example: "a_b" becomes "%a!_b%". Empty input gives
     * "%%", which matches every non-null value.
     */
    private static String like(final String value) {
        return "%" + DataStore.fold(value.trim())
                .replace("!", "!!").replace("%", "!%").replace("_", "!_") + "%";
    }

    /**
     * Period totals filled from the summary row. rows is filled only when read gets no RowView.
     * count is the number of visible in-period entries, and undated the number of entries with no
     * date while a period is set.
     */
    static final class Result {
        BigDecimal opening = BigDecimal.ZERO;
        BigDecimal cash = BigDecimal.ZERO;
        BigDecimal debt = BigDecimal.ZERO;
        BigDecimal payments = BigDecimal.ZERO;
        BigDecimal closing = BigDecimal.ZERO;
        final List<JSONObject> rows = new ArrayList<>();
        int count;
        int undated;
    }

    /**
     * Reads the whole statement into memory with no row limit.
     */
    static Result read(final DataStore db, final long customer, final String search,
                       final Set<Long> services, final String from, final String to, final boolean cash,
                       final boolean debt, final boolean payments, final boolean archived) {
        return query(db, customer, search, services, from, to, cash, debt, payments, archived)
                .read(Integer.MAX_VALUE, null);
    }

    /**
     * Keeps a prebuilt statement and its arguments so that paging, export and CSV can run it again
     * without rebuilding the filters.
     */
    private static final class LedgerQuery {
        final DataStore db;
        final String sql;
        final String[] args;

        LedgerQuery(DataStore db, String sql, String[] args) {
            this.db = db;
            this.sql = sql;
            this.args = args;
        }

        /**
         * Depends on the SQL ordering: the summary row comes first, then entries newest first. The
         * running balance starts at the closing total and walks back by subtracting each delta, so
         * each row shows the balance just after it. Example: closing 130 and a newest receipt with
         * delta -20 give that row 130; the next row then starts from 150.
         */
        Result read(final int limit, final RowView view) {
            Session.requirePermission(db, "showaccount");
            final Result result = new Result();
            db.visitRows(sql, args, new DataStore.RowVisitor() {
                BigDecimal balance;
                int shown;

                @Override
                public boolean visit(final JSONObject row) {
                    // Returning count>0 ends the visit straight away when no visible in-period
                    // rows exist.
                    if (row.optInt("summary") == 1) {
                        result.opening = number(row, "opening");
                        result.cash = number(row, "cash");
                        result.debt = number(row, "debt");
                        result.payments = number(row, "payments");
                        result.closing = number(row, "closing");
                        result.undated = row.optInt("undated");
                        result.count = row.optInt("count");
                        balance = result.closing;
                        return result.count > 0;
                    }
                    final BigDecimal running = balance;
                    // Hidden rows still change the balance, so the running values on older visible
                    // rows stay correct.
                    balance = balance.subtract(number(row, "delta"));
                    if (row.optInt("visible") == 0) {
                        return true;
                    }
                    try {
                        // Stored as text on the row so the screen, export and CSV show the same
                        // value.
                        row.put("running", Numbers.text(running));
                    } catch (final JSONException error) {
                        throw new IllegalStateException(error);
                    }
                    if (view == null) {
                        result.rows.add(row);
                    } else {
                        view.show(row);
                    }
                    shown++;
                    // Example: with limit 40 and count 100, this returns false after the 40th
                    // visible row is handled.
                    return shown < Math.min(limit, result.count);
                }
            });
            return result;
        }
    }

    /**
     * Builds the ledger SQL. Dates compare as strings, so the range test works for year-month-day
     * text; '/' in stored dates is turned into '-' first. filterArgs must follow the placeholder
     * order: the scope filters first, then from for the bucket CASE.
     */
    private static LedgerQuery query(final DataStore db, final long customer, final String search,
                                     final Set<Long> services, final String from, final String to, final boolean cash,
                                     final boolean debt, final boolean payments, final boolean archived) {
        Session.requirePermission(db, "showaccount");
        // Either bound may be empty, meaning open-ended; only two non-empty bounds are checked
        // against each other.
        if (!from.isEmpty() && !to.isEmpty() && from.compareTo(to) > 0) {
            throw new IllegalArgumentException("تاريخ البداية بعد النهاية");
        }
        final List<String> filterArgs = new ArrayList<>();
        final StringBuilder scope = new StringBuilder("SELECT l.*,COALESCE(m.name,'زبون عام') name,"
                + "COALESCE(p.name,'') service, COALESCE(replace(l.date,'/','-'),'') day FROM movements l"
                + " LEFT JOIN main m ON m.id=l.callid LEFT JOIN profile p ON p.id=l.profilename"
                + " WHERE 1=1");
        // A single account ignores the archived flag. Movements with no matching account have a
        // null is_show, which COALESCE keeps.
        if (customer != 0) {
            scope.append(" AND l.callid=?");
            filterArgs.add(Long.toString(customer));
        } else if (!archived) {
            scope.append(" AND COALESCE(m.is_show,1)=1");
        }
        if (!search.trim().isEmpty()) {
            scope.append(" AND (").append(DataStore.foldSql("m.name"))
                    .append(" LIKE ? ESCAPE '!' OR m.phone LIKE ? ESCAPE '!' OR m.code LIKE ? ESCAPE '!'"
                            + " OR l.phone LIKE ? ESCAPE '!' OR l.code LIKE ? ESCAPE '!')");
            // One copy of the pattern for each of the five LIKE placeholders above.
            filterArgs.addAll(Collections.nCopies(5, like(search)));
        }
        // Pay rows have a NULL profilename, so any service filter removes all payments, refunds
        // and previous debts from the scope, totals included.
        if (!services.isEmpty()) {
            scope.append(" AND l.profilename IN (")
                    .append(TextUtils.join(",", Collections.nCopies(services.size(), "?"))).append(")");
            for (final long service : services) {
                filterArgs.add(Long.toString(service));
            }
        }
        // Rows after to are left out of every total. An empty day still passes, because '' sorts
        // before any date, and then falls into bucket 0.
        if (!to.isEmpty()) {
            scope.append(" AND COALESCE(replace(l.date,'/','-'),'')<=?");
            filterArgs.add(to);
        }
        // Bucket 0: undated rows when a period is set, 1: before the period, 2: inside it.
        final String band = "CASE " + (from.isEmpty() && to.isEmpty() ? "" : "WHEN day='' THEN 0 ")
                + "WHEN day<? THEN 1 ELSE 2 END";
        // from is always bound. When it is empty, "day<''" is never true, so no row lands in
        // bucket 1 and the opening balance is zero.
        filterArgs.add(from);
        // The check boxes decide only which kinds get visible=1; hidden kinds stay in the opening
        // and closing totals. With no kinds, visible is the literal 0 and no lines appear.
        final List<String> kinds = new ArrayList<>();
        if (cash) {
            kinds.add("'cash'");
        }
        if (debt) {
            kinds.add("'debt'");
            kinds.add("'opening_debt'");
        }
        if (payments) {
            kinds.add("'receipt'");
            kinds.add("'refund'");
        }
        final String visibleFilter = kinds.isEmpty() ? "0"
                : "kind IN (" + TextUtils.join(",", kinds) + ")";
        // Event delta is the price for non-cash rows and 0 for cash. Pay delta is -qty*direction,
        // so a receipt lowers the balance and other directions raise it. tie sorts pay rows ahead
        // of events with the same day and time. Example: opening 100, in-period debt 50 and a
        // receipt of 30 give payments 30 and closing 120. The summary select pads its columns to
        // match the entry rows, and the entry rows fill the seven total columns with NULL.
        final String sql = "WITH movements AS (SELECT e.id,e.callid,e.date,e.time,e.phone,e.code,"
                + "e.profilename,e.qty,e.price amount,"
                + " CASE WHEN e.iscash='n' THEN 'debt' ELSE 'cash' END kind,e.notes note,"
                + " CASE WHEN e.iscash='n' THEN e.price ELSE 0 END delta,0 tie"
                + " FROM event e WHERE e.result=1"
                + " UNION ALL SELECT y.ID,y.callid,y.date,y.time,'','',NULL,NULL,y.qty,"
                + " CASE WHEN y.kind='opening_debt' AND y.direction=-1 THEN 'opening_debt'"
                + " WHEN y.direction=1 THEN 'receipt' ELSE 'refund' END,y.note,"
                + " -y.qty*y.direction,1 FROM pay y),"
                + " scope AS (" + scope + "), entries AS (SELECT scope.*," + band + " bucket,"
                + visibleFilter + " visible FROM scope)"
                + " SELECT 1 summary,0 id,0 callid,'' day,'' time,'' phone,'' code,NULL qty,0 amount,"
                + " '' kind,'' note,"
                + " 0 delta,0 tie,'' name,'' service,0 visible,"
                + " SUM(CASE WHEN bucket=1 THEN delta ELSE 0 END) opening,"
                + " SUM(CASE WHEN bucket=2 AND visible AND kind='cash' THEN amount ELSE 0 END) cash,"
                + " SUM(CASE WHEN bucket=2 AND visible AND kind IN ('debt','opening_debt')"
                + " THEN amount ELSE 0 END) debt,"
                + " SUM(CASE WHEN bucket=2 AND visible AND kind IN ('refund','receipt') THEN -delta ELSE 0 END) payments,"
                + " SUM(CASE WHEN bucket<>0 THEN delta ELSE 0 END) closing,"
                + " COUNT(CASE WHEN bucket=0 THEN 1 END) undated,"
                + " COUNT(CASE WHEN bucket=2 AND visible THEN 1 END) count FROM entries"
                + " UNION ALL SELECT 0,id,callid,day,time,phone,code,qty,amount,kind,note,delta,tie,"
                + " name,service,visible,NULL,NULL,NULL,NULL,NULL,NULL,NULL FROM entries WHERE bucket=2"
                + " ORDER BY summary DESC,day DESC,time DESC,tie DESC,id DESC";
        return new LedgerQuery(db, sql, filterArgs.toArray(new String[0]));
    }

    /**
     * Null or missing values give zero. Other values are parsed from their text, rounded half-up
     * to 6 places and stripped of trailing zeros, so "12.3400001" becomes 12.34.
     */
    private static BigDecimal number(final JSONObject row, final String key) {
        return row.isNull(key) ? BigDecimal.ZERO
                : new BigDecimal(row.optString(key)).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * An empty value drops the whole labelled line, newline included.
     */
    private static String line(final String label, final String value) {
        return value.isEmpty() ? "" : label + ": " + value + "\n";
    }

    /**
     * Any kind other than the four named cases falls through to the refund label.
     */
    private static String label(final String kind) {
        switch (kind) {
            case "cash":
                return "تحويل نقدي";
            case "debt":
                return "تحويل بالدين";
            case "opening_debt":
                return "دين سابق";
            case "receipt":
                return "قبض دفعة";
            default:
                return "صرف للزبون";
        }
    }

    /**
     * Statement page. customerId 0 means all accounts and adds the search and archived controls;
     * otherwise the account row is loaded. Filters come from intent extras. Services are seeded
     * from the saved array first, then selectedService, then the company extra.
     */
    static void show(final MainActivity activity, final long customerId, final long selectedService) {
        Session.requirePermission(activity.db, "showaccount");
        final JSONObject account = customerId == 0 ? new JSONObject()
                : activity.db.one("SELECT * FROM main WHERE id=?", Long.toString(customerId));
        // An account row without an id field is treated as missing.
        if (customerId != 0 && !account.has("id")) {
            throw new IllegalArgumentException("الحساب غير موجود");
        }
        final String accountName = customerId == 0 ? "كل الحسابات" : account.optString("name");
        activity.page("كشف حساب الجملة", accountName);
        final LinearLayout box = Ui.card(activity.body, "");
        final Intent intent = activity.getIntent();
        final EditText search = customerId == 0
                ? Ui.words(box, "اسم الزبون أو الهاتف أو الكود", intent.getStringExtra("search"))
                : null;
        final CheckBox archived = customerId == 0
                ? Ui.check(box, "تضمين المؤرشفين", intent.getBooleanExtra("archived", false)) : null;
        final Set<Long> services = new LinkedHashSet<>();
        final long[] savedServices = intent.getLongArrayExtra("selectedServices");
        if (savedServices != null) {
            for (final long id : savedServices) {
                services.add(id);
            }
        } else if (selectedService > 0) {
            services.add(selectedService);
        } else if (intent.getStringExtra("company") != null && !intent.getStringExtra("company").isEmpty()) {
            // "syr" picks one DataStore id list and any other non-empty value picks the other;
            // only ids with an existing profile are added.
            for (final long id : "syr".equals(intent.getStringExtra("company"))
                    ? DataStore.SYRIATEL : DataStore.MTN) {
                if (activity.db.profile(id).has("id")) {
                    services.add(id);
                }
            }
        }
        final List<JSONObject> profiles = activity.db.profiles();
        // Starts with an empty action; the real listener is set later because it needs the
        // payments check box and updateServiceText.
        final Button filterServices = Ui.button(box, "", () -> {
        });
        // Names follow the order of profiles, not the order of selection, and an empty set reads
        // as all services.
        final Runnable updateServiceText = () -> {
            final List<String> names = new ArrayList<>();
            for (final JSONObject profile : profiles) {
                if (services.contains(profile.optLong("id"))) {
                    names.add(profile.optString("name"));
                }
            }
            filterServices.setText(names.isEmpty() ? "كل الخدمات" : "الخدمات: " + TextUtils.join("، ", names));
        };
        updateServiceText.run();
        final LinearLayout checks = Ui.row(box);
        final CheckBox cash = Ui.box(checks, "الكاش", intent.getBooleanExtra("cash", true));
        final CheckBox debt = Ui.box(checks, "الديون", intent.getBooleanExtra("debt", true));
        final CheckBox payments = Ui.box(checks, "الدفعات", intent.getBooleanExtra("payments", true));
        final LinearLayout dates = Ui.row(box);
        final EditText from = Ui.field(dates, "من تاريخ", intent.getStringExtra("from"), InputType.TYPE_CLASS_DATETIME, 14);
        final EditText to = Ui.field(dates, "إلى تاريخ", intent.getStringExtra("to"), InputType.TYPE_CLASS_DATETIME, 14);
        Ui.calendarField(from);
        Ui.calendarField(to);
        final LinearLayout out = Ui.column(activity);
        activity.body.addView(out);
        // Renders the statement. limit grows by 40 with each "more" press and returns to 40 when
        // the results button is pressed. Every run rebuilds the query and reloads from the first
        // row.
        class ReportPage implements Runnable {
            int limit = 40;

            @Override
            public void run() {
                // AccountsScreen.validDate is called only for non-empty fields; empty ones leave
                // that side of the range open.
                final String start = Ui.value(from).isEmpty() ? "" : AccountsScreen.validDate(from);
                final String end = Ui.value(to).isEmpty() ? "" : AccountsScreen.validDate(to);
                // Payments count as a choice only without a service filter, because a service
                // filter removes pay rows from the scope.
                if (!cash.isChecked() && !debt.isChecked() && !(payments.isChecked() && services.isEmpty())) {
                    throw new IllegalArgumentException("اختر نوع حركة واحداً على الأقل من الأنواع المتاحة");
                }
                final String searchWord = search == null ? "" : Ui.value(search);
                final boolean hidden = archived != null && archived.isChecked();
                final LedgerQuery statementQuery = query(activity.db, customerId, searchWord, services, start, end,
                        cash.isChecked(), debt.isChecked(), payments.isChecked(), hidden);
                final Result report = statementQuery.read(limit, null);
                // Copies the set in insertion order into the long[] that intent extras accept.
                final long[] saved = new long[services.size()];
                int index = 0;
                for (final long id : services) {
                    saved[index++] = id;
                }
                // Saving the filters lets a relaunch from a copy of this intent restore them.
                intent.putExtra("from", start).putExtra("to", end).putExtra("search", searchWord)
                        .putExtra("archived", hidden).putExtra("cash", cash.isChecked())
                        .putExtra("debt", debt.isChecked()).putExtra("payments", payments.isChecked())
                        .putExtra("selectedServices", saved);
                out.removeAllViews();
                final String service = filterServices.getText().toString();
                final String reportTitle = "كشف " + accountName + " · " + service;
                final LinearLayout summary = Ui.card(out, "ملخص الفترة");
                // The relaunch clears the service filter and turns on every movement type, so
                // payments and previous debts come back.
                if (!services.isEmpty()) {
                    Ui.label(summary, "يعرض المتبقي ديون الخدمات المحددة. تظهر الدفعات والديون السابقة المسجّلة على الحساب عند اختيار كل الخدمات.");
                    Ui.button(summary, "كل الخدمات مع الدفعات", () -> {
                        final Intent all = new Intent(activity.getIntent());
                        all.putExtra("profile", 0L).putExtra("selectedServices", new long[0])
                                .putExtra("payments", true).putExtra("debt", true).putExtra("cash", true);
                        activity.startActivity(all);
                    });
                }
                if (report.undated > 0) {
                    Ui.label(summary, "حركات بلا تاريخ خارج حساب الفترة: " + report.undated);
                }
                // Warns that closing still includes debt and payment rows whose lines are hidden.
                if (!debt.isChecked() || (!payments.isChecked() && services.isEmpty())) {
                    Ui.label(summary, "يشمل المتبقي حركات الدين والدفعات ضمن نطاق الكشف حتى لو أخفيت سطورها.");
                }
                Ui.label(summary, Reports.readable(totals(report)));
                // Reads the full statement again with no limit. The totals row goes in at index 1
                // after the read, since the totals are known only then, and the undated note at
                // index 2, both under the header row.
                final Runnable export = () -> {
                    final List<JSONObject> exportRows = new ArrayList<>();
                    exportRows.add(DataStore.object("الحساب", accountName, "البحث", searchWord,
                            "الخدمات", service, "من تاريخ", start, "إلى تاريخ", end));
                    final Result exportReport = statementQuery.read(Integer.MAX_VALUE,
                            row -> exportRows.add(exportRow(row)));
                    exportRows.add(1, totals(exportReport));
                    if (exportReport.undated > 0) {
                        exportRows.add(2, DataStore.object("حركات بلا تاريخ خارج حساب الفترة",
                                exportReport.undated));
                    }
                    Reports.export(activity, reportTitle, exportRows);
                };
                Ui.button(summary, "تصدير الكشف أو طباعته", export);
                // Large statements also get a streamed CSV that writes rows one at a time instead
                // of building the export list.
                if (report.count > 500) {
                    Ui.button(summary, "تصدير CSV كامل", () -> streamCsv(activity, statementQuery, reportTitle,
                            searchWord, start, end));
                }
                // Shown only for a single account; direction 1 opens a receipt and -1 a payout to
                // the customer.
                if (customerId != 0 && Session.permitted(activity.db, "payment")) {
                    final LinearLayout actions = Ui.row(summary);
                    Ui.action(actions, "قبض دفعة", Ui.TEAL, Color.WHITE, 44, () -> AccountsScreen.payment(activity,
                            customerId, new JSONObject(), 1));
                    Ui.action(actions, "صرف للزبون", Ui.NAVY, Color.WHITE, 44, () -> AccountsScreen.payment(activity,
                            customerId, new JSONObject(), -1));
                    Ui.button(summary, "إضافة دين سابق", () -> addPreviousDebt(activity, customerId));
                }
                if (customerId != 0) {
                    Ui.button(summary, "إرسال كشف الزبون وإدارة الدفعات",
                            () -> activity.customerPage("statement", customerId));
                }
                Ui.label(out, report.rows.isEmpty() ? "لا توجد حركات تطابق خيارات البحث"
                        : "الحركات · الأحدث أولاً");
                for (final JSONObject row : report.rows) {
                    movement(activity, out, row);
                }
                // Pressing this re-runs the whole query with 40 more rows rather than appending.
                if (report.count > report.rows.size()) {
                    Ui.button(out, "عرض المزيد", () -> {
                        limit += 40;
                        run();
                    });
                }
            }
        }
        // Same set object as services, so the dialog's changes reach ReportPage directly.
        final Set<Long> selectedServices = services;
        final ReportPage report = new ReportPage();
        filterServices.setOnClickListener(ignored -> {
            // Rebuilt from the current selection each time the dialog opens.
            final boolean[] checked = new boolean[profiles.size()];
            for (int i = 0; i < checked.length; i++) {
                checked[i] = selectedServices.contains(profiles.get(i).optLong("id"));
            }
            new Ui.Dialog(activity).setTitle("اختر الخدمات")
                    .setMultiChoiceItems(AccountsScreen.names(profiles), checked,
                            (d, which, value) -> checked[which] = value)
                    .setNegativeButton("إلغاء", null)
                    .setNeutralButton("كل الخدمات", (d, w) -> {
                        // Clearing the set removes the service filter. The report is not re-run
                        // here; the results button does that.
                        selectedServices.clear();
                        updateServiceText.run();
                        payments.setEnabled(true);
                    })
                    .setPositiveButton("اختيار", (d, w) -> {
                        selectedServices.clear();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selectedServices.add(profiles.get(i).optLong("id"));
                            }
                        }
                        // Choosing every profile is stored as no filter, so pay rows stay in scope
                        // and the payments box can be used again.
                        if (selectedServices.size() == profiles.size()) {
                            selectedServices.clear();
                        }
                        updateServiceText.run();
                        payments.setEnabled(selectedServices.isEmpty());
                    }).show();
        });
        // Payments can be chosen only when no service is selected, because pay rows have no
        // service.
        payments.setEnabled(selectedServices.isEmpty());
        // Starts again from the first 40 rows with the current filters.
        Ui.button(box, "عرض النتائج", true, () -> {
            report.limit = 40;
            report.run();
        });
        report.run();
    }

    /**
     * Writes the full statement to a temporary file in the cache exports folder on a background
     * thread, then shares it from the UI thread. Rows stream through a RowView, so the whole
     * statement is never held as a list.
     */
    private static void streamCsv(final MainActivity activity, final LedgerQuery query, final String title,
                                  final String search, final String from, final String to) {
        final ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage("جارٍ تجهيز الكشف الكامل…");
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            File file = null;
            try {
                final File directory = new File(activity.getCacheDir(), "exports");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException("تعذر إنشاء ملف الكشف");
                }
                file = File.createTempFile("wholesale-", ".csv", directory);
                try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
                    // The UTF-8 byte order mark helps spreadsheet programs read the Arabic text
                    // correctly.
                    out.write('\ufeff');
                    csvLine(out, "الكشف", title, "البحث", search, "من تاريخ", from, "إلى تاريخ", to);
                    final String[] columns = {"نوع الحركة", "الزبون", "الخدمة", "الهاتف", "الكود", "الكمية",
                            "المبلغ", "التاريخ", "الوقت", "ملاحظة", "الرصيد المتراكم"};
                    csvLine(out, columns);
                    // csvLine turns write failures into IllegalStateException, because RowView
                    // cannot throw checked exceptions; the outer catch handles both kinds. The
                    // totals are known only after the walk, so they are written last.
                    final Result summary = query.read(Integer.MAX_VALUE, row -> {
                        final JSONObject record = exportRow(row);
                        final String[] values = new String[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            values[i] = record.optString(columns[i]);
                        }
                        csvLine(out, values);
                    });
                    csvLine(out, "رصيد أول المدة", Numbers.text(summary.opening),
                            "الكاش", Numbers.text(summary.cash), "الديون", Numbers.text(summary.debt),
                            "صافي الدفعات", Numbers.text(summary.payments),
                            "المتبقي", Numbers.text(summary.closing));
                    if (summary.undated > 0) {
                        csvLine(out, "حركات بلا تاريخ خارج حساب الفترة", Integer.toString(summary.undated));
                    }
                }
                // Effectively final copy so the UI lambda can use the file.
                final File exported = file;
                activity.runOnUiThread(() -> {
                    // When the activity is gone, the file is deleted and no UI is touched.
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        exported.delete();
                        return;
                    }
                    progress.dismiss();
                    try {
                        Reports.share(activity, exported, "text/csv");
                    } catch (final Exception error) {
                        Ui.error(activity, error);
                    }
                });
            } catch (final Exception error) {
                // Removes a partly written file before the error is reported.
                if (file != null) {
                    file.delete();
                }
                activity.runOnUiThread(() -> {
                    if (activity.isDestroyed() || activity.isFinishing()) {
                        return;
                    }
                    progress.dismiss();
                    Ui.error(activity, error);
                });
            }
        }, "wholesale-csv").start();
    }

    /**
     * Joins quoted fields with commas and ends the line with CRLF; an IOException is rethrown
     * unchecked so it can cross the RowView callback.
     */
    private static void csvLine(final Writer out, final String... values) {
        try {
            for (int index = 0; index < values.length; index++) {
                if (index != 0) {
                    out.write(',');
                }
                out.write(Reports.quote(values[index]));
            }
            out.write("\r\n");
        } catch (final IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Keys must match the columns array in streamCsv, which looks values up by these names;
     * renaming a key here empties that CSV column.
     */
    private static JSONObject exportRow(final JSONObject row) {
        return DataStore.object("نوع الحركة", label(row.optString("kind")),
                "الزبون", value(row, "name"), "الخدمة", value(row, "service"),
                "الهاتف", value(row, "phone"), "الكود", value(row, "code"),
                "الكمية", value(row, "qty"), "المبلغ", Numbers.text(number(row, "amount")),
                "التاريخ", value(row, "day"), "الوقت", value(row, "time"),
                "ملاحظة", value(row, "note"),
                "الرصيد المتراكم", row.optString("running"));
    }

    private static JSONObject totals(final Result report) {
        return DataStore.object("رصيد أول المدة", Numbers.text(report.opening), "الكاش", Numbers.text(report.cash),
                "الديون", Numbers.text(report.debt), "صافي الدفعات", Numbers.text(report.payments),
                "المتبقي", Numbers.text(report.closing));
    }

    /**
     * Null and missing keys both give an empty string.
     */
    private static String value(final JSONObject row, final String key) {
        return row.isNull(key) ? "" : row.optString(key);
    }

    /**
     * One movement card. Event kinds open the transfer details; pay kinds open the payment editor.
     * Each permission is checked when the button is drawn and, for events, again when it is
     * pressed.
     */
    private static void movement(final MainActivity activity, final LinearLayout out, final JSONObject row) {
        final String kind = row.optString("kind");
        final LinearLayout card = Ui.card(out, label(kind) + " · " + Numbers.text(number(row, "amount")));
        final String qty = value(row, "qty");
        Ui.label(card, line("الزبون", value(row, "name"))
                + line("الخدمة", value(row, "service"))
                + line("رقم", value(row, "phone"))
                + line("كود", value(row, "code"))
                + line("الكمية", qty.isEmpty() ? "" : MainActivity.qtyText(qty))
                + (value(row, "day").isEmpty() ? "دون تاريخ" : value(row, "day"))
                + "  " + value(row, "time") + "\n"
                + line("ملاحظة", value(row, "note"))
                + "الرصيد المتراكم: " + row.optString("running"));
        if ("cash".equals(kind) || "debt".equals(kind)) {
            if (Session.permitted(activity.db, "showevnet")) {
                Ui.button(card, "تفاصيل التحويل وإعادته", () -> {
                    Session.requirePermission(activity.db, "showevnet");
                    final JSONObject event = activity.db.one(
                            "SELECT e.*,p.name service,m.name,o.command_quantity FROM event e"
                                    + " LEFT JOIN profile p ON p.id=e.profilename LEFT JOIN main m ON m.id=e.callid"
                                    + " LEFT JOIN operation_meta o ON o.event_id=e.id WHERE e.id=?",
                            row.optString("id"));
                    if (!event.has("id")) {
                        throw new IllegalArgumentException("العملية غير موجودة");
                    }
                    HistoryScreen.details(activity, event);
                });
            }
        } else if (Session.permitted(activity.db, "payment")) {
            Ui.button(card, "opening_debt".equals(kind) ? "تعديل الدين السابق" : "تعديل الدفعة", () -> {
                final JSONObject payment = activity.db.one("SELECT * FROM pay WHERE ID=?",
                        row.optString("id"));
                // Either key casing counts as proof that the pay row exists.
                if (!payment.has("ID") && !payment.has("id")) {
                    throw new IllegalArgumentException("الدفعة غير موجودة");
                }
                // A stored direction is passed through, and 1 is used when none is stored.
                AccountsScreen.payment(activity, row.optLong("callid"), payment,
                        payment.optInt("direction", 1));
            });
        }
    }
}
