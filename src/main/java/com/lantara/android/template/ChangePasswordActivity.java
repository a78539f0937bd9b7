/*
 * Reads both password fields and checks that neither is empty. It then sends a change-password
 * request with the stored access token while a progress dialog shows. Success shows a toast and
 * closes the screen, and failure is passed to ErrorHelper; both are skipped once the screen is
 * finishing. Requests are tagged with the activity and cancelled in onStop, so their listeners
 * don't run after the screen stops.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;

/**
 * Changes the rider's password: the current one and the new one go to the server.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        currentPasswordField = (EditText) findViewById(R.id.et_change_password_current);
        newPasswordField = (EditText) findViewById(R.id.et_change_password_new);
        findViewById(R.id.b_change_password_save).setOnClickListener(this);
        setToolbarBack();
    }

    @Override
    public void onClick(View v) {
        final String currentPassword = currentPasswordField.getText().toString();
        final String newPassword = newPasswordField.getText().toString();
        // Only emptiness is checked here; a password made only of spaces passes and is sent as
        // typed.
        if (currentPassword.isEmpty() || newPassword.isEmpty()) {
            DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_password), getString(R.string.change_password_missing));
            return;
        }

        // The dialog is kept in a field, so validateSession and both listeners close the same
        // instance.
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();
        // With no token the request is never sent and the dialog is only dismissed, leaving the
        // fields as they were.
        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // setTag returns the request itself, so it is the tagged request that joins the
                // queue; the tag is what onStop's cancelAll matches.
                VolleyHelper.getInstance(ChangePasswordActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(ChangePasswordActivity.this).BuildChangePasswordRequest(
                                SessionUtils.getAccessToken(ChangePasswordActivity.this), currentPassword, newPassword,
                                new Response.Listener() {
                                    @Override
                                    public void onResponse(Object response) {
                                        // The check stops a late answer from dismissing the dialog
                                        // or finishing again on a screen that is already closing.
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.change_password_done), Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (!isFinishing()) {
                                            progressDialog.dismiss();
                                            ErrorHelper.handleError(ChangePasswordActivity.this, error);
                                        }
                                    }
                                }).setTag(ChangePasswordActivity.this));
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancelAll(this) removes only the requests tagged with this activity, leaving other
        // screens' requests in the shared queue.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }
}
