// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.gps.php: check-in and check-out (php_ios_gps_login / php_ios_gps_logout), the tracking
// service's positions (php_ios_gps_update), worked hours over a range (php_ios_gps_hours) and the
// admin's map of staff and appointments (php_ios_admin_gps).
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Gps {

    private Gps() {
    }

    /** php_ios_gps_login: uid, oid, eid, lat, long; stamps the check-in and makes eid the user's gpseid. */
    static Map<String, Object> login(Api.Call c) {
        Data.Occurrence o = occurrence(c);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        o.checkUserId = c.user.id;
        o.loginTime = LocalDateTime.now();
        o.loginLat = number(c.get("lat"));
        o.loginLng = number(c.get("long"));
        o.logoutTime = null;
        o.logoutLat = null;
        o.logoutLng = null;
        c.user.gpsEid = o.eid;
        track(c.user, o.loginLat, o.loginLng);
        Map<String, Object> m = Api.ok();
        m.put("gpseid", c.user.gpsEid);
        m.put("oid", String.valueOf(o.oid));
        m.put("f_login_time", Dates.TIME.format(o.loginTime));
        return m;
    }

    /** php_ios_gps_logout: stamps the check-out of the appointment the user is checked in to. */
    static Map<String, Object> logout(Api.Call c) {
        Data.Occurrence o = occurrence(c);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        if (o.loginTime == null) {
            return Api.error("Not checked in to this appointment.");
        }
        o.logoutTime = LocalDateTime.now();
        o.logoutLat = number(c.get("lat"));
        o.logoutLng = number(c.get("long"));
        if (c.user.gpsEid == o.eid) {
            c.user.gpsEid = 0;
        }
        track(c.user, o.logoutLat, o.logoutLng);
        Map<String, Object> m = Api.ok();
        m.put("gpseid", c.user.gpsEid);
        m.put("oid", String.valueOf(o.oid));
        m.put("f_login_time", Dates.TIME.format(o.loginTime));
        m.put("f_logout_time", Dates.TIME.format(o.logoutTime));
        return m;
    }

    /** php_ios_gps_update: lat, lng; keeps the user's position. */
    static Map<String, Object> update(Api.Call c) {
        Double lat = number(c.get("lat"));
        Double lng = number(c.get("lng"));
        if (lat == null || lng == null) {
            return Api.error("Missing position.");
        }
        track(c.user, lat, lng);
        Data.Position p = c.user.lastPosition();
        Map<String, Object> m = Api.ok();
        m.put("lat", p.lat);
        m.put("lng", p.lng);
        m.put("time", Dates.STAMP.format(p.time));
        return m;
    }

    /**
     * php_ios_gps_hours: f_hours_start, f_hours_end (yyyy-M-d); the appointments the user checked in
     * to in that range, with check-in and check-out times and the minutes worked.
     */
    static Map<String, Object> hours(Api.Call c) {
        LocalDate from = Dates.parseDay(c.get("f_hours_start"));
        LocalDate to = Dates.parseDay(c.get("f_hours_end"));
        if (from == null || to == null) {
            return Api.error("Unreadable date range.");
        }
        if (to.isBefore(from)) {
            LocalDate swap = from;
            from = to;
            to = swap;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        long total = 0;
        for (Data.Occurrence o : c.data.occurrencesBetween(from, to)) {
            if (o.loginTime == null || !c.user.id.equals(o.checkUserId)) {
                continue;
            }
            Map<String, Object> row = Api.dayRow(c, o);
            long worked = o.workedMinutes();
            row.put("f_login_datetime", Dates.STAMP.format(o.loginTime));
            row.put("f_logout_datetime", o.logoutTime == null ? null : Dates.STAMP.format(o.logoutTime));
            row.put("f_worked_minutes", worked);
            row.put("f_worked_hours", hoursText(worked));
            rows.add(row);
            total += worked;
        }
        Map<String, Object> m = Api.ok();
        m.put("f_hours_start", Dates.DAY.format(from));
        m.put("f_hours_end", Dates.DAY.format(to));
        m.put("data", rows);
        m.put("total_minutes", total);
        m.put("total_hours", hoursText(total));
        return m;
    }

    /** php_ios_admin_gps: teams, each team's members at their last position, and today's appointments. */
    static Map<String, Object> admin(Api.Call c) {
        List<Map<String, Object>> teams = new ArrayList<>();
        for (Data.Team t : c.data.teams.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("teamid", t.id);
            m.put("teamname", t.name);
            m.put("bgcolor", t.bgColor);
            m.put("textcolor", t.textColor);
            teams.add(m);
        }
        Map<String, Object> teamData = new LinkedHashMap<>();
        for (Data.User u : c.data.users.values()) {
            Data.Position p = u.lastPosition();
            if (p == null) {
                continue;
            }
            String teamId = u.teamOn(c.today);
            Data.Team t = c.data.team(teamId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("memberid", u.id);
            m.put("membername", u.name);
            m.put("teamid", t == null ? Data.NO_TEAM : t.id);
            m.put("teamname", t == null ? "No team" : t.name);
            m.put("bgcolour", Api.teamBg(c, teamId));
            m.put("latnum", String.valueOf(p.lat));
            m.put("lngnum", String.valueOf(p.lng));
            m.put("f_time", Dates.STAMP.format(p.time));
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) teamData.computeIfAbsent(t == null ? Data.NO_TEAM : t.id,
                    k -> new ArrayList<>());
            list.add(m);
        }
        List<Map<String, Object>> appointments = new ArrayList<>();
        for (Data.Occurrence o : c.data.occurrencesOn(c.today)) {
            if (o.lat == null || o.lng == null) {
                continue;
            }
            Data.Appointment a = c.data.appointment(o.eid);
            Data.Client cl = c.data.client(a.clientId);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("eid", String.valueOf(o.eid));
            m.put("oid", String.valueOf(o.oid));
            m.put("teamid", o.teamId);
            m.put("subject", o.subject);
            m.put("clientname", cl == null ? "" : cl.name);
            m.put("address", o.address);
            m.put("start_time", Dates.TIME.format(o.start));
            m.put("latnum", String.valueOf(o.lat));
            m.put("lngnum", String.valueOf(o.lng));
            m.put("bgcolour", Api.teamBg(c, o.teamId));
            appointments.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("varTeams", teams);
        data.put("varTeamData", teamData);
        data.put("varListTeams", appointments);
        Map<String, Object> m = Api.ok();
        m.put("data", data);
        return m;
    }

    private static Data.Occurrence occurrence(Api.Call c) {
        Data.Occurrence o = c.data.occurrence(c.get("oid"));
        if (o != null && String.valueOf(o.eid).equals(c.get("eid").trim())) {
            return o;
        }
        return null;
    }

    private static void track(Data.User u, Double lat, Double lng) {
        if (lat != null && lng != null) {
            u.positions.add(new Data.Position(lat, lng, LocalDateTime.now()));
            if (u.positions.size() > 500) {
                u.positions.remove(0);
            }
        }
    }

    private static Double number(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String hoursText(long minutes) {
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
