/*
 * Drives the rider app under Robolectric from a logged-in main screen through its drawer entries
 * into ride history, receipts, settings, driver preferences and corporate accounts, and checks
 * each screen against the shared test API server's store. Rides and riders come from RideJobsTest
 * helpers, and assertions read the server's records back through user() and metadata(), which find
 * the user by the access token saved in the app. Several tests hold the store's monitor with
 * synchronized so that server answers wait until the test has acted, which exposes in-between
 * screen states. Robolectric only records the intents that activities start, so open, next,
 * openReceipt and started turn each recorded intent into a freshly built activity.
 */
package com.lantara.android.template;

import static com.lantara.android.template.RideJobsTest.book;
import static com.lantara.android.template.RideJobsTest.confirm;
import static com.lantara.android.template.RideJobsTest.finish;
import static com.lantara.android.template.RideJobsTest.layout;
import static com.lantara.android.template.RideJobsTest.rider;
import static com.lantara.android.template.RideJobsTest.stored;
import static com.lantara.testing.ApiTestSupport.await;
import static com.lantara.testing.ApiTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.temp.RiderRide;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.corporateAccounts.addCorporateAccount.AddCorporateAccountActivity;
import com.lantara.android.template.corporateAccounts.corporateAccounts.CorporateAccountsActivity;
import com.lantara.android.template.driverPreferences.driverPreferences.DriverPreferencesActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ride history, receipts, settings, driver preferences and corporate accounts from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * server() is reached here before any test runs, and tests call it again later to reach the
     * same store.
     */
    @BeforeClass
    public static void startApi() {
        server();
    }

    @Test
    public void historyListsFinishedRidesLoadsMoreAndRefreshes() throws Exception {
        // The returned id is what book needs to create rides for this rider.
        String rider = rider();
        // Eleven finished rides plus the one below make twelve, more than the ten the first page
        // shows, so a second page of two must load on scroll.
        for (int i = 0; i < 11; i++) finish(book(rider, "Union Square", 0));
        RiderRide last = book(rider, "Civic Center", 0);
        finish(last);
        // Blanks the last ride's destination in the server's store, so its row has to fall back to
        // placeholder text instead of an address.
        stored(last).addProperty("to", "");
        RideHistoryActivity history = open(R.id.dr_navigation_footeritem_history_container, RideHistoryActivity.class).get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // The first page holds ten of the twelve rides.
        await(() -> list.getAdapter().getItemCount() == 10);

        // screen() lays the list out before its children are read; the newest ride is listed
        // first, so row 0 is the last one booked.
        View row = screen(list).getChildAt(0);
        assertEquals("Ana Reyes", text(row, R.id.dr_ride_history_driver_label));
        assertEquals("Civic Center", text(row, R.id.dr_ride_history_start));
        assertEquals("Destination unspecified", text(row, R.id.dr_ride_history_end));
        // The expected price is the store's transaction amount run through RideJobsTest.money, so
        // both sides use the same formatting.
        assertEquals(RideJobsTest.money(stored(last).getAsJsonObject("transaction").get("amount").getAsInt()), text(row, R.id.dr_ride_history_price));
        // Only the "something at something" shape is checked, which keeps the test independent of
        // the current date and time zone.
        assertTrue(text(row, R.id.dr_ride_history_date).matches(".+ at .+"));
        // Row 1 is an earlier ride whose destination was left as booked.
        assertEquals("Ferry Building", text(list.getChildAt(1), R.id.dr_ride_history_end));
        // A row bound again to a ride without driver, time, charge or addresses keeps none of the earlier ride's.
        RideHistoryAdapter rows = new RideHistoryAdapter(history);
        // Takes the first loaded ride from the live adapter's private rides field and pairs it
        // with an empty RiderRide, so one holder is bound to a full ride and then to an empty one.
        rows.updateData(Arrays.asList(ReflectionHelpers.<List<RiderRide>>getField(list.getAdapter(), "rides").get(0), new RiderRide()));
        RideHistoryAdapter.ViewHolder holder = rows.onCreateViewHolder(list, 0);
        // Binding position 0 first fills every field, so the second bind must clear each one
        // rather than leave the old text behind.
        rows.onBindViewHolder(holder, 0);
        rows.onBindViewHolder(holder, 1);
        for (int id : new int[]{R.id.dr_ride_history_driver_label, R.id.dr_ride_history_start, R.id.dr_ride_history_end, R.id.dr_ride_history_price, R.id.dr_ride_history_date}) {
            assertEquals("", text(holder.itemView, id));
        }
        // The separate adapter does not touch the list on screen, which still shows ten.
        assertEquals(10, list.getAdapter().getItemCount());

        // Scrolling to index 9, the last loaded row, is what asks for the next page; the count
        // then reaches all twelve.
        list.scrollToPosition(9);
        await(() -> screen(list).getAdapter().getItemCount() == 12);

        // A thirteenth finished ride, newer than all the others, that only a refresh can show.
        finish(book(rider, "Pier 39", 0));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(history.findViewById(R.id.swipe_refresh_layout), "mListener")).onRefresh();
        // After the refresh the list is back to one page of ten with the new ride on top.
        list.scrollToPosition(0);
        await(() -> list.getAdapter().getItemCount() == 10 && text(screen(list).getChildAt(0), R.id.dr_ride_history_start).equals("Pier 39"));
    }

    @Test
    public void historyWithoutRidesSaysSo() throws Exception {
        // A fresh rider with no rides, so the list stays empty and the message shows.
        rider();
        RideHistoryActivity history = open(R.id.dr_navigation_footeritem_history_container, RideHistoryActivity.class).get();
        TextView message = history.findViewById(R.id.message);
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No rides yet", message.getText().toString());
    }

    @Test
    public void receiptShowsResendsAndPrefersTheDriver() throws Exception {
        // Exactly one finished ride, which openReceipt's wait for a single row relies on.
        RiderRide ride = book(rider(), "Union Square", 0);
        finish(ride);
        RideReceiptActivity receipt = openReceipt();
        WebView web = receipt.findViewById(R.id.wv_ride_receipt);
        // The receipt HTML arrives asynchronously and is loaded into the WebView, so the test
        // waits for the first load before reading it.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("From: Union Square<br>To: Ferry Building"));
        View preferences = receipt.findViewById(R.id.dr_ride_receipt_preferences_container);
        // The prefer and reject buttons appear only after the receipt's data has loaded.
        await(() -> preferences.getVisibility() == View.VISIBLE);

        // Sends the receipt from the menu; confirm() answers the confirmation dialog.
        shadowOf(receipt).clickMenuItem(R.id.action_ride_receipt_send);
        confirm();
        await(() -> "Receipt sent".equals(ShadowToast.getTextOfLatestToast()));
        // The server marks the ride once the receipt is sent.
        assertTrue(stored(ride).has("receiptSentAt"));

        receipt.findViewById(R.id.dr_ride_receipt_prefer).performClick();
        confirm();
        await(() -> "Driver preference updated".equals(ShadowToast.getTextOfLatestToast()));
        // Advancing the main looper one second lets delayed UI work run before the container is
        // checked as hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, preferences.getVisibility());
        // The preferred list now holds exactly the ride's driver id.
        assertEquals("[\"driver-ana\"]", metadata().get("preferredDrivers").toString());
    }

    @Test
    public void preferenceButtonsOnlyForADriverInNeitherList() throws Exception {
        RiderRide ride = book(rider(), "Union Square", 0);
        finish(ride);
        RideReceiptActivity receipt = openReceipt();
        View preferences = receipt.findViewById(R.id.dr_ride_receipt_preferences_container);
        await(() -> preferences.getVisibility() == View.VISIBLE);
        receipt.findViewById(R.id.dr_ride_receipt_reject).performClick();
        confirm();
        // Rejecting puts the driver in rejectedDrivers only; the preferred list is never created.
        await(() -> metadata().get("rejectedDrivers").toString().equals("[\"driver-ana\"]"));
        assertFalse(metadata().has("preferredDrivers"));

        // A second receipt screen for the same ride, now with a rejected driver.
        ActivityController<RideReceiptActivity> again = Robolectric.buildActivity(RideReceiptActivity.class, receipt.getIntent());
        synchronized (server().store) { // the loads are answered only after the screen has stopped
            // The screen is set up, paused and stopped while the lock is held, so its loads can
            // only complete while it is stopped.
            again.setup().pause().stop();
        }
        WebView web = again.get().findViewById(R.id.wv_ride_receipt);
        // Waits until both the user metadata and the receipt have arrived in the stopped screen.
        await(() -> ReflectionHelpers.getField(again.get(), "userMetadata") != null && shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // Restarting and resuming must apply what arrived while stopped; the buttons stay hidden
        // because the driver is already rejected.
        again.restart().resume();
        assertEquals(View.GONE, again.get().findViewById(R.id.dr_ride_receipt_preferences_container).getVisibility());
    }

    @Test
    public void settingsEntriesStartTheirScreensAndStoreHomeAndWork() throws Exception {
        rider();
        SettingsActivityNew settings;
        PreferenceFragment fragment;
        // The lock keeps the settings screen's requests unanswered until this block ends.
        synchronized (server().store) {
            settings = open(R.id.dr_navigation_footeritem_settings_container, SettingsActivityNew.class).get();
            fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
            // Home waits for the saved locations: an update replaces them all
            shadowOf(settings).clearNextStartedActivities();
            tap(fragment, R.string.dr_pref_home_key);
            assertNull(shadowOf(settings).getNextStartedActivity());
        }
        // The about title is built from the app name resource.
        assertEquals("About " + settings.getString(R.string.app_name), pref(fragment, R.string.dr_pref_about_key).getTitle().toString());
        assertEquals("1.0", pref(fragment, R.string.dr_pref_build_version_key).getSummary().toString());

        // Each started() call taps one row and returns the intent it recorded, consuming it.
        assertEquals(ChangePasswordActivity.class.getName(), started(fragment, R.string.dr_pref_change_password_key).getComponent().getClassName());
        assertEquals(DriverPreferencesActivity.class.getName(), started(fragment, R.string.dr_pref_driver_key).getComponent().getClassName());
        Intent link = started(fragment, R.string.dr_pref_link_one_key);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(settings.getString(R.string.url_link_one), link.getDataString());
        Intent lantara = started(fragment, R.string.dr_pref_lantara_key);
        assertEquals(settings.getString(R.string.url_lantara), lantara.getDataString());
        // Without an app that can handle mailto the mail row starts nothing, so one is registered
        // first.
        installApp(new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:")));
        Intent mail = started(fragment, R.string.dr_pref_link_two_key);
        assertEquals(settings.getString(R.string.url_link_two), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The share row likewise needs a handler for plain-text sends.
        installApp(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        Intent share = started(fragment, R.string.dr_pref_share_key);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(settings.getPackageName()));

        // Home is picked first, so it is saved as the first location and work as the second.
        pickPlace(settings, fragment, R.string.dr_pref_home_key, "ferry", "Ferry Building");
        pickPlace(settings, fragment, R.string.dr_pref_work_key, "union", "Union Square");
        assertEquals("1 Ferry Building, San Francisco, CA 94111, USA", pref(fragment, R.string.dr_pref_home_key).getSummary().toString());
        JsonArray locations = metadata().getAsJsonArray("locations");
        // Home and work together give exactly two saved locations, in the order picked.
        assertEquals(2, locations.size());
        assertEquals("Home", locations.get(0).getAsJsonObject().get("label").getAsString());
        assertEquals("333 Post St, San Francisco, CA 94108, USA", locations.get(1).getAsJsonObject().get("address").getAsString());
    }

    @Test
    public void driverPreferencesListAndRemoveDrivers() throws Exception {
        String rider = rider();
        SettingsActivityNew settings = open(R.id.dr_navigation_footeritem_settings_container, SettingsActivityNew.class).get();
        Intent intent = started((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.dr_fragment_settings), R.string.dr_pref_driver_key);
        synchronized (server().store) { // left before its (empty) list comes
            // The screen is torn down while its request is still held back.
            Robolectric.buildActivity(DriverPreferencesActivity.class, intent).setup().pause().stop().destroy();
        }
        // This request is queued behind the destroyed screen's load, so both have been answered
        // when it returns.
        RideJobsTest.send((ok, err) -> RideJobsTest.rh().BuildGetUserMetadataRequest(rider, ok, err)); // answered after it
        // Writes one preferred and one rejected driver straight into the user's stored metadata.
        JsonObject metadata = new JsonObject();
        metadata.add("preferredDrivers", ids("driver-ana"));
        metadata.add("rejectedDrivers", ids("driver-ben"));
        user().add("metadata", metadata);
        // A new screen built from the same intent, so its list must reflect only the metadata
        // written above.
        DriverPreferencesActivity preferences = Robolectric.buildActivity(DriverPreferencesActivity.class, intent).setup().get();
        RecyclerView list = preferences.findViewById(R.id.recycler_view);
        // Each section has a header row followed by its drivers, preferred first and blocked
        // second.
        await(() -> rows(list).equals(Arrays.asList("Preferred drivers", "Ana Reyes", "Blocked drivers", "Ben Okafor")));

        synchronized (server().store) { // the list keeps the driver until the server answers
            // Row 1 is the preferred driver; the click and confirmation ask the server to delete
            // it, and the lock holds back the answer.
            list.getChildAt(1).performClick();
            confirm();
            list.requestLayout(); // as the next frame lays it out
            assertEquals(Arrays.asList("Preferred drivers", "Ana Reyes", "Blocked drivers", "Ben Okafor"), rows(list));
        }
        // Once answered, the whole preferred section goes, header included.
        await(() -> rows(list).equals(Arrays.asList("Blocked drivers", "Ben Okafor")));
        assertEquals("Driver preference deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", metadata().get("preferredDrivers").toString());

        // Row 1 is now the blocked driver, the only one left.
        list.getChildAt(1).performClick();
        confirm();
        TextView message = preferences.findViewById(R.id.message);
        await(() -> message.getVisibility() == View.VISIBLE);
        // With both lists empty the screen shows its message instead of rows.
        assertEquals("No driver preferences set", message.getText().toString());
        assertEquals("[]", metadata().get("rejectedDrivers").toString());
    }

    @Test
    public void corporateAccountJoinsByAccessCode() throws Exception {
        rider();
        ActivityController<CorporateAccountsActivity> controller = open(R.id.dr_navigation_footeritem_corporate_container, CorporateAccountsActivity.class);
        CorporateAccountsActivity accounts = controller.get();
        TextView message = accounts.findViewById(R.id.message);
        // A new rider belongs to no corporate account, so the empty message shows.
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("You have no corporate accounts.", message.getText().toString());

        accounts.findViewById(R.id.corporate_accounts_fab).performClick();
        // The add button only records an intent; the add screen is built from it.
        AddCorporateAccountActivity add = Robolectric.buildActivity(AddCorporateAccountActivity.class, next(accounts, AddCorporateAccountActivity.class)).setup().get();
        TextView code = add.findViewById(R.id.et_add_corporate_account_code);
        // An unknown code brings up an alert dialog that quotes the code back.
        code.setText("NOPE");
        add.findViewById(R.id.b_add_corporate_account_save).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("No corporate account has the access code NOPE.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The valid code, padded with spaces, still joins, and the add screen finishes on success.
        code.setText(" acme2024 ");
        add.findViewById(R.id.b_add_corporate_account_save).performClick();
        await(add::isFinishing);

        // Pausing and resuming the accounts screen makes it reload its list.
        controller.pause().resume();
        RecyclerView list = accounts.findViewById(R.id.recycler_view);
        await(() -> rows(list).equals(Arrays.asList("Acme Corp")));
        assertEquals(View.GONE, message.getVisibility());
        // Asks for service levels at a point with the flag set to true; the joined account
        // contributes its own level to the result.
        List<ServiceLevel> levels = RideJobsTest.send((ok, err) -> RideJobsTest.rh().BuildGetServiceLevelsRequest(
                SessionUtils.getAccessToken(accounts), new double[]{37.788, -122.4075}, true, ok, err));
        assertTrue(levels.stream().anyMatch(level -> level.getName().equals("Acme Business")));
    }

    // --- helpers

    /** Starts the app logged in and taps the drawer entry; builds the screen it starts. */
    private static <T extends Activity> ActivityController<T> open(int entry, Class<T> screen) throws Exception {
        // RideJobsTest.start returns a main screen with a logged-in rider.
        MainActivity main = RideJobsTest.start();
        // The drawer list has to be laid out before its entries exist as child views.
        View item = layout(main.findViewById(R.id.dr_recycler_view_drawer_main)).findViewById(entry);
        item.performClick();
        // The click only records an intent, which next() checks and the screen is built from.
        ActivityController<T> controller = Robolectric.buildActivity(screen, next(main, screen)).setup();
        // The new screen's action bar title must match the drawer entry's text.
        assertEquals(AccountJobsTest.texts(item), ((AppCompatActivity) controller.get()).getSupportActionBar().getTitle());
        return controller;
    }

    private static Intent next(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the following
        // recorded start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test when a different screen was started.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static RideReceiptActivity openReceipt() throws Exception {
        RideHistoryActivity history = open(R.id.dr_navigation_footeritem_history_container, RideHistoryActivity.class).get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // Exactly one ride is expected, so its row is at index 0.
        await(() -> list.getAdapter().getItemCount() == 1);
        layout(list).getChildAt(0).performClick();
        return Robolectric.buildActivity(RideReceiptActivity.class, next(history, RideReceiptActivity.class)).setup().get();
    }

    /** Lays the list out about one phone screen high. */
    private static RecyclerView screen(RecyclerView list) {
        // Exact specs of 480 by 400 pixels mean only the rows that fit that height become
        // children, as on a phone screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows (headers and names). */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Laying out first makes the children match the adapter's current data.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Section headers are plain TextViews, while driver rows hold the name in a child
            // view.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.dr_driver_preference_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    private static Preference pref(PreferenceFragment fragment, int key) {
        // Preference keys are string resources, so the key is resolved before lookup.
        return fragment.findPreference(fragment.getString(key));
    }

    private static void tap(PreferenceFragment fragment, int key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the fragment's Preference object, and the ListView
            // item click is what triggers the preference's handling.
            if (list.getAdapter().getItem(i) == pref(fragment, key)) list.performItemClick(null, i, 0);
        }
    }

    /** Taps the preference's row and answers the activity it started. */
    private static Intent started(PreferenceFragment fragment, int key) {
        tap(fragment, key);
        // The fragment's activity recorded whatever the tap started.
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        // A null intent means the tap started nothing, for instance when no installed app can
        // handle it.
        assertTrue("Nothing started for " + fragment.getString(key), intent != null);
        return intent;
    }

    /** Lets an app on the device answer the intent. */
    private static void installApp(Intent intent) {
        // A ResolveInfo with an activity lets the shadow package manager report a handler for the
        // intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Taps Home or Work, picks the place in PlacesActivity and hands the answer back to Settings. */
    private static void pickPlace(SettingsActivityNew settings, PreferenceFragment fragment, int key, String query, String name) {
        // Home and Work stay disabled until the saved locations have loaded.
        await(() -> pref(fragment, key).isEnabled());
        tap(fragment, key);
        // The place picker is started for a result, so the request intent is needed to route the
        // answer back.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(PlacesActivity.class.getName(), started.intent.getComponent().getClassName());
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, started.intent).setup().get();
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        search.setText(query);
        // Suggestions come from the server, so the adapter fills asynchronously.
        await(() -> search.getAdapter().getCount() > 0);
        int at = 0;
        while (!search.getAdapter().getItem(at).toString().startsWith(name)) at++;
        // at is the index of the first suggestion whose text starts with the wanted name; clicking
        // it lets the picker finish with its result.
        search.getOnItemClickListener().onItemClick(null, null, at, 0);
        await(places::isFinishing);
        // Robolectric does not pass results between built activities, so the picker's result code
        // and intent are delivered to Settings by hand.
        shadowOf(settings).receiveResult(started.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        // A summary appears once the chosen place has been saved and shown.
        await(() -> pref(fragment, key).getSummary() != null);
    }

    private static JsonObject user() {
        // The token saved in the app finds the session in the store, and the session's user id
        // finds the user record.
        JsonObject session = server().store.sessionByToken(SessionUtils.getAccessToken(RuntimeEnvironment.getApplication()));
        return server().store.get("users", session.get("user").getAsString());
    }

    private static JsonObject metadata() {
        return user().getAsJsonObject("metadata");
    }

    /**
     * Builds a JSON array of driver ids in the form the metadata stores.
     */
    private static JsonArray ids(String... ids) {
        JsonArray list = new JsonArray();
        for (String id : ids) list.add(id);
        return list;
    }
}
