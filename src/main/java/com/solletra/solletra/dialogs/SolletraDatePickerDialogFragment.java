package com.solletra.solletra.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

/**
 * Date picker whose title, min, max and default date live in the arguments, so they are reapplied
 * whenever the dialog exists.
 */
public class SolletraDatePickerDialogFragment extends DialogFragment {

    // The argument keys for the minDate, maxDate, defaultDate and title
    private static final String ARG_MIN_DATE = "min_date";
    private static final String ARG_MAX_DATE = "max_date";
    private static final String ARG_DEFAULT_DATE = "default_date", ARG_TITLE = "title";

    // The DatePickerDialog OnDateSetListener, for returning the date to the parent Activity/Fragment
    private DatePickerDialog.OnDateSetListener mListener;

    /**
     * Create a new instance of the SolletraDatePickerDialogFragment. Set the desired title of the
     * date picker dialog here.
     * @param title The title to set the dialog to
     * @return An instance of the SolletraDatePickerDialogFragment.
     */
    public static SolletraDatePickerDialogFragment newInstance(String title) {
        SolletraDatePickerDialogFragment dialog = new SolletraDatePickerDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Sets the listener for when the DatePickerDialog is complete and a date is picked
     * @param listener The listener to set
     * @return The SolletraDatePickerDialogFragment with which we're working
     */
    public SolletraDatePickerDialogFragment setDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        // onAttach overwrites this with the parent fragment or context, so the value set here does
        // not survive attachment.
        this.mListener = listener;
        return this;
    }

    /**
     * Sets the minimum date to use in the DatePickerDialog. Any dates before this date are not
     * selectable in the DatePickerDialog.
     * @param minDate The minimum date to allow
     * @return The SolletraDatePickerDialogFragment with which we're working
     */
    public SolletraDatePickerDialogFragment setMinDate(long minDate) {
        setArgumentLong(ARG_MIN_DATE, minDate);
        applyArguments(getArguments());
        return this;
    }

    /**
     * Sets the maximum date to use in the DatePickerDialog.  Any dates after this date are not
     * selectable in the DatePickerDialog.
     * @param maxDate The maximum date to allow
     * @return The SolletraDatePickerDialogFragment with which we're working
     */
    public SolletraDatePickerDialogFragment setMaxDate(long maxDate) {
        setArgumentLong(ARG_MAX_DATE, maxDate);
        return this;
    }

    /**
     * Sets the default date to use in the DatePickerDialog.  This date is automatically selected on
     * the displayed calendar.
     * @param defaultDate The default date to use in the DatePickerDialog
     * @return The SolletraDatePickerDialogFragment with which we're working
     */
    public SolletraDatePickerDialogFragment setDefaultDate(long defaultDate) {
        setArgumentLong(ARG_DEFAULT_DATE, defaultDate);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Get the current date
        final Calendar cal = Calendar.getInstance();
        final int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, as DatePickerDialog expects.
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);

        // Determine the right theme
        int theme;

        // Get the current UI mode
        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Picks the dialog theme from the current night mode.
        if (uiMode == Configuration.UI_MODE_NIGHT_YES) {
            // Use the dark theme if we're night mode
            theme = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
        } else {
            // Use the light theme
            theme = android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
        }

        // Return an instance of the DatePickerDialog
        return new DatePickerDialog(getContext(), theme, mListener, year, month, day);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reapply arguments in case they were changed
        applyArguments(getArguments());

        // Still called after applyArguments so DialogFragment keeps its usual view handling.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sets a long argument to the fragment.
     * @param key The argument key
     * @param value The value to set
     */
    private void setArgumentLong(String key, long value) {
        // Without an argument Bundle the value is silently dropped. Instances from newInstance
        // always have one.
        Bundle args = getArguments();

        if (args != null) {
            args.putLong(key, value);
            applyArguments(args);
        }
    }

    /**
     * Applies the arguments to the DatePickerDialog
     * @param args The Bundle of arguments
     */
    private void applyArguments(Bundle args) {
        if (args != null) {
            // getDialog() is null until onCreateDialog has run. The values stay in the arguments
            // and are applied again from onCreateView.
            DatePickerDialog dialog = (DatePickerDialog) getDialog();

            if (dialog != null) {
                // Get and set the dialog
                dialog.setTitle(args.getString(ARG_TITLE));

                // Get and set the DatePicker
                DatePicker picker = dialog.getDatePicker();
                // The fragment tag is copied onto the picker so a shared OnDateSetListener can
                // tell pickers apart through view.getTag().
                picker.setTag(getTag());

                if (args.containsKey(ARG_MIN_DATE)) {
                    picker.setMinDate(args.getLong(ARG_MIN_DATE));
                }

                if (args.containsKey(ARG_MAX_DATE)) {
                    picker.setMaxDate(args.getLong(ARG_MAX_DATE));
                }

                if (args.containsKey(ARG_DEFAULT_DATE)) {
                    Calendar cal = Calendar.getInstance();
                    // The stored millis are read in the device's default time zone to get the
                    // year, month and day.
                    cal.setTimeInMillis(args.getLong(ARG_DEFAULT_DATE));

                    picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Set mListener
        Fragment parent = getParentFragment();
        if (parent != null) {
            // The host must implement OnDateSetListener. Otherwise this cast throws
            // ClassCastException.
            mListener = (DatePickerDialog.OnDateSetListener) parent;
        } else {
            mListener = (DatePickerDialog.OnDateSetListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a date set after detach is not sent to a departed host.
        mListener = null;
        super.onDetach();
    }
}
