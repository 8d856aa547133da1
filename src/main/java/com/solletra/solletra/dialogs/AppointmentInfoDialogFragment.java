package com.solletra.solletra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.solletra.solletra.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Appointment Info Dialog hold the information on the appointment and
 * responsible for displaying appropriate text with it.
 */
public class AppointmentInfoDialogFragment extends BottomSheetDialogFragment {

    // The argument keys
    private static final String ARG_EID = "eid";
    private static final String ARG_SUBJECT = "subject";
    private static final String ARG_PRICE = "price";
    private static final String ARG_DESCRIPTION = "description";

    // The OnCompleteListener, for returning the result to the parent Activity/Fragment
    private OnCompleteListener mOnCompleteListener;
    private TextView subject_view;
    private TextView price_view;
    private TextView description_view;

    /**
     * Create a new instance of the AppointmentInfoDialogFragment.
     *
     * @param eid The appointment id.
     * @param subject The appointment subject.
     * @param price The appointment price.
     * @param description The appointment description.
     * @return An instance of the AppointmentInfoDialogFragment.
     */
    public static AppointmentInfoDialogFragment newInstance(int eid, String subject, String price, String description) {
        AppointmentInfoDialogFragment dialog = new AppointmentInfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EID, eid);
        args.putString(ARG_SUBJECT, subject);
        args.putString(ARG_PRICE, price);
        args.putString(ARG_DESCRIPTION, description);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Loads the BottomSheetDialog layout from its XML.
     * @param inflater The LayoutInflater to inflate the layout with.
     * @param container The container that will contain this fragment
     * @param savedInstanceState The saved instance state
     * @return The fragment's root View.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout with our custom theme
        LayoutInflater themedInflater = inflater.cloneInContext(
                new ContextThemeWrapper(getActivity(), R.style.SolletraAppTheme));
        // Collecting and inflating the entire layout of the fragment
        ConstraintLayout layout = (ConstraintLayout) themedInflater.inflate(
                R.layout.fragment_appointment_info_dialog, container, false);

        // UI widgets
        subject_view = layout.findViewById(R.id.subject);
        // Bound here so onViewCreated, which runs after onCreateView, can fill them from the
        // arguments.
        price_view = layout.findViewById(R.id.price);
        description_view = layout.findViewById(R.id.description);

        layout.findViewById(R.id.btnSave).setOnClickListener(v -> {
            // Save requires a parent fragment or activity that implements OnCompleteListener. The
            // host reads the values from the root layout.
            mOnCompleteListener.onAppointmentInfoComplete(layout);
            dismiss();
        });
        layout.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
        });
        // Tapping the label moves focus into the description field.
        layout.findViewById(R.id.description_label).setOnClickListener(v -> {
            description_view.requestFocus();
        });

        return layout;
    }

    /**
     * Fills the views with the argument values.
     * @param view The fragment's root View
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without arguments the views keep whatever text the layout defines.
        Bundle args = getArguments();
        if (args != null) {
            String subject = args.getString(ARG_SUBJECT);
            String price = args.getString(ARG_PRICE);
            String description = args.getString(ARG_DESCRIPTION);
            subject_view.setText(subject);
            price_view.setText(price);
            description_view.setText(description);
        }
    }

    /**
     * Sets up the mOnCompleteListener
     * @param context The Context this is attached to.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Set mOnCompleteListeners
        Fragment parent = getParentFragment();
        // A parent fragment takes priority over the activity as the listener.
        if(parent instanceof OnCompleteListener) {
            mOnCompleteListener = (OnCompleteListener) parent;
        } else if(context instanceof OnCompleteListener) {
            mOnCompleteListener = (OnCompleteListener) context;
        }
    }

    /**
     * Removes the OnCompleteListener.
     */
    @Override
    public void onDetach() {
        mOnCompleteListener = null;

        super.onDetach();
    }

    /**
     * This creates the visible dialog for the user.
     * @param savedInstanceState The saved instance state.
     * @return The dialog.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // true lets the user drag this sheet down to hide it.
        dialog.setOnShowListener(new BottomSheetDialogFragmentHelper.OnShowSolletraBottomSheetDialog(dm.heightPixels, true));

        return dialog;
    }

    /**
     * Interface to get dialog results back to the fragment that "owns" it.
     */
    public interface OnCompleteListener {
        /**
         * Called when the dialog is complete.
         * @param root The root view of the dialog
         */
        void onAppointmentInfoComplete(@NonNull ViewGroup root);
    }
}
