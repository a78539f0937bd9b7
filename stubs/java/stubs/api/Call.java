// Part of the stand-in for the app's API server: one incoming request as the route handlers see it.
package stubs.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Call {
    public final Store store;
    public final String method;
    public final String path;
    private final Map<String, String> params;
    private final Map<String, String> query;
    private final Headers headers;
    private final byte[] body;
    private JsonObject json;

    Call(Store store, String method, String path, Map<String, String> params, Map<String, String> query, Headers headers, byte[] body) {
        this.store = store;
        this.method = method;
        this.path = path;
        this.params = params;
        this.query = query;
        this.headers = headers;
        this.body = body;
    }

    /** A {name} segment of the route's pattern. */
    public String param(String name) {
        return params.get(name);
    }

    public String query(String name) {
        return query.get(name);
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    public byte[] bytes() {
        return body;
    }

    /** The JSON body; {} when there is none. */
    public JsonObject json() {
        if (json == null) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            json = text.startsWith("{") ? new JsonParser().parse(text).getAsJsonObject() : new JsonObject();
        }
        return json;
    }

    /** A string field of the JSON body, or null. */
    public String str(String key) {
        JsonElement value = json().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A string field of the body that must be there. */
    public String required(String key) {
        String value = str(key);
        if (value == null || value.trim().isEmpty()) throw ApiException.badRequest(ApiException.BAD_REQUEST, "Missing " + key + ".");
        return value;
    }

    /** The session named by the Bearer token; 401 when missing or unknown. */
    public JsonObject session() {
        String auth = header("Authorization");
        JsonObject session = auth != null && auth.startsWith("Bearer ") ? store.sessionByToken(auth.substring(7)) : null;
        if (session == null) throw new ApiException(401, ApiException.NOT_AUTHORIZED, "Please log in again.");
        return session;
    }

    /** The stored user of the session (with password: answer with Store.publicUser). */
    public JsonObject user() {
        return store.find("users", session().get("user").getAsString());
    }
}
