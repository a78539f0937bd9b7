/*
 * Chat state for a ride: the message list plus separate unread counters for the driver and rider
 * sides, each with its own getter and setter.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Chat {
    /**
     * Starts as an empty list, so getMessages is non-null unless a setter or the JSON stores null
     * here.
     */
    @Expose private List<ChatMessage> messages = new ArrayList<>();
    @Expose private int driverChatUnread;
    @Expose private int riderChatUnread;

    public int getRiderChatUnread() {
        return riderChatUnread;
    }

    public void setRiderChatUnread(int riderChatUnread) {
        this.riderChatUnread = riderChatUnread;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public int getDriverChatUnread() {
        return driverChatUnread;
    }

    public void setDriverChatUnread(int driverChatUnread) {
        this.driverChatUnread = driverChatUnread;
    }
}
