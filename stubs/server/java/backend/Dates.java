// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// the date and time texts the app sends and reads.
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dates {

    /** The day picker's form and the login answer's f_date: 2025-1-5. */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d", Locale.US);
    /** Medium date of an en_US device, read by the editor: Jan 5, 2025. */
    static final DateTimeFormatter MEDIUM = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    /** Times shown in lists: 9:00 AM. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    /** The editor's start and end: 2025-01-05 09:00 AM. */
    static final DateTimeFormatter EDITOR = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.US);
    /** Stored moments (uploads, check-ins, messages): 2025-01-05 09:03:12. */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Chat and SMS dates: 2025-01-05 09:03. */
    static final DateTimeFormatter SHORT_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
    /** Chart labels: Jan 5. */
    static final DateTimeFormatter LABEL = DateTimeFormatter.ofPattern("MMM d", Locale.US);

    private static final DateTimeFormatter EDITOR_PARSE = new DateTimeFormatterBuilder()
            .parseCaseInsensitive().appendPattern("yyyy-MM-dd h:mm a").toFormatter(Locale.US);

    private static final Pattern NUMERIC = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2}).*");
    // Date.toString(): "Wed Dec 17 23:28:00 GMT+01:00 2025"
    private static final Pattern DATE_TO_STRING =
            Pattern.compile("^[A-Za-z]{3} ([A-Za-z]{3}) (\\d{1,2}) \\d{1,2}:\\d{2}:\\d{2} .*?(\\d{4})$");
    // Medium or long date: "Dec 17, 2025", "December 17, 2025"
    private static final Pattern NAMED = Pattern.compile("^([A-Za-z]{3,9})\\.? (\\d{1,2}), (\\d{4}).*");
    private static final Pattern SLASHED = Pattern.compile("^(\\d{1,2})/(\\d{1,2})/(\\d{2,4}).*");
    private static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";

    private Dates() {
    }

    /** Reads a day in any of the forms the app sends; null when none fits. */
    static LocalDate parseDay(String text) {
        if (text == null) {
            return null;
        }
        String s = clean(text);
        try {
            Matcher m = NUMERIC.matcher(s);
            if (m.matches()) {
                return LocalDate.of(num(m.group(1)), num(m.group(2)), num(m.group(3)));
            }
            m = DATE_TO_STRING.matcher(s);
            if (m.matches()) {
                return LocalDate.of(num(m.group(3)), month(m.group(1)), num(m.group(2)));
            }
            m = NAMED.matcher(s);
            if (m.matches()) {
                return LocalDate.of(num(m.group(3)), month(m.group(1)), num(m.group(2)));
            }
            m = SLASHED.matcher(s);
            if (m.matches()) {
                int year = num(m.group(3));
                return LocalDate.of(year < 100 ? 2000 + year : year, num(m.group(1)), num(m.group(2)));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /** Reads the editor's "yyyy-MM-dd hh:mm a" (or 24-hour "yyyy-MM-dd HH:mm"); null when neither fits. */
    static LocalDateTime parseEditor(String text) {
        if (text == null) {
            return null;
        }
        String s = clean(text);
        try {
            return LocalDateTime.parse(s, EDITOR_PARSE);
        } catch (DateTimeParseException e) {
            // try the next form
        }
        LocalDate day = parseDay(s);
        int space = s.indexOf(' ');
        if (day == null || space < 0) {
            return null;
        }
        LocalTime time = parseTime(s.substring(space + 1));
        return time == null ? null : day.atTime(time);
    }

    /** Reads "09:00", "9:00", "9:00 AM" or "09:00:00". */
    static LocalTime parseTime(String text) {
        String s = clean(text).toUpperCase(Locale.ROOT);
        Matcher m = Pattern.compile("^(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*(AM|PM)?$").matcher(s);
        if (!m.matches()) {
            return null;
        }
        int hour = num(m.group(1));
        int minute = num(m.group(2));
        if (m.group(4) != null) {
            hour = hour % 12 + ("PM".equals(m.group(4)) ? 12 : 0);
        }
        if (hour > 23 || minute > 59) {
            return null;
        }
        return LocalTime.of(hour, minute);
    }

    /** Hours between two times as "1.50". */
    static String hours(LocalTime start, LocalTime end) {
        return String.format(Locale.US, "%.2f", minutes(start, end) / 60.0);
    }

    static long minutes(LocalTime start, LocalTime end) {
        long m = java.time.Duration.between(start, end).toMinutes();
        return m < 0 ? m + 24 * 60 : m;
    }

    private static String clean(String text) {
        return text.replace('\u202f', ' ').replace('\u00a0', ' ').trim();
    }

    private static int num(String s) {
        return Integer.parseInt(s);
    }

    private static int month(String name) {
        int i = MONTHS.indexOf(name.substring(0, 3).toLowerCase(Locale.ROOT));
        if (i < 0 || i % 3 != 0) {
            throw new IllegalArgumentException("month " + name);
        }
        return i / 3 + 1;
    }
}
