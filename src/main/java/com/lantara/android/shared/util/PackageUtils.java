package com.lantara.android.shared.util;

public class PackageUtils
{
    private static final String DEV_SUFFIX = ".dev";

    public static boolean isDev(String packageName)
    {
        return packageName != null && packageName.endsWith(DEV_SUFFIX);
    }

    // True for the given package and for its development build.
    public static boolean isPackage(String packageName, String basePackageName)
    {
        return basePackageName.equals(packageName) || (basePackageName + DEV_SUFFIX).equals(packageName);
    }
}
