/*
 * Sends transfer and balance-query USSD codes through a chosen SIM slot and turns each reply into
 * a stored result and a message for the user. execute and query check the service profile, open a
 * DataStore network request and set the static busy flag. They then hand the code to sendOnce,
 * which registers a flight and calls the Transport. The default transport either sends a direct
 * USSD request or starts the dialer with a picked phone account, in which case the phone's dialog
 * text comes back through acceptManual and route as a queued Pending entry. Static state (busy,
 * flights, waiting, sendingQuery, sendingPhone, lastRoute, lastAccountKey) is shared across calls,
 * mostly guarded by the class lock, and lastAccountKey and lastRoute must be read right after
 * sendOnce returns. Timers on the main looper settle records, release busy and time out replies
 * that never arrive.
 */
package com.syvivio.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class TransferEngine {

    /**
     * Receives the record id, or 0 for queries, and the message to show; execute can call it more
     * than once for one record, first with the outcome or the settle message and later for each
     * late reply that lateReply accepts.
     */
    public interface Result { void done(long transfer, String message); }

    /**
     * Carries either the carrier's or dialog's text, or a failure text with failed set to true;
     * sendOnce wraps each target so that only the first call gets through.
     */
    interface Reply {
        void done(String text, boolean failed);
    }

    /**
     * Delivers one USSD code on a SIM slot and reports the answer through reply, now or later;
     * throwing instead means the request was not sent, and sendOnce then removes its flight and
     * arms no timeout.
     */
    interface Transport {
        void send(Activity activity, int sim, String ussd, Reply reply);
    }

    /**
     * A dialer launch waiting for the phone's dialog text; query marks balance queries, and phone
     * is the normalized number that route looks for in transfer replies.
     */
    static final class Pending {
        final long started = SystemClock.elapsedRealtime();
        /**
         * acceptManual drops an entry once elapsedRealtime reaches this value, 180000 ms after
         * creation, the same span as launchPhone's fallback timer.
         */
        final long deadline = started + 180000L;
        final Reply reply;
        final boolean query;
        final String phone;

        Pending(Reply reply, boolean query, String phone) {
            this.reply = reply;
            this.query = query;
            // Null becomes empty so route can call isEmpty and compare numbers without its own
            // null check.
            this.phone = phone == null ? "" : phone;
        }
    }

    /**
     * NETWORK_ERROR_PREFIX, REJECTED_PREFIX and QUERY_ERROR_PREFIX start the failure messages
     * built in this class; failureTitle and failureBody find a message's kind by these exact
     * prefixes, so a change to one must keep them in step.
     */
    private static final String NETWORK_ERROR_PREFIX = "\u062a\u0639\u0630\u0651\u0631 \u0625\u0643\u0645\u0627\u0644 \u0637\u0644\u0628 \u0627\u0644\u0627\u062a\u0635\u0627\u0644: ";
    static final String REJECTED_PREFIX = "\u0644\u0645 \u062a\u0646\u062c\u062d \u0627\u0644\u0639\u0645\u0644\u064a\u0629\u061b \u0631\u062f \u0627\u0644\u0634\u0631\u0643\u0629: ";
    private static final String QUERY_ERROR_PREFIX = "\u0648\u0631\u062f \u062e\u0637\u0623 \u0641\u064a \u0631\u062f\u0651 \u0627\u0644\u0634\u0631\u0643\u0629: ";
    /**
     * NO_AUTOMATIC_REPLY, RESPONSE_TIMEOUT and QUERY_CANCELLED are compared with equals in
     * queryInterrupted, so a Reply carrying exactly one of them counts as having had no carrier
     * answer.
     */
    private static final String NO_AUTOMATIC_REPLY = "\u0644\u0645 \u064a\u0635\u0644 \u0631\u062f \u062a\u0644\u0642\u0627\u0626\u064a. \u0631\u0627\u062c\u0639 \u0631\u062f \u0627\u0644\u0634\u0631\u0643\u0629 \u0648\u062d\u062f\u0651\u062f \u0627\u0644\u0646\u062a\u064a\u062c\u0629 \u0641\u064a \u0627\u0644\u0633\u062c\u0644 \u0642\u0628\u0644 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u062d\u0648\u064a\u0644.";
    private static final String RESPONSE_TIMEOUT = "\u0627\u0646\u062a\u0647\u062a \u0645\u0647\u0644\u0629 \u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0631\u062f. \u0631\u0627\u062c\u0639 \u0646\u062a\u064a\u062c\u0629 \u0627\u0644\u0639\u0645\u0644\u064a\u0629 \u0644\u062f\u0649 \u0627\u0644\u0634\u0631\u0643\u0629 \u0642\u0628\u0644 \u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u062a\u062d\u0648\u064a\u0644.";
    static final String WRONG_INPUT_HELP = "\u0627\u0644\u0634\u0628\u0643\u0629 \u0644\u0645 \u062a\u0642\u0628\u0644 \u0627\u0644\u0631\u0645\u0632 \u0648\u0644\u0645 \u064a\u064F\u0646\u0641\u064E\u0651\u0630 \u0627\u0644\u0637\u0644\u0628. \u062a\u0623\u0643\u062f \u0623\u0646 \u0627\u0644\u0634\u0631\u064a\u062d\u0629 \u0639\u0644\u0649 \u0634\u0628\u0643\u0629 \u0634\u0631\u0643\u062a\u0647\u0627 \u0648\u0623\u0646 \u00ab\u0645\u0643\u0627\u0646 \u0627\u0644\u0634\u0631\u064a\u062d\u0629\u00bb \u0635\u062d\u064a\u062d \u0641\u064a \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u062d\u0648\u064a\u0644\u060c \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.";
    static final String ASK_AGAIN = " \u0633\u064a\u064F\u0633\u0623\u0644 \u0639\u0646 \u062d\u0633\u0627\u0628 \u0627\u0644\u0634\u0631\u064a\u062d\u0629 \u0645\u0646 \u062c\u062f\u064a\u062f \u0641\u064a \u0627\u0644\u0637\u0644\u0628 \u0627\u0644\u0642\u0627\u062f\u0645.";
    private static final String QUERY_CANCELLED = "\u0623\u064F\u0644\u063A\u064A \u0627\u062E\u062A\u064A\u0627\u0631 \u0627\u0644\u0634\u0631\u064A\u062D\u0629\u061B \u0644\u0645 \u064A\u064F\u0631\u0633\u0644 \u0627\u0644\u0637\u0644\u0628";
    static final String SENT = "\u062A\u0645 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0637\u0644\u0628 \u0644\u0644\u0634\u0631\u0643\u0629. \u064A\u0638\u0647\u0631 \u0631\u062F\u0647\u0627 \u0641\u064A \u0646\u0627\u0641\u0630\u0629 \u0627\u0644\u0647\u0627\u062A\u0641.";
    static final String LATE_OK = "\u0648\u0635\u0644 \u0631\u062F \u0627\u0644\u0634\u0631\u0643\u0629: ";
    /**
     * Set by execute and query and cleared by their release runnables; while set, a second request
     * is refused until the first is answered or SETTLE_MS passes.
     */
    private static boolean busy;
    /**
     * Not final, so another Transport can be put in place; accountNeeded checks call accounts only
     * while this is an AndroidTransport.
     */
    private static Transport transport = new AndroidTransport();
    // Phone popups still waiting for their dialog reply.
    static final List<Pending> waiting = new ArrayList<>();
    // One entry per send awaiting its reply: {1 for a query or 0 for a transfer, start time}.
    private static final List<long[]> flights = new ArrayList<>();
    /**
     * sendingQuery and sendingPhone carry sendOnce's request kind and number to
     * AndroidTransport.send, which copies them at its start; sendOnce resets them in its finally,
     * so they hold real values only during transport.send.
     */
    private static boolean sendingQuery;
    private static String sendingPhone = "";
    /**
     * lastRoute, lastPick and lastAccountKey describe only the most recent send or account pick;
     * execute and query read them straight after sendOnce, and accountFor reads lastPick straight
     * after chooseAccount.
     */
    static volatile String lastRoute = "";
    static volatile String lastPick = "";
    static volatile String lastAccountKey = "";
    /**
     * Timing values, left non-final: SETTLE_MS is how long execute waits before marking a record
     * as sent and how long query keeps busy set; STALE_QUERY_MS ages out waiting queries; the two
     * windows bound how long a flight counts in queryInFlight and transferInFlight.
     */
    static long SETTLE_MS = 1500L;
    static long STALE_QUERY_MS = 60000L;
    static long QUERY_WINDOW_MS = 12000L;
    static long TRANSFER_WINDOW_MS = 15000L;

    private TransferEngine() {
    }

    static synchronized boolean isBusy() { return busy; }
    /**
     * True while a query flight younger than QUERY_WINDOW_MS remains; a flight leaves the list at
     * its first reply, so an unanswered query stops counting once its age reaches 12000 ms at the
     * default window.
     */
    static synchronized boolean queryInFlight() {
        long now = SystemClock.elapsedRealtime();
        for (long[] f : flights) if (f[0] == 1L && now - f[1] < QUERY_WINDOW_MS) return true;
        return false;
    }
    /**
     * Counts every flight whatever its age, so an unanswered send keeps this true until its reply
     * or sendOnce's 180000 ms timeout removes the flight.
     */
    static synchronized boolean othersInFlight() {
        return !flights.isEmpty();
    }
    static synchronized boolean transferInFlight() {
        long now = SystemClock.elapsedRealtime();
        for (long[] f : flights) if (f[0] == 0L && now - f[1] < TRANSFER_WINDOW_MS) return true;
        return false;
    }

    /** Requests CALL_PHONE and READ_PHONE_STATE when either is missing. */
    public static boolean permissions(Activity a) {
        // Below API 23 permissions are granted at install, so there is nothing to check at run
        // time.
        if (Build.VERSION.SDK_INT < 23) return true;
        if (a.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || a.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous; returning false makes callers stop without sending, and
            // the user must retry once the permissions are granted. Request code 510 tags the
            // result delivered to the activity.
            a.requestPermissions(new String[]{Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_PHONE_STATE}, 510);
            return false;
        }
        return true;
    }

    /**
     * Records a transfer and, unless draft.recordOnly, sends its USSD command; it returns the
     * record id, 0 while permissions are still being requested, or the negated value of a negative
     * id from db.record. Checks run in a fixed order (license, session, busy, profile, number
     * carrier, SIM in the slot, call account, amount band, carrier and slot blocks), and the first
     * one that fails throws before anything is recorded.
     */
    public static synchronized long execute(Activity a, TransferDraft draft, Result out) {
        if (!LicenseManager.allowOperation(a))
            throw new IllegalStateException("يلزم اشتراك رصيدك فعّال");
        Session.requireUser();
        // The method is static synchronized, so busy is read under the class lock; the flag
        // outlives this call and is cleared only by closeRequest.
        if (busy) throw new IllegalStateException("لحظة، يُرسل الطلب السابق. أعد المحاولة بعد ثوانٍ.");
        DataStore db = DataStore.get(a);
        JSONObject p = db.profile(draft.profileId);
        if (!p.has("id")) throw new IllegalArgumentException("الخدمة غير موجودة");
        // Record-only entries skip every carrier, SIM and account check because nothing is dialed.
        if (!draft.recordOnly) {
            ActionError mismatch = carrierMismatch(p, draft.phone);
            if (mismatch != null) throw mismatch;
            ActionError wrongSim = slotMismatch(a, p);
            if (wrongSim != null) throw wrongSim;
            ActionError noAccount = accountNeeded(a, p);
            if (noAccount != null) throw noAccount;
            ActionError band = notABand(db, p, draft.quantity);
            if (band != null) throw band;
            String carrier = company(p.optLong("id"));
            // The carrier block is checked first and the slot block only when the carrier is not
            // blocked; company gives null for services in neither id list, which leaves just the
            // slot check.
            String block = carrier == null ? "" : LicenseManager.carrierBlocked(carrier);
            if (block.isEmpty()) block = LicenseManager.slotBlocked(a, p.optInt("sim", 0));
            if (!block.isEmpty()) throw new IllegalStateException(block);
        }
        // Quantity and price are validated for record-only entries too, and after notABand has
        // already looked at the quantity.
        Numbers.positive(draft.quantity);
        Numbers.decimal(draft.price);
        // Built before the permission check, so an exception from draft.command comes before any
        // permission prompt.
        String command = draft.recordOnly ? "" : draft.command(p);
        // With a permission missing, the prompt is shown and 0 is returned before any record is
        // written.
        if (!draft.recordOnly && !permissions(a)) return 0L;

        DataStore.NetworkRequest request;
        long id;
        // Recording and opening the network request happen under one lock.
        synchronized (db) {
            // Holding db's monitor keeps the record and the opening of its network request
            // together; request stays null for record-only entries and for ids that are not
            // positive.
            id = db.record(draft, p);
            request = id > 0 && !draft.recordOnly ? db.beginNetworkRequest() : null;
        }
        // A negative id from db.record is handed back as a positive number and nothing is sent;
        // for example -42 returns 42.
        if (id < 0) return -id;
        if (draft.recordOnly) {
            out.done(id, "تم تسجيل العملية يدوياً");
            return id;
        }
        // From here every path must run closeRequest: the first reply, the SETTLE_MS watchdog or
        // the catch block below.
        busy = true;
        // replied chooses the one path that completes the record, and requestClosed keeps
        // endNetworkRequest to a single call even if closeRequest runs again.
        AtomicBoolean replied = new AtomicBoolean();
        AtomicBoolean requestClosed = new AtomicBoolean();
        // busy is cleared under the class lock on every run, while the network request is ended
        // only on the first.
        Runnable closeRequest = () -> {
            if (requestClosed.compareAndSet(false, true)) db.endNetworkRequest(request);
            synchronized (TransferEngine.class) { busy = false; }
        };
        try {
            String normalizedPhone = Numbers.phone(draft.phone);
            String qty = draft.quantity;
            // Taken before sending so the reply lambda can measure how long the answer took.
            long sentAt = SystemClock.elapsedRealtime();
            // A one-element array, so the reply lambda created before sendOnce sees the key that
            // is filled in after sendOnce returns.
            final String[] accountKey = {""};
            // Cleared so values from an earlier send are not read after this one; the direct USSD
            // path never sets lastAccountKey.
            lastRoute = "";
            lastAccountKey = "";
            int slot = p.optInt("sim", 0);
            // Turns an answer into a status: 0 for a cancelled SIM pick, -1 for any other failure,
            // otherwise whatever ReplyParser.status derives from the text, the failure_terms
            // setting, the quantity and the number. resultMessage treats 1 as success, 0 as
            // rejection and anything else as uncertain.
            Reply reply = (text, failed) -> {
                int status;
                boolean cancelled = failed && QUERY_CANCELLED.equals(text);
                if (cancelled) status = 0;
                else if (failed) status = -1;
                else status = ReplyParser.status(text,
                        db.setting("failure_terms", ""), qty, normalizedPhone);
                // A wrong-input rejection that arrives late, or while other sends are
                // still waiting, may belong to another request: keep it uncertain.
                long delay = SystemClock.elapsedRealtime() - sentAt;
                // For example, a wrong-input reply 20000 ms after sending exceeds the 15000 ms
                // TRANSFER_WINDOW_MS and becomes -1, while the same reply after 3000 ms stays 0
                // when no other flight remains; this reply's own flight was already removed by
                // sendOnce's wrapper.
                if (status == 0 && !cancelled && !failed
                        && ReplyParser.wrongInput(text)
                        && (delay > TRANSFER_WINDOW_MS || othersInFlight()))
                    status = -1;
                // Only a confirmed rejection can forget the remembered account, and only for a
                // wrong-input text on a send that used a remembered choice (accountKey not empty);
                // the message then says the account will be asked for again.
                String deletionSuffix = status == 0 && forgetAccount(a, accountKey[0], text)
                        ? ASK_AGAIN : "";
                // No balance is parsed for failures, for rejections, or when the updatebalance
                // setting is off.
                BigDecimal balance = !failed && status != 0 && db.enabled("updatebalance", true)
                        ? balanceFor(p, text) : null;
                // Only the first answer completes the record; later ones are stored as late replies.
                if (replied.compareAndSet(false, true)) {
                    boolean changed;
                    try {
                        // A false result means the record was not updated; the finally ends the
                        // request and clears busy even if completeTransfer throws.
                        changed = db.completeTransfer(request, id, draft.requestId, text, status,
                                draft.profileId, balance);
                    } finally { closeRequest.run(); }
                    String applied;
                    if (!changed)
                        applied = "لم يُحدّث السجل لأن بيانات الطلب تغيّرت؛ راجع نتيجة العملية لدى الشركة";
                    else
                        applied = resultMessage(text, failed, status) + deletionSuffix;
                    out.done(id, applied);
                } else if ((!failed || !queryInterrupted(text) || cancelled)
                        && db.lateReply(id, draft.requestId, text, status,
                        draft.profileId, balance)) {
                    // Reached only by answers after the first reply or the watchdog; interrupted
                    // failures such as timeouts are not passed to lateReply unless they are a
                    // cancelled pick, and the user is told only when lateReply returns true. A
                    // late success shows LATE_OK plus the raw text.
                    out.done(id, status == 1
                            ? LATE_OK + text : resultMessage(text, failed, status) + deletionSuffix);
                }
            };
            // An exception thrown here lands in the catch block, which fails the record with
            // status -1.
            sendOnce(a, slot, command, false, normalizedPhone, reply);
            // Read right after sendOnce while execute still holds the class lock, so no other
            // execute or query can replace lastAccountKey in between.
            accountKey[0] = lastAccountKey;
            // Stores this send's route under the record id so routeOf can return it later.
            rememberRoute(a, id);
            // If no reply arrives within SETTLE_MS, record the request as sent with its reply not captured.
            Handler h = new Handler(Looper.getMainLooper());
            // If a real reply already won the race this does nothing; otherwise it completes the
            // record as DataStore.SENT_TEXT with status 1, and any answer that follows goes down
            // the late-reply branch.
            Runnable wd = () -> {
                if (!replied.compareAndSet(false, true)) return;
                try {
                    db.completeTransfer(request, id, draft.requestId,
                            DataStore.SENT_TEXT, 1,
                            draft.profileId, null);
                } finally { closeRequest.run(); }
                out.done(id, SENT);
            };
            h.postDelayed(wd, SETTLE_MS);
        } catch (RuntimeException ex) {
            // Marks the record answered so a reply arriving later from a partly finished send
            // takes the late-reply branch instead of completing it again.
            replied.set(true);
            rememberRoute(a, id);
            try {
                // The exception's message, or a fixed text when it has none, becomes the reply
                // with status -1, and the exception is then rethrown to the caller.
                db.completeTransfer(request, id, draft.requestId,
                        ex.getMessage() == null ? "تعذر إرسال الطلب"
                                : ex.getMessage(), -1, draft.profileId, null);
            } finally {
                closeRequest.run();
            }
            throw ex;
        }
        return id;
    }

    /** Rejects a service whose slot holds a SIM of another carrier. */
    static ActionError slotMismatch(Context a, JSONObject p) {
        // Services in neither carrier list, slots without a fingerprint and SIMs whose carrier is
        // empty all pass; only a known carrier that differs from the service's produces the error.
        String service = company(p.optLong("id"));
        if (service == null) return null;
        int slot = p.optInt("sim", 0);
        JSONObject fingerprint = SimFingerprint.forSlot(a, slot);
        if (fingerprint == null) return null;
        String carrier = fingerprint.optString("carrier");
        if (carrier.isEmpty() || carrier.equals(service)) return null;
        return new ActionError(
                "الشريحة لا تطابق الخدمة",
                "«" + p.optString("name") + "» مضبوطة على الشريحة " + (slot + 1)
                        + "، وفيها شريحة " + LicenseManager.carrierName(carrier)
                        + ".\n\nغيّر «مكان الشريحة» لخدمات " + LicenseManager.carrierName(service)
                        + " من «إعدادات التحويل» ثم اضغط «حفظ الإعدادات». لم يُرسل شيء.",
                "فتح إعدادات التحويل", "lines");
    }

    /** For services 4 and 6, rejects an amount that is not one of the configured bands. */
    static ActionError notABand(DataStore db, JSONObject p, String quantity) {
        long id = p.optLong("id");
        // Only service ids 4 and 6 are checked; every other service passes.
        if (id != 4L && id != 6L) return null;
        BigDecimal amount;
        // An unparsable amount or an unreadable band table returns null here; execute checks the
        // amount again with Numbers.positive after all the checks.
        try { amount = Numbers.positive(quantity); }
        catch (IllegalArgumentException ex) { return null; }
        List<Pricing.Band> bands;
        try { bands = db.bands(p); }
        catch (RuntimeException ex) { return null; }
        boolean any = false;
        BigDecimal below = null, above = null;
        // One pass finds an exact match or the closest band on each side; for example bands 500,
        // 1000 and 2000 with amount 1200 leave below at 1000 and above at 2000.
        for (Pricing.Band band : bands) {
            BigDecimal value = band.quantity;
            int cmp = value.compareTo(amount);
            if (cmp == 0) return null;
            if (cmp < 0 && (below == null || value.compareTo(below) > 0)) below = value;
            if (cmp > 0 && (above == null || value.compareTo(above) < 0)) above = value;
            any = true;
        }
        // An empty band table allows any amount.
        if (!any) return null;
        // The separator is added only when both neighbours exist; an amount under every band, such
        // as 300 with the bands above, suggests just 500.
        String nearest = (below == null ? "" : Numbers.text(below))
                + (below != null && above != null ? " أو " : "")
                + (above == null ? "" : Numbers.text(above));
        return new ActionError(
                "المبلغ ليس من الفئات",
                "الرصيد " + Numbers.text(amount) + " ليس من فئات «" + p.optString("name") + "»"
                        + (!nearest.isEmpty() ? "؛ أقرب فئة: " + nearest : "")
                        + ".\n\nالشركة ترفض المبالغ خارج الفئات. اختر فئة من «فئات»، أو اضغط «تقسيم المبلغ» "
                        + "\u0644\u064a\u0648\u0632\u064e\u0651\u0639"
                        + " على الفئات. لم يُرسل شيء.\n\nإن كانت فئة صحيحة ناقصة من جدولك، أضفها من «أسعار الرصيد».",
                "تقسيم المبلغ", "split");
    }

    /**
     * Rejects a transfer to a number of another carrier than the service's.
     * Services whose value has "c" without "p" are not checked.
     */
    static ActionError carrierMismatch(JSONObject p, String phone) {
        String value = p.optString("value");
        if (value.contains("c") && !value.contains("p")) return null;
        String normalized = Numbers.phone(phone == null ? "" : phone);
        // Numbers that do not normalize to ten digits starting with 09 are not checked.
        if (!normalized.matches("09[0-9]{8}")) return null;
        String numberCarrier = MainActivity.detectCarrier(normalized);
        long id = p.optLong("id");
        String service = in(DataStore.SYRIATEL, id) ? "syr"
                : in(DataStore.MTN, id) ? "mtn" : null;
        // Passes when the number's carrier is not detected, the service is in neither id list, or
        // both agree.
        if (numberCarrier == null || service == null || numberCarrier.equals(service)) return null;
        String numberName = numberCarrier.equals("syr") ? "سيريتل" : "MTN";
        String serviceName = service.equals("syr") ? "سيريتل" : "MTN";
        return new ActionError(
            "الرقم ليس " + serviceName,
            "الرقم " + normalized + " تابع لـ" + numberName + "، "
                + "والخدمة المختارة «" + p.optString("name") + "».\n\n"
                + "لا يمكن تحويل خدمة " + serviceName + " لرقم " + numberName
                + "؛ الشركة سترفض العملية. لم يُرسل شيء.",
            "حوّل على " + numberName,
            "carrier:" + numberCarrier);
    }

    /**
     * Maps a service id to "syr" or "mtn" by membership in the DataStore lists, checking
     * DataStore.SYRIATEL first, so an id in both lists counts as "syr"; null otherwise.
     */
    static String company(long id) {
        return in(DataStore.SYRIATEL, id) ? "syr"
            : in(DataStore.MTN, id) ? "mtn" : null;
    }

    private static boolean in(long[] ids, long id) {
        for (long candidate : ids) if (candidate == id) return true;
        return false;
    }

    /** Whether requests go through the phone's dialer instead of a direct USSD request. */
    static boolean phoneDialog(DataStore db) {
        // true is passed as the fallback, so the dialer path is used when the setting was never
        // saved.
        return db.enabled("use_phone_dialog", true);
    }

    /**
     * Picks the outgoing account by id, then by carrier, then a lone account,
     * then slot order; -1 when none applies.
     */
    static int pickAccount(String[] ids, int savedSub, String realCard, int[] subs, int slot) {
        // Without carrier data the company step cannot match and is skipped.
        return pickAccount(ids, savedSub, realCard, subs, slot, null, null);
    }
    static int pickAccount(String[] ids, int savedSub, String realCard, int[] subs, int slot,
            String[] carriers, String company) {
        // lastPick is set before each step, so after returning it names the step that chose, or
        // "ask" when none did.
        lastPick = "id";
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i] == null ? "" : ids[i];
            if (id.equals(String.valueOf(savedSub))) return i;
            // Card ids shorter than 10 characters are ignored, so a short or empty value never
            // matches by prefix.
            if (realCard != null && realCard.length() >= 10
                    && (id.equals(realCard) || id.startsWith(realCard))) return i;
        }
        lastPick = "company";
        if (company != null && !company.isEmpty() && carriers != null) {
            int match = -1, hits = 0;
            for (int i = 0; i < carriers.length && i < ids.length; i++)
                if (company.equals(carriers[i])) { hits++; match = i; }
            // Chooses only on a unique match; two accounts of the same carrier fall through to the
            // next step.
            if (hits == 1) return match;
        }
        lastPick = "single";
        // A single account together with a single subscription is taken without further checks.
        if (ids.length == 1 && subs != null && subs.length == 1) return 0;
        lastPick = "slot-order";
        // Falls back to using the slot as an account index; for example slot 1 picks the second
        // account when there are at least two.
        if (slot >= 0 && slot < ids.length) return slot;
        lastPick = "ask";
        return -1;
    }

    /**
     * The carrier an account calls through: from its SIM operator code on API 26+,
     * otherwise from its label and description. Null when unknown.
     */
    static String accountCarrier(android.content.Context a, TelecomManager t,
            PhoneAccountHandle account) {
        // A runtime exception from any telephony call ends in null rather than propagating.
        try {
            // On API 26+ the SIM operator code decides when it is one of the two codes listed; any
            // other code falls through to the label check.
            if (Build.VERSION.SDK_INT >= 26) {
                TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
                TelephonyManager tmFor = tm == null ? null : tm.createForPhoneAccountHandle(account);
                String op = tmFor == null ? "" : String.valueOf(tmFor.getSimOperator());
                if (op.equals("41701")) return "syr";
                if (op.equals("41702")) return "mtn";
            }
            PhoneAccount pa = t.getPhoneAccount(account);
            if (pa == null) return null;
            // A null label or description shows up as the text "null"; matching against fixed
            // carrier names is done in lower case with Locale.ROOT.
            String name = (pa.getLabel() + " " + pa.getShortDescription())
                    .toLowerCase(java.util.Locale.ROOT);
            if (name.contains("syriatel") || name.contains("سيرياتيل") || name.contains("سيريتل"))
                return "syr";
            if (name.contains("mtn")) return "mtn";
        } catch (RuntimeException ignored) { }
        return null;
    }

    /** The memory key for a subscription in a slot. */
    static String accountKey(int sub, int slot) {
        // For example subscription 3 in slot 0 gives "s3@0"; these keys index ACCOUNT_PREFS.
        return "s" + sub + "@" + slot;
    }

    /** An account flattened for storage: component name and id. */
    static String accountToken(PhoneAccountHandle account) {
        // The token identifies an account across calls; rememberedIndex and askAccount compare
        // stored values against it.
        return account.getComponentName().flattenToShortString() + "|" + account.getId();
    }

    /**
     * The index of the remembered account, but only when exactly one account
     * carries the remembered token; otherwise -1.
     */
    static int rememberedIndex(String[] tokens, String remembered) {
        // With no remembered token there is nothing to match.
        if (remembered == null || remembered.isEmpty()) return -1;
        int hit = -1;
        for (int i = 0; i < tokens.length; i++) {
            if (remembered.equals(tokens[i])) {
                if (hit >= 0) return -1; // two indices, one token: do not pick either
                hit = i;
            }
        }
        return hit;
    }

    /** Remembers an account for a key and forgets it under every other key. */
    static void rememberAccount(SharedPreferences p, String key, String token) {
        // Keeps each token under at most one key: other keys holding the same token are removed in
        // the same editor before the new value is written, so one account is never remembered for
        // two SIMs.
        android.content.SharedPreferences.Editor e = p.edit();
        for (java.util.Map.Entry<String, ?> entry : p.getAll().entrySet())
            if (!entry.getKey().equals(key) && token.equals(entry.getValue()))
                e.remove(entry.getKey());
        e.putString(key, token).apply();
    }

    /**
     * Returns the subscription id behind a call account, or -1 when it cannot be found.
     */
    static int accountSub(android.content.Context a, TelecomManager t, PhoneAccountHandle account) {
        try {
            TelephonyManager m = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
            if (m == null) return -1;
            // API 30+ offers the lookup directly; older releases reach a hidden TelephonyManager
            // method through reflection.
            if (Build.VERSION.SDK_INT >= 30) return m.getSubscriptionId(account);
            PhoneAccount pa = t.getPhoneAccount(account);
            if (pa == null) return -1;
            Method hidden = TelephonyManager.class.getDeclaredMethod(
                    "getSubIdForPhoneAccount", PhoneAccount.class);
            hidden.setAccessible(true);
            Object value = hidden.invoke(m, pa);
            return value instanceof Integer ? (Integer) value : -1;
        } catch (Throwable reflection) {
            return -1;
        }
    }

    /**
     * What accountFor found for one slot: the active SIM, the candidate call accounts, the count
     * of active SIMs, the chosen account or null, the SIM's carrier, the rule that chose, and the
     * preferences key for remembering a choice.
     */
    static final class Route {
        SubscriptionInfo sim;
        TelecomManager telecom;
        List<PhoneAccountHandle> accounts = new ArrayList<>();
        int activeSims;
        PhoneAccountHandle account;
        String company;
        String rule = "", key = "";
    }

    /**
     * Gives null when the lookup throws, so callers handle an unreadable account the same way as a
     * missing one.
     */
    static PhoneAccount phoneAccount(TelecomManager telecom, PhoneAccountHandle account) {
        try { return telecom.getPhoneAccount(account); }
        catch (RuntimeException ex) { return null; }
    }

    /**
     * Returns null below API 23, without the two system services, or when the slot has no active
     * subscription; otherwise it gathers each account's subscription id, id, carrier and token and
     * lets chooseAccount pick.
     */
    static Route accountFor(android.content.Context a, int slot) {
        if (Build.VERSION.SDK_INT < 23) return null;
        SubscriptionManager sm = (SubscriptionManager) a.getSystemService(
                Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        TelecomManager tm = (TelecomManager) a.getSystemService(Context.TELECOM_SERVICE);
        if (sm == null || tm == null) return null;
        Route route = new Route();
        route.telecom = tm;
        route.sim = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
        if (route.sim == null) return null;
        List<PhoneAccountHandle> all = tm.getCallCapablePhoneAccounts();
        if (all == null) all = new ArrayList<>();
        for (PhoneAccountHandle candidate : all) {
            PhoneAccount account = phoneAccount(tm, candidate);
            // Accounts whose details cannot be read are kept; of the readable ones, only
            // SIM-subscription accounts are kept.
            if (account == null || account.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION))
                route.accounts.add(candidate);
        }
        // If no account qualifies, every call-capable account is used, so askAccount still has
        // accounts to list.
        if (route.accounts.isEmpty()) route.accounts.addAll(all);
        List<SubscriptionInfo> active = sm.getActiveSubscriptionInfoList();
        route.activeSims = active == null ? 0 : active.size();

        int count = route.accounts.size();
        int[] accountSubs = new int[count];
        int[] activeSlots = new int[route.activeSims];
        String[] ids = new String[count], carriers = new String[count],
                tokens = new String[count];
        for (int i = 0; i < count; i++) {
            PhoneAccountHandle candidate = route.accounts.get(i);
            accountSubs[i] = accountSub(a, tm, candidate);
            ids[i] = candidate.getId();
            carriers[i] = accountCarrier(a, tm, candidate);
            tokens[i] = accountToken(candidate);
        }
        // active is non-null whenever activeSlots has entries, because activeSims is 0 otherwise.
        for (int i = 0; i < activeSlots.length; i++)
            activeSlots[i] = active.get(i).getSimSlotIndex();
        String cardId = "";
        // getIccId may throw; the card id then stays empty, and the 10-character minimum turns off
        // the card-id match.
        try { cardId = route.sim.getIccId(); } catch (RuntimeException ignored) { }
        route.company = SimFingerprint.carrier(route.sim);
        route.key = accountKey(route.sim.getSubscriptionId(), slot);
        String memory = a.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE)
                .getString(route.key, "");
        // A carrier match is trusted early only on API 26+, where accountCarrier reads the
        // operator code instead of labels.
        int chosen = chooseAccount(accountSubs, route.sim.getSubscriptionId(), ids,
                cardId, activeSlots, carriers, Build.VERSION.SDK_INT >= 26,
                route.company, tokens, memory);
        // Read straight after chooseAccount so the rule belongs to this pick.
        route.rule = lastPick;
        if (chosen >= 0) route.account = route.accounts.get(chosen);
        return route;
    }

    /**
     * SharedPreferences file holding remembered account tokens keyed by accountKey.
     */
    static final String ACCOUNT_PREFS = "sim_account";

    /**
     * Chooses the account by subscription, id, carrier (API 26+), remembered
     * choice, carrier, then a lone SIM; -1 asks the user. Records the rule in lastPick.
     */
    static int chooseAccount(int[] accountSubs, int subscriptionId, String[] ids,
            String cardId, int[] activeSlots, String[] carriers, boolean carrierFromOperator,
            String company, String[] tokens, String remembered) {
        // A subscription match decides only when exactly one account has the SIM's id; a negative
        // subscription id never matches.
        int subMatches = 0, subChoice = -1;
        for (int i = 0; accountSubs != null && i < accountSubs.length; i++) {
            if (subscriptionId >= 0 && accountSubs[i] == subscriptionId) {
                subMatches++;
                subChoice = i;
            }
        }
        lastPick = "sub";
        if (subMatches == 1) return subChoice;
        lastPick = "id";
        // Then account ids are matched against the subscription id or the card id, as in
        // pickAccount.
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i] == null ? "" : ids[i];
            if (id.equals(String.valueOf(subscriptionId))) return i;
            if (cardId != null && cardId.length() >= 10
                    && (id.equals(cardId) || id.startsWith(cardId))) return i;
        }
        int carrierMatch = -1, carrierMatches = 0;
        for (int i = 0; carriers != null && i < carriers.length && i < ids.length; i++) {
            if (company != null && !company.isEmpty() && company.equals(carriers[i])) {
                carrierMatches++; carrierMatch = i;
            }
        }
        // A carrier match counts only when unique; it is tried before the remembered choice when
        // read from operator codes, and otherwise only after it.
        if (carrierMatches != 1) carrierMatch = -1;
        lastPick = "company";
        if (carrierFromOperator && carrierMatch >= 0) return carrierMatch;
        lastPick = "remembered";
        int rememberedIndex = rememberedIndex(tokens, remembered);
        if (rememberedIndex >= 0) return rememberedIndex;
        lastPick = "name";
        if (carrierMatch >= 0) return carrierMatch;
        lastPick = "single";
        // One account with one active SIM is taken; for example one account with two active SIMs
        // ends in "ask".
        if (ids.length == 1 && activeSlots != null && activeSlots.length == 1) return 0;
        lastPick = "ask";
        return -1;
    }

    static ActionError noCallAccount() {
        return new ActionError(
                "الاتصال من الشريحة غير مفعّل",
                "لا يوجد حساب اتصال مفعّل لهذه الشريحة في الهاتف.\n\n"
                        + "فعّل الشريحة للمكالمات من إعدادات الشرائح في الهاتف ثم أعد المحاولة.",
                "فتح إعدادات الشرائح", "sim");
    }

    static ActionError accountError(Route route, int slot) {
        // Fewer accounts than active SIMs means some SIM has no call account at all; otherwise the
        // phone simply does not show which account belongs to this slot, and the error offers the
        // picker for the slot.
        if (route.accounts.size() < route.activeSims) return noCallAccount();
        return new ActionError(
                "حساب الشريحة غير محدد",
                "الهاتف لا يبيّن أي حساب اتصال يتبع الشريحة " + (slot + 1)
                        + (route.company == null ? "" : " (" + LicenseManager.carrierName(route.company) + ")")
                        + ".\n\nاختره مرة واحدة ويُحفظ، ثم أعد الإرسال. لم يُرسل شيء.",
                "اختيار حساب الشريحة", "account:" + slot);
    }

    /** Before dialing, requires a known call account for the service's slot. */
    static ActionError accountNeeded(Context a, JSONObject profile) {
        // Skipped for other transports, below API 23, and on API 26+ when the direct USSD path is
        // set, since only the dialer path attaches an account.
        if (!(transport instanceof AndroidTransport) || Build.VERSION.SDK_INT < 23) return null;
        if (Build.VERSION.SDK_INT >= 26 && !phoneDialog(DataStore.get(a))) return null;
        try {
            int slot = profile.optInt("sim", 0);
            Route route = accountFor(a, slot);
            // Only a route with accounts but no chosen one is an error; an exception from the
            // lookup lets the send go ahead.
            return route == null || route.accounts.isEmpty() || route.account != null ? null
                    : accountError(route, slot);
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Lists the slot's call accounts for the user; the pick is saved under the route's key and
     * found by chooseAccount's remembered step on the next send.
     */
    static void askAccount(Activity a, int slot) {
        Route route;
        try { route = accountFor(a, slot); }
        catch (RuntimeException ignored) { route = null; }
        if (route == null || route.accounts.isEmpty()) {
            Ui.message(a, "حساب الشريحة",
                    "لا توجد شريحة فعّالة في المكان " + (slot + 1)
                            + " أو لا يوجد لها حساب اتصال.");
            return;
        }
        // Copied into a final local so the click lambda can capture it.
        final Route target = route;
        SharedPreferences prefs = a.getSharedPreferences(ACCOUNT_PREFS,
                Context.MODE_PRIVATE);
        // Each account's label, carrier, and whether it is already saved for another SIM.
        String[] names = new String[route.accounts.size()];
        String[] carriers = new String[names.length];
        // The values of every saved key, used to mark accounts whose token is already stored.
        java.util.Collection<?> stored = prefs.getAll().values();
        for (int i = 0; i < names.length; i++) {
            PhoneAccount account = phoneAccount(route.telecom, route.accounts.get(i));
            carriers[i] = accountCarrier(a, route.telecom, route.accounts.get(i));
            names[i] = (account == null ? "حساب الاتصال " + (i + 1)
                    : String.valueOf(account.getLabel()))
                    + (carriers[i] == null ? "" : " - " + LicenseManager.carrierName(carriers[i]))
                    + (stored.contains(accountToken(route.accounts.get(i)))
                    ? " (محفوظ لشريحة أخرى)" : "");
        }
        new Ui.Dialog(a)
                .setTitle(accountTitle(route.company, slot,
                        String.valueOf(route.sim.getDisplayName())))
                .setItems(names, (d, which) -> {
                    // A pick is refused only when both carriers are known and differ; unknown
                    // carriers are accepted.
                    if (carriers[which] != null && target.company != null
                            && !carriers[which].equals(target.company)) {
                        // An account of another carrier is not saved.
                        Ui.message(a, "حساب شركة أخرى",
                                "هذا الحساب تابع لشريحة " + LicenseManager.carrierName(carriers[which])
                                        + "، والشريحة " + (slot + 1) + " هي "
                                        + LicenseManager.carrierName(target.company) + ". لم يُحفظ شيء.");
                        return;
                    }
                    // rememberAccount also removes the same token from any other key.
                    rememberAccount(prefs, target.key,
                            accountToken(target.accounts.get(which)));
                    Toast.makeText(a, "حُفظ حساب الشريحة " + (slot + 1)
                            + ". أعد الإرسال.", Toast.LENGTH_LONG).show();
                })
                .setNegativeButton("إلغاء", null).show();
    }

    // The SIM name is isolated and its spaces made non-breaking for right-to-left display.
    static String accountTitle(String company, int slot, String sim) {
        // For example slot 0 with SIM name " My Line " shows slot 1 and My Line joined by a
        // no-break space between the isolate marks.
        return (company == null ? "حساب الشريحة "
                : "حساب " + LicenseManager.carrierName(company) + " - الشريحة ") + (slot + 1)
                + " (\u2068" + sim.trim().replace(' ', '\u00a0') + "\u2069)";
    }

    /** Forgets a remembered account after a wrong-input reply; true when it did. */
    private static boolean forgetAccount(Context a, String key, String text) {
        // Nothing is removed when the send did not use a remembered account, which leaves the key
        // empty, or when the text is not a wrong-input reply.
        if (key == null || key.isEmpty() || !ReplyParser.wrongInput(text)) return false;
        a.getSharedPreferences(ACCOUNT_PREFS, Context.MODE_PRIVATE).edit().remove(key).apply();
        return true;
    }

    static ActionError simMissing(int slot) {
        return new ActionError(
                "الشريحة غير موجودة",
                "الخدمة مضبوطة على الشريحة " + (slot + 1)
                        + "، لكن لا توجد شريحة فعّالة في هذا المكان.\n\n"
                        + "تأكد أن الشريحة مركّبة ومفعّلة، أو غيّر «مكان الشريحة» للشركة من "
                        + "«إعدادات التحويل» ثم اضغط «حفظ الإعدادات».",
                "فتح إعدادات التحويل", "lines");
    }

    // Cancelled picks, timeouts and missing replies: the request got no carrier answer.
    static boolean queryInterrupted(String t) {
        return QUERY_CANCELLED.equals(t) || RESPONSE_TIMEOUT.equals(t) || NO_AUTOMATIC_REPLY.equals(t);
    }

    static boolean queryCancelled(String t) { return QUERY_CANCELLED.equals(t); }

    /**
     * Returns null for text that starts with none of the three prefixes.
     */
    static String failureTitle(String text) {
        if (text.startsWith(REJECTED_PREFIX)) return "رفضت الشركة التحويل";
        if (text.startsWith(QUERY_ERROR_PREFIX)) return "ورد خطأ في ردّ الشركة";
        if (text.startsWith(NETWORK_ERROR_PREFIX)) return "تعذّر إكمال طلب الاتصال";
        return null;
    }

    /**
     * Strips the prefix that failureTitle recognises; text without one is returned unchanged.
     */
    static String failureBody(String text) {
        if (text.startsWith(REJECTED_PREFIX)) return text.substring(REJECTED_PREFIX.length());
        if (text.startsWith(QUERY_ERROR_PREFIX)) return text.substring(QUERY_ERROR_PREFIX.length());
        if (text.startsWith(NETWORK_ERROR_PREFIX)) return text.substring(NETWORK_ERROR_PREFIX.length());
        return text;
    }

    /**
     * Interrupted failures pass through unchanged, other failures get NETWORK_ERROR_PREFIX, status
     * 1 is success, 0 is a rejection with WRONG_INPUT_HELP added for wrong-input text, and any
     * other status gives the uncertain-result message.
     */
    static String resultMessage(String text, boolean failed, int status) {
        if (failed) return queryInterrupted(text) ? text : NETWORK_ERROR_PREFIX + text;
        if (status == 1) return "تم التحويل بنجاح";
        if (status == 0) {
            String detail = ReplyParser.wrongInput(text) ? WRONG_INPUT_HELP + " (" + text + ")" : text;
            return REJECTED_PREFIX + detail;
        }
        return "وصل رد غير حاسم؛ راجع النتيجة في السجل قبل إعادة التحويل";
    }

    // Keeps the route of the last 60 sent records, keyed by record id.
    private static void rememberRoute(Context a, long id) {
        String route = lastRoute;
        // Nothing is stored without a route or for ids that are not positive.
        if (route == null || route.isEmpty() || id <= 0L) return;
        SharedPreferences prefs = a.getSharedPreferences("send_route", Context.MODE_PRIVATE);
        String order = prefs.getString("order", "");
        SharedPreferences.Editor e = prefs.edit().putString("e" + id, route);
        // order is a comma list of ids, oldest first; with 61 ids, for example, the first id's
        // entry is removed and only the last 60 stay in order.
        String joined = (order.isEmpty() ? "" : order + ",") + id;
        String[] ids = joined.split(",");
        if (ids.length > 60) {
            StringBuilder kept = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                if (i < ids.length - 60) e.remove("e" + ids[i]);
                else kept.append(kept.length() == 0 ? "" : ",").append(ids[i]);
            }
            joined = kept.toString();
        }
        e.putString("order", joined).apply();
    }

    /**
     * Empty when no route was stored or rememberRoute's 60-entry limit has already dropped it.
     */
    static String routeOf(Context a, long id) {
        return a.getSharedPreferences("send_route", Context.MODE_PRIVATE).getString("e" + id, "");
    }

    /**
     * Sends a balance query for the profile and reports through out with id 0; unlike execute it
     * returns silently without an active license, and it stores only the balance, through
     * completeQuery or completeWallets.
     */
    public static synchronized void query(Activity a, JSONObject p, String command, Result out) {
        if (!LicenseManager.allowOperation(a)) return;
        Session.requireUser();
        if (busy) throw new IllegalStateException("لحظة، يُرسل الطلب السابق. أعد المحاولة بعد ثوانٍ.");
        // With a permission missing, the prompt is shown and the method returns without sending or
        // reporting.
        if (!permissions(a)) return;
        ActionError slotMismatch = slotMismatch(a, p);
        if (slotMismatch != null) throw slotMismatch;
        ActionError noAccount = accountNeeded(a, p);
        if (noAccount != null) throw noAccount;
        String block = LicenseManager.slotBlocked(a, p.optInt("sim", 0));
        if (!block.isEmpty()) throw new IllegalStateException(block);
        String code;
        // The template is expanded with empty values; an ActionError aimed at "lines" is replaced
        // by ActionError.simSetup for this service.
        try { code = CommandTemplate.expand(command, "", "", ""); }
        catch (ActionError e) {
            if ("lines".equals(e.target)) throw ActionError.simSetup(p.optString("name"));
            throw e;
        }
        DataStore db = DataStore.get(a);
        // The request is opened before busy is set; every path below must end it once, which
        // requestEnded enforces.
        DataStore.NetworkRequest request = db.beginNetworkRequest();
        busy = true;
        AtomicBoolean requestEnded = new AtomicBoolean();
        AtomicBoolean released = new AtomicBoolean();
        // Frees the engine once; the network request is ended separately.
        Runnable release = () -> {
            synchronized (TransferEngine.class) {
                if (released.compareAndSet(false, true)) busy = false;
            }
        };
        final String[] accountKey = {""};
        lastAccountKey = "";
        try {
            int slot = p.optInt("sim", 0);
            Reply reply = (text, failed) -> {
                // Uses the two-argument ReplyParser.status; only 0 counts as rejected, and any
                // other value stores a balance.
                boolean rejected = !failed
                        && ReplyParser.status(text, db.setting("failure_terms", ""))
                        == 0;
                if (!failed && !rejected) {
                    try {
                        // MTN replies may carry both wallets; other replies carry one balance.
                        BigDecimal[] wallets = ReplyParser.mtnWallets(text);
                        if (wallets != null && in(DataStore.MTN, p.optLong("id")))
                            db.completeWallets(request, p.optLong("id"), wallets[0], wallets[1]);
                        else db.completeQuery(request, p.optLong("id"),
                                ReplyParser.balance(text));
                    } catch (Throwable e) {
                        // If storing the balance throws, the request is still ended and busy
                        // released before the error propagates.
                        if (requestEnded.compareAndSet(false, true)) db.endNetworkRequest(request);
                        release.run();
                        throw e;
                    }
                }
                if (requestEnded.compareAndSet(false, true)) db.endNetworkRequest(request);
                release.run();
                // Failures go through resultMessage, rejections get QUERY_ERROR_PREFIX with help
                // for wrong-input text and ASK_AGAIN when a remembered account was forgotten, and
                // accepted replies pass on the raw text.
                if (failed) out.done(0, resultMessage(text, true, -1));
                else out.done(0, rejected ? QUERY_ERROR_PREFIX
                        + (ReplyParser.wrongInput(text) ? WRONG_INPUT_HELP + " (" + text + ")" : text)
                        + (forgetAccount(a, accountKey[0], text) ? ASK_AGAIN : "")
                        : text);
            };
            sendOnce(a, slot, code, true, "", reply);
            accountKey[0] = lastAccountKey;
            Handler h = new Handler(Looper.getMainLooper());
            // busy is cleared after SETTLE_MS even without a reply, while the network request
            // stays open until the reply or sendOnce's timeout ends it.
            h.postDelayed(release, SETTLE_MS);
        } catch (RuntimeException ex) {
            if (requestEnded.compareAndSet(false, true)) db.endNetworkRequest(request);
            release.run();
            throw ex;
        }
    }

    /**
     * The balance a reply reports for this service; an MTN two-wallet reply
     * gives the second wallet to bills services and the first to the rest.
     */
    static BigDecimal balanceFor(JSONObject profile, String text) {
        BigDecimal[] wallets = ReplyParser.mtnWallets(text);
        if (wallets != null && in(DataStore.MTN, profile.optLong("id")))
            return "bills".equals(MainActivity.kindOf(profile)) ? wallets[1] : wallets[0];
        return ReplyParser.balance(text);
    }

    /**
     * Registers a flight, passes the request kind and number to the transport through static
     * fields, sends, and arms a 180000 ms timeout. The once wrapper lets only the first of the
     * transport's answer, the dialer fallback or this timeout reach target, and removes the flight
     * at that moment.
     */
    private static void sendOnce(Activity a, int slot, String code, boolean q, String phone,
                                 Reply target) {
        AtomicBoolean done = new AtomicBoolean();
        Handler h = new Handler(Looper.getMainLooper());
        // flight[0] is 1 for a query and 0 for a transfer and flight[1] is the send time, the
        // layout queryInFlight and transferInFlight read.
        final long[] flight = {q ? 1 : 0, SystemClock.elapsedRealtime()};
        synchronized (TransferEngine.class) { flights.add(flight); }
        Reply once = (text, failed) -> {
            if (done.compareAndSet(false, true)) { synchronized (TransferEngine.class) { flights.remove(flight); } target.done(text, failed); }
        };
        synchronized (TransferEngine.class) { sendingQuery = q; sendingPhone = phone == null ? "" : phone; }
        try { transport.send(a, slot, code, once); }
        catch (RuntimeException ex) {
            // A send that throws never gets a reply, so its flight is removed here and the timeout
            // below is never armed.
            synchronized (TransferEngine.class) { flights.remove(flight); }
            throw ex;
        }
        finally {
            // Reset in finally so a later transport call does not see this request's kind or
            // number.
            synchronized (TransferEngine.class) { sendingQuery = false; sendingPhone = ""; }
        }
        // Give up waiting for a reply after 3 minutes
        long replyTimeoutMs = 180000L;
        // queryInterrupted recognises RESPONSE_TIMEOUT, so in execute this timeout is dropped by
        // the late-reply branch once the record is complete.
        h.postDelayed(() -> once.done(RESPONSE_TIMEOUT, true), replyTimeoutMs);
    }

    /**
     * Sends through the platform: a direct sendUssdRequest on API 26+ when the phone-dialog
     * setting is off, otherwise an ACTION_CALL intent with a tel URI, slot extras and, on API 23+,
     * the chosen phone account. Dialer answers arrive later through acceptManual.
     */
    private static final class AndroidTransport implements Transport {
        @Override public void send(Activity a, int slot, String ussd, Reply reply) {
            // Local copies taken under the lock, because sendOnce resets the statics as soon as
            // send returns.
            boolean sendingQuery;
            String sendingPhone;
            synchronized (TransferEngine.class) {
                sendingQuery = TransferEngine.sendingQuery;
                sendingPhone = TransferEngine.sendingPhone;
            }
            if (!a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                throw new IllegalStateException("هذا الجهاز لا يحتوي على خدمة اتصال");
            // A negative slot is rejected before any telephony lookup.
            if (slot < 0) throw simMissing(slot);
            SubscriptionInfo sim = null;
            if (Build.VERSION.SDK_INT >= 22) {
                SubscriptionManager sm = (SubscriptionManager) a.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                sim = sm.getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (sim == null) throw simMissing(slot);
            }
            // head describes the device and SIM; it starts lastRoute, which rememberRoute later
            // keeps per record.
            String who = sim == null ? null : SimFingerprint.carrier(sim);
            String head = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                    + ") " + Build.MODEL + " | SIM " + (slot + 1) + " "
                    + (who == null ? "?" : who);
            // The direct path never adds a waiting entry, so phone dialog texts are not matched to
            // it. sim is non-null here because API 26+ also passed the slot check above.
            if (Build.VERSION.SDK_INT >= 26 && !phoneDialog(DataStore.get(a))) {
                // Direct USSD request on the slot's subscription, without the dialer.
                lastRoute = head + " | direct";
                ((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE))
                        .createForSubscriptionId(sim.getSubscriptionId())
                        .sendUssdRequest(ussd, new TelephonyManager.UssdResponseCallback() {
                            @Override public void onReceiveUssdResponse(TelephonyManager m, String request, CharSequence response) {
                                reply.done(String.valueOf(response), false);
                            }
                            @Override public void onReceiveUssdResponseFailed(TelephonyManager m, String request, int errorCode) {
                                // The error code is put in the text and failed is true, so execute
                                // records status -1 and query shows a network error.
                                reply.done("تعذر الحصول على رد الشبكة (" + errorCode + "). راجع السجل ورد الشركة قبل إعادة المحاولة.", true);
                            }
                        }, new Handler(Looper.getMainLooper()));
                // The direct path ends here; its answer comes through the callback, not through
                // waiting.
                return;
            }
            // Uri.fromParts encodes characters such as '#' that would otherwise start a URI
            // fragment.
            Intent call = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", ussd, null));
            // Vendor extras that select the SIM slot in various dialers.
            String[] keys = {"extra_asus_dial_use_dualsim",
                    "com.android.phone.extra.slot", "slot", "simslot", "sim_slot",
                    "subscription", "Subscription", "phone",
                    "com.android.phone.DialingMode", "simSlot", "slot_id", "simId",
                    "simnum", "phone_type", "slotId", "slotIdx"};
            // Each vendor key receives the same slot number.
            for (String k : keys) call.putExtra(k, slot);
            call.putExtra("com.android.phone.force.slot", true);
            call.putExtra("Cdma_Supp", true);
            // This route text stays only below API 23, where no phone account is attached.
            lastRoute = head + " | dialer | no account (old Android)";
            if (Build.VERSION.SDK_INT >= 23) {
                Route account = accountFor(a, slot);
                // No accounts means the slot cannot place calls; accounts with none chosen make
                // accountError ask the user to pick one.
                if (account == null || account.accounts.isEmpty()) throw noCallAccount();
                if (account.account == null) throw accountError(account, slot);
                String accountCarrier = accountCarrier(a, account.telecom, account.account);
                lastRoute = head + " | dialer | account " + (account.accounts.indexOf(account.account) + 1)
                        + "/" + account.accounts.size() + " " + (accountCarrier == null ? "?" : accountCarrier)
                        + " by " + account.rule;
                // Only a remembered choice can be forgotten after a wrong-input reply.
                lastAccountKey = "remembered".equals(account.rule) ? account.key : "";
                // The handle makes telecom place the call from the chosen SIM account.
                call.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account.account);
            }
            launchPhone(a, call, reply, sendingQuery, sendingPhone);
        }

        /**
         * Queues a Pending before starting the dialer so acceptManual can match the dialog text,
         * and arms a 180000 ms fallback that reports NO_AUTOMATIC_REPLY if the entry is still
         * queued.
         */
        private void launchPhone(Activity a, Intent call, Reply reply, boolean q, String phone) {
            Pending pending = new Pending(reply, q, phone);
            List<Pending> stale = new ArrayList<>();
            synchronized (TransferEngine.class) {
                // A new query evicts queries that waited STALE_QUERY_MS or longer, so only fresh
                // queries remain to receive dialog text; transfers are left in place.
                if (q) stale = staleQueries(waiting, SystemClock.elapsedRealtime());
                waiting.add(pending);
            }
            // Evicted entries are answered outside the lock, each with NO_AUTOMATIC_REPLY as a
            // failure.
            for (Pending popup : stale) try {
                popup.reply.done(NO_AUTOMATIC_REPLY, true);
            } catch (RuntimeException ex) { /* keep the phone opening */ }
            try {
                a.startActivity(call);
            } catch (RuntimeException ex) {
                // A launch that throws leaves no entry behind to capture a later dialog.
                synchronized (TransferEngine.class) { waiting.remove(pending); }
                throw ex;
            }
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                boolean stillWaiting;
                // remove returns false when acceptManual already took the entry, so a matched
                // reply is not followed by this fallback.
                synchronized (TransferEngine.class) { stillWaiting = waiting.remove(pending); }
                if (stillWaiting) reply.done(NO_AUTOMATIC_REPLY, true);
            }, 180000L);
        }
    }

    /**
     * Hands a phone dialog's text to a waiting request. Accepted only from the
     * phone process's AlertDialog, with non-empty text that is not a progress
     * message, while an active license and a waiting request exist.
     */
    static boolean acceptManual(String processName, String screenName, String text) {
        Pending matched;
        synchronized (TransferEngine.class) {
            long now = SystemClock.elapsedRealtime();
            // Expired entries are pruned on every call, before any other check.
            for (Iterator<Pending> it = waiting.iterator(); it.hasNext();) if (now >= it.next().deadline) it.remove();
            if (waiting.isEmpty() || !LicenseManager.isActive()) return false;
            if (!"com.android.phone".equals(processName)
                    || !"android.app.AlertDialog".equals(screenName) || text.trim().isEmpty()
                    || ReplyParser.progress(text)) return false;
            // Matching and removal share one lock, so two dialogs cannot claim the same entry.
            matched = route(waiting, text);
            if (matched == null) return false;
            waiting.remove(matched);
        }
        // The reply runs outside the lock.
        matched.reply.done(text, false);
        return true;
    }

    /**
     * Picks the waiting request a dialog text belongs to: a transfer naming
     * the reply's phone, a query for balance replies, the oldest transfer, or
     * the newest fresh query for text that is neither a balance nor a transfer reply.
     */
    static Pending route(List<Pending> waiting, String text) {
        if (waiting.isEmpty()) return null;
        List<String> numbers = ReplyParser.phones(text);
        for (Pending p : waiting) {
            // A transfer whose number appears in the text is matched first.
            if (!p.query && !p.phone.isEmpty() && numbers.contains(p.phone)) return p;
        }
        boolean balanceText = ReplyParser.isBalanceReply(text);
        // A balance reply goes to the oldest waiting query, since entries are appended in launch
        // order.
        if (balanceText) for (Pending p : waiting) if (p.query) return p;
        // Otherwise the oldest transfer takes the text, so a query receives non-balance text only
        // when no transfer waits.
        for (Pending p : waiting) if (!p.query) return p;
        long now = SystemClock.elapsedRealtime();
        if (!balanceText && !ReplyParser.transferWords(text)) {
            // Scanning from the end finds the newest query younger than STALE_QUERY_MS; for
            // example queries aged 70000 ms and 5000 ms give the second.
            for (int i = waiting.size() - 1; i >= 0; i--) {
                Pending p = waiting.get(i);
                if (p.query && now - p.started < STALE_QUERY_MS) return p;
            }
        }
        return null;
    }

    /** Removes and returns the queries that waited STALE_QUERY_MS or longer. */
    static List<Pending> staleQueries(List<Pending> pending, long now) {
        // Transfers are never removed; matches are removed in place through the iterator, so the
        // caller must hold the class lock, as launchPhone does.
        List<Pending> expired = new ArrayList<>();
        for (Iterator<Pending> it = pending.iterator(); it.hasNext();) {
            Pending candidate = it.next();
            if (candidate.query && now - candidate.started >= STALE_QUERY_MS) {
                expired.add(candidate);
                it.remove();
            }
        }
        return expired;
    }
}
