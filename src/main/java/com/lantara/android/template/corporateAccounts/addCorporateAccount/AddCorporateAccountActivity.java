/*
 * Takes an access code typed by the rider and asks the API to join a corporate account with it. An
 * empty code is refused with an error on the field and no request; otherwise a progress dialog
 * shows, validateSession must call back first, and then a join request tagged with the activity is
 * queued. Success dismisses the dialog and closes the screen, an error is passed to ErrorHelper,
 * and onStop cancels every request tagged with this activity.
 */
package com.lantara.android.template.corporateAccounts.addCorporateAccount;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;

/**
 * Joins a corporate account with the access code the company gave the rider.
 */
public class AddCorporateAccountActivity extends BaseActivity implements View.OnClickListener {

    private EditText accessCodeField;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_corporate_account);

        accessCodeField = (EditText) findViewById(R.id.et_add_corporate_account_code);
        findViewById(R.id.b_add_corporate_account_save).setOnClickListener(this);
        setToolbarBack();
    }

    @Override
    public void onClick(View v) {
        // The code is trimmed, so a code of only spaces counts as empty.
        final String accessCode = accessCodeField.getText().toString().trim();
        if (accessCode.isEmpty()) {
            // The message appears on the field itself; nothing is shown or sent.
            accessCodeField.setError(getString(R.string.add_account_code_missing));
            return;
        }

        // A new dialog is stored on each valid click, so the callbacks dismiss the most recent
        // one.
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();
        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Tagging with the activity lets onStop cancel this request with cancelAll(this).
                VolleyHelper.getInstance(AddCorporateAccountActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(AddCorporateAccountActivity.this).BuildJoinCorporateAccountRequest(
                                SessionUtils.getAccessToken(AddCorporateAccountActivity.this), accessCode,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // Skips dismissing and finishing again when the activity
                                        // is already finishing.
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            // setResult is not called, so a caller waiting for a
                                            // result gets the default RESULT_CANCELED.
                                            finish();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            ErrorHelper.handleError(AddCorporateAccountActivity.this, error);
                                        }
                                    }
                                }).setTag(AddCorporateAccountActivity.this));
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The request queue may be null, so it is checked before cancelling.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
