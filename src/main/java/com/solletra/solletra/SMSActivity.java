/*
 * Shows a text-message conversation with one contact, loaded from the server script ios.sms.php,
 * and lets the user send text or upload an image to that contact. onCreate reads the contact from
 * the launching intent, wires up the list, send and test buttons, and calls f_refresh_messages,
 * whose JSON reply goes through parseMessages into MessageAdapter. Sending text posts the message
 * and, on success, appends it locally without reloading. Picking an image runs cameraOpen, then
 * onActivityResult copies the image to a temp file for postImageUpload, which reloads the whole
 * list. While the screen is resumed, a local broadcast receiver appends incoming messages as
 * remote cells.
 */
package com.solletra.solletra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivity extends SolletraActivity {

    public static final String TAG = SMSActivity.class.getSimpleName();

    /**
     * addressbookid and userid come from the base class in onCreate. name and titleMessage both
     * hold the f_title extra: name is sent to the server, and titleMessage is the action-bar title
     * and a receiver filter category.
     */
    public String addressbookid, name, userid, titleMessage;
    /**
     * f_id identifies the conversation in refresh requests. phonenumber is sent with every request
     * and compared with each record's f_from to tell the contact's messages apart.
     */
    private String f_id, phonenumber;
    private EditText f_msg;
    int shortAnimTime;
    private View mListview, mProgressView;

    private MessageAdapter messageAdapter;
    /**
     * Passed to f_refresh_messages in onCreate. Its value 0 makes that first call clear the list
     * and show the spinner.
     */
    private int rowHighestSeen = 0;
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Set in onActivityResult before postImageUpload, which asks the ContentResolver for this
     * URI's MIME type, so the order of those two steps matters.
     */
    private Uri fileUri;
    /**
     * Display name of the picked document, sent as the "filename" part. It is reset to "" on every
     * activity result, so a failed lookup sends an empty name.
     */
    public String filename_temp = "";
    /**
     * Absolute path of the temp copy that postImageUpload opens as the multipart file.
     */
    String mCurrentPhotoPath;
    File capturedFile = null;

    /**
     * Registered only between onResume and onPause, so broadcasts arrive only while this screen is
     * in the foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: message recognized as SMSActivity");
            final String title = intent.getStringExtra("title");
            final String message = intent.getStringExtra("message");
            // messages sent from this screen are ignored
            if (!intent.hasCategory("smssend")) {
                Log.d(TAG, "onReceive: you pressed the test button");
                // The incoming text appears as a toast and as a remote cell (local_user false),
                // timestamped on this device rather than by the server.
                Toast.makeText(SMSActivity.this, title + ": " + message, Toast.LENGTH_SHORT).show();
                addNewMessage(message, false);
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_layout);
        // Duration used by both fades in showProgress.
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        addressbookid = getUID();
        userid = getUserID();
        f_id = getIntent().getStringExtra("f_id");
        phonenumber = getIntent().getStringExtra("phonenumber");
        titleMessage = name = getIntent().getStringExtra("f_title");

        //set the view
        messageAdapter = new MessageAdapter(this);
        ListView listView = findViewById(R.id.f_messages_listview);
        listView.setAdapter(messageAdapter);
        mListview = findViewById(R.id.f_messages_list);
        mProgressView = findViewById(R.id.f_refresh_progress);

        //add send button functionality
        f_msg = findViewById(R.id.f_msg);
        // IME_NULL covers the Enter key of a hardware keyboard. Returning true consumes the action
        // so the keyboard does not also handle it.
        f_msg.setOnEditorActionListener((textView, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                f_send_message();
                return true;
            }
            return false;
        });

        ImageButton mSendButton = findViewById(R.id.f_send_button);
        mSendButton.setOnClickListener(view -> f_send_message());

        ImageButton testButton = findViewById(R.id.f_test_button);
        // Sends a local broadcast tagged "smssend". The resumed receiver's filter matches it, but
        // onReceive skips intents with that category.
        testButton.setOnClickListener(view -> {
            Intent intent = new Intent("FIREBASE_MESSAGE_BROADCAST");
            intent.addCategory("smssend");
            intent.putExtra("title", "test");
            intent.putExtra("message", "test");
            // sendBroadcast returns false when no registered filter matches, for example when no
            // receiver is registered.
            boolean success = LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            if(!success){
                Toast.makeText(this, "Filter didn't catch it", Toast.LENGTH_SHORT).show();
            }
        });

        //set actionbar
        MenuHelper.ActionBarHelper.customInflateActionBar(SMSActivity.this, titleMessage);
        // Initial load: row 0 clears the adapter and shows the spinner until the reply arrives.
        f_refresh_messages(rowHighestSeen);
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
        // An intent passes this filter only if every category it carries is listed here. Intents
        // with no category, with "smssend", or with the contact title as category are delivered,
        // and intents with any other category are not.
        IntentFilter intentFilter = new IntentFilter("FIREBASE_MESSAGE_BROADCAST");
        intentFilter.addCategory("smssend");
        intentFilter.addCategory(titleMessage);
        Log.d(TAG, "onResume: BroadcastReciever registered");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: BroadcastReciever unregistered");
        LocalBroadcastManager.getInstance(SMSActivity.this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item other than the camera button, including the home/up arrow, closes the screen.
        switch (item.getItemId()) {
            case R.id.sms_action_camera_btn:
                cameraOpen();
                return true;
            default:
                finish();
                return true;
        }
    }

    /**
     * Opens the system document picker limited to image/jpeg inside a chooser. Request code 123 is
     * what onActivityResult checks for.
     */
    public void cameraOpen(){
        Intent intent = new Intent()
                .setType("image/jpeg")
                .setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(Intent.createChooser(intent, "Select a photo"),
                123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        filename_temp = "";
        // A cancelled pick or another request code leaves only the cleared filename_temp behind.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            fileUri = uri;
            String fileName = "";

            // A file URI gives its name from the path, and a content URI from the provider's
            // DISPLAY_NAME column. Any other scheme leaves the name empty.
            if ("file".equals(uri.getScheme())) {
                fileName = (new File(uri.getPath())).getName();
            } else if ("content".equals(uri.getScheme())) {
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                cursor.getColumnNames();
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    fileName = cursor.getString(columnIndex);
                    cursor.close();
                }
            }
            filename_temp = fileName;

            // The picked content is copied to a local temp file because the multipart upload takes
            // a File. Both streams are closed even if the copy throws.
            try {
                InputStream inputStream = getContentResolver().openInputStream(uri);
                // retrieve the extension of the file
                ContentResolver cR = getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // For example, a provider reporting image/jpeg gives the extension "jpg", so a
                // picked "beach.jpg" becomes a temp file named "beach_tmp", then random digits,
                // then ".jpg".
                String extension = mime.getExtensionFromMimeType(cR.getType(fileUri));

                // The temp file takes the display name without its extension, plus the extension
                // mapped from the MIME type. createTempFile needs a prefix of at least three
                // characters and otherwise throws IllegalArgumentException, so "_tmp" is appended.
                File f = File.createTempFile(FilenameUtils.removeExtension(fileName) + "_tmp",'.'+extension);
                f.deleteOnExit();
                try (FileOutputStream outputStream = new FileOutputStream(f)) {
                    IOUtils.copy(inputStream, outputStream);
                } finally {
                    inputStream.close();
                }
                // Must be set before postImageUpload, which builds its File from this path.
                mCurrentPhotoPath = f.getAbsolutePath();

                // Any IOException from the lookup, copy or temp-file creation only prints a stack
                // trace, and nothing is uploaded.
                postImageUpload(false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sms_menu, menu);
        return true;
    }

    // Executes when the user sends the typed message
    public void f_send_message() {
        // The field is cleared even when nothing is sent. TextUtils.isEmpty only rejects null or
        // zero length, so whitespace-only text is still sent.
        String f_message = f_msg.getText().toString();
        f_msg.setText("");
        if (!TextUtils.isEmpty(f_message)) {
            f_messages_send(f_message);
        }
    }

    /**
     * Posts the text as form fields along with the account credentials. The reply must be JSON
     * with a boolean "error" key. A missing key or unparsable body ends in the same toast as a
     * server-reported error.
     */
    void f_messages_send(final String f_message) {
        Ion.with(getApplicationContext())
                .load(getServer()+"/ios.sms.php")
                .setLogging(TAG, Log.DEBUG)
                .setBodyParameter("function", "php_ios_send_sms")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("name", name)
                .setBodyParameter("phonenumber", phonenumber)
                .setBodyParameter("userid", getUID())
                .setBodyParameter("f_message", f_message)
                .asString()
                .setCallback((e, result) -> {
                    try {
                        // Ion delivers a null result when the request itself fails. It is turned
                        // into a JSONException so that one catch shows the error toast.
                        if (result == null) {
                            throw new JSONException("Error: No internet connection.");
                        }
                        JSONObject thisResult = new JSONObject(result);
                        if (thisResult.getBoolean("error")) {
                            Toast.makeText(getApplicationContext(), "There was a error sending your message. Please try again.", Toast.LENGTH_LONG).show();
                        } else {
                            // On success the message is appended as a local cell instead of
                            // reloading, so it shows this device's time, not the server's.
                            addNewMessage(f_message, true);
                        }
                    } catch (JSONException e1) {
                        Toast.makeText(getApplicationContext(), "There was a error sending your message. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void addNewMessage(String message, boolean local_user) {
        // Ad-hoc messages get id 0 and no images. The info text is the current time in the default
        // locale's short date-time format.
        messageAdapter.add(new Message(0, message, SimpleDateFormat.getInstance().format(Calendar.getInstance().getTime()), local_user, null));
        messageAdapter.notifyDataSetChanged();
    }

    private void parseMessages(JSONObject result) {
        try {
        // When t_messages_bool is true, nothing is parsed and the adapter keeps whatever it had.
        if (!result.getBoolean("t_messages_bool")) {

            final JSONArray jArray = result.getJSONArray("data");
            String tempF_message, tempdate, tempUser;
            JSONObject json_data;
            int tempID;
            ArrayList<Message> messagesList = new ArrayList<>();
            Message message;

            for (int i = 0; i < jArray.length(); i++) {
                json_data = jArray.getJSONObject(i);
                // Get an output element by ID
                tempID = json_data.getInt("key");
                tempF_message = json_data.getString("f_message");
                boolean from_contact;
                // from_contact means the sender is the contact's phone number and not an admin.
                // Message receives the inverse, so the contact's messages use the remote cell and
                // everything else uses the local cell.
                if (!json_data.optBoolean("admin") && phonenumber.equals(json_data.getString("f_from"))) {
                    from_contact = true;
                } else {
                    from_contact = false;
                }

                // The info line is "sender - date". Contact messages with a nonzero numeric f_from
                // show the phone number, admin messages show the office name, and other messages
                // show the phone number. A contact record whose f_from is not numeric makes getInt
                // throw, which drops the whole batch in the outer catch.
                if (from_contact) {
                    if (json_data.getInt("f_from") != 0){
                        tempdate = phonenumber + " - " + json_data.getString("f_date");
                    } else {
                        tempdate = json_data.getString("n_office_name") + " - " + json_data.getString("f_date");
                    }
                } else if (json_data.getBoolean("admin")) {
                    tempdate = json_data.getString("n_office_name") + " - " + json_data.getString("f_date");
                } else {
                    tempdate = phonenumber + " - " + json_data.getString("f_date");
                }

                // A record without f_image_data keeps a null array, so its cell shows no images.
                JSONArray imagesArray = null;
                try {
                    imagesArray = json_data.getJSONArray("f_image_data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                message = new Message(tempID, tempF_message, tempdate, !from_contact, imagesArray);
                // Inserting at index 0 reverses the server order. For example, data [A, B, C]
                // becomes [C, B, A] before being appended after any rows already in the adapter.
                messagesList.add(0, message);
            }
            messageAdapter.addAll(messagesList);
            messageAdapter.notifyDataSetChanged();
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postImageUpload(boolean captureCheck) {
        // Sends the same account and contact fields as a text message, but as multipart form
        // parts, with the temp copy as the "image" part.
        showProgress(true);
        File f = new File(mCurrentPhotoPath);
        ContentResolver cR = getContentResolver();
        // The MIME type comes from the original URI, not from the temp file, and labels the
        // "image" part.
        String type = cR.getType(fileUri);

        Ion.with(getApplicationContext())
                .load(getServer() + "/ios.sms.php")
                .setMultipartParameter("function", "php_ios_send_sms")
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("phonenumber", phonenumber)
                .setMultipartParameter("name", name)
                .setMultipartParameter("userid", getUID())
                .setMultipartParameter("filename", filename_temp)
                .setMultipartFile("image", type, f)
                .asString()
                .setCallback( (Exception e, String result) -> {
                    // A null or non-JSON reply shows the upload-failure toast, and a reply with
                    // "error" true shows the send-failure toast. Either way the spinner is hidden
                    // at the end.
                    try {
                        if (capturedFile!=null){
                            capturedFile.delete();
                        }
                        if (result == null) {
                            throw new JSONException("Error: No internet connection.");
                        }
                        final JSONObject thisResult = new JSONObject(result);
                        if (thisResult.getBoolean("error")) {
                            Toast.makeText(getApplicationContext(), "There was a error sending your message. Please try again.", Toast.LENGTH_LONG).show();
                        } else {
                            // A successful upload reloads the full conversation so the server's
                            // record of the image, with its URLs, is shown.
                            f_refresh_messages(0);
                        }
                    } catch (JSONException e1) {
                        Toast.makeText(getApplicationContext(), "There was a error uploading the file. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                    }
                    showProgress(false);

                });
        }

    public void f_refresh_messages(int row) {
        // Only a row of 0 clears the adapter and shows the spinner. Any other value appends the
        // parsed reply to the current rows.
        if (row == 0) {
            showProgress(true);
            messageAdapter.clear();
        }
        // The "row" field is always sent as "0", whatever row is. On success, the reply string
        // goes to UtilFunc.JSONObjectBuilderTask, whose callback gets either an error or the
        // parsed JSONObject.
        Ion.with(getApplicationContext())
                .load(getServer() + "/ios.sms.php")
                .setLogging(TAG, Log.DEBUG)
                .setBodyParameter("function", "php_ios_sms")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("f_id", f_id)
                .setBodyParameter("name", name)
                .setBodyParameter("phonenumber", phonenumber)
                .setBodyParameter("row", String.valueOf(0))
                .asString()
                .success(result -> new UtilFunc.JSONObjectBuilderTask().setCallback((error, json) -> {
                    // The spinner is hidden before parsing, whatever the outcome of the
                    // conversion.
                    showProgress(false);
                    if (error == null) {
                        parseMessages(json);
                    } else {
                        error.printStackTrace();
                        Toast.makeText(getApplicationContext(), "There was a error loading the data. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }).execute(result))
                .fail(e -> {
                    // Reached when the HTTP request fails, before any parsing happens.
                    showProgress(false);
                    e.printStackTrace();
                    Toast.makeText(SMSActivity.this.getApplicationContext(), "There was a error reading the data. Please try again.", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Visibility is set both before the fade and in onAnimationEnd, so each view ends fully shown
     * or gone once the alpha animation completes.
     */
    private void showProgress(final boolean show) {
        // fade between the message list and the progress spinner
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

    public class MessageAdapter extends BaseAdapter {
        /**
         * Index 0 is the local-user layout and index 1 the remote one. getItemViewType returns
         * these indexes, and getView maps them back to layout ids.
         */
        private int[] f_tableCellIDs = new int[]{
                R.layout.messages_cell_local,
                R.layout.messages_cell_remote
        };
        private List<Message> messageList = new ArrayList<>();
        Context context;

        MessageAdapter(Context context) {
            // The application context is kept so the adapter does not hold the activity. It is
            // used for inflating rows and for Glide.
            this.context = context.getApplicationContext();
        }

        public void add(Message singleMessage) {
            messageList.add(singleMessage);
        }

        public void addAll(ArrayList<Message> messageArrayList) {
            messageList.addAll(messageArrayList);
        }

        public void clear() {
            messageList.clear();
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Returning 2 makes ListView keep separate recycle pools, so a recycled convertView
            // always has the layout, and holder ids, of the row's type.
            return f_tableCellIDs.length;
        }

        @Override
        public int getItemViewType(int position) {
            return messageList.get(position).f_local_user() ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Message currentMessage = messageList.get(position);
            View messageView;
            MessageViewHolder holder;
            if (convertView == null) {
                LayoutInflater messageInflater = LayoutInflater.from(context);
                int viewType = f_tableCellIDs[getItemViewType(position)];
                // Inflating with a null parent ignores any layout parameters declared on the
                // cell's root.
                messageView = messageInflater.inflate(viewType, null);
                holder = new MessageViewHolder(messageView, viewType);
                messageView.setTag(holder);
            } else {
                messageView = convertView;
                holder = (MessageViewHolder) messageView.getTag();
            }

            holder.f_message_body.setText(currentMessage.getText());
            holder.f_message_info.setText(currentMessage.getInfoText());
            if (currentMessage.getImages() != null) {
                holder.f_image_holder.removeAllViews();
                JSONArray jarray = currentMessage.getImages();
                for (int i = 0; i < jarray.length(); i++) {
                    try {
                        final String image_url = jarray.getString(i);
                        //check if the url already exists
                        boolean imageExists = false;
                        // The holder was cleared above, so a recycled row shows no image of another
                        // message. A URL that is already a child is not added again, and every
                        // child must carry an ImageTag because its tag is cast here.
                        for (int j = 0, n = holder.f_image_holder.getChildCount(); j < n; ++j) {
                            ImageTag tag = (ImageTag) holder.f_image_holder.getChildAt(j).getTag();
                            if (image_url.equals(tag.image_url)) {
                                imageExists = true;
                                break;
                            }
                        }
                        if (!imageExists) {
                            ImageView m_image = new ImageView(context);
                            ImageTag m_image_info = new ImageTag();
                            m_image_info.image_url = image_url;
                            m_image.setTag(m_image_info);
                            // The first image gets a larger top padding (45 versus 5) to separate
                            // it from the message text.
                            if (i == 0) {
                                m_image.setPadding(15, 45, 15, 5);
                            } else {
                                m_image.setPadding(15, 5, 15, 5);
                            }
                            // Tapping an image opens ViewPhotoActivity with that image's URL.
                            m_image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(getApplicationContext(), ViewPhotoActivity.class);
                                    intent.putExtra(ViewPhotoActivity.EXTRA_VIEW_URL, image_url);
                                    startActivity(intent);
                                }
                            });
                            // Glide loads the URL asynchronously into the new view, which is added
                            // to the holder right away.
                            Glide.with(context).load(image_url).into(m_image);
                            holder.f_image_holder.addView(m_image);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else{
                // A message without images clears the holder too.
                holder.f_image_holder.removeAllViews();
            }
            return messageView;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids change when rows are inserted or cleared.
            return position;
        }

        /**
         * Caches the three child views of a cell so that recycled rows skip findViewById.
         */
        class MessageViewHolder {
            TextView f_message_body, f_message_info;
            LinearLayout f_image_holder;

            MessageViewHolder(View v, int viewCode) {
                // viewCode is the layout resource id, not the view-type index, so the ids used
                // here must match the layout chosen in getView.
                if (viewCode == R.layout.messages_cell_local) {
                    f_message_body = v.findViewById(R.id.f_message_local);
                    f_message_info = v.findViewById(R.id.f_message_info_local);
                    f_image_holder = v.findViewById(R.id.f_image_holder_local);
                } else {
                    f_message_body = v.findViewById(R.id.f_message_remote);
                    f_message_info = v.findViewById(R.id.f_message_info_remote);
                    f_image_holder = v.findViewById(R.id.f_image_holder_remote);
                }
            }
        }

        /**
         * Stored as the tag of each image view so that getView can compare URLs already shown in a
         * holder.
         */
        class ImageTag{
            String image_url;
            ImageTag(){
            }
        }
    }
}
