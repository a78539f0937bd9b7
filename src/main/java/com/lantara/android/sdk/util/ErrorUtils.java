/*
 * Turns the response body of a failed Volley request into a LantaraError.
 */
package com.lantara.android.sdk.util;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lantara.android.sdk.model.LantaraError;

import java.nio.charset.Charset;

public class ErrorUtils {
    /** The LantaraError in the error's body, or null when there is none. */
    public static LantaraError getLantaraError(VolleyError error) {
        if (error == null || error.networkResponse == null || error.networkResponse.data == null) {
            return null;
        }
        try {
            // Decodes the bytes as UTF-8 and parses them with a default Gson. An empty body makes
            // fromJson return null. Malformed or non-object JSON throws JsonSyntaxException, which
            // is a JsonParseException and is caught below.
            return new Gson().fromJson(new String(error.networkResponse.data, Charset.forName("UTF-8")), LantaraError.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
