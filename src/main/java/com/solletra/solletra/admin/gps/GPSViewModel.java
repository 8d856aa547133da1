/*
 * A separate SolletraViewModel type for GPSFragment, adding only a constructor that passes the
 * Application up.
 */
package com.solletra.solletra.admin.gps;

import android.app.Application;

import com.solletra.solletra.admin.SolletraViewModel;

/**
 * View Model for GPSFragment
 *
 */
public class GPSViewModel extends SolletraViewModel {


    public GPSViewModel(Application application) { super(application); }

}
