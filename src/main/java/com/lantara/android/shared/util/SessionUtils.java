/*
 * Keeps the access token in a private preferences file and treats its presence as being signed in.
 * Screens call validateSession before authenticated requests: it runs the callback only while a
 * token exists, and otherwise just closes the caller's progress dialog. Sign-out clears the token
 * and the stored user, then relaunches the app.
 */
package com.lantara.android.shared.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lantara.android.sdk.model.Session;

public class SessionUtils
{
    private static final String PREFERENCES = "com.lantara.android.shared.SESSION";
    private static final String KEY_ACCESS_TOKEN = "accessToken";

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean hasActiveAccount(Context context)
    {
        // An empty stored token counts as signed out, the same as a missing one.
        return !android.text.TextUtils.isEmpty(getAccessToken(context));
    }

    public static void setAuthData(Context context, Session session)
    {
        // Only the token is kept from the session; a null token removes the key.
        getPreferences(context).edit().putString(KEY_ACCESS_TOKEN, session.getToken()).apply();
    }

    public static String getAccessToken(Context context)
    {
        return getPreferences(context).getString(KEY_ACCESS_TOKEN, null);
    }

    public static void invalidateAuthData(Context context)
    {
        getPreferences(context).edit().remove(KEY_ACCESS_TOKEN).apply();
    }

    // Drops the session and the user, then restarts the app at its launcher screen.
    public static void invalidateAuthDataAndRefresh(Context context)
    {
        invalidateAuthData(context);
        UserUtils.invalidateUser(context);

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null)
        {
            // CLEAR_TASK together with NEW_TASK discards the current task, so Back can't return to
            // the signed-out user's screens. NEW_TASK also lets a context that isn't an activity
            // start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void validateSession(Context context, Callback callback)
    {
        validateSession(context, null, callback);
    }

    public static void validateSession(Context context, ProgressDialog progressDialog, Callback callback)
    {
        // With no token the callback never runs, so the caller's request is simply not sent.
        if (hasActiveAccount(context))
        {
            callback.onSessionValid();
        }
        else if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    public interface Callback
    {
        void onSessionValid();
    }
}
