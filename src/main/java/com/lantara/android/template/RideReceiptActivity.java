/*
 * Shows the HTML receipt of one finished ride and lets the rider email it again or mark that
 * ride's driver as preferred or rejected. The ride arrives as JSON in the launching intent.
 * onPostCreate then starts two independent requests, one for the receipt HTML and one for the
 * rider's metadata, each only after the session is validated. The metadata decides whether the
 * preference buttons stay visible: they are hidden once the driver already appears in either list.
 * A button tap goes through a confirmation dialog; doUpdateUserMetadata then sends the updated
 * list and stores the metadata the server returns.
 */
package com.lantara.android.template;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener, so the prefer and reject layouts share one onClick that
 * tells them apart by view id.
 */
public class RideReceiptActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used by both the preference update and the receipt resend; each call builds a new dialog and
     * overwrites this field, so the callbacks dismiss whichever dialog was built last.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the prefer and reject buttons; updatePreferencesVisibility and
     * hidePreferencesContainer control whether it shows.
     */
    private LinearLayout preferencesContainer;
    private LinearLayout preferButton;
    private LinearLayout rejectButton;

    private WebView receiptView;
    private ContentLoadingProgressBar progressBar;

    /**
     * Keys passed from onClick through confirmPreferenceUpdate and matched by the switch in
     * buildUpdateParams; they pick which list to send and are never sent themselves.
     */
    public static final String DRIVER_PREFERENCE_PREFERRED =  "driver_preference_preferred";
    public static final String DRIVER_PREFERENCE_REJECTED = "driver_preference_rejected";

    /**
     * Set once in onCreate from the intent, then read for its id and its accepted driver.
     */
    private RiderRide ride;
    /**
     * Stays null until the metadata request succeeds; while it is null, buildUpdateParams returns
     * null and a preference update does nothing.
     */
    private UserMetadata userMetadata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_receipt);

        // Get ride from intent
        if (getIntent() != null) {
            // The extra holds the ride serialized as JSON; Gson returns null for a null string,
            // and the check below then finishes the activity.
            String rideJson = getIntent().getStringExtra(BundleUtils.EXTRA_RIDE);
            ride = new Gson().fromJson(rideJson, RiderRide.class);
        }

        // Make sure ride exists, if not return to main activity
        if (ride == null) {
            // Returning here skips the view lookups, since nothing else on this screen works
            // without a ride.
            finish();
            return;
        }

        receiptView = (WebView) findViewById(R.id.wv_ride_receipt);
        // Script is enabled for the receipt HTML that showReceipt loads into this view.
        receiptView.getSettings().setJavaScriptEnabled(true);

        preferencesContainer = (LinearLayout) findViewById(R.id.dr_ride_receipt_preferences_container);
        preferButton = (LinearLayout) findViewById(R.id.dr_ride_receipt_prefer);
        rejectButton = (LinearLayout) findViewById(R.id.dr_ride_receipt_reject);
        preferButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);

        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setToolbarBack();

        // Stays visible until the receipt request ends in success or error; the metadata request
        // never hides it.
        progressBar.show();

        // The two loads are independent and can finish in either order; each callback touches only
        // its own views.
        loadReceipt();
        loadUserMetadata();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ride_receipt, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Send ride receipt
        if (id == R.id.action_ride_receipt_send) {
            showEmailReceiptDialog();
        }

        // The send item is handled above, but the event still goes to the superclass, as every
        // other item does.
        return super.onOptionsItemSelected(item);
    }

    private void loadUserMetadata() {
        // The request is built inside the callback, so SessionUtils.getAccessToken is read only
        // after the session check has passed.
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Validation and the request are asynchronous, so every later step checks
                // isFinishing before touching the activity. The request is tagged with this
                // activity so the cancelAll in onDestroy drops it if it is still pending.
                if (!isFinishing()) {
                    VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(RequestHelper.getInstance(RideReceiptActivity.this).BuildGetUserMetadataRequest(SessionUtils.getAccessToken(RideReceiptActivity.this), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // The raw listener receives an Object; the metadata request's response
                            // is cast to UserMetadata here.
                            onMetadataLoaded((UserMetadata) response);
                        }

                        public void onMetadataLoaded(UserMetadata userMetadata) {
                            if (!isFinishing()) {
                                RideReceiptActivity.this.userMetadata = userMetadata;

                                updatePreferencesVisibility();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                            }
                        }
                    }).setTag(RideReceiptActivity.this));
                }
            }
        });
    }

    /**
     * Visibility changes only when the ride has an accepted driver and the metadata has loaded;
     * otherwise the container keeps its layout default.
     */
    private void updatePreferencesVisibility() {
        // Get driver id
        if (ride != null && ride.getAcceptedDriver() != null && ride.getAcceptedDriver().getDriver() != null && userMetadata != null) {
            // This id is what containsDriver compares with each User id in the metadata lists.
            String driverId = ride.getAcceptedDriver().getDriver().getDriver();

            // Example: if the preferred list holds a User whose id equals driverId,
            // isDriverInPreferences returns true and the container becomes GONE, so the buttons
            // are only offered for a driver in neither list.
            preferencesContainer.setVisibility(isDriverInPreferences(driverId) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * A null id, or a null list, counts as not found. The method reads userMetadata without a null
     * check; updatePreferencesVisibility checks it before calling.
     */
    private boolean isDriverInPreferences(String id) {
        if (id == null) {
            return false;
        }

        // Check preferred drivers
        if (userMetadata.getPreferredDrivers() != null
                && containsDriver(userMetadata.getPreferredDrivers(), id)) {
            return true;
        } else if (userMetadata.getRejectedDrivers() != null
                && containsDriver(userMetadata.getRejectedDrivers(), id)) {
            // Check rejected drivers
            return true;
        } else {
            // Not in either list
            return false;
        }
    }

    public void doUpdateUserMetadata(String driverId, String preference) {
        // buildUpdateParams returns null before metadata has loaded, and leaves both lists null
        // for a preference matching neither constant; either case ends here with no dialog and no
        // request.
        final UserMetadata.UserMetadataUpdateParams params = buildUpdateParams(driverId, preference);

        // Validate params exist
        if (params == null || (params.preferredDrivers == null && params.rejectedDrivers == null)) {
            return;
        }

        // The dialog is built only after the params pass the check, so an early return never
        // leaves one open.
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();

        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (!isFinishing()) {
                    VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(RequestHelper.getInstance(RideReceiptActivity.this).BuildUpdateUserMetadataRequest(SessionUtils.getAccessToken(RideReceiptActivity.this), params, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            onMetadataUpdated((UserMetadata) response);
                        }

                        public void onMetadataUpdated(UserMetadata userMetadata) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();

                                // Keeping the server's copy makes later isDriverInPreferences
                                // checks match what was saved.
                                RideReceiptActivity.this.userMetadata = userMetadata;

                                // The container is hidden whichever list the driver joined,
                                // because the driver is now in one of them.
                                hidePreferencesContainer();
                                Toast.makeText(RideReceiptActivity.this, getString(R.string.driver_preference_updated), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();

                                ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                            }
                        }
                    }).setTag(RideReceiptActivity.this));
                }
            }
        });
    }

    private void hidePreferencesContainer() {
        // The container slides down by its own full height, e.g. 120 px tall gives translationY
        // 120, and the end listener then sets GONE so the layout reclaims the space.
        int translationY = preferencesContainer.getHeight();
        preferencesContainer.animate()
                .translationY(translationY)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        preferencesContainer.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Fills only the list for the chosen preference; the other list stays null in the request
     * body.
     */
    private UserMetadata.UserMetadataUpdateParams buildUpdateParams(String driver, String preference) {
        if (userMetadata == null) {
            return null;
        }

        UserMetadata.UserMetadataUpdateParams params = new UserMetadata.UserMetadataUpdateParams();
        User user = new User();
        // The driver is wrapped in a User with only its id set, the same field containsDriver
        // compares.
        user.setId(driver);

        switch (preference) {
            case DRIVER_PREFERENCE_PREFERRED:
                // When metadata already has a list, the list the getter returns is reused and the
                // driver appended, so the request carries the existing entries plus this one;
                // otherwise it starts empty. Example: preferred [A], preferring B sends [A, B].
                params.preferredDrivers = userMetadata.getPreferredDrivers() == null
                        ? new ArrayList<User>()
                        : userMetadata.getPreferredDrivers();

                params.preferredDrivers.add(user);
                break;
            case DRIVER_PREFERENCE_REJECTED:
                params.rejectedDrivers = userMetadata.getRejectedDrivers() == null
                        ? new ArrayList<User>()
                        : userMetadata.getRejectedDrivers();

                params.rejectedDrivers.add(user);
                break;
        }

        return params;
    }

    private void showEmailReceiptDialog() {
        if (!isFinishing()) {
            // Confirming calls resendReceipt; the negative button only closes the dialog.
            new AlertDialog.Builder(RideReceiptActivity.this)
                    .setTitle(getString(R.string.email_receipt_title))
                    .setMessage(getString(R.string.email_receipt_message))
                    .setPositiveButton(getString(R.string.email_receipt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resendReceipt();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Asks the server to email this ride's receipt again; success only shows a toast, since
     * nothing on screen changes.
     */
    private void resendReceipt() {
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();

        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (!isFinishing()) {
                    // ride is non-null here, because onCreate finishes the activity without one.
                    VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(RequestHelper.getInstance(RideReceiptActivity.this).BuildResendRideReceiptRequest(SessionUtils.getAccessToken(RideReceiptActivity.this), ride.getId(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();

                                Toast.makeText(RideReceiptActivity.this, getString(R.string.receipt_sent), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();

                                ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                            }
                        }
                    }).setTag(RideReceiptActivity.this));
                }
            }
        });
    }

    private void loadReceipt() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (!isFinishing()) {
                    VolleyHelper.getInstance(RideReceiptActivity.this).addToRequestQueue(RequestHelper.getInstance(RideReceiptActivity.this).BuildGetRideReceiptRequest(SessionUtils.getAccessToken(RideReceiptActivity.this), ride.getId(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            // The receipt response is cast to a String holding the HTML that
                            // showReceipt renders.
                            onReceiptLoaded((String) response);
                        }

                        public void onReceiptLoaded(String receipt) {
                            if (!isFinishing()) {
                                progressBar.hide();

                                showReceipt(receipt);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isFinishing()) {
                                progressBar.hide();

                                ErrorHelper.handleError(RideReceiptActivity.this, error, null);
                            }
                        }
                    }).setTag(RideReceiptActivity.this));
                }
            }
        });
    }

    private void showReceipt(String receipt) {
        // The markup is loaded directly as UTF-8 HTML with no base URL and no history URL.
        receiptView.loadDataWithBaseURL(null, receipt, "text/html", "utf-8", null);
    }

    @Override
    public void onClick(View v) {
        // Only the two layouts registered in onCreate use this listener; any other id is ignored.
        int id = v.getId();
        if (id == R.id.dr_ride_receipt_prefer) {
            confirmPreferenceUpdate(getString(R.string.set_driver_preference_preferred_message), DRIVER_PREFERENCE_PREFERRED);
        } else if (id == R.id.dr_ride_receipt_reject) {
            confirmPreferenceUpdate(getString(R.string.set_driver_preference_rejected_message), DRIVER_PREFERENCE_REJECTED);
        }
    }

    /**
     * preference is final so the dialog's click listener can pass it on to doUpdateUserMetadata.
     */
    private void confirmPreferenceUpdate(String message, final String preference) {
        if (!isFinishing()) {
            new AlertDialog.Builder(RideReceiptActivity.this)
                    .setTitle(getString(R.string.set_driver_preference).concat(getString(R.string.symbol_question)))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.set_preference), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The driver id is read from the ride at the moment the rider confirms
                            // and sent with the chosen preference.
                            doUpdateUserMetadata(ride.getAcceptedDriver().getDriver().getDriver(), preference);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Linear scan calling equals on driverId, so driverId must be non-null, which
     * isDriverInPreferences ensures by returning early on null; a User with a null id simply never
     * matches.
     */
    private boolean containsDriver(List<User> userList, String driverId) {
        for (User user : userList) {
            if (driverId.equals(user.getId())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every pending request tagged with this activity, which covers all four requests
        // built here, so their listeners are not delivered after the screen is destroyed. None is
        // sent again on return, so they are kept while the screen is only stopped.
        if(VolleyHelper.getInstance(this).getRequestQueue() != null){
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
