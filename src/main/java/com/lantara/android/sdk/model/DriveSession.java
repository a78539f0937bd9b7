/*
 * Holds a driver's active session as read from JSON: the driver id and contact details, the
 * vehicle in use, and the live position with its bearing. All fields are read through getters
 * only.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriveSession {
    @Expose @SerializedName("_id") private String Id;
    @Expose private String driver;
    @Expose private String firstName;
    @Expose private String label;
    @Expose private String phone;
    @Expose private String phoneFormatted;
    @Expose private String photo;
    @Expose private Vehicle vehicle;
    /**
     * Starts as an empty list, so getCurrentLoc returns an empty list rather than null when the
     * JSON omits currentLoc; UrlHelper.loc() turns such a list into "".
     */
    @Expose private List<Float> currentLoc = new ArrayList<>();
    @Expose private float currentLocBearing;

    public String getId() {
        return Id;
    }

    public String getDriver() {
        return driver;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLabel() {
        return label;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneFormatted() {
        return phoneFormatted;
    }

    public String getPhoto() {
        return photo;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    public float getCurrentLocBearing() {
        return currentLocBearing;
    }
}
