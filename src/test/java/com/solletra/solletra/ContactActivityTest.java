/*
 * Drives the admin address book and the contact screen end to end against TestBackend under
 * Robolectric. Setup resets the backend, switches the admin activity to the address-book tab,
 * waits for its four seeded rows, and registers a local receiver that counts contact-changed
 * broadcasts. Each test opens a contact from a row click or the add menu item, and start records
 * the launch intent. It then types into fields and saves or deletes through finish, which waits
 * for a new broadcast and feeds the result back through that stored intent. The address-lookup
 * tests work inside the dialog fragment that the address button shows.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    private AdminActivity admin;
    /**
     * Set by start and read by finish, so finish must follow a start; the result is handed back
     * against this exact launch intent.
     */
    private Intent contactIntent;
    /**
     * Counts contact-changed broadcasts since setUp; finish compares it with its own snapshot, and
     * the refusal test expects it to stay at 0.
     */
    private final AtomicInteger changes = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Each test begins from the seeded data, which the four-row wait and the expected name
        // lists depend on.
        TestBackend.fresh();
        admin = AdminActivityTest.open();
        ((BottomNavigationView) admin.findViewById(R.id.admin_bottom_nav_view))
                .setSelectedItemId(R.id.navigation_addressbook);
        // Rows load asynchronously after the tab switch, so no test indexes into the list before
        // all four exist.
        TestBackend.waitUntil("address book", () -> names().size() == 4);
        // Registered on the admin context's LocalBroadcastManager, so any broadcast with this
        // action sent through it is counted, whichever screen sends it.
        LocalBroadcastManager.getInstance(admin).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes.incrementAndGet();
            }
        }, new IntentFilter(ContactActivity.SOLLETRA_CONTACT_CHANGED));
    }

    /**
     * Forces a measure and layout at 480 by 1600 px so the RecyclerView creates its row views;
     * only rows laid out within that area are read, in display order.
     */
    private List<String> names() {
        RecyclerView list = admin.findViewById(R.id.address_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.cash_amount)).getText().toString());
        }
        return out;
    }

    /** Opens the contact the address book lists under a name. */
    private ContactActivity open(String name) {
        RecyclerView list = admin.findViewById(R.id.address_list);
        // A name not in the list gives index -1, so getChildAt returns null and the test fails
        // here. Clicking the row's text view launches the contact screen that start then collects.
        list.getChildAt(names().indexOf(name)).findViewById(R.id.cash_amount).performClick();
        return start();
    }

    private ContactActivity start() {
        // getNextStartedActivity removes the intent it returns, so each launch can be collected
        // only once; with no launch it returns null and the next line fails.
        contactIntent = shadowOf(admin).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), contactIntent.getComponent().getClassName());
        // setup runs create, start and resume, so the views and options menu exist before fields
        // are typed.
        return Robolectric.buildActivity(ContactActivity.class, contactIntent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Picks a menu item, waits for the backend's answer and hands the result back to the address book. */
    private void finish(ContactActivity contact, int item) {
        // The snapshot is taken before the click, so a broadcast from an earlier step cannot
        // satisfy the wait.
        int before = changes.get();
        shadowOf(contact).clickMenuItem(item);
        // The screen finishes as soon as the item is picked; the backend answer arrives later and
        // shows up only as the broadcast.
        assertTrue(contact.isFinishing());
        TestBackend.waitUntil("contact answer", () -> changes.get() > before);
        // Robolectric does not pass results between activities, so the contact's result code is
        // delivered to the address book by hand, as a real return would.
        shadowOf(admin).receiveResult(contactIntent, shadowOf(contact).getResultCode(), null);
    }

    @Test
    public void addedContactShowsInTheAddressBook() {
        shadowOf(admin).clickMenuItem(R.id.addressbook_action_add);
        ContactActivity contact = start();
        // A standalone PopupMenu supplies an empty Menu for the activity to inflate into; for a
        // new contact the delete item must stay hidden.
        android.view.Menu menu = new android.widget.PopupMenu(contact, null).getMenu();
        contact.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.admin_menu_delete).isVisible());
        type(contact, R.id.contact_name, "Hank Hall");
        type(contact, R.id.contact_phone, "+15551230005");
        type(contact, R.id.contact_street, "Pine Road");
        finish(contact, R.id.action_save_contact);
        // The expected list is alphabetical, with the new row placed in order, not appended.
        TestBackend.waitUntil("new contact listed", () -> names().equals(List.of(
                "Carol Client", "Dave Dawson", "Erin Evans", "Gina Green", "Hank Hall")));
        // Reopening the new row checks a field the list does not show, proving it was stored.
        assertEquals("Pine Road", text(open("Hank Hall"), R.id.contact_street));
    }

    @Test
    public void editedContactShowsItsChange() {
        ContactActivity contact = open("Dave Dawson");
        assertEquals("+15551230002", text(contact, R.id.contact_phone));
        assertEquals("Oak Avenue", text(contact, R.id.contact_street));
        type(contact, R.id.contact_name, "David Dawson");
        type(contact, R.id.contact_phone, "+15551239999");
        finish(contact, R.id.action_save_contact);
        // The renamed contact keeps its alphabetical place, and the row count stays at four.
        TestBackend.waitUntil("edited contact listed", () -> names().equals(List.of(
                "Carol Client", "David Dawson", "Erin Evans", "Gina Green")));
        assertEquals("+15551239999", text(open("David Dawson"), R.id.contact_phone));
    }

    @Test
    public void deletedContactLeavesTheAddressBook() {
        finish(open("Erin Evans"), R.id.admin_menu_delete);
        TestBackend.waitUntil("contact gone", () -> names().equals(List.of(
                "Carol Client", "Dave Dawson", "Gina Green")));
    }

    /**
     * Clicks the address button and idles the main looper so the dialog transaction commits, then
     * finds the dialog by tag; if it never showed, null is returned and the caller fails on
     * getView.
     */
    private static DialogFragment addressLookup(ContactActivity contact) {
        contact.findViewById(R.id.address_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) contact.getSupportFragmentManager().findFragmentByTag("AddressSearch");
    }

    @Test
    public void addressLookupFillsTheAddress() {
        ContactActivity contact = open("Carol Client");
        DialogFragment lookup = addressLookup(contact);
        // The lookup opens prefilled with the contact's stored address parts joined by single
        // spaces.
        assertEquals("100 Main Street Springfield IL", text(lookup.getView(), R.id.address_edit));
        type(lookup.getView(), R.id.address_edit, "11 Wall");
        ListView places = lookup.getView().findViewById(R.id.listResponses);
        // Places arrive asynchronously; waiting for exactly one entry also checks that the query
        // matched a single place.
        TestBackend.waitUntil("places", () -> places.getAdapter() != null && places.getAdapter().getCount() == 1);
        // A null view and position 0 pick the first and only place.
        places.performItemClick(null, 0, 0);
        // Street is awaited first; the remaining fields are set by the same pick, so they are
        // asserted without further waits.
        TestBackend.waitUntil("address picked", () -> text(contact, R.id.contact_street).equals("Wall Street"));
        assertEquals("11", text(contact, R.id.contact_address));
        assertEquals("New York", text(contact, R.id.contact_city));
        assertEquals("10005", text(contact, R.id.contact_zip));
        assertEquals("United States", text(contact, R.id.contact_country));
    }

    @Test
    public void addressLookupClosedBeforeItsAnswerLeavesTheContactOpen() {
        ContactActivity contact = open("Carol Client");
        DialogFragment lookup = addressLookup(contact);
        type(lookup.getView(), R.id.address_edit, "11 Wall");
        lookup.getView().findViewById(R.id.btnCancel).performClick();
        // Running pending transactions and then idling lets the dismissal and any queued callback
        // run, so the street is checked after everything that could still change it; it must keep
        // its stored value.
        contact.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Main Street", text(contact, R.id.contact_street));
    }

    @Test
    public void contactWithoutNameOrPhoneIsRefused() {
        shadowOf(admin).clickMenuItem(R.id.addressbook_action_add);
        ContactActivity contact = start();
        type(contact, R.id.contact_street, "Pine Road");
        // Only the street is filled; name and phone stay empty.
        shadowOf(contact).clickMenuItem(R.id.action_save_contact);
        TestBackend.waitUntil("refusal", () -> "There was a error uploading the file. Please try again."
                .equals(ShadowToast.getTextOfLatestToast()));
        // A refused save sends no contact-changed broadcast.
        assertEquals(0, changes.get());
    }

    /**
     * View overloads let the same helpers read and type fields inside the dialog fragment's view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }
}
