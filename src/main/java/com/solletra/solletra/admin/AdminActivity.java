/*
 * Hosts the admin screens in a nav host fragment and links a bottom navigation bar and the action
 * bar to its NavController. The bar's five tabs are all top-level destinations, and the GPS tab is
 * removed unless the session's GPS flag parses as true. Each time the options menu is built, the
 * title and action bar visibility are taken from the fragment currently shown in the nav host. The
 * menu items log out, return to the calendar tab, switch to user mode or open notes.
 */
package com.solletra.solletra.admin;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.solletra.solletra.AppointmentListActivity;
import com.solletra.solletra.SolletraActivity;
import com.solletra.solletra.SolletraFirebaseMessagingService;
import com.solletra.solletra.LoginActivity;
import com.solletra.solletra.MenuHelper;
import com.solletra.solletra.NotesActivity;
import com.solletra.solletra.R;
import com.solletra.solletra.dialogs.BottomSheetDialogFragmentHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AdminActivity extends SolletraActivity
        implements NavController.OnDestinationChangedListener, BottomSheetDialogFragmentHelper.OnActionContextChangeListener {
    public static final String TAG = AdminActivity.class.getSimpleName();

    public static final String EXTRA_SEARCH_JSON_DATA = "JSON_SEARCH";
    public static final String EXTRA_CALENDAR_JSON_DATA = "JSON_SCHEDULE";
    public static final String EXTRA_CALENDAR_APPOINTMENT_JSON = "CALENDAR_JSON";
    public static final String EXTRA_CALENDAR_APPOINTMENT_ID = "CALENDAR_EID";
    public static final String EXTRA_CALENDAR_OCCURRENCE_ID = "CALENDAR_OID";
    public static final String EXTRA_CALENDAR_DATE = "CALENDAR_DATE";
    public static final String EXTRA_CALENDAR_DUPLICATE_MODE = "EXTRA_CALENDAR_DUPLICATE_MODE";

    /*--------------------------------------------------------------------------- UI fields */

    private BottomNavigationView navView;
    /*--------------------------------------------------------------------------- OVERRIDDEN METHODS */
    @Override
    protected void onResume() {
        super.onResume();

        // The listener is added on each resume and removed again in onPause, so it is registered
        // at most once while the screen is in the foreground.
        NavController navController =
                Navigation.findNavController(this, R.id.nav_host_fragment);
        navController.addOnDestinationChangedListener(this);
        // App notifications are cleared every time the admin screen comes back to the foreground.
        SolletraFirebaseMessagingService.dismissApplicationNotifications(getApplication());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Navigation.findNavController(this, R.id.nav_host_fragment).removeOnDestinationChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle navigation icon press
        switch (item.getItemId()) {
            case R.id.logout:
                // The activity finishes only when logout runs the callback passed to it.
                LoginActivity.logout( this, ()->finish());
                return true;

            case android.R.id.home:
                // Up selects the calendar tab. The case then breaks, so the method returns false
                // and the event is reported as not consumed.
                navView.setSelectedItemId(R.id.navigation_calendar);
                break;

            case R.id.user_mode:
                returnToUserMode();
                return true;

            case R.id.admin_menu_notes:
                startActivity(new Intent(getApplicationContext(), NotesActivity.class));
                return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title and action bar visibility follow the fragment currently shown in the nav host.
        // A fragment that is not a SolletraFragment gets an empty title.
        getMenuInflater().inflate(R.menu.admin_menu, menu);
        // instanceof is false for null, so an empty title is also set when there is no primary
        // fragment.
        if (getNavHostPrimaryFragment() instanceof SolletraFragment) {
            setTitle(((SolletraFragment)getNavHostPrimaryFragment()).provideTitle());
        } else {
            setTitle("");
        }
        // A missing primary fragment or a missing support action bar throws NullPointerException
        // here. It is caught and printed, and the bar's visibility stays as it was.
        try {
            ActionBar bar = getSupportActionBar();
            // The bar is shown only while the shown fragment reports that it has an options menu.
            if (getNavHostPrimaryFragment().hasOptionsMenu()) {
                bar.show();
            } else {
                bar.hide();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.admin_activity);

        initializeBottomNavigationView();
    }

    private Fragment getNavHostFragment() {
        return getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * The fragment on screen is a child of the nav host: its child manager's primary navigation
     * fragment. The result is null when the host is missing or no primary fragment is set.
     */
    private Fragment getNavHostPrimaryFragment() {
        Fragment navHostFragment = getNavHostFragment();
        Fragment primaryFragment = null;

        if (navHostFragment != null) {
            FragmentManager fm = navHostFragment.getChildFragmentManager();
            primaryFragment = fm.getPrimaryNavigationFragment();
        }

        return primaryFragment;
    }

    /**
     * Returns the shown fragment only when it is an AddressBookFragment, otherwise null.
     */
    private com.solletra.solletra.admin.addressbook.AddressBookFragment getAddressbookFragment() {
        Fragment fragment = getNavHostPrimaryFragment();
        return (fragment instanceof com.solletra.solletra.admin.addressbook.AddressBookFragment)
                ? ((com.solletra.solletra.admin.addressbook.AddressBookFragment) fragment)
                : null;
    }


    /*--------------------------------------------------------------------------- PRIVATE METHODS */

    private void initializeBottomNavigationView() {
        boolean gpsEnabled;
        // parseBoolean returns true only for the text "true" in any letter case, so null or any
        // other value removes the GPS tab below.
        gpsEnabled = Boolean.parseBoolean(getGPSEnabled());

        navView = findViewById(R.id.admin_bottom_nav_view);

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_calendar, R.id.navigation_team, R.id.navigation_addressbook,
                R.id.navigation_chat, R.id.navigation_gps)
                .build();

        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        // The action bar title and Up arrow follow the controller, with no Up arrow on the five
        // top-level destinations. The bottom bar navigates by matching menu item ids to
        // destination ids.
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        MenuHelper.BottomNavigationViewHelper.removeShiftMode(navView);

        if (!gpsEnabled) {
            // The item is removed after the bar is wired to the controller, so only the bar's menu
            // loses the tab.
            navView.getMenu().removeItem(R.id.navigation_gps);
        }
    }

    @Override
    public void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments) {
        destination.getId();
    }

    @Override
    public void setBottomNavVisible(boolean visible) {
        // INVISIBLE hides the bar but keeps its space in the layout, unlike GONE.
        navView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void returnToUserMode() {
        // Finishing after starting the list screen takes the admin screen off the back stack, so
        // Back from user mode does not return here.
        startActivity(new Intent(getApplicationContext(), AppointmentListActivity.class));
        finish();
    }
}
