/*
 * Holds an API error body's status and message, in the form ErrorUtils parses.
 */
package com.lantara.android.sdk.model;

public class LantaraError {
    private int status;
    private String error;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
