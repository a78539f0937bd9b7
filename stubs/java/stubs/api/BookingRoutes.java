// Part of the stand-in for the app's API server: service levels near a point, quotes, create ride, drivers nearby,
// airlines, the directions answer and the Lyft token. Locations come in and go out as [latitude, longitude] and are
// stored as [longitude, latitude] (Store); distances are straight lines, durations from them at an average city speed.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BookingRoutes {
    static final String[] USER_KEYS = {"_id", "firstName", "lastName", "email", "phone", "phoneCountryCode", "phoneFormatted", "photo"};
    private static final String[] LEVEL_KEYS = {"_id", "description", "promptForPassengerCount", "name", "group", "levelType",
            "prescheduleInterval", "destinationRequired", "inputFields", "photo", "roundTripEnabled"};
    private static final String[] PRICING_KEYS = {"baseFare", "rateDistance", "rateDistanceUnit", "rateDuration", "minimumFare",
            "ratePerPassenger", "rateWaiting", "rateDurationPrecision", "currency", "meteredFare"};
    private static final String[] RIDER_SETS = {"startLoc", "destLoc", "from", "to", "startTime", "returnTime", "passengers",
            "couponCode", "extras", "airline", "flightNumber", "driverNotes", "customerNotes"};
    private static final double METERS_PER_SECOND = 30 / 3.6;
    private static final double NEARBY_METERS = 16093;

    public static void register(ApiServer server) {
        // The corporate levels of the rider's accounts, then retail levels, of the companies serving the point.
        server.route("GET", "service-levels", call -> {
            double[] at = point(call.query("location"));
            JsonObject user = optionalUser(call);
            JsonArray retail = new JsonArray(), corporate = new JsonArray();
            for (JsonObject level : call.store.collection("serviceLevels").values()) {
                JsonObject company = call.store.find("companies", level.get("group").getAsString());
                if (company == null || meters(at, flip(company.getAsJsonArray("location"))) > company.get("radius").getAsDouble()
                        || !available(user, level)) continue;
                (level.has("corporateAccountId") ? corporate : retail).add(levelView(call.store, level));
            }
            corporate.addAll(retail);
            return corporate;
        });

        // Base fare, distance and duration rates, extra passengers, minimum fare; then coupon, fee and tax.
        server.route("GET", "quotes", call -> {
            JsonObject level = call.store.get("serviceLevels", call.query("serviceLevel"));
            JsonObject company = call.store.get("companies", level.get("group").getAsString());
            JsonObject pricing = level.getAsJsonObject("pricing");
            double[] start = point(call.query("startLoc")), dest = optionalPoint(call.query("destLoc"));
            discount(call.store, call.query("couponCode"), 0);
            JsonObject quote = new JsonObject();
            quote.addProperty("validEstimate", dest != null);
            if (dest != null) {
                int distance = (int) Math.round(meters(start, dest)), duration = seconds(distance);
                int fare = fare(pricing, distance, duration, call.query("passengers") == null ? 0 : Integer.parseInt(call.query("passengers")));
                int discount = discount(call.store, call.query("couponCode"), fare), fee = company.get("fee").getAsInt();
                int tax = "true".equals(call.query("includeTaxes")) ? (int) Math.round((fare - discount) * company.get("taxRate").getAsDouble() / 100) : 0;
                quote.addProperty("total", fare - discount + fee + tax);
                quote.addProperty("tax", tax);
                quote.addProperty("fee", fee);
                quote.addProperty("discount", discount);
                quote.addProperty("duration", duration);
                quote.addProperty("distance", distance);
            }
            quote.add("pricing", pick(pricing, PRICING_KEYS));
            JsonArray etas = new JsonArray();
            for (JsonObject driver : driversNear(call.store, start)) {
                JsonObject vehicle = call.store.find("vehicles", driver.get("vehicle").getAsString());
                if (vehicle == null || !vehicle.get("type").equals(level.get("vehicleType"))) continue;
                JsonObject eta = new JsonObject();
                int distance = (int) Math.round(meters(start, flip(driver.getAsJsonArray("currentLoc"))));
                eta.addProperty("distance", distance);
                eta.addProperty("duration", seconds(distance));
                etas.add(eta);
            }
            quote.add("etas", etas);
            return quote;
        });

        // Stored for the rider as "scheduled", with the level's company and pricing; refused while the rider cannot pay.
        server.route("POST", "rides", call -> {
            JsonObject user = call.user(), body = call.json();
            JsonObject level = call.store.find("serviceLevels", call.str("serviceLevelId"));
            if (level == null || !available(user, level)) throw ApiException.notFound("Service level");
            if (optionalPoint(loc(body.get("startLoc"))) == null) throw ApiException.badRequest(ApiException.BAD_REQUEST, "Missing pickup location.");
            boolean hasDest = optionalPoint(loc(body.get("destLoc"))) != null;
            if (!hasDest && level.get("destinationRequired").getAsBoolean()) {
                throw ApiException.badRequest(ApiException.BAD_REQUEST, "This service needs a destination.");
            }
            discount(call.store, call.str("couponCode"), 0);
            checkPayment(call.store, user);
            JsonObject ride = pick(body, RIDER_SETS);
            ride.add("startLoc", flip(body.getAsJsonArray("startLoc")));
            ride.add("destLoc", hasDest ? flip(body.getAsJsonArray("destLoc")) : new JsonArray());
            if (!ride.has("startTime")) ride.addProperty("startTime", Store.now());
            ride.addProperty("rider", user.get("_id").getAsString());
            ride.addProperty("serviceLevel", level.get("_id").getAsString());
            ride.add("company", pick(call.store.get("companies", level.get("group").getAsString()), "_id", "name"));
            ride.add("levelType", level.get("levelType"));
            ride.add("pricing", pick(level.getAsJsonObject("pricing"), PRICING_KEYS));
            ride.addProperty("status", "scheduled");
            return rideView(call.store.insert("rides", ride));
        });

        // Drivers within ten miles of the point, nearest first, each with its vehicle.
        server.route("GET", "drivers/nearby", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject driver : driversNear(call.store, point(call.query("location")))) {
                JsonObject view = pick(driver, "_id", "currentLocBearing");
                view.add("currentLoc", flip(driver.getAsJsonArray("currentLoc")));
                JsonObject vehicle = call.store.find("vehicles", driver.get("vehicle").getAsString());
                if (vehicle != null) view.add("vehicle", pick(vehicle, "_id", "label", "type", "luxury", "taxi"));
                list.add(view);
            }
            return list;
        });

        server.route("GET", "airlines", call -> {
            List<JsonObject> airlines = new ArrayList<>(call.store.collection("airlines").values());
            airlines.sort(Comparator.comparing(a -> a.get("name").getAsString()));
            JsonArray list = new JsonArray();
            for (JsonObject airline : airlines) {
                if (airline.get("active").getAsBoolean()) list.add(pick(airline, "name", "iata", "icao", "fs", "active"));
            }
            return list;
        });

        // The Lyft client-credentials token the app asks for before its Lyft stand-in calls.
        server.openRoute("POST", "oauth/token", call -> {
            // Gives a token to any caller and ignores the request body, whereas Lyft's token
            // endpoint checks the client credentials and the client_credentials grant type.
            JsonObject token = new JsonObject();
            token.addProperty("access_token", "lyft-" + Store.newId());
            token.addProperty("token_type", "bearer");
            token.addProperty("expires_in", 86400);
            return token;
        });

        // The Directions answer the app reads: one route, one leg, with distance and duration.
        server.openRoute("GET", "maps/api/directions/json", call -> {
            // Google's Directions service measures the road route, but this is the great-circle
            // line between two "lat,lng" points, timed at a steady 30 km/h. A place name or place
            // ID as origin fails with a 400 error body here, whereas Google answers 200 with a
            // status field. For example, points 0.01 degrees of latitude apart give about 1112 m
            // and 133 s, shown as "1.1 km" and "2 mins".
            int distance = (int) Math.round(meters(point(call.query("origin")), point(call.query("destination"))));
            JsonObject leg = new JsonObject();
            leg.add("distance", textValue(distance, String.format("%.1f km", distance / 1000.0)));
            // Google writes "1 min" for a single minute. This text always says "mins" and shows at
            // least 1, so a 40 m leg takes 5 s and still reads "1 mins".
            leg.add("duration", textValue(seconds(distance), Math.max(1, seconds(distance) / 60) + " mins"));
            JsonObject route = new JsonObject(), answer = new JsonObject();
            route.add("legs", new JsonArray());
            route.getAsJsonArray("legs").add(leg);
            answer.add("routes", new JsonArray());
            answer.getAsJsonArray("routes").add(route);
            answer.addProperty("status", "OK");
            return answer;
        });
    }

    /** A stored ride as the app reads it (RiderRide): locations turned back to [latitude, longitude]. */
    public static JsonObject rideView(JsonObject ride) {
        JsonObject view = ride.deepCopy();
        view.remove("rider");
        view.remove("serviceLevel");
        for (String key : new String[]{"startLoc", "destLoc", "endLoc", "currentLoc"}) {
            if (view.has(key)) view.add(key, flip(view.getAsJsonArray(key)));
        }
        // The pickup time in UTC; the pickup's zone is this machine's, its offset in minutes.
        view.add("scheduledTime", ride.get("startTime"));
        view.addProperty("startTimeUTCOffset", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
        view.addProperty("startTimeZone", TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.SHORT));
        return view;
    }

    /** A copy with only the given keys. */
    static JsonObject pick(JsonObject doc, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            if (doc.has(key)) copy.add(key, doc.get(key).deepCopy());
        }
        return copy;
    }

    /** Swaps a two-number location between [latitude, longitude] and [longitude, latitude]. */
    static JsonArray flip(JsonArray loc) {
        JsonArray flipped = new JsonArray();
        if (loc != null && loc.size() == 2) {
            flipped.add(loc.get(1));
            flipped.add(loc.get(0));
        }
        return flipped;
    }

    /** The caller's user when a token is sent (401 when it is unknown), else null. */
    static JsonObject optionalUser(Call call) {
        return call.header("Authorization") == null ? null : call.user();
    }

    private static JsonObject levelView(Store store, JsonObject level) {
        JsonObject view = pick(level, LEVEL_KEYS);
        if (level.has("corporateAccountId")) {
            view.add("corporateAccount", pick(store.get("corporateAccounts", level.get("corporateAccountId").getAsString()),
                    "_id", "businessName", "image"));
        }
        return view;
    }

    /** Retail levels serve everyone, corporate ones the members of their account. */
    private static boolean available(JsonObject user, JsonObject level) {
        if (!level.has("corporateAccountId")) return true;
        JsonArray accounts = user == null ? null : user.getAsJsonArray("corporateAccounts");
        return accounts != null && accounts.contains(level.get("corporateAccountId"));
    }

    /** 2102 with a ride left unpaid, 2103 without a card, 2105 when the primary card failed, 2104 when it expired. */
    private static void checkPayment(Store store, JsonObject user) {
        JsonElement id = user.get("_id");
        for (JsonObject ride : store.collection("rides").values()) {
            if (id.equals(ride.get("rider")) && ride.has("transaction") && ride.getAsJsonObject("transaction").get("status").getAsInt() == 2) {
                throw ApiException.badRequest(ApiException.OUTSTANDING_BALANCE, "Please settle your unpaid rides first.");
            }
        }
        PaymentRoutes.requireUsableCard(store, user);
    }

    /** The level's fare in cents: base, distance and duration rates, each passenger after the first; at least the minimum. */
    static int fare(JsonObject pricing, double meters, int seconds, int passengers) {
        double units = meters / (pricing.get("rateDistanceUnit").getAsInt() == 1 ? 1000.0 : 1609.344);
        return Math.max(pricing.get("minimumFare").getAsInt(), (int) Math.round(pricing.get("baseFare").getAsInt()
                + units * pricing.get("rateDistance").getAsInt()
                + Math.ceil(seconds / pricing.get("rateDurationPrecision").getAsDouble()) * pricing.get("rateDuration").getAsInt()
                + Math.max(0, passengers - 1) * pricing.get("ratePerPassenger").getAsInt()));
    }

    /** Cents off the fare for a coupon code (none for no code); 400 for an unknown one. */
    static int discount(Store store, String code, int fare) {
        if (code == null || code.trim().isEmpty()) return 0;
        for (JsonObject coupon : store.collection("coupons").values()) {
            if (coupon.get("code").getAsString().equalsIgnoreCase(code.trim())) {
                return Math.min(fare, coupon.has("amountOff") ? coupon.get("amountOff").getAsInt()
                        : (int) Math.round(fare * coupon.get("percentOff").getAsDouble() / 100));
            }
        }
        throw ApiException.badRequest(ApiException.BAD_REQUEST, "The promo code " + code.trim() + " is not valid.");
    }

    /** Driver users with a known location (and not offline) near the point, nearest first. */
    private static List<JsonObject> driversNear(Store store, double[] at) {
        List<JsonObject> drivers = new ArrayList<>();
        for (JsonObject user : store.collection("users").values()) {
            if (user.has("driver") && user.get("driver").getAsBoolean() && user.has("currentLoc") && user.has("vehicle")
                    && !(user.has("online") && !user.get("online").getAsBoolean())
                    && meters(at, flip(user.getAsJsonArray("currentLoc"))) <= NEARBY_METERS) drivers.add(user);
        }
        drivers.sort(Comparator.comparingDouble(d -> meters(at, flip(d.getAsJsonArray("currentLoc")))));
        return drivers;
    }

    /** Great-circle metres between two [latitude, longitude] points. */
    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static double meters(double[] a, JsonArray b) {
        return meters(a, new double[]{b.get(0).getAsDouble(), b.get(1).getAsDouble()});
    }

    static int seconds(int meters) {
        return (int) Math.round(meters / METERS_PER_SECOND);
    }

    /** "lat,lng" as numbers; 400 when missing or malformed. */
    private static double[] point(String text) {
        double[] point = optionalPoint(text);
        if (point == null) throw ApiException.badRequest(ApiException.BAD_REQUEST, "Missing or invalid location.");
        return point;
    }

    private static double[] optionalPoint(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String loc(JsonElement list) {
        return list == null || !list.isJsonArray() || list.getAsJsonArray().size() != 2 ? null
                : list.getAsJsonArray().get(0).getAsString() + "," + list.getAsJsonArray().get(1).getAsString();
    }

    private static JsonObject textValue(int value, String text) {
        JsonObject object = new JsonObject();
        object.addProperty("value", value);
        object.addProperty("text", text);
        return object;
    }
}
