/*
 * Checks whether a package name is the redcapbedriven client. Also builds a view intent for a
 * signup page whose redirect_url is formatted from a pattern the caller supplies.
 */
package com.lantara.android.template.redcap;

import android.content.Intent;
import android.net.Uri;

import com.lantara.android.shared.util.PackageUtils;

public class RedCapUtils {
    public static boolean isRedCap(String packageName) {
        return PackageUtils.isPackage(packageName, "com.lantara.clients.redcapbedriven");
    }

    private static String buildSignupUrl(String queryParamString) {
        // the given string is used as the format for the redirect part
        String url = "https://www.signup-portal.example/newsignup/?redirect_url=";
        url = url + String.format(queryParamString, "com.lantara.clients.redcapbedriven", "com.lantara.clients.redcapbedriven/login");
        return url;
    }

    public static Intent getLoginIntent(String queryParamString) {
        // get redirect URI string
        String redirectUri = buildSignupUrl(queryParamString);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUri));
        return intent;
    }
}
