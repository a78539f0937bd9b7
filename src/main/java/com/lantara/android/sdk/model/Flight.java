/*
 * Flight details held as strings, plus FlightParams, a mutable holder of lookup parameters whose
 * fields are all public Strings.
 */
package com.lantara.android.sdk.model;

public class Flight {
    private String departureAirport;
    private String departureGate;
    private String departureTerminal;
    private String departureAirportTimezone;
    private String departureTime;
    private String arrivalAirport;
    private String arrivalGate;
    private String arrivalTerminal;
    private String arrivalAirportTimezone;
    private String status;

    public static class FlightParams {
        public String carrier;
        public String flight;
        /**
         * Year, month and day are strings, not numbers, so callers format them before setting
         * them.
         */
        public String year;
        public String month;
        public String day;
        /**
         * Set this from Direction.getValue(); for example, Direction.Arrival gives "arr" and
         * Departure gives "dep". The enum itself is never stored here.
         */
        public String direction;

        public enum Direction {
            Arrival("arr"),
            Departure("dep");

            private final String value;

            Direction(String value) {
                this.value = value;
            }

            public String getValue() {
                return value;
            }
        }

    }
}
