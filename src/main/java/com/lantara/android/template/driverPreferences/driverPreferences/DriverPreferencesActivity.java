/*
 * Hosts the driver preference list and confirms deletions. The adapter reports a tapped driver
 * through Callback, and the activity remembers that driver and opens a confirmation dialog. The
 * dialog's delete button then hands the remembered driver to the fragment found in the layout.
 */
package com.lantara.android.template.driverPreferences.driverPreferences;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.lantara.android.sdk.model.User;
import com.lantara.android.template.BaseActivity;
import com.lantara.android.template.R;

public class DriverPreferencesActivity extends BaseActivity implements DriverPreferencesAdapter.Callback {

    /**
     * Set on each tap and read by deleteListener, because the shared listener has no other way to
     * know which driver the dialog is about.
     */
    private User selectedUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_preferences);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.setToolbarBack();
    }

    private DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Fragment topFragment = getSupportFragmentManager().findFragmentById(R.id.dr_driver_preferences_fragment);
            // The fragment is looked up at click time rather than kept, and the instanceof test
            // also rejects null. The delete is dropped if that container holds anything else.
            if (topFragment != null && topFragment instanceof DriverPreferencesFragment)
                ((DriverPreferencesFragment) topFragment).doDeleteDriverPreference(selectedUser);
        }
    };

    @Override
    public void onDriverClicked(User user) {
        selectedUser = user;
        // A dialog shown on a finishing activity may not attach to a window, so a tap during
        // finish only records the driver.
        if (!isFinishing())
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.delete_driver_preference).concat(getString(R.string.symbol_question)))
                    .setMessage(getString(R.string.delete_driver_preference_message))
                    .setPositiveButton(getString(R.string.delete), deleteListener)
                    .setNegativeButton(android.R.string.cancel, null).show();
    }
}
