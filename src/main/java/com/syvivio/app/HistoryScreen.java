/*
 * Shows the stored transfer history as a filterable list of cards, with totals, a search dialog
 * and per-operation details, edit, delete and repeat actions. show builds one Filter from its
 * arguments and the intent extras, stores it in lastFilter, lays out the page, and defines a
 * refresh runnable. That runnable turns the Filter into a WHERE clause and a matching argument
 * list with where, sums them with totals, loads up to 500 rows and hands them to showCards in
 * pages of 30. The search dialog and the status buttons change that same Filter and run refresh
 * again. The static last* fields keep the most recent filter, rows, totals and dialogs after each
 * call.
 */
package com.syvivio.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class HistoryScreen {
    /**
     * Number of cards added at once; the "show more" button adds the next batch of this size.
     */
    static final int PAGE = 30;
    /**
     * One amount token: a run of Unicode decimal digits, optionally followed by more runs, each
     * after one separator ('.', ',', or the Arabic thousands or decimal separator). So "1,500" or
     * "1٬500٫5" is captured as a single token.
     */
    private static final String RECEIPT_NUMBER =
            "([\\p{Nd}]+(?:[.,٬٫][\\p{Nd}]+)*)";
    /**
     * Two alternatives with separate capture groups: group 1 is the amount after the Arabic
     * transfer phrase, and group 2 is an amount followed by "was transferred", optionally with the
     * prepaid/NSYP words in between. The lookbehind stops group 2 from starting right after a
     * digit or separator, so it never captures just the tail of a longer number. CASE_INSENSITIVE
     * affects only the Latin words.
     */
    private static final Pattern SENT_AMOUNT = Pattern.compile(
            "تم\\s+(?:ال)?تحويل\\s+(?:مبلغ\\s+)?"
                    + RECEIPT_NUMBER
                    + "|(?<![\\p{Nd}.,٬٫])"
                    + RECEIPT_NUMBER
                    + "(?=\\s+(?:(?:prepaid\\s+)?NSYP\\s+)?was\\s+transferred\\b)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Opaque ARGB colour, used both as the quantity cell background and as the background span
     * over a matching receipt amount.
     */
    private static final int QUANTITY_YELLOW = 0xFFFFE13D;
    /**
     * Set by show to the Filter it builds. It is the same object that the status buttons and the
     * search dialog later change.
     */
    static Filter lastFilter;
    /**
     * An empty string, or 0 for customer and service, adds no condition. status is an index into
     * STATUS. cash and debt both true means no payment restriction. exactRecipient switches the
     * phone and code tests from LIKE to equality. company is empty, "syr", or any other value,
     * which picks the other id list.
     */
    static final class Filter {
        String name="", phone="", code="", from="", to="";
        long customer, service;
        int status;
        boolean cash=true, debt=true, exactRecipient;
        String company="";
    }
    /**
     * STATUS and STATUS_RESULT are paired by index. Index 0 ("all") never reaches the query,
     * because where adds a result condition only when status > 0.
     */
    private static final String[] STATUS={"الكل","الناجحة","الفاشلة","للمراجعة"};
    private static final int[] STATUS_RESULT={Integer.MIN_VALUE,1,0,-1};
    private static final int SOFT = Color.rgb(231, 244, 245);
    /**
     * Replaced on every refresh with the rows just listed. lastTotals below is replaced at the
     * same time with the map from totals.
     */
    static List<JSONObject> lastRows = new java.util.ArrayList<>();
    static Map<String, BigDecimal> lastTotals = new LinkedHashMap<>();
    /**
     * Hold the most recently created date picker and search dialog.
     */
    static DatePickerDialog lastDatePicker;
    static AlertDialog lastSearchDialog;

    private HistoryScreen() {}

    /**
     * Opens the history with no phone restriction.
     */
    public static void show(MainActivity a, long cid) {
        show(a, cid, "");
    }

    /**
     * Throws when the user lacks the "showevnet" permission. The title is chosen in this order of
     * priority: code extra, then phone, then customer id > 0, then the general view.
     */
    public static void show(MainActivity a, long cid, String phone) {
        if (!Session.permitted(a.db, "showevnet")) throw new IllegalStateException("عرض السجل غير متاح لهذا المستخدم");
        boolean singleNumber = phone != null && !phone.isEmpty();
        String requestedCode = a.getIntent().getStringExtra("code");
        boolean singleCode = requestedCode != null && !requestedCode.isEmpty();
        String title = singleCode ? "سجل الكود " + requestedCode
                : singleNumber ? "سجل الرقم " + phone : cid > 0 ? "سجل الزبون" : "سجل التحويلات";
        a.page(title, "النتيجة ورد الشركة وإعادة التحويل");
        Filter f=new Filter();
        f.phone=singleNumber ? phone : "";
        f.customer=cid;
        f.code=singleCode ? requestedCode : "";
        f.service=a.getIntent().getLongExtra("profile", 0);
        String requestedCompany = a.getIntent().getStringExtra("company");
        f.company=requestedCompany == null ? "" : requestedCompany;
        // A code is always matched exactly. A phone is matched exactly only when a service or
        // company also narrows the view. For example, phone "0991" alone becomes LIKE '%0991%'.
        f.exactRecipient=singleCode || (singleNumber
                && (f.service > 0 || !f.company.isEmpty()));
        // For a company-only view the page is set up again with a company title. "syr" gets one
        // label and any other non-empty value gets the other.
        if(!f.company.isEmpty() && !singleNumber && !singleCode)
            a.page((cid>0 ? "سجل الزبون — "
                    : "سجل جملة ")
                        +("syr".equals(f.company) ? "سيريتل" : "MTN"),
                    "النتيجة ورد الشركة وإعادة التحويل");
        // Only the unscoped general view starts on today's date. Every scoped view (phone, code,
        // customer, service) starts with all dates.
        if (!singleNumber && !singleCode && cid <= 0 && f.service <= 0) {
            f.from=f.to=DataStore.date();
        }
        lastFilter=f;
        // With a company set, search and export sit in a top row and the totals sit in a sticky
        // bar. Without one, a bottom sticky bar with search and export is added after refresh is
        // defined.
        boolean compactBar = !f.company.isEmpty();
        // A one-slot array lets lambdas built before refresh exists call it. They read refresh[0]
        // only when clicked, after it is assigned.
        final Runnable[] refresh = new Runnable[1];
        final LinearLayout list = Ui.column(a);
        // Export reads all[0] at click time, so it always gets the rows from the latest refresh,
        // not the empty starting list.
        final List<JSONObject>[] all = new List[]{new ArrayList<>()};
        if (compactBar) {
            LinearLayout actions = Ui.row(a.body);
            Ui.action(actions, "البحث، السجلات السابقة", Ui.TEAL, Color.WHITE, 44,
                    () -> search(a, f, refresh[0])).setTextSize(13);
            Ui.action(actions, "طباعة / تصدير", SOFT, Ui.TEAL, 44,
                    () -> Reports.export(a, title, all[0])).setTextSize(13);
        }
        final TextView[] sbuttons=new TextView[STATUS.length];
        final LinearLayout statusBar = Ui.row(a.body);
        final LinearLayout summary = Ui.column(a);
        a.body.addView(summary);
        final TextView range = Ui.text(a, "", 13, Ui.TEAL);
        range.setGravity(Gravity.CENTER);
        range.setTypeface(Ui.font(a, true));
        a.body.addView(range);
        a.body.addView(list);
        final LinearLayout stickyTotals = compactBar
                ? Ui.stickyBar(a, a.body) : null;
        if (stickyTotals != null) {
            stickyTotals.setOrientation(LinearLayout.VERTICAL);
            stickyTotals.setPadding(Ui.dp(a, 4), Ui.dp(a, 2),
                    Ui.dp(a, 4), Ui.dp(a, 2));
        }
        // Each status button sets f.status and runs refresh. Because f is shared with the search
        // dialog, the chosen status stays in place across later searches.
        for(int i=0;i<STATUS.length;i++){
            final int index=i;
            sbuttons[i]=Ui.action(statusBar,STATUS[i],SOFT,Ui.TEAL,38,()->{
                f.status=index; refresh[0].run();
            });
            sbuttons[i].setTextSize(13);
        }
        // Recolours the status buttons, then rebuilds the range caption, totals, summary and card
        // list from the current Filter. Each run replaces all of these views.
        refresh[0]=()-> {
            for(int i=0;i<sbuttons.length;i++){
                boolean selected=i==f.status;
                sbuttons[i].setBackground(Ui.ripple(a,Ui.bg(a,selected?Ui.TEAL:SOFT,12)));
                sbuttons[i].setTextColor(selected?Color.WHITE:Ui.TEAL);
            }
            String serviceName=f.service>0 ? a.db.profile(f.service).optString("name") : "";
            range.setText((serviceName.isEmpty() ? "" : serviceName+" · ")
                    +rangeText(f));
            // where fills w in the same order as its placeholders. The same query and args go to
            // both the totals query and the rows query, and both join main as m so an m.name
            // condition resolves.
            List<String> w = new ArrayList<>(); String query=where(f,w); String[] args=w.toArray(new String[0]);
            Map<String,BigDecimal> stats = totals(a.db, query, args);
            lastTotals=stats;
            boolean canViewProfit = Session.permitted(a.db, "showgain");
            summary.removeAllViews();
            if (stickyTotals != null) {
                stickyTotals.removeAllViews();
                LinearLayout totalsRow = new LinearLayout(a);
                totalsRow.setOrientation(LinearLayout.HORIZONTAL);
                stickyTotals.addView(totalsRow,
                        new LinearLayout.LayoutParams(-1, -2));
                summaryCell(totalsRow, "الرصيد", stats.get("qty"));
                summaryCell(totalsRow, "الكاش", stats.get("cash"));
                summaryCell(totalsRow, "الديون", stats.get("debt"));
                if (canViewProfit) {
                    summaryCell(totalsRow, "الأرباح", stats.get("profit"));
                }
            }
            LinearLayout row1=Ui.row(summary), row2=Ui.row(summary);
            // The summary rows are still built in the compact layout but hidden, because the
            // sticky bar already shows the totals.
            if (stickyTotals != null) summary.setVisibility(View.GONE);
            summaryCell(row1,"مبيعات النقدي",stats.get("cash"));
            summaryCell(row1,"مبيعات الديون",stats.get("debt"));
            summaryCell(row1,"الإجمالي",stats.get("total"));
            summaryCell(row2,"كمية الرصيد",stats.get("qty"));
            if(canViewProfit) summaryCell(row2,"التكلفة",stats.get("cost"));
            if(canViewProfit) summaryCell(row2,"الأرباح",stats.get("profit"));
            // Newest first, capped at 500. The left joins add the customer name, the service name
            // and command_quantity, and leave them null when no match exists.
            List<JSONObject> rows=a.db.rows("SELECT e.*,m.name,p.name service,o.command_quantity FROM event e LEFT JOIN main m ON m.id=e.callid LEFT JOIN profile p ON p.id=e.profilename LEFT JOIN operation_meta o ON o.event_id=e.id"+query+" ORDER BY e.id DESC LIMIT 500",args);
            all[0]=rows;
            lastRows=rows;
            list.removeAllViews();
            // Exactly 500 rows means the cap may have cut some off. The totals above come from a
            // separate query over all matching rows.
            if (rows.size() == 500) {
                Ui.label(list, "المجاميع لكل العمليات، والقائمة والتصدير لآخر 500 عملية فقط. ضيّق البحث لرؤية غيرها.");
            }
            if(rows.isEmpty()) Ui.label(list,"لا توجد عمليات هنا. للأيام السابقة اضغط «البحث والسجلات السابقة».");
            showCards(a, list, rows, 0);
        };
        // The compact layout has its actions at the top, so it skips the bottom bar.
        if (compactBar) {
            refresh[0].run();
            return;
        }
        LinearLayout bottomActions = Ui.stickyBar(a, a.body);
        Ui.action(bottomActions, "البحث والسجلات السابقة",
                Ui.TEAL, Color.WHITE, 46, () -> search(a, f, refresh[0])).setTextSize(14);
        Ui.action(bottomActions, "تصدير / طباعة", SOFT, Ui.TEAL,
                46, () -> Reports.export(a, title, all[0])).setTextSize(14);
        refresh[0].run();
    }

    /**
     * Returns a fragment starting " WHERE e.is_show=1" and appends one value to args for each '?'
     * it adds, in order. For example, name "ab" with status 2 gives " WHERE e.is_show=1 AND m.name
     * LIKE ? AND e.result=?" with args ["%ab%","0"].
     */
    static String where(Filter f, List<String> args) {
        StringBuilder q=new StringBuilder(" WHERE e.is_show=1");
        if(!f.name.isEmpty()){q.append(" AND m.name LIKE ?");args.add("%"+f.name+"%");}
        if(!f.phone.isEmpty()){
            q.append(f.exactRecipient ? " AND e.phone=?" : " AND e.phone LIKE ?");
            // An exact match passes the phone through Numbers.phone. A partial match wraps the
            // Numbers.latin form in '%' wildcards.
            args.add(f.exactRecipient ? Numbers.phone(f.phone)
                    : "%"+Numbers.latin(f.phone)+"%");
        }
        if(!f.code.isEmpty()){
            q.append(f.exactRecipient ? " AND e.code=?" : " AND e.code LIKE ?");
            args.add(f.exactRecipient ? Numbers.latin(f.code)
                    : "%"+Numbers.latin(f.code)+"%");
        }
        if(f.customer>0){q.append(" AND e.callid=?");args.add(String.valueOf(f.customer));}
        if(f.service>0){q.append(" AND e.profilename=?");args.add(String.valueOf(f.service));}
        // Company ids are written into the SQL as quoted, comma-joined literals rather than as
        // arguments. For example, ids 3 and 7 give IN ('3','7').
        if(!f.company.isEmpty()){
            StringBuilder ids=new StringBuilder();
            long[] companyIds="syr".equals(f.company)
                    ? DataStore.SYRIATEL
                    : DataStore.MTN;
            for(long id:companyIds) ids.append(ids.length()==0?"":",")
                    .append("'").append(id).append("'");
            q.append(" AND e.profilename IN (").append(ids).append(")");
        }
        // A missing bound is replaced by a string that sorts before or after any yyyy-mm-dd value,
        // so a single-sided range still works. All comparisons are plain string comparisons.
        if(!f.from.isEmpty()||!f.to.isEmpty()){
            String from = f.from.isEmpty() ? "0000-00-00" : f.from;
            String to = f.to.isEmpty() ? "9999-99-99" : f.to;
            q.append(" AND ((e.date>=? AND e.date<=? AND substr(e.date,5,1)='-') OR (e.date>=? AND e.date<=? AND substr(e.date,5,1)='/'))");
            // Dates may be stored with '-' or '/' separators; match both forms.
            args.add(from); args.add(to); args.add(from.replace('-', '/'));
            args.add(to.replace('-', '/'));
        }
        // Cash unchecked keeps only rows marked 'n' (debt). Debt unchecked keeps every other row,
        // NULL included. The search dialog refuses to have both unchecked.
        if(!f.cash)q.append(" AND e.iscash='n'");
        if(!f.debt)q.append(" AND COALESCE(e.iscash,'y')<>'n'");
        // The status index is mapped to a stored result code. For example, index 3 ("review")
        // becomes "-1".
        if(f.status>0){q.append(" AND e.result=?");args.add(String.valueOf(STATUS_RESULT[f.status]));}
        return q.toString();
    }

    /** The summary of the history rows that query and args select, as the page's totals show it. */
    static Map<String,BigDecimal> totals(DataStore db, String query, String[] args) {
        // Only successful rows (result=1) are summed. A NULL iscash counts as cash, and only
        // an explicit 'n' counts as debt. These totals cover every matching row, not just the
        // 500 the page lists.
        JSONObject s=db.one("SELECT COALESCE(SUM(CASE WHEN e.result=1 AND COALESCE(e.iscash,'y')<>'n' THEN e.price END),0) cash, COALESCE(SUM(CASE WHEN e.result=1 AND e.iscash='n' THEN e.price END),0) debt, COALESCE(SUM(CASE WHEN e.result=1 THEN e.qty END),0) qty, COALESCE(SUM(CASE WHEN e.result=1 THEN e.gain END),0) profit FROM event e LEFT JOIN main m ON m.id=e.callid"+query,args);
        // Insertion order is kept. total is cash + debt and cost is total − profit. For example,
        // cash 100, debt 50 and profit 30 give total 150 and cost 120.
        Map<String,BigDecimal> stats = new LinkedHashMap<>();
        stats.put("cash",number(s.opt("cash"))); stats.put("debt",number(s.opt("debt")));
        stats.put("total",stats.get("cash").add(stats.get("debt")));
        stats.put("qty",number(s.opt("qty"))); stats.put("profit",number(s.opt("profit")));
        stats.put("cost",stats.get("total").subtract(stats.get("profit")));
        return stats;
    }

    /**
     * Rounds any value to two decimals, half up, so 12.345 becomes 12.35. A null value becomes
     * "null" in String.valueOf, fails to parse, and yields ZERO, as does any other unparseable
     * value.
     */
    private static BigDecimal number(Object value){try{return new BigDecimal(String.valueOf(value)).setScale(2,RoundingMode.HALF_UP);}catch(RuntimeException e){return BigDecimal.ZERO;}}
    /**
     * Groups thousands and keeps at most two decimals, with US symbols so the separators are
     * always ',' and '.'. For example, 1234.50 becomes "1,234.5".
     */
    static String money(BigDecimal value){return new java.text.DecimalFormat("#,##0.##",java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(value);}
    /**
     * Wraps the date in U+200E left-to-right marks so its parts keep their order inside
     * right-to-left text. It also shows '/' in place of '-'.
     */
    private static String ltr(String date){return "\u200E"+date.replace('-','/')+"\u200E";}
    /**
     * No bounds gives "all dates". Equal bounds give "today's transfers" when the day is today, or
     * a single-day caption otherwise. Anything else gives a from/to caption, using "start" or
     * "today" for a missing side.
     */
    static String rangeText(Filter f){
        if(f.from.isEmpty()&&f.to.isEmpty()) return "كل التواريخ";
        if(f.from.equals(f.to))
            return f.from.equals(DataStore.date())
                    ? "تحويلات اليوم"
                    : "تحويلات يوم "+ltr(f.from);
        return "من "+(f.from.isEmpty()? "البداية":ltr(f.from))
                +" إلى "+(f.to.isEmpty()?"اليوم":ltr(f.to));
    }
    /**
     * Adds a teal label over a bold value. Every cell has weight 1, so the cells in a row share
     * its width equally.
     */
    private static void summaryCell(LinearLayout row,String label,BigDecimal value){
        Context c=row.getContext();
        LinearLayout cell=new LinearLayout(c);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setBackground(Ui.bg(c,Color.WHITE,10));
        TextView l=Ui.text(c,label,11,Color.WHITE);
        l.setGravity(Gravity.CENTER);
        l.setBackground(Ui.bg(c,Ui.TEAL,10));
        l.setPadding(0,Ui.dp(c,4),0,Ui.dp(c,4));
        TextView v=Ui.text(c,money(value),15,Ui.NAVY);
        v.setGravity(Gravity.CENTER);
        v.setTypeface(Ui.font(c,true));
        cell.addView(l,new LinearLayout.LayoutParams(-1,-2));
        cell.addView(v,new LinearLayout.LayoutParams(-1,-2));
        LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(0,-2,1);
        int m=Ui.dp(c,2);
        cp.setMargins(m,m,m,m);
        row.addView(cell,cp);
    }

    /**
     * Adds cards for rows [start, start+PAGE). The "more" button removes itself and calls this
     * again from end. For example, 75 rows show as 30, then 30, then 15. The cap note appears only
     * after the last batch of a 500-row result.
     */
    static void showCards(MainActivity a, LinearLayout list, List<JSONObject> rows, int start) {
        int end = Math.min(rows.size(), start + PAGE);
        for (int i = start; i < end; i++) card(a, list, rows.get(i));
        if (end < rows.size()) {
            final TextView[] moreButton = new TextView[1];
            moreButton[0] = Ui.button(list, "عرض المزيد (" + (rows.size() - end) + " عملية أخرى)",
                    () -> { list.removeView(moreButton[0]); showCards(a, list, rows, end); });
        } else if (rows.size() == 500) {
            Ui.label(list, "تظهر آخر 500 عملية؛ ضيّق البحث لرؤية غيرها.");
        }
    }

    /**
     * Adds thousands commas to the whole part and drops trailing zeros. For example, "-1234567.50"
     * becomes "-1,234,567.5". Input that does not parse is returned unchanged, and zero at any
     * scale becomes "0".
     */
    static String grouped(String plain) {
        final BigDecimal value;
        try { value = new BigDecimal(plain.trim()); } catch (RuntimeException e) { return plain; }
        String normalized = value.signum() == 0
                ? "0" : value.stripTrailingZeros().toPlainString();
        boolean negative = normalized.startsWith("-");
        if (negative) normalized = normalized.substring(1);
        int dot = normalized.indexOf('.');
        String whole = dot < 0 ? normalized : normalized.substring(0, dot);
        String fraction = dot < 0 ? "" : normalized.substring(dot);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A comma goes before position i when the count of digits left from i is a multiple of
            // 3. For "1234567", that is at i=1 and i=4.
            if (i > 0 && (whole.length() - i) % 3 == 0) out.append(',');
            out.append(whole.charAt(i));
        }
        return (negative ? "-" : "") + out + fraction;
    }

    /**
     * Gives the quantity a bold navy face at 19sp on a yellow rounded background, so it stands out
     * from the other values.
     */
    private static void highlightQuantity(TextView view) {
        Context context = view.getContext();
        view.setTextColor(Ui.NAVY);
        view.setTextSize(19);
        view.setTypeface(Ui.font(context, true));
        view.setBackground(Ui.bg(context, QUANTITY_YELLOW, 8));
        view.setPadding(Ui.dp(context, 4), Ui.dp(context, 2),
                Ui.dp(context, 4), Ui.dp(context, 2));
    }

    /** Highlights the transferred amount in the reply when it equals the sent quantity. */
    private static void highlightReceiptAmount(TextView view, String sentQuantity) {
        Matcher matcher = SENT_AMOUNT.matcher(view.getText());
        if (!matcher.find()) return;
        // start(1) is -1 when the first alternative did not take part, so the amount is in group
        // 2. Only the first match in the text is checked.
        int group = matcher.start(1) >= 0 ? 1 : 2;
        // A null from ReplyParser.amount on either side means no highlight. compareTo ignores
        // scale, so 500 and 500.00 count as equal.
        BigDecimal transferred = ReplyParser.amount(ReplyParser.normalize(matcher.group(group)));
        BigDecimal sent = ReplyParser.amount(sentQuantity);
        if (transferred == null || sent == null
                || transferred.compareTo(sent) != 0) return;
        android.text.SpannableString text =
                new android.text.SpannableString(view.getText());
        // The span offsets come from the matcher that ran on this same text, so they fall on
        // exactly the captured amount.
        int start = matcher.start(group), end = matcher.end(group);
        text.setSpan(new android.text.style.BackgroundColorSpan(QUANTITY_YELLOW),
                start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new android.text.style.ForegroundColorSpan(Ui.NAVY),
                start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
    }

    /**
     * Builds one card: customer and payment badge, phone and code, service, a four-column
     * time/date/price/quantity strip, the status and reply, and detail and repeat buttons.
     */
    private static void card(MainActivity a, LinearLayout list, JSONObject e){
        LinearLayout c=Ui.card(list,"");
        c.setPadding(Ui.dp(a,12),Ui.dp(a,8),Ui.dp(a,12),Ui.dp(a,10));
        LinearLayout top=Ui.row(c);
        String customer=text(e,"name");
        TextView n=Ui.text(a,customer.isEmpty()?"زبون عام":customer,14,Ui.NAVY);
        n.setTypeface(Ui.font(a,true)); top.addView(n,new LinearLayout.LayoutParams(0,-2,1));
        // The badge shows debt only when iscash is exactly "n". NULL or any other value shows
        // cash, as in where and totals.
        boolean debt="n".equals(e.optString("iscash"));
        TextView badge=Ui.text(a,debt?"دين":"نقدي",13,debt?ShopTools.RED:Ui.TEAL);
        badge.setTypeface(Ui.font(a,true));
        top.addView(badge,new LinearLayout.LayoutParams(-2,-2));
        String code=text(e,"code");
        TextView num=Ui.text(a,text(e,"phone")+(code.isEmpty()?"":"  · كود "+code),16,Ui.NAVY);
        num.setTypeface(Ui.font(a,true)); num.setPadding(0,Ui.dp(a,2),0,0); c.addView(num);
        TextView svc=Ui.text(a,text(e,"service"),12,Ui.MUTED);
        svc.setPadding(0,0,0,Ui.dp(a,4)); svc.setTextDirection(View.TEXT_DIRECTION_ANY_RTL); c.addView(svc);
        String[] cols={"الوقت","التاريخ","المبلغ","الرصيد"}; String[] vals={e.optString("time"),ltr(e.optString("date")),e.optString("price"),MainActivity.qtyText(e.optString("qty"))};
        LinearLayout meta=Ui.row(c); LinearLayout mvals=Ui.row(c);
        meta.setBackground(Ui.bg(a,Ui.TEAL,6));
        // The quantity column (i==3) is weighted 1.2. Price and quantity (i>=2) go through grouped
        // and use the larger teal text.
        for(int i=0;i<4;i++){float weight=(i==3)?1.2f:1f;
            TextView ml=Ui.text(a,cols[i],11,0xFFFFFFFF); ml.setGravity(Gravity.CENTER);
            meta.addView(ml,new LinearLayout.LayoutParams(0,-2,weight));
            boolean quantity=i==3, money=i>=2;
            String shown=money?grouped(vals[i]):vals[i];
            TextView mv=Ui.text(a,shown,money?16:13,money?Ui.TEAL:Ui.NAVY);
            mv.setTypeface(Ui.font(a,true)); mv.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0,-2,weight);
            if (quantity) {
                highlightQuantity(mv);
                cell.topMargin = Ui.dp(a, 3);
                cell.bottomMargin = Ui.dp(a, 3);
            }
            mvals.addView(mv,cell);}
        // A missing result defaults to -1, which shows as "needs review". 0 is styled by
        // ShopTools, 1 is green and anything else is amber.
        int r=e.optInt("result",-1);
        String response=text(e, "response");
        TextView rt=Ui.text(a,status(r)+(response.isEmpty()?"":"\n"+response),
                16,Ui.NAVY);
        rt.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        if (r == 0) {
            ShopTools.showFailedStatus(rt);
        } else {
            rt.setTextColor(r==1?0xff24661e:ShopTools.AMBER);
            rt.setBackground(Ui.bg(a,r==1?0xffe2f4d6:0xffffF3d6,8));
            rt.setPadding(Ui.dp(a,8),Ui.dp(a,6),Ui.dp(a,8),Ui.dp(a,6));
            // The receipt amount is highlighted only on successful operations, and only when it
            // equals the stored qty.
            if (r == 1) highlightReceiptAmount(rt, e.optString("qty"));
        }
        rt.setMaxLines(5);
        rt.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams reply=new LinearLayout.LayoutParams(-1,-2); reply.topMargin=Ui.dp(a,4); c.addView(rt,reply);
        LinearLayout ops=Ui.row(c);
        Ui.action(ops,"تفاصيل العملية",SOFT,Ui.TEAL,38,()->details(a,e)).setTextSize(13);
        Ui.action(ops,"إعادة التحويل",SOFT,Ui.TEAL, 38,()->repeat(a,e)).setTextSize(13);
    }

    /**
     * isNull is true for both a missing field and a JSON null, so either one yields an empty
     * string.
     */
    private static String text(JSONObject value,String field){
        return value.isNull(field)?"":value.optString(field);
    }

    /**
     * Opens a dialog seeded from f. Dates are edited in local arrays, and f changes only when the
     * confirm action passes validation. Confirming writes every field back and then runs refresh.
     */
    private static void search(MainActivity a, Filter f, Runnable refresh){
        LinearLayout b=Ui.column(a);
        EditText n=Ui.words(b,"البحث في الاسم",f.name),p=Ui.input(b,"البحث في الرقم",f.phone,InputType.TYPE_CLASS_PHONE),cd=Ui.words(b,"البحث في الكود",f.code);
        n.setHint("اسم الزبون");p.setHint("الرقم أو جزء منه");cd.setHint("الكود أو جزء منه");
        // Spinner index 0 means all services and index i+1 is services[i]. The selection stays 0
        // when f.service matches no profile.
        List<JSONObject> services=a.db.profiles();String[] sd=new String[services.size()+1];sd[0]="كل الخدمات";int selected=0;
        for(int i=0;i<services.size();i++){sd[i+1]=services.get(i).optString("name");if(services.get(i).optLong("id")==f.service)selected=i+1;}
        Spinner sv=Ui.spinner(b,"الخدمة",sd,selected);
        final String[] fd={f.from},td={f.to};LinearLayout dr=Ui.row(b);
        final TextView[] fb=new TextView[1],tb=new TextView[1];
        fb[0]=Ui.action(dr,dateLabel("من",fd[0]),SOFT,Ui.NAVY,46,()->pickDate(a,fd,fb[0],"من"));
        tb[0]=Ui.action(dr,dateLabel("إلى",td[0]),SOFT,Ui.NAVY,46,()->pickDate(a,td,tb[0],"إلى"));
        // Held in an array so the quick-date lambdas can call it. It rewrites both date buttons
        // from fd and td.
        LinearLayout quick=Ui.row(b); Runnable[] refreshLabels={()->{fb[0].setText(dateLabel("من",fd[0]));tb[0].setText(dateLabel("إلى",td[0]));}};
        Ui.action(quick,"اليوم",SOFT,Ui.TEAL,38,()-> {
            fd[0] = td[0] = DataStore.date();
            refreshLabels[0].run();
        }).setTextSize(13);
        Ui.action(quick,"أمس",SOFT,Ui.TEAL,38,()-> {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            fd[0] = td[0] = day(yesterday); refreshLabels[0].run();
        }).setTextSize(13);
        Ui.action(quick,"كل التواريخ",SOFT,Ui.TEAL,38,()-> {fd[0]=td[0]="";refreshLabels[0].run();}).setTextSize(13);
        LinearLayout tr=Ui.row(b);CheckBox cash=Ui.box(tr,"النقدية",f.cash),debt=Ui.box(tr,"الديون",f.debt);
        lastSearchDialog = Ui.dialog(a,"خيارات البحث",b,"عرض النتائج",()->{
            // Plain string comparison, which orders yyyy-mm-dd dates correctly. An empty bound
            // skips the check.
            if(!fd[0].isEmpty()&&!td[0].isEmpty()&&fd[0].compareTo(td[0])>0)
                throw new IllegalArgumentException("تاريخ «من» بعد تاريخ «إلى»");
            if(!cash.isChecked()&&!debt.isChecked())
                throw new IllegalArgumentException("اختر «النقدية» أو «الديون» أو كليهما");
            f.name=Ui.value(n);
            // Editing the phone or code text turns off exact matching. Nothing in this dialog
            // turns it back on.
            if (!f.phone.equals(Ui.value(p))
                    || !f.code.equals(Ui.value(cd))) f.exactRecipient = false;
            f.phone=Ui.value(p);f.code=Ui.value(cd);f.service=sv.getSelectedItemPosition()<=0?0:services.get(sv.getSelectedItemPosition()-1).optLong("id");
            f.from=fd[0];f.to=td[0];f.cash=cash.isChecked();f.debt=debt.isChecked();refresh.run();
        });
    }

    /** Date controls stay explicit when empty instead of silently becoming today. */
    static String dateLabel(String prefix,String value){
        return prefix+": "+(value.isEmpty()?"—":ltr(value));
    }

    /**
     * Calendar.MONTH is zero-based, hence +1. The output is zero-padded, for example year 5, month
     * index 0, day 9 gives "0005-01-09".
     */
    private static String day(Calendar value){
        return String.format(java.util.Locale.US,"%04d-%02d-%02d",value.get(Calendar.YEAR),
                value.get(Calendar.MONTH)+1,value.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Opens the picker on the stored yyyy-mm-dd date, or on today when the value is empty or fails
     * to parse. The chosen date is written into value[0], the search dialog's own array, and the
     * button label is updated.
     */
    private static void pickDate(MainActivity a,String[] value,TextView button,String prefix){
        Calendar cal=Calendar.getInstance();
        if(!value[0].isEmpty())try{String[] p=value[0].split("-");cal.set(Integer.parseInt(p[0]),Integer.parseInt(p[1])-1,Integer.parseInt(p[2]));}catch(RuntimeException ignored){}
        lastDatePicker = new DatePickerDialog(a,(p,y,m,d)->{Calendar chosen=Calendar.getInstance();chosen.set(y,m,d);value[0]=day(chosen);button.setText(dateLabel(prefix,value[0]));},cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
        Ui.showPicker(lastDatePicker);
    }

    /**
     * Any code other than 1 or 0, including the -1 default, reads as needing review of the company
     * reply.
     */
    public static String status(int code) {
        return code == 1 ? "ناجحة" : code == 0 ? "غير ناجحة" : "تحتاج مراجعة رد الشركة";
    }

    /** Opens the details of the latest operation. */
    public static void last(MainActivity a) {
        last(a, 0);
    }

    /** Opens the details of the latest operation, limited to one service when profileId is positive. */
    public static void last(MainActivity a, long profileId) {
        Session.requirePermission(a.db, "showevnet");
        JSONObject e = profileId > 0
                ? a.db.one("SELECT e.*,p.name service,m.name,o.command_quantity FROM event e LEFT JOIN profile p ON p.id=e.profilename LEFT JOIN main m ON m.id=e.callid LEFT JOIN operation_meta o ON o.event_id=e.id WHERE e.profilename=? AND e.is_show=1 ORDER BY e.id DESC LIMIT 1", String.valueOf(profileId))
                : a.db.one("SELECT e.*,p.name service,m.name,o.command_quantity FROM event e LEFT JOIN profile p ON p.id=e.profilename LEFT JOIN main m ON m.id=e.callid LEFT JOIN operation_meta o ON o.event_id=e.id WHERE e.is_show=1 ORDER BY e.id DESC LIMIT 1");
        // A result object without "id" means no matching row, so a message is shown instead of
        // details.
        if (!e.has("id")) {
            Ui.message(a, "السجل", profileId > 0
                    ? "لا توجد عمليات لهذه الخدمة بعد"
                    : "لا توجد عمليات بعد");
            return;
        }
        details(a, e);
    }

    /** Opens the transfer page prefilled from a stored operation, with the price recalculated. */
    public static void repeat(MainActivity a, JSONObject e) {
        JSONObject profile = a.db.profile(e.optLong("profilename"));
        // Repeating needs the operation's service profile. Without it the call throws before any
        // page opens.
        if (!profile.has("id")) {
            throw new IllegalStateException("الخدمة المستخدمة في هذه العملية غير موجودة");
        }
        TransferDraft draft = TransferDraft.repeat(e, profile);
        // Wholesale profiles are priced through WholesalePricing, which also takes the code.
        // Others are priced through the customer price. Either way the price comes from the
        // current data, not from the stored price.
        draft.price = Numbers.text(MainActivity.wholesale(profile)
                ? WholesalePricing.price(a.db, profile, draft.quantity,
                draft.customerId, draft.code)
                : a.db.customerPrice(profile, draft.quantity, draft.customerId));
        a.transferPage(draft);
    }

    /**
     * Builds and returns a details dialog. Edit and delete appear only with the "deleteevent"
     * permission, while repeat, statement and share are always shown.
     */
    public static AlertDialog details(MainActivity a, JSONObject e) {
        Session.requirePermission(a.db, "showevnet");
        LinearLayout box = Ui.column(a);
        String customer = text(e, "name");
        if (!customer.isEmpty()) {
            Ui.label(box, "الزبون · " + customer);
        }
        Ui.label(box, e.optString("service") + "\n" + e.optString("phone") + "  " + e.optString("code"));
        String quantity = e.optString("qty");
        TextView qtyView = Ui.text(a, "الكمية: " + grouped(MainActivity.qtyText(quantity)), 19, Ui.NAVY);
        highlightQuantity(qtyView);
        box.addView(qtyView, new LinearLayout.LayoutParams(-2, -2));
        Ui.label(box, "السعر: " + e.optString("price") + "\n" + e.optString("date") + " " + e.optString("time"));
        String response = text(e, "response");
        boolean failed = e.optInt("result", -1) == 0;
        String responseText = response.isEmpty() ? "" : "رد الشركة\n" + response;
        // A failed operation always shows a failure line, even with no reply. Other operations
        // show the reply only when one exists.
        String note = failed ? (response.isEmpty() ? "عملية غير ناجحة"
                : "عملية غير ناجحة\n" + responseText) : responseText;
        TextView responseLabel = Ui.label(box, note);
        responseLabel.setTextSize(16);
        responseLabel.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        // Nothing to show, so the label is hidden instead of leaving an empty gap.
        if (note.isEmpty()) responseLabel.setVisibility(View.GONE);
        if (failed) ShopTools.showFailedStatus(responseLabel);
        if (e.optInt("result", -1) == 1) {
            highlightReceiptAmount(responseLabel, quantity);
        }
        responseLabel.setTextIsSelectable(true);
        // The route line is added only when TransferEngine returns a non-empty value for this
        // operation id.
        String recipientRoute = TransferEngine.routeOf(a, e.optLong("id"));
        if (!recipientRoute.isEmpty()) {
            TextView routeView = Ui.label(box,
                    "الإرسال: " + recipientRoute);
            routeView.setTextSize(11);
            routeView.setTextIsSelectable(true);
        }
        final AlertDialog[] dialog = new AlertDialog[1];
        Ui.button(box, "إعادة التحويل", true, () -> {
            repeat(a, e);
            if (dialog[0] != null) dialog[0].dismiss();
        });
        // Opens the wholesale statement or the normal statement, depending on whether the
        // operation's profile is wholesale.
        Ui.button(box, "سجل الزبون", () -> a.customerPage(MainActivity.wholesale(
                a.db.profile(e.optLong("profilename")))
                ? "wholesaleStatement" : "statement", e.optLong("callid")));
        Ui.button(box, "مشاركة الإيصال صورة", () -> Reports.shareReceipt(a, e));
        Ui.button(box, "مشاركة إيصال / PDF / طباعة", () -> Reports.export(a,
                "إيصال تحويل", Collections.singletonList(e)));
        if (Session.permitted(a.db, "deleteevent")) {
            Ui.button(box, "تعديل السجل", () -> edit(a, e));
            Ui.button(box, "حذف من السجل", () -> Ui.confirm(a, "حذف عملية",
                    "سيتم حذف هذه العملية محلياً فقط. لا يلغي ذلك أي تحويل نفّذته الشركة.",
                    () -> {
                        // The operation_meta row is removed before its event row, then the screen
                        // is rendered again. This deletes only local data.
                        a.db.sql("DELETE FROM operation_meta WHERE event_id=?",
                                e.optLong("id"));
                        a.db.delete("event", e.optLong("id"));
                        a.render();
                    }));
        }
        // Assigned after the buttons are built. The repeat button reads dialog[0] only when
        // clicked, so it can dismiss this dialog.
        dialog[0] = Ui.dialog(a, "تفاصيل التحويلة", box, "إغلاق", () -> {
        });
        return dialog[0];
    }

    /**
     * Opens a local edit form for price, notes, date, payment, status and customer. On save it
     * updates the event and adds an audit_log row.
     */
    private static void edit(MainActivity a, JSONObject e) {
        LinearLayout b = Ui.column(a);
        EditText price = Ui.number(b, "السعر", e.optString("price"));
        EditText notes = Ui.words(b, "ملاحظات", e.optString("notes"));
        EditText date = Ui.words(b, "التاريخ", e.optString("date"));
        CheckBox debt = Ui.check(b, "بالدين", "n".equals(e.optString("iscash")));
        Spinner status = Ui.spinner(b, "حالة العملية", new String[]{
                "تحتاج مراجعة", "ناجحة", "غير ناجحة"},
                e.optInt("result") == 1 ? 1 : e.optInt("result") == 0 ? 2 : 0);
        List<JSONObject> mains = a.db.rows("SELECT id,name FROM main ORDER BY name");
        String[] names = new String[mains.size()];
        int[] selected = {0};
        for (int i = 0; i < names.length; i++) {
            names[i] = mains.get(i).optString("name");
            if (mains.get(i).optLong("id") == e.optLong("callid")) selected[0] = i;
        }
        Spinner account = Ui.spinner(b, "إسناد العملية إلى زبون", names, selected[0]);
        Ui.dialog(a, "تعديل محلي للسجل", b, "حفظ", () -> {
            // Turns the spinner position back into a stored result code: position 0 is -1, 1 is 1
            // and 2 is 0.
            int result = new int[]{-1, 1, 0}[status.getSelectedItemPosition()];
            // When the new price equals the stored price, the stored gain is kept. Otherwise gain
            // is recalculated with Pricing.profit from qty, the new price and the profile's
            // buy_qty and buy_price.
            a.db.update("event", e.optLong("id"), DataStore.object("price",
                    Numbers.text(Numbers.nonnegative(Ui.value(price))), "gain",
                    Numbers.nonnegative(Ui.value(price)).compareTo(DataStore.sum(e, "price")) == 0
                            ? Numbers.text(DataStore.sum(e, "gain"))
                            : Numbers.text(Pricing.profit(Numbers.positive(e.optString("qty")),
                                    Numbers.nonnegative(Ui.value(price)),
                                    Numbers.positive(a.db.profile(e.optLong("profilename"))
                                            .optString("buy_qty")),
                                    Numbers.decimal(a.db.profile(e.optLong("profilename"))
                                            .optString("buy_price")))),
                    "notes", Ui.value(notes), "date", AccountsScreen.validDate(date),
                    "iscash", debt.isChecked() ? "n" : "y", "result", result,
                    "callid", mains.get(account.getSelectedItemPosition()).optLong("id")));
            a.db.insert("audit_log", DataStore.object("action", "edit_event",
                    "record_id", e.optLong("id"), "created_at", System.currentTimeMillis()));
            a.render();
        });
    }
}
