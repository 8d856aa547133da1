/*
 * Stores login details and feature flags as strings in one private SharedPreferences file, through
 * a single shared instance. Getters read the file on every call and return the caller's default
 * when the context is gone. Setters stage values in one lazily created Editor and return this, so
 * calls chain and end with apply(), which writes them and drops the editor. For example,
 * setEmail(a).setPassword(b).apply() commits both keys in one write. The context is held weakly,
 * and getPreferencesManager replaces the instance when that context is collected or is not equal
 * to the one passed in.
 */
package com.solletra.solletra;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LoginAccess {
    /**
     * Among the shown methods, only clear() uses these two keys; no accessor here reads or writes
     * them.
     */
    public static final String GPS_TRACKING = "gpsTracking";
    public static final String F_MSG_DATE = "fMsgDate";

    private static final String PM_F_DATE_KEY = "f_date";
    private static final String PM_A_SCHEDULE_DAY_KEY = "a_schedule_day";

    public String getMarketing(final String ifNotExist) { return this.uGetString(PM_MARKETING_LEVEL, ifNotExist); }
    public LoginAccess setMarketing(final String marketing) { this.uSetString(PM_MARKETING_LEVEL, marketing); return this; }

    public static final String PM_MARKETING_LEVEL = "marketing_enabled";


    public String getSMSEnabled(final String ifNotExist) { return this.uGetString(PM_SMS_ENABLED, ifNotExist); }
    public LoginAccess setSMSEnabled(final String sms) { this.uSetString(PM_SMS_ENABLED, sms); return this; }

    public static final String PM_SMS_ENABLED = "sms_enabled";

    public String getGPSEnabled(final String ifNotExist) { return this.uGetString(PM_GPS_ENABLED, ifNotExist); }
    public LoginAccess setGPSEnabled(final String gps) { this.uSetString(PM_GPS_ENABLED, gps); return this; }

    public static final String PM_GPS_ENABLED = "gps_enabled";
    public static final String PM_MANAGER_LOGBOOK_ENABLED = "manager_logbook";

    public String getManagerLogbook(final String ifNotExist) { return this.uGetString(PM_MANAGER_LOGBOOK_ENABLED, ifNotExist); }
    public LoginAccess setManagerLogbook(final String managerLogbook) { this.uSetString(PM_MANAGER_LOGBOOK_ENABLED, managerLogbook); return this; }

    private static LoginAccess singletonLoginAccess;

    //Returns the shared instance, recreating it when the held context is gone or differs from the given one
    public static LoginAccess getPreferencesManager(Context ctx) {
        // A new instance starts with no editor, so values set on the previous instance but not yet
        // applied are not carried over.
        if (LoginAccess.singletonLoginAccess == null || !LoginAccess.singletonLoginAccess.hasContext() || !LoginAccess.singletonLoginAccess.currentContext().equals(ctx)) {
            LoginAccess.singletonLoginAccess = new LoginAccess(ctx);
        }

        return LoginAccess.singletonLoginAccess;
    }


    /**
     * The weak reference does not keep an Activity alive, so every access checks hasContext()
     * first rather than assuming the context still exists.
     */
    private WeakReference<Context> wContext;
    private Context currentContext() {
        return wContext.get();
    }
    private LoginAccess(Context ctx) {
        wContext = new WeakReference<>(ctx);
    }
    private boolean hasContext() { return wContext.get() != null; }



    //This will hold the current instance of the SharedPreferences.Editor
    private SharedPreferences.Editor editor;
    /**
     * The first setter after apply() creates the editor, and later setters add to that same
     * editor. With no context, nothing is staged and the returned editor is null or an earlier
     * one. The shown callers ignore this return value.
     */
    private SharedPreferences.Editor uSetString(String key, String value) {
        if (this.hasContext()) {
            if (this.editor == null)
                this.editor = currentContext().getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).edit();
            this.editor.putString(key, value);
        }

        return this.editor;
    }
    private String uGetString(String key, String defaultValue) {
        if (this.hasContext()) {
            // This reads the stored file, not the pending editor, so a value set but not yet
            // applied is not returned here until apply() runs.
            return currentContext().getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE).getString(key, defaultValue);
        }
        else {
            return defaultValue;
        }
    }
    private static final String PM_SERVER_KEY = "mServer";
    public String getServer(final String ifNotExist) { return this.uGetString(PM_SERVER_KEY, ifNotExist); }
    public LoginAccess setServer(final String server) { this.uSetString(PM_SERVER_KEY, server); return this; }
    private static final String PM_EMAIL_KEY = "mEmail";
    public String getEmail(final String ifNotExist) { return this.uGetString(PM_EMAIL_KEY, ifNotExist); }
    public LoginAccess setEmail(final String email) { this.uSetString(PM_EMAIL_KEY, email); return this; }
    private static final String PM_PASSWORD_KEY = "mPassword";
    public String getPassword(final String ifNotExist) { return this.uGetString(PM_PASSWORD_KEY, ifNotExist); }
    public LoginAccess setPassword(final String password) { this.uSetString(PM_PASSWORD_KEY, password); return this; }
    private static final String PM_USERID_KEY = "mUID";
    public String getUserID(final String ifNotExist) { return this.uGetString(PM_USERID_KEY, ifNotExist); }
    public LoginAccess setUserID(final String uid) { this.uSetString(PM_USERID_KEY, uid); return this; }
    private static final String PM_ACCESS_LEVEL = "mAccess";
    public String getAccessLevel(final String ifNotExist) { return this.uGetString(PM_ACCESS_LEVEL, ifNotExist); }
    public LoginAccess setAccessLevel(final String accessLevel) { this.uSetString(PM_ACCESS_LEVEL, accessLevel); return this; }
    private static final String PM_ADDRESSBOOKID_KEY = "mUAID";
    public String getUID(final String ifNotExist) { return this.uGetString(PM_ADDRESSBOOKID_KEY, ifNotExist); }
    public LoginAccess setUID(final String uaid) { this.uSetString(PM_ADDRESSBOOKID_KEY, uaid); return this; }
    public String getAScheduleDay(final String ifNotExist) { return this.uGetString(PM_A_SCHEDULE_DAY_KEY, ifNotExist); }
    public LoginAccess setAScheduleDay(final String scheduleDay) { this.uSetString(PM_A_SCHEDULE_DAY_KEY, scheduleDay); return this; }
    public String getFDate(final String ifNotExist) { return this.uGetString(PM_F_DATE_KEY, ifNotExist); }
    public LoginAccess setFDate(final String fDate) { this.uSetString(PM_F_DATE_KEY, fDate); return this; }

    //User JSON kept in memory so it doesn't have to be retrieved again
    private static JSONObject userData;
    public static final String SHARED_PREFERENCES_KEY = "SolletraPreferences";
    public static final String SHARED_PREFERENCE_TEAM_DATA = "data_json_of_login_or_team";
    public static final String SHARED_PREFERENCE_LAT = "lat";
    public static final String SHARED_PREFERENCE_LNG = "lng";
    /**
     * Returns null until holdOnToUserJSONObject has been called in this process.
     */
    public JSONObject recallUserJSONObject() { return LoginAccess.userData; }
    public void holdOnToUserJSONObject(JSONObject jsonData) { LoginAccess.userData = jsonData; }

    /**
     * This method will mark the underlying SharedPreferences instance to save the values that are in the Editor instance.
     * Then, set the editor instance to null because we want it to repopulate if any operation needs it again.
     */


    public void apply() {
        // The editor is null when nothing has been set since the last apply() or no context was
        // available. apply() updates the in-memory preferences at once and writes to disk in the
        // background.
        if (this.editor != null)
            this.editor.apply();

        this.editor = null;
    }

    /**
     * This operation will remove the stored login values from the SharedPreference and then save to disk.
     */
    public void clear() {
        if (this.hasContext()) {
            // This uses its own editor, separate from the field. Values already staged in
            // this.editor stay pending, and a later apply() would write them back after this
            // removal.
            final SharedPreferences shared = currentContext().getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            // Only these seven keys are removed. Marketing, SMS, GPS, logbook, access level,
            // address-book id and f_date values stay in the file.
            editor.remove(PM_SERVER_KEY).remove(PM_EMAIL_KEY).remove(PM_PASSWORD_KEY).remove(PM_USERID_KEY).remove(PM_A_SCHEDULE_DAY_KEY).remove(GPS_TRACKING).remove(F_MSG_DATE).apply();
        }
    }
}
