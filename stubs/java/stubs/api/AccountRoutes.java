// Part of the stand-in for the app's API server: sign up, log in, forgot password, log out, session update.
package stubs.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;

public class AccountRoutes {
    public static void register(ApiServer server) {
        server.route("POST", "auth/signup", call -> {
            String email = call.required("email").trim();
            String password = call.required("password");
            if (call.store.userByEmail(email) != null) {
                throw ApiException.badRequest(ApiException.EMAIL_TAKEN, "An account with this email already exists.");
            }
            JsonObject user = new JsonObject();
            user.addProperty("email", email);
            user.addProperty("password", password);
            user.addProperty("firstName", call.str("firstName"));
            user.addProperty("lastName", call.str("lastName"));
            UserRoutes.setPhone(user, call.required("phone"));
            call.store.insert("users", user);
            return call.store.sessionView(call.store.createSession(user, device(call), call.str("pushToken")));
        });

        server.route("PUT", "auth/login", call -> {
            JsonObject user = call.store.userByEmail(call.required("email"));
            String password = call.required("password");
            if (user == null || !(password.equals(user.get("password").getAsString()) || password.equals(string(user.get("temporaryPassword"))))) {
                throw ApiException.badRequest(ApiException.WRONG_CREDENTIALS, "The email or password is incorrect.");
            }
            return call.store.sessionView(call.store.createSession(user, device(call), call.str("pushToken")));
        });

        // Sets a temporary password (as the real server would mail it); it also logs in until changed.
        server.route("PUT", "auth/password/forgot", call -> {
            JsonObject user = call.store.userByEmail(call.required("email"));
            if (user == null) throw new ApiException(404, ApiException.NOT_FOUND, "No account uses this email.");
            user.addProperty("temporaryPassword", String.format("%06d", new Random().nextInt(1000000)));
            return null;
        });

        server.route("PUT", "auth/logout", call -> {
            call.store.collection("sessions").remove(call.session().get("_id").getAsString());
            return null;
        });

        // The app sends no token here: the session is the caller's token's, else the latest one of the same device.
        server.route("PUT", "sessions", call -> {
            JsonObject session = null;
            if (call.header("Authorization") != null) {
                session = call.session();
            } else {
                for (JsonObject s : call.store.collection("sessions").values()) {
                    if (s.get("device").equals(device(call))) session = s;
                }
            }
            if (session == null) throw new ApiException(401, ApiException.NOT_AUTHORIZED, "Please log in again.");
            session.add("device", device(call));
            session.addProperty("pushToken", call.str("pushToken"));
            return call.store.sessionView(session);
        });
    }

    /** The device the SDK describes: nested under "device", or at the top level in legacy bodies. */
    private static JsonObject device(Call call) {
        if (call.json().has("device")) return call.json().getAsJsonObject("device");
        JsonObject device = new JsonObject();
        for (String key : new String[]{"type", "hardwareName", "friendlyName", "osVersion", "appName", "appVersion", "lantaraSDKVersion"}) {
            if (call.json().has(key)) device.add(key, call.json().get(key));
        }
        return device;
    }

    private static String string(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
