package com.syvivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * Test-side stand-ins, never in src/main: the device (its two SIMs with their call accounts, its
 * camera and its contacts) and the phone app, whose USSD reply dialog the accessibility service
 * reads. The shop's lines get their PIN and code, so their USSD templates are complete.
 */
final class Phone {
    private Phone() {}

    /** Syriatel in slot 0 and MTN in slot 1, each with a SIM call account; the dialer path. */
    static void sims() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        List<SubscriptionInfo> sims = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            sims.add(SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                    .setMcc("417").setMnc("0" + (slot + 1)).setDisplayName(slot == 0 ? "Syriatel" : "MTN")
                    .buildSubscriptionInfo());
            PhoneAccountHandle handle = new PhoneAccountHandle(
                    new ComponentName("com.android.phone", "TelephonyConnectionService"), "sim" + slot);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + (slot + 1))
                    .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION | PhoneAccount.CAPABILITY_CALL_PROVIDER)
                    .build());
            shadowOf(telecom).enablePhoneAccount(handle, true);
            shadowOf(telephony).setPhoneAccountHandleSubscriptionId(handle, slot + 1);
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        DataStore.get(app).sql("UPDATE profile SET value=replace(replace(value,'$$$$$','1234'),'&&&&&','5678'),"
                + " balance=replace(replace(balance,'$$$$$','1234'),'&&&&&','5678')");
    }

    /** The phone app's reply dialog as the accessibility service sees it; true when it pressed back. */
    static boolean reply(String text) {
        CarrierResponseService service = Robolectric.setupService(CarrierResponseService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.phone");
        event.setClassName("android.app.AlertDialog");
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper();
        return shadowOf(service).getGlobalActionsPerformed().contains(
                android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK);
    }

    /** A back camera; the camera permission granted. */
    static void camera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** A preview frame (NV21) whose Y plane shows a QR code of the text. */
    static byte[] qrFrame(String text, int width, int height) throws WriterException {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
        return frame;
    }

    /** The phone's contacts: one number row for any query. */
    static void contact(String number) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).number = number;
    }

    public static final class Contacts extends ContentProvider {
        String number;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            rows.addRow(new Object[]{number});
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
