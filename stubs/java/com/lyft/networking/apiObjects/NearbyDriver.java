// Stand-in for the Lyft SDK's NearbyDriver: one driver's recent locations, newest first.
package com.lyft.networking.apiObjects;

import java.util.List;

public class NearbyDriver {
    public List<LatLng> locations;
}
