/*
 * Holds one ride as read from JSON through Gson, with no accepted driver attached and the service
 * level given as a string; DriveHistoryWrapper carries lists of it. Ride state is spread over
 * separate boolean status flags that nothing here keeps consistent, so several can be true at once
 * and none is derived from another. Every field carries @Expose and the id comes from the "_id"
 * key. Getters and setters read and write the fields directly, storing and returning references
 * without copying them.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.Offer;
import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.RideExtras;
import com.lantara.android.sdk.model.Transaction;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a ride request.
 */
public class RideNoAcceptedDriver {

    @Expose
    private float distance;
    @Expose
    private String from;
    @Expose
    private String to;
    /**
     * createdAt is kept as a String, unlike the Date fields below, so it is never parsed here.
     */
    @Expose
    private String createdAt;
    @Expose
    private String couponCode;
    @Expose
    private String driverNotes;
    @Expose
    private Date startTime;
    @Expose
    private Date rideStartedTime;
    @Expose
    private Date rideEndTime;
    @Expose
    private int passengers;
    @Expose
    private boolean ratedByDriver;
    @Expose
    private boolean ratedByRider;
    /**
     * waitTime has no getter or setter; only waitingTime is reachable through the accessors.
     */
    @Expose
    private int waitTime;
    @Expose
    private int waitingTime;
    /**
     * Each flag is independent; for example a ride can have statusConfirmed and
     * statusRiderCancelled both true, and nothing here ranks one over the other.
     */
    @Expose
    private boolean statusConfirmed;
    @Expose
    private boolean statusArrived;
    @Expose
    private boolean statusInProgress;
    @Expose
    private boolean statusComplete;
    @Expose
    private boolean statusRiderCancelled;
    @Expose
    private boolean statusDriverCancelled;
    @Expose
    private boolean statusDriverReported;
    @Expose
    private boolean statusRiderReported;
    @Expose
    private boolean statusRiderNoShow;
    /**
     * Kept as a raw int with no enum check.
     */
    @Expose
    private int levelType;
    @Expose
    private Transaction transaction;
    @Expose
    private Pricing pricing;
    /**
     * company is reached through getGroup and setGroup rather than through accessors named after
     * it.
     */
    @Expose
    private Company company;
    @Expose
    private List<Offer> offers;
    @Expose
    private RideExtras rideCustomFields;
    @Expose
    private Date scheduledTime;

    /**
     * The location lists start empty, so their getters return an empty list rather than null when
     * the JSON lacks the key, until a setter replaces them.
     */
    @Expose
    private List<Float> endLoc = new ArrayList<>();
    @Expose
    private List<Float> destLoc = new ArrayList<>();
    @Expose
    private List<Float> currentLoc = new ArrayList<>();

    @SerializedName("_id")
    @Expose
    private String Id;

    @Expose
    private List<Float> startLoc = new ArrayList<>();

    /**
     * serviceLevel holds a string rather than a ServiceLevel object, unlike DriverRide, which
     * holds a DriverServiceLevel.
     */
    @Expose
    private String serviceLevel;




    public String getTo() {
        return to;
    }

    /**
     * The setters store the given value with no check, so null or empty strings are accepted.
     */
    public void setTo(String to) {
        this.to = to;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    /**
     * Reads only its own flag; a no-show ride is not also marked cancelled by this class.
     */
    public boolean isStatusRiderNoShow() {
        return statusRiderNoShow;
    }

    public void setStatusRiderNoShow(boolean statusRiderNoShow) {
        this.statusRiderNoShow = statusRiderNoShow;
    }


    public String getServiceLevel() {
        return serviceLevel;
    }

    /**
     * Accepts any string with no lookup, so an id that matches no service level is kept as is.
     */
    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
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

    /**
     * The Date reference is stored, not copied, so changing the passed Date later also changes
     * this ride's start time.
     */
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


    /**
     * Returns waitingTime, not waitTime; the two ints are read from separate keys and may differ.
     */
    public int getWaitingTime() {
        return waitingTime;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public String getId() {
        return Id;
    }

    /**
     * Writes the same field that Gson fills from the "_id" key.
     */
    public void setId(String id) {
        this.Id = id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }



    public boolean isStatusArrived() {
        return statusArrived;
    }

    public void setStatusArrived(boolean statusArrived) {
        this.statusArrived = statusArrived;
    }

    public boolean isStatusRiderReported() {
        return statusRiderReported;
    }

    public void setStatusRiderReported(boolean statusRiderReported) {
        this.statusRiderReported = statusRiderReported;
    }


    /**
     * Returns the live list, so adding to it changes this ride's end location directly.
     */
    public List<Float> getEndLoc() {
        return endLoc;
    }

    public void setEndLoc(List<Float> endLoc) {
        this.endLoc = endLoc;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }



    public boolean isStatusConfirmed() {
        return statusConfirmed;
    }

    public void setStatusConfirmed(boolean statusConfirmed) {
        this.statusConfirmed = statusConfirmed;
    }

    public List<Float> getDestLoc() {
        return destLoc;
    }

    /**
     * Replaces the list reference; passing null makes getDestLoc return null.
     */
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

    public boolean isStatusComplete() {
        return statusComplete;
    }

    public void setStatusComplete(boolean statusComplete) {
        this.statusComplete = statusComplete;
    }


    public boolean isStatusInProgress() {
        return statusInProgress;
    }

    public void setStatusInProgress(boolean statusInProgress) {
        this.statusInProgress = statusInProgress;
    }


    public boolean isStatusDriverReported() {
        return statusDriverReported;
    }

    public void setStatusDriverReported(boolean statusDriverReported) {
        this.statusDriverReported = statusDriverReported;
    }

    /**
     * currentLoc, like the other location lists, is a list of floats whose length and order this
     * class does not check.
     */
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

    public boolean isStatusRiderCancelled() {
        return statusRiderCancelled;
    }

    public void setStatusRiderCancelled(boolean statusRiderCancelled) {
        this.statusRiderCancelled = statusRiderCancelled;
    }

    public List<Float> getStartLoc() {
        return startLoc;
    }

    public void setStartLoc(List<Float> startLoc) {
        this.startLoc = startLoc;
    }

    /**
     * Reads and writes the company field; no accessor is named after company.
     */
    public Company getGroup() {
        return company;
    }
    public void setGroup(Company company) {
        this.company = company;
    }


    public boolean isStatusDriverCancelled() {
        return statusDriverCancelled;
    }

    public void setStatusDriverCancelled(boolean statusDriverCancelled) {
        this.statusDriverCancelled = statusDriverCancelled;
    }

    public Pricing getPricing() {
        return pricing;
    }

    public void setPricing(Pricing pricing) {
        this.pricing = pricing;
    }

    /**
     * scheduledTime is separate from startTime, and neither setter keeps the two in step.
     */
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

    /**
     * Stores the Date reference without copying it, as the other time setters do.
     */
    public void setRideEndTime(Date rideEndTime) {
        this.rideEndTime = rideEndTime;
    }

    /**
     * Returns the offers list as stored, which stays null until deserialization or setOffers fills
     * it, since the field has no initializer.
     */
    public List<Offer> getOffers() {
        return offers;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
    }

    /**
     * rideCustomFields is read from the key of that name and held as a RideExtras object.
     */
    public RideExtras getRideCustomFields() {
        return rideCustomFields;
    }

    public void setRideCustomFields(RideExtras rideCustomFields) {
        this.rideCustomFields = rideCustomFields;
    }
}
