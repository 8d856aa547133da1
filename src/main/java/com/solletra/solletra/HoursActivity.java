/*
 * Lists the field user's hours for a date range. onCreate reads the range and the user id from the
 * Intent. loadHours posts them, with the stored email and password, to the backend's hours
 * function. showHours turns the reply's data rows into two-line list entries plus a total line.
 * The progress view shows while the request runs and hides on any answer.
 */
package com.solletra.solletra;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field user's worked hours between f_hours_start and f_hours_end: each appointment's
 * check-in and check-out times as the backend keeps them, the time worked, and the total.
 */
public class HoursActivity extends SolletraActivity {
    private String f_hours_start;
    private String f_hours_end;
    private String uid;
    private ListView hoursList;
    private TextView hoursTotal;
    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hours);
        hoursList = findViewById(R.id.hours_list);
        // The empty view is shown while the list has no rows, including after a failed load, when
        // no adapter is ever set.
        hoursList.setEmptyView(findViewById(R.id.hours_empty));
        hoursTotal = findViewById(R.id.hours_total);
        mProgressView = findViewById(R.id.hours_progress);

        f_hours_start = getIntent().getStringExtra("f_hours_start");
        f_hours_end = getIntent().getStringExtra("f_hours_end");

        // The user's id is the login answer's user.id, as the check-in sends it.
        uid = getUID();
        // When JSON_DATA is present, its user.id replaces the stored id. If the user object or its
        // id is missing, or the JSON is malformed, the exception is caught before the assignment
        // and the stored id stays.
        String json_data = getIntent().getStringExtra("JSON_DATA");
        if (json_data != null) {
            try {
                uid = new JSONObject(json_data).getJSONObject("user").getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        MenuHelper.ActionBarHelper.customInflateActionBar(this, "Hours");
        TextView hoursRange = findViewById(R.id.hours_range);
        hoursRange.setText(f_hours_start + " to " + f_hours_end);

        loadHours();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadHours() {
        mProgressView.setVisibility(View.VISIBLE);
        Ion.with(getApplicationContext())
                .load(getServer() + "/ios.gps.php")
                .setBodyParameter("function", "php_ios_gps_hours")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", uid)
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("f_hours_start", f_hours_start)
                .setBodyParameter("f_hours_end", f_hours_end)
                .asString()
                .setCallback((e, result) -> {
                    // Hidden first, so the spinner goes away on success and on every kind of
                    // failure.
                    mProgressView.setVisibility(View.GONE);
                    try {
                        // A null result means the request itself failed. It is turned into a
                        // JSONException so that network, backend and parse errors all end in the
                        // single toast below.
                        if (result == null) {
                            throw new JSONException("Error: No internet connection.");
                        }
                        JSONObject reply = new JSONObject(result);
                        // The reply must carry a boolean error field; a missing one throws and
                        // also ends in the toast.
                        if (reply.getBoolean("error")) {
                            throw new JSONException("Error: hours not loaded.");
                        }
                        // A row missing any field that showHours reads throws before the adapter
                        // is set, so no rows appear and the toast is shown.
                        showHours(reply.getJSONArray("data"), reply.getString("total_hours"));
                    } catch (JSONException ex) {
                        Toast.makeText(getApplicationContext(), "There was an error loading your hours. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showHours(JSONArray hours, String total_hours) throws JSONException {
        ArrayList<HashMap<String, String>> hoursRows = new ArrayList<>();
        for (int i = 0; i < hours.length(); i++) {
            JSONObject c = hours.getJSONObject(i);
            HashMap<String, String> row = new HashMap<>();
            // For example, clientname A and subject B give the title "A - B".
            row.put("title", c.getString("clientname") + " - " + c.getString("subject"));
            row.put("detail", c.getString("f_date")
                    + "   In: " + c.getString("f_login_time")
                    + "   Out: " + (c.isNull("f_logout_time") ? "-" : c.getString("f_logout_time"))
                    + "   Worked: " + c.getString("f_worked_hours"));
            hoursRows.add(row);
        }

        // simple_list_item_2 puts the title into text1 and the detail into text2, matched by
        // position in the two arrays.
        hoursList.setAdapter(new SimpleAdapter(this, hoursRows, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // The total is shown as the backend sends it; nothing is summed here.
        hoursTotal.setText("Total hours: " + total_hours);
    }
}
