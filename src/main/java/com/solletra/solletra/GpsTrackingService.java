/*
 * Runs as a started, unbound service that registers itself with LocationManager for GPS and
 * network fixes, stores each fix in the shared preferences and posts it to the backend's GPS
 * function. onStartCommand fills the credential fields from the Intent extras, falling back to the
 * stored login, marks tracking on and registers the listener. onLocationChanged then uses those
 * fields for each post. onDestroy unregisters and marks tracking off. The two static checks let
 * callers test provider and permission state before starting it.
 */
package com.solletra.solletra;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.koushikdutta.ion.Ion;

/**
 * Tracks the device's position while the field user is logged in: each location from Android's
 * LocationManager is kept in the preferences ("lat"/"lng" floats) and sent to ios.gps.php.
 * Started by AppointmentListActivity with the login extras, restarted by GpsReceiverRestart
 * (no extras: the stored login is used) and stopped at logout.
 */
public class GpsTrackingService extends Service implements LocationListener {
    private static final String TAG = GpsTrackingService.class.getSimpleName();
    public static final String EXTRA_API_USER_ID = "EXTRA_API_USER_ID";
    public static final String EXTRA_API_EMAIL = "EXTRA_API_EMAIL";
    public static final String EXTRA_API_PASSWORD = "EXTRA_API_PASSWORD";
    public static final String EXTRA_API_SERVER = "EXTRA_API_SERVER";
    /**
     * Passed to each provider registration: updates come at most about every 10000 ms (10 s) and
     * not for moves under 10 m.
     */
    private static final long MIN_TIME = 10000;
    private static final float MIN_DISTANCE = 10;

    private LocationManager locationManager;
    private String uid;
    private String email;
    private String password;
    private String server;

    /**
     * True if either the GPS or the network provider is on; false when the system gives no
     * LocationManager.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Fine or coarse permission alone is enough; without either, onStartCommand registers nothing.
     */
    public static boolean isLocationPermitted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only while started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoginAccess login = LoginAccess.getPreferencesManager(getApplicationContext());
        // Each extra overrides its stored value separately. An Intent without extras, as on a
        // restart, runs entirely on the stored login, and a value found in neither place becomes
        // an empty string.
        uid = getExtra(intent, EXTRA_API_USER_ID, login.getUID(""));
        email = getExtra(intent, EXTRA_API_EMAIL, login.getEmail(""));
        password = getExtra(intent, EXTRA_API_PASSWORD, login.getPassword(""));
        server = getExtra(intent, EXTRA_API_SERVER, login.getServer(""));

        // Set before any registration is tried, so the flag records that the service runs, not
        // that positions arrive.
        getPreferences().edit().putBoolean(LoginAccess.GPS_TRACKING, true).apply();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without permission or a LocationManager nothing is registered, yet the service still
        // returns sticky and keeps running.
        if (locationManager != null && isLocationPermitted(this)) {
            // Started again on every visit of the day list: drop the old registration first.
            locationManager.removeUpdates(this);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Updates are delivered on the main looper, so onLocationChanged and its
                    // preference writes run on the main thread.
                    locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this, Looper.getMainLooper());
                    // Each enabled provider's last known fix is handled at once, so a position is
                    // stored and sent without waiting for the first update. With both providers
                    // on, this can happen twice in a row.
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        onLocationChanged(last);
                    }
                }
            }
        }
        // START_STICKY lets the system restart the service after it is killed, with a null Intent,
        // which getExtra treats as having no extras.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Cleared after unregistering, so the flag reads false once no more updates can arrive.
        getPreferences().edit().putBoolean(LoginAccess.GPS_TRACKING, false).apply();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the server check, so the latest position is kept on the device even when
        // nothing is sent.
        getPreferences().edit()
                .putFloat(LoginAccess.SHARED_PREFERENCE_LAT, (float) location.getLatitude())
                .putFloat(LoginAccess.SHARED_PREFERENCE_LNG, (float) location.getLongitude())
                .apply();

        // An empty server, as when neither the extras nor the stored login give one, means the
        // position is only stored locally.
        if (TextUtils.isEmpty(server)) {
            return;
        }
        Ion.with(getApplicationContext())
                .load(server + "/ios.gps.php")
                .setBodyParameter("function", "php_ios_gps_update")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", uid)
                .setBodyParameter("u_email", email)
                .setBodyParameter("password", password)
                .setBodyParameter("lat", Double.toString(location.getLatitude()))
                .setBodyParameter("lng", Double.toString(location.getLongitude()))
                .asString()
                .setCallback((e, result) -> {
                    // A failed post is only logged and never retried; the next fix is sent on its
                    // own.
                    if (result == null) {
                        Log.w(TAG, "Position not sent", e);
                    }
                });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private SharedPreferences getPreferences() {
        return getApplicationContext().getSharedPreferences(LoginAccess.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Returns the extra when present and otherwise the fallback; a null Intent counts as having no
     * extras.
     */
    private static String getExtra(Intent intent, String name, String ifNotExist) {
        String value = intent == null ? null : intent.getStringExtra(name);
        return value == null ? ifNotExist : value;
    }
}
