/*
 * Stores the signed-in user as Gson JSON in a private preferences file of its own; session
 * sign-out clears it through invalidateUser.
 */
package com.lantara.android.shared.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lantara.android.sdk.model.User;

public class UserUtils
{
    private static final String PREFERENCES = "com.lantara.android.shared.USER";
    private static final String KEY_USER = "user";

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static User getUser(Context context)
    {
        String json = getPreferences(context).getString(KEY_USER, null);
        // When no user is stored, the result is null.
        return json != null ? new Gson().fromJson(json, User.class) : null;
    }

    public static void setUser(Context context, User user)
    {
        // A null user writes a null string, which removes the key just as invalidateUser does.
        getPreferences(context).edit().putString(KEY_USER, user != null ? new Gson().toJson(user) : null).apply();
    }

    public static void invalidateUser(Context context)
    {
        getPreferences(context).edit().remove(KEY_USER).apply();
    }

    public static boolean isCurrentUser(Context context, String userId)
    {
        User user = getUser(context);
        // Returns false when no user is stored or the id is null; otherwise the two ids must match
        // exactly, case included.
        return user != null && userId != null && userId.equals(user.getId());
    }
}
