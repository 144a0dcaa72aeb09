/*
 * Holds process-wide unlock state in two static flags and gates features on them. enter() unlocks
 * as admin when no "adminpass" is stored. Otherwise it shows a non-cancellable code dialog in
 * which the admin code grants full access and a non-empty "userpass" grants staff access. ready
 * runs only after unlocking. The require methods throw IllegalStateException with a message for
 * the user, and lock() clears both flags.
 */
package com.syvivio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** جلسة تشغيل: يبدأ التطبيق مقفلاً إذا وُجد رمز دخول. */
public final class Session {
    private static boolean unlocked, admin;
    private Session() {}
    /**
     * admin only counts while unlocked.
     */
    public static boolean admin() { return unlocked && admin; }
    public static boolean unlocked() { return unlocked; }
    public static void requireUser() { if (!unlocked) throw new IllegalStateException("افتح المحل أولاً"); }

    /** يغلق المحل (تُمسح الجلسة). */
    public static void lock() { unlocked = false; admin = false; }

    // صلاحيات حساب الموظف. رمز المدير يفتح كل شيء، ورمز الموظف يمرّ بامتحان الصلاحيات.
    public static boolean permitted(DataStore db, String key) {
        if (!unlocked) return false;
        if (admin()) return true;
        // With the "enableperm" switch off, staff accounts get every permission.
        if (!db.enabled("enableperm", false)) return true;
        // Each key is a deny flag, so a set flag blocks the action. Two keys are also blocked by a
        // second flag, for example "showaccount" when "showevnet" is set.
        if (db.enabled(key, false)) return false; // إيقاف مباشر
        if ("showaccount".equals(key) && db.enabled("showevnet", false)) return false;
        if ("showgain".equals(key) && db.enabled("showtotal", false)) return false;
        return true;
    }
    public static void requirePermission(DataStore db, String key) {
        if (!permitted(db, key)) throw new IllegalStateException(
                "هذه العملية غير متاحة لحساب الموظف.\nاطلب من المدير السماح بها من «إعدادات التطبيق» ← الصلاحيات.");
    }
    public static void requireProfiles(DataStore db) {
        if (!permitted(db, "editprofiles")) throw new IllegalStateException(
                "إعدادات التحويل غير متاحة لحساب الموظف.\nاطلب من المدير ضبط الشرائح، أو إلغاء منع «تعديل إعدادات التحويل» من «إعدادات التطبيق».");
    }

    public static void requireAdmin() { if (!admin()) throw new IllegalStateException(
            "هذه الصفحة للمدير فقط.\nافتح التطبيق برمز المدير (القائمة ← «قفل المحل» ثم الدخول برمز المدير)."); }
    /** مقارنة زمنية ثابتة لا تسمح باستنتاج الرمز من زمن الاستجابة. */
    private static boolean equal(String a, String b) { return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8)); }

    public static void enter(Activity activity, Runnable ready) {
        if (unlocked) { ready.run(); return; }
        DataStore db = DataStore.get(activity);
        String expected = db.setting("adminpass", "");
        // No stored admin code means full admin access with no prompt.
        if (expected.isEmpty()) { unlocked = true; admin = true; ready.run(); return; } // مدير بلا رمز
        LinearLayout box = Ui.column(activity);
        EditText input = Ui.input(box, "رمز دخول المحل", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The positive listener is null here and replaced in the show listener, so a wrong code
        // leaves the dialog open. "إغلاق" finishes the activity instead.
        AlertDialog dialog = new Ui.Dialog(activity).setTitle("فتح رصيدك").setView(box).setCancelable(false)
                .setNegativeButton("إغلاق", (d, w) -> activity.finish()).setPositiveButton("دخول", null).create();
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String value = Ui.value(input);
            // The admin code is checked first, so if both codes are the same the session becomes
            // admin.
            if (equal(value, expected)) { unlocked = true; admin = true; }
            else {
                String userpass = db.setting("userpass", "");
                // An empty userpass is never compared, so staff login works only once a user code
                // is stored.
                if (!userpass.isEmpty() && equal(value, userpass)) { unlocked = true; admin = false; }
            }
            if (unlocked) { dialog.dismiss(); ready.run(); }
            else input.setError("الرمز غير صحيح");
        }));
        // Styling runs after show(), once the dialog's buttons exist.
        dialog.show(); Ui.styleDialog(dialog);
    }
}
