// Stand-in for Google Places' AutocompleteFilter: the app passes none; the stand-in GeoDataApi does not filter.
package com.google.android.gms.location.places;

public class AutocompleteFilter {
}
