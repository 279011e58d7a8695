// Stand-in for the app's server, used here because the real one can't be had.
// cmd.php: the CMD requests (cmdact=...), answered as XML from a state seeded by data.txt, which they change.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Cmd {
    private static final String RAW = " raw";
    private static final Set<String> DATED_WRITES = Set.of("usrrep", "usrdrw", "usrjrn");

    private final Data data;
    private final List<String> events;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> doneWrites = new HashMap<>();

    Cmd(Data data, List<String> events) {
        this.data = data;
        this.events = events;
    }

    /** rawQuery: the URL query, never URL-decoded; formBody: the POST body (usrfil) or null. */
    StandInServer.Reply handle(String rawQuery, String formBody) {
        Map<String, String> p = StandInServer.params(rawQuery, false);
        p.put(RAW, rawQuery);
        if (formBody != null) {
            p.putAll(StandInServer.params(formBody, true));
        }
        String act = p.getOrDefault("cmdact", "");
        if (act.equals("usrreg")) {
            return StandInServer.Reply.xml(usrreg(p.getOrDefault("cmdusa_token", "")));
        }
        Rec me = data.find("usr", "_token", p.getOrDefault("cmdusr_token", ""));
        if (me == null || me.get("_token").isEmpty()) {
            return StandInServer.Reply.xml("<cmd><error>user</error></cmd>");
        }
        if (act.equals("attdld") || act.equals("msgfil") || act.equals("fildld")) {
            byte[] bytes = binary(act, p);
            return bytes == null ? new StandInServer.Reply(404, "text/xml; charset=ISO-8859-1",
                    "<cmd><error>file</error></cmd>".getBytes(StandardCharsets.ISO_8859_1))
                    : StandInServer.Reply.bin(bytes, StandInServer.mime(act.equals("msgfil") ? ".jpg" : fileOf(act, p)));
        }
        // A repeated dated write (same query, same cmdhash) changes the state only once and gets
        // the same acknowledgement again, followed by the current list.
        if (DATED_WRITES.contains(act) && doneWrites.containsKey(rawQuery)) {
            String list = act.equals("usrrep") ? msgpos() : act.equals("usrdrw") ? drwlst() : jrnlst();
            return StandInServer.Reply.xml("<cmd>" + doneWrites.get(rawQuery) + list + "</cmd>");
        }
        StringBuilder out = new StringBuilder("<cmd>");
        for (String a : act.split(",")) {
            out.append(action(a.trim(), p, me));
        }
        return StandInServer.Reply.xml(out.append("</cmd>").toString());
    }

    private String action(String a, Map<String, String> p, Rec me) {
        switch (a) {
            case "cfglst":
                return section(a, data.list("cfg").isEmpty() ? "" : data.list("cfg").get(0).xml());
            case "usrdat":
            case "usrchg":
                return section(a, me.xml());
            case "usrpos":
                position(me, p);
                return "";
            case "usrntf":
                return usrntf(me);
            case "msgpos":
                return msgpos();
            case "drwlst":
                return drwlst();
            case "jrnlst":
                return jrnlst();
            case "mlslst":
                return mlslst(me);
            case "chtlst":
                return list(a, data.list("cht"));
            case "attlst":
                return list(a, data.deep("att"));
            case "msghis":
                return list(a, data.list("his"));
            case "usrrep":
                return remember(p, usrrep(p, me)) + msgpos();
            case "usrfil":
                return usrfil(p) + msgpos();
            case "usrdrw":
                return remember(p, usrdrw(p, me)) + drwlst();
            case "usrjrn":
                return remember(p, usrjrn(p, me)) + jrnlst();
            case "mlssnd":
                return mlssnd(p, me) + mlslst(me);
            case "mlschg":
                mlschg(p, me);
                return "";
            case "chtsnd":
                return chtsnd(p, me) + list("chtlst", data.list("cht"));
            default:
                // usrlst, grplst, trklst, symlst, jrtlst, bcnlst, fillst, shtlst, ... from [usr], [grp], ...
                return a.endsWith("lst") ? list(a, data.list(a.substring(0, a.length() - 3))) : "";
        }
    }

    // ---- registration, position, notifications -------------------------------------------

    private String usrreg(String code) {
        Rec rc = code.isEmpty() ? null : data.find("regcode", "code", code);
        if (rc == null) {
            return "<cmd><usrreg><status>0</status></usrreg></cmd>";
        }
        Rec u = rc.get("cmdusr_id").isEmpty() ? null : data.find("usr", "cmdusr_id", rc.get("cmdusr_id"));
        if (u == null) {
            u = new Rec("usr").put("cmdusr_id", data.nextId("cmdusr_id"));
            for (Map.Entry<String, String> e : rc.fields.entrySet()) {
                if (e.getKey().startsWith("cmdusr_") && !e.getKey().equals("cmdusr_id")) {
                    u.put(e.getKey(), e.getValue());
                }
            }
            u.put("cmdmsg_date", "").put("cmdmsg_coords", "");
            u.put("_token", rc.get("_token").isEmpty() ? "T" + u.get("cmdusr_id") : rc.get("_token"));
            data.list("usr").add(u);
            rc.put("cmdusr_id", u.get("cmdusr_id"));
        }
        events.add("usrreg code=" + code + " cmdusr_id=" + u.get("cmdusr_id"));
        return "<cmd><usrreg><status>1</status><cmdusr_token>" + u.get("_token") + "</cmdusr_token></usrreg></cmd>";
    }

    private static void position(Rec me, Map<String, String> p) {
        String coords = p.getOrDefault("cmdmsg_coords", "");
        String date = p.getOrDefault("cmdmsg_date", "");
        if (!date.matches("\\d{14}")) {
            date = Data.now14();
        }
        // Keep the newest position: the service re-sends old positions later.
        if (!coords.isEmpty() && date.compareTo(me.get("cmdmsg_date")) >= 0) {
            me.put("cmdmsg_date", date).put("cmdmsg_coords", coords);
        }
    }

    private String usrntf(Rec me) {
        List<Rec> mine = new ArrayList<>();
        for (Rec n : data.list("ntf")) {
            if (n.get("_usr").equals(me.get("cmdusr_id"))) {
                mine.add(n);
            }
        }
        data.list("ntf").removeAll(mine);
        return list("usrntf", mine);
    }

    // ---- list sections --------------------------------------------------------------------

    private static String section(String tag, String inner) {
        return "<" + tag + "><status>1</status>" + inner + "</" + tag + ">";
    }

    private static String list(String tag, List<Rec> recs) {
        StringBuilder sb = new StringBuilder("<entries>");
        for (Rec r : recs) {
            sb.append("<entry>").append(r.xml()).append("</entry>");
        }
        return section(tag, sb.append("</entries>").toString());
    }

    private static String tag(String k, String v) {
        return "<" + k + ">" + v + "</" + k + ">";
    }

    private String msgpos() {
        StringBuilder sb = new StringBuilder("<msgpos_types>usr,grp,rep,bcn,trk</msgpos_types><entries>");
        String[][] kinds = {{"usr", "u"}, {"grp", "g"}, {"trk", "t"}, {"bcn", "b"}};
        for (String[] k : kinds) {
            for (Rec r : data.list(k[0])) {
                if (r.get("cmdmsg_coords").isEmpty()) {
                    continue;
                }
                String id = r.get("cmd" + k[0] + "_id");
                String title = k[0].equals("usr")
                        ? (r.get("cmdusr_rank") + " " + r.get("cmdusr_lastname") + " " + r.get("cmdusr_firstname")).trim()
                        : r.get("cmd" + k[0] + "_title");
                sb.append("<entry>").append(tag("cmdmsg_id", k[1] + id)).append(tag("msgpos_type", k[0]))
                        .append(tag("cmd" + k[0] + "_id", id)).append(tag("cmdmsg_date", r.get("cmdmsg_date")))
                        .append(tag("cmdmsg_coords", r.get("cmdmsg_coords")))
                        .append(tag("cmdmsg_symbol", r.get("cmd" + k[0] + "_symbol"))).append(tag("cmdmsg_title", title));
                if (k[0].equals("trk")) {
                    sb.append(tag("cmdmsg_vehicle", r.get("cmdtrk_vehicle")));
                }
                sb.append("</entry>");
            }
        }
        List<Rec> reps = new ArrayList<>();
        for (Rec r : data.list("rep")) {
            if (!r.get("cmdmsg_deleted").equals("1")) {
                reps.add(r);
            }
        }
        reps.sort(Comparator.comparing((Rec r) -> r.get("cmdmsg_date")).reversed());
        for (Rec r : reps) {
            sb.append("<entry><msgpos_type>rep</msgpos_type>").append(r.xml()).append("<cmdmsg_message>");
            for (Rec t : r.kids("thread")) {
                sb.append("<entry_2>").append(t.xml()).append("<cmdmsg_files_2>");
                for (Rec f : t.kids("msf")) {
                    sb.append("<cmdmsg_file_2>").append(f.xml()).append("</cmdmsg_file_2>");
                }
                sb.append("</cmdmsg_files_2></entry_2>");
            }
            sb.append("</cmdmsg_message></entry>");
        }
        return section("msgpos", sb.append("</entries>").toString());
    }

    private String drwlst() {
        StringBuilder sb = new StringBuilder("<entries>");
        for (Rec r : data.list("drw")) {
            if (r.get("cmddrw_deleted").equals("1")) {
                continue;
            }
            sb.append("<entry>").append(r.xml()).append("<cmddrw_attachments>");
            for (Rec a : r.kids("att")) {
                sb.append("<entry_2>").append(a.xml()).append("</entry_2>");
            }
            sb.append("</cmddrw_attachments></entry>");
        }
        return section("drwlst", sb.append("</entries>").toString());
    }

    private String jrnlst() {
        List<Rec> rows = new ArrayList<>();
        for (Rec r : data.list("jrn")) {
            if (!r.get("_deleted").equals("1")) {
                rows.add(r);
            }
        }
        // Priority 1 first, then newest first.
        rows.sort(Comparator.comparing((Rec r) -> r.get("cmdjrn_priority").equals("1") ? 0 : 1)
                .thenComparing(Comparator.comparing((Rec r) -> r.get("cmdjrn_date")).reversed()));
        return list("jrnlst", rows);
    }

    private String mlslst(Rec me) {
        String id = me.get("cmdusr_id");
        List<Rec> rows = new ArrayList<>();
        for (Rec m : data.list("mls")) {
            if (m.get("cmdusr_id").equals(id) || m.get("cmdusr_toid").equals(id)) {
                rows.add(m);
            }
        }
        rows.sort(Comparator.comparing((Rec m) -> m.get("cmdmls_date"))
                .thenComparing(m -> Integer.parseInt(m.get("cmdmls_id"))).reversed());
        return list("mlslst", rows);
    }

    // ---- writes ---------------------------------------------------------------------------

    private String remember(Map<String, String> p, String ack) {
        doneWrites.put(p.get(RAW), ack);
        return ack;
    }

    private String usrrep(Map<String, String> p, Rec me) {
        String id = p.getOrDefault("cmdmsg_id", "");
        String code = p.getOrDefault("cmdmsg_files", "");
        String status = "1";
        Rec r;
        if (id.isEmpty()) {
            r = new Rec("rep").put("cmdmsg_id", data.nextId("cmdmsg_id")).put("cmdusr_id", me.get("cmdusr_id"));
            data.list("rep").add(r);
        } else {
            r = data.find("rep", "cmdmsg_id", id);
        }
        if (r == null) {
            status = "0";
        } else {
            String date = p.getOrDefault("cmdmsg_date", "");
            r.put("cmdmsg_date", date.matches("\\d{14}") ? date : Data.now14())
                    .put("cmdmsg_updated", id.isEmpty() ? "0" : Data.now14())
                    .put("cmdmsg_coords", p.getOrDefault("cmdmsg_coords", ""))
                    .put("cmdmsg_symbol", p.getOrDefault("cmdmsg_symbol", ""))
                    .put("cmdmsg_title", text(p, "cmdmsg_title"))
                    .put("cmdmsg_priority", p.getOrDefault("cmdmsg_priority", "0"))
                    .put("cmdmsg_evaluation", p.getOrDefault("cmdmsg_evaluation", "0"))
                    .put("cmdmsg_ended", p.getOrDefault("cmdmsg_ended", "0"))
                    .put("cmdmsg_deleted", "1".equals(p.get("cmdmsg_deleted")) ? "1" : "0");
            if (!code.isEmpty() || r.get("cmdmsg_files").isEmpty()) {
                r.put("cmdmsg_files", code);
            }
            String msg = text(p, "cmdmsg_message");
            if (!msg.isEmpty() || (!code.isEmpty() && threadFor(code) == null)) {
                r.kids.add(new Rec("thread").put("cmdmsg_date_2", Data.now14())
                        .put("cmdmsg_message_2", msg).put("_code", code));
            }
            id = r.get("cmdmsg_id");
        }
        return "<usrrep><status>" + status + "</status><cmdmsg_id>" + id + "</cmdmsg_id>"
                + tag("cmdmsg_files", code) + "</usrrep>";
    }

    private Rec threadFor(String code) {
        return code.isEmpty() ? null : data.find("thread", "_code", code);
    }

    private String usrfil(Map<String, String> p) {
        // several photos come as cmdmsf_name[i] / cmdmsf_file[i] (i = any index): one upload each
        if (!p.containsKey("cmdmsf_file[]")) {
            StringBuilder all = new StringBuilder();
            for (String k : new ArrayList<>(p.keySet())) {
                if (k.startsWith("cmdmsf_file[")) {
                    Map<String, String> one = new HashMap<>(p);
                    one.put("cmdmsf_file[]", p.get(k));
                    one.put("cmdmsf_name[]", p.getOrDefault("cmdmsf_name" + k.substring(11), ""));
                    all.append(usrfil(one));
                }
            }
            if (all.length() > 0) {
                return all.toString();
            }
        }
        String code = p.getOrDefault("cmdmsg_files", "");
        String b64 = p.getOrDefault("cmdmsf_file[]", "");
        Rec t = threadFor(code);
        if (t == null && !code.isEmpty()) {
            Rec r = data.find("rep", "cmdmsg_files", code);
            if (r != null) {
                t = new Rec("thread").put("cmdmsg_date_2", Data.now14()).put("cmdmsg_message_2", "").put("_code", code);
                r.kids.add(t);
            }
        }
        byte[] jpg;
        try {
            jpg = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            jpg = new byte[0];
        }
        if (t == null || jpg.length == 0) {
            events.add("usrfil code=" + code + " rejected");
            return "<usrfil><status>0</status></usrfil>";
        }
        String mid = data.nextId("cmdmsf_id");
        String name = strip(p.getOrDefault("cmdmsf_name[]", mid + ".jpg"));
        uploads.put(mid, jpg);
        t.kids.add(new Rec("msf").put("cmdmsf_id", mid).put("cmdmsf_title", name)
                .put("cmdmsf_size", Integer.toString(jpg.length)));
        events.add("usrfil code=" + code + " cmdmsf_id=" + mid + " name=" + name + " bytes=" + jpg.length);
        return "<usrfil><status>1</status><cmdmsf_id>" + mid + "</cmdmsf_id></usrfil>";
    }

    private String usrdrw(Map<String, String> p, Rec me) {
        String id = p.getOrDefault("cmddrw_id", "");
        String status = "1";
        Rec r;
        if (id.isEmpty()) {
            r = new Rec("drw").put("cmddrw_id", data.nextId("cmddrw_id")).put("cmdlay_id", "")
                    .put("cmddrw_type", p.getOrDefault("cmddrw_type", "symbol"))
                    .put("cmddrw_date", p.getOrDefault("cmddrw_date", Data.now14())).put("_usr", me.get("cmdusr_id"));
            data.list("drw").add(r);
        } else {
            // Existing circles/polygons keep their type (the app always sends "symbol").
            r = data.find("drw", "cmddrw_id", id);
        }
        if (r == null) {
            status = "0";
        } else {
            r.put("cmddrw_coords", p.getOrDefault("cmddrw_coords", ""))
                    .put("cmddrw_symbol", p.getOrDefault("cmddrw_symbol", ""))
                    .put("cmddrw_title", text(p, "cmddrw_title"))
                    .put("cmddrw_status", p.getOrDefault("cmddrw_status", ""))
                    .put("cmddrw_url", r.get("cmddrw_url")).put("cmddrw_url_type", r.get("cmddrw_url_type"))
                    .put("cmddrw_url_radius", r.get("cmddrw_url_radius").isEmpty() ? "0" : r.get("cmddrw_url_radius"))
                    .put("cmddrw_deleted", "1".equals(p.get("cmddrw_deleted")) ? "1" : "0");
            id = r.get("cmddrw_id");
        }
        return "<usrdrw><status>" + status + "</status><cmddrw_id>" + id + "</cmddrw_id></usrdrw>";
    }

    private String usrjrn(Map<String, String> p, Rec me) {
        String id = p.getOrDefault("cmdjrn_id", "");
        String status = "1";
        if (id.isEmpty()) {
            String type = p.getOrDefault("cmdjrt_id", "0");
            Rec jrt = data.find("jrt", "cmdjrt_id", type);
            String date = p.getOrDefault("cmdjrn_date", "");
            Rec r = new Rec("jrn").put("cmdjrn_id", data.nextId("cmdjrn_id")).put("cmdusr_id", me.get("cmdusr_id"))
                    .put("cmdjrn_date", date.matches("\\d{8,14}") ? date : Data.now14())
                    .put("cmdjrt_id", type.isEmpty() ? "0" : type)
                    .put("cmdjrt_name", jrt == null ? "" : jrt.get("cmdjrt_name"))
                    .put("cmdjrt_color", jrt == null ? "" : jrt.get("cmdjrt_color"))
                    .put("cmdjrn_summary", text(p, "cmdjrn_summary")).put("cmdjrn_text", "")
                    .put("cmdjrn_priority", p.getOrDefault("cmdjrn_priority", "3").matches("[123]")
                            ? p.get("cmdjrn_priority") : "3")
                    .put("cmdjrn_ended", "0").put("cmdjrn_updated", Data.now14());
            data.list("jrn").add(r);
            id = r.get("cmdjrn_id");
        } else {
            Rec r = data.find("jrn", "cmdjrn_id", id);
            if (r == null) {
                status = "0";
            } else {
                if (p.containsKey("cmdjrn_ended")) {
                    r.put("cmdjrn_ended", "1".equals(p.get("cmdjrn_ended")) ? "1" : "0");
                }
                // Ending sends cmdjrn_deleted empty: anything but "1" is "not deleted".
                if ("1".equals(p.get("cmdjrn_deleted"))) {
                    r.put("_deleted", "1");
                }
                r.put("cmdjrn_updated", Data.now14());
            }
        }
        return "<usrjrn><status>" + status + "</status><cmdjrn_id>" + id + "</cmdjrn_id></usrjrn>";
    }

    private String mlssnd(Map<String, String> p, Rec me) {
        Rec to = data.find("usr", "cmdusr_id", p.getOrDefault("cmdusr_toid", ""));
        if (to == null) {
            return "<mlssnd><status>0</status></mlssnd>";
        }
        String subject = text(p, "cmdmls_subject");
        Rec m = new Rec("mls").put("cmdmls_id", data.nextId("cmdmls_id")).put("cmdusr_id", me.get("cmdusr_id"))
                .put("cmdusr_toid", to.get("cmdusr_id")).put("cmdmls_date", Data.now14())
                .put("cmdmls_subject", subject).put("cmdmls_text", text(p, "cmdmls_text"))
                .put("cmdmls_readdate", "0").put("cmdmls_fromflag", "0").put("cmdmls_toflag", "0")
                .put("cmdmls_toconfirmed", "0");
        data.list("mls").add(m);
        data.list("ntf").add(new Rec("ntf").put("_usr", to.get("cmdusr_id"))
                .put("text", "Neue Nachricht von " + me.get("cmdusr_lastname") + (subject.isEmpty() ? "" : ": " + subject))
                .put("url", ""));
        return "<mlssnd><status>1</status><cmdmls_id>" + m.get("cmdmls_id") + "</cmdmls_id></mlssnd>";
    }

    private void mlschg(Map<String, String> p, Rec me) {
        Rec m = data.find("mls", "cmdmls_id", p.getOrDefault("cmdmls_id", ""));
        if (m == null) {
            return;
        }
        boolean recipient = m.get("cmdusr_toid").equals(me.get("cmdusr_id"));
        boolean sender = m.get("cmdusr_id").equals(me.get("cmdusr_id"));
        String what = p.getOrDefault("mlschg", "");
        if (what.equals("read") && recipient && m.get("cmdmls_readdate").equals("0")) {
            m.put("cmdmls_readdate", Data.now14());
        } else if (what.equals("delete")) {
            if (recipient) {
                m.put("cmdmls_toflag", "-1");
            }
            if (sender) {
                m.put("cmdmls_fromflag", "-1");
            }
        }
    }

    private String chtsnd(Map<String, String> p, Rec me) {
        String text = text(p, "cmdcht_text");
        if (!text.isEmpty()) {
            data.list("cht").add(new Rec("cht").put("cmdusr_id", me.get("cmdusr_id"))
                    .put("cmdcht_date", Data.now14()).put("cmdcht_text", text));
        }
        return "<chtsnd><status>" + (text.isEmpty() ? "0" : "1") + "</status></chtsnd>";
    }

    // ---- binary downloads -----------------------------------------------------------------

    private byte[] binary(String act, Map<String, String> p) {
        if (act.equals("msgfil")) {
            String id = p.getOrDefault("cmdmsf_id", "");
            Rec f = data.find("msf", "cmdmsf_id", id);
            return uploads.containsKey(id) ? uploads.get(id) : f == null ? null : data.file(f.get("_file"));
        }
        String name = fileOf(act, p);
        return name.isEmpty() ? null : data.file(name);
    }

    /** Name under files/ of an attachment (attdld) or CMD file (fildld); "" when unknown. */
    private String fileOf(String act, Map<String, String> p) {
        Rec r = act.equals("attdld") ? data.find("att", "cmdatt_id", p.getOrDefault("cmdatt_id", ""))
                : data.find("fil", "cmdfil_id", p.getOrDefault("cmdfil_id", ""));
        if (r == null) {
            return "";
        }
        String own = r.get("_file");
        return !own.isEmpty() ? own : r.get(act.equals("attdld") ? "cmdatt_file" : "cmdfil_file");
    }

    // ---- values ---------------------------------------------------------------------------

    /** A Base64 text value (UTF-8), decoded, with '<' and '>' removed. */
    private static String text(Map<String, String> p, String key) {
        String raw = p.getOrDefault(key, "");
        // a URL-encoded value: %XX decoded, a raw '+' kept as the unencoded senders mean it
        raw = StandInServer.form(raw.replace("+", "%2B"));
        String s;
        try {
            s = new String(Base64.getDecoder().decode(raw), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            s = raw;
        }
        return strip(s.trim());
    }

    private static String strip(String s) {
        return s.replace("<", "").replace(">", "");
    }
}
