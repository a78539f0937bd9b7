/*
 * Fetches a Directions JSON answer off the main thread and passes the summed duration of the first
 * route's legs, in seconds, to the listener as a string. doInBackground may first swap the URL's
 * host for the one named by the UrlHelper system property, then reads the whole body and adds up
 * each leg's duration value. An empty route list or any failure gives "". onPostExecute hands the
 * result to the listener on the main thread.
 */
package com.lantara.android.template.async;

import android.os.AsyncTask;

import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.template.listeners.IGetRideDirectionsListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Downloads a Directions answer and hands back the first route's duration in whole seconds ("" when none).
 * With UrlHelper's URL property set, the directions host is the server it names.
 */
public class MapsDownloadTask extends AsyncTask<String, Void, String> {
    private final IGetRideDirectionsListener listener;

    public MapsDownloadTask(IGetRideDirectionsListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first of the given URLs is read.
        String url = urls[0];
        String base = System.getProperty(UrlHelper.URL_PROPERTY);
        if (base != null && !base.isEmpty()) {
            url = url.replaceFirst("^https?://[^/]+/", base.endsWith("/") ? base : base + "/");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            // The \A delimiter makes next() return the whole stream as a single token.
            String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            JSONArray routes = new JSONObject(json).getJSONArray("routes");
            if (routes.length() == 0) {
                return "";
            }
            JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
            long seconds = 0;
            // For example, legs of 300 and 420 seconds give "720".
            for (int i = 0; i < legs.length(); i++) {
                seconds += legs.getJSONObject(i).getJSONObject("duration").getLong("value");
            }
            return String.valueOf(seconds);
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String duration) {
        listener.GetRideDirectionsComplete(duration);
    }
}
