package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        TestBackend.waitUntil("login form", () -> fields.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.login_progress).getVisibility());
        assertNotNull(activity.findViewById(R.id.login_button));
    }
}
