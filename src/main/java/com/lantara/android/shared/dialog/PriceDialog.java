/*
 * Asks for a name and a price, formats the price as currency while the user types, and hands the
 * result to the host activity. newInstance packs the inputs into arguments. onCreate reads the
 * callback tag, and onCreateDialog reads the rest, sets up the currency formatter and attaches
 * priceWatcher. The watcher keeps the field's text and the price field in step, storing hundredths
 * of the currency unit. The OK button reports the current name, that price and the callback tag.
 */
package com.lantara.android.shared.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lantara.android.shared.R;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.TextUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Currency;

public class PriceDialog extends DialogFragment {

    private static final String logTag = LogUtils.makeLogTag(PriceDialog.class);

    private NumberFormat currencyFormat;
    private String currencyCode;
    /**
     * Hundredths of the currency unit, e.g. 1234 for 12.34; starts as the extra_price argument and
     * is replaced by each successful parse in priceWatcher.
     */
    private int price;

    /**
     * Returned unchanged in onPriceSet so the host can tell which request a result belongs to.
     */
    private String callbackTag;
    private Callback callback;

    private EditText priceField;

    public interface Callback {
        public void onPriceSet(String name, int price, String tag);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Callback; a failed cast is rethrown with a clearer
            // message.
            callback = (Callback) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // prevent from being added twice
        if (fragmentManager.findFragmentByTag(tag) == null) {
            super.show(fragmentManager, tag);
        }
    }

    public static PriceDialog newInstance(String title, String name, int price, String currencyCode, boolean editableName, String callbackTag) {
        PriceDialog dialog = new PriceDialog();
        Bundle args = new Bundle();
        args.putString(BundleUtils.EXTRA_TITLE, title);
        args.putString("extra_name", name);
        args.putInt("extra_price", price);
        args.putString("extra_currencyCode", currencyCode);
        args.putBoolean("extra_isTitleEditable", editableName);
        args.putString("callbackTag", callbackTag);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the dialog exists so the keyboard opens as soon as it shows.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackTag = getArguments().getString("callbackTag");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_price, null);

        String title = getArguments().getString(BundleUtils.EXTRA_TITLE);

        String name = getArguments().getString("extra_name");
        price = getArguments().getInt("extra_price", 0);
        currencyCode = getArguments().getString("extra_currencyCode");
        boolean editableName = getArguments().getBoolean("extra_isTitleEditable");

        currencyFormat = NumberFormat.getCurrencyInstance();
        // currencyCode must be a code Currency recognises, or getInstance throws; the formatter
        // keeps the device locale's layout but uses this currency.
        Currency currency = Currency.getInstance(currencyCode);
        currencyFormat.setCurrency(currency);

        final EditText nameField = (EditText)view.findViewById(R.id.name);
        nameField.setText(name);

        priceField = (EditText)view.findViewById(R.id.price);
        // The starting price appears only as a hint and the field begins empty, so price keeps the
        // argument value until the user types.
        priceField.setHint(TextUtils.formatPriceAsString(price, currencyCode));
        priceField.setSelection(priceField.length());
        priceField.addTextChangedListener(priceWatcher);

        if (editableName) {
            nameField.setVisibility(View.VISIBLE);
            nameField.requestFocus();
        }
        else {
            // The hidden name field still holds the initial name, which OK reports.
            nameField.setVisibility(View.GONE);
            priceField.requestFocus();
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String name = nameField.getText().toString();
                        // price is whatever priceWatcher last stored, or the initial argument if
                        // nothing was typed.
                        callback.onPriceSet(name, price, callbackTag);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    private TextWatcher priceWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // prevent from propagate calls set the text
            priceField.removeTextChangedListener(this);

            // clean the text from any special or non-digit characters
            String cleanString = s.toString().replaceAll("[\\D]", "");

            // Caps input at 99999 hundredths, i.e. 999.99; typed digits 123456 become 99999.
            if (cleanString.length() > 0 && new BigDecimal(cleanString).compareTo(new BigDecimal(99999)) > 0) {
                cleanString = "99999";
            }

            try {
                // Digits fill from the cents upward: "1234" becomes 1234.00, and dividing by 100
                // below gives 12.34. That formats as the currency amount, e.g. $12.34 in a US
                // locale.
                BigDecimal amount = (new BigDecimal(cleanString)).setScale(2, BigDecimal.ROUND_FLOOR);

                // set back the decimal on the right place
                amount = amount.divide(new BigDecimal(Math.pow(10, 2)), BigDecimal.ROUND_FLOOR);

                String formatted = currencyFormat.format(amount);

                priceField.setText(formatted);
                priceField.setSelection(formatted.length());

                // Back to hundredths: 12.34 × 100 = 1234.
                price = amount.multiply(new BigDecimal((int)Math.pow(10, 2)), MathContext.DECIMAL32).intValue();
            }
            catch (NumberFormatException e) {
                // An empty digit string, e.g. after deleting the last digit, makes BigDecimal
                // throw above; the text and price are then left as they were.
                Log.e(logTag, "Error with number formatter.", e);
            }

            // reset listener
            priceField.addTextChangedListener(this);
        }
    };
}
