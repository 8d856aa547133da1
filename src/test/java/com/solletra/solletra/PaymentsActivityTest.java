/*
 * Robolectric tests of the payments screen for one occurrence, run against TestBackend. setUp logs
 * in as the admin through the form and takes the first appointment's oid from the login JSON, and
 * open passes it as the "oid" extra and waits for the load progress bar to disappear. Stripe.paid
 * decides whether adding a card succeeds and is reset after every test. Card flows go through
 * addCard, then confirm presses the positive button of the latest alert, while assertAlert checks
 * a validation message and dismisses it.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.stripe.android.Stripe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;

/** Payments of one occurrence, opened as the editor's action_payments opens them (extra "oid"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentsActivityTest {

    private String oid;

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
        Intent admin = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        // The oid is read from data.t_appointments[0].oid in the JSON_DATA extra of the intent
        // that login produces.
        oid = new JSONObject(admin.getStringExtra("JSON_DATA")).getJSONObject("data")
                .getJSONArray("t_appointments").getJSONObject(0).getString("oid");
    }

    @After
    public void tearDown() {
        // The flag is static, so it is reset to keep a paid provider from carrying over into the
        // next test.
        Stripe.paid = false;
    }

    @Test
    public void savedCashAndChequeShowOnTheNextLoad() {
        PaymentsActivity first = open();
        assertEquals("", text(first, R.id.cash_amount));
        setText(first, R.id.cash_amount, "25.5");
        setText(first, R.id.check_number, "1001");
        setText(first, R.id.check_amount, "40");
        shadowOf(first).clickMenuItem(R.id.action_save_payment);
        assertTrue(first.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        // Saving finishes the screen before the answer arrives; waiting until Ion has no pending
        // requests makes the next load see the saved values.
        TestBackend.waitUntil("save answer", () -> Ion.getDefault(app).getPendingRequestCount(app) == 0);

        PaymentsActivity next = open();
        // Reloaded amounts are shown with two decimals, so "25.5" comes back as "25.50" and "40"
        // as "40.00", while the cheque number comes back as entered.
        assertEquals("25.50", text(next, R.id.cash_amount));
        assertEquals("1001", text(next, R.id.check_number));
        assertEquals("40.00", text(next, R.id.check_amount));
        // With nothing charged the refund group stays hidden and authorisation is still allowed.
        assertEquals(View.GONE, next.findViewById(R.id.refund_group).getVisibility());
        assertTrue(next.findViewById(R.id.preauth_button).isEnabled());
    }

    @Test
    public void addCardThroughThePaidProviderListsIt() {
        Stripe.paid = true;
        PaymentsActivity a = open();
        addCard(a);
        TestBackend.waitUntil("card listed", () -> cards(a) == 1);
        assertEquals("Card Added", ShadowToast.getTextOfLatestToast());
        // The added card is listed and selected under a label beginning "Card pm_".
        assertTrue(((Spinner) a.findViewById(R.id.creditcardSpinner)).getSelectedItem().toString().startsWith("Card pm_"));
        assertEquals(View.GONE, a.findViewById(R.id.addCardCard).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.payments_bottom_menu_view).getVisibility());
    }

    @Test
    public void addCardUnpaidShowsTheProvidersErrorAndKeepsTheForm() {
        PaymentsActivity a = open();
        addCard(a);
        TestBackend.waitUntil("provider answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Card payments are not available: the card was not saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.addCardCard).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.stripe_card_ok).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progressBarLoadData).getVisibility());
        assertEquals(0, cards(a));
    }

    @Test
    public void deleteCardRemovesItAfterPickAndConfirm() {
        Stripe.paid = true;
        PaymentsActivity a = open();
        addCard(a);
        TestBackend.waitUntil("card listed", () -> cards(a) == 1);
        a.findViewById(R.id.payments_edit_cards).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View ok = sheet.findViewById(R.id.ok_btn);
        // OK stays disabled until a card is picked in the sheet.
        assertFalse(ok.isEnabled());
        ListView list = sheet.findViewById(R.id.spinner_list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ok.performClick();
        // Deleting needs a second confirmation in an alert.
        confirm();
        TestBackend.waitUntil("card deleted", () -> "Card Deleted".equals(ShadowToast.getTextOfLatestToast()) && cards(a) == 0);
    }

    @Test
    public void authoriseRecordsTheAmountAndLocksAuthorise() {
        Stripe.paid = true;
        PaymentsActivity a = open();
        addCard(a);
        TestBackend.waitUntil("card listed", () -> cards(a) == 1);
        setText(a, R.id.preauth_amount, "50");
        a.findViewById(R.id.preauth_button).performClick();
        confirm();
        // The authorised "50" comes back formatted as "50.00" and is copied into the charge
        // amount.
        TestBackend.waitUntil("authorised", () -> "50.00".equals(text(a, R.id.preauth_amount)));
        assertEquals("Authorization Successful", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.preauth_button).isEnabled());
        assertEquals("50.00", text(a, R.id.charge_amount));
    }

    @Test
    public void chargeShowsRefundAndLocksCharge() {
        Stripe.paid = true;
        PaymentsActivity a = open();
        charge(a, "80");
        assertEquals("Charge Successful", ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.charge_button).isEnabled());
        // After a charge of 80 the refund field is prefilled with the charged amount.
        assertEquals("80.00", text(a, R.id.refund_amount));
        // quickbooks_enabled is false for the seeded admin: the amounts stay editable once charged
        assertTrue(a.findViewById(R.id.charge_amount).isEnabled());
    }

    @Test
    public void refundOfTheChargedCardSucceedsAndTooMuchIsRefused() {
        Stripe.paid = true;
        PaymentsActivity a = open();
        charge(a, "80");
        // Thirty of the eighty charged is within the charge, so this refund succeeds.
        setText(a, R.id.refund_amount, "30");
        a.findViewById(R.id.refund_button).performClick();
        confirm();
        TestBackend.waitUntil("refunded", () -> "Refund Successful".equals(ShadowToast.getTextOfLatestToast()));

        // The screen reloads after a refund, and the next refund must wait for that load to
        // finish.
        TestBackend.waitUntil("reload", () -> a.findViewById(R.id.progressBarLoadData).getVisibility() == View.GONE);
        // Thirty already refunded plus sixty makes ninety, more than the eighty charged, so the
        // server refuses it.
        setText(a, R.id.refund_amount, "60");
        a.findViewById(R.id.refund_button).performClick();
        confirm();
        TestBackend.waitUntil("refused", () -> ShadowToast.getTextOfLatestToast().startsWith("Error refunding card."));
        assertEquals("Error refunding card. The refund is more than the amount charged. Contact Solletra.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardActionsAlertWithoutACardOrAUsableAmount() {
        PaymentsActivity a = open();
        a.findViewById(R.id.payments_edit_cards).performClick();
        // Before any card exists, editing cards and charging each raise an alert instead of a
        // request.
        assertAlert("There are no cards to delete.");
        setText(a, R.id.charge_amount, "10");
        a.findViewById(R.id.charge_button).performClick();
        assertAlert("No credit card selected.");

        Stripe.paid = true;
        addCard(a);
        TestBackend.waitUntil("card listed", () -> cards(a) == 1);
        setText(a, R.id.preauth_amount, "");
        a.findViewById(R.id.preauth_button).performClick();
        assertAlert("No authorization amount entered.");
        // A comma decimal separator is rejected as an invalid amount.
        setText(a, R.id.preauth_amount, "12,5");
        a.findViewById(R.id.preauth_button).performClick();
        assertAlert("Amount entered not valid.");
    }

    // ------------------------------------------------------------------ helpers

    private PaymentsActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentsActivity.class).putExtra("oid", oid);
        PaymentsActivity a = Robolectric.buildActivity(PaymentsActivity.class, intent).setup().get();
        TestBackend.waitUntil("payments load", () -> a.findViewById(R.id.progressBarLoadData).getVisibility() == View.GONE);
        return a;
    }

    /** Opens the card form and enters a valid card, then presses OK. */
    private static void addCard(PaymentsActivity a) {
        a.findViewById(R.id.payments_add_card).performClick();
        View form = a.findViewById(R.id.addCardCard);
        TestBackend.waitUntil("card form", () -> form.getVisibility() == View.VISIBLE);
        View ok = a.findViewById(R.id.stripe_card_ok);
        // The card form's OK button stays disabled until all three card fields hold valid values.
        assertFalse(ok.isEnabled());
        ViewGroup card = a.findViewById(R.id.stripe_card_input);
        // The expiry is two years ahead as two zero-padded digits; a year ending in 98 gives
        // "12/00".
        int year = (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100;
        ((TextView) card.getChildAt(0)).setText("4242424242424242");
        ((TextView) card.getChildAt(1)).setText(String.format(Locale.US, "12/%02d", year));
        ((TextView) card.getChildAt(2)).setText("123");
        assertTrue(ok.isEnabled());
        ok.performClick();
    }

    private static void charge(PaymentsActivity a, String amount) {
        addCard(a);
        TestBackend.waitUntil("card listed", () -> cards(a) == 1);
        setText(a, R.id.charge_amount, amount);
        a.findViewById(R.id.charge_button).performClick();
        confirm();
        TestBackend.waitUntil("charged", () -> a.findViewById(R.id.refund_group).getVisibility() == View.VISIBLE);
    }

    private static int cards(PaymentsActivity a) {
        Spinner spinner = a.findViewById(R.id.creditcardSpinner);
        // Before any card is listed the spinner has no adapter, which counts as zero cards.
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void assertAlert(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Dismissing brings the screen back to the front for the next action in the same test.
        dialog.dismiss();
    }

    private static String text(PaymentsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(PaymentsActivity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }
}
