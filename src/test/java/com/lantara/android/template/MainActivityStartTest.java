/*
 * Starts the app through RunApp against the API from ApiTestSupport and checks what a logged-out
 * user sees first: MainActivity with a visible RideSetupFragment in its content frame, and the
 * drawer header offering log in or sign up. It then binds the drawer's header row again to check
 * that the very same header TextView moves into the new row.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantara.android.shared.widget.LantaraHeaderFooterRecyclerViewAdapter;
import com.lantara.testing.ApiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @BeforeClass
    public static void startApi() {
        // Runs once before the tests, so the app's start-up requests have a server to reach.
        ApiTestSupport.server();
    }

    @Test
    public void startShowsRideSetupLoggedOut() throws Exception {
        // No sign-in happens first, so the app starts logged out.
        Activity activity = RunApp.startApp();

        assertTrue(activity instanceof MainActivity);
        Fragment fragment = ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(fragment instanceof RideSetupFragment);
        assertTrue(fragment.isVisible());
        TextView header = (TextView) activity.findViewById(R.id.email_navigation_header);
        assertEquals(activity.getString(R.string.log_in_signup), header.getText().toString());

        // The drawer's header, bound again to another row, moves into that row.
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.dr_recycler_view_drawer_main);
        // createViewHolder followed by bindViewHolder at position 0 is the same pair of calls the
        // RecyclerView makes itself. assertSame requires the identical TextView object, not an
        // equal copy.
        RecyclerView.ViewHolder row = drawer.getAdapter().createViewHolder(drawer, LantaraHeaderFooterRecyclerViewAdapter.TYPE_HEADER);
        drawer.getAdapter().bindViewHolder(row, 0);
        assertSame(header, ((ViewGroup) row.itemView).findViewById(R.id.email_navigation_header));
    }
}
