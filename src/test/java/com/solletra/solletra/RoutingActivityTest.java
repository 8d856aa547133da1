/*
 * Checks the routing map opened from a field user's day list. The list's menu button starts the
 * routing screen, and that intent is built into a running activity. The test waits for the map
 * fragment to hold a polyline. It then checks one numbered marker per stop and a single route line
 * through all of them.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    @Test
    public void drawsTheDaysStopsAndOneRouteThroughThem() throws Exception {
        // The list test's helper builds the field user's day from the two coordinates given, so
        // the routing intent comes from the list's own menu and not from a hand-made intent.
        AppointmentListActivity list = AppointmentListActivityTest.fieldUserDay(39.80, -89.64);
        shadowOf(list).clickMenuItem(R.id.map_routing_btn);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), intent.getComponent().getClassName());

        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, intent).setup().get();
        SupportMapFragment map = (SupportMapFragment) routing.getSupportFragmentManager().findFragmentById(R.id.routing_map);
        // Route lines arrive after the markers, so the check waits for the first polyline; reading
        // markers before this could miss the finished map.
        TestBackend.waitUntil("route", () -> !map.polylines().isEmpty());

        List<Marker> markers = map.markers();
        assertEquals(3, markers.size());
        assertEquals("1. Carol Client", markers.get(0).getTitle());
        assertEquals("3. Gina Green", markers.get(2).getTitle());
        // One route of two legs: Carol -> Dave -> Gina, drawn once.
        assertEquals(1, map.polylines().size());
        List<LatLng> points = map.polylines().get(0).getPoints();
        // A single polyline with four points joins the three stops in order. Points 0, 2 and 3 are
        // checked within 1e-5 degrees.
        assertEquals(4, points.size());
        assertEquals(39.799, points.get(0).latitude, 1e-5);
        assertEquals(-89.632, points.get(2).longitude, 1e-5);
        assertEquals(39.772, points.get(3).latitude, 1e-5);
    }
}
