/*
 * Classifies carrier reply text as success, failure or still awaiting, and extracts balances and
 * Syrian mobile numbers from it. status joins a keyword verdict from carrierStatus with an MTN
 * receipt matcher that can raise an undecided reply to success. The four-argument overload also
 * requires the receipt's amount and number to equal the expected ones. Before any amount or number
 * is extracted, normalize turns Arabic-Indic digits into ASCII and Arabic separators into ',' and
 * '.'. Every pattern is a static constant except the per-call pattern in amountAfter.
 */
package com.syvivio.app;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses MTN/Syriatel replies: status, balances and phone numbers. */
public final class ReplyParser {
    private ReplyParser() {}

    // Direct carrier declines in Arabic and English.
    private static final Pattern REFUSAL = Pattern.compile(
        "لا\\s*يستطيع\\s+الاستمرار\\s+(?:بالعملية|في\\s+العملية)"
        + "|تم\\s+رفض\\s+(?:العملية|الطلب|التحويل|طلبك)"
        + "|لم\\s+تنجح\\s+(?:العملية|الحوالة)"
        + "|(?:العملية|الحوالة|الطلب)\\s+مرفوض"
        + "|\\b(?:transaction|transfer|operation|request)\\s+(?:(?:was|is|has been)\\s+)?(?:declined|rejected|denied)\\b"
        + "|\\bnot\\s+successful(?:ly)?\\b");
    /**
     * Removes tatweel, harakat and superscript alef before refusal matching, so vowelled spellings
     * still match the bare patterns.
     */
    private static final Pattern ARABIC_MARKS = Pattern.compile("[\\u0640\\u064B-\\u065F\\u0670]");
    /**
     * Bidirectional control characters are removed so they cannot split tokens that the receipt
     * pattern expects to be next to each other.
     */
    private static final Pattern DIRECTION_MARKS =
        Pattern.compile("[\\u061C\\u200E\\u200F\\u2066-\\u2069]");
    /**
     * Accepts either comma groups of exactly three digits ("1,250") or a plain run of digits, each
     * with an optional fraction, all captured as one group.
     */
    private static final String QUANTITY = "((?:[0-9]{1,3}(?:,[0-9]{3})+|[0-9]+)(?:\\.[0-9]+)?)";
    /**
     * Group 1 is the nine digits starting with 9, without any 00963, +963, 963 or 0 prefix. The
     * lookarounds stop a match inside a longer run of digits.
     */
    private static final Pattern SYRIAN_MOBILE = Pattern.compile("(?<![0-9])(?:00963|\\+963|963|0)?(9[0-9]{8})(?![0-9])");
    private static final String WALLET = "(?:prepaid\\s+)?NSYP";
    /**
     * The amount comes before or after the wallet word, followed by a fixed English phrase, the
     * number, an optional period and an optional confirmation line. QUANTITY is captured as group
     * 1 or group 2, and the phone number as group 3.
     */
    private static final Pattern MTN_TRANSFER = Pattern.compile(
        "(?<![0-9.,])(?:" + QUANTITY + "\\s+" + WALLET
            + "|" + WALLET + "\\s+" + QUANTITY + ")\\s+was\\s+transferred\\s+to\\s+the\\s+number"
            + "(?:\\s*:\\s*|\\s+)" + SYRIAN_MOBILE.pattern() + "\\.?"
            + "(?:[ \\t]*[\\r\\n]+[ \\t]*(?:OK|موافق))?", Pattern.CASE_INSENSITIVE);
    // Leading MTN title lines, optionally numbered, that precede the receipt body.
    private static final Pattern MTN_TITLE = Pattern.compile(
        "^(?:[ \\t]*(?:\\(\\d+\\)[ \\t]*)?MTN(?:[ \\t]*\\(\\d+\\))?[ \\t]*[\\r\\n]+)+",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern WRONG_INPUT =
        Pattern.compile("\\b(?:wrong|invalid)\\s+input\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern PROGRESS =
        Pattern.compile("ussd\\s+code\\s+running|جار[يٍ]?\\s+تشغيل|قيد\\s+التشغيل", Pattern.CASE_INSENSITIVE);

    // Status codes: -1 awaiting, 0 failed, 1 success.
    public static int status(String text, String extraFailures) {
        int carrierStatus = carrierStatus(text, extraFailures);
        // A failure verdict (0) is never overridden. Only an undecided reply (-1) that parses as
        // an MTN receipt becomes 1.
        return carrierStatus == -1 && mtnReceipt(text) != null
            ? 1 : carrierStatus;
    }

    static int status(String text, String extraFailures, String quantityText, String phoneText) {
        int carrierStatus = carrierStatus(text, extraFailures);
        return carrierStatus == -1
            && matchesMtnReceipt(text, quantityText, phoneText)
                ? 1 : carrierStatus;
    }

    /**
     * Holds the receipt amount and the nine-digit subscriber number without any prefix.
     */
    private static final class MtnReceipt {
        final BigDecimal quantity;
        final String subscriber;

        MtnReceipt(BigDecimal quantity, String subscriber) {
            this.quantity = quantity;
            this.subscriber = subscriber;
        }
    }

    private static MtnReceipt mtnReceipt(String text) {
        String clean = DIRECTION_MARKS.matcher(normalize(text)).replaceAll("")
            .replace('\u00A0', ' ').replace('\u202F', ' ').trim();
        // MTN_TITLE repeats with +, so a single replaceFirst removes every leading title line.
        clean = MTN_TITLE.matcher(clean).replaceFirst("");
        Matcher match = MTN_TRANSFER.matcher(clean);
        // matches() requires the whole cleaned text to be the receipt, so any extra text makes it
        // unrecognized.
        if (!match.matches()) return null;
        // Group 1 holds the amount when it comes before the wallet word, and group 2 when it comes
        // after.
        String value = match.group(match.group(1) == null ? 2 : 1);
        BigDecimal amount = amount(value);
        return amount == null || amount.signum() <= 0
            ? null : new MtnReceipt(amount, match.group(3));
    }

    static boolean matchesMtnReceipt(String text, String quantityText,
                                     String phoneText) {
        MtnReceipt receipt = mtnReceipt(text);
        if (receipt == null || quantityText == null) return false;
        BigDecimal expectedQuantity;
        try {
            expectedQuantity = Numbers.positive(quantityText);
        } catch (IllegalArgumentException invalidQuantity) {
            return false;
        }
        Matcher subscriber =
            SYRIAN_MOBILE.matcher(Numbers.phone(phoneText));
        // compareTo ignores scale, so an expected "500" equals a parsed 500.00. Only the
        // nine-digit parts are compared, so "0944123456" and "+963944123456" match the same
        // receipt.
        return expectedQuantity.compareTo(receipt.quantity) == 0 && subscriber.matches()
            && receipt.subscriber.equals(subscriber.group(1));
    }

    static boolean wrongInput(String text) {
        return text != null && WRONG_INPUT.matcher(text).find();
    }

    static boolean progress(String text) {
        return text != null && PROGRESS.matcher(text).find();
    }

    private static int carrierStatus(String text, String extraFailures) {
        String raw = text == null ? "" : text.toLowerCase(Locale.ROOT);
        // Joins the run-together spelling so that the spaced failure phrase in the list also
        // matches it.
        String cleanRaw = raw.replace("لايوجد", "لا يوجد");
        // NFKD splits composed letters so their marks become separate characters that ARABIC_MARKS
        // can remove.
        String decomposed = Normalizer.normalize(cleanRaw, Normalizer.Form.NFKD);
        String lexicalText = ARABIC_MARKS.matcher(decomposed).replaceAll("");
        if (REFUSAL.matcher(lexicalText).find()) return 0;
        if (wrongInput(cleanRaw)) return 0;
        // Failure phrases are checked before success phrases, so "unsuccessful" gives 0 even
        // though it contains "successful". extraFailures adds one phrase per line, and blank lines
        // are skipped.
        for (String failure : ("فشل\nغير كاف\nلا يوجد رصيد\nغير صحيح\nلا يمكن\nلم تتم\nلم يتم\nخطأ\nخاطئ\n"
                + "unsuccessful\nfailed\nerror\ninsufficient\ninvalid\n" + extraFailures).split("\\n")) {
            if (!failure.trim().isEmpty() && cleanRaw.contains(failure.trim().toLowerCase(Locale.ROOT)))
                return 0;
        }
        // This runs before the success list because "completed" is a success word that both of
        // these phrases contain.
        if (cleanRaw.contains("not yet completed") || cleanRaw.contains("not completed"))
            return -1;
        for (String success : ("تم تحويل\nتم التحويل\nتم تعبئة المشترك\nتمت تعبئة المشترك\nبنجاح\nتمت العملية\n"
                + "تم الدفع\nsuccessful\nsuccessfully\ncompleted").split("\\n")) {
            if (cleanRaw.contains(success)) return 1;
        }
        return -1;
    }

    static String normalize(String text) {
        String value = text == null ? "" : text;
        for (char c = 0x0660; c <= 0x0669; c++) value = value.replace(c, (char) ('0' + c - 0x0660));
        for (char c = 0x06F0; c <= 0x06F9; c++) value = value.replace(c, (char) ('0' + c - 0x06F0));
        // U+066C becomes ',' and U+066B becomes '.', so amount can then decide whether the comma
        // groups thousands or marks decimals.
        return value.replace('\u066C', ',').replace('\u066B', '.');
    }

    static BigDecimal amount(String value) {
        // Trailing commas go first; then three-digit comma groups are thousands, "1,250," is 1250,
        // and otherwise a comma is a decimal point, "12,5" is 12.5. Unparsable text gives null.
        String trimmed = value.replaceAll(",+$", "");
        String clean = trimmed.matches("[0-9]{1,3}(,[0-9]{3})+(\\.[0-9]+)?")
            ? trimmed.replace(",", "") : trimmed.replace(',', '.');
        try { return new BigDecimal(clean); } catch (NumberFormatException ignored) { return null; }
    }

    private static BigDecimal amountAfter(String label, String normalized) {
        // The number may follow the label by up to 30 non-digits. It is rejected when the listed
        // word stems follow it. Possessive quantifiers stop backtracking to a shorter prefix such
        // as "1" out of "12", which would slip past that lookahead. find() keeps searching later
        // positions if an earlier candidate fails.
        Matcher hit = Pattern.compile("(?:" + label + ")[^0-9]{0,30}"
            + "([0-9][0-9,]*+(?:\\.[0-9]++)?+)(?!\\s*(?:محاول|عملي|مرة|مرات|يوم|أيام|ساع|دقيق|رسال|رسائل))",
            Pattern.CASE_INSENSITIVE).matcher(normalized);
        return hit.find() ? amount(hit.group(1)) : null;
    }

    /** Extracts the balance amount from a carrier reply, or null if none is found. */
    public static BigDecimal balance(String text) {
        // Among these labels, the match starting earliest in the text decides which number is
        // returned.
        return amountAfter("رصيدك|الرصيد|رصيد|مسبق الدفع|سبق الدفع|prepaid\\s*:|في حسابك"
            + "|باقي لديك|المتبقي لديك|balance", normalize(text));
    }

    /** Returns MTN prepaid and postpaid balances, or null if neither is present. */
    public static BigDecimal[] mtnWallets(String text) {
        // Either element of the returned pair may be null when only one wallet appears.
        String normalized = normalize(text);
        // The optional leading letter lets both spellings of the prepaid label match.
        BigDecimal prepaid = amountAfter("م?سبق الدفع|prepaid\\s*:", normalized);
        BigDecimal postpaid = amountAfter("لاحق الدفع|postpaid\\s*:", normalized);
        return prepaid == null && postpaid == null
            ? null : new BigDecimal[] {prepaid, postpaid};
    }

    /** Extracts Syrian mobile numbers from a carrier reply as local 09 numbers. */
    public static List<String> phones(String text) {
        // Keeps the first-seen order and skips duplicates. It returns an empty list when no number
        // is found.
        List<String> values = new ArrayList<>();
        Matcher phone = SYRIAN_MOBILE.matcher(normalize(text));
        while (phone.find()) {
            String local = "0" + phone.group(1);
            if (!values.contains(local)) values.add(local);
        }
        return values;
    }

    private static final Pattern TRANSFER_WORDS = Pattern.compile(
        "تم تحويل|تم التحويل|تمت عملية التحويل|تعبئة|تم الدفع|تم تسديد|transferred|transfer",
        Pattern.CASE_INSENSITIVE);

    static boolean transferWords(String text) {
        return TRANSFER_WORDS.matcher(text == null ? "" : text).find();
    }

    public static boolean isBalanceReply(String text) {
        // A reply that mentions a balance but also contains any transfer word counts as a
        // transfer, not as a plain balance reply.
        return (balance(text) != null || mtnWallets(text) != null)
            && !TRANSFER_WORDS.matcher(text == null ? "" : text).find();
    }
}
