/*
 * Base class for the app's screens. In onCreate it sends a user who already has an active account
 * away from the splash, login and signup screens to the main screen in a fresh task. After every
 * setContentView it looks up the shared toolbar and installs it as the action bar. setToolbarBack
 * then turns that toolbar's navigation icon into a finish action.
 */
package com.lantara.android.template;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lantara.android.shared.util.SessionUtils;

public abstract class BaseActivity extends AppCompatActivity {
    protected Toolbar mActionBarToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        validateUser();
    }

    public void validateUser() {
        if (SessionUtils.hasActiveAccount(this) && (this instanceof SplashActivity
                        || this instanceof LoginActivity
                        || this instanceof SignupActivity)) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back from the
            // main screen cannot return to login or signup.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Binding the toolbar here means subclasses have it as soon as their layout is set.
        getActionBarToolbar();
    }

    protected Toolbar getActionBarToolbar() {
        // Lookup is lazy and cached. It stays null if the layout has no tb_lantara view, and any
        // failure from setSupportActionBar is swallowed.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.tb_lantara);
            if (mActionBarToolbar != null) {
                try {
                    setSupportActionBar(mActionBarToolbar);
                } catch (Throwable e) {
                    // ignore error
                }
            }
        }

        return mActionBarToolbar;
    }

    protected void setToolbarBack() {
        // The layout must contain the toolbar, because the result is dereferenced below without a
        // null check.
        Toolbar toolbar = getActionBarToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    String getActivityName() { return "Template Activity"; }
}
