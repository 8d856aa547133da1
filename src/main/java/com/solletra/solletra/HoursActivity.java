package com.solletra.solletra;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The field user's worked hours between f_hours_start and f_hours_end: each appointment's
 * check-in and check-out times as the backend keeps them, the time between them, and the total.
 */
public class HoursActivity extends SolletraActivity {
    // Check-in/out times come as the day list shows them; a date-time or a time of day is accepted.
    private static final String[] TIME_FORMATS = {"yyyy-MM-dd HH:mm", "h:mm a", "HH:mm"};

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
        hoursList.setEmptyView(findViewById(R.id.hours_empty));
        hoursTotal = findViewById(R.id.hours_total);
        mProgressView = findViewById(R.id.hours_progress);

        f_hours_start = getIntent().getStringExtra("f_hours_start");
        f_hours_end = getIntent().getStringExtra("f_hours_end");

        // The user's id is the login answer's user.id, as the check-in sends it.
        uid = getUID();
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
                    mProgressView.setVisibility(View.GONE);
                    try {
                        if (result == null) {
                            throw new JSONException("Error: No internet connection.");
                        }
                        JSONObject iresult = new JSONObject(result);
                        if (iresult.getBoolean("error")) {
                            throw new JSONException("Error: hours not loaded.");
                        }
                        showHours(iresult.getJSONArray("hours"));
                    } catch (JSONException ex) {
                        Toast.makeText(getApplicationContext(), "There was an error loading your hours. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void showHours(JSONArray hours) throws JSONException {
        ArrayList<HashMap<String, String>> hoursRows = new ArrayList<>();
        long totalMinutes = 0;
        for (int i = 0; i < hours.length(); i++) {
            JSONObject c = hours.getJSONObject(i);
            String checkin_time = c.optString("f_login_time");
            String checkout_time = c.optString("f_logout_time");
            long minutes = minutesBetween(checkin_time, checkout_time);
            if (minutes >= 0) {
                totalMinutes += minutes;
            }

            HashMap<String, String> row = new HashMap<>();
            row.put("title", c.optString("clientname") + " - " + c.optString("subject"));
            row.put("detail", c.optString("f_date")
                    + "   In: " + (parseTime(checkin_time) != null ? checkin_time : "-")
                    + "   Out: " + (parseTime(checkout_time) != null ? checkout_time : "-")
                    + "   Worked: " + (minutes >= 0 ? formatMinutes(minutes) : "-"));
            hoursRows.add(row);
        }

        hoursList.setAdapter(new SimpleAdapter(this, hoursRows, android.R.layout.simple_list_item_2,
                new String[]{"title", "detail"}, new int[]{android.R.id.text1, android.R.id.text2}));
        hoursTotal.setText("Total hours: " + formatMinutes(totalMinutes));
    }

    /** Minutes from check-in to check-out, or -1 when either is missing or unreadable. */
    private static long minutesBetween(String checkin_time, String checkout_time) {
        Date in = parseTime(checkin_time);
        Date out = parseTime(checkout_time);
        if (in == null || out == null) {
            return -1;
        }
        long minutes = (out.getTime() - in.getTime()) / 60000;
        // A time of day earlier at check-out than at check-in ran past midnight.
        return minutes < 0 ? minutes + 24 * 60 : minutes;
    }

    private static Date parseTime(String time) {
        for (String format : TIME_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(time);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    private static String formatMinutes(long minutes) {
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
