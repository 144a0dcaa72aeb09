/*
 * Computes a sale price from a quantity, a quantity from a paid amount, and the profit of a sale,
 * all using exact BigDecimal arithmetic. When a non-empty tier list is supplied, price and
 * quantity choose one tier and return its fixed value without scaling. Otherwise they scale the
 * base price linearly per pricing unit and round to a whole number. Band parses tier strings
 * through Numbers, so a tier quantity must be positive while a tier price can be any decimal.
 */
package com.syvivio.app;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/** Exact price engine. Base price is per quantity unit; optional quantity-scale tiers are respected. */
public final class Pricing {
    private Pricing() {}

    public static final class Band {
        public final BigDecimal quantity;
        public final BigDecimal price;
        public Band(String quantity, String price) {
            this.quantity = Numbers.positive(quantity);
            this.price = Numbers.decimal(price);
        }
    }

    /**
     * The tier chosen is the one with the largest quantity not above the request. With tiers
     * 100→500 and 500→2000, quantity 300 returns 500. If every tier is above the request, the
     * smallest tier is used, so 50 also returns 500. When two tiers have the same quantity, the
     * first one listed wins.
     */
    public static BigDecimal price(BigDecimal quantity, BigDecimal unit, BigDecimal basePrice,
                                   List<Band> scale) {
        if (scale != null && !scale.isEmpty()) {
            Band selected = null;
            for (Band band : scale) {
                if (band.quantity.compareTo(quantity) <= 0 &&
                        (selected == null || band.quantity.compareTo(selected.quantity) > 0)) {
                    selected = band;
                }
            }
            if (selected == null) {
                for (Band band : scale) {
                    if (selected == null || band.quantity.compareTo(selected.quantity) < 0) selected = band;
                }
            }
            return selected.price;
        }
        if (unit.signum() <= 0) throw new IllegalArgumentException("كمية التسعير الأساسية يجب أن تكون موجبة");
        // Quantity 250, unit 100 and base 1000 give 250000 / 100 = 2500, rounded HALF_UP to zero
        // decimals.
        return quantity.multiply(basePrice).divide(unit, 0, RoundingMode.HALF_UP);
    }

    public static BigDecimal quantity(BigDecimal paid, BigDecimal unit, BigDecimal basePrice,
                                      List<Band> scale) {
        // Mirrors price but selects on tier price: the highest tier price not above paid, or else
        // the cheapest tier, and returns that tier's quantity.
        if (scale != null && !scale.isEmpty()) {
            Band selected = null;
            for (Band band : scale) {
                if (band.price.compareTo(paid) <= 0 &&
                        (selected == null || band.price.compareTo(selected.price) > 0)) {
                    selected = band;
                }
            }
            if (selected == null) {
                for (Band band : scale) {
                    if (selected == null || band.price.compareTo(selected.price) < 0) selected = band;
                }
            }
            return selected.quantity;
        }
        if (basePrice.signum() <= 0) throw new IllegalArgumentException("سعر البيع الأساسي يجب أن يكون موجباً");
        // Paid 2500, unit 100 and base 1000 give 2500 × 100 / 1000 = 250 units.
        return paid.multiply(unit).divide(basePrice, 0, RoundingMode.HALF_UP);
    }

    public static BigDecimal profit(BigDecimal quantity, BigDecimal paid, BigDecimal unit,
                                    BigDecimal avgPurchase) {
        if (unit.signum() <= 0) throw new IllegalArgumentException("كمية الشراء الأساسية يجب أن تكون موجبة");
        // The cost is kept to 8 decimals before subtracting, so only the final result is rounded
        // to 2. Quantity 250, average purchase 900 and unit 100 give a cost of 2250, so paid 2500
        // yields 250.00.
        return Numbers.round(paid.subtract(quantity.multiply(avgPurchase).divide(unit, 8, RoundingMode.HALF_UP)));
    }
}
