/*
 * Extends Ride with the accepted driver object that Gson fills when exposed, using AcceptedDriver
 * rather than the AcceptedDriverNoDriveSession that DriverRide holds.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.Ride;
import com.google.gson.annotations.Expose;

/**
 * Represents a ride request.
 */
public class RiderRide extends Ride {

    @Expose
    private AcceptedDriver acceptedDriver;

    public AcceptedDriver getAcceptedDriver() {
        return acceptedDriver;
    }

    public void setAcceptedDriver(AcceptedDriver acceptedDriver) {
        this.acceptedDriver = acceptedDriver;
    }
}
