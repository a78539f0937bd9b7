/*
 * Builds the HTTP header maps for API calls from an API key and a DeviceInfo fixed at
 * construction, plus a user token given on each call. The multipart variant adds the upload's file
 * name on top of the standard set. Each call returns a new mutable HashMap.
 */
package com.lantara.android.sdk.api;

import com.lantara.android.sdk.model.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class HeaderHelper {
    public static final String API_KEY = "X-Api-Key";
    public static final String APP_VERSION = "X-App-Version";
    public static final String AUTHORIZATION = "Authorization";
    public static final String FILE_NAME = "X-File-Name";

    private String apiKey;
    private DeviceInfo deviceInfo;

    public HeaderHelper(String apiKey, DeviceInfo deviceInfo) {
        this.apiKey = apiKey;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Accept is always set, and each other header appears only when its source is non-null; for
     * example, token "abc" adds Authorization: Bearer abc.
     */
    public Map<String, String> getStandardHeader(String userToken) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (apiKey != null) headers.put(API_KEY, apiKey);
        if (deviceInfo != null && deviceInfo.getAppVersion() != null) headers.put(APP_VERSION, deviceInfo.getAppVersion());
        if (userToken != null) headers.put(AUTHORIZATION, "Bearer " + userToken);
        return headers;
    }

    // The app passes the upload's file name here; CustomMultipartRequest names the file part after it.
    public Map<String, String> getMultipartHeader(String userToken, String fileName) {
        Map<String, String> headers = getStandardHeader(userToken);
        if (fileName != null) headers.put(FILE_NAME, fileName);
        return headers;
    }
}
