/*
 * Holds the reason text that Ride.getCancellation returns; it has no setter.
 */
package com.lantara.android.sdk.model;

public class Cancellation {

    private String reason;

    public String getReason() {
        return reason;
    }
}
