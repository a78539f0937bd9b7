/*
 * Offer attached to a ride. It holds only the time at which automatic assignment expires, which is
 * null when the data omits it.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Offer {
    @Expose private Date autoAssignExpireTime;

    public Date getAutoAssignExpireTime() {
        return autoAssignExpireTime;
    }

    public void setAutoAssignExpireTime(Date autoAssignExpireTime) {
        this.autoAssignExpireTime = autoAssignExpireTime;
    }
}
