package com.solletra.solletra;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Base activity that reads the saved login and account settings through LoginAccess. Each getter
 * fetches the preferences manager afresh, so it returns whatever is currently stored, with a
 * default when nothing is saved.
 */
public abstract class SolletraActivity extends AppCompatActivity {
    /**
     * The cast requires the manifest's application class to be SolletraApp.
     */
    public SolletraApp getApp() {
        return (SolletraApp) getApplication();
    }


    private LoginAccess getCurrentLogin() {
        return LoginAccess.getPreferencesManager(getApp());
    }

    public String getServer() {
        return getCurrentLogin().getServer("");
    }

    public String getEmail() {
        return getCurrentLogin().getEmail("");
    }

    public String getUserID() {
        // Defaults to "-1" when no user ID is stored, matching the negative-ID convention used
        // elsewhere.
        return getCurrentLogin().getUserID("-1");
    }

    public String getPassword() {
        return getCurrentLogin().getPassword("");
    }

    public boolean getIsAdmin() {
        // Only an access level of exactly "1" counts as admin; a missing value falls back to "0",
        // which is not admin.
        return "1".equals(getCurrentLogin().getAccessLevel("0"));
    }

    public String getMarketing() {
        return getCurrentLogin().getMarketing("");
    }

    public String getSMSEnabled() {
        return getCurrentLogin().getSMSEnabled("");
    }

    public String getGPSEnabled() {
        return getCurrentLogin().getGPSEnabled("");
    }

    public String getManagerLogbook() {
        return getCurrentLogin().getManagerLogbook("");
    }

    public String getUID() {
        return getCurrentLogin().getUID("-1");
    }

    public void holdOnToUserJSONObject(JSONObject jo) {
        getCurrentLogin().holdOnToUserJSONObject(jo);
    }

    public JSONObject recallUserJSONObject() {
        return getCurrentLogin().recallUserJSONObject();
    }
}
