// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.addressbook.php: the company's clients: search (php_ios_address_book), create, save and
// delete (php_ios_address_book_create / _save / _delete).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AddressBook {

    private AddressBook() {
    }

    /** php_ios_address_book: f_search; the clients whose name, phone, email or address holds it, by name. */
    static Map<String, Object> search(Api.Call c) {
        String text = c.get("f_search").trim().toLowerCase(Locale.ROOT);
        String digits = Data.phoneKey(text);
        List<Data.Client> hits = new ArrayList<>();
        for (Data.Client cl : c.data.clients.values()) {
            if (cl.deleted) {
                continue;
            }
            boolean hit = text.isEmpty()
                    || cl.name.toLowerCase(Locale.ROOT).contains(text)
                    || cl.email.toLowerCase(Locale.ROOT).contains(text)
                    || Data.join(cl.address(), cl.country).toLowerCase(Locale.ROOT).contains(text)
                    || (digits.length() >= 3 && text.matches("[+0-9 ().-]+") && Data.phoneKey(cl.phone).contains(digits));
            if (hit) {
                hits.add(cl);
            }
        }
        hits.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        List<Object> rows = new ArrayList<>();
        for (Data.Client cl : hits) {
            rows.add(contact(cl));
        }
        // "data" first: the address book reads the answer with a streaming reader.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", rows);
        m.put("error", false);
        m.put("f_search", c.get("f_search"));
        return m;
    }

    /** php_ios_address_book_create: a_data (the contact form); answers data[0], the new contact. */
    static Map<String, Object> create(Api.Call c) {
        Map<String, Object> form = c.json("a_data");
        Data.Client cl = new Data.Client();
        cl.id = String.valueOf(c.data.newId());
        cl.created = c.today;
        fill(c, cl, form);
        if (cl.name.trim().isEmpty() && cl.phone.trim().isEmpty()) {
            return Api.error("Enter a name or a phone number.");
        }
        c.data.clients.put(cl.id, cl);
        return answer(cl);
    }

    /** php_ios_address_book_save: a_data with the contact's id in a_data.a_data.id. */
    static Map<String, Object> save(Api.Call c) {
        Map<String, Object> form = c.json("a_data");
        Data.Client cl = find(c, form);
        if (cl == null) {
            return Api.error("Contact not found.");
        }
        fill(c, cl, form);
        if (cl.name.trim().isEmpty() && cl.phone.trim().isEmpty()) {
            return Api.error("Enter a name or a phone number.");
        }
        return answer(cl);
    }

    /** php_ios_address_book_delete: a_data with the contact's id; it leaves the address book (its appointments stay). */
    static Map<String, Object> delete(Api.Call c) {
        Map<String, Object> form = c.json("a_data");
        Data.Client cl = find(c, form);
        if (cl == null) {
            return Api.error("Contact not found.");
        }
        cl.deleted = true;
        return answer(cl);
    }

    private static Data.Client find(Api.Call c, Map<String, Object> form) {
        String id = Json.str(Json.obj(form, "a_data"), "id");
        if (id.isEmpty()) {
            id = Json.str(form, "id");
        }
        Data.Client cl = c.data.client(id);
        return cl == null || cl.deleted ? null : cl;
    }

    private static void fill(Api.Call c, Data.Client cl, Map<String, Object> form) {
        Map<String, Object> inner = Json.obj(form, "a_data");
        String before = Data.normal(cl.address());
        cl.name = Json.str(form, "name").trim();
        cl.phone = Json.str(form, "phone_number").trim();
        cl.email = Json.str(form, "email_address").trim();
        cl.number = Json.str(form, "address_number").trim();
        cl.street = Json.str(form, "address_street").trim();
        cl.city = Json.str(form, "address_city").trim();
        cl.state = Json.str(form, "address_state").trim();
        cl.zip = Json.str(form, "address_zip").trim();
        cl.country = Json.str(form, "address_country").trim();
        cl.notes = Json.str(form, "f_notes");
        if (inner.containsKey("a_marketing_flag")) {
            cl.marketingFlag = Json.str(inner, "a_marketing_flag");
        }
        if (!Data.normal(cl.address()).equals(before) || cl.lat == null) {
            // Coordinates come from another client at the same address, when there is one.
            cl.lat = null;
            cl.lng = null;
            Double[] at = c.data.locate(cl.address());
            if (at != null) {
                cl.lat = at[0];
                cl.lng = at[1];
            }
        }
    }

    private static Map<String, Object> answer(Data.Client cl) {
        Map<String, Object> m = Api.ok();
        List<Object> rows = new ArrayList<>();
        rows.add(contact(cl));
        m.put("data", rows);
        return m;
    }

    /** A contact as the address book reads it: every value a string. */
    static Map<String, Object> contact(Data.Client cl) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", cl.id);
        m.put("name", cl.name);
        m.put("a_notes", cl.notes);
        m.put("a_marketing_flag", cl.marketingFlag);
        m.put("phone_number", cl.phone);
        m.put("avatar", "");
        m.put("email_address", cl.email);
        m.put("address_number", cl.number);
        m.put("address_street", cl.street);
        m.put("address_city", cl.city);
        m.put("address_state", cl.state);
        m.put("address_zip", cl.zip);
        m.put("address_country", cl.country);
        m.put("teamid", "");
        m.put("activation", "");
        m.put("quote", "");
        m.put("DateSnippet", cl.created == null ? "" : Dates.MEDIUM.format(cl.created));
        m.put("lat", cl.lat == null ? "" : String.valueOf(cl.lat));
        m.put("lng", cl.lng == null ? "" : String.valueOf(cl.lng));
        return m;
    }
}
