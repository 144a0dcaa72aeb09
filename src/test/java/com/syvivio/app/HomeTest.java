/*
 * Robolectric tests of HomeActivity, AboutActivity and FeedbackActivity. Each test taps a view by
 * its text through BackupTest.tap, then reads what was started, toasted or shown in a dialog. The
 * licensed and admin helpers must run before an activity is built, because without a licence the
 * home screen sends taps to the licence screen. The feedback send test talks to a local server
 * started by serve; halt runs in a finally block so later tests start without it.
 */
package com.syvivio.app;

import static com.syvivio.app.BackupTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home page and the contact and feedback screens it opens. */
public class HomeTest extends AppTest {

    /**
     * Pops the next started intent, so each call consumes one. An explicit intent becomes the
     * class name past its first 16 characters, which is the length of com.syvivio.app., followed
     * by the page and mode extras, printed as null when absent. For example, the wholesale tile
     * gives MainActivity transfer wholesale. An implicit intent becomes its action and data.
     */
    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName().substring(16)
                + " " + next.getStringExtra("page") + " " + next.getStringExtra("mode")
                : next.getAction() + " " + next.getData();
    }

    @Test public void homeTilesOpenTheirPages() throws Exception {
        licensed();
        admin();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each pair is a tile's shown text and the summary that tapping it must start.
        String[][] tiles = {{"تحويل جملة", "MainActivity transfer wholesale"},
                {"تحويل مفرق", "MainActivity transfer retail"}, {"الحسابات", "MainActivity accounts null"},
                {"التقارير", "MainActivity reports null"}, {"الإعدادات", "MainActivity settings null"},
                {"نسخ احتياطي", "BackupActivity null null"}, {"الشكاوى والاقتراحات", "FeedbackActivity null null"},
                {"اشتراكك فعّال", "LicenseActivity null null"}, {"تواصل مع المطور", "AboutActivity null null"}};
        for (String[] tile : tiles) {
            tap(home, tile[0]);
            // The tile text is the assertion message, so a failure names the tile that went wrong.
            assertEquals(tile[0], tile[1], started(home));
        }
    }

    @Test public void withoutALicenceATileOpensTheLicenceScreenInstead() throws Exception {
        admin();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Without licensed(), building the home screen alone already starts the licence screen.
        assertEquals("LicenseActivity null null", started(home));
        tap(home, "تحويل جملة");
        assertEquals("LicenseActivity null null", started(home));
        // A tile tap starts the licence screen again and explains why in a toast.
        assertEquals("يلزم اشتراك فعّال لإجراء التحويل.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void homeTellsOfDamagedShopData() throws Exception {
        // Non-database bytes over the database file make opening fail.
        Files.write(DataStore.file(app()).toPath(), "not a database".getBytes());
        licensed();
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("بيانات المحل", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The app is expected to have renamed the bad file with a damaged- prefix; the dialog must
        // name that copy.
        String damaged = DataStore.folder(app()).list((dir, name) -> name.startsWith("damaged-"))[0];
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(damaged));
    }

    @Test public void aboutLinksStartTheirIntents() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        tap(about, "موقع المطوّر");
        // The developer site opens as a VIEW intent on its address.
        assertEquals("android.intent.action.VIEW https://portfolio.example", started(about));
        tap(about, "احكيلي عن فكرتك");
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals("mailto:developer@contact.example فكرة تطبيق",
                mail.getData() + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The offers entry also opens a VIEW intent on its own address.
        tap(about, "فتح تطبيق عرض");
        assertEquals("android.intent.action.VIEW https://offers.example", started(about));
        tap(about, "إرسال شكوى أو اقتراح");
        assertEquals("FeedbackActivity null null", started(about));
        // From here Robolectric refuses starts that no installed activity resolves, which drives
        // the no-browser toast path.
        shadowOf(app()).checkActivities(true);
        tap(about, "موقع المطوّر");
        assertEquals("لا يوجد متصفح. يمكنك نسخ رابط الموقع.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The form's private title and message fields are reached by reflection, filled in, and then
     * sent.
     */
    private static FeedbackActivity feedback(String title, String text) throws Exception {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) field(FeedbackActivity.class, "title").get(form)).setText(title);
        ((EditText) field(FeedbackActivity.class, "message").get(form)).setText(text);
        tap(form, "إرسال للإدارة");
        return form;
    }

    @Test public void feedbackRefusesATooShortText() throws Exception {
        // A few letters padded with spaces must be rejected: the error appears on the message
        // field and the status stays empty.
        FeedbackActivity form = feedback("الطباعة", " عطل ");
        assertEquals("اكتب تفاصيل أكثر",
                String.valueOf(((EditText) field(FeedbackActivity.class, "message").get(form)).getError()));
        assertEquals("", ((TextView) field(FeedbackActivity.class, "status").get(form)).getText().toString());
    }

    @Test public void feedbackSendsAGoodTextToTheServer() throws Exception {
        serve();
        try {
            // A random suffix lets the check below pick this run's file out of any older inbox
            // files.
            String title = "الطباعة " + UUID.randomUUID();
            TextView status = (TextView) field(FeedbackActivity.class, "status")
                    .get(feedback(title, "الطابعة لا تطبع الإيصال"));
            // Polls at most 3000 times at 10 ms, about 30 s, idling the main looper so the
            // background reply can update the status view.
            for (int i = 0; i < 3000 && !status.getText().toString().startsWith("وصلت"); i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals("وصلت رسالتك، شكراً لك.", status.getText().toString());
            boolean kept = false;
            // Some file written to stubs/inbox must contain the sent title.
            for (File sent : new File("stubs/inbox").listFiles()) kept |= Files.readString(sent.toPath()).contains(title);
            assertTrue(kept);
        } finally {
            halt();
        }
    }
}
