// Stand-in for the Lyft SDK's CostEstimate: one ride type's fare range for a trip.
package com.lyft.networking.apiObjects;

public class CostEstimate {
    public String ride_type, display_name, currency;
    public Integer estimated_cost_cents_min, estimated_cost_cents_max, estimated_duration_seconds;
    public Double estimated_distance_miles;
}
