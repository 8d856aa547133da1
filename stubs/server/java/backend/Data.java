// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// the data it keeps in memory: company, users, teams and day assignments, clients, appointments
// and their occurrences, check-ins, files, payments and cards, invoices, SMS threads, chat
// messages, notes and GPS positions.
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Data {

    static final String NO_TEAM = "0";
    static final String NO_TEAM_BG = "#757575";
    static final String NO_TEAM_TEXT = "#FFFFFF";

    static final class Company {
        String id = "1";
        String name = "";
        String officeName = "";
    }

    static final class User {
        String id;
        String companyId;
        String name = "";
        String email = "";
        String password = "";
        String phone = "";
        int access;
        String teamId = NO_TEAM;
        int scheduleDays;
        boolean marketing;
        boolean sms;
        boolean gps;
        boolean managerLogbook;
        boolean emailEnabled;
        boolean quickbooks;
        boolean stripeDebug = true;
        String stripeConnectId = "";
        String stripeTestKey = "";
        String stripeKey = "";
        String token = "";
        /** eid of the appointment the user is checked in to, 0 when none. */
        int gpsEid;
        final Map<LocalDate, String> teamByDay = new HashMap<>();
        final List<Position> positions = new ArrayList<>();

        String teamOn(LocalDate day) {
            return teamByDay.getOrDefault(day, teamId);
        }

        Position lastPosition() {
            return positions.isEmpty() ? null : positions.get(positions.size() - 1);
        }

        String firstName() {
            int space = name.indexOf(' ');
            return space > 0 ? name.substring(0, space) : name;
        }
    }

    static final class Position {
        final double lat;
        final double lng;
        final LocalDateTime time;

        Position(double lat, double lng, LocalDateTime time) {
            this.lat = lat;
            this.lng = lng;
            this.time = time;
        }
    }

    static final class Team {
        String id;
        String name = "";
        String bgColor = "#000000";
        String textColor = "#FFFFFF";
    }

    static final class Client {
        String id;
        String name = "";
        String phone = "";
        String email = "";
        String number = "";
        String street = "";
        String city = "";
        String state = "";
        String zip = "";
        String country = "";
        String notes = "";
        String marketingFlag = "";
        String referral = "";
        Double lat;
        Double lng;
        LocalDate created;
        boolean deleted;

        String address() {
            return join(number, street, city, state, zip);
        }
    }

    static final class Appointment {
        int eid;
        String clientId;
        String rule = "";
        final List<StoredFile> photos = new ArrayList<>();
    }

    static final class Occurrence {
        int oid;
        int eid;
        LocalDate date;
        LocalTime start;
        LocalTime end;
        String teamId = NO_TEAM;
        String subject = "";
        String price = "";
        String description = "";
        String notes = "";
        String address = "";
        Double lat;
        Double lng;
        /** The editor's p_paid code: 0 not paid, 1 paid, 2 cancelled, 3 complete. */
        int paid;
        String checkUserId;
        LocalDateTime loginTime;
        LocalDateTime logoutTime;
        Double loginLat;
        Double loginLng;
        Double logoutLat;
        Double logoutLng;
        Payment payment;

        /** The status the screens show: 0 not paid, 1 past due, 2 paid, 3 cancelled, 4 complete. */
        int status(LocalDate today) {
            switch (paid) {
                case 1:
                    return 2;
                case 2:
                    return 3;
                case 3:
                    return 4;
                default:
                    return date.isBefore(today) ? 1 : 0;
            }
        }

        double priceValue() {
            return Data.amount(price);
        }

        long minutes() {
            return Dates.minutes(start, end);
        }

        long workedMinutes() {
            if (loginTime == null || logoutTime == null) {
                return 0;
            }
            return Math.max(0, java.time.Duration.between(loginTime, logoutTime).toMinutes());
        }
    }

    static final class Payment {
        String cash = "";
        String chequeNumber = "";
        String chequeTotal = "";
        String auth = "";
        String authCardId = "";
        String charge = "";
        String chargeCardId = "";
        String refund = "";
        boolean charged;
        final List<Card> cards = new ArrayList<>();

        double collected() {
            return amount(cash) + amount(chequeTotal) + (charged ? amount(charge) - amount(refund) : 0);
        }
    }

    static final class Card {
        String id;
        String paymentMethod;
        String data;
    }

    static final class StoredFile {
        String id;
        String name;
        String mime;
        byte[] bytes;
        LocalDateTime time;
    }

    static final class Invoice {
        int oid;
        String to;
        boolean email;
        String userId;
        LocalDateTime time;
    }

    static final class ChatMessage {
        int key;
        /** "0" is the office. */
        String fromId;
        String toId;
        /** The user who typed it (an admin when fromId is the office). */
        String senderUserId;
        String text = "";
        final List<StoredFile> images = new ArrayList<>();
        LocalDateTime time;
        boolean read;
    }

    static final class SmsThread {
        int id;
        String phone;
        String name = "";
        String clientId = "";
        final List<SmsMessage> messages = new ArrayList<>();

        SmsMessage last() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    static final class SmsMessage {
        int key;
        /** true when sent by the business, false when it came from the client's phone. */
        boolean office;
        String userId = "";
        String text = "";
        final List<StoredFile> images = new ArrayList<>();
        LocalDateTime time;
        boolean read;
    }

    static final class TeamNotice {
        LocalDateTime time;
        String fromUserId;
        List<String> userIds;
        String message;
    }

    final Company company = new Company();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Team> teams = new LinkedHashMap<>();
    final Map<String, Client> clients = new LinkedHashMap<>();
    final Map<Integer, Appointment> appointments = new LinkedHashMap<>();
    final Map<Integer, Occurrence> occurrences = new LinkedHashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();
    final List<Invoice> invoices = new ArrayList<>();
    final List<ChatMessage> chat = new ArrayList<>();
    final List<SmsThread> smsThreads = new ArrayList<>();
    final List<TeamNotice> notices = new ArrayList<>();
    /** Notebook: user id + day → note. */
    final Map<String, String> notes = new HashMap<>();

    private int nextId = 1000;

    int newId() {
        return nextId++;
    }

    void bumpIds(int used) {
        if (used >= nextId) {
            nextId = used + 1;
        }
    }

    // ---------------------------------------------------------------- lookups

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    Team team(String id) {
        return id == null ? null : teams.get(id);
    }

    String teamName(String id) {
        Team t = team(id);
        return t == null ? "" : t.name;
    }

    Client client(String id) {
        return id == null ? null : clients.get(id);
    }

    Occurrence occurrence(String oid) {
        try {
            return occurrences.get(Integer.parseInt(oid.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    Appointment appointment(int eid) {
        return appointments.get(eid);
    }

    /** The occurrences of one appointment, by day. */
    List<Occurrence> occurrencesOf(int eid) {
        List<Occurrence> out = new ArrayList<>();
        for (Occurrence o : occurrences.values()) {
            if (o.eid == eid) {
                out.add(o);
            }
        }
        out.sort(BY_TIME);
        return out;
    }

    /** The occurrences on one day, by start time. */
    List<Occurrence> occurrencesOn(LocalDate day) {
        List<Occurrence> out = new ArrayList<>();
        for (Occurrence o : occurrences.values()) {
            if (o.date.equals(day)) {
                out.add(o);
            }
        }
        out.sort(BY_TIME);
        return out;
    }

    /** The occurrences from one day to another, both included, by day and time. */
    List<Occurrence> occurrencesBetween(LocalDate from, LocalDate to) {
        List<Occurrence> out = new ArrayList<>();
        for (Occurrence o : occurrences.values()) {
            if (!o.date.isBefore(from) && !o.date.isAfter(to)) {
                out.add(o);
            }
        }
        out.sort(BY_TIME);
        return out;
    }

    /** A user's appointments for a day: the occurrences of the team the user is on that day. */
    List<Occurrence> dayOf(User user, LocalDate day) {
        String team = user.teamOn(day);
        List<Occurrence> out = new ArrayList<>();
        if (NO_TEAM.equals(team)) {
            return out;
        }
        for (Occurrence o : occurrencesOn(day)) {
            if (team.equals(o.teamId)) {
                out.add(o);
            }
        }
        return out;
    }

    /** Names of the users on a team that day. */
    List<String> membersOn(String teamId, LocalDate day) {
        List<String> out = new ArrayList<>();
        for (User u : users.values()) {
            if (teamId.equals(u.teamOn(day))) {
                out.add(u.name);
            }
        }
        return out;
    }

    /** Known coordinates for an address text: a client's address that matches it. */
    Double[] locate(String address) {
        String wanted = normal(address);
        if (wanted.isEmpty()) {
            return null;
        }
        for (Client c : clients.values()) {
            String full = normal(c.address());
            String street = normal(join(c.number, c.street));
            if (c.lat == null || c.lng == null || street.isEmpty()) {
                continue;
            }
            if (full.equals(wanted) || wanted.startsWith(street) || (wanted.length() >= 6 && full.startsWith(wanted))) {
                return new Double[]{c.lat, c.lng};
            }
        }
        return null;
    }

    SmsThread thread(String phone) {
        String wanted = phoneKey(phone);
        for (SmsThread t : smsThreads) {
            if (phoneKey(t.phone).equals(wanted)) {
                return t;
            }
        }
        return null;
    }

    /** The SMS thread for a phone number, made (and named after the client with that number) if new. */
    SmsThread threadFor(String phone, String name) {
        SmsThread t = thread(phone);
        if (t != null) {
            return t;
        }
        t = new SmsThread();
        t.id = newId();
        t.phone = phone.trim();
        Client c = clientByPhone(phone);
        if (c != null) {
            t.clientId = c.id;
            t.name = c.name;
        } else {
            t.name = name == null || name.isEmpty() ? phone.trim() : name;
        }
        smsThreads.add(t);
        return t;
    }

    Client clientByPhone(String phone) {
        String wanted = phoneKey(phone);
        if (wanted.isEmpty()) {
            return null;
        }
        for (Client c : clients.values()) {
            if (!c.deleted && phoneKey(c.phone).equals(wanted)) {
                return c;
            }
        }
        return null;
    }

    static final Comparator<Occurrence> BY_TIME =
            Comparator.comparing((Occurrence o) -> o.date).thenComparing(o -> o.start).thenComparingInt(o -> o.oid);

    // ---------------------------------------------------------------- small helpers

    static String join(String... parts) {
        StringBuilder out = new StringBuilder();
        for (String p : parts) {
            if (p != null && !p.trim().isEmpty()) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(p.trim());
            }
        }
        return out.toString();
    }

    static String normal(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Digits of a phone number, for matching. */
    static String phoneKey(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    /** An amount typed in the app; 0 when empty or unreadable. */
    static double amount(String s) {
        try {
            return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String money(double d) {
        return String.format(Locale.US, "%.2f", d);
    }
}
