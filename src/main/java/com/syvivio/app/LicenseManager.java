/*
 * Keeps the app's subscription state by asking a licensing server over HTTPS for an RSA-signed
 * lease, checking it against an embedded public key, and recording it in two places: a LeaseClock
 * for online validity, and preferences as an offline window that spend counts down. isActive
 * combines the signer check, the clock or offline window, and the SIM binding carried in the
 * lease. Lifecycle callbacks registered in init call it on every resume and every 15 seconds, and
 * open LicenseActivity when a screen that needs a licence has none. Network calls queue on one
 * background thread and post their replies to the main looper. init must run first, because app,
 * prefs and cachedDevice are set only there.
 */
package com.syvivio.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static; lease fields are volatile references that are replaced whole, never changed
 * in place, so readers on the main thread see either the old or the new set.
 */
public final class LicenseManager {
    /**
     * Receives the parsed reply with a null message on success, or a null body with a message on
     * failure.
     */
    public interface Reply { void done(JSONObject body, String message); }
    public interface Result { void done(boolean active, String message); }
    public interface FeedbackResult { void done(boolean sent, String message); }

    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAqhYtbzG1tner38FfJeKXsl7+13qT1aSJdhpTaeyXZbuStvzp/0ZsPyTRK5+5i9g3T3B9vkG5PA3n+QvozpwesCtmpYpTAgbav/F4g0NgBK/7BNUmkvlXB2N4W6jz4dHvrOKg1hfppsUdMkJw4NUU268t5CaPpaO1Fw2GYF9oxo/qYZTuVwNyWoKBztU4qwkH41YJDVn7E0knVezrqZVJFt3+xssSECpe4ZLWK5mN9HkJPZ95RfxCO3o2ZbLmdw+dKv/5ENU/je2oY/ZR8SxaHPAiceQyDau+BY7yxp84hdyyNrf/1fDm1ovoGS+q4w0QMUYGEKi6bJ46c3hHHK4e57nHCuDxVHHdmqnkcu6OKfgDuPOwQHC/M4GLlVL7gkqW7qe4qt82kk4DYOiWyog+4ZWpyNWdbfJLH1U9gXs8U6c5DTSyUwaB1Mg8vRjOX3zSWp7iABvxtHet5gXUs76ryC2YPPrh3S51Nkdez20dX5S4qzBxNhOr+ticV896CLCjAgMBAAE=";
    /**
     * Six hours in seconds (21600), added after a reboot when the wall-clock gap cannot account
     * for the time that passed.
     */
    static final long RESTART_CHARGE = 6 * 60 * 60;
    // SHA-256 of the release signing certificate.
    private static final String GENUINE_SIGNER = "f9ac0c7828dcd35553518789579a3f299821ad3267e63f319fa54d16f05c14a2";
    static final String NOT_GENUINE = "هذه نسخة معدّلة وليست نسخة رصيدك الأصلية. احذفها ونزّل التطبيق من licensing.example";
    static final String SIM_CHANGED = "تغيّرت الشريحة المفعّل عليها هذا الاشتراك. أعد الشريحة إلى الهاتف، أو اطلب من موردك «نقل التفعيل».";
    private static final String PRODUCTION_SERVER = "https://licensing.example";
    /**
     * Tracks the online lease on the elapsed clock; accept is fed each verified reply and clear is
     * called whenever the lease is revoked or the server changes.
     */
    private static final LeaseClock CLOCK = new LeaseClock();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread, so lease, feedback and supplier requests run strictly one after another.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static Application app;
    private static SharedPreferences prefs;
    private static String cachedDevice;
    /**
     * Result of genuine(), cached after the first call; null until then.
     */
    private static Boolean genuine;
    private static WeakReference<Activity> current = new WeakReference<>(null);
    /**
     * Starts a minute in the past so the first unprompted refresh after boot is not throttled:
     * with now at 0 or more, now - (-60000) is at least 60000.
     */
    private static long lastAttempt = -60_000L;
    /**
     * busy is true while a lease request is in flight; it is read and written only under the class
     * lock.
     */
    private static boolean initialized, busy;
    /**
     * Text returned by statusMessage; isActive, simChanged and requestLease overwrite it.
     */
    private static volatile String message = "أدخل كود التفعيل للبدء.";
    /**
     * The verified lease payload when it carries offline_until, otherwise null.
     */
    private static volatile JSONObject offline;
    /**
     * The highest of the local wall clock and any lease issued_at seen, persisted as wall_high.
     */
    private static volatile long wallHigh;
    /**
     * Fingerprints of the SIMs the lease is bound to; empty means no SIM binding.
     */
    private static volatile List<String> simLock = new ArrayList<>();
    /**
     * Pairs of carrier code and fingerprint; an empty carrier matches any carrier.
     */
    private static volatile List<String[]> simLines = new ArrayList<>();
    /**
     * Carrier codes the lease marks as blocked.
     */
    private static volatile Set<String> stopped = new HashSet<>();
    private static volatile boolean trial;
    private static volatile long subscriptionExpiry;
    /**
     * Activities started minus stopped, never below zero; lets the timer keep refreshing while a
     * screen that needs no licence is on view.
     */
    private static int visibleActivities;
    /**
     * Intent for the screen openGate interrupted; takeResume hands it out once.
     */
    private static Intent pendingResume;

    /**
     * Seconds of the offline window left after charging the time since the saved reading.
     *
     * <p>Within one boot the elapsed clock is charged. Otherwise the wall-clock gap is
     * charged, or, when that gap is shorter than the current uptime, the uptime plus
     * RESTART_CHARGE.</p>
     */
    static long spend(long left, long savedElapsed, long savedBoot, long savedWall,
            long nowElapsed, long nowBoot, long nowWall) {
        // Without boot counts, the same boot is assumed when the elapsed clock has not gone
        // backwards; with them, equal counts decide it.
        boolean measured = (savedBoot < 0 || nowBoot < 0)
                ? nowElapsed >= savedElapsed : savedBoot == nowBoot;
        long uptime = nowElapsed / 1000, wallGap = nowWall - savedWall;
        // Example: left 3600, same boot, saved elapsed 1,000,000 ms, now 1,600,000 ms gives 600 s
        // spent and 3000 left. After a reboot with 300 s uptime and a wall gap of only 100 s, the
        // charge is 300 + 21600, so the window drops to 0. A wall gap of 50,000 s is charged as
        // is.
        long delta = measured && nowElapsed >= savedElapsed
                ? (nowElapsed - savedElapsed) / 1000
                : wallGap >= uptime ? wallGap : uptime + RESTART_CHARGE;
        // Never negative, so a window that is already used up stays at 0.
        return Math.max(0, left - delta);
    }

    /** The signed offline window, bounded by the subscription expiry. */
    static long grant(JSONObject body) {
        // A missing field reads as 0, so a lease without offline_until grants nothing. Example:
        // offline_until 1000, expiry 800, issued_at 500 gives 300 seconds.
        long bounds = Math.min(body.optLong("offline_until"),
                body.optLong("subscription_expires_at"));
        return Math.max(0, bounds - body.optLong("issued_at"));
    }

    private static long bootCount() {
        // BOOT_COUNT exists only from API 24; -1 tells spend to fall back to comparing elapsed
        // readings.
        if (Build.VERSION.SDK_INT < 24 || app == null) return -1;
        try {
            return Settings.Global.getInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (RuntimeException ignored) { return -1; }
    }

    /**
     * Seeds all four window keys from a fresh lease; it locks the class, as windowLeft does, so
     * the two never interleave their writes.
     */
    private static synchronized void startWindow(JSONObject body) {
        prefs.edit().putLong("window_left", grant(body))
                .putLong("window_elapsed", SystemClock.elapsedRealtime())
                .putLong("window_boot", bootCount()).putLong("window_wall", wallNow()).apply();
    }

    private static synchronized long windowLeft() {
        // With no saved window but a loaded lease, seed from the lease: the smaller of the granted
        // span and the wall time left to its bound. Example: grant 300, bound 800, now 700 gives
        // 100.
        if (!prefs.contains("window_left")) {
            JSONObject lease = offline;
            if (lease == null) return 0;
            long bounds = Math.min(lease.optLong("offline_until"),
                    lease.optLong("subscription_expires_at"));
            long left = Math.max(0, Math.min(grant(lease), bounds - wallNow()));
            prefs.edit().putLong("window_left", left)
                    .putLong("window_elapsed", SystemClock.elapsedRealtime())
                    .putLong("window_boot", bootCount()).putLong("window_wall", wallNow()).apply();
        }
        long now = SystemClock.elapsedRealtime(), boot = bootCount(), wall = wallNow();
        long before = prefs.getLong("window_elapsed", 0);
        long bootBefore = prefs.getLong("window_boot", -1);
        long left = spend(prefs.getLong("window_left", 0), before, bootBefore,
                prefs.getLong("window_wall", 0), now, boot, wall);
        // Writes the new reading back only after a reboot, a backwards elapsed clock, or at least
        // a minute; otherwise the old reading stays, and the next call charges again from it
        // without counting time twice.
        if (bootBefore != boot || now < before || now - before >= 60_000) {
            prefs.edit().putLong("window_left", left).putLong("window_elapsed", now)
                    .putLong("window_boot", boot).putLong("window_wall", wall).apply();
        }
        return left;
    }

    /** A permanent lease counts only together with a non-empty SIM binding. */
    static boolean permanentLocked(JSONObject lease) {
        // Both the permanent flag and at least one sim_lock entry are needed; a null lease gives
        // false.
        JSONArray lock = lease == null ? null : lease.optJSONArray("sim_lock");
        return lease != null && lease.optBoolean("permanent")
                && lock != null && lock.length() > 0;
    }

    /** Accept only a structured refusal that carries a message. */
    static JSONObject refusal(String body) {
        // The message must be a non-empty JSON string: {"message":5} and malformed text both give
        // null.
        try {
            JSONObject result = new JSONObject(body);
            return result.opt("message") instanceof String
                    && !result.optString("message").isEmpty() ? result : null;
        } catch (JSONException ignored) { return null; }
    }

    private static final class BadLease extends Exception { }
    private static final class NoSimRead extends Exception { }

    private static long wallNow() { return System.currentTimeMillis() / 1000; }

    private static boolean offlineActive() {
        JSONObject lease = offline;
        // The lease must name this device; the id is hashed once in init.
        if (lease == null || cachedDevice == null || !cachedDevice.equals(lease.optString("device_id")))
            return false;
        // A permanent lease needs no window; any other lease needs offline time left.
        return permanentLocked(lease) || windowLeft() > 0;
    }
    /**
     * Wall time in seconds when the offline window ends, or 0 when there is no lease or no time
     * left.
     */
    public static long offlineUntil() {
        JSONObject lease = offline;
        if (lease == null) return 0;
        long left = windowLeft();
        return left > 0 ? wallNow() + left : 0;
    }

    /**
     * Payload, signature and key are all Base64; the signature covers the decoded payload bytes.
     */
    private static boolean verify(String payload, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
        verifier.update(Base64.decode(payload, Base64.DEFAULT));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    /**
     * Re-checks the stored lease at startup exactly as a fresh reply is checked: signature first,
     * then version 1 and this device's id.
     */
    private static void loadOffline() {
        try {
            String payload = prefs.getString("lease_payload", "");
            String signature = prefs.getString("lease_signature", "");
            // A missing lease leaves offline null; a bad signature returns early as well.
            if (payload.isEmpty() || !verify(payload, signature)) return;
            JSONObject lease = new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT), "UTF-8"));
            if (lease.getInt("v") != 1 || !cachedDevice.equals(lease.getString("device_id"))) return;
            offline = lease;
            simLock = lockOf(lease); simLines = linesOf(lease); stopped = stoppedOf(lease);
            trial = "trial".equals(lease.optString("kind"));
            subscriptionExpiry = lease.optLong("subscription_expires_at");
        } catch (Exception ignored) { offline = null; }
    }

    /**
     * Removing window_left means a later lease starts its window afresh rather than inheriting a
     * spent one.
     */
    private static void clearOffline() {
        offline = null;
        prefs.edit().remove("lease_payload").remove("lease_signature").remove("window_left").apply();
    }

    /**
     * Runs once per process; later calls return at once.
     */
    public static synchronized void init(Application application) {
        if (initialized) return;
        initialized = true; app = application;
        DataStore.prepare(application);
        prefs = DataStore.licensePreferences(application);
        // The device secret is made once and written with commit, so it is on disk before any
        // request reads it.
        if (!prefs.contains("secret"))
            prefs.edit().putString("secret", randomHex()).commit();
        // Must come before loadOffline, which compares the lease's device id with this value;
        // deviceId throws when the id cannot be read.
        cachedDevice = deviceId();
        wallHigh = Math.max(prefs.getLong("wall_high", 0), 0);
        loadOffline();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { Ui.window(a); }
            public void onActivityStarted(Activity a) { visibleActivities++; }
            public void onActivityResumed(Activity a) {
                Ui.window(a);
                Ui.applyFonts(a.getWindow().getDecorView());
                current = new WeakReference<>(a);
                // A licensed screen without a subscription is sent to the gate; after that an
                // unprompted refresh runs, subject to the one-minute throttle.
                if (requiresLicense(a) && !isActive()) openGate(a);
                if (isActive() && !(a instanceof LicenseActivity)) refresh(null, null);
            }
            public void onActivityPaused(Activity a) {
                // Clears the reference only if it still points at this activity, so a screen
                // resumed later is not lost.
                if (current.get() == a) current.clear();
            }
            public void onActivityStopped(Activity a) { visibleActivities = Math.max(0, visibleActivities - 1); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // Re-check every 15 seconds while a screen is visible; refresh itself is throttled.
        MAIN.postDelayed(new Runnable() { public void run() {
            Activity a = current.get();
            if (a != null && requiresLicense(a)) {
                if (!isActive()) openGate(a);
                refresh(null, null);
            } else if (visibleActivities > 0) {
                refresh(null, null);
            }
            MAIN.postDelayed(this, 15_000L);
        }}, 15_000L);
    }

    /** Runs a check and calls back once it has finished, or at once when no check can run. */
    static void backgroundCheck(final Runnable done) {
        // Skips the network when init has not run or no server is set, so done still runs exactly
        // once.
        if (!initialized || server().isEmpty()) { done.run(); return; }
        // The callback is non-null, so the one-minute throttle does not apply; if a request is
        // already running, done runs at once on the calling thread.
        requestLease("check", null, (active, status) -> done.run());
    }

    /** Screens that stay reachable without an active subscription. */
    private static boolean requiresLicense(Activity activity) {
        // Any activity not listed here triggers the gate when the subscription is inactive.
        return !(activity instanceof LicenseActivity)
                && !(activity instanceof FeedbackActivity)
                && !(activity instanceof AboutActivity)
                && !(activity instanceof BackupActivity);
    }

    /** A null or blank pin accepts any signer; a configured pin is enforced. */
    static boolean sameSigner(byte[] signatureBytes, String expectedSha256) {
        // Compares the lowercase hex SHA-256 of the certificate bytes with the pin, ignoring case.
        try {
            return expectedSha256 == null || expectedSha256.isEmpty() ||
                    expectedSha256.equalsIgnoreCase(hex(MessageDigest.getInstance("SHA-256").digest(signatureBytes)));
        } catch (Exception unavailable) {
            return true;
        }
    }

    /**
     * Computed once per process and cached in the genuine field.
     */
    static synchronized boolean genuine() {
        if (genuine != null) return genuine;
        boolean result = true;
        try {
            PackageManager pm = app.getPackageManager();
            android.content.pm.Signature[] signatures;
            // API 28 and later read the current signers from SigningInfo; older releases use the
            // GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signing = pm.getPackageInfo(app.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signing == null ? null : signing.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(app.getPackageName(),
                        PackageManager.GET_SIGNATURES).signatures;
            }
            // Without any signer to compare, the build counts as genuine.
            if (signatures != null && signatures.length > 0) {
                boolean matched = false;
                for (android.content.pm.Signature signature : signatures)
                    matched |= sameSigner(signature.toByteArray(), GENUINE_SIGNER);
                result = matched;
            }
        } catch (Exception unavailable) {
            // A failed read counts as genuine.
            result = true;
        }
        return genuine = result;
    }

    /**
     * Returns false until init has run.
     */
    public static boolean isActive() {
        if (!initialized) return false;
        if (!genuine()) {
            message = NOT_GENUINE;
            return false;
        }
        // simChanged runs only when a lease is otherwise valid, so its message replaces the status
        // only in that case.
        return initialized && (CLOCK.valid(SystemClock.elapsedRealtime()) || offlineActive())
                && !simChanged();
    }

    /**
     * Array elements are read with optString, so non-string entries become their text; a missing
     * array gives an empty list.
     */
    private static List<String> lockOf(JSONObject lease) {
        List<String> result = new ArrayList<>();
        JSONArray array = lease.optJSONArray("sim_lock");
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.optString(i));
        return result;
    }

    /**
     * Each entry becomes {carrier, fingerprint}; entries that are not objects are skipped.
     */
    private static List<String[]> linesOf(JSONObject lease) {
        List<String[]> result = new ArrayList<>();
        JSONArray lines = lease.optJSONArray("sim_lines");
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line != null)
                    result.add(new String[]{line.optString("carrier"), line.optString("fp")});
            }
        } else {
            // Leases without sim_lines bind each locked SIM to no particular carrier.
            for (String fp : lockOf(lease)) result.add(new String[]{"", fp});
        }
        return result;
    }

    /**
     * A missing blocked_carriers array means no carrier is blocked.
     */
    private static Set<String> stoppedOf(JSONObject lease) {
        Set<String> result = new HashSet<>();
        JSONArray carriers = lease.optJSONArray("blocked_carriers");
        for (int i = 0; carriers != null && i < carriers.length(); i++)
            result.add(carriers.optString(i));
        return result;
    }

    /**
     * Replaces the blocked set directly, bypassing any lease.
     */
    static void stopForTest(Set<String> carriers) { stopped = carriers; }
    /**
     * Sets the carrier lines and rebuilds simLock from their fingerprints, so the two stay
     * consistent.
     */
    static void lockForTest(List<String[]> lines) {
        simLines = lines;
        List<String> values = new ArrayList<>();
        for (String[] line : lines) values.add(line[1]);
        simLock = values;
    }

    /** Whether this carrier is not stopped and, when SIMs are bound, a SIM bound to it is present. */
    public static boolean carrierAllowed(String carrier) {
        // Takes a local copy so the loop sees one list even if a new lease lands meanwhile.
        List<String[]> lock = simLines;
        if (carrier != null && stopped.contains(carrier)) return false;
        // A null carrier passes unless a check above has refused it.
        if (simLock.isEmpty() || app == null || carrier == null) return true;
        // Without permission to read phone state no SIM can be read, so any binding fails.
        if (!SimFingerprint.permitted(app)) return false;
        List<String> present = SimFingerprint.fingerprints(app);
        // Example: lines [syr, A] and [empty, B], present [B], carrier mtn: the second line
        // matches any carrier and B is present, so true.
        for (String[] line : lock) {
            if ((line[0].isEmpty() || line[0].equals(carrier)) && present.contains(line[1]))
                return true;
        }
        return false;
    }

    /** Why the card in this slot may not be used. Empty means it may run. */
    public static String slotBlocked(Context context, int slot) {
        // With no binding and no blocked carriers every slot may run; an unreadable slot is also
        // allowed.
        if (simLock.isEmpty() && stopped.isEmpty()) return "";
        JSONObject now = SimFingerprint.forSlot(context, slot);
        if (now == null) return "";
        String carrier = now.optString("carrier");
        // A blocked carrier is reported before any fingerprint mismatch.
        if (!carrier.isEmpty() && stopped.contains(carrier)) return "أوقف موردك خدمات "
                + carrierName(carrier) + " لهذا الاشتراك. تواصل معه لإعادة تشغيلها.";
        // The slot is 0-based; the message shows it 1-based.
        if (!simLock.isEmpty() && !simLock.contains(now.optString("fp")))
            return "الشريحة في الخانة " + (slot + 1) + " غير مفعّلة في اشتراكك. ضع فيها الشريحة المفعّلة، أو غيّر «مكان الشريحة» من إعدادات التحويل، أو اطلب من موردك «تحديث الشريحة».";
        return "";
    }

    /**
     * Any code other than "syr" gets the second name.
     */
    static String carrierName(String code) { return "syr".equals(code) ? "سيريتل" : "MTN"; }

    /**
     * Reasons are checked in order: blocked carrier, missing permission, then a bound SIM that is
     * absent versus a carrier with no bound line. A null carrier passes carrierAllowed, so the
     * equals call below never sees null.
     */
    public static String carrierBlocked(String carrier) {
        if (carrierAllowed(carrier)) return "";
        if (stopped.contains(carrier)) return "أوقف موردك خدمات " + carrierName(carrier)
                + " لهذا الاشتراك. تواصل معه لإعادة تشغيلها.";
        if (app != null && !SimFingerprint.permitted(app))
            return "اسمح لرصيدك بقراءة «حالة الهاتف» ليتحقق من شريحة " + carrierName(carrier) + ".";
        boolean bound = false;
        for (String[] line : simLines) bound |= carrier.equals(line[0]);
        return bound ? "شريحة " + carrierName(carrier) + " المفعّل عليها الاشتراك ليست في الهاتف. أعدها لتعود خدماتها، أو اطلب من موردك «تحديث الشريحة» إن غيّرتها."
                : "خط " + carrierName(carrier) + " غير مفعّل في اشتراكك. اطلب من موردك «تحديث الشريحة» لإضافته.";
    }

    /** True, with the status message set, when the bound SIMs are not present or cannot be read. */
    static boolean simChanged() {
        // No binding, or no app, means nothing has changed.
        List<String> lock = simLock;
        if (lock.isEmpty() || app == null) return false;
        if (!SimFingerprint.permitted(app)) {
            message = "اسمح لرصيدك بقراءة «حالة الهاتف» ليتحقق من الشريحة المفعّل عليها.";
            return true;
        }
        List<String> now = SimFingerprint.fingerprints(app);
        boolean byCard = true;
        // byCard holds only when every line names a carrier.
        for (String[] line : simLines) byCard &= !line[0].isEmpty();
        boolean matched = false;
        if (byCard && !simLines.isEmpty()) {
            // Carrier-bound lines need any one of their SIMs.
            for (String fp : lock) matched |= now.contains(fp);
        } else {
            // Example: lock [A, B], present [A]. If both lines name carriers, A alone matches; if
            // either line has no carrier, both A and B must be present.
            matched = now.containsAll(lock);
        }
        if (matched) return false;
        message = SIM_CHANGED;
        return true;
    }

    public static String statusMessage() { return message; }
    public static boolean hasRegistered() { return prefs.getBoolean("registered", false); }
    public static boolean isTrial() { return trial; }
    public static File storageRoot() { return DataStore.root(app); }
    public static long expiry() { return subscriptionExpiry; }

    public static String server() {
        // The built-in address takes precedence over a stored one.
        if (!PRODUCTION_SERVER.isEmpty()) return PRODUCTION_SERVER;
        // Reached only when the built-in address is empty.
        String stored = prefs.getString("server", "");
        return stored;
    }

    public static void setServer(String value) throws Exception {
        // With a built-in address, the call changes nothing.
        if (!PRODUCTION_SERVER.isEmpty()) return;
        String clean = value.trim().replaceAll("/+$", "");
        validateUrl(clean);
        if (!clean.equals(server())) {
            // Switching servers clears the online lease clock, and the address is then written
            // synchronously.
            CLOCK.clear();
            prefs.edit().putString("server", clean).commit();
        }
    }

    private static void validateUrl(String value) throws Exception {
        // Unparseable text throws MalformedURLException from the URL constructor; the checks below
        // throw IllegalArgumentException.
        URL url = new URL(value);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()
                || url.getUserInfo() != null || url.getQuery() != null
                || url.getRef() != null || url.getPath().contains("..")) {
            throw new IllegalArgumentException("أدخل عنوان HTTPS صحيحاً لخدمة التفعيل.");
        }
    }

    /**
     * Returns 64 hex characters: SHA-256 of "package:ANDROID_ID". Every failure, including a null
     * app, becomes IllegalStateException.
     */
    public static String deviceId() {
        try {
            String base = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (base == null || base.isEmpty()) throw new IllegalStateException("Device identifier unavailable");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((app.getPackageName() + ":" + base).getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException("تعذر قراءة معرّف الجهاز.", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xFF keeps negative bytes as two digits: (byte) -1 gives "ff".
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xFF));
        return out.toString();
    }

    /** Hashed Widevine device id, or empty when it cannot be read. */
    private static String hw;
    /**
     * The result, even an empty one, is cached in hw, so a failed read is not retried in this
     * process.
     */
    static synchronized String hardwareId() {
        if (hw != null) return hw;
        String result = "";
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(new UUID(0xEDEF8BA979D64ACEl, 0xA3C827DCD51D21EDl));
            byte[] value = drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            if (value != null && value.length > 0) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // A fixed prefix is hashed before the raw value.
                digest.update("syvivio-hw|".getBytes("UTF-8"));
                result = hex(digest.digest(value));
            }
        } catch (Exception ignored) {
            // Without Widevine there is no hardware id.
        } finally {
            if (drm != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 28) drm.release(); else drm.release();
                } catch (RuntimeException ignored) { }
            }
        }
        return hw = result;
    }

    private static String shopId() {
        // Errors from the store yield no shop id.
        try { return DataStore.get(app).setting("shop_id", ""); }
        catch (RuntimeException ignored) { return ""; }
    }

    /**
     * 32 random bytes give 64 hex characters; used for the device secret and each request nonce.
     */
    private static String randomHex() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    /**
     * Answers at once; when inactive, the gate and the notice are posted to the main thread, so
     * this can be called from any thread.
     */
    public static boolean allowOperation(Context context) {
        if (isActive()) return true;
        MAIN.post(new Runnable() { public void run() {
            Activity active = current.get();
            if (active != null) openGate(active);
            Toast.makeText(app, "يلزم اشتراك فعّال لإجراء التحويل.", Toast.LENGTH_LONG).show();
        }});
        return false;
    }
    /**
     * Returns the saved intent once and clears it, so a second call gets null.
     */
    static Intent takeResume() { Intent i = pendingResume; pendingResume = null; return i; }

    private static void openGate(Activity origin) {
        // Never opens the gate over itself or over a screen that is closing.
        if (origin instanceof LicenseActivity) return;
        if (origin.isFinishing()) return;
        Intent gate = new Intent(origin, LicenseActivity.class);
        // The screen to return to, handed out by takeResume().
        Intent resume = new Intent(origin.getIntent());
        // Copies the origin's intent and points it explicitly at the origin class; drops the draft
        // extra and marks it reopened.
        resume.setClassName(origin.getPackageName(), origin.getClass().getName());
        resume.removeExtra("draft");
        resume.putExtra("reopened", true);
        pendingResume = resume;
        // SINGLE_TOP stops a gate that is already on top from being stacked again.
        gate.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        origin.startActivity(gate);
    }

    public static void refresh(String activationCode, Result result) {
        // A null code means a plain check; otherwise the code is sent to the activation endpoint.
        requestLease(activationCode == null ? "check" : "activate", activationCode, result);
    }

    public static void startTrial(Result result) { requestLease("trial", null, result); }

    /**
     * Posts the request to the IO thread; the outcome goes to message and to the callback on the
     * main thread.
     */
    private static void requestLease(final String path, final String activationCode, final Result callback) {
        if (!initialized) return;
        long now = SystemClock.elapsedRealtime();
        synchronized (LicenseManager.class) {
            if (busy) {
                // A concurrent request is refused at once, on the caller's thread, with the
                // current state.
                if (callback != null) callback.done(isActive(), "جارٍ التحقق، حاول بعد لحظات.");
                return;
            }
            // Unprompted calls are limited to one a minute. Example: last attempt at 100000 ms,
            // now at 130000 ms gives 30000 < 60000, so the call is skipped.
            if (callback == null && now - lastAttempt < 60_000) return;
            busy = true; lastAttempt = now;
        }
        IO.execute(new Runnable() { public void run() {
            HttpURLConnection connection = null;
            String status;
            try {
                String base = server(); validateUrl(base);
                URL url = new URL(base + "/v1/" + path);
                // A fresh nonce is echoed inside the signed payload and compared below, so a
                // signed reply to another request is rejected.
                String nonce = randomHex();
                JSONArray sims = SimFingerprint.read(app);
                // A check cannot go ahead when SIMs are bound but none can be read.
                if ("check".equals(path) && sims.length() == 0 && !simLock.isEmpty())
                    throw new NoSimRead();
                JSONObject request = new JSONObject()
                        .put("device_id", deviceId())
                        .put("device_secret", prefs.getString("secret", ""))
                        .put("nonce", nonce)
                        .put("sims", sims);
                String hardware = hardwareId(), owner = shopId();
                if (!hardware.isEmpty()) request.put("hw", hardware);
                if (!owner.isEmpty()) request.put("shop", owner);
                // The code is trimmed, stripped of spaces and upper-cased: " ab 12 " becomes
                // "AB12".
                if (activationCode != null) request.put("code", activationCode.trim().replace(" ", "").toUpperCase(Locale.US));
                connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed; a 3xx reply falls into the non-200 branch.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = request.toString().getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                output.write(bytes); output.close();
                int code = connection.getResponseCode();
                // The error stream can be null, in which case readLimited returns "{}".
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String text;
                try {
                    text = readLimited(stream);
                } catch (IllegalArgumentException oversized) {
                    // A reply over 16 KiB becomes an IOException and is handled like a lost
                    // connection.
                    throw new IOException("Not the activation server's reply");
                }
                if (code == 401 || code == 403) {
                    // Only a structured refusal counts; anything else is treated as a network failure.
                    JSONObject refusal = refusal(text);
                    if (refusal == null) throw new IOException("Not the activation server's reply");
                    String reason = refusal.optString("code");
                    // SIM problems keep the current lease; any other refusal revokes it.
                    if (!"sim_changed".equals(reason) && !"no_sim".equals(reason)) { CLOCK.clear(); clearOffline(); subscriptionExpiry = 0; }
                    status = refusal.optString("message");
                } else if (code != 200) {
                    status = "تعذر الوصول لخدمة التفعيل. أعد المحاولة.";
                } else {
                    try {
                        JSONObject body = new JSONObject(text);
                        // Invalid Base64 throws IllegalArgumentException and ends as BadLease; a
                        // missing field throws JSONException and ends as a connection failure.
                        byte[] payloadBytes = Base64.decode(body.getString("payload"), Base64.DEFAULT);
                        byte[] signatureBytes = Base64.decode(body.getString("signature"), Base64.DEFAULT);
                        Signature signature = Signature.getInstance("SHA256withRSA");
                        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                                new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
                        signature.update(payloadBytes);
                        if (!signature.verify(signatureBytes)) throw new SecurityException("Bad signature");
                        JSONObject payload = new JSONObject(new String(payloadBytes, "UTF-8"));
                        // The payload must be version 1, echo this request's nonce and name this
                        // device.
                        if (payload.getInt("v") != 1 || !nonce.equals(payload.getString("nonce"))
                                || !deviceId().equals(payload.getString("device_id")))
                            throw new SecurityException("Invalid binding");
                        // Gets the elapsed time when the request started and when it was accepted;
                        // a Stale result is treated as a connection failure, not a revocation.
                        CLOCK.accept(payload.getLong("issued_at"), payload.getLong("expires_at"),
                                payload.getLong("subscription_expires_at"), now, SystemClock.elapsedRealtime());
                        subscriptionExpiry = payload.getLong("subscription_expires_at");
                        long timeBack = Math.max(wallNow(), payload.getLong("issued_at"));
                        wallHigh = Math.max(wallHigh, timeBack);
                        // Only a lease with offline_until starts an offline window; otherwise the
                        // offline lease is dropped.
                        offline = payload.has("offline_until") ? payload : null;
                        if (offline != null) startWindow(payload);
                        // Stores the raw Base64 pair, so loadOffline can verify it again on the
                        // next start.
                        prefs.edit().putBoolean("registered", true)
                                .putString("lease_payload", body.getString("payload"))
                                .putString("lease_signature", body.getString("signature"))
                                .putLong("wall_high", wallHigh).apply();
                        trial = "trial".equals(payload.optString("kind"));
                        // SIM binding and stopped carriers from the new lease.
                        simLock = lockOf(payload); simLines = linesOf(payload); stopped = stoppedOf(payload);
                        status = trial ? "التجربة المجانية فعّالة لمدة يومين من أول تسجيل." : "تم التحقق من الاشتراك بنجاح.";
                    } catch (LeaseClock.Stale stale) {
                        throw new IOException("Lease arrived too late");
                    } catch (SecurityException | IllegalArgumentException rejected) {
                        throw new BadLease();
                    }
                }
            } catch (BadLease ignored) {
                // A reply that fails verification revokes the lease, as a refusal does.
                status = "تعذر التحقق من هوية خدمة التفعيل أو صلاحية الرد."; CLOCK.clear(); clearOffline(); subscriptionExpiry = 0;
            } catch (NoSimRead ignored) {
                status = (app != null && !SimFingerprint.permitted(app))
                        ? "اسمح لرصيدك بقراءة «حالة الهاتف» ليتحقق من الشريحة المفعّل عليها."
                        : "لم يقرأ التطبيق أي شريحة الآن. تأكد أن الشريحة في الهاتف وتعمل، ثم أعد المحاولة.";
            } catch (Exception unavailable) {
                // The message depends on what still works: a permanent lease, an offline window
                // with its end time, or the online lease's remaining grace.
                if (unavailable instanceof IllegalArgumentException && server().isEmpty())
                    status = "أدخل عنوان خدمة التفعيل الذي تزودك به الإدارة.";
                else status = isActive()
                        ? permanentLocked(offline)
                          ? "لا يوجد اتصال. التفعيل الدائم يعمل دون إنترنت."
                          : offlineUntil() > 0
                          ? "لا يوجد اتصال. يعمل التطبيق دون إنترنت حتى "
                              + new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
                                .format(new Date(offlineUntil() * 1000))
                              + "، ثم يحتاج اتصالاً للتحقق."
                          : "الاتصال غير متاح. العمل مستمر حتى نهاية مهلة التحقق."
                        : "تعذر التحقق من الاشتراك. افحص الاتصال وعنوان الخدمة ثم أعد المحاولة.";
            } finally { if (connection != null) connection.disconnect(); }
            // message is set before busy is cleared, so a caller refused as busy sees the latest
            // status from then on.
            message = status;
            synchronized(LicenseManager.class) { busy = false; }
            final String result = status;
            // isActive is evaluated on the main thread when the callback runs; the gate opens if
            // the current licensed screen lost its subscription.
            MAIN.post(new Runnable() { public void run() {
                if (callback != null) callback.done(isActive(), result);
                Activity active = current.get();
                if (active != null && requiresLicense(active) && !isActive()) openGate(active);
            }});
        }});
    }

    /**
     * Adds the device id and secret into the caller's object, then posts it. Only 201 counts as
     * sent. callback is called unconditionally on the main thread.
     */
    public static void sendFeedback(final JSONObject data, final FeedbackResult callback) {
        IO.execute(new Runnable() { public void run() {
            HttpURLConnection connection = null; boolean sent = false; String status;
            try {
                validateUrl(server());
                data.put("device_id", deviceId()).put("device_secret", prefs.getString("secret", ""));
                connection = (HttpURLConnection) new URL(server() + "/v1/feedback").openConnection();
                connection.setInstanceFollowRedirects(false);
                // Longer timeouts than the lease calls: 15 s to connect, 30 s to read.
                connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = data.toString().getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream(); output.write(bytes); output.close();
                int code = connection.getResponseCode();
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // A reply that is not JSON throws and gets the generic failure message.
                JSONObject body = new JSONObject(readLimited(stream));
                sent = code == 201; status = body.optString("message", sent ? "تم إرسال رسالتك." : "تعذر الإرسال، أعد المحاولة.");
            } catch (Exception unavailable) { status = "تعذر الإرسال. افحص الاتصال وحاول مجدداً."; }
            finally { if (connection != null) connection.disconnect(); }
            final boolean done = sent; final String result = status;
            MAIN.post(new Runnable() { public void run() { callback.done(done, result); }});
        }});
    }

    /** Fetches the supplier list. */
    public static void suppliers(Reply callback) { call("GET", "/download/suppliers.json", null, callback); }

    /** Sends a supplier an activation request for this device and its SIMs. */
    public static void requestFromSupplier(String supplier, String shop, String owner,
            String whatsapp, Reply callback) {
        // Failures while building the request, such as an unreadable device id, reach callback on
        // the caller's thread rather than through the main looper.
        try {
            JSONObject body = new JSONObject()
                    .put("device_id", deviceId())
                    .put("device_secret", prefs.getString("secret", ""))
                    .put("supplier_id", supplier).put("store", shop).put("owner", owner)
                    .put("whatsapp", whatsapp).put("sims", SimFingerprint.read(app));
            call("POST", "/v1/request", body, callback);
        } catch (Exception unavailable) {
            callback.done(null, "تعذر تجهيز الطلب.");
        }
    }

    /**
     * Runs one request on the IO thread and always posts exactly one callback to the main thread.
     */
    private static void call(final String method, final String path, final JSONObject body, final Reply callback) {
        IO.execute(() -> {
            JSONObject result = null; String error = null; HttpURLConnection connection = null;
            try {
                String base = server(); validateUrl(base);
                connection = (HttpURLConnection) new URL(base + path).openConnection();
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000); connection.setRequestMethod(method);
                if (body != null) {
                    connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] bytes = body.toString().getBytes("UTF-8"); connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream output = connection.getOutputStream(); output.write(bytes); output.close();
                }
                int status = connection.getResponseCode();
                // Allows replies up to 256 KiB, larger than the 16 KiB default.
                result = new JSONObject(readLimited(status >= 400
                        ? connection.getErrorStream() : connection.getInputStream(), 256 * 1024));
                // Any status other than 200 passes the server's message and a null body.
                if (status != 200) {
                    error = result.optString("message", "تعذر إكمال الطلب. أعد المحاولة.");
                    result = null;
                }
            } catch (Exception unavailable) {
                error = "تعذر الاتصال بالإنترنت أو بالسيرفر. أعد المحاولة.";
            } finally {
                if (connection != null) connection.disconnect();
            }
            final JSONObject finalResult = result;
            final String finalError = error;
            MAIN.post(() -> callback.done(finalResult, finalError));
        });
    }

    private static String readLimited(InputStream input) throws Exception {
        // Default cap of 16 KiB.
        return readLimited(input, 16 * 1024);
    }

    private static String readLimited(InputStream input, int limit) throws Exception {
        // A missing stream reads as an empty JSON object.
        if (input == null) return "{}";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before each write. Example: limit 16384 with 16000 bytes held and 1024
                // more read gives 17024, so it throws.
                if (bytes.size() + read > limit) throw new IllegalArgumentException("Oversized response");
                bytes.write(buffer, 0, read);
            }
            // Decodes only after every byte is read, so UTF-8 characters split across buffers come
            // out whole; the stream is closed either way.
            return bytes.toString("UTF-8");
        } finally { input.close(); }
    }
}
