/*
 * Checks how ErrorHelper.handleError turns Volley errors into what the rider sees: an alert with
 * the server's message, the version-outdated dialog, payment screens started for result, toasts,
 * or a dropped session. Some errors come from real requests sent through VolleyHelper to the
 * server from ApiTestSupport and caught by errorOf. Others are built by hand from a
 * NetworkResponse whose JSON body carries a status and an error. setUp must run first: it starts
 * the server, builds a HostActivity and initializes RequestHelper, which one test initializes
 * again to swap the API key.
 */
package com.lantara.android.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.HostActivity;
import com.lantara.android.shared.R;
import com.lantara.android.template.AddPaymentMethodActivity;
import com.lantara.android.template.PaymentMethodsActivity;
import com.lantara.android.template.utils.RiderError;
import com.lantara.testing.ApiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorHelperTest {
    /**
     * The screen every error is handled against; setUp builds a new one for each test.
     */
    private HostActivity activity;

    @Before
    public void setUp() {
        ApiTestSupport.server();
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // RequestHelper.getInstance in the tests relies on this call having run first; the last
        // test calls it again with another key and then restores this one.
        RequestHelper.initialize(activity.getApplication(), "test-api-key", false);
    }

    /** The error the API stand-in answers to the request built from the two listeners. */
    private VolleyError errorOf(BiFunction<Response.Listener, Response.ErrorListener, Request<?>> build) {
        // Only the error listener records anything, so the wait ends once a failure arrives; a
        // successful answer is ignored.
        AtomicReference<VolleyError> error = new AtomicReference<>();
        VolleyHelper.getInstance(activity).addToRequestQueue(build.apply(response -> { }, error::set));
        ApiTestSupport.await(() -> error.get() != null);
        return error.get();
    }

    /**
     * Reads a text view in the most recent dialog, e.g. android.R.id.message for an AlertDialog
     * body or R.id.alertTitle for its title.
     */
    private static String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Stores a session and a user parsed from minimal JSON, so hasActiveAccount is true and
     * getAccessToken returns the stored token before an auth failure is handled.
     */
    private void signIn() {
        SessionUtils.setAuthData(activity, new Gson().fromJson("{\"token\":\"no-such-token\"}", Session.class));
        UserUtils.setUser(activity, new Gson().fromJson("{\"_id\":\"u1\"}", User.class));
    }

    @Test
    public void showsTheServersMessageForALantaraError() {
        // A real login with a wrong password; the server's error text must reach the dialog
        // unchanged.
        ErrorHelper.handleError(activity, errorOf((ok, fail) -> RequestHelper.getInstance(activity)
                .BuildEmailLoginRequest("nobody@example.com", "wrong", null, ok, fail)));

        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("The email or password is incorrect.", shown(android.R.id.message));
    }

    @Test
    public void versionOutdatedShowsTheUpdateDialog() {
        // Built by hand, so no request is sent: an HTTP 400 whose body carries status 9001, which
        // the test expects handleError to turn into the dialog titled R.string.version_outdated.
        byte[] body = "{\"status\":9001,\"error\":\"Too old\"}".getBytes(StandardCharsets.UTF_8);
        ErrorHelper.handleError(activity, new VolleyError(new NetworkResponse(400, body, false, 0, Collections.emptyList())));

        assertEquals(activity.getString(R.string.version_outdated), shown(R.id.alertTitle));
    }

    @Test
    public void riderErrorRoutesPaymentStatesToThePaymentScreens() {
        // statuses[i] pairs with screens[i]: only 2103 leads to AddPaymentMethodActivity, the
        // other three to PaymentMethodsActivity.
        int[] statuses = {2102, 2103, 2104, 2105};
        Class<?>[] screens = {PaymentMethodsActivity.class, AddPaymentMethodActivity.class, PaymentMethodsActivity.class, PaymentMethodsActivity.class};
        for (int i = 0; i < statuses.length; i++) {
            byte[] body = ("{\"status\":" + statuses[i] + ",\"error\":\"Payment needed\"}").getBytes(StandardCharsets.UTF_8);
            // The overload taking a RiderError is the one expected to route payment statuses to a
            // screen started for result.
            ErrorHelper.handleError(activity, new VolleyError(new NetworkResponse(400, body, false, 0, Collections.emptyList())), new RiderError());

            // getNextStartedActivityForResult removes the intent it returns, so each pass of the
            // loop sees only the screen started by its own call.
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // A default of 0 makes a missing EXTRA_PAYMENT_STATUS fail the check instead of
            // passing by accident.
            assertEquals(statuses[i], intent.getIntExtra(BundleUtils.EXTRA_PAYMENT_STATUS, 0));
        }
        // None of the four payment statuses may open a dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timeoutAndNoConnectionShowAToast() {
        // Both errors are built directly and carry no network response.
        ErrorHelper.handleError(activity, new TimeoutError());
        assertEquals(activity.getString(R.string.error_timeout_message), ShadowToast.getTextOfLatestToast());

        ErrorHelper.handleError(activity, new NoConnectionError());
        assertEquals(activity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        // Both connection failures are reported by toast, with no dialog shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void authFailureDropsTheSessionUnlessTheApiKeyIsWrong() {
        // signIn runs first so there is a session for the auth failure to keep or drop.
        signIn();
        // With a blank key the server rejects the logout because of the key; handleError must show
        // that message and leave the session in place.
        RequestHelper.initialize(activity.getApplication(), "", false);
        ErrorHelper.handleError(activity, errorOf((ok, fail) -> RequestHelper.getInstance(activity)
                .BuildLogoutRequest(SessionUtils.getAccessToken(activity), ok, fail)));
        assertTrue(SessionUtils.hasActiveAccount(activity));
        assertEquals("Invalid API key.", shown(android.R.id.message));

        // Back on the valid key, the same logout still fails, this time not because of the key,
        // and handleError clears both the session and the user.
        RequestHelper.initialize(activity.getApplication(), "test-api-key", false);
        ErrorHelper.handleError(activity, errorOf((ok, fail) -> RequestHelper.getInstance(activity)
                .BuildLogoutRequest(SessionUtils.getAccessToken(activity), ok, fail)));
        assertFalse(SessionUtils.hasActiveAccount(activity));
        assertNull(UserUtils.getUser(activity));
    }
}
