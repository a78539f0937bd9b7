/*
 * Retrofit interface with one JSON POST to oauth/token, resolved against the base URL set by
 * DRLyftSDK.initialize, that returns the raw response body.
 */
package com.lantara.android.template.lyft;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface LyftService {
    @Headers("Content-Type: application/json")
    @POST("oauth/token")
    Call<ResponseBody> getAccessToken(
            @Body RequestBody body
    );
}
