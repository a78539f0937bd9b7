/*
 * Rate breakdown inside a commission: an adjustment, an enabled flag, subtotal, surcharge, tip,
 * tolls and waiting amounts as doubles, and a type string. All fields are read-only.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class Rate {
    @Expose private Adjustment adjustment;
    @Expose private boolean enabled;
    @Expose private double subtotal;
    @Expose private double surcharge;
    @Expose private double tip;
    @Expose private double tolls;
    /**
     * Stored as a raw string, so compare it with RateType.getValue() rather than the constant's
     * name. For example, RateType.Driver matches "driver", not "Driver".
     */
    @Expose private String type;
    @Expose private double waiting;

    public Adjustment getAdjustment() {
        return adjustment;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public double getTip() {
        return tip;
    }

    public double getTolls() {
        return tolls;
    }

    public String getType() {
        return type;
    }

    public double getWaiting() {
        return waiting;
    }

    public enum RateType {
        Driver("driver"),
        Unknown("");

        private final String value;

        RateType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
