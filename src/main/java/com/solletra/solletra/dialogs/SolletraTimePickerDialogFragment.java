/*
 * Shows a platform time picker dialog inside a fragment and reports the chosen time to the parent
 * fragment or the host activity. newInstance stores the title, hour, minute and 24-hour flag as
 * fragment arguments, so they survive re-creation. onCreateDialog reads them back, falls back to
 * the current time, and picks a dark or light dialog theme from the night-mode bits. onAttach
 * binds the listener and onDetach clears it, while onTimeSet forwards the picked time.
 */
package com.solletra.solletra.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class SolletraTimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String ARG_IS24HOURTIME = "is24HourTime";
    private static final String ARG_TITLE = "title";
    private static final String ARG_HOUR = "default_hour";
    private static final String ARG_MINUTE = "default_minute";

    private OnTimeSetListener mListener;

    public static SolletraTimePickerDialogFragment newInstance(String title, int hour, int minute, boolean is24HourTime) {
        SolletraTimePickerDialogFragment fragment = new SolletraTimePickerDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        args.putBoolean(ARG_IS24HOURTIME, is24HourTime);
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();

        Bundle args = getArguments();

        // With no arguments at all, the picker falls back to 12-hour mode.
        boolean is24HourTime = args != null && args.getBoolean(ARG_IS24HOURTIME);
        // The getInt default applies only when a key is absent; newInstance always writes both
        // keys, so the current time is used only when the fragment is created some other way.
        int hour = args != null ? args.getInt(ARG_HOUR, c.get(Calendar.HOUR_OF_DAY)) : c.get(Calendar.HOUR_OF_DAY);
        int min = args != null ? args.getInt(ARG_MINUTE, c.get(Calendar.MINUTE)) : c.get(Calendar.MINUTE);

        // Masking uiMode keeps only the night bits, so UI_MODE_NIGHT_NO and
        // UI_MODE_NIGHT_UNDEFINED both get the light theme.
        int currentNightMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        int theme = currentNightMode == Configuration.UI_MODE_NIGHT_YES ? android.R.style.Theme_DeviceDefault_Dialog_NoActionBar : android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;

        TimePickerDialog dialog = new TimePickerDialog(getContext(), theme, this, hour, min, is24HourTime);
        dialog.setTitle(args != null ? args.getString(ARG_TITLE, "Time Picker") : "Time Picker");
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A nested fragment reports to its parent fragment; otherwise the host context must
        // implement OnTimeSetListener or the cast throws ClassCastException.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            mListener = (OnTimeSetListener) parentFragment;
        } else {
            mListener = (OnTimeSetListener) context;
        }
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Tagging the picker view with this fragment's tag lets one listener that serves several
        // pickers tell which one fired.
        view.setTag(getTag());
        mListener.onTimeSet(view, hourOfDay, minute);
    }

    public interface OnTimeSetListener {
        void onTimeSet(TimePicker view, int hourOfDay, int minute);
    }
}
