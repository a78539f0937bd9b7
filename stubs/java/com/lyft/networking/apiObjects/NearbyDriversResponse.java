// Stand-in for the Lyft SDK's NearbyDriversResponse: the drivers near a point, by ride type.
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriversResponse {
    public List<NearbyDriversByRideType> nearby_drivers;
}
