package com.syvivio.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/**
 * Test stand-ins for the device, the carrier and the phone app: a phone with
 * telephony and its permissions, Syriatel in slot 0 (subscription 1) and MTN in slot 1
 * (subscription 2), a call account for each, the phone app's reply dialog read by
 * CarrierResponseService, and a line per subscription that answers direct USSD requests. The
 * shop's codes: Syriatel secret 1234 and dealer 5678, MTN secret 4321, dealer 8765, cash 9999.
 */
final class Carrier {
    static final Line[] lines = new Line[3];
    static CarrierResponseService service;

    /** A subscription's line on the direct path: keeps the request and answers it when told. */
    static final class Line extends TelephonyManager {
        String request;
        UssdResponseCallback callback;
        Handler handler;

        Line(Context context) { super(context); }

        @Override public void sendUssdRequest(String ussd, UssdResponseCallback callback, Handler handler) {
            request = ussd;
            this.callback = callback;
            this.handler = handler;
        }

        void answer(String text) {
            handler.post(() -> callback.onReceiveUssdResponse(this, request, text));
            AppTest.idle();
        }

        void fail(int code) {
            handler.post(() -> callback.onReceiveUssdResponseFailed(this, request, code));
            AppTest.idle();
        }
    }

    /** The phone with both SIMs and the shop's codes set on its carriers' services. */
    static void device() {
        service = null;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                sim(1, 0, "01", "Syriatel"), sim(2, 1, "02", "MTN"));
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        for (int sub = 1; sub <= 2; sub++) {
            PhoneAccountHandle handle = new PhoneAccountHandle(
                    new ComponentName("com.android.phone", "TelephonyConnectionService"), "sim" + sub);
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + sub)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER
                            | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).setIsEnabled(true).build());
            shadowOf(phone).setPhoneAccountHandleSubscriptionId(handle, sub);
            lines[sub] = new Line(app);
            shadowOf(phone).setTelephonyManagerForSubscriptionId(sub, lines[sub]);
        }
        try {
            DataStore db = DataStore.get(app);
            db.configureCarrier(true, 0, "1234", "5678", "");
            db.configureCarrier(false, 1, "4321", "8765", "9999");
        } catch (Exception e) { throw new AssertionError(e); }
    }

    private static android.telephony.SubscriptionInfo sim(int id, int slot, String mnc, String name) {
        return SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot)
                .setMcc("417").setMnc(mnc).setCarrierName(name).setDisplayName(name)
                .buildSubscriptionInfo();
    }

    /** The phone app's reply dialog as the accessibility service sees it; true when Back was pressed. */
    static boolean dialog(String text) {
        if (service == null) service = Robolectric.setupService(CarrierResponseService.class);
        int before = shadowOf(service).getGlobalActionsPerformed().size();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.phone");
        event.setClassName("android.app.AlertDialog");
        event.getText().add(text);
        event.getText().add("OK");
        service.onAccessibilityEvent(event);
        AppTest.idle();
        return shadowOf(service).getGlobalActionsPerformed().size() > before;
    }
}
