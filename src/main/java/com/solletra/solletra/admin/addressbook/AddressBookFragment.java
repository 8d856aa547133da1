/*
 * Lists contacts fetched from a server, filtered by a search text, in a RecyclerView.
 * fetchAddressBook sets request parameters on an activity-scoped view model and refreshes it. The
 * view model's data observer hands each payload to updateData, which starts a
 * ParseAddressBookTask; that task streams the JSON on a background thread and publishes contacts
 * in pages into the one list the adapter shows. The loading observer drives the progress bar, and
 * only a hidden bar lets a row click open the contact editor, unless a parent fragment or activity
 * implementing OnContactClickedListener takes the click. onViewCreated must run before
 * onActivityCreated, which wires the search view and starts the first fetch.
 */
package com.solletra.solletra.admin.addressbook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solletra.solletra.SolletraActivity;
import com.solletra.solletra.Contact;
import com.solletra.solletra.ContactActivity;
import com.solletra.solletra.R;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.admin.SolletraFragment;
import com.solletra.solletra.admin.SolletraViewModel;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddressBookFragment extends SolletraFragment {

    public static final String TAG = AddressBookFragment.class.getSimpleName();

    /**
     * True, the default when absent, keeps the search view GONE until search() shows it; false
     * keeps it visible.
     */
    private static final String ARG_HIDING_SEARCH = "HIDING_SEARCH";
    private static final String ARG_CLIENT_NAME = "CLIENT_NAME";


    interface OnContactClickedListener{
        void onContactClicked(Contact contact);
    }

    /**
     * parseData queues a page only once it holds more than this, so full pages carry 47 contacts.
     */
    private static final int CONTACTS_PAGE_SIZE = 46;
    /**
     * Set in onAttach; when present it receives every row click and the editor does not open.
     */
    private OnContactClickedListener mOnContactClickedListener;

    public static AddressBookFragment newInstance(String clientname,boolean hidableSearch){

        AddressBookFragment fragment = new AddressBookFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CLIENT_NAME,clientname);
        args.putBoolean(ARG_HIDING_SEARCH, hidableSearch);
        fragment.setArguments(args);
        return fragment;
    }


    public AddressBookFragment() {
        super();
    }
    private ProgressBar mProgress;

    /**
     * Last query sent as f_search; closing the search view does not reset it.
     */
    private String search_text="";
    /**
     * Visibility the search view returns to after a submit, a close or an emptied query.
     */
    private int searchViewRestState=View.GONE;

    private AddressBookAdapter mAddressBookAdapter;
    private ParseAddressBookTask parseTask;

    private SearchView mSearchView;
    private RecyclerView mAddressList;

    /**
     * One list instance, created in onViewCreated, that the adapter displays and every parse task
     * empties and refills.
     */
    private List<Contact> mAddressBook=null;
    private SolletraViewModel addressbookViewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        return inflater.inflate(R.layout.fragment_addressbook,container,false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgress = view.findViewById(R.id.data_progress);
        mAddressList = view.findViewById(R.id.address_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mAddressList.setLayoutManager(mLayoutManager);
        mAddressBook = new ArrayList<>();
        mAddressBookAdapter = new AddressBookAdapter(getActivity(),mAddressBook) {
            @Override
            public void onContactClicked(Contact contact){
                if(mOnContactClickedListener!=null){
                    mOnContactClickedListener.onContactClicked(contact);
                    return;
                }
                // The editor opens only while no load is in progress, since showProgress sets the
                // bar GONE once loading ends.
                if(mProgress.getVisibility() == View.GONE){
                    Intent intent = new Intent(getActivity(),ContactActivity.class);
                    // contact.id must hold a decimal integer, or Integer.parseInt throws
                    // NumberFormatException.
                    intent.putExtra("CONTACT_ID",Integer.parseInt(contact.id));
                    intent.putExtra("CONTACT",contact);
                    startActivityForResult(intent,ContactActivity.CONTACT_ACTIVITY_EDIT);
                }
            }
        };
        mAddressList.setAdapter(mAddressBookAdapter);

        String clientname ="";
        Bundle args = getArguments();
        if(args!=null) {
            clientname = args.getString(ARG_CLIENT_NAME,"");
        }

        boolean is_search_over_view = true;
        if(args!=null) {
            is_search_over_view = args.getBoolean(ARG_HIDING_SEARCH,is_search_over_view);
        }
        searchViewRestState = is_search_over_view?View.GONE:View.VISIBLE;

        mSearchView = view.findViewById(R.id.contact_search);

        // An empty client name fetches with "a" as the search; a name of "Ann" fetches with "Ann"
        // and also shows it in the search view.
        search_text = clientname.length() > 0? clientname:"a";
        mSearchView.setQuery(clientname,clientname.length()>0);
        mSearchView.setVisibility(searchViewRestState); // will be invisible unless hidablesearchview is false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
        // The host must be a SolletraActivity, or this cast throws.
        SolletraActivity activity = (SolletraActivity) getActivity();

        if (activity == null)
            return;

        // Scoped to the activity, so the view model outlives this fragment's view and is the same
        // instance for every fragment there that asks for AddressBookViewModel.
        ViewModelProvider addressVMProvider = new ViewModelProvider(activity);
        this.addressbookViewModel = addressVMProvider.get(AddressBookViewModel.class);
        setupObservers(addressbookViewModel);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search_text = query;
                fetchAddressBook(addressbookViewModel);
                mSearchView.setVisibility(searchViewRestState);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Emptying the query only restores visibility; the list keeps its last results
                // until a submit or close.
                if(newText.length()==0){
                    mSearchView.setVisibility(searchViewRestState);
                }
                // Returning false leaves the SearchView's default handling of typed text in place.
                return false;
            }
        });
        // Closing refetches with search_text unchanged, so the list shows the last submitted
        // search again.
        mSearchView.setOnCloseListener(() -> {
            fetchAddressBook(addressbookViewModel);
            mSearchView.setVisibility(searchViewRestState);
            return true;
        });

        this.fetchAddressBook(addressbookViewModel);

        // Only under AdminActivity does this fragment contribute its menu with the add and search
        // items.
        if(getActivity() instanceof AdminActivity){
            this.setHasOptionsMenu(true);
            ActionBar actionbar = activity.getSupportActionBar();
            Drawable search_icon = activity.getDrawable(R.drawable.search);
            // setBounds takes pixels, so the icon is 36 by 36 pixels whatever the screen density.
            search_icon.setBounds(0,0,36,36);
            search_icon.setTint(activity.getColor(R.color.colorMenuText));
            actionbar.setHomeAsUpIndicator(search_icon);
            actionbar.setDisplayHomeAsUpEnabled(false);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.addressbook_menu,menu);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.addressbook_action_add: {
                Intent newIntent = new Intent(getContext(), ContactActivity.class);
                // A RESULT_OK from the new-contact screen reaches onActivityResult and refetches
                // the list.
                startActivityForResult(newIntent, ContactActivity.CONTACT_ACTIVITY_ADD);
                return true;
            }

            case R.id.addressbook_action_search: {
                // null clears the query without submitting and shows the search view, which
                // matters where it rests GONE.
                search(null);
                return true;
            }
        }
        return false;
    }

    private SolletraViewModel setupObservers(SolletraViewModel addressbookViewModel){
        // Both observers are bound to the view's lifecycle, so they stop when the view is
        // destroyed and are attached again by the next onActivityCreated.
        addressbookViewModel.getData().observe(getViewLifecycleOwner(), newData -> {
            updateData(newData);
        });

        addressbookViewModel.getLoading().observe(getViewLifecycleOwner(),(loading) -> {
            // A null loading value leaves the progress bar as it is.
            if (loading != null) {
                showProgress(loading);
            }
        });
        return addressbookViewModel;
    }
    public void  search(String text){
        if(mSearchView!=null) {
            // Submitting a non-empty text runs onQueryTextSubmit, which stores it and fetches; an
            // empty or null text only clears the field.
            mSearchView.setQuery(text, text!=null && text.length()>0);
            mSearchView.setVisibility(View.VISIBLE); //for calendar of the admin the searchview is set to GONE on startup
            // and is tied to a menu item.
        }
    }
    public void refresh(){
        // addressbookViewModel is assigned in onActivityCreated, so calling this earlier throws
        // NullPointerException in fetchAddressBook.
        fetchAddressBook(addressbookViewModel);
    }


    private void updateData(String data){
        // Each payload starts a new task, and its constructor empties the shared list on the main
        // thread before parsing begins. A task still parsing an earlier payload is cancelled, so
        // its contacts do not join the new list.
        if (parseTask != null) parseTask.cancel(false);
        parseTask = new ParseAddressBookTask(mAddressBook,mAddressBookAdapter);
        parseTask.execute(data);
    }
    /**
     * Abstract so the creator supplies onContactClicked. Rows are bound straight from the list it
     * was given, which must be an ArrayList because the constructor casts it.
     */
    public abstract static class AddressBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnContactClickedListener{

        class ContactViewHolder extends RecyclerView.ViewHolder{
            View contactView;
            ContactViewHolder(View view){
                super(view);
                contactView = view;
            }
        }
        private ArrayList<Contact> mAddressBook;
        /**
         * Compared by identity in onBindViewHolder; a click sets it without notifying, so the
         * highlight appears when that row is next bound.
         */
        private Contact selected;
        /**
         * Held weakly and read in onBindViewHolder only for the highlight colour.
         */
        private WeakReference<Context> wContext;

        protected AddressBookAdapter(Context context, List<Contact> addressbook) {
            mAddressBook = (ArrayList<Contact>) addressbook;
            wContext = new WeakReference<>(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewtype){
            // create a new view
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.address_book_item_layout,parent,false);

            ContactViewHolder  vh = new ContactViewHolder(itemView);
            // The layout's own background, given back to a row that is not the selected one.
            View text = itemView.findViewById(R.id.cash_amount);
            text.setTag(text.getBackground());
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            final Context context = wContext.get();
            TextView text = holder.itemView.findViewById(R.id.cash_amount);
            Contact contact = mAddressBook.get(position);
            // A contact with an empty name and phone number 123 shows as "[no name] 123".
            String display_text = contact.name.length()>0? contact.name: String.format("[no name] %s", contact.phone_number);
            text.setText(display_text);
            if(contact == selected){
                text.setBackgroundColor(context.getColor(android.R.color.secondary_text_light));
            } else {
                // A recycled row may still show another contact's highlight, so it gets the
                // layout's own background back.
                text.setBackground((Drawable) text.getTag());
            }
            text.setOnClickListener((view)->{
                selected = contact;
                onContactClicked(contact);
            });
        }

        @Override
        public int getItemCount(){
            return mAddressBook.size();
        }
    }
    private void fetchAddressBook(SolletraViewModel model){
        // Clearing first keeps parameters from an earlier request out of this one.
        model.clearParams();
        model.setServer(getServer()).setResource("ios.addressbook.php")
                .setParam("function", "php_ios_address_book")
                .setParam("load", "true")
                .setParam("u_email", getEmail())
                .setParam("uid", getUID())
                .setParam("password", getPassword())
                .setParam("f_search", search_text);
        // The response comes back through the getData observer and updateData, not as a return
        // value.
        model.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Any RESULT_OK, from the editor or the new-contact screen, refetches with the current
        // search text.
        if(resultCode==Activity.RESULT_OK) {
            this.refresh();
        }
    }
    /**
     * Parses one JSON payload in doInBackground and queues finished pages in a synchronized list.
     * onProgressUpdate then drains those pages on the main thread into the shared contact list, so
     * that list changes only in the constructor and onProgressUpdate. The list and adapter are
     * held weakly; if either is gone, pages are dropped or the notify is skipped.
     */
    public static class ParseAddressBookTask extends AsyncTask<String,Integer,Integer> {
        private List<List<Contact>> pages;
        private WeakReference<List<Contact>> wAddressBook;
        private final String TAG = ParseAddressBookTask.class.getSimpleName();

        private WeakReference<AddressBookAdapter> wAdapter;
        ParseAddressBookTask(List<Contact> addressbook,AddressBookAdapter adapter){
            // Emptying here, before execute, clears the old contacts even when the new payload is
            // empty or fails to parse.
            addressbook.clear();
            wAdapter = new WeakReference<>(adapter);
            wAddressBook = new WeakReference<>(addressbook);
            // Told at once, so no layout or scroll binds the emptied list's old positions.
            notifyDataSetChanged();
        }
        private void notifyDataSetChanged(){
            AddressBookAdapter adapter = wAdapter.get();
            if(adapter!=null){adapter.notifyDataSetChanged();}
        }
        @Override
        protected Integer doInBackground(String...strings){
            // Filled here and drained on the main thread, so the list is synchronized.
            this.pages = Collections.synchronizedList(new ArrayList<>());
            return updateAddressBook(strings[0]);
        }
        @Override
        protected void onProgressUpdate(Integer... progresses){
            Log.v(TAG,"onProgressUpdate: "+progresses[0]);
            // A cancelled task's pages are dropped: a newer task owns the list.
            if (isCancelled()) return;
            // Several pages may queue between two main-thread callbacks, so all of them are moved,
            // oldest first, before a single notify.
            while(!pages.isEmpty()){
                List<Contact> page = pages.remove(0);
                List<Contact> addressBook = wAddressBook.get();
                if(addressBook!=null){
                    addressBook.addAll(page);
                }
            }
            notifyDataSetChanged();
        }
        @Override
        protected  void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            // A cancelled task never reaches this, because AsyncTask calls onCancelled instead, so
            // only a task that finishes makes this last notify.
            Log.d(TAG, "onPostExecute: "+result);
            notifyDataSetChanged();
        }
        private Integer updateAddressBook(String data){
            Integer items_parsed = 0;
            // A null or empty payload parses nothing and returns 0; the list stays as the
            // constructor left it, empty.
            if(TextUtils.isEmpty(data))
                return items_parsed;
            try {
                this.c_parse_json(data,CONTACTS_PAGE_SIZE);

            } catch(Exception ex){
                ex.printStackTrace();
            }

            List<Contact> addressBook = wAddressBook.get();
            if (addressBook != null) {
                // Counts only the contacts that onProgressUpdate has already moved into the list,
                // which can be fewer than were parsed; the value is only logged.
                items_parsed = addressBook.size();
            }
            return items_parsed;
        }

        /**
         * Each string value is written by reflection into the Contact field that has the same name
         * as the key before it; {"name":"Ann","age":3} sets name and skips the number.
         */
        private Contact c_parse_contact(JsonReader reader)throws IOException {
            Contact contact = new Contact();
            Class contactClass = contact.getClass();
            String fieldName="";
            reader.beginObject();
            while(reader.hasNext()){
                try {
                    JsonToken token = reader.peek();
                    if(JsonToken.NAME.equals(token)){
                        fieldName = reader.nextName();
                        continue;
                    }
                    if (JsonToken.STRING.equals(token)) {
                        String value = reader.nextString();
                        // getDeclaredField sees only fields declared in Contact itself; for an
                        // unknown key the name is logged and its value, already read, is dropped.
                        Field f = contactClass.getDeclaredField(fieldName);
                        // A field this class may not access throws IllegalAccessException, which
                        // is logged. A field that is not a String throws IllegalArgumentException,
                        // which is not caught here and ends the whole parse in updateAddressBook.
                        f.set(contact, value);
                        continue;
                    }
                    if(JsonToken.END_OBJECT.equals(token)){
                        break;
                    }
                    else{
                        // Numbers, booleans, nulls, nested objects and arrays are skipped, so
                        // those keys leave their fields at the defaults.
                        reader.skipValue();
                    }
                } catch(NoSuchFieldException nsfe){
                    Log.d(TAG,"c_parse_contact: field not defined "+fieldName);
                } catch(IllegalAccessException iae){
                    Log.d(TAG,"c_parse_contact: "+iae.getLocalizedMessage());
                }
            }
            reader.endObject();
            return contact;
        }
        private void parseData(JsonReader reader, int page_size)throws IOException {
            reader.beginArray();
            List<Contact> page = new ArrayList<>();
            int items_read=0;
            while(reader.hasNext()){
                // A cancelled parse returns without the final page or endArray; c_parse_json then
                // stops on its own isCancelled check.
                if(this.isCancelled()){
                    Log.d(TAG, "parseData: cancelled");
                    return;
                }
                Contact contact = c_parse_contact(reader);
                items_read++;
                page.add(contact);
                // With page_size 46 a page is queued at 47 contacts, so 100 contacts arrive as
                // pages of 47, 47 and 6.
                if(page.size()>page_size){
                    pages.add(page);
                    page = new ArrayList<>();
                    publishProgress(items_read);// signal the main thread to flush a page
                }
            }
            reader.endArray();
            // Always queued, even when empty, so an empty data array still ends in one publish and
            // notify.
            pages.add(page);
            publishProgress(items_read);// signal the main thread to flush the last page
        }
        /**
         * Only the value of a key named data is read as contacts, through parseData. Other arrays
         * are skipped whole, and other scalar values are skipped and logged. The loop stops when
         * hasNext reports the end of the current object or array, or when the task is cancelled;
         * updateAddressBook ignores the returned 0.
         */
        private int c_parse_json(String data,int page_size)  throws JsonIOException, IOException, JsonParseException, JsonSyntaxException {
            JsonReader reader = new JsonReader(new StringReader(data));
            while(reader.hasNext() && !this.isCancelled()){
                JsonToken token = reader.peek();
                if(JsonToken.BEGIN_OBJECT.equals(token)){
                    reader.beginObject();
                    continue;
                }
                if(JsonToken.NAME.equals(token)){
                    String name = reader.nextName();
                    if(name.equals("data")){
                        this.parseData(reader,page_size);
                    }
                    continue;
                }
                if(JsonToken.BEGIN_ARRAY.equals(token)){
                    reader.skipValue();
                    continue;
                }
                if(JsonToken.END_ARRAY.equals(token)){
                    reader.endArray();
                    continue;
                }
                if(JsonToken.END_OBJECT.equals(token)){
                    reader.endObject();
                    continue;
                }
                reader.skipValue();
                Log.d(TAG,"c_parse_json: [unexpected] "+token);
            }
            return 0;
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        Fragment parent = getParentFragment();
        // A parent fragment, such as the AddressBookDialogFragment that nests this one, takes
        // precedence over the host activity.
        if(parent instanceof OnContactClickedListener){
            mOnContactClickedListener = (OnContactClickedListener) parent;
        }
        else if(context instanceof OnContactClickedListener){
            mOnContactClickedListener = (OnContactClickedListener) context;
        }
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The visibility changes at once, and that is what the adapter's row click checks; the
            // fade and its end listener then set the same visibility again.
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgress.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
    }
}
