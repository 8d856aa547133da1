package com.solletra.solletra;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Application class whose getMapsAPIKey reads the maps key from the manifest meta-data.
 */
public class SolletraApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public String getMapsAPIKey() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // Returns what the manifest meta-data holds under this name.
            return bundle.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getSimpleName(), "Don't forget to configure <meta-data android:name=\"com.google.android.geo.API_KEY\" android:value=\"--our_key--\"/> in the AndroidManifest.xml file.");
            e.printStackTrace();
        }
        // Reached only when the package lookup throws, and then the string resource is used
        // instead.
        return getString(R.string.google_api_key);
    }
}
