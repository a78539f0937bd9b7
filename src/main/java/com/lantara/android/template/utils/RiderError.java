/*
 * Handles payment-related API errors by status code. Three card or balance codes open
 * PaymentMethodsActivity, and the no-card code opens AddPaymentMethodActivity; each passes the
 * status along as an extra. The method returns true when it started a screen and false for any
 * other status.
 */
package com.lantara.android.template.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.template.AddPaymentMethodActivity;
import com.lantara.android.template.PaymentMethodsActivity;

public class RiderError implements ErrorHelper.Callback {

    /**
     * Request code used with startActivityForResult, so the calling Activity can recognise the
     * payment screen's result in onActivityResult.
     */
    public static final int REQUEST_PAYMENT = 7000;

    @Override
    public boolean onAppSpecificError(Context context, String method, LantaraError error) {

        // Call with payment activities.
        int status = error.getStatus();
        switch (status) {
            case CardUtils.CODE_OUTSTANDING_BALANCE:
            case CardUtils.CODE_CARD_EXPIRED:
            case CardUtils.CODE_CARD_FAILED: {
                Intent intent = new Intent(context, PaymentMethodsActivity.class);
                intent.putExtra(BundleUtils.EXTRA_PAYMENT_STATUS, status);
                // Only an Activity can start a screen for a result; other contexts just start it,
                // and no result comes back.
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, REQUEST_PAYMENT);
                } else {
                    context.startActivity(intent);
                }
                return true;
            }
            case CardUtils.CODE_NO_CARD: {
                Intent intent = new Intent(context, AddPaymentMethodActivity.class);
                intent.putExtra(BundleUtils.EXTRA_PAYMENT_STATUS, status);
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, REQUEST_PAYMENT);
                } else {
                    context.startActivity(intent);
                }
                return true;
            }
        }

        // Any status not matched above falls through to here, and nothing is started.
        return false;
    }
}
