/*
 * Robolectric tests that drive the rider app through booked rides against a test API server, using
 * static helpers from RideJobsTest to book, advance rides as a driver and read the server's stored
 * records. Each test starts a MainActivity, checks which fragment it shows and what text it shows,
 * then acts through menu items and dialogs. Tests that alter process-wide state, such as the
 * default time zone or the stored driver record, put it back in a finally block so later tests see
 * the original.
 */
package com.lantara.android.template;

import static com.lantara.android.template.RideJobsTest.*;
import static com.lantara.testing.ApiTestSupport.await;
import static com.lantara.testing.ApiTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.bind.util.ISO8601Utils;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.model.UserMetadata;
import com.lantara.android.sdk.model.temp.RiderRide;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.ParsePosition;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

/** The rules and error paths a booked ride's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RideRulesTest {

    @BeforeClass
    public static void startApi() {
        // Started once before any test, so every test here uses the same server and store.
        server();
    }

    @Test
    public void laterRideWaitsForItsTimeThenShowsTheConfirmedDriverAndCancels() throws Exception {
        // Books a pickup 180 minutes ahead, far enough out that the app shows the waiting screen
        // rather than an active ride.
        RiderRide ride = book(rider(), "Union Square", 180);
        MainActivity main = start();
        shows(main, RideWaitingFragment.class);
        // The zone abbreviation is taken for the pickup instant, so a pickup on the far side of a
        // daylight-saving change still gets the expected label.
        String zone = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(ride.getStartTime()), TimeZone.SHORT);
        String time = DateFormat.getTimeFormat(main).format(ride.getStartTime());
        // The expected string is the short numeric weekday date, then the locale time, then the
        // zone in parentheses, built with the same Android formatters the screen should use.
        assertEquals(DateUtils.formatDateTime(main, ride.getStartTime().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE) + " " + time + " (" + zone + ")",
                text(main, R.id.tv_ride_waiting_when));
        assertEquals("Your ride is scheduled. Lantara will assign a driver before your pickup time.", text(main, R.id.tv_ride_waiting_wait_text));

        drive(driver(), ride.getId(), "fulfill");
        // The activity does not see the driver's change until the refresh menu item reloads the
        // ride.
        shadowOf(main).clickMenuItem(R.id.dr_main_menuitem_refresh);
        shows(main, RideActiveFragment.class);
        String banner = text(main, R.id.tv_ride_confirmed_active_status);
        assertTrue(banner, banner.startsWith("Driver confirmed for: ") && banner.endsWith(" " + time + " (" + zone + ")"));

        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_cancel);
        confirm();
        shows(main, RideSetupFragment.class);
        // Reads the server's stored copy, so the check covers the cancel request and not only the
        // screen change.
        assertEquals("canceled", stored(ride).get("status").getAsString());
    }

    @Test
    @Config(shadows = BookingJobsTest.ThirdPartyOn.class, instrumentedPackages = "com.lantara.android.template.utils")
    public void driverWithoutVehicleConfirmedWithinTheHourShowsTheTimeAndMarkers() throws Exception {
        // Pickup in 45 minutes, between the driver's ETA (under 30) and the confirmed time (over 60); vehicle icons on.
        RiderRide ride = book(rider(), "Union Square", 45);
        drive(driver(), ride.getId(), "fulfill");
        JsonObject ana = server().store.get("users", DRIVER);
        // Takes the vehicle off the shared stored driver record; the removed element is kept so
        // the finally block can put it back.
        JsonElement vehicle = ana.remove("vehicle");
        try {
            MainActivity main = start();
            shows(main, RideActiveFragment.class);
            String banner = text(main, R.id.tv_ride_confirmed_active_status);
            assertTrue(banner, banner.startsWith("Driver confirmed for: ") && banner.contains(DateFormat.getTimeFormat(main).format(ride.getStartTime())));
            // Two markers must still be shown even though the driver record has no vehicle.
            assertEquals(2, markers(shown(main)).size());
        } finally {
            // Restores the removed vehicle so later tests find the stored driver as it was.
            ana.add("vehicle", vehicle);
        }
    }

    @Test
    public void timesFromTheApiShowInTheDeviceZone() throws Exception {
        TimeZone original = TimeZone.getDefault();
        // Changes the JVM-wide default zone; the finally block restores it because every other
        // test reads the same default.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        try {
            RiderRide ride = book(rider(), "Union Square", 180);
            // The expected pickup comes from the server's ISO 8601 string, so the check does not
            // rely on the SDK's parsed start time.
            Date pickup = ISO8601Utils.parse(stored(ride).get("startTime").getAsString(), new ParsePosition(0));
            MainActivity main = start();
            shows(main, RideWaitingFragment.class);
            // The zone abbreviation here follows the daylight state of the current moment.
            String time = " " + DateFormat.getTimeFormat(main).format(pickup) + " (" + TimeZone.getDefault().getDisplayName(
                    TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.SHORT) + ")";
            assertTrue(text(main, R.id.tv_ride_waiting_when), text(main, R.id.tv_ride_waiting_when).endsWith(time));

            drive(driver(), ride.getId(), "fulfill");
            shadowOf(main).clickMenuItem(R.id.dr_main_menuitem_refresh);
            shows(main, RideActiveFragment.class);
            String banner = text(main, R.id.tv_ride_confirmed_active_status);
            assertTrue(banner, banner.startsWith("Driver confirmed for: ") && banner.endsWith(time));
        } finally {
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void cancelIsRefusedOnceTheRideHasStarted() throws Exception {
        // A pickup offset of 0 lets the driver arrive and start the ride straight away.
        RiderRide ride = book(rider(), "Civic Center", 0);
        String driver = driver();
        drive(driver, ride.getId(), "fulfill");
        MainActivity main = start();
        shows(main, RideActiveFragment.class);
        drive(driver, ride.getId(), "arrived");
        // The ride is started after the activity has loaded, so the app still offers cancel from a
        // stale active screen.
        drive(driver, ride.getId(), "start");

        shadowOf(main).clickMenuItem(R.id.action_ride_confirmed_cancel);
        confirm();
        // Polls until the server's refusal appears; dialogText gives "" while no dialog exists, so
        // the check fails softly instead of throwing.
        await(() -> dialogText(android.R.id.message).equals("This ride can no longer be cancelled."));
        assertTrue(shown(main) instanceof RideActiveFragment);
        // The stored ride stays in progress, confirming the refused cancel changed nothing on the
        // server.
        assertEquals("in_progress", stored(ride).get("status").getAsString());
    }

    @Test
    public void doneAsksForMissingTipAndRatingAndALowScoreBlocksTheDriver() throws Exception {
        String rider = rider();
        User ben = new User();
        ben.setId("driver-ben");
        UserMetadata.UserMetadataUpdateParams preferBen = new UserMetadata.UserMetadataUpdateParams();
        preferBen.preferredDrivers = Collections.singletonList(ben);
        // Sets a preferred driver before the ride so the test can later show that blocking a
        // driver leaves this list untouched.
        send((ok, err) -> rh().BuildUpdateUserMetadataRequest(rider, preferBen, ok, err));
        RiderRide ride = book(rider, "Civic Center", 0);
        finish(ride);
        MainActivity main = start();
        open(main, "From: Civic Center");
        shows(main, RideCompleteFragment.class);

        main.findViewById(R.id.b_ride_confirmed_complete).performClick();
        // Completing an untipped and unrated ride shows the tip prompt first; confirming it leads
        // to the rating prompt.
        assertEquals(main.getString(R.string.ride_not_tipped_title), dialogText(android.support.v7.appcompat.R.id.alertTitle));
        confirm();
        assertEquals(main.getString(R.string.ride_not_rated_title), dialogText(android.support.v7.appcompat.R.id.alertTitle));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // A one-star score with a comment is the low rating that should block the ride's driver.
        rate(main, 1f, "Rude");
        confirm();
        // The rider id is read from the stored ride so the check looks at the metadata of the
        // rider who booked it.
        JsonObject metadata = server().store.get("users", stored(ride).get("rider").getAsString()).getAsJsonObject("metadata");
        // The metadata update is asynchronous, so the test waits for the rejected list to exist
        // before checking its contents.
        await(() -> metadata.getAsJsonArray("rejectedDrivers") != null);
        assertEquals("[\"driver-ana\"]", metadata.getAsJsonArray("rejectedDrivers").toString());
        assertEquals("[\"driver-ben\"]", metadata.getAsJsonArray("preferredDrivers").toString());

        // Completing again only succeeds after the rating is recorded, so the test waits for the
        // rated label first.
        await(() -> text(main, R.id.tv_ride_confirmed_complete_rate).equals(main.getString(R.string.driver_rated)));
        main.findViewById(R.id.b_ride_confirmed_complete).performClick();
        confirm();
        shows(main, RideSetupFragment.class);
    }

    /** A text of the latest dialog, "" while there is none. */
    private static String dialogText(int id) {
        // Returns null when there is no dialog or the dialog has no view with this id; any view
        // that is found is assumed to be a TextView.
        View view = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
