/*
 * Strips non-digits from a card number and inserts spaces to group it by brand: AMEX as 4-6-5 and
 * every other brand in fours. It also stops reading input at the brand's maximum number length.
 */
package com.lantara.creditcardinput.text;

import com.lantara.creditcardinput.data.CreditCard;

public class CardNumberScrubber implements Scrubber {

    private CreditCard.Brand brand = CreditCard.Brand.UNKNOWN;

    @Override
    public String scrub(final String input) {
        final StringBuilder outputBuilder = new StringBuilder();
        final int length = input.length();
        char next;
        // The bound counts input characters, not digits, so for VISA at most the first 19
        // characters are read; the input is expected without spaces.
        for (int i = 0; i < length && !brand.isMaximumNumberLength(i); i++) {
            next = input.charAt(i);
            if (Character.isDigit(next)) {
                // The separator check uses the input index, which matches the digit position only
                // when every earlier character was a digit.
                if (needsSeparatorAt(i)) {
                    outputBuilder.append(' ');
                }
                outputBuilder.append(next);
            }
        }
        return outputBuilder.toString();
    }

    private boolean needsSeparatorAt(int index) {
        boolean needsSpace;
        //First Group
        needsSpace = index > 0;
        // Index 4 always gets a space; AMEX adds one only at 10, so "378282246310005" becomes
        // "3782 822463 10005", while other brands break at 4, 8, 12 and 16.
        if (needsSpace && index != 4) {
            switch (brand) {
                case AMERICAN_EXPRESS:
                    needsSpace = index == 10;
                    break;
                //All other cards' number patterns
                case VISA:
                case MASTER_CARD:
                case JCB:
                case DISCOVER:
                case DINERS_CLUB:
                case UNKNOWN:
                default:
                    needsSpace = index % 4 == 0;
                    break;
            }
        }

        return needsSpace;
    }

    public void setBrand(CreditCard.Brand brand) {
        this.brand = brand;
    }
}
