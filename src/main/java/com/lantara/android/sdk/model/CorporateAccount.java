/*
 * Holds a corporate account's id, business name and image as read from JSON; the id is stored but
 * has no getter.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CorporateAccount {
    @Expose @SerializedName("_id") private String Id;
    @Expose private String businessName;
    @Expose private String image;

    public String getBusinessName() {
        return businessName;
    }

    public String getImage() {
        return image;
    }
}
