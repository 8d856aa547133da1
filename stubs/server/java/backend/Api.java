// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// what every function shares: the call (request, checked user, data), answers, and the rows
// several screens read (the day list, the calendar, search results, photos).
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Api {

    private Api() {
    }

    /** One function the app names in its "function" field. */
    interface Function {
        Map<String, Object> run(Call c);
    }

    /** One request with its checked user. */
    static final class Call {
        final Data data;
        final Request req;
        final Data.User user;
        final LocalDate today = LocalDate.now();

        Call(Data data, Request req, Data.User user) {
            this.data = data;
            this.req = req;
            this.user = user;
        }

        String get(String field) {
            return req.get(field);
        }

        /** The f_data (or other) field read as a JSON object. */
        Map<String, Object> json(String field) {
            return Json.readObject(req.get(field));
        }

        /** Where a stored file is served, on the host the request came to. */
        String fileUrl(Data.StoredFile f) {
            return base() + "/files/" + f.id + "/" + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20");
        }

        String base() {
            String host = req.host == null || req.host.isEmpty() ? "app.scheduler.example" : req.host;
            return "https://" + host;
        }
    }

    // ---------------------------------------------------------------- answers

    static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", false);
        return m;
    }

    static Map<String, Object> error(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", true);
        m.put("message", message);
        return m;
    }

    // ---------------------------------------------------------------- shared rows

    /** The login / refresh answer: the user and the user's appointments on a day. */
    static Map<String, Object> dayAnswer(Call c, Data.User u, LocalDate day) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Data.Occurrence o : c.data.dayOf(u, day)) {
            rows.add(dayRow(c, o));
        }
        Map<String, Object> m = ok();
        m.put("user", userJson(c, u, day));
        // The app builds its list only when b_appointments is false.
        m.put("b_appointments", rows.isEmpty());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("f_date", Dates.DAY.format(day));
        data.put("t_appointments", rows);
        m.put("data", data);
        return m;
    }

    static Map<String, Object> userJson(Call c, Data.User u, LocalDate day) {
        Map<String, Object> m = new LinkedHashMap<>();
        String team = u.teamOn(day);
        m.put("id", u.id);
        m.put("u_id", u.companyId);
        m.put("name", u.name);
        m.put("email", u.email);
        m.put("phone", u.phone);
        m.put("password", u.password);
        m.put("access", u.access);
        m.put("teamid", team);
        m.put("team_txt", c.data.teamName(team));
        m.put("gpseid", u.gpsEid);
        m.put("a_schedule_day", u.scheduleDays);
        m.put("f_date", Dates.DAY.format(day));
        m.put("f_date_server", Dates.DAY.format(c.today));
        m.put("marketing_enabled", u.marketing);
        m.put("sms_enabled", u.sms);
        m.put("gps_enabled", u.gps);
        m.put("manager_logbook", u.managerLogbook);
        m.put("email_enabled", u.emailEnabled);
        m.put("quickbooks_enabled", u.quickbooks);
        m.put("stripe_account_connect_id", u.stripeConnectId);
        m.put("stripe_debug_mode", u.stripeDebug);
        m.put("stripe_test_key", u.stripeTestKey);
        m.put("stripe_key", u.stripeKey);
        m.put("company", c.data.company.name);
        m.put("office_name", c.data.company.officeName);
        return m;
    }

    /** One appointment of the field user's day list (t_appointments), also read by the detail screen. */
    static Map<String, Object> dayRow(Call c, Data.Occurrence o) {
        Data.Appointment a = c.data.appointment(o.eid);
        Data.Client cl = c.data.client(a.clientId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("eid", String.valueOf(o.eid));
        m.put("oid", String.valueOf(o.oid));
        m.put("avatar", "");
        m.put("client_id", a.clientId);
        m.put("clientname", cl == null ? "" : cl.name);
        m.put("address", o.address);
        m.put("description", o.description);
        m.put("subject", o.subject);
        m.put("f_date", Dates.DAY.format(o.date));
        m.put("f_start_time", Dates.TIME.format(o.start));
        m.put("f_end_time", Dates.TIME.format(o.end));
        m.put("f_hours", Dates.hours(o.start, o.end));
        m.put("f_login_time", o.loginTime == null ? null : Dates.TIME.format(o.loginTime));
        m.put("f_logout_time", o.logoutTime == null ? null : Dates.TIME.format(o.logoutTime));
        m.put("c_phonenumber", cl == null ? "" : cl.phone);
        m.put("c_email", cl == null ? "" : cl.email);
        m.put("teamid", o.teamId);
        m.put("team_txt", c.data.teamName(o.teamId));
        m.put("bg_color", teamBg(c, o.teamId));
        if (o.lat != null && o.lng != null) {
            m.put("e_lat", o.lat);
            m.put("e_long", o.lng);
        }
        m.put("price", o.price);
        m.put("f_status", o.status(c.today));
        m.put("o_notes", o.notes);
        m.put("f_photos", photos(c, a));
        return m;
    }

    /** One appointment row of the admin calendar (php_ios_admin_calendar data[]), also the editor's JSON_SCHEDULE. */
    static Map<String, Object> calendarRow(Call c, Data.Occurrence o) {
        Data.Appointment a = c.data.appointment(o.eid);
        Data.Client cl = c.data.client(a.clientId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("eid", String.valueOf(o.eid));
        m.put("oid", String.valueOf(o.oid));
        m.put("client_id", a.clientId);
        m.put("clientname", cl == null ? "" : cl.name);
        m.put("phone_number", cl == null ? "" : cl.phone);
        m.put("email_address", cl == null ? "" : cl.email);
        m.put("subject", o.subject);
        m.put("address", o.address);
        m.put("e_lat", o.lat == null ? "" : String.valueOf(o.lat));
        m.put("e_long", o.lng == null ? "" : String.valueOf(o.lng));
        m.put("f_date", Dates.MEDIUM.format(o.date));
        m.put("start_time", Dates.TIME.format(o.start));
        m.put("end_time", Dates.TIME.format(o.end));
        m.put("hours", Dates.hours(o.start, o.end));
        m.put("f_hours", Dates.hours(o.start, o.end));
        m.put("start_date_format", Dates.EDITOR.format(o.date.atTime(o.start)));
        m.put("end_date_format", Dates.EDITOR.format(o.date.atTime(o.end)));
        m.put("teamid", o.teamId);
        m.put("team_txt", c.data.teamName(o.teamId));
        m.put("bg_color", teamBg(c, o.teamId));
        m.put("text_color", teamText(c, o.teamId));
        m.put("price", o.price);
        m.put("f_status", String.valueOf(o.status(c.today)));
        m.put("description", o.description);
        m.put("occurrence", a.rule);
        m.put("occurrence_text", Repeat.text(a.rule));
        m.put("o_notes", o.notes);
        m.put("f_photos", photos(c, a));
        m.put("f_login_time", o.loginTime == null ? "" : Dates.TIME.format(o.loginTime));
        m.put("f_logout_time", o.logoutTime == null ? "" : Dates.TIME.format(o.logoutTime));
        m.put("enabled", "true");
        return m;
    }

    /** One occurrence of a search hit, also the editor's JSON_SEARCH. */
    static Map<String, Object> searchOccurrence(Call c, Data.Occurrence o) {
        Map<String, Object> m = calendarRow(c, o);
        m.put("membername", m.get("clientname"));
        m.put("priceest", o.price);
        m.put("f_status", o.status(c.today));
        m.put("a_notes", o.notes);
        m.put("totalhours", Dates.hours(o.start, o.end));
        return m;
    }

    /** An appointment's files as the screens read them (ViewPhoto). */
    static List<Map<String, Object>> photos(Call c, Data.Appointment a) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.StoredFile f : a.photos) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("id", f.id);
            p.put("full_url", c.fileUrl(f));
            p.put("upload_time", Dates.STAMP.format(f.time));
            p.put("mime_type", f.mime);
            p.put("old_name", f.name);
            list.add(p);
        }
        return list;
    }

    static List<String> urls(Call c, List<Data.StoredFile> files) {
        List<String> list = new ArrayList<>();
        for (Data.StoredFile f : files) {
            list.add(c.fileUrl(f));
        }
        return list;
    }

    static String teamBg(Call c, String teamId) {
        Data.Team t = c.data.team(teamId);
        return t == null ? Data.NO_TEAM_BG : t.bgColor;
    }

    static String teamText(Call c, String teamId) {
        Data.Team t = c.data.team(teamId);
        return t == null ? Data.NO_TEAM_TEXT : t.textColor;
    }

    /** The team list of the calendar and team screens. */
    static List<Map<String, Object>> teamList(Call c) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.Team t : c.data.teams.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("catid", t.id);
            m.put("name", t.name);
            m.put("bg_color", t.bgColor);
            m.put("text_color", t.textColor);
            list.add(m);
        }
        return list;
    }

    /** A user's display name, the office's name for "0". */
    static String nameOf(Call c, String userId) {
        if ("0".equals(userId)) {
            return c.data.company.officeName;
        }
        Data.User u = c.data.users.get(userId);
        return u == null ? "" : u.name;
    }
}
