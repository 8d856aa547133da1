/*
 * Robolectric tests that drive the appointment editor from every way the admin calendar opens it:
 * the add action, a tapped row, a copied row in select mode, and a search result. Each test then
 * checks what the editor shows and what the calendar lists once the editor has finished. setUp
 * resets TestBackend, logs in as the admin and waits until the calendar has rows. The helpers
 * flatten the calendar's ListView into strings, open the editor and keep it in `editor` and `e`,
 * tap cards, drive the sheets' date and time pickers and answer the series question. `open` must
 * run before any helper that reads `e`.
 */
package com.solletra.solletra;

import static com.solletra.solletra.AppointmentDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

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
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The editor from the admin calendar (add, a tapped row, a copied row) and search, with its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentEditorActivityTest {
    /**
     * Built once per test in setUp; every calendar helper reaches the CalendarFragment and its
     * ListView through this activity.
     */
    private AdminActivity admin;
    /**
     * Kept as a controller, not only the activity, so a test can pause, stop, restart and resume
     * the editor around another activity, as createRepeatingForANewClient does.
     */
    private ActivityController<AppointmentEditorActivity> editor;
    /**
     * The editor from the latest open(); it is replaced whenever a test opens another editor.
     */
    private AppointmentEditorActivity e;

    @Before
    public void setUp() throws Exception {
        // The backend reset and the geocoder answer are set up before AdminActivity is built, and
        // the login intent is passed in as the activity's starting intent.
        TestBackend.fresh();
        TestBackend.newAppProcess();
        TestBackend.answerGeocoder();
        admin = Robolectric.buildActivity(AdminActivity.class,
                TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD)).setup().get();
        // Tests start only once the day's list has at least one row, so row() and openRow() can
        // find seeded subjects without loading first.
        TestBackend.waitUntil("calendar", () -> rows().size() > 0);
    }

    private CalendarFragment calendar() {
        Fragment host = admin.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The calendar is the nav host's primary navigation child; the cast fails if another
        // destination is showing.
        return (CalendarFragment) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private ListView calendarList() {
        return calendar().getView().findViewById(R.id.m_listview);
    }

    /** The calendar's rows: a team's name, or "subject | client | time | status". */
    private List<String> rows() {
        ListView list = calendarList();
        List<String> out = new ArrayList<>();
        if (list.getAdapter() == null) return out;
        // Makes the ListView create child views for its adapter's items, so getChildAt below has
        // views to read.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // A header row carries team_header; any other row is joined from four fields, e.g.
            // "Lawn mowing | Carol Client | Time: 9:00 AM | ". The status part is empty when
            // status_layout is not visible, but the trailing separator stays, and the assertions
            // depend on that.
            out.add(r.findViewById(R.id.team_header) != null ? text(r, R.id.team_header)
                    : text(r, R.id.subject) + " | " + text(r, R.id.name) + " | " + text(r, R.id.start_time) + " | "
                    + (r.findViewById(R.id.status_layout).getVisibility() == View.VISIBLE ? text(r, R.id.status_text) : ""));
        }
        return out;
    }

    private View row(String subject) {
        List<String> rows = rows();
        // The match is on subject plus " |", so "Pool check" does not match "Pool check and filter
        // clean". The index into rows() is also the child index, because rows() reads the children
        // in order.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(subject + " |")) return calendarList().getChildAt(i);
        throw new AssertionError(subject + " not in " + rows);
    }

    /** The calendar's load of a day, as picking the day on its CalendarView asks for. */
    private void load(Calendar day) {
        // Scoped to the admin activity, so this is that activity's AppointmentViewModel instance,
        // not a new one.
        AppointmentViewModel days = new ViewModelProvider(admin).get(AppointmentViewModel.class);
        // The wait below ends only when the list gets a different adapter object, so this helper
        // relies on each load setting a new adapter.
        Object before = calendarList().getAdapter();
        days.setDate(day.getTimeInMillis());
        days.refresh();
        TestBackend.waitUntil("calendar load", () -> calendarList().getAdapter() != before);
    }

    private static Calendar day(int fromToday) {
        // Keeps the current time of day and moves only the date; fromToday 2 gives the day after
        // tomorrow.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return c;
    }

    private void open(Intent intent) {
        editor = Robolectric.buildActivity(AppointmentEditorActivity.class, intent).setup();
        e = editor.get();
        // setup() has already created and resumed the editor; its pages are shown only after its
        // data arrives, so the wait is needed before any card is tapped.
        TestBackend.waitUntil("editor pages", () -> e.findViewById(R.id.viewpager).getVisibility() == View.VISIBLE);
    }

    private void add() {
        shadowOf(admin).clickMenuItem(R.id.calendar_action_add);
        // The add action's editor is not opened for a result here, so tests that add an
        // appointment call load() instead of backToCalendar().
        open(shadowOf(admin).getNextStartedActivity());
    }

    private Intent openRow(String subject) {
        row(subject).findViewById(R.id.btn_view_appointment).performClick();
        // The started intent is returned so its result can later be handed back to the calendar
        // with receiveResult.
        Intent started = shadowOf(admin).getNextStartedActivityForResult().intent;
        open(started);
        return started;
    }

    /** Save or delete from the options menu, answering the series question; waits for the request. */
    private void menu(int item, String seriesAnswer) {
        // For a save, the wait below requires the editor to finish, so a refused save must not go
        // through this helper.
        shadowOf(e).clickMenuItem(item);
        if (seriesAnswer != null) {
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // The answer is matched against the text of the positive and neutral buttons; if
            // neither matches, nothing is clicked and the wait times out.
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (ask.getButton(b).getText().toString().equals(seriesAnswer)) ask.getButton(b).performClick();
            }
            // Runs the work posted by the answer's click before waiting on the request.
            idle();
        }
        // Waits until the editor has no request pending on the default Ion instance and is
        // finishing.
        TestBackend.waitUntil("the editor's answer", () -> Ion.getDefault(e).getPendingRequestCount(e) == 0 && e.isFinishing());
    }

    /** The editor's result handed back to the calendar, which reloads; waits until it shows the row. */
    private void backToCalendar(Intent started, String row) {
        // Passes no data Intent, only the editor's result code.
        shadowOf(admin).receiveResult(started, shadowOf(e).getResultCode(), null);
        TestBackend.waitUntil(row, () -> rows().contains(row));
    }

    private void idle() {
        // Runs everything queued on the main looper: fragment transactions, dialog shows and click
        // handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id) {
        return AppointmentDetailActivityTest.text(e.getWindow().getDecorView(), id);
    }

    private DialogFragment dialog(FragmentManager fm, String tag) {
        // DialogFragment.show commits asynchronously, so without idling first findFragmentByTag
        // can return null.
        idle();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** Taps a card of the editor's page (it ignores a tap within 500 ms of the one before); the sheet it opens. */
    private View card(int id, String opens) throws Exception {
        // Waits 550 ms, just over the 500 ms the editor ignores between taps, so back-to-back card
        // taps in one test all register.
        Thread.sleep(550);
        e.findViewById(id).performClick();
        return dialog(e.getSupportFragmentManager(), opens).getView();
    }

    private DialogFragment repeatSheet() throws Exception {
        card(R.id.cardViewTime, "Repeat");
        // card() returns the sheet's view; this looks the sheet's fragment up again, because the
        // pickers are child fragments of it.
        return dialog(e.getSupportFragmentManager(), "Repeat");
    }

    private void pickDate(Fragment owner, String tag, Calendar day) {
        // The pickers are shown from the sheet, so they are found in its child fragment manager,
        // not the activity's.
        DatePickerDialog d = (DatePickerDialog) dialog(owner.getChildFragmentManager(), tag).getDialog();
        d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the time picker, returning the time it opened at ("13:00"). */
    private String pickTime(Fragment owner, String tag, int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) dialog(owner.getChildFragmentManager(), tag).getDialog();
        // The dialog's TimePicker is looked up by the framework id resource named "timePicker", so
        // the time it opened at can be read before it is changed.
        TimePicker picker = d.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        // Formats as 24-hour time without padding the hour: 9 and 0 give "9:00", 15 and 30 give
        // "15:30".
        String opened = String.format(Locale.US, "%d:%02d", picker.getHour(), picker.getMinute());
        d.updateTime(hour, minute);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return opened;
    }

    /** Start and end on a day through the repeat sheet's pickers; the times the pickers opened at. */
    private String times(DialogFragment sheet, Calendar day, int startHour, int startMinute, int endHour) {
        // Start date, start time, end date, end time, in that order; the end picker's opening time
        // is read only after the start has been confirmed.
        sheet.getView().findViewById(R.id.start_button).performClick();
        pickDate(sheet, "START_DATE_PICKER", day);
        String opened = pickTime(sheet, "START_TIME_PICKER", startHour, startMinute);
        sheet.getView().findViewById(R.id.end_button).performClick();
        pickDate(sheet, "END_DATE_PICKER", day);
        return opened + " " + pickTime(sheet, "END_TIME_PICKER", endHour, 0);
    }

    /** Picks the address book sheet's contact i (of the seeded four) as the client. */
    private void client(int i) throws Exception {
        RecyclerView contacts = card(R.id.cardViewClient, "AddressBook").findViewById(R.id.address_list);
        // The seeded address book has four contacts; the sheet loads them asynchronously.
        TestBackend.waitUntil("address book", () -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() == 4);
        contacts.measure(0, 0);
        // Robolectric does not lay this RecyclerView out on its own; without a measure and layout
        // pass it has no child views to click.
        contacts.layout(0, 0, 1000, 3000);
        // The contact is picked by clicking that row's cash_amount view.
        contacts.getChildAt(i).findViewById(R.id.cash_amount).performClick();
    }

    /** Opens a copy of the row from the calendar's select mode; the intent it started. */
    private Intent copy(String subject) {
        shadowOf(admin).clickMenuItem(R.id.calendar_action_select);
        // In select mode, tapping a row's info layout selects it; the bottom menu's copy item then
        // starts the editor for a result.
        row(subject).findViewById(R.id.appointment_info_layout).performClick();
        ((BottomNavigationView) calendar().getView().findViewById(R.id.appointment_bottom_menu_view))
                .setSelectedItemId(R.id.appointment_copy);
        Intent started = shadowOf(admin).getNextStartedActivityForResult().intent;
        open(started);
        return started;
    }

    private void subject(String subject) throws Exception {
        View info = card(R.id.cardViewInfo, "Info");
        ((TextView) info.findViewById(R.id.subject)).setText(subject);
        info.findViewById(R.id.btnSave).performClick();
    }

    private static String editorTime(Calendar day, String time) {
        // Matches the editor's date text, e.g. today plus "02:30 PM"; the time part is passed in
        // already formatted.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " " + time;
    }

    @Test
    public void createForAnAddressBookClientAndGiveItATeam() throws Exception {
        add();
        // A new appointment opens on today at 09:00 AM.
        assertEquals("Start time: " + editorTime(day(0), "09:00 AM"), shown(R.id.apptDetailStartTime));
        // Contact index 2 of the seeded four is Erin Evans, with the Lake Road address.
        client(2);
        assertEquals("Erin Evans", shown(R.id.apptDetailClient));
        assertEquals("15 Lake Road Chatham IL 62629 US", shown(R.id.apptDetailClientAddress));

        e.findViewById(R.id.apptDetailClientAddress).performClick();
        View where = dialog(e.getSupportFragmentManager(), "AddressSearch").getView();
        ((TextView) where.findViewById(R.id.address_edit)).setText("233 South");
        ListView places = where.findViewById(R.id.listResponses);
        // Typing in the address field starts a place search, and one result is expected; clicking
        // it fetches the place's details, which replace the shown address.
        TestBackend.waitUntil("places", () -> places.getAdapter() != null && places.getAdapter().getCount() == 1);
        shadowOf(places).performItemClick(0);
        TestBackend.waitUntil("place details", () -> shown(R.id.apptDetailClientAddress).startsWith("233"));
        assertEquals("233 South Wacker Drive Chicago Illinois", shown(R.id.apptDetailClientAddress));

        View info = card(R.id.cardViewInfo, "Info");
        ((TextView) info.findViewById(R.id.subject)).setText("Window cleaning");
        ((TextView) info.findViewById(R.id.price)).setText("75.00");
        ((TextView) info.findViewById(R.id.description)).setText("All windows, inside and out");
        info.findViewById(R.id.btnSave).performClick();
        // The price card shows the price as it was typed.
        assertEquals("75.00", shown(R.id.apptPrice));

        DialogFragment when = repeatSheet();
        // The start picker opened at the 9:00 default; the end picker opened at 15:30, one hour
        // after the new 14:30 start.
        assertEquals("9:00 15:30", times(when, day(0), 14, 30, 16));
        when.getView().findViewById(R.id.btnSave).performClick();
        // 14:30 is shown in 12-hour form as 02:30 PM, and 16:00 as 04:00 PM.
        assertEquals("Start time: " + editorTime(day(0), "02:30 PM"), shown(R.id.apptDetailStartTime));
        assertEquals("End time: " + editorTime(day(0), "04:00 PM"), shown(R.id.apptDetailEndTime));

        shadowOf(e).clickMenuItem(R.id.appt_notes_action);
        // The notes editor is a plain Dialog, not a DialogFragment, so it is found through
        // ShadowDialog instead of a tag.
        Dialog notes = ShadowDialog.getLatestDialog();
        ((TextView) notes.findViewById(R.id.appointment_notes)).setText("Ladder in the garage");
        notes.findViewById(R.id.btnSave).performClick();
        assertEquals("Ladder in the garage", shown(R.id.apptNotes));

        // A new appointment has no series question, so null is passed.
        menu(R.id.appt_save_action, null);
        load(day(0));
        String created = "Window cleaning | Erin Evans | Time: 2:30 PM | ";
        // The new row has no team, so it is expected directly below the "No Team" header.
        assertEquals(rows().toString(), rows().indexOf("No Team") + 1, rows().indexOf(created));

        // Its team, picked for the selected row in the team sheet (TeamPickerDialogFragment).
        shadowOf(admin).clickMenuItem(R.id.calendar_action_select);
        row("Window cleaning").findViewById(R.id.appointment_info_layout).performClick();
        ((BottomNavigationView) calendar().getView().findViewById(R.id.appointment_bottom_menu_view))
                .setSelectedItemId(R.id.appointment_assign);
        // The team sheet is shown from the calendar's parent fragment manager; its OK button stays
        // disabled until a team is picked.
        View teams = dialog(calendar().getParentFragmentManager(), "TeamPicker").getView();
        assertFalse(teams.findViewById(R.id.ok_btn).isEnabled());
        ListView teamList = teams.findViewById(R.id.spinner_list_view);
        shadowOf(teamList).populateItems();
        // Item 1 of the team list is "Blue Team"; item 0 is something else.
        assertEquals("Blue Team", ((TextView) teamList.getChildAt(1)).getText().toString());
        shadowOf(teamList).performItemClick(1);
        teams.findViewById(R.id.ok_btn).performClick();
        // Assigning reloads the list; the wait expects the row two positions below the "Blue Team"
        // header.
        TestBackend.waitUntil("moved", () -> rows().indexOf(created) == rows().indexOf("Blue Team") + 2);
    }

    @Test
    public void createRepeatingForANewClient() throws Exception {
        add();
        // The address book sheet's New opens the contact form; the new contact is broadcast back.
        card(R.id.cardViewClient, "AddressBook").findViewById(R.id.btnSave).performClick();
        // The sheet's button starts ContactActivity for a result; the form intent is kept to
        // deliver that result back.
        ShadowActivity.IntentForResult form = shadowOf(e).getNextStartedActivityForResult();
        // The editor is paused and stopped while the form is in front, and is restarted, given the
        // result, then resumed.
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
        TestBackend.waitUntil("the new client", () -> shown(R.id.apptDetailClient).equals("Hank Hill"));
        // The new client's progress bar is hidden once the client has arrived.
        assertEquals(View.GONE, e.findViewById(R.id.progressBarNewClient).getVisibility());

        // The client's phone for this appointment (AppointmentClientDialogFragment).
        View client = card(R.id.cardViewClient, "Client");
        // The client sheet opens with the client's name already filled in.
        assertEquals("Hank Hill", text(client, R.id.name_client));
        ((TextView) client.findViewById(R.id.phone_client)).setText("+15551230010");
        client.findViewById(R.id.btnSave).performClick();
        assertEquals("+15551230010", shown(R.id.apptDetailPhone));
        subject("Propane delivery");

        // Daily until the day after tomorrow: the pattern chooser, then the daily options' end date.
        DialogFragment when = repeatSheet();
        when.getView().findViewById(R.id.repeat_text).performClick();
        // The repeat text opens an AlertDialog list, and item 1 is picked from it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        when.getView().findViewById(R.id.repeat_button).performClick();
        when.getView().findViewById(R.id.repeat_button_daily).performClick();
        // The end-on date is set through the daily options group's own button, so its picker is
        // tagged END_ON_DATE_PICKER.
        when.getView().findViewById(R.id.daily_options).findViewById(R.id.repeatEndOnButton).performClick();
        pickDate(when, "END_ON_DATE_PICKER", day(2));
        when.getView().findViewById(R.id.btnSave).performClick();
        // The end date is formatted with the default locale's DateFormat date instance, as the
        // editor shows it.
        assertEquals("Repeats: Daily, until " + DateFormat.getDateInstance().format(day(2).getTime()) + ".",
                shown(R.id.apptDetailRepeat));

        menu(R.id.appt_save_action, null);
        // Loads days 0 to 3; the row must appear on days 0, 1 and 2 and not on day 3, so the end
        // date of day(2) is inclusive.
        for (int d = 0; d <= 3; d++) {
            load(day(d));
            assertEquals("day " + d + ": " + rows(), d < 3, rows().contains("Propane delivery | Hank Hill | Time: 9:00 AM | "));
        }
    }

    @Test
    public void editAnAfternoonAppointmentAndSave() throws Exception {
        Intent started = openRow("Gutter cleaning");
        DialogFragment when = repeatSheet();
        // This row's start picker opened at 13:00, and its end picker opened at 16:30 after the
        // start was set to 15:30.
        assertEquals("13:00 16:30", times(when, day(0), 15, 30, 17));
        when.getView().findViewById(R.id.btnSave).performClick();
        subject("Gutter and downpipe cleaning");
        // An existing appointment asks the series question; here only this occurrence is changed.
        menu(R.id.appt_save_action, "Only this occurrence");
        backToCalendar(started, "Gutter and downpipe cleaning | Erin Evans | Time: 3:30 PM | ");
    }

    @Test
    public void editFromASearchResult() throws Exception {
        shadowOf(admin).clickMenuItem(R.id.calendar_action_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(admin).getNextStartedActivity()).setup().get();
        // SearchActivity asks for the term in an AlertDialog as soon as it is set up.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ask.findViewById(R.id.input_search)).setText("Gina");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView hits = search.findViewById(R.id.f_search_listview);
        // Searching "Gina" gives exactly one hit, which is clicked after a manual layout pass, as
        // in client().
        TestBackend.waitUntil("search hits", () -> hits.getAdapter() != null && hits.getAdapter().getItemCount() == 1);
        hits.measure(0, 0);
        hits.layout(0, 0, 1000, 2000);
        hits.getChildAt(0).performClick();
        SearchResultActivity found = Robolectric.buildActivity(SearchResultActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        ListView occurrences = found.findViewById(R.id.search_appointments_list);
        shadowOf(occurrences).populateItems();
        // The hit opens a list of five occurrences, matching the rule's "ends after 5
        // occurrences"; the first occurrence is opened in the editor.
        assertEquals(5, occurrences.getAdapter().getCount());
        occurrences.getChildAt(0).findViewById(R.id.srstCardDetails).performClick();
        open(shadowOf(found).getNextStartedActivityForResult().intent);
        assertEquals("Gina Green", shown(R.id.apptDetailClient));
        assertEquals("Repeats: Daily, ends after 5 occurrences.", shown(R.id.apptDetailRepeat));

        subject("Pool check and filter clean");
        menu(R.id.appt_save_action, "Only this occurrence");
        // No result goes back to the calendar here, so each day is loaded directly.
        load(day(0));
        assertTrue(rows().toString(), rows().contains("Pool check and filter clean | Gina Green | Time: 3:00 PM | "));
        load(day(1));
        // Only the edited occurrence was renamed; the next day's occurrence keeps the old subject.
        assertTrue(rows().toString(), rows().contains("Pool check | Gina Green | Time: 3:00 PM | "));
    }

    @Test
    public void duplicateAndSaveAsNew() {
        Intent started = copy("Lawn mowing");
        assertTrue(started.getBooleanExtra("EXTRA_CALENDAR_DUPLICATE_MODE", false));
        assertEquals("Carol Client", shown(R.id.apptDetailClient));
        // A copy's bottom bar has no status item.
        assertNull(((BottomNavigationView) e.findViewById(R.id.navigation_appointments)).getMenu()
                .findItem(R.id.action_status));
        menu(R.id.appt_save_action, "Only this occurrence");
        shadowOf(admin).receiveResult(started, shadowOf(e).getResultCode(), null);
        // The copy is saved as a new row beside the original, so the same row text appears twice.
        TestBackend.waitUntil("two of them", () -> rows().stream()
                .filter("Lawn mowing | Carol Client | Time: 9:00 AM | "::equals).count() == 2);
    }

    @Test
    public void deleteAnAppointment() {
        Intent started = openRow("Hedge trimming");
        // The delete question's wording differs from the save question's: "appointment" instead of
        // "occurrence".
        menu(R.id.appt_delete_action, "Only this appointment");
        shadowOf(admin).receiveResult(started, shadowOf(e).getResultCode(), null);
        TestBackend.waitUntil("gone", () -> !rows().toString().contains("Hedge trimming"));
        // Only the deleted row goes; the other seeded rows stay.
        assertTrue(rows().toString(), rows().toString().contains("Lawn mowing"));
    }

    @Test
    public void aRefusedSaveKeepsTheEditorOpenAndDeletingAnUnsavedOneSendsNothing() throws Exception {
        add();
        subject("Gate repair");
        // No client yet: the backend refuses the create, and the editor stays open with the change.
        shadowOf(e).clickMenuItem(R.id.appt_save_action);
        // Ends on either outcome, so the assertions below report which one happened.
        TestBackend.waitUntil("the answer", () -> e.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        assertFalse(e.isFinishing());
        assertEquals("Error. Failed to save appointment.", ShadowToast.getTextOfLatestToast());
        assertEquals("Gate repair", shown(R.id.apptSubject));

        client(2);
        // An unsaved new appointment asks no series question when deleted.
        menu(R.id.appt_delete_action, null);
        load(day(0));
        assertFalse(rows().toString(), rows().toString().contains("Gate repair"));

        // Deleting an unsaved copy leaves the original.
        copy("Lawn mowing");
        // Deleting a copy asks the same question an existing appointment does.
        menu(R.id.appt_delete_action, "Only this appointment");
        load(day(0));
        assertTrue(rows().toString(), rows().contains("Lawn mowing | Carol Client | Time: 9:00 AM | "));
    }

    @Test
    public void setTheJobStatus() {
        openRow("Lawn mowing");
        ((BottomNavigationView) e.findViewById(R.id.navigation_appointments)).setSelectedItemId(R.id.action_status);
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, status.getListView().getCheckedItemPosition());
        shadowOf(status).clickOnItem(1);
        assertEquals("Paid", shown(R.id.apptStatus));
        // The status is saved as soon as it is picked, without the save menu, so only pending
        // requests are awaited.
        TestBackend.waitUntil("status saved", () -> Ion.getDefault(e).getPendingRequestCount(e) == 0);
        load(day(0));
        assertTrue(rows().toString(), rows().contains("Lawn mowing | Carol Client | Time: 9:00 AM | Paid"));
    }

    @Test
    public void filesInvoicePaymentsAndDirections() throws Exception {
        openRow("Lawn mowing");
        BottomNavigationView bar = e.findViewById(R.id.navigation_appointments);
        bar.setSelectedItemId(R.id.action_photos);
        idle();
        // The photos tab is opened first; each pick uploads a file through
        // AppointmentDetailActivityTest's helper.
        AppointmentDetailActivityTest.pick(e, "before.png", AppointmentDetailActivityTest.png());
        AppointmentDetailActivityTest.pick(e, "estimate.pdf", AppointmentDetailActivityTest.PDF);
        // A name shorter than three characters before its extension uploads too.
        AppointmentDetailActivityTest.pick(e, "ab.pdf", AppointmentDetailActivityTest.PDF);

        bar.setSelectedItemId(R.id.action_receipt);
        idle();
        // The receipt tab shows a dialog whose email button opens an AlertDialog prefilled with
        // the client's email.
        ShadowDialog.getLatestDialog().findViewById(R.id.email_invoice_btn).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("carol@client.example", text(ask.getWindow().getDecorView(), R.id.input_invoice_email));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending replaces the question with a new AlertDialog that holds the outcome message.
        TestBackend.waitUntil("invoice sent", () -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("Invoice has been sent successfully.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        bar.setSelectedItemId(R.id.action_payments);
        Intent payments = shadowOf(e).getNextStartedActivity();
        assertEquals(PaymentsActivity.class.getName(), payments.getComponent().getClassName());
        // PaymentsActivity gets the appointment's id under "oid", copied from the editor's
        // "CALENDAR_OID" extra.
        assertEquals(e.getIntent().getStringExtra("CALENDAR_OID"), payments.getStringExtra("oid"));
        bar.setSelectedItemId(R.id.action_directions);
        // Directions start a geo: intent whose query is the client's address, URL-encoded with %20
        // for spaces.
        assertEquals("geo:0,0?q=100%20Main%20Street%20Springfield%20IL%2062701",
                shadowOf(e).getNextStartedActivity().getDataString());
    }

    @Test
    public void lookingAtARepeatingRuleKeepsItsCount() throws Exception {
        openRow("Pool check");
        assertEquals("Repeats: Daily, ends after 5 occurrences.", shown(R.id.apptDetailRepeat));
        View sheet = repeatSheet().getView();
        // Choosing daily again for a rule that is already daily and then saving must leave the
        // occurrence count unchanged.
        sheet.findViewById(R.id.repeat_button).performClick();
        sheet.findViewById(R.id.repeat_button_daily).performClick();
        sheet.findViewById(R.id.btnSave).performClick();
        assertEquals("Repeats: Daily, ends after 5 occurrences.", shown(R.id.apptDetailRepeat));
    }
}
