/*
 * Converts metres into the pricing's distance unit and names that unit; any unit other than
 * kilometres is treated as miles.
 */
package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.shared.R;

public class UnitUtils
{
    private static final double METERS_PER_KILOMETER = 1000.0;
    private static final double METERS_PER_MILE = 1609.344;

    public static double MetersToLocaleDistance(double meters, int unit)
    {
        // Example: 5000 metres is 5.0 km, or 5000/1609.344, about 3.11 miles.
        return meters / (unit == Pricing.DISTANCEUNIT_KILOMETERS ? METERS_PER_KILOMETER : METERS_PER_MILE);
    }

    public static String DistanceUnitAbbreviation(Context context, int unit)
    {
        return context.getString(unit == Pricing.DISTANCEUNIT_KILOMETERS ? R.string.shared_unit_km : R.string.shared_unit_mi);
    }
}
