/*
 * Exercises the country button inside LantaraPhoneNumberView: choosing the default locale, picking
 * a country from its dialog, the dial code and flag it then shows, the country handed to
 * HostActivity, and the digits returned by getPhone. A second test builds a button directly under
 * a Turkish default locale and checks the Italian dial code and flag.
 */
package com.lantara.android.shared.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantara.android.shared.HostActivity;
import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocaleCountry;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LantaraPhoneNumberViewTest {

    @Test
    public void pickingACountryShowsItsDialCodeAndFlagAndCallsTheHost() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        LantaraPhoneNumberView view = new LantaraPhoneNumberView(activity);
        activity.setContentView(view);
        // mCountryButton and mEditText are read as fields; the test sits in the same package.
        LantaraCountryButton button = view.mCountryButton;
        TextView dialCode = (TextView) button.findViewById(R.id.dr_textview_country_button);
        ImageView flag = (ImageView) button.findViewById(R.id.dr_imageview_country_button);

        // Under the test's default locale this selects the United States and reports it to the
        // host through selectedCountry.
        button.setDefaultLocale();
        assertEquals("+1", dialCode.getText().toString());
        assertEquals("US", activity.selectedCountry);

        // A single ACTION_DOWN is enough to open the country dialog.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Finds France's row by ISO code rather than by a fixed index, so the order of the list
        // does not matter.
        int france = 0;
        while (!((LocaleCountry) list.getAdapter().getItem(france)).getCode().equals("FR")) {
            france++;
        }
        TextView row = (TextView) list.getAdapter().getView(france, null, list).findViewById(R.id.dr_listitem_country_name_textview);
        assertEquals("France", row.getText().toString());
        list.performItemClick(list.getAdapter().getView(france, null, list), france, france);
        // Idling runs any work the click posted before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("+33", dialCode.getText().toString());
        assertEquals("FR", activity.selectedCountry);
        assertEquals("FR", button.getISO());
        // Flags are compared by ConstantState, which drawables loaded from the same resource
        // share; the inequality with the US flag shows the image really changed.
        assertEquals(ContextCompat.getDrawable(activity, R.drawable.country_fr).getConstantState(), flag.getDrawable().getConstantState());
        assertNotEquals(ContextCompat.getDrawable(activity, R.drawable.country_us).getConstantState(), flag.getDrawable().getConstantState());

        view.mEditText.setText("(415) 555-0123");
        // getPhone keeps only the digits: "(415) 555-0123" loses its parentheses, space and dash
        // and becomes "4155550123".
        assertEquals("4155550123", view.getPhone());
    }

    @Test
    public void aButtonMadeInCodeShowsItalyInTurkish() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Locale locale = Locale.getDefault();
        // Turkish case rules map "I" to a dotless "ı", so the ISO code "IT" has to be
        // case-converted without the default locale for +39 and the Italian flag to resolve.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            LantaraCountryButton button = new LantaraCountryButton(activity);
            button.setLocale("IT");
            assertEquals("+39", ((TextView) button.findViewById(R.id.dr_textview_country_button)).getText().toString());
            assertEquals(ContextCompat.getDrawable(activity, R.drawable.country_it).getConstantState(),
                    ((ImageView) button.findViewById(R.id.dr_imageview_country_button)).getDrawable().getConstantState());
        } finally {
            // Restoring the default locale keeps later tests from running under Turkish rules.
            Locale.setDefault(locale);
        }
    }
}
