/*
 * Airline record read from data. Only the name and the IATA code can be read through getters.
 */
package com.lantara.android.sdk.model;

public class Airline {
    private String name;
    private String iata;
    private String icao;
    private String fs;
    private boolean active;

    public String getName() {
        return name;
    }

    public String getIata() {
        return iata;
    }
}
