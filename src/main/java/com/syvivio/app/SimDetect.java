/*
 * Extracts account, bundle and number digit strings from USSD reply texts. A later matching
 * response overwrites an earlier one.
 */
package com.syvivio.app;

import java.util.List;

/** يستخرج الأرقام من ردود ``*150*``. */
public final class SimDetect {
    private SimDetect() {}

    /** يرجع ثلاث خانات مستخرجة من الردود؛ خانة فارغة عند غياب المعلومة. */
    public static String[] parse(List<String> responses) {
        String account = "", bundle = "", number = "";
        for (String raw : responses) {
            if (raw == null) continue;
            String text = Numbers.latin(raw).replaceAll("[\\s\\-()]", "").replace("%23", "#");
            if (!text.contains("*150*")) continue;
            String[] fields = text.split("\\*");
            // "*150*2*123*456#" splits into ["", "150", "2", "123", "456#"], giving bundle "123"
            // and account "456". Other *150* texts without "*1*" take the number from the third
            // field.
            if (text.contains("*150*2*")) {
                if (fields.length >= 5) { bundle = digits(fields[3]); account = digits(fields[4]); }
            } else if (!text.contains("*1*") && fields.length >= 3) {
                number = digits(fields[2]);
            }
        }
        return new String[]{account, bundle, number};
    }

    private static String digits(String value) {
        String only = value.replaceAll("[^0-9]", "");
        // More than 20 digits gives "" rather than a truncated value.
        return only.length() <= 20 ? only : "";
    }
}
