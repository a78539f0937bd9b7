package com.lantara.creditcardinput.widget;

import com.lantara.creditcardinput.data.CreditCard;

/**
 * Told after each edit of the card number whether it now forms a valid card.
 */
public interface PanListener {

    void onPanValid(CreditCard card);

    void onPanInvalid();
}
