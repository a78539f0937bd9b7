/*
 * Strips an input down to its digits, stops at the current brand's CVV length, and tells the
 * listener when anything was dropped.
 */
package com.lantara.creditcardinput.text;

import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.validation.OnErrorListener;

/**
 * Ensures only numbers up to 4 digits are entered when inputting a CVV number.
 */
public class CVVScrubber implements Scrubber {
    /**
     * Until setBrand is called, UNKNOWN caps the CVV at 3 digits.
     */
    private CreditCard.Brand brand = CreditCard.Brand.UNKNOWN;
    private OnErrorListener invalidContentListener;

    @Override
    public String scrub(final String input) {
        final StringBuilder outputBuilder = new StringBuilder();
        final int length = input.length();
        char next;
        for (int i = 0; i < length; i++) {
            next = input.charAt(i);
            if (Character.isDigit(next)) {
                outputBuilder.append(next);
            }
            // Checked after each character so the loop stops once the cap is reached, e.g. for
            // AMEX "12a345" becomes "1234".
            if (outputBuilder.length() == brand.getCvvLength()) {
                break;
            }
        }

        // Compared with the raw input length, so any non-digit or any digit past the cap triggers
        // onError; empty input never does.
        if (outputBuilder.length() != length && invalidContentListener != null) {
            invalidContentListener.onError();
        }
        return outputBuilder.toString();
    }

    public void setBrand(CreditCard.Brand brand) {
        this.brand = brand;
    }

    public void setOnInvalidContentListener(OnErrorListener invalidContentListener) {
        this.invalidContentListener = invalidContentListener;
    }
}
