/*
 * Shows and edits a note for the current day. On creation it fixes f_date to today and points the
 * SolletraViewModel at the notebook loader for that date. The edit field is filled from the view
 * model's data LiveData, and a progress bar follows its loading LiveData. The save menu item posts
 * the edited text for the same date directly with Ion and closes the screen without waiting; any
 * other item closes the screen without saving.
 */
package com.solletra.solletra;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.solletra.solletra.admin.SolletraViewModel;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotesActivity extends SolletraActivity {
    /**
     * Set once in onCreate, so both loading and saving use the date the screen was opened on, even
     * if midnight passes in between.
     */
    private Date f_date;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_activity);

        f_date = new Date();

        setupViewModelObservers();

        MenuHelper.ActionBarHelper.customInflateActionBar(this, "Notes");

    }

    // handle button activities
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Covers the action bar's up arrow as well, which closes the screen without saving and
        // returns false.
        if (item.getItemId() != R.id.action_save_notes){
            finish();
            return false;
        }

        // saveNotes only starts the request. The reply arrives after finish, so the failure toast
        // uses the application context.
        saveNotes();

        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notes_menu, menu);
        return true;
    }

    private void setupViewModelObservers() {
        // Get view model
        final SolletraViewModel viewModel = new ViewModelProvider(this).get(SolletraViewModel.class);
        // Locale.US keeps the yyyy-MM-dd digits in ASCII whatever the device locale is.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        final JsonObject timeFilter = new JsonObject();
        timeFilter.addProperty("f_date", sdf.format(f_date));

        final String filter = timeFilter.toString();

        // The setters return the view model, so server, script, function name, credentials and the
        // date filter are all set in one chain.
        viewModel.setServer(getServer())
                .setResource("ios.notebook.php")
                .setParam("function", "php_ios_admin_notebook_loader")
                .setParam("load", "true")
                .setParam("uid", getUID())
                .setParam("u_email", getEmail())
                .setParam("password", getPassword())
                .setParam("f_data", filter);
        // A recreated screen keeps the view model's note and the edit field's text, so only the
        // first creation loads the note.
        if (viewModel.getData().getValue() == null) {
            viewModel.refresh();
        }

        // Setup data change observer, which is mainly used for filling data
        // into the UI
        viewModel.getData().observe(this,
                data -> {
                    parseNoteData(data);
                }
        );

        // Setup loading observer, which is mainly used for adjusting the loading
        // indicator
        viewModel.getLoading().observe(this,
                loading -> {
                    // Show or hide the loading progress bar as necessary
                    // (hide it if null)
                    final ProgressBar progressIndicator = findViewById(R.id.notes_loading_progress);
                    // A null loading value is treated the same as false, so the bar is hidden.
                    if (loading != null) {
                        if (loading) {
                            progressIndicator.setVisibility(View.VISIBLE);
                        } else {
                            progressIndicator.setVisibility(View.GONE);
                        }
                    } else {
                        progressIndicator.setVisibility(View.GONE);
                    }
                }
        );

    }

    /**
     * Expects an object with a string "data" field. Invalid JSON or a missing key shows the
     * exception message and leaves the field unchanged.
     */
    private void parseNoteData(String json) {
        try {
            final JSONObject data = new JSONObject(json);
            final String notes = data.getString("data");
            setNotes(notes);
        } catch (JSONException jsonException) {
            Toast.makeText(this, jsonException.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void setNotes(String data) {
        final EditText notesTextArea = findViewById(R.id.notes_text);
        notesTextArea.setText(data);
    }

    private void saveNotes() {
        final EditText notesTextArea = findViewById(R.id.notes_text);
        String notes = notesTextArea.getText().toString();

        String server = getServer();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // The save request sends the date and the note text together inside the f_data JSON,
        // unlike the loader, which sends only the date.
        final JsonObject timeFilter = new JsonObject();
        timeFilter.addProperty("f_date", sdf.format(f_date));
        timeFilter.addProperty("f_note", notes);

        final String filter = timeFilter.toString();

        // Construct list loading task
        final String uid = getUID();

        final String password = getPassword();

        Ion.with(getApplicationContext())
                .load(server + "/ios.notebook.php")
                .setBodyParameter("function", "php_ios_admin_notebook_save")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", uid)
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", password)
                .setBodyParameter("f_data", filter)
                .asString().setCallback((e, result) -> {
            // Only a missing body is reported to the user; the content of a reply that does arrive
            // is not checked.
            if (result == null) {
                Toast.makeText(
                        getApplicationContext(),
                        "There was a error setting your notes. Please try again.",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

}
