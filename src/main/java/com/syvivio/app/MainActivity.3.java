package com.syvivio.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

/** Main screen hosting the transfer form. */
public final class MainActivity extends Activity {
    DataStore db;
    LinearLayout body;
    private String carrier = "syr";
    private View[] carrierButtons;
    private EditText phone;
    private EditText customerCode;
    private EditText quantity;
    private EditText price;
    private EditText notes;
    private CheckBox debt;
    private CheckBox recordOnly;
    private TextView orderButton;
    private TextView unitsButton;
    private TextView billsButton;
    private TextView cashButton;
    private TextView assigned;
    private TextView repeatToggle;
    private TextView deliveredLine;
    private TextView clearTop;
    private TextView manualDate;
    private ImageView carrierLogo;
    private LinearLayout serviceChooser;
    private WholesaleCustomers wholesaleCustomers;
    private String draftRequestId;
    private boolean restoredDraft;
    private List<JSONObject> profiles;
    private int selectedIndex;
    private long customerId;
    private boolean hasSavedServiceList;
    private boolean savedServiceList;
    private boolean savedShowAll;
    private long customerService;
    private boolean wholesaleAccountPicked;
    private boolean wholesaleMode;
    private boolean otherMode;
    private boolean fixedService;
    private boolean repeatMode;
    private boolean keepSplit;
    private Bundle savedSplit;
    private LinearLayout customersSlot;
    private TextView historyLink;
    private TextView detail;
    private View splitFill;
    private FrameLayout splitBar;
    private TextView splitWanted;
    private TextView splitActual;
    private TextView splitSent;
    private TextView splitExtra;
    private TextView splitInfo;
    private TextView received;
    private LinearLayout splitHead;
    private LinearLayout splitLabels;
    private LinearLayout splitRow;
    private LinearLayout infoRow;
    private TextView retailRepeatTotal;
    private static final int UNITS_FILL = 0xff087f8c;
    private static final int BILLS_FILL = 0xff102b3b;
    private static final int CASH_FILL = 0xff0b8a70;
    private LinearLayout phoneRow;
    private LinearLayout codeRow;
    private TextView setupBanner;
    private TextView followBanner;
    private LinearLayout otherBlock;
    private static final int SOFT = 0xffe7f4f5;
    private CheckBox showAllServices;
    private LinearLayout recentTransfers;
    private LinearLayout actionsRow;
    private ScrollView actionsScroll;
    private String selectedDate;
    /**
     * Insertion-ordered, so cells are visited in the order they were added.
     */
    private final Map<TextView, Object[]> balanceCells = new LinkedHashMap<>();
    AlertDialog startDialog;
    // Time of the last edit to the form fields.
    long lastTouch = SystemClock.uptimeMillis();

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
        Configuration screenc = getResources().getConfiguration();
        // Effective width is the dp width divided by the font scale, never by less than 1. Large
        // fonts therefore make the form narrow, but small fonts never widen it. For example, 400
        // dp at scale 1.15 is about 348, which is narrow but not very narrow.
        boolean narrow = screenc.screenWidthDp / Math.max(1f, screenc.fontScale) < 380f;
        boolean veryNarrow = screenc.screenWidthDp / Math.max(1f, screenc.fontScale) < 260f;
        TextView menuButton = Ui.text(this, narrow ? "☰" : "☰ القائمة", narrow ? 20 : 13, Color.WHITE);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setSingleLine();
        menuButton.setPadding(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        menuButton.setMinimumWidth(Ui.dp(this, 48));
        menuButton.setMinimumHeight(Ui.dp(this, 48));
        menuButton.setContentDescription("القائمة");
        menuButton.setBackground(Ui.ripple(this, new ColorDrawable(0)));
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
            retailRepeatTotal.setMaxWidth(Ui.dp(this, screenc.screenWidthDp * 2 / 5));
            retailRepeatTotal.setBackground(Ui.bg(this, UNITS_FILL, 9));
            retailRepeatTotal.setVisibility(View.GONE);
            retailDetailRow.addView(retailRepeatTotal, new LinearLayout.LayoutParams(-2, -2));
            retailDetailRow.addView(detail, new LinearLayout.LayoutParams(0, -2, 1));
        } else detailOverlay.addView(detail, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        clearTop = Ui.text(this, "✕ تفريغ", 12, Color.rgb(0xb0, 0x2a, 0x37));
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
        Runnable beginCode = () -> dictateNumber(false);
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
            else Ui.tool(phoneRow, "نطق", "نطق الرقم", beginCode);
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
        historyLink.setBackground(Ui.ripple(this, Ui.bg(this, 0xffe7f4f5, 14)));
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

}
