package com.solletra.solletra.admin;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solletra.solletra.SolletraActivity;

/**
 * Base class for admin fragments. On attach it copies the session values from the hosting
 * SolletraActivity so subclasses can read them through the getters.
 */
public abstract class SolletraFragment extends Fragment {
    private String email;
    private String password;
    private String server;
    private String uid;
    private String marketing, sms_enabled, gps_enabled, manager_logbook;

    public SolletraFragment() {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // If the host is not a SolletraActivity, the fields keep their earlier values. Before the
        // first attach those values are null.
        if (context instanceof SolletraActivity) {
            SolletraActivity activity = (SolletraActivity)context;
            server = activity.getServer();
            uid = activity.getUID();
            email = activity.getEmail();
            password = activity.getPassword();
            marketing = activity.getMarketing();
            sms_enabled = activity.getSMSEnabled();
            gps_enabled = activity.getGPSEnabled();
            manager_logbook = activity.getManagerLogbook();
        }
    }

    public String getEmail() {
        return email;
    }
    public String getServer() {
        return server;
    }
    public String getPassword() { return password; }
    public String getUID() { return uid; }

    public String getMarketing() { return marketing; }

    public String getSMSEnabled() { return sms_enabled; }
    public String getGPSEnabled() { return gps_enabled; }
    public String getManagerLogbook() { return manager_logbook; }

    /**
     * AdminActivity uses this as the action bar title. The default is empty; subclasses override
     * it.
     */
    public String provideTitle() { return ""; }
}
