/*
 * Robolectric tests that log in as the seeded field user, open an appointment from the day list
 * through its view button, and check AppointmentDetailActivity. They cover the detail texts and
 * map marker, uploads of picked files and recorded video, opening files in their viewers, invoices
 * and notifications, the call and directions actions, and a login without SMS. The helpers drive
 * the real widgets: the list's row buttons, the bottom navigation, the file RecyclerView, and the
 * bottom sheet with its dialog. TestBackend answers the network calls and the geocoder, and
 * waitUntil polls until asynchronous work shows on screen.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The field user's list → btn_view_appointment → the detail screen, its files and viewers. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentDetailActivityTest {
    /**
     * The first test client's seeded address. The fake geocoder maps it to the position the map
     * marker must have.
     */
    private static final String CAROL_ADDRESS = "100 Main Street Springfield IL 62701";
    /**
     * Bytes that begin with a PDF header, used for every PDF upload here.
     */
    static final byte[] PDF = "%PDF-1.4 quote".getBytes();

    private AppointmentListActivity list;

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
        TestBackend.newAppProcess();
        TestBackend.answerGeocoder();
        // Reports a camera on the device to the code under test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Every test starts from the day list opened by a real form login, and viewButton reads
        // that list.
        list = Robolectric.buildActivity(AppointmentListActivity.class,
                TestBackend.logInThroughForm(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD)).setup().get();
    }

    /** The intent the client's row's view button starts. */
    private Intent viewButton(String client) {
        ListView rows = list.findViewById(R.id.m_listview);
        // populateItems makes the ListView create its row views, so getChildAt finds them without
        // a layout pass.
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row whose name matches is clicked. If none matches, nothing starts and the
            // helper returns null.
            if (client.equals(text(rows.getChildAt(i), R.id.name))) {
                rows.getChildAt(i).findViewById(R.id.btn_view_appointment).performClick();
            }
        }
        return shadowOf(list).getNextStartedActivity();
    }

    private static AppointmentDetailActivity show(Intent intent) {
        AppointmentDetailActivity a = Robolectric.buildActivity(AppointmentDetailActivity.class, intent).setup().get();
        // The view pager becomes visible only after the detail screen has loaded, so the helper
        // waits for it before returning the activity.
        TestBackend.waitUntil("detail pages", () -> a.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
        return a;
    }

    private AppointmentDetailActivity open(String client) {
        return show(viewButton(client));
    }

    private static void tap(Activity a, int bottomItem) {
        ((BottomNavigationView) a.findViewById(R.id.navigation_appointments)).setSelectedItemId(bottomItem);
        // Idling the main looper runs the work the tab change posts, such as switching the shown
        // page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The file names page 1 lists. */
    private static List<String> files(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv_images);
        // Measuring and laying out in a 1000x5000 box makes the RecyclerView bind a child for
        // every file, since it creates child views only during layout.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        String[] names = new String[rv.getChildCount()];
        for (int i = 0; i < names.length; i++) names[i] = text(rv.getChildAt(i), R.id.file_name);
        return Arrays.asList(names);
    }

    /** Row i of page 1's list, laid out to show every row. */
    private static View item(Activity a, int i) {
        // Calls files only for its layout, so that child i exists.
        files(a);
        return ((RecyclerView) a.findViewById(R.id.rv_images)).getChildAt(i);
    }

    private static int fileCount(Activity a) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.rv_images)).getAdapter();
        // Counts the adapter's items, which needs no layout; no adapter yet counts as no files.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Picks a file on the device from page 1: the picker answers a content Uri of the app's provider. */
    static void pick(Activity a, String name, byte[] bytes) throws Exception {
        // The capture button opens a chooser whose EXTRA_INTENT must be an open-document request.
        a.findViewById(R.id.btnCapturePicture).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Written under the app's pictures folder so FileProvider can issue a content Uri for it;
        // the app then reads the stream registered on the resolver for that Uri.
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        Uri uri = FileProvider.getUriForFile(a, "com.solletra.solletra", file);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Counted before the result is delivered, so the wait ends when exactly one more file is
        // listed.
        int before = fileCount(a);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestBackend.waitUntil("upload of " + name, () -> fileCount(a) == before + 1);
    }

    /** A 10x2 picture, so it is told apart from the square placeholder once shown. */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An RGB picture 10 wide and 2 high gives a width-to-height ratio of 5, which shape reads
        // back later.
        ImageIO.write(new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Picks a row of the open bottom sheet and confirms the text the dialog it opens is prefilled with. */
    private static void sheetThenDialog(int row, String prefilled, String typed, int input) {
        // Clicks the sheet's row, then uses the newest alert dialog, which that click opened.
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = ask.findViewById(input);
        assertEquals(prefilled, field.getText().toString());
        field.setText(typed);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the confirmed dialog is followed by a newer one or by a toast, which covers
        // both success and refusal.
        TestBackend.waitUntil("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != ask
                || ShadowToast.getTextOfLatestToast() != null);
    }

    private static String answer() {
        // Passes only when no toast was shown; the backend's answer is then the newest dialog's
        // message.
        assertNull(ShadowToast.getTextOfLatestToast());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void seeOneAppointmentAndItsPlaceOnTheMap() {
        AppointmentDetailActivity a = open("Carol Client");
        assertEquals("Lawn mowing", text(a, R.id.apptTitle));
        assertEquals("Carol Client", text(a, R.id.apptDetailClient));
        assertEquals("+15551230001", text(a, R.id.apptDetailPhone));
        assertEquals(CAROL_ADDRESS, text(a, R.id.apptDetailClientAddress));
        assertEquals("Start time: 9:00 AM", text(a, R.id.apptDetailStartTime));
        assertEquals("End time: 10:00 AM", text(a, R.id.apptDetailEndTime));
        assertEquals("Length: 1.00", text(a, R.id.apptDetailLength));
        assertEquals("Red Team", text(a, R.id.apptDetailTeam));
        assertEquals("Front and back lawn", text(a, R.id.apptDetailNotes));
        // The action bar shows today's date as year, month and day with no zero padding.
        assertEquals(new java.text.SimpleDateFormat("yyyy-M-d", java.util.Locale.US).format(new java.util.Date()),
                text(a, R.id.actionbarTitle));

        // The map section shows asynchronously, so markers are read only after the wait.
        TestBackend.waitUntil("map", () -> a.findViewById(R.id.mapviews).getVisibility() == View.VISIBLE);
        List<Marker> markers = ((WorkaroundMapFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.mapView)).markers();
        assertEquals(1, markers.size());
        // The marker's position must equal the fake geocoder's answer for the address, and its
        // title must be the address itself.
        assertEquals(TestBackend.geocoded(CAROL_ADDRESS), markers.get(0).getPosition());
        assertEquals(CAROL_ADDRESS, markers.get(0).getTitle());
        tap(a, R.id.action_photos);
        // The first client starts with no files on the photos page.
        assertEquals(0, fileCount(a));
    }

    @Test
    public void uploadFilesPickedOnTheDevice() throws Exception {
        AppointmentDetailActivity a = open("Carol Client");
        tap(a, R.id.action_photos);
        pick(a, "roof photo.png", png());
        pick(a, "quote.pdf", PDF);
        // Files are listed in upload order.
        assertEquals(Arrays.asList("roof photo.png", "quote.pdf"), files(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnCapturePicture).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

        // The list's next load carries them: the appointment opened again lists both.
        ((BottomNavigationView) list.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_bottom_refresh);
        // Refreshing reloads the day and stores the answer in the preferences; the wait ends once
        // the stored JSON names the second upload.
        TestBackend.waitUntil("refreshed list", () -> list.getSharedPreferences("SolletraPreferences", 0)
                .getString("data_json_of_login_or_team", "").contains("quote.pdf"));
        AppointmentDetailActivity again = open("Carol Client");
        tap(again, R.id.action_photos);
        assertEquals(Arrays.asList("roof photo.png", "quote.pdf"), files(again));
        // A name shorter than three characters before its extension uploads too.
        pick(again, "ab.pdf", PDF);
        assertEquals(Arrays.asList("roof photo.png", "quote.pdf", "ab.pdf"), files(again));
    }

    @Test
    public void recordVideoAndUploadIt() throws Exception {
        // Registering an activity for ACTION_VIDEO_CAPTURE makes the capture Intent resolvable, so
        // the record button can start it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Record";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        AppointmentDetailActivity a = open("Dave Dawson");
        tap(a, R.id.action_photos);

        a.findViewById(R.id.btnRecordVideo).performClick();
        ShadowActivity.IntentForResult record = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        // The app passes an output Uri; its last path segment names the file the test writes, as a
        // camera app would.
        Uri output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File video = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        // A null data Intent is what a camera that only writes to EXTRA_OUTPUT returns, so the app
        // must upload the file it named.
        shadowOf(a).receiveResult(record.intent, Activity.RESULT_OK, null);
        TestBackend.waitUntil("video upload", () -> fileCount(a) == 1);
        assertEquals(Arrays.asList(video.getName()), files(a));
        assertFalse("the recording is removed once sent", video.exists());
    }

    @Test
    public void openFilesInTheirViewers() throws Exception {
        AppointmentDetailActivity a = open("Carol Client");
        tap(a, R.id.action_photos);
        pick(a, "roof photo.png", png());
        pick(a, "quote.pdf", PDF);
        pick(a, "gate code.txt", "1234".getBytes());

        // Row 0 is the PNG; clicking it starts ViewPhotoActivity, which is built here from that
        // Intent.
        item(a, 0).performClick();
        ViewPhotoActivity photo = Robolectric.buildActivity(ViewPhotoActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        ImageView image = photo.findViewById(R.id.image);
        // The viewer loads asynchronously, so the test waits until the drawable is a bitmap whose
        // ratio is 5.
        TestBackend.waitUntil("the picture, not the placeholder", () -> image.getDrawable() instanceof BitmapDrawable
                && shape(((BitmapDrawable) image.getDrawable()).getBitmap()) == 5);

        // A PDF goes to the device's viewer by its address; other files to ViewPDFActivity's web view.
        item(a, 1).performClick();
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        // Any digits are accepted in the path segment before the file name.
        assertTrue(pdf.getDataString(), pdf.getDataString().matches("https://app.scheduler.example/files/\\d+/quote.pdf"));
        item(a, 2).performClick();
        ViewPDFActivity page = Robolectric.buildActivity(ViewPDFActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("gate code.txt", page.getSupportActionBar().getTitle().toString());
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The space in the file name arrives encoded as %20 in the web view's URL.
        assertTrue(url, url.matches("https://app.scheduler.example/files/\\d+/gate%20code.txt"));
    }

    private static int shape(Bitmap b) {
        // Integer division: 10x2 gives 5, and a square gives 1.
        return b.getWidth() / b.getHeight();
    }

    @Test
    public void sendInvoiceByEmailOrSms() {
        AppointmentDetailActivity a = open("Carol Client");
        tap(a, R.id.action_invoice);
        // Email row: the dialog is prefilled with the client's email address, which is confirmed
        // unchanged.
        sheetThenDialog(R.id.email_invoice_btn, "carol@client.example", "carol@client.example", R.id.input_invoice_email);
        assertEquals("Invoice has been sent successfully.", answer());
        tap(a, R.id.action_invoice);
        sheetThenDialog(R.id.sms_invoice_btn, "+15551230001", "+15551230001", R.id.input_invoice_phone);
        assertEquals("Invoice has been sent successfully.", answer());

        // A number the backend cannot text is refused, and the page comes back.
        tap(a, R.id.action_invoice);
        // The backend refuses a two-digit number, so a toast appears instead of a reply dialog.
        sheetThenDialog(R.id.sms_invoice_btn, "+15551230001", "12", R.id.input_invoice_phone);
        assertEquals("There was a sending the invoice problem. Please try again.", ShadowToast.getTextOfLatestToast());
        // After the failure the detail scroll view is shown again and the invoice progress is
        // hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.appointmentScroll).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.invoice_progress).getVisibility());
    }

    @Test
    public void notifyTheClientOfArrivalOrFinish() {
        AppointmentDetailActivity a = open("Dave Dawson");
        tap(a, R.id.action_notify);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The notify sheet reuses the invoice sheet's layout, so its rows keep the invoice ids but
        // show notification labels.
        assertEquals("Arrival notification", text(sheet.getWindow().getDecorView(), R.id.email_invoice_btn_text));
        assertEquals("Finished notification", text(sheet.getWindow().getDecorView(), R.id.sms_invoice_btn_text));
        // The second row sends the finished notification to the phone number prefilled from the
        // appointment.
        sheetThenDialog(R.id.sms_invoice_btn, "+15551230002", "+15551230002", R.id.input_invoice_phone);
        assertEquals("The notification has been sent successfully.", answer());
    }

    @Test
    public void callGetDirectionsAndClose() {
        AppointmentDetailActivity a = open("Carol Client");
        tap(a, R.id.action_call_client);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551230001", dial.getDataString());

        tap(a, R.id.action_directions);
        Intent directions = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The directions Intent is a geo query of the URL-encoded address, aimed at the Google
        // Maps app package.
        assertEquals("geo:0,0?q=100%20Main%20Street%20Springfield%20IL%2062701", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());

        // The up button finishes the detail screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutSmsOnlyTheEmailInvoiceIsOffered() throws Exception {
        Intent intent = viewButton("Carol Client");
        // JSON_DATA is edited before the activity is built, so the screen sees sms_enabled as
        // false from the start.
        JSONObject day = new JSONObject(intent.getStringExtra("JSON_DATA"));
        day.getJSONObject("user").put("sms_enabled", false);
        AppointmentDetailActivity a = show(intent.putExtra("JSON_DATA", day.toString()));
        // Without SMS, the notify item is left out of the bottom navigation.
        assertNull(((BottomNavigationView) a.findViewById(R.id.navigation_appointments)).getMenu()
                .findItem(R.id.action_notify));
        tap(a, R.id.action_invoice);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The invoice sheet still opens, but its SMS row is hidden.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.email_invoice_btn).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.sms_invoice_btn).getVisibility());
    }
}
