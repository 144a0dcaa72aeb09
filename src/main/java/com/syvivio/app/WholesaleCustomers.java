/*
 * Drives customer search and suggestions for the selected wholesale profile. It provides an inline
 * search card, phone and code autocomplete, an account-picker dialog and a per-customer action
 * sheet. service(id) switches the profile, clears the search and calls reload(), which refreshes
 * the card and either installs or drops the suggestion adapters. Typing in the search resets
 * paging to FIRST and reruns load(). Tapping a result opens actions(), whose buttons dismiss the
 * sheet before handing the customer to MainActivity. The nested Fit rescales that sheet's text and
 * button heights when the visible window bottom rises well above the screen bottom.
 */
package com.syvivio.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class WholesaleCustomers {
    /**
     * Page size before "show more". load() asks for one row more than the limit so it can tell
     * whether a further page exists.
     */
    static final int FIRST = 5;
    private static final int SOFT_TOOL = Color.rgb(0xE7, 0xF4, 0xF5);
    private final MainActivity activity;
    private final AutoCompleteTextView phone;
    private final AutoCompleteTextView code;
    private final LinearLayout topResults;
    private final LinearLayout results;
    private final EditText search;
    /**
     * Id of the selected service profile. A value of 0 means none, and then load() and reload()
     * produce no results or suggestions.
     */
    private long profile;
    /**
     * Rows currently shown in the card. It grows by 20 per "show more" and goes back to FIRST on
     * each new search text or profile.
     */
    private int limit = FIRST;

    /**
     * Builds a search row under keyParent and an add-customer tool, shown only with the "editname"
     * permission. It also adds a white card below the row that stays hidden until the search has
     * text. The add tool reads profile, phone and code when tapped, so the new customer is
     * prefilled with whatever is current at that moment.
     */
    WholesaleCustomers(MainActivity a, LinearLayout keyParent,
            AutoCompleteTextView p, AutoCompleteTextView c) {
        activity = a;
        phone = p;
        code = c;
        LinearLayout row = Ui.row(keyParent);
        row.setGravity(Gravity.CENTER_VERTICAL);
        search = Ui.field(row, "🔍 ابحث عن زبون بالاسم أو الكود", "", InputType.TYPE_CLASS_TEXT, 15);
        search.setContentDescription("بحث زبائن الخدمة");
        if (Session.permitted(a.db, "editname")) {
            Ui.tool(row, "＋ زبون", "إضافة زبون", () -> edit(DataStore.object("phonecall", profile,
                    "phone", Ui.value(p), "code", Ui.value(c))));
        }
        topResults = Ui.column(a);
        topResults.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 4));
        topResults.setBackground(Ui.bg(a, Color.WHITE, 16));
        topResults.setVisibility(View.GONE);
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(-1, -2);
        topParams.setMargins(Ui.dp(a, 4), 0, Ui.dp(a, 4), Ui.dp(a, 4));
        keyParent.addView(topResults, topParams);
        results = Ui.column(a);
        topResults.addView(results);
        // Each text change restarts paging, so a narrowed query does not inherit a page enlarged
        // by an earlier "show more".
        Ui.changes(search, () -> {
            limit = FIRST;
            load();
        });
    }

    /**
     * Selecting the same id again does nothing, so a re-selection keeps the typed search. A new id
     * resets paging and any search text, then rebuilds results and suggestions.
     */
    void service(long id) {
        if (id == profile) return;
        profile = id;
        limit = FIRST;
        if (!Ui.value(search).isEmpty()) search.setText("");
        reload();
    }

    void clearSearch() {
        if (search != null && !Ui.value(search).isEmpty()) search.setText("");
    }

    void reload() {
        // With no profile selected there is nothing to search or suggest, so an earlier profile's
        // suggestions are dropped.
        if (profile == 0) { phone.setAdapter(null); code.setAdapter(null); return; }
        load();
        // Suggestions appear only when the "show_old_suggestions" setting is on (default true) and
        // the user holds "showevnet". Otherwise both adapters are removed below.
        boolean show = activity.db.enabled("show_old_suggestions", true)
                && Session.permitted(activity.db, "showevnet");
        if (show) {
            suggest(phone, "phone");
            suggest(code, "code");
            return;
        }
        phone.setAdapter(null); code.setAdapter(null);
    }

    /**
     * Fills one field's dropdown with distinct values of col from this profile's visible main rows
     * (excluding the general-customer name) and from its visible events. Events are skipped when
     * their call belongs to a hidden main row, and values matching a hidden main row of the
     * profile are dropped. Main values count as latest 0 and event values as their highest event
     * id, so after MAX per value the most recently used come first, then the rest alphabetically.
     * For example, a value seen in a main row and in events 12 and 40 sorts with latest 40. col is
     * spliced into the SQL and is only ever "phone" or "code" here.
     */
    private void suggest(AutoCompleteTextView field, String col) {
        String hidden = "phone".equals(col)
                ? " AND value NOT IN (SELECT phone FROM hidden_suggestions)" : "";
        List<JSONObject> rows = activity.db.rows(
                "SELECT value, MAX(latest) latest FROM ("
                        + "SELECT m." + col + " value, 0 latest FROM main m WHERE m.phonecall=? "
                        + "AND m.is_show=1 AND m.name<>'زبون عام' "
                        + "UNION ALL "
                        + "SELECT g.value, g.latest FROM ("
                        + "SELECT e." + col + " value, MAX(e.id) latest FROM event e "
                        + "WHERE e.profilename=? AND e." + col + "<>'' AND e.is_show=1 "
                        + "AND (e.callid IS NULL OR e.callid NOT IN (SELECT id FROM main WHERE is_show=0 AND id IS NOT NULL)) "
                        + "GROUP BY e." + col + ") g "
                        + "WHERE NOT EXISTS (SELECT 1 FROM main hidden WHERE hidden.is_show=0 "
                        + "AND hidden.phonecall=? AND hidden." + col + "=g.value)) "
                        + "WHERE value<>''" + hidden + " GROUP BY value ORDER BY latest DESC, value",
                Long.toString(profile), Long.toString(profile), Long.toString(profile));
        List<String> values = new ArrayList<>();
        for (JSONObject row : rows) values.add(row.optString("value"));
        field.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, values));
        // The dropdown opens after three typed characters. Choosing an item makes the activity
        // resolve the recipient.
        field.setThreshold(3);
        field.setOnItemClickListener((parent, view, position, id) ->
                activity.resolveWholesaleRecipient(false));
    }

    /**
     * Shows a dialog listing at most 30 customers matching a filter; tapping one dismisses the
     * dialog and assigns that account. The 31-row query only detects overflow: with 31 back, 30
     * are listed plus a hint to narrow the search. An empty result shows a no-match label instead.
     */
    void pickAccount() {
        LinearLayout layout = Ui.column(activity);
        EditText filter = Ui.words(layout,
                "بحث بالاسم أو الرقم أو الكود", "");
        LinearLayout body = Ui.column(activity);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, Ui.dp(activity, 280)));
        // A one-element holder, as in actions(); the account buttons that load adds dismiss the
        // dialog through it.
        final AlertDialog[] dialog = new AlertDialog[1];
        dialog[0] = new Ui.Dialog(activity).setTitle("حسابات الخدمة")
                .setView(layout)
                .setNeutralButton("إدارة الأسماء", (d, w) ->
                        activity.open("customers"))
                .setNegativeButton("إغلاق", null).create();
        // Rebuilds the list from scratch on every filter change. It runs once before show() so the
        // dialog opens already filled.
        Runnable load = () -> {
            body.removeAllViews();
            List<JSONObject> rows = activity.db.wholesaleCustomers(
                    profile, Ui.value(filter), 31);
            for (int i = 0; i < Math.min(30, rows.size()); i++) {
                JSONObject row = rows.get(i);
                Ui.button(body, label(row), () -> {
                    dialog[0].dismiss();
                    activity.assignWholesaleAccount(row);
                });
            }
            if (rows.size() > 30) Ui.label(body,
                    "أدخل الاسم أو الرقم لتضييق النتائج");
            if (rows.isEmpty()) Ui.label(body, "لا يوجد زبون مطابق");
        };
        Ui.changes(filter, load);
        load.run();
        dialog[0].show();
    }

    /**
     * The keyboard request is posted so it runs after the focus change is processed. The method
     * then climbs to the nearest ScrollView ancestor and, if there is one, scrolls it to the top
     * at once. After 350 ms it scrolls to the top again, but only if the search still has focus.
     */
    void focusSearch() {
        search.requestFocus();
        search.post(() -> ((InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE)).showSoftInput(
                search, InputMethodManager.SHOW_IMPLICIT));
        ViewParent parent = search.getParent();
        while (parent != null && !(parent instanceof ScrollView))
            parent = parent.getParent();
        if (parent == null) return;
        ScrollView scroll = (ScrollView) parent;
        scroll.post(() -> scroll.scrollTo(0, 0));
        scroll.postDelayed(() -> {
            if (search.hasFocus()) scroll.smoothScrollTo(0, 0);
        }, 350);
    }

    /**
     * The card is visible whenever the search has text; with text but profile 0 it stays visible
     * and empty. Example with limit 5: six rows are requested, and if six come back, five are
     * shown plus "show more". Tapping that raises the limit to 25 and reruns the query.
     */
    private void load() {
        results.removeAllViews();
        boolean filtering = !Ui.value(search).isEmpty();
        topResults.setVisibility(filtering ? View.VISIBLE : View.GONE);
        if (profile == 0 || !filtering) return;
        List<JSONObject> rows = activity.db.wholesaleCustomers(
                profile, Ui.value(search), limit + 1);
        if (rows.isEmpty()) Ui.label(results, "لا يوجد زبون مطابق");
        for (int i = 0; i < Math.min(limit, rows.size()); i++) results.addView(customerRow(rows.get(i)));
        if (rows.size() > limit) Ui.button(results, "عرض المزيد", () -> {
            limit += 20;
            load();
        });
    }

    /**
     * JSONObject.isNull is true for a missing key as well as for JSON null. Both give "" rather
     * than the "null" text that optString returns for JSON null.
     */
    static String value(JSONObject row, String key) {
        return row.isNull(key) ? "" : row.optString(key);
    }

    /**
     * Returns the single phone number used in successful, visible events for this profile and item
     * code whose call row is also visible. Phones in hidden_suggestions are excluded, as are
     * phones or codes matching a hidden main row. Each phone is normalised, and only ten digits
     * starting with 0 count. Two rows normalising to the same number yield that number, a second
     * distinct valid number yields "", and no valid number also yields "".
     */
    String recalledPhone(String itemCode) {
        String found = "";
        for (JSONObject row : activity.db.rows("SELECT DISTINCT e.phone FROM event e "
                + "JOIN main m ON m.id=e.callid "
                + "WHERE e.profilename=? AND e.code=? "
                + "AND e.result=1 AND e.is_show=1 AND m.is_show=1 AND e.phone<>'' "
                + "AND e.phone NOT IN (SELECT phone FROM hidden_suggestions) "
                + "AND NOT EXISTS (SELECT 1 FROM main hidden WHERE hidden.phonecall=e.profilename "
                + "AND hidden.is_show=0 AND (hidden.code=e.code OR hidden.phone=e.phone))",
                Long.toString(profile), itemCode)) {
            String number = Numbers.phone(value(row, "phone"));
            if (!number.matches("0[0-9]{9}"))
                continue;
            if (!found.isEmpty() && !found.equals(number))
                return "";
            found = number;
        }
        return found;
    }

    /**
     * Builds one result row: a teal circle with the name's first character, the name ellipsized
     * into the remaining width, then a muted subtitle. Tapping the row opens the action sheet.
     */
    private View customerRow(JSONObject row) {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(Ui.dp(activity, 6), Ui.dp(activity, 8), Ui.dp(activity, 6), Ui.dp(activity, 8));
        item.setBackground(Ui.ripple(activity, Ui.bg(activity, Color.rgb(246, 250, 250), 12)));
        String name = row.optString("name");
        // substring(0, 1) takes the first UTF-16 unit. An empty name shows a question mark
        // instead.
        TextView initial = Ui.text(activity, name.isEmpty() ? "؟" : name.substring(0, 1), 16, Color.WHITE);
        initial.setGravity(Gravity.CENTER);
        initial.setTypeface(Ui.font(activity, true));
        android.graphics.drawable.GradientDrawable round = new android.graphics.drawable.GradientDrawable();
        round.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        round.setColor(Ui.TEAL);
        initial.setBackground(round);
        item.addView(initial, new LinearLayout.LayoutParams(Ui.dp(activity, 36), Ui.dp(activity, 36)));
        TextView nameView = Ui.text(activity, name, 15, Ui.NAVY);
        nameView.setTypeface(Ui.font(activity, true));
        nameView.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 6), 0);
        nameView.setSingleLine();
        nameView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        item.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
        // The subtitle is the code when there is one; otherwise it is the phone, which may itself
        // be empty.
        String subtitle = value(row, value(row, "code").isEmpty() ? "phone" : "code");
        item.addView(Ui.text(activity, subtitle, 14, Ui.MUTED),
                new LinearLayout.LayoutParams(-2, -2));
        item.setContentDescription(label(row));
        item.setOnClickListener(view -> actions(row));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, Ui.dp(activity, 2), 0, Ui.dp(activity, 2));
        item.setLayoutParams(params);
        return item;
    }

    /**
     * Appends " · code" and " · phone" only when present. For example, name A with no code and
     * phone P gives "A · P".
     */
    private static String label(JSONObject row) {
        String text = row.optString("name");
        if (!value(row, "code").isEmpty()) text += " · " + value(row, "code");
        if (!value(row, "phone").isEmpty()) text += " · " + value(row, "phone");
        return text;
    }

    /**
     * Opens a top-anchored sheet for transferring a balance to this customer, plus extra tools.
     * Screens under 640 dp tall count as compact. There the transfer button sits beside the
     * quantity and price fields, and the history button becomes the first, short-labelled tool. On
     * taller screens transfer gets its own row, with history beside it when permitted.
     */
    private void actions(JSONObject row) {
        long id = row.optLong("id");
        boolean compact = activity.getResources().getConfiguration().screenHeightDp < 640;
        LinearLayout root = Ui.column(activity);
        root.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10),
                Ui.dp(activity, 14), Ui.dp(activity, 8));
        LinearLayout header = Ui.row(root);
        header.setGravity(Gravity.CENTER);
        Fit fit = new Fit(activity);
        TextView customerName = Ui.text(activity, row.optString("name"), 18, Ui.NAVY);
        fit.text(customerName, 18);
        customerName.setTypeface(Ui.font(activity, true));
        customerName.setSingleLine();
        customerName.setEllipsize(android.text.TextUtils.TruncateAt.END);
        header.addView(customerName, new LinearLayout.LayoutParams(-2, -2));
        if (!value(row, "code").isEmpty()) {
            header.addView(Ui.text(activity, "  ·  ", 16, Ui.MUTED));
            TextView code = Ui.text(activity, value(row, "code"), 18, Ui.TEAL);
            code.setTypeface(Ui.font(activity, true));
            fit.text(code, 18);
            header.addView(code);
        }
        if (!value(row, "phone").isEmpty()) {
            TextView phone = Ui.text(activity, value(row, "phone"), 13, Ui.MUTED);
            phone.setGravity(Gravity.CENTER);
            root.addView(phone);
        }
        LinearLayout values = Ui.row(root);
        // Quantity is prefilled from the main form. Price is prefilled only when that quantity is
        // empty, so at most one of the two starts filled.
        EditText qty = Ui.field(values, "الرصيد", activity.formQuantity(),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 18);
        EditText price = Ui.field(values, "السعر", activity.formQuantity().isEmpty()
                ? activity.formPrice() : "", InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL, 18);
        fit.box(qty, 46, 18); fit.box(price, 46, 18);
        LinearLayout options = Ui.row(root);
        CheckBox debt = Ui.box(options, "تحويل بالدين",
                activity.db.enabled("defualtpaid", false));
        CheckBox record = Ui.box(options, "تسجيل فقط", false);
        debt.setMinHeight(Ui.dp(activity, 38));
        record.setMinHeight(Ui.dp(activity, 38));
        fit.text(debt, 13); fit.text(record, 13);
        LinearLayout noteRow = Ui.row(root);
        EditText note = Ui.field(noteRow, "ملاحظات", "",
                InputType.TYPE_CLASS_TEXT, 15);
        ((LinearLayout.LayoutParams) note.getLayoutParams()).height = Ui.dp(activity, 44);
        // The notes row stays hidden until the note tool is tapped.
        noteRow.setVisibility(View.GONE);
        // One-element holder so lambdas built before the dialog exists can dismiss it. Every
        // action dismisses first, then hands off to the activity.
        final AlertDialog[] dialog = new AlertDialog[1];
        // Field values and box states are read at tap time, not when the sheet is built.
        final Runnable transfer = () -> {
            dialog[0].dismiss();
            activity.transferToCustomer(row, Ui.value(qty), Ui.value(price),
                    debt.isChecked(), record.isChecked(), Ui.value(note));
        };
        final boolean showTransfers = Session.permitted(activity.db, "showevnet");
        final Runnable viewTransfers = () -> {
            dialog[0].dismiss();
            activity.showWholesaleHistory(id, "", "");
        };
        if (compact) {
            TextView transferTop = Ui.action(values, "تحويل",
                    Ui.TEAL, Color.WHITE, 46, transfer);
            transferTop.setContentDescription("تحويل الرصيد");
            fit.box(transferTop, 46, 15);
        } else {
            LinearLayout primary = Ui.row(root);
            TextView transferFull = Ui.action(primary, "تحويل الرصيد",
                    Ui.TEAL, Color.WHITE, 46, transfer);
            fit.box(transferFull, 46, 14);
            if (showTransfers) fit.box(Ui.action(primary, "سجل تحويلات الزبون",
                    SOFT_TOOL, Ui.TEAL, 46, viewTransfers), 46, 13);
        }
        LinearLayout tools = Ui.row(root);
        List<TextView> toolButtons = new ArrayList<>();
        if (compact && showTransfers) toolButtons.add(Ui.action(tools,
                "السجل", SOFT_TOOL, Ui.TEAL, 36, viewTransfers));
        toolButtons.add(Ui.action(tools,
                compact ? "ملاحظة" : "＋ ملاحظة", SOFT_TOOL, Ui.TEAL, 36,
                () -> {
                    noteRow.setVisibility(View.VISIBLE);
                    note.requestFocus();
                }));
        // The statement tool needs the "showaccount" permission. It starts a new MainActivity on
        // the statement page with this customer and the current company.
        if (Session.permitted(activity.db, "showaccount")) toolButtons.add(Ui.action(tools,
                "كشف", SOFT_TOOL, Ui.TEAL, 36, () -> {
                    dialog[0].dismiss();
                    activity.startActivity(new Intent(activity, MainActivity.class)
                            .putExtra("page", "wholesaleStatement").putExtra("customer", id)
                            .putExtra("company", activity.currentCompany()));
                }));
        toolButtons.add(Ui.action(tools, "تعبئة",
                SOFT_TOOL, Ui.TEAL, 36, () -> {
                    dialog[0].dismiss();
                    activity.selectWholesaleCustomer(row);
                }));
        if (Session.permitted(activity.db, "editname"))
            toolButtons.add(Ui.action(tools, "تعديل", SOFT_TOOL, Ui.TEAL, 36, () -> {
                dialog[0].dismiss();
                edit(row);
            }));
        for (TextView button : toolButtons) {
            button.setSingleLine();
            fit.box(button, 36, 12);
        }
        // In compact mode with history allowed, index 0 is the history tool. Its short label gets
        // the full description here.
        if (compact && showTransfers) toolButtons.get(0).setContentDescription("سجل تحويلات الزبون");
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        scroll.setTag("syvivio:self-fit");
        dialog[0] = new Ui.Dialog(activity).setView(scroll).create();
        dialog[0].setCanceledOnTouchOutside(true);
        Window sheet = dialog[0].getWindow();
        if (sheet != null) {
            // Resize mode keeps the sheet above the keyboard, and the keyboard is requested open
            // on display.
            sheet.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            sheet.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL);
        }
        dialog[0].show(); qty.requestFocus();
        // Watching starts after show(), so keyboard-driven layouts of the shown window trigger
        // rescaling.
        if (sheet != null) fit.watch(sheet.getDecorView(), scroll, root);
    }

    /**
     * Opens the customer editor. When it reports back, suggestions and results are rebuilt and the
     * activity is told the id; a row without "id" gives 0.
     */
    private void edit(JSONObject row) {
        AccountsScreen.customer(activity, row, () -> {
            reload();
            activity.wholesaleAccountsChanged(row.optLong("id"));
        });
    }

    /**
     * Remembers each registered view with its base height in dp (0 meaning text only) and base
     * text size, so all can be reapplied when the scale changes. Scale stays within 0.80 to 1.40;
     * text uses it capped at 1.25, heights use it in full.
     */
    static final class Fit {
        private final Context context;
        private final List<Object[]> items = new ArrayList<>();
        private float scale = 1f;
        Fit(Context context) { this.context = context; }
        void box(TextView view, int heightDp, float sizeSp) {
            items.add(new Object[]{view, heightDp, sizeSp}); apply(view, heightDp, sizeSp);
        }
        void text(TextView view, float sizeSp) {
            items.add(new Object[]{view, 0, sizeSp}); apply(view, 0, sizeSp);
        }
        private void apply(TextView view, int heightDp, float sizeSp) {
            // At scale 1.4, an 18 sp box of height 46 gets 22.5 sp text and a height of 64 dp.
            view.setTextSize(sizeSp * Math.min(scale, 1.25f));
            if (heightDp > 0 && view.getLayoutParams() != null) {
                view.getLayoutParams().height = Ui.dp(context, Math.round(heightDp * scale));
                view.requestLayout();
            }
        }
        /**
         * On each layout of the window, acts only when the visible bottom is more than 150 dp
         * above the screen height and the content has been measured. The space left for content is
         * the visible bottom minus the window's top, minus the window's non-scroll height, minus a
         * 12 dp margin. The target scale is the current scale times available over content height,
         * clamped to 0.80–1.40. Example: scale 1, 500 px available, 625 px content gives 0.80.
         */
        void watch(View decor, ScrollView scroll, View content) {
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                Rect visible = new Rect();
                decor.getWindowVisibleDisplayFrame(visible);
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                if (screenHeight - visible.bottom <= Ui.dp(context, 150)) return;
                if (content.getHeight() == 0) return;
                int[] location = new int[2]; decor.getLocationOnScreen(location);
                int fixed = decor.getHeight() - scroll.getHeight();
                int available = visible.bottom - location[1] - fixed - Ui.dp(context, 12);
                float target = Math.max(.80f, Math.min(1.40f,
                        scale * available / content.getHeight()));
                // Changes under 0.04 are ignored so the relayout caused by reapplying does not
                // keep nudging the scale.
                if (Math.abs(target - scale) < .04f) return;
                scale = target;
                for (Object[] item : items)
                    apply((TextView) item[0], (Integer) item[1], (Float) item[2]);
            });
        }
    }
}
