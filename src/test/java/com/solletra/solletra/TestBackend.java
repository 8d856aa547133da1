package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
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

    /** Logs in through the launcher's form; returns the intent of the activity the login starts. */
    public static Intent login(String email, String password, Class<?> started) throws Exception {
        LoginActivity activity = LoginActivityTest.launch();
        View fields = activity.findViewById(R.id.input_fields);
        waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitUntil("login", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(next[0].getComponent());
        assertEquals(started.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Posts one function to the backend stand-in as the admin (url-encoded, as the app does); its JSON answer. */
    public static JSONObject adminCall(String file, String function, String... namesAndValues) throws Exception {
        StringBuilder body = new StringBuilder("function=" + function + "&load=true&uid=101&u_email="
                + URLEncoder.encode(ADMIN_EMAIL, "UTF-8") + "&password=" + ADMIN_PASSWORD);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.append('&').append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.scheduler.example/" + file).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
