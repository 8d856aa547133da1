/*
 * Lists the occurrences of one appointment picked in SearchActivity and opens the appointment
 * editor for one of them. onCreate reads the occurrence array back out of the ActivityBridge
 * bundle and the member name from the intent, and closes immediately if that array cannot be
 * parsed. Each row shows one occurrence's date, OID, start and end times and total hours. Tapping
 * a row's card starts AppointmentEditorActivity for that occurrence and closes this screen. The
 * duplicate menu action instead opens the editor in duplicate mode on the first occurrence, dated
 * today.
 */
package com.solletra.solletra;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solletra.solletra.classes.ActivityBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends AppCompatActivity {
    public static final String EXTRA_SEARCH_MEMBERNAME = "extra_search_membername";
    public static final String EXTRA_SEARCH_RESULTS = "extra_search_results";

    private static final String TAG = SearchResultActivity.class.getSimpleName();
    /**
     * Occurrence objects, read for f_date, oid, start_time, end_time, totalhours and eid; shared
     * by the list adapter and the duplicate action.
     */
    private JSONArray occurrences;
    private String membername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A missing bundle key and malformed JSON both surface as JSONException. Finishing and
        // returning here skips setContentView, so no list is built from bad data.
        try {
            occurrences = new JSONArray(new ActivityBridge(this).getData(getIntent()).getString("f_temp_search_data_occurrence"));
            membername = getIntent().getStringExtra(EXTRA_SEARCH_MEMBERNAME);
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        setContentView(R.layout.activity_search_result);
        ListView searchlist = (ListView) findViewById(R.id.search_appointments_list);
        SearchResultAdapter adapter = new SearchResultAdapter(occurrences);
        // optString yields an empty string for an absent key, so the editor receives all three
        // calendar extras even when fields are missing; the full object goes along as JSON_SEARCH.
        adapter.setOnItemSelectedListener(object -> {
            Intent i = new Intent(SearchResultActivity.this, AppointmentEditorActivity.class);
            i.putExtra("JSON_SEARCH", object.toString());
            i.putExtra("CALENDAR_EID", object.optString("eid"));
            i.putExtra("CALENDAR_OID", object.optString("oid"));
            i.putExtra("CALENDAR_DATE", object.optString("f_date"));
            startActivityForResult(i, AppointmentEditorActivity.CALENDAR_EDIT_APPOINTMENT);
            finish();
        });
        searchlist.setAdapter(adapter);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Search results: " + membername);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Duplicate uses only the first occurrence; with an empty list nothing starts, but the
            // item is still reported as handled.
            case R.id.action_duplicate:
                JSONObject object = null;
                if (occurrences.length() > 0) {
                    try {
                        object = occurrences.getJSONObject(0);
                    } catch (JSONException e) {
                        // A first entry that is not a JSON object leaves the menu item unhandled.
                        return false;
                    }

                    Intent i = new Intent(SearchResultActivity.this, AppointmentEditorActivity.class);
                    i.putExtra("JSON_SEARCH", object.toString());
                    i.putExtra("CALENDAR_EID", object.optString("eid"));
                    i.putExtra("CALENDAR_OID", object.optString("oid"));
                    i.putExtra("EXTRA_CALENDAR_DUPLICATE_MODE", true);
                    // The copy is dated today, formatted in the default locale's date style,
                    // instead of using the source occurrence's f_date.
                    i.putExtra("CALENDAR_DATE", SimpleDateFormat.getDateInstance().format(Calendar.getInstance().getTime()));
                    startActivityForResult(i, AppointmentEditorActivity.CALENDAR_EDIT_APPOINTMENT);
                }
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_results_menu, menu);
        return true;
    }


    /**
     * Wraps the occurrence array for a ListView; item ids are just positions, so they are not
     * stable across data changes, which matches hasStableIds.
     */
    static class SearchResultAdapter extends BaseAdapter{
        private JSONArray searchResults;
        private OnResultClickedListener itemSelectedListener;

        interface OnResultClickedListener {
            void onResultClicked(JSONObject result);
        }

        SearchResultAdapter(JSONArray searchResults) {
            this.searchResults = searchResults;
        }

        void setOnItemSelectedListener(OnResultClickedListener listener) {
            itemSelectedListener = listener;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getCount() {
            return searchResults.length();
        }

        /**
         * Returns null when the entry at i is not a JSON object.
         */
        @Override
        public JSONObject getItem(int i) {
            try {
                return searchResults.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private class ViewHolder {
            TextView dateView, oidView, starttimeView, endtimeView, lengthView;
            View srstCardDetails;

            ViewHolder (View view) {
                dateView = (TextView) view.findViewById(R.id.srstDetailDate);
                oidView = (TextView) view.findViewById(R.id.srstDetailOID);
                starttimeView = (TextView) view.findViewById(R.id.srstDetailStartTime);
                endtimeView = (TextView) view.findViewById(R.id.srstDetailEndTime);
                lengthView = (TextView) view.findViewById(R.id.srstDetailLength);
                srstCardDetails = view.findViewById(R.id.srstCardDetails);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SearchResultAdapter.ViewHolder holder;
            // A newly inflated row stores its ViewHolder as its tag; a recycled view reuses that
            // holder and avoids repeating the findViewById lookups.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.search_result_details, null);
                holder = new SearchResultAdapter.ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (SearchResultAdapter.ViewHolder) view.getTag();
            }
            JSONObject object = getItem(i);

            try {
                holder.dateView.setText(object.getString("f_date"));
                holder.oidView.setText(String.format("OID#: %s", object.getString("oid") ));
                holder.starttimeView.setText(String.format("Start time#: %s", object.getString("start_time") ));
                holder.endtimeView.setText(String.format("End time#: %s", object.getString("end_time") ));
                holder.lengthView.setText(String.format("Total hours: %s",object.getString("totalhours")));
                // Set on the card rather than the whole row, and rebound on every call so a
                // recycled view reports the occurrence it now shows. With no listener registered,
                // a tap does nothing.
                holder.srstCardDetails.setOnClickListener(v->{
                    if (itemSelectedListener != null) itemSelectedListener.onResultClicked(object);
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return view;
        }
    }
}
