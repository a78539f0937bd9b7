// Stand-in for the Lyft SDK's LatLng: a point in degrees.
package com.lyft.networking.apiObjects;

public class LatLng {
    public double lat, lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
