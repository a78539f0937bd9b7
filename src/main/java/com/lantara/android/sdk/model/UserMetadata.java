/*
 * Holds a user's saved locations and preferred and rejected driver lists as read through Gson,
 * each list starting null until filled.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class UserMetadata {

    @Expose
    private List<Location> locations;
    @Expose
    private List<User> preferredDrivers;
    @Expose
    private List<User> rejectedDrivers;

    public List<Location> getLocations() {
        return locations;
    }

    public void setLocations(List<Location> locations) {
        this.locations = locations;
    }

    public List<User> getPreferredDrivers() {
        return preferredDrivers;
    }

    public void setPreferredDrivers(List<User> preferredDrivers) {
        this.preferredDrivers = preferredDrivers;
    }

    public List<User> getRejectedDrivers() {
        return rejectedDrivers;
    }

    public void setRejectedDrivers(List<User> rejectedDrivers) {
        this.rejectedDrivers = rejectedDrivers;
    }

    public static class UserMetadataUpdateParams {

        public List<Location> locations;
        public List<User> preferredDrivers;
        public List<User> rejectedDrivers;
    }
}
