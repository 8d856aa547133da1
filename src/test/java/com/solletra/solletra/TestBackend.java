package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.ILocationManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.os.Looper;
import android.os.ServiceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Starts the backend stand-in once (port 443; the build's hosts file points the app's host at it)
 * and gives each test fresh seed data; waits for the app's network answers on the main looper.
 */
public final class TestBackend {
    public static final String ADMIN_EMAIL = "admin@scheduler.example";
    public static final String ADMIN_PASSWORD = "admin123";
    public static final String FIELD_EMAIL = "field@scheduler.example";
    public static final String FIELD_PASSWORD = "field123";

    private static Backend backend;

    private TestBackend() {
    }

    public static Backend fresh() throws Exception {
        if (backend == null) {
            backend = Backend.start(443, Paths.get(System.getProperty("backend.keystore")), "changeit",
                    Paths.get(System.getProperty("backend.seed")));
        } else {
            backend.reset();
        }
        // Each test has a new Application, but androidx keeps the first one in the static factory
        // that creates AndroidViewModels (their prefs would be an earlier test's): forget it.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        return backend;
    }

    /**
     * Logs in through the launcher's form (email, password, login_button) and returns the intent
     * LoginActivity started: AdminActivity or AppointmentListActivity with the login answer.
     */
    public static Intent logInThroughForm(String email, String password) throws Exception {
        LoginAccess.getPreferencesManager(RuntimeEnvironment.getApplication()).clear();
        LoginActivity login = LoginActivityTest.launch();
        View fields = login.findViewById(R.id.input_fields);
        waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitUntil("the screen after login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The device's geocoder: Robolectric's location service answers no geocoding (Geocoder waits 15 s
     * and fails), so each address is answered with {@link #geocoded}.
     */
    public static void answerGeocoder() {
        ILocationManager real = ILocationManager.Stub.asInterface(ServiceManager.getService(Context.LOCATION_SERVICE));
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                        new Class<?>[]{ILocationManager.class}, (proxy, method, args) -> {
                            if (!method.getName().equals("forwardGeocode")) {
                                return method.invoke(real, args);
                            }
                            LatLng at = geocoded(((ForwardGeocodeRequest) args[0]).getLocationName());
                            Address address = new Address(Locale.US);
                            address.setLatitude(at.latitude);
                            address.setLongitude(at.longitude);
                            ((IGeocodeCallback) args[1]).onResults(Collections.singletonList(address));
                            return null;
                        }));
    }

    /**
     * Forgets what the app's static caches kept from an earlier test, as a new process would: the
     * geocoded addresses and the FileProvider's roots (an earlier test's files directory).
     */
    public static void newAppProcess() throws Exception {
        Field geocoded = GoogleMapUtils.class.getDeclaredField("geoLocateCache");
        geocoded.setAccessible(true);
        geocoded.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Where the geocoder of {@link #answerGeocoder} puts an address: a point near Springfield, IL. */
    public static LatLng geocoded(String address) {
        int h = address.trim().hashCode();
        return new LatLng(39.7 + Math.floorMod(h, 997) / 10000.0, -89.7 + Math.floorMod(h / 997, 991) / 10000.0);
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /**
     * The network is down: the app's server setting names a host the hosts file does not know, so
     * the requests of screens opened after this fail.
     */
    public static void serverUnreachable() {
        LoginAccess.getPreferencesManager(RuntimeEnvironment.getApplication())
                .setServer("https://offline.scheduler.example").apply();
    }

    /** Posts one function to the backend stand-in as the admin (as the app does); its JSON answer. */
    public static JSONObject adminCall(String file, String function, String... namesAndValues) throws Exception {
        String[] login = {"function", function, "load", "true", "uid", "101", "u_email", ADMIN_EMAIL, "password", ADMIN_PASSWORD};
        String[] fields = Arrays.copyOf(login, login.length + namesAndValues.length);
        System.arraycopy(namesAndValues, 0, fields, login.length, namesAndValues.length);
        return post(file, fields);
    }

    /**
     * Grants location, turns GPS on and reports a fix at the given time (ms) through Android's
     * LocationManager. Robolectric drops a fix within 10 s / 10 m of the last: space them.
     */
    public static void simulateLocation(double lat, double lng, long time) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        lm.simulateLocation(location);
    }

    /** Posts a form (name, value, ...) to the backend stand-in at /resource, as a device would; answers its JSON. */
    public static JSONObject post(String resource, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.scheduler.example/" + resource).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
        }
    }
}
