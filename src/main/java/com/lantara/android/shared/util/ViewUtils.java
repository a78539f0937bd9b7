/*
 * Converts density-independent pixels to pixels with the screen's metrics; at density 2.0, 8dp
 * gives 16px.
 */
package com.lantara.android.shared.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ViewUtils
{
    public static float convertDpToPx(DisplayMetrics metrics, float dp)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
