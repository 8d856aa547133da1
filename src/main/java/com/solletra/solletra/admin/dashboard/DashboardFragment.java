/*
 * Shows an admin dashboard of pie, line and bar charts for a date range that starts as the last
 * seven days up to now. refresh writes the range into the header and asks SolletraViewModel to
 * load it from the server. The view model's data LiveData then feeds onDataChange, which parses
 * the JSON and passes its "data" object to one update method per chart; each method rebuilds its
 * chart and recolors it with fixThemeFontOnChart. A menu item opens a start-date dialog, whose
 * onDateSet opens an end-date dialog, and only the end pick starts a new load. The from_date and
 * up_to_date fields are the state shared by the pickers and refresh.
 */
package com.solletra.solletra.admin.dashboard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.solletra.solletra.R;
import com.solletra.solletra.UtilFunc;
import com.solletra.solletra.admin.SolletraFragment;
import com.solletra.solletra.admin.SolletraViewModel;
import com.solletra.solletra.admin.EstimatesActivity;
import com.solletra.solletra.admin.InvoicesActivity;
import com.solletra.solletra.dialogs.SolletraDatePickerDialogFragment;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Admin dashboard showing charts for a date range, by default the last seven days. Data comes as
 * JSON through SolletraViewModel, and the range is picked with two date dialogs in sequence, start
 * and then end.
 */
public class DashboardFragment extends SolletraFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * The two pie charts are never toggled by marketing_level, so they are filled for every user.
     */
    private PieChart estimates_chart, invoices_chart;

    private LineChart revenue_chart, daily_revenue_chart;

    private HorizontalBarChart revenue_type_chart;

    /**
     * Vertical bar charts. employee_hours_chart is the only one with two data sets, which are
     * grouped side by side.
     */
    private BarChart revenue_averages_chart, employee_hours_chart, top_customers_chart, referrals_chart;

    /**
     * Shows the range text that refresh builds. Tapping it redraws the charts from the data
     * already loaded.
     */
    private TextView header_date;

    /**
     * Rebuilt by every refresh from from_date and up_to_date, using the default locale's date
     * format.
     */
    String date_range_title;

    private ProgressBar progressDashboard;

    /**
     * Text color applied to axes, values, descriptions and legends. It is resolved in
     * onActivityCreated and is 0 until then, or whenever getResourceColor finds no activity.
     */
    private int theme_text_color;

    /**
     * Tags given to the two picker dialogs. onDateSet compares the picker's tag with these to tell
     * the start step from the end step; a picker with any other tag is ignored.
     */
    private static final String DASHBOARD_START_PICKED = "DASHBOARD_START_PICKED";
    private static final String DASHBOARD_END_PICKED = "DASHBOARD_END_PICKED";

    /**
     * Range sent to the server. from_date is a day start at 00:00:00. up_to_date is "now" by
     * default and a day end at 23:59:59 after an end pick. Both are reset each time onCreateView
     * runs.
     */
    private Calendar from_date, up_to_date;

    /**
     * Holds the request parameters, the latest JSON answer and a loading flag, all exposed as
     * LiveData.
     */
    SolletraViewModel dashboardViewModel;

    /**
     * True only when getMarketing() returns "true" in any letter case. It decides whether the
     * seven revenue, staff and customer charts are shown.
     */
    Boolean marketing_level;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // ViewModelProvider(this) scopes the view model to the fragment, not to its view. The
        // loaded data therefore outlives a view rebuild, and a fresh observer gets the latest
        // value redrawn at once.
        dashboardViewModel =
                new ViewModelProvider(this).get(SolletraViewModel.class);

        // Observing with the view lifecycle owner removes both observers when the view is
        // destroyed. They cannot touch chart fields from a view that has been torn down.
        dashboardViewModel.getData().observe(getViewLifecycleOwner(),
                s -> onDataChange(s));

        dashboardViewModel.getLoading().observe(getViewLifecycleOwner(),
                loading -> showProgress(loading));

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =  inflater.inflate(R.layout.fragment_dashboard, container, false);

        header_date = view.findViewById(R.id.header_date);

        // Tapping the date header re-renders the charts from the data the view model already
        // holds, without sending a new request; before any answer there is nothing to render.
        header_date.setOnClickListener(v -> {
            if (dashboardViewModel.getData().getValue() != null)
                onDataChange(dashboardViewModel.getData().getValue());
        });

        view.findViewById(R.id.label_estimates).setOnClickListener(v -> estimates());

        view.findViewById(R.id.label_invoices).setOnClickListener(v -> invoices());

        estimates_chart = view.findViewById(R.id.estimates_chart);
        revenue_chart = view.findViewById(R.id.revenue_chart);
        invoices_chart = view.findViewById(R.id.invoices_chart);
        revenue_type_chart = view.findViewById(R.id.revenue_type_chart);
        revenue_averages_chart = view.findViewById(R.id.revenue_averages_chart);
        daily_revenue_chart = view.findViewById(R.id.daily_revenue_chart);
        employee_hours_chart = view.findViewById(R.id.employee_hours_chart);
        top_customers_chart = view.findViewById(R.id.top_customers_chart);
        referrals_chart = view.findViewById(R.id.referrals_chart);
        progressDashboard = view.findViewById(R.id.progressDashboard);

        // Default range is the last seven days. If it is now 14:30 on day D, from_date becomes day
        // D-7 at 00:00:00 and up_to_date stays at day D 14:30.
        up_to_date = Calendar.getInstance();
        from_date = Calendar.getInstance();
        from_date.set(up_to_date.get(Calendar.YEAR), up_to_date.get(Calendar.MONTH), up_to_date.get(Calendar.DAY_OF_MONTH), 0,0,0);
        from_date.add(Calendar.DAY_OF_MONTH, -7);

        // Boolean.parseBoolean gives false for null or any text other than "true". A missing value
        // therefore hides the marketing charts.
        marketing_level = Boolean.parseBoolean(getMarketing());

        TextView label_revenue = view.findViewById(R.id.label_revenue);
        TextView label_revenue_type = view.findViewById(R.id.label_revenue_type);
        TextView label_revenue_averages = view.findViewById(R.id.label_revenue_averages);
        TextView label_daily_revenue = view.findViewById(R.id.label_daily_revenue);
        TextView label_employee_hours = view.findViewById(R.id.label_employee_hours);
        TextView label_top_customers = view.findViewById(R.id.label_top_customers);
        TextView label_referrals = view.findViewById(R.id.label_referrals);
        View divider1 = view.findViewById(R.id.divider1);
        View divider2 = view.findViewById(R.id.divider2);
        View divider3 = view.findViewById(R.id.divider3);
        View divider4 = view.findViewById(R.id.divider4);
        View divider5 = view.findViewById(R.id.divider5);
        View divider6 = view.findViewById(R.id.divider6);
        View divider7 = view.findViewById(R.id.divider7);

        // Each chart, its label and the seven dividers are switched together, so no orphan
        // headings or separators remain when the charts are hidden.
        if (marketing_level) {
            revenue_chart.setVisibility(View.VISIBLE);
            revenue_type_chart.setVisibility(View.VISIBLE);
            revenue_averages_chart.setVisibility(View.VISIBLE);
            daily_revenue_chart.setVisibility(View.VISIBLE);
            employee_hours_chart.setVisibility(View.VISIBLE);
            top_customers_chart.setVisibility(View.VISIBLE);
            referrals_chart.setVisibility(View.VISIBLE);

            label_revenue.setVisibility(View.VISIBLE);
            label_revenue_type.setVisibility(View.VISIBLE);
            label_revenue_averages.setVisibility(View.VISIBLE);
            label_daily_revenue.setVisibility(View.VISIBLE);
            label_employee_hours.setVisibility(View.VISIBLE);
            label_top_customers.setVisibility(View.VISIBLE);
            label_referrals.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);
            divider4.setVisibility(View.VISIBLE);
            divider5.setVisibility(View.VISIBLE);
            divider6.setVisibility(View.VISIBLE);
            divider7.setVisibility(View.VISIBLE);
        } else {
            revenue_chart.setVisibility(View.GONE);
            revenue_type_chart.setVisibility(View.GONE);
            revenue_averages_chart.setVisibility(View.GONE);
            daily_revenue_chart.setVisibility(View.GONE);
            employee_hours_chart.setVisibility(View.GONE);
            top_customers_chart.setVisibility(View.GONE);
            referrals_chart.setVisibility(View.GONE);

            label_revenue.setVisibility(View.GONE);
            label_revenue_type.setVisibility(View.GONE);
            label_revenue_averages.setVisibility(View.GONE);
            label_daily_revenue.setVisibility(View.GONE);
            label_employee_hours.setVisibility(View.GONE);
            label_top_customers.setVisibility(View.GONE);
            label_referrals.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
            divider3.setVisibility(View.GONE);
            divider4.setVisibility(View.GONE);
            divider5.setVisibility(View.GONE);
            divider6.setVisibility(View.GONE);
            divider7.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * refresh runs on every resume, so the first load and every return to this screen request the
     * current range again. header_date and dashboardViewModel are already set, because
     * onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without setHasOptionsMenu(true) the fragment's onCreateOptionsMenu would never be
        // called, and the date-range action would not appear.
        setHasOptionsMenu(true);
        // The color is resolved here, where the activity is attached. It is set before onResume,
        // so charts drawn from the first answer already use it.
        theme_text_color = getResourceColor(R.color.colorLabelIcon);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dashboard_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Both handled cases return false, so the item still counts as unconsumed after this
        // fragment reacts. Home is left entirely to the host.
        switch (item.getItemId()) {
            case android.R.id.home:
                return false;
            case R.id.action_date_range:
                // The start date is capped at the current moment, so a range cannot begin in the
                // future. The dialog is shown through the child fragment manager, tagged with
                // DASHBOARD_START_PICKED.
                SolletraDatePickerDialogFragment.newInstance("Pick a start date")
                        .setMaxDate(Calendar.getInstance().getTimeInMillis())
                        .show(getChildFragmentManager(), DASHBOARD_START_PICKED);
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String provideTitle() {
        return "Dashboard";
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // month is zero-based, as both DatePicker and Calendar.set expect, so it is passed through
        // unchanged.
        if (DASHBOARD_START_PICKED.equals(view.getTag())) {
            // Start of the chosen day. For example, picking day S gives from_date = S 00:00:00.
            from_date.set(year, month, dayOfMonth, 0, 0, 0);

            // up_to_date is moved to S + 7 days only to serve as the end dialog's default. The
            // user can still choose any end date from S onward.
            up_to_date.set(year, month, dayOfMonth, 0, 0, 0);
            up_to_date.add(Calendar.DAY_OF_MONTH, 7);

            // The minimum date is from_date, so the end cannot come before the start. The second
            // dialog is tagged with DASHBOARD_END_PICKED so that its answer reaches the branch
            // below.
            SolletraDatePickerDialogFragment.newInstance("Pick an end date")
                    .setDefaultDate(up_to_date.getTimeInMillis())
                    .setMinDate(from_date.getTimeInMillis()).
                    show(getChildFragmentManager(), DASHBOARD_END_PICKED);
        } else
        if (DASHBOARD_END_PICKED.equals(view.getTag())) {
            // 23:59:59 makes the whole last day part of the range. Picking E as the end covers S
            // 00:00:00 through E 23:59:59.
            up_to_date.set(year, month, dayOfMonth, 23, 59, 59);
            // Only the end pick reloads. If the end dialog is dismissed, from_date and up_to_date
            // keep their new values, and the next refresh (for example from onResume) uses them.
            refresh();
        }
    }

    /**
     * Builds the header text and the request from the current range, then starts the load. The
     * answer comes back through the getData observer, and the loading flag through getLoading.
     */
    private void refresh() {
        // getDateInstance uses the default locale's medium style, so the header follows the
        // device's language settings.
        date_range_title = String.format("%s - %s", SimpleDateFormat.getDateInstance().format(from_date.getTime()),
                SimpleDateFormat.getDateInstance().format(up_to_date.getTime()));
        header_date.setText(date_range_title);
        // The two range ends travel together as one JSON string in the f_data parameter. If a put
        // fails, the stack trace is printed and the request is still sent with whatever was added.
        JSONObject data = new JSONObject();
        try {
            data.put("f_date", from_date.getTime());
            data.put("f_date_end", up_to_date.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each setter returns the view model, which allows the chain. The final refresh() sends
        // the request with the server, resource, credential and range parameters set above.
        dashboardViewModel
                .setServer(getServer())
                .setResource("ios.dashboard.php")
                .setParam("function", "php_ios_admin_dashboard_loader")
                .setParam("load", "true")
                .setParam("uid", getUID())
                .setParam("u_email", getEmail())
                .setParam("password", getPassword())
                .setParam("f_data", data.toString())
                .refresh();
    }

    /**
     * Called by the loading observer: the progress bar is visible while a request is running and
     * gone otherwise.
     */
    private void showProgress(Boolean isLoading) {
        progressDashboard.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }


    /**
     * Called by the data observer and by a tap on the header. The JSON string is parsed by
     * UtilFunc.JSONObjectBuilderTask, and the outcome goes either to the success callback or to
     * the fail callback.
     */
    private void onDataChange(String json) {
        new UtilFunc.JSONObjectBuilderTask()
                .success(root -> {
                    // getJSONObject throws if "data" is missing or is not an object. All chart
                    // updates read from this one object.
                    JSONObject data = root.getJSONObject("data");
                    // Each update reads its own keys. getDouble, getString and getJSONArray throw
                    // a JSONException when a key is missing or has the wrong type, while the
                    // opt... lookups in some methods switch their chart to a no-data text instead.
                    updateEstimatesChart(data);
                    updateRevenueChart(data);
                    updateInvoicesChart(data);
                    updateRevenueTypeChart(data);
                    updateRevenueAveragesChart(data);
                    updateDailyRevenueChart(data);
                    updateEmployeeHoursChart(data);
                    updateTopCustomersChart(data);
                    updateReferralsChart(data);
                    updateEstimatesChart(data);
                })
                .fail(e -> {
                    // A failure shows its message in a short toast and prints the stack trace, and
                    // the charts keep what they showed before.
                    Toast.makeText(getContext(), String.format("Encountered an error. %s", e.getMessage()), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                })
                .execute(json);
    }

    /**
     * Resolves a color resource ID to an ARGB value. It returns 0, which is fully transparent,
     * when the fragment has no activity, so callers never get an exception here.
     */
    private int getResourceColor(int color) {
        Activity activity = getActivity();

        if (activity == null)
            return 0;

        return activity.getColor(color);
    }

    /**
     * Applies theme_text_color to every text part of a chart. Each update method calls it after
     * setData, because the value text color is set on the data object the chart holds at that
     * moment.
     */
    private void fixThemeFontOnChart(Chart chart) {
        // BarLineChartBase covers the line charts and both bar chart kinds, HorizontalBarChart
        // included, so each of them gets its X axis and both Y axes recolored.
        if (chart instanceof BarLineChartBase) {
            XAxis chartXAxis = chart.getXAxis();
            if (chartXAxis != null)
                chartXAxis.setTextColor(theme_text_color);

            BarLineChartBase lineChart = (BarLineChartBase) chart;

            lineChart.getAxisLeft().setTextColor(theme_text_color);

            lineChart.getAxisRight().setTextColor(theme_text_color);
        }
        if (chart instanceof PieChart) {
            ((PieChart) chart).setEntryLabelColor(theme_text_color);
        }

        // getData() is null for a chart that was cleared or never filled. In that case there are
        // no values to color.
        if (chart.getData() != null)
            chart.getData().setValueTextColor(theme_text_color);

        Description chartDescription = chart.getDescription();
        if (chartDescription != null)
            chartDescription.setTextColor(theme_text_color);

        Legend chartLegend = chart.getLegend();
        if (chartLegend != null)
            chartLegend.setTextColor(theme_text_color);
    }

    /**
     * Builds a four-slice pie of estimate amounts, with a custom legend giving each slice's count
     * and dollar total. If "estimate_data" is absent, the chart shows a no-data text instead.
     */
    private void updateEstimatesChart(JSONObject data) throws JSONException {
        JSONObject estimate_data = data.optJSONObject("estimate_data");
        // optJSONObject gives null when the key is missing or is not an object. The early return
        // clears the chart, so data from an earlier load gives way to the no-data text.
        if (estimate_data == null) {
            estimates_chart.clear();
            estimates_chart.setNoDataText("No Estimates Data");
            estimates_chart.invalidate();
            return;
        }

        // Slice sizes come from each group's "total" field, and counts come from its "price"
        // field, read with getInt. All four sub-objects must be present, or getJSONObject throws.
        double[] amounts = new double[] {
                estimate_data.getJSONObject("e_accept").getDouble("total"),
                estimate_data.getJSONObject("e_open").getDouble("total"),
                estimate_data.getJSONObject("e_denied").getDouble("total"),
                estimate_data.getJSONObject("e_total").getDouble("total")
        };

        int[] estimates = new int[] {
                estimate_data.getJSONObject("e_accept").getInt("price"),
                estimate_data.getJSONObject("e_open").getInt("price"),
                estimate_data.getJSONObject("e_denied").getInt("price"),
                estimate_data.getJSONObject("e_total").getInt("price")
        };

        // labels, colors, amounts and estimates are parallel arrays of length four. Index i
        // describes the same group in all of them, and the legend loop below relies on this.
        String[] labels = new String[] {
                "Accept",
                "Open",
                "Denied",
                "Total"
        };
        // These are resource IDs, not colors. setColors(int[], Context) resolves them for the
        // slices, and getResourceColor resolves them for the legend.
        int[] colors = new int[] {
                R.color.invoice_chart_paid,
                R.color.invoice_chart_unpaid,
                R.color.invoice_chart_cancelled,
                R.color.colorPrimaryDark
        };

        // Entries carry no label, because entry labels are turned off below and the custom legend
        // names the slices.
        List<PieEntry> pies = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            pies.add(new PieEntry((float) amounts[i]));
        }

        // Because percent values are on, value is the slice's share of the sum of all four slices.
        // Example: accept 100, open 50, denied 50, total 200 add up to 400 and show as 25.0%,
        // 12.5%, 12.5% and 50.0%. Slices at 0.01% or less get no text, so empty slices don't pile
        // up labels.
        ValueFormatter labelFormatter = new ValueFormatter() {
            @Override
            public String getPieLabel(float value, PieEntry pieEntry) {
                if (value > 0.01f) {
                    return String.format(Locale.getDefault(), "%.1f%%", value);
                } else {
                    pieEntry.setLabel("");
                    return "";
                }
            }
        };

        estimates_chart.setTransparentCircleRadius(0.1f);

        PieDataSet pieDataSet = new PieDataSet(pies, "");

        pieDataSet.setColors(colors, getContext());
        pieDataSet.setValueTextSize(12f);
        pieDataSet.setValueFormatter(labelFormatter);
        PieData pieData = new PieData(pieDataSet);
        // clear() drops the previous data before the new data is set, so nothing from an earlier
        // range is left on the chart.
        estimates_chart.clear();
        estimates_chart.setUsePercentValues(true);
        estimates_chart.setData(pieData);
        estimates_chart.setHoleRadius(45f);
        estimates_chart.setDrawHoleEnabled(true);
        estimates_chart.setTransparentCircleRadius(50f);
        estimates_chart.setCenterTextRadiusPercent(0.1f);
        estimates_chart.setDrawSlicesUnderHole(true);
        estimates_chart.setDrawEntryLabels(false);

        Legend legend = estimates_chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setXEntrySpace(8f);
        List<LegendEntry> legendEntries = new ArrayList<>();

        // Legend text puts the count and label on one line and the amount on the next. For
        // example, 3, "Accept" and 1250.5 give "3 Accept" and "$1250.50", with the decimal mark
        // taken from the default locale. A NaN line width leaves the legend's default in place.
        for (int i = 0; i < 4; i++) {
            LegendEntry entry = new LegendEntry(String.format(Locale.getDefault(), "%d %s\n$%.2f", estimates[i], labels[i], amounts[i]),
                    Legend.LegendForm.SQUARE,
                    10f,
                    Float.NaN,
                    null,
                    getResourceColor(colors[i]));
            legendEntries.add(entry);
        }
        legend.setCustom(legendEntries);
        // The custom legend gets the theme color here; fixThemeFontOnChart sets the same color
        // again below.
        legend.setTextColor(theme_text_color);

        Description description = new Description();
        description.setEnabled(false);
        estimates_chart.setContentDescription("Accessibility Estimates Chart");
        estimates_chart.setDescription(description);
        // The no-data text only shows if the chart is later left without data.
        estimates_chart.setNoDataText("No Estimates Data Currently");
        fixThemeFontOnChart(estimates_chart);
        estimates_chart.invalidate();
    }

    /**
     * Plots collected, expected and cancelled amounts as three points at x = 0, 1 and 2, with a
     * filled curve. All three numbers and their "_format" strings must be present.
     */
    private void updateRevenueChart(JSONObject data) throws JSONException {
        double[] amounts = new double[] {
                data.getDouble("ap_gross_amount"),
                data.getDouble("ap_expected_amount"),
                data.getDouble("ap_cancelled_amount")
        };

        String[] labels = new String[] {
                "Collected",
                "Expected",
                "Cancelled"
        };

        List<Entry> rows = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            rows.add(new Entry(i, (float) amounts[i]));
        }

        LineDataSet lineDataSet = new LineDataSet(rows, "Revenue");

        lineDataSet.setColor(getResourceColor(R.color.solletra_blue));
        lineDataSet.setFillColor(getResourceColor(R.color.solletra_blue));
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setCubicIntensity(0.15f);
        lineDataSet.setDrawFilled(true);
        lineDataSet.setFillAlpha(255);

        LineData lineData = new LineData(lineDataSet);
        lineData.setDrawValues(false);

        revenue_chart.clear();
        revenue_chart.setData(lineData);

        // Turns an axis position into its label. A granularity of 1 keeps labels on whole numbers,
        // and (int) truncates the float position to the array index.
        ValueFormatter conversion = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return labels[(int) value];
            }
        };

        XAxis xAxis = revenue_chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1

        xAxis.setValueFormatter(conversion);

        YAxis leftAxis = revenue_chart.getAxisLeft();
        // Starting the axis at 0 keeps small amounts from looking large, because the axis would
        // otherwise start near the lowest value.
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = revenue_chart.getAxisRight();
        rightAxis.setEnabled(false);

        Description description = new Description();
        // The description shows the server's preformatted "_format" strings rather than the
        // plotted doubles, so its text can differ from how the points were rounded.
        description.setText(String.format("%s: $%s   %s: $%s   %s: $%s", labels[0], data.getString("ap_gross_amount_format"), labels[1], data.getString("ap_expected_amount_format"), labels[2], data.getString("ap_cancelled_amount_format")));
        description.setTextAlign(Paint.Align.CENTER);
        description.setTextSize(14f);
        // The text is centered on half the chart's current width, 40 px from the top. Before
        // layout getWidth() is 0, and the text is then anchored at x = 0.
        description.setPosition(revenue_chart.getWidth() / 2f, 40f);
        description.setEnabled(true);

        revenue_chart.setDescription(description);

        Legend legend = revenue_chart.getLegend();
        legend.setEnabled(false);

        // Animating the Y axis over 200 ms grows the new curve from the bottom each time data
        // arrives.
        revenue_chart.animateY(200);
        revenue_chart.setPinchZoom(false);

        revenue_chart.setContentDescription("For Accessibility. This is a chart of Revenue.");
        revenue_chart.setNoDataText("No Revenue Data Currently");

        fixThemeFontOnChart(revenue_chart);

        revenue_chart.invalidate();
    }

    /**
     * Three-slice pie of paid, unpaid and cancelled amounts. Unlike the estimates chart, entries
     * carry labels, so the default legend and the slice labels both name them.
     */
    private void updateInvoicesChart(JSONObject data) throws JSONException {
        double[] amounts = new double[] {
                data.getDouble("ap_paid"),
                data.getDouble("ap_not_paid"),
                data.getDouble("ap_cancelled")
        };

        String[] labels = new String[] {
                "Paid",
                "Unpaid",
                "Cancelled"
        };
        int[] colors = new int[] {
                R.color.invoice_chart_paid,
                R.color.invoice_chart_unpaid,
                R.color.invoice_chart_cancelled
        };

        List<PieEntry> pies = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            pies.add(new PieEntry((float) amounts[i], labels[i]));
        }

        // Same percentage rule as the estimates chart. A slice at 0.01% or less also has its entry
        // label blanked, so it shows neither a name nor a percentage.
        ValueFormatter labelFormatter = new ValueFormatter() {
            @Override
            public String getPieLabel(float value, PieEntry pieEntry) {
                if (value > 0.01f) {
                    return String.format(Locale.getDefault(), "%.1f%%", value);
                } else {
                    pieEntry.setLabel("");
                    return "";
                }
            }
        };

        invoices_chart.setTransparentCircleRadius(0.1f);

        PieDataSet pieDataSet = new PieDataSet(pies, "");

        pieDataSet.setColors(colors, getContext());
        pieDataSet.setValueTextSize(12f);
        pieDataSet.setValueFormatter(labelFormatter);
        PieData pieData = new PieData(pieDataSet);
        invoices_chart.clear();
        invoices_chart.setUsePercentValues(true);
        invoices_chart.setData(pieData);
        invoices_chart.setHoleRadius(45f);
        invoices_chart.setDrawHoleEnabled(true);
        invoices_chart.setTransparentCircleRadius(50f);
        invoices_chart.setCenterTextRadiusPercent(0.1f);
        invoices_chart.setDrawSlicesUnderHole(true);
        invoices_chart.setDrawEntryLabels(true);
        Legend legend = invoices_chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setXEntrySpace(8f);
        legend.setTextColor(theme_text_color);

        Description description = new Description();
        description.setEnabled(false);
        invoices_chart.setContentDescription("Accessibility Invoices Chart");
        invoices_chart.setDescription(description);
        invoices_chart.setNoDataText("No Invoices Data Currently");
        fixThemeFontOnChart(invoices_chart);
        invoices_chart.invalidate();
    }

    /**
     * Horizontal bars for cheque, cash and charged revenue at x = 0, 1 and 2. All three amounts
     * and their "_format" strings must be present.
     */
    private void updateRevenueTypeChart(JSONObject data) throws JSONException {
        double[] amounts = new double[] {
                data.getDouble("ap_cheque_amount"),
                data.getDouble("ap_cash_amount"),
                data.getDouble("ap_charged_amount")
        };

        String[] labels = new String[] {
                "Check",
                "Cash",
                "Charged"
        };
        int[] colors = new int[] {
                R.color.revenue_type_chart_check,
                R.color.revenue_type_chart_cash,
                R.color.revenue_type_chart_charged
        };

        List<BarEntry> rows = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            rows.add(new BarEntry(i, (float) amounts[i]));
        }

        BarDataSet barDataSet = new BarDataSet(rows, "Revenue Types");

        barDataSet.setColors(colors, getContext());
        barDataSet.setValueTextSize(12f);
        // Bar values are written as dollars with two decimals. With drawValueAboveBar(false) they
        // are drawn inside the bars.
        barDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "$%.2f", value);
            }
        });

        BarData barData = new BarData(barDataSet);

        revenue_type_chart.clear();
        revenue_type_chart.setData(barData);
        revenue_type_chart.setDrawValueAboveBar(false);

        ValueFormatter conversion = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return labels[(int) value];
            }
        };

        XAxis xAxis = revenue_type_chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1

        xAxis.setValueFormatter(conversion);

        YAxis leftAxis = revenue_type_chart.getAxisLeft();
        // Only the left value axis is disabled here; the right one keeps its default.
        leftAxis.setEnabled(false);

        revenue_type_chart.animateY(200);

        Legend legend = revenue_type_chart.getLegend();
        legend.setEnabled(false);

        Description description = new Description();
        description.setText(String.format("%s: $%s   %s: $%s   %s: $%s", labels[0], data.getString("ap_cheque_amount_format"),
                labels[1], data.getString("ap_cash_amount_format"),
                labels[2], data.getString("ap_charged_amount_format")));
        description.setTextAlign(Paint.Align.CENTER);
        description.setTextSize(14f);
        description.setPosition(revenue_chart.getWidth() / 2f, 40f);
        description.setEnabled(true);

        revenue_type_chart.setDescription(description);

        revenue_type_chart.setContentDescription("Accessiblity Revenue Type Chart");
        revenue_type_chart.setNoDataText("No Revenue Type Data Currently");
        fixThemeFontOnChart(revenue_type_chart);
        revenue_type_chart.invalidate();
    }

    /**
     * Two bars, average gross per customer and per day, with dollar values drawn inside the bars.
     * Both numbers and their "_format" strings are required.
     */
    private void updateRevenueAveragesChart(JSONObject data) throws JSONException {
        double[] amounts = new double[] {
                data.getDouble("ap_average_gross_per_customer"),
                data.getDouble("ap_average_gross_per_day")
        };

        String[] labels = new String[] {
                "Per Customer",
                "Per Day"
        };

        int[] colors = new int[] {
                R.color.revenue_avg_per_customer,
                R.color.revenue_avg_per_day
        };

        List<BarEntry> rows = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            rows.add(new BarEntry(i, (float) amounts[i]));
        }

        BarDataSet barDataSet = new BarDataSet(rows, "Revenue Averages");

        barDataSet.setColors(colors, getContext());
        barDataSet.setValueTextSize(12f);
        barDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "$%.2f", value);
            }
        });

        BarData barData = new BarData(barDataSet);

        revenue_averages_chart.clear();
        revenue_averages_chart.setData(barData);
        revenue_averages_chart.setDrawValueAboveBar(false);

        ValueFormatter conversion = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return labels[(int) value];
            }
        };

        XAxis xAxis = revenue_averages_chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1

        xAxis.setValueFormatter(conversion);

        YAxis rightAxis = revenue_averages_chart.getAxisRight();
        rightAxis.setEnabled(false);

        revenue_averages_chart.animateY(200);

        Legend legend = revenue_averages_chart.getLegend();
        legend.setEnabled(false);

        Description description = new Description();
        description.setText(String.format("%s: $%s   %s: $%s", labels[0], data.getString("ap_average_gross_per_customer_format"), labels[1], data.getString("ap_average_gross_per_day_format")));
        description.setTextAlign(Paint.Align.CENTER);
        description.setTextSize(14f);
        description.setPosition(revenue_averages_chart.getWidth() / 2f, 40f);
        description.setEnabled(true);

        revenue_averages_chart.setDescription(description);

        revenue_averages_chart.setContentDescription("Accessiblity Revenue Averages Chart");
        revenue_averages_chart.setNoDataText("No Revenue Averages Data Currently");
        fixThemeFontOnChart(revenue_averages_chart);
        revenue_averages_chart.invalidate();
    }

    /**
     * Line of gross revenue per day from the parallel arrays "days_gross" and "days_labels". Their
     * length sets how many points are drawn.
     */
    private void updateDailyRevenueChart(JSONObject data) throws JSONException {
        JSONArray jsonAmounts = data.getJSONArray("days_gross");
        JSONArray jsonLabels = data.getJSONArray("days_labels");

        // Both arrays are sized by days_gross. days_labels must have at least as many items, or
        // getString throws inside the loop.
        double[] amounts = new double[jsonAmounts.length()];
        String[] labels = new String[jsonAmounts.length()];

        for (int i = 0; i < jsonAmounts.length(); i++) {
            amounts[i] = jsonAmounts.getDouble(i);
            labels[i] = jsonLabels.getString(i);
        }

        List<Entry> rows = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            rows.add(new Entry(i, (float) amounts[i]));
        }

        LineDataSet lineDataSet = new LineDataSet(rows, "Daily Revenue");

        lineDataSet.setColor(getResourceColor(R.color.solletra_blue));
        lineDataSet.setDrawCircleHole(false);
        lineDataSet.setCircleHoleRadius(4f);
        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        lineDataSet.setCubicIntensity(0.15f);
        lineDataSet.setDrawFilled(false);

        LineData lineData = new LineData(lineDataSet);
        lineData.setDrawValues(false);
        // The old line data's values are cleared as well as the chart, so no earlier points remain
        // when the new data set is attached.
        if (daily_revenue_chart.getLineData() != null)
            daily_revenue_chart.getLineData().clearValues();

        daily_revenue_chart.clear();
        daily_revenue_chart.setData(lineData);

        ValueFormatter conversion = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The axis can ask for a position past the last point. Example: with 7 days the
                // labels run from 0 to 6, and a request at 7.0 gets "" instead of an index error.
                if (value < labels.length)
                    return labels[(int) value];
                else
                    return "";
            }
        };

        XAxis xAxis = daily_revenue_chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1

        xAxis.setValueFormatter(conversion);

        YAxis leftAxis = daily_revenue_chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = daily_revenue_chart.getAxisRight();
        rightAxis.setEnabled(false);

        // The description is built but disabled, so it is never shown. Its getString calls still
        // need the three "_format" keys, or a JSONException is thrown.
        Description description = new Description();
        description.setText(String.format("%s: $%s   %s: $%s   %s: $%s", "Collected", data.getString("ap_gross_amount_format"), "Expected", data.getString("ap_expected_amount_format"), "Cancelled", data.getString("ap_cancelled_amount_format")));
        description.setTextAlign(Paint.Align.CENTER);
        description.setTextSize(14f);
        description.setPosition(daily_revenue_chart.getWidth() / 2f, 40f);
        description.setEnabled(false);

        daily_revenue_chart.setDescription(description);

        Legend legend = daily_revenue_chart.getLegend();
        legend.setEnabled(false);

        daily_revenue_chart.animateY(200);
        daily_revenue_chart.setPinchZoom(false);

        daily_revenue_chart.setContentDescription("For Accessibility. This is a chart of Daily Revenue.");
        daily_revenue_chart.setNoDataText("No Daily Revenue Data Currently");
        fixThemeFontOnChart(daily_revenue_chart);
        daily_revenue_chart.invalidate();

    }

    /**
     * Grouped bars of scheduled and worked hours per employee. If "employee_hours_name_short" is
     * missing or not an array, the chart shows a no-data text.
     */
    private void updateEmployeeHoursChart(JSONObject data) throws JSONException {
        JSONArray jsonLabels = data.optJSONArray("employee_hours_name_short");

        if (jsonLabels == null) {
            employee_hours_chart.clear();
            employee_hours_chart.setNoDataText("No Employees Assigned on Schedule");
            employee_hours_chart.invalidate();
            return;
        }

        JSONArray jsonScheduled = data.getJSONArray("employee_hours_scheduled");
        JSONArray jsonWorked = data.getJSONArray("employee_hours_worked");

        // The loop runs over the names. The scheduled and worked arrays must each have at least
        // that many entries, and labels is sized by the worked array, so there cannot be more
        // names than worked entries.
        double[] scheduled = new double[jsonScheduled.length()];
        double[] worked = new double[jsonWorked.length()];
        String[] labels = new String[jsonWorked.length()];

        for (int i = 0; i < jsonLabels.length(); i++) {
            scheduled[i] = jsonScheduled.getDouble(i);
            worked[i] = jsonWorked.getDouble(i);
            labels[i] = jsonLabels.getString(i);
        }

        List<BarEntry> scheduledRows = new ArrayList<>();

        for (int i = 0; i < scheduled.length; i++) {
            scheduledRows.add(new BarEntry(i, (float) scheduled[i]));
        }

        BarDataSet scheduledDataSet = new BarDataSet(scheduledRows, "Hours Scheduled");

        scheduledDataSet.setColor(getResourceColor(R.color.employee_hours_scheduled));
        // Hours are shown with two decimals and no currency sign.
        scheduledDataSet.setValueTextSize(12f);
        scheduledDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "%.2f", value);
            }
        });

        List<BarEntry> workedRows = new ArrayList<>();

        for (int i = 0; i < worked.length; i++) {
            workedRows.add(new BarEntry(i, (float) worked[i]));
        }

        BarDataSet workedDataSet = new BarDataSet(workedRows, "Hours Worked");

        workedDataSet.setColor(getResourceColor(R.color.employee_hours_worked));
        workedDataSet.setValueTextSize(12f);
        workedDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "%.2f", value);
            }
        });

        // Both data sets use the same x indexes 0..n-1, one pair per employee, and the legend
        // tells scheduled from worked. Grouping puts each pair side by side within its index's
        // slot (two bars of 0.4 and a space of 0.2 fill the slot from i - 0.5 to i + 0.5).
        BarData barData = new BarData(scheduledDataSet);
        barData.addDataSet(workedDataSet);
        barData.setBarWidth(0.4f);

        employee_hours_chart.clear();
        employee_hours_chart.setData(barData);
        // groupBars moves the entries of the data already set, so it must follow setData. After
        // it, scheduled bars sit just left of each whole-number x position and worked bars just
        // right.
        employee_hours_chart.groupBars(-0.5f, 0.2f, 0f);
        employee_hours_chart.setDrawValueAboveBar(true);

        ValueFormatter conversion = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                // The axis labels are asked for at whole-number positions, one per employee index.
                return labels[(int) value];
            }
        };

        XAxis xAxis = employee_hours_chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1

        xAxis.setValueFormatter(conversion);

        YAxis leftAxis = employee_hours_chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = employee_hours_chart.getAxisRight();
        rightAxis.setEnabled(false);

        employee_hours_chart.animateY(200);

        Legend legend = employee_hours_chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setEnabled(true);

        Description description = new Description();
        description.setEnabled(false);

        employee_hours_chart.setDescription(description);

        employee_hours_chart.setContentDescription("Accessiblity Employee Hours Chart");
        employee_hours_chart.setNoDataText("No Employee Hours Data Currently");
        fixThemeFontOnChart(employee_hours_chart);
        employee_hours_chart.invalidate();
    }

    /**
     * Bars of revenue per top customer. If "ap_top_clients_short" is missing, the chart shows a
     * no-data text.
     */
    private void updateTopCustomersChart(JSONObject data) throws JSONException {
        JSONArray jsonLabels = data.optJSONArray("ap_top_clients_short");

        if (jsonLabels == null) {
            top_customers_chart.clear();
            top_customers_chart.setNoDataText("No Top Customer");
            top_customers_chart.invalidate();
            return;
        }

        JSONArray jsonAmounts = data.getJSONArray("ap_top_clients_total");

        // The loop runs over the amounts, so the names array must be at least as long as
        // "ap_top_clients_total", or getString throws.
        double[] amounts = new double[jsonAmounts.length()];
        String[] labels = new String[jsonLabels.length()];

        for (int i = 0; i < jsonAmounts.length(); i++) {
            amounts[i] = jsonAmounts.getDouble(i);
            labels[i] = jsonLabels.getString(i);
        }

        List<BarEntry> rows = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            rows.add(new BarEntry(i, (float) amounts[i]));
        }

        BarDataSet barDataSet = new BarDataSet(rows, "Total Revenue");

        barDataSet.setColor(getResourceColor(R.color.solletra_blue));
        barDataSet.setValueTextSize(12f);
        barDataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "%.2f", value);
            }
        });

        BarData barData = new BarData(barDataSet);

        top_customers_chart.clear();
        top_customers_chart.setData(barData);
        top_customers_chart.setDrawValueAboveBar(true);

        ValueFormatter conversion = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return labels[(int) value];
            }
        };

        XAxis xAxis = top_customers_chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1

        xAxis.setValueFormatter(conversion);

        YAxis leftAxis = top_customers_chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = top_customers_chart.getAxisRight();
        rightAxis.setEnabled(false);

        top_customers_chart.animateY(200);

        Legend legend = top_customers_chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setEnabled(true);

        Description description = new Description();
        description.setEnabled(false);

        top_customers_chart.setDescription(description);

        top_customers_chart.setContentDescription("Accessiblity Top Customers Chart");
        top_customers_chart.setNoDataText("No Top Customers Data Currently");
        fixThemeFontOnChart(top_customers_chart);
        top_customers_chart.invalidate();
    }

    /**
     * Bars of referral counts per source name, using the library's default value format. If
     * "referral_name" is missing, the chart shows a no-data text.
     */
    private void updateReferralsChart(JSONObject data) throws JSONException {
        JSONArray jsonLabels = data.optJSONArray("referral_name");

        if (jsonLabels == null) {
            referrals_chart.clear();
            referrals_chart.setNoDataText("No Referrals");
            referrals_chart.invalidate();
            return;
        }

        JSONArray jsonAmounts = data.getJSONArray("referral_numbers");

        double[] amounts = new double[jsonAmounts.length()];
        // As with top customers, the loop runs over the numbers, so "referral_name" must have at
        // least as many entries as "referral_numbers".
        String[] labels = new String[jsonLabels.length()];

        for (int i = 0; i < jsonAmounts.length(); i++) {
            amounts[i] = jsonAmounts.getDouble(i);
            labels[i] = jsonLabels.getString(i);
        }

        List<BarEntry> rows = new ArrayList<>();

        for (int i = 0; i < amounts.length; i++) {
            rows.add(new BarEntry(i, (float) amounts[i]));
        }

        BarDataSet barDataSet = new BarDataSet(rows, "Total Referrals");

        barDataSet.setColor(getResourceColor(R.color.solletra_blue));

        BarData barData = new BarData(barDataSet);

        referrals_chart.clear();
        referrals_chart.setData(barData);
        referrals_chart.setDrawValueAboveBar(true);

        ValueFormatter conversion = new ValueFormatter() {
            @Override
            public String getAxisLabel(float value, AxisBase axis) {
                return labels[(int) value];
            }
        };

        XAxis xAxis = referrals_chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setGranularity(1f); // minimum axis-step (interval) is 1

        xAxis.setValueFormatter(conversion);

        YAxis leftAxis = referrals_chart.getAxisLeft();
        leftAxis.setAxisMinimum(0f);

        YAxis rightAxis = referrals_chart.getAxisRight();
        rightAxis.setEnabled(false);

        referrals_chart.animateY(200);

        Legend legend = referrals_chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setEnabled(true);

        Description description = new Description();
        description.setEnabled(false);

        referrals_chart.setDescription(description);

        referrals_chart.setContentDescription("Accessiblity Referrals Chart");
        referrals_chart.setNoDataText("No Referrals Data Currently");
        fixThemeFontOnChart(referrals_chart);
        referrals_chart.invalidate();
    }

    /**
     * Opens the invoices list when the invoices heading is tapped. The estimates heading opens the
     * estimates list the same way below.
     */
    private void invoices() {
        startActivity(new Intent(getContext(), InvoicesActivity.class));
    }

    private void estimates() {
        startActivity(new Intent(getContext(), EstimatesActivity.class));
    }
}
