// Stand-in for Stripe's TokenCallback: receives the card token, or why the card was refused.
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onError(Exception error);

    void onSuccess(Token token);
}
