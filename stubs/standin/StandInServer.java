// Stand-in for the app's server, used here because the real one can't be had.
// Plain JDK HTTP server answering what the app sends and reads back: cmd.php (see Cmd),
// the content script (any path whose query has action=), iof_redir.php, symbol PNGs, files/
// and the schedule CSV. Seed data: stubs/standin/data.txt and stubs/standin/files/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** One HTTP answer. Text replies are ISO-8859-1, as the app decodes them. */
    record Reply(int status, String type, byte[] body) {
        static Reply xml(String s) {
            return text(s, "text/xml; charset=ISO-8859-1");
        }

        static Reply text(String s, String type) {
            return new Reply(200, type, s.getBytes(StandardCharsets.ISO_8859_1));
        }

        static Reply bin(byte[] b, String type) {
            return new Reply(200, type, b);
        }

        static Reply notFound() {
            return new Reply(404, "text/plain; charset=ISO-8859-1", "not found".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private static final String DEFAULT_DATA = "stubs/standin/data.txt";

    private final HttpServer http;
    private final ExecutorService pool;
    private final String base;
    private final Data data;
    private final Cmd cmd;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** Starts on 127.0.0.1:port (0 = any free port) with the data file {@code stubs/standin/data.txt}
     * (relative to the working directory) or the path in system property {@code standin.data}. */
    public static StandInServer start(int port) {
        String prop = System.getProperty("standin.data");
        if (prop != null) {
            return start(port, Paths.get(prop));
        }
        // Relative to the working directory, else to the nearest parent that has it.
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null && !Files.isRegularFile(dir.resolve(DEFAULT_DATA))) {
            dir = dir.getParent();
        }
        return start(port, dir == null ? Paths.get(DEFAULT_DATA) : dir.resolve(DEFAULT_DATA));
    }

    public static StandInServer start(int port, Path dataFile) {
        try {
            return new StandInServer(port, dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in server: " + e.getMessage(), e);
        }
    }

    private StandInServer(int port, Path dataFile) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        try {
            data = new Data(dataFile, base);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
        cmd = new Cmd(data, events);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** e.g. "http://127.0.0.1:PORT/" (trailing slash). */
    public String baseUrl() {
        return base;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Received requests in order: raw path + "?" + raw query; for POST "POST " + path. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Received feedback/register forms, form-decoded, e.g. "feedback feedemail=a@b.ch feedtext=Gut". */
    public List<String> feedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    /** Other notable events: usrreg, usrfil uploads, feedback/register, server errors. */
    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static void main(String[] args) {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        System.out.println("  CMD:     " + s.baseUrl() + "cmd.php?cmdact=usrlst&cmdusr_token=T7");
        System.out.println("  content: " + s.baseUrl() + "iof.php?app=test&action=ping,news");
    }

    // ---- HTTP -----------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
            boolean post = ex.getRequestMethod().equalsIgnoreCase("POST");
            byte[] body = ex.getRequestBody().readAllBytes();
            requests.add(post ? "POST " + path : path + (uri.getRawQuery() == null ? "" : "?" + query));
            Reply r;
            try {
                synchronized (this) {
                    r = route(path, query, post, body);
                }
            } catch (RuntimeException e) {
                events.add("error " + path + " " + e);
                r = path.endsWith("/cmd.php") ? Reply.xml("<cmd><error>server</error></cmd>")
                        : new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.ISO_8859_1));
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(r.status(), head || r.body().length == 0 ? -1 : r.body().length);
            if (!head) {
                ex.getResponseBody().write(r.body());
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, String query, boolean post, byte[] body) {
        if (path.endsWith("/cmd.php")) {
            return cmd.handle(query, post ? new String(body, StandardCharsets.ISO_8859_1) : null);
        }
        Map<String, String> p = params(query, false);
        if (path.endsWith("/iof_redir.php")) {
            Rec e = data.find("entry", "gre_id", p.getOrDefault("gre_id", ""));
            return "getgroupentryfile".equals(p.get("action")) && e != null ? file(e.get("_file").isEmpty()
                    ? e.get("gre_file") : e.get("_file")) : Reply.notFound();
        }
        if (path.contains("/iof/gfx/cmd_symbol/") && path.endsWith("-64x64.png")) {
            String name = path.substring(path.lastIndexOf('/') + 1, path.length() - "-64x64.png".length());
            return knownSymbols().contains(name) ? file("symbol.png") : Reply.notFound();
        }
        if (path.startsWith("/files/")) {
            return file(path.substring("/files/".length()));
        }
        if (path.endsWith("wkdata.wkdownload.json")) {
            return schedule(p);
        }
        if (p.containsKey("action")) {
            return content(p);
        }
        return Reply.notFound();
    }

    private Reply file(String name) {
        byte[] b = data.file(name);
        return b == null ? Reply.notFound() : Reply.bin(b, mime(name));
    }

    static String mime(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".html") ? "text/html; charset=UTF-8"
                : n.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    private Set<String> knownSymbols() {
        Set<String> names = new HashSet<>();
        String[][] fields = {{"sym", "cmdsym_file"}, {"usr", "cmdusr_symbol"}, {"grp", "cmdgrp_symbol"},
                {"trk", "cmdtrk_symbol"}, {"bcn", "cmdbcn_symbol"}, {"rep", "cmdmsg_symbol"}, {"drw", "cmddrw_symbol"}};
        for (String[] f : fields) {
            for (Rec r : data.list(f[0])) {
                if (!r.get(f[1]).isEmpty()) {
                    names.add(r.get(f[1]));
                }
            }
        }
        return names;
    }

    // ---- content script: news, documents, groups and tools as XML ---------------------------

    private Reply content(Map<String, String> p) {
        String action = p.get("action");
        if (action.equals("docget")) {
            Rec doc = data.find("doc", "docid", p.getOrDefault("docid", ""));
            return doc == null ? Reply.notFound() : file(doc.get("_file").isEmpty() ? doc.get("docname") : doc.get("_file"));
        }
        StringBuilder sb = new StringBuilder();
        for (String a : action.split(",")) {
            switch (a) {
                case "ping":
                    sb.append("<ping><status>1</status></ping>");
                    break;
                case "news":
                    sb.append("<news><status>1</status>").append(wrap("entry", data.list("news"))).append("</news>");
                    break;
                case "docs":
                    sb.append("<docs><status>1</status>").append(wrap("doc", data.list("doc")))
                            .append(wrap("docdeleted", data.list("docdeleted"))).append("</docs>");
                    break;
                case "groups":
                    sb.append("<groups><status>1</status>");
                    // Lenient: grp_type "vereine" also lists groups of type "verein".
                    String type = form(p.getOrDefault("grp_type", "")).toLowerCase();
                    for (Rec g : data.list("group")) {
                        if (!g.get("_type").isEmpty() && type.contains(g.get("_type"))) {
                            sb.append("<group>").append(g.xml()).append("</group>");
                        }
                    }
                    sb.append("</groups>");
                    break;
                case "groupdata":
                    sb.append(groupdata(p.getOrDefault("grp_id", ""), form(p.getOrDefault("grt_pass", ""))));
                    break;
                case "tools":
                    sb.append(tools(p.getOrDefault("tl_type", "")));
                    break;
                case "feedback":
                case "register":
                    sb.append(form(a, p));
                    break;
                default:
                    sb.append("<iof><status>0</status><error>unknown action</error></iof>");
            }
        }
        return Reply.xml(sb.toString());
    }

    private static String wrap(String tag, List<Rec> recs) {
        StringBuilder sb = new StringBuilder();
        for (Rec r : recs) {
            sb.append('<').append(tag).append('>').append(r.xml()).append("</").append(tag).append('>');
        }
        return sb.toString();
    }

    private String groupdata(String id, String pass) {
        Rec g = null;
        for (Rec r : data.list("group")) {
            if (r.get("grp_id").equals(id)) {
                g = r;
            }
        }
        if (g == null) {
            return "<groupdata><status>0</status></groupdata>";
        }
        Set<String> codes = new HashSet<>();
        for (String c : pass.split(",")) {
            codes.add(c.trim().toLowerCase());
        }
        StringBuilder topics = new StringBuilder("<topics>");
        StringBuilder entries = new StringBuilder("<entries>");
        for (Rec t : g.kids("topic")) {
            topics.append("<topic>").append(t.xml()).append("</topic>");
            // Entries of a protected topic only with its code in grt_pass.
            if (!t.get("_code").isEmpty() && !codes.contains(t.get("_code").toLowerCase())) {
                continue;
            }
            for (Rec e : t.kids("entry")) {
                entries.append("<entry>").append(e.xml());
                if (!e.kids("media").isEmpty()) {
                    entries.append("<mmedia>").append(wrap("media", e.kids("media"))).append("</mmedia>");
                }
                entries.append("</entry>");
            }
        }
        return "<groupdata><status>1</status><grp_id>" + g.get("grp_id") + "</grp_id><grp_nameshort>"
                + g.get("grp_nameshort") + "</grp_nameshort>" + topics + "</topics>" + entries + "</entries></groupdata>";
    }

    private String tools(String id) {
        Rec cat = data.find("tools", "_id", id);
        if (cat == null || id.isEmpty()) {
            return "<iof><status>0</status></iof>";
        }
        StringBuilder sb = new StringBuilder("<iof><status>1</status><" + id + ">" + cat.xml());
        for (Rec t : cat.kids("tool")) {
            sb.append("<entry>").append(t.xml());
            if (!t.fields.containsKey("tl_file")) {
                sb.append("<tl_file>").append(encodeToolFile(wrap("entry", t.kids("item")))).append("</tl_file>");
            }
            sb.append("</entry>");
        }
        return sb.append("</").append(id).append("></iof>").toString();
    }

    /** tl_file scheme, as the app reads tool files: Base64 of UTF-8, then swap every 'a' and 'd'. */
    public static String encodeToolFile(String payload) {
        char[] c = Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)).toCharArray();
        for (int i = 0; i < c.length; i++) {
            c[i] = c[i] == 'a' ? 'd' : c[i] == 'd' ? 'a' : c[i];
        }
        return new String(c);
    }

    private String form(String action, Map<String, String> p) {
        String[] keys = action.equals("feedback") ? new String[] {"feedemail", "feedtext"}
                : new String[] {"regemail", "regrank", "reglastname", "regfirstname"};
        StringBuilder line = new StringBuilder(action);
        boolean ok = true;
        for (String k : keys) {
            String v = form(p.getOrDefault(k, ""));
            line.append(' ').append(k).append('=').append(v);
            ok &= !v.isBlank() || k.equals("regrank");
        }
        feedback.add(line.toString());
        events.add(line.toString());
        return "<" + action + "><status>" + (ok ? 1 : 0) + "</status></" + action + ">";
    }

    // ---- schedule: the CSV of service dates -----------------------------------------------

    private Reply schedule(Map<String, String> p) {
        String q = form(p.getOrDefault("query", "")).trim().toLowerCase();
        String from = p.getOrDefault("from", "");
        String year = from.length() >= 4 ? from.substring(from.length() - 4) : "";
        StringBuilder sb = new StringBuilder("\"Truppe\";\"Beginn\";\"Ende\";\"Bemerkung\"\r\n");
        for (Rec r : data.list("wk")) {
            if (r.get("troop").toLowerCase().contains(q) && r.get("start").startsWith(year)) {
                sb.append('"').append(r.get("troop")).append("\";\"").append(r.get("start")).append("\";\"")
                        .append(r.get("end")).append("\";\"").append(r.get("note")).append("\"\r\n");
            }
        }
        return Reply.text(sb.toString(), "text/plain; charset=ISO-8859-1");
    }

    // ---- query strings ----------------------------------------------------------------------

    /** Splits a raw query on '&' and the first '='; values stay raw unless decode (form-decoding). */
    static Map<String, String> params(String raw, boolean decode) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            m.put(decode ? form(k) : k, decode ? form(v) : v);
        }
        return m;
    }

    /** Form-decoding: '+' = space, %XX = byte, bytes read as UTF-8. */
    static String form(String s) {
        byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int h1 = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int h2 = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '+') {
                out.write(' ');
            } else if (in[i] == '%' && h1 >= 0 && h2 >= 0) {
                out.write(h1 * 16 + h2);
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
