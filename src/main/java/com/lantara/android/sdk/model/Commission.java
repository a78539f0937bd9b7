/*
 * Groups a commission's rate breakdown with its totals; both are read-only.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class Commission {
    @Expose private Rate rate;
    @Expose private Totals totals;

    public Rate getRate() {
        return rate;
    }

    public Totals getTotals() {
        return totals;
    }
}
