/*
 * Wraps the Gson request so that the answer is never parsed as JSON. The inherited constructor
 * still supplies the headers and a JSON body, while the overriding parser hands the raw body text
 * to the listener together with Volley's cache entry.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.util.Map;

/** Succeeds on any 2xx answer, JSON or not, and delivers its body as text ("" when empty). */
public class CustomResponseRequest extends GsonRequest<String> {
    public CustomResponseRequest(int method, String url, Map<String, String> headers, JsonObject body,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, String.class, headers, body, listener, errorListener);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from the answer's Content-Type header and falls back to UTF-8 when the
        // header names none.
        String text = response.data == null ? "" : new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }
}
