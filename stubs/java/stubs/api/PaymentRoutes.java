// Part of the stand-in for the app's API server: the rider's cards (made from Stripe stand-in tokens), rides whose
// charge failed, and reconcile. A card: {_id, user, brand, lastFour, expirationMonth, expirationYear, label, primary, failed}.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentRoutes {
    private static final String[] CARD_KEYS = {"_id", "brand", "lastFour", "expirationMonth", "expirationYear", "label", "primary", "failed"};
    private static final Map<String, String> BRANDS = new HashMap<>();

    static {
        String[] names = {"amex", "American Express", "diners", "Diners Club", "discover", "Discover", "jcb", "JCB",
                "mastercard", "Master Card", "visa", "Visa"};
        for (int i = 0; i < names.length; i += 2) BRANDS.put(names[i], names[i + 1]);
    }

    public static void register(ApiServer server) {
        server.route("GET", "users/{userId}/cards", call -> cards(call.store, user(call)));

        // token: tok_<brand>_<last4>_<mm>_<yyyy>_<random> (com.stripe.android.Stripe); "zip" carries the card's label.
        // The new card becomes primary when the rider has no usable primary card.
        server.route("POST", "users/{userId}/cards", call -> {
            JsonObject user = user(call);
            String[] token = call.required("token").split("_");
            if (token.length != 6 || !token[0].equals("tok")) throw ApiException.badRequest(ApiException.BAD_REQUEST, "Invalid card token.");
            JsonObject card = new JsonObject(), primary = primary(call.store, user);
            card.add("user", user.get("_id"));
            card.addProperty("brand", BRANDS.getOrDefault(token[1], "Unknown"));
            card.addProperty("lastFour", token[2]);
            card.addProperty("expirationMonth", Integer.parseInt(token[3]));
            card.addProperty("expirationYear", Integer.parseInt(token[4]));
            card.addProperty("label", call.str("zip"));
            card.addProperty("primary", primary == null || problem(primary) != 0);
            card.addProperty("failed", false);
            if (primary != null && problem(primary) != 0) primary.addProperty("primary", false);
            return BookingRoutes.pick(call.store.insert("cards", card), CARD_KEYS);
        });

        // A new expiry clears a failed mark (the card can be tried again).
        server.route("PUT", "users/{userId}/cards/{cardId}", call -> {
            JsonObject card = card(call), body = call.json();
            for (String key : new String[]{"expirationMonth", "expirationYear"}) {
                if (body.has(key) && body.get(key).getAsInt() != RideRoutes.num(card, key)) {
                    card.add(key, body.get(key));
                    card.addProperty("failed", false);
                }
            }
            if (body.has("label")) card.add("label", body.get("label"));
            return BookingRoutes.pick(card, CARD_KEYS);
        });

        server.route("DELETE", "users/{userId}/cards/{cardId}", call -> {
            JsonObject card = card(call);
            if (RideRoutes.flag(card, "primary")) throw ApiException.badRequest(ApiException.BAD_REQUEST, "The primary card can't be deleted.");
            if (cardsOf(call.store, user(call)).size() < 2) throw ApiException.badRequest(ApiException.BAD_REQUEST, "The last card can't be deleted.");
            call.store.collection("cards").remove(card.get("_id").getAsString());
            return BookingRoutes.pick(card, CARD_KEYS);
        });

        server.route("PUT", "users/{userId}/cards/{cardId}/primary", call -> {
            JsonObject card = card(call);
            if (RideRoutes.flag(card, "failed")) throw ApiException.badRequest(ApiException.CARD_FAILED, "This card was declined; it can't be the primary card.");
            for (JsonObject other : cardsOf(call.store, user(call))) other.addProperty("primary", other == card);
            return cards(call.store, user(call));
        });

        server.route("GET", "users/{userId}/failed-rides", call -> {
            JsonArray list = new JsonArray();
            for (JsonObject ride : failedRides(call.store, user(call))) list.add(RideRoutes.riderView(call.store, ride));
            return list;
        });

        // Charges every failed ride to the primary card; answers the rides now paid, or the card's problem.
        server.route("POST", "users/{userId}/failed-rides/reconcile", call -> {
            requireUsableCard(call.store, user(call));
            JsonArray list = new JsonArray();
            for (JsonObject ride : failedRides(call.store, user(call))) {
                charge(call.store, ride);
                list.add(RideRoutes.riderView(call.store, ride));
            }
            return list;
        });
    }

    /** Charges the ride's total to the rider's primary card: the transaction completes, or fails and marks the card failed. */
    static void charge(Store store, JsonObject ride) {
        JsonObject card = primary(store, store.get("users", RideRoutes.str(ride, "rider")));
        int code = card == null ? ApiException.NO_CARD : problem(card);
        if (card != null && code != 0) card.addProperty("failed", true);
        if (code == 0) ride.add("card", card.get("_id"));
        ride.getAsJsonObject("transaction").addProperty("status", code == 0 ? 1 : 2);
    }

    /** Refuses with NO_CARD without a primary card, else with CARD_FAILED or CARD_EXPIRED when it can't be charged. */
    static void requireUsableCard(Store store, JsonObject user) {
        JsonObject primary = primary(store, user);
        int code = primary == null ? ApiException.NO_CARD : problem(primary);
        if (code != 0) throw ApiException.badRequest(code, code == ApiException.NO_CARD ? "Please add a payment method."
                : code == ApiException.CARD_EXPIRED ? "Your card has expired. Please update it." : "Your card was declined. Please use another card.");
    }

    /** 0 for a usable card, else CARD_FAILED or CARD_EXPIRED. */
    private static int problem(JsonObject card) {
        Calendar now = Calendar.getInstance();
        int year = RideRoutes.num(card, "expirationYear"), month = RideRoutes.num(card, "expirationMonth");
        return RideRoutes.flag(card, "failed") ? ApiException.CARD_FAILED
                : year < now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1 ? ApiException.CARD_EXPIRED : 0;
    }

    /** The user named by {userId}: "me" or the caller's own id. */
    private static JsonObject user(Call call) {
        JsonObject user = call.user();
        String id = call.param("userId");
        if (!id.equals("me") && !id.equals(user.get("_id").getAsString())) throw ApiException.notFound("users");
        return user;
    }

    private static JsonObject card(Call call) {
        JsonObject card = call.store.get("cards", call.param("cardId"));
        if (!card.get("user").equals(user(call).get("_id"))) throw ApiException.notFound("cards");
        return card;
    }

    private static List<JsonObject> cardsOf(Store store, JsonObject user) {
        List<JsonObject> cards = new ArrayList<>();
        for (JsonObject card : store.collection("cards").values()) if (card.get("user").equals(user.get("_id"))) cards.add(card);
        return cards;
    }

    private static JsonArray cards(Store store, JsonObject user) {
        JsonArray list = new JsonArray();
        for (JsonObject card : cardsOf(store, user)) list.add(BookingRoutes.pick(card, CARD_KEYS));
        return list;
    }

    private static JsonObject primary(Store store, JsonObject user) {
        for (JsonObject card : cardsOf(store, user)) if (RideRoutes.flag(card, "primary")) return card;
        return null;
    }

    private static List<JsonObject> failedRides(Store store, JsonObject user) {
        List<JsonObject> rides = new ArrayList<>();
        for (JsonObject ride : store.collection("rides").values()) {
            if (user.get("_id").equals(ride.get("rider")) && RideRoutes.txStatus(ride) == 2) rides.add(ride);
        }
        return rides;
    }
}
