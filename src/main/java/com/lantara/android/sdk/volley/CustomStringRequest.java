package com.lantara.android.sdk.volley;

import com.android.volley.Response;

import java.util.Map;

/** A GET that delivers the answer's body as a String. */
public class CustomStringRequest extends CustomResponseRequest {
    public CustomStringRequest(String url, Map<String, String> headers,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, headers, null, listener, errorListener);
    }
}
