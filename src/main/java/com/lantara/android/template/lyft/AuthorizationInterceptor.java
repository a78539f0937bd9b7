/*
 * Puts an HTTP Basic Authorization header, encoded once from the client id and secret, on each
 * request passing through the OkHttp chain this interceptor is added to.
 */
package com.lantara.android.template.lyft;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the client's Basic authorisation to the token call.
 */
public class AuthorizationInterceptor implements Interceptor {
    private final String credentials;

    public AuthorizationInterceptor(String clientId, String clientSecret) {
        // Credentials.basic Base64-encodes "id:secret" and adds the "Basic " prefix.
        this.credentials = Credentials.basic(clientId, clientSecret);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any Authorization value already on the request instead of adding a
        // second one.
        Request request = chain.request().newBuilder()
                .header("Authorization", credentials)
                .build();
        return chain.proceed(request);
    }
}
