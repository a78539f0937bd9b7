/*
 * Company-level settings: a Zendrive configuration, an email banner and the driver permissions.
 */
package com.lantara.android.sdk.model;

import com.lantara.android.sdk.model.temp.CompanyDriverPermissions;
import com.google.gson.annotations.SerializedName;

public class CompanySettings {
    private Zendrive zendrive;
    private String emailBanner;
    /**
     * Binds the snake_case JSON key driver_permissions to this camelCase field, while the other
     * fields bind by their own names. Driver permissions have a getter but no setter.
     */
    @SerializedName("driver_permissions")
    private CompanyDriverPermissions driverPermissions;

    public String getEmailBanner() {
        return emailBanner;
    }

    public void setEmailBanner(String emailBanner) {
        this.emailBanner = emailBanner;
    }


    public CompanyDriverPermissions getDriverPermissions() {
        return driverPermissions;
    }

    public Zendrive getZendrive() {
        return zendrive;
    }

    public void setZendrive(Zendrive zendrive) {
        this.zendrive = zendrive;
    }
}
