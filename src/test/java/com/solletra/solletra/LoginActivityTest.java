/*
 * Tests login, automatic login, the account menu links and logout, starting from the app's
 * launcher activity and TestBackend. launch resolves the package's single launcher entry from the
 * manifest and builds it; form also waits until the input fields show. Tests type credentials,
 * submit by button or keyboard action, and read the next started activity to see which home screen
 * receives the login JSON. Stored-login tests seed or reuse the shared preferences file. The
 * logout tests confirm a dialog and check its effects in one helper.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solletra.solletra.admin.AdminActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    static LoginActivity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.solletra.solletra");
        // Resolving through the package manager tests the manifest's launcher declaration;
        // asSubclass throws if that activity is not a LoginActivity.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        Class<?> launcher = Class.forName(launchers.get(0).activityInfo.name);
        return (LoginActivity) Robolectric.buildActivity(launcher.asSubclass(LoginActivity.class), main)
                .setup().get();
    }

    @Test
    public void launcherShowsLoginFormOnceTokenArrives() throws Exception {
        LoginActivity activity = launch();
        View fields = activity.findViewById(R.id.input_fields);
        // The fields are hidden while the token is being fetched; once shown, the progress view
        // must be gone.
        TestBackend.waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
        assertNotNull(activity.findViewById(R.id.login_button));
    }

    private static LoginActivity form() throws Exception {
        LoginActivity activity = launch();
        View fields = activity.findViewById(R.id.input_fields);
        TestBackend.waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static TextView field(LoginActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The same preferences file name the app uses, read to check which login keys remain.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SolletraPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void fieldUserLogsInToAppointmentListWithLoginAnswerAndOwnFlags() throws Exception {
        LoginActivity login = form();
        field(login, R.id.email).setText(TestBackend.FIELD_EMAIL);
        field(login, R.id.password).setText(TestBackend.FIELD_PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        // The one-element array keeps the intent the lambda polls, because getNextStartedActivity
        // consumes it.
        TestBackend.waitUntil("user home", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);

        assertEquals(AppointmentListActivity.class.getName(), next[0].getComponent().getClassName());
        JSONObject answer = new JSONObject(next[0].getStringExtra("JSON_DATA"));
        assertEquals("102", answer.getJSONObject("user").getString("id"));
        assertTrue(login.isFinishing());
        // The seeded field user has gps_enabled true and manager_logbook false: each under its own key.
        assertEquals("true", login.getGPSEnabled());
        assertEquals("false", login.getManagerLogbook());
        assertEquals(TestBackend.FIELD_EMAIL, login.getEmail());

        // Building the home screen from that intent and seeing it stay open shows the JSON extra
        // was accepted.
        AppointmentListActivity home = Robolectric.buildActivity(AppointmentListActivity.class, next[0]).setup().get();
        assertFalse(home.isFinishing());
    }

    @Test
    public void adminLogsInWithDoneKeyToAdminActivity() throws Exception {
        LoginActivity login = form();
        field(login, R.id.email).setText(TestBackend.ADMIN_EMAIL);
        TextView password = field(login, R.id.password);
        password.setText(TestBackend.ADMIN_PASSWORD);
        // The keyboard's done action submits the form just as the login button does.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Intent[] next = new Intent[1];
        TestBackend.waitUntil("admin home", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);

        assertEquals(AdminActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(1, new JSONObject(next[0].getStringExtra("JSON_DATA")).getJSONObject("user").getInt("access"));
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, next[0]).setup().get();
        assertFalse(admin.isFinishing());
    }

    @Test
    public void wrongPasswordShowsErrorOnPasswordAndFormStaysUsable() throws Exception {
        LoginActivity login = form();
        TextView password = field(login, R.id.password);
        field(login, R.id.email).setText(TestBackend.FIELD_EMAIL);
        password.setText("wrong-password");
        login.findViewById(R.id.login_button).performClick();
        TestBackend.waitUntil("password error", () -> password.getError() != null);

        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.input_fields).getVisibility());
        // A failed login leaves no stored email.
        assertEquals("", login.getEmail());

        // The same form, with only the password corrected, still submits.
        password.setText(TestBackend.FIELD_PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        TestBackend.waitUntil("user home", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(AppointmentListActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void emptyEmailAndShortPasswordAreRefusedOnTheVisibleForm() throws Exception {
        LoginActivity login = form();
        TextView email = field(login, R.id.email);
        TextView password = field(login, R.id.password);
        View fields = login.findViewById(R.id.input_fields);

        password.setText(TestBackend.FIELD_PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // Validation runs synchronously on click, so the error is asserted without waiting and the
        // form stays visible.
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(View.VISIBLE, fields.getVisibility());

        email.setText(TestBackend.FIELD_EMAIL);
        password.setText("ab");
        login.findViewById(R.id.login_button).performClick();
        // A two-character password is refused, and the email error from the previous attempt is
        // cleared.
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        assertNull(email.getError());
        assertEquals(View.VISIBLE, fields.getVisibility());

        // Half a second of real time followed by draining the main looper gives any asynchronous
        // login a chance to start an activity; none may start.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedLoginLogsInOnNextStartWithoutTheForm() throws Exception {
        // A successful form login stores the credentials that the next launch uses.
        TestBackend.logInThroughForm(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD);

        LoginActivity again = launch();
        Intent[] next = new Intent[1];
        TestBackend.waitUntil("user home", () -> {
            next[0] = shadowOf(again).getNextStartedActivity();
            // Failing inside the poll stops the test as soon as the form shows with no launch, so
            // a slow auto-login cannot hide a fall-back to the form.
            assertTrue("form shown", next[0] != null
                    || again.findViewById(R.id.input_fields).getVisibility() != View.VISIBLE);
            return next[0] != null;
        });
        assertEquals(AppointmentListActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void storedLoginNowRejectedShowsTheFormWithPasswordError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the right email with an outdated password and the server address built from the
        // app's URL resource, so the automatic login is rejected.
        LoginActivity.updateAutoLoginData(app, TestBackend.FIELD_EMAIL, "changed-since",
                "https://app" + app.getString(R.string.m_url_name));

        LoginActivity login = launch();
        TextView password = field(login, R.id.password);
        TestBackend.waitUntil("password error", () -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.input_fields).getVisibility());
        // The rejected password is removed from preferences.
        assertFalse(prefs().contains("mPassword"));
    }

    @Test
    public void optionsMenuOpensNewAndManageAccountPages() throws Exception {
        LoginActivity login = form();
        Menu menu = shadowOf(login).getOptionsMenu();
        // The menu items use plain ids 1 and 2 rather than resource ids.
        assertEquals(login.getString(R.string.login_new_account), menu.findItem(1).getTitle().toString());
        assertEquals(login.getString(R.string.login_manage_account), menu.findItem(2).getTitle().toString());
        for (int id : new int[]{1, 2}) {
            assertTrue(shadowOf(login).clickMenuItem(id));
            Intent view = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Both items open the same page in a viewer.
            assertEquals(Uri.parse("https://scheduler.example/login"), view.getData());
        }
    }

    /** Confirms the latest dialog and checks the logout's effects: login cleared, GPS stopped, form back. */
    private static void confirmLogoutAndCheck() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs().contains("mEmail"));
        assertFalse(prefs().contains("mPassword"));
        Application app = RuntimeEnvironment.getApplication();
        // Logout stops the tracking service, and the login screen is started again through the
        // application context.
        assertEquals(GpsTrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        View fields = login.findViewById(R.id.input_fields);
        // The reopened login screen must reach its form, since no stored login is left.
        TestBackend.waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
    }

    @Test
    public void fieldUserLogsOutFromTheBottomBar() throws Exception {
        Intent home = TestBackend.logInThroughForm(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD);
        AppointmentListActivity list = Robolectric.buildActivity(AppointmentListActivity.class, home).setup().get();
        BottomNavigationView bar = list.findViewById(R.id.navigation);
        bar.setSelectedItemId(R.id.action_bottom_logout);
        confirmLogoutAndCheck();
        // The home screen closes itself after logout.
        assertTrue(list.isFinishing());
    }

    @Test
    public void adminLogsOutFromTheMenu() throws Exception {
        Intent home = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, home).setup().get();
        shadowOf(admin).clickMenuItem(R.id.logout);
        confirmLogoutAndCheck();
        assertTrue(admin.isFinishing());
    }
}
