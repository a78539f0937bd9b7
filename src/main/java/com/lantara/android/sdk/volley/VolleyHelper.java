/*
 * Keeps one Volley queue for the process, tied to the application context, and hands requests to
 * it. getInstance rebuilds the holder only when the application context differs. The queue itself
 * is built and started lazily on first use, with its disk cache in a "volley" folder under the
 * app's cache directory.
 */
package com.lantara.android.sdk.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

public class VolleyHelper {
    private static VolleyHelper instance;
    private final Context appContext;
    private RequestQueue requestQueue;

    private VolleyHelper(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized VolleyHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so a different application context replaces the
        // holder along with its reference to the old queue.
        if (instance == null || instance.appContext != appContext) {
            instance = new VolleyHelper(appContext);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built by hand: Volley.newRequestQueue also links the Apache HTTP client, which newer Androids lack.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(appContext.getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }
}
