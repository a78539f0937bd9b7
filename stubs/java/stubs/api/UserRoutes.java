// Part of the stand-in for the app's API server: the rider's profile, photo, password, ratings and metadata.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

public class UserRoutes {
    public static void register(ApiServer server) {
        server.route("GET", "users/me", call -> BookingRoutes.pick(call.user(), BookingRoutes.USER_KEYS));

        // Names, email (unique) and phone (E.164, stored with its national format and country).
        server.route("PUT", "users/me", call -> {
            JsonObject user = call.user();
            for (String key : new String[]{"firstName", "lastName"}) {
                if (call.str(key) != null && !call.str(key).trim().isEmpty()) user.addProperty(key, call.str(key).trim());
            }
            String email = call.str("email");
            if (email != null && !email.trim().equalsIgnoreCase(user.get("email").getAsString())) {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw ApiException.badRequest(ApiException.BAD_REQUEST, "The email address is not valid.");
                if (call.store.userByEmail(email) != null) throw ApiException.badRequest(ApiException.EMAIL_TAKEN, "An account with this email already exists.");
                user.addProperty("email", email.trim());
            }
            if (call.str("phone") != null && !call.str("phone").equals(RideRoutes.str(user, "phone"))) setPhone(user, call.str("phone"));
            return BookingRoutes.pick(user, BookingRoutes.USER_KEYS);
        });

        // Multipart upload (part "file"): the picture is kept in a file whose URL becomes the user's photo.
        server.route("PUT", "users/me/photo", call -> {
            JsonObject user = call.user();
            String type = String.valueOf(call.header("Content-Type"));
            int at = type.indexOf("boundary=");
            byte[] photo = null;
            if (at >= 0) {
                String body = new String(call.bytes(), StandardCharsets.ISO_8859_1);
                for (String part : body.split(Pattern.quote("--" + type.substring(at + 9).trim()))) {
                    int split = part.indexOf("\r\n\r\n");
                    if (split >= 0 && part.substring(0, split).contains("name=\"file\"") && part.endsWith("\r\n")) {
                        photo = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    }
                }
            }
            if (photo == null || photo.length == 0) throw ApiException.badRequest(ApiException.BAD_REQUEST, "Missing photo.");
            try {
                Path file = Files.createTempFile("lantara-photo-" + user.get("_id").getAsString() + "-", ".jpg");
                file.toFile().deleteOnExit();
                Files.write(file, photo);
                user.addProperty("photo", file.toUri().toString());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return BookingRoutes.pick(user, BookingRoutes.USER_KEYS);
        });

        // The old password (or a temporary one from forgot password) must match; the new one replaces both.
        server.route("PUT", "users/me/password", call -> {
            JsonObject user = call.user();
            String old = call.required("oldPassword"), password = call.required("newPassword");
            if (!old.equals(user.get("password").getAsString()) && !old.equals(RideRoutes.str(user, "temporaryPassword"))) {
                throw ApiException.badRequest(ApiException.WRONG_CREDENTIALS, "The current password is incorrect.");
            }
            if (password.length() < 6) throw ApiException.badRequest(ApiException.BAD_REQUEST, "The new password must have 6 or more characters.");
            user.addProperty("password", password);
            user.remove("temporaryPassword");
            return BookingRoutes.pick(user, BookingRoutes.USER_KEYS);
        });

        ApiServer.Handler ratings = call -> {
            String id = "me".equals(call.param("id")) ? call.user().get("_id").getAsString() : call.store.get("users", call.param("id")).get("_id").getAsString();
            JsonArray list = new JsonArray();
            for (JsonObject rating : call.store.collection("ratings").values()) {
                if (id.equals(RideRoutes.str(rating, "user"))) list.add(BookingRoutes.pick(rating, "_id", "rating", "comment"));
            }
            return list;
        };
        server.route("GET", "users/{id}/ratings", ratings);
        server.route("GET", "drivers/{id}/ratings", ratings);

        server.route("GET", "users/me/metadata", call -> metadataView(call.store, call.user()));
    }

    /**
     * The user's metadata as the app reads it. Stored on the user as "metadata": {locations: [{label, address,
     * coordinate: [longitude, latitude]}], preferredDrivers: [user id], rejectedDrivers: [user id]}.
     */
    public static JsonObject metadataView(Store store, JsonObject user) {
        JsonObject metadata = user.has("metadata") ? user.getAsJsonObject("metadata") : new JsonObject(), view = new JsonObject();
        JsonArray locations = new JsonArray();
        if (metadata.has("locations")) {
            for (JsonElement location : metadata.getAsJsonArray("locations")) {
                JsonObject copy = location.getAsJsonObject().deepCopy();
                copy.add("coordinate", BookingRoutes.flip(copy.getAsJsonArray("coordinate")));
                locations.add(copy);
            }
        }
        view.add("locations", locations);
        for (String key : new String[]{"preferredDrivers", "rejectedDrivers"}) {
            JsonArray drivers = new JsonArray();
            if (metadata.has(key)) {
                for (JsonElement id : metadata.getAsJsonArray(key)) {
                    JsonObject driver = store.find("users", id.getAsString());
                    if (driver != null) drivers.add(BookingRoutes.pick(driver, BookingRoutes.USER_KEYS));
                }
            }
            view.add(key, drivers);
        }
        return view;
    }

    static void setPhone(JsonObject user, String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber number = util.parse(phone, "US");
            if (!util.isValidNumber(number)) throw new NumberParseException(NumberParseException.ErrorType.NOT_A_NUMBER, phone);
            user.addProperty("phone", util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
            user.addProperty("phoneFormatted", util.format(number, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            user.addProperty("phoneCountryCode", util.getRegionCodeForNumber(number));
        } catch (NumberParseException e) {
            throw ApiException.badRequest(ApiException.BAD_REQUEST, "The phone number is not valid.");
        }
    }
}
