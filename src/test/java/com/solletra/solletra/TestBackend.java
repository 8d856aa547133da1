package com.solletra.solletra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.ILocationManager;
import android.location.provider.ForwardGeocodeRequest;
import android.location.provider.IGeocodeCallback;
import android.os.Looper;
import android.os.ServiceManager;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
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
        return backend;
    }

    /** Logs in through the launcher's form and returns the intent of the home screen it starts. */
    public static Intent logIn(String email, String password) throws Exception {
        LoginActivity login = LoginActivityTest.launch();
        View fields = login.findViewById(R.id.input_fields);
        waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitUntil("home screen", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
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
}
