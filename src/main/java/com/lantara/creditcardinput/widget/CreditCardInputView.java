/*
 * Builds a one-line card entry form from an inflated layout. A PersistentViewAnimator swaps a
 * card-number field with a details container that holds expiration, CVV and postal code fields.
 * The number field reports brand changes to onBrandChanged, which resizes the CVV input, and
 * reports valid numbers to a PanListener that fills the last-four label and slides the details in.
 * Each details field checks itself on blur, on reaching its length and on its IME action, then
 * moves focus forward; a delete key in an empty field moves focus back. getCard re-runs every
 * check and builds a CreditCard from the visible fields.
 */
package com.lantara.creditcardinput.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.data.PartialCard;
import com.lantara.creditcardinput.text.CVVScrubber;
import com.lantara.creditcardinput.text.ExpirationScrubber;
import com.lantara.creditcardinput.text.ScrubbingTextWatcher;
import com.lantara.creditcardinput.util.CardUtils;
import com.lantara.creditcardinput.util.DebouncedOnEditorActionListener;
import com.lantara.creditcardinput.util.StringUtils;

/**
 * A widget that provides customizable setting and layout for credit card
 * information entry.
 */
public class CreditCardInputView extends LinearLayout implements BrandListener {

	private final CreditCardEditText expirationEditText;
	private final ScrubbingTextWatcher cvvTextWatcher;
	private final ViewGroup cardDetailsContainer;
	private final CreditCardEditText zipEditText;
	private final CreditCardNumberEditText cardNumberEditText;
	private final ImageView cardBrandImage;
	private final CreditCardEditText cvvEditText;
	/**
	 * Flips between cardNumberEditText and cardDetailsContainer. It is assigned late in the
	 * constructor, but only the event handlers read it, and they run after construction, as do the
	 * reads of lastFourText and the animations.
	 */
	private final PersistentViewAnimator animator;
	/**
	 * Shared with cvvTextWatcher and given each new brand in onBrandChanged, so CVV scrubbing
	 * follows the detected brand.
	 */
	private final CVVScrubber cvvScrubber;

	private OnAnimateListener animateListener;
	/**
	 * Last brand passed to onBrandChanged; it decides the CVV length, the CVV icon, and the brand
	 * of a card built without a number in getCard.
	 */
	private CreditCard.Brand cardBrand = CreditCard.Brand.UNKNOWN;
	/**
	 * These three flags come from XML attributes that default to true; the handlers and getCard
	 * read them when they run, not once at setup.
	 */
	private boolean showCardNumber;
	private boolean showCVV;
	private boolean showZip;

	private final Animation detailsInAnimation;
	private final Animation detailsOutAnimation;
	private final Animation numberInAnimation;
	private final Animation numberOutAnimation;

	private ImageView zipToggle;
	private final TextView lastFourText;

	public CreditCardInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.cvvScrubber = new CVVScrubber();

		// The attributes are read and the TypedArray recycled before inflation; the finally block
		// makes recycle run even if a lookup throws.
		TypedArray t = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CreditCardInputView, 0, 0);

		try {
			this.showCardNumber = t.getBoolean(R.styleable.CreditCardInputView_showNumber, true);
			this.showCVV = t.getBoolean(R.styleable.CreditCardInputView_showCVV, true);
			this.showZip = t.getBoolean(R.styleable.CreditCardInputView_showZip, true);
		} finally {
			t.recycle();
		}

		inflate(context, R.layout.dr_credit_card_input_view, this);
		setBackgroundResource(R.drawable.dr_selector_edit_text);
		setGravity(Gravity.CENTER_VERTICAL);
		// Lets the background selector show the state of the child views, such as focus in any
		// inner field.
		setAddStatesFromChildren(true);
		// Converts 48dp to pixels; at a density of 2.0 that gives 96 px.
		setMinimumHeight((int) (48 * getResources().getDisplayMetrics().density));

		cardBrandImage = (ImageView) findViewById(R.id.dr_credit_card_input_view_card_brand);
		// Shared by the brand icon and the last-four label: tapping either one slides the number
		// field back in, but only when the number is shown.
		final OnClickListener brandImageClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showCardNumber) {
					animator.animateTo(cardNumberEditText, numberInAnimation, detailsOutAnimation);
				}
			}
		};
		cardBrandImage.setOnClickListener(brandImageClickListener);

		cardNumberEditText = (CreditCardNumberEditText) findViewById(R.id.dr_credit_card_input_view_card_number);
		cardNumberEditText.setOnBrandListener(this);
		cardNumberEditText.setOnPanListener(new PanListener() {

			@Override
			public void onPanValid(CreditCard card) {
				// An UNKNOWN brand never moves on; any other card has already passed the brand
				// length check, so the number is long enough for getLastFourDigits.
				if (card.getBrand() == CreditCard.Brand.UNKNOWN) {
					return;
				}
				lastFourText.setText(getLastFourDigits());
				// Slides to the details only while the number field has focus, so a setNumber call
				// made without focus leaves the shown pane unchanged.
				if (cardNumberEditText.hasFocus()) {
					animator.animateTo(cardDetailsContainer, detailsInAnimation, numberOutAnimation);
					if (animateListener != null) {
						animateListener.OnShowCardDetails();
					}
				}
			}

			@Override
			public void onPanInvalid() {
			}
		});

		lastFourText = (TextView) findViewById(R.id.dr_credit_card_input_view_card_last_four);
		lastFourText.setOnClickListener(brandImageClickListener);

		cardDetailsContainer = (ViewGroup) findViewById(R.id.dr_credit_card_input_view_card_details_container);

		expirationEditText = (CreditCardEditText) findViewById(R.id.dr_credit_card_input_view_card_expiration);

		cvvEditText = (CreditCardEditText) findViewById(R.id.dr_credit_card_input_view_card_cvv);
		
		zipEditText = (CreditCardEditText) findViewById(R.id.dr_credit_card_input_view_card_zip);
		zipToggle = (ImageView) findViewById(R.id.dr_credit_card_input_view_zip_toggle);

		/*
         * Expiration
         */
		final ExpirationScrubber expirationScrubber = new ExpirationScrubber();
		// The expiration field itself receives the scrubber's invalid-content callbacks.
		expirationScrubber.setOnInvalidContentListener(expirationEditText);
		final ScrubbingTextWatcher expWatcher = new ScrubbingTextWatcher(expirationScrubber, expirationEditText);

		// Registered with length 5. validateExpiration then requires exactly four digits once the
		// separator is stripped, and on success focus jumps to the first shown field, CVV before
		// zip.
		expWatcher.setOnValidateCallback(5, new ScrubbingTextWatcher.OnValidateCallback() {

			@Override
			public void OnValidate(String cleanString) {
				boolean valid = validateExpiration(getExpiration());
				if (valid) {
					if (showCVV) {
						focusView(cvvEditText);
					} else if (showZip) {
						focusView(zipEditText);
					}
				}
			}
		});

		expirationEditText.addTextChangedListener(expWatcher);
		expirationEditText.setOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
			@Override
			public void onDeleteKey(EditText editText) {
				// A delete key in an empty expiration field goes back to the number: focus moves
				// there and showCardNumberEditor swaps the pane and notifies animateListener.
				if (showCardNumber && editText.length() == 0) {
					focusView(cardNumberEditText);
					showCardNumberEditor();
				}
			}
		});
		expirationEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Empty fields are not flagged on blur; only a partial entry gets onError.
				if (!hasFocus && expirationEditText.length() > 0) {
					validateExpiration(getExpiration());
				}
			}
		});

		expirationEditText.setOnEditorActionListener(new DebouncedOnEditorActionListener() {
			@Override
			public boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;

				/* Block moving on while the expiration date has the wrong length */
				if (actionId == EditorInfo.IME_ACTION_NEXT &&
						!StringUtils.isEmpty(getExpiration()) &&
						!hasExpirationLength(getExpiration())) {
					expirationEditText.onError();
					handled = true;
				}

				return handled;
			}
		});

		/*
         * CVV code
         */
		cvvTextWatcher = new ScrubbingTextWatcher(cvvScrubber, cvvEditText);
		// Starts with UNKNOWN's CVV length; onBrandChanged calls setLength whenever a brand
		// arrives.
		cvvTextWatcher.setOnValidateCallback(CreditCard.Brand.UNKNOWN.getCvvLength(), new ScrubbingTextWatcher.OnValidateCallback() {

			@Override
			public void OnValidate(String cleanString) {
				// Checks against cardBrand at call time, so a brand change before the last CVV
				// digit changes the required length.
				boolean valid = validateCvv(getCvv(), cardBrand);
				if (valid && showZip) {
					focusView(zipEditText);
				}
			}
		});
		cvvScrubber.setOnInvalidContentListener(cvvEditText);

		cvvEditText.addTextChangedListener(cvvTextWatcher);
		cvvEditText.setOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
			@Override
			public void onDeleteKey(EditText editText) {
				if (editText.length() == 0) {
					focusView(expirationEditText);
				}
			}
		});
		cvvEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && cvvEditText.length() > 0) {
					validateCvv(getCvv(), cardBrand);
				}
				// While the CVV has focus, the brand icon becomes a CVC hint image, with a
				// separate image for AMERICAN_EXPRESS; losing focus restores the brand's own
				// image.
				if (hasFocus) {
					animateCardIcon(cardBrandImage,
							cardBrand == CreditCard.Brand.AMERICAN_EXPRESS ? R.drawable.ic_cvc_amex : R.drawable.ic_cvc_default);
				} else if (cardBrand != null) {
					animateCardIcon(cardBrandImage, cardBrand.getImageResource());
				}
			}
		});
		cvvEditText.setOnEditorActionListener(new DebouncedOnEditorActionListener() {
			@Override
			public boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;

				/* Block moving on while the cvv has the wrong length */
				if (actionId == EditorInfo.IME_ACTION_NEXT &&
						!StringUtils.isEmpty(getCvv()) &&
						cardBrand != null &&
						!hasCvvLength(getCvv(), cardBrand)) {
					// Reached only for a non-empty CVV whose length differs from the brand's; the
					// action is consumed so the IME does not move on.
					cvvEditText.onError();
					handled = true;
				}

				return handled;
			}
		});

		zipEditText.setOnDeleteKeyListener(new CreditCardEditText.OnDeleteKeyListener() {
			@Override
			public void onDeleteKey(EditText editText) {
				if (editText.length() == 0) {
					focusView(showCVV ? cvvEditText : expirationEditText);
				}
			}
		});
		zipEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus, or an empty field, resets the keyboard to numeric, with its toggle
				// icon, and shows the toggle. Losing focus with text hides the toggle only if
				// validateZip passes: "1234" hides it, while "123" flags an error and keeps it.
				if (hasFocus || zipEditText.length() <= 0) {
					zipToggle.setVisibility(View.VISIBLE);
					zipEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					zipToggle.setImageResource(R.drawable.ic_keyboard_black_24dp);
				} else {
					if (validateZip(getZip())) {
						zipToggle.setVisibility(View.GONE);

					}
				}
			}
		});
		zipEditText.setOnEditorActionListener(new DebouncedOnEditorActionListener() {
			@Override
			public boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				boolean handled = false;

				/* Block finishing while the zip is too short */
				if (actionId == EditorInfo.IME_ACTION_DONE &&
						!StringUtils.isEmpty(getZip()) &&
						!validateZip(getZip())) {
					// Only DONE is checked here. A non-empty zip of three or fewer characters is
					// flagged and the action consumed.
					zipEditText.onError();
					handled = true;
				}

				return handled;
			}
		});

		zipToggle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between the numeric and capitalised-text keyboards and swaps the toggle
				// icon with them. The test compares the whole input type, so any value other than
				// TYPE_CLASS_NUMBER takes the numeric branch.
				if (zipEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
					zipEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
					zipToggle.setImageResource(R.drawable.ic_dialpad_black_24dp);

				} else {
					zipEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
					zipToggle.setImageResource(R.drawable.ic_keyboard_black_24dp);
				}
			}
		});

		/*
		 * Configure initial view state based on settings
		 */
		animator = (PersistentViewAnimator) findViewById(R.id.dr_credit_card_input_view_animator);

		// With the number hidden, the animator starts on the details container instead of the
		// number field.
		if (!showCardNumber) {
			animator.setDisplayedChild(animator.indexOfChild(cardDetailsContainer));
		}
		cardNumberEditText.setVisibility(showCardNumber ? View.VISIBLE : View.GONE);
		cvvEditText.setVisibility(showCVV ? View.VISIBLE : View.GONE);
		zipEditText.setVisibility(showZip ? View.VISIBLE : View.GONE);
		// With no CVV or zip after it, expiration is the last field, so its IME action becomes
		// DONE.
		if (!showCVV && !showZip) {
			expirationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		/*
		 * Configure preloaded animation
		 */
		detailsInAnimation = AnimationUtils.loadAnimation(context, R.anim.card_editor_details_in);
		detailsOutAnimation = AnimationUtils.loadAnimation(context, R.anim.card_editor_details_out);
		numberInAnimation = AnimationUtils.loadAnimation(context, R.anim.card_editor_number_in);
		numberOutAnimation = AnimationUtils.loadAnimation(context, R.anim.card_editor_number_out);

		/*
		 * Apply the current save setting to the child edit texts as well.
		 */
		setSaveEnabled(isSaveEnabled());
	}

	/**
	 * Empty text, a null brand, or a length other than the brand's CVV length fails and signals
	 * onError on the CVV field. Blur, completion and getCard use this method; the IME check tests
	 * hasCvvLength itself.
	 */
	private boolean validateCvv(String cvvValue, CreditCard.Brand cardBrand) {
		final boolean cvvValid;

		if (StringUtils.isEmpty(cvvValue) || cardBrand == null || !hasCvvLength(cvvValue, cardBrand) ) {
			cvvValid = false;
			cvvEditText.onError();
		} else {
			cvvValid = true;
		}

		return cvvValid;
	}

	/**
	 * Rejects empty input or anything but exactly four digits and signals onError. For example,
	 * "12/25" strips to "1225" and passes, while "12/2" strips to "122" and fails.
	 */
	private boolean validateExpiration(String expValue) {
		final boolean expValid;

		if (StringUtils.isEmpty(expValue) || !hasExpirationLength(expValue)) {
			expValid = false;
			expirationEditText.onError();
		} else {
			expValid = true;
		}

		return expValid;
	}

	private static boolean hasCvvLength(String cvv, CreditCard.Brand brand) {
		return cvv.length() == brand.getCvvLength();
	}

	private static boolean hasExpirationLength(String expiration) {
		return expiration.length() == 4;
	}

	/**
	 * Strips the separator so only digits are counted.
	 */
	private String getExpiration() {
		return StringUtils.removeNonDigits(expirationEditText.getText());
	}

	/**
	 * CVV and zip are returned exactly as typed.
	 */
	private String getCvv() {
		return cvvEditText.getText().toString();
	}

	private String getZip() {
		return zipEditText.getText().toString();
	}

	/**
	 * Swaps the number field in with its paired animations, then tells animateListener, if one is
	 * set.
	 */
	private void showCardNumberEditor() {
		animator.animateTo(cardNumberEditText, numberInAnimation, detailsOutAnimation);
		if (animateListener != null) {
			animateListener.OnShowCardNumber();
		}
	}

	private void focusView(View view){
		view.requestFocus();
	}

	/**
	 * Accepts four or more characters of any kind; shorter values signal onError on the zip field.
	 */
	private boolean validateZip(String value){
		boolean valid;
		if (hasValidZipLength(value)) {
			valid = true;
		} else {
			zipEditText.onError();
			valid= false;
		}
		return valid;
	}

	private boolean hasValidZipLength(String value){
		return value.length() > 3;
	}

	/**
	 * Returns the current entered credit-card number, without spaces
	 *
	 * @return the current set card number
	 */
	private String getCardNumber() {
		return StringUtils.removeSpaces(cardNumberEditText.getText());
	}

	/**
	 * Returns the last four digits of the current entered credit-card number
	 *
	 * @return the last four digits of the current entered credit card number
	 */
	private String getLastFourDigits() {
		// Needs at least four characters, or substring throws; onPanValid calls it only after the
		// length check has passed.
		String number = getCardNumber();

		return number.substring(number.length() - 4);
	}

	/**
	 * Return the fully validated input card, or <code>null</code> if invalid.
	 *
	 * @return the validated CreditCard object.
	 */
	public CreditCard getCard() {
		// With the number hidden, the card gets an empty number and the brand last set through
		// onBrandChanged or setBrand.
		CreditCard card;
		if (showCardNumber) {
			card = cardNumberEditText.getCard();
		} else {
			card = new CreditCard("", cardBrand);
		}

		// A hidden number never gives null here, so card is non-null in the checks below.
		if (showCardNumber && card == null) {
			return null;
		}

		String expValue = getExpiration();
		String cvvValue = getCvv();
		String zipValue = getZip();

		// The || chain stops at the first failure, so only that field shows onError; a bad
		// expiration leaves CVV and zip unchecked. Hidden CVV and zip fields are skipped, but
		// their text is still copied onto the card.
		if (!validateExpiration(expValue) ||
			(showCVV && !validateCvv(cvvValue, card.getBrand())) ||
			(showZip && !validateZip(zipValue))) {
			return null;
		}

		card.setExpiration(expValue);
		card.setCvv(cvvValue);
		card.setZip(zipValue);
		return card;
	}

	/**
	 * Takes the raw text of every field, formatting included, with no checks, so it works while
	 * entry is still incomplete.
	 */
	public PartialCard getPartialCard(){
		return new PartialCard(cardBrand, cardNumberEditText.getText().toString(), expirationEditText.getText().toString(), cvvEditText.getText().toString(), zipEditText.getText().toString());
	}

	/**
	 * Runs the full getCard checks, so invalid fields also show their error.
	 */
	public boolean hasCard() {
		return getCard() != null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On attach, an empty visible number field is brought to the front and animateListener is
		// notified.
		if (showCardNumber && StringUtils.isEmpty(cardNumberEditText.getText())) {
			showCardNumberEditor();
		}
	}

	@Override
	public void onBrandChanged(CreditCard.Brand brand) {
		// The icon animates only on a real change; the CVV scrubber, watcher length and width are
		// refreshed on every call.
		if (brand != cardBrand) {
			animateCardIcon(cardBrandImage, brand.getImageResource());
		}
		this.cardBrand = brand;
		this.cvvScrubber.setBrand(this.cardBrand);
		final int cvvLength = cardBrand.getCvvLength();
		cvvTextWatcher.setLength(cvvLength);
		// Sets the minimum width to the measured width of four or three zero glyphs, to match the
		// CVV length.
		if (cvvLength >= 4) {
			cvvEditText.setMinWidth((int) cvvEditText.getPaint().measureText("0000", 0, 4));
		} else {
			cvvEditText.setMinWidth((int) cvvEditText.getPaint().measureText("000", 0, 3));
		}
	}

	private void animateCardIcon(ImageView imageView, @DrawableRes int targetImage) {
		ImageSwapAnimation imageSwapAnimation = new ImageSwapAnimation(imageView, targetImage, false);
		imageView.startAnimation(imageSwapAnimation);
	}

	@Override
	public void setSaveEnabled(boolean enabled) {
		super.setSaveEnabled(enabled);
		cardNumberEditText.setSaveEnabled(enabled);
		cvvEditText.setSaveEnabled(enabled);
		expirationEditText.setSaveEnabled(enabled);
		zipEditText.setSaveEnabled(enabled);
	}

	public void setNumber(String number){
		cardNumberEditText.setText(number);
	}

	public void setExpiration(String expiration){
		expirationEditText.setText(expiration);
	}

	public void setOnAnimateListener(OnAnimateListener listener){
		this.animateListener = listener;
	}

	public void setNumberLastDigits(String number){
		lastFourText.setText(number);
	}

	/**
	 * Maps a brand name through CardUtils and applies it as if the number field had reported it.
	 */
	public void setBrand(String brand){
		this.onBrandChanged(CardUtils.getBrandFromString(brand));
	}

	public boolean isShowCardNumber() {
		return showCardNumber;
	}

	/**
	 * Updates the flag read by the listeners and getCard, then requests a redraw and relayout.
	 */
	public void setShowCardNumber(boolean showCardNumber) {
		this.showCardNumber = showCardNumber;
		invalidate();
		requestLayout();
	}

	public boolean isShowCVV() {
		return showCVV;
	}

	/**
	 * Same as setShowCardNumber, for the CVV flag.
	 */
	public void setShowCVV(boolean showCVV) {
		this.showCVV = showCVV;
		invalidate();
		requestLayout();
	}

	public boolean isShowZip() {
		return showZip;
	}

	/**
	 * Same as setShowCardNumber, for the zip flag.
	 */
	public void setShowZip(boolean showZip) {
		this.showZip = showZip;
		invalidate();
		requestLayout();
	}
}
