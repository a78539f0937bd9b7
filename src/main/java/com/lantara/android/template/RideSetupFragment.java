/*
 * Runs the ride-booking screen: the user pans a map to choose a pickup point, which is
 * reverse-geocoded into an address, then confirms it and picks a drop-off through PlacesActivity.
 * Confirming loads service levels from the backend through Volley; when
 * FeatureUtils.shouldShowThirdPartyDrivers is on, cost and ETA estimates from a LyftPublicApi
 * client are merged into DetailedService entries and shown beside them. Choosing a service fills a
 * bottom sheet with per-service input fields and date and time pickers that set cTime;
 * checkRideValues validates everything and submitRide posts the ride, reporting it through
 * Callbacks. A Handler loop and the map's camera-idle listener keep nearby driver markers and the
 * nearest-driver ETA label current. Most state lives in shared fields such as mStartLoc, mEndLoc,
 * mMapLoc, selectedService and cTime, and the bottom sheet's hidden state resets it all.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.InputField;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.sdk.model.RideExtras;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.temp.DriveSessionNoCarCompany;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.template.async.MapsDownloadTask;
import com.lantara.android.template.fields.AirportCheckbox;
import com.lantara.android.template.fields.CheckboxField;
import com.lantara.android.template.fields.CouponField;
import com.lantara.android.template.fields.FieldFactory;
import com.lantara.android.template.fields.IField;
import com.lantara.android.template.fields.PickerField;
import com.lantara.android.template.fields.StepperField;
import com.lantara.android.template.fields.TextField;
import com.lantara.android.template.listeners.IGetRideDirectionsListener;
import com.lantara.android.template.lyft.DRLyftSDK;
import com.lantara.android.template.model.DetailedService;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.AnimationUtils;
import com.lantara.android.template.utils.FeatureUtils;
import com.lantara.android.template.utils.RiderError;
import com.lantara.android.template.views.DRMapTouchWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.lyft.lyftbutton.RideTypeEnum;
import com.lyft.networking.apiObjects.CostEstimate;
import com.lyft.networking.apiObjects.CostEstimateResponse;
import com.lyft.networking.apiObjects.Eta;
import com.lyft.networking.apiObjects.EtaEstimateResponse;
import com.lyft.networking.apiObjects.NearbyDriver;
import com.lyft.networking.apiObjects.NearbyDriversByRideType;
import com.lyft.networking.apiObjects.NearbyDriversResponse;
import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RideSetupFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, OnMapReadyCallback {

    /**
     * Intent extra set to true when booking is tried without an active account; SplashActivity is
     * then started from the activity with REQUEST_AUTH_CREATE_RIDE, so that result reaches the
     * activity, not this fragment.
     */
    public static final String EXTRA_AUTH_CREATE_RIDE = "auth_create_ride";
    public static final int REQUEST_AUTH_CREATE_RIDE = 1001;
    /**
     * No-op default for callbacks, so the field is never null; onAttach replaces it with the host
     * activity.
     */
    private static Callbacks emptyCallbacks = new Callbacks() {
        @Override
        public void onRideCreated(RiderRide ride) { }
    };
    private TextView serviceNameView;
    protected DrawerLayout dlDrawers;
    /**
     * mStartLoc is the confirmed pickup, mEndLoc the chosen drop-off, mMapLoc the current camera
     * target and mLatLng the last location passed to updateLocation or read from LocationUtils.
     */
    protected LatLng mStartLoc, mEndLoc, mMapLoc, mLatLng;
    protected LinearLayout chooseServiceContainer;
    private TempRide tempRide;
    private TextView pickupValueView, pickupDefaultView, dropoffView;
    private ImageView pickupLocationIcon, serviceExpandIcon;
    private ProgressBar pickupProgressBar;
    private ProgressDialog progressDialog;
    private CardView pickupContainer;
    private TextView driverDurationView, noServiceView, estimateView;
    private TextView dateTimeView;
    private Button pickupSetButton, scheduleButton;
    private DRMapTouchWrapper mapTouchWrapper;
    private LinearLayout extrasContainer, footerContainer, footerExtrasLayout;
    private NestedScrollView detailsScrollView;
    private RecyclerView serviceList;
    private ServiceLevelAdapter serviceLevelAdapter;
    private DetailedServiceAdapter detailedServiceAdapter;
    private List<Marker> nearbyDriverMarkers = new ArrayList<>();
    private List<DriverLocation> nearbyDrivers;
    private List<DetailedService> detailedServices = new ArrayList<>();
    private List<DriveSessionNoCarCompany> driveSessions = new ArrayList<>();
    private GoogleMap map;
    private FieldFactory fieldFactory;
    private ArrayList<IField> fields = new ArrayList<>();
    private HashMap<String, Marker> driverMarkers = new HashMap<>();
    /**
     * Number of per-level quote requests still outstanding; created in onServiceLevelsLoaded and
     * decremented by each completion in requestQuoteForLevel.
     */
    private AtomicInteger pendingServiceRequests;
    private Callbacks callbacks = emptyCallbacks;
    /**
     * Empty until a place is chosen or pickup is confirmed; these strings become the ride's from
     * and to values.
     */
    private String pickupAddress = "", dropoffAddress = "";
    /**
     * Chosen pickup time; null means no time is set yet, and resetBookingForm returns it to null.
     */
    protected Calendar cTime;
    /**
     * True while updateNearbyDrivers runs, so refreshDriversIfStale skips that poll tick.
     */
    private boolean updatingNearbyDrivers = false;
    /**
     * Starts true, so the first camera-idle event after the map loads, caused by the initial
     * programmatic move, does not start a reverse geocode; setData sets it again before moving the
     * camera itself.
     */
    private boolean ignoreCameraIdle = true;
    private LinearLayout sortContainer;
    private Button sortEtaButton, sortPriceButton;
    private LyftPublicApi lyftApi;
    private Handler pollHandler;
    private Runnable pollRunnable;
    private boolean pollingActive = false;
    /**
     * 0 means the pickup field and 1 the drop-off field, both in setData and in placesResult; the
     * starting value 3 matches neither, so a place result that arrives before any field is chosen
     * changes nothing.
     */
    protected int placeType = 3;
    /**
     * Together with driversFetchInFlight, limits fetchNearbyDrivers through isDriverRefreshDue to
     * one fetch at a time and at most one every 5000 ms.
     */
    private long lastDriverFetchTime = 0L;
    private boolean driversFetchInFlight = false;
    /**
     * Once true, updateLocation stops recentering the camera, so later location updates do not
     * fight the user's panning.
     */
    private boolean cameraFitted = false;
    private CustomBottomSheetBehavior bottomSheetBehavior;
    /**
     * Seconds to the nearest driver, as last passed to drawNearestDriver; showEtaDialog reads it.
     */
    private int nearestDriverEta = 0;
    private int selectedPosition = -1;
    /**
     * When true, the next focus event on the text fields is not turned into a click; see
     * onFocusChange.
     */
    private boolean suppressFocusClick = true;
    private boolean dropoffChanged = false;
    private boolean geocodingInProgress = false;
    /**
     * Drivers are fitted into the camera only on the first non-empty update; after that the flag
     * stays false.
     */
    private boolean shouldFitDrivers = true;
    private boolean readyFlag = true;
    /**
     * Set when the user asks for a quote, so the next updateQuote call opens QuoteDialog; silent
     * estimate refreshes leave it false.
     */
    private boolean quoteRequested = false;
    private Quote quote;
    private DetailedService selectedService;
    /**
     * Guards the backend nearby-drivers request so only one is in flight; cleared in both of its
     * listeners.
     */
    private boolean driversRequestPending = false;
    /**
     * Retrofit calls are added when enqueued and removed in their callbacks.
     */
    private final Set<Call> activeCalls = new HashSet<>();
    private boolean hasPendingService = false;

    /**
     * Loads the service levels available at mStartLoc; with no pickup it shows a
     * location-unavailable dialog instead. The response goes one of two ways: in third-party mode
     * onServiceLevelsLoaded fans out one quote per level and closes the progress dialog when the
     * last one returns; otherwise the dialog closes at once and the levels go straight to
     * ServiceLevelAdapter. updateNearby false also switches the sheet to the list and may
     * auto-select a sole level.
     */
    protected void getServicesForGroup(final boolean updateNearby) {
        if(mStartLoc != null && getActivity() != null) {
            // fetchLyftServices opens its own progress dialog before calling here, so a dialog
            // that is already showing is reused rather than stacked under a second one.
            if(progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = DialogUtils.BuildProgressDialog(getActivity());
                progressDialog.show();
            }
            VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetServiceLevelsRequest(SessionUtils.getAccessToken(getActivity()), LocationUtils.createLatLngDoubleArray(mStartLoc.latitude, mStartLoc.longitude), SessionUtils.hasActiveAccount(getActivity()), new com.android.volley.Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    List services = (List<ServiceLevel>)response;
                    // The fragment may have been detached by the time the response arrives;
                    // skipping the update avoids touching views and resources without an activity.
                    if(getActivity() != null) {
                        if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                            onServiceLevelsLoaded(services);
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            updateServiceLevelList(services);
                            showChooseServiceState();
                        }
                        // updateNearby true, used when a service is already selected, leaves the
                        // current details view alone instead of switching back to the list.
                        if(!updateNearby) {
                            showServiceList();
                            updateServiceVisibility(services);
                        }
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(getActivity() != null) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ErrorHelper.handleError(getActivity(), error, null);
                    }

                }
            }));
        } else {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.location_unavailable), getString(R.string.location_unavailable_text));
        }

    }

    /**
     * Starts the per-level quote fan-out. The counter is set to the full size before any request
     * goes out, so no completion can bring it to zero early. On a null or empty list the dialog
     * closes and the adapter is refreshed with detailedServices as it stands, since the clear
     * below happens only when levels exist.
     */
    private void onServiceLevelsLoaded(List<ServiceLevel> services) {
        if (services == null || services.isEmpty()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            refreshServiceAdapter();
            return;
        }

        detailedServices.clear();
        pendingServiceRequests = new AtomicInteger(services.size());

        for (ServiceLevel service : services) {
            requestQuoteForLevel(service);
        }
    }

    /**
     * Quotes one service level for the current pickup and drop-off with a start time of now. If a
     * precondition is missing it still decrements the counter, so the fan-out can finish. Example:
     * three levels where two quotes succeed and one fails: the counter goes 3, 2, 1, 0, and the
     * third completion collapses the sheet and shows the two quoted services.
     */
    private void requestQuoteForLevel(final ServiceLevel serviceLevel) {
        if (getActivity() == null || mStartLoc == null || mEndLoc == null || serviceLevel == null) {
            pendingServiceRequests.decrementAndGet();
            if (pendingServiceRequests.get() == 0) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                showChooseServiceState();
                refreshServiceAdapter();
            }
            return;
        }

        TempRide ride = new TempRide();
        ride.setFrom(pickupAddress);
        ride.setTo(dropoffAddress);
        ride.setGroupId(serviceLevel.getGroup());
        ride.setServiceLevelId(serviceLevel.getId());
        ride.setStartTime(new Date());
        ride.setStartLoc(LocationUtils.convertLatLngToList(mStartLoc));
        ride.setDestLoc(LocationUtils.convertLatLngToList(mEndLoc));

        VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetQuoteRequest(SessionUtils.getAccessToken(getActivity()), ride, true, new com.android.volley.Response.Listener() {
            @Override
            public void onResponse(Object response) {
                if (getActivity() == null) {
                    return;
                }

                pendingServiceRequests.decrementAndGet();

                Quote quote = (Quote) response;
                if (quote != null) {
                    // Only levels that came back with a quote become list entries, so a level
                    // whose request failed does not appear.
                    DetailedService detailedService = new DetailedService(DetailedService.PROVIDER_CLIENT, serviceLevel, quote);
                    detailedServices.add(detailedService);
                }

                // Whichever completion, success or error, brings the count to zero does the final
                // UI update, so it runs once per fan-out whatever the arrival order.
                if (pendingServiceRequests.get() == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showChooseServiceState();
                    refreshServiceAdapter();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) {
                    return;
                }

                pendingServiceRequests.decrementAndGet();

                if (pendingServiceRequests.get() == 0) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    showChooseServiceState();
                    refreshServiceAdapter();
                }
            }
        }));
    }

    /**
     * Pushes the current detailedServices list into DetailedServiceAdapter; the sort buttons also
     * call this after changing the adapter's sort order.
     */
    private void refreshServiceAdapter() {
        detailedServiceAdapter.updateData(detailedServices);
    }

    /**
     * Keeps the service-name label when a service is already chosen. Collapsing the sheet also
     * fires the sheet callback, which turns off map gestures.
     */
    private void showChooseServiceState() {
        if (selectedService == null) {
            serviceNameView.setText(getString(R.string.choose_a_service));
            serviceExpandIcon.setVisibility(View.GONE);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Copies the levels in order and adds a null entry wherever a run of corporate levels starts
     * or ends. Example: normal A, corporate B, corporate C, normal D gives A, null, B, C, null, D.
     * A corporate run at the end of the list gets no closing null.
     */
    private void updateServiceLevelList(List<ServiceLevel> serviceLevels) {
        List<ServiceLevel> displayList = new ArrayList<>();
        if(serviceLevels != null && serviceLevels.size() > 0) {
            boolean corporateList = false;
            for(ServiceLevel serviceLevel : serviceLevels) {
                if(serviceLevel.getLevelType() == ServiceLevel.LevelType.Corporate.getValue()) {
                    if(!corporateList) {
                        corporateList = true;
                        displayList.add(null);
                    }
                } else if(corporateList) {
                    corporateList = false;
                    displayList.add(null);
                }
                displayList.add(serviceLevel);
            }
        }
        serviceLevelAdapter.updateData(displayList);
    }

    /**
     * Setting suppressFocusClick means the next focus event on a form field does not fire a click
     * while the list is being shown.
     */
    private void showServiceList() {
        collapseServiceList();
        detailsScrollView.setVisibility(View.GONE);
        suppressFocusClick = true;
    }

    /**
     * A single available level is selected at once, with no quote attached, so the user goes
     * straight to its details; an empty list hides the chooser and shows noServiceView.
     */
    private void updateServiceVisibility(List<ServiceLevel> serviceLevels) {
        if(serviceLevels.size() > 0) {
            noServiceView.setVisibility(View.GONE);
            serviceList.setVisibility(View.VISIBLE);
            chooseServiceContainer.setVisibility(View.VISIBLE);
            if(serviceLevels.size() == 1) {
                ServiceLevel level = serviceLevels.get(0);
                selectService(new DetailedService(DetailedService.PROVIDER_CLIENT, level, null));
            }
        } else {
            chooseServiceContainer.setVisibility(View.GONE);
            serviceList.setVisibility(View.GONE);
            noServiceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes every registered click by view id; most branches first log an analytics event.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.cv_ride_setup_pickup_container:
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_search_pickup_field_clicked));
                // The pickup card reopens place search for the pickup, and placesResult then uses
                // placeType 0.
                placeType = 0;
                startPlacesActivity(placeType);
                break;
            case R.id.b_ride_setup_pickup_set:
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_set_pickup_button_clicked));
                confirmPickup();
                break;
            case R.id.tv_ride_setup_driver_duration:
                showEtaDialog();
                break;
            case R.id.rl_ride_service_container:
                // The header toggles only after a service is chosen, because before that there is
                // no details view to switch to.
                if (selectedService != null) {
                    toggleServiceList();
                }
                break;
            case R.id.tv_ride_setup_defaults_pickup:
                // Hiding the sheet fires hideFooterAndReset through the sheet callback, which
                // clears the locations and selection and gives the map back to the user.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                break;
            case R.id.tv_ride_setup_defaults_dropoff:
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_search_dropoff_field_clicked));
                // In third-party mode the drop-off is chosen from the map flow, since
                // confirmPickup opens drop-off search there, so tapping this field only hides the
                // sheet.
                if(FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                } else {
                    placeType = 1;
                    startPlacesActivity(placeType);
                }
                break;
            case R.id.tv_ride_setup_date_time:
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_set_time_field_clicked));
                showDatePicker();
                break;
            case R.id.ride_service_footer_extra_details:
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_extra_details_button_clicked));
                if(tempRide != null && selectedService != null) {
                    showExtraDetails();
                }
                break;
            case R.id.ride_service_footer_linearlayout_estimate:
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_quote_button_clicked));
                requestQuote();
                break;
            case R.id.ride_service_footer_button_schedule:
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_book_ride_button_clicked));
                checkRideValues();
                break;
            // Sort changes only restyle the two buttons and re-push the list; no new request is
            // made.
            case R.id.ride_setup_button_service_sort_eta:
                highlightEtaSort();
                detailedServiceAdapter.setSortOrder(DetailedServiceAdapter.SORT_ORDER_ETA);
                refreshServiceAdapter();
                break;
            case R.id.ride_setup_button_service_sort_price:
                highlightPriceSort();
                detailedServiceAdapter.setSortOrder(DetailedServiceAdapter.SORT_ORDER_PRICE);
                refreshServiceAdapter();
                break;
        }
    }

    /**
     * Styles ETA as the selected sort (dark, white text) and price as unselected;
     * highlightPriceSort is the mirror image.
     */
    private void highlightEtaSort() {
        sortEtaButton.setBackgroundResource(R.drawable.btn_round_left_dark);
        sortEtaButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
        sortPriceButton.setBackgroundResource(R.drawable.btn_round_right);
        sortPriceButton.setTextColor(ContextCompat.getColor(getContext(), R.color.client_primary));
    }

    private void highlightPriceSort() {
        sortEtaButton.setBackgroundResource(R.drawable.btn_round_left);
        sortEtaButton.setTextColor(ContextCompat.getColor(getContext(), R.color.client_primary));
        sortPriceButton.setBackgroundResource(R.drawable.btn_round_right_darker);
        sortPriceButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * Runs whenever the sheet reaches the hidden state, so closing the sheet by any route discards
     * the booking in progress.
     */
    private void hideFooterAndReset() {
        footerContainer.setVisibility(View.GONE);
        resetBookingForm();
    }

    /**
     * Needs geocoded text in the pickup field and a camera target; it copies the camera target
     * into mStartLoc, so the pickup is wherever the map was centered. In third-party mode the next
     * step is drop-off search (placeType 1); otherwise service levels load at once.
     */
    private void confirmPickup() {
        if (pickupValueView.length() > 0) {
            if (mMapLoc != null) {
                mStartLoc = mMapLoc;
                pickupAddress = pickupValueView.getText().toString();
                pickupDefaultView.setText(pickupAddress);
                if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                    placeType = 1;
                    startPlacesActivity(placeType);
                } else {
                    getServicesForGroup(false);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.map_location_error), Toast.LENGTH_SHORT).show();
            }
        } else {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.pickup_not_set), getString(R.string.pickup_not_set_text));
        }
    }

    /**
     * Does nothing until onMapReady has set map. It disables both the touch wrapper and map
     * scrolling, so drags are not taken by the map while the sheet is up.
     */
    private void setMapGesturesEnabled(boolean canGesture) {
        if (map != null) {
            mapTouchWrapper.setEnabled(canGesture);
            map.getUiSettings().setScrollGesturesEnabled(canGesture);
        }
    }

    /**
     * Requires selectedService to be non-null, since it is read without a check. A negative
     * preschedule interval means on-demand only, so a message is shown in place of the picker.
     * Otherwise the minimum date is now plus the interval in seconds, cut to midnight. Example:
     * interval 86400 at 20:00 gives tomorrow 20:00, so the earliest pickable day is tomorrow.
     */
    private void showDatePicker() {
        ServiceLevel serviceLevel = selectedService.getServiceLevel();
        if(serviceLevel != null && serviceLevel.getPrescheduleInterval() >= 0) {
            // isResumed keeps the dialog from being shown while the fragment is not in the
            // foreground.
            if(getActivity() != null && this.isResumed()) {
                Calendar cal = Calendar.getInstance();
                if(serviceLevel.getPrescheduleInterval() > 0)
                    cal.add(Calendar.SECOND, serviceLevel.getPrescheduleInterval());
                // The date parts are read before the time is cleared; clearing the time only moves
                // the minimum to the start of that same day.
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
                datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());
                datePickerDialog.show();
            }
        } else {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.book_on_demand), getString(R.string.book_on_demand_message));
        }
    }

    /**
     * Picking a date goes on to setDate, which opens the time picker, so date and time are always
     * chosen as a pair.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            setDate(year, month, dayOfMonth);
        }
    };

    /**
     * includesReturn is true when the extra-details dialog has put a return time on tempRide, so
     * QuoteDialog can show the return leg.
     */
    private void showQuoteDialog() {
        if(quote != null && selectedService != null) {
            boolean includesReturn = tempRide.getReturnTime() != null;
            QuoteDialog dialog = QuoteDialog.newInstance(quote, includesReturn);
            dialog.show(getActivity().getSupportFragmentManager(), "quoteDialog");
        }
    }

    private void showEtaDialog() {
        DialogUtils.ShowSimpleDialog(
                getActivity(),
                getString(R.string.estimated_pickup_time_title),
                String.format("%s %s %s",
                        getString(R.string.the_closest_driver_is),
                        formatEtaMinutes(nearestDriverEta),
                        getString(R.string.away)
                )
        );
    }

    /**
     * Times under 120 seconds show as 1 minute; others use whole minutes, rounded down. Examples:
     * 119 gives 1, 120 gives 2, 179 gives 2, 180 gives 3.
     */
    private String formatEtaMinutes(int etaSeconds) {
        int count = etaSeconds >= 120 ? etaSeconds / 60 : 1;
        return getResources().getQuantityString(R.plurals.numMinutes, count, count);
    }

    /**
     * If the list is on screen it is replaced by the selected service's details, otherwise the
     * list comes back.
     */
    private void toggleServiceList() {
        if(serviceList.isShown()) {
            expandServiceList();
        } else {
            collapseServiceList();
        }
    }

    /**
     * Shows the details pane and footer and hides the list and sort bar; the extras section of the
     * footer shows only for client-provided services, since third-party ones get no input fields.
     */
    private void expandServiceList() {
        serviceList.setVisibility(View.GONE);
        serviceExpandIcon.setImageResource(R.drawable.ic_expand_more_white_24dp);
        detailsScrollView.setVisibility(View.VISIBLE);
        footerContainer.setVisibility(View.VISIBLE);
        footerExtrasLayout.setVisibility(isClientProvider() ? View.VISIBLE : View.GONE);
        sortContainer.setVisibility(View.GONE);
    }

    private boolean isClientProvider() {
        return selectedService != null && (selectedService.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT));
    }

    /**
     * The sort bar shows only in third-party mode, where the list is backed by
     * DetailedServiceAdapter, the adapter that takes a sort order.
     */
    private void collapseServiceList() {
        detailsScrollView.setVisibility(View.GONE);
        footerContainer.setVisibility(View.GONE);
        serviceList.setVisibility(View.VISIBLE);
        serviceExpandIcon.setImageResource(R.drawable.ic_expand_less_white_24dp);
        sortContainer.setVisibility(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Started from the activity with request code 500, so the result reaches the activity, which
     * has to pass it to placesResult; the placeType extra tells PlacesActivity which field is
     * being filled.
     */
    private void startPlacesActivity(int type) {
        Intent i = new Intent(getActivity(), PlacesActivity.class);
        i.putExtra("placeType", type);
        getActivity().startActivityForResult(i, 500);
    }

    /**
     * Fails at attach time with the context's name if the host does not implement Callbacks,
     * instead of failing later when a ride is created.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callbacks = (Callbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each fragment instance starts with a blank ride; onRideExtraDetailsSaved and
        // resetBookingForm replace it later.
        tempRide = new TempRide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tapping the coupon button hides the soft keyboard and asks for a quote with requestQuote
        // true, so the quote dialog opens once the response arrives.
        View.OnClickListener couponClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                checkQuoteReady(true);
            }
        };
        fieldFactory = new FieldFactory();
        fieldFactory.setCouponListener(couponClickListener);
        extrasContainer = (LinearLayout)getActivity().findViewById(R.id.layout_ride_extras);
        footerExtrasLayout = (LinearLayout)getActivity().findViewById(R.id.ride_service_footer_linearlayout_extras);
        pickupLocationIcon = (ImageView)view.findViewById(R.id.dr_ride_setup_pickup_location_icon);
        pickupLocationIcon.setImageResource(R.drawable.ic_radio_button_off_24dp);
        pickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gray_500));
        pickupProgressBar = (ProgressBar)view.findViewById(R.id.dr_ride_setup_pickup_progressbar);
        pickupValueView = (TextView)view.findViewById(R.id.tv_ride_setup_values_pickup_value);
        pickupDefaultView = (TextView)getActivity().findViewById(R.id.tv_ride_setup_defaults_pickup);
        pickupDefaultView.setOnClickListener(this);
        pickupDefaultView.setOnFocusChangeListener(this);
        dropoffView = (TextView)getActivity().findViewById(R.id.tv_ride_setup_defaults_dropoff);
        dropoffView.setOnClickListener(this);
        dropoffView.setOnFocusChangeListener(this);
        pickupContainer = (CardView)view.findViewById(R.id.cv_ride_setup_pickup_container);
        pickupContainer.setOnClickListener(this);
        chooseServiceContainer = (LinearLayout)getActivity().findViewById(R.id.rl_ride_service_container);
        chooseServiceContainer.setOnClickListener(this);
        serviceExpandIcon = (ImageView)getActivity().findViewById(R.id.iv_service_expand_collapse);
        serviceExpandIcon.setVisibility(View.GONE);
        pickupSetButton = (Button)view.findViewById(R.id.b_ride_setup_pickup_set);
        pickupSetButton.setOnClickListener(this);
        // In third-party mode the pickup button leads to drop-off search, so its label is changed
        // to match.
        if(FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
            pickupSetButton.setText(getString(R.string.set_dropoff_location));
        }
        serviceNameView = (TextView)getActivity().findViewById(R.id.tv_service_name);
        detailsScrollView = (NestedScrollView)getActivity().findViewById(R.id.sv_ride_details);
        noServiceView = (TextView)getActivity().findViewById(R.id.tv_ride_service_none);
        dateTimeView = (TextView)getActivity().findViewById(R.id.tv_ride_setup_date_time);
        dateTimeView.setOnClickListener(this);
        dateTimeView.setOnFocusChangeListener(this);
        driverDurationView = (TextView)view.findViewById(R.id.tv_ride_setup_driver_duration);
        driverDurationView.setOnClickListener(this);
        serviceList = (RecyclerView)getActivity().findViewById(R.id.ride_service_list_recyclerview);
        serviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
        serviceList.setHasFixedSize(true);

        serviceLevelAdapter = new ServiceLevelAdapter(getActivity(), new ServiceLevelAdapter.Callback() {
            @Override
            public void onServiceLevelClicked(ServiceLevel item) {
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_service_list_clicked));
                selectService(new DetailedService(DetailedService.PROVIDER_CLIENT, item, null));
            }
        });

        detailedServiceAdapter = new DetailedServiceAdapter(getActivity(), new DetailedServiceAdapter.Callback() {
            @Override
            public void onServiceLevelClicked(DetailedService item) {
                selectService(item);
            }
        });

        // The list is backed by the detailed adapter only in third-party mode; every other path
        // uses the plain service-level adapter.
        serviceList.setAdapter(FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) ? detailedServiceAdapter : serviceLevelAdapter);

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout)getActivity().findViewById(R.id.coordinatorLayout);
        View bottomSheet = coordinatorLayout.findViewById(R.id.bottomSheet);
        bottomSheetBehavior = CustomBottomSheetBehavior.from(bottomSheet);
        // The sheet peeks at the height from computePeekHeight and starts hidden until a pickup is
        // confirmed.
        int peekHeight = computePeekHeight();
        bottomSheetBehavior.setPeekHeight(peekHeight);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setBottomSheetCallback(new CustomBottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Every non-hidden state locks the map and the hidden state unlocks it, so map
                // gestures follow the sheet's visibility.
                if(newState == BottomSheetBehavior.STATE_HIDDEN) {
                    hideFooterAndReset();
                    setMapGesturesEnabled(true);
                } else {
                    setMapGesturesEnabled(false);
                }
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        // Starts the driver polling loop; pollingActive stops onResume from starting a second
        // loop.
        startDriverPolling();

        LinearLayout extraDetailsContainer = (LinearLayout)getActivity().findViewById(R.id.ride_service_footer_extra_details);
        extraDetailsContainer.setOnClickListener(this);
        LinearLayout requestQuoteContainer = (LinearLayout)getActivity().findViewById(R.id.ride_service_footer_linearlayout_estimate);
        requestQuoteContainer.setOnClickListener(this);
        sortContainer = (LinearLayout)getActivity().findViewById(R.id.ride_setup_bottom_sheet_linearlayout_service_sort_container);
        estimateView = (TextView)getActivity().findViewById(R.id.ride_service_footer_textview_estimate);
        footerContainer = (LinearLayout)getActivity().findViewById(R.id.ride_service_footer_linearlayout_container);
        scheduleButton = (Button)getActivity().findViewById(R.id.ride_service_footer_button_schedule);
        scheduleButton.setOnClickListener(this);
        // Clears any booking state before the first use; isAdded is already true at this point, so
        // the reset runs.
        resetBookingForm();
        mapTouchWrapper = (DRMapTouchWrapper)view.findViewById(R.id.ride_setup_framelayout_mapcontainer);
        sortEtaButton = (Button)getActivity().findViewById(R.id.ride_setup_button_service_sort_eta);
        sortEtaButton.setOnClickListener(this);
        sortPriceButton = (Button)getActivity().findViewById(R.id.ride_setup_button_service_sort_price);
        sortPriceButton.setOnClickListener(this);
        highlightEtaSort();

        // The map is added as a child fragment, and onMapReady is called once it is ready.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().add(R.id.ride_setup_framelayout_mapcontainer, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }

    /**
     * In third-party mode fetches a client token and builds lyftApi once; when it is ready,
     * drivers are fetched if a refresh is due. A token failure is ignored here, and the
     * third-party features stay off because lyftApi remains null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
            if (lyftApi == null) {
                refreshLyftToken(new LyftApiCallback() {
                    @Override
                    public void onLyftApiReady(LyftPublicApi lyftServices) {
                        if (canRefreshDrivers()) {
                            fetchNearbyDrivers();
                        }
                    }

                    @Override
                    public void onTokenFailed() { }
                });
            }
        }
    }

    /**
     * Callbacks for the three async third-party steps; each step calls exactly one of its two
     * methods.
     */
    interface CostEstimateCallback {
        void onCostEstimates(List<DetailedService> services);
        void onCostFailed();
    }

    interface EtaEstimateCallback {
        void onEtaEstimates(List<DetailedService> services);
        void onEtaFailed();
    }

    interface LyftApiCallback {
        void onLyftApiReady(LyftPublicApi lyftServices);
        void onTokenFailed();
    }

    /**
     * Requests cost estimates for all ride types between pickup and drop-off and turns each one
     * into a PROVIDER_LYFT DetailedService. Missing prerequisites, a null or empty body, or a
     * network failure all end in onCostFailed, so the caller always hears back while the fragment
     * is added.
     */
    private void fetchCostEstimates(final CostEstimateCallback callback) {
        if (lyftApi == null || mStartLoc == null || mEndLoc == null) {
            callback.onCostFailed();
            return;
        }
        Call<CostEstimateResponse> call = lyftApi.getCosts(
                mStartLoc.latitude,
                mStartLoc.longitude,
                RideTypeEnum.ALL.toString(),
                mEndLoc.latitude,
                mEndLoc.longitude
        );

        activeCalls.add(call);
        call.enqueue(new Callback<CostEstimateResponse>() {
            @Override
            public void onResponse(Call<CostEstimateResponse> call, Response<CostEstimateResponse> response) {
                 if (!isAdded()) {
                    return;
                }

                activeCalls.remove(call);
                CostEstimateResponse costEstimateResponse = response.body();
                List<DetailedService> detailedServices = new ArrayList<>();

                if (hasCostEstimates(costEstimateResponse)) {
                    for (CostEstimate costEstimate : costEstimateResponse.cost_estimates) {
                        DetailedService detailedService = new DetailedService(DetailedService.PROVIDER_LYFT);

                        // A non-empty currency marks the price as valid; the price field is filled
                        // either way.
                        if (!TextUtils.isEmpty(costEstimate.currency)) {
                            detailedService.setValidPrice(true);
                        } else {
                            detailedService.setValidPrice(false);
                        }

                        detailedService.setName(costEstimate.display_name);
                        detailedService.setType(costEstimate.ride_type);
                        detailedService.setPrice(estimatedCostCents(costEstimate));
                        detailedService.setCurrencyCode(costEstimate.currency);

                        detailedServices.add(detailedService);
                    }

                    callback.onCostEstimates(detailedServices);
                } else {
                    callback.onCostFailed();
                }
            }

            @Override
            public void onFailure(Call<CostEstimateResponse> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }

                activeCalls.remove(call);
                callback.onCostFailed();
            }
        });
    }

    // Midpoint of the estimated cost range
    private int estimatedCostCents(CostEstimate costEstimate) {
        // Integer division drops a half cent: a minimum of 1200 and a maximum of 1551 sum to 2751,
        // which halves to 1375.
        return (costEstimate.estimated_cost_cents_max + costEstimate.estimated_cost_cents_min)/ 2;
    }

    private static boolean hasCostEstimates(CostEstimateResponse response) {
        return response != null
                && response.cost_estimates != null
                && !response.cost_estimates.isEmpty();
    }

    /**
     * Uses half the screen height in pixels, but switches to the full screen height when that half
     * is 300 dp or less. Examples: 1920 px at density 3 gives 960 px, which is 320 dp, so the peek
     * is 960; 1280 px at density 2.5 gives 640 px, which is 256 dp, so the peek is 1280.
     */
    private int computePeekHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;

        int computedHeight = screenHeight / 2;
        int dpHeight = (int) (computedHeight / metrics.density);

        if (dpHeight <= 300) {
            computedHeight = screenHeight;
        }

        return computedHeight;
    }

    /**
     * Adds the dialog over android.R.id.content on the back stack, so Back removes it;
     * onRideExtraDetailsSaved is the public way to hand the edited ride back.
     */
    private void showExtraDetails() {
        RideExtraDetailsDialog dialog = RideExtraDetailsDialog.newInstance(tempRide, selectedService.getServiceLevel().isRoundTripEnabled());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, dialog).addToBackStack(null).commit();
    }

    /**
     * Needs a known location and a confirmed pickup, plus a selected service, since
     * requestQuoteFromForm reads it without a check. The flag is set before the request so the
     * response opens the quote dialog.
     */
    private void requestQuote() {
        if(mLatLng == null) {
            Toast.makeText(getActivity(), getString(R.string.error_location_not_found), Toast.LENGTH_SHORT).show();
        } else if(mStartLoc == null) {
            Toast.makeText(getActivity(), getString(R.string.error_invalid_start_location), Toast.LENGTH_SHORT).show();
        } else {
            quoteRequested = true;
            requestQuoteFromForm();
        }
    }

    /**
     * The runnable reposts itself every 1000 ms after its first run, which is posted with no
     * delay. The Handler binds to the looper of the thread that creates it, here the main thread,
     * so ticks run on the UI thread; stopDriverPolling removes the runnable to end the loop.
     */
    private void startDriverPolling() {
        pollingActive = true;
        pollHandler = new Handler();
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                refreshDriversIfStale();
                pollHandler.postDelayed(this, 1000L);
            }
        };
        pollHandler.postDelayed(pollRunnable, 0L);
    }

    /**
     * The last search time is kept in default SharedPreferences, so it outlives this fragment; a
     * new screen opened soon after a search waits too. Example: with a search saved at time t,
     * ticks at t+7000 ms skip and the first tick at or after t+8000 ms fetches.
     */
    private void refreshDriversIfStale() {
        if (updatingNearbyDrivers) {
            return;
        }

        Date lastSearchTime = loadLastSearchTime();

        if (lastSearchTime == null) {
             getNearbyDrivers();
        } else {
            long currentTimestamp = Calendar.getInstance().getTime().getTime();
            long lastTimestamp = lastSearchTime.getTime();
            long staleIntervalMs = currentTimestamp - lastTimestamp;

            if (staleIntervalMs >= 8000L) {
                getNearbyDrivers();
            }
        }
    }

    /**
     * Called before the request is sent, so the 8000 ms window counts from send time, not from the
     * response.
     */
    private void saveLastSearchTime() {
        Context context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String lastSearchTime = gson.toJson(Calendar.getInstance().getTime());
        editor.putString("time", lastSearchTime);
        editor.apply();
    }

    /**
     * An empty stored string, as on first launch, gives null, which refreshDriversIfStale treats
     * as stale and so fetches at once.
     */
    private Date loadLastSearchTime() {
        Date lastSearchTimeDate = null;
        Context context = getActivity();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String lastSearchTimeString = sharedPreferences.getString("time", "");

        if (!lastSearchTimeString.isEmpty()) {
            Gson gson = new Gson();
            lastSearchTimeDate = gson.fromJson(lastSearchTimeString, Date.class);
        }

        return lastSearchTimeDate;
    }

    /**
     * Runs cost, then ETA, merges them, gives the result to the adapter, then loads the backend
     * levels through getServicesForGroup, which reuses the dialog opened here and closes it later.
     * Any failure skips straight to getServicesForGroup(false) without touching the adapter's
     * third-party list.
     */
    private void fetchLyftServices() {
        final List<DetailedService> costDetailedServices = new ArrayList<>();
        final List<DetailedService> etaDetailedServices = new ArrayList<>();

        progressDialog = DialogUtils.BuildProgressDialog(getActivity());
        progressDialog.show();

        fetchCostEstimates(new CostEstimateCallback() {
            @Override
            public void onCostEstimates(List<DetailedService> detailedServices) {
                costDetailedServices.addAll(detailedServices);
                fetchEtaEstimates(new EtaEstimateCallback() {
                    @Override
                    public void onEtaEstimates(List<DetailedService> detailedServices) {
                        etaDetailedServices.addAll(detailedServices);
                        List<DetailedService> mergedDetailedServices = mergeServices(costDetailedServices, etaDetailedServices);
                        detailedServiceAdapter.setLyftServices(mergedDetailedServices);
                        // Passing true when a service is already selected keeps
                        // getServicesForGroup from switching back to the list, for example while a
                        // saved selection is being restored.
                        getServicesForGroup(selectedService != null);
                    }

                    @Override
                    public void onEtaFailed() {
                        getServicesForGroup(false);
                    }
                });
            }

            @Override
            public void onCostFailed() {
                getServicesForGroup(false);
            }
        });
    }

    /**
     * Stores the new LyftPublicApi in the field before the callback runs, so canRefreshDrivers and
     * the fetch methods see it right away. Both results are dropped when the fragment is no longer
     * added.
     */
    private void refreshLyftToken(final LyftApiCallback callback) {
        DRLyftSDK.refreshClientToken(new DRLyftSDK.TokenRefreshedCallback() {
            @Override
            public void onTokenRefreshed(String accessToken) {
                if (!isAdded()) {
                    return;
                }

                lyftApi = DRLyftSDK.createPublicApi(getString(R.string.lyft_client_id), accessToken);
                callback.onLyftApiReady(lyftApi);
            }

            @Override
            public void onTokenRefreshFailed() {
                if (!isAdded()) {
                    return;
                }

                callback.onTokenFailed();
            }
        });
    }

    /**
     * Keeps only cost entries whose ride type also has an ETA entry, copying the ETA onto the cost
     * object in place. Example: cost types A and B with ETA types A and C give just A, carrying
     * C's neighbor A's ETA; B is left out. A type repeated in the ETA list adds the same cost
     * object more than once.
     */
    private List<DetailedService> mergeServices(List<DetailedService> costServices, List<DetailedService> etaServices) {
        List<DetailedService> mergedServices = new ArrayList<>();

        for (DetailedService costService : costServices) {
            for (DetailedService etaService : etaServices) {
                if (costService.getType().contentEquals(etaService.getType())) {
                    costService.setEta(etaService.getEta());
                    costService.setValidEta(etaService.isValidEta());
                    mergedServices.add(costService);
                }
            }
        }

        return mergedServices;
    }

    /**
     * Uses the confirmed pickup if there is one, otherwise the camera target, so ETAs can be shown
     * before a pickup is confirmed. An entry counts as having a valid ETA only when it has both a
     * ride type and a seconds value.
     */
    private void fetchEtaEstimates(final EtaEstimateCallback callback) {
        if (lyftApi == null || (mStartLoc == null && mMapLoc == null)) {
            callback.onEtaFailed();
            return;
        }

        LatLng start = mStartLoc != null ? mStartLoc : mMapLoc;

        Call<EtaEstimateResponse> call = lyftApi.getEtas(
                start.latitude,
                start.longitude,
                RideTypeEnum.ALL.toString()
        );

        activeCalls.add(call);
        call.enqueue(new Callback<EtaEstimateResponse>() {
            @Override
            public void onResponse(Call<EtaEstimateResponse> call, Response<EtaEstimateResponse> response) {
                if (!isAdded()) {
                    return;
                }

                activeCalls.remove(call);
                EtaEstimateResponse etaEstimateResponse = response.body();

                if (hasEtaEstimates(etaEstimateResponse)) {
                    List<Eta> etaEstimates = etaEstimateResponse.eta_estimates;
                    List<DetailedService> detailedServices = new ArrayList<>();

                    for (Eta eta : etaEstimates) {
                        DetailedService detailedService = new DetailedService(DetailedService.PROVIDER_LYFT);

                        if (!TextUtils.isEmpty(eta.ride_type) && eta.eta_seconds != null) {
                            detailedService.setValidEta(true);
                        } else {
                            detailedService.setValidEta(false);
                        }

                        if (!TextUtils.isEmpty(eta.ride_type)) {
                            detailedService.setType(eta.ride_type);
                        }

                        if (eta.eta_seconds != null) {
                            detailedService.setEta(eta.eta_seconds);
                        }

                        detailedServices.add(detailedService);
                    }

                    callback.onEtaEstimates(detailedServices);
                } else {
                    callback.onEtaFailed();
                }
            }

            @Override
            public void onFailure(Call<EtaEstimateResponse> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }

                activeCalls.remove(call);
                callback.onEtaFailed();
            }
        });
    }

    private boolean hasEtaEstimates(EtaEstimateResponse response) {
        return response != null
                && response.eta_estimates != null
                && !response.eta_estimates.isEmpty();
    }

    /**
     * Only the passenger stepper and coupon field feed the quote; other extras are read only when
     * booking. With no passenger field the count stays 0. cTime may be null here, and the drop-off
     * is passed as null when unset; the ride is built on this.tempRide so saved extra details are
     * kept.
     */
    private void requestQuoteFromForm() {
        int passengerCount = 0;
        String couponCode = null;
        for (IField field : fields) {
            if (field instanceof StepperField) {
                if (field.getField().getInputType() == InputField.InputType.Passengers.getValue()) {
                    passengerCount = ((StepperField) field).getIntegerForField();
                }
            } else if (field instanceof CouponField) {
                couponCode = ((CouponField) field).getStringForField();
            }
        }
        TempRide tempRide = TempRide.CreateNewRide(this.tempRide, cTime != null ? cTime.getTime() : null, LocationUtils.convertLatLngToList(mStartLoc), mEndLoc != null ? LocationUtils.convertLatLngToList(mEndLoc) : null, pickupAddress, dropoffAddress, passengerCount, selectedService.getServiceLevel(), couponCode);
        fetchQuote(tempRide);
    }

    /**
     * Success goes to updateQuote and errors to ErrorHelper, each only while the fragment has an
     * activity.
     */
    private void fetchQuote(TempRide ride) {
        if(getActivity() != null) {
            VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity())
                    .BuildGetQuoteRequest(SessionUtils.getAccessToken(getActivity()), ride, new com.android.volley.Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            Quote rideQuote = (Quote) response;
                            if(getActivity() != null) {
                                updateQuote(rideQuote);
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if(getActivity() != null) {
                                ErrorHelper.handleError(getActivity(), error, null);
                            }
                        }
                    }));
        }
    }

    /**
     * Text fields that take focus act as though they were tapped, so moving focus into them opens
     * their picker or search. Example: with suppressFocusClick true, the first focus gain does
     * nothing and clears the flag; the next focus gain fires a click. Losing focus also clears the
     * flag.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus && !suppressFocusClick) {
            v.performClick();
        } else {
            suppressFocusClick = false;
        }
    }

    /**
     * Stores the map and its initial target, turns on the my-location layer only when
     * fine-location permission is granted, and locks gestures if the sheet is already showing. It
     * then adds a camera-idle listener that tracks the pickup point and a one-shot layout listener
     * that sets the map padding and the first camera position.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMapLoc = map.getCameraPosition().target;
        mapTouchWrapper.setMap(googleMap);
        if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        // The sheet may already be collapsed or expanded by the time the map loads, so its state
        // is checked here as well as in the sheet callback.
        int state = bottomSheetBehavior.getState();
        switch(state) {
            case BottomSheetBehavior.STATE_COLLAPSED:
            case BottomSheetBehavior.STATE_EXPANDED:
                setMapGesturesEnabled(false);
                break;
        }
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if(map != null && map.getCameraPosition() != null && map.getCameraPosition().target != null) {
                    mMapLoc = map.getCameraPosition().target;
                    Location mapLocation = new Location("");
                    mapLocation.setLatitude(mMapLoc.latitude);
                    mapLocation.setLongitude(mMapLoc.longitude);
                    // A user pan reverse-geocodes the new center and overwrites the pickup text; a
                    // programmatic move only clears the flag, so the next pan is handled.
                    if(!ignoreCameraIdle) {
                        updateLocation(mapLocation, true);
                    } else {
                        ignoreCameraIdle = false;
                    }
                    if (canRefreshDrivers()) {
                        fetchNearbyDrivers();
                        // A baseline of 0 means no directions ETA is known, so only third-party
                        // estimates can fill the label.
                        updateDriverEta(0);
                    }
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_schedule_ride_map_panned));
                }
            }
        });
        // Waits for layout because the pickup card's position is not known until then; the host
        // must be MainActivity, since it is cast to it for the toolbar.
        pickupContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(getActivity() != null && getActivity().getWindow() != null) {
                    int windowHeight = getActivity().getWindow().findViewById(android.R.id.content).getHeight();
                    Toolbar toolbar = ((MainActivity)getActivity()).getActionBarToolbar();
                    if(toolbar != null)
                        windowHeight -= toolbar.getHeight();
                    int viewBottom = pickupContainer.getTop();
                    // Pads the map bottom by the space from the card's top to the window bottom,
                    // so the camera target sits above the card. Example: 1800 px of content minus
                    // a 168 px toolbar gives 1632, and a card top of 1200 gives 432 px of padding.
                    map.setPadding(0, 0, 0, windowHeight - viewBottom);
                    mLatLng = LocationUtils.getLastLatLng(getActivity());
                    if(mLatLng != null) {
                        moveMapTo(mLatLng, false);
                    } else {
                        // With no stored location the camera starts at these fixed coordinates.
                        moveMapTo(new LatLng(39.0, -95.0), false);
                    }
                }
                // The listener removes itself after its first run, so the padding and first
                // centering happen once.
                pickupContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Every prerequisite for a third-party driver fetch: an activity, the feature flag, the map, a
     * camera target, an API client and an elapsed rate limit.
     */
    private boolean canRefreshDrivers() {
        return getActivity() != null
                && FeatureUtils.shouldShowThirdPartyDrivers(getActivity())
                && map != null
                && mMapLoc != null
                && lyftApi != null
                && isDriverRefreshDue();
    }

    /**
     * Example: after a fetch at time t, checks at t+4999 ms return false and at t+5000 ms return
     * true; the initial value of 0 makes the first check pass. lastDriverFetchTime changes only
     * when a response holds drivers, so after an empty response the next check can fetch at once.
     */
    private boolean isDriverRefreshDue() {
        return !driversFetchInFlight && System.currentTimeMillis() - lastDriverFetchTime >= 5_000L;
    }

    /**
     * Picks the smaller of the best positive third-party ETA and the positive baseline from
     * directions. Examples: 240 and 300 give 240; 0 and 300 give 300; 0 and 0 give -1, which hides
     * the label. On failure the label changes only when a positive baseline exists.
     */
    private void updateDriverEta(final int baselineEta) {
        fetchEtaEstimates(new EtaEstimateCallback() {
            @Override
            public void onEtaEstimates(List<DetailedService> detailedServices) {
                if (!isAdded()) {
                    return;
                }

                int etaCandidate = nearestEta(detailedServices);

                if (etaCandidate > 0 && baselineEta > 0) {
                    etaCandidate = etaCandidate < baselineEta ? etaCandidate : baselineEta;
                    drawNearestDriver(etaCandidate);
                } else {
                    drawNearestDriver(etaCandidate > 0 ? etaCandidate : baselineEta > 0 ? baselineEta : -1);
                }
            }

            @Override
            public void onEtaFailed() {
                if (isAdded()) {
                    if (baselineEta > 0) {
                        drawNearestDriver(baselineEta);
                    }
                }
            }
        });
    }

    /**
     * Returns the smallest positive ETA, or 0 when none is positive. Example: 0, 300 and 180 give
     * 180.
     */
    private int nearestEta(List<DetailedService> detailedServices) {
        int minimumEta = 0;

        for (DetailedService detailedService : detailedServices) {
            if (detailedService.getEta() > 0 && (minimumEta == 0 || minimumEta > detailedService.getEta())) {
                minimumEta = detailedService.getEta();
            }
        }

        return minimumEta;
    }

    /**
     * Stores the choice, switches the sheet to its details and sets the title. Client services get
     * their time label, input fields and a silent quote attempt; third-party services get no
     * fields and a fixed now label.
     */
    private void selectService(DetailedService service) {
        selectedService = service;
        serviceExpandIcon.setVisibility(View.VISIBLE);
        expandServiceList();
        serviceNameView.setText(service.getName());

        if (selectedService.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT)) {
            applyPrescheduleLabel(selectedService.getServiceLevel());
            buildInputFields(selectedService.getServiceLevel());
            checkQuoteReady(false);
        } else if (selectedService.getProvider().contentEquals(DetailedService.PROVIDER_LYFT)) {
            clearFieldViews();
            setNowLabel();
        }
    }

    /**
     * Views and field objects are cleared together, so fields matches the container's children as
     * long as buildInputFields is the only thing that adds them.
     */
    private void clearFieldViews() {
        if (extrasContainer.getChildCount() > 0) {
            extrasContainer.removeAllViews();
            fields.clear();
        }
    }

    private void setNowLabel() {
        dateTimeView.setText(getString(R.string.now));
        dateTimeView.setBackgroundResource(android.R.color.transparent);
    }

    /**
     * A negative interval means on-demand only, so the label reads now. Otherwise an empty label
     * or now becomes the choose prompt, while an already chosen date and time is kept.
     */
    private void applyPrescheduleLabel(ServiceLevel level) {
        if(level.getPrescheduleInterval() < 0) {
            setNowLabel();
        } else {
            String prescheduleValue = dateTimeView.getText().toString();
            if(TextUtils.isEmpty(prescheduleValue) || prescheduleValue.contentEquals(getString(R.string.now))) {
                dateTimeView.setText(getString(R.string.choose));
            }
            dateTimeView.setBackgroundResource(R.drawable.dr_edit_text_focused);
        }
    }

    /**
     * Rebuilds the form from the service level's input fields in order; types for which
     * FieldFactory returns null get no view and no entry in fields.
     */
    private void buildInputFields(ServiceLevel serviceLevel)
    {
        clearFieldViews();

        for (InputField field : serviceLevel.getInputFields())
        {
            IField fieldInput = fieldFactory.getField(field);

            if(fieldInput != null)
            {
                extrasContainer.addView(fieldInput.buildView(getActivity()));
                fields.add(fieldInput);
            }
        }
    }

    /**
     * cTime takes the picked date with the current clock time, and the label updates before the
     * time picker opens. The picker starts at now, or at now plus the interval when the picked
     * moment is within the interval. Example: interval 3600 at 14:20 with today picked starts the
     * picker at 15:20; tomorrow starts it at 14:20.
     */
    protected void setDate(int year, int month, int day) {
        cTime = Calendar.getInstance();
        cTime.set(Calendar.YEAR, year);
        cTime.set(Calendar.MONTH, month);
        cTime.set(Calendar.DAY_OF_MONTH, day);
        updateDateTimeLabel();
        if(getActivity() != null && this.isResumed()) {
            Calendar currentTime = Calendar.getInstance();
            ServiceLevel serviceLevel = selectedService.getServiceLevel();
            if(serviceLevel.getPrescheduleInterval() > 0 && cTime.getTimeInMillis() - currentTime.getTimeInMillis() < serviceLevel.getPrescheduleInterval() * 1000L)
            {
                currentTime.add(Calendar.SECOND, serviceLevel.getPrescheduleInterval());
            }
            int hourOfDay = currentTime.get(Calendar.HOUR_OF_DAY);
            int minute = currentTime.get(Calendar.MINUTE);
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), timeSetListener, hourOfDay, minute, DateFormat.is24HourFormat(getActivity()));
            timePickerDialog.show();
        }
    }

    private void updateDateTimeLabel() {
        if (getActivity() != null) {
            dateTimeView.setText(String.format("%s %s", DateTimeUtils.formatDate(getActivity(), cTime.getTime()), DateTimeUtils.formatTime(getActivity(), cTime.getTime())));
        }
    }

    private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTime(hourOfDay, minute);
        }
    };

    /**
     * Checks the picked time against now with seconds and milliseconds cleared. Example: interval
     * 1800 at 14:20:37 compares with 14:20:00; 14:45 is 1500000 ms ahead and shows a 30-minute
     * error, while 14:50 is exactly 1800000 ms and is accepted. On error cTime already holds the
     * rejected hour and minute, but the label and quote are not updated.
     */
    protected void setTime(int hourOfDay, int minute) {
        cTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cTime.set(Calendar.MINUTE, minute);
        ServiceLevel serviceLevel = selectedService.getServiceLevel();
        if(serviceLevel.getPrescheduleInterval() > 0) {
            Calendar currentTime = Calendar.getInstance();
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);
            if(cTime.getTimeInMillis() - currentTime.getTimeInMillis() < serviceLevel.getPrescheduleInterval() * 1000) {
                showIntervalError(serviceLevel.getPrescheduleInterval()/60);
                return;
            }
        }
        updateDateTimeLabel();
        checkQuoteReady(false);
    }

    /**
     * Sends a quote request only when a location (device or pickup), a drop-off and a time are all
     * known. With requestQuote true, a missing drop-off shows a dialog; a missing time stays
     * silent. The flag is set after the request is queued, which is fine because the Volley
     * response is handled later on the main thread.
     */
    protected void checkQuoteReady(boolean requestQuote) {
        if(mLatLng != null || mStartLoc != null) {
            if(mEndLoc != null) {
                if(cTime != null) {
                    requestQuoteFromForm();
                    if (requestQuote) {
                        quoteRequested = true;
                    }
                }
            } else {
                if(requestQuote)
                    DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.destination_not_set), getString(R.string.destination_not_set_message));
            }
        }
    }

    /**
     * Always zooms to level 16; does nothing before the map is ready or when no point is given.
     */
    private void moveMapTo(LatLng latLng, boolean animate) {
        if(latLng != null && map != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 16.0f);
            if(animate) {
                map.animateCamera(update);
            } else {
                map.moveCamera(update);
            }
        }
    }

    /**
     * Reads the chosen place as JSON from the result extras; places without an address or
     * coordinates, and results that are not RESULT_OK, change nothing. setData runs before the
     * labels change, so any fetch it starts uses the new location together with the previous
     * address strings.
     */
    protected void placesResult(int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            if(data.getExtras() != null) {
                String placeJson = data.getExtras().getString(BundleUtils.EXTRA_PLACE);
                Gson gson = new Gson();
                RecentPlace place = gson.fromJson(placeJson, RecentPlace.class);
                if(place != null && place.getAddress() != null && place.getLatLng() != null) {
                    setData(place);
                    if (placeType == 0) {
                        pickupAddress = place.getAddress();
                        pickupValueView.setText(pickupAddress);
                        pickupDefaultView.setText(pickupAddress);
                    } else if (placeType == 1) {
                        dropoffAddress = place.getAddress();
                        dropoffView.setText(dropoffAddress);
                        dropoffChanged = true;
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: a service, then a destination (required when no level is known or the
     * level requires one), then a pickup, then the time. Client services go to submitRide with 1
     * passenger and an empty coupon, both of which the form fields may override; third-party
     * services go to scheduleLyftRide.
     */
    public void checkRideValues() {
        if(selectedService == null && !hasPendingService) {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.service_not_set), getString(R.string.service_not_set_text));
        } else if(mEndLoc == null && (selectedService == null || selectedService.getServiceLevel() == null || selectedService.getServiceLevel().isDestinationRequired())) {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.destination_not_set), getString(R.string.destination_not_set_message));
        } else if(mStartLoc != null) {
            if(isScheduleValid()) {
                if(selectedService.getProvider().contentEquals(DetailedService.PROVIDER_CLIENT)) {
                    submitRide(cTime, mStartLoc, mEndLoc, pickupAddress, dropoffAddress, 1, selectedService.getServiceLevel(), "");
                } else if (selectedService.getProvider().contentEquals(DetailedService.PROVIDER_LYFT)) {
                    scheduleLyftRide();
                }
            }

        } else {
            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.location_unavailable), getString(R.string.location_unavailable_text));
        }
    }

    /**
     * Without an active account the user is sent to sign in first, flagged with
     * EXTRA_AUTH_CREATE_RIDE; otherwise the ride is handed to DRLyftSDK with both locations and
     * the chosen service.
     */
    private void scheduleLyftRide() {
        if (getActivity() != null) {
            if (!SessionUtils.hasActiveAccount(getActivity())) {
                Intent authIntent = new Intent(getActivity(), SplashActivity.class);
                authIntent.putExtra(EXTRA_AUTH_CREATE_RIDE, true);
                getActivity().startActivityForResult(authIntent, REQUEST_AUTH_CREATE_RIDE);
            } else {
                DRLyftSDK.scheduleRide(getActivity(), getString(R.string.lyft_client_id), mStartLoc, mEndLoc, selectedService);
            }
        }
    }

    /**
     * A now label first sets cTime to the current time. A null cTime shows the invalid-time
     * dialog. A positive interval is checked against now with seconds cleared, and the minutes in
     * the message are rounded up: an interval of 90 seconds reports 2 minutes. A service with no
     * level passes the time check.
     */
    private boolean isScheduleValid() {
        boolean valid = false;

        if (dateTimeView.getText().toString().equals(getString(R.string.now))) {
            cTime = Calendar.getInstance();
        }

        if(cTime == null) {
            showInvalidTimeDialog();
        } else {
            ServiceLevel serviceLevel = selectedService.getServiceLevel();

            if(serviceLevel != null && serviceLevel.getPrescheduleInterval() > 0) {
                int interval = serviceLevel.getPrescheduleInterval();
                Calendar currentTime = Calendar.getInstance();
                currentTime.set(Calendar.SECOND, 0);
                currentTime.set(Calendar.MILLISECOND, 0);
                long curRoundedTime = currentTime.getTimeInMillis();
                if(cTime.getTimeInMillis() - curRoundedTime < interval * 1000) {
                    showIntervalError((int)Math.ceil(interval/60.0));
                } else {
                    valid = true;
                }
            } else {
                valid = true;
            }
        }

        return valid;
    }

    /**
     * Confirming the dialog reopens the date picker, so the user goes straight back to choosing a
     * time.
     */
    private void showInvalidTimeDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.invalid_pickup_time_title))
                .setMessage(getString(R.string.error_pickup_time_not_set_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDatePicker();
                    }
                }).show();
    }

    private void showIntervalError(int interval) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.invalid_pickup_time_title))
                .setMessage(String.format("%s %s %s", getString(R.string.invalid_pickup_interval_start), interval, getString(R.string.invalid_pickup_interval_end)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDatePicker();
                    }
                }).show();
    }

    /**
     * Walks the fields in order; the first invalid one shows a dialog naming its title and stops
     * the booking. Each completed field adds a name-value pair to parallel lists, except the
     * passenger stepper, which replaces passengers, and the coupon field, which replaces coupon.
     * The ride is built on tempRide, then either sent to sign-in or posted as a create-ride
     * request.
     */
    private void submitRide(Calendar time, LatLng startLatLng, LatLng endLatLng, String from, String to, int passengers, ServiceLevel serviceLevel, String coupon) {
        List<String> extraNames = new ArrayList<>();
        List<Object> extraValues = new ArrayList<>();

        String airline = null, flightNumber = null;
        boolean isValid = true;

        for (IField field : fields) {
            if (!field.isValid()) {
                isValid = false;
                DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.invalid_input), getString(R.string.invalid_required_field, field.getField().getTitle()));
                break;
            }

            if (field.isCompleted(field.getField().isRequired())) {
                if (field instanceof TextField) {
                    extraNames.add(field.getField().getExtraKeyName());
                    extraValues.add(((TextField) field).getStringForField());
                } else if (field instanceof StepperField) {
                    if (field.getField().getInputType() == InputField.InputType.Passengers.getValue()) {
                        passengers = ((StepperField) field).getIntegerForField();
                    } else {
                        extraNames.add(field.getField().getExtraKeyName());
                        extraValues.add(((StepperField) field).getIntegerForField());
                    }
                } else if (field instanceof CheckboxField) {
                    extraNames.add(field.getField().getExtraKeyName());
                    extraValues.add(((CheckboxField) field).getBooleanForField());
                } else if (field instanceof PickerField) {
                    extraNames.add(field.getField().getExtraKeyName());
                    extraValues.add(((PickerField) field).getStringForField());
                } else if (field instanceof AirportCheckbox) {
                    // Index 0 holds the airline and index 1 the flight number; each is stored both
                    // as an extra pair and on the ride.
                    String values[] = ((AirportCheckbox) field).getStringsForField();
                    extraNames.add("Airline");
                    extraValues.add(values[0]);
                    airline = values[0];
                    extraNames.add("Flight#");
                    extraValues.add(values[1]);
                    flightNumber = values[1];
                } else if (field instanceof CouponField) {
                    coupon = ((CouponField) field).getStringForField();
                }
            }
        }

        if (isValid) {
            TempRide ride = TempRide.CreateNewRide(tempRide, time.getTime(), LocationUtils.convertLatLngToList(startLatLng), endLatLng != null ? LocationUtils.convertLatLngToList(endLatLng) : null, from, to, passengers, serviceLevel, coupon);

            // Extras are attached only when at least one pair was collected.
            if (extraNames.size() > 0 && extraValues.size() > 0) {
                RideExtras rideExtras = new RideExtras();
                rideExtras.setNames(extraNames);
                rideExtras.setValues(extraValues);
                ride.setExtras(rideExtras);
            }

            if (airline != null && flightNumber != null) {
                ride.setAirline(airline);
                ride.setFlightNumber(flightNumber);
            }

            if (getActivity() != null) {
                if (!SessionUtils.hasActiveAccount(getActivity())) {
                    Intent authIntent = new Intent(getActivity(), SplashActivity.class);
                    authIntent.putExtra(EXTRA_AUTH_CREATE_RIDE, true);
                    getActivity().startActivityForResult(authIntent, REQUEST_AUTH_CREATE_RIDE);
                } else {
                    progressDialog = DialogUtils.BuildProgressDialog(getActivity());
                    progressDialog.show();

                    VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildCreateRideRequest(SessionUtils.getAccessToken(getActivity()), ride, new com.android.volley.Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            RiderRide serverRide = (RiderRide) response;
                            if (getActivity() != null) {
                                progressDialog.dismiss();
                                // Hiding the sheet fires hideFooterAndReset through the sheet
                                // callback, so the form is cleared before the host receives the
                                // new ride.
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                                callbacks.onRideCreated(serverRide);
                            }
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() != null) {
                                progressDialog.dismiss();
                                ErrorHelper.handleError(getActivity(), error, new RiderError());
                            }
                        }
                    }));
                }
            }
        }
    }

    private void stopDriverPolling() {
        pollingActive = false;
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Guarded by isAdded because the sheet callback can fire outside the view lifecycle. Text
     * views are written only when they differ from the target value. The pickup value text and
     * camera target are kept, so the map still shows the last pickup address.
     */
    private void resetBookingForm() {
        if(isAdded()) {
            mStartLoc = null;
            mEndLoc = null;
            if (pickupDefaultView.length() > 0) {
                pickupDefaultView.setText("");
            }
            if (dropoffView.length() > 0) {
                dropoffView.setText("");
            }
            if (!dateTimeView.getText().toString().contentEquals(getString(R.string.now))) {
                dateTimeView.setText(getString(R.string.now));
            }
            cTime = null;
            tempRide = new TempRide();
            detailsScrollView.setVisibility(View.GONE);
            estimateView.setText(getString(R.string.estimate));
            selectedService = null;
        }
    }

    /**
     * A pickup place moves the camera there with the next idle event ignored, so the chosen
     * address is not overwritten by reverse geocoding; mStartLoc is set later by confirmPickup. A
     * drop-off sets mEndLoc. Once start and end are known, third-party mode reloads all services
     * and other modes try a silent quote. Airport places tick every airport checkbox.
     */
    protected void setData(RecentPlace place) {
        LatLng placeLatLng = place.getLatLng();
        if(placeType == 0) {
            ignoreCameraIdle = true;
            mMapLoc = placeLatLng;
            moveMapTo(placeLatLng, false);
        } else if(placeType == 1) {
            mEndLoc = placeLatLng;
        }
        if((mLatLng != null || mStartLoc != null) && mEndLoc != null) {
            if(FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                fetchLyftServices();
            } else {
                ignoreCameraIdle = true;
                checkQuoteReady(false);
            }
        }
        if(place.isAirport()) {
            checkAirportFields();
        }
    }

    private void checkAirportFields() {
        for(IField field : fields) {
            if(field instanceof AirportCheckbox) {
                ((AirportCheckbox)field).setChecked(true);
            }
        }
    }

    /**
     * Host contract; onRideCreated receives the server's copy of a ride after a successful create
     * request.
     */
    public interface Callbacks {
        void onRideCreated(RiderRide ride);
    }

    /**
     * Backend driver search around the camera target; it is skipped while one is pending, and the
     * search time is saved before sending, which also restarts the 8000 ms wait in
     * refreshDriversIfStale.
     */
    public void getNearbyDrivers() {
        if (mMapLoc == null || driversRequestPending) {
            return;
        }

        driversRequestPending = true;
        saveLastSearchTime();
        fetchDriversNearby();
    }

    /**
     * Third-party driver search around the camera target. A non-empty response replaces all
     * third-party markers, one per driver at that driver's first reported location; an empty or
     * failed response leaves the old markers in place.
     */
    private void fetchNearbyDrivers() {
        if (map == null || mMapLoc == null || lyftApi == null) {
            return;
        }

        driversFetchInFlight = true;

        Call<NearbyDriversResponse> call = lyftApi.getDrivers(
                mMapLoc.latitude,
                mMapLoc.longitude
        );
        activeCalls.add(call);
        call.enqueue(new Callback<NearbyDriversResponse>() {
            @Override
            public void onResponse(Call<NearbyDriversResponse> call, Response<NearbyDriversResponse> response) {
                // The in-flight flag is cleared before the isAdded check, so a response arriving
                // after detach cannot block later fetches.
                driversFetchInFlight = false;
                if (!isAdded() || map == null) {
                    return;
                }

                activeCalls.remove(call);
                NearbyDriversResponse nearbyDriversResponse = response.body();

                if (hasNearbyDrivers(nearbyDriversResponse)) {
                    clearDriverMarkers();

                    for (NearbyDriversByRideType nearbyDriversByRideType : nearbyDriversResponse.nearby_drivers) {
                        for (NearbyDriver nearbyDriver : nearbyDriversByRideType.drivers) {
                            List<com.lyft.networking.apiObjects.LatLng> driverLatLngList = nearbyDriver.locations;

                            if (hasDriverLocations(driverLatLngList)) {
                                com.lyft.networking.apiObjects.LatLng driverLatLng = driverLatLngList.get(0);

                                MarkerOptions options = new MarkerOptions()
                                        .position(new LatLng(driverLatLng.lat, driverLatLng.lng))
                                        .title(getString(R.string.driver))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vehicle_lyft));

                                Marker marker = map.addMarker(options);
                                nearbyDriverMarkers.add(marker);
                            }
                        }
                    }

                    // Only a response with drivers restarts the 5000 ms wait and recomputes
                    // directions.
                    lastDriverFetchTime = System.currentTimeMillis();
                    updateMapDirections();
                }
            }

            @Override
            public void onFailure(Call<NearbyDriversResponse> call, Throwable t) {
                driversFetchInFlight = false;
                if (!isAdded()) {
                    return;
                }

                activeCalls.remove(call);
            }
        });

    }

    private boolean hasDriverLocations(List<com.lyft.networking.apiObjects.LatLng> latLngList) {
        return latLngList != null && !latLngList.isEmpty();
    }

    /**
     * Removes only the third-party markers; backend driver markers live in driverMarkers and are
     * handled by syncDriverMarkers.
     */
    private void clearDriverMarkers() {
        for (Marker marker : nearbyDriverMarkers) {
            marker.remove();
        }

        nearbyDriverMarkers.clear();
    }

    private boolean hasNearbyDrivers(NearbyDriversResponse nearbyDriversResponse) {
        return nearbyDriversResponse != null
                && nearbyDriversResponse.nearby_drivers != null
                && !nearbyDriversResponse.nearby_drivers.isEmpty();
    }

    /**
     * On success stores the list and redraws markers; on error reports it. Both paths clear
     * driversRequestPending so polling can search again.
     */
    private void fetchDriversNearby() {
        if(getActivity() != null) {
            VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildGetDriversNearbyRequest(SessionUtils.getAccessToken(getActivity()), LocationUtils.convertLatLngToList(mMapLoc), new com.android.volley.Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    List<DriverLocation> drivers = (List<DriverLocation>)response;
                    if(getActivity() != null) {
                        nearbyDrivers = drivers;
                        driversRequestPending = false;
                        updateNearbyDrivers();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if(getActivity() != null) {
                        ErrorHelper.handleError(getActivity(), error, null);
                        driversRequestPending = false;
                    }
                }
            }));
        }
    }

    /**
     * Redraws backend driver markers and, on the first non-empty update, fits the camera. The fit
     * uses the last driver in list order whose calculateDistance from the camera target, divided
     * by 1000, is under 16.09, plus that driver's mirror image across the camera target. Example:
     * target (10.0, 20.0) and driver (10.01, 20.02) give (9.99, 19.98), so the bounds center on
     * the target.
     */
    public void updateNearbyDrivers() {
        updatingNearbyDrivers = true;
        if(nearbyDrivers != null && nearbyDrivers.size() > 0 && driverMarkers != null && map != null) {
            syncDriverMarkers();
            if (nearbyDrivers.size() > 0) {
                if(shouldFitDrivers) {
                    shouldFitDrivers = false;
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    LatLng nearbyDriver = null, oppositeLoc = null;
                    for(DriverLocation driver : nearbyDrivers) {
                        double distance = LocationUtils.calculateDistance(mMapLoc, LocationUtils.getLatLngFromList(driver.getCurrentLoc())) / 1000.0;
                        if(distance < 16.09) {
                            nearbyDriver = LocationUtils.getLatLngFromList(driver.getCurrentLoc());
                            oppositeLoc = new LatLng(2*mMapLoc.latitude - nearbyDriver.latitude, 2*mMapLoc.longitude - nearbyDriver.longitude);
                        }
                    }
                    if(nearbyDriver != null) {
                        boundsBuilder.include(nearbyDriver);
                        boundsBuilder.include(oppositeLoc);
                        LatLng center = boundsBuilder.build().getCenter();
                        // Points 709 m from the center at headings 45 and 215 keep the bounds from
                        // shrinking when the driver is very close to the target.
                        LatLng northEastBound = SphericalUtil.computeOffset(center, 709, 45);
                        LatLng southWestBound = SphericalUtil.computeOffset(center, 709, 215);
                        boundsBuilder.include(northEastBound);
                        boundsBuilder.include(southWestBound);
                        int padding = (int) ViewUtils.convertDpToPx(getResources().getDisplayMetrics(), 16);
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
                        map.moveCamera(cameraUpdate);
                        cameraFitted = true;
                    }
                }
                updateMapDirections();
            }
        }
        updatingNearbyDrivers = false;
    }

    /**
     * First drops markers whose driver left the list, then updates the rest. The loop walks a copy
     * because removeDriver deletes from nearbyDrivers. Known drivers move only when they have
     * moved far; drivers without a location lose their marker and their list entry.
     */
    private void syncDriverMarkers() {
        if (driverMarkers.size() > 0) {
            removeStaleDrivers();
        }

        for (DriverLocation driver : new ArrayList<>(nearbyDrivers)) {
            if (driverMarkers.containsKey(driver.getId())) {
                if (driver.getCurrentLoc() != null) {
                    if (hasMovedFar(driver)) {
                        moveDriverMarker(driver);
                    }
                } else {
                    removeDriverMarker(driver.getId());
                    removeDriver(driver);
                }
            } else {
                if (driver.getCurrentLoc() != null) {
                    addDriverMarker(driver);
                } else {
                    removeDriver(driver);
                }
            }
        }
    }

    /**
     * Compares the marker's current position with the driver's new location; a calculateDistance
     * value of 25.0 or less leaves the marker where it is.
     */
    private boolean hasMovedFar(DriverLocation driver) {
        double distance = LocationUtils.calculateDistance(driverMarkers.get(driver.getId()).getPosition(), LocationUtils.getLatLngFromList(driver.getCurrentLoc()));
        return distance > 25.0;
    }

    private void removeDriver(DriverLocation driver) {
        nearbyDrivers.remove(driver);
    }

    /**
     * Collects stale keys first and removes them afterwards, because removing entries while
     * iterating the HashMap's keySet would throw ConcurrentModificationException.
     */
    private void removeStaleDrivers() {
        List<String> invalidMarkers = new ArrayList<>();

        for (String key : driverMarkers.keySet()) {
            boolean driverFound = false;

            for (DriverLocation driver : nearbyDrivers) {
                if (key.contentEquals(driver.getId())) {
                    driverFound = true;
                    break;
                }
            }

            if (!driverFound) {
                invalidMarkers.add(key);
            }
        }

        for (String item : invalidMarkers) {
            removeDriverMarker(item);
        }
    }

    /**
     * Animates the existing marker to the new position and bearing; the map entry keeps pointing
     * at the same marker object.
     */
    private void moveDriverMarker(DriverLocation driver) {
        Marker marker = driverMarkers.get(driver.getId());
        AnimationUtils.rotateAndTranslateMarker(marker,LocationUtils.getLatLngFromList(driver.getCurrentLoc()), driver.getCurrentLocBearing());
        driverMarkers.put(driver.getId(), marker);
    }

    private void removeDriverMarker(String key) {
        Marker marker = driverMarkers.get(key);
        marker.remove();
        driverMarkers.remove(key);
    }

    /**
     * Markers are added only while the fragment is visible; the flat marker is centered on the
     * position and rotated to the driver's bearing.
     */
    private void addDriverMarker(DriverLocation driver) {
        if(isVisible()) {
            MarkerOptions options = new MarkerOptions()
                    .anchor(0.5f,0.5f)
                    .rotation(driver.getCurrentLocBearing())
                    .position(LocationUtils.getLatLngFromList(driver.getCurrentLoc()))
                    .title(getString(R.string.driver))
                    .icon(BitmapDescriptorFactory.fromResource(vehicleIconFor(driver.getVehicle())))
                    .flat(true);
            driverMarkers.put(driver.getId(), map.addMarker(options));
        }
    }

    /**
     * Outside third-party mode, or without a vehicle type, the default icon is used. A taxi flag
     * wins over the type; a sedan picks its icon by the luxury flag, and unknown types fall back
     * to the default.
     */
    private int vehicleIconFor(Vehicle vehicle) {
        int resId;
        if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) && vehicle != null && !TextUtils.isEmpty(vehicle.getType())) {
            if (vehicle.isTaxi()) {
                resId = R.drawable.ic_vehicle_taxi;
            } else {
                String type = vehicle.getType();

                if (type.equals(Vehicle.Type.Sedan.getValue())) {
                    resId = vehicle.isLuxury() ? R.drawable.ic_vehicle_blackcar_sedan : R.drawable.ic_vehicle_yayyo_sedan;
                } else if (type.equals(Vehicle.Type.SUV.getValue())) {
                    resId = R.drawable.ic_vehicle_blackcar_suv;
                } else if (type.equals(Vehicle.Type.StretchLimo.getValue())) {
                    resId = R.drawable.ic_vehicle_blackcar_limo;
                } else if (type.equals(Vehicle.Type.Sprinter.getValue())) {
                    resId = R.drawable.ic_vehicle_yayyo_suv;
                } else {
                    resId = R.drawable.ic_vehicle_default;
                }
            }
        } else {
            resId = R.drawable.ic_vehicle_default;
        }

        return resId;
    }

    /**
     * Estimates travel time from the first backend driver in the list to the camera target. With
     * no backend driver, third-party mode still updates the label from third-party ETAs alone.
     */
    private void updateMapDirections() {
        LatLng driverLoc = null;

        if (nearbyDrivers != null && !nearbyDrivers.isEmpty()) {
            driverLoc = LocationUtils.getLatLngFromList(nearbyDrivers.get(0).getCurrentLoc());
        }

        if (driverLoc != null) {
            String url = buildDirectionsUrl(mMapLoc, driverLoc);
            fetchDirectionsDuration(url);
        } else if (FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
            updateDriverEta(0);
        }
    }

    /**
     * The download task reports a duration string that is parsed as seconds. Outside third-party
     * mode it goes straight to the label; in third-party mode it becomes the baseline for
     * updateDriverEta, 0 when the string is empty. Results arriving while the fragment is not
     * visible are dropped.
     */
    private void fetchDirectionsDuration(String url) {
        MapsDownloadTask task = new MapsDownloadTask(new IGetRideDirectionsListener() {
            @Override
            public void GetRideDirectionsComplete(String duration) {
                if(isVisible()) {
                    int durationSeconds = 0;
                    if(!TextUtils.isEmpty(duration)) {
                        durationSeconds = Integer.parseInt(duration);
                        if(!FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                            drawNearestDriver(durationSeconds);
                        }
                    }
                    if(FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                        updateDriverEta(durationSeconds);
                    }
                }
            }
        });
        task.execute(new String[]{url});
    }

    /**
     * -1 hides the label; any other value is stored for showEtaDialog and shown, so 0 displays as
     * 1 minute. Text and visibility are written only when they change.
     */
    public void drawNearestDriver(int driverEtaSeconds) {
        if(driverEtaSeconds != -1) {
            nearestDriverEta = driverEtaSeconds;
            if(driverDurationView.getVisibility() != View.VISIBLE) {
                driverDurationView.setVisibility(View.VISIBLE);
            }
            String etaDisplay = formatEtaAbbrev(nearestDriverEta);
            if(!driverDurationView.getText().toString().contentEquals(etaDisplay)) {
                driverDurationView.setText(etaDisplay);
            }
        } else {
            if(driverDurationView.getVisibility() == View.VISIBLE) {
                driverDurationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Times up to 120 seconds show as 1; above that, whole minutes rounded down. Examples: 120
     * gives 1, 121 gives 2, 600 gives 10.
     */
    private String formatEtaAbbrev(int etaSeconds) {
        int count = etaSeconds > 120 ? etaSeconds / 60 : 1;
        return getResources().getQuantityString(R.plurals.minutes_abbrv, count, count);
    }

    /**
     * The total is converted to major units as a string, rounded half up to two decimals, and
     * turned back into cents for formatting. Examples: 1999 becomes 19.99 and returns as 1999; a
     * total of 12345.6, if the type allows fractions, becomes 123.456, then 123.46, then 12346
     * cents.
     */
    public void updateQuote(Quote ridequote) {
        if(ridequote != null) {
            quote = ridequote;
            if(quote.isValidEstimate()) {
                String unroundedEstimate = String.valueOf(quote.getTotal() / 100.0);
                BigDecimal decimalEstimate = new BigDecimal(unroundedEstimate);
                decimalEstimate = decimalEstimate.setScale(2, RoundingMode.HALF_UP);
                int serverEstimateCents = decimalEstimate.multiply(new BigDecimal(100)).intValue();

                String currencyString = quote.getPricing().getCurrency();
                String formattedEstimate = com.lantara.android.shared.util.TextUtils.formatPriceAsString(serverEstimateCents, currencyString, false);
                String estimate = String.format("%s: %s", getString(R.string.estimate), formattedEstimate);
                estimateView.setText(estimate);
            }
            if(quoteRequested) {
                quoteRequested = false;
                showQuoteDialog();
            }
        }
        // A null quote also clears the flag, so a later silent refresh does not open the dialog.
        if(quoteRequested) {
            quoteRequested = false;
        }
    }

    /**
     * Builds a Google Directions JSON request from the origin and destination coordinates with
     * sensor=false.
     */
    private String buildDirectionsUrl(LatLng origin, LatLng dest) {
        String str_origin = "origin=" + origin.latitude + "," + origin.longitude;
        String str_dest = "destination=" + dest.latitude + "," + dest.longitude;
        String sensor = "sensor=" + false;
        String parameters = str_origin + "&" + str_dest + "&" + sensor;
        String output = "json";
        return "https://maps.googleapis.com/maps/api/directions/" + output + "?" + parameters;
    }

    /**
     * Records the location, centers the camera on it only until the first fit, and starts reverse
     * geocoding unless a lookup is running or the pickup text is set and not to be overwritten.
     * The Set button stays disabled during the lookup, since confirmPickup would otherwise accept
     * the temporary loading text as the address.
     */
    protected void updateLocation(Location location, boolean overwriteAddress) {
        mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if(!cameraFitted) {
            moveMapTo(mLatLng, false);
            cameraFitted = true;
        }
        if(!geocodingInProgress && (pickupValueView.length() == 0 || overwriteAddress) && getActivity() != null) {
            pickupSetButton.setEnabled(false);
            pickupValueView.setText(getString(R.string.loading));
            pickupProgressBar.setVisibility(View.VISIBLE);
            pickupLocationIcon.setVisibility(View.GONE);
            startGeocoding(new GeocodeTask(getActivity(), overwriteAddress), location);
        }
    }

    /**
     * The flag is raised before the task starts and lowered in showAddress, so each lookup is
     * paired with one UI update.
     */
    private void startGeocoding(GeocodeTask task, Location location) {
        geocodingInProgress = true;
        task.execute(new Location[]{location});
    }

    /**
     * AsyncTask that runs Geocoder off the main thread and shows the result on the main thread; as
     * an inner class it writes straight to the fragment's views and flags.
     */
    class GeocodeTask extends AsyncTask {
        boolean overwriteText = false;
        Context context;
        @Override
        protected Object doInBackground(Object[] params) {
            return reverseGeocode((Location[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showAddress((String) result);
        }

        public GeocodeTask(Context ctx, boolean overwriteText) {
            context = ctx;
            this.overwriteText = overwriteText;
        }

        /**
         * Asks for one result. Network or coordinate errors give an empty string, as does no
         * result. The address lines are joined with the system line separator, so a two-line
         * address becomes one string holding a newline.
         */
        protected String reverseGeocode(Location... params) {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            Location loc = params[0];
            List<Address> addresses = null;
            try {
                addresses = gcd.getFromLocation(loc.getLatitude(), loc
                        .getLongitude(), 1);
            } catch (IOException e) {
                Log.e("", "IO Exception in getFromLocation()");
                e.printStackTrace();
                return "";
            } catch (IllegalArgumentException e2) {
                Log.e("", "Illegal arguments "
                        + Double.toString(loc.getLatitude()) + " , "
                        + Double.toString(loc.getLongitude())
                        + " passed to address service");
                e2.printStackTrace();
                return "";
            }
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<String>();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
                return TextUtils.join(System.getProperty("line.separator"),
                        addressFragments);
            }
            return "";
        }

        /**
         * An empty address shows the grey unselected icon, any other text the selected icon. The
         * progress bar, geocoding flag and Set button are reset either way, so a failed lookup
         * does not leave the button disabled.
         */
        protected void showAddress(String address) {
            pickupValueView.setText("");
            pickupValueView.append(address);
            if(pickupValueView.length() > 0) {
                pickupLocationIcon.setImageResource(R.drawable.ic_radio_button_on_24dp);
                pickupLocationIcon.setColorFilter(null);
            } else {
                pickupLocationIcon.setImageResource(R.drawable.ic_radio_button_off_24dp);
                pickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.gray_500));
            }
            pickupProgressBar.setVisibility(View.GONE);
            pickupLocationIcon.setVisibility(View.VISIBLE);
            geocodingInProgress = false;
            pickupSetButton.setEnabled(true);
        }
    }

    /**
     * Replaces the ride that later quotes and bookings build on, so the saved extra details reach
     * CreateNewRide.
     */
    public void onRideExtraDetailsSaved(TempRide ride) {
        tempRide = ride;
    }

    /**
     * True for any non-hidden sheet state; false before onViewCreated has made the behavior.
     */
    public boolean isRideDetailsOpen() {
        return bottomSheetBehavior != null && bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Hiding the sheet also clears the form through the sheet callback.
     */
    public void closeRideDetails() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Restarts polling that onPause stopped, refreshes third-party drivers if due, and turns the
     * my-location layer back on when permission is granted.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null && !pollingActive) {
            startDriverPolling();
        }

        if (canRefreshDrivers()) {
            fetchNearbyDrivers();
        }

        if(map != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * The permission check comes first because setMyLocationEnabled throws SecurityException
     * without location permission.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null && pollingActive) {
            stopDriverPolling();
        }
        if(map != null && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * Stops the loop here as well, because its ticks read the activity and views that are gone
     * after this point.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopDriverPolling();
    }

    /**
     * Saves only what is set; the selected service is stored as Gson JSON, and the pickup and
     * drop-off as the text shown in their views.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        if(mStartLoc != null) {
            outstate.putParcelable("startLoc", mStartLoc);
        }
        if(mEndLoc != null) {
            outstate.putParcelable("endLoc", mEndLoc);
        }
        if(cTime != null) {
            outstate.putSerializable("time", cTime);
        }
        if(pickupValueView.length() > 0) {
            outstate.putString("pickup", pickupValueView.getText().toString());
        }
        if(dropoffView.length() > 0) {
            outstate.putString("dropoff", dropoffView.getText().toString());
        }
        if(selectedService != null) {
            Gson gson = new Gson();
            outstate.putString("service", gson.toJson(selectedService));
        }
        super.onSaveInstanceState(outstate);
    }

    /**
     * Restores after the views exist. A drop-off is restored only when both its text and location
     * were saved. With a saved service, the lists are reloaded (through a token refresh in
     * third-party mode if needed) and the service is reselected; with only a pickup and start, the
     * lists are reloaded without a selection.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            String pickup = savedInstanceState.getString("pickup");
            if(pickup != null) {
                pickupValueView.setText(pickup);
                pickupAddress = pickup;
                pickupLocationIcon.setImageResource(R.drawable.ic_radio_button_on_24dp);
                pickupLocationIcon.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.black));
            }
            LatLng startLoc = savedInstanceState.getParcelable("startLoc");
            if(startLoc != null) {
                mStartLoc = startLoc;
            }
            String dropoff = savedInstanceState.getString("dropoff");
            LatLng endLoc = savedInstanceState.getParcelable("endLoc");
            if(dropoff != null && endLoc != null) {
                dropoffView.setText(dropoff);
                dropoffAddress = dropoff;
                mEndLoc = endLoc;
            }
            Calendar time = (Calendar)savedInstanceState.getSerializable("time");
            if(time != null) {
                cTime = time;
                updateDateTimeLabel();
            }

            String service = savedInstanceState.getString("service");
            if(service != null) {
                Gson gson = new Gson();
                DetailedService serviceOption = gson.fromJson(service, DetailedService.class);

                if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                    if (lyftApi != null) {
                        fetchLyftServices();
                    } else {
                        refreshLyftToken(new LyftApiCallback() {
                            @Override
                            public void onLyftApiReady(LyftPublicApi lyftServices) {
                                fetchLyftServices();
                            }

                            @Override
                            public void onTokenFailed() {
                                // With a saved service, a token failure loads backend levels with
                                // updateNearby true, keeping the restored details view.
                                getServicesForGroup(true);
                            }
                        });
                    }
                } else {
                    getServicesForGroup(false);
                }

                // Runs right away, before the async lists arrive, so the restored details show
                // while they load.
                selectService(serviceOption);

                if (pickup != null) {
                    pickupDefaultView.setText(pickup);
                }
            } else if(pickup != null && mStartLoc != null) {
                if (getActivity() != null && FeatureUtils.shouldShowThirdPartyDrivers(getActivity())) {
                    if (lyftApi != null) {
                        fetchLyftServices();
                    } else {
                        refreshLyftToken(new LyftApiCallback() {
                            @Override
                            public void onLyftApiReady(LyftPublicApi lyftServices) {
                                fetchLyftServices();
                            }

                            @Override
                            public void onTokenFailed() {
                                getServicesForGroup(false);
                            }
                        });
                    }
                } else {
                    getServicesForGroup(false);
                }
            }
        }
    }

    /**
     * Cancels any queued Volley request whose tag is this fragment when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }
}
