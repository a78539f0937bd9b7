/*
 * Returns true only for a non-null Activity context that is not finishing, as needed before
 * attaching UI to it.
 */
package com.lantara.android.shared.util;

import android.app.Activity;
import android.content.Context;

public class FragmentUtils
{
    public static boolean isActivityAvailable(Context context)
    {
        return context != null && (context instanceof Activity) && !((Activity) context).isFinishing();
    }
}
