package com.lantara.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantara.android.sdk.api.UrlHelper;

import java.io.IOException;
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
}
