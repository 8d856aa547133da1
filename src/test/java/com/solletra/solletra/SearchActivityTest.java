/*
 * Tests search, opened from the admin calendar's menu. The search helper submits text in the
 * prompt dialog that SearchActivity shows on start, and hits reads the rows as "client: subject
 * (occurrences)". Tapping a hit opens SearchResultActivity with one card per occurrence. Tapping a
 * card starts the appointment editor and finishes the results screen. A past/upcoming radio button
 * changes which hits are shown.
 */
package com.solletra.solletra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solletra.solletra.admin.AdminActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
    }

    /** Opens search from the admin calendar and submits a text in its prompt. */
    static SearchActivity search(String text) throws Exception {
        AdminActivity admin = CalendarFragmentTest.openCalendar();
        shadowOf(admin).clickMenuItem(R.id.calendar_action_search);
        Intent intent = shadowOf(admin).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // The search prompt is shown during setup, so the newest AlertDialog is the one holding
        // the input field.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.input_search)).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /** The hits shown: "client: subject (occurrences)". */
    static List<String> hits(SearchActivity activity) {
        RecyclerView list = activity.findViewById(R.id.f_search_listview);
        // A RecyclerView in a test has no children until it is measured and laid out. With a fixed
        // 480 by 800 box, only the rows that fit that box are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> out = new ArrayList<>();
        // Child views, not the adapter, are read, so this returns what is on screen. An empty
        // result means nothing is shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.name)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.subject)).getText() + " ("
                    + ((TextView) row.findViewById(R.id.number)).getText() + ")");
        }
        return out;
    }

    @Test
    public void hitOpensItsOccurrencesAndAnOccurrenceOpensTheEditor() throws Exception {
        SearchActivity activity = search("+1 555 123 0004");
        // The phone number is matched with its spaces as typed. The wait repeats hits until the
        // result is the single expected row.
        TestBackend.waitUntil("hits", () -> hits(activity).equals(List.of("Gina Green: Pool check (5)")));

        ((RecyclerView) activity.findViewById(R.id.f_search_listview)).getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        assertEquals("Search results: Gina Green", results.getSupportActionBar().getTitle().toString());
        ListView occurrences = results.findViewById(R.id.search_appointments_list);
        assertEquals(5, occurrences.getAdapter().getCount());

        // The second occurrence is chosen so the editor's OID and date can be compared with a card
        // other than the first.
        View second = occurrences.getAdapter().getView(1, null, occurrences);
        String oid = ((TextView) second.findViewById(R.id.srstDetailOID)).getText().toString();
        second.findViewById(R.id.srstCardDetails).performClick();
        Intent editor = shadowOf(results).getNextStartedActivity();
        assertEquals(AppointmentEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("304", editor.getStringExtra("CALENDAR_EID"));
        // The card's OID text carries an "OID#: " prefix, and the extra holds the bare value.
        assertEquals(oid, "OID#: " + editor.getStringExtra("CALENDAR_OID"));
        assertEquals(((TextView) second.findViewById(R.id.srstDetailDate)).getText().toString(),
                editor.getStringExtra("CALENDAR_DATE"));
        assertTrue(editor.getStringExtra("JSON_SEARCH").contains("Pool check"));
        // Opening the editor finishes the results screen, which is why the search activity is
        // still available below.
        assertTrue(results.isFinishing());

        // Gina has no past appointments: the no-results text shows, and tapping it closes search.
        View noResults = activity.findViewById(R.id.f_no_result_list_text);
        // The no-results text is hidden while there are hits, and it is shown once the past filter
        // leaves the list empty.
        assertEquals(View.GONE, noResults.getVisibility());
        activity.findViewById(R.id.radioButtonPast).performClick();
        assertEquals(List.of(), hits(activity));
        assertEquals(View.VISIBLE, noResults.getVisibility());
        noResults.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pastButtonShowsThePastHits() throws Exception {
        SearchActivity activity = search("Main Street");
        TestBackend.waitUntil("upcoming hits", () -> hits(activity).equals(List.of("Carol Client: Lawn mowing (1)")));
        activity.findViewById(R.id.radioButtonPast).performClick();
        // The same query matches one upcoming and one past appointment for the same client. The
        // radio button swaps between them without a new prompt.
        assertEquals(List.of("Carol Client: Leaf removal (1)"), hits(activity));
    }
}
