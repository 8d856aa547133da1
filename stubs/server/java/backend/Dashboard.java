// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.dashboard.php (php_ios_admin_dashboard_loader): the business figures over a date range,
// computed from the appointments, payments, check-ins and clients it keeps.
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Dashboard {

    private static final int TOP = 5;

    private Dashboard() {
    }

    /**
     * f_data {"f_date": start Date.toString(), "f_date_end": end Date.toString()}, read in either
     * order. Collected money is cash + cheque + card charges less refunds; an estimate is an
     * occurrence's price, accepted when paid or complete, denied when cancelled, open otherwise.
     */
    static Map<String, Object> load(Api.Call c) {
        Map<String, Object> f = c.json("f_data");
        LocalDate a = Dates.parseDay(Json.str(f, "f_date"));
        LocalDate b = Dates.parseDay(Json.str(f, "f_date_end"));
        if (a == null || b == null) {
            return Api.error("Unreadable date range.");
        }
        LocalDate from = a.isBefore(b) ? a : b;
        LocalDate to = a.isBefore(b) ? b : a;
        List<Data.Occurrence> list = c.data.occurrencesBetween(from, to);

        double collected = 0;
        double expected = 0;
        double cancelledAmount = 0;
        double cash = 0;
        double cheque = 0;
        double charged = 0;
        int paidCount = 0;
        int notPaidCount = 0;
        int cancelledCount = 0;
        double[] estimateTotal = new double[4];
        int[] estimateCount = new int[4];
        Set<String> customers = new HashSet<>();
        Map<String, Double> byClient = new HashMap<>();
        Map<LocalDate, Double> byDay = new HashMap<>();

        for (Data.Occurrence o : list) {
            int status = o.status(c.today);
            double price = o.priceValue();
            Data.Payment p = o.payment == null ? new Data.Payment() : o.payment;
            double got = p.collected();
            String clientId = c.data.appointment(o.eid).clientId;
            customers.add(clientId);

            collected += got;
            cash += Data.amount(p.cash);
            cheque += Data.amount(p.chequeTotal);
            charged += p.charged ? Data.amount(p.charge) - Data.amount(p.refund) : 0;
            byClient.merge(clientId, got, Double::sum);
            byDay.merge(o.date, got, Double::sum);

            int kind;
            if (status == 3) {
                cancelledAmount += price;
                cancelledCount++;
                kind = 2;
            } else {
                expected += price;
                if (status == 2 || status == 4 || got > 0) {
                    paidCount++;
                } else {
                    notPaidCount++;
                }
                kind = status == 2 || status == 4 ? 0 : 1;
            }
            estimateTotal[kind] += price;
            estimateCount[kind]++;
            estimateTotal[3] += price;
            estimateCount[3]++;
        }

        Map<String, Object> d = new LinkedHashMap<>();
        d.put("f_date_start", Dates.DAY.format(from));
        d.put("f_date_end", Dates.DAY.format(to));
        if (!list.isEmpty()) {
            Map<String, Object> est = new LinkedHashMap<>();
            String[] keys = {"e_accept", "e_open", "e_denied", "e_total"};
            for (int i = 0; i < keys.length; i++) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("total", round(estimateTotal[i]));
                e.put("price", estimateCount[i]);
                est.put(keys[i], e);
            }
            d.put("estimate_data", est);
        }
        money(d, "ap_gross_amount", collected);
        money(d, "ap_expected_amount", expected);
        money(d, "ap_cancelled_amount", cancelledAmount);
        d.put("ap_paid", paidCount);
        d.put("ap_not_paid", notPaidCount);
        d.put("ap_cancelled", cancelledCount);
        money(d, "ap_cheque_amount", cheque);
        money(d, "ap_cash_amount", cash);
        money(d, "ap_charged_amount", charged);
        long days = to.toEpochDay() - from.toEpochDay() + 1;
        money(d, "ap_average_gross_per_customer", customers.isEmpty() ? 0 : collected / customers.size());
        money(d, "ap_average_gross_per_day", collected / days);

        List<Object> dayAmounts = new ArrayList<>();
        List<Object> dayLabels = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            dayAmounts.add(round(byDay.getOrDefault(day, 0.0)));
            dayLabels.add(Dates.LABEL.format(day));
        }
        d.put("days_gross", dayAmounts);
        d.put("days_labels", dayLabels);

        employeeHours(c, list, from, to, d);
        topClients(c, byClient, d);
        referrals(c, customers, d);

        Map<String, Object> m = Api.ok();
        m.put("data", d);
        return m;
    }

    /** Per user: hours scheduled (the user's team's appointments each day) and hours worked (check-ins). */
    private static void employeeHours(Api.Call c, List<Data.Occurrence> list, LocalDate from, LocalDate to,
                                      Map<String, Object> d) {
        List<Object> names = new ArrayList<>();
        List<Object> scheduled = new ArrayList<>();
        List<Object> worked = new ArrayList<>();
        for (Data.User u : c.data.users.values()) {
            long plan = 0;
            long done = 0;
            for (Data.Occurrence o : list) {
                if (o.status(c.today) != 3 && o.teamId.equals(u.teamOn(o.date)) && c.data.team(o.teamId) != null) {
                    plan += o.minutes();
                }
                if (u.id.equals(o.checkUserId)) {
                    done += o.workedMinutes();
                }
            }
            if (plan == 0 && done == 0) {
                continue;
            }
            names.add(u.firstName());
            scheduled.add(round(plan / 60.0));
            worked.add(round(done / 60.0));
        }
        if (!names.isEmpty()) {
            d.put("employee_hours_name_short", names);
            d.put("employee_hours_scheduled", scheduled);
            d.put("employee_hours_worked", worked);
        }
    }

    private static void topClients(Api.Call c, Map<String, Double> byClient, Map<String, Object> d) {
        List<Map.Entry<String, Double>> entries = new ArrayList<>();
        for (Map.Entry<String, Double> e : byClient.entrySet()) {
            if (e.getValue() > 0) {
                entries.add(e);
            }
        }
        entries.sort((x, y) -> Double.compare(y.getValue(), x.getValue()));
        List<Object> names = new ArrayList<>();
        List<Object> totals = new ArrayList<>();
        for (Map.Entry<String, Double> e : entries.subList(0, Math.min(TOP, entries.size()))) {
            Data.Client cl = c.data.client(e.getKey());
            names.add(cl == null ? e.getKey() : cl.name);
            totals.add(round(e.getValue()));
        }
        if (!names.isEmpty()) {
            d.put("ap_top_clients_short", names);
            d.put("ap_top_clients_total", totals);
        }
    }

    /** How many of the range's customers came through each referral source. */
    private static void referrals(Api.Call c, Set<String> customers, Map<String, Object> d) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Data.Client cl : c.data.clients.values()) {
            if (customers.contains(cl.id) && !cl.referral.isEmpty()) {
                counts.merge(cl.referral, 1, Integer::sum);
            }
        }
        if (!counts.isEmpty()) {
            d.put("referral_name", new ArrayList<Object>(counts.keySet()));
            d.put("referral_numbers", new ArrayList<Object>(counts.values()));
        }
    }

    private static void money(Map<String, Object> d, String key, double value) {
        d.put(key, round(value));
        d.put(key + "_format", String.format(Locale.US, "%,.2f", value));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }
}
