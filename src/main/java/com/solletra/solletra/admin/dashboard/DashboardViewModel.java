/*
 * Holds a dashboard's loading flag, data and error text as observable LiveData, plus a selected
 * date that starts at the moment the view model is built. Loading starts as false, and only
 * setDate changes the date afterwards.
 */
package com.solletra.solletra.admin.dashboard;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Date;

public class DashboardViewModel extends ViewModel {

    private MutableLiveData<String> mData = new MutableLiveData<>();
    private MutableLiveData<String> mError = new MutableLiveData<>();
    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();

    private Date f_date;

    public DashboardViewModel() {
        f_date = new Date();
        // Loading begins as false rather than null, so an observer reads a definite value before
        // any request runs.
        mLoading.setValue(false);
    }

    public LiveData<Boolean> getLoading() { return mLoading; }

    public LiveData<String> getData() {
        return mData;
    }

    public LiveData<String> getError() {
        return mError;
    }

    /**
     * Takes milliseconds since the epoch, as AppointmentViewModel.setDate does, so a Unix time in
     * seconds must be multiplied by 1000 first.
     */
    public void setDate(long timeInMillis) {
        f_date = new Date(timeInMillis);
    }

    public Date getDate() { return f_date; }

}
