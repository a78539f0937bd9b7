// Part of the stand-in for the app's API server: the rider's rides (list, one, cancel, chat, tip, rating, history,
// receipt) and the driver-side calls that move a ride on (fulfil, en route, arrived, start, end, charge, message rider).
// A ride stored by BookingRoutes gains "driver" (the driver's user id), "driveSession", "chat" and "transaction".
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class RideRoutes {
    private static final List<String> STEPS = Arrays.asList("scheduled", "en_route", "arrived", "in_progress", "completed");
    private static final int PAGE = 10;

    public static void register(ApiServer server) {
        // The rider's rides still to see through: not cancelled, and not completed, charged and rated.
        server.route("GET", "rides", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject ride : ridesOf(call)) {
                String status = str(ride, "status");
                boolean done = "completed".equals(status) && txStatus(ride) != 0 && flag(ride, "ratedByRider");
                if (!done && !"canceled".equals(status) && !"no_show".equals(status)) list.add(riderView(call.store, ride));
            }
            return list;
        });

        // Completed rides, last ended first; "page" is how many the app already has.
        server.route("GET", "rides/history", call -> {
            List<JsonObject> rides = new ArrayList<>();
            for (JsonObject ride : ridesOf(call)) if ("completed".equals(str(ride, "status"))) rides.add(ride);
            rides.sort(Comparator.comparing((JsonObject r) -> str(r, "rideEndTime")).reversed());
            int from = call.query("page") == null ? 0 : Integer.parseInt(call.query("page"));
            JsonArray list = new JsonArray();
            for (int i = from; i < Math.min(rides.size(), from + PAGE); i++) list.add(riderView(call.store, rides.get(i)));
            return list;
        });

        server.route("GET", "rides/{id}", call -> riderView(call.store, riderRide(call)));

        server.route("PUT", "rides/{id}/cancel", call -> {
            JsonObject ride = riderRide(call);
            if (STEPS.indexOf(str(ride, "status")) < 0 || STEPS.indexOf(str(ride, "status")) > 2) {
                throw ApiException.badRequest(ApiException.BAD_REQUEST, "This ride can no longer be cancelled.");
            }
            ride.addProperty("status", "canceled");
            JsonObject cancellation = new JsonObject();
            cancellation.addProperty("reason", "Cancelled by the rider.");
            ride.add("cancellation", cancellation);
            return riderView(call.store, ride);
        });

        // Reading the chat clears the rider's unread count; a message raises the driver's.
        server.route("GET", "rides/{id}/messages", call -> {
            JsonObject chat = chat(riderRide(call));
            chat.addProperty("riderChatUnread", 0);
            return chat;
        });

        server.route("POST", "rides/{id}/messages", call -> message(call, riderRide(call), "driverChatUnread"));

        // Added to the pending transaction; the driver's charge takes it.
        server.route("PUT", "rides/{id}/tip", call -> {
            JsonObject ride = completed(riderRide(call)), tx = ride.getAsJsonObject("transaction");
            if (txStatus(ride) != 0) throw ApiException.badRequest(ApiException.BAD_REQUEST, "This ride has already been charged.");
            int tip = call.json().has("amount") ? call.json().get("amount").getAsInt() : -1;
            if (tip < 0) throw ApiException.badRequest(ApiException.BAD_REQUEST, "Invalid tip amount.");
            tx.addProperty("amount", num(tx, "amount") - num(tx, "tip") + tip);
            tx.addProperty("tip", tip);
            return null;
        });

        // 0-10, once per ride; stored as a rating of the driver.
        server.route("POST", "rides/{id}/rating", call -> {
            JsonObject ride = completed(riderRide(call));
            int score = call.json().has("rating") ? call.json().get("rating").getAsInt() : -1;
            if (score < 0 || score > 10) throw ApiException.badRequest(ApiException.BAD_REQUEST, "A rating is from 0 to 10.");
            if (flag(ride, "ratedByRider")) throw ApiException.badRequest(ApiException.BAD_REQUEST, "This ride is already rated.");
            JsonObject rating = new JsonObject();
            rating.addProperty("rating", score);
            rating.addProperty("comment", call.str("comment"));
            rating.add("user", ride.get("driver"));
            rating.add("ratedBy", ride.get("rider"));
            rating.add("ride", ride.get("_id"));
            call.store.insert("ratings", rating);
            ride.addProperty("ratedByRider", true);
            return BookingRoutes.pick(rating, "_id", "rating", "comment");
        });

        server.route("GET", "rides/{id}/receipt", call -> receipt(call.store, completed(riderRide(call))));

        // The real server mails the receipt; this one records it. Answers the rider it went to.
        server.route("POST", "rides/{id}/receipt", call -> {
            JsonObject ride = completed(riderRide(call));
            ride.addProperty("receiptSentAt", Store.now());
            return BookingRoutes.pick(call.user(), BookingRoutes.USER_KEYS);
        });

        server.route("PUT", "driver/rides/{id}/fulfill", call -> {
            JsonObject ride = driverRide(call);
            if (!ride.has("driver")) {
                if (!"scheduled".equals(str(ride, "status"))) throw ApiException.badRequest(ApiException.BAD_REQUEST, "This ride is no longer open.");
                ride.add("driver", call.user().get("_id"));
                ride.addProperty("driveSession", Store.newId());
            }
            return driverView(call.store, ride);
        });

        server.route("PUT", "driver/rides/{id}/en-route", call -> driverView(call.store, step(call, "en_route")));

        server.route("PUT", "driver/rides/{id}/arrived", call -> {
            JsonObject ride = step(call, "arrived");
            ride.addProperty("arrivedAt", System.currentTimeMillis());
            return driverView(call.store, ride);
        });

        server.route("PUT", "driver/rides/{id}/start", call -> {
            JsonObject ride = step(call, "in_progress");
            ride.addProperty("rideStartedTime", Store.now());
            if (ride.has("arrivedAt")) ride.addProperty("waitingTime", (System.currentTimeMillis() - ride.get("arrivedAt").getAsLong()) / 60000);
            return driverView(call.store, ride);
        });

        // distance in metres, duration in seconds, endLoc [latitude, longitude]: the fare as the quote computes it.
        server.route("PUT", "driver/rides/{id}/end", call -> {
            JsonObject ride = step(call, "completed");
            JsonObject body = call.json();
            ride.addProperty("rideEndTime", Store.now());
            ride.addProperty("distance", body.has("distance") ? body.get("distance").getAsFloat() : 0);
            if (body.has("endLoc")) ride.add("endLoc", BookingRoutes.flip(body.getAsJsonArray("endLoc")));
            ride.add("transaction", transaction(call.store, ride, body.has("distance") ? body.get("distance").getAsDouble() : 0,
                    body.has("duration") ? body.get("duration").getAsInt() : 0));
            return driverView(call.store, ride);
        });

        // amount: the driver's final fare in cents (0 keeps the computed one). The ride's charge completes or fails.
        server.route("PUT", "driver/rides/{id}/charge", call -> {
            JsonObject ride = driverRide(call);
            if (!"completed".equals(str(ride, "status")) || txStatus(ride) != 0) {
                throw ApiException.badRequest(ApiException.BAD_REQUEST, "This ride can't be charged now.");
            }
            int amount = call.json().has("amount") ? call.json().get("amount").getAsInt() : 0;
            JsonObject tx = ride.getAsJsonObject("transaction");
            if (amount > 0) {
                tx.addProperty("amount", num(tx, "amount") - num(tx, "subtotal") + amount);
                tx.addProperty("subtotal", amount);
            }
            PaymentRoutes.charge(call.store, ride);
            return driverView(call.store, ride);
        });

        server.route("POST", "driver/rides/{id}/messages", call -> message(call, driverRide(call), "riderChatUnread"));
    }

    /** A ride as the rider reads it (RiderRide): with the accepted driver's drive session and the chat. */
    static JsonObject riderView(Store store, JsonObject ride) {
        JsonObject view = BookingRoutes.rideView(ride);
        for (String key : new String[]{"driver", "driveSession", "chat", "arrivedAt", "card", "receiptSentAt"}) view.remove(key);
        JsonObject driver = store.find("users", str(ride, "driver"));
        if (driver != null) {
            JsonObject session = BookingRoutes.pick(driver, "firstName", "phone", "phoneFormatted", "photo", "currentLocBearing");
            session.add("_id", ride.get("driveSession"));
            session.add("driver", driver.get("_id"));
            session.addProperty("label", str(driver, "firstName") + " " + str(driver, "lastName"));
            session.add("currentLoc", BookingRoutes.flip(driver.getAsJsonArray("currentLoc")));
            JsonObject vehicle = store.find("vehicles", str(driver, "vehicle"));
            if (vehicle != null) session.add("vehicle", BookingRoutes.pick(vehicle, "_id", "label", "type", "luxury", "taxi"));
            JsonObject accepted = new JsonObject();
            accepted.add("driver", session);
            accepted.add("chat", chat(ride));
            view.add("acceptedDriver", accepted);
        }
        return view;
    }

    /** A ride as the driver reads it (DriverRide, DriverEndedRide): with the rider. */
    private static JsonObject driverView(Store store, JsonObject ride) {
        JsonObject view = riderView(store, ride);
        view.add("acceptedDriver", new JsonObject());
        view.add("rider", BookingRoutes.pick(store.get("users", str(ride, "rider")), BookingRoutes.USER_KEYS));
        return view;
    }

    /** The caller's rides, oldest first. */
    private static List<JsonObject> ridesOf(Call call) {
        List<JsonObject> rides = new ArrayList<>();
        JsonElement id = call.user().get("_id");
        for (JsonObject ride : call.store.collection("rides").values()) if (id.equals(ride.get("rider"))) rides.add(ride);
        return rides;
    }

    private static JsonObject riderRide(Call call) {
        JsonObject ride = call.store.get("rides", call.param("id"));
        if (!call.user().get("_id").equals(ride.get("rider"))) throw ApiException.notFound("rides");
        return ride;
    }

    /** The ride for a driver: open, or already this driver's. */
    private static JsonObject driverRide(Call call) {
        JsonObject driver = call.user(), ride = call.store.get("rides", call.param("id"));
        if (!flag(driver, "driver")) throw new ApiException(403, ApiException.NOT_AUTHORIZED, "Only drivers can do this.");
        if (ride.has("driver") && !ride.get("driver").equals(driver.get("_id"))) throw ApiException.notFound("rides");
        return ride;
    }

    /** Moves the driver's accepted ride forward to the status. */
    private static JsonObject step(Call call, String status) {
        JsonObject ride = driverRide(call);
        int at = STEPS.indexOf(str(ride, "status"));
        if (!ride.has("driver") || at < 0 || at >= STEPS.indexOf(status)) {
            throw ApiException.badRequest(ApiException.BAD_REQUEST, "The ride can't be set to " + status + " now.");
        }
        ride.addProperty("status", status);
        return ride;
    }

    private static JsonObject completed(JsonObject ride) {
        if (!"completed".equals(str(ride, "status"))) throw ApiException.badRequest(ApiException.BAD_REQUEST, "This ride is not complete.");
        return ride;
    }

    private static JsonObject chat(JsonObject ride) {
        if (!ride.has("chat")) {
            JsonObject chat = new JsonObject();
            chat.add("messages", new JsonArray());
            chat.addProperty("driverChatUnread", 0);
            chat.addProperty("riderChatUnread", 0);
            ride.add("chat", chat);
        }
        return ride.getAsJsonObject("chat");
    }

    private static JsonObject message(Call call, JsonObject ride, String unreadKey) {
        if (!ride.has("driver")) throw ApiException.badRequest(ApiException.BAD_REQUEST, "No driver has accepted this ride yet.");
        JsonObject chat = chat(ride), message = new JsonObject();
        message.addProperty("message", call.required("message"));
        message.add("user", call.user().get("_id"));
        message.addProperty("date", Store.now());
        chat.getAsJsonArray("messages").add(message);
        chat.addProperty(unreadKey, num(chat, unreadKey) + 1);
        return chat;
    }

    /** The pending transaction of an ended ride: fare from the level's pricing, waiting, coupon, company fee and tax. */
    private static JsonObject transaction(Store store, JsonObject ride, double meters, int seconds) {
        JsonObject pricing = ride.getAsJsonObject("pricing"), company = store.find("companies", str(ride.getAsJsonObject("company"), "_id"));
        int subtotal = BookingRoutes.fare(pricing, meters, seconds, num(ride, "passengers"));
        int waiting = num(ride, "waitingTime") * num(pricing, "rateWaiting");
        int discount = BookingRoutes.discount(store, ride.has("couponCode") ? str(ride, "couponCode") : null, subtotal);
        int fee = company == null ? 0 : num(company, "fee");
        int tax = company == null || !company.has("taxRate") ? 0 : (int) Math.round((subtotal - discount) * company.get("taxRate").getAsDouble() / 100);
        JsonObject tx = new JsonObject();
        tx.addProperty("status", 0);
        tx.addProperty("amount", subtotal + waiting - discount + fee + tax);
        tx.addProperty("subtotal", subtotal);
        tx.addProperty("tip", 0);
        tx.addProperty("tax", tax);
        tx.addProperty("fee", fee);
        tx.addProperty("discount", discount);
        tx.addProperty("tolls", 0);
        tx.addProperty("waiting", waiting);
        tx.addProperty("surcharge", 0);
        tx.add("surcharges", new JsonArray());
        return tx;
    }

    /** The HTML receipt of a completed ride. */
    private static String receipt(Store store, JsonObject ride) {
        JsonObject tx = ride.getAsJsonObject("transaction"), driver = store.find("users", str(ride, "driver"));
        String currency = str(ride.getAsJsonObject("pricing"), "currency");
        StringBuilder html = new StringBuilder("<html><body><h2>").append(esc(str(ride.getAsJsonObject("company"), "name"))).append("</h2>")
                .append("<p>").append(str(ride, "rideEndTime").substring(0, 16).replace('T', ' ')).append(" UTC").append("</p>")
                .append("<p>From: ").append(esc(str(ride, "from"))).append("<br>To: ").append(esc(str(ride, "to"))).append("</p>");
        if (driver != null) html.append("<p>Driver: ").append(esc(str(driver, "firstName") + " " + str(driver, "lastName"))).append("</p>");
        html.append("<table>");
        String[][] rows = {{"subtotal", "Fare"}, {"waiting", "Waiting time"}, {"tolls", "Tolls"}, {"surcharge", "Surcharges"},
                {"fee", "Fees"}, {"tax", "Tax"}, {"discount", "Discount"}, {"tip", "Tip"}, {"amount", "Total"}};
        for (String[] row : rows) {
            if (num(tx, row[0]) != 0 || row[0].equals("subtotal") || row[0].equals("amount")) {
                html.append("<tr><td>").append(row[1]).append("</td><td>").append(row[0].equals("discount") ? "-" : "")
                        .append(money(num(tx, row[0]), currency)).append("</td></tr>");
            }
        }
        html.append("</table><p>").append(txStatus(ride) == 1 ? "Paid" : txStatus(ride) == 2 ? "Payment failed" : "Payment pending");
        JsonObject card = store.find("cards", str(ride, "card"));
        if (card != null) html.append(" with ").append(str(card, "brand")).append(" ending in ").append(str(card, "lastFour"));
        return html.append("</p></body></html>").toString();
    }

    private static String money(int cents, String currency) {
        String code = currency == null ? "USD" : currency.toUpperCase(Locale.US);
        return String.format(Locale.US, "%s%.2f", Currency.getInstance(code).getSymbol(Locale.US), cents / 100.0);
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static int txStatus(JsonObject ride) {
        return ride.has("transaction") ? num(ride.getAsJsonObject("transaction"), "status") : -1;
    }

    static String str(JsonObject doc, String key) {
        JsonElement value = doc == null ? null : doc.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static int num(JsonObject doc, String key) {
        JsonElement value = doc == null ? null : doc.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    static boolean flag(JsonObject doc, String key) {
        JsonElement value = doc.get(key);
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }
}
