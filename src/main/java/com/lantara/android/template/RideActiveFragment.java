/*
 * Shows a ride that a driver has accepted: the driver's name, photo and vehicle, a status banner,
 * a map with pickup and driver markers, and menu actions to cancel, chat or call. The ride itself,
 * mRide, comes from BaseRideFragment; updateRideDetails copies it into the views, caches chat and
 * driveSession, and picks a refresh cadence. onRideLoaded re-runs that together with
 * updateMapCamera. The map is usable only after onMapReady stores it, and one CountDownTimer,
 * refreshTimer, serves both refresh cadences, with two flags recording which one is running.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.Chat;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LocationUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.async.MapsDownloadTask;
import com.lantara.android.template.listeners.IGetRideDirectionsListener;
import com.lantara.android.template.utils.AnimationUtils;
import com.lantara.android.template.utils.FeatureUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The base class supplies mRide, mCallback and doRefreshRide; this class fills in the ride-loaded
 * hooks and the map callback.
 */
public class RideActiveFragment extends BaseRideFragment  implements OnMapReadyCallback {

    private TextView statusText;
    private TextView driverLabel;
    private TextView vehicleLabel;
    private CircleImageView driverPhoto;
    private GoogleMap map;
    /**
     * Both markers are created on first use and then moved in place, so a null here means "not yet
     * added to the map".
     */
    private Marker pickupMarker, driverMarker;
    /**
     * pickupLatLng and driverLatLng are recomputed from mRide by updateLocations; riderLatLng is
     * only ever set through updateLocation.
     */
    private LatLng pickupLatLng,driverLatLng,riderLatLng;
    private ProgressDialog progressDialog;
    /**
     * Holds whichever timer is running; at most one of slowRefreshActive and fastRefreshActive is
     * true, and each start method cancels the other's timer before replacing it.
     */
    private CountDownTimer refreshTimer;
    private boolean slowRefreshActive = false;
    private boolean fastRefreshActive = false;
    private Chat chat;
    private MenuItem chatMenuItem;
    private MenuItem cancelMenuItem;
    /**
     * Cached from the accepted driver in updateRideDetails and read later by callDriver and
     * updateDriverMarker, so it stays null until a ride with a driver has been shown.
     */
    private DriveSession driveSession;

    /**
     * A null location is ignored and the last known position is kept. The new value is not drawn
     * here; it is picked up on the next updateMapCamera.
     */
    public void updateLocation(Location loc) {
        if (loc != null) {
            riderLatLng = new LatLng(loc.getLatitude(),loc.getLongitude());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_ride_confirmed_cancel) {
            AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_cancel_ride_button_clicked));
            showCancelRideDialog();
        }
        else if (id == R.id.action_ride_confirmed_chat) {
             AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_message_driver_button_clicked));
            openChat();
        }
        else if (id == R.id.action_ride_confirmed_call) {
            AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_call_driver_button_clicked));
            callDriver();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showCancelRideDialog() {
        if(getActivity() != null) {
            // The title is the cancel_ride string with the question symbol appended, and the same
            // string labels the confirming button; only that button leads to cancelRide.
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.cancel_ride).concat(getString(R.string.symbol_question)))
                    .setMessage(getString(R.string.cancel_inactive_ride_message))
                    .setPositiveButton(getString(R.string.cancel_ride), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelRide();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void cancelRide() {
        if (getActivity() != null) {

           // The progress dialog is kept in a field so the Volley callbacks and onDestroy can
           // dismiss it.
           progressDialog = DialogUtils.BuildProgressDialog(getActivity());
           progressDialog.show();

           // The progress dialog is passed in along with the request. The request is built only
           // once the session is confirmed valid, using the access token read at that moment.
           SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {

               @Override
               public void onSessionValid() {
                   if (getActivity() != null) {

                       String token = SessionUtils.getAccessToken(getActivity());

                       // Cancels the ride by its id. On success the parent is told the ride is
                       // over through mCallback.onRideComplete; on error ErrorHelper shows the
                       // failure.
                       VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildRiderCancelRideRequest(token, mRide.getId(),
                               new Response.Listener() {

                                   @Override
                                   public void onResponse(Object response) {

                                       // Each response path checks getActivity first because the
                                       // answer can arrive after the fragment has been detached.
                                       if (getActivity() != null) {
                                           progressDialog.dismiss();
                                           mCallback.onRideComplete();
                                       }
                                   }
                               },
                               new Response.ErrorListener() {

                                   @Override
                                   public void onErrorResponse(VolleyError error) {

                                       if (getActivity() != null) {
                                           progressDialog.dismiss();
                                           ErrorHelper.handleError(getActivity(), error, null);
                                       }
                                   }
                               }).setTag(this));
                   }
               }
           });
        }
    }

    private void openChat() {

        // Clears the local unread count before opening the chat and rebuilds the menu, so
        // onPrepareOptionsMenu switches the chat icon back to the plain bubble.
        if (chat != null && chat.getRiderChatUnread() > 0) {
            chat.setRiderChatUnread(0);
            getActivity().supportInvalidateOptionsMenu();
        }

        startActivity(ChatActivity.newIntent(getActivity(), mRide));
    }

    private void callDriver() {

        // Does nothing when no driver session or phone number is known yet, or when the fragment
        // is detached.
        if (driveSession != null && driveSession.getPhone() != null &&  getActivity() != null) {

             String driverPhone = driveSession.getPhone();
             String driverPhoneFormatted = driveSession.getPhoneFormatted();

             // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
             // place the call.
             Intent intent = new Intent(Intent.ACTION_DIAL);
             intent.setData(Uri.parse("tel:" + driverPhone));

             if(intent.resolveActivity(getActivity().getPackageManager()) != null) {
                 startActivity(intent);
             }
             else {
                 // With no dialer on the device, the number is shown in a dialog instead. The
                 // server's formatted number is preferred, and PhoneNumberUtils formats the raw
                 // number when that is empty.
                 DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.error_telephone_message), TextUtils.isEmpty(driverPhoneFormatted)?PhoneNumberUtils.formatNumber(driverPhone):driverPhoneFormatted);
             }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps references to the chat and cancel items so onPrepareOptionsMenu can change them
        // without looking them up again.
        inflater.inflate(R.menu.menu_ride_confirmed, menu);
        chatMenuItem = menu.findItem(R.id.action_ride_confirmed_chat);
        cancelMenuItem = menu.findItem(R.id.action_ride_confirmed_cancel);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        if (mRide != null) {

            String status = mRide.getStatus();

            // Cancelling is hidden and disabled once the ride is in progress or completed.
            if (status.equals(Ride.RideStatus.Completed.getValue()) || status.equals(Ride.RideStatus.InProgress.getValue())) {

                cancelMenuItem.setVisible(false);
                cancelMenuItem.setEnabled(false);
            }
        }

        // The chat icon reflects the cached chat: any unread count above zero shows the unread
        // variant.
        if (chat != null && chat.getRiderChatUnread() > 0) {
            chatMenuItem.setIcon(R.drawable.ic_action_chat_unread);
        }
        else {
            chatMenuItem.setIcon(R.drawable.ic_chat_bubble_white_24dp);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_confirmed_active, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        driverPhoto = (CircleImageView) v.findViewById(R.id.iv_ride_confirmed_profile);
        driverLabel = (TextView) v.findViewById(R.id.tv_ride_confirmed_driver_label);
        vehicleLabel = (TextView) v.findViewById(R.id.tv_ride_confirmed_vehicle_label);
        statusText = (TextView) v.findViewById(R.id.tv_ride_confirmed_active_status);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.f_ride_confirmed_active_map);
        // The map arrives asynchronously in onMapReady, so updateRideDetails below fills only the
        // text and photo views; the camera is set up once the map exists.
        mapFragment.getMapAsync(this);
        updateRideDetails();
    }

    void updateRideDetails() {

        // Does nothing until the ride has an accepted driver. The chat is refreshed and the menu
        // rebuilt before any driver details are read.
        if (mRide != null && mRide.getAcceptedDriver() != null) {

            AcceptedDriver acceptedDriver = mRide.getAcceptedDriver();

            chat = acceptedDriver.getChat();
            // Rebuilding the menu re-runs onPrepareOptionsMenu, which updates the chat icon and
            // cancel visibility for the new ride state.
            getActivity().supportInvalidateOptionsMenu();

            if(acceptedDriver.getDriver() != null) {

                 driveSession = acceptedDriver.getDriver();

                if (!TextUtils.isEmpty(driveSession.getLabel())) {
                    driverLabel.setText(driveSession.getLabel());
                }

                if (!TextUtils.isEmpty(driveSession.getPhoto())) {

                    Picasso.with(getActivity())
                            .load(driveSession.getPhoto())
                            .placeholder(R.drawable.ic_profile_big)
                            .error(R.drawable.ic_profile_big)
                            .into(driverPhoto);
                }

                if (driveSession.getVehicle() != null) {

                    Vehicle driverVehicle = driveSession.getVehicle();

                    if (!TextUtils.isEmpty(driverVehicle.getLabel())) {
                        vehicleLabel.setText(driverVehicle.getLabel());
                    }
                }

                String status = mRide.getStatus();

                // In-progress and arrived rides get a fixed message and no refresh timer is
                // started from here. Other states with a scheduled time fall through to the ETA or
                // confirmation branch below.
                if (status != null && (status.equals(Ride.RideStatus.InProgress.getValue()) || status.equals(Ride.RideStatus.Arrived.getValue())) && getActivity() != null) {

                    statusText.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.client_secondary));

                    if (status.equals(Ride.RideStatus.InProgress.getValue())) {

                         // The text is compared first so an unchanged status is not set again on
                         // every refresh.
                         if (!statusText.getText().toString().contentEquals(getString(R.string.ride_in_progress))) {
                             statusText.setText(getString(R.string.ride_in_progress));
                         }
                    }
                    else {

                        if (!statusText.getText().toString().contentEquals(getString(R.string.driver_has_arrived))) {
                            statusText.setText(getString(R.string.driver_has_arrived));
                        }
                    }
                }
                else if (mRide.getScheduledTime() != null && getActivity() != null) {

                    // Minutes until the scheduled pickup, truncated toward zero: 29 minutes 59
                    // seconds gives 29, and a time already past gives zero or a negative value,
                    // both of which count as under 30.
                    Date scheduledTime =  DateTimeUtils.convertDate(mRide.getScheduledTime());
                    long milliseconds = scheduledTime.getTime() - System.currentTimeMillis();
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);

                    // Within 30 minutes, and with valid pickup and driver coordinates, the banner
                    // shows a live ETA and polling switches to the fast cadence. Otherwise it
                    // shows the confirmed time and polls slowly. For example, pickup 20 minutes
                    // away with both locations known takes this branch.
                    if (minutes < 30 && LocationUtils.isValidLatLng(mRide.getStartLoc()) && LocationUtils.isValidLatLng(driveSession.getCurrentLoc())) {

                        LatLng startLatLng = LocationUtils.getLatLngFromList(mRide.getStartLoc());
                        LatLng driverLatLng = LocationUtils.getLatLngFromList(driveSession.getCurrentLoc());

                        // Directions are requested from the pickup point to the driver's current
                        // position. The result arrives through the listener, which checks
                        // getActivity again because the task can finish after detach.
                        String url = buildDirectionsUrl(startLatLng,driverLatLng);

                        IGetRideDirectionsListener callbackListener = new IGetRideDirectionsListener() {

                            @Override
                            public void GetRideDirectionsComplete(String result) {

                                if (getActivity() != null) {
                                    String formattedResult = formatEtaMinutes(result);
                                    statusText.setText(getString(R.string.driver_arriving_eta,formattedResult));
                                    statusText.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.client_secondary));
                                }
                            }
                        };

                        MapsDownloadTask task = new MapsDownloadTask(callbackListener);
                        task.execute(url);

                        // The flag keeps repeated refreshes from restarting a timer that is
                        // already running.
                        if (!fastRefreshActive) {
                            startFastRefresh();
                        }
                    }
                    else {

                        // The scheduled time is shifted by the ride's UTC offset, given in
                        // minutes, so it is shown in the ride's own time zone, whose name is
                        // appended in parentheses.
                        Date adjustedScheduledTime =  DateTimeUtils.convertDate(mRide.getScheduledTime(), DateTimeUtils.minutesToMilliseconds(mRide.getStartTimeUTCOffset()));

                        String confirmedText = String.format("%s: %s %s (%s)",
                                getString(R.string.driver_confirmed_for),
                                DateTimeUtils.formatShortDate(getActivity(),adjustedScheduledTime),
                                DateTimeUtils.formatTime(getActivity(),adjustedScheduledTime),
                                mRide.getStartTimeZone());

                        // The background switches to green only when the confirmation text
                        // actually changes.
                        if (!statusText.getText().toString().contentEquals(confirmedText)) {
                            statusText.setText(confirmedText);
                            statusText.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.lantara_green));
                        }

                        // Entering this branch from the ETA branch replaces the fast timer with
                        // the slow one.
                        if (!slowRefreshActive) {
                            startSlowRefresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls the ride every 10 seconds. onTick is empty because only the end of each countdown
     * matters.
     */
    private void startSlowRefresh() {

        if (fastRefreshActive && refreshTimer != null) {
            refreshTimer.cancel();
            fastRefreshActive = false;
        }

        refreshTimer = new CountDownTimer(10000,1000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                doRefreshRide(false);
                // Restarting the same timer from onFinish makes it repeat until cancelled, in
                // onPause or by the other start method.
                this.start();
            }
        };

        slowRefreshActive = true;
        refreshTimer.start();
    }

    /**
     * Same loop as startSlowRefresh but every 5 seconds, used while the driver is approaching a
     * pickup less than 30 minutes away.
     */
    private void startFastRefresh() {

        if (slowRefreshActive && refreshTimer != null) {
            refreshTimer.cancel();
            slowRefreshActive = false;
        }

        refreshTimer = new CountDownTimer(5000,1000) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                doRefreshRide(false);
                this.start();
            }
        };

        fastRefreshActive = true;
        refreshTimer.start();
    }

    /**
     * Reads the directions result as a whole number of seconds and returns a plural "minutes"
     * string. A result that is not an integer makes Integer.parseInt throw.
     */
    private String formatEtaMinutes(String result) {

        int duration = Integer.parseInt(result);
        int minutes = 1;

        // Durations of 120 seconds or less are shown as 1 minute; longer ones are truncated to
        // whole minutes, so "600" gives 10 and "179" gives 2.
        if (duration > 120) {
            minutes = (int) TimeUnit.SECONDS.toMinutes(duration);
        }

        return getResources().getQuantityString(R.plurals.numMinutes, minutes, minutes);
    }

    /**
     * Builds a Directions API JSON query from two coordinates; for example, origin (1.5, 2.5)
     * becomes "origin=1.5,2.5".
     */
    private String buildDirectionsUrl(LatLng origin,LatLng dest){

        String str_origin = "origin="+origin.latitude+","+origin.longitude;

        String str_dest = "destination="+dest.latitude+","+dest.longitude;

        String sensor = "sensor=false";

        String parameters = str_origin+"&"+str_dest+"&"+sensor;

        String output = "json";

        return "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;
    }

    /**
     * The pickup always comes from the ride's start location. The driver position is overwritten
     * only when an accepted driver exists, otherwise it keeps its previous value.
     */
    private void updateLocations() {

        pickupLatLng = LocationUtils.getLatLngFromList(mRide.getStartLoc());

        if (mRide.getAcceptedDriver() != null && mRide.getAcceptedDriver().getDriver() != null) {
            driverLatLng = LocationUtils.getLatLngFromList(mRide.getAcceptedDriver().getDriver().getCurrentLoc());
        }
    }

    /**
     * Needs both the map and a pickup position. The marker is created once and afterwards only
     * moved.
     */
    private void updatePickupMarker() {

        if (map != null && pickupLatLng != null) {

            if (pickupMarker == null) {

                // Render the pickup icon into a bitmap at its intrinsic size
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_start_56dp);
                // The icon is drawn as a square whose side is the drawable's intrinsic height, and
                // that height is also used as its width.
                int size = drawable.getIntrinsicHeight();
                drawable.setBounds(0,0, size, size);
                final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.draw(canvas);

                // The bitmap, rather than the resource, is handed to the map so the vector or
                // layered drawable is rendered at its own size.
                pickupMarker = map.addMarker(new MarkerOptions()
                        .position(pickupLatLng)
                        .title(getString(R.string.pickup_location))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            }
            else {
                pickupMarker.setPosition(pickupLatLng);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stored so that updateMapCamera, the marker methods, onResume and onPause can use it;
        // until this runs they skip all map work.
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The my-location layer is turned on only with fine location permission granted; onResume
        // and onPause repeat the same check.
        if (getActivity() != null
                && (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);
        }

        // Gestures are disabled so the camera stays where updateMapCamera places it.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // The listener stays registered, so the padding is recomputed on every layout pass, for
        // example when the status text changes height.
        statusText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

               if (getActivity() != null && getActivity().getWindow() != null) {

                   // Bottom padding equals content height minus toolbar height minus the status
                   // text's top offset. With content 1800 px, toolbar 150 px and status top 1400
                   // px, this gives 250 px, which keeps the camera's focus above the status
                   // banner.
                   int mapPaddingBottom = getActivity().getWindow().findViewById(android.R.id.content).getHeight();
                   int actionBarHeight = 0;

                   Toolbar toolbar = ((MainActivity)getActivity()).getActionBarToolbar();

                   if (toolbar != null) {
                       actionBarHeight = toolbar.getHeight();
                   }

                   mapPaddingBottom = mapPaddingBottom - actionBarHeight;

                   int statusTextTop = statusText.getTop();
                   mapPaddingBottom = mapPaddingBottom - statusTextTop;
                   map.setPadding(0,0,0,mapPaddingBottom);
               }
            }
        });

        // Places the camera as soon as the map exists, using whatever ride data is already loaded.
        updateMapCamera();
    }

    /**
     * Skipped unless the ride, the map and a visible fragment are all present, so calls that come
     * before onMapReady or while hidden have no effect.
     */
    private void updateMapCamera() {

        if (mRide != null && map != null && isVisible()) {

            updateLocations();

            // Before the ride starts, the camera fits the rider, the driver and the pickup
            // together; once it is in progress, it follows a single position.
            if (!mRide.getStatus().equals(Ride.RideStatus.InProgress.getValue())) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                if (riderLatLng != null) {
                    builder.include(riderLatLng);
                }

                if (driverLatLng != null) {
                    builder.include(driverLatLng);
                    updateDriverMarker();
                }

                if (pickupLatLng != null) {
                    builder.include(pickupLatLng);
                    updatePickupMarker();
                }

                // LatLngBounds.Builder.build throws when no point was included, so the camera
                // moves only if at least one position is known.
                if (riderLatLng != null || driverLatLng != null  || pickupLatLng != null) {

                    // 100 dp of padding converted to pixels for the current screen, for example
                    // 200 px at a density of 2.0.
                    float dpPadding = 100;

                    float padding = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, dpPadding, getResources().getDisplayMetrics());

                    LatLngBounds bounds = builder.build();

                    // moveCamera jumps without animation, so repeated refreshes do not queue up
                    // camera animations.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)padding));
                }
            }
            else {

                // The pickup marker is taken off the map once the ride is in progress.
                if (pickupMarker != null) {
                    pickupMarker.remove();
                }

                updateDriverMarker();

                // Zoom level 16 is centred on the rider when known, otherwise on the driver; with
                // neither, the camera stays put.
                if (riderLatLng != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(riderLatLng, 16));
                }
                else if (driverLatLng != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(driverLatLng, 16));
                }
            }
        }
    }

    /**
     * Needs the map, a driver session and a driver position. The first call adds the marker and
     * later calls animate it to the new position and heading.
     */
    private void updateDriverMarker() {

        if (map != null && driveSession != null && driverLatLng != null) {

            if (driverMarker == null) {

                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(getVehicleIconResource(driveSession.getVehicle()));

                // The marker is flat and anchored at its centre, so rotating it by the driver's
                // bearing turns the vehicle icon in place on the map.
                driverMarker = map.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .rotation(driveSession.getCurrentLocBearing())
                        .position(driverLatLng)
                        .title(getString(R.string.driver_location))
                        .icon(bitmapDescriptor)
                        .flat(true));
            }
            else {
                // Moves and turns the existing marker through AnimationUtils instead of recreating
                // it.
                AnimationUtils.rotateAndTranslateMarker(driverMarker, driverLatLng, driveSession.getCurrentLocBearing());
            }
        }
    }

    /**
     * Returns the default icon unless third-party drivers are enabled and the vehicle has a
     * non-empty type. A taxi is checked before the type; otherwise a luxury sedan gets the
     * black-car sedan, any other sedan the other sedan icon, and SUV, stretch limo and Sprinter
     * each map to their own icon.
     */
    private int getVehicleIconResource(Vehicle vehicle) {
        return FeatureUtils.shouldShowThirdPartyDrivers(getActivity()) && vehicle != null && !TextUtils.isEmpty(vehicle.getType()) ?
            vehicle.isTaxi() ? R.drawable.ic_vehicle_taxi :
            vehicle.getType().equals(Vehicle.Type.Sedan.getValue()) ? vehicle.isLuxury() ? R.drawable.ic_vehicle_blackcar_sedan : R.drawable.ic_vehicle_yayyo_sedan :
            vehicle.getType().equals(Vehicle.Type.SUV.getValue()) ? R.drawable.ic_vehicle_blackcar_suv :
            vehicle.getType().equals(Vehicle.Type.StretchLimo.getValue()) ? R.drawable.ic_vehicle_blackcar_limo :
            vehicle.getType().equals(Vehicle.Type.Sprinter.getValue()) ? R.drawable.ic_vehicle_yayyo_suv : R.drawable.ic_vehicle_default : R.drawable.ic_vehicle_default;
    }

    /**
     * Re-enables the my-location layer that onPause turned off. The refresh timer is not restarted
     * here but on the next updateRideDetails.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (map != null && getActivity() != null
                && (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Redraws the details and the camera only when the fragment is visible; otherwise the new ride
     * data waits for the next visible update.
     */
    @Override
    void onRideLoaded() {

        if (isVisible()) {
            updateRideDetails();
            updateMapCamera();
        }
    }

    /**
     * A failed load leaves the screen and any running refresh timer as they are.
     */
    @Override
    void onRideLoadFailed() {

    }

    /**
     * Stops polling and the location layer while the fragment is not in the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (slowRefreshActive || fastRefreshActive) {
            // refreshTimer is non-null whenever either flag is set, because both start methods
            // assign it before setting their flag.
            refreshTimer.cancel();
            slowRefreshActive = false;
            fastRefreshActive = false;
        }

        if (map != null && getActivity() != null
                && (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(false);
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the ride refreshes that BaseRideFragment tags with this fragment; the rider's own requests are
        // tagged otherwise, so that their answers still close their progress dialogs.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Dismissing here keeps a progress dialog from outliving the activity's window when a cancel
     * request is still pending.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
