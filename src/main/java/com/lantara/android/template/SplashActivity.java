/*
 * Shows the entry screen with sign-up and login buttons, starts the matching screen for a result,
 * and closes itself with RESULT_OK once either reports success. An "auth_create_ride" flag in the
 * launching intent makes an extra message visible and is passed on to the sign-up or login screen.
 * For RedCap packages, sign-up opens an intent from RedCapUtils built with the redirect URL
 * instead, and does not wait for a result.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantara.android.template.redcap.RedCapUtils;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
    private static final String logTag = SplashActivity.class.getSimpleName();

    /**
     * Separate request codes for each screen; onActivityResult treats both the same way.
     */
    public static final int REQUEST_SIGNUP = 1000;
    public static final int REQUEST_LOGIN = 1001;

    private Button signupButton;
    private Button loginButton;

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.b_splash_signup) {
            if (RedCapUtils.isRedCap(getPackageName())) {
                Intent intent = RedCapUtils.getLoginIntent(getString(R.string.url_redirect));
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SignupActivity.class);
                // The flag is forwarded only when true.
                if (getIntent() != null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
                    intent.putExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, true);
                }
                startActivityForResult(intent, REQUEST_SIGNUP);
            }
        } else if (id == R.id.b_splash_login) {
            Intent intent = new Intent(this, LoginActivity.class);
            if (getIntent() != null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
                intent.putExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, true);
            }
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (getIntent() != null && getIntent().getBooleanExtra(RideSetupFragment.EXTRA_AUTH_CREATE_RIDE, false)) {
            TextView message = (TextView) findViewById(R.id.splash_auth_schedule_message);
            // The null check lets layouts without this view still load.
            if (message != null) {
                message.setVisibility(View.VISIBLE);

            }
        }

        signupButton = (Button) findViewById(R.id.b_splash_signup);
        signupButton.setOnClickListener(this);

        loginButton = (Button) findViewById(R.id.b_splash_login);
        loginButton.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancel or any other result keeps this screen open so the user can choose again.
        if ((requestCode == REQUEST_SIGNUP || requestCode == REQUEST_LOGIN) && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
