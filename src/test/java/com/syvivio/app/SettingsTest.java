/*
 * Drives the settings, lines, profiles, fast-button and prices pages through the texts on screen,
 * then reads back what the app stored: settings keys, USSD templates on profiles, the customer row
 * a new service creates, and the price bands in gain. Each step types into labelled fields, taps
 * buttons and answers dialogs with Pages.press, so every save is followed by closing its notice or
 * error dialog before the next step. The local helpers find a field by its label, collect or join
 * on-screen texts, and locate a card by content description so taps land only inside the MTN units
 * price card.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The settings page and its lines, profiles, fast and prices pages. */
public class SettingsTest extends AppTest {

    /** Stand-in for the phone's contacts: numbers saved under *150* codes and one plain number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor takes whatever projection the caller asks for, and each row supplies one
            // value, which fits a single-column query such as a phone number lookup.
            MatrixCursor numbers = new MatrixCursor(projection);
            // Detection is expected to take 5555 and 1234 from the first code and 4321 from the
            // second, whose # is written URL-encoded as %23, and nothing from the plain number:
            // three values in all.
            for (String n : new String[]{"*150*2*5555*1234*1#", "*150*4321%23", "0933 123 456"}) numbers.addRow(new Object[]{n});
            return numbers;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Returns the view right after the label in the same parent, which is where these pages place
     * a label's input.
     */
    static EditText after(TextView label) {
        ViewGroup parent = (ViewGroup) label.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    static List<TextView> all(MainActivity a, String text) { return Pages.views(Pages.top(a), text); }

    /**
     * Takes the last match because a newly added service's buttons follow the existing ones; with
     * no match, get(-1) throws IndexOutOfBoundsException.
     */
    static TextView last(MainActivity a, String text) { List<TextView> found = all(a, text); return found.get(found.size() - 1); }

    /**
     * All texts under the top view as one string, so contains can look for a message anywhere on
     * it.
     */
    static String shown(MainActivity a) { return Pages.texts(Pages.top(a)); }

    @Test public void settingsStoreTogglesCodesWindowPhrasesAndTheStart() {
        MainActivity a = Pages.open("settings");
        Pages.click(a, "إصدار الصوت عند كتابة الأرقام");
        // Tapping the toggle stores it at once as "1", with no save button involved.
        assertEquals("1", a.db.setting("play_tone", ""));
        Pages.type(a, "رمز المدير الجديد — اتركه فارغاً لعدم تغييره", "1234");
        Pages.type(a, "رمز الموظف الجديد", "1234");
        Pages.click(a, "حفظ رموز الدخول");
        // Equal admin and staff codes are refused with a message dialog.
        assertTrue(shown(a).contains("رمز المدير والموظف يجب أن يكونا مختلفين"));
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        // The refusal leaves the admin code unstored.
        assertEquals("", a.db.setting("adminpass", ""));
        // Only the staff code is retyped; the admin field still holds 1234, which the second save
        // then stores.
        Pages.type(a, "رمز الموظف الجديد", "5678");
        Pages.click(a, "حفظ رموز الدخول");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", a.db.setting("adminpass", ""));
        assertEquals("5678", a.db.setting("userpass", ""));
        String window = "تنبيه التحويل المكرر: نفس الرقم والمبلغ خلال (دقيقة)";
        // 1441 is one over the 1440-minute ceiling that the message names.
        Pages.type(a, window, "1441");
        Pages.click(a, "حفظ مدة التنبيه");
        assertTrue(shown(a).contains("الحد الأقصى 1440 دقيقة"));
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        Pages.type(a, window, "15");
        Pages.click(a, "حفظ مدة التنبيه");
        // 15 is accepted and read back through ShopTools.duplicateMinutes.
        assertEquals(15, ShopTools.duplicateMinutes(a.db));
        Pages.type(a, "كلمات الرد غير الناجح — سطر لكل عبارة", "رصيدك غير كاف\nخطأ");
        Pages.click(a, "حفظ عبارات الرد");
        // The phrases are stored as typed, one per line.
        assertEquals("رصيدك غير كاف\nخطأ", a.db.setting("failure_terms", ""));
        // This start option turns fastfirst off and records that a start choice was made;
        // StartTest shows that fastfirst off leads to wholesale mode.
        Pages.click(a, "الجملة");
        assertFalse(a.db.enabled("fastfirst", true));
        assertTrue(a.db.enabled("start_choice_done", false));
    }

    @Test public void settingsAreForTheAdminOnly() {
        licensed();
        set(Session.class, "unlocked", true);
        // The session is unlocked without admin(), so the page opens for staff and must show only
        // the admin-only notice, with no button to save the codes.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("page", "settings")).setup().get();
        assertTrue(shown(a).contains("هذه الصفحة للمدير فقط."));
        assertTrue(Pages.views(a.getWindow().getDecorView(), "حفظ رموز الدخول").isEmpty());
    }

    @Test public void linesSaveSimPinAndDealerCodeIntoEachCarriersTemplates() {
        MainActivity a = Pages.open("lines");
        // The second SIM choice is stored as sim 1 on the service, as the profile 6 check shows.
        Pages.tap(all(a, "الشريحة الثانية").get(0));
        Pages.type(a, "الرمز السري للشريحة", "1234");
        // Two dealer-code fields exist; index 0 is the one saved as code_syr.
        after(all(a, "كود الموزع").get(0)).setText("5555");
        Pages.type(a, "الرمز السري لشريحة التحويل", "4321");
        Pages.type(a, "الرمز السري الخاص بالكاش", "9999");
        Pages.click(a, "حفظ التعديلات ●");
        // MTN's dealer transfers need the dealer code.
        assertTrue(shown(a).contains("أدخل كود الموزع"));
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        // The refused save leaves the edits pending.
        assertTrue(a.hasUnsaved());
        // The second dealer-code field feeds profile 8's template, which the final checks expect
        // to contain 7777.
        after(all(a, "كود الموزع").get(1)).setText("7777");
        Pages.click(a, "حفظ التعديلات ●");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.hasUnsaved());
        // Each code is spliced into its templates: the SIM PIN 1234 into profiles 6 and 1, the
        // dealer code 5555 before the PIN in profile 6's balance query, the transfer PIN 4321 into
        // profile 4, 7777 into profile 8 and the cash PIN 9999 into profile 100003.
        JSONObject syr = a.db.profile(6);
        assertEquals("*150*1*1234*1*m*p*p#", syr.optString("value"));
        assertEquals("*150*2*5555*1234*1#", syr.optString("balance"));
        assertEquals(1, syr.optInt("sim"));
        assertEquals("*150*1*1234*c*m#", a.db.profile(1).optString("value"));
        assertEquals("*150*4321*p*m#", a.db.profile(4).optString("value"));
        assertEquals("*160*7777*963p*m#", a.db.profile(8).optString("value"));
        assertEquals("*151*1*9999*p*m#", a.db.profile(100003).optString("value"));
        assertEquals("5555", a.db.setting("code_syr", ""));
        // Three services now show the configured mark.
        assertEquals(3, all(a, "✓ مضبوط").size());
    }

    @Test public void detectionFillsTheCodesFromContacts() {
        // Registers the provider above under the contacts authority and grants READ_CONTACTS,
        // because detection reads the contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity a = Pages.open("lines");
        Pages.click(a, "اكتشاف اعدادات الشرائح تلقائيا");
        // The first dialog asks before detecting; the second reports how many values were filled.
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a).contains("عُبّئت 3 قيمة."));
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1234", Pages.<EditText>field(a, "الرمز السري للشريحة").getText().toString());
        assertEquals("5555", after(all(a, "كود الموزع").get(0)).getText().toString());
        assertEquals("4321", Pages.<EditText>field(a, "الرمز السري لشريحة التحويل").getText().toString());
        // Detection only fills the fields, so the page stays unsaved.
        assertTrue(a.hasUnsaved());
    }

    @Test public void profilesAddConfigureEditAndHideAService() {
        MainActivity a = Pages.open("profiles");
        // Counted before adding, so the new service shows up as exactly one more profile.
        int before = a.db.profiles().size();
        Pages.click(a, "إضافة خدمة مخصصة");
        Pages.type(a, "اسم الخدمة", "رصيد تجربة");
        Pages.type(a, "نموذج التحويل", "*199*$$$$$*p#");
        // This template is refused; the retry adds *m to it and supplies a balance template.
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a).contains("تحقق من اسم الخدمة ونموذج USSD"));
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        Pages.type(a, "نموذج التحويل", "*199*$$$$$*p*m#");
        Pages.type(a, "نموذج استعلام الرصيد", "*199*$$$$$#");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        List<JSONObject> profiles = a.db.profiles();
        assertEquals(before + 1, profiles.size());
        JSONObject added = profiles.get(profiles.size() - 1);
        // Adding a service also creates a customer row in main whose id is the service's publicid
        // and whose phonecall points back to the service id.
        JSONObject general = a.db.one("SELECT * FROM main WHERE id=?", added.optString("publicid"));
        assertEquals("زبون عام", general.optString("name"));
        assertEquals(added.optLong("id"), general.optLong("phonecall"));

        Pages.tap(last(a, "إعداد الرمز ومعرّف الخط"));
        // The line code 2468 replaces the $$$$$ placeholder in both the transfer and the balance
        // template.
        Pages.type(a, "الرمز السري للخط", "2468");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        added = a.db.profile(added.optLong("id"));
        assertEquals("*199*2468*p*m#", added.optString("value"));
        assertEquals("*199*2468#", added.optString("balance"));
        assertTrue(shown(a).contains("الشريحة 1 · الرمز مضبوط"));
        Pages.tap(last(a, "إعداد الرمز ومعرّف الخط"));
        // Setting another code on the already configured service is refused; the first press
        // closes the notice and the negative press closes the setup dialog.
        Pages.type(a, "الرمز السري للخط", "1111");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a).contains("الخدمة مضبوطة مسبقاً"));
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        Pages.press(AlertDialog.BUTTON_NEGATIVE);

        Pages.tap(last(a, "تعديل الخدمة والتسعيرة"));
        Pages.type(a, "اسم الخدمة", "رصيد التجربة");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("رصيد التجربة", a.db.profile(added.optLong("id")).optString("name"));
        // Hiding is kept as a setting keyed hide_profile_ plus the service id, not on the profile
        // row.
        Pages.tap(last(a, "إخفاء من واجهة التحويل"));
        assertTrue(a.db.enabled("hide_profile_" + added.optLong("id"), false));
    }

    @Test public void fastButtonsStoreTheChosenService() {
        MainActivity a = Pages.open("fast");
        List<JSONObject> profiles = a.db.profiles();
        int bills = 0;
        while (profiles.get(bills).optLong("id") != 5) bills++;
        Pages.find(Pages.field(a, "زر MTN وحدات"), Spinner.class, null).setSelection(bills);
        // idle() lets the spinner's selection listener run, and the listener stores the choice as
        // profile1.
        idle();
        assertEquals("5", a.db.setting("profile1", ""));
    }

    /**
     * Depth-first search returning the first view whose content description equals description, or
     * null. String.valueOf turns a missing description into "null".
     */
    static View card(View root, String description) {
        if (description.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = card(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        return null;
    }

    static void press(MainActivity a, String text) {
        // Limiting the search to the MTN units price card keeps taps off buttons with the same
        // text on other cards.
        Pages.tap(Pages.views(card(a.getWindow().getDecorView(), "أسعار وحدات MTN"), text).get(0));
    }

    @Test public void pricesAddEditAndDeleteBandsAndRefuseATwin() {
        MainActivity a = Pages.open("prices");
        press(a, "فئات");
        press(a, "حفظ التغييرات");
        // Switching to bands and saving sets profile 4's type to g.
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("g", a.db.profile(4).optString("type"));
        press(a, "إضافة فئة");
        Pages.type(a, "عدد الوحدات", "1234");
        Pages.type(a, "سعر مبيعها", "1300");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        // Bands live in gain, keyed by profile and quantity.
        String band = "SELECT price FROM gain WHERE profile=4 AND qty=1234";
        assertEquals("1300", a.db.one(band).optString("price"));
        press(a, "إضافة فئة");
        // 1234.0 counts as the quantity already in the table, so this band is refused as a twin.
        Pages.type(a, "عدد الوحدات", "1234.0");
        Pages.type(a, "سعر مبيعها", "1");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a).contains("هذه الكمية موجودة في الجدول"));
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        // Positive closes the refusal notice, and negative closes the add dialog that is still
        // open.
        Pages.press(AlertDialog.BUTTON_NEGATIVE);
        // Each band row shows quantity and price as one label; its parent row holds the edit
        // button at child 1 and the delete button at child 2.
        ViewGroup row = (ViewGroup) Pages.views(a.getWindow().getDecorView(), "1234  ←  1300").get(0).getParent();
        Pages.tap(row.getChildAt(1));
        Pages.type(a, "سعر مبيعها", "1250");
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1250", a.db.one(band).optString("price"));
        row = (ViewGroup) Pages.views(a.getWindow().getDecorView(), "1234  ←  1250").get(0).getParent();
        Pages.tap(row.getChildAt(2));
        // Positive confirms the delete.
        Pages.press(AlertDialog.BUTTON_POSITIVE);
        // With no matching row, one() returns an object without price.
        assertFalse(a.db.one(band).has("price"));
        assertTrue(Pages.views(a.getWindow().getDecorView(), "1234  ←  1250").isEmpty());
    }
}
