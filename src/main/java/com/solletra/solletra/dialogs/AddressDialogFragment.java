package com.solletra.solletra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solletra.solletra.SolletraApp;
import com.solletra.solletra.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Arrays;
import java.util.List;

/**
 * This BottomSheetDialogFragment displays an Address dialog that can be used
 * to search for specific addresses for use in the app.
 */
public class AddressDialogFragment extends BottomSheetDialogFragment {

    private static final String TAG = AddressDialogFragment.class.getSimpleName();

    private static final String ARG_ADDRESS = "ADDRESS";
    /**
     * Upper bound on how many predictions are listed. For example, 45 results show only the first
     * 30.
     */
    private static final int M_MAX_ENTRIES = 30;

    private OnCompleteListener mOnCompleteListener;

    /**
     * This class represents a postal address.
     */
    public class Address {
        public String streetNumber;
        public String route;
        public String city;
        public String state;
        public String country;
        public String zip;
        public LatLng latLng;
    }

    /**
     * Create a new instance of the dialog.
     * @param name The initial address text to display in the dialog.
     * @return An instance of the dialog.
     */
    public static AddressDialogFragment newInstance(String name) {
        AddressDialogFragment dialog = new AddressDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, name);
        dialog.setArguments(args);

        return dialog;
    }

    /** Stores the string used for the incomplete address */
    private String address = "";

    /**
     * PLACES API. The Places Client, initialized with the Maps API key in onViewCreated.
     * <p>mPredictionResponseNames holds the names and mPredictionResponseIds the place ids
     * of the possible address solutions to the user's input.</p>
     */
    private PlacesClient mPlacesClient;
    /**
     * Parallel arrays: the same index names and identifies one prediction, and it matches the
     * ListView position used in listClickedHandler.
     */
    private String[] mPredictionResponseNames;
    private String[] mPredictionResponseIds;
    TextView address_edit;
    ListView listResponses;

    /**
     * Called when the Dialog is created. This initializes all the View references we need and
     * sets up the Places Client.
     * @param view The fragment's root View
     * @param savedInstanceState The saved instance state
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getString(R.string.google_api_key);

        // PLACES API, Retrieve the Maps API Key from the Application
        String key = ((SolletraApp) (getActivity().getApplication())).getMapsAPIKey();

        // PLACES API. Initialize Places and create a PlacesClient
        Places.initialize(getContext().getApplicationContext(), key);
        // Must follow Places.initialize, which supplies the key the client uses.
        mPlacesClient = Places.createClient(getContext());

        // Initialize globals
        listResponses = view.findViewById(R.id.listResponses);

        // Save only shows a toast and dismisses. Only picking a list entry reports an address to
        // the listener.
        view.findViewById(R.id.btnSave).setOnClickListener(v -> {
            Toast.makeText(getContext(), "Save the address", Toast.LENGTH_SHORT).show();
            dismiss();
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        // Address edit box
        address_edit = view.findViewById(R.id.address_edit);
        // onCreateDialog runs before onViewCreated, so address already holds the argument. The
        // watcher is added afterwards, so this initial text does not start a search.
        address_edit.setText(address);
        address_edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Every edit sends a new autocomplete request, each with a fresh session token.
                searchPlaces(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

    }

    /**
     * Called when the Dialog is created for the first time. This
     * reads the address argument and sets up the dialog's height.
     * @param savedInstanceState The saved instance state.
     * @return The Dialog
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // false keeps this sheet from being hidden by dragging it down.
        dialog.setOnShowListener(new BottomSheetDialogFragmentHelper.OnShowSolletraBottomSheetDialog(dm.heightPixels, false));

        Bundle args = getArguments();
        if (args != null) {
            // Read here because this runs before onViewCreated, which puts the text into the edit
            // box.
            address = args.getString(ARG_ADDRESS);
        } else {
            address = "";
        }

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

        // Collecting the entire layout of the fragment
        return themedInflater.inflate(
                R.layout.fragment_address_dialog, container, false);
    }

    /**
     * Assigns a mOnCompleteListener to this Dialog
     * @param context The Context this is attached to.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Set mOnCompleteListeners
        Fragment parent = getParentFragment();
        // A parent fragment takes priority over the activity. If neither implements the interface,
        // the listener stays null and picks are ignored.
        if (parent instanceof OnCompleteListener) {
            mOnCompleteListener = (OnCompleteListener) parent;
        } else if (context instanceof OnCompleteListener) {
            mOnCompleteListener = (OnCompleteListener) context;
        }
    }

    /**
     * Removes the OnCompleteListener.
     */
    @Override
    public void onDetach() {
        // Cleared so a fetch completing after detach finds no listener and does nothing.
        mOnCompleteListener = null;

        super.onDetach();
    }

    /**
     * PLACES API. Searches for places using the Places API.
     * @param query The String query of the item that we need place predictions for
     */
    private void searchPlaces(String query) {
        // PLACES API. Create a new token for the autocomplete session.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // PLACES API. Create a request and set the filters
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setCountry("us")
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(token)
                .setQuery(query) // The query is the returned response from the address edit box
                .build();

        // PLACES API. Create the Task
        Task<FindAutocompletePredictionsResponse> responseTask = mPlacesClient.findAutocompletePredictions(request);

        // PLACES API. Create the Failure Listener
        responseTask.addOnFailureListener(this::searchFailed);

        // PLACES API. Create the Success Listener
        responseTask.addOnSuccessListener(getActivity(), response -> {
            // An answer to text the user has typed on from is stale: the latest answer fills the list.
            if (!query.equals(address_edit.getText().toString())) return;
            // the size of the result set will use all M_MAX_ENTRIES object, unless the results are
            // less than M_MAX_ENTRIES then its as big as it needs to be
            int size = response.getAutocompletePredictions().size();
            // size = min(prediction count, M_MAX_ENTRIES). An empty response gives empty arrays
            // and an empty list.
            if(size < M_MAX_ENTRIES) {
                size = response.getAutocompletePredictions().size();
            } else {
                size = M_MAX_ENTRIES;
            }

            // Initialize STRING arrays with the size of the retrieved list
            mPredictionResponseNames = new String[size];
            mPredictionResponseIds = new String[size];

            // Initialize the arrays used to collect names and ids
            int i = 0;
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                // A null style returns the primary text without any spans.
                mPredictionResponseNames[i] = prediction.getPrimaryText(null).toString();
                mPredictionResponseIds[i] = prediction.getPlaceId();
                i++;
                // Stops once size entries are filled, so the index never runs past the arrays when
                // more than M_MAX_ENTRIES arrive.
                if(i > size-1) {
                    break;
                }
            }

            // Each response replaces the adapter, so the list always matches the latest arrays.
            fillPlacesList();
        });
    }

    /**
     * PLACES API. Moves the contents of the ArrayList to the Places list view,
     * and set the click listener that we use to detect when a search result
     * item is selected by the user.
     */
    private void fillPlacesList() {

        // The adapter shows mPredictionResponseNames in order, so a clicked position indexes
        // mPredictionResponseIds directly.
        // The list's own context: an answer may arrive after the sheet is dismissed and detached.
        ArrayAdapter arrayAdapter = new ArrayAdapter(listResponses.getContext(),
                android.R.layout.simple_list_item_1,
                mPredictionResponseNames);
        listResponses.setAdapter(arrayAdapter);
        listResponses.setOnItemClickListener(listClickedHandler);

    }

    /** PLACES API. Reports a failed request; the sheet may be dismissed already, so the list's context shows it. */
    private void searchFailed(Exception e) {
        e.printStackTrace();
        Toast.makeText(listResponses.getContext(), "Error: Address search failed. Please try again.", Toast.LENGTH_SHORT).show();
    }

    /** this structure handles the responses when a user clicks a value from the possible address list displays */
    private AdapterView.OnItemClickListener listClickedHandler = (parent, v, position, id) -> {

        // A fresh Address for each click. Fields whose component type is absent stay null.
        Address returnAddress = new Address();

        // Place.Field that we're interested in getting information about
        final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS);

        // FetchPlaceRequest Object
        FetchPlaceRequest request = FetchPlaceRequest.builder(mPredictionResponseIds[position], placeFields).build();

        // gets the complete information on the selected place
        mPlacesClient.fetchPlace(request).addOnFailureListener(this::searchFailed).addOnSuccessListener((FetchPlaceResponse response) -> {

            // Place
            if(mOnCompleteListener != null) {

                // Only filled and delivered when a listener is attached. Otherwise the dialog
                // stays open after the fetch.
                returnAddress.latLng = response.getPlace().getLatLng();

                // Each component sets at most one field, chosen by the first matching type in this
                // chain. A later component of the same type overwrites the earlier one.
                for (AddressComponent addressComponent : response.getPlace().getAddressComponents().asList()) {
                    if (addressComponent.getTypes().contains("street_number")) {
                        returnAddress.streetNumber = addressComponent.getName();
                    } else if (addressComponent.getTypes().contains("route")) {
                        returnAddress.route = addressComponent.getName();
                    } else if (addressComponent.getTypes().contains("locality")) {
                        returnAddress.city = addressComponent.getName();
                    } else if (addressComponent.getTypes().contains("administrative_area_level_1")) {
                        returnAddress.state = addressComponent.getName();
                    } else if (addressComponent.getTypes().contains("country")) {
                        returnAddress.country = addressComponent.getName();
                    } else if (addressComponent.getTypes().contains("postal_code")) {
                        returnAddress.zip = addressComponent.getName();
                    }
                }

                // Runs before dismiss so the host receives the address while this dialog is still
                // attached.
                mOnCompleteListener.onAddressPicked(returnAddress);

                dismiss();

            }

        });

    };

    /**
     * Interface to get dialog results back to the fragment that "owns" it.
     */
    public interface OnCompleteListener {
        /**
         * Called when an address is picked from the dialog.
         * @param address The address that the user selected.
         */
        void onAddressPicked(@Nullable Address address);
    }
}
