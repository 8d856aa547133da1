// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.sms.php: SMS threads kept per client phone number: the arrival / finished notification
// (php_ios_sms_notification), a thread (php_ios_sms) and sending text or a picture (php_ios_send_sms).
package backend;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Sms {

    private Sms() {
    }

    /** php_ios_sms_notification: oid, eid, f_data (the phone), finished ("true" job done, "false" on the way). */
    static Map<String, Object> notification(Api.Call c) {
        Data.Occurrence o = c.data.occurrence(c.get("oid"));
        if (o == null || !String.valueOf(o.eid).equals(c.get("eid").trim())) {
            return Api.error("Appointment not found.");
        }
        String phone = c.get("f_data").trim();
        if (Data.phoneKey(phone).length() < 7) {
            return Api.error("Enter a valid phone number.");
        }
        if (!c.user.sms) {
            return Api.error("SMS is not enabled.");
        }
        Data.Appointment a = c.data.appointment(o.eid);
        Data.Client cl = c.data.client(a.clientId);
        // The day list sends the next client's phone with the checked-out appointment's ids,
        // so another client's text names no time or subject.
        boolean own = cl != null && Data.phoneKey(cl.phone).equals(Data.phoneKey(phone));
        String text = c.req.flag("finished")
                ? String.format(Locale.US, "%s: %s has finished your appointment \"%s\". Thank you!",
                        c.data.company.name, c.user.name, o.subject)
                : own ? String.format(Locale.US, "%s: %s is on the way for your %s appointment \"%s\".",
                        c.data.company.name, c.user.name, Dates.TIME.format(o.start), o.subject)
                : String.format(Locale.US, "%s: %s is on the way for your appointment.",
                        c.data.company.name, c.user.name);
        Data.SmsMessage m = addOfficeMessage(c, phone, own ? cl.name : "", text, null);
        Map<String, Object> answer = Api.ok();
        answer.put("key", m.key);
        answer.put("f_message", m.text);
        return answer;
    }

    /** php_ios_sms: phonenumber (or f_id, the client); the thread newest first (the app reverses it). Marks the client's messages read. */
    static Map<String, Object> thread(Api.Call c) {
        String phone = c.get("phonenumber").trim();
        if (phone.isEmpty()) {
            Data.Client cl = c.data.client(c.get("f_id"));
            phone = cl == null ? "" : cl.phone;
        }
        Data.SmsThread t = c.data.thread(phone);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (t != null) {
            for (int i = t.messages.size() - 1; i >= 0; i--) {
                Data.SmsMessage msg = t.messages.get(i);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("key", msg.key);
                m.put("f_message", msg.text);
                m.put("admin", msg.office);
                m.put("f_from", msg.office ? "0" : t.phone);
                m.put("f_date", Dates.SHORT_STAMP.format(msg.time));
                m.put("n_office_name", c.data.company.officeName);
                m.put("n_name", msg.office ? Api.nameOf(c, msg.userId) : t.name);
                m.put("f_image_data", Api.urls(c, msg.images));
                rows.add(m);
                if (!msg.office) {
                    msg.read = true;
                }
            }
        }
        Map<String, Object> answer = Api.ok();
        answer.put("t_messages_bool", rows.isEmpty());
        answer.put("phonenumber", t == null ? phone : t.phone);
        answer.put("name", t == null ? c.get("name") : t.name);
        answer.put("data", rows);
        return answer;
    }

    /** php_ios_send_sms: phonenumber, name, f_message or the file part "image" (with filename). */
    static Map<String, Object> send(Api.Call c) {
        String phone = c.get("phonenumber").trim();
        if (Data.phoneKey(phone).length() < 7) {
            return Api.error("Enter a valid phone number.");
        }
        if (!c.user.sms) {
            return Api.error("SMS is not enabled.");
        }
        Request.FilePart part = c.req.files.get("image");
        String text = c.get("f_message");
        if (text.trim().isEmpty() && (part == null || part.bytes.length == 0)) {
            return Api.error("The message is empty.");
        }
        Data.StoredFile image = null;
        if (part != null && part.bytes.length > 0) {
            String name = c.get("filename").trim().isEmpty() ? part.fileName : c.get("filename").trim();
            image = Uploads.store(c.data, name, part);
        }
        Data.SmsMessage m = addOfficeMessage(c, phone, c.get("name"), text, image);
        Map<String, Object> answer = Api.ok();
        answer.put("key", m.key);
        answer.put("f_image_data", Api.urls(c, m.images));
        return answer;
    }

    /** Adds a message from the business to a phone's thread. */
    static Data.SmsMessage addOfficeMessage(Api.Call c, String phone, String name, String text, Data.StoredFile image) {
        Data.SmsThread t = c.data.threadFor(phone, name);
        Data.SmsMessage m = new Data.SmsMessage();
        m.key = c.data.newId();
        m.office = true;
        m.userId = c.user.id;
        m.text = text;
        if (image != null) {
            m.images.add(image);
        }
        m.time = LocalDateTime.now();
        m.read = true;
        t.messages.add(m);
        return m;
    }
}
