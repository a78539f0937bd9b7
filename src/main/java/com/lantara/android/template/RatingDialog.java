/*
 * Asks the rider for a star rating and an optional message, then passes both to a callback when
 * Submit is pressed. The callback is the target fragment, cast in onAttach, and it is reset to a
 * do-nothing callback in onDetach, so a submit after detaching goes nowhere. The ride id comes
 * from the arguments in onCreate. The rating value arrives through the bar's change listener, and
 * pressing Submit before any change shows a warning dialog instead of calling back.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lantara.android.shared.util.BundleUtils;

public class RatingDialog extends DialogFragment implements RatingBar.OnRatingBarChangeListener {

  /**
   * Starts as the no-op instance, so submitRating always has a target before onAttach assigns the
   * real one.
   */
  private Callback callback = noOpCallback;
  private String rideId;
  private int rating;
  private EditText messageField;
  /**
   * Set by the first rating change and never cleared, so Submit calls back only after the bar has
   * changed at least once.
   */
  private boolean ratingChosen = false;

  public static RatingDialog newInstance(String rideId) {
    RatingDialog dialog = new RatingDialog();
    Bundle args = new Bundle();
    args.putString(BundleUtils.EXTRA_RIDE_ID, rideId);
    dialog.setArguments(args);
    return dialog;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The target fragment must implement Callback; any other type fails the cast and is rethrown
      // with a message.
      callback = (Callback) getTargetFragment();
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement Callbacks");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rideId = getArguments().getString(BundleUtils.EXTRA_RIDE_ID);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rate_driver, null);
    messageField = (EditText) view.findViewById(R.id.et_rate_driver_message_value);
    RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rb_rate_driver_rating_value);
    ratingBar.setOnRatingBarChangeListener(this);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getString(R.string.rate_your_driver));
    builder.setCancelable(true);
    builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Without a chosen rating a separate warning dialog is shown; the rating dialog itself
        // still closes after the click, as positive buttons do.
        if (ratingChosen) {
          submitRating();
        } else {
          new AlertDialog.Builder(getActivity())
              .setTitle(getString(R.string.invalid_rating_title))
              .setMessage(getString(R.string.invalid_rating_text))
              .setPositiveButton(android.R.string.ok, null)
              .show();
        }
      }
    });

    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });

    AlertDialog dialog = builder.create();
    // The view is set after create with zero spacing on every side, so no extra padding surrounds
    // the layout.
    dialog.setView(view, 0, 0, 0, 0);

    return dialog;
  }

  private void submitRating() {
    String message = messageField.getText().toString();
    // rating holds half-star units from onRatingChanged; message is whatever was typed and may be
    // empty.
    callback.onSubmit(rating, message);
  }

  @Override
  public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
    ratingChosen = true;
    // Doubling and then rounding stores half-star steps as integers: 3.5 stars gives 7 and 4 gives
    // 8. fromUser is ignored, so a change made in code also counts as chosen.
    this.rating = Math.round(rating * 2);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    callback = noOpCallback;
  }

  public interface Callback {
    void onSubmit(int rating, String message);
  }

  private static Callback noOpCallback = new Callback() {
    @Override
    public void onSubmit(int rating, String message) {
    }
  };
}
