/*
 * Shows the shared dialogs inside HostActivity under Robolectric and checks what they display and
 * what they pass back to the host. show() commits the fragment and runs the main looper so the
 * dialog exists before it is read. The profile test fills in a user and presses edit, the
 * reset-password test types an email and presses the positive button, and the unpaid-rides test
 * checks one row per currency.
 */
package com.lantara.android.shared.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.HostActivity;
import com.lantara.android.shared.R;
import com.lantara.android.shared.model.UnpaidRides;
import com.lantara.android.shared.unpaidRides.UnpaidRidesDialog;
import com.lantara.android.shared.util.UserUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogsTest {
    private HostActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager
        // accepts the show() transaction.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private Dialog show(DialogFragment fragment) {
        fragment.show(activity.getSupportFragmentManager(), "dialog");
        // DialogFragment.show only queues a transaction; idling the main looper runs it, so
        // getDialog returns the created dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void profileDialogShowsTheCurrentUserAndCallsBackOnEdit() {
        User user = new Gson().fromJson("{\"_id\":\"u1\",\"firstName\":\"Ada\",\"lastName\":\"Byron\","
                + "\"email\":\"ada@example.com\",\"phone\":\"+14155550123\"}", User.class);
        UserUtils.setUser(activity, user);

        Dialog dialog = show(ProfileDialog.newInstance(user, false));

        assertEquals("Ada Byron", text(dialog.findViewById(R.id.tv_profile_name_value)));
        assertEquals("ada@example.com", text(dialog.findViewById(R.id.tv_profile_email)));
        // Non-digits are stripped so the check holds whatever formatting the dialog gives the
        // phone number.
        assertEquals("14155550123", text(dialog.findViewById(R.id.tv_profile_phone)).replaceAll("\\D", ""));
        dialog.findViewById(R.id.b_profile_edit).performClick();
        assertTrue(activity.editProfileRequested);
    }

    @Test
    public void resetPasswordDialogHandsTheTypedEmailToItsHost() {
        AlertDialog dialog = (AlertDialog) show(ResetPasswordDialog.newInstance(""));

        ((EditText) dialog.findViewById(R.id.et_reset_email_value)).setText("rider@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is run again so work posted by the click reaches the host before resetEmail
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("rider@example.com", activity.resetEmail);
    }

    @Test
    public void unpaidRidesDialogListsOneRowPerCurrency() {
        UnpaidRides dollars = new UnpaidRides();
        dollars.setCurrency("USD");
        dollars.setCount(2);
        // A total of 1250 is shown below as "$12.50", that is, in cents.
        dollars.setTotal(1250);
        UnpaidRides euros = new UnpaidRides();
        euros.setCurrency("EUR");
        euros.setCount(1);
        euros.setTotal(500);

        ListView list = ((AlertDialog) show(UnpaidRidesDialog.newInstance(Arrays.asList(dollars, euros)))).getListView();
        ListAdapter adapter = list.getAdapter();

        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter inflate a fresh row; row 0 is the USD entry, the
        // first in the list passed in.
        View row = adapter.getView(0, null, list);
        assertEquals("2 rides", text(row.findViewById(R.id.dr_unpaid_ride_count)));
        assertEquals("$12.50", text(row.findViewById(R.id.dr_unpaid_ride_amount)));
        // A count of 1 uses the singular "1 ride".
        assertEquals("1 ride", text(adapter.getView(1, null, list).findViewById(R.id.dr_unpaid_ride_count)));
    }
}
