/*
 * Holds one string from the android key, readable but not settable.
 */
package com.lantara.android.sdk.model;

public class StoreListing {
    private String android;

    public String getAndroid() {
        return android;
    }
}
