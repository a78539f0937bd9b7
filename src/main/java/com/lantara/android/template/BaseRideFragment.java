/*
 * Loads the stored ride when created. On doRefreshRide it fetches the latest copy from the server,
 * saves it back through RideUtils and reports it both to the hosting activity and to the subclass.
 * The host activity must implement Callback. Subclasses implement onRideLoaded and
 * onRideLoadFailed to react to each outcome.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;

/**
 * Base of the fragments that show a booked ride: holds the stored ride and refreshes it from the server.
 */
public abstract class BaseRideFragment extends Fragment {

    public interface Callback {
        void onRideComplete();

        void onRideRefreshed(RiderRide ride);
    }

    protected RiderRide mRide;
    protected Callback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity doesn't implement Callback.
        mCallback = (Callback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRide = RideUtils.getRide(getActivity());
    }

    abstract void onRideLoaded();

    abstract void onRideLoadFailed();

    void doRefreshRide(final boolean showProgress) {
        // With no stored ride or a detached fragment there is nothing to refresh, and no dialog is
        // built.
        if (mRide == null || getActivity() == null) {
            return;
        }
        final Context context = getActivity();
        // The dialog is built even for silent refreshes, so validateSession and both listeners can
        // dismiss it the same way.
        final ProgressDialog progressDialog = DialogUtils.BuildProgressDialog(context);
        if (showProgress) {
            progressDialog.show();
        }
        // Without a token the callback never runs and the dialog is only closed, so neither
        // onRideLoaded nor onRideLoadFailed is called.
        SessionUtils.validateSession(context, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                Request request = RequestHelper.getInstance(context).BuildGetRiderRideRequest(SessionUtils.getAccessToken(context), mRide.getId(), new Response.Listener<RiderRide>() {
                    @Override
                    public void onResponse(RiderRide ride) {
                        progressDialog.dismiss();
                        // A null body or a detached fragment drops the result, leaving both mRide
                        // and the stored ride unchanged.
                        if (ride != null && getActivity() != null) {
                            mRide = ride;
                            RideUtils.setRide(context, ride);
                            mCallback.onRideRefreshed(ride);
                            onRideLoaded();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Errors are shown to the user only for refreshes that displayed progress,
                        // while onRideLoadFailed is called in every case, even when the fragment
                        // is detached.
                        if (showProgress && getActivity() != null) {
                            ErrorHelper.handleError(context, error);
                        }
                        onRideLoadFailed();
                    }
                });
                // Tagging the request with the fragment lets its pending refresh be cancelled
                // through the queue's cancelAll.
                request.setTag(BaseRideFragment.this);
                VolleyHelper.getInstance(context).addToRequestQueue(request);
            }
        });
    }
}
