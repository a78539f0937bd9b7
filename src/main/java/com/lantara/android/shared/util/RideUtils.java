/*
 * Stores the current ride as Gson JSON under a single key in a private preferences file, reaching
 * that file through the application context on each call.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lantara.android.sdk.model.temp.RiderRide;

// The rider's current ride, kept in SharedPreferences so that services can read it too.
public class RideUtils
{
    private static final String PREFERENCES = "com.lantara.android.shared.RIDE";
    private static final String KEY_RIDE = "ride";

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static RiderRide getRide(Context context)
    {
        String json = getPreferences(context).getString(KEY_RIDE, null);
        // A missing key yields null rather than an empty ride.
        return json != null ? new Gson().fromJson(json, RiderRide.class) : null;
    }

    public static void setRide(Context context, RiderRide ride)
    {
        // Passing null writes a null string, which SharedPreferences treats as removing the key,
        // so getRide then returns null. apply saves the change asynchronously.
        getPreferences(context).edit().putString(KEY_RIDE, ride != null ? new Gson().toJson(ride) : null).apply();
    }
}
