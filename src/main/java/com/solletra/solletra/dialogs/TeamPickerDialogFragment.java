/*
 * Shows a bottom sheet that lists teams in their own colors, lets the user pick one and reports
 * the chosen team's id to a listener. newInstance packs the team list, title and snippet into the
 * fragment arguments. onViewCreated reads them back, builds the adapter through updateTeamsList,
 * and wires up the list and the buttons. Tapping a row records selectedTeam and enables OK, which
 * calls teamPicked and dismisses; cancel only dismisses. The listener comes from
 * setOnCompleteListener, or in onAttach from a parent fragment or context that implements
 * OnCompleteListener, and onDetach clears it.
 */
package com.solletra.solletra.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solletra.solletra.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;

public class TeamPickerDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_TEAMS = "ARG_TEAMS";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_SNIPPET = "ARG_SNIPPET";

    /**
     * Set only by a row click, so it stays null until the user taps a Team row.
     */
    private Team selectedTeam;

    /**
     * Built in onViewCreated only when the arguments hold an ArrayList; otherwise it stays null
     * and the list view gets no adapter.
     */
    private ListAdapter teamsAdapter;

    // Holds our listener once it is bound
    private OnCompleteListener mOnCompleteListener;

    public static TeamPickerDialogFragment newInstance(ArrayList<Team> teams, String title, String snippet) {
        TeamPickerDialogFragment frag = new TeamPickerDialogFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_TEAMS, teams);
        args.putSerializable(ARG_TITLE, title);
        args.putSerializable(ARG_SNIPPET, snippet);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Returns this so the call can be chained after newInstance. onAttach replaces this listener
     * when the parent fragment or context implements OnCompleteListener, and onDetach clears it.
     */
    public TeamPickerDialogFragment setOnCompleteListener(OnCompleteListener onCompleteListener) {
        mOnCompleteListener = onCompleteListener;
        return this;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates with the app theme rather than the bottom sheet's own theme, so the layout's
        // themed attributes resolve against SolletraAppTheme.
        LayoutInflater themedInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SolletraAppTheme));
        return themedInflater.inflate(R.layout.dialog_bottom_spinner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        ListView teamsListView = view.findViewById(R.id.spinner_list_view);
        TextView okBtn = view.findViewById(R.id.ok_btn);

        teamsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        teamsListView.setOnItemClickListener((parent, itemView, position, id) -> {
            // A row whose item is not a Team keeps the earlier selection, so OK stays enabled if a
            // team was picked before.
            Object item = teamsAdapter.getItem(position);
            if (item instanceof Team) {
                selectedTeam = (Team) item;
            }

            okBtn.setEnabled(selectedTeam != null);
        });

        // OK starts disabled because no team is selected when the sheet opens.
        okBtn.setEnabled(false);
        okBtn.setOnClickListener(v -> {
            // Without both a selection and a bound listener, the tap does nothing and the sheet
            // stays open.
            if (selectedTeam != null & mOnCompleteListener != null) {
                mOnCompleteListener.teamPicked(selectedTeam.id);
                this.dismiss();
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(v -> this.dismiss());

        Bundle args = getArguments();
        if (args != null) {
            Serializable serializable = args.getSerializable(ARG_TEAMS);
            // The instanceof check only covers the container type; the element cast is unchecked,
            // so the list must hold Team objects, as newInstance writes it.
            if (serializable instanceof ArrayList<?>) {
                ArrayList<Team> teams = (ArrayList<Team>) serializable;
                updateTeamsList(teams);
            }

            teamsListView.setAdapter(teamsAdapter);

            String title = args.getString(ARG_TITLE);
            ((TextView) view.findViewById(R.id.dialog_notification_title)).setText(title);

            String snippet = args.getString(ARG_SNIPPET);
            ((TextView) view.findViewById(R.id.dialog_notification_message)).setText(snippet);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The styling is applied when the dialog is shown, by looking up the Material bottom sheet
        // container through its library id.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                // Clearing the container's background leaves only the inflated layout's own
                // background visible.
                bottomSheet.setBackground(null);

                // This shall keep the dialog expanded.
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                // A sheet that is not hideable cannot be dragged away, and STATE_EXPANDED shows it
                // at full height rather than at peek height.
                behavior.setHideable(false);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Parent Fragment (if any), otherwise the host context
        Fragment parent = getParentFragment();
        // The instanceof checks make binding optional: if neither the parent nor the context
        // implements the interface, a listener given through setOnCompleteListener is kept.
        if (parent instanceof OnCompleteListener) {
            mOnCompleteListener = (OnCompleteListener) parent;
        } else if (context instanceof OnCompleteListener)
            mOnCompleteListener = (OnCompleteListener) context;
    }

    @Override
    public void onDetach() {
        mOnCompleteListener = null;
        super.onDetach();
    }

    private void updateTeamsList(ArrayList<Team> teams) {
        this.teamsAdapter = new TeamsAdapter(getContext(), android.R.layout.simple_list_item_single_choice, teams);
    }

    public interface OnCompleteListener {
        /**
         * Returns the callback data when a team is picked by the user.
         *
         * @param teamId -> id of the team
         */
        void teamPicked(String teamId);
    }

    /**
     * Serializable so that a list of teams can travel in the fragment arguments. bgcolor and
     * textcolor are passed to Color.parseColor when non-empty, for example "#FF0000"; empty
     * strings fall back to defaults, and neither field may be null, since length() is called on
     * it.
     */
    public static class Team implements Serializable {
        public String id;
        public String name;
        public String bgcolor;
        public String textcolor;
    }

    /**
     * Wraps the same list; super.getView inflates simple_list_item_single_choice, whose root is a
     * CheckedTextView, and this override restyles each row.
     */
    private class TeamsAdapter extends ArrayAdapter {
        ArrayList<Team> teams;

        TeamsAdapter(Context context, int resource, ArrayList<Team> teams) {
            super(context, resource, teams);

            this.teams = teams;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            CheckedTextView checkedTextView = (CheckedTextView) super.getView(position, convertView, parent);

            Team team = teams.get(position);
            checkedTextView.setText(team.name);

            // Team background colors
            int bgColor = team.bgcolor.length() > 0 ? Color.parseColor(team.bgcolor) : getContext().getColor(R.color.team_assign_list_colors);
            checkedTextView.setBackgroundColor(bgColor);

            // An empty text color takes the row layout's color, kept when the row is inflated, so a
            // recycled row does not keep the color of the team it showed before.
            if (convertView == null)
                checkedTextView.setTag(checkedTextView.getTextColors());
            ColorStateList textColor = team.textcolor.length() > 0 ? ColorStateList.valueOf(Color.parseColor(team.textcolor)) : (ColorStateList) checkedTextView.getTag();
            checkedTextView.setTextColor(textColor);

            // Centering is reapplied on each bind along with the text and colors.
            checkedTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            return checkedTextView;
        }
    }
}
