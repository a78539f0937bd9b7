/*
 * Extends DriverEndedRide with an accepted driver and a DriverServiceLevel object, and offers a
 * factory that lifts a DriverEndedRide into this type by copying its properties one by one.
 */
package com.lantara.android.sdk.model.temp;

import com.google.gson.annotations.Expose;

/**
 * Represents a ride request.
 */
public class DriverRide extends DriverEndedRide {

    @Expose
    private AcceptedDriverNoDriveSession acceptedDriver;

    @Expose
    private DriverServiceLevel serviceLevel;

    /**
     * Copies only the properties set below, rider included, so acceptedDriver and serviceLevel on
     * the result stay null and any Ride property not listed keeps its default; a null source
     * throws NullPointerException.
     */
    public static DriverRide CreateDriverRide(DriverEndedRide source){

        DriverRide ride = new DriverRide();
        ride.setId(source.getId());
        ride.setDistance(source.getDistance());
        ride.setWaitingTime(source.getWaitingTime());
        ride.setRider(source.getRider());
        ride.setFrom(source.getFrom());
        ride.setTo(source.getTo());
        ride.setRideEndTime(source.getRideEndTime());
        ride.setStartTime(source.getStartTime());
        ride.setCouponCode(source.getCouponCode());
        ride.setDriverNotes(source.getDriverNotes());
        ride.setTransaction(source.getTransaction());
        ride.setPassengers(source.getPassengers());
        ride.setPricing(source.getPricing());
        ride.setExtras(source.getExtras());
        ride.setWaitingTime(source.getWaitingTime());
        ride.setStatus(source.getStatus());
        ride.setScheduledTime(source.getScheduledTime());
        ride.setRideStartedTime(source.getRideStartedTime());
        ride.setStartTimeUTCOffset(source.getStartTimeUTCOffset());
        ride.setStartLoc(source.getStartLoc());
        ride.setDestLoc(source.getDestLoc());
        ride.setRatedByDriver(source.isRatedByDriver());
        ride.setLevelType(source.getLevelType());

        return ride;
    }

    public AcceptedDriverNoDriveSession getAcceptedDriver() {
        return acceptedDriver;
    }

    public void setAcceptedDriver(AcceptedDriverNoDriveSession acceptedDriver) {
        this.acceptedDriver = acceptedDriver;
    }

    /**
     * With no setter for it, serviceLevel is set only by deserialization and stays null on rides
     * made by CreateDriverRide.
     */
    public DriverServiceLevel getServiceLevel() {
        return serviceLevel;
    }
}
