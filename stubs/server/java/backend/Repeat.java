// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// the days an appointment's coded repeat rule covers. The rule is the editor's
// "type^daily;days^N;times^K" / "type^weekly;weeks^N;dayof^monday:friday;until^yyyy-MM-dd" /
// "type^monthly;months^N;dayof^month|week;never^1" string, stored as sent.
package backend;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Repeat {

    /** A rule without an end ("never^1") is laid out this far ahead of its first day. */
    static final int OPEN_END_DAYS = 365;
    private static final int MAX_OCCURRENCES = 1000;
    private static final String[] WEEKDAYS =
            {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

    private Repeat() {
    }

    /** The days the rule covers from its first day; just the first day when the rule is empty or unknown. */
    static List<LocalDate> days(String rule, LocalDate first) {
        Map<String, String> map = decode(rule);
        String type = map.getOrDefault("type", "");
        int times = Integer.MAX_VALUE;
        LocalDate until = first.plusDays(OPEN_END_DAYS);
        if (map.containsKey("times")) {
            times = Math.max(1, parseInt(map.get("times"), 1));
            until = first.plusYears(10);
        } else if (map.containsKey("until")) {
            LocalDate d = Dates.parseDay(map.get("until"));
            if (d != null) {
                until = d;
            }
        }
        times = Math.min(times, MAX_OCCURRENCES);
        List<LocalDate> out = new ArrayList<>();
        switch (type) {
            case "daily":
                daily(first, Math.max(1, parseInt(map.get("days"), 1)), times, until, out);
                break;
            case "weekly":
                weekly(first, Math.max(1, parseInt(map.get("weeks"), 1)), map.getOrDefault("dayof", ""),
                        times, until, out);
                break;
            case "monthly":
                monthly(first, Math.max(1, parseInt(map.get("months"), 1)), "week".equals(map.get("dayof")),
                        times, until, out);
                break;
            default:
                out.add(first);
        }
        if (out.isEmpty()) {
            out.add(first);
        }
        return out;
    }

    /** A short text for the rule, like the editor's own ("Never.", "Daily, ends after 5 occurrences."). */
    static String text(String rule) {
        Map<String, String> map = decode(rule);
        String type = map.getOrDefault("type", "");
        StringBuilder out = new StringBuilder();
        switch (type) {
            case "daily": {
                int n = parseInt(map.get("days"), 1);
                out.append(n > 1 ? "Every " + n + " days" : "Daily");
                break;
            }
            case "weekly": {
                int n = parseInt(map.get("weeks"), 1);
                out.append(n > 1 ? "Every " + n + " weeks" : "Weekly");
                String dayof = map.getOrDefault("dayof", "");
                if (!dayof.isEmpty()) {
                    out.append(" on ").append(dayof.replace(":", ", "));
                }
                break;
            }
            case "monthly": {
                int n = parseInt(map.get("months"), 1);
                out.append(n > 1 ? "Every " + n + " months" : "Monthly");
                out.append("week".equals(map.get("dayof")) ? " on the same weekday" : " on the same day");
                break;
            }
            default:
                return "Never.";
        }
        if (map.containsKey("times")) {
            out.append(", ends after ").append(map.get("times")).append(" occurrences.");
        } else if (map.containsKey("until")) {
            out.append(", until ").append(map.get("until")).append('.');
        } else {
            out.append('.');
        }
        return out.toString();
    }

    static Map<String, String> decode(String rule) {
        Map<String, String> map = new HashMap<>();
        if (rule == null) {
            return map;
        }
        for (String section : rule.split(";")) {
            int idx = section.indexOf('^');
            if (idx > 0) {
                map.put(section.substring(0, idx).trim(), section.substring(idx + 1).trim());
            }
        }
        return map;
    }

    private static void daily(LocalDate first, int every, int times, LocalDate until, List<LocalDate> out) {
        for (LocalDate d = first; out.size() < times && !d.isAfter(until); d = d.plusDays(every)) {
            out.add(d);
        }
    }

    private static void weekly(LocalDate first, int every, String dayof, int times, LocalDate until,
                               List<LocalDate> out) {
        boolean[] on = new boolean[7];
        boolean any = false;
        for (String name : dayof.split(":")) {
            for (int i = 0; i < WEEKDAYS.length; i++) {
                if (WEEKDAYS[i].equals(name.trim().toLowerCase(Locale.ROOT))) {
                    on[i] = true;
                    any = true;
                }
            }
        }
        if (!any) {
            on[first.getDayOfWeek().getValue() - 1] = true;
        }
        LocalDate weekStart = first.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        while (out.size() < times && !weekStart.isAfter(until)) {
            for (int i = 0; i < 7 && out.size() < times; i++) {
                LocalDate d = weekStart.plusDays(i);
                if (on[i] && !d.isBefore(first) && !d.isAfter(until)) {
                    out.add(d);
                }
            }
            weekStart = weekStart.plusWeeks(every);
        }
    }

    private static void monthly(LocalDate first, int every, boolean byWeekday, int times, LocalDate until,
                                List<LocalDate> out) {
        int dayOfMonth = first.getDayOfMonth();
        int weekOfMonth = (dayOfMonth - 1) / 7;
        DayOfWeek weekday = first.getDayOfWeek();
        for (int k = 0; out.size() < times; k++) {
            LocalDate month = first.withDayOfMonth(1).plusMonths((long) k * every);
            if (month.isAfter(until)) {
                break;
            }
            LocalDate d;
            if (byWeekday) {
                d = month.with(TemporalAdjusters.firstInMonth(weekday)).plusWeeks(weekOfMonth);
                if (d.getMonth() != month.getMonth()) {
                    continue;
                }
            } else {
                if (dayOfMonth > month.lengthOfMonth()) {
                    continue;
                }
                d = month.withDayOfMonth(dayOfMonth);
            }
            if (!d.isBefore(first) && !d.isAfter(until)) {
                out.add(d);
            }
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
