/*
 * Lets the rider pick a tip of 15, 20 or 25 percent of the subtotal, or type a custom amount, and
 * passes the chosen amount to the host activity's Callback on confirm. Amounts are whole
 * hundredths of the currency unit, as the divide-by-100 in the text watcher shows. Preset buttons
 * set selectedTip and write the formatted amount into the text field. The field's TextWatcher
 * parses whatever the field holds back into selectedTip, so preset and typed tips share the same
 * path. onCreateDialog reads the arguments from newInstance, then highlights the button matching
 * the initial tip.
 */
package com.lantara.android.template;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.TextUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Map;

/**
 * Dialog to let user select tip to give for a ride.
 */

public class TipDialog extends DialogFragment implements TextWatcher, View.OnClickListener {
    private static final String logTag = TipDialog.class.getSimpleName();

    /**
     * Set in onAttach from the host context.
     */
    private Callback callback;
    private Button fifteenButton, twentyButton, twentyFiveButton, customButton;
    private EditText tipValueField;

    private NumberFormat numberFormat;
    private String formattedValue = "";

    private String currencyCode;

    /**
     * All three are in hundredths of the currency unit; selectedTip is the value the confirm
     * button sends.
     */
    private int initialTip = 0;
    private int selectedTip = 0;
    private int subtotal = 0;

    private void trackTipSelection(int tipPercent) {
        if (getActivity() != null) {
            Map<String, Object> properties = AnalyticsUtils.getDefaultProperties(getActivity(), RideUtils.getRide(getActivity()));
            // -1 marks the custom button; a preset also records its percent and the computed
            // amount.
            if (tipPercent == -1) {
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_custom_tip_button_clicked), properties);
            } else {
                int amount = calculateTipAmount(tipPercent);
                properties.put(getString(R.string.analytics_key_percent), tipPercent);
                properties.put(getString(R.string.analytics_key_amount), amount);
                AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_suggested_tip_button_clicked), properties);
            }
        }
    }

    private void applyTip(int tipPercent) {
        // A positive percent is a preset, and the field is made non-focusable so only the buttons
        // change it. Zero or less opens the field for typing, forces the keyboard up and restores
        // the initial tip text, which the attached watcher then parses into selectedTip.
        if (tipPercent > 0) {
            selectedTip = calculateTipAmount(tipPercent);
            tipValueField.setFocusable(false);
            setTipText(selectedTip);
        } else {
            tipValueField.setFocusableInTouchMode(true);
            tipValueField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(tipValueField, InputMethodManager.SHOW_FORCED);
            setTipText(initialTip);
        }
    }

    private int calculateTipAmount(int tipPercent) {
        // Integer math truncates: a subtotal of 1999 at 15 percent gives 29985 / 100 = 299.
        return subtotal * tipPercent / 100;
    }

    @Override
    public void onClick(View view) {
        // Clears every highlight first so only the clicked button ends up highlighted.
        resetButtonStyles();
        int id = view.getId();
        if (id == R.id.b_tip_fifteen) {
            trackTipSelection(15);
            highlightButton(fifteenButton);
            applyTip(15);
        } else if (id == R.id.b_tip_twenty) {
            trackTipSelection(20);
            highlightButton(twentyButton);
            applyTip(20);
        } else if (id == R.id.b_tip_twenty_five) {
            trackTipSelection(25);
            highlightButton(twentyFiveButton);
            applyTip(25);
        } else if (id == R.id.b_tip_custom) {
            // track custom button click
            trackTipSelection(-1);

            // show keyboard and let user define custom tip amount
            highlightButton(customButton);
            applyTip(0);
        }
    }

    private void resetButtonStyles() {
        fifteenButton.setBackgroundResource(R.drawable.btn_client_tip);
        twentyButton.setBackgroundResource(R.drawable.btn_client_tip);
        twentyFiveButton.setBackgroundResource(R.drawable.btn_client_tip);
        customButton.setBackgroundResource(R.drawable.btn_client_tip);
    }

    private void highlightButton(Button button) {
        button.setBackgroundResource(R.drawable.btn_client_tip_pressed);
    }

    /**
     * @param subtotal the ride cost, not inclusive of tip
     * @param tip      the initial tip to prefill
     * @return returns a new ride tip fragment
     */
    public static TipDialog newInstance(int subtotal, int tip, String currencyCode) {
        // The values go into the fragment arguments, which survive re-creation of the fragment;
        // onCreateDialog reads them back with the same keys.
        TipDialog dialog = new TipDialog();

        Bundle args = new Bundle();
        args.putInt("EXTRA_SUBTOTAL", subtotal);
        args.putInt("EXTRA_TIP", tip);
        args.putString("EXTRA_CURRENCYCODE", currencyCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement Callback; otherwise attaching fails with a
            // ClassCastException naming the context.
            this.callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callbacks");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            subtotal = args.getInt("EXTRA_SUBTOTAL", 0);
            // subtotal is read first so that the missing-tip default of 20 percent uses it, e.g. a
            // subtotal of 2000 gives 400.
            initialTip = args.getInt("EXTRA_TIP", calculateTipAmount(20));
            currencyCode = args.getString("EXTRA_CURRENCYCODE");
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_tip, null);

        // wire up preset tip buttons
        fifteenButton = (Button) view.findViewById(R.id.b_tip_fifteen);
        fifteenButton.setOnClickListener(this);
        twentyButton = (Button) view.findViewById(R.id.b_tip_twenty);
        twentyButton.setOnClickListener(this);
        twentyFiveButton = (Button) view.findViewById(R.id.b_tip_twenty_five);
        twentyFiveButton.setOnClickListener(this);
        customButton = (Button) view.findViewById(R.id.b_tip_custom);
        customButton.setOnClickListener(this);

        // Formats in the device locale's layout with the symbol of the currency passed in.
        Currency currency = Currency.getInstance(currencyCode);
        numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);

        // wire up custom tip edit text
        tipValueField = (EditText) view.findViewById(R.id.et_tip_value);
        // This first fill happens before the watcher is attached, so it is not parsed;
        // selectInitialTip then sets selectedTip.
        setTipText(initialTip);
        tipValueField.setSelection(tipValueField.length());
        tipValueField.addTextChangedListener(this);

        selectInitialTip();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getString(R.string.add_tip))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a tip of zero or more reaches the callback; cancel dismisses
                        // without calling it.
                        if (selectedTip >= 0) {
                            callback.UseTip(selectedTip);
                        } else {
                            DialogUtils.ShowSimpleDialog(getActivity(), getString(R.string.invalid_tip), getString(R.string.invalid_tip_text));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    private void selectInitialTip() {
        // A zero tip, or one equal to 15 percent, selects the 15 percent preset. A tip that
        // matches no preset, e.g. 350 on a subtotal of 2000 where the presets are 300, 400 and
        // 500, selects custom and shows it as given. With a subtotal of 0 every preset is 0, so 15
        // percent wins.
        if (initialTip == 0 || initialTip == calculateTipAmount(15)) {
            highlightButton(fifteenButton);
            applyTip(15);
        } else if (initialTip == calculateTipAmount(20)) {
            highlightButton(twentyButton);
            applyTip(20);
        } else if (initialTip == calculateTipAmount(25)) {
            highlightButton(twentyFiveButton);
            applyTip(25);
        } else {
            highlightButton(customButton);
            applyTip(0);
        }
    }

    private void setTipText(int tip) {
        tipValueField.setText(TextUtils.formatPriceAsString(tip, currencyCode));
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The watcher is removed while rewriting so the setText below does not call this method
        // again.
        tipValueField.removeTextChangedListener(this);

        // Keeps only the digits and treats them as hundredths: "$12.34" becomes "1234", is capped
        // at 99999, divided by 100 to 12.34, formatted back, and stored as 1234. Typing another
        // digit shifts the value left, so "$12.345" becomes 123.45. Text with no digits, or too
        // many for an int, fails Integer.valueOf; the error is logged, the text stays as it is,
        // and selectedTip becomes -1, so confirming asks for a valid tip.
        String cleanString = s.toString().replaceAll("[\\D]", "");
        try {
            if (Integer.valueOf(cleanString) > 99999) {
                cleanString = "99999";
            }
            BigDecimal parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR);
            BigDecimal hundred = new BigDecimal(Math.pow(10, 2));
            parsed = parsed.divide(hundred, BigDecimal.ROUND_FLOOR);

            String formatted = numberFormat.format(parsed);
            formattedValue = formatted;

            tipValueField.setText(formatted);
            // Puts the cursor at the end so further typing appends digits.
            tipValueField.setSelection(formatted.length());

            selectedTip = parsed.multiply(hundred, MathContext.DECIMAL32).intValue();
        } catch (NumberFormatException e) {
            Log.e(logTag, "Error with number formatter.", e);
            selectedTip = -1;
        }

        // The watcher is put back even after a parse error, so later edits are still parsed.
        tipValueField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // not used
    }

    /**
     * The host activity implements this to receive the confirmed tip in hundredths of the currency
     * unit.
     */
    public interface Callback {
        void UseTip(int tip);
    }
}
