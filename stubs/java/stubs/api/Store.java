// Part of the stand-in for the app's API server: its in-memory state, filled from seed.json.
package stubs.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Documents are Gson JsonObjects keyed by "_id" in named collections ("users", "sessions", "serviceLevels", ...).
 * Locations are [longitude, latitude] lists; money is in cents.
 */
public class Store {
    public final JsonObject config;
    private final Map<String, Map<String, JsonObject>> collections = new LinkedHashMap<>();

    public Store() {
        JsonObject seed = new JsonParser().parse(new InputStreamReader(
                Store.class.getResourceAsStream("/stubs/api/seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        config = seed.remove("config").getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            for (JsonElement doc : entry.getValue().getAsJsonArray()) insert(entry.getKey(), doc.getAsJsonObject());
        }
    }

    public Map<String, JsonObject> collection(String name) {
        return collections.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    public JsonObject find(String name, String id) {
        return id == null ? null : collection(name).get(id);
    }

    /** Finds a document or answers 404. */
    public JsonObject get(String name, String id) {
        JsonObject doc = find(name, id);
        if (doc == null) throw ApiException.notFound(name);
        return doc;
    }

    /** Stores the document, giving it an "_id" and "createdAt" when it has none. */
    public JsonObject insert(String name, JsonObject doc) {
        if (!doc.has("_id")) doc.addProperty("_id", newId());
        if (!doc.has("createdAt")) doc.addProperty("createdAt", now());
        collection(name).put(doc.get("_id").getAsString(), doc);
        return doc;
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    public static String now() {
        return ISO8601Utils.format(new Date(), true);
    }

    public JsonObject userByEmail(String email) {
        for (JsonObject user : collection("users").values()) {
            if (user.get("email").getAsString().equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    public JsonObject sessionByToken(String token) {
        for (JsonObject session : collection("sessions").values()) {
            if (session.get("token").getAsString().equals(token)) return session;
        }
        return null;
    }

    public JsonObject createSession(JsonObject user, JsonObject device, String pushToken) {
        JsonObject session = new JsonObject();
        session.addProperty("token", UUID.randomUUID().toString());
        session.addProperty("user", user.get("_id").getAsString());
        session.add("device", device);
        session.addProperty("pushToken", pushToken);
        return insert("sessions", session);
    }

    /** A session as the app reads it: {_id, token, user}. */
    public JsonObject sessionView(JsonObject session) {
        JsonObject view = new JsonObject();
        view.add("_id", session.get("_id"));
        view.add("token", session.get("token"));
        view.add("user", publicUser(find("users", session.get("user").getAsString())));
        return view;
    }

    /** A user without the password fields. */
    public static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("temporaryPassword");
        return copy;
    }
}
