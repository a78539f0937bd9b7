package com.lantara.android.template;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Adapter that handles Autocomplete requests from the Places Geo Data API.
 * Results are encoded as {@link PlacesAdapter.Prediction} objects to wrap the prediction ID and description objects.
 * <p>
 * Note that this adapter requires a valid {@link GoogleApiClient}.
 * The API client must be maintained in the encapsulating Activity, including all lifecycle and
 * connection states. The API client must be connected with the {@link Places#GEO_DATA_API} API.
 */
public class PlacesAdapter extends ArrayAdapter<PlacesAdapter.Prediction> implements Filterable {

    private static final String TAG = "PlaceAutocompleteAdapter";

    public static final String TYPE_DESTINATION = "destination";

    /**
     * Current results returned by this adapter.
     */
    private ArrayList<Prediction> predictions;

    /**
     * Handles autocomplete requests.
     */
    private GoogleApiClient googleApiClient;

    /**
     * The bounds used for Places Geo Data autocomplete API requests.
     */
    private LatLngBounds bounds;

    /**
     * The autocomplete filter used to restrict queries to a specific set of place types.
     */
    private AutocompleteFilter autocompleteFilter;

    /**
     * Place type; for destinations the raw query is offered when nothing matched.
     */
    private String placeType;

    /**
     * Constructor.
     *
     * @param context         Context.
     * @param resource        Layout resource.
     * @param googleApiClient the GoogleApiClient, with AutoManage enabled.
     * @param bounds          the LatLngBounds.
     * @param filter          the AutocompleteFilter.
     * @param placeType       the place type, or null.
     */
    public PlacesAdapter(Context context, int resource, GoogleApiClient googleApiClient,
                         LatLngBounds bounds, AutocompleteFilter filter, String placeType) {
        super(context, resource);
        this.googleApiClient = googleApiClient;
        this.bounds = bounds;
        this.autocompleteFilter = filter;
        this.placeType = placeType;
    }

    /**
     * Sets the bounds for all subsequent queries.
     */
    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    /**
     * Returns the number of results received in the last autocomplete query.
     */
    @Override
    public int getCount() {
        return predictions == null ? 0 : predictions.size();
    }

    /**
     * Returns an item from the last autocomplete query.
     */
    @Override
    public Prediction getItem(int position) {
        return predictions.get(position);
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<Prediction> found = queryPredictions(constraint);
                    if (found != null) {
                        // The API successfully returned results.
                        results.values = found;
                        results.count = found.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data (here, on the UI thread).
                    predictions = (ArrayList<Prediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    predictions = null;
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Submits an autocomplete query to the Places Geo Data Autocomplete API.
     * Results are returned as Prediction objects, ready to be cached.
     * Returns null if the API client is not available or the query did not complete
     * successfully.
     */
    private ArrayList<Prediction> queryPredictions(CharSequence constraint) {
        ArrayList<Prediction> resultList = null;
        if (googleApiClient.isConnected()) {
            String rawQuery = constraint.toString();
            Log.i(TAG, "Starting autocomplete query for: " + constraint);

            // Submit the query to the autocomplete API and retrieve a PendingResult that will
            // contain the results when the query completes.
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(googleApiClient, rawQuery, bounds,
                                    autocompleteFilter);

            // This method should have been called off the main UI thread. Block and wait for at most 60s
            // for a result from the API.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(60, TimeUnit.SECONDS);

            // Confirm that the query completed successfully, otherwise return null
            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Toast.makeText(getContext(), "Error contacting API: " + status.toString(),
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());
                autocompletePredictions.release();
                return resultList;
            }

            Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount()
                    + " predictions.");

            // Copy the results into our own data structure, because we can't hold onto the buffer.
            // AutocompletePrediction objects encapsulate the API response (place ID and description).
            Iterator<AutocompletePrediction> iterator = autocompletePredictions.iterator();
            resultList = new ArrayList<>(autocompletePredictions
                    .getCount());
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Get the details of this prediction and copy it into a new Prediction object.
                resultList.add(new Prediction(prediction.getPlaceId(), prediction.getFullText(null)));
            }

            // Release the buffer now that all data has been copied.
            autocompletePredictions.release();

            // For destinations, offer the raw text when nothing matched.
            if (resultList.size() == 0 && placeType != null && placeType.equals(TYPE_DESTINATION)) {
                resultList.add(new Prediction(null, rawQuery));
            }
        } else {
            Log.e(TAG, "Google API client is not connected for autocomplete query.");
        }
        return resultList;
    }

    class Prediction {
        public CharSequence placeId;
        public CharSequence fullText;

        Prediction(CharSequence placeId, CharSequence fullText) {
            this.placeId = placeId;
            this.fullText = fullText;
        }

        @Override
        public String toString() {
            return fullText.toString();
        }
    }
}
