package com.syvivio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final String AUTO_MTN_BALANCE = "auto_balance_after_transfer";
    static final String PART_DONE = "done";
    static final String PART_SELECTED = "selected";
    static final String RESTORED = "restored";
    static final int R_PART_QTY = 2131427329;
    static Boolean captureForTest;
    static PopupWindow lastCodePopup;
    static AlertDialog lastHoldDialog;
    private static String pickedDate;
    private static String pickedOn;
    private static final int UNITS_FILL = Color.rgb(8, 127, 140);
    private static final int BILLS_FILL = Color.rgb(16, 43, 59);
    private static final int CASH_FILL = Color.rgb(11, 138, 112);
    private static final int SOFT = Color.rgb(231, 244, 245);
    static final int NUMBER_OK = Color.rgb(27, 140, 74);
    static final int NUMBER_TYPING = Color.rgb(196, 40, 40);
    private static final int LOCK_AMBER = Color.rgb(242, 179, 61);
    private static final int LOCK_MINT = Color.rgb(31, 181, 160);
    static final int SPLIT_CHIP = Color.rgb(255, 214, 79);
    static long AUTO_IDLE_MS = 10_000L;
    static long AUTO_TICK_MS = 2_000L;
    static int AUTO_BALANCE_TRIES = 300;
    static long HOLD_MS = 3_000L;
    static final int PART_PRESSED = Color.rgb(207, 213, 218);
    DataStore db;
    String page, lockedCompany;
    private String carrier = "syr";
    LinearLayout body;
    private long customerId;
    FrameLayout drawer;
    private List<JSONObject> profiles;
    private LinearLayout customersSlot, actionsRow, codeRow, phoneRow, recentTransfers;
    private CheckBox debt, recordOnly, showAllServices;
    private EditText phone, customerCode, quantity, price, notes;
    private TextView assigned, manualDate, clearTop, orderButton, selectedPart, received;
    private TextView retailRepeatTotal;
    private TextView saveButton, repeatToggle, followBanner, failureBanner, setupBanner, historyLink;
    private boolean unsaved, repeatMode, restoredDraft;
    private String repeatSession, repeatRecipient, recentCompany;
    String codeCompany;
    private String splitSource, splitService = "";
    List<Integer> lastSplit;
    private FrameLayout splitBar;
    float splitFillRatio;
    private View splitFill;
    private boolean splitByQty;
    private Bundle savedSplit;
    String lastSplitNotice = "";
    private boolean keepSplit, resumed, wholesaleMode, savedShowAll, savedServiceList, hasSavedServiceList;
    private ScrollView actionsScroll;
    private Runnable unsavedSave;
    private int selectedIndex, autoBalanceToken;
    private String draftRequestId;
    private boolean amountFromPrice, calculating, fillingCustomer;
    private String selectedDate;
    private boolean stale, lockByPanel, fixedService, wholesaleAccountPicked;
    private TextView unitsButton, billsButton, cashButton, splitActual, splitExtra;
    private TextView splitWanted, splitSent, deliveredLine, splitInfo;
    private WholesaleCustomers wholesaleCustomers;
    private boolean otherMode;
    private LinearLayout otherBlock;
    private Spinner otherServiceSpinner;
    private LinearLayout serviceChooser;
    private long customerService;
    private final Map<TextView, Object[]> balanceCells = new LinkedHashMap<>();
    private Runnable afterContacts;
    private boolean assignmentCancelled;
    private View[] carrierButtons;
    private ImageView carrierLogo;
    private PopupWindow codePopup;
    private JSONObject customerBeforeDirectory;
    private TextView detail;
    private Drawable fieldLogo;
    private LinearLayout infoRow;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardWatch;
    AlertDialog lastBandDialog;
    LinearLayout lastBandGrid;
    private LinearLayout lockCard;
    private ImageView lockIcon;
    private LockDrawable lockShape;
    private TextView lockText, lockTitle;
    private float numberSize;
    private LinearLayout splitHead, splitLabels, splitRow;
    private int splitTarget;
    AlertDialog startDialog;
    private long loadedSuggestionRevision = -1L;
    private String lookupPhone = "";
    long lastAutoBalanceProfile = -1L;
    long lastTouch = SystemClock.uptimeMillis();
    private BigDecimal splitTotal = BigDecimal.ZERO;
    private BigDecimal splitPrice = BigDecimal.ZERO;
    private final Handler lockHandler = new Handler(Looper.getMainLooper());
    // Polls the lock state every two seconds while the transfer page is in front
    private final Runnable lockPoll = new Runnable() {
        @Override public void run() {
            // Removing itself first keeps repeated calls from stacking several polls.
            lockHandler.removeCallbacks(this);
            // The poll stops for good once the activity is not resumed or the page is not
            // transfer.
            if (resumed && "transfer".equals(page)) {
                updateLock();
                lockHandler.postDelayed(this, 2000L);
            }
        }
    };
    private final Runnable transferSettings = () -> {
        Session.requireProfiles(db);
        open("lines");
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Saved state wins; on a fresh start the extras are used instead, which is how a form
        // handed over by switchFromHeader comes back.
        Bundle savedForm = saved != null ? saved : getIntent().getExtras();
        if (savedForm != null) {
            amountFromPrice = savedForm.getBoolean("amountFromPrice", false);
            repeatMode = savedForm.getBoolean("repeatMode", false);
            repeatSession = savedForm.getString("repeatSession");
            repeatRecipient = savedForm.getString("repeatRecipient");
            codeCompany = savedForm.getString("codeCompany");
            // containsKey tells "never saved" apart from a saved false, which getBoolean alone
            // cannot.
            hasSavedServiceList = savedForm.containsKey("wholesaleServiceList");
            savedServiceList = savedForm.getBoolean("wholesaleServiceList", false);
            savedShowAll = savedForm.getBoolean("wholesaleShowAll", false);
            if (savedForm.containsKey("splitSource")) {
                savedSplit = new Bundle();
                // Only these split keys are copied, each with its own type; absent keys are
                // skipped.
                for (String key : new String[]{"splitSource", "splitByQty", "splitDone", "splitSelected", "splitProfile"})
                    if (savedForm.containsKey(key)) {
                        savedSplit.putAll(subset(savedForm, key));
                    }
            }
        }
        // A saved draft is moved into the intent because readDraft only reads the intent extra.
        if (saved != null && saved.containsKey("draft")) {
            getIntent().putExtra("draft", saved.getString("draft"));
        } else if (saved == null && !getIntent().hasExtra("draft")
                && (getIntent().getBooleanExtra("startup", false) || getIntent().getBooleanExtra("reopened", false))
                && "transfer".equals(getIntent().getStringExtra("page") == null
                ? "transfer" : getIntent().getStringExtra("page"))) {
            // The left form is only restored on a fresh start without a draft, flagged as startup
            // or reopened, for the transfer page or no page.
            restoreLeftForm();
        }
        db = DataStore.get(this);
        Session.enter(this, () -> {
            try {
                render();
                BackupActivity.schedule(this);
            } catch (Exception e) {
                Ui.error(this, e);
            }
        });
    }

    private String formKey() {
        String mode = getIntent().getStringExtra("mode");
        // Each mode keeps its own left form; no mode gives the key "form_".
        return "form_" + (mode == null ? "" : mode);
    }

    private void keepLeftForm() {
        if (!"transfer".equals(page) || phone == null || profiles == null || profiles.isEmpty()) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("left_form", MODE_PRIVATE);
        // Notes are not checked, so a form holding only notes is cleared instead of kept.
        if (Ui.value(phone).isEmpty() && Ui.value(customerCode).isEmpty()
                && Ui.value(quantity).isEmpty() && Ui.value(price).isEmpty()) {
            prefs.edit().remove(formKey()).apply();
            return;
        }
        Bundle form = new Bundle();
        saveTransferForm(form, true);
        if (form.containsKey("draft")) {
            // The time goes under the same key plus "_at" for the twelve-hour limit in
            // restoreLeftForm.
            prefs.edit().putString(formKey(), form.getString("draft"))
                    .putLong(formKey() + "_at", System.currentTimeMillis()).apply();
        }
    }

    private void restoreLeftForm() {
        SharedPreferences prefs = getSharedPreferences("left_form", MODE_PRIVATE);
        String raw = prefs.getString(formKey(), null);
        // A left form is restored for at most twelve hours
        if (raw == null || System.currentTimeMillis() - prefs.getLong(
                formKey() + "_at", 0) > 12 * 60 * 60 * 1000L) {
            return;
        }
        try {
            JSONObject draft = new JSONObject(raw);
            // The restored form gets a fresh request ID, so it is not taken for the left request,
            // which restoreSplit would treat as sent once that ID has an event.
            draft.put("requestId", UUID.randomUUID().toString());
            getIntent().putExtra("draft", draft.toString());
        } catch (JSONException ignored) {}
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        saveTransferForm(out, true);
    }

    private static Bundle subset(Bundle from, String key) {
        Bundle out = new Bundle();
        Object value = from.get(key);
        // Only String, Boolean, Integer and Long are copied; any other type or a missing key gives
        // an empty bundle.
        if (value instanceof String) {
            out.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            out.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            out.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            out.putLong(key, (Long) value);
        }
        return out;
    }

    private void saveSplit(Bundle out) {
        // Nothing is saved until a split has been built.
        if (lastSplit == null || splitSource == null || splitRow == null) {
            return;
        }
        out.putString("splitSource", splitSource);
        out.putBoolean("splitByQty", splitByQty);
        // The profile ID lets restoreSplit drop a split that belongs to another profile.
        out.putLong("splitProfile", selected().optLong("id"));
        StringBuilder done = new StringBuilder();
        // -1 means no part was selected.
        int selected = -1;
        for (int i = 0; i < splitRow.getChildCount(); i++) {
            View part = splitRow.getChildAt(i);
            if (PART_DONE.equals(part.getTag())) {
                // Done parts are stored as comma-joined child indexes, for example "0,2"; a done
                // part is never also recorded as selected.
                done.append(done.length() == 0 ? "" : ",").append(i);
            } else if (part == selectedPart) {
                selected = i;
            }
        }
        out.putString("splitDone", done.toString());
        out.putInt("splitSelected", selected);
    }

    void restoreSplit(Bundle from) {
        if (from == null || splitRow == null || quantity == null) {
            return;
        }
        // A split saved for another profile is not restored
        if (from.getLong("splitProfile", 0) != selected().optLong("id")) {
            return;
        }
        // The user's current values are kept and written back once the split is rebuilt.
        String oldQty = Ui.value(quantity), oldPrice = Ui.value(price);
        int selected = from.getInt("splitSelected", -1);
        // The selected part counts as sent when its request already has an event
        boolean sentPart = selected >= 0 && draftRequestId != null
                && db.one("SELECT event_id FROM operation_meta WHERE request_id=?",
                draftRequestId).has("event_id");
        // A sent part gets a new request ID and empty fields
        if (sentPart) {
            draftRequestId = UUID.randomUUID().toString();
            oldQty = "";
            oldPrice = "";
        }
        // A missing flag defaults to splitting by quantity.
        boolean byQty = from.getBoolean("splitByQty", true);
        // Both flags are cleared in finally so an exception while writing the fields cannot leave
        // them raised.
        calculating = true;
        keepSplit = true;
        try {
            // The source goes into exactly one field and the other is cleared, so the split is
            // rebuilt from the source alone.
            quantity.setText(byQty ? from.getString("splitSource", "") : "");
            price.setText(byQty ? "" : from.getString("splitSource", ""));
        } finally {
            keepSplit = false;
            calculating = false;
        }
        boolean built = false;
        try {
            // split(false) may throw on an unusable source; then no part is marked and only the
            // fields are put back.
            split(false);
            built = true;
        } catch (RuntimeException invalid) {
            // The split is left unbuilt
        }
        if (built) {
            for (String part : from.getString("splitDone", "").split(",")) {
                if (!part.isEmpty()) {
                    int index = Integer.parseInt(part);
                    // Saved indexes beyond the rebuilt part count are skipped, since the rebuilt
                    // split can have fewer parts.
                    if (index < splitRow.getChildCount()) {
                        // markPartSent works on selectedPart, so that field is pointed at each
                        // done part first.
                        selectedPart = (TextView) splitRow.getChildAt(index);
                        markPartSent();
                    }
                }
            }
            // The selected part is restored after the done loop, which has moved selectedPart.
            if (selected >= 0 && selected < splitRow.getChildCount()) {
                selectPart((TextView) splitRow.getChildAt(selected));
                if (sentPart) {
                    markPartSent();
                }
            }
        }
        calculating = true;
        keepSplit = true;
        try {
            quantity.setText(oldQty);
            price.setText(oldPrice);
        } finally {
            keepSplit = false;
            calculating = false;
        }
        updateReceived();
    }

    private void saveTransferForm(Bundle out, boolean markRestored) {
        // Mode and split state are saved on every page; the draft itself only on the transfer page
        // with profiles.
        out.putBoolean("repeatMode", repeatMode);
        out.putString("repeatSession", repeatSession);
        out.putString("repeatRecipient", repeatRecipient);
        out.putString("codeCompany", codeCompany);
        saveSplit(out);
        // The wholesale keys are written only in wholesale mode, which is what hasSavedServiceList
        // detects.
        if (wholesaleMode) {
            out.putBoolean("wholesaleServiceList", otherMode);
            out.putBoolean("wholesaleShowAll", showAllServices != null && showAllServices.isChecked());
        }
        out.putBoolean("amountFromPrice", amountFromPrice);
        if (!"transfer".equals(page) || phone == null || profiles == null || profiles.isEmpty()) {
            return;
        }
        TransferDraft draft = new TransferDraft();
        draft.requestId = draftRequestId;
        draft.profileId = selected().optLong("id");
        draft.customerId = customerId;
        draft.phone = Ui.value(phone);
        draft.code = Ui.value(customerCode);
        draft.quantity = Ui.value(quantity);
        draft.price = Ui.value(price);
        draft.notes = Ui.value(notes);
        draft.date = recordDate(recordOnly != null && recordOnly.isChecked());
        draft.debt = debt.isChecked();
        draft.recordOnly = recordOnly.isChecked();
        JSONObject record = draft.json();
        try { record.put("restored", markRestored); } catch (JSONException ignore) {}
        out.putString("draft", record.toString());
    }

    void render() {
        stopKeyboardWatch();
        page = getIntent().getStringExtra("page");
        if (page == null) page = "home";
        // Without an active license the activity closes without rendering.
        if (!LicenseManager.isActive()) { finish(); return; }
        switch (page) {
            case "transfer" -> transfer(readDraft());
            case "history" -> HistoryScreen.show(this, getIntent().getLongExtra("customer", 0),
                    getIntent().getStringExtra("phone"));
            case "customers" -> AccountsScreen.customers(this);
            case "accounts" -> AccountsScreen.accounting(this);
            case "wholesaleAccounts" -> WholesaleStatement.accounts(this);
            case "wholesaleStatement" -> WholesaleStatement.show(this,
                    getIntent().getLongExtra("customer", 0), getIntent().getLongExtra("profile", 0));
            case "wholesaleSupplierStatement" -> WholesaleSupplierStatement.show(this,
                    getIntent().getLongExtra("supplier", 0));
            case "statement" -> AccountsScreen.statement(this, getIntent().getLongExtra("customer", 0));
            case "reports" -> AccountsScreen.reports(this);
            case "suppliers" -> AccountsScreen.suppliers(this);
            case "settings" -> SettingsScreen.show(this);
            case "centers" -> CentersScreen.show(this);
            case "guide" -> GuideScreen.show(this);
            case "followup" -> ShopTools.followUpPage(this);
            case "dayclose" -> ShopTools.dayClosePage(this);
            case "batch" -> ShopTools.batchPage(this);
            case "lines" -> SettingsScreen.lines(this);
            case "fast" -> SettingsScreen.fast(this);
            case "profiles" -> SettingsScreen.profiles(this);
            case "prices" -> SettingsScreen.prices(this);
            case "jobs" -> JobsScreen.show(this);
            case "calculator" -> calculator();
            case "favorites" -> favorites();
            // Any unknown page, "home" included, opens HomeActivity and closes this one.
            default -> { startActivity(new Intent(this, HomeActivity.class)); finish(); }
        }
    }

    static WeakReference<MainActivity> front;

    void open(String value) {
        Intent next = new Intent(this, MainActivity.class).putExtra("page", value);
        String customerMode = customerMode();
        if (customerMode != null) next.putExtra("customerMode", customerMode);
        // The transfer customer's row is kept before moving to the directory, lines or settings.
        if ("transfer".equals(page) && ("customers".equals(value)
                || "lines".equals(value) || "settings".equals(value)))
            customerBeforeDirectory = db.one("SELECT * FROM main WHERE id=?", Long.toString(customerId));
        startActivity(next);
    }

    String customerMode() {
        // The transfer page reports its own mode; other pages pass on the mode they were opened
        // with.
        return "transfer".equals(page) ? wholesaleMode ? "wholesale" : "retail"
                : getIntent().getStringExtra("customerMode");
    }

    void customerPage(String value, long id) {
        startActivity(new Intent(this, MainActivity.class).putExtra("page", value).putExtra("customer", id));
    }

    void transferPage(TransferDraft draft) {
        startActivity(new Intent(this, MainActivity.class).putExtra("page", "transfer")
                .putExtra("draft", draft.json().toString()));
    }

    // Registers the page's save action and the button that shows the unsaved state
    void trackUnsaved(Runnable save, TextView button) {
        unsavedSave = save;
        saveButton = button;
        setUnsaved(false);
    }

    void setUnsaved(boolean changed) {
        // Without a registered save action the page never counts as unsaved.
        unsaved = changed && unsavedSave != null;
        if (saveButton == null) return;
        saveButton.setText(unsaved ? "حفظ التعديلات ●" : "محفوظ ✓");
        saveButton.setTextColor(unsaved ? Color.WHITE : Ui.TEAL);
        saveButton.setBackground(Ui.ripple(this, Ui.bg(this,
                unsaved ? Ui.TEAL : SOFT, 12)));
    }

    boolean hasUnsaved() { return unsaved; }

    static android.app.AlertDialog lastLeaveDialog;

    void leave(Runnable next) {
        if (!unsaved) {
            next.run();
            return;
        }
        lastLeaveDialog = new Ui.Dialog(this).setTitle("تعديلات غير محفوظة")
                .setMessage("لم تُحفظ تعديلاتك في هذه الصفحة. ماذا تريد؟")
                .setPositiveButton("حفظ", (dialog, which) -> {
                    try {
                        unsavedSave.run();
                        // The next step runs only when the save cleared the unsaved flag; a failed
                        // or partial save stays on the page.
                        if (!unsaved) next.run();
                    } catch (Exception e) {
                        Ui.error(this, e);
                    }
                })
                .setNegativeButton("خروج دون حفظ", (dialog, which) -> {
                    // The flag is cleared first so a later leave does not ask again.
                    unsaved = false;
                    next.run();
                })
                .setNeutralButton("متابعة التعديل", null)
                .show();
        // Fonts are applied after show, once the dialog window exists.
        Ui.applyFonts(lastLeaveDialog.getWindow().getDecorView());
    }

    LinearLayout page(String title, String subtitle) {
        // A new page starts with no save action and nothing unsaved.
        unsavedSave = null;
        unsaved = false;
        saveButton = null;
        body = Ui.page(this, title, subtitle);
        LinearLayout nav = Ui.row(body);
        Ui.button(Ui.cell(nav), "‹ الرئيسية", () -> leave(() -> open("home")));
        Ui.button(Ui.cell(nav), "☰ القائمة", this::menu);
        return body;
    }

    private TransferDraft readDraft() {
        restoredDraft = false;
        try {
            JSONObject old = new JSONObject(getIntent().getStringExtra("draft"));
            // restoredDraft is reset first, so a missing or unreadable draft leaves it false and
            // gives an empty draft.
            restoredDraft = old.optBoolean("restored", false);
            return TransferDraft.from(old);
        }
        catch (Exception ignored) { return new TransferDraft(); }
    }

    private Runnable go(String value) { return () -> open(value); }
    private Runnable start(Class<?> type) { return () -> startActivity(new Intent(this, type)); }

    private void openShopHome() {
        leave(() -> startActivity(new Intent(this, HomeActivity.class)));
    }

    private Runnable mode(String value) {
        return () -> startActivity(new Intent(this, MainActivity.class)
                .putExtra("page", "transfer").putExtra("mode", value));
    }

    private void switchFromHeader() {
        // Skipped while finishing, so one switch cannot start two activities.
        if (isFinishing()) return;
        Bundle mine = new Bundle();
        // A fixed service saves its draft unmarked as restored; every other case marks it.
        saveTransferForm(mine, !fixedService);
        Intent next = new Intent(this, MainActivity.class);
        // The other mode's form, carried in from the previous switch, goes back in as plain extras
        // so onCreate reads it as savedForm, while this mode's form rides along in
        // "otherModeForm"; switching back and forth keeps each mode's fields.
        Bundle retained = getIntent().getBundleExtra("otherModeForm");
        if (retained != null) {
            next.putExtras(retained);
        }
        next.putExtra("page", "transfer").putExtra("mode", wholesaleMode ? "retail" : "wholesale")
                .putExtra("otherModeForm", mine);
        startActivity(next);
        finish();
    }

    private JSONObject current() {
        // Without loaded profiles this falls back to db.profile(6L).
        return profiles == null || profiles.isEmpty() ? db.profile(6L) : selected();
    }

}
