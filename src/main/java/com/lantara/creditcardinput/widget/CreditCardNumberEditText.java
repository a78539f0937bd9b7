/*
 * An edit text that formats card-number input through a CardNumberScrubber and checks the number
 * after each edit. On every change the text watcher guesses the brand and passes any change to the
 * BrandListener and the scrubber. It then either shakes the field for a failed Luhn check or
 * reports the PAN state to the PanListener. The IME listener repeats the check on the Next action
 * with a looser length rule. getCard builds a CreditCard only when the length, the Luhn check and
 * the guessed brand all agree with the stored brand.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.text.CardNumberScrubber;
import com.lantara.creditcardinput.text.Scrubber;
import com.lantara.creditcardinput.text.ScrubbingTextWatcher;
import com.lantara.creditcardinput.util.CardUtils;
import com.lantara.creditcardinput.util.DebouncedOnEditorActionListener;
import com.lantara.creditcardinput.util.StringUtils;
import com.lantara.creditcardinput.validation.ShakeAnimation;
import com.lantara.creditcardinput.validation.ShakeAnimationListener;

/**
 * An {@link AppCompatEditText} that handles formatting and validating card numbers.
 */
public class CreditCardNumberEditText extends AppCompatEditText {

	private final CardNumberScrubber scrubber = new CardNumberScrubber();
	private final Animation shakeAnimation;

	/**
	 * Last guessed brand; starts as UNKNOWN and changes only through updateBrand.
	 */
	private CreditCard.Brand brand = CreditCard.Brand.UNKNOWN;
	private BrandListener brandListener;
	private PanListener panListener;

	public CreditCardNumberEditText(Context context) {
		this(context, null);
	}

	public CreditCardNumberEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// One shake animation is shared by both listeners; its listener also handles the text
		// colour, which the watcher restores after edits that don't shake.
		this.shakeAnimation = new ShakeAnimation();

		ShakeAnimationListener shakeListener = new ShakeAnimationListener(this, false);
		this.shakeAnimation.setAnimationListener(shakeListener);

		setOnEditorActionListener(new DRCardNumberDebounceListener(this));
		addTextChangedListener(new DRCardNumberTextWatcher(this, this.scrubber, shakeListener));
	}

	/**
	 * Works out the state of the entered card number.
	 *
	 * @param number the current card number
	 * @param brand the current card brand
	 * @param checkMaximumLength whether the number must also reach the brand's maximum length
	 * @return the status for the card number
	 */
	private static CardUtils.CardNumberState getCardNumberState(String number, CreditCard.Brand brand,
			boolean checkMaximumLength) {
		// Length 0 is EMPTY. A length the brand rejects is PARTIAL, and so is any accepted length
		// below the maximum when checkMaximumLength is set; only then does the Luhn check pick
		// VALID or INVALID. Typing passes true, so a number at a shorter allowed length doesn't
		// shake yet; the Next action passes false and accepts it.
		final int currentLength = number.length();

		final boolean atMaximumLength = brand.isMaximumNumberLength(currentLength);
		final boolean allowedLength = brand.isValidNumberLength(currentLength);

		if (currentLength == 0) {
			return CardUtils.CardNumberState.EMPTY;
		} else if (!allowedLength || checkMaximumLength && !atMaximumLength) {
			// The number is not complete yet
			return CardUtils.CardNumberState.PARTIAL;
		} else {
			return CardUtils.isValidLuhnNumber(number) ?
					CardUtils.CardNumberState.VALID :
					CardUtils.CardNumberState.INVALID;
		}
	}

	/**
	 * Alert the listeners whether or not the pan is valid.
	 */
	private void notifyPanState() {
		// getCard also requires the guessed brand to match the stored one, so any number that
		// fails length, Luhn or brand agreement reports onPanInvalid.
		if (panListener != null) {
			CreditCard card = getCard();
			if (card != null) {
				panListener.onPanValid(card);
			} else {
				panListener.onPanInvalid();
			}
		}
	}

	/**
	 * Update the current brand, and alert listeners if the brand changed, notify the scrubber.
	 *
	 * @param brand the new brand of the pan string.
	 */
	private void updateBrand(CreditCard.Brand brand) {
		// Notify the brand listener if it changed
		if (brand != this.brand) {
			this.brand = brand;

			if (brandListener != null) {
				brandListener.onBrandChanged(brand);
			}
			scrubber.setBrand(brand);
		}
	}

	/**
	 * See if the a valid {@link CreditCard} has been fully entered so far.
	 *
	 * @return the credit card object, or null if not valid yet.
	 */
	public CreditCard getCard() {
		// Removes the spaces added by formatting, then requires a valid brand length, a passing
		// Luhn check and a guessed brand equal to the stored one.
		String cardNumber = StringUtils.removeSpaces(getText());
		return buildValidCard(cardNumber, brand);
	}

	/**
	 * Convert the passed number value to a credit card object if it is valid.
	 *
	 * @param cardNumber the card number to use
	 * @param brand the brand of the card
	 * @return a valid CreditCard number, or null if the value is unable to be converted
	 */
	private CreditCard buildValidCard(String cardNumber, CreditCard.Brand brand) {
		// Maching brand and number length is required for valid number
		return
				brand.isValidNumberLength(cardNumber.length()) &&
						CardUtils.isValidLuhnNumber(cardNumber) &&
						brand == CardUtils.guessBrand(cardNumber) ?

						new CreditCard(cardNumber, brand) :
						null;
	}

	public void setOnBrandListener(BrandListener brandListener) {
		this.brandListener = brandListener;
	}

	public void setOnPanListener(PanListener panListener) {
		this.panListener = panListener;
	}

	/**
	 * A custom {@link ScrubbingTextWatcher} that validates/animates
	 * the {@link CreditCardNumberEditText} and alert listeners when valid
	 */
	public class DRCardNumberTextWatcher extends ScrubbingTextWatcher {
		private final AppCompatEditText cardNumberEditText;
		private final ShakeAnimationListener shakeListener;

		DRCardNumberTextWatcher(CreditCardNumberEditText editText, Scrubber scrubber, ShakeAnimationListener shakeListener) {
			super(scrubber, editText);
			this.cardNumberEditText = editText;
			this.shakeListener = shakeListener;
		}

		@Override
		public void afterTextChanged(final Editable e) {
			// Reads afterText only after the superclass call has handled the edit.
			super.afterTextChanged(e);
			// Brand detection and validation work on the digits without spaces
			final String cardNumber = StringUtils.removeSpaces(afterText);
			// The brand is guessed again on every edit; updateBrand ignores repeats.
			final CreditCard.Brand brand = CardUtils.guessBrand(cardNumber);
			updateBrand(brand);
			final CardUtils.CardNumberState state = getCardNumberState(cardNumber, brand, true);
			// Only a number at its full length that fails Luhn shakes; every other state,
			// including EMPTY and PARTIAL, notifies the PanListener and restores the text colour.
			if (state == CardUtils.CardNumberState.INVALID) {
				CreditCardNumberEditText.this.startAnimation(shakeAnimation);
			} else {
				notifyPanState();
				shakeListener.restoreOriginalTextColor();
			}
		}
	}

	/** A custom {@link DebouncedOnEditorActionListener} that will start animations and notifies the listeners when action from a {@link TextView} occurs **/
	public class DRCardNumberDebounceListener extends DebouncedOnEditorActionListener {
		private final CreditCardNumberEditText cardNumberEditText;

		DRCardNumberDebounceListener(CreditCardNumberEditText cardNumberEditText) { this.cardNumberEditText = cardNumberEditText; }

		@Override
		public boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			// Passes false for checkMaximumLength, so any length the brand accepts goes to the
			// Luhn check; anything short of VALID shakes.
			if (actionId == EditorInfo.IME_ACTION_NEXT) {
				String cardNumber = StringUtils.removeSpaces(textView.getText());
				CreditCard.Brand brand = CardUtils.guessBrand(cardNumber);
				CardUtils.CardNumberState state = getCardNumberState(cardNumber, brand, false);
				if (state != CardUtils.CardNumberState.VALID) {
					CreditCardNumberEditText.this.startAnimation(shakeAnimation);
				} else {
					notifyPanState();
				}
			}
			// Always returns true, consuming every editor action, so the IME never moves focus on
			// from this field by itself.
			return true;
		}
	}
}
