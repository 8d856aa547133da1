// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.calendar.php: the admin calendar of a day by team, the editor's create / save / delete /
// status, the calendar's delete and move, and the appointment search.
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Calendar {

    private static final int SAVE_ALL = 3;

    private Calendar() {
    }

    /** php_ios_admin_calendar: f_date (Date.toString()); each team's header row and appointments that day. */
    static Map<String, Object> day(Api.Call c) {
        LocalDate day = Dates.parseDay(c.get("f_date"));
        if (day == null) {
            day = c.today;
        }
        List<Data.Occurrence> all = c.data.occurrencesOn(day);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Data.Team t : c.data.teams.values()) {
            rows.add(header(c, t.id, t.name, t.bgColor, t.textColor, day));
            for (Data.Occurrence o : all) {
                if (t.id.equals(o.teamId)) {
                    rows.add(Api.calendarRow(c, o));
                }
            }
        }
        List<Map<String, Object>> unassigned = new ArrayList<>();
        for (Data.Occurrence o : all) {
            if (c.data.team(o.teamId) == null) {
                unassigned.add(Api.calendarRow(c, o));
            }
        }
        if (!unassigned.isEmpty()) {
            rows.add(header(c, Data.NO_TEAM, "No Team", Data.NO_TEAM_BG, Data.NO_TEAM_TEXT, day));
            rows.addAll(unassigned);
        }
        Map<String, Object> m = Api.ok();
        m.put("f_date", Dates.MEDIUM.format(day));
        m.put("data", rows);
        m.put("teams", Api.teamList(c));
        return m;
    }

    private static Map<String, Object> header(Api.Call c, String id, String name, String bg, String text,
                                              LocalDate day) {
        List<String> members = c.data.membersOn(id, day);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("f_team_header", 1);
        m.put("catid", id);
        m.put("teamid", id);
        m.put("name", name);
        m.put("bg_color", bg);
        m.put("text_color", text);
        m.put("rawDataMembers", String.join(", ", members));
        return m;
    }

    /** php_ios_admin_calendar_create: a new appointment (a_data {"id": client}) or a duplicate (a_data = the original row). */
    static Map<String, Object> create(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Map<String, Object> source = Json.obj(f, "a_data");
        String clientId = Json.str(source, "client_id");
        if (clientId.isEmpty()) {
            clientId = Json.str(source, "id");
        }
        Data.Client client = c.data.client(clientId);
        if (client == null || client.deleted) {
            return Api.error("Choose a client for the appointment.");
        }
        LocalDateTime start = Dates.parseEditor(Json.str(f, "inputStart"));
        if (start == null) {
            LocalDate day = Dates.parseDay(Json.str(f, "f_date"));
            start = (day == null ? c.today : day).atTime(9, 0);
        }
        LocalDateTime end = Dates.parseEditor(Json.str(f, "inputEnd"));
        if (end == null || !end.isAfter(start)) {
            end = start.plusHours(1);
        }
        Data.Appointment a = new Data.Appointment();
        a.eid = c.data.newId();
        a.clientId = client.id;
        a.rule = Json.str(f, "p_repeat_data_coded");
        c.data.appointments.put(a.eid, a);

        Data.Occurrence model = new Data.Occurrence();
        model.eid = a.eid;
        model.start = start.toLocalTime();
        model.end = end.toLocalTime();
        String team = Json.str(source, "teamid");
        model.teamId = c.data.team(team) == null ? Data.NO_TEAM : team;
        model.paid = paidCode(f);
        setInputs(c, model, f, client);

        List<String> oids = new ArrayList<>();
        for (LocalDate d : Repeat.days(a.rule, start.toLocalDate())) {
            Data.Occurrence o = copy(c, model, d);
            if (oids.isEmpty()) {
                o.paid = model.paid;
            }
            oids.add(String.valueOf(o.oid));
        }
        Map<String, Object> m = Api.ok();
        m.put("eid", String.valueOf(a.eid));
        m.put("oids", oids);
        return m;
    }

    /** php_ios_admin_calendar_save: b_save_type 1 changes this occurrence, 3 this and the following ones. */
    static Map<String, Object> save(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        Data.Appointment a = c.data.appointment(o.eid);
        Data.Client client = c.data.client(a.clientId);
        LocalDate oldDate = o.date;
        List<Data.Occurrence> following = following(c, o);

        LocalDateTime start = Dates.parseEditor(Json.str(f, "inputStart"));
        LocalDateTime end = Dates.parseEditor(Json.str(f, "inputEnd"));
        if (start != null) {
            o.date = start.toLocalDate();
            o.start = start.toLocalTime();
        }
        if (end != null && end.toLocalTime().isAfter(o.start)) {
            o.end = end.toLocalTime();
        } else if (!o.end.isAfter(o.start)) {
            o.end = o.start.plusHours(1);
        }
        setInputs(c, o, f, client);
        o.paid = paidCode(f);

        if (saveType(f) == SAVE_ALL) {
            for (Data.Occurrence next : following) {
                next.start = o.start;
                next.end = o.end;
                next.subject = o.subject;
                next.price = o.price;
                next.description = o.description;
                next.notes = o.notes;
                next.address = o.address;
                next.lat = o.lat;
                next.lng = o.lng;
            }
        }

        String rule = Json.str(f, "p_repeat_data_coded");
        if (intOf(f, "p_repeat_type") != 0 && !rule.equals(a.rule)) {
            // A new rule lays out the days after this occurrence again.
            a.rule = rule;
            for (Data.Occurrence next : following) {
                c.data.occurrences.remove(next.oid);
            }
            List<LocalDate> days = Repeat.days(rule, o.date);
            for (LocalDate d : days.subList(1, days.size())) {
                copy(c, o, d);
            }
        }
        Map<String, Object> m = Api.ok();
        m.put("eid", String.valueOf(o.eid));
        m.put("oid", String.valueOf(o.oid));
        m.put("moved_from", Dates.DAY.format(oldDate));
        return m;
    }

    /** php_ios_admin_calendar_delete_editor: b_save_type 1 deletes this occurrence, 3 also the following ones. */
    static Map<String, Object> deleteEditor(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        List<Data.Occurrence> gone = new ArrayList<>();
        gone.add(o);
        if (saveType(f) == SAVE_ALL) {
            gone.addAll(following(c, o));
        }
        for (Data.Occurrence g : gone) {
            remove(c, g);
        }
        Map<String, Object> m = Api.ok();
        m.put("deleted", gone.size());
        return m;
    }

    /** php_ios_admin_calendar_delete: oid_array {"oid": eid, ...} of the day f_date (the calendar's medium date). */
    static Map<String, Object> delete(Api.Call c) {
        Map<String, Object> ids = Json.readObject(c.get("oid_array"));
        int count = 0;
        for (Map.Entry<String, Object> e : ids.entrySet()) {
            Data.Occurrence o = onDay(c, e.getKey());
            if (o != null && String.valueOf(o.eid).equals(Json.str(ids, e.getKey()))) {
                remove(c, o);
                count++;
            }
        }
        if (count == 0) {
            return Api.error("No appointments found to delete.");
        }
        Map<String, Object> m = Api.ok();
        m.put("deleted", count);
        return m;
    }

    /** php_ios_admin_calendar_move: oid_array ["oid", ...] of the day f_date to team t_id. */
    static Map<String, Object> move(Api.Call c) {
        String team = c.get("t_id");
        if (c.data.team(team) == null && !Data.NO_TEAM.equals(team)) {
            return Api.error("Unknown team.");
        }
        int count = 0;
        for (String oid : Json.flatStrings(Json.read(c.get("oid_array")))) {
            Data.Occurrence o = onDay(c, oid);
            if (o != null) {
                o.teamId = team;
                count++;
            }
        }
        if (count == 0) {
            return Api.error("No appointments found to move.");
        }
        Map<String, Object> m = Api.ok();
        m.put("moved", count);
        return m;
    }

    /** php_ios_admin_calendar_status_set: f_data {a_data: the row, p_paid: 0..3}. */
    static Map<String, Object> status(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        int paid = intOf(f, "p_paid");
        if (paid < 0 || paid > 3) {
            return Api.error("Unknown status.");
        }
        o.paid = paid;
        Map<String, Object> m = Api.ok();
        m.put("f_status", o.status(c.today));
        return m;
    }

    /** php_ios_admin_calendar_search: f_data {"f_search": text}; hits by client name, phone or address. */
    static Map<String, Object> search(Api.Call c) {
        String text = Json.str(c.json("f_data"), "f_search").trim();
        List<Map<String, Object>> upcoming = new ArrayList<>();
        List<Map<String, Object>> past = new ArrayList<>();
        Map<String, Object> upcomingOids = new LinkedHashMap<>();
        Map<String, Object> pastOids = new LinkedHashMap<>();
        for (Data.Appointment a : c.data.appointments.values()) {
            List<Data.Occurrence> all = c.data.occurrencesOf(a.eid);
            if (all.isEmpty() || !matches(c, a, all, text)) {
                continue;
            }
            List<Data.Occurrence> before = new ArrayList<>();
            List<Data.Occurrence> after = new ArrayList<>();
            for (Data.Occurrence o : all) {
                (o.date.isBefore(c.today) ? before : after).add(o);
            }
            java.util.Collections.reverse(before);
            String eid = String.valueOf(a.eid);
            if (!after.isEmpty()) {
                upcoming.add(hit(c, a, after));
                upcomingOids.put(eid, occurrenceList(c, after));
            }
            if (!before.isEmpty()) {
                past.add(hit(c, a, before));
                pastOids.put(eid, occurrenceList(c, before));
            }
        }
        Map<String, Object> m = Api.ok();
        m.put("f_search", text);
        m.put("upcoming_eid", upcoming);
        m.put("past_eid", past);
        m.put("upcoming_oid", upcomingOids);
        m.put("past_oid", pastOids);
        return m;
    }

    private static boolean matches(Api.Call c, Data.Appointment a, List<Data.Occurrence> all, String text) {
        if (text.isEmpty()) {
            return true;
        }
        Data.Client cl = c.data.client(a.clientId);
        String wanted = text.toLowerCase(Locale.ROOT);
        List<String> fields = new ArrayList<>();
        if (cl != null) {
            fields.add(cl.name);
            fields.add(cl.address());
        }
        for (Data.Occurrence o : all) {
            fields.add(o.address);
        }
        for (String field : fields) {
            if (field.toLowerCase(Locale.ROOT).contains(wanted)) {
                return true;
            }
        }
        String digits = Data.phoneKey(text);
        return cl != null && text.matches("[+0-9 ().-]+") && digits.length() >= 3
                && Data.phoneKey(cl.phone).contains(digits);
    }

    private static Map<String, Object> hit(Api.Call c, Data.Appointment a, List<Data.Occurrence> list) {
        Data.Occurrence first = list.get(0);
        Data.Client cl = c.data.client(a.clientId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("eid", String.valueOf(a.eid));
        m.put("membername", cl == null ? "" : cl.name);
        m.put("subject", first.subject);
        m.put("address", first.address);
        m.put("start_time", Dates.MEDIUM.format(first.date) + " " + Dates.TIME.format(first.start));
        m.put("occurrences", list.size());
        return m;
    }

    private static List<Map<String, Object>> occurrenceList(Api.Call c, List<Data.Occurrence> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Data.Occurrence o : list) {
            out.add(Api.searchOccurrence(c, o));
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    /** The occurrence oid when it falls on the day f_date names (the calendar's shown day). */
    private static Data.Occurrence onDay(Api.Call c, String oid) {
        Data.Occurrence o = c.data.occurrence(oid);
        return o != null && o.date.equals(Dates.parseDay(c.get("f_date"))) ? o : null;
    }

    /** The occurrence a_data names by oid (or by eid and the f_date day). */
    private static Data.Occurrence target(Api.Call c, Map<String, Object> f) {
        Map<String, Object> row = Json.obj(f, "a_data");
        Data.Occurrence o = c.data.occurrence(Json.str(row, "oid"));
        if (o != null) {
            return o;
        }
        LocalDate day = Dates.parseDay(Json.str(f, "f_date"));
        for (Data.Occurrence each : c.data.occurrences.values()) {
            if (String.valueOf(each.eid).equals(Json.str(row, "eid")) && each.date.equals(day)) {
                return each;
            }
        }
        return null;
    }

    /** The later occurrences of the same appointment. */
    private static List<Data.Occurrence> following(Api.Call c, Data.Occurrence o) {
        List<Data.Occurrence> out = new ArrayList<>();
        for (Data.Occurrence each : c.data.occurrencesOf(o.eid)) {
            if (each != o && Data.BY_TIME.compare(each, o) > 0) {
                out.add(each);
            }
        }
        return out;
    }

    private static void setInputs(Api.Call c, Data.Occurrence o, Map<String, Object> f, Data.Client client) {
        o.subject = Json.str(f, "inputSubject");
        o.price = Json.str(f, "inputPrice");
        o.description = Json.str(f, "inputDescription");
        o.notes = Json.str(f, "inputNotes");
        String address = Json.str(f, "inputAddress").trim();
        if (address.isEmpty() && client != null) {
            address = client.address();
        }
        if (!address.equals(o.address) || o.lat == null) {
            o.address = address;
            Double[] at = client != null && Data.normal(address).equals(Data.normal(client.address()))
                    ? new Double[]{client.lat, client.lng} : c.data.locate(address);
            o.lat = at == null ? null : at[0];
            o.lng = at == null ? null : at[1];
        }
    }

    /** A new occurrence on a day, with the model's times and texts. */
    private static Data.Occurrence copy(Api.Call c, Data.Occurrence model, LocalDate day) {
        Data.Occurrence o = new Data.Occurrence();
        o.oid = c.data.newId();
        o.eid = model.eid;
        o.date = day;
        o.start = model.start;
        o.end = model.end;
        o.teamId = model.teamId;
        o.subject = model.subject;
        o.price = model.price;
        o.description = model.description;
        o.notes = model.notes;
        o.address = model.address;
        o.lat = model.lat;
        o.lng = model.lng;
        c.data.occurrences.put(o.oid, o);
        return o;
    }

    /** Removes an occurrence, and its appointment once none is left. */
    private static void remove(Api.Call c, Data.Occurrence o) {
        c.data.occurrences.remove(o.oid);
        if (c.data.occurrencesOf(o.eid).isEmpty()) {
            c.data.appointments.remove(o.eid);
            for (Data.User u : c.data.users.values()) {
                if (u.gpsEid == o.eid) {
                    u.gpsEid = 0;
                }
            }
        }
    }

    private static int paidCode(Map<String, Object> f) {
        int paid = intOf(f, "p_paid");
        return paid < 0 || paid > 3 ? 0 : paid;
    }

    private static int saveType(Map<String, Object> f) {
        return intOf(f, "b_save_type");
    }

    private static int intOf(Map<String, Object> f, String key) {
        try {
            return (int) Double.parseDouble(Json.str(f, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
