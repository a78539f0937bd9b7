/*
 * Reads the third_party_drivers_enabled boolean resource, so the answer follows the app's resource
 * configuration and does not change at runtime.
 */
package com.lantara.android.template.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lantara.android.template.R;

public class FeatureUtils {

    public static boolean shouldShowThirdPartyDrivers(@NonNull Context context) {
        return context.getResources().getBoolean(R.bool.third_party_drivers_enabled);
    }

}
