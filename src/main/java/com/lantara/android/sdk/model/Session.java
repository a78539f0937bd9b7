/*
 * Holds a session's id, its token and the user it belongs to; the id has no getter.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Session {
    @Expose @SerializedName("_id") private String Id;
    @Expose private String token;
    @Expose private User user;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }
}
