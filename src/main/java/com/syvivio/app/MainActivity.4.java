package com.syvivio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static WeakReference<MainActivity> front = null;

    DataStore db;
    private LinearLayout actionsRow;
    private ScrollView actionsScroll;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardWatch;
    private boolean fixedService;
    private TextView setupBanner;
    private EditText phone;
    private EditText customerCode;
    private EditText quantity;
    private EditText price;
    private JSONObject customerBeforeDirectory;
    private String carrier = "syr";
    private float numberSize;
    private Drawable fieldLogo;
    String codeCompany;
    private boolean fillingCustomer;
    private ImageView carrierLogo;
    private List<JSONObject> profiles;
    private LinearLayout splitRow;
    private TextView followBanner;
    String page;
    private boolean repeatMode;
    private boolean wholesaleMode;
    private LinearLayout recentTransfers;
    private final Map<TextView, Object[]> balanceCells = new LinkedHashMap<>();
    private boolean amountFromPrice;
    private TextView repeatToggle;
    private TextView detail;
    private TextView clearTop;
    private boolean otherMode;
    private long loadedSuggestionRevision = -1;
    private boolean resumed;
    private boolean stale;

    private static final int SOFT = Color.rgb(231, 244, 245);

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

    AlertDialog startDialog;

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

    private PopupWindow codePopup;
    static PopupWindow lastCodePopup;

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
            int ratio = Math.round((float) h * start.getIntrinsicWidth()
                / Math.max(1, start.getIntrinsicHeight()));
            start.setBounds(0, 0, Math.min(ratio, Ui.dp(this, 46)), h);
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

    static final int NUMBER_OK = Color.rgb(27, 140, 74);
    static final int NUMBER_TYPING = Color.rgb(196, 40, 40);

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

}
