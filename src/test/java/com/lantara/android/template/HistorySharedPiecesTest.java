/*
 * Drives three shared UI pieces directly under Robolectric: a price dialog, a number picker dialog
 * and a location-update list adapter. The price test shows PriceDialog from the Host activity,
 * types into its fields and reads back the values it reports through Host's PriceDialog.Callback.
 * The number picker test builds its dialog from the activity and catches the picked value in a
 * one-element array. The adapter test binds two rows, the second into the first row's view, to
 * check that a recycled row's text is reset.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantara.android.shared.adapter.LocationUpdateAdapter;
import com.lantara.android.shared.dialog.NumberPickerDialog;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.model.LocationUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shared pieces no screen of the app calls yet, each opened by a caller of its own. */
@RunWith(RobolectricTestRunner.class)
public class HistorySharedPiecesTest {

    /** A caller: takes the price a PriceDialog hands back. */
    public static class Host extends AppCompatActivity implements PriceDialog.Callback {
        /**
         * Collects callback arguments in call order; one onPriceSet call adds three entries: the
         * name, the price in cents, then the tag.
         */
        final List<Object> answers = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate because it must be in place before the
            // activity creates its window.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onPriceSet(String name, int price, String tag) {
            answers.addAll(Arrays.asList(name, price, tag));
        }
    }

    /**
     * Each test gets a fresh activity, since JUnit makes a new test instance per test method;
     * setup() takes it through create, start and resume.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();

    @Test
    public void priceDialogHandsNameAndCentsToItsCaller() {
        // 250 is in cents, so the empty price field's hint is expected to read "$2.50" in USD.
        // With these arguments the name field is also expected to be visible.
        PriceDialog.newInstance("Add a toll", "", 250, "USD", true, "toll").show(host.getSupportFragmentManager(), "price");
        // show() commits the fragment transaction asynchronously; idling the main looper runs the
        // commit so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("price")).getDialog();
        EditText name = dialog.findViewById(com.lantara.android.shared.R.id.name), price = dialog.findViewById(com.lantara.android.shared.R.id.price);
        assertEquals("$2.50", price.getHint().toString());
        assertEquals(View.VISIBLE, name.getVisibility());

        name.setText("Bridge toll");
        // Eleven digits are typed at once, and the field is expected to cap the value at $999.99.
        price.setText("12345678901");
        assertEquals("$999.99", price.getText().toString());
        // Digits are read as cents, so "1234" is shown as "$12.34".
        price.setText("1234");
        assertEquals("$12.34", price.getText().toString());
        // The looper is idled after the click so the callback has run before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The callback gets the typed name, the price as the int 1234 in cents rather than the
        // formatted text, and the tag that was passed to newInstance.
        assertEquals(Arrays.asList("Bridge toll", 1234, "toll"), host.answers);
    }

    @Test
    public void numberPickerListsTheRangeAndHandsThePickedNumber() {
        int[] picked = {0};
        // The range 2 to 5 is inclusive, so the list has four items and the first is "2". The
        // lambda writes into an array because a lambda can only capture effectively final locals.
        AlertDialog dialog = NumberPickerDialog.newInstance(host, "Passengers", 2, 5, value -> picked[0] = value);
        dialog.show();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        assertEquals("2", dialog.getListView().getAdapter().getItem(0));

        // Position 2 in the list 2, 3, 4, 5 holds the value 4, and the dialog is expected to close
        // after the pick.
        dialog.getListView().performItemClick(null, 2, 0);
        assertEquals(4, picked[0]);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void locationUpdateRowsShowStatusDateAndMessage() {
        // failed keeps every field at its default: success is false, there is no timestamp and no
        // message.
        LocationUpdate sent = new LocationUpdate(), failed = new LocationUpdate();
        sent.success = true;
        sent.timeStamp = 1700000000000L;
        sent.message = "Location sent";
        LocationUpdateAdapter adapter = new LocationUpdateAdapter(host, Arrays.asList(sent, failed));
        FrameLayout parent = new FrameLayout(host);

        View row = adapter.getView(0, null, parent);
        assertEquals("Success", text(row, com.lantara.android.shared.R.id.location_update_itemview_status));
        assertEquals(ContextCompat.getColor(host, R.color.green_500),
                ((TextView) row.findViewById(com.lantara.android.shared.R.id.location_update_itemview_status)).getCurrentTextColor());
        assertEquals("Location sent", text(row, com.lantara.android.shared.R.id.location_update_itemview_message));
        assertTrue(text(row, com.lantara.android.shared.R.id.location_update_itemview_date).contains("Nov"));

        // Passing row as convertView reuses the first row's views. This checks that binding the
        // failed update clears the date and message left over from the sent one.
        View other = adapter.getView(1, row, parent);
        assertEquals("Error", text(other, com.lantara.android.shared.R.id.location_update_itemview_status));
        assertEquals("", text(other, com.lantara.android.shared.R.id.location_update_itemview_date));
        assertEquals("", text(other, com.lantara.android.shared.R.id.location_update_itemview_message));
    }

    /**
     * Reads the text of the TextView with the given id inside a row or dialog view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
