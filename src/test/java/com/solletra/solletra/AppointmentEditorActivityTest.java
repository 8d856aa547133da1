package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.admin.calendar.CalendarFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The editor from the admin calendar (add, a tapped row, a copied row), with its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentEditorActivityTest {

    private AdminActivity admin;
    private AppointmentEditorActivity e;
    private ActivityController<AppointmentEditorActivity> editor;

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
        TestBackend.newAppProcess();
        TestBackend.answerGeocoder();
        Intent home = TestBackend.logIn(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        admin = Robolectric.buildActivity(AdminActivity.class, home).setup().get();
        TestBackend.waitUntil("calendar", () -> rows().size() > 0);
    }

    // ------------------------------------------------------------------ the admin calendar

    private CalendarFragment calendar() {
        Fragment host = admin.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (CalendarFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The calendar's rows as shown: a team's name, or "subject | client | time | status". */
    private List<String> rows() {
        ListView list = calendar().getView().findViewById(R.id.m_listview);
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return out;
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView team = row.findViewById(R.id.team_header);
            out.add(team != null ? team.getText().toString() : text(row, R.id.subject) + " | " + text(row, R.id.name)
                    + " | " + text(row, R.id.start_time) + " | " + (row.findViewById(R.id.status_layout)
                    .getVisibility() == View.VISIBLE ? text(row, R.id.status_text) : ""));
        }
        return out;
    }

    private View row(String subject) {
        ListView list = calendar().getView().findViewById(R.id.m_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rows().get(i).startsWith(subject + " |")) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + subject + " in " + rows());
    }

    /** The calendar's next load of a day, as picking the day on its CalendarView asks for. */
    private void load(Calendar day) {
        AppointmentViewModel days = new ViewModelProvider(admin).get(AppointmentViewModel.class);
        days.setDate(day.getTimeInMillis());
        ListView list = calendar().getView().findViewById(R.id.m_listview);
        Object before = list.getAdapter();
        days.refresh();
        TestBackend.waitUntil("calendar load", () -> list.getAdapter() != before);
    }

    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return c;
    }

    // ------------------------------------------------------------------ the editor

    private void open(Intent intent) {
        editor = Robolectric.buildActivity(AppointmentEditorActivity.class, intent).setup();
        e = editor.get();
        TestBackend.waitUntil("editor pages", () -> e.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
    }

    private ShadowActivity.IntentForResult openRow(String subject) {
        row(subject).findViewById(R.id.btn_view_appointment).performClick();
        ShadowActivity.IntentForResult started = shadowOf(admin).getNextStartedActivityForResult();
        open(started.intent);
        return started;
    }

    /** Saves (or deletes) from the options menu; answers the series question; waits for the answer. */
    private void menu(int item, String seriesAnswer) {
        shadowOf(e).clickMenuItem(item);
        if (seriesAnswer != null) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
                if (ask.getButton(b).getText().toString().equals(seriesAnswer)) ask.getButton(b).performClick();
            }
            idle();
        }
        assertTrue(e.isFinishing());
        TestBackend.waitUntil("the editor's request", () -> Ion.getDefault(e).getPendingRequestCount(e) == 0);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(e.getWindow().getDecorView(), id);
    }

    private DialogFragment dialog(FragmentManager fm, String tag) {
        idle();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** Taps a card of the editor's page; the editor ignores a tap within 500 ms of the one before. */
    private DialogFragment tapCard(int id, String opens) throws Exception {
        Thread.sleep(550);
        e.findViewById(id).performClick();
        return dialog(e.getSupportFragmentManager(), opens);
    }

    private void pickDate(Fragment owner, String tag, Calendar day) {
        DatePickerDialog d = (DatePickerDialog) dialog(owner.getChildFragmentManager(), tag).getDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets a time picker, returning the time it opened at ("13:00"). */
    private String pickTime(Fragment owner, String tag, int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) dialog(owner.getChildFragmentManager(), tag).getDialog();
        android.widget.TimePicker picker = d.findViewById(android.content.res.Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        String opened = String.format(Locale.US, "%d:%02d", picker.getHour(), picker.getMinute());
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return opened;
    }

    /** The client picked in the address book sheet (AddressBookDialogFragment). */
    private void pickClient(String name) {
        DialogFragment book = dialog(e.getSupportFragmentManager(), "AddressBook");
        RecyclerView contacts = book.getView().findViewById(R.id.address_list);
        TestBackend.waitUntil("address book", () -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() > 0);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 1000, 3000);
        for (int i = 0; i < contacts.getChildCount(); i++) {
            TextView contact = contacts.getChildAt(i).findViewById(R.id.cash_amount);
            if (contact.getText().toString().equals(name)) contact.performClick();
        }
        idle();
    }

    private static String editorDate(Calendar day, String time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " " + time;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void createForAnAddressBookClientAndGiveItATeam() throws Exception {
        shadowOf(admin).clickMenuItem(R.id.calendar_action_add);
        open(shadowOf(admin).getNextStartedActivity());
        assertEquals("Start time: " + editorDate(day(0), "09:00 AM"), text(R.id.apptDetailStartTime));

        tapCard(R.id.cardViewClient, "AddressBook");
        pickClient("Erin Evans");
        assertEquals("Erin Evans", text(R.id.apptDetailClient));
        assertEquals("15 Lake Road Chatham IL 62629 US", text(R.id.apptDetailClientAddress));

        e.findViewById(R.id.apptDetailClientAddress).performClick();
        View where = dialog(e.getSupportFragmentManager(), "AddressSearch").getView();
        ((TextView) where.findViewById(R.id.address_edit)).setText("233 South");
        ListView places = where.findViewById(R.id.listResponses);
        TestBackend.waitUntil("places", () -> places.getAdapter() != null && places.getAdapter().getCount() == 1);
        shadowOf(places).performItemClick(0);
        TestBackend.waitUntil("place details", () -> text(R.id.apptDetailClientAddress).startsWith("233"));
        assertEquals("233 South Wacker Drive Chicago Illinois", text(R.id.apptDetailClientAddress));

        View info = tapCard(R.id.cardViewInfo, "Info").getView();
        ((TextView) info.findViewById(R.id.subject)).setText("Window cleaning");
        ((TextView) info.findViewById(R.id.price)).setText("75.00");
        ((TextView) info.findViewById(R.id.description)).setText("All windows, inside and out");
        info.findViewById(R.id.btnSave).performClick();

        DialogFragment when = tapCard(R.id.cardViewTime, "Repeat");
        when.getView().findViewById(R.id.start_button).performClick();
        pickDate(when, "START_DATE_PICKER", day(0));
        assertEquals("9:00", pickTime(when, "START_TIME_PICKER", 14, 30));
        when.getView().findViewById(R.id.end_button).performClick();
        pickDate(when, "END_DATE_PICKER", day(0));
        assertEquals("15:30", pickTime(when, "END_TIME_PICKER", 16, 0));
        when.getView().findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Start time: " + editorDate(day(0), "02:30 PM"), text(R.id.apptDetailStartTime));
        assertEquals("End time: " + editorDate(day(0), "04:00 PM"), text(R.id.apptDetailEndTime));

        shadowOf(e).clickMenuItem(R.id.appt_notes_action);
        Dialog notes = ShadowDialog.getLatestDialog();
        ((TextView) notes.findViewById(R.id.appointment_notes)).setText("Ladder in the garage");
        notes.findViewById(R.id.btnSave).performClick();
        assertEquals("Ladder in the garage", text(R.id.apptNotes));

        menu(R.id.appt_save_action, null);
        load(day(0));
        List<String> shown = rows();
        assertTrue(shown.toString(), shown.indexOf("Window cleaning | Erin Evans | Time: 2:30 PM | ")
                > shown.indexOf("No Team"));

        // Its team: picked for the selected row in the team sheet (TeamPickerDialogFragment).
        shadowOf(admin).clickMenuItem(R.id.calendar_action_select);
        row("Window cleaning").findViewById(R.id.appointment_info_layout).performClick();
        ((BottomNavigationView) calendar().getView().findViewById(R.id.appointment_bottom_menu_view))
                .setSelectedItemId(R.id.appointment_assign);
        View teams = dialog(calendar().getParentFragmentManager(), "TeamPicker").getView();
        assertFalse(teams.findViewById(R.id.ok_btn).isEnabled());
        ListView teamList = teams.findViewById(R.id.spinner_list_view);
        shadowOf(teamList).populateItems();
        shadowOf(teamList).performItemClick(1);
        teams.findViewById(R.id.ok_btn).performClick();
        TestBackend.waitUntil("moved", () -> rows().indexOf("Window cleaning | Erin Evans | Time: 2:30 PM | ")
                == rows().indexOf("Blue Team") + 2);
    }

    @Test
    public void createRepeatingForANewClient() throws Exception {
        shadowOf(admin).clickMenuItem(R.id.calendar_action_add);
        open(shadowOf(admin).getNextStartedActivity());

        // A new client: the address book sheet's New opens the contact form, which reports back.
        tapCard(R.id.cardViewClient, "AddressBook").getView().findViewById(R.id.btnSave).performClick();
        ShadowActivity.IntentForResult form = shadowOf(e).getNextStartedActivityForResult();
        editor.pause().stop();
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, form.intent).setup().get();
        ((TextView) contact.findViewById(R.id.contact_name)).setText("Hank Hill");
        ((TextView) contact.findViewById(R.id.contact_phone)).setText("+15551230009");
        ((TextView) contact.findViewById(R.id.contact_address)).setText("84");
        ((TextView) contact.findViewById(R.id.contact_street)).setText("Rainey Street");
        shadowOf(contact).clickMenuItem(R.id.action_save_contact);
        editor.restart();
        shadowOf(e).receiveResult(form.intent, shadowOf(contact).getResultCode(), null);
        editor.resume();
        TestBackend.waitUntil("the new client", () -> text(R.id.apptDetailClient).equals("Hank Hill"));
        assertEquals(View.GONE, e.findViewById(R.id.progressBarNewClient).getVisibility());

        // The client's phone, changed for this appointment (AppointmentClientDialogFragment).
        View client = tapCard(R.id.cardViewClient, "Client").getView();
        assertEquals("Hank Hill", text(client, R.id.name_client));
        ((TextView) client.findViewById(R.id.phone_client)).setText("+15551230010");
        client.findViewById(R.id.btnSave).performClick();
        assertEquals("+15551230010", text(R.id.apptDetailPhone));

        View info = tapCard(R.id.cardViewInfo, "Info").getView();
        ((TextView) info.findViewById(R.id.subject)).setText("Propane delivery");
        info.findViewById(R.id.btnSave).performClick();

        // Daily until the day after tomorrow: the pattern chooser, then the daily options' end date.
        DialogFragment when = tapCard(R.id.cardViewTime, "Repeat");
        when.getView().findViewById(R.id.repeat_text).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        when.getView().findViewById(R.id.repeat_button).performClick();
        when.getView().findViewById(R.id.repeat_button_daily).performClick();
        when.getView().findViewById(R.id.daily_options).findViewById(R.id.repeatEndOnButton).performClick();
        pickDate(when, "END_ON_DATE_PICKER", day(2));
        when.getView().findViewById(R.id.btnSave).performClick();
        idle();
        String until = java.text.DateFormat.getDateInstance().format(day(2).getTime());
        assertEquals("Repeats: Daily, until " + until + ".", text(R.id.apptDetailRepeat));

        menu(R.id.appt_save_action, null);
        for (int d = 0; d <= 3; d++) {
            load(day(d));
            assertEquals("day " + d + ": " + rows(), d < 3,
                    rows().contains("Propane delivery | Hank Hill | Time: 9:00 AM | "));
        }
    }

    @Test
    public void editAnAfternoonAppointmentAndSave() throws Exception {
        ShadowActivity.IntentForResult started = openRow("Gutter cleaning");
        assertEquals("Erin Evans", text(R.id.apptDetailClient));

        DialogFragment when = tapCard(R.id.cardViewTime, "Repeat");
        when.getView().findViewById(R.id.start_button).performClick();
        pickDate(when, "START_DATE_PICKER", day(0));
        assertEquals("13:00", pickTime(when, "START_TIME_PICKER", 15, 30));
        when.getView().findViewById(R.id.end_button).performClick();
        pickDate(when, "END_DATE_PICKER", day(0));
        assertEquals("16:30", pickTime(when, "END_TIME_PICKER", 17, 0));
        when.getView().findViewById(R.id.btnSave).performClick();
        View info = tapCard(R.id.cardViewInfo, "Info").getView();
        ((TextView) info.findViewById(R.id.subject)).setText("Gutter and downpipe cleaning");
        info.findViewById(R.id.btnSave).performClick();

        menu(R.id.appt_save_action, "Only this occurrence");
        shadowOf(admin).receiveResult(started.intent, shadowOf(e).getResultCode(), null);
        TestBackend.waitUntil("calendar reload", () -> rows().contains(
                "Gutter and downpipe cleaning | Erin Evans | Time: 3:30 PM | "));
    }

    @Test
    public void lookingAtARepeatingRuleKeepsItsCount() throws Exception {
        openRow("Pool check");
        assertEquals("Repeats: Daily, ends after 5 occurrences.", text(R.id.apptDetailRepeat));
        DialogFragment when = tapCard(R.id.cardViewTime, "Repeat");
        when.getView().findViewById(R.id.repeat_button).performClick();
        when.getView().findViewById(R.id.repeat_button_daily).performClick();
        when.getView().findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Repeats: Daily, ends after 5 occurrences.", text(R.id.apptDetailRepeat));
    }

    @Test
    public void duplicateAndSaveAsNew() throws Exception {
        shadowOf(admin).clickMenuItem(R.id.calendar_action_select);
        row("Lawn mowing").findViewById(R.id.appointment_info_layout).performClick();
        ((BottomNavigationView) calendar().getView().findViewById(R.id.appointment_bottom_menu_view))
                .setSelectedItemId(R.id.appointment_copy);
        ShadowActivity.IntentForResult started = shadowOf(admin).getNextStartedActivityForResult();
        assertTrue(started.intent.getBooleanExtra("EXTRA_CALENDAR_DUPLICATE_MODE", false));
        open(started.intent);
        assertEquals("Carol Client", text(R.id.apptDetailClient));
        assertNull(((BottomNavigationView) e.findViewById(R.id.navigation_appointments)).getMenu().findItem(R.id.action_status));

        menu(R.id.appt_save_action, "Only this occurrence");
        shadowOf(admin).receiveResult(started.intent, shadowOf(e).getResultCode(), null);
        TestBackend.waitUntil("calendar reload", () -> rows().stream()
                .filter("Lawn mowing | Carol Client | Time: 9:00 AM | "::equals).count() == 2);
    }

    @Test
    public void deleteAnAppointment() throws Exception {
        ShadowActivity.IntentForResult started = openRow("Hedge trimming");
        menu(R.id.appt_delete_action, "Only this appointment");
        shadowOf(admin).receiveResult(started.intent, shadowOf(e).getResultCode(), null);
        TestBackend.waitUntil("calendar reload", () -> !rows().toString().contains("Hedge trimming"));
        assertTrue(rows().toString(), rows().toString().contains("Lawn mowing"));
    }

    @Test
    public void setTheJobStatus() throws Exception {
        openRow("Lawn mowing");
        ((BottomNavigationView) e.findViewById(R.id.navigation_appointments)).setSelectedItemId(R.id.action_status);
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, status.getListView().getCheckedItemPosition());
        shadowOf(status).clickOnItem(1);
        assertEquals("Paid", text(R.id.apptStatus));
        TestBackend.waitUntil("status saved", () -> Ion.getDefault(e).getPendingRequestCount(e) == 0);
        load(day(0));
        assertTrue(rows().toString(), rows().contains("Lawn mowing | Carol Client | Time: 9:00 AM | Paid"));
    }

    @Test
    public void filesInvoicePaymentsAndDirections() throws Exception {
        openRow("Lawn mowing");
        String oid = e.getIntent().getStringExtra("CALENDAR_OID");
        BottomNavigationView bar = e.findViewById(R.id.navigation_appointments);

        bar.setSelectedItemId(R.id.action_photos);
        idle();
        AppointmentDetailActivityTest.pick(e, "before.png", AppointmentDetailActivityTest.png());
        AppointmentDetailActivityTest.pick(e, "estimate.pdf", "%PDF-1.4 estimate".getBytes(StandardCharsets.US_ASCII));

        bar.setSelectedItemId(R.id.action_receipt);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.email_invoice_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("carol@client.example", text(ask.getWindow().getDecorView(), R.id.input_invoice_email));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitUntil("invoice sent", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("Invoice has been sent successfully.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        bar.setSelectedItemId(R.id.action_payments);
        Intent payments = shadowOf(e).getNextStartedActivity();
        assertEquals(PaymentsActivity.class.getName(), payments.getComponent().getClassName());
        assertEquals(oid, payments.getStringExtra("oid"));

        bar.setSelectedItemId(R.id.action_directions);
        Intent directions = shadowOf(e).getNextStartedActivity();
        assertEquals("geo:0,0?q=100%20Main%20Street%20Springfield%20IL%2062701", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
    }
}
