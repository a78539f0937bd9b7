// Stand-in for Google Places' Places entry point: the places server can't be had; GeoDataApi answers from a place list.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    public static final GeoDataApi GeoDataApi = new GeoDataApi();
}
