/*
 * Shows a ride that is waiting for a driver: when it is due, where it goes from and to, and a
 * status image, with a menu action to cancel it. The ride is mRide from the base fragment;
 * updateViews runs once the view exists and again from onRideLoaded whenever the base fragment
 * reports a fresh ride. Cancelling goes through a confirmation dialog, session validation and a
 * cancel request, and success hands control back through mCallback.onRideComplete.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;

import java.util.Calendar;
import java.util.Date;

public class RideWaitingFragment extends BaseRideFragment {

    private ProgressDialog progressDialog;

    private TextView whenText;
    private TextView waitText;
    private ImageView statusImage;
    private TextView fromText;
    private TextView toText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, which adds the cancel item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ride_waiting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        whenText = (TextView) view.findViewById(R.id.tv_ride_waiting_when);
        waitText = (TextView) view.findViewById(R.id.tv_ride_waiting_wait_text);
        statusImage = (ImageView) view.findViewById(R.id.iv_ride_waiting_status);
        fromText = (TextView) view.findViewById(R.id.tv_ride_waiting_from_value);
        toText = (TextView) view.findViewById(R.id.tv_ride_waiting_to_value);

        // Fills the views at once in case mRide was already loaded before the view existed.
        updateViews();
    }

    @Override
    void onRideLoaded() {
        // The ride can load while the fragment is detached; updateViews uses the activity for
        // strings and formatting, so it is skipped then.
        if (getActivity() != null) {
            updateViews();
        }
    }

    @Override
    void onRideLoadFailed() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ride_waiting_cancel) {
            confirmCancelRide();
        }

        // The event still reaches the superclass after the cancel item is handled.
        return super.onOptionsItemSelected(item);
    }

    private void confirmCancelRide() {
        // The dialog opens only while the fragment is attached and resumed.
        if (getActivity() != null && isResumed()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.cancel_ride).concat(getString(R.string.symbol_question)))
                    .setMessage(getString(R.string.cancel_inactive_ride_message))
                    .setPositiveButton(getString(R.string.cancel_ride), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelRide();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void cancelRide() {
        if (getActivity() != null) {
            // Shown before session validation so progress covers the whole sequence; the response
            // callbacks dismiss it.
            progressDialog = DialogUtils.BuildProgressDialog(getActivity());
            progressDialog.show();

            SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() != null) {
                        VolleyHelper.getInstance(getActivity()).addToRequestQueue(RequestHelper.getInstance(getActivity()).BuildRiderCancelRideRequest(SessionUtils.getAccessToken(getActivity()), mRide.getId(), new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                // The response can arrive after the fragment has detached; in that
                                // case neither the dialog nor the host callback is touched.
                                if (getActivity() != null) {
                                    progressDialog.dismiss();
                                    // The host activity decides what follows a cancelled ride
                                    // through mCallback.
                                    mCallback.onRideComplete();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (getActivity() != null) {
                                    progressDialog.dismiss();

                                    ErrorHelper.handleError(getActivity(), error, null);
                                }
                            }
                        }));
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_ride_waiting, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    void updateViews() {
        if (mRide != null) {
            Calendar calendar = Calendar.getInstance();
            if (mRide.getScheduledTime() != null) {
                // The scheduled time is shifted by the ride's start-time offset, given in minutes
                // and converted to milliseconds, before it is compared with the current time.
                Date scheduledTime = DateTimeUtils.convertDate(mRide.getScheduledTime(), DateTimeUtils.minutesToMilliseconds(mRide.getStartTimeUTCOffset()));

                // A scheduled time later than now shows the formatted date, time and time zone
                // with a checkmark; now or earlier counts as an immediate ride.
                if (scheduledTime.getTime() > calendar.getTimeInMillis()
                        && getActivity() != null) {
                    // Ride in the future
                    String rideTimeString = String.format("%s %s (%s)", DateTimeUtils.formatDate(getActivity(), scheduledTime), DateTimeUtils.formatTime(getActivity(), scheduledTime), mRide.getStartTimeZone());
                    // Each text is set only when it differs, because updateViews runs again on
                    // every ride load and identical text need not be reset.
                    if (!whenText.getText().toString().contentEquals(rideTimeString)) {
                        // Set ride time text
                        whenText.setText(rideTimeString);
                    }

                    // Set waiting text
                    String waitingString = String.format("%s %s %s", getString(R.string.ride_waiting_text_start), getString(R.string.app_name), getString(R.string.ride_waiting_text_end));
                    if (!waitText.getText().toString().contentEquals(waitingString)) {
                        waitText.setText(waitingString);
                    }

                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_checkmark));
                    statusImage.setBackgroundResource(R.drawable.border_circle);
                } else {
                    // Ride is now
                    if (!whenText.getText().toString().contentEquals(getString(R.string.now))) {
                        whenText.setText(getString(R.string.now));
                    }
                    if (!waitText.getText().toString().contentEquals(getString(R.string.contacting_drivers))) {
                        waitText.setText(getString(R.string.contacting_drivers));
                    }

                    // Set default status drawable
                    statusImage.setImageDrawable(getResources().getDrawable(R.drawable.circle));

                    // The scale-up animation restarts on each call that takes this branch, that
                    // is, on every reload while the ride is immediate.
                    Animation scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
                    statusImage.startAnimation(scaleUp);
                }
            }

            // From
            if (mRide.getFrom() != null) {
                fromText.setText(mRide.getFrom());
            }

            // To
            if (mRide.getTo() != null) {
                // An empty destination shows the not-available string; a null one leaves the field
                // as it was.
                toText.setText(mRide.getTo().length() > 0 ? mRide.getTo() : getString(R.string.na));
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley's cancelAll matches requests by their tag, here this fragment object: the ride refreshes of
        // BaseRideFragment. The cancel request stays untagged, so that its answer still closes its progress dialog.
        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
