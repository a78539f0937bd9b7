/*
 * Collects a payment card, either typed into the card input widget or filled in from a camera
 * scan, turns it into a Stripe token, and posts that token with an optional label to the backend.
 * When a payment status extra is passed in, a notice is shown first. For the outstanding-balance
 * status, failed rides are fetched to build that notice, and once the card is saved the server is
 * asked to reconcile those rides before the screen closes. Saving runs as a chain: Stripe token,
 * session check, create-card request, the optional reconcile request, then RESULT_OK and finish.
 * One progress dialog spans the whole chain. Each backend request is tagged with this activity so
 * onDestroy can cancel any still pending.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.model.UnpaidRides;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.BundleUtils;
import com.lantara.android.shared.util.CardUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.LogUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.TextUtils;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.widget.CreditCardInputView;
import com.lantara.creditcardinput.widget.OnAnimateListener;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import io.card.payment.CardIOActivity;

import java.util.List;

/**
 * Prompts users to enter payment information and tokenizes their cards via Stripe.
 * */
public class AddPaymentMethodActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String TAG = LogUtils.makeLogTag(AddPaymentMethodActivity.class);

    private CreditCardInputView cardInputView;
    private TextInputLayout cardLabelLayout;
    private EditText cardLabelField;
    private ProgressDialog progressDialog;
    private Button saveButton;
    private TextView noticeText;
    private TextView clickNoticeText;
    private LinearLayout noticeContainer;
    /**
     * Stays -1 when no status extra arrives. In that case the notice views are never looked up, so
     * showNotice and the failed-rides handler must only run when this is not -1.
     */
    private int paymentStatus = -1;

    /**
     * Index 0 and 1 fill fixed labels and keep the field non-focusable, so the next touch reopens
     * this picker. Any other index clears the field and makes it editable. These branches rely on
     * the item order of R.array.dr_card_label_options.
     */
    private DialogInterface.OnClickListener cardLabelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                cardLabelField.setText(getString(R.string.business));
                cardLabelField.setFocusable(false);
            } else if (which == 1) {
                cardLabelField.setText(getString(R.string.personal));
                cardLabelField.setFocusable(false);
            } else{
                cardLabelField.setText("");
                cardLabelField.setFocusableInTouchMode(true);
                // Posted so it runs after the picker has closed. If the field already has focus,
                // requestFocus would not fire the focus listener that opens the keyboard, so the
                // keyboard is shown directly instead.
                cardLabelField.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cardLabelField.hasFocus()) {
                            cardLabelField.requestFocus();
                        } else {
                            showSoftKeyboard();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment_method);

        if (getIntent() != null) {
            // The -1 default means "no status", the same as a missing intent.
            paymentStatus = getIntent().getIntExtra(BundleUtils.EXTRA_PAYMENT_STATUS, -1);
        }

        // The notice views are bound only here, inside this branch.
        if (paymentStatus != -1) {

            noticeText = (TextView)findViewById(R.id.tv_add_payment_method_notice);
            clickNoticeText = (TextView)findViewById(R.id.add_payment_method_click_notice);
            noticeContainer = (LinearLayout)findViewById(R.id.add_payment_method_notice_container);

            // Outstanding balance needs the ride list from the server before any text can be
            // shown. Every other status maps straight to a fixed notice.
            if (paymentStatus == CardUtils.CODE_OUTSTANDING_BALANCE) {
                loadFailedRides();
            } else {
                showNotice(CardUtils.getNoticeText(this, paymentStatus));
            }
        }

        cardLabelLayout = (TextInputLayout)findViewById(R.id.dr_add_card_label_inputlayout);
        cardInputView = (CreditCardInputView)findViewById(R.id.dr_add_payment_method_creditcardinputview);
        // The label input is shown only while the widget displays the card details step, and is
        // hidden during number entry. INVISIBLE rather than GONE keeps its space in the layout.
        cardInputView.setOnAnimateListener(new OnAnimateListener() {
            @Override
            public void OnShowCardDetails() {
                cardLabelLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void OnShowCardNumber() {
                cardLabelLayout.setVisibility(View.INVISIBLE);
            }
        });

        saveButton = (Button)findViewById(R.id.b_add_payment_method_save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps are ignored until the widget reports a complete card, so no token request
                // runs for partial input.
                if (cardInputView.hasCard()) {
                    AnalyticsUtils.track(AddPaymentMethodActivity.this, getString(R.string.analytics_event_save_payment_method_button_clicked));
                    Card stripeCard = toStripeCard(cardInputView.getCard());
                    createToken(stripeCard);
                }
            }
        });

        cardLabelField = (EditText)findViewById(R.id.dr_add_card_label);
        // Starts non-focusable, so touching it opens the label picker instead of the keyboard.
        cardLabelField.setFocusable(false);
        cardLabelField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch event, which skips the EditText's own
                // handling. The picker opens only on finger-up, so one tap gives one dialog.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    new AlertDialog.Builder(AddPaymentMethodActivity.this)
                            .setTitle(getString(R.string.set_card_label))
                            .setItems(getResources().getStringArray(R.array.dr_card_label_options), cardLabelListener).show();
                }
                return true;
            }
        });
        // Whenever the field gains focus (the custom-label case), the keyboard is opened on a
        // posted runnable rather than immediately.
        cardLabelField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            showSoftKeyboard();
                        }
                    });
                }
            }
        });

        setToolbarBack();
        ((FrameLayout)findViewById(R.id.fl_cardio_container)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsUtils.track(AddPaymentMethodActivity.this, getString(R.string.analytics_event_scan_card_button_clicked));

                // Permission flow: if already granted, the scanner launches. If the system says an
                // explanation is due, a dialog is shown first and the request follows on OK.
                // Otherwise the permission is requested directly. Both requests use code 0, which
                // onRequestPermissionsResult matches.
                int hasPermission = ContextCompat.checkSelfPermission(AddPaymentMethodActivity.this,
                        Manifest.permission.CAMERA);

                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AddPaymentMethodActivity.this, Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(AddPaymentMethodActivity.this)
                                .setTitle(getString(R.string.camera_requested))
                                .setMessage(getString(R.string.dr_permission_camera_rational))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                                                new String[]{Manifest.permission.CAMERA}, 0);
                                    }
                                }).show();

                    } else {
                        ActivityCompat.requestPermissions(AddPaymentMethodActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 0);
                    }
                } else {
                    launchCardScanner();
                }
            }
        });
    }

    /**
     * Copies number, month, CVV and zip from the widget's card into a Stripe Card. The year comes
     * from getNormalizedYear rather than a raw field.
     */
    private Card toStripeCard(CreditCard creditCard) {
        int month = creditCard.getMonth();
        int year = creditCard.getNormalizedYear();

        return new Card.Builder(creditCard.getCardNumber(), month, year, creditCard.getCvv())
                .addressZip(creditCard.getZip())
                .build();
    }

    /**
     * Matched in onActivityResult to pick out the scanner's result.
     */
    private static final int CREDIT_CARD_REQUEST_CODE = 1000;

    private void launchCardScanner() {
        // Manual entry and the confirmation screen are suppressed, so the scanner returns right
        // after a scan. An expiry date is required, and the guide uses the app's blue.
        Intent intent = new Intent(this, CardIOActivity.class)
                .putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, true)
                .putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, ContextCompat.getColor(this, R.color.lantara_blue))
                .putExtra(CardIOActivity.EXTRA_SUPPRESS_CONFIRMATION, true)
                .putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true)
                .putExtra("io.card.payment.intentSenderIsPayPal", false)
                .putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);

        startActivityForResult(intent, CREDIT_CARD_REQUEST_CODE);
    }

    /**
     * Precondition: noticeText is bound only when paymentStatus was not -1 in onCreate.
     */
    void showNotice(String notice) {
        noticeText.setText(notice);
        noticeText.setVisibility(View.VISIBLE);
    }

    // handles view logic for entering card label
    private void showSoftKeyboard() {
        // Called from the label field's focus paths, always on a posted runnable so the field is
        // focused before the keyboard is asked for.
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(cardLabelField, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every queued request tagged with this activity. All three backend requests set
        // that tag, so their listeners do not run after destruction. The null check covers a queue
        // that was never created.
        if (VolleyHelper.getInstance(AddPaymentMethodActivity.this).getRequestQueue() != null) {
            VolleyHelper.getInstance(AddPaymentMethodActivity.this).getRequestQueue().cancelAll(this);
        }
    }

    private void createToken(final Card card) {
        // This dialog is kept open on token success. It is dismissed only at the end of saveCard
        // or reconcileFailedRides, or on any error along the way.
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();

        // create token for card info
        final Stripe stripe = new Stripe(this);
        // The key is chosen by package-name suffix: a package ending in ".debug" uses the dev key
        // resource, and any other package uses the prod key.
        String publishableKey =
                getString(getPackageName().endsWith(".debug") ? R.string.stripe_dev : R.string.stripe_prod);
        stripe.setDefaultPublishableKey(publishableKey);
        stripe.createToken(
                card,
                new TokenCallback() {
                    public void onSuccess(Token token) {
                        // The Stripe callbacks can arrive after the user has left. The isFinishing
                        // checks stop the chain from continuing or showing UI on a closing screen.
                        if (!isFinishing()) {
                            saveCard(token.getId());
                        }
                    }
                    public void onError(Exception error) {
                        // show error
                        if (!isFinishing()) {
                            progressDialog.dismiss();
                            Toast.makeText(AddPaymentMethodActivity.this, error.getLocalizedMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
    }

    private void saveCard(final String tokenId) {
        // The label is read when the token comes back, not when save was tapped. If no label was
        // chosen, it is an empty string.
        final String cardLabel = cardLabelField.getText().toString();
        // The create-card request is queued only from onSessionValid. The progress dialog is
        // passed along with the callback.
        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // create new card
                VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildCreateCardRequest(
                                SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                tokenId, cardLabel, new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        if (!isFinishing()) {
                                            Toast.makeText(AddPaymentMethodActivity.this,
                                                    "Card added.", Toast.LENGTH_SHORT)
                                                    .show();
                                            // With an outstanding balance, the dialog stays up and
                                            // the flow continues to reconciliation. The toast has
                                            // already been shown, because the card itself is saved
                                            // at this point.
                                            if (paymentStatus == CardUtils.CODE_OUTSTANDING_BALANCE) {
                                                reconcileFailedRides();
                                            } else {
                                                progressDialog.dismiss();
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            // Dismissing first leaves the screen open, so the user
                                            // can act on the error shown by ErrorHelper.
                                            ErrorHelper.handleError(AddPaymentMethodActivity.this, error, null);
                                        }
                                    }
                                }).setTag(AddPaymentMethodActivity.this)
                );
            }
        });
    }

    /**
     * Runs only after a successful card save in the outstanding-balance flow. RESULT_OK is set
     * only when the reconcile request succeeds. On failure the activity stays open even though the
     * card was already created.
     */
    private void reconcileFailedRides() {
        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildReconcileFailedRidesRequest(
                                SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            if (!isFinishing()) {
                                progressDialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            ErrorHelper.handleError(AddPaymentMethodActivity.this, error);
                                        }
                                    }
                                }).setTag(AddPaymentMethodActivity.this)
                );
            }
        });
    }

    /**
     * Called from onCreate with no progress dialog, so the screen stays usable while the rides
     * load.
     */
    private void loadFailedRides() {
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                VolleyHelper.getInstance(AddPaymentMethodActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(AddPaymentMethodActivity.this).BuildGetFailedRidesRequest(
                                SessionUtils.getAccessToken(AddPaymentMethodActivity.this),
                                new Response.Listener<List<Ride>>() {
                    @Override
                    public void onResponse(List<Ride> rides) {
                        handleFailedRides(rides);
                    }

                    // Nested in the listener, so it runs on the Volley response thread's delivery
                    // to the UI and sees the activity's notice views.
                    public void handleFailedRides(final List<Ride> rides) {
                        if (!isFinishing()) {
                            // A null or empty list hides the notice container completely.
                            if (rides != null && rides.size() > 0) {
                                noticeContainer.setVisibility(View.VISIBLE);
                                // One ride, or several in one currency, gives a single total from
                                // CardUtils.calculateBalance, formatted in the first ride's
                                // currency. The tap handler is cleared because there is nothing
                                // more to show.
                                if (rides.size() == 1 || CardUtils.hasSingleCurrencyFailedRides(rides)) {
                                    int total = CardUtils.calculateBalance(rides);
                                    Ride failedRide = rides.get(0);

                                    showNotice(getString(
                                            R.string.overdue_payments, TextUtils.formatPriceAsString(
                                                    total, failedRide.getPricing().getCurrency())));
                                    clickNoticeText.setVisibility(View.GONE);
                                    noticeContainer.setOnClickListener(null);
                                } else {
                                    // Mixed currencies cannot be summed, so only the ride count is
                                    // shown. Tapping the container opens a dialog with the rides
                                    // grouped by CardUtils.getUnpaidRides.
                                    showNotice(getString(R.string.overdue_payments_multicurrency, rides.size()));
                                    final List<UnpaidRides> unpaidRides = CardUtils.getUnpaidRides(rides);
                                    clickNoticeText.setVisibility(View.VISIBLE);
                                    noticeContainer.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            UnpaidRidesDialog.newInstance(unpaidRides).show(getSupportFragmentManager(), "unpaidRides");
                                        }
                                    });
                                }
                            } else {
                                noticeContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            ErrorHelper.handleError(AddPaymentMethodActivity.this, error, null);
                                        }
                                    }
                                }).setTag(AddPaymentMethodActivity.this)
                );
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only scanner returns that carry a scan result are handled. Any other return, including
        // one with null data, leaves the input unchanged.
        if (requestCode == CREDIT_CARD_REQUEST_CODE && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            io.card.payment.CreditCard scannedCard = data
                    .getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

            cardInputView.setNumber(scannedCard.cardNumber);
            if (scannedCard.isExpiryValid()) {
                // Writes the expiry as two-digit MM/YY. For example, month 3 and year 2027 become
                // "03/27", since 2027 % 100 = 27. The US locale keeps the digits ASCII. An invalid
                // expiry is skipped, so the user types it by hand.
                cardInputView.setExpiration(String.format(java.util.Locale.US, "%02d/%02d", scannedCard.expiryMonth, scannedCard.expiryYear % 100));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 0 is the camera request from the scan button. The scanner opens only on a single
        // granted permission, and anything else shows the denial toast.
        if (requestCode == 0) {
            if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCardScanner();
            } else {
                Toast.makeText(this, getString(R.string.dr_permission_camera_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

}
