/*
 * Lists active SIMs that map to the "syr" or "mtn" carrier codes as JSON objects holding carrier,
 * a SHA-256 fingerprint and the last four digits of the line number. Fingerprints hash the
 * subscription id (the SIM serial on API 21) together with MCC-MNC and LicenseManager.deviceId(),
 * so the same SIM hashes differently on another device. read() caches the whole list for 5 s and
 * forSlot() caches each slot for 2 s. Both methods are synchronized on the class, and a non-null
 * forTest bypasses Android in both. Exceptions give an empty list or null, and that result is
 * cached too.
 */
package com.syvivio.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** هوية الشريحة: بصمة SHA-256 تُحسب محلياً. */
final class SimFingerprint {
    private SimFingerprint() {}

    /** اختبار يجتاز قراءة أندرويد: ``[{carrier, tail, fp}, ...]``؛ null = قراءة حقيقية. */
    static JSONArray forTest;
    /**
     * Read only while forTest is non-null, indexed by slot.
     */
    static JSONArray slotsForTest;
    private static JSONArray cached;
    private static long cachedAt;

    /** يقرأ شرائح الجهاز (تُخزَّن النتيجة 5 ثوانٍ). الإخفاق يرجع []. */
    static synchronized JSONArray read(Context context) {
        if (forTest != null) return forTest;
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime is monotonic, so wall-clock changes do not shorten or stretch the 5 s
        // window.
        if (cached != null && now - cachedAt < 5000) return cached;
        JSONArray out = new JSONArray(); // يُخزَّن حتى عند الإخفاق
        try {
            // API 22+ with READ_PHONE_STATE uses SubscriptionManager, and API 21 reads the one
            // TelephonyManager SIM. API 22+ without the permission returns an empty array.
            if (Build.VERSION.SDK_INT >= 22 && permitted(context)) {
                SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subs = manager == null ? null : manager.getActiveSubscriptionInfoList();
                if (subs != null) for (SubscriptionInfo info : subs) {
                    String carrier = carrier(info);
                    // read() skips carriers it does not recognise, while forSlot() keeps them with
                    // an empty carrier.
                    if (carrier == null) continue; // شركة غير مدعومة
                    out.put(new JSONObject().put("carrier", carrier).put("fp", fingerprint(info)).put("tail", tail(info)));
                }
            } else if (Build.VERSION.SDK_INT == 21) {
                // أندرويد 5 لا يقدّم إدارة الشرائح؛ نقرأ شريحة الجهاز المحلية فقط.
                JSONObject legacy = legacy(context);
                if (legacy != null && !legacy.optString("carrier").isEmpty()) out.put(legacy);
            }
        } catch (Exception ignored) { }
        // An empty result is also cached, so calls within 5 s do not retry a failing read.
        cached = out; cachedAt = now;
        return out;
    }

    private static String fingerprint(SubscriptionInfo info) throws Exception {
        String salt = LicenseManager.deviceId();
        // The fields are joined with "|", so adjacent values cannot run together into the same
        // input.
        return sha256("syvivio-sim|" + info.getSubscriptionId() + "|" + mccMnc(info) + "|" + salt);
    }

    /** هوية شريحة فتحة واحدة بعينها؛ null إن كانت الفتحة فارغة. */
    static synchronized JSONObject forSlot(Context context, int slot) {
        if (forTest != null) {
            return slotsForTest == null ? null : slotsForTest.optJSONObject(slot);
        }
        long now = SystemClock.elapsedRealtime();
        Object[] cache = slotCache.get(slot);
        // cache[0] is the Long timestamp and cache[1] the result, which may be null.
        if (cache != null && now - (long) cache[0] < 2000) return (JSONObject) cache[1];
        JSONObject out = null;
        try {
            if (Build.VERSION.SDK_INT >= 22 && permitted(context)) {
                SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                SubscriptionInfo info = manager == null ? null : manager.getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (info != null) {
                    String carrier = carrier(info);
                    out = new JSONObject().put("carrier", carrier == null ? "" : carrier).put("fp", fingerprint(info));
                }
            } else if (Build.VERSION.SDK_INT == 21 && slot == 0) {
                out = legacy(context); // أندرويد 5: شريحة الجهاز المحلية فقط
            }
        } catch (Exception ignored) { }
        // A null result is stored too, so an empty slot is not queried again for 2 s.
        slotCache.put(slot, new Object[]{now, out}); // الفارغ يُخزَّن أيضاً
        return out;
    }
    /**
     * Only touched inside the synchronized forSlot(), and it holds one entry per slot ever
     * queried.
     */
    private static final Map<Integer, Object[]> slotCache = new HashMap<>();

    /** TelephonyManager لأندرويد 5 (واجهة 21). null عند الإخفاق. */
    private static JSONObject legacy(Context context) {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a SIM in the ready state is read.
            if (telephony == null || telephony.getSimState() != TelephonyManager.SIM_STATE_READY) return null;
            String operator = String.valueOf(telephony.getSimOperator());
            String serial = String.valueOf(telephony.getSimSerialNumber());
            if (serial.isEmpty() || "null".equals(serial)) return null; // لا يمكن قياس بلا رقم
            // The exact operator code decides first, with matching on the operator name as a
            // fallback. An unrecognised SIM keeps carrier "" and is skipped by read().
            String carrier = operator.equals("41701") ? "syr" : operator.equals("41702") ? "mtn" : "";
            if (carrier.isEmpty()) {
                String name = String.valueOf(telephony.getSimOperatorName()).toLowerCase(Locale.ROOT);
                if (name.contains("syriatel") || name.contains("سيرياتيل") || name.contains("سيريتل")) carrier = "syr";
                else if (name.contains("mtn")) carrier = "mtn";
            }
            String fp = sha256("syvivio-sim21|" + serial + "|" + operator + "|" + LicenseManager.deviceId());
            String msisdn = String.valueOf(telephony.getLine1Number()).replaceAll("[^0-9]", "");
            // String.valueOf turns a null number into "null", which strips to "" and gives tail
            // "". "0123456789" gives "6789".
            String tail = msisdn.length() >= 4 ? msisdn.substring(msisdn.length() - 4) : "";
            return new JSONObject().put("carrier", carrier).put("fp", fp).put("tail", tail);
        } catch (Exception ignored) { return null; }
    }

    /** بصمات الشرائح المقروءة الآن. */
    static List<String> fingerprints(Context context) {
        List<String> out = new ArrayList<>();
        JSONArray all = read(context);
        // Fingerprints come out in the same order as the entries of read().
        for (int i = 0; i < all.length(); i++) out.add(all.optJSONObject(i).optString("fp"));
        return out;
    }

    static boolean permitted(Context context) {
        // Below API 23 the permission is granted at install, so no runtime check is needed.
        return Build.VERSION.SDK_INT < 23
                || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** "syr" / "mtn" للشركات السورية، و null لغيرها. */
    static String carrier(SubscriptionInfo info) {
        String plmn = mccMnc(info);
        // Both padded and unpadded MNC spellings are accepted, because API 29+ returns the MNC
        // string as reported while older APIs are padded by mccMnc().
        if ("417-01".equals(plmn) || "417-1".equals(plmn)) return "syr";
        if ("417-02".equals(plmn) || "417-2".equals(plmn)) return "mtn";
        String marks = (info.getCarrierName() + " " + info.getDisplayName()).toLowerCase(Locale.ROOT);
        if (marks.contains("syriatel") || marks.contains("سيرياتيل") || marks.contains("سيريتل")) return "syr";
        if (marks.contains("mtn")) return "mtn";
        return null;
    }

    private static String mccMnc(SubscriptionInfo info) {
        if (Build.VERSION.SDK_INT >= 29) return info.getMccString() + "-" + info.getMncString();
        // An MCC of 417 with an MNC of 1 gives "417-01".
        return info.getMcc() + "-" + String.format(Locale.US, "%02d", info.getMnc());
    }

    /** آخر أربعة أرقام من رقم الخط إن توفّرت؛ فارغ إن رفضها الأندرويد. */
    private static String tail(SubscriptionInfo info) {
        try {
            // getNumber can throw when access is refused, which yields "". A null number becomes
            // "null" and strips to "".
            String number = String.valueOf(info.getNumber()).replaceAll("[^0-9]", "");
            return number.length() >= 4 ? number.substring(number.length() - 4) : "";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static String sha256(String input) throws Exception {
        // The 32-byte digest becomes 64 lowercase hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        // %02x formats a negative byte as unsigned, so -1 prints "ff" and each byte always gives
        // two characters.
        for (byte value : hash) out.append(String.format(Locale.US, "%02x", value));
        return out.toString();
    }
}
