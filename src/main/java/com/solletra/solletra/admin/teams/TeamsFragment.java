/*
 * Shows the admin's team members in a list whose rows can be selected and then moved to a team or
 * sent a text notification. Team data arrives as one JSON string through the activity-scoped
 * SolletraViewModel, and its observer fills three shared lists: members, teams and notify targets.
 * The adapter and the team picker both read these lists. Two buttons swap the list between
 * assignment mode and notify mode by installing a new TeamsAdapter, and each mode shows its own
 * bottom action bar. Assignment and notification changes are posted to the server with Ion, and a
 * successful reply asks the view model to refresh.
 */
package com.solletra.solletra.admin.teams;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.solletra.solletra.AppointmentViewModel;
import com.solletra.solletra.R;
import com.solletra.solletra.UtilFunc;
import com.solletra.solletra.admin.AdminActivity;
import com.solletra.solletra.admin.SolletraFragment;
import com.solletra.solletra.admin.SolletraViewModel;
import com.solletra.solletra.dialogs.BottomSheetDialogFragmentHelper;
import com.solletra.solletra.dialogs.TeamPickerDialogFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getServer, getUID, getEmail and getPassword, used by every request here, come from
 * SolletraFragment.
 */
public class TeamsFragment extends SolletraFragment {

    public static final String TAG = TeamsFragment.class.getSimpleName();

    private RecyclerView mMemberRecycleViewer;
    private ProgressBar mProgress;
    /**
     * Set in onAttach. If neither the parent fragment nor the host implements the interface it
     * stays null, and bottom navigation visibility is then never changed.
     */
    private BottomSheetDialogFragmentHelper.OnActionContextChangeListener mOnActionContextChangeListener;
    private BottomNavigationView teamActions;
    private BottomNavigationView teamNotifyActions;
    private Group team_group;
    /**
     * System short animation duration in milliseconds, read once in onViewCreated and used by
     * showProgress.
     */
    private int shortAnimTime;
    private AppointmentViewModel appointmentViewModel;
    private SolletraViewModel teamsViewModel;
    /**
     * Replaced rather than updated whenever the list mode switches, so each switch starts with an
     * empty selection.
     */
    private TeamsAdapter mMemberAdapter;
    /**
     * Member rows for assignment mode, filled from the response's "data" array. The same list
     * object is handed to each adapter, so in-place changes appear on the next notify.
     */
    private ArrayList<HashMap<String, String>> mTeamsMembers = null;
    /**
     * Raw team rows from "team_list_data". assignSelectedTeamMembers looks up names and colours
     * here by "catid".
     */
    private ArrayList<HashMap<String, String>> teamCollection;
    /**
     * Rows from "team_message_data", shown when the list is in notify mode.
     */
    private ArrayList<HashMap<String, String>> mTeamsNotify = null;
    /**
     * Picker entries rebuilt from teamCollection on each successful data update and passed to
     * TeamPickerDialogFragment.
     */
    private ArrayList<TeamPickerDialogFragment.Team> teams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgress = view.findViewById(R.id.data_progress);
        mMemberRecycleViewer = view.findViewById(R.id.team_list);
        team_group = view.findViewById(R.id.team_group);
        // The lists are created before the adapter so that it holds the same instances the data
        // observer later fills.
        mTeamsMembers = new ArrayList<>();
        teamCollection = new ArrayList<>();
        mTeamsNotify = new ArrayList<>();

        mMemberAdapter = new TeamsAdapter(mTeamsMembers);
        mMemberRecycleViewer.setAdapter(mMemberAdapter);
        teamActions = view.findViewById(R.id.teams_bottom_menu_view);
        teamNotifyActions = view.findViewById(R.id.teams_notify_bottom_menu_view);
        Button team_assignments = view.findViewById(R.id.team_assignments);
        Button team_notifications = view.findViewById(R.id.team_notifications);
        // Switching modes hides the other action bar with INVISIBLE, which keeps its space. It
        // also builds a fresh adapter over the chosen list, which drops any selection, so the
        // listener then sees an empty selection.
        team_assignments.setOnClickListener((v) -> {
            teamActions.setVisibility(View.VISIBLE);
            teamNotifyActions.setVisibility(View.INVISIBLE);
            mMemberAdapter = new TeamsAdapter(mTeamsMembers);
            mMemberRecycleViewer.setAdapter(mMemberAdapter);
            notifyActionContextChanged();
        });
        team_notifications.setOnClickListener((v) -> {
            teamActions.setVisibility(View.INVISIBLE);
            teamNotifyActions.setVisibility(View.VISIBLE);
            mMemberAdapter = new TeamsAdapter(mTeamsNotify);
            mMemberRecycleViewer.setAdapter(mMemberAdapter);
            notifyActionContextChanged();
        });
        initializeTeamActionToolbars(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so a hosting fragment that implements the listener
        // takes precedence over an activity that also does.
        Fragment parent = getParentFragment();
        if (parent instanceof BottomSheetDialogFragmentHelper.OnActionContextChangeListener) {
            mOnActionContextChangeListener = (BottomSheetDialogFragmentHelper.OnActionContextChangeListener)parent;
        }
        else if (context instanceof BottomSheetDialogFragmentHelper.OnActionContextChangeListener) {
            mOnActionContextChangeListener = (BottomSheetDialogFragmentHelper.OnActionContextChangeListener)context;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast expects an AdminActivity. View models are scoped to that activity, so its other
        // fragments share the same instances.
        AdminActivity activity = (AdminActivity)this.getActivity();
        if (activity == null) return;

        // AppointmentViewModel supplies the date sent with every request, and its loading flag
        // also drives the spinner.
        appointmentViewModel = new ViewModelProvider(activity).get(AppointmentViewModel.class);
        appointmentViewModel.getLoading().observe(getViewLifecycleOwner(), this::showProgress);

        teamsViewModel = new ViewModelProvider(activity).get(SolletraViewModel.class);
        // Each response string is parsed in order: "data" is required, while "team_list_data" and
        // "team_message_data" may be JSON null. A JSONException stops parsing at that point and
        // leaves the later lists and teams as they were, but the adapter is still notified.
        teamsViewModel.getData().observe(getViewLifecycleOwner(), response -> {
            //Update teams information on UI
            JSONObject data_obj;
            JSONArray data_array;
            try {
                data_obj = new JSONObject(response);
                data_array = data_obj.getJSONArray("data");
                UtilFunc.mapSimpleJSONArray(data_array,mTeamsMembers);
                data_array = !data_obj.isNull("team_list_data")?data_obj.getJSONArray("team_list_data"):null;
                UtilFunc.mapSimpleJSONArray(data_array,teamCollection);
                data_array = !data_obj.isNull("team_message_data")?data_obj.getJSONArray("team_message_data"):null;
                UtilFunc.mapSimpleJSONArray(data_array,mTeamsNotify);
                // Picker entries copy the id, name and both colour strings of each team row. The
                // keys here are "bg_color" and "text_color", unlike the "bg_colour" and
                // "text_colour" keys stored on member rows.
                teams = new ArrayList<>();
                for (HashMap<String, String> team : teamCollection) {
                    TeamPickerDialogFragment.Team t = new TeamPickerDialogFragment.Team();
                    t.id = team.get("catid");
                    t.name = team.get("name");
                    t.bgcolor = team.get("bg_color");
                    t.textcolor = team.get("text_color");
                    teams.add(t);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Notifies whichever adapter is current, so only the visible mode's rows rebind.
            mMemberAdapter.notifyDataSetChanged();
        });

        // A null loading value is treated as not loading.
        teamsViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> showProgress(loading == null ? false : loading));
        // Runs after appointmentViewModel is assigned, because fetchTeamData reads its date.
        fetchTeamData(teamsViewModel);
        notifyActionContextChanged();
        setHasOptionsMenu(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Params are cleared first so that values from an earlier request on the shared model are not
     * carried into this one. The chained setters describe a request to ios.team.php that refresh()
     * then runs, and the date is sent in its Date.toString() form.
     */
    private void fetchTeamData(SolletraViewModel model) {
        //Initiate team loading processes and fetch updated data from server
        model.clearParams();
        Date date = appointmentViewModel.getDate();
        model.setServer(getServer()).setResource("ios.team.php")
                .setParam("function", "php_ios_admin_team_loader")
                .setParam("load", "true")
                .setParam("uid", getUID())
                .setParam("u_email", getEmail())
                .setParam("password", getPassword())
                .setParam("f_date", date.toString());
        model.refresh();
    }

    /**
     * Bottom navigation shows only when nothing is selected: 0 selected gives
     * setBottomNavVisible(true), and 1 or more gives false.
     */
    private void notifyActionContextChanged() {
        if (mOnActionContextChangeListener != null)
            mOnActionContextChangeListener.setBottomNavVisible(mMemberAdapter.selectedTeamMembers.size() < 1);
    }

    private void initializeTeamActionToolbars(View view) {

        // Remove asks for confirmation and then assigns team "0". Assign opens the team picker and
        // passes the chosen id to assignSelectedTeamMembers. Cancel clears the selection.
        // Returning false for any other id reports the item as unhandled.
        teamActions.setOnNavigationItemSelectedListener(menuItem -> {
            boolean handled = true;
            switch (menuItem.getItemId()) {
                case R.id.team_remove:
                    removeSelectedTeamMembers();
                    break;
                case R.id.team_assign:
                    TeamPickerDialogFragment.newInstance(teams, getString(R.string.team_assignment_title), getString(R.string.team_assignment_message))
                            .setOnCompleteListener((team_id) -> assignSelectedTeamMembers(team_id)
                                ).show(getParentFragmentManager(), "TeamPicker");
                    break;
                case R.id.team_cancel:
                    mMemberAdapter.deselectAll();
                    break;
                default:
                    handled = false;
            }
            return handled;
        });

        // Notify prompts for a message, and the other two items select or clear every row in the
        // current adapter's list.
        teamNotifyActions.setOnNavigationItemSelectedListener(menuItem -> {

            boolean handled = true;
            switch (menuItem.getItemId()) {
                case R.id.team_notify:
                    notifySelectedTeamMembers();
                    break;
                case R.id.team_selectall:
                    mMemberAdapter.selectAll();
                    break;
                case R.id.team_deselect:
                    mMemberAdapter.deselectAll();
                    break;
                default:
                    handled = false;
            }
            return handled;
        });
    }

    /**
     * Removal is handled as assignment to team id "0", which assignSelectedTeamMembers sends with
     * the no-team server function.
     */
    private void removeSelectedTeamMembers() {

        final String title = "Team assignment";
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(title);
        builder.setMessage("You are about to assign the selected users to no team.\n\nAre you sure?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                android.R.string.ok,
                (DialogInterface dialog, int i) -> {
                    dialog.dismiss();
                    assignSelectedTeamMembers("0");
                });
        builder.setNegativeButton(
                android.R.string.cancel,
                (dialog, i) -> dialog.cancel());

        builder.show();
    }

    /**
     * Updates the selected rows locally before the server replies, then posts their member ids.
     * For example, a team "3" with a matching catid has its name and colours copied into each
     * selected row. Team "0", or an id missing from teamCollection, leaves empty strings, which
     * setTextAndColor shows as "No team".
     */
    private void assignSelectedTeamMembers(String team_id) {
        JSONArray uid_array = new JSONArray();

        HashMap<String, String> selected_team = null;
        // The loop does not stop at a match, so if catids repeat, the last matching row is used.
        for (HashMap<String, String> team : teamCollection) {
            if (team_id.equals(team.get("catid"))) {
                selected_team = team;
            }
        }

        // Each selected row is the same map shown in the list, so these puts change the displayed
        // data directly.
        for (HashMap<String, String> user : mMemberAdapter.selectedTeamMembers) {
            uid_array.put(user.get("memberid"));
            user.put("teamid",team_id);
            if (selected_team != null) {
                user.put("teamname",selected_team.get("name"));
                user.put("bg_colour",selected_team.get("bg_color"));
                user.put("text_colour",selected_team.get("text_color"));
            }
            else {
                user.put("teamname","");
                user.put("bg_colour","");
                user.put("text_colour","");
            }
        }
        // Clearing also rebinds every row, so the new team colours appear at once. It must come
        // after the loop, which reads the selection.
        mMemberAdapter.deselectAll();

        String f_date = appointmentViewModel.getDate().toString();
        String uid_array_string = uid_array.toString();

        // For example, "0" picks the no-team function, and any other id such as "7" picks the
        // normal assign function.
        String function = "0".equals(team_id)? "php_ios_admin_no_team_assign" : "php_ios_admin_team_assign";
        // Credentials, date and team id are sent as multipart fields, and uid_array is a JSON
        // array string such as ["12","15"].
        Ion.with(this).load("POST", getServer() + "/ios.team.php")
                .setMultipartParameter("function", function)                                 //Gives the method to execute in the server
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("f_date", f_date)
                .setMultipartParameter("t_id", team_id)
                .setMultipartParameter("uid_array", uid_array_string)
                .asString()
                .setCallback((Exception e, String result) -> {
                    // A null result (for example a failed request) shows the connection message
                    // and does not refresh.
                    if (result != null) {
                        try {
                            JSONObject data_obj = new JSONObject(result);
                            // getBoolean throws if "error" is missing, which leads to the catch
                            // and its connection message.
                            boolean error = data_obj.getBoolean("error");
                            if (error) {
                                Toast.makeText(getContext(), "There was an error changing team assignments.", Toast.LENGTH_LONG).show();
                            }
                            else {
                                // On success the team data is requested again so the lists can be
                                // reloaded from the server.
                                teamsViewModel.refresh();
                            }
                        } catch (JSONException jException) {
                            jException.printStackTrace();
                            Toast.makeText(getContext(), "There was an error changing team assignments. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "There was an error changing team assignments. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The message box is built in code with four lines, and either button closes the dialog.
     */
    private void notifySelectedTeamMembers() {

        EditText input = new EditText(getContext());
        input.setLines(4);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Notification Message")
                .setView(input)
                .setPositiveButton(
                        android.R.string.ok,
                        (DialogInterface dialog, int i) -> {
                            // Sending reads the selection synchronously to build the id list, so
                            // it must run before deselectAll clears it.
                            sendNotificationToTeamMembers(input.getText().toString());
                            mMemberAdapter.deselectAll();
                            dialog.dismiss();
                        })
                .setNegativeButton(
                        android.R.string.cancel,
                        (dialog, i) -> dialog.dismiss());

        builder.show();
    }

    /**
     * Works like assignment but sends no date or team id. An empty message or an empty selection
     * is still posted, the latter as "[]".
     */
    private void sendNotificationToTeamMembers(String message) {
        JSONArray uid_array = new JSONArray();
        for (HashMap<String, String> user : mMemberAdapter.selectedTeamMembers) {
            uid_array.put(user.get("memberid"));
        }

        String uid_array_string = uid_array.toString();
        Ion.with(this).load("POST", getServer() + "/ios.team.php")
                .setMultipartParameter("function", "php_ios_admin_team_send_notification")   //Gives the method to execute in the server
                .setMultipartParameter("load", "true")
                .setMultipartParameter("uid", getUID())
                .setMultipartParameter("u_email", getEmail())
                .setMultipartParameter("password", getPassword())
                .setMultipartParameter("uid_array", uid_array_string)
                .setMultipartParameter("message", message)
                .asString()
                .setCallback((Exception e, String result) -> {
                    if (result != null) {
                        try {
                            JSONObject data_obj = new JSONObject(result);
                            boolean error = data_obj.getBoolean("error");
                            if (error) {
                                Toast.makeText(getContext(), "There was an error sending team notificaitons.", Toast.LENGTH_LONG).show();
                            }
                            else {
                                // A successful send also requests fresh team data.
                                teamsViewModel.refresh();
                            }
                        } catch (JSONException jException) {
                            jException.printStackTrace();
                            Toast.makeText(getContext(), "There was an error sending team notificaitons. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "There was an error sending team notificaitons. Check your internet connection and please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Visibility is set both immediately and again when the alpha animation ends. Setting a
     * listener on the view's animator replaces any earlier one, so only the latest call's end
     * state is applied.
     */
    private void showProgress(final boolean show) {
        // Fade the progress spinner in or out.
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * An inner, non-static class, so it can call the fragment's notifyActionContextChanged and
     * getActivity. Each instance keeps its own selection, so a new adapter starts with none.
     */
    public class TeamsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The list is shared with the fragment, not copied.
         */
        private ArrayList<HashMap<String, String>> mTeamMembers;

        class ContactViewHolder extends RecyclerView.ViewHolder {

            View contactView;

            ContactViewHolder(View view) {
                super(view);
                contactView = view;
            }
        }

        /**
         * Holds the same map objects as mTeamMembers. contains and remove use HashMap.equals,
         * which compares contents, so two rows with identical entries count as one selection.
         */
        private ArrayList<HashMap<String, String>> selectedTeamMembers;

        TeamsAdapter(ArrayList<HashMap<String, String>> members) {
            mTeamMembers = members;
            selectedTeamMembers = new ArrayList<>();
        }

        void deselectAll() {
            selectedTeamMembers.clear();
            this.notifyDataSetChanged();
            notifyActionContextChanged();
        }

        void selectAll() {
            selectedTeamMembers.clear();
            // The selection becomes every row of this adapter's list, in list order.
            selectedTeamMembers.addAll(mTeamMembers);
            this.notifyDataSetChanged();
            notifyActionContextChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View contactView = inflater.inflate(R.layout.team_member_layout, viewGroup, false);
            ContactViewHolder vh = new ContactViewHolder(contactView);
            return vh;
        }

        /**
         * Colours come from the row's team unless the row is selected, in which case both are
         * replaced with the selection colours and a check mark is shown. A missing or empty
         * "teamname" means no team, so after removal a row gets colorNoTeam and the label "No
         * team". Otherwise the colour strings go through Color.parseColor, which throws
         * IllegalArgumentException on an unparseable value.
         */
        final void setTextAndColor(@NonNull RecyclerView.ViewHolder holder, HashMap<String, String> contact) {
            LinearLayout layout = holder.itemView.findViewById(R.id.memberlayout);
            CheckedTextView name = holder.itemView.findViewById(R.id.name);
            TextView details = holder.itemView.findViewById(R.id.teamname);
            // Colours are resolved through getActivity(), so binding relies on the fragment being
            // attached.
            Context context = getActivity();
            int bgcolor;
            int textcolor;
            String team = contact.get("teamname");
            if (team == null || team.length() < 1) {
                bgcolor = context.getColor(R.color.colorNoTeam);
                textcolor = context.getColor(android.R.color.secondary_text_light);
                team = "No team";
            }
            else {
                bgcolor = Color.parseColor(contact.get("bg_colour"));
                textcolor = Color.parseColor(contact.get("text_colour"));
            }
            if (selectedTeamMembers.contains(contact)) {
                bgcolor = context.getColor(R.color.colorSelected);
                textcolor = context.getColor(android.R.color.secondary_text_light);
                name.setChecked(true);
                name.setCheckMarkDrawable(R.drawable.check);
            }
            else {
                // A transparent drawable clears any check mark left on a recycled view.
                name.setChecked(false);
                name.setCheckMarkDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            layout.setBackgroundColor(bgcolor);
            name.setText(contact.get("name"));
            name.setTextColor(textcolor);
            details.setText(team);
            details.setTextColor(textcolor);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The map and position are captured for the click handler, and pos is the position at
            // bind time.
            final HashMap<String, String> contact = mTeamMembers.get(position);
            final int pos = position;

            setTextAndColor(holder, contact);

            // A click toggles this row in the selection, rebinds only that row and updates bottom
            // navigation visibility.
            View.OnClickListener listener = view -> {
                if (selectedTeamMembers.contains(contact)) {
                    selectedTeamMembers.remove(contact);
                }
                else {
                    selectedTeamMembers.add(contact);
                }
                notifyItemChanged(pos);
                notifyActionContextChanged();
            };
            holder.itemView.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return mTeamMembers.size();
        }
    }
}
