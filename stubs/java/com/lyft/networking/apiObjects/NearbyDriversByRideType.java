// Stand-in for the Lyft SDK's NearbyDriversByRideType: the drivers of one ride type.
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriversByRideType {
    public String ride_type;
    public List<NearbyDriver> drivers;
}
