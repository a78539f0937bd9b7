// Stand-in for Google Places' Place: one entry of the place list (stubs/places.json on the class path), read by Gson.
// Its types are Google place type names; "airport" gives TYPE_AIRPORT, any other TYPE_OTHER.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Place {
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_AIRPORT = 2;

    private String id;
    private String name;
    private String address;
    private double lat;
    private double lng;
    private List<String> types;

    public String getId() { return id; }

    public CharSequence getName() { return name; }

    public CharSequence getAddress() { return address; }

    public LatLng getLatLng() { return new LatLng(lat, lng); }

    public List<Integer> getPlaceTypes() {
        List<Integer> placeTypes = new ArrayList<>();
        for (String type : types) {
            placeTypes.add(type.equals("airport") ? TYPE_AIRPORT : TYPE_OTHER);
        }
        return placeTypes;
    }
}
