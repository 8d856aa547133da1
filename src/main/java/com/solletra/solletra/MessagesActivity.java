/*
 * Shows a chat thread fetched from the server's messages endpoint, lets the user send text or pick
 * an image to upload, and narrows the thread to a start and end date. onCreate takes the sender
 * and receiver ids from the intent for either admin or user mode, then loads row zero through
 * f_refresh_messages, whose parsed reply parseMessages feeds into MessageAdapter. Scrolling to the
 * top of the list requests the next page at the row count already held. Sent texts and pushed
 * broadcasts go straight into the adapter without a reload. Image uploads and date changes reload
 * from row zero instead, and showProgress swaps the list and the spinner around each load.
 */
package com.solletra.solletra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesActivity extends SolletraActivity {
	private static final String TAG = MessagesActivity.class.getSimpleName();
	private MessageAdapter messageAdapter;
	private EditText f_msg;
	
	/**
	 * Ids posted with every request. In user mode the own id from getUID fills userid, aid_send
	 * and uid_send; in admin mode userid and uid_send are "0" while aid_send stays the own id.
	 */
	public String uid_send;
	public String uid_receive;
	public Boolean c_mode_admin;
	public String titleMessage;
	public String userid;
	/**
	 * Date bounds posted as f_messages_start and f_messages_end; they start from the intent
	 * extras, and the date pickers overwrite them as year-month-day strings.
	 */
	public String f_messages_start;
	public String f_messages_end;
	public String aid_send;
	public String addressbookid;
	/**
	 * Set from the server's t_messages_bool flag by parseMessages; the scroll listener asks for
	 * another page only while it is true.
	 */
	private boolean serverHasMoreMessages;
	/**
	 * Largest count, seen so far, of rows from the first visible row to the end of the list; reset
	 * to 0 on a fresh load and sent as the offset of the next page request.
	 */
	private int rowHighestSeen = 0;
	private int rowHighestLoaded = 0;
	private View mListview;
	private View mProgressView;
	int shortAnimTime;
	/**
	 * Posted as c_mode_chat_list; true in user mode unless the receiver is the office, and false
	 * in admin mode.
	 */
	public Boolean c_mode_chat_list = false;
	public Boolean admin_mode = false;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_layout);

		shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		
		Intent intent = getIntent();
		
		addressbookid = getUID();
		userid = getUserID();
		
		f_messages_start = getIntent().getStringExtra("f_messages_start");
		f_messages_end = getIntent().getStringExtra("f_messages_end");
		// A missing extra means user mode.
		c_mode_admin = intent.getBooleanExtra("c_mode_admin", false);

		if (!c_mode_admin) {
			admin_mode = false;
			titleMessage = getIntent().getStringExtra("f_title");
			c_mode_chat_list = true;
			uid_receive = getIntent().getStringExtra("uid_receive");
			if(uid_receive.equals("0")) {  //This would be the office
				c_mode_chat_list = false;
				// When talking to the office, the thread is addressed to the user's own id rather
				// than to "0".
				uid_receive = addressbookid;
			}
			userid = addressbookid;
			aid_send = addressbookid;
			uid_send = addressbookid;
		} else {
			// Admin mode posts as "0" for userid and uid_send, which is also why parseMessages
			// treats rows sent from 0 as local here.
			admin_mode = getIsAdmin();
			titleMessage = getIntent().getStringExtra("f_title");
			userid = "0";
			aid_send = addressbookid;
			uid_send = "0";
			uid_receive = getIntent().getStringExtra("uid_receive");
		}

		messageAdapter = new MessageAdapter(this);
		ListView messagesView = (ListView) findViewById(R.id.f_messages_listview);
		messagesView.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only once scrolling stops, the server has reported more rows
                // and the seen count equals the rows held. Example: with 20 rows held, reaching
                // the top gives 20 - 0 = 20 in onScroll, so row 20 is requested.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && serverHasMoreMessages && rowHighestSeen == messageAdapter.messages.size()) {
                	f_refresh_messages(rowHighestSeen, false);
				}
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Because getItem reverses the stored order, totalItemCount minus firstVisibleItem
				// grows as the user scrolls toward the top, where it equals the row count.
				rowHighestSeen = Math.max(rowHighestSeen, totalItemCount - firstVisibleItem);
            }

        });
		messagesView.setAdapter(messageAdapter);
		mListview = findViewById(R.id.f_messages_list);
		mProgressView = findViewById(R.id.f_refresh_progress);
		
		f_msg = (EditText) findViewById(R.id.f_msg);
		f_msg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is what the editor reports for the enter key, so both enter and the
				// soft keyboard's done action send.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
					f_send_message();
					return true;
				}
				return false;
			}
		});
		
		ImageButton f_send_button = (ImageButton) findViewById(R.id.f_send_button);
		f_send_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				f_send_message();
			}});
		
        MenuHelper.ActionBarHelper.customInflateActionBar(this, titleMessage);
        
        // The list stays hidden behind the spinner until the first load's callback calls
        // showProgress(false).
        showProgress(true);
        
		f_refresh_messages(0, false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The filter keeps only broadcasts whose categories all lie among chat, chatadmin and this
		// receiver id; Android does not deliver an intent that carries any other category.
		IntentFilter intentFilter = new IntentFilter("FIREBASE_MESSAGE_BROADCAST");
		Log.d(TAG, String.format("onResume: registered to receive firebase broadcasts %s", uid_receive));
		intentFilter.addCategory("chat");
        intentFilter.addCategory("chatadmin");
		intentFilter.addCategory(uid_receive);

		Log.d(TAG, "onResume: BroadcastReciever registered");
		// Registered here and removed in onPause, so pushed messages reach the list only while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		Log.d(TAG, "onPause: BroadcastReciever unregistered");
		super.onPause();
	}

	/* Firebase push broadcast listener */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            // Admin screens accept only chatadmin broadcasts and user screens only chat ones;
            // either way the text is added as a remote message.
            if(c_mode_admin) {
				if (intent.getCategories().contains("chatadmin")) {
					addNewMessage(message, false);
				}
			} else if (intent.getCategories().contains("chat")) {
				addNewMessage(message, false);
			}
        }
    };

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.action_calendar_btn:
			calendarOpen();
			return true;
		case R.id.action_camera_btn:
			cameraOpen();
			return true;
		}
		
		// Any other item, such as the home button, closes the screen.
		finish();
        return true;
    }
	
	public void cameraOpen() {
		// Request code 123 is the one onActivityResult checks before it handles the picked image.
		startActivityForResult(
				Intent.createChooser( 
						new Intent()
								.setType("image/jpeg")
								.setAction(Intent.ACTION_OPEN_DOCUMENT),
						"Select a photo"), 123);
	}

	public String filename_temp = "";
	private Uri fileUri;
	String mCurrentPhotoPath;
	File capturedFile = null;
	private final static int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared on every result, so a cancelled pick leaves no stale name for the next upload.
		filename_temp = "";
		if (requestCode == 123 && resultCode == RESULT_OK) {
			fileUri = data.getData();
			String filename = "";

			// The display name comes from the path for file URIs and from the provider's
			// DISPLAY_NAME column for content URIs; any other scheme leaves it empty.
			if ("file".equals(fileUri.getScheme())) {
				filename = new File(fileUri.getPath()).getName();
			} else if ("content".equals(fileUri.getScheme())) {
				Cursor returnCursor = getContentResolver().query(fileUri, null, null, null, null);
				String[] columnNames = returnCursor.getColumnNames();
				if (returnCursor != null && returnCursor.moveToFirst()) {
					int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					filename = returnCursor.getString(nameIndex);
					returnCursor.close();
				}
			}
			filename_temp = filename;
			try {
				InputStream is = getContentResolver().openInputStream(fileUri);
				ContentResolver cR = getContentResolver();
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				// The temp file's suffix is the extension MimeTypeMap gives for the resolver's
				// MIME type of the picked URI.
				String extension = mime.getExtensionFromMimeType(cR.getType(fileUri));
				// The picked content is copied into a temp file because the upload sends a File.
				// createTempFile needs a prefix of at least three characters, so "_tmp" is appended.
				File tmpFile = File.createTempFile(FilenameUtils.removeExtension(filename) + "_tmp", "." + extension);
				tmpFile.deleteOnExit();
				// try-with-resources closes the output file, and the finally block closes the
				// input stream even if the copy throws.
				try (FileOutputStream out = new FileOutputStream(tmpFile)) {
					IOUtils.copy(is, out);
				} finally {
					is.close();
				}
				// postImageUpload reads both mCurrentPhotoPath and fileUri, so both must be set
				// before it runs.
				mCurrentPhotoPath = tmpFile.getAbsolutePath();
				postImageUpload(false);
			} catch (FileNotFoundException e) {
				// A failed open or copy is only logged; nothing is uploaded and no message is
				// shown.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messages_menu, menu);
        return true;
    }

	/**
	 * Starts a two-step chain: the start dialog's onDateSet opens the end dialog, and the end
	 * dialog's onDateSet reloads the list.
	 */
	public void calendarOpen() {
		DialogFragment newFragment = new MessagesActivity.MessagesDatePickerFragmentStart();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	public static void calendarPickerEnd(FragmentActivity activity) {
		DialogFragment newFragment = new MessagesActivity.MessagesDatePickerFragmentEnd();
		newFragment.show(activity.getSupportFragmentManager(), "datePicker");
	}
	
	/**
	 * Picks f_messages_start. m_activity is taken from the hosting activity in onActivityCreated,
	 * which runs before the user can set a date.
	 */
	public static class MessagesDatePickerFragmentStart extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		private MessagesActivity m_activity;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			m_activity = (MessagesActivity)getActivity();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			// Opens one month back, then adds the month again so that the latest selectable date
			// is the current moment.
			c.add(Calendar.MONTH, -1);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			Dialog dialog = new DatePickerDialog(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar, this, year, month, day);
			c.add(Calendar.MONTH, 1);
			((DatePickerDialog)dialog).getDatePicker().setMaxDate(c.getTimeInMillis());
			dialog.setTitle("Pick a start date");
			return dialog;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			
			// DatePicker months count from 0, hence month+1. Values are not zero padded, so month
			// index 2 and day 7 become "-3-7" after the year.
			m_activity.f_messages_start = String.format(Locale.US, "%d-%d-%d", year, month+1, day);

			// Cancelling this dialog never reaches here, so neither the end picker nor a reload
			// happens.
			calendarPickerEnd(m_activity);
		}
	}

	public static class MessagesDatePickerFragmentEnd extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		
		private MessagesActivity m_activity;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			m_activity = (MessagesActivity)getActivity();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// The end picker opens on today and cannot go past it.
			Dialog dialog = new DatePickerDialog(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar, this, year, month, day);
			((DatePickerDialog)dialog).getDatePicker().setMaxDate(c.getTimeInMillis());
			dialog.setTitle("Pick a end date");
			return dialog;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			m_activity.f_messages_end = String.format(Locale.US, "%d-%d-%d", year, month+1, day );
			// calendarSet reloads from row 0 with both new bounds.
			m_activity.calendarSet();
		}
	}
	
	/**
	 * Clears the list and fetches the first page again, spinner shown.
	 */
	public void calendarSet() {
		showProgress(true);
		f_refresh_messages(0, false);
	}
	
	public void f_send_message() {
		String message = f_msg.getText().toString();
		// The field is emptied before the request goes out; an empty string sends nothing.
		f_msg.setText("");
		if (!TextUtils.isEmpty(message)) {
			f_messages_send(message);
		}
	}
	
	/**
	 * Posts one text message with the ids and mode flags chosen in onCreate. On success the text
	 * is added locally as the user's own message rather than reloaded, so its info line shows the
	 * device time and not the server's.
	 */
	void f_messages_send(final String message) {

		Ion.with(getApplicationContext())
		.load(getServer() + "/ios.messages.php")
		.setBodyParameter("function", "php_send_message_ios")
		.setBodyParameter("load", "true")
		.setBodyParameter("uid", getUID())
		.setBodyParameter("u_email", getEmail())
		.setBodyParameter("password", getPassword())
		.setBodyParameter("userid", userid)
		.setBodyParameter("aid", aid_send)
		.setBodyParameter("uid_send", uid_send)
		.setBodyParameter("uid_receive", uid_receive)
		.setBodyParameter("admin_mode", Boolean.toString(admin_mode))
		.setBodyParameter("f_message", message)
		.setBodyParameter("f_android", "true")
		.setBodyParameter("c_mode_admin", String.valueOf(c_mode_admin))
		.setBodyParameter("c_mode_chat_list", String.valueOf(c_mode_chat_list))
		.asString()
		.setCallback(new FutureCallback<String>() {
			@Override
			public void onCompleted(Exception e, String result) {
				JSONObject reply = null;
				try {

					// A null result means the request failed; throwing JSONException sends it to
					// the same error toast as a malformed reply.
					if (result == null) {
						throw new JSONException("Error: No internet connection.");
					}
					reply = new JSONObject(result);

					if (!reply.getBoolean("error")) {
						addNewMessage(message, true);
					} else {
						Toast.makeText(getApplicationContext(), "There was a error sending your message. Please try again.", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e2) {
					Toast.makeText(getApplicationContext(), "There was a error sending your message. Please try again.", Toast.LENGTH_LONG).show();
				}
				

			}
		});		
		
	}
	
	/**
	 * Holds messages in a list whose index 0 is shown last: add inserts at the front, addAll
	 * appends server pages at the back, and getItem reads from the end.
	 */
	public class MessageAdapter extends BaseAdapter {

		/**
		 * The index into this array is the view type from getItemViewType: 0 for local, 1 for
		 * remote.
		 */
		private int[] viewTypeIds = {R.layout.messages_cell_local, R.layout.messages_cell_remote};

		private List<Message> messages = new ArrayList<Message>();
		Context context;

		MessageAdapter(Context context) {
			this.context = context.getApplicationContext();
		}

		public void add(Message message) {
			messages.add(0, message);
		}

		public void clear() {
			messages.clear();
		}

		public void addAll(ArrayList<Message> messages) {
			this.messages.addAll(messages);
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Message getItem(int position) {
			// Position p reads index size - (p + 1). Example: with three stored messages, position
			// 0 reads index 2 and position 2 reads index 0, so a message added at index 0 appears
			// at the bottom.
			return messages.get(messages.size() - (position + 1));
		}

		@Override
		public long getItemId(int position) {
			// Locally added messages all share key 0.
			return getItem(position).getKey();
		}

		/**
		 * Reporting two types makes ListView recycle a row only into a row of the same layout,
		 * which keeps the holder in getView matching its views.
		 */
		public int getViewTypeCount () {
			return viewTypeIds.length;
		}

		public int getItemViewType (int position) {
			return getItem(position).f_local_user() ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = getItem(position);
			MessageViewHolder holder;
			// A new row inflates the layout for its type and caches its view lookups in a holder
			// stored as the row's tag.
			if (convertView == null) {
				LayoutInflater messageInflater = LayoutInflater.from(this.context);
				int viewType = viewTypeIds[getItemViewType(position)];
				convertView = messageInflater.inflate(viewType, null);
				holder = new MessageViewHolder(convertView, viewType);
				convertView.setTag(holder);
			} else {
				holder = (MessageViewHolder) convertView.getTag();
			}

			holder.f_message_body.setText(message.getText());
			holder.f_message_info.setText(message.getInfoText());

			if(message.getImages() != null) {
				// Clearing first keeps a recycled row from showing images left over from the
				// message it held before.
				holder.f_image_holder.removeAllViews();
				JSONArray images = message.getImages();
				for (int i = 0; i < images.length(); i++) {
					try {
						String image_url = images.getString(i);
						final int n = holder.f_image_holder.getChildCount();
						boolean imageExists = false;
						// Skips a URL already added to this holder, so a URL repeated in the array
						// is shown once.
						for (int j = 0; j < n; ++j) {
							if (image_url.equals(((ImageTag) holder.f_image_holder.getChildAt(j).getTag()).image_url)) {
								imageExists = true;
								break;
							}
						}
						if (!imageExists) {     //If image is not a part of messages, add it - set the image url as a tag and clickable
							ImageView image = new ImageView(this.context);

							ImageTag tag = new ImageTag();
							tag.image_url = image_url;
							image.setTag(tag);
						// The first image gets a larger top gap than the rest.
						if (i == 0) {
							image.setPadding(15, 45, 15, 5);
						} else {
							image.setPadding(15, 5, 15, 5);
						}
						image.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View view) {
								// Tapping an image opens ViewPhotoActivity with that image's URL.
								Intent intent = new Intent(getApplicationContext(), ViewPhotoActivity.class);
								intent.putExtra(ViewPhotoActivity.EXTRA_VIEW_URL, image_url);
								startActivity(intent);
							}
						});
							Glide.with(context).load(image_url).into(image);
							holder.f_image_holder.addView(image);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				holder.f_image_holder.removeAllViews();
			}

			return convertView;
		}

		/**
		 * Chooses the local or remote view ids according to the layout resource the row was
		 * inflated from.
		 */
		class MessageViewHolder {
			LinearLayout f_image_holder;
			TextView f_message_body;
			TextView f_message_info;

			MessageViewHolder(View v, int viewType) {
				if (viewType == R.layout.messages_cell_local) {
					f_message_body = (TextView) v.findViewById(R.id.f_message_local);
					f_message_info = (TextView) v.findViewById(R.id.f_message_info_local);
					f_image_holder = (LinearLayout) v.findViewById(R.id.f_image_holder_local);
				} else {
					f_message_body = (TextView) v.findViewById(R.id.f_message_remote);
					f_message_info = (TextView) v.findViewById(R.id.f_message_info_remote);
					f_image_holder = (LinearLayout) v.findViewById(R.id.f_image_holder_remote);
				}
			}
		}

		class ImageTag {
			String image_url;
		}
	}

	/**
	 * Adds a message at the front of the store, so it appears as the last row, with key 0, no
	 * images and the current device time in the default date format as its info line.
	 */
	private void addNewMessage(String text, boolean isLocal) {

		messageAdapter.add(new Message(0, text, SimpleDateFormat.getInstance().format(Calendar.getInstance().getTime()), isLocal, null));
		messageAdapter.notifyDataSetChanged();
	}
	/**
	 * Turns one server page into Message objects and appends them. A row is local when n_from
	 * equals fromUID, which is 0 in admin mode and the user's own id otherwise.
	 */
	private void parseMessages(JSONObject messages) {
		try {
			int fromUID;
			if(c_mode_admin) {
				fromUID = 0;
			} else {
				fromUID = Integer.parseInt(getUID());
			}
			// Rows are read only when t_messages_bool is false, and that same value keeps further
			// page requests allowed.
			serverHasMoreMessages = !messages.getBoolean("t_messages_bool");
			if(serverHasMoreMessages) {
				JSONArray messageData = messages.getJSONArray("data");
				ArrayList<Message> newItems = new ArrayList<>();
				for(int i = 0; i < messageData.length(); i++){
					JSONObject message = messageData.getJSONObject(i);
					Log.v(TAG, "parseMessages: " + message.toString());
					int key = message.getInt("key");
					rowHighestLoaded = Math.max(key, rowHighestLoaded);
					String text = message.getString("f_message");
					boolean isLocal = message.getInt("n_from") == fromUID;
					String infoText = "";


					// Info lines pair a sender name with f_date. Example: in admin mode a row with
					// n_from 0 is local and shows n_office_name, while n_from 17 is remote and
					// shows n_name; in user mode a remote row from 0 shows the office name.
					if(isLocal) {
						infoText = fromUID == 0
									? message.getString("n_office_name") + " - " + message.getString("f_date")
									: message.getString("n_name") + " - " + message.getString("f_date");
					} else {
						infoText = message.getInt("n_from") != 0
									? message.getString("n_name") + " - " + message.getString("f_date")
									: message.getString("n_office_name") + " - " + message.getString("f_date");
					}

					JSONArray images = null;
					// A row without f_image_data keeps images null, which makes getView clear that
					// row's image area.
					try {
						images = message.getJSONArray("f_image_data");
					} catch (JSONException je) {
						je.printStackTrace();
					}

					newItems.add(new Message(key, text, infoText, isLocal, images));
				}
				// Items are added only after the whole loop, so a JSON error in any row drops the
				// whole page.
				messageAdapter.addAll(newItems);
				messageAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the copied image as a multipart post to the same function that text messages use, with
	 * an empty f_message and the MIME type of the picked URI.
	 */
	private void postImageUpload(boolean local) {
		showProgress(true);

		File file = new File(mCurrentPhotoPath);
		ContentResolver cR = getContentResolver();
		String contentType = cR.getType(fileUri);
		Ion.with(getApplicationContext())
				.load(getServer() + "/ios.messages.php")
				.setMultipartParameter("function", "php_send_message_ios")
				.setMultipartParameter("load", "true")
				.setMultipartParameter("uid", getUID())
				.setMultipartParameter("u_email", getEmail())
				.setMultipartParameter("password", getPassword())
				.setMultipartParameter("userid", userid)
				.setMultipartParameter("aid", aid_send)
				.setMultipartParameter("uid_send", uid_send)
				.setMultipartParameter("uid_receive", uid_receive)
				.setMultipartParameter("admin_mode", Boolean.toString(admin_mode))
				.setMultipartParameter("f_android", "true")
				.setMultipartParameter("f_message", "")
				.setMultipartParameter("c_mode_admin", String.valueOf(c_mode_admin))
				.setMultipartParameter("c_mode_chat_list", String.valueOf(c_mode_chat_list))
				.setMultipartParameter("filename", filename_temp)
				.setMultipartFile("image", contentType, file)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						JSONObject reply = null;

						try {
							if (capturedFile != null) {
								capturedFile.delete();
							}
							if (result == null) {
								throw new JSONException("Error: No internet connection.");
							}
							reply = new JSONObject(result);

							if (!reply.getBoolean("error")) {
								// A successful upload reloads from row 0 rather than adding a
								// local row, because a local row carries no images.
								f_refresh_messages(0, false);
							} else {
								Toast.makeText(getApplicationContext(), "There was a error sending your message. Please try again.", Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e2) {
							Toast.makeText(getApplicationContext(), "There was a error uploading the file. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
						}
						// Hides the spinner on every outcome, including after the reload started
						// on success.
						showProgress(false);

					}
				});

	}

	/**
	 * Fetches one page starting at next_pos within the current date bounds; the toast flag only
	 * adds a notice on success.
	 */
	public void f_refresh_messages(int next_pos, boolean toast) {
		Log.d(TAG, String.format(
				"f_refresh_messages: f_uid:%s userid:%s mode_admin:%s start:%s end:%s",
				uid_receive,
				userid,
				String.valueOf(c_mode_admin),
				f_messages_start, f_messages_end));
		// Row 0 means a fresh load. The list is emptied, its rows seen are counted again and the
		// spinner shown, while any other offset appends a page to what is already loaded.
		if(next_pos == 0) {
			showProgress(true);
			messageAdapter.clear();
			rowHighestSeen = 0;
		}
		
		Ion.with(getApplicationContext())
		.load(getServer() + "/ios.messages.php")
		.setLogging(TAG, Log.DEBUG)
		.setBodyParameter("function", "php_ios_messages_ios")
		.setBodyParameter("load", "true")
		.setBodyParameter("uid", getUID())
		.setBodyParameter("u_email", getEmail())
		.setBodyParameter("password", getPassword())
		.setBodyParameter("f_uid", uid_receive)
		.setBodyParameter("userid", userid)
		.setBodyParameter("c_mode_admin", String.valueOf(c_mode_admin))
		.setBodyParameter("c_mode_chat_list", String.valueOf(c_mode_chat_list))
		.setBodyParameter("f_messages_start", f_messages_start)
		.setBodyParameter("f_messages_end", f_messages_end)
		.setBodyParameter("row", String.valueOf(next_pos))
		.setBodyParameter("f_android", "true")
		.asString()
		.success(response -> new UtilFunc.JSONObjectBuilderTask().setCallback(new FutureCallback<JSONObject>() {
			@Override
			public void onCompleted(Exception e, JSONObject result) {
				// UtilFunc.JSONObjectBuilderTask turns the raw string into a JSONObject; this
				// callback hides the spinner and then either parses the page or reports the error.
				showProgress(false);
				if(e == null) {
					if(toast) Toast.makeText(getApplicationContext(), "Data loaded.", Toast.LENGTH_LONG).show();
					parseMessages(result);
				} else {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "There was a error loading the data. Please try again.", Toast.LENGTH_LONG).show();
				}
			}
		}).execute(response))
		.fail(e -> {
			// A failed request also hides the spinner, and it shows a different toast from a
			// failed parse.
			showProgress(false);
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "There was a error reading the data. Please try again.", Toast.LENGTH_LONG).show();
		});
	}
	/**
	 * Cross-fades the list and the spinner over the short animation time. Visibility is set at
	 * once and set again at the end of the animation, so the final state holds however the fade
	 * ends.
	 */
	private void showProgress(final boolean show) {
		mListview.setVisibility(show ? View.GONE : View.VISIBLE);
		mListview.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mListview.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});

		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mProgressView.animate()
				.setDuration(shortAnimTime)
				.alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});
	}
}
