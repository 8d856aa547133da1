package com.solletra.solletra.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.solletra.solletra.LoginAccess;
import com.solletra.solletra.R;
import com.solletra.solletra.TestBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The dashboard, opened from the admin calendar's Up button, over the seed with two payments (Dave
 * Dawson's hedge trimming today, 120 cash; Carol Client's leaf removal two days ago, 110 by cheque)
 * and Erin Evans's gutter cleaning cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestBackend.fresh();
        seedPayments();
    }

    static void seedPayments() throws Exception {
        // The empty filter `{}` loads the payment rows; each row's subject picks what is done with
        // it.
        JSONArray rows = TestBackend.adminCall("ios.payments.php", "php_ios_payment_load", "f_data", "{}")
                .getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // The appointment is named only by its oid in `a_data`.
            String aData = new JSONObject().put("oid", row.getString("oid")).toString();
            switch (row.getString("subject")) {
                case "Hedge trimming":
                    pay(aData, "120", "");
                    break;
                case "Leaf removal":
                    pay(aData, "", "110");
                    break;
                case "Gutter cleaning":
                    // `p_paid` 2 is the status the dashboard counts as cancelled.
                    TestBackend.adminCall("ios.calendar.php", "php_ios_admin_calendar_status_set", "f_data",
                            "{\"a_data\":" + aData + ",\"p_paid\":2}");
                    break;
            }
        }
    }

    /**
     * Exactly one of cash and cheque carries an amount and the other is an empty string; cheque
     * number 77 is sent either way.
     */
    private static void pay(String aData, String cash, String cheque) throws Exception {
        JSONObject answer = TestBackend.adminCall("ios.payments.php", "php_ios_payment_save", "f_data",
                "{\"a_data\":" + aData + ",\"cash_amount\":\"" + cash + "\",\"cheque_amount\":\"" + cheque
                        + "\",\"cheque_number\":\"77\"}");
        // Fails setup at once if a save is rejected, rather than later as a wrong chart figure.
        assertEquals(false, answer.getBoolean("error"));
    }

    /** Logs in as the admin and presses Up on the calendar, as the app opens its dashboard. */
    static AdminActivity openDashboard() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        // `android.R.id.home` is the Up button, which opens the dashboard.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TestBackend.waitUntil("dashboard", () -> dashboard(activity) != null);
        // The referrals chart having data, together with the progress view being gone, marks the
        // charts as drawn.
        TestBackend.waitUntil("charts", () -> {
            Chart<?> referrals = activity.findViewById(R.id.referrals_chart);
            return referrals.getData() != null && activity.findViewById(R.id.progressDashboard).getVisibility() == View.GONE;
        });
        return activity;
    }

    private static Fragment dashboard(AdminActivity activity) {
        Fragment host = activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The nav host's primary navigation fragment is the destination on screen; `dashboard` is
        // null until that destination is the dashboard.
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown instanceof com.solletra.solletra.admin.dashboard.DashboardFragment ? shown : null;
    }

    /** The y values of a chart's data sets, set after set. */
    private static List<Float> values(AdminActivity activity, int chartId) {
        Chart<?> chart = activity.findViewById(chartId);
        List<Float> values = new ArrayList<>();
        for (DataSet<? extends Entry> set : chart.getData().getDataSets())
            for (Entry e : set.getEntries())
                values.add(e.getY());
        return values;
    }

    private static List<String> labels(AdminActivity activity, int chartId) {
        Chart<?> chart = activity.findViewById(chartId);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < chart.getData().getDataSets().get(0).getEntries().size(); i++)
            labels.add(chart.getXAxis().getValueFormatter().getAxisLabel(i, chart.getXAxis()));
        return labels;
    }

    private static List<Float> floats(double... values) {
        List<Float> list = new ArrayList<>();
        // Floats so that the list equals what `Entry.getY` returns; 57.5 and 28.75 are exact in
        // float.
        for (double v : values)
            list.add((float) v);
        return list;
    }

    private static void pick(Fragment dashboard, String tag, Calendar day) {
        // Idling first lets the menu tap or the previous pick show the next picker fragment.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) dashboard.getChildFragmentManager().findFragmentByTag(tag);
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsTheLastWeekComputedFromAppointmentsAndPayments() throws Exception {
        AdminActivity activity = openDashboard();

        Calendar start = Calendar.getInstance();
        // The default range runs from seven days ago to today.
        start.add(Calendar.DAY_OF_MONTH, -7);
        assertEquals(DateFormat.getDateInstance().format(start.getTime()) + " - "
                        + DateFormat.getDateInstance().format(Calendar.getInstance().getTime()),
                ((TextView) activity.findViewById(R.id.header_date)).getText().toString());
        // Estimates: accepted, open (all but the cancelled), denied (the cancelled one), total.
        assertEquals(floats(0, 370, 95, 465), values(activity, R.id.estimates_chart));
        // Invoices: paid, unpaid, cancelled appointments.
        assertEquals(floats(2, 2, 1), values(activity, R.id.invoices_chart));
        // 230 is the 120 cash plus 110 cheque.
        assertEquals(floats(230, 370, 95), values(activity, R.id.revenue_chart));
        assertEquals(floats(110, 120, 0), values(activity, R.id.revenue_type_chart));
        // 57.5 and 28.75 are 230 divided by 4 and by 8.
        assertEquals(floats(57.5, 28.75), values(activity, R.id.revenue_averages_chart));
        // Eight days, from seven days ago up to today: 110 falls at index 5 (two days ago) and 120
        // at index 7 (today).
        assertEquals(floats(0, 0, 0, 0, 0, 110, 0, 120), values(activity, R.id.daily_revenue_chart));
        // Scheduled hours come first (1.5 for Alice, 3.5 for Frank), then worked hours (0 and 0).
        assertEquals(floats(1.5, 3.5, 0, 0), values(activity, R.id.employee_hours_chart));
        assertEquals(List.of("Alice", "Frank"), labels(activity, R.id.employee_hours_chart));
        // Each employee's scheduled and worked bars stand side by side around the name's index.
        BarData hours = ((BarChart) activity.findViewById(R.id.employee_hours_chart)).getData();
        for (int i = 0; i < 2; i++) {
            float scheduled = hours.getDataSets().get(0).getEntries().get(i).getX();
            float worked = hours.getDataSets().get(1).getEntries().get(i).getX();
            // A gap of at least one bar width keeps the two bars from overlapping.
            assertTrue(worked - scheduled >= hours.getBarWidth());
            assertEquals(i, (scheduled + worked) / 2, 1e-5);
        }
        // Biggest payer first: Dave Dawson's 120, then Carol Client's 110.
        assertEquals(floats(120, 110), values(activity, R.id.top_customers_chart));
        assertEquals(List.of("Dave Dawson", "Carol Client"), labels(activity, R.id.top_customers_chart));
        assertEquals(floats(2, 1, 1), values(activity, R.id.referrals_chart));
        assertEquals(List.of("Website", "Friend", "Flyer"), labels(activity, R.id.referrals_chart));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.referrals_chart).getVisibility());
    }

    /** A two-day range (fewer than three days used to stop the charts after the daily revenue). */
    @Test
    public void pickingARangeRecomputesTheCharts() throws Exception {
        AdminActivity activity = openDashboard();
        Fragment dashboard = dashboard(activity);
        Calendar start = Calendar.getInstance();
        // Two days ago through yesterday holds only Carol Client's 110 cheque payment.
        start.add(Calendar.DAY_OF_MONTH, -2);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, -1);

        shadowOf(activity).clickMenuItem(R.id.action_date_range);
        pick(dashboard, "DASHBOARD_START_PICKED", start);
        pick(dashboard, "DASHBOARD_END_PICKED", end);
        TestBackend.waitUntil("new range", () -> values(activity, R.id.revenue_chart).equals(floats(110, 110, 0)));
        // Waits on referrals separately, because the later charts fill after the revenue chart.
        TestBackend.waitUntil("later charts", () -> values(activity, R.id.referrals_chart).equals(floats(1)));

        assertEquals(DateFormat.getDateInstance().format(start.getTime()) + " - "
                        + DateFormat.getDateInstance().format(end.getTime()),
                ((TextView) activity.findViewById(R.id.header_date)).getText().toString());
        assertEquals(floats(0, 110, 0, 110), values(activity, R.id.estimates_chart));
        assertEquals(floats(1, 0, 0), values(activity, R.id.invoices_chart));
        // One entry per day of the range: 110 two days ago, 0 yesterday.
        assertEquals(floats(110, 0), values(activity, R.id.daily_revenue_chart));
        assertEquals(floats(1.5, 0), values(activity, R.id.employee_hours_chart));
        assertEquals(List.of("Carol Client"), labels(activity, R.id.top_customers_chart));
        assertEquals(List.of("Website"), labels(activity, R.id.referrals_chart));

        // A range with no appointments: the four charts without data drop the last range's figures.
        start.add(Calendar.DAY_OF_MONTH, -60);
        // Moves both ends back 60 days, keeping the range two days long.
        end.add(Calendar.DAY_OF_MONTH, -60);
        shadowOf(activity).clickMenuItem(R.id.action_date_range);
        pick(dashboard, "DASHBOARD_START_PICKED", start);
        pick(dashboard, "DASHBOARD_END_PICKED", end);
        // The revenue chart keeps entries, all zero, while the four charts named below lose their
        // data entirely.
        TestBackend.waitUntil("empty range", () -> values(activity, R.id.revenue_chart).equals(floats(0, 0, 0)));
        TestBackend.waitUntil("empty charts", () -> ((Chart<?>) activity.findViewById(R.id.referrals_chart)).getData() == null);
        for (int id : new int[]{R.id.estimates_chart, R.id.employee_hours_chart, R.id.top_customers_chart})
            assertNull(((Chart<?>) activity.findViewById(id)).getData());
    }

    /** The network is down: a tap on the date header, with no answer to draw, draws nothing. */
    @Test
    public void headerTapWithoutAnAnswerDrawsNothing() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        // Set after the admin screen is built but before the dashboard opens, so the dashboard's
        // own requests fail.
        TestBackend.serverUnreachable();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        TestBackend.waitUntil("dashboard", () -> dashboard(activity) != null);
        // The view model is scoped to the dashboard fragment; a non-empty error marks the failed
        // load.
        SolletraViewModel model = new ViewModelProvider(dashboard(activity)).get(SolletraViewModel.class);
        TestBackend.waitUntil("failed load", () -> !TextUtils.isEmpty(model.getError().getValue()));

        // The device's background work, run here so that its failure shows.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Tapping the header starts work on the background executor, which `runAll` then runs.
        activity.findViewById(R.id.header_date).performClick();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The referrals chart still has no data after the failed work.
        assertNull(((Chart<?>) activity.findViewById(R.id.referrals_chart)).getData());
    }

    @Test
    public void marketingOffHidesTheRevenueAndMarketingCharts() throws Exception {
        Intent intent = TestBackend.logInThroughForm(TestBackend.ADMIN_EMAIL, TestBackend.ADMIN_PASSWORD);
        // Marketing is turned off before the activity is built, so the dashboard reads the new
        // setting.
        LoginAccess.getPreferencesManager(RuntimeEnvironment.getApplication()).setMarketing("false").apply();
        AdminActivity activity = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Waits on the invoices chart, one of the two charts that stay visible.
        TestBackend.waitUntil("charts", () -> ((Chart<?>) activity.findViewById(R.id.invoices_chart)).getData() != null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.estimates_chart).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invoices_chart).getVisibility());
        for (int id : new int[]{R.id.revenue_chart, R.id.label_revenue, R.id.revenue_type_chart, R.id.revenue_averages_chart,
                R.id.daily_revenue_chart, R.id.employee_hours_chart, R.id.top_customers_chart, R.id.referrals_chart,
                R.id.label_referrals, R.id.divider7})
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }
}
