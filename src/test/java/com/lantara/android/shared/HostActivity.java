/*
 * Each callback from the dialogs and the country button writes what it received into a public
 * field that a test reads after clicking; onPhoneNumberRetrieved records nothing.
 */
package com.lantara.android.shared;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lantara.android.shared.dialog.ProfileDialog;
import com.lantara.android.shared.dialog.ResetPasswordDialog;
import com.lantara.android.shared.widget.LantaraCountryButton;

// An AppCompat screen that hosts the shared dialogs and widgets in tests and records their callbacks.
public class HostActivity extends AppCompatActivity implements ProfileDialog.Callback, ResetPasswordDialog.Callback, LantaraCountryButton.Callback {
    /**
     * Stays false until onEditProfile runs, so a test can tell whether the edit button reached the
     * host.
     */
    public boolean editProfileRequested;
    public String resetEmail;
    public String selectedCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate, because AppCompat sets up its window from
        // the theme during onCreate and needs an AppCompat theme there.
        setTheme(R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onEditProfile() {
        editProfileRequested = true;
    }

    @Override
    public void onResetPassword(String email) {
        resetEmail = email;
    }

    @Override
    public void onCountrySelected(String countryCode) {
        selectedCountry = countryCode;
    }

    @Override
    public void onPhoneNumberRetrieved(String phoneNumber) {
    }
}
