package com.solletra.solletra;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows one team's members and their scheduled hours for a day, from the schedule CalendarFragment
 * hands over (extras CALENDAR_DATE, f_team_id, f_team_name and f_schedule_array holding "schedule").
 * In the schedule each team's header row (type "team_header": name, rawDataMembers) comes before
 * that team's appointment rows; every member of the team is scheduled for the sum of their f_hours.
 */
public class TeamHoursActivity extends SolletraActivity {

    private static final Pattern HOURS = Pattern.compile("(\\d+):(\\d{1,2})|\\d*\\.?\\d+");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_hours);

        String date = getIntent().getStringExtra("CALENDAR_DATE");
        String teamId = getIntent().getStringExtra("f_team_id");
        String teamName = getIntent().getStringExtra("f_team_name");
        Bundle extras = getIntent().getBundleExtra("f_schedule_array");
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> schedule = extras == null ? null
                : (ArrayList<HashMap<String, String>>) extras.getSerializable("schedule");

        // The team's header row gives its members; the appointment rows after it, up to the next
        // header, are that team's.
        String members = "";
        double hours = 0;
        boolean inTeam = false;
        if (schedule != null) {
            for (HashMap<String, String> row : schedule) {
                if ("team_header".equals(row.get("type"))) {
                    inTeam = (teamId != null && teamId.equals(row.get("catid")))
                            || (teamName != null && teamName.equals(row.get("name")));
                    if (inTeam && row.get("rawDataMembers") != null) {
                        members = row.get("rawDataMembers");
                    }
                } else if (inTeam) {
                    hours += parseHours(row.get("f_hours"));
                }
            }
        }

        ArrayList<String> rows = new ArrayList<>();
        for (String member : members.split("[,\\n]")) {
            if (member.trim().length() > 0) {
                rows.add(String.format(Locale.getDefault(), "%s: %.2f h", member.trim(), hours));
            }
        }

        ((TextView) findViewById(R.id.team_hours_header)).setText(String.format("%s - %s",
                teamName == null ? "" : teamName, date == null ? "" : date));
        ListView list = findViewById(R.id.team_hours_list);
        list.setEmptyView(findViewById(R.id.team_hours_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));

        setTitle(getString(R.string.team_hours_title));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the first number in an f_hours text: decimal hours ("1.5", "1.50 hrs") or "h:mm"
     * ("1:30"). Anything else counts as 0.
     */
    static double parseHours(String text) {
        if (text == null) {
            return 0;
        }
        Matcher m = HOURS.matcher(text);
        if (!m.find()) {
            return 0;
        }
        if (m.group(1) != null) {
            return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2)) / 60.0;
        }
        return Double.parseDouble(m.group());
    }
}
