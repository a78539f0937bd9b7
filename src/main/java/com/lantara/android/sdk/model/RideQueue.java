/*
 * Groups DriverRide items into three lists, accepted, pending and available. Each starts empty and
 * is replaced whole by its setter. The list names match the constants in Ride.AssignmentType.
 */
package com.lantara.android.sdk.model;

import com.lantara.android.sdk.model.temp.DriverRide;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class RideQueue {
    @Expose
    private List<DriverRide> accepted = new ArrayList<>();

    @Expose private List<DriverRide> pending = new ArrayList<>();

    @Expose private List<DriverRide> available = new ArrayList<>();

    public List<DriverRide> getAccepted() {
        return accepted;
    }

    /**
     * Stores the given list itself, so a null argument makes getAccepted return null.
     */
    public void setAccepted(List<DriverRide> accepted) {
        this.accepted = accepted;
    }

    public List<DriverRide> getPending() {
        return pending;
    }

    public void setPending(List<DriverRide> pending) {
        this.pending = pending;
    }

    public List<DriverRide> getAvailable() {
        return available;
    }

    public void setAvailable(List<DriverRide> available) {
        this.available = available;
    }
}
