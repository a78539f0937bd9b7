package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.lantara.testing.ApiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @BeforeClass
    public static void startApi() {
        ApiTestSupport.server();
    }

    @Test
    public void startShowsRideSetupLoggedOut() throws Exception {
        Activity activity = RunApp.startApp();

        assertTrue(activity instanceof MainActivity);
        Fragment fragment = ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(fragment instanceof RideSetupFragment);
        assertTrue(fragment.isVisible());
        TextView header = (TextView) activity.findViewById(R.id.email_navigation_header);
        assertEquals(activity.getString(R.string.log_in_signup), header.getText().toString());
    }
}
