// Stand-in for the Lyft SDK's DeepLink: starts an ACTION_VIEW intent for Lyft's lyft://ridetype link.
package com.lyft.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DeepLink {
    public static void launchLyftApp(Context context, DeepLinkParams params) {
        Uri uri = Uri.parse("lyft://ridetype").buildUpon()
                .appendQueryParameter("id", params.rideType)
                .appendQueryParameter("pickup[latitude]", String.valueOf(params.pickupLat))
                .appendQueryParameter("pickup[longitude]", String.valueOf(params.pickupLng))
                .appendQueryParameter("destination[latitude]", String.valueOf(params.dropoffLat))
                .appendQueryParameter("destination[longitude]", String.valueOf(params.dropoffLng))
                .appendQueryParameter("partner", params.clientId)
                .build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
