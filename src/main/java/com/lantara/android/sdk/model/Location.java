/*
 * Holds a labeled address and its coordinates, all readable and settable. coordinate starts as an
 * empty list, so it stays non-null unless a setter or the JSON supplies null.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Location {
    @Expose private String label;
    @Expose private String address;
    @Expose private List<Float> coordinate = new ArrayList<>();

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public List<Float> getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(List<Float> coordinate) {
        this.coordinate = coordinate;
    }
}
