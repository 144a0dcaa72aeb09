/*
 * Turns an amount into a list of denomination values to pay, largest first, in one of two modes.
 * Each mode cleans the denominations, rejects amounts above MAX_AMOUNT, and fills a
 * fewest-payments table for every total up to a bound. It then picks a target total and walks the
 * table back into payments. Quantity mode caps payments by an amount-based limit and takes only
 * totals at or above the amount; price mode caps at six and scores totals around the amount
 * through choose.
 */
package com.syvivio.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// Splits an amount into a combination of the available denominations.
final class Splitter {
    /**
     * The tables grow with the amount, so this cap also limits that part of their size.
     */
    final static int MAX_AMOUNT = 3_000_000;

    private Splitter() {
    }

    /**
     * Drops null, zero, negative and repeated values and sorts the rest largest first; a null list
     * gives an empty result, which both modes return as no split.
     */
    private static List<Integer> distinctDescending(List<Integer> denominations) {
        List<Integer> ranked = new ArrayList<>();
        if (denominations == null) return ranked;
        for (Integer value : denominations) {
            if (value != null && value > 0 && !ranked.contains(value)) ranked.add(value);
        }
        Collections.sort(ranked, Collections.reverseOrder());
        return ranked;
    }

    private static void check(int amount) {
        if (amount > MAX_AMOUNT) throw new IllegalArgumentException(
                "المبلغ كبير على التقسيم؛ قسّمه يدوياً على أكثر من دفعة");
    }

    // Quantity mode: fewest payments reaching at least the amount; an exact
    // total is preferred, otherwise the smallest overshoot.
    static List<Integer> byQuantity(int amount, List<Integer> denominations) {
        List<Integer> ranked = distinctDescending(denominations);
        List<Integer> out = new ArrayList<>();
        if (ranked.isEmpty() || amount <= 0) return out;
        check(amount);
        // Payment cap is six below 300,000; otherwise it is the payments the largest denomination
        // alone needs, plus three, never under six. Example: 400,000 with largest 50,000 gives 8 +
        // 3 = 11.
        int smsLimit = amount >= 300_000
                ? Math.max(6, (amount + ranked.get(0) - 1) / ranked.get(0) + 3) : 6;
        int upperLimit = Math.max(ranked.get(0), 500) + amount;
        // count holds the fewest payments reaching each total, -1 when unreachable; choice holds
        // the last denomination used, so subtracting choices leads back to zero.
        int[] count = new int[upperLimit + 1];
        int[] choice = new int[upperLimit + 1];
        Arrays.fill(count, -1);
        Arrays.fill(choice, -1);
        count[0] = 0;
        for (int value = 1; value <= upperLimit; value++) {
            // Unbounded coin change; on equal counts the earlier, larger denomination stays
            // because the test is strict.
            for (int denomination : ranked) {
                if (denomination <= value && count[value - denomination] != -1
                        && (count[value] == -1 || count[value - denomination] + 1 < count[value])) {
                    count[value] = count[value - denomination] + 1;
                    choice[value] = denomination;
                }
            }
        }
        // Totals needing more than smsLimit payments are skipped; if none remains, best stays -1
        // and the list comes back empty.
        int best = -1;
        int bestCost = Integer.MAX_VALUE;
        for (int value = amount; value <= upperLimit; value++) {
            if (count[value] != -1 && count[value] <= smsLimit) {
                int cost = count[value] - 1;
                // Exact totals cost the count minus one, overshoots ten times that plus 1,000 plus
                // the overshoot. Example: 700 with [500, 250] has no exact total; 750 costs 1,060,
                // beats 1,000 at 1,310, and gives [500, 250].
                if (value != amount) cost = cost * 10 + 1000 + value - amount;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = value;
                }
            }
        }
        // Stops at zero, whose choice is -1.
        while (best > 0 && choice[best] != -1) {
            out.add(choice[best]);
            best -= choice[best];
        }
        Collections.sort(out, Collections.reverseOrder());
        return out;
    }

    // Price mode: at most six payments, exact total preferred, otherwise a
    // total between 15% under and 20% over the amount.
    static List<Integer> byPrice(int amount, List<Integer> denominations) {
        List<Integer> ranked = distinctDescending(denominations);
        List<Integer> out = new ArrayList<>();
        if (ranked.isEmpty() || amount <= 0) return out;
        check(amount);
        // Integer division rounds both margins down, so lean rounds up and over down. Example:
        // 1,000 gives lean 850 and over 1,200.
        int lean = amount - amount * 15 / 100;
        int over = amount + amount * 20 / 100;
        // Tables reach one largest denomination past the overpay limit.
        int upperLimit = ranked.get(0) + over;
        int[] count = new int[upperLimit + 1];
        int[] choice = new int[upperLimit + 1];
        Arrays.fill(count, -1);
        Arrays.fill(choice, -1);
        count[0] = 0;
        for (int value = 1; value <= upperLimit; value++) {
            for (int denomination : ranked) {
                if (denomination <= value && count[value - denomination] != -1
                        && count[value - denomination] + 1 <= 6
                        && (count[value] == -1 || count[value - denomination] + 1 < count[value])) {
                    count[value] = count[value - denomination] + 1;
                    choice[value] = denomination;
                }
            }
        }
        int best = choose(count, amount, lean, over);
        // choose returns -1 when nothing fits, leaving the list empty.
        if (best > 0 && count[best] != -1) {
            while (best > 0 && choice[best] != -1) {
                out.add(choice[best]);
                best -= choice[best];
            }
        }
        Collections.sort(out, Collections.reverseOrder());
        return out;
    }

    private static boolean ok(int[] count, int value) {
        return count[value] != -1 && count[value] <= 6;
    }

    /**
     * Scores totals in rounds: exact at ten per payment, then underpayments scanned downward so
     * ties keep the closer total, then overpayments only when nothing fits or the best underpay is
     * below floor, then any reachable total.
     */
    private static int choose(int[] count, int amount, int lean, int over) {
        int best = -1;
        int bestCost = Integer.MAX_VALUE;
        if (ok(count, amount)) {
            best = amount;
            bestCost = count[amount] * 10;
        }
        // Underpay round: totals down to 15% below the amount.
        if (best != amount) {
            for (int value = amount - 1; value >= lean; value--) {
                if (ok(count, value)) {
                    int cost = (amount - value) * 10 + 1000 + count[value] * 10;
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = value;
                    }
                }
            }
        }
        int floor = amount - amount * 10 / 100;
        // Example: 1,000 with [400] reaches 800 and 1,200; 800 is under lean 850, so overpay picks
        // 1,200 at 200 × 15 + 2,000 + 30 = 5,030. With [300], 900 is not below floor 900, so it
        // stays.
        if (best == -1 || best < floor) {
            // Overpay round: taken only when nothing was found or the
            // overshoot is smaller than the current shortage.
            for (int value = amount + 1; value <= over; value++) {
                if (ok(count, value)) {
                    int overage = value - amount;
                    int cost = overage * 15 + 2000 + count[value] * 10;
                    if ((best == -1 || best == amount || overage < amount - best) && cost < bestCost) {
                        bestCost = cost;
                        best = value;
                    }
                }
            }
        }
        if (best == -1) {
            // Last resort: the reachable total closest to the amount.
            for (int value = 1; value <= Math.min(amount * 2, count.length - 1); value++) {
                if (ok(count, value)) {
                    int deficit = Math.abs(value - amount);
                    int cost = deficit * 20 + 3000 + count[value] * 10;
                    if (cost < bestCost) {
                        bestCost = cost;
                        best = value;
                    }
                }
            }
        }
        return best;
    }
}
