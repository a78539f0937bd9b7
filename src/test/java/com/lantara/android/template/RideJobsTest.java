/*
 * Plays a rider's ride from booking through to rating against the API server, with the test acting
 * as the driver by sending SDK requests through send(). Rides are booked and moved through driver
 * steps before or while the app runs. start() launches the app through RunApp, and the tests then
 * read the main screen's fragments, drawer, map markers, chat and notifications. Pushes are handed
 * to DRFirebaseMessagingService directly by push(). Some steps run inside
 * synchronized(server().store), so that anything else locking the store waits until the block
 * ends.
 */
package com.lantara.android.template;

import static com.lantara.testing.ApiTestSupport.await;
import static com.lantara.testing.ApiTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ActivityUtils;
import com.lantara.testing.ApiTestSupport;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

/** A booked ride's jobs from the app's start, the test acting as the driver through the SDK. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {
    /**
     * The id the seeded driver is expected to have; the rating test expects it first in the
     * rider's preferred drivers.
     */
    static final String DRIVER = "driver-ana";

    @BeforeClass
    public static void startApi() {
        // Starts the API once for the class. The chat test calls server() again after pointing
        // requests at a closed port.
        server();
    }

    @Test
    public void myRidesListsRidesOpensEachByStatusAndReloads() throws Exception {
        String rider = rider();
        // One ride is left waiting and one is fulfilled by the driver, so opening each should show
        // a different fragment.
        RiderRide waiting = book(rider, "Union Square", 0), active = book(rider, "Civic Center", 0);
        drive(driver(), active.getId(), "fulfill");
        MainActivity main = start();

        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is expected to open on start. computeScroll steps its animation, which
        // Robolectric does not advance on its own, until the drawer reports open.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(Gravity.START);
        });
        assertEquals("My rides (2)", myRides(main));
        // layout() gives the RecyclerView a size so that it creates its row views.
        RecyclerView drawer = layout((RecyclerView) main.findViewById(R.id.dr_recycler_view_drawer_main));
        View item = item(drawer, "From: Union Square");
        // The waiting ride's row is expected to end with its start time in the device's time
        // format.
        String time = DateFormat.getTimeFormat(main).format(waiting.getStartTime());
        assertTrue(((TextView) item.findViewById(R.id.tv_ride_date)).getText().toString().endsWith(time));
        // A row bound again to a ride without a scheduled time shows no date.
        RideListAdapterNew rows = new RideListAdapterNew(main, Arrays.asList(waiting, new RiderRide()));
        RecyclerView.ViewHolder holder = rows.onCreateViewHolder(drawer, RideListAdapterNew.TYPE_ITEM);
        // Binding row 0 and then row 1 into the same holder shows whether the second bind clears
        // the date set by the first.
        rows.onBindViewHolder(holder, 0);
        rows.onBindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.tv_ride_date));
        // Tapping a ride shows the fragment that matches its status.
        item.performClick();
        shows(main, RideWaitingFragment.class);
        // The drawer is laid out again before the next read, since its rows may have changed after
        // the tap.
        item(layout(drawer), "From: Civic Center").performClick();
        shows(main, RideActiveFragment.class);

        // The header's schedule item returns to ride setup.
        layout(drawer).findViewById(R.id.dr_navigation_headeritem_schedule_container).performClick();
        shows(main, RideSetupFragment.class);
        // A third ride booked outside the app only shows after the refresh menu item is tapped.
        book(rider, "Pier 39", 0);
        shadowOf(main).clickMenuItem(R.id.dr_main_menuitem_refresh);
        await(() -> myRides(main).equals("My rides (3)"));
    }

    @Test
    public void ridesLoadLeftAtStopStartsAgainOnReturn() throws Exception {
        book(rider(), "Union Square", 0);
        // Resets LocalBroadcastManager's singleton, as start() does, because this test builds
        // MainActivity itself.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ActivityController<MainActivity> main;
        // The activity is created and stopped inside the block, so it stops before its rides load
        // can finish.
        synchronized (server().store) { // the rider leaves the app before the rides arrive
            main = Robolectric.buildActivity(MainActivity.class).setup();
            main.pause().saveInstanceState(new Bundle()).stop();
        }
        // Waits until the stopped screen has no request left, then restarts it; the load is
        // expected to run again and show the ride.
        ApiTestSupport.awaitNoRequests(main.get());
        main.restart().start().resume();
        shows(main.get(), RideWaitingFragment.class);
        assertEquals("My rides (1)", myRides(main.get()));
    }

    @Test
    public void waitingShowsTheRideAndCancelReturnsToSetup() throws Exception {
        // inMinutes 0 books the ride for now, which is shown as "Now".
        RiderRide ride = book(rider(), "Union Square", 0);
        MainActivity main = start();
        shows(main, RideWaitingFragment.class);

        assertEquals("Now", text(main, R.id.tv_ride_waiting_when));
        assertEquals(main.getString(R.string.contacting_drivers), text(main, R.id.tv_ride_waiting_wait_text));
        assertEquals("Union Square", text(main, R.id.tv_ride_waiting_from_value));
        assertEquals("Ferry Building", text(main, R.id.tv_ride_waiting_to_value));

        shadowOf(main).clickMenuItem(R.id.action_ride_waiting_cancel);
        // confirm() presses the positive button of the cancel dialog.
        confirm();
        shows(main, RideSetupFragment.class);
        // The server is expected to record the cancellation.
        assertEquals("canceled", stored(ride).get("status").getAsString());
    }

    @Test
    public void cancellingOneOfTwoRidesShowsTheOther() throws Exception {
        String rider = rider();
        RiderRide cancelled = book(rider, "Union Square", 0);
        book(rider, "Civic Center", 0);
        MainActivity main = start();
        shows(main, RideSetupFragment.class);
        // Keeps the setup screen's map so that its camera can be moved after the screen has been
        // replaced.
        GoogleMap[] setupMap = new GoogleMap[1];
        ((SupportMapFragment) shown(main).getChildFragmentManager().findFragmentById(R.id.ride_setup_framelayout_mapcontainer))
                .getMapAsync(map -> setupMap[0] = map);
        await(() -> setupMap[0] != null);
        // open() waits until the drawer counts at least one ride, then taps the row.
        open(main, "From: Union Square");
        shows(main, RideWaitingFragment.class);

        shadowOf(main).clickMenuItem(R.id.action_ride_waiting_cancel);
        confirm();
        // After one ride is cancelled, the other ride's waiting screen is shown.
        await(() -> shown(main) instanceof RideWaitingFragment && text(main, R.id.tv_ride_waiting_from_value).equals("Civic Center"));
        // A camera move that ends after the setup screen is gone reaches no listener.
        setupMap[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.7955, -122.3937), 16f));
        // Runs the callbacks from the camera move; the test goes on only if none of them throws.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("canceled", stored(cancelled).get("status").getAsString());
        assertEquals("My rides (1)", myRides(main));
    }

    @Test
    public void driverOnTheWayShowsDriverMapBannersAndCalls() throws Exception {
        // The Civic Center pickup is at latitude 37.7793, which the pickup marker is expected to
        // have.
        RiderRide ride = book(rider(), "Civic Center", 0);
        String driver = driver();
        drive(driver, ride.getId(), "fulfill");
        drive(driver, ride.getId(), "en-route");
        MainActivity main = start();
        shows(main, RideActiveFragment.class);

        assertEquals("Ana Reyes", text(main, R.id.tv_ride_confirmed_driver_label));
        assertEquals("Black Toyota Camry · 7ABC123", text(main, R.id.tv_ride_confirmed_vehicle_label));
        // Builds the ETA text as the screen is expected to: the plural for 3 minutes inside
        // driver_arriving_eta.
        String eta = main.getString(R.string.driver_arriving_eta, main.getResources().getQuantityString(R.plurals.numMinutes, 3, 3));
        await(() -> text(main, R.id.tv_ride_confirmed_active_status).equals(eta));
        List<Marker> markers = markers(shown(main));
        assertEquals(2, markers.size());
        // Marker 1 is expected at the pickup (37.7793) and marker 0 at 37.789.
        assertEquals(37.7793, markers.get(1).getPosition().latitude, 1e-4);
        assertEquals(37.789, markers.get(0).getPosition().latitude, 1e-4);
        assertTrue(menuItemVisible(main, R.id.action_ride_confirmed_cancel));

        // Registers an activity that handles ACTION_DIAL with tel: data, so the app can resolve a
        // dialer when the call item is tapped.
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.Dialer");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(dialer, dial);
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_call);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent carries the driver's number as a tel: URI.
        assertEquals("tel:4155550111", call.getDataString());

        drive(driver, ride.getId(), "arrived");
        // Each driver step only shows after the refresh menu item reloads the ride.
        shadowOf(main).clickMenuItem(R.id.dr_main_menuitem_refresh);
        await(() -> text(main, R.id.tv_ride_confirmed_active_status).equals(main.getString(R.string.driver_has_arrived)));
        drive(driver, ride.getId(), "start");
        shadowOf(main).clickMenuItem(R.id.dr_main_menuitem_refresh);
        await(() -> text(main, R.id.tv_ride_confirmed_active_status).equals(main.getString(R.string.ride_in_progress)));
        // Once the ride has started, the cancel item is expected to be hidden.
        assertFalse(menuItemVisible(main, R.id.action_ride_confirmed_cancel));
    }

    @Test
    public void chatListsBothSidesSendsResendsAndReloadsOnPush() throws Exception {
        RiderRide ride = book(rider(), "Civic Center", 0);
        String driver = driver();
        drive(driver, ride.getId(), "fulfill");
        // The driver's message is on the server before the app starts, so it becomes the chat's
        // first row.
        send((ok, err) -> rh().BuildMessageRiderRequest(driver, ride.getId(), "On my way", ok, err));
        MainActivity main = start();
        shows(main, RideActiveFragment.class);
        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_chat);
        // The chat screen is built from the intent main recorded, and main is paused as it would
        // be with the chat in front.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ChatActivity chat = controller.get();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ListView list = (ListView) chat.findViewById(R.id.lv_chat);
        await(() -> list.getCount() == 1);
        assertEquals("On my way", text(row(list, 0), R.id.tv_chat_message));
        ((TextView) chat.findViewById(R.id.et_chat)).setText("Thanks!");
        ((TextView) chat.findViewById(R.id.et_chat)).getEditableText().delete(6, 7);
        // Typing "Thanks!" and deleting index 6 to 7 leaves "Thanks"; the send button is expected
        // to stay clickable after the edit.
        assertTrue(chat.findViewById(R.id.fl_chat_send).isClickable());

        type(chat, "Thanks");
        // The new row shows a progress bar until the server answers.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.pb_chat_send).getVisibility());
        // Two messages in total: the driver's and this one.
        await(() -> stored(ride).getAsJsonObject("chat").getAsJsonArray("messages").size() == 2);
        await(() -> row(list, 1).findViewById(R.id.pb_chat_send).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.tv_chat_time).getVisibility());

        // ServerSocket(0) takes a free port and is closed when the try block ends. The URL then
        // points at a port with no listener, so the next send fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(UrlHelper.URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        type(chat, "Where are you?");
        // server() runs again after the failing send is queued, and the requests that follow are
        // expected to reach the API.
        server();
        // The failed message shows a retry icon, and a no-network toast appears.
        await(() -> row(list, 2).findViewById(R.id.iv_chat_send_failed).getVisibility() == View.VISIBLE);
        assertEquals(chat.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());

        send((ok, err) -> rh().BuildMessageRiderRequest(driver, ride.getId(), "Outside", ok, err));
        // The driver's "Outside" is stored and then pushed with mode "5". The chat is expected to
        // reload with it ahead of the failed local message, and to post no notification 5 while
        // the chat is open.
        push("5", "Outside", ride.getId());
        await(() -> list.getCount() == 4 && text(row(list, 2), R.id.tv_chat_message).equals("Outside"));
        assertEquals("Where are you?", text(row(list, 3), R.id.tv_chat_message));
        assertNull(notification(5));

        // Tapping the retry icon asks to confirm and then resends; both indicators are expected to
        // be gone once the server holds four messages.
        row(list, 3).findViewById(R.id.iv_chat_send_failed).performClick();
        confirm();
        await(() -> stored(ride).getAsJsonObject("chat").getAsJsonArray("messages").size() == 4);
        await(() -> row(list, 3).findViewById(R.id.pb_chat_send).getVisibility() == View.GONE
                && row(list, 3).findViewById(R.id.iv_chat_send_failed).getVisibility() == View.GONE);
        // Destroying the chat must lower ActivityUtils' open-screen count by exactly one, even
        // after the extra pause and resume.
        int open = ActivityUtils.getOpenActivities();
        controller.pause().resume().pause().stop().destroy(); // a permission prompt, then leaving
        assertEquals(open - 1, ActivityUtils.getOpenActivities());
    }

    @Test
    public void completeShowsChargesTakesTipAndRatingThenReturnsToSetup() throws Exception {
        RiderRide ride = book(rider(), "Civic Center", 0);
        // finish() runs the driver steps up to "end"; the charge step is sent later in this test.
        String driver = finish(ride);
        MainActivity main = start();
        open(main, "From: Civic Center");
        shows(main, RideCompleteFragment.class);

        // Expected amounts come from the server's transaction in cents, and money() formats them
        // as dollars.
        JsonObject tx = stored(ride).getAsJsonObject("transaction");
        int subtotal = tx.get("subtotal").getAsInt(), amount = tx.get("amount").getAsInt();
        assertEquals(money(subtotal), text(main, R.id.subtotal));
        // Fee and tax are expected summed in a single row.
        assertEquals(money(tx.get("fee").getAsInt() + tx.get("tax").getAsInt()), text(main, R.id.tax_fees_surcharges));
        assertEquals(money(amount), text(main, R.id.total));
        assertEquals(View.GONE, main.findViewById(R.id.discount_container).getVisibility());
        main.findViewById(R.id.ride_confirmed_complete_tablerow_charges).performClick();
        // The charges dialog is expected to list two lines.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());

        main.findViewById(R.id.cv_ride_confirmed_complete_tip).performClick();
        AlertDialog tip = dialog(main, "tipDialog");
        tip.findViewById(R.id.b_tip_twenty).performClick();
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 20% tip uses integer division, so a subtotal of 1234 cents gives a tip of 246.
        await(() -> text(main, R.id.tv_ride_confirmed_complete_tip).equals("Tip: " + money(subtotal * 20 / 100)));
        main.findViewById(R.id.cv_ride_confirmed_complete_tip).performClick();
        AlertDialog emptied = dialog(main, "tipDialog");
        emptied.findViewById(R.id.b_tip_custom).performClick();
        ((TextView) emptied.findViewById(R.id.et_tip_value)).setText("");
        // An empty custom tip is refused with a message dialog, and the 20% tip set before it
        // remains.
        emptied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertEquals(main.getString(R.string.invalid_tip_text), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // After the charge, the amount is expected to have risen by exactly the 20% tip.
        drive(driver, ride.getId(), "charge");
        assertEquals(amount + subtotal * 20 / 100, stored(ride).getAsJsonObject("transaction").get("amount").getAsInt());

        // Five stars with a comment; the confirmation that follows is expected to put the driver
        // in the rider's preferred drivers.
        rate(main, 5f, "Great ride");
        confirm();
        await(() -> "Driver preference updated".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject rider = server().store.get("users", stored(ride).get("rider").getAsString());
        assertEquals(DRIVER, rider.getAsJsonObject("metadata").getAsJsonArray("preferredDrivers").get(0).getAsString());
        // Finds this ride's rating by comparing its ride field with the id wrapped as a
        // JsonPrimitive.
        JsonObject rating = server().store.collection("ratings").values().stream()
                .filter(r -> new JsonPrimitive(ride.getId()).equals(r.get("ride"))).findFirst().get();
        assertEquals(10, rating.get("rating").getAsInt());
        assertEquals("Great ride", rating.get("comment").getAsString());
        await(() -> text(main, R.id.tv_ride_confirmed_complete_rate).equals(main.getString(R.string.driver_rated)));

        main.findViewById(R.id.b_ride_confirmed_complete).performClick();
        shows(main, RideSetupFragment.class);
    }

    @Test
    public void pushesNotifyBroadcastAndReplyAndTokenUpdatesSession() throws Exception {
        String rider = rider();
        RiderRide ride = book(rider, "Civic Center", 0);
        MainActivity main = start();
        shows(main, RideWaitingFragment.class);
        // Starting the instance-id service is expected to send the current push token to the
        // server, on the rider's session.
        Robolectric.buildService(DRFirebaseInstanceIDService.class).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        await(() -> new JsonPrimitive(token).equals(server().store.sessionByToken(rider).get("pushToken")));

        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.lantara.android.action.EVENT");
        filter.addAction("com.lantara.android.action.NEWCHAT");
        // Records each EVENT and NEWCHAT broadcast action in the order they arrive.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        drive(driver(), ride.getId(), "fulfill");
        // A mode "3" push after the driver fulfils the ride is expected to move the screen to the
        // active ride.
        push("3", "Your driver is on the way", ride.getId());
        shows(main, RideActiveFragment.class);

        // With main paused, pushes with modes "12", "4" and "5" follow. "12" is expected to post
        // no notification, and "4" a notification that opens MainActivity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        push("12", "Ride updated", ride.getId());
        assertNull(notification(12));
        push("4", "Your driver has arrived", ride.getId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification(4).contentIntent).getSavedIntent().getComponent().getClassName());
        push("5", "Outside", ride.getId());
        // Three EVENT broadcasts for modes "3", "12" and "4", then NEWCHAT for "5".
        assertEquals(Arrays.asList("com.lantara.android.action.EVENT", "com.lantara.android.action.EVENT",
                "com.lantara.android.action.EVENT", "com.lantara.android.action.NEWCHAT"), broadcasts);

        // The chat notification's first action carries a RemoteInput, and the reply is added to
        // its intent as the system does after a user replies.
        Notification.Action reply = notification(5).actions[0];
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle answer = new Bundle();
        answer.putCharSequence(ChatActivity.EXTRA_VOICE_REPLY, "Coming down");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, answer);
        // ChatActivity is set up from the reply intent, and the chat push is sent, while the store
        // is locked.
        synchronized (server().store) { // a chat arrives before the ride has loaded
            Robolectric.buildActivity(ChatActivity.class, intent).setup();
            push("5", "Outside", ride.getId());
        }
        // The reply text is expected in the ride's stored chat.
        await(() -> stored(ride).has("chat")
                && stored(ride).getAsJsonObject("chat").getAsJsonArray("messages").toString().contains("Coming down"));
    }

    // --- the app, the rider and the driver

    /** Starts the app; the stand-in answers once the first screen is up, as a network would (not within its start). */
    static MainActivity start() throws ClassNotFoundException {
        // Screens of earlier tests stay resumed under Robolectric and would take this run's pushes.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainActivity main;
        synchronized (server().store) {
            main = (MainActivity) RunApp.startApp();
        }
        await(() -> true);
        return main;
    }

    static Fragment shown(MainActivity main) {
        // The fragment in the main content frame, or null if there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits for the main screen to show the fragment; says what it shows instead. */
    static void shows(MainActivity main, Class<? extends Fragment> screen) {
        try {
            await(() -> screen.isInstance(shown(main)));
        } catch (AssertionError e) {
            // The report uses the latest dialog's android.R.id.message text, or null when there is
            // no dialog or no such view.
            View message = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            throw new AssertionError("Shows " + shown(main) + ", " + myRides(main) + ", dialog "
                    + (message == null ? null : ((TextView) message).getText()) + ", toast " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    /**
     * The SDK's request builder for the application context; every request made from the test side
     * goes through it.
     */
    static RequestHelper rh() {
        return RequestHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Sends one SDK request to the stand-in and answers its result; fails on an error answer. */
    @SuppressWarnings("unchecked")
    static <T> T send(BiFunction<Response.Listener, Response.ErrorListener, Request> build) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // A null success result is stored as "" so that the wait, which checks for non-null, still
        // ends. An error is stored as the VolleyError itself.
        Request request = build.apply(result -> answer.set(result == null ? "" : result), answer::set);
        VolleyHelper.getInstance(RuntimeEnvironment.getApplication()).addToRequestQueue(request);
        await(() -> answer.get() != null);
        // Only a VolleyError counts as a failure; any other answer is returned cast to the
        // caller's type.
        if (answer.get() instanceof VolleyError) throw new AssertionError("Request failed: " + answer.get());
        return (T) answer.get();
    }

    /** A fresh logged-in rider with a card; answers the rider's token. */
    static String rider() {
        Session session = ApiTestSupport.signIn(RuntimeEnvironment.getApplication());
        // Stores a card labelled "Home" for the rider before any booking, created from a fixed
        // token string.
        send((ok, err) -> rh().BuildCreateCardRequest(session.getToken(), "tok_visa_4242_12_2030_t", "Home", ok, err));
        return session.getToken();
    }

    /** Books a sedan from the named pickup to the Ferry Building, starting in the given minutes. */
    static RiderRide book(String rider, String from, int inMinutes) {
        TempRide ride = new TempRide();
        // The L makes inMinutes * 60000L a long multiplication; 0 gives now, and 30 gives
        // 1,800,000 ms from now.
        ride.setStartTime(new Date(System.currentTimeMillis() + inMinutes * 60000L));
        // Only "Civic Center" has its own pickup; every other name uses the same coordinates.
        ride.setStartLoc(from.equals("Civic Center") ? Arrays.asList(37.7793f, -122.4193f) : Arrays.asList(37.788f, -122.4075f));
        ride.setDestLoc(Arrays.asList(37.7955f, -122.3937f));
        ride.setFrom(from);
        ride.setTo("Ferry Building");
        ride.setPassengers(1);
        ride.setServiceLevelId("level-sedan");
        ride.setGroupId("company-sf");
        return send((ok, err) -> rh().BuildCreateRideRequest(rider, ride, ok, err));
    }

    /** The seeded driver Ana logs in; answers her token. */
    static String driver() {
        Session session = send((ok, err) -> rh().BuildEmailLoginRequest("ana.driver@lantara.example", "driverpass", null, ok, err));
        return session.getToken();
    }

    /** One driver-side step on the ride (fulfill, en-route, arrived, start, end, charge). */
    static void drive(String driver, String rideId, String step) {
        // Any step that matches none of the names, including "charge", builds the charge request
        // with 0 and false.
        send((ok, err) -> step.equals("fulfill") ? rh().BuildFulfillRideRequest(driver, rideId, ok, err)
                : step.equals("en-route") ? rh().BuildSetRideEnRouteRequest(driver, rideId, ok, err)
                : step.equals("arrived") ? rh().BuildSetDriverArrivedRequest(driver, rideId, ok, err)
                : step.equals("start") ? rh().BuildStartRideRequest(driver, rideId, ok, err)
                : step.equals("end") ? rh().BuildEndRideRequest(driver, rideId, 5000, 600, new double[]{37.7955, -122.3937}, ok, err)
                : rh().BuildChargeRideRequest(driver, rideId, 0, false, ok, err));
    }

    /** The driver takes the ride to its end (5 km, 10 min); answers the driver's token. */
    static String finish(RiderRide ride) {
        String driver = driver();
        // Steps run in this order, and send() waits for the server's answer to each before the
        // next.
        for (String step : new String[]{"fulfill", "en-route", "arrived", "start", "end"}) drive(driver, ride.getId(), step);
        return driver;
    }

    static String money(int cents) {
        // cents / 100.0 is a double division, so 1250 formats as "$12.50" in Locale.US.
        return NumberFormat.getCurrencyInstance(Locale.US).format(cents / 100.0);
    }

    static JsonObject stored(RiderRide ride) {
        // Reads the ride's document from the server on each call, so every call sees the latest
        // state.
        return server().store.get("rides", ride.getId());
    }

    /** Hands a push to DRFirebaseMessagingService as the host does. */
    static void push(String mode, String message, String rideId) {
        // The extras carry the message, the mode and the ride id.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.putExtra("message", message);
        intent.putExtra("lantara_mode", mode);
        intent.putExtra("lantara_objectId", rideId);
        // create() followed by startCommand delivers the intent as the system would when starting
        // the service.
        Robolectric.buildService(DRFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        await(() -> true);
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id has been posted.
        return shadowOf(manager).getNotification(id);
    }

    // --- reading and driving the screens

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The drawer's "My rides (N)" header. */
    static String myRides(MainActivity main) {
        // Lays the drawer out first, because the header is a RecyclerView row and only exists
        // after layout.
        return text(layout((RecyclerView) main.findViewById(R.id.dr_recycler_view_drawer_main)), R.id.dr_my_rides_textview);
    }

    static <V extends View> V layout(V view) {
        // Exact specs of 1080 × 6000 px, tall enough for the few rows these tests create to be
        // laid out at once.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        return view;
    }

    /** The drawer's ride row showing the text. */
    static View item(RecyclerView list, String text) {
        // Only laid-out children are searched, so layout() must come first. Rows without
        // tv_ride_from, such as the header, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView from = (TextView) row.findViewById(R.id.tv_ride_from);
            if (from != null && from.getText().toString().equals(text)) return row;
        }
        throw new AssertionError("No ride row " + text);
    }

    /** Opens the drawer and taps the ride. */
    static void open(MainActivity main, String text) {
        // Waits for the rides to load before opening the drawer without animation.
        await(() -> !myRides(main).equals("My rides (0)"));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        item(layout((RecyclerView) main.findViewById(R.id.dr_recycler_view_drawer_main)), text).performClick();
    }

    static View row(ListView list, int position) {
        // Inflates a fresh row from the adapter on each call, so repeated calls see the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    static void type(ChatActivity chat, String message) {
        ((TextView) chat.findViewById(R.id.et_chat)).setText(message);
        // Sets the text and taps send in one step.
        chat.findViewById(R.id.fl_chat_send).performClick();
    }

    /** Presses the positive button of the latest dialog. */
    static void confirm() {
        // Waits until an AlertDialog is showing, since some confirmations only appear after a
        // server answer.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    static AlertDialog dialog(MainActivity main, String tag) {
        // Waits until the dialog fragment with this tag exists, then reads its dialog.
        await(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the complete screen's stars and submits the rating dialog (stars 0-5, stored 0-10). */
    static void rate(MainActivity main, float stars, String message) {
        View bar = main.findViewById(R.id.rb_ride_confirmed_complete);
        // An ACTION_UP at (0, 0) on the rating bar opens the rating dialog, which is tagged with
        // RatingDialog's simple name.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AlertDialog dialog = dialog(main, RatingDialog.class.getSimpleName());
        ((RatingBar) dialog.findViewById(R.id.rb_rate_driver_rating_value)).setRating(stars);
        ((TextView) dialog.findViewById(R.id.et_rate_driver_message_value)).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
    }

    static boolean menuItemVisible(MainActivity main, int id) {
        // Idles first so that a pending menu update runs before the item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) main.findViewById(R.id.tb_lantara)).getMenu().findItem(id).isVisible();
    }

    @SuppressWarnings("unchecked")
    static List<Marker> markers(Fragment active) {
        SupportMapFragment fragment = (SupportMapFragment) active.getChildFragmentManager().findFragmentById(R.id.f_ride_confirmed_active_map);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        fragment.getMapAsync(map::set);
        await(() -> map.get() != null);
        // Reads the map object's private markers field by reflection.
        return (List<Marker>) ReflectionHelpers.getField(map.get(), "markers");
    }
}
