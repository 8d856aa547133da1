package com.solletra.solletra.classes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Carries a Bundle from one activity to the next through the Intent that starts it.
 */
public class ActivityBridge {
    private static final String EXTRA_BRIDGE_DATA = "com.solletra.solletra.classes.ActivityBridge.DATA";

    public ActivityBridge(Context context) {
    }

    public void putData(Bundle data, Intent intent) {
        intent.putExtra(EXTRA_BRIDGE_DATA, data);
    }

    public Bundle getData(Intent intent) {
        Bundle data = intent.getBundleExtra(EXTRA_BRIDGE_DATA);
        return data != null ? data : new Bundle();
    }
}
