// Stand-in for Stripe's Stripe client: a billing service (the real library tokenises only on Stripe's servers).
// createToken checks the card and answers on the main thread: onError with Stripe's message, or onSuccess with a
// token whose id carries no card number, only
//   tok_<brand>_<last4>_<mm>_<yyyy>_<random>   e.g. tok_visa_4242_08_2030_3f9a0c21b7d4e615
// brand: amex, diners, discover, jcb, mastercard, visa or unknown; mm two digits; random: 16 hex digits.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Locale;
import java.util.UUID;

public class Stripe {
    private String publishableKey;

    public Stripe(Context context) {
    }

    public void setDefaultPublishableKey(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        final String error = !card.validateNumber() ? "Your card's number is invalid."
                : !card.validateExpiryDate() ? "Your card's expiration date is invalid."
                : !card.validateCVC() ? "Your card's security code is invalid." : null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(new Exception(error));
                } else {
                    callback.onSuccess(new Token(String.format(Locale.US, "tok_%s_%s_%02d_%04d_%s", card.getBrand(),
                            card.getLast4(), card.getExpMonth(), card.getExpYear(),
                            UUID.randomUUID().toString().replace("-", "").substring(0, 16))));
                }
            }
        });
    }
}
