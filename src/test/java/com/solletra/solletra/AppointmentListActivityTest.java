/*
 * Robolectric tests for the field user's day list of appointments: the rows shown, changing the
 * day, refreshing, checking in and out, opening an appointment and switching to admin. Each test
 * first reaches the list the way a login does, through fieldUserDay, which sets a simulated device
 * location, logs in through the form and builds the activity from the intent the login produced.
 * The row, text and rows helpers read the list through its adapter, binding a fresh view each time
 * so that later reads see the rebound data. Changes made behind the app's back go through
 * TestBackend.post with the field user's credentials from asFieldUser, and oid looks up the id the
 * backend gave an appointment. Asynchronous work is awaited with TestBackend.waitUntil on a
 * condition that the UI shows the expected state.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.admin.AdminActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class AppointmentListActivityTest {
    /**
     * Month and day are not zero-padded, so the fifth of March formats its month as 3 and its day
     * as 5; the action bar title and the f_date_eid extra are compared against this form.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");
    /**
     * Alternating key and value pairs for the field user's uid, email and password; asFieldUser
     * prepends them to the request parameters of each backend post.
     */
    private static final String[] FIELD = {"uid", "102", "u_email", TestBackend.FIELD_EMAIL, "password", TestBackend.FIELD_PASSWORD};

    /**
     * Runs before every test, so each test's counts and row orders start from what
     * TestBackend.fresh() sets up rather than from an earlier test's check-ins or changes.
     */
    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    /** The field user's day list as the login starts it; location on at lat, lng. */
    static AppointmentListActivity fieldUserDay(double lat, double lng) throws Exception {
        // The location is set before the login and the activity start, so the list's first load
        // already sees it; check-in is offered only while location is enabled.
        TestBackend.simulateLocation(lat, lng, System.currentTimeMillis());
        Intent intent = TestBackend.logInThroughForm(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD);
        // The login must route the field user to this list; a different target class fails here
        // before any list assertion runs.
        assertEquals(AppointmentListActivity.class.getName(), intent.getComponent().getClassName());
        AppointmentListActivity activity = Robolectric.buildActivity(AppointmentListActivity.class, intent).setup().get();
        TestBackend.waitUntil("location", () -> true);
        return activity;
    }

    static View row(AppointmentListActivity activity, int i) {
        // Binds the row at position i with no view to recycle, so every call returns a newly
        // filled view that reflects the adapter's current data.
        ListView lv = activity.findViewById(R.id.m_listview);
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int rows(AppointmentListActivity activity) {
        ListView lv = activity.findViewById(R.id.m_listview);
        // A list that has not loaded yet has no adapter and counts as 0 rows instead of throwing.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    /** Clicks the row's check-in button and waits until the refreshed list shows the label. */
    static void checkInOut(AppointmentListActivity activity, int i, int expectedLabel) {
        // A single click is enough; the button's label then flips between check in and check out
        // once the backend answers and the list reloads.
        row(activity, i).findViewById(R.id.btn_check_in).performClick();
        String want = activity.getString(expectedLabel);
        // The row is rebound on every poll, because a view taken before the click would still show
        // the old label.
        TestBackend.waitUntil(want, () -> want.equals(text(row(activity, i), R.id.btn_check_in)));
    }

    static String oid(String eid) throws Exception {
        // Asks the backend for the user's appointments with an empty f_date and scans the returned
        // t_appointments for the one whose eid matches.
        JSONArray rows = TestBackend.post("ios.team.php", asFieldUser("function", "php_ios_refresh", "f_date", ""))
                .getJSONObject("data").getJSONArray("t_appointments");
        for (int i = 0; i < rows.length(); i++) {
            if (eid.equals(rows.getJSONObject(i).getString("eid"))) {
                return rows.getJSONObject(i).getString("oid");
            }
        }
        // An unknown eid fails the test with the eid in its message instead of returning null.
        throw new AssertionError("no appointment " + eid);
    }

    /** The field user's uid, u_email and password, then the given fields. */
    static String[] asFieldUser(String... more) {
        // For example, asFieldUser("function", "x") yields eight strings: the six credential
        // entries followed by "function" and "x".
        String[] all = new String[FIELD.length + more.length];
        System.arraycopy(FIELD, 0, all, 0, FIELD.length);
        System.arraycopy(more, 0, all, FIELD.length, more.length);
        return all;
    }

    @Test
    public void showsTheDaysAppointmentsUnderTheDate() throws Exception {
        AppointmentListActivity activity = fieldUserDay(39.80, -89.64);
        // Today's three appointments come in start-time order: Carol at 9:00, then Dave, then
        // Gina.
        assertEquals(3, rows(activity));
        View first = row(activity, 0);
        assertEquals("Carol Client", text(first, R.id.name));
        assertEquals("Lawn mowing", text(first, R.id.subject));
        assertEquals("9:00 AM - 10:00 AM", text(first, R.id.start_time));
        assertEquals("Dave Dawson", text(row(activity, 1), R.id.name));
        assertEquals("Gina Green", text(row(activity, 2), R.id.name));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_check_in).getVisibility());
        // No check-in has happened yet, so the check-in time container stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.checkin_time_container).getVisibility());
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle);
        assertEquals(LocalDate.now().format(DAY), title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.f_no_appointments_text).getVisibility());

        // Location off: no check-in.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        // The row is bound again after location is turned off, because visibility is decided each
        // time a row is bound.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.btn_check_in).getVisibility());
    }

    @Test
    public void changingTheDayReloadsTheListOrSaysThereAreNone() throws Exception {
        AppointmentListActivity activity = fieldUserDay(39.80, -89.64);
        TextView title = (TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbarTitle);
        TextView none = activity.findViewById(R.id.f_no_appointments_text);

        // Cancelling the picker leaves the list as it was.
        pickDay(activity, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.m_listview).getVisibility());
        // After cancelling, the list stays visible and the progress spinner is not left showing.
        assertEquals(View.GONE, activity.findViewById(R.id.refresh_progress).getVisibility());

        pickDay(activity, LocalDate.now().plusDays(1));
        // The title changes once the new day has loaded; it uses the same unpadded date form as
        // DAY.
        TestBackend.waitUntil("tomorrow", () -> title.getText().toString().equals(LocalDate.now().plusDays(1).format(DAY)));
        assertEquals(1, rows(activity));
        assertEquals("Pool check", text(row(activity, 0), R.id.subject));
        // Not today: no check-in.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.btn_check_in).getVisibility());

        // Ten days ahead the backend has no appointments, which exercises the "no appointments"
        // text and the hidden list.
        LocalDate empty = LocalDate.now().plusDays(10);
        pickDay(activity, empty);
        TestBackend.waitUntil("empty day", () -> none.getVisibility() == View.VISIBLE);
        assertTrue(none.getText().toString().contains("You have no appointments assigned for: " + empty.format(DAY)));
        // The empty case makes the list INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.m_listview).getVisibility());
    }

    private static void pickDay(AppointmentListActivity activity, LocalDate day) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_bottom_change_day);
        TestBackend.waitUntil("date picker", () -> true);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SWITCH_DATE_PICKER");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        if (day == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            return;
        }
        // DatePickerDialog months run from 0 to 11 while LocalDate months run from 1 to 12, hence
        // the minus one; a day in March is passed as month 2.
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void refreshBySwipeOrButtonShowsTheBackendsChanges() throws Exception {
        AppointmentListActivity activity = fieldUserDay(39.80, -89.64);
        // Checked in elsewhere (another device): the list shows it after a refresh.
        TestBackend.post("ios.gps.php", asFieldUser("function", "php_ios_gps_login", "eid", "302", "oid", oid("302"), "lat", "1", "long", "2"));
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_bottom_refresh);
        String checkOut = activity.getString(R.string.check_out);
        // Dave is row 1; his button reads check out only after the refresh picks up the backend's
        // check-in.
        TestBackend.waitUntil("refreshed", () -> checkOut.equals(text(row(activity, 1), R.id.btn_check_in)));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.checkin_time_container).getVisibility());
        // Carol's row (no times) reused by the list for Dave's shows his check-in time again.
        ListView lv = activity.findViewById(R.id.m_listview);
        // Passing row 0's view as the view to reuse makes the adapter rebind a row whose time
        // containers were hidden, so both must be made visible again for Dave.
        View reused = lv.getAdapter().getView(1, row(activity, 0), lv);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.container_layout_hide_bottom).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.checkin_time_container).getVisibility());

        TestBackend.post("ios.gps.php", asFieldUser("function", "php_ios_gps_logout", "eid", "302", "oid", oid("302"), "lat", "1", "long", "2"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.calendar_list_swipeRefresh_widget);
        // Reads the listener the activity registered from SwipeRefreshLayout's private mListener
        // field and calls it directly, as a completed swipe gesture would.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        String checkIn = activity.getString(R.string.check_in);
        TestBackend.waitUntil("swiped", () -> checkIn.equals(text(row(activity, 1), R.id.btn_check_in)));
        // After a check-out the label returns to check in and the check-out time container is
        // shown.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.checkout_time_container).getVisibility());
    }

    @Test
    public void checksInAndOutWithTheDevicesLocation() throws Exception {
        // These coordinates are the ones expected back from the admin's GPS view below.
        AppointmentListActivity activity = fieldUserDay(39.7720, -89.6800);
        // The last appointment: nothing ahead, so the check-out goes straight through.
        checkInOut(activity, 2, R.string.check_out);
        // The admin's GPS report groups members by team under varTeamData; the first member of
        // team "1" is expected to be Frank, carrying the location sent at check-in.
        JSONObject frank = TestBackend.post("ios.gps.php", "function", "php_ios_admin_gps", "uid", "101",
                "u_email", TestBackend.ADMIN_EMAIL, "password", TestBackend.ADMIN_PASSWORD)
                .getJSONObject("data").getJSONObject("varTeamData").getJSONArray("1").getJSONObject(0);
        assertEquals("Frank Field", frank.getString("membername"));
        // Coordinates are compared as doubles within a tolerance of one millionth of a degree.
        assertEquals(39.7720, frank.getDouble("latnum"), 1e-6);
        assertEquals(-89.6800, frank.getDouble("lngnum"), 1e-6);

        // A second click on the same row checks out, which flips the label back to check in.
        checkInOut(activity, 2, R.string.check_in);
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.checkout_time_container).getVisibility());
        // The check-out time must hold an actual value, not the literal text "null".
        assertFalse("null".equals(text(row(activity, 2), R.id.checkout_time)));
    }

    @Test
    public void checkingOutWithAppointmentsAheadOffersToNotifyTheNextClient() throws Exception {
        AppointmentListActivity activity = fieldUserDay(39.7990, -89.6440);
        // Carol's 9:00 appointment is the first of three, so checking out of it leaves later
        // appointments ahead.
        checkInOut(activity, 0, R.string.check_out);

        // With appointments still ahead, the check-out click opens the arrival-notification dialog
        // instead of checking out at once.
        row(activity, 0).findViewById(R.id.btn_check_in).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Arrival Notification", shadowOf(dialog).getTitle().toString());
        EditText phone = dialog.findViewById(R.id.input_invoice_phone);
        // The next client (Dave, 11:00), not the day's last (Gina).
        assertEquals("+15551230002", phone.getText().toString());
        // Confirming both sends the text and completes the check-out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String checkIn = activity.getString(R.string.check_in);
        TestBackend.waitUntil("checked out", () -> checkIn.equals(text(row(activity, 0), R.id.btn_check_in)));
        // Reads the messages the backend holds for Dave's number.
        JSONArray sms = TestBackend.post("ios.sms.php", asFieldUser("function", "php_ios_sms", "phonenumber", "+15551230002"))
                .getJSONArray("data");
        // Newest first.
        String onTheWay = sms.getJSONObject(0).getString("f_message");
        assertTrue(onTheWay.contains("is on the way"));
        // The ids are those of Carol's appointment, which is not Dave's.
        assertFalse(onTheWay.contains("Lawn mowing"));
    }

    @Test
    public void opensTheAppointmentWithItsExtras() throws Exception {
        AppointmentListActivity activity = fieldUserDay(39.80, -89.64);
        row(activity, 1).findViewById(R.id.btn_view_appointment).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extras carry the appointment's eid, the oid the backend assigned, the list's day and
        // the whole refresh response.
        assertEquals("302", detail.getStringExtra("APPOINTMENT_ID"));
        assertEquals(oid("302"), detail.getStringExtra("oid"));
        assertEquals(LocalDate.now().format(DAY), detail.getStringExtra("f_date_eid"));
        // JSON_DATA is the full t_appointments response, so index 1 there is Dave's appointment,
        // the same row that was clicked.
        assertEquals("Hedge trimming", new JSONObject(detail.getStringExtra("JSON_DATA"))
                .getJSONObject("data").getJSONArray("t_appointments").getJSONObject(1).getString("subject"));

        // The row's layout button opens the detail too, here for Carol's appointment (eid 301).
        row(activity, 0).findViewById(R.id.btn_layout_view_appointment).performClick();
        assertEquals("301", shadowOf(activity).getNextStartedActivity().getStringExtra("APPOINTMENT_ID"));
    }

    static Menu optionsMenu(AppointmentListActivity activity) {
        // A PopupMenu provides an empty Menu object for onCreateOptionsMenu to fill, so item
        // visibility can be read without an action bar.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void onlyAnAdminCanSwitchToAdmin() throws Exception {
        AppointmentListActivity field = fieldUserDay(39.80, -89.64);
        // The field user's menu keeps the admin switch hidden.
        assertFalse(optionsMenu(field).findItem(R.id.action_admin).isVisible());

        // The admin reaches the day list from the admin menu's user mode, and comes back.
        Intent adminHome = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, adminHome).setup().get();
        // The admin menu's user-mode item starts this list; the started intent is then used to
        // build it.
        shadowOf(admin).clickMenuItem(R.id.user_mode);
        AppointmentListActivity list = Robolectric.buildActivity(AppointmentListActivity.class,
                shadowOf(admin).getNextStartedActivity()).setup().get();
        assertTrue(optionsMenu(list).findItem(R.id.action_admin).isVisible());
        shadowOf(list).clickMenuItem(R.id.action_admin);
        assertEquals(AdminActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Switching back starts AdminActivity and finishes the list instead of leaving it on the
        // back stack.
        assertTrue(list.isFinishing());
    }
}
