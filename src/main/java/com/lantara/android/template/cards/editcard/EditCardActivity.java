/*
 * Shows a stored card, received as JSON, in a card input view with only its brand, last four
 * digits and MM/YY expiry, plus an editable label. On save it compares the entered expiry and
 * trimmed label with the stored card and just closes when nothing changed. Otherwise it patches
 * those three fields onto the original JSON, waits for validateSession to call back, and queues an
 * update-card request tagged with the activity. Success shows a toast, sets RESULT_OK and
 * finishes, an error goes to ErrorHelper, and onStop cancels every request carrying the tag.
 */
package com.lantara.android.template.cards.editcard;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Card;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;
import com.lantara.creditcardinput.data.CreditCard;
import com.lantara.creditcardinput.widget.CreditCardInputView;

import java.util.Locale;

/**
 * Edits the expiry and label of a stored card; the number stays hidden, only its brand and last four show.
 */
public class EditCardActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key for the card JSON extra that newIntent writes and onCreate reads.
     */
    private static final String EXTRA_CARD = "com.lantara.android.extra.CARD";

    /**
     * The raw JSON is kept so onClick can patch the edited fields onto it and rebuild a Card from
     * the result.
     */
    private String cardJson;
    private Card card;
    private CreditCardInputView cardInputView;
    private EditText labelField;
    private ProgressDialog progressDialog;

    public static Intent newIntent(Context context, String cardJson) {
        Intent intent = new Intent(context, EditCardActivity.class);
        intent.putExtra(EXTRA_CARD, cardJson);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_card);

        cardJson = getIntent().getStringExtra(EXTRA_CARD);
        card = new Gson().fromJson(cardJson, Card.class);

        cardInputView = (CreditCardInputView) findViewById(R.id.ccv_edit_card);
        cardInputView.setBrand(card.getBrand());
        cardInputView.setNumberLastDigits(card.getLastFour());
        // Month and two-digit year are zero-padded; month 3 of 2027 shows as "03/27".
        cardInputView.setExpiration(String.format(Locale.US, "%02d/%02d", card.getExpirationMonth(), card.getExpirationYear() % 100));
        labelField = (EditText) findViewById(R.id.et_edit_card_label);
        labelField.setText(card.getLabel());
        findViewById(R.id.b_edit_card_save).setOnClickListener(this);
        setToolbarBack();
    }

    @Override
    public void onClick(View v) {
        // When the input view returns no card, the click does nothing and no request is made.
        CreditCard creditCard = cardInputView.getCard();
        if (creditCard == null) {
            return;
        }
        String label = labelField.getText().toString().trim();
        // A null stored label counts as "", so an empty field on a card with no label is no
        // change; the year is compared with getNormalizedYear, the same value sent below as
        // expirationYear.
        if (creditCard.getMonth() == card.getExpirationMonth() && creditCard.getNormalizedYear() == card.getExpirationYear()
                && label.equals(card.getLabel() == null ? "" : card.getLabel())) {
            finish();
            return;
        }
        // Patching a fresh copy parsed from cardJson leaves card as it was, so it still holds the
        // stored values if the request fails and the user saves again.
        JsonObject json = new Gson().fromJson(cardJson, JsonObject.class);
        json.addProperty("expirationMonth", creditCard.getMonth());
        json.addProperty("expirationYear", creditCard.getNormalizedYear());
        json.addProperty("label", label);
        final Card updatedCard = new Gson().fromJson(json, Card.class);

        // A new dialog is made per save and kept in the field, so the callbacks below dismiss the
        // one just shown; it is also handed to validateSession.
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();
        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // The request is tagged with this activity, which lets onStop's cancelAll(this)
                // drop it.
                VolleyHelper.getInstance(EditCardActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditCardActivity.this).BuildUpdateCardRequest(
                                SessionUtils.getAccessToken(EditCardActivity.this), updatedCard,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // Once the activity is finishing, the dialog, toast and
                                        // result are skipped.
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            Toast.makeText(EditCardActivity.this, getString(R.string.edit_card_done), Toast.LENGTH_SHORT).show();
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            ErrorHelper.handleError(EditCardActivity.this, error);
                                        }
                                    }
                                }).setTag(EditCardActivity.this));
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The queue is checked for null before cancelling the requests tagged with this activity.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
