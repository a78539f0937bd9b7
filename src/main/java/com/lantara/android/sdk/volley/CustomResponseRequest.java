package com.lantara.android.sdk.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.util.Map;

/** Succeeds on any 2xx answer, JSON or not, and delivers its body as text ("" when empty). */
public class CustomResponseRequest extends Request<String> {
    private final Map<String, String> headers;
    private final JsonObject body;
    private final Response.Listener<String> listener;

    public CustomResponseRequest(int method, String url, Map<String, String> headers, JsonObject body,
                                 Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String text = response.data == null ? "" : new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
        return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        if (listener != null) listener.onResponse(response);
    }
}
