/*
 * Runs the sign-in screen: on creation it restores any cached login response and typed email, asks
 * Firebase for an instance ID token, and then either logs in automatically or shows the form. Both
 * the automatic path and the form go through userLoginBegin to userLogin. userLogin posts the
 * credentials and token to the server's login script with Ion, or reuses the cached response when
 * offline. processLoginResults parses the reply through a JSON builder task, and parseLoginJSON
 * stores the user fields and opens the admin or appointment screen. The pending request is kept in
 * loginTask, which is set back to null when its result is handled.
 */
package com.solletra.solletra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.AndroidException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.solletra.solletra.admin.AdminActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SolletraActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Callback that logout invokes last, after the confirmed log-out has cleared the stored login,
     * stopped GPS tracking and started a fresh login screen.
     */
    public interface OnLogoutListener {
        void logout();
    }

    private void toast(String message) {
        toast(message,Toast.LENGTH_LONG);
    }

    private void toast(String message, int duration) {
        Context context = getApplicationContext();

        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
    }

    /**
     * The same four keys are used for the instance bundle and the persistable bundle, so either
     * one can restore the fields.
     */
    private static final String LAST_GOOD_BEGIN_DATA_KEY = "LAST_GOOD_BEGIN_DATA";
    private String login_begin_result_json_string;
    private static final String LAST_GOOD_DATA_KEY = "LAST_GOOD_DATA";
    /**
     * Raw body of the last login response. userLogin reuses it when the device is offline, and
     * parseLoginJSON passes it to the next screen as JSON_DATA and copies it into
     * SolletraPreferences.
     */
    private String login_result_json_string;
    private static final String LAST_USERNAME_KEY = "LAST_USERNAME";
    /**
     * Email restored from a saved bundle; setupLoginForm writes it into the email field, or an
     * empty string when it is null or empty.
     */
    private String saved_email;
    private static final String LAST_COMPANY_KEY = "LAST_COMPANY";
    /**
     * Overwritten with the server URL on each login attempt, so a restored value only lasts until
     * the next attempt.
     */
    private String saved_company;

    /**
     * Android calls this variant for activities that persist across reboots. The values from
     * savedInstanceState are restored first. If persistentState is present, it then replaces all
     * four fields, and any key it lacks sets that field to null even when savedInstanceState had a
     * value for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.d(TAG, "onCreate: persistable");
        super.onCreate(savedInstanceState, persistentState);
        if (savedInstanceState != null){
            login_begin_result_json_string = savedInstanceState.containsKey(LAST_GOOD_BEGIN_DATA_KEY) ?
                    savedInstanceState.getString(LAST_GOOD_BEGIN_DATA_KEY) : null;
            login_result_json_string = savedInstanceState.containsKey(LAST_GOOD_DATA_KEY) ?
                    savedInstanceState.getString(LAST_GOOD_DATA_KEY) : null;
            saved_email = savedInstanceState.containsKey(LAST_USERNAME_KEY) ?
                    savedInstanceState.getString(LAST_USERNAME_KEY) : null;
            saved_company = savedInstanceState.containsKey(LAST_COMPANY_KEY) ?
                    savedInstanceState.getString(LAST_COMPANY_KEY) : null;
        }
        if (persistentState != null){
            login_begin_result_json_string = persistentState.containsKey(LAST_GOOD_BEGIN_DATA_KEY) ?
                    persistentState.getString(LAST_GOOD_BEGIN_DATA_KEY) : null;
            login_result_json_string = persistentState.containsKey(LAST_GOOD_DATA_KEY) ?
                    persistentState.getString(LAST_GOOD_DATA_KEY) : null;
            saved_email = persistentState.containsKey(LAST_USERNAME_KEY) ?
                    persistentState.getString(LAST_USERNAME_KEY) : null;
            saved_company = persistentState.containsKey(LAST_COMPANY_KEY) ?
                    persistentState.getString(LAST_COMPANY_KEY) : null;
        }

        // The layout must be set before findViewById, or mLoginFormView would be null when
        // showProgress clones and animates it.
        setContentView(R.layout.activity_login);

        mLoginFormView = findViewById(R.id.app_splash_layout);

        // Starts the asynchronous token fetch; its completion, not onCreate, decides between
        // auto-login and the form.
        deviceToken();
    }

    private void finishOnCrashFromPersistableCreate(Thread thread, Throwable throwable) {
        finish();
    }

    /**
     * Normal entry point: restores the cached response and email from a recreated instance, then
     * loads the layout and starts the token request. On a first launch savedInstanceState is null
     * and all four fields stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null){
            login_begin_result_json_string = savedInstanceState.containsKey(LAST_GOOD_BEGIN_DATA_KEY) ?
                    savedInstanceState.getString(LAST_GOOD_BEGIN_DATA_KEY) : null;
            login_result_json_string = savedInstanceState.containsKey(LAST_GOOD_DATA_KEY) ?
                    savedInstanceState.getString(LAST_GOOD_DATA_KEY) : null;
            saved_email = savedInstanceState.containsKey(LAST_USERNAME_KEY) ?
                    savedInstanceState.getString(LAST_USERNAME_KEY) : null;
            saved_company = savedInstanceState.containsKey(LAST_COMPANY_KEY) ?
                    savedInstanceState.getString(LAST_COMPANY_KEY) : null;
        }

        setContentView(R.layout.activity_login);

        mLoginFormView = findViewById(R.id.app_splash_layout);

        deviceToken();
    }

    private void finishOnCrashFromCreate(Thread thread, Throwable throwable) {
        finish();
    }


    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Saves the cached response and whatever is currently typed in the form. Before setupLoginForm
     * has run, the view fields are null, so null is stored for the email.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        Log.d(TAG, "onSaveInstanceState: ");
        savedInstanceState.putString(LAST_GOOD_BEGIN_DATA_KEY, login_begin_result_json_string);
        savedInstanceState.putString(LAST_GOOD_DATA_KEY, login_result_json_string);
        savedInstanceState.putString(LAST_USERNAME_KEY, mEmailView != null ? mEmailView.getText().toString() : null);
        savedInstanceState.putString(LAST_COMPANY_KEY, mCompanyView  != null ? mCompanyView.getText().toString() : null);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * Writes the same four values into both bundles so that either onCreate variant can restore
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        Log.d(TAG, "onSaveInstanceState: persistant state");
        savedInstanceState.putString(LAST_GOOD_BEGIN_DATA_KEY, login_begin_result_json_string);
        savedInstanceState.putString(LAST_GOOD_DATA_KEY, login_result_json_string);
        savedInstanceState.putString(LAST_USERNAME_KEY, mEmailView != null ? mEmailView.getText().toString() : null);
        savedInstanceState.putString(LAST_COMPANY_KEY, mCompanyView  != null ? mCompanyView.getText().toString() : null);
        outPersistentState.putString(LAST_GOOD_BEGIN_DATA_KEY, login_begin_result_json_string);
        outPersistentState.putString(LAST_GOOD_DATA_KEY, login_result_json_string);
        outPersistentState.putString(LAST_USERNAME_KEY, mEmailView != null ? mEmailView.getText().toString() : null);
        outPersistentState.putString(LAST_COMPANY_KEY, mCompanyView  != null ? mCompanyView.getText().toString() : null);
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

    /*
        Device Token
    */
    private String aToken = "";

    /**
     * Fetches the Firebase instance ID asynchronously. Both branches continue with autoLogin: on
     * failure aToken keeps its empty value, and on success it holds the token as formatted by
     * msg_token_fmt.
     */
    private void deviceToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        autoLogin();
                        return;

                    } else {
                        // Get new Instance ID token
                        InstanceIdResult instanceIdResult = task.getResult();
                        String token = instanceIdResult.getToken();

                        // aToken is the formatted string, not the raw token, and this formatted
                        // string is what the login request sends as a_token.
                        aToken = getString(R.string.msg_token_fmt, token);
                        autoLogin();
                    }
                });
    }
    /*
    /////////////////////////////////////////
        Device Token End
    /////////////////////////////////////////
     */
    private void autoLogin() {
        // getEmail and getPassword come from SolletraActivity. When either value is empty, no
        // request is sent.
        String email = getEmail();
        String password = getPassword();


        // Log in automatically only if stored credentials exist.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            // showProgress(false) applies the form layout and, on its first call, wires up the
            // form views.
            showProgress(false);
        }else {
            userLoginBegin(email,password,aToken);
            saved_company = "https://app" + getString(R.string.m_url_name);
        }
    }

    private String testServerAddress() {
        String serverList = "";
        String[] servers = serverList.substring(1,serverList.length()-1).split(",");

        return "https://app.scheduler.example";
    }

    // UI references.
    private TextInputEditText mCompanyView;
    private TextInputEditText mEmailView;
    private TextInputEditText mPasswordView;
    /**

     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid password, missing email), the
     * error is presented and no actual login attempt is made.
     * If a login task is already pending, it is cancelled instead.
     */
    private Future<String> loginTask = null;
    private void attemptLogin() {
        // While a request is pending, a press cancels it and returns without starting another one.
        // The next press can only start a login after loginTask has been set back to null.
        if (loginTask != null) {
            loginTask.cancel(true);
            return;
        }
        String email = mEmailView.getText().toString();
        String password;

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        password = mPasswordView.getText().toString();

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            mPasswordView.requestFocus();
            return;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
            return;
        }

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        showProgress(true);
        // The spinner layout is applied before the request starts. The result callbacks call
        // showProgress(false) to bring the form back.
        userLoginBegin(email,password,aToken);
    }

    /**
     * Shows a cancellable confirmation dialog. Confirming clears the stored login, stops
     * GpsTrackingService, starts LoginActivity as a new task with the old task cleared, and then
     * calls the listener. The dialog needs a context that can show windows. The service and
     * activity calls use the application context, which is why FLAG_ACTIVITY_NEW_TASK is required
     * there.
     */
    public static void logout(Context context, final OnLogoutListener listener){
        final Context mContext = context.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle("Log out");
        builder.setMessage("Are you sure you want to log out?");
        builder.setPositiveButton("Log out",
                (dialog, which) -> {
                    clearAutoLoginData(mContext);

                    mContext.stopService(new Intent(mContext, GpsTrackingService.class));

                    Intent intent = new Intent(mContext, LoginActivity.class);
                    // set the new task and clear flags
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("EXIT", true);
                    mContext.startActivity(intent);

                    listener.logout();

                });

        builder.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requires at least three characters; for example, "abc" passes and "ab" fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 2;
    }

    /**
     * UI references.
     */
    private Button mLoginButton;
    /**
     * progressLayout keeps the constraints exactly as the layout was inflated. formLayout is a
     * copy that caps the logo height, shows input_fields and hides login_progress.
     */
    private final ConstraintSet progressLayout = new ConstraintSet();
    private final ConstraintSet formLayout = new ConstraintSet();
    /**
     * Root of the splash layout. Both constraint sets are cloned from it and applied back to it.
     */
    private ConstraintLayout mLoginFormView;

    /**
     * Guarded by mLoginButton being null, so the listeners are attached once even though every
     * showProgress(false) call comes through here.
     */
    private void setupLoginForm(){

        // Set up the login form.
        if (mLoginButton == null) {
            mEmailView = findViewById(R.id.email);
            mPasswordView = findViewById(R.id.password);
            mLoginButton = findViewById(R.id.login_button);
            mLoginButton.setOnClickListener(view -> attemptLogin());
            //Save Data
            mEmailView.setText(TextUtils.isEmpty(saved_email) ? "" : saved_email);
            // Both the keyboard's Done action and a plain Enter key (IME_NULL) submit the form,
            // and the event is marked as handled.
            mPasswordView.setOnEditorActionListener((textView, id, keyEvent) -> {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            });

        }
    }
    private boolean layoutsInitialized = false;
    /**
     * The clone must happen before any applyTo changes the layout. That way the first call
     * captures the inflated state, and the layoutsInitialized flag keeps later calls from cloning
     * an already modified layout.
     */
    private void setupLayouts() {
        if (!layoutsInitialized) {
            progressLayout.clone(mLoginFormView);
            formLayout.clone(mLoginFormView);
            // Converts 150dp to pixels for the logo cap; on a screen with density 2.0, for
            // example, this gives 300 pixels.
            int layout_max_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
            formLayout.constrainMaxHeight(R.id.image_logo, layout_max_height);

            formLayout.setVisibility(R.id.input_fields, View.VISIBLE);
            formLayout.setVisibility(R.id.login_progress, View.GONE);

            layoutsInitialized = true;
        }
    }

    /**
     * Starts a delayed transition first, so that the change made by applyTo is animated instead of
     * jumping.
     */
    private void showProgress(final boolean show) {
        Log.d(TAG, "showProgress: ");
        setupLayouts();
        TransitionManager.beginDelayedTransition(mLoginFormView);
        if (show) {
            progressLayout.applyTo(mLoginFormView);
        }else {

            formLayout.applyTo(mLoginFormView);
            setupLoginForm();
        }
        Log.d(TAG, "showProgress: done");
    }

    // handle button activities
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Ids 1 and 2 are the ones added in onCreateOptionsMenu, and both open the same web page
        // in a browser.
        switch (id) {

            case 1://new account
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://scheduler.example/login"));
                startActivity(intent);
                break;
            case 2://manage account
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://scheduler.example/login"));
                startActivity(i);
                break;
            default:

                break;
        }
        // Returns true for every item, including unknown ids, so each selection is reported as
        // handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Items are added in code with fixed ids 1 and 2, each in its own group, with order 0.
        menu.add(0, 1, 0, R.string.login_new_account);
        menu.add(1, 2, 0, R.string.login_manage_account);

        return true;
    }


    /**
     * Stores the server, email and password through LoginAccess so that a later launch can log in
     * automatically.
     */
    public static void updateAutoLoginData(Context context, String email, String password, String server){
        LoginAccess.getPreferencesManager(context.getApplicationContext())
                .setServer(server)
                .setEmail(email)
                .setPassword(password)
                .apply();
    }

    public static void clearAutoLoginData(Context context) {
        LoginAccess.getPreferencesManager(context.getApplicationContext()).clear();

    }

    /**

     * Starts the login against the app server, using the stored device token.
     */
    public void userLoginBegin(String email, String password, String token) {
        Log.d(TAG, String.format("userLogin: %s", email));
        userLogin(email, password, saved_company = "https://app" + getString(R.string.m_url_name), aToken);

    }
    /**
     * When the device is online, this posts the credentials, token and fixed app version and type
     * as form fields to the server's ios.login.php and keeps the future in loginTask. When
     * offline, it falls back to a response cached earlier in this activity. Without a cached
     * response, it shows a toast and brings back the form.
     */
    public void userLogin(String email, String password, String server, String token) {
        Log.d(TAG, String.format("userLogin: %s %s", email, server));
        try {
            if (UtilFunc.isOnline(this)) {
                loginTask =
                        Ion.with(this)
                                .load(server + "/ios.login.php")
                                .setBodyParameter("function", "php_ios_login")
                                .setBodyParameter("load", "true")
                                .setBodyParameter("username", email)
                                .setBodyParameter("password", password)
                                .setBodyParameter("a_token", token)
                                .setBodyParameter("solletra_app_version", "6.1")
                                .setBodyParameter("solletra_app_type", "android")
                                .asString();
                Log.d(TAG, String.format("userLogin: ready"));

                loginTask.setCallback((e, result) -> {
                    // callback
                    Log.d(TAG, "JSONObjectBuilderCallback");

                    // A null result means the request produced no body. loginTask is cleared so
                    // that the next press can start a new attempt.
                    if (result == null) {
                        loginTask = null;
                        toast("Error: Login failed. Check Internet connection.");
                        showProgress(false);
                    } else {
                        //////cache
                        login_result_json_string = result;
                        processLoginResults(result);
                        // The credentials are stored whenever a body arrives. parseLoginJSON
                        // clears them if the server reports an error or a required field is
                        // missing.
                        updateAutoLoginData(getApplicationContext(), email, password, server);
                    }

                });
            }else if (!TextUtils.isEmpty(login_result_json_string)){
                processLoginResults(login_result_json_string);
            }else {
                toast("No Internet connection. Please check network.");
                showProgress(false);
            }
        }catch (AndroidException e){
            toast("App unable to verify Internet connection. Please notify developer.");
        }
    }

    /**
     * An empty body resets loginTask and shows the form without parsing. Otherwise the JSON
     * builder task runs its callback with either an exception or the parsed object.
     */
    private void processLoginResults(String result){
        // Return if the result being submitted to the JSONObjectBuilder is empty
        if (TextUtils.isEmpty(result)) {
            loginTask = null;
            showProgress(false);
            return;
        }

        new UtilFunc.JSONObjectBuilderTask().setCallback((e, json) -> {
            // If the login result cannot be parsed for some reason
            if (e != null) {
                loginTask = null;
                toast("Error: Login failed. Check Internet connection.");
                showProgress(false);
                e.printStackTrace();
                return;
            }

            loginTask = null;
            // The form is shown before parsing, so a login the server rejects leaves the user on
            // the form with the password error set.
            showProgress(false);

            parseLoginJSON(json);

            Log.d(TAG, "JSONObjectBuilderCallback done");
        }).execute(result);
    }

        /**
         * When the error flag is false, every listed user field is required; a missing one throws
         * JSONException and ends in the catch block. Otherwise the fields are saved through
         * LoginAccess, the raw response is written to SolletraPreferences, and either
         * AdminActivity or AppointmentListActivity is started with the response as JSON_DATA.
         * Finally this screen finishes.
         */
        public void parseLoginJSON(JSONObject login_json){

        try{
            if(!login_json.getBoolean("error")) {
                JSONObject user = login_json.getJSONObject("user");
                holdOnToUserJSONObject(user);
                Context context = getApplicationContext();
                int access = user.getInt("access");
                int a_schedule_day = user.getInt("a_schedule_day");

                // Only an access value of exactly 1 opens the admin screen; any other value, such
                // as 2, opens the appointment list.
                boolean f_admin = access == 1;

                String user_id = user.getString("id");
                String u_id = user.getString("u_id"); //booking admin id
                String datetime = user.getString("f_date");
                String marketing_enabled = user.getString("marketing_enabled");
                String sms_enabled = user.getString("sms_enabled");
                String gps_enabled = user.getString("gps_enabled");
                String manager_logbook = user.getString("manager_logbook");

                //Save login DATA
                LoginAccess.getPreferencesManager(context)
                        .setUserID(u_id)
                        .setAccessLevel(String.valueOf(access))
                        .setAScheduleDay(String.valueOf(a_schedule_day))
                        .setMarketing(marketing_enabled)
                        .setSMSEnabled(sms_enabled)
                        .setGPSEnabled(gps_enabled)
                        .setManagerLogbook(manager_logbook)
                        .setFDate(datetime)
                        .setUID(user_id)
                        .apply();

                SharedPreferences preferences = context.getSharedPreferences("SolletraPreferences",
                        Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = preferences.edit();
                // Stores the cached raw string, not the parsed object. On the offline path both
                // come from the same cached string.
                editor.putString("data_json_of_login_or_team",login_result_json_string);
                editor.apply();

                if (f_admin) {
                    Intent admin_intent = new Intent(getApplicationContext(), AdminActivity.class);

                    admin_intent.putExtra("JSON_DATA", login_result_json_string);
                    startActivity(admin_intent);
                }else {
                    Intent intent = new Intent(getApplicationContext(), AppointmentListActivity.class);
                    intent.putExtra("JSON_DATA", login_result_json_string);
                    startActivity(intent);
                }

                finish();

            }else {
                // Rejected credentials are cleared so that the next launch does not try them again
                // automatically.
                clearAutoLoginData(getApplicationContext());
                toast(getString(R.string.error_incorrect_password));
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            }
        }catch (JSONException e){
            clearAutoLoginData(getApplicationContext());
            toast("Error logging in. Try again or contact Scheduler.");
            mPasswordView.setError("Error logging in. Please try again.");
            mPasswordView.requestFocus();

        }

    }

    /**
     * Starts userLogin against the server built from m_url_name, using the current aToken.
     */
    public void parseLoginBeginJSON(JSONObject json_data, final String email, final String password){
        userLogin(email, password, saved_company = "https://app" + getString(R.string.m_url_name), aToken);

    }

    private void processLoginBeginResults(String result, final String email, final String password){

    }
}
