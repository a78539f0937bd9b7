/*
 * Asks for fine location once on a fresh start. While the screen is resumed, it listens to every
 * enabled location provider and keeps the latest fix in mLatLng for subclasses. Updates start in
 * onResume and after the permission answer, and stop in onPause, so the listener is registered
 * only while the screen is resumed. sendToMain clears the held ride and returns to MainActivity
 * unless already there. checkRideStatus tells whether a ride is neither cancelled nor a no-show.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.temp.RiderRide;

/**
 * Base of the screens that follow the rider's ride: push broadcasts, notifications and the rider's location.
 */
public abstract class BaseRideActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener, LocationListener {
    protected NotificationManager m_notificationManager;
    /**
     * The field is static and reassigned in each onCreate, so all subclasses share whichever value
     * was set last.
     */
    protected static LocalBroadcastManager sBroadcastManager;
    /**
     * This stays null until the first location update arrives, so subclasses must allow for a
     * missing position.
     */
    protected LatLng mLatLng;
    protected RiderRide m_currentRide;
    private static final int REQUEST_LOCATION = 3000;
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        sBroadcastManager = LocalBroadcastManager.getInstance(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Checking for a null savedInstanceState limits the prompt to the first creation, so
        // recreating the screen after a rotation doesn't ask again.
        if (savedInstanceState == null && !hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // This runs whatever the user answered. startLocationUpdates checks the permission
            // itself, so after a denial it simply registers nothing.
            startLocationUpdates();
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        if (locationManager != null && hasLocationPermission()) {
            for (String provider : locationManager.getProviders(true)) {
                // Each enabled provider is registered separately, with a 5000 ms minimum interval
                // and a 10 metre minimum distance, so mLatLng holds the fix from whichever
                // provider reported last.
                locationManager.requestLocationUpdates(provider, 5000, 10, this);
            }
        }
    }

    @Override
    protected void onPause() {
        if (locationManager != null) {
            // removeUpdates drops this listener from every provider at once, which undoes all the
            // per-provider registrations made in startLocationUpdates.
            locationManager.removeUpdates(this);
        }
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the position is kept; the fix's accuracy, time and provider are discarded.
        mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e(getActivityName(), "Google API connection failed: " + connectionResult.getErrorCode());
    }

    public void sendToMain() {
        // The ride is cleared even when this is MainActivity itself, where no navigation follows.
        m_currentRide = null;
        if (!(this instanceof MainActivity)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity and closes the screens above it, and
            // finish removes this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    boolean checkRideStatus(RiderRide ride) {
        String status = ride.getStatus();
        // Equals is called on the enum values, so a null status counts as an active ride.
        return !Ride.RideStatus.Cancelled.getValue().equals(status) && !Ride.RideStatus.NoShow.getValue().equals(status);
    }
}
