/*
 * Compares dotted numeric version strings part by part, treating missing parts as zero; null or
 * non-numeric input counts as not newer.
 */
package com.syvivio.app;

public final class Versions {
    public static boolean newer(String published, String installed) {
        if (published == null || installed == null
                || !published.matches("[0-9]+(\\.[0-9]+)*")
                || !installed.matches("[0-9]+(\\.[0-9]+)*")) return false;
        String[] left = published.split("\\.");
        String[] right = installed.split("\\.");
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            String a = index < left.length ? left[index].replaceFirst("^0+(?!$)", "") : "0";
            String b = index < right.length ? right[index].replaceFirst("^0+(?!$)", "") : "0";
            // With leading zeros stripped, more digits means larger: 10 beats 9 without parsing.
            if (a.length() != b.length()) return a.length() > b.length();
            int compare = a.compareTo(b);
            if (compare != 0) return compare > 0;
        }
        return false;
    }
}
