/*
 * Tests the team-hours screen, reached by picking a team in the admin calendar's team-hours
 * picker. teamHours opens the calendar, picks the team at the given position, checks which
 * activity was started and builds it. shown reads each adapter item's text. The tests check the
 * header's team name and date and each member's scheduled hours.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.solletra.solletra.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeamHoursActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    /** Picks a team in the calendar's team-hours picker and opens the screen it starts. */
    static TeamHoursActivity teamHours(int teamPosition) throws Exception {
        AdminActivity admin = CalendarFragmentTest.openCalendar();
        shadowOf(admin).clickMenuItem(R.id.admin_menu_team_hours);
        // The picker position chooses the team, and that choice alone starts TeamHoursActivity.
        CalendarFragmentTest.pickTeam(admin, teamPosition);
        Intent intent = shadowOf(admin).getNextStartedActivity();
        assertEquals(TeamHoursActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TeamHoursActivity.class, intent).setup().get();
    }

    static List<String> shown(TeamHoursActivity activity) {
        ListView list = activity.findViewById(R.id.team_hours_list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's toString is the text compared below, for example "Frank Field: 3.50 h",
            // with hours to two decimals.
            out.add(list.getAdapter().getItem(i).toString());
        }
        return out;
    }

    @Test
    public void pickedTeamShowsItsMembersAndTheirScheduledHours() throws Exception {
        TeamHoursActivity activity = teamHours(0);
        // The header date uses the default locale's date format for today, so the expected text is
        // built the same way and not fixed.
        assertEquals("Red Team - " + DateFormat.getDateInstance().format(new Date()),
                ((TextView) activity.findViewById(R.id.team_hours_header)).getText().toString());
        assertEquals(List.of("Frank Field: 3.50 h"), shown(activity));
    }

    @Test
    public void onlyThePickedTeamsRowsCount() throws Exception {
        TeamHoursActivity activity = teamHours(1);
        // Team 1 shows only Alice Admin's hour, so rows of team 0, such as Frank Field's 3.50 h,
        // are not counted.
        assertEquals(List.of("Alice Admin: 1.00 h"), shown(activity));
    }
}
