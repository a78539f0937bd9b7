/*
 * Shows a country's dial code and flag in a horizontal layout and lets the user pick another
 * country from a dialog. The host context must implement Callback, which is told of each
 * selection. After inflation the country list is read from a raw JSON resource, sorted by name and
 * handed to a list dialog. Touching the button opens that dialog, and a tapped row, setLocale and
 * setDefaultLocale all go through updateSelection, which refreshes the views, notifies the
 * callback and records the code that getISO returns.
 */
package com.lantara.android.shared.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantara.android.shared.R;
import com.lantara.android.shared.model.LocaleCountry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class LantaraCountryButton extends LinearLayout {
    private TextView dialCodeView;
    private ImageView flag;

    /**
     * Country list parsed from the resource and sorted by name; null when the resource holds no
     * entries. The dialog adapter and itemClickListener both index into this same list, so dialog
     * row positions match list positions.
     */
    private List<LocaleCountry> countries;
    private String iso;
    private AlertDialog dialog;
    private Callback callback;

    /**
     * A view created in code gets no XML inflation pass, so onFinishInflate is called here to bind
     * the child views and build the dialog.
     */
    public LantaraCountryButton(Context context) {
        super(context);
        init(context, null, 0);
        onFinishInflate();
    }

    public LantaraCountryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LantaraCountryButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        try {
            // The cast fails at construction when the context is not a Callback, rather than at
            // the first selection.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Country Button Callback");
        }

        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setClickable(true);

        inflate(getContext(), R.layout.dr_country_button, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        dialCodeView = (TextView) findViewById(R.id.dr_textview_country_button);
        flag = (ImageView) findViewById(R.id.dr_imageview_country_button);

        this.setOnTouchListener(touchListener);

        countries = getCountries();

        // Without countries the dialog stays null, and touches then open nothing.
        if (countries != null && countries.size() > 0) {
            buildDialog();
        }
    }

    public void setDefaultLocale() {
        updateSelection("+1", "US");
    }

    public void setLocale(String defaultCountry) {
        // The code is matched exactly and case-sensitively, so "us" does not match a "US" entry. A
        // failed match, a null or empty argument, or a null list all fall back to "+1" and "US".
        if (countries != null && !TextUtils.isEmpty(defaultCountry)) {
            for (LocaleCountry country : countries) {
                if (country.getCode().contentEquals(defaultCountry)) {
                    updateSelection(country.getDialCode(), defaultCountry);
                    return;
                }
            }
        }

        updateSelection("+1", "US");
    }

    /**
     * Returns true for every event, so all touches are consumed. The dialog opens on the first
     * event of a gesture, and the isShowing check stops later events of that gesture from opening
     * it again.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LantaraCountryButton.this.requestFocus();
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }

            return true;
        }
    };

    private List<LocaleCountry> getCountries() {
        InputStream stream = getResources().openRawResource(R.raw.dr_locale_index);
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            Gson gson = new Gson();
            List<LocaleCountry> countries = gson.fromJson(reader, new TypeToken<Collection<LocaleCountry>>() {}.getType());

            if (countries != null && countries.size() > 0) {
                // String.compareTo orders names by character code and is case-sensitive, so names
                // with uppercase initials sort before those with lowercase ones.
                Collections.sort(countries, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareByName((LocaleCountry) o, (LocaleCountry) o1);
                    }

                    public int compareByName(LocaleCountry country, LocaleCountry country1) {
                        return country.getName().compareTo(country1.getName());
                    }
                });

                return countries;
            }
        }

        return null;
    }

    private void buildDialog() {
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.select_country_title))
                .setAdapter(new LantaraCountryButtonAdapter(getContext(), countries), itemClickListener)
                .create();
    }

    private DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the row position in the adapter built from this same list, so it picks the
            // country that was tapped.
            LocaleCountry country = countries.get(which);

            updateSelection(country.getDialCode(), country.getCode());
        }
    };

    /**
     * Requires onFinishInflate to have run first, because it writes to dialCodeView and flag.
     */
    private void updateSelection(String dialCode, String countryCode) {
        dialCodeView.setText(dialCode);

        // The drawable name is "country_" plus the lowercased code; for example "CA" resolves to
        // country_ca. A drawable with that name must exist for every code that can be selected.
        flag.setImageDrawable(ContextCompat.getDrawable(getContext(), getResources().getIdentifier("country_" + countryCode.toLowerCase(Locale.ROOT), "drawable", getContext().getPackageName())));

        callback.onCountrySelected(countryCode);

        // iso is assigned after the callback returns, so calling getISO inside onCountrySelected
        // still gives the previous code.
        iso = countryCode;
    }

    public String getISO() {
        return iso;
    }

    public interface Callback {
        void onCountrySelected(String countryCode);
        void onPhoneNumberRetrieved(String phoneNumber);
    }
}
