/*
 * Distance and duration pair; both are plain ints that read 0 when the data omits them.
 */
package com.lantara.android.sdk.model;

public class ETA {
    private int distance;
    private int duration;

    public int getDistance() {
        return distance;
    }

    public int getDuration() {
        return duration;
    }
}
