// Stand-in for Google Places' GeoDataApi: answers from the place list stubs/places.json on the class path. Autocomplete
// returns up to 5 places whose name or address contains the typed text (ignoring case), nearest the bounds' centre
// first; getPlaceById returns the places with those ids, or an error Status when one is unknown.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {
    private List<Place> places;

    GeoDataApi() {
    }

    /**
     * The client's connection is not checked and the filter is ignored here, whereas Google Places
     * applies the filter's restrictions.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                  LatLngBounds bounds, AutocompleteFilter filter) {
        String text = query.toLowerCase(Locale.US);
        List<Place> matches = new ArrayList<>();
        for (Place place : places()) {
            if (place.getName().toString().toLowerCase(Locale.US).contains(text)
                    || place.getAddress().toString().toLowerCase(Locale.US).contains(text)) {
                matches.add(place);
            }
        }
        if (bounds != null) {
            final LatLng center = bounds.getCenter();
            Collections.sort(matches, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Double.compare(distance(center, a.getLatLng()), distance(center, b.getLatLng()));
                }
            });
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Place place : matches.subList(0, Math.min(5, matches.size()))) {
            predictions.add(new AutocompletePrediction(place));
        }
        // The answer is built at once from the local list, whereas Google Places queries its
        // servers.
        return new PendingResult<>(new AutocompletePredictionBuffer(Status.SUCCESS, predictions));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> found = new ArrayList<>();
        for (String id : placeIds) {
            for (Place place : places()) {
                if (place.getId().equals(id)) {
                    found.add(place);
                }
            }
        }
        return new PendingResult<>(new PlaceBuffer(found.size() == placeIds.length ? Status.SUCCESS : Status.ERROR, found));
    }

    private synchronized List<Place> places() {
        if (places == null) {
            places = new Gson().fromJson(new InputStreamReader(
                    GeoDataApi.class.getClassLoader().getResourceAsStream("stubs/places.json"), StandardCharsets.UTF_8),
                    new TypeToken<List<Place>>() { }.getType());
        }
        return places;
    }

    // Equirectangular approximation, good enough to rank places around one city.
    private static double distance(LatLng a, LatLng b) {
        return Math.hypot(a.latitude - b.latitude, (a.longitude - b.longitude) * Math.cos(Math.toRadians(a.latitude)));
    }
}
