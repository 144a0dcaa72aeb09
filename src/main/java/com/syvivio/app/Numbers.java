/*
 * Turns numbers typed or spoken by users into plain ASCII digit strings, local phone numbers and
 * checked BigDecimal amounts. Arabic-Indic (U+0660–0669) and Extended Arabic-Indic (U+06F0–06F9)
 * digits become '0'–'9'. latin is the shared first step for phone, decimal, positive and
 * nonnegative. spoken uses its own pass that keeps spaces, because its word matching needs word
 * boundaries. Invalid amounts raise IllegalArgumentException with a message meant for the user.
 */
package com.syvivio.app;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Converts Arabic/Persian numerals typed on any keyboard to exact Latin numerals. */
public final class Numbers {
    private Numbers() {}

    /**
     * Trims the value, maps the digits, turns U+066B into '.', and drops commas, U+066C and all
     * whitespace, so "١,٢٥٠ " becomes "1250". The value must be non-null because trim is called on
     * it.
     */
    public static String latin(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.trim().toCharArray()) {
            if (c >= 0x0660 && c <= 0x0669) c = (char) ('0' + c - 0x0660);
            if (c >= 0x06F0 && c <= 0x06F9) c = (char) ('0' + c - 0x06F0);
            if (c == 0x066B) c = '.';                       // Arabic decimal separator
            if (c == ',' || c == 0x066C) continue;          // thousands separators are not part of amounts
            if (!Character.isWhitespace(c)) out.append(c);
        }
        return out.toString();
    }

    /**
     * Null becomes "". The regex also removes U+00A0, which Character.isWhitespace does not treat
     * as whitespace. International forms are then rewritten to the local 0-prefixed form:
     * "+963944123456" keeps substring(4) and becomes "0944123456", "963944123456" (12 characters)
     * becomes "0944123456", and a 9-digit "944123456" gains a leading 0. Anything else is returned
     * unchanged.
     */
    public static String phone(String value) {
        String result = latin(value == null ? "" : value).replaceAll("[\\s\\u00A0()\\-]", "");
        if (result.startsWith("+9639")) result = "0" + result.substring(4);
        else if (result.startsWith("009639")) result = "0" + result.substring(5);
        else if (result.length() == 12 && result.startsWith("9639")) result = "0" + result.substring(3);
        else if (result.length() == 9 && result.startsWith("9")) result = "0" + result;
        return result;
    }

    /** Converts spoken Arabic phone digits captured by voice input into an exact number. */
    public static String spoken(String value) {
        String[][] words = new String[][] {
            {"صفر","0"},{"زيرو","0"},{"واحد","1"},{"واحدة","1"},{"اثنين","2"},{"اثنان","2"},{"إثنين","2"},{"اتنين","2"},{"تنين","2"},
            {"ثلاثة","3"},{"ثلاث","3"},{"تلاتة","3"},{"تلاته","3"},{"تلات","3"},{"أربعة","4"},{"اربعة","4"},{"اربعه","4"},{"أربع","4"},{"اربع","4"},
            {"خمسة","5"},{"خمسه","5"},{"خمس","5"},{"ستة","6"},{"سته","6"},{"ست","6"},{"سبعة","7"},{"سبعه","7"},{"سبع","7"},
            {"ثمانية","8"},{"ثماني","8"},{"تمانية","8"},{"تمانيه","8"},{"تمان","8"},{"تسعة","9"},{"تسعه","9"},{"تسع","9"}
        };
        // Each word needs a space on both sides to match. latinKeepSpaces doubles the gaps, so
        // after " خمسة " is replaced the next word still has its own leading space. " خمسة  ستة "
        // therefore ends as "56". With single gaps, the second word would lose its boundary and
        // would not be replaced.
        String output = " " + latinKeepSpaces(value) + " ";
        for (String[] word : words) {
            output = output.replace(" " + word[0] + " ", " " + word[1] + " ");
            // Also matches each table word with the letter و attached to its front.
            output = output.replace(" و" + word[0] + " ", " " + word[1] + " ");
        }
        // Words not found in the table are removed, and digits already in the text are kept.
        return output.replaceAll("[^0-9]", "");
    }

    /**
     * Null becomes "". Marks in U+064B–065F are dropped, each whitespace character becomes a
     * single space, and the trimmed result has every space doubled for the boundary matching in
     * spoken.
     */
    private static String latinKeepSpaces(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : (value == null ? "" : value).toCharArray()) {
            if (c >= 0x0660 && c <= 0x0669) c = (char) ('0' + c - 0x0660);
            if (c >= 0x06F0 && c <= 0x06F9) c = (char) ('0' + c - 0x06F0);
            if (c >= 0x064B && c <= 0x065F) continue; // Arabic diacritics are not numerals
            out.append(Character.isWhitespace(c) ? ' ' : c);
        }
        return out.toString().trim().replace(" ", "  ");
    }

    public static BigDecimal decimal(String value) {
        String normalized = latin(value);
        // Allows an optional minus sign, then digits, then an optional fraction with at least one
        // digit. So "5.", ".5" and "+5" are rejected.
        if (!normalized.matches("-?[0-9]+(\\.[0-9]+)?")) {
            throw new IllegalArgumentException("أدخل رقماً صحيحاً");
        }
        return new BigDecimal(normalized);
    }

    public static BigDecimal positive(String value) {
        BigDecimal amount = decimal(value);
        // Scale counts the digits as written, so "0.0000001" (scale 7) is rejected while "1.500"
        // (precision 4, scale 3) passes.
        if (amount.signum() <= 0 || amount.precision() > 18 || amount.scale() > 6) {
            throw new IllegalArgumentException("أدخل مبلغاً موجباً ضمن الحدود المسموحة");
        }
        return amount;
    }

    public static BigDecimal nonnegative(String value) {
        BigDecimal amount = decimal(value);
        // The same limits as positive, except that zero is accepted.
        if (amount.signum() < 0 || amount.precision() > 18 || amount.scale() > 6) {
            throw new IllegalArgumentException("أدخل مبلغاً غير سالب ضمن الحدود المسموحة");
        }
        return amount;
    }

    /**
     * "1500.00" strips to 1.5E+3, which toPlainString prints as "1500".
     */
    public static String text(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }
    /**
     * BigDecimal.valueOf goes through Double.toString, so 0.1 gives "0.1" and not the long binary
     * expansion.
     */
    public static String text(double value) { return text(BigDecimal.valueOf(value)); }
    public static BigDecimal round(BigDecimal value) {
        // HALF_UP to two places, so 2.345 becomes 2.35.
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
