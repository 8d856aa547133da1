/*
 * Robolectric tests for the admin's calendar tab: the day's appointments grouped by team, choosing
 * another day, opening a row in the editor, and selection mode with copy, delete and move to
 * another team. openCalendar reaches the tab through AdminActivityTest.open and waits for the
 * first rows, and rows flattens the list into "header: members" and "client: subject" strings that
 * each test compares against an expected list. pickDay calls the calendar's date listener
 * directly, and later actions such as add, move and delete are checked to act on the day picked
 * there. Selection mode is turned on through the options menu, rows are toggled with select, and
 * actions are then taken from the appointment bottom bar or the team picker dialog.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.admin.dashboard.DashboardFragment;
import com.solletra.solletra.dialogs.TeamPickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

    /**
     * Today's expected list in display order: each team header is followed by that team's
     * appointments, so Red Team holds three rows and Blue Team one.
     */
    static final List<String> TODAY = Arrays.asList("Red Team: Frank Field", "Carol Client: Lawn mowing",
            "Dave Dawson: Hedge trimming", "Gina Green: Pool check", "Blue Team: Alice Admin",
            "Erin Evans: Gutter cleaning");

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    /** The admin home after login, with the calendar's first day loaded. */
    static AdminActivity openCalendar() throws Exception {
        AdminActivity activity = AdminActivityTest.open();
        // Waits until the adapter has at least one row, since the calendar loads its first day
        // asynchronously.
        TestBackend.waitUntil("calendar rows", () -> !rows(activity).isEmpty());
        return activity;
    }

    static View row(AdminActivity activity, int position) {
        ListView list = activity.findViewById(R.id.m_listview);
        // Binds a fresh view for the position with nothing to recycle, so it shows the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** The list as shown: "team: members" for a header, "client: subject" for an appointment. */
    static List<String> rows(AdminActivity activity) {
        ListView list = activity.findViewById(R.id.m_listview);
        List<String> out = new ArrayList<>();
        // The null check is part of the loop condition, so a list without an adapter yields an
        // empty result instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = row(activity, i);
            TextView header = v.findViewById(R.id.team_header);
            // Header rows are told apart by having a team_header view; appointment rows lack it
            // and are read from name and subject.
            out.add(header != null
                    ? header.getText() + ": " + ((TextView) v.findViewById(R.id.team_members)).getText()
                    : ((TextView) v.findViewById(R.id.name)).getText() + ": "
                    + ((TextView) v.findViewById(R.id.subject)).getText());
        }
        return out;
    }

    /** Picks a day on the calendar view, as a tap on it does. */
    static Calendar pickDay(AdminActivity activity, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // For example, -2 gives the day before yesterday, with month and year rolling over as
        // Calendar.add handles them.
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        CalendarView view = activity.findViewById(R.id.calendarView);
        CalendarView.OnDateChangeListener listener =
                ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mDelegate"), "mOnDateChangeListener");
        // Calendar.MONTH is zero-based, as the listener expects, so the value is passed without
        // adjustment.
        listener.onSelectedDayChange(view, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        return day;
    }

    /** Picks the team at a position in the open team picker and confirms. */
    static void pickTeam(AdminActivity activity, int position) {
        // Running the main looper first lets the team picker dialog fragment attach before it is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        TeamPickerDialogFragment picker = (TeamPickerDialogFragment) AdminActivityTest.shown(activity)
                .getParentFragmentManager().findFragmentByTag("TeamPicker");
        ListView teams = picker.getView().findViewById(R.id.spinner_list_view);
        // Passing a null view is enough for the list's item-click listener to record the chosen
        // position.
        teams.performItemClick(null, position, position);
        picker.getView().findViewById(R.id.ok_btn).performClick();
    }

    static void select(AdminActivity activity, int... positions) {
        for (int p : positions) {
            // In selection mode a tap on a row's info area toggles its selection, so tapping the
            // same row twice leaves it unselected.
            row(activity, p).findViewById(R.id.appointment_info_layout).performClick();
        }
    }

    @Test
    public void showsTheDaysAppointmentsByTeam() throws Exception {
        AdminActivity activity = openCalendar();
        assertEquals(TODAY, rows(activity));
        View lawn = row(activity, 1);
        assertEquals("Time: 9:00 AM", ((TextView) lawn.findViewById(R.id.start_time)).getText().toString());
        // Length is shown with two decimals, as hours.
        assertEquals("Length: 1.00", ((TextView) lawn.findViewById(R.id.hours)).getText().toString());
    }

    @Test
    public void pickingAnotherDayShowsThatDayAndAddUsesIt() throws Exception {
        AdminActivity activity = openCalendar();
        Calendar day = pickDay(activity, -2);
        // Two days back the backend returns only one appointment, under Blue Team.
        TestBackend.waitUntil("the day before yesterday", () -> rows(activity).equals(Arrays.asList(
                "Red Team: Frank Field", "Blue Team: Alice Admin", "Carol Client: Leaf removal")));

        shadowOf(activity).clickMenuItem(R.id.calendar_action_add);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentEditorActivity.class.getName(), add.getComponent().getClassName());
        // The add screen receives the picked day, formatted with the default locale's date format,
        // not today.
        assertEquals(DateFormat.getDateInstance().format(day.getTime()), add.getStringExtra("CALENDAR_DATE"));
    }

    @Test
    public void tappingARowOpensItInTheEditor() throws Exception {
        AdminActivity activity = openCalendar();
        View hedge = row(activity, 2);
        hedge.findViewById(R.id.btn_view_appointment).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentEditorActivity.class.getName(), open.getComponent().getClassName());
        // The Hedge trimming row (eid 302) is opened in edit mode with its oid and today's date;
        // duplicate mode must be false.
        assertEquals("302", open.getStringExtra("CALENDAR_EID"));
        assertEquals(((TextView) hedge.findViewById(R.id.oid)).getText().toString(),
                open.getStringExtra("CALENDAR_OID"));
        assertFalse(open.getBooleanExtra("EXTRA_CALENDAR_DUPLICATE_MODE", true));
        assertEquals(DateFormat.getDateInstance().format(new java.util.Date()), open.getStringExtra("CALENDAR_DATE"));
        assertTrue(open.getStringExtra("JSON_SCHEDULE").contains("Hedge trimming"));
    }

    @Test
    public void selectedRowsAreDeleted() throws Exception {
        AdminActivity activity = openCalendar();
        shadowOf(activity).clickMenuItem(R.id.calendar_action_select);
        BottomNavigationView actions = activity.findViewById(R.id.appointment_bottom_menu_view);
        assertEquals(View.VISIBLE, actions.getVisibility());
        // Selection mode swaps the admin bottom bar for the appointment actions, and delete stays
        // disabled until a row is selected.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.admin_bottom_nav_view).getVisibility());
        assertFalse(actions.getMenu().findItem(R.id.appointment_delete).isEnabled());

        select(activity, 1);
        // Copy is offered with one row selected and hidden once a second row is selected.
        assertTrue(actions.getMenu().findItem(R.id.appointment_copy).isVisible());
        select(activity, 2);
        assertFalse(actions.getMenu().findItem(R.id.appointment_copy).isVisible());
        actions.setSelectedItemId(R.id.appointment_delete);
        // Deleting asks for confirmation; the rows are removed only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Carol's and Dave's rows are gone, and leaving selection mode brings the admin bottom bar
        // back.
        TestBackend.waitUntil("rows deleted", () -> rows(activity).equals(Arrays.asList("Red Team: Frank Field",
                "Gina Green: Pool check", "Blue Team: Alice Admin", "Erin Evans: Gutter cleaning")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.admin_bottom_nav_view).getVisibility());
    }

    /** Two rows selected and the second let go: copy duplicates the row still selected. */
    @Test
    public void copyOpensTheRowStillSelected() throws Exception {
        AdminActivity activity = openCalendar();
        shadowOf(activity).clickMenuItem(R.id.calendar_action_select);
        // Row 2 is tapped twice, which selects and then unselects it, so only Carol's row (eid
        // 301) remains for the copy.
        select(activity, 1, 2, 2);
        ((BottomNavigationView) activity.findViewById(R.id.appointment_bottom_menu_view))
                .setSelectedItemId(R.id.appointment_copy);
        Intent copy = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppointmentEditorActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals("301", copy.getStringExtra("CALENDAR_EID"));
        assertTrue(copy.getBooleanExtra("EXTRA_CALENDAR_DUPLICATE_MODE", false));
    }

    @Test
    public void selectedRowsMoveToAnotherTeam() throws Exception {
        AdminActivity activity = openCalendar();
        shadowOf(activity).clickMenuItem(R.id.calendar_action_select);
        select(activity, 1, 3);
        ((BottomNavigationView) activity.findViewById(R.id.appointment_bottom_menu_view))
                .setSelectedItemId(R.id.appointment_assign);
        // Team position 1 is Blue Team; the selected Carol and Gina rows then show under its
        // header.
        pickTeam(activity, 1);

        TestBackend.waitUntil("rows moved", () -> rows(activity).equals(Arrays.asList("Red Team: Frank Field",
                "Dave Dawson: Hedge trimming", "Blue Team: Alice Admin", "Carol Client: Lawn mowing",
                "Erin Evans: Gutter cleaning", "Gina Green: Pool check")));
    }

    @Test
    public void moveAndDeleteActOnTheDayShown() throws Exception {
        AdminActivity activity = openCalendar();
        // Switching to tomorrow shows only Gina's appointment, under Red Team.
        pickDay(activity, 1);
        TestBackend.waitUntil("tomorrow", () -> rows(activity).equals(Arrays.asList(
                "Red Team: Frank Field", "Gina Green: Pool check", "Blue Team: Alice Admin")));
        BottomNavigationView actions = activity.findViewById(R.id.appointment_bottom_menu_view);

        shadowOf(activity).clickMenuItem(R.id.calendar_action_select);
        select(activity, 1);
        actions.setSelectedItemId(R.id.appointment_assign);
        // The move must change tomorrow's list, not today's.
        pickTeam(activity, 1);
        TestBackend.waitUntil("moved tomorrow", () -> rows(activity).equals(Arrays.asList(
                "Red Team: Frank Field", "Blue Team: Alice Admin", "Gina Green: Pool check")));

        shadowOf(activity).clickMenuItem(R.id.calendar_action_select);
        // After the move Gina's row sits at position 2, under Blue Team.
        select(activity, 2);
        actions.setSelectedItemId(R.id.appointment_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil("deleted tomorrow", () -> rows(activity).equals(Arrays.asList(
                "Red Team: Frank Field", "Blue Team: Alice Admin")));
    }

    @Test
    public void homeOpensTheDashboard() throws Exception {
        AdminActivity activity = openCalendar();
        // The action bar's up button uses android.R.id.home; idling the looper lets the navigation
        // complete before it is checked.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_dashboard,
                Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertTrue(AdminActivityTest.shown(activity) instanceof DashboardFragment);
    }
}
