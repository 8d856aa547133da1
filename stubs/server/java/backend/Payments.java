// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.payments.php: each occurrence's payment row (cash, cheque, card authorisation, charge,
// refund) and saved cards, and the estimates and invoices lists. No payment provider is reached:
// the card functions keep their amounts on the row.
package backend;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Payments {

    private Payments() {
    }

    /**
     * php_ios_payment_load: f_data is a_data itself ({"oid": ...}); answers a_data and data[0], the
     * occurrence's row. Without an oid (the estimates and invoices screens) it answers every
     * occurrence up to today and any with payments or invoices, in data and estimates; invoices
     * holds those with an invoice sent, money collected or the paid status.
     */
    static Map<String, Object> load(Api.Call c) {
        Map<String, Object> sent = c.json("f_data");
        String oid = Json.str(sent, "oid");
        if (oid.isEmpty()) {
            return list(c, sent);
        }
        Data.Occurrence o = c.data.occurrence(oid);
        Map<String, Object> answer = Api.ok();
        if (o == null) {
            answer.put("a_data", sent);
            answer.put("data", new ArrayList<>());
            answer.put("message", "Appointment not found.");
            return answer;
        }
        answer.put("a_data", aData(c, o, sent));
        List<Object> rows = new ArrayList<>();
        rows.add(row(c, o));
        answer.put("data", rows);
        return answer;
    }

    /** php_ios_payment_save: f_data {a_data, cash_amount, cheque_amount, cheque_number}. */
    static Map<String, Object> save(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        String cash = Json.str(f, "cash_amount").trim();
        String cheque = Json.str(f, "cheque_amount").trim();
        if (!isAmountOrEmpty(cash) || !isAmountOrEmpty(cheque)) {
            return Api.error("The amounts must be numbers.");
        }
        Data.Payment p = payment(o);
        p.cash = cash.isEmpty() ? "" : Data.money(Data.amount(cash));
        p.chequeTotal = cheque.isEmpty() ? "" : Data.money(Data.amount(cheque));
        p.chequeNumber = Json.str(f, "cheque_number").trim();
        Map<String, Object> answer = Api.ok();
        answer.put("data", row(c, o));
        return answer;
    }

    /** php_ios_payment_stripe_card_create: a setup secret for the card form. */
    static Map<String, Object> cardCreate(Api.Call c) {
        int id = c.data.newId();
        Map<String, Object> answer = Api.ok();
        answer.put("stripe", "seti_local" + id + "_secret_" + Integer.toHexString(id * 7919));
        answer.put("publishable_key", c.user.stripeDebug ? c.user.stripeTestKey : c.user.stripeKey);
        return answer;
    }

    /** php_ios_payment_stripe_attach_payment_intent: f_data {a_data, payment_intent_id}; keeps the card. */
    static Map<String, Object> attach(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        String method = Json.str(f, "payment_intent_id").trim();
        if (method.isEmpty()) {
            return Api.error("No payment method.");
        }
        Data.Payment p = payment(o);
        for (Data.Card card : p.cards) {
            if (card.paymentMethod.equals(method)) {
                return Api.error("This card is already saved.");
            }
        }
        Data.Card card = new Data.Card();
        card.id = String.valueOf(c.data.newId());
        card.paymentMethod = method;
        card.data = "Card " + method;
        p.cards.add(card);
        Map<String, Object> answer = Api.ok();
        answer.put("card", cardJson(card));
        return answer;
    }

    /** php_ios_payment_card_delete: f_data {e_data {id}, a_data, f_carnnumber}. */
    static Map<String, Object> cardDelete(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        String id = Json.str(Json.obj(f, "e_data"), "id");
        Data.Payment p = payment(o);
        for (Iterator<Data.Card> it = p.cards.iterator(); it.hasNext(); ) {
            if (it.next().id.equals(id)) {
                it.remove();
                return Api.ok();
            }
        }
        return Api.error("Card not found.");
    }

    /** php_ios_payment_authorise: f_data {a_data, obj (the card), authorise_amount}. */
    static Map<String, Object> authorise(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        Data.Payment p = payment(o);
        Data.Card card = card(p, f);
        if (card == null) {
            return Api.error("Card not found.");
        }
        if (!p.auth.isEmpty()) {
            return Api.error("An authorisation is already on record.");
        }
        double amount = positive(Json.str(f, "authorise_amount"));
        if (amount <= 0) {
            return Api.error("Enter an amount above zero.");
        }
        p.auth = Data.money(amount);
        p.authCardId = card.id;
        Map<String, Object> answer = Api.ok();
        answer.put("data", row(c, o));
        return answer;
    }

    /** php_ios_payment_charge: f_data {a_data, obj (the card), charge_amount}. */
    static Map<String, Object> charge(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        Data.Payment p = payment(o);
        Data.Card card = card(p, f);
        if (card == null) {
            return Api.error("Card not found.");
        }
        if (p.charged) {
            return Api.error("This appointment has already been charged.");
        }
        double amount = positive(Json.str(f, "charge_amount"));
        if (amount <= 0) {
            return Api.error("Enter an amount above zero.");
        }
        p.charge = Data.money(amount);
        p.chargeCardId = card.id;
        p.charged = true;
        p.refund = "";
        Map<String, Object> answer = Api.ok();
        answer.put("data", row(c, o));
        return answer;
    }

    /** php_ios_payment_refund: f_data {a_data, refund_amount}; at most what was charged. */
    static Map<String, Object> refund(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        Data.Occurrence o = target(c, f);
        if (o == null) {
            return Api.error("Appointment not found.");
        }
        Data.Payment p = payment(o);
        if (!p.charged) {
            return Api.error("Nothing has been charged.");
        }
        double amount = positive(Json.str(f, "refund_amount"));
        if (amount <= 0) {
            return Api.error("Enter an amount above zero.");
        }
        double refunded = Data.amount(p.refund) + amount;
        if (refunded > Data.amount(p.charge) + 0.001) {
            return Api.error("The refund is more than the amount charged.");
        }
        p.refund = Data.money(refunded);
        Map<String, Object> answer = Api.ok();
        answer.put("data", row(c, o));
        return answer;
    }

    static int invoiceCount(Data data, int oid) {
        int n = 0;
        for (Data.Invoice inv : data.invoices) {
            if (inv.oid == oid) {
                n++;
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- rows

    private static Map<String, Object> row(Api.Call c, Data.Occurrence o) {
        Data.Payment p = o.payment == null ? new Data.Payment() : o.payment;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("oid", String.valueOf(o.oid));
        m.put("eid", String.valueOf(o.eid));
        m.put("cashAmount", p.cash);
        m.put("chequeNumber", p.chequeNumber);
        m.put("chequeTotal", p.chequeTotal);
        m.put("authAmount", p.auth);
        m.put("chargeAmount", p.charge);
        m.put("refundAmount", p.refund);
        m.put("charged", p.charged ? "1" : "0");
        m.put("collected", Data.money(p.collected()));
        List<Object> cards = new ArrayList<>();
        for (Data.Card card : p.cards) {
            cards.add(cardJson(card));
        }
        m.put("cc_decrypted", cards);
        return m;
    }

    private static Map<String, Object> cardJson(Data.Card card) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", card.id);
        m.put("data", card.data);
        m.put("payment_method", card.paymentMethod);
        return m;
    }

    private static Map<String, Object> aData(Api.Call c, Data.Occurrence o, Map<String, Object> sent) {
        Data.Appointment a = c.data.appointment(o.eid);
        Data.Client cl = c.data.client(a.clientId);
        Map<String, Object> m = new LinkedHashMap<>(sent);
        m.put("oid", String.valueOf(o.oid));
        m.put("eid", String.valueOf(o.eid));
        m.put("clientname", cl == null ? "" : cl.name);
        m.put("subject", o.subject);
        m.put("price", o.price);
        m.put("f_date", Dates.MEDIUM.format(o.date));
        return m;
    }

    private static Map<String, Object> list(Api.Call c, Map<String, Object> sent) {
        List<Data.Occurrence> chosen = new ArrayList<>();
        for (Data.Occurrence o : c.data.occurrences.values()) {
            boolean active = o.payment != null || invoiceCount(c.data, o.oid) > 0;
            if (!o.date.isAfter(c.today) || active) {
                chosen.add(o);
            }
        }
        chosen.sort(Data.BY_TIME.reversed());
        List<Object> all = new ArrayList<>();
        List<Object> invoices = new ArrayList<>();
        for (Data.Occurrence o : chosen) {
            Map<String, Object> m = listRow(c, o);
            all.add(m);
            if (!"0".equals(m.get("invoice_sent")) || p(o).collected() > 0 || o.status(c.today) == 2) {
                invoices.add(m);
            }
        }
        Map<String, Object> answer = Api.ok();
        answer.put("a_data", sent);
        answer.put("data", all);
        answer.put("estimates", all);
        answer.put("invoices", invoices);
        return answer;
    }

    private static Map<String, Object> listRow(Api.Call c, Data.Occurrence o) {
        Map<String, Object> m = row(c, o);
        Data.Appointment a = c.data.appointment(o.eid);
        Data.Client cl = c.data.client(a.clientId);
        int status = o.status(c.today);
        String to = "";
        for (Data.Invoice inv : c.data.invoices) {
            if (inv.oid == o.oid) {
                to = inv.to;
            }
        }
        m.put("clientname", cl == null ? "" : cl.name);
        m.put("subject", o.subject);
        m.put("f_date", Dates.MEDIUM.format(o.date));
        m.put("price", o.price);
        m.put("f_status", status);
        m.put("estimate_status", status == 3 ? "denied" : (status == 2 || status == 4 ? "accepted" : "open"));
        m.put("invoice_status", status == 3 ? "cancelled" : (status == 2 || p(o).collected() > 0 ? "paid" : "unpaid"));
        m.put("invoice_sent", String.valueOf(invoiceCount(c.data, o.oid)));
        m.put("invoice_to", to);
        return m;
    }

    // ---------------------------------------------------------------- helpers

    private static Data.Occurrence target(Api.Call c, Map<String, Object> f) {
        return c.data.occurrence(Json.str(Json.obj(f, "a_data"), "oid"));
    }

    private static Data.Payment payment(Data.Occurrence o) {
        if (o.payment == null) {
            o.payment = new Data.Payment();
        }
        return o.payment;
    }

    private static Data.Payment p(Data.Occurrence o) {
        return o.payment == null ? new Data.Payment() : o.payment;
    }

    private static Data.Card card(Data.Payment p, Map<String, Object> f) {
        String id = Json.str(Json.obj(f, "obj"), "id");
        for (Data.Card card : p.cards) {
            if (card.id.equals(id)) {
                return card;
            }
        }
        return null;
    }

    private static boolean isAmountOrEmpty(String s) {
        if (s.isEmpty()) {
            return true;
        }
        try {
            return Double.parseDouble(s.replace(",", "")) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static double positive(String s) {
        try {
            return Double.parseDouble(s.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
