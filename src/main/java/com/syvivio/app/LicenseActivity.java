package com.syvivio.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The subscription gate and the app's entry: status, activation code, trial and a request to a
 * supplier. Once the licence is active it goes on to the gated screen or the shop's start page.
 */
public final class LicenseActivity extends Activity {
    private TextView status, subscription, supplierStatus;
    private Button proceed;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // From the launcher an active licence goes straight on; opened from inside the app the
        // screen shows the subscription.
        if (Intent.ACTION_MAIN.equals(getIntent().getAction()) && LicenseManager.isActive()) {
            goOn();
            return;
        }
        LinearLayout p = Ui.page(this, "الاشتراك والتفعيل", "رصيدك");
        LinearLayout state = Ui.card(p, "حالة الاشتراك");
        status = Ui.label(state, "");
        status.setTextColor(Ui.NAVY);
        status.setTypeface(Ui.font(this, true));
        subscription = Ui.label(state, "");
        proceed = Ui.button(state, "متابعة", true, this::goOn);
        TextView device = Ui.label(state, "معرّف الجهاز (أرسله لموردك عند طلب التفعيل):\n"
                + LicenseManager.deviceId());
        device.setTextIsSelectable(true);
        show(LicenseManager.isActive(), LicenseManager.statusMessage());

        LinearLayout activation = Ui.card(p, "التفعيل");
        EditText code = Ui.input(activation, "كود التفعيل", "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        code.setTextDirection(View.TEXT_DIRECTION_LTR);
        Ui.button(activation, "تفعيل", true, () -> {
            if (Ui.value(code).isEmpty()) throw new IllegalArgumentException("أدخل كود التفعيل.");
            waiting();
            LicenseManager.refresh(Ui.value(code), this::answer);
        });
        Ui.button(activation, "إعادة التحقق", () -> {
            waiting();
            LicenseManager.refresh(null, this::answer);
        });
        if (!LicenseManager.hasRegistered()) {
            Ui.button(activation, "بدء التجربة المجانية (يومين)", () -> {
                waiting();
                LicenseManager.startTrial(this::answer);
            });
        }

        LinearLayout order = Ui.card(p, "طلب التفعيل من مورد");
        Ui.label(order, "اختر موردك ليصله طلب التفعيل مع معرّف الجهاز وشرائحه، ثم يرسل لك كود التفعيل.");
        EditText shop = Ui.words(order, "اسم المحل", "");
        EditText owner = Ui.words(order, "اسم صاحب المحل", "");
        EditText whatsapp = Ui.input(order, "رقم واتساب", "", InputType.TYPE_CLASS_PHONE);
        whatsapp.setTextDirection(View.TEXT_DIRECTION_LTR);
        Ui.button(order, "اختيار المورد وإرسال الطلب", () -> {
            if (Ui.value(shop).isEmpty() || Ui.value(owner).isEmpty() || Ui.value(whatsapp).isEmpty())
                throw new IllegalArgumentException("اكتب اسم المحل واسم صاحبه ورقم واتساب.");
            supplierStatus.setText("جارٍ تحميل قائمة الموردين…");
            LicenseManager.suppliers((body, message) -> pickSupplier(body, message,
                    Ui.value(shop), Ui.value(owner), Ui.value(whatsapp)));
        });
        supplierStatus = Ui.label(order, "");

        Ui.button(p, "الشكاوى والاقتراحات", () -> startActivity(new Intent(this, FeedbackActivity.class)));
        Ui.button(p, "تواصل مع المطور", () -> startActivity(new Intent(this, AboutActivity.class)));

        // Ask the server at once, so the screen shows its answer.
        if (!LicenseManager.isActive()) LicenseManager.refresh(null, this::answer);
    }

    private void waiting() { status.setText("جارٍ التحقق…"); }

    /** Shows a check's answer and goes on once the licence is active. */
    private void answer(boolean active, String message) {
        if (isFinishing()) return;
        show(active, message);
        if (active) goOn();
    }

    private void show(boolean active, String message) {
        status.setText(message);
        proceed.setVisibility(active ? View.VISIBLE : View.GONE);
        subscription.setVisibility(active ? View.VISIBLE : View.GONE);
        if (!active) return;
        // Expiry and the offline end are epoch seconds.
        long until = LicenseManager.offlineUntil();
        subscription.setText((LicenseManager.isTrial() ? "تجربة مجانية حتى " : "الاشتراك فعّال حتى ")
                + new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date(LicenseManager.expiry() * 1000L))
                + (until > 0 ? "\nيعمل دون إنترنت حتى " + new SimpleDateFormat("yyyy/MM/dd HH:mm",
                        Locale.US).format(new Date(until * 1000L)) : ""));
    }

    private void pickSupplier(JSONObject body, String message, String shop, String owner, String whatsapp) {
        if (isFinishing()) return;
        if (body == null) { supplierStatus.setText(message); return; }
        JSONArray list = body.optJSONArray("suppliers");
        List<String> ids = new ArrayList<>(), names = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject supplier = list.optJSONObject(i);
            if (supplier == null || supplier.optString("id").isEmpty()) continue;
            ids.add(supplier.optString("id"));
            names.add(supplier.optString("name", supplier.optString("id")));
        }
        if (ids.isEmpty()) { supplierStatus.setText("لا يوجد موردون متاحون الآن. أعد المحاولة لاحقاً."); return; }
        supplierStatus.setText("");
        new Ui.Dialog(this).setTitle("اختر المورد").setItems(names.toArray(new String[0]), (d, which) -> {
            supplierStatus.setText("جارٍ إرسال الطلب إلى " + names.get(which) + "…");
            LicenseManager.requestFromSupplier(ids.get(which), shop, owner, whatsapp, (reply, error) -> {
                if (isFinishing()) return;
                supplierStatus.setText(reply == null ? error
                        : reply.optString("message", "وصل طلبك إلى المورد، وسيرسل لك كود التفعيل."));
            });
        }).setNegativeButton("إلغاء", null).show();
    }

    /** To the screen the gate interrupted, else to the start page the shop chose. */
    private void goOn() {
        Intent next = LicenseManager.takeResume();
        if (next == null) {
            next = new Intent(this, MainActivity.class).putExtra("page", "transfer")
                    .putExtra("mode", DataStore.get(this).enabled("fastfirst", true) ? "retail" : "wholesale")
                    .putExtra("startup", true);
        }
        startActivity(next);
        finish();
    }
}
