package com.syvivio.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.ToneGenerator;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * True only when the profile id is zero and phone, quantity and code are all empty.
     */
    private static boolean blankDraft(TransferDraft draft) {
        return draft.profileId == 0L
                && draft.phone.isEmpty()
                && draft.quantity.isEmpty()
                && draft.code.isEmpty();
    }

    private String carrier = "syr";
    private long customerService;
    private long customerId;
    private boolean wholesaleMode;
    private boolean repeatMode;
    private boolean amountFromPrice;
    private boolean calculating;
    private boolean assignmentCancelled;
    private boolean wholesaleAccountPicked;
    private String repeatRecipient;
    private String repeatSession;
    private TextView retailRepeatTotal;
    DataStore db;
    private WholesaleCustomers wholesaleCustomers;
    private LinearLayout phoneRow;
    private EditText phone;
    private EditText customerCode;
    private EditText quantity;
    private EditText price;
    private TextView deliveredLine;
    private TextView historyLink;
    private LinearLayout infoRow;
    AlertDialog lastBandDialog;
    LinearLayout lastBandGrid;
    /**
     * -1 until suggestions are first loaded.
     */
    private long loadedSuggestionRevision = -1;

    void wholesaleAccountsChanged(long changedId) {
        // Only a change to the picked account reloads it; any other id, including 0, re-resolves
        // the recipient instead.
        if (changedId > 0L && customerId == changedId) {
            JSONObject account = db.one("SELECT * FROM main WHERE id=? AND phonecall=? AND is_show=1",
                    Long.toString(customerId), Long.toString(customerService));
            // Still shown for this service: select it again. Otherwise clear the pick and reprice.
            if (account.has("id")) {
                selectWholesaleCustomer(account);
                return;
            }
            // The picked account no longer exists for this service.
            wholesaleAccountPicked = false;
            customerId = 0L;
            refresh();
            reprice(amountFromPrice);
        } else {
            resolveWholesaleRecipient(false);
        }
    }

    private String selectedCompany() {
        String service = TransferEngine.company(selected().optLong("id"));
        // Falls back to the carrier when no company is mapped for the selected id.
        return service == null ? carrier : service;
    }

    String currentCompany() {
        // Never returns null.
        return carrier == null ? "" : carrier;
    }

    private void openWholesaleFormHistory() {
        // Phone and code are passed only when the profile value contains "p" or "c" respectively.
        String profile = selected().optString("value");
        showWholesaleHistory(0, profile.contains("p")
                ? Numbers.phone(Ui.value(phone)) : "", profile.contains("c")
                ? Numbers.latin(Ui.value(customerCode)) : "");
    }

    private void loadRetailSuggestions(AutoCompleteTextView target) {
        loadedSuggestionRevision = db.suggestionRevision;
        List<String> values = new ArrayList<>();
        Map<String, String> names = new HashMap<>();
        for (JSONObject row : db.suggestionRows()) {
            values.add(row.optString("phone"));
            names.put(row.optString("phone"), row.optString("name"));
        }
        // Captured before swapping adapters; re-filtering afterwards keeps an open drop-down
        // showing rows from the new list. A phone that appears twice is listed twice and keeps the
        // last name read.
        boolean showing = target.isPopupShowing();
        ArrayAdapter<String> adapter = suggestionAdapter(values, names);
        target.setAdapter(adapter);
        if (showing) adapter.getFilter().filter(target.getText().toString(), target);
    }

    private void suggestions() {
        // Suggestions are retail only and need an autocomplete field, the setting and the
        // permission.
        if (!wholesaleMode && this.phone instanceof AutoCompleteTextView && db.enabled("show_old_suggestions", true)
                && Session.permitted(db, "showevnet")) {
            AutoCompleteTextView field = (AutoCompleteTextView) this.phone;
            // The drop-down anchor needs a view id, so one is generated for the row.
            phoneRow.setId(View.generateViewId());
            field.setDropDownAnchor(phoneRow.getId());
            // Keep the drop-down as wide as the phone row.
            phoneRow.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                oldLeft, oldTop, oldRight, oldBottom) -> {
                // Zero-width passes are ignored, and the width is only set when it actually
                // changed.
                if (right > left) {
                    int width = right - left;
                    if (width != oldRight - oldLeft) {
                        field.setDropDownWidth(width);
                    }
                }
            });
            field.setDropDownBackgroundDrawable(Ui.bg(this, Color.WHITE, 8));
            // The drop-down opens after three typed characters.
            field.setThreshold(3);
            loadRetailSuggestions(field);
        }
        // The tone listener is attached in every mode. hasFocus keeps text set in code on an
        // unfocused field silent.
        Ui.changes(this.phone, () -> {
            if (db.enabled("play_tone", false) && this.phone.hasFocus()) {
                // A new generator is made per change and released after 80 ms, after the 40 ms
                // tone ends.
                ToneGenerator generator = new ToneGenerator(5, 20);
                generator.startTone(24, 40);
                new Handler().postDelayed(generator::release, 80L);
            }
        });
    }

    ArrayAdapter<String> suggestionAdapter(List<String> values, Map<String, String> names) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, values) {
            // convertView is ignored; every call builds a new card.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                String number = getItem(position);
                LinearLayout card = Ui.column(MainActivity.this);
                LinearLayout row = Ui.row(card);
                int padding = Ui.dp(MainActivity.this, 4);
                row.setPadding(padding, 0, padding, 0);
                LinearLayout text = Ui.column(MainActivity.this);
                TextView phoneLine = Ui.text(MainActivity.this, number, 18, Ui.NAVY);
                phoneLine.setTypeface(Ui.font(MainActivity.this, true));
                phoneLine.setTextDirection(View.TEXT_DIRECTION_LTR);
                phoneLine.setGravity(Gravity.CENTER);
                phoneLine.setPadding(0, padding, 0, padding);
                text.addView(phoneLine);
                String name = names.get(number);
                if (name != null && !name.isEmpty()) {
                    TextView nameLine = Ui.text(MainActivity.this, name, 12, Ui.MUTED);
                    nameLine.setGravity(Gravity.CENTER);
                    nameLine.setMaxLines(1);
                    nameLine.setEllipsize(TextUtils.TruncateAt.END);
                    nameLine.setPadding(padding, 0, padding, padding);
                    text.addView(nameLine);
                }
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                ImageButton remove = new ImageButton(MainActivity.this);
                remove.setImageResource(android.R.drawable.ic_menu_delete);
                remove.setColorFilter(ShopTools.RED);
                remove.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int touch = Ui.dp(MainActivity.this, 12);
                remove.setPadding(touch, touch, touch, touch);
                remove.setBackground(Ui.ripple(MainActivity.this, Ui.bg(MainActivity.this, Color.TRANSPARENT, 8)));
                remove.setContentDescription("حذف " + number + " من الاقتراحات");
                // Not focusable, so the row itself still receives the item click.
                remove.setFocusable(false);
                remove.setOnClickListener(view -> {
                    db.hideSuggestion(number);
                    AutoCompleteTextView field = (AutoCompleteTextView) phone;
                    // Auto-notify is turned off before remove, then the filter is rerun, so the
                    // shown list matches the current text.
                    setNotifyOnChange(false);
                    remove(number);
                    getFilter().filter(field.getText().toString(), field);
                });
                int touchSize = Ui.dp(MainActivity.this, 48);
                row.addView(remove, new LinearLayout.LayoutParams(touchSize, touchSize));
                View separator = new View(MainActivity.this);
                separator.setBackgroundColor(Ui.LINE);
                card.addView(separator, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(MainActivity.this, 1)));
                return card;
            }
        };
    }

    private void scan(boolean recipient) {
        // Results come back under 604 for a recipient scan and 602 otherwise; onActivityResult
        // must use the same codes.
        startActivityForResult(new Intent(this, ScannerActivity.class),
                recipient ? 604 : 602);
    }

    private void chooseAccount() {
        new Ui.Dialog(this).setTitle("التحويلة باسم")
                .setItems(new String[]{"اختيار زبون مسجل", "حساب جديد بهذا الرقم",
                        "من جهات اتصال الهاتف", "قراءة الرقم من باركود أو QR", "إلغاء الإسناد"}, (dialog, item) -> {
                    try {
                        if (item == 0) chooseCustomer();
                        else if (item == 1) newAccount();
                        else if (item == 2) pickContact();
                        else if (item == 3) scan(false);
                        else {
                            customerId = 0;
                            assignmentCancelled = true;
                            wholesaleAccountPicked = false;
                            refresh();
                            reprice(false);
                        }
                    } catch (Exception error) {
                        Ui.error(this, error);
                    }
                }).show();
    }

    private void newAccount() {
        // Wholesale hands off to the customer screen, prefilled with service, phone and code; its
        // callback reloads the list before re-resolving.
        if (wholesaleMode && wholesaleCustomers != null) {
            JSONObject draft = DataStore.object("phonecall", customerService,
                    "phone", Ui.value(phone), "code", Ui.value(customerCode));
            AccountsScreen.customer(this, draft, () -> {
                wholesaleCustomers.reload();
                resolveWholesaleRecipient(false);
            });
            return;
        }
        LinearLayout box = Ui.column(this);
        EditText name = Ui.words(box, "اسم الحساب", "");
        EditText account = Ui.input(box, "رقم الموبايل", Ui.value(phone),
                android.text.InputType.TYPE_CLASS_PHONE);
        EditText code = Ui.input(box, "كود الموزع", Ui.value(customerCode),
                android.text.InputType.TYPE_CLASS_NUMBER);
        Ui.dialog(this, "حساب جديد", box, "حفظ", () -> {
            // A name is required, plus at least one of phone or code.
            if (Ui.value(name).isEmpty()) throw new IllegalArgumentException("اكتب اسم الحساب");
            if (Ui.value(account).isEmpty() && Ui.value(code).isEmpty())
                throw new IllegalArgumentException("يجب ان يكون هناك رقم او كود على الأقل");
            // Digits are stored in Latin form, and the new row id becomes the picked customer.
            customerId = db.insert("main", DataStore.object("name", Ui.value(name),
                    "phone", Numbers.latin(Ui.value(account)),
                    "code", Numbers.latin(Ui.value(code)), "phonecall", selected().optLong("id")));
            refresh();
            reprice(false);
        });
    }

    private void pickBand() {
        List<JSONObject> bands = db.rows("SELECT qty,price FROM gain WHERE profile=? ORDER BY qty",
                selected().optString("id"));
        // Throws when the profile has no bands, before any view is built.
        if (bands.isEmpty()) throw ActionError.noBands(selected().optString("name"));
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        int padding = Ui.dp(this, 10);
        grid.setPadding(padding, padding, padding, padding);
        grid.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(grid);
        // One-element holder so the click handlers, built before the dialog exists, can dismiss it
        // once it is shown.
        AlertDialog[] shown = new AlertDialog[1];
        LinearLayout row = null;
        // Two cells per row. A new row starts at every even index, so row is never null at
        // addView.
        for (int index = 0; index < bands.size(); index++) {
            if (index % 2 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            final String band = Numbers.text(
                    Numbers.decimal(bands.get(index).optString("qty")));
            final String amount = Numbers.text(
                    Numbers.decimal(bands.get(index).optString("price")));
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable background = (GradientDrawable)
                    Ui.bg(this, Color.WHITE, 12);
            background.setStroke(Ui.dp(this, 1), Ui.LINE);
            cell.setBackground(Ui.ripple(this, background));
            cell.setClipToOutline(true);
            TextView valueLabel = Ui.text(this, band, 22, Color.WHITE);
            valueLabel.setTypeface(Ui.font(this, true));
            valueLabel.setGravity(Gravity.CENTER);
            GradientDrawable valueBackground = (GradientDrawable)
                    Ui.bg(this, Ui.TEAL, 12);
            float corner = Ui.dp(this, 12);
            // Radii run top-left, top-right, bottom-right, bottom-left; only the top corners are
            // rounded here, matching the cell's outline.
            valueBackground.setCornerRadii(new float[]{corner, corner, corner, corner, 0, 0, 0, 0});
            valueLabel.setBackground(valueBackground);
            valueLabel.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            cell.addView(valueLabel, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView priceLabel = Ui.text(this, "السعر", 11, Ui.MUTED);
            priceLabel.setGravity(Gravity.CENTER);
            cell.addView(priceLabel, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView priceValue = Ui.text(this, amount, 18, Ui.NAVY);
            priceValue.setGravity(Gravity.CENTER);
            priceValue.setPadding(0, 0, 0, Ui.dp(this, 6));
            cell.addView(priceValue, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Price times 100, rounded half-up, grouped with commas. Example: 12.5 gives "1,250"
            // and 12.345 gives "1,235".
            TextView legacy = Ui.text(this, "العملة القديمة: "
                    + String.format(Locale.US, "%,d", Numbers.decimal(amount)
                    .multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).longValue()), 11, Color.WHITE);
            legacy.setGravity(Gravity.CENTER);
            GradientDrawable legacyBackground = (GradientDrawable)
                    Ui.bg(this, Color.rgb(96, 108, 118), 12);
            // Only the bottom corners are rounded, closing the cell under the value label.
            legacyBackground.setCornerRadii(new float[]{0, 0, 0, 0, corner, corner, corner, corner});
            legacy.setBackground(legacyBackground);
            legacy.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
            cell.addView(legacy, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setContentDescription("فئة " + band + " بسعر " + amount);
            final AlertDialog[] current = shown;
            cell.setOnClickListener(view -> {
                // calculating stays set only while both fields are written, and is cleared in
                // finally even if a setText throws.
                calculating = true;
                try {
                    quantity.setText(band);
                    price.setText(amount);
                } finally {
                    calculating = false;
                }
                // Price came from the band, so the amount is not treated as derived from price.
                amountFromPrice = false;
                updateReceived();
                if (current[0] != null) current[0].dismiss();
            });
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            int margin = Ui.dp(this, 5);
            gap.setMargins(margin, margin, margin, margin);
            row.addView(cell, gap);
        }
        // An odd band count gets an empty weighted filler so the last cell keeps half width
        // instead of stretching.
        if (bands.size() % 2 == 1) {
            LinearLayout.LayoutParams blank = new LinearLayout.LayoutParams(
                    0, 1, 1);
            int margin = Ui.dp(this, 5);
            blank.setMargins(margin, margin, margin, margin);
            row.addView(new View(this), blank);
        }
        shown[0] = new Ui.Dialog(this)
                .setTitle("فئات " + selected().optString("name")).setView(scroll)
                .setNegativeButton("إغلاق", null).show();
        lastBandDialog = shown[0];
        lastBandGrid = grid;
    }

    private void updateRepeatTotal() {
        if (retailRepeatTotal == null || wholesaleMode || phone == null) return;
        String number = Numbers.phone(Ui.value(phone));
        if (!repeatMode || !recipientReady(number)) {
            // Clearing both fields here forces a new session the next time repeat mode applies.
            repeatSession = null;
            repeatRecipient = null;
            retailRepeatTotal.setVisibility(View.GONE);
            return;
        }
        // A fresh random session starts when repeat begins or the recipient changes, so switching
        // from one number to another restarts the total.
        if (repeatSession == null || !number.equals(repeatRecipient)) {
            repeatSession = UUID.randomUUID().toString();
            repeatRecipient = number;
        }
        BigDecimal total = db.repeatTotal(repeatSession, number, selected().optLong("id"));
        retailRepeatTotal.setText("مجموع التكرار " + Numbers.text(total));
        retailRepeatTotal.setVisibility(View.VISIBLE);
    }

    static String dayLabel(String raw) {
        // Slashes are normalised to dashes before comparing with today. Null becomes an empty
        // date.
        String date = raw == null ? "" : raw.replace('/', '-');
        if (date.equals(DataStore.date())) return "اليوم";
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // Yesterday is formatted in the device's default time zone.
        if (date.equals(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(yesterday.getTime()))) return "أمس";
        // Left-to-right marks keep the date's digit order inside right-to-left text.
        return "\u200e" + date + "\u200e";
    }

    void openNumberHistory() {
        if (wholesaleMode) {
            openWholesaleFormHistory();
            return;
        }
        String number = Numbers.phone(Ui.value(phone));
        // History opens as a new MainActivity selected by the "page" extra.
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("page", "history").putExtra("phone", number));
    }

    void showWholesaleHistory(long customer, String number, String code) {
        // Checked before opening; form history passes customer 0.
        Session.requirePermission(db, "showevnet");
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("page", "history")
                .putExtra("company", selectedCompany())
                .putExtra("customer", customer)
                .putExtra("phone", number)
                .putExtra("code", code));
    }

    void updateDelivered() {
        if (deliveredLine == null || phone == null) return;
        if (wholesaleMode) {
            String profile = selected().optString("value");
            String exactCode = profile.contains("c")
                    ? Numbers.latin(Ui.value(customerCode)) : "";
            String exactPhone = profile.contains("p")
                    ? Numbers.phone(Ui.value(phone)) : "";
            // && binds tighter than ||, so the row hides when both filters are empty or when the
            // permission is missing.
            if (exactCode.isEmpty() && exactPhone.isEmpty()
                    || !Session.permitted(db, "showevnet")) {
                infoRow.setVisibility(View.GONE);
                return;
            }
            List<String> args = new ArrayList<>();
            args.add(selected().optString("id"));
            // Adds a placeholder only for each filter in use, keeping args in the same order as
            // the ?s.
            String where = "";
            if (!exactCode.isEmpty()) {
                where += " AND code=?";
                args.add(exactCode);
            }
            if (!exactPhone.isEmpty()) {
                where += " AND phone=?";
                args.add(exactPhone);
            }
            // Slashes become dashes before MAX so dates stored in either form compare as one
            // format.
            JSONObject stats = db.one("SELECT COUNT(*) n, MAX(REPLACE(date,'/','-')) last FROM event"
                    + " WHERE profilename=? AND is_show=1" + where, args.toArray(new String[0]));
            // The text is still set when the count is zero; only the row is hidden.
            infoRow.setVisibility(stats.optInt("n") > 0 ? View.VISIBLE : View.GONE);
            deliveredLine.setText("عدد التحويلات: " + stats.optInt("n") + " · آخرها "
                    + dayLabel(stats.optString("last")));
            historyLink.setVisibility(View.VISIBLE);
            return;
        }
        String number = Numbers.phone(Ui.value(phone));
        if (!recipientReady(number)) {
            infoRow.setVisibility(View.GONE);
            return;
        }
        JSONObject stats = db.one(
                "SELECT COUNT(*) n, MAX(date) last FROM event"
                        + " WHERE phone=? AND is_show=1", number);
        if (stats.optInt("n") == 0) {
            infoRow.setVisibility(View.GONE);
            return;
        }
        // Counts only today's successful transfers for this number: result=1, and either no
        // operation_meta row or one in state 'success'. COALESCE keeps rows with a null response,
        // since NULL<>? is never true and would drop them. Rows whose response equals the fixed
        // text passed as the last argument are left out.
        List<JSONObject> successful = db.rows("SELECT e.qty,o.command_quantity FROM "
                        + "event e LEFT JOIN operation_meta o ON o.event_id=e.id "
                        + "WHERE e.phone=? AND e.date=? AND e.result=1 AND e.is_show=1 "
                        + "AND (o.event_id IS NULL OR o.state='success') "
                        + "AND COALESCE(e.response,'')<>? ORDER BY e.id",
                number, DataStore.date(),
                "\u0623\u064f\u0631\u0633\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629\u061b \u0644\u0645 \u064a\u064f\u0644\u062a\u0642\u0637 \u0631\u062f\u0647\u0627");
        BigDecimal today = BigDecimal.ZERO;
        BigDecimal last = null;
        int count = 0;
        for (JSONObject event : successful) {
            // Prefers command_quantity when present and non-empty, and falls back to qty
            // otherwise.
            String raw = event.isNull("command_quantity")
                    || event.optString("command_quantity").isEmpty()
                    ? event.optString("qty") : event.optString("command_quantity");
            // An unparseable quantity is skipped entirely: it is not added, not counted, and
            // leaves last at the previous value. Rows are ordered by id, so last ends as the
            // newest parsed amount.
            try {
                last = Numbers.decimal(raw);
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            today = today.add(last);
            count++;
        }
        // Example: amounts 5 and 10 give "15", last "10", count 2. The last-transfer part appears
        // only when count is above 1.
        if (count > 0) {
            deliveredLine.setTextColor(Ui.TEAL);
            deliveredLine.setText("✓ وصله اليوم: " + Numbers.text(today)
                    + (count > 1 ? " · آخر تحويلة: " + Numbers.text(last) : "")
                    + " · " + count + (count == 1 ? " تحويلة" : " تحويلات"));
        } else {
            // With nothing successful today, the total count and the latest date over all days are
            // shown instead.
            deliveredLine.setTextColor(Ui.MUTED);
            deliveredLine.setText("حُوِّل له " + stats.optInt("n") + " مرة · آخرها "
                    + dayLabel(stats.optString("last")));
        }
        historyLink.setVisibility(Session.permitted(db, "showevnet")
                ? View.VISIBLE : View.GONE);
        infoRow.setVisibility(View.VISIBLE);
    }

}
