/*
 * Hosts the corporate account list screen. The toolbar becomes a back control that closes the
 * activity, CorporateAccountsFragment is placed in the content frame, and the floating button logs
 * an analytics event before opening the add-account screen. Loading and showing the list is left
 * entirely to the fragment.
 */
package com.lantara.android.template.corporateAccounts.corporateAccounts;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.template.R;
import com.lantara.android.template.corporateAccounts.addCorporateAccount.AddCorporateAccountActivity;

public class CorporateAccountsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_corporate_accounts);

        Toolbar amToolBar = (Toolbar) findViewById(R.id.tb_lantara);
        if (amToolBar != null) {
            setSupportActionBar(amToolBar);
            // The back arrow enabled below is handled here by finishing the activity.
            amToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        ActionBar amActionBar = getSupportActionBar();
        if (amActionBar != null) {
            // add back arrow
            amActionBar.setDisplayHomeAsUpEnabled(true);
        }

        CorporateAccountsFragment corporateAccountsFragment =
                (CorporateAccountsFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // After recreation, for example on rotation, the fragment manager restores the fragment
        // into contentFrame. A new instance is therefore added only when none is found; replacing
        // it every time would throw away the restored one and load again.
        if (corporateAccountsFragment == null) {
            // Add CorporateAccountsFragment to the layout.
            corporateAccountsFragment = CorporateAccountsFragment.newInstance();
            showFragment(corporateAccountsFragment);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.corporate_accounts_fab);
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Send analytics for adding an account
                    AnalyticsUtils.track(CorporateAccountsActivity.this,
                            getString(R.string.analytics_event_add_account_button_clicked));

                    // The event is tracked before the add screen starts. The list picks up changes
                    // on return because the fragment reloads in onResume.
                    startActivity(new Intent(CorporateAccountsActivity.this, AddCorporateAccountActivity.class));
                }
            });
        }
    }

    /**
     * Replaces whatever is in contentFrame with the given fragment and commits. The tag passed is
     * the fragment's own tag, which is null for a fresh instance from newInstance.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentFrame, fragment, fragment.getTag()).commit();
    }
}
