/*
 * Drives ride setup from the app's start. MainActivity is launched through RunApp with a granted
 * GPS fix; tests then set pickup and dropoff on the map or in PlacesActivity, pick a service
 * level, fill its fields, schedule, estimate and book. Assertions check the views and the records
 * in the API server's store. start() waits until the map camera and the pickup label match the
 * fix, so later checks compare against street(). Tests that change shared store records undo them
 * in finally blocks, and the helpers idle the main looper after acting so posted work settles
 * first.
 */
package com.lantara.android.template;

import static com.lantara.testing.ApiTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.temp.DriverLocation;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.FeatureUtils;
import com.lantara.android.template.utils.PlacesUtils;
import com.lantara.testing.ApiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.api.ApiServer;

/** The ride setup jobs from the app's start, against the API, Maps and Places stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookingJobsTest.StreetGeocoder.class)
public class BookingJobsTest {
    /**
     * Default device point; map targets are compared to it through near().
     */
    private static final LatLng UNION_SQUARE = new LatLng(37.788, -122.4075);
    /**
     * FERRY is the address shown in the pickup or dropoff label and stored on the booked ride.
     * FERRY_LISTED is how the same place reads in the search suggestions, with its name in front.
     */
    private static final String FERRY = "1 Ferry Building, San Francisco, CA 94111, USA", FERRY_LISTED = "Ferry Building, " + FERRY;
    private static ApiServer server;
    /**
     * Set by start() in each test; every instance helper below reads it, so none may run before
     * start().
     */
    private MainActivity main;
    private GoogleMap map;
    /**
     * The signed-in session, set by start() or by a direct signIn; user(), addCard and
     * ridesOfRider all read its user id, so they need it non-null.
     */
    private Session session;
    /**
     * The intent of the PlacesActivity most recently opened by openPlaces, kept so pickPlace can
     * deliver the result back to main under that same request.
     */
    private Intent placesIntent;

    /** The Geocoder answers one address line naming the point. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // One address whose only line is street(latitude, longitude), e.g. Near 37.7880,
            // -122.4075 for UNION_SQUARE; maxResults is ignored, so every lookup yields exactly
            // one predictable label.
            Address address = new Address(Locale.US);
            address.setAddressLine(0, street(latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    /** The third-party (Lyft) comparison switched on, as the shipped setting would. */
    @Implements(FeatureUtils.class)
    public static class ThirdPartyOn {
        @Implementation
        public static boolean shouldShowThirdPartyDrivers(Context context) {
            return true;
        }
    }

    @BeforeClass
    public static void startApi() {
        server = ApiTestSupport.server();
    }

    @Test
    public void pickupFromMap() {
        // After start() the pickup label already holds the geocoded start point.
        start(UNION_SQUARE, true);
        assertEquals(street(UNION_SQUARE.latitude, UNION_SQUARE.longitude), text(R.id.tv_ride_setup_values_pickup_value));

        // Moving the camera changes the pickup, but the label follows asynchronously, so the
        // street text is awaited before confirming.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.7955, -122.3937), 16f));
        await(() -> text(R.id.tv_ride_setup_values_pickup_value).equals(street(37.7955, -122.3937)));
        click(R.id.b_ride_setup_pickup_set);
        // Confirming pickup loads the service list; the rows appear only once the levels arrive.
        await(() -> !serviceRows().isEmpty());

        assertEquals(street(37.7955, -122.3937), text(R.id.tv_ride_setup_defaults_pickup));
        assertEquals("Choose a service", text(R.id.tv_service_name));
        // With no corporate account on the user, only the three public levels are listed; compare
        // chooseServiceShowsDetailsAndFields.
        assertEquals(Arrays.asList("Sedan", "SUV", "Taxi"), serviceRows());
    }

    @Test
    public void searchPlaceWithRecentHomeAndWork() throws Exception {
        start(UNION_SQUARE, true);
        // Saved Home and Work come from the user's metadata. Coordinates are longitude first, the
        // same order the stored destLoc uses.
        JsonObject metadata = new JsonObject();
        metadata.add("locations", new JsonParser().parse("[{\"label\": \"Home\", \"address\": \"1 Home St\", \"coordinate\": [-122.43, 37.76]},"
                + " {\"label\": \"Work\", \"address\": \"2 Work Ave\", \"coordinate\": [-122.40, 37.79]}]"));
        user().add("metadata", metadata);
        // One recent place is stored so the places list must start with it.
        PlacesUtils.setRecentPlaces(main, new ArrayList<>(Collections.singletonList(
                new RecentPlace("Oracle Park", "24 Willie Mays Plaza", new LatLng(37.7786, -122.3893)))));

        PlacesActivity places = openPlaces(R.id.cv_ride_setup_pickup_container);
        // The Work container turning visible means the metadata has been read, so the Home and
        // Work texts can be checked.
        await(() -> places.findViewById(R.id.dr_places_work_container).getVisibility() == View.VISIBLE);
        assertEquals("1 Home St", ((TextView) places.findViewById(R.id.dr_places_home)).getText().toString());
        assertEquals("2 Work Ave", ((TextView) places.findViewById(R.id.dr_places_work)).getText().toString());
        assertEquals("Oracle Park", ((ListView) places.findViewById(R.id.lv_places_list)).getAdapter().getItem(0));
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        // The golden query must settle on two suggestions before the reflective filter check
        // below.
        search.setText("golden");
        await(() -> search.getAdapter().getCount() == 2);
        // A query runs on the filter's own thread (Robolectric runs it in line); the shown results change only when published.
        Filter filter = ((PlacesAdapter) search.getAdapter()).getFilter();
        // performFiltering for ferry is called by reflection on a plain thread, with no publish
        // step after it, so the adapter must still hold the two golden results.
        Thread query = new Thread(() -> ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, "ferry")));
        query.start();
        query.join();
        assertEquals(2, search.getAdapter().getCount());
        // Picking the ferry row sets the pickup label to the address without the place name and
        // moves the camera to the place's point.
        pickPlace(places, "ferry", FERRY_LISTED);
        assertEquals(FERRY, text(R.id.tv_ride_setup_values_pickup_value));
        assertTrue(near(map.getCameraPosition().target, new LatLng(37.7955, -122.3937)));

        click(R.id.b_ride_setup_pickup_set);
        pickService("Sedan");
        // The airport checkbox belongs to the Sedan level's fields and starts unchecked.
        CompoundButton airport = main.findViewById(R.id.cb_airportcheckboxfield_value);
        assertFalse(airport.isChecked());
        // Choosing an airport as dropoff is expected to tick the airport box without a tap.
        pickPlace(openPlaces(R.id.tv_ride_setup_defaults_dropoff), "oakland", "Oakland International Airport, 1 Airport Dr, Oakland, CA 94621, USA");
        assertEquals("1 Airport Dr, Oakland, CA 94621, USA", text(R.id.tv_ride_setup_defaults_dropoff));
        assertTrue(airport.isChecked());
    }

    @Test
    public void nearbyDriversAndTheirEta() throws Exception {
        start(UNION_SQUARE, true);
        // Idling the main looper for one second of clock runs the work posted within it, so the
        // nearby-driver request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Three markers plus a visible duration mean both the drivers and their arrival estimate
        // have arrived.
        await(() -> markers() == 3 && main.findViewById(R.id.tv_ride_setup_driver_duration).getVisibility() == View.VISIBLE);
        assertEquals("1 min", text(R.id.tv_ride_setup_driver_duration));
        click(R.id.tv_ride_setup_driver_duration);
        assertTrue(dialog().contains("The closest driver is 1 minute away."));

        // A fourth driver near the start point, removed in finally so later tests find the store
        // as before.
        JsonObject driver = server.store.insert("users", new JsonParser().parse("{\"driver\": true, \"vehicle\": \"vehicle-ana\","
                + " \"currentLoc\": [-122.405, 37.787], \"currentLocBearing\": 0}").getAsJsonObject());
        try {
            // The time preference is removed before idling again; only after that is a fourth
            // marker expected.
            PreferenceManager.getDefaultSharedPreferences(main).edit().remove("time").commit();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            await(() -> markers() == 4);
        } finally {
            server.store.collection("users").remove(driver.get("_id").getAsString());
        }
        // A driver without a location in the answer is dropped from the list while it is gone through.
        RideSetupFragment setup = (RideSetupFragment) main.getSupportFragmentManager().findFragmentByTag("rideSetupFragment");
        // The fragment's own list is reached by reflection. The offline entry has a null
        // currentLoc and is put first, so updateNearbyDrivers meets it at once.
        List<DriverLocation> drivers = ReflectionHelpers.getField(setup, "nearbyDrivers");
        DriverLocation offline = new Gson().fromJson("{\"_id\": \"driver-off\", \"currentLoc\": null}", DriverLocation.class);
        drivers.add(0, offline);
        setup.updateNearbyDrivers();
        // The entry must be gone from this same list object, not merely skipped over.
        assertFalse(drivers.contains(offline));
    }

    @Test
    public void chooseServiceShowsDetailsAndFields() {
        start(UNION_SQUARE, true);
        // Giving the user a corporate account adds account rows ahead of the public levels.
        joinAcme();
        click(R.id.b_ride_setup_pickup_set);
        await(() -> !serviceRows().isEmpty());
        // serviceRows returns section headers and level titles alike, so the expected list mixes
        // both in display order.
        assertEquals(Arrays.asList("Accounts", "Acme Business", "Personal", "Sedan", "SUV", "Taxi"), serviceRows());

        pickService("SUV");
        assertEquals("SUV", text(R.id.tv_service_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_ride_details).getVisibility());
        LinearLayout extras = main.findViewById(R.id.layout_ride_extras);
        // The SUV level has five input fields in order: text, the Bags stepper, checkbox, picker,
        // passenger stepper.
        assertEquals(5, extras.getChildCount());
        assertNotNull(extras.getChildAt(0).findViewById(R.id.et_textfield_value));
        assertEquals("Bags", ((TextView) extras.getChildAt(1).findViewById(R.id.tv_stepperfield_title)).getText().toString());
        assertNotNull(extras.getChildAt(2).findViewById(R.id.cb_checkboxfield_value));
        View passengers = extras.getChildAt(4);
        // One tap on plus moves the passenger count from 1 to 2.
        passengers.findViewById(R.id.tv_stepperfield_plus).performClick();
        assertEquals("2", ((TextView) passengers.findViewById(R.id.tv_stepperfield_value)).getText().toString());
        TextView picker = extras.getChildAt(3).findViewById(R.id.pickerfield_textview_picker);
        // The picker opens on a touch-up rather than a click, so a raw ACTION_UP event is
        // dispatched.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ListView colors = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 1 of the color list is expected to read White.
        colors.performItemClick(null, 1, 1);
        assertEquals("White", picker.getText().toString());

        // Tapping the chosen service reopens the list and hides the details again.
        click(R.id.rl_ride_service_container);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ride_service_list_recyclerview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sv_ride_details).getVisibility());
        pickService("Sedan");
        // Sedan's fields include the airline entry of the airport checkbox field.
        assertNotNull(main.findViewById(R.id.et_airportcheckboxfield_airline_value));
        // The coupon button needs a dropoff, and none has been set yet.
        click(R.id.b_coupon);
        assertTrue(dialog().contains("Destination not set"));
    }

    @Test
    public void scheduleChecksTheIntervalAndOnDemandLevels() {
        start(UNION_SQUARE, true);
        click(R.id.b_ride_setup_pickup_set);
        pickService("Sedan");
        // For Sedan no time is set yet, so the field asks for a choice; Taxi below shows Now
        // instead.
        assertEquals("Choose", text(R.id.tv_ride_setup_date_time));

        // Picking the present minute breaks the level's minimum advance, which the dialog gives as
        // 1 minute.
        Calendar now = Calendar.getInstance();
        click(R.id.tv_ride_setup_date_time);
        pickDateTime(now);
        assertTrue(dialog().contains("Rides must be booked at least 1 minutes in advance."));

        // Tomorrow at 10:00 clears the interval and is shown as the formatted date, a space, then
        // the formatted time.
        Calendar tomorrow = tomorrowAtTen();
        click(R.id.tv_ride_setup_date_time);
        pickDateTime(tomorrow);
        assertEquals(DateTimeUtils.formatDate(main, tomorrow.getTime()) + " " + DateTimeUtils.formatTime(main, tomorrow.getTime()),
                text(R.id.tv_ride_setup_date_time));

        click(R.id.rl_ride_service_container);
        pickService("Taxi");
        assertEquals("Now", text(R.id.tv_ride_setup_date_time));
        click(R.id.tv_ride_setup_date_time);
        // For an on-demand level, tapping the time opens a dialog offering On demand rather than
        // the date picker.
        assertTrue(dialog().contains("On demand"));
    }

    @Test
    public void estimateListsTheChargesAndFillsTheFooter() {
        start(UNION_SQUARE, true);
        click(R.id.b_ride_setup_pickup_set);
        pickService("Sedan");
        pickPlace(openPlaces(R.id.tv_ride_setup_defaults_dropoff), "ferry", FERRY_LISTED);
        ((EditText) main.findViewById(R.id.couponfield_tiet_coupon)).setText("SAVE5");
        // The estimate is asked for with service, dropoff and coupon set; SAVE5 appears as a
        // five-dollar discount in the quote.
        click(R.id.ride_service_footer_linearlayout_estimate);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("quoteDialog") != null);

        View quote = ((QuoteDialog) main.getSupportFragmentManager().findFragmentByTag("quoteDialog")).getDialog().getWindow().getDecorView();
        assertTrue(((TextView) quote.findViewById(R.id.tv_quote_duration)).getText().toString().matches("\\d+ minutes?"));
        assertTrue(((TextView) quote.findViewById(R.id.tv_quote_distance)).getText().toString().matches("\\d+ mi"));
        assertEquals("$3.00", ((TextView) quote.findViewById(R.id.tv_quote_base_fare)).getText().toString());
        assertEquals("$1.50", ((TextView) quote.findViewById(R.id.tv_quote_fee)).getText().toString());
        assertEquals("-$5.00", ((TextView) quote.findViewById(R.id.tv_quote_discount)).getText().toString());
        // Per-distance, per-duration and total rows show, while the per-passenger and tax rows
        // stay hidden for this level.
        for (int row : new int[]{R.id.tr_quote_per_distance, R.id.tr_quote_per_duration, R.id.quote_tablerow_total}) {
            assertEquals(View.VISIBLE, quote.findViewById(row).getVisibility());
        }
        assertEquals(View.GONE, quote.findViewById(R.id.tr_quote_per_passenger).getVisibility());
        assertEquals(View.GONE, quote.findViewById(R.id.tr_quote_tax).getVisibility());
        String total = ((TextView) quote.findViewById(R.id.tv_quote_total)).getText().toString();
        // The footer shows the total up to its decimal point, so $7.00 would read Estimate: $7.
        // With a whole total, cutting and rounding agree, hence the second coupon below.
        assertEquals("Estimate: " + total.substring(0, total.indexOf('.')), text(R.id.ride_service_footer_textview_estimate));
        // With 10% off the total is $8.70: the footer rounds it to whole units, it does not cut the cents.
        ((EditText) main.findViewById(R.id.couponfield_tiet_coupon)).setText("TENOFF");
        click(R.id.ride_service_footer_linearlayout_estimate);
        // The footer changes only after the new quote returns, so the exact text is awaited rather
        // than read at once.
        await(() -> text(R.id.ride_service_footer_textview_estimate).equals("Estimate: $9"));
    }

    @Test
    public void extraDetailsAreSavedToTheRide() {
        start(UNION_SQUARE, true);
        click(R.id.b_ride_setup_pickup_set);
        pickService("SUV");
        // openExtraDetails finds the open details dialog among main's fragments and returns its
        // view.
        View details = openExtraDetails();
        ((EditText) details.findViewById(R.id.ride_extra_details_edittext_driverinstructions)).setText("Ring twice");
        ((EditText) details.findViewById(R.id.ride_extra_details_edittext_promocode)).setText("TENOFF");
        // Turning round trip on opens the date and time pickers for the return, answered with
        // tomorrow at ten, after which the return date row shows.
        details.findViewById(R.id.ride_extra_details_switch_roundtrip).performClick();
        pickDateTime(tomorrowAtTen());
        assertEquals(View.VISIBLE, details.findViewById(R.id.ride_extra_details_textview_returndate).getVisibility());
        ((Toolbar) details.findViewById(R.id.tb_lantara)).getMenu().performIdentifierAction(R.id.ride_extra_details_menuitem_save, 0);
        // Idling lets the save action close the dialog and keep the values before the details are
        // reopened.
        idle();

        // A fresh dialog still shows the values, so they were kept with the ride setup rather than
        // in the old views.
        View reopened = openExtraDetails();
        assertEquals("Ring twice", ((EditText) reopened.findViewById(R.id.ride_extra_details_edittext_driverinstructions)).getText().toString());
        assertEquals("TENOFF", ((EditText) reopened.findViewById(R.id.ride_extra_details_edittext_promocode)).getText().toString());
        assertTrue(((CompoundButton) reopened.findViewById(R.id.ride_extra_details_switch_roundtrip)).isChecked());

        // Back closes only the details dialog; setup stays, with its pickup label and footer.
        main.onBackPressed();
        idle();
        assertFalse(reopened.isAttachedToWindow());
        assertEquals(street(UNION_SQUARE.latitude, UNION_SQUARE.longitude), text(R.id.tv_ride_setup_defaults_pickup));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ride_service_footer_linearlayout_container).getVisibility());
    }

    @Test
    public void bookChecksInOrderThenCreatesTheRide() {
        start(UNION_SQUARE, true);
        joinAcme();
        // A card whose expiration year is far ahead, so payment checks pass.
        addCard(2099);
        click(R.id.b_ride_setup_pickup_set);
        await(() -> !serviceRows().isEmpty());
        // Each schedule press stops at the first missing item, in order: service, destination,
        // pickup time, then the account level's cost center.
        click(R.id.ride_service_footer_button_schedule);
        assertTrue(dialog().contains("Service not set"));
        pickService("Acme Business");
        click(R.id.ride_service_footer_button_schedule);
        assertTrue(dialog().contains("Destination not set"));
        pickPlace(openPlaces(R.id.tv_ride_setup_defaults_dropoff), "ferry", FERRY_LISTED);
        click(R.id.ride_service_footer_button_schedule);
        assertTrue(dialog().contains("Please choose a pickup time."));
        click(R.id.tv_ride_setup_date_time);
        pickDateTime(tomorrowAtTen());
        click(R.id.ride_service_footer_button_schedule);
        assertTrue(dialog().contains("Cost center is required."));

        // Switching to Sedan avoids the cost center; its first extra is the passenger stepper,
        // raised to 2.
        click(R.id.rl_ride_service_container);
        pickService("Sedan");
        LinearLayout extras = main.findViewById(R.id.layout_ride_extras);
        extras.getChildAt(0).findViewById(R.id.tv_stepperfield_plus).performClick();
        CompoundButton airport = main.findViewById(R.id.cb_airportcheckboxfield_value);
        // Checking the airport box enables the airline entry; the query zzz must yield no
        // suggestions.
        airport.performClick();
        AutoCompleteTextView airline = main.findViewById(R.id.et_airportcheckboxfield_airline_value);
        await(airline::isEnabled);
        airline.setText("zzz");
        await(() -> airline.getAdapter().getCount() == 0);
        // The box is toggled off and on before the second query, which must still find exactly one
        // airline.
        airport.performClick();
        airport.performClick();
        airline.setText("uni");
        await(() -> airline.getAdapter().getCount() == 1);
        // The first suggestion is chosen through the listener; the field shows code and name,
        // while the ride stores only the code.
        airline.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals("UA: United Airlines", airline.getText().toString());
        ((EditText) main.findViewById(R.id.airportcheckboxfield_tiet_flightnumber_value)).setText("UA 123");
        ((EditText) main.findViewById(R.id.couponfield_tiet_coupon)).setText("SAVE5");
        View details = openExtraDetails();
        ((EditText) details.findViewById(R.id.ride_extra_details_edittext_driverinstructions)).setText("Gate 3");
        ((Toolbar) details.findViewById(R.id.tb_lantara)).getMenu().performIdentifierAction(R.id.ride_extra_details_menuitem_save, 0);
        // The waiting fragment being added is the sign that the ride was created.
        click(R.id.ride_service_footer_button_schedule);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("rideWaitingFragment") != null);

        // The stored ride carries every value set above. Its extras name the airport field's two
        // entries, and destLoc is longitude first, rounded to four places for the comparison.
        JsonObject ride = ridesOfRider().get(0);
        assertEquals("level-sedan", ride.get("serviceLevel").getAsString());
        assertEquals(2, ride.get("passengers").getAsInt());
        assertEquals("UA", ride.get("airline").getAsString());
        assertEquals("UA 123", ride.get("flightNumber").getAsString());
        assertEquals("SAVE5", ride.get("couponCode").getAsString());
        assertEquals("Gate 3", ride.get("customerNotes").getAsString());
        assertEquals(FERRY, ride.get("to").getAsString());
        assertEquals(street(UNION_SQUARE.latitude, UNION_SQUARE.longitude), ride.get("from").getAsString());
        assertEquals(new JsonParser().parse("[\"Airline\", \"Flight#\"]"), ride.getAsJsonObject("extras").get("names"));
        assertEquals(new JsonParser().parse("[-122.3937, 37.7955]"), rounded(ride.getAsJsonArray("destLoc")));
    }

    @Test
    public void requiredPickerBooksWithItsDefault() {
        // Index 3 of the SUV inputFields is the color picker. Marking it required with a default
        // must still let booking go through without touching it.
        JsonObject color = server.store.get("serviceLevels", "level-suv").getAsJsonArray("inputFields").get(3).getAsJsonObject();
        color.addProperty("required", true);
        color.addProperty("defaultValue", "Silver");
        try {
            start(UNION_SQUARE, true);
            addCard(2099);
            click(R.id.b_ride_setup_pickup_set);
            pickService("SUV");
            pickPlace(openPlaces(R.id.tv_ride_setup_defaults_dropoff), "ferry", FERRY_LISTED);
            click(R.id.tv_ride_setup_date_time);
            pickDateTime(tomorrowAtTen());
            click(R.id.ride_service_footer_button_schedule);
            await(() -> main.getSupportFragmentManager().findFragmentByTag("rideWaitingFragment") != null);
        } finally {
            // These edits are made on the shared store record, so finally restores it for other
            // tests.
            color.remove("required");
            color.remove("defaultValue");
        }
        JsonObject extras = ridesOfRider().get(0).getAsJsonObject("extras");
        // The extras list three names, and the picker's default is the third value.
        assertEquals(new JsonParser().parse("[\"bags\", \"childSeat\", \"vehicleColor\"]"), extras.get("names"));
        assertEquals("Silver", extras.getAsJsonArray("values").get(2).getAsString());
    }

    @Test
    public void bookLoggedOutResumesAfterLoginAndAddingACard() {
        // Logged out, scheduling starts SplashActivity for a result instead of booking.
        start(UNION_SQUARE, false);
        click(R.id.b_ride_setup_pickup_set);
        pickService("Taxi");
        click(R.id.ride_service_footer_button_schedule);
        ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SplashActivity.class.getName(), splash.intent.getComponent().getClassName());

        // Signing in and then handing RESULT_OK back to main resumes the booking, which next asks
        // for a payment method because the user has no card yet.
        session = ApiTestSupport.signIn(main);
        shadowOf(main).receiveResult(splash.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult[] payment = new ShadowActivity.IntentForResult[1];
        await(() -> (payment[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(AddPaymentMethodActivity.class.getName(), payment[0].intent.getComponent().getClassName());
        // No ride exists before a card is added.
        assertTrue(ridesOfRider().isEmpty());

        addCard(2099);
        // Returning from the payment screen, with a card now in the store, completes the pending
        // Taxi booking.
        shadowOf(main).receiveResult(payment[0].intent, Activity.RESULT_OK, null);
        await(() -> main.getSupportFragmentManager().findFragmentByTag("rideWaitingFragment") != null);
        assertEquals("level-taxi", ridesOfRider().get(0).get("serviceLevel").getAsString());
    }

    @Test
    public void expiredCardOpensPaymentMethods() {
        start(UNION_SQUARE, true);
        // A card whose expiration year has already passed makes scheduling open the payment
        // methods screen, carrying a status extra, instead of booking.
        addCard(2001);
        click(R.id.b_ride_setup_pickup_set);
        pickService("Taxi");
        click(R.id.ride_service_footer_button_schedule);
        ShadowActivity.IntentForResult[] payment = new ShadowActivity.IntentForResult[1];
        await(() -> (payment[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        assertEquals(PaymentMethodsActivity.class.getName(), payment[0].intent.getComponent().getClassName());
        assertEquals(2104, payment[0].intent.getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", 0));
    }

    @Test
    public void unknownPromoCodeIsRefused() {
        start(UNION_SQUARE, true);
        click(R.id.b_ride_setup_pickup_set);
        pickService("Sedan");
        pickPlace(openPlaces(R.id.tv_ride_setup_defaults_dropoff), "ferry", FERRY_LISTED);
        ((EditText) main.findViewById(R.id.couponfield_tiet_coupon)).setText("NOPE");
        // An unknown code is refused in a dialog, and the footer keeps its plain Estimate label.
        click(R.id.ride_service_footer_linearlayout_estimate);
        assertTrue(dialog().contains("The promo code NOPE is not valid."));
        assertEquals("Estimate", text(R.id.ride_service_footer_textview_estimate));
    }

    @Test
    public void pointWithOneLevelSelectsItAndUnservedPointHasNone() {
        // At this point exactly one level serves, so it is selected automatically and its details
        // open.
        start(new LatLng(38.5816, -121.4944), true);
        click(R.id.b_ride_setup_pickup_set);
        await(() -> "Sacramento Sedan".equals(text(R.id.tv_service_name)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_ride_details).getVisibility());

        // At a point no level serves, the none message shows and no dialog is left open.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7128, -74.006), 16f));
        await(() -> text(R.id.tv_ride_setup_values_pickup_value).equals(street(40.7128, -74.006)));
        click(R.id.b_ride_setup_pickup_set);
        await(() -> main.findViewById(R.id.tv_ride_service_none).getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = {StreetGeocoder.class, ThirdPartyOn.class}, instrumentedPackages = "com.lantara.android.template.utils")
    public void thirdPartyComparisonListsLevelsAndLyftTypes() {
        // With the comparison on, the pickup button reads Set dropoff location and opens places,
        // and the list then mixes the levels with external ride types.
        start(UNION_SQUARE, true);
        // A nearby driver whose vehicle is not known gets the default icon.
        String noVehicle = server.store.insert("users", new JsonParser().parse("{\"driver\": true, \"vehicle\": \"vehicle-none\","
                + " \"currentLoc\": [-122.415, 37.78]}").getAsJsonObject()).get("_id").getAsString();
        try {
            // The time preference is removed and the clock is advanced so another driver request
            // goes out.
            PreferenceManager.getDefaultSharedPreferences(main).edit().remove("time").commit();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Fragment setup = main.getSupportFragmentManager().findFragmentByTag("rideSetupFragment");
            // driverMarkers is keyed by driver id, so a key for the vehicle-less driver means its
            // marker was drawn despite the unknown vehicle.
            await(() -> ((Map<?, ?>) ReflectionHelpers.getField(setup, "driverMarkers")).containsKey(noVehicle));
        } finally {
            server.store.collection("users").remove(noVehicle);
        }
        await(() -> main.findViewById(R.id.tv_ride_setup_driver_duration).getVisibility() == View.VISIBLE);
        assertEquals("1 min", text(R.id.tv_ride_setup_driver_duration));
        assertEquals("Set dropoff location", text(R.id.b_ride_setup_pickup_set));
        pickPlace(openPlaces(R.id.b_ride_setup_pickup_set), "ferry", FERRY_LISTED);
        await(() -> serviceRows().containsAll(Arrays.asList("Sedan", "SUV", "Taxi", "Lyft", "Lyft XL")));
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // Compare rows show prices as whole dollars, such as $12.
        String price = ((TextView) list.getChildAt(serviceRows().indexOf("Sedan")).findViewById(R.id.service_compare_textview_price)).getText().toString();
        assertTrue(price, price.matches("\\$\\d+"));

        // Moving to a point with no levels and setting the dropoff again must leave the list empty
        // with the none message.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7128, -74.006), 16f));
        await(() -> text(R.id.tv_ride_setup_values_pickup_value).equals(street(40.7128, -74.006)));
        pickPlace(openPlaces(R.id.b_ride_setup_pickup_set), "ferry", FERRY_LISTED);
        await(() -> main.findViewById(R.id.tv_ride_service_none).getVisibility() == View.VISIBLE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // The app from its start, the device at the given point (permission granted, last and current fix).
    private void start(LatLng at, boolean loggedIn) {
        // Permission, enabled provider and last known fix are all set before the app starts, so
        // its first location lookup finds them.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(at.latitude);
        here.setLongitude(at.longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Signing in before startApp makes main open as a signed-in user.
        if (loggedIn) session = ApiTestSupport.signIn(app);
        try {
            main = (MainActivity) RunApp.startApp();
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so a missing class fails the test without changing its signature.
            throw new AssertionError(e);
        }
        Fragment setup = main.getSupportFragmentManager().findFragmentByTag("rideSetupFragment");
        SupportMapFragment mapFragment = (SupportMapFragment) setup.getChildFragmentManager().findFragmentById(R.id.ride_setup_framelayout_mapcontainer);
        GoogleMap[] maps = new GoogleMap[1];
        // The map arrives through a callback, so it is captured in an array and awaited until its
        // camera sits within near() of the point.
        mapFragment.getMapAsync(googleMap -> maps[0] = googleMap);
        await(() -> maps[0] != null && near(maps[0].getCameraPosition().target, at));
        map = maps[0];
        // The same fix is then delivered as a live update, after which the pickup label must show
        // its street.
        shadowOf(locationManager).simulateLocation(here);
        await(() -> text(R.id.tv_ride_setup_values_pickup_value).equals(street(at.latitude, at.longitude)));
    }

    private static String street(double latitude, double longitude) {
        // Locale.US keeps a decimal point under any default locale: 37.788, -122.4075 becomes Near
        // 37.7880, -122.4075.
        return String.format(Locale.US, "Near %.4f, %.4f", latitude, longitude);
    }

    private static boolean near(LatLng a, LatLng b) {
        // Both coordinates must lie within 1e-4 degrees, the precision street() prints.
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }

    private static JsonArray rounded(JsonArray loc) {
        JsonArray list = new JsonArray();
        // Rounds each value to four places, e.g. -122.39370001 becomes -122.3937, so stored
        // doubles compare equal to parsed JSON.
        for (int i = 0; i < loc.size(); i++) list.add(Math.round(loc.get(i).getAsDouble() * 1e4) / 1e4);
        return list;
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        // Idling after the click lets handlers it posted run before the next check.
        main.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private JsonObject user() {
        // Tests add to this record in place, such as metadata and corporateAccounts, before the
        // app asks for the user.
        return server.store.get("users", session.getUser().getId());
    }

    private void joinAcme() {
        JsonArray accounts = new JsonArray();
        accounts.add("account-acme");
        user().add("corporateAccounts", accounts);
    }

    private void addCard(int expirationYear) {
        // A primary, unfailed card for the session's user; only the expiration year varies between
        // tests.
        JsonObject card = new JsonParser().parse("{\"brand\": \"Visa\", \"lastFour\": \"4242\", \"expirationMonth\": 1,"
                + " \"primary\": true, \"failed\": false}").getAsJsonObject();
        card.addProperty("user", session.getUser().getId());
        card.addProperty("expirationYear", expirationYear);
        server.store.insert("cards", card);
    }

    private List<JsonObject> ridesOfRider() {
        List<JsonObject> rides = new ArrayList<>();
        for (JsonObject ride : server.store.collection("rides").values()) {
            // Keeps only rides whose rider is the session's user, so rides left by other users are
            // excluded; order follows the collection's values.
            if (session.getUser().getId().equals(ride.get("rider").getAsString())) rides.add(ride);
        }
        return rides;
    }

    private int markers() {
        try {
            // The map's private markers list is read by reflection; its size is the marker count.
            Field markers = GoogleMap.class.getDeclaredField("markers");
            markers.setAccessible(true);
            return ((List<?>) markers.get(map)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown texts of the newest open dialog other than a progress dialog, which is then closed. */
    private static String dialog() {
        // Progress dialogs are skipped so a loading spinner shown before the answer is not taken
        // as the answer.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // Every TextView under the window is collected depth first, one per line, so callers test
        // with contains.
        collectTexts(dialog.getWindow().getDecorView(), texts);
        // Dismissing means the next call waits for a newly shown dialog rather than returning this
        // one again.
        dialog.dismiss();
        idle();
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Buttons are TextViews too, so their labels are included.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static Calendar tomorrowAtTen() {
        Calendar time = Calendar.getInstance();
        // Calendar.add rolls over month and year ends; seconds keep their current value.
        time.add(Calendar.DAY_OF_MONTH, 1);
        time.set(Calendar.HOUR_OF_DAY, 10);
        time.set(Calendar.MINUTE, 0);
        return time;
    }

    /** Answers the open date picker and then the time picker it opens. */
    private static void pickDateTime(Calendar time) {
        // Each picker is awaited because it opens only after the previous step's handlers have
        // run.
        await(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        await(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The rows of the service list (titles and headers), laid out at a fixed size. */
    private List<String> serviceRows() {
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // The recycler creates children only when measured and laid out; a fixed 480 by 3000 pixel
        // box is tall enough for the rows these tests expect.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row uses one of three layouts: service title, section header or comparison
            // title, tried in that order.
            TextView title = list.getChildAt(i).findViewById(R.id.tv_ride_services_title);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.tv_service_title_header);
            if (title == null) title = list.getChildAt(i).findViewById(R.id.service_compare_textview_title);
            rows.add(title.getText().toString());
        }
        return rows;
    }

    private void pickService(String name) {
        await(() -> serviceRows().contains(name));
        RecyclerView list = main.findViewById(R.id.ride_service_list_recyclerview);
        // The list was just laid out from the top, so child index equals row index.
        list.getChildAt(serviceRows().indexOf(name)).performClick();
        idle();
        assertEquals(name, text(R.id.tv_service_name));
    }

    private PlacesActivity openPlaces(int fieldId) {
        click(fieldId);
        // The next started-for-result intent must be for PlacesActivity; it is kept and used to
        // build that activity by hand.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PlacesActivity.class.getName(), started.intent.getComponent().getClassName());
        placesIntent = started.intent;
        return Robolectric.buildActivity(PlacesActivity.class, started.intent).setup().get();
    }

    /** Types the query, taps the listed place with the given text, and hands the answer back to the app. */
    private void pickPlace(PlacesActivity places, String query, String listed) {
        AutoCompleteTextView search = places.findViewById(R.id.autocomplete_places);
        search.setText(query);
        List<String> items = new ArrayList<>();
        await(() -> {
            items.clear();
            // The list is rebuilt on each poll because suggestions change while the filter runs.
            for (int i = 0; i < search.getAdapter().getCount(); i++) items.add(search.getAdapter().getItem(i).toString());
            return items.contains(listed);
        });
        // Only the position is used here; the views are passed as null.
        search.getOnItemClickListener().onItemClick(null, null, items.indexOf(listed), 0);
        await(places::isFinishing);
        // The places screen's result code and intent are handed back to main under placesIntent,
        // as the real return path would.
        shadowOf(main).receiveResult(placesIntent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        idle();
    }

    private View openExtraDetails() {
        click(R.id.ride_service_footer_extra_details);
        RideExtraDetailsDialog dialog = null;
        // The last matching fragment wins; if none is found the assertion fails.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RideExtraDetailsDialog) dialog = (RideExtraDetailsDialog) fragment;
        }
        assertNotNull(dialog);
        return dialog.getView();
    }
}
