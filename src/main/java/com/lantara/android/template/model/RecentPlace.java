/*
 * Holds a picked place's name, address and coordinates, plus an airport flag set separately.
 * equals and hashCode use only name, address and coordinates, so two entries that differ only in
 * the flag are equal and land in the same hash bucket.
 */
package com.lantara.android.template.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

/**
 * A place the rider picked, stored as JSON in the recent places list and passed between screens.
 */
public class RecentPlace {
    private String name;
    private String address;
    private LatLng latLng;
    /**
     * Not set by the constructor: false until setAirport runs, and left out of equals and
     * hashCode.
     */
    private boolean airport;

    public RecentPlace(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public boolean isAirport() {
        return airport;
    }

    public void setAirport(boolean airport) {
        this.airport = airport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecentPlace)) return false;
        RecentPlace other = (RecentPlace) o;
        // Objects.equals counts two nulls as equal, and LatLng compares its latitude and
        // longitude.
        return Objects.equals(name, other.name) && Objects.equals(address, other.address)
                && Objects.equals(latLng, other.latLng);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, latLng);
    }
}
