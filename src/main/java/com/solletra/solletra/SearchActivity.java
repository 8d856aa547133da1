/*
 * Runs a calendar appointment search. On creation it asks for a query in a dialog, and submitting
 * it configures SolletraViewModel with the credentials, the server function name and the query
 * wrapped as JSON, then refreshes. The view model's response string goes through processResults,
 * which keeps separate upcoming and past arrays of appointments plus, for each, a map from eid to
 * that appointment's occurrence array. The radio group decides which pair backs a freshly built
 * adapter, and tapping a row hands that appointment's occurrence array to SearchResultActivity
 * through ActivityBridge. Cancelling the dialog or tapping the empty-result text closes the
 * activity.
 */
package com.solletra.solletra;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletra.solletra.admin.SolletraViewModel;
import com.solletra.solletra.classes.ActivityBridge;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends SolletraActivity {
    private static final int SEARCH_PAGE_SIZE = 50;
    private static final String TAG = SearchActivity.class.getSimpleName();

    private ProgressBar mProgress;
    private RecyclerView mResultList;
    private SearchResultAdapter mSearchResultAdapter;
    private TextView mNoResults;
    private RadioGroup mGroupButtons;

    /**
     * Upcoming and past appointment lists and their eid-to-occurrences maps; processResults
     * replaces them together and viewOptionsChanged reads one pair when building an adapter.
     */
    private JSONArray mSearchResults = null;
    private JSONArray mPastResults = null;
    private JSONObject mSearchOIDs = null;
    private JSONObject mPastOIDs = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_result_layout);
        mProgress = (ProgressBar)findViewById(R.id.f_search_refresh_progress);
        mResultList = (RecyclerView) findViewById(R.id.f_search_listview);
        mResultList.setLayoutManager(new LinearLayoutManager(this));
        mSearchResults = new JSONArray();
        mPastResults = new JSONArray();
        // The OID map is still null here, but the array is empty, so the adapter reports zero
        // items and never binds a row that would look it up.
        mSearchResultAdapter = new SearchResultAdapter(mSearchResults, mSearchOIDs);
        mResultList.setAdapter(mSearchResultAdapter);
        mNoResults  = (TextView)findViewById(R.id.f_no_result_list_text);
        mNoResults.setOnClickListener(v -> {
            finish();
        });

        mGroupButtons = findViewById(R.id.groupbuttons);
        // Each change of the checked button rebuilds the list: the past button selects
        // mPastResults and mPastOIDs, any other id selects the upcoming pair.
        mGroupButtons.setOnCheckedChangeListener((group, checkedId) -> {
            viewOptionsChanged(checkedId == R.id.radioButtonPast);
        });

        // Nothing is requested until the user submits this dialog, because only its submit paths
        // call setupViewModelObservers.
        promptSearchText("Calendar Search", "Enter a customer name, phone number or address to search for appointments.", null);
        MenuHelper.ActionBarHelper.customInflateActionBar(this, "Search Results");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    private void showProgress(boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the raw response to the builder task and, in its callback, reads four keys: past_eid,
     * upcoming_eid, upcoming_oid and past_oid. All four are read before any field is assigned, so
     * a missing key throws JSONException first and the previously shown results stay in place.
     */
    private void processResults(String result)
    {
        showProgress(true);

        new UtilFunc.JSONObjectBuilderTask().setCallback((error, json) -> {

            try {
                JSONArray pastResults = json.getJSONArray("past_eid");
                JSONArray searchResults = json.getJSONArray("upcoming_eid");
                JSONObject searchOIDs = json.getJSONObject("upcoming_oid");
                mPastOIDs = json.getJSONObject("past_oid");
                mPastResults = pastResults;
                mSearchResults = searchResults;
                mSearchOIDs = searchOIDs;

                viewOptionsChanged(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after both a successful parse and a JSONException, so the spinner is hidden
            // either way.
            showProgress(false);
        }).execute(result);
    }

    /**
     * Swaps in a new adapter instead of notifying the old one, since processResults replaces the
     * backing arrays wholesale. The empty-result text is shown exactly when the chosen array has
     * no entries.
     */
    private void viewOptionsChanged(boolean showPast)
    {
        if (showPast)
        {
            mSearchResultAdapter = new SearchResultAdapter(mPastResults, mPastOIDs);
            mResultList.setAdapter(mSearchResultAdapter);
        }
        else
        {
            mSearchResultAdapter = new SearchResultAdapter(mSearchResults, mSearchOIDs);
            mResultList.setAdapter(mSearchResultAdapter);
        }
        mNoResults.setVisibility(mSearchResultAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the search for f_search. The query is wrapped in a JSON object, so searching for smith
     * sends f_data as {"f_search":"smith"} alongside the function, load, uid, u_email and password
     * parameters. Data responses go to processResults and loading changes toggle the spinner, both
     * tied to this activity's lifecycle. Each call registers another pair of observers on the same
     * view model instance that ViewModelProvider returns for this activity.
     */
    private void setupViewModelObservers(String f_search)
    {
        SolletraViewModel viewModel = new ViewModelProvider(this).get(SolletraViewModel.class);
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("f_search", f_search);

        String f_data = jsonData.toString();
        viewModel.getData().observe(this, (String response) -> {
            this.processResults(response);
        });
        viewModel.getLoading().observe(this, (Boolean loading) -> {
            this.showProgress(loading);
        });
        viewModel.setServer(this.getServer())
                .setResource("ios.calendar.php")
                .setParam("function", "php_ios_admin_calendar_search")
                .setParam("load", "true")
                .setParam("uid", this.getUID())
                .setParam("u_email", this.getEmail())
                .setParam("password", this.getPassword())
                .setParam("f_data", f_data)
                .refresh();
    }

    /**
     * Builds the query dialog; a null defaultValue leaves the field empty. OK and the keyboard
     * submit actions both dismiss the dialog and start the search. Because the dialog is
     * cancelable, a back press or outside tap closes it without running the cancel-button
     * listener, leaving the activity open with no search started.
     */
    public void promptSearchText(String title, String body, String defaultValue)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(body);

        LayoutInflater layoutInflater = getLayoutInflater();
        final View promptView = layoutInflater.inflate(R.layout.dialog_search_layout, null);

        final EditText editText = (EditText) promptView.findViewById(R.id.input_search);
        if (defaultValue == null)
        {
            editText.setText("");
        }
        else {
            editText.setText(defaultValue);
        }

        builder.setCancelable(true);
        builder.setView(promptView);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();

            setupViewModelObservers(editText.getText().toString());
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.cancel();
            finish();
        });
        // show() returns the dialog instance, which the editor listener needs so it can dismiss
        // the dialog itself.
        final AlertDialog alertD = builder.show();
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Enter key, "done" and "search" all submit the query
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_NULL) {
                alertD.dismiss();
                setupViewModelObservers(v.getText().toString());
                return true;
            }
            return false;
        });
    }

    /**
     * Shows one row per appointment in the array it was built with, taking each row's occurrence
     * count and click payload from the eid-keyed OID map.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private JSONArray mSearchResults;
        private JSONObject mOidsObject;

        SearchResultAdapter(JSONArray searchResults, JSONObject oids) {
            mSearchResults = searchResults;
            mOidsObject = oids;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View searchResultView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.appointment_search_item, parent, false);
            return new SearchResultViewHolder(searchResultView);
        }

        /**
         * Returns false and leaves the view untouched when the text is null or the id did not
         * resolve to a TextView in this row's layout.
         */
        private boolean safeSetText(String msg, View v)
        {
            if (msg != null && v != null && v instanceof TextView)
            {
                ((TextView) v).setText(msg);
                return true;
            }
            return false;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Cleared first because rows are recycled: if reading this entry throws, the view must
            // not keep the click target of the appointment it showed before.
            holder.itemView.setOnClickListener(null);

            try {
                JSONObject member = mSearchResults.getJSONObject(position);

                String membername = member.getString("membername");
                safeSetText(membername, holder.itemView.findViewById(R.id.name));
                safeSetText(member.getString("subject"), holder.itemView.findViewById(R.id.subject));
                safeSetText(member.getString("address"), holder.itemView.findViewById(R.id.address_client));
                safeSetText(member.getString("start_time"), holder.itemView.findViewById(R.id.next));

                String eid = member.getString("eid");
                // The occurrence array is looked up under this appointment's eid; a missing entry
                // throws, leaving the row without a click handler.
                final JSONArray oids = mOidsObject.getJSONArray(eid);

                // The count shown is the number of occurrences, e.g. an eid mapped to three
                // occurrence objects shows 3.
                safeSetText(String.format(Locale.getDefault(), "%d", oids.length()), holder.itemView.findViewById(R.id.number));

                holder.itemView.setOnClickListener((view) -> {
                    Intent i = new Intent(getApplicationContext(), SearchResultActivity.class);
                    i.putExtra(SearchResultActivity.EXTRA_SEARCH_MEMBERNAME, membername);
                    Bundle searchData = new Bundle();
                    // This key must match the one SearchResultActivity reads back from the
                    // ActivityBridge bundle; the array travels as its JSON text.
                    searchData.putString("f_temp_search_data_occurrence", oids.toString());
                    new ActivityBridge(getApplicationContext()).putData(searchData, i);
                    startActivity(i);
                });
            }catch (JSONException ex)
            {
                ex.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return mSearchResults.length();
        }

        class SearchResultViewHolder extends RecyclerView.ViewHolder {

            View resultView;

            SearchResultViewHolder(View itemView) {
                super(itemView);
                resultView = itemView;
            }
        }
    }
}
