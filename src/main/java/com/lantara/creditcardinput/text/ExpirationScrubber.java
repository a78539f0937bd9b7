/*
 * Builds an MM/YY expiry string digit by digit, padding a single-digit month with a leading zero
 * and adding the slash itself. It also rejects impossible month digits, year digits outside the
 * current or next decade, and dates that have already passed. The previous scrubbed text is
 * compared with the new input to detect a deletion, so a removed slash is not added straight back.
 * Each rejected digit is dropped, and the error listener is told.
 */
package com.lantara.creditcardinput.text;

import com.lantara.creditcardinput.validation.OnErrorListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ExpirationScrubber implements PreviousTextScrubber {

    /**
     * Parses the full scrubbed text built at the year's second digit, e.g. "05/2" plus '7' gives
     * "05/27".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy", Locale.US);
    private OnErrorListener errorListener;

    @Override
    public String scrub(final String input, final String scrubbedPrevious) {
        // Deleting when the input has 0 or 1 characters, or 2 characters while the previous output
        // was not 1 long: going from "05/" to "05" counts as deleting, while "0" to "05" does not.
        final boolean deleting = (input.length() < 3 && input.length() != 2) ||
                (input.length() == 2 && scrubbedPrevious.length() != (input.length() - 1));
        final StringBuilder outputBuilder = new StringBuilder();
        final int length = input.length();
        char next;
        int currentDigit;
        boolean invalidContent = false;
        // Taken once as "now", both for the decade check and the expiry check.
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < length; i++) {
            next = input.charAt(i);
            if (Character.isDigit(next)) {
                switch (outputBuilder.length()) {
                    case 0:
                        // A first digit of 2 to 9 cannot start a two-digit month, so '7' becomes
                        // "07/" and the next digit goes straight to the year case.
                        if (next == '0' || next == '1') {
                            outputBuilder.append(next);
                        } else {
                            outputBuilder.append('0')
                                    .append(next)
                                    .append('/');
                        }
                        continue;
                    case 1:
                        // When deleting, the second month digit is skipped and no slash is added,
                        // so "05" after "05/" scrubs down to "0".
                        if (!deleting) {
                            //Ensure single month digit is valid
                            char nChar = outputBuilder.charAt(0);
                            // Accepts months 01 to 09 and 10 to 12; "00", "13" and a first digit
                            // of 1 followed by 3 to 9 are rejected.
                            if (nChar == '0') {
                                if (next == '0') {
                                    invalidContent = true;
                                    // Leaves the switch without the digit, so the error check
                                    // below runs; invalidContent is never cleared, so it fires
                                    // again for each later character.
                                    break;
                                } else {
                                    outputBuilder.append(next);
                                }
                            } else if (nChar == '1' && (next == '0' || next == '1' || next == '2')) {
                                outputBuilder.append(next);
                            } else {
                                invalidContent = true;
                                break;
                            }
                            outputBuilder.append('/');
                        }
                        continue;
                    case 3:
                        //Ensure year starts with a valid digit
                        currentDigit = next - '0';
                        int year = cal.get(Calendar.YEAR);
                        // Takes the tens digit of the current two-digit year: a year ending in 47
                        // gives (47 - 7) / 10 = 4, so year digits 4 and 5 are accepted.
                        int currentDecade = (year % 100 - year % 10) / 10;
                        int nextDecade = currentDecade + 1;
                        if (currentDigit == currentDecade || currentDigit == nextDecade) {
                            outputBuilder.append(next);
                            continue;
                        } else {
                            invalidContent = true;
                        }
                        break;
                    // Output of five characters matches no case, so any further digits are dropped
                    // without an error.
                    case 4:
                        if (isNotExpired(cal, outputBuilder.toString() + next)) {
                            outputBuilder.append(next);
                        } else {
                            invalidContent = true;
                        }
                }
            }

            if (invalidContent && errorListener != null) {
                errorListener.onError();
            }
        }
        return outputBuilder.toString();
    }

    /**
     * Parsing "MM/yy" gives the first day of that month; one month is added so the card stays
     * valid through its whole expiry month, e.g. "05/27" is valid until June of that year begins.
     * A parse failure leaves the result false.
     */
    private boolean isNotExpired(final Calendar cal, final String dateString) {
        boolean valid = false;
        try {
            // A card is valid to the end of its expiry month.
            Calendar end = Calendar.getInstance();
            end.setTime(dateFormat.parse(dateString));
            end.add(Calendar.MONTH, 1);
            valid = end.getTimeInMillis() > cal.getTimeInMillis();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return valid;
    }

    public void setOnInvalidContentListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }
}
