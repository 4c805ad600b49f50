// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter on an entity's rows: property, compare type, value, with further filters joined by and/or.
 * The stand-in evaluates it on the rows of the store ({@link #test}).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) { this(property, cp, null); }

    public String getProperty() { return property; }
    public String getCP() { return cp; }
    public Object getValue() { return value; }

    public QFilter and(QFilter other) { if (other != null) nests.add(new Object[] {"and", other}); return this; }
    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }
    public QFilter or(QFilter other) { if (other != null) nests.add(new Object[] {"or", other}); return this; }
    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }
    public QFilter[] toArray() { return new QFilter[] {this}; }

    /** Whether the row passes this filter and the ones joined to it (left to right). */
    public boolean test(DynamicObject row) {
        boolean result = matchThis(row);
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(row);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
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

    private static boolean same(Object a, Object b) {
        if (a instanceof Collection) { for (Object x : (Collection<?>) a) if (same(x, b)) return true; return false; }
        if (a == null || b == null) return a == null && (b == null || b.toString().isEmpty());
        if (b instanceof DynamicObject) b = ((DynamicObject) b).getPkValue();
        if (a instanceof Boolean || b instanceof Boolean) return Boolean.parseBoolean(a.toString().replace("1", "true")) == Boolean.parseBoolean(b.toString().replace("1", "true"));
        if (a instanceof Number && b instanceof Number) return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        return a.toString().equals(b.toString());
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        try { return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())); }
        catch (NumberFormatException e) { return a.toString().compareTo(b.toString()); }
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

    @Override
    public String toString() { return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " joined"); }
    /** Full-text match: the text is contained in one of the fields. */
    public static QFilter ftlike(boolean matchAll, String text, String... fields) {
        QFilter result = null;
        for (String f : fields) {
            QFilter one = new QFilter(f.trim(), "like", "%" + text + "%");
            if (result == null) result = one; else result.or(one);
        }
        return result;
    }
}
