/*
 * Checks that, with a Segment write key configured, AnalyticsUtils sets up the Segment library,
 * identifies the user and queues a tracked event carrying the ride id. Upload cannot succeed here,
 * so the test polls Segment's on-disk queue file for up to ten seconds, running the main looper
 * between reads, until the event's ride id appears. The key is supplied by wrapping the
 * application context with Resources that answer segment_apikey.
 */
package com.lantara.android.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import com.google.gson.Gson;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.R;
import com.segment.analytics.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsUtilsTest {
    private static final String KEY = "test-write-key";

    // The app's context as it is when a build sets segment_apikey.
    private static Context withSegmentKey(Context base) {
        Resources resources = base.getResources();
        // Built from the base assets, metrics and configuration so every other lookup gives what
        // the base would; only segment_apikey is answered with KEY.
        final Resources keyed = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.segment_apikey ? KEY : super.getString(id);
            }
        };
        // Context.getString goes through getResources(), so code reading the key from this context
        // receives KEY.
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return keyed;
            }
        };
    }

    @Test
    public void withAKeySetTheSegmentLibraryIdentifiesAndTracksOffline() throws Exception {
        // Granted before initialize, as the Segment library checks for the INTERNET permission
        // when it is set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Context context = withSegmentKey(RuntimeEnvironment.getApplication());
        User user = new Gson().fromJson("{\"_id\":\"rider-1\",\"firstName\":\"Ada\",\"email\":\"ada@example.com\"}", User.class);

        AnalyticsUtils.initialize(context, KEY);
        AnalyticsUtils.setUser(context, user);
        AnalyticsUtils.track(context, "Ride Requested", AnalyticsUtils.getDefaultProperties(context, "ride-9"));
        Analytics.with(context).flush();

        // The identified user id is held in Segment's traits right after setUser.
        assertEquals("rider-1", Analytics.with(context).getAnalyticsContext().traits().userId());
        // The events wait in Segment's disk queue; the failed upload stays inside the library.
        File queue = new File(context.getDir("segment-disk-queue", Context.MODE_PRIVATE), KEY);
        String queued = "";
        // Polls every 50 ms for up to 10 seconds until the file mentions "ride-9"; ISO-8859-1 maps
        // each byte to one character, so reading the binary queue file never fails on decoding.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !queued.contains("ride-9"); Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            queued = queue.exists() ? new String(Files.readAllBytes(queue.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        // The queued event must carry the user id, the event name and the ride id under the rideID
        // key.
        assertTrue(queued.contains("\"userId\":\"rider-1\""));
        assertTrue(queued.contains("Ride Requested"));
        assertTrue(queued.contains("\"rideID\":\"ride-9\""));
    }
}
