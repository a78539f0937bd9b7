/*
 * Checks CardUtils' choice of notice text for each payment status code, the expired or declined
 * reason it gives a card, and how it groups rides by currency. Cards and rides are built from
 * small JSON strings with Gson, and the ride list mixes USD and EUR and includes a ride without a
 * transaction. Balance, the single-currency check and the per-currency counts and totals are all
 * worked out from that one list.
 */
package com.lantara.android.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a ride holding only a currency and a transaction amount.
     */
    private static Ride ride(String currency, int amount) {
        return new Gson().fromJson("{\"pricing\":{\"currency\":\"" + currency + "\"},\"transaction\":{\"amount\":" + amount + "}}", Ride.class);
    }

    @Test
    public void noticeTextFollowsThePaymentStatus() {
        assertEquals(context.getString(R.string.card_declined_message), CardUtils.getNoticeText(context, CardUtils.CODE_CARD_FAILED));
        assertEquals(context.getString(R.string.card_expired_message), CardUtils.getNoticeText(context, CardUtils.CODE_CARD_EXPIRED));
        assertEquals(context.getString(R.string.no_credit_card_message), CardUtils.getNoticeText(context, CardUtils.CODE_NO_CARD));
        assertEquals(context.getString(R.string.error_card_unknown_message), CardUtils.getNoticeText(context, CardUtils.CODE_OUTSTANDING_BALANCE));

        // Expiry 12/2001 is in the past, so the card counts as failed with reason "EXPIRED"; the
        // second card's expiry is in the future but failed is true, giving "DECLINED".
        Card expired = new Gson().fromJson("{\"expirationMonth\":12,\"expirationYear\":2001}", Card.class);
        Card declined = new Gson().fromJson("{\"expirationMonth\":12,\"expirationYear\":2999,\"failed\":true}", Card.class);
        assertTrue(CardUtils.isCardFailed(expired));
        assertEquals("EXPIRED", CardUtils.getFailedReasonString(context, expired));
        assertEquals("DECLINED", CardUtils.getFailedReasonString(context, declined));
    }

    @Test
    public void balanceAndUnpaidRidesAreGroupedPerCurrency() {
        // The fourth ride has a currency but no transaction.
        List<Ride> rides = Arrays.asList(ride("USD", 1000), ride("EUR", 500), ride("USD", 250),
                new Gson().fromJson("{\"pricing\":{\"currency\":\"USD\"}}", Ride.class));

        // 1000 + 500 + 250 = 1750: the balance adds amounts across currencies, and the ride
        // without a transaction adds nothing.
        assertEquals(1750, CardUtils.calculateBalance(rides));
        // USD and EUR together give false; the first ride alone, only USD, gives true.
        assertFalse(CardUtils.hasSingleCurrencyFailedRides(rides));
        assertTrue(CardUtils.hasSingleCurrencyFailedRides(rides.subList(0, 1)));

        Map<String, UnpaidRides> byCurrency = new HashMap<>();
        for (UnpaidRides unpaid : CardUtils.getUnpaidRides(rides)) {
            byCurrency.put(unpaid.getCurrency(), unpaid);
        }
        assertEquals(2, byCurrency.size());
        // USD has three rides but a count of 2 and a total of 1000 + 250 = 1250, so the ride
        // without a transaction is not counted.
        assertEquals(2, byCurrency.get("USD").getCount());
        assertEquals(1250, byCurrency.get("USD").getTotal());
        // EUR has one ride of 500.
        assertEquals(1, byCurrency.get("EUR").getCount());
        assertEquals(500, byCurrency.get("EUR").getTotal());
    }
}
