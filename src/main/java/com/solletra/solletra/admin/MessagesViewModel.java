/*
 * Holds a string-to-string map in MutableLiveData and exposes it read-only through getData.
 * postUpdate sets a value on a MutableLiveData reached through a WeakReference, and does nothing
 * if the reference or its target is gone.
 */
package com.solletra.solletra.admin;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MessagesViewModel extends AndroidViewModel {
    private MutableLiveData<Map<String, String>> mData;

    public MessagesViewModel(Application app) {
        super(app);
        mData = new MutableLiveData<>();
    }

    public LiveData<Map<String, String>> getData() {
        return mData;
    }

    private void postUpdate(WeakReference r, Object o) {
        if (r != null) {
            MutableLiveData ld = (MutableLiveData)r.get();
            // setValue must run on the main thread.
            if (ld != null) ld.setValue(o);
        }
    }
}
