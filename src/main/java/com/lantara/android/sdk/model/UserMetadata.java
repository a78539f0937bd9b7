package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class UserMetadata {

    @Expose
    private List<com.lantara.android.sdk.model.Location> locations;
    @Expose
    private List<com.lantara.android.sdk.model.User> preferredDrivers;
    @Expose
    private List<com.lantara.android.sdk.model.User> rejectedDrivers;

    public List<com.lantara.android.sdk.model.Location> getLocations() {
        return locations;
    }

    public void setLocations(List<com.lantara.android.sdk.model.Location> locations) {
        this.locations = locations;
    }

    public List<com.lantara.android.sdk.model.User> getPreferredDrivers() {
        return preferredDrivers;
    }

    public void setPreferredDrivers(List<com.lantara.android.sdk.model.User> preferredDrivers) {
        this.preferredDrivers = preferredDrivers;
    }

    public List<com.lantara.android.sdk.model.User> getRejectedDrivers() {
        return rejectedDrivers;
    }

    public void setRejectedDrivers(List<com.lantara.android.sdk.model.User> rejectedDrivers) {
        this.rejectedDrivers = rejectedDrivers;
    }

    public static class UserMetadataUpdateParams {

        public List<com.lantara.android.sdk.model.Location> locations;
        public List<com.lantara.android.sdk.model.User> preferredDrivers;
        public List<com.lantara.android.sdk.model.User> rejectedDrivers;
    }
}
