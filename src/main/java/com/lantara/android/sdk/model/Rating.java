/*
 * Holds a rating's score, comment and id; only the score has a getter, and it reads 0 when the
 * JSON omits it.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Rating {
    @Expose @SerializedName("_id") private String Id;
    @Expose private int rating;
    @Expose private String comment;

    public int getRating() {
        return rating;
    }
}
