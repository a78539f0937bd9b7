// Part of the stand-in for the app's API server: the rider's metadata (saved places, preferred and blocked drivers) and
// corporate accounts (GET metadata: UserRoutes, which describes how it is stored). The rider's accounts are stored on
// the user as "corporateAccounts": [account ids].
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class RiderRoutes {
    private static final String[] DRIVER_LISTS = {"preferredDrivers", "rejectedDrivers"};

    public static void register(ApiServer server) {
        // Each list sent replaces the stored one; a list left out stays as it was. Drivers are kept by id.
        server.route("PUT", "users/me/metadata", call -> {
            JsonObject user = call.user(), body = call.json();
            if (!user.has("metadata")) user.add("metadata", new JsonObject());
            JsonObject metadata = user.getAsJsonObject("metadata");
            if (body.has("locations")) {
                JsonArray locations = new JsonArray();
                for (JsonElement location : body.getAsJsonArray("locations")) {
                    JsonObject copy = location.getAsJsonObject().deepCopy();
                    copy.add("coordinate", BookingRoutes.flip(copy.getAsJsonArray("coordinate")));
                    locations.add(copy);
                }
                metadata.add("locations", locations);
            }
            for (String key : DRIVER_LISTS) {
                if (!body.has(key)) continue;
                JsonArray ids = new JsonArray();
                for (JsonElement driver : body.getAsJsonArray(key)) {
                    JsonElement id = driver.getAsJsonObject().get("_id");
                    if (id != null && call.store.find("users", id.getAsString()) != null && !ids.contains(id)) ids.add(id);
                }
                metadata.add(key, ids);
            }
            return UserRoutes.metadataView(call.store, user);
        });

        server.route("GET", "corporate-accounts", call -> {
            JsonArray list = new JsonArray();
            for (JsonElement id : accounts(call.user())) {
                JsonObject account = call.store.find("corporateAccounts", id.getAsString());
                if (account != null) list.add(BookingRoutes.pick(account, "_id", "businessName", "image"));
            }
            return list;
        });

        server.route("POST", "corporate-accounts/join", call -> {
            String code = call.required("accessCode").trim();
            for (JsonObject account : call.store.collection("corporateAccounts").values()) {
                if (code.equalsIgnoreCase(RideRoutes.str(account, "accessCode"))) {
                    if (!accounts(call.user()).contains(account.get("_id"))) accounts(call.user()).add(account.get("_id"));
                    return BookingRoutes.pick(account, "_id", "businessName", "image");
                }
            }
            throw ApiException.badRequest(ApiException.BAD_REQUEST, "No corporate account has the access code " + code + ".");
        });
    }

    private static JsonArray accounts(JsonObject user) {
        if (!user.has("corporateAccounts")) user.add("corporateAccounts", new JsonArray());
        return user.getAsJsonArray("corporateAccounts");
    }
}
