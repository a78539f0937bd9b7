/*
 * Card and unpaid-ride helpers: they decide whether a card has failed or expired, map server
 * status codes to notice text, and summarize unpaid rides. calculateBalance sums positive
 * transaction amounts, hasSingleCurrencyFailedRides checks that all priced rides share one
 * currency, and getUnpaidRides groups transaction amounts by currency into the UnpaidRides
 * summaries that UnpaidRidesAdapter shows. ErrorHelper's status switch also matches the code
 * constants.
 */
package com.lantara.android.shared.util;

import android.content.Context;

import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class CardUtils
{
    /**
     * Server status codes: ErrorHelper matches several of them, and getNoticeText maps three of
     * them to messages.
     */
    public static final int CODE_APIKEYWRONG            = 2005;
    public static final int CODE_DRIVERNOTVERIFIED      = 2004;
    public static final int CODE_NOGROUPSELECTED        = 2003;
    public static final int CODE_OUTSTANDING_BALANCE    = 2102;
    public static final int CODE_NO_CARD                = 2103;
    public static final int CODE_CARD_EXPIRED           = 2104;
    public static final int CODE_CARD_FAILED            = 2105;
    public static final int CODE_CREATE_CHARGE_FAILED   = 2115;

    public static boolean isCardFailed(Card card)
    {
        // A card counts as failed if the server flags it or if its expiry date has passed, even
        // when the flag is false.
        return card.isFailed() || isCardExpired(card);
    }

    public static boolean isCardExpired(Card card)
    {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to make January 1.
        int month = calendar.get(Calendar.MONTH) + 1;

        // A card stays valid through its expiry month: with the current year Y and month 5, a card
        // ending Y/5 is not expired, Y/4 is, and any year below Y is.
        return (card.getExpirationYear() < year) ||
                (card.getExpirationYear() == year &&
                        card.getExpirationMonth() < month);
    }

    /**
     * Unlisted codes, including the outstanding-balance and charge-failed codes, fall back to the
     * generic unknown-card message.
     */
    public static String getNoticeText(Context context, int code)
    {
        String message;
        switch (code)
        {
            case CODE_CARD_FAILED:
                message = context.getString(R.string.card_declined_message);
                break;

            case CODE_CARD_EXPIRED:
                message = context.getString(R.string.card_expired_message);
                break;

            case CODE_NO_CARD:
                message = context.getString(R.string.no_credit_card_message);
                break;

            default:
                message = context.getString(R.string.error_card_unknown_message);
                break;
        }

        return message;
    }

    /**
     * A null list gives 0, and rides without a transaction or with an amount of zero or below add
     * nothing.
     */
    public static int calculateBalance(List<Ride> rides)
    {
        int balance = 0;
        if (rides != null)
        {
            for (Ride ride : rides)
            {
                if (ride.getTransaction() != null && ride.getTransaction().getAmount() > 0)
                {
                    balance += ride.getTransaction().getAmount();
                }
            }
        }

        return balance;
    }

    public static boolean hasSingleCurrencyFailedRides(List<Ride> rides)
    {
        // rides must be non-empty, or get(0) throws.
        Ride firstRide = rides.get(0);
        // Advances to the first ride that has a pricing currency; for [null, ride without pricing,
        // ride in EUR] it stops at index 2 with the EUR ride.
        for (int i = 1; i < rides.size() && (firstRide == null || firstRide.getPricing() == null || firstRide.getPricing().getCurrency() == null); i++)
        {
            firstRide = rides.get(i);
        }
        // If no ride has a currency, the list counts as single-currency.
        if (firstRide == null || firstRide.getPricing() == null || firstRide.getPricing().getCurrency() == null)
        {
            return true;
        }

        String currency = firstRide.getPricing().getCurrency();
        for (Ride ride : rides)
        {
            // Rides without a currency are skipped, not treated as a different currency.
            if (ride == null || ride.getPricing() == null || ride.getPricing().getCurrency() == null)
            {
                continue;
            }

            // contentEquals compares exactly, so "eur" and "EUR" count as different currencies.
            if (!ride.getPricing().getCurrency().contentEquals(currency))
            {
                return false;
            }
        }

        return true;
    }

    public static List<UnpaidRides> getUnpaidRides(List<Ride> rides)
    {
        List<UnpaidRides> items = new ArrayList<>();

        // Maps each currency to its rides' transaction amounts; HashMap iteration order makes the
        // order of the result list unspecified.
        HashMap<String,ArrayList<Integer>> recordSet = new HashMap<>();
        for (Ride ride : rides)
        {
            // Rides missing a currency or a transaction are left out of every summary; unlike
            // calculateBalance, all their amounts count, including zero or negative ones.
            if (ride == null || ride.getPricing() == null || ride.getPricing().getCurrency() == null || ride.getTransaction() == null)
            {
                continue;
            }

            if (!recordSet.containsKey(ride.getPricing().getCurrency()))
            {
                ArrayList<Integer> amounts = new ArrayList<>();
                amounts.add(ride.getTransaction().getAmount());

                recordSet.put(ride.getPricing().getCurrency(), amounts);
            }
            else
            {
                recordSet.get(ride.getPricing().getCurrency()).add(ride.getTransaction().getAmount());
            }
        }

        for (String key : recordSet.keySet())
        {
            ArrayList<Integer> amounts = recordSet.get(key);

            UnpaidRides unpaidRides = new UnpaidRides();
            unpaidRides.setCurrency(key);
            // Count is the number of rides in that currency: amounts 500 and 250 give count 2, and
            // 750 is added to the summary's starting total.
            unpaidRides.setCount(amounts.size());
            for (Integer amount : amounts)
            {
                unpaidRides.setTotal(unpaidRides.getTotal() + amount);
            }

            items.add(unpaidRides);
        }

        return items;
    }

    public static String getFailedReasonString(Context context, Card card)
    {
        // Expiry takes precedence: an expired card reads expired, and any other card reads
        // declined, whether or not the server flagged it.
        return isCardExpired(card) ? context.getString(R.string.card_expired_caps) : context.getString(R.string.card_declined_caps);
    }
}
