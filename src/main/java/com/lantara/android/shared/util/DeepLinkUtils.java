/*
 * Sets up Branch deep linking: initialize creates the auto instance, startSession opens a Branch
 * session with the data of the activity's current intent, and setIntent swaps in a new intent so a
 * following startSession reads it. Both session methods do nothing for dev packages or when the
 * branch_enabled resource is false.
 */
package com.lantara.android.shared.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lantara.android.shared.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class DeepLinkUtils
{
    public static void initialize(Context context)
    {
        // Must run before startSession, whose Branch.getInstance relies on the instance created
        // here.
        Branch.getAutoInstance(context);
    }

    public static void startSession(Activity activity)
    {
        if (isDeepLinkingEnabled(activity))
        {
            Branch branch = Branch.getInstance();
            branch.initSession(new Branch.BranchReferralInitListener()
            {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error)
                {
                    if (error != null)
                    {
                        // Errors are only logged; a failed session does not stop the activity.
                        Log.i("MyApp", error.getMessage());
                    }
                }
            }, activity.getIntent().getData(), activity);
        }
    }

    public static void setIntent(Activity activity, Intent intent)
    {
        if (isDeepLinkingEnabled(activity))
        {
            // Replacing the activity's intent is what lets startSession see the newer link data.
            activity.setIntent(intent);
        }
    }

    private static boolean isDeepLinkingEnabled(Context context)
    {
        return !PackageUtils.isDev(context.getPackageName()) && context.getResources().getBoolean(R.bool.branch_enabled);
    }
}
