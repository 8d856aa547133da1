package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AppointmentDetailActivityTest {
    private static final String CAROL_ADDRESS = "100 Main Street Springfield IL 62701";

    private AppointmentListActivity list;

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
        TestBackend.newAppProcess();
        TestBackend.answerGeocoder();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    /** The field user's day list as the login starts it. */
    private AppointmentListActivity logIn() throws Exception {
        Intent home = TestBackend.logIn(TestBackend.FIELD_EMAIL, TestBackend.FIELD_PASSWORD);
        return list = Robolectric.buildActivity(AppointmentListActivity.class, home).setup().get();
    }

    /** The detail screen the client's row's view button starts, built from that very intent. */
    private AppointmentDetailActivity open(String client) {
        ListView rows = list.findViewById(R.id.m_listview);
        shadowOf(rows).populateItems();
        View row = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (client.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                row = rows.getChildAt(i);
            }
        }
        row.findViewById(R.id.btn_view_appointment).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        AppointmentDetailActivity a = Robolectric.buildActivity(AppointmentDetailActivity.class, detail).setup().get();
        View pager = a.findViewById(R.id.viewpager);
        TestBackend.waitUntil("detail pages", () -> pager.getVisibility() == View.VISIBLE);
        return a;
    }

    private static void tap(Activity a, int bottomItem) {
        ((BottomNavigationView) a.findViewById(R.id.navigation_appointments)).setSelectedItemId(bottomItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String[] files(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv_images);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        String[] names = new String[rv.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) rv.getChildAt(i).findViewById(R.id.file_name)).getText().toString();
        }
        return names;
    }

    private static int fileCount(Activity a) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(R.id.rv_images)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Picks a file on the device from the photo page: the picker answers a content Uri of the app's provider. */
    static void pick(Activity a, String name, byte[] bytes) throws Exception {
        a.findViewById(R.id.btnCapturePicture).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        Intent open = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        File file = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        Uri uri = FileProvider.getUriForFile(a, "com.solletra.solletra", file);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        int before = fileCount(a);
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestBackend.waitUntil("upload of " + name, () -> fileCount(a) == before + 1);
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void seeOneAppointmentAndItsPlaceOnTheMap() throws Exception {
        logIn();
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

        View mapViews = a.findViewById(R.id.mapviews);
        TestBackend.waitUntil("map", () -> mapViews.getVisibility() == View.VISIBLE);
        List<Marker> markers = ((WorkaroundMapFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.mapView)).markers();
        assertEquals(1, markers.size());
        assertEquals(TestBackend.geocoded(CAROL_ADDRESS), markers.get(0).getPosition());
        assertEquals(CAROL_ADDRESS, markers.get(0).getTitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mapView).getVisibility());

        tap(a, R.id.action_photos);
        assertEquals(0, files(a).length);
    }

    @Test
    public void uploadFilesPickedOnTheDevice() throws Exception {
        logIn();
        AppointmentDetailActivity a = open("Carol Client");
        tap(a, R.id.action_photos);
        pick(a, "roof photo.png", png());
        pick(a, "quote.pdf", "%PDF-1.4 quote".getBytes(StandardCharsets.US_ASCII));
        assertEquals("[roof photo.png, quote.pdf]", java.util.Arrays.toString(files(a)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnCapturePicture).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());

        // The list's next load carries them: the appointment opened again shows both.
        ((BottomNavigationView) list.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_bottom_refresh);
        TestBackend.waitUntil("refreshed list", () -> list.getSharedPreferences("SolletraPreferences", 0)
                .getString("data_json_of_login_or_team", "").contains("quote.pdf"));
        AppointmentDetailActivity again = open("Carol Client");
        tap(again, R.id.action_photos);
        assertEquals("[roof photo.png, quote.pdf]", java.util.Arrays.toString(files(again)));
    }

    @Test
    public void recordVideoAndUploadIt() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Record";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        logIn();
        AppointmentDetailActivity a = open("Dave Dawson");
        tap(a, R.id.action_photos);

        a.findViewById(R.id.btnRecordVideo).performClick();
        ShadowActivity.IntentForResult record = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
        Uri output = record.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File video = new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        shadowOf(a).receiveResult(record.intent, Activity.RESULT_OK, null);
        TestBackend.waitUntil("video upload", () -> fileCount(a) == 1);
        assertEquals(video.getName(), files(a)[0]);
        assertTrue("the recording is removed once sent", !video.exists());
    }

    @Test
    public void openFilesInTheirViewers() throws Exception {
        logIn();
        AppointmentDetailActivity a = open("Carol Client");
        tap(a, R.id.action_photos);
        pick(a, "roof photo.png", png());
        pick(a, "quote.pdf", "%PDF-1.4 quote".getBytes(StandardCharsets.US_ASCII));
        pick(a, "gate code.txt", "1234".getBytes(StandardCharsets.US_ASCII));
        files(a);
        RecyclerView rv = a.findViewById(R.id.rv_images);

        rv.getChildAt(0).performClick();
        Intent photo = shadowOf(a).getNextStartedActivity();
        ViewPhotoActivity viewer = Robolectric.buildActivity(ViewPhotoActivity.class, photo).setup().get();
        ImageView image = viewer.findViewById(R.id.image);
        TestBackend.waitUntil("the picture, not the placeholder", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()
                == 5 * ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        rv.getChildAt(1).performClick();
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertTrue(pdf.getData().toString(), pdf.getData().toString().startsWith("https://app.scheduler.example/files/")
                && pdf.getData().toString().endsWith("/quote.pdf"));

        rv.getChildAt(2).performClick();
        Intent other = shadowOf(a).getNextStartedActivity();
        ViewPDFActivity page = Robolectric.buildActivity(ViewPDFActivity.class, other).setup().get();
        assertEquals("gate code.txt", page.getSupportActionBar().getTitle().toString());
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/gate%20code.txt"));
    }

    /** Picks a row of the open bottom sheet, then answers the dialog it opens with the text given. */
    private static void sheetThenDialog(int row, String expectedPrefill, String typed, int input) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(row).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = ask.findViewById(input);
        assertEquals(expectedPrefill, field.getText().toString());
        field.setText(typed);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String awaitSuccess(AlertDialog before) {
        TestBackend.waitUntil("answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                || ShadowToast.getTextOfLatestToast() != null);
        assertNull(ShadowToast.getTextOfLatestToast());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void sendInvoiceByEmailOrSms() throws Exception {
        logIn();
        AppointmentDetailActivity a = open("Carol Client");

        tap(a, R.id.action_invoice);
        sheetThenDialog(R.id.email_invoice_btn, "carol@client.example", "carol@client.example", R.id.input_invoice_email);
        assertEquals("Invoice has been sent successfully.", awaitSuccess(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.appointmentScroll).getVisibility());

        tap(a, R.id.action_invoice);
        sheetThenDialog(R.id.sms_invoice_btn, "+15551230001", "+15551230001", R.id.input_invoice_phone);
        assertEquals("Invoice has been sent successfully.", awaitSuccess(ShadowAlertDialog.getLatestAlertDialog()));

        // The backend refuses a number it cannot text: the form comes back with the reason.
        tap(a, R.id.action_invoice);
        sheetThenDialog(R.id.sms_invoice_btn, "+15551230001", "12", R.id.input_invoice_phone);
        TestBackend.waitUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There was a sending the invoice problem. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.appointmentScroll).getVisibility());
    }

    @Test
    public void notifyTheClientOfArrivalOrFinish() throws Exception {
        logIn();
        AppointmentDetailActivity a = open("Dave Dawson");
        tap(a, R.id.action_notify);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Arrival notification", ((TextView) sheet.findViewById(R.id.email_invoice_btn_text)).getText().toString());
        assertEquals("Finished notification", ((TextView) sheet.findViewById(R.id.sms_invoice_btn_text)).getText().toString());
        sheetThenDialog(R.id.sms_invoice_btn, "+15551230002", "+15551230002", R.id.input_invoice_phone);
        assertEquals("The notification has been sent successfully.", awaitSuccess(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void callGetDirectionsAndClose() throws Exception {
        logIn();
        AppointmentDetailActivity a = open("Carol Client");

        tap(a, R.id.action_call_client);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551230001", dial.getDataString());

        tap(a, R.id.action_directions);
        Intent directions = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("geo:0,0?q=100%20Main%20Street%20Springfield%20IL%2062701", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());

        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutSmsOnlyTheEmailInvoiceIsOffered() throws Exception {
        logIn();
        ListView rows = list.findViewById(R.id.m_listview);
        shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.btn_view_appointment).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        org.json.JSONObject json = new org.json.JSONObject(detail.getStringExtra("JSON_DATA"));
        json.getJSONObject("user").put("sms_enabled", false);
        detail.putExtra("JSON_DATA", json.toString());
        AppointmentDetailActivity a = Robolectric.buildActivity(AppointmentDetailActivity.class, detail).setup().get();
        TestBackend.waitUntil("detail pages", () -> a.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);

        android.view.Menu menu = ((BottomNavigationView) a.findViewById(R.id.navigation_appointments)).getMenu();
        assertNull(menu.findItem(R.id.action_notify));
        tap(a, R.id.action_invoice);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.email_invoice_btn).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.sms_invoice_btn).getVisibility());
    }
}
