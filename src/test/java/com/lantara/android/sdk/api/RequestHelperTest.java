/*
 * Runs RequestHelper's request builders under Robolectric against the test server set up by
 * ApiTestSupport, sending each request through the Volley queue and blocking until one of its
 * listeners fires. The tests check that login finds the user created by signup, that a wrong
 * password and an unknown token come back as errors whose LantaraError carries the expected
 * status, and that the app configuration parses into AppConfig fields. Each setUp initialises
 * RequestHelper with a test key before taking its instance.
 */
package com.lantara.android.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.model.AppConfig;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.testing.ApiTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestHelperTest {
    private Application app;
    private RequestHelper api;

    @Before
    public void setUp() {
        // The test server is set up before RequestHelper is initialised and the first request is
        // built.
        ApiTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        RequestHelper.initialize(app, "test-api-key", false);
        api = RequestHelper.getInstance(app);
    }

    /** Sends the request built from the two listeners; returns the answer, or the VolleyError. */
    private Object send(BiFunction<Response.Listener, Response.ErrorListener, Request<?>> build) {
        // A null result means still waiting; a null success answer is stored as "" so it still
        // ends the wait, and the error listener stores the VolleyError itself.
        AtomicReference<Object> result = new AtomicReference<>();
        VolleyHelper.getInstance(app).addToRequestQueue(build.apply(
                (Response.Listener) response -> result.set(response == null ? "" : response),
                (Response.ErrorListener) result::set));
        // Blocks until one of the two listeners has stored a value.
        ApiTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    private Session signup(String email) {
        // A successful signup answer is a Session for the new user.
        return (Session) send((ok, fail) -> api.BuildEmailSignupRequest(email, "secret1", "Rita", "Rider", "4155550199", null, ok, fail));
    }

    @Test
    public void signupThenLoginReturnsSessionOfCreatedUser() {
        // A random UUID keeps each run's email unique, so signup does not meet an account made by
        // an earlier test.
        String email = "rita-" + UUID.randomUUID() + "@example.com";
        Session created = signup(email);
        assertEquals(email, created.getUser().getEmail());
        assertEquals("Rita", created.getUser().getFirstName());

        Session login = (Session) send((ok, fail) -> api.BuildEmailLoginRequest(email, "secret1", "push-1", ok, fail));
        // Login must resolve to the same user id the signup returned.
        assertEquals(created.getUser().getId(), login.getUser().getId());
        assertNotNull(login.getToken());
    }

    @Test
    public void wrongPasswordComesBackAsLantaraError() {
        String email = "rita-" + UUID.randomUUID() + "@example.com";
        signup(email);
        Object result = send((ok, fail) -> api.BuildEmailLoginRequest(email, "wrong", null, ok, fail));

        // getLantaraError reads the server's error body from the VolleyError; here the status must
        // be 2001 with the incorrect-credentials message.
        LantaraError error = ErrorUtils.getLantaraError((VolleyError) result);
        assertEquals(2001, error.getStatus());
        assertEquals("The email or password is incorrect.", error.getError());
    }

    @Test
    public void unknownTokenIsAnAuthFailure() {
        Object result = send((ok, fail) -> api.BuildLogoutRequest("no-such-token", ok, fail));
        assertTrue(result instanceof AuthFailureError);
        assertEquals(2000, ErrorUtils.getLantaraError((VolleyError) result).getStatus());
        // An error built with no server answer yields no LantaraError.
        assertNull(ErrorUtils.getLantaraError(new VolleyError("no answer")));
    }

    @Test
    public void appConfigParsesIntoAppConfig() {
        // The configuration answer arrives as a list; only its first entry is checked.
        List<AppConfig> configs = (List<AppConfig>) send((ok, fail) -> api.BuildGetAppConfigRequest(ok, fail));
        AppConfig config = configs.get(0);
        assertEquals("support@lantara.example", config.getEmail());
        assertEquals("+14155550100", config.getPhone());
        assertEquals("https://lantara.example/terms", config.getTermsOfService());
        assertFalse(config.isNewAppAvailable());
    }
}
