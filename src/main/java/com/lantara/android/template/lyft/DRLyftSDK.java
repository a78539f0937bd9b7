/*
 * Sets up Lyft access for ride requests. initialize builds a Retrofit LyftService whose HTTP
 * client carries an interceptor made from the client id and secret, and stores it in a static
 * field that getInstance returns. refreshClientToken posts a client-credentials request through
 * that service and reports the access_token, or a failure, to its callback, so initialize must run
 * before either of them. createPublicApi builds a separate Lyft public API from an id and token.
 * scheduleRide opens the Lyft app by deep link with pickup, drop-off and ride type.
 */
package com.lantara.android.template.lyft;

import android.content.Context;

import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.template.model.DetailedService;
import com.google.android.gms.maps.model.LatLng;
import com.lyft.deeplink.DeepLink;
import com.lyft.deeplink.DeepLinkParams;
import com.lyft.networking.ApiConfig;
import com.lyft.networking.LyftApiFactory;
import com.lyft.networking.apis.LyftPublicApi;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class DRLyftSDK {
    /**
     * Set by initialize and shared by every later getInstance call; stays null until then.
     */
    private static LyftService service;

    public static LyftPublicApi createPublicApi(String clientId, String clientToken) {
        ApiConfig apiConfig = new ApiConfig.Builder()
                .setClientId(clientId)
                .setClientToken(clientToken)
                .build(); // Modify your settings and build an ApiConfig

        LyftApiFactory apiFactory = new LyftApiFactory(apiConfig);
        return apiFactory.getLyftPublicApi();
    }

    public static void initialize(String clientId, String clientSecret) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new AuthorizationInterceptor(clientId, clientSecret))
                .build();

        // With UrlHelper's URL property set, the token comes from the server it names.
        String base = System.getProperty(UrlHelper.URL_PROPERTY);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base != null && !base.isEmpty() ? (base.endsWith("/") ? base : base + "/") : "https://api.lyft.com/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Calling initialize again replaces the shared service for all later callers.
        service = retrofit.create(LyftService.class);
    }

    public static LyftService getInstance() {
        if (service == null) {
            throw new LyftSDKNotInitializedException("The Lyft SDK was not initialized!");
        }
        return service;
    }

    /**
     * The ride type comes from DetailedService.getType, which stays null unless setType was called
     * on that object.
     */
    public static void scheduleRide(Context context, String clientId, LatLng start, LatLng end, DetailedService service) {
        DeepLink.launchLyftApp(context, new DeepLinkParams.Builder()
                .setClientId(clientId)
                .setRideType(service.getType())
                .setPickupLocation(start.latitude, start.longitude)
                .setDropoffLocation(end.latitude, end.longitude)
                .build());
    }

    public interface TokenRefreshedCallback {
        void onTokenRefreshed(String newClientToken);

        void onTokenRefreshFailed();
    }

    public static void refreshClientToken(final TokenRefreshedCallback callback) {
        JSONObject bodyObject = new JSONObject();
        try {
            // A fixed client-credentials grant with public scope, sent as a JSON body.
            bodyObject.put("grant_type", "client_credentials");
            bodyObject.put("scope", "public");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, bodyObject.toString());

        // Throws LyftSDKNotInitializedException at once if initialize has not run.
        Call<ResponseBody> call = DRLyftSDK.getInstance().getAccessToken(body);
        // enqueue sends the request asynchronously, and the callback fires later with either a
        // response or a transport failure.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Non-2xx statuses are reported as failure, the same as a transport error in
                // onFailure below.
                if (!response.isSuccessful()) {
                    callback.onTokenRefreshFailed();
                } else {
                    ResponseBody b = response.body();
                    JSONObject jObject = null;
                    try {
                        jObject = new JSONObject(b.string());
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }

                    // If the body can't be read or parsed, or has no access_token,
                    // onTokenRefreshed still runs with a null token, so callers must check the
                    // value.
                    String newClientToken = null;
                    if (jObject != null) {
                        try {
                            newClientToken = (String) jObject.get("access_token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    callback.onTokenRefreshed(newClientToken);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onTokenRefreshFailed();
            }
        });
    }
}
