// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.upload.php (php_fluid_upload: a file for an appointment, kept in memory and served back by
// URL) and ios.invoice.php (php_ios_invoice: an invoice sent by email or SMS, kept).
package backend;

import java.net.URLConnection;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.Map;

final class Uploads {

    private Uploads() {
    }

    /**
     * php_fluid_upload: oid, eid, filename, f_date (detail screen) and the file part "image".
     * Answers the appointment's f_photos and, for the detail screen, the caller's day as login does.
     */
    static Map<String, Object> upload(Api.Call c) {
        Data.Occurrence o = c.data.occurrence(c.get("oid"));
        Data.Appointment a = o == null ? null : c.data.appointment(o.eid);
        if (a == null || !String.valueOf(a.eid).equals(c.get("eid").trim())) {
            return Api.error("Appointment not found.");
        }
        Request.FilePart part = c.req.files.get("image");
        if (part == null || part.bytes.length == 0) {
            return Api.error("No file received.");
        }
        String name = c.get("filename").trim().isEmpty() ? part.fileName : c.get("filename").trim();
        Data.StoredFile f = store(c.data, name, part);
        a.photos.add(f);

        LocalDate day = Dates.parseDay(c.get("f_date"));
        Map<String, Object> m = Api.dayAnswer(c, c.user, day == null ? o.date : day);
        m.put("f_photos", Api.photos(c, a));
        m.put("file", Api.photos(c, a).get(a.photos.size() - 1));
        return m;
    }

    /** php_ios_invoice: oid, eid, f_data (an email address or phone number), f_email_mode. */
    static Map<String, Object> invoice(Api.Call c) {
        Data.Occurrence o = c.data.occurrence(c.get("oid"));
        if (o == null || !String.valueOf(o.eid).equals(c.get("eid").trim())) {
            return Api.error("Appointment not found.");
        }
        boolean email = c.req.flag("f_email_mode");
        String to = c.get("f_data").trim();
        if (email ? !to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") : Data.phoneKey(to).length() < 7) {
            return Api.error(email ? "Enter a valid email address." : "Enter a valid phone number.");
        }
        if (email ? !c.user.emailEnabled : !c.user.sms) {
            return Api.error(email ? "Email is not enabled." : "SMS is not enabled.");
        }
        Data.Invoice inv = new Data.Invoice();
        inv.oid = o.oid;
        inv.to = to;
        inv.email = email;
        inv.userId = c.user.id;
        inv.time = LocalDateTime.now();
        c.data.invoices.add(inv);
        if (!email) {
            Data.Appointment a = c.data.appointment(o.eid);
            Data.Client cl = c.data.client(a.clientId);
            Sms.addOfficeMessage(c, to, cl == null ? "" : cl.name, String.format(Locale.US,
                    "Invoice from %s: %s on %s, amount $%s.", c.data.company.name, o.subject,
                    Dates.MEDIUM.format(o.date), Data.money(o.priceValue())), null);
        }
        Map<String, Object> m = Api.ok();
        m.put("sent_to", to);
        m.put("invoices", Payments.invoiceCount(c.data, o.oid));
        return m;
    }

    /** Keeps an uploaded file; it is then served at /files/<id>/<name>. */
    static Data.StoredFile store(Data data, String name, Request.FilePart part) {
        Data.StoredFile f = new Data.StoredFile();
        f.id = String.valueOf(data.newId());
        f.name = name == null || name.isEmpty() ? "file" : name.replace('/', '_');
        f.mime = mime(f.name, part.contentType);
        f.bytes = part.bytes;
        f.time = LocalDateTime.now();
        data.files.put(f.id, f);
        return f;
    }

    private static String mime(String name, String sent) {
        if (sent != null && !sent.isEmpty() && !sent.equalsIgnoreCase("application/octet-stream")
                && !sent.equalsIgnoreCase("null")) {
            int semi = sent.indexOf(';');
            return (semi < 0 ? sent : sent.substring(0, semi)).trim().toLowerCase(Locale.ROOT);
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        String guessed = URLConnection.guessContentTypeFromName(name);
        return guessed == null ? "application/octet-stream" : guessed;
    }
}
