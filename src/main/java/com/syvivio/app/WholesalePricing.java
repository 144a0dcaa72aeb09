/*
 * Converts between a balance and a price for a wholesale transfer to one customer. price() and
 * quantity() first ask rate() for a customer-specific rate. Without one, they fall back to the
 * profile price for fixed-wholesale profiles or the customer price otherwise. With one, Pricing
 * converts using its positive units and cost and an empty list. A rate can exist only for a
 * positive customer id on a fixed-wholesale profile.
 */
package com.syvivio.app;

import java.math.BigDecimal;
import java.util.Collections;

import org.json.JSONObject;

final class WholesalePricing {
    private WholesalePricing() {}

    /**
     * Balance to price. Example: with no rate on a profile that is not fixed-wholesale, this
     * returns db.customerPrice for the customer.
     */
    static BigDecimal price(DataStore db, JSONObject profile, String balance,
            long customer, String code) {
        JSONObject recall = rate(db, profile, customer, code);
        if (!recall.has("units"))
            return fixedWholesale(profile)
                    ? db.price(profile, balance)
                    : db.customerPrice(profile, balance, customer);
        return Pricing.price(Numbers.positive(balance),
                Numbers.positive(recall.optString("units")), Numbers.positive(recall.optString("cost")),
                Collections.emptyList());
    }

    /**
     * The inverse of price(): turns a price into a quantity through the same rate or fallback
     * choice.
     */
    static BigDecimal quantity(DataStore db, JSONObject profile, String price,
            long customer, String code) {
        JSONObject recall = rate(db, profile, customer, code);
        if (!recall.has("units"))
            return fixedWholesale(profile)
                    ? db.quantity(profile, price)
                    : db.customerQuantity(profile, price, customer);
        return Pricing.quantity(Numbers.positive(price),
                Numbers.positive(recall.optString("units")), Numbers.positive(recall.optString("cost")),
                Collections.emptyList());
    }

    /**
     * True only when the profile type is "f" and its value contains "c".
     */
    private static boolean fixedWholesale(JSONObject profile) {
        return "f".equals(profile.optString("type"))
                && profile.optString("value").contains("c");
    }

    // Customer's own rate, else the latest positive transfer for the code.
    private static JSONObject rate(DataStore db, JSONObject profile,
            long customer, String code) {
        // An empty object, lacking "units", tells callers to fall back.
        if (customer <= 0 || !fixedWholesale(profile)) return new JSONObject();
        // The customer must be a visible main row of this profile, not the general-customer name,
        // and not any profile's public id.
        JSONObject defaults = db.one("SELECT sale_qty units,sale_price cost FROM main "
                        + "WHERE id=? AND phonecall=? AND is_show=1 AND name<>'زبون عام' "
                        + "AND NOT EXISTS (SELECT 1 FROM profile WHERE publicid=main.id)",
                Long.toString(customer), profile.optString("id"));
        if (!defaults.has("units")) return new JSONObject();
        // A null or non-positive quantity or price falls through to the event history; the negated
        // comparison also rejects NaN. That history needs a non-blank code.
        if (defaults.isNull("cost") || defaults.isNull("units")
                || !(defaults.optDouble("cost", 0) > 0)
                || !(defaults.optDouble("units", 0) > 0)) {
            if (code == null || code.trim().isEmpty()) return new JSONObject();
            // Takes the newest successful, visible, positive-priced event for this customer and
            // code. Units are the operation's command quantity when non-empty, else the event
            // quantity times the profile's transfer scale.
            return db.one("SELECT COALESCE(NULLIF(o.command_quantity,''), e.qty * ?) units, "
                            + "e.price cost FROM event e LEFT JOIN operation_meta o ON o.event_id=e.id "
                            + "WHERE e.profilename=? AND e.callid=? AND e.code=? "
                            + "AND e.result=1 AND e.is_show=1 AND CAST(e.price AS REAL)>0 "
                            + "AND CAST(COALESCE(NULLIF(o.command_quantity,''),e.qty) AS REAL)>0 "
                            + "ORDER BY e.id DESC LIMIT 1",
                    Numbers.text(TransferDraft.scale(profile)),
                    profile.optString("id"), Long.toString(customer), Numbers.latin(code));
        }
        return defaults;
    }
}
