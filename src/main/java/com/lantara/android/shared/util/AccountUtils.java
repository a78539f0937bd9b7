/*
 * Validates email addresses and phone numbers, and builds and formats phone numbers with
 * libphonenumber. createPhoneNumber turns a national number and a region into a PhoneNumber that
 * isPhoneValid can check and formatPhoneNumber can render.
 */
package com.lantara.android.shared.util;

import android.util.Patterns;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class AccountUtils
{
    public static boolean isEmailValid(CharSequence email)
    {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhoneValid(Phonenumber.PhoneNumber phoneNumber)
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // The region is derived from the number's own country code, so no region supplied by a
        // caller is checked here.
        String regionCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
        return phoneUtil.isValidNumberForRegion(phoneNumber, regionCode);
    }

    public static String formatPhoneNumber(Phonenumber.PhoneNumber phoneNumber)
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // E164 renders a plus sign, the country code and the national number with no spaces.
        return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public static Phonenumber.PhoneNumber createPhoneNumber(String number, String regionCode)
    {
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();

        // Long.valueOf throws NumberFormatException on spaces, a plus sign or other non-digits,
        // and leading zeros are lost.
        phoneNumber.setNationalNumber(Long.valueOf(number));
        phoneNumber.setCountryCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode));

        return phoneNumber;
    }
}
