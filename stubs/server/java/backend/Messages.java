// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.messages.php: chat kept per pair of users (the office, "0", counts as one side for every
// admin), with read state; the field user's list (php_ios_chat_list_user_mode), the admin's chat and
// SMS lists with marks and search (php_ios_get_list_solletra_ios, php_ios_get_list_solletra), a
// conversation (php_ios_messages_ios) and sending text or a picture (php_send_message_ios).
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Messages {

    static final String OFFICE = "0";
    private static final int PAGE = 20;

    private Messages() {
    }

    /** php_ios_chat_list_user_mode: the caller's conversations, newest first. */
    static Map<String, Object> userList(Api.Call c) {
        applyMarks(c, c.user.id);
        String me = c.user.id;
        Map<String, List<Data.ChatMessage>> byPartner = new LinkedHashMap<>();
        for (Data.ChatMessage m : c.data.chat) {
            if (me.equals(m.fromId) || me.equals(m.toId)) {
                String partner = me.equals(m.fromId) ? m.toId : m.fromId;
                byPartner.computeIfAbsent(partner, k -> new ArrayList<>()).add(m);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, List<Data.ChatMessage>> e : byPartner.entrySet()) {
            String partner = e.getKey();
            Data.User u = c.data.users.get(partner);
            rows.add(chatRow(c, OFFICE.equals(partner) ? c.data.company.officeName : (u == null ? partner : u.email),
                    partner, me, e.getValue()));
        }
        rows.sort(NEWEST_FIRST);
        Map<String, Object> answer = Api.ok();
        // t_chat_bool true: no chat rows (the app then shows "You have no messages.").
        answer.put("t_chat_bool", rows.isEmpty());
        answer.put("data", rows);
        return answer;
    }

    /** php_ios_get_list_solletra_ios (and the older php_ios_get_list_solletra): the office's chat or SMS list. */
    static Map<String, Object> adminList(Api.Call c) {
        applyMarks(c, OFFICE);
        Map<String, Object> answer = Api.ok();
        if (c.req.flag("smsupdate")) {
            List<Map<String, Object>> sms = smsRows(c);
            answer.put("t_chat_bool", true);
            if (!sms.isEmpty()) {
                answer.put("sms_data", sms);
            }
            return answer;
        }
        String search = c.req.flag("f_searched_chat") ? c.get("f_search_text_chat").trim().toLowerCase(Locale.ROOT) : "";
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Data.User u : c.data.users.values()) {
            List<Data.ChatMessage> messages = conversation(c.data, OFFICE, u.id);
            if (u.access == 1 && messages.isEmpty()) {
                continue;
            }
            if (!search.isEmpty() && !u.name.toLowerCase(Locale.ROOT).contains(search)
                    && !u.email.toLowerCase(Locale.ROOT).contains(search) && !anyText(messages, search)) {
                continue;
            }
            rows.add(chatRow(c, u.email, u.id, OFFICE, messages));
        }
        rows.sort(NEWEST_FIRST);
        answer.put("t_chat_bool", rows.isEmpty());
        answer.put("data", rows);
        return answer;
    }

    /** php_ios_messages_ios: one conversation in the f_messages_start..f_messages_end range, newest first, paged by row. */
    static Map<String, Object> conversation(Api.Call c) {
        String[] pair = pair(c, c.get("f_uid"));
        if (pair == null) {
            return Api.error("Unknown conversation.");
        }
        LocalDate from = Dates.parseDay(c.get("f_messages_start"));
        LocalDate to = Dates.parseDay(c.get("f_messages_end"));
        List<Data.ChatMessage> list = new ArrayList<>();
        for (Data.ChatMessage m : conversation(c.data, pair[0], pair[1])) {
            LocalDate day = m.time.toLocalDate();
            if ((from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))) {
                list.add(m);
            }
            if (pair[0].equals(m.toId)) {
                m.read = true;
            }
        }
        list.sort(Comparator.comparing((Data.ChatMessage m) -> m.time).thenComparingInt(m -> m.key).reversed());
        int row = Math.max(0, intOf(c.get("row")));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = row; i < list.size() && i < row + PAGE; i++) {
            Data.ChatMessage m = list.get(i);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("key", m.key);
            r.put("f_message", m.text);
            r.put("n_from", intOf(m.fromId));
            r.put("n_to", intOf(m.toId));
            r.put("f_date", Dates.SHORT_STAMP.format(m.time));
            r.put("n_office_name", c.data.company.officeName);
            r.put("n_name", OFFICE.equals(m.fromId) ? c.data.company.officeName : Api.nameOf(c, m.fromId));
            r.put("n_unread", m.read ? 0 : 1);
            r.put("f_image_data", Api.urls(c, m.images));
            rows.add(r);
        }
        Map<String, Object> answer = Api.ok();
        answer.put("t_messages_bool", rows.isEmpty());
        answer.put("total", list.size());
        answer.put("data", rows);
        return answer;
    }

    /** php_send_message_ios: uid_receive, f_message or the file part "image" (with filename). */
    static Map<String, Object> send(Api.Call c) {
        String[] pair = pair(c, c.get("uid_receive"));
        if (pair == null) {
            return Api.error("Unknown receiver.");
        }
        Request.FilePart part = c.req.files.get("image");
        String text = c.get("f_message");
        if (text.trim().isEmpty() && (part == null || part.bytes.length == 0)) {
            return Api.error("The message is empty.");
        }
        Data.ChatMessage m = new Data.ChatMessage();
        m.key = c.data.newId();
        m.fromId = pair[0];
        m.toId = pair[1];
        m.senderUserId = c.user.id;
        m.text = text;
        if (part != null && part.bytes.length > 0) {
            String name = c.get("filename").trim().isEmpty() ? part.fileName : c.get("filename").trim();
            m.images.add(Uploads.store(c.data, name, part));
        }
        m.time = LocalDateTime.now();
        c.data.chat.add(m);
        Map<String, Object> answer = Api.ok();
        answer.put("key", m.key);
        answer.put("f_date", Dates.SHORT_STAMP.format(m.time));
        answer.put("f_image_data", Api.urls(c, m.images));
        return answer;
    }

    /**
     * The conversation's two sides, the caller's side first: the office and a user in admin mode
     * (c_mode_admin), the caller and the office when the other side is the office or the caller
     * (c_mode_chat_list false), else the caller and another user. Null when the other side is unknown.
     */
    private static String[] pair(Api.Call c, String other) {
        String o = other.trim();
        if (c.req.flag("c_mode_admin")) {
            if (c.user.access != 1 || !c.data.users.containsKey(o)) {
                return null;
            }
            return new String[]{OFFICE, o};
        }
        if (OFFICE.equals(o) || o.isEmpty() || o.equals(c.user.id) || !c.req.flag("c_mode_chat_list")) {
            return new String[]{c.user.id, OFFICE};
        }
        return c.data.users.containsKey(o) ? new String[]{c.user.id, o} : null;
    }

    private static List<Data.ChatMessage> conversation(Data data, String a, String b) {
        List<Data.ChatMessage> out = new ArrayList<>();
        for (Data.ChatMessage m : data.chat) {
            if ((a.equals(m.fromId) && b.equals(m.toId)) || (b.equals(m.fromId) && a.equals(m.toId))) {
                out.add(m);
            }
        }
        return out;
    }

    /** A row of a chat list, seen by viewer; messages oldest first. */
    private static Map<String, Object> chatRow(Api.Call c, String title, String partner, String viewer,
                                               List<Data.ChatMessage> messages) {
        Data.ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
        boolean unread = false;
        for (Data.ChatMessage m : messages) {
            unread |= viewer.equals(m.toId) && !m.read;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("u_email", title);
        r.put("n_name", OFFICE.equals(partner) ? c.data.company.officeName : Api.nameOf(c, partner));
        r.put("n_date", last == null ? "" : Dates.SHORT_STAMP.format(last.time));
        r.put("n_snippet", last == null ? "" : snippet(last.text, !last.images.isEmpty()));
        r.put("u_aid", partner);
        r.put("n_id", pairKey(viewer, partner));
        r.put("n_unread", unread ? 1 : 0);
        r.put("f_image_data", last == null ? new ArrayList<>() : Api.urls(c, last.images));
        return r;
    }

    private static List<Map<String, Object>> smsRows(Api.Call c) {
        String search = c.req.flag("f_searched_sms") ? c.get("f_search_text_sms").trim().toLowerCase(Locale.ROOT) : "";
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Data.SmsThread t : c.data.smsThreads) {
            Data.SmsMessage last = t.last();
            if (last == null) {
                continue;
            }
            String digits = Data.phoneKey(search);
            boolean phoneMatch = !digits.isEmpty() && Data.phoneKey(t.phone).contains(digits);
            if (!search.isEmpty() && !phoneMatch && !t.name.toLowerCase(Locale.ROOT).contains(search)
                    && !anySmsText(t, search)) {
                continue;
            }
            boolean unread = false;
            for (Data.SmsMessage m : t.messages) {
                unread |= !m.office && !m.read;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("name", t.name);
            r.put("DateSnippet", Dates.SHORT_STAMP.format(last.time));
            r.put("n_date", Dates.SHORT_STAMP.format(last.time));
            r.put("snippet", snippet(last.text, !last.images.isEmpty()));
            r.put("id", t.clientId);
            r.put("key", String.valueOf(t.id));
            r.put("phonenumber", t.phone);
            r.put("unread", unread ? 1 : 0);
            rows.add(r);
        }
        rows.sort(NEWEST_FIRST);
        return rows;
    }

    /**
     * Marked list entries (t_selection_mark, t_selection_sms: nested arrays of n_id / key) flip
     * their read state for the viewer: unread ones become read, read ones become unread again.
     */
    private static void applyMarks(Api.Call c, String viewer) {
        List<String> marks = new ArrayList<>(Json.flatStrings(Json.read(c.get("t_selection_mark"))));
        marks.addAll(Json.flatStrings(Json.read(c.get("t_selection_sms"))));
        for (String mark : marks) {
            if (mark.contains("_")) {
                String[] sides = mark.split("_", 2);
                if (!viewer.equals(sides[0]) && !viewer.equals(sides[1])) {
                    continue;
                }
                List<Data.ChatMessage> inbound = new ArrayList<>();
                for (Data.ChatMessage m : conversation(c.data, sides[0], sides[1])) {
                    if (viewer.equals(m.toId)) {
                        inbound.add(m);
                    }
                }
                flipChat(inbound);
            } else if (OFFICE.equals(viewer)) {
                for (Data.SmsThread t : c.data.smsThreads) {
                    if (String.valueOf(t.id).equals(mark)) {
                        flipSms(t);
                    }
                }
            }
        }
    }

    private static void flipChat(List<Data.ChatMessage> inbound) {
        boolean anyUnread = false;
        for (Data.ChatMessage m : inbound) {
            anyUnread |= !m.read;
        }
        for (Data.ChatMessage m : inbound) {
            m.read = true;
        }
        if (!anyUnread && !inbound.isEmpty()) {
            inbound.get(inbound.size() - 1).read = false;
        }
    }

    private static void flipSms(Data.SmsThread t) {
        List<Data.SmsMessage> inbound = new ArrayList<>();
        boolean anyUnread = false;
        for (Data.SmsMessage m : t.messages) {
            if (!m.office) {
                inbound.add(m);
                anyUnread |= !m.read;
            }
        }
        for (Data.SmsMessage m : inbound) {
            m.read = true;
        }
        if (!anyUnread && !inbound.isEmpty()) {
            inbound.get(inbound.size() - 1).read = false;
        }
    }

    private static boolean anyText(List<Data.ChatMessage> messages, String search) {
        for (Data.ChatMessage m : messages) {
            if (m.text.toLowerCase(Locale.ROOT).contains(search)) {
                return true;
            }
        }
        return false;
    }

    private static boolean anySmsText(Data.SmsThread t, String search) {
        for (Data.SmsMessage m : t.messages) {
            if (m.text.toLowerCase(Locale.ROOT).contains(search)) {
                return true;
            }
        }
        return false;
    }

    private static String snippet(String text, boolean picture) {
        if (text.trim().isEmpty()) {
            return picture ? "[Picture]" : "";
        }
        return text.length() > 60 ? text.substring(0, 60) + "..." : text;
    }

    private static String pairKey(String a, String b) {
        return intOf(a) <= intOf(b) ? a + "_" + b : b + "_" + a;
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** Rows with a later n_date first; rows without messages last. */
    private static final Comparator<Map<String, Object>> NEWEST_FIRST =
            (x, y) -> String.valueOf(y.get("n_date")).compareTo(String.valueOf(x.get("n_date")));
}
