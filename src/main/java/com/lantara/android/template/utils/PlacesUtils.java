/*
 * Stores the recent-places list as a single Gson JSON string under the places key in the default
 * shared preferences, and always reads or overwrites it as a whole.
 */
package com.lantara.android.template.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantara.android.template.model.RecentPlace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for handling recent places.
 */
public class PlacesUtils {

    private final static String KEY_RECENT = "places";

    public static boolean hasRecentPlaces(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns true even when the stored list is empty, because only the presence of the key is
        // checked.
        return prefs.contains(KEY_RECENT);
    }

    public static List<RecentPlace> getRecentPlaces(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored value, Gson parses the empty string to null rather than an empty list, so
        // check hasRecentPlaces first.
        String json = prefs.getString(KEY_RECENT, "");
        Gson gson = new Gson();

        return gson.fromJson(json, new TypeToken<ArrayList<RecentPlace>>() {
        }.getType());
    }

    public static void setRecentPlaces(Context context, List<RecentPlace> recentPlaces) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(recentPlaces);

        SharedPreferences.Editor editor = prefs.edit();
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate read sees the new list.
        editor.putString(KEY_RECENT, json).apply();
    }
}
