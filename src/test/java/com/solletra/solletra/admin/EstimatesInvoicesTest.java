/*
 * Checks the rows of the estimates and invoices screens over the seeded payments. Each test resets
 * the backend and seeds payments first. rowsOf then opens the dashboard, clicks a label and checks
 * which activity the click asked for. It builds that activity from the same intent and returns
 * each list item's text once loading has ended. day formats the dates the rows are expected to
 * show.
 */
package com.solletra.solletra.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solletra.solletra.R;
import com.solletra.solletra.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The estimates and invoices screens, opened from the dashboard's labels, over DashboardFragmentTest's payments. */
@RunWith(RobolectricTestRunner.class)
public class EstimatesInvoicesTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
        DashboardFragmentTest.seedPayments();
    }

    private static List<String> rowsOf(Class<? extends Activity> screen, int label) throws Exception {
        AdminActivity admin = DashboardFragmentTest.openDashboard();
        admin.findViewById(label).performClick();
        // Under Robolectric a click that starts an activity only records the intent, so the screen
        // is built by hand from that intent below.
        Intent intent = shadowOf(admin).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Both parts are needed: getAdapter is null until the screen sets one, and the hidden
        // progress bar marks the end of loading.
        TestBackend.waitUntil("list", () -> activity.findViewById(R.id.progressBarLoadData).getVisibility() == View.GONE
                && ((ListView) activity.findViewById(R.id.payment_list)).getAdapter() != null);
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.payment_list)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            rows.add(adapter.getItem(i).toString());
        return rows;
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Medium style in Locale.US keeps the expected text the same whatever the machine's
        // locale; an offset of -2 gives the date two days before today.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(c.getTime());
    }

    @Test
    public void estimatesListEveryAppointmentUpToTodayWithItsStatus() throws Exception {
        List<String> rows = rowsOf(EstimatesActivity.class, R.id.label_estimates);
        assertEquals(5, rows.size());
        assertTrue(rows.contains("Erin Evans - Gutter cleaning\n" + day(0) + "   $95.00   denied"));
        assertTrue(rows.contains("Carol Client - Leaf removal\n" + day(-2) + "   $110.00   open"));
    }

    @Test
    public void invoicesListThePaidAppointments() throws Exception {
        assertEquals(List.of("Dave Dawson - Hedge trimming\n" + day(0) + "   $120.00   paid",
                        "Carol Client - Leaf removal\n" + day(-2) + "   $110.00   paid"),
                rowsOf(InvoicesActivity.class, R.id.label_invoices));
    }
}
