/*
 * Collects email, password, first and last name and a phone number, checks them on the device, and
 * sends a sign-up request. On success it stores the returned session and user and closes with
 * RESULT_OK. Clicks go through onClick to attemptSignup, which validates in a fixed order and only
 * then calls requestEmailSignup. The country button calls back into onCountrySelected to format the
 * phone field; onPhoneNumberRetrieved is part of its Callback but is not called by it. Requests are
 * tagged with the activity so onDestroy can cancel them, and both response callbacks check
 * isFinishing before touching the dialog or the result.
 */
package com.lantara.android.template;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.PushUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class SignupActivity extends BaseActivity implements View.OnClickListener, LantaraCountryButton.Callback {
    private EditText emailField;
    private EditText passwordField;
    private EditText firstNameField;
    private EditText lastNameField;
    private LantaraPhoneNumberView phoneNumberView;
    private ProgressDialog progressDialog;
    private TextView emailNoticeView;
    private PhoneNumberFormattingTextWatcher phoneWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        emailNoticeView = (TextView) findViewById(R.id.tv_signup_email_notice);
        // Hidden from the start; nothing in this class makes it visible again.
        emailNoticeView.setVisibility(View.GONE);

        emailField = (EditText) findViewById(R.id.et_signup_email);
        passwordField = (EditText) findViewById(R.id.et_signup_password);
        firstNameField = (EditText) findViewById(R.id.et_signup_first_name);
        lastNameField = (EditText) findViewById(R.id.et_signup_last_name);
        phoneNumberView = (LantaraPhoneNumberView) findViewById(R.id.dr_signup_phone_number_view);
        phoneNumberView.mCountryButton.setDefaultLocale();
        Button submitButton = (Button) findViewById(R.id.b_signup_submit);
        submitButton.setOnClickListener(this);

        TextView policyText = (TextView) findViewById(R.id.tv_signup_terms_conditions);
        policyText.setOnClickListener(this);

        setToolbarBack();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.b_signup_submit) {
            attemptSignup();
        } else if (id == R.id.tv_signup_terms_conditions) {
            openTermsConditions();
        }
    }

    @Override
    public void onPhoneNumberRetrieved(String phoneNumber) {
        // Fills the field with the given number; the formatting watcher added in onCountrySelected
        // reformats it.
        phoneNumberView.mEditText.setText(phoneNumber);
    }

    @Override
    public void onCountrySelected(String countryCode) {
        // From API 21 the watcher formats for the chosen region; older versions only have the
        // no-argument constructor, which formats for the device's default locale. The watcher of
        // an earlier selection is removed first.
        phoneNumberView.mEditText.removeTextChangedListener(phoneWatcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phoneWatcher = new PhoneNumberFormattingTextWatcher(countryCode);
        } else {
            phoneWatcher = new PhoneNumberFormattingTextWatcher();
        }
        phoneNumberView.mEditText.addTextChangedListener(phoneWatcher);

        // The library's example number gives a hint in that region's layout; getExampleNumber
        // returns null for an unknown region, which is why the null check is there.
        Phonenumber.PhoneNumber exampleNumber = PhoneNumberUtil.getInstance().getExampleNumber(countryCode);
        if (exampleNumber != null && exampleNumber.hasNationalNumber() && !TextUtils.isEmpty(countryCode)) {
            phoneNumberView.mEditText.setHint(PhoneNumberUtil.getInstance().formatInOriginalFormat(exampleNumber, countryCode));
        }
        // Writing the current text back makes the new watcher reformat digits typed before
        // the country changed.
        if (!TextUtils.isEmpty(phoneNumberView.mEditText.getText().toString())) {
            phoneNumberView.mEditText.setText(phoneNumberView.mEditText.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request tagged with this activity by the setTag call in
        // requestEmailSignup, so Volley delivers no callback for a sign-up the user closed. A
        // sign-up left pending while the screen is only stopped still completes.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
        }
    }

    private void openTermsConditions() {
        Uri uri = Uri.parse(getString(R.string.url_terms));
        Intent launchTerms = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no app can open the link, and starting the intent then
        // would throw ActivityNotFoundException; in that case nothing happens.
        if (launchTerms.resolveActivity(getPackageManager()) != null) {
            startActivity(launchTerms);
        }
    }

    /**
     * Runs the checks in order and shows a dialog for only the first failure. For example, a valid
     * email with a five-character password reports only the password, even if both names are
     * empty. Only when every check passes is the phone number formatted and sent.
     */
    private void attemptSignup() {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String phoneNumberStr = phoneNumberView.getPhone();
        Phonenumber.PhoneNumber phoneNumber = null;
        // An empty phone field leaves phoneNumber null, and the last check then reports it as an
        // invalid phone number.
        if (phoneNumberStr.length() > 0) {
            phoneNumber = AccountUtils.createPhoneNumber(phoneNumberStr, phoneNumberView.mCountryButton.getISO());
        }
        if (!AccountUtils.isEmailValid(email)) {
            DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_email), getString(R.string.invalid_email_text));
        } else if (password.length() < 6) {
            DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_password), getString(R.string.invalid_password_text));
        } else if (firstName.length() <= 0) {
            DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_first_name), getString(R.string.invalid_name_text));
        } else if (lastName.length() <= 0) {
            DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_last_name), getString(R.string.invalid_name_text));
        } else if (phoneNumber == null || !AccountUtils.isPhoneValid(phoneNumber)) {
            DialogUtils.ShowSimpleDialog(this, getString(R.string.invalid_phone_number), getString(R.string.invalid_phone_number_text));
        } else {
            requestEmailSignup(email, password, firstName, lastName, AccountUtils.formatPhoneNumber(phoneNumber));
        }
    }

    private void requestEmailSignup(String email, String password, String firstName, String lastName, String phoneNumber) {
        // Kept in a field so both listeners below can dismiss it.
        progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();
        // The current push token travels with the sign-up request.
        String pushToken = PushUtils.getToken();

        Response.Listener<Session> listener = new Response.Listener<Session>() {
            @Override
            public void onResponse(Session response) {
                onSessionReceived(response);
            }

            public void onSessionReceived(Session session) {
                // Skips all work when the activity is already closing, e.g. the user backed out
                // while the request was in flight.
                if (!isFinishing()) {
                    progressDialog.dismiss();

                    // Auth data, the user and the analytics user are stored before RESULT_OK is
                    // set, so the caller finds them saved when it resumes; SplashActivity closes
                    // itself on this result.
                    SessionUtils.setAuthData(SignupActivity.this, session);
                    User user = session.getUser();
                    UserUtils.setUser(SignupActivity.this, user);
                    AnalyticsUtils.setUser(SignupActivity.this, user);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isFinishing()) {
                    return;
                }

                progressDialog.dismiss();
                // ErrorHelper shows the error; the form stays filled so the user can submit again.
                ErrorHelper.handleError(SignupActivity.this, error, null);
            }
        };

        Request request = RequestHelper.getInstance(this).BuildEmailSignupRequest(email, password, firstName, lastName, phoneNumber, pushToken, listener, errorListener);
        // This tag matches the cancelAll(this) in onDestroy.
        VolleyHelper.getInstance(this).addToRequestQueue(request.setTag(this));
    }
}
