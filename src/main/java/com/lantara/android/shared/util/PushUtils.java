/*
 * Reads the current Firebase push token, which is null until Firebase has issued one.
 */
package com.lantara.android.shared.util;

import com.google.firebase.iid.FirebaseInstanceId;

public class PushUtils
{
    public static String getToken()
    {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
