// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.Arrays;
import java.math.BigDecimal;

/**
 * A condition on a property path ("bizcloud.id"), evaluated on the store's rows for the compare
 * types "=", "!=", "<>", "in", "not in", "like", "&gt;", "&lt;", "&gt;=", "&lt;=", with and/or chains.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }

    public QFilter and(QFilter other) { nests.add(new Object[] {"and", other}); return this; }
    public QFilter or(QFilter other) { nests.add(new Object[] {"or", other}); return this; }
    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }
    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }
    public QFilter[] toArray() { return new QFilter[] {this}; }

    /** True when the row passes this filter and its nested ones (left to right). */
    public boolean test(DynamicObject row) {
        // This stub evaluates the filter in memory on one store row, unlike the platform, where a
        // filter becomes a condition of a database query. The nested filters are folded strictly
        // left to right, so a.or(b).and(c) gives (a or b) and c.
        boolean r = valueIsProperty ? testProperties(row) : testSelf(row);
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(row);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        if (filters == null) return true;
        for (QFilter f : filters) if (f != null && !f.test(row)) return false;
        return true;
    }

    private boolean testOwn(DynamicObject row) {
        if ("1".equals(property) && "=".equals(cp)) return Objects.equals(String.valueOf(value), "1");
        List<Object> values = values(row, property);
        if (values.isEmpty()) values.add(null);
        for (Object v : values) if (compare(v)) return true;
        return false;
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=": return same(v, value);
            case "!=": case "<>": return !same(v, value);
            case "in": return in(v);
            case "not in": return !in(v);
            case "like": return v != null && likeText(v.toString(), String.valueOf(value));
            case "not like": return v == null || !likeText(v.toString(), String.valueOf(value));
            case "is null": return v == null || "".equals(v.toString());
            case "is not null": return v != null && !"".equals(v.toString());
            case ">": return order(v) > 0;
            case "<": return order(v) < 0;
            case ">=": return order(v) >= 0;
            case "<=": return order(v) <= 0;
            default: throw new UnsupportedOperationException("QFilter compare type " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : java.util.List.of(String.valueOf(value));
        for (Object i : items) if (eq(v, i)) return true;
        return false;
    }

    private static boolean same(Object a, Object b) {
        // a check box is stored as "1" / "0"
        if (a instanceof Boolean) a = (Boolean) a ? "1" : "0";
        if (b instanceof Boolean) b = (Boolean) b ? "1" : "0";
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private int order(Object v) {
        if (v == null) return -1;
        try {
            return new java.math.BigDecimal(v.toString()).compareTo(new java.math.BigDecimal(String.valueOf(value)));
        } catch (NumberFormatException e) {
            return v.toString().compareTo(String.valueOf(value));
        }
    }

    private static boolean likeText(String text, String pattern) {
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return text.matches("(?s)" + regex);
    }

    /** The values at a dotted path: references are followed, entries give one value per row. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        collect(row, path.split("\\."), 0, out);
        return out;
    }

    private static void collect(Object current, String[] parts, int i, List<Object> out) {
        if (i == parts.length) { out.add(current); return; }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) current) collect(r, parts, i, out);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            if (i == parts.length - 1 && "id".equals(parts[i]) && current != null) out.add(current);
            else out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        Object next = "id".equals(parts[i]) ? obj.getPkValue() : obj.getValues().get(parts[i]);
        collect(next, parts, i + 1, out);
    }

    @Override
    public String toString() { return property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value); }
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp) { this(property, cp, null); }

    private boolean testSelf(DynamicObject row) {
        if (property == null || "1".equals(property)) return true;
        if (property.contains(".") && !row.getValues().containsKey(property)) {
            // a path through references and entries: any of its values meets the condition
            for (Object v : values(row, property)) if (testValue(v)) return true;
            return false;
        }
        return testValue(row.get(property));
    }

    private boolean testValue(Object v) {
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        switch (cp) {
            case "is null": return v == null || v.toString().isEmpty();
            case "is not null": return v != null && !v.toString().isEmpty();
            case "in": return in(v);
            case "not in": return !in(v);
            case "like": return v != null && likeText(v.toString(), String.valueOf(value));
            case "not like": return v == null || !likeText(v.toString(), String.valueOf(value));
            case "!=": case "<>": return !eq(v, value);
            case ">": return compare(v, value) > 0;
            case ">=": return compare(v, value) >= 0;
            case "<": return compare(v, value) < 0;
            case "<=": return compare(v, value) <= 0;
            default: return eq(v, value);
        }
    }

    private static boolean eq(Object a, Object b) {
        // a check box is stored as "1" / "0"
        if (a instanceof Boolean) a = (Boolean) a ? "1" : "0";
        if (b instanceof Boolean) b = (Boolean) b ? "1" : "0";
        // the host's database keeps an empty text as one space: null, "" and " " are the same text
        if (a == null || b == null) return a == b || (a == null ? b.toString().trim().isEmpty() : a.toString().trim().isEmpty());
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a.toString().equals(b.toString()) || a.toString().trim().isEmpty() && b.toString().trim().isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass().isInstance(b)) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    /** The filter as JSON text: {"property","cp","value","nests":[["and"|"or", filter]]}. */
    public String toSerializedString() { return com.alibaba.fastjson.JSON.toJSONString(toJson()); }

    private com.alibaba.fastjson.JSONObject toJson() {
        com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", value);
        com.alibaba.fastjson.JSONArray ns = new com.alibaba.fastjson.JSONArray();
        for (Object[] n : nests) ns.add(new Object[] {n[0], ((QFilter) n[1]).toJson()});
        o.put("nests", ns);
        return o;
    }

    public static QFilter fromSerializedString(String text) { return fromJson(com.alibaba.fastjson.JSON.parseObject(text)); }

    private static QFilter fromJson(com.alibaba.fastjson.JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), o.get("value"));
        com.alibaba.fastjson.JSONArray ns = o.getJSONArray("nests");
        if (ns != null) for (Object n : ns) {
            com.alibaba.fastjson.JSONArray pair = (com.alibaba.fastjson.JSONArray) n;
            f.nests.add(new Object[] {pair.getString(0), fromJson(pair.getJSONObject(1))});
        }
        return f;
    }

    private Collection<?> values() {
        if (value instanceof Collection) return (Collection<?>) value;
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        return value == null ? List.of() : List.of(value);
    }

    /** Whether the row passes all the filters. */
    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) for (QFilter f : filters) if (f != null && !f.test(row)) return false;
        return true;
    }

    private boolean matchThis(DynamicObject row) {
        if (property == null || "1".equals(property)) return true;
        Object v = read(row, property);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        switch (cp) {
            case "is null": return v == null || v.toString().isEmpty();
            case "is not null": return v != null && !v.toString().isEmpty();
            case "in": return contains(value, v);
            case "not in": return !contains(value, v);
            case "like": return v != null && likeMatch(v.toString(), String.valueOf(value));
            case "not like": return v == null || !likeMatch(v.toString(), String.valueOf(value));
            case "!=": case "<>": return !same(v, value);
            case ">": return compare(v, value) > 0;
            case ">=": return compare(v, value) >= 0;
            case "<": return compare(v, value) < 0;
            case "<=": return compare(v, value) <= 0;
            default: return same(v, value);
        }
    }

    /** A property of the row; "a.b" reads through a reference, "a.id" / "a_id" its id; entries match any row. */
    private static Object read(DynamicObject row, String prop) {
        Object v = row.get(prop);
        if (v != null || !prop.contains(".")) return v;
        int dot = prop.indexOf('.');
        Object head = row.get(prop.substring(0, dot));
        if (head instanceof DynamicObject) return read((DynamicObject) head, prop.substring(dot + 1));
        if (head instanceof Collection) {
            List<Object> all = new ArrayList<>();
            for (Object r : (Collection<?>) head) if (r instanceof DynamicObject) all.add(read((DynamicObject) r, prop.substring(dot + 1)));
            return all;
        }
        return null;
    }

    private static boolean contains(Object values, Object v) {
        Collection<?> c = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values)
                : values instanceof long[] ? Arrays.stream((long[]) values).boxed().toList()
                : List.of(values == null ? "" : values);
        for (Object x : c) if (same(v, x)) return true;
        return false;
    }

    private static boolean likeMatch(String text, String pattern) {
        String regex = ("\\Q" + pattern + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return text.matches("(?s)" + regex);
    }


    private boolean testOne(DynamicObject row) {
        if ("1".equals(property)) return !"!=".equals(cp) && !"<>".equals(cp);
        Object v = row.get(property);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        String s = v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
        String c = cp.trim().toLowerCase();
        switch (c) {
            case "=": return value == QEmptyValue.value ? s == null || s.isEmpty() : s != null && s.equals(str(value));
            case "!=": case "<>": return value == QEmptyValue.value ? s != null && !s.isEmpty() : s == null || !s.equals(str(value));
            case "in": return s != null && values().contains(s);
            case "not in": return s == null || !values().contains(s);
            case "like": return s != null && likeText(s, str(value));
            case "not like": return s == null || !likeText(s, str(value));
            case "ftlike": return s != null && s.toLowerCase().contains(str(value).toLowerCase());
            case "is null": return s == null || s.isEmpty();
            case "is not null": return s != null && !s.isEmpty();
            case ">": return s != null && compare(s, str(value)) > 0;
            case ">=": return s != null && compare(s, str(value)) >= 0;
            case "<": return s != null && compare(s, str(value)) < 0;
            case "<=": return s != null && compare(s, str(value)) <= 0;
            default: throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static String str(Object o) { return o instanceof Boolean ? ((Boolean) o ? "1" : "0") : String.valueOf(o); }

    /** Full-text match: the text is contained in one of the fields. */
    public static QFilter ftlike(boolean matchAll, String text, String... fields) {
        // This stub ignores matchAll and uses no full-text index, unlike the platform's full-text
        // query. Instead it builds an or-chain of like "%text%" filters, one for each trimmed
        // field name. With no fields given, the result is null.
        QFilter result = null;
        for (String f : fields) {
            QFilter one = new QFilter(f.trim(), "like", "%" + text + "%");
            if (result == null) result = one; else result.or(one);
        }
        return result;
    }
    private boolean valueIsProperty;

    /** A filter comparing two properties of the row when valueIsProperty (e.g. "id" = "basedatafield.id"). */
    public QFilter(String property, String cp, String value, boolean valueIsProperty) {
        this(property, cp, value);
        this.valueIsProperty = valueIsProperty;
    }

    private boolean testProperties(DynamicObject row) {
        Object a = row.get(property);
        Object b = row.get(String.valueOf(value));
        if (a instanceof DynamicObject) a = ((DynamicObject) a).getPkValue();
        if (b instanceof DynamicObject) b = ((DynamicObject) b).getPkValue();
        boolean eq = a == null ? b == null : b != null && a.toString().equals(b.toString());
        return "=".equals(cp) ? eq : !eq;
    }

    /** property like value (% and _ as in SQL). */
    public static QFilter like(String property, String value) { return new QFilter(property, "like", value); }
}
