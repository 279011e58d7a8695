// Stand-in for the app's server, used here because the real one can't be had.
// Loads stubs/standin/data.txt (format described at the top of that file) into records.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All records of one server instance, plus the folder of binary files. */
final class Data {
    static final DateTimeFormatter D14 = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter D8 = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final Pattern VAR =
            Pattern.compile("\\{(now|day|year)([+-]\\d+)?\\}|\\{base\\}|\\{size:([^}]+)\\}");

    final Path filesDir;
    private final Map<String, List<Rec>> top = new LinkedHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();
    private final String base;

    Data(Path dataFile, String base) throws IOException {
        this.base = base;
        Path dir = dataFile.toAbsolutePath().getParent();
        this.filesDir = dir.resolve("files");
        Rec[] stack = new Rec[8];
        Rec cur = null;
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                int depth = 0;
                while (depth < name.length() && name.charAt(depth) == '+') {
                    depth++;
                }
                cur = new Rec(name.substring(depth));
                if (depth == 0) {
                    list(cur.type).add(cur);
                } else if (depth < stack.length && stack[depth - 1] != null) {
                    stack[depth - 1].kids.add(cur);
                } else {
                    throw new IOException(dataFile + ":" + (n + 1) + ": child section without parent");
                }
                stack[depth] = cur;
                for (int d = depth + 1; d < stack.length; d++) {
                    stack[d] = null;
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || cur == null) {
                throw new IOException(dataFile + ":" + (n + 1) + ": expected [section] or key=value");
            }
            cur.put(line.substring(0, eq).trim(), unescape(subst(line.substring(eq + 1).trim())));
        }
        // Group entries inherit the id of the topic they are written under.
        for (Rec g : list("group")) {
            for (Rec t : g.kids("topic")) {
                for (Rec e : t.kids("entry")) {
                    if (e.get("grt_id").isEmpty()) {
                        e.put("grt_id", t.get("grt_id"));
                    }
                }
            }
        }
    }

    /** Top-level records of a type (live list). */
    List<Rec> list(String type) {
        return top.computeIfAbsent(type, k -> new ArrayList<>());
    }

    /** Records of a type at any depth. */
    List<Rec> deep(String type) {
        List<Rec> out = new ArrayList<>();
        for (List<Rec> l : top.values()) {
            collect(l, type, out);
        }
        return out;
    }

    private static void collect(List<Rec> recs, String type, List<Rec> out) {
        for (Rec r : recs) {
            if (r.type.equals(type)) {
                out.add(r);
            }
            collect(r.kids, type, out);
        }
    }

    /** First record of a type (any depth) whose field has the value, or null. */
    Rec find(String type, String key, String value) {
        for (Rec r : deep(type)) {
            if (r.get(key).equals(value)) {
                return r;
            }
        }
        return null;
    }

    /** Next free numeric id for a field name, over all records ever seen. */
    String nextId(String key) {
        Integer n = counters.get(key);
        if (n == null) {
            n = 0;
            for (List<Rec> l : top.values()) {
                n = Math.max(n, maxOf(l, key));
            }
        }
        counters.put(key, n + 1);
        return Integer.toString(n + 1);
    }

    private static int maxOf(List<Rec> recs, String key) {
        int max = 0;
        for (Rec r : recs) {
            String v = r.get(key);
            if (v.matches("\\d{1,9}")) {
                max = Math.max(max, Integer.parseInt(v));
            }
            max = Math.max(max, maxOf(r.kids, key));
        }
        return max;
    }

    /** Bytes of files/NAME, or null when missing or not a plain name. */
    byte[] file(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        try {
            Path p = filesDir.resolve(name);
            return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static String now14() {
        return LocalDateTime.now().format(D14);
    }

    /** Replaces {now±s}, {day±d}, {year±y}, {base} and {size:name}. */
    private String subst(String v) {
        Matcher m = VAR.matcher(v);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String rep;
            long off = m.group(2) == null ? 0 : Long.parseLong(m.group(2).replace("+", ""));
            if (m.group(3) != null) {
                byte[] b = file(m.group(3));
                rep = Integer.toString(b == null ? 0 : b.length);
            } else if (m.group(1) == null) {
                rep = base;
            } else if (m.group(1).equals("now")) {
                rep = LocalDateTime.now().plusSeconds(off).format(D14);
            } else if (m.group(1).equals("day")) {
                rep = LocalDateTime.now().plusDays(off).format(D8);
            } else {
                rep = Integer.toString(LocalDateTime.now().getYear() + (int) off);
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String unescape(String v) {
        if (v.indexOf('\\') < 0) {
            return v;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
