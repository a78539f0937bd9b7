/*
 * Walks one activity through three session states, counting how often validateSession invokes its
 * callback: with no stored session, after setAuthData, and after invalidateAuthData.
 */
package com.lantara.android.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.ProgressDialog;

import com.google.gson.Gson;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.shared.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionUtilsTest {

    @Test
    public void signInStateFollowsTheStoredSession() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Each callback invocation adds one, so the count shows exactly when validateSession let
        // it run.
        AtomicInteger calls = new AtomicInteger();
        SessionUtils.Callback callback = calls::incrementAndGet;

        // With nothing stored the callback must not run.
        assertFalse(SessionUtils.hasActiveAccount(activity));
        SessionUtils.validateSession(activity, callback);
        assertEquals(0, calls.get());

        SessionUtils.setAuthData(activity, new Gson().fromJson("{\"token\":\"jwt-1\"}", Session.class));
        // The application context sees the same stored session as the activity.
        assertTrue(SessionUtils.hasActiveAccount(activity.getApplication()));
        assertEquals("jwt-1", SessionUtils.getAccessToken(activity));
        SessionUtils.validateSession(activity, callback);
        assertEquals(1, calls.get());

        SessionUtils.invalidateAuthData(activity);
        assertFalse(SessionUtils.hasActiveAccount(activity));
        assertNull(SessionUtils.getAccessToken(activity));
        ProgressDialog progressDialog = DialogUtils.BuildProgressDialog(activity);
        progressDialog.show();
        // With no session, the overload taking a progress dialog skips the callback, so the count
        // stays at 1, and it dismisses the dialog.
        SessionUtils.validateSession(activity, progressDialog, callback);
        assertEquals(1, calls.get());
        assertFalse(progressDialog.isShowing());
    }
}
