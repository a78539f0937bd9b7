/*
 * Pairs a ride list with a total count that is read as sent, not taken from the list size.
 */
package com.lantara.android.sdk.model.temp;

import java.util.List;

public class DriveHistoryWrapper {
    private int total;
    private List<RideNoAcceptedDriver> list;

    public int getTotal() {
        return total;
    }

    public List<RideNoAcceptedDriver> getList() {
        return list;
    }
}
