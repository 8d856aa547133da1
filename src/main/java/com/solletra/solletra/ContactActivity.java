/*
 * Shows an editable contact form and sends the result to the server's address-book endpoint.
 * onCreate reads the intent: a positive CONTACT_ID_EXTRA means editing the serialized contact
 * passed with it, otherwise a blank Contact is used. The save and delete menu items read the form
 * back into a Contact and hand it to postContact, then finish right away without waiting for the
 * reply. The reply arrives later in onResult, which sends a local SOLLETRA_CONTACT_CHANGED
 * broadcast on success. The address dialog fills the address fields through onAddressPicked.
 */
package com.solletra.solletra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solletra.solletra.dialogs.AddressDialogFragment;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu contains an option to save and delete the contact, which finishes the
 * activity with RESULT_OK. Any other item finishes with RESULT_CANCELED.
 */
public class ContactActivity extends SolletraActivity
	implements AddressDialogFragment.OnCompleteListener {
	private static final String TAG = ContactActivity.class.getSimpleName();

	public static final int CONTACT_ACTIVITY_ADD = 801;
	public static final int CONTACT_ACTIVITY_EDIT = 802;
	public static final int CONTACT_ACTIVITY_NEW = 803;
	/**
	 * Intent extra keys read in onCreate: the serialized contact and its numeric id.
	 */
	public static final String CONTACT_EXTRA = "CONTACT";
	public static final String CONTACT_ID_EXTRA = "CONTACT_ID";

	/**
	 * Broadcast action and extra key; the extra carries the raw server response string.
	 */
	public static final String SOLLETRA_CONTACT_CHANGED = "SolletraContactChanged";
	public static final String CONTACT_RESULT = "CONTACT_RESULT";

	/**
	 * Each value is sent as the "function" multipart parameter and selects the server-side
	 * operation.
	 */
	private static final String CREATE_FUNCTION = "php_ios_address_book_create";
	private static final String SAVE_FUNCTION = "php_ios_address_book_save";
	private static final String DELETE_FUNCTION = "php_ios_address_book_delete";

	private Contact contact;
	/**
	 * Read from the intent with a default of 0. A value above 0 means edit mode: save calls
	 * saveContact instead of createContact, and the delete item stays visible.
	 */
	private Integer contact_id;
	TextView name, phone, address, street, city, state, zip, country, email, notes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact);

		name = findViewById(R.id.contact_name);
		phone = findViewById(R.id.contact_phone);
		email = findViewById(R.id.contact_email);
		address = findViewById(R.id.contact_address);
		street = findViewById(R.id.contact_street);
		city = findViewById(R.id.contact_city);
		state = findViewById(R.id.contact_state);
		zip = findViewById(R.id.contact_zip);
		country = findViewById(R.id.contact_country);
		notes = findViewById(R.id.contact_notes);

		Intent intent = getIntent();
		contact_id = intent.getIntExtra(CONTACT_ID_EXTRA, 0);
		if (contact_id > 0) {
			// The cast relies on callers always passing a Contact whenever they pass a positive
			// id.
			contact = (Contact) intent.getSerializableExtra(CONTACT_EXTRA);
			detailsToViews(contact);
		} else {
			contact = new Contact();
		}

		// Built once here from the contact as loaded, so text typed later does not change the
		// dialog's starting query. For example, "12", "Main St", "Springfield", "IL" gives "12
		// Main St Springfield IL"; trim removes only leading and trailing spaces.
		final String search = String.format("%s %s %s %s",
			contact.address_number,
			contact.address_street,
			contact.address_city,
			contact.address_state).trim();

		final View.OnClickListener openAddressSearch = v -> {
			AddressDialogFragment
				.newInstance(search)
				.show(getSupportFragmentManager(), "AddressSearch");
		};

		findViewById(R.id.address_button).setOnClickListener(openAddressSearch);

		MenuHelper.ActionBarHelper.customInflateActionBar(this, "Contact");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
			case R.id.action_save_contact:

				// In edit mode the loaded object is updated in place, so its fields that have no
				// view are kept. A new contact is built from a fresh object.
				if (contact_id > 0) {
					contact = detailsFromViews(contact);
					saveContact(contact);
				} else {
					contact = detailsFromViews(null);
					createContact(contact);
				}

				// The post is asynchronous, so the activity finishes before the reply. onResult
				// uses the application context for its toast and broadcast, so these do not rely
				// on this activity still running.
				setResult(RESULT_OK);
				finish();
				return true;

			case R.id.admin_menu_delete:
				// Matching the logged-in uid to this contact's id means the contact is the current
				// user. No delete request is sent, yet the result is still RESULT_OK.
				if (getUID().equals(String.valueOf(contact_id))) {
					Toast.makeText(this, "You cannot delete yourself with the Mobile App", Toast.LENGTH_SHORT).show();
				} else {
					deleteContact(contact);
				}
				setResult(RESULT_OK);
				finish();
				return true;

			default:
				setResult(RESULT_CANCELED);
				finish();
		}

		// Reached only after the default branch.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contacts_menu, menu);

		// Hide the "delete" button for 'add contact'
		if (contact_id <= 0) {
			MenuItem delete = menu.findItem(R.id.admin_menu_delete);
			delete.setVisible(false);
		}
		return true;
	}

	private Contact detailsToViews(Contact contact) {
		name.setText(contact.name);
		phone.setText(contact.phone_number);
		email.setText(contact.email_address);
		address.setText(contact.address_number);
		street.setText(contact.address_street);
		city.setText(contact.address_city);
		state.setText(contact.address_state);
		zip.setText(contact.address_zip);
		country.setText(contact.address_country);
		notes.setText(contact.a_notes);
		return contact;
	}

	/**
	 * A null argument starts a new Contact. Every form field is overwritten, and empty views yield
	 * empty strings rather than null.
	 */
	private Contact detailsFromViews(Contact contact) {
		if (contact == null) contact = new Contact();
		contact.name = name.getText().toString();
		contact.phone_number = phone.getText().toString();
		contact.email_address = email.getText().toString();
		contact.address_number = address.getText().toString();
		contact.address_street = street.getText().toString();
		contact.address_city = city.getText().toString();
		contact.address_state = state.getText().toString();
		contact.address_zip = zip.getText().toString();
		contact.address_country = country.getText().toString();
		contact.a_notes = notes.getText().toString();
		return contact;
	}

	/** POST WEB OPERATIONS */
	private void createContact(Contact contact) {
		// Credentials and server are read from the base activity at call time. saveContact and
		// deleteContact differ only in the function name they pass.
		final String server = getServer();
		final String uid = getUID();
		final String email = getEmail();
		final String password = getPassword();

		postContact(this, server, uid, password, CREATE_FUNCTION, email, contact, onResult);
	}

	private void saveContact(Contact contact) {
		final String server = getServer();
		final String uid = getUID();
		final String email = getEmail();
		final String password = getPassword();

		postContact(this, server, uid, password, SAVE_FUNCTION, email, contact, onResult);
	}

	private void deleteContact(Contact contact) {
		final String server = getServer();
		final String uid = getUID();
		final String email = getEmail();
		final String password = getPassword();

		postContact(this, server, uid, password, DELETE_FUNCTION, email, contact, onResult);
	}

	@Override
	public void onAddressPicked(AddressDialogFragment.Address pickedAddress) {
		// Only the address fields are replaced; name, phone, email and notes keep what the user
		// typed.
		address.setText(pickedAddress.streetNumber);
		street.setText(pickedAddress.route);
		city.setText(pickedAddress.city);
		state.setText(pickedAddress.state);
		zip.setText(pickedAddress.zip);
		country.setText(pickedAddress.country);
	}

	/**
	 * Counts as success only when the body is non-empty, parses as a JSON object, and its boolean
	 * "error" is false. A missing "error" key or non-JSON text throws JSONException and shows the
	 * toast. A null or empty body is turned into a JSONException so it reaches the same toast. The
	 * error argument is not read.
	 */
	FutureCallback<String> onResult = (error, result) -> {
		try {
			if (result != null && result.length() > 0) {
				final JSONObject json_result = new JSONObject(result);
				if (!json_result.getBoolean("error")) {
					Intent intent = new Intent(SOLLETRA_CONTACT_CHANGED);
					intent.putExtra(CONTACT_RESULT, result);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
				} else {
					Toast.makeText(getApplicationContext(), "There was a error uploading the file. Please try again.", Toast.LENGTH_LONG).show();
				}
			} else {
				throw new JSONException("Error: No internet connection.");
			}
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), "There was a error uploading the file. Please try again.", Toast.LENGTH_LONG).show();
		}
	};

	private static void postContact(final ContactActivity activity,
									final String server,
									final String uid,
									final String password,
									final String function,
									final String email,
									final Contact data,
									final FutureCallback<String> callback) {

		// The contact's fields are copied to the top level, with a_notes sent as f_notes, and the
		// whole contact is also nested under a_data.
		Edit_data edit_data = new Edit_data();
		edit_data.a_data = data;
		edit_data.name = data.name;
		edit_data.address_city = data.address_city;
		edit_data.address_number = data.address_number;
		edit_data.address_street = data.address_street;
		edit_data.address_zip = data.address_zip;
		edit_data.address_state = data.address_state;
		edit_data.address_country = data.address_country;
		edit_data.email_address = data.email_address;
		edit_data.phone_number = data.phone_number;
		edit_data.f_notes = data.a_notes;

		final Gson gson = new Gson();
		// Gson's defaults leave out fields that are null.
		final String a_data = gson.toJson(edit_data);

		// The contact's name is sent as the a_search parameter.
		final String search = data.name;

		// Multipart POST to server + "/ios.addressbook.php". The reply body is delivered as a
		// string to the given callback.
		Ion.with(activity.getApplicationContext())
			.load("POST", server + "/ios.addressbook.php")
			.setLogging(TAG, Log.VERBOSE)
			.setMultipartParameter("function", function)
			.setMultipartParameter("load", "true")
			.setMultipartParameter("uid", uid)
			.setMultipartParameter("u_email", email)
			.setMultipartParameter("password", password)
			.setMultipartParameter("a_data", a_data)
			.setMultipartParameter("a_search", search)
			.asString()
			.setCallback(callback);
	}

	/**
	 * The fields are written in postContact and read only by Gson through reflection.
	 */
	@SuppressWarnings("unused")
	private static class Edit_data {
		String address_city, address_country, address_number, address_state, address_street, address_zip,
			email_address, phone_number, f_notes, name;
		Contact a_data;
	}
}
