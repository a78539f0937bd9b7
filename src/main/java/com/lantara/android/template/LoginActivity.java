/*
 * Signs a user in with email and password, or sends a password-reset email. onCreate routes both
 * the submit button and the forgot-password link to onClick, and fills in the email when the
 * launching intent's URI carries an "email" query parameter. A login is checked locally, then
 * queued through Volley. On success the session and user are stored, and the activity returns
 * RESULT_OK and finishes. Both network paths share one progress dialog field, and onDestroy
 * cancels requests tagged with this activity.
 */
package com.lantara.android.template;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.dialog.ResetPasswordDialog;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;

public class LoginActivity extends BaseActivity
		implements
		View.OnClickListener,
		ResetPasswordDialog.Callback {

	private EditText emailField;
	private EditText passwordField;
	/**
	 * Reassigned by every login or reset submit; the callbacks dismiss whatever dialog it holds
	 * when they run.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		final Button loginButton = (Button)findViewById(R.id.b_login_submit);
		loginButton.setOnClickListener(this);

		emailField = (EditText)findViewById(R.id.et_login_email);
		passwordField = (EditText)findViewById(R.id.et_login_password);

		final TextView forgotPasswordView =
				(TextView)findViewById(R.id.tv_login_forgot_password);
		forgotPasswordView.setOnClickListener(this);
		Intent intent = getIntent();
		// getData is null when the activity is opened without a URI. A missing or empty "email"
		// parameter leaves the field as it is.
		if (intent.getData() != null) {
			String email = getEmailFromUri(intent.getData());
			if (!TextUtils.isEmpty(email)) {
				emailField.setText(email);
			}
		}
		setToolbarBack();
	}

	private String getEmailFromUri(Uri data) {
		return data.getQueryParameter("email");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.b_login_submit) {
			attemptLogin();
		} else if (id == R.id.tv_login_forgot_password) {
			showResetPasswordDialog();
		}
	}

	private void attemptLogin() {
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();

		// The email is checked first, so an invalid email with an empty password shows only the
		// email dialog. The password only has to be non-empty.
		if (AccountUtils.isEmailValid(email)) {
			if (password.length() > 0) {
				submitLogin(email, password);
			} else {
				new AlertDialog.Builder(LoginActivity.this)
						.setTitle(getString(R.string.invalid_password))
						.setMessage(getString(R.string.invalid_password_text))
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		} else {
			new AlertDialog.Builder(LoginActivity.this)
					.setTitle(getString(R.string.invalid_email))
					.setMessage(getString(R.string.invalid_email_text))
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	}

	private void submitLogin(String email, String password) {
		progressDialog =
				DialogUtils.BuildProgressDialog(LoginActivity.this);
		progressDialog.show();

		// The current push token travels with the login request.
		String pushToken = PushUtils.getToken();
		VolleyHelper.getInstance(this).addToRequestQueue(
				RequestHelper.getInstance(this)
						.BuildEmailLoginRequest(
								email,
								password,
								pushToken,
								new Response.Listener() {
									@Override
									public void onResponse(Object response) {
										// The listener is a raw type, so the response is cast
										// here; any other type would throw ClassCastException.
										handleSession((Session) response);
									}

									public void handleSession(Session session) {
										// Skips every UI and state change when the activity is
										// already closing, for example if the response arrives
										// after the user has left.
										if (!isFinishing()) {
											progressDialog.dismiss();
											SessionUtils.setAuthData(LoginActivity.this, session);

											User user = session.getUser();
											UserUtils.setUser(LoginActivity.this, user);
											AnalyticsUtils.setUser(LoginActivity.this, user);

											// RESULT_OK tells the calling activity that sign-in
											// succeeded.
											setResult(RESULT_OK);
											finish();
										}
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (!isFinishing()) {
									progressDialog.dismiss();
									ErrorHelper.handleError(LoginActivity.this, error, null);
								}
							}
						})
						.setTag(this));
	}

	private void showResetPasswordDialog() {
		// The dialog is seeded with whatever is in the email field, even an invalid value; it
		// reports back through onResetPassword.
		ResetPasswordDialog.newInstance(emailField.getText().toString())
				.show(getSupportFragmentManager(), "resetPassword");
	}

	@Override
	public void onResetPassword(String email) {
		// The email returned from the dialog is checked again, since it may differ from the
		// field's text.
		if (AccountUtils.isEmailValid(email)) {
			sendPasswordReset(email);
		} else {
			DialogUtils.ShowSimpleDialog(
					LoginActivity.this,
					getString(R.string.invalid_email),
					getString(R.string.invalid_email_text));
		}
	}

	private void sendPasswordReset(String email) {
		progressDialog =
				DialogUtils.BuildProgressDialog(LoginActivity.this);
		progressDialog.show();

		VolleyHelper.getInstance(this).addToRequestQueue(
				RequestHelper.getInstance(this)
						.BuildForgotPasswordRequest(
								email,
								getString(R.string.url_redirect, getPackageName(), getPackageName()) + "/login",
								new Response.Listener() {
									@Override
									public void onResponse(Object response) {
										if (!isFinishing()) {
											progressDialog.dismiss();
											// A successful reset only shows a toast; the user
											// stays on the login screen.
											Toast.makeText(
													LoginActivity.this,
													getString(R.string.password_reset_email_message),
													Toast.LENGTH_SHORT)
													.show();
										}
									}
								}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (!isFinishing()) {
									progressDialog.dismiss();
									ErrorHelper.handleError(LoginActivity.this, error, null);
								}
							}
						})
						.setTag(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The queue may be null, so it is checked before cancelAll drops every pending request
		// tagged with this activity. A login or reset left pending while the screen is only
		// stopped still completes and dismisses its progress dialog.
		if (VolleyHelper.getInstance(LoginActivity.this)
				.getRequestQueue() != null) {
			VolleyHelper.getInstance(LoginActivity.this).getRequestQueue()
					.cancelAll(LoginActivity.this);
		}
	}
}
