/*
 * Checks the license server's app configuration for a newer published version and offers to open
 * its download link. Both entry points fetch on a background thread and compare the installed
 * version with Versions.newer. They validate the link with trusted and return to the UI thread
 * only while the activity is alive. autoCheck is silent and remembers the day in memory and
 * preferences; check always answers with a message, prompt or error.
 */
package com.syvivio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import org.json.JSONObject;

final class Updates {
    // Day of the last automatic check in this process; empty when none.
    private static volatile String checkedOn = "";

    // Accepts only https .apk links under /downloads/ on the license server's host.
    private static Uri trusted(String url) {
        // Any @, backslash or .. also fails; for example an https link on the same host to
        // /downloads/../a.apk throws.
        Uri update = Uri.parse(url);
        Uri server = Uri.parse(LicenseManager.server());
        String path = update.getPath();
        if (!"https".equals(update.getScheme()) || update.getHost() == null
                || !update.getHost().equals(server.getHost())
                || url.contains("@") || url.contains("\\")
                || path == null || !path.startsWith("/downloads/")
                || path.contains("..") || !path.endsWith(".apk")) {
            throw new IllegalStateException("رابط تحديث غير موثوق");
        }
        return update;
    }

    // Silent variant of check(): runs at most once per day and only when a
    // network is connected. The day is stored only after a completed check.
    static void autoCheck(Activity activity) {
        String today = DataStore.date();
        if (today.equals(checkedOn)) return;
        SharedPreferences preferences = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE);
        // A day stored by an earlier process is copied into memory, so later calls return at the
        // first test.
        if (today.equals(preferences.getString("auto_checked", ""))) {
            checkedOn = today;
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
        if (active == null || !active.isConnected()) return;
        // Set before the thread starts, so calls made while it runs return early.
        checkedOn = today;
        new Thread(() -> {
            try {
                JSONObject metadata = Network.get(LicenseManager.server() + "/legacy/app-config")
                        .getJSONObject("data");
                String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                        .versionName.split("-", 2)[0];
                String published = metadata.getString("application_version");
                if (!Versions.newer(published, installed)) {
                    preferences.edit().putString("auto_checked", today).apply();
                    return;
                }
                // An untrusted link throws into the catch below, so the day is not stored and a
                // later call checks again.
                Uri update = trusted(metadata.getString("update_link"));
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        // Cleared so the prompt can be offered on a later call.
                        checkedOn = "";
                        return;
                    }
                    // Stored only once the prompt is actually shown.
                    preferences.edit().putString("auto_checked", today).apply();
                    Ui.confirm(activity, "تحديث جديد " + published,
                            "يوجد إصدار أحدث من رصيدك. تحميل ملف APK من خادم رصيدك ثم تثبيته كتحديث؟"
                                    + " بياناتك تبقى كما هي.",
                            () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, update)));
                });
            } catch (Exception networkError) {
                // A failed check is not recorded; the next call tries again.
                checkedOn = "";
            }
        }, "update-auto-check").start();
    }

    /**
     * Manual check: unlike autoCheck, no day is stored and every outcome is reported, including
     * failures through Ui.error.
     */
    static void check(Activity activity) {
        new Thread(() -> {
            try {
                JSONObject metadata = Network.get(LicenseManager.server() + "/legacy/app-config").getJSONObject("data");
                String installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                        .versionName.split("-", 2)[0];
                String published = metadata.getString("application_version");
                if (!Versions.newer(published, installed)) {
                    activity.runOnUiThread(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            Ui.message(activity, "التحديثات", "لا يوجد إصدار أحدث منشور من الإدارة.");
                        }
                    });
                    return;
                }
                Uri update = trusted(metadata.getString("update_link"));
                activity.runOnUiThread(() -> {
                    // No dialog is shown for a finishing or destroyed activity.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Ui.confirm(activity, "إصدار جديد " + published,
                            "تحميل ملف APK من خادم رصيدك ثم تثبيته كتحديث؟",
                            () -> activity.startActivity(new Intent(Intent.ACTION_VIEW, update)));
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) Ui.error(activity, error);
                });
            }
        }, "update-check").start();
    }
}
