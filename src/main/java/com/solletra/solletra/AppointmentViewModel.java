package com.solletra.solletra;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.koushikdutta.ion.Ion;

import java.util.Date;

import org.json.JSONObject;

/**
 * Keeps an admin calendar response for one selected date and exposes loading, data and error state
 * as LiveData for a screen to observe. Server address and login details are read once from
 * LoginAccess when the model is built and are not re-read later. Callers pick a date with setDate,
 * then call refresh, which posts a form to the server's calendar script and publishes the parsed
 * JSON reply. An empty error string means no error, and data is only replaced by a successful
 * reply.
 */
public class AppointmentViewModel extends AndroidViewModel {
    static private final String TAG = AppointmentViewModel.class.getSimpleName();

    private Application mApp;
    private MutableLiveData<Boolean> mLoading;
    private MutableLiveData<JSONObject> mData;
    private MutableLiveData<String> mError;
    private String server;
    private String uid;
    private String password;
    private String email;
    private Date f_date;
    private Integer a_schedule_day;

    public AppointmentViewModel(Application app) {
        super(app);
        mApp = app;
        LoginAccess credentials = LoginAccess.getPreferencesManager(app.getApplicationContext());
        server = credentials.getServer("");
        uid = credentials.getUID("-1");
        password = credentials.getPassword("");
        email = credentials.getEmail("");
        a_schedule_day = Integer.valueOf(credentials.getAScheduleDay("0"));
        mData = new MutableLiveData<>();
        mError = new MutableLiveData<>();
        mLoading = new MutableLiveData<>();
        f_date = new Date();
        // Starts as false so an observer sees the idle state before the first refresh.
        mLoading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public LiveData<JSONObject> getData() {
        return mData;
    }

    public LiveData<String> getError() {
        return mError;
    }

    public void setDate(long timeInMillis) {
        f_date = new Date(timeInMillis);
    }

    public Date getDate() {
        return f_date;
    }

    public void refresh() {
        // A negative UID, including the default -1 used when none is stored, skips the request
        // with no state change.
        if (Integer.parseInt(uid) < 0) return;
        mLoading.setValue(true);
        // Clears any earlier message so observers do not show a stale error during the new
        // request.
        mError.setValue("");
        Log.d(TAG, "refresh: make request");
        // For a stored server value S this gives "S/ios.calendar.php"; a missing server yields
        // "/ios.calendar.php".
        String url = String.format("%s/%s", server, "ios.calendar.php");
        Ion.with(mApp.getApplicationContext())
                .load(url)
                .setLogging(TAG, Log.VERBOSE)
                .setBodyParameter(API.PARAM_FUNCTION, "php_ios_admin_calendar")
                .setBodyParameter(API.PARAM_LOAD, API.TRUE)
                .setBodyParameter(API.PARAM_UID, uid)
                .setBodyParameter(API.PARAM_EMAIL, email)
                .setBodyParameter(API.PARAM_PASSWORD, password)
                .setBodyParameter("f_date", f_date.toString())
                .asString()
                .done((e, data) -> {
                    mLoading.setValue(false);
                })
                .fail(e -> mError.setValue(e.getMessage()))
                .success(result -> {
                    // An empty body leaves both data and error untouched, so observers keep the
                    // previous calendar.
                    if (TextUtils.isEmpty(result)) {
                        Log.d(TAG, String.format("php_ios_admin_calendar, result empty [%s]: ", result));
                        return;
                    }
                    new UtilFunc.JSONObjectBuilderTask()
                            .success(jsonObject -> {
                                Log.d(TAG, "refresh: request complete; ");
                                // A reply without an "error" field counts as an error because the
                                // default is true; only an explicit false publishes data.
                                boolean error = jsonObject.optBoolean("error", true);
                                if(error) {
                                    mError.setValue("Server reported an error");
                                } else {
                                    Log.d(TAG, String.format("php_ios_admin_calendar, result[%d]: ", result.length()));
                                    mData.setValue(jsonObject);
                                }
                            }).execute(result);
                });
    }

}
