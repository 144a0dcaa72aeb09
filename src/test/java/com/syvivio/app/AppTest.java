package com.syvivio.app;

import android.app.Application;
import android.os.SystemClock;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part for tests. Robolectric creates a new SyvivioApplication for every test but keeps
 * the app's static state, so each test ends by putting it back as a fresh process has it.
 * licensed() gives LicenseManager's clock an accepted lease from the test side only.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** An accepted lease of a day on the elapsed clock, as a verified server reply would give. */
    static void licensed() {
        try {
            Object clock = field(LicenseManager.class, "CLOCK").get(null);
            long now = SystemClock.elapsedRealtime(), issued = System.currentTimeMillis() / 1000;
            Method accept = clock.getClass().getDeclaredMethod("accept",
                    long.class, long.class, long.class, long.class, long.class);
            accept.setAccessible(true);
            accept.invoke(clock, issued, issued + 86_400, issued + 86_400, now, now);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** An unlocked shop with admin rights, as after the admin code. */
    static void admin() {
        set(Session.class, "unlocked", true);
        set(Session.class, "admin", true);
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    @After public void freshProcess() throws Exception {
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("daily-backup".equals(t.getName())) t.join(10_000);
        Object clock = field(LicenseManager.class, "CLOCK").get(null);
        Method clear = clock.getClass().getDeclaredMethod("clear");
        clear.setAccessible(true);
        clear.invoke(clock);
        reset(LicenseManager.class, "initialized", false, "busy", false, "app", null, "prefs", null,
                "cachedDevice", null, "genuine", null, "current", new WeakReference<>(null),
                "lastAttempt", -60_000L, "message", "أدخل كود التفعيل للبدء.", "offline", null,
                "wallHigh", 0L, "simLock", new ArrayList<>(), "simLines", new ArrayList<>(),
                "stopped", new HashSet<>(), "trial", false, "subscriptionExpiry", 0L,
                "visibleActivities", 0, "pendingResume", null, "hw", null);
        DataStore store = (DataStore) field(DataStore.class, "instance").get(null);
        if (store != null) {
            Method close = DataStore.class.getDeclaredMethod("closeAndClearSides");
            close.setAccessible(true);
            close.invoke(store);
        }
        reset(DataStore.class, "instance", null);
        reset(Session.class, "unlocked", false, "admin", false);
        Constructor<?> transport = Class.forName("com.syvivio.app.TransferEngine$AndroidTransport")
                .getDeclaredConstructor();
        transport.setAccessible(true);
        reset(TransferEngine.class, "busy", false, "transport", transport.newInstance(),
                "sendingQuery", false, "sendingPhone", "", "lastRoute", "", "lastPick", "",
                "lastAccountKey", "", "SETTLE_MS", 1500L, "STALE_QUERY_MS", 60000L,
                "QUERY_WINDOW_MS", 12000L, "TRANSFER_WINDOW_MS", 15000L);
        ((Collection<?>) field(TransferEngine.class, "waiting").get(null)).clear();
        ((Collection<?>) field(TransferEngine.class, "flights").get(null)).clear();
        reset(HistoryScreen.class, "lastFilter", null, "lastRows", new ArrayList<>(),
                "lastTotals", new LinkedHashMap<>(), "lastDatePicker", null, "lastSearchDialog", null);
        reset(MainActivity.class, "captureForTest", null, "lastCodePopup", null, "lastHoldDialog", null,
                "pickedDate", null, "pickedOn", null, "AUTO_IDLE_MS", 10_000L, "AUTO_TICK_MS", 2_000L,
                "AUTO_BALANCE_TRIES", 300, "HOLD_MS", 3_000L, "front", null, "lastLeaveDialog", null);
        reset(SimFingerprint.class, "forTest", null, "slotsForTest", null, "cached", null, "cachedAt", 0L);
        ((Map<?, ?>) field(SimFingerprint.class, "slotCache").get(null)).clear();
        reset(Ui.class, "errorLog", null, "lastActionDialog", null, "lastCalendar", null,
                "mediumFont", null, "boldFont", null);
        reset(Updates.class, "checkedOn", "");
        reset(StorageAccess.class, "askInDevBuild", false);
    }

    static Field field(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) { throw new AssertionError(e); }
    }

    static void set(Class<?> type, String name, Object value) {
        try { field(type, name).set(null, value); }
        catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    private static void reset(Class<?> type, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) set(type, (String) namesAndValues[i], namesAndValues[i + 1]);
    }
}
