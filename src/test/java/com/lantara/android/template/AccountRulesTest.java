/*
 * Checks, under Robolectric, the validation and error branches of the splash, signup, login,
 * profile, photo and password screens. Each test builds its activity fresh and drives it through
 * the shared click, type and fill helpers of AccountJobsTest. Each then reads the outcome from the
 * newest dialog, the latest toast, the next started activity, or the user records of the API
 * server started once for the class. Refusals that come from the server arrive asynchronously, so
 * those assertions poll through ApiTestSupport.await instead of checking at once.
 */
package com.lantara.android.template;

import static com.lantara.android.template.AccountJobsTest.click;
import static com.lantara.android.template.AccountJobsTest.context;
import static com.lantara.android.template.AccountJobsTest.fillSignup;
import static com.lantara.android.template.AccountJobsTest.latestDialogText;
import static com.lantara.android.template.AccountJobsTest.text;
import static com.lantara.android.template.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.lantara.testing.ApiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.api.ApiServer;

/** The rules and error paths the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * Set once before any test runs; tests read its store directly to count users and look up a
     * stored photo.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startApi() {
        server = ApiTestSupport.server();
    }

    @Test
    public void splashCreateRideFlagShowsMessageAndIsPassedOn() {
        // The auth_create_ride extra must both reveal the schedule message on the splash and
        // travel on to whichever auth screen is opened next.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(context(), SplashActivity.class).putExtra("auth_create_ride", true)).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_auth_schedule_message).getVisibility());
        // Each click queues one started intent and getNextStartedActivity pops it, so checking
        // straight after each click pairs every intent with its own button.
        for (int button : new int[]{R.id.b_splash_signup, R.id.b_splash_login}) {
            click(splash.findViewById(button));
            assertTrue(shadowOf(splash).getNextStartedActivity().getBooleanExtra("auth_create_ride", false));
        }
    }

    @Test
    public void signupRejectsInvalidFieldsAndTakenEmail() {
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Each row is email, password, first name, last name, phone, then the expected dialog
        // text; each row breaks exactly one field. For example, row two keeps a valid email but a
        // five-character password, and the last two rows cover a six-digit phone and an empty one.
        String[][] cases = {
                {"not-an-email", "secret1", "Ann", "Lee", "4155550123", signup.getString(R.string.invalid_email)},
                {"ann@example.com", "short", "Ann", "Lee", "4155550123", signup.getString(R.string.invalid_password)},
                {"ann@example.com", "secret1", "", "Lee", "4155550123", signup.getString(R.string.invalid_first_name)},
                {"ann@example.com", "secret1", "Ann", "", "4155550123", signup.getString(R.string.invalid_last_name)},
                {"ann@example.com", "secret1", "Ann", "Lee", "415555", signup.getString(R.string.invalid_phone_number)},
                {"ann@example.com", "secret1", "Ann", "Lee", "", signup.getString(R.string.invalid_phone_number)}};
        // Baseline count. Validation must stop every bad row before any request is made, so the
        // count is unchanged after the loop.
        int users = server.store.collection("users").size();
        for (String[] c : cases) {
            // The same activity is reused, so each row overwrites all five fields before
            // submitting.
            fillSignup(signup, c[0], c[1], c[2], c[3], c[4]);
            click(signup.findViewById(R.id.b_signup_submit));
            // startsWith allows the dialog to carry more text after the message; the message
            // doubles as the failure label.
            assertTrue(c[5], latestDialogText().startsWith(c[5]));
        }
        assertEquals(users, server.store.collection("users").size());

        // signIn adds one user to the server, which is why the count below rises by exactly one
        // even though the duplicate signup is refused.
        String taken = ApiTestSupport.signIn(context()).getUser().getEmail();
        fillSignup(signup, taken, "secret1", "Ann", "Lee", "4155550123");
        click(signup.findViewById(R.id.b_signup_submit));
        // The duplicate email is caught only by the server, so the dialog appears after the
        // request returns.
        ApiTestSupport.await(() -> latestDialogText().contains("An account with this email already exists."));
        assertEquals(users + 1, server.store.collection("users").size());
    }

    @Test
    public void loginChecksOnDeviceThenServer() {
        String email = ApiTestSupport.signIn(context()).getUser().getEmail();
        // Clearing local auth data keeps LoginActivity from forwarding straight to MainActivity,
        // as loggedInUserIsSentOnToMain shows it would.
        com.lantara.android.shared.util.SessionUtils.invalidateAuthData(context());
        // The email is URI-encoded into the deep link, and the screen is expected to prefill the
        // field from it.
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(context(), LoginActivity.class)
                .setData(Uri.parse("lantara://login?email=" + Uri.encode(email)))).setup().get();
        assertEquals(email, text(login, R.id.et_login_email));

        // With only the prefilled email and an empty password, the on-device password check fails
        // first.
        click(login.findViewById(R.id.b_login_submit));
        assertTrue(latestDialogText().startsWith(login.getString(R.string.invalid_password)));
        type(login, R.id.et_login_email, "nobody");
        type(login, R.id.et_login_password, "secret1");
        click(login.findViewById(R.id.b_login_submit));
        assertTrue(latestDialogText().startsWith(login.getString(R.string.invalid_email)));

        // Both fields now pass local checks, so only the server can reject the wrong password; the
        // activity must stay open afterwards.
        type(login, R.id.et_login_email, email);
        type(login, R.id.et_login_password, "wrong-one");
        click(login.findViewById(R.id.b_login_submit));
        ApiTestSupport.await(() -> latestDialogText().contains("The email or password is incorrect."));
        assertTrue(!login.isFinishing());
    }

    @Test
    public void editProfileWithoutChangeOrWithBadPhone() {
        ApiTestSupport.signIn(context());
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Saving with untouched fields is refused locally with a toast.
        click(edit.findViewById(R.id.b_edit_profile_save));
        assertEquals(edit.getString(R.string.no_changes_made), ShadowToast.getTextOfLatestToast());

        ((LantaraPhoneNumberView) edit.findViewById(R.id.dr_edit_profile_phone_number_view)).mEditText.setText("415555");
        // The phone was set through the widget's inner EditText to six digits, too short to pass,
        // before saving again.
        click(edit.findViewById(R.id.b_edit_profile_save));
        assertEquals(edit.getString(R.string.invalid_phone_number), ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void cameraPhotoIsUploadedWhereTheHostHasACamera() throws Exception {
        String id = ApiTestSupport.signIn(context()).getUser().getId();
        // The camera option needs both the permission and an activity that resolves
        // ACTION_IMAGE_CAPTURE; the ResolveInfo registered below supplies the latter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        click(edit.findViewById(R.id.fl_edit_profile_photo_container));
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the photo source list is taken as the camera choice; the click goes through
        // the adapter's own row view.
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Intent capture = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs, so the test writes a PNG into the cache images folder under the file
        // name the output URI ends with, then reports RESULT_OK.
        Files.write(new File(context().getCacheDir(), "images/" + output.getLastPathSegment()).toPath(), AccountJobsTest.png());
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        // The upload completes asynchronously. Afterwards, the photo on the server's user record
        // must equal the local user's photo.
        ApiTestSupport.await(() -> UserUtils.getUser(context()).getPhoto() != null);
        assertEquals(server.store.find("users", id).get("photo").getAsString(), UserUtils.getUser(context()).getPhoto());
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        ApiTestSupport.signIn(context());
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Only the current password is wrong and the new one passes local rules, so the refusal
        // must come from the server.
        type(change, R.id.et_change_password_current, "not-it");
        type(change, R.id.et_change_password_new, "better2");
        click(change.findViewById(R.id.b_change_password_save));
        ApiTestSupport.await(() -> latestDialogText().contains("The current password is incorrect."));
        assertTrue(!change.isFinishing());
    }

    @Test
    public void loggedInUserIsSentOnToMain() {
        ApiTestSupport.signIn(context());
        // Each auth entry screen, opened while signed in, must finish itself at once and start
        // MainActivity.
        for (Class<? extends Activity> screen : new Class[]{SplashActivity.class, LoginActivity.class, SignupActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertTrue(activity.isFinishing());
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
