// Stand-in for the app's server, used here because the real one can't be had.
// One record of data.txt.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One record of the data file: a type, ordered fields and child records. */
final class Rec {
    final String type;
    final Map<String, String> fields = new LinkedHashMap<>();
    final List<Rec> kids = new ArrayList<>();

    Rec(String type) {
        this.type = type;
    }

    String get(String key) {
        String v = fields.get(key);
        return v == null ? "" : v;
    }

    Rec put(String key, String value) {
        fields.put(key, value == null ? "" : value);
        return this;
    }

    List<Rec> kids(String kidType) {
        List<Rec> out = new ArrayList<>();
        for (Rec k : kids) {
            if (k.type.equals(kidType)) {
                out.add(k);
            }
        }
        return out;
    }

    /** Wire form: {@code <key>value</key>} for every field whose name does not start with '_'. */
    String xml() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (!e.getKey().startsWith("_")) {
                sb.append('<').append(e.getKey()).append('>').append(e.getValue())
                        .append("</").append(e.getKey()).append('>');
            }
        }
        return sb.toString();
    }
}
