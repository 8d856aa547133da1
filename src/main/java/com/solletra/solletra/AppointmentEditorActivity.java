/*
 * Lets the user create, view and edit one calendar appointment, and works with its client, map,
 * status, invoices, notifications and attached files. A new appointment starts as 09:00 to 10:00
 * on the date passed in; an existing one arrives as JSON in the intent, is parsed off the main
 * thread, and is copied into the activity's fields before finishInflateView builds a two-page
 * ViewPager (details with map or street view, then the attachment gallery). Dialog callbacks, the
 * contact broadcast and the card listener write their results back into the same fields and screen
 * views. Save, delete, status, upload, invoice and notification requests are posted with Ion to
 * server endpoints with the stored credentials. Save reads its values from views of the
 * appointment page, so that page must have been bound before a save runs.
 */
package com.solletra.solletra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solletra.solletra.admin.addressbook.AddressBookDialogFragment;
import com.solletra.solletra.admin.gps.GPSFragment;
import com.solletra.solletra.dialogs.AddressDialogFragment;
import com.solletra.solletra.dialogs.AppointmentClientDialogFragment;
import com.solletra.solletra.dialogs.AppointmentInfoDialogFragment;
import com.solletra.solletra.dialogs.AppointmentRepeatDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.StreetViewSource;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * =========================== C A L E N E K ================================
 * <p>
 * An event or meeting action that will show up on the calendar.
 *
 * =========================== C A L E N E K ================================
 */
public class AppointmentEditorActivity extends SolletraActivity
                             implements OnMapReadyCallback,
                             OnStreetViewPanoramaReadyCallback,
                             AppointmentClientDialogFragment.OnCompleteListener,
                             AppointmentRepeatDialogFragment.OnCompleteListener,
                             AppointmentInfoDialogFragment.OnCompleteListener,
                             AddressBookDialogFragment.OnCompleteListener, AddressDialogFragment.OnCompleteListener
{
    final String TAG = AppointmentEditorActivity.class.getSimpleName();

    public static final int CALENDAR_EDIT_APPOINTMENT = 1001;

    //Repeating appointment save types
    public static final int SAVE_SINGLE = 1;
    /**
     * SAVE_ALL is picked by the neutral button of both confirmation dialogs and SAVE_SINGLE by the
     * positive one. The chosen value travels to the server unchanged as b_save_type.
     */
    public static final int SAVE_ALL = 3;

    /**
     * onCreate adds this many minutes to the default start, so a new appointment runs from 09:00
     * to 10:00 on its date.
     */
    public static final int DEFAULT_APPOINTMENT_DURATION_MINUTES = 60;
    protected static final int DEFAULT_APPOINTMENT_START_HOUR = 9;
    protected static final int DEFAULT_APPOINTMENT_START_MINUTE = 0;

    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Request code recordVideo passes to startActivityForResult. onActivityResult matches it and
     * uploads the recorded file only on RESULT_OK.
     */
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;

    /**
     * Local status values kept in the status field. p_paidFromStatus maps them onto the
     * API_P_PAID_* numbering, and PAST_DUE has no counterpart there, so it is sent as not paid.
     */
    public static final int APPOINTMENT_STATUS_NOT_PAID = 0;
    public static final int APPOINTMENT_STATUS_PAST_DUE = 1;
    public static final int APPOINTMENT_STATUS_PAID = 2;
    public static final int APPOINTMENT_STATUS_CANCELLED = 3;
    public static final int APPOINTMENT_STATUS_COMPLETE = 4;

    // API
    public static final int API_P_PAID_NOT_PAID = 0;
    /**
     * The API values also serve as row positions in R.array.status_array. The status dialog
     * preselects row p_paidFromStatus(status) and turns the tapped row back into a local status
     * through these same numbers.
     */
    public static final int API_P_PAID_PAID = 1;
    public static final int API_P_PAID_CANCELLED = 2;
    public static final int API_P_PAID_COMPLETE = 3;

    /**
     * Pattern for start_time and end_time. Because it uses hh with the a marker, a 9:00 start
     * formats as "09:00 AM" and 13:30 as "01:30 PM" after the date part.
     */
    public final static String repeat_time_format = "yyyy-MM-dd hh:mm a";

    /**
     * Display name of the last picked document. onActivityResult clears it on every result, and
     * postImageUpload sends it as the "filename" multipart field, so it is empty for recorded
     * videos.
     */
    public String filename_temp = "";

    /**
     * Holds the activity itself. Request callbacks use it to show toasts.
     */
    private Context fContext;
    /**
     * Path of the local file postImageUpload sends. It is set by createVideoFile, by
     * createImageFile, or by the copy of a picked document in onActivityResult.
     */
    String mCurrentPhotoPath;
    /**
     * Assigned in finishInflateView. The notes, notification and invoice dialogs inflate through
     * it, so they depend on inflation having finished.
     */
    LayoutInflater mLayoutInflater;

    /**
     * Stays null until the appointment page is first shown. setStatus checks it, and
     * connectMapView and connectStreetView read its scroll view.
     */
    private AppointmentEditViewHolder apptViewHolder;

    /**
     * Starts as the CALENDAR_EID extra and is later replaced by the loaded record's "eid". In
     * schedule mode it is parsed to an int to pick the matching element of the data array.
     */
    private String c_eid;
    /**
     * Empty when the CALENDAR_OID extra is absent. It is sent as "oid" with uploads, invoices and
     * notifications, and handed to PaymentsActivity.
     */
    private String c_oid;
    private String c_uid;
    /**
     * Password from the base class. It is copied into each send task and posted with every
     * request.
     */
    private String c_password;
    private String c_email;
    private String c_phone_number;

    /**
     * Parsed attachment array. It is null when there are no attachments, and loadGallery then
     * leaves the gallery as it is.
     */
    private JSONArray json_photos;
    /**
     * These four views are captured by setGallery when the photo page is bound. showProgress and
     * postImageUpload need them set.
     */
    private TextView m_upload_message;
    private ProgressBar mProgressView;
    private Button m_btn_camera;
    private RecyclerView mRecyclerView;

    /**
     * An empty string means no client has been chosen yet. That decides whether the client card
     * opens the address book or the client dialog, and it feeds the save-menu enable check.
     */
    private String clientid;
    /**
     * Free-text address. It is geocoded for the map, encoded for directions, and shown in the
     * client card.
     */
    private String address;

    /**
     * Fallback coordinates kept as strings. They are parsed only when geocoding the address fails,
     * and they are empty unless the schedule JSON carries e_lat and e_long.
     */
    private String lat;
    private String lng;
    /**
     * Left null for new and search-loaded appointments. TextUtils.isEmpty treats null as empty, so
     * the map pin then uses colorNoTeam.
     */
    private String color_bg;

    private String clientname;
    private String subject;
    private String price;
    private String description;
    private String start_time;
    private String end_time;
    /**
     * occurrence is the coded repeat rule exchanged with the repeat dialog and the server.
     * occurrence_text is the readable sentence shown next to the time.
     */
    private String occurrence;
    private String occurrence_text;

    /**
     * Day of the appointment. Any unparseable input falls back to the current time, and save sends
     * it as Date.toString().
     */
    private Date f_date;
    /**
     * True only when the duplicate extra is present and set to true. The copy is then saved
     * through the create call, status, photo and payment actions are hidden, and delete sends
     * nothing.
     */
    private boolean f_mode_duplicate;
    /**
     * Stays null for a brand-new appointment. That null is what selects the create call, hides
     * several menu items and skips the delete confirmation.
     */
    private JSONObject original_appointment_json;
    private ViewPager viewPager;
    /**
     * Each send task is held while its request runs. Every outcome of the request callback sets it
     * back to null.
     */
    private f_invoice_sending_task iInvoiceTask = null;
    private f_notify_sending_task iNotifyTask = null;
    /**
     * Text of the status badge last chosen by setStatus.
     */
    private String statusTxt;
    /**
     * Local APPOINTMENT_STATUS_* value. It is loaded from f_status and converted with
     * p_paidFromStatus whenever it is sent.
     */
    int status = APPOINTMENT_STATUS_NOT_PAID;
    /**
     * Progress view and content layout of the appointment page, registered when that page binds.
     * showProgressInvoice swaps them, and save and delete read the edited texts through
     * aActivityLayout.
     */
    private View iProgressView;
    /**
     * One bottom sheet shared by the notification and invoice menus. Each open replaces the
     * previous instance, and the button listeners dismiss whichever is current.
     */
    BottomSheetDialog mBottomDialogNotificationAction;
    private String notes = "";
    private View aActivityLayout;
    /**
     * Attachment JSON as a string. Search loading sets it to null when there is no f_photos key,
     * which setPhotos treats as no gallery.
     */
    private String photos = "";
    /**
     * Read from the stored user JSON, defaulting to false when the key is missing. Together with
     * b_sms it decides whether the payment and receipt items and the send buttons appear.
     */
    private boolean b_email = false;
    private boolean b_sms = false;

    /**
     * Stays null unless the repeat dialog has completed. Save and delete then send its type and
     * coded rule instead of type 0 and the loaded occurrence string.
     */
    private AppointmentRepeatDialogFragment.RepeatData  repeatData;
    /**
     * Maps the three delete-dialog buttons: positive deletes one occurrence, neutral deletes this
     * and later ones, and negative or any other value only cancels the dialog.
     */
    DialogInterface.OnClickListener deleteDialogClickListener = (dialog, which) -> {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                deleteAppointment(SAVE_SINGLE);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                dialog.dismiss();
                deleteAppointment(SAVE_ALL);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                dialog.cancel();
        }

    };

    /**
     * Same button mapping as the delete listener, applied to saving.
     */
    DialogInterface.OnClickListener saveDialogClickListener = (dialog, which) -> {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                saveAppointment(SAVE_SINGLE);
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                dialog.dismiss();
                saveAppointment(SAVE_ALL);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                dialog.cancel();
        }

    };

    /**
     * The file created for the last video recording. The upload callback deletes it from disk once
     * the server replies.
     */
    File capturedFile = null;
    /**
     * Acts only while progressBarNewClient is visible, which onActivityResult arranges after
     * ContactActivity returns OK. Other contact broadcasts are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.hasExtra("CONTACT_RESULT") && findViewById(R.id.progressBarNewClient).getVisibility()==View.VISIBLE)
            {
                String response = intent.getStringExtra("CONTACT_RESULT");
                Contact contact = new Contact();
                try
                {
                    JSONObject c_json = new JSONObject(response);
                    JSONArray jsonArray = c_json.getJSONArray("data");
                    // Only the first element of "data" is used. An empty array throws here and
                    // lands in the catch block.
                    JSONObject c_data = jsonArray.getJSONObject(0);
                    contact.id = c_data.getString("id");
                    contact.name = c_data.getString("name");
                    contact.address_number = c_data.getString("address_number");
                    contact.address_street = c_data.getString("address_street");
                    // City, state, zip and country are not read from the reply, so
                    // onContactSelected formats them from whatever the Contact object holds.
                    contact.phone_number = c_data.getString("phone_number");

                } catch (JSONException e) {
                    Toast.makeText(context, "Failed getting new Contact", Toast.LENGTH_SHORT).show();
                }
                // Sits outside the try block, so a parse failure still reaches onContactSelected
                // with the fields filled so far. That also hides the progress bar.
                onContactSelected(contact);
            }
        }
    };

    /**
     * Reads the intent extras and sets empty defaults and a 09:00 to 10:00 time on the requested
     * date. It then either parses search or schedule JSON in the background or inflates straight
     * away. In both cases finishInflateView runs once the fields hold their final values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate: ");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.appointment_edit_viewpager_layout);

        fContext = this;

        // Get extra data included in the Intent
        final Intent intent = getIntent();
        c_eid = intent.getStringExtra("CALENDAR_EID");
        c_oid = (intent.hasExtra("CALENDAR_OID"))?intent.getStringExtra("CALENDAR_OID"):"";
        // hasExtra is checked first so that an absent extra reads as false rather than depending
        // on the default alone.
        f_mode_duplicate = intent.hasExtra("EXTRA_CALENDAR_DUPLICATE_MODE")
                           && intent.getBooleanExtra("EXTRA_CALENDAR_DUPLICATE_MODE", false);
        c_uid = getUID();
        c_password = getPassword();

        // When CALENDAR_DATE is missing this is empty, the parse below fails, and the appointment
        // defaults to today.
        String defaultDate = (intent.hasExtra("CALENDAR_DATE"))?intent.getStringExtra("CALENDAR_DATE"):"";

        // Default empty data
        clientid = "";
        clientname = "";
        address = "";
        lat = "";
        lng = "";

        c_phone_number = "";
        c_email = "";
        description = "";
        subject = "";
        price = "";
        statusTxt = "";

        // Date/Pick Time
        try
        {
            // Parses with the default-locale medium date style. Any string in another form throws
            // ParseException and falls back to now.
            f_date=SimpleDateFormat.getDateInstance().parse(defaultDate);
        } catch (ParseException e)
        {
            f_date = Calendar.getInstance().getTime();
        }

        SimpleDateFormat sdf = new SimpleDateFormat(repeat_time_format, Locale.getDefault());

        Calendar cal = Calendar.getInstance();
        cal.setTime(f_date);

        // Default time appointments
        cal.set(Calendar.HOUR_OF_DAY, DEFAULT_APPOINTMENT_START_HOUR);
        cal.set(Calendar.MINUTE, DEFAULT_APPOINTMENT_START_MINUTE);
        // With the hour set to 9 and the minute to 0, start_time becomes the date followed by
        // "09:00 AM".
        start_time = sdf.format(cal.getTime());

        // Add an hour to the end time of the appointment
        cal.add(Calendar.MINUTE, + DEFAULT_APPOINTMENT_DURATION_MINUTES );
        // 09:00 plus 60 minutes gives 10:00, so end_time ends in "10:00 AM".
        end_time = sdf.format(cal.getTime());

        occurrence = "";
        // Repeat text shown for a new appointment, which has no coded occurrence.
        occurrence_text = "Never.";

        // Stored user settings. Missing keys read as false, which hides email and SMS sending.
        JSONObject uInfo = recallUserJSONObject();
        b_email = uInfo.optBoolean("email_enabled", false);
        b_sms = uInfo.optBoolean("sms_enabled", false);

        // SEARCH overrides SCHEDULE data from cache
        if(intent.hasExtra("JSON_SEARCH"))
        {
            // JSON_SEARCH is tested before JSON_SCHEDULE, so it wins if both are present. The
            // string is parsed by JSONObjectBuilderTask, and only its callback loads the fields
            // and inflates the pager.
            String a_json_contents = intent.getStringExtra("JSON_SEARCH");
            new UtilFunc.JSONObjectBuilderTask().setCallback((e, result) -> {

                original_appointment_json = result;
                loadValuesFromSearchObject(original_appointment_json);
                finishInflateView();
            })
                    .execute(a_json_contents);
        }
        else if(intent.hasExtra("JSON_SCHEDULE"))
        {
            // Editing existing
            String c_json_contents = intent.getStringExtra("JSON_SCHEDULE");

            // The schedule JSON wraps a "data" array. loadValuesFromCalendarObject swaps
            // original_appointment_json for the element matching c_eid before reading fields.
            new UtilFunc.JSONObjectBuilderTask().setCallback((error, result) -> {
                original_appointment_json = result;

                loadValuesFromCalendarObject(original_appointment_json);
                finishInflateView();
            })
                    .execute(c_json_contents);
        } else
        {
            // No JSON to load, so the pager is built at once from the defaults above.
            finishInflateView();
        }
    }


    /**
     * Reads a search result, using the key names membername, priceest and a_notes. A missing
     * required key throws at that point: fields before it keep their new values and later ones
     * keep their defaults. Latitude, longitude and colour are not read, so the map relies on
     * geocoding only.
     */
    private void loadValuesFromSearchObject(JSONObject apptJsonObject)
    {
        // Set contact data
        c_phone_number = original_appointment_json.optString("phone_number");
        c_email = original_appointment_json.optString("email_address");

        String f_date_str = original_appointment_json.optString("f_date");
        try {
            // Same fallback as onCreate: an unparseable f_date becomes the current time.
            f_date=SimpleDateFormat.getDateInstance().parse(f_date_str);
        } catch (ParseException e) {
            f_date = Calendar.getInstance().getTime();
            e.printStackTrace();
        }

        try {
            c_eid = original_appointment_json.getString("eid");
            clientid = original_appointment_json.getString("client_id");
            clientname = original_appointment_json.getString("membername");
            address = original_appointment_json.getString("address");
            c_phone_number = original_appointment_json.getString("phone_number");
            c_email = original_appointment_json.getString("email_address");
            subject = original_appointment_json.getString("subject");
            price = original_appointment_json.getString("priceest");
            status = original_appointment_json.getInt("f_status");
            description = original_appointment_json.getString("description");

            start_time = original_appointment_json.getString("start_date_format");
            end_time = original_appointment_json.getString("end_date_format");
            occurrence = original_appointment_json.getString("occurrence");
            occurrence_text = original_appointment_json.getString("occurrence_text");

            // Generate the repeat text
            Calendar d = Calendar.getInstance();
            d.setTime(f_date);
            AppointmentRepeatDialogFragment.RepeatData r_data = new AppointmentRepeatDialogFragment.RepeatData(this, d, occurrence);
            occurrence_text = r_data.message();

            notes = original_appointment_json.getString("a_notes");
            // Without an f_photos key photos becomes null, and setPhotos then clears the gallery
            // data.
            if(original_appointment_json.has("f_photos"))
                photos = original_appointment_json.getString("f_photos");
            else
                photos = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unwraps the schedule array, picks the element whose eid matches c_eid and makes it
     * original_appointment_json. It then copies contact, location, price, status, time, repeat and
     * note values from it. This needs an element with a matching eid, because the next lines read
     * from the extracted object.
     */
    private void loadValuesFromCalendarObject(JSONObject apptJsonObject)
    {
        try {
            // A missing "data" key throws here, leaving every field at its onCreate default.
            JSONArray c_apptData = apptJsonObject.getJSONArray("data");

            // Get proper appointment from the array
            original_appointment_json = extractCurrentAppointment(c_apptData, UtilFunc.parseIntOpt(c_eid, 0));

            // Set contact data
            c_phone_number = original_appointment_json.optString("phone_number");
            c_email = original_appointment_json.optString("email_address");

            String f_date_str = original_appointment_json.optString("f_date");
            try {
                f_date=SimpleDateFormat.getDateInstance().parse(f_date_str);
            } catch (ParseException e) {
                f_date = Calendar.getInstance().getTime();
                e.printStackTrace();
            }

            c_eid = original_appointment_json.getString("eid");
            clientid = original_appointment_json.getString("client_id");
            clientname = original_appointment_json.getString("clientname");
            address = original_appointment_json.getString("address");
            c_phone_number = original_appointment_json.getString("phone_number");
            c_email = original_appointment_json.getString("email_address");
            // optString gives an empty string when the key is absent. That empty value later fails
            // Double.parseDouble, so no fallback location is used.
            lat = original_appointment_json.optString("e_lat");
            lng = original_appointment_json.optString("e_long");
            // Missing colours default to "#000000" for the map pin.
            color_bg = original_appointment_json.optString("bg_color", "#000000");
            subject = original_appointment_json.getString("subject");
            price = original_appointment_json.getString("price");
            status = original_appointment_json.getInt("f_status");
            description = original_appointment_json.getString("description");

            start_time = original_appointment_json.getString("start_date_format");
            end_time = original_appointment_json.getString("end_date_format");

            // Handle repeating appointments
            occurrence = original_appointment_json.getString("occurrence");
            occurrence_text = original_appointment_json.getString("occurrence_text");

            // Generate the repeat text (use current date)
            Calendar d = Calendar.getInstance();
            d.setTime(f_date);
            // A duplicate starts with blank repeat text, while the coded occurrence is kept for
            // saving. Otherwise the readable text is rebuilt from the date and rule.
            if(f_mode_duplicate)
                occurrence_text = "";
            else
            {
                AppointmentRepeatDialogFragment.RepeatData r_data = new AppointmentRepeatDialogFragment.RepeatData(this, d, occurrence);
                occurrence_text = r_data.message();
            }

            // Notes come from o_notes here but from a_notes for search results. photos uses
            // optString, so a missing key gives "", which setPhotos treats as empty.
            notes = original_appointment_json.getString("o_notes");
            photos = original_appointment_json.optString("f_photos");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Trims the bottom navigation to what the current mode allows and builds the pager adapter
     * with a listener that binds each page's views. It wires the navigation actions, then swaps
     * the loading spinner for the pager.
     */
    private void finishInflateView()
    {
        Log.d(TAG, "finishInflateView: ");

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_appointments);

        // remove all items if current page is new page
        if(original_appointment_json == null || f_mode_duplicate)
        {
            // New and duplicate appointments are saved through the create call, so photo upload
            // and status change are removed before they exist on the server.
            bottomNavigationView.getMenu().removeItem(R.id.action_photos);
            bottomNavigationView.getMenu().removeItem(R.id.action_status);
        }

        // Payments and receipt also disappear when neither SMS nor email is enabled. For example,
        // an existing appointment with b_email true and b_sms false keeps both items.
        if(original_appointment_json == null || f_mode_duplicate || (!b_sms && !b_email))
        {
            bottomNavigationView.getMenu().removeItem(R.id.action_payments);
            bottomNavigationView.getMenu().removeItem(R.id.action_receipt);
        }

        MenuHelper.BottomNavigationViewHelper.removeShiftMode(bottomNavigationView);

        mLayoutInflater = LayoutInflater.from(this);
        AppointmentPagerAdapter appointmentPagerAdapter = new AppointmentPagerAdapter(this);

        // The adapter calls these methods when it shows a page view. Each page keeps its holder in
        // the view tag, so the findViewById lookups run only the first time a view is shown.
        appointmentPagerAdapter.setOnShowListener(new AppointmentPagerAdapter.OnShowPageListener() {
            @Override
            public void showAppointmentPage(View contentView) {

                Log.d(TAG, "showAppointmentPage: start");

                //Have the Views below the map now.
                Object tag = contentView.getTag();

                // A reused page view already carries its holder, so only the refresh further down
                // runs.
                if(tag instanceof AppointmentEditViewHolder)
                {
                    apptViewHolder = (AppointmentEditViewHolder) tag;
                } else
                {
                    // No holder yet - create one
                    apptViewHolder = new AppointmentEditViewHolder();

                    // Connect views
                    apptViewHolder.constraintLayout = contentView.findViewById(R.id.appointment_edit_layout);
                    apptViewHolder.progressView = contentView.findViewById(R.id.invoice_progress);
                    apptViewHolder.mScrollView = contentView.findViewById(R.id.appointmentScroll);
                    apptViewHolder.logo = contentView.findViewById(R.id.imgLogoMap);

                    apptViewHolder.cardViewClient = contentView.findViewById(R.id.cardViewClient);
                    apptViewHolder.clientDetails = contentView.findViewById(R.id.apptDetailClient);
                    apptViewHolder.phoneNumber = contentView.findViewById(R.id.apptDetailPhone);
                    apptViewHolder.clientAddress = contentView.findViewById(R.id.apptDetailClientAddress);

                    apptViewHolder.cardViewInfo = contentView.findViewById(R.id.cardViewInfo);

                    apptViewHolder.title = contentView.findViewById(R.id.apptSubject);
                    apptViewHolder.priceView = contentView.findViewById(R.id.apptPrice);
                    apptViewHolder.statusTitle = contentView.findViewById(R.id.apptStatusTitle);
                    apptViewHolder.statusView = contentView.findViewById(R.id.apptStatus);
                    apptViewHolder.notesDescription = contentView.findViewById(R.id.apptDetailDescription);

                    apptViewHolder.cardViewTime = contentView.findViewById(R.id.cardViewTime);

                    apptViewHolder.startTime = contentView.findViewById(R.id.apptDetailStartTime);
                    apptViewHolder.endTime = contentView.findViewById(R.id.apptDetailEndTime);
                    apptViewHolder.repeatView = contentView.findViewById(R.id.apptDetailRepeat);

                    // getManagerLogbook returns a string, and only "true" in any letter case
                    // parses to true. Anything else, including null, makes the notes card
                    // INVISIBLE, so it still takes up its space.
                    final Boolean b_scheduling = Boolean.parseBoolean(getManagerLogbook());
                    apptViewHolder.notesCard = contentView.findViewById(R.id.cardViewNotes);
                    apptViewHolder.notesView = contentView.findViewById(R.id.apptNotes);

                    if(b_scheduling)
                        apptViewHolder.notesCard.setVisibility(View.VISIBLE);
                    else
                        apptViewHolder.notesCard.setVisibility(View.INVISIBLE);

                    contentView.setTag(apptViewHolder);
                }

                // Runs for both new and reused holders, so every showing refreshes the views from
                // the current fields.
                inflateAppointmentPageView(apptViewHolder);

                Log.d(TAG, "showAppointmentPage: end");
            }

            @Override
            public void showPhotoPage(View contentView)
            {
                Log.d(TAG, "showPhotoPage: start");

                //Get the PhotoViewHolder
                Object tag = contentView.getTag();

                // A reused photo view is refreshed straight from its stored holder.
                if(tag instanceof AppointmentPagerAdapter.PhotoPagerViewHolder)
                {
                    inflatePhotoPageView((AppointmentPagerAdapter.PhotoPagerViewHolder) tag);
                } else
                {
                    //Build a new viewholder
                    AppointmentPagerAdapter.PhotoPagerViewHolder holder = new AppointmentPagerAdapter.PhotoPagerViewHolder();

                    // Connect views
                    holder.btnCapturePicture = contentView.findViewById(R.id.btnCapturePicture);
                    holder.btnRecordVideo =  contentView.findViewById(R.id.btnRecordVideo);

                    holder.progressBar = contentView.findViewById(R.id.progressBar);
                    holder.f_upload_message = contentView.findViewById(R.id.f_upload_message);

                    holder.recyclerView = contentView.findViewById(R.id.rv_images);
                    // The item count does not change the RecyclerView's own size, so it can skip
                    // relayout when adapter contents change.
                    holder.recyclerView.setHasFixedSize(true);

                    contentView.setTag(holder);

                    // Refill everything else
                    inflatePhotoPageView(holder);
                }

                Log.d(TAG, "showPhotoPage: end");
            }
        });

        // Page 0 is the appointment page and page 1 the photo page. The navigation and options
        // handlers below rely on that order.
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(appointmentPagerAdapter);


        // Handle bottom navigation clicks
        bottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()){
                case R.id.action_status:
                    // The dialog opens with the current status preselected, and picking a row
                    // saves the new status right away.
                    createAlertDialogWithRadioButtonGroup(status).show();
                    return true;
                case R.id.action_photos:
                    // Returning true marks the tapped item selected. Ids not handled here return
                    // false and leave the selection unchanged.
                    viewPager.setCurrentItem(1);
                    return true;
                case R.id.action_directions:
                    viewPager.setCurrentItem(0);
                    f_directions();
                    return true;
                case R.id.action_receipt:
                    viewPager.setCurrentItem(0);
                    f_invoice();
                    return true;
                case R.id.action_payments:
                    // Switch to the appointment page (first one)
                    viewPager.setCurrentItem(0);

                    // and open the payments viewer
                    final Intent paymentsIntent = new Intent(this, PaymentsActivity.class);
                    // PaymentsActivity receives c_oid, which is empty when the editor was opened
                    // without CALENDAR_OID.
                    paymentsIntent.putExtra("oid", c_oid);
                    startActivity(paymentsIntent);
                    return true;
            }
            return false;
        });

        MenuHelper.ActionBarHelper.customInflateActionBar(this, "");

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {}
        });

        // Inflation complete
        findViewById(R.id.inflateProgressBar).setVisibility(View.GONE);
        // The pager becomes visible only after its adapter and listeners are in place.
        viewPager.setVisibility(View.VISIBLE);
    }


    // Handle appointment changes from other activities
    @Override
    protected void onStart() {
        // The receiver is registered in onStart and unregistered in onStop. A contact broadcast
        // sent while this activity is stopped is therefore not received.
        Log.d(TAG, "onStart: ");
        super.onStart();
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "SolletraContactChanged".
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("SolletraContactChanged"));
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Unregistering before super.onStop pairs with the registration made after super.onStart.
        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // onPause clears the panorama, so resuming asks the street view fragment for a new one.
        connectStreetView();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        // Clearing both references lets connectMapView and connectStreetView, which only connect
        // when their reference is null, request fresh instances after the pause.
        streetViewPanorama = null;
        googleMap = null;
        super.onPause();
    }

    /**
     * Switches pages, edits notes, and routes delete and save for new versus existing
     * appointments. Any other item, such as the up button, steps from the photo page back to the
     * appointment page, or finishes from the appointment page. Every path reports the item as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_camera:
                viewPager.setCurrentItem(1);
                return true;

            case R.id.action_data:
                viewPager.setCurrentItem(0);
                return true;

            case R.id.appt_notes_action:
                editApptNotes();
                return true;

            case R.id.appt_delete_action:
                // A new appointment skips the confirmation. deleteAppointment then finishes it
                // without a request, because delete_appt returns early when there is no record.
                if(original_appointment_json == null)
                    deleteAppointment(SAVE_SINGLE);
                else
                    // This is a existing appointment
                    userConfirmationsDelete();
                return true;

            case R.id.appt_save_action:

                // A new appointment has no series yet, so it is saved as a single occurrence
                // without asking.
                if(original_appointment_json == null)
                    saveAppointment(SAVE_SINGLE);
                else
                    // This is a existing appointment
                    userConfirmations();
                return true;

            // Reached for the up or home item and any other unhandled item.
            default:
                // Check for back button
                if(viewPager.getCurrentItem() == 1)
                    viewPager.setCurrentItem(0);
                else
                    finish();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.d(TAG, "onCreateOptionsMenu: ");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.appointment_edit_action_menu, menu);
        return true;
    }

    /**
     * Save is enabled once either a client id or an appointment id exists. onContactSelected calls
     * invalidateOptionsMenu so this runs again after a client is picked. TextUtils.isEmpty also
     * accepts the null c_eid of a new appointment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu: ");
        // Save appointment
        menu.findItem(R.id.appt_save_action).setEnabled(!TextUtils.isEmpty(clientid)
                                                        || !TextUtils.isEmpty(c_eid));
        super.onPrepareOptionsMenu(menu);

        return true;
    }

    /**
     * Seeds the dialog from the notes view rather than the notes field, so text saved earlier in
     * the dialog appears again.
     */
    private void editApptNotes()
    {
        // Get any localstate notes we have
        String msgNotes = ((TextView) findViewById(R.id.apptNotes)).getText().toString();
        f_notes_dialog(msgNotes);
    }

    /**
     * Registers the page's progress view and layout for invoice sending, copies the fields into
     * the views, and requests the street view panorama when no map is attached yet.
     */
    private void inflateAppointmentPageView(AppointmentEditViewHolder apptViewHolder)
    {
        Log.d(TAG, "inflateAppointmentPageView: ");

        f_set_invoice_progress_views(apptViewHolder.progressView, apptViewHolder.constraintLayout);

        // Get all the data from the parsed json into screen views
        currentAppointmentToViews(apptViewHolder);
        // Connect and render the map
        if(googleMap == null) connectStreetView();
    }

    /**
     * Offers single or series saving through saveDialogClickListener. Back or an outside tap
     * cancels it because the dialog is cancelable.
     */
    private void userConfirmations()
    {
        new AlertDialog.Builder(this).setTitle("Save Option")
               .setMessage("Would you like to change only this event, or this and all following future events in the series?")
               .setCancelable(true)
               .setPositiveButton("Only this occurrence", saveDialogClickListener)
               .setNeutralButton("All future occurrences", saveDialogClickListener)
               .setNegativeButton(android.R.string.cancel, saveDialogClickListener)
               .show();
    }

    /**
     * Same three-way choice for deleting, handled by deleteDialogClickListener.
     */
    private void userConfirmationsDelete()
    {
        new AlertDialog.Builder(this).setTitle("Delete Option")
               .setMessage("Would you like to delete only this appointment? or this and all following future appointments in the series?")
               .setCancelable(true)
               .setPositiveButton("Only this appointment", deleteDialogClickListener)
               .setNeutralButton("This and all future appointments", deleteDialogClickListener)
               .setNegativeButton(android.R.string.cancel, deleteDialogClickListener)
               .show();
    }

    /**
     * Builds a single-choice list preselected at p_paidFromStatus(paid). For example, a cancelled
     * appointment (status 3) opens with row 2 checked, and tapping row 1 sets status 2, paid. Rows
     * other than 1, 2 and 3 set not paid.
     */
    private Dialog createAlertDialogWithRadioButtonGroup(int paid){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Appointment Status");
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.status_array), p_paidFromStatus(paid), (dialog, which) -> {
            switch(which){
                case API_P_PAID_PAID:
                    setStatus(AppointmentEditorActivity.APPOINTMENT_STATUS_PAID);
                    break;

                case API_P_PAID_CANCELLED:
                    setStatus(AppointmentEditorActivity.APPOINTMENT_STATUS_CANCELLED);
                    break;

                case API_P_PAID_COMPLETE:
                    setStatus(AppointmentEditorActivity.APPOINTMENT_STATUS_COMPLETE);
                    break;

                default:
                    setStatus(AppointmentEditorActivity.APPOINTMENT_STATUS_NOT_PAID);
            }
            // Runs after setStatus, so the request carries the status just picked.
            save_status_update();
            dialog.dismiss();
        });

        return builder.create();

    }

    /**
     * Shows the status badge with a colour and label for the given status and stores the status.
     * Everything happens inside the holder check, so before the appointment page is bound the call
     * changes neither the view nor the status field.
     */
    private void setStatus(int status) {

        final Boolean persistent_appt = (apptViewHolder != null);

        if(persistent_appt) {
            // The badge is hidden for duplicates, and the title is given the same visibility.
            apptViewHolder.statusView.setVisibility((f_mode_duplicate)?View.INVISIBLE:View.VISIBLE);
            apptViewHolder.statusTitle.setVisibility(apptViewHolder.statusView.getVisibility());

            switch (status)
            {
                case APPOINTMENT_STATUS_PAID:
                    statusTxt = getString(R.string.paid);
                    apptViewHolder.statusView.setBackground(getDrawable(R.drawable.rounded_button_green));
                    break;

                case APPOINTMENT_STATUS_CANCELLED:
                    statusTxt = getString(R.string.cancelled);
                    apptViewHolder.statusView.setBackground(getDrawable(R.drawable.rounded_button_orange));
                    break;

                case APPOINTMENT_STATUS_PAST_DUE:
                    statusTxt = getString(R.string.past_due);
                    apptViewHolder.statusView.setBackground(getDrawable(R.drawable.rounded_button_red));
                    break;

                case APPOINTMENT_STATUS_COMPLETE:
                    statusTxt = getString(R.string.complete);
                    apptViewHolder.statusView.setBackground(getDrawable(R.drawable.rounded_button_blue));
                    break;

                // Not paid, or any unlisted value, hides only the badge. The title keeps the
                // visibility set above.
                default:
                    statusTxt = getString(R.string.not_paid);
                    apptViewHolder.statusView.setVisibility(View.INVISIBLE);
            }

            this.status = status;
            apptViewHolder.statusView.setText(statusTxt);
        }

    }

    /**
     * finish() always runs, and RESULT_OK is set only when delete_appt returns normally.
     */
    private void deleteAppointment(int save_type)
    {
        // delete_appt posts its request and returns without waiting, and for new or duplicate
        // appointments sends nothing. RESULT_OK here therefore means no exception was thrown, not
        // that the server confirmed the delete.
        try {
            delete_appt(save_type);
            // Everything OK
            setResult(RESULT_OK);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(fContext, "Error. Failed to save appointment.", Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    /**
     * save() reports RESULT_OK and finishes once the server has stored the change. An error here
     * finishes with the default RESULT_CANCELED.
     */
    private void saveAppointment(int save_type)
    {
        try
        {
            save(save_type);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(fContext, "Error. Failed to save appointment.", Toast.LENGTH_SHORT).show();
            // Only this exception path finishes here. A successful request finishes from save's
            // callback instead.
            finish();
        }
    }

    /**
     * Refreshes the badge, inflates the map container from its stub, fills every text view from
     * the fields, and attaches click listeners. The client-address listener is rebuilt on each
     * call so it reads the current client id and address.
     */
    private void currentAppointmentToViews(AppointmentEditViewHolder avh)
    {
        Log.d(TAG, "currentAppointmentToViews: ");

        setStatus(status);
        avh.mapviews = (FrameLayout) ((ViewStub) findViewById(R.id.mapsViewStub)).inflate();
        avh.clientDetails.setText(clientname);
        avh.phoneNumber.setText(c_phone_number);
        avh.clientAddress.setText(address);
        // Make and remake listener each time to ensure data change
        avh.clientAddress.setOnClickListener(v -> {
            if(clientid.length() > 0)
            {
                AddressDialogFragment dlg = AddressDialogFragment.newInstance(address);
                dlg.show(getSupportFragmentManager(), "AddressSearch");
            }
            else
            {
                avh.cardViewClient.callOnClick();
            }
        });

        avh.title.setText(subject);
        avh.priceView.setText(price);
        // Each time line reads "label: value", with the label from resources and the value taken
        // verbatim from the field.
        avh.startTime.setText(String.format(Locale.getDefault(),"%s: %s", getString(R.string.start_time), start_time));
        avh.endTime.setText(String.format(Locale.getDefault(),"%s: %s", getString(R.string.end_time), end_time));
        avh.repeatView.setText(String.format(Locale.getDefault(),"%s: %s", getString(R.string.repeats), occurrence_text));
        avh.notesDescription.setText(description);
        // Parses the stored attachment string into json_photos for the photo page.
        setPhotos(photos);
        avh.notesView.setText(notes);

        // Setup click listeners
        avh.cardViewClient.setOnClickListener(cardClickListener);
        avh.cardViewTime.setOnClickListener(cardClickListener);
        avh.cardViewInfo.setOnClickListener(cardClickListener);
        avh.notesCard.setOnClickListener(cardClickListener);
    }

    /**
     * Opens a non-cancelable bottom sheet, so only its Save and Cancel buttons close it. Save
     * copies the edited text into the notes view, not into the notes field, and save() later reads
     * the notes from that view.
     */
    private void f_notes_dialog(String stringNotes)
    {
        final View regNotes =  mLayoutInflater.inflate(R.layout.appointment_notes_dialog, null);
        final BottomSheetDialog notes_dialog = new BottomSheetDialog(this);

        notes_dialog.setContentView(regNotes);
        notes_dialog.setCancelable(false);
        notes_dialog.setTitle(R.string.notes);
        // Clears the default background of the sheet container so only the inflated layout's own
        // background shows.
        FrameLayout bottomSheet = notes_dialog.findViewById(R.id.design_bottom_sheet);
        if(bottomSheet!=null)
            bottomSheet.setBackground(null);

        final EditText notes_edit = regNotes.findViewById(R.id.appointment_notes);

        notes_edit.setText(stringNotes);

        (regNotes.findViewById(R.id.btnSave)).setOnClickListener(v -> {
            // Update the notes display
            ((TextView) findViewById(R.id.apptNotes)).setText(notes_edit.getText());
            notes_dialog.dismiss();
        });

        (regNotes.findViewById(R.id.btnCancel)).setOnClickListener(v -> notes_dialog.dismiss());

        notes_dialog.show();
    }


    /**
     * Checks for a camera before calling captureImage, and otherwise shows a toast.
     */
    public void f_camera()
    {
        // device support camera?
        if (UtilFunc.isDeviceSupportsCamera(this))
            captureImage();
        else
            Toast.makeText(this, "Sorry! Your device doesn't support camera", Toast.LENGTH_LONG).show();
    }


    /**
     * Builds a geo URI that searches for the encoded address, so spaces become %20, and restricts
     * it to the maps app package. If that app is missing, startActivity throws
     * ActivityNotFoundException, which is caught and logged.
     */
    public void f_directions()
    {
        try
        {
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    /**
     * Reuses the invoice bottom-sheet layout and relabels its buttons. The email button sends an
     * arrival notice prefilled with c_email, and the SMS button a finished notice prefilled with
     * c_phone_number. With SMS disabled both are hidden, leaving only cancel.
     */
    public void f_notify()
    {
        final View navNotify =  mLayoutInflater.inflate(R.layout.dialog_bottom_notification_action, null);
        TextView nTitle = navNotify.findViewById(R.id.dialog_notification_title);
        TextView nMessage = navNotify.findViewById(R.id.dialog_notification_message);

        nTitle.setText("Notification");
        nMessage.setText("Which type of notifcation do you wish to send to the client?");

        TextView invBtnEmail = navNotify.findViewById(R.id.email_invoice_btn_text);
        TextView invBtnSMS = navNotify.findViewById(R.id.sms_invoice_btn_text);

        invBtnEmail.setText("Arrival notification");
        invBtnSMS.setText("Finished notification");

        mBottomDialogNotificationAction = new BottomSheetDialog(this);
        mBottomDialogNotificationAction.setContentView(navNotify);
        mBottomDialogNotificationAction.show();

        FrameLayout bottomSheet = mBottomDialogNotificationAction.findViewById(R.id.design_bottom_sheet);
        if(bottomSheet != null)
        {
            bottomSheet.setBackground(null);
        }

        LinearLayout btn_send_email = navNotify.findViewById(R.id.email_invoice_btn);
        btn_send_email.setOnClickListener(v -> {
            mBottomDialogNotificationAction.dismiss();
            // finished=false selects the "on your way" wording in sendNotifySelection and is sent
            // as "finished".
            sendNotifySelection(c_email, false);
        });

        final LinearLayout btn_send_sms = navNotify.findViewById(R.id.sms_invoice_btn);
        btn_send_sms.setOnClickListener(v -> {
            mBottomDialogNotificationAction.dismiss();
            sendNotifySelection(c_phone_number, true);
        });

        if(!b_sms)
        {
            btn_send_sms.setVisibility(View.GONE);
            btn_send_email.setVisibility(View.GONE);
        }

        LinearLayout btn_cancel = navNotify.findViewById(R.id.cancel_invoice_btn);
        btn_cancel.setOnClickListener(v -> mBottomDialogNotificationAction.dismiss());

    }


    /**
     * Asks for an editable recipient prefilled with default_contact. OK dismisses and starts the
     * notification send with the progress views registered when the appointment page was bound.
     */
    public void sendNotifySelection(final String default_contact, final Boolean finished)
    {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Client phone number");

        if(finished)
            alertDialog.setMessage("Enter the phone number you wish to send the notification to the client that you have finished the appointment.");
        else
            alertDialog.setMessage("Enter the phone number you wish to send the notification to the client that you are on your way for the appointment.");

        final View inputView = getLayoutInflater().inflate(R.layout.invoice_phone_layout, null);

        final EditText input = inputView.findViewById(R.id.input_invoice_phone);
        alertDialog.setCancelable(true);

        input.setText(default_contact);

        alertDialog.setView(inputView);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    f_notify_prep(input.getText().toString(), finished, iProgressView, aActivityLayout);
                });

        alertDialog.setNegativeButton(android.R.string.cancel,(dialog, which) -> dialog.cancel());

        alertDialog.show();
    }

    /**
     * Offers email or SMS for the invoice. The email option is shown only when b_email is set and
     * SMS only when b_sms is set. email_mode true sends to c_email and false to c_phone_number.
     */
    public void f_invoice()
    {

        final View navInvoice =  mLayoutInflater.inflate(R.layout.dialog_bottom_notification_action, null);
        TextView nTitle = navInvoice.findViewById(R.id.dialog_notification_title);
        TextView nMessage = navInvoice.findViewById(R.id.dialog_notification_message);

        nTitle.setText("Invoice");
        nMessage.setText("How would you like to send the invoice?");

        TextView invBtnEmail = navInvoice.findViewById(R.id.email_invoice_btn_text);
        TextView invBtnSMS = navInvoice.findViewById(R.id.sms_invoice_btn_text);

        invBtnEmail.setText("Email");
        invBtnSMS.setText("SMS");

        mBottomDialogNotificationAction = new BottomSheetDialog(this);
        mBottomDialogNotificationAction.setContentView(navInvoice);
        mBottomDialogNotificationAction.show();

        FrameLayout bottomSheet = mBottomDialogNotificationAction.findViewById(R.id.design_bottom_sheet);
        if(bottomSheet != null)
        {
            bottomSheet.setBackground(null);
        }

        LinearLayout btn_send_invoice_email = navInvoice.findViewById(R.id.email_invoice_btn);
        btn_send_invoice_email.setVisibility(View.GONE);
        btn_send_invoice_email.setOnClickListener(v -> {
            mBottomDialogNotificationAction.dismiss();
            sendInvoiceSelection(c_email, true);
        });

        if(!b_email)
            btn_send_invoice_email.setVisibility(View.GONE);
        else
            btn_send_invoice_email.setVisibility(View.VISIBLE);

        final LinearLayout btn_send_invoice_sms = navInvoice.findViewById(R.id.sms_invoice_btn);
        btn_send_invoice_sms.setOnClickListener(v -> {
            mBottomDialogNotificationAction.dismiss();
            sendInvoiceSelection(c_phone_number, false);
        });

        if(!b_sms)
            btn_send_invoice_sms.setVisibility(View.GONE);

        LinearLayout btn_cancel = navInvoice.findViewById(R.id.cancel_invoice_btn);
        btn_cancel.setOnClickListener(v -> mBottomDialogNotificationAction.dismiss());

    }

    /**
     * Picks the email or phone input layout and wording from email_mode. The OK button passes the
     * edited text and the same mode to f_invoice_prep.
     */
    public void sendInvoiceSelection(final String default_contact, final Boolean email_mode)
    {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        View inputView;
        EditText input;
        if(email_mode)
        {
            alertDialog.setTitle("Client email address");
            alertDialog.setMessage("Enter the email address you wish to send the invoice to.");
            inputView = mLayoutInflater.inflate(R.layout.invoice_email_layout, null);
            input = inputView.findViewById(R.id.input_invoice_email);
        }
        else
        {
            alertDialog.setTitle("Client phone number");
            alertDialog.setMessage("Enter the phone number you wish to send the invoice to.");
            inputView = mLayoutInflater.inflate(R.layout.invoice_phone_layout, null);
            input = inputView.findViewById(R.id.input_invoice_phone);
        }

        alertDialog.setCancelable(true);

        input.setText(default_contact);

        alertDialog.setView(inputView);
        alertDialog.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    f_invoice_prep(input.getText().toString(), email_mode, iProgressView, aActivityLayout);
                });

        alertDialog.setNegativeButton(android.R.string.cancel,(dialog, which) -> dialog.cancel());

        alertDialog.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. Any
     * failure to start it is ignored.
     */
    public void f_call_client()
    {
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c_phone_number));

        try {
            startActivity(callIntent);
        }
        catch(Exception e)
        {
            // something went wrong
        }
    }


    /**
     * Treats an empty string, null or the literal text "null" as no attachments. Text that is not
     * a valid JSON array throws before the assignment, so json_photos keeps its previous value.
     */
    public void setPhotos(String photosJson) {
        try {
            if(TextUtils.isEmpty(photosJson) || "null".equals(photosJson))
                json_photos = null;
            else
                json_photos = new JSONArray(photosJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Remembers the photo page's views for showProgress and postImageUpload. The camera button
     * reference is what the upload hides and shows again.
     */
    public void setGallery(ProgressBar progressBar, Button cameraBtn, TextView f_upload_message, RecyclerView recyclerView) {
        m_btn_camera = cameraBtn;
        m_upload_message = f_upload_message;
        mRecyclerView = recyclerView;
        mProgressView = progressBar;
    }

    /**
     * Builds a new adapter from ViewPhoto entries resolved against the server on every call. With
     * no attachments it returns early, leaving any earlier adapter in place.
     */
    public void loadGallery(RecyclerView recyclerView)
    {
        if(json_photos != null)
        {
            this.mRecyclerView = recyclerView;
            final String server = getServer();
            ImageGalleryAdapter adapter = new ImageGalleryAdapter(this, ViewPhoto.getViewPhotos(fContext, server, json_photos));
            mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Scans the array and returns the first element whose eid parses to the requested id, or null
     * when none does. Unparseable eids become -99. For example, a request for 42 matches an
     * element with eid "42", while "abc" never matches.
     */
    private JSONObject extractCurrentAppointment(JSONArray c_apptData, int c_eid) throws JSONException
    {
        for (int i = 0; i < c_apptData.length(); i++)
        {
            JSONObject e_data = c_apptData.getJSONObject(i);

            // check for active id
            if (e_data.has("eid") && UtilFunc.parseIntOpt(e_data.getString("eid"), -99)== c_eid)
                return e_data;
        }

        return null;
    }

// #################################################################################################
// GOOGLE MAPS ###################################################################################################

    // Map view
    GoogleMap googleMap;

    // Street view
    StreetViewPanorama streetViewPanorama;

    /**
     * Turns on zoom controls and hybrid imagery, and shows the user's position only when location
     * permission is held. The map is stored before the marker is drawn, because
     * showLocationOfCurrentContact only draws on a stored map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        Log.d(TAG, "onMapReady: ");
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        if(GpsTrackingService.isLocationPermitted(this))
            googleMap.setMyLocationEnabled(true);



        // Now that the map has loaded, let's order the markers on it!
        this.googleMap = googleMap;
        showLocationOfCurrentContact();

    }

    /**
     * Allows panning, navigation and zoom, but hides street names. A panorama change with links
     * keeps street view on top. A null location or one without links falls back to the map, which
     * is requested and made visible. The panorama is stored, then positioned at the contact's
     * location.
     */
    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama)
    {
        Log.d(TAG, "onStreetViewPanoramaReady: ");
        panorama.setPanningGesturesEnabled(true);
        panorama.setUserNavigationEnabled(true);
        panorama.setZoomGesturesEnabled(true);
        panorama.setStreetNamesEnabled(false);

        panorama.setOnStreetViewPanoramaChangeListener(location -> {
            if(location != null && location.links != null)
            {
                findViewById(R.id.mapView).setVisibility(View.INVISIBLE);
                findViewById(R.id.streetviewpanorama).setVisibility(View.VISIBLE);
            }
            else
            {
                // Requests the map only when none is attached yet, so repeated fallbacks do not
                // reconnect it.
                connectMapView();

                findViewById(R.id.mapView).setVisibility(View.VISIBLE);
                findViewById(R.id.streetviewpanorama).setVisibility(View.INVISIBLE);
            }

        });

        this.streetViewPanorama = panorama;
        showLocationOfCurrentContact();
    }

    // Simple helper to connect the MapFragment and its views
    private void connectMapView()
    {
        Log.d(TAG, "connectMapView: ");

        WorkaroundMapFragment mapFragment = (WorkaroundMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapView);

        if((mapFragment != null) && apptViewHolder.mScrollView != null && (googleMap == null))
        {
            mapFragment.setListener(() ->
            {
                apptViewHolder.mScrollView.requestDisallowInterceptTouchEvent(true);
            });

            mapFragment.getMapAsync(this);
        }
    }

    // Simple helper to connect the Street View and its views
    private void connectStreetView()
    {
        Log.d(TAG, "connectStreetView: ");

        WorkaroundStreetViewFragment streetviewFragment = (WorkaroundStreetViewFragment) getSupportFragmentManager()
                .findFragmentById(R.id.streetviewpanorama);

        if((streetviewFragment != null) && apptViewHolder.mScrollView != null && (streetViewPanorama == null))
        {
            streetviewFragment.setListener(() ->
            {
                apptViewHolder.mScrollView.requestDisallowInterceptTouchEvent(true);
            });
            streetviewFragment.getStreetViewPanoramaAsync(this);
        }
    }

    /**
     * Removes the old marker, zooms out to level 1 and moves the panorama to 0,0 before a new
     * location is drawn.
     */
    private void resetShownLocation()
    {
        // Clear map items first
        if(googleMap!=null)
        {
            googleMap.clear();
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(1));
        }

        if(streetViewPanorama!=null)
            streetViewPanorama.setPosition(new LatLng(0,0));
    }

    /**
     * Returns null for an empty address without trying lat and lng. Otherwise it geocodes the
     * address, and if that fails it parses the stored coordinates. Empty or non-numeric strings
     * throw NumberFormatException and leave the result null; for example, "12.5" and "-3.25" give
     * LatLng(12.5, -3.25).
     */
    public LatLng getLocationFromCurrentContact()
    {
        LatLng currLoc = null;

        // Lookup address
        if(address.length() > 0)
        {
            currLoc = GoogleMapUtils.getLocationFromAddress(this, address);

            if(currLoc == null)
            {
                // Use backups
                try
                {
                    double lat_pos = Double.parseDouble(lat);
                    double lng_pos = Double.parseDouble(lng);

                    currLoc = new LatLng(lat_pos, lng_pos);

                } catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return currLoc;
    }


    /**
     * Starts by showing the logo over a hidden map area. Only when a location is found and a map
     * or panorama is attached is the area made visible and the view centred. Both ready callbacks
     * call this, so whichever arrives first draws its view and the other catches up.
     */
    private void showLocationOfCurrentContact()
    {
        View v = findViewById(R.id.mapviews);
        View drawable = findViewById(R.id.imgLogoMap);
        v.setVisibility(View.INVISIBLE);
        drawable.setVisibility(View.VISIBLE);

        LatLng currLoc = getLocationFromCurrentContact();

        // Send it to the appropriate view(s)
        if(currLoc != null)
        {
            if (googleMap != null)
            {
                v.setVisibility(View.VISIBLE);

                drawable.setVisibility(View.INVISIBLE);

                googleMap.clear();

                // With no colour the pin uses colorNoTeam. Otherwise the stored string is
                // converted by the GPS fragment's parser.
                int pinColor = (TextUtils.isEmpty(color_bg)) ?getColor(R.color.colorNoTeam) : GPSFragment.parseSolletraColor(color_bg);

                // The pin is scaled to a quarter of the container height; a 400 px container gives
                // a 100 px icon. The camera is moved to the point first and then animated to
                // street-level zoom 17.
                googleMap.addMarker(new MarkerOptions()
                      .position(currLoc)
                      .icon(GPSFragment.bitmapDescriptorWithColor(this, R.drawable.pin_house, pinColor, v.getHeight()/4))
                      .title(address));

                googleMap.moveCamera(CameraUpdateFactory.newLatLng(currLoc));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(17));
            }

            if (streetViewPanorama != null)
            {
                v.setVisibility(View.VISIBLE);
                drawable.setVisibility(View.INVISIBLE);
                // Limits the panorama search to outdoor imagery near the location.
                streetViewPanorama.setPosition(currLoc, StreetViewSource.OUTDOOR);
            }
        }
    }

    // Interface calls to the appointment info dialog
    @Override
    public void onAppointmentInfoComplete(ViewGroup viewGrp) {
        // Copies subject, price and description from the info dialog into both the fields and the
        // visible views. save() reads the views, so both need updating.
        TextView subTxt = findViewById(R.id.apptSubject);
        TextView priceTxt = findViewById(R.id.apptPrice);
        TextView descTxt = findViewById(R.id.apptDetailDescription);

        TextView subTxtLs = viewGrp.findViewById(R.id.subject);
        TextView priceTxtLs = viewGrp.findViewById(R.id.price);
        TextView descTxtLs = viewGrp.findViewById(R.id.description);

        this.subject = subTxtLs.getText().toString();
        this.price = priceTxtLs.getText().toString();
        this.description = descTxtLs.getText().toString();

        subTxt.setText(subTxtLs.getText());
        priceTxt.setText(priceTxtLs.getText());
        descTxt.setText(descTxtLs.getText());
    }

    // Interface calls to the repeat style dialog
    @Override
    public void onAppointmentRepeatComplete(ViewGroup viewGrp, AppointmentRepeatDialogFragment.RepeatData repeat_data)
    {
        // Takes the formatted start, end and repeat text from the repeat dialog and relabels the
        // three time views. It also keeps the coded rule and the RepeatData object that save and
        // delete send.
        TextView startTxt = findViewById(R.id.apptDetailStartTime);
        TextView endTxt = findViewById(R.id.apptDetailEndTime);
        TextView repeatTxt = findViewById(R.id.apptDetailRepeat);

        TextView startTxtLs = viewGrp.findViewById(R.id.start_repeat);
        TextView endTxtLs = viewGrp.findViewById(R.id.end_repeat);
        TextView repeatTxtLs = viewGrp.findViewById(R.id.repeat_text);

        this.start_time = startTxtLs.getText().toString();
        this.end_time = endTxtLs.getText().toString();
        this.occurrence_text = repeatTxtLs.getText().toString();

        startTxt.setText(String.format(Locale.getDefault(),"%s: %s", getString(R.string.start_time), start_time));
        endTxt.setText(String.format(Locale.getDefault(),"%s: %s", getString(R.string.end_time), end_time));
        repeatTxt.setText(String.format(Locale.getDefault(),"%s: %s", getString(R.string.repeats),  occurrence_text));

        // JSON CODE
        this.occurrence =  repeat_data.repeat_data_coded();
        Log.d(TAG, "onAppointmentRepeatComplete: " + occurrence);
        // Once set, this makes save and delete send repeat_type and the coded rule from the
        // dialog.
        this.repeatData = repeat_data;
    }

    // Interface calls to the client dialog
    @Override
    public void onAppointmentClientComplete(ViewGroup viewGrp)
    {
        // Updates only phone and address. The client name and id stay as they were, and the map is
        // not refreshed here.
        TextView phone = findViewById(R.id.apptDetailPhone);
        TextView address = findViewById(R.id.apptDetailClientAddress);

        TextView phoneLs = viewGrp.findViewById(R.id.phone_client);
        TextView addressLs = viewGrp.findViewById(R.id.address_client);

        this.c_phone_number = phoneLs.getText().toString();
        this.address = addressLs.getText().toString();

        phone.setText(phoneLs.getText());
        address.setText(addressLs.getText());
    }

    /**
     * Applies a picked or newly created client: id, name, phone, and an address made of six parts
     * joined by single spaces and not trimmed, so empty parts leave runs of spaces. It then hides
     * the new-client spinner, re-evaluates the save item and re-centres the map.
     */
    @Override
    public void onContactSelected(Contact c_sel)
    {
        TextView client = findViewById(R.id.apptDetailClient);
        TextView phone = findViewById(R.id.apptDetailPhone);
        TextView address = findViewById(R.id.apptDetailClientAddress);

        this.clientid = c_sel.id;
        this.clientname = c_sel.name;
        this.c_phone_number = c_sel.phone_number;
        this.address = String.format("%s %s %s %s %s %s",
                                      c_sel.address_number,
                                      c_sel.address_street,
                                      c_sel.address_city,
                                      c_sel.address_state,
                                      c_sel.address_zip,
                                      c_sel.address_country );

        client.setText(this.clientname);
        phone.setText(this.c_phone_number);
        address.setText(this.address);

        // Disable the progress indicator
        findViewById(R.id.progressBarNewClient).setVisibility(View.GONE);

        // See if we can enable the save button now
        invalidateOptionsMenu(); /// force it to update the menu

        // Update the google maps location as well
        resetShownLocation();
        showLocationOfCurrentContact();
    }

    @Override
    public void onAddressPicked(AddressDialogFragment.Address address) {
        // Joins number, route, city and state with spaces and trims both ends, so an empty street
        // number leaves no leading space. lat and lng are not updated, so geocoding of the new
        // text decides the map position.
        this.address = String.format("%s %s %s %s", address.streetNumber, address.route, address.city, address.state).trim();
        TextView clientAddress = findViewById(R.id.apptDetailClientAddress);
        clientAddress.setText(this.address);

        // Update the google maps location
        resetShownLocation();
        showLocationOfCurrentContact();
    }
// EXTERNAL INTERNAL ACTIVITY INVOCATIONS** ##################################################
public void inflatePhotoPageView(AppointmentPagerAdapter.PhotoPagerViewHolder photoPageView)
{
    // A one-column grid lists the attachments. Both buttons stay wired even when no camera is
    // reported, since the picture button opens a document chooser. The views are stored before the
    // gallery loads because the upload code needs them.
    photoPageView.layoutManager = new GridLayoutManager(this, 1);
    photoPageView.recyclerView.setLayoutManager(photoPageView.layoutManager);

    photoPageView.btnCapturePicture.setOnClickListener(v -> captureImage());
    photoPageView.btnRecordVideo.setOnClickListener(v -> recordVideo());

    // Checking camera availability
    if (!UtilFunc.isDeviceSupportsCamera(this))
    {
        Toast.makeText(this, "Sorry! Your device doesn't support camera", Toast.LENGTH_LONG).show();
    }

    setGallery(photoPageView.progressBar, photoPageView.btnCapturePicture, photoPageView.f_upload_message, photoPageView.recyclerView);

    // Load gallery
    loadGallery(photoPageView.recyclerView);
}

    /**
     * Clears the remembered display name, then handles a returned new contact, a recorded video or
     * a picked document. A picked document is copied into a temporary file and uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        String displayName = "";
        filename_temp = "";

        // For this request, only the progress bar is shown here. The new contact itself arrives
        // through the SolletraContactChanged broadcast handled by mMessageReceiver.
        if (requestCode == ContactActivity.CONTACT_ACTIVITY_NEW && resultCode == RESULT_OK)
        {
            // Show progress until the new contact is broadcast
            (findViewById(R.id.progressBarNewClient)).setVisibility(View.VISIBLE);
        } else if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                // successfully captured the image
                postImageUpload(true);
            } else if (resultCode == RESULT_CANCELED)
            {
                // user cancelled Image capture
                Toast.makeText(getApplicationContext(), "User cancelled image capture", Toast.LENGTH_SHORT).show();
            } else
            {
                // failed to capture image
                Toast.makeText(getApplicationContext(), "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE)
        {
            // A recorded video was written through EXTRA_OUTPUT into the file that createVideoFile
            // set as mCurrentPhotoPath, so it can be uploaded directly.
            if (resultCode == RESULT_OK)
            {
                // video successfully recorded
                postImageUpload(false);
            } else if (resultCode == RESULT_CANCELED)
            {
                // user cancelled recording
                Toast.makeText(getApplicationContext(), "User cancelled video recording", Toast.LENGTH_SHORT).show();
            } else
            {
                // failed to record video
                Toast.makeText(getApplicationContext(), "Sorry! Failed to record video", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 123)
        {
            // 123 is the request code captureImage uses for the document chooser.
            if (resultCode == RESULT_OK)
            {

                // Stored in the field so postImageUpload can look up the MIME type, and so it
                // survives rotation through onSaveInstanceState.
                fileUri = data.getData();


                // A file URI yields the last path segment, a content URI the DISPLAY_NAME of its
                // first row, and any other scheme an empty name.
                if("file".equals(fileUri.getScheme())) {
                    displayName = new File(fileUri.getPath()).getName();
                } else if("content".equals(fileUri.getScheme())) {
                    Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                    if (cursor != null)
                        cursor.close();
                }

                filename_temp = displayName;

                try {

                    InputStream is = getContentResolver().openInputStream(fileUri);

                    final ContentResolver resolver = getContentResolver();
                    final MimeTypeMap mime = MimeTypeMap.getSingleton();
                    // The temporary copy's suffix comes from the extension registered for the
                    // content MIME type.
                    final String extension = mime.getExtensionFromMimeType(resolver.getType(fileUri));

                    // Copies the picked document to a local temp file so the upload can send a
                    // real File. deleteOnExit removes it only when the process exits normally.
                    // "_tmp" keeps the prefix at the three characters createTempFile needs.
                    File imageFile = File.createTempFile(FilenameUtils.removeExtension(displayName) + "_tmp", "."+ extension);
                    imageFile.deleteOnExit();

                    OutputStream os = new FileOutputStream(imageFile);

                    // Copies the whole stream before both streams are closed, so the file is
                    // complete when the upload reads it.
                    IOUtils.copy(is, os);

                    is.close();
                    os.close();

                    // set the image file name
                    mCurrentPhotoPath = imageFile.getAbsolutePath();

                    // Uploads the temporary copy. The MIME type sent comes from fileUri and the
                    // filename field from filename_temp.
                    postImageUpload(false);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // Handles screen rotations - must store the fileURI
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Keeps the pending capture or pick URI across recreation, because the upload looks up its
        // MIME type when the result arrives.
        super.onSaveInstanceState(outState);
        outState.putParcelable("file_uri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the URI saved above before any pending result is delivered.
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    // Used for startActivityForResult
    private Uri fileUri; // file url to store image/video

    /*
     * File upload to server and update Appt
     */

    public void captureImage()
    {
        // Opens a system chooser over ACTION_OPEN_DOCUMENT that accepts any MIME type. The pick
        // returns to onActivityResult under request code 123.
        Intent documentFileIntent = new Intent();
        documentFileIntent.setType("*/*");
        documentFileIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(Intent.createChooser(documentFileIntent, "Select a file"), 123);

    }

    /**
     * returning image / video
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Locale.US keeps the timestamp digits ASCII. createTempFile adds a unique number after
        // the trailing underscore, giving JPEG_yyyyMMdd_HHmmss_<number>.jpg in the app's own
        // Pictures directory.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path for the upload
        mCurrentPhotoPath = image.getAbsolutePath();

        return image;
    }

    private File createVideoFile() throws IOException
    {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Same naming scheme as the image file, with an MP4_ prefix and a .mp4 suffix, in the same
        // directory.
        String videoFileName = "MP4_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File video = File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path for the upload
        mCurrentPhotoPath = video.getAbsolutePath();

        return video;
    }

    public void recordVideo()
    {
        // Runs only when some app can handle video capture. The camera app receives a FileProvider
        // URI for the new file through EXTRA_OUTPUT, so the recording lands in capturedFile, and
        // the result returns under code 200.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null)
        {
            try
            {
                capturedFile = createVideoFile();
            } catch (IOException ex)
            {
                // Error occurred while creating the File
                Log.d(TAG, "error creating file");
            }
            // Continue only if the File was successfully created
            if (capturedFile != null)
            {
                // The authority string must match a provider declared for the app, or
                // getUriForFile throws IllegalArgumentException.
                fileUri = FileProvider.getUriForFile(this, "com.solletra.solletra", capturedFile);
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(takeVideoIntent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
            }
        }

    }

    /**
     * Resizing image size
     */
    protected Bitmap resizeBitmap(Bitmap bitmap, int targetSize)
    {
        // Scales the longer side down to targetSize and the other side in proportion, truncating.
        // For example, 4000x3000 with target 1024 gives 1024x768, and 3000x4000 gives 768x1024.
        // Bitmaps already within the target keep their size, and filtering is off.
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        // Scale the longer side down to targetSize, keeping the aspect ratio.
        int xScale;
        int yScale;

        if (sourceWidth >= sourceHeight && sourceWidth > targetSize)
        {
            xScale = targetSize;
            yScale = (int) (xScale / ((double) sourceWidth / sourceHeight));

        } else if (sourceHeight >= sourceWidth && sourceHeight > targetSize)
        {
            yScale = targetSize;
            xScale = (int) (yScale / ((double) sourceHeight / sourceWidth));

        } else
        {
            xScale = sourceWidth;
            yScale = sourceHeight;
        }
        return Bitmap.createScaledBitmap(bitmap, xScale, yScale, false);
    }

    /**
     * Taking a jpeg image, resize and compress, then put back into temporary file
     */
    protected boolean resampleJPEGFile(File imageFile, int quality, int targetSize)
    {
        // Decodes the file, optionally shrinks it when targetSize is positive, recompresses it as
        // JPEG at quality 0 to 100, and overwrites the same file. It returns false only if writing
        // fails. The logged percentage compares compressed bytes with the decoded bitmap's
        // in-memory size, not the old file size.
        Bitmap source = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        int originalSize = source.getByteCount();


        Log.d("resampleJPEG", "original " + originalSize);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (targetSize > 0)
        {
            source = resizeBitmap(source, targetSize);
            Log.d("resampleJPEG", "(" + targetSize + "px) " + source.getByteCount());
        }
        source.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        Log.d("resampleJPEG", "resized " + baos.size());
        // For example, a 1,000,000-byte bitmap compressed to 250,000 bytes logs "newsize: 25.00".
        Log.i("resampleJPEG", String.format("newsize: %.2f", (double) baos.size() / originalSize * 100));

        try
        {
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(baos.toByteArray());
            fos.close();
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    protected boolean resampleJPEGFile(File imageFile, int quality)
    {
        // -1 fails the targetSize > 0 test, so the image is recompressed at its original
        // dimensions.
        return resampleJPEGFile(imageFile, quality, -1);
    }

    /**
     * Uploading the file to server
     */
    private void postImageUpload(boolean isCapturedFile)
    {
        // Shows progress, hides the camera button, and posts the file as a multipart request with
        // the appointment ids and credentials, with the progress bar tracking the upload. Every
        // reply path deletes the recorded video file, hides the progress and shows the button
        // again.
        showProgress(true);

        File file = new File(mCurrentPhotoPath);

        m_btn_camera.setVisibility(View.GONE);

        // fileUri must have been set by recordVideo or the document-picker branch before this
        // runs.
        final String fileType = getContentResolver().getType(fileUri);
        final String server = getServer();

        Ion.with(getApplicationContext())
                .load("POST", server + "/ios.upload.php")
                .uploadProgressBar(mProgressView)
                .setMultipartParameter("function", "php_fluid_upload")
                .setMultipartParameter("load", "true")
                .setMultipartParameter("oid", c_oid)
                .setMultipartParameter("eid", c_eid)
                .setMultipartParameter("filename", filename_temp)
                .setMultipartParameter("admin", String.valueOf(true))
                .setMultipartParameter("uid", c_uid)
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", c_password)
                .setMultipartFile("image", fileType, file)
                .asString()
                .setCallback((e, result) -> {
                    // when finish
                    try {
                        if(capturedFile != null){
                            capturedFile.delete();
                        }

                        // A null result is treated like an unreadable reply and shows the
                        // connection toast.
                        if (result == null)
                            throw new JSONException("Error: No internet connection.");

                        // Check the JSON response
                        JSONObject upload_json_object = new JSONObject(result);
                        if (!upload_json_object.getBoolean("error"))
                        {
                            // getString throws when f_photos is missing, which lands in the catch
                            // block. Otherwise the returned string replaces the gallery data, and
                            // the gallery is rebuilt.
                            setPhotos(((upload_json_object.getString("f_photos") != null) ? upload_json_object.getString("f_photos") : null));
                            loadGallery(mRecyclerView);
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "There was a error uploading the file. Please try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException ex)
                    {
                        // JSON error
                        Toast.makeText(getApplicationContext(), "There was a error uploading the file. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                    }

                    showProgress(false);
                    m_btn_camera.setVisibility(View.VISIBLE);
                });
    }

    /**
     * Shows or hides the upload progress UI.
     */
    private void showProgress(final boolean show)
    {
        // Sets the visibility at once and fades alpha over the platform's short animation time,
        // then sets the same visibility again when the fade ends. The progress bar and upload
        // message must already have been set by setGallery.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        m_upload_message.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                m_upload_message.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the progress UI and hides the appointment layout.
     */
    private void showProgressInvoice(final boolean show)
    {
        // Hides the appointment layout and shows the progress view, or the reverse, with the same
        // set-then-reassert fade as showProgress. Both views come from
        // f_set_invoice_progress_views or the prep methods.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        aActivityLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        aActivityLayout.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                aActivityLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        iProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        iProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                iProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    // IMAGE ADAPTER
    private class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.MyViewHolder>
    {

        /**
         * One entry per attachment, built by ViewPhoto from the server's photo array.
         */
        private ViewPhoto[] mViewPhotos;
        private Context mContext;

        ImageGalleryAdapter(Context context, ViewPhoto[] viewPhotos)
        {
            mContext = context;
            mViewPhotos = viewPhotos;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_recycler_view, parent, false);
            return new MyViewHolder(inflatedView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position)
        {
            // Shows the original file name and loads the URL with Glide. The placeholder shown
            // while loading, or when no image can be decoded, is the logo for listed image types,
            // a PDF icon for PDFs and a generic file icon otherwise.
            final ViewPhoto viewPhoto = mViewPhotos[position];

            final ImageView imageView = holder.mPhotoImageView;
            holder.mPhotoName.setText(viewPhoto.getOriginalName());
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_solletra_logo);
            if (viewPhoto.getMimeType().equals("image/png")
                   || viewPhoto.getMimeType().equals("image/jpeg")
                   || viewPhoto.getMimeType().equals("image/gif")
                   || viewPhoto.getMimeType().equals("image/bmp")
                   || viewPhoto.getMimeType().equals("image/tiff")
                   || viewPhoto.getMimeType().equals("svg+xml"))
            {
                options.placeholder(R.drawable.ic_solletra_logo);
            } else if (viewPhoto.getMimeType().equals("application/pdf"))
            {
                options.placeholder(R.drawable.pdf_icon);
            } else
            {
                options.placeholder(R.drawable.file_icon);
            }
            Glide.with(mContext).setDefaultRequestOptions(options).load(viewPhoto.getUrl()).into(imageView);
        }

        @Override
        public int getItemCount() {
            return mViewPhotos.length;
        }


        public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private ImageView mPhotoImageView;
            private TextView mPhotoName;

            MyViewHolder(View itemView)
            {
                super(itemView);

                mPhotoImageView = itemView.findViewById(R.id.iv_photo);
                mPhotoName = itemView.findViewById(R.id.file_name);

                //Handle Clicks on item
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // NO_POSITION means the item is no longer bound to an adapter position, so the
                // click is dropped.
                int position = getAdapterPosition();

                if (position != RecyclerView.NO_POSITION)
                {
                    ViewPhoto viewPhoto = mViewPhotos[position];

                    // Listed image types open in ViewPhotoActivity, PDFs go to any app that
                    // handles ACTION_VIEW for the URL, and every other type opens ViewPDFActivity
                    // with the same ViewPhoto extra.
                    if (viewPhoto.getMimeType().equals("image/png")
                           || viewPhoto.getMimeType().equals("image/jpeg")
                           || viewPhoto.getMimeType().equals("image/gif")
                           || viewPhoto.getMimeType().equals("image/bmp")
                           || viewPhoto.getMimeType().equals("image/tiff")
                           || viewPhoto.getMimeType().equals("svg+xml"))
                    {
                        Intent viewIntent = new Intent(mContext, ViewPhotoActivity.class);
                        viewIntent.putExtra(ViewPhotoActivity.EXTRA_VIEW_PHOTO, viewPhoto);
                        startActivity(viewIntent);

                    } else if (viewPhoto.getMimeType().equals("application/pdf"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewPhoto.getUrl()));
                        startActivity(intent);
                    } else {
                        Intent viewIntent = new Intent(mContext, ViewPDFActivity.class);
                        viewIntent.putExtra(ViewPhotoActivity.EXTRA_VIEW_PHOTO, viewPhoto);
                        startActivity(viewIntent);
                    }
                }
            }
        }

    }

// #################################################################
    public void f_set_invoice_progress_views(View progressView, View activityLayout)
    {
        // Called when the appointment page binds. It supplies the views showProgressInvoice
        // toggles and that save and delete read from.
        iProgressView = progressView;
        aActivityLayout = activityLayout;
    }

    /**
     * Confirms a successful invoice reply with a cancelable dialog whose only button closes it.
     */
    public void f_invoice_success_dialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Success");
        builder.setMessage("Invoice has been sent successfully.");
        builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Stores the views again, swaps the page for the progress view, and starts the invoice task
     * with the current ids, credentials, recipient and mode.
     */
    public void f_invoice_prep(String c_f_data, Boolean use_email, View progressView, View activityLayout)
    {
        aActivityLayout = activityLayout;
        iProgressView = progressView;

        showProgressInvoice(true);
        iInvoiceTask = new f_invoice_sending_task(c_eid, c_oid, c_uid, c_password, c_f_data, use_email);
        iInvoiceTask.execute((Void) null);
    }

    // Invoices
    public class f_invoice_sending_task extends AsyncTask<Void, Void, Boolean> {

        /**
         * Identifiers copied when the task is created, so the request uses the values in effect at
         * that moment. The email is still read through getEmail when the request is built.
         */
        private final String c_eid;
        private final String c_oid;
        private final String c_uid;
        private final String c_password;
        private final String f_data;
        private final Boolean f_email_mode;
        private final String f_server;

        f_invoice_sending_task(String eid, String oid, String uid, String password, String data, Boolean email_mode)
        {
            c_uid = uid;
            c_eid = eid;
            c_oid = oid;
            c_password = password;
            f_data = data;
            f_email_mode = email_mode;
            f_server = getServer();
        }

        /**
         * Only queues the Ion request and returns true at once. The empty onPostExecute means the
         * outcome is handled entirely in the request callback.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Send the invoice request
            Ion.with(getApplicationContext()).load(f_server + "/ios.invoice.php")
                         .setMultipartParameter("function", "php_ios_invoice")
                         .setMultipartParameter("load", "true")
                         .setMultipartParameter("oid", c_oid)
                         .setMultipartParameter("eid", c_eid)
                         .setMultipartParameter("uid", c_uid)
                         .setMultipartParameter("u_email", getEmail())
                         .setMultipartParameter("password", c_password)
                         .setMultipartParameter("f_data", f_data)
                         .setMultipartParameter("f_email_mode", String.valueOf(f_email_mode))
                    .asString()
                    .setCallback((e, result) -> {
                        try
                        {
                            // A null result is handled like unreadable JSON and shows the
                            // connection toast.
                            if(result == null)
                                throw new JSONException("Error: No internet connection.");

                            //Check the JSON response
                            JSONObject json = new JSONObject(result);

                            // The reply's "error" flag picks the toast or the success dialog. Both
                            // branches clear the task and restore the appointment layout.
                            if (json.getBoolean("error"))
                            {
                                iInvoiceTask = null;
                                showProgressInvoice(false);
                                Toast.makeText(getApplicationContext(), "There was a sending the invoice. Please try again.",
                                        Toast.LENGTH_LONG).show();
                            } else
                            {
                                iInvoiceTask = null;
                                showProgressInvoice(false);

                                // notify user
                                f_invoice_success_dialog();
                            }

                        } catch (JSONException e1)
                        {
                            // JSON error
                            iInvoiceTask = null;
                            showProgressInvoice(false);
                            Toast.makeText(getApplicationContext(), "There was a error sending the invoice. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                        }
                    });

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

        /**
         * Undoes the progress swap if the task is cancelled before running.
         */
        @Override
        protected void onCancelled() {
            iInvoiceTask = null;
            showProgressInvoice(false);
        }
    }


    /**
     * Same confirmation as the invoice dialog, worded for a notification.
     */
    public void f_notify_success_dialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Success");
        builder.setMessage("The notification has been sent successfully.");
        builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Notification counterpart of f_invoice_prep, using the same progress views.
     */
    public void f_notify_prep(String c_f_data, Boolean finished, View progressView, View activityLayout)
    {
        aActivityLayout = activityLayout;
        iProgressView = progressView;

        showProgressInvoice(true);
        iNotifyTask = new f_notify_sending_task(c_eid, c_oid, c_uid, c_password, c_f_data, finished);
        iNotifyTask.execute((Void) null);
    }

    // Notifications
    public class f_notify_sending_task extends AsyncTask<Void, Void, Boolean> {

        /**
         * Values copied at construction, as in the invoice task. finished chooses the arrival or
         * completion message.
         */
        private final String c_eid;
        private final String c_oid;
        private final String c_uid;
        private final String c_password;
        private final String f_data;
        private final String f_server;
        private final Boolean finished;

        f_notify_sending_task(String eid, String oid, String uid, String password, String data, Boolean finished)
        {
            c_uid = uid;
            c_eid = eid;
            c_oid = oid;
            c_password = password;
            f_data = data;
            this.finished = finished;
            f_server = getServer();
        }

        /**
         * Queues the notification request with android set to "true" and finished sent as "true"
         * or "false", then returns at once. The reply is handled in the callback.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Send the notification request
            Ion.with(getApplicationContext()).load(f_server + "/ios.sms.php")
                    .setMultipartParameter("function", "php_ios_sms_notification")
                    .setMultipartParameter("load", "true")
                    .setMultipartParameter("oid", c_oid)
                    .setMultipartParameter("eid", c_eid)
                    .setMultipartParameter("uid", c_uid)
                    .setMultipartParameter("u_email", getEmail())
                    .setMultipartParameter("password", c_password)
                    .setMultipartParameter("f_data", f_data)
                    .setMultipartParameter("android", "true")
                    .setMultipartParameter("finished", String.valueOf(finished))
                    .asString()
                    .setCallback((e, result) -> {
                        try
                        {

                            if(result == null)
                                throw new JSONException("Error: No internet connection.");

                            //Check the JSON response
                            JSONObject json = new JSONObject(result);

                            if (json.getBoolean("error"))
                            {
                                iNotifyTask = null;
                                showProgressInvoice(false);
                                Toast.makeText(getApplicationContext(), "There was a problem sending the notification. Please try again.",
                                        Toast.LENGTH_LONG).show();
                            } else
                            {
                                iNotifyTask = null;
                                showProgressInvoice(false);

                                // notify user
                                f_notify_success_dialog();
                            }

                        } catch (JSONException e1)
                        {
                            // JSON error
                            iNotifyTask = null;
                            showProgressInvoice(false);
                            Toast.makeText(getApplicationContext(), "There was a error sending the notification. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                        }
                    });

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

        @Override
        protected void onCancelled() {
            iNotifyTask = null;
            showProgressInvoice(false);
        }
    }

    /**
     * Caches the appointment page's views. It is stored as that page view's tag and reused each
     * time the page is shown.
     */
    static class AppointmentEditViewHolder {
        ConstraintLayout constraintLayout;
        ProgressBar progressView;
        ImageView logo;
        ScrollView mScrollView;
        FrameLayout mapviews;

        TextView clientDetails;
        TextView phoneNumber;
        TextView clientAddress;
        TextView startTime;
        TextView repeatView;
        TextView endTime;

        TextView title;
        TextView priceView;
        TextView statusView;
        TextView statusTitle;
        TextView notesDescription;
        TextView notesView;

        CardView cardViewClient;
        CardView cardViewTime;
        CardView cardViewInfo;
        CardView notesCard;
    }

    /**
     * Sends the loaded appointment JSON, the API paid value of the current status and f_date as
     * Date.toString(). The reply is not inspected; the callback only redraws the badge from
     * status.
     */
    private void save_status_update()
    {
        // Save the job status changes
        JSONObject jsonData = new JSONObject();

        try
        {
            jsonData.put("a_data", original_appointment_json);
            jsonData.put("p_paid", p_paidFromStatus(status));
            jsonData.put("f_date", f_date.toString());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "save_status_update: " + jsonData.toString());

        final String server = getServer();


        Ion.with(this).load(server + "/ios.calendar.php")
                .setBodyParameter("function", "php_ios_admin_calendar_status_set")
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("f_data", jsonData.toString())
                .asString()
                .setCallback((e, result) -> {
                    // Refresh the status view
                    setStatus(status);
                });

    }

    /**
     * Converts a local status to the API paid value. For example, PAID (2) gives 1, CANCELLED (3)
     * gives 2 and COMPLETE (4) gives 3, while NOT_PAID, PAST_DUE and unknown values give 0.
     */
    private static int p_paidFromStatus(int status)
    {
        switch (status) {
            case APPOINTMENT_STATUS_PAID:
                return API_P_PAID_PAID;

            case APPOINTMENT_STATUS_CANCELLED:
                return API_P_PAID_CANCELLED;

            case APPOINTMENT_STATUS_COMPLETE:
                return API_P_PAID_COMPLETE;

            default:
                return API_P_PAID_NOT_PAID;
        }
    }

// ########################################################################
// ########################################################################
    // Save appt options - Saves the data over the current original json structure
    private void save(int save_type) throws JSONException
    {
        // The create call is used for new appointments and duplicates, and the save call
        // otherwise.
        final int p_paid = p_paidFromStatus(status);
        final String API_CALL = (original_appointment_json == null || f_mode_duplicate)
                                 ?"php_ios_admin_calendar_create"
                                 :"php_ios_admin_calendar_save";

        // A duplicate sends the loaded record as a_data together with the create call.
        final JSONObject original_json = (original_appointment_json == null)
                                         ?new JSONObject()
                                         :original_appointment_json;

        // Only a brand-new appointment gets an "id" entry, which carries the chosen client id.
        if(original_appointment_json==null)
            original_json.put("id", clientid);

        int occurrence_type = 0;
        String occurrence_coded = occurrence;

        // Determine if we have modifications - if not, simply accept the existing calendar values
        if(repeatData != null)
        {
            // Without dialog changes, type 0 and the loaded occurrence string are sent unchanged.
            occurrence_type = repeatData.repeat_type();
            occurrence_coded = repeatData.repeat_data_coded();
        }

        // Save the appointment changes
        final JSONObject jsonData = new JSONObject();

        try
        {
            jsonData.put("a_data", original_json);
            jsonData.put("inputEnd", end_time);
            jsonData.put("inputStart", start_time);
            // Address, price, description, notes and subject come from the views through
            // aActivityLayout, so edits made in dialogs and the notes sheet are included even
            // where the fields were not updated.
            jsonData.put("inputAddress", ((TextView) aActivityLayout.findViewById(R.id.apptDetailClientAddress)).getText());
            jsonData.put("inputPrice", ((TextView) aActivityLayout.findViewById(R.id.apptPrice)).getText());
            jsonData.put("inputDescription", ((TextView) aActivityLayout.findViewById(R.id.apptDetailDescription)).getText());
            jsonData.put("inputNotes", ((TextView) aActivityLayout.findViewById(R.id.apptNotes)).getText());
            jsonData.put("inputSubject", ((TextView) aActivityLayout.findViewById(R.id.apptSubject)).getText());
            // SAVE_SINGLE or SAVE_ALL from the confirmation dialog. New appointments always send
            // SAVE_SINGLE.
            jsonData.put("b_save_type", save_type);

            jsonData.put("p_repeat_type", occurrence_type);
            jsonData.put("p_repeat_data_coded", occurrence_coded);

            jsonData.put("p_paid", p_paid);
            jsonData.put("f_date", f_date.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "save_status_update: " + jsonData.toString());

        final String server = getServer();


        // The request is asynchronous. Only a reply without an error reports RESULT_OK and
        // finishes; otherwise the editor stays open with the changes, so they can be saved again.
        Ion.with(this).load(server + "/ios.calendar.php")
                .setBodyParameter("function", API_CALL)
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("f_data", jsonData.toString())
                .asString()
                .setCallback((e, result) -> {
                    try
                    {
                        // A null reply, unparseable JSON or an error flag all end at the toast
                        // below. The activity then stays open with its values.
                        if (result != null && !new JSONObject(result).getBoolean("error"))
                        {
                            // Everything OK
                            setResult(RESULT_OK);
                            finish();
                            return;
                        }
                    } catch (JSONException e1)
                    {
                        e1.printStackTrace();
                    }
                    Toast.makeText(fContext, "Error. Failed to save appointment.", Toast.LENGTH_SHORT).show();
                });

    }

    //Delete appt options - Saves the data over the current original json structure
    private void delete_appt(int save_type) throws JSONException
    {
        // A new appointment or an unsaved copy is not on the server, so it is discarded unsent.
        if (original_appointment_json == null || f_mode_duplicate) return;
        // From here on the payload has the same layout as save: the screen values, the repeat data
        // and b_save_type choosing this occurrence or this and later ones.
        final int p_paid = p_paidFromStatus(status);
        final String API_CALL =  (original_appointment_json == null)
                                 ?"php_ios_admin_calendar_create"
                                 :"php_ios_admin_calendar_delete_editor";

        final JSONObject original_json = (original_appointment_json == null)
                                         ?new JSONObject()
                                         :original_appointment_json;

        if (original_appointment_json == null)
        {
            // Load the clientid to create an appointment (since it doesn't exist).
            original_json.put("id", clientid);
        }

        int occurrence_type = 0;
        String occurrence_coded = occurrence;

        // Determine if we have modifications - if not, simply accept the existing calendar values
        if (repeatData != null)
        {
            occurrence_type = repeatData.repeat_type();
            occurrence_coded = repeatData.repeat_data_coded();
        }

        // Save the appointment changes
        final JSONObject jsonData = new JSONObject();

        try
        {
            jsonData.put("a_data", original_json);
            jsonData.put("inputEnd", end_time);
            jsonData.put("inputStart", start_time);
            jsonData.put("inputAddress", ((TextView) aActivityLayout.findViewById(R.id.apptDetailClientAddress)).getText());
            jsonData.put("inputPrice", ((TextView) aActivityLayout.findViewById(R.id.apptPrice)).getText());
            jsonData.put("inputDescription", ((TextView) aActivityLayout.findViewById(R.id.apptDetailDescription)).getText());
            jsonData.put("inputNotes", ((TextView) aActivityLayout.findViewById(R.id.apptNotes)).getText());
            jsonData.put("inputSubject", ((TextView) aActivityLayout.findViewById(R.id.apptSubject)).getText());
            jsonData.put("b_save_type", save_type);

            jsonData.put("p_repeat_type", occurrence_type);
            jsonData.put("p_repeat_data_coded", occurrence_coded);

            jsonData.put("p_paid", p_paid);
            jsonData.put("f_date", f_date.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Log.d(TAG, "save_status_update: " + jsonData.toString());

        final String server = getServer();


        // The reply is ignored, because deleteAppointment finishes the activity as soon as this
        // method returns.
        Ion.with(this).load(server + "/ios.calendar.php")
                .setBodyParameter("function", API_CALL)
                .setBodyParameter("load", "true")
                .setBodyParameter("uid", getUID())
                .setBodyParameter("u_email", getEmail())
                .setBodyParameter("password", getPassword())
                .setBodyParameter("f_data", jsonData.toString())
                .asString()
                .setCallback((e, result) -> {
                });

    }

    private View.OnClickListener cardClickListener = new View.OnClickListener() {

        // Starts at 0, so the first tap is always far more than 500 ms later and is accepted.
        private long mLastClickTime = 0;
        private static final long MIN_DELAY_MS = 500;

        @Override
        public void onClick(View v) {

            long previousClickTime = mLastClickTime;
            mLastClickTime = System.currentTimeMillis();
            // With the time just stored, previousClickTime holds the previous tap. For example, taps at
            // 1000 ms and 1300 ms differ by 300, which is under 500, so the second one is ignored.
            if (mLastClickTime - previousClickTime < MIN_DELAY_MS)
            {
                Log.d(TAG, "onClick Clicked too quickly: ignored");
            }
            else
            {
                // Holds clientid parsed as an int, 0 when it is empty or not numeric, and is
                // passed as the id argument to each dialog.
                final int parsed_eid = UtilFunc.parseIntOpt(clientid, 0);
                switch (v.getId())
                {
                    case R.id.cardViewClient:
                        // A chosen client opens the client dialog with name, phone and address.
                        // Without one the address book opens, seeded with the current name, and
                        // its selection comes back through onContactSelected.
                        if (clientid.length() > 0)
                        {
                            // Existing client
                            AppointmentClientDialogFragment.newInstance(parsed_eid, clientname, c_phone_number, address)
                                    .show(getSupportFragmentManager(), "Client");
                        } else
                        {
                            // New client - pass the right string in
                            AddressBookDialogFragment.newInstance(clientname)
                                    .show(getSupportFragmentManager(), "AddressBook");
                        }
                        break;

                    case R.id.cardViewInfo:
                        // The info dialog gets the stored subject, price and description. Its
                        // result returns through onAppointmentInfoComplete.
                        AppointmentInfoDialogFragment.newInstance(parsed_eid, subject, price, description).show(getSupportFragmentManager(), "Info");
                        break;

                    case R.id.cardViewTime:
                        // The repeat dialog gets the formatted times and the coded rule. Its
                        // result returns through onAppointmentRepeatComplete.
                        AppointmentRepeatDialogFragment.newInstance(parsed_eid, start_time, end_time, occurrence).show(getSupportFragmentManager(), "Repeat");
                        break;

                    case R.id.cardViewNotes:
                        editApptNotes();
                        break;

                    default:
                        break;
                }
            }
        }
    };
}
