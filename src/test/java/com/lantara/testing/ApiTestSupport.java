package com.lantara.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.Response;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.api.UrlHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.api.ApiServer;

/** Shared by tests: the API stand-in on loopback, and waiting for Volley answers on the main looper. */
public final class ApiTestSupport {
    private static ApiServer server;

    private ApiTestSupport() {
    }

    /** Starts the stand-in once and points lantara.api.url at it; call it before the app starts (e.g. @BeforeClass). */
    public static synchronized ApiServer server() {
        try {
            if (server == null) server = new ApiServer().start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(UrlHelper.URL_PROPERTY, server.getBaseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the API stand-in");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until Volley holds no request, each answered, delivered or dropped. */
    public static void awaitNoRequests(Context context) {
        await(() -> ((Set<?>) ReflectionHelpers.getField(VolleyHelper.getInstance(context).getRequestQueue(), "mCurrentRequests")).isEmpty());
    }

    /** Signs up a fresh rider (password "secret1") on the stand-in and stores session and user as the app does. */
    public static Session signIn(Context context) {
        AtomicReference<Object> answer = new AtomicReference<>();
        String email = "rider-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        VolleyHelper.getInstance(context).addToRequestQueue(RequestHelper.getInstance(context).BuildEmailSignupRequest(
                email, "secret1", "Rita", "Rider", "+14155550123", null,
                (Response.Listener<Session>) answer::set, answer::set));
        await(() -> answer.get() != null);
        if (!(answer.get() instanceof Session)) throw new AssertionError("Sign-up failed: " + answer.get());
        Session session = (Session) answer.get();
        SessionUtils.setAuthData(context, session);
        UserUtils.setUser(context, session.getUser());
        return session;
    }
}
