/*
 * Holds two lists, names and values, that callers fill through setters before serialization; there
 * are no getters.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class RideExtras {
    @Expose private List<String> names;
    @Expose private List<Object> values;

    public void setNames(List<String> names) {
        this.names = names;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }
}
