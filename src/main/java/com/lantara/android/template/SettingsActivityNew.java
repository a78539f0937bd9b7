/*
 * Hosts the settings screen and sets its toolbar as the support action bar, with an up arrow that
 * finishes the activity. setContentView is overridden so the toolbar is looked up right after the
 * layout is set. onActivityResult forwards results to the settings fragment in the layout, because
 * that fragment starts its activities through this activity.
 */
package com.lantara.android.template;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

public class SettingsActivityNew extends AppCompatActivity {

    /**
     * Cached by getActionBarToolbar; it stays null until a layout containing the toolbar id has
     * been set.
     */
    private Toolbar toolbar;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_new);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getActionBarToolbar();
    }

    /**
     * @return the Toolbar's instance.
     */
    protected Toolbar getActionBarToolbar() {
        // Looked up once and then returned from the cache. If the layout has no toolbar, the field
        // stays null and the lookup runs again on the next call.
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.tb_lantara);
            if (toolbar != null) {
                try {
                    setSupportActionBar(toolbar);
                } catch (Throwable e) {
                }
            }
        }
        return toolbar;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate has set the layout, so the toolbar lookup has already
        // happened by this point.
        Toolbar toolbar = getActionBarToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive here and not at the fragment, because the fragment calls the activity's
        // startActivityForResult. The request code is passed on unchanged.
        Fragment settingsFragment = getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
        if (settingsFragment != null) {
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
