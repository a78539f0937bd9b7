/*
 * Pairs a driver session with its chat. Both fields carry @Expose, so Gson keeps them even when it
 * filters on that annotation.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

public class AcceptedDriver {
    @Expose private DriveSession driver;
    @Expose private Chat chat;

    public DriveSession getDriver() {
        return driver;
    }

    public void setDriver(DriveSession driver) {
        this.driver = driver;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }
}
