/*
 * Holds a saved payment card read from API JSON, with the id under "_id". It has getters only.
 * BodyHelper.getUpdateCardBody serializes the whole object, so every field goes into an update
 * body, including the id, label and flags; null strings are skipped.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Card {
    @Expose @SerializedName("_id") private String Id;
    @Expose private String brand;
    @Expose private String lastFour;
    @Expose private int expirationMonth;
    @Expose private int expirationYear;
    @Expose private String label;
    @Expose private boolean primary;
    @Expose private boolean failed;

    public String getId() {
        return Id;
    }

    public String getBrand() {
        return brand;
    }

    public String getLastFour() {
        return lastFour;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPrimary() {
        return primary;
    }

    public boolean isFailed() {
        return failed;
    }
}
