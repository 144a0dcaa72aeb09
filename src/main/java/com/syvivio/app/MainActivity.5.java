package com.syvivio.app;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int SOFT = Color.rgb(231, 244, 245);
    String page;
    private String lookupPhone = "";
    private boolean calculating, amountFromPrice, fillingCustomer;
    private String carrier = "syr", selectedDate, recentCompany;
    private long customerId, customerService;
    private boolean otherMode, wholesaleAccountPicked, assignmentCancelled;
    private boolean fixedService, wholesaleMode;
    private LinearLayout codeRow, phoneRow;
    private TextView assigned, setupBanner;
    private LinearLayout recentTransfers;
    private Spinner otherServiceSpinner;
    private CheckBox showAllServices;
    private LinearLayout serviceChooser;
    DataStore db;
    private TextView detail, manualDate, unitsButton, billsButton, cashButton, orderButton;
    private View[] carrierButtons;
    private LinearLayout otherBlock;
    private EditText phone, customerCode, price, quantity, notes;
    private CheckBox debt, recordOnly;
    private List<JSONObject> profiles;
    private WholesaleCustomers wholesaleCustomers;

    private void refreshEditedCustomer(JSONObject edited) {
        if (wholesaleCustomers != null) wholesaleCustomers.reload();
        // The list always reloads, but the form changes only when the edited customer is the
        // attached one.
        if (customerId <= 0 || edited.optLong("id") != customerId) return;
        JSONObject current = db.one("SELECT * FROM main WHERE id=? AND is_show=1", Long.toString(customerId));
        // A hidden, deleted or moved customer is detached; fields are cleared only if they still
        // show its old values, so the user's own typing stays.
        if (!current.has("id") || (wholesaleMode && current.optLong("phonecall") != customerService)) {
            customerId = 0; wholesaleAccountPicked = false;
            if (Numbers.phone(Ui.value(phone)).equals(Numbers.phone(edited.optString("phone")))) phone.setText("");
            if (Ui.value(customerCode).equals(edited.optString("code"))) customerCode.setText("");
        } else if (!edited.optString("phone").equals(current.optString("phone")) ||
                !edited.optString("code").equals(current.optString("code")) ||
                !edited.optString("sale_qty").equals(current.optString("sale_qty")) ||
                !edited.optString("sale_price").equals(current.optString("sale_price"))) {
            if (!edited.optString("phone").equals(current.optString("phone")) &&
                    Numbers.phone(Ui.value(phone)).equals(Numbers.phone(edited.optString("phone")))) phone.setText(current.optString("phone"));
            if (!edited.optString("code").equals(current.optString("code")) &&
                    Ui.value(customerCode).equals(edited.optString("code"))) customerCode.setText(current.optString("code"));
        } else return;
        reprice(amountFromPrice);
    }

    private void refresh() {
        updateLock();
        JSONObject p = selected();
        // A new wholesale service detaches the customer, and a looked-up phone is dropped when the
        // service has no phone field.
        if (wholesaleMode && customerService != p.optLong("id")) {
            customerService = p.optLong("id"); wholesaleAccountPicked = false; customerId = 0;
            if (!lookupPhone.isEmpty() && !p.optString("value").contains("p")) setLookupPhone("");
        }
        if (setupBanner != null) {
            boolean missing = p.optString("value").contains("$") || p.optString("value").contains("&");
            ((View) setupBanner.getParent()).setVisibility(missing ? View.VISIBLE : View.GONE);
            setupBanner.setText("⚠ بيانات شريحة «" + p.optString("name") + "» غير مكتملة — اضغط لإكمالها");
        }
        JSONObject bal = db.one("SELECT amount FROM balances WHERE profile_id=?", p.optString("id"));
        String customer = customerId > 0 ? db.one("SELECT name FROM main WHERE id=?", "" + customerId).optString("name") : "";
        // Right-to-left marks keep the name from mixing direction with the balance text after it.
        SpannableStringBuilder service = new SpannableStringBuilder("\u200f" + p.optString("name") + "\u200f");
        if (bal.has("amount")) {
            service.append("  ·  الرصيد ");
            int start = service.length();
            service.append(HistoryScreen.grouped(bal.optString("amount")));
            int end = service.length();
            service.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
            service.setSpan(new RelativeSizeSpan(1.35f), start, end, 0);
            service.setSpan(new ForegroundColorSpan(Ui.NAVY), start, end, 0);
        }
        detail.setText(service);
        updateRepeatTotal();
        assigned.setText(customer.isEmpty() ? "＋ التحويلة باسم" : (wholesaleMode ? "التحويل باسم: " : "باسم: ") + customer);
        boolean syr = "syr".equals(carrier);
        codeRow.setVisibility(p.optString("value").contains("c") ? View.VISIBLE : View.GONE);
        if (wholesaleMode) {
            show(phoneRow, p.optString("value").contains("p"));
            updateDelivered();
            if (wholesaleCustomers != null) wholesaleCustomers.service(p.optLong("id"));
            if (recentTransfers != null) {
                String company = TransferEngine.company(p.optLong("id"));
                // Recent transfers reload only when the company changes; a null company compares
                // as "".
                if (!(company != null ? company : "").equals(recentCompany)) recent();
            }
            boolean record = recordOnly.isChecked(); selectedDate = recordDate(true);
            manualDate.setText("تاريخ التسجيل · " + selectedDate); show(manualDate, record);
            unitsButton.setText(record ? "تسجيل وحدات" : "وحدات"); billsButton.setText(record ? "تسجيل فواتير" : "فواتير"); cashButton.setText(record ? "تسجيل كاش" : "كاش");
            otherBlock.setVisibility(otherMode ? View.VISIBLE : View.GONE);
            // Button 0 is syr, 1 the other carrier, 2 other mode; in carrier mode i == 0 is
            // selected for syr and i == 1 otherwise.
            for (int i = 0; i < 3; i++) { boolean selected = otherMode ? i == 2 : (i == 0) == syr && i < 2;
                // The two carrier buttons always keep a white fill; only the third takes teal or
                // soft.
                int fill = i < 2 ? Color.WHITE : selected ? Ui.TEAL : SOFT; GradientDrawable d = Ui.bg(this, fill, 10); d.setStroke(Ui.dp(this, selected ? 3 : 1), selected ? Ui.TEAL : Ui.LINE); carrierButtons[i].setBackground(d);
                if (carrierButtons[i] instanceof TextView) ((TextView) carrierButtons[i]).setTextColor(selected ? Color.WHITE : Ui.NAVY); }
            show(unitsButton, !otherMode && shown(syr ? "showSyriatelUnitWholesale" : "showMtnUnitWholesale"));
            show(billsButton, !otherMode && !syr && shown("showMtnFoateerWholesale"));
            show(cashButton, !otherMode && shown(syr ? "showSyriatelCashWholesale" : "showMtnCashWholesale"));
            show(orderButton, otherMode && otherServiceSpinner != null);
        } else {
            show(unitsButton, !otherMode); show(billsButton, !otherMode && shown(syr ? "showSyriatelFoateerRetail" : "showMtnFoateerRetail"));
            show(cashButton, !otherMode && shown(syr ? "showSyriatelCashRetail" : "showMtnCashRetail")); show(orderButton, otherMode);
        }
        if (otherMode) orderButton.setText((wholesaleMode && recordOnly.isChecked() ? "تسجيل: " : "تنفيذ: ") + p.optString("name"));
    }
    private static void show(View view, boolean shown) { view.setVisibility(shown ? View.VISIBLE : View.GONE); }
    static String kindOf(JSONObject p) { long id = p.optLong("id"); return id == 100001 || id == 100002 || DataStore.isMtnCash(id) ? "cash" : p.optString("name").contains("فواتير") ? "bills" : "units"; }
    void switchToCarrier(String newCarrier) {
        if (!"transfer".equals(page) || profiles == null || profiles.isEmpty()) return;
        // Retail keeps the same kind (cash, bills or units) across carriers; wholesale picks fixed
        // profiles instead.
        fixedService = false; if (wholesaleMode) { chooseCarrier(newCarrier); return; }
        String kind = kindOf(selected()); long oldId = selected().optLong("id"); carrier = newCarrier; otherMode = false;
        // The old id is taken before switching so resplit can compare with it.
        selectProfile(retailTarget(db, newCarrier.equals("syr"), kind)); refresh(); resplit(oldId); reprice(amountFromPrice);
    }
    private void chooseCarrier(String newCarrier) {
        // An empty carrier means other mode; otherwise the fallback profile is used when the first
        // cannot be selected.
        long oldId = selected().optLong("id"); if (newCarrier.isEmpty()) { otherMode = true; loadServiceChooser(); }
        else { otherMode = false; carrier = newCarrier; if (!selectProfile(newCarrier.equals("syr") ? 1 : 2))
            selectProfile(newCarrier.equals("syr") ? 100002 : 100004); }
        refresh(); resplit(oldId); reprice(amountFromPrice);
    }
    private void loadServiceChooser() {
        // Clearing the field first makes listeners of the removed picker return early.
        otherServiceSpinner = null; serviceChooser.removeAllViews(); List<JSONObject> ps = new ArrayList<>(); int selected = -1;
        for (JSONObject p : db.profiles()) { long id = p.optLong("id"); if (db.enabled("hide_profile_" + id, false)) continue;
            if (!showAllServices.isChecked() && !wholesale(p)) continue;
            if (id == selected().optLong("id")) selected = ps.size(); ps.add(p); }
        if (ps.isEmpty()) { Ui.label(serviceChooser, "لا توجد خدمات ظاهرة"); show(orderButton, false); return; }
        // If the current profile is not listed, the first listed one becomes selected.
        if (selected < 0) { long oldId = selected().optLong("id"); selectProfile(ps.get(0).optLong("id")); refresh(); resplit(oldId); reprice(amountFromPrice); selected = 0; }
        String[] names = new String[ps.size()]; for (int i = 0; i < names.length; i++) names[i] = ps.get(i).optString("name");
        Spinner picker = Ui.spinner(serviceChooser, "الخدمة", names, selected); otherServiceSpinner = picker; show(orderButton, otherMode);
        picker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onNothingSelected(AdapterView<?> parent) {}
            public void onItemSelected(AdapterView<?> parent, View view, int position, long identity) {
                // Spinners report an initial selection once laid out, and an older picker can
                // still fire after the chooser is rebuilt; only the current picker in other mode
                // may change the profile, and only to a different id.
                if (!otherMode || otherServiceSpinner != picker) return;
                long id = ps.get(position).optLong("id"), old = selected().optLong("id");
                if (id != old && selectProfile(id)) { refresh(); resplit(old); reprice(amountFromPrice); } } });
    }
    /**
     * The flag makes the input watchers ignore this programmatic change, and the finally resets it
     * even if setText throws; passing false keeps the suggestion dropdown closed.
     */
    private void setLookupPhone(String value) { fillingCustomer = true; try { ((AutoCompleteTextView) phone).setText(value, false); lookupPhone = value; } finally { fillingCustomer = false; } }
    private void wholesaleInputChanged(boolean phoneChanged) {
        // Programmatic fills and calculation-driven edits must not detach the chosen customer.
        if (fillingCustomer || calculating) return;
        if (phoneChanged && !lookupPhone.isEmpty()) setLookupPhone("");
        // A manual edit of a phone that was filled by lookup empties the field; editing the code
        // forgets the looked-up phone. Refresh and reprice run only if a customer had been
        // attached.
        if (!phoneChanged) lookupPhone = ""; assignmentCancelled = false; wholesaleAccountPicked = false; boolean was = customerId > 0; customerId = 0; if (was) { refresh(); reprice(amountFromPrice); } updateDelivered();
    }
    void resolveWholesaleRecipient(boolean strict) {
        if (!wholesaleMode || fillingCustomer || wholesaleCustomers == null || calculating || assignmentCancelled) return;
        JSONObject p = selected(); String code = p.optString("value").contains("c") ? Numbers.latin(Ui.value(customerCode)) : "";
        String number = p.optString("value").contains("p") ? Numbers.phone(Ui.value(phone)) : "";
        if (wholesaleAccountPicked && customerId > 0) {
            // A picked account stays only while it is still a visible customer of this service.
            if (!db.one("SELECT id FROM main WHERE id=? AND phonecall=? AND is_show=1 AND name<>'زبون عام' AND NOT EXISTS(SELECT 1 FROM profile WHERE publicid=main.id)", Long.toString(customerId), Long.toString(customerService)).has("id"))
                wholesaleAccountPicked = false; else return;
        }
        // Only exactly one match counts; zero or several leave the recipient unattached.
        List<JSONObject> matches = db.wholesaleMatches(customerService, number, code); JSONObject exact = matches.size() == 1 ? matches.get(0) : null;
        long id = exact == null ? 0 : exact.optLong("id");
        // With only a code typed, the phone is filled from the single match, or from a remembered
        // phone when nothing matches and the user has the permission.
        if (!code.isEmpty() && number.isEmpty()) {
            if (exact != null) setLookupPhone(WholesaleCustomers.value(exact, "phone"));
            else if (matches.isEmpty() && lookupPhone.isEmpty() && Session.permitted(db, "showevnet")) {
                String remembered = wholesaleCustomers.recalledPhone(code); if (!remembered.isEmpty()) setLookupPhone(remembered);
            }
        }
        if (id != customerId) { customerId = id; refresh(); reprice(amountFromPrice); }
        // On strict checks several matches are rejected, and so are a phone and code that each
        // match separately but not together.
        if (strict && exact == null) {
            if (matches.size() > 1) throw new IllegalArgumentException("الرقم أو الكود مشترك بين أكثر من زبون. اختر الحساب من «زبائن الخدمة» قبل التسجيل.");
            if (!code.isEmpty() && !number.isEmpty() && (!db.wholesaleMatches(customerService, "", code).isEmpty() || !db.wholesaleMatches(customerService, number, "").isEmpty()))
                throw new IllegalArgumentException("الرقم والكود لا يطابقان الحساب نفسه. راجع الخانات أو اختر الزبون من قائمة الخدمة.");
        }
    }
    void transferToCustomer(JSONObject customer, String quantityValue, String priceValue, boolean paidDebt, boolean recordOnlyValue, String noteValue) {
        // The select call returns silently for a customer of another service, so the id check
        // detects that case.
        selectWholesaleCustomer(customer); if (customerId != customer.optLong("id")) return;
        if (!quantityValue.isEmpty()) quantity.setText(quantityValue); else if (!priceValue.isEmpty()) price.setText(priceValue);
        debt.setChecked(paidDebt); recordOnly.setChecked(recordOnlyValue); notes.setText(noteValue);
        // A price alone passes only if quantity is filled from it before this check.
        if (Ui.value(quantity).isEmpty()) throw new IllegalArgumentException("اكتب الرصيد أو السعر"); submitSelected();
    }
    String formQuantity() { return quantity == null ? "" : Ui.value(quantity); }
    String formPrice() { return price == null ? "" : Ui.value(price); }
    void selectWholesaleCustomer(JSONObject customer) {
        // The customer's phonecall must equal the selected profile id.
        if (customer.optLong("phonecall") != selected().optLong("id")) return;
        if (wholesaleCustomers != null) wholesaleCustomers.clearSearch(); fillingCustomer = true;
        try { ((AutoCompleteTextView) customerCode).setText(WholesaleCustomers.value(customer, "code"), false);
            ((AutoCompleteTextView) phone).setText(WholesaleCustomers.value(customer, "phone"), false);
            lookupPhone = WholesaleCustomers.value(customer, "phone"); wholesaleAccountPicked = true; customerId = customer.optLong("id"); }
        finally { fillingCustomer = false; }
        refresh(); reprice(amountFromPrice); showLogo(detectCarrier(Ui.value(phone))); colorNumber(); updateDelivered();
        // Posting waits for layout so the field has a real size before scrolling to it.
        quantity.requestFocus(); quantity.post(() -> quantity.requestRectangleOnScreen(new Rect(0, 0, quantity.getWidth(), quantity.getHeight()), false));
        quantity.postDelayed(this::revealActions, 120);
    }
    void assignWholesaleAccount(JSONObject customer) {
        String number = Numbers.phone(Ui.value(phone)), code = Numbers.latin(Ui.value(customerCode));
        // The choice dialog appears only when typed values exist and differ from the saved phone
        // or code.
        if (!(number.isEmpty() && code.isEmpty()) && (!number.equals(Numbers.phone(WholesaleCustomers.value(customer, "phone"))) || !code.equals(Numbers.latin(WholesaleCustomers.value(customer, "code"))))) {
            int editIdentity = Session.permitted(db, "editname") ? 1 : 0;
            // The third option exists only with the editname permission, so which == 2 is
            // reachable only then.
            String[] editItems = editIdentity == 1 ? new String[]{"استخدام بيانات الزبون المحفوظة", "تسجيل التحويلة للحساب لهذه المرة فقط", "تحديث بيانات الزبون بهذا الرقم والكود"} :
                    new String[]{"استخدام بيانات الزبون المحفوظة", "تسجيل التحويلة للحساب لهذه المرة فقط"};
            new Ui.Dialog(this).setTitle(customer.optString("name")).setItems(editItems, (d, which) -> {
                if (which == 0) { selectWholesaleCustomer(customer); return; }
                if (which == 2) { db.attachNumber(customer.optLong("id"), number, code); wholesaleCustomers.reload(); }
                // Both remaining options keep the typed phone and code; marking the account as
                // picked stops recipient resolution from replacing it.
                customerId = customer.optLong("id"); wholesaleAccountPicked = true; lookupPhone = ""; refresh(); reprice(amountFromPrice);
            }).setNegativeButton("إلغاء", null).show(); return;
        }
        selectWholesaleCustomer(customer);
    }
}
