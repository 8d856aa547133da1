// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// reads the seed file it ships (seed.txt) into fresh data. Days in the seed are relative to the
// day it is read ("+0" today, "-2" two days ago).
//
// Format: one record a line, "kind key=value | key=value | ...". Blank lines and lines starting
// with '#' are skipped. Kinds: company, team, user, client, appointment, sms, chat.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

final class Seed {

    private Seed() {
    }

    static Data load(Path file, LocalDate today) throws IOException {
        Data data = new Data();
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            int space = text.indexOf(' ');
            String kind = space < 0 ? text : text.substring(0, space);
            Map<String, String> v = values(space < 0 ? "" : text.substring(space + 1));
            try {
                switch (kind) {
                    case "company":
                        company(data, v);
                        break;
                    case "team":
                        team(data, v);
                        break;
                    case "user":
                        user(data, v);
                        break;
                    case "client":
                        client(data, v, today);
                        break;
                    case "appointment":
                        appointment(data, v, today);
                        break;
                    case "sms":
                        sms(data, v, today);
                        break;
                    case "chat":
                        chat(data, v, today);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown kind " + kind);
                }
            } catch (RuntimeException e) {
                throw new IOException("seed line " + lineNo + ": " + e.getMessage(), e);
            }
        }
        return data;
    }

    private static Map<String, String> values(String rest) {
        Map<String, String> v = new HashMap<>();
        for (String piece : rest.split("\\|")) {
            int eq = piece.indexOf('=');
            if (eq > 0) {
                v.put(piece.substring(0, eq).trim(), piece.substring(eq + 1).trim());
            }
        }
        return v;
    }

    private static void company(Data data, Map<String, String> v) {
        data.company.id = need(v, "id");
        data.company.name = v.getOrDefault("name", "");
        data.company.officeName = v.getOrDefault("office", data.company.name);
    }

    private static void team(Data data, Map<String, String> v) {
        Data.Team t = new Data.Team();
        t.id = need(v, "id");
        t.name = v.getOrDefault("name", "");
        t.bgColor = v.getOrDefault("bg", t.bgColor);
        t.textColor = v.getOrDefault("text", t.textColor);
        data.teams.put(t.id, t);
    }

    private static void user(Data data, Map<String, String> v) {
        Data.User u = new Data.User();
        u.id = need(v, "id");
        u.companyId = data.company.id;
        u.name = v.getOrDefault("name", "");
        u.email = need(v, "email");
        u.password = need(v, "password");
        u.phone = v.getOrDefault("phone", "");
        u.access = Integer.parseInt(v.getOrDefault("access", "0"));
        u.teamId = v.getOrDefault("team", Data.NO_TEAM);
        u.scheduleDays = Integer.parseInt(v.getOrDefault("a_schedule_day", "0"));
        u.marketing = flag(v, "marketing_enabled");
        u.sms = flag(v, "sms_enabled");
        u.gps = flag(v, "gps_enabled");
        u.managerLogbook = flag(v, "manager_logbook");
        u.emailEnabled = flag(v, "email_enabled");
        u.quickbooks = flag(v, "quickbooks_enabled");
        u.stripeDebug = !"false".equals(v.getOrDefault("stripe_debug_mode", "true"));
        u.stripeConnectId = v.getOrDefault("stripe_account_connect_id", "");
        u.stripeTestKey = v.getOrDefault("stripe_test_key", "");
        u.stripeKey = v.getOrDefault("stripe_key", "");
        data.users.put(u.id, u);
        bump(data, u.id);
    }

    private static void client(Data data, Map<String, String> v, LocalDate today) {
        Data.Client c = new Data.Client();
        c.id = need(v, "id");
        c.name = v.getOrDefault("name", "");
        c.phone = v.getOrDefault("phone", "");
        c.email = v.getOrDefault("email", "");
        c.number = v.getOrDefault("number", "");
        c.street = v.getOrDefault("street", "");
        c.city = v.getOrDefault("city", "");
        c.state = v.getOrDefault("state", "");
        c.zip = v.getOrDefault("zip", "");
        c.country = v.getOrDefault("country", "");
        c.notes = v.getOrDefault("notes", "");
        c.marketingFlag = v.getOrDefault("marketing", "");
        c.referral = v.getOrDefault("referral", "");
        c.lat = v.containsKey("lat") ? Double.valueOf(v.get("lat")) : null;
        c.lng = v.containsKey("lng") ? Double.valueOf(v.get("lng")) : null;
        c.created = day(v.getOrDefault("created", "+0"), today);
        data.clients.put(c.id, c);
        bump(data, c.id);
    }

    private static void appointment(Data data, Map<String, String> v, LocalDate today) {
        Data.Appointment a = new Data.Appointment();
        a.eid = Integer.parseInt(need(v, "eid"));
        a.clientId = need(v, "client");
        a.rule = v.getOrDefault("repeat", "");
        Data.Client c = data.client(a.clientId);
        if (c == null) {
            throw new IllegalArgumentException("no client " + a.clientId);
        }
        data.appointments.put(a.eid, a);
        bump(data, String.valueOf(a.eid));
        LocalDate first = day(need(v, "date"), today);
        for (LocalDate d : Repeat.days(a.rule, first)) {
            Data.Occurrence o = new Data.Occurrence();
            o.oid = data.newId();
            o.eid = a.eid;
            o.date = d;
            o.start = LocalTime.parse(need(v, "start"));
            o.end = LocalTime.parse(need(v, "end"));
            o.teamId = v.getOrDefault("team", Data.NO_TEAM);
            o.subject = v.getOrDefault("subject", "");
            o.price = v.getOrDefault("price", "");
            o.description = v.getOrDefault("description", "");
            o.notes = v.getOrDefault("notes", "");
            o.address = c.address();
            o.lat = c.lat;
            o.lng = c.lng;
            data.occurrences.put(o.oid, o);
        }
    }

    private static void sms(Data data, Map<String, String> v, LocalDate today) {
        Data.SmsThread t = data.threadFor(need(v, "phone"), "");
        Data.SmsMessage m = new Data.SmsMessage();
        m.key = data.newId();
        m.office = "office".equals(v.getOrDefault("from", "client"));
        m.text = v.getOrDefault("text", "");
        m.time = LocalDateTime.of(day(v.getOrDefault("date", "+0"), today), LocalTime.parse(v.getOrDefault("time", "08:00")));
        m.read = !flag(v, "unread");
        t.messages.add(m);
    }

    /** A chat message: from and to are user ids, "0" the office; by is the admin who wrote for the office. */
    private static void chat(Data data, Map<String, String> v, LocalDate today) {
        Data.ChatMessage m = new Data.ChatMessage();
        m.key = data.newId();
        m.fromId = need(v, "from");
        m.toId = need(v, "to");
        m.senderUserId = v.getOrDefault("by", m.fromId);
        m.text = v.getOrDefault("text", "");
        m.time = LocalDateTime.of(day(v.getOrDefault("date", "+0"), today), LocalTime.parse(v.getOrDefault("time", "08:00")));
        m.read = !flag(v, "unread");
        data.chat.add(m);
    }

    private static LocalDate day(String text, LocalDate today) {
        String s = text.trim();
        if (s.startsWith("+") || s.startsWith("-")) {
            return today.plusDays(Integer.parseInt(s.startsWith("+") ? s.substring(1) : s));
        }
        LocalDate d = Dates.parseDay(s);
        if (d == null) {
            throw new IllegalArgumentException("bad date " + text);
        }
        return d;
    }

    private static boolean flag(Map<String, String> v, String key) {
        return "true".equals(v.getOrDefault(key, "false"));
    }

    private static String need(Map<String, String> v, String key) {
        String value = v.get(key);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    private static void bump(Data data, String id) {
        try {
            data.bumpIds(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            // ids that are not numbers need no room
        }
    }
}
