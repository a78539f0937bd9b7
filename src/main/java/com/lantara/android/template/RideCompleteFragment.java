/*
 * Fragment that shows the receipt of a finished ride: it fills the price rows, the tip card, the
 * driver photo and the rating prompt from mRide, which BaseRideFragment loads and then reports
 * through onRideLoaded. Taps open a charges breakdown, a tip dialog or a rating dialog. The tip
 * and rating paths post Volley requests once SessionUtils has validated the session, then refresh
 * the ride so updateViews redraws. A low or high rating goes on to fetch user metadata and, if the
 * driver is not yet listed, offers to mark them rejected or preferred. The single progressDialog
 * field is replaced for each request and dismissed by whichever callback ends that chain.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.AcceptedDriver;
import com.lantara.android.sdk.model.DriveSession;
import com.lantara.android.sdk.model.Rating;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.adapter.LineItemAdapter;
import com.lantara.android.shared.model.LineItem;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.android.shared.util.ViewUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.utils.RatingUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The RideCompleteFragment shows the charges, tip and driver rating UI for a completed
 * {@link #mRide}.
 */
public class RideCompleteFragment extends BaseRideFragment implements View.OnClickListener, RatingDialog.Callback {
    private CircleImageView profileImage;
    private TextView rateText, tipText, subtotalText, taxFeesText, discountText, totalText;
    private ImageView editTipIcon;
    private CardView tipCard;
    private TableRow discountRow;
    private RatingBar ratingBar;
    /**
     * Resolved once in onCreate and reused as the tip card foreground while the tip can still be
     * edited; updateViews clears the foreground once payment is complete.
     */
    private Drawable selectableBackground;
    /**
     * Pixel value of 4dp, computed in onCreate; for example, at a display density of 2.0 this is
     * 8px. It is restored on the tip card whenever the payment is not complete.
     */
    private float tipCardElevation;
    /**
     * Replaced by each of submitTip, submitRating and updatePreferences. fetchUserMetadata reuses
     * the one submitRating left showing, so callbacks dismiss whichever dialog was assigned last.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until a metadata response passes isDriverEligible. preferenceDialogListener reads it,
     * so it has to be set before the preference dialog can be confirmed.
     */
    private UserMetadata userMetadata;
    /**
     * Starts empty and so matches neither preference constant; showPreferenceDialog sets it before
     * any dialog that uses preferenceDialogListener appears.
     */
    private String pendingPreference = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are computed once per fragment instance here, while updateViews may run on
        // every ride refresh.
        selectableBackground = loadSelectableBackground();
        tipCardElevation = ViewUtils.convertDpToPx(getResources().getDisplayMetrics(), 4);
    }

    private Drawable loadSelectableBackground() {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        // Looks up the drawable resource that the activity theme assigns to
        // selectableItemBackground; getResourceId falls back to 0 when the attribute is not set.
        TypedArray selectableBackgroundAttribute = getActivity().obtainStyledAttributes(attrs);
        int backgroundResource = selectableBackgroundAttribute.getResourceId(0, 0);
        // The TypedArray has to be recycled after reading. The resource id is copied into a local
        // first, so recycling does not lose it.
        selectableBackgroundAttribute.recycle();

        return ContextCompat.getDrawable(getActivity(), backgroundResource);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves it to the fragment manager to add the view to
        // container.
        return inflater.inflate(R.layout.fragment_ride_confirmed_complete, container, false);
    }

    private void showRatingDialog() {
        if (getActivity() != null) {
            // The dialog is built for this ride's id, and setTargetFragment gives it this fragment
            // as its target, which implements RatingDialog.Callback and receives onSubmit.
            RatingDialog dialog = RatingDialog.newInstance(mRide.getId());
            dialog.setTargetFragment(this, getId());
            dialog.show(getActivity().getSupportFragmentManager(), RatingDialog.class.getSimpleName());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        profileImage = (CircleImageView) view.findViewById(R.id.iv_ride_confirmed_profile);

        subtotalText = (TextView) view.findViewById(R.id.subtotal);
        tipText = (TextView) view.findViewById(R.id.tv_ride_confirmed_complete_tip);
        rateText = (TextView) view.findViewById(R.id.tv_ride_confirmed_complete_rate);
        taxFeesText = (TextView) view.findViewById(R.id.tax_fees_surcharges);
        discountText = (TextView) view.findViewById(R.id.discount);
        totalText = (TextView) view.findViewById(R.id.total);
        discountRow = (TableRow) view.findViewById(R.id.discount_container);

        ratingBar = (RatingBar) view.findViewById(R.id.rb_ride_confirmed_complete);
        // Returning true for every event consumes all touches, so the stars never move from a
        // drag. The bar acts as a button whose pressed state follows down, up and cancel, and only
        // a finished tap (ACTION_UP) tracks analytics and opens the rating dialog. updateViews
        // removes this listener once the ride is rated.
        ratingBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_rate_driver_button_clicked));
                    showRatingDialog();
                    view.setPressed(false);
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setPressed(true);
                }

                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.setPressed(false);
                }

                return true;
            }
        });

        TableRow chargesTableRow = (TableRow) view.findViewById(R.id.ride_confirmed_complete_tablerow_charges);
        chargesTableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The breakdown is built only when the ride has a transaction and pricing, and no
                // dialog opens when there is no surcharge, waiting, toll, fee or tax item to list.
                if (mRide != null && mRide.getTransaction() != null && mRide.getPricing() != null) {
                    List<LineItem> lineItems = buildLineItems(mRide.getTransaction(), mRide.getPricing().getCurrency());
                    if (!lineItems.isEmpty()) {
                        showChargesDialog(lineItems);
                    }
                }
            }
        });

        editTipIcon = (ImageView) view.findViewById(R.id.imageview_ride_confirmed_complete_edit_tip);

        tipCard = (CardView) view.findViewById(R.id.cv_ride_confirmed_complete_tip);
        tipCard.setOnClickListener(this);

        Button completeButton = (Button) view.findViewById(R.id.b_ride_confirmed_complete);
        completeButton.setOnClickListener(this);

        // Fills the views at once in case mRide was already loaded before the view existed;
        // onRideLoaded repeats this when a load finishes later.
        updateViews();
    }

    /**
     * Builds the rows of the charges dialog in a fixed order: each listed surcharge under its own
     * description, then waiting, tolls, fees and tax. For example, one surcharge of 300 with tolls
     * 150 and tax 0 gives two rows. A null transaction gives an empty list. Every amount is
     * formatted with the ride's currency.
     */
    private List<LineItem> buildLineItems(Transaction transaction, String currency) {
        List<LineItem> lineItems = new ArrayList<>();

        if (transaction != null) {
            // Add listed surcharges
            if (transaction.getSurcharges() != null && !transaction.getSurcharges().isEmpty()) {
                // Listed surcharges are added whatever their amount, while waiting, tolls, fees
                // and tax below are added only when above zero.
                for (Surcharge surcharge : transaction.getSurcharges()) {
                    lineItems.add(LineItem.create(surcharge.getDescription(), TextUtils.formatPriceAsString(surcharge.getAmount(), currency)));
                }
            }

            // Add waiting, tolls, fees, and tax
            if (transaction.getWaiting() > 0) {
                lineItems.add(LineItem.create(getString(R.string.waiting_time), TextUtils.formatPriceAsString(transaction.getWaiting(), currency)));
            }
            if (transaction.getTolls() > 0) {
                lineItems.add(LineItem.create(getString(R.string.tolls), TextUtils.formatPriceAsString(transaction.getTolls(), currency)));
            }
            if (transaction.getFee() > 0) {
                lineItems.add(LineItem.create(getString(R.string.fees), TextUtils.formatPriceAsString(transaction.getFee(), currency)));
            }
            if (transaction.getTax() > 0) {
                lineItems.add(LineItem.create(getString(R.string.tax), TextUtils.formatPriceAsString(transaction.getTax(), currency)));
            }
        }

        return lineItems;
    }

    private void showChargesDialog(List<LineItem> lineItems) {
        // A null click listener on the adapter makes the rows display-only.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.other_charges))
                .setAdapter(new LineItemAdapter(getActivity(), lineItems), null)
                .show();
    }

    /**
     * Redraws from the newly loaded mRide.
     */
    @Override
    void onRideLoaded() {
        updateViews();
    }

    /**
     * A failed load leaves the views as they were.
     */
    @Override
    void onRideLoadFailed() {}

    /**
     * Redraws the receipt from mRide in three independent parts. The money rows are drawn only
     * when transaction, pricing and currency are all present. The driver photo and name are drawn
     * when an accepted driver with a DriveSession is attached. The rating state is drawn when the
     * rider has rated. A null mRide changes nothing.
     */
    void updateViews() {
        if (mRide != null) {
            if (mRide.getTransaction() != null && mRide.getPricing() != null && mRide.getPricing().getCurrency() != null) {
                String currency = mRide.getPricing().getCurrency();
                Transaction transaction = mRide.getTransaction();

                // Update the ride details numbers only if they are different
                String subtotalString = TextUtils.formatPriceAsString(transaction.getSubtotal(), currency);
                if (!subtotalText.getText().toString().contentEquals(subtotalString)) {
                    subtotalText.setText(subtotalString);
                }

                // The taxes-and-fees row shows one sum from sumCharges, while the charges dialog
                // itemizes the same kinds of amounts.
                String surchargeString = TextUtils.formatPriceAsString(sumCharges(mRide.getTransaction()), currency);
                if (!taxFeesText.getText().toString().contentEquals(surchargeString)) {
                    taxFeesText.setText(surchargeString);
                }

                // The discount row is hidden for a zero or negative discount, so a ride without
                // one shows no empty row.
                if (transaction.getDiscount() > 0) {
                    discountRow.setVisibility(View.VISIBLE);
                    String discountString = TextUtils.formatPriceAsString(transaction.getDiscount(), currency);
                    if (!discountText.getText().toString().contentEquals(discountString)) {
                        discountText.setText(discountString);
                    }
                } else {
                    discountRow.setVisibility(View.GONE);
                }

                // Update tip section
                if (transaction.getTip() > 0) {
                    // Has tip
                    String tipString = getString(R.string.tip).concat(getString(R.string.symbol_colon)) + " " +
                            TextUtils.formatPriceAsString(transaction.getTip(), currency);
                    // The tip label reads as the tip word, a colon, a space and the formatted
                    // amount. With no tip it says that no tip was added once payment is complete,
                    // or invites adding one before that.
                    if (!tipText.getText().toString().contentEquals(tipString)) {
                        tipText.setText(tipString);
                    }
                } else {
                    // No tip
                    tipText.setText(transaction.getStatus() == Transaction.PaymentStatus.Complete.getValue() ? getString(R.string.no_tip_added) : getString(R.string.add_tip));
                }

                // Manage tip card elevation/editability based on whether the payment is complete
                if (transaction.getStatus() == Transaction.PaymentStatus.Complete.getValue()) {
                    // Turn elevation/foreground/editability off (tip has been finalized)
                    tipCard.setCardElevation(0);
                    // Removing elevation, foreground and the edit icon only changes the look;
                    // onClick still receives taps and answers them with the charged error through
                    // isRideCharged.
                    tipCard.setForeground(null);
                    editTipIcon.setVisibility(View.GONE);
                } else {
                    // Turn elevation/foreground/editability on
                    tipCard.setCardElevation(tipCardElevation);
                    // The same selectableBackground instance is reused on every redraw.
                    tipCard.setForeground(selectableBackground);
                    editTipIcon.setVisibility(View.VISIBLE);
                }

                // The total row shows the transaction's amount as given, not a sum computed here.
                String totalString = TextUtils.formatPriceAsString(transaction.getAmount(), currency);
                if (!totalText.getText().toString().contentEquals(totalString)) {
                    totalText.setText(totalString);
                }
            }

            if (mRide.getAcceptedDriver() != null) {
                AcceptedDriver acceptedDriver = mRide.getAcceptedDriver();

                if (acceptedDriver.getDriver() != null) {
                    DriveSession driverInfo = acceptedDriver.getDriver();

                    // Update driver image if available
                    if (!android.text.TextUtils.isEmpty(driverInfo.getPhoto())) {
                        // Picasso shows ic_profile_big while loading and on failure. With no photo
                        // URL, the current image is left unchanged.
                        Picasso.with(getActivity()).load(driverInfo.getPhoto()).placeholder(R.drawable.ic_profile_big).error(R.drawable.ic_profile_big).into(profileImage);
                    }

                    // Add first name to the rating prompt
                    if (driverInfo.getFirstName() != null) {
                        // The driver's first name fills the placeholder of the rating prompt
                        // string.
                        rateText.setText(getString(R.string.rate_your_experience_with, driverInfo.getFirstName()));
                    } else {
                        rateText.setText(getString(R.string.rate_your_experience));
                    }
                }
            }

            if (mRide.isRatedByRider()) {
                // RatingUtils keeps the score per ride id and is written in submitRating's
                // response handler. -1 is treated as no stored score and hides the bar. A stored 7
                // shows as 3.5 stars.
                int rating = RatingUtils.getRating(mRide.getId());

                if (rating == -1) {
                    ratingBar.setVisibility(View.GONE);
                } else {
                    // Show the stored rating
                    ratingBar.setVisibility(View.VISIBLE);
                    // Divide by 2 to coerce into 0-5 range used by ratingBar
                    ratingBar.setRating(rating / 2f);
                }

                // Remove the onTouchListener so it cannot be interacted with to prompt another rating.
                ratingBar.setOnTouchListener(null);

                // Set last so it overrides the driver-name prompt written above.
                rateText.setText(getString(R.string.driver_rated));
            }
        }
    }

    /**
     * Adds the transaction's overall surcharge to waiting, tolls, fee and tax, without discount or
     * tip. For example, 200 + 0 + 150 + 100 + 80 gives 530.
     */
    private int sumCharges(Transaction transaction) {
        return transaction.getSurcharge() + transaction.getWaiting() + transaction.getTolls() + transaction.getFee() + transaction.getTax();
    }

    @Override
    public void onClick(View view) {
        // The fragment itself listens for clicks on the tip card and the complete button, so the
        // view id picks the action.
        int viewId = view.getId();
        if (viewId == R.id.cv_ride_confirmed_complete_tip) {
            AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_add_tip_button_clicked));

            // Once payment is complete the tip can no longer change, so the tap shows a toast
            // instead of the tip dialog.
            if (isRideCharged()) {
                showTipRideChargedError();
            } else {
                showTipDialog();
            }
        } else if (viewId == R.id.b_ride_confirmed_complete) {
            confirmCompletion(false);
        }
    }

    private void showTipRideChargedError() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.error_tip_ride_charged), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isRideCharged() {
        // True only when mRide, its transaction and a Complete payment status are all present; a
        // missing transaction counts as not charged.
        return mRide != null && mRide.getTransaction() != null && mRide.getTransaction().getStatus() == Transaction.PaymentStatus.Complete.getValue();
    }

    private void showTipDialog() {
        // Opens nothing unless the ride has a transaction, pricing and a currency; the dialog
        // starts from the subtotal and the current tip.
        if (getActivity() != null && mRide != null && mRide.getTransaction() != null && mRide.getPricing() != null && mRide.getPricing().getCurrency() != null) {
            Transaction transaction = mRide.getTransaction();
            String currency = mRide.getPricing().getCurrency();
            TipDialog tipDialog = TipDialog.newInstance(transaction.getSubtotal(), transaction.getTip(), currency);
            tipDialog.show(getActivity().getSupportFragmentManager(), "tipDialog");
        }
    }

    // region Completion logic

    private void confirmCompletion(boolean override) {
        // Expects mRide to be loaded. The button calls this with override false, and confirming
        // the no-tip dialog calls it again with true, which skips the tip check. A tip above zero
        // or a Complete payment also passes. For example, tip 0 with payment not complete shows
        // the no-tip dialog, while tip 200 goes straight to the rating check.
        Transaction transaction = mRide.getTransaction();

        // If there's no tip, confirm with the user that they intend to pay with 0 tip. The other option is that they
        // decide to add or update the tip.
        if (override || (transaction != null && (transaction.getTip() > 0 || transaction.getStatus() == Transaction.PaymentStatus.Complete.getValue()))) {
            // A rated ride completes at once. An unrated one asks first, and only the yes button
            // calls onRideComplete. Dialogs appear only while the fragment is resumed, so a call
            // at any other time does nothing.
            if (mRide.isRatedByRider()) {
                mCallback.onRideComplete();
            } else if (getActivity() != null && isResumed()) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.ride_not_rated_title))
                        .setMessage(getString(R.string.ride_not_rated_message))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mCallback.onRideComplete();
                            }})
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        } else if (getActivity() != null && isResumed()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.ride_not_tipped_title))
                    .setMessage(getString(R.string.ride_not_tipped_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            confirmCompletion(true);
                        }})
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    // endregion

    // region Volley request logic

    private DialogInterface.OnClickListener preferenceDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The driver id is read through the accepted driver and its DriveSession, which
            // isDriverEligible checked for null before the dialog was shown. The update carries
            // the list from userMetadata with this driver appended, and only the list matching
            // pendingPreference is set. For example, preferred [a, b] becomes [a, b, driver].
            String driverId = mRide.getAcceptedDriver().getDriver().getDriver();
            User driver = new User();
            driver.setId(driverId);

            UserMetadata.UserMetadataUpdateParams userMetadataUpdateParams = new UserMetadata.UserMetadataUpdateParams();
            if (pendingPreference.equals(RideReceiptActivity.DRIVER_PREFERENCE_PREFERRED)) {
                // A null list from the metadata becomes a new list, so the update still holds this
                // driver.
                userMetadataUpdateParams.preferredDrivers = userMetadata.getPreferredDrivers() == null ? new ArrayList<User>() : userMetadata.getPreferredDrivers();
                userMetadataUpdateParams.preferredDrivers.add(driver);
            } else if (pendingPreference.equals(RideReceiptActivity.DRIVER_PREFERENCE_REJECTED)) {
                userMetadataUpdateParams.rejectedDrivers = userMetadata.getRejectedDrivers() == null ? new ArrayList<User>() : userMetadata.getRejectedDrivers();
                userMetadataUpdateParams.rejectedDrivers.add(driver);
            }
            updatePreferences(userMetadataUpdateParams);
        }
    };

    /**
     * Runs only from submitRating's response, while that request's progressDialog is still
     * showing; both the success and the error paths dismiss it. The session is validated before
     * the metadata request is queued.
     */
    private void fetchUserMetadata(final String preference) {
        if (getActivity() != null) {
            SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() != null) {
                        VolleyHelper.getInstance(getActivity())
                                .addToRequestQueue(RequestHelper.getInstance(getActivity())
                                        .BuildGetUserMetadataRequest(SessionUtils.getAccessToken(getActivity()),
                                                new Response.Listener<UserMetadata>() {
                                                    @Override
                                                    public void onResponse(UserMetadata userMetadata) {
                                                        handleMetadata(userMetadata);
                                                    }

                                                    private void handleMetadata(UserMetadata userMetadata) {
                                                        if (getActivity() != null) {
                                                            progressDialog.dismiss();

                                                            // Any of these ends the chain quietly once the
                                                            // dialog is dismissed: a null response, a driver
                                                            // already on the chosen list, or a missing list.
                                                            // Otherwise the metadata is kept for
                                                            // preferenceDialogListener.
                                                            if (userMetadata != null && isDriverEligible(userMetadata.getPreferredDrivers(), userMetadata.getRejectedDrivers(), preference)) {
                                                                RideCompleteFragment.this.userMetadata = userMetadata;
                                                                showPreferenceDialog(preference);
                                                            }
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
                                        }).setTag(this));
                    }
                }
            });
        }
    }

    private void showPreferenceDialog(String preference) {
        // pendingPreference is stored before the dialog appears, so the positive button's shared
        // listener knows which list to update. Any value other than the preferred constant gets
        // the rejected message.
        pendingPreference = preference;
        String message = getString(preference.equals(RideReceiptActivity.DRIVER_PREFERENCE_PREFERRED) ?
                R.string.set_driver_preference_preferred_message :
                R.string.set_driver_preference_rejected_message);
        // Nothing is shown unless the fragment is attached and resumed, and then the stored
        // metadata goes unused.
        if (getActivity() != null && isResumed()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.set_driver_preference).concat(getString(R.string.symbol_question)))
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.set_preference), preferenceDialogListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Returns true only when the accepted driver's id is absent from the list that preference
     * chooses. It returns false when the driver id is missing, when preference matches neither
     * constant, when that list is null, or when any user in it has the same id. For example,
     * preferred [x, y] with driver y gives false.
     */
    private boolean isDriverEligible(List<User> preferredDrivers, List<User> rejectedDrivers,
                                     String preference) {
        if (mRide.getAcceptedDriver() == null || mRide.getAcceptedDriver().getDriver() == null
                || mRide.getAcceptedDriver().getDriver().getDriver() == null) {
            return false;
        }

        String driver = mRide.getAcceptedDriver().getDriver().getDriver();
        List<User> usersToCheck;
        if (preference.equals(RideReceiptActivity.DRIVER_PREFERENCE_PREFERRED)) {
            usersToCheck = preferredDrivers;
        } else if (preference.equals(RideReceiptActivity.DRIVER_PREFERENCE_REJECTED)) {
            usersToCheck = rejectedDrivers;
        } else {
            usersToCheck = null;
        }

        if (usersToCheck == null) {
            return false;
        }

        for (User user : usersToCheck) {
            if (user.getId().equals(driver)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onSubmit(final int rating, final String comment) {
        submitRating(rating, comment);
    }

    private void submitTip(final int tipAmount) {
        if (getActivity() != null) {
            // The progress dialog is shown before session validation and is handed to SessionUtils
            // along with the callback.
            progressDialog = DialogUtils.BuildProgressDialog(getActivity());
            progressDialog.show();

            SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() != null) {
                        VolleyHelper.getInstance(getActivity())
                                .addToRequestQueue(RequestHelper.getInstance(getActivity())
                                        .BuildTipRideRequest(SessionUtils.getAccessToken(getActivity()),
                                                mRide.getId(),
                                                tipAmount,
                                                new Response.Listener<Object>() {
                                                    @Override
                                                    public void onResponse(Object response) {
                                                        if (getActivity() != null) {
                                                            // Analytics properties start from the defaults for
                                                            // the ride that RideUtils holds for the activity,
                                                            // with the tip amount added under the amount key.
                                                            Map<String, Object> tipMap = AnalyticsUtils.getDefaultProperties(getActivity(), RideUtils.getRide(getActivity()));
                                                            tipMap.put(getString(R.string.analytics_key_amount), tipAmount);

                                                            AnalyticsUtils.track(getActivity(), getString(R.string.analytics_event_tip_added), tipMap);

                                                            // Refresh the ride after receiving a successful response
                                                            progressDialog.dismiss();
                                                            doRefreshRide(false);
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        if (getActivity() != null) {
                                                            progressDialog.dismiss();
                                                            ErrorHelper.handleError(getActivity(), error, null);
                                                        }
                                                    }
                                                }).setTag(this));
                    }
                }
            });
        }
    }

    /**
     * Sends the score and comment for mRide. The score in the response, not the submitted one, is
     * stored in RatingUtils and decides the next step.
     */
    private void submitRating(final int rating, final String comment) {
        if (getActivity() != null) {
            progressDialog = DialogUtils.BuildProgressDialog(getActivity());
            progressDialog.show();

            SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() != null) {
                        VolleyHelper.getInstance(getActivity())
                                .addToRequestQueue(RequestHelper.getInstance(getActivity())
                                        .BuildRateDriverRequest(SessionUtils.getAccessToken(getActivity()),
                                                mRide.getId(),
                                                rating,
                                                comment,
                                                new Response.Listener<Rating>() {
                                                    @Override
                                                    public void onResponse(Rating response) {
                                                        handleRating(response);
                                                    }

                                                    private void handleRating(Rating rating) {
                                                        if (getActivity() != null) {
                                                            int ratingScore = rating.getRating();
                                                            RatingUtils.setRating(mRide.getId(), ratingScore);

                                                            // Scores up to 3 offer to reject the driver and
                                                            // scores of 9 or more offer to prefer them; both
                                                            // keep the progress dialog open for the metadata
                                                            // request. For example, 2 leads to rejected, 10 to
                                                            // preferred, and 6 closes the dialog here. The ride
                                                            // refresh below starts either way, alongside any
                                                            // metadata request.
                                                            if (ratingScore <= 3) {
                                                                fetchUserMetadata(RideReceiptActivity.DRIVER_PREFERENCE_REJECTED);
                                                            } else if (ratingScore >= 9) {
                                                                fetchUserMetadata(RideReceiptActivity.DRIVER_PREFERENCE_PREFERRED);
                                                            } else {
                                                                progressDialog.dismiss();
                                                            }

                                                            // Refresh the ride after receiving a successful response
                                                            doRefreshRide(false);
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        if (getActivity() != null) {
                                                            progressDialog.dismiss();
                                                            ErrorHelper.handleError(getActivity(), error, null);
                                                        }
                                                    }
                                                }).setTag(this));
                    }
                }
            });
        }
    }

    /**
     * Posts the params built by preferenceDialogListener. On success it shows a toast and
     * refreshes the ride; on failure it passes the error to ErrorHelper.
     */
    private void updatePreferences(final UserMetadata.UserMetadataUpdateParams userMetadataUpdateParams) {
        if (getActivity() != null) {
            progressDialog = DialogUtils.BuildProgressDialog(getActivity());
            progressDialog.show();

            SessionUtils.validateSession(getActivity(), progressDialog, new SessionUtils.Callback() {
                @Override
                public void onSessionValid() {
                    if (getActivity() != null) {
                        VolleyHelper.getInstance(getActivity())
                                .addToRequestQueue(RequestHelper.getInstance(getActivity())
                                        .BuildUpdateUserMetadataRequest(SessionUtils.getAccessToken(getActivity()),
                                                userMetadataUpdateParams,
                                                new Response.Listener<Object>() {
                                                    @Override
                                                    public void onResponse(Object response) {
                                                        if (getActivity() != null) {
                                                            progressDialog.dismiss();
                                                            Toast.makeText(getActivity(), getString(R.string.driver_preference_updated),
                                                                    Toast.LENGTH_SHORT).show();
                                                            // Refresh the ride after receiving a successful response
                                                            doRefreshRide(false);
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        if (getActivity() != null) {
                                                            progressDialog.dismiss();
                                                            ErrorHelper.handleError(getActivity(), error, null);
                                                        }
                                                    }
                                                }).setTag(this));
                    }
                }
            });
        }
    }

    // endregion

    @Override
    public void onStop() {
        super.onStop();
        // Matches the ride refreshes that BaseRideFragment tags with this fragment; the rider's own requests are
        // tagged otherwise, so that their answers still close their progress dialogs.

        if (VolleyHelper.getInstance(getActivity()).getRequestQueue() != null) {
            VolleyHelper.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        }
    }

    /**
     * Public entry that sends a tip of tipAmount for mRide. It does not check isRideCharged
     * itself.
     */
    public void UseTip(int tipAmount) {
        submitTip(tipAmount);
    }

}
