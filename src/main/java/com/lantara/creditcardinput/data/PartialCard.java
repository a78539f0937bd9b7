/*
 * Holds brand, number, expiration, CVV and zip for passing card details along; every field is
 * final and set once in the constructor, with no validation.
 */
package com.lantara.creditcardinput.data;

//for passing card detail
public class PartialCard {
    private final CreditCard.Brand brand;
    private final String expiration;
    private final String cvv;
    private final String number;
    private final String zip;

    /**
     * The number comes before the expiration in the parameter list.
     */
    public PartialCard(final CreditCard.Brand brand, final String number, final String expiration, final String cvv, final String zip) {
        this.brand = brand;
        this.expiration = expiration;
        this.cvv = cvv;
        this.number = number;
        this.zip = zip;
    }

    public CreditCard.Brand getBrand() {
        return brand;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getCvv() {
        return cvv;
    }

    public String getNumber() {
        return number;
    }

    public String getZip() {
        return zip;
    }
}
