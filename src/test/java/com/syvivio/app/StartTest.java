/*
 * Checks where the app goes at start. HomeActivity without a licence hands over to
 * LicenseActivity, which returns to HomeActivity flagged as reopened once activated.
 * LicenseActivity started as the launcher entry stays put and shows the licence check's answer
 * when unlicensed. When licensed, it starts MainActivity on the transfer page in retail or
 * wholesale mode, depending on fastfirst.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class StartTest extends AppTest {
    @Test public void homeWithoutALicenceOpensTheLicenceScreen() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
        // Activated behind the gate, «متابعة» goes back to the screen the gate interrupted.
        licensed();
        // The intent HomeActivity sent is reused to build LicenseActivity, so it starts just as
        // the gate would.
        LicenseActivity gate = Robolectric.buildActivity(LicenseActivity.class, next).setup().get();
        find(gate.getWindow().getDecorView(), "متابعة").performClick();
        Intent back = Shadows.shadowOf(gate).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("reopened", false));
    }

    @Test public void entryWithoutALicenceShowsTheServersAnswer() throws Exception {
        String initial = LicenseManager.statusMessage();
        LicenseActivity entry = launch();
        // The check runs on LicenseManager's IO thread; its answer is posted to the main thread.
        ((ExecutorService) field(LicenseManager.class, "IO").get(null)).submit(() -> { })
                .get(60, TimeUnit.SECONDS);
        idle();
        String answer = LicenseManager.statusMessage();
        // Once the check has answered, the message differs from its initial value, and that exact
        // text must be on screen.
        assertNotEquals(initial, answer);
        assertEquals(answer, find(entry.getWindow().getDecorView(), answer).getText().toString());
        assertFalse(entry.isFinishing());
        // Without a licence the entry neither finishes nor starts another activity.
        assertNull(Shadows.shadowOf(entry).getNextStartedActivity());
    }

    @Test public void entryWithALicenceGoesToTheChosenStartPage() {
        licensed();
        Intent start = Shadows.shadowOf(launch()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("transfer", start.getStringExtra("page"));
        assertEquals("retail", start.getStringExtra("mode"));
        assertTrue(start.getBooleanExtra("startup", false));
        // fastfirst is on by default, which gives retail; set to 0 it gives wholesale, and both
        // starts carry startup=true.
        DataStore.get(app()).putSetting("fastfirst", "0");
        start = Shadows.shadowOf(launch()).getNextStartedActivity();
        assertEquals("wholesale", start.getStringExtra("mode"));
        assertTrue(start.getBooleanExtra("startup", false));
    }

    /** LicenseActivity as the launcher's intent starts it. */
    private static LicenseActivity launch() {
        // An ACTION_MAIN intent with the launcher category, as a home screen sends it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(LicenseActivity.class, main).setup().get();
    }

    private static TextView find(View view, String text) {
        // Depth-first exact-text match that returns the first hit or null, so a missing text fails
        // the caller with NullPointerException.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
