package com.lantara.creditcardinput.util;

import com.lantara.creditcardinput.data.CreditCard;

import java.util.Calendar;

/**
 * Helper class containing utility methods related to credit cards
 */
public class CardUtils {

    /**
     * Returns the {@link CreditCard.Brand} from a potential string
     *
     * @param potentialBrand The possible name of the brand
     * @return The equivalent brand or {@link CreditCard.Brand#UNKNOWN}
     */
    public static CreditCard.Brand getBrandFromString(String potentialBrand) {
        potentialBrand = potentialBrand.toLowerCase();
        
        if (StringUtils.hasAnyName(potentialBrand, CreditCard.VALID_NAMES_AMERICAN_EXPRESS))
            return CreditCard.Brand.AMERICAN_EXPRESS;
        else if (StringUtils.hasAnyName(potentialBrand, CreditCard.VALID_NAMES_DISCOVER))
            return CreditCard.Brand.DISCOVER;
        else if (StringUtils.hasAnyName(potentialBrand, CreditCard.VALID_NAMES_DINERS_CLUB))
            return CreditCard.Brand.DINERS_CLUB;
        else if (StringUtils.hasAnyName(potentialBrand, CreditCard.VALID_NAMES_JCB))
            return CreditCard.Brand.JCB;
        else if (StringUtils.hasAnyName(potentialBrand, CreditCard.VALID_NAMES_MASTERCARD))
            return CreditCard.Brand.MASTER_CARD;
        else if (StringUtils.hasAnyName(potentialBrand, CreditCard.VALID_NAMES_VISA))
            return CreditCard.Brand.VISA;
        else return CreditCard.Brand.UNKNOWN;
    }

    /**
     * Takes a look at an incomplete string to guess what the card brand might be.
     *
     * @param partialCardNumber The incomplete card number to check against
     * @return The guessed brand or {@link CreditCard.Brand#UNKNOWN} if unable to be determined
     */
    public static CreditCard.Brand guessBrand(CharSequence partialCardNumber) {
        if (StringUtils.hasAnyPrefix(partialCardNumber, CreditCard.PREFIXES_AMERICAN_EXPRESS))
            return CreditCard.Brand.AMERICAN_EXPRESS;
        else if (StringUtils.hasAnyPrefix(partialCardNumber, CreditCard.PREFIXES_DISCOVER))
            return CreditCard.Brand.DISCOVER;
        else if (StringUtils.hasAnyPrefix(partialCardNumber, CreditCard.PREFIXES_DINERS_CLUB))
            return CreditCard.Brand.DINERS_CLUB;
        else if (StringUtils.hasAnyPrefix(partialCardNumber, CreditCard.PREFIXES_JCB))
            return CreditCard.Brand.JCB;
        else if (StringUtils.hasAnyPrefix(partialCardNumber, CreditCard.PREFIXES_MASTERCARD))
            return CreditCard.Brand.MASTER_CARD;
        else if (StringUtils.hasAnyPrefix(partialCardNumber, CreditCard.PREFIXES_VISA))
            return CreditCard.Brand.VISA;
        else return CreditCard.Brand.UNKNOWN;
    }

    /**
     * Check if a credit card is valid with the Luhn Algorithm
     *
     * @param cardNumber The card number to validate
     * @return True if it validates as a card or false if it fails
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isValidLuhnNumber(String cardNumber) {
        boolean isOdd = true;
        int sum = 0;

        for (int index = cardNumber.length() - 1; index >= 0; index--) {
            char c = cardNumber.charAt(index);
            if (!Character.isDigit(c))
                return false;

            int digitInteger = Integer.parseInt("" + c);
            isOdd = !isOdd;

            if (isOdd)
                digitInteger *= 2;

            if (digitInteger > 9)
                digitInteger -= 9;

            sum += digitInteger;
        }

        return sum % 10 == 0;
    }

    /**
     * Normalize a year
     * <p>
     * Any two digit year (0-99) will be normalized according to the century of the current year.
     * For example, if the current year is 2017, and an input year is 17, the normalized year will
     * be 2017. If the input year was 85, the normalized year will be 2085.
     *
     * @param year The year to normalize
     * @return The normalized year
     */
    public static Integer normalizeYear(int year) {
        if (year < 100 && year >= 0)
            return (Calendar.getInstance().get(Calendar.YEAR) / 100) * 100 + year;
        else return year;
    }

    public enum CardNumberState {
        VALID, PARTIAL, INVALID, EMPTY
    }
}
