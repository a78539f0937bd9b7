// Stand-in for Stripe's Card: the card details, with the checks Stripe makes before tokenising (Luhn and length by
// brand, expiry not past, CVC of 3 digits or 4 for American Express).
package com.stripe.android.model;

import com.stripe.android.time.Clock;

import java.util.Calendar;

public class Card {
    private final String number, cvc;
    private final Integer expMonth, expYear;
    private String addressZip;

    private Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? "" : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear == null || expYear >= 100 ? expYear : Integer.valueOf(2000 + expYear);
        this.cvc = cvc == null ? "" : cvc.trim();
    }

    public Integer getExpMonth() { return expMonth; }

    public Integer getExpYear() { return expYear; }

    public String getLast4() { return number.length() < 4 ? number : number.substring(number.length() - 4); }

    // Lower-case brand names: amex, diners, discover, jcb, mastercard, visa or unknown.
    public String getBrand() {
        // Gives short lower-case codes such as "amex", where Stripe's Card gives display names
        // such as "Visa" and "American Express".
        String n = number;
        if (n.matches("3[47].*")) return "amex";
        if (n.matches("3(0[0-59]|[689]).*")) return "diners";
        if (n.matches("6(011|4[4-9]|5).*")) return "discover";
        if (n.matches("35.*")) return "jcb";
        if (n.matches("(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720).*")) return "mastercard";
        if (n.matches("4.*")) return "visa";
        return "unknown";
    }

    public boolean validateNumber() {
        int length = getBrand().equals("amex") ? 15 : getBrand().equals("diners") ? 14 : 16;
        if (!number.matches("\\d+") || number.length() != length) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpiryDate() {
        Calendar now = Clock.getCalendarInstance();
        return expMonth != null && expYear != null && expMonth >= 1 && expMonth <= 12
                && expYear * 12 + expMonth >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
    }

    public boolean validateCVC() {
        return cvc.matches(getBrand().equals("amex") ? "\\d{4}" : "\\d{3}");
    }

    public static class Builder {
        private final Card card;

        public Builder(String number, Integer expMonth, Integer expYear, String cvc) {
            card = new Card(number, expMonth, expYear, cvc);
        }

        public Builder addressZip(String zip) {
            card.addressZip = zip;
            return this;
        }

        public Card build() {
            // Hands back the same Card each call, so a later addressZip changes cards already
            // built; Stripe's Builder makes a new Card.
            return card;
        }
    }
}
