/*
 * Builds the JSON request bodies the SDK sends, as Gson JsonObjects. Flat bodies come from body(),
 * which pairs keys with values and drops nulls. Whole-model bodies come from tree(), which
 * serializes an object through the one Gson instance. The legacy variants take a finished body and
 * lift the nested device fields to the top level. Each method builds a new object, so the only
 * shared state is that Gson instance, which is not changed after construction.
 */
package com.lantara.android.sdk.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.DeviceInfo;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.Vehicle;
import com.lantara.android.sdk.model.temp.TempRide;

import org.json.JSONArray;

import java.lang.reflect.Type;
import java.util.Date;

public class BodyHelper {
    // Dates go out as ISO 8601 in UTC (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'), the form the API writes them in.
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(ISO8601Utils.format(src, true));
        }
    }).create();

    public BodyHelper() {
    }

    /**
     * src must serialize to a JSON object; a null, an array or a primitive makes getAsJsonObject
     * throw.
     */
    private JsonObject tree(Object src) {
        return gson.toJsonTree(src).getAsJsonObject();
    }

    private JsonObject body(Object... keysAndValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value != null) body.add((String) keysAndValues[i], value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value));
        }
        return body;
    }

    /**
     * Moves the members of the nested device object to the top level and drops the "device" key.
     * The body must therefore hold a device object, which body() adds only when the DeviceInfo
     * passed in is non-null. A device key with the same name as a top-level key replaces that
     * top-level value.
     */
    private JsonObject legacy(JsonObject body) {
        JsonObject device = body.remove("device").getAsJsonObject();
        for (String key : device.keySet()) body.add(key, device.get(key));
        return body;
    }

    /**
     * The DeviceInfo goes in nested under "device", and null arguments, such as a missing phone or
     * push token, are left out of the body.
     */
    public JsonObject getEmailSignupBody(DeviceInfo deviceInfo, String email, String password, String firstname, String lastname, String phone, String pushToken) {
        return body("email", email, "password", password, "firstName", firstname, "lastName", lastname, "phone", phone,
                "pushToken", pushToken, "device", deviceInfo);
    }

    public JsonObject getLegacyEmailSignupBody(DeviceInfo deviceInfo, String email, String password, String firstname, String lastname, String phone, String pushToken) {
        return legacy(getEmailSignupBody(deviceInfo, email, password, firstname, lastname, phone, pushToken));
    }

    public JsonObject getEmailLoginBody(DeviceInfo deviceInfo, String email, String password, String pushToken) {
        return body("email", email, "password", password, "pushToken", pushToken, "device", deviceInfo);
    }

    public JsonObject getLegacyEmailLoginBody(DeviceInfo deviceInfo, String email, String password, String pushToken) {
        return legacy(getEmailLoginBody(deviceInfo, email, password, pushToken));
    }

    /**
     * A null inviteCode leaves the key out instead of sending null.
     */
    public JsonObject getCreateSessionBody(DeviceInfo deviceInfo, String pushToken, String inviteCode) {
        return body("device", deviceInfo, "pushToken", pushToken, "inviteCode", inviteCode);
    }

    public JsonObject getUpdateSessionBody(DeviceInfo deviceInfo, String pushToken) {
        return body("device", deviceInfo, "pushToken", pushToken);
    }

    public JsonObject getForgotPasswordBody(String email, String token) {
        return body("email", email, "token", token);
    }

    public JsonObject getChangePasswordBody(String oldPassword, String newPassword) {
        return body("oldPassword", oldPassword, "newPassword", newPassword);
    }

    public JsonObject getChangeTemporaryPasswordBody(String email, String temporaryPassword, String newPassword) {
        return body("email", email, "temporaryPassword", temporaryPassword, "newPassword", newPassword);
    }

    public JsonObject getUpdateUserBody(User user) {
        return tree(user);
    }

    public JsonObject getUpdateUserMetadataBody(UserMetadata.UserMetadataUpdateParams params) {
        return tree(params);
    }

    /**
     * The org.json array is printed and parsed back into a Gson tree so it nests as a JSON array,
     * not as a string: [1.5,2.5] stays the array [1.5,2.5].
     */
    public JsonObject getUpdateLocationBody(JSONArray homeCoords, float homeRadius, float homeMiles) {
        return body("homeCoords", new JsonParser().parse(homeCoords.toString()), "homeRadius", homeRadius, "homeMiles", homeMiles);
    }

    public JsonObject getSetDefaultCompanyBody(String companyId) {
        return body("company", companyId);
    }

    public JsonObject getJoinCorporateAccountBody(String accessCode) {
        return body("accessCode", accessCode);
    }

    public JsonObject getCreateCardBody(String token, String zip) {
        return body("token", token, "zip", zip);
    }

    public JsonObject getUpdateCardBody(Card card) {
        return tree(card);
    }

    public JsonObject getCreateRideBody(TempRide ride) {
        return tree(ride);
    }

    public JsonObject getUpdateRideBody(Ride.RideUpdateParams params) {
        return tree(params);
    }

    public JsonObject getTipRideBody(int amount) {
        return body("amount", amount);
    }

    public JsonObject getRatingBody(int score, String comment) {
        return body("rating", score, "comment", comment);
    }

    public JsonObject getReportBody(String reason) {
        return body("reason", reason);
    }

    public JsonObject getMessageBody(String message) {
        return body("message", message);
    }

    public JsonObject getSurchargeBody(Surcharge surcharge) {
        return tree(surcharge);
    }

    public JsonObject getGoOnlineBody(String latitude, String longitude, String vehicleId) {
        return body("latitude", latitude, "longitude", longitude, "vehicle", vehicleId);
    }

    /**
     * dropoffLocation goes under "endLoc" as a JSON array, so {1.0, 2.0} becomes [1.0,2.0].
     */
    public JsonObject getEndRideBody(double distance, int duration, double[] dropoffLocation) {
        return body("distance", distance, "duration", duration, "endLoc", dropoffLocation);
    }

    /**
     * Primitive arguments box to non-null values, so both keys are always present.
     */
    public JsonObject getChargeRideBody(int finalCostCents, boolean suggestTip) {
        return body("amount", finalCostCents, "suggestTip", suggestTip);
    }

    public JsonObject getCreateVehicleBody(Vehicle vehicle) {
        return tree(vehicle);
    }

    public JsonObject getUpdateVehiclePhotoBody() {
        return body("type", "vehicle");
    }
}
