/*
 * Reads one permission flag from the snake_case key can_use_driver_vehicles, defaulting to false
 * when absent.
 */
package com.lantara.android.sdk.model.temp;

import com.google.gson.annotations.SerializedName;

public class CompanyDriverPermissions {

    @SerializedName("can_use_driver_vehicles")
    private boolean canUseDriverVehicles;

    public boolean isCanUseDriverVehicles() {
        return canUseDriverVehicles;
    }
}
