/*
 * Tests GpsTrackingService as the field user's day list starts it: each simulated fix must reach
 * both the backend and the shared preferences. The tests also check that destroying the service
 * stops updates and that a boot broadcast restarts tracking only while the stored tracking flag is
 * on. moveTo carries each step: it waits for earlier requests to drain, advances a shared clock by
 * 20 s, simulates a fix, and polls the admin GPS call until it reports that position.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingServiceTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Fix timestamp in milliseconds, set to the wall clock when the service starts and advanced
     * 20000 per fix so each fix is newer than the one before.
     */
    private long time;

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
        app = RuntimeEnvironment.getApplication();
        // The same preferences file the app writes; it holds the tracking flag and the last
        // latitude and longitude as floats.
        prefs = app.getSharedPreferences("SolletraPreferences", Context.MODE_PRIVATE);
    }

    /** The field user's last position as the admin map's backend call answers it, "lat,lng". */
    static String lastPositionOfFieldUser() throws Exception {
        // Queries as the admin and takes the first entry under key "1" of varTeamData; when that
        // key is missing, the empty string is returned, which never equals a position.
        JSONArray red = TestBackend.post("ios.gps.php", "function", "php_ios_admin_gps", "uid", "101",
                "u_email", TestBackend.ADMIN_EMAIL, "password", TestBackend.ADMIN_PASSWORD)
                .getJSONObject("data").getJSONObject("varTeamData").optJSONArray("1");
        return red == null ? "" : red.getJSONObject(0).getString("latnum") + "," + red.getJSONObject(0).getString("lngnum");
    }

    /**
     * Reports a fix 20 s after the last one and waits until the backend keeps it. Earlier sends
     * (the start's last known fix) finish first, so none of them lands after this one.
     */
    private void moveTo(double lat, double lng) {
        // Waits until Ion has no pending requests for this context, so an earlier send cannot
        // overwrite the new position on the backend.
        TestBackend.waitUntil("earlier positions sent", () -> Ion.getDefault(app).getPendingRequestCount(app) == 0);
        time += 20000;
        TestBackend.simulateLocation(lat, lng, time);
        TestBackend.waitUntil("position " + lat + "," + lng, () -> {
            try {
                // Compared as text built from the doubles: 39.8105 and -89.632 give
                // "39.8105,-89.632", so the backend must return the same digits.
                return (lat + "," + lng).equals(lastPositionOfFieldUser());
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so failures are rethrown as
                // assertion errors.
                throw new AssertionError(e);
            }
        });
        // Preferences keep floats, so the expected value is cast to float and compared with zero
        // tolerance.
        assertEquals((float) lat, prefs.getFloat(LoginAccess.SHARED_PREFERENCE_LAT, 0), 0);
        assertEquals((float) lng, prefs.getFloat(LoginAccess.SHARED_PREFERENCE_LNG, 0), 0);
    }

    /** The service as the field user's day list starts it. */
    private ServiceController<GpsTrackingService> startedByTheDayList() throws Exception {
        // The day list opens with the device at this position and starts the service; its start
        // intent is then picked up below.
        AppointmentListActivityTest.fieldUserDay(39.7990, -89.6440);
        time = System.currentTimeMillis();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GpsTrackingService.class.getName(), start.getComponent().getClassName());
        assertEquals("102", start.getStringExtra(GpsTrackingService.EXTRA_API_USER_ID));
        // Builds the service from that same intent and runs onCreate and onStartCommand with flags
        // 0 and start id 1.
        return Robolectric.buildService(GpsTrackingService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void sendsEachPositionWhileRunning() throws Exception {
        ServiceController<GpsTrackingService> service = startedByTheDayList();
        assertTrue(prefs.getBoolean(LoginAccess.GPS_TRACKING, false));
        moveTo(39.8105, -89.632);
        moveTo(39.676, -89.704);

        service.destroy();
        // Destroying the service turns the stored tracking flag off.
        assertFalse(prefs.getBoolean(LoginAccess.GPS_TRACKING, true));
        time += 20000;
        // A fix after the stop must not change the stored latitude, which stays at 39.676 from the
        // last fix before it.
        TestBackend.simulateLocation(39.772, -89.68, time);
        TestBackend.waitUntil("idle", () -> true);
        assertEquals(39.676f, prefs.getFloat(LoginAccess.SHARED_PREFERENCE_LAT, 0), 0);
    }

    @Test
    public void bootRestartsTrackingOnlyWhenItWasOn() throws Exception {
        startedByTheDayList();
        // The device restarts while tracking: the receiver starts the service again, with the stored login.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestBackend.waitUntil("boot", () -> true);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(GpsTrackingService.class.getName(), restart.getComponent().getClassName());
        ServiceController<GpsTrackingService> service =
                Robolectric.buildService(GpsTrackingService.class, restart).create().startCommand(0, 1);
        moveTo(39.8105, -89.632);

        service.destroy();
        // The flag is now off, so a second boot broadcast starts no service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestBackend.waitUntil("boot", () -> true);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
