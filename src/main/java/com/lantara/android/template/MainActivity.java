/*
 * Runs the rider's main screen: a navigation drawer, a toolbar, and a content frame that shows one
 * of four ride fragments. The drawer is a RecyclerView whose adapter holds profile and account
 * items as headers, the rider's rides as rows, and payment, history, accounts and settings items
 * in a footer. loadRides fetches the rides after the session is validated, stores them in rides
 * and hands them to the adapter, then showCurrentRide may open the single open ride or open the
 * drawer. setFragment picks the fragment from the ride's state and places it under a string tag,
 * which the visibility checks and getters use to find it again. Login state decides which drawer
 * items show, and push broadcasts received between onResume and onPause refresh whichever ride
 * fragment is on screen.
 */
package com.lantara.android.template;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.dialog.ProfileDialog;
import com.lantara.android.shared.util.AnalyticsUtils;
import com.lantara.android.shared.util.DeepLinkUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.template.corporateAccounts.corporateAccounts.CorporateAccountsActivity;
import com.lantara.android.template.redcap.RedCapUtils;
import com.lantara.android.template.utils.RiderError;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the callback target for the fragments, dialogs and list adapter it hosts, forwarding
 * most calls to whichever fragment is currently visible.
 */
public class MainActivity extends BaseRideActivity implements View.OnClickListener,
        ProfileDialog.Callback,
        BaseRideFragment.Callback,
        RideExtraDetailsDialog.Callback,
        RideListAdapterNew.Callbacks,
        RideSetupFragment.Callbacks,
        TipDialog.Callback
{
    /**
     * Request code for starting SplashActivity from the logged-out header; a RESULT_OK reply with
     * this code restores the drawer items and loads rides.
     */
    public static final int REQUEST_LOGIN = 1000;

    protected DrawerLayout mDrawerLayout;
    private TextView nameView;
    private TextView emailView;
    private CircleImageView pictureView;
    private ImageView dropdownArrow;
    private FrameLayout dropdownContainer;
    private View headerView;
    private RecyclerView drawerRecyclerView;
    private ActionBarDrawerToggle drawerToggle;
    private View scheduleItem;
    private View editProfileItem;
    private View logoutItem;
    private View paymentItem;
    private View historyItem;
    private View corporateItem;
    private View settingsItem;
    private View myRidesHeader;
    private TextView myRidesView;
    /**
     * Built once in onCreate and reused by each onResume registration, so it must exist before the
     * first resume.
     */
    private IntentFilter intentFilter;
    private User user;
    private RideListAdapterNew rideListAdapter;
    /**
     * Starts as an empty immutable list so showCurrentRide's size check works before any load;
     * loads and logout replace it by assignment rather than adding to it.
     */
    private List<RiderRide> rides = Collections.<RiderRide>emptyList();
    /**
     * Keeps the latest rides request so onRestart can tell whether onStop cancelled it before it
     * finished.
     */
    private Request ridesRequest;
    /**
     * Registered only while the activity is resumed, so pushes arriving in the background are not
     * handled here.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getActivityName(), "Responding to push.");
            if (intent != null)
            {
                // Minus one is the default when the extra is absent, and in that case no
                // notification is cancelled.
                int notificationId = intent.getIntExtra("com.lantara.android.extra.NOTIFICATION_ID", -1);
                if (notificationId != -1)
                {
                    m_notificationManager.cancel(notificationId);
                }
                // The notification is cancelled for any received intent, but only these two
                // actions trigger a refresh of the visible ride fragment.
                if (intent.getAction().contentEquals("com.lantara.android.action.EVENT") ||
                        intent.getAction().contentEquals("com.lantara.android.action.NEWCHAT")) {
                    refreshVisibleRide();
                }
            }
        }
    };

    @Override
    public void onBackPressed()
    {
        // Checks in priority order: an open drawer closes first; then, with no back stack and the
        // setup fragment showing open ride details, only the details close; otherwise the default
        // back action runs.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawers();
        else if (getSupportFragmentManager().getBackStackEntryCount() == 0 && isRideSetupVisible() && isRideDetailsOpen()){
            getRideSetupFragment().closeRideDetails();
        } else
            super.onBackPressed();
    }

    /**
     * Expects the setup fragment to exist; onBackPressed calls it only after isRideSetupVisible
     * passes, because the && short-circuits.
     */
    private boolean isRideDetailsOpen() {
        return getRideSetupFragment().isRideDetailsOpen();
    }

    @Override
    public void onLocationChanged(Location location){
        super.onLocationChanged(location);
        // The inherited handler runs first, and the location is forwarded only while the inherited
        // mLatLng is non-null, and only to the setup or active fragment if one is visible.
        if (mLatLng != null)
        {
            if (isRideSetupVisible())
            {
                getRideSetupFragment().updateLocation(location, false);
            }
            else if (isRideActiveVisible())
            {
                getRideActiveFragment().updateLocation(location);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Results with this request code go straight to the setup fragment's placesResult,
        // whatever the result code.
        if (requestCode == 500)
        {
            getRideSetupFragment().placesResult(resultCode, data);
        }
        else if ((requestCode == RiderError.REQUEST_PAYMENT ||
                requestCode == RideSetupFragment.REQUEST_AUTH_CREATE_RIDE) &&
                resultCode == Activity.RESULT_OK)
        {
            // A completed sign-in for ride creation means the rider is now logged in, so the
            // drawer items hidden in the logged-out state come back.
            if (requestCode == RideSetupFragment.REQUEST_AUTH_CREATE_RIDE) {
                initHeaderViews();
            }
            if (isRideSetupVisible())
            {
                // The check is posted to the main thread's queue, so it runs after this callback
                // returns instead of inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        getRideSetupFragment().checkRideValues();
                    }
                });
            }
        }
        else if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK)
        {
            // After login, the drawer is restored and rides are fetched; the name, email and
            // picture are filled by updateUserInfo when onResume runs.
            initHeaderViews();
            loadRides();
        }
    }

    /**
     * Mostly reverses showLoggedOutState: it clears the header's login click listener and shows
     * the main items again. It leaves edit profile and logout hidden, and the picture and email
     * are left for updateUserInfo.
     */
    private void initHeaderViews() {
            headerView.setOnClickListener(null);
            dropdownArrow.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            scheduleItem.setVisibility(View.VISIBLE);
            myRidesHeader.setVisibility(View.VISIBLE);
            paymentItem.setVisibility(View.VISIBLE);
            historyItem.setVisibility(View.VISIBLE);
            corporateItem.setVisibility(View.VISIBLE);
            settingsItem.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        // Forwarded so the drawer toggle's icon follows the new configuration.
        drawerToggle.onConfigurationChanged(configuration);
    }

    @Override
    public void onClick(View v){
        // Drawer items are matched by the ids createNavigationItem set on their containers, and
        // the other entries use ids from the header layout.
        if (v.getId() == R.id.picture_navigation_header)
        {
            showProfileDialog();
        }
        else if (v.getId() == R.id.dr_dropdown_container_navigation_header)
        {
            toggleAccountDropdown();
        }
        else if (v.getId() == R.id.dr_navigation_headeritem_schedule_container)
        {
            AnalyticsUtils.track(this, getString(R.string.analytics_event_new_ride_button_clicked));
            // Clears any selected ride row before the content switches back to ride setup.
            rideListAdapter.deselectView();
            showRideSetup();
        }
        else if (v.getId() == R.id.dr_navigation_headeritem_edit_profile_container)
        {
            AnalyticsUtils.track(this, getString(R.string.analytics_event_edit_profile_button_clicked));

            startActivity(new Intent(this, EditProfileActivity.class));
        }
        else if (v.getId() == R.id.dr_navigation_headeritem_logout_container)
        {
            AnalyticsUtils.track(this, getString(R.string.analytics_event_log_out_button_clicked));

            confirmLogout();
        }
        else if (v.getId() == R.id.dr_navigation_footeritem_payment_container)
        {
            AnalyticsUtils.track(this, getString(R.string.analytics_event_payment_button_clicked));

            startActivity(new Intent(this, PaymentMethodsActivity.class));
        }
        else if (v.getId() == R.id.dr_navigation_footeritem_history_container)
        {
            AnalyticsUtils.track(this, getString(R.string.analytics_event_ride_history_button_clicked));

            startActivity(new Intent(this, RideHistoryActivity.class));
        }
        else if (v.getId() == R.id.dr_navigation_footeritem_corporate_container)
        {
            AnalyticsUtils.track(this, getString(R.string.analytics_event_accounts_button_clicked));

            startActivity(new Intent(this, CorporateAccountsActivity.class));
        }
        else if (v.getId() == R.id.dr_navigation_footeritem_settings_container)
        {
            AnalyticsUtils.track(this, getString(R.string.analytics_event_settings_button_clicked));

            startActivity(new Intent(this, SettingsActivityNew.class));
        }
    }

    /**
     * Logging out only starts from the positive button; cancel dismisses the dialog and keeps the
     * session.
     */
    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.log_out))
                .setMessage(getString(R.string.log_out_message, getString(R.string.app_name)))
                .setPositiveButton(getString(R.string.log_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void logout() {
        // The progress dialog is shown before session validation and handed to it, then dismissed
        // by whichever response listener runs.
        final ProgressDialog progressDialog = DialogUtils.BuildProgressDialog(this);
        progressDialog.show();
        SessionUtils.validateSession(this, progressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid()
            {
                Request request = RequestHelper.getInstance(MainActivity.this).BuildLogoutRequest(SessionUtils.getAccessToken(MainActivity.this), new Response.Listener() {
                    @Override
                    public void onResponse(Object response)
                    {
                        // The response may arrive after the activity starts finishing, so all UI
                        // and state changes are skipped in that case.
                        if (!isFinishing()) {
                            progressDialog.dismiss();
                            // Clears stored auth and user data, switches the drawer to the
                            // logged-out state, puts ride setup in the content frame and empties
                            // the ride list.
                            SessionUtils.invalidateAuthData(MainActivity.this);
                            UserUtils.invalidateUser(MainActivity.this);
                            showLoggedOutState();
                            setFragment(null, false);
                            // Takes back the rides the open account dropdown hid, so that none stays behind.
                            rideListAdapter.showItems(true);
                            rideListAdapter.updateData(rides = new ArrayList<RiderRide>());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e)
                    {
                        // On failure the progress dialog is dismissed and the error is handed to
                        // ErrorHelper, while local session data is left as it was.
                        if (!isFinishing()) {
                            progressDialog.dismiss();
                            ErrorHelper.handleError(MainActivity.this, e, null);
                        }
                    }
                });
                request.setTag(this);
                VolleyHelper.getInstance(MainActivity.this).addToRequestQueue(request);
            }
        });
    }

    private void toggleAccountDropdown(){
        // The schedule item's visibility serves as the dropdown state: visible means closed.
        // Opening it swaps book-a-ride and the rides header for edit profile and logout and hides
        // the ride rows; closing it reverses each step.
        if (scheduleItem.getVisibility() == View.VISIBLE)
        {
            dropdownArrow.setImageResource(R.drawable.ic_arrow_drop_up_white_24dp);
            scheduleItem.setVisibility(View.GONE);
            myRidesHeader.setVisibility(View.GONE);
            editProfileItem.setVisibility(View.VISIBLE);
            logoutItem.setVisibility(View.VISIBLE);
            rideListAdapter.showItems(false);
        }
        else
        {
            dropdownArrow.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
            scheduleItem.setVisibility(View.VISIBLE);
            myRidesHeader.setVisibility(View.VISIBLE);
            editProfileItem.setVisibility(View.GONE);
            logoutItem.setVisibility(View.GONE);
            rideListAdapter.showItems(true);
        }
    }

    private void showProfileDialog(){
        // Uses the user cached by the last updateUserInfo; the picture only gets this listener
        // when that user was non-null.
        DialogUtils.ShowProfileDialog(user, false, getSupportFragmentManager());
    }

    private void showRideSetup()
    {
        // setFragment(null) would return early anyway, but this check also skips its side effects
        // on a visible setup screen (resetting the stored ride and the list selection). The drawer
        // closes in both cases.
        if (!isRideSetupVisible())
            setFragment(null, false);
        mDrawerLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.dr_main_menuitem_refresh)
        {
            // On the setup screen, refresh reloads the ride list; on any other screen it refreshes
            // the visible ride fragment. The item is not consumed, because the base class result
            // is returned.
            if (isRideSetupVisible()) {
                loadRides();
            }
            else
            {
                refreshVisibleRide();
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Without an account, this package case finishes at once without setting a layout, so none
        // of the views below are created.
        if (!SessionUtils.hasActiveAccount(this) &&
                RedCapUtils.isRedCap(getPackageName())) {
            // No active account: launch splash for login
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_main_new);
            Toolbar toolbar = (Toolbar) findViewById(R.id.tb_lantara);
            setSupportActionBar(toolbar);

            // Must run before onResume, which registers the receiver with this filter.
            initIntentFilter();

            drawerRecyclerView = (RecyclerView) findViewById(R.id.dr_recycler_view_drawer_main);
            drawerRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            drawerRecyclerView.setHasFixedSize(true);


            // Inflated without a parent because the adapter places it as a header row and not the
            // activity layout.
            headerView = getLayoutInflater().inflate(R.layout.navigation_header, null, false);

            final LinearLayout footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.navigation_footer_container, null, false);

            // Each navigation item gets its container id here, and onClick uses that id to tell
            // the items apart.
            scheduleItem = createNavigationItem(R.id.dr_navigation_headeritem_schedule_container, R.drawable.ic_add_circle_black_24dp, getString(R.string.book_a_ride));
            scheduleItem.setOnClickListener(this);

            myRidesHeader = getLayoutInflater().inflate(R.layout.navigation_my_rides_header, null, false);
            myRidesView = (TextView) myRidesHeader.findViewById(R.id.dr_my_rides_textview);
            // Shows a count of zero until the first rides response updates it.
            myRidesView.setText(getString(R.string.my_rides, 0));

            editProfileItem = createNavigationItem(R.id.dr_navigation_headeritem_edit_profile_container, R.drawable.ic_account_circle_black_24dp, getString(R.string.edit_profile));
            editProfileItem.setOnClickListener(this);
            // Edit profile and logout start hidden, and only the account dropdown shows them.
            editProfileItem.setVisibility(View.GONE);

            logoutItem = createNavigationItem(R.id.dr_navigation_headeritem_logout_container, R.drawable.ic_vpn_key_black_24dp, getString(R.string.log_out));
            logoutItem.setOnClickListener(this);
            logoutItem.setVisibility(View.GONE);

            paymentItem = createNavigationItem(R.id.dr_navigation_footeritem_payment_container, R.drawable.ic_payment_black_24dp, getString(R.string.payment));
            paymentItem.setOnClickListener(this);

            historyItem = createNavigationItem(R.id.dr_navigation_footeritem_history_container, R.drawable.ic_history_black_24dp, getString(R.string.ride_history));
            historyItem.setOnClickListener(this);

            corporateItem = createNavigationItem(R.id.dr_navigation_footeritem_corporate_container, R.drawable.ic_corporate_briefcase, getString(R.string.accounts));
            corporateItem.setOnClickListener(this);

            settingsItem = createNavigationItem(R.id.dr_navigation_footeritem_settings_container, R.drawable.ic_settings_black_24dp, getString(R.string.settings));
            settingsItem.setOnClickListener(this);

            // The adapter starts with the current rides list; the five headers are added in this
            // order, and the four footer items go into one container added as a single footer.
            rideListAdapter = new RideListAdapterNew(this, rides);
            rideListAdapter.addHeader(headerView);
            rideListAdapter.addHeader(scheduleItem);
            rideListAdapter.addHeader(myRidesHeader);
            rideListAdapter.addHeader(editProfileItem);
            rideListAdapter.addHeader(logoutItem);

            footerLayout.addView(paymentItem);
            footerLayout.addView(historyItem);
            footerLayout.addView(corporateItem);
            footerLayout.addView(settingsItem);

            rideListAdapter.addFooter(footerLayout);

            drawerRecyclerView.setAdapter(rideListAdapter);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.white_dark));

            // These views are found through headerView, which is not yet part of the activity's
            // view tree, so the activity's findViewById would not reach them.
            pictureView = (CircleImageView) headerView.findViewById(R.id.picture_navigation_header);
            nameView = (TextView)headerView.findViewById(R.id.name_navigation_header);
            emailView = (TextView)headerView.findViewById(R.id.email_navigation_header);
            dropdownArrow = (ImageView)headerView.findViewById(R.id.dr_dropdown_navigation_header);
            dropdownArrow.setImageResource(R.drawable.ic_arrow_drop_down_white_24dp);
            dropdownContainer = (FrameLayout) headerView.findViewById(R.id.dr_dropdown_container_navigation_header);
            dropdownContainer.setOnClickListener(this);

            // Opening and closing both rebuild the options menu and send the same analytics event.
            drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

                @Override
                public void onDrawerClosed(View drawerView){
                    super.onDrawerClosed(drawerView);
                    supportInvalidateOptionsMenu();
                    AnalyticsUtils.track(MainActivity.this, getString(R.string.analytics_event_nav_button_clicked));
                }

                @Override
                public void onDrawerOpened(View drawerView){
                    super.onDrawerOpened(drawerView);
                    supportInvalidateOptionsMenu();
                    AnalyticsUtils.track(MainActivity.this, getString(R.string.analytics_event_nav_button_clicked));
                }
            };

            mDrawerLayout.setDrawerListener(drawerToggle);
            // Fragment Stuff
            if (savedInstanceState == null) {
                setFragment(null, false);
            }
        }
    }

    /**
     * Each call inflates a new item view. Its children share the same ids across items, so they
     * are looked up through the returned container, whose own id is replaced by containerViewId.
     */
    private View createNavigationItem(int containerViewId, int drawableResId, String itemText) {
        View container = getLayoutInflater().inflate(R.layout.navigation_header_item, null, false);
        container.setId(containerViewId);
        ImageView imageView = (ImageView) container.findViewById(R.id.dr_navigation_headeritem_imageview);
        imageView.setImageResource(drawableResId);
        TextView textView = (TextView) container.findViewById(R.id.dr_navigation_headeritem_textview);
        textView.setText(itemText);
        return container;
    }

    private void initIntentFilter()
    {
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.lantara.android.action.EVENT");
        intentFilter.addAction("com.lantara.android.action.NEWCHAT");
    }

    /**
     * The toggle is synced after state restore so its icon matches whether the drawer is open;
     * rides load here only when an account is active.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
        if (SessionUtils.hasActiveAccount(this)) {
            loadRides();
        }
    }

    @Override
    public void sendToMain() {
        super.sendToMain();
        // After the base class handling, the content returns to ride setup.
        setFragment(null, false);
    }

    /**
     * Only the first visible ride fragment in this order is refreshed; when ride setup is showing,
     * nothing happens.
     */
    void refreshVisibleRide()
    {
        if (isRideWaitingVisible())
        {
            getRideWaitingFragment().doRefreshRide(true);
        }
        else if (isRideActiveVisible())
        {
            getRideActiveFragment().doRefreshRide(true);
        }
        else if (isRideCompleteVisible())
        {
            getRideCompleteFragment().doRefreshRide(true);
        }
    }

    private void loadRides(){
        // The fetch only starts once the session has been validated, and it is skipped if the
        // activity is finishing by then.
        SessionUtils.validateSession(this, new SessionUtils.Callback(){
            @Override
            public void onSessionValid()
            {
                if (!isFinishing())
                {
                    Request request = RequestHelper.getInstance(MainActivity.this).BuildGetRidesRequest(SessionUtils.getAccessToken(MainActivity.this), new Response.Listener() {
                        @Override
                        public void onResponse(Object response)
                        {
                            // The listener receives the response as Object, and it is cast to the
                            // rider's ride list without a check.
                            handleRides((List<RiderRide>) response);
                        }

                        public void handleRides(List<RiderRide> response)
                        {
                            if (!isFinishing())
                            {
                                rides = response;
                                rideListAdapter.updateData(rides);
                                // The count label changes only for a non-null response, so it
                                // keeps the previous count otherwise.
                                if (rides != null)
                                    myRidesView.setText(getString(R.string.my_rides, rides.size()));
                                showCurrentRide();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError e)
                        {
                            if (!isFinishing())
                            {
                                ErrorHelper.handleError(MainActivity.this, e, null);
                            }
                        }
                    });

                    // Tagged with the activity so onStop's cancelAll drops it, and kept in
                    // ridesRequest so onRestart can see that cancellation.
                    request.setTag(MainActivity.this);
                    ridesRequest = request;
                    VolleyHelper.getInstance(MainActivity.this).addToRequestQueue(request);
                }
            }
        });
    }

    /**
     * Acts only while ride setup is showing, so it never pulls the rider away from an open ride
     * screen. With one ride, that ride opens unless its status is Completed, and row 0 is selected
     * either way. With several rides, for example three, the drawer opens for the rider to choose.
     */
    private void showCurrentRide()
    {
        if (!this.isFinishing() && rides.size() > 0 && isRideSetupVisible())
        {
            if (rides.size() == 1)
            {
                RiderRide ride = rides.get(0);
                if (ride != null && ride.getStatus() != null && !ride.getStatus().equals(Ride.RideStatus.Completed.getValue()))
                {
                    setFragment(ride, false);
                }
                rideListAdapter.selectView(0);
            }
            else
            {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // A deep link session starts each time the activity becomes visible.
        DeepLinkUtils.startSession(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The new intent is handed to DeepLinkUtils; the activity's own getIntent is not changed
        // here.
        DeepLinkUtils.setIntent(this, intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The header is refreshed on every resume, so profile changes made in other screens show
        // on return.
        if (SessionUtils.hasActiveAccount(this)) {
            updateUserInfo();
        } else {
            showLoggedOutState();
        }
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // activity is in the foreground.
        sBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    private void showLoggedOutState() {
        // While logged out, a tap anywhere on the header starts login for a result handled under
        // REQUEST_LOGIN.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        });
        pictureView.setImageResource(R.drawable.ic_profile_big);
        pictureView.setOnClickListener(null);
        nameView.setVisibility(View.GONE);
        // The email line is reused for the log-in prompt; updateUserInfo writes the email back
        // once a user is stored.
        emailView.setText(getString(R.string.log_in_signup));
        dropdownArrow.setVisibility(View.GONE);
        scheduleItem.setVisibility(View.GONE);
        myRidesHeader.setVisibility(View.GONE);
        editProfileItem.setVisibility(View.GONE);
        logoutItem.setVisibility(View.GONE);
        // Every drawer item is hidden, which leaves only the header's log-in prompt in the drawer.
        paymentItem.setVisibility(View.GONE);
        historyItem.setVisibility(View.GONE);
        corporateItem.setVisibility(View.GONE);
        settingsItem.setVisibility(View.GONE);
    }

    @Override
    protected void onPause(){
        super.onPause();
        sBroadcastManager.unregisterReceiver(receiver);
    }

    private void updateUserInfo() {
        // With no stored user the dropdown is hidden, so the account menu cannot be opened.
        user = UserUtils.getUser(this);

        if (user == null) {
            dropdownContainer.setVisibility(View.GONE);
        } else {
            dropdownContainer.setVisibility(View.VISIBLE);
            // The name is written only when both parts are non-empty; otherwise the earlier text
            // stays in place.
            if (!TextUtils.isEmpty(user.getFirstName()) && !TextUtils.isEmpty(user.getLastName())) {
                nameView.setText(user.getFirstName() + " " + user.getLastName());
            }
            if (!TextUtils.isEmpty(user.getEmail())) {
                emailView.setText(user.getEmail());
            }
            if (!TextUtils.isEmpty(user.getPhoto())) {
                // The same default image serves as placeholder and error image, so a failed load
                // looks like having no photo.
                Picasso.with(this)
                        .load(user.getPhoto())
                        .placeholder(R.drawable.ic_profile_big)
                        .error(R.drawable.ic_profile_big)
                        .into(pictureView);
            }
            pictureView.setOnClickListener(this);
        }
    }

    /**
     * Records the ride through RideUtils before anything else, even on early returns. A null ride
     * or one failing checkRideStatus gets setup; a Completed status gets the complete screen; an
     * accepted driver with a driver gets the active screen; anything else gets waiting. force
     * replaces a visible fragment of the same kind, but setup is never replaced.
     */
    protected void setFragment(RiderRide ride, boolean force)
    {
        RideUtils.setRide(this, ride);

        Fragment fragment;
        String fragmentTag;
        if (ride == null || !checkRideStatus(ride)) {
            scheduleItem.setSelected(true);
            rideListAdapter.deselectView();
            if (isRideSetupVisible())
            {
                return;
            }
            fragment = new RideSetupFragment();
            fragmentTag = "rideSetupFragment";
        }
        else {
            scheduleItem.setSelected(false);
            if (ride.getStatus() != null && ride.getStatus().equals(Ride.RideStatus.Completed.getValue())) {
                if (!force && isRideCompleteVisible())
                {
                    return;
                }
                fragment = new RideCompleteFragment();
                fragmentTag = "rideCompleteFragment";
            } else if (ride.getAcceptedDriver() != null && ride.getAcceptedDriver().getDriver() != null) {
                if (!force && isRideActiveVisible())
                {
                    return;
                }
                fragment = new RideActiveFragment();
                fragmentTag = "rideActiveFragment";
            } else {
                if (!force && isRideWaitingVisible())
                {
                    return;
                }
                fragment = new RideWaitingFragment();
                fragmentTag = "rideWaitingFragment";
            }
        }

        // The transaction is skipped while finishing, so a late callback does not commit onto a
        // closing activity.
        if (!isFinishing()) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment, fragmentTag)
                    .commit();
        }
    }

    /**
     * Each tag here must match the one setFragment uses for that fragment, and each getter returns
     * null when the fragment is absent.
     */
    private boolean isRideSetupVisible()
    {
        RideSetupFragment rideSetupFragment = (RideSetupFragment) getSupportFragmentManager().findFragmentByTag("rideSetupFragment");
        return rideSetupFragment != null && rideSetupFragment.isVisible();
    }

    private boolean isRideWaitingVisible()
    {
        RideWaitingFragment fragment = (RideWaitingFragment) getSupportFragmentManager().findFragmentByTag("rideWaitingFragment");
        return fragment != null && fragment.isVisible();
    }

    private boolean isRideActiveVisible()
    {
        RideActiveFragment fragment = (RideActiveFragment) getSupportFragmentManager().findFragmentByTag("rideActiveFragment");
        return fragment != null && fragment.isVisible();
    }

    private boolean isRideCompleteVisible()
    {
        RideCompleteFragment fragment = (RideCompleteFragment) getSupportFragmentManager().findFragmentByTag("rideCompleteFragment");
        return fragment != null && fragment.isVisible();
    }

    private RideSetupFragment getRideSetupFragment(){
        return (RideSetupFragment) getSupportFragmentManager().findFragmentByTag("rideSetupFragment");
    }

    private RideWaitingFragment getRideWaitingFragment(){
        return (RideWaitingFragment) getSupportFragmentManager().findFragmentByTag("rideWaitingFragment");
    }

    private RideActiveFragment getRideActiveFragment(){
        return (RideActiveFragment) getSupportFragmentManager().findFragmentByTag("rideActiveFragment");
    }

    private RideCompleteFragment getRideCompleteFragment(){
        return (RideCompleteFragment) getSupportFragmentManager().findFragmentByTag("rideCompleteFragment");
    }

    /**
     * loadRides is asynchronous, so the new ride's screen is placed first; when the list arrives,
     * showCurrentRide does nothing unless setup is showing by then.
     */
    @Override
    public void onRideCreated(final RiderRide ride) {
        loadRides();
        setFragment(ride, false);
    }

    /**
     * The call is not forced, so the screen switches only when the ride's state maps to a
     * different fragment kind.
     */
    @Override
    public void onRideRefreshed(RiderRide ride)
    {
        setFragment(ride, false);
    }

    @Override
    public void onRideComplete() {
        // Reloads the list so it reflects the completed ride, and returns to ride setup.
        loadRides();
        setFragment(null, false);
    }

    @Override
    public void onRideClicked(RiderRide ride) {
        AnalyticsUtils.track(this, getString(R.string.analytics_event_ride_list_clicked));

        mDrawerLayout.closeDrawers();
        // Forced, so picking another ride whose screen is the same kind as the visible one still
        // replaces that fragment.
        setFragment(ride, true);
    }

    @Override
    public void onEditProfile(){
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cancels pending requests tagged with this activity, including the rides load that
        // onRestart checks.
        if (VolleyHelper.getInstance(this).getRequestQueue() != null)
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // The rides load that onStop cancelled starts again.
        if (ridesRequest != null && ridesRequest.isCanceled())
            loadRides();
    }

    @Override
    public void UseTip(int tipValue)
    {
        // The tip is forwarded only while the complete screen is visible; otherwise it is dropped.
        if (isRideCompleteVisible())
            getRideCompleteFragment().UseTip(tipValue);
    }

    @Override
    public void onRideExtraDetailsSaved(TempRide tempRide)
    {
        // The details are forwarded only while ride setup is visible; otherwise they are dropped.
        if (isRideSetupVisible())
        {
            getRideSetupFragment().onRideExtraDetailsSaved(tempRide);
        }
    }
}
