/*
 * Shows the address book as a bottom sheet: it nests an AddressBookFragment in a child container
 * and becomes that fragment's contact-click listener, because the child's onAttach prefers a
 * parent fragment that implements the callback. A clicked contact goes to the OnCompleteListener
 * found in onAttach (parent fragment first, then host context), and the sheet closes. The client
 * name given to newInstance is read in onCreateDialog, which DialogFragment runs before the view
 * is built, and it becomes the child's initial search. A New button opens ContactActivity and
 * Cancel just closes the sheet.
 */
package com.solletra.solletra.admin.addressbook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solletra.solletra.AppointmentEditorActivity;
import com.solletra.solletra.Contact;
import com.solletra.solletra.ContactActivity;
import com.solletra.solletra.R;
import com.solletra.solletra.dialogs.BottomSheetDialogFragmentHelper;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class AddressBookDialogFragment extends BottomSheetDialogFragment implements AddressBookFragment.OnContactClickedListener{

    public AddressBookDialogFragment() {

    }
    private static final String ARG_CLIENT_NAME = "CLIENT_NAME";
    private static final String ADDRESSBOOK_FRAGMENT = "ADDRESSBOOK_FRAGMENT";

    private static final String TAG = AddressBookFragment.class.getSimpleName();

    private OnCompleteListener mOnCompleteListener;

    private String clientname="";
    public static AddressBookDialogFragment newInstance(String clientname){
        AddressBookDialogFragment fragment = new AddressBookDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CLIENT_NAME,clientname);
        fragment.setArguments(args);
        return fragment;

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new BottomSheetDialogFragmentHelper.OnShowSolletraBottomSheetDialog(getResources().getDisplayMetrics().heightPixels, false));
        Bundle args = getArguments();
        if(args!=null){
            clientname = args.getString(ARG_CLIENT_NAME);
        }
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){

        // Inflates with SolletraAppTheme rather than the bottom sheet dialog's own theme.
        LayoutInflater theInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SolletraAppTheme));
        ConstraintLayout theView = (ConstraintLayout)theInflater.inflate(R.layout.fragment_addressbook_dialog, container, false);
        TextView btSave = theView.findViewById(R.id.btnSave);
        btSave.setText(getString(R.string.action_new));
        btSave.setOnClickListener((view) -> {
            Activity activity = getActivity();
            // Going through the editor activity's startActivityForResult sends the
            // CONTACT_ACTIVITY_NEW result to that activity, not to this sheet, which is dismissed
            // right after and so could not receive it.
            Intent newIntent = new Intent(activity, ContactActivity.class);
            //this dialogs is appearing over an appointment editor
            if (activity instanceof AppointmentEditorActivity) {
                ((AppointmentEditorActivity) activity).startActivityForResult(newIntent, ContactActivity.CONTACT_ACTIVITY_NEW);
            } else {
                startActivity(newIntent);
            }
            dismiss();
        });
        theView.findViewById(R.id.btnCancel).setOnClickListener((view)->dismiss());

        return theView;

    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view,savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Looking up by tag first stops a recreated sheet from adding a second copy, because its
        // child manager restores the earlier fragment.
        AddressBookFragment fragment = (AddressBookFragment) fm.findFragmentByTag(ADDRESSBOOK_FRAGMENT);
        if(fragment == null){
            // add
            fragment = AddressBookFragment.newInstance(clientname,false);

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.addressbook_dynamic_fragment,fragment,ADDRESSBOOK_FRAGMENT);
            ft.commit();
            // Runs the add now instead of on a later main-loop pass, so the child is attached when
            // this method returns.
            fm.executePendingTransactions();
        }
    }
    @Override
    public void onContactClicked(Contact contact){
        // With no listener the click has no effect and the sheet stays open.
        if(mOnCompleteListener != null){
            mOnCompleteListener.onContactSelected(contact);
            dismiss();
        }
    }
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // A parent fragment that implements the callback takes precedence over the host activity.
        Fragment parent = getParentFragment();
        if(parent instanceof OnCompleteListener){
            mOnCompleteListener = (OnCompleteListener) parent;
        }
        else if(context instanceof OnCompleteListener){
            mOnCompleteListener = (OnCompleteListener) context;
        }
    }
    @Override
    public void onDetach(){
        // Dropped so the sheet keeps no reference to a host it has left.
        mOnCompleteListener = null;
        super.onDetach();
    }


    /**
     * Implemented by the parent fragment or host activity to receive the chosen contact.
     */
    public interface OnCompleteListener {
        void onContactSelected(Contact contact);
    }


}
