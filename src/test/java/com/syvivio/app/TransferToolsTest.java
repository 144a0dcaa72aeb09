/*
 * Robolectric tests of the tools around MainActivity's transfer page. The tools covered are QR
 * scanning, voice, contact and clipboard input, splitting an amount into price bands, repeat
 * totals, favourites, cash counting, switching between retail and wholesale, the drawer and shop
 * locking. transfer opens the page as admin. next builds whatever MainActivity page the last one
 * started, so tests follow the app's own page-to-page intents. The view helpers walk the decor
 * view in pre-order and find visible TextViews by text, hint, prefix or content description. The
 * helpers tap and confirm then idle the main looper so handlers finish before the next assertion.
 */
package com.syvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Transfer-side tools, the split among them, each run from MainActivity's transfer page as the app
 * opens it, with Phone's and Carrier's stand-ins for the device and the phone app.
 */
public class TransferToolsTest extends AppTest {

    @Test public void scannerDecodesAQrFrameIntoTheCodeField() throws Exception {
        // The scan button starts the scanner for a result; the scanner is then built from that
        // same intent, and its result is handed back to the transfer page.
        MainActivity a = transfer("wholesale").get();
        described(a, "قراءة كود التحويل").performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        Phone.camera();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        SurfaceView preview = (SurfaceView) all(scanner.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof SurfaceView).findFirst().get();
        scanner.surfaceCreated(preview.getHolder());
        // The scanner's private camera is read by reflection so its preview size can be used to
        // build a QR frame that fits it.
        Camera camera = (Camera) field(ScannerActivity.class, "camera").get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame holds the code in Arabic-Indic digits, and the code field ends up with Western
        // digits, 778899.
        shadowOf(camera).invokePreviewCallback(Phone.qrFrame("٧٧٨٨٩٩", size.width, size.height));
        // The decode runs on the scanner's own thread and posts its result back.
        for (long end = System.currentTimeMillis() + 30_000; !scanner.isFinishing() && System.currentTimeMillis() < end; idle())
            Thread.sleep(20);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertEquals("778899", field(a, "كود التحويل").getText().toString());
    }

    @Test public void numberComesFromVoiceContactsAndTheClipboard() {
        ActivityController<MainActivity> form = transfer("retail");
        MainActivity a = form.get();
        described(a, "نطق الرقم").performClick();
        ShadowActivity.IntentForResult voice = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        // The longest number heard wins.
        shadowOf(a).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("تسعة", "صفر تسعة اربعة اربعة 123456"))));
        assertEquals("0944123456", field(a, "رقم الموبايل").getText().toString());
        // Speech that fails offline explains how to make it work without internet.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        described(a, "نطق الرقم").performClick();
        voice = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(voice.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("النطق بدون إنترنت", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A contact number with the +963 prefix and spaces is written into the phone field as
        // 0933111222; the picker is item 2 of the dialog opened from the account button.
        Phone.contact("+963 933 111 222");
        tap(a, "حساب");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("0933111222", field(a, "رقم الموبايل").getText().toString());
        // The paste button appears only once the setting is on, so the page is recreated before
        // tapping it; the spaces in the clipboard text are dropped.
        a.db.putSetting("show_paste_button", "1");
        form.recreate();
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("رقم", "0999 888 777"));
        tap(form.get(), "لصق");
        assertEquals("0999888777", field(form.get(), "رقم الموبايل").getText().toString());
    }

    @Test public void splitBuildsBandPartsSendsOneAndSurvivesRecreation() {
        Carrier.device();
        // The bands are 1000 at 1100, 2000 at 2150 and 5000 at 5300. An amount of 8000 splits into
        // three parts, 5000, 2000 and 1000, whose prices total 8550; the old-currency figure is
        // 100 times that, 855000.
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
        // Picking the 5000 part fills in its band price of 5300. Sending it marks the part done
        // and moves 5,000 to the transferred total, and after recreation the split is rebuilt with
        // 2 parts left and 3,000 remaining.
        described(a, "جزء 5000 بسعر 5300").performClick();
        assertEquals("5300", field(a, "السعر").getText().toString());
        tap(a, "وحدات");
        confirm();
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("*150*4321*0944123456*5000#", call.getData().getSchemeSpecificPart());
        assertEquals("المحوّل: 5,000", starting(a, "المحوّل").getText().toString());
        form.recreate();
        a = form.get();
        assertEquals(3, parts(a).size());
        assertEquals("done", described(a, "جزء 5000 بسعر 5300").getTag());
        assertEquals(2, a.partsLeft());
        assertEquals("الباقي: 3,000", starting(a, "الباقي").getText().toString());
    }

    @Test public void aRefusedPartOpensAgainAndSwitchingModesAsksFirst() {
        Carrier.device();
        // 3000 splits into 2000 and 1000. Sending the 2000 part leaves one part, and a refusal
        // reply reopens it, bringing the count back to 2 with its done tag cleared.
        bands(1000, 1100, 2000, 2150);
        MainActivity a = transfer("retail").get();
        field(a, "رقم الموبايل").setText("0944123456");
        field(a, "الرصيد").setText("3000");
        tap(a, "تقسيم");
        described(a, "جزء 2000 بسعر 2150").performClick();
        tap(a, "وحدات");
        confirm();
        assertEquals(1, a.partsLeft());
        assertTrue(Carrier.dialog("لم تنجح العملية، الرصيد غير كاف"));
        assertEquals(2, a.partsLeft());
        assertEquals("جزء 2000 بسعر 2150", parts(a).get(0).getContentDescription().toString());
        assertNull(parts(a).get(0).getTag());
        // A split in progress makes the mode switch ask for confirmation first, so the page stays
        // open.
        tap(a, "إلى الجملة");
        assertEquals("إنهاء التقسيم والتبديل؟", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(a.isFinishing());
    }

    @Test public void repeatModeAddsUpTransfersToOneNumber() {
        Carrier.device();
        bands(1000, 1100, 2000, 2150);
        MainActivity a = transfer("retail").get();
        // Repeat mode keeps the number after each success and adds each quantity to the total,
        // 1000 + 2000 = 3000. Changing the number restarts the total at 0.
        tap(a, "تكرار");
        field(a, "رقم الموبايل").setText("0944123456");
        assertEquals("مجموع التكرار 0", starting(a, "مجموع التكرار").getText().toString());
        for (String qty : new String[]{"1000", "2000"}) {
            field(a, "الرصيد").setText(qty);
            tap(a, "وحدات");
            confirm();
            assertTrue(Carrier.dialog("تم تحويل " + qty + " وحدة إلى الرقم 0944123456 بنجاح"));
        }
        assertEquals("0944123456", field(a, "رقم الموبايل").getText().toString());
        assertEquals("مجموع التكرار 3000", starting(a, "مجموع التكرار").getText().toString());
        // Another number starts its own total.
        field(a, "رقم الموبايل").setText("0944000111");
        assertEquals("مجموع التكرار 0", starting(a, "مجموع التكرار").getText().toString());
    }

    /**
     * Opening a favourite starts a new page whose draft has a requestId different from the stored
     * payload's, while the phone and amount carry over. Deleting it removes both its button and
     * its row.
     */
    @Test public void favouriteOpensAsANewDraftAndIsDeleted() throws Exception {
        Carrier.device();
        MainActivity a = transfer("retail").get();
        field(a, "رقم الموبايل").setText("0944123456");
        field(a, "الرصيد").setText("1500");
        tap(a, "＋ مفضلة");
        confirm();
        tap(a, "المفضلة");
        MainActivity list = next(a);
        tap(list, "فتح");
        Intent opened = shadowOf(list).getNextStartedActivity();
        String stored = a.db.one("SELECT payload FROM favorites").optString("payload");
        assertFalse(new JSONObject(opened.getStringExtra("draft")).optString("requestId")
                .equals(new JSONObject(stored).optString("requestId")));
        MainActivity draft = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals("0944123456", field(draft, "رقم الموبايل").getText().toString());
        assertEquals("1500", field(draft, "الرصيد").getText().toString());
        tap(list, "حذف");
        confirm();
        assertNull(find(list, v -> "فتح".contentEquals(v.getText())));
        assertFalse(a.db.one("SELECT id FROM favorites").has("id"));
    }

    @Test public void cashCountSumsTheNotes() {
        // Each denomination field holds a note count: 3 × 500 + 2 × 1000 = 3500, and clearing the
        // 1000 field counts it as zero, leaving 1500.
        MainActivity form = transfer("wholesale").get();
        drawer(form, "عدّ النقد");
        MainActivity a = next(form);
        after(a, "فئة 500").setText("3");
        after(a, "فئة 1000").setText("2");
        assertNotNull(find(a, v -> "المجموع: 3500".contentEquals(v.getText())));
        after(a, "فئة 1000").setText("");
        assertNotNull(find(a, v -> "المجموع: 1500".contentEquals(v.getText())));
    }

    @Test public void switchingModesKeepsEachForm() {
        // Each mode switch finishes the current page and starts the other mode. Coming back
        // restores what was typed in that mode's form, the phone in retail and the code in
        // wholesale.
        MainActivity retail = transfer("retail").get();
        field(retail, "رقم الموبايل").setText("0944123456");
        tap(retail, "إلى الجملة");
        assertTrue(retail.isFinishing());
        MainActivity wholesale = next(retail);
        assertNotNull(find(wholesale, v -> "الجملة".contentEquals(v.getText())));
        field(wholesale, "كود التحويل").setText("778899");
        tap(wholesale, "إلى المفرق");
        retail = next(wholesale);
        assertEquals("0944123456", field(retail, "رقم الموبايل").getText().toString());
        tap(retail, "إلى الجملة");
        assertEquals("778899", field(next(retail), "كود التحويل").getText().toString());
    }

    @Test public void drawerOpensEveryPageItLists() {
        // The list is installed through reflection as Ui.errorLog, so errors from any opened page
        // collect here and are checked after both modes.
        List<String> errors = new ArrayList<>();
        set(Ui.class, "errorLog", errors);
        Carrier.device();
        // An external directory is registered before the drawer pages are opened.
        ShadowEnvironment.addExternalDir("shared");
        for (String mode : new String[]{"retail", "wholesale"}) {
            MainActivity a = transfer(mode).get();
            List<String> opened = new ArrayList<>();
            for (DrawerPanel.Section section : a.drawerSections())
                for (DrawerPanel.Item item : section.items) {
                    // Asks the app's server; its answer is a dialog, not a page.
                    if ("التحقق من التحديثات".equals(item.label)) continue;
                    drawer(a, item.label);
                    Intent next = shadowOf(a).getNextStartedActivity();
                    // Dialogs and the dialer are no pages.
                    if (next == null || next.getComponent() == null) continue;
                    // Each started page is built from its intent's component class and must not
                    // finish at once; the expected counts are 20 pages for retail and 21 for
                    // wholesale.
                    Activity page = Robolectric.buildActivity(type(next), next).setup().get();
                    assertFalse(item.label, page.isFinishing());
                    opened.add(item.label);
                }
            assertEquals(opened.toString(), mode.equals("retail") ? 20 : 21, opened.size());
        }
        assertEquals("[]", errors.toString());
    }

    @Test public void lockShopLocksAndOnlyTheShopsCodesOpenIt() {
        // With no admin code set, locking leaves the session unlocked and shows the lock dialog.
        // Once codes exist, a wrong code keeps the page locked without its form. The staff code
        // unlocks without admin rights, so the price tables stay closed. The admin code unlocks
        // with them.
        MainActivity a = transfer("retail").get();
        // Without an admin code there is nothing to unlock with: settings are offered instead.
        drawer(a, "قفل المحل");
        assertTrue(Session.unlocked());
        assertEquals("قفل المحل", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        a.db.putSetting("adminpass", "1111");
        a.db.putSetting("userpass", "2222");
        drawer(a, "قفل المحل");
        assertFalse(Session.unlocked());
        assertTrue(a.isFinishing());
        MainActivity locked = enter("9999");
        assertFalse(Session.unlocked());
        assertNull(field(locked, "رقم الموبايل"));
        MainActivity staff = enter("2222");
        assertTrue(Session.unlocked());
        assertFalse(Session.admin());
        assertNotNull(field(staff, "رقم الموبايل"));
        drawer(staff, "جداول الأسعار");
        assertNull(shadowOf(staff).getNextStartedActivity());
        Session.lock();
        enter("1111");
        assertTrue(Session.admin());
    }

    // ---- helpers

    private static ActivityController<MainActivity> transfer(String mode) {
        // The admin session is set before open, because open sets only the license.
        admin();
        return open(new Intent(app(), MainActivity.class).putExtra("page", "transfer").putExtra("mode", mode));
    }

    /**
     * enter uses this without admin, so the lock state that Session holds is what the page sees
     * when it opens.
     */
    private static ActivityController<MainActivity> open(Intent intent) {
        licensed();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The MainActivity page this one started. */
    private static MainActivity next(MainActivity from) {
        // The page is built from the next intent the given activity started; it fails if that
        // activity started nothing.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> type(Intent intent) {
        // An intent naming a class that cannot be loaded fails the test with an AssertionError.
        try { return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()); }
        catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /** Taps a drawer item as the user does: menu, then the item's row. */
    private static void drawer(MainActivity a, String label) {
        // The item's row, the label's parent, takes the click, not the label itself.
        described(a, "القائمة").performClick();
        ((View) find(a, v -> label.contentEquals(v.getText())).getParent()).performClick();
        idle();
    }

    /** Opens the transfer page on a locked shop and answers the code dialog. */
    private static MainActivity enter(String code) {
        MainActivity a = open(new Intent(app(), MainActivity.class).putExtra("page", "transfer")).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The code goes into every EditText in the latest dialog before its positive button is
        // pressed.
        for (View v : all(dialog.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return a;
    }

    /** Price bands of MTN units (service 4): quantity, price, ... */
    private static void bands(int... pairs) {
        // The values are read in pairs, quantity then price, each inserted as a gain row for
        // profile 4; an odd count leaves a final value that has no pair to read.
        for (int i = 0; i < pairs.length; i += 2)
            DataStore.get(app()).sql("INSERT INTO gain(profile,qty,price) VALUES(4,?,?)", pairs[i], pairs[i + 1]);
    }

    /** Confirms the latest dialog: the review before sending, a save or a delete. */
    private static void confirm() {
        // Only the most recent dialog is confirmed, so a dialog must have been opened just before
        // this call.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Pre-order listing: the root first, then each child's subtree in index order.
     */
    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            out.addAll(all(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    /**
     * Only visible TextViews, which include EditTexts and Buttons, are tested; the first in
     * pre-order is returned, or null.
     */
    private static TextView find(Activity a, Predicate<TextView> match) {
        for (View v : all(a.getWindow().getDecorView()))
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE && match.test((TextView) v)) return (TextView) v;
        return null;
    }

    private static void tap(Activity a, String text) {
        // A missing text throws a NullPointerException here, failing the test at the tap.
        find(a, v -> text.contentEquals(v.getText())).performClick();
        idle();
    }

    private static EditText field(Activity a, String hint) {
        // Hint matching works as in TransferTest.field, but here only visible fields are searched.
        return (EditText) find(a, v -> v instanceof EditText && hint.equals(String.valueOf(v.getHint())));
    }

    /** The field under a label. */
    private static EditText after(Activity a, String label) {
        // The field is expected to be the label's next sibling in the same parent.
        View l = find(a, v -> label.contentEquals(v.getText()));
        ViewGroup parent = (ViewGroup) l.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(l) + 1);
    }

    private static TextView starting(Activity a, String prefix) {
        // The first visible text starting with the prefix wins, so prefixes must be unique on the
        // page.
        return find(a, v -> v.getText().toString().startsWith(prefix));
    }

    private static TextView described(Activity a, String description) {
        return find(a, v -> description.equals(String.valueOf(v.getContentDescription())));
    }

    private static List<View> parts(Activity a) {
        List<View> out = new ArrayList<>();
        for (View v : all(a.getWindow().getDecorView()))
            if (String.valueOf(v.getContentDescription()).startsWith("جزء ")) out.add(v);
        return out;
    }
}
