/*
 * Loads the user's estimates from the server and shows each one as a two-line text row in a list.
 * onCreate starts the load at once and shows a progress bar. The Ion success callback parses the
 * JSON and fills the list, and the fail callback shows a toast. The save action and any other menu
 * item, Up included, close the screen with OK or CANCELED.
 */
package com.solletra.solletra.admin;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solletra.solletra.SolletraActivity;
import com.solletra.solletra.R;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EstimatesActivity extends SolletraActivity{
    private static final String TAG = EstimatesActivity.class.getSimpleName();
    JSONObject data;

    ProgressBar progressBarLoadData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimates);

        progressBarLoadData = findViewById(R.id.progressBarLoadData);
        // An empty object, so the f_data parameter is sent as "{}".
        data = new JSONObject();
        loadData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the save item returns RESULT_OK. The default branch also catches Up (enabled
            // below), so leaving by the arrow reports RESULT_CANCELED.
            case R.id.action_save_payment:
                setResult(RESULT_OK);
                finish();
                return true;
            default:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.estimates_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Estimates");

        return true;
    }

    private void loadData() {
        progressBarLoadData.setVisibility(View.VISIBLE);
        // A multipart POST with the session uid, email and password and a fixed function name. The
        // response body arrives as a string in one of the two callbacks.
        Ion.with(this)
                .load("POST", getServer() + "/ios.payments.php")
                .setMultipartParameter("function", "php_ios_payment_load")
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_data", data.toString())
                .asString()
                .success(s -> {
                    progressBarLoadData.setVisibility(View.GONE);
                    // An empty or null body only hides the progress bar and logs, and the list
                    // keeps its current contents.
                    if (TextUtils.isEmpty(s)) {
                        Log.d(TAG, "loadPayment: <no data>");
                        return;
                    }

                    Log.d(TAG, "loadPayment: " + s);
                    // A body that is not a JSON object makes this constructor throw JSONException
                    // before any parsing.
                    JSONObject json = new JSONObject(s);
                    parsePaymentData(json);
                }).fail(e -> {
                    // The progress bar is hidden on failure as well as on success, so it never
                    // stays visible after a reply or an error.
                    progressBarLoadData.setVisibility(View.GONE);
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "There was a error reading the data. Please try again.", Toast.LENGTH_LONG).show();
                });
    }

    private void parsePaymentData(JSONObject json) throws JSONException {
        // getJSONArray and getString throw JSONException if the "estimates" array or any of the
        // five fields in a row is missing.
        JSONArray rows = json.getJSONArray("estimates");
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // For example, a row with clientname "X", subject "Roof", f_date "D", price "120" and
            // estimate_status "open" becomes "X - Roof" on one line and "D   $120   open" on the
            // next.
            items.add(String.format("%s - %s\n%s   $%s   %s", row.getString("clientname"), row.getString("subject"),
                    row.getString("f_date"), row.getString("price"), row.getString("estimate_status")));
        }
        ((ListView) findViewById(R.id.payment_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }
}
