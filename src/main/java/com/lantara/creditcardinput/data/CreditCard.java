/*
 * Models a payment card: a fixed number and brand, plus an expiry, CVV and zip that can be set
 * later. The Brand enum gives each card brand an icon resource, a CVV length and the number
 * lengths it accepts, which the input scrubbers use to cap and format text. Public arrays also
 * list the number prefixes and the accepted names for each brand. The expiry is kept as a string
 * and parsed on demand into month and year.
 */
package com.lantara.creditcardinput.data;

import android.support.annotation.DrawableRes;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.util.CardUtils;

public class CreditCard {

    /**
     * Used by brands built with the icon-only constructor, which here is UNKNOWN alone.
     */
    private static final int[] defaultLengths = new int[]{14, 15, 16, 19};
    private static final int[] amexLengths = new int[]{15};
    private static final int[] dinersLengths = new int[]{14};
    private static final int[] discoverLengths = new int[]{16, 19};
    private static final int[] jcbLengths = new int[]{16};
    private static final int[] masterCardLengths = new int[]{16};
    private static final int[] visaLengths = new int[]{16, 19};

    public static final String[] PREFIXES_AMERICAN_EXPRESS =
            new String[]{"34", "37"};
    public static final String[] PREFIXES_DISCOVER =
            new String[]{"60", "62", "64", "65"};
    public static final String[] PREFIXES_JCB =
            new String[]{"35"};
    public static final String[] PREFIXES_DINERS_CLUB =
            new String[]{"300", "301", "302", "303", "304", "305", "309", "36", "38",
                    "37", "39"};
    public static final String[] PREFIXES_VISA =
            new String[]{"4"};
    public static final String[] PREFIXES_MASTERCARD =
            new String[]{"50", "51", "52", "53", "54", "55"};

    public static final String[] VALID_NAMES_AMERICAN_EXPRESS =
            new String[]{"amex", "american express"};
    public static final String[] VALID_NAMES_DISCOVER =
            new String[]{"discover"};
    public static final String[] VALID_NAMES_DINERS_CLUB =
            new String[]{"diners club", "diners"};
    public static final String[] VALID_NAMES_JCB =
            new String[]{"jcb"};
    public static final String[] VALID_NAMES_MASTERCARD =
            new String[]{"master card"};
    public static final String[] VALID_NAMES_VISA =
            new String[]{"visa"};

    public enum Brand {
        /**
         * The only brand with a four-digit CVV; every other brand gets 3 from the shorter
         * constructors.
         */
        AMERICAN_EXPRESS(R.drawable.ic_creditcard_amex, 4, amexLengths),
        DISCOVER(R.drawable.ic_creditcard_discover, discoverLengths),
        DINERS_CLUB(R.drawable.ic_creditcard_diners, dinersLengths),
        JCB(R.drawable.ic_creditcard_jcb, jcbLengths),
        MASTER_CARD(R.drawable.ic_creditcard_mastercard, masterCardLengths),
        UNKNOWN(R.drawable.ic_creditcard_unknown),
        VISA(R.drawable.ic_creditcard_visa, visaLengths);

        private final int imageResource;
        private final int cvvLength;
        private final int[] validLengths;

        /**
         * Takes the default CVV length of 3 and the default set of lengths.
         */
        Brand(@DrawableRes int imageResource) {
            this(imageResource, 3, defaultLengths);
        }

        Brand(@DrawableRes int imageResource, int[] validLengths) {
            this(imageResource, 3, validLengths);
        }

        Brand(@DrawableRes int imageResource, int cvvLength, int[] validLengths) {
            this.imageResource = imageResource;
            this.cvvLength = cvvLength;
            this.validLengths = validLengths;
        }

        public int getCvvLength() {
            return cvvLength;
        }

        public int getImageResource() {
            return imageResource;
        }

        /**
         * Compares only with the last array entry, so each lengths array must be in ascending
         * order: VISA {16, 19} gives true for 19 and false for 16, and UNKNOWN gives true for 19.
         */
        public boolean isMaximumNumberLength(int length) {
            return length == validLengths[validLengths.length - 1];
        }

        /**
         * Linear scan for an exact match, e.g. DISCOVER accepts 16 and 19 but rejects 17.
         */
        public boolean isValidNumberLength(final int length) {
            boolean valid = false;
            for (int validLength : validLengths) {
                if (validLength == length) {
                    valid = true;
                    break;
                }
            }
            return valid;
        }
    }

    private final String cardNumber;
    private final Brand brand;
    private String expiration;
    private String cvv;
    private String zip;

    public CreditCard( final String cardNumber, final Brand brand) {
        this.cardNumber = cardNumber;
        this.brand = brand;
    }

    public Brand getBrand() {
        return brand;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpiration() {
        return expiration;
    }

    /**
     * Expects the expiry as at least four characters in MMYY form with no separator, e.g. "0527"
     * gives 5; a null or shorter expiry throws.
     */
    public int getMonth() {
        return Integer.parseInt(expiration.substring(0, 2));
    }

    /**
     * Reads characters 2 and 3, so "0527" gives 27.
     */
    public int getYear() {
        return Integer.parseInt(expiration.substring(2, 4));
    }

    /**
     * Passes the two-digit year to CardUtils.normalizeYear.
     */
    public int getNormalizedYear() {
        return CardUtils.normalizeYear(getYear());
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }
}
