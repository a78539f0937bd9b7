/*
 * Holds the integer parts of a ride's amount breakdown, which only Gson fills since there are no
 * setters. The total is returned as sent and is never computed here from subtotal, tolls, waiting,
 * tip, adjustment and surcharge.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

/**
 * Represents the amount breakdown section in rides details.
 */
public class Totals {

    @Expose
    private int total;
    @Expose
    private int subtotal;
    @Expose
    private int tolls;
    @Expose
    private int waiting;
    @Expose
    private int tip;
    @Expose
    private int adjustment;
    @Expose
    private int surcharge = 0;

    public int getAdjustment() {
        return adjustment;
    }

    public int getSubtotal() {
        return subtotal;
    }

    public int getSurcharge() { return surcharge; }

    public int getTip() {
        return tip;
    }

    public int getTolls() {
        return tolls;
    }

    public int getTotal() {
        return total;
    }

    public int getWaiting() {
        return waiting;
    }
}
