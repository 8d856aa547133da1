/*
 * Checks the admin GPS tab's map, which shows markers for staff at their last reported position
 * and for appointments. The test also checks that reopening the tab does not duplicate markers,
 * that team and member filters narrow the markers, and that the camera resets after filtering.
 * shown finds the fragment the navigation host displays, markers reads its map's marker titles,
 * and openGpsTab selects the tab and waits until the map, the marker count and the hidden progress
 * bar agree. Positions are posted before the admin activity is built, so the map's first load
 * already includes them.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.dialogs.TeamPickerDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSFragmentTest {
    private AdminActivity admin;

    @Before
    public void setUp() throws Exception {
        // The admin activity is built inside the test, after positions are posted, because the map
        // loads its data when the tab opens.
        TestBackend.fresh();
    }

    /**
     * The nav host's primary navigation fragment is the tab being displayed; it is null until
     * navigation has set one.
     */
    private Fragment shown() {
        return admin.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private List<String> markers() {
        SupportMapFragment map = (SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.map_fragment);
        // Titles keep the map's marker order, so an index found here selects the same marker in
        // map.markers().
        List<String> titles = new ArrayList<>();
        for (Marker m : map.markers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    private void openGpsTab(int expectedMarkers) {
        ((BottomNavigationView) admin.findViewById(R.id.admin_bottom_nav_view)).setSelectedItemId(R.id.navigation_gps);
        // Each condition guards the next: the fragment, its view and its map child must exist
        // before markers are read, and the hidden progress bar marks the load as done.
        TestBackend.waitUntil("gps markers", () -> shown() != null && shown().getView() != null
                && shown().getChildFragmentManager().findFragmentById(R.id.map_fragment) != null
                && markers().size() == expectedMarkers
                && shown().getView().findViewById(R.id.gps_data_progress).getVisibility() == View.GONE);
    }

    @Test
    public void showsStaffAtTheirLastPositionAndFiltersByTeamOrMember() throws Exception {
        // Two fixes are posted in order; only the later one, 39.75 and -89.65, must appear as the
        // last position.
        for (String[] at : new String[][]{{"39.70", "-89.70"}, {"39.75", "-89.65"}}) {
            TestBackend.post("ios.gps.php", "function", "php_ios_gps_update", "uid", "102", "u_email", TestBackend.FIELD_EMAIL,
                    "password", TestBackend.FIELD_PASSWORD, "lat", at[0], "lng", at[1]);
        }
        admin = Robolectric.buildActivity(AdminActivity.class,
                TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD)).setup().get();
        // Frank and today's four appointments.
        openGpsTab(5);
        SupportMapFragment map = (SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.map_fragment);
        Marker frank = map.markers().get(markers().indexOf("Frank Field"));
        assertEquals(39.75, frank.getPosition().latitude, 1e-5);
        assertEquals(-89.65, frank.getPosition().longitude, 1e-5);

        // Back to the tab: the reload draws each marker once.
        ((BottomNavigationView) admin.findViewById(R.id.admin_bottom_nav_view)).setSelectedItemId(R.id.navigation_calendar);
        TestBackend.waitUntil("calendar", () -> true);
        // Still five after leaving and returning shows that the reload replaces markers instead of
        // adding to them.
        openGpsTab(5);

        // Team filter: Blue Team has no member out and one appointment.
        shown().getView().findViewById(R.id.floatingActionButtonUsers).performClick();
        TestBackend.waitUntil("team picker", () -> true);
        DialogFragment picker = (DialogFragment) shown().getParentFragmentManager().findFragmentByTag("GPSTeamPicker");
        ListView teams = picker.getDialog().findViewById(R.id.spinner_list_view);
        assertEquals("Blue Team", ((TeamPickerDialogFragment.Team) teams.getItemAtPosition(2)).name);
        // "All" has no text color of its own: a row recycled from a white-text team takes the layout's back.
        ListAdapter rows = teams.getAdapter();
        int layoutColor = ((TextView) rows.getView(0, null, teams)).getCurrentTextColor();
        // Rendering row 0 with row 2's view as convertView reuses a view; its text color must
        // equal that of a freshly inflated row 0.
        assertEquals(layoutColor, ((TextView) rows.getView(0, rows.getView(2, null, teams), teams)).getCurrentTextColor());
        // Selecting position 2 alone does not filter; the filter applies when OK is pressed.
        teams.performItemClick(null, 2, 2);
        picker.getDialog().findViewById(R.id.ok_btn).performClick();
        assertEquals(List.of("Gutter cleaning"), markers());

        // Member filter: just Frank.
        shown().getView().findViewById(R.id.floatingActionButtonFilter).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ListView members = sheet.findViewById(R.id.spinner_list_view);
        members.performItemClick(null, 0, 0);
        sheet.findViewById(R.id.ok_btn).performClick();
        assertEquals(List.of("Frank Field"), markers());
        // One pin drawn of the five: the camera is reset to zoom 13, not a point's maximum zoom.
        float zoom = ReflectionHelpers.getField(ReflectionHelpers.getField(shown(), "mMap"), "zoom");
        assertEquals(13f, zoom, 0f);
    }
}
