/*
 * Vibrates the device once for 250 milliseconds through the system vibrator service.
 */
package com.lantara.creditcardinput.util;

import android.content.Context;
import android.os.Vibrator;

/**
 * Helper utils related to view manipulation
 */
public class ViewUtils {

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The argument is in milliseconds.
        vibrator.vibrate(250);
    }
}
