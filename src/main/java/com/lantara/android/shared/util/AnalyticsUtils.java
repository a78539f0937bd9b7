/*
 * Wraps Segment analytics: initialize installs a singleton client with the Branch integration and
 * lifecycle events, and the other methods send identify, group and track calls through
 * Analytics.with. Every sending method first checks isTrackingEnabled, so dev packages and builds
 * with an empty Segment key send nothing. getDefaultProperties builds a base property map holding
 * the ride id, which can be passed to the three-argument track.
 */
package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.Company;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.R;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;
import com.segment.analytics.android.integrations.branch.BranchIntegration;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtils
{
    public static void initialize(Context context, String key)
    {
        Analytics analytics = new Analytics.Builder(context, key)
                .use(BranchIntegration.FACTORY)
                .trackApplicationLifecycleEvents()
                .build();

        // Installing the singleton makes later Analytics.with calls return this configured client,
        // so it must run before the first of them.
        Analytics.setSingletonInstance(analytics);
    }

    private static boolean isTrackingEnabled(Context context)
    {
        // Both checks must pass: a dev package name never tracks, and an empty key resource
        // disables tracking in any other build too.
        return !PackageUtils.isDev(context.getPackageName()) && !android.text.TextUtils.isEmpty(context.getString(R.string.segment_apikey));
    }

    public static void setUser(Context context, User user)
    {
        if (isTrackingEnabled(context))
        {
            Traits traits = new Traits()
                    .putFirstName(user.getFirstName())
                    .putLastName(user.getLastName())
                    .putEmail(user.getEmail())
                    .putPhone(user.getPhone());

            // The user id becomes the Segment identity, and the name, email and phone go along as
            // traits.
            Analytics.with(context).identify(user.getId(), traits, null);
        }
    }

    public static void setGroup(Context context, Company affiliation)
    {
        if (isTrackingEnabled(context))
        {
            Analytics.with(context).group(affiliation.getId());
        }
    }

    public static void track(Context context, String eventName)
    {
        if (isTrackingEnabled(context))
        {
            Analytics.with(context).track(eventName);
        }
    }

    public static void track(Context context, String eventName, Map<String,?> properties)
    {
        if (isTrackingEnabled(context))
        {
            Properties trackingProperties = new Properties();
            // Each entry is copied into a Segment Properties map; properties must not be null once
            // tracking is enabled.
            for (Map.Entry<String, ?> property : properties.entrySet())
            {
                trackingProperties.put(property.getKey(), property.getValue());
            }

            Analytics.with(context).track(eventName, trackingProperties);
        }
    }

    public static Map<String,Object> getDefaultProperties(Context context, Ride ride)
    {
        String rideId = "";
        // A null ride gives an empty ride id rather than skipping the key, so the map always has
        // the rideID entry.
        if (ride != null)
        {
            rideId = ride.getId();
        }

        return getDefaultProperties(context, rideId);
    }

    public static Map<String,Object> getDefaultProperties(Context context, String rideId)
    {
        Map<String, Object> properties = new HashMap<>();

        // Set the rideID
        properties.put(context.getString(R.string.analytics_key_rideID), rideId);

        return properties;
    }
}
