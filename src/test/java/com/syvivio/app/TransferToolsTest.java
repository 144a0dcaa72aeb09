package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Transfer-side jobs from MainActivity's transfer page: split, repeat, favourites, modes, drawer. */
public class TransferToolsTest extends AppTest {

    @Test public void splitBuildsBandPartsSendsOneAndSurvivesRecreation() throws Exception {
        Phone.sims();
        set(Ui.class, "errorLog", new java.util.concurrent.CopyOnWriteArrayList<String>());
        bands(1000, 1100, 2000, 2150, 5000, 5300);
        ActivityController<MainActivity> form = transfer("retail");
        MainActivity a = form.get();
        field(a, "رقم الموبايل").setText("0944123456");
        field(a, "الرصيد").setText("8000");
        tap(a, "تقسيم");
        assertEquals(3, parts(a).size());
        assertEquals("💳 بيوصل: 8000   السعر عالجديد: 8550   قديمة: 855000", starting(a, "💳").getText().toString());
        assertEquals("الفعلي: 8,000", starting(a, "الفعلي").getText().toString());
        assertEquals("الباقي: 8,000", starting(a, "الباقي").getText().toString());
        described(a, "جزء 5000 بسعر 5300").performClick();
        assertEquals("5300", field(a, "السعر").getText().toString());
        tap(a, "وحدات");
        send();
        System.out.println("ERRORS " + field(Ui.class, "errorLog").get(null) + " " + ShadowAlertDialog.getLatestAlertDialog());
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*150*1234*0944123456*5000#", call.getData().getSchemeSpecificPart());
        assertEquals("المحوّل: 5,000", starting(a, "المحوّل").getText().toString());
        form.recreate();
        a = form.get();
        List<TextView> parts = parts(a);
        assertEquals(3, parts.size());
        assertEquals("done", described(a, "جزء 5000 بسعر 5300").getTag());
        assertEquals(2, a.partsLeft());
        assertEquals("الباقي: 3,000", starting(a, "الباقي").getText().toString());
    }

    // ---- helpers

    private static ActivityController<MainActivity> transfer(String mode) {
        licensed();
        admin();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("page", "transfer").putExtra("mode", mode)).setup();
    }

    /** Price bands of MTN units (service 4): quantity, price, ... */
    private static void bands(int... pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            DataStore.get(app()).sql("INSERT INTO gain(profile,qty,price) VALUES(4,?,?)", pairs[i], pairs[i + 1]);
    }

    /** Confirms the latest dialog, as the review before sending. */
    private static void send() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    private static TextView find(MainActivity a, java.util.function.Predicate<TextView> match) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && match.test((TextView) v)) return (TextView) v;
        return null;
    }

    private static void tap(MainActivity a, String text) {
        find(a, v -> text.contentEquals(v.getText())).performClick();
        idle();
    }

    private static EditText field(MainActivity a, String hint) {
        return (EditText) find(a, v -> v instanceof EditText && hint.equals(String.valueOf(v.getHint())));
    }

    private static TextView starting(MainActivity a, String prefix) {
        return find(a, v -> v.getText().toString().startsWith(prefix));
    }

    private static TextView described(MainActivity a, String description) {
        return find(a, v -> description.equals(String.valueOf(v.getContentDescription())));
    }

    private static List<TextView> parts(MainActivity a) {
        List<TextView> out = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView()))
            if (v.getContentDescription() != null && v.getContentDescription().toString().startsWith("جزء ")) out.add((TextView) v);
        return out;
    }
}
