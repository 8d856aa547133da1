/*
 * Shows the signed-in user's appointments for one day and lets them check in to or out of an
 * appointment with their current coordinates. onCreate takes a JSON payload from the launching
 * intent or from saved preferences, and c_parse_json copies the user fields into this activity and
 * binds the appointment rows through a SimpleAdapter whose getView decides per row what to show.
 * The row button runs gpsNotify, which may open smsNotify and f_notify_sending_task before
 * c_gps_login_task posts the check-in or check-out and then starts c_refresh_data_task to
 * re-download and re-parse the day. Those steps share c_json_data_appt_list, gpseid, f_date and
 * the last location fix, which the fused location callbacks keep current between onStart and
 * onStop. Date picker results come back through onDateSet, and the picker's tag decides whether
 * the pick changes the day or builds a start-to-end range for the hours or messages screens.
 */
package com.solletra.solletra;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.dialogs.SolletraDatePickerDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentListActivity extends SolletraActivity implements DatePickerDialog.OnDateSetListener, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    final String TAG = AppointmentListActivity.class.getSimpleName();
    /**
     * Fragment tags for the three pickers; onDateSet compares datePicker.getTag() with these to
     * decide which flow a picked date belongs to, so each show() call must pass the matching tag.
     */
    private static final String START_DATE_PICKER = "START_DATE_PICKER";
    private static final String END_DATE_PICKER = "END_DATE_PICKER";
    private static final String SWITCH_DATE_PICKER = "SWITCH_DATE_PICKER";
    /**
     * Intent extra key for the login or team JSON; onCreate prefers it over the copy saved in
     * preferences, and the literal "JSON_DATA" used when starting other screens is the same key.
     */
    public static final String EXTRA_USER_JSON_DATA = "JSON_DATA";
    /**
     * Both location intervals are 2000 ms, so the fused provider is asked for a fix about every
     * two seconds while the client is connected.
     */
    private static final long UPDATE_INTERVAL = 2000;
    private static final long FASTEST_INTERVAL = 2000;
    public int u_access = 0;
    /**
     * Number of days ahead that switchDays lets the user pick; 0 removes the upper bound and
     * leaves only the "today or later" limit.
     */
    public int a_schedule_day = 0;
    public String userid;
    public String password;
    public String c_json_data_appt_list;
    /**
     * Filled from the user object's "id" key and sent as the "uid" parameter by the check-in and
     * refresh requests.
     */
    public String addressbookid;
    /**
     * Range ends written by onDateSet as year-month-day without zero padding, or by
     * messagesPickerStart as yyyy-MM-dd; the same pair feeds both the hours and the messages
     * screens.
     */
    public String f_hours_start;
    public String f_hours_end;
    /**
     * Coordinates of the last fix; c_gps_login_task sends them only while gps_enabled is true and
     * sends empty strings otherwise.
     */
    private double c_latitude;
    private double c_longitude;
    private boolean admin;
    /**
     * eid of the appointment the server reports the user as checked into; a row whose eid equals
     * it shows a check-out button, and gpsNotify and c_gps_login_task use the same test to choose
     * between checking out and checking in.
     */
    private int gpseid;
    private String teamid;
    private String phone_number;
    /**
     * f_date is the day being shown, first from the server payload and later from setDate; rows
     * show check-in controls only while it equals f_date_server.
     */
    private String f_date;
    private String f_date_server;
    private TextView f_no_appointments_text;
    private View mProgressView;
    private View mListview;
    private ListView lv;
    private SwipeRefreshLayout swipeContainer;
    /**
     * True once a location has arrived; onCreate sets it to false before any task can read it, so
     * the unboxing in c_gps_login_task never sees null.
     */
    private Boolean gps_enabled;
    /**
     * Copied from the user object's "gps_enabled" key; getView hides the check-in button on the
     * current day when it is false.
     */
    private Boolean b_checkin_enabled;
    /**
     * Each field holds the last task started of its kind, and the task's callback or onCancelled
     * sets it back to null.
     */
    private c_gps_login_task mAuthTask = null;
    private c_refresh_data_task mRefreshTask = null;
    private f_notify_sending_task iNotifyTask = null;

    /**
     * Request code passed to requestPermissions in onConnected and matched again in
     * onRequestPermissionsResult.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    LocationRequest locationRequest;
    GoogleApiClient gac;

    TextView customTitle;

    /**
     * Chooses where the end-date pick leads: true opens MessagesActivity, false opens
     * HoursActivity. hoursPickerStart sets it false; messagesPickerStart sets it true but opens
     * the messages screen itself.
     */
    private Boolean f_date_picker_mode = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointment_activity);
        mListview = findViewById(R.id.c_list);
        mProgressView = findViewById(R.id.refresh_progress);
        f_no_appointments_text = findViewById(R.id.f_no_appointments_text);
        lv = findViewById(R.id.m_listview);

        // Each bottom item maps to one action, and the listener returns true so the tapped item is
        // drawn as selected.
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
        MenuHelper.BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(view -> {
            switch(view.getItemId()) {
                case R.id.action_bottom_change_day:
                    switchDays();
                    break;
                case R.id.action_bottom_hours:
                    hoursPickerStart();
                    break;
                case R.id.action_bottom_logout:
                    logOut();
                    break;
                case R.id.action_bottom_messages:
                    messageMode();
                    break;
                case R.id.action_bottom_refresh:
                    refreshData();
                    break;
            }
            return true;
        });

        // No fix is known yet, so a check-in made before the first location callback sends empty
        // coordinates.
        gps_enabled = false;

        Context mContext = getApplicationContext();
        SharedPreferences sharedPreferences =
                mContext.getSharedPreferences("SolletraPreferences", Context.MODE_PRIVATE);

        // The intent extra wins; otherwise the last payload saved by a successful refresh is used,
        // and the "{}" default has no "user" object, so parsing fails and the no-appointments
        // dialog is shown.
        if(getIntent().hasExtra(EXTRA_USER_JSON_DATA)) {
            c_json_data_appt_list = getIntent().getStringExtra(EXTRA_USER_JSON_DATA);
        } else {
            c_json_data_appt_list = sharedPreferences.getString("data_json_of_login_or_team", "{}");
        }

        showProgress(true);
        // Parsing runs synchronously on the main thread and also sets f_date, so it must come
        // before the action bar is inflated with f_date as its title.
        boolean success = c_parse_json(c_json_data_appt_list);
        showProgress(false);

        customTitle = MenuHelper.ActionBarHelper.customInflateActionBar(this, f_date);

        // Hands the stored credentials and server to GpsTrackingService; the service is started on
        // every onCreate of this screen.
        Intent gpsIntent = new Intent(this, GpsTrackingService.class);
        gpsIntent.putExtra(GpsTrackingService.EXTRA_API_USER_ID, getUID());
        gpsIntent.putExtra(GpsTrackingService.EXTRA_API_EMAIL, getEmail());
        gpsIntent.putExtra(GpsTrackingService.EXTRA_API_PASSWORD, getPassword());
        gpsIntent.putExtra(GpsTrackingService.EXTRA_API_SERVER, getServer());
        startService(gpsIntent);

        swipeContainer = findViewById(R.id.calendar_list_swipeRefresh_widget);
        swipeContainer.setOnRefreshListener(this::refreshData);

        // The result is not used here; an error the user cannot resolve makes the method call
        // finish() on this activity.
        isGooglePlayServicesAvailable();
        if(!GpsTrackingService.isLocationEnabled(AppointmentListActivity.this))
        {
            showAlert();
        }

        // The request must exist before onConnected runs, since onConnected and the permission
        // callback pass it to requestLocationUpdates; the client is connected later in onStart.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        gac = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        // success is false both when the payload's b_appointments flag is true and when any
        // expected key is missing, and either case shows the dialog.
        if(success) {
            f_no_appointments_text.setVisibility(View.GONE);
        }
        else
        {
            c_no_appointments_alert();
        }
    }

    /**
     * Shared by the bottom refresh item, swipe-to-refresh and setDate; passing false suppresses
     * the "Data updated." toast.
     */
    public void refreshData()
    {
        showProgress(true);
        mRefreshTask = new c_refresh_data_task(false);
        mRefreshTask.execute((Void) null);
    }

    public void logOut()
    {
        // The finish callback closes this screen once LoginActivity's logout flow has run.
        LoginActivity.logout(this, this::finish);
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Month values from the picker are zero based, so each branch adds 1 before formatting;
        // month index 0 is written as 1 and single digits are not padded.
        if (SWITCH_DATE_PICKER.equals(datePicker.getTag())) {
            setDate(year, month, day);
        } else if (START_DATE_PICKER.equals(datePicker.getTag())) {
            f_hours_start = String.format(Locale.US, "%d-%d-%d", year, month + 1, day);
            // The end picker is limited to the span from the chosen start date up to the current
            // moment, so an end before the start or in the future cannot be picked.
            Calendar maxCal = Calendar.getInstance();
            Calendar minCal = Calendar.getInstance();
            minCal.set(year, month, day);
            SolletraDatePickerDialogFragment.newInstance("Pick an end date")
                    .setMaxDate(maxCal.getTimeInMillis())
                    .setMinDate(minCal.getTimeInMillis())
                    .show(getSupportFragmentManager(), END_DATE_PICKER);
        } else if (END_DATE_PICKER.equals(datePicker.getTag())) {
            // Reaching this branch requires a start pick first, so f_hours_start is already set
            // when either screen is started.
            f_hours_end = String.format(Locale.US, "%d-%d-%d", year, month + 1, day);
            if(f_date_picker_mode)
                startMessagesActivity();
            else
                startHoursActivity();
        }
    }

    /**
     * Passes c_mode_admin as false so the messages screen opens in user mode, with the range
     * picked through the two dialogs.
     */
    private void startMessagesActivity() {
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("JSON_DATA", c_json_data_appt_list);
        intent.putExtra("f_messages_start", f_hours_start);
        intent.putExtra("f_messages_end", f_hours_end);
        intent.putExtra("c_mode_admin", false);
        startActivity(intent);
    }

    private void startHoursActivity() {
        Intent intent = new Intent(this, HoursActivity.class);
        intent.putExtra("JSON_DATA", c_json_data_appt_list);
        intent.putExtra("f_hours_start", f_hours_start);
        intent.putExtra("f_hours_end", f_hours_end);
        startActivity(intent);
    }

    /**
     * Opens the start picker defaulting to the first day of the current month and capped at now;
     * clearing f_date_picker_mode routes the later end pick to the hours screen.
     */
    public void hoursPickerStart() {
        f_date_picker_mode = false;
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
        SolletraDatePickerDialogFragment.newInstance("Pick a start date")
                .setMaxDate(Calendar.getInstance().getTimeInMillis())
                .setDefaultDate(c.getTimeInMillis())
                .show(getSupportFragmentManager(), START_DATE_PICKER);
    }

    /**
     * The bottom messages item goes to the chat list, not to messagesPickerStart.
     */
    public void messageMode() {
        chatListUserActivityStart();
    }

    public void chatListUserActivityStart() {
        Intent intent = new Intent(this, ChatListUserActivity.class);
        intent.putExtra("JSON_DATA", c_json_data_appt_list);
        startActivity(intent);
    }


    /**
     * Builds a fixed 30-day range without any picker: the end is formatted from the current time,
     * then the same Calendar is moved back 30 days for the start, so the order of the two format
     * calls matters.
     */
    public void messagesPickerStart() {
        f_date_picker_mode = true;
        Calendar c = Calendar.getInstance();
        f_hours_end = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, -30);
        f_hours_start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtra("JSON_DATA", c_json_data_appt_list);
        intent.putExtra("f_messages_start", f_hours_start);
        intent.putExtra("f_messages_end", f_hours_end);
        intent.putExtra("c_mode_admin", false);
        startActivity(intent);
    }

    /**
     * Builds f_date in the same unpadded year-month-day form and refreshes, and the refresh posts
     * f_date so the server returns that day's list.
     */
    public void setDate(int year, int month, int day)
    {
        f_date = String.valueOf(year) + "-" + String.valueOf(month + 1) + "-" + String.valueOf(day);
        refreshData();
    }

    /**
     * The minimum is the current moment, so earlier days are greyed out; with a_schedule_day 7 the
     * picker allows today through seven days from now.
     */
    public void switchDays()
    {
        Calendar minCal = Calendar.getInstance();
        if(a_schedule_day == 0)
        {  //Any date from today on is valid.
            SolletraDatePickerDialogFragment.newInstance("Pick a date")
                    .setMinDate(minCal.getTimeInMillis())
                    .show(getSupportFragmentManager(), SWITCH_DATE_PICKER);
        }
        else
        {  //Only certain days are valid.
            Calendar maxCal = Calendar.getInstance();
            maxCal.add(Calendar.DAY_OF_MONTH, a_schedule_day);
            SolletraDatePickerDialogFragment.newInstance("Pick a date")
                    .setMinDate(minCal.getTimeInMillis())
                    .setMaxDate(maxCal.getTimeInMillis())
                    .show(getSupportFragmentManager(), SWITCH_DATE_PICKER);
        }
    }

    /**
     * finish() removes this screen from the back stack, so leaving the admin screen does not
     * return here.
     */
    public void adminStart()
    {
        Intent adminIntent = new Intent(getApplicationContext(), AdminActivity.class);
        adminIntent.putExtra("JSON_DATA", c_json_data_appt_list);
        startActivity(adminIntent);
        finish();
    }
    /**
     * Hands the routing screen both the payload and the day being shown.
     */
    public void routingStart()
    {
        Intent mapsIntent = new Intent(getApplicationContext(), RoutingActivity.class);
        mapsIntent.putExtra("JSON_DATA", c_json_data_appt_list);
        mapsIntent.putExtra("f_date_eid", f_date);
        startActivity(mapsIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the routing and admin items have their own branches; every other item id, including
        // any the system adds, reaches the default branch and logs out.
        switch (item.getItemId()) {
            case R.id.map_routing_btn:
                routingStart();
                return true;
            case R.id.action_admin:
                adminStart();
                return true;
            default:
                logOut();
                return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.appointments_list_menu, menu);
        // The admin item is visible only when the parsed user has access level 1, which
        // c_parse_json stores in admin.
        MenuItem item = menu.findItem(R.id.action_admin);
        item.setVisible(admin);
        return true;
    }

    /**
     * Built from the current f_date, so it names the day whose list came back empty; the Ok button
     * only dismisses it.
     */
    private void c_no_appointments_alert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Appointments")
                .setMessage("You have no appointments assigned for: " + f_date + "\n\nPlease check back later.")
                .setPositiveButton("Ok", (dialog, which) -> {
                    //Do nothing for now.
                });
        builder.show();
    }


    @Override
    protected void onStart()
    {

        // Connecting here and disconnecting in onStop limits location callbacks to the time the
        // screen is started.
        gac.connect();
        super.onStart();
    }

    @Override
    protected void onStop()
    {

        gac.disconnect();
        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location)
    {

        // A null location marks the fix as unavailable, so the next check-in sends empty
        // coordinates.
        if(location != null)
        {
            gps_enabled = true;
            c_latitude = location.getLatitude();
            c_longitude = location.getLongitude();
        }
        else
        {
            gps_enabled = false;
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {

        // Updates are requested only when fine or coarse location is granted; otherwise fine
        // location is requested and this returns, leaving onRequestPermissionsResult to start the
        // updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //here we are checking permission again for safety purpose
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            return;
        }
        // The last known location seeds the coordinates so a check-in can send them before the
        // first update arrives; a null result leaves gps_enabled unchanged.
        Location location = LocationServices.FusedLocationApi.getLastLocation(gac);
        if(location != null)
        {

            c_latitude = location.getLatitude();
            c_longitude = location.getLongitude();
            gps_enabled = true;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // An empty grantResults array, as when the request is interrupted, falls to the
                // denied branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    //if permission granted.
                    Toast.makeText(this, "Permission was granted!", Toast.LENGTH_LONG).show();
                    // requestLocationUpdates can throw SecurityException, so it is wrapped even
                    // though permission was just granted; the exception text is shown in a toast.
                    try
                    {
                        LocationServices.FusedLocationApi.requestLocationUpdates(gac, locationRequest, this);
                    }
                    catch (SecurityException e)
                    {
                        Toast.makeText(this, "SecurityException:\n" + e.toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    //if permission denied.
                    Toast.makeText(this, "Permission denied!", Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

        // Only reports the failure; the client is not reconnected here and will connect again on
        // the next onStart.
        Toast.makeText(this, "onConnectionFailed: \n" + connectionResult.toString(), Toast.LENGTH_LONG).show();

    }

    /**
     * Returns true only when Play services report SUCCESS; a resolvable error shows the library's
     * error dialog, and any other status closes the activity.
     */
    private boolean isGooglePlayServicesAvailable()
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if(status != ConnectionResult.SUCCESS)
        {
            if(googleApiAvailability.isUserResolvableError(status))
            {
                googleApiAvailability.getErrorDialog(this, status, 9000).show();
            }
            else
            {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The positive button opens the system location settings; Cancel only dismisses, leaving
     * check-in buttons hidden until location is turned on.
     */
    private void showAlert()
    {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Enable Location")
                .setMessage("Your Locations Settings is set to 'Off'.\nPlease Enable Location to " +
                        "use this app")
                .setPositiveButton("Location Settings", (paramDialogInterface, paramInt) -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("Cancel", (paramDialogInterface, paramInt) -> {});
        dialog.show();
    }

    /**
     * Every key is read with getString, getInt or getBoolean, which throw JSONException when it is
     * missing, so one absent key makes the method return false; fields assigned before the failing
     * key keep their new values.
     */
    private boolean c_parse_json(String json_data)
    {
        try
        {
            JSONObject jObj = new JSONObject(json_data);

            JSONObject user_info_lookup = jObj.getJSONObject("user");
            holdOnToUserJSONObject(user_info_lookup);
            addressbookid = user_info_lookup.getString("id");
            userid = user_info_lookup.getString("u_id");
            teamid = user_info_lookup.getString("teamid");
            phone_number = user_info_lookup.getString("phone");
            password = user_info_lookup.getString("password");
            u_access = user_info_lookup.getInt("access");
            gpseid = user_info_lookup.getInt("gpseid");
            // Access level 1 is the only value treated as admin, which controls the admin menu
            // item.
            admin = user_info_lookup.getInt("access") == 1;

            a_schedule_day = user_info_lookup.getInt("a_schedule_day");

            // Stores the user id, the address book id and the password in the shared login
            // preferences for other screens to read.
            LoginAccess.getPreferencesManager(getApplicationContext())
                    .setUserID(userid)
                    .setUID(addressbookid)
                    .setPassword(password)
                    .apply();

            f_date = user_info_lookup.getString("f_date");
            f_date_server = user_info_lookup.getString("f_date_server");
            boolean b_appointments = jObj.getBoolean("b_appointments");
            b_checkin_enabled = user_info_lookup.getBoolean("gps_enabled");



            // A false b_appointments value is the case that carries a list: only then is
            // data.t_appointments read and the adapter replaced, while a true value returns false
            // so callers show the no-appointments message.
            if(!b_appointments)
            {
                JSONObject appt_list_lookup = jObj.getJSONObject("data");
                ArrayList<HashMap<String, String>> appointmentsList = parseAppointmentsNode(appt_list_lookup);


                ListAdapter adapter = getListAdapter(appointmentsList);
                lv.setAdapter(adapter);

                return true;
            } else {
                return false;
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private ListAdapter getListAdapter(ArrayList<HashMap<String, String>> appointmentsList)
    {
        // SimpleAdapter binds each key to the view id at the same position in the second array, so
        // the two arrays must stay aligned; getView then adjusts the bound row.
        return new SimpleAdapter(this, appointmentsList, R.layout.appointment_item, new String[]{"clientname", "subject", "start_time", "address", "eid", "oid", "hours", "checkin_time", "checkout_time", "avatar"}, new int[]{R.id.name, R.id.subject, R.id.start_time, R.id.address_client, R.id.eid, R.id.oid, R.id.hours, R.id.checkin_time, R.id.checkout_time, R.id.avatar})
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                final HashMap appointment = (HashMap) getItem(position);

                // The superclass binds the row text first, so the checks below can read the time
                // TextViews it has just filled.
                View v = super.getView(position, convertView, parent);
                String avatarServerDir = getServer();
                String avatarUrl = (String) appointment.get("avatar");
                // A missing or empty avatar URL falls back to the server's "/files/avatar.png";
                // each bind starts a new background download into this row's image view.
                if (TextUtils.isEmpty(avatarUrl)) {
                    avatarUrl = avatarServerDir + "/files/avatar.png";
                }
                ImageView avatarImageView = v.findViewById(R.id.avatarImage);
                new DownloadImageTask(avatarImageView).execute(avatarUrl);

                // The end time is hidden because parseAppointmentsNode already joined start and
                // end into start_time.
                View layout_end_time = v.findViewById(R.id.end_time);
                layout_end_time.setVisibility(View.GONE);
                View layout_time_dash = v.findViewById(R.id.time_dash);
                layout_time_dash.setVisibility(View.GONE);

                String mCheckInTime = (String) appointment.get("checkin_time");
                LinearLayout checkin_time_container = v.findViewById(R.id.checkin_time_container);
                TextView textViewCheckIn = v.findViewById(R.id.checkin_time);
                // A recycled row may come with its times hidden, so they are shown again first.
                textViewCheckIn.setVisibility(View.VISIBLE);
                checkin_time_container.setVisibility(View.VISIBLE);
                v.findViewById(R.id.container_layout_hide).setVisibility(View.VISIBLE);
                v.findViewById(R.id.container_layout_hide_bottom).setVisibility(View.VISIBLE);
                // Times are compared with the text "null", which is what getString returns for a
                // JSON null, so an appointment without a check-in hides that block.
                if ("null".equals(mCheckInTime)) {
                    textViewCheckIn.setVisibility(View.GONE);
                    checkin_time_container.setVisibility(View.GONE);
                }

                String mCheckOutTime = (String) appointment.get("checkout_time");
                LinearLayout checkout_time_container = v.findViewById(R.id.checkout_time_container);
                TextView textViewCheckOut = v.findViewById(R.id.checkout_time);
                textViewCheckOut.setVisibility(View.VISIBLE);
                checkout_time_container.setVisibility(View.VISIBLE);
                if ("null".equals(mCheckOutTime))
                {
                    textViewCheckOut.setVisibility(View.GONE);
                    checkout_time_container.setVisibility(View.GONE);
                }

                // Hides the upper container when either time is missing and the lower one only
                // when both are; with only a check-in present, the first test hides the upper
                // container and the second leaves the lower one shown.
                if ("null".equals(textViewCheckIn.getText().toString()) || "null".equals(textViewCheckOut.getText().toString()))
                {
                    LinearLayout container_layout_hide = v.findViewById(R.id.container_layout_hide);
                    container_layout_hide.setVisibility(View.GONE);
                }

                if ("null".equals(textViewCheckIn.getText().toString()) && "null".equals(textViewCheckOut.getText().toString()))
                {
                    LinearLayout container_layout_hide_bottom = v.findViewById(R.id.container_layout_hide_bottom);
                    container_layout_hide_bottom.setVisibility(View.GONE);
                }



                final String eid = (String) appointment.get("eid");
                final String oid = (String) appointment.get("oid");
                // eid must be numeric, since Integer.parseInt throws on any other text; the
                // comparison with gpseid turns the row that matches the current check-in into a
                // red check-out button.
                int gps_eid = Integer.parseInt(eid);

                Button btn = v.findViewById(R.id.btn_check_in);
                btn.setVisibility(View.VISIBLE);
                if (gps_eid == gpseid)
                {
                    btn.setText(R.string.check_out);
                    btn.setBackgroundResource(R.drawable.rounded_button_red);
                }
                else
                {
                    btn.setText(R.string.check_in);
                    btn.setBackgroundResource(R.drawable.rounded_button_blue);
                }

                btn.setOnClickListener(v1 -> {
                    // Location settings are checked again at tap time, because they can change
                    // after the row was drawn; when location is off, the alert is shown and
                    // gps_enabled is cleared.
                    if (GpsTrackingService.isLocationEnabled(getApplicationContext()))
                    {
                        gpsNotify(eid, oid);
                    }
                    else
                    {
                        showAlert();
                        gps_enabled = false;
                    }
                });

                // One listener serves both the view button and its surrounding layout, passing the
                // payload, the row's eid and oid, and the day shown.
                View.OnClickListener onViewClick = v2 -> {
                    Intent appointmentIntent = new Intent(AppointmentListActivity.this, AppointmentDetailActivity.class);
                    appointmentIntent.putExtra("JSON_DATA", c_json_data_appt_list);
                    appointmentIntent.putExtra("APPOINTMENT_ID", eid);
                    appointmentIntent.putExtra("oid", oid);
                    appointmentIntent.putExtra("f_date_eid", f_date);
                    startActivity(appointmentIntent);
                };

                Button btnView = v.findViewById(R.id.btn_view_appointment);
                btnView.setOnClickListener(onViewClick);

                LinearLayout btn_layout_view_appointment = v.findViewById(R.id.btn_layout_view_appointment);
                btn_layout_view_appointment.setOnClickListener(onViewClick);

                // Runs after all the visibility choices above, so it has the last word: on the
                // server's current day the button shows only if check-in is enabled for the user
                // and location is on, and on any other day all time blocks and the button are
                // hidden.
                if(f_date.equals(f_date_server))
                {
                    if(!b_checkin_enabled)
                    {
                        btn.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (!GpsTrackingService.isLocationEnabled(getApplicationContext()))
                        {
                            btn.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    textViewCheckIn.setVisibility(View.GONE);
                    checkin_time_container.setVisibility(View.GONE);

                    textViewCheckOut.setVisibility(View.GONE);
                    checkout_time_container.setVisibility(View.GONE);

                    LinearLayout container_layout_hide = v.findViewById(R.id.container_layout_hide);
                    container_layout_hide.setVisibility(View.GONE);

                    LinearLayout container_layout_hide_bottom = v.findViewById(R.id.container_layout_hide_bottom);
                    container_layout_hide_bottom.setVisibility(View.GONE);

                    btn.setVisibility(View.GONE);
                }

                return v;
            }
        };
    }

    private ArrayList<HashMap<String, String>> parseAppointmentsNode(JSONObject appt_list_lookup) throws JSONException
    {
        // Every key below is required, so one appointment missing a key throws and fails the whole
        // parse; an empty array gives an empty list and an empty screen without the
        // no-appointments message.
        JSONArray t_appointments = appt_list_lookup.getJSONArray("t_appointments");

        ArrayList<HashMap<String, String>> appointmentsList = new ArrayList<>();
        for (int i = 0; i < t_appointments.length(); i++)
        {
            JSONObject c = t_appointments.getJSONObject(i);

            String avatar = c.getString("avatar");
            String eid = c.getString("eid");
            String oid = c.getString("oid");
            String clientname = c.getString("clientname");
            String address = c.getString("address");
            String description = c.getString("description");
            String subject = c.getString("subject");
            String start_time = c.getString("f_start_time");
            String end_time = c.getString("f_end_time");
            // Keys stored here feed the adapter, which binds "hours" with its "Length: " prefix;
            // "description" is stored but is not among the adapter's bound keys.
            String hours = "Length: " + c.getString("f_hours");
            String checkin_time = c.getString("f_login_time");
            String checkout_time = c.getString("f_logout_time");

            // Start and end are joined into one string, for example "9:00" and "10:00" become
            // "9:00 - 10:00", which is why getView hides the separate end-time views.
            start_time = start_time + " - " + end_time;

            HashMap<String, String> appointment = new HashMap<>();

            appointment.put("avatar", avatar);
            appointment.put("clientname", clientname);
            appointment.put("subject", subject);
            appointment.put("address", address);
            appointment.put("description", description);
            appointment.put("start_time", start_time);
            appointment.put("eid", eid);
            appointment.put("oid", oid);
            appointment.put("hours", hours);
            appointment.put("checkin_time", checkin_time);
            appointment.put("checkout_time", checkout_time);

            appointmentsList.add(appointment);
        }
        return appointmentsList;
    }

    /**
     * Checking in goes straight to c_gps_login_task; checking out first looks for a later
     * appointment whose client could be notified.
     */
    private void gpsNotify(String eid, String oid)
    {
        Boolean direct_login = false;
        int gps_eid = Integer.parseInt(eid);
        if (gps_eid == gpseid)
        {
            // Checking out with appointments still ahead: offer to notify a client first.
            int itemcount = 0;
            int gpseid_count = 0;
            String c_phonenumber = "";
            try
            {
                JSONObject jObj = new JSONObject(c_json_data_appt_list);

                JSONObject appt_list_lookup= jObj.getJSONObject("data");

                JSONArray t_appointments = appt_list_lookup.getJSONArray("t_appointments");

                for (int i = 0; i < t_appointments.length(); i++)
                {
                    itemcount++;
                    JSONObject c = t_appointments.getJSONObject(i);
                    String eid_temp = c.getString("eid");
                    if (gpseid_count > 0 && itemcount == gpseid_count + 1)
                    {
                        c_phonenumber = c.getString("c_phonenumber");
                    }
                    int gps_eid_temp = Integer.parseInt(eid_temp);
                    // If no entry matches, gpseid_count stays 0, so any non-empty list leads to
                    // smsNotify with an empty number; if the match is the last entry, the counts
                    // are equal and the check-out runs directly.
                    if (gps_eid_temp == gpseid)
                    {
                        gpseid_count = itemcount;
                    }
                }
            }
            catch (JSONException e)
            {
                // A JSON error leaves the counts as far as the loop got, and the decision below
                // still uses them.
                e.printStackTrace();
            }

            if (itemcount > gpseid_count)
            {
                smsNotify(eid,  oid, c_phonenumber);
            }
            else
            {
                direct_login = true;
            }
        }
        else
        {
            direct_login = true;
        }

        if (direct_login) {
            showProgress(true);
            mAuthTask = new c_gps_login_task(eid, oid);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * Yes sends the edited number through f_notify_prep, which checks out after the notification
     * succeeds; No checks out at once. Dismissing the cancelable dialog any other way runs
     * neither.
     */
    private void smsNotify(String eid, String oid, String c_phonenumber)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Arrival Notification"); // Set Alert dialog title here
        builder.setMessage("Do you wish to send a notification to the next client that you are on your way for the appointment?"); // Message here

        // Set an EditText view to get user input
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent because the dialog supplies the container through setView; the
        // field is prefilled with the next client's number, which the user may change.
        View v = inflater.inflate(R.layout.invoice_phone_layout, null);
        final EditText input = v.findViewById(R.id.input_invoice_phone);
        builder.setCancelable(true);
        input.setText(c_phonenumber);
        builder.setView(v);
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            f_notify_prep(input.getText().toString(), eid, oid);
        });
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            dialog.cancel();
            showProgress(true);
            mAuthTask = new c_gps_login_task(eid, oid);
            mAuthTask.execute((Void) null);
        });
        builder.show();
    }

    /**
     * The progress view stays up through the notify, check-out and refresh chain until a callback
     * or onCancelled hides it.
     */
    public void f_notify_prep(String f_data, String eid, String oid)
    {
        showProgress(true);

        iNotifyTask = new f_notify_sending_task(eid, oid, f_data);
        iNotifyTask.execute((Void) null);
    }

    private void showProgress(final boolean show)
    {
        // The list is hidden first, and its final visibility is decided at the end of the method
        // only by whether the no-appointments text is visible, not by show.
        mListview.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // Fades the progress view over the platform's short animation time, and the end
            // listener sets its final visibility again once the fade completes.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        }
        else
        {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (f_no_appointments_text.getVisibility() == View.VISIBLE)
        {
            mListview.setVisibility(View.INVISIBLE);
        }
        else
        {
            mListview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Captures the coordinates and the check-in or check-out choice when the task is built, so a
     * location that arrives afterwards is not sent.
     */
    public class c_gps_login_task extends AsyncTask<Void, Void, Boolean> {

        private final String f_server;
        private final String s_latitude;
        private final String s_longitude;
        private final String c_eid;
        private final String c_oid;
        private final String f_function;

        c_gps_login_task(String c_eid, String c_oid)
        {
            if (!gps_enabled) {
                s_latitude = "";
                s_longitude = "";
            } else {
                s_latitude = Double.toString(c_latitude);
                s_longitude = Double.toString(c_longitude);
            }
            this.c_eid = c_eid;
            this.c_oid = c_oid;
            // The same eid test as in getView and gpsNotify: a row matching gpseid calls the
            // logout function, and any other row calls the login function.
            if (Integer.parseInt(c_eid) == gpseid) {
                f_function = "php_ios_gps_logout";
            } else {
                f_function = "php_ios_gps_login";
            }
            Context mContext = getApplicationContext();
            SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences("SolletraPreferences", Context.MODE_PRIVATE);
            // Reads the server base from the "mServer" preference; the refresh task reads the same
            // key, while the notify task uses getServer().
            f_server = sharedPreferences.getString("mServer", null);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Ion sends the request on its own threads and calls the callback later, so
            // doInBackground returns true at once and the callback handles the server reply.
            Ion.with(getApplicationContext())
                    .load(f_server + "/ios.gps.php")
                    .setBodyParameter("function", f_function)
                    .setBodyParameter("load", "true")
                    .setBodyParameter("uid", addressbookid)
                    .setBodyParameter("u_email", getEmail())
                    .setBodyParameter("password", password)
                    .setBodyParameter("tid", teamid)
                    .setBodyParameter("oid", c_oid)
                    .setBodyParameter("eid", c_eid)
                    .setBodyParameter("long", s_longitude)
                    .setBodyParameter("lat", s_latitude)
                    .asString()
                    .setCallback((e, result) -> {
                        try
                        {

                            // A null result, as on any network failure, is turned into a
                            // JSONException so it shares the catch branch with malformed replies.
                            if (result == null) {
                                throw new JSONException("Error: No internet connection.");
                            }
                            JSONObject iresult = new JSONObject(result);
                            boolean error = iresult.getBoolean("error");
                            if(!error)
                            {
                                JSONObject jObj = new JSONObject(c_json_data_appt_list);
                                JSONObject user_info_lookup = jObj.getJSONObject("user");

                                // Writes the new check-in state into the cached payload, "0" after
                                // a check-out and the row's eid after a check-in; the refresh
                                // started below replaces the cache with the server's copy and
                                // re-reads gpseid from it.
                                if (Integer.parseInt(c_eid) == gpseid) {
                                    user_info_lookup.put("gpseid", "0");
                                } else {
                                    user_info_lookup.put("gpseid", c_eid);
                                }

                                c_json_data_appt_list = jObj.toString();
                                mAuthTask = null;
                                showProgress(false);
                                mRefreshTask = new c_refresh_data_task(false);
                                mRefreshTask.execute((Void)null);
                            }
                            else
                            {
                                mAuthTask = null;
                                showProgress(false);
                                Toast.makeText(getApplicationContext(), "There was a error checking you in for your appointment. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException authExcep) {
                            mAuthTask = null;
                            showProgress(false);
                            Toast.makeText(getApplicationContext(), "There was a error checking you in for your appointment. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    });
            return true;
        }

        /**
         * Nothing to do here because the reply is handled in the Ion callback.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {
            // Clears the reference and hides the progress view if the task is cancelled before its
            // request is sent.
            mAuthTask = null;
            showProgress(false);
        }
    }

    /**
     * Posts the shown day to the refresh function and rebuilds the list from the reply;
     * f_show_update_message only controls the "Data updated." toast, and every caller in this file
     * passes false.
     */
    public class c_refresh_data_task extends AsyncTask<Void, Void, Boolean> {

        private final String f_server;
        private final Boolean f_show_update_message;
        private final String f_function = "php_ios_refresh";

        c_refresh_data_task(Boolean f_show_update_message_val)
        {
            Context mContext = getApplicationContext();
            SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences("SolletraPreferences", Context.MODE_PRIVATE);
            f_server = sharedPreferences.getString("mServer", null);
            f_show_update_message = f_show_update_message_val;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // f_date is sent so the server returns that day's list, which is how setDate moves the
            // screen to another day.
            Ion.with(getApplicationContext())
                    .load(f_server + "/ios.team.php")
                    .setBodyParameter("function", f_function)
                    .setBodyParameter("load", "true")
                    .setBodyParameter("uid", addressbookid)
                    .setBodyParameter("u_email", getEmail())
                    .setBodyParameter("password", password)
                    .setBodyParameter("f_date", f_date)
                    .asString()
                    .setCallback((e, result) -> {
                        try
                        {
                            if (result == null) {
                                throw new JSONException("Error: No internet connection.");
                            }
                            JSONObject iresult = new JSONObject(result);
                            boolean error = iresult.getBoolean("error");
                            if(!error)
                            {
                                // A good reply replaces the cached payload and is saved under the
                                // same preference key onCreate reads, so a later start without an
                                // intent extra shows this data.
                                c_json_data_appt_list = result;
                                Context mContext = getApplicationContext();
                                SharedPreferences sharedPreferences =
                                        mContext.getSharedPreferences("SolletraPreferences", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("data_json_of_login_or_team", result);
                                editor.apply();

                                // Re-parsing also updates f_date, gpseid and the other user
                                // fields, so the title is set only after it.
                                boolean success = c_parse_json(result);
                                customTitle.setText(f_date);
                                mRefreshTask = null;
                                swipeContainer.setRefreshing(false);
                                if(f_show_update_message) {
                                    Toast.makeText(getApplicationContext(), "Data updated.", Toast.LENGTH_LONG).show();
                                }
                                // Visibility of the text is set before showProgress, because
                                // showProgress reads it to decide whether to show the list.
                                if(success) {
                                    f_no_appointments_text.setVisibility(View.INVISIBLE);
                                    lv.setVisibility(View.VISIBLE);
                                } else {
                                    String no_appt_msg = "You have no appointments assigned for: " + f_date + "\n\nPlease check back later.";
                                    f_no_appointments_text.setText(no_appt_msg);
                                    f_no_appointments_text.setVisibility(View.VISIBLE);
                                    lv.setVisibility(View.INVISIBLE);
                                }
                                showProgress(false);
                            }
                            else
                            {
                                // On a server error or a failed parse, the current list and cache
                                // are kept and only the progress and swipe indicators are cleared.
                                mRefreshTask = null;
                                showProgress(false);
                                swipeContainer.setRefreshing(false);
                                Toast.makeText(getApplicationContext(), "There was a error refreshing the data. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException authExcep) {
                            mRefreshTask = null;
                            showProgress(false);
                            swipeContainer.setRefreshing(false);
                            Toast.makeText(getApplicationContext(), "There was a error refreshing the data. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    });
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs as soon as doInBackground returns, before the Ion callback, which clears the
            // swipe indicator again when the reply arrives.
            swipeContainer.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            mRefreshTask = null;
            showProgress(false);
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Sends the arrival notification for the row being checked out and, on success, starts
     * c_gps_login_task for the same eid and oid, which then checks out because that eid matches
     * gpseid.
     */
    public class f_notify_sending_task extends AsyncTask<Void, Void, Boolean> {

        private final String f_server;
        private final String c_eid;
        private final String c_oid;
        private final String f_data;
        private final Boolean finished;

        f_notify_sending_task(String c_eid, String c_oid, String f_data) {
            this.c_eid = c_eid;
            this.c_oid = c_oid;
            this.f_data = f_data;
            finished = false;
            // Uses getServer() for the base URL and the base class getters for the credentials,
            // not the fields parsed in c_parse_json.
            f_server = getServer();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Parameters go as multipart form fields; "finished" is set false in the constructor
            // and is never changed, so it is sent as "false".
            Ion.with(getApplicationContext())
                    .load(f_server + "/ios.sms.php")
                    .setMultipartParameter("function", "php_ios_sms_notification")
                    .setMultipartParameter("load", "true")
                    .setMultipartParameter("oid", c_oid)
                    .setMultipartParameter("eid", c_eid)
                    .setMultipartParameter("uid", getUID())
                    .setMultipartParameter("u_email", getEmail())
                    .setMultipartParameter("password", getPassword())
                    .setMultipartParameter("f_data", f_data)
                    .setMultipartParameter("android", "true")
                    .setMultipartParameter("finished", String.valueOf(finished))
                    .asString()
                    .setCallback((e, result) -> {
                        try
                        {
                            // Starts as true and is replaced by the reply's "error" value; a
                            // missing reply or missing key ends in the catch branch instead.
                            Boolean error = true;
                            if (result == null) {
                                throw new JSONException("Error: No internet connection.");
                            }
                            JSONObject iresult = new JSONObject(result);
                            error = iresult.getBoolean("error");
                            if(!error)
                            {
                                // The progress view is left showing because the check-out task and
                                // the refresh it starts take over from here and hide it when they
                                // finish.
                                iNotifyTask = null;
                                mAuthTask = new c_gps_login_task(c_eid, c_oid);
                                mAuthTask.execute((Void) null);
                            }
                            else
                            {
                                iNotifyTask = null;
                                showProgress(false);
                                Toast.makeText(getApplicationContext(), "There was a problem sending the notification. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException authExcep) {
                            // Network failures and unreadable replies both land here with a
                            // message about the connection, and the check-out is not attempted.
                            iNotifyTask = null;
                            showProgress(false);
                            Toast.makeText(getApplicationContext(), "There was a error sending the notification. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                        }
                    });
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {
            iNotifyTask = null;
            showProgress(false);
        }
    }

    /**
     * Nothing is done on suspension; the client's own reconnection and the next onStart handle
     * recovery.
     */
    @Override
    public void onConnectionSuspended(int cause)
    {

    }

    /**
     * Downloads one image on a background thread and sets it on the given view when done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage)
        {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls)
        {
            String url = urls[0];
            Bitmap bitmap = null;
            try {
                // Any failure in opening, reading or decoding is caught and returns null, and the
                // stream is closed only when decoding completes without an exception.
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result)
        {
            // A null result clears the view's image, so a failed download leaves the avatar blank.
            bmImage.setImageBitmap(result);
        }
    }
}
