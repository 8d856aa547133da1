/*
 * Tests the hours report reached from the field user's day list. Two appointments are checked in
 * and out through the backend, then the hours tab walks through start and end date pickers. The
 * report must list one row per checked-out appointment and a total. okOn waits for each picker
 * fragment by tag, presses its positive button and idles the main looper so the next step appears.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class HoursActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    private static void okOn(AppointmentListActivity activity, String tag) {
        // Each picker is shown asynchronously, and the end picker appears only after the start
        // picker is accepted, so both need the wait.
        TestBackend.waitUntil(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((DatePickerDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEachCheckedOutAppointmentAndTheTotalOverTheRange() throws Exception {
        AppointmentListActivity list = AppointmentListActivityTest.fieldUserDay(39.80, -89.64);
        // Checked in and out of the first and the last appointment of the day.
        for (String eid : new String[]{"301", "304"}) {
            for (String function : new String[]{"php_ios_gps_login", "php_ios_gps_logout"}) {
                // Check-in is followed at once by check-out, so each visit's worked time is under
                // a minute.
                TestBackend.post("ios.gps.php", AppointmentListActivityTest.asFieldUser("function", function, "eid", eid,
                        "oid", AppointmentListActivityTest.oid(eid), "lat", "39.8", "long", "-89.6"));
            }
        }

        ((BottomNavigationView) list.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_bottom_hours);
        okOn(list, "START_DATE_PICKER");
        okOn(list, "END_DATE_PICKER");
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(HoursActivity.class.getName(), intent.getComponent().getClassName());
        LocalDate today = LocalDate.now();
        // Accepting the defaults gives the first of the month through today, formatted without
        // zero padding, so the ninth day reads 9, not 09.
        assertEquals(today.withDayOfMonth(1).format(DateTimeFormatter.ofPattern("yyyy-M-d")), intent.getStringExtra("f_hours_start"));
        assertEquals(today.format(DateTimeFormatter.ofPattern("yyyy-M-d")), intent.getStringExtra("f_hours_end"));

        HoursActivity hours = Robolectric.buildActivity(HoursActivity.class, intent).setup().get();
        ListView rows = hours.findViewById(R.id.hours_list);
        // The adapter is set once the backend's answer is in; before that getAdapter returns null.
        TestBackend.waitUntil("hours", () -> rows.getAdapter() != null);
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Carol Client - Lawn mowing", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
        String detail = ((TextView) first.findViewById(android.R.id.text2)).getText().toString();
        // Each row reads "In:", "Out:" and "Worked:" separated by three spaces, with times in h:mm
        // AM or PM; worked is 0:00 because check-out came seconds after check-in.
        assertTrue(detail, detail.matches(".*In: \\d+:\\d\\d [AP]M   Out: \\d+:\\d\\d [AP]M   Worked: 0:00"));
        assertTrue(((TextView) rows.getAdapter().getView(1, null, rows).findViewById(android.R.id.text1))
                .getText().toString().startsWith("Gina Green"));
        // The total adds both rows' worked times: 0:00 plus 0:00 gives 0:00.
        assertEquals("Total hours: 0:00", ((TextView) hours.findViewById(R.id.hours_total)).getText().toString());
    }
}
