package com.lantara.android.shared.util;

import java.text.NumberFormat;
import java.util.Currency;

public class TextUtils
{
    public static String formatPriceAsString(int cents, String currency)
    {
        return formatPriceAsString(cents, currency, true);
    }

    // Formats an amount in cents in the given ISO 4217 currency; without cents it shows whole units.
    public static String formatPriceAsString(int cents, String currency, boolean showCents)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        if (!showCents)
        {
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(0);
        }

        return format.format(cents / 100.0);
    }
}
