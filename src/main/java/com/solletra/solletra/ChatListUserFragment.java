/*
 * Shows the account's chat conversations, or its SMS threads, as a list fetched from the server,
 * with a selection mode for marking rows and a quick search. Each resume calls updateChatSMSData,
 * which posts the account fields, the current selection and the search state. parseResults then
 * checks the reply's error flag and hands the reply to parseChatList, which turns either the
 * "data" or the "sms_data" array into maps for createAdapter. The adapter's getView paints unread
 * rows and loads a row image with Glide. Its click handler either toggles a row's n_id in
 * t_selection_data or opens MessagesActivity or SMSActivity. sms_mode, t_selection_mode and the
 * search fields are state shared by the request builders and the click handler.
 */
package com.solletra.solletra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import com.solletra.solletra.admin.SolletraFragment;
import com.solletra.solletra.admin.chat.ChatListFragment;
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

public class ChatListUserFragment extends SolletraFragment {

    private static final String TAG = ChatListFragment.class.getSimpleName();

    /**
     * Selection-mode menu items; the c_selection_mode methods toggle them so that either the mode
     * button or the cancel and save pair is visible.
     */
    private MenuItem action_mark_cancel_btn;
    private MenuItem action_mark_save_btn;
    private MenuItem action_mark_mode_btn;

    private MenuItem action_message_search;

    private View mProgressView;


    /**
     * Static, so the flag is shared by every instance of this fragment; onViewCreated resets it to
     * false, and the row click handler reads it to choose between toggling a selection and opening
     * a conversation.
     */
    private static Boolean t_selection_mode;

    private ListView lv;

    private TextView f_no_list_text;

    private int shortAnimTime;
    /**
     * Holds the n_id values of rows picked in selection mode. An id is present at most once, since
     * the click handler adds it only when removing it failed. Both request builders encode this
     * list and then empty it.
     */
    private List<String> t_selection_data = new ArrayList<String>();
    /**
     * Chooses SMS over chat: the chatupdate parameter is sent as its negation, searchMessages
     * fills the matching search field, and a row click opens SMSActivity instead of
     * MessagesActivity.
     */
    private boolean sms_mode = false;

    private String chat_search = "";
    private String sms_search = "";
    /**
     * Say whether a search is active for each mode; searchMessages sets exactly one of them.
     */
    private boolean b_chat_search = false;
    private boolean b_sms_search = false;

    Boolean sms_enabled;

    public static ChatListUserFragment newInstance() {
        ChatListUserFragment fragment = new ChatListUserFragment();
        return fragment;
    }

    public ChatListUserFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chatlist_user, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        sms_enabled = false;
        Log.d(TAG, "onViewCreated: ");
        super.onViewCreated(view, savedInstanceState);

        mProgressView = view.findViewById(R.id.f_chat_refresh_progress);
        f_no_list_text = (TextView) view.findViewById(R.id.f_no_chat_list_text);
        lv = (ListView) view.findViewById(R.id.f_chat_listview);

        // Search flags and the static selection flag start off each time a view is made, so state
        // from an earlier instance does not carry into this one.
        b_chat_search = false;
        b_sms_search = false;

        t_selection_mode = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");

        setHasOptionsMenu(true);

        // Platform short animation duration in milliseconds, used by showProgress for both fades.
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so coming back from MessagesActivity or SMSActivity reloads
        // the list from the server.
        updateChatSMSData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Enters selection mode: row clicks now toggle a selection instead of opening a conversation,
     * and the menu swaps the mode button for cancel and save.
     */
    private void c_selection_mode() {
        t_selection_mode = true;

        action_mark_mode_btn.setVisible(false);
        action_mark_cancel_btn.setVisible(true);
        action_mark_save_btn.setVisible(true);
    }

    private void c_selection_mode_cancel() {
        // Clear t_selection_data
        while (!t_selection_data.isEmpty()) {
            t_selection_data.remove(0);
        }

        t_selection_mode = false;
        action_mark_mode_btn.setVisible(true);
        action_mark_cancel_btn.setVisible(false);
        action_mark_save_btn.setVisible(false);
        // With a null argument parseChatList returns false at once and leaves the adapter
        // unchanged. invalidateViews then reruns getView for the visible rows, which repaints each
        // cell from its unread flag and so removes the selection highlight.
        parseChatList(null);
        lv.invalidateViews();
    }

    /**
     * Leaves selection mode and sends the selection: t_selection_data is kept here, and
     * updateChatSMSData encodes it into t_selection_mark before clearing it.
     */
    private void c_selection_mode_save() {
        t_selection_mode = false;
        action_mark_mode_btn.setVisible(true);
        action_mark_cancel_btn.setVisible(false);
        action_mark_save_btn.setVisible(false);
        updateChatSMSData();
    }

    /**
     * Shows the quick search dialog box
     */
    private void showSearchDialog() {
        // Passing null as the value starts the search field empty.
        promptSearchText("Calendar Search", "Enter a customer name, phone number or address to search for appointments.", null);
    }

    /**
     * Returns false on every path. When t_chat_bool is true it reads "data" as an object; a
     * missing or mistyped key is printed and swallowed.
     */
    private boolean parseSMSResults(JSONObject json_results) {
        boolean return_value = false;

        if (json_results == null) {
            return return_value;
        }

        try {
            if (json_results.getBoolean("t_chat_bool")) {
                json_results.getJSONObject("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return return_value;
    }

    /**
     * Builds the row maps from a server reply and installs them through createAdapter. A false
     * t_chat_bool means chat rows under "data"; true means SMS rows under "sms_data", used only if
     * that key is present and not null. Returns true only when an adapter was built, so an empty
     * array still counts as parsed. A missing key or wrong type anywhere, even in one entry, jumps
     * to the catch, skips createAdapter and returns false, leaving the previous list in place.
     */
    private boolean parseChatList(JSONObject json_results) {
        boolean return_value = false;

        if (json_results == null) {
            return return_value;
        }

        try {
            Boolean t_chat_bool = json_results.getBoolean("t_chat_bool");
            if (!t_chat_bool) {
                JSONArray data = json_results.getJSONArray("data");

                // looping through All data
                ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);

                    HashMap<String, String> contact = new HashMap<String, String>();

                    // Chat rows show u_email as the name. The map keys match the from-array of
                    // createAdapter's SimpleAdapter, so renaming one means renaming the other.
                    String f_name = obj.getString("u_email");
                    String f_date = obj.getString("n_date");
                    String f_snippet = obj.getString("n_snippet");
                    String f_uaid = obj.getString("u_aid");
                    String n_id = obj.getString("n_id");

                    // Adding each child node to HashMap key => value
                    contact.put("f_name", f_name);
                    contact.put("f_date", f_date);
                    contact.put("f_snippet", f_snippet);
                    contact.put("f_uaid", f_uaid);
                    contact.put("n_id", n_id);

                    // Image Icon
                    JSONArray f_image_data = null;
                    String largest_image_url = "";
                    // A missing or non-array f_image_data is only logged; largest_image_url stays
                    // empty, and getView then clears the row's image holder.
                    try {
                        f_image_data = obj.getJSONArray("f_image_data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Use the first readable image
                    if (f_image_data != null) {
                        // Parse JSON
                        for (int i_index = 0; i_index < f_image_data.length(); i_index++) {
                            try {
                                String f_image_data_value = f_image_data.getString(i_index);
                                largest_image_url = f_image_data_value;
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Add Image URL To Contact
                    contact.put("f_image_data", largest_image_url);

                    // Count Unread Messages
                    int chat_unread = obj.getInt("n_unread");
                    if (chat_unread == 1) {
                        contact.put("f_unread", "1");
                    } else {
                        contact.put("f_unread", "0");
                    }
                    // adding contact to contact list
                    contactList.add(contact);
                }

                createAdapter(contactList);
                return_value = true;
            } else if (json_results.has("sms_data") && !json_results.isNull("sms_data")) {
                JSONArray data = json_results.getJSONArray("sms_data");

                // looping through All data
                ArrayList<HashMap<String, String>> contactList = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);

                    // The SMS field names differ from the chat branch, but name, DateSnippet,
                    // snippet, id and key map onto the same row keys, so one adapter layout serves
                    // both.
                    String f_name = obj.getString("name");
                    String f_date = obj.getString("DateSnippet");
                    String f_snippet = obj.getString("snippet");
                    String f_uaid = obj.getString("id");
                    String n_id = obj.getString("key");
                    String n_phonenumber = obj.getString("phonenumber");
                    HashMap<String, String> contact = new HashMap<String, String>();

                    // Adding each child node to HashMap key => value
                    contact.put("f_name", f_name);
                    contact.put("f_date", f_date);
                    contact.put("f_snippet", f_snippet);
                    contact.put("f_uaid", f_uaid);
                    contact.put("n_id", n_id);
                    contact.put("f_phonenumber", n_phonenumber);

                    // Count Unread Messages
                    int chat_unread = obj.getInt("unread");
                    if (chat_unread == 1) {
                        contact.put("f_unread", "1");
                    } else {
                        contact.put("f_unread", "0");
                    }

                    // adding contact to contact list
                    contactList.add(contact);
                }
                createAdapter(contactList);
                return_value = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return return_value;
    }

    /**
     * Does nothing when the fragment has no activity, for instance when a network reply arrives
     * after it was detached, because SimpleAdapter needs a context.
     */
    private void createAdapter(ArrayList<HashMap<String, String>> contactList) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Binds six map keys to six TextViews in chat_list_item by position. f_image_data and
        // f_phonenumber are not bound; getView and the click handler read them from the item map
        // instead.
        SimpleAdapter adapter = new SimpleAdapter(activity, contactList,
                R.layout.chat_list_item, new String[]{
                "f_name", "f_date", "f_snippet", "f_uaid", "f_unread", "n_id"}, new int[]{
                R.id.f_name, R.id.f_date, R.id.f_snippet, R.id.f_uaid, R.id.f_unread, R.id.n_id}) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the current item from ListView
                final View row = super.getView(position, convertView, parent);
                final HashMap<String, String> item_map = (HashMap) this.getItem(position);

                final LinearLayout cell = (LinearLayout) row.findViewById(R.id.f_chat_list_cell);
                final TextView unread_text = (TextView) row.findViewById(R.id.f_unread);

                int colorAccent;
                int colorTransparent;
                int colorSelected;
                final Context context_final = ChatListUserFragment.this.getContext();

                // Without a context the theme colors can't be resolved, so fixed colors are used
                // to still draw the row.
                if (context_final == null) {
                    // Default Values
                    colorAccent = Color.CYAN;
                    colorTransparent = Color.WHITE;
                    colorSelected = 12566463;
                } else {
                    colorAccent = ContextCompat.getColor(ChatListUserFragment.this.getContext(), R.color.colorAccent);
                    colorTransparent = ContextCompat.getColor(ChatListUserFragment.this.getContext(), android.R.color.transparent);
                    colorSelected = ContextCompat.getColor(context_final, R.color.colorSelected);
                }

                final int backgroundDefaultColor = colorAccent;
                final int backgroundEmptyColor = colorTransparent;
                final int backgroundSelectedColor = colorSelected;
                // The unread state comes from the text bound to f_unread, "1" or "0" as set in
                // parseChatList.
                final boolean message_unread = "1".equals(unread_text.getText().toString());

                // Repainted on every getView, so a recycled row never keeps the previous item's
                // background; unread rows get the accent color and read rows transparent.
                cell.setBackgroundColor((message_unread) ? backgroundDefaultColor : backgroundEmptyColor);

                // IMAGES HOLDER
                final String image_url = item_map.get("f_image_data");
                final LinearLayout images_layout = (LinearLayout) row.findViewById(R.id.f_image_holder);
                // Recycled rows keep their ImageViews. An image is added only when no child
                // already carries the same URL, in place of another row's image, and an empty URL
                // clears the holder. Every child's tag must be an ImageTag, or the cast throws.
                if (!"".equals(image_url)) {
                    int imgCount = images_layout.getChildCount();
                    boolean foundImage = false;
                    for (int x = 0; x < imgCount; x++) {
                        if (TextUtils.equals(((ImageTag) images_layout.getChildAt(x).getTag()).image_url, image_url)) {
                            foundImage = true;
                            break;
                        }
                    }

                    if (!foundImage) {
                        images_layout.removeAllViews();
                        ImageView imgView = new ImageView(row.getContext());
                        ImageTag tag_image = new ImageTag(ChatListUserFragment.this);
                        tag_image.image_url = image_url;
                        // The max height and the padding values below are in pixels.
                        imgView.setMaxHeight(50);
                        imgView.setTag(tag_image);

                        int paddingLeft = 15;
                        int paddingTop = 45;
                        int paddingRight = 15;
                        int paddingBottom = 5;

                        imgView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                        // override(1000) requests the image at 1000 by 1000 pixels instead of the
                        // view's measured size.
                        Glide.with(row.getContext()).load(image_url).apply(new RequestOptions().override(1000)).into(imgView);
                        images_layout.addView(imgView);
                    }
                } else {
                    images_layout.removeAllViews();
                }

                // Set on Click Listener
                row.setOnClickListener(v -> {

                    if (t_selection_mode) {
                        // Highlight and Add
                        TextView f_n_id = row.findViewById(R.id.n_id);
                        final String n_id = f_n_id.getText().toString();

                        // List.remove returns true only if the id was already selected, so one
                        // call both tests and deselects; otherwise the id is added and the cell
                        // highlighted.
                        if (t_selection_data.remove(n_id)) {
                            // REMOVE THE SAVED CHECK
                            cell.setBackgroundColor((message_unread) ? backgroundDefaultColor : backgroundEmptyColor);
                        } else {
                            // ADD TO THE SAVED CHECK
                            t_selection_data.add(n_id);
                            cell.setBackgroundColor(backgroundSelectedColor);
                        }

                    } else {
                        // Other Checks
                        if (sms_mode) {
                            // SMS Start Activity
                            startSMSActivity(item_map.get("f_uaid"), item_map.get("f_name"), item_map.get("f_phonenumber"));
                        } else {
                            // Start A Chat Messages Activity
                            startMessageActivity(item_map.get("f_name"), item_map.get("f_uaid"));
                        }
                    }
                });
                return row;
            }
        };

        // updating contact list
        lv.setAdapter(adapter);
    }

    private void startSMSActivity(String f_uaid, String f_name, String f_phonenumber) {
        Intent yourIntent = new Intent(getContext(), SMSActivity.class);
        yourIntent.putExtra("f_id", f_uaid);
        yourIntent.putExtra("f_title", f_name);
        yourIntent.putExtra("phonenumber", f_phonenumber);
        startActivity(yourIntent);
    }

    /**
     * Opens the conversation for a 30-day window ending today. Both ends are formatted yyyy-MM-dd
     * in Locale.US, so the digits stay ASCII whatever the device locale.
     */
    private void startMessageActivity(String f_name, String f_uaid) {
        /* Today's date */
        // Message Query
        final Calendar c = Calendar.getInstance();
        String todaysDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());

        /* Date 30 days earlier */
        c.add(Calendar.DAY_OF_MONTH, -30);
        String date30DaysEarlier = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());

        /* OPEN ACTIVITY MESSAGES */
        Intent yourIntent = new Intent(getContext(), MessagesActivity.class);
        yourIntent.putExtra("f_messages_start", date30DaysEarlier);
        yourIntent.putExtra("f_messages_end", todaysDate);
        yourIntent.putExtra("c_mode_admin", false);
        yourIntent.putExtra("f_title", f_name);
        yourIntent.putExtra("uid_receive", f_uaid);
        startActivity(yourIntent);
    }

    /**
     * Shows the progress UI and hides the chat list.
     */
    private void showProgress(final boolean show) {
        lv.setVisibility(show ? View.GONE : View.VISIBLE);
        lv.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lv.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    // Update Selected Chat Data
    private void updateChatData() {
        // The selection is encoded before the list is emptied. Because of
        // Collections.singletonList, the outer array has the whole list as its one element, so ids
        // x and y go out as [["x","y"]].
        final JSONArray t_selection_data_json = new JSONArray(Collections.singletonList(t_selection_data));

        // Clear t_selection_data
        while (!t_selection_data.isEmpty()) {
            t_selection_data.remove(0);
        }

        // Ion sends the POST asynchronously. On success the raw string goes to
        // UtilFunc.JSONObjectBuilderTask, whose callback gets either an error or the parsed
        // object; fail covers request errors.
        Ion.with(getActivity())
                .load(getServer() + "/ios.messages.php")
                .setBodyParameter("function", "php_ios_get_list_solletra")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("android", "true")
                .setBodyParameter("t_selection_mark", String.valueOf(t_selection_data_json))
                .asString()
                .success(result_string -> new UtilFunc.JSONObjectBuilderTask()
                        .setCallback((error, json_output) -> {
                            showProgress(false);

                            if (error == null) {
                                parseResults(json_output);
                            } else {
                                error.printStackTrace();

                                Toast.makeText(getContext(), "There was an error loading the data. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        })
                        .execute(result_string))
                .fail(error -> {
                    error.printStackTrace();

                    Toast.makeText(getContext(), "There was an error reading the data. Please try again.", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Main list request, called from onResume, c_selection_mode_save and searchMessages. It sends
     * the marked ids, chatupdate as the opposite of sms_mode, and the chat search flag and text,
     * then routes the reply through parseResults.
     */
    private void updateChatSMSData() {

        // The spinner is hidden again when the request succeeds or fails.
        showProgress(true);

        final JSONArray t_selection_data_json = new JSONArray(Collections.singletonList(t_selection_data));

        // Clear t_selection_data
        while (!t_selection_data.isEmpty()) {
            t_selection_data.remove(0);
        }

        // Built after the list was emptied, so t_selection_sms carries an outer array holding one
        // empty array.
        final JSONArray sms_selection_data_json = new JSONArray(Collections.singletonList(t_selection_data));

        Ion.with(getActivity())
                .load(getServer() + "/ios.messages.php")
                .setBodyParameter("function", "php_ios_chat_list_user_mode")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                // chat parameters
                .setBodyParameter("t_selection_mark", String.valueOf(t_selection_data_json))
                .setBodyParameter("t_selection_sms", String.valueOf(sms_selection_data_json))
                .setBodyParameter("rowChat", "0")
                .setBodyParameter("chatupdate", Boolean.toString(!sms_mode))
                .setBodyParameter("f_searched_chat", Boolean.toString(b_chat_search))
                .setBodyParameter("f_search_text_chat", chat_search)
                .setBodyParameter("t_chat_unread", "false")
                .setBodyParameter("android", "true")
                .asString()
                .success(result_string -> new UtilFunc.JSONObjectBuilderTask()
                        .setCallback((error, json_output) -> {
                            showProgress(false);

                            if (error == null) {
                                parseResults(json_output);
                            } else {
                                error.printStackTrace();

                                Toast.makeText(getContext(), "There was an error loading the data. Please try again.", Toast.LENGTH_LONG).show();
                            }
                        })
                        .execute(result_string))
                .fail(error -> {
                    // Request failure: the success callback never runs, so the spinner shown at
                    // the start is hidden here.
                    showProgress(false);
                    error.printStackTrace();

                    Toast.makeText(getContext(), "There was an error reading the data. Please try again.", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * An "error" value of true shows a toast; otherwise parseChatList decides between showing the
     * list and the no-messages text. A reply without a boolean "error" throws into the catch,
     * which hides the spinner and shows a toast.
     */
    private void parseResults(JSONObject json_output) {
        try {
            Boolean error_ion = json_output.getBoolean("error");

            if (error_ion) {
                Toast.makeText(getContext(), "There was an error loading the data. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                boolean parsed = parseChatList(json_output);

                if (parsed) {
                    if (getActivity() != null) {
                        // After a successful parse the app's notifications are cleared through the
                        // messaging service, but only while the fragment still has an activity.
                        SolletraFirebaseMessagingService.dismissApplicationNotifications(getActivity().getApplication());
                    }
                    f_no_list_text.setVisibility(View.INVISIBLE);
                    lv.setVisibility(View.VISIBLE);
                } else {
                    f_no_list_text.setText("You have no messages.");
                    f_no_list_text.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.INVISIBLE);
                }
                showProgress(false);
            }
        } catch (JSONException e) {
            showProgress(false);
            Toast.makeText(getContext(), "There was a error loading the data. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Quick Search Methods
     */
    private void searchMessages(String query) {
        // Exactly one search flag is set, by mode, and the query goes to that mode's field; an
        // empty query still marks the search as active.
        b_chat_search = !sms_mode;
        b_sms_search = sms_mode;

        if (sms_mode) {
            sms_search = query;
        } else {
            chat_search = query;
        }

        updateChatSMSData();
    }

    /**
     * Shows a search dialog filled with value, or empty when value is null. Both the OK button and
     * the keyboard action run searchMessages with the field's text.
     */
    private void promptSearchText(String title, String message, final String value) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(title);
        alert.setMessage(message);

        View view_layout = getLayoutInflater().inflate(R.layout.dialog_search_layout, null);
        final EditText input = (EditText) view_layout.findViewById(R.id.input_search);
        if (value == null) {
            input.setText("");
        } else {
            input.setText(value);
        }

        alert.setCancelable(true);
        alert.setView(view_layout);

        alert.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
            dialog.dismiss();
            searchMessages(input.getText().toString());
        });

        alert.setNegativeButton(android.R.string.cancel,
                (dialog, which) -> dialog.cancel());
        // show() returns the dialog that the editor listener must dismiss, so the listener is
        // attached after this call.
        final AlertDialog alertDialog = alert.show();

        input.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            // IME_NULL covers the Enter key of a hardware keyboard, alongside the Done and Search
            // keyboard actions.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                alertDialog.dismiss();
                searchMessages(v.getText().toString());
                handled = true;
            }
            // Returning false for other actions lets the EditText handle them as usual.
            return handled;
        });
    }
}
