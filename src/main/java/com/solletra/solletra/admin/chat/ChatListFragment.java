/*
 * Shows a list of conversations: staff chat threads, or customer SMS threads when SMS is enabled
 * and the customers button was tapped. updateChatSMSData posts the current mode, search state and
 * marked entries with Ion, then parseResults turns the JSON reply into rows through parseChatList
 * and createAdapter. The options menu adds a search prompt and a selection mode in which tapping a
 * row toggles its n_id in t_selection_data. Those ids go to the server with the next reload and
 * are then cleared. The menu items are stored in onCreateOptionsMenu, and the selection-mode
 * methods rely on them being set.
 */
package com.solletra.solletra.admin.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solletra.solletra.SolletraFirebaseMessagingService;
import com.solletra.solletra.MessagesActivity;
import com.solletra.solletra.R;
import com.solletra.solletra.SMSActivity;
import com.solletra.solletra.UtilFunc;
import com.solletra.solletra.admin.SolletraFragment;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListFragment extends SolletraFragment {

    private static final String TAG = ChatListFragment.class.getSimpleName();

    /**
     * Menu items captured in onCreateOptionsMenu so that entering or leaving selection mode can
     * show and hide them.
     */
    private MenuItem action_message_search;
    private MenuItem action_mark_mode_btn;
    private MenuItem action_mark_cancel_btn;
    private MenuItem action_mark_save_btn;

    /**
     * True while row taps mark entries instead of opening a conversation; read by every row click
     * listener.
     */
    private static Boolean t_selection_mode;
    /**
     * n_id values of the marked rows, in tap order, with no duplicates because a second tap
     * removes the id again.
     */
    private List<String> t_selection_data = new ArrayList<String>();
    /**
     * False lists staff chats, true lists customer SMS threads; it also decides which screen a row
     * tap opens.
     */
    private boolean sms_mode = false;

    /**
     * The last search text entered for each mode, kept separately so switching lists does not
     * overwrite the other mode's text.
     */
    private String chat_search = "";
    private String sms_search = "";

    /**
     * Whether the next request should filter by the matching search text. Tapping a mode button
     * clears that mode's flag.
     */
    private boolean b_chat_search = false;
    private boolean b_sms_search = false;

    private View mProgressView;
    private TextView f_no_list_text;
    private ListView lv;
    /**
     * Set from getSMSEnabled with Boolean.parseBoolean, which yields true only for the text "true"
     * in any letter case, and false for null or any other value.
     */
    Boolean sms_enabled;
    /**
     * Duration used by showProgress for its fades, read once the activity exists.
     */
    private int shortAnimTime;

    public static ChatListFragment newInstance() {
        return new ChatListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        return inflater.inflate(R.layout.fragment_chatlist, null);
    }

    @Override
    public void onViewCreated(View v, final Bundle savedInstanceState) {
        // Parsed before the buttons below are shown or hidden.
        sms_enabled = Boolean.parseBoolean(getSMSEnabled());
        Log.d(TAG, "onViewCreated: ");
        super.onViewCreated(v, savedInstanceState);
        mProgressView = v.findViewById(R.id.f_chat_refresh_progress);
        f_no_list_text = v.findViewById(R.id.f_no_chat_list_text);
        lv = v.findViewById(R.id.f_chat_listview);

        // Each new view starts without search filters, even though the last search texts are kept.
        b_chat_search = false;
        b_sms_search = false;

        // Employees button: switch to the chat list and drop its search filter before reloading.
        v.findViewById(R.id.btn_employees).setOnClickListener(view -> {
            sms_mode = false;
            b_chat_search = false;
            updateChatSMSData();
        });
        // Customers button: switch to the SMS list and drop its search filter before reloading.
        v.findViewById(R.id.btn_customers).setOnClickListener(view -> {
            sms_mode = true;
            b_sms_search = false;
            updateChatSMSData();
        });
        Button btnEmployees = v.findViewById(R.id.btn_employees);
        Button btnCustomers = v.findViewById(R.id.btn_customers);
        // When SMS is disabled both buttons are hidden, and sms_mode keeps its starting value of
        // false, because only the customers button sets it to true.
        if(sms_enabled) {
            btnCustomers.setVisibility(View.VISIBLE);
            btnEmployees.setVisibility(View.VISIBLE);
        }
        else {
            btnCustomers.setVisibility(View.GONE);
            btnEmployees.setVisibility(View.GONE);
        }

        // Selection mode always starts off when the view is created, whatever state the shared
        // static flag held before.
        t_selection_mode = false;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
        setHasOptionsMenu(true);

        // The platform's short animation duration, in milliseconds.
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.chat_list_menu, menu);
        // Any of these may be null if the menu resource lacks the id. The selection-mode methods
        // call setVisible on them without checking.
        action_message_search = menu.findItem(R.id.action_message_search);
        action_mark_mode_btn = menu.findItem(R.id.action_mark_mode_btn);
        action_mark_cancel_btn = menu.findItem(R.id.action_mark_cancel_btn);
        action_mark_save_btn = menu.findItem(R.id.action_save_contact);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each known item is handled here. Unknown ids also fall through to return true, so no
        // other handler receives them.
        switch (item.getItemId()) {
            case R.id.action_mark_cancel_btn:
                c_selection_mode_cancel();
                return true;
            case R.id.action_mark_mode_btn:
                c_selection_mode();
                return true;
            case R.id.action_save_contact:
                c_selection_mode_save();
                return true;
            case R.id.action_message_search:
                showSearchDialog();
                return true;

        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from a conversation screen shows fresh snippets
        // and unread state.
        updateChatSMSData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Swaps the mark button for the cancel and save buttons. Rows already bound pick up the new
     * mode on their next tap because the listener reads the flag at click time.
     */
    private void c_selection_mode() {
        t_selection_mode = true;
        action_mark_mode_btn.setVisible(false);
        action_mark_cancel_btn.setVisible(true);
        action_mark_save_btn.setVisible(true);
    }

    /**
     * Removes entries from the front until the list is empty, so the marks are dropped without
     * being sent.
     */
    private void c_selection_mode_cancel() {
        while (!t_selection_data.isEmpty()) {
            t_selection_data.remove(0);
        }
        t_selection_mode = false;
        action_mark_mode_btn.setVisible(true);
        action_mark_cancel_btn.setVisible(false);
        action_mark_save_btn.setVisible(false);
        // Rebinds the rows, so the ones marked lose the selection colour.
        lv.invalidateViews();
    }

    /**
     * Leaves selection mode but keeps the marks; the reload below sends them as t_selection_mark
     * and then empties the list.
     */
    private void c_selection_mode_save() {
        t_selection_mode = false;
        action_mark_mode_btn.setVisible(true);
        action_mark_cancel_btn.setVisible(false);
        action_mark_save_btn.setVisible(false);
        updateChatSMSData();
    }

    /**
     * Opens the search prompt with an empty field; the entered text is applied to whichever list
     * is showing.
     */
    private void showSearchDialog() {
        promptSearchText("Calendar Search",
                "Enter a customer name, phone number or address to search for appointments.", null);
    }

    private boolean parseSMSResults(final JSONObject j) {
        if (j == null)
            return false;
        try {
            boolean t_chat_bool = j.getBoolean("t_chat_bool");
            if (t_chat_bool) {
                JSONObject sms_data_obj = j.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds the row maps for the adapter. When t_chat_bool is false the chat threads come from
     * "data"; when it is true the SMS threads come from "sms_data". Returns true once an adapter
     * is set, even for an empty array. Returns false for a null reply, a missing or null
     * "sms_data", or any JSON error.
     */
    private boolean parseChatList(final JSONObject j) {
        if (j == null)
            return false;
        try {
            boolean t_chat_bool = j.getBoolean("t_chat_bool");
            if (t_chat_bool == false) {
                JSONArray data = j.getJSONArray("data");
                ArrayList<HashMap<String, String>> feedList = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject chat_data = data.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    // A missing key in any entry throws, which abandons the whole list and makes
                    // the method return false.
                    String u_email = chat_data.getString("u_email");
                    String n_date = chat_data.getString("n_date");
                    String n_snippet = chat_data.getString("n_snippet");
                    String u_aid = chat_data.getString("u_aid");
                    String n_id = chat_data.getString("n_id");
                    // The reply's keys are renamed to the f_ keys that the adapter binds; in chat
                    // mode the displayed name is the sender's email.
                    item.put("f_name", u_email);
                    item.put("f_date", n_date);
                    item.put("f_snippet", n_snippet);
                    item.put("f_uaid", u_aid);
                    item.put("n_id", n_id);

                    // The image array is optional: when it is missing the error is logged and the
                    // row gets an empty url.
                    JSONArray image_array = null;
                    String first_image_url = "";
                    try {
                        image_array = chat_data.getJSONArray("f_image_data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (image_array != null) {
                        // Takes the first entry that can be read as a string and stops. For
                        // ["a.jpg", "b.jpg"] the row gets "a.jpg", and an unreadable first entry
                        // is skipped in favour of the next.
                        for (int c = 0; c < image_array.length(); c++) {
                            try {
                                first_image_url = image_array.getString(c);
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    item.put("f_image_data", first_image_url);

                    // Only an n_unread of exactly 1 counts as unread. The "1" or "0" is bound into
                    // the f_unread view, and getView reads it back from there to colour the row.
                    if (chat_data.getInt("n_unread") == 1)
                        item.put("f_unread", "1");
                    else
                        item.put("f_unread", "0");

                    feedList.add(item);
                }

                createAdapter(feedList);
                return true;
            } else {
                // The SMS branch needs "sms_data" both present and not JSON null; otherwise the
                // method returns false and the empty-list text is shown.
                if (j.has("sms_data") && !j.isNull("sms_data")) {
                    JSONArray sms_data_array = j.getJSONArray("sms_data");
                    ArrayList<HashMap<String, String>> feedList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < sms_data_array.length(); i++) {
                        JSONObject sms_data = sms_data_array.getJSONObject(i);
                        String name_data = sms_data.getString("name");
                        String sms_date = sms_data.getString("DateSnippet");
                        String sms_snippet = sms_data.getString("snippet");
                        String u_aid = sms_data.getString("id");
                        String n_id = sms_data.getString("key");
                        // Only SMS rows carry a phone number, and it is passed on when a row opens
                        // the SMS screen.
                        String sms_phonenumber = sms_data.getString("phonenumber");
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("f_name",name_data);
                        item.put("f_date", sms_date);
                        item.put("f_snippet", sms_snippet);
                        item.put("f_uaid", u_aid);
                        item.put("n_id", n_id);
                        item.put("f_phonenumber",sms_phonenumber);

                        if(sms_data.getInt("unread") == 1)
                            item.put("f_unread","1");
                        else {
                            item.put("f_unread","0");
                        }

                        feedList.add(item);
                    }
                    createAdapter(feedList);
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it binds the six keys to the six view
     * ids in the same order, so the n_id and f_unread values end up as view text that the row code
     * reads back.
     */
    private void createAdapter(final ArrayList<HashMap<String, String>> data) {
        FragmentActivity act = getActivity();
        if (act == null)
            return;
        SimpleAdapter adapter = new SimpleAdapter(act, data, R.layout.chat_list_item, new String[]{"f_name", "f_date", "f_snippet", "f_uaid","f_unread", "n_id"}, new int[]{R.id.f_name, R.id.f_date, R.id.f_snippet, R.id.f_uaid,  R.id.f_unread, R.id.n_id}) {
            //Bind tags
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView binds the text. convertView may be a recycled row that still holds
                // the colours and images of another entry.
                final View rowView = super.getView(position, convertView, parent);
                final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
                final LinearLayout row = rowView.findViewById(R.id.f_chat_list_cell);
                TextView tv = rowView.findViewById(R.id.f_unread);

                // Fallback colours for when the fragment has no context; once it is attached they
                // are replaced with the resource colours.
                int colorAccent = Color.CYAN;
                int colorTransparent = Color.WHITE;
                int colorSelection = 12566463;

                Context context = getContext();
                if (context != null) {
                    colorAccent = ContextCompat.getColor(getContext(), R.color.colorAccent);
                    colorTransparent = ContextCompat.getColor(getContext(), android.R.color.transparent);
                    colorSelection = ContextCompat.getColor(context, R.color.colorSelected);
                }

                // Effectively final copies, so the click lambda below can capture them.
                int finalColorAccent = colorAccent;
                int finalColorTransparent = colorTransparent;
                int finalColorSelection = colorSelection;

                // Unread state is read from the text just bound, not from the map.
                boolean unread = "1".equals(tv.getText().toString());
                // Set on every bind so a recycled row does not keep the previous entry's
                // background.
                row.setBackgroundColor(unread ? finalColorAccent : finalColorTransparent);

                //Bind images
                String url = item.get("f_image_data");
                //Check if the url is in the group already

                LinearLayout imageHolder = rowView.findViewById(R.id.f_image_holder);

                // Rows with an image url look through the holder for a child already tagged with
                // that url, so rebinding the same row can leave its image in place. Every child is
                // cast to ImageTagList, so only views added here may go into the holder.
                if (url != "") {
                    int count = imageHolder.getChildCount();
                    boolean add = true;
                    for (int c = 0; c < count; c++) {
                        View iv = imageHolder.getChildAt(c);
                        ImageTagList imageTag = (ImageTagList) iv.getTag();
                        if (imageTag.image_url == url) {
                            add = false;
                            break;
                        }
                    }

                    //If not found then add to layout
                    if (add) {
                        // A recycled row may still hold another entry's image, which goes first.
                        imageHolder.removeAllViews();
                        ImageView imageView = new ImageView(context);
                        ImageTagList imageTag = new ImageTagList(ChatListFragment.this);
                        imageTag.image_url = url;
                        imageView.setMaxHeight(50);
                        imageView.setTag(imageTag);
                        imageView.setPadding(15, 45, 15, 5);
                        // Glide loads the image asynchronously into the view, with the request
                        // sized through override(1000).
                        Glide.with(context).load(url).apply(new RequestOptions().override(1000)).into(imageView);
                        imageHolder.addView(imageView);
                    }
                } else {
                    // Rows without an image url clear anything left in the holder from a recycled
                    // row.
                    imageHolder.removeAllViews();
                }
                // In selection mode a tap toggles the row's n_id. remove returns true when the id
                // was marked, and the row then goes back to its unread or plain colour; otherwise
                // the id is added and the row takes the selection colour. Outside selection mode a
                // tap opens the SMS or chat screen, depending on the mode at the time of the tap.
                rowView.setOnClickListener(v -> {
                    if (t_selection_mode) {
                        TextView t = rowView.findViewById(R.id.n_id);
                        String notes_id = t.getText().toString();
                        boolean contains = t_selection_data.remove(notes_id);
                        if (contains) {
                            row.setBackgroundColor(unread ? finalColorAccent : finalColorTransparent);
                        } else {
                            t_selection_data.add(notes_id);
                            row.setBackgroundColor(finalColorSelection);
                        }

                    } else {
                        if(sms_mode){
                            startSMSActivity(item.get("f_uaid"),item.get("f_name"),item.get("f_phonenumber"));
                        }else {
                            startMessageActivity(item.get("f_name"), item.get("f_uaid"));
                        }
                    }
                });
                return rowView;
            }
        };

        lv.setAdapter(adapter);
    }

    /**
     * Opens the SMS conversation, passing the row's id, display name and phone number as extras.
     */
    private void startSMSActivity(String f_id, String f_title, String phonenumber) {
        Intent smsIntent = new Intent(getContext(), SMSActivity.class);

        smsIntent.putExtra("f_id",f_id);
        smsIntent.putExtra("f_title",f_title);
        smsIntent.putExtra("phonenumber",phonenumber);
        startActivity(smsIntent);
    }

    /**
     * Opens the chat conversation for a 30-day window that ends today. Calendar.add rolls back
     * across month and year boundaries, and both ends are formatted yyyy-MM-dd in the US locale.
     */
    private void startMessageActivity(final String title, final String uid) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String currentDate = dateFormat.format(calendar.getTime());
        calendar.add(Calendar.DATE, -30); //Go 30 days into the past
        String olderDate = dateFormat.format(calendar.getTime());
        Intent intent = new Intent(getContext(), MessagesActivity.class);
        intent.putExtra("f_messages_start", olderDate);
        intent.putExtra("f_messages_end", currentDate);
        intent.putExtra("c_mode_admin", true);
        intent.putExtra("f_title", title);
        intent.putExtra("uid_receive", uid);
        startActivity(intent);
    }

    /**
     * Cross-fades the list and the progress view. Visibility is set both at once and again when
     * each animation ends, so the final state holds even if a later call interrupts the fade.
     */
    private void showProgress(final boolean show) {

        lv.setVisibility(show ? View.GONE : View.VISIBLE);
        lv.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                lv.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    //Reload the chat list, sending the currently marked entries
    private void updateChatData() {
        //Convert to json for server
        JSONArray jarray = new JSONArray(Collections.singletonList(t_selection_data));
        // The marks are wrapped as one nested element, then the list is emptied so each mark is
        // sent with only one request.
        while (!t_selection_data.isEmpty()) {
            t_selection_data.remove(0);
        }

        // Posts the credentials and marks to the messages endpoint. On success the reply string is
        // turned into JSON and handed to parseResults, and on failure a toast is shown.
        Ion.with(getActivity())
                .load(getServer() + "/ios.messages.php")
                .setBodyParameter("function", "php_ios_get_list_solletra")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("android", "true")
                .setBodyParameter("t_selection_mark", String.valueOf(jarray))
                .asString()
                .success(result -> new UtilFunc.JSONObjectBuilderTask().setCallback((error, json) -> {
                    showProgress(false);
                    if (error == null) {
                        parseResults(json);
                    } else {
                        error.printStackTrace();
                        Toast.makeText(getContext(), "There was an error loading the data. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }).execute(result)).fail(e -> {
            e.printStackTrace();
            Toast.makeText(getContext(), "There was an error reading the data. Please try again.", Toast.LENGTH_LONG).show();
        });
    }

    //Reload the chat or SMS list, sending the currently marked entries and search state
    private void updateChatSMSData() {
        //Convert to json for server
        showProgress(true);
        // The marked ids are wrapped as a single nested element. The list is emptied right after,
        // so marks go out with this request only.
        JSONArray jarray = new JSONArray(Collections.singletonList(t_selection_data));
        while (!t_selection_data.isEmpty()) {
            t_selection_data.remove(0);
        }

        JSONArray jarray_sms = new JSONArray(Collections.singletonList(t_selection_data));
        // chatupdate and smsupdate are always opposite values taken from sms_mode. Both modes'
        // search flags and texts are sent, and the row offsets are 0.
        Ion.with(getActivity())
                .load(getServer() + "/ios.messages.php")
                .setBodyParameter("function", "php_ios_get_list_solletra_ios")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("t_selection_mark", String.valueOf(jarray))
                .setBodyParameter("t_selection_sms", String.valueOf(jarray_sms))
                .setBodyParameter("rowChat", "0")
                .setBodyParameter("rowSms", "0")
                .setBodyParameter("chatupdate", Boolean.toString(!sms_mode))
                .setBodyParameter("smsupdate", Boolean.toString(sms_mode))
                .setBodyParameter("f_searched_chat",Boolean.toString(b_chat_search))
                .setBodyParameter("f_searched_sms",Boolean.toString(b_sms_search))
                .setBodyParameter("f_search_text_chat",chat_search)
                .setBodyParameter("f_search_text_sms",sms_search)
                .setBodyParameter("t_chat_unread","false")
                .setBodyParameter("t_sms_unread","false")
                .setBodyParameter("sms_enabled","true")
                .setBodyParameter("android", "true")
                .asString()
                .success(result -> new UtilFunc.JSONObjectBuilderTask().setCallback((error, json) -> {
                    // The progress view is hidden before parsing, whether or not the JSON
                    // conversion succeeded.
                    showProgress(false);
                    if (error == null) {
                        parseResults(json);
                    } else {
                        error.printStackTrace();
                        Toast.makeText(getContext(), "There was an error loading the data. Please try again.", Toast.LENGTH_LONG).show();
                    }
                }).execute(result)).fail(e -> {
            e.printStackTrace();
            // A failed request also hides the progress view, so the spinner does not stay up.
            showProgress(false);
            Toast.makeText(getContext(), "There was an error reading the data. Please try again.", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * A true "error" field shows a toast. A reply without that field throws and lands in the
     * catch, which also hides the progress view.
     */
    private void parseResults(JSONObject result) {
        try {
            boolean error = result.getBoolean("error");
            if (error) {
                Toast.makeText(getContext(), "There was an error loading the data. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                if (parseChatList(result)) {
                    // The reply can arrive after the fragment has been detached, so the activity
                    // is checked before dismissing the app's notifications.
                    FragmentActivity act = getActivity();
                    if (act != null) {
                        SolletraFirebaseMessagingService.dismissApplicationNotifications(act.getApplication());
                    }
                    // Rows were parsed, so the empty text is hidden and the list is shown.
                    f_no_list_text.setVisibility(View.INVISIBLE);
                    lv.setVisibility(View.VISIBLE);
                } else {
                    f_no_list_text.setText("You have no messages.");
                    f_no_list_text.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.INVISIBLE);
                    // showProgress(false) shows the list again, so the old rows are taken out.
                    lv.setAdapter(null);
                }
                // Called again after the list state is set, so the last visibility change comes
                // from showProgress.
                showProgress(false);
            }
        } catch (JSONException e) {
            showProgress(false);
            Toast.makeText(getContext(), "There was a error loading the data. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the current mode's search flag is set. For example, in SMS mode "smith" sets
     * b_sms_search to true and sms_search to "smith", clears b_chat_search and leaves chat_search
     * unchanged.
     */
    private void searchMessages(final String s) {
        b_chat_search = !sms_mode;
        b_sms_search = sms_mode;
        if (sms_mode)
            sms_search = s;
        else
            chat_search = s;

        updateChatSMSData();
    }

    /**
     * A null text starts the field empty; any other text is shown in the field for editing.
     */
    private void promptSearchText(String title, String message, String text) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(title);
        alert.setMessage(message);

        View view = getLayoutInflater().inflate(R.layout.dialog_search_layout, null);
        EditText editText = view.findViewById(R.id.input_search);
        if (text == null) {
            editText.setText("");
        } else {
            editText.setText(text);
        }

        alert.setCancelable(true);
        alert.setView(view);

        // OK closes the dialog and searches with the field's text, which may be empty.
        alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            dialog.dismiss();
            searchMessages(editText.getText().toString());
        });

        alert.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dialog.cancel());

        // The shown dialog is kept so the keyboard action below can close it.
        final AlertDialog dialog = alert.show();

        editText.setOnEditorActionListener((v, actionId, keyEvent) -> {
            // Done, Search, and IME_NULL (sent for a hardware Enter key) all submit the same way
            // as OK; other actions are left to the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {

                dialog.dismiss();
                searchMessages(v.getText().toString());

                return true;
            }
            return false;
        });
    }
}
