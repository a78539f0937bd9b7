/*
 * Holds a vehicle's id, label and type string, plus its luxury and taxi flags.
 */
package com.lantara.android.sdk.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Vehicle {
    @Expose @SerializedName("_id") private String Id;
    @Expose private String label;
    /**
     * Kept as a raw string, so a value outside Type still parses.
     */
    @Expose private String type;
    @Expose private boolean luxury;
    @Expose private boolean taxi;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public boolean isLuxury() {
        return luxury;
    }

    public boolean isTaxi() {
        return taxi;
    }

    /**
     * Pairs each vehicle kind with its lowercase string form. Compare getType() against
     * getValue(): "stretch_limo" equals StretchLimo.getValue().
     */
    public enum Type {
        Sedan("sedan"),
        SUV("suv"),
        StretchLimo("stretch_limo"),
        Sprinter("sprinter");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
