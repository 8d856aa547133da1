// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.notebook.php: one note per user and day (php_ios_admin_notebook_loader / _save).
package backend;

import java.time.LocalDate;
import java.util.Map;

final class Notebook {

    private Notebook() {
    }

    /** php_ios_admin_notebook_loader: f_data {"f_date": "yyyy-MM-dd"}; data is the note ("" when none). */
    static Map<String, Object> load(Api.Call c) {
        LocalDate day = day(c);
        if (day == null) {
            return Api.error("Unreadable date.");
        }
        Map<String, Object> m = Api.ok();
        m.put("f_date", day.toString());
        m.put("data", c.data.notes.getOrDefault(key(c, day), ""));
        return m;
    }

    /** php_ios_admin_notebook_save: f_data {"f_date": "yyyy-MM-dd", "f_note": text}. */
    static Map<String, Object> save(Api.Call c) {
        LocalDate day = day(c);
        if (day == null) {
            return Api.error("Unreadable date.");
        }
        String note = Json.str(c.json("f_data"), "f_note");
        c.data.notes.put(key(c, day), note);
        Map<String, Object> m = Api.ok();
        m.put("f_date", day.toString());
        m.put("data", note);
        return m;
    }

    private static LocalDate day(Api.Call c) {
        return Dates.parseDay(Json.str(c.json("f_data"), "f_date"));
    }

    private static String key(Api.Call c, LocalDate day) {
        return c.user.id + "/" + day;
    }
}
