/*
 * Extends Ride with a service level id and a group id, and builds or updates a ride request
 * through CreateNewRide.
 */
package com.lantara.android.sdk.model.temp;

import android.text.TextUtils;

import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.ServiceLevel;

import java.util.Date;
import java.util.List;

/**
 * Represents a ride request.
 */
public class TempRide extends Ride {

    private String serviceLevelId;
    private String groupId;

    /**
     * Reuses existingRide when one is given, changing it in place, and otherwise makes a new ride.
     * startTime, from, to and passengers are always overwritten, even with null, while a null
     * location, destination or serviceLevel and an empty or null couponCode leave the earlier
     * values. For example, a call with a null serviceLevel and coupon "" keeps the existing ride's
     * service level id, group id and coupon code.
     */
    public static TempRide CreateNewRide(TempRide existingRide, Date startTime,
                                         List<Float> location, List<Float> destination,
                                         String from, String to, int passengers,
                                         ServiceLevel serviceLevel, String couponCode) {

        TempRide ride = existingRide;
        if (ride == null) {
            ride = new TempRide();
        }

        ride.setStartTime(startTime);
        if (location != null) {
            ride.setStartLoc(location);
        }
        ride.setFrom(from);
        ride.setTo(to);
        ride.setPassengers(passengers);
        if (destination != null) {
            ride.setDestLoc(destination);
        }
        if (serviceLevel != null) {
            ride.setServiceLevelId(serviceLevel.getId());
            ride.setGroupId(serviceLevel.getGroup());
        }
        if (!TextUtils.isEmpty(couponCode)) {
            ride.setCouponCode(couponCode);
        }

        return ride;
    }

    public void setServiceLevelId(String value) {
        serviceLevelId = value;
    }

    public String getServiceLevelId(){
        return serviceLevelId;
    }

    public void setGroupId(String value){groupId = value;}
    public String getGroupId(){
        return groupId;
    }
}
