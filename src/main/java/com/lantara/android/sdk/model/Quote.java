/*
 * Holds a price quote parsed from JSON: a validity flag, the total and its parts, trip duration
 * and distance, pricing details and ETAs.
 */
package com.lantara.android.sdk.model;

import java.util.List;

public class Quote {
    /**
     * A missing key leaves the ints at 0 and validEstimate false, so a quote without that flag
     * reads as not valid.
     */
    private boolean validEstimate;
    private int total;
    private int surcharge;
    private int tax;
    private int tip;
    private int fee;
    private int discount;
    private int duration;
    private int distance;
    private Pricing pricing;
    /**
     * Has no initializer, so etas is null when the JSON has no etas key.
     */
    private List<ETA> etas;

    public boolean isValidEstimate() {
        return validEstimate;
    }

    public int getTotal() {
        return total;
    }

    public int getSurcharge() {
        return surcharge;
    }

    public int getTax() {
        return tax;
    }

    public int getTip() {
        return tip;
    }

    public int getFee() {
        return fee;
    }

    public int getDiscount() {
        return discount;
    }

    public int getDuration() {
        return duration;
    }

    public int getDistance() {
        return distance;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public List<ETA> getEtas() {
        return etas;
    }
}
