/*
 * Adds nothing to SolletraViewModel; its own class gives the address book its own view model
 * instance per activity.
 */
package com.solletra.solletra.admin.addressbook;

import android.app.Application;

import com.solletra.solletra.admin.SolletraViewModel;

public class AddressBookViewModel extends SolletraViewModel {

    public AddressBookViewModel(Application application){
        super(application);
    }
}
