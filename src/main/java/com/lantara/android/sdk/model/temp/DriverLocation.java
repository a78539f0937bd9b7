/*
 * Holds a driver's id, read from the "_id" key, along with the vehicle, a bearing and a current
 * location given as a list of floats. The location list starts empty, so getCurrentLoc returns an
 * empty list rather than null when the JSON lacks that key.
 */
package com.lantara.android.sdk.model.temp;

import com.lantara.android.sdk.model.Vehicle;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DriverLocation {

    @SerializedName("_id")
    private String Id;
    private Vehicle vehicle;
    private float currentLocBearing;

    private List<Float> currentLoc = new ArrayList<>();

    public List<Float> getCurrentLoc() {
        return currentLoc;
    }

    public String getId() {
        return Id;
    }

    public float getCurrentLocBearing() {
        return currentLocBearing;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
