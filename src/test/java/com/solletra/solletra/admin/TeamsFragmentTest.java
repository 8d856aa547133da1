/*
 * Drives the admin team tab against the test backend and checks both the list on screen and the
 * teams the backend reports. openTeams logs in, opens the tab and waits for the two seeded rows.
 * rows lays the RecyclerView out and reads each row as "name|team", the form that tap, the
 * assertions and the waits all compare against. Selecting a member hides the host's bottom bar,
 * and assignTo and notifySelected then drive the team picker and the message dialog. teamsOnServer
 * asks the backend directly, so each change is checked on the server before it is checked on the
 * reloaded screen.
 */
package com.solletra.solletra.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.R;
import com.solletra.solletra.TestBackend;
import com.solletra.solletra.dialogs.TeamPickerDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The admin's team tab over the seeded members (Alice Admin on Blue Team, Frank Field on Red Team). */
@RunWith(RobolectricTestRunner.class)
public class TeamsFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    private static AdminActivity openTeams() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        activity.findViewById(R.id.navigation_team).performClick();
        // The RecyclerView may not exist yet, so rows gives an empty list until it does; two rows
        // are the seeded members.
        TestBackend.waitUntil("members", () -> rows(activity).size() == 2);
        return activity;
    }

    /** "name|team" per row, laid out as on the screen. */
    private static List<String> rows(AdminActivity activity) {
        RecyclerView list = activity.findViewById(R.id.team_list);
        List<String> rows = new ArrayList<>();
        if (list == null)
            return rows;
        // RecyclerView adds child views only during layout, so the list is measured and laid out
        // by hand at 480 by 2000 pixels; rows that fall below 2000 pixels would not be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.teamname)).getText());
        }
        return rows;
    }

    private static void tap(AdminActivity activity, String name) {
        List<String> rows = rows(activity);
        // Row order matches child order, so index i taps the child that was read as row i.
        // Matching on the name plus "|" keeps "Al" from matching "Alice Admin". A name that is not
        // on screen taps nothing and does not fail.
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(name + "|")) {
                ((RecyclerView) activity.findViewById(R.id.team_list)).getChildAt(i).performClick();
                return;
            }
    }

    private static int hostBar(AdminActivity activity) {
        return activity.findViewById(R.id.admin_bottom_nav_view).getVisibility();
    }

    /** Today's team of each member, as the backend keeps it. */
    private static List<String> teamsOnServer() {
        List<String> teams = new ArrayList<>();
        try {
            // Asks for today's assignments with Date.toString as f_date; a member with no team
            // comes back with an empty teamname, as the removal test expects.
            JSONArray members = TestBackend.adminCall("ios.team.php", "php_ios_admin_team_loader", "f_date",
                    new Date().toString()).getJSONArray("data");
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i);
                teams.add(m.getString("name") + "|" + m.getString("teamname"));
            }
        } catch (Exception e) {
            // Checked exceptions turn into assertion failures, so the method needs no throws
            // clause and can sit inside the waitUntil conditions.
            throw new AssertionError(e);
        }
        return teams;
    }

    @Test
    public void showsTheDaysMembersAndTheirTeams() throws Exception {
        AdminActivity activity = openTeams();
        assertEquals(List.of("Alice Admin|Blue Team", "Frank Field|Red Team"), rows(activity));
        assertEquals(View.VISIBLE, hostBar(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.teams_bottom_menu_view).getVisibility());
    }

    /** Opens the team picker of the assign button and picks the named team. */
    private static void assignTo(AdminActivity activity, String team) {
        activity.findViewById(R.id.team_assign).performClick();
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // DialogFragment.show commits its transaction asynchronously, so the picker fragment is
        // looked up only once the host's child manager has it.
        TestBackend.waitUntil("picker", () -> host.getChildFragmentManager().findFragmentByTag("TeamPicker") != null);
        DialogFragment picker = (DialogFragment) host.getChildFragmentManager().findFragmentByTag("TeamPicker");
        View sheet = picker.getView();
        ListView teams = sheet.findViewById(R.id.spinner_list_view);
        assertEquals(2, teams.getAdapter().getCount());
        // Every item whose name equals the team is clicked; with no match nothing is selected
        // before OK is pressed.
        for (int i = 0; i < teams.getAdapter().getCount(); i++)
            if (((TeamPickerDialogFragment.Team) teams.getAdapter().getItem(i)).name.equals(team))
                teams.performItemClick(null, i, i);
        sheet.findViewById(R.id.ok_btn).performClick();
    }

    /** Sends a message to the selected members through the notify button's dialog. */
    private static void notifySelected(AdminActivity activity, String message) {
        activity.findViewById(R.id.team_notify).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void assignsTheSelectedMemberToThePickedTeam() throws Exception {
        AdminActivity activity = openTeams();
        tap(activity, "Alice Admin");
        // Selecting a member hides the host's bottom bar, and the check below expects it shown
        // again after the reload.
        assertEquals(View.INVISIBLE, hostBar(activity));
        assignTo(activity, "Red Team");

        // The server is checked first, then the screen, which shows the new team only after
        // reloading.
        TestBackend.waitUntil("assigned", () -> teamsOnServer().equals(List.of("Alice Admin|Red Team", "Frank Field|Red Team")));
        TestBackend.waitUntil("reloaded", () -> rows(activity).equals(List.of("Alice Admin|Red Team", "Frank Field|Red Team")));
        assertEquals(View.VISIBLE, hostBar(activity));
    }

    @Test
    public void removesTheSelectedMemberFromTheirTeam() throws Exception {
        AdminActivity activity = openTeams();
        tap(activity, "Frank Field");
        activity.findViewById(R.id.team_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestBackend.waitUntil("removed", () -> teamsOnServer().equals(List.of("Alice Admin|Blue Team", "Frank Field|")));
        // The backend keeps an empty teamname for Frank Field, while the screen shows "No team"
        // for him.
        TestBackend.waitUntil("reloaded", () -> rows(activity).equals(List.of("Alice Admin|Blue Team", "Frank Field|No team")));
    }

    /** Select all hides the host's bar as a tap does; the message goes to everyone and the list reloads. */
    @Test
    public void notifiesEveryoneAfterSelectAll() throws Exception {
        AdminActivity activity = openTeams();
        activity.findViewById(R.id.team_notifications).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.teams_notify_bottom_menu_view).getVisibility());
        activity.findViewById(R.id.team_selectall).performClick();
        assertEquals(View.INVISIBLE, hostBar(activity));

        SolletraViewModel teams = new ViewModelProvider(activity).get(SolletraViewModel.class);
        int[] answers = {0};
        // observeForever delivers the current value at once, and the earlier load set that value,
        // so a count of 2 means one further update after sending.
        teams.getData().observeForever(s -> answers[0]++);
        notifySelected(activity, "Meet at the depot at 8");

        TestBackend.waitUntil("reload after sending", () -> answers[0] == 2);
        // No toast means no send error was reported.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(View.VISIBLE, hostBar(activity));
    }

    @Test
    public void anEmptyNotificationIsRefused() throws Exception {
        AdminActivity activity = openTeams();
        activity.findViewById(R.id.team_notifications).performClick();
        tap(activity, "Frank Field");
        activity.findViewById(R.id.team_notify).performClick();
        // The positive button is pressed with the message field still empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestBackend.waitUntil("toast", () -> ShadowToast.getLatestToast() != null);
        // Without a network failure the toast has no advice about the connection, unlike the
        // messages in the last test.
        assertEquals("There was an error sending team notificaitons.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The network is down when the tab is opened again: the last list shows, its reload ends the
     * spinner, and a failed assignment or notification says so.
     */
    @Test
    public void failedRequestsEndTheSpinnerAndSaySo() throws Exception {
        AdminActivity activity = openTeams();
        BottomNavigationView tabs = activity.findViewById(R.id.admin_bottom_nav_view);
        // Leaving for the calendar tab and waiting for its list means the team tab is opened again
        // only after the server goes down.
        tabs.setSelectedItemId(R.id.navigation_calendar);
        TestBackend.waitUntil("calendar", () -> activity.findViewById(R.id.m_listview) != null
                && ((ListView) activity.findViewById(R.id.m_listview)).getCount() > 0);
        TestBackend.serverUnreachable();
        tabs.setSelectedItemId(R.id.navigation_team);
        SolletraViewModel teams = new ViewModelProvider(activity).get(SolletraViewModel.class);
        // The failed reload is recognised by a non-empty error on the activity-scoped view model.
        TestBackend.waitUntil("failed reload", () -> !TextUtils.isEmpty(teams.getError().getValue()));
        // The rows from the first load still show and the spinner is gone.
        assertEquals(List.of("Alice Admin|Blue Team", "Frank Field|Red Team"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.data_progress).getVisibility());

        tap(activity, "Alice Admin");
        assignTo(activity, "Red Team");
        TestBackend.waitUntil("assignment error", () -> ("There was an error changing team assignments. Check your "
                + "internet connection and please try again.").equals(ShadowToast.getTextOfLatestToast()));

        // The notify menu is opened before a member is tapped, as in the empty-message test.
        activity.findViewById(R.id.team_notifications).performClick();
        tap(activity, "Frank Field");
        notifySelected(activity, "Meet at the depot at 8");
        TestBackend.waitUntil("notification error", () -> ("There was an error sending team notificaitons. Check your "
                + "internet connection and please try again.").equals(ShadowToast.getTextOfLatestToast()));
    }
}
