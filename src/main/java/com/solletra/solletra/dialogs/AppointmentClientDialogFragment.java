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
import com.solletra.solletra.admin.addressbook.AddressBookDialogFragment;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Appointment Client Dialog hold the information on the appointment with a client
 * responsible for displaying appropriate text with it.
 */
public class AppointmentClientDialogFragment extends BottomSheetDialogFragment {

    // The argument keys
    private static final String ARG_EID = "eid";
    private static final String ARG_NAME = "name";
    private static final String ARG_PHONE = "phone";
    private static final String ARG_ADDRESS = "address";

    // The OnCompleteListener, for returning the result to the parent Activity/Fragment
    private OnCompleteListener mOnCompleteListener;
    private TextView name_view;
    private TextView phone_view;
    private TextView address_view;

    /**
     * Create a new instance of the AppointmentClientDialogFragment.
     *
     * @param eid The appointment id.
     * @param name The client name.
     * @param phone The client phone.
     * @param address The client address.
     * @return An instance of the AppointmentClientDialogFragment.
     */
    public static AppointmentClientDialogFragment newInstance(int eid, String name, String phone, String address) {
        AppointmentClientDialogFragment dialog = new AppointmentClientDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EID, eid);
        args.putString(ARG_NAME, name);
        args.putString(ARG_PHONE, phone);
        args.putString(ARG_ADDRESS, address);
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
                R.layout.fragment_appointment_client_dialog, container, false);

        // Initializing argument values
        String name;
        // Only the name is needed here, for the address book opened from the name field.
        Bundle args = getArguments();
        if (args != null) {
            name = args.getString(ARG_NAME);
        } else {
            name = "";
        }

        // UI widgets
        name_view = layout.findViewById(R.id.name_client);
        phone_view = layout.findViewById(R.id.phone_client);
        address_view = layout.findViewById(R.id.address_client);

        // Hands the root layout to the host, which reads the views itself. Dismisses whether or
        // not a listener exists.
        layout.findViewById(R.id.btnSave).setOnClickListener(v -> {
            if (mOnCompleteListener != null) {
                mOnCompleteListener.onAppointmentClientComplete(layout);
            }
            dismiss();
        });
        layout.findViewById(R.id.btnCancel).setOnClickListener(v -> {
            dismiss();
        });
        String finalName = name;
        layout.findViewById(R.id.name_client).setOnClickListener(v -> {
            // Shown on the parent manager, so the new dialog is not a child of this one, which is
            // dismissed right after.
            AddressBookDialogFragment.newInstance(finalName).show(getParentFragmentManager(), "AddressBook");
            dismiss();
        });

        return layout;
    }

    /**
     * Fills the views with the argument values and sets up the address button.
     * @param view The fragment's root View
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The views were bound in onCreateView, which runs first. Without arguments they keep the
        // layout's text and the address button does nothing.
        Bundle args = getArguments();
        if (args != null) {
            String name = args.getString(ARG_NAME);
            String phone = args.getString(ARG_PHONE);
            String address = args.getString(ARG_ADDRESS);
            name_view.setText(name);
            phone_view.setText(phone);
            address_view.setText(address);
            view.findViewById(R.id.address_button).setOnClickListener(v -> {
                // Because it is shown on the parent manager, the address dialog looks up its
                // listener from that manager's host, not from this dialog.
                AddressDialogFragment.newInstance(address).show(getParentFragmentManager(), "AddressSearch");
            });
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
        // A parent fragment takes priority over the activity. If neither implements the interface,
        // Save only dismisses.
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
        void onAppointmentClientComplete(@NonNull ViewGroup root);
    }
}
