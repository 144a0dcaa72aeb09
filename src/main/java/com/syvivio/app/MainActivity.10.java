package com.syvivio.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static AlertDialog lastHoldDialog;
    private static final int LOCK_AMBER = Color.rgb(242, 179, 61);
    private static final int LOCK_MINT = Color.rgb(31, 181, 160);
    static final int SPLIT_CHIP = Color.rgb(255, 214, 79);
    static long AUTO_TICK_MS = 2000L;
    static int AUTO_BALANCE_TRIES = 300;
    static long HOLD_MS = 3000L;
    static final int PART_PRESSED = Color.rgb(207, 213, 218);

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

    DataStore db;
    String page;
    LinearLayout body;
    private String carrier = "syr";
    private String lookupPhone = "", splitService = "";
    private boolean wholesaleMode, keepSplit, otherMode, fixedService;
    private List<JSONObject> profiles;
    private TextView detail;
    private EditText phone;
    private EditText customerCode, quantity, price;
    private TextView selectedPart;
    private TextView received;
    private boolean calculating, repeatMode;
    private LinearLayout codeRow;
    private WholesaleCustomers wholesaleCustomers;
    private boolean assignmentCancelled, wholesaleAccountPicked;
    private EditText notes;
    private long customerId;
    List<Integer> lastSplit;
    private LinearLayout splitRow;
    private TextView splitInfo, splitWanted, splitActual, splitSent, splitExtra;
    private FrameLayout splitBar;
    private View splitFill;
    float splitFillRatio;
    private int splitTarget;
    private BigDecimal splitTotal = BigDecimal.ZERO;
    private BigDecimal splitPrice = BigDecimal.ZERO;

    private int autoBalanceToken;

    // =========================== اختيار الدفعة ============================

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
                    (value, status) -> runOnUiThread(this::updateLive));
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
        // Despite its name, left counts the parts already sent, so it equals total once every part
        // is done, and also when the row is hidden.
        int total = splitRow.getChildCount(), left = total - partsLeft();
        BigDecimal sent = BigDecimal.ZERO, actual = BigDecimal.ZERO;
        for (int i = 0; i < total; i++) {
            View child = splitRow.getChildAt(i);
            BigDecimal amount = Numbers.decimal((String) child.getTag(R.id.split_amount));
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
        splitSent.setText("المحوّل: " + String.format(Locale.US, "%,d", sent.longValue()) + (left == total ? " ✓" : ""));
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
