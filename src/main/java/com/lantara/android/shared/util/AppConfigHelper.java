/*
 * Static holder for the app config; getAppConfig returns null until setAppConfig is called.
 */
package com.lantara.android.shared.util;

import com.lantara.android.sdk.model.AppConfig;

public class AppConfigHelper
{
    private static AppConfig appConfig;

    public static void setAppConfig(AppConfig value)
    {
        appConfig = value;
    }

    public static AppConfig getAppConfig()
    {
        return appConfig;
    }
}
