/*
 * Shows a read-only price breakdown for a trip quote in an alert dialog with a single OK button. A
 * factory turns the Quote into JSON in the fragment arguments, and onCreate parses it back into
 * the quote field. onCreateDialog then builds the content view from that field, so onCreate must
 * run first. Duration, distance and total appear only for a valid estimate. The base fare always
 * appears, and each optional rate, charge or discount row appears only when its amount is
 * positive.
 */
package com.lantara.android.template;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.lantara.android.sdk.model.Pricing;
import com.lantara.android.sdk.model.Quote;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.shared.util.UnitUtils;
import com.google.gson.Gson;

public class QuoteDialog extends DialogFragment {

  /**
   * Parsed anew from the arguments in every onCreate, so it is rebuilt whenever the fragment is
   * recreated; every view-building method reads it directly.
   */
  private Quote quote;

  public static QuoteDialog newInstance(Quote q) {
    // Delegates with isRoundTrip false, so the title is just the quote string.
    return newInstance(q, false);
  }

  public static QuoteDialog newInstance(Quote q, boolean isRoundTrip) {
    QuoteDialog frag = new QuoteDialog();
    Bundle args = new Bundle();
    // The quote travels as a JSON string so the arguments Bundle can carry it through fragment
    // recreation; onCreate reads it back under this same key.
    args.putString(BundleUtils.EXTRA_QUOTE, new Gson().toJson(q));
    // Read only in onCreateDialog, which falls back to false when the key is absent.
    args.putBoolean("isRoundTrip", isRoundTrip);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String quoteJson = getArguments().getString(BundleUtils.EXTRA_QUOTE);
    // A fresh object is built from the stored JSON each time; a null parse result leads to
    // dismissal.
    quote = new Gson().fromJson(quoteJson, Quote.class);
    if (quote == null) {
      dismiss();
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // With the flag set, the one-way title string is put in parentheses after the quote string
    // through the %s (%s) pattern.
    boolean isRoundTrip = getArguments().getBoolean("isRoundTrip", false);
    // The view is built before the builder, so every row is filled from the quote field set in
    // onCreate.
    View view = createQuoteView();
    return new AlertDialog.Builder(getActivity())
        .setTitle(isRoundTrip? String.format("%s (%s)", getString(R.string.quote), getString(R.string.one_way_title)): getString(R.string.quote))
        .setView(view)
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // OK only dismisses; the dialog reports nothing back to its host.
            dismiss();
          }
        })
        .create();
  }

  /**
   * Fills the inflated layout from the quote. Estimate rows are filled when the quote is a valid
   * estimate and set to GONE otherwise. Optional rows are only ever switched to VISIBLE, and only
   * when their amount is above zero, so a zero or negative amount leaves such a row as it was
   * inflated.
   */
  private View createQuoteView() {
    // One currency, taken from the pricing, formats every amount in this view.
    String currency = quote.getPricing().getCurrency();
    // Inflated without a parent because the AlertDialog attaches it through setView.
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_quote, null);

    // Duration (whole seconds) is divided by 60, so 754 becomes 12, and that value picks the
    // plural and fills its number. Distance is converted from meters to the pricing's unit and
    // truncated, so 8.9 shows as 8 followed by the unit abbreviation. Each label gets the colon
    // symbol appended. A positive discount is shown with the minus symbol before its formatted
    // price. The tax, tip and fee spacer appears when any one of those three is positive.
    if (quote.isValidEstimate()) {
      // Estimated stats
      ((TextView)view.findViewById(R.id.tv_quote_duration_label)).setText(getString(R.string.trip_duration).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_duration)).setText(getResources().getQuantityString(R.plurals.numMinutes, quote.getDuration()/60, quote.getDuration()/60));
      ((TextView)view.findViewById(R.id.tv_quote_distance_label)).setText(getString(R.string.trip_distance).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_distance)).setText(String.format("%s %s", (int)UnitUtils.MetersToLocaleDistance(quote.getDistance(), quote.getPricing().getRateDistanceUnit()), UnitUtils.DistanceUnitAbbreviation(getActivity(), quote.getPricing().getRateDistanceUnit())));
      ((TextView)view.findViewById(R.id.tv_quote_total_label)).setText(getString(R.string.estimated_total).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_total)).setText(TextUtils.formatPriceAsString(quote.getTotal(),currency));
    } else {
      ((TableRow)view.findViewById(R.id.quote_tablerow_duration)).setVisibility(View.GONE);
      ((TableRow)view.findViewById(R.id.quote_tablerow_distance)).setVisibility(View.GONE);
      ((TableRow)view.findViewById(R.id.quote_tablerow_total)).setVisibility(View.GONE);
    }

    // Base fare
    ((TextView)view.findViewById(R.id.tv_quote_base_fare_label)).setText(getString(R.string.base_fare).concat(getString(R.string.symbol_colon)));
    ((TextView)view.findViewById(R.id.tv_quote_base_fare)).setText(TextUtils.formatPriceAsString(quote.getPricing().getBaseFare(), currency));

    // Rate per distance
    if (quote.getPricing().getRateDistance() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_per_distance)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_rate_per_distance_label)).setText(getString(R.string.rate_per_unit, getRateDistanceUnitName()).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_rate_per_distance)).setText(TextUtils.formatPriceAsString(quote.getPricing().getRateDistance(),currency));
    }

    // Rate per duration
    if (quote.getPricing().getRateDuration() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_per_duration)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_rate_per_duration_label)).setText(getString(R.string.rate_per_unit, getRateDurationText()).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_rate_per_duration)).setText(TextUtils.formatPriceAsString(quote.getPricing().getRateDuration(),currency));
    }

    // Rate per passenger
    if (quote.getPricing().getRatePerPassenger() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_per_passenger)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_rate_per_passenger_label)).setText(getString(R.string.rate_per_unit, getString(R.string.passenger)).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_rate_per_passenger)).setText(TextUtils.formatPriceAsString(quote.getPricing().getRatePerPassenger(),currency));
    }

    // Surcharge
    if (quote.getSurcharge() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_surcharge)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_surcharge_label)).setText(getString(R.string.surcharge).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_surcharge)).setText(TextUtils.formatPriceAsString(quote.getSurcharge(),currency));
    }

    // Visual separator for tax, tip and fee
    if (quote.getTax() > 0 || quote.getTip() > 0 || quote.getFee() > 0) {
      ((Space)view.findViewById(R.id.quote_space_tax_tip_fee)).setVisibility(View.VISIBLE);
    }

    // Tax
    if (quote.getTax() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_tax)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_tax_label)).setText(getString(R.string.tax).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_tax)).setText(TextUtils.formatPriceAsString(quote.getTax(),currency));
    }

    // Tip
    if (quote.getTip() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_tip)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_tip_label)).setText(getString(R.string.tip).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_tip)).setText(TextUtils.formatPriceAsString(quote.getTip(),currency));
    }

    // Fee
    if (quote.getFee() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_fee)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_fee_label)).setText(getString(R.string.fee).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_fee)).setText(TextUtils.formatPriceAsString(quote.getFee(),currency));
    }

    // Discount
    if (quote.getDiscount() > 0) {
      ((TableRow)view.findViewById(R.id.tr_quote_discount)).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.tv_quote_discount_label)).setText(getString(R.string.discount).concat(getString(R.string.symbol_colon)));
      ((TextView)view.findViewById(R.id.tv_quote_discount)).setText(getString(R.string.symbol_minus).concat(TextUtils.formatPriceAsString(quote.getDiscount(),currency)));
    }

    // Returned to onCreateDialog, which sets it as the dialog's content.
    return view;
  }

  /**
   * Names the unit in the per-duration rate label. Exactly 3600 gives the hour string; any other
   * precision becomes whole minutes by integer division, so 900 picks the plural for 15 and 90 the
   * plural for 1.
   */
  private String getRateDurationText() {
    int durationPrecision = quote.getPricing().getRateDurationPrecision();
    // Precision is in seconds; 3600 means one hour
    return durationPrecision == 3600?
                getString(R.string.hour) :
                getResources().getQuantityString(R.plurals.numMinutes, durationPrecision/60, durationPrecision/60);
  }

  /**
   * Used only for the per-distance rate label; the distance figure and its abbreviation in the
   * estimate rows come from UnitUtils instead.
   */
  private String getRateDistanceUnitName() {
    // Distance unit 1 is kilometers, anything else miles
    return quote.getPricing().getRateDistanceUnit() == Pricing.DISTANCEUNIT_KILOMETERS?
                getString(R.string.kilometer):
                getString(R.string.mile);
  }
}
