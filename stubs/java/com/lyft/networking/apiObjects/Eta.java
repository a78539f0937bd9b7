// Stand-in for the Lyft SDK's Eta: one ride type's pickup time (null when no driver is near).
package com.lyft.networking.apiObjects;

public class Eta {
    public String ride_type, display_name;
    public Integer eta_seconds;
}
