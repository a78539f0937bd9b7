/*
 * Lets the user pick a place and returns it to the caller as a RecentPlace serialized to JSON
 * under BundleUtils.EXTRA_PLACE with RESULT_OK. Choices come from three sources: an autocomplete
 * field backed by PlacesAdapter, the stored recent-places list, and home and work entries. The
 * home and work entries are fetched from the user's metadata when EXTRA_SHOW_LOCATIONS is true and
 * an account is active. Autocomplete picks are either resolved to full details through the Geo
 * Data API or, in destination mode without a place id, returned as plain typed text. Autocomplete
 * picks are then appended to the recent list and persisted before returning.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Location;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.PlacesUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PlacesActivity extends BaseRideActivity {

    private final static String TAG = PlacesActivity.class.getSimpleName();

    /**
     * This is an int extra: only 1 maps to destination mode, and any other or missing value (-1)
     * leaves placeType null.
     */
    private final static String EXTRA_PLACE_TYPE = "placeType";

    /**
     * The client is shared by PlacesAdapter for autocomplete queries and by the place-details
     * lookup in itemClickListener.
     */
    protected GoogleApiClient mGoogleApiClient;
    private TextView recentLabel;
    private TextView homeText;
    private TextView workText;
    private ListView recentList;
    private FrameLayout homeContainer;
    private FrameLayout workContainer;

    /**
     * Rows in showRecentPlaces are built in this list's order, so a row position indexes straight
     * into it. loadRecentPlaces may replace the list object with the one read from PlacesUtils.
     */
    private List<RecentPlace> recentPlaces = new ArrayList<>();
    /**
     * homePlace and workPlace are set only by applyUserLocations, which is also where their
     * containers are made visible.
     */
    private RecentPlace homePlace;
    private RecentPlace workPlace;

    private PlacesAdapter placesAdapter;

    private ProgressDialog progressDialog;

    public static final String EXTRA_SHOW_LOCATIONS = "show_locations";

    private boolean showLocations;

    private String placeType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_places_new);

        Intent intent = getIntent();
        // A missing extra defaults to true, so the home and work lookup runs unless the caller
        // opts out.
        showLocations = intent.getBooleanExtra(EXTRA_SHOW_LOCATIONS, true);
        placeType = placeTypeName(intent.getIntExtra(EXTRA_PLACE_TYPE, -1));

        // With enableAutoManage, the client follows this activity's lifecycle, and connection
        // failures reach onConnectionFailed through the listener passed as this.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 1, this)
                .addApi(Places.GEO_DATA_API)
                .build();

        final AutoCompleteTextView mAutocompleteTextView = (AutoCompleteTextView) findViewById(R.id.autocomplete_places);
        mAutocompleteTextView.setOnItemClickListener(itemClickListener);

        // Set up the adapter that will retrieve suggestions from the Places Geo Data API,
        // biased towards the last known location.

        LatLng lastLatLng = LocationUtils.getLastLatLng(this);
        // LatLngBounds.Builder needs at least one included point before build. The 0,0 fallback
        // keeps the build working when no last location is known, at the cost of biasing toward
        // that point.
        if (lastLatLng == null) {
            lastLatLng = new LatLng(0, 0);
        }

        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(lastLatLng)
                .build();
        // A null AutocompleteFilter leaves place types unrestricted, and placeType lets the
        // adapter offer the raw query in destination mode.
        placesAdapter = new PlacesAdapter(this, android.R.layout.simple_list_item_1,
                mGoogleApiClient, bounds, null, placeType);
        mAutocompleteTextView.setAdapter(placesAdapter);

        recentLabel = (TextView) findViewById(R.id.tv_places_recent);
        recentList = (ListView) findViewById(R.id.lv_places_list);
        homeContainer = (FrameLayout) findViewById(R.id.dr_places_home_container);
        homeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPlace(homePlace);
            }
        });
        workContainer = (FrameLayout) findViewById(R.id.dr_places_work_container);
        workContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnPlace(workPlace);
            }
        });
        homeText = (TextView) findViewById(R.id.dr_places_home);
        workText = (TextView) findViewById(R.id.dr_places_work);
        // Recent places load synchronously from storage, while saved locations arrive later over
        // the network.
        loadRecentPlaces();

        if (showLocations && SessionUtils.hasActiveAccount(this)) {
            loadSavedLocations();
        }
    }

    private String placeTypeName(int placeType) {
        switch (placeType) {
            case 1:
                return PlacesAdapter.TYPE_DESTINATION;
            default:
                return null;
        }
    }

    /**
     * Shows a progress dialog, validates the session with that dialog, then queues a user-metadata
     * GET with the current access token. Both response paths dismiss the dialog only while the
     * activity is not finishing, and errors are routed through ErrorHelper.
     */
    private void loadSavedLocations() {
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();

        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The session check completes asynchronously, so no request is built once the
                // activity is closing.
                if (!isFinishing()) {
                    String accessToken = SessionUtils.getAccessToken(PlacesActivity.this);

                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();
                                ErrorHelper.handleError(PlacesActivity.this, error);
                            }
                        }
                    };

                    Response.Listener<UserMetadata> listener = new Response.Listener<UserMetadata>() {
                        @Override
                        public void onResponse(UserMetadata response) {
                            handleMetadata(response);
                        }

                        public void handleMetadata(UserMetadata userMetadata) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();
                                if (userMetadata != null) {
                                    applyUserLocations(userMetadata);
                                }
                            }
                        }
                    };

                    Request<?> request = RequestHelper.getInstance(PlacesActivity.this).BuildGetUserMetadataRequest(
                            accessToken, listener, errorListener);

                    // Here this refers to the anonymous SessionUtils.Callback, so the request is
                    // tagged with that object, not the activity.
                    request.setTag(this);
                    VolleyHelper.getInstance(PlacesActivity.this).addToRequestQueue(request);
                }
            }
        });
    }

    /**
     * Matches each label against the localized home and work strings by lowercasing both sides.
     * For example, "HOME" matches if R.string.home is "Home". Other labels are ignored, and a
     * later location with the same label overwrites the earlier one.
     */
    private void applyUserLocations(UserMetadata userMetadata) {
        if (userMetadata.getLocations() != null) {
            for (Location location : userMetadata.getLocations()) {
                String label = location.getLabel().toLowerCase();
                if (label.contentEquals(getString(R.string.home).toLowerCase())) {
                    homePlace = new RecentPlace(getString(R.string.home), location.getAddress(), LocationUtils.getLatLngFromList(location.getCoordinate()));
                    homeText.setText(location.getAddress());
                    homeContainer.setVisibility(View.VISIBLE);
                } else if (label.contentEquals(getString(R.string.work).toLowerCase())) {
                    workPlace = new RecentPlace(getString(R.string.work), location.getAddress(), LocationUtils.getLatLngFromList(location.getCoordinate()));
                    workText.setText(location.getAddress());
                    workContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();
    }

    /**
     * Rebuilds the adapter from recentPlaces on each call, showing the name or, when the name is
     * null as for typed destinations, the address.
     */
    private void showRecentPlaces() {
        if (recentLabel.getVisibility() != View.VISIBLE) {
            recentLabel.setVisibility(View.VISIBLE);
        }

        if (recentList.getVisibility() != View.VISIBLE) {
            recentList.setVisibility(View.VISIBLE);
        }

        ArrayList<String> list = new ArrayList<>();
        for (RecentPlace recentPlace : recentPlaces) {
            list.add(recentPlace.getName() != null ? recentPlace.getName() : recentPlace.getAddress());
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        recentList.setAdapter(arrayAdapter);
        recentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly because the row list was built from recentPlaces in
                // the same order.
                returnPlace(recentPlaces.get(position));
            }
        });
    }

    /**
     * The label and list are shown only when at least one stored place exists; otherwise they keep
     * their layout visibility.
     */
    private void loadRecentPlaces() {
        // Shows the list of recently used places.
        recentPlaces.clear();
        if (PlacesUtils.hasRecentPlaces(this)) {
            recentPlaces = PlacesUtils.getRecentPlaces(this);
        }
        if (recentPlaces != null && recentPlaces.size() > 0) {
            showRecentPlaces();
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final PlacesAdapter.Prediction item = placesAdapter.getItem(position);
            // Details are looked up when the prediction has an id, or whenever the activity is not
            // in destination mode. Only a destination prediction without an id, the raw query
            // PlacesAdapter adds when nothing matched, is returned as typed text.
            if (item != null) {
                Log.i(TAG, "Autocomplete item selected: " + item.fullText);

            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
                if (item.placeId != null || placeType == null || !placeType.equals(PlacesAdapter.TYPE_DESTINATION)) {
                    // use Google Places to get place details
                    String placeId = String.valueOf(item.placeId);
                    // The lookup runs asynchronously, and its result arrives in
                    // placeResultCallback.
                    Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
                            .setResultCallback(placeResultCallback);
                    Log.i(TAG, "Called getPlaceById to get Place details for " + item.placeId);
                } else {
                    // user typed destination
                    selectPrediction(item);
                }
            }
        }
    };

    /**
     * On failure the screen stays open so the user can choose again. On success the first place
     * becomes a RecentPlace with name, address and coordinates, flagged as an airport when its
     * types include TYPE_AIRPORT. That place is saved to recents and returned.
     */
    private ResultCallback<PlaceBuffer> placeResultCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            handlePlaceBuffer(places);
        }

        public void handlePlaceBuffer(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete. Error: " +
                        places.getStatus().toString());
                // The PlaceBuffer must be released on every path, including this early return.
                places.release();
                return;
            }

            // Get the Place object from the buffer.
            final Place place = places.get(0);

            // Build a recent place from the place details.
            RecentPlace recentPlace = new RecentPlace(
                    place.getName().toString(),
                    place.getAddress().toString(),
                    place.getLatLng());
            // When the place has no type list, the airport flag keeps RecentPlace's default.
            if (place.getPlaceTypes() != null) {
                recentPlace.setAirport(place.getPlaceTypes().contains(Place.TYPE_AIRPORT));
            }
            addRecentPlace(recentPlace);
            returnPlace(recentPlace);

            Log.i(TAG, "Place details received: " + place.getName());

            // finish() only schedules teardown, so this release still runs after returnPlace.
            places.release();
        }
    };

    /**
     * Gson carries the place as a single string extra, and the caller must parse it back into a
     * RecentPlace.
     */
    private void returnPlace(RecentPlace recentPlace) {
        Intent result = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString(BundleUtils.EXTRA_PLACE, new Gson().toJson(recentPlace));
        result.putExtras(bundle);
        setResult(RESULT_OK, result);
        finish();
    }

    private void selectPrediction(PlacesAdapter.Prediction item) {
        // Name and coordinates stay null, and only the typed text is kept, as the address.
        RecentPlace recentPlace = new RecentPlace(null, String.valueOf(item.fullText), null);
        addRecentPlace(recentPlace);
        returnPlace(recentPlace);
    }

    /**
     * Places already present by contains, and so by RecentPlace.equals, are neither added nor
     * saved again. New places are appended at the end, and the whole list is written back through
     * PlacesUtils.
     */
    private void addRecentPlace(RecentPlace recentPlace) {
        if (!recentPlaces.contains(recentPlace)) {
            recentPlaces.add(recentPlace);
            PlacesUtils.setRecentPlaces(this, recentPlaces);
        }
    }

    /**
     * The error code is logged and shown in a short toast, with no retry. While the client is
     * disconnected, PlacesAdapter's queries return no predictions.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG,
                "onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

        Toast.makeText(this, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT).show();
    }
}
