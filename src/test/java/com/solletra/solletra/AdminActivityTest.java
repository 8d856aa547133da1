/*
 * Robolectric tests for the admin screen. Each test starts from a fresh test backend, logs in
 * through the login form as the seeded admin, and builds AdminActivity from the Intent the login
 * starts. They check that the calendar is the first destination and that each bottom tab shows its
 * fragment. They also check that the GPS tab disappears when the stored login has GPS disabled,
 * and that the options menu starts the notes and user-mode screens.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.admin.addressbook.AddressBookFragment;
import com.solletra.solletra.admin.calendar.CalendarFragment;
import com.solletra.solletra.admin.chat.ChatFragment;
import com.solletra.solletra.admin.gps.GPSFragment;
import com.solletra.solletra.admin.teams.TeamsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminActivityTest {

    @Before
    public void setUp() throws Exception {
        // Resets the test backend, so every test starts from the same seeded accounts and data.
        TestBackend.fresh();
    }

    /** Logs in as the seeded admin and opens the screen the login answer starts. */
    static AdminActivity open() throws Exception {
        // Asserting the started Intent's target proves that an admin login leads to AdminActivity
        // before the screen is built from it.
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        assertEquals(AdminActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
    }

    static Fragment shown(AdminActivity activity) {
        // The nav host's primary navigation fragment is the destination currently on screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void adminLoginOpensCalendarAndTabsSwitchScreens() throws Exception {
        AdminActivity activity = open();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
        assertEquals(R.id.navigation_calendar, nav.getCurrentDestination().getId());
        assertTrue(shown(activity) instanceof CalendarFragment);

        BottomNavigationView bar = activity.findViewById(R.id.admin_bottom_nav_view);
        // Five tabs with GPS enabled; the GPS-off test below expects four.
        assertEquals(5, bar.getMenu().size());
        int[] tabs = {R.id.navigation_team, R.id.navigation_addressbook, R.id.navigation_chat,
                R.id.navigation_gps, R.id.navigation_calendar};
        Class<?>[] screens = {TeamsFragment.class, AddressBookFragment.class, ChatFragment.class,
                GPSFragment.class, CalendarFragment.class};
        // The calendar is visited last, so the loop also checks returning to the starting tab.
        for (int i = 0; i < tabs.length; i++) {
            bar.setSelectedItemId(tabs[i]);
            // The main looper is idled so the fragment change posted by the tab selection takes
            // effect before the destination is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(tabs[i], nav.getCurrentDestination().getId());
            assertEquals(screens[i], shown(activity).getClass());
        }
    }

    @Test
    public void gpsTabIsRemovedWhenGpsIsNotEnabled() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        // Written after the login but before the activity is built, so AdminActivity reads the
        // disabled value when it sets up its tabs.
        LoginAccess.getPreferencesManager(org.robolectric.RuntimeEnvironment.getApplication())
                .setGPSEnabled("false").apply();
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.admin_bottom_nav_view)).getMenu();
        assertEquals(4, tabs.size());
        assertNull(tabs.findItem(R.id.navigation_gps));
    }

    @Test
    public void adminMenuOpensNotesAndUserMode() throws Exception {
        AdminActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.admin_menu_notes);
        assertEquals(NotesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Notes opens on top of the admin screen, which keeps running.
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.user_mode);
        assertEquals(AppointmentListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // User mode starts the field list and finishes the admin screen.
        assertTrue(activity.isFinishing());
    }
}
