/*
 * Holds a company's id (JSON "_id") and name; only the id has a getter.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Company {
    @Expose @SerializedName("_id") private String Id;
    @Expose private String name;

    public String getId() {
        return Id;
    }
}
