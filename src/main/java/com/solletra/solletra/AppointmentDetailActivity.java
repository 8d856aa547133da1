package com.solletra.solletra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.solletra.solletra.admin.gps.GPSFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentDetailActivity extends SolletraActivity
        implements OnMapReadyCallback, OnStreetViewPanoramaReadyCallback {

    /**
     * Log tag used by every Log.d call here except the ones in resampleJPEGFile, which log under
     * their own literal tag.
     */
    final String TAG = AppointmentDetailActivity.class.getSimpleName();
    /**
     * Intent extra key holding the appointment's eid as text; onCreate and the upload callback
     * pass it to Integer.parseInt, so it must be a decimal integer string, and every server
     * request sends it as eid.
     */
    public static final String EXTRA_APPOINTMENT_ID = "APPOINTMENT_ID";

    /**
     * Raw JSON text taken from the JSON_DATA extra; after a successful upload it is overwritten
     * with the server's reply text, which has the same user/data shape.
     */
    private String c_json_data_appt_detail;
    /**
     * The ids and password below are captured once in onCreate and sent as form fields with the
     * upload, invoice and notification requests.
     */
    private String c_eid;
	private String c_uid;
    private String c_oid;
	private  String c_password;
    private JSONObject data_node;
    /**
     * The entry of data.t_appointments whose eid matches c_eid; the details views, directions, map
     * marker and the prefilled contact dialogs all read it. It is null when no entry matches.
     */
    private JSONObject current_appointment;
    private JSONObject user_node;
    /**
     * Parsed f_photos array; setPhotos sets it to null for an empty or "null" value, and
     * loadGallery leaves the list untouched while it is null.
     */
    private JSONArray json_photos;
    /**
     * Assigned only near the end of finishInflateView and handed to ViewPhoto.getViewPhotos when
     * the gallery is built.
     */
    private Context fContext;
    /**
     * sms_enabled and email_enabled from the user node; together they decide which bottom
     * navigation items and which bottom sheet options appear.
     */
    private boolean b_sms;
    private boolean b_email;
    /**
     * Intent extra handed to the action bar helper in finishInflateView and sent as f_date with
     * each upload.
     */
    private String f_date_eid;
    /**
     * Also prefills the notification dialog and the SMS invoice dialog, and is the number
     * f_call_client dials.
     */
    private String c_phone_number; // Used for sms
    private String c_email; // Used for email

    // Async tasks
    private f_invoice_sending_task iInvoiceTask = null;
    /**
     * Each holds the task its prep method started; the reply handlers and onCancelled set it back
     * to null.
     */
    private f_notify_sending_task iNotifyTask = null;
    // Used for the send progress view and the main form view
    private View iProgressView;
    /**
     * Both are first set by f_set_invoice_progress_views from the details page's progress bar and
     * scroll view, then passed through the dialogs to the prep methods; showProgressInvoice
     * crossfades between them.
     */
    private View aActivityLayout;

    // Request codes for the capture results
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * Request codes compared in onActivityResult; the document chooser started by captureImage
     * uses the literal 123 instead.
     */
    private static final int CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 200;

    /**
     * Display name of the last picked document, sent as filename with the upload; onActivityResult
     * empties it at the start of every result, so a recorded video is uploaded with an empty
     * filename.
     */
    public String filename_temp = "";
    /**
     * Set by recordVideo or from the chooser result, saved and restored across recreation, and
     * used by postImageUpload to ask the resolver for the upload's MIME type.
     */
    private Uri fileUri; // file url to store image/video

    /**
     * This field and the camera button, recycler view and upload message below come from the photo
     * page through setGallery; postImageUpload and showProgress dereference them, so the photo
     * page must have been shown before an upload starts.
     */
    private ProgressBar mProgressView;
    /**
     * Absolute path of the local file postImageUpload sends; the chooser branch sets it to the
     * temp copy, and createImageFile or createVideoFile set it to the file they create.
     */
    String mCurrentPhotoPath;
    private Button m_btn_camera;
    private RecyclerView mRecyclerView;
    private TextView m_upload_message;

    /**
     * One field shared by f_notify and f_invoice; each call replaces it, and every option listener
     * dismisses whichever sheet is current.
     */
    BottomSheetDialog mBottomDialogNotificationAction;
    /**
     * File recordVideo creates for the camera app to write into; the upload callback deletes it
     * once the server answers, whatever the outcome.
     */
    File capturedFile = null;

    // Map and street view fields
    private ViewPager viewPager;
    /**
     * googleMap and streetViewPanorama are assigned in the ready callbacks and cleared in onPause;
     * the connect methods only request a new instance while the matching field is null.
     */
    LayoutInflater mLayoutInflater;
    GoogleMap googleMap;
    StreetViewPanorama streetViewPanorama;



    /**
     * Cached view references for the details page, stored as the page view's tag so later shows of
     * the same view skip the findViewById lookups; mapviews is filled later, when
     * currentAppointmentToViews inflates the maps stub.
     */
    static class AppointmentDetailsViewHolder {
        TextView title;
        TextView clientDetails;
        TextView clientAddress;
        TextView apptDetailTeam;
        TextView apptDetailNotes;
        TextView phoneNumber;
        TextView startTime;
        TextView endTime;
        TextView apptDetailLength;

        CardView cardViewClient;
        CardView cardViewTime;
        CardView cardViewTeam;

        ConstraintLayout constraintLayout;
        ProgressBar progressView;
        FrameLayout mapviews;
        ImageView logo;
        ScrollView mScrollView;
    }

    /**
     * Points at the holder of the most recently shown details page; connectMapView and
     * connectStreetView read its scroll view when they install the touch listener.
     */
    private AppointmentDetailsViewHolder apptViewHolder;

    /**
     * Reads the intent extras and stored credentials, then builds the appointment JSON off the
     * intent string; the page UI is wired only inside the callback, after the user node, data
     * node, current appointment and channel flags are known. A JSONException there is printed and
     * finishInflateView is skipped, so the pager is never made visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout supplies the bottom navigation, the pager and the inflate progress bar that
        // finishInflateView hides.
        setContentView(R.layout.appointment_viewpager_layout);

        // Get the parameters passed into this activity
        c_json_data_appt_detail = getIntent().getStringExtra("JSON_DATA");
        c_eid = getIntent().getStringExtra(EXTRA_APPOINTMENT_ID);
        c_oid = getIntent().getStringExtra("oid");
        // The uid and password come from the inherited getUID and getPassword and are reused
        // unchanged for every request this activity sends.
        c_uid = getUID();
        c_password = getPassword();
        f_date_eid = getIntent().getStringExtra("f_date_eid");

        // The callback reads result as a JSONObject holding a user node and a data node.
        // Integer.parseInt here throws NumberFormatException, not JSONException, if the eid extra
        // is not numeric, so that case is not handled by the catch below.
        new UtilFunc.JSONObjectBuilderTask()
                .setCallback((e, result) -> {
                    try {
                        user_node = extractUserNode(result);
                        data_node = extractDataNode(result);
                        // Example: with c_eid "42", the t_appointments entry whose eid string
                        // parses to 42 becomes current_appointment.
                        current_appointment = extractCurrentAppointment(data_node, Integer.parseInt(c_eid));

                        // getBoolean and getString throw when a key is missing, which jumps to the
                        // catch and leaves the view unbuilt.
                        b_email = user_node.getBoolean("email_enabled");
                        b_sms = user_node.getBoolean("sms_enabled");
                        c_phone_number = current_appointment.getString("c_phonenumber");
                        c_email = current_appointment.getString("c_email");
                        finishInflateView();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                })
                .execute(c_json_data_appt_detail);
    }

    /**
     * Trims the bottom navigation to the enabled channels, builds the two-page adapter whose
     * listener fills each page whenever it is shown, maps navigation items to pages and actions,
     * and finally swaps the inflate progress bar for the pager. It reads current_appointment and
     * the channel flags, so it must run after onCreate's callback has set them.
     */
    private void finishInflateView() {
        BottomNavigationView navigation = findViewById(R.id.navigation_appointments);
        // Notify is sent by SMS only, so it is dropped when SMS is off; invoice survives if either
        // channel is on. Example: email on and SMS off keeps the invoice item but removes notify.
        if (!b_sms) {
            navigation.getMenu().removeItem(R.id.action_notify);
        }
        if (!b_sms && !b_email) {
            navigation.getMenu().removeItem(R.id.action_invoice);
        }
        if (!b_sms && !b_email) {
            navigation.getMenu().removeItem(R.id.action_invoice);
        }

        MenuHelper.BottomNavigationViewHelper.removeShiftMode(navigation);

        // Kept in a field because f_notify, f_invoice and sendInvoiceSelection inflate their
        // sheets and input views from it.
        mLayoutInflater = LayoutInflater.from(this);

        // Swipe view stuff
        viewPager = findViewById(R.id.viewpager);
        AppointmentPagerAdapter pagerAdapter = new AppointmentPagerAdapter(this);

        // The adapter calls back with each page view as it is shown; both handlers cache their
        // holder in the view tag and then refill the page from the current data.
        pagerAdapter.setOnShowListener(new AppointmentPagerAdapter.OnShowPageListener() {
            @Override
            public void showAppointmentPage(View pageView) {
                Log.d(TAG, "showAppointmentPage: start");
                Object viewHolder = pageView.getTag();
                // A view shown before already carries its holder; otherwise one is built and
                // tagged. Either way apptViewHolder is repointed to this page, so the map connect
                // methods use the latest page's scroll view.
                if (viewHolder instanceof AppointmentDetailsViewHolder) {
                    apptViewHolder = (AppointmentDetailsViewHolder)viewHolder;
                } else {
                    apptViewHolder = new AppointmentDetailsViewHolder();
                    apptViewHolder.constraintLayout = pageView.findViewById(R.id.appointment_edit_layout);
                    apptViewHolder.progressView = pageView.findViewById(R.id.invoice_progress);
                    apptViewHolder.mScrollView = pageView.findViewById(R.id.appointmentScroll);
                    apptViewHolder.logo = pageView.findViewById(R.id.imgLogoMap);
                    apptViewHolder.title = pageView.findViewById(R.id.apptTitle);
                    apptViewHolder.cardViewClient = pageView.findViewById(R.id.cardViewClient);
                    apptViewHolder.clientDetails = pageView.findViewById(R.id.apptDetailClient);
                    apptViewHolder.phoneNumber = pageView.findViewById(R.id.apptDetailPhone);
                    apptViewHolder.clientAddress = pageView.findViewById(R.id.apptDetailClientAddress);
                    apptViewHolder.cardViewTime = pageView.findViewById(R.id.cardViewTime);
                    apptViewHolder.startTime = pageView.findViewById(R.id.apptDetailStartTime);
                    apptViewHolder.endTime = pageView.findViewById(R.id.apptDetailEndTime);
                    apptViewHolder.apptDetailLength = pageView.findViewById(R.id.apptDetailLength);
                    apptViewHolder.cardViewTeam = pageView.findViewById(R.id.cardViewTeam);
                    apptViewHolder.apptDetailTeam = pageView.findViewById(R.id.apptDetailTeam);
                    apptViewHolder.apptDetailNotes = pageView.findViewById(R.id.apptDetailNotes);
                    pageView.setTag(apptViewHolder);
                }
                // Runs on every show, so the texts, the maps stub and the invoice progress views
                // are applied again each time the page appears.
                inflateAppointmentPageView(apptViewHolder);
                Log.d(TAG, "showAppointmentPage: end");
            }

            @Override
            public void showPhotoPage(View pageView) {
                Log.d(TAG, "showPhotoPage: start");
                Object photoPageViewHolder = pageView.getTag();
                // Same tag caching as the details page, but the holder is local;
                // inflatePhotoPageView runs on both paths and resets the grid, button listeners
                // and gallery each time.
                if (photoPageViewHolder instanceof AppointmentPagerAdapter.PhotoPagerViewHolder) {
                    inflatePhotoPageView((AppointmentPagerAdapter.PhotoPagerViewHolder)photoPageViewHolder);
                } else {
                    AppointmentPagerAdapter.PhotoPagerViewHolder viewHolder = new AppointmentPagerAdapter.PhotoPagerViewHolder();
                    viewHolder.btnCapturePicture = pageView.findViewById(R.id.btnCapturePicture);
                    viewHolder.btnRecordVideo = pageView.findViewById(R.id.btnRecordVideo);
                    viewHolder.progressBar = pageView.findViewById(R.id.progressBar);
                    viewHolder.f_upload_message = pageView.findViewById(R.id.f_upload_message);
                    viewHolder.recyclerView = pageView.findViewById(R.id.rv_images);
                    // Tells RecyclerView its own size does not depend on the adapter's contents,
                    // so item changes need not trigger a full layout of the list.
                    viewHolder.recyclerView.setHasFixedSize(true);
                    pageView.setTag(viewHolder);
                    inflatePhotoPageView(viewHolder);
                }
                Log.d(TAG, "showPhotoPage: end");
            }
        });

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);


        // Page 0 is the details page and page 1 the photo page; every action except photos first
        // returns to page 0, whose progress bar and scroll view the invoice and notify flows
        // animate. Returning true marks the tapped item as selected.
        navigation.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_call_client:
                    viewPager.setCurrentItem(0);
                    f_call_client();
                    break;
                case R.id.action_directions:
                    viewPager.setCurrentItem(0);
                    f_directions();
                    break;
                case R.id.action_invoice:
                    viewPager.setCurrentItem(0);
                    f_invoice();
                    break;
                case R.id.action_photos:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.action_notify:
                    viewPager.setCurrentItem(0);
                    f_notify();
                    break;
            }

            return true;
        });

        MenuHelper.ActionBarHelper.customInflateActionBar(this, f_date_eid);

        // The only assignment of fContext; loadGallery passes it to ViewPhoto.getViewPhotos.
        fContext = this;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The pager is shown only now, after the data has been extracted and the adapter and
        // listeners are in place.
        findViewById(R.id.inflateProgressBar).setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * onPause dropped the panorama and map references, so each resume asks again for a street view
     * panorama; connectStreetView skips the request when the fragment or the page's scroll view is
     * missing or a panorama is still held.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        connectStreetView();
    }

    /**
     * Clearing both references lets the connect methods request fresh instances after resume;
     * while they are null, showLocationOfCurrentContact leaves the map area hidden behind the
     * logo.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: ");
        streetViewPanorama = null;
        googleMap = null;
        super.onPause();
    }

    /**
     * Action bar items switch between the photo page and the details page; any other item id
     * finishes the activity. Every path reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu selections
        switch (item.getItemId()) {
            case R.id.action_camera:
                // switch to representing camera page
                viewPager.setCurrentItem(1);
                return true;
            case R.id.action_data:
                // switch to representing client data
                viewPager.setCurrentItem(0);
                return true;
            default:
                // finish the appointment detail activity
                finish();
        }
        return true;
    }

    /**
     * Points the invoice progress views at this page's progress bar and scroll view, fills the
     * texts from current_appointment, and requests the street view when no map is held.
     */
    private void inflateAppointmentPageView(AppointmentDetailsViewHolder layout) {
        Log.d(TAG, "inflateAppointmentPageView: ");

        // Set the invoice progress views
        f_set_invoice_progress_views(layout.progressView, layout.mScrollView);

        currentAppointmentToViews(layout);

        // connectStreetView itself also requires that no panorama is held, so the request goes out
        // only while both the map and the panorama are missing.
        if (googleMap == null) {
            connectStreetView();
        }
    }

    /**
     * Inflates the maps stub, copies the appointment's fields into the holder's views and parses
     * its f_photos text into json_photos for the gallery.
     */
    private void currentAppointmentToViews(AppointmentDetailsViewHolder viewHolder) {
        Log.d(TAG, "currentAppointmentToViews: ");

        // Inflate the maps viewstub
        viewHolder.mapviews = (FrameLayout) ((ViewStub)findViewById(R.id.mapsViewStub)).inflate();

        // Every field is read with getString before any view changes, and getString throws
        // JSONException on a missing key, so one absent field leaves all of these views and
        // json_photos unchanged.
        try {
            // Client
            String client = current_appointment.getString("clientname");
            String clientAddress = current_appointment.getString("address");
            // Appointment
            String clientNotes = current_appointment.getString("description");
            String subject = current_appointment.getString("subject");
            String startTime = current_appointment.getString("f_start_time");
            String endTime = current_appointment.getString("f_end_time");
            String phoneNumber = current_appointment.getString("c_phonenumber");
            String team = current_appointment.getString("team_txt");
            String hours = current_appointment.getString("f_hours");
            String photos = null;
            if (current_appointment.getString("f_photos") != null) {
                photos = current_appointment.getString("f_photos");
            }
            viewHolder.title.setText(subject);
            viewHolder.clientDetails.setText(client);
            viewHolder.clientAddress.setText(clientAddress);
            viewHolder.phoneNumber.setText(phoneNumber);
            // Each line joins a localized label resource and the raw value with ": ", e.g. a label
            // "Start" and a value "09:00" give "Start: 09:00"; Locale.getDefault only affects the
            // format call, not the value text.
            viewHolder.startTime.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.start_time), startTime));
            viewHolder.endTime.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.end_time), endTime));
            viewHolder.apptDetailLength.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.length), hours));
            viewHolder.apptDetailTeam.setText(team);
            viewHolder.apptDetailNotes.setText(clientNotes);

            // Refreshes json_photos from this appointment so the gallery page, when built, shows
            // its files.
            setPhotos(photos);

            viewHolder.clientDetails.setText(client);
            viewHolder.phoneNumber.setText(phoneNumber);
            viewHolder.clientAddress.setText(clientAddress);
            viewHolder.clientAddress.setOnClickListener(v -> {
            });

            viewHolder.title.setText(subject);
            viewHolder.startTime.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.start_time), startTime));
            viewHolder.endTime.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.end_time), endTime));
            setPhotos(photos);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a details layout under rootView from one appointment object, with the same fields and
     * formatting as currentAppointmentToViews but looking the views and maps stub up under
     * rootView. Nothing happens for a null result, and a missing field stops the fill before any
     * view is set, since every read precedes the first setText.
     */
    public void c_parse_json(JSONObject result, View rootView) {
        if (result != null) {
            try {
                // Get references to all the views
                TextView title = rootView.findViewById(R.id.apptTitle);
                TextView textView = rootView.findViewById(R.id.apptDetailClient);
                TextView textView_address = rootView.findViewById(R.id.apptDetailClientAddress);
                TextView textView_team = rootView.findViewById(R.id.apptDetailTeam);
                TextView textView_notes = rootView.findViewById(R.id.apptDetailNotes);
                TextView textView_phone = rootView.findViewById(R.id.apptDetailPhone);
                TextView textView_start_time = rootView.findViewById(R.id.apptDetailStartTime);
                TextView textView_end_time = rootView.findViewById(R.id.apptDetailEndTime);
                TextView textView_date = rootView.findViewById(R.id.apptDetailLength);

                // Get data from JSON
                String client = result.getString("clientname");
                String clientAddress = result.getString("address");

                String clientNotes = result.getString("description");
                String subject = result.getString("subject");
                String startTime = result.getString("f_start_time");
                String endTime = result.getString("f_end_time");
                String phoneNumber = result.getString("c_phonenumber");
                String team = result.getString("team_txt");
                String hours = result.getString("f_hours");
                String photos = null;
                if (result.getString("f_photos") != null) {
                    photos = result.getString("f_photos");
                }

                // Set data to views
                title.setText(subject);
                textView.setText(client);
                textView_address.setText(clientAddress);

                ViewStub mapViewStub = rootView.findViewById(R.id.mapsViewStub);
                mapViewStub.inflate();

                textView_phone.setText(phoneNumber);
                textView_start_time.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.start_time), startTime));
                textView_end_time.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.end_time), endTime));
                textView_date.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.length), hours));
                textView_team.setText(team);
                textView_notes.setText(clientNotes);

                setPhotos(photos);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The camera-support check gates captureImage, which opens the system document chooser;
     * without a camera only a toast is shown.
     */
    public void f_camera() {
        // Check for camera feature
        if (UtilFunc.isDeviceSupportsCamera(this)) {
            captureImage();
        } else {
            // Show message
            Toast.makeText(this, "Sorry! Your device doesn't support camera", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Builds a geo: URI with 0,0 coordinates and the address as a search query, aimed at the Maps
     * app package. Any exception, including a missing address or no app able to handle the intent,
     * is printed and otherwise ignored.
     */
    public void f_directions() {
        // Open the address in Google Maps
        try {
            String address = current_appointment.getString("address");
            // Uri.encode escapes spaces and reserved characters, e.g. "12 Main St" becomes
            // "12%20Main%20St", so the address survives as a single query value.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(address));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reuses the invoice bottom sheet layout with relabelled options: the email slot sends the
     * arrival notice and the SMS slot the finished notice, both to the SMS phone number. Each
     * option dismisses the sheet and opens the phone number dialog with the matching finished
     * flag.
     */
    public void f_notify() {
        View sheetView = mLayoutInflater.inflate(R.layout.dialog_bottom_notification_action, null);
        // Set the title and message
        TextView mInvoiceTitle = sheetView.findViewById(R.id.dialog_notification_title);
        TextView mInvoiceMessage = sheetView.findViewById(R.id.dialog_notification_message);
        mInvoiceTitle.setText("Notification");
        mInvoiceMessage.setText("Which type of notifcation do you wish to send to the client?");
        // Set the text for arrival/finished options
        TextView mEmailInvoiceText = sheetView.findViewById(R.id.email_invoice_btn_text);
        TextView mSMSInvoiceText = sheetView.findViewById(R.id.sms_invoice_btn_text);
        mEmailInvoiceText.setText("Arrival notification");
        mSMSInvoiceText.setText("Finished notification");

        mBottomDialogNotificationAction = new BottomSheetDialog(this);
        mBottomDialogNotificationAction.setContentView(sheetView);
        mBottomDialogNotificationAction.show();

        // To make sure the button color not loose on dismiss
        FrameLayout bottomSheet = mBottomDialogNotificationAction.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackground(null);
        }
        // Arrival notification
        LinearLayout mEmailInvoiceBtn = sheetView.findViewById(R.id.email_invoice_btn);
        mEmailInvoiceBtn.setOnClickListener(v -> {
            // Close the bottom dialog
            mBottomDialogNotificationAction.dismiss();
            sendNotifySelection(c_phone_number, false);
        });
        // Finished notification
        LinearLayout mSMSInvoiceBtn = sheetView.findViewById(R.id.sms_invoice_btn);
        mSMSInvoiceBtn.setOnClickListener(v -> {
            // Close the bottom dialog
            mBottomDialogNotificationAction.dismiss();
            sendNotifySelection(c_phone_number, true);
        });

        // Hide the options if sms is not enabled
        if (!b_sms) {
            mSMSInvoiceBtn.setVisibility(View.GONE);
            mEmailInvoiceBtn.setVisibility(View.GONE);
        }

        // Cancel button
        LinearLayout mCancelBtn = sheetView.findViewById(R.id.cancel_invoice_btn);
        mCancelBtn.setOnClickListener(v -> {
            // Close the bottom dialog
            mBottomDialogNotificationAction.dismiss();
        });
    }

    /**
     * Asks for the target phone number, prefilled with f_phone_number, and on OK starts the
     * notification with the edited text. The progress views passed on are whatever the details
     * page last set, so that page must have been shown first.
     */
    public void sendNotifySelection(String f_phone_number, Boolean f_finished) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Client phone number");
        if (f_finished) {
            alertDialog.setMessage("Enter the phone number you wish to send the notification to the client that you have finished the appointment.");
        } else {
            alertDialog.setMessage("Enter the phone number you wish to send the notification to the client that you are on your way for the appointment.");
        }
        // Add the input for the phone number
        final View phoneView = getLayoutInflater().inflate(R.layout.invoice_phone_layout, null);
        final EditText phoneInputField = phoneView.findViewById(R.id.input_invoice_phone);
        alertDialog.setCancelable(true);
        phoneInputField.setText(f_phone_number);
        alertDialog.setView(phoneView);
        // On confirm send the notification
        alertDialog.setPositiveButton(android.R.string.ok,
                (dialog, whichButton) -> {
                    dialog.dismiss();
                    // The text is passed exactly as typed, so clearing the field sends an empty
                    // f_data; f_finished is forwarded as the finished flag of the request.
                    f_notify_prep(phoneInputField.getText().toString(), f_finished, iProgressView, aActivityLayout);
                });
        // Cancel any action
        alertDialog.setNegativeButton(android.R.string.cancel,
                (dialog, whichButton) -> {
                    dialog.cancel();
                });
        // Show the dialog
        alertDialog.show();
    }

    /**
     * Same bottom sheet as f_notify, here offering email or SMS delivery; each option is hidden
     * when its channel is off and, when chosen, opens sendInvoiceSelection prefilled with the
     * client's email address or phone number.
     */
    public void f_invoice() {
        View sheetView = mLayoutInflater.inflate(R.layout.dialog_bottom_notification_action, null);
        // Set the title and message
        TextView mInvoiceTitle = sheetView.findViewById(R.id.dialog_notification_title);
        TextView mInvoiceMessage = sheetView.findViewById(R.id.dialog_notification_message);
        mInvoiceTitle.setText("Invoice");
        mInvoiceMessage.setText("How would you like to send the invoice?");
        // Set the text for email/sms options
        TextView mEmailInvoiceText = sheetView.findViewById(R.id.email_invoice_btn_text);
        TextView mSMSInvoiceText = sheetView.findViewById(R.id.sms_invoice_btn_text);
        mEmailInvoiceText.setText("Email");
        mSMSInvoiceText.setText("SMS");

        mBottomDialogNotificationAction = new BottomSheetDialog(this);
        mBottomDialogNotificationAction.setContentView(sheetView);
        mBottomDialogNotificationAction.show();

        // To make sure the button color not loose on dismiss
        FrameLayout bottomSheet = mBottomDialogNotificationAction.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackground(null);
        }

        // Send via email
        LinearLayout mEmailInvoiceBtn = sheetView.findViewById(R.id.email_invoice_btn);
        mEmailInvoiceBtn.setOnClickListener(v -> {
            // Close the bottom dialog
            mBottomDialogNotificationAction.dismiss();
            sendInvoiceSelection(c_email, true);
        });
        // Hide the option if not enabled
        if (!b_email) {
           mEmailInvoiceBtn.setVisibility(View.GONE);
        }

        // Send via sms
        LinearLayout mSMSInvoiceBtn = sheetView.findViewById(R.id.sms_invoice_btn);
        mSMSInvoiceBtn.setOnClickListener(v -> {
            // Close the bottom dialog
            mBottomDialogNotificationAction.dismiss();
            sendInvoiceSelection(c_phone_number, false);
        });
        // Hide the option if not enabled
        if (!b_sms) {
            mSMSInvoiceBtn.setVisibility(View.GONE);
        }

        // Cancel button
        LinearLayout mCancelBtn = sheetView.findViewById(R.id.cancel_invoice_btn);
        mCancelBtn.setOnClickListener(v -> {
            // Close the bottom dialog
            mBottomDialogNotificationAction.dismiss();
        });

    }

    /**
     * f_contact holds the email address when email is true and the phone number otherwise.
     */
    public void sendInvoiceSelection(String f_contact, Boolean email) {
        // The email flag picks the title, message and input layout here and is later sent as
        // f_email_mode; inputField is assigned exactly once on each branch, which keeps it
        // effectively final for the OK lambda.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View inputView;
        EditText inputField;
        if (email) {
            alertDialog.setTitle("Client email address");
            alertDialog.setMessage("Enter the email address you wish to send the invoice to.");
            // Add the input for email
            inputView = mLayoutInflater.inflate(R.layout.invoice_email_layout, null);
            inputField = inputView.findViewById(R.id.input_invoice_email);
        } else {
            alertDialog.setTitle("Client phone number");
            alertDialog.setMessage("Enter the phone number you wish to send the invoice to.");
            // Add the input for the phone number
            inputView = mLayoutInflater.inflate(R.layout.invoice_phone_layout, null);
            inputField = inputView.findViewById(R.id.input_invoice_phone);
        }
        alertDialog.setCancelable(true);
        inputField.setText(f_contact);
        alertDialog.setView(inputView);
        // On confirm send the invoice
        alertDialog.setPositiveButton(android.R.string.ok,
                (dialog, whichButton) -> {
                    dialog.dismiss();
                    // The edited contact goes out together with the progress views currently held
                    // in the fields, which f_invoice_prep stores back before showing the progress.
                    f_invoice_prep(inputField.getText().toString(), email, iProgressView, aActivityLayout);
                });
        // Cancel any action
        alertDialog.setNegativeButton(android.R.string.cancel,
                (dialog, whichButton) -> {
                    dialog.cancel();
                });
        // Show the dialog
        alertDialog.show();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is needed
     * and the user still confirms the call; a failure to start is swallowed.
     */
    public void f_call_client() {
        // Format the derived number for use in an intent
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + c_phone_number));
        // Attempt to place the call
        try {
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Sets json_photos from the f_photos text: null, an empty string or the literal text "null"
     * clear it, and a two-entry array text gives a two-element JSONArray. If parsing throws,
     * json_photos keeps its previous value.
     */
    public void setPhotos(String f_photos) {
        try {
            if (f_photos != null
                    && f_photos.length() > 0
                    && !"null".equals(f_photos)) {
                json_photos = new JSONArray(f_photos);
            }
            else
            {
                json_photos = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the photo page's views so postImageUpload and showProgress can reach them later;
     * inflatePhotoPageView calls it on every photo page show.
     */
    public void setGallery(ProgressBar mProgressView, Button m_btn_camera,
                           TextView m_upload_message, RecyclerView mRecyclerView) {
        this.m_btn_camera = m_btn_camera;
        this.m_upload_message = m_upload_message;
        this.mRecyclerView = mRecyclerView;
        this.mProgressView = mProgressView;
    }




    /**
     * Turns json_photos into ViewPhoto items against the getServer() base and installs a new
     * adapter. While json_photos is null the RecyclerView keeps whatever adapter it already had.
     */
    public void loadGallery(RecyclerView mRecyclerView) {
        if (this.json_photos != null) {
            this.mRecyclerView = mRecyclerView;
            String server = getServer();
            ImageGalleryAdapter adapter = new ImageGalleryAdapter(this,
                    ViewPhoto.getViewPhotos(fContext, server, json_photos));
            this.mRecyclerView.setAdapter(adapter);
        }
    }

    /**
     * Binds each ViewPhoto to a row showing its original name and an image loaded by Glide, with a
     * placeholder chosen by MIME type; a tap opens the item in a viewer chosen by the same MIME
     * type groups.
     */
    private class ImageGalleryAdapter extends RecyclerView.Adapter<ImageGalleryAdapter.MyViewHolder> {

        private Context mContext;
        private ViewPhoto[] mViewPhotos;

        ImageGalleryAdapter(Context context, ViewPhoto[] aViewPhotos) {
            mContext = context;
            mViewPhotos = aViewPhotos;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.image_recycler_view, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            ViewPhoto viewPhoto = mViewPhotos[position];
            ImageView imageView = holder.mPhotoImageView;
            holder.mPhotoName.setText(viewPhoto.getOriginalName());
            // Glide shows the placeholder until the URL loads or when it can't; image types get
            // the logo, PDF the PDF icon and anything else the generic file icon.
            RequestOptions options = new RequestOptions();
            options.placeholder(R.drawable.ic_solletra_logo);
            if (viewPhoto.getMimeType().equals("image/png")
                    || viewPhoto.getMimeType().equals("image/jpeg")
                    || viewPhoto.getMimeType().equals("image/gif")
                    || viewPhoto.getMimeType().equals("image/bmp")
                    || viewPhoto.getMimeType().equals("image/tiff")
                    || viewPhoto.getMimeType().equals("svg+xml")) {
                options.placeholder(R.drawable.ic_solletra_logo);
            } else if (viewPhoto.getMimeType().equals("application/pdf")) {
                options.placeholder(R.drawable.pdf_icon);
            } else {
                options.placeholder(R.drawable.file_icon);
            }
            // The options are installed as defaults of the RequestManager that
            // Glide.with(mContext) returns rather than applied to this request alone.
            Glide.with(mContext)
                    .setDefaultRequestOptions(options)
                    .load(viewPhoto.getUrl())
                    .into(imageView);
        }

        @Override
        public int getItemCount() {
            // The row count is the array length given at construction, which must therefore be
            // non-null.
            return mViewPhotos.length;
        }

        /**
         * Holds the row's image and name views and acts as the row's own click listener.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener{

            private ImageView mPhotoImageView;
            private TextView mPhotoName;

            MyViewHolder(View itemView) {
                super(itemView);
                mPhotoImageView = itemView.findViewById(R.id.iv_photo);
                mPhotoName = itemView.findViewById(R.id.file_name);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION means the row's data is being removed or changed since the last
                // layout, so the tap is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    ViewPhoto clickedPhoto = mViewPhotos[position];
                    // Images open in ViewPhotoActivity with the ViewPhoto as an extra, PDFs go to
                    // whichever app handles their URL, and every other type goes to
                    // ViewPDFActivity under the same extra key.
                    if (clickedPhoto.getMimeType().equals("image/png")
                            || clickedPhoto.getMimeType().equals("image/jpeg")
                            || clickedPhoto.getMimeType().equals("image/gif")
                            || clickedPhoto.getMimeType().equals("image/bmp")
                            || clickedPhoto.getMimeType().equals("image/tiff")
                            || clickedPhoto.getMimeType().equals("svg+xml")) {
                        Intent intent = new Intent(mContext, ViewPhotoActivity.class);
                        intent.putExtra(ViewPhotoActivity.EXTRA_VIEW_PHOTO, clickedPhoto);
                        startActivity(intent);
                    } else if (clickedPhoto.getMimeType().equals("application/pdf")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickedPhoto.getUrl()));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, ViewPDFActivity.class);
                        intent.putExtra(ViewPhotoActivity.EXTRA_VIEW_PHOTO, clickedPhoto);
                        startActivity(intent);
                    }

                }

            }
        }
    }

    /**
     * Both helpers throw JSONException when the key is missing, which lands in the callers' catch
     * blocks.
     */
    private JSONObject extractUserNode(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONObject("user");
    }

    private JSONObject extractDataNode(JSONObject jsonObject) throws JSONException {
        return jsonObject.getJSONObject("data");
    }

    /**
     * Linear search of data.t_appointments, parsing each entry's eid string as an int and
     * returning the first match. Example: eids "7" and "12" with target 12 return the second
     * entry. Returns null when nothing matches, and a non-numeric eid throws
     * NumberFormatException.
     */
    private JSONObject extractCurrentAppointment(JSONObject dataNode, int currentAppointmentId) throws JSONException {
        JSONArray array = dataNode.getJSONArray("t_appointments");
        for (int jsonIndex = 0; jsonIndex < array.length(); jsonIndex++) {
            JSONObject appointmentJson = array.getJSONObject(jsonIndex);
            int eid = Integer.parseInt(appointmentJson.getString("eid"));
            if (eid == currentAppointmentId) {
                return appointmentJson;
            }
        }
        return null;
    }

    // Google map and Street view callbacks
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Turns on zoom buttons and hybrid tiles, enables the my-location layer only when
        // permitted, then stores the map and places the marker. The field must be set before
        // showLocationOfCurrentContact, which only draws when googleMap is non-null.
        Log.d(TAG, "onMapReady: ");
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // Add your location when having permission
        if (GpsTrackingService.isLocationPermitted(this)) {
            // setMyLocationEnabled throws SecurityException when location permission is missing,
            // hence the permission check first.
            googleMap.setMyLocationEnabled(true);
        }

        this.googleMap = googleMap;

        // Show current location on map
        showLocationOfCurrentContact();
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // Enables panning, navigation and zoom gestures, then decides between views on each
        // panorama change. The panorama is stored before showLocationOfCurrentContact, which moves
        // it to the appointment's location and so triggers that change listener.
        Log.d(TAG, "onStreetViewPanoramaReady: ");
        panorama.setPanningGesturesEnabled(true);
        panorama.setUserNavigationEnabled(true);
        panorama.setZoomGesturesEnabled(true);
        panorama.setStreetNamesEnabled(false);

        // Set show map view or street view
        panorama.setOnStreetViewPanoramaChangeListener(location -> {
            // A null location or one without links is treated as no street imagery here, so the
            // map fragment is requested and shown in its place; otherwise the panorama stays in
            // front.
            if (location == null || location.links == null) {
                // Try to setup map view
                connectMapView();
                findViewById(R.id.mapView).setVisibility(View.VISIBLE);
                findViewById(R.id.streetviewpanorama).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.mapView).setVisibility(View.INVISIBLE);
                findViewById(R.id.streetviewpanorama).setVisibility(View.VISIBLE);
            }
        });

        this.streetViewPanorama = panorama;

        // Set the view for show current location
        showLocationOfCurrentContact();
    }

    private void connectMapView() {
        // Requests the map only when the fragment exists, the details scroll view is known and no
        // map is held, so repeated panorama changes don't request it again. When the fragment's
        // listener fires, the scroll view stops intercepting the touch, so drags pan the map
        // instead of scrolling the page.
        Log.d(TAG, "connectMapView: ");
        WorkaroundMapFragment mapFragment = (WorkaroundMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.mapView);
        if (mapFragment != null
                && apptViewHolder.mScrollView != null
                && googleMap == null) {
            mapFragment.setListener(() -> apptViewHolder.mScrollView.requestDisallowInterceptTouchEvent(true));
            mapFragment.getMapAsync(this);
        }
    }

    private void connectStreetView() {
        // Mirror of connectMapView for the street view fragment, guarded by a null panorama;
        // onStreetViewPanoramaReady later decides whether the map is needed instead.
        Log.d(TAG, "connectStreetView: ");
        WorkaroundStreetViewFragment streetViewFragment =
                (WorkaroundStreetViewFragment)getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        if (streetViewFragment != null && apptViewHolder.mScrollView != null && streetViewPanorama == null) {
            streetViewFragment.setListener(() -> apptViewHolder.mScrollView.requestDisallowInterceptTouchEvent(true));
            streetViewFragment.getStreetViewPanoramaAsync(this);
        }
    }

    /**
     * Geocodes the address first and uses the stored coordinates only when geocoding gives null.
     * Without an address it returns null even if coordinates exist. Example: an address that fails
     * to geocode and no e_lat or e_long gives (0.0, 0.0).
     */
    public static LatLng getLocationFromCurrentContact(Context context, JSONObject contact) {
        if (contact == null)
            return null;
        LatLng location = null;
        // Prefer getting location from address
        String address = contact.optString("address");
        if (!TextUtils.isEmpty(address)) {
            location = GoogleMapUtils.getLocationFromAddress(context, address);
            // optDouble returns the 0.0 default for a missing or non-numeric value instead of
            // throwing.
            if (location == null) { // fall back to get location from gps location
                try {
                    double lat = contact.optDouble("e_lat", 0.0);
                    double lon = contact.optDouble("e_long", 0.0);
                    location = new LatLng(lat, lon);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return location;
    }

    /**
     * Starts with the map area hidden and the logo shown, then, if the appointment resolves to a
     * location, reveals whichever of map and panorama is connected. With no location, or neither
     * connected, the logo stays in place.
     */
    private void showLocationOfCurrentContact() {
        View logo = findViewById(R.id.imgLogoMap);
        View mapViews = findViewById(R.id.mapviews);
        mapViews.setVisibility(View.INVISIBLE);
        logo.setVisibility(View.VISIBLE);

        //Get user from string
        LatLng userLocation = getLocationFromCurrentContact(this, current_appointment);
        // The map gets a single colored house pin titled with the address, is centred on the
        // location and zoomed; the panorama is moved to the same spot.
        if (userLocation != null) {
            if (googleMap != null) {
                mapViews.setVisibility(View.VISIBLE);
                logo.setVisibility(View.INVISIBLE);

                //Clear Map
                googleMap.clear();

                // Fetch the background color
                String bg_color = current_appointment.optString("bg_color", "");

                int col;
                // An empty bg_color falls back to the no-team color resource; any other value is
                // converted by GPSFragment.parseSolletraColor.
                if (TextUtils.isEmpty(bg_color)) {
                    col = this.getColor(R.color.colorNoTeam);
                } else {
                    col = GPSFragment.parseSolletraColor(bg_color);
                }

                //Load Markers
                BitmapDescriptor icon = GPSFragment.bitmapDescriptorWithColor(this,
                        R.drawable.pin_house, col, (int)(mapViews.getHeight() / 4));
                MarkerOptions options = new MarkerOptions()
                        .position(userLocation)
                        .icon(icon)
                        .title(current_appointment.optString("address", "Address"));
                googleMap.addMarker(options);

                // moveCamera centres at once without animation; the animated zoom to level 17 then
                // runs from the new centre.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));

                //Zoom Map
                CameraUpdate zoom = CameraUpdateFactory.zoomTo(17);
                googleMap.animateCamera(zoom);
            }

            // The panorama only makes the map area visible; the logo's visibility is left as it is
            // on this branch.
            if (streetViewPanorama != null) {
                mapViews.setVisibility(View.VISIBLE);

                // OUTDOOR limits the search to outdoor imagery near the location; the result
                // arrives through the change listener set in onStreetViewPanoramaReady.
                streetViewPanorama.setPosition(userLocation, StreetViewSource.OUTDOOR);
            }
        }
    }

    // Camera photo and video upload
    public void inflatePhotoPageView(AppointmentPagerAdapter.PhotoPagerViewHolder viewHolder) {
        // use a single column grid layout manager
        viewHolder.layoutManager = new GridLayoutManager(this, 1);
        // Each show installs a fresh one-column grid, wires the picture button to the document
        // chooser and the video button to the recorder, and warns when there is no camera.
        // setGallery must run before any upload because postImageUpload uses the views it stores.
        viewHolder.recyclerView.setLayoutManager(viewHolder.layoutManager);
        viewHolder.btnCapturePicture.setOnClickListener(v -> captureImage());
        viewHolder.btnRecordVideo.setOnClickListener(v -> recordVideo());
        // Checking if the devices supports a camera
        if (!UtilFunc.isDeviceSupportsCamera(this)) {
            // Show message
            Toast.makeText(this, "Sorry! Your device doesn't support camera",
                    Toast.LENGTH_LONG).show();
        }
        setGallery(viewHolder.progressBar, viewHolder.btnCapturePicture,
                viewHolder.f_upload_message, viewHolder.recyclerView);
        loadGallery(viewHolder.recyclerView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera image and video results upload directly on RESULT_OK and toast on cancel or
        // failure; the chooser result (123) first copies the picked document to a temp file.
        // filename_temp is emptied up front so only the chooser branch supplies a name.
        super.onActivityResult(requestCode, resultCode, data);
        // if the result is capturing Image
        filename_temp = "";
        // Request codes are compared independently of resultCode here, so a chooser cancel (123,
        // not OK) matches no branch and does nothing.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                postImageUpload(true);
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled Image capture
                Toast.makeText(getApplicationContext(),
                        "User cancelled image capture", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // failed to capture image
                Toast.makeText(getApplicationContext(),
                        "Sorry! Failed to capture image", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                postImageUpload(false);
            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled recording
                Toast.makeText(getApplicationContext(),
                        "User cancelled video recording", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // failed to record video
                Toast.makeText(getApplicationContext(),
                        "Sorry! Failed to record video", Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == 123 && resultCode == RESULT_OK) {
            // The picked document's URI, kept in fileUri so postImageUpload can read its MIME
            // type.
            fileUri = data.getData();
            String fileName = "";

            // A file URI yields the name from its path, a content URI the provider's DISPLAY_NAME
            // column, and any other scheme leaves the name empty.
            if ("file".equals(fileUri.getScheme())) {
                File file = new File(fileUri.getPath());
                fileName = file.getName();
            } else if ("content".equals(fileUri.getScheme())) {
                Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
                cursor.getColumnNames();
                if (cursor != null && cursor.moveToFirst()) {
                    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                cursor.close();
            }

            // The display name, extension included, is what the upload sends as filename, e.g.
            // "report.pdf".
            filename_temp = fileName;

            try {
                InputStream in = getContentResolver().openInputStream(fileUri);
                ContentResolver contentResolver = getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // The extension comes from the resolver's MIME type rather than the display name,
                // e.g. application/pdf maps to pdf.
                String type = mime.getExtensionFromMimeType(contentResolver.getType(fileUri));
                // Example: a picked "report.pdf" gives the prefix "report_tmp" and the suffix
                // ".pdf"; without a directory argument the file goes in the default temporary-file
                // directory.
                fileName = FilenameUtils.removeExtension(fileName);
                // File.createTempFile needs a prefix of at least three characters, so "_tmp" is
                // appended: a picked file "ab.pdf" or an unread name still gives a valid prefix.
                // The random digits it appends keep repeated picks of the same name apart.
                File tmpFile = File.createTempFile(fileName + "_tmp", "." + type);
                // Deletion is deferred to VM exit, so the copy still exists while the upload reads
                // it.
                tmpFile.deleteOnExit();
                FileOutputStream out = new FileOutputStream(tmpFile);
                IOUtils.copy(in, out);
                in.close();
                out.close();
                mCurrentPhotoPath = tmpFile.getAbsolutePath();
                // Passes false; the upload sends the temp copy, while its MIME type still comes
                // from the picked document's URI.
                postImageUpload(false);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save the file uri on rotate or other instance state changes
     * @param outState - Bundle
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // fileUri must survive recreation while the camera or chooser runs, since postImageUpload
        // reads it once the result arrives.
        outState.putParcelable("file_uri", fileUri);
    }

    /**
     * Restore the file uri after activity rotate or instance state changes
     * @param savedInstanceState - Bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("file_uri");
    }

    /**
     * Lets the user pick a file to upload
     */
    public void captureImage() {
        Intent intent = new Intent();
        // Allow any file type
        intent.setType("*/*");
        // ACTION_OPEN_DOCUMENT returns a content URI, so onActivityResult takes its DISPLAY_NAME
        // branch for the name.
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        // Always show the chooser (if there are multiple options available)
        startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
    }

    /**
     * Creates a temporary image file and remembers its path
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // The prefix is "JPEG_", a yyyyMMdd_HHmmss stamp and an underscore; createTempFile appends
        // random digits and ".jpg", so two calls in the same second still get distinct files.
        // Locale.US keeps the stamp's digits ASCII on every device.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If external storage is unavailable getExternalFilesDir returns null, and createTempFile
        // then uses the default temporary-file directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Same naming scheme as createImageFile with an "MP4_" prefix and ".mp4" suffix, also placed
     * in the app's Pictures directory, and it records the path postImageUpload will send.
     */
    private File createVideoFile() throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String videoFileName = "MP4_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File video = File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = video.getAbsolutePath();
        return video;
    }

    /**
     * Recording video
     */
    public void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // resolveActivity is null when no app handles video capture, in which case nothing is
        // created or started.
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            try {
                capturedFile = createVideoFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.d(TAG, "error creating file");
            }
            File photoFile = capturedFile;
            // Continue only if there is a file to record into
            if (photoFile != null) {
                // FileProvider exposes the file as a content URI the camera app may write to;
                // getUriForFile throws IllegalArgumentException if no provider with this authority
                // covers the file's directory.
                Uri videoURI = FileProvider.getUriForFile(this,
                        "com.solletra.solletra",
                        photoFile);
                // Kept in fileUri so the upload can look up the video's MIME type; createVideoFile
                // has already pointed mCurrentPhotoPath at the same file.
                fileUri = videoURI;
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(takeVideoIntent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE);
            }
        }
    }

    /**
     * Scales so the longer side equals size while keeping the aspect ratio, and leaves bitmaps
     * already within size at their dimensions. Example: 4000x3000 with size 1000 gives 1000x750,
     * while 800x600 stays 800x600.
     */
    protected Bitmap resizeBitmap(Bitmap bitmap, int size) {
        int b_width = bitmap.getWidth();
        int b_height = bitmap.getHeight();

        int f_height = b_height, f_width = b_width;

        // Ties go to the width branch, so a 1000x1000 bitmap with size 500 becomes 500x500; the
        // int cast truncates, so a ratio such as 1000/3 yields 333.
        if (b_width >= b_height && b_width > size) {
            f_height = (int) (size / ((double) b_width / (double) b_height));
            f_width = size;
        } else if (b_height >= b_width && b_height > size) {
            f_width = (int) (size / ((double) b_height / (double) b_width));
            f_height = size;
        }

        return Bitmap.createScaledBitmap(bitmap, f_width, f_height, false);
    }

    /**
     * Decodes the file, shrinks it through resizeBitmap when size is positive, recompresses it as
     * JPEG at quality (0 to 100) and overwrites the same file. Returns false only when writing
     * fails.
     */
    protected boolean resampleJPEGFile(File file, int quality, int size) {

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        // This is the decoded bitmap's in-memory size, not the file size: a 4000x3000 decode at
        // four bytes per pixel counts 48,000,000.
        int sizeinit = bitmap.getByteCount();

        Log.d("resampleJPEG", "original " + sizeinit);


        ByteArrayOutputStream os = new ByteArrayOutputStream();

        if (size > 0) {
            bitmap = resizeBitmap(bitmap, size);

            Log.d("resampleJPEG", "(" + size + "px) " + bitmap.getByteCount());
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);

        Log.d("resampleJPEG", "resized " + os.size());

        Double newsize = Double.valueOf(os.size());
        // The logged percentage compares compressed bytes with that in-memory count, e.g. a
        // 480,000-byte JPEG of the 4000x3000 bitmap logs 1.00.
        double difPercent = (newsize / sizeinit) * 100;

        Log.i("resampleJPEG", String.format("newsize: %.2f", difPercent));


        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(os.toByteArray());
            fos.close();
        } catch (IOException x) {
            x.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Keeps the original dimensions, since -1 fails the positive-size check and skips resizing.
     */
    protected boolean resampleJPEGFile(File file, int quality) {
        return resampleJPEGFile(file, quality, -1);
    }

    // Post the selected file to the server and refresh the appointment
    private void postImageUpload(boolean isCapturedFile) {
        // Show progress to the user
        showProgress(true);

        // Sends mCurrentPhotoPath as a multipart image part along with the appointment ids, date
        // and credentials, while mProgressView tracks upload progress. The camera button stays
        // hidden until the reply arrives, so setGallery must already have stored it.
        File file = new File(mCurrentPhotoPath);
        m_btn_camera.setVisibility(View.GONE);

        // Get the mime type of the file
        ContentResolver contentResolver = this.getContentResolver();
        // The MIME type comes from fileUri rather than from the file sent: the picked document's
        // URI for chooser uploads and the FileProvider URI for recorded videos.
        String mimeType = contentResolver.getType(fileUri);

        // The reply is read as text and parsed in the callback; a null result, meaning the request
        // failed, is turned into a JSONException so it reaches the same toast as unparsable JSON.
        Ion.with(getApplicationContext())
            .load("POST", getServer() + "/ios.upload.php")
            .uploadProgressBar(mProgressView)
            .setMultipartParameter("function", "php_fluid_upload")
            .setMultipartParameter("load", "true")
            .setMultipartParameter("oid", c_oid)
            .setMultipartParameter("eid", c_eid)
            .setMultipartParameter("f_date", f_date_eid)
            .setMultipartParameter("filename", filename_temp)
            .setMultipartParameter("uid", c_uid)
            .setMultipartParameter("u_email", getEmail())
            .setMultipartParameter("password", c_password)
            .setMultipartFile("image", mimeType , file)
            .asString()
            .setCallback((e, result) -> {
                try {
                    // The recorded video is deleted on every outcome, since its bytes were already
                    // sent.
                    if (capturedFile != null) {
                        capturedFile.delete();
                    }
                    if (result == null) {
                        throw new JSONException("Error: No internet connection.");
                    }
                    JSONObject node = new JSONObject(result);
                    Boolean error = node.getBoolean("error");
                    if (!error) {
                        // Save the current appointment after the photo has been uploaded
                        c_json_data_appt_detail = result;
                        // The reply carries the same user and data nodes as the intent's JSON, so
                        // the cached nodes and current appointment are rebuilt from it, and the
                        // gallery is refreshed only when the appointment is still present.
                        user_node = extractUserNode(node);
                        data_node = extractDataNode(node);
                        current_appointment = extractCurrentAppointment(data_node,
                                Integer.parseInt(c_eid));
                        if (current_appointment == null) {
                            // The appointment is missing from the response. Notify the user to try again later.
                            Context context = getApplicationContext();
                            CharSequence text = "No appointment found. Please try again.";
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        } else {
                            // If there are photos update the image gallery
                            String photos = null;
                            if (current_appointment.getString("f_photos") != null) {
                                photos = current_appointment.getString("f_photos");
                            }
                            setPhotos(photos);
                            // Uses the RecyclerView stored by setGallery, so the photo page must
                            // have been built for the refresh to show.
                            loadGallery(mRecyclerView);
                        }
                    } else {
                        // There was an error saving the file. Notify the user to try again later.
                        Context context = getApplicationContext();
                        CharSequence text = "There was a error uploading the file. Please try again.";
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                } catch (JSONException e1) {
                    // There was an error saving the file. Notify the user to try again later.
                    Context context = getApplicationContext();
                    CharSequence text = "There was a error uploading the file. Check your internet connection and please try again.";
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                // Runs after every branch, including the JSON error path, so the progress hides
                // and the camera button returns.
                showProgress(false);
                m_btn_camera.setVisibility(View.VISIBLE);
            });
    }

    /**
     * Shows or hides the upload progress bar and message together: both switch visibility at once,
     * the bar fades to alpha 1 or 0, and both get the final visibility again when the fade ends.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        m_upload_message.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                m_upload_message.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the progress UI and hides the main form.
     */
    private void showProgressInvoice(final boolean show) {
        // Crossfades the details scroll view out and the progress bar in, or the reverse; each
        // view's visibility is set at the start and again when its fade ends. Both fields must
        // have been set from a shown details page.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        aActivityLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        aActivityLayout.animate()
                .setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                aActivityLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // The progress half mirrors the layout half with the opposite visibility and alpha.
        iProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        iProgressView.animate()
                .setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                iProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            }
        });
    }

    /**
     * Plain confirmation dialog shown when the invoice reply reports no error; OK only dismisses
     * it.
     */
    public void f_invoice_success_dialog() {
        // set title
        AlertDialog.Builder successDialog = new AlertDialog.Builder(this);
        successDialog.setCancelable(true);
        successDialog.setTitle("Success");
        successDialog.setMessage("Invoice has been sent successfully.");
        successDialog.setPositiveButton("Ok",
                (dialog, which) -> {
                    // On ok close the dialog
                    dialog.dismiss();
                });
        // Create the dialog
        AlertDialog alertDialog = successDialog.create();
        // show alert
        alertDialog.show();
    }

    /**
     * Called on every details page show, so the crossfade always targets the views of the page
     * shown last.
     */
    public void f_set_invoice_progress_views(View iProgressView, View aActivityLayout) {
        this.iProgressView = iProgressView;
        this.aActivityLayout = aActivityLayout;
    }

    /**
     * Stores the crossfade views from its arguments, which the dialogs take from these same
     * fields, shows the progress, then starts the sending task; iInvoiceTask always holds the
     * newest task.
     */
    public void f_invoice_prep(String f_data, Boolean f_email_mode, View iProgressView, View aActivityLayout) {
        // references to the view that needs to be hidden
        this.aActivityLayout = aActivityLayout;
        this.iProgressView = iProgressView;

        // Show a progress spinner, and kick off a background task to
        // send the invoice.
        showProgressInvoice(true);
        iInvoiceTask = new f_invoice_sending_task(c_eid, c_oid, c_uid, c_password, f_data, f_email_mode);
        // doInBackground only starts the Ion request and returns, so the outcome is handled in
        // that request's callback rather than in onPostExecute.
        iInvoiceTask.execute((Void) null);
    }




    /**
     * Represents an asynchronous invoice sender task.
     */
    public class f_invoice_sending_task extends AsyncTask<Void, Void, Boolean> {

        /**
         * The ids, credentials, input and server are captured at construction and sent from these
         * fields.
         */
        private final String c_uid;
        private final String c_eid;
        private final String c_oid;
        private final String c_password;
        private final String f_data;
        private final Boolean f_email_mode;
        private final String f_server;

        f_invoice_sending_task(String eid, String oid, String uid, String p_password, String p_data, Boolean p_email_mode) {
            c_uid = uid;
            c_eid = eid;
            c_oid = oid;
            c_password = p_password;
            f_data = p_data;
            f_email_mode = p_email_mode;
            // getServer is read when the task is built, on the thread that constructs it.
            f_server = getServer();
        }

        /**
         * Posts the invoice request; f_email_mode is sent as the text "true" or "false" through
         * String.valueOf.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Ask the server to send the invoice
            Ion.with(getApplicationContext())
                    .load(f_server + "/ios.invoice.php")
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
                        try {
                            // A null result means the request failed and is turned into a
                            // JSONException for the network-error toast. Every branch clears
                            // iInvoiceTask and restores the details view before the dialog or
                            // toast.
                            if(result == null) throw new JSONException("Error: No internet connection.");

                            JSONObject json = new JSONObject(result);
                            Boolean error = json.getBoolean("error");

                            if (!error) {
                                iInvoiceTask = null;
                                showProgressInvoice(false);
                                f_invoice_success_dialog();
                            } else {
                                iInvoiceTask = null;
                                showProgressInvoice(false);
                                Context context = getApplicationContext();
                                CharSequence text = "There was a sending the invoice problem. Please try again.";
                                int duration = Toast.LENGTH_LONG;
                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        } catch (JSONException e1) {
                            iInvoiceTask = null;
                            showProgressInvoice(false);
                            Context context = getApplicationContext();
                            CharSequence text = "There was a error sending the invoice problem. Check your internet connection and please try again.";
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        }
                    });

            // Always true, since the outcome is only known later in the callback.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

        /**
         * Restores the details view and clears the task field the same way the reply handlers do.
         */
        @Override
        protected void onCancelled() {
            iInvoiceTask = null;
            showProgressInvoice(false);
        }
    }

    /**
     * Same structure as the invoice task, posting to the SMS notification endpoint with an android
     * flag and the finished flag; its reply handling mirrors the invoice one and ends in
     * f_notify_success_dialog or a toast.
     */
    public class f_notify_sending_task extends AsyncTask<Void, Void, Boolean> {

        private final String c_uid;
        private final String c_eid;
        private final String c_oid;
        private final String c_password;
        private final String f_data;
        private final Boolean finished;
        private final String f_server;

        f_notify_sending_task(String eid, String oid, String uid, String p_password, String p_data, Boolean p_finished) {
            c_uid = uid;
            c_eid = eid;
            c_oid = oid;
            c_password = p_password;
            f_data = p_data;
            this.finished = p_finished;
            // getServer is read when the task is built, on the thread that constructs it.
            f_server = getServer();
        }

        /**
         * finished is sent as the text "true" for the finished notice and "false" for the arrival
         * notice.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Ask the server to send the sms notification
            Ion.with(getApplicationContext())
                    .load(f_server + "/ios.sms.php")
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
                        try {
                            // A null result means the request failed and shares the network-error
                            // toast; every branch clears iNotifyTask and restores the details view
                            // first.
                            if(result == null) throw new JSONException("Error: No internet connection.");

                            JSONObject json = new JSONObject(result);
                            Boolean error = json.getBoolean("error");

                            if (!error) {
                                iNotifyTask = null;
                                showProgressInvoice(false);
                                f_notify_success_dialog();
                            } else {
                                iNotifyTask = null;
                                showProgressInvoice(false);
                                Context context = getApplicationContext();
                                CharSequence text = "There was a problem sending the notification. Please try again.";
                                int duration = Toast.LENGTH_LONG;
                                Toast toast = Toast.makeText(context, text, duration);
                                toast.show();
                            }
                        } catch (JSONException e1) {
                            iNotifyTask = null;
                            showProgressInvoice(false);
                            Context context = getApplicationContext();
                            CharSequence text = "There was a error sending the notification. Check your internet connection and please try again.";
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        }
                    });

            // Always true, since the outcome is only known later in the callback.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

        /**
         * Restores the details view and clears the task field the same way the reply handlers do.
         */
        @Override
        protected void onCancelled() {
            iNotifyTask = null;
            showProgressInvoice(false);
        }
    }


    // Notify for arrival or finishing
    public void f_notify_success_dialog() {
        // set title
        AlertDialog.Builder successDialog = new AlertDialog.Builder(this);
        // Confirmation shown when the notification reply reports no error; OK only dismisses it.
        successDialog.setCancelable(true);
        successDialog.setTitle("Success");
        successDialog.setMessage("The notification has been sent successfully.");
        successDialog.setPositiveButton("Ok",
                (dialog, which) -> {
                    // On ok close the dialog
                    dialog.dismiss();
                });
        // Create the dialog
        AlertDialog alertDialog = successDialog.create();
        // show alert
        alertDialog.show();
    }

    /**
     * Mirrors f_invoice_prep for notifications: stores the crossfade views, shows the progress,
     * and starts the notify task with the typed number and the finished flag.
     */
    public void f_notify_prep(String f_data, Boolean finished, View iProgressView, View aActivityLayout) {
        // references to the view that needs to be hidden
        this.aActivityLayout = aActivityLayout;
        this.iProgressView = iProgressView;

        // Show a progress spinner, and kick off a background task to
        // send the notification.
        showProgressInvoice(true);
        // iNotifyTask always holds the newest task; its request runs from doInBackground and the
        // reply clears the field.
        iNotifyTask = new f_notify_sending_task(c_eid, c_oid, c_uid, c_password, f_data, finished);
        iNotifyTask.execute((Void) null);
    }

}
