/*
 * Reads an installed package's version name through PackageManager.
 */
package com.lantara.android.sdk.util;

import android.content.pm.PackageManager;

public class SystemUtils {
    /**
     * Flags 0 asks for no extra package data. An unknown package and a missing versionName both
     * give an empty string.
     */
    public static String GetPackageVersion(PackageManager packageManager, String packageName) {
        try {
            String version = packageManager.getPackageInfo(packageName, 0).versionName;
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
