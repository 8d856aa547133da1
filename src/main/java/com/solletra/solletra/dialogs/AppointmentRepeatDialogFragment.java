/*
 * Shows a bottom sheet where the user sets an appointment's start and end time and a daily, weekly
 * or monthly repeat rule, and passes the result to a listener on save. RepeatData holds the rule.
 * It decodes a semicolon-separated string of key^value sections into fields. Each time message()
 * or repeat_data_coded() is called, it re-encodes those fields into that string and a readable
 * summary sentence. The fragment's pickers, spinners, checkboxes, radio groups and end-count
 * fields write into the shared repeatData field and then refresh the summary text. onViewCreated
 * must build repeatData before the three RepeatPatternViewHolder instances, whose constructors
 * read it, and picking from the pattern chooser replaces repeatData with a fresh default.
 */
package com.solletra.solletra.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solletra.solletra.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * Serves as its own listener for the date and time pickers, the end-count fields' keys, the
 * weekday checkboxes and the frequency spinners; each callback edits repeatData and then rewrites
 * repeat_text_view from message().
 */
public class AppointmentRepeatDialogFragment extends BottomSheetDialogFragment implements DatePickerDialog.OnDateSetListener, SolletraTimePickerDialogFragment.OnTimeSetListener, View.OnKeyListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Holds one repeat rule. Frequencies are stored zero-based, so 0 means every single unit, and
     * are written one higher in the coded string. The end rule lives in p_end_code and p_end_data
     * and is copied into the per-type end fields only while encoding. Example round trip:
     * "type^weekly;weeks^2;dayof^monday:friday;times^4" decodes to p_weekly_weeks 1, flags 0 and 4
     * on, end code 1 with data "4", and encodes back to the same string.
     */
    public static class RepeatData {

        /**
         * Used by the end-on date picker; picking a date also switches the end rule to the
         * specific date, whichever end radio button is checked.
         */
        private void setEndOnDate(int year, int month, int dayOfMonth) {
            endOnDate.set(year, month, dayOfMonth);
            endOnSpecificDate();
        }

        /**
         * Derives p_end_data from endOnDate in the same yyyy-MM-dd pattern that decodeEnd parses,
         * so a date written here reads back unchanged.
         */
        private void endOnSpecificDate() {
            p_end_code = END_ON_SPECIFIC_DATE;
            p_end_data = DateFormat.format("yyyy-MM-dd", endOnDate.getTime()).toString();
        }

        /**
         * Keeps p_end_data if Integer.parseInt accepts it, so "0" or "-2" also stay, and otherwise
         * replaces it with "1"; for example an empty field becomes "1".
         */
        private void endAfterSpecifiedOccurrences() {
            p_end_code = END_AFTER_SPECIFIED_OCCURRENCES;
            try {
                Integer.parseInt(p_end_data);
            } catch (NumberFormatException x) {
                p_end_data = "1";
            }
        }

        /**
         * Formats with the default locale's default date style for display only; the coded form
         * comes from endOnSpecificDate.
         */
        private String getEndOnDateText() {
           return SimpleDateFormat.getDateInstance().format(endOnDate.getTime());
        }

        /**
         * One spinner position is written to all three frequencies, so switching the type keeps
         * the count; position 0 means every single day, week or month.
         */
        private void setFrequency(int freq) {
            p_monthly_months = p_weekly_weeks = p_daily_days = freq;
        }

        /**
         * Display names loaded from resources. Weekdays is read one index ahead of the
         * Monday-based order, and Ordinals is indexed both by day of month and by week of month.
         */
        private final String[] Weekdays;
        private final String[] Ordinals;
        private int p_repeat_type;

        // End Type: 0=Never End, 1=End After a Number of occurrences, 2=End on a Specific date
        private StringBuilder p_repeat_data_coded;
        /**
         * The per-type end code and end data fields are snapshots of p_end_code and p_end_data,
         * taken in that type's encode method.
         */
        private int p_daily_days, p_daily_days_end;
        private String p_repeat_daily_days_end_data;

        private int p_weekly_weeks;
        private String p_weekly_days[]; // Each String should be "0" or "1".  "0" for OFF and "1" for ON.  The index values are from 0 to 6.
        private int p_weekly_end;
        private String p_repeat_weekly_end_data;

        private int p_monthly_months;
        private int p_repeat_monthly_type; // Monthly Type: 0=DAY_OF_MONTH, 1=DAY_OF_WEEK_OF_MONTH
        private int p_monthly_end;
        private String p_repeat_monthly_end_data;

        /**
         * Shared end rule for every type: END_NEVER, END_AFTER_SPECIFIED_OCCURRENCES with a count
         * in p_end_data, or END_ON_SPECIFIC_DATE with a yyyy-MM-dd date in p_end_data.
         */
        private int p_end_code = 0;
        private String p_end_data = "1";

        /**
         * Rebuilt by every encode call, together with p_repeat_data_coded.
         */
        private StringBuilder p_message;
        private Calendar endOnDate; // Date user selects to indicate they are finished repeating the pattern
        /**
         * This is the same Calendar object the fragment passes in, so later changes to the
         * fragment's start_time reach the monthly labels without a copy.
         */
        private Calendar startOnDate;
        /**
         * Used for number formatting in both the message and the coded string.
         */
        Locale locale = Locale.getDefault();

        /**
         * Package-private setter used by the fragment; it changes only the type, not the
         * frequencies or the end rule.
         */
        void repeat_type(int t) {
            p_repeat_type = t;
        }

        public int repeat_type() { return p_repeat_type; }

        /**
         * Re-encodes on each call, so the result reflects the current fields; it is empty when the
         * type is never.
         */
        public String repeat_data_coded () {
            encode();
            return p_repeat_data_coded.toString();
        }

        /**
         * Runs the same encode pass as repeat_data_coded, so the summary and the coded string
         * always come from the same field values.
         */
        public String message () {
            encode();
            return p_message.toString();
        }

        /**
         * Resources are read first, then defaults are filled before decode. A pattern with missing
         * sections therefore leaves a never-ending rule with all weekdays off. Any exception from
         * decode is caught here and reported with a Toast, and fields set before the failure keep
         * their decoded values.
         */
        public RepeatData(final Context context, Calendar start_time, String p_data_coded) throws NumberFormatException, NullPointerException {
            Weekdays = context.getResources().getStringArray(R.array.weekdays_array);
            Ordinals = context.getResources().getStringArray(R.array.month_ordinal_array);

            // A null start falls back to now, and a null pattern falls back to the empty string,
            // which yields no sections and leaves the defaults.
            if (start_time == null) start_time = Calendar.getInstance();
            if (p_data_coded == null) p_data_coded = "";
            startOnDate = start_time;
            // 4 matches no case in encode, so the rule reads as "Never." until decode or the UI
            // sets a real type.
            p_repeat_type = 4;
            p_repeat_data_coded = new StringBuilder();
            p_daily_days = REPEAT_NEVER;
            p_daily_days_end = END_NEVER;
            p_repeat_daily_days_end_data = "0";
            p_weekly_weeks = REPEAT_NEVER;
            p_weekly_days = new String[] {"0", "0", "0", "0", "0", "0", "0"};
            p_weekly_end = END_NEVER;
            p_repeat_weekly_end_data = "0";
            p_monthly_months = REPEAT_NEVER;
            p_repeat_monthly_type = REPEAT_ON_DAY_OF_MONTH;
            p_monthly_end = END_NEVER;
            p_repeat_monthly_end_data = "0";
            endOnDate = Calendar.getInstance();
            try {
                decode(p_data_coded);
            } catch (Exception x) {
                Toast.makeText(context, "Error understanding the repeat pattern.", Toast.LENGTH_SHORT).show();
                x.printStackTrace();
            }
        }

        /**
         * Splits on ';' into sections and splits each section at its first '^' into key and value;
         * a later duplicate key overwrites an earlier one. A section without '^' makes indexOf
         * return -1 and substring throw, which the constructor catches. Only the type key picks a
         * decoder, so an unknown or missing type leaves the defaults. Example:
         * "type^daily;days^3;never^1" gives type daily, p_daily_days 2 and end never.
         */
        void decode (String p_data_coded) throws NumberFormatException, NullPointerException, ParseException {
            // Format should not have spaces in it!
            StringTokenizer stringTokenizer = new StringTokenizer(p_data_coded, ";");
            HashMap<String, String> map = new HashMap<>();
            // StringTokenizer enumerates plain Objects, hence the cast below; empty sections
            // between consecutive ';' are skipped by the tokenizer.
            List<Object> sections = Collections.list(stringTokenizer);
            for (Object token: sections) {
                String section = (String) token;
                int idx = section.indexOf('^');
                map.put(section.substring(0, idx), section.substring(idx+1));
            }
            String repeatType = map.get("type");

            if ("daily".equals(repeatType)) {
                decodeDaily(map);
            }
            else if ("weekly".equals(repeatType)) {
                decodeWeekly(map);
            }
            else if ("monthly".equals(repeatType)) {
                decodeMonthly(map);
            }
        }

        /**
         * A missing days key passes null to parseInt, which throws NumberFormatException.
         */
        private void decodeDaily(HashMap<String, String> map) throws NumberFormatException, NullPointerException, ParseException {
            repeat_type(REPEAT_DAILY);
            // Stored one lower to match the zero-based spinner position; "days^1" gives 0, which
            // encodes back as "Daily".
            p_daily_days = Integer.parseInt(map.get("days")) - 1;
            decodeEnd(map);
        }

        /**
         * The flags are reset first and day names are matched exactly against c_weekdays, so only
         * listed known days end up on and unknown names are ignored.
         */
        private void decodeWeekly(HashMap<String, String> map) throws NumberFormatException, NullPointerException, ParseException {
            repeat_type(REPEAT_WEEKLY);
            p_weekly_weeks = Integer.parseInt(map.get("weeks")) - 1;
            p_weekly_days = new String[] {"0", "0", "0", "0", "0", "0", "0"};
            if (map.get("dayof") != null) {
                StringTokenizer stringTokenizer = new StringTokenizer(map.get("dayof"), ":");
                while (stringTokenizer.hasMoreElements()) {
                    String dayof = (String) stringTokenizer.nextElement();
                    for (int i = 0; i < c_weekdays.length; i++) {
                        if (c_weekdays[i].equals(dayof))
                            p_weekly_days[i] = "1";
                    }
                }
            }
            decodeEnd(map);
        }

        /**
         * Any dayof value other than "week", including a missing one, means day of month.
         */
        private void decodeMonthly(HashMap<String, String> map) throws NumberFormatException, NullPointerException, ParseException {
            repeat_type(REPEAT_MONTHLY);
            p_monthly_months = Integer.parseInt(map.get("months")) - 1;
            if ("week".equals(map.get("dayof"))) {
                p_repeat_monthly_type = REPEAT_ON_DAY_OF_WEEK_OF_MONTH;
            } else
                p_repeat_monthly_type = REPEAT_ON_DAY_OF_MONTH;
            decodeEnd(map);
        }

        /**
         * Checks times first, then until, so a string carrying both ends after a count. Keys are
         * tested only for presence; "never^1" is never read and simply falls to the last branch.
         */
        private void decodeEnd (HashMap<String, String> map) throws NumberFormatException, NullPointerException, ParseException {
            if (map.containsKey("times")) {
                p_end_code = END_AFTER_SPECIFIED_OCCURRENCES;
                p_end_data = map.get("times");
            }
            else if (map.containsKey("until")) {
                p_end_code = END_ON_SPECIFIC_DATE;
                p_end_data = map.get("until");
                // Locale.US fixes the digits whatever the device locale. A parse failure throws
                // ParseException after p_end_code and p_end_data are already set, and leaves
                // endOnDate unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                endOnDate.setTime(Objects.requireNonNull(sdf.parse(p_end_data)));
            }
            else {
                p_end_code = END_NEVER;
                // Clearing the data means a later switch to the after-count option resets it to
                // "1" through endAfterSpecifiedOccurrences.
                p_end_data = "";
            }
        }
        /**
         * Rebuilds both the summary and the coded string from scratch on every call, so repeated
         * calls never accumulate text; the return value is the same as p_repeat_data_coded.
         */
        String encode() {
            p_message = new StringBuilder();
            p_repeat_data_coded = new StringBuilder();
            switch (p_repeat_type) {
                case REPEAT_DAILY:
                    p_repeat_data_coded.append(encode_daily());
                    break;
                case REPEAT_WEEKLY:
                    p_repeat_data_coded.append(encode_weekly());
                    break;
                case REPEAT_MONTHLY:
                    p_repeat_data_coded.append(encode_monthly());
                    break;
                // Also reached by the initial type 4; no coded text is produced, so the coded
                // string stays empty.
                case REPEAT_NEVER:
                default:
                    p_message.append("Never.");
                    break;
            }
            return p_repeat_data_coded.toString();
        }

        /**
         * Example: p_daily_days 2 with a 5-occurrence end gives the message "Every 3 days, ends
         * after 5 occurrences." and the code "type^daily;days^3;times^5".
         */
        private String encode_daily() {
            p_daily_days_end = p_end_code;
            p_repeat_daily_days_end_data = p_end_data;
            p_message.append(p_daily_days > 0 ? String.format(locale, "Every %d days", p_daily_days+1) : "Daily");
            return String.format(locale, "type^daily;days^%d", p_daily_days + 1) +
                    encode_end(p_daily_days_end, p_repeat_daily_days_end_data);
        }

        /**
         * Example: p_weekly_weeks 0 with Monday and Wednesday on and no end gives "Weekly on <two
         * names>." and "type^weekly;weeks^1;dayof^monday:wednesday;never^1".
         */
        private String encode_weekly() {
            p_weekly_end = p_end_code;
            p_repeat_weekly_end_data = p_end_data;
            p_message.append(p_weekly_weeks > 0 ? String.format(locale, "Every %d weeks", p_weekly_weeks+1) : "Weekly");
            return String.format(locale, "type^weekly;weeks^%d", p_weekly_weeks + 1) +
                    encode_weekly_dayof(p_weekly_days) +
                    encode_end(p_weekly_end, p_repeat_weekly_end_data);
        }

        /**
         * Walks the Monday-based flags and builds two lists in parallel: display names joined by
         * ", " for the message, and c_weekdays keys joined by ":" for the code. Each delimiter
         * starts empty and is set after the first match, so nothing precedes the first item. With
         * no days on, the message gains nothing and the code still carries an empty ";dayof^",
         * which decodes back to no days.
         */
        private String encode_weekly_dayof(String p_weekly_days[]) {
            StringBuilder delimiter_days = new StringBuilder();
            StringBuilder delimiter_c_weekday = new StringBuilder();
            String day_delimiter = "";
            String day_value_delimiter = "";
            for (int i = 0; i < p_weekly_days.length; i++) {
                if ("1".equals(p_weekly_days[i])) {
                    delimiter_days.append(day_delimiter);
                    // Display names are read one index ahead with wrap-around; with a seven-entry
                    // array, Monday (0) reads entry 1 and Sunday (6) reads entry 0.
                    delimiter_days.append(Weekdays[(i+1) % Weekdays.length]);
                    delimiter_c_weekday.append(day_value_delimiter);
                    delimiter_c_weekday.append(c_weekdays[i]);
                    day_delimiter = ", ";
                    day_value_delimiter = ":";
                }
            }

            if (delimiter_days.length() > 0) {
                p_message.append(" on ").append(delimiter_days);
            }

            return ";dayof^" + delimiter_c_weekday;
        }

        /**
         * Example: p_monthly_months 1, day-of-week type and a start on the 10th give "Every 2
         * months on the <Ordinals[1]> <day>" plus the end text. For a never end the code is
         * "type^monthly;months^2;dayof^week;never^1".
         */
        private String encode_monthly() {
            p_monthly_end = p_end_code;
            p_repeat_monthly_end_data = p_end_data;
            p_message.append(p_monthly_months > 0 ?
                    String.format(locale, "Every %d months ", p_monthly_months+1) :"Monthly ");
            p_message.append(monthlyModeLabel(startOnDate, p_repeat_monthly_type, false));
            return String.format(locale, "type^monthly;months^%d", p_monthly_months + 1) +
                    ((p_repeat_monthly_type == REPEAT_ON_DAY_OF_MONTH) ? ";dayof^month" : ";dayof^week") +
                    encode_end(p_monthly_end, p_repeat_monthly_end_data);
        }

        /**
         * For day of month the label is Ordinals[day - 1], so month_ordinal_array needs at least
         * 31 entries. For day of week it is Ordinals[(day - 1) / 7] plus the short weekday name;
         * the 17th gives 16 / 7 = 2, so Ordinals[2]. capitalize_prefix is true for the radio
         * button labels and false inside the summary sentence.
         */
        private String monthlyModeLabel(Calendar date, int type, boolean capitalize_prefix) {
            String prefix = capitalize_prefix ? "On the" : "on the";
            int zeroBasedDayOfMonth = date.get(Calendar.DAY_OF_MONTH) - 1;
            if (type == REPEAT_ON_DAY_OF_MONTH) {
                return String.format("%s %s", prefix, Ordinals[zeroBasedDayOfMonth]);
            }
            int weekNumber = zeroBasedDayOfMonth / 7;
            // The EE pattern yields the abbreviated day name in the device locale.
            String dayName = new SimpleDateFormat("EE", Locale.getDefault()).format(date.getTime());
            return String.format("%s %s %s", prefix, Ordinals[weekNumber], dayName);
        }

        /**
         * Appends the closing clause to p_message and returns the coded end section. The date case
         * displays endOnDate but codes the passed data, which endOnSpecificDate and decodeEnd set
         * together. END_NEVER and any unknown code write ";never^1".
         */
        private String encode_end(int p_end, String data) {
            switch (p_end) {
                case END_AFTER_SPECIFIED_OCCURRENCES:
                    p_message.append(String.format(locale, ", ends after %s occurrences.", data));
                    return ";times^" + data;
                case END_ON_SPECIFIC_DATE:
                    p_message.append(String.format(locale, ", until %s.", SimpleDateFormat.getDateInstance().format(endOnDate.getTime())));
                    return ";until^" + data;
                case END_NEVER:
                default:
                    p_message.append(".");
                    return ";never^1";
            }
        }
    }

    /**
     * Receives the dialog's root view and the final RepeatData when Save is pressed; encode has
     * just run, so both strings are current.
     */
    public interface OnCompleteListener {
        void onAppointmentRepeatComplete(ViewGroup dialogView, RepeatData repeatData);
    }

    /**
     * Binds one options group (daily, weekly or monthly) whose children share the same ids. All
     * three instances act on the fragment's current repeatData field, so they follow it when the
     * chooser replaces that object.
     */
    private class RepeatPatternViewHolder {
        RadioGroup radioGroup;
        TextView repeatEndOnButton;
        EditText repeatEndAfter;
        Spinner frequency;
        ViewGroup viewGroup;

        /**
         * Reads repeatData while binding, so it must be constructed after repeatData exists. The
         * end-date button first checks the on-date option, then opens a date picker with today as
         * the minimum; its result arrives in onDateSet under END_ON_DATE_PICKER.
         */
        RepeatPatternViewHolder(ViewGroup optionsGroup) {
            viewGroup = optionsGroup;
            radioGroup = optionsGroup.findViewById(R.id.repeat_dialog_radiogroup);
            repeatEndOnButton = optionsGroup.findViewById(R.id.repeatEndOnButton);
            repeatEndAfter = optionsGroup.findViewById(R.id.repeatEndAfter);
            frequency = optionsGroup.findViewById(R.id.repeat_occurance_frequency);

            // Every end-option change is written into repeatData before the summary is refreshed.
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                setOccurrence(checkedId);
                repeat_text_view.setText(repeatData.message());
            });

            repeatEndOnButton.setOnClickListener(v -> {
                radioGroup.check(R.id.occurance_on);
                SolletraDatePickerDialogFragment.newInstance("Repeat Until...")
                        .setMinDate(Calendar.getInstance().getTimeInMillis())
                        .show(getChildFragmentManager(), END_ON_DATE_PICKER);
            });

            repeatEndOnButton.setText(repeatData.getEndOnDateText());
            // A decoded count shows in the field that setOccurrence reads it back from.
            if (repeatData.p_end_code == END_AFTER_SPECIFIED_OCCURRENCES) repeatEndAfter.setText(repeatData.p_end_data);
            // Typing itself is tracked separately by onKey, which the fragment registers on this
            // field.
            repeatEndAfter.setOnFocusChangeListener((view, activeFocus) -> {
                // Only select the "after" option when the field gains focus
                if (activeFocus) {
                    radioGroup.check(R.id.occurance_after);
                }
            });
        }

        /**
         * For the after option the field text is copied in and then validated, so non-numeric text
         * becomes "1". For the on option p_end_data is re-derived from endOnDate. For never only
         * the code changes, and p_end_data keeps its old value, which encode_end does not use in
         * that case.
         */
        private void setOccurrence(int checkedId) {
            switch (checkedId) {
                case R.id.occurance_after:
                    repeatData.p_end_data = repeatEndAfter.getText().toString();
                    repeatData.endAfterSpecifiedOccurrences();
                    break;
                case R.id.occurance_on:
                    // In case user changed the repeatData through the datepicker dialog
                    repeatEndOnButton.setText(repeatData.getEndOnDateText());
                    repeatData.endOnSpecificDate();
                    break;
                case R.id.occurance_never:
                    repeatData.p_end_code = END_NEVER;
                    break;
            }
        }

        /**
         * Pushes the stored end code into the radio group. setOccurrence is also called directly,
         * because RadioGroup fires no change when the target button is already checked and the
         * stored state must still be applied.
         */
        private void actualizeOccurrence() {
            int checkedId;
            switch (repeatData.p_end_code) {
                case END_AFTER_SPECIFIED_OCCURRENCES:
                    checkedId = R.id.occurance_after;
                    break;
                case END_ON_SPECIFIC_DATE:
                    checkedId = R.id.occurance_on;
                    break;
                case END_NEVER:
                default:
                    checkedId = R.id.occurance_never;
            }
            radioGroup.check(checkedId);
            setOccurrence(checkedId);
        }
    }

    // Days of the week as used in the encoded pattern. Monday is 0, Tuesday is 1, etc.
    private static final String[] c_weekdays = new String[]{"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    /**
     * Fragment tags for the child pickers; onDateSet and onTimeSet compare the picker view's tag
     * with them to tell the results apart.
     */
    private static final String TAG = AppointmentRepeatDialogFragment.class.getSimpleName();
    private static final String START_DATE_PICKER = "START_DATE_PICKER";
    private static final String END_DATE_PICKER = "END_DATE_PICKER";
    private static final String START_TIME_PICKER = "START_TIME_PICKER";
    private static final String END_TIME_PICKER = "END_TIME_PICKER";
    private static final String END_ON_DATE_PICKER = "END_ON_DATE_PICKER";
    /**
     * Repeat type codes; the chooser list positions 1 to 3 map onto daily, weekly and monthly.
     */
    private static final int REPEAT_NEVER = 0;
    private static final int REPEAT_DAILY = 1;
    private static final int REPEAT_WEEKLY = 2;
    private static final int REPEAT_MONTHLY = 3;
    /**
     * End codes stored in RepeatData.p_end_code.
     */
    private static final int END_NEVER = 0;
    private static final int END_AFTER_SPECIFIED_OCCURRENCES = 1;
    private static final int END_ON_SPECIFIC_DATE = 2;
    /**
     * Monthly mode codes stored in RepeatData.p_repeat_monthly_type.
     */
    private static final int REPEAT_ON_DAY_OF_MONTH = 0;
    private static final int REPEAT_ON_DAY_OF_WEEK_OF_MONTH = 1;

    /**
     * Start and end of the appointment; start_time is also the Calendar that RepeatData holds as
     * startOnDate.
     */
    private Calendar start_time;
    private Calendar end_time;
    private TextView end_time_view;
    private TextView start_time_view;
    private ViewGroup dialog;
    private OnCompleteListener mOnCompleteListener;
    private TextView repeat_text_view;
    private RepeatData repeatData;
    /**
     * Checked item in the pattern chooser list; -1 shows no item checked.
     */
    private int selectedPattern = -1;
    private RepeatPatternViewHolder repeatPatternViewHolderDaily, repeatPatternViewHolderWeekly, repeatPatternViewHolderMonthly;

    /**
     * Argument keys written by newInstance and read back in onViewCreated.
     */
    private static final String ARG_EID = "eid";
    private static final String ARG_START_DATE = "start_date";
    private static final String ARG_END_DATE = "end_date";
    private static final String ARG_OCCURRENCE = "occurrence_text";

    public AppointmentRepeatDialogFragment() { }

    /**
     * Use this factory method to create a new instance
     * of this fragment using the provided parameters.
     *
     * @param eid Id of the current appointment event
     * @param start_date String Start date of the event
     * @param end_date String End date of the event
     * @param occurrence_text String the encoded repeat pattern of the event
     * @return a new instance of fragment AppointmentRepeatDialogFragment.
     */

    public static AppointmentRepeatDialogFragment newInstance(int eid, String start_date, String end_date, String occurrence_text) {
        AppointmentRepeatDialogFragment fragment = new AppointmentRepeatDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_EID, eid);
        args.putString(ARG_START_DATE, start_date);
        args.putString(ARG_END_DATE, end_date);
        args.putString(ARG_OCCURRENCE, occurrence_text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applies the app theme to LayoutInflater before inflating dialog
        dialog = (ViewGroup) inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.SolletraAppTheme))
                .inflate(R.layout.fragment_appointment_repeat_dialog, container, false);
        // Both times default to now; onViewCreated overwrites them from the arguments when they
        // parse.
        start_time = Calendar.getInstance();
        end_time = Calendar.getInstance();
        // Back presses and outside taps do not dismiss the sheet; only Save or Cancel closes it.
        setCancelable(false);
        return dialog;
    }

    /**
     * The arguments are parsed into start_time before RepeatData is built, because RepeatData
     * keeps that Calendar. repeatData must exist before the view holders, whose constructors read
     * it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The caller's start and end strings must use this pattern, and onTimeSet writes the text
        // views back in the same pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault());
        start_time_view = dialog.findViewById(R.id.start_repeat);
        end_time_view = dialog.findViewById(R.id.end_repeat);
        repeat_text_view = dialog.findViewById(R.id.repeat_text);
        String occurrence = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            String start_day = bundle.getString(ARG_START_DATE);
            String end_day = bundle.getString(ARG_END_DATE);
            occurrence = bundle.getString(ARG_OCCURRENCE);
            try {
                Date start_date = dateFormat.parse(start_day);
                start_time.setTimeInMillis(start_date.getTime());
                Date end_date = dateFormat.parse(end_day);
                end_time.setTimeInMillis(end_date.getTime());
            } catch (ParseException e) {
                start_time = Calendar.getInstance();
                end_time = Calendar.getInstance();
            }
            start_time_view.setText(start_day);
            end_time_view.setText(end_day);
        }

        // A null or empty occurrence gives a never rule, whose message is "Never.".
        repeatData = new RepeatData(this.getContext(), start_time, occurrence);
        repeat_text_view.setText(repeatData.message());

        // Encodes once more so the listener sees current strings, then closes the sheet.
        dialog.findViewById(R.id.btnSave).setOnClickListener(v -> {
            repeatData.encode();
            mOnCompleteListener.onAppointmentRepeatComplete(dialog, repeatData);
            dismiss();
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        // The start picker cannot go before today and the end picker cannot go before the chosen
        // start; each date choice is followed by a time picker opened from onDateSet.
        dialog.findViewById(R.id.start_button).setOnClickListener(v ->
                SolletraDatePickerDialogFragment.newInstance("Pick a start date")
                        .setMinDate(Calendar.getInstance().getTimeInMillis())
                        .setDefaultDate(start_time.getTimeInMillis())
                        .show(getChildFragmentManager(), START_DATE_PICKER));

        dialog.findViewById(R.id.end_button).setOnClickListener(v ->
                SolletraDatePickerDialogFragment.newInstance("Pick an end date")
                        .setMinDate(start_time.getTimeInMillis())
                        .setDefaultDate(end_time.getTimeInMillis())
                        .show(getChildFragmentManager(), END_DATE_PICKER));


        repeatPatternViewHolderDaily = new RepeatPatternViewHolder(dialog.findViewById(R.id.daily_options));
        repeatPatternViewHolderWeekly = new RepeatPatternViewHolder(dialog.findViewById(R.id.weekly_options));
        repeatPatternViewHolderMonthly = new RepeatPatternViewHolder(dialog.findViewById(R.id.monthly_options));

        // Key presses in any end-count field update the end rule through onKey.
        repeatPatternViewHolderDaily.repeatEndAfter.setOnKeyListener(this);
        repeatPatternViewHolderWeekly.repeatEndAfter.setOnKeyListener(this);
        repeatPatternViewHolderMonthly.repeatEndAfter.setOnKeyListener(this);

        // The three frequency spinners share one handler, which writes the same frequency to all
        // types.
        repeatPatternViewHolderDaily.frequency.setOnItemSelectedListener(this);
        repeatPatternViewHolderWeekly.frequency.setOnItemSelectedListener(this);
        repeatPatternViewHolderMonthly.frequency.setOnItemSelectedListener(this);

        // Each weekday box routes through onCheckedChanged, which maps its id to the Monday-based
        // index.
        CheckBox tempCheckBox;
        tempCheckBox = dialog.findViewById(R.id.checkbox_sunday);
        tempCheckBox.setOnCheckedChangeListener(this);
        tempCheckBox = dialog.findViewById(R.id.checkbox_monday);
        tempCheckBox.setOnCheckedChangeListener(this);
        tempCheckBox = dialog.findViewById(R.id.checkbox_tuesday);
        tempCheckBox.setOnCheckedChangeListener(this);
        tempCheckBox = dialog.findViewById(R.id.checkbox_wednesday);
        tempCheckBox.setOnCheckedChangeListener(this);
        tempCheckBox = dialog.findViewById(R.id.checkbox_thursday);
        tempCheckBox.setOnCheckedChangeListener(this);
        tempCheckBox = dialog.findViewById(R.id.checkbox_friday);
        tempCheckBox.setOnCheckedChangeListener(this);
        tempCheckBox = dialog.findViewById(R.id.checkbox_saturday);
        tempCheckBox.setOnCheckedChangeListener(this);

        ((RadioGroup) dialog.findViewById(R.id.repeat_occurance_monthly)).setOnCheckedChangeListener((group, checkedId) -> {
            // Any button other than the day-of-month one counts as day of week.
            repeatData.p_repeat_monthly_type = (checkedId == R.id.monthly_radio_button_dom) ? REPEAT_ON_DAY_OF_MONTH : REPEAT_ON_DAY_OF_WEEK_OF_MONTH;
            repeat_text_view.setText(repeatData.message());
        });

        // Show the repeat pattern chooser
        View.OnClickListener showPatternChooserListener = (View v) -> {
            // -1 matches no view, so all option groups are hidden while the chooser is open.
            setOptionsGroupVisible(-1);
            createAlertDialogWithRadioButtonGroup().show();
        };
        repeat_text_view.setOnClickListener(showPatternChooserListener);
        dialog.findViewById(R.id.repeat_label).setOnClickListener(showPatternChooserListener);

        // Show the repeat pattern buttons again
        dialog.findViewById(R.id.repeat_button).setOnClickListener(v -> {
            // Resetting selectedPattern makes the chooser open with nothing checked, and the four
            // type buttons reappear with the shared click listener.
            selectedPattern = -1;
            repeat_text_view.setText(repeatData.message());
            setButtonVisibleAndClickable(R.id.repeat_button_daily, true);
            setButtonVisibleAndClickable(R.id.repeat_button_weekly, true);
            setButtonVisibleAndClickable(R.id.repeat_button_monthly, true);
            setButtonVisibleAndClickable(R.id.repeat_button_never, true);
        });
    }

    @Override
    public void onAttach(Context context) {
        // The parent fragment takes priority over the host activity as the listener; if neither
        // implements OnCompleteListener the field stays null.
        super.onAttach(context);
        Fragment target = getParentFragment();
        if (target instanceof OnCompleteListener) {
            mOnCompleteListener = (OnCompleteListener) target;
        } else if (context instanceof OnCompleteListener) {
            mOnCompleteListener = (OnCompleteListener) context;
        }
    }

    @Override
    public void onDetach() {
        mOnCompleteListener = null;
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Resize the dialog when the soft keyboard is shown
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Cancelable is turned off on the Dialog as well as on the fragment in onCreateView. The
        // show listener receives the full screen height in pixels.
        d.setCancelable(false);

        // Custom OnShowListener for the bottom sheet dialog
        d.setOnShowListener(new BottomSheetDialogFragmentHelper.OnShowSolletraBottomSheetDialog(getResources().getDisplayMetrics().heightPixels, false));
        return d;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (START_DATE_PICKER.equals(datePicker.getTag())) {
            // Calendar.set(year, month, day) keeps the hour and minute, and month is zero-based as
            // the picker passes it.
            start_time.set(year, month, day);
            repeatData.startOnDate = start_time;
            SolletraTimePickerDialogFragment f = SolletraTimePickerDialogFragment.newInstance("Set start time",
                    start_time.get(Calendar.HOUR_OF_DAY), start_time.get(Calendar.MINUTE), false);
            f.show(getChildFragmentManager(), START_TIME_PICKER);
        } else if (END_DATE_PICKER.equals(datePicker.getTag())) {
            end_time.set(year, month, day);
            SolletraTimePickerDialogFragment f = SolletraTimePickerDialogFragment.newInstance("Set end time",
                    end_time.get(Calendar.HOUR_OF_DAY), end_time.get(Calendar.MINUTE), false);
            f.show(getChildFragmentManager(), END_TIME_PICKER);
        } else if (END_ON_DATE_PICKER.equals(datePicker.getTag())) {
            repeatData.setEndOnDate(year, month, day);
            String dateText = repeatData.getEndOnDateText();
            repeatPatternViewHolderDaily.repeatEndOnButton.setText(dateText);
            repeatPatternViewHolderWeekly.repeatEndOnButton.setText(dateText);
            repeatPatternViewHolderMonthly.repeatEndOnButton.setText(dateText);
        }
        repeat_text_view.setText(repeatData.message());
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault());
        if (START_TIME_PICKER.equals(timePicker.getTag())) {
            start_time.set(Calendar.HOUR_OF_DAY, hour);
            start_time.set(Calendar.MINUTE, minute);
            repeatData.startOnDate = start_time;
            if (start_time.getTimeInMillis() > end_time.getTimeInMillis()) {
                end_time.setTime(start_time.getTime());
                end_time.add(Calendar.MINUTE, 60);
            }
            updateMonthlyModeLabels();
        } else if (END_TIME_PICKER.equals(timePicker.getTag())) {
            end_time.set(Calendar.HOUR_OF_DAY, hour);
            end_time.set(Calendar.MINUTE, minute);
            if (end_time.getTimeInMillis() < start_time.getTimeInMillis()) {
                start_time.setTime(end_time.getTime());
                start_time.add(Calendar.MINUTE, -60);
            }
        }
        // Both text views are rewritten each time, since either time may have moved.
        start_time_view.setText(dateFormat.format(start_time.getTime()));
        end_time_view.setText(dateFormat.format(end_time.getTime()));
    }

    /**
     * Picking an item hides the four type buttons and replaces repeatData with a fresh default
     * built on start_time, so any earlier frequency, weekdays or end rule is dropped. Positions 1,
     * 2 and 3 select daily, weekly and monthly, and position 0 or any other value means never.
     */
    private Dialog createAlertDialogWithRadioButtonGroup() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getContext());
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.repeat_pattern_array), selectedPattern, (di, selectedItem) -> {
            selectedPattern = selectedItem;
            setButtonVisibleAndClickable(R.id.repeat_button_daily, false);
            setButtonVisibleAndClickable(R.id.repeat_button_weekly, false);
            setButtonVisibleAndClickable(R.id.repeat_button_monthly, false);
            setButtonVisibleAndClickable(R.id.repeat_button_never, false);

            // The view holders read repeatData through the fragment field, so from here on they
            // act on this new object.
            repeatData = new RepeatData(getContext(), start_time, "");

            int repeatTypeValue;
            switch (selectedPattern) {
                case 1: repeatTypeValue = REPEAT_DAILY; break;
                case 2: repeatTypeValue = REPEAT_WEEKLY; break;
                case 3: repeatTypeValue = REPEAT_MONTHLY; break;
                default: repeatTypeValue = REPEAT_NEVER;
            }
            repeatData.repeat_type(repeatTypeValue);
            repeat_text_view.setText(repeatData.message());
            di.dismiss();
        });
        return builder.create();
    }

    /**
     * Labels follow start_time; after onTimeSet, repeatData.startOnDate points at the same
     * Calendar.
     */
    private void updateMonthlyModeLabels() {
        RadioButton domButton = dialog.findViewById(R.id.monthly_radio_button_dom);
        RadioButton dowButton = dialog.findViewById(R.id.monthly_radio_button_dow);
        domButton.setText(repeatData.monthlyModeLabel(start_time, REPEAT_ON_DAY_OF_MONTH, true));
        dowButton.setText(repeatData.monthlyModeLabel(start_time, REPEAT_ON_DAY_OF_WEEK_OF_MONTH, true));
    }

    /**
     * The shared listener is attached even when hiding; a GONE view takes no clicks, so the
     * listener matters only once the button is shown again.
     */
    private void setButtonVisibleAndClickable(int bid, boolean visibility) {
        View button = dialog.findViewById(bid);
        button.setVisibility(visibility ? View.VISIBLE : View.GONE);
        button.setOnClickListener(repeat_button_click_listener);
    }

    /**
     * Unlike setButtonVisibleAndClickable with false, this also removes the click listener.
     */
    private void setButtonGone(int bid) {
        View button = dialog.findViewById(bid);
        button.setVisibility(View.GONE);
        button.setOnClickListener(null);
    }

    /**
     * Hides all three groups, then shows the view with id rid; an id with no matching view, such
     * as -1, leaves them all hidden.
     */
    private void setOptionsGroupVisible(int rid) {
        dialog.findViewById(R.id.daily_options).setVisibility(View.GONE);
        dialog.findViewById(R.id.weekly_options).setVisibility(View.GONE);
        dialog.findViewById(R.id.monthly_options).setVisibility(View.GONE);
        View view = dialog.findViewById(rid);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private void repeatNever() {
        repeatData.repeat_type(REPEAT_NEVER);
        setOptionsGroupVisible(-1);
        // selectedPattern 0 preselects the first chooser entry next time, which the chooser maps
        // to never.
        selectedPattern = 0;
        setButtonGone(R.id.repeat_button_daily);
        setButtonGone(R.id.repeat_button_weekly);
        setButtonGone(R.id.repeat_button_monthly);
        setButtonGone(R.id.repeat_button_never);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        EditText repeatEndOccurrence = (EditText) view;
        String data = repeatEndOccurrence.getText().toString();
        try {
            repeatData.p_end_data = data;
            repeatData.endAfterSpecifiedOccurrences();
            repeat_text_view.setText(repeatData.message());
        } catch (NumberFormatException ignored) {}
        return false;
    }

    // For Frequency Spinner
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is zero-based, matching the stored frequencies; position 2 becomes "Every 3
        // days" for a daily rule.
        repeatData.setFrequency(position);
        repeat_text_view.setText(repeatData.message());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected, the frequency falls back to every single unit.
        repeatData.setFrequency(0);
        repeat_text_view.setText(repeatData.message());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int dayIndex;
        switch (buttonView.getId()) {
            case R.id.checkbox_monday: dayIndex=0; break;
            case R.id.checkbox_tuesday: dayIndex=1; break;
            case R.id.checkbox_wednesday: dayIndex=2; break;
            case R.id.checkbox_thursday: dayIndex=3; break;
            case R.id.checkbox_friday: dayIndex=4; break;
            case R.id.checkbox_saturday: dayIndex=5; break;
            case R.id.checkbox_sunday: dayIndex=6; break;
            default: dayIndex=0;
        }

        // dayIndex indexes p_weekly_days with Monday as 0, the same order as c_weekdays.
        repeatData.p_weekly_days[dayIndex] = isChecked ? "1" : "0";
        repeat_text_view.setText(repeatData.message());
    }

    /**
     * Handles the four type buttons. It sets the type, loads the stored frequency, weekdays or
     * monthly mode and end rule into that group's views, and then shows only that group.
     */
    private View.OnClickListener repeat_button_click_listener = new View.OnClickListener() {
        // c_weekday is the Monday-based index, so Sunday uses 6.
        private void setWeekdayCheck(int resId, int c_weekday) {
            CheckBox cb = dialog.findViewById(resId);
            cb.setChecked(repeatData.p_weekly_days[c_weekday].equals("1"));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.repeat_button_daily:
                    repeatData.repeat_type(REPEAT_DAILY);
                    // The spinner position equals the zero-based stored frequency.
                    repeatPatternViewHolderDaily.frequency.setSelection(repeatData.p_daily_days);
                    repeatPatternViewHolderDaily.actualizeOccurrence();
                    setOptionsGroupVisible(R.id.daily_options);
                    break;
                case R.id.repeat_button_weekly:
                    repeatData.repeat_type(REPEAT_WEEKLY);
                    repeatPatternViewHolderWeekly.frequency.setSelection(repeatData.p_weekly_weeks);
                    setWeekdayCheck(R.id.checkbox_sunday, 6);
                    setWeekdayCheck(R.id.checkbox_monday, 0);
                    setWeekdayCheck(R.id.checkbox_tuesday, 1);
                    setWeekdayCheck(R.id.checkbox_wednesday, 2);
                    setWeekdayCheck(R.id.checkbox_thursday, 3);
                    setWeekdayCheck(R.id.checkbox_friday, 4);
                    setWeekdayCheck(R.id.checkbox_saturday, 5);
                    repeatPatternViewHolderWeekly.actualizeOccurrence();
                    setOptionsGroupVisible(R.id.weekly_options);
                    break;
                case R.id.repeat_button_monthly:
                    repeatData.repeat_type(REPEAT_MONTHLY);
                    repeatPatternViewHolderMonthly.frequency.setSelection(repeatData.p_monthly_months);
                    // Checking a radio button fires the monthly RadioGroup listener, which writes
                    // the same mode back and refreshes the summary.
                    if (repeatData.p_repeat_monthly_type == REPEAT_ON_DAY_OF_WEEK_OF_MONTH) {
                        ((RadioButton) dialog.findViewById(R.id.monthly_radio_button_dow)).setChecked(true);
                    } else {
                        ((RadioButton) dialog.findViewById(R.id.monthly_radio_button_dom)).setChecked(true);
                    }
                    // Labels are set before the group is shown, so they reflect the current start
                    // date.
                    updateMonthlyModeLabels();
                    repeatPatternViewHolderMonthly.actualizeOccurrence();
                    setOptionsGroupVisible(R.id.monthly_options);
                    break;
                case R.id.repeat_button_never:
                default:
                    repeatNever();
            }
            repeat_text_view.setText(repeatData.message());
        }
    };
}
