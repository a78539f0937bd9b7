/*
 * Converts between the Maps LatLng type and the plain arrays and float lists used elsewhere,
 * validates those lists, measures distances and reads the device's last known position.
 * getLatLngFromList checks each list with isValidLatLng, so a malformed list yields null rather
 * than a bad LatLng.
 */
package com.lantara.android.shared.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

// Coordinates travel to and from the API as [latitude, longitude].
public class LocationUtils
{
    public static double[] createLatLngDoubleArray(double latitude, double longitude)
    {
        return new double[] { latitude, longitude };
    }

    public static List<Float> convertLatLngToList(LatLng latLng)
    {
        List<Float> list = new ArrayList<>();
        // The cast to float keeps about seven significant digits, so a longitude such as
        // 123.456789 loses its last decimals.
        list.add((float) latLng.latitude);
        list.add((float) latLng.longitude);
        return list;
    }

    public static boolean isValidLatLng(List<Float> list)
    {
        // The list needs exactly two non-null entries, with latitude within ±90 and longitude
        // within ±180; for example, [91.0, 10.0] fails.
        return list != null && list.size() == 2 && list.get(0) != null && list.get(1) != null
                && Math.abs(list.get(0)) <= 90 && Math.abs(list.get(1)) <= 180;
    }

    public static LatLng getLatLngFromList(List<Float> list)
    {
        return isValidLatLng(list) ? new LatLng(list.get(0), list.get(1)) : null;
    }

    // Metres along the earth's surface.
    public static double calculateDistance(LatLng from, LatLng to)
    {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        // distanceBetween writes the distance into results[0], and fills further entries only when
        // the array is longer.
        return results[0];
    }

    // The newest fix the system's location providers hold, or null when there is none or no permission.
    public static LatLng getLastLatLng(Context context)
    {
        // Either fine or coarse permission is enough; null is returned only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return null;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // getProviders(true) lists only enabled providers, so a disabled provider contributes no
        // fix.
        for (String provider : manager.getProviders(true))
        {
            Location location = manager.getLastKnownLocation(provider);
            // The fix with the greatest timestamp across providers is kept; a later provider whose
            // time is equal doesn't replace the earlier one.
            if (location != null && (last == null || location.getTime() > last.getTime()))
            {
                last = location;
            }
        }

        return last != null ? new LatLng(last.getLatitude(), last.getLongitude()) : null;
    }
}
