/*
 * Rating history split into driverRatings and riderRatings. Each list starts empty, and its setter
 * replaces the reference rather than copying the items.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class History {
    @Expose private List<Rating> driverRatings = new ArrayList<>();
    @Expose private List<Rating> riderRatings = new ArrayList<>();

    public List<Rating> getDriverRatings() {
        return driverRatings;
    }

    public void setDriverRatings(List<Rating> driverRatings) {
        this.driverRatings = driverRatings;
    }

    public List<Rating> getRiderRatings() {
        return riderRatings;
    }

    public void setRiderRatings(List<Rating> riderRatings) {
        this.riderRatings = riderRatings;
    }

}
