package com.syvivio.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/** Small shop tools shared by the screens: alerts, reminders, follow-up, day close and batch. */
final class ShopTools {
    static final int RED = 0xFFB02A37;
    /** The review colour of HistoryScreen's status line. */
    static final int AMBER = 0xFF8C5C00;
    private static final int SOFT = 0xFFE7F4F5;
    /** The summary labels of HistoryScreen, keyed as its totals. */
    private static final String[][] TOTALS = {{"cash", "مبيعات النقدي"}, {"debt", "مبيعات الديون"},
            {"total", "الإجمالي"}, {"qty", "كمية الرصيد"}, {"cost", "التكلفة"}, {"profit", "الأرباح"}};

    private ShopTools() {}

    /** The failure twin of HistoryScreen's success and review status styling. */
    static void showFailedStatus(TextView view) {
        Context context = view.getContext();
        view.setTextColor(RED);
        view.setBackground(Ui.bg(context, 0xFFFDECEC, 8));
        view.setPadding(Ui.dp(context, 8), Ui.dp(context, 6), Ui.dp(context, 8), Ui.dp(context, 6));
    }

    static int duplicateMinutes(DataStore db) {
        // SettingsScreen only stores 1 to 1440; anything unreadable falls back to the default.
        try { return Integer.parseInt(db.setting("duplicate_minutes", "10")); }
        catch (NumberFormatException e) { return 10; }
    }

    /**
     * Asks before sending when a visible event to the same recipient (number and code) with the
     * same quantity was stored within duplicateMinutes; otherwise proceeds at once.
     */
    static void guardDuplicate(MainActivity a, TransferDraft draft, Runnable proceed) {
        // Events keep the quantity divided by the profile's scale, as DataStore.record stores it.
        String qty = Numbers.text(Numbers.positive(draft.quantity)
                .divide(TransferDraft.scale(a.db.profile(draft.profileId))));
        int minutes = duplicateMinutes(a.db);
        JSONObject last = a.db.one("SELECT date,time FROM event WHERE is_show=1 AND phone=? AND COALESCE(code,'')=?"
                        + " AND qty=? AND stamp>=? ORDER BY id DESC LIMIT 1", draft.phone, draft.code, qty,
                String.valueOf(System.currentTimeMillis() - minutes * 60_000L));
        if (!last.has("date")) { proceed.run(); return; }
        Ui.confirm(a, "تحويل مكرر؟", "حُوّل نفس المبلغ " + qty + " إلى " + (draft.phone.isEmpty() ? draft.code : draft.phone)
                + " خلال آخر " + minutes + " دقيقة (" + last.optString("time") + ").\nهل تريد التحويل مرة أخرى؟", proceed);
    }

    /** True when the amount is at or below the profile's lowbalance; a missing one counts as 0. */
    static boolean isLow(JSONObject profile, BigDecimal amount) {
        String limit = profile.isNull("lowbalance") ? "0" : profile.optString("lowbalance");
        return amount.compareTo(Numbers.decimal(limit)) <= 0;
    }

    /** Called by DataStore after a stored balance, on any thread. */
    static void checkLowBalance(Context context, DataStore db, long profileId, BigDecimal balance) {
        JSONObject profile = db.profile(profileId);
        if (!profile.has("id") || !isLow(profile, balance)) return;
        String text = "⚠ رصيد " + profile.optString("name") + " منخفض: " + Numbers.text(balance);
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }

    /**
     * A card with each service's low-balance threshold. The returned Runnable stores them, checking
     * every value before writing any.
     */
    static Runnable lowBalanceCard(MainActivity a, Runnable onEdit) {
        LinearLayout card = Ui.card(a.body, "حد تنبيه الرصيد");
        Ui.label(card, "يظهر تنبيه حين يبلغ رصيد الخدمة هذا الحد أو أقل.");
        List<JSONObject> services = a.db.profiles();
        List<EditText> fields = new ArrayList<>();
        for (JSONObject service : services) {
            EditText field = Ui.number(card, service.optString("name"),
                    service.isNull("lowbalance") ? "0" : service.optString("lowbalance"));
            Ui.changes(field, onEdit);
            fields.add(field);
        }
        return () -> {
            int[] values = new int[fields.size()];
            for (int i = 0; i < values.length; i++) {
                // Stored as a whole number, as the service dialog stores it.
                try { values[i] = Numbers.decimal(Ui.value(fields.get(i))).intValueExact(); }
                catch (ArithmeticException e) {
                    throw new IllegalArgumentException("حد تنبيه «" + services.get(i).optString("name") + "» يجب أن يكون عدداً صحيحاً");
                }
            }
            for (int i = 0; i < values.length; i++)
                a.db.update("profile", services.get(i).optLong("id"), DataStore.object("lowbalance", values[i]));
        };
    }

    static void debtReminder(MainActivity a, long customerId) {
        JSONObject customer = customer(a, customerId);
        send(a, customer, "مرحباً " + customer.optString("name") + "،\nنذكّرك بأن الذمة المستحقة عليك: "
                + Numbers.text(a.db.debt(customerId)) + "\nشكراً لك.");
    }

    /** Sends the statement rows as shown, one line each, with the current debt. */
    static void sendStatement(MainActivity a, long customerId, List<JSONObject> rows) {
        JSONObject customer = customer(a, customerId);
        StringBuilder text = new StringBuilder("كشف حساب " + customer.optString("name"));
        for (JSONObject row : rows) {
            text.append("\n").append(row.optString("date")).append(" · ").append(row.optString("kind"))
                    .append(" · ").append(row.optString("amount"));
            if (!row.isNull("note") && !row.optString("note").isEmpty()) text.append(" · ").append(row.optString("note"));
        }
        text.append("\nالذمة: ").append(Numbers.text(a.db.debt(customerId)));
        send(a, customer, text.toString());
    }

    private static JSONObject customer(MainActivity a, long customerId) {
        JSONObject customer = a.db.one("SELECT name,phone FROM main WHERE id=?", String.valueOf(customerId));
        if (customer.isNull("phone") || customer.optString("phone").isEmpty())
            throw new IllegalArgumentException("لا يوجد رقم هاتف لهذا الزبون؛ أضفه من «تعديل» الزبون");
        return customer;
    }

    /** A text message to the customer's number through the phone's messaging app. */
    private static void send(MainActivity a, JSONObject customer, String text) {
        a.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + customer.optString("phone")))
                .putExtra("sms_body", text));
    }

    static void todaySummary(MainActivity a) {
        Map<String, BigDecimal> totals = todayTotals(a.db);
        boolean canViewProfit = Session.permitted(a.db, "showgain");
        StringBuilder text = new StringBuilder();
        for (String[] total : TOTALS) {
            if (!canViewProfit && ("cost".equals(total[0]) || "profit".equals(total[0]))) continue;
            text.append(text.length() == 0 ? "" : "\n").append(total[1]).append(": ")
                    .append(HistoryScreen.money(totals.get(total[0])));
        }
        Ui.message(a, "ملخص اليوم", text.toString());
    }

    /** HistoryScreen's totals for its today filter, with the same summary query. */
    private static Map<String, BigDecimal> todayTotals(DataStore db) {
        HistoryScreen.Filter f = new HistoryScreen.Filter();
        f.from = f.to = DataStore.date();
        List<String> w = new ArrayList<>();
        String query = HistoryScreen.where(f, w);
        return HistoryScreen.totals(db, query, w.toArray(new String[0]));
    }

    /** Visible events whose result is unknown, each to open or settle by hand. */
    static void followUpPage(MainActivity a) {
        Session.requirePermission(a.db, "showevnet");
        a.page("تحويلات تحتاج متابعة", "تحقق من رد الشركة ثم حدّد النتيجة");
        List<JSONObject> rows = a.db.rows("SELECT e.*,m.name,p.name service,o.command_quantity FROM event e"
                + " LEFT JOIN main m ON m.id=e.callid LEFT JOIN profile p ON p.id=e.profilename"
                + " LEFT JOIN operation_meta o ON o.event_id=e.id WHERE e.is_show=1 AND e.result=-1 ORDER BY e.id DESC");
        if (rows.isEmpty()) Ui.label(a.body, "لا توجد تحويلات تحتاج متابعة.");
        LinearLayout list = Ui.column(a);
        a.body.addView(list);
        Ui.paged(list, rows, e -> {
            String code = e.isNull("code") ? "" : e.optString("code");
            LinearLayout card = Ui.card(list, e.optString("phone") + (code.isEmpty() ? "" : " · كود " + code));
            Ui.label(card, e.optString("service") + " · " + MainActivity.qtyText(e.optString("qty"))
                    + "\n" + e.optString("date") + " " + e.optString("time"));
            TextView status = Ui.label(card, HistoryScreen.status(-1)
                    + (e.isNull("response") ? "" : "\n" + e.optString("response")));
            status.setTextColor(AMBER);
            Ui.button(card, "تفاصيل العملية", () -> HistoryScreen.details(a, e));
            LinearLayout settle = Ui.row(card);
            Ui.action(settle, "ناجحة", Ui.TEAL, Color.WHITE, 44, () -> { a.db.settle(e.optLong("id"), 1); a.render(); });
            Ui.action(settle, "غير ناجحة", SOFT, RED, 44, () -> { a.db.settle(e.optLong("id"), 0); a.render(); });
        });
    }

    static int followUpCount(DataStore db) {
        // The same set as followUpPage lists.
        return db.one("SELECT COUNT(*) n FROM event WHERE is_show=1 AND result=-1").optInt("n");
    }

    /** Stores today's history totals as a day_close row and lists the earlier closes. */
    static void dayClosePage(MainActivity a) {
        Session.requireAdmin();
        a.page("إقفال اليومية", "مجاميع اليوم كما في سجل التحويلات");
        LinearLayout today = Ui.card(a.body, "اليوم " + DataStore.date());
        Ui.label(today, lines(todayTotals(a.db)));
        Ui.button(today, "إقفال اليومية وحفظ المجاميع", true, () -> {
            // Totals are read again here, so transfers made while the page was open count too.
            JSONObject data = new JSONObject();
            try { for (Map.Entry<String, BigDecimal> total : todayTotals(a.db).entrySet()) data.put(total.getKey(), Numbers.text(total.getValue())); }
            catch (JSONException e) { throw new IllegalStateException(e); }
            a.db.insert("day_close", DataStore.object("day", DataStore.date(), "data", data.toString(),
                    "created_at", System.currentTimeMillis()));
            a.render();
        });
        List<JSONObject> closes = a.db.rows("SELECT * FROM day_close ORDER BY id DESC");
        if (!closes.isEmpty()) Ui.label(a.body, "الإقفالات السابقة");
        LinearLayout list = Ui.column(a);
        a.body.addView(list);
        Ui.paged(list, closes, close -> {
            Map<String, BigDecimal> stored = new LinkedHashMap<>();
            try {
                JSONObject data = new JSONObject(close.optString("data"));
                for (String[] total : TOTALS) stored.put(total[0], DataStore.sum(data, total[0]));
            } catch (JSONException e) { throw new IllegalStateException(e); }
            LinearLayout card = Ui.card(list, close.optString("day"));
            Ui.label(card, lines(stored) + "\nوقت الإقفال: " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                    .format(new Date(close.optLong("created_at"))));
        });
    }

    private static String lines(Map<String, BigDecimal> totals) {
        StringBuilder text = new StringBuilder();
        for (String[] total : TOTALS)
            text.append(text.length() == 0 ? "" : "\n").append(total[1]).append(": ")
                    .append(HistoryScreen.money(totals.get(total[0])));
        return text.toString();
    }

    /** One service and amount for several numbers, each queued as a due transfer job. */
    static void batchPage(MainActivity a) {
        a.page("تحويل لعدة أرقام", "خدمة ومبلغ واحد، ثم تُرسل من صفحة الطلبات واحداً تلو الآخر");
        LinearLayout card = Ui.card(a.body, "");
        List<JSONObject> services = a.db.profiles();
        Spinner service = Ui.spinner(card, "الخدمة", AccountsScreen.names(services), 0);
        EditText quantity = Ui.number(card, "الكمية", "");
        EditText numbers = Ui.input(card, "الأرقام — رقم في كل سطر", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        Ui.button(card, "إضافة إلى الطلبات", true, () -> {
            JSONObject profile = services.get(service.getSelectedItemPosition());
            String qty = Numbers.text(Numbers.positive(Ui.value(quantity)));
            // Priced as a repeated transfer is, with no customer.
            String price = Numbers.text(MainActivity.wholesale(profile)
                    ? WholesalePricing.price(a.db, profile, qty, 0, "") : a.db.customerPrice(profile, qty, 0));
            List<TransferDraft> drafts = new ArrayList<>();
            for (String line : Ui.value(numbers).split("[\\n,،]+")) {
                String phone = Numbers.phone(line);
                if (phone.isEmpty()) continue;
                TransferDraft draft = new TransferDraft();
                draft.profileId = profile.optLong("id");
                draft.phone = phone;
                draft.quantity = qty;
                draft.price = price;
                drafts.add(draft);
            }
            if (drafts.isEmpty()) throw new IllegalArgumentException("اكتب رقماً واحداً على الأقل");
            // Due at once, as DataStore.importSavedNumbers makes them.
            for (TransferDraft draft : drafts)
                a.db.insert("jobs", DataStore.object("kind", "transfer", "payload", draft.json().toString(),
                        "due", System.currentTimeMillis(), "status", "due", "note", draft.phone));
            a.open("jobs");
        });
    }
}
