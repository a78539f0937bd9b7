/*
 * Sets up app-wide services once per process: API requests, optional analytics, deep links and a
 * third-party driver SDK, each gated by a resource flag or feature check. It then registers itself
 * for activity lifecycle events and starts an app config download, whose first result is stored in
 * AppConfigHelper. The lifecycle hooks keep the open-activity count and in-chat flag held by
 * ActivityUtils up to date.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.AppConfigHelper;
import com.lantara.android.shared.util.DeepLinkUtils;
import com.lantara.android.shared.util.PackageUtils;
import com.lantara.android.template.lyft.DRLyftSDK;
import com.lantara.android.template.utils.FeatureUtils;

import java.util.List;

/**
 * Main entry point for template application.
 */

public class TemplateApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onCreate() {
        super.onCreate();

        // isDev switches RequestHelper's mode and turns analytics off whatever the resource flag
        // says.
        boolean isDev = PackageUtils.isDev(getPackageName());

        // initialize API requests
        RequestHelper.initialize(this, getString(R.string.api_key), isDev);

        // initialize Segment for analytics
        if (!isDev && getResources().getBoolean(R.bool.segment_enabled)) {
            String segmentKey = getString(R.string.segment_apikey);
            // An empty key skips analytics setup even when the flag enables it.
            if (!TextUtils.isEmpty(segmentKey)) {
                AnalyticsUtils.initialize(this, segmentKey);
            }
        }

        // initialize branch for deep linking
        if (getResources().getBoolean(R.bool.branch_enabled)) {
            DeepLinkUtils.initialize(this);
        }

        // The driver SDK gets its client credentials from string resources and is set up only when
        // FeatureUtils allows third-party drivers.
        if (FeatureUtils.shouldShowThirdPartyDrivers(this)) {
            DRLyftSDK.initialize(getString(R.string.lyft_client_id), getString(R.string.lyft_client_secret));
        }

        // register activity lifecycle callbacks
        this.registerActivityLifecycleCallbacks(this);

        // Must run after RequestHelper.initialize above, since it builds its request through
        // RequestHelper.
        fetchAppConfig();
    }

    private void fetchAppConfig() {
        Response.Listener<List<AppConfig>> listener = new Response.Listener<List<AppConfig>>() {
            @Override
            public void onResponse(List<AppConfig> response) {
                onConfigsReceived(response);
            }

            public void onConfigsReceived(List<AppConfig> configs) {
                // Only the first config in the list is used; a null or empty list leaves the
                // stored config untouched.
                if (configs != null && configs.size() > 0) {
                    AppConfigHelper.setAppConfig(configs.get(0));
                }
            }
        };

        // Failures are ignored, so the app keeps whatever config AppConfigHelper already holds, if
        // any.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // failed to fetch app configs
            }
        };

        Request request = RequestHelper.getInstance(this).BuildGetAppConfigRequest(listener, errorListener);
        // The request has no tag, so no activity's cancelAll stops it.
        VolleyHelper.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The count rises on start and falls on stop, so an activity counts as open from onStart
        // to onStop. Going from A to B starts B before A stops, so the count briefly reads two.
        ActivityUtils.incrementOpenActivities();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity instanceof ChatActivity) {
            ActivityUtils.setInChat(true);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Leaving the chat screen clears the flag set when it resumed.
        if (activity instanceof ChatActivity) {
            ActivityUtils.setInChat(false);
        }

        ActivityUtils.decrementOpenActivities();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
