/*
 * Drives the rider account flows end to end under Robolectric: logging in and signing up through
 * Splash, resetting and changing a password, logging out, and viewing and editing the profile.
 * Each test builds MainActivity from the launch intent and clicks through the screens. follow
 * builds each next activity from the intent that was started, and backToMain hands results back
 * along the chain. Requests go through VolleyHelper to the server from ApiTestSupport, so tests
 * wait with ApiTestSupport.await and then check both the UI and server.store. The static helpers
 * idle the main looper after each UI step so posted work runs before the next check.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.RideUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.testing.ApiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import stubs.api.ApiServer;

/** The account jobs, each driven from the app's start against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AccountJobsTest {
    /**
     * Set once for the whole class; tests read server.store to confirm what a request saved, and
     * some synchronize on it around screen transitions.
     */
    static ApiServer server;

    @BeforeClass
    public static void startApi() {
        server = ApiTestSupport.server();
    }

    @Test
    public void logInFromDrawerHeader() throws Exception {
        // A rider from RideJobsTest books a ride; the drawer later counts it as My rides (1).
        RideJobsTest.book(RideJobsTest.rider(), "Union Square", 0);
        String email = UserUtils.getUser(context()).getEmail();
        // The local session and user are cleared so MainActivity starts logged out, while the
        // account and its ride stay on the server.
        SessionUtils.invalidateAuthData(context());
        UserUtils.invalidateUser(context());
        ActivityController<MainActivity> main = main();
        ActivityController<SplashActivity> splash = openSplash(main);
        click(splash.get().findViewById(R.id.b_splash_login));
        ActivityController<LoginActivity> login = follow(splash.get(), LoginActivity.class);
        type(login.get(), R.id.et_login_email, email);
        type(login.get(), R.id.et_login_password, "secret1");
        synchronized (server.store) { // the rider leaves the app briefly before the answer comes
            click(login.get().findViewById(R.id.b_login_submit));
            login.pause().stop();
        }
        // The screen comes back to the foreground before the test waits for it to finish on the
        // login answer.
        login.restart().resume();
        ApiTestSupport.await(() -> login.get().isFinishing());

        // RESULT_OK is the code that Splash and then MainActivity receive through backToMain.
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        assertNotNull(SessionUtils.getAccessToken(context()));
        assertEquals(email, UserUtils.getUser(context()).getEmail());
        synchronized (server.store) {
            backToMain(main, splash, login);
        }
        // Logged back in, MainActivity shows the waiting screen for the ride booked earlier.
        RideJobsTest.shows(main.get(), RideWaitingFragment.class);
        assertLoggedInDrawer(main.get(), "Rita Rider", email, 1);
    }

    @Test
    public void signUpWithCountryAndPhone() throws Exception {
        ActivityController<MainActivity> main = main();
        ActivityController<SplashActivity> splash = openSplash(main);
        click(splash.get().findViewById(R.id.b_splash_signup));
        ActivityController<SignupActivity> signup = follow(splash.get(), SignupActivity.class);
        LantaraPhoneNumberView phone = (LantaraPhoneNumberView) signup.get().findViewById(R.id.dr_signup_phone_number_view);
        // Picking United Kingdom must switch the dial code to +44 before the number is typed.
        pickCountry(phone, "United Kingdom");
        TextView dialCode = (TextView) phone.findViewById(R.id.dr_textview_country_button);
        assertEquals("+44", dialCode.getText().toString());
        // A random eight-character suffix keeps the address unique, since the server's store is
        // shared by every test in the class.
        String email = "new-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        fillSignup(signup.get(), email, "secret1", "Sam", "Signer", "02071838750");
        // The field formats the national number as it is typed, grouping the digits 3-4-4.
        assertEquals("020 7183 8750", phone.mEditText.getText().toString());
        synchronized (server.store) {
            click(signup.get().findViewById(R.id.b_signup_submit));
            signup.pause().stop();
        }
        signup.restart().resume();
        ApiTestSupport.await(() -> signup.get().isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(signup.get()).getResultCode());
        JsonObject stored = server.store.userByEmail(email);
        // The server receives the number with the leading 0 of the national number dropped and +44
        // put in front, and stores GB as its country.
        assertEquals("+442071838750", stored.get("phone").getAsString());
        assertEquals("GB", stored.get("phoneCountryCode").getAsString());
        // The locally saved user must be the one the server created.
        assertEquals(stored.get("_id").getAsString(), UserUtils.getUser(context()).getId());
        backToMain(main, splash, signup);
        // A new account has 0 rides.
        assertLoggedInDrawer(main.get(), "Sam Signer", email, 0);
    }

    @Test
    public void forgotPasswordSendsReset() throws Exception {
        // ApiTestSupport.signIn supplies a registered user's email; the session is then cleared so
        // the app starts logged out.
        Session session = ApiTestSupport.signIn(context());
        SessionUtils.invalidateAuthData(context());
        ActivityController<SplashActivity> splash = openSplash(main());
        click(splash.get().findViewById(R.id.b_splash_login));
        ActivityController<LoginActivity> login = follow(splash.get(), LoginActivity.class);
        type(login.get(), R.id.et_login_email, session.getUser().getEmail());
        // The forgot-password link opens the dialog fragment tagged resetPassword, prefilled with
        // the email typed above.
        click(login.get().findViewById(R.id.tv_login_forgot_password));
        Dialog dialog = ((DialogFragment) login.get().getSupportFragmentManager().findFragmentByTag("resetPassword")).getDialog();
        assertEquals(session.getUser().getEmail(), ((EditText) dialog.findViewById(R.id.et_reset_email_value)).getText().toString());
        click(((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
        // Waits for any toast; the next check requires it to be the reset-email message.
        ApiTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(login.get().getString(R.string.password_reset_email_message), ShadowToast.getTextOfLatestToast());
        // The server marks the reset by storing a temporaryPassword on the user.
        assertNotNull(server.store.userByEmail(session.getUser().getEmail()).get("temporaryPassword"));
    }

    @Test
    public void logOutEndsSession() throws Exception {
        // The token is kept to show after logout that the server no longer accepts it.
        String token = RideJobsTest.rider();
        RideJobsTest.book(token, "Union Square", 0);
        MainActivity main = RideJobsTest.start();
        RideJobsTest.shows(main, RideWaitingFragment.class);
        // The header dropdown reveals the logout item; tapping it asks for confirmation.
        click(main.findViewById(R.id.dr_dropdown_container_navigation_header));
        click(main.findViewById(R.id.dr_navigation_headeritem_logout_container));
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        ApiTestSupport.await(() -> !SessionUtils.hasActiveAccount(context()));

        assertNull(UserUtils.getUser(context()));
        assertEquals(main.getString(R.string.log_in_signup), text(main, R.id.email_navigation_header));
        // Logged out, the header shows the log-in prompt and the settings entry is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.dr_navigation_footeritem_settings_container).getVisibility());
        // The old token now gets an AuthFailureError from the profile request.
        assertTrue(profileAnswer(token) instanceof AuthFailureError);
        // The local ride is cleared as well and the setup screen is shown.
        RideJobsTest.shows(main, RideSetupFragment.class);
        assertNull(RideUtils.getRide(context()));
    }

    @Test
    public void drawerPhotoShowsProfile() throws Exception {
        Session session = ApiTestSupport.signIn(context());
        MainActivity main = main().get();
        // Tapping the header photo while logged in opens the dialog fragment tagged profileDialog
        // rather than Splash.
        click(main.findViewById(R.id.picture_navigation_header));
        View profile = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("profileDialog")).getView();

        assertEquals("Rita Rider", text(profile, R.id.tv_profile_name_value));
        assertEquals(session.getUser().getEmail(), text(profile, R.id.tv_profile_email));
        // The stored phone is shown with its dial code and dashes.
        assertEquals("+1 415-555-0123", text(profile, R.id.tv_profile_phone));
        click(profile.findViewById(R.id.b_profile_edit));
        // Edit only starts EditProfileActivity; the next test drives that screen.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editProfileSavesNamesAndPhoto() throws Exception {
        String id = ApiTestSupport.signIn(context()).getUser().getId();
        ActivityController<MainActivity> main = main();
        click(main.get().findViewById(R.id.dr_dropdown_container_navigation_header));
        click(main.get().findViewById(R.id.dr_navigation_headeritem_edit_profile_container));
        // main is stopped as it would be when the edit screen comes to the front.
        main.pause().stop();
        com.lantara.android.sdk.model.User before = UserUtils.getUser(context());
        before.setEmail(null); // a rider with no email and no phone yet
        before.setPhone(null);
        UserUtils.setUser(context(), before);
        ActivityController<EditProfileActivity> edit = follow(main.get(), EditProfileActivity.class);
        String email = "edited-" + id + "@example.com";
        type(edit.get(), R.id.et_edit_profile_first_name_value, "Roberta");
        type(edit.get(), R.id.et_edit_profile_email_value, email);
        ((LantaraPhoneNumberView) edit.get().findViewById(R.id.dr_edit_profile_phone_number_view)).mEditText.setText("4155550188");
        click(edit.get().findViewById(R.id.b_edit_profile_save));
        ApiTestSupport.await(() -> edit.get().isFinishing());

        assertEquals(edit.get().getString(R.string.profile_saved), ShadowToast.getTextOfLatestToast());
        JsonObject stored = server.store.find("users", id);
        // Three fields are checked in one string; the ten typed digits are stored with the +1 dial
        // code in front.
        assertEquals("Roberta " + email + " +14155550188", stored.get("firstName").getAsString() + " " + stored.get("email").getAsString() + " " + stored.get("phone").getAsString());
        com.lantara.android.sdk.model.User user = UserUtils.getUser(context());
        // The local copy of the user must match what the server stored.
        assertEquals("Roberta " + email + " +14155550188", user.getFirstName() + " " + user.getEmail() + " " + user.getPhone());

        // A fresh EditProfileActivity is built for the photo flow, since the first one is
        // finishing.
        ActivityController<EditProfileActivity> photoEdit = Robolectric.buildActivity(EditProfileActivity.class).setup();
        click(photoEdit.get().findViewById(R.id.fl_edit_profile_photo_container));
        ListView options = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Option 1 in the photo dialog must lead to an ACTION_CHOOSER intent.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        Intent pick = shadowOf(photoEdit.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the generated PNG for the picked URI, so the activity can
        // read an image without a real gallery.
        shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        // Returning the URI as the chooser's result starts the upload; the test then waits until
        // the local user has a photo.
        shadowOf(photoEdit.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ApiTestSupport.await(() -> UserUtils.getUser(context()).getPhoto() != null);

        assertEquals(edit.get().getString(R.string.photo_added), ShadowToast.getTextOfLatestToast());
        // The local photo must equal the one stored on the server.
        assertEquals(server.store.find("users", id).get("photo").getAsString(), UserUtils.getUser(context()).getPhoto());
        // Resuming main lets the drawer header load the new photo and name.
        main.restart().resume();
        ApiTestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // Picasso batches its answers on a timer
            return ((android.widget.ImageView) main.get().findViewById(R.id.picture_navigation_header)).getDrawable() instanceof BitmapDrawable;
        });
        // Only the first name was changed; the last name stays.
        assertEquals("Roberta Rider", text(main.get(), R.id.name_navigation_header));
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        String email = ApiTestSupport.signIn(context()).getUser().getEmail();
        MainActivity main = main().get();
        // The settings entry is visible only while logged in.
        click(main.findViewById(R.id.dr_navigation_footeritem_settings_container));
        ActivityController<SettingsActivityNew> settings = follow(main, SettingsActivityNew.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.dr_fragment_settings);
        android.preference.Preference item = fragment.findPreference(main.getString(R.string.dr_pref_change_password_key));
        // Calls the preference's click listener directly instead of tapping the list row.
        item.getOnPreferenceClickListener().onPreferenceClick(item);
        ActivityController<ChangePasswordActivity> change = follow(settings.get(), ChangePasswordActivity.class);
        type(change.get(), R.id.et_change_password_current, "secret1");
        type(change.get(), R.id.et_change_password_new, "better2");
        click(change.get().findViewById(R.id.b_change_password_save));
        ApiTestSupport.await(() -> change.get().isFinishing());

        assertEquals(change.get().getString(R.string.change_password_done), ShadowToast.getTextOfLatestToast());
        // The old password must now fail and the new one succeed, both checked with real login
        // requests.
        assertTrue(loginAnswer(email, "secret1") instanceof com.android.volley.VolleyError);
        assertTrue(loginAnswer(email, "better2") instanceof Session);
    }

    // Helpers shared with AccountRulesTest.

    static Context context() {
        // Tests and helpers use the application context, so the stored session and user are the
        // same whichever activity reads them.
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> main() {
        // Building from the launch intent starts MainActivity as the launcher would; idling lets
        // its posted startup work finish.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Taps the logged-out drawer header and builds the Splash screen it starts. */
    static ActivityController<SplashActivity> openSplash(ActivityController<MainActivity> main) {
        // The parent of the header picture is the clickable logged-out header; main is then
        // stopped because Splash covers it.
        click((View) main.get().findViewById(R.id.picture_navigation_header).getParent());
        main.pause().stop();
        return follow(main.get(), SplashActivity.class);
    }

    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Asserts that the next started intent targets next, with the intent's text as the failure
        // message; an intent with no component compares as null and fails instead of throwing.
        assertEquals(String.valueOf(intent), next.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        // The new activity is built from that same intent, so it sees the extras the previous
        // screen put in.
        ActivityController<T> controller = Robolectric.buildActivity(next, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Hands the finished screen's result back through Splash to MainActivity, which resumes. */
    static void backToMain(ActivityController<MainActivity> main, ActivityController<SplashActivity> splash, ActivityController<?> done) {
        // done's result goes to Splash first, and Splash is expected to finish on it; Splash's own
        // code then goes to MainActivity, which is restarted and resumed. The data is null in both
        // steps, so only result codes pass along.
        shadowOf(splash.get()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), null);
        assertTrue(splash.get().isFinishing());
        shadowOf(main.get()).receiveResult(splash.getIntent(), shadowOf(splash.get()).getResultCode(), null);
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the drawer without animation and checks the header name and email and six items. Each
     * item must be shown, and their texts joined with "|" must read, for rides = 1, "Book a
     * ride|My rides (1)|Payment|Ride history|Accounts|Settings|".
     */
    static void assertLoggedInDrawer(MainActivity main, String name, String email, int rides) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name, text(main, R.id.name_navigation_header));
        assertEquals(email, text(main, R.id.email_navigation_header));
        int[] items = {R.id.dr_navigation_headeritem_schedule_container, R.id.dr_my_rides_textview, R.id.dr_navigation_footeritem_payment_container,
                R.id.dr_navigation_footeritem_history_container, R.id.dr_navigation_footeritem_corporate_container, R.id.dr_navigation_footeritem_settings_container};
        String shown = "";
        for (int item : items) {
            assertTrue(main.findViewById(item).isShown());
            shown += texts(main.findViewById(item)) + "|";
        }
        assertEquals("Book a ride|My rides (" + rides + ")|Payment|Ride history|Accounts|Settings|", shown);
    }

    static void pickCountry(LantaraPhoneNumberView phone, String name) {
        // An ACTION_DOWN on the country button opens its dialog.
        phone.mCountryButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row's joined text starts with the country name directly followed by its dial code,
            // e.g. "United Kingdom+44", so the "+" keeps a longer name that begins the same way
            // from matching.
            if (texts(row).startsWith(name + "+")) {
                // The chosen row must carry a flag image.
                assertNotNull(((android.widget.ImageView) row.findViewById(R.id.dr_listitem_country_imageview)).getDrawable());
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row matches the name.
        throw new AssertionError("No country " + name);
    }

    static void fillSignup(Activity signup, String email, String password, String first, String last, String phone) {
        type(signup, R.id.et_signup_email, email);
        type(signup, R.id.et_signup_password, password);
        type(signup, R.id.et_signup_first_name, first);
        type(signup, R.id.et_signup_last_name, last);
        ((LantaraPhoneNumberView) signup.findViewById(R.id.dr_signup_phone_number_view)).mEditText.setText(phone);
    }

    static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64x48 bitmap encoded as PNG gives the content resolver real image bytes to
        // serve.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(View view) {
        // performClick returns true only when a click listener ran, so clicking a view with no
        // handler fails the test; idling then runs whatever the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of all TextViews under the view, joined. */
    static String texts(View view) {
        // Depth-first: a TextView gives its own text, a ViewGroup the concatenation of its
        // children's texts with no separator, and any other view an empty string.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        String all = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }

    static String latestDialogText() {
        // Collects every text shown in the latest dialog's window.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static Object profileAnswer(String token) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Both listeners store into the same reference, so the answer is the parsed response on
        // success or the VolleyError on failure; callers tell them apart with instanceof.
        VolleyHelper.getInstance(context()).addToRequestQueue(RequestHelper.getInstance(context())
                .BuildGetUserPrivateProfileRequest(token, (Response.Listener<Object>) answer::set, answer::set));
        ApiTestSupport.await(() -> answer.get() != null);
        return answer.get();
    }

    static Object loginAnswer(String email, String password) {
        AtomicReference<Object> answer = new AtomicReference<>();
        // Same pattern as profileAnswer; a Session answer means the credentials were accepted.
        VolleyHelper.getInstance(context()).addToRequestQueue(RequestHelper.getInstance(context())
                .BuildEmailLoginRequest(email, password, null, (Response.Listener<Object>) answer::set, answer::set));
        ApiTestSupport.await(() -> answer.get() != null);
        return answer.get();
    }
}
