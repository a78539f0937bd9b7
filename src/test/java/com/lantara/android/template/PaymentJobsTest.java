/*
 * Runs the rider's card jobs end to end. Each test signs in a fresh rider through ApiTestSupport,
 * seeds cards or unpaid rides straight into the API server's store, starts the app with RunApp,
 * and then taps through the drawer, the payment list, the add and edit screens and their dialogs.
 * Assertions read both the screens and the server store, so each change is checked on both sides.
 * Screens that the app starts with startActivity are built by hand with build(), and results go
 * back to the opener through receiveResult, because Robolectric records these hand-offs without
 * running them. Helpers idle the main looper for 100 ms after taps so that posted work and dialogs
 * can settle.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.template.cards.editcard.EditCardActivity;
import com.lantara.android.template.utils.RiderError;
import com.lantara.testing.ApiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import stubs.api.ApiServer;

/** The payment jobs, each from the app's start, logged in, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * Card fixtures in lenient JSON (single quotes, unquoted keys), which Gson's JsonParser
     * accepts. The expiry, primary, label and failed fields decide how each row is expected to
     * read; VISA, for example, reads "Visa ending in 4242 (Primary) | Expires: 8 / 2030 -
     * Business".
     */
    private static final String VISA = "{brand:'Visa',lastFour:'4242',expirationMonth:8,expirationYear:2030,primary:true,label:'Business'}";
    private static final String MASTER = "{brand:'Master Card',lastFour:'4444',expirationMonth:12,expirationYear:2030}";
    /**
     * Expiry year 2001 is in the past, so the list is expected to show EXPIRED for this card.
     */
    private static final String EXPIRED = "{brand:'Master Card',lastFour:'4444',expirationMonth:1,expirationYear:2001}";
    private static final String DECLINED = "{brand:'American Express',lastFour:'0005',expirationMonth:12,expirationYear:2030,failed:true}";
    /**
     * A primary card that is both past its expiry and marked failed; the unpaid-ride tests use it
     * as the rider's only primary card.
     */
    private static final String FAILED_PRIMARY = "{brand:'Visa',lastFour:'1111',expirationMonth:1,expirationYear:2001,primary:true,failed:true}";

    /**
     * Shared by every test in the class and set once in startApi.
     */
    private static ApiServer api;
    /**
     * Set by start() or directly by a test. store(), serverCards() and unpaidOnServer() read the
     * user id from it, so it must be set before they are called.
     */
    private Session session;
    private MainActivity main;

    @BeforeClass
    public static void startApi() {
        api = ApiTestSupport.server();
    }

    /** Logs a fresh rider in with the given cards stored, and starts the app. */
    private void start(String... cards) throws Exception {
        // Signs in before seeding, because store() reads the new session's user id.
        session = ApiTestSupport.signIn(RuntimeEnvironment.getApplication());
        for (String card : cards) store("cards", card);
        // The app starts after the cards are stored, so its first load already sees them.
        main = (MainActivity) RunApp.startApp();
    }

    private JsonObject store(String collection, String json) {
        JsonObject doc = new JsonParser().parse(json).getAsJsonObject();
        // Cards are owned through a "user" field and every other collection through "rider";
        // serverCards and unpaidOnServer filter on these same fields.
        doc.addProperty(collection.equals("cards") ? "user" : "rider", session.getUser().getId());
        return api.store.insert(collection, doc);
    }

    /** A completed, rated ride whose charge failed. */
    private void unpaidRide(String currency, int amount) {
        // Transaction status 2 is the value that unpaidOnServer counts. The amount is in cents of
        // the given currency, so 1250 with "usd" is later expected to read $12.50.
        store("rides", "{status:'completed',ratedByRider:true,pricing:{currency:'" + currency + "'},transaction:{status:2,amount:" + amount + "}}");
    }

    private List<JsonObject> serverCards() {
        List<JsonObject> cards = new ArrayList<>();
        // Keeps only this rider's cards, because the shared store also holds the cards of riders
        // signed in by other tests.
        for (JsonObject card : api.store.collection("cards").values()) {
            if (card.get("user").getAsString().equals(session.getUser().getId())) cards.add(card);
        }
        return cards;
    }

    /**
     * Counts this rider's rides whose transaction status is still 2. The reconcile tests expect
     * the count to be 0 at the end.
     */
    private int unpaidOnServer() {
        int n = 0;
        for (JsonObject ride : api.store.collection("rides").values()) {
            if (session.getUser().getId().equals(ride.get("rider").getAsString())
                    && ride.getAsJsonObject("transaction").get("status").getAsInt() == 2) n++;
        }
        return n;
    }

    /** Drawer → Payment; waits for the rider's cards. */
    private PaymentMethodsActivity openPayments(int cards) {
        // The drawer item only calls startActivity; the recorded intent is turned into a real
        // screen here.
        main.findViewById(R.id.dr_navigation_footeritem_payment_container).performClick();
        return loaded(build(PaymentMethodsActivity.class, shadowOf(main).getNextStartedActivity()), cards);
    }

    private static PaymentMethodsActivity loaded(PaymentMethodsActivity payments, int cards) {
        RecyclerView list = payments.findViewById(R.id.rv_payment_methods);
        // Waits until both the adapter count and the laid-out child count match. rows() and row()
        // read laid-out children, not adapter data.
        ApiTestSupport.await(() -> list.getAdapter().getItemCount() == cards && list.getChildCount() == cards);
        return payments;
    }

    /** The booking refusal RideSetupFragment hands to ErrorHelper with RiderError. */
    private void book() {
        // A sedan ride in lenient JSON, with the pickup and drop-off given as latitude/longitude
        // pairs.
        TempRide ride = new Gson().fromJson("{serviceLevelId:'level-sedan',startLoc:[37.7749,-122.4194],destLoc:[37.79,-122.40]}", TempRide.class);
        AtomicBoolean done = new AtomicBoolean();
        // Either listener sets done, so the wait ends on success or on refusal. On a refusal,
        // ErrorHelper with RiderError is expected to start a payment screen, which the tests then
        // read from getNextStartedActivity.
        VolleyHelper.getInstance(main).addToRequestQueue(RequestHelper.getInstance(main).BuildCreateRideRequest(
                SessionUtils.getAccessToken(main), ride, r -> done.set(true),
                e -> { done.set(true); ErrorHelper.handleError(main, e, new RiderError()); }));
        ApiTestSupport.await(done::get);
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        // Fails early if the intent targets a different screen than the caller expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles so that the work the new screen posts during start-up, such as its first load,
        // gets to run.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs main-looper work due within the next 100 ms, not just what is due now, so short
        // delayed posts fire as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity payments) {
        idle();
        RecyclerView list = payments.findViewById(R.id.rv_payment_methods);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Builds one string per laid-out row as "number | expiration", for example "Master
            // Card ending in 4444 | EXPIRED".
            rows.add(text(row, R.id.tv_payment_methods_card_number) + " | " + text(row, R.id.tv_payment_methods_card_expiration));
        }
        return rows;
    }

    private static View row(Activity payments, int position) {
        return ((RecyclerView) payments.findViewById(R.id.rv_payment_methods)).getChildAt(position);
    }

    private static AlertDialog dialog() {
        // Relies on the tap that was just made having opened the newest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int item) {
        // Clicks the row at position item in the latest dialog's list, passing item as the row id
        // too.
        dialog().getListView().performItemClick(null, item, item);
        idle();
    }

    /** Tap a card, then an action: 0 set as primary, 1 edit. */
    private static void cardAction(Activity payments, int position, int action) {
        row(payments, position).performClick();
        idle();
        choose(action);
    }

    private static void awaitToast(String text) {
        // Polls because the toast only appears after the server has answered.
        ApiTestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(EditText field, String keys) {
        // Clears the field first so retyping does not append to the old text. Each character is
        // appended on its own, so formatting watchers see one keystroke at a time, as they would
        // from a keyboard.
        field.setText("");
        field.requestFocus();
        for (char c : keys.toCharArray()) field.append(String.valueOf(c));
        idle();
    }

    private static void enterCard(Activity add, String number) {
        type(add.findViewById(R.id.dr_credit_card_input_view_card_number), number);
        // The expiry is typed as the digits "0830"; the saved card is later expected to read "8 /
        // 2030".
        type(add.findViewById(R.id.dr_credit_card_input_view_card_expiration), "0830");
        type(add.findViewById(R.id.dr_credit_card_input_view_card_cvv), "123");
        type(add.findViewById(R.id.dr_credit_card_input_view_card_zip), "94107");
    }

    private AddPaymentMethodActivity openAdd(Activity payments) {
        payments.findViewById(R.id.fab_payment_methods).performClick();
        // The floating button starts the add screen, which is then built from the recorded intent.
        return build(AddPaymentMethodActivity.class, shadowOf(payments).getNextStartedActivity());
    }

    /** Save on the add screen, then the result back to the screen that opened it. */
    private static void save(AddPaymentMethodActivity add, Activity opener, Intent opened) {
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        // The screen finishes only after the server answers, so this wait also covers the request.
        ApiTestSupport.await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Robolectric does not deliver the result to the opener, so it is passed by hand with the
        // intent the opener started.
        shadowOf(opener).receiveResult(opened, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void listShowsEachCardAndRefreshes() throws Exception {
        // Three cards, one for each row state: primary with a label, expired, and failed.
        start(VISA, EXPIRED, DECLINED);
        PaymentMethodsActivity payments = openPayments(3);

        // Rows follow store order, and only a labelled card gets " - label" after its expiry.
        assertEquals(Arrays.asList("Visa ending in 4242 (Primary) | Expires: 8 / 2030 - Business",
                "Master Card ending in 4444 | EXPIRED", "American Express ending in 0005 | DECLINED"), rows(payments));
        ImageView brand = row(payments, 0).findViewById(R.id.iv_payment_methods_card_icon);
        // getCreatedFromResId tells which drawable resource the brand icon was loaded from.
        assertEquals(R.drawable.ic_creditcard_visa, shadowOf(brand.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row(payments, 0).findViewById(R.id.iv_payment_methods_primary).getVisibility());
        assertEquals(View.GONE, row(payments, 1).findViewById(R.id.iv_payment_methods_primary).getVisibility());
        // The empty-list message stays hidden while the list has cards.
        assertEquals(View.GONE, payments.findViewById(R.id.message).getVisibility());

        // This fourth card exists only on the server, so the list does not show it until a
        // refresh.
        store("cards", MASTER);
        SwipeRefreshLayout swipe = payments.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing(true) only shows the spinner and does not call the listener. The listener
        // is therefore read from SwipeRefreshLayout's private mListener field and called directly.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        loaded(payments, 4);
        assertEquals("Master Card ending in 4444 | Expires: 12 / 2030", rows(payments).get(3));
        // The screen is expected to stop the spinner once the reload has finished.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void addTokenisesAndCreatesTheLabelledCard() throws Exception {
        start();
        PaymentMethodsActivity payments = openPayments(0);
        // With no cards, the list shows the "No cards added" message instead of rows.
        ApiTestSupport.await(() -> payments.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals("No cards added", text(payments.getWindow().getDecorView(), R.id.message));
        AddPaymentMethodActivity add = openAdd(payments);

        // This number is expected to be refused when it is tokenised, leaving no card stored on
        // the server.
        enterCard(add, "4000000000000000006");
        EditText label = add.findViewById(R.id.dr_add_card_label);
        // An ACTION_UP touch on the label field opens the label chooser, and item 0 is expected to
        // be "Business".
        label.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
        choose(0);
        assertEquals("Business", label.getText().toString());
        add.findViewById(R.id.b_add_payment_method_save).performClick();
        // The refusal shows as a toast and the add screen stays open, so the same screen is reused
        // for the second attempt.
        awaitToast("Your card's number is invalid.");
        assertTrue(serverCards().isEmpty());

        enterCard(add, "5555555555554444");
        // type() clears each field before typing, so enterCard overwrites the refused number.
        save(add, payments, add.getIntent());
        assertEquals("Card added.", ShadowToast.getTextOfLatestToast());
        assertEquals("Business", serverCards().get(0).get("label").getAsString());
        loaded(payments, 1);
        // As the only card, it becomes primary, keeps the chosen label and takes the typed expiry
        // 08/30.
        assertEquals(Arrays.asList("Master Card ending in 4444 (Primary) | Expires: 8 / 2030 - Business"), rows(payments));
        ImageView brand = row(payments, 0).findViewById(R.id.iv_payment_methods_card_icon);
        assertEquals(R.drawable.ic_creditcard_mastercard, shadowOf(brand.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, payments.findViewById(R.id.message).getVisibility());
    }

    @Test
    public void scanAsksForTheCameraAndFillsNumberAndExpiry() throws Exception {
        start(VISA);
        // openPayments(1) returns once the single row is laid out, and openAdd then taps the
        // floating button.
        AddPaymentMethodActivity add = openAdd(openPayments(1));

        // Tapping the scan area first asks for the camera permission.
        add.findViewById(R.id.fl_cardio_container).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(add).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the grant is recorded on the app and
        // onRequestPermissionsResult is called by hand with request code 0.
        add.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is expected to be asked to require an expiry date.
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));

        // The scan result card.io hands back: a card number with expiry month 1 and year 2030.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4242424242424242", 1, 2030, null, null, null));
        shadowOf(add).receiveResult(scan, CardIOActivity.RESULT_CARD_INFO, result);
        idle();
        // The number is expected in groups of four, and the expiry as MM/YY, so month 1 of 2030
        // becomes "01/30".
        assertEquals("4242 4242 4242 4242", text(add.getWindow().getDecorView(), R.id.dr_credit_card_input_view_card_number));
        assertEquals("01/30", text(add.getWindow().getDecorView(), R.id.dr_credit_card_input_view_card_expiration));
    }

    @Test
    public void editSavesANewExpiryAndLabel() throws Exception {
        start(VISA);
        PaymentMethodsActivity payments = openPayments(1);
        // Action 1 on the only row opens the edit screen.
        cardAction(payments, 0, 1);
        Intent opened = shadowOf(payments).getNextStartedActivity();
        EditCardActivity edit = build(EditCardActivity.class, opened);
        EditText expiry = edit.findViewById(R.id.dr_credit_card_input_view_card_expiration);
        // The stored month 8 and year 2030 are shown as "08/30".
        assertEquals("08/30", expiry.getText().toString());

        // The new expiry 09/31 is expected on the row as "9 / 2031".
        type(expiry, "0931");
        ((EditText) edit.findViewById(R.id.et_edit_card_label)).setText("Travel");
        edit.findViewById(R.id.b_edit_card_save).performClick();
        ApiTestSupport.await(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The result is passed back by hand, and the test then waits for the list to reload.
        shadowOf(payments).receiveResult(opened, Activity.RESULT_OK, null);
        ApiTestSupport.await(() -> rows(payments).get(0).contains("9 / 2031"));
        assertEquals("Visa ending in 4242 (Primary) | Expires: 9 / 2031 - Travel", rows(payments).get(0));
        assertEquals(2031, serverCards().get(0).get("expirationYear").getAsInt());
    }

    @Test
    public void setPrimaryRefusesFailedAndPrimaryCards() throws Exception {
        start(VISA, DECLINED, MASTER);
        PaymentMethodsActivity payments = openPayments(3);

        // Row 0 is VISA, which is already primary, so a toast refuses the action.
        cardAction(payments, 0, 0);
        assertEquals(payments.getString(R.string.error_card_already_primary), ShadowToast.getTextOfLatestToast());
        // Row 1 is DECLINED; a failed card is refused as primary.
        cardAction(payments, 1, 0);
        assertEquals(payments.getString(R.string.error_card_primary_message), ShadowToast.getTextOfLatestToast());
        // Row 2 is MASTER and is accepted; the toast only comes once the server has answered.
        cardAction(payments, 2, 0);
        awaitToast(payments.getString(R.string.primary_card_set));

        // VISA loses "(Primary)" and MASTER gains it, both on screen and in the store.
        assertEquals(Arrays.asList("Visa ending in 4242 | Expires: 8 / 2030 - Business", "American Express ending in 0005 | DECLINED",
                "Master Card ending in 4444 (Primary) | Expires: 12 / 2030"), rows(payments));
        assertTrue(serverCards().get(2).get("primary").getAsBoolean());
        assertFalse(serverCards().get(0).get("primary").getAsBoolean());
    }

    @Test
    public void deleteRefusesThePrimaryCardAndDeletesAnother() throws Exception {
        start(VISA, MASTER);
        PaymentMethodsActivity payments = openPayments(2);

        // A long click asks to confirm the delete, and the positive button confirms it.
        row(payments, 0).performLongClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the primary VISA card is refused; the reason appears as the message of a new
        // dialog.
        assertEquals(payments.getString(R.string.cannot_delete_primary_card_message), text(dialog().getWindow().getDecorView(), android.R.id.message));

        row(payments, 1).performLongClick();
        idle();
        // MASTER is not primary, so it is deleted and the list reloads to a single row.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(payments.getString(R.string.card_deleted));
        loaded(payments, 1);
        assertEquals(1, serverCards().size());
        assertEquals("4242", serverCards().get(0).get("lastFour").getAsString());
    }

    @Test
    public void deleteRefusesTheLastCard() throws Exception {
        start(MASTER);
        PaymentMethodsActivity payments = openPayments(1);

        // MASTER is the rider's last card, so the delete is refused with
        // cannot_delete_card_message and nothing is removed.
        row(payments, 0).performLongClick();
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(payments.getString(R.string.cannot_delete_card_message), text(dialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(1, serverCards().size());
    }

    @Test
    public void closingTheScreenDropsAPendingDelete() throws Exception {
        start(VISA, MASTER);
        // The screen is built straight from its class rather than through the drawer, and kept as
        // a controller so the test can destroy it.
        ActivityController<PaymentMethodsActivity> controller = Robolectric.buildActivity(PaymentMethodsActivity.class).setup();
        PaymentMethodsActivity payments = loaded(controller.get(), 2);
        row(payments, 1).performLongClick();
        idle();
        // While the test holds the store's lock, any code that synchronizes on the store waits.
        // The delete is confirmed and the screen destroyed inside this block.
        synchronized (api.store) { // the stand-in answers once the screen is gone
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            Thread.sleep(200);
            controller.pause().stop().destroy();
        }
        // Once the lock is released, the delete is expected to reach the server and remove the
        // card.
        ApiTestSupport.await(() -> serverCards().size() == 1);
        ApiTestSupport.awaitNoRequests(payments);
        // The screen was destroyed before the answer arrived, so no toast is expected.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidRidesInSeveralCurrenciesAreReconciledByANewPrimaryCard() throws Exception {
        // The failed, expired primary card plus a usable MASTER card, and two unpaid rides in
        // different currencies.
        start(FAILED_PRIMARY, MASTER);
        unpaidRide("usd", 1250);
        unpaidRide("eur", 800);
        // The booking is refused, and the payment screen it opens is read from the recorded intent
        // carrying payment status 2102.
        book();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(2102, opened.getIntExtra("com.lantara.android.extra.PAYMENT_STATUS", 0));
        PaymentMethodsActivity payments = loaded(build(PaymentMethodsActivity.class, opened), 2);
        View decor = payments.getWindow().getDecorView();
        // With two unpaid rides, the notice is expected to start with the ride count, and the tap
        // hint is shown.
        ApiTestSupport.await(() -> text(decor, R.id.tv_payment_methods_notice).startsWith("You have 2 rides"));
        assertEquals(View.VISIBLE, payments.findViewById(R.id.tv_payment_methods_click_notice).getVisibility());

        payments.findViewById(R.id.payment_methods_notice_container).performClick();
        idle();
        // Tapping the notice opens a dialog fragment tagged "unpaidRides" with one line per
        // currency.
        DialogFragment unpaid = (DialogFragment) payments.getSupportFragmentManager().findFragmentByTag("unpaidRides");
        ListAdapter perCurrency = ((AlertDialog) unpaid.getDialog()).getListView().getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < perCurrency.getCount(); i++) {
            // getView with no convertView and no parent inflates a fresh line to read.
            View line = perCurrency.getView(i, null, null);
            lines.add(text(line, R.id.dr_unpaid_ride_count) + " " + text(line, R.id.dr_unpaid_ride_amount));
        }
        // The lines are sorted so the check does not depend on dialog order. 1250 usd cents read
        // "$12.50" and 800 eur cents read "€8.00".
        lines.sort(null);
        assertEquals(Arrays.asList("1 ride $12.50", "1 ride €8.00"), lines);
        unpaid.dismiss();
        idle();

        // Making the MASTER card primary is expected to settle both unpaid rides and close the
        // screen with RESULT_OK.
        cardAction(payments, 1, 0);
        ApiTestSupport.await(payments::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payments).getResultCode());
        assertEquals(0, unpaidOnServer());
    }

    @Test
    public void oneUnpaidTotalIsReconciledByAnAddedCard() throws Exception {
        start(FAILED_PRIMARY);
        // With a single unpaid ride, the notice gives the overdue amount (1250 eur cents as
        // €12.50) and no tap hint.
        unpaidRide("eur", 1250);
        book();
        Intent opened = shadowOf(main).getNextStartedActivity();
        PaymentMethodsActivity payments = loaded(build(PaymentMethodsActivity.class, opened), 1);
        View decor = payments.getWindow().getDecorView();
        ApiTestSupport.await(() -> text(decor, R.id.tv_payment_methods_notice).equals(
                "You have an overdue balance of €12.50. Add or update a card to pay it."));
        assertEquals(View.GONE, payments.findViewById(R.id.tv_payment_methods_click_notice).getVisibility());

        AddPaymentMethodActivity add = openAdd(payments);
        // The add screen opened from here is expected to repeat the overdue amount.
        ApiTestSupport.await(() -> text(add.getWindow().getDecorView(), R.id.tv_add_payment_method_notice).contains("€12.50"));
        enterCard(add, "4242424242424242");
        save(add, payments, add.getIntent());
        // Saving a card on the add screen is expected to settle the ride and finish the payment
        // list as well.
        assertTrue(payments.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payments).getResultCode());
        assertEquals(0, unpaidOnServer());
    }

    @Test
    public void unpaidRidesErrorIsHandledNotRetried() throws Exception {
        // No start() here: the rider is signed in, but the app is not launched.
        session = ApiTestSupport.signIn(RuntimeEnvironment.getApplication());
        // Removing the session from the server makes requests that carry its token unknown to the
        // server.
        api.store.collection("sessions").values().remove(api.store.sessionByToken(session.getToken()));
        // The add screen is opened directly with payment status 2102, the status the refused
        // booking sends in the tests above.
        AddPaymentMethodActivity add = build(AddPaymentMethodActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AddPaymentMethodActivity.class).putExtra("com.lantara.android.extra.PAYMENT_STATUS", 2102));
        // The refused request is expected to end the local session.
        ApiTestSupport.await(() -> !SessionUtils.hasActiveAccount(add));
    }

    @Test
    public void otherPaymentStatusesShowTheirNoticeAndBookingResumes() throws Exception {
        // A rider with no card.
        start();
        // Without a card, the booking opens the add screen rather than the list.
        book();
        Intent opened = shadowOf(main).getNextStartedActivity();
        AddPaymentMethodActivity add = build(AddPaymentMethodActivity.class, opened);
        assertEquals(add.getString(R.string.no_credit_card_message), text(add.getWindow().getDecorView(), R.id.tv_add_payment_method_notice));
        enterCard(add, "4242424242424242");
        // The add screen was started by main, so its result goes back to main, where a dialog
        // titled service_not_set is then expected.
        save(add, main, opened);
        assertEquals(main.getString(R.string.service_not_set), text(dialog().getWindow().getDecorView(), R.id.alertTitle));

        // The test changes the stored card's fields directly rather than through a request, so the
        // next booking sees an expired card.
        JsonObject card = serverCards().get(0);
        card.addProperty("expirationYear", 2001);
        book();
        PaymentMethodsActivity expired = build(PaymentMethodsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(expired.getString(R.string.card_expired_message), text(expired.getWindow().getDecorView(), R.id.tv_payment_methods_notice));

        // Once it is also marked failed, the card is expected to be reported as declined.
        card.addProperty("failed", true);
        book();
        PaymentMethodsActivity declined = build(PaymentMethodsActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(declined.getString(R.string.card_declined_message), text(declined.getWindow().getDecorView(), R.id.tv_payment_methods_notice));
    }
}
