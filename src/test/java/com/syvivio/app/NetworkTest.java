/*
 * Robolectric tests of the app's network calls against a local server that serve starts and halt
 * stops. They cover Network.get's JSON reply and IOException paths, the centers list offline and
 * online, the price download that rewrites the gain table, and the update check against the
 * installed version name. Background replies reach the UI only while the main looper is idled, so
 * until polls a condition with sleeps and idles before asserting.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** What reaches the app's server: here the stand-in in stubs/, on 127.0.0.1:443. */
public class NetworkTest extends AppTest {
    /**
     * Licensed but, unlike the jobs and history tests, not unlocked as admin.
     */
    private static MainActivity open(String page) {
        licensed();
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("page", page)).setup().get();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // 30_000_000_000 ns is 30 s; the final assert turns a timeout into a test failure.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) { Thread.sleep(10); idle(); }
        assertTrue(done.getAsBoolean());
    }

    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean shows(MainActivity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /**
     * True only while the latest alert is showing with exactly this title.
     */
    private static boolean dialog(String title) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != null && latest.isShowing()
                && title.equals(String.valueOf(shadowOf(latest).getTitle()));
    }

    @Test public void getReadsTheJsonReplyAndFailsWithIOException() throws Exception {
        serve();
        String base = LicenseManager.server();
        assertEquals("1.0", Network.get(base + "/legacy/app-config").getJSONObject("data")
                .getString("application_version"));
        // Both a missing file and a connection to port 1, where nothing answers, must surface as
        // IOException.
        assertThrows(IOException.class, () -> Network.get(base + "/download/none.json"));
        assertThrows(IOException.class, () -> Network.get(base + ":1/legacy/app-config"));
    }

    @Test public void centersPageShowsTheServedListOrItsError() throws Exception {
        // Halting first makes the first page load fail and show its error text.
        halt();
        MainActivity offline = open("centers");
        until(() -> shows(offline, "تعذر تحميل القائمة؛ تحقق من الإنترنت."));
        serve();
        MainActivity online = open("centers");
        // Waits for the loaded count line, then checks that a served center and its phone are
        // shown.
        until(() -> shows(online, "3 مركز · محدّثة الآن"));
        assertTrue(shows(online, "مركز النور") && shows(online, "+963 933 123 456"));
    }

    @Test public void priceDownloadReplacesTheCatalog() throws Exception {
        serve();
        MainActivity prices = open("prices");
        find(prices.getWindow().getDecorView(), "الحصول على الأسعار المحدثة من السيرفر").performClick();
        until(() -> dialog("تحديث جدول الأسعار"));
        // Confirming the dialog replaces the price table.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Profile 4's gain rows must be exactly the three served qty=price pairs in insert order,
        // so no older rows remain.
        assertEquals("[1000=1150, 5000=5600, 10000=11000]", String.valueOf(DataStore.get(app())
                .rows("SELECT qty,price FROM gain WHERE profile=4 ORDER BY id").stream()
                .map(row -> row.optString("qty") + "=" + row.optString("price")).toList()));
    }

    @Test public void updatesTellANewerVersionFromTheSameOne() throws Exception {
        serve();
        MainActivity guide = open("guide");
        assertTrue(shows(guide, "إعدادات التحويل والشرائح"));
        // With the installed version name unchanged, the check shows the plain updates dialog.
        Updates.check(guide);
        until(() -> dialog("التحديثات"));
        // Lowering the installed name to 0.9 makes the served 1.0 newer, so the new-version dialog
        // appears.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .versionName = "0.9";
        Updates.check(guide);
        until(() -> dialog("إصدار جديد 1.0"));
    }
}
