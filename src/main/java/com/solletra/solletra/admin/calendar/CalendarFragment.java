/*
 * Shows an admin calendar: a date picker above a list of that day's appointments grouped under
 * team headers, with a selection mode for assigning, copying or deleting appointments. An
 * AppointmentViewModel scoped to the host activity holds the chosen date and the schedule JSON.
 * Each new JSON value is parsed off the main thread by ParseScheduleTask into row maps and team
 * lists, which then back a fresh CalendarAdapter and the team picker dialogs. Picking a date,
 * pulling to refresh, a successful server call or an editor returning RESULT_OK all call refresh
 * on the view model, and the result comes back through that same observer. The calls must come in
 * a fixed order: onCreateView stores root, onViewCreated wires views and the action bar, and
 * onActivityCreated gets the view model and connects observers.
 */
package com.solletra.solletra.admin.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solletra.solletra.AppointmentEditorActivity;
import com.solletra.solletra.AppointmentViewModel;
import com.solletra.solletra.SolletraActivity;
import com.solletra.solletra.R;
import com.solletra.solletra.SearchActivity;
import com.solletra.solletra.TeamHoursActivity;
import com.solletra.solletra.UtilFunc;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.admin.SolletraFragment;
import com.solletra.solletra.dialogs.BottomSheetDialogFragmentHelper;
import com.solletra.solletra.dialogs.TeamPickerDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarFragment extends SolletraFragment {

    private static final String TAG = CalendarFragment.class.getSimpleName();
    private ListView mScheduleList;
    private CalendarAdapter calendarAdapter;
    /**
     * Bottom action bar that is visible only in selection mode. Its items are read by position 0,
     * 1 and 2 in toggleSelectionMode and onAppointmentSelect, so the item order in its menu
     * matters.
     */
    BottomNavigationView appointmentActions;
    /**
     * eid and oid name the appointment that the copy action opens. They are set in
     * onAppointmentSelect and are not cleared when the selection is.
     */
    String eid;
    String oid;
    private AppointmentViewModel appointmentViewModel;
    private ConstraintLayout root;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last selection count reported by the adapter. It picks the singular or plural wording of the
     * delete dialog.
     */
    int selectedCount = 0;
    /**
     * Team picker entries built by the last successful parse. They are null until the first parse
     * completes.
     */
    private ArrayList<TeamPickerDialogFragment.Team> teams;
    /**
     * The parsed rows, header rows included. This is the same list the current adapter displays,
     * and it is also sent whole to the team hours screen.
     */
    private ArrayList<HashMap<String, String>> scheduleArray;
    /**
     * Raw team maps from the last parse, used to look up a team's name from its catid.
     */
    private ArrayList<HashMap<String, String>> teamsArray;
    /**
     * Starts true because the inflated layout shows the full calendar, which expandedLayout
     * records.
     */
    private boolean calendarExpanded = true;
    private final ConstraintSet expandedLayout = new ConstraintSet();
    private final ConstraintSet collapsedLayout = new ConstraintSet();
    /**
     * Only acts on a real change, so repeated calls with the same state neither re-animate nor
     * re-apply a layout. expandedLayout is the full calendar; collapsedLayout caps its height.
     */
    private void doCalendarConstraint(boolean state) {
        if (calendarExpanded != state) {
            calendarExpanded = state;
            // The transition must begin before applyTo so that the constraint change is animated
            // instead of jumping.
            TransitionManager.beginDelayedTransition(root);
            if (calendarExpanded) {
                expandedLayout.applyTo(root);
            } else {
                collapsedLayout.applyTo(root);
            }
            Log.d(TAG, "doCalendarConstraint: calendarExpanded = " + calendarExpanded);
        }
    }
    /**
     * This does nothing before onActivityCreated has set the view model. New data arrives
     * asynchronously through the getData observer, not as a return value.
     */
    public void refresh() {
        if (appointmentViewModel != null) {
            appointmentViewModel.refresh();
        }
    }
    /**
     * Flips the action bar's visibility and resets its items to the nothing-selected state. It
     * tells the host to show its own bottom navigation when the action bar is hidden, clears the
     * selection and flips the adapter's select mode. It returns the new select mode, or false if
     * no CalendarAdapter has been set yet, in which case the select mode is not touched.
     */
    public boolean toggleSelectionMode() {
        boolean isAppointmentActionBarShowing = appointmentActions.getVisibility() == View.VISIBLE;
        boolean show = !isAppointmentActionBarShowing;
        appointmentActions.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // Entering and leaving both start with an empty selection. So assign and delete stay
        // disabled and copy stays hidden until onAppointmentSelect reports a count.
        appointmentActions.getMenu().getItem(0).setEnabled(false);
        appointmentActions.getMenu().getItem(1).setVisible(false);
        appointmentActions.getMenu().getItem(2).setEnabled(false);
        // The main bottom navigation is shown while the appointment actions are hidden
        if (mOnActionContextChangeListener != null) {
            mOnActionContextChangeListener.setBottomNavVisible(isAppointmentActionBarShowing);
        }
        if (mScheduleList.getAdapter() instanceof CalendarAdapter) {
            CalendarAdapter adapter = (CalendarAdapter) mScheduleList.getAdapter();
            adapter.clearSelection();
            // isSelectMode is private to the nested adapter, but Java lets the enclosing class
            // read and write it directly.
            adapter.isSelectMode = ! adapter.isSelectMode;
            return adapter.isSelectMode;
        }
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // root is kept because every later lookup, and both ConstraintSet snapshots, work from it.
        root = (ConstraintLayout) inflater.inflate(R.layout.fragment_calendar, container, false);
        return root;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated: ");
        CalendarView calendarView = root.findViewById(R.id.calendarView);
        // CalendarView months are zero-based, as Calendar.set expects, so month 0 is January.
        // Calendar.getInstance keeps the current time of day, so the millis point at that clock
        // time on the picked day. Picking a date also collapses the calendar.
        calendarView.setOnDateChangeListener((v, yr, mo, day) -> {
            Calendar calendar = Calendar.getInstance();
            calendar.set(yr, mo, day);
            if (appointmentViewModel != null) {
                appointmentViewModel.setDate(calendar.getTimeInMillis());
                appointmentViewModel.refresh();
            }
            doCalendarConstraint(false);
        });
        mScheduleList = root.findViewById(R.id.m_listview);
        swipeRefreshLayout = root.findViewById(R.id.calendar_list_swipeRefresh_widget);
        // When the calendar is collapsed, a pull only re-expands it and stops the spinner without
        // reloading. When it is already expanded, the doCalendarConstraint call is a no-op and the
        // pull reloads; the loading observer later stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> {
                    if (!calendarExpanded) {
                        swipeRefreshLayout.setRefreshing(false);
                        doCalendarConstraint(true);
                    } else {
                        doCalendarConstraint(true);
                        if (appointmentViewModel != null) {
                            appointmentViewModel.refresh();
                        }
                    }
                }
        );
        // Both sets are cloned from the inflated layout before the collapsed one is narrowed, so
        // the expanded layout restores the original constraints exactly.
        expandedLayout.clone(root);
        collapsedLayout.clone(root);
        // 4 dp converted to pixels for this screen, for example 8 px at density 2.0. The collapsed
        // set caps the calendar at this height.
        int maxHeightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        collapsedLayout.constrainMaxHeight(R.id.calendarView, maxHeightPx);

        // Collapses the calendar once scrolling stops, but only when it is expanded and the list
        // is longer than what is on screen. For example, with 20 rows, 8 visible and the first
        // visible at index 3, it collapses; with index 0 it stays expanded. Because it runs only
        // while expanded, this listener can only collapse the calendar; expanding again comes from
        // the pull-to-refresh gesture.
        mScheduleList.setOnScrollListener(new AbsListView.OnScrollListener() {

            // onScrollStateChanged receives no positions, so the latest values from onScroll are
            // kept here.
            int firstVisibleItem;
            int visibleItemCount;
            int totalItemCount;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (calendarExpanded) {
                        //If you have 1 item in the list, then visibleItemCount = totalItemCount
                        if (visibleItemCount < totalItemCount) {
                            doCalendarConstraint(firstVisibleItem < 1);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstVisibleItem = firstVisibleItem;
                this.visibleItemCount = visibleItemCount;
                this.totalItemCount = totalItemCount;
            }
        });

        // Needs the inflated view, because the action bar is looked up from it.
        initializeAppointmentActionToolbar(view);
    }

    /**
     * Set in onAttach. It stays null when neither the parent fragment nor the host context
     * implements the interface, and then bottom-nav visibility changes are skipped.
     */
    private BottomSheetDialogFragmentHelper.OnActionContextChangeListener mOnActionContextChangeListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getParentFragment();
        // The parent fragment takes precedence; the host context is used only when the parent
        // fragment does not implement the interface.
        if (parentFragment instanceof BottomSheetDialogFragmentHelper.OnActionContextChangeListener) {
            mOnActionContextChangeListener = (BottomSheetDialogFragmentHelper.OnActionContextChangeListener) parentFragment;
        } else if (context instanceof BottomSheetDialogFragmentHelper.OnActionContextChangeListener) {
            // Fallback to attach to activity
            mOnActionContextChangeListener = (BottomSheetDialogFragmentHelper.OnActionContextChangeListener) context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated: ");
        // The host must be an AdminActivity, because the cast throws ClassCastException for any
        // other type. A null activity skips all setup, leaving the view model null.
        AdminActivity activity = (AdminActivity) getActivity();
        if (activity == null) {
            return;
        }

        // Scoping to the activity lets the date and data outlive this fragment's view and be
        // shared with anything else using the same activity scope.
        appointmentViewModel = new ViewModelProvider(activity).get(AppointmentViewModel.class);
        // getViewLifecycleOwner is valid here because onViewCreated has already run, and the
        // observers stop when the view is destroyed.
        connectObservers();

        setHasOptionsMenu(true);

        ActionBar ab = activity.getSupportActionBar();
        Drawable icon = activity.getDrawable(R.drawable.ic_dashboard);
        // Fixes the icon at 36 by 36 pixels before it is used as the up indicator.
        icon.setBounds(0,0,36,36);
        // The up button shows the dashboard icon, and a press arrives as android.R.id.home in
        // onOptionsItemSelected.
        ab.setHomeAsUpIndicator(icon);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // calendar_menu supplies the item ids handled in onOptionsItemSelected.
        inflater.inflate(R.menu.calendar_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.admin_menu_team_hours: {
                dialogSelectTeamHours();
                return true;
            }
            case android.R.id.home: {
                Navigation.findNavController(getActivity(), R.id.nav_host_fragment).navigate(R.id.navigation_dashboard);
                return true;
            }
            case R.id.calendar_action_add: {
                // The date goes to the editor as text in the default locale's date format, not as
                // millis.
                Intent intent = new Intent(getContext(), AppointmentEditorActivity.class);
                Date theDate = appointmentViewModel.getDate();
                intent.putExtra("CALENDAR_DATE", DateFormat.getDateInstance().format(theDate));
                startActivity(intent);
                return true;
            }
            case R.id.calendar_action_search: {
                startActivity(new Intent(getContext(), SearchActivity.class));
                return true;
            }
            case R.id.calendar_action_select: {
                toggleSelectionMode();
                return true;
            }
        }
        // Returning false lets other handlers process items this fragment does not own.
        return false;
    }

    /**
     * Lets the user pick a team, then opens TeamHoursActivity with the date, the team id and name,
     * and the full schedule. Request code 9001 is matched in onActivityResult, which refreshes the
     * list on RESULT_OK.
     */
    private void dialogSelectTeamHours() {
        TeamPickerDialogFragment teamPickerDialogFragment = TeamPickerDialogFragment.newInstance(teams,
                getString(R.string.team_hours_title), getString(R.string.team_hours_dialog_message));
        teamPickerDialogFragment.setOnCompleteListener(selectedTeamId -> {
            Intent intent = new Intent(getContext(), TeamHoursActivity.class);
            Date theDate = appointmentViewModel.getDate();
            intent.putExtra("CALENDAR_DATE", DateFormat.getDateInstance().format(theDate));
            intent.putExtra("f_team_id", selectedTeamId);

            String teamName;
            String tid;
            // Look up the name of the selected team
            teamName = "";
            // The first team whose catid equals the picked id supplies the name. With no match, an
            // empty name is sent.
            for (HashMap<String,String> item : teamsArray) {
                tid = item.get("catid");
                if (tid.equals(selectedTeamId)) {
                    teamName = item.get("name");
                    break;
                }
            }
            intent.putExtra("f_team_name", teamName);

            Bundle extras = new Bundle();
            // ArrayList and HashMap are both Serializable, so the whole row list, header rows
            // included, fits in a Bundle.
            extras.putSerializable("schedule", scheduleArray);
            intent.putExtra("f_schedule_array", extras);

            startActivityForResult(intent, 9001);
        }).show(getParentFragmentManager(), "TeamPicker");
    }

    private void connectObservers() {
        // Every new data value starts a new parse task. Each completed parse replaces the adapter,
        // and a new adapter starts with no selection and select mode off.
        appointmentViewModel.getData().observe(getViewLifecycleOwner(), jsonObject -> {
            // The callback runs from onPostExecute on the main thread, so it can touch views
            // directly.
            new ParseScheduleTask((error, scheduleArray, teamsArray, teams) -> {
                // On a parse error nothing is replaced, and the list keeps its previous adapter
                // and rows.
                if(error != null) {
                    error.printStackTrace();
                    return;
                }
                this.scheduleArray = scheduleArray;
                this.teamsArray = teamsArray;
                this.teams = teams;
                calendarAdapter = new CalendarAdapter(getContext(), this.scheduleArray);
                mScheduleList.setAdapter(calendarAdapter);

                //====================
                // CLICK CALLBACK
                //====================
                calendarAdapter.setOnAppointmentClickListener(new CalendarAdapter.OnAppointmentClickListener() {
                    // Opening reads eid and oid from the tapped row's map; the false argument
                    // opens the appointment for editing, not as a copy.
                    @Override
                    public void onAppointmentOpen(HashMap<String, String> appointmentData) {
                        // open appointment normally
                        String eid = appointmentData.get("eid");
                        String oid = appointmentData.get("oid");
                        openAppointment(eid, oid, false);
                    }

                    @Override
                    public void onAppointmentSelect(HashMap<String, String> appointmentData, int totalSelected) {
                        // Items are addressed by position. Items 0 and 2 are enabled whenever
                        // anything is selected, and item 1 is shown only when exactly one row is
                        // selected.
                        MenuItem action_save_menu_item = appointmentActions.getMenu().getItem(0);
                        MenuItem action_copy_menu_item = appointmentActions.getMenu().getItem(1);
                        MenuItem action_delete_menu_item = appointmentActions.getMenu().getItem(2);
                        action_save_menu_item.setEnabled(totalSelected > 0);
                        action_copy_menu_item.setVisible(totalSelected == 1);
                        action_delete_menu_item.setEnabled(totalSelected > 0);
                        selectedCount = totalSelected;
                        // eid and oid keep the last row still selected, else the row tapped. Copy
                        // reads them, and copy is offered only when exactly one row is selected.
                        HashMap<String, String> row = totalSelected > 0
                                ? calendarAdapter.selectedItems.get(totalSelected - 1) : appointmentData;
                        eid = row.get("eid");
                        oid = row.get("oid");
                    }
                });

            }).execute(jsonObject);
        });

        // Drives the pull-to-refresh spinner from the view model's loading flag; a null value is
        // ignored.
        appointmentViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading != null) {
                swipeRefreshLayout.setRefreshing(loading);
            }
        });

        // Requests the first load for the current date as soon as the observers are attached.
        appointmentViewModel.refresh();
    }

    private void initializeAppointmentActionToolbar(View view) {
        appointmentActions = view.findViewById(R.id.appointment_bottom_menu_view);
        // Now disable(make invisible) the copy function for appts
        appointmentActions.findViewById(R.id.appointment_copy).setVisibility(View.GONE);
        // Each case works on the current selection; copy works on the single row recorded in eid
        // and oid.
        appointmentActions.setOnNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            switch (id) {
                case R.id.appointment_copy: {
                    // Open the selected appointment in copy mode
                    toggleSelectionMode();
                    // toggleSelectionMode has already cleared the adapter's selection, but the eid
                    // and oid fields keep the row chosen before the toggle.
                    openAppointment(eid, oid, true);
                    return true;
                }
                case R.id.appointment_assign: {
                    // Assign the selected appointments to a team
                    dialogSelectTeam();
                    return true;
                }
                case R.id.appointment_delete: {
                    dialogDeleteSelected();
                    return true;
                }
            }

            return false;
        });
    }

    /**
     * Sends the assignment and then leaves selection mode. The order matters, because
     * assignSelectedAppointments reads adapter.selectedItems, which toggleSelectionMode clears.
     */
    private void dialogSelectTeam() {
        TeamPickerDialogFragment teamPickerDialogFragment = TeamPickerDialogFragment.newInstance(teams,
                getString(R.string.team_assignment_title), getString(R.string.appointment_assignment_message));
        teamPickerDialogFragment.setOnCompleteListener(selectedTeamId -> {
            assignSelectedAppointments(selectedTeamId);
            toggleSelectionMode();
        }).show(getParentFragmentManager(), "TeamPicker");
    }

    private void dialogDeleteSelected() {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(selectedCount == 1 ? "Delete Appointment" : "Delete Appointments")
                .setMessage(selectedCount == 1 ?
                        "You are about to delete the selected appointment.\n\nAre you sure?" :
                        "You are about to delete the selected appointments.\n\nAre you sure?")
                .setCancelable(true)
                .setPositiveButton("Delete", (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // deleteSelected must read the selection before toggleSelectionMode clears it.
                    deleteSelected();
                    toggleSelectionMode();
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel())
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the editor and the team hours screen trigger a reload only on RESULT_OK; a
        // cancelled result leaves the list as it is.
        if (requestCode == AppointmentEditorActivity.CALENDAR_EDIT_APPOINTMENT && resultCode == Activity.RESULT_OK) {
            // Refresh data
            refresh();
        } else if (requestCode == 9001 && resultCode == Activity.RESULT_OK) {
            // Refresh data
            refresh();
        }
    }


    /**
     * Sends the whole current schedule JSON as text, along with the row's ids, date and copy flag.
     * getData().getValue() is non-null here, because the rows that lead to this call are built
     * from that value.
     */
    final void openAppointment(String eid, String oid, boolean mode_copy) {
        Date theDate = appointmentViewModel.getDate();
        Intent intent = new Intent(getActivity(), AppointmentEditorActivity.class);
        intent.putExtra("JSON_SCHEDULE", appointmentViewModel.getData().getValue().toString());
        intent.putExtra("CALENDAR_EID", eid);
        intent.putExtra("CALENDAR_OID", oid);
        intent.putExtra("EXTRA_CALENDAR_DUPLICATE_MODE", mode_copy);
        intent.putExtra("CALENDAR_DATE", DateFormat.getDateInstance().format(theDate));
        startActivityForResult(intent, AppointmentEditorActivity.CALENDAR_EDIT_APPOINTMENT);
    }

    /**
     * Collects the oid of each selected row, in selection order, into a JSON array such as
     * ["12","15"]; the values are strings because rows store text. The selection is cleared before
     * the request goes out, and when nothing was selected no request is made. The list is reloaded
     * only after the server reports success.
     */
    public void assignSelectedAppointments(String categoryId) {
        if (mScheduleList.getAdapter() instanceof CalendarAdapter) {
            CalendarAdapter adapter = (CalendarAdapter) mScheduleList.getAdapter();
            JSONArray selectedIds = new JSONArray();
            for (HashMap<String, String> appointmentData : adapter.selectedItems) {
                selectedIds.put(appointmentData.get("oid"));
            }
            adapter.clearSelection();
            if (selectedIds.length() > 0) {
                doAppointmentAssignment(selectedIds, categoryId);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void deleteSelected() {
        if (mScheduleList.getAdapter() instanceof CalendarAdapter) {
            CalendarAdapter adapter = (CalendarAdapter) mScheduleList.getAdapter();
            JSONObject selectedIds = new JSONObject();
            for (HashMap<String, String> appointmentData : adapter.selectedItems) {
                try {
                    // Builds oid -> numeric eid, for example {"<oid>": 42}. A repeated oid keeps
                    // the last eid. Entries that fail with a JSON, null or number error are logged
                    // and skipped.
                    selectedIds.put(appointmentData.get("oid"), Integer.parseInt(appointmentData.get("eid")));
                } catch (JSONException | NullPointerException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            adapter.clearSelection();
            // No request is made when nothing was selected or when every entry was skipped.
            if (selectedIds.length() > 0) {
                doAppointmentDeletion(selectedIds);
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void doAppointmentDeletion(JSONObject selectedIds) {
        // Runs only when hosted by a SolletraActivity, which supplies the server and credentials
        // below.
        if (getActivity() instanceof SolletraActivity) {
            SolletraActivity activity = (SolletraActivity) getActivity();
            Date date = appointmentViewModel.getDate();
            // f_date uses the same default-locale date format that is passed to the editor.
            String s_date = DateFormat.getDateInstance().format(date);
            // Set-up the MULTIPART
            Ion.with(activity)
                    .load("POST", getServer() + "/ios.calendar.php")
                    .setLogging("DeleteAppt", Log.VERBOSE)
                    .setMultipartParameter("function", "php_ios_admin_calendar_delete")
                    .setMultipartParameter("load", "true")
                    .setMultipartParameter("uid", getUID())
                    .setMultipartParameter("u_email", getEmail())
                    .setMultipartParameter("password", getPassword())
                    .setMultipartParameter("f_date", s_date)
                    .setMultipartParameter("oid_array", selectedIds.toString())
            .asString().setCallback((e, result) -> {
                // Success needs a response that parses as JSON and has "error" set to false. A
                // null result, unparsable text or a missing "error" key all end in the catch with
                // the connection message.
                try {
                    if (result != null) {
                        JSONObject response = new JSONObject(result);
                        if (!response.getBoolean("error")) {
                            refresh();
                            return;
                        } else {
                            Toast.makeText(activity, "There was a problem assigning the appointments. Please try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        throw new JSONException("Error: No internet connection.");
                    }
                } catch (JSONException ex) {
                    Toast.makeText(activity,
                            "There was a problem assigning the appointments. Check your internet connection and please try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Same request and response handling as doAppointmentDeletion, but it sends the function name
     * for moving, the oid array and the chosen team id as t_id. On success the list is reloaded.
     */
    private void doAppointmentAssignment(JSONArray selectedIds, String categoryId) {
        if (getActivity() instanceof SolletraActivity) {
            Date date = appointmentViewModel.getDate();
            String s_date = DateFormat.getDateInstance().format(date);
            // Set-up the MULTIPART
            Ion.with(getActivity())
                    .load("POST", getServer() + "/ios.calendar.php")
                    .setLogging("MoveAppt", Log.VERBOSE)
                    .setMultipartParameter("function", "php_ios_admin_calendar_move")
                    .setMultipartParameter("load", "true")
                    .setMultipartParameter("uid", getUID())
                    .setMultipartParameter("u_email", getEmail())
                    .setMultipartParameter("password", getPassword())
                    .setMultipartParameter("f_date", s_date)
                    .setMultipartParameter("oid_array", selectedIds.toString())
                    .setMultipartParameter("t_id", categoryId)
            .asString().setCallback((e, result) -> {
                // A null result is turned into a JSONException, so it shares the catch branch with
                // parse failures.
                try {
                    if (result != null) {
                        JSONObject response = new JSONObject(result);
                        if (!response.getBoolean("error")) {
                            refresh();
                        } else {
                            Toast.makeText(getActivity(), "There was a problem assigning the appointments. Please try again.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        throw new JSONException("Error: No internet connection.");
                    }
                } catch (JSONException ex) {
                    Toast.makeText(getActivity(),
                            "There was a problem assigning the appointments. Check your internet connection and please try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * error is null after a successful parse. When it is set, the other arguments may be null or
     * only partly filled, because the schedule rows are stored before the teams are parsed.
     */
    interface OnCompleteListener {
        void callback(JSONException error, ArrayList<HashMap<String, String>> scheduleArray, ArrayList<HashMap<String, String>> teamsArray, ArrayList<TeamPickerDialogFragment.Team> teams);
    }


    /**
     * Parses the schedule JSON in the background.
     *
     */
    static class ParseScheduleTask extends AsyncTask<JSONObject, Integer, Boolean> {
        /**
         * The result fields are written in doInBackground and read in onPostExecute; AsyncTask
         * makes the background writes visible to the main thread.
         */
        private JSONException error;
        private OnCompleteListener onCompleteListener;
        private ArrayList<HashMap<String, String>> scheduleArray;
        private ArrayList<HashMap<String, String>> teamsArray;
        private ArrayList<TeamPickerDialogFragment.Team> teams;

        ParseScheduleTask(OnCompleteListener callback) {
            onCompleteListener = callback;
        }

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try {
                // Only the first parameter is parsed. A JSONException is stored, not thrown, so
                // that onPostExecute can pass it on.
                return c_parse_json(params[0]);
            } catch (JSONException e) {
                error = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean complete) {
            super.onPostExecute(complete);
            // The callback runs when parsing returned true or failed with an error, which it is
            // handed. On a null payload or a missing "data" key it is skipped, so the list keeps
            // its previous contents.
            if (onCompleteListener != null && (complete || error != null)) {
                onCompleteListener.callback(error, scheduleArray, teamsArray, teams);
            }
        }

        /**
         * Copies each object's keys into a map of strings. Non-string values pass through
         * toString, so a number 5 becomes "5" and a nested object becomes its JSON text. Each row
         * is then given a "type". For example, {"f_team_header":1,"name":"A"} becomes
         * {"f_team_header":"1","name":"A","type":"team_header"}.
         */
        private ArrayList<HashMap<String, String>> parseScheduleArray(JSONArray data) throws JSONException {
            ArrayList<HashMap<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject source = data.getJSONObject(i);
                HashMap<String, String> item = new HashMap<>();

                Iterator<String> iterator = source.keys();

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = source.get(key);
                    if (value instanceof String) {
                        item.put(key, value.toString());
                    } else {
                        //convert to json
                        item.put(key, value.toString());
                    }
                }

                // optInt also reads numeric strings such as "1". The header test comes first, so a
                // row flagged both as a team header and as empty is kept as a header. Any existing
                // "type" key is overwritten.
                if (source.optInt("f_team_header", 0) == 1) {
                    item.put("type", "team_header");
                } else if (source.optInt("f_no_jobs", 0) == 1 || source.optInt("f_empty_row", 0) == 1 ||
                        source.optInt("f_schedule_header", 0) == 1) {
                    // Placeholder and section rows are dropped, so they never reach the adapter.
                    continue;
                } else {
                    item.put("type", "appointment");
                }

                // Add the parse values to the data set.
                rows.add(item);
            }
            return rows;
        }

        /**
         * A null payload or one without "data" returns false with no error, so no callback runs. A
         * missing "teams" array throws, and so does any other JSONException raised while reading
         * an entry; the error fails the whole parse and reaches the callback.
         */
        private boolean c_parse_json(JSONObject json) throws JSONException {
            if (json == null) {
                return false;
            }
            if (!json.has("data")) {
                return false;
            }
            scheduleArray = parseScheduleArray(json.getJSONArray("data"));

            teamsArray = new ArrayList<>();
            JSONArray teams = json.getJSONArray("teams");
            for (int i = 0; i < teams.length(); i++) {
                JSONObject source = teams.getJSONObject(i);
                // Empty team objects are skipped, so they produce no map and no picker entry.
                if (source.length() > 0) {
                    HashMap<String, String> item = new HashMap<>();
                    Iterator<String> iterator = source.keys();
                    while(iterator.hasNext()) {
                        String key = iterator.next();
                        item.put(key, source.getString(key));
                    }
                    teamsArray.add(item);
                }
            }

            // Convert Teams Array to team dialog objects
            this.teams = new ArrayList<>();
            for (HashMap<String, String> team : teamsArray) {
                TeamPickerDialogFragment.Team t = new TeamPickerDialogFragment.Team();
                t.id = team.get("catid");
                t.name = team.get("name");
                t.bgcolor = team.get("bg_color");
                t.textcolor = team.get("text_color");
                this.teams.add(t);
            }


            return true;
        }
    }

    /**
     * Backs the schedule list with two row kinds, team headers and appointments, and tracks which
     * appointment rows are selected. Selection membership uses HashMap equality, so two rows with
     * identical contents count as one selection.
     */
    static class CalendarAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> dataSet;
        private static final int ITEM_VIEW_TYPE_TEAM_HEADER = 0;
        private static final int ITEM_VIEW_TYPE_APPOINTMENT = 1;
        private static final int ITEM_VIEW_TYPE_COUNT = 2;
        private Context mContext;
        private boolean isSelectMode;

        public interface OnAppointmentClickListener {
            void onAppointmentOpen(HashMap<String, String> appointmentData);
            void onAppointmentSelect(HashMap<String, String> appointmentData, int totalSelected);
        }
        private OnAppointmentClickListener mClickListener;
        void setOnAppointmentClickListener(OnAppointmentClickListener l) {
            mClickListener = l;
        }
        /**
         * Rows in the order they were selected. Deselecting and then reselecting a row moves it to
         * the end, which the fragment relies on when it takes the last entry.
         */
        private ArrayList<HashMap<String, String>> selectedItems;
        void clearSelection() {
            selectedItems.clear();
            notifyDataSetChanged();
        }
        CalendarAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            dataSet = data;
            selectedItems = new ArrayList<>();
            mContext = context;
        }

        /**
         * getItem and getItemId are not used for lookups; getView reads rows straight from
         * dataSet.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return dataSet.size();
        }

        /**
         * Any row whose type is not "team_header" is drawn as an appointment. The count of 2 lets
         * ListView recycle views only within one kind, so getView can trust the holder type stored
         * in the tag.
         */
        @Override
        public int getItemViewType(int position) {
            HashMap<String, String> data = dataSet.get(position);
            if ("team_header".equals(data.get("type"))) {
                return ITEM_VIEW_TYPE_TEAM_HEADER;
            }
            return ITEM_VIEW_TYPE_APPOINTMENT;
        }
        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
        /**
         * A row is enabled only when its "enabled" text is exactly "true", for example a JSON true
         * after toString. Taps on appointments are handled by listeners set on child views in
         * getView.
         */
        @Override
        public boolean isEnabled(int position) {
            HashMap<String, String> data = dataSet.get(position);
            return "true".equals(data.get("enabled"));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final HashMap<String, String> source = dataSet.get(position);
            final String eid = source.get("eid");
            // Views are inflated only when there is none to recycle, choosing the layout and
            // holder by row type.
            if (convertView == null) {
                //inflate the custom layout/view
                LayoutInflater inflater = LayoutInflater.from(mContext);
                int itemViewType = getItemViewType(position);
                convertView = itemViewType == ITEM_VIEW_TYPE_TEAM_HEADER
                        ? inflater.inflate(R.layout.team_header, parent, false)
                        : inflater.inflate(R.layout.appointment_calendar_item, parent, false);

                //initlizing the View Holder Object;
                if (itemViewType == ITEM_VIEW_TYPE_TEAM_HEADER) {
                    HeaderViewHolder headerHolder = new HeaderViewHolder();
                    headerHolder.root = convertView.findViewById(R.id.team_header_layout);
                    headerHolder.name = convertView.findViewById(R.id.team_header);
                    headerHolder.members = convertView.findViewById(R.id.team_members);
                    convertView.setTag(headerHolder);
                } else {
                    ApptViewHolder appointmentHolder = new ApptViewHolder();
                    appointmentHolder.name = convertView.findViewById(R.id.name);
                    appointmentHolder.subject = convertView.findViewById(R.id.subject);
                    appointmentHolder.address = convertView.findViewById(R.id.address_client);
                    appointmentHolder.start_time = convertView.findViewById(R.id.start_time);
                    appointmentHolder.end_time = convertView.findViewById(R.id.end_time);
                    appointmentHolder.eid = convertView.findViewById(R.id.eid);
                    appointmentHolder.oid = convertView.findViewById(R.id.oid);
                    appointmentHolder.hours = convertView.findViewById(R.id.hours);
                    appointmentHolder.appointment_info_layout = convertView.findViewById(R.id.appointment_info_layout);
                    appointmentHolder.btn_view_appointment = convertView.findViewById(R.id.btn_layout_view_appointment);
                    appointmentHolder.btn_appointment = convertView.findViewById(R.id.btn_view_appointment);
                    appointmentHolder.status = convertView.findViewById(R.id.status_text);
                    appointmentHolder.status_layout = convertView.findViewById(R.id.status_layout);
                    convertView.setTag(appointmentHolder);
                }
            }

            // Call on the correct holder
            Object holder = convertView.getTag();
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                // Color.parseColor needs a color string such as "#RRGGBB"; a missing or malformed
                // bg_color or text_color throws.
                headerHolder.root.setBackgroundColor( Color.parseColor(source.get("bg_color")) );
                headerHolder.name.setText( source.get("name") );
                headerHolder.name.setTextColor( Color.parseColor(source.get("text_color")) );
                headerHolder.members.setText(source.get("rawDataMembers"));
                headerHolder.members.setTextColor( Color.parseColor(source.get("text_color")));
            } else
            if (holder instanceof ApptViewHolder) {
                ApptViewHolder apptHolder = (ApptViewHolder) holder;

                apptHolder.name.setText(source.get("clientname"));
                apptHolder.subject.setText(source.get("subject"));
                apptHolder.start_time.setText(String.format("Time: %s", source.get("start_time")));
                apptHolder.end_time.setText(source.get("end_time"));
                apptHolder.hours.setText(source.get("hours"));
                apptHolder.address.setText(source.get("address"));
                apptHolder.eid.setText(source.get("eid"));
                apptHolder.oid.setText(source.get("oid"));
                // The f_hours text replaces the hours value set above, so an f_hours of "2.5"
                // shows as "Length: 2.5".
                apptHolder.hours.setText(String.format("Length: %s", source.get("f_hours")));

                // Check-in/out controls are hidden in this list
                convertView.findViewById(R.id.btn_check_in).setVisibility(View.GONE);

                // These views are looked up again on every bind, not when the row is inflated, and
                // they are always hidden in this list.
                apptHolder.f_checkin_time_container = convertView.findViewById(R.id.checkin_time_container);
                apptHolder.f_checkin_time = convertView.findViewById(R.id.checkin_time);
                apptHolder.f_checkin_time.setVisibility(View.GONE);
                apptHolder.f_checkin_time_container.setVisibility(View.GONE);
                apptHolder.f_checkout_time_container = convertView.findViewById(R.id.checkout_time_container);
                apptHolder.f_checkout_time = convertView.findViewById(R.id.checkout_time);
                apptHolder.f_checkout_time.setVisibility(View.GONE);
                apptHolder.f_checkout_time_container.setVisibility(View.GONE);

                // The view button and the layout around it share one listener, which opens the
                // bound row.
                View.OnClickListener listener = v -> {
                    if (mClickListener != null) {
                        mClickListener.onAppointmentOpen(source);
                    }
                };
                apptHolder.btn_view_appointment.setOnClickListener(listener);
                apptHolder.btn_appointment.setOnClickListener(listener);

                //status
                String status_text;
                // Reset to visible on every bind, because a recycled view may have hidden it for
                // an earlier row.
                apptHolder.status_layout.setVisibility(View.VISIBLE);
                // The four known status codes each show a coloured badge. Any other value,
                // including the fallback 0, sets the not-paid text but hides the badge.
                switch (UtilFunc.parseIntOpt(source.get("f_status"), 0)) {
                    case AppointmentEditorActivity.APPOINTMENT_STATUS_PAST_DUE: // past due
                        status_text = mContext.getString(R.string.past_due);
                        apptHolder.status.setBackground(mContext.getDrawable(R.drawable.rounded_button_red));
                        break;
                    case AppointmentEditorActivity.APPOINTMENT_STATUS_PAID: // paid
                        status_text = mContext.getString(R.string.paid);
                        apptHolder.status.setBackground(mContext.getDrawable(R.drawable.rounded_button_green));
                        break;
                    case AppointmentEditorActivity.APPOINTMENT_STATUS_CANCELLED: // Cancelled
                        status_text = mContext.getString(R.string.cancelled);
                        apptHolder.status.setBackground(mContext.getDrawable(R.drawable.rounded_button_orange));
                        break;
                    case AppointmentEditorActivity.APPOINTMENT_STATUS_COMPLETE: // Complete
                        status_text = mContext.getString(R.string.complete);
                        apptHolder.status.setBackground(mContext.getDrawable(R.drawable.rounded_button_blue));
                        break;
                    default: { // NON payment
                        status_text = mContext.getString(R.string.not_paid);
                        apptHolder.status_layout.setVisibility(View.GONE);
                    }
                }
                apptHolder.status.setText(status_text);


                // Highlight selected appointments
                apptHolder.appointment_info_layout.setBackgroundColor( selectedItems.contains(source)
                        ? mContext.getColor(R.color.colorSelected) : mContext.getColor(android.R.color.transparent) );
                // In select mode a tap adds or removes the row and reports the new count; outside
                // select mode the tap does nothing. Both paths need a click listener to be set.
                apptHolder.appointment_info_layout.setOnClickListener(v -> {
                    if (mClickListener != null) {
                        if (isSelectMode) {
                            if (selectedItems.contains(source)) {
                                selectedItems.remove(source);
                            } else {
                                selectedItems.add(source);
                            }
                            mClickListener.onAppointmentSelect(source, selectedItems.size());
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            return convertView;
        }

        /**
         * Caches the child lookups made when an appointment row is inflated.
         */
        static private class ApptViewHolder {
            TextView subject;
            TextView name;
            TextView address;
            TextView start_time;
            TextView end_time;
            TextView eid;
            TextView oid;
            TextView hours;
            ViewGroup appointment_info_layout;
            ViewGroup btn_view_appointment;
            Button btn_appointment;
            TextView status;
            ViewGroup status_layout;
            ViewGroup f_checkin_time_container;
            TextView f_checkin_time;
            ViewGroup f_checkout_time_container;
            TextView f_checkout_time;
        }

        /**
         * Caches the child lookups made when a team header row is inflated.
         */
        static private class HeaderViewHolder {
            ConstraintLayout root;
            TextView name;
            TextView members;
        }
    }

    /**
     * Fetches the first URL on a background thread, decodes it as a Bitmap and puts the bitmap
     * into the given ImageView. On any failure the bitmap is null, and setting it clears the
     * image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
