/*
 * Reads the text of incoming accessibility events, drops dialog button labels and joins what is
 * left into one reply. It passes that reply to TransferEngine.acceptManual with the event's
 * package and class names, and presses global Back only when the engine accepts it. enabled checks
 * Android's secure settings for this service, and explain offers the user a shortcut to the
 * accessibility settings screen.
 */
package com.syvivio.app;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * يقرأ نص نافذة رد الشركة ويمرّره إلى محرك التحويل، ويغلق النافذة عندما يقبل المحرك الرد.
 */
public final class CarrierResponseService extends AccessibilityService {

    /**
     * The secure setting is a colon-separated list of flattened component names. Each entry is
     * compared case-insensitively against both the full form and the short form with a leading
     * dot, such as com.syvivio.app/.CarrierResponseService.
     */
    static boolean enabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A null or empty setting means no service is enabled at all.
        if (enabled == null || enabled.isEmpty()) return false;
        ComponentName expected = new ComponentName(context, CarrierResponseService.class);
        for (String part : enabled.split(":")) {
            if (part.equalsIgnoreCase(expected.flattenToString())
                    || part.equalsIgnoreCase(expected.flattenToShortString())) return true;
        }
        return false;
    }

    public static void explain(Activity activity) {
        new Ui.Dialog(activity)
                .setTitle("متابعة رد الشركة")
                .setMessage("عند استخدام نافذة الهاتف، يمكن لرصيدك قراءة رد الشركة بعد طلب تبدأه أنت، وتسجيل النتيجة محلياً وإغلاق نافذة الرد. لا يقرأ شاشات التطبيقات الأخرى ولا يرفع رد الشركة إلى سيرفر التفعيل.\n\nهذه الخدمة اختيارية ويمكنك إيقافها من إعدادات Android؛ بدونها راجع النتيجة يدوياً في السجل.")
                .setNegativeButton("ليس الآن", null)
                .setPositiveButton("فتح إعدادات الخدمة", (dialog, which) ->
                        activity.startActivity(new Intent(
                                Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                .show();
    }

    /**
     * Events with no text are ignored before any work is done. If the package or class name is
     * null, String.valueOf passes the literal text "null" to the engine.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getText() == null || event.getText().isEmpty()) return;
        String message = replyText(event.getText());
        if (message.isEmpty()) return;
        if (TransferEngine.acceptManual(String.valueOf(event.getPackageName()),
                String.valueOf(event.getClassName()), message)) performGlobalAction(GLOBAL_ACTION_BACK);
    }

    /**
     * Each part is trimmed, and null, blank and button-label parts are skipped. The rest are
     * joined with newlines, so ["Sent ", "OK"] becomes "Sent" and a list made only of labels
     * becomes "".
     */
    static String replyText(List<CharSequence> parts) {
        StringBuilder out = new StringBuilder();
        for (CharSequence part : parts) {
            if (part == null) continue;
            String value = part.toString().trim();
            // أزرار النافذة ليست جزءاً من نص الرد
            if (value.isEmpty() || "OK".equalsIgnoreCase(value)
                    || "حسنا".equals(value.replace("\u064b", "")) || "موافق".equals(value)) continue;
            if (out.length() > 0) out.append('\n');
            out.append(value);
        }
        return out.toString();
    }

    /**
     * The service keeps no state, so there is nothing to reset on interrupt.
     */
    @Override public void onInterrupt() {
    }
}
