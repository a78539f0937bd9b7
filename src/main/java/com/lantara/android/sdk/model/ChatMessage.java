/*
 * Holds one chat message with its text, sender and timestamp.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class ChatMessage {
    @Expose private String message;
    @Expose private String user;
    @Expose private Date date;

    public ChatMessage() {
    }

    /**
     * Builds an outgoing message; date stays null because only deserialization fills it.
     */
    public ChatMessage(String message, String user) {
        this.message = message;
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public String getUser() {
        return user;
    }

    public Date getDate() {
        return date;
    }
}
