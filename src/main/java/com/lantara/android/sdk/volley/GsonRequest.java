/*
 * A Volley request that sends an optional JsonObject as a UTF-8 JSON body with headers the caller
 * supplies, and turns the answer's body into a T with Gson. When sending, Volley calls getHeaders,
 * getBodyContentType and getBody. It calls parseNetworkResponse with the raw answer and then
 * deliverResponse with the parsed value; a parse failure goes to the error listener instead. Each
 * of the other three constructors ends in the first one. They differ only in taking a Class or a
 * Type, and in whether a body is given.
 */
package com.lantara.android.sdk.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {
    /**
     * This is a Type rather than a Class so that generic targets, such as a list of models, can be
     * parsed; the Class constructors cast into it.
     */
    private final Type type;
    private final Map<String, String> headers;
    private final JsonObject body;
    private final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Type type, Map<String, String> headers, JsonObject body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.type = type;
        this.headers = headers;
        this.body = body;
        this.listener = listener;
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers, JsonObject body,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, (Type) clazz, headers, body, listener, errorListener);
    }

    public GsonRequest(int method, String url, Type type, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, type, headers, null, listener, errorListener);
    }

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(method, url, (Type) clazz, headers, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        // The caller's map is handed back unchanged on every send.
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body yields no bytes; otherwise the JSON text is encoded as UTF-8, which matches
        // the content type declared above.
        return body == null ? null : body.toString().getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset name is read from the answer's Content-Type and is UTF-8 if absent. An
            // unknown name raises UnsupportedEncodingException, which is caught below as a parse
            // error.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The API's dates are UTC wall time; they are read as such in the default zone, and the screens'
            // DateTimeUtils.convertDate turns them into the instant or the ride's local time.
            T result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create().fromJson(json, type);
            // The cache entry is built from the answer's headers, so Volley's disk cache can store
            // and reuse the answer.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException | java.io.UnsupportedEncodingException e) {
            // Malformed JSON or an unknown charset ends in the error listener as a ParseError
            // rather than escaping as an exception.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener lets a caller send the request and ignore its success.
        if (listener != null) listener.onResponse(response);
    }
}
