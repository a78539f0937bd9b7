/*
 * A ride record bound from JSON: times, locations, passengers, pricing, offers, company, status,
 * flight and note fields. Fields marked @Expose are kept when Gson filters on that annotation;
 * cancellation and type lack it and then stay null. Status and type are plain strings, so code
 * compares them with the getValue() of RideStatus and Type rather than with enum names. The nested
 * types add update parameters, assignment-bucket names and string-valued enums.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ride {

    @Expose private Date rideEndTime;
    @Expose private Date returnTime;
    @Expose private Date scheduledTime;
    private Cancellation cancellation;
    @Expose private Date rideStartedTime;
    /**
     * Each location is a list of floats that starts empty, so its getter returns an empty list
     * rather than null unless a setter or the JSON stores null.
     */
    @Expose private List<Float> destLoc = new ArrayList<>();
    @Expose private List<Float> endLoc = new ArrayList<>();
    @Expose private List<Float> startLoc = new ArrayList<>();
    @Expose private boolean ratedByDriver;
    @Expose private List<Float> currentLoc = new ArrayList<>();
    @Expose private String startTimeZone;
    @Expose @SerializedName("extras") private RideExtras extras;
    @Expose private int levelType;
    @Expose private int passengers;
    @Expose private String couponCode;
    @Expose private Pricing pricing;
    /**
     * Unlike the location lists, offers has no initial list and stays null when the JSON omits it.
     */
    @Expose private List<Offer> offers;
    @Expose private float distance;
    /**
     * Read and written through getGroup and setGroup; no getCompany method exists.
     */
    @Expose private Company company;
    @Expose private String status;
    @Expose private String from;
    /**
     * startTimeOffset and startTimeZone have only getters, while startTimeUTCOffset also has a
     * setter.
     */
    @Expose private int startTimeOffset;
    @Expose private String flightNumber;
    @Expose private String customerNotes;
    @Expose private Date startTime;
    @Expose private boolean ratedByRider;
    @Expose private int waitingTime;
    @Expose private String driverNotes;
    @Expose private int startTimeUTCOffset;
    @Expose private Transaction transaction;
    @Expose private String airline;
    @Expose private String reservationNumber;
    @Expose private String to;
    /**
     * Kept as a raw string, unlike the Date-typed time fields, so it is not parsed into a date.
     */
    @Expose private String createdAt;
    /**
     * Bound from the JSON key _id.
     */
    @Expose @SerializedName("_id") private String Id;
    private String type;

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getPassengers() {
        return passengers;
    }

    public void setPassengers(int passengers) {
        this.passengers = passengers;
    }

    public int getLevelType() {
        return levelType;
    }

    public void setLevelType(int levelType) {
        this.levelType = levelType;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public List<Float> getEndLoc() {
        return endLoc;
    }

    /**
     * Stores the caller's list as given, so later changes to that list show through getEndLoc. The
     * other list setters behave the same way.
     */
    public void setEndLoc(List<Float> endLoc) {
        this.endLoc = endLoc;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public List<Float> getDestLoc() {
        return destLoc;
    }

    public void setDestLoc(List<Float> destLoc) {
        this.destLoc = destLoc;
    }

    public boolean isRatedByDriver() {
        return ratedByDriver;
    }

    public void setRatedByDriver(boolean ratedByDriver) {
        this.ratedByDriver = ratedByDriver;
    }

    public String getDriverNotes() {
        return driverNotes;
    }

    public void setDriverNotes(String driverNotes) {
        this.driverNotes = driverNotes;
    }

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    public void setCurrentLoc(List<Float> currentLoc) {
        this.currentLoc = currentLoc;
    }

    public boolean isRatedByRider() {
        return ratedByRider;
    }

    public void setRatedByRider(boolean ratedByRider) {
        this.ratedByRider = ratedByRider;
    }

    public List<Float> getStartLoc() {
        return startLoc;
    }

    public void setStartLoc(List<Float> startLoc) {
        this.startLoc = startLoc;
    }

    /**
     * Returns the company field despite the method's name.
     */
    public Company getGroup() {
        return company;
    }

    public void setGroup(Company company) {
        this.company = company;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    public Date getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(Date scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public Date getRideStartedTime() {
        return rideStartedTime;
    }

    public void setRideStartedTime(Date rideStartedTime) {
        this.rideStartedTime = rideStartedTime;
    }

    public Date getRideEndTime() {
        return rideEndTime;
    }

    public void setRideEndTime(Date rideEndTime) {
        this.rideEndTime = rideEndTime;
    }

    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public RideExtras getExtras() {
        return extras;
    }

    public void setExtras(RideExtras extras) {
        this.extras = extras;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStartTimeOffset() {
        return startTimeOffset;
    }

    public String getStartTimeZone() {
        return startTimeZone;
    }

    public int getStartTimeUTCOffset() {
        return startTimeUTCOffset;
    }

    public void setStartTimeUTCOffset(int startTimeUTCOffset) {
        this.startTimeUTCOffset = startTimeUTCOffset;
    }

    public String getAirline() {
        return airline;
    }

    public void setAirline(String airline) {
        this.airline = airline;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getCustomerNotes() {
        return customerNotes;
    }

    public void setCustomerNotes(String customerNotes) {
        this.customerNotes = customerNotes;
    }

    public Date getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }

    /**
     * Read-only here: reservationNumber has no setter.
     */
    public String getReservationNumber() {
        return reservationNumber;
    }

    public Cancellation getCancellation() {
        return cancellation;
    }

    public String getType() {
        return type;
    }

    /**
     * String constants naming the three assignment buckets that RideQueue holds as its accepted,
     * pending and available lists. They are plain strings, not an enum.
     */
    public static class AssignmentType {
        public static final String PENDING = "pending";
        public static final String ACCEPTED = "accepted";
        public static final String AVAILABLE = "available";
    }

    /**
     * Wire values for the type string; for example, Standard maps to "standard".
     */
    public enum Type {
        Standard("standard"),
        Hail("hail");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Optional fields for a ride update. Each starts as null, so an unset value can be told apart
     * from a given one.
     */
    public static class RideUpdateParams {
        /**
         * Integer rather than int, so null means no passenger count was given, while 0 stays a
         * real count.
         */
        public Integer passengers = null;
        public Transaction transaction;
        public Date scheduledTime;
        public Pricing pricing;
    }

    /**
     * Status wire values. Match getStatus() against getValue(), not name(), since they differ:
     * EnRoute is "en_route", and Cancelled is "canceled" with one l.
     */
    public enum RideStatus {
        Scheduled("scheduled"),
        EnRoute("en_route"),
        Arrived("arrived"),
        InProgress("in_progress"),
        Completed("completed"),
        Cancelled("canceled"),
        NoShow("no_show");

        private final String value;

        RideStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
