package com.solletra.solletra.admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solletra.solletra.AppointmentEditorActivity;
import com.solletra.solletra.Contact;
import com.solletra.solletra.ContactActivity;
import com.solletra.solletra.R;
import com.solletra.solletra.TestBackend;
import com.solletra.solletra.admin.addressbook.AddressBookViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The admin's address book tab over the seeded clients (Carol Client, Dave Dawson, Erin Evans, Gina Green). */
@RunWith(RobolectricTestRunner.class)
public class AddressBookFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Resets the seed and clears androidx's static view-model factory, so the address book's
        // view model gets this test's Application and prefs.
        TestBackend.fresh();
    }

    /** Logs in as the admin and taps the address book tab; waits for the first list. */
    private static AdminActivity openAddressBook() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        activity.findViewById(R.id.navigation_addressbook).performClick();
        // A count of 4 means the first load has finished, since `rows` reports nothing while
        // loading.
        TestBackend.waitUntil("contacts", () -> rows(activity).size() == 4);
        return activity;
    }

    static List<String> rows(Activity activity) {
        // Reading from the decor view lets the `View` overload serve both activities and dialog
        // windows.
        return rows(activity.getWindow().getDecorView());
    }

    /** The names the list under root shows, laid out as on the screen. */
    static List<String> rows(View root) {
        RecyclerView list = root.findViewById(R.id.address_list);
        List<String> rows = new ArrayList<>();
        // An absent list or a visible progress view yields no rows, which keeps a polling caller
        // waiting instead of counting stale rows.
        if (list == null || root.findViewById(R.id.data_progress).getVisibility() != View.GONE)
            return rows;
        // RecyclerView creates child views only after it is measured and laid out, and only for
        // rows that fit the 480 by 4000 pixel box given here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.cash_amount)).getText().toString());
        return rows;
    }

    static View row(View root, String name) {
        RecyclerView list = root.findViewById(R.id.address_list);
        // The child index equals the name's position in `rows`, which lists children in layout
        // order; a name not shown gives index -1 and `getChildAt` returns null.
        return list.getChildAt(rows(root).indexOf(name)).findViewById(R.id.cash_amount);
    }

    @Test
    public void searchShowsTheMatchingContacts() throws Exception {
        AdminActivity activity = openAddressBook();
        assertEquals(List.of("Carol Client", "Dave Dawson", "Erin Evans", "Gina Green"), rows(activity));

        SearchView search = activity.findViewById(R.id.contact_search);
        assertEquals(View.GONE, search.getVisibility());
        // The search view stays GONE until the search menu item is clicked.
        shadowOf(activity).clickMenuItem(R.id.addressbook_action_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Passing true submits the query; three of the four seeded clients match "springfield".
        search.setQuery("springfield", true);
        TestBackend.waitUntil("search", () -> rows(activity).size() == 3);
        assertEquals(List.of("Carol Client", "Dave Dawson", "Gina Green"), rows(activity));
        // Submitting also hides the search view again.
        assertEquals(View.GONE, search.getVisibility());
    }

    /**
     * Two answers arrive before a slow device has parsed the first (its background work held): the
     * emptied list scrolls without binding its old rows, and shows the contacts once.
     */
    @Test
    public void aSecondAnswerReplacesTheOneStillBeingParsed() throws Exception {
        AdminActivity activity = openAddressBook();
        // Eight more Springfield contacts bring the matching list to 11 rows: the three seeded
        // matches plus these eight.
        for (int i = 1; i <= 8; i++)
            TestBackend.adminCall("ios.addressbook.php", "php_ios_address_book_create", "a_data",
                    "{\"name\":\"Neighbour " + i + "\",\"address_city\":\"Springfield\"}");
        SearchView search = activity.findViewById(R.id.contact_search);
        search.setQuery("springfield", true);
        TestBackend.waitUntil("more than a screen", () -> rows(activity).size() == 11);
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTask work waits in `background` until `runAll`, standing in for a
        // device that is slow to parse.
        ShadowPausedAsyncTask.overrideExecutor(background);
        int[] answers = {0};
        // `observeForever` hands over the current value at once, so the counter starts at 1 before
        // the two new answers.
        new ViewModelProvider(activity).get(AddressBookViewModel.class).getData().observeForever(s -> answers[0]++);

        search.setQuery("springfield", true);
        // Two identical submissions start two requests whose answers can both arrive before either
        // is parsed.
        search.setQuery("springfield", true);
        // Runs the main-thread work queued so far before the held parsing is released.
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
        // The observer is handed the last answer, then the two new ones.
        TestBackend.waitUntil("two answers", () -> answers[0] == 3);
        RecyclerView list = activity.findViewById(R.id.address_list);
        // Scrolling asks the emptied list to bind rows while the parsing it queued is still
        // pending.
        list.scrollBy(0, 300);
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // 11 rows, not 22: the two answers show the contacts once.
        assertEquals(11, rows(activity).size());
    }

    @Test
    public void tappingAContactOpensItInContactActivity() throws Exception {
        AdminActivity activity = openAddressBook();
        row(activity.getWindow().getDecorView(), "Dave Dawson").performClick();

        // The contact screen is started for a result, so its outcome can be fed back to the
        // address book later.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactActivity.class.getName(), started.intent.getComponent().getClassName());
        // 202 and the phone number come from Dave Dawson's seeded record.
        assertEquals(202, started.intent.getIntExtra("CONTACT_ID", 0));
        assertEquals("+15551230002", ((Contact) started.intent.getSerializableExtra("CONTACT")).phone_number);
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, started.intent).setup().get();
        assertEquals("Dave Dawson", ((TextView) contact.findViewById(R.id.contact_name)).getText().toString());
    }

    @Test
    public void addingAContactListsItOnReturn() throws Exception {
        AdminActivity activity = openAddressBook();
        shadowOf(activity).clickMenuItem(R.id.addressbook_action_add);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactActivity.class.getName(), started.intent.getComponent().getClassName());
        // No CONTACT extra is passed, so the contact screen opens empty for a new entry.
        assertEquals(false, started.intent.hasExtra("CONTACT"));
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, started.intent).setup().get();
        ((TextView) contact.findViewById(R.id.contact_name)).setText("Anna Apple");
        ((TextView) contact.findViewById(R.id.contact_phone)).setText("+15551230009");
        shadowOf(contact).clickMenuItem(R.id.action_save_contact);
        // Saving goes over the network, so the backend is polled until a search for "Anna" finds
        // exactly one row.
        TestBackend.waitUntil("saved", () -> {
            try {
                return TestBackend.adminCall("ios.addressbook.php", "php_ios_address_book", "f_search", "Anna")
                        .getJSONArray("data").length() == 1;
            } catch (Exception e) {
                // `BooleanSupplier` cannot throw checked exceptions, so a failed call is rethrown
                // as an assertion failure.
                throw new AssertionError(e);
            }
        });

        // Delivers the contact screen's result code to the admin activity as a finished child
        // activity would, which makes the list reload.
        shadowOf(activity).receiveResult(started.intent, shadowOf(contact).getResultCode(), null);
        TestBackend.waitUntil("new contact", () -> rows(activity).size() == 5);
        // "Anna Apple" comes first, ahead of the four seeded names, in the list's alphabetical
        // order.
        assertEquals("Anna Apple", rows(activity).get(0));
    }

    @Test
    public void theBottomSheetPicksAClientForTheEditor() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        // The calendar's add item opens the appointment editor.
        shadowOf(admin).clickMenuItem(R.id.calendar_action_add);
        Intent editorIntent = shadowOf(admin).getNextStartedActivity();
        AppointmentEditorActivity editor = Robolectric.buildActivity(AppointmentEditorActivity.class, editorIntent).setup().get();
        TestBackend.waitUntil("editor", () -> editor.findViewById(R.id.cardViewClient) != null);
        editor.findViewById(R.id.cardViewClient).performClick();
        // The client card opens the address book as a dialog fragment tagged "AddressBook".
        TestBackend.waitUntil("sheet", () -> editor.getSupportFragmentManager().findFragmentByTag("AddressBook") != null);
        DialogFragment sheet = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("AddressBook");
        // The sheet's rows live in the dialog's own window, not in the editor's.
        View root = sheet.getDialog().getWindow().getDecorView();
        TestBackend.waitUntil("contacts", () -> rows(root).size() == 4);

        row(root, "Erin Evans").performClick();
        // Picking a row dismisses the sheet, which removes the tagged fragment.
        TestBackend.waitUntil("dismissed", () -> editor.getSupportFragmentManager().findFragmentByTag("AddressBook") == null);
        assertEquals("Erin Evans", ((TextView) editor.findViewById(R.id.apptDetailClient)).getText().toString());
        assertEquals("+15551230003", ((TextView) editor.findViewById(R.id.apptDetailPhone)).getText().toString());
    }
}
