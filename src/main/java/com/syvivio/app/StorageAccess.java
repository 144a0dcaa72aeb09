/*
 * Decides whether the app may write its backup folder at the root of shared storage and, when it
 * may not, asks the user for access. askAtLaunch rate-limits the explanation dialog through a
 * stored timestamp, explain shows it, and request opens the system screen or runtime prompt that
 * matches the running Android version.
 */
package com.syvivio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

final class StorageAccess {
    final static String FOLDER = "Syvivio";
    final static String LABEL = "ذاكرة الهاتف / " + FOLDER;

    static boolean askInDevBuild;
    /**
     * One week: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private final static long ASK_AGAIN_MS = 7L * 24 * 60 * 60 * 1000;

    private StorageAccess() {
    }

    /**
     * Android 11 and later need all-files access and Android 6 to 10 the runtime write permission;
     * older versions grant it at install, so the method returns true.
     */
    static boolean granted(Context context) {
        if (Build.VERSION.SDK_INT >= 30) return Environment.isExternalStorageManager();
        if (Build.VERSION.SDK_INT >= 23) {
            return context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), FOLDER);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("storage_access", Context.MODE_PRIVATE);
    }

    // While access is missing, shows the explanation at most once a week.
    static void askAtLaunch(Activity activity) {
        if (granted(activity)) return;
        // Zero means never asked; the time is written before the dialog shows, so dismissing it
        // still waits a week.
        long lastAsk = prefs(activity).getLong("asked", 0);
        if (lastAsk > 0 && System.currentTimeMillis() - lastAsk < ASK_AGAIN_MS) return;
        prefs(activity).edit().putLong("asked", System.currentTimeMillis()).apply();
        explain(activity);
    }

    static void explain(Activity activity) {
        AlertDialog dialog = new Ui.Dialog(activity)
                .setTitle("حفظ النسخ الاحتياطية")
                .setMessage("ليحفظ «رصيدك» نسخك الاحتياطية في مجلد «" + FOLDER
                        + "» بذاكرة الهاتف يحتاج إذن «الوصول إلى كل الملفات».\n\n"
                        + "يُستخدم الإذن لحفظ النسخ الاحتياطية واسترجاعها فقط، ولا يقرأ "
                        + "التطبيق صورك أو ملفاتك ولا يرسل شيئاً منها.\n\n"
                        + "في الصفحة التالية فعّل «السماح بالوصول لإدارة كل الملفات» ثم ارجع.")
                .setPositiveButton("السماح", (d, w) -> request(activity))
                .setNegativeButton("لاحقاً", null).create();
        dialog.show();
        Ui.applyFonts(dialog.getWindow().getDecorView());
    }

    static void request(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                // Opens this app's own all-files access page; if starting it throws, falls back to
                // the general list of apps.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException error) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            // The answer arrives through the activity's permission result callback with request
            // code 7301; below Android 6 nothing happens.
            activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7301);
        }
    }
}
