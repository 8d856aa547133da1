package com.solletra.solletra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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

    /** Logs in through the launcher's form; returns the intent of the screen the login starts. */
    public static Intent logInAndGetNextIntent(String email, String password) throws Exception {
        LoginActivity login = LoginActivityTest.launch();
        View fields = login.findViewById(R.id.input_fields);
        waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitUntil("login answer", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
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
