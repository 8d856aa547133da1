// Stand-in for the app's backend (the https://app.scheduler.example/ios.*.php server):
// ios.login.php (php_ios_login) and ios.team.php (php_ios_refresh and the admin team functions).
package backend;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LoginTeam {

    private LoginTeam() {
    }

    /** php_ios_login: username (the email) and password; answers the user and today's appointments. */
    static Map<String, Object> login(Api.Call c) {
        Data.User u = c.data.userByEmail(c.get("username"));
        if (u == null || !u.password.equals(c.get("password"))) {
            return Api.error("Incorrect email or password.");
        }
        u.token = c.get("a_token");
        return Api.dayAnswer(c, u, c.today);
    }

    /** php_ios_refresh: the same answer for the day in f_date. */
    static Map<String, Object> refresh(Api.Call c) {
        LocalDate day = c.get("f_date").isEmpty() ? c.today : Dates.parseDay(c.get("f_date"));
        if (day == null) {
            return Api.error("Unreadable date: " + c.get("f_date"));
        }
        return Api.dayAnswer(c, c.user, day);
    }

    /** php_ios_admin_team_loader: every member with the team they are on that day, and the teams. */
    static Map<String, Object> loader(Api.Call c) {
        LocalDate day = day(c);
        List<Map<String, Object>> members = members(c, day);
        Map<String, Object> m = Api.ok();
        m.put("data", members);
        m.put("team_list_data", Api.teamList(c));
        m.put("team_message_data", members(c, day));
        m.put("f_date", Dates.DAY.format(day));
        return m;
    }

    /** php_ios_admin_team_assign: puts the members of uid_array on team t_id for that day. */
    static Map<String, Object> assign(Api.Call c) {
        String teamId = c.get("t_id");
        if (c.data.team(teamId) == null) {
            return Api.error("Unknown team.");
        }
        return setTeam(c, teamId);
    }

    /** php_ios_admin_no_team_assign: takes the members of uid_array off their team for that day. */
    static Map<String, Object> noTeam(Api.Call c) {
        return setTeam(c, Data.NO_TEAM);
    }

    /** php_ios_admin_team_send_notification: keeps the message for the members of uid_array. */
    static Map<String, Object> notifyMembers(Api.Call c) {
        List<String> ids = knownUsers(c);
        if (ids.isEmpty()) {
            return Api.error("No members selected.");
        }
        if (c.get("message").trim().isEmpty()) {
            return Api.error("The message is empty.");
        }
        Data.TeamNotice n = new Data.TeamNotice();
        n.time = LocalDateTime.now();
        n.fromUserId = c.user.id;
        n.userIds = ids;
        n.message = c.get("message");
        c.data.notices.add(n);
        Map<String, Object> m = Api.ok();
        m.put("sent", ids.size());
        return m;
    }

    private static Map<String, Object> setTeam(Api.Call c, String teamId) {
        List<String> ids = knownUsers(c);
        if (ids.isEmpty()) {
            return Api.error("No members selected.");
        }
        LocalDate day = day(c);
        for (String id : ids) {
            c.data.users.get(id).teamByDay.put(day, teamId);
        }
        Map<String, Object> m = Api.ok();
        m.put("data", members(c, day));
        return m;
    }

    private static List<String> knownUsers(Api.Call c) {
        List<String> ids = new ArrayList<>();
        for (String id : Json.flatStrings(Json.read(c.get("uid_array")))) {
            if (c.data.users.containsKey(id) && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static LocalDate day(Api.Call c) {
        LocalDate day = Dates.parseDay(c.get("f_date"));
        return day == null ? c.today : day;
    }

    private static List<Map<String, Object>> members(Api.Call c, LocalDate day) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Data.User u : c.data.users.values()) {
            String team = u.teamOn(day);
            Data.Team t = c.data.team(team);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("memberid", u.id);
            m.put("name", u.name);
            m.put("email", u.email);
            m.put("teamid", t == null ? Data.NO_TEAM : t.id);
            m.put("teamname", t == null ? "" : t.name);
            m.put("bg_colour", t == null ? "" : t.bgColor);
            m.put("text_colour", t == null ? "" : t.textColor);
            list.add(m);
        }
        return list;
    }
}
