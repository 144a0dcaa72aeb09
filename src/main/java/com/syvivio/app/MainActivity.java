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
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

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
    private boolean stale, lockBySupplier, fixedService, wholesaleAccountPicked;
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
    private ValueAnimator[] unlockAnimators = {};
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
            // The poll stops once the activity is not resumed or the page is not transfer;
            // onResume starts it again.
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


    private void menu() { openDrawer(); }


    private JSONObject selected() { return profiles.get(selectedIndex); }


    /**
     * A line counts as wholesale when its value contains "c" or its id is 8.
     */
    static boolean wholesale(JSONObject line) { return line.optString("value").contains("c") || line.optLong("id") == 8L; }


    private static boolean syrian(long profile) { return profile == 1L || profile == 6L || profile == 7L || profile == 100001L || profile == 100002L; }


    /** In the wholesale transfer view, wholesale tools are added to the drawer's sections. */
    DrawerPanel.Section[] drawerSections() {
        // The wholesale extras appear only when both the transfer page is showing and wholesale
        // mode is on.
        boolean wholesale = "transfer".equals(page) && wholesaleMode;
        DrawerPanel.Section[] groups = baseSections(wholesale);
        if (wholesale) {
            // Sections are addressed by index: 0 is the transfers section and 3 is app management.
            // Reordering baseSections moves these insertions.
            groups[0] = withItems(groups[0], true,
                    new DrawerPanel.Item("بحث عن زبون", android.R.drawable.ic_menu_search,
                            () -> { if (wholesaleCustomers != null) wholesaleCustomers.focusSearch(); }),
                    new DrawerPanel.Item("استعلام الرصيد", android.R.drawable.ic_menu_call,
                            () -> balance("")));
            groups[3] = withItems(groups[3], false,
                    new DrawerPanel.Item("إعدادات التطبيق", android.R.drawable.ic_menu_manage,
                            () -> { Session.requireAdmin(); open("settings"); }));
        }
        return groups;
    }


    /** Returns a copy of the section with the extra items placed before or after its own items. */
    private static DrawerPanel.Section withItems(DrawerPanel.Section section,
            boolean before, DrawerPanel.Item... extra) {
        // The input section is left unchanged. For example, 3 own items plus 2 extras with
        // before=true puts the extras at 0–1 and the own items at 2–4.
        DrawerPanel.Item[] items = new DrawerPanel.Item[section.items.length + extra.length];
        System.arraycopy(before ? extra : section.items, 0,
                items, 0, before ? extra.length : section.items.length);
        System.arraycopy(before ? section.items : extra, 0, items,
                before ? extra.length : section.items.length,
                before ? section.items.length : extra.length);
        return new DrawerPanel.Section(section.title, items);
    }


    private DrawerPanel.Section[] baseSections(boolean wholesale) {
        return new DrawerPanel.Section[]{
                new DrawerPanel.Section("التحويلات",
                        new DrawerPanel.Item("سجل التحويلات", android.R.drawable.ic_menu_recent_history,
                                go("history")),
                        new DrawerPanel.Item("آخر تحويلة", android.R.drawable.ic_menu_revert,
                                () -> HistoryScreen.last(this)),
                        new DrawerPanel.Item("تحويلات تحتاج متابعة", android.R.drawable.ic_dialog_alert,
                                go("followup")),
                        new DrawerPanel.Item("تحويل لعدة أرقام", android.R.drawable.ic_menu_add, go("batch")),
                        new DrawerPanel.Item("التحويلات المفضلة", android.R.drawable.btn_star_big_off,
                                go("favorites")),
                        new DrawerPanel.Item("الطلبات والجدولة", android.R.drawable.ic_menu_today,
                                go("jobs")),
                        new DrawerPanel.Item(wholesale ? "الانتقال إلى المفرق" : "الانتقال إلى الجملة",
                                android.R.drawable.ic_menu_rotate,
                                mode(wholesale ? "retail" : "wholesale"))),
                new DrawerPanel.Section("حسابات المحل",
                        new DrawerPanel.Item("إدارة أسماء الزبائن", android.R.drawable.ic_menu_myplaces,
                                go("customers")),
                        new DrawerPanel.Item("الديون والدفعات", android.R.drawable.ic_menu_agenda,
                                go(wholesale ? "wholesaleAccounts" : "accounts")),
                        new DrawerPanel.Item("الموردون والمشتريات", android.R.drawable.ic_menu_upload,
                                wholesale ? () -> startActivity(new Intent(this, MainActivity.class)
                                        .putExtra("page", "suppliers")
                                        .putExtra("wholesaleAccounting", true))
                                        : go("suppliers")),
                        new DrawerPanel.Item("تقارير التحويلات والأرباح", android.R.drawable.ic_menu_sort_by_size,
                                go("reports")),
                        new DrawerPanel.Item("جداول الأسعار", android.R.drawable.ic_menu_edit,
                                () -> { Session.requireAdmin(); open("prices"); }),
                        new DrawerPanel.Item("عدّ النقد", android.R.drawable.ic_menu_add, go("calculator")),
                        new DrawerPanel.Item("إقفال اليومية", android.R.drawable.ic_menu_my_calendar,
                                () -> { Session.requireAdmin(); open("dayclose"); })),
                new DrawerPanel.Section("الشركات والخطوط",
                        new DrawerPanel.Item("إعدادات التحويل والشرائح", android.R.drawable.ic_menu_preferences,
                                transferSettings),
                        new DrawerPanel.Item("استعلامات الشركة", android.R.drawable.ic_menu_call,
                                () -> SettingsScreen.recentCarrier(this, current())),
                        new DrawerPanel.Item("متابعة ردود الشركة", android.R.drawable.ic_menu_view,
                                () -> CarrierResponseService.explain(this)),
                        new DrawerPanel.Item("تغيير أو تجديد رمز سيريتل", android.R.drawable.ic_lock_idle_lock,
                                () -> SettingsScreen.changeCarrierPin(this, db.profile(wholesale
                                        ? 1L : 6L))),
                        new DrawerPanel.Item("التحقق من تصريح جوال", android.R.drawable.ic_menu_search,
                                () -> SettingsScreen.handsetPermit(this))),
                new DrawerPanel.Section("إدارة التطبيق",
                        new DrawerPanel.Item("الاشتراك والتفعيل", android.R.drawable.ic_menu_info_details,
                                start(LicenseActivity.class)),
                        new DrawerPanel.Item("النسخ الاحتياطي وإدارة البيانات", android.R.drawable.ic_menu_save,
                                start(BackupActivity.class)),
                        new DrawerPanel.Item("التحقق من التحديثات", android.R.drawable.ic_popup_sync,
                                () -> Updates.check(this)),
                        new DrawerPanel.Item("قفل المحل", android.R.drawable.ic_lock_lock, this::lockShop)),
                new DrawerPanel.Section("الدليل والدعم",
                        new DrawerPanel.Item("دليل الاستخدام", android.R.drawable.ic_menu_help,
                                go("guide")),
                        new DrawerPanel.Item("مراكز التوزيع", android.R.drawable.ic_menu_mapmode,
                                go("centers")),
                        new DrawerPanel.Item("الشكاوى والاقتراحات", android.R.drawable.ic_dialog_email,
                                start(FeedbackActivity.class)),
                        new DrawerPanel.Item("تواصل مع المطور", android.R.drawable.ic_menu_info_details,
                                start(AboutActivity.class)))};
    }


    /** Runs a drawer action and reports any failure to the user. */
    private void run(Runnable action) {
        // Only Exception is caught, so Errors still propagate.
        try {
            action.run();
        } catch (Exception error) {
            Ui.error(this, error);
        }
    }


    /** Slides the side drawer in from the right over a dimmed scrim. */
    void openDrawer() {
        // Stops a second drawer from being stacked on top while one is open.
        if (drawer != null) return;
        FrameLayout root = findViewById(android.R.id.content);
        drawer = new FrameLayout(this);
        View scrim = new View(this);
        scrim.setBackgroundColor(Color.argb(120, 6, 20, 28));
        scrim.setAlpha(0f);
        scrim.setOnClickListener(v -> closeDrawer());
        drawer.addView(scrim, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The width is capped at 320dp or 84% of the screen, whichever is smaller. For example, a
        // 1080px screen at density 3 gives min(960, 907) = 907px.
        int width = Math.min(Ui.dp(this, 320), Math.round(getResources().getDisplayMetrics().widthPixels * .84f));
        String expiry = (LicenseManager.isTrial() ? "تجربة مجانية حتى " : "الاشتراك فعّال حتى ")
                + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(LicenseManager.expiry() * 1000L));
        DrawerPanel panel = new DrawerPanel(this, expiry + "\nالإصدار " + Ui.version(this), drawerSections(),
                () -> { closeDrawer(); openShopHome(); }, item -> {
                    // The drawer closes before the action runs, so a failing action is reported
                    // without the drawer staying open.
                    closeDrawer(); run(item.action);
                });
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(width,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        drawer.addView(panel, placement);
        root.addView(drawer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The panel starts a full width off to the right, then slides to 0 while the scrim fades
        // in over the same 220ms.
        panel.setTranslationX(width);
        panel.animate().translationX(0).setDuration(220).start();
        scrim.animate().alpha(1).setDuration(220).start();
    }


    void lockShop() {
        // With no admin code set, locking would not prompt on reopening, so the user is sent
        // toward settings instead.
        if (db.setting("adminpass", "").isEmpty()) {
            new Ui.Dialog(this).setTitle("قفل المحل")
                    .setMessage("لم يُضبط رمز دخول بعد، فلن يطلب التطبيق رمزاً عند فتحه. اضبط رمز المدير ورمز الموظف من إعدادات التطبيق.")
                    .setNegativeButton("إغلاق", null)
                    .setPositiveButton("فتح الإعدادات", (dialog, which) -> run(() -> { Session.requireAdmin(); open("settings"); })).show();
            return;
        }
        Session.lock();
        // Finishes every activity in this task, not just this one, after the session is locked.
        finishAffinity();
    }


    void closeDrawer() {
        if (drawer == null) return;
        FrameLayout closing = drawer;
        drawer = null;
        // Child 1 is the panel and child 0 the scrim, matching the order openDrawer adds them.
        View panel = closing.getChildAt(1);
        // Dropping the reference before the animation lets openDrawer build a fresh drawer at
        // once, while this one slides out and detaches itself.
        panel.animate().translationX(panel.getWidth()).setDuration(180).withEndAction(() -> {
            // The parent is checked because the end action runs after the animation and the view
            // may already be detached.
            ViewGroup parent = (ViewGroup) closing.getParent(); if (parent != null) parent.removeView(closing);
        }).start();
        closing.getChildAt(0).animate().alpha(0).setDuration(180).start();
    }


    @Override
    public void onBackPressed() { if (drawer != null) closeDrawer(); else leave(() -> super.onBackPressed()); }


    // Transfer screen

    private void transfer(TransferDraft draft) {
        draftRequestId = draft.requestId;
        // Without a positive profile id, the empty object has no "id", so the mode falls back to
        // retail.
        JSONObject draftProfile = draft.profileId > 0 ? db.profile(draft.profileId) : new JSONObject();
        String requestedMode = getIntent().getStringExtra("mode");
        if (requestedMode == null) {
            if (draftProfile.has("id") && wholesale(draftProfile)) requestedMode = "wholesale";
            else requestedMode = "retail";
        }
        // Any extra other than exactly "wholesale" opens retail.
        wholesaleMode = "wholesale".equals(requestedMode);
        // A draft that names a service and was not restored pins that service. Restored drafts go
        // through the normal visibility filter.
        fixedService = draft.profileId > 0 && !restoredDraft;
        profiles = new ArrayList<>();
        boolean showOnlyWholesale = db.enabled("showOnlyWholesale", true);
        for (JSONObject p : db.profiles()) {
            // Since && binds tighter than ||, this reads as hidden || (mode mismatch && (retail ||
            // showOnlyWholesale)). Retail never lists wholesale services, but wholesale also lists
            // retail ones once showOnlyWholesale is off. A pinned service skips this filter, so
            // every profile is kept.
            if (!fixedService && (db.enabled("hide_profile_" + p.optLong("id"), false)
                    || wholesale(p) != wholesaleMode
                    && (!wholesaleMode || showOnlyWholesale))) continue;
            profiles.add(p);
        }
        LinearLayout[] page = Ui.screen(this);
        LinearLayout header = page[0];
        LinearLayout bottom = page[2];
        body = page[1];
        Configuration config = getResources().getConfiguration();
        // Effective width is the dp width divided by the font scale, never by less than 1. Large
        // fonts therefore make the form narrow, but small fonts never widen it. For example, 400
        // dp at scale 1.15 is about 348, which is narrow but not very narrow.
        boolean narrow = config.screenWidthDp / Math.max(1f, config.fontScale) < 380f;
        boolean veryNarrow = config.screenWidthDp / Math.max(1f, config.fontScale) < 260f;
        TextView menuButton = Ui.text(this, narrow ? "☰" : "☰ القائمة", narrow ? 20 : 13, Color.WHITE);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setSingleLine();
        menuButton.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        menuButton.setMinimumWidth(Ui.dp(this, 48));
        menuButton.setMinimumHeight(Ui.dp(this, 48));
        menuButton.setContentDescription("القائمة");
        menuButton.setBackground(Ui.ripple(this, new ColorDrawable(Color.TRANSPARENT)));
        menuButton.setOnClickListener(x -> menu());
        header.addView(menuButton, new LinearLayout.LayoutParams(-2, -1));
        repeatToggle = Ui.text(this, "", 13, Color.rgb(169, 202, 215));
        repeatToggle.setGravity(Gravity.CENTER);
        repeatToggle.setSingleLine();
        repeatToggle.setMinimumWidth(Ui.dp(this, 48));
        repeatToggle.setPadding(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        repeatToggle.setContentDescription("تكرار التحويل لنفس الرقم");
        repeatToggle.setOnClickListener(x -> { repeatMode = !repeatMode; showRepeat(); updateRepeatTotal(); });
        repeatToggle.setMinimumHeight(Ui.dp(this, 48));
        header.addView(repeatToggle, new LinearLayout.LayoutParams(-2, -1));
        showRepeat();
        TextView modeLabel = Ui.text(this, wholesaleMode ? "الجملة" : "المفرق", 15, Color.WHITE);
        modeLabel.setTypeface(Ui.font(this, true));
        modeLabel.setGravity(Gravity.CENTER);
        modeLabel.setSingleLine();
        modeLabel.setPadding(0, 0, 0, 0);
        header.addView(modeLabel, new LinearLayout.LayoutParams(0, -1, 1));
        Button modeSwitch = new Button(this);
        // The header names the active interface; the button names the destination.
        String modeTarget = wholesaleMode ? "المفرق" : "الجملة";
        modeSwitch.setText(veryNarrow ? modeTarget : "إلى " + modeTarget);
        modeSwitch.setContentDescription("إلى " + modeTarget);
        modeSwitch.setSingleLine();
        modeSwitch.setTextSize(13);
        modeSwitch.setTypeface(Ui.font(this, true));
        modeSwitch.setTextColor(Color.WHITE);
        modeSwitch.setAllCaps(false);
        modeSwitch.setMinWidth(Ui.dp(this, 48));
        modeSwitch.setMinimumWidth(Ui.dp(this, 48));
        modeSwitch.setMinHeight(Ui.dp(this, 48));
        modeSwitch.setMinimumHeight(Ui.dp(this, 48));
        modeSwitch.setStateListAnimator(null);
        modeSwitch.setBackgroundResource(R.drawable.mode_switch_pill);
        int side = Ui.dp(this, veryNarrow ? 5 : 9);
        modeSwitch.setPadding(side, 0, side, 0);
        if (!veryNarrow) modeSwitch.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_mode_switch, 0, 0, 0);
        if (!veryNarrow) modeSwitch.setCompoundDrawablePadding(Ui.dp(this, 4));
        modeSwitch.setOnClickListener(x -> {
            // With no parts left, switching is immediate. Otherwise the user must first confirm
            // closing the split list.
            if (partsLeft() == 0) switchFromHeader();
            else new Ui.Dialog(this).setTitle("إنهاء التقسيم والتبديل؟")
                .setMessage("سيبقى الرقم والمبلغ محفوظين، وتُغلق قائمة أجزاء التحويل الحالية.")
                .setNegativeButton("متابعة التقسيم", null)
                .setPositiveButton("تبديل الواجهة", (d, w) -> switchFromHeader()).show();
        });
        header.addView(modeSwitch, new LinearLayout.LayoutParams(-2, -1));
        // Stops before anything that calls selected(). With no profiles the header and its mode
        // switch still work, but the form fields stay unset.
        if (profiles.isEmpty()) {
            Ui.label(body, "لا توجد خدمات؛ أضفها من إعدادات الخطوط");
            return;
        }
        // Falls back to the first service when the draft's profile is not in the filtered list. If
        // ids repeat, the last match wins.
        selectedIndex = 0;
        for (int i = 0; i < profiles.size(); i++) if (profiles.get(i).optLong("id") == draft.profileId)
            selectedIndex = i;
        // Only restored drafts reach this. A pinned draft is matched against the unfiltered list,
        // so the loop above already finds its profile when it exists.
        if (restoredDraft && draft.profileId > 0 && selected().optLong("id") != draft.profileId)
            selectProfile(draft.profileId);
        // Carrier follows the selected service, so this must stay after the selection steps above.
        carrier = syrian(selected().optLong("id")) ? "syr" : "mtn";
        // otherMode can only start true when the form opens on a pinned or restored service. It is
        // set when that service is non-standard, or when wholesale mode opened a non-wholesale
        // service (&& binds before ||).
        otherMode = (fixedService || restoredDraft)
                && (!standard(selected().optLong("id"))
                || wholesaleMode && !wholesale(selected()));
        // In wholesale mode, a saved service-list choice replaces the value computed above.
        if (wholesaleMode && hasSavedServiceList) otherMode = savedServiceList;
        customerId = draft.customerId;
        customerService = selected().optLong("id");
        wholesaleAccountPicked = customerId > 0;
        selectedDate = recordDate(true);
        long expiry = LicenseManager.expiry();
        // expiry is in seconds, hence the ×1000 against currentTimeMillis. Integer division
        // truncates toward zero, so 71 hours left gives 2 days. Anything under 24 hours left, or
        // up to a day past expiry, gives 0 and reads as "today"; anything later past expiry goes
        // negative and also reads as "today".
        long daysLeft = (expiry * 1000L - System.currentTimeMillis()) / 86400000L;
        // A non-positive expiry never shows the banner.
        if (expiry > 0 && daysLeft <= 3) {
            // Warn during the final three days of the subscription or trial.
            TextView b = Ui.text(this, (LicenseManager.isTrial() ? "⚠ التجربة المجانية تنتهي " : "⚠ الاشتراك ينتهي ")
                    + (daysLeft <= 0 ? "اليوم"
                    : "خلال " + daysLeft + (daysLeft == 1 ? " يوم" : " أيام"))
                    + " — اضغط للتجديد", 12, ShopTools.RED);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 2));
            b.setContentDescription("subscription-warning");
            b.setOnClickListener(x -> startActivity(new Intent(this, LicenseActivity.class)));
            body.addView(b);
        }
        // The whole row is hidden, not just the banner, so its space collapses too.
        setupBanner = Ui.action(Ui.row(body), "", 0xfffdecec, ShopTools.RED, 44,
                () -> { Session.requireProfiles(db); open("lines"); });
        setupBanner.setTextSize(13);
        setupBanner.setContentDescription("تنبيه إعداد الشريحة");
        ((View) setupBanner.getParent()).setVisibility(View.GONE);
        buildLockCard();
        // Rebuilding the form replaces its balance cells instead of appending to them.
        balanceCells.clear();
        followBanner = Ui.action(Ui.row(body), "", 0xfffff3e0, ShopTools.AMBER, 40,
                () -> open("followup"));
        followBanner.setTextSize(13);
        updateFollowBanner();
        if (wholesaleMode) {
            LinearLayout brandRow = Ui.row(body);
            // Order is Syriatel, MTN, then other services, which chooseCarrier receives as an
            // empty carrier.
            carrierButtons = new View[] {
                    logoButton(brandRow, "syr", "Syriatel", () -> chooseCarrier("syr")),
                    logoButton(brandRow, "mtn", "MTN", () -> chooseCarrier("mtn")),
                    Ui.action(brandRow, "خدمات أخرى", SOFT, Ui.NAVY, 42, () -> chooseCarrier("")) };
            otherBlock = Ui.column(this);
            body.addView(otherBlock);
            // Starts from the saved checkbox state if there is one, otherwise from the inverse of
            // showOnlyWholesale. It is forced on whenever other-mode opened a non-wholesale
            // service.
            showAllServices = Ui.box(otherBlock, "عرض كل الخدمات", (hasSavedServiceList
                    ? savedShowAll : !showOnlyWholesale) || (otherMode && !wholesale(selected())));
            serviceChooser = Ui.column(this);
            otherBlock.addView(serviceChooser);
            // Attached after the initial state is set, so building the box does not reload the
            // chooser. When otherMode is set, the chooser is loaded explicitly near the end of
            // this method.
            showAllServices.setOnCheckedChangeListener((x, y) -> loadServiceChooser());
            Ui.button(otherBlock, "التحقق من تصريح جوال", () -> SettingsScreen.handsetPermit(this));
        }
        detail = Ui.text(this, "", 13, Ui.MUTED);
        detail.setGravity(Gravity.CENTER);
        detail.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 2));
        FrameLayout detailOverlay = new FrameLayout(this);
        LinearLayout retailDetailRow = null;
        if (!wholesaleMode) {
            retailDetailRow = new LinearLayout(this);
            retailDetailRow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            retailDetailRow.setGravity(Gravity.CENTER_VERTICAL);
            detailOverlay.addView(retailDetailRow, new FrameLayout.LayoutParams(-1, -2));
            retailRepeatTotal = Ui.text(this, "", 16, Color.WHITE);
            retailRepeatTotal.setTypeface(Ui.font(this, true));
            retailRepeatTotal.setGravity(Gravity.CENTER);
            retailRepeatTotal.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
            // Caps the badge at two fifths of the screen width, in whole dp: 360 dp gives 144 dp.
            retailRepeatTotal.setMaxWidth(Ui.dp(this, config.screenWidthDp * 2 / 5));
            retailRepeatTotal.setBackground(Ui.bg(this, UNITS_FILL, 9));
            retailRepeatTotal.setVisibility(View.GONE);
            retailDetailRow.addView(retailRepeatTotal, new LinearLayout.LayoutParams(-2, -2));
            retailDetailRow.addView(detail, new LinearLayout.LayoutParams(0, -2, 1));
        } else detailOverlay.addView(detail, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        clearTop = Ui.text(this, "✕ تفريغ", 12, ShopTools.RED);
        clearTop.setTypeface(Ui.font(this, true));
        clearTop.setGravity(Gravity.CENTER);
        clearTop.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 4));
        clearTop.setBackground(Ui.ripple(this, Ui.bg(this, 0xfffdecec, 14)));
        clearTop.setContentDescription("تفريغ الخانات");
        clearTop.setOnClickListener(x -> clearForm());
        // INVISIBLE rather than GONE keeps its space, so the detail text does not shift when the
        // button appears.
        clearTop.setVisibility(View.INVISIBLE);
        if (retailDetailRow != null) retailDetailRow.addView(clearTop, new LinearLayout.LayoutParams(-2, -2));
        else detailOverlay.addView(clearTop, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        customersSlot = null;
        // The customers slot is added before the detail line, so the customer list sits above it.
        // WholesaleCustomers falls back to body only when the slot is missing.
        if (wholesaleMode) { customersSlot = Ui.column(this); body.addView(customersSlot, new LinearLayout.LayoutParams(-1, -2)); }
        body.addView(detailOverlay, new LinearLayout.LayoutParams(-1, -2));
        Runnable dictatePhone = () -> dictateNumber(false);
        Runnable pasteTap = () -> pasteNumber();
        boolean pasteFirst = db.enabled("show_paste_button", false);
        codeRow = Ui.row(body);
        customerCode = Ui.field(codeRow, "كود التحويل", draft.code,
                wholesaleMode ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_NUMBER, 20);
        if (wholesaleMode) customerCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        customerCode.setTextSize(24);
        customerCode.setLetterSpacing(0.03f);
        ((LinearLayout.LayoutParams) customerCode.getLayoutParams()).height = Ui.dp(this, 56);
        Ui.changes(customerCode, () -> {
            // Bold when there is text, regular when empty. The identity check avoids setting the
            // same typeface on every keystroke.
            Typeface f = Ui.font(this, !Ui.value(customerCode).isEmpty());
            if (customerCode.getTypeface() != f) customerCode.setTypeface(f);
        });
        // Applies the bold face to a code already present in the draft.
        if (!Ui.value(customerCode).isEmpty()) customerCode.setTypeface(Ui.font(this, true));
        if (wholesaleMode) {
            FrameLayout codeSlot = Ui.framed(customerCode);
            Ui.chip(codeSlot, "نطق", "نطق كود التحويل", false, 0, () -> dictateNumber(true));
            Ui.chip(codeSlot, "QR", "قراءة كود التحويل", false, 1, () -> scan(true));
            // The 86 dp end padding leaves room for the two chips laid over the field.
            customerCode.setPaddingRelative(Ui.dp(this, 6), Ui.dp(this, 4),
                    Ui.dp(this, 86), Ui.dp(this, 4));
        }
        phoneRow = Ui.row(body);
        if (!wholesaleMode) {
            if (pasteFirst) Ui.tool(phoneRow, "لصق", "لصق الرقم", pasteTap);
            else Ui.tool(phoneRow, "نطق", "نطق الرقم", dictatePhone);
        }
        phone = Ui.field(phoneRow, "رقم الموبايل", draft.phone, InputType.TYPE_CLASS_PHONE,
                wholesaleMode ? 24 : 30);
        ((LinearLayout.LayoutParams) phone.getLayoutParams()).height =
                Ui.dp(this, wholesaleMode ? 56 : 64);
        phone.setLetterSpacing(0.03f);
        // Refits only when the width changes; height-only layout passes are ignored.
        phone.addOnLayoutChangeListener((v, left, top, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) fitNumber();
        });
        suggestions();
        carrierLogo = new ImageView(this);
        phone.setCompoundDrawablePadding(Ui.dp(this, 6));
        Ui.tool(phoneRow, "حساب", "اختيار زبون أو جهة اتصال", () -> chooseAccount());
        infoRow = new LinearLayout(this);
        infoRow.setOrientation(LinearLayout.HORIZONTAL);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        infoRow.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 8), 0);
        deliveredLine = Ui.text(this, "", 13, Ui.TEAL);
        deliveredLine.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        deliveredLine.setTextAlignment(android.view.View.TEXT_ALIGNMENT_VIEW_START);
        deliveredLine.setTypeface(Ui.font(this, true));
        deliveredLine.setMaxLines(1);
        deliveredLine.setEllipsize(TextUtils.TruncateAt.END);
        infoRow.addView(deliveredLine,
                new LinearLayout.LayoutParams(0, -2, 1));
        historyLink = Ui.text(this, "سجل ‹", 12, Ui.TEAL);
        historyLink.setTypeface(Ui.font(this, true));
        historyLink.setGravity(Gravity.CENTER);
        historyLink.setPadding(Ui.dp(this, 12), Ui.dp(this, 3), Ui.dp(this, 12), Ui.dp(this, 3));
        historyLink.setBackground(Ui.ripple(this, Ui.bg(this, SOFT, 14)));
        historyLink.setContentDescription("سجل تحويلات هذا الرقم");
        historyLink.setOnClickListener(x -> openNumberHistory());
        infoRow.addView(historyLink, new LinearLayout.LayoutParams(-2, -2));
        infoRow.setVisibility(View.GONE);
        body.addView(infoRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout amountRow = Ui.row(body);
        if (!wholesaleMode) Ui.tool(amountRow, "فئات", "اختيار فئة من جدول الأسعار", () -> pickBand());
        quantity = Ui.field(amountRow, "الرصيد", draft.quantity,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 22);
        if (!wholesaleMode) Ui.tool(amountRow, "تقسيم", "تقسيم المبلغ على فئات الأسعار ليوصل كاملاً",
                () -> split());
        price = Ui.field(amountRow, "السعر", draft.price,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 22);
        price.setVisibility(db.enabled("show_price", true) ? View.VISIBLE : View.GONE);
        if (wholesaleMode) {
            boolean priceVisible = price.getVisibility() == View.VISIBLE;
            FrameLayout amountSlot = Ui.framed(quantity);
            Ui.chip(amountSlot, "فئات", "اختيار فئة من جدول الأسعار", true, 0, () -> pickBand());
            if (priceVisible) {
                Ui.chip(Ui.framed(price), "تقسيم", "تقسيم المبلغ على فئات الأسعار ليوصل كاملاً",
                        false, 0, () -> split());
                // Each 44 dp inset clears one chip. With price hidden, both chips sit on quantity,
                // so it is inset on both sides.
                quantity.setPaddingRelative(Ui.dp(this, 44), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
                price.setPaddingRelative(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 44), Ui.dp(this, 4));
            } else {
                Ui.chip(amountSlot, "تقسيم", "تقسيم المبلغ على فئات الأسعار ليوصل كاملاً",
                        false, 0, () -> split());
                quantity.setPaddingRelative(Ui.dp(this, 44), Ui.dp(this, 4), Ui.dp(this, 44), Ui.dp(this, 4));
            }
        }
        splitHead = new LinearLayout(this);
        splitHead.setOrientation(LinearLayout.HORIZONTAL);
        splitHead.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), 0);
        splitWanted = Ui.text(this, "", 12, Ui.MUTED);
        splitActual = Ui.text(this, "", 12, Ui.MUTED);
        splitActual.setGravity(Gravity.END);
        splitHead.addView(splitWanted, new LinearLayout.LayoutParams(0, -2, 1));
        splitHead.addView(splitActual, new LinearLayout.LayoutParams(0, -2, 1));
        splitHead.setVisibility(View.GONE);
        body.addView(splitHead, new LinearLayout.LayoutParams(-1, -2));
        splitLabels = new LinearLayout(this);
        splitLabels.setOrientation(LinearLayout.HORIZONTAL);
        splitLabels.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), 0);
        splitSent = Ui.text(this, "", 13, 0xff1b8c4a);
        splitSent.setTypeface(Ui.font(this, true));
        splitExtra = Ui.text(this, "", 12, Ui.MUTED);
        splitExtra.setGravity(Gravity.END);
        splitLabels.addView(splitSent, new LinearLayout.LayoutParams(0, -2, 1));
        splitLabels.addView(splitExtra, new LinearLayout.LayoutParams(0, -2, 1));
        splitLabels.setVisibility(View.GONE);
        body.addView(splitLabels, new LinearLayout.LayoutParams(-1, -2));
        splitBar = new FrameLayout(this);
        splitBar.setBackground(Ui.bg(this, 0xffe2ece8, 4));
        splitFill = new View(this);
        GradientDrawable fill = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[] { 0xff2eaa62, 0xff1b8c4a });
        fill.setCornerRadius(Ui.dp(this, 4));
        splitFill.setBackground(fill);
        // Starts at zero width, so the bar shows no progress until its width is set.
        splitBar.addView(splitFill, new FrameLayout.LayoutParams(0, -1, Gravity.START));
        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 7));
        barLp.setMargins(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 6));
        splitBar.setVisibility(View.GONE);
        body.addView(splitBar, barLp);
        splitRow = Ui.row(body);
        splitRow.setVisibility(View.GONE);
        splitInfo = Ui.text(this, "", 12, Ui.TEAL); splitInfo.setGravity(Gravity.CENTER); splitInfo.setVisibility(View.GONE); body.addView(splitInfo);
        received = Ui.text(this, "", 12, Ui.MUTED);
        received.setGravity(Gravity.CENTER);
        received.setPadding(0, 0, 0, 0);
        body.addView(received);
        actionsRow = Ui.row(body);
        unitsButton = Ui.action(actionsRow, "وحدات", UNITS_FILL, Color.WHITE, 50,
                () -> quickTransfer("units"));
        billsButton = Ui.action(actionsRow, "فواتير", BILLS_FILL, Color.WHITE, 50,
                () -> quickTransfer("bills"));
        cashButton = Ui.action(actionsRow, "كاش", CASH_FILL, Color.WHITE, 50,
                () -> quickTransfer("cash"));
        orderButton = Ui.action(actionsRow, "طلب", Ui.NAVY, Color.WHITE, 50,
                () -> submitSelected());
        // Assumes Ui.screen places body directly inside a ScrollView; the cast fails otherwise.
        actionsScroll = (ScrollView) body.getParent();
        keepActionsVisibleWhenResized(actionsScroll, actionsRow);
        LinearLayout controlsRow = Ui.row(body);
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        if (wholesaleMode) {
            assigned = Ui.action(controlsRow, "", SOFT, Ui.TEAL, 44, () -> chooseAccount());
            assigned.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); assigned.setTextSize(13); assigned.setMaxLines(1); assigned.setEllipsize(TextUtils.TruncateAt.END); ((LinearLayout.LayoutParams) assigned.getLayoutParams()).weight = 1.3f;
            // Parsed as debt || (blankDraft && setting): a saved debt flag always wins, and the
            // stored default applies only to a blank draft.
            debt = Ui.box(controlsRow, "بالدين", draft.debt || blankDraft(draft) && db.enabled("defualtpaid", false));
            recordOnly = Ui.box(controlsRow, "تسجيل فقط", draft.recordOnly);
            debt.setTextSize(13); recordOnly.setTextSize(13);
            recordOnly.setOnCheckedChangeListener((x, y) -> refresh());
            wholesaleCustomers = new WholesaleCustomers(this, customersSlot != null
                    ? customersSlot : body,
                    (AutoCompleteTextView) phone, (AutoCompleteTextView) customerCode);
            LinearLayout historyRow = Ui.row(body); historyRow.setGravity(Gravity.CENTER_VERTICAL);
            Ui.action(historyRow, "≡ السجل", SOFT, Ui.TEAL, 44, this::openWholesaleFormHistory);
            if (Session.permitted(db, "showevnet")) Ui.action(historyRow, "ملخص اليوم", SOFT, Ui.TEAL, 44, () -> ShopTools.todaySummary(this));
            manualDate = Ui.action(historyRow, "", SOFT, Ui.NAVY, 44, this::pickDate);
        } else {
            debt = Ui.box(controlsRow, "بالدين", draft.debt || blankDraft(draft) && db.enabled("defualtpaid", false));
            recordOnly = Ui.box(controlsRow, "تسجيل فقط", draft.recordOnly);
            LinearLayout customerRow = Ui.row(body); customerRow.setGravity(Gravity.CENTER_VERTICAL);
            assigned = Ui.action(customerRow, "", SOFT, Ui.TEAL, 44, () -> chooseAccount());
            Ui.action(customerRow, "≡ السجل", SOFT, Ui.TEAL, 44, () -> open("history"));
        }
        notes = new EditText(this); notes.setText(draft.notes);
        // The reprice flag tells which field was edited: false for quantity, true for price.
        // Quantity edits drop the split unless keepSplit is set.
        Ui.changes(quantity, () -> { if (!keepSplit) clearSplit(); reprice(false); });
        Ui.changes(price, () -> reprice(true));
        for (EditText field : new EditText[] { phone, customerCode, quantity, price })
            if (field != null) Ui.changes(field, () -> { lastTouch = SystemClock.uptimeMillis(); updateClearButton(); });
        updateClearButton();
        Ui.changes(phone, () -> { updateDelivered(); updateRepeatTotal(); });
        updateDelivered();
        Ui.changes(phone, this::onRecipientChanged);
        showLogo(detectCarrier(draft.phone));
        colorNumber();
        if (db.enabled("show_fast_task", true)) {
            LinearLayout quickRow = Ui.row(body);
            Ui.action(quickRow, "＋ مفضلة", SOFT, Ui.TEAL, 40,
                    () -> saveFavorite());
            Ui.action(quickRow, "المفضلة", SOFT, Ui.TEAL, 40,
                    () -> open("favorites"));
            Ui.action(quickRow, "جدولة", SOFT, Ui.TEAL, 40, () -> {
                // The scheduled copy gets its own request id, so it never shares one with the
                // form's draft.
                TransferDraft scheduled = snapshot(); scheduled.requestId = UUID.randomUUID().toString();
                JobsScreen.schedule(this, scheduled);
            });
            Ui.action(quickRow, "الطلبات", SOFT, Ui.TEAL, 40, () -> open("jobs"));
            Ui.action(quickRow, "التاريخ", SOFT, Ui.TEAL, 40, this::pickDate);
        }
        if (wholesaleMode) {
            Ui.changes(customerCode, () -> wholesaleInputChanged(true));
            Ui.changes(phone, () -> wholesaleInputChanged(false));
            customerCode.setOnFocusChangeListener((v, focused) -> {
                if (!focused) resolveWholesaleRecipient(false);
            });
            phone.setOnFocusChangeListener((v, focused) -> {
                if (!focused) resolveWholesaleRecipient(false);
            });
        }
        if (wholesaleMode) { recentTransfers = Ui.column(this); body.addView(recentTransfers); recent(); }
        if (wholesaleMode) {
            bottom.setVisibility(View.VISIBLE);
            bottom.setPadding(Ui.dp(this, 4), Ui.dp(this, 2), Ui.dp(this, 4), Ui.dp(this, 2));
            hideWithKeyboard(bottom);
            Ui.action(bottom, "آخر عملية", Ui.NAVY, Color.WHITE, 44,
                    () -> HistoryScreen.last(this, selected().optLong("id"))).setTextSize(12);
            Ui.action(bottom, "رصيد وحدات", Ui.NAVY, Color.WHITE, 44,
                    () -> balance("units")).setTextSize(12);
            Ui.action(bottom, "رصيد كاش", Ui.NAVY, Color.WHITE, 44,
                    () -> balance("cash")).setTextSize(12);
            TextView totalBalance = Ui.action(bottom, "الرصيد", Ui.NAVY, Color.WHITE, 44,
                    () -> balance(""));
            totalBalance.setTextSize(12);
            totalBalance.setContentDescription("استعلام الرصيد");
            Ui.action(bottom, "المحاسبة", Ui.NAVY, Color.WHITE, 44,
                    () -> open("wholesaleAccounts")).setTextSize(12);
        } else {
            LinearLayout serviceTools = Ui.row(body);
            Ui.action(serviceTools, "تجديد رمز سيرياتل", SOFT, Ui.NAVY, 42,
                    () -> SettingsScreen.changeCarrierPin(this, db.profile(6L))).setTextSize(13);
            Ui.action(serviceTools, "الديون والمحاسبة", SOFT, Ui.NAVY, 42,
                    () -> open("accounts")).setTextSize(13);
            Ui.action(serviceTools, "آخر تحويلة", SOFT, Ui.NAVY, 42,
                    () -> HistoryScreen.last(this)).setTextSize(13);
            if (Session.permitted(db, "showevnet")) Ui.action(serviceTools, "ملخص اليوم", SOFT, Ui.NAVY, 42, () -> ShopTools.todaySummary(this)).setTextSize(13);
            balances();
        }
        if (wholesaleMode && otherMode) loadServiceChooser();
        refresh();
        // Initial pricing works like this. If only a price is present, quantity is derived from
        // it. If the price is empty, it is derived from quantity. If both are present, neither is
        // recomputed and only the received line updates.
        if (Ui.value(quantity).isEmpty() && !Ui.value(price).isEmpty()) reprice(true);
        else if (Ui.value(price).isEmpty()) reprice(false); else updateReceived();
        // Restored after the form is priced, then cleared so it applies only once.
        if (savedSplit != null) { restoreSplit(savedSplit); savedSplit = null; }
        // Autofocus applies only to a fresh wholesale form whose code row is visible and empty.
        if (wholesaleMode && !restoredDraft && !fixedService
                && codeRow.getVisibility() == View.VISIBLE && Ui.value(customerCode).isEmpty()) {
            if (wholesaleCustomers != null) wholesaleCustomers.focusSearch();
            else customerCode.requestFocus();
        }
        if (getIntent().getBooleanExtra("startup", false)) {
            askStartChoice();
            // The storage prompt is skipped while the start-choice dialog is showing, so the two
            // are not stacked.
            if (startDialog == null || !startDialog.isShowing()) StorageAccess.askAtLaunch(this);
        }
    }


    private void keepActionsVisibleWhenResized(ScrollView scroll, View actions) {
        // This only reacts when the scroll view got shorter, as when the keyboard opens. It is
        // posted so the positions are read after the new layout is done.
        scroll.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> { if(bottom - top < oldBottom - oldTop) scroll.post(() -> revealActions(scroll, actions)); });
    }


    void revealActions() {
        if(actionsScroll != null && actionsRow != null) revealActions(actionsScroll, actionsRow);
    }


    private static void revealActions(ScrollView scroll, View actions) {
        View focus = scroll.findFocus();
        // Nothing scrolls unless an EditText has focus, and the field with this content
        // description is excluded so it stays where the user put it.
        if(!(focus instanceof EditText) || "بحث زبائن الخدمة".contentEquals(String.valueOf(focus.getContentDescription()))) return;
        Rect focused = new Rect();
        focus.getDrawingRect(focused);
        scroll.offsetDescendantRectToMyCoords(focus, focused);
        Rect buttons = new Rect();
        actions.getDrawingRect(buttons);
        scroll.offsetDescendantRectToMyCoords(actions, buttons);
        // The scroll is the smaller of two distances: how far the buttons' bottom plus a 6dp
        // margin lies below the visible area, and how far the focused field's top lies below the
        // current scroll position. This way the focused field is never pushed above the top edge.
        // For example, with density 3 (6dp = 18px), buttons.bottom=900, scrollY=0, height=700 and
        // focused.top=150, the candidates are 218 and 150, so the scroll is 150.
        int shift = Math.min(buttons.bottom + Ui.dp(scroll.getContext(), 6)
                - (scroll.getScrollY() + scroll.getHeight()), focused.top - scroll.getScrollY());
        if(shift > 0) scroll.smoothScrollBy(0, shift);
    }


    @SuppressWarnings("deprecation") private void hideWithKeyboard(View target) {
        // Any earlier listener is removed first so only one watcher ever toggles the target.
        stopKeyboardWatch();
        View decor = getWindow().getDecorView();
        keyboardWatch = () -> {
            Rect visible = new Rect();
            decor.getWindowVisibleDisplayFrame(visible);
            // The keyboard counts as open only when more than 150dp of the window is covered.
            // Smaller gaps, such as a navigation bar, leave the target visible.
            boolean open = decor.getHeight() - visible.bottom > Ui.dp(this, 150);
            int state = open ? View.GONE : View.VISIBLE;
            // Visibility is written only on a real change; writing it on every layout pass would
            // trigger yet another layout.
            if(target.getVisibility() != state) target.setVisibility(state);
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(keyboardWatch);
    }


    @SuppressWarnings("deprecation") private void stopKeyboardWatch() {
        if(keyboardWatch == null) return;
        getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardWatch);
        keyboardWatch = null;
    }


    private void askStartChoice() {
        if(!HomeActivity.needsStartChoice(db)) return;
        startDialog = new Ui.Dialog(this)
            .setTitle("اختر الواجهة السريعة")
            .setMessage("أي واجهة تفتح مباشرة عند تشغيل التطبيق؟\nيمكنك تغييرها لاحقاً من الإعدادات.")
            .setCancelable(false)
            .setPositiveButton("المفرق", (dialog, which) -> chooseStart(true))
            .setNegativeButton("الجملة", (dialog, which) -> chooseStart(false))
            .create();
        startDialog.show();
        // Fonts are applied after show(), once the dialog's views exist.
        Ui.applyFonts(startDialog.getWindow().getDecorView());
    }


    private void chooseStart(boolean retail) {
        HomeActivity.applyStartChoice(db, retail);
        // Here retail != wholesaleMode means this screen already matches the choice, so it stays
        // and only the storage prompt runs. Otherwise a new instance opens in the chosen mode and
        // this one finishes.
        if(retail != wholesaleMode) StorageAccess.askAtLaunch(this);
        if(retail == wholesaleMode) {
            startActivity(new Intent(this, MainActivity.class)
                .putExtra("page", "transfer").putExtra("mode", retail ? "retail" : "wholesale")
                .putExtra("startup", true));
            finish();
        }
    }


    static String detectCarrier(String value) {
        String n = Numbers.phone(value);
        // A number typed without its leading 0, such as "944…", is compared as "0944…".
        if(n.startsWith("9")) n = "0" + n;
        // Fewer than three digits, or an unlisted prefix, gives null, meaning no carrier is known.
        if(n.length() < 3) return null;
        String p = n.substring(0, 3);
        if(Arrays.asList("094", "095", "096").contains(p)) return "mtn";
        return Arrays.asList("093", "098", "099").contains(p) ? "syr" : null;
    }


    private int logo(String carrier) {
        return getResources().getIdentifier(
            "syr".equals(carrier) ? "carrier_syriatel" : "carrier_mtn", "drawable", getPackageName());
    }


    void colorNumber() {
        if(phone == null) return;
        String number = Numbers.phone(Ui.value(phone));
        phone.setTextColor(number.isEmpty() ? Ui.NAVY
            : recipientReady(number) ? NUMBER_OK : NUMBER_TYPING);
        Typeface wanted = Ui.font(this, !number.isEmpty());
        if(phone.getTypeface() != wanted) phone.setTypeface(wanted); // بلا رمش عند كل حرف
    }


    private static String digitsOnly(String value) {
        return Numbers.latin(value == null ? "" : value).replaceAll("\\s", "");
    }


    /**
     * A first digit from 1 to 8 marks a secret code. An empty value, or one starting with 0 or 9,
     * is treated as a phone number.
     */
    static boolean codeStart(String value) {
        String n = digitsOnly(value);
        return !n.isEmpty() && n.charAt(0) >= '1' && n.charAt(0) <= '8';
    }


    static int codeLength(String carrier) {
        // Any value other than "syr" gets the 9-digit length.
        return "syr".equals(carrier) ? 8 : 9;
    }


    static boolean completeRecipient(String value) {
        return Numbers.phone(value == null ? "" : value).matches("09[0-9]{8}");
    }


    /**
     * The value is ready when it is a full 10-digit 09 number, or a code whose company was picked
     * and whose length matches it exactly. With "mtn", "123456789" is ready and "12345678" is not.
     */
    boolean recipientReady(String value) {
        return completeRecipient(value)
            || codeCompany != null && codeStart(value)
                && digitsOnly(value).length() == codeLength(codeCompany);
    }


    void onRecipientChanged() {
        // Text filled in by code is ignored while fillingCustomer is set. In wholesale, only a
        // selected profile whose value contains "p" reacts.
        if(phone == null || fillingCustomer
                || wholesaleMode && !selected().optString("value").contains("p")) return;
        String v = Ui.value(phone);
        if(!codeStart(v)) {
            // Leaving code form forgets the picked company, so the next code asks again.
            codeCompany = null;
            hideCodeChooser();
        } else if(codeCompany == null && phone.hasFocus()) showCodeChooser();
        String company = detectCarrier(v);
        // A carrier found from the prefix wins; the picked company applies only to codes.
        if(company == null && codeStart(v)) company = codeCompany;
        showLogo(company);
        colorNumber();
        // Focus moves on only while the user is typing in the number field. The move is posted so
        // it runs after the current text change finishes.
        if(phone.hasFocus() && quantity != null && recipientReady(v)) {
            View target = wholesaleMode && selected().optString("value").contains("c")
                && Ui.value(customerCode).isEmpty() ? customerCode : quantity;
            target.post(() -> target.requestFocus());
        }
        if(company == null || fixedService || otherMode || company.equals(carrier)) return;
        if(wholesaleMode) chooseCarrier(company);
        else {
            carrier = company;
            // The old id is read before selectProfile replaces the selection, since resplit needs
            // it.
            long old = selected().optLong("id");
            selectProfile(retailTarget(db, company.equals("syr"), "units"));
            refresh();
            resplit(old);
            reprice(amountFromPrice);
        }
    }


    @SuppressWarnings("deprecation") void showCodeChooser() {
        if(codePopup != null && codePopup.isShowing()) return;
        // The popup is sized from the field, so an unmeasured or detached field retries later. The
        // conditions are checked again because the user may have typed or left meanwhile.
        if(phone.getWidth() == 0 || phone.getWindowToken() == null) {
            phone.post(() -> {
                if(codeCompany == null && codeStart(Ui.value(phone)) && phone.hasFocus()) showCodeChooser();
            });
            return;
        }
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        box.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 8));
        GradientDrawable frame = Ui.bg(this, Color.WHITE, 14);
        frame.setStroke(Ui.dp(this, 1), Ui.LINE);
        box.setBackground(frame);
        TextView hint = Ui.text(this, "كود سري — لأي شركة؟", 13, Ui.NAVY);
        hint.setTypeface(Ui.font(this, true));
        hint.setGravity(Gravity.CENTER);
        box.addView(hint, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setBaselineAligned(false);
        box.addView(row, new LinearLayout.LayoutParams(-1, -2));
        for(String code : new String[]{"syr", "mtn"}) {
            String name = "syr".equals(code) ? "سيريتل" : "MTN";
            TextView b = Ui.action(row, name, SOFT, Ui.NAVY, 44, () -> pickCodeCompany(code));
            b.setTextSize(15);
            b.setMaxLines(1);
            Drawable start = getResources().getDrawable(logo(code)).mutate();
            int h = Ui.dp(this, 22);
            // The width follows the drawable's aspect ratio and is capped at 46dp. max(1, …) keeps
            // a missing intrinsic height from dividing by zero or flipping the sign.
            int w = Math.round((float) h * start.getIntrinsicWidth()
                / Math.max(1, start.getIntrinsicHeight()));
            start.setBounds(0, 0, Math.min(w, Ui.dp(this, 46)), h);
            b.setCompoundDrawablesRelative(start, null, null, null);
            b.setCompoundDrawablePadding(Ui.dp(this, 6));
            b.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), 0);
            b.setContentDescription("كود " + name);
        }
        // The popup is not focusable, so the number field keeps focus and the keyboard stays open.
        PopupWindow popup = new PopupWindow(box, phone.getWidth(),
            ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setTouchable(true);
        popup.setOutsideTouchable(false);
        popup.setElevation(Ui.dp(this, 8));
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.showAsDropDown(phone, 0, Ui.dp(this, 4));
        codePopup = popup;
        lastCodePopup = popup;
    }


    void hideCodeChooser() {
        if(codePopup == null) return;
        // A dismiss that throws, for example because the window is already gone, is ignored, and
        // the reference is still cleared.
        try { codePopup.dismiss(); } catch(RuntimeException ignored) {}
        codePopup = null;
    }


    void pickCodeCompany(String value) {
        codeCompany = value;
        hideCodeChooser();
        onRecipientChanged(); // يُظهر الشعار ويقفز للكمية فور الاختيار
        updateRepeatTotal();
        // If the value still isn't complete for the picked company, focus returns to the number
        // field.
        if(!recipientReady(Ui.value(phone))) phone.requestFocus();
    }


    private void showLogo(String carrier) {
        if(carrierLogo == null) return;
        if(carrier == null) {
            fieldLogo = null;
            carrierLogo.setImageDrawable(null);
            carrierLogo.setContentDescription(null);
            carrierLogo.setVisibility(View.INVISIBLE);
            refreshFieldIcons();
            return;
        }
        carrierLogo.setImageResource(logo(carrier));
        // الشعار يُرسم داخل حقل الرقم
        android.graphics.drawable.Drawable d =
            getResources().getDrawable(logo(carrier)).mutate();
        int h = Ui.dp(this, 30);
        // With a 30dp height, a 200×100 drawable at density 2 becomes 60px high and 120px wide;
        // the 56dp cap (112px) then limits the width.
        int w = Math.round((float) h * d.getIntrinsicWidth()
            / Math.max(1, d.getIntrinsicHeight()));
        d.setBounds(0, 0, Math.min(w, Ui.dp(this, 56)), h);
        fieldLogo = d;
        carrierLogo.setContentDescription("syr".equals(carrier) ? "رقم Syriatel" : "رقم MTN");
        carrierLogo.setVisibility(View.VISIBLE);
        refreshFieldIcons();
    }


    // زر المسح يظهر ما دام في أي حقل نص أو صف التقسيم ظاهر؛ والشعار يُرسَم داخل
    // حقل الرقم نفسه
    void refreshFieldIcons() {
        if(phone == null) return;
        boolean any = false;
        for(EditText field : new EditText[]{phone, customerCode, quantity, price})
            if(field != null && !Ui.value(field).isEmpty()) any = true;
        if(splitRow != null && splitRow.getVisibility() == View.VISIBLE) any = true;
        if(clearTop != null)
            clearTop.setVisibility(any ? View.VISIBLE : View.INVISIBLE);
        // A null fieldLogo clears the drawable at the field's end.
        phone.setCompoundDrawablesRelative(null, null, fieldLogo, null);
        fitNumber(); // الشعار يأكل عرض الحقل — يُعاد ملاءمة الرقم فوراً
    }


    // نُصغّر الخط تدريجياً إلى أن يتسع ما في الحقل كاملاً
    void fitNumber() {
        if(phone == null) return;
        // The first size seen is kept as the ceiling, so shorter text can grow back to it on later
        // calls.
        if(numberSize == 0) numberSize = phone.getTextSize(); // الحجم الأصلي
        int budget = phone.getWidth();
        if(budget == 0) return; // لم يُقَس بعد
        budget -= phone.getCompoundPaddingLeft() + phone.getCompoundPaddingRight()
            + Ui.dp(this, 4);
        // An empty field is fitted as if it held a full ten-digit number, so the size doesn't jump
        // at the first digit.
        String text = Ui.value(phone).isEmpty() ? "0999999999" : phone.getText().toString();
        // ملاءمة على قياس Paint
        Paint paint = new Paint(phone.getPaint());
        float size = numberSize, min = Ui.dp(this, 14);
        paint.setTextSize(size);
        // The size drops 1px at a time and stops at 14dp even if the text still overflows.
        while(size > min && paint.measureText(text) > budget) {
            size -= 1;
            paint.setTextSize(size);
        }
        // الضبط لا يتكرّر إلا عند تغيّر الحجم
        if(Math.abs(phone.getTextSize() - size) > 0.5f) phone.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }


    // هل يتسع الرقم بحجمه الحالي داخل الحقل؟
    boolean numberFits() {
        int budget = phone.getWidth() - phone.getCompoundPaddingLeft()
            - phone.getCompoundPaddingRight();
        return phone.getPaint().measureText(phone.getText().toString()) <= budget;
    }


    boolean clearIconShown() {
        return clearTop != null && clearTop.getVisibility() == View.VISIBLE;
    }


    private View logoButton(LinearLayout row, String company, String name, Runnable action) {
        ImageView logo = new ImageView(this);
        logo.setImageResource(logo(company));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
        logo.setContentDescription(name);
        logo.setClickable(true);
        logo.setFocusable(true);
        // A failure in the action is shown through Ui.error instead of escaping the click handler.
        logo.setOnClickListener(v -> { try { action.run(); } catch(Exception error) { Ui.error(this, error); } });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, Ui.dp(this, 42), 1);
        p.setMargins(Ui.dp(this, 2), Ui.dp(this, 3), Ui.dp(this, 2), Ui.dp(this, 3));
        logo.setPadding(Ui.dp(this, 8), Ui.dp(this, 3), Ui.dp(this, 8), Ui.dp(this, 3));
        row.addView(logo, p);
        return logo;
    }


    static long retailTarget(DataStore db, boolean syr, String kind) {
        // Each kind and carrier pair has its own setting key and built-in default. Any kind other
        // than "cash" or "bills" uses the units pair.
        String key = kind.equals("cash") ? (syr ? "profile5" : "profile7")
            : kind.equals("bills") ? (syr ? "profile4" : "profile2")
            : (syr ? "profile3" : "profile1");
        long fallback = kind.equals("cash") ? (syr ? 100001L : 100003L)
            : kind.equals("bills") ? (syr ? 7L : 5L) : (syr ? 6L : 4L);
        try {
            long id = Long.parseLong(db.setting(key, String.valueOf(fallback)).trim());
            // رقم غير معروف أو بروفايل محذوف → الأساسي
            return db.profile(id).has("id") ? id : fallback;
        } catch(NumberFormatException error) { return fallback; }
    }


    private static boolean standard(long id) {
        return id >= 1 && id <= 7 || id >= 100001 && id <= 100004;
    }


    private void showRepeat() {
        repeatToggle.setText(repeatMode ? "تكرار ✓" : "تكرار");
        repeatToggle.setTextColor(repeatMode ? Color.WHITE : Color.rgb(169, 202, 215));
    }


    private boolean shown(String key) { return db.enabled(key, true); }


    private void updateFollowBanner() {
        if(followBanner == null) return;
        // العدّاد لمن يملك صلاحية showevnet فقط
        int count = Session.permitted(db, "showevnet") ? ShopTools.followUpCount(db) : 0;
        followBanner.setText("⚠ " + count + " عملية تحتاج متابعة — راجعها قبل إعادة الإرسال");
        // يُخفى الصف كاملاً حين لا توجد عمليات
        ((View)followBanner.getParent()).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }


    // يحدّث شاشة التحويل الظاهرة بالبيانات الحالية
    void updateLive() {
        if(isFinishing() || isDestroyed() || !"transfer".equals(page)) return;
        // Retail suggestions reload only once an adapter exists and the store's revision has moved
        // since the last load.
        if(!wholesaleMode && phone instanceof AutoCompleteTextView
                && loadedSuggestionRevision != db.suggestionRevision
                && ((AutoCompleteTextView)phone).getAdapter() != null)
            loadRetailSuggestions((AutoCompleteTextView)phone);
        updateFollowBanner();
        updateDelivered();
        for(Map.Entry<TextView, Object[]> cell : balanceCells.entrySet()) {
            // Each cell holds the profile id as a Long at index 0 and its label at index 1.
            long id = (Long)cell.getValue()[0];
            JSONObject balance = db.one("SELECT amount FROM balances WHERE profile_id=?", new String[]{id + ""});
            TextView box = cell.getKey();
            // A profile with no balance row shows 0 and is never flagged as low.
            box.setText(cell.getValue()[1] + "\n" + balance.optString("amount", "0"));
            boolean low = balance.has("amount") && ShopTools.isLow(db.profile(id),
                Numbers.decimal(balance.optString("amount")));
            box.setBackground(Ui.ripple(this, Ui.bg(this, low ? Color.rgb(253, 236, 236) : Color.WHITE, 12)));
            box.setTextColor(low ? ShopTools.RED : Ui.NAVY);
            box.setContentDescription(cell.getValue()[1] + (low ? " رصيد منخفض" : ""));
        }
        // refresh runs only once the transfer view has been built.
        if(detail != null && setupBanner != null) refresh();
        if(wholesaleMode && recentTransfers != null) recent();
    }


    @Override protected void onResume() {
        super.onResume();
        // The weak reference lets static code reach the visible screen without keeping a finished
        // activity in memory.
        front = new WeakReference<>(this);
        resumed = true;
        lockPoll.run();
        MaintenanceService.backupSoon(this);
        Updates.autoCheck(this);
        // تحديث البروفايلات المعروضة من القاعدة
        if(profiles != null && !profiles.isEmpty() && detail != null && "transfer".equals(page)) {
            for(int i = 0; i < profiles.size(); i++) {
                JSONObject fresh = db.profile(profiles.get(i).optLong("id"));
                // A profile that no longer loads, meaning it has no id, keeps its old copy.
                if(fresh.has("id")) profiles.set(i, fresh);
            }
            if(customerBeforeDirectory != null) {
                refreshEditedCustomer(customerBeforeDirectory);
                customerBeforeDirectory = null;
            }
            refresh();
        }
        // تغيّر والشاشة مخفية — نرسمها مرة واحدة بالحالة الحالية
        if(stale && page != null && Arrays.asList("accounts", "customers", "wholesaleAccounts",
                "jobs", "followup", "suppliers").contains(page)) render();
        // stale is cleared even on pages that don't re-render.
        stale = false;
        updateLive();
    }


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
            // The new values are filled in by code, so the wholesale watchers keep the customer
            // attached.
            fillingCustomer = wholesaleMode;
            try {
                if (!edited.optString("phone").equals(current.optString("phone")) &&
                        Numbers.phone(Ui.value(phone)).equals(Numbers.phone(edited.optString("phone")))) phone.setText(current.optString("phone"));
                if (!edited.optString("code").equals(current.optString("code")) &&
                        Ui.value(customerCode).equals(edited.optString("code"))) customerCode.setText(current.optString("code"));
            } finally { fillingCustomer = false; }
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
            boolean canEditIdentity = Session.permitted(db, "editname");
            // The third option exists only with the editname permission, so which == 2 is
            // reachable only then.
            String[] editItems = canEditIdentity ? new String[]{"استخدام بيانات الزبون المحفوظة", "تسجيل التحويلة للحساب لهذه المرة فقط", "تحديث بيانات الزبون بهذا الرقم والكود"} :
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


    /**
     * True only when the profile id is zero and phone, quantity and code are all empty.
     */
    private static boolean blankDraft(TransferDraft draft) {
        return draft.profileId == 0L
                && draft.phone.isEmpty()
                && draft.quantity.isEmpty()
                && draft.code.isEmpty();
    }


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
        String company = TransferEngine.company(selected().optLong("id"));
        // Falls back to the carrier when no company is mapped for the selected id.
        return company == null ? carrier : company;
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
                ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 20);
                generator.startTone(ToneGenerator.TONE_PROP_BEEP, 40);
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
        EditText mobile = Ui.input(box, "رقم الموبايل", Ui.value(phone),
                android.text.InputType.TYPE_CLASS_PHONE);
        EditText code = Ui.input(box, "كود الموزع", Ui.value(customerCode),
                android.text.InputType.TYPE_CLASS_NUMBER);
        Ui.dialog(this, "حساب جديد", box, "حفظ", () -> {
            // A name is required, plus at least one of phone or code.
            if (Ui.value(name).isEmpty()) throw new IllegalArgumentException("اكتب اسم الحساب");
            if (Ui.value(mobile).isEmpty() && Ui.value(code).isEmpty())
                throw new IllegalArgumentException("يجب ان يكون هناك رقم او كود على الأقل");
            // Digits are stored in Latin form, and the new row id becomes the picked customer.
            customerId = db.insert("main", DataStore.object("name", Ui.value(name),
                    "phone", Numbers.latin(Ui.value(mobile)),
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
            GradientDrawable background = Ui.bg(this, Color.WHITE, 12);
            background.setStroke(Ui.dp(this, 1), Ui.LINE);
            cell.setBackground(Ui.ripple(this, background));
            cell.setClipToOutline(true);
            TextView valueLabel = Ui.text(this, band, 22, Color.WHITE);
            valueLabel.setTypeface(Ui.font(this, true));
            valueLabel.setGravity(Gravity.CENTER);
            GradientDrawable valueBackground = Ui.bg(this, Ui.TEAL, 12);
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
            GradientDrawable legacyBackground = Ui.bg(this, Color.rgb(96, 108, 118), 12);
            // Only the bottom corners are rounded, closing the cell under the value label.
            legacyBackground.setCornerRadii(new float[]{0, 0, 0, 0, corner, corner, corner, corner});
            legacy.setBackground(legacyBackground);
            legacy.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
            cell.addView(legacy, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            cell.setContentDescription("فئة " + band + " بسعر " + amount);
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
                if (shown[0] != null) shown[0].dismiss();
            });
            LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            int margin = Ui.dp(this, 5);
            cellParams.setMargins(margin, margin, margin, margin);
            row.addView(cell, cellParams);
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


    private void saveFavorite(){TransferDraft d=snapshot();LinearLayout b=Ui.column(this);EditText n=Ui.words(b,"اسم المفضلة",phone.getText().toString());Ui.dialog(this,"إضافة مفضلة",b,"حفظ",()->{if(Ui.value(n).isEmpty())throw new IllegalArgumentException("اكتب الاسم");db.insert("favorites",DataStore.object("label",Ui.value(n),"payload",d.json().toString()));});}
static String recordDate(boolean record){String today=DataStore.date();return record&&pickedDate!=null&&today.equals(pickedOn)?pickedDate:today;}

    /**
     * DatePicker months are zero-based, hence m + 1. Locale.US keeps ASCII digits under an Arabic
     * locale, so a pick of month index 0, day 5 is stored as "…-01-05".
     */
    private void pickDate() {
        Calendar c = Calendar.getInstance();
        DatePickerDialog picker = new DatePickerDialog(this, (v, y, m, d) -> {
            selectedDate = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d);
            // Stamping pickedOn with today makes recordDate fall back to the current day once the
            // day changes.
            pickedDate = selectedDate;pickedOn = DataStore.date();
            if (manualDate != null) manualDate.setText("تاريخ التسجيل · " + selectedDate);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        Ui.showPicker(picker);
    }




    /**
     * Only a profile that has an "id" can be queried. An empty profile from the store is refused
     * here.
     */
    private void ask(org.json.JSONObject service){
        if(!service.has("id"))throw new IllegalArgumentException("الخدمة غير متاحة");
        TransferEngine.query(this,service,service.optString("balance"),(transfer,result)->runOnUiThread(()->{
            updateLive();
            // The query can finish after the activity has closed. Live state is still refreshed,
            // but no result is shown on a dead window.
            if(isFinishing()||isDestroyed())return;
            showQueryResult(result);}));}

    /**
     * An empty button queries the selected service. "cash" and any other button pick a fixed
     * profile id by carrier, where anything but "syr" counts as the other line.
     */
    private void balance(String button){boolean syr="syr".equals(carrier);if(button.isEmpty())ask(selected());else if(button.equals("cash"))ask(db.profile(syr?100002L:100004L));else ask(db.profile(syr?1L:2L));}


    private void balances(){
        TextView hint=Ui.text(this,"أرصدة الخطوط · اضغط للاستعلام، وخصّص الظاهر منها من الإعدادات",11,Ui.MUTED);
        hint.setGravity(Gravity.CENTER);body.addView(hint);
        // ids and labels are parallel arrays. Reordering one without the other mislabels the
        // cells.
        long[][]ids={{retailTarget(db,true,"units"),retailTarget(db,true,"bills"),retailTarget(db,false,"units"),retailTarget(db,false,"bills")},{retailTarget(db,true,"cash"),retailTarget(db,false,"cash")}};
        String[][]labels={{"وحدات SYR","فواتير SYR","وحدات MTN","فواتير MTN"},{"كاش SYR","كاش MTN"}};
        // Profiles that are missing or hidden through "hide_profile_<id>" get no cell. A profile
        // with no balance row shows "0" and is never marked low. balanceCells keeps each cell's id
        // and label so it can be redrawn later.
        for(int r=0;r<2;r++){LinearLayout row=Ui.row(body);for(int i=0;i<ids[r].length;i++){JSONObject p=db.profile(ids[r][i]);if(!p.has("id")||db.enabled("hide_profile_"+ids[r][i],false))continue;JSONObject b=db.one("SELECT amount FROM balances WHERE profile_id=?",""+ids[r][i]);TextView value=Ui.action(row,labels[r][i]+"\n"+b.optString("amount","0"),Color.WHITE,Ui.NAVY,52,()->ask(p));balanceCells.put(value,new Object[]{ids[r][i],labels[r][i]});value.setMaxLines(2);value.setTextSize(12);value.setTypeface(Ui.font(this,false));if(b.has("amount")&&ShopTools.isLow(p,Numbers.decimal(b.optString("amount")))){value.setBackground(Ui.ripple(this,Ui.bg(this,Color.rgb(253,236,236),12)));value.setTextColor(ShopTools.RED);value.setContentDescription(labels[r][i]+" رصيد منخفض");}}}
        Ui.action(Ui.row(body),"استعلام آخر عمليات الشركة",SOFT,Ui.NAVY,40,()->SettingsScreen.recentCarrier(this,selected())).setTextSize(13);}

    /**
     * Rows are cleared first, so a caller without "showevnet" sees an empty list. With no profiles
     * there is no carrier filter, and recentCompany becomes "". At most 8 visible events are
     * listed, newest first, with a heading only when any exist.
     */
    private void recent(){recentTransfers.removeAllViews();if(!Session.permitted(db,"showevnet"))return;String c=profiles==null||profiles.isEmpty()?null:TransferEngine.company(selected().optLong("id"));recentCompany=c==null?"":c;String filter="";if(c!=null){StringBuilder ids=new StringBuilder();for(long id:"syr".equals(c)?DataStore.SYRIATEL:DataStore.MTN)ids.append(ids.length()==0?"":",").append("'").append(id).append("'");filter=" AND e.profilename IN ("+ids+")";}List<JSONObject> rows=db.rows("SELECT e.*,p.name service,m.name,o.command_quantity FROM event e LEFT JOIN profile p ON p.id=e.profilename LEFT JOIN main m ON m.id=e.callid LEFT JOIN operation_meta o ON o.event_id=e.id WHERE e.is_show=1"+filter+" ORDER BY e.id DESC LIMIT 8");if(!rows.isEmpty()){TextView t=Ui.text(this,c==null?"آخر تحويلات المحل":"آخر تحويلات "+LicenseManager.carrierName(c),15,Ui.NAVY);t.setTypeface(Ui.font(this,true));t.setPadding(Ui.dp(this,4),Ui.dp(this,10),Ui.dp(this,4),Ui.dp(this,2));recentTransfers.addView(t);}for(JSONObject r:rows)recentTransfers.addView(recentRow(r));}

    private View recentRow(JSONObject r){
        // A result of 1 is success and 0 is failure. Any other value is shown as unknown, in amber
        // with "؟".
        int state=r.optInt("result");int accent=state==1?Color.rgb(11,138,112):state==0?ShopTools.RED:ShopTools.AMBER;
        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(Ui.dp(this,10),Ui.dp(this,9),Ui.dp(this,10),Ui.dp(this,9));row.setBackground(Ui.ripple(this,Ui.bg(this,state==0?Color.rgb(255,242,243):Color.WHITE,12)));
        TextView badge=Ui.text(this,state==1?"✓":state==0?"✕":"؟",14,Color.WHITE);badge.setGravity(Gravity.CENTER);badge.setTypeface(Typeface.DEFAULT_BOLD);GradientDrawable dot=new GradientDrawable();dot.setShape(GradientDrawable.OVAL);dot.setColor(accent);badge.setBackground(dot);row.addView(badge,new LinearLayout.LayoutParams(Ui.dp(this,28),Ui.dp(this,28)));
        LinearLayout text=Ui.column(this);text.setPaddingRelative(Ui.dp(this,10),0,Ui.dp(this,8),0);
        // A blank or generic customer name falls back to the phone, then to "كود <code>". If both
        // are empty it stays as it was.
        String name=r.isNull("name")?"":r.optString("name"),phoneValue=r.isNull("phone")?"":r.optString("phone"),code=r.isNull("code")?"":r.optString("code");if(name.isEmpty()||"زبون عام".equals(name))name=!phoneValue.isEmpty()?phoneValue:(!code.isEmpty()?"كود "+code:name);
        // The subtitle skips the phone or code already used as the title. The time keeps its first
        // five characters, so "14:35:09" shows "14:35".
        TextView title=Ui.text(this,name,15,Ui.NAVY);title.setTypeface(Ui.font(this,true));title.setSingleLine();title.setEllipsize(android.text.TextUtils.TruncateAt.END);title.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);java.util.List<String> parts=new ArrayList<>();if(state==0)parts.add("فشلت العملية");if(!name.equals(phoneValue)&&!phoneValue.isEmpty())parts.add(phoneValue);if(!name.equals("كود "+code)&&!code.isEmpty())parts.add("كود "+code);parts.add(r.optString("service"));String time=r.isNull("time")?"":r.optString("time");if(time.length()>=5)parts.add(time.substring(0,5));
        TextView meta=Ui.text(this,android.text.TextUtils.join(" · ",parts),12,state==0?ShopTools.RED:Ui.MUTED);meta.setSingleLine();meta.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);meta.setEllipsize(android.text.TextUtils.TruncateAt.END);text.addView(title);text.addView(meta);
        row.addView(text,new LinearLayout.LayoutParams(0,-2,1));
        TextView amount=Ui.text(this,HistoryScreen.grouped(qtyText(r.optString("qty"))),18,state==0?ShopTools.RED:Ui.TEAL);amount.setTypeface(Ui.font(this,true));amount.setTextDirection(View.TEXT_DIRECTION_LTR);row.addView(amount,new LinearLayout.LayoutParams(-2,-2));
        row.setContentDescription((state==0?"فشلت العملية · ":"")+name+" "+qtyText(r.optString("qty")));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.topMargin=Ui.dp(this,5);row.setLayoutParams(lp);row.setOnClickListener(v->{try{HistoryScreen.details(this,r);}catch(Exception e){Ui.error(this,e);}});return row;
    }

    /**
     * A quantity that does not parse is shown exactly as stored instead of failing the row.
     */
    static String qtyText(String raw){try{return Numbers.text(Numbers.decimal(raw));}catch(IllegalArgumentException e){return raw;}}

    private void submitSelected(){
        // While a company is locked, only record-only entries get through.
        if(lockedCompany!=null&&(recordOnly==null||!recordOnly.isChecked())){shakeLock();return;}
        TransferDraft d=snapshot();
        // Record-only entries skip the band check because nothing is sent.
        if(!d.recordOnly){
            ActionError refusal=TransferEngine.notABand(db,selected(),d.quantity);
            if(refusal!=null)throw refusal;
        }
        // Review before sending is on unless "suresend" was turned off.
        ShopTools.guardDuplicate(this,d,()->{if(db.enabled("suresend",true))review(d);else execute(d);});
    }


    /** Runs the action now, or after the contacts permission is granted. */
    void withContacts(Runnable action){
        // Before API 23 the permission is granted at install. Only one pending action is kept, so
        // a second request replaces the first.
        if(android.os.Build.VERSION.SDK_INT>=23&&checkSelfPermission("android.permission.READ_CONTACTS")!=android.content.pm.PackageManager.PERMISSION_GRANTED){afterContacts=action;requestPermissions(new String[]{"android.permission.READ_CONTACTS"},520);return;}action.run();}

    /** 510 answers the phone permissions, 520 the contacts permission. */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        if(requestCode==510){
            // An empty result array, as from a cancelled request, counts as denied.
            boolean all=results.length>0;for(int r:results)all&=r==android.content.pm.PackageManager.PERMISSION_GRANTED;
            if(all)Toast.makeText(this,"تم منح الصلاحية؛ أعد الضغط على زر التحويل",Toast.LENGTH_LONG).show();
            else Ui.error(this,new ActionError("صلاحية الاتصال مطلوبة",
                "رصيدك يحتاج صلاحيتي «الهاتف» لإرسال أوامر التحويل من الشريحة ومعرفة الشريحتين.\n\n"
                +"امنحهما من إعدادات التطبيق ← الأذونات ← الهاتف، ثم عد واضغط زر التحويل.",
                "فتح إعدادات التطبيق","app-info"));
            return;
        }
        if(requestCode!=520)return;
        // The action is cleared before it runs, so it runs at most once per grant.
        Runnable again=afterContacts;afterContacts=null;
        // Errors from the resumed action are shown to the user, because nothing up the stack would
        // catch them.
        if(again!=null&&results.length>0&&results[0]==android.content.pm.PackageManager.PERMISSION_GRANTED){try{again.run();}catch(Exception e){Ui.error(this,e);}}
        else if(again!=null)Ui.message(this,"جهات الاتصال","لم تُمنح الصلاحية؛ أدخل الرمز والكود يدوياً.");}


    /**
     * A null cursor yields an empty list. The cursor is closed on every path.
     */
    List<String> contactNumbers(){List<String>numbers=new ArrayList<>();try(android.database.Cursor cursor=getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,new String[]{android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER},null,null,null)){while(cursor!=null&&cursor.moveToNext())numbers.add(cursor.getString(0));}return numbers;}


    /** يفتح منتقي أندرويد للأرقام. */
    private void pickContact(){startActivityForResult(new Intent(Intent.ACTION_PICK,android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI),601);}


    private void pasteNumber(){
        ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Only the first clip item is read, and it is normalized before it fills the field.
        if(clipboard.hasPrimaryClip()&&clipboard.getPrimaryClip().getItemCount()>0)phone.setText(Numbers.phone(clipboard.getPrimaryClip().getItemAt(0).coerceToText(this).toString()));
    }


    /** Speech stays optional: without a recognizer the user is told to type the number. */
    private void dictateNumber(boolean code){
        Intent speech=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE,"ar")
                .putExtra(RecognizerIntent.EXTRA_PROMPT,code?"قل كود التحويل":"قل الرقم")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,5);
        // The offline preference is only added on API 23 and later.
        if(android.os.Build.VERSION.SDK_INT>=23)speech.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,true);
        // Request code 605 marks a spoken transfer code and 603 a spoken number.
        try{startActivityForResult(speech,code?605:603);}catch(ActivityNotFoundException e){Ui.message(this,"النطق","لا توجد خدمة تعرّف على الصوت في هذا الهاتف. اكتب الرقم باليد.");}
    }


    /**
     * If the check itself throws, the device is treated as online so the caller is not blocked.
     */
    private boolean online(){try{NetworkInfo n=((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();return n!=null&&n.isConnected();}catch(RuntimeException e){return true;}}


    /** Offline, explain how to make speech work without internet and offer the voice settings. */
    private void explainOfflineSpeech() {
        // The dialog is shown only offline and only while the activity is alive, since a dialog on
        // a finishing or destroyed activity cannot be attached to a window.
        if (!online() && !isFinishing() && !isDestroyed()) {
            new Ui.Dialog(this)
                    .setTitle("النطق بدون إنترنت")
                    .setMessage("النطق يحتاج إنترنت إلا إذا نزّلت اللغة العربية للتعرّف على الكلام مرة واحدة.\n\n"
                            + "شغّل الإنترنت، ثم من إعدادات الصوت: «التعرّف على الكلام بلا إنترنت»، اختر العربية ونزّلها. بعدها يعمل النطق بدون إنترنت.")
                    .setNegativeButton("إغلاق", null)
                    .setPositiveButton("فتح إعدادات الصوت", (d, which) -> {
                        try {
                            // Not every device has this settings screen, so starting it can throw;
                            // the catch opens general settings instead.
                            startActivity(new Intent("android.settings.VOICE_INPUT_SETTINGS"));
                        } catch (RuntimeException e) {
                            // No voice input screen on this device: fall back to general settings.
                            startActivity(new Intent("android.settings.SETTINGS"));
                        }
                    })
                    .show();
        }
    }


    /**
     * Returns false when the id is neither in the tray nor loadable, or when it is hidden. A
     * loaded profile is appended to profiles, so the tray can grow during a session.
     */
    private boolean selectProfile(long id) {
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).optLong("id") == id) { selectedIndex = i; return true; }
        }
        // Not in the tray: load it by id and add it, unless it is hidden.
        JSONObject adhoc = db.profile(id);
        // A missing profile comes back without an "id" key, which is why the key is checked.
        if (adhoc.has("id") && !db.enabled("hide_profile_" + id, false)) {
            profiles.add(adhoc);
            selectedIndex = profiles.size() - 1;
            return true;
        }
        return false;
    }


    /** Round flat background in a fixed colour. */
    private static GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }


    /** The lock card's background: a right-to-left gradient over fixed colours. */
    private GradientDrawable lockBackground() {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{Ui.NAVY, Color.rgb(14, 74, 87)});
        g.setCornerRadius(Ui.dp(this, 20));
        return g;
    }


    /** Builds the lock card: an animated padlock icon, a short title and an info cue.
     * It stays hidden until updateLock shows it. */
    private void buildLockCard() {
        lockCard = new LinearLayout(this);
        lockCard.setOrientation(LinearLayout.HORIZONTAL);
        lockCard.setGravity(Gravity.CENTER_VERTICAL);
        lockCard.setPaddingRelative(Ui.dp(this, 5), 0, Ui.dp(this, 12), 0);
        lockCard.setBackground(lockBackground());
        // Clipping is off so the icon's 1.4x start scale and its swing can draw past the card's
        // bounds.
        lockCard.setClipToPadding(false);
        lockCard.setClipChildren(false);
        lockCard.setContentDescription("قفل خدمات الشركة");

        lockShape = new LockDrawable();
        lockIcon = new ImageView(this);
        lockIcon.setImageDrawable(lockShape);
        lockIcon.setBackground(circle(LOCK_AMBER));
        int ip = Ui.dp(this, 4);
        lockIcon.setPadding(ip, ip, ip, ip);
        LinearLayout.LayoutParams lip = new LinearLayout.LayoutParams(Ui.dp(this, 22), Ui.dp(this, 22));
        lockCard.addView(lockIcon, lip);

        lockTitle = Ui.text(this, "", 13, Color.WHITE);
        lockTitle.setTypeface(Ui.font(this, true));
        lockTitle.setSingleLine();
        // Drop the base style's padding and use the font's own so the title lines up
        // with the icon.
        lockTitle.setPadding(0, 0, 0, 0);
        lockTitle.setIncludeFontPadding(true);
        lockTitle.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.setMarginStart(Ui.dp(this, 8));
        lockCard.addView(lockTitle, tlp);

        // A small cue that the lock has details one tap away.
        TextView infoHint = Ui.text(this, "ⓘ", 13, Color.rgb(160, 190, 202));
        infoHint.setPadding(0, 0, 0, 0);
        infoHint.setIncludeFontPadding(true);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(-2, -2);
        hlp.setMarginStart(Ui.dp(this, 7));
        lockCard.addView(infoHint, hlp);

        // Detail text, shown only in the popup on tap.
        lockText = Ui.text(this, "", 12, Color.rgb(195, 213, 221));
        // The height is fixed at 32dp, and the width wraps the content (-2).
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, Ui.dp(this, 32));
        blp.gravity = Gravity.CENTER_HORIZONTAL;
        blp.setMargins(0, Ui.dp(this, 2), 0, Ui.dp(this, 4));
        body.addView(lockCard, blp);
        lockCard.setVisibility(View.GONE);
        // Every tap shakes the card. The popup opens only while a lock is active and the detail
        // text is not empty, and openLock clears that text.
        lockCard.setOnClickListener(v -> {
            shakeLock();
            CharSequence details = lockText.getText();
            if (lockedCompany != null && details.length() > 0) {
                Ui.message(this, lockTitle.getText().toString(), details.toString());
            }
        });
        // null matches the hidden card: nothing is locked yet.
        lockedCompany = null;
    }

    /**
     * Runs on every refresh. It animates only when the locked code changes. With an unchanged
     * state it just rewrites the texts, so repeated calls do not replay the drop-in.
     */
    void updateLock() {
        if (lockCard == null || profiles == null || profiles.isEmpty()) return;
        JSONObject p = selected();
        String code = TransferEngine.company(p.optLong("id"));
        String why = code == null ? "" : LicenseManager.carrierBlocked(code);
        // A card whose bound SIM slot is blocked shuts like a company lock. Without a
        // company, name it by the SIM's carrier or else by its slot.
        if (why.isEmpty()) {
            int slot = p.optInt("sim", 0);
            why = LicenseManager.slotBlocked(this, slot);
            // code is set to the SIM carrier or "slot" only while the slot is blocked. Once it is
            // unblocked, code stays null, so a slot lock never matches prevCompany and hides
            // instead of twisting open.
            if (!why.isEmpty() && code == null) {
                JSONObject sim = SimFingerprint.forSlot(this, slot);
                String simCarrier = sim == null ? "" : sim.optString("carrier");
                code = simCarrier.isEmpty() ? "slot" : simCarrier;
            }
        }
        String blocked = why.isEmpty() ? null : code;

        if (blocked == null ? lockedCompany == null : blocked.equals(lockedCompany)) {
            // Same lock state: only the text may need to refresh.
            if (blocked != null) {
                lockText.setText(why);
                lockTitle.setText(shortLock(blocked, why));
            }
            return;
        }

        String prevCompany = lockedCompany;
        boolean wasSupplierLock = lockBySupplier;
        lockedCompany = blocked;
        lockBySupplier = blocked != null
                && why.startsWith("أوقف موردك");
        // Cancelling drops pending end actions of the previous animation, such as a swing or the
        // GONE at the end of a fade, so they cannot act on the new state.
        lockCard.animate().cancel();
        lockIcon.animate().cancel();

        if (blocked != null) {
            showLock(blocked, why);
        } else if (prevCompany != null && prevCompany.equals(code)) {
            openLock(prevCompany, wasSupplierLock);
        } else {
            hideLock();
        }
    }


    static String lockName(String carrier) {
        return "syr".equals(carrier) ? "سيرياتل" : "mtn".equals(carrier) ? "MTN" : "الشريحة";
    }


    /** The single line shown on the bar — a short label rather than the engine's raw
     * text. The full detail stays one tap away in the popup. */
    static String shortLock(String carrier, String why) {
        // "slot" locks have no carrier name, so they get a fixed label. The other checks run in
        // order and the first match wins, so the supplier prefix beats any phrase it may contain.
        if ("slot".equals(carrier)) return "الشريحة غير مفعّلة في الاشتراك";
        String w = lockName(carrier);
        if (why.startsWith("أوقف موردك")) return w + " موقوفة من المورد";
        if (why.contains("ليست في الهاتف")) return "شريحة " + w + " ليست في الهاتف";
        if (why.contains("غير مفعّل في اشتراكك")) return "خط " + w + " غير مفعّل";
        if (why.contains("غير مفعّلة في اشتراكك")) return "شريحة " + w + " غير مفعّلة";
        if (why.contains("حالة الهاتف")) return "اسمح بإذن «الهاتف»";
        return "خدمات " + w + " موقوفة";
    }


    private void showLock(String carrier, String why) {
        // openLock leaves the shackle open, the glyph white and the badge mint, so every show
        // stops its animators and resets all three.
        for (ValueAnimator running : unlockAnimators) running.cancel();
        lockShape.open = 0f;
        lockShape.color = Ui.NAVY;
        lockShape.invalidateSelf();
        lockIcon.setBackground(circle(LOCK_AMBER));
        lockTitle.setTextColor(Color.WHITE);
        lockTitle.setText(shortLock(carrier, why));
        lockText.setText(why);
        lockText.setTextColor(Color.rgb(195, 213, 221));
        lockCard.setVisibility(View.VISIBLE);
        // The start values are set before animate() so the card always drops in from the same
        // place, whatever state a cancelled animation left.
        lockCard.setAlpha(0f);
        lockCard.setTranslationY(-Ui.dp(this, 10));
        lockCard.setScaleY(0.85f);
        // The card drops in from above with an overshoot; the icon bounces down to
        // size and then swings.
        lockCard.animate().alpha(1f).translationY(0).scaleY(1f).setDuration(360)
                .setInterpolator(new OvershootInterpolator(1.4f)).start();
        lockIcon.setScaleX(1.4f); lockIcon.setScaleY(1.4f);
        lockIcon.setRotation(0f);
        lockIcon.animate().scaleX(1f).scaleY(1f).setStartDelay(120).setDuration(420)
                .setInterpolator(new BounceInterpolator())
                .withEndAction(() -> { swing(lockIcon); })
                .start();
        dimActions(true);
    }


    private void openLock(String prevCarrier, boolean bySupplier) {
        // Open the shackle and fade the badge from amber to mint.
        ValueAnimator op = ValueAnimator.ofFloat(0f, 1f).setDuration(420);
        op.setInterpolator(new OvershootInterpolator(2f));
        // With an overshoot interpolator, open briefly goes past 1 before settling.
        op.addUpdateListener(a -> { lockShape.open = (float) a.getAnimatedValue(); lockShape.invalidateSelf(); });
        op.start();
        ValueAnimator c = ValueAnimator
                .ofArgb(LOCK_AMBER, LOCK_MINT).setDuration(420);
        // A new drawable is built on each frame of the colour fade.
        c.addUpdateListener(a -> lockIcon.setBackground(circle((int) a.getAnimatedValue())));
        c.start();
        unlockAnimators = new ValueAnimator[] { op, c };
        lockShape.color = Color.WHITE;
        lockTitle.setTextColor(Color.rgb(127, 227, 201)); // calm mint
        // A lock the supplier had set gets its own message on reopening.
        lockTitle.setText(bySupplier ? "أُعيد تشغيل " + lockName(prevCarrier)
                                : "عادت شريحة " + lockName(prevCarrier));
        lockText.setText("");
        lockText.setTextColor(Color.rgb(195, 213, 221));
        lockIcon.animate().scaleX(1.12f).scaleY(1.12f).setDuration(260)
                .withEndAction(() -> lockIcon.animate().scaleX(1f).scaleY(1f).setDuration(260)
                .withEndAction(() -> lockCard.postDelayed(this::hideLock, 900))
                .start()).start();
        dimActions(false);
    }


    private void hideLock() {
        // Leave the card alone if a newer lock is active (lockedCompany != null).
        if (lockedCompany == null && lockCard.getVisibility() == View.VISIBLE) {
            lockCard.animate().alpha(0f).translationY(-Ui.dp(this, 16))
                    .scaleY(0.9f).setDuration(280)
                    .withEndAction(() -> { if (lockedCompany == null) lockCard.setVisibility(View.GONE); })
                    .start();
            dimActions(false);
        } else if (lockedCompany == null) {
            dimActions(false);
        }
    }


    private void dimActions(boolean locked) {
        if (actionsRow == null) return;
        // This only fades the row; alpha does not disable its buttons.
        actionsRow.animate().alpha(locked ? 0.35f : 1f).setDuration(300).start();
    }


    private static void swing(View v) {
        // A few shrinking swings that settle at rest.
        ObjectAnimator.ofFloat(v, "rotation",
                0, -14, 11, -7, 4, 0).setDuration(520).start();
    }


    /** Called on every tap of the card: a haptic tick, a sideways wiggle of the card
     * and a swing of the lock icon. */
    void shakeLock() {
        if (lockCard == null || lockCard.getVisibility() != View.VISIBLE) return;
        lockCard.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Fast wiggle: the whole card sways left/right a few times.
        float a = Ui.dp(this, 10);
        ObjectAnimator.ofFloat(lockCard, "translationX",
                0, a, -a, a * 0.6f, -a * 0.6f, a * 0.3f, 0).setDuration(420).start();
        swing(lockIcon);
    }


    /** Quick-payment buttons. They select the profile for the active carrier, tier and
     * action ("cash", "bills" or a transfer) and submit it. */
    private void quickTransfer(String label) {
        JSONObject current = selected();
        long originalId = current.optLong("id");
        boolean syr = "syr".equals(carrier);
        long target;
        if (label.equals("cash")) {
            target = wholesaleMode ? (syr ? 100002 : 100004) : (syr ? 100001 : 100003);
        } else if (label.equals("bills")) {
            if (syr && wholesaleMode) {
                throw new IllegalArgumentException("فواتير سيرياتل متاحة ضمن خدمات المفرق");
            }
            target = syr ? 7 : wholesaleMode ? 3 : 5;
        } else { // transfer
            target = wholesaleMode ? (syr ? 1 : 2) : (syr ? 6 : 4);
        }
        // In retail mode the retail target decides.
        if (!wholesaleMode) target = retailTarget(db, syr, label);
        // Selecting the target can change the selected profile. On failure nothing was changed, so
        // the error carries no restore step.
        if (!selectProfile(target)) {
            throw new ActionError("الخدمة مخفية",
                    "الخدمة مخفية أو غير متاحة في هذه الواجهة.\n\nفعّل إظهارها من «إعدادات التحويل» (خانات إظهار الكاش والفواتير)، أو من «الخدمات المخصصة».",
                    "فتح إعدادات التحويل",
                    "lines");
        }
        refresh();
        // The amount is recomputed only when the service actually changed.
        if (target != originalId) reprice(amountFromPrice);
        try {
            submitSelected();
        } catch (RuntimeException e) {
            // Put the previous selection back so a retry starts from the same place.
            if (target != originalId && lastSplit == null && selectProfile(originalId)) {
                refresh();
                reprice(amountFromPrice);
            }
            throw e;
        }
    }


    /** Redo an active split after the selected service changed from oldId. */
    private void resplit(long oldId) {
        if (lastSplit == null || splitSource == null || splitRow == null || quantity == null) return;
        if (selected().optLong("id") == oldId) return;   // same entry: nothing to rebuild

        BigDecimal assigned = BigDecimal.ZERO;
        boolean hasTxns = false;
        // A "done" tag marks a chunk that was already sent. The other chunks hold their amount
        // text under R.id.chunk, so assigned ends up as the total not yet sent.
        for (int i = 0; i < splitRow.getChildCount(); i++) {
            View v = splitRow.getChildAt(i);
            if ("done".equals(v.getTag())) hasTxns = true;
            else assigned = assigned.add(Numbers.decimal((String) v.getTag(R.id.chunk)));
        }

        // Some parts were already done: drop the rest and tell the operator what is left.
        if (hasTxns) {
            clearSplit();
            fillAmounts("", "");
            if (received != null) received.setText("");
            // The notice shows only if something was left unsent; a split whose chunks were all
            // done is cleared silently.
            if (assigned.signum() > 0) {
                lastSplitNotice = "تغيّرت الخدمة إلى «" + selected().optString("name")
                        + "». أُلغيت الأجزاء الباقية (" + Numbers.text(assigned)
                        + ")؛ اكتب المبلغ الباقي واضغط «تقسيم» من جديد.";
                Toast.makeText(getApplicationContext(), lastSplitNotice, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // These are copied first because clearSplit in the catch sets splitSource to null, and
        // split(false) may replace it.
        String oldSource = splitSource;
        boolean byQty = splitByQty;
        // Put the original amount back in its field and split again for the new service.
        fillAmounts(byQty ? oldSource : "", byQty ? "" : oldSource);
        try {
            split(false);
        } catch (RuntimeException e) {
            // The new service can't carry the old split: clear everything.
            clearSplit();
            fillAmounts("", "");
            if (received != null) received.setText("");
            Toast.makeText(getApplicationContext(),
                    "أُلغي تقسيم " + oldSource + ": لا تعطيه فئات «" + selected().optString("name")
                            + "». اكتب المبلغ من جديد.", Toast.LENGTH_LONG).show();
        }
    }


    /** Fill the amount fields while calculating and keepSplit are held on. */
    private void fillAmounts(String qty, String amount) {
        // setText fires any text listeners on these fields. Holding both flags on marks the change
        // as a programmatic fill. The finally restores the previous values, so nested calls and
        // exceptions leave them as they were.
        boolean was = calculating, keep = keepSplit;
        calculating = true; keepSplit = true;
        try { quantity.setText(qty); price.setText(amount); }
        finally { calculating = was; keepSplit = keep; }
    }


    /** Remove the split rows and forget the last split. */
    void clearSplit() {
        // Returns early until the split views are built.
        if (splitRow == null) return;
        splitRow.removeAllViews();
        splitRow.setVisibility(View.GONE);
        splitInfo.setVisibility(View.GONE);
        if (splitHead != null) splitHead.setVisibility(View.GONE);
        if (splitBar != null) splitBar.setVisibility(View.GONE);
        if (splitLabels != null) splitLabels.setVisibility(View.GONE);
        // lastSplit == null means no split is active; quickTransfer and resplit check this.
        lastSplit = null;
        splitSource = null;
        refreshFieldIcons();
    }


    void split() { split(true); }


    private void split(boolean notify){
        JSONObject service=selected();List<JSONObject>rows=db.rows("SELECT qty,price FROM gain WHERE profile=? ORDER BY qty",new String[]{service.optString("id")});
        if(rows.isEmpty())throw ActionError.noBands(service.optString("name"));
        String qtyText=Ui.value(quantity),priceText=Ui.value(price);
        if(qtyText.isEmpty()&&priceText.isEmpty())throw new IllegalArgumentException("\u0627\u0643\u062a\u0628 \u0627\u0644\u0645\u0628\u0644\u063a \u0627\u0644\u0644\u064a \u0628\u062f\u0643 \u064a\u0648\u0635\u0644 \u0644\u0644\u0632\u0628\u0648\u0646 \u0628\u062e\u0627\u0646\u0629 \u00ab\u0627\u0644\u0631\u0635\u064a\u062f\u00bb \u062b\u0645 \u0627\u0636\u063a\u0637 \u00ab\u062a\u0642\u0633\u064a\u0645\u00bb.");
        // When both fields are filled, the quantity decides and the price is ignored.
        boolean fromQty=!qtyText.isEmpty(); // الأولوية للكمية
        String sourceText=fromQty?qtyText:priceText;
        // Rounded up to a whole number, so "12.3" becomes 13. `intValueExact` throws
        // `ArithmeticException` when the value is beyond int range.
        int targetTotal=Numbers.positive(fromQty?qtyText:priceText).setScale(0,RoundingMode.CEILING).intValueExact();
        List<Integer>quantities=new ArrayList<>();List<Integer>prices=new ArrayList<>();
        // `intValue` drops any fraction, so a band of 2.5 is matched as 2.
        for(JSONObject row:rows){quantities.add(Numbers.decimal(row.optString("qty")).intValue());prices.add(Numbers.decimal(row.optString("price")).intValue());}
        List<Integer>split=fromQty?Splitter.byQuantity(targetTotal,quantities):Splitter.byPrice(targetTotal,prices);
        if(split.isEmpty())throw new IllegalArgumentException("\u0645\u0627 \u0641\u064a \u0641\u0626\u0627\u062a \u0628\u062c\u062f\u0648\u0644 \u0627\u0644\u0623\u0633\u0639\u0627\u0631 \u0628\u062a\u0639\u0637\u064a \u0647\u0627\u0644\u0645\u0628\u0644\u063a\u061b \u0631\u0627\u062c\u0639 \u00ab\u0623\u0633\u0639\u0627\u0631 \u0627\u0644\u0631\u0635\u064a\u062f\u00bb.");
        clearSplit();BigDecimal sum=BigDecimal.ZERO,priceSum=BigDecimal.ZERO;
        List<Integer>keys=fromQty?quantities:prices;
        for(int n:split){
            // صف الفئة المطابقة، وإلا الصف الأول
            JSONObject row=rows.get(0);
            // When several rows share the same key, the first one wins.
            for(int i=0;i<rows.size();i++)if(keys.get(i)==n){row=rows.get(i);break;}
            String quantityText=Numbers.text(Numbers.decimal(row.optString("qty")));
            String priceValue=Numbers.text(Numbers.decimal(row.optString("price")));
            sum=sum.add(Numbers.decimal(quantityText));
            priceSum=priceSum.add(Numbers.decimal(priceValue));
            // One-element array so the click lambda can refer to the chip it belongs to.
            final TextView[]chip=new TextView[1];
            chip[0]=Ui.action(splitRow,quantityText+"\n"+priceValue+" \u0644.\u0633",SPLIT_CHIP,Ui.NAVY,52,()->{
                // `calculating` makes `reprice` return at once while the fields are filled from
                // code. Both flags are reset in `finally`, even if `setText` throws.
                keepSplit=true;calculating=true;try{quantity.setText(quantityText);price.setText(priceValue);}finally{calculating=false;keepSplit=false;}
                amountFromPrice=false;updateReceived();selectPart(chip[0]);hideKeyboard();});
            // الكمية فوق والسعر تحتها بسطرين
            chip[0].setMaxLines(2);
            chip[0].setTextSize(12f);
            chip[0].setTag(R.id.chunk,quantityText);
            chip[0].setContentDescription("\u062c\u0632\u0621 "+quantityText+" \u0628\u0633\u0639\u0631 "+priceValue);
        }
        // `BigDecimal.divide` without a rounding mode throws `ArithmeticException` when the
        // quotient does not terminate.
        splitTotal=sum.divide(TransferDraft.scale(service));
        splitPrice=priceSum;
        splitRow.setVisibility(View.VISIBLE);
        splitInfo.setVisibility(View.VISIBLE);splitHead.setVisibility(View.VISIBLE);splitBar.setVisibility(View.VISIBLE);splitLabels.setVisibility(View.VISIBLE);
        // Kept together with `lastSplit` and `splitSource` so `updateSplitInfo` sees a consistent
        // split.
        splitTarget=targetTotal;
        splitService=service.optString("name");lastSplit=split;splitSource=sourceText;splitByQty=fromQty;selectedPart=null;updateSplitInfo();
        // Inputs are cleared after splitting. Picking a chip fills them again with that part's
        // quantity and price.
        keepSplit=true;calculating=true;try{quantity.setText("");price.setText("");}finally{calculating=false;keepSplit=false;}
        if(received!=null)received.setText("");
        refreshFieldIcons();
        if(notify)hideKeyboard();
    }

    boolean onTransferForm(){
        return "transfer".equals(page)&&profiles!=null&&!profiles.isEmpty()&&quantity!=null;
    }

    void hideKeyboard(){
        View focused=getCurrentFocus();
        InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if(imm!=null&&focused!=null)imm.hideSoftInputFromWindow(focused.getWindowToken(),0);
        if(focused!=null)focused.clearFocus();
    }

    private void reprice(boolean fromPrice){
        // Re-entry guard: setting one field from code must not trigger another pass. The price
        // drives only when `fromPrice` is set and the price is non-empty. Otherwise the quantity
        // drives.
        if(calculating)return;amountFromPrice=fromPrice;calculating=true;try{JSONObject service=selected();
            if(fromPrice&&!Ui.value(price).isEmpty()){
                BigDecimal value=wholesaleMode?WholesalePricing.quantity(db,service,Ui.value(price),customerId,Ui.value(customerCode)):db.customerQuantity(service,Ui.value(price),customerId);
                quantity.setText(Numbers.text(value));
            }else if(!Ui.value(quantity).isEmpty()){
                BigDecimal value=wholesaleMode?WholesalePricing.price(db,service,Ui.value(quantity),customerId,Ui.value(customerCode)):db.customerPrice(service,Ui.value(quantity),customerId);
                price.setText(Numbers.text(value));
            }
            updateReceived();
        }catch(IllegalArgumentException e){received.setText("");}finally{calculating=false;}
    }

    private void updateReceived(){
        if(Ui.value(quantity).isEmpty()){received.setText("");return;}
        try{JSONObject service=selected();
            // Received value is quantity divided by the profile scale. For example, 250 with a
            // scale of 10 shows 25.
            String text=Numbers.text(Numbers.positive(Ui.value(quantity)).divide(TransferDraft.scale(service)));
            received.setText("\u0627\u0644\u0642\u064a\u0645\u0629 \u0627\u0644\u0648\u0627\u0635\u0644\u0629: "+text);
        }catch(IllegalArgumentException e){received.setText("");}
    }

    private TransferDraft snapshot(){
        // Resolved first, because `customerId` and `lookupPhone` feed the phone rule below.
        if(wholesaleMode)resolveWholesaleRecipient(true);
        TransferDraft draft=new TransferDraft();
        draft.requestId=draftRequestId;draft.profileId=selected().optLong("id");
        // In wholesale mode the phone is left blank when the profile value lacks "p", no customer
        // is set and no phone was looked up.
        draft.customerId=customerId;draft.phone=(wholesaleMode&&!selected().optString("value").contains("p")&&customerId<=0&&lookupPhone.isEmpty())?"":Numbers.phone(Ui.value(phone));
        // The repeat session is attached only in retail mode and only when the phone equals the
        // repeat recipient.
        if(!wholesaleMode&&repeatMode&&draft.phone.equals(repeatRecipient))draft.repeatSession=repeatSession;
        // The code is sent only for profiles whose value contains "c".
        draft.code=selected().optString("value").contains("c")?Numbers.latin(Ui.value(customerCode)):"";
        draft.quantity=Numbers.text(Numbers.positive(Ui.value(quantity)));
        draft.price=Numbers.text(Numbers.nonnegative(Ui.value(price)));draft.notes=Ui.value(notes);draft.debt=debt.isChecked();draft.recordOnly=recordOnly.isChecked();draft.date=recordDate(draft.recordOnly);
        // Record-only drafts skip building the command and the carrier check. A carrier mismatch
        // is thrown as an `ActionError`.
        if(!draft.recordOnly){draft.command(selected());ActionError mismatch=TransferEngine.carrierMismatch(selected(),draft.phone);if(mismatch!=null)throw mismatch;}
        return draft;
    }

    AlertDialog review(TransferDraft draft){
        JSONObject service=db.profile(draft.profileId);
        LinearLayout body=Ui.column(this);
        body.setTag("syvivio:self-fit");
        body.setFocusableInTouchMode(true);
        String serviceName=service.optString("name");
        TextView heading=Ui.label(body,wholesaleMode||wholesale(service)?serviceName+" \u00b7 "+(draft.customerId>0?db.one("SELECT name FROM main WHERE id=?",Long.toString(draft.customerId)).optString("name"):"\u0632\u0628\u0648\u0646 \u0639\u0627\u0645"):serviceName);
        heading.setTextColor(Ui.NAVY);heading.setTypeface(Ui.font(this,true));
        List<String> identity=new ArrayList<>();
        if(!draft.code.isEmpty())identity.add("\u0627\u0644\u0643\u0648\u062f "+draft.code);
        if(!draft.phone.isEmpty())identity.add("\u0627\u0644\u0631\u0642\u0645 "+draft.phone);
        if(!identity.isEmpty())Ui.label(body,TextUtils.join("   \u00b7   ",identity));
        // تنبيه إذا بلغ آخر رصيد محفوظ الحد الأدنى
        JSONObject balanceRow=db.one("SELECT amount FROM balances WHERE profile_id=?",service.optString("id"));
        // No balance row means no warning. A missing `lowbalance` counts as 0, so a stored balance
        // of 0 or below still warns.
        if(balanceRow.has("amount")&&Numbers.decimal(balanceRow.optString("amount")).compareTo(Numbers.decimal(service.optString("lowbalance","0")))<=0)Ui.label(body,"\u062a\u0646\u0628\u064a\u0647: \u0622\u062e\u0631 \u0631\u0635\u064a\u062f \u0645\u062d\u0641\u0648\u0638 \u0628\u0644\u063a \u0627\u0644\u062d\u062f \u0627\u0644\u0623\u062f\u0646\u0649\u061b \u062a\u0623\u0643\u062f \u0645\u0646 \u0631\u0635\u064a\u062f \u0627\u0644\u062e\u0637.");
        LinearLayout fields=Ui.row(body);EditText quantityField=Ui.number(Ui.cell(fields),"\u0643\u0645\u064a\u0629 \u0627\u0644\u062a\u062d\u0648\u064a\u0644",draft.quantity);EditText priceField=Ui.number(Ui.cell(fields),"\u0627\u0644\u0633\u0639\u0631",draft.price);
        LinearLayout flags=Ui.row(body);CheckBox debtFlag=Ui.box(flags,"\u0628\u0627\u0644\u062f\u064a\u0646",draft.debt);CheckBox archiveFlag=Ui.box(flags,"\u062a\u0633\u062c\u064a\u0644 \u0641\u0642\u0637",draft.recordOnly);
        LinearLayout noteRow=Ui.row(body);EditText noteField=Ui.field(noteRow,"\u0645\u0644\u0627\u062d\u0638\u0627\u062a",draft.notes,1,15);noteField.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);noteRow.setVisibility(Ui.value(noteField).isEmpty()?View.GONE:View.VISIBLE);Ui.action(flags,"\u0645\u0644\u0627\u062d\u0638\u0627\u062a",Ui.BG,Ui.TEAL,44,()->{noteRow.setVisibility(View.VISIBLE);noteField.requestFocus();((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(noteField,InputMethodManager.SHOW_IMPLICIT);});
        // On confirm the draft is refilled from the dialog fields, so edits made in the review win
        // over the snapshot. The date is recomputed because record-only may have been toggled.
        AlertDialog dialog=Ui.dialog(this,"\u062a\u0623\u0643\u064a\u062f \u0627\u0644\u0639\u0645\u0644\u064a\u0629",body,draft.recordOnly?"\u062a\u0633\u062c\u064a\u0644":"\u062a\u062d\u0648\u064a\u0644 \u0627\u0644\u0631\u0635\u064a\u062f",()->{draft.quantity=Numbers.text(Numbers.positive(Ui.value(quantityField)));draft.price=Numbers.text(Numbers.nonnegative(Ui.value(priceField)));draft.debt=debtFlag.isChecked();draft.recordOnly=archiveFlag.isChecked();draft.date=recordDate(draft.recordOnly);draft.notes=Ui.value(noteField);execute(draft);});
        body.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),Ui.dp(this,6));
        {
            Window dialogWindow=dialog.getWindow();
            if(dialogWindow!=null){
                dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // The dialog is at most 552dp wide and never wider than the screen.
                int dialogWidth=Math.min(getResources().getDisplayMetrics().widthPixels,Ui.dp(this,552));
                dialogWindow.setLayout(dialogWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        // `AlertDialog.getButton` returns null until the dialog is created, so this depends on
        // `Ui.dialog` returning a created dialog.
        Button confirm=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        confirm.setBackground(Ui.ripple(this,Ui.bg(this,Ui.TEAL,10)));confirm.setTextColor(Color.WHITE);confirm.setMinWidth(Ui.dp(this,120));confirm.setMinHeight(Ui.dp(this,48));confirm.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0);
        // Keeps the confirm label in step with the record-only box, using the same two labels as
        // the initial one.
        archiveFlag.setOnCheckedChangeListener((view,checked)->confirm.setText(checked?"\u062a\u0633\u062c\u064a\u0644":"\u062a\u062d\u0648\u064a\u0644 \u0627\u0644\u0631\u0635\u064a\u062f"));
        return dialog;
    }

    private void execute(TransferDraft draft){
        // Counts confirming as a touch, so `shopIdle` does not report idle while the transfer
        // waits for the line.
        lastTouch=SystemClock.uptimeMillis();
        whenLineFree(()->executeNow(draft));
    }

    private void executeNow(TransferDraft draft){
        // Captured before the engine runs, so the callback can reopen the chip that was selected
        // when the transfer started, even if `selectedPart` changes meanwhile.
        TextView draftPart=selectedPart;
        long id;
        try{id=TransferEngine.execute(this,draft,(savedEventId,response)->{
            MainActivity activity=front==null?null:front.get();
            // بعد إغلاق هذا النشاط تُعرض النتيجة على النشاط الأمامي إن بقي حيا
            if(!isDestroyed()&&!isFinishing()||activity==null||activity.isDestroyed())activity=this;
            MainActivity target=activity;
            target.runOnUiThread(()->{target.updateLive();target.autoBalanceAfter(draft,savedEventId,response);target.notifyTransferResult(response);if("history".equals(target.page))HistoryScreen.show(target,target.getIntent().getLongExtra("customer",0),target.getIntent().getStringExtra("phone"));
                // `draftPart` is a view of this activity, so it is reopened only when the result
                // lands here and the reply reads as a failure.
                if(target==this&&TransferEngine.failureTitle(response)!=null)reopenPart(draftPart);});
        });}
        catch(RuntimeException early){draftRequestId=UUID.randomUUID().toString();draft.requestId=draftRequestId;throw early;}
        // A new request id and a form reset happen only for a saved transfer (`id > 0`) while the
        // form views exist.
        if(id>0&&quantity!=null){draftRequestId=UUID.randomUUID().toString();afterTransfer();}
    }

    void notifyTransferResult(String response){
        // This one fixed reply gets only a short toast and no dialog or banner.
        if("\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629. \u064a\u0638\u0647\u0631 \u0631\u062f\u0647\u0627 \u0641\u064a \u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u0647\u0627\u062a\u0641.".equals(response)){
            Toast.makeText(getApplicationContext(),"\u2713 \u0623\u064f\u0631\u0633\u0644",Toast.LENGTH_SHORT).show();
            return;
        }
        String failure=TransferEngine.failureTitle(response);
        boolean inPlace=!isFinishing()&&!isDestroyed();
        // With result dialogs enabled (the default), every reply is shown in place. Otherwise a
        // failure gets a banner only while the activity is resumed, and everything else falls back
        // to a toast.
        if(inPlace&&db.enabled("enableNofit",true)){showTransferResult(response);return;}
        if(inPlace&&failure!=null&&resumed){showFailureBanner(failure+"\n"+TransferEngine.failureBody(response));return;}
        String text=failure!=null?"\ud83d\udd34 "+failure+"\n"+TransferEngine.failureBody(response):response;
        Toast.makeText(getApplicationContext(),text,Toast.LENGTH_LONG).show();
    }

    private void showFailureBanner(String text){
        FrameLayout content=findViewById(android.R.id.content);
        // Only one banner is shown at a time; a new one replaces the old.
        if(failureBanner!=null)content.removeView(failureBanner);
        TextView banner=Ui.text(this,text,15,Color.WHITE);
        banner.setGravity(Gravity.CENTER);banner.setTypeface(Ui.font(this,true));
        banner.setBackground(Ui.bg(this,ShopTools.RED,10));
        int inset=Ui.dp(this,12);banner.setPadding(inset,inset,inset,inset);banner.setElevation(Ui.dp(this,8));
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP);
        params.setMargins(inset,inset,inset,inset);
        failureBanner=banner;content.addView(banner,params);
        // Removed after 5 seconds. The field is cleared only if no newer banner took its place.
        banner.postDelayed(()->{content.removeView(banner);if(failureBanner==banner)failureBanner=null;},5000);
    }

    AlertDialog showQueryResult(String response){
        // Returns null when the activity is going away, so callers must allow for null.
        if(isFinishing()||isDestroyed())return null;
        return showOperationResult("\u0631\u062f \u0627\u0644\u0634\u0631\u0643\u0629",response);
    }

    AlertDialog showTransferResult(String response){return showOperationResult("\u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u0639\u0645\u0644\u064a\u0629",response);}


    /** يوحّد عرض نتائج التحويل والاستعلام؛ الفشل بنافذة فشل خاصة. */
    private AlertDialog showOperationResult(String neutralTitle,String response){
        String failure=TransferEngine.failureTitle(response);
        return failure==null?Ui.message(this,neutralTitle,response):Ui.failure(this,failure,TransferEngine.failureBody(response));
    }

    static boolean isMtn(long id){for(long value:DataStore.MTN)if(value==id)return true;return false;}

    @Override public void onUserInteraction(){
        super.onUserInteraction();
        lastTouch=SystemClock.uptimeMillis();
    }

    @Override protected void onPause(){
        super.onPause();
        resumed=false;
        // Not resumed means `shopIdle` returns false until the next resume; stale makes onResume
        // redraw the list pages.
        stale=true;
        try{
            keepLeftForm();
        }catch(RuntimeException ignored){}
        lockHandler.removeCallbacks(lockPoll);
        hideCodeChooser();
    }

    boolean repliesReadable(){
        // A test override takes precedence over every real check.
        if(captureForTest!=null)return captureForTest;
        // On API 26 and above without the phone dialog, replies count as readable. Otherwise it
        // depends on `CarrierResponseService` being enabled.
        if(Build.VERSION.SDK_INT>=26&&!TransferEngine.phoneDialog(db))return true;
        return CarrierResponseService.enabled(this);
    }

    void autoBalanceAfter(TransferDraft draft,long eventId,String response){
        if(draft.recordOnly||!db.enabled("auto_balance_after_transfer",true))return;
        // Each call takes a new token and hands it to the scheduler, so checks from older
        // transfers can be told apart from the latest one.
        int token=++autoBalanceToken;
        // The saved event's response takes precedence over the callback's, which remains the
        // fallback.
        if(eventId>0)response=db.one("SELECT response FROM event WHERE id=?",eventId+"").optString("response",response);
        // الرد ملتقط فعلا، لا مجرد إشعار بالإرسال
        boolean confirmed=response!=null&&!response.isEmpty()&&!"\u0623\u064f\u0631\u0633\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629\u061b \u0644\u0645 \u064a\u064f\u0644\u062a\u0642\u0637 \u0631\u062f\u0647\u0627".equals(response)&&!"\u062a\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629. \u064a\u0638\u0647\u0631 \u0631\u062f\u0647\u0627 \u0641\u064a \u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u0647\u0627\u062a\u0641.".equals(response);
        // A captured reply with a nonzero status that already carries a balance or wallet figures
        // needs no follow-up query.
        if(confirmed&&ReplyParser.status(response,db.setting("failure_terms",""))!=0&&(ReplyParser.balance(response)!=null||ReplyParser.mtnWallets(response)!=null))return;
        if(confirmed&&ReplyParser.wrongInput(response))return;
        if(!repliesReadable())return;
        JSONObject balanceProfile=db.profile(draft.profileId);
        // No automatic query when the profile is gone or has a blank balance entry.
        if(!balanceProfile.has("id")||balanceProfile.optString("balance").trim().isEmpty())return;
        lastAutoBalanceProfile=draft.profileId;scheduleAutoBalance(balanceProfile,token,0);
    }

    // الخمول: لا عملية جارية، ولا لمس خلال المهلة، وحقول الإدخال فارغة.
    boolean shopIdle(){
        if(!resumed||TransferEngine.isBusy()||TransferEngine.transferInFlight()||TransferEngine.queryInFlight())return false;
        // Example: with 10000 ms, a touch 9 seconds ago still counts as busy.
        if(SystemClock.uptimeMillis()-lastTouch<AUTO_IDLE_MS)return false;
        for(EditText field:new EditText[]{phone,customerCode,quantity,price})if(field!=null&&!Ui.value(field).isEmpty())return false;
        return true;
    }


    /** رسم القفل المتحرّك */
    static final class LockDrawable extends Drawable {
        /**
         * Open runs from closed at 0 to fully open at 1. The keyhole turns mint once it passes
         * 0.5.
         */
        float open;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = Ui.NAVY;

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float width = bounds.width();
            float height = bounds.height();
            float left = bounds.left;
            float top = bounds.top;
            // The body starts at 46% of the height, where the shackle legs end.
            float bodyTop = top + height * 0.46f;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width * 0.11f);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // save and restore keep the lift and tilt to the shackle only, not the body.
            canvas.save();
            canvas.translate(0, -height * 0.12f * open);
            // At open 1 the shackle rises 12% of the height and tilts 28° around its right leg.
            canvas.rotate(-28f * open, left + width * 0.7f, bodyTop);
            RectF shackle = new RectF(left + width * 0.3f, top + height * 0.1f,
                left + width * 0.7f, top + height * 0.56f);
            Path arch = new Path();
            arch.moveTo(left + width * 0.3f, bodyTop);
            arch.lineTo(left + width * 0.3f, top + height * 0.33f);
            arch.arcTo(shackle, 180f, 180f);
            arch.lineTo(left + width * 0.7f, bodyTop);
            canvas.drawPath(arch, paint);
            canvas.restore();

            paint.setStyle(Paint.Style.FILL);
            RectF body = new RectF(left + width * 0.18f, bodyTop, left + width * 0.82f, top + height * 0.9f);
            canvas.drawRoundRect(body, width * 0.12f, width * 0.12f, paint);
            paint.setColor(open > 0.5f ? LOCK_MINT : LOCK_AMBER);
            canvas.drawCircle(left + width * 0.5f, top + height * 0.66f, width * 0.065f, paint);
            canvas.drawRect(left + width * 0.475f, top + height * 0.66f,
                left + width * 0.525f, top + height * 0.78f, paint);
        }

        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Antialiased edges and the empty area around the lock need a translucent format.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }


    // ========================== جلب الرصيد التلقائي ==========================

    /** يجلب الرصيد تلقائياً بعد مهلة، ويعيد المحاولة ما دامت الشاشة مشغولة. */
    private void scheduleAutoBalance(JSONObject profile, int token, int attempt) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // A newer call that changes autoBalanceToken makes this pending tick stale, so it
            // drops out. Ticks also stop once the screen is finishing or destroyed.
            if (token != autoBalanceToken || isFinishing() || isDestroyed()) return;
            // لا يُسأل عن الرصيد والمتجر مشغول: يُؤجَّل لدورة لاحقة.
            if (!shopIdle()) {
                // Each retry waits AUTO_TICK_MS. From attempt 0 with the defaults, 300 retries at
                // 2000 ms wait about ten minutes before giving up quietly.
                if (attempt < AUTO_BALANCE_TRIES) scheduleAutoBalance(profile, token, attempt + 1);
                return;
            }
            try {
                TransferEngine.query(
                    this, profile, profile.optString("balance"),
                    (transfer, message) -> runOnUiThread(this::updateLive));
            } catch (RuntimeException ignored) {}
        }, AUTO_TICK_MS);
    }


    // =============================== التطبيق ==============================
    /** ينفّذ ما يليه لما تكون السكة حرّة: مباشرة إذا فاضية، وإلا ينتظر بنافذة غير قابلة للإلغاء لغاية ما يخلص الفحص أو تنتهي المهلة. */
    void whenLineFree(Runnable later) {
        // When the line is free, the action runs synchronously, before this method returns.
        if (!TransferEngine.queryInFlight()) { later.run(); return; }
        AlertDialog wait = new Ui.Dialog(this)
            .setMessage("لحظة، عم يخلص فحص الرصيد… بعدها بتنبعت التحويلة لحالها").setCancelable(false).create();
        wait.show();
        Ui.applyFonts(wait.getWindow().getDecorView());
        lastHoldDialog = wait;
        // Uptime is unaffected by wall-clock changes. After HOLD_MS the action runs even if the
        // balance query is still in flight.
        long deadline = SystemClock.uptimeMillis() + HOLD_MS;
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable tick = new Runnable() {
            @Override public void run() {
                if (!TransferEngine.queryInFlight()
                        || SystemClock.uptimeMillis() >= deadline) {
                    // If the screen is closing, the action is dropped and never runs.
                    if (isFinishing() || isDestroyed()) return;
                    if (wait.isShowing()) wait.dismiss();
                    // Errors are shown to the user rather than thrown from the handler callback.
                    try { later.run(); } catch (Exception error) { Ui.error(MainActivity.this, error); }
                } else handler.postDelayed(this, 150);
            }
        };
        // This polls every 150 ms, about 20 checks within the default 3000 ms hold.
        handler.postDelayed(tick, 150);
    }


    // ================= صف تقسيم الدفعة =================
    int partsLeft() {
        if (splitRow == null || splitRow.getVisibility() != View.VISIBLE) return 0;
        int left = 0;
        for (int i = 0; i < splitRow.getChildCount(); i++)
            if (!"done".equals(splitRow.getChildAt(i).getTag())) left++;
        return left;
    }


    /** يختار جزءاً للإرسال ويُبرزه، ويعيد باقي الأجزاء غير المرسلة لشكلها العادي. */
    void selectPart(TextView part) {
        if ("done".equals(part.getTag())) return;
        for (int i = 0; i < splitRow.getChildCount(); i++) {
            View child = splitRow.getChildAt(i);
            if (!"done".equals(child.getTag())) {
                // The previous selection is reset, while sent parts keep their tag and dimmed
                // look.
                child.setTag(null);
                child.setBackground(Ui.ripple(this, Ui.bg(this, SPLIT_CHIP, 12)));
            }
        }
        GradientDrawable sel = Ui.bg(this, PART_PRESSED, 12);
        sel.setStroke(Ui.dp(this, 2), Ui.NAVY);
        part.setBackground(Ui.ripple(this, sel));
        part.setTag("selected");
        selectedPart = part;
    }


    void markPartSent() {
        // This does nothing with no selection or an already-sent part, so a second call cannot
        // mark twice.
        if (selectedPart == null || "done".equals(selectedPart.getTag())) return;
        selectedPart.setTag("done");
        selectedPart.setText("✓ " + selectedPart.getText());
        selectedPart.setBackground(Ui.bg(this, PART_PRESSED, 12));
        selectedPart.setAlpha(0.55f);
        selectedPart.setEnabled(false);
        selectedPart = null;
        updateSplitInfo();
    }


    /** يعيد فتح جزء مُرسل ليمكن إرساله من جديد. */
    void reopenPart(TextView part) {
        // Only a sent part that belongs to this split row can be reopened.
        if (part == null || splitRow == null || part.getParent() != splitRow
                || !"done".equals(part.getTag())) return;
        part.setTag(null);
        String label = String.valueOf(part.getText());
        // Undoes the "✓ " prefix added when a part is sent: "✓ 5000" becomes "5000". Labels of two
        // characters or fewer are left as they are.
        if (label.length() > 2 && label.charAt(1) == ' ') part.setText(label.substring(2));
        part.setBackground(Ui.ripple(this, Ui.bg(this, SPLIT_CHIP, 12)));
        part.setAlpha(1f);
        part.setEnabled(true);
        updateSplitInfo();
    }


    /** يحدّث المطلوب/الفعلي/المحوّل/الباقي وشريط التقدّم وسطر الوصل. */
    void updateSplitInfo() {
        if (splitInfo == null || splitRow == null) return;
        int total = splitRow.getChildCount();
        BigDecimal sent = BigDecimal.ZERO, actual = BigDecimal.ZERO;
        for (int i = 0; i < total; i++) {
            View child = splitRow.getChildAt(i);
            BigDecimal amount = Numbers.decimal((String) child.getTag(R.id.chunk));
            actual = actual.add(amount);
            if ("done".equals(child.getTag())) sent = sent.add(amount);
        }
        // Delta is positive when the parts add up to more than the target, and only then is the
        // excess shown.
        BigDecimal delta = actual.subtract(new BigDecimal(splitTarget));
        splitWanted.setText("\u2067" + splitService + "\u2069 - المطلوب: " + String.format(Locale.US, "%,d", splitTarget));
        // longValue drops any fraction, so these figures are whole units.
        splitActual.setText("الفعلي: " + String.format(Locale.US, "%,d", actual.longValue())
            + (delta.signum() > 0 ? " (+" + Numbers.text(delta) + ")" : ""));
        splitSent.setText("المحوّل: " + String.format(Locale.US, "%,d", sent.longValue()) + (partsLeft() == 0 ? " ✓" : ""));
        BigDecimal pending = actual.subtract(sent);
        splitExtra.setText(pending.signum() > 0
            ? "الباقي: " + String.format(Locale.US, "%,d", pending.longValue()) : "اكتمل ✓");
        // Fill is the sent share, from 0 to 1, and is 0 when there is no actual total. For
        // example, 3,000 sent of 12,000 gives 0.25.
        float fill = actual.signum() == 0 ? 0f : sent.floatValue() / actual.floatValue();
        Runnable paintBar = () -> {
            FrameLayout.LayoutParams bar = (FrameLayout.LayoutParams) splitFill.getLayoutParams();
            bar.width = Math.round(splitBar.getWidth() * fill);
            bar.gravity = Gravity.START;
            splitFill.setLayoutParams(bar);
        };
        // Before layout the bar's width is 0, so the resize waits for a post until it can be
        // measured.
        if (splitBar.getWidth() > 0) paintBar.run(); else splitBar.post(paintBar);
        splitFillRatio = fill;
        splitInfo.setText("💳 بيوصل: " + Numbers.text(splitTotal) + "   السعر عالجديد: " + Numbers.text(splitPrice)
            + "   قديمة: " + splitPrice.multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toPlainString());
    }


    void afterTransfer() {
        markPartSent();
        boolean split = lastSplit != null, anotherLeft = partsLeft() > 0;
        if (split || repeatMode) {
            // مع التقسيم أو التكرار يبقى الرقم ويُفرَّغ المبلغ فقط.
            keepSplit = true;
            // keepSplit is true only during these two clears, and finally resets it even if
            // setText throws.
            try {
                quantity.setText("");
                price.setText("");
            } finally {
                keepSplit = false;
            }
            // The units service comes back only after the last part of a split is sent, and never
            // in repeat mode.
            if (split && !anotherLeft && !repeatMode) backToUnits();
            if (detail != null) refresh();
        } else {
            clearForm();
            if (wholesaleCustomers != null) wholesaleCustomers.clearSearch();
        }
    }


    void updateClearButton() { refreshFieldIcons(); }


    private void backToUnits() {
        if (profiles == null || profiles.isEmpty() || wholesaleMode || otherMode || fixedService) return;
        long sent = selected().optLong("id");
        boolean syr = "syr".equals(carrier);
        // Only the standard, bills or cash services revert to units. Any other service stays
        // selected.
        if (!standard(sent) && sent != retailTarget(db, syr, "bills") && sent != retailTarget(db, syr, "cash"))
            return; // خدمة غير قياسية: تبقى كما هي.
        long units = retailTarget(db, syr, "units");
        if (units != sent) selectProfile(units);
    }


    void clearForm() {
        if (quantity == null) return;
        // calculating is true only while the four fields are cleared, and finally resets it.
        calculating = true;
        try {
            phone.setText("");
            customerCode.setText("");
            quantity.setText("");
            price.setText("");
        } finally {
            calculating = false;
        }
        if (notes != null) notes.setText("");
        // The saved unfinished form for this key is dropped with the fields.
        getSharedPreferences("left_form", MODE_PRIVATE).edit().remove(formKey()).apply();
        assignmentCancelled = false;
        customerId = 0;
        lookupPhone = "";
        wholesaleAccountPicked = false;
        clearSplit();
        // A fixed service survives clearing in wholesale and other modes.
        if (!wholesaleMode && !otherMode) fixedService = false;
        backToUnits();
        if (received != null) received.setText("");
        if (detail != null) refresh();
        updateClearButton();
        if (wholesaleMode && wholesaleCustomers != null) {
            wholesaleCustomers.clearSearch();
            wholesaleCustomers.focusSearch();
        } else if (wholesaleMode && codeRow.getVisibility() == View.VISIBLE) {
            customerCode.requestFocus();
        } else {
            phone.requestFocus();
        }
    }


    private void chooseCustomer() {
        if (wholesaleMode && wholesaleCustomers != null) {
            wholesaleCustomers.pickAccount();
            return;
        }
        List<JSONObject> all = db.rows("SELECT m.*,p.name service_name FROM main m LEFT JOIN profile p ON p.id=m.phonecall WHERE m.name<>'زبون عام' AND m.is_show=1 AND "
            + AccountsScreen.customerScope(db, "retail") + " ORDER BY m.name,m.id");
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; i++) {
            JSONObject row = all.get(i);
            names[i] = row.optString("name") + " — " + WholesaleCustomers.value(row, "phone")
                + (row.isNull("service_name") ? "" : " · " + row.optString("service_name"));
        }
        new Ui.Dialog(this).setTitle("العملاء").setItems(names, (dialog, index) -> {
            JSONObject row = all.get(index);
            customerId = row.optLong("id");
            // الحقول الفارغة تُعبّأ من الحساب؛ وإن اختلف المكتوب يُسأل هل يُضاف الرقم للحساب دوماً.
            String typedPhone = Numbers.latin(Ui.value(phone));
            String typedCode = Numbers.latin(Ui.value(customerCode));
            // Both fields empty means both are filled from the account. If both already match,
            // nothing is asked.
            if (typedPhone.isEmpty() && typedCode.isEmpty()) {
                phone.setText(row.optString("phone"));
                customerCode.setText(row.optString("code"));
            } else if (!typedPhone.equals(row.optString("phone")) || !typedCode.equals(row.optString("code"))) {
                new Ui.Dialog(this).setTitle(row.optString("name"))
                    .setItems(new String[]{"تسجيل التحويلة للحساب لهذه المرة فقط",
                        "تسجيل وإضافة الرقم للحساب دوما"}, (chooser, choice) -> {
                        // Choice 1 is the second item, which also stores the typed number on the
                        // account.
                        if (choice == 1) db.attachNumber(row.optLong("id"), typedPhone, typedCode);
                    }).show();
            }
            // الخدمة المختارة تتبع خدمة الحساب.
            long previousService = selected().optLong("id");
            long service = row.optLong("phonecall");
            // هل الرقم المكتوب من شركة غير شركة خدمة الحساب؟
            String typed = detectCarrier(Ui.value(phone));
            // Only standard services can mismatch. On a mismatch the current service and carrier
            // are kept.
            boolean mismatch = typed != null && !typed.isEmpty() && standard(service)
                    && !typed.equals(syrian(service) ? "syr" : "mtn");
            // Carrier and mode change only when the profile was actually selected.
            if (!fixedService && !mismatch && selectProfile(service)) {
                carrier = syrian(service) ? "syr" : "mtn";
                otherMode = !standard(service);
            }
            refresh();
            resplit(previousService);
            reprice(false);
        }).setNeutralButton("إدارة الأسماء", (dialog, index) -> open("customers"))
          .setNegativeButton("إغلاق", null).show();
    }


    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A failed or cancelled speech request explains offline speech before the result check
        // returns.
        if ((request == 603 || request == 605) && result != RESULT_OK)
            explainOfflineSpeech();
        if (result != RESULT_OK || data == null) return;
        try {
            if (request == 601 && data.getData() != null) {
                try (Cursor cursor = getContentResolver().query(
                        data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                    // Only the first number row of the picked contact is used.
                    if (cursor != null && cursor.moveToFirst()) phone.setText(Numbers.phone(cursor.getString(0)));
                }
            } else if (request == 602 || request == 604) {
                String code = data.getStringExtra("text");
                if (code != null) {
                    if (request == 604) customerCode.setText(Numbers.latin(code));
                    else phone.setText(Numbers.phone(code));
                }
            } else if (request == 603 || request == 605) {
                // يؤخذ أطول رقم مفهوم من نتائج التعرّف على الكلام.
                ArrayList<String> candidates = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spoken = "";
                if (candidates != null)
                    for (String candidate : candidates) {
                        String normalized = Numbers.spoken(candidate);
                        // The longest normalized candidate wins, and on a tie the earlier one is
                        // kept.
                        if (normalized.length() > spoken.length()) spoken = normalized;
                    }
                if (spoken.isEmpty()) Toast.makeText(this, "لم يُسمع رقم. أعد المحاولة وقل الأرقام فقط.", Toast.LENGTH_LONG).show();
                else if (request == 605) customerCode.setText(spoken);
                else phone.setText(Numbers.phone(spoken));
            }
        } catch (Exception error) { Ui.error(this, error); }
    }


    private void favorites() {
        page("المفضلة", "قوالب محفوظة للمراجعة قبل التحويل");
        for (JSONObject favorite : db.rows("SELECT * FROM favorites ORDER BY label")) {
            LinearLayout card = Ui.card(body, favorite.optString("label"));
            Ui.button(card, "فتح", () -> {
                try {
                    TransferDraft draft = TransferDraft.from(new JSONObject(favorite.optString("payload")));
                    // Each opening gets a new request id, so two transfers from one favorite never
                    // share one.
                    draft.requestId = UUID.randomUUID().toString();
                    transferPage(draft);
                } catch (JSONException error) { throw new IllegalStateException(error); }
            });
            Ui.button(card, "حذف", () -> Ui.confirm(this, "حذف المفضلة",
                favorite.optString("label"), () -> { db.delete("favorites", favorite.optLong("id")); favorites(); }));
        }
    }


    private void calculator() {
        page("عدّ النقد", "أدخل عدد الأوراق من كل فئة");
        LinearLayout card = Ui.card(body, ""); int[] values = {5,10,25,50,100,200,500,1000,2000}; List<EditText> inputs = new ArrayList<>();
        TextView total = Ui.label(card, "المجموع: 0");
        for (int value : values) {
            EditText input = Ui.number(card, "فئة " + value, "0"); inputs.add(input);
            Ui.changes(input, () -> {
                try {
                    // Inputs were added in the same order as values, so index i pairs them. An
                    // empty field counts as 0. For example, 3 of 500 plus 2 of 1000 gives 3,500.
                    BigDecimal sum = BigDecimal.ZERO; for (int i=0;i<inputs.size();i++) sum = sum.add(Numbers.decimal(Ui.value(inputs.get(i)).isEmpty()?"0":Ui.value(inputs.get(i))).multiply(BigDecimal.valueOf(values[i])));
                    total.setText("المجموع: " + Numbers.text(sum));
                } catch (Exception ignored) {}
            });
        }
    }
}
