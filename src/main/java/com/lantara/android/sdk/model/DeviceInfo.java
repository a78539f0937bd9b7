/*
 * Describes the device and app that send requests. The constructor fills every descriptive field
 * at once and there are no setters, so the values stay as constructed.
 */
package com.lantara.android.sdk.model;

public class DeviceInfo  {

    /**
     * An instance field rather than a static one, so each object carries its own copy of the
     * constant.
     */
    private final String DEVICE_TYPE_ANDROID = "android";
    /**
     * Field initializers run before the constructor body, and type has no setter, so every
     * instance built through the constructor reports "android" here.
     */
    private String type = DEVICE_TYPE_ANDROID;
    private String hardwareName;
    private String friendlyName;
    private String osVersion;
    private String appName;
    private String appVersion;
    private String lantaraSDKVersion;

    public DeviceInfo(String hardwareName, String friendlyName, String osVersion, String appName, String appVersion, String lantaraSDKVersion) {
        this.hardwareName = hardwareName;
        this.friendlyName = friendlyName;
        this.osVersion = osVersion;
        this.appName = appName;
        this.appVersion = appVersion;
        this.lantaraSDKVersion = lantaraSDKVersion;
    }

    public String getType() {
        return type;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getLantaraSDKVersion() {
        return lantaraSDKVersion;
    }
}
