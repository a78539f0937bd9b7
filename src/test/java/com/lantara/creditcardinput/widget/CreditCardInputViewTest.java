/*
 * Checks CreditCardInputView through its child fields under Robolectric. Each test gets a fresh
 * view placed in a bare Activity by setUp, which also looks up the fields the helpers rely on.
 * Input is typed one character at a time, the way a keyboard delivers it. Tests then read back the
 * field text, focus, the shake animation, the brand icon's resource and which pane the view
 * animator shows. Expiration dates are derived from the current clock, so the tests keep passing
 * as time moves on.
 */
package com.lantara.creditcardinput.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.Parcelable;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantara.creditcardinput.R;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.data.PartialCard;
import com.lantara.creditcardinput.validation.ShakeAnimation;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreditCardInputViewTest {

    /**
     * Two-digit year: in 2031, YEAR is 31 and NEXT_YEAR is "32".
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) % 100;
    private static final String NEXT_YEAR = String.format(Locale.US, "%02d", YEAR + 1);

    private CreditCardInputView view;
    private CreditCardNumberEditText number;
    private EditText expiration;
    private EditText cvv;
    private EditText zip;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new CreditCardInputView(activity, null);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        number = view.findViewById(R.id.dr_credit_card_input_view_card_number);
        expiration = view.findViewById(R.id.dr_credit_card_input_view_card_expiration);
        cvv = view.findViewById(R.id.dr_credit_card_input_view_card_cvv);
        zip = view.findViewById(R.id.dr_credit_card_input_view_card_zip);
    }

    /**
     * Appending one character at a time fires the text watchers once per keystroke, so formatting
     * and refusal happen as they would when typing; a single setText would fire them once.
     */
    private static void type(EditText field, String keys) {
        for (char c : keys.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    private void enterNumber(String digits) {
        // Focuses the number field first, as a user tapping it would.
        number.requestFocus();
        type(number, digits);
    }

    private int brandIcon() {
        // Lets main-looper work delayed by up to a second run, then reads the resource id the
        // shown drawable was created from.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ImageView brand = view.findViewById(R.id.dr_credit_card_input_view_card_brand);
        return shadowOf(brand.getDrawable()).getCreatedFromResId();
    }

    private static View current(View view) {
        // The animator's current child tells which pane is showing: the number field itself or the
        // details container.
        return ((PersistentViewAnimator) view.findViewById(R.id.dr_credit_card_input_view_animator)).getCurrentView();
    }

    @Test
    public void validNumberIsGroupedSetsBrandAndSlidesToDetails() {
        enterNumber("4242424242424242");

        // Sixteen Visa digits are grouped 4-4-4-4; the details pane then shows the last four.
        assertEquals("4242 4242 4242 4242", number.getText().toString());
        assertEquals(R.drawable.ic_creditcard_visa, brandIcon());
        assertSame(view.findViewById(R.id.dr_credit_card_input_view_card_details_container), current(view));
        assertEquals("4242", ((TextView) view.findViewById(R.id.dr_credit_card_input_view_card_last_four)).getText().toString());
    }

    @Test
    public void sixteenDigitMasterCardIsTakenWhole() {
        // At 14 digits the view stays on the number pane, since this Mastercard number is only
        // taken whole at 16; typing "00" completes it.
        enterNumber("51051051051051");
        assertSame(number, current(view));
        type(number, "00");

        assertEquals("5105 1051 0510 5100", number.getText().toString());
        assertEquals(R.drawable.ic_creditcard_mastercard, brandIcon());
        assertSame(view.findViewById(R.id.dr_credit_card_input_view_card_details_container), current(view));
        assertEquals("5100", ((TextView) view.findViewById(R.id.dr_credit_card_input_view_card_last_four)).getText().toString());
    }

    @Test
    public void shownPaneSurvivesSavedState() {
        enterNumber("4242424242424242");
        SparseArray<Parcelable> state = new SparseArray<>();
        view.saveHierarchyState(state);

        // The restored view has had no typing at all, so the details pane it shows can only come
        // from the saved state.
        CreditCardInputView restored = new CreditCardInputView(view.getContext(), null);
        restored.restoreHierarchyState(state);
        assertSame(restored.findViewById(R.id.dr_credit_card_input_view_card_details_container), current(restored));
    }

    @Test
    public void numberFailingLuhnShakesAndStays() {
        // Differs from the valid Amex number in cvvLengthFollowsBrand only in its last digit: the
        // brand is still recognised but the Luhn check fails.
        enterNumber("378282246310006");

        // Amex numbers are grouped 4-6-5.
        assertEquals("3782 822463 10006", number.getText().toString());
        assertTrue(number.getAnimation() instanceof ShakeAnimation);
        assertEquals(R.drawable.ic_creditcard_amex, brandIcon());
        assertSame(number, current(view));
        // While the number is invalid, getCard gives null.
        assertNull(view.getCard());
    }

    @Test
    public void expirationTakesDigitsAsMonthSlashYear() {
        enterNumber("4242424242424242");
        type(expiration, "12" + NEXT_YEAR);

        // The slash is inserted after the month, and a complete date moves focus on to the CVV
        // field.
        assertEquals("12/" + NEXT_YEAR, expiration.getText().toString());
        assertTrue(cvv.hasFocus());
    }

    @Test
    public void expirationRefusesMonthPastTwelve() {
        type(expiration, "13");

        // "1" is kept and "3" is refused, since 13 is past twelve.
        assertEquals("1", expiration.getText().toString());
        assertTrue(expiration.getAnimation() instanceof ShakeAnimation);
    }

    @Test
    public void expirationTakesThisMonthAndRefusesLastMonth() {
        Calendar month = Calendar.getInstance();
        type(expiration, String.format(Locale.US, "%02d%02d", month.get(Calendar.MONTH) + 1, YEAR));
        assertEquals(String.format(Locale.US, "%02d/%02d", month.get(Calendar.MONTH) + 1, YEAR), expiration.getText().toString());
        // No animation means the current month was accepted without a shake.
        assertNull(expiration.getAnimation());

        // Calendar.add also moves the year back when needed: January 2031 becomes December 2030,
        // giving "12/30".
        month.add(Calendar.MONTH, -1);
        expiration.setText("");
        String lastMonth = String.format(Locale.US, "%02d/%02d", month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR) % 100);
        type(expiration, lastMonth.replace("/", ""));
        // Only checks that the typed date was not taken whole, not which digits remain.
        assertNotEquals(lastMonth, expiration.getText().toString());
        assertTrue(expiration.getAnimation() instanceof ShakeAnimation);
    }

    @Test
    public void cvvLengthFollowsBrand() {
        enterNumber("378282246310005");
        type(cvv, "12345");
        // Amex allows four CVV digits, so the fifth is refused.
        assertEquals("1234", cvv.getText().toString());

        view.setBrand("visa");
        cvv.setText("");
        type(cvv, "1234");
        // After setBrand("visa"), the limit drops to three digits.
        assertEquals("123", cvv.getText().toString());
    }

    @Test
    public void zipToggleSwitchesKeyboard() {
        ImageView toggle = view.findViewById(R.id.dr_credit_card_input_view_zip_toggle);
        // The zip field starts numeric, and each click on the toggle flips it between numeric and
        // capitalised text.
        assertEquals(InputType.TYPE_CLASS_NUMBER, zip.getInputType());

        toggle.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, zip.getInputType());
        toggle.performClick();
        assertEquals(InputType.TYPE_CLASS_NUMBER, zip.getInputType());
    }

    @Test
    public void handsBackEnteredCard() {
        enterNumber("4242424242424242");
        type(expiration, "12" + NEXT_YEAR);
        type(cvv, "123");
        type(zip, "94107");

        CreditCard card = view.getCard();
        assertEquals(CreditCard.Brand.VISA, card.getBrand());
        // getCard returns the digits without spaces and the expiration without its slash;
        // getPartialCard below returns both as displayed.
        assertEquals("4242424242424242", card.getCardNumber());
        assertEquals("12" + NEXT_YEAR, card.getExpiration());
        assertEquals("123", card.getCvv());
        assertEquals("94107", card.getZip());

        PartialCard partial = view.getPartialCard();
        assertEquals("4242 4242 4242 4242", partial.getNumber());
        assertEquals("12/" + NEXT_YEAR, partial.getExpiration());
        assertEquals("123", partial.getCvv());
        assertEquals("94107", partial.getZip());
    }
}
